import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's belongings and progress: money, owned and equipped items, the key bindings of each
 * hero and the story marks. All of it is kept in record 1 of the store "GameState" through
 * StringStore, one number per string.
 */
public final class GameState {
	private static final String STORE = "GameState";

	// Upgrade target of each item group (group g at g - 1), as 1-based item numbers; property entry 72.
	static short[] upgradeIds;
	// The ending of the story sets both to 1 the first time; storyCleared then opens the challenge
	// mode.
	static int endingShown;
	static int storyCleared;
	// Item 9 is given once, after the third story fight.
	static int bonusGiven;

	// Decimal indices into the owned items, only those of the chosen type.
	Vector itemIds = new Vector();
	// Equipped items: tiles 0 and 1 take type 0, tiles 2 and 3 type 1.
	Item[] slots = new Item[4];
	boolean bonusUnlocked;
	boolean shopBonus;

	private Vector owned = new Vector();
	private int money;
	private byte type = -1;
	// Per hero: skill keys in the triples, combo keys in the pairs.
	private IntBuffers[] keys = new IntBuffers[6];
	private int cellHeight;

	public void init() {
		upgradeIds = GameCanvas.getPropertyArray(72);
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new IntBuffers(this);
		}
		StringStore.open(STORE);
		String[] s = StringStore.readStrings();
		if (s != null) {
			money = Integer.parseInt(s[0]);
			endingShown = Integer.parseInt(s[1]);
			storyCleared = Integer.parseInt(s[2]);
			bonusGiven = Integer.parseInt(s[3]);
			GameCanvas.storyStage = Byte.parseByte(s[4]);
			Progress.level = Integer.parseInt(s[5]);
			int n = 6;
			for (int i = 0; i < slots.length; i++) {
				int k = Integer.parseInt(s[n++]);
				slots[i] = k < 0 ? null : GameCanvas.items[k];
			}
			for (int h = 0; h < keys.length; h++) {
				for (int k = 0; k < 5; k++) {
					int v = Integer.parseInt(s[n++]);
					if (k < 3) {
						keys[h].setTriple(k, v);
					} else {
						keys[h].setPair(k - 3, v);
					}
				}
			}
			while (n < s.length) {
				owned.addElement(GameCanvas.items[Integer.parseInt(s[n++])]);
			}
		}
		refresh();
	}

	/**
	 * Writes everything to the record store. Called after story progress, after an upgrade, after
	 * the ending text and before the game exits.
	 */
	public void save() {
		String[] s = new String[6 + slots.length + keys.length * 5 + owned.size()];
		s[0] = "" + money;
		s[1] = "" + endingShown;
		s[2] = "" + storyCleared;
		s[3] = "" + bonusGiven;
		s[4] = "" + GameCanvas.storyStage;
		s[5] = "" + Progress.level;
		int n = 6;
		for (int i = 0; i < slots.length; i++) {
			s[n++] = "" + indexOf(slots[i]);
		}
		for (int h = 0; h < keys.length; h++) {
			for (int k = 0; k < 5; k++) {
				s[n++] = "" + (k < 3 ? keys[h].getTriple(k) : keys[h].getPair(k - 3));
			}
		}
		for (int i = 0; i < owned.size(); i++) {
			s[n++] = "" + indexOf((Item) owned.elementAt(i));
		}
		StringStore.open(STORE);
		StringStore.writeStrings(s);
	}

	// Index in GameCanvas.items of an item or its copy, -1 for none.
	private static int indexOf(Item item) {
		for (int i = 0; item != null && i < GameCanvas.items.length; i++) {
			if (GameCanvas.items[i].record == item.record) {
				return i;
			}
		}
		return -1;
	}

	// Position in the owned items, -1 if not owned.
	private int find(Item item) {
		for (int i = 0; i < owned.size(); i++) {
			if (((Item) owned.elementAt(i)).record == item.record) {
				return i;
			}
		}
		return -1;
	}

	// Flags of one run through the menus, cleared on the way back to the mode select.
	public void reset() {
		bonusUnlocked = false;
		shopBonus = false;
	}

	// A new story starts again at its first fight.
	public void resetMatch() {
		GameCanvas.storyStage = 0;
	}

	public int getMoney() {
		return money;
	}

	public void spendMoney(int amount) {
		money -= amount;
	}

	// Fight scores and sales are paid in money, the only count the menus show.
	public void addMoney(int amount) {
		money += amount;
	}

	/**
	 * Lists the owned items of one type in itemIds; -1 lists all, and 5 also lists the upgradable
	 * type 4, which has no tab of its own in the bag and the sell list.
	 */
	public void filterByType(byte t) {
		type = t;
		refresh();
	}

	public void refresh() {
		itemIds.removeAllElements();
		for (int i = 0; i < owned.size(); i++) {
			int t = ((Item) owned.elementAt(i)).getType();
			if (type == -1 || t == type || (type == 5 && t == 4)) {
				itemIds.addElement("" + i);
			}
		}
	}

	public Item getItem(int index) {
		return (Item) owned.elementAt(index);
	}

	public void addItem(Item item) {
		owned.addElement(item);
	}

	// One of each item can be owned.
	public boolean canAdd(Item item) {
		return find(item) < 0;
	}

	// An item that leaves the bag also leaves its equipment tile.
	public void removeItem(int index) {
		Item item = getItem(index);
		owned.removeElementAt(index);
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].record == item.record) {
				slots[i] = null;
			}
		}
	}

	public void removeItem(Item item) {
		int i = find(item);
		if (i >= 0) {
			removeItem(i);
		}
	}

	// An upgradable item (type 4) names the group it upgrades; it does not count as owning it.
	public boolean hasGroup(byte group) {
		for (int i = 0; i < owned.size(); i++) {
			Item item = (Item) owned.elementAt(i);
			if (item.getType() != 4 && item.getGroup() == group) {
				return true;
			}
		}
		return false;
	}

	// index is a position in itemIds; an empty cell equips nothing.
	public void equipItem(int index, int tile) {
		if (index < itemIds.size()) {
			slots[tile] = getItem(Integer.parseInt((String) itemIds.elementAt(index)));
		}
	}

	/**
	 * Icons of itemIds in a grid of rows by cols cells, gap pixels apart, as drawGrid lays out its
	 * boxes; the first cell shows entry offset + page * cols.
	 */
	public void drawInventory(Graphics g, int x, int y, int rows, int cols, int cellW, int cellH, int gap, int offset, int page, int slide) {
		cellHeight = cellH;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int k = offset + (page + r) * cols + c;
				if (k >= 0 && k < itemIds.size()) {
					getItem(Integer.parseInt((String) itemIds.elementAt(k))).drawIcon(x + c * (cellW + gap) + 2, y + r * (cellH + gap) + 2, slide);
				}
			}
		}
	}

	// Icons of the equipped items on the four tiles of the status screen (x 50 or 158, second row 5 px below the first).
	public void drawOverlay(Graphics g, int slide) {
		for (int t = 0; t < slots.length; t++) {
			if (slots[t] != null) {
				slots[t].drawIcon(((t & 1) == 0 ? 50 : 158) + 2, (t < 2 ? 100 : 105 + cellHeight) + 2, slide);
			}
		}
	}

	public int getSkillKey(int hero, int k) {
		return keys[hero].getTriple(k);
	}

	public void setSkillKey(int hero, int k, int mask) {
		keys[hero].setTriple(k, mask);
	}

	public int getComboKey(int hero, int k) {
		return keys[hero].getPair(k);
	}

	public void setComboKey(int hero, int k, int mask) {
		keys[hero].setPair(k, mask);
	}

	public void clearEquipment(int hero) {
		keys[hero].clearAll();
	}

	// true = locked: hero 0 is always open, the others once the story has been finished.
	public boolean isHeroLocked(int hero) {
		return hero > 0 && storyCleared == 0;
	}

	public boolean isBrawlUnlocked() {
		return Progress.level >= 3;
	}

	public static boolean isChallengeUnlocked() {
		return storyCleared != 0;
	}
}
