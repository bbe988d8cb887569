import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static Image backgroundImage;

	static boolean paused;

	private static String[] gliNames;

	static byte[] byteTable;

	static int[] sectionOffsets;
	static short[] sectionBounds;

	private static int resourceCount;

	static int activeHead;

	private static int layerCount;
	private static short[] layerIds;
	private static byte[] layerFrameCounts;
	private static short[][] layerFrameIds;
	static byte[][][] mapData;

	private static int bufferSize2;

	static int[] scoreTable;

	private int hp01Width;

	static short[][] tileGrid;

	static int selectedSlot = 0;
	static int cursorRow;

	private int menuCursor2;
	private int menuCursor;

	private static int heroIndex;

	private int pendingTimer;

	private boolean hasEntry;
	private boolean listOpened;

	private int bottomSelection;

	private byte titleCursor;
	private int menuChoice;
	private static int columnIndex;

	private int innerColor;
	private int cursorX2;
	private int cursorY;
	private int cellWidth;
	private int cellHeight;
	private Image coinImage;

	private boolean gridActive;
	private boolean exitPending;
	private boolean inSubMenu;

	private short itemPriceA;
	private short columnOffset;

	private byte indexX;
	private byte indexY;

	private boolean menuActive;

	private boolean endAccepted;

	private int menuIndex3;

	private static short actionId;

	private boolean scrollActive;

	private int effectDirection;
	private boolean itemListMode;

	public static String[] labels;

	private static short[][] packedData;

	static boolean hasExtra;

	// Maps a touch point to a key code for the current screen; some screens only move their selection.
	private int mapPointToKey(int x, int y) {
		int inputKey = 0;
		switch (cursorRow) {
		case 22:
			if (x >= 105 && x <= 135) {
				if (y >= 57 && y <= 81) {
					inputKey = -1;
				} else if (y >= 207 && y <= 234) {
					inputKey = -2;
				}
			}
			break;
		case 67:
			if (x >= 54 && x <= 185) {
				if (y >= 110 && y <= 136) {
					heroIndex = 0;
				} else if (y >= 146 && y <= 172) {
					heroIndex = 1;
				} else if (y >= 182 && y <= 208) {
					heroIndex = 2;
				} else if (y >= 218 && y <= 244) {
					heroIndex = 3;
				}
			}
			break;
		case 71:
			if (y >= 69 && y <= 87) {
				if (x >= 52 && x <= 82) {
					columnIndex = 0;
				} else if (x >= 100 && x <= 130) {
					columnIndex = 1;
				} else if (x >= 152 && x <= 182) {
					columnIndex = 2;
				}
			}
			break;
		case 16:
			if (x >= 210 && y >= 300) {
				return -5;
			}
			break;
		case 6:
			if (x >= 110 && x <= 135) {
				if (y >= 55 && y <= 80) {
					inputKey = -1;
				} else if (y >= 207 && y <= 230) {
					inputKey = -2;
				}
			}
			break;
		case 10:
			if (y >= 270 && y <= 270) {
				if (x >= 76 && x <= 76) {
					inputKey = 55;
				} else if (x >= 145 && x <= 145) {
					inputKey = 42;
				}
			}
			break;
		case 18:
			if (x >= 54 && x <= 185) {
				if (y >= 140 && y <= 166) {
					menuChoice = 0;
				} else if (y >= 182 && y <= 206) {
					menuChoice = 1;
				}
			}
			break;
		case 11:
			if (x >= 54 && x <= 185) {
				if (y >= 75 && y <= 100) {
					menuCursor2 = 0;
				} else if (y >= 108 && y <= 133) {
					menuCursor2 = 1;
				} else if (y >= 141 && y <= 166) {
					menuCursor2 = 2;
				} else if (y >= 174 && y <= 199) {
					menuCursor2 = 3;
				} else if (y >= 207 && y <= 232) {
					menuCursor2 = 4;
				}
			}
			break;
		case 124:
			if (y >= 220 && y <= 240) {
				if (x >= 60 && x <= 95) {
					inputKey = -6;
				} else if (x >= 140 && x <= 175) {
					inputKey = -7;
				}
			}
			break;
		case 126:
			if (x > 0 && y > 0) {
				return -5;
			}
			break;
		case 7:
			if (x >= 54 && x <= 185) {
				if (y >= 80 && y <= 105) {
					menuCursor = 0;
				} else if (y >= 113 && y <= 138) {
					menuCursor = 1;
				} else if (y >= 146 && y <= 171) {
					menuCursor = 2;
				} else if (y >= 179 && y <= 204) {
					menuCursor = 3;
				} else if (y >= 212 && y <= 237) {
					menuCursor = 4;
				}
			}
			break;
		case 131:
			if (x >= 55 && x <= 182) {
				if (y >= 110 && y <= 135) {
					titleCursor = 0;
				}
				if (y >= 147 && y <= 171) {
					titleCursor = 1;
				}
			}
			break;
		case 102:
			if (exitPending) {
				if (y >= 102 && y <= 128) {
					indexY = 0;
					if (x >= 52 && x <= 80) {
						cursorX2 = 50;
						cursorY = 100;
						indexX = 0;
					} else if (x >= 160 && x <= 188) {
						cursorX2 = 158;
						cursorY = 100;
						indexX = 1;
					}
				}
				if (y >= 135 && y <= 160) {
					indexY = 1;
					if (x >= 52 && x <= 80) {
						cursorX2 = 50;
						cursorY = 105 + cellHeight;
						indexX = 0;
					} else if (x >= 160 && x <= 188) {
						cursorX2 = 158;
						cursorY = 105 + cellHeight;
						indexX = 1;
					}
				}
			}
			if (inSubMenu && y >= 170 && y <= 195) {
				if (x >= 45 && x <= 74) {
					cursorX2 = 45;
					itemPriceA = 0;
					columnOffset = 0;
				} else if (x > 75 && x <= 104) {
					// A column's x is 45 plus its index times cellWidth. With a cellWidth of 30,
					// the third column is drawn at 105.
					cursorX2 = 45 + cellWidth;
					itemPriceA = 1;
					columnOffset = 0;
				} else if (x > 105 && x <= 134) {
					cursorX2 = 45 + 2 * cellWidth;
					itemPriceA = 2;
					columnOffset = 0;
				} else if (x > 135 && x <= 164) {
					cursorX2 = 45 + 3 * cellWidth;
					itemPriceA = 3;
					columnOffset = 0;
				} else if (x > 165 && x <= 194) {
					cursorX2 = 45 + 4 * cellWidth;
					itemPriceA = 4;
					columnOffset = 0;
				}
			}
			break;
		case 103:
			if (endAccepted) {
				if (y >= 90 && y <= 110) {
					applyMenuChoice2();
					if (x >= 54 && x <= 84) {
						menuIndex3 = 0;
					} else if (x >= 103 && x <= 134) {
						menuIndex3 = 1;
					} else if (x >= 152 && x <= 182) {
						menuIndex3 = 2;
					}
				}
				if (y >= 295 && x <= 45) {
					return -2;
				}
			}
			if (gridActive) {
				if (y >= 110 && y <= 135) {
					cursorY = 110;
					if (x >= 45 && x <= 74) {
						cursorX2 = 45;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 45 + 4 * cellWidth;
					}
				}
				if (y >= 136 && y <= 160) {
					// Rows are spaced by the coin image height, so a 26-pixel coin puts the third
					// row at y 162.
					cursorY = 110 + coinImage.getHeight();
					if (x >= 45 && x <= 74) {
						cursorX2 = 45;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 45 + 4 * cellWidth;
					}
				}
				if (y >= 162 && y <= 187) {
					cursorY = 110 + 2 * coinImage.getHeight();
					if (x >= 45 && x <= 74) {
						cursorX2 = 45;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 45 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 45 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 45 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 45 + 4 * cellWidth;
					}
				}
			}
			break;
		case 105:
			if (scrollActive && x >= 100 && x <= 140) {
				if (y >= 110 && y <= 130) {
					effectDirection = 0;
				}
				if (y >= 140 && y <= 160)
					effectDirection = 32;
			}
			if (menuActive) {
				if (y >= 90 && y <= 110) {
					if (x >= 54 && x <= 84) {
						menuIndex3 = 0;
						if (itemListMode)
							buildItemList(0);
						else
							applyMenuChoice2();
					} else if (x >= 103 && x <= 134) {
						menuIndex3 = 1;
						if (itemListMode)
							buildItemList(1);
						else
							applyMenuChoice2();
					} else if (x >= 152 && x <= 182) {
						menuIndex3 = 2;
						if (itemListMode)
							buildItemList(4);
						else
							applyMenuChoice2();
					}
				}
				if (y >= 295 && x <= 45) {
					return -2;
				}
			}
			if (gridActive) {
				if (y >= 110 && y <= 135) {
					// This screen offsets columns from 44 rather than 45, and actionId records
					// which of the three rows was tapped.
					cursorY = 110;
					actionId = 1;
					if (x >= 45 && x <= 74) {
						cursorX2 = 44;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 44 + 4 * cellWidth;
					}
				}
				if (y >= 136 && y <= 160) {
					cursorY = 110 + coinImage.getHeight();
					actionId = 2;
					if (x >= 45 && x <= 74) {
						cursorX2 = 44;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 44 + 4 * cellWidth;
					}
				}
				if (y >= 162 && y <= 187) {
					cursorY = 110 + 2 * coinImage.getHeight();
					actionId = 3;
					if (x >= 45 && x <= 74) {
						cursorX2 = 44;
					} else if (x > 75 && x <= 104) {
						cursorX2 = 44 + cellWidth;
					} else if (x > 105 && x <= 134) {
						cursorX2 = 44 + 2 * cellWidth;
					} else if (x > 135 && x <= 164) {
						cursorX2 = 44 + 3 * cellWidth;
					} else if (x > 165 && x <= 194) {
						cursorX2 = 44 + 4 * cellWidth;
					}
				}
			}
			break;
		case 107:
		case 108:
			// Slots can be picked only while no entry is held and the timer has run out.
			if (!hasEntry && pendingTimer == 0) {
				if (x >= 104 && x <= 135) {
					if (y >= 80 && y <= 105) {
						selectedSlot = 0;
					} else if (y >= 111 && y <= 136) {
						selectedSlot = 1;
					} else if (y >= 142 && y <= 167) {
						selectedSlot = 2;
					} else if (y >= 173 && y <= 198) {
						selectedSlot = 3;
					} else if (y >= 204 && y <= 229) {
						selectedSlot = 4;
					} else if (y >= 235 && y <= 260) {
						selectedSlot = 5;
					}
				}
			}
			if (listOpened && x >= 54 && x <= 185) {
				if (y >= 230 && y <= 258)
					bottomSelection = 0;
				else if (y >= 265 && y <= 290)
					bottomSelection = 1;
			}
			if (heroIndex == 3) {
				if (listOpened && x >= 54 && x <= 185) {
					if (y >= 230 && y <= 258)
						bottomSelection = 0;
					else if (y >= 265 && y <= 290)
						bottomSelection = 1;
				}
			}
			break;
		default:
			break;
		}

		// This bottom strip runs after the switch and overrides any key a screen chose: left of 45
		// sends -6 and right of 190 sends -7. Screens that return early never reach it, so a tap
		// at the bottom left on screens 103 and 105 sends -2 instead.
		if (y >= 295) {
			if (x <= 45) {
				inputKey = -6;
			} else if (x >= 190) {
				inputKey = -7;
			}
		}
		return inputKey;
	}

	/**
	 * Touch is turned into the same key codes as the keypad, so each screen is handled by the key
	 * logic alone.
	 */
	public final void pointerPressed(int x, int y) {
		keyPressed(mapPointToKey(x, y));
	}

	public final void pointerReleased(int x, int y) {
		keyReleased(mapPointToKey(x, y));
	}

	/**
	 * Each key maps to its own single bit, so results can be combined into one mask. Unknown codes
	 * give 0.
	 */
	private static int keyCodeToFlag(int keyCode) {
		switch (keyCode) {
		case -1: // UP
		case 1: // UP
			return 1;
		case -2: // DOWN
		case 6: // DOWN
			return 2;
		case -3: // LEFT
		case 2:
			return 4;
		case -4: // RIGHT
		case 5:
			return 8;
		case -5:
		case 20:
			return 1048576;
		case 48: // 0
			return 16;
		case 49: // 1
			return 32;
		case 50: // 2
			return 64;
		case 51: // 3
			return 128;
		case 52: // 4
			return 256;
		case 53: // 5
			return 512;
		case -21:
		case -6: // SOFT_KEY_1
		case 21: // SOFT_KEY_1 (alt)
			return 65536;
		case -22:
		case -7: // SOFT_KEY_2
		case 22:
			return 131072;
		case 54: // 6
			return 1024;
		case 55: // 7
			return 2048;
		case 56: // 8
			return 4096;
		case 57: // 9
			return 8192;
		case 35: // #
			return 32768;
		case 42: // *
			return 16384;
		default:
			return 0;
		}
	}

	/**
	 * Reads byteTable in order: a 2-byte section count, the section records, then the layer data.
	 * Every offset depends on the one before, so a field cannot be skipped or reordered.
	 */
	private static void loadMapData() {
		bufferSize2 = readBytesAsInt(byteTable, 0, 2);
		sectionOffsets = new int[bufferSize2];
		int pos = 2;

		sectionBounds = new short[bufferSize2 << 2];
		scoreTable = new int[bufferSize2];
		for (int s = 0; s < bufferSize2; s++) {
			sectionOffsets[s] = pos;
			int flags = readBytesAsInt(byteTable, pos + 4, 4);
			// Only the low 16 bits of the 4-byte field at pos+4 are kept, and they are
			// sign-extended.
			scoreTable[s] = (short) flags;

			// The four bounds sit at pos+14, +16, +18 and +20. They are stored four per section,
			// starting at index s*4.
			short b0 = (short) readBytesAsInt(byteTable, pos + 10 + 3 + 1, 2);
			short b1 = (short) readBytesAsInt(byteTable, pos + 12 + 3 + 1, 2);
			short b2 = (short) readBytesAsInt(byteTable, pos + 14 + 3 + 1, 2);
			short b3 = (short) readBytesAsInt(byteTable, pos + 16 + 3 + 1, 2);

			sectionBounds[(s << 2) + 0] = b0;
			sectionBounds[(s << 2) + 1] = b1;
			sectionBounds[(s << 2) + 2] = b2;
			sectionBounds[(s << 2) + 3] = b3;

			// The 2-byte field at the start of each record gives its length after a 6-byte header.
			// A value of 20 puts the next section 26 bytes later.
			int nameLen = readBytesAsInt(byteTable, pos, 2);
			pos += 6 + nameLen;
		}

		// 读图层数据
		layerCount = byteTable[pos++];
		// With no layers, the layer arrays are not reallocated and keep whatever they held before.
		if (layerCount != 0) {
			layerIds = new short[layerCount];
			layerFrameCounts = new byte[layerCount];
			layerFrameIds = new short[layerCount][];
			mapData = new byte[layerCount][][];
			for (int l = 0; l < layerCount; l++) {
				// LayerId
				layerIds[l] = readShort3(byteTable, pos);
				pos += 2;

				// FrameCount(byte)
				byte frameCount = byteTable[pos++];
				layerFrameCounts[l] = frameCount;
				layerFrameIds[l] = new short[frameCount];
				mapData[l] = new byte[frameCount][];
				for (int f = 0; f < frameCount; f++) {
					layerFrameIds[l][f] = readShort3(byteTable, pos);
					pos += 2;

					// TileCount -> byte[8 * tileCount]
					byte tileCount = byteTable[pos++];
					// Each tile takes 8 bytes, so 5 tiles copy 40 bytes.
					mapData[l][f] = new byte[tileCount << 3];
					System.arraycopy(byteTable, pos, mapData[l][f], 0, mapData[l][f].length);
					pos += mapData[l][f].length;
				}
			}
		}
	}

	/**
	 * Reads a big-endian signed 16-bit value. The high byte keeps its sign and the low byte is
	 * masked. For example, 0x01,0xFF gives 511 and 0xFF,0xFE gives -2.
	 */
	private static short readShort3(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	private static void loadStrings() {
		try {
			// The string count is an unsigned short, followed by that many modified-UTF-8 strings.
			DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			labels = new String[dis.readUnsignedShort()];

			for (int i = 0; i < labels.length; i++) {
				labels[i] = dis.readUTF();
			}
			dis.close();
			// This runs only if every string was read. On failure the exception is printed and
			// labels may be left partly filled.
			Actor.onStringsLoaded();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void loadProperties() {
		try {
			DataInputStream dis = new DataInputStream("/properties.bin".getClass().getResourceAsStream("/properties.bin"));
			packedData = new short[dis.readUnsignedShort()][];
			for (int i = 0; i < packedData.length; i++) {
				packedData[i] = new short[dis.readUnsignedShort()];

				for (int j = 0; j < packedData[i].length; j++) {
					// Values are stored unsigned but kept as short, so anything above 32767 wraps
					// negative; 40000 reads back as -25536. Mask with 0xFFFF to recover it.
					packedData[i][j] = (short) dis.readUnsignedShort();
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static short[] getPropertyArray(int index) {
		return packedData[index];
	}

	/**
	 * Throws if the entry is empty or has been cleared.
	 */
	public static short getPropertyFirst(int index) {
		return packedData[index][0];
	}

	/**
	 * After this call, getPropertyArray returns null for this index and getPropertyFirst throws.
	 */
	public static void clearProperty(int index) {
		packedData[index] = null;
	}
}
