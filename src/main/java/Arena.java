/*
 * Runs one fighter on a tile map, frame by frame. updateFrame applies physics and gravity, reads
 * the shared input flags, samples the tiles around the actor's bounds and picks the next state
 * group and action, either inline or through per-group helpers. handleEvent routes engine events:
 * initialisation, animation ticks, drawing, exit code through transitionState, entry setup per
 * stage, and numbered commands from other actors through handleCommand. Positions, speeds and
 * bounds are fixed point at 256 units per pixel, and a tile is 15 pixels (3840 units), so that
 * constant recurs in every probe. Static fields are shared by all instances: the instance
 * singleton, the header and bubble animations, the fighters list, the counters pairs and the
 * weapon bits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the fighter's motion, its tile probes, its state machine, its target search, and its
 * weapon and special-charge HUD in one class. ItemConstants supplies MAX_DISTANCE, which
 * selectTarget uses as the starting best distance.
 */
public final class Arena extends Actor implements ItemConstants {
    // ---- members moved from Arena.5.java ----
    static Arena instance;
    /**
     * Scratch actor that snapshotPosition reuses to simulate one step of motion without moving the
     * real actor. It is created on first use and shared by every instance, so two predictions must
     * not overlap.
     */
    private static Arena pending;
    /**
     * When not null, updateCooldownTimer updates this actor first, before its own regeneration
     * logic runs.
     */
    private Actor leftNeighbor;
    private Actor pendingSource;
    /**
     * Shared animation created in reset with sheet 18. handleEvent advances it in event 1 and, in
     * event 2, places it at this actor with the low two direction bits as facing whenever actionId
     * is 2.
     */
    static Animation headerPanel;
    /**
     * Shared overlay animation created empty in reset. Entering action 5 with act flag 4096 gives
     * it the sheet of level table entry 10 and animation 41 unless it already has that level.
     * Events 1 and 2 then play and position it over the actor.
     */
    static Animation bubble;
    private int stepTimer;
    /**
     * Tile in front of the actor. turnAndJump passes it to Actor.blocksLeft or blocksRight to
     * choose between the fast and the slow hop animation.
     */
    private int frontTile;
    private int landTimer;
    private int airTime;
    /**
     * Counter compared with 9 in isPathClear. From 9 on, a leftward-moving actor tests the floor
     * under its current x instead of the predicted one.
     */
    private int leftBlockTicks;
    /**
     * Used like leftBlockTicks for rightward motion in isPathClear. hasTileOfType also compares it
     * against the tile it is looking for, together with sideTile, and only while moving on both
     * axes.
     */
    private int attackPhase;
    /**
     * Set from groundTile when event 0 initialises the actor. When it is a solid tile while the
     * actor is off the ground, updateFrame moves the feet onto the tile boundary below and zeroes
     * the vertical speed before deciding to fall.
     */
    private int guardPhase;
    /**
     * Frames of protection after a hit. resetCooldown sets it to 16 and updateFlagsAndTimers
     * lowers it by one per frame. Damage commands in handleCommand are ignored while it is above
     * zero unless the source is one of the two listed exceptions.
     */
    private int cooldown;
    /**
     * Set while the interact key is held during combo actions 67 to 69. When the hit animation
     * ends, it decides whether the chain continues to the next hit or returns to action 0.
     */
    private boolean ducking;
    private boolean crouching;
    /**
     * With leftward velocity, makes isPathClear test the floor under the current x instead of the
     * predicted x.
     */
    private boolean hitUpper;
    /**
     * With rightward velocity, makes isPathClear test the floor under the current x instead of the
     * predicted x.
     */
    private boolean falling;
    /**
     * A one-frame request to skip gravity. Many states set it; updateFrame reads it before
     * applyGravity and clears it right after, so it must be set again every frame to keep the
     * actor suspended.
     */
    private boolean attackPending;
    /**
     * Frames left in a hold started by setHoldTimer. updateFlagsAndTimers lowers it by one per
     * frame. While it is positive, updateCooldownTimer keeps idleTicks at zero, so health does not
     * regenerate during a hold.
     */
    private int holdTimer;
    /**
     * Milliseconds without a hit, added from World.frameMillis and not grown once 5000 is reached.
     * From 5000 on, heal(4) runs every frame until health is full. resetCooldown and holds set it
     * back to zero.
     */
    private int idleTicks;
    Actor owner;
    /**
     * Separate from the direction that facesLeft reports. It lowers the top of the box in
     * fillPattern, selects sound 41 in handleCommand, changes the exit of actions 100 and 101 in
     * transitionState, and blocks the fire-key action 94 in updateFrame.
     */
    private boolean facingLeft;
    private boolean frozen;
    /**
     * Set by statuses 256, 131072 and 1048576 in addStatus and cleared when they lapse in
     * updateFlagsAndTimers. While it is set, updateFrame ignores the jump, leap and fire
     * transitions that check it.
     */
    private boolean dirtyFlag;
    /**
     * True while status 256 is active. addStatus sets it, and updateFlagsAndTimers clears it the
     * first frame the status is no longer raised.
     */
    private boolean isDisabled;
    /**
     * When true, a settled walk in updateFrame does not switch to running.
     */
    boolean climbing;
    /**
     * Set by command 2028 and reported by isFrozenTwo. updateFrame clears it as soon as the state
     * group is no longer 2.
     */
    private boolean frozen2;
    /**
     * True while status 131072 is active. updateFlagsAndTimers clears it at the start of every
     * frame, so it only survives when the status is raised again in the same frame. While set, the
     * down-diagonal keys in actions 19 to 22 do not start action 21.
     */
    private boolean dashing;
    /**
     * Status bits that were active during the previous frame. hadStatus tests it, and
     * updateFlagsAndTimers copies extraFlags into it once per frame.
     */
    int moveX;
    /**
     * Status bits raised so far in the current frame by addStatus. hasStatus tests them.
     * updateFlagsAndTimers moves them into moveX and zeroes this field, so a status lasts only
     * while something raises it every frame.
     */
    int extraFlags;
    /**
     * Order of the three-hit chain. When the current hit animation ends with ducking set,
     * updateFrame moves from an entry to the next one; 69 is the last and is never advanced.
     */
    private static int[] chainStates = {
            67, 68, 69
    };
    private static byte[][] offsetTable = {
            {
                    0
            }, {
            0
    }, {
            0, 0, 0, 10,
            -1
    }, {
            0, 0, 0, 4, 0, 0, 0, 2,
            0
    }, {
            0, 0, 8, 2, 13, 1, 10, 0,
            0
    }, {
            0, 0, 10, 0, 12, 4, 5, 6,
            0
    }
    };
    /**
     * Horizontal speed in pixels for action 17, indexed by frame. updateFrame shifts the value
     * left by 8 into fixed point and negates it when facing left. Frames 0 to 8 move 9 pixels
     * (2304 units), frame 9 moves 18, and frames past the end give 0.
     */
    private static byte[] chainWeights = {
            9, 9, 9, 9, 9, 9, 9, 9, 9,
            18
    };
    // Horizontal step per frame index, shifted into fixed point when applied
    private static byte[] costTable = {
            7, 7, 7, 6, 6, 6, 6, 6,
            6, 6, 6
    };
    /**
     * Plays cursor animations 9 or 10 with a 30 frame delay and a 63 frame limit when updateFrame
     * opens the special input window.
     */
    Animation animator;
    /**
     * Selects variants in several places: in updateGuardPhase 0 and 1 pick states 227 and 228,
     * action 19 or 20 interact input tests 0 and 1, and command 2050 copies the event argument
     * here only while the value is -1.
     */
    int mode;
    /**
     * Read by updateFrame like a press of the special key. It is cleared once the window opens, so
     * a queued attack is used once.
     */
    private boolean attackQueued = false;
    /**
     * Used as a 0 or 1 flag. Entering action 25 sets it to 1; the next special-key press in group
     * 1 then enters action 26 and clears it. In updateTargetPhase, value 1 doubles the reach of
     * state 216 from 3840 to 7680 units.
     */
    int attackCooldown;
    int shotsLeft;
    int fallTimer;
    boolean armed;
    public static byte[] cooldowns = {
            3, 3, 3, 3
    };
    /**
     * 0 until the special key first opens the cursor, then 1 until the window closes. The first
     * opening plays cursor animation 9, a queued attack while already open plays 10, and a key
     * press while open calls initCursorBox.
     */
    private static int savedState;
    /**
     * Frames counted since the special input window was opened or refreshed. It restarts at 1, so
     * with no key and no queued attack the window closes when the counter next reaches a multiple
     * of 50, 49 frames later.
     */
    private static int stepCounter;
    /**
     * True while the special input window is open.
     */
    public static boolean inputEnabled;
    /**
     * updateMovementPhase overwrites it on every call with cameraBase in fixed point minus 10240,
     * which is 40 pixels left of the base.
     */
    static int lives;
    /**
     * updateMovementPhase overwrites it on every call with cameraBase in fixed point plus 10240,
     * which is 40 pixels right of the base.
     */
    static int lastScore;
    /**
     * Changes the camera states: state 241 ignores movement keys while it is set, states 251 and
     * 252 return to the stored state instead of 241, and state 255 scrolls toward fighters[0]
     * instead of resetting the scroll.
     */
    static boolean debugOverlay = false;
    /**
     * While set, the leftward and vertical moves of state 241 are allowed only when player.state
     * is not 3, the fire key is ignored, and the action key can hit the player at close range.
     */
    static boolean opponentFrozen = false;
    /**
     * Up to five actors registered by command 2048 in the first free slot; a sixth registration is
     * dropped. removeFighter clears entries and restores the saved scroll once every slot is
     * empty.
     */
    static Actor[] fighters = new Actor[5];
    // Pairs of x/y values; a pair with x == 0 is free.
    static int[] counters = new int[10];

    public final int getCooldown() {
        return cooldown;
    }

    /**
     * Reports whether this fighter currently blocks: true in state 8 with flag 16, when status 256
     * was active last frame, in actions 107 or 127, with flag 8388608, or when the shared
     * instance's facingLeft flag is set while this actor stands on a platform tile. The platform
     * test uses this actor's bounds but the flag comes from instance.
     */
    public final boolean isBlocking() {
        if (hasFlag(16) && state == 8
                || hadStatus(256)
                || action == 107
                || hasFlag(8388608)
                || instance.facingLeft && isOnPlatform()
                || action == 127) {
            return true;
        }
        return false;
    }

    /**
     * Folds a direction returned by GameSprite.wrapDirection into a small signed range. Worked
     * values: 2 gives 2, 6 gives 4, 10 gives 2, 12 gives 0 (caught by the 9 to 12 branch), 14
     * gives -2, 16 gives 0, 18 gives -1, 22 gives -2, 24 gives 0, and anything above 24 is
     * returned unchanged.
     */
    private static int normalizeAngle(int angle) {
        int n;
        if ((n = GameSprite.wrapDirection(angle)) < 4) {
            return n;
        }
        if (n >= 4 && n <= 8) {
            return 4;
        }
        if (n > 8 && n <= 12) {
            return 12 - n;
        }
        if (n >= 12 && n <= 16) {
            return n - 16;
        }
        if (n > 16 && n < 20) {
            return -1;
        }
        if (n <= 24) {
            return n - 24;
        }
        return n;
    }

    private boolean isFlag16Set() {
        return hasFlag(16);
    }

    public final boolean isFacingLeft() {
        return facingLeft;
    }

    /**
     * True exactly for actions 65 to 72.
     */
    public final boolean isWeaponAction() {
        if (action != 65 && action != 67
                && action != 68
                && action != 69
                && action != 70
                && action != 71
                && action != 72
                && action != 66) {
            return false;
        }
        return true;
    }

    /**
     * Only the actions in the first list count; every other value, listed in the second group or
     * not, gives false.
     */
    public final boolean isIdleState() {
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 103:
                return true;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 16:
            default:
                return false;
        }
    }

    /**
     * True only for actions 70, 71 and 72, the subset of isWeaponAction that follows a motion path
     * in updateFrame.
     */
    public final boolean isSpecialState() {
        if (action != 70 && action != 71 && action != 72) {
            return false;
        }
        return true;
    }

    /**
     * Starting a new hold while in actions 19 to 22 first switches to action 24; a hold that is
     * already running only has its length replaced. A value of zero or less ends the hold, since
     * hasHoldTimer tests for a positive count.
     */
    public final void setHoldTimer(int ticks) {
        if (!hasHoldTimer() && (action == 19 || action == 20
                || action == 21
                || action == 22)) {
            setAction(24);
        }
        holdTimer = ticks;
    }

    public final boolean hasHoldTimer() {
        if (holdTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same effect as the direct assignments elsewhere: gravity is skipped on the next updateFrame
     * only.
     */
    private void markAttackPending() {
        attackPending = true;
    }

    final boolean isFrozenTwo() {
        return frozen2;
    }

    /**
     * Drops every link, including the targets and linked actors that later code reads from
     * links[0], links[1] and links[4].
     */
    public final void clearSlots() {
        for (int i = 0; i < links.length; i++) {
            links[i] = null;
        }
    }

    /**
     * Predicts where this actor will be after one applyMotion step by copying kind, state, action,
     * position, velocity and vertical acceleration into the shared scratch actor and stepping it.
     * The result goes into the shared GameSprite.pointA array, so callers must read it before any
     * other routine writes pointA.
     */
    private int[] snapshotPosition() {
        Arena arena = this;
        if (pending == null) {
            pending = new Arena();
        }
        pending.kind = arena.kind;
        pending.state = arena.state;
        pending.action = arena.action;
        pending.setPosition(arena.posX, arena.posY);
        pending.setVelocity(arena.velX, arena.velY);
        pending.setAccel(arena.accelX, arena.accelY);
        // Horizontal acceleration is zeroed so the prediction uses only the current horizontal
        // speed.
        pending.setAccel(0, pending.accelY);
        pending.applyMotion();
        GameSprite.pointA[0] = pending.posX;
        GameSprite.pointA[1] = pending.posY;
        return GameSprite.pointA;
    }

    /**
     * Advances the position one frame with the midpoint rule: delta = (2v + a) / 2, then a is
     * added to v. Slow motion scales each term by slowPercent of 62. Example at normal speed: velX
     * 512 and accelX 256 give deltaX (1024 + 256) >> 1 = 640, and velX becomes 768.
     */
    public final void applyMotion() {
        // A fully still actor records zero deltas and returns, so later reads of deltaX and deltaY
        // see no motion.
        if (velX == 0 && velY == 0 && accelX == 0
                && accelY == 0) {
            deltaY = 0;
            deltaX = 0;
            return;
        }
        // Slope following applies only while moving horizontally in states 1, 12 or 10.
        int onSlope = velX != 0 && (state == 1
                || state == 12
                || state == 10) ? 1 : 0;
        // 62 is the unscaled factor. At slowPercent 50 it becomes 31, so every velocity and
        // acceleration term is halved; at 100 nothing changes.
        int scale = 62;
        if (World.slowMotion) {
            scale = 62 * World.slowPercent / 100;
        }
        int accelStepX = accelX * scale / 62;
        int accelStepY = accelY * scale / 62;
        deltaX = ((velX * scale / 62 << 1) + accelStepX * scale / 62) >> 1;
        deltaY = ((velY * scale / 62 << 1) + accelStepY * scale / 62) >> 1;
        if (onSlope != 0) {
            Arena arena = this;
            int footX = arena.posX;
            // Probes one pixel below the feet and, if that tile is empty, one tile further down,
            // so a slope just below the actor still steers its descent.
            int footY = arena.bounds[3] + 256;
            int tile;
            if ((tile = World.tileAt(footX, footY)) == 0) {
                int lowerX = arena.posX;
                int lowerY = arena.bounds[3] + 0xf00 + 256;
                tile = World.tileAt(lowerX, lowerY);
            }
            // Follow the slope under the feet
            switch (tile) {
                // Tile 12 moves down by as much as the actor moves right, one unit for one unit.
                case 12:
                    arena.deltaY = arena.deltaX;
                    break;

                // Tile 13 mirrors tile 12: moving right moves the actor up by the same amount.
                case 13:
                    arena.deltaY = -arena.deltaX;
                    break;

                // Tiles 14 and 15 move half as far vertically: a deltaX of 640 gives a deltaY of
                // 320.
                case 14:
                case 15:
                    arena.deltaY = arena.deltaX >> 1;
                    break;

                // Tiles 16 and 17 mirror 14 and 15; the negation happens before the shift, so -640
                // gives -320 and an odd -641 gives -321.
                case 16:
                case 17:
                    arena.deltaY = -arena.deltaX >> 1;
                    break;
            }
        }
        // Position moves by this frame's delta before the velocity is updated, so the new velocity
        // only affects the next frame.
        posX += deltaX;
        posY += deltaY;
        velX += accelStepX;
        velY += accelStepY;
    }

    /**
     * Tests the statuses active last frame, which stay readable for a full frame after
     * updateFlagsAndTimers moves them.
     */
    final boolean hadStatus(int bit) {
        if ((moveX & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests only the statuses raised so far in this frame; updateFlagsAndTimers empties this set
     * once per frame.
     */
    final boolean hasStatus(int bit) {
        if ((extraFlags & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Raises a status for this frame and runs its setup. Status 8 aims the two beam ends at
     * links[0] or straight ahead, 131072 sets dashing and dirtyFlag, 256 sets isDisabled and
     * dirtyFlag, 1048576 only sets dirtyFlag, and 65536 needs no setup. The setup runs each time
     * the status is raised.
     */
    final void addStatus(int bit) {
        extraFlags |= bit;
        int status = bit;
        Arena arena = this;
        switch (status) {
            case 8:
                // pointA is hotspot 2 of the current frame in world coordinates. pointB is the
                // same hotspot read from frame 158 or 139 of the animation set, giving the beam a
                // second origin.
                arena.getHotspot(GameSprite.pointA, 2);
                int frameIndex;
                // Frames 153 to 171 take their second origin from frame 158; all other frames use
                // 139.
                if ((frameIndex = arena.frame) >= 153 && frameIndex <= 0xab) {
                    GameSprite.getFramePoint(arena.animSet, 158, 0, 2, GameSprite.pointB, arena.direction);
                    arena.toWorldPoint(GameSprite.pointB);
                } else {
                    GameSprite.getFramePoint(arena.animSet, 139, 0, 2, GameSprite.pointB, arena.direction);
                    arena.toWorldPoint(GameSprite.pointB);
                }
                Actor target = (Actor) arena.links[0];
                // vars[45] and vars[46] are the step sizes at zero and at full charge that
                // drawBeam interpolates between.
                arena.vars[45] = 15;
                arena.vars[46] = 8;
                // While the charge count vars[30] has not passed its limit vars[31], the spread
                // vars[36] narrows by vars[35] each frame, down to 0, and both beam angles are
                // re-aimed. With resetStats's values, 5376 minus 25 steps of 215 leaves 1, which
                // becomes 0 after the shift by 8, so the spread closes fully at the limit.
                if (arena.vars[30] <= arena.vars[31]) {
                    arena.vars[36] -= arena.vars[35];
                    if (arena.vars[36] <= 0) {
                        arena.vars[36] = 0;
                    }
                    arena.vars[30]++;
                    // Without a target the count is reset right after being raised, so this branch
                    // repeats every frame and the beam never locks.
                    if (target == null) {
                        arena.vars[30] = 0;
                    }
                    if (target == null) {
                        // Angles use a 256-step circle: 128 points left and 0 points right. Both
                        // beam angles are set to the facing direction.
                        if (arena.facesLeft()) {
                            arena.vars[37] = 128;
                        } else {
                            arena.vars[37] = 0;
                        }
                        arena.vars[38] = arena.vars[37];
                    } else {
                        // Both beams aim at a point a quarter of the way down the target's box
                        // from its top, one from each origin.
                        arena.vars[37] = World.angleOf(target.centerX() - GameSprite.pointA[0], (target.bounds[1] + ((target.bounds[3] - target.bounds[1]) >> 2)) - GameSprite.pointA[1]);
                        arena.vars[38] = World.angleOf(target.centerX() - GameSprite.pointB[0], (target.bounds[1] + ((target.bounds[3] - target.bounds[1]) >> 2)) - GameSprite.pointB[1]);
                    }
                    // Without a target the spread bounds use a reach of 120; with a target they
                    // use the distance between the two actors' positions.
                    int range = 120;
                    if (target != null) {
                        range = GameSprite.distance(arena.posX, arena.posY, target.posX, target.posY);
                    }
                    arena.vars[39] = GameSprite.pointA[0];
                    arena.vars[40] = GameSprite.pointA[1];
                    // The spread bounds are the aim angle plus and minus the whole part of
                    // vars[36]: with vars[36] 5376 and angle 0 they are 21 and -21.
                    arena.setSpreadBounds(range, arena.vars[37] + (arena.vars[36] >> 8), arena.vars[37] - (arena.vars[36] >> 8));
                } else if (target == null) {
                    if (arena.facesLeft()) {
                        arena.vars[37] = 128;
                    } else {
                        arena.vars[37] = 0;
                    }
                    arena.vars[38] = arena.vars[37];
                    arena.vars[39] = GameSprite.pointA[0];
                    arena.vars[40] = GameSprite.pointA[1];
                    arena.setSpreadBounds(120, arena.vars[37], arena.vars[37]);
                } else {
                    // Past the limit with a target, both end points sit on the target's aim point
                    // and only the second angle is updated, so the beam stays locked on.
                    arena.vars[39] = GameSprite.pointA[0];
                    arena.vars[40] = GameSprite.pointA[1];
                    arena.vars[41] = arena.vars[43] = target.centerX();
                    arena.vars[42] = arena.vars[44] = target.bounds[1]
                            + ((target.bounds[3] - target.bounds[1]) >> 2);
                    arena.vars[38] = World.angleOf(target.centerX() - GameSprite.pointB[0], (target.bounds[1] + ((target.bounds[3] - target.bounds[1]) >> 2)) - GameSprite.pointB[1]);
                }
                return;

            case 65536:
                return;

            case 131072:
                arena.dirtyFlag = true;
                arena.dashing = true;
                return;

            // Status 256 falls through so it also sets dirtyFlag.
            case 256:
                arena.isDisabled = true;
            case 1048576:
                arena.dirtyFlag = true;
                break;
        }
    }

    /**
     * Sends eventId with argument 0 and this actor as source to every sprite of kind 11 in the
     * sprite list.
     */
    private void broadcastToType(int eventId) {
        for (int index = 0; index < GameSprite.count; index++) {
            GameSprite sprite;
            if ((sprite = GameSprite.sprites[index]).kind == 11) {
                sprite.receiveHit(eventId, 0, this);
            }
        }
    }

    /**
     * Attaching takes GameSprite.attachment into links[1], raises flags 64 and 128 and enters
     * action 19. Detaching clears the link and both flags but leaves the action as it is.
     */
    private void setAttachedSlots(boolean attach) {
        if (attach) {
            links[1] = GameSprite.attachment;
            setFlag(64);
            setFlag(128);
            setAction(19);
        } else {
            links[1] = null;
            clearFlag(64);
            clearFlag(128);
        }
    }

    /**
     * True for actions 106 to 109.
     */
    public final boolean isHitReaction() {
        if (action != 106 && action != 107
                && action != 108
                && action != 109) {
            return false;
        }
        return true;
    }

    /**
     * True for actions 19 to 22, 80 to 82, and 85 and 86.
     */
    public final boolean isActionAnim() {
        if (action != 19 && action != 20
                && action != 21
                && action != 22
                && action != 85
                && action != 86
                && action != 80
                && action != 81
                && action != 82) {
            return false;
        }
        return true;
    }

    /**
     * Adds actions 17 and 18 to the set isActionAnim accepts.
     */
    private boolean isActionOrIdle() {
        if (!isActionAnim() && action != 17
                && action != 18) {
            return false;
        }
        return true;
    }

    /**
     * Enters state 1 action 0, drops the first two links and keeps only the flag bits 0x100000 and
     * 0x200000 (1048576 and 2097152), clearing every other flag.
     */
    final void resetState() {
        setState(1, 0);
        links[1] = null;
        links[0] = null;
        flags &= 0x300000;
    }

    /**
     * Enters state 2 action 61, the fall that updateFrame also uses when ground is lost, with
     * motion stopped and downward acceleration 1024; the horizontal acceleration is kept.
     */
    final void startHitState() {
        setState(2, 61);
        stopMotion();
        setAccel(accelX, 1024);
    }

    /**
     * Like resetState but stops motion first and enters action 19 instead of 0.
     */
    final void resetToIdle() {
        stopMotion();
        setState(1, 19);
        links[1] = null;
        links[0] = null;
        flags &= 0x300000;
    }

    /**
     * Regenerates health after five seconds without a hit. idleTicks grows by the frame time and,
     * once it reaches 5000, heal(4) runs every frame until health is full. This happens outside
     * game mode 2, or in mode 2 only while the world scrolls. A hold or state 14 sets the count
     * back to zero.
     */
    private void updateCooldownTimer() {
        if (leftNeighbor != null) {
            leftNeighbor.update();
        }
        if (World.gameMode != 2 || World.gameMode == 2 && World.isScrolling()) {
            if (hasHoldTimer() || state == 14) {
                idleTicks = 0;
                return;
            }
            if (idleTicks < 5000) {
                idleTicks += World.frameMillis;
            }
            if (idleTicks >= 5000 && getHealth() < getMaxHealth()) {
                heal(4);
            }
        }
    }

    /**
     * With flag 0x1000000 and status 32768 raised this frame, skips gravity for the next frame and
     * reports success.
     */
    private boolean tryRecoil() {
        if (hasFlag(0x1000000) && hasStatus(32768)) {
            Arena arena = this;
            arena.attackPending = true;
            return true;
        }
        return false;
    }

    /**
     * With status 32768 raised this frame and a gauge of 100 or more, drops into the fall state
     * and reports success.
     */
    private boolean tryLunge() {
        if (hasStatus(32768) && gauge >= 100) {
            setState(2, 61);
            return true;
        }
        return false;
    }

    /**
     * Per-frame bookkeeping: hazard collisions, timers, the hand-over of statuses from extraFlags
     * to moveX, the vars[48] meter, the position of the links[9] actor and, while scrolling, the
     * marker and the spawn chain. It must run exactly once per frame, because any status not
     * raised again before the next call is treated as lapsed.
     */
    private void updateFlagsAndTimers() {
        // dashing is cleared before anything else so it only stays true when status 131072 is
        // raised again this frame.
        dashing = false;
        Arena arena = this;
        // Three hazard masks are checked in this order, and only the first that hits sends a
        // damage event (2003, 2051 or 2052) with strength 64 and no source.
        if ((Actor.collide(1048724, arena.bounds, arena) & 0xc0000) != 0) {
            arena.receiveHit(2003, 64, (GameSprite) null);
        } else if ((Actor.collide(1048648, arena.bounds, arena) & 0xc0000) != 0) {
            arena.receiveHit(2051, 64, (GameSprite) null);
        } else if ((Actor.collide(544, arena.bounds, arena) & 0xc0000) != 0) {
            arena.receiveHit(2052, 64, (GameSprite) null);
        }
        if (holdTimer > 0) {
            holdTimer--;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Statuses active last frame but not this one are switched off
        if ((moveX & ~extraFlags) != 0) {
            // Walks the lapsed bits from bit 0 upward. The loop update clears every bit below the
            // current index, so the loop ends once no higher bit is left. For moveX 0x100 and
            // extraFlags 0, bit 8 is found and isDisabled and dirtyFlag are reset.
            int cleared = moveX & ~extraFlags;
            Arena self = this;
            int bit = 0;
            for (; cleared != 0; cleared = cleared >>> bit << bit) {
                if (((cleared >>> bit) & 1) != 0) {
                    switch (1 << bit) {
                        case 256:
                            self.isDisabled = false;
                            self.dirtyFlag = false;
                            break;

                        case 131072:
                            self.dirtyFlag = false;
                            self.dashing = false;
                            break;

                        case 1048576:
                            self.dirtyFlag = false;
                            break;
                    }
                }
                bit++;
            }
        }
        // Last frame's set becomes this frame's previous set, and the live set starts empty for
        // the next round of addStatus calls.
        moveX = extraFlags;
        extraFlags = 0;
        // vars[48] is a meter: it drains by 1 per frame in action 57 and, on reaching 0, enters
        // state 14 action 234; outside actions 55 to 57 it refills by 4 per frame up to 64. reset
        // sets it to 64.
        if (action == 57) {
            vars[48]--;
            if (vars[48] < 0) {
                vars[48] = 0;
                setState(14, 234);
            }
        } else if (action != 56 && action != 55) {
            vars[48] += 4;
            if (vars[48] > 64) {
                vars[48] = 64;
            }
        }
        // The actor in links[9] follows 521 units above this actor's position, at the larger of
        // this actor's depth and Actor.anchor's depth, plus 512.
        if (links[9] != null) {
            if (posZ > Actor.anchor.posZ) {
                links[9].placeAt(posX, posY - 521, posZ + 512);
            } else {
                links[9].placeAt(posX, posY - 521, Actor.anchor.posZ + 512);
            }
        }
        // While scrolling, the marker's charge is cleared whenever the instance has charge. Once
        // the marker's depth falls to scrollLimit it is removed if the instance has charge,
        // otherwise moved back to scrollLimit plus 35840.
        if (World.isScrolling()) {
            if (Actor.marker != null) {
                if (instance.charge > 0) {
                    ((Actor) Actor.marker).charge = 0;
                }
                if (Actor.marker.posZ <= Actor.scrollLimit) {
                    if (instance.charge > 0) {
                        Actor.marker.remove();
                        Actor.marker = null;
                    } else {
                        Actor.marker.posZ = (Actor.scrollLimit + 0x9600) - 2560;
                    }
                }
            }
            // Without flag 0x8000000 on the instance, a kind-32 actor is spawned 0x9600 ahead of
            // the instance's depth when none exists yet, or when the last one is more than
            // spawnInterval behind that point; spawnInterval is set back to 40960 each time.
            if (!instance.hasFlag(0x8000000)) {
                if (Actor.lastSpawned == null) {
                    Actor.lastSpawned = Actor.spawn(
                            32, 0x9800, instance.posZ + 0x9600, 1, 33, 1);
                    Actor.spawnInterval = 40960;
                } else if (instance.posZ + 0x9600
                        - Actor.lastSpawned.posZ > Actor.spawnInterval) {
                    Actor.lastSpawned = Actor.spawn(
                            32, 0x9800, instance.posZ + 0x9600, 1, 33, 1);
                    Actor.spawnInterval = 40960;
                }
            }
        }
    }

    /**
     * Only for state 5: scans tile by tile for ground or tile 24. When rising or still, it starts
     * a tile above the head and moves down toward the feet; when falling, it starts just above the
     * anchor and moves up. With bothEdges a second pass samples the leading edge. The actor is
     * then placed on the found row and, with bothEdges, its box is pulled against the tile column.
     */
    private void adjustVertical(int stateId, boolean bothEdges) {
        updateBounds(0);
        if (stateId == 5) {
            int found = 0;
            int probeX = posX;
            // The start row lies one tile plus one pixel above the head when rising or still, or
            // one tile minus one pixel above the anchor when falling.
            int probeY = deltaY <= 0 ? (bounds[1] - 0xf00) - 256 : posY - 0xf00
                    + 256;
            for (int pass = 0; pass < (bothEdges ? 2 : 1); pass++) {
                if (pass == 1) {
                    probeY = deltaY <= 0 ? (bounds[1] - 0xf00) - 256 : posY - 0xf00
                            + 256;
                    if (facesLeft()) {
                        probeX = bounds[0];
                    } else {
                        probeX = bounds[2];
                    }
                }
                // Each step moves one tile (3840 units) in the scan direction; the end conditions
                // keep the scan within about two tiles.
                for (; deltaY <= 0 ? probeY <= (posY + 0xf00) - 256 : probeY >= (bounds[1] - 0x1e00) + 256; probeY += deltaY <= 0 ? 0xf00
                        : -0xf00) {
                    int tile;
                    if (Actor.isGroundTile(tile = World.tileAt(probeX, probeY))
                            || 24 == tile) {
                        found = 1;
                        break;
                    }
                }

                if (found != 0) {
                    break;
                }
            }

            // posY minus bounds[1] is the distance from the box top to the anchor, so this puts
            // the box top one pixel below the tile boundary snapToTile gives for the probe. If
            // nothing was found, the probe has run one step past its range and that row is used.
            setPosition(probeX, (posY - bounds[1]) + Actor.snapToTile(probeY) + 256);
            if (bothEdges) {
                updateBounds(0);
                if (facesLeft()) {
                    shiftEdge(Actor.snapToTile(posX) + 0xf00 - 256, bounds[2]);
                } else {
                    shiftEdge(Actor.snapToTile(posX), bounds[0]);
                }
            }
        }
        updateBounds(0);
    }

    /**
     * Looks one tile above the box top, just beyond the edge the velocity points toward. A gap
     * tile there starts state 5 action 171, any tile other than 24 or 7 switches to action 147,
     * and only tile 24 or 7 on each moving side, or no horizontal motion at all, returns true.
     */
    private boolean checkFloorAhead() {
        if (velX > 0) {
            int aheadX = bounds[2] + velX - 256;
            int aheadY = bounds[1] - 0xf00;
            int tile;
            if (Actor.isGapTile(tile = World.tileAt(aheadX, aheadY))) {
                setState(5, 171);
                return false;
            }
            if (tile != 24 && tile != 7) {
                setAction(147);
                return false;
            }
        }
        if (velX < 0) {
            int aheadX = bounds[0] + velX + 256;
            int aheadY = bounds[1] - 0xf00;
            int tile;
            if (Actor.isGapTile(tile = World.tileAt(aheadX, aheadY))) {
                setState(5, 171);
                return false;
            }
            if (tile != 24 && tile != 7) {
                setAction(147);
                return false;
            }
        }
        return true;
    }

    /**
     * Samples the tile one tile above the box top at the facing edge and reports any tile number
     * below 9. It always returns false while the world scrolls or when isOnPlatform holds.
     */
    private boolean isHazardBelow() {
        if (World.isScrolling()) {
            return false;
        }
        int tile;
        if (facesRight()) {
            int edgeX = bounds[2];
            int edgeY = bounds[1] - 0xf00;
            tile = World.tileAt(edgeX, edgeY);
        } else {
            int edgeX = bounds[0];
            int edgeY = bounds[1] - 0xf00;
            tile = World.tileAt(edgeX, edgeY);
        }
        boolean flag = tile < 9;
        if (isOnPlatform()) {
            flag = false;
        }
        return flag;
    }

    /**
     * False while rising; otherwise true when the spot one pixel below the feet at the anchor's x
     * is solid.
     */
    private boolean canStepDown() {
        if (velY < 0) {
            return false;
        } else {
            return Actor.isSolidAt(posX, bounds[3] + 256);
        }
    }

    /**
     * Moves one box edge onto a tile boundary, inset by offset. The left edge goes to the first
     * pixel of its tile when that tile is not empty, or to the first pixel of the next tile when
     * it is. The right edge goes to the last pixel of its tile when that tile is not empty, or to
     * the last pixel of the previous tile when it is, in both cases minus offset.
     */
    private void alignToEdge(boolean leftEdge, int offset) {
        if (leftEdge) {
            int edgeX = bounds[0];
            int edgeY = bounds[1];
            if (World.tileAt(edgeX, edgeY) != 0) {
                shiftEdge(Actor.snapToTile(edgeX + 0xf00) - 0xf00 + offset,
                        edgeX);
            } else {
                shiftEdge(Actor.snapToTile(edgeX + 0xf00) + offset, edgeX);
            }
        } else {
            int edgeX = bounds[2];
            int edgeY = bounds[1];
            if (World.tileAt(edgeX, edgeY) == 0) {
                shiftEdge((Actor.snapToTile(edgeX - 0xf00) + 0xf00) - offset
                        - 256, edgeX);
            } else {
                shiftEdge((Actor.snapToTile(edgeX) + 0xf00) - offset - 256, edgeX);
            }
        }
    }

    /**
     * Returns true when there is floor under the predicted feet. It is false while the actor will
     * be moving up. Otherwise, after a fall of a tile or more, it samples every tile from the
     * current feet down to the predicted ones and reports the first solid spot, then finally tests
     * the predicted feet.
     */
    private boolean isPathClear() {
        if (velY + accelY < 0) {
            return false;
        }
        int[] next;
        // x comes from the one-step prediction unless one of the four blocking conditions keeps it
        // at the current x.
        int checkX = (next = snapshotPosition())[0];
        if (hitUpper && velX < 0 || falling
                && velX > 0
                || velX < 0
                && leftBlockTicks >= 9 || velX > 0
                && attackPhase >= 9) {
            checkX = posX;
        }
        boolean far;
        // A fall that covers a tile or more is sampled every 3840 units, so a floor between the
        // two positions is still found.
        if (far = Math.abs(posY - next[1]) >= 0xf00) {
            if (deltaY > 0) {
                for (int stepY = posY + 0xf00; stepY <= next[1]; stepY += 0xf00) {
                    if (Actor.isSolidAt(checkX, (stepY - posY) + bounds[3]
                            + 256)) {
                        return true;
                    }
                }

            }
        }
        return Actor.isSolidAt(checkX, (next[1] - posY) + bounds[3]
                + 256);
    }

    /**
     * Faces the pressed direction first, then plays animation 123 at speed 1792 when the front
     * tile blocks in the facing direction, or animation 122 at speed 768 otherwise; vertical
     * velocity is always set to zero.
     */
    private void turnAndJump() {
        if (GameSprite.leftPressed) {
            faceLeft();
        } else if (GameSprite.rightPressed) {
            faceRight();
        }
        if (facesLeft()) {
            if (Actor.blocksLeft(frontTile)) {
                int animId = 123;
                Arena arena = this;
                arena.playAnimation(animId, -1);
                arena.setVelocity(-1792, 0);
            } else {
                int animId = 122;
                Arena arena = this;
                arena.playAnimation(animId, -1);
                arena.setVelocity(-768, 0);
            }
        } else if (Actor.blocksRight(frontTile)) {
            int animId = 123;
            Arena arena = this;
            arena.playAnimation(animId, -1);
            arena.setVelocity(1792, 0);
        } else {
            int animId = 122;
            Arena arena = this;
            arena.playAnimation(animId, -1);
            arena.setVelocity(768, 0);
        }
    }

    /**
     * True when either bottom corner is on tile 28 and the box is at most one tile (3840 units)
     * tall.
     */
    final boolean isOnPlatform() {
        int leftX = bounds[0];
        int footY = bounds[3];
        if (World.tileAt(leftX, footY) != 28) {
            int rightX = bounds[2];
            int rightFootY = bounds[3];
            if (World.tileAt(rightX, rightFootY) != 28) {
                return false;
            }
        }
        if (bounds[3] - bounds[1] <= 3840) {
            return true;
        } else {
            return false;
        }
    }

    // ---- members moved from Arena.2.java ----
  private void fillPattern( int[] target, int kind, int variant )
  {
    // -86065491 stands for the actor's current action
    int[] out = target == null ? bounds : target;
    // Builds the hitbox for a group and variant, writing into target or, when it is null, into
    // this actor's bounds, which applyBounds then applies. The group selects a set of box sizes
    // and the variant picks one inside it.
    int resolvedKind = kind == -86065491 ? actionGroup : kind;
    int resolvedVariant = variant == -86065491 ? actionId : variant;
    // The box starts as a single point at the frame offset for the current animation frame,
    // mirrored when the actor looks left; each case then grows it around that point.
    GameSprite.resetBox( out );
    int baseX = Offsets.offsetX( this.animationId, this.frameIndex ), baseY = Offsets.offsetY( this.animationId, this.frameIndex );
    if( isLookingLeft() )
    {
      baseX = -baseX;
      baseY = -baseY;
    }
    out[0] = baseX;
    out[1] = baseY;
    out[2] = baseX;
    out[3] = baseY;
    // Default and most cases make a box 12 wide and 43 tall that ends at the anchor point;
    // facingLeft lowers the top by 6.
    switch( resolvedKind )
    {
      default:
        if( facingLeft )
          out[1] += 6;
        out[0] -= 6;
        out[1] -= 43;
        out[2] += 6;
        out[3] = out[3] + 0;
        applyBounds( out );
        return;
      // Group 1 variants: 0 with extended reach and facingLeft clear shifts the box forward (4 to
      // 11); the ground actions 17 to 22, 65, 85, 86 and 198 to 203 use a box 26 tall; 102 shifts
      // forward from 18 to 32; and 97 on animation 201 returns the reset box without applying
      // bounds.
      case 1:
        switch( resolvedVariant )
        {
          case 0:
            if( hasExtendedReach() && !facingLeft )
            {
              out[0] += 4;
              out[1] -= 43;
              out[2] += 11;
              out[3] = out[3] + 0;
              break;
            }
            // otherwise handled like any other variant
          default:
            if( facingLeft )
              out[1] += 6;
            // Variant 97 on animation 201 returns right after resetBox, so applyBounds is not
            // called for it.
            if( resolvedVariant == 97 && this.animationId == 201 )
            {
              GameSprite.resetBox( out );
              return;
            }
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            break;
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
          case 22:
          case 65:
          case 85:
          case 86:
          case 198:
          case 199:
          case 200:
          case 201:
          case 202:
          case 203:
            // The 26-tall box lowers its top by 12 when facingLeft is set, instead of 6.
            if( facingLeft )
              out[1] += 12;
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            break;
          case 102:
            if( facingLeft )
              out[1] += 6;
            out[0] += 18;
            out[1] -= 43;
            out[2] += 32;
            out[3] = out[3] + 0;
            break;
        }
        applyBounds( out );
        return;
      // Group 7 uses a box 18 wide and 58 tall; variant 193 is 75 tall and its bottom is 8 above
      // the anchor.
      case 7:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[1] += 8;
            out[0] -= 9;
            out[1] -= 58;
            out[2] += 9;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 193:
            if( facingLeft )
              out[1] += 8;
            out[0] -= 9;
            out[1] -= 75;
            out[2] += 9;
            out[3] = out[3] + -8;
            applyBounds( out );
            return;
        }
      // Group 12 variant 28 uses the 26-tall box; every other variant uses the standard one.
      case 12:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[1] += 6;
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 28:
            if( facingLeft )
              out[1] += 12;
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      // Group 9 variants 54 and 55 are 22 tall, 56 and 57 extend 7 above and 7 below the anchor,
      // and 130 to 134 hang from the anchor down to 43 below it.
      case 9:
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          case 54:
          case 55:
            out[0] -= 6;
            out[1] -= 22;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 56:
          case 57:
            out[0] -= 6;
            out[1] -= 7;
            out[2] += 6;
            out[3] = out[3] + 7;
            applyBounds( out );
            return;
          case 130:
          case 131:
          case 132:
          case 133:
          case 134:
            out[0] -= 6;
            out[1] = out[1] + 0;
            out[2] += 6;
            out[3] = out[3] + 43;
            applyBounds( out );
            return;
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      // Group 11 variants 221 and 222 span from 7 to 51 below the anchor, and 223 to 225 use the
      // 26-tall box.
      case 11:
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          case 221:
          case 222:
            out[0] -= 6;
            out[1] += 7;
            out[2] += 6;
            out[3] = out[3] + 51;
            applyBounds( out );
            return;
          case 223:
          case 224:
          case 225:
            out[0] -= 6;
            out[1] -= 26;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      // Group 2 variant 61 is 34 tall instead of 43.
      case 2:
        if( facingLeft )
          out[1] += 6;
        switch( resolvedVariant )
        {
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 61:
            out[0] -= 6;
            out[1] -= 34;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
      // Variant 156 lowers the top by an extra 6 when facingLeft is set and by 14 otherwise; 169
      // is 10 wide and hangs 43 below the anchor.
      case 3:
        if( facingLeft )
        {
          out[1] += 6;
          if( resolvedVariant == 156 )
            out[1] += 6;
        }
        else if( resolvedVariant == 156 )
          out[1] += 14;
        switch( resolvedVariant )
        {
          default:
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
          case 169:
            out[0] -= 5;
            out[1] = out[1] + 0;
            out[2] += 5;
            out[3] = out[3] + 43;
            applyBounds( out );
            return;
        }
      // Group 4's default box spans from 16 to 54 below the anchor, and facingLeft raises its
      // bottom by 6; variants 149, 151 and 152 use the standard box.
      case 4:
        switch( resolvedVariant )
        {
          default:
            if( facingLeft )
              out[3] -= 6;
            out[0] -= 6;
            out[1] += 16;
            out[2] += 6;
            out[3] = out[3] + 54;
            applyBounds( out );
            return;
          case 149:
          case 151:
          case 152:
            if( facingLeft )
              out[1] += 6;
            out[0] -= 6;
            out[1] -= 43;
            out[2] += 6;
            out[3] = out[3] + 0;
            applyBounds( out );
            return;
        }
    }
  }

  /**
   * When either speed exceeds 3584 (14 pixels per frame), traces every cell between the previous
   * and current positions and compares each with tile. Slower motion checks the cached neighbour
   * tiles and the tile at the position. sideTile and attackPhase count only while moving on both
   * axes.
   */
  private boolean hasTileOfType( int tile )
  {
    if( this.speedX > 3584 || this.speedY > 3584 )
    {
      // fast movement: check every cell crossed since the previous position
      int[] cells = GameSprite.traceCells( this.prevX >> 8, this.prevY >> 8, this.posX >> 8, this.posY >> 8 );
      for( int n = 1; n <= cells[0]; n++ )
      {
        // traceCells packs each cell as column << 16 | row and stores the count in element 0,
        // which is why the loop runs from 1 to cells[0].
        int col = cells[n] >> 16, row = cells[n] & 0xffff;
        if( Game.tileAtCell( col, row ) == tile )
          return true;
      }
    }
    else
    {
      if( ( this.sideTile == tile || this.attackPhase == tile ) && this.speedX != 0 && this.speedY != 0 || this.headTile == tile || this.centerTile == tile || this.leftTile == tile
          || this.rightTile == tile )
        return true;
      if( Game.tileAt( this.posX, this.posY ) == tile )
        return true;
    }
    return false;
  }

  /**
   * True when the top, centre and bottom of column x are all tile 7.
   */
  private boolean allTilesOfType( int x, int tileType )
  {
    if( Game.tileAt( x, bounds[1] ) == 7 
      && Game.tileAt( x, centerY() ) == 7
        && Game.tileAt( x, bounds[3] ) == 7 )
      return true;
    return false;
  }

  /**
   * True when any of the three columns (left edge, centre, right edge) is tile 7 from top to
   * bottom; updateFrame and resolveJumpAction use it before entering state 7 action 193.
   */
  private boolean hasTypeSevenNearby()
  {
    if( !allTilesOfType( bounds[0], 7 ) && !allTilesOfType( centerX(), 7 )
        && !allTilesOfType( bounds[2], 7 ) )
      return false;
    return true;
  }

  /**
   * Moves the trailing box edge next to the current tile column: looking right, bounds[0] goes to
   * the next tile boundary; otherwise bounds[2] goes one pixel left of the tile boundary at the
   * anchor. Horizontal speed is then zeroed, and refresh recomputes the bounds.
   */
  private void shiftToSide( boolean refresh )
  {
    if( isLookingRight() )
      moveTo( alignToTile( this.posX ) + 3840, bounds[0] );
    else
      moveTo( alignToTile( this.posX ) - 256, bounds[2] );
    setSpeedX( 0 );
    if( refresh )
      refreshBounds();
  }

  /**
   * Checks the tile at the top-left and top-right corners offset by (dx, dy). A corner that is not
   * asked for counts as matching, so asking for neither always returns true and asking for both
   * needs both to match.
   */
  private boolean isTypeAdjacent( int dx, int dy, boolean checkLeft,
      boolean checkRight, int tileType )
  {
    boolean leftMatches = !checkLeft, rightMatches = !checkRight;
    if( checkLeft
        && Game.tileAt( bounds[0] + dx, bounds[1] + dy ) == tileType )
      leftMatches = true;
    if( checkRight
        && Game.tileAt( bounds[2] + dx, bounds[1] + dy ) == tileType )
      rightMatches = true;
    if( leftMatches && rightMatches )
      return true;
    return false;
  }

  /**
   * True when the tile beside the top-left corner, offset by (dx, dy), is tile 0.
   */
  private boolean isLeftBlocked( int dx, int dy )
  {
    return isTypeAdjacent( dx, dy, true, false, 0 );
  }

  /**
   * True when the tile beside the top-right corner, offset by (dx, dy), is tile 0.
   */
  private boolean isRightBlocked( int dx, int dy )
  {
    return isTypeAdjacent( dx, dy, false, true, 0 );
  }

  /**
   * dy is not passed on: the hazard check always sits level with the box top.
   */
  private boolean isLeftHazard( int dx, int dy )
  {
    return isTypeAdjacent( dx, 0, true, false, 5 );
  }

  /**
   * Same as isLeftHazard for the top-right corner; dy is likewise not passed on.
   */
  private boolean isRightHazard( int dx, int dy )
  {
    return isTypeAdjacent( dx, 0, false, true, 5 );
  }

  /**
   * Checks for tile 24 around the actor's head. If the centre tile, the spot 7 units above the top
   * and the spot one tile below that hold no 24, it defers to tryHazardBelow. With 24 on both
   * sides at head height, or while moving with 24 on both sides one tile lower, it enters group 4
   * action 147 and returns true.
   */
  private boolean tryBlockedGap()
  {
    int upperY = bounds[1] - 7, edgeY = bounds[1], lowerY = bounds[1] - 7
        + 15 * 256;
    if( this.centerTile != 24
        && Game.tileAt( this.posX, upperY ) != 24
        && Game.tileAt( this.posX, lowerY ) != 24 )
      return tryHazardBelow();
    // Sides are probed one pixel outside each box edge.
    int leftX = bounds[0] - 256, rightX = bounds[2] + 256;
    boolean leftHit = Game.tileAt( leftX, upperY ) == 24
        || Game.tileAt( leftX, edgeY ) == 24;
    boolean rightHit = Game.tileAt( rightX, upperY ) == 24
        || Game.tileAt( rightX, edgeY ) == 24;
    if( leftHit && rightHit )
    {
      setAction( 4, 147 );
      return true;
    }
    if( moveDir != 0 )
    {
      boolean leftLowerHit = Game.tileAt( leftX, lowerY ) == 24;
      boolean rightLowerHit = Game.tileAt( rightX, lowerY ) == 24;
      if( leftLowerHit && rightLowerHit )
      {
        setAction( 4, 147 );
        return true;
      }
    }
    return tryHazardBelow();
  }

  /**
   * Looks half a tile (1920 units) below the box top for lethal tiles, at the centre and at the
   * leading edge, and after a fall of a tile or more also at every tile step swept since the
   * previous frame; a lethal tile enters state 5 action 180. Otherwise the centre column is
   * checked the same way for harmful tiles, which enter state 5 action 171. Flag 16384 skips both.
   */
  private boolean tryHazardBelow()
  {
    if( hasFlag( 16384 ) )
      return false;
    boolean found = false;
    for( int pass = 0; pass < 2; pass++ )
    {
      // First pass samples at the centre, second at the leading edge; a lethal hit on either
      // pass is kept.
      int x = pass == 0 ? this.posX : isLookingLeft() ? bounds[0] : bounds[2];
      found |= isLethalTile( Game.tileAt( x, bounds[1] + 1920 ) );
      // The sweep runs from the previous box top down to the current one in tile steps, so a
      // hazard crossed within one frame is still found.
      if( Math.abs( this.posY - this.prevY ) >= 3840 && this.speedY > 0 )
        for( int y = this.prevY
            + ( bounds[1] - this.posY ); y <= bounds[1]; y += 3840 )
          if( isLethalTile( Game.tileAt( x, y + 1920 ) ) )
            found = true;
    }
    if( found )
    {
      setAction( 5, 180 );
      return true;
    }
    // The harmful-tile check reuses the same sweep but samples only the centre column.
    found = isHarmfulTile( Game.tileAt( this.posX, bounds[1] + 1920 ) );
    if( Math.abs( this.posY - this.prevY ) >= 3840 && this.speedY > 0 )
      for( int y = this.prevY
          + ( bounds[1] - this.posY ); y <= bounds[1]; y += 3840 )
        if( isHarmfulTile( Game.tileAt( this.posX, y + 1920 ) ) )
          found = true;
    if( found )
    {
      setAction( 5, 171 );
      return true;
    }
    return false;
  }

  /**
   * With flag 524288, true when tile 21 lies one pixel below the feet at the trailing edge or one
   * tile further back.
   */
  private boolean isNearTypeTwentyOne()
  {
    if( !hasFlag( 524288 ) )
      return false;
    int x = isLookingRight() ? bounds[0] : bounds[2];
    int outerX = isLookingRight() ? bounds[0] - 3840 : bounds[2] + 3840;
    if( Game.tileAt( x, bounds[3] + 256 ) == 21 
      || Game.tileAt( outerX, bounds[3] + 256 ) == 21 )
      return true;
    return false;
  }

  /**
   * Looks for a ledge tile in the column just beyond the leading edge and snaps onto it. Tiles 21,
   * 23, 25 and 35 with free space around them place the actor and enter action 163 (tile 25) or
   * 100 or 101. Otherwise a raised tile-20 edge in group 1 can still place the actor. Returns true
   * only when the actor was placed.
   */
  private boolean tryPlaceSpecial()
  {
    // The row of the tile that contains the point half a tile above the top, plus one. For
    // bounds[1] 38400 this is (38400 - 1920) / 3840 + 1 = 9 + 1 = 10.
    int row = ( bounds[1] - 1920 ) / 3840 + 1;
    int col, sideCol, nextCol, farCol;
    // Action 63 probes behind the actor instead of in front.
    boolean toLeft = actionId != 63 ? isLookingLeft() : isLookingRight();
    if( toLeft )
    {
      col = ( bounds[0] - 1920 ) / 3840;
      sideCol = col + 1;
      nextCol = col - 1;
      farCol = col - 2;
    }
    else
    {
      col = ( bounds[2] + 1920 ) / 3840;
      sideCol = col - 1;
      nextCol = col + 1;
      farCol = col + 2;
    }
    boolean raised = false;
    int tile = Game.tileAtCell( col, row );
    // The ground actions 17 to 22 look one row higher.
    if( actionId == 19 || actionId == 20 || actionId == 21 || actionId == 22
        || actionId == 17 || actionId == 18 )
    {
      row--;
      tile = Game.tileAtCell( col, row );
    }
    // A tile below 18 moves the probe one row down and marks it as raised, which the tile-20 path
    // later requires.
    if( tile < 18 )
    {
      row++;
      raised = true;
    }
    tile = Game.tileAtCell( col, row );
    if( tile == 21 || tile == 23 || tile == 25 || tile == 35 )
    {
      // Any solid tile (9 or more) above the ledge, beside it, or in the two rows below on the
      // near side, or a tile of 18 or more above the next column, leaves no room, and nothing is
      // placed.
      if( Game.tileAtCell( col, row - 1 ) >= 9 
        || Game.tileAtCell( sideCol, row ) >= 9 
          || Game.tileAtCell( sideCol, row - 1 ) >= 9 
            || Game.tileAtCell( nextCol,
                row - 1 ) >= 18 
              || Game.tileAtCell( sideCol,
                  row + 1 ) >= 9 
                || Game.tileAtCell( sideCol, row + 2 ) >= 9 )
        return false;
      if( tile == 25 )
      {
        // Tile 25 puts x at the tile edge: the column's right edge when probing left, its left
        // edge otherwise. Column 4 probed to the left gives (4 * 15 + 15) * 256 = 19200.
        if( toLeft )
          setPosX( ( col * 15 + 15 ) * 256 );
        else
          setPosX( col * 15 * 256 );
        setAction( 3, 163 );
      }
      else
      {
        // The other ledge tiles put x 3 pixels inside the column edge, and action 63 picks action
        // 101 instead of 100.
        if( toLeft )
          setPosX( ( col * 15 + 15 - 3 ) * 256 );
        else
          setPosX( ( col * 15 + 3 ) * 256 );
        if( actionId == 63 )
          setAction( 1, 101 );
        else
          setAction( 1, 100 );
      }
      // y becomes the last pixel row above the ledge row: row 10 gives (150 - 1) * 256 = 38144.
      setPosY( ( row * 15 - 1 ) * 256 );
      stopMotion();
      return true;
    }
    // The second chance needs the probe moved down a row, tile 20 there, and group 1.
    if( !raised || tile != 20 || actionGroup != 1 )
      return false;
    int here = Game.tileAtCell( col, row );
    int next = Game.tileAtCell( nextCol, row );
    int far = Game.tileAtCell( farCol, row );
    // Three columns of 20 or more, or one followed by two empty columns, place the actor 6 pixels
    // inside the column; an empty next column enters action 9.
    if( here >= 20 && next >= 20 && far >= 20
        || here >= 20 && next == 0 && far == 0 )
    {
      stopMotion();
      if( toLeft )
        setPosX( ( col * 15 + 15 - 6 ) * 256 );
      else
        setPosX( ( col * 15 + 6 ) * 256 );
      setPosY( ( row * 15 - 1 ) * 256 );
      if( next == 0 )
        setAction( 1, 9 );
      else if( actionId == 63 )
        setAction( 1, 101 );
      else
        setAction( 1, 100 );
      return true;
    }
    // Two solid columns followed by a gap switch to action 10 without placing the actor, so false
    // is still returned.
    if( here >= 20 && next >= 20 && far == 0 )
      setAction( 1, 10 );
    return false;
  }

  /**
   * Only while moving in the facing direction: true when the column beyond the leading edge holds
   * tiles of 20 or more over every row the box spans, with tiles 24 and 29 not counting.
   */
  private boolean canDropLeft()
  {
    if( moveDir < 0 && isLookingLeft() || moveDir > 0 && isLookingRight() )
    {
      int col = moveDir < 0 ? bounds[0] / 3840 - 1 : bounds[2] / 3840 + 1;
      int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840, tile = 0;
      for( int row = topRow; row <= bottomRow; row++ )
      {
        tile = Game.tileAtCell( col, row );
        if( tile < 20 || tile == 24 || tile == 29 )
          return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Same column test as canDropLeft, but taken in the looking direction whatever the motion, and
   * it accepts tile 29.
   */
  private boolean canDropRight()
  {
    int col = isLookingLeft() ? bounds[0] / 3840 - 1 : bounds[2] / 3840 + 1;
    int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840, tile = 0;
    for( int row = topRow; row <= bottomRow; row++ )
    {
      tile = Game.tileAtCell( col, row );
      if( tile < 20 || tile == 24 )
        return false;
    }
    return true;
  }

  /**
   * Only tiles 20 and 29 count.
   */
  private static boolean isSafeTile( int tile )
  {
    if( tile == 20 || tile == 29 )
      return true;
    return false;
  }

  /**
   * For state 3 action 156: requires columns of tile 20 or 29 on both sides of the box over its
   * full height. A box spanning two columns tests the columns just outside it. A box inside one
   * column first tests two to the left and one to the right, then one to the left and two to the
   * right. On success x goes to the left edge of the right column used; on failure nothing moves.
   */
  private boolean tryShiftSidewaysStep()
  {
    int leftCol = bounds[0] / 3840, rightCol = bounds[2] / 3840;
    int topRow = bounds[1] / 3840, bottomRow = bounds[3] / 3840;
    if( leftCol != rightCol )
    {
      for( int row = topRow; row <= bottomRow; row++ )
      {
        if( !isSafeTile( Game.tileAtCell( leftCol - 1, row ) )
            || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
          return false;
      }
    }
    else
    {
      int shiftedLeftCol = leftCol - 1;
      boolean fits = true;
      for( int row = topRow; row <= bottomRow; row++ )
      {
        if( !isSafeTile( Game.tileAtCell( shiftedLeftCol - 1, row ) )
            || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
          fits = false;
        if( !fits )
          break;
      }
      if( !fits )
      {
        shiftedLeftCol++;
        rightCol++;
        for( int row = topRow; row <= bottomRow; row++ )
        {
          if( !isSafeTile( Game.tileAtCell( shiftedLeftCol - 1, row ) )
              || !isSafeTile( Game.tileAtCell( rightCol + 1, row ) ) )
            return false;
        }
      }
    }
    setPosX( rightCol * 15 * 256 );
    return true;
  }

  /**
   * Walks the traced cells from the second one and stops at the first solid tile (9 or more),
   * placing the actor against it. A point tile without alignY puts the anchor in the middle of the
   * cell; otherwise the box edge facing the motion goes just inside the cell side it meets. applyX
   * and applyY choose which coordinates are written. Returns false when no traced cell is solid.
   */
  private boolean tryPlaceOnFirstMatch( int[] cells, boolean alignY,
      boolean applyX, boolean applyY )
  {
    // Cell 1 is the starting cell and is skipped.
    for( int n = 2; n <= cells[0]; n++ )
    {
      int col = cells[n] >> 16, row = cells[n] & 0xffff;
      int tile = Game.tileAtCell( col, row );
      if( tile >= 9 )
      {
        int cellX = col * 15, cellY = row * 15;
        int newX;
        int newY;
        if( isPointTile( tile ) && !alignY )
        {
          newX = cellX + 7;
          newY = cellY + 7;
        }
        else
        {
          // Moving left, the left edge goes 2 pixels inside the cell's right side; otherwise the
          // right edge goes 1 pixel inside its left side. Adding the distance from the edge to the
          // anchor turns the edge position into an anchor position.
          newX = this.speedX < 0 ? cellX + 15 - 2 + ( this.posX - bounds[0] >> 8 )
              : cellX + 1 + ( this.posX - bounds[2] >> 8 );
          if( alignY )
            newY = this.speedY < 0 ? cellY + 15 - 2 + ( this.posY - bounds[1] >> 8 )
                : cellY + 1 + ( this.posY - bounds[3] >> 8 );
          else
            newY = cellY + 1 + ( this.posY - bounds[3] >> 8 );
        }
        if( applyX )
          setPosX( newX << 8 );
        if( applyY )
          setPosY( newY << 8 );
        return true;
      }
    }
    return false;
  }

  /**
   * Neighbour tiles that hasTileOfType compares against.
   */
  private int centerTile, leftTile, rightTile, sideTile;

    // ---- members moved from Arena.3.java ----
    static Arena current;
    /**
     * Created on the first spawnEffect that needs it and reused afterwards for effect 53.
     */
    private Actor effectActor;
    /**
     * Marker shown on the chosen target for character type 3, created on first use in
     * selectTarget.
     */
    private Actor targetMarker;
    /**
     * Tile at the top probe, cached by groundOffset.
     */
    private int tileAbove;
    /**
     * Tile one pixel below the feet, written by both groundOffset and resolveCollisions.
     */
    private int tileBelow;
    /**
     * Highest tile found on the left side by the last resolveCollisions scan.
     */
    private int tileLeft;
    /**
     * Highest tile found on the right side by the last resolveCollisions scan.
     */
    private int tileRight;
    /**
     * Tile one tile left of the feet probe, cached by groundOffset.
     */
    private int tileBelowLeft;
    /**
     * Tile one tile right of the feet probe, cached by groundOffset.
     */
    private int tileBelowRight;
    /**
     * Set by groundOffset: true when moving vertically or standing on a slope, false when both
     * head probes are solid. resolveCollisions reads it to decide whether to lift the actor onto
     * the ground.
     */
    private boolean snapToGround;
    /**
     * Outcome of the last side scan in resolveCollisions.
     */
    private boolean blockedLeft;
    private boolean blockedRight;
    /**
     * When set, groundOffset probes one tile above the box top for the ground actions it lists.
     */
    private boolean extendedTop;
    /**
     * Makes spawnEffect and handleAction return 0 without doing anything.
     */
    private boolean inactive;
    /**
     * Selects per-type rules: the sight cone width in isInSightCone, the candidates and marker in
     * selectTarget, and the plain attack in handleAction (67, 77, 83 or 73 for types 0, 1, 2 and
     * 3).
     */
    int characterType;
    /**
     * With 1, handleAction always attacks with action 74 and selectTarget searches enemies and
     * pickups; only variant 0 takes the tagged sprites from the main list.
     */
    int variant;

    /**
     * Pushes the actor out of walls and onto ground after it has moved. Fast moves of 14 pixels or
     * more first sweep the crossed cells through tryClimb. The feet are then adjusted with
     * groundOffset, both sides are scanned tile row by tile row, and the box is shifted out of a
     * single blocked side. The results are cached in tileBelow, tileLeft, tileRight and the
     * blocked flags.
     */
    private void resolveCollisions(boolean flag) {
        boolean movedX = Math.abs(deltaX) >= 3584 || Math.abs(centerX() - prevX) >= 3584;
        boolean movedY = Math.abs(deltaY) >= 3584 || Math.abs(posY - prevY) >= 3584;

        if (movedX || movedY) {
            // Only a rising actor of category 0 in state 2 sweeps from the box top instead of the
            // anchor.
            boolean rising = movedY && category == 0 && state == 2 && deltaY < 0;
            boolean movingLeft = movedX && deltaX < 0;
            boolean movingRight = movedX && deltaX > 0;
            // A purely sideways move sweeps along the leading edge, at a row one tile minus one
            // pixel above the anchor.
            boolean sideways = (movingLeft || movingRight) && !movedY;

            int fromCol = prevX + centerX() - posX >> 8;
            int toCol = (sideways ? movingLeft ? bounds[0] : bounds[2] : centerX()) >> 8;
            int fromRow = (rising && deltaY < 0 ? prevY + bounds[1] - posY : prevY) >> 8;
            int toRow = (rising && velocityY < 0 ? bounds[1] : posY) >> 8;

            if (sideways) {
                fromRow = prevY - 3840 + 256 >> 8;
                toRow = posY - 3840 + 256 >> 8;
            }
            // If the first sweep did not climb during a purely horizontal move, it retries at
            // centre height or at the box top, whichever holds a solid tile at the current x.
            if (!tryClimb(GameSprite.rect(fromCol, fromRow, toCol, toRow), rising, movedX, movedY) && movedX && !movedY) {
                if (Game.tileAt(posX, centerY()) >= 9) {
                    tryClimb(GameSprite.rect(fromCol, fromRow + (posY - centerY() >> 8), toCol, centerY() >> 8), false, movedX, false);
                } else if (Game.tileAt(posX, bounds[1]) >= 9) {
                    tryClimb(GameSprite.rect(fromCol, fromRow + (bounds[1] - posY >> 8), toCol, bounds[1] >> 8), true, movedX, false);
                }
            }
        }

        int offset = groundOffset();
        int topRow = bounds[1] >> 8;
        boolean leftBlocked = false;
        boolean rightBlocked = false;
        int leftTile = 0;
        int rightTile = 0;
        int above = Game.tileAt(posX, bounds[1] - 256);
        int below = Game.tileAt(posX, bounds[3] + 256);

        // Solid ground below while not rising lifts the actor by the ground offset. Tile 28
        // overhead while not dropping pushes it down to the next 15-pixel row instead. In both
        // cases a vertical speed of zero or less is halved.
        if (snapToGround) {
            if (below >= 9 && velocityY >= 0) {
                setPosY(posY - offset);
                if (velocityY <= 0) {
                    velocityY = velocityY >> 1;
                }
            } else if (above >= 9 && above != 23 && above != 24 && above == 28 && !isDropping()) {
                setPosY(posY + (15 - (topRow - 1) % 15 << 8));
                if (velocityY <= 0) {
                    velocityY = velocityY >> 1;
                }
            }
        }
        updateBounds(0);

        // Probe columns lie one pixel outside each edge; rows run from the top pixel to 7 pixels
        // above the bottom, in steps of 15 pixels (one tile).
        int leftCol = (bounds[0] >> 8) - 1;
        int rightCol = (bounds[2] >> 8) + 1;
        int top = bounds[1] >> 8;
        int bottom = (bounds[3] >> 8) - 7;
        int rightInset = 0;
        int leftInset = 0;
        int row;

        // scan both sides in steps of one tile for a wall
        for (row = top; row <= bottom; row += 15) {
            int tile;

            // Only a tile numbered higher than the best seen so far on that side is examined. To
            // block, it must be solid (9 or more), not passable and not 23 or 24; tile 28 blocks
            // only while not dropping.
            if ((tile = Game.tileAtCell(leftCol, row)) > leftTile) {
                leftTile = tile;
                if (tile >= 9 && !Actor.isPassable(leftTile) && leftTile != 23 && leftTile != 24 && (leftTile == 28 && !isDropping() || leftTile != 28)) {
                    leftBlocked = true;
                }
            }
            if ((tile = Game.tileAtCell(rightCol, row)) > rightTile) {
                rightTile = tile;
                if (tile >= 9 && !Actor.isPassable(rightTile) && rightTile != 23 && rightTile != 24 && (rightTile == 28 && !isDropping() || rightTile != 28)) {
                    rightBlocked = true;
                }
            }
            // Both sides blocked with more rows below resets both sides and continues the scan
            // lower down.
            if (leftBlocked == rightBlocked && leftBlocked && row + 15 <= bottom) {
                rightBlocked = false;
                leftBlocked = false;
                leftTile = 0;
                rightTile = 0;
            }
            // The insets are the distance from each probe column into its tile: rightCol % 15
            // pixels on the right, and the pixels left to the tile's far side on the left.
            // rightCol 47 gives 2 pixels (512 units); leftCol 40 gives 15 - 55 % 15 - 1 = 4
            // pixels.
            if (leftBlocked || rightBlocked) {
                rightInset = rightCol % 15 << 8;
                leftInset = 15 - (leftCol + 15) % 15 - 1 << 8;
                break;
            }
        }

        // wide bodies also check one tile inside the edge they move toward
        if (category == 0 && bounds[2] - bounds[0] >> 8 >= 29) {
            if (!leftBlocked && velocityX < 0) {
                int tile = Game.tileAtCell(leftCol + 15, row - 15);

                leftTile = tile;
                if (tile >= 9 && !Actor.isPassable(leftTile) && leftTile != 23 && leftTile != 24 && (leftTile == 28 && !isDropping() || leftTile != 28)) {
                    leftBlocked = true;
                    leftInset = 15 - (leftCol + 15) % 15 - 1 + 15 << 8;
                }
            }
            if (!rightBlocked && velocityX > 0) {
                int tile = Game.tileAtCell(rightCol - 15, row - 15);

                rightTile = tile;
                if (tile >= 9 && !Actor.isPassable(rightTile) && rightTile != 23 && rightTile != 24 && (rightTile == 28 && !isDropping() || rightTile != 28)) {
                    rightBlocked = true;
                    rightInset = rightCol % 15 + 15 << 8;
                }
            }
            if (leftBlocked && rightBlocked) {
                leftBlocked &= velocityX <= 0;
                rightBlocked &= velocityX >= 0;
            }
        }

        // Outside state 4, a single blocked side moves the actor out by the inset plus one pixel,
        // away from that side. Both or neither blocked leaves x unchanged and clears both flags.
        if (state != 4) {
            if (leftBlocked == rightBlocked) {
                rightBlocked = false;
                leftBlocked = false;
            } else if (velocityX <= 0) {
                if (leftBlocked) {
                    setPosX(posX + leftInset + 256);
                    int newOffset = groundOffset();
                    // After the push the ground offset is read again and applied when snapping is
                    // on and ground was below, so the new x follows slopes.
                    if (snapToGround && below >= 9) {
                        setPosY(posY - newOffset);
                    }
                } else {
                    setPosX(posX - rightInset - 256);
                    int newOffset = groundOffset();
                    if (snapToGround && below >= 9) {
                        setPosY(posY - newOffset);
                    }
                }
            } else if (rightBlocked) {
                setPosX(posX - rightInset - 256);
                int newOffset = groundOffset();
                if (snapToGround && below >= 9) {
                    setPosY(posY - newOffset);
                }
            } else {
                setPosX(posX + leftInset + 256);
                int newOffset = groundOffset();
                if (snapToGround && below >= 9) {
                    setPosY(posY - newOffset);
                }
            }
        }
        updateBounds(0);
        tileBelow = below;
        tileLeft = leftTile;
        tileRight = rightTile;
        blockedLeft = leftBlocked;
        blockedRight = rightBlocked;
    }

    /**
     * Returns in fixed point how deep the feet are in the ground tile below (0 when there is
     * none), corrected for slopes, and caches the tiles around the head and feet. It also sets
     * snapToGround: true when moving vertically or on a slope tile, false when both head probes
     * are solid. Rising in state 2 always gives 0.
     */
    private int groundOffset() {
        updateBounds(0);
        int offset = 0;
        int top = bounds[1];
        // bottom is one pixel below the feet, the point whose tile counts as ground.
        int bottom = bounds[3] + 256;

        // For the ground actions listed, with extendedTop the head probe starts one tile higher.
        if (extendedTop && (action == 19 || action == 20 || action == 21 || action == 22 || action == 198 || action == 199 || action == 200 || action == 202
                || action == 201 || action == 203 || action == 65 || action == 85 || action == 86 || action == 17 || action == 18)) {
            top = bounds[1] - 3840;
        }
        snapToGround = deltaY != 0;

        int x = posX;
        int atTop = Game.tileAt(x, top);
        int belowTop = Game.tileAt(x, top + 3840);
        int atFeet = Game.tileAt(x, bottom);
        int aboveFeet = Game.tileAt(x, bottom - 3840);
        Game.tileAt(x, bottom + 3840);
        int feetLeft = Game.tileAt(x - 3840, bottom);
        int feetRight = Game.tileAt(x + 3840, bottom);

        tileAbove = atTop;
        tileBelow = atFeet;
        tileBelowLeft = feetLeft;
        tileBelowRight = feetRight;
        // Rising in the air state never snaps down, whatever lies below.
        if (state == 2 && velocityY <= 0) {
            return 0;
        }
        // Tile 9 never counts as ground here.
        if (atFeet >= 9 && atFeet != 9) {
            // offset is the pixel depth into the tile: feet at pixel 40 give 40 % 15 = 10.
            offset = bottom % 3840 >> 8;
            if (atTop >= 9 && belowTop >= 9) {
                snapToGround = false;
            } else if (aboveFeet >= 9) {
                offset += 15;
                atFeet = aboveFeet;
            }
            // column is the x position within the tile, 0 to 14.
            int column = (posX >> 8) % 15;

            // slope tiles: height depends on the column inside the tile
            if (atFeet >= 14 && atFeet <= 17) {
                int rise = (posX >> 8) % 15;

                if (atFeet != 14) {
                    if (atFeet == 15) {
                        rise += 15;
                    } else if (atFeet == 16) {
                        rise = 30 - rise;
                    } else if (atFeet == 17) {
                        rise = 15 - rise;
                    }
                }
                offset -= rise >> 1;
                snapToGround = true;
            } else if (atFeet == 12 && velocityY >= 0) {
                offset -= 15 - (15 - column);
                snapToGround = true;
            } else if (atFeet == 13 && velocityY >= 0) {
                offset -= 15 - column;
                snapToGround = true;
            }
        }
        // The pixel offset is shifted back into fixed point for setPosY.
        return offset << 8;
    }

    /**
     * True when the other actor is alive, has flag 8, faces this actor while this actor does not
     * face it, and is within 30 pixels horizontally and 15 vertically; this actor must not be in
     * state 8 or action 107.
     */
    final boolean h(Actor actor) {
        return !actor.isDead() && actor.hasFlag(8) && state != 8 && action != 107 && actor.isFacing(this) && !isFacing(actor) && Math.abs(actor.posX - posX) < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    /**
     * True when the actor is this one's first target during action 90.
     */
    final boolean i(Actor actor) {
        return targets[0] == actor && action == 90;
    }

    /**
     * Alive, flag 128, not in state 1, within 15 pixels on both axes, and this actor not in action
     * 107.
     */
    final boolean j(Actor actor) {
        return !actor.isDead() && actor.hasFlag(128) && actor.state != 1 && action != 107 && Math.abs(actor.posX - posX) < 3840 && Math.abs(actor.posY - posY) < 3840;
    }

    /**
     * Alive, flag 32, facing this actor, within 30 pixels horizontally and 15 vertically, while
     * this actor is in action 169.
     */
    final boolean k(Actor actor) {
        return !actor.isDead() && actor.hasFlag(32) && actor.isFacing(this) && action == 169 && Math.abs(actor.posX - posX) < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    /**
     * Alive with flag 16 and within 45 pixels on both axes while this actor is in action 127.
     */
    final boolean l(Actor actor) {
        return !actor.isDead() && actor.hasFlag(16) && action == 127 && Math.abs(actor.posX - posX) < 11520 && Math.abs(actor.posY - posY) < 11520;
    }

    /**
     * Alive, flag 256, not in state 1, between 0 and 30 pixels to the right (both exclusive) and
     * within 15 pixels vertically.
     */
    final boolean m(Actor actor) {
        return !actor.isDead() && actor.hasFlag(256) && actor.state != 1 && actor.posX - posX > 0 && actor.posX - posX < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    /**
     * Probes terrain with mask 2. When bit 2 comes back, it shows effect 53 thirty pixels beyond
     * the facing edge at centre height and returns 2; otherwise it returns 0.
     */
    private int spawnEffect(int mode) {
        if (inactive) {
            return 0;
        }
        // targets[0] is saved before the probe and written back after it.
        GameSprite target = targets[0];
        int result = probeTerrain(2);

        targets[0] = target;
        if ((result & 2) != 0) {
            int x = bounds[0] - 7680;
            int y = centerY();

            if (facingRight()) {
                x = bounds[2] + 7680;
            }
            if (effectActor == null) {
                effectActor = Actor.createEffect(0, 0, 0);
            }
            effectActor.clearAttributes();
            effectActor.setPosition(x, y);
            effectActor.startEffect(53, -1);
            return 2;
        }
        return 0;
    }

    /**
     * Types other than 3 first reject sprites behind them. The angle to the sprite, on a 256-step
     * circle, must then lie within 42 steps of straight ahead (74 for type 3): around 128 when
     * facing left, and around 0 when facing right after angles above 128 are folded to negative.
     * Facing right, angle 240 becomes -16 and is inside.
     */
    private boolean isInSightCone(GameSprite sprite) {
        if (characterType != 3) {
            if (!(facingLeft() ? posX - sprite.posX >= 0 : posX - sprite.posX <= 0)) {
                return false;
            }
        }
        int angle = Game.angleTo(sprite.posX - posX, sprite.posY - posY);
        int halfWidth;

        if (characterType == 3) {
            halfWidth = 74;
        } else {
            halfWidth = 42;
        }
        if (facingLeft()) {
            return angle >= 128 - halfWidth && angle <= halfWidth + 128;
        }
        int signedAngle = angle > 128 ? angle - 256 : angle;

        return signedAngle >= -halfWidth && signedAngle <= halfWidth;
    }

    /**
     * Arms the beam: a 25-frame charge (vars[30] from 0 to vars[31]), both speeds 3840 for type 2
     * or 7680 otherwise, a spread of 5376 that narrows by 215 per frame, and vars[32] 25, then
     * calls applyFlags(8).
     */
    private void resetStats() {

        vars[31] = 25;
        vars[30] = 0;
        if (characterType == 2) {
            vars[33] = 3840;
            vars[34] = 3840;
        } else {
            vars[33] = 7680;
            vars[34] = 7680;
        }
        vars[35] = 215;
        vars[32] = 25;
        vars[36] = 5376;
        applyFlags(8);
    }

    /**
     * Fires one projectile along the current aim. Speed interpolates from vars[33] to vars[34] by
     * charge progress. Once charged, the aim is turned toward the target's centre. The direction
     * is a random angle inside the spread. A full charge uses projectile flags 524290 instead of
     * 2. Nothing happens while the aim origin is blocked, and only the sound plays while
     * pauseTimer runs.
     */
    private void drawPath(int projectileType) {
        fillAimPoint(GameSprite.aimFrom, 1);
        if (!GameSprite.isBlocked(GameSprite.aimFrom)) {
            int[] from = GameSprite.aimFrom;
            int[] to = GameSprite.aimTo;
            // With vars[33] 3840, vars[34] 7680, vars[31] 25 and vars[30] 10, speed is 3840 + 3840
            // * 10 / 25 = 5376.
            int speed = vars[33] + (vars[34] - vars[33]) * vars[30] / vars[31];

            if (targets[0] != null && vars[30] > vars[31]) {
                Actor target = (Actor) targets[0];
                vars[37] = Game.angleTo(target.centerX() - from[0], target.centerY() - from[1]);
            }
            int minAngle = vars[37] - (vars[36] >> 8);
            int maxAngle = vars[37] + (vars[36] >> 8);

            vars[37] = Game.randomRange(minAngle, maxAngle + 1);
            // x uses the cosine of the angle and y the cosine of a quarter turn minus the angle,
            // which is its sine; fixedToInt then converts each product back.
            to[0] = speed * Game.cos(vars[37]);
            to[0] = Game.fixedToInt(to[0]);
            to[1] = speed * Game.cos(Game.quarterTurn - vars[37]);
            to[1] = Game.fixedToInt(to[1]);
            int flags = 2;

            if (vars[30] >= vars[31]) {
                flags = 524290;
            }
            Game.playSound(33);
            if (GameSprite.pauseTimer == 0) {
                Actor.fireProjectile(GameSprite.aimFrom[0], GameSprite.aimFrom[1], GameSprite.aimTo[0], GameSprite.aimTo[1], 0, projectileType, ticks & 1, flags, false, this);
            }
        }
    }

    /**
     * Decides each frame whether this actor may aim. In the actions its character type allows, it
     * searches the sprite list, then on-screen enemies, pickups and devices inside the sight cone,
     * keeping the candidate nearest its top centre in targets[0]. Otherwise it only hides an idle
     * marker. Type 3 then shows the marker on the chosen target.
     */
    private void selectTarget() {
        boolean flag = variant == 1 && (state == 1 || action == 218) && action != 74;

        switch (characterType) {
            case 1:
            case 2:
                flag |= action == 0 || action == 12 || action == 15 || action == 1 || action == 2 || action == 3 || action == 4 || action == 18 || action == 19 || action == 224 || action == 78 || action == 81 || action == 137 || action == 229;
                break;

            case 3:
                flag |= action == 0 || action == 12 || action == 15 || action == 2 || action == 3 || action == 4 || action == 18 || action == 73;
                break;

            default:
        }

        // Not allowed to aim: an idle marker is restarted with event 2006 and no target unless one
        // of this type's own aim actions is running.
        if (!flag) {
            if (targetMarker != null && targetMarker.isIdle()) {
                boolean flag4 = true;

                if (characterType == 3) {
                    flag4 = action != 73;
                } else if (characterType == 2) {
                    flag4 = action != 83 && action != 84 && action != 85 && action != 86;
                } else if (characterType == 1) {
                    flag4 = action != 77 && action != 78 && action != 79 && action != 80 && action != 81 && action != 82 && action != 136 && action != 137 && action != 138;
                }
                if (flag4) {
                    targetMarker.startEffectOn(2006, -1, (GameSprite) null);
                    targetMarker.activateAll();
                }
            }
            return ;
        } else {
            // Starting from the largest distance lets the first candidate in range win.
            int best = ItemConstants.MAX_DISTANCE;

            targets[0] = null;
            for (int i = 0; i < GameSprite.spriteCount; i++) {
                // Tagged sprites per type: type 3 takes category-16 sprites with prop 19 in action
                // 1 that are idle, type 2 takes category-16 sprites with prop 9 or 11 in action 1,
                // and type 1 takes category-11 sprites with flag 4 that are not in action 8.
                boolean flag2 = characterType == 3 && GameSprite.sprites[i].category == 16 && GameSprite.sprites[i].props[7] == 19 && ((Actor) GameSprite.sprites[i]).action == 1 && GameSprite.sprites[i].isIdle()
                        || characterType == 2 && GameSprite.sprites[i].category == 16 && (GameSprite.sprites[i].props[7] == 9 || GameSprite.sprites[i].props[7] == 11) && ((Actor) GameSprite.sprites[i]).action == 1
                        || characterType == 1 && GameSprite.sprites[i].category == 11 && GameSprite.sprites[i].hasFlag(4) && ((Actor) GameSprite.sprites[i]).action != 8;

                if (flag2 && isInSightCone(GameSprite.sprites[i]) && variant == 0) {
                    Actor actor = (Actor) GameSprite.sprites[i];
                    // Distance runs from the candidate's box centre to this actor's top centre.
                    int k = GameSprite.distance(Actor.centerXOf(actor.bounds), Actor.centerYOf(actor.bounds), Actor.centerXOf(bounds), bounds[1]);

                    if (k < best) {
                        best = k;
                        targets[0] = GameSprite.sprites[i];
                    }
                }
            }

            // Type 2 falls back to category-20 sprites inside its sight cone.
            if (targets[0] == null && characterType == 2) {
                for (int j = 0; j < GameSprite.spriteCount; j++) {
                    if (characterType == 2 && GameSprite.sprites[j].category == 20 && isInSightCone(GameSprite.sprites[j])) {
                        Actor actor = (Actor) GameSprite.sprites[j];
                        int k = GameSprite.distance(Actor.centerXOf(actor.bounds), Actor.centerYOf(actor.bounds), Actor.centerXOf(bounds), bounds[1]);

                        if (k < best) {
                            best = k;
                            targets[0] = GameSprite.sprites[j];
                        }
                    }
                }
            }

            // Types 1 and 3, or variant 1, fall back to on-screen enemies, then pickups, each of
            // which must be closer than the best so far. The isDead and hitPoints checks here are
            // on this actor.
            if (targets[0] == null && (characterType == 3 || characterType == 1 || variant == 1)) {
                Actor enemy;

                // The enemy, pickup and device arrays end at the first null.
                for (int k = 0; (enemy = (Actor) GameSprite.enemies[k]) != null; k++) {
                    int l;

                    if (!isDead() && GameSprite.overlaps(enemy.bounds, Actor.viewBounds) && isInSightCone(enemy)
                            && (l = GameSprite.distance(Actor.centerXOf(enemy.bounds), Actor.centerYOf(enemy.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                        best = l;
                        targets[0] = enemy;
                    }
                }

                Actor pickup;

                for (int i1 = 0; (pickup = (Actor) GameSprite.pickups[i1]) != null; i1++) {
                    int j1;

                    if (hitPoints() > 0 && GameSprite.overlaps(pickup.bounds, Actor.viewBounds) && isInSightCone(pickup)
                            && (j1 = GameSprite.distance(Actor.centerXOf(pickup.bounds), Actor.centerYOf(pickup.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                        best = j1;
                        targets[0] = pickup;
                    }
                }

                // With progress flag 131072, alert level 0 and type 3, devices with prop 6 equal
                // to 6 in action 1 are candidates too, and the leader in action 3 or 4 is taken
                // only when nothing else was found.
                if (Game.hasProgressFlag(131072) && Actor.alertLevel == 0 && characterType == 3) {
                    Actor device;

                    for (int k1 = 0; (device = (Actor) GameSprite.devices[k1]) != null; k1++) {
                        int l1;

                        if (device.props[6] == 6 && device.action == 1 && GameSprite.overlaps(device.bounds, Actor.viewBounds) && isInSightCone(device)
                                && (l1 = GameSprite.distance(Actor.centerXOf(device.bounds), Actor.centerYOf(device.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                            best = l1;
                            targets[0] = device;
                        }
                    }

                    if (targets[0] == null && Actor.leader != null && (Actor.leader.action == 4 || Actor.leader.action == 3) && GameSprite.overlaps(Actor.leader.bounds, Actor.viewBounds) && isInSightCone(Actor.leader)
                            && GameSprite.distance(Actor.centerXOf(Actor.leader.bounds), Actor.centerYOf(Actor.leader.bounds), Actor.centerXOf(bounds), bounds[1]) < best) {
                        targets[0] = Actor.leader;
                    }
                }
            }

            // Type 3 creates its marker on first use with flags 12 and height 220, then restarts
            // it on the chosen target.
            if (targets[0] != null && characterType == 3) {
                if (targetMarker == null) {
                    targetMarker = spawn(102, 15, 23);
                    targetMarker.addFlags(12);
                    targetMarker.setHeight(220);
                }
                targetMarker.clearAttributes();
                targetMarker.startEffectOn(2006, -1, targets[0]);
                return ;
            } else {
                if (targetMarker != null) {
                    targetMarker.activateAll();
                }
                return ;
            }
        }
    }

    /**
     * Turns an attack request into an action. Request bits ask probeTerrain for context moves, and
     * the first returned bit in priority order wins. Some bits only report back and leave the
     * action to the caller. When nothing comes back and bit 1 was requested, the plain attack for
     * the variant or character type is chosen. Returns the winning bit in some cases and 0
     * otherwise.
     */
    final int handleAction(int i) {
        if (inactive) {
            return 0;
        } else {
            // Override flag 16777216 removes bit 262144 from the request.
            if (hasOverrideFlag(16777216)) {
                i &= -262145;
            }
            int j = 0;

            // Types 1 and 2 skip the probe unless bit 4, 16, 32, 64, 128 or 256 is requested, so
            // their plain attack needs no terrain check.
            if ((characterType == 1 || characterType == 2) && (i & 0x20) == 0 && (i & 0x40) == 0 && (i & 4) == 0 && (i & 256) == 0 && (i & 128) == 0 && (i & 16) == 0) {
                ;
            } else {
                j = probeTerrain(i);
            }
            if ((j & 2097152) != 0) {
                return 2097152;
            } else if ((j & 8) != 0) {
                // Bit 8 picks action 88 when the target has flag 512, and 87 otherwise.
                if (targets[0].hasFlag(512)) {
                    setAction(88);
                } else {
                    setAction(87);
                }
                return 8;
            } else {
                if ((j & 64) != 0) {
                    setActionAfter(9, 124);
                } else if ((j & 65536) != 0) {
                    return 65536;
                } else if ((j & 128) != 0) {
                    setAction(203);
                } else if ((j & 2) != 0) {
                    setActionAfter(9, 120);
                    return 2;
                } else if ((j & 32) != 0) {
                    setAction(211);
                } else if ((j & 4) != 0) {
                    setActionAfter(2, 105);
                } else if ((j & 131072) != 0) {
                    setActionAfter(1, 98);
                    return 131072;
                } else if ((j & 16) != 0) {
                    setActionAfter(9, 129);
                } else if ((j & 262144) != 0) {
                    return 262144;
                } else if ((j & 524288) != 0) {
                    return 524288;
                } else if ((j & 256) != 0) {
                    setActionAfter(10, 108);
                    return 256;
                } else if ((j & 1048576) != 0) {
                    setAction(74);
                } else if ((i & 1) != 0) {
                    if (variant == 1) {
                        setAction(74);
                    } else if (characterType == 0) {
                        setAction(67);
                    } else if (characterType == 2) {
                        setAction(83);
                    } else if (characterType == 3) {
                        // Type 3 picks its target before starting action 73, so the entry for 73
                        // can measure the distance to it.
                        selectTarget();
                        setAction(73);
                    } else if (characterType == 1) {
                        setAction(77);
                    }
                }
                return 0;
            }
        }
    }

    // ---- members moved from Arena.4.java ----
    private Entity primaryTarget;
    /**
     * Cleared together with primaryTarget whenever reset runs.
     */
    private Entity secondaryTarget;
    /**
     * Input value that selectIdleAnimation reads to choose between the turn-facing animations.
     */
    private int moveInput;
    /**
     * Read by the 0x40000 request in findTarget: that target only counts when the side this actor
     * faces is not blocked.
     */
    private boolean leftBlocked;
    private boolean rightBlocked;
    private boolean transitionFlag;
    Entity companion;
    /**
     * Set in reset from progress flag 32768. It disables targeting, locks input, hides the weapon
     * HUD and the carry idle, and stops special charges from being earned.
     */
    private boolean cinematicMode;
    /**
     * While set, findTarget returns 0 without touching targets[0].
     */
    private boolean targetingDisabled;
    private boolean stunned;
    boolean inputLocked;
    int stateTimer;
    int stateValue;
    // Horizontal speed per animation frame for the attack actions from 67 on
    private static byte[][] attackMotionTable = {{0}, {0}, {0, 0, 0, 10, -1}, {0, 0, 0, 4, 0, 0, 0, 2, 0},
            {0, 0, 8, 2, 13, 1, 10, 0, 0}, {0, 0, 10, 0, 12, 4, 5, 6, 0}};
    /**
     * Weapon HUD animation drawn at screen position (30, 63); drawWeaponHud replaces parts of its
     * current frame with weapon icons.
     */
    Animation weaponHud;
    /**
     * Index 0 to 3 of the chosen weapon slot, or -1 at the start of a new game until
     * selectNextWeapon runs.
     */
    int selectedWeapon;
    private boolean weaponSwitchRequested = false;
    /**
     * 1 enables the aim cone for request bit 0x100000 in findTarget and the aiming idle animation
     * 238.
     */
    int aimMode;
    /**
     * Charges left for useSpecialCharge.
     */
    int specialCharges;
    /**
     * Charges already granted for collected items, so updateSpecialCharges only adds the
     * difference.
     */
    int chargesEarned;
    boolean specialEnabled;
    /**
     * Per-slot bits: 1 makes the weapon selectable and 2 shows the HUD; unlockWeapon sets both,
     * and reset clears both for locked slots.
     */
    public static byte[] weaponFlags = {3, 3, 3, 3};
    private static int sessionCounter;
    public static boolean hudVisible;
    static int sharedCounter;
    static int sharedTimer;

    /**
     * Fills targets[0] when it is empty. Otherwise mode bit 1 prefers the horizontally nearer
     * candidate, and mode 1 or 3 replaces an incapacitated target with a healthy one. Both tests
     * can apply to the same candidate, in that order.
     */
    private void considerTarget(Entity candidate, int mode) {
        if (targets[0] == null) {
            targets[0] = candidate;
            return;
        }
        if ((mode & 1) != 0 && Math.abs(targets[0].posX - posX) > Math.abs(candidate.posX - posX)) {
            targets[0] = candidate;
        }
        if ((mode & 3) != 0 && ((Entity) targets[0]).isIncapacitated() && !candidate.isIncapacitated()) {
            targets[0] = candidate;
        }
    }

    // Puts the best entity matching the target mask into targets[0] and returns the last matching mask bit
    private int findTarget(int mask) {
        // The search starts from an empty target, so a failed search leaves targets[0] null.
        if (targetingDisabled) {
            return 0;
        }
        targets[0] = null;
        int mode;
        // A request of exactly 2097152 uses mode 1 (nearest only); any other request uses mode 3.
        if (mask == 2097152) {
            mode = 1;
        } else {
            mode = 3;
        }
        // mode is 1 or 3, so the loop visits every active entity and found ends as the bit of the
        // last match.
        int found = 0;
        Entity candidate;
        for (int index = 0; (candidate = (Entity) GameObject.active[index]) != null; index++) {
            // Alive, not kind 35, not in actions 18 or 48, facing this actor, within 60 pixels
            // horizontally and 15 vertically, and at a quarter of its health or less.
            if ((mask & 0x10000) != 0) {
                if (!candidate.isDead() && candidate.kind != 35 && candidate.action != 18 && candidate.action != 48
                        && candidate.isFacing(this)
                        && Math.abs(candidate.posX - posX) < 15360 && Math.abs(candidate.posY - posY) < 3840
                        && candidate.getHealth() <= candidate.getMaxHealth() >> 2) {
                    considerTarget(candidate, mode);
                    found = 65536;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 8) != 0 && isGrabTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 8;
                if (mode == 0) {
                    return found;
                }
            }
            // Alive with flag 64, within 22.5 pixels horizontally and between 22.5 and 60 pixels
            // below this actor.
            if ((mask & 0x40) != 0) {
                if (!candidate.isDead() && candidate.hasFlag(64) && Math.abs(candidate.posX - posX) < 5760
                        && candidate.posY - posY < 15360 && candidate.posY - posY > 5760) {
                    considerTarget(candidate, mode);
                    found = 64;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x80) != 0 && isOverheadTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 128;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 0x20) != 0 && isDashTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 32;
                if (mode == 0) {
                    return found;
                }
            }
            // Alive with flag 4, within 22.5 pixels horizontally and between 22.5 and 45 pixels
            // below.
            if ((mask & 4) != 0) {
                if (!candidate.isDead() && candidate.hasFlag(4) && Math.abs(candidate.posX - posX) < 5760
                        && candidate.posY - posY < 11520 && candidate.posY - posY > 5760) {
                    considerTarget(candidate, mode);
                    found = 4;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            // In action 48 at its charge frame, less than 60 pixels lower (or anywhere higher),
            // with both actors facing each other.
            if ((mask & 0x20000) != 0) {
                if (!candidate.isDead() && candidate.action == 48 && candidate.vars[0] == candidate.chargeFrame
                        && candidate.posY - posY < 15360 && candidate.isFacing(this) && isFacing(candidate)) {
                    considerTarget(candidate, mode);
                    found = 131072;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            // Only with weapon slot 0: alive, flag 2, more than 75 pixels below and within 15
            // pixels horizontally.
            if ((mask & 2) != 0) {
                if (!candidate.isDead() && selectedWeapon == 0 && candidate.hasFlag(2)
                        && candidate.posY - posY > 19200 && Math.abs(candidate.posX - posX) < 3840) {
                    considerTarget(candidate, mode);
                    found = 2;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x10) != 0 && isLowTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 16;
                if (mode == 0) {
                    return found;
                }
            }
            // Alive and not incapacitated, within 75 pixels horizontally and 30 vertically, facing
            // this actor, and the side this actor faces not blocked.
            if ((mask & 0x40000) != 0) {
                if (!candidate.isDead() && !candidate.isIncapacitated() && Math.abs(candidate.posX - posX) < 19200
                        && Math.abs(candidate.posY - posY) < 7680 && candidate.isFacing(this)
                        && (facesLeft() && !leftBlocked || facesRight() && !rightBlocked)) {
                    considerTarget(candidate, mode);
                    found = 262144;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            // Any live entity facing this actor within 30 pixels vertically.
            if ((mask & 0x80000) != 0) {
                if (!candidate.isDead() && candidate.isFacing(this) && Math.abs(candidate.posY - posY) < 7680) {
                    considerTarget(candidate, mode);
                    found = 524288;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x100) != 0 && isThrowTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 256;
                if (mode == 0) {
                    return found;
                }
            }
            // In aim mode 1, a live entity facing this actor whose angle is within 21 steps of
            // straight right (0 to 21 or 234 to 255) when facing right, or between 106 and 149
            // when facing left.
            if ((mask & 0x100000) != 0) {
                boolean inAimCone;
                if (aimMode == 1 && !candidate.isDead() && candidate.isFacing(this)) {
                    int angle = Game.angleOf(candidate.posX - posX, candidate.posY - posY);
                    inAimCone = facesRight() ? !(angle < 234 && angle > 21) : angle >= 106 && angle <= 149;
                } else {
                    inAimCone = false;
                }
                if (inAimCone) {
                    considerTarget(candidate, mode);
                    found = 1048576;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            // Between 45 and 150 pixels away horizontally, within 15 vertically, alive and facing
            // this actor.
            if ((mask & 0x200000) != 0) {
                if (!candidate.isDead() && candidate.isFacing(this) && Math.abs(candidate.posX - posX) < 38400
                        && Math.abs(candidate.posX - posX) > 11520 && Math.abs(candidate.posY - posY) < 3840) {
                    considerTarget(candidate, mode);
                    found = 2097152;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Sends a hit (2001 with strength 94 plus the level index) to every active entity overlapping
     * attack area 1. Returns 2015 if any of them replied 2015, and 0 otherwise, including when the
     * area is empty.
     */
    private int hitEntitiesInArea() {
        computeArea(GameObject.attackArea, 1);
        int[] area = GameObject.attackArea;
        boolean interrupted = false;
        if (GameObject.isEmptyArea(area)) {
            return 0;
        }
        Entity entity;
        for (int index = 0; (entity = (Entity) GameObject.active[index]) != null; index++) {
            if (GameObject.overlaps(entity.bounds, area)) {
                entity.sendMessage(2001, 94 + Game.levelIndex, this);
                if (GameObject.lastReply == 2015) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            return 2015;
        }
        return 0;
    }

    private boolean isEnemyClose() {
        return scanForCloseEnemy(true);
    }

    /**
     * Looks for a healthy entity that faces this actor and that this actor faces, with at most 75
     * pixels between the boxes and within 15 pixels vertically. With flag 131072, the first
     * healthy entity this actor does not face ends the search with false.
     */
    private boolean scanForCloseEnemy(boolean strict) {
        Entity entity;
        for (int index = 0; (entity = (Entity) GameObject.active[index]) != null; index++) {
            if (!entity.isIncapacitated()) {
                if (hasFlag(131072) && !isFacing(entity)) {
                    return false;
                }
                if (entity.isFacing(this) && isFacing(entity)) {
                    // gap is the space between the nearer edges: positive when apart, negative
                    // when the boxes overlap; its absolute value is what is tested.
                    int gap = entity.getCenterX() > getCenterX() ? entity.bounds[0] - bounds[2] : bounds[0] - entity.bounds[2];
                    if (Math.abs(gap) <= 19200 && Game.inRange(posY, entity.posY - 3840, entity.posY + 3840)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any projectile is in a non-zero action; the list ends at the first null.
     */
    private static boolean anyProjectileActive() {
        Entity projectile;
        for (int index = 0; (projectile = (Entity) GameObject.projectiles[index]) != null; index++) {
            if (projectile.action != 0) {
                return true;
            }
        }
        return false;
    }

    private int randomHitReaction() {
        if (targets[0].kind == 3) {
            return 70 + Game.random(0, 3);
        }
        return 71 + Game.random(0, 2);
    }

    /**
     * Stores the top-left corner of aim area 2 in whole pixels in vars[2] and vars[3] and raises
     * flag 2, or clears flag 2 when the area is empty.
     */
    private void updateAimPoint() {
        computeArea(GameObject.aimArea, 2);
        if (!GameObject.isEmptyArea(GameObject.aimArea)) {
            setFlag(2);
            vars[2] = GameObject.aimArea[0] >> 8;
            vars[3] = GameObject.aimArea[1] >> 8;
            return;
        }
        clearFlag(2);
    }

    private void applyClip() {
        Game.setClip(vars[16], vars[17], vars[18], vars[19]);
    }

    /**
     * Adds the step vars[10] to vars[5] and clamps at vars[7]; returns true once the limit is
     * reached. vars[5] 5, step 20 and limit 20 stop at 20 and return true.
     */
    private boolean advanceGrowth() {
        vars[5] += vars[10];
        if (vars[5] >= vars[7]) {
            vars[5] = vars[7];
            return true;
        }
        return false;
    }

    /**
     * Actions 78, 81, 137 and 229 prepare move 158 (for 78) or 139, plus the weapon offset; in a
     * cutscene they enter state 8 instead of setting the move parameter. Action 79 starts move
     * 167, and 82, 138 and 230 start move 148, both resetting the attack step.
     */
    private void startAttackAnimation(int action, int param) {
        switch (action) {
            case 78:
            case 81:
            case 137:
            case 229:
                if (action == 78) {
                    prepareMove(158 + weaponAnimOffset(vars[38]));
                } else {
                    prepareMove(139 + weaponAnimOffset(vars[38]));
                }
                if (GameObject.inCutscene) {
                    enterState(8);
                    return;
                }
                setMoveParam(param);
                return;
            case 79:
                startMove(167 + weaponAnimOffset(vars[38]), param);
                setAttackStep(0);
                return;
            case 82:
            case 138:
            case 230:
                startMove(148 + weaponAnimOffset(vars[38]), param);
                setAttackStep(0);
                break;
            default:
                break;
        }
    }

    /**
     * Places the two beam ends length away from the origin (vars[39], vars[40]) at angleA and
     * angleB and stores them in vars[41] to vars[44]. The second coordinate of each uses the
     * cosine of a quarter turn minus the angle, which is its sine.
     */
    private void computeBeamEnds(int length, int angleA, int angleB) {
        vars[41] = length * Game.cos(angleA);
        vars[42] = length * Game.cos(Game.quarterTurn - angleA);
        vars[41] += vars[39];
        vars[42] += vars[40];
        vars[43] = length * Game.cos(angleB);
        vars[44] = length * Game.cos(Game.quarterTurn - angleB);
        vars[43] += vars[39];
        vars[44] += vars[40];
    }

    /**
     * Draws up to two beams from the origin to each end as a chain of sheet frames in screen
     * space. The spacing of the frames follows the charge, and their size grows along the beam in
     * proportion to the charge still missing. The second beam is skipped when both ends are the
     * same.
     */
    private void drawBeam() {
        SpriteSheet beamSheet = Game.sprites[46];
        int end = 0;
        // The second end is skipped when it coincides with the first
        while (end < 2 && (end != 1 || vars[41] != vars[43] || vars[42] != vars[44])) {
            int startX = vars[39] >> 8;
            int startY = vars[40] >> 8;
            int endX = end == 0 ? vars[41] >> 8 : vars[43] >> 8;
            int endY = end == 0 ? vars[42] >> 8 : vars[44] >> 8;
            // With the values addStatus sets (15 to 8 over 25 frames), elapsed 12 gives a step of
            // 15 + (8 - 15) * 12 / 25 = 15 - 3 = 12. elapsed is capped at the duration, so a step
            // never passes vars[46].
            int duration = vars[31];
            int elapsed = vars[30] > vars[31] ? vars[31] : vars[30];
            int step = vars[45] + (vars[46] - vars[45]) * elapsed / duration;
            int angle = Game.angleOf(endX - startX, endY - startY);
            int stepX = step * Game.cos(angle);
            int stepY = step * Game.cos(Game.quarterTurn - angle);
            int x = startX - Entity.cameraX << 8;
            int y = startY - Entity.cameraY << 8;
            int targetX = endX - Entity.cameraX << 8;
            int targetY = endY - Entity.cameraY << 8;
            // Steps are counted along the longer axis, so the division never uses the smaller
            // component of the step.
            boolean vertical = Math.abs(stepX) < Math.abs(stepY);
            int stepCount = vertical ? (targetY - y) / stepY : (targetX - x) / stepX;
            // No whole step fits, so drawing stops, the second beam included.
            if (stepCount <= 0) {
                return;
            }
            // The size reaches 768 (frame index 3) at the end of the beam at zero charge and stays
            // 0 at full charge. Duration 25, elapsed 0 and 16 steps give 768 * 25 / 25 / 16 = 48
            // per step.
            int sizeStep = 768 * (duration - elapsed) / duration / stepCount;
            int size = 0;
            while (true) {
                int frame = Game.frameCounter % beamSheet.getFrameCount(0);
                Graphics graphics = Game.graphics;
                // Index 3 or more is drawn one lower; since size never passes 768, only frames 0
                // to 2 are used.
                if (size >> 8 >= 3) {
                    beamSheet.drawAnimationFrame(graphics, (size >> 8) - 1, frame, x >> 8, y >> 8, 0, 0, 0);
                } else {
                    beamSheet.drawAnimationFrame(graphics, size >> 8, frame, x >> 8, y >> 8, 0, 0, 0);
                }
                x += stepX;
                y += stepY;
                size += sizeStep;
                // The inner loop ends once the point has passed the end along the chosen axis, and
                // the next end is drawn.
                if (vertical ? stepY > 0 ? y >= targetY : y <= targetY : stepX > 0 ? x >= targetX : x <= targetX) {
                    end++;
                    break;
                }
            }
        }
    }

    /**
     * Sets the horizontal speed for attack actions by indexing attackMotionTable with action minus
     * 67 and the current frame; frames past the end of a row give 0, and the value is negated when
     * facing left. Action 71 at frame 4 gives 13 pixels, which is 3328 units. The action must be
     * 67 to 72, the six rows of the table.
     */
    private void applyAttackMotion() {
        int frame = this.animFrame;
        int speed = 0;
        if (frame < attackMotionTable[action - 67].length) {
            speed = attackMotionTable[action - 67][frame];
        }
        if (facesLeft()) {
            speed = -speed;
        }
        velocityX = speed << 8;
    }

    /**
     * Chooses the standing animation: 238 when aiming, 118 when input points the way the actor
     * faces and 119 when it points against it, otherwise 40 when carrying outside cinematic mode,
     * and 0 in any other case.
     */
    private void selectIdleAnimation() {
        int input = this.moveInput;
        if (aimMode == 1) {
            playAnimation(238, -1);
            return;
        }
        if (Entity.isLeftInput(input)) {
            if (facesRight()) {
                playAnimation(119, -1);
                return;
            }
            if (facesLeft()) {
                playAnimation(118, -1);
                return;
            }
        } else if (Entity.isRightInput(input)) {
            if (facesRight()) {
                playAnimation(118, -1);
                return;
            }
            if (facesLeft()) {
                playAnimation(119, -1);
                return;
            }
        } else {
            if (isCarrying() && !cinematicMode) {
                playAnimation(40, -1);
                return;
            }
            playAnimation(0, -1);
        }
    }

    /**
     * Toggles power mode. It is available only with flag 1048576 and only when the request differs
     * from the current flag 32. Enabling changes the music, raises flag 32, marks the partner,
     * clears flag 524288, tells the world 5000 and restores the saved look. Disabling does the
     * reverse and saves the look. Matching objects then get 5009 or 5010.
     */
    public final void setPowerMode(boolean enable) {
        if (!hasFlag(1048576)) {
            return;
        }
        if (hasFlag(32) && enable || !hasFlag(32) && !enable) {
            return;
        }
        if (enable) {
            Game.changeTrack(-1, -2, false);
            setFlag(32);
            if (GameObject.partner != null) {
                GameObject.partner.addFlags(16);
            }
            if (hasFlag(524288)) {
                clearFlag(524288);
            }
            GameObject.world.sendMessage(5000, 0, this);
            setLook(savedLook);
            setEffect(260);
            Game.playSound(28);
        } else {
            Game.changeTrack(-3, -2, false);
            clearFlag(32);
            GameObject.world.sendMessage(5001, 0, this);
            if (GameObject.partner != null) {
                GameObject.partner.removeFlags(16);
            }
            savedLook = getLook();
        }
        for (int index = 0; index < GameObject.objectCount; index++) {
            GameObject object;
            // Kind-11 objects with flag 1 and kind-3 objects whose data[16] is 5 are told of the
            // change; when enabling, kind-11 objects must also be visible.
            if ((object = GameObject.objects[index]).kind == 11 && object.hasFlag(1) || object.kind == 3 && object.data[16] == 5) {
                if (enable) {
                    if (object.kind == 11 && object.hasFlag(1)) {
                        if (object.isVisible()) {
                            object.sendMessage(5009, 0, this);
                        }
                    } else {
                        object.sendMessage(5009, 0, this);
                    }
                } else {
                    object.sendMessage(5010, 0, this);
                }
            }
        }
    }

    /**
     * Grants one special charge for every four collected items beyond those already counted; mode
     * 7 counts every item in the table. 9 items give 2 earned, so with chargesEarned 1 one charge
     * is added. In cinematic mode or with progress flag 65536 it disables specials instead.
     */
    final void updateSpecialCharges() {
        if (!cinematicMode && !Game.hasProgressFlag(65536)) {
            int collected = Game.collectedCount();
            if (Game.isModeEnabled(7)) {
                collected = ItemTable.items.length;
            }
            int earned;
            // One charge for every four collected items
            if ((earned = collected / 4) > chargesEarned) {
                int gained = earned - chargesEarned;
                chargesEarned += gained;
                specialCharges += gained;
            }
            return;
        }
        specialEnabled = false;
    }

    /**
     * Spends a charge and enters state 1 action 99 when specials are enabled, a charge is left,
     * and the global ready flag is set or force is true.
     */
    private boolean useSpecialCharge(boolean force) {
        if (!GameObject.specialReady && !force || !specialEnabled || specialCharges <= 0) {
            return false;
        }
        specialCharges--;
        setState(1, 99);
        return true;
    }

    /**
     * Sets bits 1 and 2 of the slot whatever flags holds.
     */
    private static void unlockWeapon(int slot, int flags) {
        weaponFlags[slot] |= 3;
    }

    /**
     * True when any of the given bits is set, so 3 means either bit.
     */
    private static boolean hasWeaponFlag(int slot, int flag) {
        if ((weaponFlags[slot] & flag) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasAnyWeapon() {
        if (countWeapons() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts slots with either bit set; there are four slots.
     */
    private int countWeapons() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (hasWeaponFlag(slot, 3)) {
                count++;
            }
        }
        return count;
    }

    /**
     * vars[50] holds the HUD mode; reset sets it to 2.
     */
    private void setHudMode(int mode) {
        vars[50] = mode;
    }

    /**
     * Moves to the next selectable slot and restarts HUD animation 10 at its fixed screen
     * position. The check for an owned weapon comes first because nextWeapon only stops on a slot
     * with bit 1.
     */
    private void selectNextWeapon() {
        if (!hasAnyWeapon()) {
            return;
        }
        selectedWeapon = nextWeapon(selectedWeapon, 0);
        Animation hud = this.weaponHud;
        hud.screenX = 30;
        hud.screenY = 63;
        this.weaponHud.setAnimation(10, 1);
    }

    /**
     * Selects the slot only when its bit 1 is set; a switch is then requested unless that slot was
     * already selected. For a slot without bit 1 the selection stays, but a requested switch is
     * still flagged.
     */
    public final void selectWeapon(int weapon, boolean requestSwitch) {
        if (hasWeaponFlag(weapon, 1)) {
            if (this.selectedWeapon == weapon) {
                requestSwitch = false;
            }
            this.selectedWeapon = weapon;
        }
        if (requestSwitch) {
            weaponSwitchRequested = true;
        }
    }

    /**
     * Returns the slot reached after skip + 1 selectable steps from from, wrapping at 4. From slot
     * 3, with slots 0 and 2 selectable and skip 1, the first step gives 0 and the second gives 2.
     * At least one slot must have bit 1, or the search never ends.
     */
    private int nextWeapon(int from, int skip) {
        while (true) {
            int slot;
            // Skip slots that hold no weapon
            for (slot = (from + 1) % 4; !hasWeaponFlag(slot, 1); slot = (slot + 1) % 4) {}
            if (skip == 0) {
                return slot;
            }
            skip--;
            from = slot;
        }
    }

    /**
     * Walks the parts of the HUD's current frame. Part 34 is drawn as the selected weapon's icon
     * (frame 34 plus slot), and parts 22 to 24 show the next, second-next and third-next weapons
     * when two, three or four are owned. Icons are drawn 5 pixels left and 14 up from the part
     * position.
     */
    private void drawWeaponHud() {
        SpriteSheet sheet = this.weaponHud.sheet;
        int frame = this.weaponHud.getFrame();
        int baseX = this.weaponHud.screenX;
        int baseY = this.weaponHud.screenY;
        int weaponCount = countWeapons();
        for (int part = 0; part < sheet.getPartCount(frame); part++) {
            int partId = sheet.getPartId(frame, part);
            int partX = sheet.getPartX(frame, part);
            int partY = sheet.getPartY(frame, part);
            if (partId == 34) {
                Graphics graphics = Game.graphics;
                sheet.drawFrame(graphics, 34 + this.selectedWeapon, baseX + partX - 5, baseY + partY - 14, 0, 0, 0);
            } else if (partId == 22 && weaponCount >= 2 || partId == 23 && weaponCount >= 3 || partId == 24 && weaponCount == 4) {
                // Part 22 gives skip 0, so nextWeapon returns the weapon that follows the selected
                // one.
                int slot = nextWeapon(this.selectedWeapon, partId - 22);
                Graphics graphics = Game.graphics;
                sheet.drawFrame(graphics, slot + 38, baseX + partX - 5, baseY + partY - 14, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the HUD only outside cinematic mode, when the HUD is visible, the selected weapon has
     * bit 2 and the HUD delay has run out; effect 13 plays with the draw (stream 2 in audio mode
     * 1, 1 otherwise).
     */
    public final void paintWeaponHud() {
        if (cinematicMode) {
            return;
        }
        if (hudVisible && hasWeaponFlag(selectedWeapon, 2) && Game.hudDelay <= 0) {
            weaponHud.update(Game.frameDelta);
            if (hasWeaponFlag(selectedWeapon, 3)) {
                drawWeaponHud();
                Game.playEffect(13, Game.audioMode == 1 ? 2 : 1, 0, 0);
                return;
            }
            drawWeaponHud();
        }
    }

    /**
     * Puts the fighter back to its starting state. Cinematic mode comes from progress flag 32768.
     * Demo mode jumps into state 13 action 240. Otherwise the actor stands in state 1 action 0 and
     * its position becomes the spawn point. mode -1 also restores new-game data. Maximum health
     * then depends on difficulty.
     */
    private void reset(int mode) {
        if (Game.hasProgressFlag(32768)) {
            cinematicMode = true;
        } else {
            cinematicMode = false;
        }
        if (cinematicMode) {
            targetingDisabled = true;
            inputLocked = true;
        } else {
            targetingDisabled = false;
            inputLocked = false;
        }
        stunned = false;
        if (Game.isDemoMode()) {
            setState(13, 240);
            return;
        }
        stopMotion();
        setState(1, 0);
        setFall(0);
        snapToGround();
        // The current position becomes the spawn point.
        spawnX = posX;
        spawnY = posY;
        transitionFlag = false;
        if (headerPanel == null) {
            (headerPanel = new Animation()).setSheet(Game.sprites[18]);
            headerPanel.setAnimation(0, -1);
        }
        if (bubble == null) {
            bubble = new Animation();
        }
        primaryTarget = null;
        secondaryTarget = null;
        specialEnabled = false;
        setComboCount(0);
        // A mode of -1 starts a new game
        if (mode == -1) {
            hitCounter = 0;
            if (Game.hasProgressFlag(128)) {
                setFlag(1048576);
            }
            sessionCounter = 0;
            int slot = 0;
            // Progress bits 8 to 11 map to weapon slots 0 to 3: a set bit unlocks the slot, a
            // clear bit removes both of its bits.
            for (int bit = 8; bit <= 11; bit++) {
                if (Game.hasProgressFlag(1 << bit)) {
                    unlockWeapon(slot, 3);
                } else {
                    weaponFlags[slot] &= ~3;
                }
                slot++;
            }
            if (weaponHud == null) {
                weaponHud = new Animation();
                weaponHud.setSheet(Game.hudSprites[7]);
                Animation hud = weaponHud;
                hud.screenX = 30;
                hud.screenY = 63;
            }
            // HUD animation 9 plays only when a weapon was selected before; setting -1 makes
            // selectNextWeapon start its search at slot 0.
            if (selectedWeapon != -1) {
                weaponHud.setAnimation(9, 1);
            }
            selectedWeapon = -1;
            selectNextWeapon();
            // Progress bits 4096 and 8192 switch features 2 and 1024 on or off.
            if (Game.hasProgressFlag(4096)) {
                GameObject.enableFeature(2);
            } else {
                GameObject.disableFeature(2);
            }
            if (Game.hasProgressFlag(8192)) {
                GameObject.enableFeature(1024);
            } else {
                GameObject.disableFeature(1024);
            }
            Entity.snapCamera();
            // One charge is already counted as earned, so the first extra charge needs 8 collected
            // items.
            specialCharges = 1;
            chargesEarned = 1;
            updateSpecialCharges();
        }
        // Difficulty 1 gives half of 448 plus the bonus (70 percent in demo mode) and refills
        // health; difficulty 2 does the same at 50 percent only for a new game and otherwise keeps
        // health as it was; any other difficulty uses the full value. Bonus 52 on difficulty 1
        // gives 250.
        if (Game.difficulty == 1) {
            if (Game.isDemoMode()) {
                setMaxHealth((448 + Game.healthBonus) * 70 / 100);
            } else {
                setMaxHealth((448 + Game.healthBonus) * 50 / 100);
            }
            setHealth(getMaxHealth());
        } else if (Game.difficulty == 2) {
            if (mode == -1) {
                setMaxHealth((448 + Game.healthBonus) * 50 / 100);
                setHealth(getMaxHealth());
            }
        } else {
            setMaxHealth(448 + Game.healthBonus);
            setHealth(getMaxHealth());
        }
        // The camera is switched to follow mode 3 and centred on its current position so the view
        // starts at the reset actor.
        Entity.camera.setFollowMode(3);
        Entity.camera.refresh();
        Entity.centerCamera(Entity.cameraX, Entity.cameraY);
        Entity.updateCamera();
        vars[48] = 64;
        setHudMode(2);
        aimMode = 0;
        setStance(0);
        setLockTarget(-1);
    }
    /**
     * Head tile checked when entering action 166 for a solid ceiling.
     */
    private int headTile;
    /**
     * Copied to guardPhase by event 0 and used for slope direction when entering action 5 and in
     * the slope jump of actions 6 and 7.
     */
    private int groundTile;
    private int stateCounter;

    /**
     * Dispatches an actor event; event 4 enters the action of the current stage.
     */
    public final void handleEvent(int event, int arg, int extra) {
        // Events below 2000 come from the engine; higher values are commands from other actors.
        switch (event) {
            // Event 0 sets the actor up from scratch and copies groundTile to guardPhase before
            // loading assets and resetting the pool.
            case 0:
                clearAll();
                initVisuals();
                updateFrame();
                guardPhase = groundTile;
                resetInputs();
                loadAssets();
                Actor.pool.setState(0);
                return;

            // Events -1 and -2 start a level, or while paused enter state 13 with action 240 or
            // 242 instead.
            case -1:
                if (Game.isPaused()) {
                    switchState(13, 240);
                    return;
                }
                initLevel(event);
                return;

            case -2:
                if (Game.isPaused()) {
                    switchState(13, 242);
                    return;
                }
                initLevel(event);
                return;

            // Event 1 advances the shared header animation in action 2 and the bubble in action 5
            // with act flag 4096.
            case 1:
                if (actionId == 2) {
                    Arena.headerPanel.play(Game.tick);
                }
                if (actionId == 5 && hasActFlag(4096)) {
                    Arena.bubble.play(Game.tick);
                    return;
                }
                break;

            // Event 2 draws the actor and its overlays: the header, the projectile trail for the
            // listed actions with act flag 8, the stat and viewport hooks, the sprite itself
            // unless act flag 32 is set, a command marker while paused, the meter bar and the
            // bubble.
            case 2: {
                if (kind == 12) {
                    this.posX = this.posX;
                    this.posY = this.posY;
                }
                if (Game.isPaused()) {
                    setHealth(readHealth());
                }
                if (actionId == 2) {
                    Arena.headerPanel.facing = dirBits & 0x3;
                    Animation headerAnim = Arena.headerPanel;
                    int localX = this.posX;
                    int localY = this.posY;
                    int x = localX;
                    Animation unit = headerAnim;
                    headerAnim.posX = x;
                    unit.posY = localY;
                    Arena.headerPanel.update();
                }
                // The listed actions are 137, 81, 78, 229, 86, 83 and 85.
                if (hasActFlag(8) && (actionId == 0x89 || actionId == 0x51 || actionId == 0x4e
                        || actionId == 0xe5 || actionId == 0x56 || actionId == 0x53 || actionId == 0x55)) {
                    drawProjectileTrail();
                }
                if (hasAttribute(2)) {
                    GameSprite sprite = this;
                    Game.applyStats(stats[2], sprite.stats[3], sprite.stats[4], sprite.stats[5]);
                }
                if (hasAttribute(4)) {
                    flushViewport();
                }
                pollFlag(16777216);
                pollFlag(33554432);
                // Flag 1048576 switches the stance off for the duration of the draw, and it is
                // switched back on after drawing.
                if (pollFlag(1048576)) {
                    setStance(false);
                }
                if (!hasActFlag(32)) {
                    if (actionId == 97) {
                        Arena self = this;
                        if (this.variant == 201) {
                            drawAt(GameSprite.disableFlag(Actor.frameBaseX(frame)), this.posY);
                        } else {
                            drawAt(this.posX, this.posY);
                        }
                    } else {
                        drawAt(this.posX, this.posY);
                    }
                }
                int hp;
                if (((hp = readPendingValue()) > 0 || hp != 100) && (Game.gameMode == 3 || Game.gameMode == 6)) {
                    Arena self = this;
                    this.pendingValue = hp;
                }
                // While paused, variant 0 or any unlisted one sends command 0, variant 1 command
                // 1, and variant 2 command 1 with last argument 1, all at the actor's position.
                if (Game.isPaused()) {
                    Arena self = this;
                    switch (this.variant) {
                        case 0:
                            Game.sendCommand(0, 0x4e, this.posX, this.posY, 0);
                            break;
                        case 1:
                            Game.sendCommand(1, 0x4e, this.posX, this.posY, 0);
                            break;
                        case 2:
                            Game.sendCommand(1, 0x4e, this.posX, this.posY, 1);
                            break;
                        default:
                            Game.sendCommand(0, 0x4e, this.posX, this.posY, 0);
                            break;
                    }
                } else {
                    hideFrame();
                }
                Arena self = this;
                // pendingValue holds a value only during this draw and returns to -1 afterwards.
                this.pendingValue = -1;
                if (pollFlag(1048576)) {
                    setStance(true);
                }
                // Flags 16777216 and 33554432 each clear the pending jump, themselves and flag
                // 1048576.
                if (pollFlag(16777216)) {
                    Arena other = this;
                    pendingJump = 0;
                    clearFlags(16777216);
                    clearFlags(1048576);
                }
                if (pollFlag(33554432)) {
                    Arena other = this;
                    pendingJump = 0;
                    clearFlags(33554432);
                    clearFlags(1048576);
                }
                if (pollFlag(524288)) {
                    Arena other = this;
                    pendingJump = 0;
                }
                // When stats[48] is below 64, outside kind 14 and not paused, the meter is drawn:
                // a black frame 32 by 6 with a red fill 30 * stats[48] / 64 wide, at least 1 pixel
                // while any remains. stats[48] 32 gives a fill 15 pixels wide.
                if (stats[48] < 64 && kind != 14 && !Game.isPaused()) {
                    int barX = this.posX - 16;
                    int barY = this.posY - 60 - 3;
                    int barW = 30 * stats[48] / 64;
                    if (stats[48] > 0 && barW == 0) {
                        barW = 1;
                    }
                    Game.canvasGraphics.setColor(0);
                    Game.fillRect(Game.canvasGraphics, barX, barY, 32, 6);
                    Game.canvasGraphics.setColor(0xff0000);
                    Game.fillRect(Game.canvasGraphics, barX + 1, barY + 1, barW, 4);
                }
                if (actionId == 5 && hasActFlag(4096)) {
                    Arena.bubble.facing = dirBits & 0x3;
                    Animation bubbleAnim = Arena.bubble;
                    int localX = this.posX;
                    int localY = this.posY;
                    int x = localX;
                    Animation unit = bubbleAnim;
                    bubbleAnim.posX = x;
                    unit.posY = localY;
                    Arena.bubble.update();
                    return;
                }
                break;
            }

            case 3:
                transitionState(arg, extra);
                return;

            case 4: {
                // Stage 2 entries start from the stored move speed with vertical 1024 before their
                // own setup.
                switch (arg) {
                    case 2:
                        this.setVelocity(this.moveSpeed, 1024);
                        break;
                }
                switch (this.kind) {
                    // Stage 1: clears attribute 8, keeps attribute 16777216 only with flag 32768
                    // (otherwise also zeroing stats[49]), raises flag 2097152, and redirects to
                    // actions 5 or 6 when act flags 16 or 4096, or flag 128, call for them, before
                    // the per-action setup.
                    case 1: {
                        Arena actor = this;
                        actor.removeAttribute(8);
                        if (!actor.hasFlag(32768)) {
                            actor.removeAttribute(16777216);
                            actor.stats[49] = 0;
                        } else {
                            actor.addAttribute(16777216);
                        }
                        actor.addFlags(2097152);
                        if (actor.actionId != 5 && actor.actionId != 101
                                && (actor.hasActFlag(16) || actor.hasActFlag(4096))) {
                            actor.changeState(5);
                            break;
                        }
                        if (actor.hasFlag(128) && actor.actionId != 6 && actor.actionId != 7 && actor.actionId != 8
                                && actor.actionId != 101) {
                            actor.changeState(6);
                            break;
                        }
                        switch (actor.actionId) {
                            case 0: {
                                actor.clearState();
                                actor.chooseAnimation();
                            }
                            break;
                            case 1:
                            case 2: {
                                actor.removeAttribute(67108864);
                                // Walking (1) and running (2) face the pressed direction and set a
                                // forward impulse: 0x700 for walking, 0x300 with attribute 8192,
                                // and 0x8d0 with animation 3 for running. Walking also zeroes the
                                // walk counter stats[28].
                                if (actor.actionId == 1) {
                                    actor.stats[28] = 0;
                                }
                                if (GameSprite.moveRight) {
                                    actor.faceRight();
                                } else if (GameSprite.moveLeft) {
                                    actor.faceLeft();
                                }
                                int animId = 1;
                                int impulseX = 0x700;
                                if (actor.actionId == 2) {
                                    impulseX = 0x8d0;
                                    animId = 3;
                                }
                                if (actor.actionId == 1 && actor.hasAttribute(8192)) {
                                    impulseX = 0x300;
                                }
                                actor.setVelocity(0, 0);
                                actor.setAnimId(animId);
                                actor.setImpulse(impulseX, 0);
                            }
                            break;
                            case 3: {
                                actor.setAnimId(206);
                                actor.setImpulse(1024, 0);
                                actor.stats[28] = 0;
                            }
                            break;
                            case 4: {
                                actor.setAnimId(228);
                                actor.setImpulse(1024, 0);
                                actor.stats[28] = 0;
                            }
                            break;
                            case 5: {
                                actor.restoreStats();
                                // Action 5 restores stats and faces down the slope under the
                                // actor; animation 323 is used with act flag 16 or 4096, and the
                                // bubble is prepared for the 4096 case.
                                if (Actor.isLeftSlope(actor.groundTile)) {
                                    actor.faceLeft();
                                } else {
                                    actor.faceRight();
                                }
                                actor.setVelocity(0, 0);
                                if (!actor.hasActFlag(16)) {
                                    if (actor.hasActFlag(4096)) {
                                        Animation bubbleAnim;
                                        if ((bubbleAnim = Arena.bubble).currentLevel != Game.levelTable[10]) {
                                            Arena.bubble.setLevel(Game.levelTable[10]);
                                            Arena.bubble.setAnim(41, -1);
                                        }
                                        actor.setAnimId(323);
                                    }
                                } else {
                                    actor.setAnimId(323);
                                }
                                actor.setImpulse(0x700, 0);
                            }
                            break;
                            case 6: {
                                actor.setLookAt(0);
                                int tile;
                                // The tile one pixel below the feet, or the tile at the feet when
                                // that one is not flat, decides the animation: facing right on a
                                // left slope or left on a right slope gives 120, otherwise 121.
                                // The offset then shifts the actor by 1 or 6 pixels depending on
                                // slope and facing.
                                if (!Actor.isFlatTile(tile = Actor.tileAt(actor.worldX, actor.coords[3] + 256))) {
                                    tile = Actor.tileAt(actor.worldX, actor.coords[3]);
                                }
                                if (Actor.isLeftSlope(tile) && actor.isFacingRight()
                                        || Actor.isRightSlope(tile) && actor.isFacingLeft()) {
                                    actor.setAnimId(120);
                                } else {
                                    actor.setAnimId(121);
                                }
                                if (Actor.isLeftSlope(tile)) {
                                    if (actor.isFacingRight()) {
                                        actor.setOffset(-1536, 0);
                                    } else {
                                        actor.setOffset(-256, 0);
                                    }
                                } else if (actor.isFacingRight()) {
                                    actor.setOffset(256, 0);
                                } else {
                                    actor.setOffset(1536, 0);
                                }
                            }
                            break;
                            case 7: {
                                actor.idleTurn();
                            }
                            break;
                            case 8: {
                                actor.clearState();
                                actor.playAnim(184, 6);
                            }
                            break;
                            case 9: {
                                if (actor.currentAction() == 2) {
                                    actor.startAction(184, 1, 2);
                                } else {
                                    actor.startAction(184, 1, 1);
                                }
                            }
                            break;
                            case 10: {
                                actor.clearState();
                                actor.setImpulse(2304, 0);
                                actor.clearTargets();
                                actor.startAction(133, 1, 18);
                            }
                            break;
                            case 11: {
                                if (actor.currentAction() == 221) {
                                    actor.snapTo(actor.coords[3]);
                                }
                                actor.playAnim(32, 0);
                                actor.clearState();
                                actor.resetCooldown();
                            }
                            break;
                            case 12: {
                                actor.clearState();
                                // Action 12 plays animation 2 only when frameCount exceeds 5;
                                // otherwise it enters action 0 straight away.
                                if (actor.frameCount > 5) {
                                    actor.playAnim(2, 0);
                                } else {
                                    actor.changeState(0);
                                }
                            }
                            break;
                            case 13: {
                                actor.stats[28] = 0;
                                actor.setVelocity(0, 0);
                                actor.playAnim(21, 1);
                                actor.setImpulse(1792, 0);
                                Game.playSound(16);
                            }
                            break;
                            case 14: {
                                actor.setOffsetY(-256, 0);
                                actor.playAnim(4, 0);
                            }
                            break;
                            case 15: {
                                actor.removeAttribute(8);
                                actor.clearState();
                                if (actor.hasAttribute(33554432)) {
                                    actor.switchState(8, 198);
                                } else if (actor.hasAttribute(128)) {
                                    actor.playAnim(16, 19);
                                } else {
                                    actor.playAnim(16, 0);
                                }
                            }
                            break;
                            case 16: {
                                actor.clearState();
                                actor.playAnim(127, 0);
                            }
                            break;
                            // Action 17 raises attribute 2048, which the down-slide check in
                            // updateFrame reads.
                            case 17: {
                                actor.addAttribute(2048);
                                actor.setCommand(103);
                                Game.playSound(15);
                            }
                            break;
                            case 18: {
                                if (actor.speedX < 0) {
                                    actor.faceLeft();
                                } else {
                                    actor.faceRight();
                                }
                                actor.setVelocity(0, 0);
                                actor.setCommand(22);
                                actor.setImpulse(1792, 0);
                                Game.playSound(16);
                            }
                            break;
                            case 19: {
                                actor.clearState();
                                actor.setAnimId(12);
                            }
                            break;
                            case 20:
                            case 21:
                            case 22: {
                                // Actions 20 to 22 take the facing from the turn keys first and
                                // from the move keys second; 21 and 22 start command 21 with
                                // impulse 1792, and 20 animation 19 with impulse 768.
                                if (GameSprite.turnRight) {
                                    actor.faceRight();
                                } else if (GameSprite.turnLeft) {
                                    actor.faceLeft();
                                } else if (GameSprite.moveRight) {
                                    actor.faceRight();
                                } else if (GameSprite.moveLeft) {
                                    actor.faceLeft();
                                }
                                actor.clearState();
                                if (actor.actionId == 22 || actor.actionId == 21) {
                                    actor.setImpulse(1792, 0);
                                    actor.setCommand(21);
                                    Game.playSound(16);
                                } else {
                                    actor.setImpulse(768, 0);
                                    actor.setAnimId(19);
                                }
                            }
                            break;
                            case 23: {
                                actor.playAnim(10, 19);
                            }
                            break;
                            case 24: {
                                // A height offset of 160 gives the shared instance a timer of 200.
                                if (actor.getHeightOffset() == 160) {
                                    Arena.instance.setTimerValue(200);
                                }
                                actor.clearState();
                                actor.playAnim(13, 0);
                            }
                            break;
                            case 25: {
                                actor.clearState();
                                actor.playAnim(237, 0);
                                actor.attackCooldown = 1;
                            }
                            break;
                            case 26: {
                                actor.clearState();
                                actor.playAnim(241, 0);
                            }
                            break;
                            // Action 37 toggles attribute 1024 each time it is entered, so jumps
                            // alternate between animations 100 and 97.
                            case 37: {
                                if (GameSprite.jumpRight) {
                                    actor.faceRight();
                                } else if (GameSprite.jumpLeft) {
                                    actor.faceLeft();
                                }
                                if (actor.hasAttribute(1024)) {
                                    actor.removeAttribute(1024);
                                } else {
                                    actor.addAttribute(1024);
                                }
                                actor.clearState();
                                actor.startAction(actor.hasAttribute(1024) ? 100 : 97, 2, 38);
                            }
                            break;
                            case 41: {
                                actor.clearState();
                                actor.startAction(14, 2, 32);
                            }
                            break;
                            case 42:
                            case 43: {
                                if (GameSprite.jumpRight) {
                                    actor.faceRight();
                                } else if (GameSprite.jumpLeft) {
                                    actor.faceLeft();
                                }
                                actor.clearState();
                                if (actor.actionId == 43) {
                                    actor.startAction(14, 2, 36);
                                } else {
                                    actor.startAction(14, 2, 33);
                                }
                            }
                            break;
                            case 51: {
                                actor.startAction(112, 8, 198);
                                Game.playSound(43);
                            }
                            break;
                            case 65: {
                                actor.playAnim(52, 19);
                            }
                            break;
                            case 66: {
                                actor.playAnim(229, 0);
                            }
                            break;
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            // Attacks 67 to 75 clear ducking and attribute 1 first, so each hit
                            // starts without a queued follow-up.
                            case 75: {
                                actor.ducking = false;
                                actor.clearState();
                                actor.removeAttribute(1);
                                if (actor.actionId == 75) {
                                    Game.playSound(34);
                                    actor.playAnim(GameSprite.mainSprite.props[13], 0);
                                } else if (actor.actionId == 70) {
                                    actor.playAnim(48, 0);
                                } else if (actor.actionId == 71) {
                                    actor.playAnim(204, 0);
                                } else if (actor.actionId == 72) {
                                    Game.playSound(15);
                                    actor.playAnim(258, 0);
                                } else {
                                    // Actions 67 to 69 map to animations 45 to 47;
                                    // updateFacingOffset then adjusts the position for facing.
                                    actor.playAnim(45 + actor.actionId - 67, 0);
                                    actor.updateFacingOffset();
                                }
                            }
                            break;
                            // Action 73 chooses an aim animation from the distance to the first
                            // target and the facing. With one hit left it uses the 217 to 223 set
                            // and sets the counter to 2; with more it uses 216 to 221 and counts
                            // down by one. Facing right at distance 150 gives 222 with one hit
                            // left and 220 with more; distances outside every band give 217 or
                            // 216.
                            case 73: {
                                actor.clearState();
                                Arena self = actor;
                                int hits = actor.stats[50];
                                int dist = 0;
                                if (actor.targets[0] != null) {
                                    dist = Game.distance(actor.targets[0].worldX - actor.worldX,
                                            actor.targets[0].worldY - actor.worldY);
                                }
                                if (hits <= 1) {
                                    if (actor.isFacingLeft()) {
                                        if (dist > 16 && dist < 48) {
                                            actor.playAnim(219, 0);
                                        } else if (dist >= 48 && dist <= 74) {
                                            actor.playAnim(219, 0);
                                        } else if (dist >= 181 && dist < 208) {
                                            actor.playAnim(223, 0);
                                        } else if (dist >= 208 && dist < 240) {
                                            actor.playAnim(222, 0);
                                        } else {
                                            actor.playAnim(217, 0);
                                        }
                                    } else if (dist >= 54 && dist < 80) {
                                        actor.playAnim(219, 0);
                                    } else if (dist >= 80 && dist < 112) {
                                        actor.playAnim(219, 0);
                                    } else if (dist >= 144 && dist < 176) {
                                        actor.playAnim(222, 0);
                                    } else if (dist >= 176 && dist <= 202) {
                                        actor.playAnim(223, 0);
                                    } else {
                                        actor.playAnim(217, 0);
                                    }
                                    actor.setCounterValue(2);
                                } else {
                                    if (actor.isFacingLeft()) {
                                        if (dist > 16 && dist < 48) {
                                            actor.playAnim(218, 0);
                                        } else if (dist >= 48 && dist <= 74) {
                                            actor.playAnim(218, 0);
                                        } else if (dist >= 181 && dist < 208) {
                                            actor.playAnim(221, 0);
                                        } else if (dist >= 208 && dist < 240) {
                                            actor.playAnim(220, 0);
                                        } else {
                                            actor.playAnim(216, 0);
                                        }
                                    } else if (dist >= 54 && dist < 80) {
                                        actor.playAnim(218, 0);
                                    } else if (dist >= 80 && dist < 112) {
                                        actor.playAnim(218, 0);
                                    } else if (dist >= 144 && dist < 176) {
                                        actor.playAnim(220, 0);
                                    } else if (dist >= 176 && dist <= 202) {
                                        actor.playAnim(221, 0);
                                    } else {
                                        actor.playAnim(216, 0);
                                    }
                                    actor.setCounterValue(hits - 1);
                                }
                                Game.playSound(23);
                            }
                            break;
                            case 74: {
                                actor.clearState();
                                actor.playAnim(240, 0);
                                Game.playSound(23);
                            }
                            break;
                            case 77: {
                                actor.clearState();
                                actor.playAnim(153, 78);
                            }
                            break;
                            case 78: {
                                actor.setAnimId(158);
                                actor.resetStats();
                            }
                            break;
                            case 79: {
                                actor.setAttackAnim(79, 0);
                            }
                            break;
                            case 80: {
                                actor.clearState();
                                actor.playAnim(134, 81);
                            }
                            break;
                            case 81: {
                                actor.setAnimId(143);
                                actor.resetStats();
                            }
                            break;
                            case 82: {
                                actor.setAttackAnim(82, 19);
                            }
                            break;
                            case 83:
                            case 85: {
                                actor.clearState();
                                if (actor.actionId == 85) {
                                    actor.setCommand(312);
                                } else {
                                    actor.setCommand(311);
                                }
                                actor.resetStats();
                            }
                            break;
                            case 84: {
                                actor.playAnim(308, 0);
                                actor.setComboCount(1);
                            }
                            break;
                            case 86: {
                                actor.playAnim(310, 19);
                                actor.setComboCount(1);
                            }
                            break;
                            case 87: {
                                actor.clearState();
                                actor.playAnim(51, 0);
                            }
                            break;
                            case 88: {
                                actor.clearState();
                                actor.playAnim(51, 0);
                            }
                            break;
                            case 89: {
                                actor.removeAttribute(8);
                                actor.playAnim(89, 90);
                            }
                            break;
                            case 90: {
                                actor.setAnimId(90);
                            }
                            break;
                            case 91: {
                                actor.playAnim(91, 0);
                            }
                            break;
                            case 92: {
                                actor.playAnim(91, 0);
                            }
                            break;
                            case 93: {
                                actor.clearState();
                                actor.playAnim(39, 0);
                                actor.setImpulse(0, 0);
                            }
                            break;
                            case 94: {
                                actor.clearState();
                                if (actor.currentAction() != 96) {
                                    actor.stats[47] = 0;
                                }
                                actor.setAnimId(34);
                            }
                            break;
                            case 95: {
                                actor.playAnim(35, 0);
                            }
                            break;
                            case 96: {
                                actor.clearState();
                                actor.setCommand(36);
                            }
                            break;
                            case 97: {
                                actor.clearState();
                                actor.targets[0].sendEvent(2003, -1, actor);
                                if (actor.targets[0].kind == 3) {
                                    if (!actor.targets[0].hasAttribute(32768)) {
                                        if (actor.targets[0].hasAttribute(16384)) {
                                            actor.playAnim(201, 0);
                                            Game.playSound(16);
                                            actor.clearTargets();
                                        } else {
                                            actor.playAnim(38, 0);
                                            Game.playSound(22);
                                        }
                                    } else {
                                        actor.playAnim(257, 0);
                                    }
                                } else if (actor.targets[0].kind == 26) {
                                    if (!actor.targets[0].hasAttribute(32768)) {
                                        actor.playAnim(201, 0);
                                        Game.playSound(16);
                                        actor.clearTargets();
                                    } else {
                                        actor.playAnim(257, 0);
                                    }
                                } else if (actor.targets[0].hasAttribute(16384)) {
                                    actor.playAnim(201, 0);
                                    Game.playSound(16);
                                    actor.clearTargets();
                                } else {
                                    actor.playAnim(257, 0);
                                }
                                actor.targets[0] = null;
                            }
                            break;
                            case 98: {
                                actor.clearState();
                                actor.tmpSpriteTag = -86065491;
                                // Spawns a reward of type 3 * random + 2 a tile behind the actor
                                // and 30 pixels above its top, awards 10 points and clears event
                                // 24. Actions 110 and 112 do the same with events 18 and 15 and 5
                                // and 25 points.
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 24,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(10);
                                Game.clearEvent(24);
                            }
                            break;
                            case 99: {
                                GameSprite.savedCoords[1] = GameSprite.encode(actor.worldY);
                                actor.clearState();
                                actor.resetAttackTimers();
                                actor.setSpreadBounds(13, 10, 0);
                                actor.playAnim(259, 0);
                                Game.playSound(42);
                            }
                            break;
                            case 100:
                            case 101: {
                                int nextAnim;
                                if (actor.actionId == 101) {
                                    actor.stopMovement();
                                }
                                actor.clearTargets();
                                nextAnim = 26;
                                // With flag 2 or in action 101, unless already coming from 169,
                                // 211 or 101, the actor is moved into state 3 action 169 at the
                                // same x, with animation 96 facing right or 73 otherwise, and the
                                // entry stops there.
                                if (actor.hasFlag(2) || actor.actionId == 101) {
                                    if (actor.currentAction() != 169 && actor.currentAction() != 211
                                            && actor.currentAction() != 101) {
                                        int savedZ = actor.worldX;
                                        actor.switchState(3, 169);
                                        actor.setPosX(savedZ);
                                        actor.setFacing(true);
                                        if (actor.isFacingRight()) {
                                            actor.setAnimId(96);
                                        } else {
                                            actor.setAnimId(73);
                                        }
                                        break;
                                    } else {
                                        nextAnim = 94;
                                    }
                                }
                                // Attribute 128 enters animation 26 then action 19; coming from
                                // the listed animations or actions enters nextAnim then action 0;
                                // anything else starts command 115.
                                if (actor.hasAttribute(128)) {
                                    actor.startAction(26, 1, 19);
                                } else if (actor.currentAnimIndex() == 166 || actor.currentAction() == 169
                                        || actor.currentAction() == 167 || actor.currentAction() == 211
                                        || actor.currentAnimIndex() == 2) {
                                    actor.startAction(nextAnim, 1, 0);
                                } else {
                                    actor.setCommand(115);
                                }
                            }
                            break;
                            case 102: {
                                actor.startAction(116, 1, 1);
                            }
                            break;
                            case 103: {
                                actor.removeAttribute(8);
                            }
                            break;
                            case 110: {
                                actor.clearState();
                                actor.setAnimId(0);
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 18,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(5);
                                Game.clearEvent(18);
                            }
                            break;
                            case 111: {
                                actor.playAnim(209, 0);
                            }
                            break;
                            case 112: {
                                actor.clearState();
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 15,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(25);
                                Game.clearEvent(15);
                            }
                            break;
                            case 114: {
                                actor.clearState();
                                actor.playAnim(202, 0);
                            }
                            break;
                            case 115: {
                                actor.setImpulse(2560, 0);
                                actor.playAnim(133, 22);
                            }
                            break;
                        }
                    }
                    break;

                    case 2: {
                        // Stage 2 entries: each action sets its take-off impulse, gravity (768 for
                        // most) and animation, and plays sound 15 on take-off.
                        int nextAction = extra;
                        Arena actor = this;
                        switch (this.actionId) {
                            case 30: {
                                actor.setOffset(0x600, -0xf00);
                                actor.setVelocity(actor.moveSpeed, 768);
                                actor.setAnimId(15);
                            }
                            break;
                            case 31: {
                                actor.setAnimId(9);
                            }
                            break;
                            case 32: {
                                actor.setAnimId(15);
                                actor.setImpulse(0, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 33: {
                                actor.setAnimId(15);
                                actor.setImpulse(3072, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 34: {
                                actor.setPos(actor.coords[3], actor.coords[1]);
                                actor.setAnimId(15);
                                actor.setImpulse(0x600, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 35: {
                                actor.setAnimId(15);
                                actor.setImpulse(0x580, -0x1100);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 36: {
                                actor.setAnimId(6);
                                actor.addAttribute(256);
                                actor.setVelocity(0, 768);
                                actor.setImpulse(3072, -0x1200);
                                Game.playSound(15);
                            }
                            break;
                            case 38: {
                                actor.setAnimId(actor.hasAttribute(1024) ? 101 : 98);
                                // Without attribute 16384, and with no third target or one whose
                                // prop 9 is not 0, the jump rises at -1877 instead of -2816.
                                if (!actor.hasAttribute(16384) && (actor.targets[2] == null || actor.targets[2].props[9] != 0)) {
                                    actor.setImpulse(2816, -1877);
                                    actor.setVelocity(0, 768);
                                } else {
                                    actor.setImpulse(2816, -2816);
                                    actor.setVelocity(0, 768);
                                }
                                Game.playSound(15);
                            }
                            break;
                            case 39: {
                                actor.playAnim(actor.hasAttribute(1024) ? 102 : 99, 61);
                            }
                            break;
                            case 40: {
                                int baseY = actor.coords[1];
                                actor.setPos(actor.worldY, baseY);
                                actor.setAnimId(31);
                                actor.setImpulse(0x700, -0x1100);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 44: {
                                actor.playAnim(68, 45);
                                actor.setImpulse(0, -0xb00);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 45: {
                                actor.setAnimId(69);
                                actor.setPosZ(0);
                            }
                            break;
                            case 47: {
                                actor.setAnimId(231);
                                actor.setImpulse(actor.stats[51], actor.stats[52]);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 58: {
                                actor.clearTargets();
                                // Action 58 sets up a path from stats 13 and 14 to the target's
                                // top centre in whole pixels, with a rise of -15 per frame that
                                // resolveJumpAction applies.
                                actor.handleDirectionInput();
                                {
                                    GameSprite sprite = actor;
                                    Actor target = (Actor) actor.targets[0];
                                    sprite.stats[4] = sprite.stats[13];
                                    sprite.stats[5] = sprite.stats[14];
                                    sprite.stats[16] = sprite.stats[13];
                                    sprite.stats[17] = sprite.stats[14];
                                    sprite.stats[18] = target.getCenterX() >> 8;
                                    sprite.stats[19] = target.coords[1] >> 8;
                                    sprite.stats[24] = -15;
                                }
                                actor.setAnimId(126);
                                actor.setVelocity(0, 2048);
                                actor.addAttribute(2);
                                actor.addAttribute(4);
                            }
                            break;
                            case 59: {
                                actor.addAttribute(8);
                                actor.setAnimId(25);
                                actor.setImpulse(0x780, -0x1500);
                                actor.setVelocity(0, 1536);
                                Game.playSound(15);
                            }
                            break;
                            case 60: {
                                actor.setImpulse(0x900, -0xe00);
                                actor.setVelocity(0, 768);
                                actor.playAnim(25, 167);
                            }
                            break;
                            case 61:
                            case 63: {
                                if (actor.actionId == 63) {
                                    actor.prepareAction();
                                }
                                // nextAction 168 selects animation 9, otherwise 66; stats[27]
                                // records the y the fall started from, which resolveJumpAction
                                // compares on landing.
                                if (nextAction == 168) {
                                    actor.setAnimId(9);
                                } else {
                                    actor.setAnimId(66);
                                }
                                actor.stats[27] = actor.worldY;
                            }
                            break;
                            case 62: {
                                actor.clearState();
                                actor.setVelocity(actor.moveSpeed, 256);
                                actor.setAnimId(331);
                                Game.playSound(29);
                            }
                            break;
                            case 64: {
                                actor.setPosZ(0);
                            }
                            break;
                            case 105: {
                                actor.prepareAction();
                                actor.targets[0].sendEvent(2012, 0, actor);
                                actor.setAnimId(88);
                            }
                            break;
                            case 118: {
                                actor.setAnimId(64);
                                actor.setImpulse(0x900, -0xf00);
                            }
                            break;
                            case 146: {
                                actor.setAnimId(196);
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 153: {
                                actor.setImpulse(0xb00, -0x1200);
                                if (actor.currentAnimIndex() == 6 || actor.currentAnimIndex() == 4) {
                                    actor.setImpulse(0x900, -0x1200);
                                }
                                actor.queueAttack(72, -1);
                            }
                            break;
                            case 166: {
                                actor.setLookAt(-1);
                                Game.setPath(actor.frame, GameSprite.frameBoxX);
                                actor.stopMovement();
                                if (actor.currentAction() != 144 && actor.currentAction() != 180) {
                                    // Action 166 falls at once when the head tile, or the tile one
                                    // tile above the top, is 20 or more and not 24; otherwise it
                                    // leaps with impulse (2304, -4437). Coming from 144 or 180
                                    // always leaps with (0x900, -0x1380).
                                    if (actor.headTile >= 20 && actor.headTile != 24
                                            || Actor.tileAt(actor.worldX, actor.coords[1] - 3840) >= 20
                                               && Actor.tileAt(actor.worldX, actor.coords[1] - 3840) != 24) {
                                        actor.switchState(2, 61);
                                    } else {
                                        actor.setAnimId(25);
                                        actor.setImpulse(2304, -4437);
                                    }
                                } else {
                                    actor.setAnimId(25);
                                    actor.setImpulse(0x900, -0x1380);
                                }
                                actor.setLookAt(-1);
                                Game.setPath(actor.frame, GameSprite.frameBoxY);
                                // The actor is then placed at the path box corner on its facing
                                // side and centred on the box's bottom.
                                if (actor.isFacingLeft()) {
                                    actor.placeAt(GameSprite.frameBoxX[0], GameSprite.frameBoxY[0]);
                                } else {
                                    actor.placeAt(GameSprite.frameBoxX[2], GameSprite.frameBoxY[2]);
                                }
                                actor.setPos(GameSprite.frameBoxX[3] + actor.width / 2, GameSprite.frameBoxY[3]);
                            }
                            break;
                            case 167: {
                                actor.playAnim(65, 61);
                            }
                            break;
                            case 168: {
                                actor.playAnim(7, 61);
                            }
                            break;
                            case 170: {
                                actor.setAnimId(80);
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 172:
                            case 175:
                            case 184: {
                                if (actor.actionId == 184) {
                                    actor.setAnimId(189);
                                    Game.playSound(15);
                                } else {
                                    actor.setAnimId(80);
                                }
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 179: {
                                actor.stats[27] = actor.worldY;
                                actor.setAnimId(85);
                                actor.setImpulse(0x900, -0xd00);
                            }
                            break;
                        }
                    }
                    break;

                    case 3: {
                        Arena actor = this;
                        // Stage 3 entries clear attribute 8 first.
                        actor.removeAttribute(8);
                        switch (actor.actionId) {
                            case 156: {
                                actor.setAnimId(20);
                                actor.setVelocity(0, 0);
                                actor.setOffset(0, 0x900);
                            }
                            break;
                            case 157: {
                                actor.clearState();
                                actor.setAnimId(17);
                            }
                            break;
                            case 158: {
                                if (actor.isFacingLeft()) {
                                    // Action 158 puts the leading edge on the tile boundary before
                                    // its offset of -2560 and a slow fall of 256.
                                    actor.placeAt(Actor.alignX(actor.coords[2]) + 3840 - 256, actor.coords[2]);
                                } else {
                                    actor.placeAt(Actor.alignX(actor.coords[0]), actor.coords[0]);
                                }
                                actor.setAnimId(23);
                                actor.setOffset(0, -2560);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 159: {
                                actor.setOffset(0, 0);
                                actor.setVelocity(0, 256);
                                actor.startAction(24, 2, 61);
                            }
                            break;
                            case 160:
                            case 161: {
                                actor.clearState();
                                actor.startAction(57, 2, 166);
                                Game.playSound(15);
                            }
                            break;
                            case 163: {
                                actor.clearTargets();
                                actor.startAction(56, 2, 61);
                                Game.playSound(15);
                            }
                            break;
                            case 164: {
                                actor.startAction(24, 2, 61);
                                actor.clearState();
                                // Action 164 places the trailing edge on the tile boundary behind
                                // it and then offsets by 0x100.
                                actor.setLookAt(0);
                                {
                                    int leftEdge = actor.coords[0];
                                    int rightEdge = actor.coords[2];
                                    if (actor.isFacingRight()) {
                                        actor.placeAt(Actor.alignX(leftEdge), leftEdge);
                                    } else {
                                        actor.placeAt(Actor.alignX(rightEdge + 3840), rightEdge);
                                    }
                                    actor.setOffset(0, 0x100);
                                }
                            }
                            break;
                            case 165: {
                                actor.clearState();
                                actor.setAnimId(203);
                                actor.clearTargets();
                            }
                            break;
                            case 211: {
                                actor.startAction(93, 1, 100);
                                actor.targets[0].sendEvent(2007, 0, actor);
                            }
                            break;
                        }
                    }
                    break;

                    // Stages 4 and 5 pass arg on to optimizeStores and simplifyLoadStore, which
                    // can use it to tell where the entry came from.
                    case 4:
                        this.optimizeStores(arg);
                        break;
                    case 5:
                        this.simplifyLoadStore(arg);
                        break;
                    case 6: {
                        Arena actor = this;
                        switch (this.actionId) {
                            case 187: {
                                actor.startAction(78, 6, 188);
                                actor.clearTargets();
                                break;
                            }
                            case 188: {
                                actor.clearState();
                                actor.setAnimId(74);
                                // Action 188 uses animation 83 instead of 74 when the tile half a
                                // tile behind the trailing edge is empty and the tile at the
                                // leading edge is passable.
                                if (actor.isFacingLeft()
                                        && Actor.tileAt(actor.coords[2] + 0x780, actor.getCenterY()) == 0
                                        && Actor.isPassable(Actor.tileAt(actor.coords[0], actor.getCenterY()))) {
                                    actor.setAnimId(83);
                                } else if (actor.isFacingRight()
                                        && Actor.tileAt(actor.coords[0] - 0x780, actor.getCenterY()) == 0
                                        && Actor.isPassable(Actor.tileAt(actor.coords[2], actor.getCenterY()))) {
                                    actor.setAnimId(83);
                                }
                                actor.setLookAt(0);
                                break;
                            }
                            case 189: {
                                actor.setAnimId(58);
                                break;
                            }
                            case 190: {
                                actor.setAnimId(58);
                                break;
                            }
                            case 191: {
                                if (actor.currentAction() == 188) {
                                    actor.setAnimId(76);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    break;

                    case 7:
                        this.enterStage7();
                        break;
                    case 8:
                        this.enterStage8();
                        break;
                    case 9:
                        this.enterStage9();
                        break;
                    case 10:
                        this.enterStage10();
                        break;
                    case 11:
                        this.enterStage11();
                        break;
                    case 12:
                        this.enterStage12();
                        break;
                    case 13:
                        this.enterStage13();
                        break;
                    case 14:
                        this.enterStage14();
                        break;
                }
                return;
            }

            // Event 5 recomputes the box for the current group and action.
            case 5:
                loadPattern(null, -86065491, -86065491);
                return;

            default:
                if (event >= 2000) {
                    dispatchCommand(event);
                }
                break;
        }
    }
    private boolean powerUpActive;

    /**
     * Dispatch a game event to the matching handler.
     */
    private void handleCommand(int command) {
        // Commands from other actors, carried in GameSprite.eventSource and eventArg. Damage
        // commands are filtered by the cooldown, and most others force a specific state and
        // action.
        switch (command) {
            case 2001:
            case 2003:
            case 2010:
            case 2023:
            case 2039:
            case 2051:
            case 2052: {
                // Damage commands land only when the 16-frame cooldown is over, unless the source
                // is a type-26 actor in action 7 or a type-30 actor in action 48.
                if (this.cooldown <= 0 ||
                        (GameSprite.eventSource != null && GameSprite.eventSource.type == 26 && ((Actor) GameSprite.eventSource).action == 7) ||
                        (GameSprite.eventSource != null && GameSprite.eventSource.type == 30 && ((Actor) GameSprite.eventSource).action == 48)) {
                    boolean b;
                    // State 14 and the listed actions ignore the hit; any other state and action
                    // takes it.
                    switch (this.state) {
                        default:
                        switch (this.action) {
                            default:
                                b = true;
                                break;
                            case 58:
                            case 70:
                            case 71:
                            case 72:
                            case 88:
                            case 92:
                            case 97:
                            case 99:
                            case 120:
                            case 121:
                            case 16:
                            case 21:
                            case 22:
                            case 219:
                            case 220:
                                b = false;
                                break;
                        }
                        break;
                        case 14:
                        b = false;
                        break;
                    }
                    if (b) {
                        // Off the ground (outside state 11), or in action 66 or 98, the hit goes
                        // through resetCooldown, which applies the damage; otherwise the actor
                        // enters state 1 action 11 instead.
                        if (!this.isOnGround() && this.state != 11 || this.action == 66 || this.action == 98) {
                            this.resetCooldown();
                        }
                        else {
                            this.changeState(1, 11);
                        }
                        // Sound 41 when facingLeft is set; otherwise 31 for command 2003 and 21
                        // for the rest. No sound plays while the instance is in state 14.
                        if (Arena.instance.state != 14) {
                            if (command == 2003) {
                                Game.playSound(this.facingLeft ? 41 : 31);
                            }
                            else {
                                Game.playSound(this.facingLeft ? 41 : 21);
                            }
                        }
                    }
                }
                if (command != 2023 && command != 2010 && this.mode != 3 && state == 1 && state == 10) {
                    if (this.mode != 0) {
                        this.attackQueued = true;
                    }
                    this.setMode(0, false);
                    return;
                }
                return;
            }
            case 2045:
            case 2002:
            case 2049:
            case 2056: {
                // The second group of hits always applies damage through resetCooldown once the
                // cooldown is over; 2002 plays its sound only outside state 14, and the others
                // always play theirs.
                if (this.cooldown <= 0) {
                    this.resetCooldown();
                    if (command == 2002) {
                        if (Arena.instance.state != 14) {
                            Game.playSound(this.facingLeft ? 41 : 31);
                        }
                    } else {
                        Game.playSound(this.facingLeft ? 41 : 21);
                        return;
                    }
                    break;
                }
                break;
            }
            case 2008: {
                changeState(2, 61);
                return;
            }
            // 2066 raises status 2097152 and falls through to 2009, which raises status 2 as well.
            case 2066: {
                this.addStatus(2097152);
            }
            case 2009: {
                addStatus(2);
                return;
            }
            case 2004: {
                this.changeState(9, 116);
                return;
            }
            case 2005: {
                this.changeState(9, 119);
                return;
            }
            case 2006: {
                this.changeState(2, 40);
                return;
            }
            case 2007: {
                // An up-diagonal key, with status 4 not raised this frame, turns and jumps with
                // action 60 and sets input mode 1; a plain side key only turns and sets input mode
                // 0.
                if ((GameSprite.upLeftPressed || GameSprite.upLeftHeld) && !this.hasStatus(4)) {
                    Game.playSound(15);
                    this.faceLeft();
                    this.changeState(2, 60);
                    GameSprite.inputMode = 1;
                    return;
                }
                if ((GameSprite.upRightPressed || GameSprite.upRightHeld) && !this.hasStatus(4)) {
                    Game.playSound(15);
                    this.faceRight();
                    this.changeState(2, 60);
                    GameSprite.inputMode = 1;
                    return;
                }
                if (GameSprite.leftPressed || GameSprite.leftHeld) {
                    this.faceLeft();
                    GameSprite.inputMode = 0;
                    return;
                }
                if (GameSprite.rightPressed || GameSprite.rightHeld) {
                    this.faceRight();
                    GameSprite.inputMode = 0;
                    return;
                }
                return;
            }
            case 2011: {
                this.changeState(1, 94);
                return;
            }
            case 2012: {
                this.changeState(1, 96);
                return;
            }
            case 2013: {
                this.changeState(1, 97);
                return;
            }
            case 2014: {
                this.changeState(9, 127);
                return;
            }
            // 2015 ends any fall, stands the actor in action 0 and resets its physics.
            case 2015: {
                this.setFallState(0);
                this.changeState(1, 0);
                resetPhysics();
                return;
            }
            case 2016: {
                this.setStance(GameSprite.eventArg == 1);
                return;
            }
            // 2017 grabs the source: action 140 when it has flag 4, otherwise 139, keeping it in
            // links[2] and moving to its position.
            case 2017: {
                if (GameSprite.eventSource.hasFlag(4)) {
                    this.changeState(9, 140);
                } else {
                    this.changeState(9, 139);
                }
                this.links[2] = GameSprite.eventSource;
                this.moveTo(GameSprite.eventSource.posX, GameSprite.eventSource.posY);
                return;
            }
            case 2018: {
                this.changeState(2, 61);
                return;
            }
            case 2019: {
                this.vars[28] = 0;
                this.changeState(1, 1);
                return;
            }
            case 2020: {
                this.addStatus(4);
                return;
            }
            case 2021: {
                this.changeState(1, 13);
                return;
            }
            case 2057: {
                this.changeState(13, 253);
                return;
            }
            case 2058: {
                this.changeState(13, 254);
                return;
            }
            case 2059: {
                this.changeState(10, 107);
                return;
            }
            case 2022:
                return;
            case 2060: {
                this.changeState(1, 5);
                return;
            }
            case 2062: {
                this.tryInteract(true);
                return;
            }
            // 2063 raises flag 16, enters state 8 action 198 and links to the sprite whose id is
            // the event argument.
            case 2063: {
                this.setFlag(16);
                this.changeState(8, 198);
                this.links[1] = GameSprite.findById(GameSprite.eventArg);
                return;
            }
            case 2064: {
                this.setDelay(160);
                return;
            }
            case 2065: {
                // Moves to the grid-aligned waypoint named by the event argument, stops and enters
                // state 3 action 163.
                final Waypoint point = GameSprite.findPoint(GameSprite.eventArg);
                this.moveTo(Actor.alignToGrid(point.x), Actor.alignToGrid(point.y));
                stopMotion();
                this.changeState(3, 163);
                return;
            }
            case 2067: {
                this.setDelay(200);
                return;
            }
            case 2041: {
                this.changeState(3, 165);
                return;
            }
            case 2055: {
                stopMotion();
                this.changeState(3, 169);
                return;
            }
            case 2054: {
                this.changeState(1, 25);
                return;
            }
            case 2053: {
                // 2053 raises status 262144 and, when standing in state 1, drops into the fall
                // state.
                this.powerUpActive = true;
                this.addStatus(262144);
                if (state == 1) {
                    this.changeState(2, 61);
                    return;
                }
                return;
            }
            case 2068: {
                Game.setTransition(1029, 1029, 16416);
                GameSprite.enableFlag(1024);
                GameSprite.disableFlag(4);
                return;
            }
            case 2043: {
                this.changeState(9, 50);
                return;
            }
            case 2044: {
                this.changeState(1, 42);
                return;
            }
            case 2042: {
                this.changeState(12, 27);
                return;
            }
            case 2048: {
                Actor source = (Actor) GameSprite.eventSource;
                int k = 0;
                // The source goes into the first free fighter slot; when all five are taken it is
                // not added.
                while (k < fighters.length) {
                    if (fighters[k] == null) {
                        fighters[k] = source;
                        break;
                    }
                    else {
                        ++k;
                    }
                }
                return;
            }
            case 2029: {
                // 2029 links to the source only from actions 19, 20, 21 or 23, with flag 8388608,
                // a 160 delay and state 8 action 205.
                if (action == 19 ||
                        action == 20 || action == 21 || action == 23) {
                    this.setFlag(8388608);
                    this.links[1] = GameSprite.eventSource;
                    this.setDelay(160);
                    this.changeState(8, 205);
                    return;
                }
                return;
            }
            case 2030: {
                this.clearFlag(8388608);
                this.setDelay(200);
                this.links[1] = null;
                this.changeState(1, 19);
                return;
            }
            case 2031: {
                // The action key toggles: from state 1 it links to the source in action 206; in
                // state 8 outside 206 and 207 it releases into action 207 with a 200 delay.
                if (GameSprite.actionPressed && state == 1) {
                    this.setFlag(8388608);
                    this.links[1] = GameSprite.eventSource;
                    this.changeState(8, 206);
                    return;
                }
                if (GameSprite.actionPressed && state == 8 && action != 206 && action != 207) {
                    this.clearFlag(8388608);
                    this.setDelay(200);
                    this.links[1] = null;
                    this.changeState(8, 207);
                    return;
                }
                return;
            }
            case 2032: {
                // The source's params 8 and 9 become an impulse in fixed point in vars[51] and
                // vars[52] before action 46.
                this.vars[51] = GameSprite.eventSource.params[8] << 8;
                this.vars[52] = GameSprite.eventSource.params[9] << 8;
                this.changeState(9, 46);
                return;
            }
            case 2033: {
                this.changeState(9, 48);
                this.moveTo(GameSprite.eventSource.vars[2], GameSprite.eventSource.vars[3]);
                return;
            }
            case 2034: {
                this.moveTo(GameSprite.eventSource.posX, this.posY);
                this.changeState(1, 75);
                return;
            }
            case 2035: {
                if (GameSprite.eventSource.params[8] > 0) {
                    faceRight();
                }
                else {
                    faceLeft();
                }
                this.setVelocity(GameSprite.eventSource.params[8] << 8, -4608);
                this.changeState(2, 167);
                return;
            }
            case 2036: {
                // Handles input while on the climbable actor in links[4]: taps turn, fire passes
                // the actor on to a linked type-25 actor, up-diagonals jump off, left and right
                // change the climbed actor's vars[0] and vars[1], and up and down move along it in
                // steps.
                final Actor climbed = (Actor)this.links[4];
                if (GameSprite.leftTapped) {
                    this.faceLeft();
                    return;
                }
                if (GameSprite.rightTapped) {
                    this.faceRight();
                    return;
                }

                if (GameSprite.firePressed) {
                    if (!climbed.hasFlag(1) &&
                            climbed.links[0] != null && climbed.links[0].type == 25) {
                        ((Actor) climbed.links[0]).sendEvent(2002, -1, climbed);
                        // vars[3] and vars[4] become the number of steps of params[9] pixels
                        // between the two actors: 48 pixels below with params[9] 8 gives (12288 -
                        // 2048) / 2048 = 5.
                        climbed.vars[3] = climbed.vars[4] = Math.abs((this.posY - climbed.posY - (climbed.params[9] << 8)) /
                                (climbed.params[9] << 8));
                        climbed.setPhase(0);
                        this.links[4] = climbed.links[0];
                        this.changeState(9, 49);
                        return;
                    }
                }
                else {
                    if (GameSprite.upLeftPressed) {
                        if (!hasStatus(8388608)) {
                            // Jumping off with an up-diagonal, unless status 8388608 is raised,
                            // sets vars[3] four steps past vars[4], clears the link and leaves
                            // with action 34.
                            climbed.vars[3] = climbed.vars[4] + 4;
                            this.faceLeft();
                            this.changeState(2, 34);
                            this.links[4] = null;
                            climbed.setPhase(0);
                            return;
                        }
                        return;
                    }
                    else {
                        if (GameSprite.upRightPressed) {
                            if (!hasStatus(8388608)) {
                                climbed.vars[3] = climbed.vars[4] + 4;
                                this.faceRight();
                                this.changeState(2, 34);
                                this.links[4] = null;
                                climbed.setPhase(0);
                                return;
                            }
                            return;
                        }
                        else {
                            if (GameSprite.rightHeld) {
                                if (!climbed.hasFlag(1)) {
                                    // From rest, vars[2] records direction +1. Only while vars[1]
                                    // is not positive and vars[0] not negative does right input
                                    // change them: vars[1] is set to -(vars[5] << 8) / vars[7] or
                                    // grows by (vars[6] << 8) / vars[7], and vars[0] moves by
                                    // ((vars[8] << 8) + vars[1]) / vars[8] / vars[7]. vars[7] and
                                    // vars[8] must not be 0.
                                    if (climbed.vars[1] == 0 && climbed.vars[0] == 0) {
                                        climbed.vars[2] = 1;
                                    }
                                    if (climbed.vars[1] <= 0 && climbed.vars[0] >= 0) {
                                        if (climbed.vars[1] <= 0 && climbed.vars[1] > -(climbed.vars[5] << 8)) {
                                            climbed.vars[1] = -(climbed.vars[5] << 8) / climbed.vars[7];
                                        }
                                        else {
                                            climbed.vars[1] += (climbed.vars[6] << 8) / climbed.vars[7];
                                        }
                                        climbed.vars[0] += ((climbed.vars[8] << 8) + climbed.vars[1]) / climbed.vars[8] / climbed.vars[7];
                                    }
                                    // Without flag 2 on the climbed actor, the sign of vars[1]
                                    // picks action 133 or 134; with flag 2 it is 135.
                                    if (!climbed.hasFlag(2)) {
                                        if (climbed.vars[1] <= 0) {
                                            this.changeState(9, 134);
                                            return;
                                        }
                                        this.changeState(9, 133);
                                        return;
                                    }
                                    else {
                                        this.changeState(9, 135);
                                        return;
                                    }
                                }
                                return;
                            }
                            else {
                                if (GameSprite.leftHeld) {
                                    if (!climbed.hasFlag(1)) {
                                        // Left input mirrors the right-hand case with direction -1
                                        // and the opposite signs.
                                        if (climbed.vars[1] == 0 && climbed.vars[0] == 0) {
                                            climbed.vars[2] = -1;
                                        }
                                        if (climbed.vars[1] >= 0 && climbed.vars[0] <= 0) {
                                            if (climbed.vars[1] >= 0 && climbed.vars[1] < climbed.vars[5] << 8) {
                                                climbed.vars[1] = (climbed.vars[5] << 8) / climbed.vars[7];
                                            }
                                            else {
                                                climbed.vars[1] -= (climbed.vars[6] << 8) / climbed.vars[7];
                                            }
                                            climbed.vars[0] -= ((climbed.vars[8] << 8) - climbed.vars[1]) / climbed.vars[8] / climbed.vars[7];
                                        }
                                        if (!climbed.hasFlag(2)) {
                                            if (climbed.vars[1] >= 0) {
                                                this.changeState(9, 133);
                                                return;
                                            }
                                            this.changeState(9, 134);
                                            return;
                                        }
                                        else {
                                            this.changeState(9, 135);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                else {
                                    if (GameSprite.upPressed) {
                                        if (!climbed.hasFlag(2) && !hasStatus(4194304)) {
                                            if (climbed.vars[0] == 0 && climbed.vars[1] == 0) {
                                                // Up climbs two steps, never below step 1, once the
                                                // previous step animation is done; with fewer than
                                                // two steps left it holds in action 130. A non-zero
                                                // swing is stopped first.
                                                if (this.action == 130 || this.action == 132 ||
                                                        (this.action == 131 && this.isAnimationDone())) {
                                                    if (climbed.vars[3] - 2 >= 0) {
                                                        climbed.vars[3] -= 2;
                                                        if (climbed.vars[3] <= 0) {
                                                            climbed.vars[3] = 1;
                                                        }
                                                        this.stepClimb();
                                                        this.changeState(9, 131);
                                                        return;
                                                    }
                                                    this.changeState(9, 130);
                                                    return;
                                                }
                                                else {
                                                    if (this.action != 131 && this.isAnimationDone()) {
                                                        this.changeState(9, 130);
                                                        return;
                                                    }
                                                    return;
                                                }
                                            }
                                            else {
                                                climbed.vars[0] = 0;
                                                climbed.vars[1] = 0;
                                                return;
                                            }
                                        }
                                        else {
                                            return;
                                        }
                                    }
                                    else {
                                        if (GameSprite.downPressed) {
                                            if (climbed.hasFlag(2)) {
                                                this.changeState(9, 135);
                                                return;
                                            }
                                            // Down descends one step while vars[3] is at least
                                            // four below vars[4]; past that the actor lets go into
                                            // the fall state.
                                            if (climbed.vars[0] == 0 && climbed.vars[1] == 0) {
                                                if (climbed.vars[3] + 2 <= climbed.vars[4] - 2) {
                                                    ++climbed.vars[3];
                                                    this.changeState(9, 132);
                                                    return;
                                                }
                                                this.links[4] = null;
                                                this.endAction(false, true);
                                                this.changeState(2, 61);
                                                climbed.setPhase(0);
                                                return;
                                            }
                                            else {
                                                climbed.vars[0] = 0;
                                                climbed.vars[1] = 0;
                                                return;
                                            }
                                        }
                                        else if (this.action != 130 && this.isAnimationDone()) {
                                            if (climbed.hasFlag(2)) {
                                                this.changeState(9, 135);
                                                return;
                                            }
                                            this.changeState(9, 130);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 2037: {
                this.links[4] = GameSprite.eventSource;
                this.changeState(9, 130);
                return;
            }
            case 2038: {
                if (state != 1) {
                    return;
                }
                GameSprite.inputMode = 1;
                this.setPhase(0);

                if (GameSprite.eventSource.isMirrored()) {
                    this.startSequence(59);
                }
                else {
                    this.startSequence(65);
                }
                GameSprite.enableFlag(2);
                GameSprite.disableFlag(4);
                return;
            }
            case 2040: {
                this.changeState(2, 61);
                this.spawnEffect(87, -1);
                return;
            }
            case 2061: {
                switch (this.action) {
                    case 221:
                    case 222: {
                        changeState(11, 223);
                        return;
                    }
                    case 224:
                    case 225: {
                        changeState(11, 224);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2046: {
                this.changeState(13, 251);
                return;
            }
            case 2047: {
                this.changeState(13, 252);
                return;
            }
            case 2050: {
                assignSlot(GameSprite.eventArg, 3);
                if (mode == -1) {
                    mode = GameSprite.eventArg;
                    return;
                }
                return;
            }
            case 2024: {
                boolean b4 = false;
                // First contact with a moving platform while energy is positive enters action 54
                // and attaches to it. Each message then moves the actor with the platform and
                // stops its motion; on first contact x is clamped to the platform's width. Once x
                // leaves the platform, the actor falls with action 62.
                if ((this.getPlatform() == null || this.getPlatform() != GameSprite.eventSource) && instance.energy > 0) {
                    this.clearFlag(8);
                    this.changeState(9, 54);
                    this.setPlatform((Actor) GameSprite.eventSource);
                    b4 = true;
                }
                if (this.getPlatform() == GameSprite.eventSource && instance.energy >= 0) {
                    final Actor platform = (Actor) GameSprite.eventSource;
                    this.attachAt(GameSprite.eventSource.posX + offsetX, platform.attachOffset);
                    this.setPosY(GameSprite.eventSource.posY);
                    if (b4) {
                        if (this.posX < platform.bounds[0]) {
                            this.posX = platform.bounds[0];
                        }
                        else if (this.posX > platform.bounds[2]) {
                            this.posX = platform.bounds[2];
                        }
                    }
                    this.stopMotion();
                    this.snapToPlatform(true);
                    if (!Game.inRange(this.posX, platform.bounds[0], platform.bounds[2])) {
                        this.changeState(2, 62);
                        return;
                    }
                }
                return;
            }
            case 2025: {
                // 2025 detaches only when the source is the current platform.
                if (this.getPlatform() == GameSprite.eventSource) {
                    this.setPlatform((Actor) null);
                    return;
                }
                return;
            }
            case 2026: {
                final Actor target = (Actor) GameSprite.eventSource;
                // 2026 hangs on the source: flag 2 faces right and flag 4 faces left, both in
                // action 144, otherwise action 141; the actor is moved so its top is at the
                // source's anchor.
                if (target.hasFlag(2)) {
                    faceRight();
                    this.changeState(9, 144);
                }
                else if (target.hasFlag(4)) {
                    faceLeft();
                    this.changeState(9, 144);
                }
                else {
                    this.changeState(9, 141);
                }
                this.setFallState(0);
                this.moveTo(target.getAnchorX(), target.getAnchorY() + (this.bounds[3] - this.bounds[1]));
                this.links[4] = target;
                return;
            }
            case 2027: {
                // 2027 lets go only when hanging on this very source in action 141 or 144.
                if ((this.action != 141 && this.action != 144) || this.links[4] != GameSprite.eventSource) {
                    return;
                }
                this.changeState(2, 61);
                return;
            }
            case 2028: {
                // Drops the actor into the fall state, one tile lower unless in state 7, sets
                // frozen2 and removes status 0x200 from both status sets.
                if (state != 7) {
                    this.setPosY(this.posY + 3840);
                }
                this.changeState(2, 61);
                this.frozen2 = true;
                this.moveX &= ~0x200;
                this.extraFlags &= ~0x200;
                return;
            }
        }
    }

    /** Restart the cooldown, apply the event's damage and clear the idle counter. */
    private void resetCooldown() {
        this.cooldown = 16;
        // Option 4 skips the damage and keeps only the cooldown and the idle reset.
        if (!Game.hasOption(4)) {
            changeHealth(-GameSprite.eventArg);
        }
        // Health below 64 after the hit enters state 14 action 231.
        if (getHealth() < 64) {
            changeState(14, 231);
        }
        this.idleTicks = 0;
    }

    /**
     * Run the exit logic of the state and action being left; a value that does not change
     * is replaced by a sentinel so that no case matches it.
     */
    private void transitionState(int newState, int newAction) {
        // Switching from state 1 action 19 to state 1 action 20 runs no state exit, and action 19,
        // not being listed, leaves at the default case.
        int state = (this.state != newState) ? this.state : -86065491;
        int action = (this.action != newAction) ? this.action : -86065491;

        switch (state) {
            // Leaving state 4 puts y at anchors[3] and, when that spot is blocked, one pixel above
            // the grid line.
            case 4: {
                setFallState(-1);
                setPosY(anchors[3]);
                if (Actor.isBlocked(posX, posY)) {
                    setPosY(Actor.alignToGrid(posY) - 256);
                }
                break;
            }
            // Leaving state 1 clears status 2097152.
            case 1: {
                clearStatus(2097152);
                break;
            }
        }

        switch (action) {
            // Leaving action 2 keeps flag 2048 only when the next action is 17, the slide that
            // reads it.
            case 2:
                if (newAction != 17) {
                    clearFlag(2048);
                }
                break;
            case 8:
                endAction(true, false);
                resetPhysics();
                getSafeOffset();
                break;
            case 9:
                endAction(true, true);
                setFallState(0);
                resetPhysics();
                break;
            // Leaving action 16 clears flags 2 and 4 and releases the linked actor with command
            // 2017.
            case 16:
                clearFlag(2);
                clearFlag(4);
                links[0].sendEvent(2017, -1, this);
                links[0] = null;
                break;
            // Leaving 26 or 74 ends the one-shot flag and spawns particle 13 at the actor.
            case 26:
            case 74:
                this.attackCooldown = 0;
                spawnParticle(13, 0, 256, posX, posY, drawFlags & 1);
                break;
            case 38:
                clearFlag(16384);
                clearFlag(32768);
                links[2] = null;
                break;
            case 51:
                setDelay(160);
                break;
            case 87:
                break;
            case 88:
            case 92:
                break;
            // Leaving action 99 triggers the screen effect and spawns a kind-13 actor at
            // GameSprite.screenX(0) and the camera's height.
            case 99: {
                Game.triggerEffect();
                Actor bolt = spawn(13, 15, 32);
                bolt.moveTo(GameSprite.screenX(0), GameSprite.screenY(GameSprite.cameraPos[1]));
                break;
            }
            // Leaving 100 or 101 with facingLeft clear uses the short end call only when going to
            // 102 and the full one otherwise; with facingLeft set it always uses the short one.
            case 100:
            case 101:
                if (!facingLeft) {
                    if (newAction == 102) {
                        endAction(true, false);
                        break;
                    }
                    endActionFull(true, false, false, false);
                    break;
                }
                endAction(true, false);
                break;
            case 94:
            case 58:
                break;
            case 220:
                links[10] = null;
                break;
            case 10:
                break;
            case 17:
            case 160: {
                endAction(true, false);
                break;
            }
            case 120:
                break;
            case 121: {
                endAction(true, false);
                break;
            }
            case 102:
                endAction(true, true);
                break;
            case 181:
                endActionFull(true, false, false, false);
                break;
            case 125:
                links[0] = null;
                break;
            case 128:
                setPlatform((Actor) null);
                setDelay(200);
                break;
            case 139:
                if (newAction != 37) {
                    links[2] = null;
                    break;
                }
                break;
            case 141:
            case 144:
                links[4] = null;
                break;
            case 97: {
                if (this.counter == 201) {
                    this.endAction(true, false);
                    this.finish();
                }
                break;
            }
            // default sits among the cases but catches only values no case names, so the cases
            // after it still run for their own actions.
            default: {
                return;
            }
            case 215:
                Game.clearEffects();
                endCarry();
                break;
            case 217:
                endCarry();
                Game.clearEffects();
                if (newAction != 219) {
                    links[10] = null;
                    break;
                }
                break;
            case 98:
            case 110:
            case 112:
                Game.clearEffects();
                releaseGrab();
                break;
            case 152:
                this.endAction(false, true);
                break;
            // Leaving action 163 moves 28 pixels ahead of the facing and 4 pixels below the box
            // bottom, without fall state.
            case 163: {
                if (this.isFacingLeft()) {
                    GameSprite.targetPoint[0] = this.posX - 1024 * 7;
                }
                else {
                    GameSprite.targetPoint[0] = this.posX + 1024 * 7;
                }
                this.setFallState(-1);
                GameSprite.targetPoint[1] = this.bounds[3] + 1024;
                this.moveTo(GameSprite.targetPoint[0], GameSprite.targetPoint[1]);
                break;
            }
            case 218:
                this.attackCooldown = 0;
                break;
            case 68:
            case 69:
                break;
            case 202:
                break;
            case 206:
                this.setDelay(160);
                break;
        }
    }
	int stateParam;
	boolean stateFlag;
	public static byte[] defaultCounts = { 3, 3, 3, 3 };
	static int globalCounter;
	static boolean globalFlag = false;
	static int[] sharedValues = new int[10];

	/**
	 * The main step of each frame. Unless paused, it runs physics and gravity, checks the deadly
	 * statuses, handles the special-key window and target selection, then dispatches on the state
	 * group. Ground logic for group 1 is written out here; groups 2 to 4 and 14 are handled here
	 * too, and the rest go to per-group methods. Most branches return right after changing state,
	 * so the remaining checks run on the next frame.
	 */
	private void updateFrame() {
		// The position at the start of the frame is saved for code that compares against the
		// previous position.
		lastPosX = this.posX;
		lastPosY = posY;
		if (!Game.isPaused()) {
			updatePhysics();
			setVerticalSpeed(0);
			// Gravity is skipped when attackPending was set since the last frame; in group 14 it
			// applies only at zero vertical speed.
			if (!this.attackPending && (this.stateGroup != 14 || this.velY == 0)) {
				applyGravity(true);
			}
			// Status bit 1 or 8 enters state 14 action 231; status 2 enters action 233, or 234
			// from action 62, with sound 29 in voice mode 1.
			if (this.stateGroup != 14 && this.hasStatus(9)) {
				this.changeState(14, 231);
			} else if (this.stateGroup != 14 && this.hasStatus(2)) {
				if (this.action == 62) {
					this.changeState(14, 234);
				} else {
					if (Game.voiceMode == 1) {
						Game.playSound(29);
					}
					this.changeState(14, 233);
				}
			}
			// Clearing it after the gravity decision makes attackPending a one-frame request.
			this.attackPending = false;

			if (this.frozen2 && stateGroup != 2) {
				this.frozen2 = false;
			}

			// keyToggle forces alternate mode on; without it, alternate mode is switched off while
			// flag 32 is set.
			if (GameSprite.keyToggle) {
				setAlternateMode(true);
			} else if (this.hasFlag(32)) {
				setAlternateMode(false);
			}
			specialAttack: {
				// In groups 1, 9 and 11, the special key or a queued attack opens the cursor
				// window when chooseAnimation agrees. A special press with attackCooldown 1 in
				// group 1 goes to action 26 instead and leaves the window untouched.
				if (this.stateGroup == 1 || this.stateGroup == 9 || this.stateGroup == 11) {
					if ((GameSprite.keySpecial || this.attackQueued) && chooseAnimation()) {
						if (GameSprite.keySpecial) {
							Game.playSound(26);
							if (this.attackCooldown == 1 && this.stateGroup == 1) {
								this.changeState(1, 26);
								this.attackCooldown = 0;
								break specialAttack;
							}
							this.attackCooldown = 0;
						}
						// stepCounter restarts at 1, so the window lasts until the counter next
						// reaches 50.
						stepCounter = 1;
						inputEnabled = true;
						if (savedState == 0) {
							this.animator.frameDelay = 30;
							this.animator.frameLimit = 63;
							this.animator.play(9, 1);
						} else if (this.attackQueued) {
							this.animator.frameDelay = 30;
							this.animator.frameLimit = 63;
							this.animator.play(10, 1);
						} else {
							this.initCursorBox();
						}
						savedState = 1;
						this.attackQueued = false;
					}

					// input expires after 50 idle frames
					if (++stepCounter % 50 == 0 && !GameSprite.keySpecial && !this.attackQueued) {
						inputEnabled = false;
						savedState = 0;
					}
				}
			}

			this.selectTarget();
		}
		switch (this.stateGroup) {
		case 1: {
			this.clearFlag(256);
			// Flag 2097152 forces rightward input and clears the other direction keys, walking the
			// actor to the right.
			if (this.hasFlag(2097152)) {
				GameSprite.keyRight = true;
				GameSprite.keyRightPressed = true;
				GameSprite.keyLeftAlt = false;
				GameSprite.keyFireLeft = false;
				GameSprite.keyDownLeft = false;
				GameSprite.keyUpLeft = false;
			}
			if (this.action != 5 && this.action != 101 && (this.isBlocked(16) || this.isBlocked(4096))) {
				this.setAction(5);
				return;
			}
			if (this.isTouching(128) && this.action != 6 && this.action != 7 && this.action != 101 && this.action != 8) {
				this.setAction(6);
				return;
			}
			if (this.isCarrying() && this.currentFrame() == 160) {
				this.playAnimation(200);
			}
			// With flag 32768, time without support adds up in stats[49]; past 500, outside the
			// listed actions, the actor falls.
			if (this.isTouching(32768)) {
				if (this.isSupported()) {
					this.stats[49] = 0;
				} else {
					this.stats[49] += Game.frameDelta;
					if (this.stats[49] > 500 && this.action != 0 && this.action != 23 && this.action != 24
							&& this.action != 41 && this.action != 42 && this.action != 43) {
						this.changeState(2, 61);
					}
				}
			}
			switch (this.action) {
			case 0:
				this.updateIdle();
				break;
			// Action 17 sets its speed from chainWeights and falls through into the walking logic
			// below.
			case 17: {
				int speed = 0;
				if (this.frameIndex < chainWeights.length) {
					speed = chainWeights[this.frameIndex];
				}
				if (this.isFacingLeft()) {
					speed = -speed;
				}
				this.setVelocityX(speed << 8);
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 18:
				// Running into a probe result of 262144 enters group 10 action 215.
				if (this.action == 2 && this.probeFlags(262144) == 262144) {
					this.changeState(10, 215);
					return;
				}
				// A fire key switches to action 94 when dirtyFlag and facingLeft are clear and a
				// guard or an active unit allows it.
				if ((GameSprite.keyFire || GameSprite.keyFireLeft || GameSprite.keyFireRight) && !this.dirtyFlag
						&& (this.canGuard() || anyActiveUnit()) && !this.facingLeft) {
					this.setAction(94);
					return;
				}
				// stats[28] counts walking frames; more than 22 makes a long walk that can turn
				// into running.
				if (this.action == 1) {
					this.stats[28]++;
					if (GameSprite.keyDownLeft || GameSprite.keyDownRight) {
						this.setAction(22);
						return;
					}
				}
				// Up input with a sword jumps: action 33 from walking or standing, 36 from running
				// or action 18; with flag 16384 or 32768 it goes to state 1 action 37 instead.
				if (!this.dirtyFlag && (GameSprite.keyUp || GameSprite.keyUpLeft && this.isFacingLeft()
						|| GameSprite.keyUpRight && this.isFacingRight()) && this.hasSword()) {
					if (!this.hasFlag(16384) && !this.hasFlag(32768)) {
						if (this.action != 2 && this.action != 18) {
							this.changeState(2, 33);
							return;
						}
						this.changeState(2, 36);
						return;
					}
					this.changeState(1, 37);
					return;
				}
				// The down branch applies only in actions 2 and 17; otherwise this block handles
				// interaction and direction.
				if (!GameSprite.keyDown && !GameSprite.keyDownLeft && !GameSprite.keyDownRight
						|| this.action != 2 && this.action != 17) {
					if (GameSprite.keyInteract) {
						if (this.probeFlags(1114123) == 65536) {
							this.setAction(this.nextComboAction());
						}
					} else if (!this.tryInteract(false)) {
						// Holding toward the facing keeps moving; a velocity pointing the other
						// way is reversed first.
						if (GameSprite.keyRight && this.isFacingRight() || GameSprite.keyLeft && this.isFacingLeft()) {
							if (this.isFacingRight() && this.velX < 0 || this.isFacingLeft() && this.velX > 0) {
								this.setVelocityX(-this.velX);
							}
							boolean longWalk = this.action == 1 && this.stats[28] > 22;
							boolean steady = longWalk || this.action == 18 && this.isAnimationDone();
							boolean settled = steady || this.action == 17 && this.isAnimationDone();
							// A settled walk becomes running (action 2 with a sword, 20 without)
							// unless flag 8192, climbing or ground contact 65536 or 131072 forbids
							// it; after 17 or 18 the actor may stand up into action 19 instead.
							if (settled && !this.hasFlag(8192)) {
								if ((this.action == 17 || this.action == 18) && this.canStand()) {
									this.changeState(1, 19);
									return;
								}
								if (!this.climbing && !this.isTouching(65536) && !this.isTouching(131072)) {
									if (this.hasSword()) {
										this.setAction(2);
										return;
									}
									this.setAction(20);
									return;
								}
							}
							// Ground contacts 65536 and 131072 select actions 3 and 4 while
							// walking or running, and action 3 returns to 1 once neither is
							// touched.
							if (this.action != 1 && this.action != 2 && (this.action != 18 || !this.isAnimationDone())) {
								if (this.action == 3 && !this.isTouching(65536) && !this.isTouching(131072)) {
									this.setAction(1);
								}
							} else if (this.isTouching(65536)) {
								this.setAction(3);
							} else if (this.isTouching(131072)) {
								this.setAction(4);
							}
						} else {
							// No direction held: running stops into 14, action 3 into 0, others
							// into 12; actions 17 and 18 wait for their animation, then stand into
							// 19 or return to idle.
							if (this.action != 18 && this.action != 17) {
								if (this.action == 2) {
									this.changeState(1, 14);
									return;
								}
								if (this.action == 3) {
									this.changeState(1, 0);
									return;
								}
								this.changeState(1, 12);
								return;
							}
							if (this.isAnimationDone()) {
								if (this.canStand()) {
									this.changeState(1, 19);
									return;
								}
								if (this.hasSword()) {
									this.changeState(1, 0);
									return;
								}
								this.setAction(19);
								return;
							}
						}
					}
				} else if (this.actionTicks >= 16 && this.hasFlag(2048) || !this.hasFlag(2048)) {
					this.setAction(17);
					return;
				}
				// Contact 512 next to a full tile-7 column, without block 1024, enters state 7
				// action 193.
				if ((this.isTouching(512) || this.isBlocked(512)) && !this.isBlocked(1024) && this.hasTypeSevenNearby()) {
					this.changeState(7, 193);
					return;
				}
				// Losing ground first tries to place the feet on a solid guardPhase tile below; if
				// still unsupported the actor falls, with action 63 when tile 21 is just behind.
				if (!this.isOnGround()) {
					if (Actor.isSolidTile(this.guardPhase)) {
						this.setPosY(Actor.snapToTile(this.bounds[3] + 3840 - 256));
						this.setVerticalSpeed(0);
					}
					if (!this.isOnGround()) {
						if (this.isNearTypeTwentyOne()) {
							this.changeState(2, 63);
							return;
						}
						this.changeState(2, 61);
						return;
					}
				} else if (!this.tryPlaceSpecial()) {
					// On the ground with no ledge: during the first 2 ticks, without a drop
					// column, or in action 17, the step just finishes; otherwise a second ledge
					// try comes before hanging in state 3 action 158.
					if (this.actionTicks <= 2 || !this.canDropLeft() || this.action == 17) {
						this.finishStep(2);
						return;
					}
					if (!this.tryPlaceSpecial()) {
						this.changeState(3, 158);
						return;
					}
				}
				return;
			case 5:
				// Action 5 falls when unsupported, jumps with 33 on up input, and returns to 0
				// once act flags 16 and 4096 are both clear.
				if (!this.isOnGround()) {
					this.changeState(2, 61);
					return;
				}
				if (!GameSprite.keyUp && !GameSprite.keyUpLeft && !GameSprite.keyUpRight) {
					if (!this.isBlocked(16) && !this.isBlocked(4096)) {
						this.setAction(0);
					}
					return;
				}
				this.changeState(2, 33);
				return;
			case 6:
			case 7:
				// Pushing: action 7 first checks for a step of slope tiles ahead that can be
				// climbed directly.
				if (this.action == 7) {
					// climb onto a step of two tiles ahead
					int x = this.posX;
					int y = this.posY;
					int frontX = x;
					int aboveY = y - 1920;
					int farX = x;
					int here = Actor.tileAt(x, y);
					if (this.isFacingLeft()) {
						frontX -= 1920;
						farX -= 5760;
					} else {
						frontX += 1920;
						farX += 5760;
					}
					int front = Actor.tileAt(frontX, aboveY);
					int far = Actor.tileAt(farX, aboveY);
					boolean climbed;
					// Facing right needs left slopes here and half a tile ahead and a right slope
					// one and a half tiles ahead, and the mirror when facing left. The actor then
					// moves up a tile and two tiles forward (one tile back when facing left)
					// before action 8.
					if (this.isFacingRight() && Actor.isSlopeLeft(here) && Actor.isSlopeLeft(front) && Actor.isSlopeRight(far)
							|| this.isFacingLeft() && Actor.isSlopeRight(here) && Actor.isSlopeRight(front)
									&& Actor.isSlopeLeft(far)) {
						this.setPosition(Actor.snapToTile(x) + (this.isFacingLeft() ? -3840 : 7680), Actor.snapToTile(y) - 3840);
						climbed = true;
					} else {
						climbed = false;
					}
					if (climbed) {
						this.setAction(8);
						return;
					}
				}
				if (!this.isOnGround()) {
					this.changeState(2, 61);
					return;
				}
				// Up toward the rising side of the slope turns and jumps with action 33.
				if (GameSprite.keyUpLeft && Actor.isSlopeLeft(this.groundTile)
						|| GameSprite.keyUpRight && Actor.isSlopeRight(this.groundTile)
						|| GameSprite.keyUp && Actor.isSlopeLeft(this.groundTile) && this.isFacingLeft()
						|| GameSprite.keyUp && Actor.isSlopeRight(this.groundTile) && this.isFacingRight()) {
					if (GameSprite.keyUpLeft) {
						this.turnLeft();
					} else {
						this.turnRight();
					}
					this.changeState(2, 33);
					return;
				}
				// Losing contact 128 ends pushing into action 18. With no side or fire key the
				// actor rests in action 6; otherwise it keeps pushing in 7.
				if (!this.isTouching(128)) {
					this.setAction(18);
					return;
				}
				if (!GameSprite.keyLeft && !GameSprite.keyRight && !GameSprite.keyFire && !GameSprite.keyFireLeft
						&& !GameSprite.keyFireRight) {
					if (this.isTouching(128)) {
						this.setAction(6);
					}
					return;
				}
				this.startPush();
				this.setAction(7);
				return;
			case 8:
			case 13:
			case 24:
			case 41:
				return;
			case 10:
				this.updateAnimation();
				return;
			case 11:
				this.tryClimb();
				return;
			case 12:
			case 15:
				break;
			case 14:
				// Action 14 stops horizontal motion once the speed no longer points the way the
				// actor faces.
				if (this.isFacingLeft() && this.velX >= 0 || this.isFacingRight() && this.velX <= 0) {
					this.stopHorizontal();
				}
				if (!GameSprite.keyUpLeft && !GameSprite.keyUpRight && !GameSprite.keyUp) {
					if (GameSprite.keyDownPressed) {
						this.setAction(17);
					}
				} else {
					this.changeState(2, 36);
				}
				if (!this.isOnGround()) {
					if (Actor.isSolidTile(this.guardPhase)) {
						this.setPosY(Actor.snapToTile(this.bounds[3] + 3840 - 256));
						this.setVerticalSpeed(0);
					}
					if (!this.isOnGround()) {
						if (this.isNearTypeTwentyOne()) {
							this.changeState(2, 63);
							return;
						}
						this.changeState(2, 61);
						return;
					}
				}
				return;
			case 16:
				this.handleDirectionInput();
				return;
			case 19:
			case 20:
			case 21:
			case 22:
				// Actions 19 to 22 fall when unsupported, then try a ledge, or a climb in action
				// 22, before reading input.
				if (!this.isOnGround()) {
					if (this.isNearTypeTwentyOne()) {
						this.changeState(2, 63);
						return;
					}
					this.changeState(2, 61);
					return;
				}
				if (!this.tryPlaceSpecial() && (this.action != 22 || !this.tryClimb())) {
					// Down in action 19 with flag 64 enters group 10 action 208.
					if (this.action == 19 && GameSprite.keyDown && this.hasFlag(64)) {
						this.changeState(10, 208);
						return;
					}
					if (!GameSprite.keyUp && (!GameSprite.keyUpLeft && !GameSprite.keyUpRight || this.dirtyFlag)
							&& (this.action != 22 && this.action != 21 || !this.isAnimationDone())) {
						// Interact: with facingLeft set and mode 2, action 85 starts unless the
						// leading corner stands on tile 28. In actions 21 and 22 attack 65 is
						// queued unless 65 or 66 is already pending. In 19 and 20, mode 1 gives
						// 80, a sword without flag 128 gives 66 unless probe 8 fires, and mode 0
						// gives 65.
						if (GameSprite.keyInteract) {
							if (this.facingLeft) {
								if (this.mode == 2 && (this.isFacingLeft()
										&& Actor.tileAt(this.hitBox[0], Actor.bottomOf(this.hitBox)) != 28
										|| this.isFacingRight()
												&& Actor.tileAt(this.hitBox[2], Actor.bottomOf(this.hitBox)) != 28)) {
									this.setAction(85);
								}
							} else if (this.action != 19 && this.action != 20) {
								int queued = this.pendingAction();
								if (queued == 66 || queued == 65) {
									return;
								}
								this.queueAction(this.animId, 65);
							} else {
								if (this.mode == 1) {
									this.setAction(80);
									return;
								}
								if (this.probeFlags(2) == 2) {
									return;
								}
								if (this.hasSword() && !this.hasFlag(128)) {
									if (this.probeFlags(8) != 8) {
										this.setAction(66);
									}
								} else if (this.mode == 0) {
									this.setAction(65);
								}
							}
						} else if (!this.tryInteract(false)) {
							if (!GameSprite.keyRight && !GameSprite.keyLeft && !GameSprite.keyDownLeft
									&& !GameSprite.keyDownRight) {
								// Down over tile 24 at both bottom corners drops through into
								// state 4 action 150.
								if (GameSprite.keyDown) {
									int belowLeft = Actor.tileAt(this.bounds[0], this.bounds[3] + 256);
									int belowRight = Actor.tileAt(this.bounds[2], this.bounds[3] + 256);
									if (belowLeft == 24 && belowRight == 24) {
										this.changeState(4, 150);
									}
								}
							} else if (!GameSprite.keyDashLeft && !GameSprite.keyDashRight && !GameSprite.keyDownLeft
									&& !GameSprite.keyDownRight || this.dashing) {
								if (this.action != 21 && this.action != 22) {
									this.setAction(20);
								}
							} else {
								this.setAction(21);
							}
						}
					} else if (!this.hasFlag(128)) {
						// Up input or a finished 21 or 22: with a sword, 66 if 65 was queued, else
						// 24, or state 1 action 42 for a diagonal; without a sword, 65 if queued,
						// else 19. Flag 128 always gives 19.
						boolean hasSword = this.hasSword();
						if (hasSword) {
							if (!GameSprite.keyUpLeft && !GameSprite.keyUpRight || this.dirtyFlag) {
								if (this.pendingAction() == 65) {
									this.setAction(66);
								} else {
									this.setAction(24);
								}
							} else {
								this.changeState(1, 42);
							}
						} else if (this.pendingAction() == 65) {
							this.setAction(65);
						} else {
							this.setAction(19);
						}
					} else {
						this.setAction(19);
					}
					// Action 20 falls back to 19 when no key holds the facing direction.
					if (this.action == 20 && (!GameSprite.keyRight || !this.isFacingRight())
							&& (!GameSprite.keyLeft || !this.isFacingLeft())) {
						this.setAction(19);
					}
					this.finishStep(2);
					return;
				}
				return;
			case 25:
				if (this.actionTicks == 7) {
					Game.playSound(26);
				}
				return;
			// Action 51 plays animation 160 on its last frame.
			case 51:
				if (this.frameIndex == this.offsets.frameCount(this.animId) - 1) {
					this.playAnimation(160);
				}
				return;
			case 65:
				this.stepCombo();
				return;
			// Action 66 stands still, keeps a higher combo action already queued, queues 68 on
			// interact in mode 0, and steps the combo.
			case 66:
				this.stopHorizontal();
				if (this.mode == 0) {
					int queued = this.pendingAction();
					if (Game.inRange(queued, 67, 72) && queued > this.action) {
						return;
					}
					if (GameSprite.keyInteract) {
						this.queueAction(this.animId, 68);
					}
				}
				this.stepCombo();
				return;
			// Combo actions 67 to 69: interact during the hit sets ducking. When the animation
			// ends the chain advances (67 to 68 to 69) unless probe 65536 picks a context move,
			// and without ducking it returns to 0.
			case 67:
			case 68:
			case 69:
				this.alignToTarget();
				if (GameSprite.keyInteract) {
					this.ducking = true;
				}
				if (this.isAnimationDone()) {
					if (this.ducking) {
						if (this.probeFlags(65536) != 65536) {
							// advance to the next step of the combo chain
							for (int n = 0; n < chainStates.length - 1; n++) {
								if (this.action == chainStates[n]) {
									if (this.action != 69) {
										this.setAction(chainStates[n + 1]);
									}
									break;
								}
							}
						} else {
							this.setAction(this.nextComboAction());
						}
					} else {
						this.setAction(0);
					}
				}
				// 69 is the last hit and ends in action 0 once its animation is done.
				if (this.isAnimationDone() && this.action == 69) {
					this.flashColor = -86065491;
					this.setAction(0);
					return;
				}
				// Flag 1, raised when the previous stepCombo returned 2015, interrupts the chain
				// into action 93.
				if (this.hasFlag(1)) {
					this.setAction(93);
					this.clearFlag(1);
					return;
				}
				if (this.stepCombo() == 2015) {
					this.setFlag(1);
				}
				return;
			case 70:
			case 71:
			case 72:
				// Actions 70 to 72 face the linked actor unless it is kind 26, follow the motion
				// path, and hit the link with 2001 when the path has stopped over it.
				if (this.links[0] != null && this.links[0].kind != 26) {
					this.alignToTarget();
				}
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)
						&& GameSprite.overlaps(((Actor) this.links[0]).bounds, GameSprite.motionPath)) {
					this.links[0].sendMessage(2001, 94, this);
				}
				return;
			// Actions 73 and 74 follow the path; when it stops, the camera resets and the link
			// gets 5001 with a level-based or link-based payload.
			case 73:
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)) {
					Actor.resetCamera();
					if (this.links[0] != null) {
						this.links[0].sendMessage(5001, 32 + Game.levelIndex, this);
					}
				}
				return;
			case 74:
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)) {
					Actor.resetCamera();
					if (this.links[0] != null) {
						this.links[0].sendMessage(5001, this.links[0].getPayload(), this);
					}
				}
				return;
			case 78:
				this.chainAction(78, 79);
				return;
			case 79:
				this.endAction(0);
				return;
			case 81:
				this.chainAction(81, 82);
				return;
			case 82:
				this.endAction(0);
				return;
			// Actions 83 and 85 trigger event 8 while the use key is held and otherwise move on to
			// 84 or 86.
			case 83:
			case 85:
				if (GameSprite.keyUse) {
					this.triggerEvent(8);
					return;
				}
				if (this.action == 85) {
					this.setAction(86);
					return;
				}
				this.setAction(84);
				return;
			case 84:
			case 86:
				this.endAction(1);
				return;
			// Actions 87, 88, 91 and 92 send their message to the link on tick 6 and then drop the
			// link.
			case 87:
				this.stopHorizontal();
				if (this.actionTicks == 6) {
					this.links[0].sendMessage(2005, 0, this);
					this.links[0] = null;
				}
				return;
			case 88:
				this.stopHorizontal();
				if (this.actionTicks == 6) {
					this.links[0].sendMessage(2005, 0, this);
					this.links[0] = null;
				}
				return;
			case 90:
				if (GameSprite.keyInteract) {
					this.setAction(91);
				}
				return;
			case 91:
				if (this.actionTicks == 6) {
					this.links[0].sendMessage(2013, 0, this);
					this.links[0] = null;
				}
				return;
			case 92:
				if (this.actionTicks == 6) {
					this.links[0].sendMessage(2013, 0, this);
					this.links[0] = null;
				}
				return;
			// Action 93 falls when unsupported and returns to 94 on a fire key.
			case 93:
				if (!this.isOnGround()) {
					this.changeState(2, 61);
					return;
				}
				if (!GameSprite.keyFire && !GameSprite.keyFireLeft && !GameSprite.keyFireRight) {
					return;
				}
				this.setAction(94);
				return;
			case 94:
				// stats[47] accumulates the time the fire key is held; releasing it moves to 95.
				this.stats[47] += Game.frameDelta;
				if (!GameSprite.keyFire) {
					this.setAction(95);
				}
				return;
			case 96:
				if (this.isAnimationDone()) {
					if (!GameSprite.keyFire && !GameSprite.keyFireLeft && !GameSprite.keyFireRight) {
						this.setAction(0);
						return;
					}
					this.setAction(94);
				}
				return;
			case 97:
				if (this.animId == 201) {
					this.updateAnimation();
				}
				return;
			// Item offer: the item index is (animId - 38) / 3, so animation 44 is item 2. After 2
			// ticks, owning the item grabs the target into 97; once the dialog closes without it,
			// the actor returns to 0.
			case 98:
				if (this.getTarget() != null) {
					int item = (this.getTarget().animId - 38) / 3;
					if (this.actionTicks > 2 && GameSprite.hasItem(item)) {
						this.grabTarget();
						this.setAction(97);
						Game.closeDialog();
						return;
					}
					if (!Game.dialogOpen) {
						Game.closeDialog();
						this.releaseTarget();
						this.setAction(0);
					}
					return;
				}
				Game.closeDialog();
				this.releaseTarget();
				return;
			case 99:
				this.followPath(GameSprite.altMotionPath, 2);
				if (!GameSprite.isMoving(GameSprite.altMotionPath)) {
					Game.nextLevel();
				}
				return;
			case 100:
			case 101:
				this.updateAnimation();
				if (this.animId == 115 && this.isAnimationDone()) {
					if (!GameSprite.keyRight && !GameSprite.keyLeft) {
						this.resetPose(true, false);
						this.changeState(1, 0);
						return;
					}
					this.changeState(1, 102);
				}
				return;
			case 103:
				if (!this.isOnGround() && Actor.isSolidTile(this.guardPhase)) {
					this.setPosY(Actor.snapToTile(this.bounds[3] + 3840 - 256));
					this.setVerticalSpeed(0);
				}
				return;
			// Action 110 grabs into 111 when the item is owned; otherwise, once the dialog is
			// done, it releases and sends 2010 with the link.
			case 110:
				if (this.getTarget() != null) {
					int item = (this.getTarget().animId - 38) / 3;
					if (GameSprite.hasItem(item)) {
						Game.closeDialog();
						this.grabTarget();
						this.setAction(111);
						return;
					}
					if (!Game.isDialogDone() && Game.dialogState > 0) {
						return;
					}
					this.releaseTarget();
					Game.closeDialog();
					this.sendMessage(2010, 64, this.links[0]);
					this.links[0] = null;
					return;
				}
				Game.closeDialog();
				this.releaseTarget();
				this.sendMessage(2010, 64, this.links[0]);
				this.links[0] = null;
				return;
			case 111:
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)) {
					this.links[0].sendMessage(2001, -1, this);
				}
				return;
			case 112:
				if (this.getTarget() != null) {
					int item = (this.getTarget().animId - 38) / 3;
					if (GameSprite.hasItem(item)) {
						Game.closeDialog();
						this.grabTarget();
						// Within 60 pixels of the companion's edge, in the direction faced, the
						// actor goes to 115; otherwise the companion gets 2003 and the actor 114.
						if (this.isFacingLeft()
								&& (Actor.companion.boxData[2] + Actor.companion.boxData[10] << 8) - this.posX < 15360
								|| this.isFacingRight()
										&& this.posX - (Actor.companion.boxData[2] + Actor.companion.boxData[9] << 8) < 15360) {
							this.setAction(115);
							return;
						}
						Actor.companion.sendMessage(2003, -1, this);
						this.setAction(114);
						return;
					}
					if (Game.dialogState < 0) {
						Game.closeDialog();
						this.releaseTarget();
						this.setAction(113);
					}
					return;
				}
				Game.closeDialog();
				this.releaseTarget();
				this.setAction(113);
				return;
			case 113:
				Actor.companion.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)) {
					this.setAction(11);
				}
				return;
			case 114:
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)) {
					Actor.companion.sendMessage(2002, -1, this);
				}
				if (this.isAnimationDone()) {
					this.resetPose(true, false);
				}
				return;
			default:
				return;
			}
			// idle and standing actions
			if (!this.isTouching(512) && !this.isBlocked(512) || this.isBlocked(1024) || !this.hasTypeSevenNearby()) {
				if (!this.isOnGround()) {
					if (this.isNearTypeTwentyOne()) {
						this.changeState(2, 63);
						return;
					}
					this.changeState(2, 61);
					return;
				}
				if (GameSprite.keyFire) {
					if ((this.checkAhead(true) || anyActiveUnit()) && !this.facingLeft) {
						this.setAction(94);
						return;
					}
				}
				// A leap needs the up-diagonal toward the facing (forward) or away from it (back),
				// dirtyFlag clear and no active unit; while carrying, the leap side must also be
				// clear according to checkAhead.
				boolean leapForward = !this.dirtyFlag
						&& (GameSprite.keyUpLeft && this.isFacingLeft() || GameSprite.keyUpRight && this.isFacingRight())
						&& !anyActiveUnit();
				boolean leapBack = !this.dirtyFlag
						&& (GameSprite.keyUpRight && this.isFacingLeft() || GameSprite.keyUpLeft && this.isFacingRight())
						&& !anyActiveUnit();
				boolean jumpForward;
				if (!leapForward || this.isCarrying()) {
					jumpForward = leapForward && this.isCarrying() && !this.checkAhead(true);
				} else {
					jumpForward = true;
				}
				boolean jumpBackward;
				if (!leapBack || this.isCarrying()) {
					if (leapBack && this.isCarrying()) {
						// check the opposite side by turning around for the test
						this.flipFacing();
						boolean blocked = this.checkAhead(true);
						this.flipFacing();
						jumpBackward = !blocked;
					} else {
						jumpBackward = false;
					}
				} else {
					jumpBackward = true;
				}
				// Without a leap, up chooses the tile-7 climb, an edge drop with action 51, group
				// 10 action 106 with block 8192, or jump 41; flags 16384 or 32768 give 37. Block
				// 64 prevents all of them.
				if (!jumpForward && !jumpBackward) {
					if (GameSprite.keyUp && !this.dirtyFlag) {
						if (!this.isBlocked(64)) {
							if (this.hasTypeSevenNearby() && !this.isBlocked(1024)) {
								this.changeState(7, 193);
							} else if (!this.hasFlag(16384) && !this.hasFlag(32768)) {
								if (this.nearEdge() && !this.isCarrying()) {
									this.changeState(1, 51);
								} else if (this.isBlocked(8192)) {
									this.changeState(10, 106);
								} else {
									this.changeState(1, 41);
								}
							} else {
								this.changeState(1, 37);
							}
						}
					} else if (GameSprite.keyInteract) {
						if (this.probeFlags(1114123) == 65536) {
							this.setAction(this.nextComboAction());
						}
					} else if (!this.tryInteract(false)) {
						// Side keys walk with action 1; down near an edge drops with 51, over tile
						// 24 on both corners drops into state 4, and otherwise enters 23.
						if (GameSprite.keyRight) {
							this.setAction(1);
						} else if (GameSprite.keyLeft) {
							this.setAction(1);
						} else if (GameSprite.keyDown) {
							if (this.nearEdge() && !this.isCarrying() && (!instance.hasFlag(131072) || !this.isCarrying())) {
								this.changeState(1, 51);
							} else if (this.groundTile == 24) {
								int belowLeft = Actor.tileAt(this.bounds[0], this.bounds[3] + 256);
								int belowRight = Actor.tileAt(this.bounds[2], this.bounds[3] + 256);
								if (belowLeft == 24 && belowRight == 24) {
									this.changeState(4, 150);
								} else {
									this.setAction(23);
								}
							} else {
								this.setAction(23);
							}
						} else if (GameSprite.keyDownLeft || GameSprite.keyDownRight) {
							this.setAction(22);
						}
					}
				} else if (!this.hasFlag(16384) && !this.hasFlag(32768)) {
					this.changeState(1, 42);
				} else {
					this.changeState(1, 37);
				}
				this.finishStep(2);
				break;
			}
			this.changeState(7, 193);
			break;
		}
		// Group 2: resolveJumpAction handles the air; once grounded, outside action 58, a ledge is
		// tried.
		case 2:
			resolveJumpAction();
			if (!isAirborne() && this.action != 58) {
				tryPlaceSpecial();
				return;
			}
			break;
		case 3: {
			switch (this.action) {
			// Action 156 shifts sideways one step at a time and settles in 157 when no shift fits.
			case 156:
				if (!this.tryShiftSidewaysStep()) {
					this.setAction(157);
					return;
				}
				break;
			case 157:
				// Action 157 waits for down, then either shifts again (flag 65536) or lets go into
				// the fall with flag 8.
				if (!GameSprite.keyDown && !GameSprite.keyDownPressed)
					break;
				if (this.hasFlag(65536)) {
					this.setAction(156);
					this.clearFlag(65536);
					return;
				}
				this.setFlag(8);
				this.changeState(2, 61);
				return;
			// Action 158 tries a ledge, falls without a drop column, and moves on to 159 unless
			// the key toward the facing is held while rising.
			case 158:
				if (!this.tryPlaceSpecial()) {
					if (!this.canDropRight()) {
						this.changeState(2, 61);
						return;
					}
					if ((this.isFacingLeft() ? !GameSprite.keyLeftPressed && !GameSprite.keyLeft
							: !GameSprite.keyRightPressed && !GameSprite.keyRight) || this.velY >= 0) {
						this.setAction(159);
						return;
					}
				}
				break;
			case 159:
			case 164:
				// Actions 159 and 164 fall when unsupported and snap to a ledge into state 1
				// action 15; otherwise they fall through into 165's climb-up input.
				if (!this.canDropRight()) {
					this.changeState(2, 61);
					return;
				}
				if (this.hasLedgeLeft() || this.hasLedgeRight()) {
					this.snapToLedge();
					this.changeState(1, 15);
					return;
				}
			case 165:
				this.updateAnimation();
				// Up, fire, interact, use, or a key away from the wall climbs up: 161 from 165,
				// 160 from the others.
				if (GameSprite.keyUp || GameSprite.keyFire || GameSprite.keyInteract || GameSprite.keyUse
						|| this.isFacingLeft() && (GameSprite.keyUpRight || GameSprite.keyRightPressed)
						|| this.isFacingRight() && (GameSprite.keyUpLeft || GameSprite.keyLeftPressed)) {
					if (this.action == 165) {
						this.setAction(161);
						return;
					}
					this.setAction(160);
					return;
				}
				break;
			// Action 169: interact probes 32; up, or the key toward the facing, without contact
			// 2097152 climbs into state 1 action 100 (triggering event 2 when coming from 101);
			// down drops from the box centre.
			case 169:
				if (GameSprite.keyInteract) {
					this.probeFlags(32);
					return;
				}
				if (!this.isTouching(2097152) && (GameSprite.keyUp
						|| this.isFacingLeft() && (GameSprite.keyLeftPressed || GameSprite.keyUpLeft)
						|| this.isFacingRight() && (GameSprite.keyRightPressed || GameSprite.keyUpRight))) {
					if (this.previousAction() == 101) {
						this.triggerEvent(2);
					}
					this.changeState(1, 100);
					return;
				}
				if (GameSprite.keyDown) {
					this.setPosition(Actor.centerXOf(this.hitBox), this.bounds[3]);
					this.changeState(2, 61);
				}
				break;
			default:
				break;
			}
			return;
		}
		case 4:
			switch (this.action) {
			// Action 147: down falls, up climbs to 149 unless touching 2048, side keys move into
			// 148, and an up-diagonal with room steps off with 151 and sound 15.
			case 147:
				if (GameSprite.keyDown) {
					this.changeState(2, 61);
				} else if (GameSprite.keyUp && !this.isTouching(2048)) {
					this.setAction(149);
				} else if (GameSprite.keyLeftPressed || GameSprite.keyLeft || GameSprite.keyRightPressed
						|| GameSprite.keyRight) {
					this.setAction(148);
				}
				if (GameSprite.keyUpLeft && this.canStepLeft(-4096, -1920)) {
					this.turnLeft();
					this.setAction(151);
					Game.playSound(15);
					return;
				}
				if (GameSprite.keyUpRight && this.canStepRight(4096, -1920)) {
					this.turnRight();
					this.setAction(151);
					Game.playSound(15);
					return;
				}
				break;
			case 148:
				// While isAtLadderTop holds, action 148 moves by 1024 and switches to 61 or 62
				// with a side key, or back to 147; otherwise a tile-7 column may start state 7
				// action 193.
				if (!this.isAtLadderTop()) {
					if (!this.isTouching(512) && !this.isBlocked(512) || this.isBlocked(1024) || !this.hasTypeSevenNearby()) {
						break;
					}
					this.changeState(7, 193);
					return;
				}
				this.moveBy(1024, 0);
				if (!GameSprite.keyLeftPressed && !GameSprite.keyLeft) {
					if (!GameSprite.keyRightPressed && !GameSprite.keyRight) {
						this.setAction(147);
						break;
					}
					this.turnRight();
					this.switchAction(62);
					return;
				}
				this.turnLeft();
				this.switchAction(61);
				return;
			default:
				break;
			}
			return;
		case 5:
			this.updateGroup5();
			return;
		case 6:
			this.updateGroup6();
			return;
		case 7:
			this.updateGroup7();
			return;
		case 8:
			this.updateGroup8();
			return;
		case 9:
			this.updateGroup9();
			return;
		case 10:
			this.updateGroup10();
			return;
		case 11:
			this.updateGroup11();
			return;
		case 12:
			this.updateGroup12();
			return;
		case 13:
			this.updateGroup13();
			break;
		case 14:
			// Actions 233 and 234 end the level and take a life; the game ends when adjustLives
			// refuses.
			switch (this.action) {
			case 233:
			case 234:
				Actor.endLevel();
				if (!this.adjustLives(-1)) {
					Game.gameOver();
				}
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

    /**
     * Sets motion 1024 and queues the animation for states 27 and 28, or schedules state 5 for 29.
     */
    private void applyTimedEffect()
    {
        setMotion(1024, 0);

        switch (this.state)
        {
            case 27:
                queueAction(207, -1);
                break;

            case 28:
                queueAction(208, -1);
                break;

            case 29:
                scheduleState(5, 2, 30);
                break;
        }
    }

    /**
     * State 27 moves to 28 when grounded or to 29 with vertical input; 28 returns to 27 once
     * ground is lost.
     */
    private void updateModeState()
    {
        switch(this.state)
        {
            case 27:
                if (GameSprite.grounded)
                {
                    changeState(28);
                }
                else if (GameSprite.upHeld || GameSprite.downHeld)
                {
                    changeState(29);
                }

                break;

            case 28:
                if (!GameSprite.grounded)
                {
                    changeState(27);
                }

                break;
        }

    }
    
    /**
     * Air update. If all five sample points are within range, the actor enters group 6 action 188.
     * Otherwise the state decides landing, wall, hazard and ledge handling. The case lists fall
     * through, so early states also run the checks of the later ones.
     */
    private void resolveJumpAction()
    {
        // Five points are tested: both sides at centre height, the centre, and the top and bottom
        // at the centre x.
        if (isWithinRange(Game.distance(boundsBox[2], getCenterY()))
            && isWithinRange(Game.distance(boundsBox[0], getCenterY()))
            && isWithinRange(Game.distance(getCenterX(), getCenterY()))
            && isWithinRange(Game.distance(getCenterX(), boundsBox[1]))
            && isWithinRange(Game.distance(getCenterX(), boundsBox[3])))
        {
            queueCommand(6, 188);
            return;
        }

        switch (state)
        {
            case 30:
                // State 30 becomes 31 once collisionY is positive.
                if (collisionY > 0)
                {
                    changeState(31);
                }
                break;

            case 32:
            case 33:
                // States 32 and 33 in a non-zero phase with collisionX set keep moving at 1536
                // with the current collisionY.
                if (phase != 0 && collisionX != 0)
                {
                    setMotion(1536, collisionY);
                }
                // fall through
            case 34:
            case 35:
            case 36:
            case 38:
            case 166:
                // When grounded or with velX not negative, 36 moves to 168, 38 to 39 and the
                // others to 167.
                if (isGrounded() || velX >= 0)
                {
                    if (state == 36)
                    {
                        changeState(168);
                    }
                    else if (state == 38)
                    {
                        changeState(39);
                    }
                    else
                    {
                        changeState(167);
                    }
                }
                // fall through
            case 40:
            case 47:
            case 64:
            case 167:
                // When tryBlockedGap changes the action, the update stops here.
                if (tryBlockedGap())
                {
                    break;
                }
                // fall through
            case 31:
            case 45:
            case 59:
            case 61:
            case 63:
            case 105:
            case 118:
            case 146:
            case 153:
            case 170:
            case 172:
            case 175:
            case 179:
            case 184:
                // Near a tile-7 column with contact 512 and no block 1024, the climb in state 7
                // action 193 takes over, except in state 35.
                if ((hasPlayerFlag(512) || hasTimerFlag(512))
                    && !hasTimerFlag(1024) && state != 35
                    && hasTypeSevenNearby())
                {
                    queueCommand(7, 193);
                    return;
                }

                // States 175, 172 and 146 queue action 87 once collisionY is positive, and 179,
                // 172 and 146 queue 66 when velX is not negative.
                if ((state == 175 || state == 172 || state == 146) && collisionY > 0)
                {
                    queueAction(87, -1);
                }

                if ((state == 61 || state == 59 || state == 45) && state != 105)
                {
                    handleAction(68);
                }

                if ((state == 179 || state == 172 || state == 146) && velX >= 0)
                {
                    queueAction(66, -1);
                }

                // The hazard alert is tried only for the listed states; when it fires, the rest of
                // this block is skipped.
                if (state != 175 && state != 184 && state != 179 && state != 61
                    && state != 153 && state != 118 && state != 172 && state != 146
                    && state != 166 || !tryHazardAlert())
                {
                    if ((state == 170
                            || state == 167
                            || state == 172
                            || state == 175
                            || state == 146
                            || (state == 61 && phase < 4))
                        && tryBlockedGap())
                    {
                        if (!Actor.canAttack())
                        {
                            break;
                        }
                    }

                    // States 45, 179 and 61 latch onto an adjacent target that is not in state 3:
                    // its direction flag is copied, attribute 8 is cleared, and 126 or 127 is
                    // chosen by its attribute 1.
                    if (state == 45 || state == 179 || state == 61)
                    {
                        if (GameSprite.target != null && GameSprite.target.state != 3
                            && GameSprite.isAdjacent(posX, posY, GameSprite.target.boundsBox))
                        {
                            if (GameSprite.target.isFlagClear())
                            {
                                disableFlag();
                            }
                            else
                            {
                                enableFlag();
                            }

                            removeAttribute(8);

                            if (GameSprite.target.hasAttribute(1))
                            {
                                queueCommand(9, 126);
                            }
                            else
                            {
                                queueCommand(9, 127);
                            }

                            break;
                        }
                    }

                    // collisionY is capped at 4608 (18 pixels per frame) and the actor is snapped
                    // to clampX.
                    if (collisionY >= 4608)
                    {
                        collisionY = 4608;
                        snapTo(clampX, 0);
                    }

                    // Landing when able to act, not busy and without flag 262144 chooses the
                    // landing action in priority order and records the landing height.
                    boolean b = canAct() || canMove();
                    if (b && !isBusy() && !hasPlayerFlag(262144))
                    {
                        if (hasTimerFlag(4096))
                        {
                            Game.playSound(29);
                        }

                        resetInput();

                        if (state == 31)
                        {
                            queueCommand(12, 27);
                        }
                        else if (hasAttribute(67108864))
                        {
                            queueCommand(1, 13);
                        }
                        else if (state == 105)
                        {
                            queueCommand(1, 89);
                        }
                        else if (state == 40 || hasAttribute(256))
                        {
                            queueCommand(1, 18);
                        }
                        else if (velX < 4608
                            && (GameSprite.hasWallLeft || GameSprite.hasWallRight)
                            && !hasAttribute(33554432))
                        {
                            queueCommand(1, 103);

                            if (hasAttribute(128))
                            {
                                setTransition(67, 20);
                            }
                            else
                            {
                                setTransition(67, 1);
                            }
                        }
                        else
                        {
                            queueCommand(1, 15);
                        }

                        // A fall from action 61 or 153 of more than 71936 units (281 pixels)
                        // enters state 14 action 231 instead.
                        if (((element & 0xffff) == 61 || (element & 0xffff) == 153)
                            && this.posY - stats[27] > 71936)
                        {
                            queueCommand(14, 231);
                            return;
                        }

                        // Stores the current posY as the new fall reference. The distance test
                        // above compares against this value.
                        stats[27] = this.posY;
                        return;
                    }

                    // Near or at a ledge while moving right, outside 159, 163 and 164, the actor
                    // enters state 3 action 164.
                    if (isNearbyOrAhead())
                    {
                        if ((element & 0xffff) != 163
                            && (element & 0xffff) != 159
                            && (element & 0xffff) != 164
                            && this.velX > 0)
                        {
                            queueCommand(3, 164);
                        }
                    }

                    // State 61 over a drop column hangs with 157 when attribute 65536 is set, and
                    // with 156 otherwise.
                    if (state == 61 && canDropLeft())
                    {
                        if (hasAttribute(65536))
                        {
                            queueCommand(3, 157);
                            return;
                        }

                        queueCommand(3, 156);
                        return;
                    }
                }
                break;

            // State 44 sets collisionX from costTable by frame index, negated by the direction
            // flag; index 0 gives 7 << 8 = 1792, and frames past the end give 0.
            case 44:
                int mult = 0;

                if (frameIndex < costTable.length)
                {
                    mult = costTable[frameIndex];
                }

                if (isFlagSet())
                {
                    mult = -mult;
                }

                collisionX = mult << 8;
                return;

            // State 58 caps collisionY at 9216, moves stats[19] by stats[24] but not past
            // stats[14], holds the actor against gravity for phases up to 3, and then returns to
            // group 1 action 16.
            case 58:
                if (collisionY >= 9216)
                {
                    collisionY = 9216;
                    snapTo(clampX, 0);
                }

                handleDirectionInput();
                stats[19] += stats[24];
                if (stats[19] <= stats[14])
                {
                    stats[19] = stats[14];
                }

                if (phase <= 3)
                {
                    attackPending = true;
                    return;
                }

                if (canAct() || canMove())
                {
                    queueCommand(1, 16);
                    resetInput();
                }
                return;

            // State 62 caps collisionY at 512 and snaps to clampX.
            case 62:
                if (collisionY >= 512)
                {
                    collisionY = 512;
                    snapTo(clampX, 0);
                    return;
                }
                break;
        }
    }

    /**
     * Entry actions for the states it lists. Most reset the path and queue an animation or the
     * next state; 131 and 37 toggle attribute 1024 to alternate between two animations.
     */
    private void dispatchSecondaryAction()
    {
        switch (state)
        {
            case 145:
                scheduleState(195, 2, 146);
                break;

            case 144:
                resetPath();
                queueAction(194, -1);
                removeAttribute(8);
                break;

            case 141:
                resetPath();
                queueAction(79, -1);
                removeAttribute(8);
                break;

            case 140:
                resetPath();
                queueAction(193, -1);
                break;

            case 139:
                resetPath();
                queueAction(95, -1);
                break;

            case 138:
                setAttackAnim(138, 53);
                break;

            case 137:
                queueAction(143, -1);
                completeAction();
                break;

            case 136:
                resetPath();
                setTransition(134, 137);
                break;

            case 135:
                setNextState(198);
                break;

            case 134:
                setNextState(174);
                break;

            case 133:
                setNextState(173);
                break;

            case 132:
                setNextState(178);
                break;

            case 131:
                if (hasAttribute(1024))
                {
                    removeAttribute(1024);
                }
                else
                {
                    addAttribute(1024);
                }

                if (hasAttribute(1024))
                {
                    setNextState(177);
                }
                else
                {
                    setNextState(176);
                }
                break;

            case 130:
                resetPath();
                attackPending = true;
                queueAction(172, -1);
                break;

            case 129:
                // State 129 tells the link 2018, aligns it to this x and sets a timer of 200.
                linkedActors[0].sendMessage(2018, 0, this);
                setTransition(179, 127);
                linkedActors[0].alignToX(posX);
                timer = 200;
                break;

            case 128:
                resetPath();
                scheduleState(133, 1, 0);
                Game.playSound(43);
                break;

            case 127:
                // State 127 copies the target's motion, sets height 180 and centres on it;
                // resetFrame runs unless the low half of element is 129.
                resetPath();

                if (GameSprite.target.collisionX != collisionX || GameSprite.target.collisionY != collisionY)
                {
                    setMotion(GameSprite.target.collisionX, GameSprite.target.collisionY);
                }
                    
                setHeight(180);
                queueAction(12, -1);
                setPos(GameSprite.target.getCenterX(), GameSprite.target.getCenterY());
                assignTarget(GameSprite.target);

                if ((element & 0xffff) != 129)
                {
                    resetFrame();
                }
                break;

            case 126:
                attackPending = true;
                queueAction(12, -1);
                assignTarget(GameSprite.target);
                resetPath();
                moveTo(GameSprite.target.collisionX, GameSprite.target.collisionY);
                setPos(GameSprite.target.getCenterX(), GameSprite.target.boundsBox[1]);
                break;

            case 125:
                setNextState(54);
                break;

            case 124:
                resetPath();
                queueAction(53, -1);
                linkedActors[0].sendMessage(2008, 0, this);
                break;

            case 123:
                queueAction(70, -1);
                break;

            case 122:
                resetPath();
                setTransition(16, 123);
                break;

            case 121:
                scheduleState(125, 2, 58);
                break;

            case 120:
                resetPath();
                // State 120 tells the link 2016 and sets up a path from this actor's pixel
                // position to the link's top centre in stats 4 to 14, with step 20 in stats[10].
                linkedActors[0].sendMessage(2016, -1, this);
                setNextState(124);
                Actor link = (Actor) linkedActors[0];
                stats[6] = link.getCenterX() >> 8;
                stats[7] = link.boundsBox[1] >> 8;
                stats[4] = stats[6];
                stats[5] = posY >> 8;
                stats[10] = 20;
                stats[13] = posX >> 8;
                stats[14] = posY >> 8;
                stepTimer();
                Game.playSound(35);
                break;

            case 119:
                resetPath();
                queueAction(30, -1);
                attackPending = true;
                break;

            case 117:
                scheduleState(12, 2, 118);
                break;

            case 116:
                resetPath();
                queueAction(12, -1);
                break;

            case 76:
                setNextState(199);
                break;

            case 57:
                queueAction(305, -1);
                break;

            case 56:
            case 55:
                // States 55 and 56 choose their own follow-up; both play sound 29 and schedule
                // sequence 14.
                if(state == 56)
                {
                    setTransition(306, 57);
                }
                else
                {
                    setTransition(307, 54);
                }
                Game.playSound(29);
                scheduleSeq(14, 8, 37);
                break;

            case 54:
                resetPath();
                queueAction(302, -1);
                break;

            case 53:
                queueAction(28, -1);
                break;

            case 52:
                setTransition(27, 53);
                resetPath();
                Game.playSound(16);
                break;

            case 50:
                queueAction(200, -1);
                break;

            case 49:
                setTransition(199, 50);
                break;

            case 48:
                queueAction(132, -1);
                break;

            case 46:
                resetPath();
                scheduleState(230, 2, 47);
                break;

            case 37:
                removeAttribute(8);

                if (hasAttribute(1024))
                {
                    removeAttribute(1024);
                }
                else
                {
                    addAttribute(1024);
                }

                if (hasAttribute(1024))
                {
                    scheduleState(100, 2, 38);
                }
                else
                {
                    scheduleState(97, 2, 38);
                }
                break;
        }

    }

    /**
     * Per-frame handling for the listed states. Many set attackPending to hold the actor against
     * gravity, read direction keys to flip the direction flag, and leave through queueCommand.
     */
    private void dispatchPrimaryAction()
    {
        switch (this.state)
        {
            case 5:
                queueCommand(1, 5);
                break;

            // States 49 and 50 pin the shared instance to the position of links[4].
            case 49:
            case 50:
                instance.posX = linkedActors[4].posX;
                instance.posY = linkedActors[4].posY;
                break;

            case 52:
            case 53:
                // States 52 and 53: confirm moves to 136 in mode 1 or requests action 2 otherwise;
                // without confirm, marker 2 is shown.
                if (GameSprite.confirmPressed)
                {
                    if (mode == 1)
                    {
                        changeState(136);
                    }
                    else
                    {
                        handleAction(2);
                    }
                }
                else
                {
                    showMarker(2);
                }

                attackPending = true;
                break;

            case 54:
            case 57:
                // States 54 and 57 need a nearest object; without one the actor falls with 62.
                if (getNearest() == null)
                {
                    queueCommand(2, 62);
                    break;
                }
                else if (GameSprite.upHeld
                    || GameSprite.downHeld || GameSprite.upAltHeld)
                {
                    if (state == 54)
                    {
                        if (GameSprite.upAltHeld)
                        {
                            enableFlag();
                        }
                        else if (GameSprite.downHeld)
                        {
                            disableFlag();
                        }

                        queueCommand(2, 33);
                    }
                    else
                    {
                        // State 57 builds the pattern box for group 9 variant 54 and changes to 55
                        // when both of Game.distance's results for its corners are below 20.
                        fillPattern(GameSprite.pattern, 9, 54);
                        int x = GameSprite.pattern[0];
                        int y = GameSprite.pattern[1];
                        if (Game.distance(x, y) < 20
                            && Game.distance(GameSprite.pattern[2], GameSprite.pattern[1]) < 20)
                        {
                            this.changeState(55);
                            return;
                        }
                    }
                }
                else 
                {
                    if (state != 57 
                        && (GameSprite.attackPressed))
                    {
                        this.changeState(56);
                    }
                    else
                    {
                        // Without a wall, state 54 queues 302 and 57 queues 305; with a wall, the
                        // queued action and a push of 512 either way depend on the wall side and
                        // the direction flag.
                        if(!GameSprite.hasWallLeft 
                            && !GameSprite.hasWallRight)
                        {
                            int newState = 302;

                            if(state != 54)
                            {
                                newState = 305;
                            }

                            queueAction(newState, -1);
                            break;
                        }
                        else if(isFlagSet())
                        {
                            if(GameSprite.hasWallLeft)
                            {
                                int newState = 303;

                                if (state == 57)
                                {
                                    newState = 324;
                                }

                                queueAction(newState, -1);
                                this.collisionX = -512;
                            }
                            else
                            {
                                int newState = 304;

                                if (state == 57)
                                {
                                    newState = 325;
                                }

                                queueAction(newState, -1);
                                this.collisionX = 512;
                            }
                        }
                        else if(GameSprite.hasWallRight)
                        {
                            int newState = 303;

                            if (state == 57)
                            {
                                newState = 324;
                            }

                            queueAction(newState, -1);
                            this.collisionX = 512;
                        }
                        else
                        {
                            int newState = 303;

                            if(state == 57)
                            {
                                newState = 325;
                            }

                            queueAction(newState, -1);
                            this.collisionX = -512;
                            break;
                        }
                    }
                }

                break;

            case 116:
                attackPending = true;

                if (GameSprite.upAltHeld)
                {
                    enableFlag();
                    changeState(117);
                    return;
                }

                if (GameSprite.downHeld)
                {
                    disableFlag();
                    changeState(117);
                    return;
                }

                if (GameSprite.attackPressed)
                {
                    queueCommand(2, 61);
                    return;
                }

                if (GameSprite.confirmPressed)
                {
                    linkedActors[0] = null;
                    Actor closest = null;
                    Actor candidate;

                    // the last actor in range wins
                    for (int i = 0; (candidate = (Actor) GameSprite.actors[i]) != null; i++)
                    {
                        // Within 56 pixels horizontally.
                        if (Math.abs(posX - candidate.posX) < 14336)
                        {
                            closest = candidate;
                        }
                    }

                    if (closest != null)
                    {
                        linkedActors[0] = closest;
                        changeState(120);
                        return;
                    }
                }
                break;

            case 119:
                attackPending = true;
                break;

            case 120:
                attackPending = true;
                handleDirectionInput();

                // State 120 lands on the link once attribute 2 is set, stepTimer reports done and
                // the actor is grounded; the link then gets 2004.
                if (hasAttribute(2) && stepTimer() && isGrounded())
                {
                    linkedActors[0].sendMessage(2004, 0, this);
                    changeState(121);
                    return;
                }
                break;

            case 121:
                attackPending = true;
                handleDirectionInput();
                break;

            case 122:
                break;

            case 123:
                if (isFlagSet() && (GameSprite.rightHeld || GameSprite.downHeld))
                {
                    disableFlag();
                }
                else if (isFlagClear() && (GameSprite.leftHeld || GameSprite.upAltHeld))
                {
                    enableFlag();
                }

                if (!GameSprite.upHeld
                    && (!isFlagSet() || !GameSprite.upAltHeld)
                    && (!isFlagClear() || !GameSprite.downHeld))
                {
                    break;
                }

                queueCommand(1, 41);
                break;

            case 124:
                attackPending = true;

                if (GameSprite.confirmPressed)
                {
                    changeState(125);
                    return;
                }
                break;

            case 125:
                attackPending = true;
                // State 125 tracks the focus actor and tells the link 2009 once it leaves the
                // view; on landing it jumps with 59 when the link has attribute 64, and falls with
                // 61 otherwise.
                trackActor(GameSprite.focusActor, 1);

                if (linkedActors[0] != null && !GameSprite.isInView(GameSprite.focusActor))
                {
                    linkedActors[0].sendMessage(2009, 0, this);
                }

                if (isGrounded())
                {
                    if (linkedActors[0].hasAttribute(64))
                    {
                        queueCommand(2, 59);
                        return;
                    }

                    queueCommand(2, 61);
                    return;
                }
                break;

            case 126:
                attackPending = true;

                if (GameSprite.target.collisionX == collisionX && GameSprite.target.collisionY == collisionY)
                {
                    break;
                }

                moveTo(GameSprite.target.collisionX, GameSprite.target.collisionY);
                break;

            case 127:
                if (GameSprite.target.collisionX != collisionX || GameSprite.target.collisionY != collisionY)
                {
                    setMotion(GameSprite.target.collisionX, GameSprite.target.collisionY);
                }

                if (GameSprite.confirmPressed)
                {
                    handleAction(16);
                    return;
                }
                break;

            case 129:
                // State 129 sets height 180 from frame 6 on.
                if (frameIndex >= 6)
                {
                    setHeight(180);
                    return;
                }
                break;

            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
                attackPending = true;
                break;

            case 137:
                setAttackAnim(137, 138);
                break;

            case 138:
                advanceSequence(0);
                break;

            case 139:
                attackPending = true;

                if (isFlagSet() && (GameSprite.rightHeld || GameSprite.downHeld))
                {
                    disableFlag();
                }
                else if (isFlagClear() && (GameSprite.leftHeld || GameSprite.upAltHeld))
                {
                    enableFlag();
                }

                // State 139 keeps hanging unless an action key points the way it faces and timer
                // flag 4 is clear; a link with attribute 2 then goes to 42, otherwise to 37.
                if (!GameSprite.actionHeld
                    && (!isFlagSet() || !GameSprite.actionLeftHeld)
                    && (!isFlagClear() || !GameSprite.actionRightHeld)
                    || hasTimerFlag(4))
                {
                    break;
                }

                if (linkedActors[2].hasAttribute(2))
                {
                    queueCommand(1, 42);
                    return;
                }

                changeState(37);
                break;

            case 140:
                if (!GameSprite.actionHeld
                    && (!isFlagSet() || !GameSprite.actionLeftHeld)
                    && (!isFlagClear() || !GameSprite.actionRightHeld))
                {
                    if (GameSprite.confirmPressed)
                    {
                        handleAction(2);
                        return;
                    }

                    if (GameSprite.attackPressed)
                    {
                        queueCommand(2, 61);
                        return;
                    }

                    showMarker(2);
                    return;
                }

                queueCommand(1, 42);
                break;

            case 141:
                attackPending = true;

                if (isFlagSet() && (GameSprite.rightHeld || GameSprite.downHeld))
                {
                    disableFlag();
                }
                else if (isFlagClear() && (GameSprite.leftHeld || GameSprite.upAltHeld))
                {
                    enableFlag();
                }

                if (!GameSprite.upHeld
                    && (!isFlagSet() || !GameSprite.upAltHeld)
                    && (!isFlagClear() || !GameSprite.downHeld))
                {
                    if (GameSprite.attackPressed)
                    {
                        queueCommand(2, 61);
                        return;
                    }
                    break;
                }

                Game.playSound(15);

                if (GameSprite.upHeld)
                {
                    queueCommand(2, 172);
                    return;
                }

                queueCommand(2, 33);
                break;

            case 144:
                attackPending = true;

                if (!GameSprite.upHeld
                    && (!isFlagClear() || !GameSprite.upAltHeld)
                    && (!isFlagSet() || !GameSprite.downHeld))
                {
                    if (GameSprite.attackPressed)
                    {
                        queueCommand(2, 61);
                        return;
                    }
                    break;
                }

                if (GameSprite.upHeld)
                {
                    changeState(145);
                    return;
                }

                Game.playSound(15);
                queueCommand(2, 166);
                break;

            case 145:
                if (isGrounded())
                {
                    Game.playSound(15);
                }
                break;
        }
    }
    private int standingTile;
    private int idleCounter;
    private int pushCounter;
    private int fallCounter;

    /**
     * Per-frame input for states 171 to 182. Attribute 16384 drops into the fall. A side action
     * toward a free side pushes off into 186, down drops, and up goes to 174. Held directions move
     * along, turning at a blocked corner (176 or 177) or into 180 at a hazard, and tile 24 at both
     * corners enters group 4 action 147.
     */
    private void optimizeMoves() {
        if (hasAttr(16384)) {
            playAnim(2, 61);
            setState(87, -1);
            return;
        } else {
            switch (state) {
                case 171:
                case 176:
                case 177:
                    if (GameSprite.leftAction && isLeftBlocked(-4096, 0)) {
                        moveRight();
                        setNextState(186);
                        Game.playSound(15);
                        return;
                    }
                    if (GameSprite.rightAction && isRightBlocked(4096, 0)) {
                        moveLeft();
                        setNextState(186);
                        Game.playSound(15);
                        return;
                    }
                    if (GameSprite.downPressed) {
                        playAnim(2, 61);
                        setState(87, -1);
                        return;
                    }
                    if (GameSprite.upPressed) {
                        setNextState(174);
                        Game.playSound(15);
                        return;
                    }
                    if (GameSprite.leftPressed || GameSprite.leftHeld) {
                        // Both corners are tested for tile 24 four pixels to the side.
                        if (isTypeAdjacent(-1024, 0, true, true, 24)) {
                            playAnim(4, 147);
                            return;
                        } else if (isLeftBlocked(-1024, 0)) {
                            if (!isLeftHazard(-1024, 0)) {
                                setNextState(176);
                                return;
                            } else {
                                moveLeft();
                                setNextState(180);
                                return;
                            }
                        } else {
                            setNextState(173);
                            return;
                        }
                    }
                    if (GameSprite.rightPressed || GameSprite.rightHeld) {
                        if (isTypeAdjacent(1024, 0, true, true, 24)) {
                            playAnim(4, 147);
                            return;
                        } else if (isRightBlocked(1024, 0)) {
                            if (!isRightHazard(1024, 0)) {
                                setNextState(177);
                                return;
                            } else {
                                moveRight();
                                setNextState(180);
                                return;
                            }
                        } else {
                            setNextState(173);
                            return;
                        }
                    }
                    break;
                case 173:
                    if (isTypeAdjacent(0, 0, true, true, 24)) {
                        playAnim(4, 147);
                        return;
                    }
                    if (dirX < 0) {
                        if (isLeftHazard(0, 0)) {
                            moveLeft();
                            setNextState(181);
                            return;
                        } else if (isLeftBlocked(0, 0)) {
                            setNextState(176);
                            return;
                        }
                    } else if (dirX > 0) {
                        if (isRightHazard(0, 0)) {
                            moveRight();
                            setNextState(181);
                            return;
                        } else if (isRightBlocked(0, 0)) {
                            setNextState(177);
                            return;
                        }
                    }
                    addVelocity(1024, 0);
                    if (GameSprite.leftPressed || GameSprite.leftHeld) {
                        moveRight();
                        setState(76, -1);
                        return;
                    }
                    if (GameSprite.rightPressed || GameSprite.rightHeld) {
                        moveLeft();
                        setState(76, -1);
                        return;
                    }
                    setNextState(171);
                    return;
                // State 180: side presses toward an open column go to 182, up to 183, side actions
                // leave with 166, and down drops with flags set; with no input it falls through
                // into 181, which does nothing.
                case 180:
                    if (GameSprite.rightPressed && hasTypeSevenNearby() && !isRightBlocked(-1024, 0)) {
                        setNextState(182);
                        return;
                    } else if (GameSprite.leftPressed && isBusy() && !isLeftBlocked(-1024, 0)) {
                        setNextState(182);
                        return;
                    } else if (GameSprite.upPressed) {
                        setNextState(183);
                        return;
                    } else if ((GameSprite.leftAction && hasTypeSevenNearby()) || (GameSprite.rightAction && isBusy())) {
                        playAnim(2, 166);
                        Game.playSound(15);
                        return;
                    } else if (GameSprite.downPressed) {
                        setFlags(true, false);
                        playAnim(2, 61);
                        return;
                    }
                case 181:
                    return;
                case 182:
                    // State 182 moves by the current speed once ready and returns to 171.
                    if (isReady()) {
                        addVelocity(1024, 0);
                        setPos(posX + speedX, posY);
                        setNextState(171);
                    }
                    break;
            }
        }
    }

    /**
     * Entry setup for states 171 to 186 with a delay of 8. State 171 chooses the hazard, corner or
     * turn state from the tiles around the actor's top; for arg 5 after 175 or 179 it goes to 178
     * with a follow-up.
     */
    private void simplifyLoadStore(int i) {
        setDelay(8);
        switch (state) {
            case 171:
                resetMotion();
                setState(79, -1);
                setLockedSide(i, false);
                // Tile 5 at the centre or right edge with an empty tile one tile to its left moves
                // left into 180; the mirrored check moves right into 180.
                if (Game.tileAt(posX, bounds[1] + 1920) == 5 && Game.tileAt(posX - 3840, bounds[1] + 1920) == 0 || Game.tileAt(bounds[2], bounds[1] + 1920) == 5 && Game.tileAt(bounds[2] - 3840, bounds[1] + 1920) == 0) {
                    moveLeft();
                    setStance(hasTypeSevenNearby(), 3840);
                    setNextState(180);
                    return;
                } else if (isLeftBlocked(0, 0) && !isRightHazard(0, 0)) {
                    moveRight();
                    setNextState(176);
                    return;
                } else if (Game.tileAt(posX, bounds[1]) == 5 && Game.tileAt(posX + 3840, bounds[1]) == 0 || Game.tileAt(bounds[0], bounds[1]) == 5 && Game.tileAt(bounds[0] + 3840, bounds[1]) == 0) {
                    moveRight();
                    setStance(hasTypeSevenNearby(), 3840);
                    setNextState(180);
                    return;
                } else if (isRightBlocked(0, 0)) {
                    moveLeft();
                    setNextState(177);
                    return;
                } else {
                    if (i == 5) {
                        if ((previousState & 0xFFFF) == 179 || (previousState & 0xFFFF) == 175) {
                            setNextState(178);
                            gotoState((previousState & 0xFFFF) == 179 ? 86 : 81, 171);
                        }
                        return;
                    }
                    break;
                }
            case 173:
                if (GameSprite.leftPressed || GameSprite.leftHeld) {
                    moveRight();
                    setState(76, -1);
                } else if (GameSprite.rightPressed || GameSprite.rightHeld) {
                    moveLeft();
                    setState(76, -1);
                }
                addVelocity(1024, 0);
                return;
            case 174:
                setAction(77, 2, 175);
                return;
            case 176:
                resetMotion();
                setState(83, -1);
                setStance(true, 0);
                return;
            case 177:
                resetMotion();
                setState(83, -1);
                setStance(false, 0);
                return;
            case 180:
                resetMotion();
                setState(187, -1);
                setLockedSide(i, true);
                return;
            case 181:
                resetMotion();
                gotoState(185, 180);
                setStance(hasTypeSevenNearby(), 3840);
                return;
            case 182:
                setSpreadBounds(186);
                setFlagsAll(true, false, true, false);
                return;
            case 183:
                setAction(188, 2, 184);
                return;
            case 185:
                gotoState(190, 180);
                return;
            case 186:
                setAction(84, 2, 179);
                return;
        }
    }

    /**
     * Per-frame movement for states 187 to 191. State 187 floats. State 188 can kick off a wall
     * with action 71. Up, down and side keys then set velocity (768 each way) and the state;
     * opposing keys or two diagonals cancel each other. The box is kept against solid tiles of its
     * column.
     */
    private void optimizeJumps() {
        switch (state) {
            case 187:
                attackPending = true;
                return;
            case 188:
                // In 188, an empty tile past one edge with a solid tile at the other edge and a
                // side action kicks off into group 2 action 153.
                if (Game.tileAt(bounds[2] + 1920, currentRow()) == 0 && IsSolidTile(Game.tileAt(bounds[0], currentRow()))) {
                    if (GameSprite.rightAction) {
                        moveLeft();
                        setAction(71, 2, 153);
                        Game.playSound(15);
                    }
                } else if (Game.tileAt(bounds[0] - 1920, currentRow()) == 0 && IsSolidTile(Game.tileAt(bounds[2], currentRow())) && GameSprite.leftAction) {
                    moveRight();
                    setAction(71, 2, 153);
                    Game.playSound(15);
                }
                if (animation == 71) {
                    return;
                }
                // falls through
            case 189:
            case 190:
            case 191:
                int newState = 0;
                int moveSide = 0;
                // two diagonals held at once cancel the movement
                boolean flag = (GameSprite.upLeftHeld && GameSprite.upRightHeld) || (GameSprite.upLeftHeld && GameSprite.downLeftHeld)
                        || (GameSprite.upLeftHeld && GameSprite.downRightHeld) || (GameSprite.upRightHeld && GameSprite.downLeftHeld)
                        || (GameSprite.upRightHeld && GameSprite.downRightHeld);
                if (!(GameSprite.upHeld && GameSprite.downHeld) && !flag) {
                    // Up gives -768 (3 pixels per frame up), down gives 768.
                    if (GameSprite.upPressed || GameSprite.upHeld || GameSprite.upLeftHeld || GameSprite.upRightHeld) {
                        setNextState(189);
                        newState = -768;
                    } else if (GameSprite.downPressed || GameSprite.downHeld || GameSprite.downLeftHeld || GameSprite.downRightHeld) {
                        setNextState(190);
                        newState = 768;
                    }
                }
                if (!(GameSprite.leftHeld && GameSprite.rightHeld) && !flag) {
                    if (GameSprite.leftPressed || GameSprite.leftHeld || GameSprite.upLeftHeld || GameSprite.downLeftHeld) {
                        moveRight();
                        setNextState(191);
                        moveSide = 768;
                    } else if (GameSprite.rightPressed || GameSprite.rightHeld || GameSprite.upRightHeld || GameSprite.downRightHeld) {
                        moveLeft();
                        setNextState(191);
                        moveSide = 768;
                    }
                }
                if (moveSide == 0 && newState == 0) {
                    setNextState(188);
                }
                addVelocity(moveSide, newState);
                // While not falling, gravity stays off for the next frame.
                if (speedY <= 0) {
                    attackPending = true;
                }
                int currentTileLeft;
                if (dirY < 0 || speedY < 0) {
                    int topTile = Game.tileAt(currentColumn(), bounds[1]);
                    int bottomTile = Game.tileAt(currentColumn(), bounds[3]);
                    // Moving up with an empty top tile and a solid bottom tile scans downward 15
                    // units at a time, up to a tile below the bottom, and aligns the top just
                    // below the first solid tile.
                    if (topTile < 9 && !IsSolidTile(topTile) && (bottomTile >= 9 || IsSolidTile(bottomTile))) {
                        int scanY = bounds[1];
                        while (Game.tileAt(currentColumn(), scanY) < 9 && !IsSolidTile(Game.tileAt(currentColumn(), scanY)) && scanY <= bounds[3] + 3840) {
                            scanY += 15;
                        }
                        alignTo(Actor.snapToTile(scanY) + 256, bounds[1]);
                    }
                    // Tile 24 at the top, within 3 pixels of its boundary, grabs on: group 4
                    // action 147, then 154 with action 75.
                    if (Game.tileAt(currentColumn(), bounds[1]) == 24 && bounds[1] - Actor.snapToTile(bounds[1]) <= 768) {
                        playAnim(4, 147);
                        setNextState(154);
                        setAction(75, 1, 0);
                        return;
                    }
                }

                // -86065491 marks that no row was found
                if (dirX > 0 || speedX > 0) {
                    int synTileX = -86065491;
                    // Moving right with open space at the right edge but solid at the left, at the
                    // current row or the bottom: the right edge walks left a tile at a time to the
                    // nearest solid tile and the box is moved there. The scan stops at x 0.
                    if (!IsSolidTile(Game.tileAt(bounds[2], currentRow())) && IsSolidTile(Game.tileAt(bounds[0], currentRow()))) {
                        synTileX = currentRow();
                    } else if (!IsSolidTile(Game.tileAt(bounds[2], bounds[3])) && IsSolidTile(Game.tileAt(bounds[0], bounds[3]))) {
                        synTileX = bounds[3];
                    }
                    if (synTileX != -86065491) {
                        currentTileLeft = Actor.snapToTile(bounds[2]) + 3840 - 256;
                        while (!IsSolidTile(Game.tileAt(currentTileLeft, synTileX)) && currentTileLeft > 0) {
                            currentTileLeft -= 3840;
                        }
                        moveBy(currentTileLeft, bounds[2]);
                    }
                } else if (dirX < 0 || speedX < 0) {
                    int synTileY = -86065491;
                    // Moving left mirrors this, walking the left edge right until a solid tile or
                    // the level width.
                    if (!IsSolidTile(Game.tileAt(bounds[0], currentRow())) && IsSolidTile(Game.tileAt(bounds[2], currentRow()))) {
                        synTileY = currentRow();
                    } else if (!IsSolidTile(Game.tileAt(bounds[0], bounds[3])) && IsSolidTile(Game.tileAt(bounds[2], bounds[3]))) {
                        synTileY = bounds[3];
                    }
                    if (synTileY != -86065491) {
                        currentTileLeft = Actor.snapToTile(bounds[0]);
                        while (!IsSolidTile(Game.tileAt(currentTileLeft, synTileY)) && currentTileLeft <= Game.levelWidth() << 8) {
                            currentTileLeft += 3840;
                        }
                        moveBy(currentTileLeft, bounds[0]);
                    }
                }

                // Moving down over a tile below 4 at the bottom ends in the fall state.
                if (dirY > 0 || speedY > 0) {
                    if (Game.tileAt(currentColumn(), bounds[3]) < 4) {
                        playAnim(2, 61);
                        alignTo(bounds[3], currentRow());
                        return;
                    }
                }
                // When the centre is not on a solid tile, the move is undone by restoring the last
                // position.
                if (!IsSolidTile(Game.tileAt(currentColumn(), currentRow()))) {
                    setPos(lastX, lastY);
                }
                return;
        }
    }

    /**
     * State 193's entry centres the actor on the tile-7 column under its centre or either edge,
     * one pixel higher when the tile below is 20 or more. 196 climbs off sideways, and 197 steps
     * across at 3840 divided by the animation length per frame.
     */
    private void optimizeTypeChecks() {
        switch (state) {
            case 193:
                if ((previousState & 0xFFFF) == 148) {
                    setPosY(bounds[3]);
                } else if ((previousState & 0xFFFF) == 147) {
                    setPosY(bounds[3]);
                }
                resetMotion();
                int column = currentColumn();
                int tile = Game.tileAt(column, posY);
                if (tile != 7) {
                    column = bounds[0];
                    tile = Game.tileAt(column, posY);
                }
                if (tile != 7) {
                    column = bounds[2];
                    tile = Game.tileAt(column, posY);
                }
                // The centre of the tile: the snapped x plus 1920, half a tile.
                posX = Actor.snapToTile(column) + 1920;
                tile = Game.tileAt(column, posY + 256);
                if (tile >= 20) {
                    posY -= 256;
                }
                setState(319, -1);
                return;
            case 194:
                setState(320, -1);
                return;
            case 195:
                setState(321, -1);
                return;
            case 196:
                if (GameSprite.leftAction) {
                    moveRight();
                } else {
                    moveLeft();
                }
                setAction(322, 2, 35);
                return;
            case 197:
                resetMotion();
                setFlags(false, true);
                gotoState(326, 193);
                // 3840 / stepsFor spreads one tile over the animation; 10 steps give 384 per
                // frame.
                addVelocity(3840 / stepsFor(animation), 0);
                return;
        }
    }

    /**
     * Per-frame climbing input for 193 to 195. Side actions leave with 196. Side presses grab tile
     * 24, step off onto a floor, or drop. Up and down then set speed -768 or 1536 and the state.
     * Descending onto a tile of 20 or more under the feet ends in action 0.
     */
    private void optimizeConditionals() {
        switch (state) {
            case 193:
                if (GameSprite.leftAction || GameSprite.rightAction) {
                    setNextState(196);
                    return;
                } else if (GameSprite.leftPressed || GameSprite.rightPressed) {
                    if (GameSprite.leftPressed) {
                        // The left side checks the tile one tile past the left edge at top height;
                        // 24 there grabs it with 152, and a floor step or a drop is taken only
                        // when isBusy holds.
                        int aheadX = bounds[0] - 3840;
                        int aheadY = bounds[1];
                        if (Game.tileAt(aheadX, aheadY) == 24) {
                            moveRight();
                            playAnim(4, 152);
                            return;
                        } else if (isBusy() && Game.tileAt(posX - 3840, posY) >= 20 && Game.tileAt(posX - 3840, posY + 3840) < 20) {
                            setPosY(posY - 3840);
                            shiftToSide(true);
                            playAnim(1, 0);
                            return;
                        } else if (isBusy() && Game.tileAt(posX - 3840, posY) < 20) {
                            shiftToSide(false);
                            playAnim(2, 61);
                            return;
                        } else {
                            moveRight();
                        }
                    } else if (GameSprite.rightPressed) {
                        int aheadX = bounds[2] + 3840;
                        int aheadY = bounds[1];
                        if (Game.tileAt(aheadX, aheadY) == 24) {
                            moveLeft();
                            playAnim(4, 152);
                            return;
                        } else if (hasTypeSevenNearby() && Game.tileAt(posX + 3840, posY) >= 20 && Game.tileAt(posX + 3840, posY + 3840) < 20) {
                            setPosY(posY - 3840);
                            shiftToSide(true);
                            playAnim(1, 0);
                            return;
                        } else if (hasTypeSevenNearby() && Game.tileAt(posX + 3840, posY) < 20) {
                            shiftToSide(false);
                            playAnim(2, 61);
                            return;
                        } else {
                            moveLeft();
                        }
                    }
                }
                // falls through
            case 194:
            case 195:
                int newState = 0;
                if (GameSprite.upHeld) {
                    setNextState(194);
                    newState = -768;
                } else if (GameSprite.downHeld) {
                    setNextState(195);
                    newState = 1536;
                }
                if (newState == 0) {
                    setNextState(193);
                }
                addVelocity(0, newState);
                if (dirY < 0 || speedY < 0) {
                    if (Game.tileAt(posX, bounds[1] + speedY) != 7) {
                        addVelocity(0, 0);
                    }
                }
                // Descending onto a standing tile of 20 or more raises the actor 15 units and ends
                // the climb.
                if ((dirY > 0 || speedY > 0) && standingTile >= 20) {
                    posY -= 15;
                    applyGravity();
                    playAnim(1, 0);
                    return;
                }
                return;
        }
    }

    /**
     * Death handling: 231 goes to 233 when slot 4 holds a kind-24 actor and to 232 otherwise; 232
     * ends the game; 233 and 234 flush statics and start a slow fall; 235 returns to 232.
     */
    private void optimizeExceptionFrames() {
        setTimer(0);
        switch (state) {
            case 231:
                if (instance.slots[4] != null && instance.slots[4].kind == 24) {
                    setNextState(233);
                } else {
                    gotoState(11, 232);
                    resetMotion();
                }
                break;
            case 232:
                Game.endGame();
                break;
            case 233:
                Actor.flushStatics();
                setState(18, -1);
                speedY = 256;
                setVelocity(0, 1024);
                break;
            case 234:
                Actor.flushStatics();
                setState(333, -1);
                setVelocity(0, 256);
                break;
            case 235:
                gotoState(0, 232);
                break;
        }
    }

    /**
     * Entry setup for states 147 to 152 with a delay of 8.
     */
    private void optimizeStores(int i) {
        setDelay(8);
        switch (state) {
            case 147:
                resetMotion();
                setState(60, -1);
                setPhase(0);
                // Entering 147 from another group with arg 4, or from 152, scans the column for a
                // floor tile (downward from 60 pixels above when not rising, upward from 15 pixels
                // above when rising) and places the box top one tile plus one pixel below the
                // snapped floor row.
                if (i == 4 && previousState >> 16 != 1 || (previousState & 0xFFFF) == 152) {
                    int column = currentColumn();
                    int checkTileY;
                    int scanY = (dirY >= 0) ? (posY - 15360 - 256) : (posY - 3840 - 256);
                    byte isActingRight = 1;
                    while (isActingRight != 0) {
                        if (Actor.isFloorTile(Game.tileAt(column, scanY))) {
                            break;
                        }
                        if (dirY >= 0) {
                            scanY += 3840;
                            isActingRight = (byte) ((scanY < bounds[3]) ? 1 : 0);
                        } else {
                            scanY -= 3840;
                            isActingRight = (byte) ((scanY > 0) ? 1 : 0);
                        }
                    }
                    checkTileY = posY - bounds[1] + Actor.snapToTile(scanY) + 3840 + 256;

                    setPosX(posX);
                    lastX = posX;
                    setPosY(checkTileY);
                    lastY = posY;
                }
                break;
            case 148:
                if (GameSprite.leftPressed || GameSprite.leftHeld) {
                    moveRight();
                    setState(61, -1);
                } else if (GameSprite.rightPressed || GameSprite.rightHeld) {
                    moveLeft();
                    setState(62, -1);
                }
                addVelocity(1024, 0);
                // State 148 may start a climb with action 197 when free, touching 512, not blocked
                // by 1024, and canStartClimb agrees.
                if (!isOccupied() && (hasAttr(512) || hasOtherAttr(512)) && !hasOtherAttr(1024) && canStartClimb()) {
                    playAnim(7, 197);
                    return;
                }
                break;
            case 149:
                setAction(63, 1, 0);
                break;
            case 150:
                resetMotion();
                gotoState(59, 147);
                break;
            case 151:
                alignTo(bounds[3], posY);
                setAction(84, 2, 179);
                break;
            case 152:
                resetMotion();
                gotoState(326, 147);
                addVelocity(3840 / stepsFor(animation), 0);
                break;
        }
    }
   static Stage stage;

   /**
    * Entry setup for states 221 to 230 after setting flag 8: each enters an animation or queues a
    * transition; 222 and 225 face the pressed side.
    */
   private void updateAttackPhase() {
      this.setFlags(8);
      switch(this.state) {
         case 221:
            this.enterState(60, -1);
            this.finishAction();
            break;
         case 222:
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(61, -1);
               }
            } else {
               this.faceLeft();
               this.enterState(61, -1);
            }

            this.applyMask(1024, 0);
            break;
         case 223:
            this.queueTransition(63, 224);
            break;
         case 224:
            this.enterState(12, -1);
            this.finishAction();
            break;
         case 225:
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(19, -1);
               }
            } else {
               this.faceLeft();
               this.enterState(19, -1);
            }

            this.applyMask(1024, 0);
            break;
         case 226:
            this.queueTransition(59, 221);
            break;
         case 227:
            this.finishAction();
            this.queueTransition(52, 224);
            break;
         case 228:
            this.finishAction();
            this.queueTransition(134, 229);
            break;
         case 229:
            this.enterState(143, -1);
            this.resetStats();
            break;
         case 230:
            this.setAttackAnim(230, 224);
      }

   }

   /**
    * Per-frame input for 221 to 230: side keys lead to 222 or 225, down drops, up goes to 223,
    * fire in 224 or 225 chooses 227 or 228 by mode, and 230 fires through drawPath every frame.
    */
   private void updateGuardPhase() {
      switch(this.state) {
         case 221:
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.setNextState(222);
                  return;
               }

               if(Entity.padDown) {
                  this.moveSideways(this.position[3]);
                  this.queueChoice(2, 61);
                  return;
               }

               if(Entity.padUp) {
                  this.setNextState(223);
               }
            } else {
               this.setNextState(222);
            }
            break;
         case 222:
            this.applyMask(1024, 0);
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(61, -1);
               } else {
                  this.setNextState(221);
               }
            } else {
               this.faceLeft();
               this.enterState(61, -1);
            }
            break;
         case 224:
            if(Entity.keyFire) {
               if(this.mode == 0) {
                  this.setNextState(227);
               } else if(this.mode == 1) {
                  this.setNextState(228);
               }
            } else if(!Entity.padLeft && !Entity.keyLeft) {
               if(!Entity.padRight && !Entity.keyRight) {
                  if(Entity.padDown) {
                     this.setNextState(226);
                  } else if(Entity.padUp) {
                     this.queueChoice(2, 32);
                  } else if(Entity.keyPound || Entity.keyStar) {
                     this.queueChoice(2, 33);
                  }
               } else {
                  this.setNextState(225);
               }
            } else {
               this.setNextState(225);
            }
            break;
         case 225:
            this.applyMask(1024, 0);
            if(Entity.keyFire) {
               if(this.mode == 0) {
                  this.setNextState(227);
               } else if(this.mode == 1) {
                  this.setNextState(228);
               }
            } else if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(19, -1);
               } else {
                  this.setNextState(224);
               }
            } else {
               this.faceLeft();
               this.enterState(19, -1);
            }
            break;
         case 229:
            this.setAttackAnim(229, 230);
            break;
         case 230:
            this.drawPath(0);
      }

   }

   /**
    * Entry setup for states 198 to 207; 199 and 200 face the pressed side and differ in speed (768
    * or 1536) and transition.
    */
   private void updateJumpPhase() {
      switch(this.state) {
         case 198:
            instance.queueState(160);
            this.setFlags(33554432);
            this.finishAction();
            this.enterState(12, -1);
            break;
         case 199:
         case 200:
            if(!Entity.keyRight && !Entity.dashRight) {
               if(Entity.keyLeft || Entity.dashLeft) {
                  this.faceLeft();
               }
            } else {
               this.faceRight();
            }

            if(this.state == 200) {
               this.queueTransition(21, 198);
               this.applyMask(1536, 0);
               Game.playSound(16);
            } else {
               this.enterState(19, -1);
               this.applyMask(768, 0);
            }
            break;
         case 201:
            this.queueTransition(10, 198);
            break;
         case 202:
            this.queueState(200);
            this.scheduleState(111, 1, 0);
            Game.playSound(43);
            break;
         case 203:
            this.finishAction();
            this.slots[0].sendEvent(2006, 0, this);
            this.slots[0] = null;
            this.queueTransition(117, 198);
            break;
         case 204:
            this.finishAction();
            this.enterState(313, -1);
            break;
         case 205:
            if(Entity.keyRight) {
               this.faceRight();
            } else {
               this.faceLeft();
            }

            this.applyMask(768, 0);
            this.enterState(314, -1);
            break;
         case 206:
            this.scheduleState(317, 8, 204);
            break;
         case 207:
            this.scheduleState(318, 1, 0);
      }

   }

   /**
    * Per-frame input for 198 to 206: fire requests 128, side keys walk (199) or with a double tap
    * or dash run (200), and 199 returns to 198 without room; 206 queues 160 two frames before its
    * frame limit.
    */
   private void updateIdlePhase() {
      switch(this.state) {
         case 198:
         case 199:
         case 200:
            if(this.state == 198 && (Entity.padUp || Entity.padDown)) {
               this.setNextState(202);
            }

            if(Entity.keyFire) {
               this.handleAction(128);
            } else if(Entity.keyRight || Entity.keyLeft || Entity.dashLeft || Entity.dashRight) {
               if(!Entity.doubleTapLeft && !Entity.doubleTapRight && !Entity.dashLeft && !Entity.dashRight) {
                  if(this.state != 200) {
                     this.setNextState(199);
                  }
               } else {
                  this.setNextState(200);
               }
            }

            if(this.state == 199) {
               if(Entity.keyRight && this.hasLeftRoom() || Entity.keyLeft && this.hasRightRoom()) {
                  break;
               }

               this.setNextState(198);
            }
            break;
         case 203:
            return;
         case 204:
         case 205:
            if(!Entity.keyRight && !Entity.keyLeft) {
               this.setNextState(204);
            } else {
               this.setNextState(205);
            }
            break;
         case 206:
            if(this.frame + 2 >= this.getFrameLimit()) {
               this.queueState(160);
            }
      }

   }

   /**
    * Entry setup for states 106 to 220, mostly queueing transitions and messaging the actor in
    * slot 0.
    */
   private void updateHitPhase() {
      switch(this.state) {
         case 106:
            this.queueTransition(183, 107);
            break;
         case 107:
            this.finishAction();
            this.stateSeed = -86065491;
            if(this.hasLeftRoom()) {
               this.enterState(180, -1);
            } else {
               this.enterState(181, -1);
            }
            break;
         case 108:
            this.queueTransition(182, 109);
            this.slots[0].sendEvent(2020, 0, this);
            this.slots[0].setPosX(this.x + 1920);
            break;
         case 109:
            this.scheduleState(183, 1, 0);
            break;
         case 208:
            this.attackPending = true;
            this.queueTransition(104, 209);
            this.slots[0] = null;
            Game.playSound(15);
            break;
         case 209:
            this.attackPending = true;
            this.moveTo(0, 1024);
            this.applyMask(0, 0);
            this.applyStance(false, true, false, true);
            this.enterState(105, -1);
            break;
         case 210:
            if(this.slots[0].hasAttribute(1)) {
               this.setNextState(213);
            } else {
               this.playCue(5015);
               this.queueTransition(91, 214);
            }

            this.slots[0].sendEvent(5013, 0, this);
            this.slots[0] = null;
            break;
         case 211:
            return;
         case 212:
            this.playCue(5015);
            this.queueTransition(0, 214);
            break;
         case 213:
            this.playCue(5014);
            this.setCrouch(false);
            break;
         case 214:
            this.scheduleState(0, 14, 235);
            this.setCrouch(false);
            break;
         case 215:
            this.setAnimation(53);
            Game.playEffect(25);
            Game.setVolume(-1);
            break;
         case 216:
            return;
         case 217:
         case 218:
            this.finishAction();
            if(this.state == 218) {
               this.scheduleState(239, 1, 0);
            } else {
               this.applyMask(1280, 0);
               this.scheduleState(128, 1, 0);
            }
            break;
         case 219:
            this.enterState(255, -1);
            this.finishAction();
            this.applyMask(2048, 0);
            break;
         case 220:
            this.slots[10].sendEvent(5018, 0, this);
            this.scheduleState(260, 1, 0);
            this.finishAction();
            Game.stopAll();
      }

   }

   /**
    * Per-frame handling for states 107 to 220.
    */
   private void updateTargetPhase() {
      switch(this.state) {
         case 107:
            if(Entity.keyFire) {
               this.handleAction(256);
               return;
            }

            if(Entity.padLeft) {
               this.faceLeft();
               this.enterState(181, -1);
               return;
            }

            if(Entity.padRight) {
               this.faceRight();
               this.enterState(180, -1);
               return;
            }

            if(Entity.padDown) {
               this.setNextState(109);
               return;
            }
            break;
         case 208:
            this.attackPending = true;
            // timer is capped at 4608, which also moves the actor to targetX.
            if(this.timer >= 4608) {
               this.timer = 4608;
               this.moveTo(this.targetX, 0);
            }
            break;
         case 209:
            if(this.timer >= 4608) {
               this.timer = 4608;
               this.moveTo(this.targetX, 0);
            }

            if(this.hasAttribute(64)) {
               this.attackPending = true;
               return;
            }

            // Without a slot-0 actor, kind-11 sprites at the same position are collected; one with
            // attribute 1 is detached and preferred over the last other one.
            if(this.slots[0] == null) {
               int idx = 0;
               Actor egg = null;
               Actor fly = null;

               while(idx < Entity.spriteCount) {
                  if(Entity.sprites[idx].kind == 11) {
                     Actor candidate = (Actor)Entity.sprites[idx];
                     if(Entity.isSamePosition(this.position, candidate.position)) {
                        if(candidate.hasAttribute(1)) {
                           egg = candidate;
                           candidate.detach();
                        } else {
                           fly = candidate;
                        }
                     }
                  }

                  ++idx;
               }

               if(egg != null) {
                  this.slots[0] = egg;
               } else if(fly != null) {
                  this.slots[0] = fly;
               }

               if(this.slots[0] != null) {
                  this.slots[0].sendEvent(5011, 0, this);
               }
            }

            boolean engaged = false;
            if(!this.hasNearTarget() && !this.hasFarTarget()) {
               engaged = false;
            } else {
               engaged = true;
            }

            if(engaged) {
               this.refreshTarget();
               if(this.slots[0] == null) {
                  this.setNextState(212);
               } else if(this.slots[0].hasAttribute(1)) {
                  this.setNextState(210);
               } else {
                  this.setNextState(210);
               }
            }
            break;
         case 211:
            return;
         case 212:
            return;
         case 213:
            return;
         case 214:
            return;
         case 215:
            // State 215 gives up into 14 when the slot-0 actor is more than 75 pixels away or at
            // the same position.
            int offset = this.slots[0].x - this.x;
            if(Math.abs(offset) > 19200 || Entity.isSamePosition(this.position, ((Actor)this.slots[0]).position)) {
               this.queueChoice(1, 14);
               return;
            }

            if(Entity.keyFire) {
               this.setNextState(216);
               return;
            }
            break;
         case 216:
            int originX = this.getPosition()[0];
            int gap;
            // State 216's reach is 30 pixels with attackCooldown 1 (sending 2024, then 218),
            // otherwise 15 pixels (2019, then 217).
            if(this.attackCooldown == 1) {
               gap = this.slots[0].x - originX;
               if(Math.abs(gap) <= 7680) {
                  this.slots[0].sendEvent(2024, -1, this);
                  this.setNextState(218);
               }
            } else {
               gap = this.slots[0].x - originX;
               if(Math.abs(gap) <= 3840) {
                  this.slots[0].sendEvent(2019, -1, this);
                  this.setNextState(217);
               }
            }
            break;
         case 217:
            this.applyDelta(Entity.secondaryTrack, 2);
            if(!Entity.checkArray(Entity.secondaryTrack)) {
               Entity prevTarget = this.slots[0];
               if(this.slots[0].kind == 3 && this.handleAction(2097152) == 2097152) {
                  this.setAnimation(38 + Game.randomSlot() * 3);
                  Game.playEffect(10);
                  Game.setVolume(-1);
                  this.slots[10] = this.slots[0];
               }

               this.slots[0] = prevTarget;
            }

            if(this.slots[10] != null && this.getTarget() != null) {
               Actor attacker = this.getTarget();
               int slotIndex = (attacker.subtype - 38) / 3;
               if(Entity.isValidSlot(slotIndex)) {
                  this.clearTarget();
                  Game.stopAll();
               }
            }

            if(this.isFinished() && this.slots[10] != null && this.getTarget() == null) {
               this.queueChoice(10, 219);
            }
            break;
         case 218:
            this.applyDelta(Entity.primaryTrack, 1);
            if(this.subState == 11) {
               Game.playSound(23);
            }

            if(Entity.checkArray(Entity.primaryTrack) || this.handleAction(524288) != 524288) {
               return;
            }

            if(this.slots[0] != null) {
               this.slots[0].sendEvent(2025, -1, this);
            }
            break;
         case 219:
            gap = this.slots[10].x - this.x;
            if(Math.abs(gap) <= 9600) {
               this.setNextState(220);
            }
            break;
         case 220:
            return;
      }

   }

   /**
    * Clears every slot that holds the fighter, duplicates included, and returns whether any was
    * found.
    */
   public static boolean removeFighter(Actor fighter) {
      boolean removed = false;

      for(int i = 0; i < fighters.length; ++i) {
         if(fighters[i] == fighter) {
            fighters[i] = null;
            removed = true;
         }
      }

      // Once every slot is empty, restore the default scroll.
      for(int i = 0; i < fighters.length && fighters[i] == null; ++i) {
         // Only reached when the loop walked all five slots without meeting a filled one.
         if(i == fighters.length - 1) {
            instance.savedScroll = instance.values[54];
            cameraOffset = instance.savedScroll;
         }
      }

      return removed;
   }

   /**
    * Frees every pair whose x equals value.
    */
   public static void clearSpawnSlot(int value) {
      for(int i = 0; i < counters.length; i += 2) {
         if(counters[i] == value) {
            counters[i] = 0;
            counters[i + 1] = 0;
         }
      }

   }

   /**
    * Clears the instance's saved scroll and the camera offset; the counters array stays as it is.
    */
   public static void resetCounters() {
      instance.savedScroll = 0;
      cameraOffset = 0;
   }

   /**
    * Entry setup for states 241 to 255.
    */
   private void updateSpecialPhase() {
      switch(this.state) {
         case 241:
            if((this.stateData & '\uffff') == 250) {
               // Returning from 250 halves the camera offset: 1000 becomes 500, and 7 becomes 7 -
               // 3 = 4.
               cameraOffset -= cameraOffset / 2;
               this.savedScroll = cameraOffset;
            }

            this.enterState(0, -1);
            break;
         case 243:
            this.values[55] = 0;
            Actor focusActor = null;
            if(fighters[0] != null) {
               focusActor = fighters[0];
            } else {
               focusActor = fighters[1];
            }

            // With both or neither of the first two fighters set, the sprite spawns unattached
            // with subtype 5; with exactly one it follows that fighter with subtype 4.
            if(fighters[0] != null && fighters[1] != null || fighters[0] == null && fighters[1] == null) {
               this.slots[5] = this.spawnSprite((Actor)null, 4, 31, 5, false);
            } else {
               this.slots[5] = this.spawnSprite(focusActor, 4, 31, 4, false);
            }

            Game.playSound(36);
            break;
         case 251:
         case 252:
            // opponentFrozen or debugOverlay returns to the stored state instead of 241.
            if(opponentFrozen || debugOverlay) {
               this.queueTransition(7, this.stateData & '\uffff');
            } else {
               this.queueTransition(7, 241);
            }

            // While the cooldown runs no new sprite is spawned; state 251 zeroes the cooldown that
            // resetCooldown just set.
            if(this.cooldown > 0) {
               return;
            }

            this.resetCooldown();
            Game.playSound(37);
            if(this.state == 252) {
               this.spawnSprite((Actor)Entity.anchor, 4, 15, Game.randomRange(0, 10) % 2 != 0?26:27, false);
            } else {
               this.cooldown = 0;
               this.spawnSprite((Actor)Entity.anchor, 4, 15, Game.randomRange(0, 10) % 2 != 0?24:25, false);
            }
            break;
         case 253:
            if(this.slots[9] == null) {
               this.slots[9] = this.spawnChild(150, 31, 9);
               this.slots[9].addFlags(12);
               ((Actor)this.slots[9]).setVariant(9);
               Game.playSound(33);
            }
            break;
         case 254:
            if(this.slots[9] == null) {
               this.slots[9] = this.spawnChild(150, 31, 10);
               this.slots[9].addFlags(12);
               ((Actor)this.slots[9]).setVariant(10);
               Game.playSound(33);
            }
            break;
         case 255:
            this.enterState(0, -1);
      }

   }

   /**
    * Per-frame update for states 240 to 255. It sets the camera band limits, moves this actor by
    * keypad input in 241, stores spawn positions in 243, and in 255 with debugOverlay scrolls
    * toward fighters[0]. It then clamps the position and keeps y between 26 and 35 pixels below
    * cameraTarget.
    */
   private void updateMovementPhase() {
      lives = (cameraBase << 8) - 10240;
      lastScore = (cameraBase << 8) + 10240;
      int coordY;
      int coordX;
      switch(this.state) {
         // State 240 starts at y 7680 on the camera base and falls through into 242's setup.
         case 240:
            this.y = 7680;
            this.x = cameraBase << 8;
         case 242:
            this.velocityY = 0;
            cameraTarget = this.y + cameraOffset;
            this.savedScroll = this.values[54];
            cameraOffset = this.savedScroll;
            this.applyPhysics(448);
            this.setSpeedOffset(this.getSpeed());
            this.speedScale = this.slots[6].profile[13];
            this.setNextState(241);
            break;
         case 241:
            this.timer = 0;
            this.velocityX = 0;
            if(this.slots[7] == null) {
               this.slots[7] = this.spawnSprite(this, 5, 33, 2, false);
               this.slots[7].addFlags(12);
               this.slots[7].addAttribute(524288);
            }

            if(this.slots[8] == null) {
               this.slots[8] = this.spawnSprite(this, 5, 33, 3, false);
               this.slots[8].addFlags(12);
               this.slots[8].addAttribute(524288);
            }

            if(debugOverlay) {
               break;
            }

            // Keypad directions: diagonals and straight moves, fire and action.
            if(Entity.keyUpLeft) {
               // Up keys add a quarter of values[53] to y and side keys set velocity plus or minus
               // values[53]; while opponentFrozen the leftward and vertical ones need player.state
               // other than 3.
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.y += this.values[53] >> 2;
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyUp) {
               if(!opponentFrozen || player.state != 3) {
                  this.y += this.values[53] >> 2;
               }
            } else if(Entity.keyUpRight) {
               this.velocityX = this.values[53];
               this.y += this.values[53] >> 2;
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyLeft) {
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyFire) {
               if(!opponentFrozen) {
                  this.setNextState(243);
               }
            } else if(Entity.keyRight) {
               this.velocityX = this.values[53];
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyDownLeft) {
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.y -= this.values[53] >> 2;
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyDown) {
               if(!opponentFrozen || player.state != 3) {
                  this.y -= this.values[53] >> 2;
               }
            } else if(Entity.keyDownRight) {
               this.velocityX = this.values[53];
               this.y -= this.values[53] >> 2;
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyAction) {
               if(opponentFrozen) {
                  coordX = player.x - instance.x;
                  coordY = player.y - instance.y;
                  if(Math.abs(coordX) < 10240 && Math.abs(coordY) < 512) {
                     if(player.x < instance.x) {
                        instance.sendEvent(2057, -1, this);
                     }

                     if(player.x > instance.x) {
                        instance.sendEvent(2058, -1, this);
                     }

                     player.sendEvent(2003, -1, this);
                  }
               }
            } else {
               this.slots[8].enterState(3, -1);
               this.enterState(0, -1);
            }
            break;
         case 243:
            this.slots[5].applyDelta(Entity.primaryTrack, 1);
            if(Entity.primaryTrack[0] - Entity.primaryTrack[2] != 0) {
               if(Entity.primaryTrack[0] > this.x) {
                  coordX = this.x - (Entity.primaryTrack[0] - Entity.primaryTrack[2]);
               } else {
                  coordX = this.x + (Entity.primaryTrack[0] - Entity.primaryTrack[2]);
               }

               coordY = this.y + (this.slots[6].profile[9] << 8);
               if(this.slots[5].subtype == 5) {
                  coordY -= this.values[55] * (this.slots[6].profile[10] << 8) / 2;
               } else {
                  coordY -= this.values[55] * (this.slots[6].profile[10] << 8);
               }

               for(int i = 0; i < counters.length; i += 2) {
                  if(i % 2 == 0 && counters[i] == 0) {
                     counters[i] = coordX;
                     counters[i + 1] = coordY;
                     break;
                  }
               }

               ++this.values[55];
            }

            if(this.slots[5].isFinished()) {
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 251:
         case 252:
            this.advance();
            break;
         case 253:
            if(this.slots[9].isFinished()) {
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 254:
            if(this.slots[9].isFinished()) {
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 255:
            if(!debugOverlay) {
               this.clearTarget();
               this.setNextState(241);
               this.savedScroll = this.values[54];
               cameraOffset = this.savedScroll;
            } else {
               if(fighters[0] == null || fighters[0].slots[1] == null) {
                  return;
               }

               if(fighters[0].slots[1].isFinished()) {
                  playerSprite.savedScroll = instance.savedScroll - this.values[54];
                  boolean moving = false;
                  if(fighters[0].screenX < this.screenX) {
                     moving = Entity.padRight;
                     this.placeAt(256 * ScreenConstants.cellSize, 256 * ScreenConstants.cellSize, 5);
                  } else {
                     moving = Entity.padLeft;
                     this.placeAt(256 * ScreenConstants.cellSize, 256 * ScreenConstants.cellSize, 3);
                  }

                  cursor.addFlags(4);
                  if(moving) {
                     if(fighters[0].screenX < this.screenX) {
                        this.velocityX = 768;
                     } else {
                        this.velocityX = -768;
                     }

                     if((clampRight(this) || clampRight(fighters[0])) && this.velocityX >= 0 || (clampLeft(this) || clampLeft(fighters[0])) && this.velocityX <= 0) {
                        this.velocityX = 0;
                     }

                     coordX = fighters[0].x - this.x;
                     if(Math.abs(coordX) < 10240) {
                        fighters[0].velocityX = 0;
                     } else {
                        fighters[0].velocityX = this.velocityX;
                     }

                     Game.playSound(38);
                  } else {
                     if(fighters[0].screenX < this.screenX) {
                        this.velocityX = -128;
                     } else {
                        this.velocityX = 128;
                     }

                     if((clampRight(this) || clampRight(fighters[0])) && this.velocityX >= 0 || (clampLeft(this) || clampLeft(fighters[0])) && this.velocityX <= 0) {
                        this.velocityX = 0;
                     }

                     fighters[0].velocityX = this.velocityX;
                  }
               }
            }
      }

      clampLeft(this);
      clampRight(this);
      updateCamera();
      refreshCamera();
      clampPosition(this);
      // Keep the vertical position within a band relative to the camera.
      if(this.y - cameraTarget > 8960) {
         this.y = cameraTarget + 8960;
      }

      if(this.y - cameraTarget < 6656) {
         this.y = cameraTarget + 6656;
      }

   }
}
