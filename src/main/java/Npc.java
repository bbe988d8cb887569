import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One GLI picture set: the sheets of one sprite and the table of modules cut from them.
 * A GLI file holds an unsigned short module count, then x, y, width and height of each module
 * in the sheet as shorts, then a byte palette count and, per palette, an int length followed by
 * that many bytes of PNG. Every palette sheet has the same layout; only the colours differ.
 */
public final class Npc
{
	private short[] modules;
	private byte[][] sheetData;
	private Image[] sheets;
	private int palette;
	private int offsetX;
	private int offsetY;

	/**
	 * Reads the module table and the PNG bytes of the named resource; init() turns them into
	 * images.
	 */
	public void load(String name)
	{
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
			modules = new short[dis.readUnsignedShort() << 2];
			for (int i = 0; i < modules.length; i++)
			{
				modules[i] = dis.readShort();
			}
			sheetData = new byte[dis.readByte()][];
			for (int i = 0; i < sheetData.length; i++)
			{
				sheetData[i] = new byte[dis.readInt()];
				dis.readFully(sheetData[i]);
			}
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves every module drawn by this set by (x, y).
	 */
	public void setPosition(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Decodes the sheets read by load(); the PNG bytes are dropped afterwards.
	 */
	public void init()
	{
		sheets = new Image[sheetData.length];
		for (int i = 0; i < sheets.length; i++)
		{
			sheets[i] = Image.createImage(sheetData[i], 0, sheetData[i].length);
		}
		sheetData = null;
		palette = 0;
	}

	/**
	 * Picks the sheet later modules are cut from; an index past the last palette keeps the
	 * first one.
	 */
	public void setPalette(int index)
	{
		palette = index < sheets.length ? index : 0;
	}

	/**
	 * Draws one module with its top-left corner at (x, y). The transform is SpriteData's part
	 * transform: bit 1 mirrors x, bit 0 mirrors y, which are the values of Sprite.TRANS_MIRROR
	 * (2), TRANS_MIRROR_ROT180 (1) and TRANS_ROT180 (3), so it is passed on as it is.
	 */
	public void paintModule(Graphics g, int module, int x, int y, int transform)
	{
		int i = module << 2;
		g.drawRegion(sheets[palette], modules[i], modules[i + 1], modules[i + 2], modules[i + 3],
				transform, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
