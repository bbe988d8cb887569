import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Brawl (乱斗模式): locked until a fight against hero 3 or later has been loaded; then the hero
 * select refuses a locked hero, rolls the opponent, and a won match (best of three) shows the
 * score screen, pays the points and rolls the next opponent from those left.
 */
public class BrawlTest {
	@Test
	public void lockedIgnoresOkThenAWonMatchScoresAndRollsTheNext() throws Exception {
		Host.modeSelect();
		Host.set("GameState", "storyCleared", new Integer(0)); // story not finished: heroes 1-5 locked
		Host.set("Progress", "level", new Integer(0));
		Host.keys(-2, 2); // 乱斗模式
		Host.key(-5);
		Host.waitIdle();
		assertEquals("a locked brawl ignores OK", 67, Host.status());

		Host.set("Progress", "level", new Integer(3)); // as a loaded level past the third leaves it
		Host.key(-5);
		Host.waitStatus(108);
		Host.waitIdle();
		Host.key(-2); // hero 1
		Host.key(-5);
		Object canvas = Host.canvas();
		assertTrue("a locked hero shows a dialog", ((Boolean) Host.call(Host.get("GameCanvas", "dialog"), "isVisible")).booleanValue());
		assertFalse(((Boolean) Host.get(canvas, "heroChosen")).booleanValue());
		Host.key(-5); // closes the dialog
		Host.key(-1); // hero 0
		Host.key(-5);
		Host.waitIdle(); // the opponent roll
		int rival = slot("activeSlot");
		assertTrue(rival > 0 && rival < 6);
		Host.key(-5); // option 0: fight
		Host.waitStatus(10);

		Host.winMatch();
		Host.waitStatus(76);
		assertEquals(2, ((short[]) Host.get("Actor", "hud"))[15]);
		int money = money();
		Host.waitIdle();
		Host.key(-5);
		Host.waitStatus(9);
		assertTrue("the points are paid", money() > money);
		Vector left = (Vector) Host.get(canvas, "itemList");
		assertEquals(4, left.size());
		assertFalse("the beaten hero leaves the pool", left.contains("" + rival));
		int next = slot("activeSlot");
		assertTrue(next != rival && left.contains("" + next));
	}

	private static int slot(String name) throws Exception {
		return ((Integer) Host.get("GameCanvas", name)).intValue();
	}

	private static int money() throws Exception {
		return ((Integer) Host.call(Host.get("GameCanvas", "gameState"), "getMoney")).intValue();
	}
}
