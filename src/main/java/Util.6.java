/*
 * Draws a screen built from layout records and animates its text and sprites, holding all state in
 * static fields shared by every method. layoutTable holds records indexed by row and column; each
 * record is a short array whose first element is a type code from 201 to 208, and drawItem
 * dispatches on that code to draw outlines, opaque or translucent boxes, sprites or the playfield.
 * Text and sprite records keep per-item animation state in slotTable. A slot is claimed on the
 * first draw and found again by resource type and item id. advanceState moves phase and
 * phaseTimeout, which drive the eased slide-in offsets. loadScene turns a scene's layout rows into
 * animRecords and actors, as either a repeated list or a grid of sprites with labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable {
    public static int energy;
    public static int budget;
    /**
     * Pixels per marquee step in drawTextBox: the scroll offset is blinkVisible times the slot's
     * step counter, and it also divides the starting counter, so it must not be zero.
     */
    private static int blinkVisible;
    /**
     * Speed divisor shared by clampScroll, the sprite slide in drawSpriteEntry and the opening of
     * text boxes; a larger value gives smaller steps and it must not be zero.
     */
    private static int expDivisor;
    static int[] savedGrid;
    public static byte[][][] mapData;
    public static short[] palette;
    private static int[] cellData;
    private static int cursorIndex2;
    private static int gridWidth;
    private static int gridX;
    private static int gridY;
    /**
     * Records indexed [row][column]; drawItem reads element 0 as the type code, 1 as the item id,
     * 2 and 3 as x and y, and 5 and 6 as width and height.
     */
    private static short[][][] layoutTable;
    private static short[][][] sceneHeaders;
    static SpriteFrame[] sprites;
    /**
     * Records built by loadScene, laid out as blocks of gridX entries so that index gridX * k + i
     * is block k, column i.
     */
    private static short[][] animRecords;
    private static short[][] frameRecords;
    /**
     * One Player per animRecords index in the first block, created by createAnim.
     */
    private static Player[] actors;
    /**
     * Pool of up to 40 sequence players, allocated on first use by queueAnim and reused per sprite
     * and sequence index.
     */
    private static Player[] queuedAnims;
    /**
     * Transition state used by advanceState: 0 is rising, 1 is held, 2 is falling and 3 is
     * finished.
     */
    private static int phase;
    private static int phaseTimeout;
    private static int lastIndex;
    private static int levelIndex2;
    private static int cellIndex;
    private static int frameBase;
    private static int frameOffset;
    private static int frameCount;
    private static boolean mapLoaded;
    static int power;
    // Each slot takes five ints: resource type, item id and three animation values.
    private static int[] slotTable;
    public static int counter;
    public static SpriteFrame[] iconSprites;
    public static int[] values;
    public static int warnings;
    static int lastStatus;
    static int stepCount;
    public static SpriteFrame[] digitSprites;
    public static Graphics graphics = null;
    static boolean pending;
    static int sceneTick;
    static int animTick;
    static int delta;

    /**
     * Reads one 8-byte entry as an unsigned byte, three shorts and a second unsigned byte, and
     * returns the index just past it; starting at idx 10 it returns 18. The 0xFF masks turn bytes
     * 128 to 255 into positive values, so byte -1 becomes 255.
     */
    private static int readEntry(byte[] bs, int idx, short[] ss) {
        ss[0] = (short) (bs[idx] & 0xFF); idx++;
        ss[1] = readShortAt(bs, idx); idx += 2;
        ss[2] = readShortAt(bs, idx); idx += 2;
        ss[3] = readShortAt(bs, idx); idx += 2;
        ss[4] = (short)(bs[idx] & 0xFF); idx++;
        return idx;
    }

    /**
     * Gives the payload length for a type code; loadScene allocates length + 5 shorts, so a 205
     * record has indices 0 to 17 and a 204 record has indices 0 to 14. Unknown codes give 0.
     */
    private static int spriteSize(int code) {
        switch (code) {
        case 201: return 7;
        case 202: return 8;
        case 203: return 12;
        case 204: return 10;
        case 205: return 13;
        case 206: return 10;
        case 207: return 13;
        case 208: return 1;
        default: return 0;
        }
    }

    /**
     * Columns are drawn in ascending order, so later records paint over earlier ones in the same
     * row.
     */
    private static void drawRow(int row) {
        for (int col = 0; col < layoutTable[row].length; col++) {
            short[] entry = layoutTable[row][col];
            if (entry == null) {
                continue;
            }
            drawItem(row, col);
        }
    }

    private static void drawItem(int row, int col) {
        short[] entry = layoutTable[row][col];
        if (entry == null) {
            return;
        }
        switch (entry[0]) {
        case 201: {
            int x = entry[2];
            int y = entry[3];
            int w = entry[5];
            int h = entry[6];
            // Each colour part is masked to its low byte before packing; parts 255, 128 and 0 give
            // 0xFF8000.
            int c = ((entry[7] & 0xFF) << 16)
                    | ((entry[8] & 0xFF) << 8)
                    | ((entry[9] & 0xFF));
            graphics.setColor(c);
            drawRect(graphics, x, y, w, h);
            return;
        }
        case 202: {
            int x = entry[2];
            int y = entry[3];
            int w = entry[5];
            int h = entry[6];
            int r = entry[8] & 0xFF;
            int g = entry[9] & 0xFF;
            int b = entry[10] & 0xFF;
            int a = entry[7] & 0xFF;
            // Alpha comes from entry[7] and RGB from entries 8 to 10. Alpha 0 draws nothing, alpha
            // 255 takes a plain setColor fill, and any other alpha passes the full ARGB value to
            // fillCache and tileClipped.
            int argb = (a << 24) | (r << 16) | (g << 8) | b;
            if (a == 0) {
                return;
            }
            if (a == 255) {
                graphics.setColor(argb);
                fillRect(graphics, x, y, w, h);
            } else {
                fillCache(argb);
                tileClipped(graphics, x, y, w, h);
            }
            return;
        }
        // Types 203, 204 and 207 draw nothing from this dispatch.
        case 203:
        case 204:
            return;
        case 205:
            drawSpriteEntry(row, entry, 0, 0);
            return;
        case 206:
            drawPlayfield();
            return;
        case 207:
            return;
        case 208:
            drawPlayfield();
            return;
        default:
            return;
        }
    }

    /**
     * Passing -1 as the colour makes drawTextBox use the record's own colour in entry[8]. The
     * first index into layoutTable is the parameter named col.
     */
    private static void drawTextAt(int restype, int col, int row) {
        String text = formatText(restype);
        drawTextBox(text, col, layoutTable[col][row], 0, 0, -1);
    }

    private static void drawSpriteAt(int restype, int col, short[] entry, int dy) {
        String itemType = formatText(restype);
        drawTextBox(itemType, col, entry, 0, dy, -1);
    }

    /**
     * A non-negative range replaces the record's colour in entry[8].
     */
    private static void drawTextFrame(int restype, int col, int row, int range) {
        String header = formatText(restype);
        drawTextBox(header, col, layoutTable[col][row], 0, 0, range);
    }

    private static void drawTextRow(String text, int col, int row) {
        drawTextBox(text, col, layoutTable[col][row], 0, 0, -1);
    }

    private static void drawTextRowColored(String text, int row, int col, int color) {
        drawTextBox(text, row, layoutTable[row][col], 0, 0, color);
    }

    /**
     * Draws at once, without claiming a slot or easing. Alignment comes from entries 10 and 9, the
     * font from 7 and the colour from 8, and the layout is always precalculated, using prop when
     * it is given.
     */
    private static void drawTextEntry(String text, short[] entry, short[] prop) {
        drawTextBoxFull(text, entry[2], entry[3], entry[5], entry[6],
            entry[10], entry[9], entry[7], entry[8], true, prop);
    }

    /**
     * Frees every slot: type, id and the first two animation values become -1 and the last becomes
     * 0. The allocation loops treat a first value of -1 as free.
     */
    private static void clearSlots() {
        for (int i = 0; i < slotTable.length; i += 5) {
            slotTable[i]     = -1;
            slotTable[i + 1] = -1;
            slotTable[i + 2] = -1;
            slotTable[i + 3] = -1;
            slotTable[i + 4] = 0;
        }
    }

    /**
     * Frees the slot of the row-1 record at idx; does nothing if that record never claimed one.
     */
    private static void releaseSlot(int idx) {
        short[] ev = layoutTable[1][idx];
        int slot = findSlot(1, ev[1]);
        if (slot == -1) {
            return;
        }
        slotTable[slot]     = -1;
        slotTable[slot + 1] = -1;
        slotTable[slot + 2] = -1;
        slotTable[slot + 3] = -1;
        slotTable[slot + 4] = 0;
    }

    /**
     * Scans the table in steps of five and returns the base index of the first slot matching both
     * type and id, or -1. With duplicate slots, the first one wins.
     */
    private static int findSlot(int resType, int itemId) {
        for (int i = 0; i < slotTable.length; i += 5) {
            if (resType != slotTable[i] || itemId != slotTable[i + 1]) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * True once the fourth slot value is 0, which drawSpriteEntry sets when a slide finishes. The
     * record is expected to have been drawn already so that its slot exists.
     */
    private static boolean isSlotDone(int resType, int entryRow) {
        short[] entry = layoutTable[resType][entryRow];
        int slot = findSlot(resType, entry[1]);
        return slotTable[slot + 3] == 0;
    }

    /**
     * Checks the fifth slot value of a row-5 record; like isSlotDone, it expects the slot to
     * exist.
     */
    private static boolean isTimerRunning(int entryRow) {
        short[] entry = layoutTable[5][entryRow];
        int slot = findSlot(5, entry[1]);
        return slotTable[slot + 4] != 0;
    }

    /**
     * Moves current toward target by at most twice expDivisor per call, and jumps straight to
     * target when current is 0. With expDivisor 4 the step is 8: 100 toward 50 gives 92, and 55
     * toward 50 gives 50.
     */
    private static int clampScroll(int current, int target) {
        if (current == 0) {
            return target;
        }
        current = current - (expDivisor << 1) > target ? current - (expDivisor << 1)
            : target > current + (expDivisor << 1) ? current + (expDivisor << 1) : target;
        return current;
    }

    /**
     * Entry[12] is the open flag or duration, and entries 13 and 14 are the final slide distances
     * on x and y.
     */
    private static void drawTextBox(String text, int resType, short[] entry, int dx, int dy, int color) {
        int duration = entry[12];
        int endX     = entry[13];
        int endY     = entry[14];

        // Eased slide-in offset while the scene transition is running
        if (phase == 0 || phase == 2 || phaseTimeout == 0) {
            // Easing uses elapsed / 20 as a frame number. For frame f >= 0, total is 1+..+20 = 210
            // and sum adds the terms >= f. With endX 100 and duration 0, phaseTimeout 400 gives f
            // 0 and dx -5, and phaseTimeout 0 gives f 20 and dx -5 + 190*100/210 = 85. dx is
            // overwritten here, while dy is added to.
            int elapsed   = 400 - phaseTimeout - duration;
            int totalFrames     = (elapsed * 50) / 1000;
            int startX    = -(endX * 5) / 100;
            int startY    = -(endY * 5) / 100;

            int total, sum;
            if (totalFrames >= 0) {
                total = sum = 0;
                for (int i1 = 1; i1 <= 20; i1++) {
                    total += i1;
                    if (i1 >= totalFrames) {
                        sum += i1;
                    }
                }
                dx = startX + ((total - sum) * endX) / total;
                dy += startY + ((total - sum) * endY) / total;
            } else {
                // Negative frames ease over 1..5 (total 15): f -1 keeps the full start offset, f
                // -5 keeps a third of it, and f -6 or lower gives 0.
                total = sum = 0;
                for (int i1 = 1; i1 <= 5; i1++) {
                    total += i1;
                    if (i1 >= -totalFrames) {
                        sum += i1;
                    }
                }
                dx = (startX * sum) / total;
                dy += (startY * sum) / total;
            }
        }

        int fontIdx = 0;
        int colorIdx = 0;
        colorIdx = entry[9];

        // Despite its name, this holds a slot index, or -1 while the record has no slot.
        int itemType = findSlot(resType, entry[1]);
        switch (entry[7]) {
        // Fonts 0 and 2 map to sprite 55 and font 1 to 52; any other value leaves index 0, whereas
        // drawTextBoxFull defaults to 55.
        case 0: fontIdx = 55; break;
        case 1: fontIdx = 52; break;
        case 2: fontIdx = 55; break;
        }

        // Claims the first free slot only when the record has none yet; the test skips every slot
        // once itemType is set. For a marquee the counter starts at (width - 10) / blinkVisible,
        // so with width 100 and blinkVisible 2 it starts at 45, the offset is 90 and the text
        // begins 10 pixels inside the box.
        for (int i = 0; i < slotTable.length; i += 5) {
            if (slotTable[i] != -1 || itemType != -1) {
                continue;
            }
            slotTable[i]     = resType;
            slotTable[i + 1] = entry[1];
            if (entry[12] != 0) {
                slotTable[i + 2] = 0;
            } else {
                slotTable[i + 2] = (entry[5] - 10) / blinkVisible;
            }
            itemType = i;
            break;
        }

        // The width test below reads SpriteFrame.clipWidth after this call.
        digitSprites[fontIdx].loadFrames(text, null);

        // Text wider than its box scrolls inside a clip
        if (SpriteFrame.clipWidth > entry[5] && entry[12] == 0) {
            colorIdx = 0;
            int tmp = blinkVisible * slotTable[itemType + 2];
            if (tmp > entry[5] + SpriteFrame.clipWidth) {
                slotTable[itemType + 2] = 0;
            } else {
                slotTable[itemType + 2]++;
            }
            dx = dx - tmp + entry[5];
            graphics.setClip(entry[2], 0, entry[5], 320);
        }

        // For opening boxes the slot counter is half the height of a translucent black backdrop,
        // which grows by height / (2 * expDivisor) per call. With height 40 and expDivisor 4 it
        // goes 0, 5, 10, 15, is then clamped to 20, and the text first appears on the fourth call.
        if (entry[12] != 0) {
            int boxY = entry[3] + entry[6] / 2 - slotTable[itemType + 2];
            fillCache(0xC8000000);
            tileClipped(graphics, entry[2], boxY, entry[5], slotTable[itemType + 2] << 1);
            if (slotTable[itemType + 2] + entry[6] / expDivisor / 2 < entry[6] / 2) {
                slotTable[itemType + 2] += entry[6] / (expDivisor << 1);
            } else {
                slotTable[itemType + 2] = entry[6] / 2;
                drawTextBoxFull(text, entry[2] + dx, entry[3] + dy,
                    entry[5], entry[6], entry[10], colorIdx, entry[7],
                    color < 0 ? (int) entry[8] : color, true, null);
            }
        } else {
            drawTextBoxFull(text, entry[2] + dx, entry[3] + dy,
                entry[5], entry[6], entry[10], colorIdx, entry[7],
                color < 0 ? (int) entry[8] : color, false, null);
        }
        // Restores the full 240 by 320 clip so the marquee clip never leaks into later drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * horizontal picks the Graphics vertical anchor (TOP, VCENTER or BOTTOM) and the y offset, and
     * vertical picks LEFT, HCENTER or RIGHT and the x offset; the two flags are OR-ed into one
     * anchor.
     */
    private static void drawTextBoxFull(String text, int dx, int dy, int w, int h,
            int horizontal, int vertical, int fontType, int fontColor, boolean precalc, short[] preFrames) {

        int anchor = 0, ax = 0, ay = 0;
        int fontIdx = 55;
        switch (fontType) {
        case 0:  fontIdx = 55; break;
        case 1:  fontIdx = 52; break;
        case 2:  fontIdx = 55; break;
        }

        switch (horizontal) {
        case 0: anchor = 16; ay = dy; break;
        case 1: anchor = 2;  ay = dy + (h >> 1); break;
        case 2: anchor = 32; ay = dy + h; break;
        }

        switch (vertical) {
        case 0:  anchor |= 4; ax = dx; break;
        case 1:  anchor |= 1; ax = dx + (w >> 1); break;
        case 2:  anchor |= 8; ax = dx + w; break;
        }

        // The font's current frame acts as its colour and is restored at the end, so a fontColor
        // override lasts only for this draw. A null text draws a red outline at the anchor point
        // instead.
        int origFontColor = digitSprites[fontIdx].currentFrame();
        if (fontColor >= 0) {
            digitSprites[fontIdx].setFrame(fontColor);
        }
        if (text == null) {
            graphics.setColor(0xFF0000);
            drawRect(graphics, ax, ay, w, h);
        } else if (precalc) {
            short[] frames = preFrames;
            if (frames == null) {
                frames = digitSprites[fontIdx].loadSpriteFrames(text, w);
            }
            digitSprites[fontIdx].drawFrame(graphics, text, frames, ax, ay, 0, -1, anchor);
        } else {
            digitSprites[fontIdx].drawTextLine(graphics, text, ax, ay, anchor);
        }
        digitSprites[fontIdx].setFrame(origFontColor);
    }

    /**
     * direction is passed as an x offset to drawSpriteEntry.
     */
    static void drawRowAt(int row, int col, int direction) {
        drawSpriteEntry(row, layoutTable[row][col], direction, 0);
    }

    /**
     * Reuses the pooled player that already plays this sprite and sequence, otherwise creates one
     * in the first empty entry. The position is then written into frameIndex and duration before
     * start() is called.
     */
    private static void queueAnim(SpriteFrame ls, int seqIdx, int dx, int dy) {
        if (queuedAnims == null) {
            queuedAnims = new Player[40];
        }
        Player seq = null;
        for (int i = 0; i < queuedAnims.length; i++) {
            if (queuedAnims[i] != null && queuedAnims[i].sprite == ls
                    && queuedAnims[i].index == seqIdx) {
                seq = queuedAnims[i];
                break;
            }
        }
        if (seq == null) {
            int i;
            for (i = 0; i < queuedAnims.length; i++) {
                if (queuedAnims[i] == null) {
                    queuedAnims[i] = new Player(ls, 0);
                    queuedAnims[i].configure(seqIdx, -1);
                    break;
                }
            }
            seq = queuedAnims[i];
        }
        seq.frameIndex = dx;
        seq.duration   = dy;
        seq.start();
    }

    /**
     * Advances every pooled player by animTick; entries are never removed here.
     */
    private static void updateAnims() {
        if (queuedAnims == null) {
            return;
        }
        for (int i = 0; i < queuedAnims.length; i++) {
            if (queuedAnims[i] != null) {
                queuedAnims[i].update(animTick);
            }
        }
    }

    /**
     * entry[5] selects the sprite, [6] the frame (255 means play sequence [7]), [14] the slide
     * direction 1 to 4, and [15] and [16] the easing distances.
     */
    private static void drawSpriteEntry(int matchId, short[] entry, int dx, int dy) {
        int fntIdx = entry[5];
        int frame  = entry[6];
        int seqIdx = entry[7];
        int slidePhase = entry[14];
        int durData    = entry[15];
        int distance   = entry[16];
        int offsetX    = 0;

        SpriteFrame ls = sprites[fntIdx];
        // A slide starts just off screen: direction 1 from the left, 2 from the right edge at 240,
        // 3 from the top and 4 from the bottom at 320. Slot values +2, +3 and +4 hold the current
        // offset, the initial distance and the target 0.
        if (slidePhase != 0) {
            int itemFoundIt = findSlot(matchId, entry[1]);
            for (int i = 0; i < slotTable.length; i += 5) {
                if (slotTable[i] != -1 || itemFoundIt != -1) {
                    continue;
                }
                int startDistance = 0;
                switch (slidePhase) {
                case 1:
                    startDistance = -(sprites[fntIdx].frameWidth(frame) / 2 + entry[2]); break;
                case 2:
                    startDistance = 240 - entry[2] + sprites[fntIdx].frameWidth(frame) / 2; break;
                case 3:
                    startDistance = -(sprites[fntIdx].frameHeight(frame) / 2 + entry[3]); break;
                case 4:
                    startDistance = 320 - entry[3] + sprites[fntIdx].frameHeight(frame) / 2; break;
                }
                slotTable[i]     = matchId;
                slotTable[i + 1] = entry[1];
                slotTable[i + 2] = startDistance;
                slotTable[i + 3] = startDistance;
                slotTable[i + 4] = 0;
                itemFoundIt = i;
                break;
            }
            // Each call moves by the initial distance / expDivisor. Direction 1 with x 50, frame
            // width 20 and expDivisor 4 starts at -60 and goes -45, -30, -15, then 0. Clearing +3
            // ends the slide, which isSlotDone reports.
            if (slotTable[itemFoundIt + 2] - slotTable[itemFoundIt + 3] / expDivisor < slotTable[itemFoundIt + 4]
                    && (slidePhase == 1 || slidePhase == 3)) {
                slotTable[itemFoundIt + 2] = slotTable[itemFoundIt + 2] - (slotTable[itemFoundIt + 3] / expDivisor);
            } else if (slotTable[itemFoundIt + 2] - slotTable[itemFoundIt + 3] / expDivisor > slotTable[itemFoundIt + 4]
                    && (slidePhase == 2 || slidePhase == 4)) {
                slotTable[itemFoundIt + 2] = slotTable[itemFoundIt + 2] - (slotTable[itemFoundIt + 3] / expDivisor);
            } else {
                slotTable[itemFoundIt + 2] = slotTable[itemFoundIt + 4];
                slotTable[itemFoundIt + 3] = 0;
            }
            // Directions 1 and 2 apply the offset on x; 3 and 4, and the no-slide case where it is
            // 0, apply it on y.
            offsetX = slotTable[itemFoundIt + 2];
        }

        if (ls == null) {
            return;
        }

        if (phase == 0 || phase == 2 || phaseTimeout == 0) {
            // Same easing as drawTextBox, but slidePhase takes the place of the duration and both
            // dx and dy are added to.
            int elapsed   = 400 - phaseTimeout - slidePhase;
            int totalFrames     = (elapsed * 50) / 1000;
            int startX    = -(durData * 5) / 100;
            int startY    = -(distance * 5) / 100;

            int total, sum;
            if (totalFrames >= 0) {
                total = sum = 0;
                for (int i1 = 1; i1 <= 20; i1++) {
                    total += i1;
                    if (i1 >= totalFrames) {
                        sum += i1;
                    }
                }
                dx += startX + ((total - sum) * durData) / total;
                dy += startY + ((total - sum) * distance) / total;
            } else {
                total = sum = 0;
                for (int i1 = 1; i1 <= 5; i1++) {
                    total += i1;
                    if (i1 >= -totalFrames) {
                        sum += i1;
                    }
                }
                dx += (startX * sum) / total;
                dy += (startY * sum) / total;
            }
        }

        int origFontColor = ls.currentFrame();
        // The colour frame is overridden only when entry[9] is 1, and it is restored after
        // drawing.
        if (entry[9] == 1) {
            ls.setFrame(entry[8]);
        }

        // Frame 255 hands the sequence to queueAnim at the eased position instead of drawing a
        // still frame.
        if (frame != 255) {
            if (!(slidePhase == 1 || slidePhase == 2)) {
                ls.drawIndexed(graphics, frame, entry[2] + dx, entry[3] + dy + offsetX, 0, 0, 0);
            } else {
                ls.drawIndexed(graphics, frame, entry[2] + dx + offsetX, entry[3] + dy, 0, 0, 0);
            }
        } else {
            queueAnim(ls, seqIdx, entry[2] + dx, entry[3] + dy);
        }
        ls.setFrame(origFontColor);
    }

    /**
     * With skipRoleplay set and a non-negative seqIdx, seqIdx is drawn as the frame index instead
     * of entry[6].
     */
    private static void drawSpriteFrame(short[] entry, boolean skipRoleplay) {
        int fontIdx = entry[5];
        int frame   = entry[6];
        int seqIdx  = entry[7];
        SpriteFrame ls = sprites[fontIdx];

        if (ls == null) {
            return;
        }
        int origFontColor = ls.currentFrame();
        if (entry[9] == 1) {
            ls.setFrame(entry[9]);
        }
        if (!skipRoleplay || seqIdx < 0) {
            ls.drawIndexedAt(graphics, frame, 0, entry[2], entry[3], 0);
        } else {
            ls.drawIndexedAt(graphics, seqIdx, 0, entry[2], entry[3], 0);
        }
        ls.setFrame(origFontColor);
    }

    /**
     * A scene whose first header record is not type 206 becomes a list: the row holds record pairs
     * at indices (1,2), (3,4) and so on. Each column copies one pair; the first record fills
     * blocks 0 to 2 and the second fills blocks 3 and 4, and only block 0 gets a Player.
     */
    private static void loadScene(int layer, int line) {
        if (sceneHeaders[line][0][0] != 206) {
            lastIndex = -1;
            if (layer == 0) {
                cursorIndex2 = 2;
            }
            mapLoaded   = true;
            levelIndex2  = line;
            cellIndex   = 0;
            frameBase   = -1;
            frameOffset = -1;
            frameCount  = -1;
            int pairCount = (layoutTable[line].length - 1) / 2;
            allocArrays(false);
            for (int i = 0; i < gridX; i++) {
                // Columns past the last pair reuse it: a row of length 7 has 3 pairs, so column 4
                // uses index 5.
                int itemIdx1 = (i << 1) + 1;
                if (i >= pairCount) {
                    itemIdx1 = ((pairCount - 1) << 1) + 1;
                }
                if (itemIdx1 >= layoutTable[line].length || layoutTable[line][itemIdx1] == null) {
                    break;
                }
                short[] stats = new short[layoutTable[line][itemIdx1].length];
                System.arraycopy(layoutTable[line][itemIdx1], 0, stats, 0, stats.length);
                animRecords[0 * gridX + i] = stats;
                createAnim(0 * gridX + i, stats);
                animRecords[1 * gridX + i] = stats;
                animRecords[2 * gridX + i] = stats;
                short[] avatar = new short[layoutTable[line][itemIdx1 + 1].length];
                System.arraycopy(layoutTable[line][itemIdx1 + 1], 0, avatar, 0, avatar.length);
                animRecords[3 * gridX + i] = avatar;
                animRecords[4 * gridX + i] = avatar;
            }

        } else {
            // Type-206 scenes become a grid of sprite and label records placed from the header
            // record's box and alignment fields.
            mapLoaded = false;
            levelIndex2 = line;
            cellIndex = 0;
            frameBase = 0;
            frameOffset = 0;
            frameCount = 0;
            short[] header = layoutTable[line][0];
            frameRecords = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                frameRecords[i] = layoutTable[frameBase][frameOffset + i];
            }
            allocArrays(true);
            gridY = header[8];
            gridWidth = 0;
            cursorIndex2 = 0;
            if (layer == 0) {
                cursorIndex2 = 2;
            }
            // The cursor starts at 2 on layer 0 and falls back to 0 if that exceeds gridX.
            // gridWidth is how far the cursor lies past the last visible row: with gridY 2 and
            // cursor 2 it is 1.
            if (cursorIndex2 > gridX) {
                cursorIndex2 = 0;
            }
            if (cursorIndex2 > gridY - 1) {
                gridWidth = cursorIndex2 - (gridY - 1);
            }
            lastIndex = -1;
            int x = 0;
            int y = 0;
            int left = header[2];
            int top = header[3];
            int boxW = header[6];
            int boxH = header[7];
            // w is gridX times (space + rowLen) and h drops one rowLen; gridX 3, space 10 and
            // rowLen 20 give w 90 and h 70.
            int space = header[9] / 2;
            int rowLen = header[10];
            int w = 0;
            for (int i = 0; i < gridX; i++) {
                w += space + rowLen;
            }
            int h = w - rowLen;
            // header[11] aligns x to the box's left, centre or right, and header[12] aligns y to
            // top, centre or bottom.
            switch (header[11]) {
            case 0: x = left; break;
            case 1:
                x = left + boxW / 2;
                break;
            case 2:
                x = left + boxW;
                break;
            }
            switch (header[12]) {
            case 0: y = top; break;
            case 1:
                y = top + boxH / 2 - h / 2;
                break;
            case 2:
                y = top + boxH - h;
                break;
            }

            // x moves 24 right for lines up to gridX / 2 and 24 left after that, so the rows form
            // an arc; with gridX 4 the offsets are 24, 48, 72 and 48.
            for (int lines = 0; lines < gridX; lines++) {
                int numItems = frameRecords.length;
                if (lines <= gridX / 2) {
                    x += 24;
                } else {
                    x -= 24;
                }
                for (int itemNo = 0; itemNo < numItems; itemNo++) {
                    int id = gridX * itemNo + lines;
                    short[] source = frameRecords[itemNo];

                    // Sprite record built from the item's frame record
                    int spriteLen = spriteSize(205);
                    short[] sprite = new short[spriteLen + 5];
                    sprite[0] = 205;
                    sprite[1] = (short) levelIndex2;
                    sprite[2] = (short) x;
                    sprite[3] = (short) (y + space * lines);
                    sprite[4] = (short) spriteLen;
                    sprite[5] = source[5];
                    sprite[6] = -1;
                    sprite[7] = source[6];
                    sprite[8] = source[9];
                    sprite[9] = 1;
                    sprite[10] = 1;
                    sprite[11] = 0;
                    sprite[12] = 0;
                    sprite[13] = 0;
                    sprite[14] = 0;
                    sprite[15] = 0;
                    sprite[16] = 0;
                    sprite[17] = (short) id;
                    if (itemNo != numItems - 1) {
                        sprite[7] += (short) lines;
                    }
                    animRecords[gridX * itemNo + lines] = sprite;
                    createAnim(gridX * itemNo + lines, sprite);

                    // Label record placed to the right of the sprite
                    short[] headerEntry = layoutTable[levelIndex2][cellIndex];
                    int labelLen = spriteSize(204);
                    short[] label = new short[labelLen + 5];
                    label[0] = 204;
                    label[1] = (short) levelIndex2;
                    label[2] = (short) (x + 35);
                    label[3] = (short) (y + space * lines);
                    label[4] = (short) labelLen;
                    label[5] = headerEntry[6];
                    label[6] = headerEntry[9];
                    label[7] = source[13];
                    label[8] = source[14];
                    label[9] = headerEntry[13];
                    label[10] = headerEntry[14];
                    label[11] = 0;
                    label[12] = 0;
                    label[13] = 0;
                    label[14] = 0;
                    animRecords[gridX * (itemNo + numItems) + lines] = label;
                }
            }
        }
    }

    /**
     * Sizes come from cellData: a grid gets 3 actors per cell and list layouts get 1, and
     * animRecords has twice as many entries as actors.
     */
    private static void allocArrays(boolean isImageLayer) {
        if (isImageLayer) {
            int nItems = cellData.length * 3;
            int nItems2 = nItems + cellData.length * 3;
            actors = new Player[nItems];
            animRecords = new short[nItems2][];
        } else {
            int nItems = cellData.length;
            int nItems2 = nItems + cellData.length;
            actors = new Player[nItems];
            animRecords = new short[nItems2][];
        }
    }

    /**
     * Restarts the transition from phase 0 at time 0.
     */
    private static void resetCounters() {
        phaseTimeout = 0;
        phase      = 0;
    }

    /**
     * Phase 0 adds timeout until it reaches 500 and then holds in phase 1; phase 2 subtracts down
     * to 0 and then moves to phase 3. It returns false only in phase 1. At 100 per call, phase 1
     * arrives on the fifth call.
     */
    private static boolean advanceState(int timeout) {
        if (phase == 0) {
            phaseTimeout += timeout;
            if (phaseTimeout >= 500) {
                phaseTimeout  = 500;
                phase   = 1;
            }
            return true;
        } else if (phase  == 2) {
            phaseTimeout -= timeout;
            if (phaseTimeout <= 0) {
                phaseTimeout = 0;
                phase  = 3;
            }
            return true;
        } else if (phase == 3) {
            return true;
        }
        return false;
    }

    /**
     * The Player uses sprite entry[5] and is configured with sequence entry[7] only when that is
     * non-negative.
     */
    private static void createAnim(int index, short[] entry) {
        actors[index] = new Player(sprites[entry[5]], 0);
        if (entry[7] >= 0) {
            actors[index].configure(entry[7], -1);
        }
    }

}
