/*
 * Holds the program's shared state as static fields of a single Canvas subclass: stage and menu
 * state, key codes, level and map data, sound and music settings, timing, file-reading and
 * record-store bookkeeping, and fixed lookup tables. Almost every field is static, so all code in
 * the class works on one shared copy no matter how many instances exist; threadHandle is the only
 * per-instance field. The fields get their starting values in textual order when the class loads,
 * and the static block then runs. setStage changes the current stage and raises stageChanged, so
 * code that polls that flag can react to the switch.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.lcdui.Command;

/**
 * Extending Canvas lets an instance be set as the current screen of a Display, and implementing
 * Runnable lets the same object be handed to a Thread as its body.
 */
public final class Util extends Canvas implements StageTable, Runnable {
   /**
    * Starts true, so a loop that tests this flag keeps running until something sets it false;
    * being static, one value is shared by every thread that reads the class.
    */
   static boolean running = true;
   private static boolean isLoaded;
   private static String message;
   private static int messageTimer;
   /**
    * Selects which branch of dispatchState runs; screens 17 and 18 also read it to choose their
    * text style and exit target.
    */
   public static int frameTick;
   private static int currentScreen;
   private static boolean loading;
   private static boolean soundEnabled;
   public static int lives;
   public static int level;
   static int difficulty = 2;
   private static int cameraX2;
   private static int[] defaultSeq = new int[]{35, 38, 37, 42, 30, 1, 31, 32, 0, 39, 141, 34, 40, 7, 41, 0, 36};
   /**
    * Together with colorTable, compared by reference with activeMenu to decide whether
    * clearKeyColour acts at all.
    */
   private static int[] actionSeq = new int[]{25, 60, 58, 51, 28, 8, 47, 0, 2, 50, 46, 0, 45, 6, 142, 140, 9, 0, 55, 56, 57, 48, 49};
   /**
    * Equal to actionSeq except that the second value of actionSeq, 60, is replaced by the five
    * values 24, 22, 23, 21 and 20, which makes this array four entries longer (27 against 23).
    */
   static int[] colorTable = new int[]{25, 24, 22, 23, 21, 20, 58, 51, 28, 8, 47, 0, 2, 50, 46, 0, 45, 6, 142, 140, 9, 0, 55, 56, 57, 48, 49};
   /**
    * Its first five values are the same 24, 22, 23, 21 and 20 sequence that colorTable adds.
    */
   private static int[] backSeq = new int[]{24, 22, 23, 21, 20, 28, 7, 41, 0};
   private static int[] frameDelays;
   private static int detailLevel;
   private static int mapHeight;
   private static int queueLength;
   private static boolean mouseDown;
   private static boolean pointerActive;
   private static boolean fireHeld;
   private static int hitCount;
   private static int missCount;
   /**
    * Offset into bgmBytesB where each map row's encoded bytes begin, one entry per row.
    */
   private static int[] columnStarts;
   /**
    * Holds 43 entries, and all of them are non-negative except index 11, which is -1, so code that
    * reads this table must allow for that one negative entry.
    */
   static int[] indexes = new int[]{0, 21, 1, 6, 7, 4, 8, 9, 10, 12, 13, -1, 17, 18, 45, 2, 46, 22, 23, 24, 25, 26, 27, 38, 3, 28, 29, 30, 31, 32, 33, 34, 35, 39, 36, 37, 40, 41, 42, 43, 47, 48, 49};
   /**
    * Holds triples of sprite id and two values that step 58 copies into shotDelays when state
    * flag 2 is set.
    */
   private static int[] gridDataA = new int[]{6, 4, 24};
   /**
    * Its 21 values are a multiple of three, like bossData (9) and coinData and gridDataA (3 each),
    * and its first group 6, 2, 24 matches the layout of those short arrays.
    */
   private static int[] enemyData = new int[]{6, 2, 24, 10, 2, 0, 28, 0, 0, 35, 0, 0, 46, 0, 0, 48, 0, 0, 44, 2, 136};
   private static int[] bossData = new int[]{40, 2, 24, 48, 2, 24, 30, 0, 0};
   private static int[] coinData = new int[]{7, 2, 24};
   private static int[] spawnData;
   private static int[] eventData = new int[]{1, 0, 1, 8, 1, 0, 1, 0, 1, 0, 1, 0, 1, 24, 1, 24, 1, 0, 1, 0, 1, 0, 1, 24, 1, 0, 1, 0, 1, 16, 31, 256, 1, 152, 1, 128, 1, 16, 1, 536, 1, 152, 1, 152, 1, 152, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 24, 1, 24, 1, 0, 1, 0, 1, 0, 1, 24, 1, 0, 1, 24, 1, 24, 1, 152, 1, 8, 2, 8, 1, 24, 0, 0, 1, 152, 1, 0, 1, 136, 0, 0, 1, 24, 0, 0, 1, 24, 1, 24};
   private static int[] layoutData;
   private static int[] offsetData;
   public static byte[][][] levelData;
   public static short[] mapShorts;
   private static byte[] mapBytes;
   /**
    * menuSeqA and menuSeqB are the same seven values except at index 2, where this array holds
    * 161 and menuSeqB holds 69.
    */
   private static int[] menuSeqA = new int[]{80, 68, 161, 76, 77, 73, 70};
   private static int[] menuSeqB = new int[]{80, 68, 69, 76, 77, 73, 70};
   private static int[] pauseSeq = new int[]{163, 164, 162, 165, 76, 77, 65, 82};
   private static int[] introSeq = new int[]{6, 7};
   private static int[] optionsSeq = new int[]{30, 32, 51, 151, 79};
   private static int[] creditsSeq = new int[]{67, 50};
   /**
    * Nine consecutive values from 272 to 280, so entry i equals 272 + i.
    */
   private static int[] itemBuffer = new int[]{272, 273, 274, 275, 276, 277, 278, 279, 280};
   /**
    * Java fills new int arrays with zeros, so all 13 saved list cursors start at 0 until something
    * writes them.
    */
   static int[] listIndices = new int[13];
   private static int pendingTile;
   private static int stepCounter;
   private static int scrollX;
   private static int scrollY;
   private static int transitionKind;
   private static boolean menuOpen;
   private static boolean paletteDirty;
   private static int pageNumber;
   private static int timeLeft;
   private static String dialogLabel;
   private static String hintLabel;
   private static int retryLimit;
   private static boolean hasMessage;
   /**
    * These references stay null until they are assigned, so any code that reads them before
    * loading must check for null first.
    */
   private static short[][][] layerTilesA = null;
   private static short[][][] layerTilesB = null;
   public static SpriteFrame[] layers = null;
   private static Player currentSprite = null;
   private static int selectedMenu;
   private static int menuScroll;
   /**
    * These key and action trackers start at -1 instead of 0, so before any input arrives they
    * differ from every non-negative key or action value.
    */
   private static int lastKey = -1;
   private static int lastAction = -1;
   private static int prevKey = -1;
   private static int prevAction = -1;
   private static int heldKey = -1;
   private static int heldAction = -1;
   private static boolean keyLocked = false;
   private static byte[] packedBytes;
   private static int[] scoreTable;
   private static int[] rankTable;
   private static int comboCount;
   private static int bonusTimer;
   /**
    * saveSlot starts at -1, which no array index can equal, so it stays apart from every real slot
    * until one is chosen.
    */
   private static int saveSlot = -1;
   private static int hudX;
   private static int hudY;
   private static int hudAlpha;
   private static boolean musicOn = false;
   private static boolean vibrateOn = false;
   private static boolean fullScreen = false;
   private static int fadeTarget;
   private static int cursorIndex;
   private static int lastSound = -1;
   private static int soundQueue;
   private static int soundVolume;
   private static int soundLoops;
   private static int soundDelay;
   private static int pauseMode = 0;
   public static int gameMode = 7;
   private static int maxMode = 0;
   static int currentRegion;
   private static short[] itemPrices = new short[]{104, 105, 106};
   private static short[] itemCosts = new short[]{301, 299, 300};
   private static int shotCount;
   private static int spawnTimer;
   private static int bossTimer;
   private static int targetX = -1;
   private static int targetY = -1;
   private static Player playerSprite;
   private static Player enemySprite;
   private static Player bossSprite;
   private static Player itemSprite;
   private static Player effectSprite;
   public static int elapsedTicks;
   static boolean isRunningPhase;
   static boolean isIdlePhase;
   private static boolean isPlayerDead;
   private static boolean bossActive;
   private static boolean levelDone;
   /**
    * Has 38 rows of two bytes each. The first byte of every row equals that row's index, 0 through
    * 37, and the second byte is always between 1 and 5.
    */
   private static byte[][] soundTable = new byte[][]{{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 4}, {7, 5}, {8, 5}, {9, 3}, {10, 2}, {11, 4}, {12, 3}, {13, 3}, {14, 2}, {15, 3}, {16, 3}, {17, 2}, {18, 4}, {19, 2}, {20, 4}, {21, 5}, {22, 4}, {23, 3}, {24, 4}, {25, 5}, {26, 4}, {27, 2}, {28, 2}, {29, 3}, {30, 5}, {31, 3}, {32, 4}, {33, 3}, {34, 2}, {35, 4}, {36, 4}, {37, 2}};
   private static byte[] bufferData;
   private static int patternIndex;
   public static int tempo;
   public static boolean debugMode;
   public static int scaleX;
   public static int scaleY;
   public static int offsetX;
   static int offsetY;
   private static int trailLength = 0;
   private static int trailIndex;
   private static boolean trailActive;
   public static int sceneHeightTiles;
   public static int windowY;
   public static int windowWidth;
   public static int windowHeight;
   public static int viewportX;
   public static int viewportY;
   public static String statusText = "";
   private static String titleText = "";
   /**
    * Every value here is a power of two. 524288 (2 to the 19th) appears both first and last, and
    * the values in between run from 8 up to 512.
    */
   private static int[] cheatCodes = new int[]{524288, 8, 16, 128, 256, 512, 524288};
   /**
    * Starts with 262144 (2 to the 18th), followed by every power of two from 2 to 512 in rising
    * order.
    */
   private static int[] cheatMasks = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
   private static String optionSuffix = " disable";
   /**
    * Ten names, so any index into this array must stay between 0 and 9.
    */
   private static String[] cheatNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "unloc Levels", "Golden", "fps", "call time", "weapon", "Level Complete", "Level Failed"};
   private static int optionIndex;
   private static boolean optionsOpen;
   static int menuLeft;
   static int decodeLevelData;
   private static String helpText;
   private static int helpPage;
   /**
    * The final modifier only fixes which array the field points to; the nine elements inside it
    * can still be changed by any code that has the reference. Indexed by levelIndex; each entry is
    * a set of per-level bits read through hasStateFlag and isSpecialReady.
    */
   public static final int[] colorPalette = new int[]{6304033, 2130082, 2360260, 65536, 2624392, 10488784, 65536, 1051600, 10619332};
   /**
    * Holds 18 entries, twice defaultFill. Entries at odd indexes rise by one, from "/12" up to
    * "/20", and indexes 6 and 12 are empty strings.
    */
   private static String[] levelSuffixes = new String[]{"/8", "/12", "/8", "/13", "/9", "/14", "", "/15", "/8", "/16", "/11", "/17", "", "/18", "/11", "/19", "/9", "/20"};
   /**
    * Static fields get their values in textual order, and colorPalette is declared above this
    * line, so defaultFill (the number of levels) is 9 when the class loads.
    */
   private static int defaultFill = colorPalette.length;
   static int drawSpriteList;
   static int allocateBuffer = 0;
   private static int rateLimit;
   private static boolean vibrateLock;
   private static boolean menuBuilt;
   static boolean netEnabled;
   private static byte[] flags = new byte[3];
   private static byte[] counters2 = new byte[3];
   private static boolean keyBufferFlag;
   public static int[] mapInfo;
   /**
    * Raw entity records from chunk 0, read by initEntitySprites and parseEntities and then
    * dropped by parseEntities.
    */
   private static byte[] bgmBytesA;
   /**
    * Tile grid, first as one raw byte per cell and then replaced by its run-length encoded form.
    */
   private static byte[] bgmBytesB;
   private static short[] shortTable;
   private static int lastSongId = -1;
   private static int lastEffectId = -1;
   private static int songRepeat = 0;
   private static int songPriority = -1;
   private static int fadeCounter;
   private static int fadeTimerLimit = 2;
   public static int cameraX = -1;
   private static boolean songPaused = false;
   static int sceneFrame;
   static int cameraZ;
   private static boolean loadFailed;
   private static int retryCount;
   private static boolean connectionOk;
   private static boolean sessionOpen;
   private static boolean dataSynced;
   private static boolean dataDirty;
   private static int[] rewardTable = new int[]{2, 3};
   private static int frameSkip;
   private static int lagFrames;
   private static int maxLagFrames;
   private static long startMillis;
   private static long lastMillis;
   private static long pauseMillis;
   private static long totalPlayMillis;
   private static long bestMillis;
   private static int bestTimeIndex;
   /**
    * Ten rows of three values. Within each row the values never increase from left to right; for
    * example, row 0 goes 3000, 2500, 2000, and row 9 goes 2500, 2000, 2000. One row per level,
    * scanned in order by runSummaryPhase to lower the rank from 5.
    */
   private static short[][] rankThresholds = new short[][]{{3000, 2500, 2000}, {2000, 1500, 1000}, {6500, 6000, 5500}, {2500, 2200, 1900}, {4500, 4200, 4000}, {4800, 4500, 4000}, {2000, 1500, 1000}, {3300, 3000, 2500}, {2000, 1500, 1000}, {2500, 2000, 2000}};
   /**
    * timeBonusTable rises in steps of 60, giving 300, 360 and 420, while timeThresholds falls
    * through 500, 400, 200 and 100.
    */
   private static short[] timeBonusTable = new short[]{300, 360, 420};
   private static short[] timeThresholds = new short[]{500, 400, 200, 100};
   private static boolean levelUnlocked;
   /**
    * selectedLevel and selectedWorld start at -1, so they stay apart from every valid index until
    * a level or world is picked.
    */
   private static int selectedLevel = -1;
   private static int selectedWorld = -1;
   private static boolean worldOpen = false;
   static int worldIndex;
   private static int hintIndex;
   private static int hintTimer;
   static int stageIndex;
   static int sceneIndex;
   private static int scoreBase;
   private static int comboMultiplier;
   private static int powerUpTimer;
   private static int shieldTimer;
   private static boolean reloadFlag;
   public static String playerName;
   private static int nameCursor;
   private static int nameLength;
   private static short[] nameChars;
   private static boolean soundMuted;
   private static int progressValue;
   private static int progressMax;
   private static long elapsedMillisTotal;
   /**
    * RGB pixels of sprite 14's module 0 under palette 0 or 1, filled by step 142; bonusTimeLeft
    * and activeCount hold its width and height.
    */
   static int[] pixelBuffer;
   static int bonusLevel;
   static int bonusScore;
   static int bonusCount;
   private static Image backgroundImage;
   /**
    * sprites0 has no rows at all, so a loop over it runs zero times.
    */
   private static int[][] sprites0 = new int[0][];
   /**
    * Each row here has seven ints, while the rows of sprites2 to sprites7 have six, so code that
    * reads these tables by a fixed row width has to treat sprites1 on its own.
    */
   private static int[][] sprites1 = new int[][]{new int[]{0, 0, 0, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 1, 0, -1}};
   private static int[][] sprites2 = new int[][]{new int[]{0, 0, 1, 1, 0, -1}};
   /**
    * Has 50 rows. The first value of every row equals the row's index, 0 through 49, and the last
    * value is always -1.
    */
   private static int[][] enemyTable = new int[][]{new int[]{0, 0, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 1, 1, 0, -1}, new int[]{3, 0, 1, 1, 0, -1}, new int[]{4, 0, 1, 1, 0, -1}, new int[]{5, 0, 1, 1, 0, -1}, new int[]{6, 1, 1, 3, 0, -1}, new int[]{7, 0, 0, 1, 0, -1}, new int[]{8, 0, 1, 1, 0, -1}, new int[]{9, 0, 1, 1, 0, -1}, new int[]{10, 0, 1, 3, 0, -1}, new int[]{11, 0, 1, 1, 0, -1}, new int[]{12, 0, 1, 1, 0, -1}, new int[]{13, 0, 1, 1, 0, -1}, new int[]{14, 1, 0, 3, 0, -1}, new int[]{15, 0, 1, 1, 0, -1}, new int[]{16, 0, 1, 1, 0, -1}, new int[]{17, 0, 1, 1, 0, -1}, new int[]{18, 0, 0, 1, 0, -1}, new int[]{19, 0, 0, 1, 0, -1}, new int[]{20, 0, 0, 1, 0, -1}, new int[]{21, 0, 0, 1, 0, -1}, new int[]{22, 0, 0, 1, 0, -1}, new int[]{23, 0, 0, 1, 0, -1}, new int[]{24, 0, 1, 1, 0, -1}, new int[]{25, 0, 1, 1, 0, -1}, new int[]{26, 0, 1, 1, 0, -1}, new int[]{27, 0, 0, 1, 0, -1}, new int[]{28, 0, 1, 1, 0, -1}, new int[]{29, 1, 1, 1, 0, -1}, new int[]{30, 0, 1, 1, 0, -1}, new int[]{31, 0, 1, 1, 0, -1}, new int[]{32, 0, 1, 15, 0, -1}, new int[]{33, 1, 1, 1, 0, -1}, new int[]{34, 0, 0, 15, 0, -1}, new int[]{35, 0, 1, 1, 0, -1}, new int[]{36, 0, 1, 1, 0, -1}, new int[]{37, 0, 1, 1, 0, -1}, new int[]{38, 0, 1, 1, 0, -1}, new int[]{39, 1, 0, 1, 0, -1}, new int[]{40, 0, 1, 3, 0, -1}, new int[]{41, 0, 1, 15, 0, -1}, new int[]{42, 0, 0, 1, 0, -1}, new int[]{43, 0, 1, 7, 0, -1}, new int[]{44, 0, 0, 1, 0, -1}, new int[]{45, 0, 0, 1, 0, -1}, new int[]{46, 0, 1, 1, 0, -1}, new int[]{47, 0, 1, 1, 0, -1}, new int[]{48, 0, 0, 1, 0, -1}, new int[]{49, 0, 1, 1, 0, -1}};
   /**
    * Has ten rows laid out like those of enemyTable, with the row index first and -1 last.
    */
   private static int[][] sprites4 = new int[][]{new int[]{0, 0, 0, 1, 0, -1}, new int[]{1, 1, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 1, 0, 1, 0, -1}, new int[]{4, 0, 0, 7, 0, -1}, new int[]{5, 0, 0, 1, 0, -1}, new int[]{6, 0, 0, 1, 0, -1}, new int[]{7, 0, 1, 3, 0, -1}, new int[]{8, 0, 1, 7, 0, -1}, new int[]{9, 0, 1, 7, 0, -1}};
   private static int[][] sprites5 = new int[][]{new int[]{0, 0, 1, 1, 0, -1}, new int[]{1, 1, 1, 3, 0, -1}, new int[]{2, 0, 1, 3, 0, -1}, new int[]{3, 0, 1, 1, 0, -1}};
   private static int[][] sprites6 = new int[][]{new int[]{0, 1, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 0, 0, 1, 0, -1}};
   private static int[][] sprites7 = new int[][]{new int[]{0, 1, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 0, 0, 1, 0, -1}};
   private static byte[] keyTableDefault = new byte[0];
   private static byte[] keyTable2 = new byte[]{0, 1};
   private static byte[] keyTable4 = new byte[]{0};
   private static byte[] keyTable5 = new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 32, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
   private static byte[] keyTable7 = new byte[]{0, 2, 4, 5, 6, 7, 8, 9};
   /**
    * keyTable8 and keyTable9 hold the same single value, 3, which also appears in keyTable11.
    */
   private static byte[] keyTable8 = new byte[]{3};
   private static byte[] keyTable9 = new byte[]{3};
   private static byte[] keyTable11 = new byte[]{1, 3};
   private static byte[][] fontPack = new byte[0][];
   private static byte[][] pool1 = new byte[0][];
   /**
    * Each row holds three bytes and ends with -1. guiPack, declared below, has no rows at all.
    */
   private static byte[][] pool2 = new byte[][]{{6, 20, -1}, {26, 20, -1}, {30, 40, -1}, {31, 60, -1}, {38, 10, -1}};
   private static byte[][] guiPack = new byte[0][];
   private static byte[][] pool4 = new byte[][]{{0, 19, -1}, {2, 75, -1}};
   private static byte[][] pool5 = new byte[][]{{2, 90, -1}};
   private static byte[][] pool6 = new byte[][]{{2, 70, -1}};
   private static String currentPath = "";
   /**
    * Target of drawImageRegion, and drawRgbClipped reads its clip area.
    */
   public static Graphics graphics = null;
   private static Graphics backGraphics = null;
   static boolean useBackBuffer;
   private static long lastTickMillis;
   private static boolean initDone;
   /**
    * These are starting sizes only, 240 wide by 320 tall; they hold until the class assigns other
    * values.
    */
   private static int screenWidth = 240;
   private static int screenHeight = 320;
   private static Display display;
   private static boolean midletStarted;
   private static MIDlet midlet;
   private static int frameRateCap = 62;
   /**
    * This is the only field that is not static, so it is the only state that belongs to a single
    * instance instead of being shared by all of them.
    */
   private long threadHandle;
   private static int noneIndex = -1;
   private static long sessionMillis;
   private static int resumeCount;
   private static int resumeLimit;
   private static byte[] saveBytesA;
   private static byte[] saveBytesB;
   private static int saveLength;
   /**
    * java.util.Hashtable synchronizes its methods and throws NullPointerException on a null key or
    * value, so every entry put into these maps must be non-null.
    */
   private static Hashtable settingsMap;
   private static Hashtable cacheMap;
   private static int updateInterval = 25;
   static Random random;
   static int randomSeed;
   /**
    * Both tables come from pack "/1" in step 37: this one from chunk 1 and sqrtTable from chunk 0.
    */
   private static int[] cosTable;
   private static int[] sqrtTable;
   private static int[] atanTable;
   /**
    * On the 256-step circle these hold 128 (half turn), 192 and 256; the quarter turn, 64, is
    * written as a literal in the math helpers below.
    */
   private static int halfTurn = 128;
   private static int threeQuarterTurn = 192;
   /**
    * fullTurn is 256, a power of two, so masking with fullTurn - 1 (255) keeps any int in the
    * range 0 to 255. threeQuarterTurn is 192, three quarters of 256, and halfTurn is 128.
    */
   private static int fullTurn = 256;
   /**
    * A 2 by 2 int array, created once here and kept by this field, whose four cells all start at
    * zero.
    */
   private static int[][] intersectPoints = new int[2][2];
   private static String resourceName;
   private static InputStream resourceStream;
   /**
    * Read cursor into saveBuffer, advanced by loadSavedState after every field it reads.
    */
   private static int readOffset;
   private static int readLength;
   private static short fileFlags;
   private static int[] fileOffsets;
   private static short fileKind;
   private static short[] fileSizes;
   private static int fileCount;
   static int fileIndex;
   private static boolean fileOpen;
   private static byte[] fileBytes;
   private static byte[][] fileChunks;
   private static byte[] fileHeader;
   private static int fileVersion;
   private static long fileStartTime;
   private static long fileEndTime;
   private static byte[] fileBuffer;
   private static int fileCursor;
   private static short[] fileLengths;
   private static int writeCount = 0;
   private static String encodingName = "UTF-8";
   private static int[] recordIds;
   private static byte[][] recordData;
   private static int[] recordSizes;
   private static int[][] recordTable;
   private static RecordStore recordStore;
   private static int recordCount;
   private static int[] recordIndexes;
   private static int[][] recordMatrix;
   static int activeRecord = 0;
   /**
    * recordCache stays null until it is assigned, so any reader must allow for null before the
    * cache is built.
    */
   static int[][] recordCache = null;
   static boolean busyFlag;
   static int recordSlotA;
   static int recordSlotB;
   /**
    * On screen 16 this is the vertical text position, starting at 288 and wrapping back to 288 once
    * the text has scrolled far enough up.
    */
   static int loadIndex;
   static int recordSlotD;
   private static int recordBase = 0;

   static {
      int[] pickKeys = {37, 38};
      int[] waterKeys = {52, 53, 54};
      int[] bossKeys = {272, 273, 274, 275, 277};
      (new int[1])[0] = 0;
   }

   // Switches to the given stage and flags the change.
   private static void setStage(int newStage) {
      // stage is written before the flag is raised. Nothing in this method clears stageChanged, so
      // calling setStage(3) and then setStage(5) before the flag is read leaves stage at 5 with
      // the flag still true, and the switch to 3 is never seen.
      currentScreen = newStage;
      loading = true;
   }

    // ---- members moved from Util.2.java ----
/*
 * A full-screen game canvas whose static fields hold global game state, with dispatchState routing
 * each screen lifecycle event to the branch chosen by frameTick. Event codes are 0 enter, 1
 * update, 2 paint, 3 leave, 4 show and 5 hide, and a screen's enter branch prepares the state that
 * its update and paint branches later read. Menu screens share one cursor model: the item ids in
 * cellData, the index cursorIndex2, and the dialog result held in inputLocked, gotoScreen and
 * gotoStep. A selection sets transitionType, actionCode and activeMenu, which updateTransition or
 * startTransition then act on.
 */
/**
 * Static fields are shared by every screen branch, so a value written while one screen is active
 * is still there when another screen is entered.
 */
  static boolean bloodEnabled;
  private static boolean urlSupported;
  private static String supportUrl;
  /**
   * Compared with 5 and 15 to change behaviour depending on which screen came before the current
   * one.
   */
  private static int lastScene;
  // ---- members moved from Util.3.java ----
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
  private static boolean initialized;
  private static int[] activeMenu;
  /**
   * Action number passed to startTransition; for example 15 is chosen whenever a level is about to
   * start, and 7 or 16 come with backSeq.
   */
  private static int actionCode;
  /**
   * Per sprite slot: bits 0, 1 and 2 (values 1, 2, 4) are the load, unload and hold requests,
   * and the bits from 8 upward are options read by updateSprite. Bits from 8 up survive the `&=
   * -8` that ends a load.
   */
  private static int[] pageOffsets;
  /**
   * Per sprite slot, a 16-bit frame mask for the pending request; 65535 means every frame.
   */
  private static int[] pageSizes;
  /**
   * Per pack: one bit per state from setCacheState, so 1 = load, 2 = unload, 4 = load and keep,
   * 8 = unload if loaded.
   */
  private static byte[] cacheFlags;
  static int[] counters = new int[6];
  /**
   * Item ids of the current list; only the low 28 bits are compared, because every test masks the
   * entry with 0x0FFFFFFF first.
   */
  private static int[] cellData = new int[25];
  /**
   * Index of the selected entry in cellData.
   */
  private static int cursorIndex2;
  /**
   * First visible list row (the scroll offset); gridX is the entry count and gridY the visible
   * row count.
   */
  private static int gridWidth;
  /**
   * Number of list entries, which is also the width of each record band in animRecords and
   * actors.
   */
  private static int gridX;
  /**
   * Number of list rows that fit on screen at once, used for the scroll window in moveCursor and
   * the non-map path of drawPlayfield.
   */
  private static int gridY;
  /**
   * Value 2 always goes with openDialog and makes the next key press set phase to 3; values 1 and
   * 4 go with an actionCode.
   */
  private static int transitionType;
  static boolean dialogOpen;
  /**
   * Set while a dialog result is waiting; the next update clears it and reads gotoScreen and
   * gotoStep instead of handling navigation.
   */
  private static boolean inputLocked;
  /**
   * Compared with the id that was passed to openDialog, so each screen can tell which of its
   * dialogs produced the result.
   */
  private static int gotoScreen;
  /**
   * A value of 1 picks the branch a screen runs for that dialog; hide and show events set it to 0
   * while a dialog is open.
   */
  private static int gotoStep;
  /**
   * One slot per map index, 40 in all, so map indexes must stay below 40; each row is a record
   * of 5 + spriteSize(type) shorts.
   */
  private static short[][][] layoutTable;
  public static SpriteFrame[] sprites;
  /**
   * One Player per animRecords index in the first block, created by createAnim.
   */
  private static Player[] actors;
  /**
   * On screen 7, 2 means a selection is pending with a 500 timeout and 3 means startTransition
   * runs once advanceState returns true.
   */
  private static int phase;
  private static int phaseTimeout;
  private static int lastIndex;
  private static boolean mapLoaded;
  /**
   * One slot per stage per seven entries, all set to -1 on the first screen's enter.
   */
  private static int[] availableItems;
  static int actionTimer;
  static int bonusTimeLeft;
  //  graphic object to be used by this canvas
  static boolean paused;
  private static boolean musicFlag;
  private static boolean musicEnabled;
  public static int frameCounter;
  private static int enemyLimit;
  public static int gaugeTarget;
  /**
   * Used by screens 2 and 3 as a step counter and by the menus as the level to start, so every
   * screen resets it before relying on it.
   */
  static int levelIndex;
  static int menuVariant;
  private static boolean resultFlag;
  private static boolean rankFlag;
  static boolean debugEnabled;
  public static int[] stageScores;
  private static short[] textImage;
  /**
   * Screen 7 item toward which the cursor animation is moving; cursorIndex2 only catches up with
   * it when actor 3 finishes state 9.
   */
  private static int focusIndex;
  /**
   * Focus the blend starts from. Together with blendStep (0 to 3) it moves entries from
   * prevFocus's offsets to cursorIndex2's offsets.
   */
  private static int prevFocus;
  /**
   * Counts up while actor 3 plays state 8, capped at 3, and is reset when the cursor catches up
   * with focusIndex.
   */
  private static int blendStep;
  /**
   * Update countdown for a delayed click sound on screen 14; -1 means nothing is pending.
   */
  private static int clickDelay;
  private static int pageIndex;
  /**
   * Number of help pages; page i shows text 295 + i.
   */
  private static int pageCount = 4;
  private static int scrollSpeed;
  private static boolean dirtyFlag;
  private static long pauseStart;
  private static long endTime2;
  /**
   * Sum of milliseconds spent on screen 13 between arriving from screen 15 and returning to it.
   */
  private static long pausedDuration;
  private static boolean isAudio;
  private static int lastX;
  private static int lastY;
  private static boolean pendingFlag;
  private static int languageIndex;
  private static boolean inputLocked2;
  /**
   * Slot 50 holds the splash frame loaded from "/4" and slot 55 the text sprite loaded from "/2",
   * which later screens use to wrap and draw text.
   */
  public static SpriteFrame[] digitSprites;
  private static String currentText;
  /**
   * Transition direction: positive counts cursorCol up, negative counts it down, 0 means idle.
   */
  private static int cursorRow;
  /**
   * Transition progress, kept in 0..300 by updateTransition.
   */
  private static int cursorCol;
  private static short[] textLayout;
  private static boolean needsRedraw;
  private static boolean isSlowDevice;
  static int[] cellOffsets;
  static int cursorPos;
  static int keyHold;
  static int animTick;
  private static String currentKeyTag;
  static boolean dirty2;
  /**
   * Per-frame step added to or taken from cursorCol during a transition.
   */
  static int frameDelta;
  private static boolean forceRedraw;
  private static Util instance;
  // Bitfield of keys pressed since the last reset.
  static int activeFlags;
  private static String encoding = "UTF-8";
  /**
   * Code of active effects
   */
  static int effectFlags = 0x0;
  /**
   * Only rows 0, 12, 13 and 14 are allocated, with lengths 5, 2, 5 and 1; each is passed to
   * applyEffect right after it is created.
   */
  static int[][] cachedRows = null;
  static int offsetStep;
  /**
   * Records only effect types 0 to 4, the bits covered by the mask 31 in setEffect.
   */
  private static int effectMask = 0;

  // event: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide
  private void dispatchState(int event) {
    // Any Exception thrown by a screen branch is swallowed here, so that event ends silently and
    // whatever state was written before the throw remains.
    try {
      switch (frameTick) {
        case 1:
          if (event == 0) {
            encoding = "UTF-8";
            digitSprites = new SpriteFrame[56];
            pageOffsets = new int[56];
            pageSizes = new int[56];
            cacheFlags = new byte[38];

            effectFlags = 0x0;

            // Each row must exist before applyEffect is called with its index.
            cachedRows = new int[17][];
            cachedRows[0] = new int[5];
            applyEffect(0x0);
            cachedRows[12] = new int[2];
            applyEffect(12);
            cachedRows[13] = new int[5];
            applyEffect(13);
            cachedRows[14] = new int[1];
            applyEffect(14);
            effectMask = 0x0;

            musicFlag = musicEnabled = true;

            inputLocked2 = false;

            languageIndex = 0;
            languageIndex = 10;

            // Filling with -1 marks every slot as empty, because a newly created int array would
            // otherwise read as zero.
            availableItems = new int[StageTable.stageOffsets.length * 7];
            for (int i = 0; i < availableItems.length; i++) {
              availableItems[i] = -1;
            }
            // Member ids collected in a level (script command 114), joined at level end.
            rosterIds = new int[StageTable.stageOffsets.length];

            try {
              // If the property is missing, toLowerCase throws, the catch below swallows it and
              // isSlowDevice keeps its previous value.
              final String platform = System.getProperty("microedition.platform");

              String str = null;
              if ((str = platform.toLowerCase()).indexOf("w995") != -1 || str.indexOf("t715a") != -1) {
                isSlowDevice = true;
              }
              // This runs after the first test and can clear the flag again; the last clause
              // excludes the longer model string, so a device matched by the first test stays
              // flagged.
              if (str.indexOf("k800i") != -1 || str.indexOf("w580i") != -1 || str.indexOf("j108i") != -1
                  || str.indexOf("w705") != -1 || (str.indexOf("t715") != -1 && str.indexOf("t715a") == -1)) {
                isSlowDevice = false;
              }
            } catch (Exception ex2) {
            }

            try {
              // Only the value "0" turns blood off; a missing property makes equals throw, and
              // bloodEnabled then keeps its previous value.
              bloodEnabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception ex3) {
            }
          }
          if (event == 1) {
            // The first update always leaves screen 1 at once, so the setup above runs exactly
            // once per entry.
            setStage(2);
          }
          if (event == 4) {
            inputLocked2 = false;
          }
          if (event == 5) {
            inputLocked2 = true;
          }
          break;
        case 2:
          if (event == 0) {
            // The stream opened here is used by loadFrame and closed by releaseStream before
            // garbage collection, so the raw data is not kept in memory.
            open("/4");
            currentKeyTag = "/4";
            digitSprites[50] = loadSprite(0, 1, 1, true);
            releaseStream();
            System.gc();
            currentKeyTag = "";

            needsRedraw = true;
            levelIndex = 0;
          }
          if (event == 1) {
            // On the first update the tick count is restarted, so the 3000 limit is measured from
            // this screen and not from start-up.
            if (levelIndex == 0) {
              elapsedTicks = 0;
            }

            // Both conditions are needed: the loading step at levelIndex 1 must already have run,
            // and more than 3000 ticks must have passed.
            if (elapsedTicks > 3000 && levelIndex >= 2) {
              setStage(3);
            }

            // The second update loads the strings for languageIndex and the text sprite 55 from
            // "/2", after a first update has already let the splash be painted.
            if (levelIndex == 1) {
              loadStringTable("/" + languageCode(languageIndex), 0);

              open("/2");
              currentKeyTag = "/2";
              digitSprites[55] = loadSprite(1, 1, 0, false);

              short data[] = (short[]) readObject(3);
              digitSprites[55].setCharMap(data);

              releaseStream();
            }

            levelIndex++;
          }

          if (event == 2) {
            if (needsRedraw || forceRedraw) {
              graphics.setColor(0xFF000000);
              fillRect(graphics, 0, 0, 240, 320);

              digitSprites[50].paintFrame(graphics, 0, 120, 160, 0, 0, 0);
            }
          }

          if (event == 3) {
            levelIndex = 0;
          }
          break;
        case 3:
          if (event == 0) {
            needsRedraw = true;

            // Text is wrapped to a width of 230 and stored in textImage so paint does not wrap it
            // again on every frame.
            textImage = digitSprites[55].wrapText(formatText(292), 230);
          }

          // Each page stays on screen for more than 3000 ticks: the first timeout swaps to text
          // 293 and restarts the clock, and the second moves to screen 5 with defaultSeq.
          if (event == 1 && elapsedTicks > 3000) {
            if (levelIndex == 0) {
              levelIndex++;
              elapsedTicks = 0;

              textImage = digitSprites[55].wrapText(formatText(293), 230);
            } else {
              activeMenu = defaultSeq;
              setStage(5);
            }
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            graphics.setColor(0xFF000000);
            fillRect(graphics, 0, 0, 240, 320);

            if (levelIndex == 0) {
              digitSprites[50].paintFrame(graphics, 1, 120, 160, 0, 0, 0);
              digitSprites[55].drawPage(graphics, formatText(292), textImage, 120, 240, 0, 0xffffffff, 0x3);
            } else {
              digitSprites[55].drawPage(graphics, formatText(293), textImage, 120, 160, 0, 0xffffffff, 0x3);
            }
          }

          if (event == 3) {
            // The splash frame is only used by screens 2 and 3, so leaving screen 3 drops it.
            digitSprites[50] = null;
            levelIndex = 0;
          }
          break;
        case 4:
          if (event == 0) {
            musicEnabled = false;
            musicFlag = false;

            setListItems(5, introSeq);
            setPendingScreens(-1, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            loadScene(5, 6);
            resetCounters();
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              // Answering dialog 28 with step 1 turns both music flags on; any other step turns
              // them off.
              if (gotoScreen == 28) {
                if (gotoStep == 1) {
                  musicEnabled = true;
                  musicFlag = true;
                } else {
                  musicEnabled = false;
                  musicFlag = false;
                }
              }
            } else {
              handleNavigation();

              // 49184 is 32 | 16384 | 32768, the same three masks that screen 26 maps to one
              // feature.
              if (hasFlag(49184)) {
                // Item 6 turns music on and starts action 6, while item 7 goes straight to screen
                // 6 with music off.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 6) {
                  transitionType = 4;
                  actionCode = 6;
                  musicEnabled = true;
                  musicFlag = true;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 7) {
                  setStage(6);
                  musicEnabled = false;
                  musicFlag = false;
                }
                playSound(17);
              }
              updateTransition();
            }
          }

          if (event == 2) {
            drawItem(3, 2);
            drawRow(6);
            drawItem(7, 0);
            drawSpriteAt(28, 7, layoutTable[7][1], 0);
          }
          break;
        case 5:
          // Screens 5, 10, 15, 19, 20, 28, 29, 30 and 31 pass every event code unchanged to their
          // own handlers.
          updateStage(event);
          break;
        case 6:
          if (event == 0) {
            setPendingScreens(-1, -1, false);

            cursorRow = 1;
            cursorCol = 0;
            clearSlots();
            playSoundOnChannel(0);
          }
          if (event == 1) {
            // 16416 is 16384 | 32.
            if (hasFlag(16416)) {
              setStage(7);
              playSound(17);
            }
            needsRedraw = true;
          }
          if (event == 2) {
            drawRowAt(0, 0, 0);

            // blinking text
            if ((System.currentTimeMillis() & 0x200L) != 0) {
              drawTextAt(172, 0, 1);
            }

            drawTextAt(48, 0, 2);
          }
          break;
        case 7:
          if (event == 0) {
            resetHook();
            if (rankFlag) {
              setListItems(0, menuSeqA);
            } else {
              setListItems(0, menuSeqB);
            }

            // Items 70 and 73 lead to screen 26, so they are removed when PromoScreen reports the
            // matching capability missing.
            if (!PromoScreen.hasFeature()) {
              removeListItem(70);
            }
            if (!PromoScreen.hasExtra()) {
              removeListItem(73);
            }

            setPendingScreens(82, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            debugEnabled = false;

            // The row loaded here must match the one drawn in paint, which checks hasExtra the
            // same way to pick 11 or 4.
            loadScene(0, PromoScreen.hasExtra() ? 11 : 4);

            resetCounters();

            // Actor 3 drives the highlight animation: state 8 plays at the focused item and state
            // 9 while the focus moves.
            actors[3] = new Player(sprites[4], 0);
            actors[3].setAnimation(8, 1);

            focusIndex = prevFocus = cursorIndex2;
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;
              cursorCol = 0;
              cursorRow = 1;

              // On a step-1 answer to dialog 42 this sets animTick to -1, which ends the main loop,
              // and returns, skipping the animation restart and the redraw flag.
              if (gotoScreen == 42 && gotoStep == 1) {
                animTick = -1;
                return;
              }
              actors[3].setAnimation(8, 1);
            } else {

              // Navigation works on focusIndex; the real cursor is saved first so it can be
              // restored if the focus does not move.
              int savedIndex = cursorIndex2;
              int oldFocus = focusIndex;
              cursorIndex2 = focusIndex;
              if (transitionType == 0) {
                int startIndex = cursorIndex2;

                // moveCursor is only called when lastIndex is negative; otherwise the grid update
                // alone decides the new index.
                if (lastIndex < 0) {
                  moveCursor();
                }

                if (mapLoaded) {
                  drawColumns(gridX, cursorIndex2, startIndex);
                } else {
                  updateTiles(cellData, gridX, gridY, gridWidth, cursorIndex2, startIndex);
                }
              }

              // When the focus moved, cursorIndex2 is put back to the old item so it stays drawn
              // while state 9 plays; for example, moving from item 2 to 3 leaves prevFocus 2,
              // focusIndex 3 and cursorIndex2 2.
              if (oldFocus != cursorIndex2) {
                prevFocus = oldFocus;
                focusIndex = cursorIndex2;
                cursorIndex2 = oldFocus;
                actors[3].setAnimation(9, 1);
              } else {
                cursorIndex2 = savedIndex;
              }

              // Once state 9 has finished, the cursor catches up with the focus and state 8 starts
              // again with blendStep back at 0.
              if (actors[3].isAnimationDone() && cursorIndex2 != focusIndex && actors[3].tileCol == 9) {
                cursorIndex2 = focusIndex;
                actors[3].setAnimation(8, 1);
                blendStep = 0;
              }

              if (!actors[3].isAnimationDone()) {
                if (actors[3].tileCol == 8) {
                  ++blendStep;
                  if (blendStep >= 3) {
                    blendStep = 3;
                  }
                }
              }

              initBoardCells();

              // While the move animation runs, no selection or back key is handled, and
              // advanceState below is skipped as well.
              if (!actors[3].isAnimationDone() && actors[3].tileCol == 9) {
                return;
              }

              if (hasFlag(49184) && phase != 2) {
                cursorIndex2 = focusIndex;

                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 161) {
                  // Item 161 starts at the level stored in counters2 for menuVariant, while item
                  // 69 starts at level 0 with debugEnabled set.
                  levelIndex = counters2[menuVariant];
                  transitionType = 1;
                  actionCode = 15;
                  activeMenu = actionSeq;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 69) {
                  levelIndex = 0;
                  transitionType = 1;
                  actionCode = 15;
                  activeMenu = actionSeq;
                  debugEnabled = true;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 68) {
                  transitionType = 4;
                  actionCode = 8;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 76) {
                  transitionType = 4;
                  actionCode = 10;
                  // listIndices[3] is zeroed before action 10; screen 14 writes its cursor index into
                  // this same slot when it is left.
                  listIndices[3] = 0;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 80) {
                  transitionType = 4;
                  actionCode = 28;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 77) {
                  transitionType = 4;
                  actionCode = 17;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 79) {
                  transitionType = 4;
                  actionCode = 16;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 70) {
                  // Items 70 and 73 both lead to action 26 and differ only in isAudio, which
                  // screen 26 reads on enter to choose its content.
                  transitionType = 4;
                  actionCode = 26;
                  isAudio = false;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 73) {
                  transitionType = 4;
                  actionCode = 26;
                  isAudio = true;
                }

                // Items 70 and 73 skip the move animation; every other selection plays state 9.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) != 73 && (cellData[cursorIndex2] & 0x0FFFFFFF) != 70) {
                  actors[3].setAnimation(9, 1);
                }

                playSound(17);
              } else if (hasFlag(65536)) {
                transitionType = 2;
                openDialog(42, 0);

                playSound(17);
              }

              // A dialog request goes straight to phase 3; any other selection enters phase 2 with
              // a 500 timeout unless phase 2 is already running.
              if (hasFlag(49184) || hasFlag(65536)) {
                if (transitionType == 2) {
                  phase = 3;
                } else if (phase != 2) {
                  phase = 2;
                  phaseTimeout = 500;
                }
              }
            }

            if (advanceState(frameDelta)) {
              needsRedraw = true;

              if (phase == 3) {
                startTransition(transitionType, actionCode, activeMenu);
              }
            }

            needsRedraw = true;
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 0);

            if (!dialogOpen) {
              if (PromoScreen.hasExtra()) {
                drawRow(11);
              } else {
                drawRow(4);
              }
            }
          }

          if (event == 4) {
            // Hiding the canvas while a dialog is open resets the chosen step, so a dialog cannot
            // resolve with a stale answer.
            if (dialogOpen) {
              gotoStep = 0;
            }
          }
          break;
        case 8:
          if (event == 0) {
            setListItems(11, creditsSeq);
            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(11, 9);
            resetCounters();
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;

              // Reached only when rankFlag was set, since dialog 47 is opened only in that case.
              if (gotoScreen == 47 && gotoStep == 1) {
                // reset save data
                transitionType = 1;
                actionCode = 15;

                activeMenu = actionSeq;
                levelIndex = 0;
                counters2[menuVariant] = 0;
                // The stored level for this menuVariant is reset to 0, its list count is set to 1,
                // and saveSettings writes both.
                flags[menuVariant] = (byte) 1;

                saveSettings();
              }
            } else {
              handleNavigation();

              if (hasFlag(49184)) {
                // Item 67 asks for confirmation through dialog 47 only when rankFlag is set;
                // otherwise it starts level 0 at once.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 67) {
                  if (rankFlag) {
                    transitionType = 2;
                    openDialog(47, 0);
                  } else {
                    levelIndex = 0;
                    transitionType = 1;
                    actionCode = 15;
                    activeMenu = actionSeq;
                  }
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 50) {
                  transitionType = 4;
                  actionCode = 9;
                  listIndices[3] = 0;
                }

                playSound(17);
              } else if (hasFlag(65536)) {
                transitionType = 4;
                actionCode = 7;

                playSound(19);
              }
              updateTransition();
            }

            if (advanceState(frameDelta)) {
              needsRedraw = true;

              if (phase == 3) {
                startTransition(transitionType, actionCode, activeMenu);
              }
            }

            needsRedraw = true;
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 2);

            // While the level-start sequence is active the menu row is hidden, so only the
            // background is drawn.
            if (!dialogOpen && activeMenu != actionSeq) {
              drawRow(9);
              drawItem(8, 0);
              drawSpriteAt(68, 8, layoutTable[8][1], 0);
            }
          }

          if (event == 4) {
            if (dialogOpen) {
              gotoStep = 0;
            }
          }
          break;
        case 9:
          if (event == 0) {
            // The list shows the first flags[menuVariant] entries of itemBuffer; with a count of
            // 3, picking the second entry sets levelIndex to 1.
            int[] items = new int[flags[menuVariant]];

            System.arraycopy(itemBuffer, 0, items, 0, flags[menuVariant]);

            setListItems(12, items);
            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(12, 9);
            resetCounters();
          }

          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;
            } else {
              handleNavigation();

              if (hasFlag(49184)) {
                levelIndex = cursorIndex2;

                transitionType = 1;
                actionCode = 15;

                activeMenu = actionSeq;

                playSound(17);
              } else if (hasFlag(65536)) {
                transitionType = 4;
                actionCode = 8;
                playSound(19);
              }
            }
            updateTransition();
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 2);
            drawRow(9);
            drawItem(8, 0);
            drawSpriteAt(50, 8, layoutTable[8][1], 0);
          }
          break;
        case 10:
          handleScreenEvent(event);
          break;
        case 13:
          if (event == 0) {
            if (lastScene == 15) {
              playSound(17);
            }

            try {
              // A value of "0" disables the URL item; a missing property makes equals throw and is
              // treated the same way.
              urlSupported = !(supportUrl = midlet.getAppProperty("URL-SUPPORT")).equals("0");
            } catch (Exception ex2) {
              urlSupported = false;
            }

            clearSlots();
            resetHook();
            dialogX = -1;
            dialogY = -1;
            dirty2 = false;

            setListItems(4, pauseSeq);
            if (!urlSupported) {
              removeListItem(163);
            }

            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(4, 9);
            resetCounters();

            // The start time is taken only when arriving from screen 15, matching the leave branch
            // that only counts a return to 15.
            if (lastScene == 15) {
              pauseStart = System.currentTimeMillis();
            }
            selectItem164();
          }

          // For example, entering at 10000 ms and leaving at 14500 ms adds 4500 to pausedDuration.
          if (event == 3 && currentScreen == 15) {
            endTime2 = System.currentTimeMillis();
            pausedDuration += endTime2 - pauseStart;
          }

          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;

              if (gotoScreen == 166 && gotoStep == 1) {
                // Answering dialog 166 with step 1 returns to screen 5 with backSeq and action 7,
                // and clears the pending screens first.
                activeMenu = backSeq;
                actionCode = 7;
                setPendingScreens(-1, -1, false);
                setStage(5);
                return;
              }

              if (gotoScreen == 42 && gotoStep == 1) {
                // For the URL item the request is made, and animTick is set to -1 only when
                // platformRequest returns true; an exception simply ends the update.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 163) {
                  try {
                    if (((MIDlet) GloftASC3.instance).platformRequest(supportUrl)) {
                      animTick = -1;
                    }
                    return;
                  } catch (Exception ex2) {
                    return;
                  }
                }
                animTick = -1;
                return;
              }

              // Dialog 168 counts the event in counters[1] and calls loadSavedState(true), while
              // dialog 169 clears the counts and then calls loadSavedState(false), whose checkpoint
              // holds them cleared.
              if (gotoScreen == 168 && gotoStep == 1) {
                setPendingScreens(-1, -1, false);
                counters[1]++;
                dirtyFlag = true;
                loadSavedState(true);
                return;
              }

              if (gotoScreen == 169 && gotoStep == 1) {
                setPendingScreens(-1, -1, false);
                dirtyFlag = true;
                resetStats();
                loadSavedState(false);
                return;
              }
            } else {
              handleNavigation();

              if (hasFlag(49184)) {
                playSound(17);

                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 163) {
                  transitionType = 2;
                  openDialog(42, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 164) {
                  inputLocked2 = false;
                  transitionType = 4;
                  actionCode = 15;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 162) {
                  transitionType = 2;
                  openDialog(168, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 165) {
                  transitionType = 2;
                  openDialog(169, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 76) {
                  transitionType = 4;
                  actionCode = 14;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 77) {
                  transitionType = 4;
                  actionCode = 18;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 65) {
                  transitionType = 2;
                  openDialog(166, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 82) {
                  transitionType = 2;
                  openDialog(42, 0);
                }
              } else if (hasFlag(65536)) {
                transitionType = 4;
                actionCode = 15;
                playSound(17);
              }
              updateTransition();
            }
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawOverlay();

            // The full-screen black fill is skipped only when cursorRow is 0 while a dialog is
            // open.
            if (cursorRow != 0 || !dialogOpen) {
              graphics.setColor(0);
              fillRect(graphics, 0, 0, 240, 320);
            }

            if (!dialogOpen && currentScreen == -1) {
              drawRow(9);
            }
          }

          if (event == 4) {
            if (dialogOpen) {
              gotoStep = 0;
            }
            selectItem164();
          }

          // Hide and show events are handled the same way here: the dialog step is cleared and the
          // pause state refreshed.
          if (event == 5) {
            if (dialogOpen) {
              gotoStep = 0;
            }
            selectItem164();
          }
          break;
        case 14:
          if (event == 0) {
            setListItems(2, optionsSeq);
            // These four ids are always removed, so the shared options list shows only the
            // remaining entries on this screen.
            removeListItem(151);
            removeListItem(79);
            removeListItem(51);
            removeListItem(9);

            // Each pair of ids is a toggle with an on and an off id, so the list is adjusted to
            // match the current flags before it is shown.
            if (!musicFlag) {
              replaceListItem(30, 31);
            }
            if (!musicEnabled) {
              replaceListItem(32, 33);
            }

            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(3, 9);
            resetCounters();
          }

          if (event == 3) {
            // The cursor is stored in listIndices[3] for later use, and a pending delayed click is
            // cancelled.
            listIndices[3] = cursorIndex2;
            clickDelay = -1;
            if (isPlayingSound(5)) {
              stopAudio();
            }
          }

          if (event == 1) {
            // delayed click sound after the music is switched back on
            if (clickDelay >= 0 && --clickDelay < 0) {
              playSound(17);
            }

            handleNavigation();

            if (hasFlag(49184)) {
              if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 30) {
                // Writing the plain id replaces the whole entry, so the next press takes the
                // opposite branch.
                cellData[cursorIndex2] = 31;
                if (isPlayingSound(5)) {
                  stopAudio();
                }
                musicFlag = false;
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 31) {
                cellData[cursorIndex2] = 30;
                musicFlag = true;
                playSoundOnChannel(5);
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 32) {
                cellData[cursorIndex2] = 33;
                musicEnabled = false;
                if (!musicFlag) {
                  stopAudio();
                }
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 33) {
                cellData[cursorIndex2] = 32;
                musicEnabled = true;
                // If channel 5 is still playing, it is stopped and the click is delayed by three
                // updates instead of being played now.
                if (musicFlag && isPlayingSound(5)) {
                  stopAudio();
                  clickDelay = 3;
                } else {
                  playSound(17);
                }
              }
              needsRedraw = true;
            } else if (hasFlag(65536)) {
              playSound(19);
              transitionType = 4;
              actionCode = 13;
              // Settings are saved only on the back key, so toggles made on this screen are
              // written out together when it is left.
              saveSettings();
            }
            updateTransition();
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawOverlay();
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            drawRow(9);
            drawItem(8, 0);
            drawSpriteAt(76, 8, layoutTable[8][1], 0);
          }
          break;
        case 15:
          handleLifecycle(event);
          break;
        case 16:
          if (event == 0) {
            // The pending screens differ depending on whether this screen was reached from screen
            // 5 or from elsewhere.
            if (lastScene == 5) {
              setPendingScreens(-1, 4, false);
            } else {
              setPendingScreens(2, -1, false);
            }

            String template = currentText = formatText(210);
            String version = midlet.getAppProperty("MIDlet-Version");
            // The template from text 210 is filled with the MIDlet-Version property as its only
            // parameter.
            currentText = formatMessage(template, new String[]{version});
            textLayout = digitSprites[55].wrapText(currentText, 220);

            loadIndex = 288;

            scrollSpeed = 2;
          }
          if (event == 1) {
            if (hasFlag(49184) && lastScene == 5) {
              playSound(17);
              if (PromoScreen.hasFeature()) {
                setStage(27);
              } else {
                setStage(7);
              }
            }

            // The two exits depend on the previous screen: coming from 5 only the confirm keys
            // leave, otherwise only the back key leaves, to screen 10.
            if (hasFlag(65536) && lastScene != 5) {
              playSound(19);
              setStage(10);
            }

            // 2304 is 256 | 2048 and 1028 is 4 | 1024; the first speeds scrolling up to 4, and the
            // second holds it at 0 while loadIndex is positive and otherwise reverses it down to
            // -4.
            if (isKeyHeld(2304)) {
              if (++scrollSpeed > 4) {
                scrollSpeed = 4;
              }
            } else if (isKeyHeld(1028)) {
              if (loadIndex > 0) {
                scrollSpeed = 0;
              } else {
                if (--scrollSpeed < -4) {
                  scrollSpeed = -4;
                }
              }
            } else {
              scrollSpeed = 2;
            }

            // With a value of 20 here and 10 in textLayout[0], the text wraps at -200; at speed 2
            // that takes (288 + 200) / 2 = 244 updates.
            final int lineHeight = digitSprites[55].getLineHeight() + digitSprites[55].getLineSpacing();
            if (loadIndex > -lineHeight * textLayout[0]) {
              loadIndex -= scrollSpeed;
            } else {
              loadIndex = 288;
            }

            updateTransition();

            // The channel 0 sound is restarted whenever it has stopped, so it loops for as long as
            // this screen stays open.
            if (!isPlayingSound(0)) {
              playSoundOnChannel(0);
            }
          }

          if (event == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            fillGradientSpans(0, 160, 240, 160, 0xFF000000, 0, 16);

            digitSprites[55].setCurrentPalette(1);
            digitSprites[55].drawPage(graphics, currentText, textLayout, 120, loadIndex, 0x0, 0x3e7, 0x11);
          }
          break;
        case 17:
        case 18:
          if (event == 0) {
            setPendingScreens(2, -1, false);

            pageIndex = 0;

            // Screen 17 uses style 1 and screen 18 style 0; this is set again before every wrap,
            // because the width of the wrapped text depends on the style.
            if (frameTick != 17) {
              digitSprites[55].setCurrentPalette(0);
            } else {
              digitSprites[55].setCurrentPalette(0x1);
            }

            // Page text ids start at 295, so page index n shows text 295 + n.
            textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
          }
          if (event == 1) {
            // 8256 is 64 | 8192 and 4112 is 16 | 4096.
            if (hasFlag(8256)) {
              playSound(18);
              needsRedraw = true;
              pageIndex = (pageIndex + 1) % pageCount;

              if (frameTick != 17) {
                digitSprites[55].setCurrentPalette(0);
              } else {
                digitSprites[55].setCurrentPalette(0x1);
              }

              textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
            } else if (hasFlag(4112)) {
              playSound(18);
              needsRedraw = true;
              // Adding pageCount before the modulo keeps the index from going negative; with 3
              // pages, stepping back from 0 gives (0 - 1 + 3) % 3 = 2.
              pageIndex = ((pageIndex - 1) + pageCount) % pageCount;

              if (frameTick != 17) {
                digitSprites[55].setCurrentPalette(0);
              } else {
                digitSprites[55].setCurrentPalette(0x1);
              }

              textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
            } else if (hasFlag(65536)) {
              playSound(19);
              // Screen 17 returns to screen 7 and screen 18 returns to screen 13.
              if (frameTick == 17) {
                setStage(7);
              } else {
                setStage(13);
              }
            }
          }
          if (event == 2) {
            if (needsRedraw || forceRedraw) {
              drawItem(14, 0);

              if (frameTick != 17) {
                fillCache(0xE3101010);
                tileClipped(graphics, 0, 0, 240, 320);

                drawItem(16, 0);
                drawTextRow(formatText(77), 16, 1);

                digitSprites[55].setCurrentPalette(0);
              } else {
                drawItem(16, 0);
                drawTextRow(formatText(77), 16, 1);

                digitSprites[55].setCurrentPalette(0x1);
              }
              drawTextEntry(formatText(295 + pageIndex), layoutTable[16][2], textImage);

              // The page label is one-based, so index 0 of 3 reads "1 / 3".
              drawTextRow("" + (pageIndex + 1) + " / " + pageCount, 16, 3);

              drawItem(16, 4);
              drawItem(16, 5);
            }
          }
          break;
        case 19:
          runLevelPhase(event);
          break;
        case 20:
          runSummaryPhase(event);
          break;
        case 21:
          if (event == 0) {
            setPendingScreens(-1, 4, false);

            // Text 240 is shown when resultFlag is false; otherwise text 241 appears for
            // menuVariant 0 and text 242 for any other variant.
            int textId = resultFlag ? (menuVariant == 0 ? 241 : 242) : 240;

            // The style of sprite 55 is changed only while wrapping and then restored, so other
            // screens keep the style they set.
            final int savedStyle = digitSprites[55].getCurrentPalette();
            final int style = layoutTable[15][0][8];
            digitSprites[55].setCurrentPalette(style);
            textImage = digitSprites[55].wrapText(formatText(textId), layoutTable[15][0][5]);
            digitSprites[55].setCurrentPalette(savedStyle);
          }
          if (event == 1) {
            if (hasFlag(49184)) {
              playSound(17);
              actionCode = 16;
              activeMenu = backSeq;
              setStage(5);
            }
          }
          if (event == 2) {
            drawItem(3, 2);

            int textId = resultFlag ? (menuVariant == 0 ? 241 : 242) : 240;

            drawTextEntry(formatText(textId), layoutTable[15][0], textImage);
          }
          if (event == 3) {
            // Clearing the flag on leave means the next visit shows text 240 unless resultFlag is
            // set again.
            resultFlag = false;
          }
          break;
        case 22:
          if (event == 0) {
            beginFadeIn();
          }

          if (event == 1) {
            updateFade();

            // After the fade finishes, this counts the event in counters[1], stops the audio and
            // calls loadSavedState(true), the same as answering dialog 168 on screen 13.
            if (isFadeDone()) {
              counters[1]++;
              dirtyFlag = true;

              stopAudio();
              loadSavedState(true);
            }
          }
          if (event == 2) {
            drawFade();

            // The screen is blacked out once fadeAmount exceeds enemyLimit - 2; with a limit of 10
            // that happens from 9 onward.
            if (fadeAmount > enemyLimit - 2) {
              graphics.setColor(0);
              fillRect(graphics, 0, 0, 240, 320);
            }
          }
          if (event == 4) {
            inputLocked2 = false;
          }
          if (event == 5) {
            inputLocked2 = true;
          }
          break;
        case 26:
          if (event == 0) {
            setPendingScreens(-1, -1, false);
            stopAudio();

            if (!isAudio) {
              PromoScreen.showText(formatText(39));
            } else {
              PromoScreen.showDefault();
            }
          }
          if (event == 1) {
            final int key = lowestFlagBit();

            int feature = 0;

            // Pairs or triples of key masks map to one feature id; any other mask leaves the id at
            // 0 before it is passed to tryUnlock.
            switch (key) {
              case 4:
              case 1024:
                feature = 21;
                break;
              case 16:
              case 4096:
                feature = 23;
                break;
              case 32:
              case 16384:
              case 32768:
                feature = 25;
                break;
              case 64:
              case 8192:
                feature = 24;
                break;
              case 256:
              case 2048:
                feature = 32;
                break;
              case 65536:
                feature = 26;
                break;
              default:
                break;
            }

            if (PromoScreen.tryUnlock(feature)) {
              setStage(7);
            }
          }
          if (event == 2) {
            // Throwable is caught here, so a failure while painting this screen does not reach the
            // outer handler.
            try {
              PromoScreen.paint(graphics);
            } catch (Throwable ex2) {
            }
          }
          if (event == 4) {
            PromoScreen.setVisible(false);
          }
          if (event == 5) {
            PromoScreen.setVisible(true);
          }
          break;
        case 27:
          if (event == 0) {
            setPendingScreens(-1, 0, false);
            currentText = formatText(294);

            textLayout = digitSprites[55].wrapText(currentText, 200);

            // Clearing isAudio makes screen 26 show text 39 when the key below opens it.
            isAudio = false;
          }

          if (event == 1) {
            if (hasFlag(32768)) {
              playSound(17);
              setStage(26);
            }
          }
          if (event == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            digitSprites[55].drawPage(graphics, currentText, textLayout, 120, 160, 0x0, 0x3e7, 0x11);
          }
          break;
        case 28:
          updateItemMenu(event);
          break;
        case 29:
          updateShopScreen(event);
          break;
        case 30:
          runPhase(event);
          break;
        case 31:
          updateSellScreen(event);
          break;
        default:
          break;
      }

    } catch (final Exception ex) {
    }
  }
    public static int frameCount;
    public static int timerValue;
    private static int pendingAction;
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
    static int animStep;
    private static int animSteps;
    /**
     * Two ints per sprite id (100 ints for ids 0 to 49), filled from eventData and then patched
     * from at most one override table.
     */
    private static int[] shotDelays;
    /**
     * Sized once by parseEntities from the entity records of the level being loaded.
     */
    private static byte[] saveBuffer;
    /**
     * Fade bar step, kept between 0 and enemyLimit: 0 draws no bars and enemyLimit covers the
     * whole 320-pixel height.
     */
    public static int fadeAmount;
    public static int dialogX2;
    static int cheatMode;
    /**
     * Eleven map metrics filled by loadTileMap: [0] columns, [1] rows, [2] and [3] pixel width and
     * height, [4] cell count, [5] and [6] copies of the size, [7] and [9] zero, [8] width less
     * 240, [10] height less 320.
     */
    public static int[] keyMap;
    static int pendingFrame;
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
                        closeStream();
                        currentKeyTag = "";
                        System.gc();
                        break;
                    case 1:
                        System.gc();
                        open("/2");
                        currentKeyTag = "/2";
                        break;
                    case 2:
                        // Uses the odd member of the level's pair, so levelIndex 2 opens
                        // levelSuffixes[5].
                        open(levelSuffixes[(levelIndex << 1) + 1]);
                        break;
                    case 6:
                        open("/5");
                        currentKeyTag = "/5";
                        break;
                    case 7:
                        open("/7");
                        currentKeyTag = "/7";
                        break;
                    case 8:
                        // The main level pack is skipped for the special stage, and currentKeyTag is
                        // only updated when the pack is actually opened.
                        if (!isSpecialReady()) {
                            open(levelSuffixes[levelIndex << 1]);
                            currentKeyTag = levelSuffixes[levelIndex << 1];
                        }
                        break;
                    case 9:
                        // Pack "/22" is opened only if at least one sprite that takes extra chunk
                        // data exists and, where required, its state flag is set.
                        if (digitSprites[25] == null && (digitSprites[31] == null || !hasStateFlag(4456448))
                                && (digitSprites[1] == null || !hasStateFlag(524288))
                                && digitSprites[34] == null && digitSprites[41] == null) {
                            break;
                        }
                        open("/22");
                        if (digitSprites[25] != null) {
                            digitSprites[25].setExtraData(0, readBlock(0));
                        }
                        if (digitSprites[31] != null && hasStateFlag(4456448)) {
                            // Sprite 31 always gets chunk 2 in slot 1, but it gets chunk 1 in slot
                            // 0 only when flag 262144 is also set.
                            if (hasStateFlag(262144)) {
                                digitSprites[31].setExtraData(0, readBlock(1));
                            }
                            digitSprites[31].setExtraData(1, readBlock(2));
                        }
                        if (digitSprites[1] != null && hasStateFlag(524288)) {
                            digitSprites[1].setExtraData(0, readBlock(3));
                            digitSprites[1].setExtraData(1, readBlock(4));
                        }
                        if (digitSprites[34] != null) {
                            digitSprites[34].setExtraData(0, readBlock(5));
                        }
                        if (digitSprites[41] != null) {
                            digitSprites[41].setExtraData(0, readBlock(6));
                        }
                        break;
                    case 20:
                        resetSpriteStates();
                        flushFlaggedSprites();
                        Player.reset();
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
                        // resetGame(true) drops the objects (Entity.clearAll). Entity.typeMask is
                        // not dropped here: only the start-up list rebuilds it (step 42), and
                        // Entity.destroy reads it on every level.
                        resetGame(true);
                        System.gc();
                        break;
                    case 23:
                        keyMap = null;
                        layers = null;
                        bgmBytesA = null;
                        Entity.clearInput();
                        System.gc();
                        break;
                    case 24:
                        // Action code 15 loads the part for the current level and any other code
                        // loads the next one, so levelIndex 3 gives part 3 or part 4.
                        if (actionCode == 15) {
                            releaseSlot2(1 + levelIndex - 1);
                        } else {
                            releaseSlot2(1 + levelIndex);
                        }
                        System.gc();
                        break;
                    case 25:
                        // Drops the level-specific sprites 0, 1, 2 and 6 and the tile tables, while
                        // sprites 3, 4, 5, 7, 8 and 9 stay loaded.
                        sprites[0] = null;
                        sprites[1] = null;
                        sprites[6] = null;
                        sprites[2] = null;
                        animRecords = null;
                        frameRecords = null;
                        actors = null;
                        queuedAnims = null;
                        System.gc();
                        backgroundImage = null;
                        break;
                    case 28:
                        {
                            // Every resource that is still resident is first set to state 3 across
                            // all 38 ids.
                            for (int i = 0; i < 38; i++) {
                                if (Player.isLoaded(i)) {
                                    setCacheState(i, 3);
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
                            open("/3");
                            // Loads state 0 only for listed ids that are not already resident,
                            // while pack "/3" is open.
                            for (byte j = 0; j < ids.length; j++) {
                                if (!Player.isLoaded(ids[j])) {
                                    setCacheState(ids[j], 0);
                                }
                            }
                            closeStream();
                            System.gc();
                            break;
                        }
                    case 30:
                        {
                            // Builds "/" plus the language code of languageIndex and loads
                            // entry 0 of it; step 51 loads entry 1+levelIndex from the same pack.
                            StringBuffer buffer = new StringBuffer().append("/");
                            Util canvas = GloftASC3.canvas;
                            loadStringTable(buffer.append(languageCode(languageIndex)).toString(), 0);
                            break;
                        }
                    case 31:
                        if (digitSprites[52] == null) {
                            digitSprites[52] = loadSprite(0, 7, 0, false);
                        }
                        if (digitSprites[55] == null) {
                            digitSprites[55] = loadSprite(1, 1, 0, false);
                        }
                        break;
                    case 32:
                        {
                            short[] frames = (short[]) readObject(2);
                            short[] framesAlt = (short[]) readObject(3);
                            digitSprites[52].setCharMap(frames);
                            digitSprites[55].setCharMap(framesAlt);
                            digitSprites[55].setCharMap(framesAlt);
                            break;
                        }
                    case 34:
                        Device.attach(GloftASC3.instance, instance);
                        break;
                    case 36:
                        actionCode = 6;
                        // When the device is not flagged slow, actionCode becomes 4, except on platforms whose
                        // property begins with the checked prefix, where music is enabled and
                        // actionCode stays 6.
                        if (!isSlowDevice) {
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
                        open("/1");
                        cosTable = (int[]) readObject(1);
                        sqrtTable = (int[]) readObject(0);
                        // The pack is closed right away, since both tables are read from it in
                        // this one step.
                        closeStream();
                        break;
                    case 38:
                        // The roster is read back here too: the level-complete bookkeeping saves
                        // the roster held in memory, so it must be the stored one.
                        loadGuildRoster();
                        loadSettings();
                        break;
                    case 39:
                        loadStringTable("/0");
                        Player.init();
                        // Once the sound pack is loaded and Player is initialised, all 38 resource
                        // states are reset to 0.
                        for (int i = 0; i < 38; i++) {
                            refreshCacheState(i, 0);
                        }
                        break;
                    case 40:
                        // Menu entries go in this fixed order, and entry 11 takes the place of
                        // entry 4 when Device reports it is enabled.
                        resetMapCache();
                        loadMapLayers(0);
                        loadMapLayers(1);
                        loadMapLayers(2);
                        loadMapLayers(12);
                        loadMapLayers(3);
                        if (Device.isEnabled()) {
                            loadMapLayers(11);
                        } else {
                            loadMapLayers(4);
                        }
                        loadMapLayers(5);
                        loadMapLayers(6);
                        loadMapLayers(7);
                        loadMapLayers(8);
                        loadMapLayers(9);
                        loadMapLayers(10);
                        loadMapLayers(13);
                        loadMapLayers(14);
                        loadMapLayers(15);
                        loadMapLayers(16);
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
                            if (layer == 0 && activeMenu == defaultSeq && sprites[0] == null) {
                                sprites[0] = loadSprite(0, 1, 1, false);
                            }
                            if (layer == 1 && sprites[1] == null) {
                                sprites[1] = loadSprite(1, 1, 1, false);
                            }
                            if (layer == 3 && sprites[3] == null) {
                                sprites[3] = loadSprite(3, 1, 1, false);
                            }
                            if (layer == 5 && sprites[5] == null) {
                                sprites[5] = loadSprite(5, 1, 1, false);
                            }
                            if (layer == 6 && sprites[6] == null) {
                                sprites[6] = loadSprite(6, 0, 0, false);
                            }
                            if (layer == 2 && sprites[2] == null) {
                                sprites[2] = loadSprite(2, 0, 0, false);
                            }
                            if (layer == 4 && sprites[4] == null) {
                                // Layers 4, 8 and 9 come from createSprite with a third argument
                                // of 2, not through loadSprite, which always passes 0.
                                sprites[4] = createSprite(4, 2, 2, 2, true);
                            }
                            if (layer == 7 && sprites[7] == null) {
                                sprites[7] = loadSprite(7, 1, 1, false);
                            }
                            if (layer == 8 && sprites[8] == null) {
                                sprites[8] = createSprite(8, 2, 2, 2, true);
                            }
                            if (layer == 9 && sprites[9] == null) {
                                sprites[9] = createSprite(9, 2, 2, 2, true);
                            }
                            // At animStep 9 this gives 10 < 10, which is false, so the step ends
                            // and the bookkeeping moves to the next step.
                            animating = layer + 1 < 10;
                            break;
                        }
                    case 42:
                        Entity.initTables();
                        Entity.buildTables();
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
                            layers = new SpriteFrame[4];
                            layers[0] = new SpriteFrame();
                            // Layer 1 stays null when flag 64 is set or on level 4, so later code
                            // must handle layers[1] being null.
                            if (!hasStateFlag(64) && levelIndex != 4) {
                                layers[1] = new SpriteFrame();
                            }
                            layers[2] = new SpriteFrame();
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
                            layers[0] = loadSprite(0, 1, 1, true);
                            if (!hasStateFlag(64) && levelIndex != 4) {
                                layers[1] = loadSprite(1, paletteCount, 1, true);
                            }
                            layers[2] = loadSprite(2, paletteCount, mode, cached);
                            layers[2].setCurrentPalette(palette);
                        }
                        break;
                    case 48:
                        // The entity pass sits between beginEntities and endEntities, and
                        // parseEntities needs bgmBytesA from step 50 and clears it before the
                        // level starts.
                        Entity.clearCells();
                        parseEntities();
                        Entity.spawnBoundary();
                        Entity.sortById();
                        Entity.tickAll();
                        resetStats();
                        writeSaveData();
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
                            bgmBytesA = readBlock(0);
                            loadSpriteData(readBlock(1));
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
                        bgmBytesA = readBlock(0);
                        loadSpriteData(readBlock(1));
                        break;
                    case 51:
                        {
                            StringBuffer buffer = new StringBuffer().append("/");
                            Util canvas = GloftASC3.canvas;
                            // Loads the level's text bank 1+levelIndex from the language file, then
                            // marks every sprite for release; step 45 asks again for those the level needs.
                            loadStringTable(buffer.append(languageCode(languageIndex)).toString(), 1 + levelIndex);
                            resetSpriteStates();
                            break;
                        }
                    case 55:
                        if (hasStateFlag(2) && digitSprites[6] != null) {
                            digitSprites[6].setCurrentPalette(2);
                        }
                        if (hasStateFlag(16)) {
                            if (digitSprites[40] != null) {
                                digitSprites[40].setCurrentPalette(0);
                            }
                            if (digitSprites[48] != null) {
                                digitSprites[48].setCurrentPalette(0);
                            }
                        }
                        if (hasStateFlag(8)) {
                            if (digitSprites[6] != null) {
                                digitSprites[6].setCurrentPalette(1);
                            }
                            if (digitSprites[10] != null) {
                                digitSprites[10].setCurrentPalette(1);
                            }
                            if (digitSprites[44] != null) {
                                digitSprites[44].setCurrentPalette(1);
                            }
                        }
                        // On level 4, sprites 6 and 10 use palette 1 whatever the flags are.
                        if (levelIndex == 4) {
                            if (digitSprites[6] != null) {
                                digitSprites[6].setCurrentPalette(1);
                            }
                            if (digitSprites[10] != null) {
                                digitSprites[10].setCurrentPalette(1);
                            }
                        }
                        if (hasStateFlag(65536) && digitSprites[7] != null) {
                            digitSprites[7].setCurrentPalette(1);
                        }
                        break;
                    case 56:
                        hasStateFlag(8);
                        if (levelIndex == 4 && layers[2] != null) {
                            layers[2].setCurrentPalette(1);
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
                        // menuBuilt makes sure the hook runs only once, even if step 60 appears
                        // again.
                        if (!menuBuilt) {
                            menuBuilt = true;
                            clearHook();
                        }
                        break;
                    case 140:
                        // The first call stores the batch size in animSteps, and the step then
                        // repeats until continuePrimaryBatch returns false.
                        if (!animating) {
                            animating = true;
                            animSteps = countLoadedSprites();
                        }
                        animating = hasFlaggedSprite();
                        System.gc();
                        break;
                    case 141:
                        // Works like step 140, but for the secondary batch.
                        if (!animating) {
                            animating = true;
                            animSteps = countCacheEntries();
                        }
                        animating = processAllCacheEntries();
                        System.gc();
                        break;
                    case 142:
                        if (!isSpecialReady() && (hasStateFlag(2097152) || hasStateFlag(1048576))) {
                            SpriteFrame sprite = loadSprite(14, 3, 1, false);
                            Image image = null;
                            // Sprite 14 has one module under the two palettes of its pack-table
                            // mask 3; flag 1048576 is checked first, so it picks palette 1 even
                            // when flag 2097152 is also set.
                            if (hasStateFlag(1048576)) {
                                image = sprite.getModuleImage(1, 0);
                            } else if (hasStateFlag(2097152)) {
                                image = sprite.getModuleImage(0, 0);
                            }
                            int width = image.getWidth();
                            int height = image.getHeight();
                            bonusTimeLeft = width;
                            activeCount = height;
                            // One int per pixel, so a 40 by 30 frame needs 1200 entries.
                            pixelBuffer = new int[width * height];
                            image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
                            SpriteFrame.clearTempCache();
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
        bgmBytesA = readBlock(0);
        if (hasStateFlag(1) || hasStateFlag(2) || hasStateFlag(4) || hasStateFlag(8) || hasStateFlag(16)) {
            byte[] layerData = readBlock(9);
            byte[] tileData = readBlock(10);
            byte[] headerData = readBlock(11);
            Player.loadMap(headerData, layerData, tileData, layers[2]);
            Player.setupLayer(2, 0, 0);
            // Scratch space for the encoded grid: the layer's info[5] times info[6] divided by 200,
            // two bytes for each 20 by 20 cell, as much as the encoder can write.
            byte[] buffer = new byte[Player.layerInfo[2][5] * Player.layerInfo[2][6] / 200];
            Player.beginRead();
            Player.readLayer(buffer);
            Entity.spawnPickup(0, 0);
            Entity.spawnPickup(1, 20);
            Entity.spawnPickup(2, 40);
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
            bgmBytesB = readBlock(2);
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
        Entity.scrollMarkA = -1000;
        Entity.scrollMarkB = -1000;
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
            // Parameter 4 picks the entry in indexes, and -1 there means the entity needs no
            // sprite state.
            int sprite = indexes[params[4]];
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
                    params[j] = readShortAt(data, pos);
                    pos += 2;
                }
                Entity.createEntity(params[0], params);
                short type = params[0];
                int flags = lookupFlags(type);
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
                if ((flags & 8) != 0 && Entity.getTableValue(type, 13) > 0) {
                    extra += Entity.getTableValue(type, 13) << 2;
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
	public static byte frameData[][][];
	public static short frameOffsets[];
	private static int menuType;
	// ---- members moved from Util.5.java ----
	/*
	 * Shared static state and helpers for a MIDP canvas: locale-dependent text formatting, small array
	 * and math utilities, a three-band line renderer, record-store persistence, list-cursor navigation
	 * and decoding of packed map layer records. Settings are stored as one 19-byte record tagged with
	 * version byte 1, and the roster as four bytes per int. updateCursor reads layoutTable rows of
	 * maps 2 and 12, so resetMapCache and loadMapLayers for those maps must run before any cursor
	 * movement. loadMapLayers decodes a resource block into rawTileData once, then expandMapLayers
	 * gives layoutTable fresh per-row copies.
	 */
	public static String messageText;
	private static String pendingText;
	private static boolean messageFlag;
	static SpriteFrame spriteBank[];
	/**
	 * While true, each gameplay tick decrements ammo, and resetTimer runs once ammo reaches zero,
	 * setting this back to false.
	 */
	public static boolean soundOn;
	public static int clearEffect;
	public static int ammo;
	public static int health;
	/**
	 * Scroll position from 0 to 25, moved by cursorY each gameplay tick while it is non-negative;
	 * a negative value stops the scroll.
	 */
	public static int buttonState;
	public static int scrollOffset;
	/**
	 * Number of characters of playerName revealed so far.
	 */
	public static int dialogX;
	public static int lastResult;
	private static boolean confirmPending;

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
						spriteframe2.setPivot(l2, l2 + (spriteframe2.paletteCount + 1) / 2);
					else
					if(k == 4)
						clearKeyColourAlpha(spriteframe2, l2, 40);
				// Mode 1 sets one frame range from columns 4 and 5 (0, 0 with no row). Mode 2 adds
				// each frame from column 4 up to column 5, and column 5 is clamped to the item
				// count, with -1 meaning all.
				if(l == 1)
				{
					if(l1 == -1)
						spriteframe2.buildCache(l2, 0, 0);
					else
						spriteframe2.buildCache(l2, spriteList[l1][4], spriteList[l1][5]);
				} else
				if(l == 2)
				{
					int i3 = spriteList[l1][5];
					if(i3 > spriteframe2.getModuleCount() || i3 == -1)
						i3 = spriteframe2.getModuleCount();
					for(int k4 = spriteList[l1][4]; k4 < i3; k4++)
						spriteframe2.buildCache(k4);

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
							spriteframe2.setPivot(i2, i2 + (spriteframe2.paletteCount + 1) / 2);
						else
						if(k == 4)
							clearKeyColourAlpha(spriteframe2, i2, 40);
					if(l == 1)
					{
						if(l1 == -1)
							spriteframe2.buildCache(i2, 0, 0);
						else
							spriteframe2.buildCache(i2, spriteList[l1][4], spriteList[l1][5]);
					} else
					if(l == 2)
					{
						int j3 = spriteList[l1][5];
						if(j3 > spriteframe2.getModuleCount() || j3 == -1)
							j3 = spriteframe2.getModuleCount();
						for(int l4 = spriteList[l1][4]; l4 < j3; l4++)
							spriteframe2.buildCache(l4);

					}
				}

		}
		if(l != 0 && flag)
			spriteframe2.freeRawData();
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
			spriteframe2.setPool(byte0);
			(new StringBuffer()).append(".................... set pool sprite: ").append(byte0).append(". poolSize: ").append(byte1).toString();
		}
		return spriteframe2;
	}

	private static void clearKeyColour(SpriteFrame spriteframe, int i)
	{
		// Acts only when blood is off and one of the two key-code arrays is the active menu; then
		// only for the listed sprite ids.
		if(bloodEnabled || activeMenu != actionSeq && activeMenu != colorTable)
			return;
		if(i != 0 && i != 1 && i != 28 && i != 35 && i != 9 && i != 23 && i != 32 && i != 41 && i != 36)
			return;
		int ai[] = (int[])spriteframe.getPalette(0);
		for(int j = 0; j < ai.length; j++)
		{
			// Positions are found in frame 0 only, and that same index is zeroed in every frame.
			// This assumes all frames share frame 0's pixel layout.
			int k = ai[j] & 0xffffff;
			if(k != 0x990000)
				continue;
			for(int l = 0; l < spriteframe.paletteCount; l++)
			{
				int ai1[] = (int[])spriteframe.getPalette(l);
				ai1[j] &= 0;
			}

			continue;
		}

	}

	private static void clearKeyColourAlpha(SpriteFrame spriteframe, int i, int j)
	{
		if(i < 0 || i > spriteframe.paletteCount)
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
			if(digitSprites[i] == null)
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
				digitSprites[i] = createSprite(i, pageSizes[i], k, j, flag1);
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
				digitSprites[i].release();
				digitSprites[i] = null;
				pageOffsets[i] = 0;
			} else
			{
				int l = buildSpriteMask(i);
				for(int i1 = 0; i1 < 16; i1++)
					if((l & pageSizes[i] & 1 << i1) != 0)
						digitSprites[i].freePaletteCache(i1, -1);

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
			if(digitSprites[i] != null && !flag && !flag1)
				return;
		} else
		if(k == 1)
		{
			// State 1 (unload) first cancels a pending load; with no sprite there is nothing to
			// free.
			if((pageOffsets[i] & 1) != 0)
				pageOffsets[i] = 0;
			if(digitSprites[i] == null)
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
		if(digitSprites[i] == null)
			return 0;
		int j = 0;
		// Bit k is set when frame k is set, or when it is locked and option 0x20 is on.
		for(int k = 0; k < 16; k++)
		{
			if(digitSprites[i].isPaletteCached(k))
				j |= 1 << k;
			else
			if((pageOffsets[i] & 0x20) != 0 && digitSprites[i].isPaletteLocked(k))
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
							i += ScriptRunner.operandLength(byte4);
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
		if(hasFlag(1028))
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
		if(hasFlag(2304))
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
					setStage(actionCode);
				else
				if(transitionType == 1)
					setStage(5);
				else
				if(transitionType == 2)
				{
					dialogOpen = true;
					cursorRow = 1;
				} else
				if(transitionType == 3)
				{
					dialogOpen = false;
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
				setStage(actionCode);
				actionCode = -1;
				flag = true;
			} else
			if(i == 1)
			{
				setStage(5);
				flag = true;
			} else
			if(transitionType == 2)
			{
				dialogOpen = true;
				cursorRow = 1;
			} else
			if(transitionType == 3)
			{
				dialogOpen = false;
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
		digitSprites[55].setCurrentPalette(2);
		currentText = messageText;
		digitSprites[55].measure(currentText, null);
		// Text is laid out in slot 55, which must already be loaded, and wrapped at width 200.
		textImage = digitSprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = digitSprites;
		int poolLimit = SpriteFrame.textHeight;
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
		digitSprites[55].setCurrentPalette(2);
		currentText = messageText;
		digitSprites[55].measure(currentText, null);
		textImage = digitSprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = digitSprites;
		int poolLimit = SpriteFrame.textHeight;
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
		digitSprites[55].setCurrentPalette(2);
		currentText = messageText;
		digitSprites[55].measure(currentText, null);
		textImage = digitSprites[55].wrapText(currentText, 200);
		SpriteFrame spriteArray[] = digitSprites;
		int poolLimit = SpriteFrame.textHeight;
		needsRedraw = true;
	}
	private static int effectTimer;
	static int[] menuIcons;
	/**
	 * Decoded records kept unchanged, so layoutTable can be rebuilt from them without decoding the
	 * resource again.
	 */
	private static short[][][] rawTileData;
	/**
	 * Records built by loadScene, laid out as blocks of gridX entries so that index gridX * k + i
	 * is block k, column i.
	 */
	private static short[][] animRecords;
	private static short[][] frameRecords;
	private static byte[] guildBytes;
	/**
	 * Same 7-int layout as availableItems; isInParty checks only the first five entries.
	 */
	private static int[] equippedItems;
	/**
	 * Counters copied from the ITEM data. Index 1 is spent on the spending screen and drawn as "x
	 * n". Index 0 is copied into keyCount when a reward raises it.
	 */
	private static int[] inventory = new int[]{0, 0};
	/**
	 * Which of the five equipped records a chosen candidate is copied into; multiplied by seven to
	 * get the record's offset.
	 */
	private static int equipSlot;
	private static int listScroll;
	private static int guildScroll;
	private static int menuCursor;
	/**
	 * When set, updateCursor also skips locked entries, not just empty ones.
	 */
	private static boolean filterActive;
	/**
	 * While set, updateCursor returns at once and leaves every cursor as it is.
	 */
	private static boolean inShop;
	/**
	 * Fill of the selected candidate's bar. Each update adds field 2 divided by expDivisor, capped
	 * at field 2.
	 */
	private static int accumulatedValue;
	/**
	 * Maps each outer-menu position to a choice. A position is selectable only when menuChoices at
	 * that position equals the position itself, and the chosen value picks the stage rows, layouts
	 * and frame offsets that are drawn.
	 */
	private static byte[] menuChoices = new byte[3];
	private static int actionCounter;
	/**
	 * gaugeX, gaugeFill and cursorGauge are cursor x positions eased toward their target rows by
	 * clampScroll. gaugeFill and cursorGauge use 0 to mean "not yet placed", so the next draw
	 * snaps them straight to the target.
	 */
	private static int gaugeX;
	private static int gaugeFill;
	private static int cursorGauge;
	/**
	 * Bounds of the selectable candidate indices, used for the scroll markers and the first
	 * selection. Both being -1 means there is none, and the spending screen then opens menu 311
	 * instead of starting a selection.
	 */
	private static int lastActiveIndex;
	private static int firstActiveIndex;
	/**
	 * Character count at which the typewriter text ends; 0 means no dialog text is drawn.
	 */
	public static int dialogVisible;
	public static int dialogY;
	static int timer;
	private static int bonusCount2;
	static int rankValue;
	
	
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
	 * Only when languageIndex is 2 (FR) is the text upper-cased and rewritten; otherwise the string from
	 * getString is returned unchanged, null included.
	 */
	private static String formatText(int id) {
		String text = getString(id);
		if (languageIndex == 2) {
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
	 * For 50 this gives "50%", or "%50" when languageIndex is 11 (TR).
	 */
	private static String formatPercent(int value) {
		if (languageIndex != 11) {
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
		spriteSet.paintAFrame(graphics, s_frameSeq, (frameTick == 15 ? frameCounter : effectTimer) % spriteSet.getAFrameCount(s_frameSeq), facing, anchorPt, 0);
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
	 * cosFixed values of its angle.
	 */
	public static void drawArrow(int fromX, int fromY, int toX, int toY) {
		fromX -= Actor.cameraX;
		fromY -= Actor.cameraY;
		toX -= Actor.cameraX;
		toY -= Actor.cameraY;
		int angle = atan2Fixed(toX - fromX, toY - fromY);
		int sine = cosFixed(64 - angle);
		int cosine = cosFixed(angle);

		// Adding 128 before dividing by 256 rounds each magnitude to the nearest whole step; both
		// offsets are never negative, so the outer bands always sit up-left and down-right of the
		// middle line.
		int right = Math.abs(sine) + 128;
		int up = Math.abs(cosine) + 128;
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

    // ---- members moved from Util.6.java ----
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
    public static int energy;
    /**
     * budget is what is left to hand out, spend is what each member takes per step, and
     * budgetShown is the copy that mode 2 prints.
     */
    public static int budget;
    /**
     * Pixels per marquee step in drawTextBox: the scroll offset is blinkVisible times the slot's
     * step counter, and it also divides the starting counter, so it must not be zero.
     */
    private static int blinkVisible = 2;
    /**
     * Speed divisor shared by clampScroll, the sprite slide in drawSpriteEntry and the opening of
     * text boxes; a larger value gives smaller steps and it must not be zero.
     */
    private static int expDivisor = 6;
    static int[] savedGrid;
    /**
     * Pool of up to 40 sequence players, allocated on first use by queueAnim and reused per sprite
     * and sequence index.
     */
    private static Player[] queuedAnims;
    private static int levelIndex2;
    private static int cellIndex;
    private static int frameBase;
    private static int frameOffset;
    static int power;
    // Each slot takes five ints: resource type, item id and three animation values; 225 entries
    // give 45 slots.
    private static int[] slotTable = new int[225];
    public static int counter;
    public static SpriteFrame[] iconSprites;
    public static int[] values;
    public static int warnings;
    static int lastStatus;
    static int stepCount;
    static boolean pending;
    static int sceneTick;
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
        digitSprites[fontIdx].measure(text, null);

        // Text wider than its box scrolls inside a clip
        if (SpriteFrame.textWidth > entry[5] && entry[12] == 0) {
            colorIdx = 0;
            int tmp = blinkVisible * slotTable[itemType + 2];
            if (tmp > entry[5] + SpriteFrame.textWidth) {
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
        int origFontColor = digitSprites[fontIdx].getCurrentPalette();
        if (fontColor >= 0) {
            digitSprites[fontIdx].setCurrentPalette(fontColor);
        }
        if (text == null) {
            graphics.setColor(0xFF0000);
            drawRect(graphics, ax, ay, w, h);
        } else if (precalc) {
            short[] frames = preFrames;
            if (frames == null) {
                frames = digitSprites[fontIdx].wrapText(text, w);
            }
            digitSprites[fontIdx].drawPage(graphics, text, frames, ax, ay, 0, -1, anchor);
        } else {
            digitSprites[fontIdx].drawString(graphics, text, ax, ay, anchor);
        }
        digitSprites[fontIdx].setCurrentPalette(origFontColor);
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
            if (queuedAnims[i] != null && queuedAnims[i].tile == ls
                    && queuedAnims[i].tileCol == seqIdx) {
                seq = queuedAnims[i];
                break;
            }
        }
        if (seq == null) {
            int i;
            for (i = 0; i < queuedAnims.length; i++) {
                if (queuedAnims[i] == null) {
                    queuedAnims[i] = new Player(ls, 0);
                    queuedAnims[i].setAnimation(seqIdx, -1);
                    break;
                }
            }
            seq = queuedAnims[i];
        }
        seq.screenX = dx;
        seq.screenY = dy;
        seq.draw();
    }

    /**
     * Advances every pooled player by frameDelta; entries are never removed here.
     */
    private static void updateAnims() {
        if (queuedAnims == null) {
            return;
        }
        for (int i = 0; i < queuedAnims.length; i++) {
            if (queuedAnims[i] != null) {
                queuedAnims[i].update(frameDelta);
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
                    startDistance = -(sprites[fntIdx].getFrameWidth(frame) / 2 + entry[2]); break;
                case 2:
                    startDistance = 240 - entry[2] + sprites[fntIdx].getFrameWidth(frame) / 2; break;
                case 3:
                    startDistance = -(sprites[fntIdx].getFrameHeight(frame) / 2 + entry[3]); break;
                case 4:
                    startDistance = 320 - entry[3] + sprites[fntIdx].getFrameHeight(frame) / 2; break;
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

        int origFontColor = ls.getCurrentPalette();
        // The colour frame is overridden only when entry[9] is 1, and it is restored after
        // drawing.
        if (entry[9] == 1) {
            ls.setCurrentPalette(entry[8]);
        }

        // Frame 255 hands the sequence to queueAnim at the eased position instead of drawing a
        // still frame.
        if (frame != 255) {
            if (!(slidePhase == 1 || slidePhase == 2)) {
                ls.paintFrame(graphics, frame, entry[2] + dx, entry[3] + dy + offsetX, 0, 0, 0);
            } else {
                ls.paintFrame(graphics, frame, entry[2] + dx + offsetX, entry[3] + dy, 0, 0, 0);
            }
        } else {
            queueAnim(ls, seqIdx, entry[2] + dx, entry[3] + dy);
        }
        ls.setCurrentPalette(origFontColor);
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
        int origFontColor = ls.getCurrentPalette();
        if (entry[9] == 1) {
            ls.setCurrentPalette(entry[8]);
        }
        if (!skipRoleplay || seqIdx < 0) {
            ls.paintAFrame(graphics, frame, 0, entry[2], entry[3], 0);
        } else {
            ls.paintAFrame(graphics, seqIdx, 0, entry[2], entry[3], 0);
        }
        ls.setCurrentPalette(origFontColor);
    }

    /**
     * A scene whose first header record is not type 206 becomes a list: the row holds record pairs
     * at indices (1,2), (3,4) and so on. Each column copies one pair; the first record fills
     * blocks 0 to 2 and the second fills blocks 3 and 4, and only block 0 gets a Player.
     */
    private static void loadScene(int layer, int line) {
        if (rawTileData[line][0][0] != 206) {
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
            actors[index].setAnimation(entry[7], -1);
        }
    }
   private static boolean blinkColor;
   static int cursor2;
   static int[] hasAnyFlag = new int[5];
   private static Player hudSprite;
   private static Player bannerSprite;
   private static Player leftIcon;
   private static Player rightIcon;
   private static Player exitSprite;
   static boolean paused2;
   private static boolean resumeFlag;
   static int counterA;
   /**
    * Flag byte of the block last positioned by seekBlock, reduced by 127 when the block is
    * compressed.
    */
   static int extraBits;
   static int[][] lookupGrid = null;
   static int dialogStep;

   private static void initBoardCells() {
      final int[][] largeOffsetsA = new int[][]{{16, 0}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsB = new int[][]{{0, 0}, {18, 2}, {18, 18}, {18, 18}, {18, 18}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsC = new int[][]{{0, 0}, {0, 0}, {16, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsD = new int[][]{{16, -16}, {16, -16}, {16, -16}, {16, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsE = new int[][]{{18, -18}, {18, -18}, {18, -18}, {18, -16}, {16, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsF = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][][] largeOffsetTable = new int[][][]{largeOffsetsA, largeOffsetsB, largeOffsetsC, largeOffsetsD, largeOffsetsE, largeOffsetsF, largeOffsetsF};

      // Gives the normal, selected and disabled records of each column the same position, so a
      // column never jumps when its state changes. Both focus indexes must be below 7 and gridX at
      // most 7, the sizes of the offset tables.
      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < gridX; ++col) {
            // Each entry reads the odd rows of the layout page, so entry col uses row 2*col+1.
            final int layoutRow = (col << 1) + 1;
            final short baseX;
            final short baseY;
            // Only the base position depends on the mode, taken from layout page 11 in large mode
            // and page 4 otherwise. The offset tables apply in both modes.
            if (PromoScreen.hasExtra()) {
               baseX = layoutTable[11][layoutRow][2];
               baseY = layoutTable[11][layoutRow][3];
            } else {
               baseX = layoutTable[4][layoutRow][2];
               baseY = layoutTable[4][layoutRow][3];
            }

            // With prevFocus 0, cursorIndex2 1 and col 0, the x offset runs from 16 toward 0 as 16
            // + (0-16)*blendStep/3. With Java's truncating division this gives 16, 11, 6 and 0 for
            // blendStep 0 to 3.
            if (cursorIndex2 < 0) {
               animRecords[gridX * row + col][2] = baseX;
               animRecords[gridX * row + col][3] = baseY;
            } else {
               // blend between the previous and the current offset over three steps
               animRecords[gridX * row + col][2] = (short)(baseX + largeOffsetTable[prevFocus][col][0] + (largeOffsetTable[cursorIndex2][col][0] - largeOffsetTable[prevFocus][col][0]) * blendStep / 3);
               animRecords[gridX * row + col][3] = (short)(baseY + largeOffsetTable[prevFocus][col][1] + (largeOffsetTable[cursorIndex2][col][1] - largeOffsetTable[prevFocus][col][1]) * blendStep / 3);
            }
         }
      }

   }

   private static void moveCursor() {
      // The loop walks toward index 0 until it finds an entry without the top flag bit, then
      // selects it and plays sound 18. At index 0 nothing changes, because the pre-decrement fails
      // the >= 0 test and the exit test short-circuits before reading cellData[-1].
      if (hasFlag(1028)) {
         int index = cursorIndex2;
         // step upwards, skipping disabled entries
         while(true) {
            if (--index >= 0 && (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               cursorIndex2 = index;
               playSound(18);
               // Keeps the selection inside the visible window by scrolling it up one row.
               if (cursorIndex2 < gridWidth) {
                  --gridWidth;
               }
            }

            // Stops at the first enabled entry or at the top of the list. needsRedraw is set even
            // when the cursor did not move.
            if (index <= 0 || (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               needsRedraw = true;
               break;
            }
         }
      }

      // Mirror of the upward walk. The do-while stops at the last index or at the first enabled
      // entry below the cursor, whichever comes first.
      if (hasFlag(2304)) {
         int index = cursorIndex2;
         // step downwards, skipping disabled entries
         do {
            ++index;
            if (index <= gridX - 1 && (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               cursorIndex2 = index;
               playSound(18);
               // The last visible entry is gridWidth + gridY - 1. Moving past it scrolls down one
               // row. For example, with gridWidth 2 and gridY 4, selecting entry 6 makes gridWidth
               // 3.
               if (cursorIndex2 > gridWidth + gridY - 1) {
                  ++gridWidth;
               }
            }
         } while(index < gridX - 1 && (cellData[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }
   }

   /**
    * Visits min(count, limit) entries starting at start and wrapping modulo count. Each entry
    * picks its actor from the same bands drawPlayfield uses: selected, then disabled, then normal.
    */
   private static void updateTiles(final int[] flags, final int count, final int limit, final int start, final int target, final int prevTarget) {
      for(int step = 0; step < (count < limit ? count : limit); ++step) {
         final int entry = (start + step) % count;
         final int actorIndex;
         if (target == entry) {
            actorIndex = entry + count;
         } else if ((flags[entry] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            actorIndex = entry + (count << 1);
         } else {
            actorIndex = entry;
         }

         if (actors[actorIndex] != null) {
            // Rebuilds the animation only when the target changed, and only for the entry losing
            // focus and the entry gaining it. All other actors just advance by frameDelta.
            if (prevTarget != target && (entry == prevTarget || entry == target)) {
               createAnim(actorIndex, animRecords[actorIndex]);
            }

            actors[actorIndex].update(frameDelta);
            int lastSeen = lastIndex;
         }
      }

   }

   /**
    * Same focus-change rebuild as updateTiles, but over every column, using the even actor slots
    * 0, 2, 4 and so on.
    */
   private static void drawColumns(final int count, final int prevTarget, final int target) {
      for(int column = 0; column < count; ++column) {
         final int actorIndex = column << 1;
         if (actors[actorIndex] != null) {
            if (target != prevTarget && (column == target || column == prevTarget)) {
               createAnim(actorIndex, animRecords[actorIndex]);
            }

            actors[actorIndex].update(frameDelta);
            int lastSeen = lastIndex;
         }
      }

   }

   private static void drawPlayfield() {
      // Two drawing paths. With a map loaded, the list shows half rows and clamps the tail into
      // the last one. Otherwise it falls through to a plain scrolling window.
      if (mapLoaded) {
         final int[] flags = cellData;
         final int layout = levelIndex2;
         final int selected = cursorIndex2;
         final int count = gridX;
         // The layout page has one header row plus two rows per visible entry. For example, 9 rows
         // give half = 4 visible entries.
         final int half = (layoutTable[layout].length - 1) / 2;
         final int arrowOffset = sprites[4].getFrameHeight(0) / 2;

         for(int slot = 0; slot < count; ++slot) {
            final int labelIndex = count * 3 + slot;
            if (animRecords[slot] != null) {
               short frameOverride = -1;
               // Entries past the visible rows reuse the row of the last visible entry, so a long
               // list draws into that one row.
               int row = (slot << 1) + 1;
               if (slot >= half) {
                  row = (half - 1 << 1) + 1;
               }

               boolean highlighted = false;
               short labelFrame;
               int recordIndex;
               // A slot is drawn highlighted when it is the selection. It is also highlighted when
               // it is the last visible row of a longer list and the selection has scrolled below
               // it. Otherwise the top flag bit chooses the disabled band over the normal one.
               if (selected != slot && (count <= half || half - 1 != slot || selected < half)) {
                  if ((flags[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                     frameOverride = layoutTable[layout][row][11];
                     labelFrame = layoutTable[layout][row][16];
                     recordIndex = (count << 1) + slot;
                  } else {
                     labelFrame = layoutTable[layout][row][14];
                     recordIndex = slot;
                  }
               } else {
                  frameOverride = layoutTable[layout][row][10];
                  labelFrame = layoutTable[layout][row][15];
                  recordIndex = count + slot;
                  highlighted = true;
               }

               // Works on a copy so that the frame override and the position tweaks below never
               // change the stored record.
               final short[] frame = new short[animRecords[recordIndex].length];
               copyShorts(animRecords[recordIndex], frame);
               if (frameOverride >= 0) {
                  frame[8] = frameOverride;
               }

               // When frameTick is not 7, a one-entry list and the last entry of a short list
               // borrow fields 6 and 7 from the last visible row's layout and move up by one
               // pixel. The one-entry case forces field 7 to 13.
               if (frameTick != 7) {
                  if (count == 1) {
                     frame[6] = layoutTable[layout][(half - 1 << 1) + 1][6];
                     frame[7] = 13;
                     --frame[3];
                  } else if (count < half && slot == count - 1) {
                     frame[6] = layoutTable[layout][(half - 1 << 1) + 1][6];
                     frame[7] = layoutTable[layout][(half - 1 << 1) + 1][7];
                     --frame[3];
                  }
               }

               final short[] label = new short[animRecords[labelIndex].length];
               // In frameTick 7, entries whose value is 70 draw their frame before the label, and
               // all other entries draw it after. The cursor actor is placed at the label of the
               // last or selected slot, shifted 40 pixels right for value 73.
               if (frameTick == 7) {
                  if ((flags[slot] & 268435455) == 70) {
                     drawSpriteFrame(frame, highlighted);
                  }

                  if (lastIndex == slot || slot == selected) {
                     actors[3].update(frameDelta);
                     if ((flags[slot] & 268435455) == 73) {
                        Player cursorSprite = actors[3];
                        short x = animRecords[labelIndex][2];
                        int shift = (flags[slot] & 268435455) == 73 ? 40 : 0;
                        int y = animRecords[labelIndex][3] + arrowOffset;
                        cursorSprite.screenX = x + shift;
                        cursorSprite.screenY = y;
                        actors[3].draw();
                     }

                     if ((flags[slot] & 268435455) != 70 && (flags[slot] & 268435455) != 73) {
                        Player cursorSprite = actors[3];
                        short x = animRecords[labelIndex][2];
                        int shift = (flags[slot] & 268435455) == 73 ? 40 : 0;
                        int y = animRecords[labelIndex][3] + arrowOffset;
                        cursorSprite.screenX = x + shift;
                        cursorSprite.screenY = y;
                        actors[3].draw();
                     }
                  }

                  // The label is redrawn only for a selection that differs from lastIndex, from a
                  // copy that takes labelFrame when one exists. Value 70 forces label frame 1 in
                  // this branch and in the one after it.
                  if (lastIndex != slot && slot == selected) {
                     for(int i = 0; i < animRecords[labelIndex].length; ++i) {
                        label[i] = animRecords[labelIndex][i];
                     }

                     if (labelFrame >= 0) {
                        label[8] = labelFrame;
                     }

                     if (actors[3].isAnimationDone() || actors[3].tileCol == 9) {
                        drawFrame(graphics, 0, 0, 0, 0);
                     }

                     if ((flags[slot] & 268435455) == 70) {
                        drawFrame(graphics, 0, 0, 240, 320);
                        label[8] = 1;
                     }

                     drawSpriteAt(flags[slot] & 268435455, layout, label, 0);
                     drawFrame(graphics, 0, 0, 240, 320);
                  } else if ((flags[slot] & 268435455) == 70) {
                     for(int i = 0; i < animRecords[labelIndex].length; ++i) {
                        label[i] = animRecords[labelIndex][i];
                     }

                     label[8] = 1;
                     drawSpriteAt(flags[slot] & 268435455, layout, label, 0);
                  }

                  if ((flags[slot] & 268435455) != 70) {
                     drawSpriteFrame(frame, highlighted);
                  }
               } else if (frameTick != 7 && slot < half) {
                  // Outside frameTick 7, each visible slot shows the entry shifted by selected -
                  // half + 1 once the selection passes the visible rows. With half 4 and selected
                  // 5, slot 0 shows entry 2 and slot 3 shows entry 5.
                  drawSpriteFrame(frame, highlighted);
                  if (selected > half - 1) {
                     drawSpriteAt(flags[slot + (selected - half + 1)] & 268435455, layout, animRecords[labelIndex], 0);
                  } else {
                     drawSpriteAt(flags[slot] & 268435455, layout, animRecords[labelIndex], 0);
                  }
               }
            }
         }

         // scroll arrows when the list is longer than the visible part
         if (frameTick != 7 && count > half) {
            // Frame 2 of sprites[5] is drawn above the first row and frame 3 below the last
            // visible row. For frameTick 10 or 13, or a selection between half and count-2, both
            // are drawn. The last entry gets only the upper one, through the early return, and a
            // selection above half gets only the lower one.
            if (frameTick != 13 && frameTick != 10 && (selected < half || selected >= count - 1)) {
               if (selected == count - 1) {
                  drawSprite(sprites[5], 2, animRecords[0][2], animRecords[0][3] - arrowOffset * 3 / 2 - 6);
                  return;
               }
            } else {
               drawSprite(sprites[5], 2, animRecords[0][2], animRecords[0][3] - arrowOffset * 3 / 2 - 6);
            }

            // The arrow is placed one and a half times the half-height of sprites[4] past the row,
            // plus a fixed gap of 10 pixels below (6 above for the upper arrow).
            drawSprite(sprites[5], 3, animRecords[half - 1][2], animRecords[half - 1][3] + arrowOffset * 3 / 2 + 10);
         }

         return;
      }

      // Non-map path: draws gridY consecutive entries from gridWidth, wrapping modulo gridX, with
      // the label band chosen by the same selected, disabled and normal rule.
      final int[] flags = cellData;
      final int layout = levelIndex2;
      final int cell = cellIndex;
      final int selected = cursorIndex2;
      final int count = gridX;
      final int scroll = gridWidth;
      final int visible = gridY;
      final short cellHeight = layoutTable[layout][cell][9];
      final short cellGap = layoutTable[layout][cell][10];
      // Indexed by the selected entry, so this path requires cursorIndex2 to be below 5.
      final int[] labelOffsets = new int[]{-16, -16, 18, 18, 18};

      for(int step = 0; step < (count < visible ? count : visible); ++step) {
         final int entry = (scroll + step) % count;
         // Every visible entry is shifted up by the full scrolled height. For example, a scroll of
         // 2 with cell height 20 and gap 4 gives -48.
         final int scrollOffset = -(scroll * (cellHeight + cellGap));
         final int recordIndex;
         final int labelIndex;
         if (selected == entry) {
            recordIndex = entry + count;
            labelIndex = entry + (count << 2);
         } else if ((flags[entry] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            recordIndex = entry + (count << 1);
            labelIndex = entry + count * 5;
         } else {
            recordIndex = entry;
            labelIndex = entry + count * 3;
         }

         // The highlight background and the label are drawn only when the selection differs from
         // lastIndex. The background is offset 36 pixels left and the label 30 pixels above the
         // background.
         if (lastIndex != entry && entry == selected) {
            sprites[4].paintAFrame(graphics, 0, 0, animRecords[labelIndex][2] - 36, animRecords[labelIndex][3] + labelOffsets[selected], 0);
            drawSpriteAt(flags[entry] & 268435455, layout, animRecords[labelIndex], labelOffsets[selected] - 30);
         }

         drawSpriteEntry(layout, animRecords[recordIndex], 0, scrollOffset);
      }
   }

   private static void drawOverlay() {
      // Layering order is background effects, world entities, then HUD, letterbox, dialog, fade
      // and menu, so later calls paint over earlier ones on the 240x320 screen.
      drawFrame(graphics, 0, 0, 240, 320);
      // Blanks the screen when bit 0 of dialogX2 or state flag 32 is set.
      if ((dialogX2 & 1) != 0 || (Entity.stateFlags & 32) != 0) {
         graphics.setColor(0);
         fillRect(graphics, 0, 0, 240, 320);
      }

      // A full-screen flash in the current blink colour while state flag 1 is set.
      if (Entity.hasStateFlag(1) && Entity.hasStateFlag(1)) {
         final int color = !bloodEnabled && flashColor() == 16711680 ? 16777215 : flashColor();
         graphics.setColor(color);
         fillRect(graphics, 0, 0, 240, 320);
      }

      // Paints three colour bands split 40 pixels above and below clipBounds[1], each alternating
      // between two shades with the blink state.
      if (Entity.hasStateFlag(256)) {
         int color = flashVisible() ? 13290186 : 8026746;
         graphics.setColor(color);
         fillRect(graphics, 0, 0, 240, Actor.clipBounds[1] - 40);
         color = flashVisible() ? 14145495 : 7500402;
         graphics.setColor(color);
         fillRect(graphics, 0, Actor.clipBounds[1] - 40, 240, 80);
         color = flashVisible() ? 13750737 : 7697781;
         graphics.setColor(color);
         fillRect(graphics, 0, Actor.clipBounds[1] + 40, 240, 320 - (Actor.clipBounds[1] - 40));
      }

      Entity.drawVisible();
      final Player2 player = Player2.current;
      final int maxHealth = player.getMaxHealth();
      final int currentHealth = player.getHealth();
      // Countdown shown in whole seconds from a 30000-tick limit, clamped at 0. A timer of 12500
      // leaves 17500, which shows as 17.
      if ((Entity.stateFlags & 64) != 0) {
         int remaining = 30000 - ((Actor)player.links[1]).timer;
         if (remaining < 0) {
            remaining = 0;
         }

         final int seconds = remaining / 1000;
         digitSprites[55].drawNumber(graphics, seconds, layoutTable[13][14][2], layoutTable[13][14][3]);
      }

      // The HUD is drawn only when no letterbox fade is active.
      if (fadeAmount <= 0) {
         graphics.setColor(16711935);
         drawRowAt(13, 0, 0);
         if (hasStateFlag(32768)) {
            if (Player2.current.resetTimers() > 16 - sprites[7].getAFrameCount(18)) {
               drawSprite(sprites[7], 18, layoutTable[13][2][2], layoutTable[13][2][3]);
            } else {
               drawRowAt(13, 2, 0);
            }
         } else if (Player2.current.resetTimers() > 16 - sprites[7].getAFrameCount(17)) {
            drawSprite(sprites[7], 17, layoutTable[13][1][2], layoutTable[13][1][3]);
         } else {
            drawRowAt(13, 1, 0);
         }

         if (rightIcon != null) {
            rightIcon.update(health);
            rightIcon.draw();
         }

         final short barX = layoutTable[13][12][2];
         final short barY = layoutTable[13][12][3];
         // Width scales with health, so max health must be non-zero. With a full width of 60,
         // health 25 and maximum 100, the bar is 15 wide.
         final int barWidth = layoutTable[13][12][5] * currentHealth / maxHealth;
         final short barHeight = layoutTable[13][12][6];
         drawFrame(graphics, barX, barY, barWidth, barHeight);
         if (leftIcon != null) {
            leftIcon.update(health);
            leftIcon.draw();
         }

         drawFrame(graphics, 0, 0, 240, 320);
         drawRowAt(13, 3, 0);
         drawTextRow(new StringBuffer().append("").append(player.params[0]).toString(), 13, 4);
         if (player.canFire && player.ammo > 0) {
            if (exitSprite != null) {
               exitSprite.update(health);
               exitSprite.draw();
            }

            drawTextRow(new StringBuffer().append("").append(player.ammo).toString(), 13, 10);
         }

         if (paused2) {
            if (hudSprite != null) {
               hudSprite.update(health);
               hudSprite.draw();
            }

            drawRowAt(13, 5, 0);
            final short meterX = layoutTable[13][13][2];
            final short meterY = layoutTable[13][13][3];
            // The action meter fills against a fixed maximum of 200. An actionTimer of 50 on an
            // 80-pixel bar gives 20, and the text reads "50 / 200".
            final int meterWidth = layoutTable[13][13][5] * actionTimer / 200;
            final short meterHeight = layoutTable[13][13][6];
            drawFrame(graphics, meterX, meterY, meterWidth, meterHeight);
            drawRowAt(13, 7, 0);
            drawFrame(graphics, 0, 0, 240, 320);
            drawRowAt(13, 8, layoutTable[13][13][5] * actionTimer / 200);
            drawTextRow(new StringBuffer().append(actionTimer).append(" / ").append(200).toString(), 13, 6);
         }

         if (dirty2 && bannerSprite != null) {
            bannerSprite.update(health);
            // Positions are fixed point with 8 fractional bits, so posX >> 8 gives pixels. The
            // banner x follows the focus target relative to the camera, clamped to 0..240, on a
            // fixed row at y 288.
            int bannerX = (Actor.focus.posX >> 8) - Actor.cameraX;
            if (bannerX < 0) {
               bannerX = 0;
            } else if (bannerX > 240) {
               bannerX = 240;
            }

            bannerSprite.screenX = bannerX;
            bannerSprite.screenY = 288;
            bannerSprite.draw();
         }

         if (Actor.abortFlag && Actor.cachedActor != null && Actor.cachedActor.getHealth() > 0) {
            final int bossMax = Actor.cachedActor.getMaxHealth();
            final int bossHealth = Actor.cachedActor.getHealth();
            int width = bossHealth * layoutTable[13][15][5] / bossMax;
            // Keeps a living boss visible on the bar. Health 1 of 500 on a 60-pixel bar computes 0
            // and is raised to 2.
            if (width < 2 && bossHealth > 0) {
               width = 2;
            }

            graphics.setColor(16711680);
            fillRect(graphics, layoutTable[13][15][2], layoutTable[13][15][3], width, layoutTable[13][15][6]);
            graphics.setColor(0);
            drawRect(graphics, layoutTable[13][15][2], layoutTable[13][15][3], layoutTable[13][15][5], layoutTable[13][15][6]);
         }
      }

      Player2.current.updateSpeed();
      // Black bars of fadeAmount height close in from the top and bottom edges.
      if (fadeAmount > 0) {
         graphics.setColor(0);
         fillRect(graphics, 0, 0, 240, fadeAmount);
         fillRect(graphics, 0, 320 - fadeAmount, 240, fadeAmount);
      }

      drawDialogText();
      drawFade();
      if (MenuSection.current != null) {
         MenuSection.current.paint();
      }

   }

   /**
    * soundTable rows are pairs of sound and value. The value of the first row matching the sound
    * is returned, or -1 when no row matches.
    */
   private static int lookupChannel(final int sound) {
      final int length = soundTable.length;

      for(int i = 0; i < length; ++i) {
         if (sound == soundTable[i][0]) {
            return soundTable[i][1];
         }
      }

      return -1;
   }

   /**
    * Any exception counts as idle audio, which lets getChannelFor grant the channel.
    */
   private static boolean isAudioReady() {
      try {
         if (Player.activeChannels[0] != 0) {
            return true;
         } else {
            return Player.isPlaying();
         }
      } catch (final Exception e) {
         return false;
      }
   }

   public static boolean isPlayingSound(final int sound) {
      try {
         if (Player.isPlaying() && Player.getCurrentSound() == sound) {
            return true;
         }

         return false;
      } catch (final Exception e) {
         return false;
      }
   }

   /**
    * Returns 0 to allow playback and -1 to drop the request. Idle audio always allows it.
    * Otherwise a sound whose table value is lower than the playing sound's may cut in, and so may
    * 12 over 25 and 33 over 15.
    */
   private static int getChannelFor(final int sound) {
      if (isAudioReady()) {
         if (lookupChannel(sound) < lookupChannel(Player.getCurrentSound())) {
            return 0;
         } else if (Player.getCurrentSound() == 25 && sound == 12) {
            return 0;
         } else {
            return Player.getCurrentSound() == 15 && sound == 33 ? 0 : -1;
         }
      } else {
         return 0;
      }
   }

   /**
    * Effects are sounds 6 to 38 and play only while musicEnabled is set. Anything else is ignored.
    */
   public static void playSound(final int sound) {
      if (musicEnabled && sound >= 6 && sound <= 38) {
         final int channel = getChannelFor(sound);
         if (channel != -1) {
            Player.playOnChannel(channel, sound, lookupChannel(sound));
         }

      }
   }

   /**
    * Sounds 0 to 5 play only while musicFlag is set. They always go to channel 0 once
    * getChannelFor allows them.
    */
   public static void playSoundOnChannel(final int sound) {
      if (musicFlag && sound < 6 && sound >= 0) {
         final int channel = getChannelFor(sound);
         if (channel != -1) {
            new StringBuffer().append("Play [").append(sound).append("] On Channel [").append(channel).append("]").toString();
            Player.playOnChannel(0, sound, lookupChannel(sound));
            int mode = frameTick;
         }

      }
   }

   /**
    * Stops playback when either audio switch is on. With both off, nothing is sent to Player.
    */
   public static void stopAudio() {
      if (musicEnabled || musicFlag) {
         Player.stopAll();
      }

   }

   public static void stopAllSounds() {
      stopAudio();
   }

   static void resetGame() {
      stopAudio();
      setPendingScreens(-1, -1, false);
      setStage(19);
   }

   static void restartLevel() {
      stopAllSounds();
      playSoundOnChannel(4);
      setStage(22);
   }

   /**
    * With restore false, the player's progress is cleared and the save header in saveBuffer is zeroed.
    * With restore true, the buffer already held is decoded onto the rebuilt world.
    */
   private static void loadSavedState(final boolean restore) {
      beginFadeOut();
      resetGame(false);
      if (!restore) {
         Player2.current.clearProgress();
         writeShort(saveBuffer, 0, (short)0);
      }

      ScriptRunner.stopCurrent();
      // The level goes back to its checkpoint, written at its start, so its recruit zones fire
      // again: the member ids they queued are dropped.
      cursorPos = 0;
      Actor.resetCamera();
      Entity.reinitAll();
      // Entity slots 0, 1 and 2 get the defaults 0, 20 and 40 unless the current level's palette
      // entry has bit 65536 set.
      if ((colorPalette[levelIndex] & 65536) == 0) {
         Entity.spawnPickup(0, 0);
         Entity.spawnPickup(1, 20);
         Entity.spawnPickup(2, 40);
      }

      Actor.cachedInstance.dispatchEvent(-2, 0, 0);
      // Sorting must come before decoding. Records are stored back to back in object order with no
      // ids, so a different order would put fields on the wrong entities.
      Entity.sortById();
      // Without a positive length short at offset 0, entities just run tickAll and keep their
      // fresh state.
      if (restore && hasSaveData()) {
         final int objectCount = Entity.objectCount;
         // object records start after the fixed header
         readOffset = 23;

         // Objects with id -1 have no record and are skipped. Every other object consumes exactly
         // the bytes its type flags call for.
         for(int i = 0; i < Entity.objectCount; ++i) {
            if (Entity.objectList[i].id != -1) {
               final Entity entity = Entity.objectList[i];
               // The flag bits of the entity's type decide which blocks follow in its record, in
               // the fixed order below.
               final int saveFlags = lookupFlags(entity.type);
               Actor actor = null;
               // 100 is 64 | 32 | 4, the three blocks that write through actor. Types with those
               // bits must therefore be Actor instances.
               if ((saveFlags & 100) != 0) {
                  actor = (Actor)entity;
               }

               // Saved positions are whole-pixel shorts shifted into 8.8 fixed point. Without this
               // block the entity returns to its home position.
               if ((saveFlags & 2) != 0) {
                  entity.setPosX(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
                  entity.setPosY(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
               } else {
                  entity.setPosX(entity.data[2] << 8);
                  entity.setPosY(entity.data[3] << 8);
               }

               if ((saveFlags & 1024) != 0) {
                  entity.setAltitude(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
                  entity.vertSpeed = readShortAt(saveBuffer, readOffset);
                  // The drawKey block takes four bytes although only its first short is read.
                  readOffset += 4;
               }

               if ((saveFlags & 16) != 0) {
                  entity.attributes = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  entity.flagBits = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
               }

               // Types without this block restart with zero velocity.
               if ((saveFlags & 4) != 0) {
                  actor.stepX = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.stepY = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.accelX = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.accelY = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
               } else {
                  entity.stepX = 0;
                  entity.stepY = 0;
               }

               // One int per slot, with the count taken from the rebuilt entity. The save must
               // have been written with the same slot array length.
               if ((saveFlags & 8) != 0 && entity.params != null) {
                  for(int slot = 0; slot < entity.params.length; ++slot) {
                     entity.params[slot] = readIntAt(saveBuffer, readOffset);
                     readOffset += 4;
                  }
               }

               if ((saveFlags & 512) != 0) {
                  final short phase = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  entity.tileRow = phase;
               }

               // The record is read in full even when attribute 32768 skips applying it, so
               // readOffset stays aligned for the next entity.
               if ((saveFlags & 32) != 0) {
                  actor.kind = -86065491;
                  actor.state = -86065491;
                  actor.flags = 0;
                  actor.phase = 0;
                  actor.timer = 0;
                  final short tableRow = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final short tableColumn = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final int savedPhase = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  final int savedTimer = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  if (!entity.hasAttribute(32768)) {
                     actor.getTableIndex(tableRow, tableColumn);
                     actor.phase = savedPhase;
                     actor.timer = savedTimer;
                  }
               }

               if ((saveFlags & 256) != 0) {
                  final short value = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  entity.setAnimation(value, -1);
               }

               if ((saveFlags & 64) != 0) {
                  final short action = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final short speed = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final int packed = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  // The packed int carries two 16-bit arguments for applyAction. The sentinel
                  // value instead puts the actor into its idle action.
                  final int high = packed >> 16;
                  final int low = packed & 65535;
                  if (packed != -86065491) {
                     actor.counter = packed;
                     actor.applyAction(action, high, low);
                     actor.setSpeed(speed);
                  } else {
                     actor.counter = packed;
                     actor.setIdle(action);
                     actor.setSpeed(speed);
                  }
               }

               // After decoding, each entity gets command -2, or -3 when attribute 32768 is set.
               if (!entity.hasAttribute(32768)) {
                  entity.dispatchEvent(-2, 0, 0);
               } else {
                  entity.dispatchEvent(-3, 0, 0);
               }
            }
         }

         // Header layout: 0-1 length, 2 animFrame, 3 ammo, 4 decayTimer, 5-8 sizeBytes, 9 cursor2,
         // 10-13 stateFlags, 14 resumeFlag, 15 counters[0], 16-17 counters[3] and 18-22
         // hasAnyFlag. That is 23 bytes, which is why records start at 23.
         for(int i = 0; i < 4; ++i) {
            Player2.sizeBytes[i] = saveBuffer[i + 5];
         }

         for(int i = 0; i < 5; ++i) {
            hasAnyFlag[i] = saveBuffer[i + 18];
         }

         Player2.current.animFrame = saveBuffer[2];
         cursor2 = saveBuffer[9];
         Entity.stateFlags = readIntAt(saveBuffer, 10);
         Player2.current.ammo = saveBuffer[3];
         Player2.current.decayTimer = saveBuffer[4];
         resumeFlag = saveBuffer[14] != 0;
         counters[0] = saveBuffer[15];
         counters[3] = readShortAt(saveBuffer, 16);
      } else {
         Entity.tickAll();
      }

      writeSaveData();
      setStage(15);
   }

   /**
    * Scans the whole pair list without stopping, so the last matching pair wins. An unknown type
    * gets 0, which means no record bytes, its home position and zero velocity.
    */
   private static int lookupFlags(final int type) {
      int result = 0;

      // pairs of (type, flags)
      for(int i = 0; i < Entity.typeFlagTable.length / 2; ++i) {
         if (type == Entity.typeFlagTable[i << 1]) {
            result = Entity.typeFlagTable[(i << 1) + 1];
         }
      }

      return result;
   }

   /**
    * A save counts as present only when the buffer exists and its leading short is positive, so 0
    * or a negative value means empty.
    */
   private static boolean hasSaveData() {
      if (saveBuffer == null) {
         return false;
      }

      if (readShortAt(saveBuffer, 0) <= 0) {
         return false;
      }

      return true;
   }
    public static int screenParam;
    private static int auxCounter;
    private static boolean transitioning;
    static int[] valueTable;
    private static Player mainSprite;
    /**
     * Write position in saveBuffer; writeSaveData restarts it at 23 and leaves it just past the
     * last record, so it then equals the bytes used.
     */
    private static int saveOffset;
    /**
     * 0 is idle and drawFade draws nothing, 1 opens towards 0 and then goes idle, 2 opens and
     * stays in mode 2, and 3 closes up to enemyLimit and holds there.
     */
    private static int fadeMode;
    /**
     * Makes the first updateFade call after beginFadeOut do nothing, so fadeAmount stays at 16 for
     * one extra tick.
     */
    private static boolean fadeHold;
    public static int cursorY;
    private static String visibleText;

    /**
     * One bit per option index, tested by isOptionSet and flipped by toggleOption.
     */
    static int cheatFlags;
    /**
     * Set by a script command; the next script started by a trigger is then skippable, and the
     * flag is used up.
     */
    static boolean skipScripts;
    private static String cheatMessage;
    private static int cheatMessageTimer;
    private static boolean bossDefeated;
    private static short[] textIndexes;
    /**
     * Countdown for a deferred click sound; -1 means nothing is pending.
     */
    private static int blinkTicks;
    // Timing.
    private static long startTime;
    static int dialogResult;
    static int dialogParam;
    private static boolean pauseHandled;
    static int[] extraValues;
    /**
     * Set to 1 while the loading screen of updateStage is active and back to -1 when it is torn
     * down.
     */
    private static int sleepMode = -1;
    private static int blinkTimer;
    static int activeCount = 0;
    static int stageValue;

    // Writes the state of every live entity after a 23-byte header, then fills in the header.
    public static void writeSaveData() {
        // Starts from the full slot count and drops one for each slot with status -1, so the
        // header count matches the records written; for example, 10 slots with 2 dead ones store
        // 8.
        int saved = Entity.objectCount;
        // Bytes 0 to 22 are the header, which is filled after the loop, so records begin at offset
        // 23.
        saveOffset = 23;
        for (int i = 0; i < Entity.objectCount; i++) {
            if (Entity.objectList[i].id == -1) {
                saved--;
            } else {
                Entity entity = Entity.objectList[i];
                // The type's mask picks which field groups go into this entity's record, so a
                // reader must apply the same mask in the same group order to parse it back.
                int mask = lookupFlags(entity.type);
                Actor actor = null;
                // 0x64 is bits 0x4, 0x20 and 0x40 together, the only groups that read Actor
                // fields, so the cast happens only when one of them is needed.
                if ((mask & 0x64) != 0) {
                    actor = (Actor) entity;
                }
                if ((mask & 2) != 0) {
                    // Positions are stored with their low 8 bits dropped: a posX of 4864 is saved
                    // as 19, and any part below 256 is lost.
                    writeShort(saveBuffer, saveOffset, (short) (entity.posX >> 8));
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) (entity.posY >> 8));
                    saveOffset += 2;
                }
                if ((mask & 0x400) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) (entity.altitude >> 8));
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, entity.vertSpeed);
                    saveOffset += 4;
                }
                if ((mask & 0x10) != 0) {
                    writeInt(saveBuffer, saveOffset, entity.attributes);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, entity.flagBits);
                    saveOffset += 4;
                }
                if ((mask & 4) != 0) {
                    writeInt(saveBuffer, saveOffset, actor.stepX);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.stepY);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.accelX);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.accelY);
                    saveOffset += 4;
                }
                // The length of the property array is not written, so a reader has to know it from
                // the entity type.
                if ((mask & 8) != 0 && entity.params != null) {
                    for (int j = 0; j < entity.params.length; j++) {
                        writeInt(saveBuffer, saveOffset, entity.params[j]);
                        saveOffset += 4;
                    }
                }
                if ((mask & 0x200) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) entity.tileRow);
                    saveOffset += 2;
                }
                if ((mask & 0x20) != 0) {
                    // Origins are narrowed to short, so only values in the signed 16-bit range
                    // survive.
                    writeShort(saveBuffer, saveOffset, (short) actor.kind);
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) actor.state);
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, actor.phase);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.timer);
                    saveOffset += 4;
                }
                if ((mask & 0x100) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) entity.tileCol);
                    saveOffset += 2;
                }
                if ((mask & 0x40) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) actor.tileCol);
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) actor.stepX);
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, actor.counter);
                    saveOffset += 4;
                }
            }
        }
        // Header layout: bytes 0-1 live count, 2 animFrame, 3 ammo, 4 decayTimer, 5-8 sizeBytes, 9
        // cursor2, 10-13 masked state flags, 14 resume flag, 15 and 16-17 two stat values, and
        // 18-22 five counters.
        writeShort(saveBuffer, 0, (short) saved);
        for (int i = 0; i < 4; i++) {
            writeByte(saveBuffer, i + 5, Player2.sizeBytes[i]);
        }
        for (int i = 0; i < 5; i++) {
            writeByte(saveBuffer, i + 18, (byte) hasAnyFlag[i]);
        }
        writeByte(saveBuffer, 2, (byte) Player2.current.animFrame);
        // Only bits 0x2 and 0x400 of the state flags are kept in the save.
        writeInt(saveBuffer, 10, Entity.stateFlags & 0x402);
        writeByte(saveBuffer, 9, (byte) cursor2);
        writeByte(saveBuffer, 3, (byte) Player2.current.ammo);
        writeByte(saveBuffer, 4, (byte) Player2.current.decayTimer);
        writeByte(saveBuffer, 14, (byte) (resumeFlag ? 1 : 0));
        // counters[0] and each of hasAnyFlag are narrowed to one byte, and counters[3] to a short,
        // so larger values wrap.
        writeByte(saveBuffer, 15, (byte) counters[0]);
        writeShort(saveBuffer, 16, (short) counters[3]);
    }

    /**
     * Any open message is reset and its sprites are released before a new one opens, so at most
     * one MenuSection.current exists; the new one draws text textId at x, y with the font in
     * digitSprites[55].
     */
    public static void openMessage(int x, int y, int textId) {
        if (MenuSection.current != null) {
            MenuSection.current.reset();
            MenuSection.current.releaseSprites();
            MenuSection.current = null;
        }
        (MenuSection.current = new MenuSection()).open(null, digitSprites[55], x, y, -1, textId);
    }
    
    /**
     * With fresh true, everything owned by the current play is dropped: all entities, map data,
     * palette, replay, save buffer and every cached actor. With false, only pending, drawn and
     * dead entities are pruned, so the world restarts in place. Both paths then clear the entity
     * pools, HUD icons, the open message and all timers.
     */
    private static void resetGame(boolean fresh) {
        if (fresh) {
            Player2.primaryResource = null;
            Player2.secondaryResource = null;
            Entity.clearAll();
        } else {
            Entity.clearPending();
            Entity.clearDrawList();
            Entity.removeDead();
        }

        cursor2 = 0;
        Entity.pendingReset = false;
        Entity.stateFlags = 0;
        clearInts(Entity.timers);

        ScriptRunner.scriptEnded = false;
        // A script dropped before its command 37: 4 (a cutscene left) would leave the keys off.
        enableControls();

        // Runs while Player2.current is still set; the fresh branch below nulls it, so this call
        // must come first.
        if (Player2.current != null) {
            Player2.current.isPlayerAbove();
        }

        Player2.busy = false;
        Player2.enabled = false;
        Player2.debugEnabled = false;

        if (fresh) {
            Entity.clearInput();
            frameData = null;
            frameOffsets = null;
            ScriptRunner.current = null;
            Entity.clearCells();
            saveBuffer = null;
            Actor.cachedInstance = null;
            if (Player2.current != null) Player2.current.animator = null;
            Player2.current = null;
            Entity.markerC = null;
            Entity.endMarker = null;
            Entity.startMarker = null;
            mainSprite = null;
            Actor.player = null;
            Entity.currentActor = null;
            Actor.cachedActor = null;
            Actor.cachedSprite = null;
            Actor.activeEnemy = null;
        }

        // The HUD icons are always dropped, so handleLifecycle phase 0 rebuilds them from the
        // sprites loaded for the next play.
        rightIcon = null;
        leftIcon = null;
        hudSprite = null;
        exitSprite = null;

        for (int i = 0; i < Entity.enemies.length; i++) Entity.enemies[i] = null;
        for (int i = 0; i < Entity.boxes.length; i++) Entity.boxes[i] = null;
        for (int i = 0; i < Entity.turrets.length; i++) Entity.turrets[i] = null;
        for (int i = 0; i < Entity.statusItems.length; i++) Entity.statusItems[i] = null;
        for (int i = 0; i < Entity.actors.length; i++) Entity.actors[i] = null;
        for (int i = 0; i < Entity.plates.length; i++) Entity.plates[i] = null;
        for (int i = 0; i < Entity.switches.length; i++) Entity.switches[i] = null;
        for (int i = 0; i < Player2.activeEnemies.length; i++) Player2.activeEnemies[i] = null;

        clearInts(Player2.cachedValues);
        Actor.bossActor = null;
        Actor.cameraTarget = null;
        Actor.hovered = null;
        Actor.abortFlag = false;
        if (MenuSection.current != null) {
            MenuSection.current.reset();
            MenuSection.current.releaseSprites();
            MenuSection.current = null;
        }

        frameCounter = 0;
        // Ends any running countdown, so no ammo decrement carries over into the next play.
        resetTimer();
        actionTimer = 0;
        paused2 = false;
        dirty2 = false;
    }

    /**
     * A negative value or exactly 100 turns the effect off and stores 100; any other value, such
     * as 40, is stored and arms the per-tick ammo countdown.
     */
    public static void setTimer(int clearEffect2) {
        if (clearEffect2 < 0 || clearEffect2 == 100) {
            clearEffect = 100;
            soundOn = false;
        } else {
            clearEffect = clearEffect2;
            soundOn = true;
        }
    }

    /**
     * Returns to the idle state: no countdown, effect 100 and a zero ammo counter.
     */
    public static void resetTimer() {
        soundOn = false;
        clearEffect = 100;
        ammo = 0;
    }

    /**
     * -1 stores Integer.MAX_VALUE, so the per-tick decrement in practice never brings the
     * countdown to zero.
     */
    public static void setCountdown(int i) {
        if (i == -1) {
            ammo = Integer.MAX_VALUE;
        } else {
            ammo = i;
        }
    }

    /**
     * Starts closing from fully open: mode 3 with fadeAmount 0 reaches full cover after 16 ticks.
     */
    public static void beginFadeIn() {
        fadeMode = 3;
        fadeAmount = 0;
        enemyLimit = 16;
    }

    /**
     * Starts fully covered and opens in mode 1; fadeHold skips the first tick, so fadeMode returns
     * to 0 on the 17th tick.
     */
    public static void beginFadeOut() {
        fadeMode = 1;
        fadeAmount = 16;
        enemyLimit = 16;
        fadeHold = true;
    }

    /**
     * Jumps straight to full cover in mode 3, so isFadeDone is true at once.
     */
    public static void beginFadeHold() {
        fadeMode = 3;
        fadeAmount = 16;
        enemyLimit = 16;
    }

    /**
     * Only a closing fade counts as done; an opening fade in mode 1 or 2 never reports done.
     */
    public static boolean isFadeDone() {
        if (fadeMode == 3
                && fadeAmount >= enemyLimit) {
            return true;
        }
        return false;
    }

    /**
     * Called once per gameplay tick from phase 1 of handleLifecycle.
     */
    private static void updateFade() {
        switch (fadeMode) {
            case 1:
                if (fadeHold) {
                    fadeHold = false;
                    return;
                }
                if (--fadeAmount <= 0) {
                    fadeAmount = 0;
                    fadeMode = 0;
                }
                break;
            case 2:
                if (--fadeAmount <= 0) {
                    fadeAmount = 0;
                }
                break;
            case 3:
                if (++fadeAmount >= enemyLimit) {
                    fadeAmount = enemyLimit;
                }
                break;
            default:
                break;
        }
    }

    private static void drawFade() {
        if (fadeMode == 0) {
            return;
        }
        graphics.setColor(0);
        // Each bar is in effect 160 * fadeAmount / enemyLimit pixels tall. With enemyLimit 16, a
        // fadeAmount of 8 gives 160 - 80 = 80-pixel bars at top and bottom, and 16 gives two
        // 160-pixel bars covering all 320 rows. enemyLimit must not be 0; every begin method sets
        // it to 16.
        int i = 160 - (160 * (enemyLimit - fadeAmount)) / enemyLimit;
        fillRect(graphics, 0, 0, 240, i);
        fillRect(graphics, 0, 320 - i, 240, i);
    }
    
    /**
     * From 0 with step 4 the position goes 4, 8, ... 24, then 28 is clamped to 25, so it settles
     * after 7 ticks.
     */
    public static void beginScrollIn() {
        buttonState = 0;
        cursorY = 4;
    }

    /**
     * From 25 with step -4 the position goes 21, 17, ... 1, -3, and the scroll stops once it turns
     * negative, 7 ticks later.
     */
    public static void beginScrollOut() {
        buttonState = 25;
        cursorY = -4;
    }

    /**
     * Typewriter text: draws the first dialogX characters of playerName and reveals one more per
     * call until dialogX reaches dialogVisible, when the text is cleared.
     */
    private static void drawDialogText() {
        if (dialogVisible == 0) {
            return;
        }
        if (playerName == null) return;
        // When the text starts with character code 92, reveal starts at two characters at once.
        if (dialogX < 2 && playerName.charAt(0) == 92) {
            dialogX = 2;
        }
        if (dialogX < dialogVisible) {
            // Past the end of the string the whole text is shown, so a dialogVisible larger than
            // the length keeps the full text on screen for the extra calls.
            visibleText = dialogX < playerName.length() ? playerName.substring(0, dialogX) : playerName;
            for (int i = 0;
                    i < visibleText.length();
                    i++) {
                // Each '#' becomes a line break; the replacement keeps the string length, so the
                // loop index stays valid.
                if (visibleText.charAt(i) == '#') {
                    visibleText = new StringBuffer().append(visibleText.substring(0, i)).append('\n').append(visibleText.substring(i + 1, visibleText.length())).toString();
                }
            }
            // The font mode is switched to 4 for this draw and then restored, so other users of
            // digitSprites[55] keep their mode.
            int previousMode = digitSprites[55].getCurrentPalette();
            digitSprites[55].setCurrentPalette(4);
            digitSprites[55].drawString(graphics, visibleText, dialogX2, dialogY);
            digitSprites[55].setCurrentPalette(previousMode);
            // While frameTick (the current screen) is 13 the reveal pauses at its current length.
            if (frameTick != 13) {
                dialogX++;
            }
        } else {
            clearDialogText();
        }
    }

    public static void clearDialogText() {
        playerName = "";
        visibleText = "";
        dialogVisible = 0;
        dialogX = 0;
    }

    static boolean isOptionSet(int i) {
        if ((cheatFlags & (1 << i)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flips option bit gfxSetID and sets the message to the option's name, with optionSuffix
     * appended when the option is now off. The message is shown for 32 ticks, and the option's
     * side effect is applied below.
     */
    private static void toggleOption(int gfxSetID) {
        if (isOptionSet(gfxSetID)) {
            cheatFlags &= ~(1 << gfxSetID);
        } else {
            cheatFlags |= 1 << gfxSetID;
        }
        int entryType = gfxSetID;
        cheatMessage = cheatNames[entryType];
        if (!isOptionSet(entryType)) {
            cheatMessage = new StringBuffer().append(cheatMessage).append(optionSuffix).toString();
        }
        switch (entryType) {
            case 0:
                // Only moves cheatMode from 0 to 1; any other mode is kept.
                cheatMode = cheatMode == 0 ? 1 : cheatMode;
                break;
            case 1:
                // Roster records are 7 ints each, one per stageOffsets entry; this zeroes the
                // seventh int of every record.
                for (int i = 0; i < stageOffsets.length; i++) {
                    availableItems[i * 7 + 6] = 0;
                }
                break;
            case 3:
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = (byte) defaultFill;
                }
                bonusCount2 = 2;
                break;
            
            case 7:
                for (int i = 0; i < stageOffsets.length; i++) {
                    // Fills every empty roster slot before the seventh fields are cleared, then
                    // writes the roster out.
                    if (isEmptySlot(i)) {
                        initGuildMember(i);
                    }
                }
                for (int i = 0; i < stageOffsets.length; i++) {
                    availableItems[i * 7 + 6] = 0;
                }
                saveGuildRoster();
                break;
            case 8:
                // Options 8 and 9 restart only when frameTick is 15; otherwise only the flag bit and
                // message change.
                if (frameTick == 15) {
                    resetGame();
                }
                break;
            case 9:
                if (frameTick == 15) {
                    restartLevel();
                }
                break;
        }
        cheatMessageTimer = 32;
    }

    /**
     * Levels above 8 never qualify. The result also holds back the periodic refreshDisplay in
     * handleLifecycle.
     */
    public static boolean isSpecialReady() {
        if (levelIndex > 8) {
            return false;
        }
        return hasStateFlag(65536);
    }

    /**
     * levelIndex must be a valid index into colorPalette, or the lookup throws.
     */
    static boolean hasStateFlag(int mask) {
        return (colorPalette[levelIndex] & mask) != 0;
    }

    /**
     * Loading screen by phase: 0 starts it over activeMenu, 1 handles the confirm key and
     * dispatches the pending action, 2 draws the background, caption and progress bar, and 3
     * releases its resources.
     */
    private static void updateStage(int i) {
        if (i == 0) {
            needsRedraw = true;
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                sprites[3] = null;
            }
            setPendingScreens(-1, -1, false);
            awaitingConfirm = false;
            transitioning = true;
            lastRecordIndex = 0;
            // The progress bar divides by this; a zero-length activeMenu makes the draw phase show
            // a full bar.
            loadStepCount = activeMenu.length;
            animating = false;
            sleepMode = 1;
            // Audio keeps playing only for the default sequence, scenes 20 and 21, or player state
            // 17.
            if (activeMenu != defaultSeq && lastScene != 20 && lastScene != 21 && Player.getStateId() != 17) {
                stopAudio();
            }
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                digitSprites[55].getCurrentPalette();
                digitSprites[55].setCurrentPalette(0);
                // For these two menus the level caption, text 283 + levelIndex, is laid out once
                // here and reused on every draw.
                textIndexes = digitSprites[55].wrapText(formatText(283 + levelIndex), layoutTable[15][0][5]);
                digitSprites[55].setCurrentPalette(0);
            }
            // -1 lets the next track be any of them, and dirtyFlag asks the next gameplay setup to
            // start a random track.
            lastResult = -1;
            dirtyFlag = true;
        }
        if (i == 3) {
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                sprites[3] = null;
            }
            sleepMode = -1;
            activeMenu = null;
            System.gc();
            // On screen 15 of a level with flag 65536, before release, each set bit of column 3 in
            // the enemyTable row keyed 34 names a layer of digitSprites[34] to set; for example, a
            // mask of 5 sets layers 0 and 2.
            if (currentScreen == 15 && (colorPalette[levelIndex] & 65536) != 0) {
                int[][] iArr = enemyTable;
                int index = findIndexByKey((byte) 34, iArr);
                int j = iArr[index][3];
                for (int i2 = 0; j >> i2 != 0; i2++) {
                    if (((j >> i2) & 1) != 0) {
                        digitSprites[34].buildCache(i2, iArr[index][4], iArr[index][5]);
                    }
                }
            }
            digitSprites[34].release();
            System.gc();
        }
        if (i == 1) {
            // Action 15 waits for awaitingConfirm and key mask 16416, then clears stats and dialog
            // and dispatches. Until then, and for any other action, each update runs one load step.
            if (actionCode == 15) {
                if (awaitingConfirm) {
                    if (hasFlag(16416)) {
                        playSound(17);
                        resetStats();
                        clearDialogText();
                        setStage(actionCode);
                        actionCode = -1;
                        resumeFlag = false;
                    }
                } else {
                    runLoadStep();
                }
            } else {
                runLoadStep();
            }
            // A non-15 action fires when both flags are set, and clearing transitioning keeps it
            // from firing again.
            if (transitioning && awaitingConfirm) {
                if (actionCode != 15) {
                    setStage(actionCode);
                    actionCode = -1;
                }
                transitioning = false;
            }
        }
        if (i == 2) {
            // The full frame is drawn when a redraw is pending or forced, otherwise only the
            // 24-pixel strip at the bottom.
            if (needsRedraw || forceRedraw) {
                drawFrame(graphics, 0, 0, 240, 320);
            } else {
                drawFrame(graphics, 0, 296, 240, 24);
            }
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            if (activeMenu == actionSeq || activeMenu == colorTable || activeMenu == backSeq) {
                fillGradientRect(graphics, 0, 0, 240, 320, 12895428, 2697513, 32);
            }
            if (activeMenu == actionSeq || activeMenu == colorTable || activeMenu == backSeq) {
                drawItem(3, 2);
                if (bannerSprite != null) {
                    bannerSprite = null;
                }
            }
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                drawTextEntry(formatText(283 + levelIndex), layoutTable[15][0], textIndexes);
            }
            graphics.setColor(0);
            fillRect(graphics, 0, 296, 240, 6);
            if (actionCode == 15 && awaitingConfirm) {
                // Blinks the confirm prompt, showing it for 8 ticks out of every 16.
                if (blinkTimer % 16 < 8) {
                    drawFrame(graphics, 0, 0, 240, 320);
                    drawTextBox(formatText(41), 15, layoutTable[15][1], 0, 0, 0);
                }
            }
            // Width of the loading bar, advanced within a step while animating.
            int i6;
            // With no records the bar is full at 240 pixels.
            if (loadStepCount == 0) {
                i6 = 240;
            } else {
                if (animating && animSteps > 0) {
                    // Example: 4 records, lastRecordIndex 1, step 1 of 4 gives startX 240*2/4 = 120,
                    // endX 3*240/4 = 180 and width 120 + 60*2/4 = 150.
                    int endIndex = lastRecordIndex + 2 < loadStepCount ? lastRecordIndex + 2 : loadStepCount;
                    int startX = (240 * (lastRecordIndex + 1)) / loadStepCount;
                    int endX = (endIndex * 240) / loadStepCount;
                    i6 = startX + (((endX - startX) * (animStep + 1)) / animSteps);
                    if (i6 > endX) {
                        i6 = endX;
                    }
                } else {
                    // Without animation the bar jumps to the end of the current record, e.g.
                    // 240*2/4 = 120 for lastRecordIndex 1 of 4.
                    i6 = (240 * (lastRecordIndex + 1)) / loadStepCount;
                }
                if (i6 > 240) {
                    i6 = 240;
                }
            }
            graphics.setColor(16711680);
            fillRect(graphics, 0, 296, i6, 6);
        }
    }

    /**
     * Cycles the option under the cursor by rewriting its entry id; z true steps forward and false
     * steps back. Only the low 28 bits identify an option, and the rewrite stores a plain id
     * without the upper bits.
     */
    private static void handleMenuSelect(boolean z) {
        // 30 and 31 flip musicFlag and start or stop channel 0, 32 and 33 flip musicEnabled, and
        // 52, 53 and 54 form a three-way choice stored in menuVariant as 0, 1 and 2.
        if ((cellData[cursorIndex2] & 268435455) == 30) {
            cellData[cursorIndex2] = 31;
            if (isPlayingSound(0)) {
                stopAudio();
            }
            musicFlag = false;
        } else if ((cellData[cursorIndex2] & 268435455) == 31) {
            cellData[cursorIndex2] = 30;
            musicFlag = true;
            playSoundOnChannel(0);
        } else if ((cellData[cursorIndex2] & 268435455) == 32) {
            cellData[cursorIndex2] = 33;
            musicEnabled = false;
            // Turning this off stops audio only when musicFlag is also off.
            if (!musicFlag) {
                stopAudio();
            }
        } else if ((cellData[cursorIndex2] & 268435455) == 33) {
            cellData[cursorIndex2] = 32;
            musicEnabled = true;
            if (musicFlag) {
                // If channel 0 is playing, it is stopped and the click is deferred with blinkTicks
                // 3, so it plays on the fourth update tick of handleScreenEvent; otherwise the
                // click plays at once.
                if (isPlayingSound(0)) {
                    stopAudio();
                    blinkTicks = 3;
                } else {
                    playSound(17);
                }
            } else {
                playSound(17);
            }
        } else if ((cellData[cursorIndex2] & 268435455) == 52) {
            // Forward order is 52, 53, 54, 52 and backward is 52, 54, 53, 52; 54 is skipped when
            // bonusCount2 is 1 or less, so the choice flips between 52 and 53.
            if (!z && bonusCount2 > 1) {
                cellData[cursorIndex2] = 54;
                menuVariant = 2;
            } else {
                cellData[cursorIndex2] = 53;
                menuVariant = 1;
            }
            playSound(17);
        } else if ((cellData[cursorIndex2] & 268435455) == 53) {
            if (z && bonusCount2 > 1) {
                cellData[cursorIndex2] = 54;
                menuVariant = 2;
            } else {
                cellData[cursorIndex2] = 52;
                menuVariant = 0;
            }
            playSound(17);
        } else {
            if ((cellData[cursorIndex2] & 268435455) != 54) {
                return;
            }
            if (z) {
                cellData[cursorIndex2] = 52;
                menuVariant = 0;
            } else {
                cellData[cursorIndex2] = 53;
                menuVariant = 1;
            }
            playSound(17);
        }
    }

    /**
     * Options screen by phase: 0 builds the list from optionsSeq to match current settings, 1
     * handles input and a pending reset, 2 draws, 3 stores the cursor, and 4 clears gotoStep after
     * a reset.
     */
    private void handleScreenEvent(int i) {
        if (i == 0) {
            setListItems(3, optionsSeq);
            // Entries are removed or swapped so each shown id matches current state; for example,
            // bonusCount2 1 with menuVariant 2 shows entry 54 in place of 51.
            if (!rankFlag) {
                removeListItem(151);
            }
            if (bonusCount2 == 0) {
                removeListItem(51);
            } else {
                replaceListItem(51, 52 + menuVariant);
            }
            if (!musicFlag) {
                replaceListItem(30, 31);
            }
            if (!musicEnabled) {
                replaceListItem(32, 33);
            }
            setPendingScreens(2, 0, false);
            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;
            loadScene(3, 9);
            resetCounters();
        }
        if (i == 3) {
            // Stores the cursor position in listIndices[3] and cancels any deferred click.
            listIndices[3] = cursorIndex2;
            blinkTicks = -1;
        }
        if (i == 1) {
            // Counts down a deferred click set by handleMenuSelect; the sound plays on the tick
            // the counter drops below 0.
            if (blinkTicks >= 0) {
                blinkTicks--;
                if (blinkTicks < 0) {
                    playSound(17);
                }
            }
            if (inputLocked) {
                inputLocked = false;
                cursorCol = 0;
                cursorRow = 1;
                // Only the confirmation reached with gotoScreen 155 at step 1 wipes progress.
                // Roster, items, inventory, level, bonus, flags, counters and progress bytes are
                // reset, and each store is saved before the list is rebuilt.
                if (gotoScreen == 155 && gotoStep == 1) {
                    if (equippedItems != null) {
                        for (int i2 = 0; i2 < equippedItems.length; i2++) {
                            equippedItems[i2] = -1;
                        }
                    }
                    for (int i3 = 0; i3 < availableItems.length; i3++) {
                        availableItems[i3] = -1;
                    }
                    expandMapLayers(2);
                    expandMapLayers(12);
                    expandMapLayers(1);
                    expandMapLayers(5);
                    saveGuildRoster();
                    for (int i4 = 0; i4 < inventory.length; i4++) {
                        inventory[i4] = 0;
                    }
                    saveItemIds();
                    levelIndex = 0;
                    bonusCount2 = 0;
                    menuVariant = 0;
                    rankFlag = false;
                    bossDefeated = false;
                    actionCounter = 0;
                    for (int i5 = 0; i5 < flags.length; i5++) {
                        // A full reset fills flags with 1, whereas option case 3 fills them with
                        // defaultFill.
                        flags[i5] = (byte) 1;
                    }
                    for (int i6 = 0; i6 < counters2.length; i6++) {
                        counters2[i6] = 0;
                    }
                    for (int i7 = 0; i7 < menuChoices.length; i7++) {
                        menuChoices[i7] = 0;
                    }
                    saveSettings();
                    handleScreenEvent(0);
                    removeListItem(151);
                    loadScene(3, 9);
                    resetCounters();
                    cursorIndex2 = 0;
                    openText(formatText(156));
                    cursorIndex2 = 0;
                    // dialogOpen hides the footer row in the draw phase and makes phase 4 clear
                    // gotoStep.
                    dialogOpen = true;
                }
            } else {
                handleNavigation();
                // Key mask 49184 selects: id 151 opens dialog 155, id 79 queues action 16, and
                // other ids cycle forward. Masks 8256 and 4112 cycle forward and back, and 65536
                // saves settings and queues action 7.
                if (hasFlag(49184)) {
                    if ((cellData[cursorIndex2] & 268435455) == 151) {
                        transitionType = 2;
                        openDialog(155, 0);
                        playSound(17);
                    } else if ((cellData[cursorIndex2] & 268435455) == 79) {
                        transitionType = 4;
                        actionCode = 16;
                        playSound(17);
                    } else {
                        handleMenuSelect(true);
                    }
                    // Choosing 79 queues a leave action, so no redraw is requested for it.
                    if ((cellData[cursorIndex2] & 268435455) != 79) {
                        needsRedraw = true;
                    }
                } else if (hasFlag(8256)) {
                    handleMenuSelect(true);
                } else if (hasFlag(4112)) {
                    handleMenuSelect(false);
                } else if (hasFlag(65536)) {
                    transitionType = 4;
                    actionCode = 7;
                    playSound(19);
                    saveSettings();
                }
            }
            updateTransition();
        }
        if (i == 2) {
            // Drawing happens only when a redraw is requested or forced.
            if (needsRedraw || forceRedraw) {
                drawItem(3, 2);
                if (!dialogOpen) {
                    drawRow(9);
                    drawItem(8, 0);
                    drawSpriteAt(76, 8, layoutTable[8][1], 0);
                }
            }
        }
        if (i == 4 && dialogOpen) {
            gotoStep = 0;
        }
    }

    /**
     * Gameplay screen by phase: 0 enters play, 1 runs one game tick, 2 draws the overlay, 4
     * resumes after a pause and 5 pauses.
     */
    private static void handleLifecycle(int i) {
        if (i == 0) {
            // With a replay loaded and enabled the next screen is 5, otherwise -3.
            if (ScriptRunner.skippable && ScriptRunner.current != null) {
                setPendingScreens(5, -2, false);
            } else {
                setPendingScreens(-3, -2, false);
            }
            activeMenu = null;
            // HUD sprites are created only when missing, so entering after resetGame rebuilds them
            // and a later re-entry keeps the existing ones.
            if (hasStateFlag(4) && !hasStateFlag(131072) && hudSprite == null) {
                hudSprite = new Player(sprites[7], 0);
                hudSprite.setAnimation(5, -1);
                hudSprite.screenX = 90;
                hudSprite.screenY = 300;
            }
            if (bannerSprite == null && hasStateFlag(8388608)) {
                bannerSprite = new Player(digitSprites[8], 0);
                bannerSprite.setAnimation(17, -1);
            }
            if (leftIcon == null) {
                leftIcon = new Player(sprites[8], 0);
                leftIcon.setAnimation(0, -1);
                leftIcon.screenX = layoutTable[13][11][2];
                leftIcon.screenY = layoutTable[13][11][3];
            }
            if (rightIcon == null) {
                rightIcon = new Player(sprites[9], 0);
                rightIcon.setAnimation(0, -1);
                rightIcon.screenX = layoutTable[13][11][2];
                rightIcon.screenY = layoutTable[13][11][3];
            }
            if (exitSprite == null) {
                exitSprite = new Player(sprites[layoutTable[13][9][5]], 0);
                exitSprite.setAnimation(layoutTable[13][9][7], -1);
                exitSprite.screenX = layoutTable[13][9][2];
                exitSprite.screenY = layoutTable[13][9][3];
            }
            // Entering from scene 5 starts the play clock afresh with no paused time.
            if (lastScene == 5) {
                pausedDuration = 0;
                startTime = System.currentTimeMillis();
            }
            // Picks a track with randomRange(1, 4), drawing again until it differs from
            // lastResult, so the same track never plays twice in a row.
            if (dirtyFlag && !hasSaveData()) {
                int nextResult = randomRange(1, 4);
                if (lastResult != -1) {
                    while (lastResult == nextResult) {
                        nextResult = randomRange(1, 4);
                    }
                }
                lastResult = nextResult;
                playSoundOnChannel(nextResult);
            }
            dirtyFlag = false;
        }
        if (i == 1) {
            frameCounter++;

            // Breaking out of this block skips the rest of the tick, so on the frame a replay is
            // aborted no entities, fade or timers advance.
            frame: {
                if (MenuSection.current != null) {
                    MenuSection.current.update();
                    // Key mask 65536 while an enabled replay is paused ends playback and closes
                    // the message.
                    if (hasFlag(65536) && ScriptRunner.current != null) {
                        if (ScriptRunner.current.paused) {
                            if (ScriptRunner.skippable) {
                                stopAudio();
                                ScriptRunner.current.resume();
                                ScriptRunner.current.aborted = true;
                                MenuSection.current.reset();
                                MenuSection.current = null;
                                break frame;
                            }
                        }
                    }
                    // A message that is no longer ready is closed. If state flag 4 is set, its
                    // soundId goes to dialogResult unless its mode was 16416, and the flag and
                    // marker link are cleared.
                    if (!MenuSection.current.ready) {
                        if (Entity.hasStateFlag(4)) {
                            if (MenuSection.current.mode != 16416) {
                                dialogResult = MenuSection.current.soundId;
                            }
                            Entity.clearStateFlag(4);
                            Player2.current.clearMarkerLink();
                        }
                        MenuSection.current = null;
                    }
                }

                Entity.readInput();

                // Countdown armed by setTimer; at zero everything returns to the resetTimer state.
                if (soundOn) {
                    ammo--;
                    if (ammo <= 0) {
                        resetTimer();
                    }
                }
                Entity.updateFrame();
                updateFade();
                if (buttonState >= 0) {
                    buttonState += cursorY;
                    if (buttonState >= 25) {
                        buttonState = 25;
                    }
                }
                // Wraps into 0 .. activeCount-1 (the pixel buffer height): with activeCount 10, a
                // value of 1 becomes -2 and is reset to 9.
                bonusCount -= 3;
                if (bonusCount < 0) {
                    bonusCount = activeCount - 1;
                }
                // Every 16th tick refreshes the display unless the special state is ready; every
                // 64th tick asks for garbage collection.
                if (frameCounter % 16 == 0 && !isSpecialReady()) {
                    clearHook();
                }
                if (frameCounter % 64 == 0) {
                    System.gc();
                }
            }
            // Pause fires from key mask 32768, or once from forceRedraw, and only while
            // currentScreen is -1; pauseHandled keeps the forced case from repeating every tick.
            if ((hasFlag(32768) || forceRedraw && !pauseHandled) && currentScreen == -1) {
                pauseHandled = true;
                setStage(13);
                stopAudio();
            }
        }
        if (i == 2) {
            drawOverlay();
        }
        if (i == 4) {
            // Adds the span since pauseStart to pausedDuration, so play time measured from
            // startTime can leave pauses out.
            endTime2 = System.currentTimeMillis();
            pausedDuration += endTime2 - pauseStart;
            pauseHandled = false;
            setStage(13);
        }
        if (i == 5) {
            // Records the pause start for phase 4, then stops every Player before dispatching
            // action 13.
            pauseStart = System.currentTimeMillis();
            pauseHandled = true;
            Player.stopAll();
            setStage(13);
        }
    }
    private static boolean selectingItem;
    /**
     * Shown percentage, which moves toward computeThreatPercent() by at most 10 per update instead
     * of jumping.
     */
    private static int displayedGauge;
    private static boolean inSubMenu;
    private static int areaIndex;
    private static int menuScroll2;
    private static int subScroll;
    /**
     * Points moved out of actionCounter in shop mode. The sum of bonus and actionCounter never
     * changes while moving points, and backing out of shop mode returns bonus to actionCounter.
     */
    static int bonus;
    static int mode;
    private static boolean rewardFlag;
    private static int keyCount;
    static int[] backups;
    static int choiceTimeout;
    static int currentChoice;
    static int choiceSpacing;
    static boolean animPhase;
    static int phaseTimer;
    static int slot;

    /**
     * Handles the area menu and its stage sub-list. The outer list walks itemPrices with three
     * visible rows. Confirming opens the sub-list of StageTable.stageRows for the chosen area,
     * with four visible rows. Confirming again leaves with action 29.
     */
    private static void updateItemMenu(int v) {
        if (v == 0) {
            clearSlots();
            setPendingScreens(2, 1, true);

            // Coming back from scene 29 discards the equipped records, the actors and the shown
            // gauge before the slots are cleared again.
            if (lastScene == 29) {
                equippedItems = null;
                actors = null;
                displayedGauge = 0;
            }

            clearSlots();

            if (lastScene == 7) {
                areaIndex = 0;
            }
        }
        if (v == 1) {
            // Both lists share one movement routine. These locals pick either the sub-list's
            // index, scroll, four-row window and stageRows entries, or the outer list's three-row
            // window over itemPrices. The results are written back after moving.
            boolean inSub = inSubMenu;
            int sel = inSub ? stageIndex : areaIndex;
            int scroll = inSub ? subScroll : menuScroll2;
            int rows = inSub ? 4 : 3;
            int count = inSub ? StageTable.stageRows[menuChoices[areaIndex]].length : itemPrices.length;
            short[] list = inSub ? StageTable.stageRows[menuChoices[areaIndex]] : itemPrices;

            int start = sel;

            // entries with a negative value are skipped while moving the selection
            if (inSub && hasFlag(1028) || !inSub && hasFlag(4112)) {
                // Moving up wraps the outer list to its last entry but stops the sub-list at entry
                // 0. Scroll follows whenever the cursor passes the top of the window.
                do {
                    sel--;

                    if (sel < scroll) {
                        scroll--;
                    }

                    if (sel < 0) {
                        if (!inSub) {
                            sel = count - 1;
                        } else {
                            sel = 0;
                        }

                        scroll = 0;
                    }
                } while ((list[sel] & 0x80000000) == 0x80000000 || (!inSub && menuChoices[sel] != sel));

                needsRedraw = true;
            }

            if (inSub && hasFlag(2304) || !inSub && hasFlag(8256)) {
                do {
                    sel++;

                    // Example: with four rows and scroll 0, moving to entry 4 raises scroll to 1,
                    // so entries 1 to 4 show.
                    if (sel > scroll + rows - 1) {
                        scroll++;
                    }

                    if (sel == count) {
                        if (!inSub) {
                            sel = 0;
                        } else {
                            sel--;
                        }

                        // At the end, scroll becomes count minus rows, but never below 0. For
                        // example, count 7 with 3 rows gives scroll 4, and a list shorter than its
                        // window gives 0.
                        scroll = 0 > count - rows ? 0 : count - rows;
                    }
                } while ((list[sel] & 0x80000000) == 0x80000000 || (!inSub && menuChoices[sel] != sel));

                needsRedraw = true;
            }

            // Only a real change of selection releases the outer view's slots 7 and 6 and calls
            // playSound(18). Pressing up at the first sub-list entry moves nothing and does
            // neither.
            if (start != sel) {
                if (!inSub) {
                    releaseSlot(7);
                    releaseSlot(6);
                }

                playSound(18);
            }

            if (inSub) {
                stageIndex = sel;
                subScroll = scroll;
            } else {
                areaIndex = sel;
                menuScroll2 = scroll;
            }

            // Back from the sub-list returns to the outer list with stageIndex -1 and phase 2.
            // Back from the outer list leaves with action 7.
            if (hasFlag(65536)) {
                playSound(19);

                if (inSubMenu) {
                    inSubMenu = false;
                    stageIndex = -1;
                    phaseTimeout = 500;
                    phase = 2;
                    releaseSlot(6);
                    releaseSlot(17);
                } else {
                    transitionType = 4;
                    actionCode = 7;
                }
            } else if (hasFlag(49184)) {
                // 49184 includes bit 16384, and a press carrying that bit is ignored here, so only
                // the other bits confirm.
                if (hasFlag(16384)) {
                    return;
                }

                playSound(17);

                if (inSubMenu) {
                    transitionType = 4;
                    actionCode = 29;

                    if (transitionType != 2) {
                        phase = 2;
                        phaseTimeout = 500;
                    } else {
                        phase = 3;
                    }
                } else {
                    // Opening the sub-list zeroes phase and its timeout, puts the cursor on the
                    // first visible entry (subScroll), and releases the four stage-row slots 9 to
                    // 12.
                    releaseSlot(17);
                    phaseTimeout = 0;
                    phase = 0;
                    inSubMenu = true;
                    stageIndex = subScroll;

                    for (int i = 0; i < 4; i++) {
                        releaseSlot(i + 9);
                    }
                }
            }

            updateTransition();

            // When advanceState(frameDelta) reports true and phase has reached 3, the stored
            // transitionType and actionCode are handed to startTransition.
            if (advanceState(frameDelta)) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(1, 0, 0);
            // Row 1's field 7 is set to 5 plus the chosen area before the row is drawn. Row 2 plus
            // the choice is the area-specific row.
            layoutTable[1][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(1, 1, 0);
            drawRowAt(1, 2 + menuChoices[areaIndex], 0);

            if (inSubMenu) {
                // The visible sub-list row whose position matches stageIndex gets frame 7, and the
                // other rows 9 to 12 get frame 3.
                for (int i = 0; i < 4; i++) {
                    if (i + subScroll == stageIndex) {
                        layoutTable[1][i + 9][6] = 7;
                    } else {
                        layoutTable[1][i + 9][6] = 3;
                    }

                    drawRowAt(1, i + 9, 0);
                }

                if (subScroll > 0) {
                    drawRowAt(1, 18, 0);
                }

                if (subScroll < 4) {
                    drawRowAt(1, 19, 0);
                }

                // Each stage value is drawn into text rows 13 to 16 only after isSlotDone reports
                // that its row 9 to 12 is finished.
                for (int i = 0; i < 4; i++) {
                    if (isSlotDone(1, i + 9)) {
                        drawTextAt(StageTable.stageRows[menuChoices[areaIndex]][subScroll + i], 1, i + 13);
                    }
                }
            } else {
                // The outer list shows the chosen area's cost from itemCosts, indexed through
                // menuChoices rather than by areaIndex directly.
                drawTextAt(itemCosts[menuChoices[areaIndex]], 1, 6);
            }

            drawRowAt(1, 17, 0);

            if (isSlotDone(1, 17)) {
                // Text 94 labels the sub-list and text 93 the outer list.
                drawTextAt(inSubMenu ? 94 : 93, 1, 5);
            }

            drawRowAt(1, 7, 0);

            if (isSlotDone(1, 7)) {
                drawTextAt(itemPrices[menuChoices[areaIndex]], 1, 8);
            }

            needsRedraw = true;
        }
    }

    /**
     * Handles the party screen: a row of five equipped records, a five-row window over candidate
     * records, and a shop mode where points move between actionCounter and bonus. Step 3 drops the
     * actors and resets the gauge.
     */
    private static void updateShopScreen(int v) {
        if (v == 0) {
            bonus = 0;
            setPendingScreens(2, -1, true);

            if (lastScene == 28) {
                // From scene 28 the five equipped records start empty: all 35 ints are set to -1.
                equippedItems = new int[35];

                for (int i = 0; i < equippedItems.length; i++) {
                    equippedItems[i] = -1;
                }
            }

            selectingItem = false;
            filterActive = false;
            listScroll = 0;
            guildScroll = 0;
            cursorIndex = -1;
            loadGuildRoster();
            byte[] availData;
            // Each inventory counter is copied, in order, from one signed byte of the ITEM data
            // after the roster has loaded.
            if ((availData = loadData("ITEM")) != null) {
                for (int i = 0; i < inventory.length; i++) {
                    inventory[i] = availData[i];
                }
            }

            loadSettings();
            clearSlots();
        }
        if (v == 3) {
            actors = null;
            displayedGauge = 0;
        }
        if (v == 1) {
            // When inputLocked is set, the cursor goes back to column 0, row 1. A step-1 answer to
            // dialog 46 queues action 30 with transition 4.
            if (inputLocked) {
                cursorCol = 0;
                cursorRow = 1;
                inputLocked = false;

                if (gotoScreen == 46 && gotoStep != 0) {
                    int step = gotoStep;
                }

                if (gotoScreen == 46 && gotoStep == 1) {
                    actionCode = 30;
                    transitionType = 4;
                }

                if (gotoScreen == 45 && gotoStep != 0) {
                    int step = gotoStep;
                }

                if (gotoScreen == 45) {
                    int step = gotoStep;
                }
            }

            if (gotoScreen == 46 && gotoStep == 1) {
                saveSettings();
            }

            int pos = !selectingItem ? equipSlot : cursorIndex;

            updateCursor(selectingItem);
            int l = equippedItems.length;
            boolean hasItem = false;

            // Only field 0 of each seven-int record is tested. Any filled record outside shop mode
            // lets the confirm key enter shop mode, and changes the argument given to
            // setPendingScreens.
            for (int i = 0; i < l; i += 7) {
                if (equippedItems[i] != -1 && !inShop) {
                    hasItem = true;
                    break;
                }
            }

            boolean hasItem2;

            if (hasItem) {
                hasItem2 = true;
                setPendingScreens(2, 1, true);
            } else {
                hasItem2 = false;
                setPendingScreens(2, -1, true);
            }

            if (inShop) {
                setPendingScreens(2, 1, true);

                // Each press moves one point. Decreasing takes a point from bonus back to
                // actionCounter. Increasing needs a point left and a percentage other than 100.
                // Example: actionCounter 3 and two increases give bonus 2 and actionCounter 1.
                // isKeyHeld lets a held key repeat.
                if (hasFlag(4112) || isKeyHeld(4112)) {
                    if (bonus > 0) {
                        playSound(18);
                        bonus--;
                        actionCounter++;
                    }
                } else if ((hasFlag(8256) || isKeyHeld(8256)) && actionCounter > 0 && computeThreatPercent() != 100) {
                    playSound(18);
                    bonus++;
                    actionCounter--;
                }

                // Confirming in shop mode opens dialog 46 with action 30 queued. It also sets
                // dialogOpen, which hides row 14 and blocks key 262144.
                if (hasFlag(32768)) {
                    playSound(17);
                    transitionType = 2;
                    openDialog(46, 1);
                    actionCode = 30;
                    dialogOpen = true;
                }
            }

            // The same confirm flag is checked again here, but hasItem2 is false while inShop is
            // set, so this branch only enters shop mode from outside it.
            if (hasFlag(32768) && hasItem2) {
                playSound(17);
                inShop = true;
                selectingItem = false;
                clearSlots();
            }

            // Back steps out one level. From selection it returns to the equipped row. From shop
            // mode it returns with bonus refunded. From the equipped row it leaves the screen with
            // action 28 and the cursors reset. The roster is saved in every case.
            if (hasFlag(65536)) {
                playSound(19);

                if (!selectingItem) {
                    if (!inShop) {
                        transitionType = 4;
                        actionCode = 28;
                        equipSlot = 0;
                        listScroll = 0;
                        cursorIndex = -1;
                        guildScroll = 0;
                        displayedGauge = 0;

                        if (transitionType != 2) {
                            phase = 2;
                            phaseTimeout = 500;
                        } else {
                            phase = 3;
                        }
                    } else {
                        inShop = false;
                        displayedGauge = 0;
                        actionCounter += bonus;
                        bonus = 0;
                    }
                } else {
                    selectingItem = false;
                    cursorIndex = -1;
                }

                saveGuildRoster();
            } else if (hasFlag(16416) && !inShop) {
                playSound(17);

                if (!selectingItem) {
                    boolean allEmpty = true;

                    // When every candidate slot is empty, the press does nothing; this return also
                    // leaves gaugeFill untouched.
                    for (int i = 0; i < StageTable.stageOffsets.length; i++) {
                        if (!isEmptySlot(i)) {
                            allEmpty = false;
                            break;
                        }
                    }

                    if (allEmpty) {
                        return;
                    }

                    int selectedIndex = -1;
                    int x = -1;
                    int count = StageTable.stageOffsets.length;
                    int i = 0;

                    // The search stops at the first filled candidate that isLocked and that
                    // isInParty rejects. If none is found, it falls back to the first filled
                    // candidate, x.
                    do {
                        if (i >= count) {
                            break;
                        }

                        int candidate = i;
                        boolean found = false;

                        if (!isEmptySlot(i) && isLocked(candidate) && !isInParty(candidate)) {
                            found = true;
                        }

                        if (found) {
                            break;
                        }

                        if (x == -1 && !isEmptySlot(i)) {
                            x = i;
                        }

                        i++;
                    } while (true);

                    selectedIndex = i >= count ? x : i;
                    // The chosen candidate lands on the bottom visible row. Index 7 gives
                    // guildScroll 3, showing 3 to 7, while indices under 5 keep scroll at 0.
                    guildScroll = selectedIndex < 5 ? 0 : selectedIndex - 5 + 1;
                    cursorIndex = selectedIndex;
                    selectingItem = true;
                } else {
                    // Choosing a candidate whose field 0 already appears in one of the five
                    // equipped records clears that record and returns, so selection mode stays on.
                    for (int i = 0; i < 5; i++) {
                        if (equippedItems[i * 7] == availableItems[cursorIndex * 7]) {
                            for (int j = 0; j < 7; j++) {
                                equippedItems[i * 7 + j] = -1;
                            }

                            return;
                        }
                    }

                    // A candidate for which isLocked is false is not equipped; menu 312 opens
                    // instead.
                    if (!isLocked(cursorIndex)) {
                        inputLocked = false;
                        transitionType = 2;
                        openMenu(312);
                        return;
                    }

                    // Otherwise all seven fields are copied into the record at equipSlot,
                    // replacing its previous contents.
                    for (int i = 0; i < 7; i++) {
                        equippedItems[equipSlot * 7 + i] = availableItems[cursorIndex * 7 + i];
                    }

                    selectingItem = false;
                }

                // Setting gaugeFill to 0 makes the list cursor snap to its row on the next draw
                // instead of easing.
                gaugeFill = 0;
            }

            // Key 262144 leaves with action 31, but only while no candidate is being picked and no
            // dialog 46 is pending.
            if (hasFlag(262144) && !selectingItem && !dialogOpen) {
                playSound(17);
                transitionType = 4;
                actionCode = 31;
                inShop = false;
                clearSlots();
            }

            for (int i = 0; i < 5; i++) {
                int[] slots = equippedItems;
                int[] slotsCopy = equippedItems;
            }

            int percent = computeThreatPercent();

            // Example: a shown 35 with a target of 62 reads 45, then 55, then 62 on the third
            // update, because each step is clamped at the target.
            if (displayedGauge < percent) {
                displayedGauge += 10;

                if (displayedGauge > percent) {
                    displayedGauge = percent;
                }
            } else if (displayedGauge > percent) {
                displayedGauge -= 10;

                if (displayedGauge < percent) {
                    displayedGauge = percent;
                }
            }

            // Example: a field 2 of 300 and expDivisor 4 add 75 per update, reaching 300 on the
            // fourth update. The second branch clamps any overshoot to the cap.
            if (selectingItem && accumulatedValue + availableItems[cursorIndex * 7 + 2] / expDivisor <= availableItems[cursorIndex * 7 + 2]) {
                accumulatedValue += availableItems[cursorIndex * 7 + 2] / expDivisor;
            } else if (selectingItem && accumulatedValue + availableItems[cursorIndex * 7 + 2] / expDivisor > availableItems[cursorIndex * 7 + 2]) {
                accumulatedValue = availableItems[cursorIndex * 7 + 2];
            }

            boolean updated = advanceState(frameDelta);
            updateTransition();

            if (updated) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(2, 0, 0);
            layoutTable[2][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(2, 1, 0);
            drawRowAt(2, 2 + menuChoices[areaIndex], 0);
            drawRowAt(2, 5, 0);

            if (isSlotDone(2, 5)) {
                drawTextFrame(97, 2, 16, 0);
            }

            drawRowAt(2, 6, 0);

            if (isSlotDone(2, 6)) {
                drawTextFrame(103, 2, 17, 0);
                drawTextRowColored(new StringBuffer().append(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1]).append(" ").append(formatText(99)).toString(), 2, 18, 0);
            }

            drawRowAt(2, 7, 0);

            if (isSlotDone(2, 7)) {
                drawTextFrame(98, 2, 15, 0);
            }

            // The bar width comes from row 8's sprite and frame, and its left edge is the row's x
            // minus half that width. The fill is proportional to displayedGauge: width 120 at 45
            // percent gives fillWidth 54.
            int barWidth = sprites[layoutTable[2][8][5]].getFrameWidth(layoutTable[2][8][6]);
            int barX = layoutTable[2][8][2] - barWidth / 2;
            short barY = layoutTable[2][8][3];
            int fillWidth = displayedGauge * barWidth / 100;
            drawRowAt(2, 8, 0);
            // drawFrame is given the area that starts at the fill's end before row 11 is drawn. It
            // is then given the full 240 by 320 area again before anything else is drawn.
            drawFrame(graphics, barX + fillWidth, barY, 240, 320);
            drawRowAt(2, 11, 0);
            drawFrame(graphics, 0, 0, 240, 320);

            if (isSlotDone(2, 8)) {
                drawTextRowColored(formatText(96), 2, 20, 0);
                drawTextRowColored(new StringBuffer().append(" ").append(formatPercent(displayedGauge)).toString(), 2, 21, 0);
            }

            if (!inShop) {
                drawRowAt(2, 9, 0);

                if (isSlotDone(2, 9)) {
                    drawRowAt(2, 10, 0);
                    drawTextFrame(92, 2, 22, 0);
                }
            }

            // countLevels returns at least 1, so the first marker row, row 23, always gets frame
            // 2. The remaining rows up to 27 get frame 3 once the count is passed.
            int levelCount = countLevels(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);

            for (int i = 0; i < 5; i++) {
                if (i < levelCount) {
                    layoutTable[2][i + 23][6] = 2;
                } else {
                    layoutTable[2][i + 23][6] = 3;
                }

                drawRowAt(2, i + 23, 0);
            }

            for (int i = 0; i < 5; i++) {
                // The equipped rows 33 to 37 are offset by listScroll and use field 1 as the
                // frame, or 65 when the record is empty. Rows 28 to 32 are drawn with them.
                if (equippedItems[(listScroll + i) * 7] != -1) {
                    layoutTable[2][i + 33][6] = (short) equippedItems[(listScroll + i) * 7 + 1];
                } else {
                    layoutTable[2][i + 33][6] = 65;
                }

                drawRowAt(2, i + 28, 0);
                drawRowAt(2, i + 33, 0);
            }

            if (!inShop) {
                SpriteFrame digitSprCopy = sprites[2];

                for (int i = 0; i < 5; i++) {
                    layoutTable[2][i + 43][6] = (short) availableItems[(guildScroll + i) * 7 + 1];

                    // A field 1 value of -1 is shown as frame 8.
                    if (layoutTable[2][i + 43][6] == -1) {
                        layoutTable[2][i + 43][6] = 8;
                    }

                    if (availableItems[(i + guildScroll) * 7] != -1) {
                        layoutTable[2][i + 43][8] = 0;
                        drawRowAt(2, i + 38, 0);
                        drawRowAt(2, i + 43, 0);

                        // Party members are drawn a second time, with layer 1 of sprites[2] set to
                        // 40 through clearKeyColourAlpha and put back to 250 right after. Frame 5 of
                        // sprites[5] is then painted at the row's position.
                        if (isInParty(i + guildScroll)) {
                            layoutTable[2][i + 43][8] = 1;
                            clearKeyColourAlpha(digitSprCopy, 1, 40);
                            drawRowAt(2, i + 43, 0);
                            clearKeyColourAlpha(digitSprCopy, 1, 250);
                            short inParty = layoutTable[2][i + 43][2];
                            short imgStr = layoutTable[2][i + 43][3];
                            sprites[5].paintFrame(graphics, 5, inParty, imgStr, 0, 0, 0);
                        } else if (availableItems[(i + guildScroll) * 7 + 6] == 1) {
                            layoutTable[2][i + 43][6] = (short) StageTable.stageHeights[i + guildScroll];
                            drawRowAt(2, i + 43, 0);
                        }
                    } else {
                        drawRowAt(2, i + 38, 0);
                        drawRowAt(2, i + 43, 0);
                    }
                }

                graphics.setColor(0);
                // Rows of the two cursors: equipSlot within the equipped rows, and the selected
                // candidate's position relative to guildScroll within rows 43 to 47.
                int equipRow = 33 + equipSlot;
                int listRow = 43 + cursorIndex - guildScroll;
                short equipX = layoutTable[2][equipRow][2];
                short equipY = layoutTable[2][equipRow][3];
                short listX = layoutTable[2][listRow][2];
                short listY = layoutTable[2][listRow][3];
                // gaugeX is eased toward the equip row's x on each draw, so changing equipSlot
                // slides the cursor rather than jumping it.
                gaugeX = clampScroll(gaugeX, equipX);

                if (isSlotDone(2, 33)) {
                    sprites[2].paintFrame(graphics, 6, gaugeX, equipY, 0, 0, 0);
                    queueAnim(sprites[2], 44, gaugeX, equipY);
                }

                if (selectingItem) {
                    if (gaugeFill == 0) {
                        gaugeFill = listX;
                    } else {
                        gaugeFill = clampScroll(gaugeFill, listX);
                    }

                    if (isSlotDone(2, 38)) {
                        queueAnim(sprites[2], 44, gaugeFill, listY);
                        sprites[2].paintFrame(graphics, 6, gaugeFill, listY, 0, 0, 0);
                    }

                    // Rows 49 and 48 are drawn while selectable candidates lie before or after the
                    // cursor, judged against firstActiveIndex and lastActiveIndex.
                    if (cursorIndex > firstActiveIndex) {
                        drawRowAt(2, 49, 0);
                    }

                    if (cursorIndex < lastActiveIndex) {
                        drawRowAt(2, 48, 0);
                    }

                    drawRowAt(2, 12, 0);
                    int barLeft = layoutTable[2][13][2] - sprites[2].getFrameWidth(48) / 2;
                    // Example: accumulatedValue 150, frame 49 width 80 and a stageLimits entry of
                    // 300 (picked by field 3) give barFill 40.
                    int barFill = accumulatedValue * sprites[2].getFrameWidth(49) / StageTable.stageLimits[availableItems[cursorIndex * 7 + 3]];
                    drawFrame(graphics, barLeft, 0, barFill, 320);
                    drawRowAt(2, 13, 0);
                    drawFrame(graphics, 0, 0, 240, 320);
                }

                for (int i = 0; i < 5; i++) {
                    if (availableItems[(i + guildScroll) * 7] != -1 && isSlotDone(2, i + 43)) {
                        // Icons use frame field 3 plus 31, and each is painted only once
                        // isSlotDone reports its row finished.
                        int iconFrame = availableItems[(i + guildScroll) * 7 + 3];
                        sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[2][i + 43][2], layoutTable[2][i + 43][3], 0, 0, 0);
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if (equippedItems[i * 7] != -1 && isSlotDone(2, i + 33)) {
                    int iconFrame = equippedItems[i * 7 + 3];
                    sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[2][i + 33][2], layoutTable[2][i + 33][3], 0, 0, 0);
                }
            }

            // Row 14 is hidden while a candidate is being picked and while dialog 46 is pending.
            if (!selectingItem && !dialogOpen) {
                drawRowAt(2, 14, 0);
            }

            if (inShop) {
                drawRowAt(2, 51, 0);

                if (isSlotDone(2, 51)) {
                    // The shop bar uses frame 4's width and reads computeThreatPercent() directly,
                    // not the eased displayedGauge: width 100 at 37 percent fills 37.
                    int shopWidth = sprites[2].getFrameWidth(4);
                    sprites[2].getFrameHeight(4);
                    int shopX = layoutTable[2][51][2] - shopWidth / 2 + 1;
                    int shopFill = shopWidth * computeThreatPercent() / 100;
                    drawFrame(graphics, shopX, 0, shopFill, 320);
                    drawRowAt(2, 52, 0);
                    drawFrame(graphics, 0, 0, 240, 320);

                    // Row 54 is drawn while displayedGauge is not 100, and row 55 while any points
                    // sit in bonus. The remaining actionCounter is drawn as text row 50.
                    if (displayedGauge != 100) {
                        drawRowAt(2, 54, 0);
                    }

                    if (bonus != 0) {
                        drawRowAt(2, 55, 0);
                    }

                    drawTextRowColored(formatNumber(actionCounter, languageIndex), 2, 50, -1);
                    drawRowAt(2, 53, 0);
                }
            }
        }
    }

    /**
     * Lists candidate records and spends counter 1 of inventory on one of them. Confirming first
     * picks the first selectable candidate. Confirming again opens dialog 308, and its step-1
     * answer clears that record's field 6.
     */
    private static void updateSellScreen(int v) {
        if (v == 0) {
            cursorIndex = -1;
            guildScroll = 0;
            selectingItem = false;
            filterActive = true;
            setPendingScreens(2, 1, true);
            clearSlots();
        }
        if (v == 1) {
            // Runs when dialog 308 has been answered with step 1. Clearing gotoScreen stops the
            // block from repeating on the next update, and both the counters and the roster are
            // saved.
            if (gotoScreen == 308 && gotoStep == 1) {
                if (inventory[1] > 0) {
                    availableItems[cursorIndex * 7 + 6] = 0;
                }

                inventory[1]--;
                saveItemIds();
                saveGuildRoster();
                gotoScreen = -1;
            }

            updateCursor(selectingItem);

            if (hasFlag(49184)) {
                if (selectingItem) {
                    playSound(17);
                    selectingItem = false;
                    inputLocked = false;
                    transitionType = 2;
                    // The dialog's answer is handled at the top of a later update, not here.
                    openDialog(308, 1);
                } else {
                    playSound(17);

                    // With counters left, selection starts at firstActiveIndex, which is also made
                    // the first visible row. With none selectable, menu 311 opens, and with no
                    // counters, menu 302 opens.
                    if (inventory[1] > 0) {
                        if (firstActiveIndex == -1 && lastActiveIndex == -1) {
                            inputLocked = false;
                            transitionType = 2;
                            openMenu(311);
                        } else {
                            // cursorGauge at 0 makes the list cursor snap to its row on the next
                            // draw.
                            cursorGauge = 0;
                            cursorIndex = firstActiveIndex;
                            guildScroll = firstActiveIndex;
                            selectingItem = true;
                        }
                    } else {
                        inputLocked = false;
                        transitionType = 2;
                        openMenu(302);
                    }
                }
            }

            if (hasFlag(65536)) {
                playSound(19);
                transitionType = 4;
                actionCode = 29;
            }

            boolean updated = advanceState(frameDelta);
            updateTransition();

            if (updated) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(12, 0, 0);
            layoutTable[12][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(12, 1, 0);
            drawRowAt(12, 2 + menuChoices[areaIndex], 0);

            for (int i = 0; i < 5; i++) {
                // Rows 26 to 30 show each visible candidate with its stageWidths frame, or its
                // stageHeights frame when field 6 is 1, or frame 8 when the slot is empty. Rows 21
                // to 25 are drawn only for filled slots.
                if (!isEmptySlot(i + guildScroll)) {
                    layoutTable[12][i + 26][8] = 0;
                    layoutTable[12][i + 26][6] = (short) StageTable.stageWidths[i + guildScroll];
                    drawRowAt(12, i + 21, 0);

                    if (availableItems[(i + guildScroll) * 7 + 6] == 1) {
                        layoutTable[12][i + 26][6] = (short) StageTable.stageHeights[i + guildScroll];
                    }
                } else {
                    layoutTable[12][i + 26][6] = 8;
                }

                drawRowAt(12, i + 26, 0);
            }

            for (int i = 0; i < 2; i++) {
                drawRowAt(12, 33, 0);
                drawRowAt(12, 36, 0);
                // The counter at inventory index 1 is drawn as text beside row 36.
                drawTextRow(new StringBuffer().append("x ").append(inventory[1]).toString(), 12, 39);
            }

            // Row of the selected candidate within the visible window, whose position is the
            // cursor's target.
            int listRow = 26 + cursorIndex - guildScroll;
            short listX = layoutTable[12][listRow][2];
            short listY = layoutTable[12][listRow][3];
            short tokenX = layoutTable[12][36][2];
            short tokenY = layoutTable[12][36][3];
            // An animation is queued at row 36's position on every draw, whether or not a
            // candidate is selected.
            queueAnim(sprites[2], 44, tokenX, tokenY);

            if (selectingItem) {
                // As on the party screen, 0 snaps the cursor to the row and any other value is
                // eased toward it with clampScroll.
                if (cursorGauge == 0) {
                    cursorGauge = listX;
                } else {
                    cursorGauge = clampScroll(cursorGauge, listX);
                }

                queueAnim(sprites[2], 44, cursorGauge, listY);

                if (cursorIndex > firstActiveIndex) {
                    drawRowAt(12, 32, 0);
                }

                if (cursorIndex < lastActiveIndex) {
                    drawRowAt(12, 31, 0);
                }
            }

            for (int i = 0; i < 5; i++) {
                if (availableItems[(i + guildScroll) * 7] != -1 && isSlotDone(12, i + 26)) {
                    int iconFrame = availableItems[(i + guildScroll) * 7 + 3];
                    sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[12][i + 26][2], layoutTable[12][i + 26][3], 0, 0, 0);
                }
            }

            drawRowAt(12, 5, 0);

            if (isSlotDone(12, 5)) {
                drawTextFrame(97, 12, 11, 0);
            }

            drawRowAt(12, 6, 0);

            if (isSlotDone(12, 6)) {
                drawTextFrame(103, 12, 12, 0);
                drawTextRowColored(new StringBuffer().append(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1]).append(" ").append(formatText(99)).toString(), 12, 13, 0);
            }

            drawRowAt(12, 7, 0);

            if (isSlotDone(12, 7)) {
                drawTextFrame(306, 12, 10, 0);
            }

            drawRowAt(12, 8, 0);

            if (isSlotDone(12, 8)) {
                drawTextFrame(90, 12, 14, 0);
            }

            drawRowAt(12, 9, 0);

            if (isSlotDone(12, 9)) {
                drawTextFrame(313, 12, 15, 0);
            }

            // Rows 16 to 20 mark the current stage's level: the first countLevels rows get frame 2
            // and the rest frame 3.
            int levelCount = countLevels(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);

            for (int i = 0; i < 5; i++) {
                if (i < levelCount) {
                    layoutTable[12][i + 16][6] = 2;
                } else {
                    layoutTable[12][i + 16][6] = 3;
                }

                drawRowAt(12, i + 16, 0);
            }
        }
    }

    /**
     * Rolls randomRange(0, 100) against chance and, on success, raises one counter. Type 1 adds to
     * inventory index 1, and type 2 adds to index 0 with rewardPoints (the token bar's count)
     * copied from it. Both types open a text through openText and set confirmPending.
     */
    private static void giveRandomReward(int rewardType, int chance) {
        if (rewardType == 0) {
            return;
        }

        String strr = new String();

        if (randomRange(0, 100) <= chance) {
            switch (rewardType) {
                case 1:
                    inventory[1]++;
                    strr = formatText(309);
                    transitionType = 2;
                    openText(strr);
                    playSound(17);
                    confirmPending = true;
                    break;
                case 2:
                    rewardFlag = true;
                    inventory[0]++;
                    rewardPoints = inventory[0];
                    strr = formatText(310);
                    transitionType = 2;
                    openText(strr);
                    playSound(17);
                    confirmPending = true;
                    break;
            }

            // saveItemIds runs after any successful roll, even for a type other than 1 or 2 that
            // changed nothing.
            saveItemIds();
        }
    }

    /**
     * Counts the leading entries of StageTable.stageThresholds that playerExp reaches, then adds
     * one. The loop stops at the first threshold above playerExp, so it relies on ascending
     * thresholds. Example: thresholds 100, 250 and 500 with 260 return 3, and a value under 100
     * returns 1.
     */
    private static int countLevels(int playerExp) {
        int idx = 1;
        int n = 0;

        while (n < StageTable.stageThresholds.length && playerExp >= StageTable.stageThresholds[n]) {
            n++;
            idx++;
        }

        return idx;
    }
    private static String currentLanguage;
    public static int fadeLevel;
    public static int dialogState;
    /**
     * Experience each party member takes from budget per step of the expedition's payout; it must
     * not be zero, or the payout never ends.
     */
    private static int spend = 5;
    private static int budgetShown;
    static int[] rosterIds;
    static boolean spriteMirror;
    public static int selectedItem;
    public static int selectedCount;
    private static boolean campaignComplete;
    static int rewardWidth;
    static int stateIndex;
    private static boolean finished;
    /**
     * -1 before the roll, 0 for the outcome with frame 42, 1 for the outcome with frame 41 that
     * pays out budget.
     */
    private static int choice;
    private static boolean pendingSelect;
    private static boolean playing;
    private static int rewardCount;
    private static int rewardPoints;
    private static int rewardAnim;
    private static long endTime;

    private static int rank;
    private static int keysDown;
    static int flagsB;
    /**
     * Bits of released keys collect here, and keyReleased clears them from keyState2.
     */
    private static int keysRaised;
    static boolean overlayActive;
    static int animFrame;
    static int animTimer;
    static int fadeStep = 0;
    private static int fadeTimer = 0;

    /**
     * Gives a 0 to 100 value from the party's strength against the stage's first field. Example:
     * power sum 300 against 1000 gives 30, actionCounter 5 adds 10 and three members add 8, so the
     * result is 48.
     */
    private static int computeThreatPercent() {
        int totalPower = 0;
        int memberCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (equippedItems[slot * 7] != -1) {
                memberCount++;
                int level = equippedItems[slot * 7 + 3];
                // Each member adds its low 24-bit value plus multiplier times level, so the
                // high-byte count in field 4 has no effect here.
                totalPower += (equippedItems[slot * 7 + 4] & 0xffffff) + equippedItems[slot * 7 + 5] * level;
            }
        }
        int percent;
        // The shift binds after the subtraction, so this is (memberCount - 1) * 4, and a lone
        // member adds nothing. The sum is clamped to 100 here and to 0 below.
        if ((percent = totalPower * 100 / stageLayouts[menuChoices[areaIndex]][stageIndex * 7] + (actionCounter << 1) + (memberCount - 1 << 2)) > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    /**
     * Arms the row state of each member's layout entry, using only occupied slots, so layout rows
     * 19 and up are packed with no gaps. It is the reverse of the block in runPhase that runs on
     * the confirm key.
     */
    private static void applyCooldowns() {
        int row = 0;
        for (int i = 0; i < 5; i++) {
            if (equippedItems[(listScroll + i) * 7] != -1) {
                // findSlot gives -1 when the row id has no entry; those members are skipped, but
                // they still use up a layout row.
                int slot = findSlot(5, layoutTable[5][row + 19][1]);
                int entry = row + 19;
                // Runs only while offset 4 is zero, so calling it again does not apply the offset
                // twice. Offsets 3 and 4 get opposite values from x - 120, and field 14 records
                // the sign.
                if (slot != -1 && slotTable[slot + 4] == 0) {
                    slotTable[slot + 3] = layoutTable[5][entry][2] - 120;
                    if (slotTable[slot + 3] > 0) {
                        layoutTable[5][entry][14] = 2;
                    } else {
                        layoutTable[5][entry][14] = 1;
                    }
                    slotTable[slot + 4] = 120 - layoutTable[5][entry][2];
                }
                row++;
            }
        }
    }

    /**
     * True once every occupied slot is at the last stageLimits level. An empty party also counts
     * as all maxed.
     */
    private static boolean isAllMaxed() {
        for (int i = 0; i < 5; i++) {
            if (equippedItems[i * 7] != -1 && equippedItems[i * 7 + 3] < stageLimits.length - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expedition screen. The gauge fills, one roll decides choice, and choice 1 then pours budget
     * into member progress. Results are copied back into availableItems and saved either way.
     */
    private static void runPhase(int mode) {
        if (mode == 0) {
            setPendingScreens(-1, -1, true);
            choice = -1;
            keyCount = 0;
            finished = false;
            playing = false;
            budget = 0;
            // budget stays 0 until the roll; only choice 1 loads it from the stage's second field.
            budgetShown = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1];
            clearSlots();
        }
        if (mode == 1) {
            // These three checks set the corner indicators from choice, pendingSelect and playing,
            // and later checks overwrite earlier ones in the same frame.
            if (choice != -1 && pendingSelect && !playing) {
                setPendingScreens(-1, 1, true);
            }
            if (choice != -1 && !pendingSelect && playing) {
                setPendingScreens(-1, -1, true);
            }
            if (choice == 1 && !playing && !pendingSelect || choice == 0 && !pendingSelect) {
                setPendingScreens(-1, 0, true);
            }
            // The gauge grows 100 per frame once layout row 7 has finished, so it passes 5000
            // after 51 such frames.
            if (isSlotDone(5, 7)) {
                keyCount += 100;
            }
            // choice == -1 makes the roll happen only once per visit, since both branches set
            // choice.
            if (choice == -1 && keyCount > 5000) {
                // A higher computeThreatPercent leaves less room for choice 0. At 48, a draw of 52
                // or less picks choice 0.
                if (randomRange(0, 100) <= 100 - computeThreatPercent()) {
                    playSound(17);
                    layoutTable[5][24][6] = 42;
                    choice = 0;
                    pendingSelect = true;
                    applyCooldowns();
                } else {
                    playSound(17);
                    layoutTable[5][24][6] = 41;
                    choice = 1;
                    pendingSelect = true;
                    applyCooldowns();
                    budget = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1];
                }
                // Marks every slot's field 6, including empty ones. runLevelPhase clears this
                // field in availableItems later.
                for (int i = 0; i < 5; i++) {
                    equippedItems[i * 7 + 6] = 1;
                }
            }
            // Each pass gives spend to every occupied member in turn until the budget runs out or
            // every member is maxed.
            if (playing && choice == 1 && isSlotDone(5, 19)) {
                budgetShown = budget;
                for (int i = 0; i < 5; i++) {
                    if (isAllMaxed()) {
                        budget = 0;
                        budgetShown = 0;
                        break;
                    }
                    if (equippedItems[i * 7] != -1) {
                        // When the budget can't cover spend, it is set to 0 before the addition,
                        // so the member gets the full spend.
                        if (budget - spend > 0) {
                            budget -= spend;
                            equippedItems[i * 7 + 2] += spend;
                            budgetShown = budget;
                        } else {
                            budget = 0;
                            equippedItems[i * 7 + 2] += spend - budget;
                            budgetShown = budget;
                        }
                        // Passing the stageLimits value for the current level resets progress to 0
                        // and adds one level. Any leftover is dropped, not carried over.
                        if (equippedItems[i * 7 + 2] >= stageLimits[equippedItems[i * 7 + 3]]) {
                            // At the top level, progress can't turn into a level, so the spend is
                            // taken from the budget a second time. The budget is zeroed once it
                            // goes negative or the party is all maxed.
                            if (equippedItems[i * 7 + 3] >= stageLimits.length - 1) {
                                budgetShown = budget -= spend;
                                if (budget >= 0 && !isAllMaxed()) {
                                    continue;
                                }
                                budget = 0;
                                budgetShown = 0;
                                continue;
                            }
                            // Level is only raised while it is below stageLimits.length - 1, so
                            // stageLimits[level] stays in range.
                            equippedItems[i * 7 + 2] = 0;
                            equippedItems[i * 7 + 3]++;
                        }
                        if (equippedItems[i * 7 + 3] == stageLimits.length - 1) {
                            budgetShown = budget -= spend;
                            if (budget < 0) {
                                budget = 0;
                                budgetShown = 0;
                            }
                        }
                    }
                }
                // Runs once, because playing is cleared here and the spending block needs playing.
                if (budget <= 0) {
                    playing = false;
                    short targetHP = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 2];
                    short dropFirst = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 3];
                    short targetHP2 = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 4];
                    short dropSecond = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 5];
                    // Two reward rolls, each taking its pair of values from stage fields 2–3 and
                    // 4–5.
                    giveRandomReward(targetHP, dropFirst);
                    giveRandomReward(targetHP2, dropSecond);
                    for (int i = 0; i < 5; i++) {
                        // Takes 10 per unit of the high-byte count from the value and then clears
                        // the high byte. Example: count 2 over 500 leaves 480.
                        if (equippedItems[i * 7 + 4] >> 24 != 0 && equippedItems[i * 7] != -1) {
                            equippedItems[i * 7 + 4] -= 10 * (equippedItems[i * 7 + 4] >> 24);
                            equippedItems[i * 7 + 4] &= 0xffffff;
                        }
                        // Copies the updated record over the availableItems entry with the same
                        // id. The loop runs over stageOffsets.length entries, so availableItems
                        // holds that many 7-int records.
                        for (int slotIdx = 0; slotIdx < stageOffsets.length; slotIdx++) {
                            if (equippedItems[i * 7] == availableItems[slotIdx * 7]) {
                                for (int field = 0; field < 7; field++) {
                                    availableItems[slotIdx * 7 + field] = equippedItems[i * 7 + field];
                                }
                            }
                        }
                    }
                    saveGuildRoster();
                }
            }
            // finished makes the choice 0 settlement run once per visit.
            if (!finished && choice == 0) {
                for (int i = 0; i < equippedItems.length; i++) {
                    // Any entry below -1 is mapped back with -v - 1, so -5 becomes 4. Values -1
                    // and up are left as they are.
                    if (equippedItems[i] < -1) {
                        equippedItems[i] = -equippedItems[i] - 1;
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (equippedItems[i * 7 + 4] >> 24 != 0 && equippedItems[i * 7] != -1) {
                        equippedItems[i * 7 + 4] -= 10 * (equippedItems[i * 7 + 4] >> 24);
                        equippedItems[i * 7 + 4] &= 0xffffff;
                    }
                    for (int slotIdx = 0; slotIdx < stageOffsets.length; slotIdx++) {
                        if (equippedItems[i * 7] == availableItems[slotIdx * 7]) {
                            for (int field = 0; field < 7; field++) {
                                availableItems[slotIdx * 7 + field] = equippedItems[i * 7 + field];
                            }
                        }
                    }
                }
                saveGuildRoster();
                finished = true;
            }
            // The mask combines the bits that keyCodeToMask gives for codes 53, -5 and -6.
            if (pendingSelect && hasFlag(49184)) {
                playSound(17);
                playing = true;
                pendingSelect = false;
                int row = 0;
                // Undoes applyCooldowns: offset 3 gets the mirrored value, offset 4 is cleared,
                // and only rows that were armed are changed.
                for (int j = 0; j < 5; j++) {
                    if (equippedItems[(listScroll + j) * 7] != -1) {
                        int slot = findSlot(5, layoutTable[5][row + 19][1]);
                        int entry = row + 19;
                        if (slot != -1 && slotTable[slot + 4] != 0) {
                            slotTable[slot + 3] = 120 - layoutTable[5][entry][2];
                            if (slotTable[slot + 3] > 0) {
                                layoutTable[5][entry][14] = 2;
                            } else {
                                layoutTable[5][entry][14] = 1;
                            }
                            slotTable[slot + 4] = 0;
                        }
                        row++;
                    }
                }
            }
            // The exit key works only after the outcome is settled. Choice 1 also has to finish
            // spending first.
            if ((choice == 1 && !playing && !pendingSelect || choice == 0 && !pendingSelect) && hasFlag(32768)) {
                inShop = false;
                inSubMenu = false;
                transitionType = 4;
                actionCode = 28;
                if (transitionType == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    phaseTimeout = 500;
                }
                rewardFlag = false;
                playSound(17);
            }
            // advanceState runs before updateTransition, and its result decides whether a phase 3
            // transition starts this frame.
            boolean stateDone = advanceState(frameDelta);
            updateTransition();
            if (stateDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }
            if (rewardFlag) {
                // Counts each rewardTable entry that the remaining points can still pay for,
                // taking its cost each time.
                for (int i = 0; i < rewardTable.length; i++) {
                    if (rewardPoints - rewardTable[i] >= 0) {
                        rewardCount++;
                        rewardPoints -= rewardTable[i];
                    }
                }
                // rewardCount is never reset in this method, so repeated frames can push it past
                // the table size, and this cap holds it there.
                if (rewardCount > rewardTable.length) {
                    rewardCount = rewardTable.length;
                }
                if (rewardAnim < rewardPoints * 10 && isSlotDone(5, 29)) {
                    rewardAnim++;
                }
                if (rewardAnim > rewardPoints * 10) {
                    rewardAnim = rewardPoints;
                }
                // Each reward tier adds 64 to the width.
                rewardWidth = rewardCount << 6;
            }
            needsRedraw = true;
            updateAnims();
        }
        if (mode == 2) {
            drawRowAt(5, 0, 0);
            layoutTable[5][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(5, 1, 0);
            drawRowAt(5, 2 + menuChoices[areaIndex], 0);
            drawRowAt(5, 5, 0);
            drawRowAt(5, 6, 0);
            // The rows that stand for stage levels show frame 2 up to the count countLevels gives,
            // and frame 3 for the rest of the five.
            int levels = countLevels(stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);
            for (int i = 0; i < 5; i++) {
                if (i < levels) {
                    layoutTable[5][i + 14][6] = 2;
                } else {
                    layoutTable[5][i + 14][6] = 3;
                }
                drawRowAt(5, i + 14, 0);
            }
            drawTextFrame(97, 5, 9, 0);
            drawTextFrame(103, 5, 10, 0);
            drawTextRowColored(new StringBuffer().append(budgetShown).append(" ").append(formatText(99)).toString(), 5, 11, 0);
            int row = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (equippedItems[(listScroll + slot) * 7] != -1) {
                    layoutTable[5][row + 19][6] = (short) equippedItems[(listScroll + slot) * 7 + 1];
                    drawRowAt(5, row + 19, 0);
                    int level = equippedItems[slot * 7 + 3];
                    if (isSlotDone(5, row + 19) && !isTimerRunning(row + 19)) {
                        sprites[2].paintFrame(graphics, level + 31, layoutTable[5][row + 19][2], layoutTable[5][row + 19][3], 0, 0, 0);
                        if (playing) {
                            short sx = layoutTable[5][row + 19][2];
                            short sy = layoutTable[5][row + 19][3];
                            sprites[2].paintFrame(graphics, 69, sx, sy + 10, 0, 0, 0);
                            // The bar is centred on the member's icon. Its fill is the share of
                            // progress toward the limit: progress 30 of 60 on a 40-wide frame
                            // gives 20.
                            int barX = sx - sprites[2].getFrameWidth(68) / 2;
                            int w = equippedItems[slot * 7 + 2] * sprites[2].getFrameWidth(68) / stageLimits[equippedItems[slot * 7 + 3]];
                            // drawFrame receives the filled width before frame 68 and the full 240
                            // by 320 area right after, and the drawing that follows depends on
                            // that second call.
                            drawFrame(graphics, barX, 0, w, 320);
                            sprites[2].paintFrame(graphics, 68, sx, sy + 10, 0, 0, 0);
                            drawFrame(graphics, 0, 0, 240, 320);
                        }
                    }
                    row++;
                }
            }
            // Before the roll, the gauge bar fills in proportion to keyCount over 5000 and the
            // label shows keyCount / 50. At 2500, that is half the bar and 50.
            if (choice == -1) {
                int barW = sprites[2].getFrameWidth(4);
                int barH = sprites[2].getFrameHeight(4);
                short iconX = layoutTable[5][7][2];
                short iconY = layoutTable[5][7][3];
                drawRowAt(5, 7, 0);
                int barX = iconX - barW / 2;
                int fillW = keyCount * barW / 5000;
                drawFrame(graphics, barX, iconY - barH, fillW, barH);
                if (isSlotDone(5, 7)) {
                    drawRowAt(5, 8, 0);
                }
                drawFrame(graphics, 0, 0, 240, 320);
                drawTextRowColored(new StringBuffer().append(formatText(100)).append(formatPercent(keyCount / 50)).toString(), 5, 13, 0);
            }
            if (pendingSelect && !playing && isSlotDone(5, 19)) {
                drawRowAt(5, 24, 0);
                if (isSlotDone(5, 24)) {
                    drawTextFrame(choice == 1 ? 101 : 102, 5, 25, 3);
                }
            }
            if (rewardFlag && !bossDefeated) {
                drawRowAt(5, 26, 0);
                layoutTable[5][27][6] = (short) (60 + rewardCount);
                drawRowAt(5, 27, 0);
                drawRowAt(5, 29, 0);
                if (isSlotDone(5, 29)) {
                    int barW = sprites[layoutTable[5][30][5]].getFrameWidth(layoutTable[5][30][6]);
                    int barX = layoutTable[5][30][2] - barW / 2;
                    int tier;
                    // Once every tier is reached, the last tier is shown with rewardAnim set so
                    // the bar is full.
                    if ((tier = rewardCount) >= rewardTable.length) {
                        tier = rewardTable.length - 1;
                        rewardAnim = rewardTable[tier] * 10;
                    }
                    // rewardAnim counts in tenths of the tier cost, so the division by 10 turns it
                    // into a fraction of barW.
                    int fillW = rewardAnim * barW / rewardTable[tier] / 10;
                    drawFrame(graphics, barX, 0, fillW, 320);
                    drawRowAt(5, 30, 0);
                    drawFrame(graphics, 0, 0, 240, 320);
                    drawTextRowColored(new StringBuffer().append(formatText(314)).append(" ").append(rewardCount).toString(), 5, 28, 0);
                }
            }
        }
    }

    /**
     * Level completion. Mode 0 updates unlocks, the roster and counters and saves them. Mode 1
     * moves on once fadeLevel is high enough, and mode 2 draws the covering overlay.
     */
    private static void runLevelPhase(int mode) {
        if (mode == 0) {
            setPendingScreens(-1, -1, false);
            fadeTimer = 0;
            fadeStep = 0;
            int lastLevel;
            // Levels come in groups of three per menuChoices entry, so finishing level 5 writes 2
            // into menuChoices[2], if that index exists.
            if (((lastLevel = levelIndex) + 1) / 3 < menuChoices.length) {
                menuChoices[(lastLevel + 1) / 3] = (byte) ((lastLevel + 1) / 3);
            }
            // flags[menuVariant] only grows, and it is capped at defaultFill. It is stored in a byte, so
            // the code assumes small level counts.
            if (++levelIndex >= flags[menuVariant]) {
                flags[menuVariant] = (byte) (levelIndex + 1);
                if (flags[menuVariant] > (byte) defaultFill) {
                    flags[menuVariant] = (byte) defaultFill;
                }
            }
            // Reaching defaultFill completes the campaign. resultFlag is set only for the first
            // completion of variant 0 and then of variant 1, moving bonusCount2 from 0 to 1 to 2.
            if (levelIndex >= defaultFill) {
                counters2[menuVariant] = (byte) (defaultFill - 1);
                campaignComplete = true;
                if (menuVariant == 0 && bonusCount2 == 0) {
                    resultFlag = true;
                    bonusCount2 = 1;
                } else if (menuVariant == 1 && bonusCount2 == 1) {
                    resultFlag = true;
                    bonusCount2 = 2;
                }
            } else {
                counters2[menuVariant] = (byte) levelIndex;
                campaignComplete = false;
            }
            rankFlag = true;
            saveSettings();
            // Clears every roster record's field 6, which runPhase set, and saves before roster
            // members are added.
            for (int n = 0; n < stageOffsets.length; n++) {
                availableItems[n * 7 + 6] = 0;
            }
            saveGuildRoster();
            // For each of the first cursorPos rosterIds, fills the matching stageOffsets slot only
            // when it is empty, so existing members stay as they are.
            for (int n = 0; n < cursorPos; n++) {
                for (int j = 0; j < stageOffsets.length; j++) {
                    if (rosterIds[n] == stageOffsets[j] && isEmptySlot(j)) {
                        initGuildMember(j);
                    }
                }
            }
            int first = 0;
            // Finds where the finished level's slot range starts. With stageThresholds {2,3,1} and
            // lastLevel 2, the range is just slot 5.
            for (int j = 0; j < lastLevel; j++) {
                first += stageThresholds[j];
            }
            for (int slotIdx = first; slotIdx < first + stageThresholds[lastLevel]; slotIdx++) {
                if (!isEmptySlot(slotIdx)) {
                    counters[2]++;
                }
            }
            saveGuildRoster();
            // The status value both adds to the running total (rankValue, saved as the last short
            // of "SampleApp_v003") and becomes counters[3], which the results screen scores.
            rankValue += Player2.current.params[0];
            counters[3] = Player2.current.params[0];
            saveSettings();
            // Elapsed time in seconds leaves out pausedDuration, and it is recorded only when
            // lastScene is 15.
            if (lastScene == 15) {
                endTime = System.currentTimeMillis();
                counters[4] = (int) ((endTime - startTime - pausedDuration) / 1000L);
                pausedDuration = 0L;
            }
        }
        // Moves on once fadeLevel * 10 passes 255, which means fadeLevel is 26 or more.
        if (mode == 1 && fadeLevel * 10 > 255) {
            setStage(20);
        }
        if (mode == 2) {
            int currentFade = fadeLevel;
            fillCache(419430400);
            tileClipped(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * counters must hold at least six entries, the ones the results screen shows.
     */
    private static void resetStats() {
        startTime = 0L;
        endTime = 0L;
        pauseStart = 0L;
        endTime2 = 0L;
        pausedDuration = 0L;
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }
        // The member ids queued in the level (script command 114) start afresh with it.
        cursorPos = 0;
    }

    /**
     * Results screen. Mode 0 loads graphics and works out the score and rank, mode 1 handles the
     * continue and back keys, and mode 2 draws stars and stats.
     */
    private static void runSummaryPhase(int mode) {
        if (mode == 0) {
            playSoundOnChannel(5);
            Player.reset();
            resetGame(true);
            resetSpriteStates();
            flushFlaggedSprites();
            // Opens the "/7" resource for loading; sprites already loaded are kept, and the stream
            // is released after.
            open("/7");
            currentKeyTag = "/7";
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3, 1, 1, false);
            }
            if (sprites[4] == null) {
                sprites[4] = loadSprite(4, 1, 1, false);
            }
            if (sprites[2] == null) {
                sprites[2] = loadSprite(2, 1, 1, false);
            }
            releaseStream();
            if (campaignComplete) {
                setPendingScreens(-1, 0, false);
            } else {
                setPendingScreens(2, 0, false);
            }
            // counters[0] is worth 100 each, counters[1] costs 300 each and counters[3] is worth
            // 10 each.
            int score = counters[0] * 100 + counters[1] * -300 + counters[3] * 10;
            int seconds = counters[4];
            int tier;
            // Skips the time thresholds the elapsed time still meets.
            for (tier = 0; tier < timeBonusTable.length && timeThresholds[tier] >= seconds; tier++) {}
            int total;
            // The time bonus is timeThresholds at the tier found above, and each counters[2] adds
            // 200. A negative total becomes 0, which gives rank 1.
            int finalScore = (total = score + timeThresholds[tier] + counters[2] * 200) > 0 ? total : 0;
            counters[5] = finalScore;
            if (finalScore > 0) {
                rank = 5;
                // Each threshold in the row that the score falls short of lowers the rank by one,
                // stopping at the first one it meets. With the row {5000,3000,1000}, a score of
                // 3500 gets rank 4. levelIndex must be at least 1 here.
                for (int l = 0; l < rankThresholds[levelIndex - 1].length && finalScore < rankThresholds[levelIndex - 1][l]; l++) {
                    rank--;
                }
            } else {
                rank = 1;
            }
        }
        if (mode == 1) {
            if (hasFlag(49184)) {
                playSound(17);
                if (campaignComplete) {
                    setStage(21);
                } else {
                    playSound(17);
                    actionCode = 15;
                    activeMenu = colorTable;
                    setStage(5);
                }
            }
            if (!campaignComplete && hasFlag(65536)) {
                playSound(19);
                activeMenu = backSeq;
                actionCode = 7;
                setStage(5);
            }
        }
        if (mode == 2) {
            drawItem(14, 0);
            drawItem(14, 1);
            // Stars are spaced by the x gap between layout rows 15 and 16 and drawn as offsets
            // from the first star.
            int starSpacing = layoutTable[14][16][2] - layoutTable[14][15][2];
            int starRow = 15;
            int starX = 0;
            for (int star = 0; star < 5; star++) {
                // Once a star index reaches rank, every later star uses row 19. Rank 3 gives three
                // row-15 stars and two row-19 stars.
                if (rank - star - 1 < 0) {
                    starRow = 19;
                }
                drawSpriteEntry(14, layoutTable[14][starRow], starX, 0);
                starX += starSpacing;
            }
            drawTextRow(formatText(89), 14, 2);
            int line = 0;
            for (int stat = 0; stat < 6; stat++) {
                // The stat 2 line is skipped when the level has no threshold, and line does not
                // advance, so the rows below move up.
                if (stat != 2 || stageThresholds[levelIndex - 1] > 0) {
                    drawTextRow(formatText(stat + 83), 14, line + 3);
                    if (stat == 4) {
                        long time = counters[stat];
                        String prefix = "";
                        String hours;
                        // Formats the time as hh:mm:ss, where the hours field is "0" plus the
                        // value. 3725 seconds prints as 01:02:05.
                        if (time / 3600L == 0L) {
                            hours = new StringBuffer().append(prefix).append("00:").toString();
                        } else {
                            hours = new StringBuffer().append(prefix).append("0").append(time / 3600L).append(":").toString();
                        }
                        String minutes;
                        if (time / 60L % 60L < 10L) {
                            minutes = new StringBuffer().append(hours).append("0").append(time / 60L % 60L).append(":").toString();
                        } else {
                            minutes = new StringBuffer().append(hours).append(time / 60L % 60L).append(":").toString();
                        }
                        String full;
                        if (time % 60L < 10L) {
                            full = new StringBuffer().append(minutes).append("0").append(time % 60L).toString();
                        } else {
                            full = new StringBuffer().append(minutes).append(time % 60L).toString();
                        }
                        drawTextRow(full, 14, line + 9);
                    } else if (stat == 2) {
                        if (stageThresholds[levelIndex - 1] > 0) {
                            // The separator is "/" with no spaces when languageIndex is 0, 15 or 16, and
                            // " / " otherwise.
                            drawTextRow(new StringBuffer().append("").append(counters[stat])
                                    .append((languageIndex != 0 && languageIndex != 15 && languageIndex != 16 ? 0 : 1) != 0 ? "/" : " / ")
                                    .append(stageThresholds[levelIndex - 1]).toString(), 14, line + 9);
                        }
                    } else if (stat == 5) {
                        drawTextRow(formatNumber(counters[stat], languageIndex), 14, line + 9);
                    } else {
                        drawTextRow(new StringBuffer().append("").append(counters[stat]).toString(), 14, line + 9);
                    }
                    line++;
                }
            }
        }
    }

    /**
     * The right argument is stored in dialogX and the left one in dialogY. -1 hides a corner, -3
     * shows the animated indicator and 5 prints text id 5. Other values pick an icon in
     * drawSoftKeyIcon.
     */
    public static void setPendingScreens(int rightKey, int leftKey, boolean flag) {
        dialogY = leftKey;
        dialogX = rightKey;
        dirty2 = flag;
    }

    /**
     * The left icon sits at x 3 and the right one at x 205, except id -2 on the right, which sits
     * at 224. Ids not listed use frame 0.
     */
    private static void drawSoftKeyIcon(boolean left, int id) {
        int anchor = 3;
        if (!left) {
            anchor = 205;
        }
        if (id == -2) {
            int iconX = left ? anchor : 224;
            sprites[5].paintAFrame(graphics, 11, 0, iconX, 317, 0);
            return;
        }
        if (id == 2) {
            sprites[5].paintAFrame(graphics, 4, 0, anchor, 317, 0);
            return;
        }
        if (id == 3) {
            sprites[5].paintAFrame(graphics, 1, 0, anchor, 317, 0);
            return;
        }
        if (id == 0) {
            sprites[5].paintAFrame(graphics, 0, 0, anchor, 317, 0);
            return;
        }
        if (id == 82) {
            sprites[5].paintAFrame(graphics, 6, 0, anchor, 317, 0);
            return;
        }
        sprites[5].paintAFrame(graphics, 0, 0, anchor, 317, 0);
    }

    /**
     * Draws nothing until digitSprites[52] is loaded. The left corner is drawn from dialogY and
     * the right corner from dialogX.
     */
    private static void drawOverlays() {
        if (digitSprites != null && digitSprites[52] != null) {
            digitSprites[52].setCurrentPalette(0);
            if (dialogY != -1) {
                if (dialogY == -3) {
                    if (Player2.current.alertNearby(1048576) && !ScriptRunner.stopping) {
                        if (Player2.current.alertNearby(524288)) {
                            // mainSprite is created once and shared by both corners, so its
                            // position comes from whichever side creates it first.
                            if (mainSprite == null) {
                                mainSprite = new Player(sprites[7], 0);
                                mainSprite.setAnimation(2, -1);
                                mainSprite.screenX = 220;
                                mainSprite.screenY = 306;
                            }
                            mainSprite.draw();
                            mainSprite.update(frameDelta);
                        } else {
                            sprites[7].paintAFrame(graphics, 1, 0, 220, 306, 0);
                        }
                    }
                } else if (dialogY == 5) {
                    digitSprites[55].setCurrentPalette(0);
                    // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the text ends at the
                    // corner point.
                    digitSprites[55].drawString(graphics, formatText(dialogY), 237, 317, 40);
                } else {
                    drawSoftKeyIcon(true, dialogY);
                }
            }

            if (dialogX != -1) {
                if (dialogX == -3) {
                    if (Player2.current.alertNearby(1048576) && !ScriptRunner.stopping) {
                        if (Player2.current.alertNearby(524288)) {
                            if (mainSprite == null) {
                                mainSprite = new Player(sprites[7], 0);
                                mainSprite.setAnimation(2, -1);
                                mainSprite.screenX = 226;
                                mainSprite.screenY = 300;
                            }
                            mainSprite.draw();
                            mainSprite.update(frameDelta);
                            return;
                        }

                        sprites[7].paintAFrame(graphics, 1, 0, 226, 300, 0);
                        return;
                    }
                } else if (dialogX == 5) {
                    digitSprites[55].setCurrentPalette(0);
                    digitSprites[55].drawString(graphics, formatText(dialogX), 237, 317, 40);
                    return;
                } else {
                    drawSoftKeyIcon(false, dialogX);
                }
            }
        }
    }

    /**
     * Maps key codes to single bits. '0' to '9' use bits 0 to 9, the negative codes -1 to -8 use
     * bits 10 to 17, '*' uses bit 18 and '#' uses bit 19. Unknown codes give 0 and have no effect.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 42: return 262144;
            case 35: return 524288;
            case -1: return 1024;
            case -2: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -5: return 16384;
            case -6: return 32768;
            case -7: return 65536;
            case -8: return 131072;
            default: return 0;
        }
    }

    /**
     * keysDown is only ORed here, so every press also copies all the bits gathered in keysDown so
     * far into gaugeTarget and flagsB.
     */
    protected final void keyPressed(int keyCode) {
        keysDown |= keyCodeToMask(keyCode);
        gaugeTarget |= keysDown;
        flagsB |= keysDown;
    }

    /**
     * keysRaised builds up as well, so a bit in it keeps clearing that key from flagsB until
     * something else resets keysRaised.
     */
    protected final void keyReleased(int keyCode) {
        keysRaised |= keyCodeToMask(keyCode);
        flagsB &= ~keysRaised;
    }
    private static int[] offsetTable;
    static int animTick2;
    static int[] stateTable;
    public static int menuIndex;
    public static int menuCount;
    private static int holdFrames;
    private static int flagsG;
    private static int comboFlag;
    private static Image buffer;
    static long frameTime;
    private static boolean firstShow;
    private long lastFrameStart;
    private static long lastPaintTime;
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
     * Check if a key is held down now (flagsB is set on press and cleared on release).
     *
     * @param mask key bits to check
     * @return true if any of them is held
     */
    public static boolean isKeyHeld(int mask) {
        return (Util.flagsB & mask) != 0;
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
        // holdFrames -1 means no key is being held; comboFlag and comboCount are left as they are.
        Util.flagsB = 0;
        Util.gaugeTarget = 0;
        Util.activeFlags = 0;
        Util.flagsG = 0;
        Util.keysDown = 0;
        Util.keysRaised = 0;
        Util.holdFrames = -1;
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
        // Frame and offset lookups are both keyed by tileCol then tileRow, so the same pair picks the
        // frame and its offset.
        int n3 = (spriteFrame = e.tile).getAFrameFrame(e.tileCol, e.tileRow);
        int frameWidth = spriteFrame.getFrameWidth(n3);
        int frameHeight = spriteFrame.getFrameHeight(n3);

        int x = spriteFrame.getAFrameOffsetX(e.tileCol, e.tileRow);
        int y = spriteFrame.getAFrameOffsetY(e.tileCol, e.tileRow);
        // Flag bit 0 mirrors horizontally and bit 1 vertically; the offset flips sign, and the
        // frame's edge moves to the far side by subtracting its size.
        if ((e.facing & 0x1) != 0x0) {
            x = -x;
        }
        if ((e.facing & 0x2) != 0x0) {
            y = -y;
        }

        int left = spriteFrame.getFrameLeft(n3);
        int top = spriteFrame.getFrameTop(n3);
        if ((e.facing & 0x1) != 0x0) {
            left = -left - frameWidth;
        }
        if ((e.facing & 0x2) != 0x0) {
            top = -top - frameHeight;
        }

        int rgbData[];
        {
            int frameCount2 = spriteFrame.getCurrentPalette();
            final int flags9 = e.facing;
            Object rgbBuffer = null;
            final SpriteFrame spriteFrame2 = spriteFrame;
            boolean hasKey = false;
            int width = spriteFrame2.getFrameWidth(n3);
            int height = spriteFrame2.getFrameHeight(n3);
            int left3 = spriteFrame2.getFrameLeft(n3);
            int top3 = spriteFrame2.getFrameTop(n3);
            // The buffer is reused when one of the two size tests passes, grown in one dimension
            // if needed, and created at exactly the frame size otherwise.
            if (buffer != null && (buffer.getWidth() >= width || buffer.getHeight() >= height)) {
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
                final int frameCount3 = spriteFrame2.getCurrentPalette();
                spriteFrame2.setCurrentPalette(frameCount2);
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
                    SpriteFrame.viewHeight = 320;
                    SpriteFrame.viewWidth = 240;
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
                spriteFrame2.setCurrentPalette(frameCount3);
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
        int rX = e.screenX + x + left;
        int rY = e.screenY + y + top;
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
    /**
     * Called by the MIDlet on every start. On the first start no sprite is loaded yet; after a
     * pause the image pools of the sprites already loaded are rebuilt.
     */
    static void loadResources() {
        if (digitSprites != null) {
            loadPools();
        }
    }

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
            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length);

            // Old frames are freed before loading so a reload replaces them instead of keeping
            // both.
            if ((digitSprites[i]).images != null) {
                for (int j = 0; j < (digitSprites[i]).moduleCount; j++) {
                    (digitSprites[i]).freeCache(j);
                }
            }
            // The value column of the matching pool2 row is passed with the global pool ID to load
            // the frames.
            SpriteFrame.setPoolSize(poolID + Util.fontPack.length + Util.pool1.length, lookupValue(Util.pool2, i));
            (digitSprites[i]).setPool(poolID + Util.fontPack.length + Util.pool1.length);
        }
        // Levels 0 and 1 take their layers from pool4; levels 2 and 8 from pool5; levels 5 and 7
        // from pool6; any other level loads no layers here. Outside a level (the first start, a
        // pause in the menus) no layers exist yet.
        if (Util.layers == null) {
            return;
        }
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
                SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
                        + Util.pool2.length + Util.guiPack.length);

                if ((Util.layers[i]).images != null) {
                    for (int j = 0; j < (Util.layers[i]).moduleCount; j++) {
                        (Util.layers[i]).freeCache(j);
                    }
                }
                SpriteFrame.setPoolSize(poolID + Util.fontPack.length + Util.pool1.length
                        + Util.pool2.length + Util.guiPack.length, lookupValue(Util.pool4, i));
                (Util.layers[i]).setPool(poolID + Util.fontPack.length + Util.pool1.length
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
                    SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length);
                    if ((Util.layers[i]).images != null) {
                        for (int j = 0; j < (Util.layers[i]).moduleCount; j++) {
                            (Util.layers[i]).freeCache(j);
                        }
                    }
                    SpriteFrame.setPoolSize(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length, lookupValue(Util.pool5, i));
                    (Util.layers[i]).setPool(poolID + Util.fontPack.length + Util.pool1.length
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
                    SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length);
                    if ((Util.layers[i]).images != null) {
                        for (int j = 0; j < (Util.layers[i]).moduleCount; j++) {
                            (Util.layers[i]).freeCache(j);
                        }
                    }
                    SpriteFrame.setPoolSize(poolID + Util.fontPack.length + Util.pool1.length
                            + Util.pool2.length + Util.guiPack.length + Util.pool4.length + Util.pool5.length,
                            lookupValue(Util.pool6, i));
                    (Util.layers[i]).setPool(poolID + Util.fontPack.length + Util.pool1.length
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

            SpriteFrame.freePool(poolID);
        }
        // pool1 is checked for id 0 only, offset by the fontPack length.
        for (int i = 0; i <= 0; i++) {
            poolID = lookupIndex(Util.pool1, (byte) 0);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length).toString();
            SpriteFrame.freePool(poolID + Util.fontPack.length);
        }

        // Each pack is walked with the id range used elsewhere: 50 for pool2, 10 for guiPack, 4
        // for the layer packs.
        for (int i = 0; i < 50; i++) {
            poolID = lookupIndex(Util.pool2, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length).toString();

            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length);
        }

        for (int i = 0; i < 10; i++) {
            poolID = lookupIndex(Util.guiPack, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length).toString();
            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length);
        }

        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.pool4, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length
                    + Util.guiPack.length).toString();
            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
                    + Util.pool2.length + Util.guiPack.length);
        }
        for (int i = 0; i < 4; i++) {
            poolID = lookupIndex(Util.pool5, (byte) i);
            if (poolID == -1) {
                continue;
            }
            (new StringBuffer()).append("++++ free game _poolID :").append(poolID + Util.fontPack.length + Util.pool1.length + Util.pool2.length + Util.guiPack.length + Util.pool4.length).toString();
            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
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
            SpriteFrame.freePool(poolID + Util.fontPack.length + Util.pool1.length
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
    static int[] workValues;
    private static int cheatIndex;
    private static boolean cheatsEnabled;
    private static int fpsFrames;
    private static int fps;
    private static long fpsTime;
    private static Graphics currentGraphics = null;
    /**
     * Target frame period in milliseconds when sleepMode is negative; 62 ms caps the loop at about
     * 16 frames per second.
     */
    private static int frameDelayMs = 62;
    private static int accumulatedTime;
    private static int shakeTimer;
    /**
     * Entries filled by loadStringTable and returned as UTF-8 text by getString2.
     */
    private static byte[][] soundData;

    public final void run() {
        try {
            clearSlots();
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
                    fadeLevel = 0;
                    elapsedTicks = 0;
                    dispatchState(0);
                    effectTimer = 0;
                }

                if (forceRedraw) {
                    Util.clearAllFlags();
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
                    if (hasFlag(cheatCodes[cheatIndex])) {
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
                    } else if (Util.hasActiveFlags()) {
                        cheatIndex = 0;
                    }

                    // Option 0 has its own trigger bit, so the mask loop below starts at index 1.
                    if (hasFlag(0x40000) && cheatsEnabled) {
                        toggleOption(0);
                    }

                    if (hasFlag(0x80000) && cheatsEnabled) {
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
                        if (hasFlag(2)) {
                            cheatMode = 1;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        } else if (hasFlag(8)) {
                            cheatMode = 2;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                        if (hasFlag(0x80)) {
                            cheatMode = 3;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                        if (hasFlag(0x200)) {
                            cheatMode = 4;
                            cheatMessageTimer = 32;
                            cheatMessage = cheatNames[0];
                        }
                    }
                }

                // While a dialog is open, input goes to the dialog and the scene update hook is
                // skipped; the scene resumes in the same frame once updateTransition leaves
                // dialogOpen false.
                if (dialogOpen) {
                    if (menuType == 1 && !inputLocked && hasFlag(3332)) {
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
                    if (hasFlag(49184) && !inputLocked) {
                        int previousGoto = gotoScreen;
                        if (gotoStep == 0) {
                            playSound(19);
                        } else {
                            playSound(17);
                        }
                        if (pendingText != null) {
                            messageText = pendingText;
                            pendingText = null;
                            digitSprites[55].setCurrentPalette(2);
                            currentText = digitSprites[55].prepareText(messageText);
                            digitSprites[55].measure(currentText, null);
                            int spriteCount = SpriteFrame.textHeight;
                        } else {
                            transitionType = 3;
                            inputLocked = true;
                        }
                    }

                    // This input closes a two-choice dialog with gotoStep 2, a value paint()
                    // treats as having no highlighted choice.
                    if (menuType == 1 && messageFlag && !inputLocked && hasFlag(65536)) {
                        inputLocked = true;
                        transitionType = 3;
                        gotoStep = 2;
                        playSound(19);
                    }

                    Util.updateTransition();

                    if (!dialogOpen) {
                        Util.clearAllFlags();
                        dispatchState(1);
                        effectTimer++;
                    }
                } else {
                    dispatchState(1);
                    effectTimer++;
                }

                fadeLevel++;
                elapsedTicks += frameDelta;
                updateAnims();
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
            Util.graphics = g;
            Util canvas = this;

            if (!needsRedraw) {
                boolean redraw = forceRedraw;
            }

            // The dialog is drawn only when needsRedraw or forceRedraw asks for it; otherwise the
            // previous frame stays on screen untouched.
            if (dialogOpen) {
                if (needsRedraw || forceRedraw) {
                    canvas.dispatchState(2);
                    // The frame width scales 240 by cursorCol/300 and is centred: cursorCol 150
                    // gives width 120 drawn from x 60.
                    int width = 240 * cursorCol / 300;
                    drawFrame(Util.graphics, (240 - width) >> 1, 0, width, 320);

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
                            Util.graphics.setColor(0);
                            fillRect(Util.graphics, 0, 0, 240, 320);
                        }

                        int screen = frameTick;
                        if (frameTick == 29 || frameTick == 31) {
                            Util.fillCache(-485486576);
                            Util.tileClipped(Util.graphics, 0, 0, 240, 320);
                        }

                        // rowY comes from layout row 2 when the second choice is selected, else
                        // row 5; the highlight bars are drawn 32 pixels tall starting 16 above it.
                        short rowY = layoutTable[10][gotoStep == 1 ? 2 : 5][3];

                        drawItem(10, 2);
                        drawItem(10, 5);
                        drawItem(10, 0);
                        drawTextEntry(currentText, layoutTable[10][1], textImage);

                        if (gotoStep != 2) {
                            Graphics target = Util.graphics;
                            int barY;
                            fillGradientSpans(21, barY = rowY - 16, 99, 32, 16711680, -65536, 8);
                            fillGradientSpans(120, barY, 98, 32, 16711680, -65536, 4);
                        }

                        drawTextRow(formatText(6), 10, 3);
                        drawTextRow(formatText(7), 10, 4);
                    }

                    // drawOverlays reads dialogY, dialogX and dirty2, so they are temporarily set
                    // for the dialog and then restored; the first argument of setPendingScreens
                    // goes back to dialogX and the second to dialogY.
                    int savedX = dialogY;
                    int savedY = dialogX;
                    boolean savedFlag = dirty2;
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

                if (digitSprites != null && digitSprites[55] != null && digitSprites[55].images != null) {
                    drawFrame(Util.graphics, 0, 0, 240, 320);
                    Util.graphics.setColor(0xFF000000);
                    fillRect(Util.graphics, 0, 0, 120, 20);
                    digitSprites[55].setCurrentPalette(0);
                    digitSprites[55].drawString(Util.graphics, new StringBuffer().append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb).append("K").toString(), 5, 5, 20);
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

                if (digitSprites != null && digitSprites[55] != null && digitSprites[55].images != null) {
                    drawFrame(Util.graphics, 0, 0, 240, 320);
                    Util.graphics.setColor(0xFF000000);
                    fillRect(Util.graphics, 0, 20, 80, 20);
                    digitSprites[55].setCurrentPalette(0);
                    digitSprites[55].drawString(Util.graphics, new StringBuffer().append("FPS = ").append(fps).toString(), 5, 25, 20);
                }
            }

            // The cheat notice stays for cheatMessageTimer paints (32 when set) and is dropped
            // once it reaches zero.
            if (cheatMessage != null) {
                if (cheatMessageTimer <= 0) {
                    cheatMessage = null;
                } else {
                    cheatMessageTimer--;
                    Util.graphics.setColor(0xFF000000);
                    fillRect(Util.graphics, 0, 0, 80, 20);
                    Util.graphics.setColor(-1);
                    digitSprites[55].setCurrentPalette(0);
                    digitSprites[55].drawString(Util.graphics, new StringBuffer().append(cheatMessage).append(" ").append(cheatMode).toString(), 0, 0, 20);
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

    // Cosine lookup for a 256-step circle, using the first-quadrant table
    static int cosFixed(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        int phase;
        // Negative angles are mirrored first, so the result is even in the angle. The table is
        // read at 0..64: phase p gives table[p] up to 64, -table[128-p] below 128, -table[p-128]
        // up to 192 and table[256-p] above, the sign pattern of a cosine on this circle.
        if ((phase = (angle & fullTurn - 1)) <= 64) {
            return cosTable[phase];
        }

        if (phase < halfTurn) {
            final int offset = halfTurn - phase;
            return -cosTable[offset];
        }

        if (phase <= threeQuarterTurn) {
            final int offset = phase - halfTurn;
            return -cosTable[offset];
        }

        final int offset = fullTurn - phase;
        return cosTable[offset];
    }

    /**
     * Returns the 8.8 ratio of cosFixed(64 - angle) to cosFixed(angle), or Integer.MAX_VALUE when
     * the divisor is zero; searchAngle needs this ratio to grow as the angle rises over its range.
     */
    private static int tanFixed(int angle) {
        int cosine;
        if ((cosine = cosFixed(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        return (cosFixed(64 - angle) << 8) / cosine;
    }

    // Binary search for the angle whose tangent matches the target
    private static int searchAngle(int low, int high, int target) {
        int steps = 0;
        // Halves the interval while more than one step remains, about six passes for 0..64, then
        // picks high if its ratio already reaches the target, else low.
        for (steps = 0; low + 1 < high; ) {
            final int mid;
            if (target > tanFixed(mid = (low + high) >> 1)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (target >= tanFixed(high)) {
            return high;
        }
        return low;
    }

    static int atan2Fixed(int x, int y) {
        // Built once on first use: entry i (0..256) is the angle in 0..64 whose ratio from
        // tanFixed is closest to i, i.e. the angle for minor/major side ratio i/256.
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
                    return halfTurn - atanTable[(y << 8) / negX];
                } else {
                    return 64 + atanTable[(negX << 8) / y];
                }
            }
            final int negY = -y;
            if (negX >= negY) {
                return halfTurn + atanTable[(negY << 8) / negX];
            } else {
                return threeQuarterTurn - atanTable[(negX << 8) / negY];
            }
        }
    }

    static int sqrtFixed(int value) {
        // Picks an even shift that brings value into the 64..255 table range, or uses it directly
        // below 256, and shifts the result by half as many bits the other way relative to the >>8
        // case: each two input bits cost one output bit, the scaling of a square root. Value 1000
        // reads entry 250 shifted right by 3; negative input returns 0.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    } else {
                        return sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                } else {
                    return sqrtTable[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                } else {
                    return sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            } else {
                return sqrtTable[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                } else {
                    return sqrtTable[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            } else {
                return sqrtTable[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return sqrtTable[value] >> 4;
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
    /**
     * Data stream
     */
    private static InputStream dataStream;
    /**
     * Chooses how openStream obtains data; open always sets it to 1.
     */
    private static int loadMode;
    /**
     * Byte offset of dataStream from the start of the current part resource; seekBlock compares it
     * with a block's start to decide whether to skip forward or reopen.
     */
    private static int streamPos;
    private static short totalSize;
    /**
     * Absolute byte offsets of the current part's blocks, with one more entry than there are
     * blocks so that block i spans entries i to i+1.
     */
    private static int[] blockOffsets;
    private static short blockCount;
    /**
     * First global block number of each part, in ascending order; part 0 is the base resource and
     * part N is resourceName + "." + N.
     */
    private static short[] blockStarts;
    private static int blockIndex;
    /**
     * Whether string blocks are read through decodeBlock instead of the data stream
     */
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[] inputBuf;
    private static int inputLen;
    /**
     * Range coder state shared with decodeBit: range is renormalized to at least 2^24 after every
     * bit, and code is the position inside it.
     */
    private static long range;
    private static long code;
    private static byte[] outBuf;
    private static int inputPos;
    private static short[] probs;
    /**
     * Bytes consumed by readValue and readInto; readObject adds this count to streamPos because
     * those reads bypass readByte.
     */
    private static int bytesRead = 0;
    static int tempValue;
    static int tempIndex;
    static int tempCount;
    static int tempOffset;

    // Reads a block; compressed blocks are unpacked with an LZMA range decoder.
    private static byte[] decodeBlock(int blockId) {
        // seekBlock leaves the stream just after the flag byte and sets compressed; len counts
        // only the payload that remains.
        int len = seekBlock(blockId);
        byte[] buf = null;
        if (compressed) {
            try {
                InputStream is = dataStream;
                // One spare byte is allocated past the payload and set to 0xFF below, so a final
                // renormalization read one past the data stays inside the array.
                byte[] in = new byte[len + 1];
                readInto(is, in, len);

                // Bytes 5..8 of the 13-byte LZMA header hold the low 32 bits of the unpacked size,
                // little-endian; the dictionary size in bytes 1..4 is never read.
                int outSize = 0;
                for (int i = 0; i < 4; i++)
                    outSize += ((in[i + 5] & 0xFF) << (i << 3));

                // properties byte: (posBits * 5 + lp) * 9 + lc
                int props = in[0] & 0xff;
                // For the common props value 93: posBits = 2, rest = 3, lp = 0, lc = 3.
                int posBits = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;

                // 1846 fixed slots hold the match, rep, length and distance models, then each
                // literal context gets 768 more; with lc=3 and lp=0 that is 1846 + 6144 = 7990
                // entries.
                int n = 1846 + (768 << (lc + lp));

                outBuf = new byte[outSize];
                probs = new short[n];
                int last = outSize;
                int total = 1846 + (768 << (lc + lp));
                short[] probTable = probs;

                // LZMA state machine value 0..11; values below 7 mean the last packet was a
                // literal, and the value selects which model slots are used.
                int state = 0;
                // Set after any match so that the next literal is decoded against the byte rep0
                // back.
                boolean prev_byte = false;
                int prev = 0;
                // The four most recent match distances, most recent first, stored as real
                // distances (1 = the previous byte).
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;

                // With posBits 2 the mask is 3, giving four position contexts for outPos &
                // posStateMask.
                int posStateMask = (1 << posBits) - 1;
                int lpMask = (1 << lp) - 1;

                // Every probability starts at 1024, half of the 11-bit scale 2048, so 0 and 1
                // begin equally likely.
                for (int j = 0; j < total; j++)
                    probTable[j] = 2048 >> 1;

                inputBuf = in;
                inputLen = in.length;
                // Compressed data starts after the 13-byte header; the coder is primed with 5
                // bytes into code and a full 32-bit range.
                inputPos = 13;
                code = 0L;
                range = 0xFFFFFFFFL;
                inputBuf[inputLen - 1] = (byte) 0xFF;
                for (int j = 0; j < 5; j++)
                    code = (code << 8) | (long) (inputBuf[inputPos++] & 0xff);

                // Each pass emits one literal or one match, and the loop stops at the declared
                // size, ignoring any input left over.
                while (outPos < last) {
                    int posState = outPos & posStateMask;
                    // Slot state*16 + posState is the is-match bit; 0 means a literal follows.
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // Chooses a 768-entry literal table from the low lp bits of the position
                        // and the high lc bits of the previous byte; with lc=3, lp=0 and prev=0xA0
                        // the context is 5, so litBase = 1846 + 3840.
                        int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prev & 255) >> (8 - lc)));
                        // State after a literal: 0..3 go to 0, 4..9 drop by 3, and 10..11 drop by
                        // 6.
                        if (state < 4)
                            state = 0;
                        else if (state < 10)
                            state -= 3;
                        else
                            state -= 6;
                        int sym = 1;
                        // Matched literal: the bits of the byte rep0 back steer decoding into the
                        // sub-tables at +256 or +512 until a decoded bit differs, then the plain
                        // tree finishes the byte.
                        if (prev_byte) {
                            byte b = outBuf[outPos - rep0];
                            do {
                                int matchBit = (b >> 7) & 1;
                                b <<= 1;
                                int bit = decodeBit(litBase + ((1 + matchBit) << 8) + sym);
                                sym = (sym << 1) | bit;
                                if (matchBit != bit) {
                                    while (sym < 256) {
                                        sym = (sym << 1) | decodeBit(litBase + sym);
                                    }
                                    break;
                                }
                            } while (sym < 256);
                            prev = sym & 255;
                            prev_byte = false;
                        } else {
                            // Plain 8-bit tree: sym starts at 1 and ends in 256..511, so its low 8
                            // bits are the byte.
                            do {
                                sym = (sym << 1) | decodeBit(litBase + sym);
                            } while (sym < 256);
                            prev = sym & 255;
                        }
                        outBuf[outPos++] = (byte) prev;
                    } else {
                        prev_byte = true;
                        int k;
                        // The is-rep bit at 192+state: 1 reuses a recent distance, 0 reads a new
                        // distance.
                        if (decodeBit(192 + state) == 1) {
                            // The rep-G0 bit at 204 selects rep0 when it is 0, and the rep0-long
                            // bit at 240 then chooses between a one-byte short rep and a full rep
                            // match.
                            if (decodeBit(204 + state) == 0) {
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    // A short rep copies one byte from rep0 and decodes no length;
                                    // state becomes 9 after a literal and 11 after a match.
                                    state = state < 7 ? 9 : 11;
                                    prev = outBuf[outPos - rep0] & 255;
                                    outBuf[outPos++] = (byte) prev;
                                    continue;
                                }
                            } else {
                                // The rep-G1 (216) and rep-G2 (228) bits choose rep1, rep2 or
                                // rep3; the chosen distance moves to rep0 and the ones above it
                                // shift down, keeping the list most-recent-first.
                                int dist;
                                if (decodeBit(216 + state) == 0) {
                                    dist = rep1;
                                } else {
                                    if (decodeBit(228 + state) == 0) {
                                        dist = rep2;
                                    } else {
                                        dist = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = dist;
                            }
                            // Rep matches take their length from the rep-length model at 1332;
                            // state becomes 8 after a literal and 11 after a match.
                            k = decodeDistance(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // For a new match, rep3 drops out of the history and the length is
                            // read from the match-length model at 818 before the distance.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            k = decodeDistance(818, posState);
                            // The distance slot is a 6-bit tree at 432; one of four trees is
                            // chosen by the length index clamped to 3.
                            int slot = decodeBits(432 + ((k < 4 ? k : 3) << 6), 6);
                            // Slots 0..3 are the distance itself; a higher slot supplies a top
                            // pair of bits (10 or 11) followed by numBits more bits. For slot 9,
                            // numBits = 3 and base = 24, so the stored distance lies in 24..31.
                            if (slot >= 4) {
                                int numBits = (slot >> 1) - 1;
                                int base = (2 | (slot & 1)) << numBits;
                                // Slots 4..13 read their low bits in reverse order with adaptive
                                // probabilities near 688, offset by base - slot - 1 so that each
                                // slot has its own tree.
                                if (slot < 14) {
                                    rep0 = base + decodeBitsReverse(base + 688 - slot - 1, numBits);
                                } else {
                                    // From slot 14 up, all but the low 4 bits are direct bits at a
                                    // fixed one-half probability, decoded inline by halving the
                                    // range; slot 14 has numBits 6, giving 2 direct bits and then
                                    // 4 aligned bits.
                                    numBits -= 4;
                                    // Local copies avoid a static field access per bit; they are
                                    // written back before decodeBitsReverse reads range and code.
                                    long r = range;
                                    long code = Util.code;
                                    int pos = 0;
                                    for (; numBits > 0; numBits--) {
                                        r >>= 1;
                                        pos <<= 1;
                                        if (code >= r) {
                                            code -= r;
                                            pos |= 1;
                                        }
                                        if (r < 0x1000000L) {
                                            r <<= 8;
                                            code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                                        }
                                    }
                                    range = r;
                                    Util.code = code;
                                    // The low 4 bits come from the reverse-order align tree at
                                    // 802.
                                    rep0 = base + (pos << 4) + decodeBitsReverse(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            // Distances are stored one less than their real value, so stored 0
                            // becomes 1, the previous byte.
                            rep0++;
                        }
                        // A length index of 0..271 maps to match lengths 2..273.
                        k += 2;
                        // Bytes are copied one at a time so an overlapping match (rep0 smaller
                        // than the length) repeats fresh output; copying also stops at outSize, so
                        // outBuf is never overrun.
                        do {
                            prev = outBuf[outPos - rep0] & 0xff;
                            outBuf[outPos++] = (byte) prev;
                        } while (--k > 0 && outPos < last);
                    }
                }

                // The large decoder tables are dropped before returning, leaving only the output
                // array referenced.
                probs = null;
                inputBuf = null;
                System.gc();

                // readInto counts into bytesRead rather than streamPos, so the stream position is
                // advanced here by the packed length.
                streamPos += len;
                buf = outBuf;
                outBuf = null;
            } catch (Exception e) {
            }
        } else {
            byte[] raw = new byte[len];
            buf = raw;
            readBytes(raw, raw.length);
        }
        return buf;
    }

    /**
     * Reads count+1 little-endian offsets for the current part through readByte, which keeps
     * streamPos in step. The count is the gap to the next part's first block number, or to
     * totalSize for the last part; blockStarts {0,40} with totalSize 100 gives part 1 60 blocks
     * and 61 offsets.
     */
    private static void loadBlockTable() {
        int count;
        if (blockIndex == blockCount - 1) {
            count = totalSize - blockStarts[blockIndex];
        } else {
            count = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
        }
        blockOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            blockOffsets[i] = (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }
    }

    /**
     * Always sets loadMode to 1, and reloads the header only for a new name; the same name keeps
     * the open stream and tables. Header layout: totalSize, blockCount, blockCount first-block
     * numbers (all 16-bit), then part 0's offset table.
     */
    static final void open(String name) {
        loadMode = 1;
        if (resourceName == null || name == null || name.compareTo(resourceName) != 0) {
            releaseStream();
            resourceName = name;
            dataStream = openStream(name);
            totalSize = (short) readShort();
            // Counts and block numbers are held in shorts, so values above 32767 become negative.
            blockStarts = new short[blockCount = (short) readShort()];
            for (int i = 0; i < blockCount; i++) {
                blockStarts[i] = (short) readShort();
            }
            blockIndex = 0;
            loadBlockTable();
        }
    }

    /**
     * In mode 1 the path is looked up through Class.getResourceAsStream; mode 2 and any unlisted
     * mode return null.
     */
    private static InputStream openStream(String path) {
        InputStream resourceAsStream = null;
        if (loadMode == 3) {
            resourceAsStream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (loadMode != 2 && loadMode == 1) {
            Util util = instance;
            resourceAsStream = Util.class.getResourceAsStream(path);
        }
        return resourceAsStream;
    }

    private static void releaseStream() {
        closeStream();
        if (loadMode != 3) {
            int mode = loadMode;
        }
        System.gc();
    }

    /**
     * streamPos is reset because the next stream opened starts at byte 0.
     */
    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        streamPos = 0;
    }

    // Positions the stream at the given block and returns its payload length.
    private static int seekBlock(int offset) {
        // Scans down for the last part whose first block number is not above offset, so
        // blockStarts must be ascending; with {0,40,90} and offset 55 the part is 1, read from
        // resourceName + ".1".
        int part = blockCount - 1;
        while (part >= 0 && blockStarts[part] > offset) {
            part--;
        }
        // On a change of part, part 0 is reopened through open (clearing resourceName forces the
        // header and table to be read again), while other parts start directly with their own
        // offset table.
        if (blockIndex != part) {
            blockIndex = part;
            releaseStream();
            if (blockIndex == 0) {
                String s = resourceName;
                resourceName = null;
                open(s);
            } else {
                dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
                loadBlockTable();
            }
        } else if (dataStream == null) {
            if (blockIndex == 0) {
                String s = resourceName;
                resourceName = null;
                open(s);
            } else {
                dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
            }
        }
        // Index of the block within its part; the offsets are absolute positions in the part's
        // resource, header and table included.
        int i = offset - blockStarts[blockIndex];
        int start = blockOffsets[i];
        int skip = blockOffsets[i + 1] - blockOffsets[i];
        // The stream only moves forward: if it is already past start it is reopened and skipped
        // from 0, otherwise only the gap is skipped (streamPos 100, start 250 skips 150).
        if (streamPos != start) {
            if (streamPos > start) {
                closeStream();
                if (blockIndex == 0) {
                    dataStream = openStream(resourceName);
                } else {
                    dataStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
                }
            } else {
                start -= streamPos;
            }
            skipBytes(start);
        }
        // The first payload byte is a flag; 127 or more marks LZMA data with extraBits = value -
        // 127 (130 gives compressed and 3), and a lower value is stored in extraBits unchanged.
        compressed = false;
        if (skip > 0) {
            extraBits = readByte() & 255;
            if (extraBits >= 127) {
                extraBits -= 127;
                compressed = true;
            }
            // The returned length excludes the flag byte; a zero-length block has no flag byte and
            // counts as uncompressed.
            skip--;
        }
        return skip;
    }

    static final byte[] readBlock(int blockId) {
        return decodeBlock(blockId);
    }

    /**
     * Mode 3 uses InputStream.skip and counts streamPos itself; other modes read into a 256-byte
     * scratch buffer, where readBytes advances streamPos.
     */
    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (loadMode == 3) {
            streamPos += n;
            try {
                while (n > 0) {
                    n = (int) (((long) n) - dataStream.skip((long) n));
                }
            } catch (Exception e) {
            }
        } else {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (n > 256) {
                readBytes(skipBuffer, 256);
                n -= 256;
            }
            if (n > 0) {
                readBytes(skipBuffer, n);
            }
        }
    }

    /**
     * Returns 0 if read throws and passes -1 through at end of stream; streamPos counts every call
     * either way.
     */
    private static int readByte() {
        int b = 0;
        try {
            b = dataStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return b;
    }

    private static int readShort() {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    /**
     * Loops because read may return fewer bytes than asked; streamPos grows by the requested
     * length.
     */
    private static int readBytes(byte[] buf, int len) {
        int off = 0;
        int nLen = len;
        try {
            int n = 0;
            while (nLen > 0) {
                n = dataStream.read(buf, off, nLen);
                nLen -= n;
                off += n;
            }
        } catch (Exception e) {
        }
        streamPos += len;
        return len;
    }

    /**
     * An uncompressed value is parsed straight from dataStream, and its byte count, reset here and
     * gathered by readValue, is added to streamPos afterwards; a compressed one is unpacked by
     * decodeBlock, which seeks again, and parsed from memory.
     */
    private static Object readObject(int blockId) {
        int pos = blockId;
        seekBlock(blockId);
        bytesRead = 0;
        Object value;
        if (compressed) {
            byte[] data = decodeBlock(pos);
            value = readValue(new ByteArrayInputStream(data));
        } else {
            value = readValue(dataStream);
            streamPos += bytesRead;
        }
        return value;
    }

    /**
     * Runs only while soundData is null. It swaps in a stream for name and restores the previous
     * dataStream afterwards. The format is a count byte, then for each entry a length byte and
     * that many bytes, so there are at most 255 entries of up to 255 bytes each.
     */
    private static void loadStringTable(String name) {
        if (soundData == null) {
            InputStream s = dataStream;
            dataStream = openStream(name);
            int count = readByte();
            soundData = new byte[count][];
            for (int i = 0; i < count; i++) {
                int len = readByte();
                soundData[i] = new byte[len];
                readBytes(soundData[i], len);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = s;
        }
    }

    /**
     * Decodes the entry as UTF-8; an index past the end or a decoding failure yields "".
     */
    static String getString2(int index) {
        if (index >= soundData.length) {
            return "";
        }
        try {
            return new String(soundData[index], "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Splits range in proportion to the 11-bit probability of a 0 bit, then moves that probability
     * 1/32 of the way toward the decoded bit. At range 0xFFFFFFFF and prob 1024, bound is
     * 0x7FFFFC00, about half. A byte is shifted in whenever range falls below 2^24.
     */
    private static int decodeBit(int prob_idx) {
        long bound = (range >> 11) * probs[prob_idx];
        if (code < bound) {
            range = bound;
            probs[prob_idx] = (short) (probs[prob_idx] + (((2048 - probs[prob_idx]) >> 5) & 0xffff));
            if (range < 0x1000000) {
                code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                range <<= 8;
            }
            return 0;
        } else {
            range -= bound;
            code -= bound;
            probs[prob_idx] = (short) (probs[prob_idx] - (((probs[prob_idx]) >> 5) & 0xffff));
            if (range < 0x1000000) {
                code = (code << 8) | (long) (inputBuf[inputPos++] & 255);
                range <<= 8;
            }
            return 1;
        }
    }

    /**
     * Bit tree read most significant bit first: j walks from 1 to the range 2^n..2^(n+1)-1, and
     * subtracting 2^n leaves the value, so 3 bits give 0..7.
     */
    private static int decodeBits(int base, int numBits) {
        int j = 1;
        for (int i = numBits; i > 0; i--) {
            j = ((j << 1) + decodeBit(base + j));
        }
        return j - (1 << numBits);
    }

    /**
     * Decodes a length index. The choice bit at base picks a 3-bit tree per posState at base+2
     * (0..7); the choice bit at base+1 picks a 3-bit tree at base+130 (8..15); otherwise an 8-bit
     * tree at base+258 gives 16..271.
     */
    private static int decodeDistance(int base, int posMask) {
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (posMask << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (posMask << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }

    /**
     * Reads least significant bit first: bit i goes to bit i of the result while j walks the tree,
     * so bits 1,0,1,1 give 13.
     */
    private static int decodeBitsReverse(int base, int numBits) {
        int j = 1;
        int c = 0;
        for (int i = 0; i < numBits; i++) {
            int b = decodeBit(base + j);
            j = (j << 1) + b;
            c |= b << i;
        }
        return c;
    }

    /**
     * Each component must be in 0..255, or it spills into its neighbour's bits.
     */
    private static void setColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }

    // Sets the colour of the shared screen graphics.
    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    // Script commands 3 and 4: while Entity.saveInput is set, Entity.readInput samples the keys
    // with activeFlags and flagsB emptied, so the player gets no input.
    static void disableControls() {
        Entity.saveInput = true;
    }

    static void enableControls() {
        Entity.saveInput = false;
    }

    // HUD delay: the player's weapon HUD is drawn only while it is not positive.
    static int cooldown;

    // A script's stage change (command 108): the level, relative to levelBase + 1, and where and
    // facing which way the player enters it.
    static int nextLevel;
    static int levelBase;
    static int spawnX;
    static int spawnY;
    static int spawnDir;
    static int transitionTimer;
    // Set by a script when its scene is played out (global action 17).
    static boolean sceneComplete;
    // Script variables (command 104): selectVariable picks one, setVariable stores into it.
    static short[] scriptVariables = new short[256];
    private static int selectedVariable;

    static int levelIndex(int base, int offset) {
        return base + offset;
    }

    static void selectVariable(short index) {
        selectedVariable = index;
    }

    static void setVariable(short value) {
        scriptVariables[selectedVariable] = value;
    }

    // Debug report for an object dropped from the full visible list; like the other debug
    // messages of this class, the text is built but not printed.
    static void reportOverflow() {
        new StringBuffer().append("visible list full, object dropped").toString();
    }

    static final int clipLeft(Graphics g) {
        return g.getClipX();
    }

    static final int clipTop(Graphics g) {
        return g.getClipY();
    }

    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Only replaces the clip rectangle; nothing is drawn.
     */
    static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static final boolean isValid(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static final void drawRoundRect(Graphics g, int x, int y, int width, int height) {
        g.drawRoundRect(x, y, width, height, 13, 13);
    }

    static final void fillRoundRect(Graphics g, int x, int y, int width, int height) {
        g.fillRoundRect(x, y, width, height, 13, 13);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Clamps the source rectangle to the image, then draws on the shared static graphics with
     * anchor 20 (TOP|LEFT); srcX -5 with width 20 becomes srcX 0 with width 15.
     */
    static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        if (srcX < 0) {
            width += srcX;
            srcX = 0;
        }
        // If the region reaches or passes the right edge, width is cut so that srcX + width equals
        // the image width.
        if (srcX + width >= image.getWidth()) {
            width += image.getWidth() - (width + srcX);
        }
        if (srcY < 0) {
            height += srcY;
            srcY = 0;
        }
        if (srcY + height >= image.getHeight()) {
            height += image.getHeight() - (height + srcY);
        }
        // A region left empty by clamping is skipped, and drawing exceptions are ignored.
        if (height > 0 && width > 0) {
            try {
                graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Outlines the edges and then fills the triangle in the current color.
     */
    static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(g, x1, y1, x2, y2);
        drawLine(g, x1, y1, x3, y3);
        drawLine(g, x3, y3, x2, y2);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(Graphics g, int[] rgb, int scan, int x, int y, int width, int height, boolean processAlpha) {
        drawRgb(g, rgb, scan, x, y, width, height, processAlpha, 0);
    }

    static final void drawRgb(Graphics g, int[] rgb, int scan, int x, int y, int width, int height, boolean processAlpha, int transform) {
        // A nonzero transform passes the pixels through SpriteFrame.transformRgb; bit 4 changes
        // which dimensions it receives and which are used for drawing afterwards.
        if (transform != 0) {
            int tmp = 0;
            if ((transform & 4) != 0) {
                tmp = width;
                width = height;
                height = scan;
                scan = width;
            }
            rgb = SpriteFrame.transformRgb(rgb, width, height, transform);
            if ((transform & 4) != 0) {
                height = tmp;
            }
        }
        // Drawing to currentGraphics is bounded by the screen size, any other target by the
        // bottom-right corner of its clip area.
        if (g == currentGraphics) {
            drawRgbClipped(g, screenWidth, screenHeight, rgb, scan, 0 % scan, 0 / scan, x, y, width, height, processAlpha);
        } else {
            drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgb, scan, 0 % scan, 0 / scan, x, y, width, height, processAlpha);
        }
    }

    /**
     * Removes g's translation so the bounds checks work in device coordinates, and restores it on
     * every exit.
     */
    private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgbData, int scanlength, int rgbOffset, int toffset, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int x2 = x + translateX;
        int y2 = y + translateY;
        int offset = rgbOffset + (toffset * scanlength);
        Graphics graphics2 = currentGraphics;
        // A rectangle lying entirely outside 0..maxX or 0..maxY draws nothing.
        if (x2 >= maxX || x2 + width <= 0 || y2 >= maxY || y2 + height <= 0) {
            g.translate(translateX, translateY);
            return;
        }
        // Uses the clip of the static graphics, not g, and draws nothing when that clip lies fully
        // outside the bounds.
        int clipX = Util.graphics.getClipX();
        int clipY = Util.graphics.getClipY();
        int clipWidth = Util.graphics.getClipWidth();
        int clipHeight = Util.graphics.getClipHeight();
        if (clipX >= maxX || clipX + clipWidth <= 0 || clipY >= maxY || clipY + clipHeight <= 0) {
            g.translate(translateX, translateY);
            return;
        }
        // Left and top overhang is trimmed by advancing offset into rgbData: x2 = -10 with width
        // 50 gives offset +10, width 40 and x2 0; the top trims whole rows of scanlength.
        if (x2 <= 0) {
            offset -= x2;
            width += x2;
            x2 = 0;
        }
        if (x2 + width >= maxX) {
            width = maxX - x2;
        }
        if (y2 + height >= maxY) {
            height = maxY - y2;
        }
        if (y2 <= 0) {
            offset -= y2 * scanlength;
            height += y2;
            y2 = 0;
        }
        g.drawRGB(rgbData, offset, scanlength, x2, y2, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    private static void getImageRgb(Image image, int[] rgb, int scan, int width, int height) {
        image.getRGB(rgb, 0, scan, 0, 0, width, height);
    }

    /**
     * Write helpers store little-endian values and return the next free index so that calls can be
     * chained.
     */
    private static int writeByte(byte[] buf, int pos, byte val) {
        int next = pos + 1;
        buf[pos] = val;
        return next;
    }

    private static int writeShort(byte[] buf, int pos, short val) {
        buf[pos++] = (byte) val;
        buf[pos++] = (byte) (val >>> 8);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int i) {
        buf[pos++] = (byte) i;
        buf[pos++] = (byte) (i >>> 8);
        buf[pos++] = (byte) (i >>> 16);
        buf[pos++] = (byte) (i >> 24);
        return pos;
    }

    /**
     * Little-endian signed 16-bit: bytes FF 7F give 32767 and 00 80 give -32768.
     */
    static short readShortAt(byte[] buf, int pos) {
        int pos2 = pos + 1;
        int result = (buf[pos] & 255) | ((buf[pos2] & 255) << 8);
        return (short) result;
    }

    static int readIntAt(byte[] buf, int pos) {
        return (((buf[pos] & 255) | ((buf[pos + 1] & 255) << 8)) | ((buf[pos + 2] & 255) << 16)) | ((buf[pos + 3] & 255) << 24);
    }

    // Header byte: high nibble selects element width or nesting, bit 3 a 16-bit count, low bits the array type.
    private static Object readValue(InputStream in) {
        // Any exception while parsing returns null, since result is set only once a case has
        // finished.
        Object result = null;
        try {
            int header = readUnsignedByte(in);
            int width = header >> 4;
            int type = header & 7;
            // Header 0x12 gives width 1 and type 2 with a one-byte count, so an int[] filled from
            // signed 16-bit values; header 0x2B sets bit 3, so the count is 16-bit and type 3
            // builds int[count][].
            int count = (header & 8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);
            switch (type) {
                case 0: {
                    byte[] bArr = new byte[count];
                    for (int i3 = 0; i3 < count; i3++) {
                        bArr[i3] = (byte) readUnsignedByte(in);
                    }
                    result = bArr;
                    break;
                }
                case 1: {
                    short[] sArr = new short[count];
                    if (width == 0) {
                        for (int i4 = 0; i4 < count; i4++) {
                            // Width-0 values are sign-extended bytes, so 0xFF is stored as -1.
                            sArr[i4] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i4 = 0; i4 < count; i4++) {
                            sArr[i4] = (short) readUnsignedShort(in);
                        }
                    }
                    result = sArr;
                    break;
                }
                case 2: {
                    int[] iArr = new int[count];
                    if (width == 0) {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = (byte) readUnsignedByte(in);
                        }
                    } else if (width == 1) {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i5 = 0; i5 < count; i5++) {
                            iArr[i5] = readInt(in);
                        }
                    }
                    result = iArr;
                    break;
                }
                // Types 3..7 build nested arrays: type & 3 picks byte (0), short (1) or int (2,
                // 3), and width 2 gives 2-D while other widths give 3-D. Each element is parsed
                // recursively with its own header, so an element of the wrong array type throws
                // ArrayStoreException and the whole value becomes null.
                default: {
                    Object[] objArr;
                    switch (type & 3) {
                        case 0:
                            if (width == 2) {
                                objArr = new byte[count][];
                                break;
                            }
                            objArr = new byte[count][][];
                            break;
                        case 1:
                            if (width == 2) {
                                objArr = new short[count][];
                                break;
                            }
                            objArr = new short[count][][];
                            break;
                        default:
                            if (width == 2) {
                                objArr = new int[count][];
                                break;
                            }
                            objArr = new int[count][][];
                            break;
                    }
                    for (int i6 = 0; i6 < count; i6++) {
                        objArr[i6] = readValue(in);
                    }
                    result = objArr;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only successful reads are counted; end of stream returns -1 without counting.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int read = in.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (((readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8)) | ((readUnsignedByte(in) & 255) << 16)) | ((readUnsignedByte(in) & 255) << 24);
    }

    /**
     * Works like readBytes on any stream, but advances bytesRead instead of streamPos.
     */
    private static int readInto(InputStream in, byte[] buf, int len) {
        int off = 0;
        int nLen = len;
        try {
            int n = 0;
            while (nLen > 0) {
                n = in.read(buf, off, nLen);
                nLen -= n;
                off += n;
            }
        } catch (Exception e) {
        }
        bytesRead = bytesRead + len;
        return len;
    }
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
		drawFrame(g, left, top, w, h);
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
		drawFrame(g, clx, cly, clw, clh);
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
		drawTransparent = true;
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
			drawTransparent = true;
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
		int[] b = SpriteFrame.tempBuffer((int[]) null);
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
		drawTransparent = alph;
		lastWidth = w;
		lastHeight = h;
		scaledWidth = w;
		scaledHeight = h;
		// With effect 9, 10, 12 or 14 on, the pixels are first transformed by SpriteFrame.
		// Transform bit 4 swaps the axes, so width and height are exchanged before the call.
		if ((effectFlags & ((1 << 14) | (1 << 12) | (1 << 10) | (1 << 9))) != 0) {
			if ((transf & 4) != 0) {
				lastWidth = h;
				lastHeight = w;
				w = lastWidth;
				h = lastHeight;
			}
			pixels = SpriteFrame.transformRgb(pixels, w, h, transf);
		}
		buffer = SpriteFrame.tempBuffer(pixels);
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
					lastWidth = h;
					lastHeight = w;
					w = lastWidth;
					h = lastHeight;
				}
				pixels = SpriteFrame.transformRgb(pixels, w, h, param);
				buffer = SpriteFrame.tempBuffer(pixels);
			}
			// Scale factors are percentages, rounded up: w=7 at 150 gives 1050/100 = 10 remainder
			// 50, so 11.
			int dw = w * px / 100 + ((w * px) % 100 != 0 ? 1 : 0);
			int dh = h * py / 100 + ((h * py) % 100 != 0 ? 1 : 0);
			scaledWidth = dw;
			scaledHeight = dh;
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

	// state of the last indexed image draw
	/**
	 * Set by renderPixels and drawIndexedImage to their alph/transparent argument, then forced
	 * true by applyAlpha, and by applyTint when the tint colour is not fully opaque.
	 */
	static boolean drawTransparent;
	/**
	 * After drawIndexedImage (and renderPixels) these hold the source size, swapped when transform bit 4 is set;
	 * scaledWidth and scaledHeight hold the unclipped output size, equal to the source size unless
	 * the scale effect ran.
	 */
	static int lastWidth;
	static int lastHeight;
	static int scaledWidth;
	static int scaledHeight;

	/**
	 * The data array holds one unsigned palette index per pixel, row by row. Returns null after
	 * the scale effect, when clipping leaves nothing, or when no pixel effect applies; only the
	 * alpha (0x1000) and color (0x4000) effects return an expanded pixel array.
	 */
	static final int[] drawIndexedImage(Graphics g, byte[] data, int[] palette, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag) {
		drawTransparent = transparent;
		lastWidth = width;
		lastHeight = height;
		scaledWidth = width;
		scaledHeight = height;

		if((effectFlags & 0x5600) != 0) {
			// a rotation swaps the dimensions
			if((transform & 4) != 0) {
				lastWidth = height;
				lastHeight = width;
				width = lastWidth;
				height = lastHeight;
			}
			data = SpriteFrame.transformPixels(data, width, height, transform);
		}

		int[] buffer = SpriteFrame.tempBuffer(null);

		if((effectFlags & 0x2000) != 0) {
			// scaled drawing, scale given in percent
			boolean sourceAlpha = resolveFlag(alphaFlag, cachedRows[13][0]);
			int scaleX = getScaleX();
			int scaleY = getScaleY();
			int alpha = cachedRows[13][2];
			int mirror = transform;
			int bufferPos = 0;
			// Bit 0 is the mirror, done below by reading columns in reverse; the other bits go to
			// transformPixels. With bit 4 set the whole transform, mirror bit included, goes there
			// and no mirroring is done here.
			int rotation = mirror & ~1;

			if((mirror & 4) != 0) {
				rotation = mirror;
				mirror = 0;
			}

			if(rotation != 0) {
				if((rotation & 4) != 0) {
					lastWidth = height;
					lastHeight = width;
					width = lastWidth;
					height = lastHeight;
				}
				data = SpriteFrame.transformPixels(data, width, height, rotation);
				buffer = SpriteFrame.tempBuffer(null);
			}

			// Rounds up: width 10 at 33 percent gives 330/100 = 3 remainder 30, so 4 columns; at
			// 150 percent exactly 15.
			int dstWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
			int dstHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
			scaledWidth = dstWidth;
			scaledHeight = dstHeight;

			// A zero or negative scale yields no columns or rows, and nothing is drawn.
			if(dstWidth > 0 && dstHeight > 0) {
				// 8.8 fixed point source steps
				int stepX = (width << 8) / dstWidth;
				// Source pixels per output pixel in 8.8: 10 columns over 4 give (10<<8)/4 = 640,
				// i.e. 2.5, so output column c reads source column c*640>>8.
				int stepY = (height << 8) / dstHeight;

				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();

				// fullWidth keeps the unclipped width for the mirrored column math; startCol and
				// endCol bound the visible output columns, startRow is the first visible row.
				int fullWidth = dstWidth;
				int startCol = 0;
				int endCol = dstWidth;
				int startRow = 0;

				// clipping !
				if(x < clipX) {
					// Example: x = -5, clipX 0, 20 columns leaves 15 columns starting at output
					// column 5, drawn at x 0.
					dstWidth -= clipX - x;
					if(dstWidth <= 0) {
						return null;
					}
					startCol = clipX - x;
					x = clipX;
				}
				if(y < clipY) {
					dstHeight -= clipY - y;
					if(dstHeight <= 0) {
						return null;
					}
					startRow = clipY - y;
					y = clipY;
				}
				if(x + dstWidth > clipX + clipWidth) {
					dstWidth = clipX + clipWidth - x;
					if(dstWidth <= 0) {
						return null;
					}
					endCol = startCol + dstWidth;
				}
				if(y + dstHeight > clipY + clipHeight) {
					dstHeight = clipY + clipHeight - y;
					if(dstHeight <= 0) {
						return null;
					}
				}

				// number of rows the buffer can hold
				int chunkRows = buffer.length / dstWidth;
				// The buffer holds chunkRows whole output rows per blit, e.g. 4096 entries over 15
				// columns give 273; if it cannot hold one row nothing is drawn.
				if(chunkRows <= 0) {
					return null;
				}

				int rowsLeft = chunkRows;
				int drawY = y;

				if(alpha < 0) {
					// fill the buffer backwards and draw from bottom to top
					int chunkSize = chunkRows * dstWidth;
					int srcX;
					int srcStep;
					if((mirror & 1) != 0) {
						// Columns fill each buffer row from its right end: unmirrored from the
						// last visible source column walking left, mirrored from the matching
						// column on the other side walking right.
						srcX = (fullWidth - endCol) * stepX;
						srcStep = stepX;
					} else {
						srcX = (endCol - 1) * stepX;
						srcStep = -stepX;
					}

					// The first blit takes the leftover bottom rows: 10 rows with chunkRows 4
					// leave 2, drawn at y + 8, then chunks of 4 move upward via chunkY.
					int rows = dstHeight - dstHeight / chunkRows * chunkRows;
					if(rows == 0) {
						rows = chunkRows;
					}
					int chunkHeight = rows;
					int pos = rows * dstWidth;
					int chunkY = y + dstHeight - rows;
					int row = dstHeight;
					// srcY starts one row below the last visible one and steps back before each
					// row; src packs row offset and column into one 8.8 value, so src >> 8 is the
					// data index.
					int srcY = (dstHeight + startRow) * stepY;

					while(--row >= 0) {
						srcY -= stepY;
						int src = ((srcY >> 8) * width << 8) + srcX;
						int col = endCol;
						while(--col >= startCol) {
							pos--;
							buffer[pos] = palette[data[src >> 8] & 0xff];
							src += srcStep;
						}
						if(--rows == 0) {
							// This path passes the caller's transparent flag, whereas the forward
							// paths always pass true.
							drawRgb(g, buffer, dstWidth, x, chunkY, dstWidth, chunkHeight, transparent);
							chunkHeight = chunkRows;
							chunkY -= chunkRows;
							rows = chunkRows;
							pos = chunkSize;
						}
					}
				} else {
					int srcStart;
					int srcStep;
					if((mirror & 1) != 0) {
						srcStart = (fullWidth - startCol - 1) * stepX;
						srcStep = -stepX;
					} else {
						srcStart = startCol * stepX;
						srcStep = stepX;
					}

					if(!sourceAlpha && !transparent) {
						// constant alpha
						int alphaBits = (alpha & 0xff) << 24;
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								// The effect alpha replaces the palette's own alpha byte.
								buffer[bufferPos++] = alphaBits | palette[data[line + (src >> 8)] & 0xff] & 0xffffff;
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					} else if(!sourceAlpha && transparent) {
						// constant alpha, magenta and black are transparent
						int alphaBits = (alpha & 0xff) << 24;
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								int color = palette[data[line + (src >> 8)] & 0xff] & 0xffffff;
								// Pure magenta and black, ignoring the palette alpha byte, become
								// fully clear pixels.
								if(color != 0xff00ff && color != 0) {
									buffer[bufferPos++] = alphaBits | color;
								} else {
									buffer[bufferPos++] = 0;
								}
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					} else {
						// palette alpha scaled by the effect alpha
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								int index = line + (src >> 8);
								// Palette alpha times effect alpha over 256: 255 with alpha 128
								// gives 127.
								int pixelAlpha = ((palette[data[index] & 0xff] >>> 24) * alpha >> 8 & 0xff) << 24;
								buffer[bufferPos++] = pixelAlpha | palette[data[index] & 0xff] & 0xffffff;
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					}

					// remaining rows
					if(rowsLeft != chunkRows) {
						// rowsLeft counts down once per row, so chunkRows - rowsLeft rows are
						// still buffered at drawY.
						drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows - rowsLeft, true);
					}
				}
				return null;
			}
			return null;
		}

		// Bit 0x10000 suppresses both remaining effects. Alpha takes priority; the color effect
		// runs only when none of 0x20, 0x40, 0x80, 0x100, 0x200 or 0x400 is set.
		if((effectFlags & 0x10000) == 0) {
			if((effectFlags & 0x1000) != 0) {
				boolean sourceAlpha = resolveFlag(alphaFlag, cachedRows[12][0]);
				int alpha = cachedRows[12][1];
				return applyAlpha(expandPalette(data, palette, buffer), buffer, width * height, alpha, transparent, sourceAlpha);
			}
			if((effectFlags & 0x200) == 0 && (effectFlags & 0x400) == 0 && (effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0
					&& (effectFlags & 0x100) == 0) {
				if((effectFlags & 0x4000) != 0) {
					int param = cachedRows[14][0];
					return applyTint(expandPalette(data, palette, buffer), buffer, width * height, param);
				}
			}
		}
		return null;
	}

	// converts palette indices to colors
	private static final int[] expandPalette(byte[] data, int[] palette, int[] buffer) {
		// Writes one color per index, so the returned array must be at least data.length long; &
		// 0xff reads each byte as 0..255, so the palette needs an entry for every index used.
		int[] pixels = SpriteFrame.tempBuffer(buffer);
		for(int i = data.length; --i >= 0;) {
			pixels[i] = palette[data[i] & 0xff];
		}
		return pixels;
	}
	
	/**
	 * Draws one solid line per column (dir 4, 8) or row (dir 16, 32), interpolating only the RGB
	 * bytes of col1 to col2; other dir values draw nothing. An extent of 1 along the gradient
	 * makes p zero and the division throws ArithmeticException.
	 */
	public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int col1, int col2, int dir) {
		int col1r = (col1 >> 16) & 0xff;
		int col1g = (col1 >>  8) & 0xff;
		int col1b =  col1        & 0xff;

		int col2r = (col2 >> 16) & 0xff;
		int col2g = (col2 >>  8) & 0xff;
		int col2b =  col2        & 0xff;

		int difr = col2r -= col1r;
		int difg = col2g -= col1g;
		int difb = col2b -= col1b;

		int x1 = x + width - 1;
		int y1 = y + height - 1;

		int lr = col1r << 16;
		int lg = col1g << 16;
		int lb = col1b << 16;

		switch(dir) {

		// une vers la gauche
		case 4:
			// Example: red 0 to 255 over 256 columns gives p 255 and stepR (255<<16)/255 = 65536,
			// one red level per column. Starting at x1 puts col1 on the right edge. p and the
			// steps declared here stay in scope for later cases, which reassign them.
			int p = x1 - x;
			int stepR = (difr << 16) / p;
			int stepG = (difg << 16) / p;
			int stepB = (difb << 16) / p;
			for(int i=x1; i>=x; --i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, i, y, i, y1);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers la droite
		case 8:
			p = x1 - x;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=x; i<=x1; ++i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, i, y, i, y1);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers le haut
		case 16:
			p = y1 - y;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=y1; i>=y; --i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, x, i, x1, i);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers le bas
		case 32:
			p = y1 - y;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=y; i<=y1; ++i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, x, i, x1, i);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		}
	}
	
	/**
	 * Like fillGradientRect but with alpha, writing the colors into one buffer and blitting it
	 * with drawRgbBlock. minSize is the extent along the gradient, maxSize across it; a minSize of
	 * 1 makes divisor zero.
	 */
	private static void fillGradientSpans(int x, int y, int width, int height, int col1, int col2, int dir) {

		int minSize;
		int maxSize;

		if(dir == 16 || dir == 32) {
			minSize = height;
			maxSize = width;
		} else {
			minSize = width;
			maxSize = height;
		}

		// on intervi le sens
		if(dir == 4 || dir == 16) {
			// Directions 4 and 16 swap the end colors so the gradient runs the other way.
			int tmp = col1;
			col1 = col2;
			col2 = tmp;
		}

		int[] buffer = SpriteFrame.tempBuffer((int[]) null);
		// The buffer needs minSize entries per span, so chunckSize is the smaller of maxSize and
		// buffer.length / minSize.
		int chunckSize = maxSize < buffer.length / minSize?maxSize:buffer.length / minSize;

		int col1a = col1 >>> 24;
		int col1r = (col1 >> 16) & 0xff;
		int col1g = (col1 >>  8) & 0xff;
		int col1b =  col1        & 0xff;

		int col2a = col2 >>> 24;
		int col2r = (col2 >> 16) & 0xff;
		int col2g = (col2 >>  8) & 0xff;
		int col2b =  col2        & 0xff;

		int divisor = minSize - 1;
		int dif1 = (col2a - col1a << 16) / divisor;
		int dif2 = (col2r - col1r << 16) / divisor;
		int dif3 = (col2g - col1g << 16) / divisor;
		int dif4 = (col2b - col1b << 16) / divisor;

		int pos = 0;

		int gradm1a = col1a << 16;
		int gradm1r = col1r << 16;
		int gradm1g = col1g << 16;
		int gradm1b = col1b << 16;

		int[] buffer2 = buffer;
		// counter buffer line by line
		int bufferStep = 1;
		// For 16 and 32 each step writes chunckSize consecutive entries: minSize rows of
		// chunckSize columns, one color per row. For 4 and 8 each step writes down a column with
		// stride width and bufferPadding returns to the next column's top: chunckSize rows of
		// width columns.
		int bufferPadding = 0;
		
		if(dir == 4 || dir == 8) {
			bufferStep = width;
			bufferPadding = -width * chunckSize + 1;
		}

		for(int i=0; i<minSize; ++i) {

			for(int j=chunckSize; --j>=0;) {
				buffer2[pos] = col1;
				pos += bufferStep;
			}

			gradm1a += dif1;
			gradm1r += dif2;
			gradm1g += dif3;
			gradm1b += dif4;

			// Bits 16 to 23 of each accumulator move into the alpha, red, green and blue bytes.
			// Each color is written before it advances, so the first span gets col1 exactly.
			col1 = (gradm1a << 8) & 0xff000000 |(gradm1r & 0xff0000) | ((gradm1g >> 8) & 0xff00) | ((gradm1b >> 16) & 0xff);

			pos += bufferPadding;
		}

		// draw the buffer chunk by chunk

		if(dir == 4 ||dir == 8) {
			// top to bottom
			for(int y1 = height; y1 > 0; y1 -= chunckSize) {
				// Every strip looks the same, so the one buffer is blitted again at each step, the
				// last strip cut to what remains.
				int dh = chunckSize < y1?chunckSize:y1;
				drawRgb(graphics, buffer, width, x, y, width, dh, true, 0);
				y += chunckSize;
			}
		} else {
			if(dir == 16 || dir == 32) {
				// left to right
				for(int x1 = width; x1 > 0; x1 -= chunckSize) {
					int dw = chunckSize < x1?chunckSize:x1;
					drawRgb(graphics, buffer, chunckSize, x, y, dw, height, true, 0);
					x += chunckSize;
				}
			}
		}
	}
	

	public final void addCommand(Command cmd) {
		super.addCommand(cmd);
	}

	/**
	 * Pointer events are accepted and ignored.
	 */
	protected final void pointerDragged(int px, int py) {
	}

	protected final void pointerPressed(int px, int py) {
	}

	protected final void pointerReleased(int px, int py) {
	}
	
	/**
	 * Draws an antialiased line of color rgb with alpha running from a1 to a2, stepping along the
	 * longer axis and splitting coverage between two pixels across it. rgb's top byte is ORed over
	 * the computed alpha, so it must be zero for the alpha to show.
	 */
	private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int rgb, int a1, int a2) {

		if((x1 - x0 < 0?-(x1 - x0):x1 - x0) > (y1 - y0 < 0?-(y1 - y0):y1 - y0)) {

			// left to right if necessary
			if(x1 < x0) {
				// Swapping both ends and both alphas keeps the line and its alpha ramp while x
				// increases.
				int tmp = x0;
				x0 = x1;
				x1 = tmp;

				tmp = y0;
				y0 = y1;
				y1 = tmp;

				tmp = a1;
				a1 = a2;
				a2 = tmp;
			}

			int dx = x1 -x0;
			int dy = y1 - y0;

			int dydx = 0;
			if(dx != 0) {
				// Slope in 16.16: dx 10, dy 5 give 32768, half a row per column.
				dydx = (dy << 16) / dx;
			}

			int bx = x0;
			int by = y0 << 16;

			by += dydx;


			int daydx = 0;
			if(dx != 0) {
				daydx = ((a2 - a1) << 16) / dx;
			}

			int ba = a1 << 16;


			int[] buffer = SpriteFrame.tempBuffer((int[]) null);

			boolean drawGrad = false;

			// clipping !
			int xmin = bx > g.getClipX()?bx:g.getClipX();
			// xmax is exclusive, so column x1 itself is never drawn.
			int xmax = x1 < g.getClipX() + g.getClipWidth()?x1:g.getClipX() + g.getClipWidth();

			// bx becomes the number of columns skipped by the left clip, and the y and alpha
			// accumulators advance by that many steps.
			bx = xmin - bx;

			by += dydx * bx;
			ba += daydx * bx;

			// clipping again
			int ymin = g.getClipY();
			int ymax = g.getClipY() +g.getClipHeight();


			for(int x=xmin; x<xmax; ++x) {
				int inty = by >> 16;

				if(inty >= ymin && inty < ymax) {
					drawGrad = true;
					int percent = by & 65535;
					int percent2 = 65535 - percent;

					// The fraction of by splits alpha between row inty and the next: fraction
					// 0x4000 at alpha 255 gives top byte 190 above ((0xBFFF>>8)*(255<<16)) and 63
					// below ((0x40)*(255<<16)).
					buffer[0] = (percent2 >> 8) * ba & 0xff000000 | rgb;
					buffer[1] = (percent >> 8) * ba & 0xff000000 | rgb;

					drawRgb(g, buffer, 1, x, inty, 1, 2, true, 0);

					by += dydx;
					ba += daydx;
				} else {
					by += dydx;
					ba += daydx;

					// A straight line leaves the clip band only once, so the first row outside
					// after drawing ends the loop.
					if(drawGrad) {
						break;
					}
				}
			}
		} else {

			// top to bottom if necessary
			if(y1 < y0) {
				int tmp = x0;
				x0 = x1;
				x1 = tmp;

				tmp = y0;
				y0 = y1;
				y1 = tmp;

				tmp = a1;
				a1 = a2;
				a2 = tmp;
			}

			int dx = x1 -x0;
			int dy = y1 - y0;

			int dxdy = 0;
			if(dy != 0) {
				dxdy = (dx << 16) / dy;
			}

			int by = y0;
			int bx = x0 << 16;

			bx += dxdy;

			int dadx = 0;
			if(dy != 0) {
				dadx = ((a2 - a1) << 16) / dy;
			}

			int ba = a1 << 16;

			boolean drawGrad = false;

			int[] buffer = SpriteFrame.scratch;

			// clipping !
			int ymin = by > g.getClipY()?by:g.getClipY();
			int ymax = y1 < g.getClipY() + g.getClipHeight()?y1:g.getClipY() + g.getClipHeight();

			by = ymin - by;

			bx += dxdy * by;
			ba += dadx * by;

			// clipping again
			int xmin = g.getClipX() + g.getClipWidth();
			// Here xmin holds the right clip edge and xmax the left, so the test below keeps intx
			// in [left, right).
			int xmax = g.getClipX();


			for(int y=ymin; y<ymax; ++y) {
				int intx = bx >> 16;

				if(intx >= xmax && intx < xmin) {
					drawGrad = true;
					int percent = bx & 65535;
					int percent2 = 65535 - percent;

					buffer[0] = (percent2 >> 8) * ba & 0xff000000 | rgb;
					buffer[1] = (percent >> 8) * ba & 0xff000000 | rgb;

					drawRgb(g, buffer, 2, intx, y, 2, 1, true, 0);

					bx += dxdy;
					ba += dadx;
				} else {
					bx += dxdy;
					ba += dadx;

					if(drawGrad) {
						break;
					}
				}
			}
		}
	}
}
