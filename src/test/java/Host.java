import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Main in MicroEmulator's headless host inside the test JVM, as the start command
 * runs it in the window. The host loads the game's classes through its own MIDlet class loader,
 * so a test reaches them by name.
 */
final class Host {
	private static MIDlet midlet;

	static void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "Main" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and plays the boot path through to the main menu (state 7). */
	static void boot() throws Exception {
		start();
		waitStatus(138, 10000);
		waitIdle(); // the canvas is set current after its constructor chose 138
		key(-6); // the kit's start-up dialog
		waitStatus(100, 10000);
		key(-6); // sound prompt: on
		waitStatus(126, 5000);
		key(-5);
		waitStatus(1, 20000);
		key(-5);
		waitStatus(7, 5000);
		waitIdle();
	}

	/** Boots, then 开始游戏, 教学模式 and hero 0: the tutorial fight (state 10) is running. */
	static void tutorialFight() throws Exception {
		boot();
		key(-5); // 开始游戏
		waitStatus(67, 5000);
		waitIdle();
		key(-5); // 教学模式
		waitStatus(107, 5000);
		waitIdle();
		key(-5); // hero 0; the opponent is rolled and the tutorial loads
		waitStatus(10, 30000);
		waitIdle();
	}

	static Class type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	static Object get(Object obj, String name) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	static Object call(Object obj, String name) throws Exception {
		Method m = obj.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(obj);
	}

	static Object canvas() throws Exception {
		return get("Main", "gameCanvas");
	}

	static int status() throws Exception {
		return ((Integer) get("GameCanvas", "gameStatus")).intValue();
	}

	/** A key pressed and released on the host's event thread, held long enough for one frame. */
	static void key(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		d.keyPressed(code);
		Thread.sleep(120);
		d.keyReleased(code);
		Thread.sleep(120);
	}

	static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	static void pointer(int x, int y) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		d.pointerPressed(x, y);
		Thread.sleep(120);
		d.pointerReleased(x, y);
		Thread.sleep(120);
	}

	/** Lets running slides and animations of the current screen finish. */
	static void waitIdle() throws InterruptedException {
		Thread.sleep(2000);
	}

	/** True once the MIDlet has called notifyDestroyed. */
	static boolean quit() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static void waitStatus(int wanted, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (status() != wanted) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("status " + status() + " where " + wanted + " was awaited");
			}
			Thread.sleep(20);
		}
	}
}
