/*
 * Static helpers behind a Canvas: they load banked string tables from a resource stream, decode
 * and format text, keep one record per RMS store, and apply pixel-level drawing effects.
 * loadStringTable fills a bank for a slot, and getString then looks strings up with a packed
 * bank/index code. Effects are switched on as bits of effectFlags, and their parameters live in
 * rows of cachedRows. renderPixels reads both to transform, scale, re-alpha or tint a pixel
 * buffer, flushing it to the screen in bands of rows, and it publishes the size it produced
 * through static fields. tileClipped draws whichever colour tile fillCache last selected, so
 * fillCache must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Util extends Canvas implements StageTable, Runnable {

	private static boolean initialized;
	private static String currentLanguage;

	private static int lastScene;

	public static int frameTick;
	private static int currentScreen;
	private static int[] backSeq;
	private static int lastRecordIndex;
	static int currentRegion;
	static int[] colorCache;
	static int elapsedTicks;
	static boolean isRunningPhase;
	public static boolean debugMode;

	public static int dialogY;
	public static String playerName;

	/**
	 * Data stream
	 */
	private static InputStream dataStream;

	/**
	 * Whether string blocks are read through decodeBlock instead of the data stream
	 */
	private static boolean compressed;
	private static String encoding = "UTF-8";
	/**
	 * Maps a requested slot to the bank number read from that slot's data, or -1 while nothing is
	 * loaded; the 32 entries are allocated lazily by loadStringTable.
	 */
	private static int[] slotIndex;
	/**
	 * Data blocks
	 */
	private static byte[][] slotData;
	private static int[] slotSize;
	/**
	 * Per bank, count+1 byte offsets into slotData; string i spans offsets[i] up to offsets[i+1],
	 * and entry 0 stays 0 from array initialisation.
	 */
	private static int[][] slotOffsets;

	/**
	 * Open only for the length of a single read or save; closeStore sets it back to null.
	 */
	private static RecordStore store;

	private static int cacheSlot;

	/**
	 * Single-entry cache: the colour whose 22x22 tile is currently held in cacheBuffers[0].
	 */
	private static int[] cacheKeys;

	private static int[][] cacheBuffers;
	/**
	 * Code of active effects
	 */
	static int effectFlags = 0;

	/**
	 * Effect parameters, indexed by effect type
	 */
	static int[][] cachedRows = null;
	/**
	 * Set by renderPixels to its alph argument, then forced true by applyAlpha, and by applyTint
	 * when the tint colour is not fully opaque.
	 */
	static boolean dirty;
	static int bonusPoints;
	/**
	 * Together with bonusPoints, these are written by renderPixels: bonusPoints and extraLives
	 * hold the possibly swapped source width and height, and bonusCount and cursor hold the width
	 * and height of the output.
	 */
	static int extraLives, bonusCount, cursor;
	/**
	 * Records only effect types 0 to 4, the bits covered by the mask 31 in setEffect.
	 */
	private static int effectMask = 0;

	private static String languageCode(int language) {
		switch (language) {
			case 0:
				return "EN"; // English
			case 1:
				return "DE"; // German
			case 2:
				return "FR"; // French
			case 3:
				return "IT"; // Italian
			case 4:
				return "ES"; // Spanish
			case 5:
				return "BR"; // Brazilian Portuguese
			case 6:
				return "PT"; // Portuguese
			case 7:
				return "JP"; // Japanese
			case 8:
				return "CN"; // Chinese
			case 9:
				return "KR"; // Korean
			case 10:
				return "RU"; // Russian
			case 11:
				return "TR"; // Turkish
			case 12:
				return "PL"; // Polish
			case 13:
				return "CZ"; // Czech
			case 14:
				return "NL"; // Dutch
			case 15:
				return "TH"; // Thai
			case 16:
				return "VI"; // Vietnamese
			case 17:
				return "AR"; // Arabic
		}
		// Any index outside 0 to 17 has no code.
		return null;
	}

	/**
	 * Reads a bank in this layout: an unsigned byte bank number, an int count, count int end
	 * offsets, then the string bytes. A count above 1024 is capped, which keeps every index
	 * reachable through the 10-bit index field of getString. Any read error is swallowed and
	 * leaves the bank partly filled, and 0 is returned if the bank byte itself could not be read.
	 */
	private static int readStringTable(InputStream in) {
		int textBank = 0;
		try {
			textBank = Util.readUnsignedByte(in);
			slotSize[textBank] = Util.readInt(in);
			if (slotSize[textBank] > 1024) {
				slotSize[textBank] = 1024;
			}
			slotOffsets[textBank] = new int[slotSize[textBank] + 1];
			for (int i = 1; i < slotSize[textBank] + 1; ++i) {
				slotOffsets[textBank][i] = readInt(in);
			}
			// The last offset is the total byte length of all strings in the bank.
			slotData[textBank] = new byte[slotOffsets[textBank][slotSize[textBank]]];
			Util.readInto(in, slotData[textBank], slotData[textBank].length);
		} catch (Exception o) {
		}
		return textBank;
	}

	/**
	 * Loads string table entry
	 *
	 * @param name resource name
	 * @param slot slot index
	 */
	private static void loadStringTable(String name, int slot) {
		// Drops whatever bank this slot loaded before, so reloading does not keep both banks in
		// memory.
		releaseSlot2(slot);
		open(name);
		seekBlock(slot);
		if (slotIndex == null) {
			slotIndex = new int[32];
			for (int i = 0; i < 32; ++i) {
				slotIndex[i] = -1;
			}
			slotData = new byte[32][];
			slotOffsets = new int[32][];
			slotSize = new int[32];
		}
		// Compressed data is first expanded by decodeBlock into a byte array and parsed from
		// memory; otherwise the bank is parsed straight from the open stream.
		if (compressed) {
			byte []data = decodeBlock(slot);
			InputStream bais = new ByteArrayInputStream(data);
			slotIndex[slot] = readStringTable(bais);
		} else {
			slotIndex[slot] = readStringTable(dataStream);
		}
		// The stream is released after every load, so each call opens and seeks afresh.
		releaseStream();
	}

	/**
	 * Decodes UTF-8 string
	 *
	 * @return decoded string, or an empty string on malformed input
	 */
	private static String decodeUtf8(byte[] data, int offset, int length) {
		// Decoded text is never longer than the byte count, so length chars always suffice.
		char[] result = new char[length];
		int index = 0;
		for (int i = offset, end = offset + length; i < end;) {
			if ((data[i] & 0x80) == 0) {
				result[index++] = (char) data[i++];
			} else if ((data[i] & 0xe0) == 0xe0 && i + 2 < end &&
					(data[i + 1] & 0xc0) == 0x80 && (data[i + 2] & 0xc0) == 0x80) {
				result[index++] = (char) ((data[i] & 0x0f) << 12 | ((data[i + 1] & 0x3f) << 6) | (data[i + 2] & 0x3f));
				i += 3;
			} else if ((data[i] & 0xc0) == 0xc0 && i + 1 < end &&
					(data[i + 1] & 0xc0) == 0x80) {
				result[index++] = (char) ((data[i] & 0x1f) << 6 | (data[i + 1] & 0x3f));
				i += 2;
			} else {
				// A stray continuation byte or a truncated sequence turns the whole string into
				// "", not just that character.
				return "";
			}
		}
		return new String(result, 0, index);
	}

	/**
	 * Returns translated string
	 *
	 * @param op encoded block, bank and id
	 * @return translated string
	 */
	private static String getString(int op) {
		// op packs the bank above 10 bits of index; 2053 gives bank 2 and string 5.
		int slot = op >> 10;
		int index = op & 0x3ff;
		int length;
		try {
			// Zero-length entries read as null. An unloaded bank or an index beyond the table
			// throws and also ends as null.
			if ((length = slotOffsets[slot][index + 1] - slotOffsets[slot][index]) == 0) {
				return null;
			}
			if (!encoding.equals("UTF-8")) {
				return new String(slotData[slot], slotOffsets[slot][index], length, encoding);
			} else {
				return decodeUtf8(slotData[slot], slotOffsets[slot][index], length);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Removes lang block from memory
	 *
	 * @param id slot index
	 */
	private static void releaseSlot2(int id) {
		// id is a slot; the arrays are cleared at the bank that slot mapped to.
		if (slotIndex != null) {
			int index = slotIndex[id];
			if (index == -1) {
				return;
			}
			slotOffsets[index] = null; // STRINGS OFFSETS
			slotData[index] = null; // STRINGS DATA
			slotSize[index] = 0; // STRINGS COUNT
			slotIndex[id] = -1; // SLOTS
		}
	}

	/**
	 * Formats int for display
	 *
	 * @param m    value
	 * @param type formatting style
	 * @return formatted string
	 */
	private static String formatNumber(int m, int type) {
		String out1, out2;
		// Values under 1000, negative ones included, are returned unformatted.
		if (m < 1000) {
			return "" + m;
		}
		out2 = "";
		// type picks the thousands separator. Some styles add a space or a dot only from 10000 up,
		// so 5000 stays "5000" in them; unknown types fall back to plain digits.
		switch (type) {
			case 4:
			case 6:
			case 2:
				if (m >= 10000) {
					out1 = " ";
				} else {
					out1 = "";
				}
				break;
			case 0:
			case 15:
			case 17:
			case 7:
			case 8:
			case 9:
				out1 = ",";
				break;
			case 12:
			case 13:
				out1 = " ";
				break;
			case 1:
			case 5:
			case 16:
			case 3:
				out1 = ".";
				break;
			case 10:
				if (m >= 10000) {
					out1 = " ";
				} else {
					out1 = "";
				}
				break;
			case 11:
			case 14:
				if (m >= 10000) {
					out1 = ".";
				} else {
					out1 = "";
				}
				break;
			default:
				return "" + m;
		}
		// Groups are built from the right in threes, zero-padded. For 1234567 with ",": "567",
		// then ",567", then "234,567"; when y reaches 0 the leading group 1 is prefixed unpadded,
		// giving "1,234,567". For 1000: "000" becomes "1,000".
		for (int x = m % 1000 < 0 ? -(m % 1000) : m % 1000, y = m / 1000; x != 0 || y != 0;) {
			if (x < 10) {
				out2 = "00" + (x < 0 ? -x : x) + out2;
			} else if (x < 100) {
				out2 = "0" + (x < 0 ? -x : x) + out2;
			} else {
				out2 = (x < 0 ? -x : x) + out2;
			}
			x = y % 1000;
			y /= 1000;
			if (y != 0) {
				out2 = out1 + out2;
			} else if (x != 0) {
				out2 = x + out1 + out2;
				x = 0;
			}
		}
		return out2;
	}

	/**
	 * Formats string template
	 *
	 * @param message template
	 * @param params  substituted parameters
	 * @return result of substitution
	 */
	private static String formatMessage(String message, String[] params) {
		String out = "";
		// Only placeholders of the form %s followed by one digit are replaced, and that digit
		// indexes params, so params must hold every index used. "Score %s1" with {"a","b"} becomes
		// "Score b".
		if (message.indexOf('%') < 0) {
			return message;
		}
		int i = 0, prev = 0;
		do {
			i = message.indexOf('%', i);
			// A missing or trailing '%' appends the rest and ends the loop, since continue in a
			// do-while jumps to the i >= 0 test.
			if (i < 0 || i == message.length() - 1) {
				out += message.substring(prev);
				i = -1;
				continue;
			}
			if (message.charAt(i + 1) == 's') {
				int index;
				if (i + 2 < message.length()) {
					index = message.charAt(i + 2) - '0';
				} else {
					index = -1;
				}
				if (index >= 0 && index <= 9) {
					out += (message.substring(prev, i));
					out += params[index];
					i += 3;
					prev = i;
				} else {
					// A '%s' without a digit after it stays literal, because prev still points
					// before it.
					++i;
				}
			} else {
				++i;
			}
		} while (i >= 0);
		return out;
	}

	/**
	 * Close an associated RMS file
	 */
	private static void closeStore() {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		store = null;
	}

	/**
	 * Opens a record store for read/write access, creating one
	 * if none exists
	 *
	 * @param file file name for open
	 */
	private static void openStore(String file) throws RecordStoreException {
		store = RecordStore.openRecordStore(file, true);
	}

	/**
	 * Loads data from specified store
	 *
	 * @param file file name
	 * @return loaded data
	 */
	private static byte[] loadData(String file) {
		byte[] key = "".equals("") ? null : "".getBytes();
		byte[] data = readRecord(file);
		return data;
	}

	/**
	 * Loads a single record from specified recordstore
	 *
	 * @param file filename in RMS
	 * @return loaded data
	 */
	private static byte[] readRecord(String file) {
		byte[] data = null;
		try {
			openStore(file);
			// Each store holds a single record with id 1. An empty store or any store error yields
			// null.
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeStore();
		return data;
	}

	/**
	 * Saves data to store
	 *
	 * @param file file name
	 * @param data data
	 */
	private static void saveRecord(String file, byte[] data) {
		byte[] key = "".equals("") ? null : "".getBytes();
		int len = data.length;
		try {
			openStore(file);
			// Overwrites record 1 when it exists, else creates it; store errors are silently
			// ignored.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, len);
			} else {
				store.addRecord(data, 0, len);
			}
		} catch (RecordStoreException e) {
		}
		closeStore();
	}

	/**
	 * Allocates memory for 22x22 tile and fills it with specified color
	 *
	 * @param color fill color
	 */
	public static void fillCache(int color) {
		int index = -1;
		if (cacheKeys == null) {
			cacheKeys = new int[1];
			cacheBuffers = new int[1][];
		}
		for (int i = 0; i < cacheKeys.length; ++i) {
			if (cacheKeys[i] == color) {
				index = i;
				break;
			}
		}
		// On a miss, the one cached tile is overwritten with the new colour, reusing its 484-int
		// (22x22) array.
		if (index == -1 || cacheBuffers == null) {
			cacheSlot++;
			index = 0;
			cacheKeys[0] = color;
			if (cacheBuffers[0] == null) {
				cacheBuffers[0] = new int[484];
			}
			for (int i = 484; i > 0;) {
				cacheBuffers[0][--i] = color;
			}
		}
		cacheSlot = index;
	}

	/**
	 * Fills a region with the cached 22x22 color tile. The region is
	 * cropped to the current clip; large regions are covered tile by tile.
	 *
	 * @param g      graphics objects
	 * @param x      display region X coordinate
	 * @param y      display region Y coordinate
	 * @param width  display region width
	 * @param height display region height
	 */
	public static void tileClipped(Graphics g, int x, int y, int width, int height) {
		int clx, cly, clw, clh;
		clx = g.getClipX();
		cly = g.getClipY();
		clw = g.getClipWidth();
		clh = g.getClipHeight();
		int left = x > clx ? x : clx;
		int top = y > cly ? y : cly;
		// Intersects the requested rectangle with the current clip; an empty intersection draws
		// nothing.
		int w = (x + width < clx + clw ? x + width : clx + clw) - left;
		int h = (y + height < cly + clh ? y + height : cly + clh) - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		setClip(g, left, top, w, h);
		// Under 484 pixels, the uniform tile buffer holds enough ints to draw the whole area in
		// one call with stride w.
		if (w * h < 484) {
			drawRgb(g, cacheBuffers[cacheSlot], w, left, top,
					w, h, true, 0);
		} else {
			int px2 = w + left;
			int py2 = h + top;
			// Larger areas are stepped in 22-pixel tiles; the last row and column may overhang the
			// area, so the clip set just before is needed to crop them.
			for (int tx = left; tx < px2; tx += 22) {
				for (int ty = top; ty < py2; ty += 22) {
					drawRgb(g, cacheBuffers[cacheSlot], 22, tx, ty, 22, 22, true, 0);
				}
			}
		}
		// Restores the caller's clip saved at the start.
		setClip(g, clx, cly, clw, clh);
	}

	/**
	 * Draws a rectangle outline; the top byte of the color is its alpha
	 */
	static void drawAlphaRect(Graphics g, int x, int y, int width, int height, int color) {
		// The alpha is passed as both end values of every edge, so each line is drawn with a
		// constant alpha.
		int m = color >>> 24;
		color &= 0xffffff;
		drawGradientLine(g, x + 1, y, x + width, y, color, m, m);
		drawGradientLine(g, x, y, x, y + height, color, m, m);
		drawGradientLine(g, x + width, y + height, x + width, y, color, m, m);
		drawGradientLine(g, x + width + 1, y + height, x, y + height, color, m, m);
	}

	private static final int[] applyAlpha(int[] src, int[] dst, int len, int alpha,
										  boolean autoAlpha, boolean modulate) {
		// The alpha is clamped to 0..255. Pixels are processed from the end of the array down to
		// index 0.
		alpha = (alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha)) & 0xff;
		if (modulate) {
			while (len > 0) {
				int a;
				// Modulate scales each pixel's own alpha: a=255 and alpha=128 give 255*128>>8 =
				// 127. Fully transparent pixels stay 0.
				if ((a = src[--len] >>> 24) != 0) {
					dst[len] = (src[len] & 0xFFFFFF)
							| (((a * alpha >> 8) & 0xFF) << 24);
				} else {
					dst[len] = 0;
				}
			}
		} else {
			// autoAlpha gives the new alpha only to pixels that were not fully transparent;
			// otherwise every pixel, transparent ones included, gets it.
			if (autoAlpha) {
				alpha <<= 24;
				while (len > 0) {
					--len;
					if ((src[len] & 0xff000000) != 0) {
						dst[len] = (src[len] & 0x00ffffff) | alpha;
					} else {
						dst[len] = 0;
					}
				}
			} else {
				alpha <<= 24;
				while (len > 0) {
					--len;
					dst[len] = (src[len] & 0x00FFFFFF) | alpha;
				}
			}
		}
		dirty = true;
		return dst;
	}

	private static final int[] applyTint(int[] src, int[] dst, int len, int col) {
		while (len > 0) {
			--len;
			// Every visible pixel becomes the flat colour col, keeping the sprite's silhouette;
			// only fully transparent pixels are copied unchanged.
			if ((src[len] & 0xff000000) != 0) {
				dst[len] = col;
			} else {
				dst[len] = src[len];
			}
		}
		if ((col & 0xfF000000) != 0xfF000000) {
			dirty = true;
		}
		return dst;
	}

	private static final void drawPixels(Graphics g, int[] pixels, int offset,
										 int x, int y, int px, int w, boolean alphaBlend) {
		drawRgb(g, pixels, offset, x, y, px, w, alphaBlend, 0);
	}

	/**
	 * Sets default parameters of an effect
	 *
	 * @param ei effect code
	 */
	private static void applyEffect(int ei) {
		// cachedRows needs at least 17 rows of at least 5 ints for these defaults. Effect 13
		// starts unscaled at 100 percent on both axes.
		switch (ei) {
			case 1:
			case 9:
			case 10:
			case 11:
				break;
			case 0:
				cachedRows[0][4] = 250;
				break;
			case 12:
				cachedRows[12][1] = 255;
				cachedRows[12][0] = -1;
				break;
			case 13:
				cachedRows[13][1] = 100;
				cachedRows[13][2] = -1;
				cachedRows[13][0] = -1;
				cachedRows[13][3] = 100;
				cachedRows[13][4] = 100;
				break;
			case 14:
				cachedRows[14][0] = -1 << 24;
				break;
			case 16:
				cachedRows[16][0] = 0;
		}
	}

	/**
	 * Sets flag for an effect type
	 *
	 * @param type effect type
	 */
	static final void setEffect(int type) {
		effectFlags |= 1 << type;
		// Java masks the shift count, so type must stay within 0 to 31.
		if ((1 << type & 31) != 0) {
			effectMask |= 1 << type;
		}
	}

	/**
	 * Returns flag of an effect type
	 *
	 * @param type effect type
	 * @return true if effect is set
	 */
	static final boolean hasEffect(int type) {
		return (effectFlags & 1 << type) != 0;
	}

	/**
	 * Return effect parameter
	 *
	 * @return X stretching effect parameter
	 */
	static final int getScaleX() {
		int v;
		// A uniform scale in cachedRows[13][1] overrides the per-axis value whenever it differs
		// from 100.
		if ((v = cachedRows[13][1]) != 100) {
			return v;
		}
		return cachedRows[13][3];
	}

	/**
	 * Return effect parameter
	 *
	 * @return Y stretching effect parameter
	 */
	static final int getScaleY() {
		int v;
		if ((v = cachedRows[13][1]) != 100) {
			return v;
		}
		return cachedRows[13][4];
	}

	/**
	 * Sets effect parameter
	 *
	 * @param value stretching parameter value
	 */
	static final void setScale(int value) {
		cachedRows[13][1] = value;
		cachedRows[13][3] = value;
		cachedRows[13][4] = value;
	}

	/**
	 * Determines if effect modifier overrides the given flag
	 *
	 * @param test default value
	 * @param m    modifier
	 * @return false if m is 1, true if m is 2, test otherwise
	 */
	private static final boolean resolveFlag(boolean test, int m) {
		if (m == 1) {
			return false;
		}
		if (m == 2) {
			return true;
		}
		return test;
	}

	/**
	 * Loads image to pixel buffer and renders it
	 *
	 * @param g graphics object
	 * @param i image to be rendered
	 * @param x destination X coordinate
	 * @param y destination Y coordinate
	 * @param w destination width
	 * @param h destination height
	 * @param t transformation
	 */
	static final int[] renderImage(Graphics g, Image i, int x, int y, int w, int h,
								   int t, boolean alphaFlag, boolean draw) {
		int[] b = SpriteFrame.allocBuffer((int[]) null);
		// The image's pixels are read into a shared buffer with stride w before rendering.
		getImageRgb(i, b, w, w, h);
		return renderPixels(g, b, x, y, w, h, t, alphaFlag, draw, true);
	}

	/**
	 * Renders array of pixels
	 *
	 * @param graphics graphics object
	 * @param pixels   source buffer
	 * @param x        destination X coordinate
	 * @param yy       destination Y coordinate
	 * @param w        destination width
	 * @param h        destination height
	 * @param transf   transformation
	 * @param alph     treat fully transparent pixels as transparent
	 * @param flag     default alpha mode, unless the effect overrides it
	 * @param draw     show on screen
	 */
	static final int[] renderPixels(Graphics graphics, int[] pixels, int x, int yy, int w, int h, int transf,
									boolean alph, boolean flag, boolean draw) {
		int[] buffer;
		dirty = alph;
		bonusPoints = w;
		extraLives = h;
		bonusCount = w;
		cursor = h;
		// With effect 9, 10, 12 or 14 on, the pixels are first transformed by SpriteFrame.
		// Transform bit 4 swaps the axes, so width and height are exchanged before the call.
		if ((effectFlags & ((1 << 14) | (1 << 12) | (1 << 10) | (1 << 9))) != 0) {
			if ((transf & 4) != 0) {
				bonusPoints = h;
				extraLives = w;
				w = bonusPoints;
				h = extraLives;
			}
			pixels = SpriteFrame.transform(pixels, w, h, transf);
		}
		buffer = SpriteFrame.scratchBuffer(pixels);
		if ((effectFlags & (1 << 13)) != 0) {
			// Scaled drawing, rendered in bands of rows that fit the buffer
			boolean keep = resolveFlag(flag, cachedRows[13][0]);
			int px = getScaleX();
			int py = getScaleY();
			int alpha = cachedRows[13][2];
			int pos = 0;
			// Bit 1 is left out of param because horizontal mirroring is done inline by stepping
			// columns backwards. When bit 4 is set, the full transform is done here instead and
			// transf is cleared, so no inline mirroring follows.
			int param = transf & ~1;
			if ((transf & 4) != 0) {
				param = transf;
				transf = 0;
			}
			if (param != 0) {
				if ((param & 4) != 0) {
					bonusPoints = h;
					extraLives = w;
					w = bonusPoints;
					h = extraLives;
				}
				pixels = SpriteFrame.transform(pixels, w, h, param);
				buffer = SpriteFrame.scratchBuffer(pixels);
			}
			// Scale factors are percentages, rounded up: w=7 at 150 gives 1050/100 = 10 remainder
			// 50, so 11.
			int dw = w * px / 100 + ((w * px) % 100 != 0 ? 1 : 0);
			int dh = h * py / 100 + ((h * py) % 100 != 0 ? 1 : 0);
			bonusCount = dw;
			cursor = dh;
			if (dw <= 0 || dh <= 0) {
				return null;
			}
			// Source steps are fixed point with 8 fraction bits: w=10, dw=15 gives 2560/15 = 170,
			// about 0.66 source pixels per output pixel.
			int step = (w << 8) / dw;
			int step1 = (h << 8) / dh;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipW = graphics.getClipWidth();
			int clipH = graphics.getClipHeight();
			int fullWidth = dw;
			int st = 0;
			int en = dw;
			int skipY = 0;
			// Clipping trims the output: st and en bound the visible columns (en exclusive), and
			// skipY counts rows hidden above the clip.
			if (x < clipX) {
				if ((dw -= clipX - x) <= 0) {
					return null;
				}
				st = clipX - x;
				x = clipX;
			}
			if (yy < clipY) {
				if ((dh -= clipY - yy) <= 0) {
					return null;
				}
				skipY = clipY - yy;
				yy = clipY;
			}
			if (x + dw > clipX + clipW) {
				if ((dw = clipX + clipW - x) <= 0) {
					return null;
				}
				en = st + dw;
			}
			if (yy + dh > clipY + clipH) {
				if ((dh = clipY + clipH - yy) <= 0) {
					return null;
				}
			}
			// band is how many output rows fit in the buffer at once; a buffer narrower than one
			// row renders nothing.
			int band = buffer.length / dw;
			if (band <= 0) {
				return null;
			}
			int left = band;
			int d = yy;
			if (alpha < 0) {
				// Filled from the end of the buffer, bottom band first
				int full = band * dw;
				int j, j1;
				if ((transf & 1) != 0) {
					j = (fullWidth - en) * step;
					j1 = step;
				} else {
					j = (en - 1) * step;
					j1 = -step;
				}
				int k;
				if ((k = dh - (dh / band) * band) == 0) {
					k = band;
				}
				int rows = k;
				int end = k * dw;
				int by = yy + dh - k;
				// sy starts one row past the last visible source row and is decremented before
				// each use.
				int sy = (dh + skipY) * step1;
				for (int row = dh; --row >= 0;) {
					int i = ((((sy -= step1) >> 8) * w) << 8) + j;
					for (int l = en; --l >= st;) {
						buffer[--end] = pixels[i >> 8];
						i += j1;
					}
					if (--k == 0) {
						if (draw) {
							drawPixels(graphics, buffer, dw, x, by, dw, rows, alph);
						}
						rows = band;
						by -= band;
						k = band;
						end = full;
					}
				}
			} else {
				int j, j1;
				if ((transf & 1) != 0) {
					j = (fullWidth - st - 1) * step;
					j1 = -step;
				} else {
					j = st * step;
					j1 = step;
				}
				// Without keep, every pixel takes the fixed alpha; with alph also set, pixels
				// whose RGB is 0xFF00FF or 0 become fully transparent instead.
				if (!keep && !alph) {
					int alphaBits = (alpha & 0xFF) << 24;
					for (int ty = 0, xx = skipY * step1; ty < dh; ++ty, xx += step1) {
						int k = (xx >> 8) * w;
						for (int st1 = j, en1 = 0; en1 < dw; ++en1, st1 += j1) {
							buffer[pos++] = alphaBits | pixels[k + (st1 >> 8)] & 0xFFFFFF;
						}
						if (--left == 0) {
							if (draw) {
								drawPixels(graphics, buffer, dw, x, d, dw, band, true);
							}
							d += band;
							left = band;
							pos = 0;
						}
					}
				} else if (!keep && alph) {
					int alphaBits = (alpha & 0xFF) << 24;
					for (int ty = 0, xx = skipY * step1; ty < dh; ++ty, xx += step1) {
						int k = (xx >> 8) * w;
						for (int st1 = j, en1 = 0; en1 < dw; ++en1, st1 += j1) {
							int y = (pixels[k + (st1 >> 8)] & 0xFFFFFF);
							if (y != 0xFF00FF && y != 0) {
								buffer[pos++] = alphaBits | y;
							} else {
								buffer[pos++] = 0;
							}
						}
						if (--left == 0) {
							if (draw) {
								drawPixels(graphics, buffer, dw, x, d, dw, band, true);
							}
							d += band;
							left = band;
							pos = 0;
						}
					}
				} else {
					// With keep, each pixel's own alpha is scaled by alpha/256, as in applyAlpha's
					// modulate mode.
					for (int ty = 0, xx = skipY * step1; ty < dh; ++ty, xx += step1) {
						int k = (xx >> 8) * w;
						for (int st1 = j, en1 = 0; en1 < dw; ++en1, st1 += j1) {
							int p = k + (st1 >> 8);
							int y = ((pixels[p] >>> 24) * alpha >> 8) & 0xFF & 0xFF;
							buffer[pos++] = y << 24 | pixels[p] & 0xFFFFFF;
						}
						if (--left == 0) {
							if (draw) {
								drawPixels(graphics, buffer, dw, x, d, dw, band, true);
							}
							d += band;
							left = band;
							pos = 0;
						}
					}
				}
				// Flushes the final, partly filled band of band-left rows.
				if (draw && left != band) {
					drawPixels(graphics, buffer, dw, x, d, dw, band - left, true);
				}
			}
			if (draw) {
				return null;
			}
			// When not drawing, the buffer holds the most recently filled rows.
			return buffer;
		}
		// Unscaled path: effect 16 suppresses both alpha and tint. Effect 12 takes precedence over
		// tint, and tint applies only when effects 5 to 10 are all off.
		if ((effectFlags & (1 << 16)) == 0) {
			if ((effectFlags & (1 << 12)) != 0) {
				boolean flag2 = resolveFlag(flag, cachedRows[12][0]);
				return applyAlpha(pixels, buffer, w * h, cachedRows[12][1], alph, flag2);
			}
			if ((effectFlags & (1 << 9)) == 0 && (effectFlags & (1 << 10)) == 0 &&
					(effectFlags & (1 << 5)) == 0 && (effectFlags & (1 << 6)) == 0 &&
					(effectFlags & (1 << 7)) == 0 && (effectFlags & (1 << 8)) == 0) {
				if ((effectFlags & (1 << 14)) != 0) {
					return applyTint(pixels, buffer, w * h, cachedRows[14][0]);
				}
			}
		}
		// A null result means no effect produced a buffer from these pixels.
		return null;
	}

}
