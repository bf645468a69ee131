/*
 * Shared static state and helpers for a MIDP canvas: locale-dependent text formatting, small array
 * and math utilities, a three-band line renderer, record-store persistence, list-cursor navigation
 * and decoding of packed map layer records. Settings are stored as one 19-byte record tagged with
 * version byte 1, and the roster as four bytes per int. updateCursor reads layoutTable rows of
 * maps 2 and 12, so resetMapCache and loadMapLayers for those maps must run before any cursor
 * movement. loadMapLayers decodes a resource block into rawTileData once, then expandMapLayers
 * gives layoutTable fresh per-row copies.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable{
	
	private static String messageText;
	public static Graphics graphics = null;
	/**
	 * Selects the animation clock in drawSprite (15 uses frameCounter) and the list that
	 * updateCursor drives in vertical mode (29 uses the equip list).
	 */
	public static int frameTick;
	private static int effectTimer;
	private static int[] backSeq;
	static int[] menuIcons;
	/**
	 * One slot per map index, 40 in all, so map indexes must stay below 40; each row is a record
	 * of 5 + spriteSize(type) shorts.
	 */
	private static short[][][] layoutTable;
	/**
	 * Decoded records kept unchanged, so layoutTable can be rebuilt from them without decoding the
	 * resource again.
	 */
	private static short[][][] rawTileData;
	static SpriteFrame[] sprites;
	private static short[][] animRecords;
	private static short[][] frameRecords;
	private static Player[] actors;
	private static boolean mapLoaded;
	private static byte[] guildBytes;
	/**
	 * Roster of 7-int entries: field 0 is the id, or -1 for an empty slot, and field 6 equal to
	 * zero marks the entry as locked.
	 */
	private static int[] availableItems;
	/**
	 * Same 7-int layout as availableItems; isInParty checks only the first five entries.
	 */
	private static int[] equippedItems;
	private static int[] inventory;
	private static int equipSlot;
	private static int listScroll;
	private static int cursorIndex;
	private static int guildScroll;
	private static int menuCursor;
	private static int menuScroll;
	/**
	 * When set, updateCursor also skips locked entries, not just empty ones.
	 */
	private static boolean filterActive;
	/**
	 * While set, updateCursor returns at once and leaves every cursor as it is.
	 */
	private static boolean inShop;
	private static int accumulatedValue;
	private static byte[] menuChoices;
	private static int actionCounter;
	private static int gaugeX;
	private static int gaugeFill;
	private static int cursorGauge;
	private static int lastActiveIndex;
	private static int firstActiveIndex;

	private static boolean musicEnabled;
	private static boolean musicFlag;
	static boolean dirty;
	public static int frameCounter;
	public static int dialogVisible;
	public static int dialogX;
	public static int dialogY;
	public static String playerName;
	static int dialogX2;
	static int timer;
	public static final int[] colorPalette;
	static int levelIndex;
	static int menuVariant;
	private static int bonusCount2;
	private static boolean rankFlag;
	static boolean debugEnabled;
	private static byte[] flags;
	private static byte[] counters2;
	public static SpriteFrame[] layers;
	static int rankValue;
	static int cursorPos;
	/**
	 * Selects the text transform: 2 turns on the upper-case rewrite in formatText, and 11 puts the
	 * percent sign first in formatPercent.
	 */
	private static int countX;
	public static SpriteFrame[] digitSprites;
	private static boolean needsRedraw;
	static int[] indexes;
	static int bonusTimeLeft;
	static int activeCount;
	static int keyHold;
	
	
	/**
	 * Fills fields 0 to 5 of the entry from the stage tables and a random value; field 6 is never
	 * written here, so the entry keeps its locked state.
	 */
	private static void initGuildMember(int index) {
		availableItems[index * 7] = index;
		availableItems[index * 7 + 1] = StageTable.stageWidths[index];
		availableItems[index * 7 + 2] = 0;
		availableItems[index * 7 + 3] = 0;
		availableItems[index * 7 + 4] = StageTable.stageSpacings[index];
		availableItems[index * 7 + 5] = randomRange(5, 10);
	}
	
	/**
	 * Only when countX is 2 is the text upper-cased and rewritten; otherwise the string from
	 * getString is returned unchanged, null included.
	 */
	private static String formatText(int id) {
		String text = getString(id);
		if (countX == 2) {
			if (text == null) {
				return null;
			}
			String s = text.toUpperCase();
			int l = s.length();
			StringBuffer b = new StringBuffer(s);
			for (int i = 0; i < l; i++) {
				switch (s.charAt(i)) {
					case '!':
					case ':':
					case '?':
						if (s.charAt(i - 1) == ' ')
							b.setCharAt(i - 1, '\u2020');
						break;
					// Accented capitals are folded to plain ASCII letters, because toUpperCase has
					// already turned lower-case accents into these forms.
					case '\u00c0':
					case '\u00c1':
					case '\u00c2':
					case '\u00c3':
						b.setCharAt(i, 'A');
						break;
					case 199: 
						b.setCharAt(i, 'C');
						break;
					case '\u00c8':
					case '\u00c9':
					case '\u00ca':
					case '\u00cb':
					case '\u00e9':
						b.setCharAt(i, 'E');
						break;
					case '\u00ce':
					case '\u00cf':
						b.setCharAt(i, 'I');
						break;
					case '\u00d4':
						b.setCharAt(i, 'O');
						break;
					case '\u00d9':
					case '\u00db':
						b.setCharAt(i, 'U');
						break;
				}
				// Upper-casing turns a "%s" placeholder into "%S", so it is set back to lower
				// case; for example "SCORE %S" becomes "SCORE %s".
				if ((i > 0) && (s.charAt(i) == 'S') && (s.charAt(i - 1) == '%')) {
					b.setCharAt(i, 's');
				}
			}
			return b.toString();
		}
		return text;
	}


	/**
	 * Packs the pool id above bit 10: pool 3, message 5 gives 3 * 1024 + 5 = 3077, so msgId must
	 * stay below 1024 or it spills into the pool bits.
	 */
	static String getFormattedText(int poolId, int msgId) {
		return formatText((poolId << 10) | msgId);
	}
	

	/**
	 * For 50 this gives "50%", or "%50" when countX is 11.
	 */
	private static String formatPercent(int value) {
		if (countX != 11) {
			return "" + value + "%";
		}
		return "%" + value;
	}
	
	/**
	 * If min is greater than max, the result is always max.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}
	
	/**
	 * Inclusive range test that does not care about the order of the bounds; when a equals b it is
	 * true only for x equal to a.
	 */
	public static boolean isBetween(int x, int a, int b) {
		if (a < b) {
			if ((x >= a) && (x <= b)) return true;
		}
		else if ((x >= b) && (x <= a)) return true;
		return false;
	}
	
	/**
	 * dst must hold at least src.length elements, or arraycopy throws.
	 */
	public static void copyInts(int[] src, int[] dst) {
		System.arraycopy(src, 0, dst, 0, src.length);
	}
	
	public static void copyShorts(short src[], short dst[]) {
		System.arraycopy(src, 0, dst, 0, src.length);
	}
	
	/**
	 * Short arrays are cleared in a loop. Longer ones zero element 0 and then copy the zeroed
	 * prefix onto itself, doubling it each pass. For length 10 the copies are 1, 2 and 4 elements,
	 * then a final 2 for the remainder.
	 */
	private static void clearInts(int[] arr) {
		if (arr.length < 10) {
			for (int i = 0; i < arr.length; i++) {
				arr[i] = 0;
			}
			return;
		}
		arr[0] = 0;
		for (int i = 1; i < arr.length; i = 2 * i) {
			if (2 * i + 1 < arr.length)
				System.arraycopy(arr, 0, arr, i, i);
			else {
				System.arraycopy(arr, 0, arr, i, arr.length - i);
			}
		}
	}
	
	public static void drawSprite(SpriteFrame spriteSet, int s_frameSeq, int facing, int anchorPt) {
		// The frame index wraps with modulo, so any clock value gives a valid frame of the
		// sequence.
		spriteSet.drawFrame(graphics, s_frameSeq, (frameTick == 15 ? frameCounter : effectTimer) % spriteSet.getFrameCount(s_frameSeq), facing, anchorPt, 0);
	}
	
	/**
	 * Odd draws other than 5 move up to the next even number. A 9 would become 10 and is mapped to
	 * 5 instead, so 1 gives 2, 7 gives 8, 9 gives 5, and 5 or even draws are returned as they are.
	 */
	public static int pickRandomSlot() {
		int value;
		if (((value = randomRange(1, 10)) % 2 == 1) &&
				(value != 5) && 
				(++value == 10)) {
			value = 5;
		}
		return value;
	}
	
	/**
	 * World points are turned into screen points by subtracting the camera position. The line is
	 * then drawn three times in different colours, shifted by an offset built from the two
	 * sinFixed values of its angle.
	 */
	public static void drawArrow(int fromX, int fromY, int toX, int toY) {
		fromX -= Actor.cameraX;
		fromY -= Actor.cameraY;
		toX -= Actor.cameraX;
		toY -= Actor.cameraY;
		int angle = atan2Fixed(toX - fromX, toY - fromY);
		int angleR = sinFixed(64 - angle);
		int angle2 = sinFixed(angle);

		// Adding 128 before dividing by 256 rounds each magnitude to the nearest whole step; both
		// offsets are never negative, so the outer bands always sit up-left and down-right of the
		// middle line.
		int right = Math.abs(angleR) + 128;
		int up = Math.abs(angle2) + 128;
		int shadowX = right / 256;
		int shadowY = up / 256;
		
		graphics.setColor(11567153);
		drawLine(graphics, fromX - shadowX, fromY - shadowY, toX - shadowX, toY - shadowY);
		
		graphics.setColor(7163165);
		drawLine(graphics, fromX, fromY, toX, toY);
		
		graphics.setColor(3941120);
		drawLine(graphics, fromX + shadowX, fromY + shadowY, toX + shadowX, toY + shadowY);
	}
	
	/**
	 * Each roster int takes four bytes at offset i * 4, so the record is four times the length of
	 * the int array.
	 */
	private static void saveGuildRoster() {
		guildBytes = new byte[availableItems.length << 2];
		for (int i = 0; i < availableItems.length; i++) {
			writeInt(guildBytes, (i << 2), availableItems[i]);
		}
		saveRecord("GUILD", guildBytes);
	}
	
	/**
	 * When no record exists the current in-memory roster is written, so later loads find one; a
	 * stored record shorter than the roster is not checked for.
	 */
	private static void loadGuildRoster() {
		byte data[];
		if ((data = loadData("GUILD")) != null) {
			for (int i = 0; i < availableItems.length; i++) {
				availableItems[i] = readIntAt(data, i << 2);
			}
		}
		else saveGuildRoster();
	}
	
	/**
	 * Each id is cut down to one byte, so only values from -128 to 127 survive the round trip
	 * unchanged.
	 */
	private static void saveItemIds() {
		byte[] data = new byte[inventory.length];
		for (int i = 0; i < inventory.length; i++) {
			data[i] = (byte) inventory[i];
		}
		saveRecord("ITEM", data);
	}

	
	/**
	 * Byte layout: 0 is the version (1), 1 is rankFlag, 2 holds flags, 5 holds menuChoices, 8
	 * holds counters2, 11 is menuVariant, 12 is bonusCount2, and 13, 15 and 17 hold the three
	 * shorts. Each array therefore fits only if it has at most three bytes; a longer one
	 * overwrites the next field.
	 */
	private static void saveSettings() {
		byte data[];
		writeByte(data = new byte[19], 0, (byte) 1);
		writeShort(data, 13, (short) actionCounter);
		writeShort(data, 15, (short) cursorPos);
		writeShort(data, 17, (short) rankValue);
		writeByte(data, 1, (byte) (rankFlag ? 1 : 0));
		writeByte(data, 11, (byte) menuVariant);
		writeByte(data, 12, (byte) bonusCount2);
		for (int i = 0; i < flags.length; i++) {
			writeByte(data, i + 2, flags[i]);
		}
		for (int i = 0; i < counters2.length; i++) {
			writeByte(data, i + 8, counters2[i]);
		}
		for (int i = 0; i < menuChoices.length; i++) {
			writeByte(data, i + 5, menuChoices[i]);
		}
		saveRecord("SampleApp_v003", data);
	}

	
	/**
	 * A record is used only if it exists, is at least 19 bytes long and starts with version 1.
	 * Otherwise flags are set to 1, counters to 0 and both music switches on, and these defaults
	 * are written back at once.
	 */
	private static void loadSettings() {		
		byte[] data;
		if ((data = loadData("SampleApp_v003")) != null && data.length >= 19 && data[0] == 1) {	
			actionCounter = readShortAt(data, 13);
			cursorPos = readShortAt(data, 15);
			rankValue = readShortAt(data, 17);
			menuVariant = data[11];
			bonusCount2 = data[12];
			rankFlag = data[1] == 1;
			for (int i = 0; i < flags.length; i++) {
				flags[i] = data[i + 2];
			}
			for (int i = 0; i < counters2.length; i++) {
				counters2[i] = data[i + 8];
			}
			for (int i = 0; i < menuChoices.length; i++) {
				menuChoices[i] = data[i + 5];
			}
		}
		else {
			musicFlag = true;
			musicEnabled = true;
			for (int i = 0; i < flags.length; i++) {
				flags[i] = 1;
			}
			for (int i = 0; i < counters2.length; i++) {
				counters2[i] = 0;
			}
			saveSettings();
		}
	}
	
	/**
	 * Drops every cached map, sprite slot and actor, so each map is decoded again on its next
	 * load.
	 */
	private static void resetMapCache() {
		layoutTable = new short[40][][];
		rawTileData = new short[40][][];
		for (int i = 0; i < 40; i++) {
			layoutTable[i] = null;
			rawTileData[i] = null;
		}
		sprites = new SpriteFrame[10];
		animRecords = null;
		frameRecords = null;
		actors = null;
		mapLoaded = false;
	}
	
	private static boolean isEmptySlot(int entryIndex) {
		if (availableItems[entryIndex * 7] == -1) return true;
		return false;
	}
	
	/**
	 * Compares the roster entry's id with the ids of the first five equipped entries; empty ones
	 * (-1) are skipped.
	 */
	private static boolean isInParty(int footballerIndex) {
		for (int i = 0; i < 5; i++) {
			if (equippedItems[i * 7] != -1) {
				if (equippedItems[i * 7] == availableItems[footballerIndex * 7]) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean isLocked(int menuIndex) {
		if (availableItems[menuIndex * 7 + 6] == 0) return true;
		return false;
	}
	
	/**
	 * Walks stageOffsets.length entries, so availableItems must hold at least 7 times that many
	 * ints.
	 */
	static int countOccupiedSlots() {
		int slots = 0;
		for (int a = 0; a < StageTable.stageOffsets.length; a++) {
			if (!isEmptySlot(a)) slots++;
		}
		return slots;
	}
	
	/**
	 * Moves one of three cursor and scroll pairs. The horizontal roster and the frameTick 29 equip
	 * list show five rows; any other case is a two-item menu. Key flags 4112 and 8256 step
	 * backward and forward.
	 */
	private static void updateCursor(boolean isHorizontal) {
		if (Util.inShop) return;	
		Util.lastActiveIndex = -1;
		Util.firstActiveIndex = -1;
		int index, viewTop, viewRange, listLength;
		if (isHorizontal) {
			index = Util.cursorIndex;
			viewTop = Util.guildScroll;
			viewRange = 5;
			listLength = Util.availableItems.length / 7;
		}
		else if (frameTick == 29) {
			index = Util.equipSlot;
			viewTop = Util.listScroll;
			viewRange = 5;
			listLength = Util.equippedItems.length / 7;
		}
		else {
			index = Util.menuCursor;
			viewTop = Util.menuScroll;
			viewRange = 2;
			listLength = 2;
		}
		// Finds the last and first usable roster entries: not empty, and also not locked while
		// filterActive is set. Both stay -1 if none qualifies.
		for (int i = StageTable.stageOffsets.length - 1; i >= 0; i--) {
			if (Util.filterActive) {
				if ((isLocked(i)) || (isEmptySlot(i))) continue;
				Util.lastActiveIndex = i;
				break;
			}
			if (isEmptySlot(i)) continue;
			Util.lastActiveIndex = i;
			break;
		}
		

		for (int i = 0; i < StageTable.stageOffsets.length; i++) {
			if (Util.filterActive) {
				if ((isLocked(i)) || (isEmptySlot(i))) continue;
				Util.firstActiveIndex = i;
				break;
			}
			if (isEmptySlot(i)) continue;
			Util.firstActiveIndex = i;
			break;
		}	
		// Scrolls so the first usable entry becomes the bottom visible row; with first index 9 and
		// viewTop 0, viewTop becomes 5 and rows 5 to 9 are shown.
		if (Util.firstActiveIndex > 5) 
		{
			if (((Util.firstActiveIndex - viewTop) > 5) && (Util.filterActive)) {
				viewTop = (Util.firstActiveIndex - 5) + 1;
			}
		}
		int keepIndex = index;
		if (hasFlag(4112)) { 
			// The loop repeats in roster mode until the cursor lands on a non-empty slot, so gaps
			// are stepped over. On the first usable entry a backward press does not move the
			// cursor.
			while (true) {
				// These gauge values come from layoutTable maps 2 and 12, so both maps must
				// already be loaded.
				Util.gaugeX = layoutTable[2][33 + Util.equipSlot][2];
				Util.gaugeFill = layoutTable[2][43 + Util.cursorIndex - Util.guildScroll][2];
				Util.cursorGauge = layoutTable[12][26 + Util.cursorIndex - Util.guildScroll][2];
				if ((index <= Util.firstActiveIndex) && (isHorizontal)) {
				} else
				if (Util.filterActive) {
					// The window moves by the full jump: at index 6 with viewTop 6 and entries 5
					// and 4 locked, the cursor lands on 3 and viewTop becomes 3.
					int lastValid = index--;
					index = Util.skipLockedBackward(index);
					if (index < viewTop) {
						viewTop += index - lastValid;
					}
					if (viewTop < 0) {
						viewTop = 0;
					}
				} else {
					index--;
					if ((index < viewTop)) {
						viewTop--;
					}

				}

				// Stepping before the start pins the roster cursor to its first usable entry; the
				// other lists return to row 0.
				if (index < 0) {
					if (isHorizontal) {
						index = Util.firstActiveIndex;
						if (Util.firstActiveIndex - viewTop <= 0) viewTop = Util.firstActiveIndex; else viewTop = 0;
					} else {
						index = 0;
						viewTop = 0;
					}
				}
				if ((isHorizontal) && (isEmptySlot(index))) {
				} else {	
					needsRedraw = true;
					break;
				}
			}
		} 
		if (hasFlag(8256)) { 
			while (true) {
				Util.gaugeX = layoutTable[2][33 + Util.equipSlot][2];
				Util.gaugeFill = layoutTable[2][43 + Util.cursorIndex - Util.guildScroll][2];
				Util.cursorGauge = layoutTable[12][26 + Util.cursorIndex - Util.guildScroll][2];

				if ((index >= Util.lastActiveIndex) && (isHorizontal)) {
				} else {
					if (Util.filterActive) {
						int lastValid = index++;
						index = Util.skipLockedForward(index);
						if (index > viewTop + viewRange - 1) {
							viewTop += index - lastValid;
							if (viewTop > Util.stageOffsets.length - 5) {
								viewTop = Util.stageOffsets.length - 5;
							}
						}
					} else {
						index++;
						if (index > viewTop + viewRange - 1) {
							viewTop++;
						}
					}

					// Going past the end pins the roster cursor to its last usable entry shown as
					// the bottom row: a last entry of 12 with five rows gives viewTop 8, showing
					// rows 8 to 12.
					if (index >= listLength) {
						if (isHorizontal) {
							index = Util.lastActiveIndex;
							viewTop = (0 > Util.lastActiveIndex - viewRange ? 0 : Util.lastActiveIndex - viewRange + 1);
						} else {
							index = listLength - 1;
							viewTop = 0;
						}
					}
				}
				if ((isHorizontal) && (isEmptySlot(index))) {
				} else {
					needsRedraw = true;
					break;
				}
			}
		} 
		// The move sound plays only when the index really changed.
		if (index != keepIndex) {
			Util.playSound(18);
		}
		if (isHorizontal) {
			// accumulatedValue is cleared only if the roster cursor or window moved, but always
			// cleared for the other lists.
			if ((Util.cursorIndex != index) || (Util.guildScroll != viewTop)) {
				Util.accumulatedValue = 0;
			}
			Util.cursorIndex = index;
			Util.guildScroll = viewTop;
		} else {
			Util.accumulatedValue = 0;
			if (frameTick == 29) {
				Util.equipSlot = index;
				Util.listScroll = viewTop;
			} else {
				Util.menuCursor = index;
				Util.menuScroll = viewTop;
			}
		}
	}
	
	/**
	 * Recursion stops at the last index even if it is locked, so the result can still be a locked
	 * entry.
	 */
	private static int skipLockedForward(int index) {
		int value = index;
		if ((isLocked(index)) && (index < StageTable.stageOffsets.length - 1)) {
			value = skipLockedForward(++index);
		}
		return value;
	}
	
	/**
	 * Stops at index 0 even if that entry is locked.
	 */
	private static int skipLockedBackward(int index) {
		int value = index;
		if ((index > 0) && (isLocked(index))) {
			value = skipLockedBackward(--index);
		}
		return value;
	}
	
	private static void loadMapLayers(int mapIndex) {
		// A map already decoded is only re-expanded, which replaces its layoutTable rows with
		// fresh copies of the stored records.
		if (layoutTable[mapIndex] != null) {
			expandMapLayers(mapIndex);
		return;
		}
		// Builds the resource name "/21"; the stream stays open until releaseStream after
		// decoding.
		open("" + (new StringBuffer()).append("/").append(2 + 19));

		byte[] temp = decodeBlock(mapIndex);
		int pos = 0;
		int count = 0;
		// First pass only counts records. Each is assumed to be 8 common bytes plus extra bytes
		// set by its type code, so a 201 record spans 17 bytes and an unknown type spans 8.
		for (int i = 0; i < temp.length; count++) {
			if ((temp[i] & 255) == 201) pos = 9;
			else if ((temp[i] & 255) == 202) pos = 10;
			else if ((temp[i] & 255) == 203) pos = 14;
			else if ((temp[i] & 255) == 204) pos = 15;
			else if ((temp[i] & 255) == 205) pos = 18;
			else if ((temp[i] & 255) == 206) pos = 12;
			else if ((temp[i] & 255) == 207) pos = 13;
			else if ((temp[i] & 255) == 208) pos = 1;
			else pos = 0;
			i += 5 + 3 + pos;
		}
		pos = 0;
		rawTileData[mapIndex] = new short[count][];
		layoutTable[mapIndex] = new short[count][];
		// Second pass reads the fields. The bytes read for each type must equal the extra counts
		// in the first pass: 201 reads two shorts and five bytes, 9 in total.
		for (int i = 0; i < count; i++) {
			// spriteSize must cover the highest field written, for example at least 7 for type
			// 201, whose fields run up to index 11.
			rawTileData[mapIndex][i] = new short[5 + spriteSize(temp[pos] & 255)];
			switch (temp[pos] & 255) {
				case 201:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);
					
					rawTileData[mapIndex][i][5] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][6] = readShortAt(temp, pos);
					pos += 2;
					
					rawTileData[mapIndex][i][7] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][8] = (short)  (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;
					break;
				case 202:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);

					rawTileData[mapIndex][i][5] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][6] = readShortAt(temp, pos);
					pos += 2;

					rawTileData[mapIndex][i][7] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][8] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][12] = (short) (temp[pos] & 255);
					pos++;
					break;
				case 203:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);

					rawTileData[mapIndex][i][5] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][6] = readShortAt(temp, pos);
					pos += 2;

					rawTileData[mapIndex][i][7] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][8] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][12] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][13] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][14] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][15] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][16] = (short) (temp[pos] & 255);
					pos++;
					break;
				case 204:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);

					rawTileData[mapIndex][i][5] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][6] = readShortAt(temp, pos);
					pos += 2;

					rawTileData[mapIndex][i][7] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][8] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;

					rawTileData[mapIndex][i][12] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][13] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][14] = readShortAt(temp, pos);
					pos += 2;
					break;
				case 205:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);
					rawTileData[mapIndex][i][5] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][6] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][7] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][8] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][12] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][13] = (short) readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][14] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][15] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][16] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][17] = readShortAt(temp, pos);
					pos += 2;
					break;
				case 206:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);
					
					rawTileData[mapIndex][i][5] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][6] = readShortAt(temp, pos);
					pos += 2;
					rawTileData[mapIndex][i][7] = readShortAt(temp, pos);
					pos += 2;
					
					rawTileData[mapIndex][i][8] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][9] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][10] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][11] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][12] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][13] = (short) (temp[pos] & 255);
					pos++;
					rawTileData[mapIndex][i][14] = (short) (temp[pos] & 255);
					pos++;
					break;
				case 207:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);
					// Unlike the other types, these bytes keep their sign, so values from 128 to
					// 255 are stored as negative shorts.
					rawTileData[mapIndex][i][5] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][6] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][7] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][8] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][9] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][10] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][11] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][12] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][13] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][14] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][15] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][16] = (short) temp[pos];
					pos++;
					rawTileData[mapIndex][i][17] = (short) temp[pos];
					pos++;
					break;
				case 208:
					pos = readEntry(temp, pos, rawTileData[mapIndex][i]);

					rawTileData[mapIndex][i][5] = (short) (temp[pos] & 255);
					pos++;
					break;
			}
		}
		// The stream is released and memory is collected only after both tables for this map are
		// filled.
		expandMapLayers(mapIndex);
		releaseStream();
		System.gc();
	}

	/**
	 * Each layoutTable row is a new array copied element by element, so later writes to
	 * layoutTable never change rawTileData.
	 */
	private static void expandMapLayers(int mapIndex) {
		for (int i = rawTileData[mapIndex].length - 1; i >= 0; i--) {
			layoutTable[mapIndex][i] = new short[(5 + spriteSize(rawTileData[mapIndex][i][0]))];
			for (int j = (5 + spriteSize(rawTileData[mapIndex][i][0])) - 1; j >= 0; j--) {
				
				layoutTable[mapIndex][i][j] = rawTileData[mapIndex][i][j];
			}
		}
	}
}
