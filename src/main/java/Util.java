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
   public static int frameTick;
   private static int stage;
   private static boolean stageChanged;
   private static boolean soundEnabled;
   public static int lives;
   public static int level;
   private static int difficulty = 2;
   private static int playerSpeed = 6;
   private static int cameraX2;
   private static int[] keyCodesA = new int[]{35, 38, 37, 42, 30, 1, 31, 32, 0, 39, 141, 34, 40, 7, 41, 0, 36};
   private static int[] keyCodesB = new int[]{25, 60, 58, 51, 28, 8, 47, 0, 2, 50, 46, 0, 45, 6, 142, 140, 9, 0, 55, 56, 57, 48, 49};
   /**
    * Equal to keyCodesB except that the second value of keyCodesB, 60, is replaced by the five
    * values 24, 22, 23, 21 and 20, which makes this array four entries longer (27 against 23).
    */
   private static int[] keyCodesC = new int[]{25, 24, 22, 23, 21, 20, 58, 51, 28, 8, 47, 0, 2, 50, 46, 0, 45, 6, 142, 140, 9, 0, 55, 56, 57, 48, 49};
   /**
    * Its first five values are the same 24, 22, 23, 21 and 20 sequence that keyCodesC adds.
    */
   private static int[] keyCodesD = new int[]{24, 22, 23, 21, 20, 28, 7, 41, 0};
   private static int[] frameDelays;
   private static int detailLevel;
   private static int mapHeight;
   private static int queueLength;
   private static boolean mouseDown;
   private static boolean pointerActive;
   private static boolean fireHeld;
   private static int hitCount;
   private static int missCount;
   private static int[] columnStarts;
   /**
    * Holds 43 entries, and all of them are non-negative except index 11, which is -1, so code that
    * reads this table must allow for that one negative entry.
    */
   static int[] spriteFrames = new int[]{0, 21, 1, 6, 7, 4, 8, 9, 10, 12, 13, -1, 17, 18, 45, 2, 46, 22, 23, 24, 25, 26, 27, 38, 3, 28, 29, 30, 31, 32, 33, 34, 35, 39, 36, 37, 40, 41, 42, 43, 47, 48, 49};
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
    * menuItemsA and menuItemsB are the same seven values except at index 2, where this array holds
    * 161 and menuItemsB holds 69.
    */
   private static int[] menuItemsA = new int[]{80, 68, 161, 76, 77, 73, 70};
   private static int[] menuItemsB = new int[]{80, 68, 69, 76, 77, 73, 70};
   private static int[] menuItemsC = new int[]{163, 164, 162, 165, 76, 77, 65, 82};
   private static int[] soundIds = new int[]{6, 7};
   private static int[] musicIds = new int[]{30, 32, 51, 151, 79};
   private static int[] vibrateIds = new int[]{67, 50};
   /**
    * Nine consecutive values from 272 to 280, so entry i equals 272 + i.
    */
   private static int[] achievementIds = new int[]{272, 273, 274, 275, 276, 277, 278, 279, 280};
   /**
    * Java fills new int arrays with zeros, so all 13 stats and all 25 unlock flags start at 0
    * until something writes them.
    */
   private static int[] stats = new int[13];
   private static int[] unlockFlags = new int[25];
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
   static SpriteFrame[] layers = null;
   private static short[][] tileFrames = null;
   private static short[][] tileFrameData = null;
   private static Player[] bankSprites = null;
   /**
    * Allocates 40 slots up front, but each slot is null until an object is stored in it.
    */
   private static Player[] bankSpritesAlt = new Player[40];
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
   private static int[] timerTable = new int[]{0, 0};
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
   private static int fadeStep;
   private static int fadeTarget;
   private static boolean dirty = false;
   private static int cursorIndex;
   private static byte[] rgbBuffer = new byte[3];
   private static int lastSound = -1;
   private static int soundQueue;
   private static int soundVolume;
   private static int soundLoops;
   private static int soundDelay;
   private static int pauseMode = 0;
   private static int gameMode = 7;
   private static int maxMode = 0;
   static int currentRegion;
   static int[] colorCache = new int[5];
   private static short[] kills = new short[]{104, 105, 106};
   private static short[] hits = new short[]{301, 299, 300};
   private static int shotCount;
   private static int spawnTimer;
   private static int bossTimer;
   private static int targetX = -1;
   private static int targetY = -1;
   /**
    * Holds 225 entries, which is 15 times 15, and all of them start at zero.
    */
   private static int[] collisionMap = new int[225];
   private static Player playerSprite;
   private static Player enemySprite;
   private static Player bossSprite;
   private static Player itemSprite;
   private static Player effectSprite;
   static int elapsedTicks;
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
   private static int offsetY;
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
   private static int[] paletteA = new int[]{524288, 8, 16, 128, 256, 512, 524288};
   /**
    * Starts with 262144 (2 to the 18th), followed by every power of two from 2 to 512 in rising
    * order.
    */
   private static int[] paletteB = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
   private static String disableSuffix = " disable";
   /**
    * Ten names, so any index into this array must stay between 0 and 9.
    */
   private static String[] optionNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "unloc Levels", "Golden", "fps", "call time", "weapon", "Level Complete", "Level Failed"};
   private static int optionIndex;
   private static boolean optionsOpen;
   static int menuLeft;
   static int decodeLevelData;
   private static String helpText;
   private static int helpPage;
   /**
    * The final modifier only fixes which array the field points to; the nine elements inside it
    * can still be changed by any code that has the reference.
    */
   public static final int[] highScoreTable = new int[]{6304033, 2130082, 2360260, 65536, 2624392, 10488784, 65536, 1051600, 10619332};
   /**
    * Holds 18 entries, twice suffixCount. Entries at odd indexes rise by one, from "/12" up to
    * "/20", and indexes 6 and 12 are empty strings.
    */
   private static String[] levelSuffixes = new String[]{"/8", "/12", "/8", "/13", "/9", "/14", "", "/15", "/8", "/16", "/11", "/17", "", "/18", "/11", "/19", "/9", "/20"};
   /**
    * Static fields get their values in textual order, and highScoreTable is declared above this
    * line, so suffixCount is 9 when the class loads.
    */
   private static int suffixCount = highScoreTable.length;
   static int drawSpriteList;
   static int allocateBuffer = 0;
   private static int rateLimit;
   private static boolean vibrateLock;
   private static boolean menuBuilt;
   static boolean netEnabled;
   private static byte[] keyBufferA = new byte[3];
   private static byte[] keyBufferB = new byte[3];
   private static boolean keyBufferFlag;
   public static SpriteFrame[] mapLayers;
   public static int[] mapInfo;
   private static byte[] bgmBytesA;
   private static byte[] bgmBytesB;
   private static short[] shortTable;
   private static int lastSongId = -1;
   private static int lastEffectId = -1;
   private static int songRepeat = 0;
   private static int songPriority = -1;
   private static int fadeCounter;
   private static int fadeRate = 4;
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
   private static int[] soundPriorities = new int[]{2, 3};
   private static int frameSkip;
   private static int lagFrames;
   private static int maxLagFrames;
   static int[] timingBuffer = new int[6];
   private static long startMillis;
   private static long lastMillis;
   private static long pauseMillis;
   private static long totalPlayMillis;
   private static long bestMillis;
   private static int bestTimeIndex;
   /**
    * Ten rows of three values. Within each row the values never increase from left to right; for
    * example, row 0 goes 3000, 2500, 2000, and row 9 goes 2500, 2000, 2000.
    */
   private static short[][] difficultyTimes = new short[][]{{3000, 2500, 2000}, {2000, 1500, 1000}, {6500, 6000, 5500}, {2500, 2200, 1900}, {4500, 4200, 4000}, {4800, 4500, 4000}, {2000, 1500, 1000}, {3300, 3000, 2500}, {2000, 1500, 1000}, {2500, 2000, 2000}};
   /**
    * rewardA rises in steps of 60, giving 300, 360 and 420, while rewardB falls through 500, 400,
    * 200 and 100.
    */
   private static short[] rewardA = new short[]{300, 360, 420};
   private static short[] rewardB = new short[]{500, 400, 200, 100};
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
   private static int sceneIndex;
   private static int scoreBase;
   private static int comboMultiplier;
   private static int powerUpTimer;
   private static int shieldTimer;
   private static int ammoCount;
   private static boolean reloadFlag;
   public static SpriteFrame[] animFrames;
   private static String playerName;
   private static int nameCursor;
   private static int nameLength;
   private static short[] nameChars;
   private static boolean soundMuted;
   private static boolean inputReady;
   private static int progressValue;
   private static int progressMax;
   private static long elapsedMillisTotal;
   static int[] pixelBuffer;
   static int bonusLevel;
   static int bonusScore;
   static int bonusCount;
   private static Image backgroundImage;
   /**
    * spriteTableA has no rows at all, so a loop over it runs zero times.
    */
   private static int[][] spriteTableA = new int[0][];
   /**
    * Each row here has seven ints, while the rows of tables C through H have six, so code that
    * reads these tables by a fixed row width has to treat table B on its own.
    */
   private static int[][] spriteTableB = new int[][]{new int[]{0, 0, 0, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 1, 0, -1}};
   private static int[][] spriteTableC = new int[][]{new int[]{0, 0, 1, 1, 0, -1}};
   /**
    * Has 50 rows. The first value of every row equals the row's index, 0 through 49, and the last
    * value is always -1.
    */
   private static int[][] spriteTableD = new int[][]{new int[]{0, 0, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 1, 1, 0, -1}, new int[]{3, 0, 1, 1, 0, -1}, new int[]{4, 0, 1, 1, 0, -1}, new int[]{5, 0, 1, 1, 0, -1}, new int[]{6, 1, 1, 3, 0, -1}, new int[]{7, 0, 0, 1, 0, -1}, new int[]{8, 0, 1, 1, 0, -1}, new int[]{9, 0, 1, 1, 0, -1}, new int[]{10, 0, 1, 3, 0, -1}, new int[]{11, 0, 1, 1, 0, -1}, new int[]{12, 0, 1, 1, 0, -1}, new int[]{13, 0, 1, 1, 0, -1}, new int[]{14, 1, 0, 3, 0, -1}, new int[]{15, 0, 1, 1, 0, -1}, new int[]{16, 0, 1, 1, 0, -1}, new int[]{17, 0, 1, 1, 0, -1}, new int[]{18, 0, 0, 1, 0, -1}, new int[]{19, 0, 0, 1, 0, -1}, new int[]{20, 0, 0, 1, 0, -1}, new int[]{21, 0, 0, 1, 0, -1}, new int[]{22, 0, 0, 1, 0, -1}, new int[]{23, 0, 0, 1, 0, -1}, new int[]{24, 0, 1, 1, 0, -1}, new int[]{25, 0, 1, 1, 0, -1}, new int[]{26, 0, 1, 1, 0, -1}, new int[]{27, 0, 0, 1, 0, -1}, new int[]{28, 0, 1, 1, 0, -1}, new int[]{29, 1, 1, 1, 0, -1}, new int[]{30, 0, 1, 1, 0, -1}, new int[]{31, 0, 1, 1, 0, -1}, new int[]{32, 0, 1, 15, 0, -1}, new int[]{33, 1, 1, 1, 0, -1}, new int[]{34, 0, 0, 15, 0, -1}, new int[]{35, 0, 1, 1, 0, -1}, new int[]{36, 0, 1, 1, 0, -1}, new int[]{37, 0, 1, 1, 0, -1}, new int[]{38, 0, 1, 1, 0, -1}, new int[]{39, 1, 0, 1, 0, -1}, new int[]{40, 0, 1, 3, 0, -1}, new int[]{41, 0, 1, 15, 0, -1}, new int[]{42, 0, 0, 1, 0, -1}, new int[]{43, 0, 1, 7, 0, -1}, new int[]{44, 0, 0, 1, 0, -1}, new int[]{45, 0, 0, 1, 0, -1}, new int[]{46, 0, 1, 1, 0, -1}, new int[]{47, 0, 1, 1, 0, -1}, new int[]{48, 0, 0, 1, 0, -1}, new int[]{49, 0, 1, 1, 0, -1}};
   /**
    * Has ten rows laid out like those of spriteTableD, with the row index first and -1 last.
    */
   private static int[][] spriteTableE = new int[][]{new int[]{0, 0, 0, 1, 0, -1}, new int[]{1, 1, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 1, 0, 1, 0, -1}, new int[]{4, 0, 0, 7, 0, -1}, new int[]{5, 0, 0, 1, 0, -1}, new int[]{6, 0, 0, 1, 0, -1}, new int[]{7, 0, 1, 3, 0, -1}, new int[]{8, 0, 1, 7, 0, -1}, new int[]{9, 0, 1, 7, 0, -1}};
   private static int[][] spriteTableF = new int[][]{new int[]{0, 0, 1, 1, 0, -1}, new int[]{1, 1, 1, 3, 0, -1}, new int[]{2, 0, 1, 3, 0, -1}, new int[]{3, 0, 1, 1, 0, -1}};
   private static int[][] spriteTableG = new int[][]{new int[]{0, 1, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 0, 0, 1, 0, -1}};
   private static int[][] spriteTableH = new int[][]{new int[]{0, 1, 0, 1, 0, -1}, new int[]{1, 0, 0, 1, 0, -1}, new int[]{2, 0, 0, 1, 0, -1}, new int[]{3, 0, 0, 1, 0, -1}};
   private static byte[] emptyBytes = new byte[0];
   private static byte[] pickupBytes = new byte[]{0, 1};
   private static byte[] singleByte = new byte[]{0};
   private static byte[] tileBytes = new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 32, 34, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
   private static byte[] collideBytes = new byte[]{0, 2, 4, 5, 6, 7, 8, 9};
   /**
    * solidBytes and hazardBytes hold the same single value, 3, which also appears in ladderBytes.
    */
   private static byte[] solidBytes = new byte[]{3};
   private static byte[] hazardBytes = new byte[]{3};
   private static byte[] ladderBytes = new byte[]{1, 3};
   private static byte[][] animByteTableA = new byte[0][];
   private static byte[][] animByteTableB = new byte[0][];
   /**
    * Each row holds three bytes and ends with -1. blockCells, declared below, has no rows at all.
    */
   private static byte[][] enemyCells = new byte[][]{{6, 20, -1}, {26, 20, -1}, {30, 40, -1}, {31, 60, -1}, {38, 10, -1}};
   private static byte[][] blockCells = new byte[0][];
   private static byte[][] coinCells = new byte[][]{{0, 19, -1}, {2, 75, -1}};
   private static byte[][] itemCells = new byte[][]{{2, 90, -1}};
   private static byte[][] exitCells = new byte[][]{{2, 70, -1}};
   private static String currentPath = "";
   public static Graphics graphics = null;
   private static Graphics backGraphics = null;
   static boolean useBackBuffer;
   static int frameTime;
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
   static int activeIndex;
   private static long sessionMillis;
   private static int resumeCount;
   private static int resumeLimit;
   private static Util canvasInstance;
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
   private static int[] sinTable;
   private static int[] expTable;
   private static int[] atanTable;
   private static int quarterTurn = 128;
   private static int threeQuarterTurn = 192;
   /**
    * fullTurn is 256, a power of two, so masking with fullTurn - 1 (255) keeps any int in the
    * range 0 to 255. threeQuarterTurn is 192, three quarters of 256, and quarterTurn is 128.
    */
   private static int fullTurn = 256;
   /**
    * A 2 by 2 int array, created once here and kept by this field, whose four cells all start at
    * zero.
    */
   private static int[][] intersectPoints = new int[2][2];
   private static String resourceName;
   private static InputStream resourceStream;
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
      stage = newStage;
      stageChanged = true;
   }
}
