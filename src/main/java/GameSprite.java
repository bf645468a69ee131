/*
 * Keeps the level's sprites in one registry and drives them each frame. sortVisibleSprites
 * compacts the registry, files on-screen sprites into per-kind update lists and builds a draw list
 * ordered by height, then y. updateAll runs the update lists, and processVisibleSprites sends draw
 * event 2 in draw-list order. dispatchEvent routes numbered events by sprite type to Actor, Arena
 * or the zone handlers here, whose props and links slots come from tables built by isBlockedStatic
 * and buildLookupTables. Both builders must run before create, because initFromData and markDead
 * read those tables, and updateFlags polls key states into shared static booleans.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameSprite extends Animation {
    /**
     * Registry of every created sprite; addSprite silently drops sprites once 1500 are held.
     * Entries 0..spriteCount-1 are non-null, and findByKey's binary search needs them ordered by
     * ascending id with id -1 entries last, as sortByX arranges.
     */
    static GameSprite[] allSprites = new GameSprite[1500];
    /**
     * Draw list rebuilt by each sortVisibleSprites call, ordered by ascending height and then
     * ascending posY; insertion stops once 74 entries are held, which is why resetVisibleList
     * clears only the first 75 slots.
     */
    static GameSprite[] visibleSprites = new GameSprite[200];
    /**
     * Sprites updated by the staticSprites loop in updateAll, rebuilt each frame in registry order
     * and capped at 199 entries.
     */
    static GameSprite[] staticSprites = new GameSprite[200];
    static int spriteCount;
    static int staticCount;
    static int visibleCount;
    /**
     * Set by markDead when a sprite without a key dies; the next sortVisibleSprites then removes
     * every sprite carrying flag 0x10000 from the registry before it classifies the rest.
     */
    private static boolean sortNeeded;
    static GameSprite trackedSprite;
    /**
     * Frame-wide bit set read and written through hasCategory, setCategory and clearCategory. Some
     * bits are one-shot: resetFrameLists clears 32 each frame and updateFlags clears 8, 16, 128
     * and 512 (together 664) after each poll.
     */
    static int globalFlags;
    static int[] tmpPair = new int[2];
    /**
     * Per-sprite bit set. Bit 0x10000 (keyless sprites) or 0x8000 (keyed sprites) marks death, 16
     * hides from drawing, 32 excludes from the on-screen pass, 0x20000 lets the animation advance,
     * and the low two bits go to the renderer as the frame transform.
     */
    int flags;
    /**
     * Level key from data[1]; -1 means the sprite has no key, cannot be found by findByKey and is
     * removed from the registry as soon as it dies.
     */
    int id = -1;
    int type;
    /**
     * Positions are fixed point with 8 fractional bits: initFromData shifts the pixel values from
     * data left by 8, and screen code shifts right by 8 to get pixels.
     */
    int posX;
    int posY;
    int posZ;
    int stepX;
    int stepY;
    int stepZ;
    int reserved;
    int reservedAlt;
    int height;
    /**
     * Sized from lookupA column 13 for the sprite's type; each value group starts at the offset
     * propCount returns for its row, for example health at row 2.
     */
    int[] props;
    short[] data;
    /**
     * Sized from lookupB column 13 for the type; linkSlot gives the index of each link kind, such
     * as row 6 for the parent and row 7 for the linked sprite.
     */
    GameSprite[] links;
    /**
     * Rectangle as left, top, right, bottom in world fixed point, refilled in place by
     * computeBounds or the zone handlers' event 5, so any holder of this array sees later changes.
     */
    int[] bounds;
    /**
     * Shared scratch rectangles; each method overwrites them freely, so their contents last only
     * until the next call that uses them.
     */
    static int[] savedViewport = new int[4];
    static int[] scratchRect = new int[4];
    static int[] outRect = new int[4];
    /**
     * Backing store that computeStripe returns directly: slot 0 holds the cell count and slots 1
     * onward the packed cells, so at most 99 cells fit and each call overwrites the previous
     * result.
     */
    private static int[] tempPath = new int[100];
    /**
     * Argument channel for trigger: the value and source are stored here before the event is
     * dispatched, and pendingResult is reset to 0 so callers such as handleEvent45 can read a 1
     * back as success.
     */
    static GameSprite pendingSource = null;
    static int pendingValue;
    static int pendingResult;
    /**
     * Input snapshot written by updateFlags on each poll; the Held fields come from isKeyHeld and
     * the Pressed fields from isKeyPressed on the same key masks.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean softKeyHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upLeftHeld;
    public static boolean upRightHeld;
    public static boolean upLeftPressed;
    public static boolean upRightPressed;
    public static boolean downLeftPressed;
    public static boolean downRightPressed;
    public static boolean downLeftHeld;
    public static boolean downRightHeld;
    public static boolean leftReleased;
    public static boolean rightReleased;
    public static boolean fireCombo;
    public static boolean fireHeld;
    public static boolean firePressed;
    public static boolean actionPressed;
    public static boolean actionCombo;
    public static boolean extraHeld;
    public static boolean softKeyDown;
    public static boolean keepView;
    static Actor hero;
    /**
     * Filled by type-63 sprites at the index held in their data[4]; resetFrameLists and
     * clearFrameLists touch all four entries when Game flag bit 64 is set, so all four must exist
     * by then.
     */
    static GameSprite[] heroSlots = new GameSprite[4];
    private static int hazardCount;
    /**
     * Per-frame kind lists, refilled by sortVisibleSprites from their counts and null-terminated
     * by clearFrameLists, so loops that stop at the first null (as in handleEvent44 and
     * handleEvent51) see only this frame's entries.
     */
    static GameSprite[] hazardSprites = new GameSprite[15];
    private static int enemyCount;
    static GameSprite[] enemySprites = new GameSprite[5];
    static int shotCount;
    static GameSprite[] shotSprites = new GameSprite[10];
    private static int pickupCount;
    static GameSprite[] pickupSprites = new GameSprite[5];
    private static int dropCount;
    static GameSprite[] dropSprites = new GameSprite[10];
    private static int fxCount;
    static GameSprite[] fxSprites = new GameSprite[10];
    private static int markerCapacity = 10;
    static int markerCount;
    /**
     * Screen rectangles that type-63 layer 0 redraws from the background image each draw pass;
     * markerCount is reset to 0 every frame.
     */
    static int[][] markerPoints = new int[10][4];
    private static int labelRectCapacity = 10;
    static int labelCount;
    static int[][] labelRects = new int[10][4];
    /**
     * Type-46 records become Marker entries here instead of registry sprites; labelTotal counts
     * them, and findLabel scans them by id.
     */
    private static Marker[] labels = new Marker[50];
    private static int labelTotal;
    /**
     * Cached frame extents for computeBounds, refetched from the renderer only when the frame
     * index differs from lastPathState (or always for type 14).
     */
    private int[] pathBuf;
    private int lastPathState = -1;
    /**
     * Thirteen rows, one per slot group; each row lists the sprite types owning that group.
     * isBlockedStatic turns row r into bit r of categoryMask, and buildLookupTables lays out props
     * and links offsets from the same rows.
     */
    private static int[][] categoryTable = {new int[0], {0}, {0, 3, 26, 30, 33, 12, 34, 35, 37}, {63, 42, 41, 48},
            {42, 41, 16}, {0, 3, 26, 30}, {0, 3, 26, 30, 52, 37, 33}, {0, 3, 26, 30, 33, 12, 35}, {3, 26, 30},
            {16, 0, 32, 33, 56, 37, 31}, {11}, {0}, {0}};
    /**
     * Holds one pair per categoryTable row, for (26 + 1) / 2 = 13 rows: the even entry is how many
     * props the row adds and the odd entry how many links.
     */
    private static byte[] stepTable = {1, 2, 1, 0, 3, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1};
    /**
     * Triples of sprite type, base props count and base links count; a type missing here starts
     * both counts at 0.
     */
    private static short[] codeTable = {0, 57, 11, 3, 14, 1, 42, 0, 0, 8, 9, 0, 63, 0, 0, 45, 0, 6, 12, 0, 1, 13, 0, 1,
            48, 8, 0, 11, 4, 0, 44, 0, 1, 16, 2, 1, 18, 5, 0, 19, 4, 0, 51, 2, 3, 41, 0, 1, 20, 0, 4, 52, 4, 1, 25, 1,
            2, 24, 10, 1, 43, 1, 0, 26, 14, 1, 15, 1, 0, 29, 0, 1, 28, 3, 0, 62, 4, 0, 32, 2, 0, 30, 14, 1, 33, 7, 7,
            23, 0, 1, 55, 1, 1, 56, 0, 1, 31, 1, 0, 35, 2, 0, 37, 6, 3};
    public static final int[] flagTable = {0, 1562, 1, 0, 2, 0, 3, 126, 26, 126, 30, 126, 4, 0, 9, 16, 7, 112, 10,
            16, 44, 16, 8, 48, 47, 16, 45, 16, 11, 26, 48, 24, 41, 48, 5, 16, 15, 48, 21, 48, 24, 48, 32, 1074, 33,
            1074, 56, 1074, 37, 1082, 55, 1074, 54, 1042, 43, 16, 50, 16, 35, 62, 34, 62, 20, 16, 18, 58, 16, 114, 52,
            48, 29, 18, 49, 16, 17, 16};
    /**
     * Per-type tables with a stride of 14 bytes: entries 0..12 give the offset of each row's group
     * in props (lookupA) or links (lookupB), or -1 if the type lacks that row, and entry 13 gives
     * the total size.
     */
    private static byte[] lookupA;
    private static byte[] lookupB;
    /**
     * Bit r set for each type listed in categoryTable row r; built by isBlockedStatic and read by
     * hasFlagLocal, which fails until it exists.
     */
    private static int[] categoryMask = null;
    int attributes;
    /**
     * Both start at the sentinel -1000, meaning the backdrop scroll in type-63 layer 1 has not yet
     * taken its starting offset and origin.
     */
    static int scrollOffset = -1000;
    static int lastOriginX = -1000;
    static GameSprite lastFlagSprite;
    static GameSprite lastLinkSprite;
    static GameSprite lastSwitchSprite;
    /**
     * Particle buffers shared by the rain, snow and leaf modes of type 48; each mode reseeds them
     * when it starts because the others overwrite them.
     */
    private static int[] rawX = new int[120];
    private static int[] rawY = new int[120];
    private static int[] rawSpeed = new int[120];
    private static byte[] rawDir = new byte[120];
    /**
     * Candidate frame counts between toggles of cycleFlip, which decides whether the number of
     * active rain drops or snow flakes grows or shrinks.
     */
    private static final int[] cycleTable = {450, 675, 900};
    private static int cycleTimer;
    private static int cycleLimit;
    private static int cycleCount;
    private static int cycleOffset;
    private static int cycleDelta;
    private static boolean cycleFlip;
    private static boolean weatherOn;
    private static boolean weatherFull;
    /**
     * Colors handed to setColor for individual rain drops, chosen at random per drop when the rain
     * is seeded.
     */
    private static final int[] seedTable = {-1027423550, -1229539658, -2021161081};
    private static boolean seedReady;
    /**
     * Per-leaf vertical step added to rawY each frame; rawSpeed holds each leaf's index into this
     * table and its animation number.
     */
    private static final int[] waveTable = {-1, -3, -5, -1, -3, -5, -1, -3, -5, -1};
    private static boolean waveReady;

    /**
     * Runs one game frame. Outside mode 0 it rebuilds the frame lists, then updates shots, the
     * Arena, drops, static sprites and effects in that order; in mode 0 it only moves the Arena
     * from the arrow keys and recentres the view before rebuilding the lists. clearFrameLists
     * always runs last, so the lists stay valid while the updates read them.
     */
    static void updateAll() {
        if (!Game.checkMode(0)) {
            AudioHolder.tick();
            resetFrameLists();
            sortVisibleSprites();
            for (int i = 0; i < shotCount; i++) {
                shotSprites[i].updateBehaviour();
            }
            Arena.instance.updateBehaviour();
            for (int i = 0; i < dropCount; i++) {
                dropSprites[i].updateBehaviour();
            }
            for (int i = 0; i < staticCount; i++) {
                staticSprites[i].updateBehaviour();
            }
            for (int i = 0; i < fxCount; i++) {
                fxSprites[i].updateBehaviour();
            }
            clearFrameLists();
            return;
        }
        // free camera movement of the player sprite
        if (upPressed) {
            if (Arena.instance != null) {
                if (Game.isSpecial()) {
                    // 3840 is 15 pixels in fixed point per unit of frameDelta; in special mode up
                    // and down move through depth, and Actor.screenZ moves by the same amount so
                    // the depth window used by isNearPlayer follows.
                    Arena.instance.posZ += 3840 * Game.frameDelta;
                    Actor.screenZ += 3840 * Game.frameDelta;
                } else {
                    Arena.instance.posY -= 3840 * Game.frameDelta;
                }
            }
        } else if (downPressed && Arena.instance != null) {
            if (Game.isSpecial()) {
                Arena.instance.posZ -= 3840 * Game.frameDelta;
                Actor.screenZ -= 3840 * Game.frameDelta;
            } else {
                Arena.instance.posY += 3840 * Game.frameDelta;
            }
        }
        if (leftPressed) {
            if (Arena.instance != null) {
                Arena.instance.posX -= 3840 * Game.frameDelta;
            }
        } else if (rightPressed && Arena.instance != null) {
            Arena.instance.posX += 3840 * Game.frameDelta;
        }
        if (Actor.focusTarget != null) {
            // Puts the Arena at the view centre: half the screen size is converted to fixed point,
            // and y is raised a further 30 pixels (7680 >> 8). With a 176 pixel width, x is posX
            // minus 22528 before the shift back to pixels.
            int x = Arena.instance.posX - (ScreenConstants.width / 2 << 8);
            int y = Arena.instance.posY - (ScreenConstants.height / 2 << 8) - 7680;
            Actor.scrollTo(x >> 8, y >> 8);
        }
        resetFrameLists();
        sortVisibleSprites();
        clearFrameLists();
    }

    /**
     * Runs in two passes. Compaction removes dead keyless sprites while keeping registry order;
     * for ids 1, 4 and 7 where 4 is flagged dead, the registry becomes 1, 7 and spriteCount drops
     * to 2. Then each on-screen sprite goes into its kind list and, unless it is an effect, drop
     * or shot, into staticSprites; visible sprites are insertion-sorted into visibleSprites.
     */
    private static void sortVisibleSprites() {
        visibleCount = 0;
        staticCount = 0;
        if (sortNeeded) {
            int j = 0;
            for (int i = 0; i < spriteCount; i++) {
                if ((allSprites[i].flags & 0x10000) != 0) {
                    allSprites[i] = null;
                    continue;
                }
                if (j != i) {
                    allSprites[j] = allSprites[i];
                    allSprites[i] = null;
                }
                j++;
            }
            spriteCount = j;
        }
        sortNeeded = false;
        for (int i = 0; i < spriteCount; i++) {
            GameSprite sprite;
            if ((sprite = allSprites[i]).isOnScreen()) {
                boolean added;
                GameSprite s1 = sprite;
                // Flag 64 skips the kind lists and sends the sprite straight to staticSprites;
                // otherwise hazards, unclaimed type-12 pickups and type-13 enemies also go to
                // staticSprites, while types 43, 50 and 62 are updated only through their own
                // lists.
                if (!sprite.hasFlag(64)) {
                    if (s1.isJumpType()) {
                        hazardSprites[hazardCount++] = s1;
                        added = true;
                    } else if (s1.type == 12 && s1.data[9] == 0) {
                        pickupSprites[pickupCount++] = s1;
                        added = true;
                    } else {
                        switch (s1.type) {
                            case 13:
                                enemySprites[enemyCount++] = s1;
                                added = true;
                                break;
                            case 43:
                                fxSprites[fxCount++] = s1;
                                added = false;
                                break;
                            case 50:
                                dropSprites[dropCount++] = s1;
                                added = false;
                                break;
                            case 62:
                                shotSprites[shotCount++] = s1;
                                added = false;
                                break;
                            default:
                                added = true;
                                break;
                        }
                    }
                } else {
                    added = true;
                }
                if (added) {
                    GameSprite s2 = sprite;
                    if (staticCount < 199) {
                        addToSortedList(staticSprites, s2, staticCount, staticCount);
                        staticCount++;
                    }
                }
            }
            GameSprite s1 = sprite;
            boolean visible;
            // Visibility does not depend on isOnScreen. In special mode it is a 150 pixel depth
            // window ahead of Actor.screenZ (38400 >> 8). Otherwise types 40 to 60 (except 52 and
            // 53) and 201 are never drawn, and the remaining sprites are tested against the
            // viewport using their computed bounds, or frameBounds when flag 8388608 is set.
            if (sprite.hasFlag(16) || s1.isDead())
                visible = false;
            else if (Game.isSpecial()) {
                if (s1.type != 31) {
                    GameSprite s2 = s1;
                    if (s1.type == 32) {
                        short[] ss = s2.data;
                    }
                    if ((s2.posZ < Actor.screenZ + 38400 && s2.posZ > Actor.screenZ) || s2.hasFlag(8))
                        visible = true;
                    else
                        visible = false;
                } else
                    visible = true;
            } else if (s1.type == 63 || s1.hasFlag(8) || (s1.type == 24 && ((Actor) s1).kind == 1))
                visible = true;
            else if ((s1.type >= 40 && s1.type <= 60 && s1.type != 52 && s1.type != 53 && s1.type != 28) || s1.type == 201)
                visible = false;
            else if (!s1.hasFlag(8388608)) {
                s1.computeBounds();
                if (!isInBounds(s1.bounds))
                    visible = false;
                else
                    visible = true;
            } else if (!isInBounds(((Actor) s1).frameBounds))
                visible = false;
            else
                visible = true;
            if (visible) {
                GameSprite s2 = sprite;
                if (visibleCount < 74) {
                    // In special mode the draw height is recomputed from depth, so a sprite 100
                    // pixels deeper gets a height 100 lower and sorts earlier; type 31 uses
                    // data[9] - 100000, which places it ahead of ordinary sprites.
                    if (Game.isSpecial()) {
                        if (s2.type != 31)
                            s2.setHeight(-(s2.posZ >> 8));
                        else
                            s2.setHeight(s2.data[9] - 100000);
                    }
                    // Insertion sort: the sprite goes before the first entry with a greater
                    // height, or with an equal height and a greater posY. Heights 200 and 200 with
                    // posY 10 and 20 order as 10 then 20, and a sprite matching no entry is
                    // appended.
                    int k = 0;
                    while (true) {
                        if (k >= visibleCount) {
                            addToSortedList(visibleSprites, s2, visibleCount, visibleCount);
                            visibleCount++;
                            break;
                        }
                        GameSprite other = visibleSprites[k];
                        boolean before;
                        if (s2.height < other.height)
                            before = true;
                        else
                            before = s2.height == other.height && s2.posY < other.posY;
                        if (before) {
                            addToSortedList(visibleSprites, s2, k, visibleCount);
                            visibleCount++;
                            break;
                        }
                        k++;
                    }
                }
            }
        }
    }

    /**
     * Starts a frame: sends event 0 to Actor.focusTarget, which needs a type-201 sprite to exist,
     * and zeroes every per-frame list count. When Game flag bit 64 is set, the four hero slots are
     * unhidden and all given attribute 1, so clearFrameLists hides only those whose attribute 1
     * was removed during the frame.
     */
    private static void resetFrameLists() {
        Actor.focusTarget.handleEvent201(0);
        labelCount = 0;
        markerCount = 0;
        hazardCount = 0;
        enemyCount = 0;
        shotCount = 0;
        pickupCount = 0;
        dropCount = 0;
        fxCount = 0;
        if (Game.hasFlagBit(64)) {
            for (int i = 0; i < 4; i++) {
                heroSlots[i].clearFlags(16);
                heroSlots[i].removeAttribute(1);
            }
            heroSlots[0].addAttribute(1);
            heroSlots[1].addAttribute(1);
            heroSlots[2].addAttribute(1);
            heroSlots[3].addAttribute(1);
        }
        // Category bits 1 and 256 request a board clear or refresh at the start of the next frame;
        // bit 32 is dropped here, so it only affects drawing within the frame that sets it.
        if (hasCategory(1))
            Game.clearBoard();
        if (hasCategory(256))
            Game.refreshBoard();
        clearCategory(32);
    }

    /**
     * Each tail loop stops at the first null past the list's count, or at its end when the list is
     * full.
     */
    private static void clearFrameLists() {
        for (int i = hazardCount; i < hazardSprites.length && hazardSprites[i] != null; i++)
            hazardSprites[i] = null;
        for (int i = enemyCount; i < enemySprites.length && enemySprites[i] != null; i++)
            enemySprites[i] = null;
        for (int i = shotCount; i < shotSprites.length && shotSprites[i] != null; i++)
            shotSprites[i] = null;
        for (int i = pickupCount; i < pickupSprites.length && pickupSprites[i] != null; i++)
            pickupSprites[i] = null;
        for (int i = dropCount; i < dropSprites.length && dropSprites[i] != null; i++)
            dropSprites[i] = null;
        for (int i = fxCount; i < fxSprites.length && fxSprites[i] != null; i++)
            fxSprites[i] = null;
        // Any hero slot that lost attribute 1 during this frame's updates is hidden with flag 16,
        // which processVisibleSprites skips.
        if (Game.hasFlagBit(64)) {
            for (int i = 0; i < 4; i++)
                if (!heroSlots[i].isAttribute(1))
                    heroSlots[i].addFlags(16);
        }
    }

    /**
     * Sends event -1 to every registered sprite; the zone handlers resolve their links by key on
     * that event, so it belongs after all sprites are created and sortByX has ordered the
     * registry.
     */
    public static void dispatchAll() {
        for (int i = 0; i < spriteCount; i++) {
            GameSprite sprite;
            (sprite = allSprites[i]).dispatchEvent(-1, 0, 0);
        }
    }

    /**
     * Sends draw event 2 to visible sprites in list order, so lower heights are drawn first. Each
     * sprite first gets its screen position from syncLastPosition.
     */
    static void processVisibleSprites() {
        for (int i = 0; i < visibleCount; i++) {
            boolean t;
            int i1, i2, i3, i4;
            GameSprite lm;
            GameSprite lm1;
            // Reading the nested test from the inside out: a sprite is skipped if hidden by flag
            // 16; if global bit 1 is set it needs 0x80000; if global bit 0x100 is set it needs
            // 0x10000000. If global bit 0x20 is set it needs 0x8000000 or 256; if that bit is
            // clear, a sprite with 256 needs 0x8000000.
            if ((i4 = (i3 =
                    (i2 =
                            (i1 =
                                    !(t = visibleSprites[i].hasFlag(16)) &&
                                            ((globalFlags & 1) == 0 || visibleSprites[i].hasFlag(0x80000)) ? 0 : 1) == 0 &&
                                    ((globalFlags & 0x100) == 0 || visibleSprites[i].hasFlag(0x10000000)) ? 0 : 1) == 0 &&
                            ((globalFlags & 0x20) == 0 || (lm = visibleSprites[i]).hasFlag(0x8000000) ||
                                    visibleSprites[i].hasFlag(256)) ? 0 : 1) == 0 &&
                    ((globalFlags & 0x20) != 0 || (lm1 = visibleSprites[i]).hasFlag(0x8000000) ||
                            !visibleSprites[i].hasFlag(256)) ? 0 : 1) == 0) {
                GameSprite lm2;
                (lm2 = visibleSprites[i]).syncLastPosition();
                lm2.dispatchEvent(2, -1, -1);
            }
        }
    }

    /**
     * Shifts entries index..end-1 one place right and stores the sprite at index; end is the
     * current count, which callers keep below the array length. Inserting X at 1 into A, B, C with
     * end 3 gives A, X, B, C; an index outside the array is ignored.
     */
    private static void addToSortedList(GameSprite[] list, GameSprite sprite, int index, int end) {
        if (index < 0 || index >= list.length)
            return;
        for (int i = end; i > index; i--)
            list[i] = list[i - 1];
        list[index] = sprite;
    }

    /**
     * Binary search of the registry by id. Since ids are distinct, non-negative and ascending from
     * slot 0, the sprite with key k cannot lie beyond slot k, so the upper bound starts at
     * min(spriteCount - 1, key). With ids 2, 5, 9, -1 and key 5, the first midpoint (0 + 3) / 2 =
     * 1 matches.
     */
    static GameSprite findByKey(int key) {
        if (key < 0)
            return null;
        int hi;
        int min = Math.min(hi = spriteCount - 1, key);
        int lo = 0;
        while (lo <= min) {
            int mid = (lo + min) / 2;
            int x;
            // A -1 id sorts after every key, so it is treated like a larger id and the search
            // moves left.
            if ((x = allSprites[mid].id) != -1 && x <= key) {
                if (x < key)
                    lo = mid + 1;
                else
                    return allSprites[mid];
                continue;
            }
            min = mid - 1;
        }
        return null;
    }

    /**
     * Re-runs initialization for every registered sprite with data[0] as the type. This
     * reallocates props and links, so earlier values and link targets are lost, and static
     * references such as Arena.instance and hero are set again.
     */
    static void reinitAll() {
        for (int i = 0; i < spriteCount; i++) {
            GameSprite lm;
            short s;
            int i1;
            if ((i1 = categoryOf((int) (s = (lm = allSprites[i]).data[0]))) != 3) {}
            lm.initFromData((int) s, lm.data);
        }
    }

    /**
     * Empties the registry and both draw lists by writing nulls into every slot, unlike
     * removeSpritesOfType, which keeps keyed sprites.
     */
    static void clearAllSprites() {
        resetStaticList();
        resetVisibleList();
        for (int i = 0; i < 1500; i++) {
            int i1 = i;
            if (allSprites[i1] != null)
                allSprites[i1] = null;
        }
        spriteCount = 0;
    }

    static void resetStaticList() {
        for (int i = 0; i < 200; i++)
            staticSprites[i] = null;
        staticCount = 0;
    }

    static void resetVisibleList() {
        for (int i = 0; i < 75; i++)
            visibleSprites[i] = null;
        visibleCount = 0;
    }

    static void removeAllSprites() {
        removeSpritesOfType(-1);
    }

    /**
     * Removes only sprites without a key (negative id) whose type matches, or all such sprites
     * when type is -1. Keyed sprites survive and keep their order, so findByKey still works
     * afterwards.
     */
    static void removeSpritesOfType(int type) {
        int j = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (allSprites[i].id < 0 && (type == -1 || allSprites[i].type == type))
                allSprites[i] = null;
            else {
                if (j != i) {
                    allSprites[j] = allSprites[i];
                    allSprites[i] = null;
                }
                j++;
            }
        }
        spriteCount = j;
    }

    /**
     * Appends without sorting; a sprite added after sortByX can break findByKey's ordering unless
     * it has id -1.
     */
    static void addSprite(GameSprite sprite) {
        if (spriteCount < 1500) {
            allSprites[spriteCount] = sprite;
            spriteCount++;
        }
    }

    /**
     * Sorts the registry by ascending id using a quadratic swap pass, moving every id -1 entry
     * behind the keyed ones; the parameter is not read.
     */
    static void sortByX(int unused) {
        for (int i = 0; i < spriteCount - 1; i++) {
            for (int j = i; j < spriteCount; j++) {
                if ((allSprites[i].id > allSprites[j].id || allSprites[i].id == -1) && allSprites[j].id != -1) {
                    GameSprite tmp = allSprites[i];
                    allSprites[i] = allSprites[j];
                    allSprites[j] = tmp;
                }
            }
        }
    }

    /**
     * Chooses the class create instantiates: type 0 gives 3 (Arena), the listed types give 2
     * (Actor), and any other type gives 1 (plain GameSprite).
     */
    private static int categoryOf(int i) {
        if (i == 0)
            return 3;
        if (i != 201 && i != 3 && i != 26 && i != 30 && i != 2 && i != 22 && i != 25 && i != 6 && i != 41 && i != 42 && i != 43 &&
                i != 61 &&
                i != 5 && i != 7 && i != 52 && i != 8 && i != 9 && i != 12 && i != 13 && i != 9 && i != 11 && i != 10 && i != 15 &&
                i != 49 &&
                i != 16 && i != 62 && i != 18 && i != 20 && i != 21 && i != 23 && i != 53 && i != 28 && i != 24 && i != 27 &&
                i != 29 &&
                i != 32 && i != 33 && i != 37 && i != 55 && i != 56 && i != 31 && i != 34 && i != 36 && i != 35)
            return 1;
        return 2;
    }

    /**
     * Builds, initializes and registers a sprite for the given record. Type 46 is not registered,
     * because its initialization only adds a Marker to the labels list.
     */
    public static GameSprite create(int type, short[] data) {
        int kind;
        if ((kind = categoryOf(type)) == 3) {
            Arena arena;
            ((GameSprite) (arena = new Arena())).initFromData(type, data);
            addSprite((GameSprite) arena);
            return arena;
        }
        if (kind == 2) {
            Actor actor;
            ((GameSprite) (actor = new Actor())).initFromData(type, data);
            addSprite((GameSprite) actor);
            return actor;
        }
        GameSprite sprite;
        (sprite = new GameSprite()).initFromData(type, data);
        if (type != 46)
            addSprite(sprite);
        return sprite;
    }

    /**
     * Builds a type-63 record with no key at pixel position 0,0; x lands in data[4], which
     * initialization uses as the heroSlots index and the draw case as the layer selector, and y
     * becomes the height.
     */
    static void spawnMarker(int x, int y) {
        short[] ss;
        (ss = new short[6])[0] = 63;
        ss[1] = -1;
        ss[2] = 0;
        ss[3] = 0;
        ss[5] = (short) y;
        ss[4] = (short) x;
        create(63, ss);
    }

    /**
     * Creates the keyless type-201 sprite whose initialization sets Actor.focusTarget and
     * allocates the Actor viewport, bounds, clip and draw rectangles that resetFrameLists and the
     * visibility tests use.
     */
    static void spawnPlaceholder() {
        short[] ss;
        (ss = new short[4])[0] = 201;
        ss[1] = -1;
        ss[2] = 0;
        ss[3] = 0;
        create(201, ss);
    }

    /**
     * Edges are inclusive, so two rectangles that only touch along a side count as intersecting.
     */
    static boolean intersects(int[] a, int[] b) {
        if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1])
            return true;
        return false;
    }

    /**
     * With row i / 64 and col the remainder plus 5, the result is row * 6 + (col % 256) / 10; for
     * i = 70, row 1 and col 11 give 6 + 1 = 7.
     */
    static int tileIndex(int i) {
        int row = i / 64;
        int col;
        int offset;
        int value;
        return value = row * 6 + (offset = (col = i - (row << 6) + 5) % 256) / 10;
    }

    /**
     * Writes the overlap of a and b into out as left, top, right, bottom. A disjoint pair, or an
     * overlap of zero width or height, leaves out all zeros, which isEmptyRect reports as empty.
     */
    static void intersectRect(int[] a, int[] b, int[] out) {
        if (!intersects(a, b)) {
            clearRect(out);
            return;
        }
        out[0] = a[0] > b[0] ? a[0] : b[0];
        out[2] = a[2] < b[2] ? a[2] : b[2];
        out[1] = a[1] > b[1] ? a[1] : b[1];
        out[3] = a[3] < b[3] ? a[3] : b[3];
        if (out[0] == out[2] || out[1] == out[3])
            clearRect(out);
    }

    static boolean pointInRect(int x, int y, int[] rect) {
        if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3])
            return true;
        return false;
    }

    final boolean isLinkInBounds() {
        return isInBounds(bounds);
    }

    /**
     * Tests a rectangle against Actor.viewport with inclusive edges; a null rectangle, such as a
     * sprite whose bounds were never computed, counts as outside.
     */
    static boolean isInBounds(int[] rect) {
        if (rect == null)
            return false;
        if (Actor.viewport[0] <= rect[2] && Actor.viewport[2] >= rect[0] && Actor.viewport[1] <= rect[3] &&
                Actor.viewport[3] >= rect[1])
            return true;
        return false;
    }

    /**
     * Rejects cheaply when both segment endpoints lie beyond the same side of the box at x3, y3
     * with size w by h; only segments passing those checks go to Game.collide for the exact test.
     */
    public static boolean checkCollision(int x1, int y1, int x2, int y2, int x3, int y3, int w, int h) {
        if (x1 < x3 && x2 < x3)
            return false;
        if (y1 < y3 && y2 < y3)
            return false;
        if (y1 > y3 + h && y2 > y3 + h)
            return false;
        if (x1 > x3 + w && x2 > x3 + w)
            return false;
        if (Game.collide(x1, y1, x2, y2, x3, y3, w, h) != 0)
            return true;
        return false;
    }

    /**
     * Kinds 1 to 9 each map to one key mask, with alternatives: kind 1 holds if key 2 is held or
     * keys 4096 and 1024 are both held, while kinds 2, 4, 5, 6 and 8 accept a second single key
     * instead. Any other kind returns false.
     */
    public static boolean hasKeyItem(int kind) {
        switch (kind) {
            case 1:
                if (!Game.isKeyHeld(2) && (!Game.isKeyHeld(4096) || !Game.isKeyHeld(1024)))
                    return false;
                return true;
            case 2:
                if (!Game.isKeyHeld(4) && !Game.isKeyHeld(1024))
                    return false;
                return true;
            case 3:
                if (!Game.isKeyHeld(8) && (!Game.isKeyHeld(8192) || !Game.isKeyHeld(1024)))
                    return false;
                return true;
            case 4:
                if (!Game.isKeyHeld(16) && !Game.isKeyHeld(4096))
                    return false;
                return true;
            case 5:
                if (!Game.isKeyHeld(32) && !Game.isKeyHeld(16384))
                    return false;
                return true;
            case 6:
                if (!Game.isKeyHeld(64) && !Game.isKeyHeld(8192))
                    return false;
                return true;
            case 7:
                if (!Game.isKeyHeld(128) && (!Game.isKeyHeld(4096) || !Game.isKeyHeld(2048)))
                    return false;
                return true;
            case 8:
                if (!Game.isKeyHeld(256) && !Game.isKeyHeld(2048))
                    return false;
                return true;
            case 9:
                if (!Game.isKeyHeld(512) && (!Game.isKeyHeld(8192) || !Game.isKeyHeld(2048)))
                    return false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports whether any held flag selected by mask is true, with bit 1 also consulting
     * Game.getKeyState(6); the &= true assignments leave each flag unchanged, so the call only
     * reads state.
     */
    public static boolean applyFlags(int mask, boolean unused) {
        boolean changed = false;
        if ((mask & 2) != 0) {
            changed |= upLeftHeld;
            upLeftHeld &= true;
        }
        if ((mask & 4) != 0) {
            changed |= upHeld;
            upHeld &= true;
        }
        if ((mask & 8) != 0) {
            changed |= upRightHeld;
            upRightHeld &= true;
        }
        if ((mask & 0x10) != 0) {
            changed |= leftHeld;
            leftHeld &= true;
        }
        if ((mask & 0x20) != 0) {
            changed |= fireHeld;
            fireHeld &= true;
        }
        if ((mask & 0x40) != 0) {
            changed |= rightHeld;
            rightHeld &= true;
        }
        if ((mask & 0x80) != 0) {
            changed |= downLeftHeld;
            downLeftHeld &= true;
        }
        if ((mask & 0x100) != 0) {
            changed |= downHeld;
            downHeld &= true;
        }
        if ((mask & 0x200) != 0) {
            changed |= downRightHeld;
            downRightHeld &= true;
        }
        if ((mask & 1) != 0)
            changed |= Game.getKeyState(6);
        return changed;
    }

    /**
     * Sends an event with an argument: value and source wait in the static pending fields, and
     * pendingResult starts at 0. Because the fields are shared, a nested trigger during the
     * dispatch overwrites them.
     */
    public final void trigger(int target, int value, GameSprite source) {
        pendingValue = value;
        pendingSource = source;
        pendingResult = 0;
        dispatchEvent(target, -1, -1);
    }

    /**
     * Polls every key mask into the static input flags. Category bits 16, 128, 512 and 8 force up,
     * up-left, up-right and fire to false for this poll and are cleared together at the end (664).
     * Diagonal presses also count when the matching straight keys are pressed together.
     */
    public static void updateFlags() {
        // With keepView set, Game.viewX and viewY are zeroed for the duration of the poll and
        // restored from savedViewport afterwards.
        if (keepView) {
            savedViewport[0] = Game.viewX;
            savedViewport[1] = Game.viewY;
            Game.viewX = 0;
            Game.viewY = 0;
        }
        if (!hasCategory(16)) {
            upHeld = Game.isKeyHeld(1028);
            upPressed = Game.isKeyPressed(1028);
        } else {
            upHeld = false;
            upPressed = false;
        }
        downHeld = Game.isKeyHeld(2304);
        downPressed = Game.isKeyPressed(2304);
        softKeyHeld = Game.isKeyHeld(1);
        Game.isKeyPressed(1);
        Game.isKeyHeld(1);
        if (!hasCategory(128)) {
            upLeftHeld = Game.isKeyHeld(2);
            upLeftPressed = Game.isKeyPressed(2) || (Game.isKeyPressed(4112) && Game.isKeyPressed(1028));
        } else {
            upLeftHeld = false;
            upLeftPressed = false;
        }
        if (!hasCategory(512)) {
            upRightHeld = Game.isKeyHeld(8);
            upRightPressed = Game.isKeyPressed(8) || (Game.isKeyPressed(8256) && Game.isKeyPressed(1028));
        } else {
            upRightHeld = false;
            upRightPressed = false;
        }
        leftHeld = Game.isKeyHeld(4112);
        rightHeld = Game.isKeyHeld(8256);
        leftPressed = Game.isKeyPressed(4112);
        rightPressed = Game.isKeyPressed(8256);
        downLeftPressed = Game.isKeyPressed(128) || (Game.isKeyPressed(4112) && Game.isKeyPressed(2304));
        downRightPressed = Game.isKeyPressed(512) || (Game.isKeyPressed(8256) && Game.isKeyPressed(2304));
        downLeftHeld = Game.isKeyHeld(128);
        downRightHeld = Game.isKeyHeld(512);
        leftReleased = Game.isKeyReleased(4112);
        rightReleased = Game.isKeyReleased(8256);
        if (!hasCategory(8)) {
            fireCombo = Game.isKeyCombo(16416);
            fireHeld = Game.isKeyHeld(16416);
            firePressed = Game.isKeyPressed(16416);
        } else {
            fireCombo = false;
            fireHeld = false;
            firePressed = false;
        }
        actionPressed = Game.isKeyPressed(65536);
        actionCombo = Game.isKeyCombo(65536);
        if (!Game.isKeyPressed(262144))
            Game.isKeyHeld(262144);
        extraHeld = Game.isKeyHeld(262144);
        softKeyDown = Game.isKeyHeld(1);
        if (keepView) {
            Game.viewX = savedViewport[0];
            Game.viewY = savedViewport[1];
        }
        clearCategory(664);
    }

    /**
     * Linear scan that stops at labelTotal or the first null; a negative id returns null without
     * scanning.
     */
    public static Marker findLabel(int id) {
        if (id < 0)
            return null;
        for (int i = 0; i < labelTotal && labels[i] != null; i++) {
            if (labels[i].id == id)
                return labels[i];
        }
        return null;
    }

    public static void clearLabels() {
        for (int i = 0; i < 50; i++)
            labels[i] = null;
        labelTotal = 0;
    }

    /**
     * Moves one step of length speed toward the target and reports arrival. The step comes from
     * the angle through cos, scaled back with >> 8. If the remaining distance on the axis with the
     * larger step is within that step, the sprite snaps to the target: with stepX 300, stepY 0 and
     * 250 left in x, it lands exactly. Both steps are zeroed afterwards.
     */
    public final boolean moveToward(int targetX, int targetY, int speed) {
        if (posX == targetX && posY == targetY)
            return true;
        int f = Game.angleOf(targetX - posX, targetY - posY);
        stepX = speed * Game.cos(f) >> 8;
        // The y component is cos(quarterTurn - f), taken as the sine of f.
        stepY = speed * Game.cos(Game.quarterTurn - f) >> 8;
        int i2, i3, i4, i5, i6, i7, i8, i9;
        if (((Math.abs(i2 = stepX) > Math.abs(i3 = stepY) && Math.abs(i4 = posX - targetX) <= Math.abs(i5 = stepX)) ||
                Math.abs(i6 = stepX) <= Math.abs(i7 = stepY) &&
                        Math.abs(i8 = posY - targetY) <= Math.abs(i9 = stepY))) {
            posX = targetX;
            posY = targetY;
            stepX = 0;
            stepY = 0;
            return true;
        }
        posX = posX + stepX;
        posY = posY + stepY;
        stepX = 0;
        stepY = 0;
        return false;
    }

    /**
     * Types 3, 26, 30 and 35 go into hazardSprites and, under category 4, stop animating and
     * updating in updateBehaviour.
     */
    private boolean isJumpType() {
        switch (type) {
            case 3:
            case 26:
            case 30:
            case 35:
                return true;
        }
        return false;
    }

    /**
     * Marks death in the way that matches the sprite's key: keyless sprites get 0x10000 and
     * request compaction, while keyed sprites get 0x8000 and stay in the registry for findByKey.
     * Types owning slot 6 release their parent; those owning slots 7 or 8 give the linked sprite
     * attribute 65536 and clear the link. Event 6 is sent last.
     */
    final void markDead() {
        if (id == -1) {
            flags |= 0x10000;
            sortNeeded = true;
        } else
            flags |= 0x8000;
        if (hasFlagLocal(6) && getParentLink() != null)
            ((Actor) this).releaseParent();
        GameSprite linked;
        if (hasFlagLocal(7) && (linked = getLinkedSprite()) != null) {
            linked.addAttribute(65536);
            setLinkedSprite(null);
        }
        if (hasFlagLocal(8)) {
            GameSprite[] linkArr = links;
            int kind = type;
            GameSprite other;
            if ((other = linkArr[linkSlot(kind, 8)]) != null) {
                other.addAttribute(65536);
                GameSprite[] linkArr2 = links;
                int kind2 = type;
                linkArr2[linkSlot(kind2, 8)] = null;
            }
        }
        dispatchEvent(6, -1, -1);
    }

    /**
     * Reads the same death bit markDead chose for this sprite's key.
     */
    final boolean isDead() {
        if (id == -1) {
            if ((flags & 0x10000) != 0)
                return true;
            return false;
        }
        if ((flags & 0x8000) != 0)
            return true;
        return false;
    }

    /**
     * Zeroes globalFlags and the weather state, so the next weather draw reseeds its particles and
     * picks a new cycle length.
     */
    static void resetStatics() {
        globalFlags = 0;
        weatherFull = false;
        weatherOn = false;
        seedReady = false;
        cycleTimer = 0;
        cycleLimit = 0;
        cycleCount = 0;
        cycleOffset = 0;
        cycleDelta = 0;
        cycleFlip = false;
    }

    static boolean hasCategory(int i) {
        if ((globalFlags & i) != 0)
            return true;
        return false;
    }

    static void setCategory(int i) {
        globalFlags |= i;
    }

    static void clearCategory(int i) {
        globalFlags &= ~i;
    }

    final boolean hasFlag(int i) {
        if ((flags & i) != 0)
            return true;
        return false;
    }

    final void addFlags(int i) {
        flags |= i;
    }

    final void clearFlags(int i) {
        flags &= ~i;
    }

    /**
     * Clears flags 16 and 32, not the attributes field: the sprite becomes drawable and takes part
     * in the on-screen pass again. activateAll sets both bits and does the reverse.
     */
    public final void clearAttributes() {
        clearFlags(16);
        clearFlags(32);
    }

    /**
     * True while flag 0x20 is clear, meaning the sprite is not excluded from the on-screen pass;
     * handleEvent45 tests this on its source links.
     */
    public final boolean isIdle() {
        if ((flags & 0x20) == 0)
            return true;
        return false;
    }

    public final void activateAll() {
        addFlags(32);
        addFlags(16);
    }

    /**
     * Bit 1 is part of the transform passed to the renderer as flags & 3, and moveAlongLinks
     * negates the x offset while it is set.
     */
    final void enableFlag() {
        flags |= 1;
    }

    final void disableFlag() {
        flags &= ~1;
    }

    final boolean isFlagSet() {
        if ((flags & 1) != 0)
            return true;
        return false;
    }

    final boolean isFlagClear() {
        if ((flags & 1) == 0)
            return true;
        return false;
    }

    final void setPosX(int x) {
        if (x == posX)
            return;
        posX = x;
    }

    /**
     * Shifts posX by i - i1, so offsetPos(10, 4) moves the sprite 6 units right.
     */
    final void offsetPos(int i, int i1) {
        setPosX(posX - i1 + i);
    }

    /**
     * Reads the current frame's x and y offsets from the renderer into outRect, negates x when bit
     * 1 is set and again when flipX is true, negates y when flipY is true, and moves by those
     * pixel offsets converted to fixed point.
     */
    final void moveAlongLinks(boolean moveX, boolean moveY, boolean flipX, boolean flipY) {
        int[] is = outRect;
        TextRenderer renderer = textRenderer;
        int e = renderX;
        int fy = renderY;
        is[0] = renderer.getOffsetX(e, fy);
        is[1] = renderer.getOffsetY(e, fy);
        if (moveX) {
            outRect[0] = isFlagSet() ? -outRect[0] : outRect[0];
            outRect[0] = flipX ? -outRect[0] : outRect[0];
            setPosX(posX + (outRect[0] << 8));
        }
        if (moveY) {
            outRect[1] = flipY ? -outRect[1] : outRect[1];
            setPosY(posY + (outRect[1] << 8));
        }
    }

    final void offsetY(int i, int i1) {
        setPosY(posY - i1 + i);
    }

    final void setPosY(int i) {
        if (i == posY)
            return;
        posY = i;
    }

    final void setPos(int i, int i1) {
        if (i == posX && i1 == posY)
            return;
        setPosX(i);
        setPosY(i1);
    }

    final void setPos3D(int i, int i1, int i2) {
        if (i == posX && i1 == posY && i2 == posZ)
            return;
        setPosX(i);
        setPosY(i1);
        setPosZ(i2);
    }

    final void setPosZ(int i) {
        if (i == posZ)
            return;
        posZ = i;
    }

    /**
     * True when the sprite lies in the 150 pixel depth window ahead of Actor.screenZ (38400 >> 8)
     * or has flag 4; type 0 never qualifies.
     */
    final boolean isNearPlayer() {
        short[] ss;
        if (type == 32)
            ss = data;
        if ((posZ < Actor.screenZ + 38400 && posZ > Actor.screenZ || hasFlag(4)) && type != 0)
            return true;
        return false;
    }

    /**
     * Decides whether a sprite joins this frame's update lists. Flag 32 or death excludes it, and
     * special mode defers to isNearPlayer. Types 201 and 0 never qualify, and type 63 and flag 4
     * always do. Flag 262144 tests bounds and flag 4194304 tests frameBounds against
     * Actor.boundsRect; other sprites test only their posX, posY point.
     */
    final boolean isOnScreen() {
        if (!hasFlag(32) && !isDead()) {
            if (Game.isSpecial())
                return isNearPlayer();
            if (type == 201 || type == 0)
                return false;
            if (type == 63)
                return true;
            if (hasFlag(4))
                return true;
            if (hasFlag(262144)) {
                if (!intersects(bounds, Actor.boundsRect))
                    return false;
            } else if (hasFlag(4194304)) {
                if (!intersects(((Actor) this).frameBounds, Actor.boundsRect))
                    return false;
            } else if (!pointInRect(posX, posY, Actor.boundsRect))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Reads a record whose first four shorts are type, key and pixel x and y, and keeps a
     * reference to the array as data. props and links are sized from the lookup tables for the
     * given type, so the tables must already be built. Each case then reads animation table index,
     * animation number, flags, height and attributes from type-specific offsets.
     */
    private void initFromData(int type, short[] ss) {
        this.type = type;
        id = ss[1];
        posX = ss[2] << 8;
        posY = ss[3] << 8;
        data = ss;
        GameSprite lm = this;
        int j = linkSlot(this.type, 13);
        int i = propCount(lm.type, 13);
        if (j > 0)
            lm.links = new GameSprite[j];
        if (i > 0)
            lm.props = new int[i];
        short s = 0, s1 = -1;
        height = 200;
        switch (this.type) {
            case 0:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                // Bit 0x20000 lets updateBehaviour advance the animation, and most types get it.
                // Types 10 and 28 add 0x800000 and 0x400000, so visibility and on-screen tests use
                // the Actor frameBounds.
                flags |= 0x8020000;
                height = ss[7];
                // Several types publish themselves through static fields: 0 sets Arena.instance,
                // 17 trackedSprite, 20 lastActor, 23 hero, 34 lastSprite, 35 lastHit. In each case
                // the last one created wins.
                Arena.instance = (Arena) this;
                break;
            case 1:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                break;
            case 2:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                break;
            case 3:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                attributes = ss[8] & 0xffff;
                break;
            case 5:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                attributes = ss[7];
                height = ss[8];
                break;
            case 6:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                break;
            case 7:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                break;
            case 8:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                // 0x80 keeps this type updating while AudioHolder freezes actors, since
                // updateBehaviour returns early only for sprites without flag 128.
                flags |= 0x20080;
                height = 229;
                break;
            case 9:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                break;
            case 10:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0xc20000;
                height = ss[11];
                attributes = ss[13];
                break;
            case 11:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                attributes = ss[8];
                break;
            case 12:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                break;
            case 13:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                break;
            case 14:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                height = ss[7];
                break;
            case 15:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                attributes = ss[8];
                break;
            case 16:
                s1 = ss[4];
                s = ss[5];
                height = ss[8];
                flags = ss[6];
                flags |= 0x20000;
                break;
            case 17:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                trackedSprite = this;
                break;
            case 18:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                attributes = ss[8];
                break;
            case 19:
                break;
            case 20:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20004;
                Actor.lastActor = (Actor) this;
                break;
            case 21:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                attributes = ss[8];
                break;
            case 22:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                attributes = ss[7];
                height = ss[10];
                break;
            case 23:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                attributes |= ss[11];
                hero = (Actor) this;
                break;
            case 24:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                attributes = ss[11];
                break;
            case 25:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[8];
                break;
            case 26:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                attributes = ss[8] & 0xffff;
                break;
            case 27:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                break;
            case 28:
                s1 = ss[4];
                s = ss[5];
                flags = ss[8];
                flags |= 0xc20000;
                height = ss[9];
                break;

            case 29:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                attributes = ss[9];
                hasSecondPhase = 1;
                break;
            case 30:
                s1 = ss[4];
                s = ss[5];
                flags = ss[6];
                flags |= 0x20000;
                height = ss[7];
                attributes = ss[8] & 0xffff;
                break;
            case 31:
                s1 = ss[4];
                s = ss[6];
                height = ss[9];
                flags = ss[8];
                flags |= 0x20000;
                break;
            case 32:
                s1 = ss[4];
                s = ss[6];
                height = ss[8];
                flags = ss[7];
                flags |= 0x20000;
                break;
            case 33:
                s1 = ss[4];
                s = ss[6];
                height = ss[8];
                flags = ss[7];
                flags |= 0x20000;
                attributes = ss[20];
                break;
            case 34:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20004;
                Actor.lastSprite = (Actor) this;
                break;
            case 35:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                Actor.lastHit = (Actor) this;
                break;
            case 36:
                s1 = ss[4];
                s = ss[5];
                height = ss[7];
                flags = ss[6];
                flags |= 0x20000;
                break;
            case 37:
                s1 = ss[4];
                s = ss[6];
                height = ss[8];
                flags = ss[7];
                flags |= 0x20000;
                attributes = ss[19];
                break;
            case 41:
                flags = ss[4];
                setState(ss[5]);
                flags |= 0x40000;
                // States 20 and 21 also get 0x80, so those sprites keep updating while actors are
                // frozen.
                if (ss[5] == 20 || ss[5] == 21)
                    flags |= 0x80;
                break;
            case 42:
                flags = ss[4];
                setState(ss[5]);
                break;
            case 43:
                flags = ss[4];
                flags |= 0x40000;
                break;
            case 44:
                flags = ss[5];
                attributes = ss[6];
                break;
            case 45:
                flags = ss[5];
                break;
            case 46:
                Marker ll;
                (ll = new Marker(posX, posY)).id = id;
                ll.value = ss[5];
                // Range is the pixel value in fixed point scaled by 15/20; data[6] = 20 gives 5120
                // * 15 / 20 = 3840.
                ll.range = (ss[6] << 8) * 15 / 20;
                ll.kind = ss[4];
                labels[labelTotal++] = ll;
                break;
            case 47:
                flags = ss[4];
                break;
            case 48:
                flags = ss[4];
                height = ss[5];
                // The state in data[6] picks what event 2 draws: 0 a full-screen rectangle, 2
                // rain, 3 snow and 4 leaves. States 2 to 4 also get 0x18, which hides the sprite
                // until an event 5000 or 5007 clears flag 16.
                flags |= 0x8000004;
                setState(ss[6]);
                if (ss[6] == 0)
                    lastFlagSprite = this;
                else if (ss[6] == 2 || ss[6] == 3 || ss[6] == 4) {
                    flags |= 0x18;
                    lastSwitchSprite = this;
                }
                break;
            case 49:
                flags = ss[4];
                attributes = ss[8];
                break;
            case 50:
                flags = ss[4];
                flags |= 0x40000;
                attributes = ss[5];
                break;
            case 51:
                flags = ss[4];
                flags |= 0x40000;
                break;
            case 52:
                flags = ss[10];
                flags |= 0x60000;
                height = ss[11];
                break;
            case 53:
                flags = ss[6];
                flags |= 0x40000;
                height = ss[7];
                break;
            case 54:
                flags = ss[4];
                break;
            case 55:
                flags = ss[4];
                break;
            case 56:
                flags = ss[4];
                break;
            case 61:
                flags = ss[5];
                flags |= 0x8020000;
                height = ss[4];
                break;
            case 62:
                s1 = ss[4];
                s = ss[5];
                flags = ss[8];
                attributes = ss[9];
                flags |= 0x8020084;
                height = ss[7];
                break;
            case 63:
                height = ss[5];
                // Flag 0x8000000 lets the layer through the global-bit filters in
                // processVisibleSprites, and height from data[5] places it in the draw order.
                flags = 134217728;
                heroSlots[ss[4]] = this;
                break;
            case 201:
                // The focus sprite owns the rectangles Actor uses for visibility, so it must exist
                // before the first resetFrameLists or visibility test.
                Actor.focusTarget = (Actor) this;
                Actor.viewport = new int[4];
                Actor.boundsRect = new int[4];
                Actor.clipBounds = new int[4];
                Actor.drawBounds = new int[4];
                break;
            // Unknown types end with type -1, which dispatchEvent ignores.
            default:
                this.type = -1;
                break;
        }
        // Frames load only when an animation table index was read (s1 >= 0); any exception from
        // the lookup or playback is caught, and initialization still returns normally.
        try {
            if (s1 >= 0) {
                setFrames(Game.tables[Game.indexes[s1]]);
                playAnimation(s, -1);
            }
        } catch (Exception e) {}
    }

    /**
     * Advances the animation and then sends update event 0. Normally animation needs flag 0x20000
     * and no global animation freeze. Under category 4 this reverses: every type except 0, the
     * hazard types and 62 animates, and those three groups also skip the update. Frozen actors
     * skip it unless flagged 128, and flag 64 skips event 0.
     */
    final void updateBehaviour() {
        boolean i, i1, i2;
        i = !hasCategory(4) && !AudioHolder.freezeAnimations && hasFlag(131072);
        i1 = hasCategory(4) && type != 0 && !isJumpType() && type != 62;
        if (i2 = (i == false && i1 == false) ? false : true) {
            GameSprite lm = this;
            advance(Game.animStep);
            switch (lm.type) {
                case 0:
                    ((Arena) lm).handleCommand(1, -1, -1);
                    break;
            }
        }
        if ((AudioHolder.running && AudioHolder.freezeActors && !hasFlag(128)) ||
                (hasCategory(4) && (type == 0 || isJumpType() || type == 62)))
            return;
        if (!hasFlag(64))
            dispatchEvent(0, -1, -1);
    }

    /**
     * Routes an event to the handler for the sprite's type; types without a case ignore it. Event
     * -1 sets up and resolves links, 0 updates, 2 draws, 5 rebuilds zone bounds, 6 follows death,
     * and values from 2000 up are commands.
     */
    public final void dispatchEvent(int event, int arg1, int arg2) {
        switch (type) {
            case 0:
                ((Arena) this).handleCommand(event, arg1, arg2);
                break;
            case 1:
                switch (event) {
                    case 2:
                        endBehaviour();
                        break;
                }
                break;
            case 2:
                ((Actor) this).handleEvent2(event, arg1, arg2);
                break;
            case 3:
                ((Actor) this).handleEvent3(event, arg1, arg2);
                break;
            case 5:
                ((Actor) this).handleEvent5(event, arg1, arg2);
                break;
            case 6:
                ((Actor) this).handleEvent6(event, arg1, arg2);
                break;
            case 7:
                ((Actor) this).handleEvent7(event, arg1, arg2);
                break;
            case 8:
                ((Actor) this).handleEvent8(event, arg1, arg2);
                break;
            case 9:
                ((Actor) this).handleEvent9(event, arg1, arg2);
                break;
            case 10:
                ((Actor) this).handleEvent10(event);
                break;
            case 11:
                ((Actor) this).handleEvent11(event, arg1, arg2);
                break;
            case 12:
                ((Actor) this).handleEvent12(event, arg1, arg2);
                break;
            case 13:
                ((Actor) this).handleEvent13(event, arg1, arg2);
                break;
            // Type 14 recomputes its bounds on event -1 and, on event 0, places itself between
            // scroll limits taken from data[8] to data[11].
            case 14: {
                GameSprite lm = this;
                switch (event) {
                    case -1:
                        lm.computeBounds();
                        break;
                    case 0:
                        lm.getTargetBounds(-1);
                        // parallax placement of the layer between its scroll limits
                        if (lm.data[8] != 0 && lm.data[10] != 0) {
                            // i4 and i5 are the pixel extents left and right of the anchor. While
                            // the tracked value i6 lies in the window, x moves linearly with it;
                            // outside, x is clamped to one end. With a view width of 100, data[10]
                            // 20, both extents 10 and i6 - i7 + i4 = 20, i9 is 80 * 20 / 40 = 40
                            // pixels.
                            int i4 = lm.posX - lm.bounds[0] >> 8;
                            int i5 = lm.bounds[2] - lm.posX >> 8;
                            int i6 = Animation.table[2][13];
                            int i7 = lm.data[2] + (MenuConstants.marginX + lm.data[8]) - MenuConstants.viewWidth;
                            int i8 = lm.data[2] - (MenuConstants.marginX + lm.data[8]);
                            if (i6 >= i7 - i4 && i6 <= i8 + i5) {
                                int i9 = (MenuConstants.viewWidth - lm.data[10]) * (i6 - i7 + i4) / (lm.data[10] + (i5 + i4));
                                lm.setPosX(((lm.data[2] + (MenuConstants.marginX + lm.data[8])) - i9) << 8);
                            } else if (i6 <= lm.data[2] - MenuConstants.viewWidth - i4)
                                lm.setPosX((i7 + MenuConstants.viewWidth) << 8);
                            else if (i6 >= lm.data[2] + MenuConstants.viewWidth + i5)
                                lm.setPosX(i8 << 8);
                        }
                        if (lm.data[9] != 0 && lm.data[11] != 0) {
                            int i4 = lm.posY - lm.bounds[1] >> 8;
                            int i5 = lm.bounds[3] - lm.posY >> 8;
                            // Same placement on the vertical axis, driven by Animation.linkAt(2)
                            // with data[9] and data[11]; each branch leaves the switch once a
                            // position is set.
                            int j = Animation.linkAt(2);
                            int i6 = lm.data[3] + (MenuConstants.marginY + lm.data[9]) - MenuConstants.viewHeight;
                            int i7 = lm.data[3] - (MenuConstants.marginY + lm.data[9]);
                            if (j >= i6 - i4 && j <= i7 + i5) {
                                int i8 = (MenuConstants.viewHeight - lm.data[11]) * (j - i6 + i4) / (lm.data[11] + (i4 + i5));
                                lm.setPosY(((lm.data[3] + (MenuConstants.marginY + lm.data[9])) - i8) << 8);
                                break;
                            }
                            if (j <= lm.data[3] - MenuConstants.viewHeight - i4) {
                                lm.setPosY((i6 + MenuConstants.viewHeight) << 8);
                                break;
                            }
                            if (j >= lm.data[3] + MenuConstants.viewHeight + i5)
                                lm.setPosY(i7 << 8);
                            break;
                        }
                        break;
                    case 2:
                        lm.endBehaviour();
                        break;
                }
                break;
            }
            case 15:
                ((Actor) this).handleEvent15(event, arg1, arg2);
                break;
            case 16:
                ((Actor) this).handleEvent16(event, arg1, arg2);
                break;
            case 17:
                switch (event) {
                    case 2:
                        localX = 0;
                        localY = 0;
                        endBehaviour();
                        break;
                }
                break;
            case 18:
                ((Actor) this).handleEvent18(event);
                break;
            case 19:
                break;
            case 20:
                ((Actor) this).handleEvent20(event, arg1, arg2);
                break;
            case 21:
                ((Actor) this).handleEvent21(event, arg1, arg2);
                break;
            case 22:
                ((Actor) this).handleEvent22(event, arg1, arg2);
                break;
            case 23:
                ((Actor) this).handleEvent23(event, arg1, arg2);
                break;
            case 24:
                ((Actor) this).handleEvent24(event, arg1, arg2);
                break;
            case 25:
                ((Actor) this).handleEvent25(event, arg1, arg2);
                break;
            case 26:
                ((Actor) this).handleEvent26(event, arg1, arg2);
                break;
            case 27:
                ((Actor) this).handleEvent27(event, arg1, arg2);
                break;
            case 28:
                ((Actor) this).handleEvent28(event, arg1, arg2);
                break;
            case 29:
                ((Actor) this).handleEvent29(event, arg1, arg2);
                break;
            case 30:
                ((Actor) this).handleEvent30(event, arg1, arg2);
                break;
            case 31:
                ((Actor) this).handleEvent31(event, arg1, arg2);
                break;
            case 32:
                ((Actor) this).handleEvent32(event, arg1, arg2);
                break;
            case 33:
                ((Actor) this).handleEvent33(event, arg1, arg2);
                break;
            case 34:
                ((Actor) this).handleEvent34(event, arg1, arg2);
                break;
            case 35:
                ((Actor) this).handleEvent35(event, arg1, arg2);
                break;
            case 36:
                ((Actor) this).handleEvent36(event, arg1, arg2);
                break;
            case 37:
                ((Actor) this).handleEvent37(event, arg1, arg2);
                break;
            case 41:
                ((Actor) this).handleEvent41(event);
                break;
            case 42:
                ((Actor) this).handleEvent42(event, arg1, arg2);
                break;
            case 43:
                ((Actor) this).handleEvent43(event);
                break;
            case 44:
                handleEvent44(event);
                break;
            case 45:
                handleEvent45(event);
                break;
            case 47:
                handleEvent47(event);
                break;
            // Type 48 covers screen effects: event -1 in state 0 hides the sprite, loads table 17
            // and enables animation, event 2 draws according to the state, and events from 2000 up
            // change visibility through setAnimation.
            case 48: {
                GameSprite lm = this;
                int i4 = getState();
                switch (event) {
                    case -1:
                        if (i4 == 0) {
                            // The stored value is handed unchanged to Game.clipPush when state 0
                            // draws.
                            lm.props[0] = -553648128;
                            lm.setAnimation(5001);
                            lm.setFrames(Game.tables[17]);
                            lm.playAnimation(0, -1);
                            lm.addFlags(131072);
                        }
                        break;
                    case 0:
                    case 5:
                        break;
                    case 2:
                        switch (i4) {
                            case 0: {
                                // Covers the whole 176 by 220 screen, resets local coordinates to
                                // the screen defaults and then ends the behaviour.
                                Game.clipPush(lm.props[0]);
                                Game.drawRect(Game.screen, 0, 0, 176, 220);
                                int i5 = ScreenConstants.defaultX;
                                int i9 = ScreenConstants.defaultY;
                                lm.localX = i5;
                                lm.localY = i9;
                                lm.endBehaviour();
                                break;
                            }
                            case 1:
                                break;
                            case 2:
                                // rain
                                if (++cycleTimer >= cycleLimit) {
                                    cycleTimer = 0;
                                    cycleLimit = cycleTable[Game.randRange(0, 3)];
                                    cycleFlip = !cycleFlip;
                                }
                                // First rain frame seeds 100 drops with random positions and
                                // colors; clearing the snow and leaf markers makes those modes
                                // reseed if they run next.
                                if (!weatherFull) {
                                    for (int i = 0; i < 100; i++) {
                                        rawX[i] = Game.random.nextInt();
                                        rawY[i] = Game.random.nextInt();
                                        rawSpeed[i] = seedTable[Game.randRange(0, seedTable.length)];
                                    }
                                    weatherFull = true;
                                    weatherOn = false;
                                    seedReady = false;
                                }
                                if (cycleFlip) {
                                    if (++cycleCount >= 100)
                                        cycleCount = 100;
                                } else if (--cycleCount <= 0)
                                    cycleCount = 0;
                                for (int i = 0; i < cycleCount; i++) {
                                    rawX[i] -= 6;
                                    rawY[i] += 12;
                                    rawX[i] = (rawX[i] - Actor.originX + 176) % 176 + Actor.originX;
                                    rawY[i] = (rawY[i] - Actor.originY + 220) % 220 + Actor.originY;
                                    int color = rawSpeed[i];
                                    Game.screen.setColor(color);
                                    int i9 = rawX[i] - Actor.originX;
                                    int i10 = rawY[i] - Actor.originY;
                                    int i11 = rawX[i] - Actor.originX - 2;
                                    int i12 = rawY[i] - Actor.originY + 5;
                                    Game.drawLine(Game.screen, i9, i10, i11, i12);
                                }
                                break;
                            case 3:
                                // snow
                                if (++cycleTimer >= cycleLimit) {
                                    cycleTimer = 0;
                                    cycleLimit = cycleTable[Game.randRange(0, 3)];
                                    cycleFlip = !cycleFlip;
                                }
                                // First snow frame seeds 120 flakes. Each horizontal speed is
                                // nextInt() % 5 - 5, between -9 and -1, and each rawDir is -1, 0
                                // or 1.
                                if (!weatherOn) {
                                    for (int i = 0; i < 120; i++) {
                                        rawX[i] = Game.random.nextInt() % 100 * 176 / 100 + Actor.originX;
                                        rawY[i] = Game.random.nextInt() % 100 * 220 / 100 + Actor.originY;
                                        rawSpeed[i] = Game.random.nextInt() % 5 - 5;
                                        rawDir[i] = (byte) (Game.random.nextInt() % 2);
                                    }
                                    weatherOn = true;
                                    weatherFull = false;
                                    seedReady = false;
                                }
                                if (cycleFlip) {
                                    if (++cycleCount >= 120)
                                        cycleCount = 120;
                                } else if (--cycleCount <= 0)
                                    cycleCount = 0;
                                Game.screen.setColor(16777215);
                                // Wind: cycleOffset counts frames down. Then a nonzero cycleDelta
                                // steps one toward zero every 3 frames, and when it reaches zero a
                                // pause of 80 + nextInt() % 30 frames (51 to 109) is set before a
                                // new delta is drawn.
                                if (cycleOffset > 1)
                                    cycleOffset--;
                                else if (cycleDelta != 0) {
                                    cycleDelta -= cycleDelta > 0 ? 1 : -1;
                                    cycleOffset = 3;
                                    if (cycleDelta == 0)
                                        cycleOffset = 80 + Game.random.nextInt() % 30;
                                } else {
                                    cycleOffset = 80 + Game.random.nextInt() % 30;
                                    cycleDelta = Game.randRange(-3, 3);
                                }
                                for (int i = 0; i < cycleCount; i++) {
                                    // Flakes drift by their speed plus the wind, fall 1 pixel per
                                    // frame, or 2 when rawDir is 0, and wrap in the screen window;
                                    // rawDir 0 flakes are drawn as 1 by 1 fills and the rest as
                                    // single-point lines.
                                    rawX[i] += rawSpeed[i] + cycleDelta;
                                    rawY[i]++;
                                    if (rawDir[i] == 0)
                                        rawY[i]++;
                                    rawX[i] = (rawX[i] + 176 - Actor.originX) % 176 + Actor.originX;
                                    rawY[i] = (rawY[i] + 220 - Actor.originY) % 220 + Actor.originY;
                                    if (rawDir[i] != 0) {
                                        int i9 = rawX[i] - Actor.originX;
                                        int i10 = rawY[i] - Actor.originY;
                                        int i11 = rawX[i] - Actor.originX;
                                        int i12 = rawY[i] - Actor.originY;
                                        Game.drawLine(Game.screen, i9, i10, i11, i12);
                                    } else {
                                        int i9 = rawX[i] - Actor.originX;
                                        int i10 = rawY[i] - Actor.originY;
                                        Game.fillRect(Game.screen, i9, i10, 1, 1);
                                    }
                                }
                                break;
                            case 4:
                                // falling leaves
                                if (!seedReady) {
                                    for (int i = 0; i < 16; i++) {
                                        rawX[i] = Game.random.nextInt();
                                        rawY[i] = Game.random.nextInt();
                                        rawSpeed[i] = Game.randRange(0, waveTable.length);
                                    }
                                    weatherFull = false;
                                    weatherOn = false;
                                    seedReady = true;
                                }
                                for (int i = 0; i < 16; i++) {
                                    rawX[i] -= 3;
                                    // Adding the waveTable step lowers rawY; a leaf that passes
                                    // above the origin gets a new x and step before the wrap
                                    // brings it back at the bottom. The frame is Game.zTick modulo
                                    // the animation's frame count.
                                    rawY[i] += waveTable[rawSpeed[i]];
                                    if (rawY[i] - Actor.originY < 0) {
                                        rawX[i] = Game.random.nextInt();
                                        rawSpeed[i] = Game.randRange(0, waveTable.length);
                                    }
                                    rawY[i] = (rawY[i] - Actor.originY + 220) % 220 + Actor.originY;
                                    rawX[i] = (rawX[i] - Actor.originX + 176) % 176 + Actor.originX;
                                    TextRenderer la;
                                    int b1 = (la = Game.tables[44]).getFrameCount(rawSpeed[i]);
                                    Graphics aa = Game.screen;
                                    int i6 = rawSpeed[i];
                                    int i7 = Game.zTick % b1;
                                    int i8 = rawX[i] - Actor.originX;
                                    int i9 = rawY[i] - Actor.originY;
                                    la.draw(aa, i6, i7, i8, i9, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        if (event >= 2000)
                            lm.setAnimation(event);
                        break;
                }
                break;
            }
            case 49:
                ((Actor) this).handleEvent49(event, arg1, arg2);
                break;
            case 50:
                handleEvent50(event);
                break;
            case 51:
                handleEvent51(event);
                break;
            case 52:
                ((Actor) this).handleEvent52(event, arg1, arg2);
                break;
            case 53:
                ((Actor) this).handleEvent53(event, arg1, arg2);
                break;
            // On events -2 and -1, stores its data[5] and data[6] pixel values as fixed point in
            // Arena props 53 and 54 and registers itself as Arena link 6.
            case 54:
                switch (event) {
                    case -2:
                    case -1:
                        Arena.instance.props[53] = data[5] << 8;
                        Arena.instance.props[54] = data[6] << 8;
                        Arena.instance.links[6] = this;
                        break;
                }
                break;
            case 55:
                ((Actor) this).handleEvent55(event, arg1, arg2);
                break;
            case 56:
                ((Actor) this).handleEvent56(event);
                break;
            case 61:
                ((Actor) this).handleEvent61(event);
                break;
            case 62:
                ((Actor) this).handleEvent62(event, arg1, arg2);
                break;
            // Type 63 draws a background layer chosen by data[4]: layer 0 repaints the marker
            // rectangles from the background image, layer 1 draws or scrolls the backdrop, layers
            // 2 and 3 draw the layer whole, and other values draw nothing.
            case 63:
                switch (event) {
                    case 0:
                        break;
                    case 2: {
                        int bgx, bgy;
                        bgx = Actor.originX;
                        bgy = Actor.originY;
                        short s = data[4];
                        Game.clipRect(Game.screen, 0, 0, 176, 220);
                        switch (s) {
                            case 0:
                                savedViewport[0] = 0;
                                savedViewport[1] = 0;
                                savedViewport[2] = 176;
                                savedViewport[3] = 220;
                                for (int i4 = 0; i4 < markerCount; i4++) {
                                    intersectRect(markerPoints[i4], savedViewport, scratchRect);
                                    if (!isEmptyRect(scratchRect)) {
                                        int i5 = scratchRect[0];
                                        int i9 = scratchRect[1];
                                        int i10 = scratchRect[2] - scratchRect[0];
                                        int i11 = scratchRect[3] - scratchRect[1];
                                        Game.clipRect(Game.screen, i5, i9, i10, i11);
                                        Image image = Game.backgroundImage;
                                        Graphics aa = Game.screen;
                                        Game.drawImage(aa, image, 0, 0, 20, true);
                                    }
                                }
                                break;
                            case 1:
                                // Game flag bit 32 sets the backdrop x to two thirds of the camera
                                // x with y 0. Flag bit 64, unless category 32 is set, draws the
                                // whole layer and skips the per-rectangle pass.
                                if (Game.hasFlagBit(32)) {
                                    bgx = (Actor.originX << 1) / 3;
                                    bgy = 0;
                                }
                                if (Game.hasFlagBit(64) && !hasCategory(32)) {
                                    Animation.draw(s, bgx, bgy);
                                    Graphics aa;
                                    Animation.drawTo(aa = Game.screen, 0, 0, s);
                                    break;
                                }
                                savedViewport[0] = 0;
                                savedViewport[1] = 0;
                                savedViewport[2] = 176;
                                savedViewport[3] = 220;
                                if (!Game.hasFlagBit(32))
                                    Animation.draw(s, bgx, bgy);
                                for (int i4 = 0; i4 < labelCount; i4++) {
                                    intersectRect(labelRects[i4], savedViewport, scratchRect);
                                    if (!isEmptyRect(scratchRect)) {
                                        int i5 = scratchRect[0];
                                        int i9 = scratchRect[1];
                                        int i10 = scratchRect[2] - scratchRect[0];
                                        int i11 = scratchRect[3] - scratchRect[1];
                                        Game.clipRect(Game.screen, i5, i9, i10, i11);
                                        if (Game.hasFlagBit(64)) {
                                            Graphics aa;
                                            Animation.drawTo(aa = Game.screen, 0, 0, s);
                                        } else {
                                            // scroll the cached backdrop by two thirds of the camera movement
                                            if (lastOriginX == -1000)
                                                lastOriginX = Actor.originX;
                                            if (scrollOffset == -1000)
                                                scrollOffset = Actor.originX % 176;
                                            // The offset moves by two thirds of the camera's x
                                            // motion, computed as (dx << 1) / 3, so a 30 pixel
                                            // move subtracts 20. If it falls below minus the
                                            // offscreen width, one width is added back.
                                            int i15 = scrollOffset;
                                            if (Actor.originX - lastOriginX != 0 &&
                                                    (i15 -= (Actor.originX - lastOriginX << 1) / 3) < 0 - Game.offscreen.getWidth())
                                                i15 += Game.offscreen.getWidth();
                                            int wrapped;
                                            // The offset is reduced modulo 176. A negative offset
                                            // copies the right part of the offscreen image to the
                                            // left edge and the left part after it; a positive one
                                            // does the mirror copy, so the backdrop wraps
                                            // seamlessly.
                                            if ((wrapped = i15 % 176) < 0) {
                                                Game.copyArea(Game.offscreen, 0 - wrapped, 0,
                                                        Game.offscreen.getWidth() + wrapped, Game.offscreen.getHeight(), 0, 0, 0, 20);
                                                Game.copyArea(Game.offscreen, 0, 0, 0 - wrapped,
                                                        Game.offscreen.getHeight(), 0, Game.offscreen.getWidth() + wrapped, 0, 20);
                                            } else {
                                                Game.copyArea(Game.offscreen, 0, 0,
                                                        Game.offscreen.getWidth() - wrapped, Game.offscreen.getHeight(), 0, wrapped, 0, 20);
                                                Game.copyArea(Game.offscreen, Game.offscreen.getWidth() - wrapped, 0, wrapped,
                                                        Game.offscreen.getHeight(), 0, 0, 0, 20);
                                            }
                                            scrollOffset = wrapped;
                                            lastOriginX = Actor.originX;
                                        }
                                        Game.clipRect(Game.screen, 0, 0, 176, 220);
                                    }
                                }
                                break;
                            case 2:
                            case 3: {
                                Animation.draw(s, bgx, bgy);
                                Graphics aa;
                                Animation.drawTo(aa = Game.screen, 0, 0, s);
                                // Layers 2 and 3 return directly after drawing the layer whole,
                                // without the rectangle clipping used by the other layers.
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    }
                }
                break;
            case 201:
                ((Actor) this).handleEvent201(event);
                break;
        }
    }

    /**
     * Restores the pose from the transform bits in flags & 3 and resets the animation state; most
     * types run this after drawing.
     */
    public final void endBehaviour() {
        pose = flags & 3;
        resetState();
    }

    // collects the 15 pixel grid cells crossed by a line, packed as (row << 16) + column
    static int[] computeStripe(int x1, int y1, int x2, int y2) {
        int[] path;
        (path = tempPath)[0] = 0;
        int i4 = 1;
        boolean steep;
        // Steep lines swap x and y so the walk always advances along the longer axis; cells are
        // still packed with the original x cell in the high half, so 0,0 to 29,0 yields 2 cells, 0
        // and 65536.
        if (steep = (Math.abs(y2 - y1) > Math.abs(x2 - x1))) {
            int t1 = x1;
            x1 = y1;
            y1 = t1;
            int t2 = x2;
            x2 = y2;
            y2 = t2;
        }
        boolean swapped;
        // Endpoints are swapped so x increases during the walk, and the collected cells are
        // reversed at the end to run from the given start point.
        if (swapped = (x1 > x2)) {
            int t7 = x1;
            x1 = x2;
            x2 = t7;
            int t5 = y1;
            y1 = y2;
            y2 = t5;
        }
        int dx = x2 - x1;
        int dy = Math.abs(y2 - y1);
        int cx = x1;
        int cy = y1;
        int first;
        if (steep)
            first = (cy / 15 << 16) + (cx / 15);
        else
            first = (cx / 15 << 16) + (cy / 15);
        i4++;
        path[1] = first;
        path[0] = 1;
        if (dx == 0)
            return path;
        // i12 is the next multiple of 15 on the major axis. abs1 is the minor-axis movement up to
        // that boundary, rounded up when there is a remainder and the line is not flat.
        int i11 = 15 - cx % 15;
        int i12 = cx + i11;
        int i13;
        int i14;
        int abs1 = Math.abs((i14 = (i13 = dx / 2) - dy * i11) / dx);
        if (i14 % dx != 0 && dy != 0)
            abs1++;
        int i15 = cy + (y1 < y2 ? abs1 : -abs1);
        int i16 = i14 % dx;
        int i17 = i15 / 15;
        int i18 = i16;
        int i19 = i15;
        // Each major-axis boundary adds the cell just entered. When the minor coordinate moves
        // into a new cell within the line's range, that cell is also added unless it lies exactly
        // on a boundary, so diagonal crossings list both cells.
        for (; i12 <= x2; i12 += 15) {
            int i20;
            if (steep)
                i20 = (i15 / 15 << 16) + i12 / 15;
            else
                i20 = (i12 / 15 << 16) + i15 / 15;
            path[i4++] = i20;
            path[0] = i4 - 1;
            int abs2 = Math.abs(((i18 -= dy * 15) - (dx - 1)) / dx);
            if ((i15 = i19 + (y1 < y2 ? abs2 : -abs2)) / 15 != i17 &&
                    i15 >= Math.min(y1, y2) && i15 <= Math.max(y1, y2)) {
                if (y1 < y2 ? i15 % 15 != 0 : Math.abs(i15 % 15) != 14) {
                    int i21;
                    if (steep)
                        i21 = (i15 / 15 << 16) + i12 / 15;
                    else
                        i21 = (i12 / 15 << 16) + i15 / 15;
                    path[i4++] = i21;
                    path[0] = i4 - 1;
                }
                i17 = i15 / 15;
            }
        }
        // Reverses entries 1..count in place to undo the endpoint swap; slot 0 keeps the count.
        if (swapped) {
            int i20 = path[0];
            int i21 = path[0];
            for (int i22 = 1; i22 < 1 + i21 / 2; i22++) {
                int i23 = path[i22];
                path[i22] = path[i20 + 1 - i22];
                path[i20 + 1 - i22] = i23;
            }
        }
        return path;
    }

    /**
     * Writes rectangle i of the current frame into is, in world fixed point; a frame with fewer
     * rectangles gives all zeros.
     */
    public final void moveAlongPath(int[] is, int i) {
        TextRenderer renderer = textRenderer;
        int e = renderX;
        moveRect(renderer, e, renderY, i, is, flags);
    }

    /**
     * Same lookup as moveAlongPath, but always uses rectangle index 2 and leaves the result
     * relative to the frame, without converting to world coordinates.
     */
    public final void moveAlongPathTwo(int[] is, int i) {
        TextRenderer renderer = textRenderer;
        int e = renderX;
        applyRectMove(renderer, e, renderY, 2, is, flags);
    }

    /**
     * Selector -1 returns computeBounds. Selector 0 sends event 5 and, when the Actor frameBounds
     * come back empty, fills them from rectangle 0 of the current frame; this needs an Actor.
     */
    public final int[] getTargetBounds(int i) {
        switch (i) {
            case -1:
                return computeBounds();
            case 0:
                dispatchEvent(5, -1, -1);
                int[] ba;
                if (isEmptyRect(ba = ((Actor) this).frameBounds))
                    moveAlongPath(ba, 0);
                return ba;
        }
        return null;
    }

    public final int getSlotValue(int i) {
        return getSlot(i, 1);
    }

    /**
     * Returns the time before rectangle i1 first appears in animation i, by summing frame
     * durations until a frame has that rectangle. With durations 3, 4 and 5 and the rectangle
     * first in frame 2, the result is 7; with none, it is the total duration.
     */
    public final int getSlot(int i, int i1) {
        int i2 = 0;
        TextRenderer renderer = textRenderer;
        for (int i3 = 0; i3 < renderer.getFrameCount(i); i3++) {
            moveRect(renderer, i, i3, i1, scratchRect, flags);
            if (!isEmptyRect(scratchRect))
                break;
            i2 += renderer.getFrameDuration(i, i3);
        }
        return i2;
    }

    /**
     * Approximates Euclidean distance as the larger component plus three eighths of the smaller,
     * using shifts: 30, 40 gives 70 - 15 - 7 + 3 = 51, against a true 50.
     */
    public static int gridDistance(int i, int i1) {
        if (i == 0 && i1 == 0)
            return 0;
        if (i < 0)
            i = -i;
        if (i1 < 0)
            i1 = -i1;
        int small = i > i1 ? i1 : i;
        return i + i1 - (small >> 1) - (small >> 2) + (small >> 3);
    }

    /**
     * Converts fixed point differences to pixels before measuring, so the result is in pixels.
     */
    public static int pixelDistance(int x1, int y1, int x2, int y2) {
        return gridDistance(x1 - x2 >> 8, y1 - y2 >> 8);
    }

    /**
     * An all-zero rectangle is the shared empty marker written by clearRect and the rectangle
     * helpers.
     */
    public static boolean isEmptyRect(int[] is) {
        if (is[0] == 0 && is[1] == 0 && is[2] == 0 && is[3] == 0)
            return true;
        return false;
    }

    final void resetRect() {
        if (bounds == null)
            bounds = new int[4];
        else
            clearRect(bounds);
    }

    static void clearRect(int[] is) {
        is[3] = 0;
        is[2] = 0;
        is[1] = 0;
        is[0] = 0;
    }

    /**
     * Scales each edge's distance from the anchor by i percent. The anchor is posX and posY
     * normally, or the local screen point in special mode. An edge 1000 units left at 150 percent
     * moves to 1500; 50 uses shifts, and values of 0 or below, or exactly 100, change nothing.
     */
    public final void growRect(int[] is, int i) {
        if (i <= 0 || i == 100)
            return;
        int i1, i2, i3, i4;
        if (Game.isSpecial()) {
            int sx;
            i1 = ((sx = localX) << 8) - is[0];
            int sx1;
            i2 = is[2] - ((sx1 = localX) << 8);
            int sy;
            i3 = ((sy = localY) << 8) - is[1];
            int sy1;
            i4 = is[3] - ((sy1 = localY) << 8);
        } else {
            i1 = posX - is[0];
            i2 = is[2] - posX;
            i3 = posY - is[1];
            i4 = is[3] - posY;
        }
        int i5, i6, i7, i8;
        // Each result is the change in edge distance, so subtracting it from left and top and
        // adding it to right and bottom resizes symmetrically about the anchor's proportions.
        if (i == 50) {
            i5 = (i1 >> 1) - i1;
            i6 = (i2 >> 1) - i2;
            i7 = (i3 >> 1) - i3;
            i8 = (i4 >> 1) - i4;
        } else {
            i5 = i1 * i / 100 - i1;
            i6 = i2 * i / 100 - i2;
            i7 = i3 * i / 100 - i3;
            i8 = i4 * i / 100 - i4;
        }
        is[0] -= i5;
        is[2] += i6;
        is[1] -= i7;
        is[3] += i8;
    }

    /**
     * Fills bounds from the current frame's extents around the anchor, pixel position normally or
     * the local screen point in special mode, converted to fixed point. Returns null when no
     * renderer is set, and reuses the same array on every call.
     */
    public final int[] computeBounds() {
        TextRenderer renderer = textRenderer;
        if (textRenderer == null)
            return null;
        if (pathBuf == null)
            pathBuf = new int[4];
        if (bounds == null)
            bounds = new int[4];
        else {
            int[] is = bounds;
            int[] is1 = bounds, is2 = bounds;
            bounds[3] = 0;
            is2[2] = 0;
            is1[1] = 0;
            is[0] = 0;
        }
        int a1;
        // Renderer extents are refetched only when the frame index changes; type 14 always
        // refetches.
        if ((a1 = frameIndex()) != lastPathState || type == 14) {
            lastPathState = a1;
            int e = renderX;
            int fy = renderY;
            Game.isSpecial();
            renderer.getBounds(pathBuf, e, fy, 0, 0, flags & 3);
        }
        int i = !Game.isSpecial() ? posX >> 8 : localX;
        int i1 = !Game.isSpecial() ? posY >> 8 : localY;
        bounds[0] = i + pathBuf[0] << 8;
        bounds[1] = i1 + pathBuf[1] << 8;
        bounds[2] = i + pathBuf[2] << 8;
        bounds[3] = i1 + pathBuf[3] << 8;
        // Type 24 extends the bottom edge by data[9] pixels for each of props[4] + 3 units.
        if (type == 24)
            bounds[3] += (data[9] << 8) * (props[4] - 1 + 4);
        // In special mode, bounds scale by the range prop as a percentage, lowered by 40 for type
        // 32 when above 40, so range 100 leaves them as they are.
        if (Game.isSpecial() && type != 10)
            if (type == 32 && getRangeProp() > 40)
                growRect(bounds, getRangeProp() - 40);
            else
                growRect(bounds, getRangeProp());
        return bounds;
    }

    /**
     * Fetches rectangle i2 of frame i1 in animation i as left, top, width, height, adds the frame
     * offset, and turns width and height into right and bottom. Rectangle 2, 3, 10, 4 with offset
     * 5, -1 becomes 7, 2, 17, 6; an empty rectangle is returned without the offset.
     */
    static void applyRectMove(TextRenderer la, int i, int i1, int i2, int[] is, int i3) {
        if (la == null)
            return;
        if (la.getRectCount(la.getFrameId(i, i1)) <= i2) {
            clearRect(is);
            return;
        }
        int b1 = la.getOffsetX(i, i1);
        int c = la.getOffsetY(i, i1);
        la.getRect(i, i1, i2, is, i3 & 3);
        if (isEmptyRect(is))
            return;
        is[0] += b1;
        is[1] += c;
        is[2] += is[0];
        is[3] += is[1];
    }

    /**
     * Same as applyRectMove followed by toWorldRect, so 7, 2, 17, 6 on a sprite at pixel 100, 50
     * becomes 107, 52, 117, 56 in fixed point.
     */
    private void moveRect(TextRenderer la, int i, int i1, int i2, int[] is, int i3) {
        if (la == null)
            return;
        if (la.getRectCount(la.getFrameId(i, i1)) <= i2) {
            clearRect(is);
            return;
        }
        int b1 = la.getOffsetX(i, i1);
        int c = la.getOffsetY(i, i1);
        la.getRect(i, i1, i2, is, i3 & 3);
        if (isEmptyRect(is))
            return;
        is[0] += b1;
        is[1] += c;
        is[2] += is[0];
        is[3] += is[1];
        toWorldRect(is);
    }

    /**
     * Adds the sprite's pixel position to each edge and then shifts everything into fixed point,
     * so is must hold pixel values relative to the sprite.
     */
    public final void toWorldRect(int[] is) {
        is[0] += posX >> 8;
        is[1] += posY >> 8;
        is[2] += posX >> 8;
        is[3] += posY >> 8;
        is[0] <<= 8;
        is[1] <<= 8;
        is[2] <<= 8;
        is[3] <<= 8;
    }

    /**
     * Screen position in pixels relative to the camera origin; processVisibleSprites calls this
     * right before each draw event.
     */
    final void syncLastPosition() {
        localX = (posX >> 8) - Actor.originX;
        localY = (posY >> 8) - Actor.originY;
    }

    static int localXOf(int i) {
        return (i >> 8) - Actor.originX;
    }

    static int localYOf(int i) {
        return (i >> 8) - Actor.originY;
    }

    static int worldXOf(int i) {
        return 0 + Actor.originX << 8;
    }

    /**
     * Inverse of localYOf: a screen pixel y becomes a world fixed point y.
     */
    static int worldYOf(int i) {
        return i + Actor.originY << 8;
    }

    static void toLocalRect(int[] is) {
        is[0] = (is[0] >> 8) - Actor.originX;
        is[1] = (is[1] >> 8) - Actor.originY;
        is[2] = (is[2] >> 8) - Actor.originX;
        is[3] = (is[3] >> 8) - Actor.originY;
    }

    /**
     * A height of 260 on a type owning slot 11 means the attack range prop stands in for the
     * height, in both getRange and setHeight.
     */
    final int getRange() {
        if (height == 260 && hasFlagLocal(11))
            return getAttackRange();
        return height;
    }

    public final void setHeight(int i) {
        if (height == 260 && hasFlagLocal(11)) {
            setAttackRange(i);
            return;
        }
        height = i;
    }

    /**
     * Builds categoryMask by setting bit r for every type listed in row r of categoryTable, then
     * returns false. Bits are ORed in, so repeated calls leave the mask unchanged. A type listed
     * in rows 2 and 5 gets 4 + 32 = 36.
     */
    public static boolean isBlockedStatic() {
        if (categoryMask == null)
            categoryMask = new int[64];
        for (int i = 0; i < 64; i++) {
            int i1 = i;
            for (int i2 = 0; i2 < 13; i2++) {
                for (int i3 = 0; i3 < categoryTable[i2].length; i3++) {
                    if (categoryTable[i2][i3] == i)
                        categoryMask[i1] |= 1 << i2;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether this sprite's type belongs to slot group i; categoryMask must already be
     * built.
     */
    private boolean hasFlagLocal(int i) {
        if ((categoryMask[type] & 1 << i) != 0)
            return true;
        return false;
    }

    /**
     * Builds both offset tables with a stride of 14 per type. For each type, the base count comes
     * from codeTable, and rows containing the type get consecutive offsets, each adding that row's
     * step. With base 14 and rows 2 and 5 whose props steps are 3 and 0, row 2 gets 14, row 5 gets
     * 17 and column 13 holds the total 17.
     */
    public static void buildLookupTables() {
        int i = (stepTable.length + 1) / 2 + 1;
        lookupA = new byte[i * 64];
        lookupB = new byte[i * 64];
        for (int i1 = 0; i1 < 64; i1++) {
            int i2 = i1;
            int i3 = i1;
            int i4 = 0;
            int i5 = 13;
            int i6 = i2;
            int i7 = 0;
            // This first pass sums the total props size for column 13; the second pass below
            // assigns the per-row offsets, restarting from the same base.
            for (int i8 = 0; i8 < codeTable.length; i8 += 3) {
                if (i6 == codeTable[i8]) {
                    i7 = 0 + codeTable[i8 + 1];
                    break;
                }
            }
            int i8 = i7;
            int i9 = (stepTable.length + 1) / 2;
            for (int i10 = 0; i10 < i9; i10++) {
                int i11 = i10;
                if (13 > i11) {
                    for (int i12 = 0; i12 < categoryTable[i11].length; i12++) {
                        if (categoryTable[i11][i12] == i6) {
                            i8 += stepTable[i10 << 1];
                            break;
                        }
                    }
                }
            }
            int i10 = i8;
            for (int i11 = 0; i11 < codeTable.length; i11 += 3) {
                if (i2 == codeTable[i11]) {
                    i4 = 0 + codeTable[i11 + 1];
                    break;
                }
            }
            int i11 = 0;
            int i12 = (stepTable.length + 1) / 2;
            for (int i13 = 0; i13 < i12; i13++) {
                int i14 = i13;
                lookupA[i3 * i + i14] = -1;
                for (int i15 = 0; i15 < categoryTable[i14].length; i15++) {
                    if (categoryTable[i14][i15] == i2) {
                        lookupA[i3 * i + i14] = (byte) (i4 + i11);
                        i11 += stepTable[i13 << 1];
                        break;
                    }
                }
            }
            // Column 13 holds the total, which initFromData reads through propCount and linkSlot
            // to size props and links.
            lookupA[i3 * i + i - 1] = (byte) i10;
        }
        // Same layout for links, using the third codeTable entry as the base and the odd stepTable
        // entries as row sizes.
        for (int i1 = 0; i1 < 64; i1++) {
            int i2 = i1;
            int i3 = i1;
            short s = 0;
            int i4 = 13;
            int i5 = i2;
            short s1 = 0;
            for (int i6 = 0; i6 < codeTable.length; i6 += 3) {
                if (i5 == codeTable[i6]) {
                    s1 = codeTable[i6 + 2];
                    break;
                }
            }
            int i6 = s1;
            int i7 = (stepTable.length + 1) / 2;
            for (int i8 = 0; i8 < i7; i8++) {
                int i9 = i8;
                if (13 > i9) {
                    for (int i10 = 0; i10 < categoryTable[i9].length; i10++) {
                        if (categoryTable[i9][i10] == i5) {
                            i6 += stepTable[(i8 << 1) + 1];
                            break;
                        }
                    }
                }
            }
            int i8 = i6;
            for (int i9 = 0; i9 < codeTable.length; i9 += 3) {
                if (i2 == codeTable[i9]) {
                    s = codeTable[i9 + 2];
                    break;
                }
            }
            int i9 = 0;
            int i10 = (stepTable.length + 1) / 2;
            for (int i11 = 0; i11 < i10; i11++) {
                int i12 = i11;
                lookupB[i3 * i + i12] = -1;
                for (int i13 = 0; i13 < categoryTable[i12].length; i13++) {
                    if (categoryTable[i12][i13] == i2) {
                        lookupB[i3 * i + i12] = (byte) (s + i9);
                        i9 += stepTable[(i11 << 1) + 1];
                        break;
                    }
                }
            }
            lookupB[i3 * i + i - 1] = (byte) i8;
        }
    }

    public static int linkCount(int i, int i1) {
        return linkSlot(i, i1);
    }

    /**
     * Index into links for slot group i1 of type i, or the total when i1 is 13; types from 64 up
     * get 0. Rows the type lacks give -1, so the link accessors must only be used on types that
     * own the row.
     */
    private static int linkSlot(int i, int i1) {
        int stride = (stepTable.length + 1) / 2 + 1;
        if (i < 64)
            return lookupB[i * stride + i1];
        return 0;
    }

    /**
     * Offset into props for slot group i1 of type i, or the total when i1 is 13; rows the type
     * lacks give -1, so only types in that row may use the matching accessors.
     */
    public static int propCount(int i, int i1) {
        int stride = (stepTable.length + 1) / 2 + 1;
        if (i < 64)
            return lookupA[i * stride + i1];
        return 0;
    }

    /**
     * Health, maximum health and cooldown occupy the three props slots starting at the row 2
     * offset.
     */
    public final int getHealth() {
        int y = type, i = 2;
        int i1 = y;
        int i2 = 0 + propCount(y, i);
        return props[i2];
    }

    public final void setHealth(int i) {
        int y = type, i1 = 2;
        int i2 = y;
        int i3 = 0 + propCount(y, i1);
        props[i3] = i;
    }

    /**
     * Positive amounts are clamped to the maximum, so health 90 of 100 plus 20 gives 100, and a
     * call at or above the maximum does nothing. Negative amounts are not clamped.
     */
    public final void addHealth(int i) {
        int y = type, i1 = 2;
        int i2 = y;
        int i3 = 0 + propCount(y, i1);
        if (i > 0 && props[i3] >= getMaxHealth())
            return;
        if (i > 0 && props[i3] > getMaxHealth() - i) {
            props[i3] = getMaxHealth();
            return;
        }
        props[i3] += i;
    }

    /**
     * Outside special mode, difficulties 1 and 2 scale any amount to 70 percent with truncation
     * toward zero, so -15 becomes -10.
     */
    public final void adjustHealth(int i) {
        if (!Game.isSpecial())
            if (Game.difficulty == 1)
                i = i * 70 / 100;
            else if (Game.difficulty == 2)
                i = i * 70 / 100;
        addHealth(i);
    }

    public final int getMaxHealth() {
        int y = type, i = 2;
        int i1 = y;
        int i2 = 1 + propCount(y, i);
        return props[i2];
    }

    public final void setMaxHealth(int i) {
        int y = type, i1 = 2;
        int i2 = y;
        int i3 = 1 + propCount(y, i1);
        props[i3] = i;
    }

    /**
     * A stored 0 means unset, and 448 is returned instead.
     */
    public final int getCooldown() {
        int y = type, i = 2;
        int i1 = y;
        int i2 = 2 + propCount(y, i);
        if (props[i2] == 0)
            return 448;
        else
            return props[i2];
    }

    public final void setCooldown(int i) {
        int y = type, i1 = 2;
        int i2 = y;
        int i3 = 2 + propCount(y, i1);
        props[i3] = i;
    }

    /**
     * Range percentage used by computeBounds in special mode; it sits at the row 9 offset.
     */
    public final int getRangeProp() {
        int y = type, i = 9;
        int i1 = y;
        int i2 = 0 + propCount(y, i);
        return props[i2];
    }

    public final void setRangeProp(int i) {
        int y = type, i1 = 9;
        int i2 = y;
        int i3 = 0 + propCount(y, i1);
        props[i3] = i;
    }

    public final int getAttackRange() {
        int y = type, i = 11;
        int i1 = y;
        int i2 = 0 + propCount(y, i);
        return props[i2];
    }

    public final void setAttackRange(int i) {
        int y = type, i1 = 11;
        int i2 = y;
        int i3 = 0 + propCount(y, i1);
        props[i3] = i;
    }

    /**
     * Bit 0x4000 lives in the shared renderer's flags, so it affects every sprite using the same
     * renderer.
     */
    final boolean isViewLocked() {
        if ((textRenderer.flags & 0x4000) != 0)
            return true;
        return false;
    }

    final void setViewLocked(boolean locked) {
        TextRenderer renderer = textRenderer;
        if (locked)
            renderer.flags |= 0x4000;
        else
            renderer.flags &= ~0x4000;
    }

    public final boolean isAttribute(int i) {
        if ((attributes & i) != 0)
            return true;
        return false;
    }

    public final void addAttribute(int i) {
        attributes |= i;
    }

    public final void removeAttribute(int i) {
        attributes &= ~i;
    }

    /**
     * State and substate sit at the row 3 and row 4 offsets; type 48 uses the state to choose its
     * draw mode.
     */
    public final int getState() {
        int[] is = props;
        int y = type, i = 3;
        int i1 = y;
        return is[propCount(y, i)];
    }

    public final void setState(int i) {
        int[] is = props;
        int y = type, i1 = 3;
        int i2 = y;
        is[propCount(y, i1)] = i;
    }

    public final int getSubState() {
        int[] is = props;
        int y = type, i = 4;
        int i1 = y;
        return is[propCount(y, i)];
    }

    public final void setSubState(int i) {
        int[] is = props;
        int y = type, i1 = 4;
        int i2 = y;
        is[propCount(y, i1)] = i;
    }

    /**
     * Link accessors use row 6 for the parent, 12 for the target, 7 for the linked sprite and 10
     * for the secondary link; casts to Actor fail if a plain sprite is stored in an Actor slot.
     */
    public final Actor getParentLink() {
        GameSprite[] lms = links;
        int y = type, i = 6;
        int i1 = y;
        return (Actor) lms[linkSlot(y, i)];
    }

    public final void setParentLink(Actor lp) {
        GameSprite[] lms = links;
        int y = type, i = 6;
        int i1 = y;
        lms[linkSlot(y, i)] = lp;
    }

    public final Actor getTargetLink() {
        GameSprite[] lms = links;
        int y = type, i = 12;
        int i1 = y;
        return (Actor) lms[linkSlot(y, i)];
    }

    public final void setTargetLink(Actor lp) {
        GameSprite[] lms = links;
        int y = type, i = 12;
        int i1 = y;
        lms[linkSlot(y, i)] = lp;
    }

    public final GameSprite getLinkedSprite() {
        GameSprite[] lms = links;
        int y = type, i = 7;
        int i1 = y;
        return lms[linkSlot(y, i)];
    }

    public final void setLinkedSprite(GameSprite lm) {
        GameSprite[] lms = links;
        int y = type, i = 7;
        int i1 = y;
        lms[linkSlot(y, i)] = lm;
    }

    public final GameSprite getSecondaryLink() {
        GameSprite[] lms = links;
        int y = type, i = 10;
        int i1 = y;
        return lms[linkSlot(y, i)];
    }

    public final void setSecondaryLink(GameSprite lm) {
        GameSprite[] lms = links;
        int y = type, i = 10;
        int i1 = y;
        lms[linkSlot(y, i)] = lm;
    }

    /**
     * Script trigger zone. Events -2 and -1 build a rectangle from data[7] and data[8] and resolve
     * links[0] from key data[10]. Event 0 tests the condition chosen by data[4]. When it holds,
     * attributes 1, 2 and 4 set the AudioHolder freeze flags, and a positive script id in data[9]
     * loads and starts that script.
     */
    private void handleEvent44(int i) {
        switch (i) {
            case -2:
            case -1:
                // Event 5 rebuilds the rectangle first. In special mode the zone then sits on the
                // depth axis: posY becomes 0 and posZ comes from data[3].
                handleEvent44(5);
                links[0] = findByKey(data[10]);
                if (Game.isSpecial()) {
                    posY = 0;
                    posZ = data[3] << 8;
                    return;
                }
                break;
            case 0: {
                GameSprite lm = this;
                boolean z = false;
                switch (lm.data[4]) {
                    case 0:
                        // Condition 0 tests whether the linked sprite's position, or the Arena's
                        // when there is no link, lies in the rectangle; condition 1 fires on the
                        // first update.
                        z = lm.links[0] == null ? pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds)
                                : pointInRect(lm.links[0].posX, lm.links[0].posY, lm.bounds);
                        break;
                    case 1:
                        z = true;
                        break;
                    case 2:
                        if (Arena.instance.kind == 213)
                            z = true;
                        break;
                    case 3: {
                        Actor lp;
                        int i1;
                        // Fires for a type-3 kind-48 link at half health or less that sees the
                        // Arena and is seen by it, within 60 pixels horizontally (15360 >> 8), or
                        // for a type-33 link whose link 4 has finished animating.
                        if ((lp = (Actor) lm.links[0]).type == 3 && lp.kind == 48 && lp.getHealth() << 1 <= lp.getMaxHealth() &&
                                lp.props[0] - lp.stateTicks <= 3 && lp.canSee(Arena.instance) && Arena.instance.canSee(lp) &&
                                Math.abs((i1 = lp.posX - Arena.instance.posX)) <= 15360)
                            z = true;
                        if (lp.type == 33 && lp.links[4] != null && lp.links[4].isAnimationDone())
                            z = true;
                        break;
                    }
                    case 4:
                    case 20: {
                        if (lm.data[4] == 20 && !Arena.instance.isReady())
                            break;
                        // The linked sprite's data[5] + 1 is a key kind for hasKeyItem. Standing
                        // inside with kind 5 or 2 sets category 8 or 16, which blocks fire or up
                        // on the next poll. Kinds outside 0 to 9 return without firing, and a held
                        // key fires and kills the linked sprite.
                        int i1 = lm.links[0].data[5] + 1;
                        boolean a1;
                        if (a1 = pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds)) {
                            if (i1 == 5)
                                setCategory(8);
                            else if (i1 == 2)
                                setCategory(16);
                        }
                        if (i1 >= 0 && i1 <= 9) {
                            if (hasKeyItem(i1) && a1) {
                                z = true;
                                lm.links[0].markDead();
                            }
                            break;
                        }
                        return;
                    }
                    case 5:
                        if ((Actor.collisionFlags(1048583, ((Actor) lm.links[0]).frameBounds) & 0xc0000) != 0)
                            z = true;
                        break;
                    case 6:
                        if ((Arena.instance.kind != 204 && Arena.instance.kind != 205) ||
                                !pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds))
                            break;
                        z = true;
                        break;
                    case 7:
                        if (pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds) &&
                                Arena.instance.state == 1)
                            z = true;
                        break;
                    case 8:
                        // Fires once the score reaches 200, outside the listed Arena kinds and
                        // states, and when pendingResult is not 1; firing also clears
                        // Game.flagSet.
                        if (Game.score >= 200 && Arena.instance.state != 2 &&
                                Arena.instance.kind != 97 && Arena.instance.kind != 120 && Arena.instance.kind != 121 &&
                                Arena.instance.state != 14 && pendingResult != 1) {
                            z = true;
                            Game.flagSet = false;
                        }
                        break;
                    case 9:
                        if (Arena.instance.kind == 135)
                            z = true;
                        break;
                    case 10:
                        // Fires while the Arena's depth lies strictly inside the zone's span of
                        // data[8] pixels beyond its own posZ.
                        if (lm.posZ < Arena.instance.posZ && lm.posZ + (lm.data[8] << 8) > Arena.instance.posZ)
                            z = true;
                        break;
                    case 11:
                        if (lm.links[0].getHealth() <= 0)
                            z = true;
                        break;
                    case 12: {
                        // With a maximum of 300, the threshold is 30. It fires only if no hazard
                        // in this frame's list other than type 35 reports not alive, the link's
                        // kind is not 5, and it has been in its state more than 10 ticks. Firing
                        // resets the Arena's stance, sets Actor.endFlag and refills Arena health.
                        int i1 = 1;
                        if (lm.links[0].getHealth() <= lm.links[0].getMaxHealth() / 10) {
                            Actor lp;
                            for (int i2 = 0; (lp = (Actor) hazardSprites[i2]) != null; i2++) {
                                if (lp.type != 35 && !lp.isAlive()) {
                                    i1 = 0;
                                    break;
                                }
                            }
                        }
                        if (i1 != 0 && lm.links[0].getHealth() <= lm.links[0].getMaxHealth() / 10 &&
                                ((Actor) lm.links[0]).kind != 5 && ((Actor) lm.links[0]).stateTicks > 10) {
                            Arena.instance.setStance(0, false);
                            Actor.endFlag = 1;
                            Arena.instance.setHealth(Arena.instance.getMaxHealth());
                            z = true;
                        }
                        break;
                    }
                    case 13:
                        if (lm.links[0].isDead())
                            z = true;
                        break;
                    case 14:
                    case 15: {
                        Actor lp = (Actor) lm.links[0];
                        if ((lm.data[4] == 14 && lp.kind == 8) ||
                                (lm.data[4] == 15 && lp.kind == 9 && lp.isAnimationDone()))
                            z = true;
                        break;
                    }
                    case 16:
                        if (lm.links[0].getHealth() <= lm.links[0].getMaxHealth() / 2)
                            z = true;
                        break;
                    case 17:
                        if (Actor.lastHit != null && (Actor.lastHit.isDead() || Actor.lastHit.getHealth() <= 0))
                            z = true;
                        break;
                    case 18:
                        z = pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds) &&
                                (Arena.instance.kind == 224 || Arena.instance.kind == 225 ||
                                        Arena.instance.kind == 221 || Arena.instance.kind == 222);
                        break;
                    case 19: {
                        Actor lp;
                        z = (lp = Arena.instance.getTargetLink()) != null && lp.type == 18 &&
                                lp.isAttribute(4) && lp.kind == 1;
                        break;
                    }
                    default:
                        break;
                }
                // The freeze flags are reset and then set from this zone's attributes, so a zone
                // without them unfreezes.
                if (z) {
                    AudioHolder.freezeActors = false;
                    AudioHolder.hideHud = false;
                    AudioHolder.freezeAnimations = false;
                    if (lm.isAttribute(1))
                        AudioHolder.freezeActors = true;
                    if (lm.isAttribute(2))
                        AudioHolder.hideHud = true;
                    if (lm.isAttribute(4))
                        AudioHolder.freezeAnimations = true;
                    AudioHolder.pending = null;
                    // The zone dies only inside this branch, when data[9] is positive and the new
                    // holder is not busy; otherwise it stays and can fire again next frame. The
                    // script starts only if findScript finds the id.
                    if (lm.data[9] > 0 && !(AudioHolder.pending = new AudioHolder()).isBusy()) {
                        int b1;
                        if ((b1 = AudioHolder.findScript(lm.data[9])) >= 0) {
                            AudioHolder.pending.load(b1);
                            AudioHolder.pending.start();
                            if (Game.autoSkip) {
                                AudioHolder.pending.skippable = true;
                                Game.autoSkip = false;
                            }
                        }
                        lm.markDead();
                    }
                }
                return;
            }
            // Zone rectangle: from the fixed point position, extending data[7] and data[8] pixels
            // right and down.
            case 5:
                resetRect();
                bounds[0] = posX;
                bounds[2] = posX + (data[7] << 8);
                bounds[1] = posY;
                bounds[3] = posY + (data[8] << 8);
                break;
            default:
                break;
        }
    }

    /**
     * Switch zone. Links 0 to 2 are sources from keys data[8..10], and links 3 to 5 are targets
     * from keys data[11..13]. On event 0, data[4] chooses the test; when it passes, the targets
     * are shown with clearAttributes or hidden with activateAll, and the zone dies. Null sources
     * count as satisfied.
     */
    private void handleEvent45(int i) {
        switch (i) {
            case -2:
            case -1:
                handleEvent45(5);
                // Runs the rectangle rebuild first, then resolves all six links by key, so
                // dispatchAll must run after the registry is sorted.
                for (int i1 = 0; i1 < 3; i1++) {
                    links[i1 + 0] = findByKey(data[i1 + 8]);
                    links[i1 + 3] = findByKey(data[i1 + 11]);
                }
                return;
            case 0: {
                GameSprite lm = this;
                switch (data[4]) {
                    case 0:
                        if (pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds)) {
                            for (int i1 = 3; i1 < 6; i1++) {
                                if (lm.links[i1] != null)
                                    lm.links[i1].clearAttributes();
                            }
                            lm.markDead();
                        }
                        return;
                    case 1: {
                        // Modes 1 and 2 wait until every source is idle (flag 0x20 clear); modes 3
                        // and 4 wait until none is.
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null && !lm.links[i2].isIdle())
                                i1 = 0;
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].clearAttributes();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    case 2: {
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null && !lm.links[i2].isIdle())
                                i1 = 0;
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].activateAll();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    case 3: {
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null && lm.links[i2].isIdle())
                                i1 = 0;
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].clearAttributes();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    case 4: {
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null && lm.links[i2].isIdle())
                                i1 = 0;
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].activateAll();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    // Modes 5 and 6 ask each source with command 2014 and need every non-null
                    // source to leave pendingResult at 1.
                    case 5: {
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null) {
                                lm.links[i2].trigger(2014, 0, lm);
                                if (pendingResult != 1)
                                    i1 = 0;
                            }
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].clearAttributes();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    case 6: {
                        int i1 = 1;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (lm.links[i2] != null) {
                                lm.links[i2].trigger(2014, 0, lm);
                                if (pendingResult != 1)
                                    i1 = 0;
                            }
                        }
                        if (i1 != 0) {
                            for (int i2 = 3; i2 < 6; i2++) {
                                if (lm.links[i2] != null)
                                    lm.links[i2].activateAll();
                            }
                            lm.markDead();
                        }
                        return;
                    }
                    // Mode 7 sends command 2005 to the first source with value 0 and target link 3
                    // as source, then dies at once without touching the targets.
                    case 7:
                        lm.links[0].trigger(2005, 0, lm.links[3]);
                        break;
                    case 8:
                        // Mode 8 sends command 2001 and, only when the source answers 1, shows the
                        // targets and dies; otherwise it asks again next update.
                        lm.links[0].trigger(2001, -1, lm);
                        if (pendingResult == 1) {
                            for (int i1 = 3; i1 < 6; i1++) {
                                if (lm.links[i1] != null)
                                    lm.links[i1].clearAttributes();
                            }
                            break;
                        }
                        return;
                    default:
                        return;
                }
                lm.markDead();
                return;
            }
            case 5:
                resetRect();
                bounds[0] = posX;
                bounds[2] = posX + (data[6] << 8);
                bounds[1] = posY;
                bounds[3] = posY + (data[7] << 8);
                break;
            default:
                break;
        }
    }

    /**
     * Stage exit zone: on event 0, an Arena position inside the rectangle, or in special mode an
     * Arena depth beyond the zone's posZ, kills the zone and calls Game.finishStage.
     */
    private void handleEvent47(int i) {
        switch (i) {
            case -1:
                handleEvent47(5);
                if (Game.isSpecial()) {
                    posY = 0;
                    stepZ = 0;
                    posZ = data[3] << 8;
                    return;
                }
                break;
            case 0:
                // The rectangle from data[5] and data[6] is built on event -1; in special mode the
                // zone is placed on the depth axis with posY and stepZ zeroed.
                if (pointInRect(Arena.instance.posX, Arena.instance.posY, bounds) ||
                        Game.isSpecial() && posZ < Arena.instance.posZ) {
                    markDead();
                    Game.finishStage();
                }
                return;
            case 5:
                resetRect();
                bounds[0] = posX;
                bounds[2] = posX + (data[5] << 8);
                bounds[1] = posY;
                bounds[3] = posY + (data[6] << 8);
                break;
            default:
                break;
        }
    }

    /**
     * Visibility commands: 5000 shows the sprite and sets flag 8, which keeps it visible
     * regardless of bounds; 5001 hides it and drops flag 8; 5007 shows it and 5008 hides it
     * without touching flag 8. Other values do nothing.
     */
    private void setAnimation(int i) {
        switch (i) {
            case 5000:
                clearFlags(16);
                addFlags(8);
                return;
            case 5001:
                addFlags(16);
                clearFlags(8);
                return;
            case 5002:
                return;
            case 5003:
                return;
            case 5004:
                return;
            case 5005:
                return;
            case 5006:
                return;
            case 5007:
                clearFlags(16);
                return;
            case 5008:
                addFlags(16);
                break;
            default:
                break;
        }
    }

    /**
     * Spawner zone that acts only while the Arena position is inside its rectangle. props[0]
     * accumulates Game.elapsedTime and fires each time it exceeds the period in data[8],
     * subtracting one period so the remainder carries over (1010 with period 1000 leaves 10).
     * props[1] counts spawned waves.
     */
    private void handleEvent51(int i) {
        switch (i) {
            case -2:
            case -1:
                // Modes 2 and 4 start the timer at 0; the others start it at one period, so the
                // first spawn comes as soon as any time passes inside the zone.
                if (data[5] != 2 && data[5] != 4)
                    props[0] = data[8];
                else
                    props[0] = 0;
                links[0] = findByKey(data[11]);
                links[1] = findByKey(data[12]);
                links[2] = findByKey(data[13]);
                handleEvent51(5);
                props[1] = 0;
                return;
            case 0: {
                GameSprite lm = this;
                boolean inside;
                if (inside = pointInRect(Arena.instance.posX, Arena.instance.posY, lm.bounds)) {
                    switch (lm.data[5]) {
                        case 0:
                        case 5:
                            // Modes 0 and 5 spawn a wave through Actor.spawnWave with kind 2 or 6,
                            // passing the raw keys in data[11] and data[12].
                            if (lm.props[0] > lm.data[8]) {
                                lm.props[0] -= lm.data[8];
                                int waveKind = 2;
                                if (lm.data[5] == 5)
                                    waveKind = 6;
                                Actor.spawnWave(8, 10, lm.data[11], lm.data[12], waveKind);
                            }
                            lm.props[0] += Game.elapsedTime;
                            return;
                        case 1:
                            // Mode 1 starts an Effect on link 0 while the Arena's frame bounds
                            // overlap the zone, once per period; its length argument is data[8] *
                            // 15 / 1000, halved.
                            if (intersects(Arena.instance.frameBounds, lm.bounds) && lm.props[0] > lm.data[8]) {
                                lm.props[0] -= lm.data[8];
                                (Effect.current = new Effect()).start(lm.links[0], Game.tables[57], lm.data[9], lm.data[9],
                                        lm.data[8] * 15 / 1000 >> 1, 0);
                            }
                            lm.props[0] += Game.elapsedTime;
                            return;
                        case 2:
                        case 4: {
                            // Modes 2 and 4 pause while any keyless hazard in this frame's list
                            // reports not alive. Mode 2 sets Arena stance 3 once per pause;
                            // waveReady prevents repeats until the next spawn clears it.
                            int cleared = 1;
                            Actor lp;
                            for (int i2 = 0; (lp = (Actor) hazardSprites[i2]) != null; i2++) {
                                if (lp.id == -1 && !lp.isAlive()) {
                                    cleared = 0;
                                    break;
                                }
                            }
                            if (cleared != 0) {
                                if (!waveReady && Arena.instance.stance != 3 && lm.data[5] == 2) {
                                    waveReady = true;
                                    Arena.instance.setStance(3, true);
                                }
                                // After data[14] waves, the zone dies once no non-35 hazard in
                                // this frame reports not alive. Before that, each period resets
                                // the stance to 0 and spawns at the Arena's y and x data[9] or
                                // data[10] pixels: type 3 in mode 4, or 26 or 30 at random
                                // otherwise.
                                if (lm.props[1] >= lm.data[14]) {
                                    if (!waveReady && Arena.instance.stance != 3 && lm.data[5] == 4) {
                                        waveReady = true;
                                        Arena.instance.setStance(3, true);
                                    }
                                    int done = 1;
                                    Actor lp1;
                                    for (int i3 = 0; (lp1 = (Actor) hazardSprites[i3]) != null; i3++) {
                                        if (lp1.type != 35 && !lp1.isAlive()) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                    if (done != 0) {
                                        lm.props[1] = 0;
                                        lm.markDead();
                                    }
                                } else if (lm.props[0] > lm.data[8]) {
                                    waveReady = false;
                                    if (Arena.instance.stance != 0)
                                        Arena.instance.setStance(0, true);
                                    lm.props[0] -= lm.data[8];
                                    if (lm.data[5] == 4) {
                                        Actor.spawnEnemy(3, Game.randRange(0, 2) == 0 ? lm.data[9] << 8 : lm.data[10] << 8,
                                                Arena.instance.posY, 0);
                                    } else {
                                        Actor.spawnEnemy(Game.randRange(0, 2) == 0 ? 26 : 30,
                                                Game.randRange(0, 2) == 0 ? lm.data[9] << 8 : lm.data[10] << 8,
                                                Arena.instance.posY, 0);
                                    }
                                    lm.props[1]++;
                                }
                                lm.props[0] += Game.elapsedTime;
                                return;
                            }
                            break;
                        }
                        // Mode 3 fires a projectile from link 0's position once per period.
                        case 3:
                            if (lm.props[0] > lm.data[8]) {
                                lm.props[0] -= lm.data[8];
                                GameSprite source;
                                Actor.spawnProjectile((source = lm.links[0]).posX, source.posY, 0, 0, 0, 768, 9, 4, 1,
                                        false, source);
                            }
                            lm.props[0] += Game.elapsedTime;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 4:
                return;
            case 5:
                resetRect();
                bounds[0] = posX;
                bounds[2] = posX + (data[6] << 8);
                bounds[1] = posY;
                bounds[3] = posY + (data[7] << 8);
                break;
            default:
                break;
        }
    }

    /**
     * Blocking edge zone. On event 0, if the Arena's previous position was inside the rectangle
     * and it has now crossed a side whose attribute bit is set (1 left, 2 top, 4 right, 8 bottom),
     * that coordinate is restored. With bit 1, left edge 1000, prevX 1100 and posX 990, x returns
     * to 1100.
     */
    private void handleEvent50(int i) {
        switch (i) {
            case -1:
                handleEvent50(5);
                return;
            case 0: {
                // pushes the player back to the previous position when crossing a blocked side
                Arena arena;
                // Only crossings that start inside are undone; an Arena entering from outside
                // passes freely.
                if (pointInRect((arena = Arena.instance).prevX, arena.prevY, bounds)) {
                    if (isAttribute(1) && arena.posX < bounds[0])
                        arena.setPosX(arena.prevX);
                    if (isAttribute(2) && arena.posY < bounds[1])
                        arena.setPosY(arena.prevY);
                    if (isAttribute(4) && arena.posX > bounds[2])
                        arena.setPosX(arena.prevX);
                    if (isAttribute(8) && arena.posY > bounds[3]) {
                        arena.setPosY(arena.prevY);
                        return;
                    }
                }
                break;
            }
            case 5:
                resetRect();
                bounds[0] = posX;
                bounds[2] = posX + (data[6] << 8);
                bounds[1] = posY;
                bounds[3] = posY + (data[7] << 8);
                break;
            default:
                break;
        }
    }
}
