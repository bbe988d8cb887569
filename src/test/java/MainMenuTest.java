/*
 * Boots the game once for the whole class, so every test starts and ends on the resting main menu
 * (state 7). Each test opens an entry through open, checks the screen's status or fields after
 * single key presses, then returns through back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and the main menu's entries, run as a player runs them. */
public class MainMenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.boot();
	}

	private static void open(int entry) throws Exception {
		int index = ((Integer) Host.get(Host.canvas(), "mainMenuIndex")).intValue();
		// Counts the down presses needed on a six-entry menu that wraps: from index 4 to entry 2,
		// (2 - 4 + 6) % 6 = 4. The added 6 keeps the remainder from going negative.
		Host.keys(-2, (entry - index + 6) % 6);
		Host.key(-5);
		Host.waitIdle();
	}

	private static void back() throws Exception {
		Host.key(-7);
		Host.waitStatus(7);
		Host.waitIdle();
	}

	@Test
	public void settingsSwitchSoundAtOnce() throws Exception {
		open(2);
		assertEquals(18, Host.status());
		Host.key(-2);
		assertEquals(0, ((Integer) Host.get("GameCanvas", "soundLevel")).intValue());
		Host.key(-1);
		assertEquals(5, ((Integer) Host.get("GameCanvas", "soundLevel")).intValue());
		back();
	}

	@Test
	public void helpScrollsAndReturns() throws Exception {
		open(3);
		assertEquals(22, Host.status());
		Host.keys(-2, 2);
		assertEquals(2 * 21, ((Integer) Host.get(Host.canvas(), "dragOffset")).intValue());
		Host.key(-1);
		assertEquals(21, ((Integer) Host.get(Host.canvas(), "dragOffset")).intValue());
		back();
	}

	@Test
	public void aboutOpensAndReturns() throws Exception {
		open(4);
		assertEquals(6, Host.status());
		back();
	}

	@Test
	public void wrapsAtBothEnds() throws Exception {
		open(0);
		Host.key(-7); // back from the mode select
		Host.waitStatus(7);
		Host.waitIdle();
		// Up from index 0 wraps to the last entry, 5.
		Host.key(-1);
		assertEquals(5, ((Integer) Host.get(Host.canvas(), "mainMenuIndex")).intValue());
		Host.key(-2);
		assertEquals(0, ((Integer) Host.get(Host.canvas(), "mainMenuIndex")).intValue());
	}
}
