import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Challenge (挑战模式): locked until the story's end; starting costs 100 coins (with fewer, a
 * dialog and nothing spent); one round per opponent; after a win the right soft key cashes out
 * the score.
 */
public class ChallengeTest {
	@Test
	public void lockedIgnoresOkThenPaysOneRoundAndCashesOut() throws Exception {
		Host.modeSelect();
		Host.set("GameState", "storyCleared", new Integer(0));
		Host.keys(-2, 3); // 挑战模式
		Host.key(-5);
		Host.waitIdle();
		assertEquals("a locked challenge ignores OK", 67, Host.status());

		Host.set("GameState", "storyCleared", new Integer(1)); // as the story's ending leaves it
		Host.key(-5);
		Host.waitStatus(124);
		Host.waitIdle();
		setMoney(50);
		Host.key(-5);
		assertTrue("too few coins show a dialog", ((Boolean) Host.call(Host.get("GameCanvas", "dialog"), "isVisible")).booleanValue());
		assertEquals(124, Host.status());
		assertEquals("nothing is spent", 50, money());
		Host.key(-5); // closes the dialog
		setMoney(150);
		Host.key(-5);
		Host.waitStatus(108);
		assertEquals(50, money());
		Host.waitIdle();
		Host.key(-5); // hero 0
		Host.waitIdle(); // the opponent roll
		Host.key(-5); // option 0: fight
		Host.waitStatus(10);

		for (int i = 0; i < 600 && Host.status() == 10; i++) {
			Host.fight();
		}
		Host.waitStatus(76);
		assertEquals("one round decides", 1, ((short[]) Host.get("Actor", "hud"))[15]);
		assertEquals(1, ((Short) Host.get("GameCanvas", "challengeWins")).intValue());
		assertEquals("fights loaded", 1, ((Short) Host.get("GameCanvas", "challengeFights")).intValue());
		assertEquals("the difficulty's fight count", 1, ((Short) Host.get("GameCanvas", "challengeRound")).intValue());
		Host.waitIdle();
		Host.key(-7); // cash out: 50 for one win, doubled while Config.level is not 0
		int score = ((Number) Host.get("Config", "level")).intValue() != 0 ? 100 : 50;
		assertEquals(50 + score, money());
		Host.key(-5); // closes the score dialog
		Host.waitStatus(121);
	}

	private static Object state() throws Exception {
		return Host.get("GameCanvas", "gameState");
	}

	private static int money() throws Exception {
		return ((Integer) Host.call(state(), "getMoney")).intValue();
	}

	private static void setMoney(int amount) throws Exception {
		Field f = state().getClass().getDeclaredField("money");
		f.setAccessible(true);
		f.setInt(state(), amount);
	}
}
