import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A fight started from the hero select: once the tutorial's lessons are done the opponent fights,
 * the player's attacks lower its HP, and a KO ends the round.
 */
public class FightTest {
	private static final char[] LESSONS = { '6', '4', '2', '5', '*', '#' };

	@Test
	public void attacksLowerHpAndKoEndsTheRound() throws Exception {
		Host.tutorialFight();
		for (int i = 0; i < LESSONS.length; i++) {
			// The tutor's "well done" runs before the next lesson takes its key.
			for (int n = 0; n < 100 && step() == i; n++) {
				Host.key(LESSONS[i]);
			}
		}
		int full = hp(1);
		for (int n = 0; n < 300 && hp(1) == full; n++) {
			Host.fight(); // walks up to the opponent and hits
		}
		assertTrue("hits lower the opponent's HP", hp(1) < full);
		for (int n = 0; n < 600 && Host.status() == 10; n++) {
			Host.fight();
		}
		assertEquals(65, Host.status());
		assertEquals(0, hp(1));
		assertEquals(1, hp(15)); // the player's round
	}

	private static int hp(int index) throws Exception {
		return ((short[]) Host.get("Actor", "hud"))[index];
	}

	private static int step() throws Exception {
		return ((Integer) Host.get("GameCanvas", "tutorialStep")).intValue();
	}
}
