/**
 * A world object with a state machine, motion and a per-type event handler; the base of Player2.
 *
 * State machine: an actor is in state {@link #state} of group {@link #kind}. {@link #flags} holds
 * the previous (kind << 16) + state, {@link #phase} counts the frames and {@link #timer} the
 * milliseconds spent in the current state. {@link #counter} holds a queued (kind << 16) + state
 * that is entered when the running animation ends, or {@link #NONE} (-86065491) when nothing is
 * queued. A change of state is reported to the object itself twice: event 3 with the new kind
 * and state before the change, to leave the old one (Player2's changeState, world B's
 * transitionState(new, new)), and event 4 with the previous kind and state after it, to enter the
 * new one (Player2's per-kind entry switch; its kind-2 entry reads the previous state there).
 *
 * Motion is in 24.8 fixed point: the velocity is Entity.stepX/stepY, the acceleration
 * {@link #accelX}/{@link #accelY} (a positive accelY is gravity), and {@link #deltaX}/{@link #deltaY}
 * the displacement of the last step. Tiles are 20 pixels (5120 in 24.8).
 *
 * The statics hold the camera (cameraX/cameraY, the top-left of the 240x320 view in whole pixels),
 * the rectangles the camera object (type 201, {@link #cachedInstance}) refreshes every frame, and the
 * single objects of some types that loadFromData records.
 *
 * The object types (Entity.dispatchEvent calls handleType{N}Event) share a few families, each in
 * one method: the fighters (fighterEvent: enemies, bosses, the turret), the projectile, the
 * platforms, the rope and slide line, the devices the player works, the marks and props that are
 * hit, the things the player takes, the barrier, the regions without a sprite and the scenery of
 * the perspective levels; see "the object types" below for the states they share.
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
     * Enters state s of kind k: the object first gets event 3 with k and s to leave its state,
     * then the previous state goes to flags (unless kind was NONE, as after a restore), phase and
     * timer restart, a queued state is dropped, and the object gets event 4 with the previous
     * kind and state to enter the new one.
     */
    void getTableIndex(int k, int s) {
        int prevKind = kind;
        int prevState = state;
        dispatchEvent(3, k, s);
        if (prevKind != NONE) {
            flags = (prevKind << 16) + (prevState & 0xFFFF);
        }
        kind = k;
        state = s;
        phase = 0;
        timer = 0;
        counter = NONE;
        dispatchEvent(4, prevKind, prevState);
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
        return isDestroyed() || params != null && getTableValue(type, 2) >= 0 && getHealth() <= 0
            || type != 0 && state == S_DEAD;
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

    /** Refreshes the bounds after a move (event 5), as the player does after each step. */
    void alignToTerrain(int mode) {
        dispatchEvent(5, mode, -1);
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
            y = alignToTile(y + 256) + 5120 - 256;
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

    /**
     * True while the feet stand on ground: a solid tile right below them or a slope tile at them;
     * false on a level that has no map (the perspective levels, Util.keyMap null).
     */
    boolean isOnSlope() {
        if (Util.keyMap == null) {
            return false;
        }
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
     * then adds the acceleration to the velocity (a fall at most 16 px a frame, so that it cannot
     * pass through a tile). An actor under gravity lands on a solid tile: its feet (posY) are put
     * one pixel above the tile and the fall stops.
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
        stepY = Math.min(stepY + accelY, 4096);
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

    /** Ground a foot can rest on (Player2 probes the tile under the feet with it, then the one at them). */
    static boolean isFlatTile(int t) {
        return isWaterLevel(t);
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

    /** A climbing-net tile (code 7): a body with nets all around hangs in the net. */
    static boolean isFree(int t) {
        return t == 7;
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
     * source's sprite, gets the attribute bits, faces like the source, and flies at the velocity
     * (vx, vy), or at speed along its facing when the velocity is 0 (Player2 passes its aimed
     * velocity with speed 0, Entity's shooter 0, 0 and a speed). With follow set it stays on the
     * source; decodeLevelData[2] keeps the source, whose shots hit the other side.
     */
    static Actor build(int x, int y, int vx, int vy, int speed, int kind, int anim, int attrs,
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
        if (vx == 0 && vy == 0) {
            a.moveFacing(speed, 0);
        } else {
            a.setVelocity(vx, vy);
        }
        a.decodeLevelData[1] = follow ? src : null;
        a.decodeLevelData[2] = src;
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
        int angle = Util.atan2Fixed(tx - from.posX, ty - from.posY);
        build(from.posX, from.posY, 1024 * Util.cosFixed(angle) >> 8, 1024 * Util.cosFixed(64 - angle) >> 8, 1024, 9, 0, 0,
            false, from);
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
        a.setSprite(Util.digitSprites[Util.indexes[sprite]]);
        a.setAnimation(anim, -1);
        a.layer = layer;
        return a;
    }

    /**
     * An effect object (type 2) at src (this actor when src is null) with the attribute bits,
     * sprite and animation, played once (Player2's state 243 waits for its end); with follow set
     * it stays on src.
     */
    Actor spawnFrom(Actor src, int attrs, int sprite, int anim, boolean follow) {
        Entity from = src != null ? src : this;
        Actor a = (Actor) make(2, from.posX, from.posY, 8, false);
        a.setSprite(Util.digitSprites[Util.indexes[sprite]]);
        a.setAnimation(anim, 1);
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
     * What every actor does on the common events: -1/-2 setup (bounds, start position; on -1
     * nothing queued, -2 keeps what the checkpoint restored), 0 update (state machine, motion or staying on the object in decodeLevelData[1]; a
     * spawned object let go with flag 65536 removes itself after its animation), 2 draw (unless
     * hidden), 5 bounds, and the hit rectangle cleared (queryBounds(0) then takes the frame's), 6
     * destroyed (shared references dropped).
     */
    void handleCommonEvent(int event, int param, int param2) {
        switch (event) {
            case -2:
            case -1:
                if (event == -1) {
                    counter = NONE;
                }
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
                // An effect (type 2) keeps no rectangle: nothing tests it, and in the perspective
                // levels a rectangle takes the type's perspective slot (getLimit), which 2 has not.
                if (type != 2) {
                    computeRect();
                }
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

    // ==== the object types
    //
    // Entity.dispatchEvent hands every event of an Actor type to its handleType{N}Event below:
    // -1 set-up (-2 after a checkpoint restore), 0 update, 2 draw, 3 state changed, 5 bounds, 6
    // destroyed, and 2000 and up the commands of Entity.sendTo, whose value and sender are
    // Entity.sourceValue / sourceEntity; a receiver answers yes by setting Entity.sourceMode to 1
    // (Entity.handleTrapEvent modes 5, 6 and 8). The types share the states below (kind 1), which
    // Player2 and the scripts read: 3/4 a boss the player may grab (Player2, cachedActor), 8 held
    // and 9 thrown (script conditions 14/15), 18 down for good and 48 the charged attack that
    // Player2's targeting skips; during 48 params[0] is the frame of the charge animation on which
    // the blow comes (Player2.findTarget 0x20000 waits for that frame, script condition 3 for the
    // last frames before it).

    static final int S_IDLE = 0;
    static final int S_WALK = 1;
    static final int S_CHASE = 2;
    static final int S_ATTACK = 3;
    static final int S_HURT = 4;
    static final int S_DOWN = 5;
    static final int S_HELD = 8;
    static final int S_THROWN = 9;
    static final int S_DEAD = 18;
    static final int S_CHARGE = 48;

    /** Animation roles: offsets from the level's animation of the object (see animFor). */
    private static final int A_IDLE = 0;
    private static final int A_WALK = 1;
    private static final int A_ATTACK = 2;
    private static final int A_HURT = 3;
    private static final int A_DEAD = 4;
    private static final int A_SPECIAL = 5;

    /** Gravity of the falling types, as Actor.release gives a dropped child. */
    private static final int GRAVITY = 1024;

    /**
     * The fighting types: type, walk speed (24.8 per frame), sight and reach (px), damage of a hit
     * on the player (Player2 takes Entity.sourceValue off its health), health (0: the type has no
     * health slots) and the state of its special attack (0: none). 26 and 30 hit in the states
     * Player2 lets through its hit cooldown (7 and 48); 3, 30, 35 and 33 charge in state 48.
     */
    private static final short[][] FIGHTERS = {
        {3, 256, 160, 30, 64, 200, S_CHARGE},
        {26, 320, 180, 30, 64, 240, 7},
        {30, 288, 200, 34, 64, 300, S_CHARGE},
        {35, 192, 240, 44, 96, 600, S_CHARGE},
        {34, 224, 240, 44, 96, 1000, 0},
        {11, 256, 160, 30, 64, 0, 0},
        {12, 0, 40, 24, 64, 100, 0},
        {62, 0, 200, 0, 64, 0, 0},
        {33, 384, 320, 40, 64, 800, S_CHARGE},
        {37, 512, 320, 40, 64, 400, 0},
    };

    /** The current attack has hit the player already. */
    private boolean struck;
    /** The fighter has told the player it fights it (event 2048). */
    private boolean engaged;
    /** Held still by the player's power (5009 until 5010). */
    private boolean stunned;

    private static SpriteFrame countedSprite;
    private static int countedAnims;
    private static int[] strikeBox = new int[4];

    /** Number of animations of the actor's sprite, counted once per sprite. */
    private int animCount() {
        if (tile != countedSprite) {
            countedSprite = tile;
            countedAnims = 0;
            try {
                while (tile.getAFrameCount(countedAnims) >= 0) {
                    countedAnims++;
                }
            } catch (RuntimeException e) {
            }
        }
        return countedAnims;
    }

    /** The level's animation of the object: p[6] for the perspective types 31-33 and 37, p[5] else. */
    private int baseAnim() {
        return type >= 31 && type <= 33 || type == 37 ? data[6] : data[5];
    }

    /** The animation for a role: the level's animation plus the role, or the level's when the sprite has no such one. */
    int animFor(int role) {
        int a = baseAnim() + role;
        return tile != null && a < animCount() ? a : baseAnim();
    }

    /** Enters state s (kind 1) and plays the role's animation: once for attacks, hurt and death, looped else. */
    void setRole(int s, int role) {
        getTableIndex(1, s);
        if (tile != null) {
            if (role == A_IDLE || role == A_WALK) {
                setAnimation(animFor(role), -1);
            } else {
                startAnimation(animFor(role));
            }
        }
    }

    /** data[i], or 0 past the end of a short record. */
    int dataAt(int i) {
        return i < data.length ? data[i] : 0;
    }

    boolean hasHealthSlot() {
        return params != null && getTableValue(type, 2) >= 0;
    }

    /** A fighting type (FIGHTERS). */
    boolean isFighter() {
        for (int i = 0; i < FIGHTERS.length; i++) {
            if (FIGHTERS[i][0] == type) {
                return true;
            }
        }
        return false;
    }

    private short[] tuning() {
        for (int i = 0; i < FIGHTERS.length; i++) {
            if (FIGHTERS[i][0] == type) {
                return FIGHTERS[i];
            }
        }
        return FIGHTERS[0];
    }

    /** Turns to the player (attribute bit 1 = facing left). */
    void facePlayer() {
        if (Player2.current.posX < posX) {
            setActive();
        } else {
            setInactive();
        }
    }

    /** The player's point is inside the box. */
    static boolean playerIn(int[] box) {
        Player2 p = Player2.current;
        return p != null && box != null && containsPoint(p.posX, p.posY, box);
    }

    /** Sets bounds to the w x h pixel box at the position (the region types, as Entity's 45/47/51 do). */
    void regionBounds(int w, int h) {
        if (bounds == null) {
            bounds = new int[4];
        }
        bounds[0] = posX;
        bounds[1] = posY;
        bounds[2] = posX + (w << 8);
        bounds[3] = posY + (h << 8);
    }

    /**
     * Walks along the facing at speed. At a wall, at the edge of the floor or at the end of the
     * type-35 range (p[9]..p[10] px from its start, Player2 reads the same range) it stops and
     * returns false.
     */
    private boolean walk(int speed) {
        int ahead = posX + (isActive() ? -2560 : 2560);
        boolean blocked = isSolidAt(ahead, posY - 2560) || !isSolidAt(ahead, posY + 2560);
        if (type == 35) {
            int a = data[2] + dataAt(9) << 8;
            int b = data[2] + dataAt(10) << 8;
            blocked |= ahead < Math.min(a, b) || ahead > Math.max(a, b);
        }
        if (blocked || speed == 0) {
            clampAllVelocity();
            return false;
        }
        moveFacing(speed, stepY);
        return true;
    }

    /**
     * The fighter has seen the player: it turns to it, tells it once that it fights it (Player2
     * keeps it in its enemies, event 2048), and chases. A boss puts up its health bar (cachedActor
     * with abortFlag, Util.drawOverlay) and becomes the banner's focus.
     */
    private void notice() {
        facePlayer();
        if (!engaged) {
            engaged = true;
            Player2.current.sendTo(2048, 0, this);
        }
        if (this == cachedActor) {
            abortFlag = true;
        }
        if (this == cachedActor || this == cachedSprite) {
            focus = this;
        }
        if (Util.isSpecialReady()) {
            activeEnemy = this;
            if (type == 33) {
                activeEnemyRef = this;
                alertCount = posX >> 8;
            }
        }
        setRole(S_CHASE, A_WALK);
    }

    /** Starts an attack: the special one (charge or state 7) now and then, the plain one else. */
    private void attack(short[] t) {
        clampAllVelocity();
        struck = false;
        int special = t[6];
        if (special != 0 && Util.randomRange(0, 3) == 0 && (type != 3 || getHealth() << 1 <= getMaxHealth())) {
            setRole(special, A_SPECIAL);
            params[0] = tile != null ? tile.getAFrameCount(getAnim()) - 1 : 0;
            if (type == 33) {
                // The charge shows an effect child; script condition 3 waits for its end.
                links[4] = createChild(animFor(A_SPECIAL), 1);
            }
        } else {
            setRole(S_ATTACK, A_ATTACK);
        }
    }

    /**
     * Hits the player once per attack: when the frame's attack box (rect 1) meets the player's
     * body, or, for a frame without one, the reach in front of the fighter at the sixth frame.
     */
    private boolean strike(int reach, int damage) {
        Player2 p = Player2.current;
        if (struck || p == null) {
            return false;
        }
        int[] box = strikeBox;
        clearRect(box);
        if (tile != null) {
            loadFrameBounds(box, 1);
        }
        if (isZeroRect(box)) {
            if (phase < 6) {
                return false;
            }
            box[0] = isActive() ? posX - (reach << 8) : posX;
            box[2] = box[0] + (reach << 8);
            box[1] = posY - 10240;
            box[3] = posY;
        }
        if (!overlaps(box, p.queryBounds(0))) {
            return false;
        }
        struck = true;
        p.sendTo(2001, damage, this);
        return true;
    }

    /**
     * A hit of amount (the player's plain 94 when the sender gives none) from src. The fighter
     * loses health, faces src, is knocked back and hurt, and dies at 0; a type without health is
     * knocked down and only dies when kill is set or it cannot move (the turret). A held fighter
     * stays in the hold. Answers the sender with sourceMode 1.
     */
    boolean takeHit(int amount, Entity src, boolean kill) {
        if (state == S_DEAD || isDestroyed()) {
            return false;
        }
        Entity.sourceMode = 1;
        if (amount <= 0) {
            amount = 94;
        }
        if (hasHealthSlot()) {
            addHealth(-amount);
            kill |= getHealth() <= 0;
        } else {
            kill |= tuning()[1] == 0;
        }
        if (kill) {
            die();
            return true;
        }
        Util.playSound(14);
        if (state == S_HELD) {
            return true;
        }
        boolean fromLeft = src != null && src.posX < posX;
        if (fromLeft) {
            setActive();
        } else {
            setInactive();
        }
        setVelocity(fromLeft ? 768 : -768, stepY);
        setRole(hasHealthSlot() ? S_HURT : S_DOWN, A_HURT);
        return true;
    }

    /**
     * Out of the fight: health 0, the death animation, then gone. The kill counts for the score
     * (Util.counters[0], 100 each on the results), the player drops it from its enemies, and a
     * boss takes its health bar down.
     */
    void die() {
        clearAllVelocity();
        if (hasHealthSlot()) {
            setHealth(0);
        }
        setRole(S_DEAD, A_DEAD);
        deathTimer = 40;
        if (type != 12) {
            Util.counters[0]++;
        }
        Util.playSound(8);
        Player2.removeEnemy(this);
        if (this == cachedActor) {
            abortFlag = false;
        }
    }

    /** Taken by src (the player): it stops and stays at src's hands (state 8). */
    private void grabbedBy(Entity src) {
        if (state == S_DEAD || src == null) {
            return;
        }
        decodeLevelData[0] = src;
        clearAllVelocity();
        if (state != S_HELD) {
            setRole(S_HELD, A_HURT);
        }
    }

    /** Let go by its holder: thrown along the holder's facing at speed, or dropped (0); state 9. */
    private void thrownBy(Entity src, int speed) {
        if (state == S_DEAD) {
            return;
        }
        decodeLevelData[0] = null;
        boolean left = src != null && src.isActive();
        setRole(S_THROWN, A_HURT);
        setVelocity(left ? -speed : speed, speed == 0 ? 0 : -3072);
        setAcceleration(0, GRAVITY);
    }

    /**
     * The commands the player and the traps send to a fighting type: hits (2001 attack, or with
     * -1 the question whether it is beaten; 5001 the throw's damage, 2002/2007/2012/2019 blows,
     * 2003 the finisher), holds (2016, 5011, 2024 take it; 2004, 2008 (a slam), 2009, 2018 keep
     * it), lets go (2005, 2013 throw; 2006, 2017, 2020, 2025, 5013 drop), the player's power (5009
     * stuns, 5010 frees) and the trap's question 2014 (yes when defeated).
     */
    private void fighterCommand(int event) {
        Entity src = Entity.sourceEntity;
        int v = Entity.sourceValue;
        switch (event) {
            case 2001:
                if (v < 0) {
                    // the traps' and Player2's question (value -1): yes once it is beaten
                    if (isDefeated()) {
                        Entity.sourceMode = 1;
                    }
                    break;
                }
                takeHit(v, src, false);
                break;
            case 2002:
            case 2007:
            case 2012:
            case 2019:
            case 5001:
                takeHit(v, src, false);
                break;
            case 2003: {
                // Player2 finishes a type 3 with flag 16384 and a type 26 (animation 201), and a
                // flag 32768 makes it fail (257); else the blow takes half the health.
                boolean kill = !hasFlag(32768) && (hasFlag(16384) || type == 26 || !hasHealthSlot() && state == S_HELD);
                takeHit(hasFlag(32768) || !hasHealthSlot() ? v : getMaxHealth() >> 1, src, kill);
                break;
            }
            case 2008:
                takeHit(v, src, false);
                grabbedBy(src);
                break;
            case 2004:
            case 2009:
            case 2016:
            case 2018:
            case 2024:
            case 5011:
                grabbedBy(src);
                break;
            case 2005:
            case 2013:
                thrownBy(src, 1536);
                break;
            case 2006:
            case 2017:
            case 2020:
            case 2025:
            case 5013:
                if (state == S_HELD) {
                    thrownBy(src, 0);
                }
                break;
            case 5009:
                stunned = true;
                clearAllVelocity();
                setRole(S_DOWN, A_HURT);
                break;
            case 5010:
                stunned = false;
                break;
            case 2014:
                if (isDefeated()) {
                    Entity.sourceMode = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * One frame of a fighter on the ground: it stands, patrols, notices the player in sight (wave
     * spawns, id -1, always hunt), chases it to reach, attacks, is hurt, held, thrown, and dies.
     */
    private void fightStep() {
        short[] t = tuning();
        Player2 p = Player2.current;
        int dx = p.posX - posX;
        boolean sees = !stunned && p.getHealth() > 0 && Math.abs(dx) < t[2] << 8
            && Math.abs(p.posY - posY) < 15360 && (id == -1 || canReach(p) || Math.abs(dx) < t[2] << 7);
        if (t[1] != 0) {
            accelY = state == S_HELD ? 0 : GRAVITY;
        }
        switch (state) {
            case S_IDLE:
                clampAllVelocity();
                if (sees) {
                    notice();
                } else if (t[1] != 0 && phase > 45) {
                    setRole(S_WALK, A_WALK);
                }
                break;
            case S_WALK:
                if (sees) {
                    notice();
                } else if (!walk(t[1])) {
                    toggleFlag();
                } else if (phase > 90) {
                    setRole(S_IDLE, A_IDLE);
                }
                break;
            case S_CHASE:
                facePlayer();
                if (!sees && phase > 60) {
                    setRole(S_IDLE, A_IDLE);
                } else if (Math.abs(dx) <= t[3] + 10 << 8 && Math.abs(p.posY - posY) < 10240) {
                    attack(t);
                } else {
                    walk(t[1] * 3 / 2);
                }
                break;
            case S_ATTACK:
            case 7:
                clampAllVelocity();
                strike(t[3], state == 7 ? t[4] * 3 / 2 : t[4]);
                if (isAnimationDone() && phase >= 6 || phase > 40) {
                    setRole(S_CHASE, A_WALK);
                }
                break;
            case S_CHARGE:
                clampAllVelocity();
                if (tileRow >= params[0] && phase >= 6 || phase > 60) {
                    struck = false;
                    strike(t[3] + 10, t[4] << 1);
                    setRole(S_CHASE, A_WALK);
                }
                break;
            case S_HURT:
                stepX = stepX * 7 / 8;
                if (phase > 12) {
                    setRole(S_CHASE, A_WALK);
                }
                break;
            case S_DOWN:
                clampAllVelocity();
                if (!stunned && phase > 30) {
                    setRole(S_IDLE, A_IDLE);
                }
                break;
            case S_HELD: {
                Entity h = decodeLevelData[0];
                if (h == null || h.isDestroyed()) {
                    thrownBy(h, 0);
                } else {
                    clearAllVelocity();
                    setPos(h.posX + (h.isActive() ? -3840 : 3840), h.posY);
                }
                break;
            }
            case S_THROWN:
                if (phase > 2 && stepY == 0) {
                    clampAllVelocity();
                    if (takeHit(t[4], this, false) && state != S_DEAD) {
                        setRole(S_DOWN, A_HURT);
                    }
                }
                break;
            case S_DEAD:
                clampAllVelocity();
                if (--deathTimer <= 0 || isAnimationDone()) {
                    destroy();
                }
                break;
            default:
                setRole(S_IDLE, A_IDLE);
                break;
        }
    }

    /**
     * One frame of a fighter of the perspective levels (altitude is the depth): 33 keeps 100 px
     * ahead of the player and is the one Player2's boss mode fights (activeEnemyRef, alertCount
     * its x); 37 runs at the player from ahead (bossActor; Player2 sends it back to the far end
     * when it passes baseZ). Both face the player on x and hit it when level with it.
     */
    private void depthStep() {
        setLimit(Math.max(10, nearness()));
        short[] t = tuning();
        Player2 p = Player2.current;
        int ahead = type == 33 ? 25600 : 0;
        int dz = altitude - (p.altitude + ahead);
        int dx = p.posX - posX;
        switch (state) {
            case S_IDLE:
                if (!stunned && p.getHealth() > 0 && dz < t[2] << 8) {
                    notice();
                }
                break;
            case S_CHASE:
                facePlayer();
                altitude -= dz > 0 ? Math.min(dz, t[1]) : Math.max(dz, -t[1]);
                posX += dx > 0 ? Math.min(dx, t[1] >> 1) : Math.max(dx, -(t[1] >> 1));
                if (Math.abs(dx) < t[3] << 8 && Math.abs(dz) < 5120) {
                    attack(t);
                }
                break;
            case S_ATTACK:
            case S_CHARGE:
                if (state == S_CHARGE && !(tileRow >= params[0] && phase >= 6 || phase > 60)) {
                    break;
                }
                if (!struck && (phase >= 6 || state == S_CHARGE) && Math.abs(p.posX - posX) < t[3] << 8) {
                    struck = true;
                    p.sendTo(2001, state == S_CHARGE ? t[4] << 1 : t[4], this);
                }
                if (state == S_CHARGE || isAnimationDone() && phase >= 6 || phase > 40) {
                    setRole(S_CHASE, A_WALK);
                }
                break;
            case S_HURT:
            case S_DOWN:
                if (!stunned && phase > 12) {
                    setRole(S_CHASE, A_WALK);
                }
                break;
            case S_DEAD:
                if (--deathTimer <= 0) {
                    destroy();
                }
                break;
            default:
                setRole(S_CHASE, A_WALK);
                break;
        }
    }

    /** Every fighting type: set-up, the frame, the commands, and the shared part. */
    private void fighterEvent(int event) {
        switch (event) {
            case -2:
            case -1: {
                short[] t = tuning();
                if (hasHealthSlot() && (event == -1 || getMaxHealth() == 0)) {
                    setMaxHealth(t[5]);
                    setHealth(t[5]);
                }
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    setRole(S_IDLE, A_IDLE);
                }
                if (type == 37) {
                    bossActor = this;
                }
                break;
            }
            case 0:
                if (Util.isSpecialReady() && (type == 33 || type == 37)) {
                    depthStep();
                } else if (type == 62) {
                    turretStep();
                } else {
                    fightStep();
                }
                handleCommonEvent(0, -1, -1);
                break;
            case 2:
                // A hurt fighter blinks.
                if (state != S_HURT || (phase & 2) == 0) {
                    handleCommonEvent(2, -1, -1);
                }
                break;
            case 6:
                Player2.removeEnemy(this);
                handleCommonEvent(6, -1, -1);
                break;
            default:
                if (event >= 2000) {
                    fighterCommand(event);
                } else {
                    handleCommonEvent(event, -1, -1);
                }
                break;
        }
    }

    /**
     * Type 62, the turret: turns to the player in sight and fires a projectile (a type 9 with its
     * sprite's animation 4, as Entity's wave shooter does) every 1.5 s; params[0] counts the ms.
     */
    private void turretStep() {
        Player2 p = Player2.current;
        if (state == S_DEAD) {
            if (--deathTimer <= 0) {
                destroy();
            }
            return;
        }
        params[0] += Util.frameDelta;
        if (Math.abs(p.posX - posX) < tuning()[2] << 8 && Math.abs(p.posY - posY) < 20480) {
            facePlayer();
            if (params[0] >= 1500) {
                params[0] = 0;
                setRole(S_ATTACK, A_ATTACK);
                build(posX, posY - 2560, 0, 0, 1024, 9, animCount() > 4 ? 4 : baseAnim(), 1, false, this);
                Util.playSound(25);
            }
        }
        if (state == S_ATTACK && isAnimationDone()) {
            setRole(S_IDLE, A_IDLE);
        }
    }

    /**
     * Type 9, the projectile (Actor.build): flies straight on; a shot of the player hits the first
     * fighter or mark on screen it meets (2001 with 94, twice that for a charged kind 1), any other
     * shot hits the player (2003 with 64). It is gone on a hit, in a wall, out of the update area
     * or after 3 s.
     */
    private void projectileStep() {
        Player2 p = Player2.current;
        if (timer > 3000 || isSolidAt(posX, posY) || bufferB != null && !containsPoint(posX, posY, bufferB)) {
            destroy();
            return;
        }
        int[] box = tile != null ? queryBounds(0) : null;
        if (box == null || isZeroRect(box)) {
            box = strikeBox;
            box[0] = posX - 1280;
            box[1] = posY - 1280;
            box[2] = posX + 1280;
            box[3] = posY + 1280;
        }
        Entity owner = decodeLevelData[2];
        if (owner != null && owner == p) {
            for (int i = 0; i < drawCount; i++) {
                Entity e = drawList[i];
                if (e instanceof Actor && e != p && !e.isDestroyed() && e.bounds != null
                    && (((Actor) e).isFighter() || e.type == 16 || e.type == 20) && overlaps(box, e.bounds)) {
                    e.sendTo(2001, kind == 1 ? 188 : 94, p);
                    destroy();
                    return;
                }
            }
        } else if (p != null && overlaps(box, p.queryBounds(0))) {
            p.sendTo(2003, 64, this);
            destroy();
        }
    }

    /**
     * Types 10 and 28, the platforms: the player who comes down on its y (the top: Player2 puts
     * the rider's feet there) rides it (2024 every frame, Player2 binds to the sender and follows
     * its x and y) until it leaves the edge (2025).
     * 10 moves to and fro over p[8] x p[9] px in p[10] ms (a still platform when both are 0); 28
     * holds for p[10] ms (1 s when 0) after the player steps on it, then falls away.
     */
    private void platformEvent(int event) {
        switch (event) {
            case -2:
            case -1:
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(0);
                }
                platformTop();
                break;
            case 0: {
                Player2 p = Player2.current;
                if (type == 10) {
                    int span = dataAt(10) > 0 ? dataAt(10) : 4000;
                    advanceState();
                    int t = timer % (span << 1);
                    int f = t < span ? t : (span << 1) - t;
                    prevX = posX;
                    prevY = posY;
                    setPos(data[2] + dataAt(8) * f / span << 8, data[3] + dataAt(9) * f / span << 8);
                } else if (state == 1 && timer > (dataAt(10) > 0 ? dataAt(10) : 1000)) {
                    getTableIndex(1, 2);
                    setAcceleration(0, GRAVITY >> 2);
                } else {
                    handleCommonEvent(0, -1, -1);
                    if (state == 2 && timer > 3000) {
                        destroy();
                    }
                }
                computeRect();
                platformTop();
                boolean on = p.stepY >= 0 && p.posX >= hitBounds[0] && p.posX <= hitBounds[2]
                    && p.posY >= posY - 2560 && p.posY <= posY + 2560 && state != 2;
                if (on) {
                    if (type == 28 && state == 0) {
                        getTableIndex(1, 1);
                    }
                    p.sendTo(2024, -1, this);
                } else if (p.getTarget() == this) {
                    p.sendTo(2025, -1, this);
                }
                break;
            }
            case 5:
                computeRect();
                platformTop();
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /** hitBounds of a platform: its frame box, whose x span carries riders. */
    private void platformTop() {
        if (bounds != null) {
            System.arraycopy(bounds, 0, hitBounds, 0, 4);
        }
    }

    /** Set-up on -1, or on -2 for an object whose state the checkpoint did not keep (kind still 0). */
    private boolean fresh(int event) {
        return event == -1 || kind == 0;
    }

    /** The first state of a type (kind 1), at its start position. */
    private void startAt(int s) {
        getTableIndex(1, s);
        prevX = posX;
        prevY = posY;
    }

    /**
     * Type 24, the rope: p[9] px a link and params[4] links (p[8], at least 2), which Entity's
     * computeRect adds to its height. The player who jumps into it is sent 2037 (Player2 keeps it
     * in link 4 and climbs it); while held it places the player at its grip link params[3] on the
     * swing and sends 2036 every frame, and Player2 drives the swing params[0]/[1] (direction
     * params[2]) within p[10] px, p[12] the push, p[13] and p[14] the divisors. Let go, it swings
     * back to rest; a grip left past the end (Player2 sets params[4] + 4) is free again once the
     * player is off it. Its link 0 (id p[15]) is where Player2 hands the player on (a type 25).
     */
    private void ropeEvent(int event) {
        Player2 p = Player2.current;
        switch (event) {
            case -2:
            case -1:
                params[4] = Math.max(2, dataAt(8));
                params[5] = dataAt(10);
                params[6] = dataAt(12);
                params[7] = Math.max(1, dataAt(13));
                params[8] = Math.max(1, dataAt(14));
                params[9] = Math.max(1, dataAt(9));
                links[0] = findById(dataAt(15));
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(0);
                }
                break;
            case 0: {
                advanceState();
                boolean held = p.links[4] == this;
                if (!held) {
                    // the swing settles back to rest
                    params[1] -= params[0] >> 4;
                    params[1] = params[1] * 15 / 16;
                    params[0] += params[1];
                }
                int seg = params[9] << 8;
                computeRect();
                if (held) {
                    int grip = Math.max(1, Math.min(params[3], params[4]));
                    p.setPos(posX + params[0] * grip / params[4], posY + grip * seg);
                    p.sendTo(2036, 0, this);
                } else if (bounds != null && overlaps(bounds, p.bounds) && p.kind == 2 && params[3] <= params[4]) {
                    params[3] = Math.max(1, Math.min(params[4] - 2, (p.posY - posY) / seg));
                    params[0] = 0;
                    params[1] = 0;
                    p.sendTo(2037, 0, this);
                } else if (params[3] > params[4] && (bounds == null || !overlaps(bounds, p.bounds))) {
                    params[3] = 0;
                }
                break;
            }
            case 2:
                // one sprite frame per link, bent along the swing
                if (!hidden && tile != null) {
                    int x = screenX;
                    int y = screenY;
                    for (int i = 0; i <= params[4]; i++) {
                        screenX = x + (params[0] * i / params[4] >> 8);
                        screenY = y + i * params[9];
                        syncPosition();
                    }
                    screenX = x;
                    screenY = y;
                }
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /**
     * Type 25, the slide line: Player2 hands the player on to it from a rope (2002, the player
     * holds it in link 4). It runs p[7] x p[9] px (p[8] is its layer) at 4 px a frame with the player hanging below,
     * drops the player at the end (2008, Player2 falls) and goes back to its start after 1 s.
     */
    private void slideEvent(int event) {
        Player2 p = Player2.current;
        switch (event) {
            case -2:
            case -1:
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(0);
                }
                break;
            case 0: {
                advanceState();
                computeRect();
                int homeX = data[2] << 8;
                int homeY = data[3] << 8;
                int endX = homeX + (dataAt(7) << 8);
                int endY = homeY + (dataAt(9) << 8);
                int len = Math.max(1, Math.max(Math.abs(endX - homeX), Math.abs(endY - homeY)));
                if (state == 1) {
                    int done = Math.min(len, phase * 1024);
                    setPos(homeX + (endX - homeX) * (done >> 8) / (len >> 8 | 1), homeY + (endY - homeY) * (done >> 8) / (len >> 8 | 1));
                    if (p.links[4] == this) {
                        p.setPos(posX, bounds != null ? bounds[3] + (p.bounds[3] - p.bounds[1]) : posY);
                    }
                    if (done >= len) {
                        if (p.links[4] == this) {
                            p.links[4] = null;
                            p.sendTo(2008, 0, this);
                        }
                        getTableIndex(1, 2);
                    }
                } else if (state == 2 && timer > 1000) {
                    setPos(homeX, homeY);
                    getTableIndex(1, 0);
                }
                break;
            }
            case 2002:
                if (state == 0) {
                    getTableIndex(1, 1);
                    Util.playSound(35);
                }
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /**
     * The things the player works: 15 a lever (up at it toggles it, the player steps up to it with
     * 2034; flag 1 keeps it on), 52 a door (up at it sends the player to p[4], p[5] px, 2033), 8 a
     * spring (the player coming down on it is thrown up and along params[8] = p[7] px, 2035), 21 a
     * grip (the player jumping up into it hangs from it, 2026; flag 1 gives way after 1 s, 2027).
     * State 1 is "on" and is the yes to the traps' 2014.
     */
    private void deviceEvent(int event) {
        Player2 p = Player2.current;
        switch (event) {
            case -2:
            case -1:
                if (type == 8) {
                    params[8] = dataAt(7);
                }
                if (type == 52) {
                    params[2] = dataAt(4) << 8;
                    params[3] = dataAt(5) << 8;
                    regionBounds(dataAt(6), dataAt(7));
                }
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(0);
                }
                break;
            case 0: {
                handleCommonEvent(0, -1, -1);
                if (type == 52) {
                    regionBounds(dataAt(6), dataAt(7));
                }
                boolean in = playerIn(bounds);
                if (type == 15 && in && Entity.holdUp && !(state == 1 && hasFlag(1))) {
                    setRole(state == 1 ? 0 : 1, A_ATTACK);
                    p.sendTo(2034, 0, this);
                    Util.playSound(7);
                } else if (type == 52 && in && Entity.holdUp) {
                    p.sendTo(2033, 0, this);
                } else if (type == 8 && in && p.stepY > 0 && p.posY <= bounds[1] + 2560) {
                    startAnimation(baseAnim());
                    p.sendTo(2035, 0, this);
                } else if (type == 21) {
                    boolean hangs = p.links[4] == this;
                    if (!hangs && state == 0 && p.kind == 2 && p.stepY < 0 && bounds != null
                        && containsPoint(p.posX, p.bounds[1], bounds)) {
                        p.sendTo(2026, 0, this);
                        getTableIndex(1, 1);
                    } else if (hangs && hasFlag(1) && timer > 1000) {
                        p.sendTo(2027, 0, this);
                        p.links[4] = null;
                        disable();
                    } else if (!hangs && state == 1) {
                        getTableIndex(1, 0);
                    }
                }
                break;
            }
            case 2014:
                if (state == 1) {
                    Entity.sourceMode = 1;
                }
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /**
     * The things that are hit: 16 a mark for the player's aimed weapons (Player2 picks it in state
     * 1; its kind is p[7]: 19 hook points stay usable, 9/11 marks are used up), 20 a mark of the
     * second weapon, and the props 6, 22, 23, 27, 29 and 36, which show their hit once and then
     * keep still. A hit (any of the player's attack commands, 2001-2013 and 5001) turns it to
     * state 2 and enables the object whose id is p[9] (16, 20); from then on it answers yes to
     * the traps' 2014 and to 2001 with -1.
     */
    private void markEvent(int event) {
        switch (event) {
            case -2:
            case -1:
                if (type == 16 || type == 20) {
                    links[0] = findById(dataAt(9));
                }
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(type == 16 || type == 20 ? 1 : 0);
                }
                break;
            case 0:
                handleCommonEvent(0, -1, -1);
                if (state == 2 && isAnimationDone()) {
                    if (type == 16 && dataAt(7) == 19 || type == 20) {
                        setRole(1, A_IDLE);
                    } else {
                        setAnimation(animFor(A_DEAD), -1);
                        getTableIndex(1, 3);
                    }
                }
                break;
            case 2014:
                if (state >= 2) {
                    Entity.sourceMode = 1;
                }
                break;
            default:
                if (event == 2001 && Entity.sourceValue < 0) {
                    if (state >= 2) {
                        Entity.sourceMode = 1;
                    }
                } else if (event >= 2001 && event <= 2013 || event == 5001) {
                    if (state < 2) {
                        Entity.sourceMode = 1;
                        setRole(2, A_HURT);
                        Util.playSound(14);
                        if ((type == 16 || type == 20) && links[0] != null) {
                            links[0].enable();
                        }
                    }
                } else {
                    handleCommonEvent(event, -1, -1);
                }
                break;
        }
    }

    /**
     * Types 5, 18 and 13, the things the player takes (sound 35, the player's own "take hold"):
     * 5 an item it collects by touch (the count params[0] of the player that the HUD shows and the
     * results score); 18 a thing it carries over its head (the player's child B in state 1, which
     * script condition 19 looks for), put down with down; 13 a box it pushes and pulls (2029 when it walks into it,
     * 2031 each frame at it so that a press of the action key (65536) takes hold of it or lets it
     * go, 2030 when it leaves it), which then moves with the player.
     */
    private void itemEvent(int event) {
        Player2 p = Player2.current;
        switch (event) {
            case -2:
            case -1:
                handleCommonEvent(event, -1, -1);
                if (fresh(event)) {
                    startAt(0);
                }
                if (type == 13) {
                    setAcceleration(0, GRAVITY);
                }
                break;
            case 0: {
                if (type == 18 && state == 1) {
                    advanceState();
                    setPos(p.posX, p.bounds != null ? p.bounds[1] : p.posY);
                    computeRect();
                    if (Entity.holdDown && p.kind == 1) {
                        p.setChildB(null);
                        setPos(p.posX, p.posY);
                        startAt(0);
                    }
                    break;
                }
                if (type == 13) {
                    stepX = p.links[1] == this ? p.posX - p.prevX : 0;
                }
                handleCommonEvent(0, -1, -1);
                if (bounds == null || p.bounds == null || !isEnabled()) {
                    break;
                }
                boolean touch = overlaps(bounds, p.bounds);
                if (type == 5 && touch) {
                    p.params[0]++;
                    Util.playSound(35);
                    disable();
                } else if (type == 18 && touch && state == 0 && phase > 30 && p.getChildB() == null) {
                    p.setChildB(this);
                    getTableIndex(1, 1);
                    Util.playSound(35);
                } else if (type == 13) {
                    if (touch) {
                        if (state == 0 && p.canReach(this)) {
                            getTableIndex(1, 1);
                            p.sendTo(2029, 0, this);
                        }
                        p.sendTo(2031, 0, this);
                    } else if (state == 1) {
                        getTableIndex(1, 0);
                        clampAllVelocity();
                        if (p.links[1] == this) {
                            p.sendTo(2030, 0, this);
                        }
                    }
                }
                break;
            }
            case 6:
                if (type == 18 && p != null && p.getChildB() == this) {
                    p.setChildB(null);
                }
                handleCommonEvent(event, -1, -1);
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /**
     * Type 7, the barrier: while it is there (a trap enables or disables it) the player cannot
     * pass through it, as through the sides of Entity's type 50 wall.
     */
    private void barrierEvent(int event) {
        Player2 p = Player2.current;
        handleCommonEvent(event, -1, -1);
        if (event == 0 && bounds != null && p.bounds != null && overlaps(bounds, p.bounds)) {
            p.setPosX(p.prevX);
            if (overlaps(bounds, p.bounds)) {
                p.setPosX(p.posX < getCenterX() ? bounds[0] - (p.bounds[2] - p.posX) - 256 : bounds[2] + (p.posX - p.bounds[0]) + 256);
            }
        }
    }

    /**
     * The regions without a sprite: 41, 42, 43, 49, 53 and 61 are on (state 1, the yes to the
     * traps' 2014) while the player stands in their w x h px box, 43 (a plate) also while a box or
     * an enemy does; 41 enables the object whose id is p[8] when first stepped into. The
     * perspective marks 55 and 56 turn on when the player's altitude passes theirs: 56 enables the
     * object whose id is p[5] and goes, 55 brings it (its link 0) to its own depth.
     */
    private void regionEvent(int event, int wAt) {
        Player2 p = Player2.current;
        switch (event) {
            case -2:
            case -1:
                if (links != null) {
                    links[0] = findById(dataAt(type == 41 ? 8 : 5));
                }
                regionBounds(dataAt(wAt), dataAt(wAt + 1));
                if (fresh(event)) {
                    startAt(0);
                }
                break;
            case 0: {
                advanceState();
                boolean on;
                if (type == 55 || type == 56) {
                    on = p.altitude >= altitude;
                } else {
                    regionBounds(dataAt(wAt), dataAt(wAt + 1));
                    on = playerIn(bounds);
                    for (int i = 0; type == 43 && !on && i < enemies.length && enemies[i] != null; i++) {
                        on = containsPoint(enemies[i].posX, enemies[i].posY, bounds);
                    }
                    for (int i = 0; type == 43 && !on && i < boxes.length && boxes[i] != null; i++) {
                        on = containsPoint(boxes[i].posX, boxes[i].posY, bounds);
                    }
                }
                if (on && state == 0) {
                    getTableIndex(1, 1);
                    if (links != null && links[0] != null) {
                        links[0].enable();
                        if (type == 55) {
                            links[0].setAltitude(altitude);
                        }
                    }
                    if (type == 56) {
                        destroy();
                    }
                } else if (!on && state == 1 && type != 55) {
                    getTableIndex(1, 0);
                }
                break;
            }
            case 5:
                regionBounds(dataAt(wAt), dataAt(wAt + 1));
                break;
            case 2014:
                if (state == 1) {
                    Entity.sourceMode = 1;
                }
                break;
            default:
                handleCommonEvent(event, -1, -1);
                break;
        }
    }

    /**
     * Types 31 and 32, the scenery of the perspective levels: 32 (made ahead of the player by
     * Actor.create) is drawn the larger the nearer it is (its limit, 40 to 140, Entity.computeRect)
     * and goes once behind baseZ; 31, the horizon, is always drawn at full size.
     */
    private void sceneryEvent(int event) {
        if (event == 0 || event == -1) {
            if (type == 32) {
                setLimit(40 + nearness());
                if (id == -1 && altitude < baseZ && event == 0) {
                    destroy();
                    return;
                }
            } else {
                setLimit(100);
            }
        }
        handleCommonEvent(event, -1, -1);
    }

    /** How near the object is in the perspective window: 100 at baseZ, 0 at its far end (150 px on). */
    private int nearness() {
        return 100 * (38400 - Math.max(0, Math.min(38400, altitude - baseZ))) / 38400;
    }

    // The handlers Entity.dispatchEvent calls, one per type.

    /**
     * Type 2, the effect: plays its animation (the shared part also keeps it on the object in
     * decodeLevelData[1] and lets a spawned one go after its animation). Player2's aim marker gets
     * 2006: on the target that sends it along, or off it when there is none.
     */
    void handleType2Event(int event, int param, int param2) {
        if (event == 2006) {
            decodeLevelData[1] = Entity.sourceEntity;
            if (Entity.sourceEntity != null) {
                setPos(Entity.sourceEntity.posX, Entity.sourceEntity.posY);
            }
            return;
        }
        handleCommonEvent(event, param, param2);
    }

    void handleType3Event(int event, int param, int param2) {
        fighterEvent(event);
    }

    void handleType5Event(int event) {
        itemEvent(event);
    }

    void handleType6Event(int event) {
        markEvent(event);
    }

    void handleType7Event(int event) {
        barrierEvent(event);
    }

    void handleType8Event(int event) {
        deviceEvent(event);
    }

    void handleType9Event(int event) {
        if (event == 0) {
            advanceState();
            projectileStep();
            if (!isDestroyed()) {
                moveStep();
                computeRect();
            }
            return;
        }
        handleCommonEvent(event, -1, -1);
    }

    void handleType10Event(int event) {
        platformEvent(event);
    }

    void handleType11Event(int event) {
        fighterEvent(event);
    }

    void handleType12Event(int event) {
        fighterEvent(event);
    }

    void handleType13Event(int event) {
        itemEvent(event);
    }

    void handleType15Event(int event) {
        deviceEvent(event);
    }

    void handleType16Event(int event) {
        markEvent(event);
    }

    void handleType18Event(int event) {
        itemEvent(event);
    }

    /** Type 20, a mark of the player's second weapon (Actor.player). */
    void handleType20Event(int event, int param2) {
        markEvent(event);
    }

    void handleType21Event(int event) {
        deviceEvent(event);
    }

    void handleType22Event(int event) {
        markEvent(event);
    }

    void handleType23Event(int event) {
        markEvent(event);
    }

    void handleType24Event(int event) {
        ropeEvent(event);
    }

    void handleType25Event(int event) {
        slideEvent(event);
    }

    void handleType26Event(int event, int param, int param2) {
        fighterEvent(event);
    }

    void handleType27Event(int event) {
        markEvent(event);
    }

    void handleType28Event(int event) {
        platformEvent(event);
    }

    void handleType29Event(int event) {
        markEvent(event);
    }

    void handleType30Event(int event, int param, int param2) {
        fighterEvent(event);
    }

    void handleType31Event(int event) {
        sceneryEvent(event);
    }

    void handleType32Event(int event) {
        sceneryEvent(event);
    }

    void handleType33Event(int event) {
        fighterEvent(event);
    }

    void handleType34Event(int event) {
        fighterEvent(event);
    }

    void handleType35Event(int event) {
        fighterEvent(event);
    }

    void handleType36Event(int event) {
        markEvent(event);
    }

    void handleType37Event(int event) {
        fighterEvent(event);
    }

    void handleType41Event(int event) {
        regionEvent(event, 6);
    }

    void handleType42Event(int event) {
        regionEvent(event, 6);
    }

    void handleType43Event(int event) {
        regionEvent(event, 5);
    }

    void handleType49Event(int event) {
        regionEvent(event, 5);
    }

    void handleType52Event(int event) {
        deviceEvent(event);
    }

    void handleType53Event(int event, int param, int param2) {
        regionEvent(event, 4);
    }

    void handleType55Event(int event) {
        regionEvent(event, 5);
    }

    void handleType56Event(int event) {
        regionEvent(event, 5);
    }

    void handleType61Event(int event) {
        regionEvent(event, 6);
    }

    void handleType62Event(int event) {
        fighterEvent(event);
    }
}
