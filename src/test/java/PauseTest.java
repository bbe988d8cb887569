import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu of a fight (state 11), the phone pausing the MIDlet, and taps on the pause menu.
 * The methods run in name order on one tutorial fight; the last one quits it and starts another.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@BeforeClass
	public static void fight() throws Exception {
		Host.tutorialFight();
	}

	@Test
	public void a_interruptionOpensPauseAndWaitsForOk() throws Exception {
		// The host pauses and restarts the MIDlet as the emulator window does when it is iconified.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		midlet.pauseApp();
		assertEquals(11, Host.status());
		midlet.startApp();
		assertTrue(waitingForResume());
		Host.key(-2); // swallowed by "按确定键继续"
		assertTrue(waitingForResume());
		Host.key('5');
		assertFalse(waitingForResume());
		Host.waitIdle();
		assertEquals(0, cursor());
		Host.key(-7); // the right soft key resumes
		Host.waitStatus(10);
	}

	@Test
	public void b_tapsSelectRowsAndCornersAreOkAndBack() throws Exception {
		Host.key(-7);
		Host.waitStatus(11);
		Host.waitIdle();
		Host.pointer(120, 150); // third row, 帮助
		assertEquals(2, cursor());
		Host.pointer(10, 310); // bottom-left: OK
		Host.waitStatus(22);
		Host.waitIdle();
		Host.pointer(230, 310); // bottom-right: back to the pause menu
		Host.waitStatus(11);
		Host.waitIdle();
		Host.pointer(120, 85); // first row
		assertEquals(0, cursor());
		Host.pointer(230, 310);
		Host.waitStatus(10);
	}

	@Test
	public void c_entriesReturnHereAndQuitAsksFirst() throws Exception {
		Host.key(-7);
		Host.waitStatus(11);
		Host.waitIdle();
		pick(1);
		Host.waitStatus(71);
		back();
		pick(2);
		Host.waitStatus(22);
		back();
		pick(3);
		Host.waitStatus(18);
		back();
		pick(4);
		assertTrue(confirming());
		Host.key(-7); // cancels
		assertFalse(confirming());
		assertEquals(11, Host.status());
		Host.key(-5);
		assertTrue(confirming());
		Host.key(-6); // quits the fight to the menus
		Host.waitStatus(121);
		Host.waitStatus(67);
		Host.waitIdle();
		Host.key(-5); // 教学模式 again: the hero select starts afresh
		Host.waitStatus(107);
		Host.waitIdle();
		Host.key(-5);
		Host.waitStatus(9);
	}

	private static void pick(int entry) throws Exception {
		Host.keys(-2, (entry - cursor() + 5) % 5);
		Host.key(-5);
	}

	private static void back() throws Exception {
		Host.waitIdle();
		Host.key(-7);
		Host.waitStatus(11);
		Host.waitIdle();
	}

	private static int cursor() throws Exception {
		return ((Integer) Host.get(Host.canvas(), "pauseCursor")).intValue();
	}

	private static boolean waitingForResume() throws Exception {
		return ((Boolean) Host.get(Host.canvas(), "waitingForResume")).booleanValue();
	}

	private static boolean confirming() throws Exception {
		return ((Boolean) Host.get(Host.canvas(), "quitConfirmOpen")).booleanValue();
	}
}
