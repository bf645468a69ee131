/*
 * A full-screen MIDP canvas that also runs the game loop, keeping nearly all game-wide state in
 * static fields that other classes read directly. The constructor must run first: it makes this
 * canvas current, builds the key-code lookup tables and allocates one sprite pool for every row of
 * the seven pack tables; startGame then seeds the random generator and starts the thread, while
 * hideNotify and showNotify pause and resume around system interruptions. Sprite pools use one
 * global numbering in which fontPack, pool1, pool2, guiPack, pool4, pool5 and pool6 follow each
 * other, so a row's global ID is its row index plus the lengths of all earlier packs. The flash
 * and pulse helpers share Entity.timers[0] as one countdown, so starting one restarts the other.
 * drawRotatedSprite renders an entity's frame off screen and refills its opaque pixels with
 * samples of a background pixel array.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Util extends Canvas implements StageTable, Runnable
{
    private static int lastScene;
    public static int frameTick;
    private static int currentScreen;
    private static boolean loading;
    private static boolean blinkColor;
    public static int fadeLevel;
    public static int elapsedTicks;
    private static int expDivisor;
    private static int effectTimer;
    private static int blinkTimer;
    private static int[] layoutTable;
    private static int[] offsetTable;
    static int[] angleTable;
    static int animTick2;
    static int[] stateTable;
    static int effectFlags;
    static boolean dirty;
    static boolean dirty2;
    public static int dialogY;
    public static boolean soundOn;
    public static int ammo;
    public static int frameCounter;
    public static int menuIndex;
    public static int menuCount;
    public static int selectedIndex;
    public static int gameMode;
    public static String messageText;
    static int levelIndex;
    public static SpriteFrame[] layers;
    static int activeFlags;
    private static int keysDown;
    private static int holdFrames;
    static int gaugeTarget;
    private static int lastKey;
    private static int flagsG;
    private static int keysRaised;
    private static int comboFlag;
    private static int comboCount;
    public static SpriteFrame[] digitSprites;
    private static Image buffer;
    private static byte[] keyTableDefault;
    private static byte[] keyTable2;
    private static byte[] keyTable4;
    private static byte[] keyTable5;
    private static byte[] keyTable7;
    private static byte[] keyTable8;
    private static byte[] keyTable9;
    private static byte[] keyTable11;
    private static byte[][] fontPack;
    private static byte[][] pool1;
    private static byte[][] pool2;
    private static byte[][] guiPack;
    private static byte[][] pool4;
    private static byte[][] pool5;
    private static byte[][] pool6;
    private static String currentKeyTag;
    public static Graphics graphics = null;  //  graphic object to be used by this canvas
    static boolean paused;
    static int animTick;
    private static long frameTime;
    private static boolean forceRedraw;
    /**
     * Default size, which startGame resets before each start and sizeChanged overwrites with the
     * size the platform reports.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;
    private static boolean firstShow;
    private static MIDlet midlet;
    private long lastFrameStart;
    private static long lastPaintTime;
    private static Util instance;
    private static byte[] bufferA;
    private static byte[] bufferB;
    /**
     * Keyed by Canvas key codes; filled in the constructor and by setCacheValue.
     */
    private static Hashtable intCache;
    private static Hashtable codeToKey;
    /**
     * Length of the two byte buffers that startGame allocates again on each start.
     */
    private static int bufferSize = 25;
    static Random random;
    static int tickCount = 0;

    /**
     * Check if the player has a specific active item flag.
     *
     * @param code flag bit to check
     * @return true if flag is set
     */
    public static boolean hasFlag(int code) {
        // A nonzero result from any shared bit counts, so a mask with several bits is true if at
        // least one of them is set in activeFlags.
        return (Util.activeFlags & code) != 0;
    }

    /**
     * Check if the player has a specific global item flag.
     *
     * @param code flag bit to check
     * @return true if flag is set
     */
    public static boolean hasFlagG(int code) {
        return (Util.flagsG & code) != 0;
    }

    /**
     * Check if a combo flag is active (within 5 hits).
     *
     * @param code flag bit to check
     * @return true if combo is valid
     */
    public static boolean isComboFlag(int code) {
        // All three must hold: the bit is set, activeFlags equals comboFlag exactly (no other
        // flags held), and comboCount is below 5; for example activeFlags 4, comboFlag 4 and
        // comboCount 4 gives true, while comboCount 5 gives false.
        return (Util.activeFlags & code) != 0 && Util.activeFlags == Util.comboFlag && Util.comboCount < 5;
    }

    /**
     * Check if any active item flags are set.
     *
     * @return true if at least one flag set
     */
    public static boolean hasActiveFlags() {
        return Util.activeFlags != 0;
    }

    /**
     * Get lowest set active flag bit.
     *
     * @return flag bit value or -1 if none
     */
    private static int lowestFlagBit() {
        // Only bits 0 to 19 are checked; for activeFlags 12 (bits 2 and 3) the loop returns 4, and
        // a flag above bit 19 alone gives -1.
        for (int i = 0; i < 20; i++) {
            if ((Util.activeFlags & (1 << i)) != 0) {
                return 1 << i;
            }
        }
        return -1;
    }

    /**
     * Reset all flags and key state, clear hold frames and timers.
     *
     * @return void
     */
    public static void clearAllFlags() {
        // lastKey -1 means no key is remembered; comboFlag and comboCount are left as they are.
        Util.holdFrames = 0;
        Util.gaugeTarget = 0;
        Util.activeFlags = 0;
        Util.flagsG = 0;
        Util.keysDown = 0;
        Util.keysRaised = 0;
        Util.lastKey = -1;
    }

    /**
     * Clear specific flag bits from active and global flags.
     *
     * @param mask bit mask to clear
     * @return void
     */
    public static void clearFlagBits(int mask) {
        // flagsG keeps its bits; only gaugeTarget and activeFlags lose the masked bits.
        Util.gaugeTarget &= ~mask;
        Util.activeFlags &= ~mask;
    }

    /**
     * Constructor initializing the canvas and game environment.
     *
     * @param pThis The current MIDlet instance
     * @param midlet The current Display instance
     */
    Util(Object pThis, Object midlet) {
        super();
        // The static instance is set before anything else, so static helpers can reach the canvas
        // as soon as construction starts.
        Util.instance = this;
        // -1 marks the game thread as not yet started; startGame checks it to avoid starting a
        // second thread.
        Util.animTick = -1;
        Util.firstShow = true;
        Util.midlet = (MIDlet) pThis;
        Util.display = (Display) midlet;
        // Runs after display is assigned, so the canvas really becomes current; the null check in
        // applyFullScreen covers calls made before that.
        applyFullScreen();

        Util.codeToKey = new Hashtable();
        Util.intCache = new Hashtable();
        // The keys 48 to 57, 42 and 35 are the Canvas codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
        // KEY_POUND; the negative codes are device-specific.
        Util.intCache.put(new Integer(48), new Integer(6));
        Util.intCache.put(new Integer(49), new Integer(7));
        Util.intCache.put(new Integer(50), new Integer(1));
        Util.intCache.put(new Integer(51), new Integer(9));
        Util.intCache.put(new Integer(52), new Integer(3));
        Util.intCache.put(new Integer(53), new Integer(5));
        Util.intCache.put(new Integer(54), new Integer(4));
        Util.intCache.put(new Integer(55), new Integer(13));
        Util.intCache.put(new Integer(56), new Integer(2));
        Util.intCache.put(new Integer(57), new Integer(15));
        Util.intCache.put(new Integer(35), new Integer(17));
        Util.intCache.put(new Integer(42), new Integer(16));
        Util.intCache.put(new Integer(-6), new Integer(18));
        Util.intCache.put(new Integer(-7), new Integer(19));
        Util.intCache.put(new Integer(-8), new Integer(24));

        // A second table for five negative key codes, kept apart from intCache.
        Util.codeToKey.put(new Integer(-5), new Integer(5));
        Util.codeToKey.put(new Integer(-1), new Integer(1));
        Util.codeToKey.put(new Integer(-2), new Integer(2));
        Util.codeToKey.put(new Integer(-3), new Integer(3));
        Util.codeToKey.put(new Integer(-4), new Integer(4));

        // Both timestamps start at the same instant, so the first frame does not measure time
        // spent loading.
        Util.lastPaintTime = System.currentTimeMillis();
        this.lastFrameStart = Util.lastPaintTime;
        // Called after the digit entries above, for keys 2, 4, 6, 8 and 5.
        Util.setCacheValue(50, 8);
        Util.setCacheValue(52, 10);
        Util.setCacheValue(54, 12);
        Util.setCacheValue(56, 14);
        Util.setCacheValue(53, 11);
        // Every pack array must already be set here, because the total of their lengths sizes the
        // pool table that the global ID scheme indexes.
        SpriteFrame.allocatePools(Util.fontPack.length + Util.pool1.length + Util.pool2.length
                + Util.guiPack.length + Util.pool4.length + Util.pool5.length + Util.pool6.length);
        frameTick = 1;
        lastScene = -1;
        currentScreen = -1;
        loading = false;
        blinkColor = true;
        fadeLevel = 0;
        elapsedTicks = 0;
    }

    public final void hideNotify() {
        pauseGame();
        // State 5 is dispatched after the game is paused and before sound stops; held keys and
        // flags are dropped so nothing stays pressed while hidden.
        dispatchState(5);
        Player.stopAll();
        clearAllFlags();
    }

    public final void showNotify() {
        // resumeGame runs before state 4 is dispatched, so timers have been reset when the state
        // handler runs.
        resumeGame();
        dispatchState(4);
        clearAllFlags();
    }

    /**
     * Setup flash frozen screen
     *
     * @param none
     * @return void
     */
    static void stopFlash() {
        // Sets state flag 1 and attribute 524288 on the player, on type 11 entities and on type 16
        // entities whose params[7] is 101; 1048576 is added only to flagged type 11 entities and a
        // flagged player.
        Entity.setStateFlag(1);
        for (int i = 0; i < Entity.pendingCount; i++) {
            Entity entity;
            if ((entity = Entity.pendingList[i]).type == 11) {
                entity.setAttribute(524288);
                if (entity.isFlagged()) {
                    entity.setAttribute(1048576);
                }
            } else if (entity.type == 16 && entity.params[7] == 101) {
                entity.setAttribute(524288);
            }
        }
        Player2.current.setAttribute(524288);
        if (Player2.current.isFlagged()) {
            Player2.current.setAttribute(1048576);
        }
        // -1 keeps updateFlash from doing anything until startFlash loads a new count.
        Entity.timers[0] = -1;
    }

    /**
     * Reset value of time count to 4
     *
     * @param none
     * @return void
     */
    static void startFlash() {
        // With 4 loaded, four updateFlash calls count down 4 to 0 and the fifth call clears the
        // effect.
        Entity.timers[0] = 4;
    }

    /**
     * Setup update screen flash
     *
     * @param none
     * @return void
     */
    static void updateFlash() {
        // Counting calls return early, so the clearing below runs only once the count sits at
        // exactly 0.
        if (Entity.timers[0] > 0) {
            Entity.timers[0]--;
            return;
        }
        // The count stays at 0, so each later call clears the attributes again until the timer is
        // set anew; a negative count does nothing.
        if (Entity.timers[0] == 0) {
            Entity.clearStateFlag(1);
            for (int i = 0; i < Entity.pendingCount; i++) {
                Entity entity;
                // Only type 11 entities lose their attributes here; type 16 entities are not
                // touched by this loop.
                if ((entity = Entity.pendingList[i]).type == 11) {
                    entity.clearAttribute(524288);
                    entity.clearAttribute(1048576);
                }
            }
            Player2.current.clearAttribute(524288);
            Player2.current.clearAttribute(1048576);
        }
    }

    /**
     * Setup color drawing flash
     *
     * @param none
     * @return color to draw with
     */
    private static int flashColor() {
        // The color alternates every tick: odd counts give 0, even counts give 16711680; a
        // negative count such as -1 gives -1 % 2 = -1 and so the second color.
        if (Entity.timers[0] % 2 > 0) {
            return 0;
        } else {
            return 16711680;
        }
    }

    /**
     * Reset value of time count to 15 and set invincible for Player
     *
     * @param none
     * @return void
     */
    static void startPulse() {
        // Shares the flash timer, so a pulse replaces any running flash count.
        Entity.timers[0] = 15;
        setInvincible(true);
    }

    /**
     * Clear damage state
     *
     * @param none
     * @return void
     */
    static void stopPulse() {
        setInvincible(false);
    }

    /**
     * Setup pulse visible for Player
     *
     * @param none
     * @return boolean
     */
    private static boolean flashVisible() {
        // Counts above 6 are treated as 0, so the sprite stays visible at first; from 6 down it
        // hides on odd counts, e.g. 15 to 7 visible, 6 visible, 5 hidden, 4 visible; a negative
        // count gives a negative remainder and stays visible.
        int i = Entity.timers[0] <= 6 ? Entity.timers[0] : 0;
        if (i % 2 > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Setup updating counter flash screen/pulse screen
     *
     * @param none
     * @return void
     */
    static void tickFlash() {
        if (Entity.timers[0] > 0) {
            Entity.timers[0]--;
        }
    }

    /**
     * Set invincible state for player
     *
     * @param invincible true/ false state for invincible
     * @return void
     */
    private static void setInvincible(boolean invincible) {
        // Attribute 0x10000000 is toggled for entity types 0, 3, 26 and 30; state flag 256 follows
        // the player's setting.
        for (int i = 0; i < Entity.pendingCount; ++i) {
            final Entity entity;
            if ((entity = Entity.pendingList[i]).type == 0
                    || entity.type == 26
                    || entity.type == 30
                    || entity.type == 3) {
                if (invincible) {
                    entity.setAttribute(0x10000000);
                } else {
                    entity.clearAttribute(0x10000000);
                }
            }
        }
        if (invincible) {
            Player2.current.setAttribute(0x10000000);
            Entity.setStateFlag(256);
        } else {
            Player2.current.clearAttribute(0x10000000);
            Entity.clearStateFlag(256);
        }
    }

    /**
     * Setup rotation SpriteFrame for pulling Entity drawable
     *
     * @param g Graphics to draw
     * @param e Entity to draw
     * @param pixels pixel data of background
     * @param offset offset start
     * @param scanlength length to scan
     * @param imgwidth length of image width
     * @return void
     */
    public static void drawRotatedSprite(Graphics g, Entity e, int[] pixels, int offset, int scanlength, int imgwidth) {
        SpriteFrame spriteFrame;
        // Frame and offset lookups are both keyed by tileY then tileX, so the same pair picks the
        // frame and its offset.
        int n3 = (spriteFrame = e.sprite).frameAt(e.tileY, e.tileX);
        int frameWidth = spriteFrame.frameWidth(n3);
        int frameHeight = spriteFrame.frameHeight(n3);

        int x = spriteFrame.offsetX(e.tileY, e.tileX);
        int y = spriteFrame.offsetY(e.tileY, e.tileX);
        // Flag bit 0 mirrors horizontally and bit 1 vertically; the offset flips sign, and the
        // frame's edge moves to the far side by subtracting its size.
        if ((e.flags & 0x1) != 0x0) {
            x = -x;
        }
        if ((e.flags & 0x2) != 0x0) {
            y = -y;
        }

        int left = spriteFrame.left(n3);
        int top = spriteFrame.top(n3);
        if ((e.flags & 0x1) != 0x0) {
            left = -left - frameWidth;
        }
        if ((e.flags & 0x2) != 0x0) {
            top = -top - frameHeight;
        }

        int rgbData[];
        {
            int frameCount2 = spriteFrame.frameCount();
            final int flags9 = e.flags;
            Object rgbBuffer = null;
            final SpriteFrame spriteFrame2 = spriteFrame;
            boolean hasKey = false;
            int width = spriteFrame2.frameWidth(n3);
            int height = spriteFrame2.frameHeight(n3);
            int left3 = spriteFrame2.left(n3);
            int top3 = spriteFrame2.top(n3);
            // The buffer is reused when one of the two size tests passes, grown in one dimension
            // if needed, and created at exactly the frame size otherwise.
            if (buffer != null && (buffer.getHeight() >= width || buffer.getWidth() >= height)) {
                if (buffer.getWidth() < width) {
                    // The width of the current buffer is too small
                    Util.buffer = Image.createImage(width, buffer.getHeight());
                } else if (buffer.getHeight() < height) {
                    // The height of the current buffer is too small
                    buffer = Image.createImage(buffer.getWidth(), height);
                }
            } else {
                buffer = Image.createImage(width, height);
            }
            // Adjust offsets according to flip/rotate flags
            if ((flags9 & 1) != 0) {
                left3 = -left3 - width;
            }
            if ((flags9 & 2) != 0) {
                top3 = -top3 - height;
            }
            // Bit 2 swaps the axes: the new left comes from the mirrored top and the old left
            // becomes the top.
            if ((flags9 & 4) != 0) {
                final int n16 = left3;
                left3 = -top3 - height;
                top3 = n16;
            }
            // Negated edges give the paint position that puts the frame's top-left corner at the
            // buffer origin.
            int n17 = -left3;
            int n18 = -top3;

            // Effect 13 scales size and origin by percent; with width 20 and scaleX 150 the width
            // becomes 20 * 150 / 100 = 30.
            if (hasEffect(13)) {
                final int scaleX = Util.getScaleX();
                final int scaleY = Util.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
                n17 = n17 * scaleX / 100;
                n18 = n18 * scaleY / 100;
            }
            // The pixel array covers the whole buffer, not just the frame, so it can hold what
            // getImageRgb writes for a buffer grown larger by an earlier call.
            int n19 = buffer.getWidth() * buffer.getHeight();
            if (width != 0 && height != 0) {
                final int[] array4 = new int[n19];
                final int frameCount3 = spriteFrame2.frameCount();
                spriteFrame2.selectFrame(frameCount2);
                int flags10 = flags9;
                // With bit 2 set the frame is drawn turned, so width and height are swapped before
                // filling and reading back.
                if ((flags9 & 4) != 0x0) {
                    final int n20 = width;
                    width = height;
                    height = n20;
                }
                final Image image;
                final Graphics graphics2 = (image = buffer).getGraphics();

                // The fill value -65281 has the same low 24 bits as 16711935, so every buffer
                // pixel the frame does not cover is found by the key test below.
                graphics2.setColor(-65281);
                graphics2.fillRect(0, 0, width, height);
                if ((flags9 & 0x4) != 0x0) {
                    final int width2 = width;
                    // While a turned frame paints, SpriteFrame's view size is narrowed to the
                    // swapped frame size.
                    SpriteFrame.viewHeight = height;
                    SpriteFrame.viewWidth = width2;
                }
                spriteFrame2.paintFrame(graphics2, n3, n17, n18, flags10, 0, 0);
                if ((flags9 & 0x4) != 0x0) {
                    // The view size is set back to fixed values afterwards, not to whatever it
                    // held before the call.
                    SpriteFrame.viewHeight = 240;
                    SpriteFrame.viewWidth = 320;
                }
                getImageRgb(image, array4, width, width, height);
                // getDisplayColor gives the value the device actually stores for the key, so the
                // test still matches on screens with fewer colors.
                final int displayColor = graphics.getDisplayColor(16711935);
                int n21 = n19;
                while (n21 > 0) {
                    n21--;
                    // Matching pixels become 16711935, whose alpha byte is 0, so the loop below
                    // sees them as transparent and leaves them untouched.
                    if ((array4[n21] & 16777215) == displayColor) {
                        array4[n21] = 16711935;
                        hasKey = true;
                    }
                }
                // Records for SpriteFrame whether any key pixel was found in this frame.
                SpriteFrame.hasKeyColour = hasKey;
                spriteFrame2.selectFrame(frameCount3);
                rgbData = array4;
            } else {
                rgbData = null;
            }
        }
        if (rgbData == null) {
            return;
        }

        // Background sampling starts at row offset: with offset 10 and scanlength 240 it begins at
        // index 2400, and maxPos is one past the last pixel.
        final int pos = offset * scanlength;
        final int maxPos = scanlength * imgwidth;
        // The frame's pixels are walked from last to first while the background index walks
        // forward, so the sampled background lands reversed in both axes.
        int rIndex = frameWidth * frameHeight - 1;

        // Fill rGB array ----------------------
        int cnt = pos;
        for (int p = 0; p < frameHeight; p++) {
            for (int q = 0; q < frameWidth; q++) {
                // Only the alpha byte is tested; the key pixels set to 16711935 have alpha 0 and
                // stay transparent.
                int s = rgbData[rIndex] & 0xFF000000;
                if (s != 0) {
                    // Replace opaque pixels with the background color at fixed alpha
                    rgbData[rIndex] = pixels[cnt] & 0x00FFFFFF | 0xCC000000;
                }
                rIndex--;
                cnt++;
                // Running off the end of the background wraps to index 0 rather than failing with
                // an array error.
                if (cnt >= maxPos) {
                    cnt = 0;
                }
            }
            // Skips the rest of the background row so the next frame row samples the row below;
            // the wrap test also resets if a full row would not fit.
            cnt += scanlength - frameWidth;
            if (cnt + frameWidth >= maxPos) {
                cnt = 0;
            }
        }
        // Draw RGB array ---------------------------------------
        int rX = e.x + x + left;
        int rY = e.y + y + top;
        int rWidth = frameWidth;
        int rHeight = frameHeight;
        drawRgb(g, rgbData, rWidth, rX, rY, rWidth,
                rHeight, true, 0);
    }

    /**
     * Find the row whose first value equals the key
     *
     * @param key byte key to search in table
     * @param values rows to check
     * @return index if found; otherwise -1
     */
    private static int findIndexByKey(byte key, int[][] values) {
        // Only column 0 of each row is compared with the key; the first match wins.
        for (int i = 0; i < values.length; i++) {
            if (values[i][0] == key) {
                return i; // found
            }
        }
        return -1; // not found
    }

    /**
     * Check whether the table selected by the current key tag contains a value
     *
     * @param n integer value to search in table
     * @return true: Integer found; false: Integer not found
     */
    private static boolean containsInPool(int n) {
        // The default table is used when the tag matches none of the listed values; later matches
        // overwrite earlier ones.
        byte[] levelData = Util.keyTableDefault;
        if (Util.currentKeyTag == "/2") {
            levelData = Util.keyTable2;
        }
        if (Util.currentKeyTag == "/4") {
            levelData = Util.keyTable4;
        }
        if (Util.currentKeyTag == "/5") {
            levelData = Util.keyTable5;
        }
        if (Util.currentKeyTag == "/7") {
            levelData = Util.keyTable7;
        }
        if (Util.currentKeyTag == "/8") {
            levelData = Util.keyTable8;
        }
        if (Util.currentKeyTag == "/9") {
            levelData = Util.keyTable9;
        }
        if (Util.currentKeyTag == "/11") {
            levelData = Util.keyTable11;
        }
        // Each byte is widened to int before comparing, so n must lie in -128 to 127 to ever
        // match.
        for (int i = 0; i < levelData.length; i++) {
            if (levelData[i] == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Send signal to load pool data
     *
     * @param none
     * @return void
     */
    private static void loadPools() {
        int poolID = 0;

        // load special effects
        for (byte i = 0; i < 50; i++) {
            // Empty sprite slots and ids with no row for this level are skipped, leaving their
            // pools untouched.
            if (digitSprites[i] == null) {
                continue;
            }
            poolID = lookupIndex(Util.pool2, i);
            if (poolID == -1) {
                continue;
            }
            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length);

            // Old frames are freed before loading so a reload replaces them instead of keeping
            // both.
            if ((digitSprites[i]).frameList != null) {
                for (int j = 0; j < (digitSprites[i]).count; j++) {
                    (digitSprites[i]).freeFrame(j);
                }
            }
            // The value column of the matching pool2 row is passed with the global pool ID to load
            // the frames.
            SpriteFrame.loadFrames(poolID + Util.fontPack.length + Util.pool1.length, lookupValue(Util.pool2, i));
            (digitSprites[i]).assignPool(poolID + Util.fontPack.length + Util.pool1.length);
        }
        // Levels 0 and 1 take their layers from pool4; levels 2 and 8 from pool5; levels 5 and 7
        // from pool6; any other level loads no layers here.
        if (levelIndex == 0 || levelIndex == 1) {
            for (byte i = 0; i < 4; i++) {
                if (Util.layers[i] == null) {
                    continue;
                }
                poolID = lookupIndex(Util.pool4, i);
                if (poolID == -1) {
                    continue;
                }
                // pool4 IDs start after fontPack, pool1, pool2 and guiPack; for example with
                // lengths 4, 1, 50 and 10, row 2 gets global ID 67.
                SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                        + Util.pool2.length + Util.guiPack.length);

                if ((Util.layers[i]).frameList != null) {
                    for (int j = 0; j < (Util.layers[i]).count; j++) {
                        (Util.layers[i]).freeFrame(j);
                    }
                }
                SpriteFrame.loadFrames(poolID + Util.fontPack.length + Util.pool1.length
                        + Util.pool2.length + Util.guiPack.length, lookupValue(Util.pool4, i));
                (Util.layers[i]).assignPool(poolID + Util.fontPack.length + Util.pool1.length
                        + Util.pool2.length + Util.guiPack.length);
            }
        }
        if (levelIndex == 2 || levelIndex == 8) {
            {
                for (byte i = 0; i < 4; i++) {
                    if (Util.layers[i] == null) {
                        continue;
                    }
                    poolID = lookupIndex(Util.pool5, i);
                    if (poolID == -1) {
                        continue;
                    }
                    // pool5 rows are numbered after pool4 as well.
                    SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length);
                    if ((Util.layers[i]).frameList != null) {
                        for (int j = 0; j < (Util.layers[i]).count; j++) {
                            (Util.layers[i]).freeFrame(j);
                        }
                    }
                    SpriteFrame.loadFrames(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length, lookupValue(Util.pool5, i));
                    (Util.layers[i]).assignPool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length);
                }
            }
        }
        if (levelIndex == 5 || levelIndex == 7) {
            {
                for (byte i = 0; i < 4; i++) {
                    if (Util.layers[i] == null) {
                        continue;
                    }
                    poolID = lookupIndex(Util.pool6, i);
                    if (poolID == -1) {
                        continue;
                    }
                    // pool6 is the last pack, so its offset adds every other pack length.
                    SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length);
                    if ((Util.layers[i]).frameList != null) {
                        for (int j = 0; j < (Util.layers[i]).count; j++) {
                            (Util.layers[i]).freeFrame(j);
                        }
                    }
                    SpriteFrame.loadFrames(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length,
                            lookupValue(Util.pool6, i));
                    (Util.layers[i]).assignPool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length);
                }
            }
        }
    }

    /**
     * Lookup pools ID
     *
     * @param array byte array to check
     * @param id id to search
     * @return id from pool if found; otherwise -1
     */
    private static byte lookupValue(byte[][] array, byte id) {
        // Rows are read as [id, value, level]; a level of -1 matches every level, otherwise it
        // must equal levelIndex, and the first match in table order wins.
        for (byte i = 0; i < array.length; i++) {
            if (array[i][2] == -1 && array[i][0] == id) {
                return array[i][1];
            }
            if (array[i][2] == levelIndex && array[i][0] == id) {
                return array[i][1];
            }
        }
        return -1;
    }

    /**
     * Lookup pools' index
     *
     * @param table byte[] table to check
     * @param id index to to search
     * @return index from pool if found; otherwise -1
     */
    private static byte lookupIndex(byte[][] table, byte id) {
        // Same row matching as lookupValue but returns the row position; for rows {3,9,-1} and
        // {3,7,2} with id 3, row 0 wins on any level.
        for (byte i = 0; i < table.length; i++) {
            if (table[i][2] == -1 && table[i][0] == id) {
                return i;
            }
            if (table[i][2] == levelIndex && table[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void logFreePools() {
        int poolID = 0;
        // Only the first four ids of fontPack are checked; their row index is the global ID since
        // fontPack comes first.
        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.fontPack, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID).toString();

            SpriteFrame.selectPool(poolID);
        }
        // pool1 is checked for id 0 only, offset by the fontPack length.
        for (int i = 0; i <= 0; i++) {
            poolID = lookupIndex(Util.pool1, (byte) 0);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length).toString();
            SpriteFrame.selectPool(poolID + Util.fontPack.length);
        }

        // Each pack is walked with the id range used elsewhere: 50 for pool2, 10 for guiPack, 4
        // for the layer packs.
        for (int i = 0; i < 50; i++) {
            poolID = lookupIndex(Util.pool2, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length).toString();

            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length);
        }

        for (int i = 0; i < 10; i++) {
            poolID = lookupIndex(Util.guiPack, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length).toString();
            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length);
        }

        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.pool4, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length
                    + Util.guiPack.length).toString();
            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                    + Util.pool2.length + Util.guiPack.length);
        }
        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.pool5, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length + Util.guiPack.length + Util.pool4.length).toString();
            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                    + Util.pool2.length + Util.guiPack.length + Util.pool4.length);
        }
        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.pool6, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length).toString();
            // pool5 and pool4 are added in swapped order here, which gives the same sum as in the
            // other loops.
            SpriteFrame.selectPool(poolID + Util.fontPack.length + Util.pool1.length
                    + Util.pool2.length + Util.guiPack.length + Util.pool5.length + Util.pool4.length);
        }
    }

    /**
     * Start the game thread
     *
     * @param none
     * @return void
     */
    protected final void startGame()
    {
        // A started thread leaves animTick at 0 or higher, so a repeated call returns before
        // creating another thread.
        if (Util.animTick >= 0) {
            return;
        }

// Reset screen size
        screenWidth = 240;
        // The size set here overrides any size the platform reported earlier through sizeChanged.
        screenHeight = 320;
// Setting up new buffers
        Util.bufferA = new byte[Util.bufferSize];
        // Both buffers are allocated new on each start, dropping earlier contents.
        Util.bufferB = new byte[Util.bufferSize];

        final long currentTimeMillis;
        currentTimeMillis = System.currentTimeMillis();
        // A generator made once is reseeded on later starts instead of being replaced.
        if (Util.random == null) {
            Util.random = new Random(currentTimeMillis);
        } else {
            Util.random.setSeed(currentTimeMillis);
        }
        // Set before the thread starts so a call from another path sees the guard at once.
        Util.animTick = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        // Only the first call pauses the players; repeated calls do nothing.
        if (!paused) {
            paused = true;
            Player.pauseAll();
        }
    }

    protected final void resumeGame() {
        if (paused) {
            // Every frame timestamp is reset to now, so the time spent paused is not counted as
            // one long frame.
            long ms = System.currentTimeMillis();
            Util.frameTime = ms;
            lastPaintTime = ms;
            lastFrameStart = ms;
            paused = false;
            applyFullScreen();
            forceRedraw = true;
            // On the first show no repaint is asked for here; later resumes force a full redraw.
            if (!firstShow) {
                repaint();
            }
            // Keys held when the game was hidden must not count as pressed after resuming.
            clearKeyStates();
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Switch to full-screen mode and make this canvas current
     */
    private void applyFullScreen() {
        setFullScreenMode(true);
        // The canvas is made current only when it is not already current, and the null check
        // covers a Display not yet set.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }
}
