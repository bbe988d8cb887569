import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item, built from its record in the property table (entries 74 on):
 * {name text, type, price, description text, group, required group, state, icon frame}.
 * The name is fontGlyphs[name text]; the description is fontGlyphs[84 + 2 * (description text - 1)].
 * A copy shares the record, so GameState can tell copies of one item apart from other items.
 */
public final class Item {
	short[] record;

	public Item(short[] record) {
		this.record = record;
	}

	public Item(Item src) {
		record = src.record;
	}

	public int getId() {
		return record[0];
	}

	// 0 and 1 are the two kinds of equipment, 3 is made in the craft list, 4 can be upgraded, 5 is special.
	public int getType() {
		return record[1];
	}

	// Above 0 the shop sells it; -1 means it cannot be sold.
	public int getPrice() {
		return record[2];
	}

	public int getTextId() {
		return record[3];
	}

	public byte getGroup() {
		return (byte) record[4];
	}

	public byte getRequiredGroup() {
		return (byte) record[5];
	}

	public int getState() {
		return record[6];
	}

	/**
	 * props.img is a row of square icons as high as the image; x is moved left by slide like the grids.
	 */
	public void drawIcon(int x, int y, int slide) {
		Image img = GameCanvas.propsImage;
		int size = img.getHeight();
		GameCanvas.drawClippedImage(img, record[7] * size, 0, size, size, 0, x - slide, y, Graphics.LEFT | Graphics.TOP);
	}

	// Returns the y of the last line, as drawTextLines does.
	public int drawName(Graphics g, int x, int y, int width, int anchor, int color) {
		return GameCanvas.drawTextLines(GameCanvas.fontGlyphs[record[0]], g, x, y, width, 19, anchor, color);
	}
}
