import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ready menu 战备 (state 71) as a player opens it from the pause menu of a tutorial fight:
 * status and equipment (102), bag with upgrade (103), shop (105), and what GameState keeps.
 * Item numbers follow properties.bin: 0 and 1 are weapons of groups 1 and 2, 4 upgrades group 1
 * into 5, which cannot be sold.
 */
public class ReadyMenuTest {
	@BeforeClass
	public static void openReadyMenu() throws Exception {
		Host.tutorialFight();
		Host.key(-7); // pause
		Host.waitStatus(11);
		Host.waitIdle();
		Host.key(-2);
		Host.key(-5); // 战备
		Host.waitStatus(71);
		Host.waitIdle();
	}

	private static Object state() throws Exception {
		return Host.get("GameCanvas", "gameState");
	}

	private static Object run(String name, Object arg) throws Exception {
		Object s = state();
		for (Method m : s.getClass().getMethods()) {
			Class[] p = m.getParameterTypes();
			if (m.getName().equals(name) && (arg == null ? p.length == 0 : p.length == 1 && p[0].isInstance(arg))) {
				return arg == null ? m.invoke(s) : m.invoke(s, arg);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static int money() throws Exception {
		return ((Integer) Host.get(state(), "money")).intValue();
	}

	private static void setMoney(Object s, int amount) throws Exception {
		Field f = s.getClass().getDeclaredField("money");
		f.setAccessible(true);
		f.setInt(s, amount);
	}

	private static Object item(int k) throws Exception {
		return ((Object[]) Host.get("GameCanvas", "items"))[k];
	}

	private static int price(int k) throws Exception {
		return ((Integer) item(k).getClass().getMethod("getPrice").invoke(item(k))).intValue();
	}

	private static boolean owns(Object s, int k) throws Exception {
		return !((Boolean) s.getClass().getMethod("canAdd", item(k).getClass()).invoke(s, item(k))).booleanValue();
	}

	/** Starts a test with an empty bag, the given money and only the given items. */
	private static void own(int amount, int[] items) throws Exception {
		Object s = state();
		((Vector) Host.get(s, "owned")).removeAllElements();
		setMoney(s, amount);
		for (int i = 0; i < items.length; i++) {
			run("addItem", item(items[i]));
		}
		run("refresh", null);
	}

	/** The text the dialog shows, -1 when none is up. */
	private static int dialogText() throws Exception {
		Object d = Host.get("GameCanvas", "dialog");
		if (!((Boolean) Host.get(d, "visible")).booleanValue()) {
			return -1;
		}
		return ((int[]) Host.get(d, "ids"))[((Integer) Host.get(d, "current")).intValue()];
	}

	private static void closeDialogs() throws Exception {
		while (dialogText() != -1) {
			Host.key(-5);
		}
	}

	/** From state 71 on any tab to tab t, then opens it. */
	private static void openTab(int t, int status) throws Exception {
		Host.keys(-3, 2);
		Host.keys(-4, t);
		Host.key(-5);
		Host.waitStatus(status);
		Host.waitIdle();
	}

	private static void backTo71(int presses) throws Exception {
		Host.keys(-7, presses);
		Host.waitStatus(71);
		Host.waitIdle();
	}

	@Test
	public void statusEquipsAnItemAndKeepsIt() throws Exception {
		own(0, new int[] { 0, 1 });
		openTab(0, 102);
		Host.key(-5); // slot 0 takes type 0
		Host.key(-4); // second item in the row
		Host.key(-5);
		Object[] slots = (Object[]) Host.get(state(), "slots");
		assertEquals(Host.get(item(1), "record"), Host.get(slots[0], "record"));
		backTo71(1);
		openTab(0, 102);
		assertEquals(Host.get(item(1), "record"), Host.get(((Object[]) Host.get(state(), "slots"))[0], "record"));
		backTo71(1);
	}

	@Test
	public void shopBuysWithEnoughMoneyRefusesWithoutAndSells() throws Exception {
		own(price(0) - 1, new int[] { 5 });
		openTab(2, 105);
		Host.keys(-5, 3); // 买, grid, first item's detail
		Host.key(-5);
		assertEquals(0, dialogText()); // not enough money
		closeDialogs();
		assertFalse(owns(state(), 0));
		setMoney(state(), price(0));
		Host.key(-5);
		Host.key(-5);
		closeDialogs();
		assertTrue(owns(state(), 0));
		assertEquals(0, money());

		Host.keys(-7, 2); // back to 买/卖
		Host.key(-2);
		Host.keys(-5, 3); // 卖, grid, first owned item's detail (item 5)
		Host.key(-5);
		assertEquals(1, dialogText()); // price -1 cannot be sold
		closeDialogs();
		assertTrue(owns(state(), 5));
		Host.key(-4); // item 0
		Host.keys(-5, 2);
		assertFalse(owns(state(), 0));
		assertEquals(price(0) / 10, money());
		backTo71(3);
	}

	@Test
	public void shopBuyingOpensOnTheFirstTabsList() throws Exception {
		openTab(2, 105);
		Vector first = new Vector((Vector) Host.get("GameCanvas", "itemNames")); // the list 71 built
		Host.key(-1);
		Host.key(-5); // 买
		Host.key(-4); // tab 道具
		Host.key(-7);
		Host.key(-5); // 买 again: tab 药品
		assertEquals(first, Host.get("GameCanvas", "itemNames"));
		backTo71(2);
	}

	@Test
	public void bagUpgradesWithGroupAndMoney() throws Exception {
		own(20000, new int[] { 4 });
		openTab(1, 103);
		Host.keys(-4, 2); // tab 人偶 lists the upgradable items
		Host.keys(-5, 3); // grid, confirm panel, upgrade
		assertEquals(3, dialogText()); // group 1 is not owned
		closeDialogs();
		run("addItem", item(0));
		setMoney(state(), 19999);
		Host.keys(-5, 2);
		assertEquals(0, dialogText()); // not enough money
		closeDialogs();
		setMoney(state(), 20000);
		Host.keys(-5, 2);
		closeDialogs();
		assertEquals(0, money());
		assertFalse(owns(state(), 4));
		assertTrue(owns(state(), 5));
		backTo71(2);
	}

	@Test
	public void progressIsReadBackByANewGameState() throws Exception {
		own(1234, new int[] { 0, 4 });
		Object s = state();
		run("removeItem", item(0));
		((Object[]) Host.get(s, "slots"))[2] = item(4);
		Host.set("GameState", "storyCleared", Integer.valueOf(1));
		Host.set("Progress", "level", Integer.valueOf(3));
		run("save", null);
		Host.set("GameState", "storyCleared", Integer.valueOf(0));
		Host.set("Progress", "level", Integer.valueOf(0));

		Object t = Host.type("GameState").getConstructor().newInstance();
		t.getClass().getMethod("init").invoke(t);
		assertNotSame(s, t);
		assertEquals(Integer.valueOf(1234), Host.get(t, "money"));
		assertFalse(owns(t, 0));
		assertTrue(owns(t, 4));
		assertSame(item(4), ((Object[]) Host.get(t, "slots"))[2]);
		assertEquals(Integer.valueOf(1), Host.get("GameState", "storyCleared"));
		assertEquals(Integer.valueOf(3), Host.get("Progress", "level"));
	}
}
