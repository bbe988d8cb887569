import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 退出 from the main menu: the confirmation, cancelling it, and quitting the MIDlet. */
public class ExitTest {
	@Test
	public void exitConfirmsThenQuits() throws Exception {
		Host.boot();
		Host.keys(-1, 1); // from 开始游戏 up to 退出
		Host.key(-5);
		assertTrue(((Boolean) Host.get(Host.canvas(), "exitConfirm")).booleanValue());
		Host.key(-7);
		assertFalse(((Boolean) Host.get(Host.canvas(), "exitConfirm")).booleanValue());
		Host.key(-5);
		Host.key(-5);
		Host.waitStatus(136); // the platform kit's exit page
		Host.key(-7);
		Host.waitFor("the MIDlet quits", () -> Host.quit());
		assertTrue(Host.quit());
	}
}
