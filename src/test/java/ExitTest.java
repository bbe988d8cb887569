import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** 退出 from the main menu: the confirmation, cancelling it, and quitting the MIDlet with the progress saved. */
public class ExitTest {
	@Test
	public void exitConfirmsThenSavesAndQuits() throws Exception {
		Host.boot();
		Object state = Host.get("GameCanvas", "gameState");
		Field money = state.getClass().getDeclaredField("money");
		money.setAccessible(true);
		money.setInt(state, 4321); // kept only by a save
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

		Object saved = Host.type("GameState").getConstructor().newInstance();
		saved.getClass().getMethod("init").invoke(saved);
		assertEquals(4321, money.getInt(saved));
	}
}
