/*
 * Keeps every level object in one registry and drives them each frame. createEntity builds an
 * object from its level record through loadFromData and appends it to objectList, which sortById
 * orders by id so that findById can binary-search it. Each updateFrame runs resetFrame, then
 * buildVisibleList (a coarse camera window), then collectVisible (range tests, per-kind queues and
 * a layer-sorted drawList), then updateVisual on those queues and finally clearQueues. drawVisible
 * sends event 2 to the draw list, and dispatchEvent routes each event by type, mostly to Actor
 * handlers. initTables and buildTables must run before any object is loaded, because loadFromData,
 * destroy and the param and link accessors read their tables.
 */
import javax.microedition.lcdui.Graphics;

public class Entity extends Player {

    /**
     * Registry of live objects; only the first objectCount slots are used. findById needs it in
     * ascending id order with id -1 entries last, as sortById leaves it. compactObjects and
     * removeByType keep that order while dropping entries.
     */
    static Entity[] objectList = new Entity[1200];
    /**
     * Objects to draw this frame, in ascending layer and then y order. collectVisible stops adding
     * at 74 entries, and clearDrawList nulls the first 75 slots.
     */
    static Entity[] drawList = new Entity[100];
    /**
     * Objects that get their event 0 through updateFrame's generic loop; collectVisible fills at
     * most 99 of the 100 slots.
     */
    static Entity[] pendingList = new Entity[100];
    static int objectCount;
    static int pendingCount;
    static int drawCount;
    /**
     * Set by destroy for id -1 objects. compactObjects then drops every entry with attribute
     * 0x10000 and clears this flag.
     */
    private static boolean needsCompact;
    /**
     * Stage flag bits, as used in this file. 1 and 0x100 drive Util.updateFlash and Util.tickFlash
     * and also restrict drawVisible. 4 freezes animation in updateVisual. 0x20 switches which
     * objects drawVisible draws and is cleared by every resetFrame. 8, 0x10, 0x80 and 0x200
     * suppress input groups in readInput, which clears them after each poll.
     */
    static int stateFlags;
    static int[] scratch2 = new int[2];
    /**
     * Positions in objectList that buildVisibleList found near the camera; they stay valid only
     * until objectList is compacted again.
     */
    private static short[] visibleIndices = new short[500];
    private static int visibleCount;
    /**
     * Per-object bit set, as used in this file. 1 and 2 mirror the sprite in x and y. 4 keeps the
     * object in range, 8 forces drawing, 0x10 hides it and 0x20 disables it. 0x40 routes it
     * straight to pendingList and stops event 0. 0x80 keeps event 0 running while scripts freeze
     * the world. 0x8000 and 0x10000 mark it destroyed, and 0x20000 lets it animate. 0x40000,
     * 0x400000 and 0x800000 choose bounds or hitBounds for the range and camera tests.
     */
    int attributes;
    /**
     * Level id; -1 marks an object spawned at run time, as by spawnPickup or spawnBoundary.
     * destroy removes such objects from objectList through compaction, while objects with a real
     * id stay listed and only report isDestroyed.
     */
    int id = -1;
    int type;
    /**
     * World position in 24.8 fixed point: loadFromData shifts the record's pixel values left by 8,
     * so 256 units are one pixel.
     */
    int posX;
    int posY;
    /**
     * Height, moved instead of y when the level's colorPalette entry has bit 0x10000 (perspective
     * mode); isOnScreen compares it with Actor.baseZ.
     */
    int altitude;
    /**
     * Scratch step of moveToward; moveToward resets it to zero before it returns.
     */
    int stepX;
    int stepY;
    int vertSpeed;
    int spareE;
    int spareF;
    /**
     * Draw order key, 200 unless the level record gives one. collectVisible sorts drawList by it
     * and, in perspective mode, rewrites it through setDepth.
     */
    int layer;
    /**
     * Per-type parameter slots, sized by the total that buildTables stores in column 13. The
     * getters below find each list's slots through getTableValue.
     */
    int[] params;
    /**
     * Level record this object was built from: data[0] is the type, data[1] the id, and data[2]
     * and data[3] the pixel position. Later fields differ by type.
     */
    short[] data;
    /**
     * Per-type links to other objects, sized by the column 13 total from getTableIndex and
     * addressed by list through the same lookup.
     */
    Entity[] links;
    /**
     * Rectangle x1, y1, x2, y2 in 24.8 units, filled by computeRect or by the event 5 handlers of
     * the trigger types.
     */
    int[] bounds;
    /**
     * Scratch rectangle for background drawing; readInput also borrows slots 0 and 1 when
     * saveInput is set.
     */
    static int[] screenRect = new int[4];
    static int[] tmpRect = new int[4];
    static int[] slopeBuf = new int[4];
    private static int[] lineBuf = new int[100];

    /**
     * Message context that sendTo sets before it dispatches: the sender, its value, and
     * sourceMode. sendTo resets sourceMode to 0, so the caller can read afterwards whether the
     * receiver set it to 1.
     */
    static Entity sourceEntity = null;
    static int sourceValue;
    static int sourceMode;
    /**
     * Input state rewritten by each readInput call; the press, hold, release and tap groups come
     * from different Util key queries.
     */
    public static boolean pressUp;
    public static boolean pressDown;
    public static boolean holdUp;
    public static boolean holdDown;
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean pressFire;
    public static boolean pressJump;
    public static boolean pressAlt;
    public static boolean pressA;
    public static boolean pressB;
    public static boolean holdA;
    public static boolean holdB;
    public static boolean holdC;
    public static boolean holdD;
    public static boolean pressC;
    public static boolean pressD;
    public static boolean releaseA;
    public static boolean releaseB;
    public static boolean tapA;
    public static boolean tapB;
    public static boolean tapC;
    public static boolean holdE;
    public static boolean tapE;
    public static boolean pressE;
    public static boolean pressF;
    public static boolean saveInput;
    static Actor currentActor;

    /**
     * The three type 63 objects, stored by loadFromData at index data[4]. resetFrame and
     * clearQueues touch all three whenever Util state flag 64 is set, so each slot must be filled
     * by then.
     */
    static Entity switches[] = new Entity[3];

    private static int enemyCount;
    /**
     * Per-frame queues by kind, filled by collectVisible from index 0 and null-terminated by
     * clearQueues. The trigger handlers below scan enemies up to its first null.
     */
    static Entity[] enemies = new Entity[15];

    private static int boxCount;
    static Entity[] boxes = new Entity[5];

    static int turretCount;
    static Entity[] turrets = new Entity[10];

    private static int statusCount;
    static Entity[] statusItems = new Entity[5];

    private static int actorCount;
    static Entity[] actors = new Entity[10];

    private static int plateCount;
    static Entity[] plates = new Entity[10];

    static int sectionCount;
    /**
     * Screen rectangles x1, y1, x2, y2 in pixels. Type 63 redraws background layer 0 inside
     * sectionRects and layer 1 inside sectionRectsB.
     */
    static int[][] sectionRects = new int[10][4];
    static int sectionCountB;
    static int[][] sectionRectsB = new int[10][4];

    /**
     * Trigger cells registered by type 46 records, which are never added to objectList; findCell
     * searches them by id.
     */
    private static Cell[] cells = new Cell[50];
    private static int cellCount;

    /**
     * Frame box of the last frame computeRect read. cachedAngle holds that frame's number, and its
     * starting value -1 forces the first read.
     */
    private int rectBuf[];
    private int cachedAngle = -1;

    /**
     * Thirteen lists of type numbers. Membership in list g sets bit g of typeMask and gives the
     * type the param and link slots that buildTables assigns to group g.
     */
    private static int[][] tileTypeLists = {new int[0], {0}, {0, 3, 26, 30, 33, 12, 34, 35, 37}, {63, 42, 41, 48},
            {42, 41, 16}, {0, 3, 26, 30}, {0, 3, 26, 30, 52, 37, 33}, {0, 3, 26, 30, 33, 12, 35}, {3, 26, 30},
            {16, 0, 32, 33, 56, 37, 31}, {11}, {0}, {0}};

    /**
     * Two counts per list g: entry 2g is the number of param slots and entry 2g+1 the number of
     * link slots that a member type gets.
     */
    private static byte tableWeights[] = {1, 2, 1, 0, 3, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0,
            1};
    /**
     * Triples of type, base param count and base link count. A type's own slots come first and its
     * list slots follow them.
     */
    private static short tableEntries[] = {0, 57, 11, 3, 14, 1, 42, 0, 0, 8, 9, 0, 63, 0, 0, 45, 0, 6, 12, 0, 1, 13,
            0, 1, 48, 8, 0, 11, 4, 0, 44, 0, 1, 16, 2, 1, 18, 5, 0, 19, 4, 0, 51, 2, 3, 41, 0, 1, 20, 0, 4, 52, 4, 1,
            25, 1, 2, 24, 10, 1, 43, 1, 0, 26, 14, 1, 15, 1, 0, 29, 0, 1, 28, 3, 0, 62, 4, 0, 32, 2, 0, 30, 14, 1, 33,
            7, 7, 23, 0, 1, 55, 1, 1, 56, 0, 1, 31, 1, 0, 35, 2, 0, 37, 6, 3};

    public static final int[] typeFlagTable = {0, 1562, 1, 0, 2, 0, 3, 126, 26, 126, 30, 126, 4, 0, 9, 16, 7, 112,
            10, 16, 44, 16, 8, 48, 47, 16, 45, 16, 11, 26, 48, 24, 41, 48, 5, 16, 15, 48, 21, 48, 24, 48, 32, 1074,
            33, 1074, 56, 1074, 37, 1082, 55, 1074, 54, 1042, 43, 16, 50, 16, 35, 62, 34, 62, 20, 16, 18, 58, 16, 114,
            52, 48, 29, 18, 49, 16, 17, 16};
    /**
     * Per-type rows of 14 bytes (13 lists plus a total). Each list column holds the param start
     * offset, or -1 when the type is not a member, and the last column holds the param array size.
     * Read by getTableValue.
     */
    private static byte[] tableIndexBuf;
    /**
     * Same layout as tableIndexBuf but for link slots; read by getTableIndex.
     */
    private static byte[] tableValueBuf;

    /**
     * For each type 0 to 63, bit g is set when the type appears in tileTypeLists[g]. Filled by
     * initTables and read by hasTypeFlag.
     */
    static int[] typeMask = null;

    /**
     * Per-object flags. Some types load them from their record, and hasFlag tests them; code in
     * this file also sets bits such as 65536 and 131072.
     */
    int flagBits;

    /**
     * Layer 1 scroll state for type 63. scrollMarkA is the last wrapped x offset and scrollMarkB
     * the cameraX it was drawn for; -1000 means not yet set.
     */
    static int scrollMarkA = -1000;
    static int scrollMarkB = -1000;

    static Entity markerC;
    static Entity endMarker;
    static Entity startMarker;

    /**
     * Particle state for weather modes 2 to 4 of type 48, shared by all three. starColor holds a
     * colour, an x drift or an animation index, depending on the mode.
     */
    private static int[] starX = new int[120];
    private static int[] starY = new int[120];
    private static int[] starColor = new int[120];
    private static byte[] starKind = new byte[120];
    /**
     * Frame counts between reversals of dirFlag; one is picked at random each time.
     */
    private final static int[] speedSteps = {480, 720, 960};
    private static int timerA;
    private static int timerLimit;
    /**
     * timerA counts frames toward timerLimit, and starCount is how many particles are active.
     * flashTimer and flashStep time and size the gusts of mode 3.
     */
    private static int starCount;
    private static int flashTimer;
    private static int flashStep;
    /**
     * dirFlag says whether the particle count ramps up or down. initedA, initedB and initedC
     * record which mode last filled the particle arrays, so changing mode fills them again.
     */
    private static boolean dirFlag;
    private static boolean initedB;
    private static boolean initedA;
    private final static int[] palette = {-1027423550, -1229539658, -2021161081};
    private static boolean initedC;
    /**
     * Vertical step per frame for the mode 4 particles; the same index also picks the sprite
     * animation.
     */
    private final static int[] wobbleTable = {-1, -3, -5, -1, -3, -5, -1, -3, -5, -1};
    /**
     * Set once type 51 switches the player to weapon 3, so the switch is not repeated every frame;
     * cleared when the next wave enemy is spawned.
     */
    private static boolean sideLockA;

    // Effect countdowns; [0] is the flash/pulse count run by Util's startFlash/updateFlash/tickFlash.
    static int[] timers = new int[1];
    static int phaseFlag;
    static boolean fireRequested;
    static boolean stateLocked;
    static int frameSkip;
    static boolean pendingReset;
    // Shared buffers for loadFrameBounds: an actor loads the rect of level 1 (slotA) or 2 (slotB)
    // of its current frame and waits until it is non-zero.
    static int[] slotA = new int[4];
    static int[] slotB = new int[4];


    /**
     * Runs one game frame. With bit 1 of Util.cheatFlags clear, scripts run, the lists are rebuilt
     * and objects get updateVisual in a fixed order: turrets, the player, actors, pendingList,
     * then plates. With the bit set, the direction keys move the player freely and the camera
     * follows, but no object is updated.
     */
    static void updateFrame() {
        if ((Util.cheatFlags & 1) == 0) {
            ScriptRunner.updateAll();
            resetFrame();
            buildVisibleList();
            collectVisible();

            for (int i = 0; i < turretCount; i++) {
                turrets[i].updateVisual();
            }
            // isInRange rejects type 0, so the player never reaches the queues and is updated only
            // here.
            Player2.current.updateVisual();

            for (int i = 0; i < actorCount; i++) {
                actors[i].updateVisual();
            }
            // pendingList holds every queued object except plates, actors and turrets, which have
            // their own loops. Enemies, boxes and status items are updated through it.
            for (int i = 0; i < pendingCount; i++) {
                pendingList[i].updateVisual();
            }

            for (int i = 0; i < plateCount; i++) {
                plates[i].updateVisual();
            }
            // Must follow all updates: it nulls stale queue tails and hides any switch that lost
            // flag 1 during them.
            clearQueues();
            return;
        }

        // move the player directly with the direction keys
        if (holdUp) {
            if (Player2.current == null) {
            } else {
                if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    // Free movement is 5120 × frameDelta per frame, which is 20 px per step in
                    // 24.8. In perspective mode, up and down move altitude and also shift
                    // Actor.baseZ, so the altitude draw window follows the player.
                    Player2.current.altitude += 5120 * Util.frameDelta;
                    Actor.baseZ += 5120 * Util.frameDelta;
                } else {
                    Player2.current.posY -= 5120 * Util.frameDelta;
                }
            }
        } else if (holdDown) {
            if (Player2.current == null) {
            } else {
                if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    Player2.current.altitude -= 5120 * Util.frameDelta;
                    Actor.baseZ -= 5120 * Util.frameDelta;
                } else {
                    Player2.current.posY += 5120 * Util.frameDelta;
                }
            }
        }
        if (holdLeft) {
            if (Player2.current == null) {
            } else {
                Player2.current.posX -= 5120 * Util.frameDelta;
            }
        } else if (holdRight) {
            if (Player2.current == null) {
            } else {
                Player2.current.posX += 5120 * Util.frameDelta;
            }
        }
        // Recentres the camera on the player. 30 * 1024 is 120 pixels in 24.8, half the 240-pixel
        // width, and 50 * 1024 is 200 pixels: 160 for half the height plus 40. pickStep takes
        // pixels, hence the shifts. Player2.current must be set whenever the boundary object
        // exists.
        if (Actor.cachedInstance != null) {
            int newCenterX = Player2.current.posX - (30 * 1024);
            int newCenterY = Player2.current.posY - (40 * 1024) - (10 * 1024);

            Actor ca = Actor.cachedInstance;
            Actor.pickStep(newCenterX >> 8, newCenterY >> 8);
        }

        // The debug path still rebuilds the lists, so drawVisible gets a current draw list.
        resetFrame();
        buildVisibleList();
        collectVisible();
        clearQueues();
    }

    /**
     * Drops objects flagged 0x10000 and keeps the rest in order, so id order survives. Example: A,
     * B (flagged), C with a count of 3 becomes A, C with a count of 2 and slot 2 nulled. The loop
     * runs only after destroy has set needsCompact.
     */
    private static void compactObjects() {
        if (needsCompact) {
            int write = 0;
            for (int i = 0; i < objectCount; i++) {
                if ((objectList[i].attributes & 0x10000) != 0) {
                    objectList[i] = null;
                } else {
                    if (write != i) {
                        objectList[write] = objectList[i];
                        objectList[i] = null;
                    }
                    write++;
                }
            }
            objectCount = write;
        }
        needsCompact = false;
    }

    /**
     * Turns the candidate positions from buildVisibleList into this frame's queues and draw list.
     * Queueing needs isInRange; drawing is decided separately and needs neither.
     */
    private static void collectVisible() {
        drawCount = 0;
        pendingCount = 0;

        // visibleIndices are positions taken after buildVisibleList's own compaction. Nothing is
        // destroyed in between, so this call finds needsCompact already false and moves nothing.
        compactObjects();

        for (int i = 0; i < visibleCount; i++) {
            short idx = visibleIndices[i];
            Entity ent = objectList[idx];

            if (ent.isInRange()) {

                boolean removed = false;
                Entity src = ent;

                // Attribute 0x40 bypasses the kind queues: such an object goes to pendingList
                // only.
                if ((src.attributes & 0x40) == 0) {
                    boolean grouped;
                    switch (src.type) {
                        case 3:
                        case 26:
                        case 30:
                        case 35:
                            grouped = true;
                            break;
                        default:
                            grouped = false;
                            break;
                    }
                    // Types 3, 26, 30 and 35 go to enemies and also to pendingList, which is where
                    // they get updated.
                    if (grouped) {
                        enemies[enemyCount++] = src;
                        removed = true;
                    } else if (src.type == 12 && src.data[9] == 0) {
                        // Type 12 counts as a status item only while its data[9] is 0; otherwise
                        // it is a plain pending object.
                        statusItems[statusCount++] = src;
                        removed = true;
                    } else {
                        switch (src.type) {
                            case 13:
                                boxes[boxCount++] = src;
                                removed = true;
                                break;
                            // Plates, actors and turrets leave removed false. updateFrame updates
                            // them in their own loops, so putting them in pendingList would update
                            // them twice.
                            case 43:
                                plates[plateCount++] = src;
                                break;
                            case 50:
                                actors[actorCount++] = src;
                                break;
                            case 62:
                                turrets[turretCount++] = src;
                                break;
                            default:
                                removed = true;
                                break;
                        }
                    }
                } else {
                    removed = true;
                }

                // Here removed means queued for the generic update. Past 99 entries, further
                // objects are not updated this frame, and nothing reports it.
                if (removed) {
                    Entity tracked = src;
                    if (pendingCount < 99) {
                        insertAt(pendingList, tracked, pendingCount, pendingCount);
                        pendingCount++;
                    }
                }
            }


            // Hidden (0x10) or destroyed objects are never drawn; otherwise the tests below
            // decide.
            boolean include = false;
            Entity filter = ent;

            if ((filter.attributes & 0x10) == 0 && !filter.isDestroyed()) {

                // In perspective mode, type 31 is always drawn and the rest depend on altitude.
                // Otherwise, type 63 backgrounds and attribute 8 are always drawn, types 40 to 60
                // other than 52 and 53 and type 201 never are, and the rest need a camera overlap.
                if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    if (filter.type != 31) {
                        Entity filterEnt = filter;
                        if (filter.type == 32) {
                            short[] fdata = filterEnt.data;
                        }

                        // The window runs from Actor.baseZ to 150 pixels above it (150 * 256 in
                        // 24.8), exclusive at both ends; attribute 8 skips the window.
                        if ((filterEnt.altitude < Actor.baseZ + (150 * 256) && filterEnt.altitude > Actor.baseZ)
                            || filterEnt.hasAttribute(8)) {
                            include = true;
                        }
                    } else {
                        include = true;
                    }
                } else if (filter.type == 63) {
                    include = true;
                } else if ((filter.attributes & 8) != 0) {
                    include = true;
                } else if (filter.type >= 40 && filter.type <= 60 && filter.type != 52 && filter.type != 53 && filter.type != 28
                    || filter.type == 201) {
                    include = false;
                } else if ((filter.attributes & 0x800000) == 0) {
                    // computeRect refreshes bounds from the current frame box before the camera
                    // test. With attribute 0x800000, the Actor's hitBounds is tested instead and
                    // bounds are left as they are.
                    filter.computeRect();

                    if (!overlapsCamera(filter.bounds)) {
                        include = false;
                    } else {
                        include = true;
                    }
                } else if (!overlapsCamera(((Actor) filter).hitBounds)) {
                    include = false;
                } else {
                    include = true;
                }
            }

            if (!include) {
            } else {
                Entity draw = ent;
                // At 74 entries, further objects are dropped for this frame.
                if (drawCount >= 74) {
                } else {
                    // In perspective mode, the layer becomes the negated altitude in pixels, so
                    // higher objects sort first. Type 31 gets data[9] - 100000, which is at most
                    // -67233 because data is short. That puts it before every object whose
                    // altitude is below 67233 pixels.
                    if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                        if (draw.type != 31) {
                            draw.setDepth(-(draw.altitude >> 8));
                        } else {
                            draw.setDepth(draw.data[9] - 100000);
                        }
                    }

                    // keep the draw list sorted by layer, then by y
                    boolean placed = false;
                    // Insertion sort: the object goes before the first entry with a higher layer,
                    // or with the same layer and a greater y. Example: with layers 100, 200 at y
                    // 50 and 200 at y 90, a new 200 at y 70 lands at slot 2. Equal keys go after
                    // existing ones. drawVisible draws from slot 0, so lower layers are painted
                    // first.
                    for (int slot = 0; slot < drawCount; slot++) {
                        Entity existing = drawList[slot];
                        Entity candidate = draw;
                        boolean newFirst;
                        if (candidate.layer < existing.layer) {
                            newFirst = true;
                        } else {
                            newFirst = candidate.layer == existing.layer && candidate.posY < existing.posY;
                        }
                        if (newFirst) {
                            insertAt(drawList, draw, slot, drawCount);
                            drawCount++;
                            placed = true;
                            break;
                        }
                    }

                    // No later entry sorts after it, so the object is appended.
                    if (!placed) {
                        insertAt(drawList, draw, drawCount, drawCount);
                        drawCount++;
                    }
                }
            }
        }
    }

    /**
     * Starts a frame. The boundary object (type 201, made by spawnBoundary) gets event 0 first,
     * then queue counts and background sections are reset. Actor.cachedInstance must exist.
     */
    private static void resetFrame() {
        Actor.cachedInstance.handleType201Event(0);
        // The background layers 0 and 1 are redrawn over the whole screen every frame: nothing
        // narrows their sections to the areas the map leaves uncovered.
        sectionRects[0][2] = sectionRectsB[0][2] = 240;
        sectionRects[0][3] = sectionRectsB[0][3] = 320;
        sectionCountB = 1;
        sectionCount = 1;
        enemyCount = 0;
        boxCount = 0;
        turretCount = 0;
        statusCount = 0;
        actorCount = 0;
        plateCount = 0;

        // With Util state flag 64, all three switches are shown and end up with flag 1 set. Any
        // switch whose flag 1 is removed before clearQueues is hidden there.
        if (Util.hasStateFlag(64)) {
            for (int i = 0; i < switches.length; ++i) {
                switches[i].clearAttribute(16);
                switches[i].removeFlag(1);
            }
            switches[0].addFlag(1);
            switches[1].addFlag(1);
            switches[2].addFlag(1);
        }

        // Stage flags 1 and 0x100 run the flash routines once per frame; flag 0x20 lasts only
        // until the next resetFrame.
        if (hasStateFlag(1)) {
            Util.updateFlash();
        }
        if (hasStateFlag(0x100)) {
            Util.tickFlash();
        }
        clearStateFlag(0x20);
    }

    /**
     * Nulls entries past this frame's counts. Each loop stops at the first null, because the
     * previous frame already cleared everything past its own count. The arrays therefore stay
     * null-terminated for the scans in the trigger handlers.
     */
    static void clearQueues() {
        for (int i = enemyCount; i < enemies.length && enemies[i] != null; i++) {
            enemies[i] = null;
        }
        for (int i = boxCount; i < boxes.length && boxes[i] != null; i++) {
            boxes[i] = null;
        }
        for (int i = turretCount; i < turrets.length && turrets[i] != null; i++) {
            turrets[i] = null;
        }
        for (int i = statusCount; i < statusItems.length && statusItems[i] != null; i++) {
            statusItems[i] = null;
        }
        for (int i = actorCount; i < actors.length && actors[i] != null; i++) {
            actors[i] = null;
        }
        for (int i = plateCount; i < plates.length && plates[i] != null; i++) {
            plates[i] = null;
        }
        // resetFrame set flag 1 on all three switches. Any switch that lost flag 1 since then
        // gets attribute 0x10 and is hidden.
        if (Util.hasStateFlag(64)) {
            for (int i = 0; i < switches.length; ++i) {
                if (!switches[i].hasFlag(1)) {
                    switches[i].setAttribute(0x10);
                }
            }
        }
    }

    /**
     * Sends the set-up event -1 to every listed object. Several set-up handlers resolve links with
     * findById, which needs objectList sorted by sortById first.
     */
    public static void tickAll() {
        for (int i = 0; i < objectCount; i++) {
            objectList[i].dispatchEvent(-1, 0, 0);
        }
    }

    /**
     * Draws the draw list in order, which collectVisible sorted back to front by layer.
     */
    static void drawVisible() {
        for (int i = 0; i < drawCount; i++) {
            Entity ent = drawList[i];
            // An object is skipped when it is hidden, when stage flag 1 is set and it lacks
            // 0x80000, or when 0x100 is set and it lacks 0x10000000. Unless it has 0x8000000, it
            // is also skipped when its 0x100 attribute does not match stage flag 0x20, so that
            // flag swaps between the two groups.
            boolean skip = (ent.attributes & 0x10) != 0
                || (stateFlags & 0x01) != 0 && (ent.attributes & 0x80000) == 0
                || (stateFlags & 0x100) != 0 && (ent.attributes & 0x10000000) == 0
                || (stateFlags & 0x20) != 0 && !ent.hasAttribute(0x8000000) && (ent.attributes & 0x100) == 0
                || (stateFlags & 0x20) == 0 && !ent.hasAttribute(0x8000000) && (ent.attributes & 0x100) != 0;
            if (skip) {
                continue;
            }
            // updateCenter sets screenX and screenY from the camera before the type's event 2
            // paints.
            ent.updateCenter();
            ent.dispatchEvent(2, -1, -1);
        }
    }

    /**
     * Shifts arr[at..end-1] one slot right and stores ent at index at; end is the current count.
     * Example: at 1 with end 3 moves arr[2] to 3 and arr[1] to 2. Only at is range-checked, so
     * callers keep end below arr.length through their caps of 99 and 74.
     */
    private static void insertAt(Entity[] arr, Entity ent, int at, int end) {
        if (at < 0 || at >= arr.length) {
            return;
        }
        for (int i = end; i > at; i--) {
            arr[i] = arr[i - 1];
        }
        arr[at] = ent;
    }

    /** Binary search by ID. Returns Entity with matching ID, or null. */
    static Entity findById(int targetId) {
        // Valid only if ids are unique and ascending, with -1 entries at the end. Such ids can
        // skip values but never repeat, so id k sits at index k or lower, and high is capped at
        // targetId.
        if (targetId < 0) {
            return null;
        }
        int low = 0;
        int high = objectCount - 1;
        if (high > targetId) {
            high = targetId;
        }
        // Example: with ids 0, 2, 5, -1 and target 5, high is 3. mid 1 holds 2, so low becomes 2;
        // mid 2 holds 5 and is returned. An id -1 is treated as larger than any target.
        while (low <= high) {
            int mid = (low + high) / 2;
            int objId = objectList[mid].id;
            if (objId == -1 || objId > targetId) {
                high = mid - 1;
                continue;
            }
            if (objId < targetId) {
                low = mid + 1;
                continue;
            }
            return objectList[mid];
        }
        return null;
    }

    /** Calls loadFromData(data[0], data) on all objects */
    static void reinitAll() {
        // Rebuilds each object from its own record. Positions, attributes and sprites return to
        // their level values, and params and links are allocated afresh where the type has any.
        for (int i = 0; i < objectCount; ++i) {
            Entity ent = objectList[i];
            short type = ent.data[0];
            ent.loadFromData(type, ent.data);
        }
    }

    /** Removes all objects from the main list */
    static void clearAll() {
        // The pending and draw lists are emptied too, so they do not keep references to the
        // removed objects.
        clearPending();
        clearDrawList();
        for (int i = 0; i < 1200; ++i) {
            if (objectList[i] != null) {
                objectList[i] = null;
            }
        }
        objectCount = 0;
    }

    static void clearPending() {
        for (int i = 0; i < 100; ++i) {
            pendingList[i] = null;
        }
        pendingCount = 0;
    }

    static void clearDrawList() {
        for (int i = 0; i < 75; ++i) {
            drawList[i] = null;
        }
        drawCount = 0;
    }

    /** Same as {@link #removeByType(int)} with {@code -1}. */
    static void removeDead() {
        removeByType(-1);
    }

    /**
     * Removes objects with negative {@code id}; if {@code type != -1}, only removes matching {@code type}.
     */
    static void removeByType(int type) {
        // Stable compaction like compactObjects, but it selects by id < 0 (run-time objects)
        // instead of by flag 0x10000. Example: ids 3, -1 (type 63), 7 and -1 (type 201), removed
        // with type 63, leave 3, 7, -1.
        int read = 0;
        int write = 0;

        while (read < objectCount) {
            if (objectList[read].id < 0 && (type == -1 || objectList[read].type == type)) {
                objectList[read] = null;
            } else {
                if (write != read) {
                    objectList[write] = objectList[read];
                    objectList[read] = null;
                }
                write++;
            }
            read++;
        }
        objectCount = write;
    }

    /** Inserts an object into the main list ({@code objectList}) and increments {@link #objectCount}. */
    static void addObject(Entity ent) {
        // Past 1200 objects, the new one is not registered. Appending keeps findById valid only if
        // the new id is -1, or is larger than every earlier id with no -1 entry before it;
        // otherwise sortById must run.
        if (objectCount < 1200) {
            objectList[objectCount] = ent;
            objectCount++;
        }
    }

    /**
     * Swap sort into ascending id with every -1 moved to the end. Slot i takes any later non -1
     * object with a smaller id, or any non -1 object if slot i holds -1. Example: -1, 3, 1 becomes
     * 3, -1, 1, then 1, -1, 3, then 1, 3, -1. It makes about n²/2 comparisons.
     */
    static void sortById() {
        for (int i = 0; i < objectCount - 1; i++) {
            for (int j = i; j < objectCount; j++) {
                if (objectList[i].id > objectList[j].id || objectList[i].id == -1) {
                    if (objectList[j].id != -1) {
                        Entity temp = objectList[i];
                        objectList[i] = objectList[j];
                        objectList[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Coarse first pass: keeps the positions of objects inside a window around the camera, plus
     * some kinds that are kept anywhere. The precise range test is isInRange, in collectVisible.
     */
    private static void buildVisibleList() {
        drawCount = 0;
        pendingCount = 0;
        compactObjects();

        visibleCount = 0;
        for (int i = 0; i < objectCount; i++) {
            Entity ent = objectList[i];

            // The window spans cameraX - 180 to cameraX + 420 and cameraY - 240 to cameraY + 560
            // pixels, scaled to 24.8. Type 13 gets 45 more pixels on each side in x. Example: a
            // camera at 1000, 500 gives x 820 to 1420 and y 260 to 1060.
            int cullMargin = 180;
            if (ent.type == 13) {
                cullMargin += 45;
            }
            int minY = (Actor.cameraY - 240) << 8;
            int minX = (Actor.cameraX - cullMargin) << 8;
            int maxY = (Actor.cameraY + 320 + 240) << 8;
            int maxX = (Actor.cameraX + 240 + cullMargin) << 8;

            // Outside the window, only types 63, 48, 49, 46, 24, 50, 43, 53, 23, 45 and 44 are
            // kept, plus type 41 with paramD 1, 20, 21 or 30. Type 41 is cast to Actor, which is
            // what createEntity makes it.
            boolean inside = ent.posX >= minX && ent.posX <= maxX && ent.posY >= minY && ent.posY <= maxY;
            // objects outside the area are kept only for these types
            if (!inside && ent.type != 63 && ent.type != 48
                && (ent.type != 41 || ((Actor) ent).getParamD() != 20 && ((Actor) ent).getParamD() != 21)
                && (ent.type != 41 || ((Actor) ent).getParamD() != 30)
                && (ent.type != 41 || ((Actor) ent).getParamD() != 1)
                && ent.type != 49 && ent.type != 46 && ent.type != 24 && ent.type != 50
                && ent.type != 43 && ent.type != 53 && ent.type != 23 && ent.type != 45 && ent.type != 44) {
                // A type 1 object outside the window is still kept when its tile is
                // Util.digitSprites[45].
                if (Util.digitSprites[45] != null && ent.type == 1 && ent.tile == Util.digitSprites[45]) {
                    // Past 500 candidates, Util.reportOverflow is called and the object is left
                    // out.
                    if (visibleCount < 500) {
                        visibleIndices[visibleCount++] = (short) i;
                    } else {
                        Util.reportOverflow();
                    }
                }
            } else if (visibleCount < 500) {
                visibleIndices[visibleCount++] = (short) i;
            } else {
                Util.reportOverflow();
            }
        }
    }

    /**
     * Creates an entity of the given type from level data and registers it;
     * type 0 becomes a {@link Player2}, the types listed below an {@link Actor}, the rest a plain {@link Entity}.
     * Type 46 is loaded but not added to {@link #objectList}.
     */
    public static Entity createEntity(int type, short[] data) {
        // Category 3 is the player, 2 an Actor and 1 a plain Entity. Types 1, 14, 44, 45, 47, 48,
        // 50, 51, 54 and 63 stay plain Entity objects, and their events are handled in this class.
        int category;
        if (type == 0) {
            category = 3;
        } else if (type != 201 && type != 3 && type != 26 && type != 30 && type != 2 && type != 22 && type != 25
            && type != 6 && type != 41 && type != 42 && type != 43 && type != 61 && type != 5 && type != 7
            && type != 52 && type != 8 && type != 9 && type != 12 && type != 13 && type != 9 && type != 11
            && type != 10 && type != 15 && type != 49 && type != 16 && type != 62 && type != 18 && type != 20
            && type != 21 && type != 23 && type != 53 && type != 28 && type != 24 && type != 27 && type != 29
            && type != 32 && type != 33 && type != 37 && type != 55 && type != 56 && type != 31 && type != 34
            && type != 36 && type != 35) {
            category = 1;
        } else {
            category = 2;
        }

        Entity result;
        if (category == 3) {
            Player2 p2 = new Player2();
            ((Entity) p2).loadFromData(type, data);
            addObject(p2);
            return p2;
        }
        if (category == 2) {
            Actor actor = new Actor();
            ((Entity) actor).loadFromData(type, data);
            addObject(actor);
            return actor;
        }

        result = new Entity();
        result.loadFromData(type, data);

        // Type 46 only registers a Cell in loadFromData, so its Entity is returned but not listed.
        // Unknown types are listed with type -1, which dispatchEvent ignores.
        if (type != 46) {
            addObject(result);
        }

        return result;
    }

    /** Spawns a type 63 object */
    static void spawnPickup(int slot, int depth) {
        // Builds a six-field type 63 record with id -1 at 0, 0. data[4] picks the switches slot (0
        // to 2), and data[5] becomes the layer.
        short[] data = new short[6];
        data[0] = 63;   // type
        data[1] = -1;
        data[2] = 0;    // posx
        data[3] = 0;
        data[5] = (short) depth;
        data[4] = (short) slot;
        createEntity(63, data);
    }

    /** Spawns a type 201 object */
    static void spawnBoundary() {
        // loadFromData makes the type 201 object Actor.cachedInstance and allocates the rectangles
        // that resetFrame, overlapsCamera and isInRange read. Types 64 and up get no params or
        // links, because the table lookups return 0 for them.
        short[] data = new short[4];
        data[0] = 201;
        data[1] = -1;
        data[2] = 0;
        data[3] = 0;
        createEntity(201, data);
    }

    /** Returns true if two rects (x1, y1, x2, y2) boundaries intersect */
    static boolean overlaps(int[] a, int[] b) {
        // Edges are inclusive, so rects that only share a border overlap. Example: (0,0,10,10) and
        // (10,5,20,8) overlap.
        if (a[0] > b[2] || a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3] || a[3] < b[1]) {
            return false;
        }
        return true;
    }

    static int encodeTile(int idx) {
        // Maps an index to block * 6 plus its in-block remainder (0 to 63) rounded to the nearest
        // ten; the % 256 leaves 5 to 68 unchanged. Example: 100 is block 1 with remainder 36, (36
        // + 5) / 10 = 4, result 10. 130 gives block 2, remainder 2, result 12.
        int block = idx / 64;
        return block * 6 + (idx - (block << 6) + 5) % 256 / 10;
    }

    /** Computes intersection of rects a and b, stores in out (zeros if empty). */
    private static void intersectRect(int[] a, int[] b, int[] out) {
        // Example: (0,0,10,10) and (5,5,20,20) give (5,5,10,10). Rects that only touch give a
        // zero-width result, which is cleared so that isZeroRect reports it empty.
        if (!overlaps(a, b)) {
            clearRect(out);
            return;
        }
        out[0] = a[0] > b[0] ? a[0] : b[0];
        out[2] = a[2] < b[2] ? a[2] : b[2];
        out[1] = a[1] > b[1] ? a[1] : b[1];
        out[3] = a[3] < b[3] ? a[3] : b[3];
        if (out[0] == out[2] || out[1] == out[3]) {
            clearRect(out);
        }
    }

    /** Returns true if point(x,y) in range of b's bounds */
    static boolean containsPoint(int x, int y, int[] b) {
        if (x < b[0] || x > b[2]) {
            return false;
        }
        if (y < b[1] || y > b[3]) {
            return false;
        }
        return true;
    }

    /** True if rect {@link #bounds} overlaps Actor.boundaries ({@link #overlapsCamera}). */
    final boolean isInCamera() {
        return overlapsCamera(this.bounds);
    }

    /** True if bounds overlaps camera rectangle {@code Actor.boundaries}; null bounds → false. */
    static boolean overlapsCamera(int[] bnd) {
        // Actor.boundaries exists only after the type 201 object is loaded; edges are inclusive,
        // as in overlaps.
        if (bnd == null) {
            return false;
        }
        if (Actor.boundaries[0] > bnd[2] || Actor.boundaries[2] < bnd[0]) {
            return false;
        }
        if (Actor.boundaries[1] > bnd[3] || Actor.boundaries[3] < bnd[1]) {
            return false;
        }
        return true;
    }

    /** True if the segment (x1,y1)-(x2,y2) touches the rectangle at (ox,oy) of size ow x oh. */
    public static boolean boxOverlap(int x1, int y1, int x2, int y2, int ox, int oy, int ow, int oh) {
        // Cheap rejects come first: both endpoints left of, above, below or right of the rect,
        // which covers ox to ox+ow and oy to oy+oh. Only then is Util.lineRectIntersect called.
        if (x1 < ox && x2 < ox) {
            return false;
        }
        if (y1 < oy && y2 < oy) {
            return false;
        }
        if (y1 > oy + oh && y2 > oy + oh) {
            return false;
        }
        if (x1 > ox + ow && x2 > ox + ow) {
            return false;
        }
        if (Util.lineRectIntersect(x1, y1, x2, y2, ox, oy, ow, oh) != 0) {
            return true;
        }
        return false;
    }

    /** Key state by direction code 1-9. */
    public static boolean isKeyHeld(int dir) {
        // Keypad digit d tests key bit 1 << d. The direction bits add alternatives: 1024 pairs
        // with 2, 2048 with 8, 4096 with 4, 8192 with 6 and 16384 with 5. The corner digits 1, 3,
        // 7 and 9 also accept the two directions on their side held together. Any other code gives
        // false.
        switch (dir) {
            case 1:
                if (Util.isKeyHeld(2) || Util.isKeyHeld(4096) && Util.isKeyHeld(1024)) {
                    return true;
                }
                break;
            case 2:
                if (Util.isKeyHeld(4) || Util.isKeyHeld(1024)) {
                    return true;
                }
                break;
            case 3:
                if (Util.isKeyHeld(8) || Util.isKeyHeld(8192) && Util.isKeyHeld(1024)) {
                    return true;
                }
                break;
            case 4:
                if (Util.isKeyHeld(16) || Util.isKeyHeld(4096)) {
                    return true;
                }
                break;
            case 5:
                if (Util.isKeyHeld(32) || Util.isKeyHeld(16384)) {
                    return true;
                }
                break;
            case 6:
                if (Util.isKeyHeld(64) || Util.isKeyHeld(8192)) {
                    return true;
                }
                break;
            case 7:
                if (Util.isKeyHeld(128) || Util.isKeyHeld(4096) && Util.isKeyHeld(2048)) {
                    return true;
                }
                break;
            case 8:
                if (Util.isKeyHeld(256) || Util.isKeyHeld(2048)) {
                    return true;
                }
                break;
            case 9:
                if (Util.isKeyHeld(512) || Util.isKeyHeld(8192) && Util.isKeyHeld(2048)) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /** Returns whether any of the inputs selected by the mask is pressed. */
    public static boolean consumeInput(int mask) {
        // Mask bits: 1 is Util.isKeyDown6, 2 pressA, 4 pressUp, 8 pressB, 0x10 pressJump, 0x20
        // tapB, 0x40 pressAlt, 0x80 pressC, 0x100 pressDown and 0x200 pressD. The &= true leaves
        // each flag as it was, so repeated calls in one frame give the same answer. Example: 0x14
        // is true when pressUp or pressJump is set.
        boolean consumed = false;
        if ((mask & 2) != 0) {
            consumed |= pressA;
            pressA &= true;
        }
        if ((mask & 4) != 0) {
            consumed |= pressUp;
            pressUp &= true;
        }
        if ((mask & 8) != 0) {
            consumed |= pressB;
            pressB &= true;
        }
        if ((mask & 0x10) != 0) {
            consumed |= pressJump;
            pressJump &= true;
        }
        if ((mask & 0x20) != 0) {
            consumed |= tapB;
            tapB &= true;
        }
        if ((mask & 0x40) != 0) {
            consumed |= pressAlt;
            pressAlt &= true;
        }
        if ((mask & 0x80) != 0) {
            consumed |= pressC;
            pressC &= true;
        }
        if ((mask & 0x100) != 0) {
            consumed |= pressDown;
            pressDown &= true;
        }
        if ((mask & 0x200) != 0) {
            consumed |= pressD;
            pressD &= true;
        }
        if ((mask & 1) != 0) {
            consumed |= Util.isKeyDown6();
        }
        return consumed;
    }

    public final void sendTo(int state, int mode, Entity source) {
        // The receiver's handler sees the sender through these static fields. They are not reset
        // after the call, so a later dispatch made without sendTo reads the previous values.
        Entity.sourceValue = mode;
        Entity.sourceEntity = source;
        Entity.sourceMode = 0;
        dispatchEvent(state, -1, -1);
    }

    /**
     * Polls key states into the global {@code press*}, {@code hold*}, {@code release*} and {@code tap*} booleans.
     */
    public static void readInput() {
        // With saveInput set, the pressed and held key masks are held in screenRect[0..1] and
        // blanked during polling, then restored afterward. This overwrites screenRect, so the
        // background drawing code must fill it again before using it.
        if (saveInput) {
            Entity.screenRect[0] = Util.activeFlags;
            Entity.screenRect[1] = Util.flagsB;
            Util.activeFlags = 0;
            Util.flagsB = 0;
        }

        // The combined masks pair a key bit with a direction bit: 1028 is 1024 | 4 (key 2), 2304
        // is 2048 | 256 (key 8), 4112 is 4096 | 16 (key 4), 8256 is 8192 | 64 (key 6) and 16416 is
        // 16384 | 32 (key 5). Stage flag 0x10 blanks the up inputs.
        if (!hasStateFlag(0x10)) {
            Entity.pressUp = Util.isKeyHeld(1028);
            Entity.holdUp = Util.hasFlag(1028);
        } else {
            Entity.pressUp = false;
            Entity.holdUp = false;
        }

        Entity.pressDown = Util.isKeyHeld(2304);
        Entity.holdDown = Util.hasFlag(2304);
        Entity.pressFire = Util.isKeyHeld(1);
        Util.hasFlag(1);
        Util.isKeyHeld(1);

        if (!hasStateFlag(128)) {
            Entity.pressA = Util.isKeyHeld(2);
            // holdA also triggers on the key 4 and key 2 masks held together, matching corner key
            // 1. holdB, holdC and holdD do the same for corners 3, 7 and 9.
            Entity.holdA = Util.hasFlag(2)
                || (Util.hasFlag(4112) && Util.hasFlag(1028));
        } else {
            Entity.pressA = false;
            Entity.holdA = false;
        }

        if (!hasStateFlag(512)) {
            Entity.pressB = Util.isKeyHeld(8);
            Entity.holdB = Util.hasFlag(8)
                || (Util.hasFlag(8256) && Util.hasFlag(1028));
        } else {
            Entity.pressB = false;
            Entity.holdB = false;
        }

        Entity.pressJump = Util.isKeyHeld(4112);
        Entity.pressAlt = Util.isKeyHeld(8256);
        Entity.holdLeft = Util.hasFlag(4112);
        Entity.holdRight = Util.hasFlag(8256);
        Entity.holdC = Util.hasFlag(128) || (Util.hasFlag(4112) && Util.hasFlag(2304));
        Entity.holdD = Util.hasFlag(512) || (Util.hasFlag(8256) && Util.hasFlag(2304));
        Entity.pressC = Util.isKeyHeld(128);
        Entity.pressD = Util.isKeyHeld(512);
        Entity.releaseA = Util.hasFlagG(4112);
        Entity.releaseB = Util.hasFlagG(8256);

        if (!hasStateFlag(8)) {
            Entity.tapA = Util.isComboFlag(16416);
            Entity.tapB = Util.isKeyHeld(16416);
            Entity.tapC = Util.hasFlag(16416);
        } else {
            Entity.tapA = false;
            Entity.tapB = false;
            Entity.tapC = false;
        }

        Entity.holdE = Util.hasFlag(65536);
        Entity.tapE = Util.isComboFlag(65536);
        if (!Util.hasFlag(262144)) {
            Util.isKeyHeld(262144);
        }
        Entity.pressE = Util.isKeyHeld(262144);
        Entity.pressF = Util.isKeyHeld(1);

        if (saveInput) {
            Util.activeFlags = Entity.screenRect[0];
            Util.flagsB = Entity.screenRect[1];
        }
        // 0x298 is 0x200 | 0x80 | 0x10 | 8, so each suppression flag blanks its inputs for one
        // poll only and must be set again before the next.
        clearStateFlag(0x298);
    }

    /** Finds a Cell by id in the list, or null */
    public static Cell findCell(int id) {
        if (id < 0) {
            return null;
        } else {
            // Linear search that stops at cellCount or at the first empty slot; negative ids never
            // match.
            for (int i = 0; i < cellCount && cells[i] != null; ++i) {
                if (cells[i].id == id) {
                    return cells[i];
                }
            }
            return null;
        }
    }

    /**
     * Removes all cells from the live cell list and resets {@link #cellCount} to zero.
     */
    public static void clearCells() {
        for (int i = 0; i < 50; ++i) {
            cells[i] = null;
        }
        cellCount = 0;
    }

    /** Moves toward (nx, ny) by speed. Returns true if arrived. */
    public final boolean moveToward(int nx, int ny, int speed) {
        if (this.posX == nx && this.posY == ny) {
            return true;
        }
        // Angles use 256 units per turn. Util.cosFixed is the cosine, so cosFixed(64 - a) is the
        // sine; both are scaled by 256, so the step is in the same 24.8 units as speed.
        int angle = Util.atan2Fixed(nx - this.posX, ny - this.posY);
        stepX = speed * Util.cosFixed(angle) >> 8;
        stepY = speed * Util.cosFixed(64 - angle) >> 8;

        // Snaps when the remaining distance along the axis with the larger step is within one
        // step. Example: from x 0 toward 1000 at speed 512 and angle 0, the step is 512. The first
        // call moves to 512 and returns false; the second snaps to 1000 and returns true.
        if (Math.abs(stepX) > Math.abs(stepY) && Math.abs(posX - nx) <= Math.abs(stepX)
            || Math.abs(stepX) <= Math.abs(stepY) && Math.abs(posY - ny) <= Math.abs(stepY)) {
            // Snap to destination
            this.posX = nx;
            this.posY = ny;
            this.stepX = 0;
            this.stepY = 0;
            return true;
        }
        this.posX = this.posX + stepX;
        this.posY = this.posY + stepY;
        this.stepX = 0;
        this.stepY = 0;
        return false;
    }

    /** Marks this entity as destroyed, releases its links and dispatches event 6. */
    final void destroy() {
        // Run-time objects (id -1) are flagged 0x10000 and removed at the next compaction. Level
        // objects are flagged 0x8000 and stay listed, so findById still returns them and
        // isDestroyed reports true.
        if (id == -1) {
            attributes |= 0x10000;
            needsCompact = true;
        } else {
            attributes |= 0x8000;
        }

        // Types in list 6 release their child actor when they have one. Links of lists 7 and 8 get
        // flag 65536 and are dropped. All of this happens before the object's own event 6 runs.
        if (hasTypeFlag(6) && getChildA() != null) {
            ((Actor) this).release();
        }

        Entity link;
        if (hasTypeFlag(7) && (link = getLinked()) != null) {
            link.addFlag(65536);
            setLinked(null);
        }

        if (hasTypeFlag(8) && (link = links[getTableIndex(type, 8)]) != null) {
            link.addFlag(65536);
            links[getTableIndex(type, 8)] = null;
        }
        dispatchEvent(6, -1, -1);
    }

    /**
     * True if this entity was marked for removal: id == -1 uses flag 0x10000,
     * id != -1 uses flag 0x8000 (mirrors {@link #destroy}).
     */
    final boolean isDestroyed() {
        if (this.id == -1) {
            if ((this.attributes & 0x10000) != 0) {
                return true;
            }
            return false;
        }
        if ((this.attributes & 0x8000) != 0) {
            return true;
        }
        return false;
    }


    /** Zeros all stage flags and the weather effect state. */
    static void clearInput() {

        stateFlags = 0;

        // Clearing the three init flags makes the next weather frame refill the particle arrays.
        initedA = false;
        initedB = false;
        initedC = false;
        timerA = 0;
        timerLimit = 0;
        starCount = 0;
        flashTimer = 0;
        flashStep = 0;
        dirFlag = false;
    }

    /** Returns true if a stage flag is set. */
    static boolean hasStateFlag(int flag) {
        if ((stateFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /** Sets a stage flag. */
    static void setStateFlag(int flag) {
        stateFlags |= flag;
    }

    /** Clears a stage flag. */
    static void clearStateFlag(int flag) {
        stateFlags &= ~flag;
    }

    /**
     * Key prompts of the player (marker animation 40 + 3 * key, key from Util.pickRandomSlot):
     * true when keypad key 'key' was pressed this frame; 2, 4, 6, 8 and 5 also count through the
     * matching direction or fire key.
     */
    static boolean isTargetDead(int key) {
        // Example: key 4 tests mask 16 | 4096. Keys outside 0 to 9 give false.
        if (key < 0 || key > 9) {
            return false;
        }
        int mask = 1 << key;
        switch (key) {
            case 2: mask |= 1024; break;
            case 8: mask |= 2048; break;
            case 4: mask |= 4096; break;
            case 6: mask |= 8192; break;
            case 5: mask |= 16384; break;
            default: break;
        }
        return Util.hasFlag(mask);
    }

    /** Returns true if this entity has the specified attribute flag. */
    final boolean hasAttribute(int flag) {
        if ((this.attributes & flag) != 0) {
            return true;
        }
        return false;
    }

    /** Sets an attribute flag. */
    final void setAttribute(int flag) {
        this.attributes |= flag;
    }

    /** Clears an attribute flag. */
    final void clearAttribute(int flag) {
        this.attributes &= ~flag;
    }

    /** Enables this entity: clears attributes 0x10 and 0x20. */
    public final void enable() {
        clearAttribute(0x10);
        clearAttribute(0x20);
    }

    /** Checks if this entity is enabled. */
    public final boolean isEnabled() {
        if ((this.attributes & 0x20) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Disables this entity: sets attributes 0x20 and 0x10. */
    public final void disable() {
        setAttribute(0x20);
        setAttribute(0x10);
    }

    /** Sets the active flag (0x1). */
    final void setActive() {
        this.attributes |= 1;
    }

    /** Clears the active flag (0x1). */
    final void setInactive() {
        this.attributes &= ~1;
    }

    /** Sets the mirror bits (1 flip X, 2 flip Y) from a script's direction. */
    final void setDirection(int dir) {
        // Example: attributes 0x20005 with dir 2 become 0x20006; only the two low bits change.
        this.attributes = (this.attributes & ~3) | (dir & 3);
    }

    /** Stops the animation: updateVisual animates only objects with attribute 0x20000. */
    final void freeze() {
        this.attributes &= ~0x20000;
    }

    final void unfreeze() {
        this.attributes |= 0x20000;
    }

    /** Runs the object's set-up event again, as on a level restart. */
    final void resetState() {
        dispatchEvent(-1, -1, -1);
    }

    /** Checks if this entity is active (0x1 set). */
    final boolean isActive() {
        if ((this.attributes & 1) != 0) {
            return true;
        }
        return false;
    }

    /** Checks if this entity is inactive (0x1 not set). */
    final boolean isInactive() {
        if ((this.attributes & 1) == 0) {
            return true;
        }
        return false;
    }

    /** Sets X position in 24.8 fixed-point (no-op if unchanged). */
    final void setPosX(int x) {
        if (x == this.posX) {
            return;
        }
        this.posX = x;
    }

    /** Offsets X by (dx - dy). */
    final void offsetX(int dx, int dy) {
        int delta = dx - dy;
        setPosX(this.posX + delta);
    }

    /** Moves by the current frame offset along x and/or y, optionally mirrored. */
    final void stepAlongSlope(boolean x, boolean y, boolean negX, boolean negY) {
        SpriteFrame tm = this.tile;
        int col = this.tileCol;
        int row = this.tileRow;
        // Offsets come in pixels from the current frame and are shifted into 24.8. isActive tests
        // bit 1, the same bit setDirection uses for x mirroring, so a mirrored object moves the
        // other way. y is flipped only by negY.
        Entity.slopeBuf[0] = tm.getAFrameOffsetX(col, row);
        Entity.slopeBuf[1] = tm.getAFrameOffsetY(col, row);

        if (x) {
            Entity.slopeBuf[0] = isActive() ? -Entity.slopeBuf[0] : Entity.slopeBuf[0];
            Entity.slopeBuf[0] = negX ? -Entity.slopeBuf[0] : Entity.slopeBuf[0];
            setPosX(posX + (Entity.slopeBuf[0] << 8));
        }
        if (y) {
            Entity.slopeBuf[1] = negY ? -Entity.slopeBuf[1] : Entity.slopeBuf[1];
            setPosY(posY + (Entity.slopeBuf[1] << 8));
        }
    }

    /** Offsets Y by (dx - dy). */
    final void offsetY(int dx, int dy) {
        int delta = dx - dy;
        setPosY(this.posY + delta);
    }

    /** Sets Y position in 24.8 fixed-point (no-op if unchanged). */
    final void setPosY(int y) {
        if (y == this.posY) {
            return;
        }
        this.posY = y;
    }

    /** Sets X and Y (no-op if both unchanged). */
    final void setPos(int x, int y) {
        if (x == this.posX && y == this.posY) {
            return;
        }
        setPosX(x);
        setPosY(y);
    }

    /** Sets X, Y, and altitude (no-op if all unchanged). */
    final void setPosAndAlt(int x, int y, int z) {
        if (x == this.posX && y == this.posY && z == this.altitude) {
            return;
        }
        setPosX(x);
        setPosY(y);
        setAltitude(z);
    }

    /** Sets altitude (no-op if unchanged). */
    final void setAltitude(int alt) {
        if (alt == this.altitude) {
            return;
        }
        this.altitude = alt;
    }

    /** Checks if entity is in the visible altitude range or has attribute 0x4, and is not type 0. */
    final boolean isOnScreen() {
        Entity ent = this;
        if (ent.type == 32) {
            short[] data = this.data;
        }

        // Altitude must lie strictly between Actor.baseZ and 150 pixels above it, unless attribute
        // 4 is set; the player (type 0) is always excluded.
        if (((ent.altitude < Actor.baseZ + (150 * 256)
            && ent.altitude > Actor.baseZ) || ent.hasAttribute(4))
            && ent.type != 0) {
            return true;
        }

        return false;
    }

    /** Range check: rejects frozen, destroyed, or out-of-range entities relative to the buffer rectangle */
    final boolean isInRange() {
        // Disabled (0x20) and destroyed objects fail first. Outside perspective mode, types 0 and
        // 201 fail, while type 63 and attribute 4 pass. The rest are tested against Actor.bufferB
        // by bounds (0x40000), by hitBounds (0x400000) or, by default, by their position point.
        if (((this.attributes & 0x20) == 0) && !this.isDestroyed()) {
            if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                return this.isOnScreen();
            } else if (this.type != 201 && this.type != 0) {
                if (this.type == 63) {
                    return true;
                } else if ((this.attributes & 4) != 0) {
                    return true;
                } else {
                    if ((this.attributes & 0x40000) != 0) {
                        if (!Entity.overlaps(this.bounds, Actor.bufferB)) {
                            return false;
                        }
                    } else if ((this.attributes & 0x400000) != 0) {
                        if (!Entity.overlaps(((Actor) this).hitBounds, Actor.bufferB)) {
                            return false;
                        }
                    } else {
                        if (!Entity.containsPoint(this.posX, this.posY, Actor.bufferB)) {
                            return false;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Resets type, id, position and data from the record, and sizes params and links from the
     * column 13 totals. It then copies the type's sprite, animation, attributes, layer and
     * flagBits from type-specific fields. Loading the sprite comes last.
     */
    private void loadFromData(int type, short[] data) {
        this.type = type;
        this.id = data[1];
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        this.data = data;
        int linkCount = getTableIndex(this.type, 13);
        int paramCount = getTableValue(this.type, 13);
        if (linkCount > 0) {
            this.links = new Entity[linkCount];
        }
        if (paramCount > 0) {
            this.params = new int[paramCount];
        }

        short animId = 0;
        short spriteId = -1;
        // Default layer 200; spriteId -1 means the type has no sprite to load.
        this.layer = 200;

        switch (this.type) {
            case 0:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                // 0x8020000 sets 0x8000000, which exempts the player from drawVisible's 0x20 test,
                // together with the animation bit.
                this.attributes |= 0x8020000;
                this.layer = data[7];
                Player2.current = (Player2) this;
                // The player's set-up (event -1) writes its box into bounds before any frame.
                clearRect2();
                break;
            case 1:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                break;
            case 2:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                break;
            case 3:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                // & 0xFFFF keeps the record's 16 bits without sign extension, so bit 15 does not
                // spread into the upper flags.
                this.flagBits = data[8] & 0xFFFF;
                break;
            case 5:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.flagBits = data[7];
                this.layer = data[8];
                break;
            case 6:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                break;
            case 7:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                break;
            case 8:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                // 0x20080 also sets 0x80, so type 8 keeps receiving event 0 while scripts freeze
                // the world; its layer is fixed at 229.
                this.attributes |= 0x20080;
                this.layer = 229;
                break;
            case 9:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                break;
            case 10:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                // 0xc20000 sets 0x800000 and 0x400000, so the camera and range tests use the
                // Actor's hitBounds instead of bounds.
                this.attributes |= 0xc20000;
                this.layer = data[11];
                this.flagBits = data[13];
                break;
            case 11:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.flagBits = data[8];
                break;
            case 12:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                break;
            case 13:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                break;
            case 14:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.layer = data[7];
                break;
            case 15:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                this.flagBits = data[8];
                break;
            case 16:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[8];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                break;
            case 18:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                this.flagBits = data[8];
                break;
            case 20:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20004;
                // Attribute 4 keeps type 20 in range everywhere; the object also becomes
                // Actor.player.
                Actor.player = (Actor) this;
                break;
            case 21:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.flagBits = data[8];
                break;
            case 22:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.flagBits = data[7];
                this.layer = data[10];
                break;
            case 23:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                // flagBits is OR-ed here rather than assigned, and the object becomes
                // Entity.currentActor.
                this.flagBits |= data[11];
                Entity.currentActor = (Actor) this;
                break;
            case 24:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.flagBits = data[11];
                break;
            case 25:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[8];
                break;
            case 26:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                this.flagBits = data[8] & 0xFFFF;
                break;
            case 27:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                break;
            case 28:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[8];
                this.attributes |= 0xc20000;
                this.layer = data[9];
                break;
            case 29:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.flagBits = data[9];
                this.frameMode = 1;
                break;
            case 30:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                this.layer = data[7];
                this.flagBits = data[8] & 0xFFFF;
                break;
            // Types 31, 32, 33 and 37 use a different record layout: the animation is in data[6]
            // and the attributes in data[7] or data[8].
            case 31:
                spriteId = data[4];
                animId = data[6];
                this.layer = data[9];
                this.attributes = data[8];
                this.attributes |= 0x20000;
                break;
            case 32:
                spriteId = data[4];
                animId = data[6];
                this.layer = data[8];
                this.attributes = data[7];
                this.attributes |= 0x20000;
                break;
            case 33:
                spriteId = data[4];
                animId = data[6];
                this.layer = data[8];
                this.attributes = data[7];
                this.attributes |= 0x20000;
                this.flagBits = data[20];
                break;
            case 34:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20004;
                Actor.cachedActor = (Actor) this;
                break;
            case 35:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                Actor.cachedSprite = (Actor) this;
                break;
            case 36:
                spriteId = data[4];
                animId = data[5];
                this.layer = data[7];
                this.attributes = data[6];
                this.attributes |= 0x20000;
                break;
            case 37:
                spriteId = data[4];
                animId = data[6];
                this.layer = data[8];
                this.attributes = data[7];
                this.attributes |= 0x20000;
                this.flagBits = data[19];
                break;
            case 41:
                this.attributes = data[4];
                this.setParamD(data[5]);
                // 0x40000 makes isInRange test bounds. paramD 20 or 21 also sets 0x80, so the
                // object keeps running while the world is frozen.
                this.attributes |= 0x40000;
                if (data[5] != 20 && data[5] != 21) {
                    break;
                }
                this.attributes |= 0x80;
                break;
            case 42:
                this.attributes = data[4];
                this.setParamD(data[5]);
                break;
            case 43:
                this.attributes = data[4];
                this.attributes |= 0x40000;
                break;
            case 44:
                this.attributes = data[5];
                this.flagBits = data[6];
                break;
            case 45:
                this.attributes = data[5];
                break;
            case 46:
                {
                    Cell cell = new Cell(this.posX, this.posY);
                    cell.id = this.id;
                    cell.param = data[5];
                    // (data[6] << 8) * 20 / 20 equals data[6] << 8, the range in 24.8 units. Up to
                    // 50 cells fit.
                    cell.range = (data[6] << 8) * 20 / 20;
                    cell.kind = data[4];
                    Entity.cells[cellCount++] = cell;
                }
                break;
            case 47:
                this.attributes = data[4];
                break;
            case 48:
                this.attributes = data[4];
                this.layer = data[5];
                // 0x8000004 keeps type 48 always in range and exempt from the 0x20 draw test.
                // paramD 1 marks the end marker. 2, 3 or 4 mark the start marker, which is also
                // hidden (0x10) and forced-drawn (8).
                this.attributes |= 0x8000004;
                this.setParamD(data[6]);
                if (data[6] == 1) {
                    Entity.endMarker = this;
                    break;
                }
                if (data[6] != 2 && data[6] != 3 && data[6] != 4) {
                    break;
                }
                this.attributes |= 0x18;
                Entity.startMarker = this;
                break;
            case 49:
                this.attributes = data[4];
                this.flagBits = data[8];
                break;
            case 50:
                this.attributes = data[4];
                this.attributes |= 0x40000;
                this.flagBits = data[5];
                break;
            case 51:
                this.attributes = data[4];
                this.attributes |= 0x40000;
                break;
            case 52:
                this.attributes = data[10];
                this.attributes |= 0x60000;
                this.layer = data[11];
                break;
            case 53:
                this.attributes = data[6];
                this.attributes |= 0x40000;
                this.layer = data[7];
                break;
            case 54:
                this.attributes = data[4];
                break;
            case 55:
                this.attributes = data[4];
                break;
            case 56:
                this.attributes = data[4];
                break;
            case 61:
                this.attributes = data[5];
                this.attributes |= 0x8020000;
                this.layer = data[4];
                break;
            case 62:
                spriteId = data[4];
                animId = data[5];
                this.attributes = data[8];
                this.flagBits = data[9];
                // 0x8020084 makes the object exempt from the 0x20 draw test, animated, running
                // during freezes and always in range.
                this.attributes |= 0x8020084;
                this.layer = data[7];
                break;
            case 63:
                this.layer = data[5];
                // 134217728 is 0x8000000. The object registers itself in switches at slot data[4].
                this.attributes = 134217728;
                Entity.switches[data[4]] = this;
                break;
            case 201:
                // The object becomes Actor.cachedInstance, and the four rectangles used by the
                // camera and range tests are allocated fresh.
                Actor.cachedInstance = (Actor) this;
                Actor.boundaries = new int[4];
                Actor.bufferB = new int[4];
                Actor.clipBounds = new int[4];
                Actor.bufferA = new int[4];
                break;
            default:
                // Unknown types become -1, which dispatchEvent ignores.
                this.type = -1;
                break;
        }

        // Util.indexes maps the record's sprite id to a Util.digitSprites slot. Any exception from
        // the lookup or from setAnimation is caught and dropped, so the object is still created.
        try {
            if (spriteId >= 0) {
                setSprite(Util.digitSprites[Util.indexes[spriteId]]);
                setAnimation(animId, -1);
            }
        } catch (Exception e) {
        }
    }

    /** Per-frame update: advances the animation and dispatches event 0. */
    final void updateVisual() {
        // Animation runs when stage flag 4 is clear, no script has ended and attribute 0x20000 is
        // set. With stage flag 4 set, every type except 0, 3 and 62 animates regardless of its
        // attributes.
        boolean animate = (Entity.stateFlags & 4) == 0 && !ScriptRunner.scriptEnded && (attributes & 0x20000) != 0;
        boolean forced = (stateFlags & 4) != 0 && type != 0 && type != 3 && type != 62;

        if (animate || forced) {
            update(Util.health);
            switch (type) {
                // The player gets its own event 1 right after its animation step.
                case 0:
                    ((Player2) this).handlePlayerEvent(1, -1, -1);
                    break;
                default:
                    break;
            }
        }

        // Event 0 is skipped in three cases: during a script hold that freezes the world (unless
        // attribute 0x80 is set), for types 0, 3 and 62 under stage flag 4, and for objects with
        // attribute 0x40.
        if (ScriptRunner.holdActive && ScriptRunner.freezeWorld && (attributes & 0x80) == 0
            || (stateFlags & 4) != 0 && (type == 0 || type == 3 || type == 62)) {
            return;
        }
        if ((attributes & 0x40) == 0) {
            dispatchEvent(0, -1, -1);
        }
    }

    /** Sends an event to an entity, handling it with the right (type-specific) code. */
    public final void dispatchEvent(int event, int param, int param2) {
        // Event numbers used in this file: -1 set-up (tickAll, resetState), -2 handled like -1 by
        // some types, 0 per-frame update, 2 draw, 5 recompute bounds, 6 destroyed, and 2000 and
        // above as messages. Types 1, 14, 48, 50, 54 and 63 are handled inline; the others go to
        // their handler.
        switch (this.type) {
            case 0:
                ((Player2) this).handlePlayerEvent(event, param, param2);
                return;
            case 1:
                {
                    Entity ent = this;
                    switch (event) {
                        case 0:
                            return;
                        case 2:
                            {
                                int col = ent.tileCol;
                                int frame = ent.currentFrame();
                                // Type 1 draws with the offset of row 0 of its current column,
                                // mirrored by attribute bits 1 and 2. It is placed at its pixel
                                // position minus the boundary object's posX and posY.
                                int offX = ent.tile.getAFrameOffsetX(col, 0);
                                int offY = ent.tile.getAFrameOffsetY(col, 0);
                                if ((ent.attributes & 1) != 0) {
                                    offX = -offX;
                                }
                                if ((ent.attributes & 2) != 0) {
                                    offY = -offY;
                                }

                                int drawX = (ent.posX >> 8) - Actor.cachedInstance.posX + offX;
                                int drawY = (ent.posY >> 8) - Actor.cachedInstance.posY + offY;
                                ent.tile.paintFrame(Util.graphics, frame, drawX, drawY, ent.attributes & 3, 0, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                ((Actor) this).handleType2Event(event, param, param2);
                return;
            case 3:
                ((Actor) this).handleType3Event(event, param, param2);
                return;
            case 5:
                ((Actor) this).handleType5Event(event);
                return;
            case 6:
                ((Actor) this).handleType6Event(event);
                return;
            case 7:
                ((Actor) this).handleType7Event(event);
                return;
            case 8:
                ((Actor) this).handleType8Event(event);
                return;
            case 9:
                ((Actor) this).handleType9Event(event);
                return;
            case 10:
                ((Actor) this).handleType10Event(event);
                return;
            case 11:
                ((Actor) this).handleType11Event(event);
                return;
            case 12:
                ((Actor) this).handleType12Event(event);
                return;
            case 13:
                ((Actor) this).handleType13Event(event);
                return;
            case 14:
                {
                    Entity ent = this;
                    switch (event) {
                        case -1:
                            ent.computeRect();
                            return;
                        case 0:
                            {
                                // queryBounds(-1) runs computeRect, so bounds reflect the current
                                // frame before the extents are read.
                                ent.queryBounds(-1);
                                // parallax along x
                                if (ent.data[8] != 0 && ent.data[10] != 0) {
                                    // left and right are the object's pixel extents around its
                                    // position. Example: data[2] 500, data[8] 0, data[10] 60 and
                                    // extents 30 give a band of viewX 350 to 410, across which
                                    // posX slides from 620 to 530 pixels. At viewX 230 or less
                                    // posX is 620; from 770 up it is 380. In the gaps between
                                    // these ranges, posX is left as it was.
                                    int left = ent.posX - ent.bounds[0] >> 8;
                                    int right = ent.bounds[2] - ent.posX >> 8;
                                    int viewX = Player.layerInfo[2][13];
                                    int startX = ent.data[2] + (120 + ent.data[8]) - 240;
                                    int endX = ent.data[2] - (120 + ent.data[8]);
                                    if (viewX >= startX - left && viewX <= endX + right) {
                                        int shift = (240 - ent.data[10]) * (viewX - startX + left) / (ent.data[10] + (right + left));
                                        ent.setPosX(ent.data[2] + (120 + ent.data[8]) - shift << 8);
                                    } else if (viewX <= ent.data[2] - 240 - left) {
                                        ent.setPosX(startX + 240 << 8);
                                    } else if (viewX >= ent.data[2] + 240 + right) {
                                        ent.setPosX(endX << 8);
                                    }
                                }
                                // parallax along y
                                if (ent.data[9] != 0 && ent.data[11] != 0) {
                                    int top = ent.posY - ent.bounds[1] >> 8;
                                    int bottom = ent.bounds[3] - ent.posY >> 8;
                                    // The y parallax uses nextRandom(), layer 2's view y, as its
                                    // view coordinate. The formulas otherwise mirror the x case
                                    // with the 320-pixel height.
                                    int viewY = nextRandom();
                                    int startY = ent.data[3] + (160 + ent.data[9]) - 320;
                                    int endY = ent.data[3] - (160 + ent.data[9]);
                                    // Same mapping as for x, with 320 and 160 in place of 240 and
                                    // 120; each early return ends the event once y is placed.
                                    if (viewY >= startY - top && viewY <= endY + bottom) {
                                        int shift = (320 - ent.data[11]) * (viewY - startY + top) / (ent.data[11] + (top + bottom));
                                        ent.setPosY(ent.data[3] + (160 + ent.data[9]) - shift << 8);
                                        return;
                                    }
                                    if (viewY <= ent.data[3] - 320 - top) {
                                        ent.setPosY(startY + 320 << 8);
                                        return;
                                    }
                                    if (viewY >= ent.data[3] + 320 + bottom) {
                                        ent.setPosY(endY << 8);
                                    }
                                    return;
                                }
                                break;
                            }
                        case 2:
                            ent.syncPosition();
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 15:
                ((Actor) this).handleType15Event(event);
                return;
            case 16:
                ((Actor) this).handleType16Event(event);
                return;
            case 18:
                ((Actor) this).handleType18Event(event);
                return;
            case 20:
                ((Actor) this).handleType20Event(event, param2);
                return;
            case 21:
                ((Actor) this).handleType21Event(event);
                return;
            case 22:
                ((Actor) this).handleType22Event(event);
                return;
            case 23:
                ((Actor) this).handleType23Event(event);
                return;
            case 24:
                ((Actor) this).handleType24Event(event);
                return;
            case 25:
                ((Actor) this).handleType25Event(event);
                return;
            case 26:
                ((Actor) this).handleType26Event(event, param, param2);
                return;
            case 27:
                ((Actor) this).handleType27Event(event);
                return;
            case 28:
                ((Actor) this).handleType28Event(event);
                return;
            case 29:
                ((Actor) this).handleType29Event(event);
                return;
            case 30:
                ((Actor) this).handleType30Event(event, param, param2);
                return;
            case 31:
                ((Actor) this).handleType31Event(event);
                return;
            case 32:
                ((Actor) this).handleType32Event(event);
                return;
            case 33:
                ((Actor) this).handleType33Event(event);
                return;
            case 34:
                ((Actor) this).handleType34Event(event);
                return;
            case 35:
                ((Actor) this).handleType35Event(event);
                return;
            case 36:
                ((Actor) this).handleType36Event(event);
                break;
            case 37:
                ((Actor) this).handleType37Event(event);
                return;
            case 41:
                ((Actor) this).handleType41Event(event);
                return;
            case 42:
                ((Actor) this).handleType42Event(event);
                return;
            case 43:
                ((Actor) this).handleType43Event(event);
                return;
            case 44:
                handleSpawnEvent(event);
                return;
            case 45:
                handleTrapEvent(event);
                return;
            case 47:
                handleDoorEvent(event);
                return;
            case 48:
                {
                    Entity ent = this;
                    // paramD selects the mode: 0 is a full-screen colour fill, 1 a sprite drawn at
                    // the screen origin, and 2 to 4 weather particles.
                    int mode = ent.getParamD();
                    switch (event) {
                        case -1:
                            if (mode == 0) {
                                // Mode 0 keeps its fill colour in params[0]. The attribute set
                                // below is the animation bit 0x20000.
                                ent.params[0] = -553648128;
                                ent.handleEffectEvent(5001);
                                ent.setSprite(Util.digitSprites[15]);
                                ent.setAnimation(0, -1);
                                ent.setAttribute(131072);
                                return;
                            }
                            if (mode == 1) {
                                ent.setSprite(Util.digitSprites[20]);
                                ent.setAnimation(0, -1);
                                ent.setAttribute(131072);
                                return;
                            }
                            break;
                        case 0:
                            return;
                        case 2:
                            switch (mode) {
                                case 0:
                                    {
                                        // Fills the whole 240 by 320 screen, then draws the sprite
                                        // at the screen centre.
                                        Util.setColor(ent.params[0]);
                                        Util.fillRect(Util.graphics, 0, 0, 240, 320);
                                        ent.screenX = 120;
                                        ent.screenY = 160;
                                        ent.syncPosition();
                                        return;
                                    }
                                case 1:
                                    {
                                        // flagBits 131072 is added by effect 5002 and removed by
                                        // 5004 and 5005, so those effects turn this overlay on and
                                        // off.
                                        if (ent.hasFlag(131072)) {
                                            ent.screenX = 0;
                                            ent.screenY = 0;
                                            ent.syncPosition();
                                        }
                                        return;
                                    }
                                // Mode 2: every timerLimit frames (480, 720 or 960) dirFlag flips,
                                // making the streak count ramp up to 100 or down to 0 by one per
                                // frame.
                                case 2:
                                    // falling streaks
                                    if (++timerA >= timerLimit) {
                                        timerA = 0;
                                        timerLimit = speedSteps[Util.randomRange(0, 3)];
                                        dirFlag = !dirFlag;
                                    }
                                    // Fills the arrays only when mode 2 did not fill them last;
                                    // the other modes' flags are cleared so that they refill after
                                    // this one.
                                    if (!initedA) {
                                        for (int i = 0; i < 100; i++) {
                                            starX[i] = Util.random.nextInt();
                                            starY[i] = Util.random.nextInt();
                                            starColor[i] = palette[Util.randomRange(0, palette.length)];
                                        }
                                        initedA = true;
                                        initedB = false;
                                        initedC = false;
                                    }
                                    if (dirFlag) {
                                        if (++starCount >= 100) {
                                            starCount = 100;
                                        }
                                    } else if (--starCount <= 0) {
                                        starCount = 0;
                                    }
                                    for (int i = 0; i < starCount; i++) {
                                        starX[i] -= 6;
                                        starY[i] += 12;
                                        starX[i] = (starX[i] - Actor.cameraX + 240) % 240 + Actor.cameraX;
                                        starY[i] = (starY[i] - Actor.cameraY + 320) % 320 + Actor.cameraY;
                                        int color = starColor[i];
                                        Util.graphics.setColor(color);
                                        int x1 = starX[i] - Actor.cameraX;
                                        int y1 = starY[i] - Actor.cameraY;
                                        int x2 = starX[i] - Actor.cameraX - 2;
                                        int y2 = starY[i] - Actor.cameraY + 5;
                                        Util.drawLine(Util.graphics, x1, y1, x2, y2);
                                    }
                                    return;
                                // Mode 3 uses the same timer and ramp as mode 2, with up to 120
                                // dots.
                                case 3:
                                    // drifting dots with occasional gusts
                                    if (++timerA >= timerLimit) {
                                        timerA = 0;
                                        timerLimit = speedSteps[Util.randomRange(0, 3)];
                                        dirFlag = !dirFlag;
                                    }
                                    if (!initedB) {
                                        for (int i = 0; i < 120; i++) {
                                            // starColor is the x drift here: nextInt() % 5 is -4
                                            // to 4, so the drift is -9 to -1 pixels per frame.
                                            // starKind is -1, 0 or 1; kind 0 falls 2 pixels per
                                            // frame and the others 1.
                                            starX[i] = Util.random.nextInt() % 100 * 240 / 100 + Actor.cameraX;
                                            starY[i] = Util.random.nextInt() % 100 * 320 / 100 + Actor.cameraY;
                                            starColor[i] = Util.random.nextInt() % 5 - 5;
                                            starKind[i] = (byte) (Util.random.nextInt() % 2);
                                        }
                                        initedB = true;
                                        initedA = false;
                                        initedC = false;
                                    }
                                    if (dirFlag) {
                                        if (++starCount >= 120) {
                                            starCount = 120;
                                        }
                                    } else if (--starCount <= 0) {
                                        starCount = 0;
                                    }
                                    Util.graphics.setColor(16777215);
                                    // Gusts: after a wait of 80 + nextInt() % 30 frames (51 to
                                    // 109), flashStep gets a random value. That value is added to
                                    // every dot's drift and then moves one step toward 0 every 3
                                    // frames.
                                    if (flashTimer > 1) {
                                        flashTimer--;
                                    } else if (flashStep != 0) {
                                        flashStep -= flashStep > 0 ? 1 : -1;
                                        flashTimer = 3;
                                        if (flashStep == 0) {
                                            flashTimer = 80 + Util.random.nextInt() % 30;
                                        }
                                    } else {
                                        flashTimer = 80 + Util.random.nextInt() % 30;
                                        flashStep = Util.randomRange(-3, 3);
                                    }
                                    for (int i = 0; i < starCount; i++) {
                                        starX[i] += starColor[i] + flashStep;
                                        starY[i]++;
                                        if (starKind[i] == 0) {
                                            starY[i]++;
                                        }
                                        starX[i] = (starX[i] + 240 - Actor.cameraX) % 240 + Actor.cameraX;
                                        starY[i] = (starY[i] + 320 - Actor.cameraY) % 320 + Actor.cameraY;
                                        // Non-zero kinds are drawn as a zero-length line, kind 0
                                        // as a 1 by 1 rectangle.
                                        if (starKind[i] != 0) {
                                            int x1 = starX[i] - Actor.cameraX;
                                            int y1 = starY[i] - Actor.cameraY;
                                            int x2 = starX[i] - Actor.cameraX;
                                            int y2 = starY[i] - Actor.cameraY;
                                            Util.drawLine(Util.graphics, x1, y1, x2, y2);
                                        } else {
                                            int x1 = starX[i] - Actor.cameraX;
                                            int y1 = starY[i] - Actor.cameraY;
                                            Util.drawRect(Util.graphics, x1, y1, 1, 1);
                                        }
                                    }
                                    return;
                                // Mode 4: 16 particles of sprite 42. starColor picks both the
                                // wobbleTable step and the animation, and x moves 3 pixels left
                                // per frame.
                                case 4:
                                    // animated sprite particles
                                    if (!initedC) {
                                        for (int i = 0; i < 16; i++) {
                                            starX[i] = Util.random.nextInt();
                                            starY[i] = Util.random.nextInt();
                                            starColor[i] = Util.randomRange(0, wobbleTable.length);
                                        }
                                        initedA = false;
                                        initedB = false;
                                        initedC = true;
                                    }
                                    for (int i = 0; i < 16; i++) {
                                        starX[i] -= 3;
                                        starY[i] += wobbleTable[starColor[i]];
                                        // A particle that rose above the camera's top edge gets a
                                        // new x and animation before the wrap brings it back to
                                        // the bottom.
                                        if (starY[i] - Actor.cameraY < 0) {
                                            starX[i] = Util.random.nextInt();
                                            starColor[i] = Util.randomRange(0, wobbleTable.length);
                                        }
                                        starY[i] = (starY[i] - Actor.cameraY + 320) % 320 + Actor.cameraY;
                                        starX[i] = (starX[i] - Actor.cameraX + 240) % 240 + Actor.cameraX;
                                        SpriteFrame sprite = Util.digitSprites[42];
                                        int frames = sprite.getAFrameCount(starColor[i]);
                                        // Util.frameCounter modulo the animation's frame count
                                        // picks the frame, so all particles sharing an animation
                                        // are in step.
                                        sprite.paintAFrame(Util.graphics, starColor[i], Util.frameCounter % frames,
                                            starX[i] - Actor.cameraX, starY[i] - Actor.cameraY, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 5:
                            return;
                        default:
                            // Messages of 2000 and above go to handleEffectEvent, which acts only
                            // on 5002, 5004, 5005, 5007 and 5008.
                            if (event >= 2000) {
                                ent.handleEffectEvent(event);
                            }
                            break;
                    }
                    return;
                }
            case 49:
                ((Actor) this).handleType49Event(event);
                return;
            case 50:
                {
                    // The loop lets event -1 continue into case 5, so set-up builds the bounds;
                    // every case ends in return.
                    int step = event;
                    Entity ent = this;
                    while (true) {
                        switch (step) {
                            case -1:
                                step = 5;
                                continue;
                            case 0:
                                {
                                    // push the player back to its previous position when crossing a blocked side
                                    Player2 p2 = Player2.current;
                                    // Blocks crossing from inside. If the player's previous
                                    // position was inside bounds and the player has now left
                                    // through a side whose flag is set (1 left, 2 top, 4 right, 8
                                    // bottom), that coordinate goes back to its previous value.
                                    // Example: with flag 1, prevX inside and posX now left of
                                    // bounds[0], posX is reset.
                                    if (Entity.containsPoint(p2.prevX, p2.prevY, ent.bounds)) {
                                        if (ent.hasFlag(1) && p2.posX < ent.bounds[0]) {
                                            p2.setPosX(p2.prevX);
                                        }
                                        if (ent.hasFlag(2) && p2.posY < ent.bounds[1]) {
                                            p2.setPosY(p2.prevY);
                                        }
                                        if (ent.hasFlag(4) && p2.posX > ent.bounds[2]) {
                                            p2.setPosX(p2.prevX);
                                        }
                                        if (ent.hasFlag(8) && p2.posY > ent.bounds[3]) {
                                            p2.setPosY(p2.prevY);
                                            return;
                                        }
                                    }
                                    break;
                                }
                            case 5:
                                ent.clearRect2();
                                ent.bounds[0] = ent.posX;
                                // data[6] and data[7] give the width and height in pixels from the
                                // top-left position.
                                ent.bounds[2] = ent.posX + (ent.data[6] << 8);
                                ent.bounds[1] = ent.posY;
                                ent.bounds[3] = ent.posY + (ent.data[7] << 8);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
            case 51:
                handleShooterEvent(event);
                return;
            case 52:
                ((Actor) this).handleType52Event(event);
                return;
            case 53:
                ((Actor) this).handleType53Event(event, param, param2);
                return;
            case 54:
                {
                    Entity ent = this;
                    switch (event) {
                        case -2:
                        case -1:
                            // On set-up, writes data[5] and data[6] in 24.8 to the player's params
                            // 53 and 54 and stores itself in the player's links[6];
                            // Player2.current must already exist.
                            Player2.current.params[53] = ent.data[5] << 8;
                            Player2.current.params[54] = ent.data[6] << 8;
                            Player2.current.links[6] = ent;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 55:
                ((Actor) this).handleType55Event(event);
                return;
            case 56:
                ((Actor) this).handleType56Event(event);
                return;
            case 61:
                ((Actor) this).handleType61Event(event);
                return;
            case 62:
                ((Actor) this).handleType62Event(event);
                return;
            case 63:
                {
                    Entity ent = this;
                    switch (event) {
                        case 0:
                            return;
                        case 2:
                            {
                                int camX = Actor.cameraX;
                                int camY = Actor.cameraY;
                                // data[4] selects the background kind: 0 draws layer 0 into each
                                // section, 1 scrolls layer 1, and 2 uses Player's background
                                // drawing.
                                short layerKind = ent.data[4];
                                // drawFrame is called with the full 240 by 320 screen first. Each
                                // section calls it with its own rectangle before painting, and
                                // layer 1 calls the full-screen form again after each section.
                                Util.drawFrame(Util.graphics, 0, 0, 240, 320);
                                switch (layerKind) {
                                    case 0:
                                        screenRect[0] = 0;
                                        screenRect[1] = 0;
                                        screenRect[2] = 240;
                                        screenRect[3] = 320;
                                        for (int i = 0; i < sectionCount; i++) {
                                            // Each section is intersected with the screen, and an
                                            // empty intersection is skipped.
                                            intersectRect(sectionRects[i], screenRect, tmpRect);
                                            if (!isZeroRect(tmpRect)) {
                                                int clipX = tmpRect[0];
                                                int clipY = tmpRect[1];
                                                int clipW = tmpRect[2] - tmpRect[0];
                                                int clipH = tmpRect[3] - tmpRect[1];
                                                Util.drawFrame(Util.graphics, clipX, clipY, clipW, clipH);
                                                Util.layers[0].paintFrame(Util.graphics, 0, 0, 0, 0, 0, 0);
                                            }
                                        }
                                        return;
                                    case 1:
                                        // Level 4 skips layer 1 entirely.
                                        if (Util.levelIndex != 4) {
                                            if (Util.hasStateFlag(32)) {
                                                camX = (Actor.cameraX << 1) / 3;
                                                camY = 0;
                                            }
                                            // Drawn when Util state flag 64 is clear or this
                                            // class's stage flag 32 is set. prepareBackground runs
                                            // only when Util flag 32 is clear.
                                            if (!Util.hasStateFlag(64) || hasStateFlag(32)) {
                                                screenRect[0] = 0;
                                                screenRect[1] = 0;
                                                screenRect[2] = 240;
                                                screenRect[3] = 320;
                                                if (!Util.hasStateFlag(32)) {
                                                    Player.prepareBackground(layerKind, camX, camY);
                                                }
                                                for (int i = 0; i < sectionCountB; i++) {
                                                    intersectRect(sectionRectsB[i], screenRect, tmpRect);
                                                    if (!isZeroRect(tmpRect)) {
                                                        int clipX = tmpRect[0];
                                                        int clipY = tmpRect[1];
                                                        int clipW = tmpRect[2] - tmpRect[0];
                                                        int clipH = tmpRect[3] - tmpRect[1];
                                                        Util.drawFrame(Util.graphics, clipX, clipY, clipW, clipH);
                                                        // On first use, scrollMarkB takes the current
                                                        // cameraX and scrollMarkA its remainder modulo 240.
                                                        if (scrollMarkB == -1000) {
                                                            scrollMarkB = Actor.cameraX;
                                                        }
                                                        if (scrollMarkA == -1000) {
                                                            scrollMarkA = Actor.cameraX % 240;
                                                        }
                                                        // scroll the layer at two thirds of the camera speed, wrapping around
                                                        int scroll = scrollMarkA;
                                                        // Example: with marks A 0 and B 100 and cameraX 130,
                                                        // scroll becomes 0 - 60 / 3 = -20, unless the layer
                                                        // is narrower than 20 pixels, in which case its
                                                        // width is added. Copies are then painted at -20 and
                                                        // at -20 plus the layer width, and the marks become
                                                        // -20 and 130.
                                                        if (Actor.cameraX - scrollMarkB != 0
                                                            && (scroll -= (Actor.cameraX - scrollMarkB << 1) / 3) < 0 - Util.layers[1].getFrameWidth(0)) {
                                                            scroll += Util.layers[1].getFrameWidth(0);
                                                        }
                                                        int wrapped;
                                                        // Two copies are painted one layer width apart: the
                                                        // second follows the first when wrapped is negative,
                                                        // and precedes it otherwise.
                                                        if ((wrapped = scroll % 240) < 0) {
                                                            Util.layers[1].paintFrame(Util.graphics, 0, wrapped, 0, 0, 0, 0);
                                                            SpriteFrame layerTile = Util.layers[1];
                                                            Graphics gfx = Util.graphics;
                                                            int x = wrapped + Util.layers[1].getFrameWidth(0);
                                                            layerTile.paintFrame(gfx, 0, x, 0, 0, 0, 0);
                                                        } else {
                                                            SpriteFrame layerTile = Util.layers[1];
                                                            Graphics gfx = Util.graphics;
                                                            int x = wrapped;
                                                            layerTile.paintFrame(gfx, 0, x, 0, 0, 0, 0);
                                                            Util.layers[1].paintFrame(Util.graphics, 0, wrapped - Util.layers[1].getFrameWidth(0), 0, 0, 0, 0);
                                                        }
                                                        scrollMarkA = wrapped;
                                                        scrollMarkB = Actor.cameraX;
                                                        Util.drawFrame(Util.graphics, 0, 0, 240, 320);
                                                    }
                                                }
                                                return;
                                            }
                                        }
                                        return;
                                    case 2:
                                        // Kind 2 leaves all drawing to Player.prepareBackground
                                        // and drawBackground with the unscaled camera.
                                        Player.prepareBackground(layerKind, camX, camY);
                                        Player.drawBackground(Util.graphics, 0, 0, layerKind);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 201:
                ((Actor) this).handleType201Event(event);
                return;
            default:
                break;
        }
    }

    public final void syncPosition() {
        // Copies the mirror bits 1 and 2 into facing, then calls redraw.
        facing = attributes & 3;
        redraw();
    }

    /**
     * Lists the 20x20 cells crossed by a line; element 0 holds the count,
     * followed by one packed (high << 16) + low cell value per cell.
     */
    static int[] lineCells(int x1, int y1, int x2, int y2) {
        // The result lives in the shared lineBuf, so the next call overwrites it, and callers must
        // read or copy it first. out[0] is the count and cells follow from out[1]; the buffer
        // holds at most 99 cells.
        int[] out = lineBuf;
        out[0] = 0;
        int n = 1;

        // If line is steep, transpose so we always iterate along X
        boolean swapped = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        if (swapped) {
            int tmp = x1; x1 = y1; y1 = tmp;
            tmp = x2; x2 = y2; y2 = tmp;
        }

        // Ensure x1 <= x2 so we always iterate left to right
        boolean reversed = x1 > x2;
        if (reversed) {
            int tmp = x1; x1 = x2; x2 = tmp;
            tmp = y1; y1 = y2; y2 = tmp;
        }

        int dxInt = x2 - x1;
        int dy = Math.abs(y2 - y1);

        // Emit the starting cell
        int startY = y1;
        // Cells pack column << 16 plus row of a 20-pixel grid. For a transposed line the
        // coordinates are swapped back, so the packing stays column, row of the original line.
        int cell;
        if (swapped) {
            cell = (startY / 20 << 16) + x1 / 20;
        } else {
            cell = (x1 / 20 << 16) + startY / 20;
        }
        n++;
        out[1] = cell;
        out[0] = 1;

        if (dxInt == 0) {
            return out;
        }

        // Distance to next cell boundary along X
        int xE = 20 - x1 % 20;
        // Walks the vertical grid lines, starting with the first one right of x1; err and q give
        // the y offset at that line in integer arithmetic.
        int bx = x1 + xE;
        int err = dxInt / 2 - dy * xE;
        int q = Math.abs(err / dxInt);
        if (err % dxInt != 0 && dy != 0) {
            q++;
        }
        int curY = startY + (y1 < y2 ? q : -q);
        int rem = err % dxInt;
        int prevRow = curY / 20;
        // At each grid line, the cell just right of it is added. When y has moved into a new row
        // inside the segment, a second cell for that row is added at the same column.
        int baseY = curY;

        // Step through each cell boundary from left to right
        for (; bx <= x2; bx += 20) {
            int next;
            if (swapped) {
                next = (curY / 20 << 16) + bx / 20;
            } else {
                next = (bx / 20 << 16) + curY / 20;
            }
            out[n++] = next;
            out[0] = n - 1;
            int steps = Math.abs(((rem -= dy * 20) - (dxInt - 1)) / dxInt);
            if ((curY = baseY + (y1 < y2 ? steps : -steps)) / 20 != prevRow
                && curY >= Math.min(y1, y2) && curY <= Math.max(y1, y2)) {
                // A new row that starts exactly on a boundary (remainder 0 going down, 19 going
                // up) adds no extra cell.
                if (y1 < y2 ? curY % 20 != 0 : Math.abs(curY % 20) != 19) {
                    int extra;
                    if (swapped) {
                        extra = (curY / 20 << 16) + bx / 20;
                    } else {
                        extra = (bx / 20 << 16) + curY / 20;
                    }
                    out[n++] = extra;
                    out[0] = n - 1;
                }
                prevRow = curY / 20;
            }
        }

        // If X was reversed during setup, flip the cell array back
        if (reversed) {
            int lastIdx = out[0];
            int elems = out[0];
            for (int ii = 1; ii < 1 + elems / 2; ii++) {
                int tmp = out[ii];
                out[ii] = out[lastIdx + 1 - ii];
                out[lastIdx + 1 - ii] = tmp;
            }
        }
        // Example: (5,5) to (45,5) yields a count of 3 with cells (0,0), (1,0) and (2,0). The same
        // line given right to left is walked the same way and then reversed, so the cells always
        // run from (x1, y1) to (x2, y2).
        return out;
    }

    /** Loads the world-space rectangle of the given level for the current frame. */
    public final void loadFrameBounds(int[] bnd, int rectIndex) {
        // The rect comes in pixels relative to the frame; the position is added and the result
        // scaled to 24.8. An empty or missing level yields all zeros.
        computeBounds(this.tile, this.tileCol, this.tileRow, rectIndex, bnd, this.attributes);
    }

    /** Loads the frame-local rectangle for the current frame. */
    public final void loadLocalBounds(int[] bnd) {
        // Always reads level 2 and skips the position offset, so the result stays in pixels
        // relative to the object.
        computeBounds(this.tile, this.tileCol, this.tileRow, bnd, this.attributes);
    }

    /** Computes and returns bounding rect; action selects mode. */
    public final int[] queryBounds(int action) {
        switch (action) {
            case -1:
                return this.computeRect();
            case 0:
                {
                    // Event 5 is dispatched first, but the result is the Actor's hitBounds. When
                    // those are empty, the level 0 rect of the current frame is loaded into them.
                    // Only Actor objects may use action 0.
                    dispatchEvent(5, -1, -1);
                    int[] bnd = ((Actor) this).hitBounds;
                    if (isZeroRect(bnd)) {
                        loadFrameBounds(bnd, 0);
                    }
                    return bnd;
                }
            default:
                return null;
        }
    }

    /** sumAlong at level 1. */
    public final int measure(int anim) {
        return sumAlong(anim, 1);
    }

    /** Sums frame durations while the frames have an empty rectangle at the given level. */
    public final int sumAlong(int anim, int direction) {
        // Example: frame times 100, 100 and 80, where only the third frame has a rect at that
        // level, give 200. A level the frame lacks counts as empty, and if no frame has the rect
        // the whole animation's time is returned.
        int total = 0;
        SpriteFrame tm = this.tile;
        for (int i = 0; i < tm.getAFrameCount(anim); i++) {
            computeBounds(tm, anim, i, direction, Entity.tmpRect, this.attributes);
            if (!isZeroRect(Entity.tmpRect)) {
                break;
            }
            total += tm.getAFrameTime(anim, i);
        }
        return total;
    }

    /** Approx distance between two fixed-point points (24.8). */
    public static int approxDistance(int aX, int aY, int bX, int bY) {
        return approxDist(aX - bX >> 8, aY - bY >> 8);
    }

    /** Approximate length of (dx, dy) with octagon weighting. */
    public static int approxDist(int dx, int dy) {
        // Octagonal estimate: max + min - min/2 - min/4 + min/8, about max + 0.375 * min. Example:
        // (30, 40) gives 70 - 15 - 7 + 3 = 51 against a true 50. approxDistance takes 24.8 inputs
        // and answers in pixels.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minV;
        if (dx > dy) {
            minV = dy;
        } else {
            minV = dx;
        }
        return dx + dy - (minV >> 1) - (minV >> 2) + (minV >> 3);
    }

    /** True if all 4 rect components are zero (empty). */
    public static boolean isZeroRect(int[] bnd) {
        // All zeros is the empty marker written by clearRect, intersectRect and computeBounds; a
        // real rect at 0,0,0,0 is read as empty too.
        if (bnd[0] != 0 || bnd[1] != 0 || bnd[2] != 0 || bnd[3] != 0) {
            return false;
        }
        return true;
    }

    /** Ensures rect buffer exists, then zeros it. */
    final void clearRect2() {
        // Allocates bounds on first use, so the event 5 handlers can write into it directly.
        if (this.bounds == null) {
            this.bounds = new int[4];
        } else {
            clearRect(this.bounds);
        }
    }

    /** Zeros a 4-element rect. */
    static void clearRect(int[] bnd) {
        bnd[3] = 0;
        bnd[2] = 0;
        bnd[1] = 0;
        bnd[0] = 0;
    }

    /** Scales a rect around the entity's position by a percentage. */
    public final void shrinkRect(int[] bnd, int percent) {
        // Each side's distance from the anchor is scaled to percent / 100, so values above 100
        // enlarge. The anchor is the position, or in perspective mode screenX and screenY shifted
        // to 24.8. Example: anchor 100 pixels, sides 80 and 120, percent 50 gives 90 and 110.
        // Percent 50 uses a shift, which rounds negative distances down instead of toward zero.
        if (percent <= 0 || percent == 100) {
            return;
        }

        int left, right, top, bottom, dLeft, dRight, dTop, dBottom;
        if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
            left = (this.screenX << 8) - bnd[0];
            right = bnd[2] - (this.screenX << 8);
            top = (this.screenY << 8) - bnd[1];
            bottom = bnd[3] - (this.screenY << 8);
        } else {
            left = this.posX - bnd[0];
            right = bnd[2] - this.posX;
            top = this.posY - bnd[1];
            bottom = bnd[3] - this.posY;
        }


        if (percent == 50) {
            dLeft = (left >> 1) - left;
            dRight = (right >> 1) - right;
            dTop = (top >> 1) - top;
            dBottom = (bottom >> 1) - bottom;
        } else {
            dLeft = (left * percent / 100) - left;
            dRight = (right * percent / 100) - right;
            dTop = (top * percent / 100) - top;
            dBottom = (bottom * percent / 100) - bottom;
        }

        bnd[0] = bnd[0] - dLeft;
        bnd[2] = bnd[2] + dRight;
        bnd[1] = bnd[1] - dTop;
        bnd[3] = bnd[3] + dBottom;
    }

    /** Computes the bounding rect from the cached frame box and the entity position. */
    public final int[] computeRect() {
        // Returns null without a sprite. The frame box is reread only when the frame number
        // changes (always for type 14) and holds pixels relative to the anchor, and the sum is
        // shifted by 8 into 24.8. Example: anchor x 100 with box x -8 to 8 gives bounds x 23552 to
        // 27648.
        SpriteFrame tm = this.tile;
        if (this.tile == null) {
            return null;
        }
        if (this.rectBuf == null) {
            this.rectBuf = new int[4];
        }
        if (this.bounds == null) {
            this.bounds = new int[4];
        } else {
            this.bounds[3] = 0;
            this.bounds[2] = 0;
            this.bounds[1] = 0;
            this.bounds[0] = 0;
        }
        int frame;
        if ((frame = this.currentFrame()) != this.cachedAngle || this.type == 14) {
            this.cachedAngle = frame;
            int col = this.tileCol;
            int row = this.tileRow;
            Util.isSpecialReady();
            tm.getAFrameBox(this.rectBuf, col, row, this.attributes & 3);
        }

        // When Util.isSpecialReady() is true, the anchor is screenX and screenY instead of the
        // pixel position.
        int baseX = !Util.isSpecialReady() ? this.posX >> 8 : this.screenX;
        int baseY = !Util.isSpecialReady() ? this.posY >> 8 : this.screenY;

        this.bounds[0] = baseX + this.rectBuf[0] << 8;
        this.bounds[1] = baseY + this.rectBuf[1] << 8;
        this.bounds[2] = baseX + this.rectBuf[2] << 8;
        this.bounds[3] = baseY + this.rectBuf[3] << 8;

        if (this.type == 24) {
            // Type 24 extends its bottom edge by data[9] pixels times (params[4] + 3).
            this.bounds[3] += (this.data[9] << 8) * (this.params[4] - 1 + 4);
        }

        // In that mode the box is scaled by getLimit percent. Type 32 with a limit above 40 uses
        // the excess over 40, so a limit of 90 scales to 50 percent. Type 10 keeps its box.
        if (Util.isSpecialReady() && this.type != 10) {
            if (this.type == 32 && this.getLimit() > 40) {
                this.shrinkRect(this.bounds, this.getLimit() - 40);
            } else {
                this.shrinkRect(this.bounds, this.getLimit());
            }
        }
        return this.bounds;
    }

    /**
     * getAFrameRect returns x, y, width, height. Adding the frame offset and then turning width
     * and height into far edges gives x1, y1, x2, y2. Example: rect 2, 3, 10, 8 with offset -5,
     * -20 gives -3, -17, 7, -9. Frames with two or fewer rects give zeros.
     */
    static void computeBounds(SpriteFrame tm, int anim, int frame, int[] out, int flags) {
        if (tm == null) {
            return;
        }
        if (tm.getRectCount(tm.getAFrameFrame(anim, frame)) <= 2) {
            Entity.clearRect(out);
            return;
        }
        int offX = tm.getAFrameOffsetX(anim, frame);
        int offY = tm.getAFrameOffsetY(anim, frame);
        tm.getAFrameRect(anim, frame, 2, out, flags & 3);
        if (Entity.isZeroRect(out)) {
            return;
        }
        out[0] += offX;
        out[1] += offY;
        out[2] += out[0];
        out[3] += out[1];
    }

    /**
     * Same as the static version but for any level, and the result is moved to world 24.8 by
     * toScreenRect.
     */
    private void computeBounds(SpriteFrame tm, int anim, int frame, int level, int[] out, int flags) {
        if (tm == null) {
            return;
        }
        if (tm.getRectCount(tm.getAFrameFrame(anim, frame)) <= level) {
            Entity.clearRect(out);
            return;
        }
        int offX = tm.getAFrameOffsetX(anim, frame);
        int offY = tm.getAFrameOffsetY(anim, frame);
        tm.getAFrameRect(anim, frame, level, out, flags & 3);
        if (Entity.isZeroRect(out)) {
            return;
        }
        out[0] += offX;
        out[1] += offY;
        out[2] += out[0];
        out[3] += out[1];
        this.toScreenRect(out);
    }

    /** Offsets a rect by the entity's position and converts it to 24.8 fixed-point. */
    public final void toScreenRect(int[] p1) {
        // Adds the pixel position and scales to 24.8, giving world coordinates. Example: with posX
        // 25600, x 5 becomes 105 << 8 = 26880.
        p1[0] += this.posX >> 8;
        p1[1] += this.posY >> 8;
        p1[2] += this.posX >> 8;
        p1[3] += this.posY >> 8;
        p1[0] <<= 8;
        p1[1] <<= 8;
        p1[2] <<= 8;
        p1[3] <<= 8;
    }

    /** Computes the screen position from posX/posY by shifting and subtracting the camera origin. */
    final void updateCenter() {
        // screenX and screenY are pixel positions relative to the camera.
        this.screenX = (this.posX >> 8) - Actor.cameraX;
        this.screenY = (this.posY >> 8) - Actor.cameraY;
    }

    /**
     * Example: x 25600 with cameraX 60 gives 40.
     */
    static int toScreenX(int x) {
        return (x >> 8) - Actor.cameraX;
    }

    static int toScreenY(int y) {
        return (y >> 8) - Actor.cameraY;
    }

    /**
     * Returns the world x of the screen's left edge in 24.8; the + binds before <<.
     */
    static int resetPosition() {
        return 0 + Actor.cameraX << 8;
    }

    /**
     * Converts a screen y in pixels to world 24.8 as (y + cameraY) << 8. Example: y 10 with
     * cameraY 500 gives 130560.
     */
    static int toWorldY(int y) {
        return y + Actor.cameraY << 8;
    }

    /**
     * Works in place, the inverse of toWorldY and resetPosition: a 24.8 world rect becomes screen
     * pixels.
     */
    static void rectToScreen(int[] p1) {
        p1[0] = (p1[0] >> 8) - Actor.cameraX;
        p1[1] = (p1[1] >> 8) - Actor.cameraY;
        p1[2] = (p1[2] >> 8) - Actor.cameraX;
        p1[3] = (p1[3] >> 8) - Actor.cameraY;
    }

    /** Returns the capacity value if layer is 260 and type flag 11 is set, else the layer. */
    final int getDepth() {
        // Only type 0 is in list 11, so only the player with layer 260 keeps its depth in the
        // capacity param, and its layer stays at 260.
        if (this.layer == 260 && this.hasTypeFlag(11)) {
            return this.getCapacity();
        } else {
            return this.layer;
        }
    }

    /** Sets the capacity value if layer is 260 and type flag 11 is set, else the layer. */
    public final void setDepth(int value) {
        if (this.layer == 260 && this.hasTypeFlag(11)) {
            this.setCapacity(value);
            return;
        }
        this.layer = value;
    }

    /** Builds the per-type bit mask of the type lists each type belongs to. */
    public static boolean initTables() {
        // ORs bits into the existing array without clearing it, which is harmless because the same
        // bits are set each time. The result is always false.
        if (Entity.typeMask == null) {
            Entity.typeMask = new int[64];
        }

        for (int i = 0; i < 64; i++) {
            int subtype = i;
            for (int list = 0; list < 13; list++) {
                for (int e = 0; e < tileTypeLists[list].length; e++) {
                    if (tileTypeLists[list][e] == i) {
                        Entity.typeMask[subtype] |= 1 << list;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasTypeFlag(int flagIndex) {
        // typeMask must be built, and type must be 0 to 63.
        if ((Entity.typeMask[this.type] & 1 << flagIndex) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the per-type slot offsets: for each of the 64 types and each type list it belongs to,
     * the start offset of that list's slots, plus the total slot count in the last column.
     */
    public static void buildTables() {
        // rowSize is 14: 13 lists plus the total column, for each of 64 types. The first pass
        // fills param offsets from weights 2g, the second link offsets from weights 2g+1. Example:
        // a type with base 14 in lists 2 (3 slots) and 5 (0 slots) gets list 2 at 14, list 5 at 17
        // and a total of 17. Lists it is not in get -1.
        int rowSize = (tableWeights.length + 1) / 2 + 1;
        tableIndexBuf = new byte[rowSize << 6];
        tableValueBuf = new byte[rowSize << 6];

        for (int t = 0; t < 64; t++) {
            int baseIndex = 0;
            int total = 0;
            for (int e = 0; e < tableEntries.length; e += 3) {
                if (t == tableEntries[e]) {
                    total = 0 + tableEntries[e + 1];
                    break;
                }
            }
            int groups = (tableWeights.length + 1) / 2;
            for (int g = 0; g < groups; g++) {
                if (13 > g) {
                    for (int m = 0; m < tileTypeLists[g].length; m++) {
                        if (tileTypeLists[g][m] == t) {
                            total += tableWeights[g << 1];
                            break;
                        }
                    }
                }
            }
            for (int e = 0; e < tableEntries.length; e += 3) {
                if (t == tableEntries[e]) {
                    baseIndex = 0 + tableEntries[e + 1];
                    break;
                }
            }
            int offset = 0;
            for (int g = 0; g < groups; g++) {
                tableIndexBuf[t * rowSize + g] = -1;
                for (int m = 0; m < tileTypeLists[g].length; m++) {
                    if (tileTypeLists[g][m] == t) {
                        tableIndexBuf[t * rowSize + g] = (byte) (baseIndex + offset);
                        offset += tableWeights[g << 1];
                        break;
                    }
                }
            }
            // The total is the base plus the slots of every member list, stored as a byte.
            tableIndexBuf[t * rowSize + rowSize - 1] = (byte) total;
        }

        for (int t = 0; t < 64; t++) {
            short baseIndex = 0;
            short entry = 0;
            for (int e = 0; e < tableEntries.length; e += 3) {
                if (t == tableEntries[e]) {
                    entry = tableEntries[e + 2];
                    break;
                }
            }
            int total = entry;
            int groups = (tableWeights.length + 1) / 2;
            for (int g = 0; g < groups; g++) {
                if (13 > g) {
                    for (int m = 0; m < tileTypeLists[g].length; m++) {
                        if (tileTypeLists[g][m] == t) {
                            total += tableWeights[(g << 1) + 1];
                            break;
                        }
                    }
                }
            }
            for (int e = 0; e < tableEntries.length; e += 3) {
                if (t == tableEntries[e]) {
                    baseIndex = tableEntries[e + 2];
                    break;
                }
            }
            int offset = 0;
            for (int g = 0; g < groups; g++) {
                tableValueBuf[t * rowSize + g] = -1;
                for (int m = 0; m < tileTypeLists[g].length; m++) {
                    if (tileTypeLists[g][m] == t) {
                        tableValueBuf[t * rowSize + g] = (byte) (baseIndex + offset);
                        offset += tableWeights[(g << 1) + 1];
                        break;
                    }
                }
            }
            tableValueBuf[t * rowSize + rowSize - 1] = (byte) total;
        }
    }

    /** Returns the link slot of list 5 for the type. */
    public static int getTypeFlags(int type) {
        return getTableIndex(type, 5);
    }

    /** Gets the link slot for type and list from tableValueBuf. */
    private static int getTableIndex(int type, int tableId) {
        // Column 13 holds the totals that loadFromData uses for array sizes; types 64 and above
        // get 0.
        int rowSize = (tableWeights.length + 1) / 2 + 1;
        if (type < 64) {
            return tableValueBuf[type * rowSize + tableId];
        }
        return 0;
    }

    /** Gets the param slot for type and list from tableIndexBuf. */
    public static int getTableValue(int type, int tableId) {
        int rowSize = (tableWeights.length + 1) / 2 + 1;
        if (type < 64) {
            return tableIndexBuf[type * rowSize + tableId];
        }
        return 0;
    }

    public final int getHealth() {
        // Health, max health and max energy occupy three consecutive param slots starting at the
        // list 2 offset, so only list 2 types have them.
        int index = 0 + getTableValue(type, 2);
        return params[index];
    }

    public final void setHealth(int value) {
        int index = 0 + getTableValue(type, 2);
        params[index] = value;
    }

    public final void addHealth(int amount) {
        int index = 0 + getTableValue(type, 2);
        // Gains are clamped to max health; losses are not bounded. Example: with health 90 and max
        // 100, +20 gives 100 and +5 gives 95; at 100, any gain is ignored.
        if (amount > 0 && params[index] >= getMaxHealth()) {
            return;
        }
        if (amount > 0 && params[index] > getMaxHealth() - amount) {
            params[index] = getMaxHealth();
            return;
        }
        params[index] += amount;
    }

    public final void damage(int amount) {
        // Unless Util.isSpecialReady() is true, difficulties 1 and 2 scale the amount to 70
        // percent, truncating toward zero, so -10 becomes -7. The result is passed to addHealth as
        // is.
        if (!Util.isSpecialReady()) {
            if (Util.difficulty == 1) {
                amount = (amount * 70) / 100;
            } else if (Util.difficulty == 2) {
                amount = (amount * 70) / 100;
            }
        }
        addHealth(amount);
    }

    public final int getMaxHealth() {
        int index = 1 + getTableValue(type, 2);
        return params[index];
    }

    public final void setMaxHealth(int value) {
        int index = 1 + getTableValue(type, 2);
        params[index] = value;
    }

    public final int getMaxEnergy() {
        int index = 2 + getTableValue(type, 2);
        // An unset 0 reads as 448.
        if (params[index] == 0) {
            return 448;
        }
        return params[index];
    }

    public final void setMaxEnergy(int value) {
        int index = 2 + getTableValue(type, 2);
        params[index] = value;
    }

    public final int getLimit() {
        // Limit and capacity are single slots of lists 9 and 11.
        int index = 0 + getTableValue(type, 9);
        return params[index];
    }

    public final void setLimit(int value) {
        int index = 0 + getTableValue(type, 9);
        params[index] = value;
    }

    public final int getCapacity() {
        int index = 0 + getTableValue(type, 11);
        return params[index];
    }

    public final void setCapacity(int value) {
        int index = 0 + getTableValue(type, 11);
        params[index] = value;
    }

    /** Returns true if flag 0x4000 is set in the tile. */
    final boolean isFlagged() {
        if ((this.tile.flags & 0x4000) != 0) {
            return true;
        }
        return false;
    }

    /** Sets or clears flag 0x4000 in the tile. */
    final void setFlag(boolean v) {
        SpriteFrame tm = this.tile;
        if (v) {
            tm.flags |= 0x4000;
            return;
        }
        tm.flags &= ~0x4000;
    }

    /** Returns true if the specified flag is set. */
    public final boolean hasFlag(int flag) {
        if ((this.flagBits & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Sets a flag. */
    public final void addFlag(int flag) {
        this.flagBits |= flag;
    }

    /** Clears a flag. */
    public final void removeFlag(int flag) {
        this.flagBits &= ~flag;
    }

    /** Gets the param value for this entity's type. */
    public final int getParamD() {
        // Only the types in list 3 (63, 42, 41 and 48) have this slot; for other types the offset
        // is -1.
        return this.params[getTableValue(this.type, 3)];
    }

    /** Sets the param value for this entity's type. */
    public final void setParamD(int value) {
        this.params[getTableValue(this.type, 3)] = value;
    }

    public final int getParamE() {
        return this.params[getTableValue(this.type, 4)];
    }

    public final void setParamE(int value) {
        this.params[getTableValue(this.type, 4)] = value;
    }

    public final Actor getChildA() {
        // Links by list: 6 is child A, 12 child B, 7 the linked object and 10 linked D, each
        // addressed through getTableIndex.
        return (Actor) this.links[getTableIndex(this.type, 6)];
    }

    public final void setChildA(Actor child) {
        this.links[getTableIndex(this.type, 6)] = child;
    }

    public final Actor getChildB() {
        return (Actor) this.links[getTableIndex(this.type, 12)];
    }

    public final void setChildB(Actor child) {
        this.links[getTableIndex(this.type, 12)] = child;
    }

    public final Entity getLinked() {
        return this.links[getTableIndex(this.type, 7)];
    }

    public final void setLinked(Entity ent) {
        this.links[getTableIndex(this.type, 7)] = ent;
    }

    public final Entity getLinkedD() {
        return this.links[getTableIndex(this.type, 10)];
    }

    public final void setLinkedD(Entity ent) {
        this.links[getTableIndex(this.type, 10)] = ent;
    }

    // ==== sub-event handlers

    /** Type 44: starts a script when its condition (data[4]) is met. */
    private void handleSpawnEvent(int event) {
        switch (event) {
        case -2:
        case -1:
            // Set-up builds bounds through event 5 and resolves links[0] from data[10]. findById
            // gives null for an unknown id, which subtype 0 handles by testing the player instead.
            handleSpawnEvent(5);
            this.links[0] = findById(this.data[10]);
            // When Util.isSpecialReady() is true, the trigger works on altitude: posY is zeroed
            // and the altitude is taken from data[3] pixels.
            if (Util.isSpecialReady()) {
                this.posY = 0;
                this.altitude = this.data[3] << 8;
                return;
            }
            break;
        case 0:
            {
                Entity ent = this;
                // data[4] picks the condition tested each frame.
                int subType = ent.data[4];
                boolean condition = false;
                switch (subType) {
                case 0: {
                    Entity link = ent.links[0];
                    if (link == null) {
                        condition = Entity.containsPoint(
                            Player2.current.posX, Player2.current.posY,
                            ent.bounds);
                    } else {
                        condition = Entity.containsPoint(link.posX, link.posY, ent.bounds);
                    }
                    break;
                }
                case 1: {
                    condition = true;
                    break;
                }
                case 2: {
                    if (Player2.current.state == 213) {
                        condition = true;
                    }
                    break;
                }
                case 3: {
                    Actor boss = (Actor) ent.links[0];
                    // A type 3 boss must be in state 48, at or below half health, with params[0] -
                    // phase at most 3. Boss and player must be able to reach each other and be
                    // within 20480 units (80 pixels) horizontally. A type 33 boss instead waits
                    // for its links[4] animation to end.
                    if (boss.type == 3 && boss.state == 48 && boss.getHealth() << 1 <= boss.getMaxHealth()
                        && boss.params[0] - boss.phase <= 3
                        && boss.canReach(Player2.current) && Player2.current.canReach(boss)
                        && Math.abs(boss.posX - Player2.current.posX) <= 20480) {
                        condition = true;
                    }
                    if (boss.type == 33 && boss.links[4] != null && boss.links[4].isAnimationDone()) {
                        condition = true;
                    }
                    break;
                }
                case 4:
                case 20: {
                    if (subType == 20 && !Player2.current.canTrigger()) {
                        break;
                    }
                    // The linked prompt's data[5] + 1 is a keypad key 0 to 9. While the player
                    // stands inside, stage flag 8 (key 5) or 0x10 (key 2) blanks that key's normal
                    // inputs in the next readInput. Holding the key inside fires the trigger and
                    // destroys the prompt; out-of-range keys return without firing.
                    int subCmd = ent.links[0].data[5] + 1;
                    boolean inside;
                    if (inside = Entity.containsPoint(Player2.current.posX, Player2.current.posY, ent.bounds)) {
                        if (subCmd == 5) {
                            setStateFlag(8);
                        } else if (subCmd == 2) {
                            setStateFlag(16);
                        }
                    }
                    if (subCmd >= 0 && subCmd <= 9) {
                        if (Entity.isKeyHeld(subCmd) && inside) {
                            condition = true;
                            ent.links[0].destroy();
                        }
                        break;
                    }
                    return;
                }
                case 5: {
                    if ((Actor.isZeroOf(((Actor) ent.links[0]).hitBounds) & 0xc0000) != 0) {
                        condition = true;
                    }
                    break;
                }
                case 6: {
                    if (Player2.current.state != 204 && Player2.current.state != 205
                        || !Entity.containsPoint(Player2.current.posX, Player2.current.posY, ent.bounds)) {
                        break;
                    }
                    condition = true;
                    break;
                }
                case 7: {
                    if (Entity.containsPoint(
                        Player2.current.posX, Player2.current.posY,
                        ent.bounds)
                        && Player2.current.kind == 1) {
                        condition = true;
                    }
                    break;
                }
                case 8: {
                    // Fires once Util.actionTimer reaches 200, provided the player is not kind 2
                    // or 14 and not in state 97, 120 or 121, and the last sendTo reply was not 1.
                    // Firing also clears Util.paused2.
                    if (Util.actionTimer >= 200 && Player2.current.kind != 2 &&
                        Player2.current.state != 97 && Player2.current.state != 120 &&
                        Player2.current.state != 121 &&
                        Player2.current.kind != 14 && Entity.sourceMode != 1) {
                        condition = true;
                        Util.paused2 = false;
                    }
                    break;
                }
                case 9: {
                    if (Player2.current.state == 135) {
                        condition = true;
                    }
                    break;
                }
                case 10: {
                    // The player's altitude must be strictly between this trigger's altitude and
                    // data[8] pixels above it.
                    if (ent.altitude < Player2.current.altitude &&
                        ent.altitude + (ent.data[8] << 8) > Player2.current.altitude) {
                        condition = true;
                    }
                    break;
                }
                case 11: {
                    if (ent.links[0].getHealth() <= 0) {
                        condition = true;
                    }
                    break;
                }
                case 12: {
                    boolean clear = true;
                    // Fires when the linked object is at or below a tenth of max health, no enemy
                    // other than type 35 is still undefeated, its state is not 5 and its phase is
                    // above 10. The player then switches to weapon 0 at full health, and
                    // Actor.pairMode becomes 1.
                    if (ent.links[0].getHealth() <= ent.links[0].getMaxHealth() / 10) {
                        Actor ac;
                        // enemies is scanned up to its first null, which clearQueues keeps in
                        // place after enemyCount.
                        for (int i = 0; (ac = (Actor) Entity.enemies[i]) != null; i++) {
                            if (ac.type != 35 && !ac.isDefeated()) {
                                clear = false;
                                break;
                            }
                        }
                    }
                    if (clear && ent.links[0].getHealth() <= ent.links[0].getMaxHealth() / 10 &&
                        ((Actor) ent.links[0]).state != 5 &&
                        ((Actor) ent.links[0]).phase > 10) {
                        Player2.current.selectWeapon(0, false);
                        Actor.pairMode = 1;
                        Player2.current.setHealth(Player2.current.getMaxHealth());
                        condition = true;
                    }
                    break;
                }
                case 13: {
                    if (ent.links[0].isDestroyed()) {
                        condition = true;
                    }
                    break;
                }
                case 14:
                case 15: {
                    Actor link14 = (Actor) ent.links[0];
                    if (subType == 14 && link14.state == 8 ||
                        subType == 15 && link14.state == 9 && link14.isAnimationDone()) {
                        condition = true;
                    }
                    break;
                }
                case 16: {
                    if (ent.links[0].getHealth() <= ent.links[0].getMaxHealth() / 2) {
                        condition = true;
                    }
                    break;
                }
                case 17: {
                    if (Actor.cachedSprite != null &&
                        (Actor.cachedSprite.isDestroyed() ||
                            Actor.cachedSprite.getHealth() <= 0)) {
                        condition = true;
                    }
                    break;
                }
                case 18: {
                    condition = Entity.containsPoint(
                        Player2.current.posX, Player2.current.posY, ent.bounds) &&
                        (Player2.current.state == 224 || Player2.current.state == 225 ||
                            Player2.current.state == 221 || Player2.current.state == 222);
                    break;
                }
                case 19: {
                    Actor pb = Player2.current.getChildB();
                    condition = pb != null && pb.type == 18 && pb.hasFlag(4) &&
                        pb.state == 1;
                    break;
                }
                default:
                    break;
                }

                // The ScriptRunner flags come from flagBits: 1 freezes the world, 2 pauses input
                // and 4 marks the script ended. Unless data[9] is above 0, the trigger is not
                // destroyed and can fire again next frame.
                if (condition) {
                    ScriptRunner.freezeWorld = false;
                    ScriptRunner.pauseInput = false;
                    ScriptRunner.scriptEnded = false;

                    if (ent.hasFlag(1)) {
                        ScriptRunner.freezeWorld = true;
                    }
                    if (ent.hasFlag(2)) {
                        ScriptRunner.pauseInput = true;
                    }
                    if (ent.hasFlag(4)) {
                        ScriptRunner.scriptEnded = true;
                    }

                    ScriptRunner.current = null;
                    if (ent.data[9] > 0) {
                        ScriptRunner.current = new ScriptRunner();
                        if (!ScriptRunner.current.isRunning()) {
                            // indexOfScript maps the script id to a file index. A negative result
                            // starts nothing, but the trigger is still destroyed below.
                            int fileId = ScriptRunner.indexOfScript(ent.data[9]);
                            if (fileId >= 0) {
                                ScriptRunner.current.start(fileId);
                                ScriptRunner.current.reset();
                                // A pending Util.skipScripts request is handed to this script and
                                // then cleared.
                                if (Util.skipScripts) {
                                    ScriptRunner.skippable = true;
                                    Util.skipScripts = false;
                                }
                            }
                            ent.destroy();
                        }
                    }
                }
                return;
            }
        case 5:
            // data[7] and data[8] give the width and height in pixels from the top-left position.
            this.clearRect2();
            this.bounds[0] = this.posX;
            this.bounds[2] = this.posX + (this.data[7] << 8);
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (this.data[8] << 8);
            break;
        default:
            break;
        }
    }

    /** Type 45: enables or disables linked entities when its condition (data[4]) is met. */
    private void handleTrapEvent(int event) {
        Entity ent;
        boolean allEnabled;
        int i;
        switch (event) {
        case -2:
        case -1:
            // links[0..2] are the inputs, from data[8..10], and links[3..5] the outputs, from
            // data[11..13]; unknown ids give null links.
            handleTrapEvent(5);
            for (i = 0; i < 3; i++) {
                this.links[i] = findById(this.data[i + 8]);
                this.links[i + 3] = findById(this.data[i + 11]);
            }
            return;
        case 0:
            ent = this;
            // data[4] picks the rule. Null inputs are ignored, so with no inputs at all, rules 1
            // to 6 fire on the first frame. Every rule that fires destroys the trap.
            switch (this.data[4]) {
            case 0:
                if (Entity.containsPoint(
                    Player2.current.posX, Player2.current.posY,
                    ent.bounds)) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].enable();
                        }
                    }
                    ent.destroy();
                    return;
                }
                return;
            case 1:
                // Rules 1 and 2 need all inputs enabled, rules 3 and 4 all inputs disabled. Rules
                // 1 and 3 enable the outputs; 2 and 4 disable them.
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    if (ent.links[i] != null && !ent.links[i].isEnabled()) {
                        allEnabled = false;
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].enable();
                        }
                    }
                    ent.destroy();
                }
                return;
            case 2:
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    if (ent.links[i] != null && !ent.links[i].isEnabled()) {
                        allEnabled = false;
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        ent.links[i].disable();
                    }
                    ent.destroy();
                }
                return;
            case 3:
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    if (ent.links[i] != null && ent.links[i].isEnabled()) {
                        allEnabled = false;
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].enable();
                        }
                    }
                    ent.destroy();
                }
                return;
            case 4:
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    if (ent.links[i] != null && ent.links[i].isEnabled()) {
                        allEnabled = false;
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].disable();
                        }
                    }
                    ent.destroy();
                }
                return;
            case 5:
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    // Rules 5 and 6 ask each input with message 2014 and need every one to answer
                    // sourceMode 1. Rule 5 then enables the outputs and rule 6 disables them.
                    if (ent.links[i] != null) {
                        ent.links[i].sendTo(2014, 0, ent);
                        if (Entity.sourceMode != 1) {
                            allEnabled = false;
                        }
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].enable();
                        }
                    }
                    ent.destroy();
                }
                return;
            case 6:
                allEnabled = true;
                for (i = 0; i < 3; i++) {
                    if (ent.links[i] != null) {
                        ent.links[i].sendTo(2014, 0, ent);
                        if (Entity.sourceMode != 1) {
                            allEnabled = false;
                        }
                    }
                }
                if (allEnabled) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].disable();
                        }
                    }
                    ent.destroy();
                }
                return;
            case 7:
                // Rule 7 fires at once: it sends message 2005 to input 0 with output 0 as the
                // source, and the trap is destroyed below.
                ent.links[0].sendTo(2005, 0, ent.links[3]);
                break;
            case 8:
                // Rule 8 asks input 0 with message 2001 each frame until it answers 1, then
                // enables the outputs.
                ent.links[0].sendTo(2001, -1, ent);
                if (Entity.sourceMode == 1) {
                    for (i = 3; i < 6; i++) {
                        if (ent.links[i] != null) {
                            ent.links[i].enable();
                        }
                    }
                    break;
                }
                return;
            default:
                return;
            }
            ent.destroy();
            return;
        case 5:
            this.clearRect2();
            this.bounds[0] = this.posX;
            // data[6] and data[7] size the trigger area in pixels.
            this.bounds[2] = this.posX + (this.data[6] << 8);
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (this.data[7] << 8);
            break;
        default:
            break;
        }
    }

    /** Type 47: destroys itself and notifies Util when the player reaches it. */
    private void handleDoorEvent(int event) {
        Entity ent;
        switch (event) {
        case -1:
            // Set-up builds bounds. With Util.isSpecialReady() the door works on altitude: posY
            // and vertSpeed are zeroed and the altitude comes from data[3] pixels.
            handleDoorEvent(5);
            if (Util.isSpecialReady()) {
                this.posY = 0;
                this.vertSpeed = 0;
                this.altitude = this.data[3] << 8;
                return;
            }
            break;
        case 0:
            ent = this;
            // Fires when the player is inside, or, in that mode, above the door's altitude. The
            // door destroys itself before calling Util.resetGame.
            if (Entity.containsPoint(
                Player2.current.posX, Player2.current.posY, ent.bounds) ||
                Util.isSpecialReady() && ent.altitude < Player2.current.altitude) {
                ent.destroy();
                Util.resetGame();
            }
            return;
        case 5:
            this.clearRect2();
            this.bounds[0] = this.posX;
            // data[5] and data[6] size the area in pixels.
            this.bounds[2] = this.posX + (this.data[5] << 8);
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (this.data[6] << 8);
            break;
        default:
            break;
        }
    }

    /** Type 48: state commands 5000-5008. */
    private void handleEffectEvent(int event) {
        switch (event) {
        case 5000:
            return;
        case 5001:
            return;
        case 5002:
            // 5002 shows the overlay: it becomes visible, forced-drawn (8) and always in range
            // (4), with flag 131072 on. params[2] and params[3] become 24000 / 100 = 240 and 32000
            // / 100 = 320.
            this.params[1] = 1;
            this.params[4] = 100;
            this.params[5] = 10;
            this.params[6] = 50;
            this.params[7] = -8;
            this.clearAttribute(32);
            this.clearAttribute(16);
            this.setAttribute(8);
            this.setAttribute(4);
            this.addFlag(131072);
            this.params[2] = 24000 / this.params[4];
            this.params[3] = 32000 / this.params[4];
            return;
        case 5003:
            return;
        case 5004:
            this.removeFlag(131072);
            return;
        case 5005:
            // 5005 undoes 5002: the object is hidden and disabled, loses forced drawing and the
            // range override, has the flag cleared, and gets params[4] back to 100.
            this.setAttribute(32);
            this.setAttribute(16);
            this.clearAttribute(8);
            this.clearAttribute(4);
            this.removeFlag(131072);
            this.params[4] = 100;
            return;
        case 5006:
            return;
        case 5007:
            // 5007 and 5008 only show or hide the object.
            this.clearAttribute(16);
            return;
        case 5008:
            this.setAttribute(16);
            break;
        default:
            break;
        }
    }

    /** Type 51: spawns things on a timer while the player is inside; mode in data[5]. */
    private void handleShooterEvent(int event) {
        switch (event) {
        case -2:
        case -1:
            // params[0] is the time accumulator. Modes other than 2 and 4 start it at data[8], so
            // with a positive Util.health their first shot comes on the second frame inside the
            // area; modes 2 and 4 start it at 0. params[1] counts spawned wave enemies.
            if (this.data[5] != 2 && this.data[5] != 4) {
                this.params[0] = this.data[8];
            } else {
                this.params[0] = 0;
            }
            this.links[0] = findById(this.data[11]);
            this.links[1] = findById(this.data[12]);
            this.links[2] = findById(this.data[13]);
            this.handleShooterEvent(5);
            this.params[1] = 0;
            return;
        case 0:
            {
                Entity ent = this;
                // Nothing happens, and the accumulator stands still, while the player is outside
                // the area.
                boolean triggered = Entity.containsPoint(
                    Player2.current.posX, Player2.current.posY, ent.bounds);
                if (triggered) {
                    switch (ent.data[5]) {
                    case 0:
                    case 5:
                        // Each time the accumulator exceeds data[8], it loses data[8] and one
                        // spawn happens; then this frame's Util.health is added. Example: data[8]
                        // 1000 with 100 per frame gives about one spawn every ten frames. Mode 5
                        // spawns with direction 6 instead of 2.
                        if (ent.params[0] > ent.data[8]) {
                            ent.params[0] -= ent.data[8];
                            int dir = 2;
                            if (ent.data[5] == 5) {
                                dir = 6;
                            }
                            Actor.spawnActor(ent.data[11], ent.data[12], dir);
                        }
                        ent.params[0] += Util.health;
                        return;
                    case 1:
                        // Mode 1 also needs the player's hitBounds to overlap the area, and opens
                        // a MenuSection for links[0]. (data[8] << 4) / 1000 >> 1 gives 24 for
                        // data[8] 3000.
                        if (Entity.overlaps(Player2.current.hitBounds, ent.bounds) && ent.params[0] > ent.data[8]) {
                            ent.params[0] -= ent.data[8];
                            MenuSection ms = new MenuSection();
                            MenuSection.current = ms;
                            ms.open(ent.links[0],
                                Util.digitSprites[55],
                                ent.data[9], ent.data[9],
                                (ent.data[8] << 4) / 1000 >> 1, 0);
                        }
                        ent.params[0] += Util.health;
                        return;
                    case 2:
                    case 4:
                        {
                            boolean clear = true;
                            Actor ac;
                            // Modes 2 and 4 run only while no run-time (id -1) enemy is left
                            // undefeated; otherwise the frame passes without adding time.
                            for (int i = 0; (ac = (Actor) Entity.enemies[i]) != null; i++) {
                                if (ac.id == -1 && !ac.isDefeated()) {
                                    clear = false;
                                    break;
                                }
                            }
                            if (clear) {
                                // Mode 2 switches to weapon 3 once the area is clear; mode 4 does
                                // so only after all data[14] enemies have been spawned.
                                if (!Entity.sideLockA && Player2.current.weaponIndex != 3 && ent.data[5] == 2) {
                                    Entity.sideLockA = true;
                                    Player2.current.selectWeapon(3, true);
                                }
                                if (ent.params[1] >= ent.data[14]) {
                                    if (!Entity.sideLockA && Player2.current.weaponIndex != 3 && ent.data[5] == 4) {
                                        Entity.sideLockA = true;
                                        Player2.current.selectWeapon(3, true);
                                    }
                                    boolean allCleared = true;
                                    Actor other;
                                    for (int i = 0; (other = (Actor) Entity.enemies[i]) != null; i++) {
                                        if (other.type != 35 && !other.isDefeated()) {
                                            allCleared = false;
                                            break;
                                        }
                                    }
                                    // Once no enemy other than type 35 is undefeated, the counter
                                    // resets and the shooter is destroyed.
                                    if (allCleared) {
                                        ent.params[1] = 0;
                                        ent.destroy();
                                    }
                                } else if (ent.params[0] > ent.data[8]) {
                                    // Each interval spawns one enemy at x data[9] or data[10]
                                    // pixels, chosen at random, at the player's y: type 3 in mode
                                    // 4, type 26 or 30 in mode 2. The player is set back to weapon
                                    // 0 first.
                                    Entity.sideLockA = false;
                                    if (Player2.current.weaponIndex != 0) {
                                        Player2.current.selectWeapon(0, true);
                                    }
                                    ent.params[0] -= ent.data[8];
                                    if (ent.data[5] == 4) {
                                        Actor.spawn(3, Util.randomRange(0, 2) == 0 ?
                                            ent.data[9] << 8 : ent.data[10] << 8, Player2.current.posY);
                                    } else {
                                        Actor.spawn(Util.randomRange(0, 2) == 0 ? 26 : 30,
                                            Util.randomRange(0, 2) == 0 ?
                                                ent.data[9] << 8 : ent.data[10] << 8, Player2.current.posY);
                                    }
                                    ent.params[1]++;
                                }
                                ent.params[0] += Util.health;
                                return;
                            }
                            break;
                        }
                    case 3:
                        // Mode 3 builds at links[0]'s position each interval, so links[0] must
                        // resolve.
                        if (ent.params[0] > ent.data[8]) {
                            ent.params[0] -= ent.data[8];
                            Entity linked = ent.links[0];
                            Actor.build(linked.posX, linked.posY,
                                0, 0, 1024, 9, 4, 1, false, linked);
                        }
                        ent.params[0] += Util.health;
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
            this.clearRect2();
            this.bounds[0] = this.posX;
            // data[6] and data[7] size the area in pixels.
            this.bounds[2] = this.posX + (this.data[6] << 8);
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (this.data[7] << 8);
            break;
        default:
            break;
        }
    }
}
