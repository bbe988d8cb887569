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
			Host.key(LESSONS[i]);
			Thread.sleep(2500); // the tutor's "well done" runs before the next lesson
		}
		int full = hp(1);
		Host.keys('6', 6); // walk up to the opponent
		for (int i = 0; i < 150 && Host.status() == 10; i++) {
			Host.key('5');
			if (i == 20) {
				assertTrue("hits lower the opponent's HP", hp(1) < full);
			}
		}
		assertEquals(65, Host.status());
		assertEquals(0, hp(1));
		assertEquals(1, hp(15)); // the player's round
	}

	private static int hp(int index) throws Exception {
		return ((short[]) Host.get("Actor", "hud"))[index];
	}
}
