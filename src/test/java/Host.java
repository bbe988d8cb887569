import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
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
	/** How long a wait may take: generous, for a busy machine. */
	private static final long BOUND = 60000;
	/** The screens that slide in and out (setLayoutRow/advanceSlide); they take keys once done. */
	private static final int[] SLIDES = { 6, 7, 11, 18, 22, 67, 71, 124, 131 };
	private static MIDlet midlet;

	static void start() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "Main" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and plays the boot path through to the main menu (state 7). */
	static void boot() throws Exception {
		start();
		waitStatus(138);
		waitIdle(); // the canvas is set current after its constructor chose 138
		key(-6); // the kit's start-up dialog
		waitStatus(100);
		key(-6); // sound prompt: on
		waitStatus(126);
		key(-5);
		waitStatus(1);
		key(-5);
		waitStatus(7);
		waitIdle();
	}

	/** Boots, then 开始游戏: the mode select (state 67) has come to rest. */
	static void modeSelect() throws Exception {
		boot();
		key(-5); // 开始游戏
		waitStatus(67);
		waitIdle();
	}

	/** The mode select, then 教学模式 and hero 0: the tutorial fight (state 10) is running. */
	static void tutorialFight() throws Exception {
		modeSelect();
		key(-5); // 教学模式
		waitStatus(107);
		waitIdle();
		key(-5); // hero 0; the opponent is rolled and the tutorial loads
		waitStatus(10);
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

	/**
	 * A key pressed and released on the host's event thread, held for a few frames as a player
	 * holds it; each returns once the game has taken it. A dialog that is up takes keys once it has
	 * been drawn.
	 */
	static void key(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor("the dialog is drawn", () -> !dialog("visible") || dialog("drawn"));
		d.keyPressed(code);
		Thread.sleep(120);
		taken();
		d.keyReleased(code);
		Thread.sleep(120);
		taken();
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
		taken();
		d.pointerReleased(x, y);
		Thread.sleep(120);
		taken();
	}

	private static boolean dialog(String flag) throws Exception {
		return ((Boolean) get(get("GameCanvas", "dialog"), flag)).booleanValue();
	}

	private static boolean shown() throws Exception {
		Object canvas = canvas();
		return !quit() && canvas != null && Display.getDisplay(midlet).getCurrent() == canvas;
	}

	/** The canvas is shown, and does not wait for OK as it does after it was hidden. */
	private static boolean painting() throws Exception {
		return shown() && !((Boolean) get(canvas(), "waitingForResume")).booleanValue();
	}

	/**
	 * Waits until the event thread has handed on the key, the game has read every key state it
	 * queued and a frame has been painted after that, while the MIDlet runs and its canvas paints.
	 */
	private static void taken() throws Exception {
		if (quit()) {
			return;
		}
		CountDownLatch handed = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(handed::countDown);
		waitFor("the event thread hands on the key", () -> handed.getCount() == 0 || quit());
		waitFor("the game reads its keys", () -> !painting() || get("GameCanvas", "queueHead").equals(get("GameCanvas", "queueTail")));
		Object frame = get("GameCanvas", "frameTick");
		waitFor("a frame", () -> !painting() || !frame.equals(get("GameCanvas", "frameTick")));
	}

	/**
	 * Waits until the current screen takes keys: the canvas is shown, a sliding screen has come to
	 * rest, the opponent roll of the hero select is over, the player's fighter is free.
	 */
	static void waitIdle() throws Exception {
		waitFor("the screen comes to rest", () -> {
			if (!shown()) {
				return false;
			}
			int s = status();
			for (int i = 0; i < SLIDES.length; i++) {
				if (s == SLIDES[i]) {
					return ((Boolean) get(canvas(), "done")).booleanValue() && !((Boolean) get(canvas(), "finished")).booleanValue();
				}
			}
			if (s == 107 || s == 108) {
				return !((Boolean) get(canvas(), "rolling")).booleanValue();
			}
			if (s == 10) {
				Object player = get("Actor", "firstActor");
				return player != null && ((Integer) get(player, "state")).intValue() == 0;
			}
			return true;
		});
	}

	/** Waits until check holds, failing after a generous bound. */
	static void waitFor(String what, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + BOUND;
		while (!check.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " was awaited");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * One move of a player in a running fight (state 10): walks up to the opponent, waits while it
	 * guards (a guarded hit does next to nothing), hits otherwise. The player's HP is put back to
	 * full first, so the opponent's choices can't knock the player out and the player wins.
	 */
	static void fight() throws Exception {
		((short[]) get("Actor", "hud"))[0] = ((Integer) get("Actor", "maxHp")).shortValue();
		Object player = get("Actor", "firstActor");
		Object rival = get("Actor", "secondActor");
		int gap = (((Integer) get(rival, "posX")).intValue() - ((Integer) get(player, "posX")).intValue()) >> 8;
		if (Math.abs(gap) >= 50) {
			key(gap > 0 ? '6' : '4');
		} else if (((Integer) get(rival, "action")).intValue() == 4) {
			waitFor("the guard drops", () -> status() != 10 || ((Integer) get(rival, "action")).intValue() != 4);
		} else {
			key('5');
		}
	}

	/**
	 * Plays the running match through fight() until a side has won two rounds, waiting out the
	 * statuses between rounds (the match passes 66 there).
	 */
	static void winMatch() throws Exception {
		Callable<Boolean> over = () -> hud(15) >= 2 || hud(16) >= 2;
		for (int i = 0; i < 600 && !over.call().booleanValue(); i++) {
			if (status() == 10) {
				fight();
			} else {
				waitFor("the next round", () -> status() == 10 || over.call().booleanValue());
			}
		}
	}

	private static int hud(int index) throws Exception {
		return ((short[]) get("Actor", "hud"))[index];
	}

	/** True once the MIDlet has called notifyDestroyed. */
	static boolean quit() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static void waitStatus(int wanted) throws Exception {
		long end = System.currentTimeMillis() + BOUND;
		while (status() != wanted) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("status " + status() + " where " + wanted + " was awaited");
			}
			Thread.sleep(20);
		}
	}
}
