import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 更多游戏 hands the screen to the platform kit's page; leaving it gives back a working main menu. */
public class MoreGamesTest {
	@Test
	public void moreGamesComesBackToTheMenu() throws Exception {
		Host.boot();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Host.key(-2);
		Host.key(-5); // 更多游戏
		Host.waitFor("the kit's page", () -> display.getCurrent() != Host.canvas());
		assertEquals("Keys", display.getCurrent().getClass().getName());
		Host.key(-7); // any key leaves the kit's page
		Host.waitFor("the game's canvas", () -> display.getCurrent() == Host.canvas());
		assertSame(Host.canvas(), display.getCurrent());
		assertTrue(waitingForResume()); // "按确定键继续", as after any interruption
		Host.key(-5);
		assertFalse(waitingForResume());
		assertEquals(7, Host.status());
		Host.key(-2);
		Host.key(-5); // 设置
		Host.waitStatus(18);
	}

	private static boolean waitingForResume() throws Exception {
		return ((Boolean) Host.get(Host.canvas(), "waitingForResume")).booleanValue();
	}
}
