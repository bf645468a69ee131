/*
 * Runs the game's frame loop on a canvas and supplies fixed-point math used elsewhere. run()
 * drives each frame: repaint() plus serviceRepaints() makes paint() finish first and refresh
 * frameDelta, then run() latches the input bits gathered since the last frame, steps the cheat
 * sequence, routes input to the open dialog or to the scene through dispatchState, and sleeps to
 * hold the frame period. paint() advances the bufferA/bufferB slot counters and draws the scene,
 * dialog and debug readouts. Nearly all state is static and shared by both, and a negative
 * animTick ends the loop and destroys the MIDlet. Angles use a 256-step circle; fractions use 8.8
 * fixed point.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The instance is only needed as the Canvas that receives paint calls and as the Runnable for the
 * loop thread; helpers and state are static so other code can reach them without it.
 */
public final class Util extends Canvas implements StageTable, Runnable {
    private static int lastScene;
    public static int frameTick;
    private static int currentScreen;
    private static boolean loading;
    private static boolean blinkColor;
    public static int blinkTick;
    public static int elapsedTicks;
    private static int effectTimer;
    private static int[] defaultSeq;
    private static int[] actionSeq;
    static int[] angleTable;
    public static byte[][][] mapData;
    private static int transitionType;
    private static boolean dialogShown;
    private static boolean inputLocked;
    private static int menuType;
    private static int gotoScreen;
    private static String messageText;
    private static String pendingText;
    private static int gotoStep;
    private static boolean messageFlag;
    private static short[][][] layoutTable;
    static SpriteFrame[] sprites;
    static int cursor2;
    static int[] workValues;
    static int actionTimer;
    public static int frameCounter;
    public static boolean soundOn;
    public static int clearEffect;
    public static int health;
    public static int cursorY;
    public static int dialogVisible;
    public static int dialogX;
    private static int[] cheatCodes;
    private static int[] cheatMasks;
    private static String[] cheatNames;
    private static int cheatIndex;
    private static boolean cheatsEnabled;
    static int cheatMode;
    private static String cheatMessage;
    private static int cheatMessageTimer;
    private static boolean confirmPending;
    private static int lastX;
    private static int lastY;
    private static boolean pendingFlag;
    static int activeFlags;
    private static int keysDown;
    private static int flagsB;
    static int gaugeTarget;
    private static int holdFrames;
    private static int flagsG;
    private static int keysRaised;
    private static int comboFlag;
    private static int comboCount;
    public static SpriteFrame[] digitSprites;
    private static String currentText;
    private static int cursorCol;
    private static short[] textImage;
    private static boolean needsRedraw;
    private static int fpsFrames;
    private static int fps;
    private static long fpsTime;
    public static Graphics screenGraphics = null;
    private static Graphics currentGraphics = null;
    static boolean paused;
    static int animTick;
    private static long frameTime;
    private static boolean forceRedraw;
    private static boolean firstShow;
    private static MIDlet midlet;
    /**
     * Target frame period in milliseconds when sleepMode is negative; 62 ms caps the loop at about
     * 16 frames per second.
     */
    private static int frameDelayMs = 62;
    private long lastFrameStart;
    /**
     * Negative paces frames to frameDelayMs, 0 only yields, and a positive value sleeps exactly
     * that many milliseconds whatever the frame cost.
     */
    private static int sleepMode = -1;
    static int frameDelta;
    private static long lastPaintTime;
    private static int accumulatedTime;
    private static int blinkTimer;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static int shakeTimer;
    private static Hashtable intCache;
    /**
     * Number of slots in bufferA and bufferB that paint() steps and clearKeyStates() zeroes; both
     * arrays must hold at least this many entries.
     */
    private static int bufferSize = 25;
    static Random random;
    static int counterA;
    private static int[] sinTable;
    private static int[] expTable;
    private static int[] atanTable;
    /**
     * On the 256-step circle these hold 128 (half turn), 192 and 256; the quarter turn, 64, is
     * written as a literal in the math helpers below.
     */
    private static int quarterTurn = 128;
    private static int threeQuarterTurn = 192;
    private static int fullTurn = 256;
    /**
     * Output of lineRectIntersect: row 0 is the start point and row 1 the end point as [x, y],
     * overwritten on every call that finds a crossing.
     */
    private static int[][] intersectPoints = new int[2][2];
    private static byte[][] soundData;
    static int effectFlags = 0;
    static int[][] cachedRows = null;

    public final void run() {
        try {
            loadDefaults();
            firstShow = false;
            // Both catch blocks set animTick to -1, so any exception in the loop or in paint ends
            // the game through the cleanup after the loop.
            while (animTick >= 0) {
                if (paused) {
                    // While paused, lastFrameStart is held no later than now, so the elapsed time
                    // used for the sleep on resume is never negative.
                    lastFrameStart = Math.min(lastFrameStart, System.currentTimeMillis());
                    Thread.sleep(1L);
                    continue;
                }
                // serviceRepaints blocks until paint() has run, so the frameDelta used by the
                // logic below is the one measured by this frame's paint.
                repaint();
                serviceRepaints();

                // health is this frame's elapsed milliseconds, scaled by clearEffect as a
                // percentage when soundOn is set; 62 ms at clearEffect 50 gives 31.
                health = frameDelta;
                if (soundOn) {
                    health = (health * clearEffect) / 100;
                }

                // A pending scene switch first runs hook 3 while frameTick still holds the old
                // scene, then stores the old scene in lastScene, promotes currentScreen and sets
                // blinkColor so the entry block below runs in the same frame.
                if (loading) {
                    dispatchState(3);
                    loading = false;
                    blinkColor = true;
                    lastScene = frameTick;
                    frameTick = currentScreen;
                    currentScreen = -1;
                }

                // Scene entry: the per-scene counters are cleared before hook 0 runs, and
                // effectTimer is cleared after it, so the first update starts from zero.
                if (blinkColor) {
                    blinkColor = false;
                    blinkTick = 0;
                    elapsedTicks = 0;
                    dispatchState(0);
                    effectTimer = 0;
                }

                if (forceRedraw) {
                    Util.clearFrameState();
                }

                // comboFlag keeps the most recent set of newly reported bits, and comboCount
                // counts frames since it arrived (1 on that frame itself).
                if (activeFlags != 0) {
                    comboFlag = activeFlags;
                    comboCount = 0;
                }

                comboCount++;

                // gaugeTarget still holds last frame's flagsB here; a change restarts holdFrames
                // at -1, and while the previous value was nonzero it climbs one per frame, so a
                // steady nonzero value reads 0 one frame after it appeared.
                if (gaugeTarget != flagsB) {
                    holdFrames = -1;
                }
                if (gaugeTarget != 0) {
                    holdFrames++;
                }
                gaugeTarget = flagsB;
                // Bits that were both raised and reported this frame are left out of activeFlags
                // and removed from flagsB; the two accumulators are then emptied so the next frame
                // sees only new events.
                activeFlags = keysDown & ~(keysRaised);
                flagsG = keysRaised;
                flagsB = flagsB & ~keysRaised;
                keysDown = 0;
                keysRaised = 0;

                // Cheat code entry; completing the sequence skips the rest of the cheat input this frame
                cheatInput: {
                    // The next expected entry of cheatCodes advances the sequence; any other
                    // reported input restarts it at the first entry. Completing it flips
                    // cheatsEnabled and shows the notice for 32 paints.
                    if (isFlagSet(cheatCodes[cheatIndex])) {
                        cheatIndex++;
                        if (cheatIndex >= cheatCodes.length) {
                            if (!cheatsEnabled) {
                                cheatsEnabled = true;
                                cheatIndex = 0;
                                cheatMessage = "Open Cheat";
                                cheatMessageTimer = 32;
                            } else {
                                cheatsEnabled = false;
                                cheatMessage = "Close Cheat";
                                cheatMessageTimer = 32;
                            }
                            cheatIndex = 0;
                            break cheatInput;
                        }
                    } else if (Util.hasAnyFlag()) {
                        cheatIndex = 0;
                    }

                    // Option 0 has its own trigger bit, so the mask loop below starts at index 1.
                    if (isFlagSet(0x40000) && cheatsEnabled) {
                        toggleOption(0);
                    }

                    if (isFlagSet(0x80000) && cheatsEnabled) {
                        // Each option whose mask overlaps the latest new input bits in comboFlag
                        // is toggled, so several options can flip on one press.
                        for (int index = 0; index < cheatMasks.length; index++) {
                            if (index != 0 && (comboFlag & cheatMasks[index]) != 0) {
                                toggleOption(index);
                            }
                        }
                    }

                    // With option 0 on, these inputs pick cheatMode 1 to 4; the checks run in
                    // order, so 0x200 overrides 0x80, which overrides the 2/8 pair.
                    if (isOptionSet(0)) {
                        if (isFlagSet(2)) {
                            cheatMode = 1;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        } else if (isFlagSet(8)) {
                            cheatMode = 2;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                        if (isFlagSet(0x80)) {
                            cheatMode = 3;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                        if (isFlagSet(0x200)) {
                            cheatMode = 4;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                    }
                }

                // While a dialog is open, input goes to the dialog and the scene update hook is
                // skipped; the scene resumes in the same frame once updateTransition leaves
                // dialogShown false.
                if (dialogShown) {
                    if (menuType == 1 && !inputLocked && isFlagSet(3332)) {
                        // Alternates the two-choice selection between 0 and 1 and asks paint() to
                        // redraw the dialog.
                        gotoStep = (gotoStep + 1) % 2;
                        needsRedraw = true;
                        playSound(18);
                    }

                    // Confirming plays a sound chosen by the selection. Queued pendingText
                    // replaces the message and is rewrapped with sprite 55, keeping the dialog
                    // open; with nothing queued, transitionType 3 starts the close and inputLocked
                    // blocks further input.
                    if (isFlagSet(49184) && !inputLocked) {
                        int previousGoto = gotoScreen;
                        if (gotoStep == 0) {
                            playSound(19);
                        } else {
                            playSound(17);
                        }
                        if (pendingText != null) {
                            messageText = pendingText;
                            pendingText = null;
                            digitSprites[55].setStyle(2);
                            currentText = digitSprites[55].wrapText(messageText);
                            digitSprites[55].layoutText(currentText, null);
                            int spriteCount = SpriteFrame.spriteCount;
                        } else {
                            transitionType = 3;
                            inputLocked = true;
                        }
                    }

                    // This input closes a two-choice dialog with gotoStep 2, a value paint()
                    // treats as having no highlighted choice.
                    if (menuType == 1 && messageFlag && !inputLocked && isFlagSet(65536)) {
                        inputLocked = true;
                        transitionType = 3;
                        gotoStep = 2;
                        playSound(19);
                    }

                    Util.updateTransition();

                    if (!dialogShown) {
                        Util.clearFrameState();
                        dispatchState(1);
                        effectTimer++;
                    }
                } else {
                    dispatchState(1);
                    effectTimer++;
                }

                blinkTick++;
                elapsedTicks += frameDelta;
                Ticker.update();
                forceRedraw = false;

                long currentTimeMillis = System.currentTimeMillis();

                // Sleeps whatever remains of the frame period, at least 1 ms: a frame that took 20
                // ms at the 62 ms target sleeps 42 ms, and one that took 80 ms sleeps 1 ms.
                lastFrameStart = Math.min(lastFrameStart, currentTimeMillis);
                if (sleepMode >= 0) {
                    if (sleepMode == 0) {
                        Thread.yield();
                    } else {
                        Thread.sleep(sleepMode);
                    }
                } else {
                    Thread.sleep(Math.max(1L, frameDelayMs - (currentTimeMillis - lastFrameStart)));
                }
                lastFrameStart = System.currentTimeMillis();
            }
        } catch (Exception e) {
            animTick = -1;
        }
        // The large buffers are released before notifyDestroyed so the collector can reclaim them
        // while the MIDlet shuts down.
        bufferA = null;
        bufferB = null;
        soundData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        Graphics g = graphics;
        // firstShow is true for the length of a paint, so an overlapping call returns at once;
        // run() also clears it before its first frame.
        if (paused || firstShow) {
            return;
        }

        firstShow = true;
        // bufferA receives last paint's bufferB values, then bufferB advances: positive counts
        // climb to a cap of 126, negative ones clear to 0, and slots 18 and up are negated after
        // the increment so they last one paint. Slot 18 set to 1: bufferA reads 1, bufferB becomes
        // -2, next paint bufferA reads -2 and bufferB clears.
        for (int index = 0; index < bufferSize; index++) {
            bufferA[index] = bufferB[index];
            if (bufferB[index] != 0) {
                if (bufferB[index] < 0) {
                    bufferB[index] = 0;
                } else if (bufferB[index] < 126) {
                    if (bufferB[index] == 1) {
                        long lastTime = frameTime;
                    }
                    bufferB[index]++;
                    if (index >= 18) {
                        byte[] states = bufferB;
                        states[index] = (byte) -states[index];
                    }
                }
            }
        }

        // While shakeTimer is positive every slot is zeroed each paint; Integer.MAX_VALUE holds it
        // there indefinitely, any other value counts down by the previous paint's frameDelta.
        if (shakeTimer > 0) {
            if (shakeTimer != Integer.MAX_VALUE) {
                shakeTimer -= frameDelta;
            }
            clearKeyStates();
        }

        frameTime = System.currentTimeMillis();
        // Milliseconds since the previous paint, clamped to 0..1000 so a stall, a clock change or
        // the first paint with lastPaintTime at 0 counts as at most one second.
        frameDelta = (int) (frameTime - lastPaintTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastPaintTime = frameTime;
        accumulatedTime += frameDelta;

        int previousBlink = blinkTimer;
        int totalTime = accumulatedTime;
        blinkTimer++;

        try {
            currentGraphics = g;
            screenGraphics = g;
            Util canvas = this;

            if (!needsRedraw) {
                boolean redraw = forceRedraw;
            }

            // The dialog is drawn only when needsRedraw or forceRedraw asks for it; otherwise the
            // previous frame stays on screen untouched.
            if (dialogShown) {
                if (needsRedraw || forceRedraw) {
                    canvas.dispatchState(2);
                    // The frame width scales 240 by cursorCol/300 and is centred: cursorCol 150
                    // gives width 120 drawn from x 60.
                    int width = 240 * cursorCol / 300;
                    drawFrame(screenGraphics, (240 - width) >> 1, 0, width, 320);

                    if (menuType == 0) {
                        if (confirmPending) {
                            drawTextRow(currentText, 10, 7);
                            if (messageText.equals(formatText(310))) {
                                drawRowAt(10, 9, 0);
                            } else {
                                drawRowAt(10, 6, 0);
                            }
                            drawTextRow(formatText(305), 10, 8);
                        } else {
                            drawItem(10, 0);
                            drawTextEntry(currentText, layoutTable[10][1], textImage);
                        }
                    } else if (menuType == 1) {
                        if (frameTick == 13) {
                            drawOverlay();
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, 240, 320);
                        }

                        int screen = frameTick;
                        if (frameTick == 29 || frameTick == 31) {
                            Util.fillCache(-485486576);
                            Util.tileClipped(screenGraphics, 0, 0, 240, 320);
                        }

                        // rowY comes from layout row 2 when the second choice is selected, else
                        // row 5; the highlight bars are drawn 32 pixels tall starting 16 above it.
                        short rowY = layoutTable[10][gotoStep == 1 ? 2 : 5][3];

                        drawItem(10, 2);
                        drawItem(10, 5);
                        drawItem(10, 0);
                        drawTextEntry(currentText, layoutTable[10][1], textImage);

                        if (gotoStep != 2) {
                            Graphics target = screenGraphics;
                            int barY;
                            fillGradientSpans(21, barY = rowY - 16, 99, 32, 16711680, -65536, 8);
                            fillGradientSpans(120, barY, 98, 32, 16711680, -65536, 4);
                        }

                        drawTextRow(formatText(6), 10, 3);
                        drawTextRow(formatText(7), 10, 4);
                    }

                    // drawOverlays reads lastX, lastY and pendingFlag, so they are temporarily set
                    // for the dialog and then restored; the first argument of setPendingScreens
                    // goes back to lastY and the second to lastX.
                    int savedX = lastX;
                    int savedY = lastY;
                    boolean savedFlag = pendingFlag;
                    if (menuType == 1) {
                        if (messageFlag) {
                            setPendingScreens(2, 0, true);
                        } else {
                            setPendingScreens(-1, 0, true);
                        }
                    } else {
                        setPendingScreens(-1, 1, true);
                    }
                    drawOverlays();
                    setPendingScreens(savedY, savedX, savedFlag);
                }
            } else {
                canvas.dispatchState(2);
                drawOverlays();
            }

            // Debug readout when option 5 is set: total 2048 KB with 512 KB free shows HEAP =
            // 1536K / 2048K.
            if (isOptionSet(5)) {
                int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);

                if (digitSprites != null && digitSprites[55] != null && digitSprites[55].image != null) {
                    drawFrame(screenGraphics, 0, 0, 240, 320);
                    screenGraphics.setColor(0xFF000000);
                    fillRect(screenGraphics, 0, 0, 120, 20);
                    digitSprites[55].setStyle(0);
                    digitSprites[55].drawText(screenGraphics, new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K").toString(), 5, 5, 20);
                }
            }

            if (isOptionSet(5)) {
                fpsFrames++;
                long currentTimeMillis;
                // The rate is recomputed once more than a second has passed: 17 frames over 1020
                // ms gives 16.
                if ((currentTimeMillis = System.currentTimeMillis()) - fpsTime > 1000L) {
                    fps = 1000 * fpsFrames / (int) (currentTimeMillis - fpsTime);
                    fpsFrames = 0;
                    fpsTime = currentTimeMillis;
                }

                if (digitSprites != null && digitSprites[55] != null && digitSprites[55].image != null) {
                    drawFrame(screenGraphics, 0, 0, 240, 320);
                    screenGraphics.setColor(0xFF000000);
                    fillRect(screenGraphics, 0, 20, 80, 20);
                    digitSprites[55].setStyle(0);
                    digitSprites[55].drawText(screenGraphics, new StringBuffer().append("FPS = ").append(fps).toString(), 5, 25, 20);
                }
            }

            // The cheat notice stays for cheatMessageTimer paints (32 when set) and is dropped
            // once it reaches zero.
            if (cheatMessage != null) {
                if (cheatMessageTimer <= 0) {
                    cheatMessage = null;
                } else {
                    cheatMessageTimer--;
                    screenGraphics.setColor(0xFF000000);
                    fillRect(screenGraphics, 0, 0, 80, 20);
                    screenGraphics.setColor(-1);
                    digitSprites[55].setStyle(0);
                    digitSprites[55].drawText(screenGraphics, new StringBuffer().append(cheatMessage).append(" ").append(cheatMode).toString(), 0, 0, 20);
                }
            }
        } catch (Exception e) {
            animTick = -1;
        }

        // Releases the guard so the next paint can draw.
        firstShow = false;
    }

    /**
     * Any existing entry for the key is removed before the new boxed value is stored, so the table
     * keeps one value per key.
     */
    private static void setCacheValue(int key, int value) {
        Integer integer = new Integer(key);
        Hashtable cache;
        if ((Integer) (cache = intCache).get(integer) != null) {
            cache.remove(integer);
        }
        cache.put(integer, new Integer(value));
    }

    /**
     * Zeroes both slot arrays so no slot reports a count until it is set again; does nothing
     * before they are allocated.
     */
    private static void clearKeyStates() {
        if (bufferA != null && bufferB != null) {
            for (int index = 0; index < bufferSize; index++) {
                bufferA[index] = 0;
                bufferB[index] = 0;
            }
        }
    }

    public static boolean isKeyDown6() {
        // True only on the one paint after slot 6 was set to 1, since the next paint copies a
        // count of 2 into bufferA.
        if (bufferA[6] == 1) {
            return true;
        }
        return false;
    }

    static void resetHook() {
    }

    static void clearHook() {
    }

    // Rounds an 8.8 fixed-point value to an integer
    static int roundFixed(int value) {
        // Adding half of 256 before the arithmetic shift rounds half up: 384 (1.5) gives 2 and
        // -384 gives -1.
        return value + 128 >> 8;
    }

    /**
     * With max above min the result lies between min inclusive and max exclusive, e.g. min 3, max
     * 7 gives value % 4 plus 3, so 3 to 6; equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }

    // Sine lookup for a 256-step circle, using the first-quadrant table
    static int sinFixed(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        int phase;
        // Negative angles are mirrored first, so the result is even in the angle. The table is
        // read at 0..64: phase p gives table[p] up to 64, -table[128-p] below 128, -table[p-128]
        // up to 192 and table[256-p] above, the sign pattern of a cosine on this circle.
        if ((phase = (angle & fullTurn - 1)) <= 64) {
            return sinTable[phase];
        }

        if (phase < quarterTurn) {
            final int offset = quarterTurn - phase;
            return -sinTable[offset];
        }

        if (phase <= threeQuarterTurn) {
            final int offset = phase - quarterTurn;
            return -sinTable[offset];
        }

        final int offset = fullTurn - phase;
        return sinTable[offset];
    }

    /**
     * Returns the 8.8 ratio of sinFixed(64 - angle) to sinFixed(angle), or Integer.MAX_VALUE when
     * the divisor is zero; searchAngle needs this ratio to grow as the angle rises over its range.
     */
    private static int cotFixed(int angle) {
        int sine;
        if ((sine = sinFixed(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (sinFixed(64 - angle) << 8) / sine;
    }

    // Binary search for the angle whose cotangent matches the target
    private static int searchAngle(int low, int high, int target) {
        int steps = 0;
        // Halves the interval while more than one step remains, about six passes for 0..64, then
        // picks high if its ratio already reaches the target, else low.
        for (steps = 0; low + 1 < high; ) {
            final int mid;
            if (target > cotFixed(mid = (low + high) >> 1)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (target >= cotFixed(high)) {
            return high;
        }
        return low;
    }

    static int atan2Fixed(int x, int y) {
        // Built once on first use: entry i (0..256) is the angle in 0..64 whose ratio from
        // cotFixed is closest to i, i.e. the angle for minor/major side ratio i/256.
        if (atanTable == null) {
            atanTable = new int[257];
            for (int index = 0; index < 257; index++) {
                atanTable[index] = ((index > 0) ? searchAngle(0, 64, (index << 8) / 256) : ((index == 0) ? 0 : searchAngle(threeQuarterTurn, fullTurn, (index << 8) / 256)));
            }
        }
        // Points on the y axis map straight to 64 or 192, and the origin to 0, avoiding a division
        // by zero below.
        if (x == 0) {
            if (y > 0) {
                return 64;
            } else if (y == 0) {
                return 0;
            } else {
                return threeQuarterTurn;
            }
        } else if (x > 0) {
            // The smaller side divided by the larger keeps the table index within 0..256, and each
            // octant mirrors or offsets the table angle; x 100, y 50 reads entry 128 directly.
            if (y >= 0) {
                if (x >= y) {
                    return atanTable[(y << 8) / x];
                } else {
                    return 64 - atanTable[(x << 8) / y];
                }
            } else {
                final int negY = -y;
                if (x >= negY) {
                    return fullTurn - atanTable[(negY << 8) / x];
                } else {
                    return threeQuarterTurn + atanTable[(x << 8) / negY];
                }
            }
        } else {
            final int negX = -x;
            if (y >= 0) {
                if (negX >= y) {
                    return quarterTurn - atanTable[(y << 8) / negX];
                } else {
                    return 64 + atanTable[(negX << 8) / y];
                }
            }
            final int negY = -y;
            if (negX >= negY) {
                return quarterTurn + atanTable[(negY << 8) / negX];
            } else {
                return threeQuarterTurn - atanTable[(negX << 8) / negY];
            }
        }
    }

    static int logFixed(int value) {
        // Picks an even shift that brings value into the 64..255 table range, or uses it directly
        // below 256, and shifts the result by half as many bits the other way relative to the >>8
        // case: each two input bits cost one output bit, the scaling of a square root. Value 1000
        // reads entry 250 shifted right by 3; negative input returns 0.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return expTable[value >> 24] << 8;
                    } else {
                        return expTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    return expTable[value >> 20] << 6;
                } else {
                    return expTable[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return expTable[value >> 16] << 4;
                } else {
                    return expTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return expTable[value >> 12] << 2;
            } else {
                return expTable[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return expTable[value >> 8];
                } else {
                    return expTable[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return expTable[value >> 4] >> 2;
            } else {
                return expTable[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return expTable[value] >> 4;
        } else {
            return 0;
        }
    }

    // Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4); stores the crossing y in counterA
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The first checks compare the two segments' bounding boxes and return 0 at once when they
        // cannot overlap; x2 and y2 are reused for the smaller x and larger y of the first
        // segment.
        long dxA = x2 - x1;
        long negDxB = x3 - x4;
        int maxX;
        if (dxA < 0) {
            maxX = x1;
        } else {
            maxX = x2;
            x2 = x1;
        }
        if (negDxB > 0) {
            if (maxX < x4 || x3 < x2) {
                return 0;
            }
        } else {
            if (maxX < x3 || x4 < x2) {
                return 0;
            }
        }
        long dyA = y2 - y1;
        long negDyB = y3 - y4;
        int minY;
        if (dyA < 0) {
            minY = y2;
            y2 = y1;
        } else {
            minY = y1;
        }
        if (negDyB > 0) {
            if (y2 < y4 || y3 < minY) {
                return 0;
            }
        } else {
            if (y2 < y3 || y4 < minY) {
                return 0;
            }
        }
        // numeratorA over denominator is the crossing's position along the first segment and
        // numeratorB over denominator its position along the second; both must lie between 0 and
        // 1, tested in the sign of the denominator.
        long dxStart = x1 - x3;
        long dyStart = y1 - y3;
        long numeratorA = negDyB * dxStart - negDxB * dyStart;
        long denominator;
        if ((denominator = dyA * negDxB - dxA * negDyB) > 0) {
            if (numeratorA < 0 || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0 || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = dxA * dyStart - dyA * dxStart;
        if (denominator > 0) {
            if (numeratorB < 0 || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0 || numeratorB < denominator) {
            return 0;
        }
        // Parallel segments whose boxes overlap return -1 without setting counterA.
        if (denominator == 0) {
            return -1;
        }
        long scaled;
        // Half the denominator is added with the quotient's sign so the division rounds to
        // nearest. Segments (0,0)-(10,10) and (0,10)-(10,0): numeratorA -100, denominator -200, so
        // counterA = 0 + (-1000 - 100) / -200 = 5.
        long half = (((scaled = numeratorA * dyA) ^ denominator) >= 0 ? 1 : 0) != 0 ? (denominator >> 1) : (-denominator >> 1);
        counterA = (int) (y1 + (scaled + half) / denominator);
        return 1;
    }

    /**
     * Multiplies an 8.8 value by a factor and rounds; the long product avoids overflow, e.g. 384
     * (1.5) times 512 (2.0) gives 768 (3.0).
     */
    private static int mulFixed(final int value, final int factor) {
        return (int) (((long) value * factor + 128) >> 8);
    }

    /**
     * Scales the dividend by 512, then adds 1 and halves, giving value*256/divisor rounded;
     * divFixed(1, 2) is (256 + 1) >> 1 = 128, i.e. 0.5. A zero divisor throws, which
     * lineRectIntersect avoids by testing vertical lines first.
     */
    private static int divFixed(final int value, final int divisor) {
        return (int) (((((long) value) << 8) << 1) / divisor + 1) >> 1;
    }

    // Clips the line through (x1,y1)-(x2,y2) to the rectangle; results go to intersectPoints
    static int lineRectIntersect(final int x1, final int y1, final int x2, final int y2, final int rectX, final int rectY, final int rectW, final int rectH) {
        final int right = rectX + rectW;
        final int bottom = rectY + rectH;
        int startX, startY, endX, endY;
        // A vertical line inside the horizontal span crosses the full rectangle height; one
        // outside returns 0.
        if (x1 - x2 == 0) {
            if (x2 < rectX || x2 > right) {
                return 0;
            } else {
                startX = x2;
                startY = rectY;
                endX = startX;
                endY = bottom;
            }
        } else {
            int slope;
            // Slope is dy/dx in 8.8, so |dy/dx| below 1/512 rounds to 0 and the line is treated as
            // horizontal at y2.
            if ((slope = divFixed(y1 - y2, x1 - x2)) == 0) {
                if (y2 < rectY || y2 > bottom) {
                    return 0;
                } else {
                    startX = rectX;
                    endY = (startY = y2);
                    endX = right;
                }
            } else {
                // The intercept is in whole units because mulFixed of an 8.8 slope and an integer
                // yields an integer. Each end is evaluated at a vertical edge and, if outside the
                // rectangle, moved to the nearer horizontal edge with x solved from the line; an x
                // still outside returns 0. Points (0,0)-(10,5) against 0,0,20,20: slope 128,
                // intercept 0, giving (0,0) and (20,10).
                final int intercept = -mulFixed(slope, x2) + y2;
                if ((startY = mulFixed(slope, startX = rectX) + intercept) < rectY || startY > bottom) {
                    startY = (startY < rectY) ? rectY : bottom;
                    if ((startX = divFixed(intercept - startY, -slope)) < rectX || startX > right) {
                        return 0;
                    }
                }
                if ((endY = mulFixed(slope, endX = right) + intercept) < rectY || endY > bottom) {
                    endY = (endY < rectY) ? rectY : bottom;
                    if ((endX = divFixed(intercept - endY, -slope)) < rectX || endX > right) {
                        return 0;
                    }
                }
            }
        }
        Util.intersectPoints[0][0] = startX;
        Util.intersectPoints[0][1] = startY;
        Util.intersectPoints[1][0] = endX;
        Util.intersectPoints[1][1] = endY;
        // Returns 2 when both ends coincide, a line touching only a corner, and 4 for a proper
        // segment.
        if (startX == endX && startY == endY) {
            return 2;
        }
        return 4;
    }
}
