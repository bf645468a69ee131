/**
 * A world object with a state machine, motion and a per-type event handler; the base of Player2.
 *
 * State machine: an actor is in state {@link #state} of group {@link #kind}. {@link #flags} holds
 * the previous (kind << 16) + state, {@link #phase} counts the frames and {@link #timer} the
 * milliseconds spent in the current state. {@link #counter} holds a queued (kind << 16) + state
 * that is entered when the running animation ends, or {@link #NONE} (-86065491) when nothing is
 * queued. Every change of state is reported to the object itself as event 3 with the previous
 * kind and state (Player2 reacts in its changeState hook).
 *
 * Motion is in 24.8 fixed point: the velocity is Entity.stepX/stepY, the acceleration
 * {@link #accelX}/{@link #accelY} (a positive accelY is gravity), and {@link #deltaX}/{@link #deltaY}
 * the displacement of the last step. Tiles are 20 pixels (5120 in 24.8).
 *
 * The statics hold the camera (cameraX/cameraY, the top-left of the 240x320 view in whole pixels),
 * the rectangles the camera object (type 201, {@link #cachedInstance}) refreshes every frame, and the
 * single objects of some types that loadFromData records.
 */
public class Actor extends Entity {

    /** "No queued state" for {@link #counter}, and "unchanged" for a kind or state. */
    static final int NONE = -86065491;

    // ---- camera and shared objects
    /** Left edge of the view in whole pixels: screen x = (posX >> 8) - cameraX. */
    static int cameraX;
    /** Top edge of the view in whole pixels: screen y = (posY >> 8) - cameraY. */
    static int cameraY;
    /** Perspective levels: objects with baseZ < altitude < baseZ + 38400 are active and drawn. */
    static int baseZ;
    /** The view in 24.8 (x1, y1, x2, y2); Entity.overlapsCamera tests against it. */
    static int[] boundaries;
    /** The update area in 24.8: the view widened by half a screen on each side (Entity.isInRange). */
    static int[] bufferB;
    /** The part of the screen the map covers, in screen pixels (x1, y1, x2, y2). */
    static int[] clipBounds;
    /** The view in whole world pixels (x1, y1, x2, y2). */
    static int[] bufferA;
    /** The camera object (type 201); Entity.resetFrame runs its handler every frame. */
    static Actor cachedInstance;
    /** The type 20 object. */
    static Actor player;
    /** The type 34 object (the boss whose health bar Util draws while abortFlag is set). */
    static Actor cachedActor;
    /** The type 35 object. */
    static Actor cachedSprite;
    /** Enemy whose altitude bounds the depth of the player's link 9. */
    static Actor activeEnemy;
    /** Perspective-level pursuer that Player2 pushes back or destroys. */
    static Actor bossActor;
    /** Last object made by {@link #create(int)} ahead of the player. */
    static Actor hovered;
    /** Distance (altitude) after which the next {@link #hovered} object is made. */
    static int pendingCount2;
    /** Set to 1 by script condition 12; Player2 only targets while it is 0. */
    static int pairMode;
    static boolean abortFlag;
    static Entity cameraTarget;
    /** Set and cleared by script commands 15 (and at script end). */
    static boolean active;
    /**
     * True while the camera follows the player (unless a script holds it, see setTarget); script
     * commands 18/19 turn it on and off.
     */
    static boolean followCamera = true;
    /** The object script command 21 activates. */
    static Actor focus;
    /** The player's scripted speed (script option 6). */
    static int spawnCount;
    static int alertCount;
    static int baseLevel;
    static int baseZ2;
    /** The marker shown by {@link #createMarker} / {@link #placeMarker}. */
    static Actor marker;
    /** The enemy Player2's boss mode fights. */
    static Actor activeEnemyRef;

    // camera control
    private static boolean cameraLocked;
    private static int viewTargetX;
    private static int viewTargetY;
    private static int viewSpeed;
    private static int viewMode;
    private static int snapFrames;
    private static int[] statValues = new int[8];

    // ---- instance state
    /** State group: the first argument of {@link #getTableIndex(int, int)}. */
    int kind;
    /** State within the group; 0 is idle. */
    int state;
    /** The previous state as (kind << 16) + state. */
    int flags;
    /** Frames spent in the current state. */
    int phase;
    /** Milliseconds spent in the current state. */
    int timer;
    /** Queued (kind << 16) + state, entered when the animation ends, or NONE. */
    int counter = NONE;
    int accelX;
    int accelY;
    /** Displacement of the last motion step. */
    int deltaX;
    int deltaY;
    /** Position at the start of the frame. */
    int prevX;
    int prevY;
    /** Target slots; [0] is the chosen target, [1] the object a spawned effect stays on. */
    Entity[] decodeLevelData = new Entity[3];
    int deathTimer;
    int baseY;
    /** Hit rectangle in 24.8, refreshed on event 5 (Entity.queryBounds(0)). */
    int[] hitBounds = new int[4];
    /** The actor this one is bound to: the platform it rides, or the marker it shows. */
    Actor target;
    /** A hidden actor is not drawn (script commands 27/28). */
    boolean hidden;
    /** Keys pressed this frame / held, as the actor reads them. */
    int keyMask;
    int keyMaskHeld;

    public Actor() {
    }

    // ==== state machine

    /** Enters state s of the current kind. */
    void setState(int s) {
        getTableIndex(kind, s);
    }

    /**
     * Enters state s of kind k: the previous state goes to flags (unless kind was NONE, as after a
     * restore), phase and timer restart, a queued state is dropped, and the object gets event 3
     * with the previous kind and state.
     */
    void getTableIndex(int k, int s) {
        int prevKind = kind;
        int prevState = state;
        if (prevKind != NONE) {
            flags = (prevKind << 16) + (prevState & 0xFFFF);
        }
        kind = k;
        state = s;
        phase = 0;
        timer = 0;
        counter = NONE;
        dispatchEvent(3, prevKind, prevState);
    }

    /**
     * Plays anim once, then enters state s of kind k. An anim that is already looping ends with its
     * current round; one that has already played out starts again.
     */
    void applyAction(int anim, int k, int s) {
        if (getAnim() != anim || loops == 0) {
            startAnimation(anim);
        } else {
            loops = 1;
        }
        counter = (k << 16) + s;
    }

    /** Plays anim once, then enters state s of the current kind. */
    void setPathTo(int anim, int s) {
        applyAction(anim, kind, s);
    }

    /** Plays anim with nothing queued after it. */
    void setIdle(int anim) {
        counter = NONE;
        setAnimation(anim, -1);
    }

    /** Plays anim once from its first frame, even when it is already playing. */
    void startAnimation(int anim) {
        setAnimation(-1, -1);
        setAnimation(anim, 1);
    }

    /** Sets the horizontal speed. */
    void setSpeed(int v) {
        stepX = v;
    }

    /**
     * Frame bookkeeping of the state machine: counts phase and timer, and enters the queued state
     * once the animation has played out.
     */
    void advanceState() {
        phase++;
        timer += Util.frameDelta;
        if (counter != NONE && isAnimationDone()) {
            int queued = counter;
            counter = NONE;
            getTableIndex(queued >> 16, queued & 0xFFFF);
        }
    }

    /** True once the health is gone or the object was destroyed. */
    boolean isDefeated() {
        return isDestroyed() || params != null && getTableValue(type, 2) >= 0 && getHealth() <= 0;
    }

    /** True while the actor is out of action: defeated, dying, or in group 6 (knocked down). */
    boolean isCharging() {
        return isDefeated() || kind == 6 || deathTimer > 0;
    }

    /** Back to the idle pose: no motion, nothing queued, state 0 of kind 1. */
    void resetPose() {
        clearAllVelocity();
        counter = NONE;
        getTableIndex(1, 0);
    }

    /** Starts over: state machine, motion and the actor's own params (below the typed slots). */
    void clearProgress() {
        kind = 0;
        state = 0;
        flags = 0;
        phase = 0;
        timer = 0;
        counter = NONE;
        clearAllVelocity();
        hidden = false;
        keyMask = 0;
        keyMaskHeld = 0;
        int own = getTableValue(type, 1);
        for (int i = 0; params != null && i < own; i++) {
            params[i] = 0;
        }
    }

    void restoreHealth() {
        setHealth(getMaxHealth());
    }

    /** Makes the actor take part again: enabled, visible, state 0. */
    void activate() {
        enable();
        hidden = false;
        setState(0);
    }

    /** Re-reads the state: restarts phase and timer without changing the state. */
    void refresh() {
        phase = 0;
        timer = 0;
        computeRect();
    }

    // ==== motion

    void setVelocity(int vx, int vy) {
        stepX = vx;
        stepY = vy;
    }

    /** Velocity with x mirrored when the actor faces left. */
    void moveFacing(int vx, int vy) {
        stepX = isActive() ? -vx : vx;
        stepY = vy;
    }

    /** Turns the actor round (attribute bit 1, facing left). */
    void toggleFlag() {
        attributes ^= 1;
    }

    void setAcceleration(int ax, int ay) {
        accelX = ax;
        accelY = ay;
    }

    /** Stops: velocity and acceleration to 0. */
    void clearAllVelocity() {
        stepX = 0;
        stepY = 0;
        accelX = 0;
        accelY = 0;
    }

    /** Stops the horizontal motion only. */
    void clampAllVelocity() {
        stepX = 0;
        accelX = 0;
    }

    /** Stops the motion; gravity keeps its value for -1 and is set to the value otherwise. */
    void stopMovement(int gravity) {
        stepX = 0;
        stepY = 0;
        accelX = 0;
        deltaX = 0;
        deltaY = 0;
        if (gravity != -1) {
            accelY = gravity;
        }
    }

    /** Sets the vertical speed. */
    void alignToTerrain(int vy) {
        stepY = vy;
    }

    /** Moves straight to (x, y); the previous position and the bounds follow, so no sweep sees a move. */
    void placeAt(int x, int y) {
        setPos(x, y);
        prevX = x;
        prevY = y;
        settleOnTerrain(0);
    }

    /**
     * Ends an action: stops the horizontal (stopX) and/or vertical (stopY) motion and puts the
     * feet on the floor.
     */
    void snapToGround(boolean stopX, boolean stopY) {
        if (stopX) {
            clampAllVelocity();
        }
        if (stopY) {
            stepY = 0;
            accelY = 0;
        }
        settleToFloor();
    }

    /**
     * Puts the feet (posY) on the floor below or above them, searching up to four tiles each way;
     * nothing changes when there is no floor within reach.
     */
    void settleToFloor() {
        int y = posY;
        for (int i = 0; i < 4 && isSolidAt(posX, y); i++) {
            y = alignToTile(y) - 256;
        }
        for (int i = 0; i < 4 && !isSolidAt(posX, y + 256); i++) {
            y = alignToTile(y) + 5120 - 256;
        }
        if (isSolidAt(posX, y + 256)) {
            setPosY(y);
            stepY = 0;
        }
        settleOnTerrain(0);
    }

    /** Brings bounds (and the hit rectangle) up to date with the position, state and frame (event 5). */
    void settleOnTerrain(int mode) {
        dispatchEvent(5, mode, -1);
    }

    /** True while the feet stand on ground: a solid tile right below them or a slope tile at them. */
    boolean isOnSlope() {
        int at = Util.getTileAtFixed(posX, bounds[3]);
        return isSolidAt(posX, bounds[3] + 256) || at >= 12 && at <= 17;
    }

    /** Turns a box in pixels relative to the position into a 24.8 world box. */
    void translateBox(int[] box) {
        box[0] = posX + (box[0] << 8);
        box[1] = posY + (box[1] << 8);
        box[2] = posX + (box[2] << 8);
        box[3] = posY + (box[3] << 8);
    }

    /** Keeps e right of the view's left edge (20 px in); true if it had to be moved. */
    static boolean clampLeft(Entity e) {
        int edge = boundaries[0] + 5120;
        if (e.posX < edge) {
            e.posX = edge;
            return true;
        }
        return false;
    }

    /** Keeps e left of the view's right edge (20 px in); true if it had to be moved. */
    static boolean clampRight(Entity e) {
        int edge = boundaries[2] - 5120;
        if (e.posX > edge) {
            e.posX = edge;
            return true;
        }
        return false;
    }

    /**
     * One motion step: remembers the start position, moves by velocity plus half the acceleration,
     * then adds the acceleration to the velocity. An actor under gravity lands on a solid tile: its
     * feet (posY) are put one pixel above the tile and the fall stops.
     */
    void moveStep() {
        prevX = posX;
        prevY = posY;
        if (stepX == 0 && stepY == 0 && accelX == 0 && accelY == 0) {
            deltaX = 0;
            deltaY = 0;
            return;
        }
        deltaX = (stepX << 1) + accelX >> 1;
        deltaY = (stepY << 1) + accelY >> 1;
        posX += deltaX;
        posY += deltaY;
        stepX += accelX;
        stepY += accelY;
        if (accelY > 0 && stepY >= 0 && isSolidAt(posX, posY)) {
            posY = alignToTile(posY) - 256;
            stepY = 0;
        }
    }

    // ==== geometry and tiles

    /** Floors a 24.8 coordinate to the 20-pixel tile grid. */
    static int alignToTile(int v) {
        return v - (v % 5120 + 5120) % 5120;
    }

    static int centerXOf(int[] r) {
        return (r[0] + r[2]) / 2;
    }

    static int centerYOf(int[] r) {
        return (r[1] + r[3]) / 2;
    }

    static int bottomY(int[] r) {
        return r[3];
    }

    int getCenterX() {
        return centerXOf(bounds);
    }

    int getCenterY() {
        return centerYOf(bounds);
    }

    /** True if the tile at the 24.8 point is ground or wall. */
    static boolean isSolidAt(int x, int y) {
        return isWaterLevel(Util.getTileAtFixed(x, y));
    }

    /** Tile types of 9 and up that do not block sideways: the slopes (12-17) and water (21). */
    static boolean isBlocked(int t) {
        return t >= 12 && t <= 17 || t == 21;
    }

    /** Slopes that fall to the left (13, 16, 17): pushing left on them slides fast. */
    static boolean isBlockedA(int t) {
        return t == 13 || t == 16 || t == 17;
    }

    /** Slopes that fall to the right (12, 14, 15): pushing right on them slides fast. */
    static boolean isBlockedB(int t) {
        return t == 12 || t == 14 || t == 15;
    }

    /** Slope tiles whose high side is on the left (12, 14, 15). */
    static boolean isLeftEdge(int t) {
        return t == 12 || t == 14 || t == 15;
    }

    /** Slope tiles whose high side is on the right (13, 16, 17). */
    static boolean isRightEdge(int t) {
        return t == 13 || t == 16 || t == 17;
    }

    /** Climbable wall: the type 7 column the actor can cling to and climb. */
    static boolean isCrawlLevel(int t) {
        return t == 7;
    }

    /**
     * Ground: a tile of type 9 or more (walls, floors, slopes, the map border 29) except water
     * (21) and the ladder tops 23 and 24.
     */
    static boolean isWaterLevel(int t) {
        return t >= 9 && t != 21 && t != 23 && t != 24;
    }

    /** Hazard tile (type 5) met while hanging or climbing. */
    static boolean isFlyLevel(int t) {
        return t == 5;
    }

    /** Hazard tile (type 5) met while falling. */
    static boolean isAirLevel(int t) {
        return t == 5;
    }

    /** Water (type 21). */
    static boolean isSwimLevel(int t) {
        return t == 21;
    }

    /** Empty tile. */
    static boolean isFree(int t) {
        return t == 0;
    }

    /** False while a script holds the actors (Actor.active, script command 15). */
    static boolean isReady() {
        return !active;
    }

    /** True if this actor faces other: other lies on the side it looks to. */
    boolean canReach(Actor other) {
        return isActive() ? other.posX < posX : other.posX > posX;
    }

    // ==== targets and spawning

    /**
     * Tests box against the object lists selected by mask (1 enemies, 2 boxes, 4 status items, 8
     * turrets, 0x10 actors, 0x20 plates, 0x40 the player, 0x80 switches) and returns the mask bits
     * of the lists hit, plus 0x40000 when an enemy or the player was hit and 0x80000 for any other
     * hit. self is never counted.
     */
    static int scanTargets(int mask, int[] box, Entity self) {
        int hits = 0;
        Entity[][] lists = {enemies, boxes, statusItems, turrets, actors, plates, null, switches};
        for (int l = 0; l < lists.length; l++) {
            if ((mask & 1 << l) == 0) {
                continue;
            }
            if (l == 6) {
                Player2 p = Player2.current;
                if (p != null && p != self && !p.isDestroyed() && overlaps(box, p.queryBounds(0))) {
                    hits |= 0x40 | 0x40000;
                }
                continue;
            }
            Entity[] list = lists[l];
            for (int i = 0; i < list.length && list[i] != null; i++) {
                Entity e = list[i];
                if (e == self || e.isDestroyed() || !e.isEnabled()) {
                    continue;
                }
                int[] r = e.tile == null ? e.bounds : e instanceof Actor ? e.queryBounds(0) : e.computeRect();
                if (r != null && overlaps(box, r)) {
                    hits |= (1 << l) | (l == 0 ? 0x40000 : 0x80000);
                }
            }
        }
        return hits;
    }

    /** scanTargets over the enemies, boxes and status items (world B collisionFlags(0x100007, box)). */
    static int isZeroOf(int[] box) {
        return scanTargets(0x100007, box, null);
    }

    /** Finds the rightmost object of the type, to copy its level record, or null. */
    private static Entity findTemplate(int type) {
        for (int i = objectCount - 1; i >= 0; i--) {
            if (objectList[i] != null && objectList[i].type == type && objectList[i].data != null) {
                return objectList[i];
            }
        }
        return null;
    }

    /**
     * Makes an object of the type at the 24.8 position, with id -1, through Entity.createEntity,
     * set up with event -1. With copy, the record is a copy of the level record of an object of
     * that type (enemies keep their sprite and settings); otherwise it is empty, with no sprite.
     */
    private static Entity make(int type, int x, int y, int size, boolean copy) {
        Entity template = copy ? findTemplate(type) : null;
        short[] data;
        if (template != null) {
            data = new short[Math.max(size, template.data.length)];
            System.arraycopy(template.data, 0, data, 0, template.data.length);
        } else {
            data = new short[size];
            data[4] = -1;
        }
        data[0] = (short) type;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        Entity e = createEntity(type, data);
        e.setPos(x, y);
        e.dispatchEvent(-1, 0, 0);
        return e;
    }

    /** Spawns an enemy of the type at (x, y) (wave spawner). */
    static Actor spawn(int type, int x, int y) {
        Actor a = (Actor) make(type, x, y, 24, true);
        a.getTableIndex(1, 0);
        return a;
    }

    /**
     * Fires a projectile (a type 9 object) of the given kind from (x, y): it plays anim with the
     * source's sprite, gets the attribute bits, faces like the source, and flies toward (tx, ty)
     * at speed (along its facing when no target point is given). With follow set it stays on the
     * source.
     */
    static Actor build(int x, int y, int tx, int ty, int speed, int kind, int anim, int attrs,
        boolean follow, Entity src) {
        Actor a = (Actor) make(9, x, y, 8, false);
        a.kind = kind;
        if (src != null) {
            a.setSprite(src.tile);
        }
        a.setAnimation(anim, -1);
        a.setAttribute(attrs);
        if (src != null && src.isActive()) {
            a.setActive();
        }
        if (tx == 0 && ty == 0) {
            a.moveFacing(speed, 0);
        } else if (speed != 0) {
            int angle = Util.atan2Fixed(tx - x, ty - y);
            a.setVelocity(speed * Util.sinFixed(angle) >> 8, speed * Util.sinFixed(64 - angle) >> 8);
        }
        a.decodeLevelData[1] = follow ? src : null;
        return a;
    }

    /**
     * Timer spawner: fires a projectile from the object with id a toward the object with id b, or
     * in direction dir (keypad code: 2 down, 4 left, 6 right, 8 up) without it.
     */
    static void spawnActor(int a, int b, int dir) {
        Entity from = findById(a);
        if (from == null) {
            return;
        }
        Entity to = findById(b);
        int tx = to != null ? to.posX : from.posX + (dir == 4 ? -5120 : dir == 6 ? 5120 : 0);
        int ty = to != null ? to.posY : from.posY + (dir == 8 ? -5120 : dir == 2 ? 5120 : 0);
        build(from.posX, from.posY, tx, ty, 1024, 9, 0, 0, false, from);
    }

    /**
     * Makes the next type 32 object of a perspective level at altitude z: x 0x9800, sprite 33,
     * animation 1, attribute 1, as world B's spawn(32, 0x9800, z, 1, 33, 1).
     */
    static Actor create(int z) {
        short[] data = new short[21];
        data[0] = 32;
        data[1] = -1;
        data[2] = 0x9800 >> 8;
        data[4] = 33;
        data[6] = 1;
        data[7] = 1;
        data[8] = 200;
        Actor a = (Actor) createEntity(32, data);
        a.setAltitude(z);
        a.dispatchEvent(-1, 0, 0);
        return a;
    }

    /**
     * Makes an effect object (type 2) at (x, y) with the player's sprite, playing anim; it stays
     * hidden until it is enabled.
     */
    static Actor createMarker(int x, int y, int anim) {
        Actor a = (Actor) make(2, x, y, 8, false);
        if (Player2.current != null) {
            a.setSprite(Player2.current.tile);
        }
        a.setAnimation(anim, -1);
        a.disable();
        return a;
    }

    /** An effect object (type 2) at this actor, drawn at the layer, with sprite and animation. */
    Actor spawnAt(int layer, int sprite, int anim) {
        Actor a = (Actor) make(2, posX, posY, 8, false);
        a.setSprite(Util.sprites[Util.indexes[sprite]]);
        a.setAnimation(anim, -1);
        a.layer = layer;
        return a;
    }

    /**
     * An effect object (type 2) at src (this actor when src is null) with the attribute bits,
     * sprite and animation; with follow set it stays on src.
     */
    Actor spawnFrom(Actor src, int attrs, int sprite, int anim, boolean follow) {
        Entity from = src != null ? src : this;
        Actor a = (Actor) make(2, from.posX, from.posY, 8, false);
        a.setSprite(Util.sprites[Util.indexes[sprite]]);
        a.setAnimation(anim, -1);
        a.setAttribute(attrs);
        a.decodeLevelData[1] = follow ? from : null;
        return a;
    }

    /** Script command 112: n copies of the object at's type around it. */
    static void spawnBurst(short n, Entity at) {
        for (int i = 0; at != null && i < n; i++) {
            Actor a = spawn(at.type, at.posX, at.posY);
            a.setVelocity(Util.randomRange(-512, 512), -Util.randomRange(512, 1536));
            a.setAcceleration(0, 128);
        }
    }

    /** Puts the marker at the 24.8 position. */
    static void moveMarker(int x, int y) {
        if (marker != null) {
            marker.setPos(x, y);
        }
    }

    /** Script: stat v of row a, column b (a table of 2 x 4 values). */
    static void setStat(int a, int b, int v) {
        statValues[(a & 1) * 4 + (b & 3)] = v;
    }

    /** Shows the marker at (x, y) with animation anim and binds it as this actor's target. */
    void placeMarker(int x, int y, int anim) {
        if (marker == null) {
            marker = createMarker(x, y, anim);
        }
        marker.setPos(x, y);
        marker.setAnimation(anim, -1);
        marker.enable();
        target = marker;
    }

    Actor getTarget() {
        return target;
    }

    void bindTarget(Actor a) {
        target = a;
    }

    /** True while the actor rides a platform object (bound with bindTarget). */
    boolean onPlatform() {
        return target != null && target != marker;
    }

    /** Sets the state of the actor in link slot i, if there is one. */
    void setChildState(int i, int s) {
        if (links[i] != null) {
            ((Actor) links[i]).setState(s);
        }
    }

    /** Drops the target; a marker that was shown for it is hidden again. */
    void clearMarkerLink() {
        if (target != null && target == marker) {
            marker.disable();
        }
        target = null;
    }

    /** Creates a child effect (type 2) at this actor playing anim for duration ms (-1: forever). */
    Actor createChild(int anim, int duration) {
        Actor child = (Actor) make(2, posX, posY, 8, false);
        child.setSprite(tile);
        child.setAnimation(anim, duration == -1 ? -1 : 1);
        child.layer = layer + 1;
        return child;
    }

    /** Removes the linked child at once. */
    void finishChild() {
        Entity child = getLinked();
        if (child != null) {
            child.destroy();
            setLinked(null);
        }
    }

    /** Lets the linked child go: it finishes its animation and then removes itself. */
    void dismissChild() {
        Entity child = getLinked();
        if (child != null) {
            child.addFlag(65536);
            setLinked(null);
        }
    }

    /** Entity.destroy: lets go of the carried child (child A). */
    void release() {
        Actor child = getChildA();
        setChildA(null);
        child.decodeLevelData[0] = null;
        child.clearAllVelocity();
        child.setAcceleration(0, 1024);
    }

    /** Taken by the player: it stops and records the player as its holder. */
    void markClaimed() {
        clearAllVelocity();
        decodeLevelData[0] = Player2.current;
    }

    /** Last action of a spawned object: it stops, plays anim once and then removes itself. */
    void runDeathAction(int anim) {
        clearAllVelocity();
        setAnimation(anim, 1);
        addFlag(65536);
    }

    // ==== camera

    /** Scrolls the view so that its top-left is at pixel (px, py), kept inside the map. */
    static void pickStep(int px, int py) {
        cameraX = px;
        cameraY = py;
        clampCamera();
        updateRects();
    }

    private static void clampCamera() {
        if (Util.keyMap == null) {
            return;
        }
        if (cameraX > Util.keyMap[8]) {
            cameraX = Util.keyMap[8];
        }
        if (cameraX < Util.keyMap[7]) {
            cameraX = Util.keyMap[7];
        }
        if (cameraY > Util.keyMap[10]) {
            cameraY = Util.keyMap[10];
        }
        if (cameraY < Util.keyMap[9]) {
            cameraY = Util.keyMap[9];
        }
    }

    /** Refreshes boundaries, bufferB, clipBounds and bufferA from cameraX/cameraY. */
    private static void updateRects() {
        if (boundaries == null) {
            return;
        }
        boundaries[0] = cameraX << 8;
        boundaries[1] = cameraY << 8;
        boundaries[2] = cameraX + 240 << 8;
        boundaries[3] = cameraY + 320 << 8;
        bufferB[0] = cameraX - 120 << 8;
        bufferB[1] = cameraY - 160 << 8;
        bufferB[2] = cameraX + 240 + 120 << 8;
        bufferB[3] = cameraY + 320 + 160 << 8;
        bufferA[0] = cameraX;
        bufferA[1] = cameraY;
        bufferA[2] = cameraX + 240;
        bufferA[3] = cameraY + 320;
        clipBounds[0] = Math.max(0, -cameraX);
        clipBounds[1] = Math.max(0, -cameraY);
        clipBounds[2] = Util.keyMap == null ? 240 : Math.min(240, Util.keyMap[2] - cameraX);
        clipBounds[3] = Util.keyMap == null ? 320 : Math.min(320, Util.keyMap[3] - cameraY);
    }

    /** The view position that shows the player 120 px from the left and 200 px from the top. */
    private static int followX() {
        return (Player2.current.posX >> 8) - 120;
    }

    private static int followY() {
        return (Player2.current.posY >> 8) - 200;
    }

    /** Back to following the player, unlocked, and jumps onto the player at once. */
    static void resetCamera() {
        cameraLocked = false;
        followCamera = true;
        viewMode = 0;
        if (Player2.current != null) {
            pickStep(followX(), followY());
            viewTargetX = cameraX;
            viewTargetY = cameraY;
        }
    }

    /** Applies cameraX/cameraY to the rectangles (world B updateCamera). */
    static void resetShake() {
        clampCamera();
        updateRects();
    }

    /** Holds the view where it is until the camera is reset. */
    static void lockCamera() {
        cameraLocked = true;
    }

    /**
     * Script camera: the view goes to pixel (x, y), moving at most speed pixels a frame (0: a
     * quarter of the distance); mode 3 means the script places the view itself, so the camera
     * neither follows the player nor moves it until resetCamera.
     */
    static void setTarget(int x, int y, int speed, int mode) {
        viewTargetX = x;
        viewTargetY = y;
        viewSpeed = speed;
        viewMode = mode;
    }

    /** The player has died: the view stays and the enemies stop. */
    static void stopAll() {
        cameraLocked = true;
        for (int i = 0; i < enemies.length && enemies[i] != null; i++) {
            ((Actor) enemies[i]).clearAllVelocity();
        }
    }

    /** Camera object: for n frames the view jumps onto its target instead of easing. */
    void setCountdown(int n) {
        snapFrames = n;
    }

    /** Camera object: drops the lock and takes the current view as the target. */
    void resetFlags() {
        cameraLocked = false;
        viewTargetX = cameraX;
        viewTargetY = cameraY;
    }

    /** Type 201, the camera: keeps cameraX/cameraY and the rectangles up to date every frame. */
    void handleType201Event(int event) {
        switch (event) {
            case -2:
            case -1:
                resetCamera();
                updateRects();
                break;
            case 0: {
                Player2 p = Player2.current;
                boolean follow = followCamera && viewMode != 3;
                if (!cameraLocked) {
                    if (follow && p != null) {
                        viewTargetX = followX();
                        viewTargetY = followY();
                        viewSpeed = 0;
                    }
                    if (snapFrames > 0) {
                        snapFrames--;
                        cameraX = viewTargetX;
                        cameraY = viewTargetY;
                    } else if (viewMode != 3) {
                        cameraX += stepTo(viewTargetX - cameraX, viewSpeed);
                        cameraY += stepTo(viewTargetY - cameraY, viewSpeed);
                    }
                    if (follow) {
                        clampCamera();
                    }
                }
                if (p != null && (Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    baseZ = p.altitude - 2560;
                }
                posX = cameraX;
                posY = cameraY;
                updateRects();
                break;
            }
            default:
                break;
        }
    }

    /** A camera step: a quarter of the distance (at least 1 px), or at most speed px when set. */
    private static int stepTo(int d, int speed) {
        if (speed > 0) {
            return d > speed ? speed : d < -speed ? -speed : d;
        }
        int s = d / 4;
        if (s == 0) {
            s = d;
        }
        return s;
    }

    // ==== events

    /**
     * What every actor does on the common events: -1/-2 setup (bounds, start position, nothing
     * queued), 0 update (state machine, motion or staying on the object in decodeLevelData[1]; a
     * spawned object let go with flag 65536 removes itself after its animation), 2 draw (unless
     * hidden), 5 bounds and hit rectangle from the frame, 6 destroyed (shared references dropped).
     */
    void handleCommonEvent(int event, int param, int param2) {
        switch (event) {
            case -2:
            case -1:
                counter = NONE;
                computeRect();
                prevX = posX;
                prevY = posY;
                break;
            case 0:
                advanceState();
                if (decodeLevelData[1] != null) {
                    setPos(decodeLevelData[1].posX, decodeLevelData[1].posY);
                } else {
                    moveStep();
                }
                computeRect();
                if (id == -1 && hasFlag(65536) && (isAnimationDone() || loops == -1)) {
                    destroy();
                }
                break;
            case 2:
                if (!hidden && tile != null) {
                    syncPosition();
                }
                break;
            case 5:
                computeRect();
                clearRect(hitBounds);
                break;
            case 6:
                clearAllVelocity();
                if (activeEnemy == this) {
                    activeEnemy = null;
                }
                if (bossActor == this) {
                    bossActor = null;
                }
                if (hovered == this) {
                    hovered = null;
                }
                break;
            default:
                break;
        }
    }

    // Per-type handlers called by Entity.dispatchEvent. Each type's own behaviour goes in front
    // of the shared part.

    void handleType2Event(int event, int param, int param2) {
        handleCommonEvent(event, param, param2);
    }

    void handleType3Event(int event, int param, int param2) {
        handleCommonEvent(event, param, param2);
    }

    void handleType5Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType6Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType7Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType8Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType9Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType10Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType11Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType12Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType13Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType15Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType16Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType18Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType20Event(int event, int param2) {
        handleCommonEvent(event, -1, param2);
    }

    void handleType21Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType22Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType23Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType24Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType25Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType26Event(int event, int param, int param2) {
        handleCommonEvent(event, param, param2);
    }

    void handleType27Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType28Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType29Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType30Event(int event, int param, int param2) {
        handleCommonEvent(event, param, param2);
    }

    void handleType31Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType32Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType33Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType34Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType35Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType36Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType37Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType41Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType42Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType43Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType49Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType52Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType53Event(int event, int param, int param2) {
        handleCommonEvent(event, param, param2);
    }

    void handleType55Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType56Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType61Event(int event) {
        handleCommonEvent(event, -1, -1);
    }

    void handleType62Event(int event) {
        handleCommonEvent(event, -1, -1);
    }
}
