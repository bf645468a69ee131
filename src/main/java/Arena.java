public final class Arena extends Actor implements ItemConstants {
    static Arena instance;
    private static Arena pending;
    private Actor leftNeighbor;
    private Actor pendingSource;
    static Animation headerPanel;
    static Animation bubble;
    private int stepTimer;
    private int frontTile;
    private int landTimer;
    private int airTime;
    private int leftBlockTicks;
    private int attackPhase;
    private int guardPhase;
    private int cooldown;
    private boolean ducking;
    private boolean crouching;
    private boolean hitUpper;
    private boolean falling;
    private boolean attackPending;
    private int holdTimer;
    private int idleTicks;
    Actor owner;
    private boolean facingLeft;
    private boolean frozen;
    private boolean dirtyFlag;
    private boolean isDisabled;
    boolean climbing;
    private boolean frozen2;
    private boolean dashing;
    int moveX;
    int extraFlags;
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
    private static byte[] chainWeights = {
            9, 9, 9, 9, 9, 9, 9, 9, 9,
            18
    };
    private static byte[] costTable = {
            7, 7, 7, 6, 6, 6, 6, 6,
            6, 6, 6
    };
    Animation animator;
    int mode;
    private boolean attackQueued = false;
    int attackCooldown;
    int shotsLeft;
    int fallTimer;
    boolean armed;
    public static byte[] cooldowns = {
            3, 3, 3, 3
    };
    private static int savedState;
    private static int stepCounter;
    public static boolean inputEnabled;
    static int lives;
    static int lastScore;
    static boolean debugOverlay = false;
    static boolean opponentFrozen = false;
    static Actor[] fighters = new Actor[5];
    static int[] counters = new int[10];

    public final int getCooldown() {
        return cooldown;
    }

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

    private static int normalizeAngle(int angle) {
        int n;
        // wrapDirection values are folded into a range around 0 to 4. Values of 4 to 8 clamp to 4,
        // 9 to 12 mirror back to 3 to 0, and values up to 16 and past 20 become negative offsets.
        // Values 17 to 19 map to -1.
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

    public final boolean isSpecialState() {
        if (action != 70 && action != 71 && action != 72) {
            return false;
        }
        return true;
    }

    public final void setHoldTimer(int ticks) {
        // Actions 19 to 22 switch to action 24 only when a hold timer starts fresh, not when an
        // active one is refreshed.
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

    private void markAttackPending() {
        attackPending = true;
    }

    final boolean isFrozenTwo() {
        return frozen2;
    }

    public final void clearSlots() {
        for (int i = 0; i < links.length; i++) {
            links[i] = null;
        }
    }

    private int[] snapshotPosition() {
        Arena arena = this;
        // One shared scratch Arena is reused for every prediction, so only one snapshot can be in
        // use at a time. The returned array is the shared GameSprite.pointA and is overwritten by
        // the next call.
        if (pending == null) {
            pending = new Arena();
        }
        pending.kind = arena.kind;
        pending.state = arena.state;
        pending.action = arena.action;
        pending.setPosition(arena.posX, arena.posY);
        pending.setVelocity(arena.velX, arena.velY);
        pending.setAccel(arena.accelX, arena.accelY);
        // The prediction drops horizontal acceleration and advances one applyMotion step.
        pending.setAccel(0, pending.accelY);
        pending.applyMotion();
        GameSprite.pointA[0] = pending.posX;
        GameSprite.pointA[1] = pending.posY;
        return GameSprite.pointA;
    }

    public final void applyMotion() {
        if (velX == 0 && velY == 0 && accelX == 0
                && accelY == 0) {
            deltaY = 0;
            deltaX = 0;
            return;
        }
        // Slope following applies only to horizontal motion in states 1, 12 and 10. In every other
        // state deltaY comes from velocity alone.
        int onSlope = velX != 0 && (state == 1
                || state == 12
                || state == 10) ? 1 : 0;
        int scale = 62;
        if (World.slowMotion) {
            // Slow motion scales velocity and acceleration by the same percentage of 62. At 50
            // percent the scale is 31, so a velocity of 512 moves only 256 per frame.
            scale = 62 * World.slowPercent / 100;
        }
        int accelStepX = accelX * scale / 62;
        int accelStepY = accelY * scale / 62;
        // Both terms are halved after the shift, so the step is velocity plus half the scaled
        // acceleration. At scale 62 (normal speed), velX 512 with accelX 100 gives (1024 + 100) >>
        // 1 = 562.
        deltaX = ((velX * scale / 62 << 1) + accelStepX * scale / 62) >> 1;
        deltaY = ((velY * scale / 62 << 1) + accelStepY * scale / 62) >> 1;
        if (onSlope != 0) {
            Arena arena = this;
            int footX = arena.posX;
            int footY = arena.bounds[3] + 256;
            int tile;
            if ((tile = World.tileAt(footX, footY)) == 0) {
                int lowerX = arena.posX;
                // If the tile just under the feet is empty, the probe drops one more tile (0xf00)
                // lower. This keeps a walker moving down a slope attached to it instead of leaving
                // it.
                int lowerY = arena.bounds[3] + 0xf00 + 256;
                tile = World.tileAt(lowerX, lowerY);
            }
            // Follow the slope under the feet
            switch (tile) {
                case 12:
                    // On 45-degree slopes (12, 13) vertical motion equals horizontal motion. On
                    // half slopes (14 to 17) it is half of it.
                    arena.deltaY = arena.deltaX;
                    break;

                case 13:
                    arena.deltaY = -arena.deltaX;
                    break;

                case 14:
                case 15:
                    arena.deltaY = arena.deltaX >> 1;
                    break;

                case 16:
                case 17:
                    arena.deltaY = -arena.deltaX >> 1;
                    break;
            }
        }
        posX += deltaX;
        posY += deltaY;
        // Position moves before velocity is updated, so this frame's step uses the old velocity
        // plus half the acceleration.
        velX += accelStepX;
        velY += accelStepY;
    }

    final boolean hadStatus(int bit) {
        if ((moveX & bit) != 0) {
            return true;
        }
        return false;
    }

    final boolean hasStatus(int bit) {
        if ((extraFlags & bit) != 0) {
            return true;
        }
        return false;
    }

    final void addStatus(int bit) {
        extraFlags |= bit;
        int status = bit;
        Arena arena = this;
        switch (status) {
            case 8:
                arena.getHotspot(GameSprite.pointA, 2);
                int frameIndex;
                // Frames 153 to 0xab take their second muzzle point from frame 158. All other
                // frames use frame 139.
                if ((frameIndex = arena.frame) >= 153 && frameIndex <= 0xab) {
                    GameSprite.getFramePoint(arena.animSet, 158, 0, 2, GameSprite.pointB, arena.direction);
                    arena.toWorldPoint(GameSprite.pointB);
                } else {
                    GameSprite.getFramePoint(arena.animSet, 139, 0, 2, GameSprite.pointB, arena.direction);
                    arena.toWorldPoint(GameSprite.pointB);
                }
                Actor target = (Actor) arena.links[0];
                arena.vars[45] = 15;
                arena.vars[46] = 8;
                // While vars[30] is at most vars[31], each call reduces the spread in vars[36] by
                // vars[35], stopping at zero. With no target the counter is reset.
                if (arena.vars[30] <= arena.vars[31]) {
                    arena.vars[36] -= arena.vars[35];
                    if (arena.vars[36] <= 0) {
                        arena.vars[36] = 0;
                    }
                    arena.vars[30]++;
                    if (target == null) {
                        arena.vars[30] = 0;
                    }
                    if (target == null) {
                        if (arena.facesLeft()) {
                            // With no target the aim falls back to facing: 128 when facing left, 0
                            // when facing right.
                            arena.vars[37] = 128;
                        } else {
                            arena.vars[37] = 0;
                        }
                        arena.vars[38] = arena.vars[37];
                    } else {
                        // The aim point is one quarter of the way down the target's bounds,
                        // measured from bounds[1].
                        arena.vars[37] = World.angleOf(target.centerX() - GameSprite.pointA[0], (target.bounds[1] + ((target.bounds[3] - target.bounds[1]) >> 2)) - GameSprite.pointA[1]);
                        arena.vars[38] = World.angleOf(target.centerX() - GameSprite.pointB[0], (target.bounds[1] + ((target.bounds[3] - target.bounds[1]) >> 2)) - GameSprite.pointB[1]);
                    }
                    int range = 120;
                    if (target != null) {
                        range = GameSprite.distance(arena.posX, arena.posY, target.posX, target.posY);
                    }
                    arena.vars[39] = GameSprite.pointA[0];
                    arena.vars[40] = GameSprite.pointA[1];
                    // The spread is kept scaled by 256. Its upper byte widens the angle on each
                    // side of the aim angle in vars[37].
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

            case 256:
                arena.isDisabled = true;
            // Case 256 falls through on purpose, so that it sets both isDisabled and dirtyFlag.
            case 1048576:
                arena.dirtyFlag = true;
                break;
        }
    }

    private void broadcastToType(int eventId) {
        for (int index = 0; index < GameSprite.count; index++) {
            GameSprite sprite;
            if ((sprite = GameSprite.sprites[index]).kind == 11) {
                sprite.receiveHit(eventId, 0, this);
            }
        }
    }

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

    public final boolean isHitReaction() {
        if (action != 106 && action != 107
                && action != 108
                && action != 109) {
            return false;
        }
        return true;
    }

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

    private boolean isActionOrIdle() {
        if (!isActionAnim() && action != 17
                && action != 18) {
            return false;
        }
        return true;
    }

    final void resetState() {
        setState(1, 0);
        links[1] = null;
        links[0] = null;
        // Only flag bits 0x300000 survive a reset.
        flags &= 0x300000;
    }

    final void startHitState() {
        setState(2, 61);
        stopMotion();
        setAccel(accelX, 1024);
    }

    final void resetToIdle() {
        stopMotion();
        setState(1, 19);
        links[1] = null;
        links[0] = null;
        flags &= 0x300000;
    }

    private void updateCooldownTimer() {
        if (leftNeighbor != null) {
            leftNeighbor.update();
        }
        // Outside game mode 2 regeneration always runs. In mode 2 it runs only while scrolling. A
        // hold timer or state 14 resets the idle count.
        if (World.gameMode != 2 || World.gameMode == 2 && World.isScrolling()) {
            if (hasHoldTimer() || state == 14) {
                idleTicks = 0;
                return;
            }
            if (idleTicks < 5000) {
                // Idle time is counted in milliseconds. After 5000 ms without interruption, health
                // regenerates by 4 each frame until it is full.
                idleTicks += World.frameMillis;
            }
            if (idleTicks >= 5000 && getHealth() < getMaxHealth()) {
                heal(4);
            }
        }
    }

    private boolean tryRecoil() {
        if (hasFlag(0x1000000) && hasStatus(32768)) {
            Arena arena = this;
            arena.attackPending = true;
            return true;
        }
        return false;
    }

    private boolean tryLunge() {
        if (hasStatus(32768) && gauge >= 100) {
            setState(2, 61);
            return true;
        }
        return false;
    }

    private void updateFlagsAndTimers() {
        dashing = false;
        Arena arena = this;
        // Only the first matching hazard class delivers a hit each frame, checked in the order
        // shown.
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
            int cleared = moveX & ~extraFlags;
            Arena self = this;
            int bit = 0;
            // The loop shifts off the bits already checked. It stops once nothing above the
            // current bit remains, so it never runs more than 32 times.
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
        // extraFlags gathers this frame's statuses and is copied into moveX (last frame).
        // hadStatus therefore reads the previous frame and hasStatus the current one. The copy
        // must happen after the cleared-bit loop, which compares the two.
        moveX = extraFlags;
        extraFlags = 0;
        if (action == 57) {
            vars[48]--;
            if (vars[48] < 0) {
                vars[48] = 0;
                setState(14, 234);
            }
        } else if (action != 56 && action != 55) {
            // vars[48] refills by 4 per frame up to 64, except during actions 55 to 57. Action 57
            // drains it by 1 per frame, and at zero it forces state 14 with action 234.
            vars[48] += 4;
            if (vars[48] > 64) {
                vars[48] = 64;
            }
        }
        if (links[9] != null) {
            if (posZ > Actor.anchor.posZ) {
                links[9].placeAt(posX, posY - 521, posZ + 512);
            } else {
                links[9].placeAt(posX, posY - 521, Actor.anchor.posZ + 512);
            }
        }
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
                        // Without charge the marker is pushed back ahead of the scroll limit
                        // instead of being removed.
                        Actor.marker.posZ = (Actor.scrollLimit + 0x9600) - 2560;
                    }
                }
            }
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

    private void adjustVertical(int stateId, boolean bothEdges) {
        updateBounds(0);
        if (stateId == 5) {
            int found = 0;
            int probeX = posX;
            // The probe starts one tile above the head when moving up, or near the feet when
            // moving down, and steps one tile (0xf00) at a time toward the other end.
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
                for (; deltaY < 0 ? probeY <= (posY + 0xf00) - 256 : probeY >= (bounds[1] - 0x1e00) + 256; probeY += deltaY <= 0 ? 0xf00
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

            // If no ground tile is found, probeY is left where the loop ended and the actor still
            // snaps there.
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

    private boolean checkFloorAhead() {
        if (velX > 0) {
            int aheadX = bounds[2] + velX - 256;
            int aheadY = bounds[1] - 0xf00;
            int tile;
            if (Actor.isGapTile(tile = World.tileAt(aheadX, aheadY))) {
                setState(5, 171);
                return false;
            }
            // Only tiles 24 and 7 count as walkable ground ahead. Anything else stops the move
            // with action 147.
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
        // Tile ids below 9 at the front foot edge count as a hazard, except when standing on a
        // platform.
        boolean flag = tile < 9;
        if (isOnPlatform()) {
            flag = false;
        }
        return flag;
    }

    private boolean canStepDown() {
        if (velY < 0) {
            return false;
        } else {
            return Actor.isSolidAt(posX, bounds[3] + 256);
        }
    }

    private void alignToEdge(boolean leftEdge, int offset) {
        if (leftEdge) {
            int edgeX = bounds[0];
            int edgeY = bounds[1];
            if (World.tileAt(edgeX, edgeY) != 0) {
                // The x offset depends on whether the edge tile is occupied: a filled tile snaps
                // back one tile, an empty one does not.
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

    private boolean isPathClear() {
        // This is never true while moving upward, even after acceleration is added.
        if (velY + accelY < 0) {
            return false;
        }
        int[] next;
        int checkX = (next = snapshotPosition())[0];
        // Under these blocking conditions the check stays at the current x instead of the
        // predicted one.
        if (hitUpper && velX < 0 || falling
                && velX > 0
                || velX < 0
                && leftBlockTicks >= 9 || velX > 0
                && attackPhase >= 9) {
            checkX = posX;
        }
        boolean far;
        // When the predicted fall spans at least one tile, every tile row in between is checked,
        // so a fast fall cannot pass through a thin floor.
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

    private void turnAndJump() {
        if (GameSprite.leftPressed) {
            faceLeft();
        } else if (GameSprite.rightPressed) {
            faceRight();
        }
        if (facesLeft()) {
            // A blocked front tile gives the stronger push-off: animation 123 at 1792, instead of
            // 122 at 768.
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
        // A platform counts only for bodies at most one tile (3840) tall.
        if (bounds[3] - bounds[1] <= 3840) {
            return true;
        } else {
            return false;
        }
    }
}
