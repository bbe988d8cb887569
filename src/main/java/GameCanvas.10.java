import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable
{
	private static DirectGraphics directGraphics;
	public static boolean repaintAll = true;
	public static GameState gameState;
	public static GameData gameData;
	public static Item[] items;
	private static Image backImage;
	static boolean active;
	private static String[] gliNames;
	// GLI indexes that belong to each hero slot
	static final byte[][] slotGlis = {{12, -99, 9}, {6, 9}, {-99, 9}, {-99, 9}, {-99, 9}, {16, -99, 17, -99, 9}};
	static int gliCount;
	public static Npc[] theEntities;
	static GliSlot[] gliSlots;
	static byte[] levelData;
	static short[] mapCells;
	static short[] mapTiles;
	private static short[] mapLinks;
	static int mapWidth;
	private static int mapHeight;
	private static short[] mapExtra;
	private static int mapExtraCount;
	private static int[] viewMinX;
	private static int[] viewMinY;
	private static int[] viewMaxX;
	private static int[] viewMaxY;
	static int frameCount = 0;
	private static short[] objectData;
	private static byte[] objectTypes;
	private static short[][] objectTable;
	static byte[][][] animData;
	static int focusIndex;
	static int pickIndex;
	static int scrollOffset;
	static int talkIndex;
	static Actor focusActor;
	private static boolean focusLocked;
	static int worldTick;
	private static short[] clipBounds = new short[4];
	private static int cellCount;
	static int[] triggerIds;
	static int level;
	private static short[] cellStates;
	private static int cellCursor;
	private static boolean cellsReady = false;
	static int stageIndex;
	private Image background;
	public static int worldWidth;
	private static int worldHeight;
	private Image hpImage1;
	private Image hpImage2;
	private Image hpImage3;
	private int hpWidth;
	private Image spImage;
	private int spWidth;
	private Image tpImage;
	private int tpWidth;
	private Image numImage;
	private Image numImageAlt;
	private static Image menuImage;
	private static Image num5Image;
	private static Image num6Image;
	private static Image yuanbaoImage;
	private int hpBarX;
	private int hpBarStep;
	private int spBarX;
	private int spBarStep;
	static int selectedSlot;
	static int activeSlot;
	private int hudOffsetX;
	private int hudOffsetY;
	private boolean hudVisible;
	static int frameTick;
	private static short retryCount;
	static short roundIndex;
	static boolean cameraFollow;
	static int spawnIndex;
	private static Actor heroActor;
	static short[][] spawnPoints;
	static int spawnsPerSlot;
	private static int loadStep;
	static int sceneId;
	static Graphics screenGraphics;
	static byte heroChoice;
	private static byte[] levelOrder;
	private static byte[] groupSizes;
	private static int sceneGroup;
	static int stateTimer;
	private static byte[] chunkOffsets;
	private static int chunkCount;
	static boolean fromMenu;
	static char[][][] gameFont;
	static char[][][] fontGlyphs;
	static int cursorX;
	private static int currentMusic;
	private static Player m_mPlayer;
	private static String[] musicNames;
	private static int m_melody;

	/**
	 * Runs one step of level loading and returns the reached step (100 when done).
	 */
	private int runLoadStep()
	{
		try
		{
			if (loadStep < 1)
			{
				repaintAll = true;
				beginLoading();
				if (isMode(4))
				{
					// levelOrder is indexed before heroChoice is incremented. applyMenuChoice
					// therefore reads heroChoice - 1 to get the same choice.
					level = levelOrder[heroChoice];
					fromMenu = true;
					heroChoice++;
				}
				else if (isMode(8))
				{
					((ExtraMode) null).enter();
				}
				else
				{
					level = activeSlot;
				}
				if (isMode(64))
				{
					retryCount++;
					roundIndex++;
				}
				hudVisible = false;
				stateTimer = 0;
				loadStep = 1;
			}
			else if (loadStep < 2)
			{
				loadGameFont("/gamefont.bin");
				resetLevel(true);
				loadStep = 2;
			}
			else if (loadStep < 3)
			{
				if (level + 1 > 3)
				{
					Progress.unlock(1, 3);
				}
				try
				{
					background = Image.createImage("/bg_1.img");
				}
				catch (IOException e) {}
				worldWidth = 360;
				worldHeight = 320;
				// the data chunk of this level follows the chunks of all earlier levels
				for (int i = 0; i < groupSizes.length; i++)
				{
					if (i < level)
					{
						sceneGroup += groupSizes[i];
					}
				}
				loadStep = 3;
			}
			else if (loadStep < 3 + theEntities.length)
			{
				int gliIdx = loadStep - 3;
				if (!Actor.isBlocked(gliIdx))
				{
					boolean inSlot = false;
					// Only the selected and active slots are searched. The -99 entries in slotGlis
					// can never match, because gliIdx is never negative.
					for (int slot = 0; slot < slotGlis.length && !inSlot; slot++)
					{
						if (selectedSlot == slot || activeSlot == slot)
						{
							for (int k = 0; k < slotGlis[slot].length; k++)
							{
								if (slotGlis[slot][k] == gliIdx)
								{
									inSlot = true;
									break;
								}
							}
						}
					}
					// These GLIs are forced to load whatever slot is chosen. GLI 7 is forced only
					// in mode 1.
					loadGli(gliIdx, inSlot
							|| gliIdx == 13 || gliIdx == 8 || gliIdx == 10
							|| gliIdx == 15 || gliIdx == 18
							|| (gliIdx == 7 && isMode(1))
							|| gliIdx == 11);
				}
				else
				{
					loadGli(gliIdx, true);
				}
				loadStep++;
			}
			else if (loadStep < 68)
			{
				loadStep = 68;
			}
			else if (loadStep == 68)
			{
				try
				{
					hpImage1 = Image.createImage("/Hp01.img");
					hpImage2 = Image.createImage("/Hp02.img");
					hpImage3 = Image.createImage("/Hp03.img");
					hpWidth = hpImage1.getWidth();
					spImage = Image.createImage("/Sp.img");
					spWidth = spImage.getWidth();
					tpImage = Image.createImage("/Tp.img");
					tpWidth = tpImage.getWidth();
					numImage = Image.createImage("/Num03.img");
					numImageAlt = numImage;
					menuImage = Image.createImage("/menu.img");
					num5Image = Image.createImage("/Num05.img");
					num6Image = Image.createImage("/Num06.img");
					yuanbaoImage = Image.createImage("/yuanbao.img");
					hpBarX = 0;
					spBarX = 0;
					hpBarStep = 6;
					spBarStep = 6;
					hudOffsetX = 0;
					hudOffsetY = 0;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				loadStep = 69;
			}
			else if (loadStep == 69)
			{
				loadStep = 70;
			}
			else if (loadStep == 70)
			{
				loadStep = 71;
			}
			else if (loadStep == 71)
			{
				viewMinX = new int[1];
				viewMinY = new int[1];
				viewMaxX = new int[1];
				viewMaxY = new int[1];
				// The lower view bound is a tenth of the world size: 36 by 32 for the 360 by 320
				// world set in step 2.
				viewMinX[0] = worldWidth / 10;
				viewMinY[0] = worldHeight / 10;
				viewMaxX[0] = worldWidth;
				viewMaxY[0] = worldHeight;
				loadStep = 72;
			}
			else if (loadStep == 72)
			{
				// loadStep advances before reading, so a failed read is logged by the catch below
				// and is not retried on the next call.
				loadStep = 73;
				String path = "/c.bin";
				// c.bin: chunk count, a table of 4-byte end offsets, then the chunks
				DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
				chunkCount = dis.readUnsignedShort();
				chunkOffsets = new byte[chunkCount << 2];
				dis.readFully(chunkOffsets, 0, chunkCount << 2);
				int start = 0;
				// Chunk n runs from the end of chunk n - 1 to its own end. For sceneGroup 2, the
				// start comes from table bytes 4 to 7 and the end from bytes 8 to 11. Chunk 0
				// starts at 0. sceneGroup must be below chunkCount.
				if (sceneGroup > 0)
				{
					start = readBytesAsInt(chunkOffsets, (sceneGroup - 1) << 2, 4);
				}
				dis.skip(start);
				int size = readBytesAsInt(chunkOffsets, sceneGroup << 2, 4) - start;
				levelData = new byte[size];
				dis.readFully(levelData, 0, size);
				dis.close();
				System.gc();
			}
			else if (loadStep == 73)
			{
				loadStep = 80;
			}
			else if (loadStep == 80)
			{
				loadStep = 90;
			}
			else if (loadStep == 90)
			{
				loadStep++;
			}
			else if (loadStep < 99)
			{
				loadStep++;
			}
			else if (loadStep == 99)
			{
				readLevelHeader();
				cellStates = new short[cellCount];
				initLevelData();
				loadStep++;
			}
			else if (loadStep == 100)
			{
				Actor.initAll();
				initLevelObjects();
				initLevelEvents();
				initLevelView();
				if (isMode(1))
				{
					gliSlots[7].npc = theEntities[7];
					spawnIndex = 0;
					setCameraMode(2);
					cameraFollow = false;
					short[] spawn = spawnPoints[spawnIndex + selectedSlot * spawnsPerSlot];
					heroActor = Actor.spawn(7, spawn[2], 0, 25600, false);
					Actor.stats[4] = (short) Actor.statLimit;
					Actor.stats[5] = (short) Actor.statLimit;
				}
				if (isMode(16))
				{
					Actor.difficulty = 2;
				}
				else if (isMode(64))
				{
					// roundIndex is incremented in step 1 before this point. Rounds 0 to 2 get
					// difficulty 2, rounds 3 and 4 get 1, and every later round gets 0.
					switch (roundIndex)
					{
						case 0:
						case 1:
						case 2:
							Actor.difficulty = 2;
							break;
						case 3:
						case 4:
							Actor.difficulty = 1;
							break;
						default:
							Actor.difficulty = 0;
							break;
					}
				}
				if (isMode(16) || isMode(64) || isMode(4))
				{
					playMusic(5 + activeSlot, -1);
				}
				finishLoading();
				if (isMode(1))
				{
					if (sceneId != 11)
					{
						playMusic(5 + selectedSlot, -1);
					}
					startScene(10);
				}
				else if (isMode(4))
				{
					startScene(129);
				}
				else
				{
					startScene(61);
				}
			}
			System.gc();
			new StringBuffer("loading level ").append(loadStep).append("%, : ").toString();
		}
		catch (Exception e)
		{
			logError("CGame LoadLevel", e);
		}
		return loadStep;
	}

	private void applyMenuChoice() {
		int selIndex;

		stateTimer = 0;
		selIndex = heroChoice-1;

		// heroChoice - 1 is the choice just loaded. Values outside 0 to 5 only reset stateTimer.
		switch(selIndex) {
		case 0: {
			Actor.difficulty = 2;
			newRound();
			activeSlot = 1;
			gameState.update();
			startScene(9);
			break;
		}
		case 1: {
			Actor.difficulty = 1;
			newRound ();
			activeSlot = 5;
			gameState.update ();
			startScene (9);
			break;
		}
		case 2: {
			Actor.difficulty = 1;
			// Item 9 is granted once per GameState.bonusGiven. Whatever was in slot 2 is removed
			// first, then replaced.
			if (GameState.bonusGiven == 0) {
				Item item = items [9];
				if (gameState.slots[2] == null) {
					gameState.slots[2] = new Item (item);
				} else {
					gameState.removeItem (gameState.slots[2]);
					gameState.slots[2] = new Item (item);
				}
				GameState.bonusGiven = 1;
				gameState.update ();
			}
			newRound ();
			activeSlot = 4;
			gameState.update ();
			startScene (9);
			break;
		}
		case 3: {
			Actor.difficulty = 0;
			newRound ();
			activeSlot = 3;
			gameState.update ();
			startScene (9);
			break;
		}
		case 4: {
			Actor.difficulty = 0;
			newRound ();
			activeSlot = 2;
			gameState.update ();
			startScene (9);
			break;
		}
		case 5: {
			Actor.difficulty = 0;
			// Stepping heroChoice back makes the next load use the same levelOrder entry again.
			heroChoice--;	//Back to the slot.
			startScene (125);
		}
		}

	}

	/**
	 * Loads the glyphs of the loading screen font.
	 */
	private static void loadLoadingFont ()
	{
		try
		{
			String path = "/loadingfont.bin";
			fontGlyphs = null;
			// Font format: a short glyph-set count, then for each set a short length followed by
			// that many chars. Each char is kept in its own one-element array.
			DataInputStream dis = new DataInputStream (path.getClass ().getResourceAsStream (path) );
			char[][][] ary = fontGlyphs = new char[dis.readShort ()][][];

			for (int i = 0; i < ary.length; i++)
			{
				ary[i] = new char[dis.readShort ()][1];
				for (int iF = 0; iF < ary[i].length; iF++)
				{
					ary[i][iF][0] = dis.readChar ();
				}
			}
		}
		catch (IOException e) {}
	}

	/**
	 * Loads the glyphs of the game font from the given resource.
	 */
	private static void loadGameFont (String path)
	{
		try
		{
			gameFont = null;
			DataInputStream dis = new DataInputStream (path.getClass ().getResourceAsStream (path) );
			char[][][] ary = gameFont = new char[dis.readShort ()][][];

			for (int i = 0; i < ary.length; i++)
			{
				ary[i] = new char[dis.readShort ()][1];
				for (int iF = 0; iF < ary[i].length; iF++)
				{
					ary[i][iF][0] = dis.readChar ();
				}
			}
		}
		catch (IOException e) {}
	}


	static int drawNumber(int number, Graphics g, int x, int y, int color)
	{
		String s = new StringBuffer (String.valueOf (number) ).toString ();
		int sHeight = 19;
		for (int i = 0; i < s.length (); i++)
		{
			// Each character must be a digit, so a negative number makes parseInt throw on the
			// '-'.
			int index = Integer.parseInt (s.substring (i, i + 1) );

			// digit glyphs start at index 22
			drawTextLines (fontGlyphs[22 + index], g, x, y, -1, sHeight, 0, color);
			x += 10;
		}

		return x;
	}

	private static int drawText (char[][] cAry, Graphics g, int x, int y, int w, int h, int type, int color)
	{
		return drawTextLines (cAry, g, x, y, 240, 19, type, color);
	}

	/**
	 * Draws the glyphs left aligned and wrapped (type 0) or centred on x (type 2);
	 * returns the y of the last line.
	 */
	static int drawTextLines (char[][] cAry, Graphics g, int x, int y, int width, int h, int type, int color)
	{
		if (type == 0)
		{
			int startX = x;
			for (int i = 0; i < cAry.length; i++)
			{
				drawGlyph (cAry[i], g, x, y, color);
				x += 16;
				if ((x - startX + 16 )> width && width != -1)
				{
					y += h;
					x = startX;
				}
			}
			cursorX = x;
			return y;
		}
		else if (type == 2)
		{
			// Type 2 needs width of at least 16, or this divides by zero. With width 240 a line
			// holds 15 glyphs: 20 glyphs give one full line starting at x - 120 and a second line
			// of 5 centred at x - 40.
			int itemsPerLine = width / 16;
			int linesRequired = cAry.length / itemsPerLine;
			int leftoverItems = cAry.length % itemsPerLine;

			int currentLine = 0;
			int baseX = x - (width >> 1);
			int currentX = 0;
			for (int lineIndex = 0; lineIndex < linesRequired; lineIndex++) {
				currentX = baseX;
				for (int n = 0; n < itemsPerLine; n++) {
					drawGlyph (cAry[n + currentLine * itemsPerLine], g, currentX, y, color);
					currentX += 16;
				}
				y += h;
				currentLine += 1;
			}
			if (leftoverItems != 0) {
				currentX = x - (leftoverItems*16 >> 1);
				for (int i = cAry.length - leftoverItems; i < cAry.length; i++) {
					drawGlyph (cAry[i], g, currentX, y, color);
					currentX += 16;
				}
			}
			cursorX = currentX;
		}
		return y;
	}

	private static void drawGlyph(char[] cAry, Graphics g, int x, int y, int color)
	{
		// Glyphs starting at or beyond the 240 by 320 screen edge are skipped. Negative positions
		// are still drawn.
		if (x >= 240) return;
		{
			if (y >= 320) return;
			{
				g.setColor (color);
				g.drawChar (cAry[0], x, y, 0);
			}
		}
	}

	/**
	 * Drops all per-level state and GLI entities so the next load starts empty. sceneGroup must be
	 * 0 before step 2 adds to it.
	 */
	private static void resetLevel(boolean flag)
	{
		sceneGroup = 0;
		triggerIds = null;
		cellStates = null;
		objectData = null;
		objectTypes = null;
		objectTable = null;
		animData = null;
		focusIndex = -1;
		pickIndex = -1;
		talkIndex = -1;
		focusLocked = false;
		Actor.actorList = null;
		Actor.actorCache = null;
		clearActors ();
		clearLayers ();
		cellCursor = 0;
		focusIndex = -1;
		pickIndex = -1;
		talkIndex = -1;
		focusActor = null;
		focusLocked = false;
		clearEffects ();
		cellsReady = false;
		clipBounds[0] = 0;
		clipBounds[1] = 0;
		clipBounds[2] = 0;
		clipBounds[3] = 0;
		System.gc ();
		for (int i = 0; i < theEntities.length; i++)
		{
			theEntities[i] = null;
		}
		for (int i = 0; i < gliSlots.length; i++)
		{
			gliSlots[i].npc = null;
		}
		levelData = null;
		System.gc ();
	}

	private static void loadGli(int gliIdx, boolean forceLoad)
	{
		if (isMode(4)) {
			// In mode 4 the per-GLI mask is tested against sceneGroup; otherwise it is tested
			// against level. The shift is on a long, so bit indexes 0 to 63 are distinct.
			if (( GliSlot.masks[gliIdx] & (1L << sceneGroup ) ) != 0) {
				// GLI 14 is never created in mode 4 when its mask bit is set.
				if (gliIdx == 14) return;
				// An entity is created only when its entry is null, so resetLevel must clear
				// theEntities for a level to reload them.
				if (theEntities[gliIdx] == null) {
					theEntities[gliIdx] = new Npc();
					theEntities[gliIdx].load(gliNames[gliIdx]);
					theEntities[gliIdx].setPosition(0, 0);
					theEntities[gliIdx].init();
				}
			} else	if (forceLoad) {
				// A blocked GLI is skipped unless its index equals the selected or active slot.
				if(Actor.isBlocked(gliIdx) && selectedSlot != gliIdx && activeSlot != gliIdx) {
						return;
				}
				if (theEntities[gliIdx] == null) {
					theEntities[gliIdx] = new Npc();
					theEntities[gliIdx].load(gliNames[gliIdx]);
					theEntities[gliIdx].setPosition(0, 0);
					theEntities[gliIdx].init();
				}
			}
		} else {
			if (forceLoad) {
				if(Actor.isBlocked(gliIdx) && selectedSlot != gliIdx && activeSlot != gliIdx) {
					return;
				}
				if (theEntities[gliIdx] == null) {
					theEntities[gliIdx] = new Npc();
					theEntities[gliIdx].load(gliNames[gliIdx]);
					theEntities[gliIdx].setPosition(0, 0);
					theEntities[gliIdx].init();
				}
			} else if (( GliSlot.masks[gliIdx] & (1L << level ) ) != 0) {
				if (theEntities[gliIdx] == null) {
					theEntities[gliIdx] = new Npc();
					theEntities[gliIdx].load(gliNames[gliIdx]);
					theEntities[gliIdx].setPosition(0, 0);
					theEntities[gliIdx].init();
				}
			}
		}
		new StringBuffer("loadGli : ").append(gliIdx).toString();
	}


	/**
	 * This reads big-endian, so bytes 00 01 02 03 give 66051. With more than 4 bytes, the leading
	 * bytes shift out.
	 */
	static int readBytesAsInt(byte[] data, int groupStart, int byteCount)
	{
		int offset = 0;
		for(int i = 0; i < byteCount; i++)
		{
			offset <<= 8;
			offset |= (int)(data[groupStart + i] & 0xff);
		}
		return offset;
	}


	static short makeShort (byte b0, byte b1)
	{
		// The low byte is masked to stop sign extension. For example, (1, -1) gives 0x01FF, which
		// is 511.
		short s = (short)( (b0 << 8) | (b1 & 0xff) );

		return s;
	}


	/**
	 * Sets the music player to full volume; the level argument is not used.
	 */
	private static void setVolume( int level )
	{
		VolumeControl vc = (VolumeControl)((Controllable)m_mPlayer).getControl("VolumeControl");
		vc. setLevel(100);
	}
	private static void playMusic( int musicIdx, int loopCount )
	{
		// Music plays only when m_melody is 5. Asking for the track already playing returns
		// without restarting it.
		if (m_melody != 5 || musicIdx < 0) return;
		try
		{
			if( currentMusic == musicIdx ) return;
			// stopMusic sets currentMusic to -1, so it is set again once the new track is chosen.
			stopMusic ();
			currentMusic = musicIdx;
			String path = new StringBuffer( String.valueOf( musicNames[musicIdx] ) ).append( ".mid" ).toString();
			InputStream inputStream = "".getClass().getResourceAsStream( path );
			m_mPlayer = Manager.createPlayer( inputStream, "audio/midi" );
			m_mPlayer.realize();
			m_mPlayer.prefetch();
			currentMusic = musicIdx;
			// Volume is set both before and after start, and the level is always 100 whatever is
			// passed.
			setVolume( m_melody );
			m_mPlayer.setLoopCount( loopCount );
			m_mPlayer.start();
			setVolume( m_melody );
		}
		catch( Exception ex )
		{
			System.out.println( new StringBuffer( "playsound=" ).append( ex.toString() ).toString() );
		}
	}

	public static void stopMusic ()
	{
		currentMusic = -1;
		try
		{
			if( m_mPlayer == null )
			{return;}
			m_mPlayer.stop();
			m_mPlayer.close();
			m_mPlayer = null;
			System.gc();
		}
		catch( Exception ex )
		{
		}
	}

	static byte readByte( DataInputStream dis )
	{
		try
		{ return (byte)dis.readByte(); }
		catch( Throwable throwable )
		{ throw rethrow (throwable); }
	}

	static byte readUnsignedByte(DataInputStream dis) {
		try{
			return (byte)(dis.readByte()&0xFF);
		}catch(Throwable e){
			throw rethrow(e);
		}
	}

	static int readUnsignedShort (DataInputStream dis){
		try{
			int ret = dis.readByte()&0xFF;
			ret = ret<<8;
			ret = ret | (dis.readByte()& 0xFF);
			return ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}

	static short readShort (DataInputStream dis){
		try{
			// The high byte keeps its sign, so the result ranges from -32768 to 32767.
			int ret = dis.readByte()<<8;
			ret = ret | (dis.readByte()&0xFF);
			return (short)ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}

	static int readInt (DataInputStream dis)
	{
		try{
			int ret = (dis.readByte()&0xFF)<<24;
			ret = ret | ((dis.readByte()&0xFF)<<16);
			ret = ret | ((dis.readByte()&0xFF)<<8);
			ret = ret | (dis.readByte()&0xFF);
			return ret;
		}catch(Throwable e){
			throw rethrow (e);
		}
	}

	/**
	 * Reads len bytes into the start of b; the offset argument is not used.
	 */
	static int readBytes(DataInputStream dis, byte[] b, int off, int len)
	{
		if( b == null ) {
			return -1;
		}else if( len > b.length ) {
			return -1;
		}

		int n = 0;
		while( n < len )
		{
			try
			{
				b[n] = (byte)dis.readByte();
				n++;
			}
			catch(Exception ex){
				return -1;}
		}
		return n;
	}

	/**
	 * Draws the clipW x clipH region at (x, y) of img at (cx, cy) with the given
	 * transform; transforms with bit 4 set swap width and height.
	 */
	public static void drawClippedImage(Image img, int x, int y,
	                                    int clipW, int clipH, int transform, int cx, int cy,
	                                    int anchor)
	{
		try
		{
			Graphics g = screenGraphics;
			// The region is rotated by these transforms, so the clip uses the swapped height and
			// width, and the anchor offsets swap with them.
			if(( 4 & transform ) != 0)
			{
				// Anchor bits shift (cx, cy) so the given point becomes the bottom, right or
				// centre of the drawn region.
				if( anchor != 0 )
				{
					if(( anchor & 32 ) != 0)
					{
						cy -= clipW;
					}
					if(( anchor & 8 ) != 0)
					{
						cx -= clipH;
					}
					if(( anchor & 1 ) != 0)
					{
						cx -= clipH >> 1;
					}
					if(( anchor & 2 ) != 0)
					{
						cy -= clipW >> 1;
					}
				}
				g.clipRect( cx, cy, clipH, clipW );
			}
			else
			{
				if( anchor != 0 )
				{
					if(( anchor & 32 ) != 0)
					{
						cy -= clipH; //bottom
					}
					if(( anchor & 8 ) != 0)
					{
						cx -= clipW; //right
					}
					if(( anchor & 1 ) != 0)
					{
						cx -= clipW >> 1; //horizontal hcenter
					}
					if(( anchor & 2 ) != 0)
					{
						cy -= clipH >> 1; //vertical vcenter
					}
				}
				g.clipRect( cx, cy, clipW, clipH );
			}

			int relAngle = 0;
			int bufferOffsetX = 0;
			int bufferOffsetY = 0;
			switch( transform )
			{
				case 0 :
					// With no transform, the image is drawn offset so that only the (x, y) region
					// falls inside the clip at (cx, cy).
					g.drawImage( img, cx - x, cy - y, 0 );
					{g.setClip( 0, 0, 240, 320 ); }
					return;

				case 1 :
					relAngle = 8372;
					// Each offset positions the whole transformed image so that the chosen region
					// lands at (cx, cy).
					bufferOffsetX = x;
					bufferOffsetY = img.getHeight() - ( y + clipH );
					break;

				case 2 :
					relAngle = 8192 ;
					bufferOffsetX = img.getWidth() - ( x + clipW );
					bufferOffsetY = y;
					break;

				case 3 :
					relAngle = 180;
					bufferOffsetX = img.getWidth() - ( x + clipW );
					bufferOffsetY = img.getHeight() - ( y + clipH );
					break;

				case 4 :
					relAngle = 8462;
					bufferOffsetX = y;
					bufferOffsetY = x;
					break;

				case 5 : //270
					relAngle = 270;
					bufferOffsetX = img.getHeight() - ( y + clipH );
					bufferOffsetY = x;
					break;

				case 6 : //90
					relAngle = 90;
					bufferOffsetX = y;
					bufferOffsetY = img.getWidth() - ( x + clipW );
					break;

				case 7 :
					relAngle = 8282;
					bufferOffsetX = img.getHeight() - ( y + clipH );
					bufferOffsetY = img.getWidth() - ( x + clipW );
					break;

				default :
					break;
			}

			directGraphics.drawImage( img,
			                          cx - bufferOffsetX,
			                          cy - bufferOffsetY,
			                          0,
			                          relAngle );
			// The clip is widened back to the full 240 by 320 screen because clipRect above only
			// narrows it.
			g.setClip( 0, 0, 240, 320 );
		}
		catch( Exception e ){}
	}




	private static void logError( String msg, Exception e )
	{
		screenGraphics.setColor( 0xff0000 );
		screenGraphics.drawString( msg, 10, 10, Graphics.TOP | Graphics.LEFT );
		screenGraphics.drawString( e.toString(), 0, ( 50 ), Graphics.TOP | Graphics.LEFT );
		e.printStackTrace();
	}

	private static Image createImageSafe( String path )
	{
		Image img = null;
		try
		{
			img = Image.createImage( path );
		}
		catch( Exception e )
		{
			logError( new StringBuffer( "CGame createImage=" ).append( path ).toString(), e );
		}
		return img;
	}


	private void loadGliNames()
	{
		DataInputStream dis = null;
		try
		{
			// GLIName.lst holds a short count followed by that many UTF names. theEntities is
			// sized from the count, so a read error leaves later names null.
			short count = ( dis = new DataInputStream( getClass().getResourceAsStream( "/GLIName.lst" ) ) ).readShort();
			gliNames = new String[count];
			gliCount = count;
			theEntities = new Npc[count];
			for(int i = 0; i < count; i++)
			{
				gliNames[i] = dis.readUTF();
			}
			dis.close();
		}
		catch( Exception e )
		{
		}
		finally
		{
			try
			{
				if( dis != null )
				{ dis.close(); }
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
			}
		}
	}

	// lets checked exceptions pass through methods that do not declare them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
