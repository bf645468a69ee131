/*
 * Util runs level loading one step per call. runLoadStep reads the step code at
 * activeMenu[lastRecordIndex] and opens packs, loads or frees sprites, tables and sounds, or
 * builds the level. It then moves on, or stays on the same step while a multi-call step has
 * animating set, and sets awaitingConfirm once loadStepCount steps have run. Chunk 0 of the level
 * pack is a list of entity records kept in bgmBytesA. initEntitySprites reads it first, and
 * parseEntities reads it again, registers the entities and then clears it. loadTileMap packs the
 * tile grid into per-row run-length bytes in bgmBytesB, and the getTileAt methods unpack one cell
 * at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util extends Canvas implements StageTable, Runnable {
    private static boolean initialized;
    private static int lastScene;
    public static int frameCount;
    public static int timerValue;
    private static int pendingAction;
    private static int[] defaultSeq;
    private static int[] backSeq;
    private static int[] activeMenu;
    private static int actionCode;
    /**
     * Position in activeMenu of the step runLoadStep runs next.
     */
    private static int lastRecordIndex;
    /**
     * Number of steps in the sequence; once lastRecordIndex reaches it, awaitingConfirm is set and
     * stepping stops.
     */
    private static int loadStepCount;
    /**
     * While true, runLoadStep still runs the current step but no longer moves the step index.
     */
    private static boolean awaitingConfirm;
    /**
     * True while a multi-call step (41, 140, 141) has work left, so the same step runs again on
     * the next call with animStep one higher.
     */
    private static boolean animating;
    private static int animStep;
    private static int animSteps;
    /**
     * Offset into bgmBytesB where each map row's encoded bytes begin, one entry per row.
     */
    private static int[] columnStarts;
    /**
     * Maps an entity's parameter 4 to a sprite id, and -1 means the entity has no sprite to
     * prepare.
     */
    static int[] spriteFrames;
    /**
     * Holds triples of sprite id and two values that step 58 copies into shotDelays when state
     * flag 2 is set.
     */
    private static int[] gridDataA;
    private static int[] enemyData;
    private static int[] bossData;
    private static int[] coinData;
    /**
     * Two ints per sprite id (100 ints for ids 0 to 49), filled from eventData and then patched
     * from at most one override table.
     */
    private static int[] shotDelays;
    private static int[] eventData;
    static SpriteFrame[] layers;
    private static short[][] tileFrames;
    private static short[][] tileFrameData;
    /**
     * Cleared with the other level graphics in step 25.
     */
    private static Player[] bankSprites;
    private static Player[] bankSpritesAlt;
    static int currentRegion;
    private static boolean musicEnabled;
    private static boolean musicFlag;
    /**
     * Sized once by parseEntities from the entity records of the level being loaded.
     */
    private static byte[] saveBuffer;
    public static boolean debugMode;
    public static int scaleX;
    public static int fadeAmount;
    static int dialogX2;
    static int cheatMode;
    public static final int[] colorPalette;
    /**
     * Indexed in pairs per level: entry 2*levelIndex names the main level pack and entry
     * 2*levelIndex+1 a second pack.
     */
    private static String[] levelSuffixes;
    static int levelIndex;
    static int menuVariant;
    private static boolean menuBuilt;
    static boolean debugEnabled;
    public static SpriteFrame[] mapLayers;
    /**
     * Eleven map metrics filled by loadTileMap: [0] columns, [1] rows, [2] and [3] pixel width and
     * height, [4] cell count, [5] and [6] copies of the size, [7] and [9] zero, [8] width less
     * 240, [10] height less 320.
     */
    public static int[] keyMap;
    /**
     * Raw entity records from chunk 0, read by initEntitySprites and parseEntities and then
     * dropped by parseEntities.
     */
    private static byte[] bgmBytesA;
    /**
     * Tile grid, first as one raw byte per cell and then replaced by its run-length encoded form.
     */
    private static byte[] bgmBytesB;
    public static int cameraX;
    static int pendingFrame;
    static int cameraZ;
    static int stageIndex;
    private static int ammoCount;
    public static SpriteFrame[] animFrames;
    private static boolean inputReady;
    /**
     * RGB pixels of one frame of sprite 14, filled by step 142; bonusTimeLeft and activeCount hold
     * that frame's width and height.
     */
    static int[] pixelBuffer;
    static int bonusTimeLeft;
    static int activeCount;
    static int bonusCount;
    private static Image backgroundImage;
    /**
     * Path of the last pack opened by a step that records it, set to "" after step 0 closes the
     * pack.
     */
    private static String currentPack;
    public static Graphics graphics = null;
    private static Util canvasInstance;
    /**
     * Both tables come from pack "/1" in step 37: this one from chunk 1 and expTable from chunk 0.
     */
    private static int[] sinTable;
    private static int[] expTable;
    static boolean busyFlag;
    static int loadSlot;

    // Runs the current step of the active loading sequence, then advances to the next step
    private static void runLoadStep() {
        // Any exception thrown by a step is swallowed, so a failing step still counts as done and
        // the index moves on below.
        try {
            // A null or empty sequence does nothing, but the bookkeeping after the try block still
            // runs.
            if (activeMenu != null && activeMenu.length > 0) {
                int step = activeMenu[lastRecordIndex];
                switch (step) {
                    case 0:
                        closePack();
                        currentPack = "";
                        System.gc();
                        break;
                    case 1:
                        System.gc();
                        openPack("/2");
                        currentPack = "/2";
                        break;
                    case 2:
                        // Uses the odd member of the level's pair, so levelIndex 2 opens
                        // levelSuffixes[5].
                        openPack(levelSuffixes[(levelIndex << 1) + 1]);
                        break;
                    case 6:
                        openPack("/5");
                        currentPack = "/5";
                        break;
                    case 7:
                        openPack("/7");
                        currentPack = "/7";
                        break;
                    case 8:
                        // The main level pack is skipped for the special stage, and currentPack is
                        // only updated when the pack is actually opened.
                        if (!isSpecialReady()) {
                            openPack(levelSuffixes[levelIndex << 1]);
                            currentPack = levelSuffixes[levelIndex << 1];
                        }
                        break;
                    case 9:
                        // Pack "/22" is opened only if at least one sprite that takes extra chunk
                        // data exists and, where required, its state flag is set.
                        if (animFrames[25] == null && (animFrames[31] == null || !hasStateFlag(4456448))
                                && (animFrames[1] == null || !hasStateFlag(524288))
                                && animFrames[34] == null && animFrames[41] == null) {
                            break;
                        }
                        openPack("/22");
                        if (animFrames[25] != null) {
                            animFrames[25].setData(0, readChunk(0));
                        }
                        if (animFrames[31] != null && hasStateFlag(4456448)) {
                            // Sprite 31 always gets chunk 2 in slot 1, but it gets chunk 1 in slot
                            // 0 only when flag 262144 is also set.
                            if (hasStateFlag(262144)) {
                                animFrames[31].setData(0, readChunk(1));
                            }
                            animFrames[31].setData(1, readChunk(2));
                        }
                        if (animFrames[1] != null && hasStateFlag(524288)) {
                            animFrames[1].setData(0, readChunk(3));
                            animFrames[1].setData(1, readChunk(4));
                        }
                        if (animFrames[34] != null) {
                            animFrames[34].setData(0, readChunk(5));
                        }
                        if (animFrames[41] != null) {
                            animFrames[41].setData(0, readChunk(6));
                        }
                        break;
                    case 20:
                        flushLevelCache();
                        releaseSprites();
                        releaseTiles();
                        System.gc();
                        break;
                    case 21:
                        // Frees only the first three Player slots.
                        for (int i = 0; i < 3; i++) {
                            Player.release(i);
                        }
                        System.gc();
                        break;
                    case 22:
                        releaseObjects(true);
                        World.objects = null;
                        System.gc();
                        break;
                    case 23:
                        keyMap = null;
                        mapLayers = null;
                        bgmBytesA = null;
                        World.reset();
                        System.gc();
                        break;
                    case 24:
                        // Action code 15 loads the part for the current level and any other code
                        // loads the next one, so levelIndex 3 gives part 3 or part 4.
                        if (actionCode == 15) {
                            loadLevelPart(1 + levelIndex - 1);
                        } else {
                            loadLevelPart(1 + levelIndex);
                        }
                        System.gc();
                        break;
                    case 25:
                        // Drops the level-specific layers 0, 1, 2 and 6 and the tile tables, while
                        // layers 3, 4, 5, 7, 8 and 9 stay loaded.
                        layers[0] = null;
                        layers[1] = null;
                        layers[6] = null;
                        layers[2] = null;
                        tileFrames = null;
                        tileFrameData = null;
                        bankSprites = null;
                        bankSpritesAlt = null;
                        System.gc();
                        backgroundImage = null;
                        break;
                    case 28:
                        {
                            // Every resource that is still resident is first set to state 3 across
                            // all 38 ids.
                            for (int i = 0; i < 38; i++) {
                                if (Player.isResident(i)) {
                                    setResourceState(i, 3);
                                }
                            }
                            System.gc();
                            // Later checks override earlier ones: the back sequence beats the
                            // special stage, which beats stage 4, which beats the standard list.
                            byte[] ids = LoadLists.standard;
                            if (levelIndex == 4) {
                                ids = LoadLists.stage4;
                            }
                            if (isSpecialReady()) {
                                ids = LoadLists.special;
                            }
                            if (activeMenu == backSeq) {
                                ids = LoadLists.alternate;
                            }
                            openPack("/3");
                            // Loads state 0 only for listed ids that are not already resident,
                            // while pack "/3" is open.
                            for (byte j = 0; j < ids.length; j++) {
                                if (!Player.isResident(ids[j])) {
                                    setResourceState(ids[j], 0);
                                }
                            }
                            closePack();
                            System.gc();
                            break;
                        }
                    case 30:
                        {
                            // Builds "/" plus the pack name for the current ammoCount and loads
                            // entry 0 of it; step 51 loads entry 1+levelIndex from the same pack.
                            StringBuffer buffer = new StringBuffer().append("/");
                            Util canvas = GloftASC3.canvas;
                            loadPackEntry(buffer.append(getPackName(ammoCount)).toString(), 0);
                            break;
                        }
                    case 31:
                        if (animFrames[52] == null) {
                            animFrames[52] = loadSprite(0, 7, 0, false);
                        }
                        if (animFrames[55] == null) {
                            animFrames[55] = loadSprite(1, 1, 0, false);
                        }
                        break;
                    case 32:
                        {
                            short[] frames = (short[]) readData(2);
                            short[] framesAlt = (short[]) readData(3);
                            animFrames[52].setFrameData(frames);
                            animFrames[55].setFrameData(framesAlt);
                            animFrames[55].setFrameData(framesAlt);
                            break;
                        }
                    case 34:
                        Device.attach(GloftASC3.instance, canvasInstance);
                        break;
                    case 36:
                        actionCode = 6;
                        // When input is not ready, actionCode becomes 4, except on platforms whose
                        // property begins with the checked prefix, where music is enabled and
                        // actionCode stays 6.
                        if (!inputReady) {
                            String property = System.getProperty("microedition.platform");
                            if (property != null && property.startsWith("Nokia5130")) {
                                musicFlag = true;
                                musicEnabled = true;
                                actionCode = 6;
                                break;
                            }
                            actionCode = 4;
                        }
                        break;
                    case 37:
                        openPack("/1");
                        sinTable = (int[]) readData(1);
                        expTable = (int[]) readData(0);
                        // The pack is closed right away, since both tables are read from it in
                        // this one step.
                        closePack();
                        break;
                    case 38:
                        loadStrings();
                        break;
                    case 39:
                        loadSoundPack("/0");
                        Player.init();
                        // Once the sound pack is loaded and Player is initialised, all 38 resource
                        // states are reset to 0.
                        for (int i = 0; i < 38; i++) {
                            initResourceState(i, 0);
                        }
                        break;
                    case 40:
                        // Menu entries go in this fixed order, and entry 11 takes the place of
                        // entry 4 when Device reports it is enabled.
                        resetMenuEntries();
                        addMenuEntry(0);
                        addMenuEntry(1);
                        addMenuEntry(2);
                        addMenuEntry(12);
                        addMenuEntry(3);
                        if (Device.isEnabled()) {
                            addMenuEntry(11);
                        } else {
                            addMenuEntry(4);
                        }
                        addMenuEntry(5);
                        addMenuEntry(6);
                        addMenuEntry(7);
                        addMenuEntry(8);
                        addMenuEntry(9);
                        addMenuEntry(10);
                        addMenuEntry(13);
                        addMenuEntry(14);
                        addMenuEntry(15);
                        addMenuEntry(16);
                        break;
                    case 41:
                        {
                            // Loads one layer per call until all ten have been visited
                            if (!animating) {
                                animating = true;
                                animSteps = 10;
                            }
                            int layer = animStep;
                            // Layer 0 is loaded only during the default sequence.
                            if (layer == 0 && activeMenu == defaultSeq && layers[0] == null) {
                                layers[0] = loadSprite(0, 1, 1, false);
                            }
                            if (layer == 1 && layers[1] == null) {
                                layers[1] = loadSprite(1, 1, 1, false);
                            }
                            if (layer == 3 && layers[3] == null) {
                                layers[3] = loadSprite(3, 1, 1, false);
                            }
                            if (layer == 5 && layers[5] == null) {
                                layers[5] = loadSprite(5, 1, 1, false);
                            }
                            if (layer == 6 && layers[6] == null) {
                                layers[6] = loadSprite(6, 0, 0, false);
                            }
                            if (layer == 2 && layers[2] == null) {
                                layers[2] = loadSprite(2, 0, 0, false);
                            }
                            if (layer == 4 && layers[4] == null) {
                                // Layers 4, 8 and 9 come from createSprite with a third argument
                                // of 2, not through loadSprite, which always passes 0.
                                layers[4] = createSprite(4, 2, 2, 2, true);
                            }
                            if (layer == 7 && layers[7] == null) {
                                layers[7] = loadSprite(7, 1, 1, false);
                            }
                            if (layer == 8 && layers[8] == null) {
                                layers[8] = createSprite(8, 2, 2, 2, true);
                            }
                            if (layer == 9 && layers[9] == null) {
                                layers[9] = createSprite(9, 2, 2, 2, true);
                            }
                            // At animStep 9 this gives 10 < 10, which is false, so the step ends
                            // and the bookkeeping moves to the next step.
                            animating = layer + 1 < 10;
                            break;
                        }
                    case 42:
                        World.prepareStage();
                        World.startStage();
                        break;
                    case 45:
                        initSpriteStates();
                        initEntitySprites();
                        break;
                    case 46:
                        if (!isSpecialReady()) {
                            loadTileMap();
                        }
                        break;
                    case 47:
                        // The map layers are built only outside the special stage and only when
                        // one of the five low map flags is set.
                        if (!isSpecialReady() && (hasStateFlag(1) || hasStateFlag(2) || hasStateFlag(4)
                                || hasStateFlag(8) || hasStateFlag(16))) {
                            mapLayers = new SpriteFrame[4];
                            mapLayers[0] = new SpriteFrame();
                            // Layer 1 stays null when flag 64 is set or on level 4, so later code
                            // must handle mapLayers[1] being null.
                            if (!hasStateFlag(64) && levelIndex != 4) {
                                mapLayers[1] = new SpriteFrame();
                            }
                            mapLayers[2] = new SpriteFrame();
                            // With flag 2 the palette is 2 and paletteCount is 1 << 2 = 4; without
                            // it both layers 1 and 2 load a single palette.
                            int palette = 0;
                            if (hasStateFlag(2)) {
                                palette = 2;
                            }
                            int paletteCount = 1 << palette;
                            // Flag 1 or flag 2 gives mode 3; otherwise flag 8 gives uncached mode
                            // 0; otherwise the default is cached mode 1.
                            int mode = 1;
                            boolean cached = true;
                            if (!hasStateFlag(1) && !hasStateFlag(2)) {
                                if (hasStateFlag(8)) {
                                    mode = 0;
                                    cached = false;
                                }
                            } else {
                                mode = 3;
                            }
                            mapLayers[0] = loadSprite(0, 1, 1, true);
                            if (!hasStateFlag(64) && levelIndex != 4) {
                                mapLayers[1] = loadSprite(1, paletteCount, 1, true);
                            }
                            mapLayers[2] = loadSprite(2, paletteCount, mode, cached);
                            mapLayers[2].setPalette(palette);
                        }
                        break;
                    case 48:
                        // The entity pass sits between beginEntities and endEntities, and
                        // parseEntities needs bgmBytesA from step 50 and clears it before the
                        // level starts.
                        World.beginEntities();
                        parseEntities();
                        World.endEntities();
                        World.finishLoad();
                        startLevel();
                        break;
                    case 49:
                        System.gc();
                        break;
                    case 50:
                        if (keyMap != null) {
                            keyMap = null;
                        }
                        if (bgmBytesA != null) {
                            bgmBytesA = null;
                        }
                        if (isSpecialReady()) {
                            // The special stage always reads chunks 0 and 1, without needing a map
                            // flag and without allocating keyMap.
                            bgmBytesA = readChunk(0);
                            applyLevelData(readChunk(1));
                            break;
                        }
                        if (!hasStateFlag(1) && !hasStateFlag(2) && !hasStateFlag(4) && !hasStateFlag(8)
                                && !hasStateFlag(16)) {
                            break;
                        }
                        // loadTileMap writes into keyMap, so this allocation has to come before it
                        // for flagged levels.
                        keyMap = new int[11];
                        Player.reset();
                        bgmBytesA = readChunk(0);
                        applyLevelData(readChunk(1));
                        break;
                    case 51:
                        {
                            StringBuffer buffer = new StringBuffer().append("/");
                            Util canvas = GloftASC3.canvas;
                            // Loads the level's entry 1+levelIndex from the ammo pack, then
                            // flushes the level cache.
                            loadPackEntry(buffer.append(getPackName(ammoCount)).toString(), 1 + levelIndex);
                            flushLevelCache();
                            break;
                        }
                    case 55:
                        if (hasStateFlag(2) && animFrames[6] != null) {
                            animFrames[6].setPalette(2);
                        }
                        if (hasStateFlag(16)) {
                            if (animFrames[40] != null) {
                                animFrames[40].setPalette(0);
                            }
                            if (animFrames[48] != null) {
                                animFrames[48].setPalette(0);
                            }
                        }
                        if (hasStateFlag(8)) {
                            if (animFrames[6] != null) {
                                animFrames[6].setPalette(1);
                            }
                            if (animFrames[10] != null) {
                                animFrames[10].setPalette(1);
                            }
                            if (animFrames[44] != null) {
                                animFrames[44].setPalette(1);
                            }
                        }
                        // On level 4, sprites 6 and 10 use palette 1 whatever the flags are.
                        if (levelIndex == 4) {
                            if (animFrames[6] != null) {
                                animFrames[6].setPalette(1);
                            }
                            if (animFrames[10] != null) {
                                animFrames[10].setPalette(1);
                            }
                        }
                        if (hasStateFlag(65536) && animFrames[7] != null) {
                            animFrames[7].setPalette(1);
                        }
                        break;
                    case 56:
                        hasStateFlag(8);
                        if (levelIndex == 4 && mapLayers[2] != null) {
                            mapLayers[2].setPalette(1);
                        }
                        break;
                    case 57:
                        if (isSpecialReady()) {}
                        break;
                    case 58:
                        // Allocated once and then reused; each run refills it from eventData.
                        if (shotDelays == null) {
                            shotDelays = new int[100];
                        }
                        copyInts(eventData, shotDelays);
                        // Each override is a triple: sprite id, first value, second value
                        if (hasStateFlag(2)) {
                            // At most one override table applies, taking the first set flag in the
                            // order 2, 8, 16, 65536; for example a triple (7, 30, 12) sets
                            // shotDelays[14] = 30 and shotDelays[15] = 12.
                            for (int i = 0; i < gridDataA.length / 3; i++) {
                                shotDelays[gridDataA[i * 3] << 1] = gridDataA[i * 3 + 1];
                                shotDelays[(gridDataA[i * 3] << 1) + 1] = gridDataA[i * 3 + 2];
                            }
                            break;
                        }
                        if (hasStateFlag(8)) {
                            for (int i = 0; i < enemyData.length / 3; i++) {
                                shotDelays[enemyData[i * 3] << 1] = enemyData[i * 3 + 1];
                                shotDelays[(enemyData[i * 3] << 1) + 1] = enemyData[i * 3 + 2];
                            }
                            break;
                        }
                        if (hasStateFlag(16)) {
                            for (int i = 0; i < bossData.length / 3; i++) {
                                shotDelays[bossData[i * 3] << 1] = bossData[i * 3 + 1];
                                shotDelays[(bossData[i * 3] << 1) + 1] = bossData[i * 3 + 2];
                            }
                            break;
                        }
                        if (hasStateFlag(65536)) {
                            for (int i = 0; i < coinData.length / 3; i++) {
                                shotDelays[coinData[i * 3] << 1] = coinData[i * 3 + 1];
                                shotDelays[(coinData[i * 3] << 1) + 1] = coinData[i * 3 + 2];
                            }
                        }
                        break;
                    case 60:
                        // menuBuilt makes sure buildMenu runs only once, even if step 60 appears
                        // again.
                        if (!menuBuilt) {
                            menuBuilt = true;
                            buildMenu();
                        }
                        break;
                    case 140:
                        // The first call stores the batch size in animSteps, and the step then
                        // repeats until continuePrimaryBatch returns false.
                        if (!animating) {
                            animating = true;
                            animSteps = startPrimaryBatch();
                        }
                        animating = continuePrimaryBatch();
                        System.gc();
                        break;
                    case 141:
                        // Works like step 140, but for the secondary batch.
                        if (!animating) {
                            animating = true;
                            animSteps = startSecondaryBatch();
                        }
                        animating = continueSecondaryBatch();
                        System.gc();
                        break;
                    case 142:
                        if (!isSpecialReady() && (hasStateFlag(2097152) || hasStateFlag(1048576))) {
                            SpriteFrame sprite = loadSprite(14, 3, 1, false);
                            Image image = null;
                            // Flag 1048576 is checked first, so it picks frame 1 even when flag
                            // 2097152 is also set.
                            if (hasStateFlag(1048576)) {
                                image = sprite.getImage(0, 1);
                            } else if (hasStateFlag(2097152)) {
                                image = sprite.getImage(0, 0);
                            }
                            int width = image.getWidth();
                            int height = image.getHeight();
                            bonusTimeLeft = width;
                            activeCount = height;
                            // One int per pixel, so a 40 by 30 frame needs 1200 entries.
                            pixelBuffer = new int[width * height];
                            image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                            SpriteFrame.clearCache();
                            break;
                        }
                        // Outside the special stage, with neither flag set, the pixel buffer is
                        // dropped.
                        pixelBuffer = null;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {}
        if (!awaitingConfirm) {
            // A multi-call step keeps lastRecordIndex and only moves animStep on, so the same step
            // runs again on the next call.
            if (animating) {
                animStep++;
                return;
            }
            lastRecordIndex++;
            // animStep goes back to 0 so that the next multi-call step starts at its first unit.
            animStep = 0;
            if (lastRecordIndex >= loadStepCount) {
                awaitingConfirm = true;
            }
        }
    }

    private static void loadTileMap() {
        // Chunk 0 replaces bgmBytesA on every call, even when no map flag is set.
        bgmBytesA = readChunk(0);
        if (hasStateFlag(1) || hasStateFlag(2) || hasStateFlag(4) || hasStateFlag(8) || hasStateFlag(16)) {
            byte[] layerData = readChunk(9);
            byte[] tileData = readChunk(10);
            byte[] headerData = readChunk(11);
            Player.loadMap(headerData, layerData, tileData, mapLayers[2]);
            Player.setupLayer(2, 0, 0);
            // Scratch space for the encoded grid: the layer's info[5] times info[6], shifted right
            // by 9, which is the product divided by 512.
            byte[] buffer = new byte[Player.layerInfo[2][5] * Player.layerInfo[2][6] >> 9];
            Player.beginRead();
            Player.readLayer(buffer);
            World.setLayerOffset(0, 0);
            World.setLayerOffset(1, 20);
            World.setLayerOffset(2, 40);
            keyMap[2] = Player.layerInfo[2][5];
            keyMap[3] = Player.layerInfo[2][6];
            keyMap[5] = Player.layerInfo[2][5];
            keyMap[6] = Player.layerInfo[2][6];
            // Cells are 20 pixels square, so a 480 by 640 map gives 24 columns, 32 rows and 768
            // cells, with keyMap[8] = 240 and keyMap[10] = 320.
            keyMap[0] = keyMap[2] / 20;
            keyMap[1] = keyMap[3] / 20;
            keyMap[4] = keyMap[0] * keyMap[1];
            keyMap[7] = 0;
            keyMap[9] = 0;
            keyMap[8] = keyMap[2] - 240;
            keyMap[10] = keyMap[3] - 320;
            bgmBytesB = readChunk(2);
            for (int i = 0; i < bgmBytesB.length; i++) {
                // Cells holding -1 become 0, so no raw cell value is -1.
                if (bgmBytesB[i] == -1) {
                    bgmBytesB[i] = 0;
                }
            }
            columnStarts = new int[keyMap[1]];
            // Run-length encode each row: a byte with the high bit set holds a run length
            // and is followed by the repeated tile value
            byte[] tiles = bgmBytesB;
            int columns = keyMap[0];
            int rows = keyMap[1];
            int[] rowStarts = columnStarts;
            int dst = 0;
            int src = 0;
            for (int row = 0; row < rows; row++) {
                rowStarts[row] = dst;
                int rowEnd = src + columns;
                while (src < rowEnd) {
                    byte value = tiles[src];
                    byte run = 1;
                    // A run is capped at 127 cells and never crosses the row end, so its length
                    // fits in the low seven bits and every row decodes on its own.
                    int limit = Math.min(src + 127, rowEnd);
                    for (int j = src + 1; j < limit && tiles[j] == value; j++) {
                        run++;
                    }
                    if (run > 1) {
                        src += run;
                        // Five cells of value 3 in a row are stored as 0x85 followed by 3.
                        buffer[dst++] = (byte) (0x80 | run);
                    } else {
                        src++;
                        // A single cell whose value has its high bit set would look like a run
                        // marker, so it is written as a one-cell run: -127 (0x81) then the value.
                        if (value >> 7 != 0) {
                            buffer[dst++] = -127;
                        }
                    }
                    buffer[dst++] = value;
                }
            }
            // Copies just the bytes actually written, so bgmBytesB is only as long as the encoded
            // data.
            byte[] packed = new byte[dst];
            System.arraycopy(buffer, 0, packed, 0, dst);
            bgmBytesB = packed;
        }
        // Both camera trackers are reset to -1000 after every call, whether or not a map was
        // loaded.
        World.lastCameraX = -1000;
        World.lastCameraY = -1000;
    }

    /**
     * Pixel width of the map from keyMap[2]; it is only valid after loadTileMap has run.
     */
    public static int getMapWidth() {
        return keyMap[2];
    }

    public static int getMapHeight() {
        return keyMap[3];
    }

    // Tile 29 is reported for any position outside the map
    public static int getTileAt(int column, int row) {
        // The bounds are checked before decoding, since decodeTile has no range checks of its own.
        if (column >= 0 && row >= 0 && column < keyMap[0] && row < keyMap[1]) {
            return decodeTile(column, row);
        }
        return 29;
    }

    public static int getTileAtPixel(int x, int y) {
        // Negative values are rejected before dividing, because integer division rounds toward
        // zero: x = -5 would give column 0 and land inside the map.
        if (x >= 0 && y >= 0) {
            // With 20-pixel cells, x = 45 and y = 19 give column 2 and row 0.
            int column = x / 20;
            int row = y / 20;
            if (column < keyMap[0] && row < keyMap[1]) {
                return decodeTile(column, row);
            }
            return 29;
        }
        return 29;
    }

    // Coordinates in 1/256 pixel units
    public static int getTileAtFixed(int x, int y) {
        if (x >= 0 && y >= 0) {
            // 5120 is 20 pixels times 256, so x = 10240 gives column 2.
            int column = x / 5120;
            int row = y / 5120;
            if (column < keyMap[0] && row < keyMap[1]) {
                return decodeTile(column, row);
            }
            return 29;
        }
        return 29;
    }

    // Walks the run-length encoded row until the requested column is reached
    private static int decodeTile(int column, int row) {
        // The column becomes 1-based, so the loop stops as soon as the running cell count reaches
        // it.
        column++;
        int count = 0;
        int start = columnStarts[row];
        // The last row ends at the end of bgmBytesB; every other row ends where the next one
        // starts.
        int end = row == keyMap[1] - 1 ? bgmBytesB.length : columnStarts[row + 1];
        int pos = start;
        while (pos < end) {
            while (count < column) {
                byte value;
                // A negative byte marks a run: its low seven bits are the length and the next byte
                // is the value. For row bytes 0x83, 4, 7, column 2 hits count 3 and returns 4,
                // while column 3 skips both run bytes and returns 7.
                if ((value = bgmBytesB[pos]) < 0) {
                    if ((count += value & 0x7f) >= column) {
                        return bgmBytesB[++pos];
                    }
                    pos += 2;
                    continue;
                }
                if (++count >= column) {
                    return bgmBytesB[pos];
                }
                pos++;
            }
        }
        // -1 is returned only if the row's bytes run out before the column is reached.
        return -1;
    }

    private static void initSpriteStates() {
        // Covers sprite ids 0 to 49, using the two values per id stored in shotDelays.
        for (int id = 0; id < 50; id++) {
            boolean active;
            if (isSpecialReady()) {
                // The special stage sets up a smaller set of sprites, plus sprite 29 through the
                // check below.
                active = id == 2 || id == 4 || id == 5 || id == 11 || id == 13 || id == 18;
            } else {
                active = id == 2 || id == 4 || id == 3 || id == 5 || id == 11 || id == 13 || id == 15 || id == 16
                        || id == 19 || id == 18 || id == 20 || id == 22 || id == 44;
            }
            if (active) {
                setSpriteState(id, shotDelays[id << 1], 0, shotDelays[(id << 1) + 1]);
            }
            if (id == 29 && isSpecialReady()) {
                setSpriteState(id, shotDelays[id << 1], 0, shotDelays[(id << 1) + 1]);
            }
        }
    }

    private static void initEntitySprites() {
        // Each record holds at most 21 parameters; this buffer is reused from one record to the
        // next.
        short[] params = new short[21];
        int pos = 0;
        while (pos < bgmBytesA.length) {
            // Each record is a count byte followed by that many 16-bit values stored low byte
            // first.
            byte count = bgmBytesA[pos++];
            for (int j = 0; j < count; j++) {
                // The low byte is masked to unsigned, and the high byte keeps its sign, so 0x10
                // then 0xFF reads as -240.
                params[j] = (short) ((bgmBytesA[pos++] & 0xff) + (bgmBytesA[pos++] << 8));
            }
            short type = params[0];
            // Entity types 40 to 59 are skipped here, after their parameters have been read so
            // that pos stays aligned.
            if (type >= 40 && type < 60) {
                continue;
            }
            // Parameter 4 picks the entry in spriteFrames, and -1 there means the entity needs no
            // sprite state.
            int sprite = spriteFrames[params[4]];
            if (sprite == -1) {
                continue;
            }
            setSpriteState(sprite, shotDelays[sprite << 1], 0, shotDelays[(sprite << 1) + 1]);
        }
    }

    // Registers every entity record and sizes the save buffer to hold their state
    private static void parseEntities() {
        byte[] data = bgmBytesA;
        try {
            int pos = 0;
            // Starts from a fixed 23 bytes, and each entity adds bytes according to the flags of
            // its type.
            int size = 23;
            while (pos < data.length) {
                int count = data[pos++] & 0xff;
                short[] params = new short[count];
                for (int j = 0; j < count; j++) {
                    params[j] = readShort(data, pos);
                    pos += 2;
                }
                World.registerEntity(params[0], params);
                short type = params[0];
                int flags = getEntityFlags(type);
                int extra = 0;
                // Each flag bit adds a fixed number of bytes; flags 0x12, for example, add 4 + 8 =
                // 12.
                if ((flags & 2) != 0) {
                    extra += 4;
                }
                if ((flags & 0x10) != 0) {
                    extra += 8;
                }
                if ((flags & 4) != 0) {
                    extra += 16;
                }
                // Flag 8 adds four bytes per unit of the type's parameter 13, and only when that
                // value is positive.
                if ((flags & 8) != 0 && World.getParam(type, 13) > 0) {
                    extra += World.getParam(type, 13) << 2;
                }
                if ((flags & 0x40) != 0) {
                    extra += 8;
                }
                if ((flags & 0x100) != 0) {
                    extra += 2;
                }
                if ((flags & 0x20) != 0) {
                    extra += 12;
                }
                if ((flags & 0x200) != 0) {
                    extra += 2;
                }
                if ((flags & 0x400) != 0) {
                    extra += 6;
                }
                size += extra;
            }
            // The buffer is allocated only when it is null, so an existing buffer keeps its size.
            if (saveBuffer == null) {
                saveBuffer = new byte[size];
            }
        } catch (Exception e) {}
        // bgmBytesA is dropped even when parsing threw an exception, so later steps can no longer
        // read the records.
        bgmBytesA = null;
    }

    /**
     * Shortcut to createSprite with its third argument fixed at 0.
     */
    private static SpriteFrame loadSprite(int id, int paletteCount, int mode, boolean cached) {
        return createSprite(id, paletteCount, 0, mode, cached);
    }
}
