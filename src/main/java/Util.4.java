/*
 * Builds sprite frames from packed data, then reshapes them by mirroring, pivoting or fading
 * alpha, frame selection and pool slots. It also runs two request queues: per-slot load/unload
 * bits in pageOffsets and pageSizes, served by updateSprite, and per-pack bits in cacheFlags,
 * served by processCacheEntry. The set*State methods only record a request. The has/process/flush
 * methods carry the requests out later, either one load per call or all at once. The class also
 * parses a script byte stream into frameData blocks, keeps a scrolling list cursor over cellData,
 * runs a fade transition, and lays out message text in sprite slot 55.
 */
import javax.microedition.lcdui.Canvas;

public final class Util extends Canvas
	implements StageTable, Runnable
{

	static boolean bloodEnabled;
	public static int frameTick;
	/**
	 * Together with keyCodesC, compared by reference with activeMenu to decide whether
	 * clearKeyColour acts at all.
	 */
	private static int keyCodesB[];
	private static int keyCodesC[];
	private static int activeMenu[];
	private static int actionCode;
	/**
	 * Per sprite slot: bits 0, 1 and 2 (values 1, 2, 4) are the load, unload and hold requests,
	 * and the bits from 8 upward are options read by updateSprite. Bits from 8 up survive the `&=
	 * -8` that ends a load.
	 */
	private static int pageOffsets[];
	/**
	 * Per sprite slot, a 16-bit frame mask for the pending request; 65535 means every frame.
	 */
	private static int pageSizes[];
	public static byte frameData[][][];
	public static short frameOffsets[];
	/**
	 * Per pack: one bit per state from setCacheState, so 1 = load, 2 = unload, 4 = load and keep,
	 * 8 = unload if loaded.
	 */
	private static byte cacheFlags[];
	private static int listIndices[];
	/**
	 * List entries; a set top bit (0x80000000) marks an entry that navigation skips.
	 */
	private static int cellData[];
	/**
	 * Index of the selected entry in cellData.
	 */
	private static int cursorIndex2;
	/**
	 * First visible list row (the scroll offset); gridX is the entry count and gridY the visible
	 * row count.
	 */
	private static int gridWidth;
	private static int gridX;
	private static int gridY;
	private static int transitionType;
	private static boolean flagBool1;
	private static int menuType;
	private static int gotoScreen;
	private static String messageText;
	private static String pendingText;
	private static int gotoStep;
	private static boolean messageFlag;
	static SpriteFrame spriteBank[];
	static boolean dirty2;
	public static boolean soundOn;
	public static int clearEffect;
	public static int ammo;
	public static int health;
	public static int fadeAmount;
	public static int buttonState;
	public static int scrollOffset;
	public static int dialogX;
	static int levelIndex;
	static boolean debugEnabled;
	public static SpriteFrame layers[];
	public static int keyMap[];
	public static int lastResult;
	static int sceneIndex;
	static int cursorPos;
	private static boolean confirmPending;
	static int counters[];
	static int activeFlags;
	static int gaugeTarget;
	public static SpriteFrame sprites[];
	private static String currentText;
	/**
	 * Transition direction: positive counts cursorCol up, negative counts it down, 0 means idle.
	 */
	private static int cursorRow;
	/**
	 * Transition progress, kept in 0..300 by updateTransition.
	 */
	private static int cursorCol;
	private static short textImage[];
	private static boolean needsRedraw;
	private static int sprites0[][];
	private static int sprites1[][];
	private static int sprites2[][];
	private static int enemyTable[][];
	private static int sprites4[][];
	private static int sprites5[][];
	private static int sprites6[][];
	private static int sprites7[][];
	private static byte fontPack[][];
	private static byte pool1[][];
	private static byte pool2[][];
	private static byte guiPack[][];
	private static byte pool4[][];
	private static byte pool5[][];
	private static byte pool6[][];
	private static String currentKeyTag;

	private static SpriteFrame createSprite(int i, int j, int k, int l, boolean flag)
	{
		SpriteFrame spriteframe = new SpriteFrame();
		spriteframe.load(decodeBlock(i));
		clearKeyColour(spriteframe, i);
		SpriteFrame spriteframe2 = new SpriteFrame();
		spriteframe2.load(decodeBlock(i));
		clearKeyColour(spriteframe2, i);
		int spriteListTmp[][] = sprites0;
		// Tags are compared by reference, so only a tag assigned from the same interned literal
		// selects a table; any other value falls back to sprites0.
		if(currentKeyTag == "/2")
			spriteListTmp = sprites1;
		if(currentKeyTag == "/4")
			spriteListTmp = sprites2;
		if(currentKeyTag == "/5")
			spriteListTmp = enemyTable;
		if(currentKeyTag == "/7")
			spriteListTmp = sprites4;
		if(currentKeyTag == "/8")
			spriteListTmp = sprites5;
		if(currentKeyTag == "/9")
			spriteListTmp = sprites6;
		if(currentKeyTag == "/11")
			spriteListTmp = sprites7;
		int spriteList[][] = spriteListTmp;
		int l1;
		if((l1 = findIndexByKey((byte)i, spriteList)) == -1)
			(new StringBuffer()).append("ERROR: sprite id-").append(i).append(" not found, please check in cGame_CacheSpriteList.h").toString();
		(new StringBuffer()).append("pack id = ").append(currentKeyTag).append(" , data id = ").append(i).toString();

		// Turns the index within one pool into a global slot number by adding the lengths of all
		// earlier pools. For example, with fontPack.length 3, pool1.length 4 and a pool2 hit at 1,
		// the slot is 1 + 3 + 4 = 8.
		byte byte0 = -1;
		if(currentKeyTag == "/2")
		{
			byte0 = lookupIndex(fontPack, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack font: ").append(byte0).toString();
			byte0 = byte0 != -1?byte0: -1;
		}else
		if(currentKeyTag == "/4")
		{
			byte0 = lookupIndex(pool1, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack sprite: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length): -1;
		}else
		if(currentKeyTag == "/5")
		{
			byte0 = lookupIndex(pool2, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack sprites: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length + pool1.length): -1;
		} else
		if(currentKeyTag == "/7")
		{
			byte0 = lookupIndex(guiPack, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack gui sprites: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length + pool1.length + pool2.length): -1;
		} else
		if(currentKeyTag == "/8")
		{
			byte0 = lookupIndex(pool4, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack tileset: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length + pool1.length + pool2.length + guiPack.length): -1;
		}else
		if(currentKeyTag == "/9")
		{
			byte0 = lookupIndex(pool5, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack tileset: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length + pool1.length + pool2.length + guiPack.length + pool4.length): -1;
		} else
		if(currentKeyTag == "/11")
		{
			byte0 = lookupIndex(pool6, (byte)i);
			(new StringBuffer()).append("......................... cache pool pack tileset: ").append(byte0).toString();
			byte0 = byte0 != -1?(byte)(byte0 + fontPack.length + pool1.length + pool2.length + guiPack.length + pool4.length + pool5.length): -1;
		}
		// A sprite with a pool slot skips frame selection and finish. Otherwise the table row
		// supplies the mode (column 1) and the finish flag (column 2), overriding the arguments.
		if(byte0 != -1)
		{
			flag = false;
			l = 0;
		} else
		if(l1 != -1)
		{
			l = spriteList[l1][1];
			flag = spriteList[l1][2] != 0;
		}
		// j1 is a bitmask of frame indices to process; the table's column 3 replaces the caller's
		// mask when a row exists.
		int j1 = j;
		if(l1 != -1)
		{
			j1 = spriteList[l1][3];
			// For these four ids the mask becomes a single bit, bit 0 normally or bit 1 when
			// levelIndex is 4. This matches l2 in the branch below.
			if(currentKeyTag == "/8" && (i == 1 || i == 2) || currentKeyTag == "/5" && (i == 6 || i == 10))
				j1 = levelIndex != 4 ? 1 : 2;
		}
		if(containsInPool(i))
			spriteframe2.reset();
		// These ids touch only the one frame chosen by levelIndex; every other sprite walks every
		// set bit of j1.
		if(currentKeyTag == "/5" && i == 6 || currentKeyTag == "/5" && i == 10)
		{
			int l2 = 0;
			if((i == 10 || i == 6) && levelIndex == 4)
				l2 = 1;
			if((j1 >> l2 & 1) != 0)
			{
				// k picks a per-frame transform: 1 mirror X, 2 mirror Y, 3 pivot toward the frame
				// half the count away, 4 alpha scaled to 40 percent.
				if(k != 0)
					if(k == 1)
						spriteframe2.mirrorX(l2);
					else
					if(k == 2)
						spriteframe2.mirrorY(l2);
					else
					if(k == 3)
						spriteframe2.setPivot(l2, l2 + (spriteframe2.frameCount + 1) / 2);
					else
					if(k == 4)
						clearKeyColourAlpha(spriteframe2, l2, 40);
				// Mode 1 sets one frame range from columns 4 and 5 (0, 0 with no row). Mode 2 adds
				// each frame from column 4 up to column 5, and column 5 is clamped to the item
				// count, with -1 meaning all.
				if(l == 1)
				{
					if(l1 == -1)
						spriteframe2.setFrame(l2, 0, 0);
					else
						spriteframe2.setFrame(l2, spriteList[l1][4], spriteList[l1][5]);
				} else
				if(l == 2)
				{
					int i3 = spriteList[l1][5];
					if(i3 > spriteframe2.getItemCount() || i3 == -1)
						i3 = spriteframe2.getItemCount();
					for(int k4 = spriteList[l1][4]; k4 < i3; k4++)
						spriteframe2.addFrame(k4);

				}
			}
		} else
		{
			// Visits each set bit until the mask is exhausted; for example j1 = 5 processes frames
			// 0 and 2.
			for(int i2 = 0; j1 >> i2 != 0; i2++)
				if((j1 >> i2 & 1) != 0)
				{
					if(k != 0)
						if(k == 1)
							spriteframe2.mirrorX(i2);
						else
						if(k == 2)
							spriteframe2.mirrorY(i2);
						else
						if(k == 3)
							spriteframe2.setPivot(i2, i2 + (spriteframe2.frameCount + 1) / 2);
						else
						if(k == 4)
							clearKeyColourAlpha(spriteframe2, i2, 40);
					if(l == 1)
					{
						if(l1 == -1)
							spriteframe2.setFrame(i2, 0, 0);
						else
							spriteframe2.setFrame(i2, spriteList[l1][4], spriteList[l1][5]);
					} else
					if(l == 2)
					{
						int j3 = spriteList[l1][5];
						if(j3 > spriteframe2.getItemCount() || j3 == -1)
							j3 = spriteframe2.getItemCount();
						for(int l4 = spriteList[l1][4]; l4 < j3; l4++)
							spriteframe2.addFrame(l4);

					}
				}

		}
		if(l != 0 && flag)
			spriteframe2.finish();
		// Maps the global slot back to its pool by the same cumulative lengths used to build it,
		// then reads the pool size from column 1 of that pool's row.
		if(byte0 != -1)
		{
			byte byte1;
			if(byte0 < fontPack.length)
				byte1 = fontPack[byte0][1];
			else
			if(byte0 < fontPack.length + pool1.length)
				byte1 = pool1[byte0 - fontPack.length][1];
			else
			if(byte0 < fontPack.length + pool1.length + pool2.length)
				byte1 = pool2[byte0 - fontPack.length - pool1.length][1];
			else
			if(byte0 < fontPack.length + pool1.length + pool2.length + guiPack.length)
				byte1 = guiPack[byte0 - fontPack.length - pool1.length - pool2.length][1];
			else
			if(byte0 < fontPack.length + pool1.length + pool2.length + guiPack.length + pool4.length)
				byte1 = pool4[byte0 - fontPack.length - pool1.length - pool2.length - guiPack.length][1];
			else
			if(byte0 < fontPack.length + pool1.length + pool2.length + guiPack.length + pool4.length + pool5.length)
				byte1 = pool5[byte0 - fontPack.length - pool1.length - pool2.length - guiPack.length - pool4.length][1];
			else
				byte1 = pool6[byte0 - fontPack.length - pool1.length - pool2.length - guiPack.length - pool4.length - pool5.length][1];
			SpriteFrame.setPoolSize(byte0, byte1);
			spriteframe2.setPoolSlot(byte0);
			(new StringBuffer()).append(".................... set pool sprite: ").append(byte0).append(". poolSize: ").append(byte1).toString();
		}
		return spriteframe2;
	}

	private static void clearKeyColour(SpriteFrame spriteframe, int i)
	{
		// Acts only when blood is off and one of the two key-code arrays is the active menu; then
		// only for the listed sprite ids.
		if(bloodEnabled || activeMenu != keyCodesB && activeMenu != keyCodesC)
			return;
		if(i != 0 && i != 1 && i != 28 && i != 35 && i != 9 && i != 23 && i != 32 && i != 41 && i != 36)
			return;
		int ai[] = (int[])spriteframe.getData(0);
		for(int j = 0; j < ai.length; j++)
		{
			// Positions are found in frame 0 only, and that same index is zeroed in every frame.
			// This assumes all frames share frame 0's pixel layout.
			int k = ai[j] & 0xffffff;
			if(k != 0x990000)
				continue;
			for(int l = 0; l < spriteframe.frameCount; l++)
			{
				int ai1[] = (int[])spriteframe.getData(l);
				ai1[j] &= 0;
			}

			continue;
		}

	}

	private static void clearKeyColourAlpha(SpriteFrame spriteframe, int i, int j)
	{
		if(i < 0 || i > spriteframe.frameCount)
			return;
		// Scales the alpha of every pixel whose RGB is not 0xff00ff by j percent; for example
		// alpha 255 with j = 40 becomes 255*40/100 = 102.
		for(int k = 0; k < spriteframe.pixels[0][i].length; k++)
			if((spriteframe.pixels[0][i][k] & 0xffffff) != 0xff00ff)
			{
				int l = (spriteframe.pixels[0][i][k] >>> 24) * j / 100;
				spriteframe.pixels[0][i][k] &= 0xffffff;
				spriteframe.pixels[0][i][k] |= (l & 0xff) << 24;
			}

	}

	private static boolean hasFlaggedSprite()
	{
		// handles queued sprite requests, stopping after the first one that loads a sprite
		int i = findFlaggedSprite(0);
		// Unloads do not stop the loop because updateSprite returns true for them. The index is
		// advanced before the test, so a true result means another flagged slot is still waiting.
		boolean flag = i == -1;
		while(!flag)
		{
			boolean failed = !updateSprite(i);
			i = findFlaggedSprite(i + 1);
			flag = failed || i == -1;
		}

		if(i >= 0)
			return true;
		else
			return false;
	}

	private static void flushFlaggedSprites()
	{
		int i = -1;
		if((i = findFlaggedSprite(0)) == -1)
			return;
		do
		{
			updateSprite(i);
			// Searches again from the same index, so the loop moves on only because updateSprite
			// clears that slot's request bits.
			i = findFlaggedSprite(i);
		} while(i != -1);
	}

	private static boolean updateSprite(int i)
	{
		boolean flag = false;
		if((pageOffsets[i] & 1) != 0)
		{
			if(sprites[i] == null)
			{
				// Decodes option bits into createSprite arguments, with later checks winning: 0x8
				// gives mode 1, 0x400 mode 2, 0x10 the finish flag, and 0x80/0x100/0x200
				// transforms 2/3/4. For example, 1|0x8|0x100 gives mode 1 and transform 3.
				int j = (pageOffsets[i] & 8) == 0 ? 0 : 1;
				j = (pageOffsets[i] & 0x400) != 0 ? 2 : j;
				boolean flag1 = (pageOffsets[i] & 0x10) != 0;
				int ai[] = pageOffsets;
				ai = pageOffsets;
				int k = (pageOffsets[i] & 0x80) == 0 ? 0 : 2;
				k = (pageOffsets[i] & 0x100) != 0 ? 3 : k;
				k = (pageOffsets[i] & 0x200) != 0 ? 4 : k;
				sprites[i] = createSprite(i, pageSizes[i], k, j, flag1);
				// Clears the three request bits but keeps the option bits.
				pageOffsets[i] &= -8;
			}
		} else
		if((pageOffsets[i] & 2) != 0)
		{
			// A full mask frees the whole sprite. Otherwise only the requested frames that are
			// currently set (per buildSpriteMask) are cleared.
			if((pageSizes[i] & 0xffff) == 65535)
			{
				sprites[i].release();
				sprites[i] = null;
				pageOffsets[i] = 0;
			} else
			{
				int l = buildSpriteMask(i);
				for(int i1 = 0; i1 < 16; i1++)
					if((l & pageSizes[i] & 1 << i1) != 0)
						sprites[i].setValue(i1, -1);

				pageOffsets[i] &= -3;
			}
			pageSizes[i] = 0;
			flag = true;
		} else
		if((pageOffsets[i] & 4) != 0)
			flag = true;
		return flag;
	}

	private static void resetSpriteStates()
	{
		// Only the first 50 of the 56 slots are reset, and slots with bit 0x04 or 0x40 are left
		// alone.
		for(int i = 0; i < 50; i++)
			if((pageOffsets[i] & 0x44) == 0)
				setSpriteState(i, 65535, 1, 0);
	}

	private static void setSpriteState(int i, int j, int k, int l)
	{
		// State 0 (load) is skipped when the sprite exists, the mask asks for no frame outside
		// buildSpriteMask, and the options add no new bit.
		if(k == 0)
		{
			boolean flag = (~buildSpriteMask(i) & j) != 0;
			boolean flag1 = (~(pageOffsets[i] & -8) & l) != 0;
			if(sprites[i] != null && !flag && !flag1)
				return;
		} else
		if(k == 1)
		{
			// State 1 (unload) first cancels a pending load; with no sprite there is nothing to
			// free.
			if((pageOffsets[i] & 1) != 0)
				pageOffsets[i] = 0;
			if(sprites[i] == null)
				return;
		}
		pageOffsets[i] = 1 << k | l;
		// 65535 stored as short is -1; updateSprite masks it with 0xffff to get 65535 back.
		pageSizes[i] = (short)j;
	}

	private static int findFlaggedSprite(int i)
	{
		// Returns the first slot at or after i that has a load or unload request, or -1.
		for(; i < 56; i++)
			if((pageOffsets[i] & 3) != 0)
				return i;

		return -1;
	}

	private static int countLoadedSprites()
	{
		int i = 0;
		// Counts slots whose load request bit is still set.
		for(int j = 0; j < 56; j++)
			if((pageOffsets[j] & 1) != 0)
				i++;

		return i;
	}

	private static int buildSpriteMask(int i)
	{
		if(sprites[i] == null)
			return 0;
		int j = 0;
		// Bit k is set when frame k is set, or when it is locked and option 0x20 is on.
		for(int k = 0; k < 16; k++)
		{
			if(sprites[i].isSet(k))
				j |= 1 << k;
			else
			if((pageOffsets[i] & 0x20) != 0 && sprites[i].isLocked(k))
				j |= 1 << k;
		}

		return j;
	}

	private static void loadSpriteData(byte abyte0[])
	{
		int i = 0;
		// Layout: a group count, then per group a 16-bit little-endian offset, an entry count and
		// two skipped bytes.
		int j = abyte0[i++];
		frameData = new byte[j][][];
		frameOffsets = new short[j];
		for(int k = 0; k < j; k++)
		{
			frameOffsets[k] = (short)((abyte0[i] & 0xff) + ((abyte0[i + 1] & 0xff) << 8));
			i += 2;
			byte byte1 = abyte0[i++];
			i += 2;
			frameData[k] = new byte[byte1][];
			int ai[] = new int[byte1];
			for(int i1 = 0; i1 < byte1; i1++)
			{
				int j1 = i;
				// Each entry begins with a type byte and one spare byte; types 2 and 3 carry two
				// extra bytes.
				byte byte2 = abyte0[i++];
				i++;
				switch(byte2)
				{
				case 2:
					i += 2;
					break;

				case 3:
					i += 2;
					break;

				case 0:
				case 1:
				default:
					break;
				}
				int k1 = (short)((abyte0[i] & 0xff) + ((abyte0[i + 1] & 0xff) << 8));
				i += 2;
				// l1 marks where this entry's command table starts; it is stored relative to the
				// entry start.
				int l1 = i;
				// skip the commands of each entry to find where the block ends
				for(int j2 = 0; j2 < k1; j2++)
				{
					i += 2;
					byte byte3 = abyte0[i++];
					for(int k2 = 0; k2 < byte3; k2++)
					{
						byte byte4;
						// Opcodes of 100 and up report their own operand size through
						// ScriptRunner.commandCost.
						if((byte4 = abyte0[i++]) >= 100)
						{
							i += ScriptRunner.commandCost(byte4);
							continue;
						}
						switch(byte4)
						{
						case 11:
						case 12:
						case 21:
						case 31:
						case 41:
							i += 2;
							i += 2;
							break;

						case 22:
						case 42:
							i += 4;
							break;

						case 23:
						case 24:
						case 25:
						case 43:
						case 44:
							i += 4;
							break;

						case 32:
							i++;
							break;

						case 34:
						case 35:
						case 36:
							// Operand size is 2 plus twice 1..3: 34 takes 4 bytes, 35 takes 6, 36
							// takes 8.
							i += 2 + ((byte4 - 34) % 3 + 1 << 1);
							break;

						case 37:
						case 38:
						case 39:
							// 37 takes 2 bytes, 38 takes 4, 39 takes 6.
							i += (byte4 - 34) % 3 + 1 << 1;
							break;

						case 10:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
						case 33:
						case 40:
						default:
							break;
						}
					}

				}

				// l2 is the full length of the entry, from its type byte to the end of its last
				// command.
				int l2 = i - j1;
				// the two trailing bytes hold the offset of the command table within the block
				frameData[k][i1] = new byte[l2 + 2];
				ai[i1] = l1 - j1;
				System.arraycopy(abyte0, j1, frameData[k][i1], 0, l2);
				frameData[k][i1][l2] = (byte)ai[i1];
				frameData[k][i1][l2 + 1] = (byte)(ai[i1] >> 8);
			}

		}

		ScriptRunner.clearPending();
	}

	private static boolean processAllCacheEntries()
	{
		// Same pattern as hasFlaggedSprite: only a load attempt returns false, so at most one pack
		// is loaded per call, and true means more entries remain.
		int i = findNextCacheEntry(0);
		boolean flag = i == -1;
		while(!flag)
		{
			boolean failed = !processCacheEntry(i);
			i = findNextCacheEntry(i + 1);
			flag = failed || i == -1;
		}

		if(i >= 0)
			return true;
		else
			return false;
	}

	private static boolean processCacheEntry(int i)
	{
		boolean flag = false;
		// An empty entry counts as done; a load failure swallows the exception and returns false
		// with the request bit still set.
		if(cacheFlags[i] == 0)
			return true;
		if((cacheFlags[i] & 5) != 0)
		{
			if(Player.isLoaded(i))
				return true;
			try
			{
				Player.loadPack("/3", i);
				cacheFlags[i] &= -2;
			}
			catch(Exception exception) { }
		} else
		if((cacheFlags[i] & 0xa) != 0)
		{
			// Unload requests report success even when the pack was not loaded.
			if(!Player.isLoaded(i))
				return true;
			try
			{
				Player.unloadPack(i);
			}
			catch(Exception exception1) { }
			flag = true;
		}
		return flag;
	}

	private static void setCacheState(int i, int j)
	{
		// Stores 1 << j, so states 0..3 become flags 1, 2, 4 and 8; the checks below drop requests
		// that would change nothing.
		switch(j)
		{
		case 0:
			if(Player.isLoaded(i))
				return;
			break;

		// Unload is refused for a pack loaded with flag 4. For a pack not yet loaded, a pending
		// load is cancelled instead.
		case 1:
			if(Player.isLoaded(i) && (cacheFlags[i] & 4) == 4)
				return;
			if(!Player.isLoaded(i))
			{
				if((cacheFlags[i] & 5) != 0)
					cacheFlags[i] = 0;
				return;
			}
			break;

		case 2:
		default:
			break;

		case 3:
			if(!Player.isLoaded(i))
			{
				if((cacheFlags[i] & 5) != 0)
					cacheFlags[i] = 0;
				return;
			}
			break;
		}
		cacheFlags[i] = (byte)(1 << j);
	}

	private static void refreshCacheState(int x, int i)
	{
		// Records the request and carries it out at once, without waiting for the queue.
		setCacheState(x, i);
		processCacheEntry(x);
	}

	private static int findNextCacheEntry(int i)
	{
		// Scans the 38 pack entries from i for any request, returning -1 when none remain.
		for(; i < 38; i++)
			if(cacheFlags[i] != 0)
				return i;

		return -1;
	}

	private static int countCacheEntries()
	{
		int i = 0;
		for(int j = 0; j < 38; j++)
			if((cacheFlags[j] & 1) != 0)
				i++;

		return i;
	}

	private static void setListItems(int key, int entries[])
	{
		// cellData must already be large enough for entries.
		gridX = entries.length;
		for(int i = 0; i < gridX; i++)
			cellData[i] = entries[i];

		gridWidth = 0;
		gridY = 9;
		// Restores the saved cursor for this list; a cursor equal to the count is kept, and only a
		// larger one resets to 0.
		cursorIndex2 = key >= 0 ? listIndices[key] : 0;
		if(cursorIndex2 > gridX)
			cursorIndex2 = 0;
		// Scrolls so the cursor is the last visible row: a cursor of 12 with 9 rows gives a first
		// row of 12 - 8 = 4.
		if(cursorIndex2 > gridY - 1)
			gridWidth = cursorIndex2 - (gridY - 1);
	}

	private static void removeListItem(int i)
	{
		boolean flag = false;
		// After the match every later entry shifts down one place. The last step reads
		// cellData[gridX], so the array needs one spare slot.
		for(int j = 0; j < gridX; j++)
		{
			if(cellData[j] == i)
			{
				cellData[j] |= 0x80000000;
				flag = true;
			}
			if(flag)
				cellData[j] = cellData[j + 1];
		}

		if(flag)
		{
			gridX--;
			if(cursorIndex2 > gridX)
				cursorIndex2 = 0;
			if(cursorIndex2 > gridY - 1)
				gridWidth = cursorIndex2 - (gridY - 1);
		}
	}

	private static void selectItem164()
	{
		// The top flag bits are masked off, so a skipped entry can still be selected; the whole
		// array is scanned, not just the first gridX entries.
		for(int i = 0; i < cellData.length; i++)
			if((cellData[i] & 0xfffffff) == 164)
			{
				cursorIndex2 = i;
				return;
			}

	}

	private static void replaceListItem(int i, int j)
	{
		// Matches the exact value, so an entry with its top bit set is never replaced.
		for(int k = 0; k < gridX; k++)
			if(cellData[k] == i)
			{
				cellData[k] = j;
				return;
			}

	}

	private static void handleNavigation()
	{
		// Moves up past skipped entries; below the top it wraps to the last entry only when
		// frameTick is 13 or 10, otherwise the cursor stays.
		if(isKeyDown(1028))
		{
			int i = cursorIndex2;
			do
			{
				if(--i < 0 && (frameTick == 13 || frameTick == 10))
				{
					playSound(18);
					i = gridX - 1;
					cursorIndex2 = i;
				} else
				if(i >= 0 && (cellData[i] & 0x80000000) != 0x80000000)
				{
					playSound(18);
					cursorIndex2 = i;
				}
			} while(i > 0 && (cellData[i] & 0x80000000) == 0x80000000);
			needsRedraw = true;
		}
		// Moves down past skipped entries and scrolls one row when the cursor passes the last
		// visible row; it wraps to 0 under the same frameTick rule.
		if(isKeyDown(2304))
		{
			int j = cursorIndex2;
			do
			{
				j++;
				if(j >= gridX && (frameTick == 13 || frameTick == 10))
				{
					playSound(18);
					j = 0;
					cursorIndex2 = j;
				} else
				if(j <= gridX - 1 && (cellData[j] & 0x80000000) != 0x80000000)
				{
					playSound(18);
					cursorIndex2 = j;
					if(j > gridWidth + gridY - 1)
						gridWidth++;
				}
			} while(j < gridX - 1 && (cellData[j] & 0x80000000) == 0x80000000);
			needsRedraw = true;
		}
	}

	private static boolean updateTransition()
	{
		// A queued transition starts by counting down.
		if(transitionType != 0 && cursorRow == 0)
			cursorRow = -1;
		// With frameDelta 50, a fade from 300 ends after 6 calls; a finished phase returns true.
		if(cursorRow > 0)
		{
			cursorCol += frameDelta;
			needsRedraw = true;
			if(cursorCol > 300)
			{
				cursorCol = 300;
				cursorRow = 0;
				return true;
			}
		} else
		if(cursorRow < 0)
		{
			cursorCol -= frameDelta;
			needsRedraw = true;
			if(cursorCol <= 0)
			{
				cursorCol = 0;
				cursorRow = 0;
				// At the bottom of the fade the queued action runs: type 4 shows actionCode, type
				// 1 shows screen 5, and types 2 and 3 set the flags and start the fade back up.
				if(transitionType == 4)
					showScreen(actionCode);
				else
				if(transitionType == 1)
					showScreen(5);
				else
				if(transitionType == 2)
				{
					flagBool1 = true;
					cursorRow = 1;
				} else
				if(transitionType == 3)
				{
					flagBool1 = false;
					confirmPending = false;
					cursorRow = 1;
				}
				transitionType = 0;
				return true;
			}
		}
		return false;
	}

	private static boolean startTransition(int i, int j, int ai[])
	{
		boolean flag = false;
		activeMenu = ai;
		actionCode = j;
		transitionType = i;
		// Runs the same actions as updateTransition at once. Types 4 and 1 need a non-negative
		// actionCode; types 2 and 3 always run.
		if(i != 0 && actionCode >= 0 || transitionType == 2 || transitionType == 3)
		{
			if(i == 4)
			{
				showScreen(actionCode);
				actionCode = -1;
				flag = true;
			} else
			if(i == 1)
			{
				showScreen(5);
				flag = true;
			} else
			if(transitionType == 2)
			{
				flagBool1 = true;
				cursorRow = 1;
			} else
			if(transitionType == 3)
			{
				flagBool1 = false;
				cursorRow = 1;
			}
		}
		// Cleared here so updateTransition never animates this request; true only when a screen
		// was shown.
		transitionType = 0;
		return flag;
	}

	private static void openMenu(int i)
	{
		// menuType 0 is a plain message that remembers its text id in gotoScreen.
		menuType = 0;
		gotoScreen = i;
		messageText = formatText(i);
		sprites[55].setFlag(2);
		currentText = messageText;
		sprites[55].drawText(currentText, null);
		// Text is laid out in slot 55, which must already be loaded, and wrapped at width 200.
		textImage = sprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = sprites;
		int poolLimit = SpriteFrame.POOL_LIMIT;
		needsRedraw = true;
	}

	private static void openText(String s)
	{
		// While a confirmation is pending, the text is only stored in pendingText and nothing is
		// shown.
		if(confirmPending)
		{
			pendingText = s;
			return;
		}
		menuType = 0;
		gotoScreen = -1;
		messageText = s;
		sprites[55].setFlag(2);
		currentText = messageText;
		sprites[55].drawText(currentText, null);
		textImage = sprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = sprites;
		int poolLimit = SpriteFrame.POOL_LIMIT;
		needsRedraw = true;
	}

	private static void openDialog(int i, int j)
	{
		// menuType 1 keeps gotoStep as the follow-up step of the dialog.
		menuType = 1;
		messageFlag = true;
		gotoScreen = i;
		messageText = formatText(i);
		gotoStep = j;
		sprites[55].setFlag(2);
		currentText = messageText;
		sprites[55].drawText(currentText, null);
		textImage = sprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = sprites;
		int poolLimit = SpriteFrame.POOL_LIMIT;
		needsRedraw = true;
	}

	/**
	 * Per-frame step added to or taken from cursorCol during a transition.
	 */
	static int frameDelta;
	static int effectFlags = 0;
	static boolean dirty;
}
