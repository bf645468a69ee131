/**
 * Advances one controlled actor by a single update: it saves the previous position, runs motion,
 * terrain alignment and collisions, checks adjacent tile types, runs the shared weapon trigger
 * timers, and then dispatches on kind and state to pick the next state through setState and
 * changeState. All input comes from the static key flags on Entity. Multi-step sequences wait on
 * Entity.slotA or slotB through setSlotState and slotBusy, then exchange numbered messages with
 * children[0], Actor.cachedSprite or Entity.sceneActor. The statics counter2, counter3 and flagG
 * are shared by every instance, while attackDone carries a one-call signal from the state dispatch
 * to the next call's collision step. Most ground states end with changeState(2, 61) or (2, 63)
 * once isOnSlope fails.
 */
public final class Player2 extends Actor {
    /**
     * Read by the down-press check in the idle logic, which tests its bit 131072.
     */
    static Player2 current;
    private static Player2 standby;
    private Actor helperSprite;
    static Player instance;
    /**
     * Tile type tested with isLeftEdge and isRightEdge for diagonal exits from states 6 and 7, and
     * compared with 24 before the down-press tile check in the idle logic.
     */
    private int leftTileType;
    private int offsetX;
    private int offsetY;
    private int frameIndex;
    /**
     * Passed to Actor.isWaterLevel; when that holds off a slope, the x offset is realigned and the
     * slope test repeated before the kind changes.
     */
    private int groundFlags;
    private int jumpTicks;
    /**
     * Latched by keyAttack in states 67 to 69; once grounded it decides between advancing the
     * combo and returning to state 0.
     */
    private boolean flagA2;
    private boolean blockedLeft;
    private boolean blockedRight;
    /**
     * A state that sets this makes the next call skip resolveCollisions; it is cleared right after
     * that check, so it lasts one call.
     */
    private boolean attackDone;
    private int blockedRightTicks;
    Actor base;
    /**
     * When set, it blocks entry to state 94, turns keyAttack in states 19 to 22 toward state 85,
     * and lets state 11 play sound 33.
     */
    private boolean facingLeft;
    /**
     * While set, up-diagonal keys are ignored for the jump and turn choices in ground states.
     */
    private boolean flagH;
    /**
     * When false, a held direction in states 1, 17 or 18 can move the actor into state 2 or 20.
     */
    boolean canMove;
    /**
     * Cleared on every call in which kind is not 2, so it can only stay set while kind is 2.
     */
    private boolean dead2;
    /**
     * When set, run or dash keys in states 19 to 22 still select state 20 rather than 21.
     */
    private boolean canAttack;
    int decayTimer;
    int cooldownTicks;
    /**
     * Combo states in order; a latched attack moves 67 to 68 and 68 to 69, and 69, the last entry,
     * is never advanced.
     */
    private static int[] chainStates = {67, 68, 69};
    /**
     * Horizontal speeds for state 17, indexed by frame: frames 0 to 8 give 12 and frame 9 gives
     * 24, stored as 24 << 8 = 6144 in velocityX; later frames give 0.
     */
    private static byte[] pointTable = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
    /**
     * Before play(9, 1) or play(10, 1) on a weapon trigger, its duration is set to 30 and limit to
     * 63.
     */
    Player animator;
    int animFrame;
    /**
     * Queued weapon trigger: set by keyCancel, cleared by bit 32 or once a trigger is handled, and
     * lets the weapon logic fire without keyAction.
     */
    private boolean blockedFlag = false;
    /**
     * When it is 1 on a keyAction press in kind 1, the press becomes changeState(1, 26) instead of
     * a weapon trigger; every keyAction press resets it to 0.
     */
    int attackFrame;
    int tallyCount;
    boolean canFire;
    public static byte[] sizeBytes = {3, 3, 3, 3};
    /**
     * Set to 1 after the first trigger so later triggers use play(10, 1) or resetWeapon instead of
     * play(9, 1); cleared by the counter2 timeout.
     */
    private static int counter3;
    /**
     * Calls since the last weapon trigger: set to 1 on a trigger and incremented once per call
     * while kind is 1, 9 or 11.
     */
    private static int counter2;
    /**
     * Raised on every weapon trigger and lowered together with counter3 when counter2 reaches a
     * multiple of 50.
     */
    public static boolean flagG;
    static int cameraX3;
    static int cameraY3;
    static Actor[] activeEnemies = new Actor[5];
    static int[] cachedValues = new int[10];

    /**
     * Runs one update. The snapshot, physics, collision, tile and weapon steps run only when bit
     * 0x10000 of the current level's palette entry is clear, while the dispatch on kind always
     * runs. Inside each kind most branches set one new state and return at once, so the first
     * matching condition wins and later checks are skipped.
     */
    private void updateLogic() {
        // Taken before integrateMotion so prevX and prevY keep the position from the start of this
        // call.
        this.prevX = this.posX;
        this.prevY = this.posY;
        if ((Util.colorPalette[Util.levelIndex] & 0x10000) == 0) {
            this.integrateMotion();
            this.alignToTerrain(0);
            // Skipped for one call after a state set attackDone, and in kind 14 while windowY is
            // nonzero.
            if (!this.attackDone && (this.kind != 14 || this.windowY == 0)) {
                this.resolveCollisions();
            }
            Player2 self = this;
            // Adjacent tile type 9 always sends the actor to changeState(14, 231); type 2 uses 234
            // from state 62 and 233 otherwise, and kind 14 below handles only 233 and 234. The
            // kind != 14 tests stop these from firing again once in kind 14.
            if (this.kind != 14 && self.hasAdjacentType(9)) {
                self.changeState(14, 231);
            } else if (self.kind != 14 && self.hasAdjacentType(2)) {
                if (self.state == 62) {
                    self.changeState(14, 234);
                } else {
                    // Sound 21 only plays on level index 1.
                    if (Util.levelIndex == 1) {
                        Util.playSound(21);
                    }
                    self.changeState(14, 233);
                }
            }
            // Cleared after the collision check used it, so a state must set it on every call it
            // wants collisions skipped.
            this.attackDone = false;
            if (this.dead2 == true && this.kind != 2) {
                this.dead2 = false;
            }
            // keyCancel queues a weapon trigger through blockedFlag; bit 32 cancels a queued one
            // only when keyCancel is not held.
            if (Entity.keyCancel) {
                this.setBlockedFlag(true);
            } else if (this.hasBit(32)) {
                this.setBlockedFlag(false);
            }
            weaponCheck: {
                // Weapon input is handled only in kinds 1, 9 and 11, and a trigger, keyAction or
                // the queued blockedFlag, also needs hasAnyWeapon.
                if (this.kind == 1 || this.kind == 9 || this.kind == 11) {
                    Player2 other = this;
                    if ((Entity.keyAction || other.blockedFlag) && other.hasAnyWeapon()) {
                        if (Entity.keyAction) {
                            Util.playSound(18);
                            // Here the labeled break skips both the trigger and the timeout check
                            // below.
                            if (other.attackFrame == 1 && other.kind == 1) {
                                other.changeState(1, 26);
                                other.attackFrame = 0;
                                break weaponCheck;
                            }
                            other.attackFrame = 0;
                        }
                        counter2 = 1;
                        flagG = true;
                        // The first trigger of a burst uses play(9, 1); while counter3 is still 1,
                        // a queued trigger uses play(10, 1) and a key press calls resetWeapon.
                        if (counter3 == 0) {
                            Player anim;
                            (anim = other.animator).duration = 30;
                            anim.limit = 63;
                            other.animator.play(9, 1);
                        } else if (other.blockedFlag) {
                            Player anim;
                            (anim = other.animator).duration = 30;
                            anim.limit = 63;
                            other.animator.play(10, 1);
                        } else {
                            other.resetWeapon();
                        }
                        counter3 = 1;
                        other.blockedFlag = false;
                    }
                    // Burst timeout: a trigger sets counter2 to 1 and this line raises it to 2 in
                    // the same call, so without another trigger it reaches 50 after 48 more calls,
                    // and flagG and counter3 are cleared then only if no trigger is held.
                    if (++counter2 % 50 == 0 && !Entity.keyAction && !other.blockedFlag) {
                        flagG = false;
                        counter3 = 0;
                    }
                }
            }
            this.chooseTarget();
        }
        // Kinds 5 to 11 and 13 hand off to their own update methods; kinds 1 to 4, 12 and 14 are
        // handled inline.
        switch (this.kind) {
            case 1: {
                Player2 self = this;
                // Bit 256 is set again on every call in kind 1.
                self.setBit(256);
                // While bit 2097152 is set, the shared key flags are overwritten to press right
                // and release left, down-left, run-left and up-left, so every later check in this
                // call sees that input.
                if (self.hasBit(2097152)) {
                    Entity.keyRight = true;
                    Entity.keyRightPressed = true;
                    Entity.keySideLeft = false;
                    Entity.keyDownLeft = false;
                    Entity.keyRunLeft = false;
                    Entity.keyUpLeft = false;
                }
                // Events 16 or 4096 force state 5 unless already in 5 or 101; state 5 leaves for 0
                // once both events stop and no up key is held.
                if (self.state != 5 && self.state != 101 && (self.handleEvent(16) || self.handleEvent(4096))) {
                    self.setState(5);
                    return;
                }
                // Alert 128 starts state 6 from any state except 6, 7, 8 and 101; states 6 and 7
                // leave for 18 once it stops.
                if (self.alertNearby(128) && self.state != 6 && self.state != 7 && self.state != 101 && self.state != 8) {
                    self.setState(6);
                    return;
                }
                // Depth 160 is raised to 200 while clampToCamera holds; state 51 sets 160 again on
                // its last frame.
                if (self.clampToCamera() && self.getDepth() == 160) {
                    self.setDepth(200);
                }
                // stats[49] adds Util.health on each call with alert 32768 and isInRangeWide
                // false, and resets to 0 once in range. If Util.health were 20, the sum passes 500
                // on the 26th call (520) and changeState(2, 61) follows unless the state is 0, 23,
                // 24, 41, 42 or 43.
                if (self.alertNearby(32768)) {
                    if (self.isInRangeWide()) {
                        self.stats[49] = 0;
                    } else {
                        self.stats[49] += Util.health;
                        if (self.stats[49] > 500 && self.state != 0 && self.state != 23 && self.state != 24 && self.state != 41 && self.state != 42 && self.state != 43) {
                            self.changeState(2, 61);
                        }
                    }
                }
                switch (self.state) {
                    // State 0 calls chooseStance and breaks out to the shared idle logic after
                    // this switch, as states 12 and 15 do.
                    case 0:
                        self.chooseStance();
                        break;
                    case 17: {
                        Entity entity = self;
                        // The speed is negated when isActive is true; frame 9 then gives -6144.
                        // There is no break, so state 17 continues into the shared movement code
                        // below.
                        int frameIdx = self.frame;
                        int i = 0;
                        if (frameIdx < pointTable.length) i = pointTable[frameIdx];
                        if (entity.isActive()) i = -i;
                        entity.velocityX = i << 8;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 18:
                        // Only state 2 checks applyAction(262144), and only a full match switches
                        // to changeState(10, 215).
                        if (self.state == 2 && self.applyAction(262144) == 262144) {
                            self.changeState(10, 215);
                            return;
                        }
                        // A down key enters state 94 only with a nearby target or an active
                        // entity, and not while flagH or facingLeft is set.
                        if ((Entity.keyDown || Entity.keyDownLeft || Entity.keyDownRight) && !self.flagH
                                && (self.hasNearbyTarget() || anyEntityActive()) && !self.facingLeft) {
                            self.setState(94);
                            return;
                        }
                        if (self.state == 1) {
                            // stats[28] counts calls spent in state 1; the branch below needs it
                            // above 21, that is at least 22 calls.
                            self.stats[28]++;
                            if (Entity.keyRunLeft || Entity.keyRunRight) {
                                self.setState(22);
                                return;
                            }
                        }
                        // Up-left counts only when isActive is true and up-right only when
                        // isInactive is true; plain up always counts. Bit 16384 or 32768 makes it
                        // changeState(1, 37); otherwise states 2 and 18 use (2, 36) and the rest
                        // (2, 33).
                        if (!self.flagH && (Entity.keyUp || Entity.keyUpLeft && self.isActive() || Entity.keyUpRight && self.isInactive())
                                && self.clearChild()) {
                            if (!self.hasBit(16384) && !self.hasBit(32768)) {
                                if (self.state != 2 && self.state != 18) {
                                    self.changeState(2, 33);
                                    return;
                                }
                                self.changeState(2, 36);
                                return;
                            }
                            self.changeState(1, 37);
                            return;
                        }
                        // The normal branch runs unless a down press or run key is held in state 2
                        // or 17; then state 17 is entered when bit 2048 is clear, or when it is
                        // set and phase has reached 16.
                        if (!Entity.keyDownPressed && !Entity.keyRunLeft && !Entity.keyRunRight || self.state != 2 && self.state != 17) {
                            if (Entity.keyAttack) {
                                // applyAction gets a combined mask and only a result of exactly
                                // 65536 switches to the state getAnimation returns.
                                if (self.applyAction(1114123) == 65536) {
                                    self.setState(self.getAnimation());
                                }
                            } else if (!self.tryFire(false)) {
                                // Runs for right with isInactive or left with isActive; the other
                                // pairings fall to the else branch as if no direction were held.
                                if ((Entity.keyRight && self.isInactive()) || (Entity.keyLeft && self.isActive())) {
                                    if ((self.isInactive() && self.velocityX < 0) || (self.isActive() && self.velocityX > 0)) {
                                        self.velocityX = -self.posX;
                                    }
                                    // After 22 calls in state 1, or once grounded in 17 or 18, and
                                    // without bit 8192: 17 and 18 use changeState(1, 19) when
                                    // canBeGrabbed holds; else, if canMove is false and neither
                                    // alert 65536 nor 131072 is present, clearChild chooses state
                                    // 2 on success and 20 on failure.
                                    if ((self.state == 1 && self.stats[28] > 21 || self.state == 18 && self.isGrounded()
                                            || self.state == 17 && self.isGrounded()) && !self.hasBit(8192)) {
                                        if ((self.state == 17 || self.state == 18) && self.canBeGrabbed()) {
                                            self.changeState(1, 19);
                                            return;
                                        }
                                        if (!self.canMove && !self.alertNearby(65536) && !self.alertNearby(131072)) {
                                            if (self.clearChild()) {
                                                self.setState(2);
                                                return;
                                            }
                                            self.setState(20);
                                            return;
                                        }
                                    }
                                    // Fallback for a held direction: states 1, 2 and grounded 18
                                    // switch to 3 or 4 under alert 65536 or 131072, tested in that
                                    // order, and state 3 returns to 1 once both alerts are gone.
                                    if (self.state != 1 && self.state != 2 && (self.state != 18 || !self.isGrounded())) {
                                        if (self.state == 3 && !self.alertNearby(65536) && !self.alertNearby(131072)) {
                                            self.setState(1);
                                        }
                                    } else if (self.alertNearby(65536)) {
                                        self.setState(3);
                                    } else if (self.alertNearby(131072)) {
                                        self.setState(4);
                                    }
                                } else {
                                    // Without a matching direction, states other than 17 and 18
                                    // stop at once: 2 uses changeState(1, 14), 3 uses (1, 0) and
                                    // the rest (1, 12). States 17 and 18 change only once
                                    // grounded.
                                    if (self.state != 18 && self.state != 17) {
                                        if (self.state == 2) {
                                            self.changeState(1, 14);
                                            return;
                                        }
                                        if (self.state == 3) {
                                            self.changeState(1, 0);
                                            return;
                                        }
                                        self.changeState(1, 12);
                                        return;
                                    }
                                    if (self.isGrounded()) {
                                        if (self.canBeGrabbed()) {
                                            self.changeState(1, 19);
                                            return;
                                        }
                                        if (self.clearChild()) {
                                            self.changeState(1, 0);
                                            return;
                                        }
                                        self.setState(19);
                                        return;
                                    }
                                }
                            }
                        } else if ((self.phase >= 16 && self.hasBit(2048)) || !self.hasBit(2048)) {
                            self.setState(17);
                            return;
                        }
                        // Reached when nothing above returned. Alert or event 512 leads to
                        // changeState(7, 193) only without event 1024 and with clampVelocity
                        // succeeding; the same test appears in the idle logic and in state 148.
                        if ((self.alertNearby(512) || self.handleEvent(512)) && !self.handleEvent(1024) && self.clampVelocity()) {
                            self.changeState(7, 193);
                            return;
                        }
                        if (!self.isOnSlope()) {
                            // On water-level ground the offset moves to the tile of bounds[3] +
                            // 5120 - 256, that is 19 << 8 below the bottom edge, so bounds[3]
                            // 25600 passes 30464 to toTileX. The slope test is repeated so the
                            // kind changes only if it still fails.
                            if (Actor.isWaterLevel(self.groundFlags)) {
                                self.setOffsetX(Actor.toTileX(self.bounds[3] + 5120 - 256));
                                self.alignToTerrain(0);
                            }
                            if (!self.isOnSlope()) {
                                if (self.flagAttachments()) {
                                    self.changeState(2, 63);
                                    return;
                                }
                                self.changeState(2, 61);
                                return;
                            }
                        } else if (!self.tryClimbLadder()) {
                            if (self.phase <= 2 || !self.canDescendPit() || self.state == 17) {
                                self.spawnEffect();
                                return;
                            }
                            if (!self.tryClimbLadder()) {
                                self.changeState(3, 158);
                                return;
                            }
                        }
                        return;
                    case 5:
                        // State 5 leaves with changeState(2, 61) off a slope and (2, 33) on an up
                        // key; with no up key it returns to 0 only when events 16 and 4096 are
                        // both gone.
                        if (!self.isOnSlope()) {
                            self.changeState(2, 61);
                            return;
                        }
                        if (!Entity.keyUp && !Entity.keyUpLeft && !Entity.keyUpRight) {
                            if (!self.handleEvent(16) && !self.handleEvent(4096)) {
                                self.setState(0);
                                return;
                            }
                            return;
                        }
                        self.changeState(2, 33);
                        return;
                    case 6:
                    case 7:
                        if (self.state == 7) {
                            // Step up onto a ledge when the tiles ahead form one
                            Entity entity = self;
                            int x = self.posX;
                            int y = entity.posY;
                            // Offsets are in << 8 units: the front tile is 2560 ahead and the far
                            // tile 7680 ahead, both 2560 above the feet, and ahead means smaller x
                            // when isActive is true. With isInactive at x 51200 the tiles read are
                            // at 53760 and 58880.
                            int frontX = x;
                            int aboveY = y - 2560;
                            int farX = x;
                            int tile = Util.tileAt(x, y);
                            if (entity.isActive()) {
                                frontX -= 2560;
                                farX -= 7680;
                            } else {
                                frontX += 2560;
                                farX += 7680;
                            }
                            int frontTile = Util.tileAt(frontX, aboveY);
                            int farTile = Util.tileAt(farX, aboveY);
                            int stepped;
                            // The current and front tiles must be one edge type and the far tile
                            // the other, mirrored by isActive; the new position is toTileX(x) plus
                            // 10240, or minus 5120 when isActive, with toTileX(y) minus 5120, and
                            // state 8 then does nothing by itself.
                            if (entity.isInactive() && Actor.isLeftEdge(tile) && Actor.isLeftEdge(frontTile) && Actor.isRightEdge(farTile)
                                    || entity.isActive() && Actor.isRightEdge(tile) && Actor.isRightEdge(frontTile) && Actor.isLeftEdge(farTile)) {
                                entity.setPosition(Actor.toTileX(x) + (entity.isActive() ? -5120 : 10240), Actor.toTileX(y) - 5120);
                                stepped = 1;
                            } else {
                                stepped = 0;
                            }
                            if (stepped != 0) {
                                self.setState(8);
                                return;
                            }
                        }
                        if (!self.isOnSlope()) {
                            self.changeState(2, 61);
                            return;
                        }
                        // A diagonal up key exits toward the edge in leftTileType, and plain up
                        // does so when the edge matches isActive; the facing is set from keyUpLeft
                        // before changeState(2, 33).
                        if (Entity.keyUpLeft && Actor.isLeftEdge(self.leftTileType) || Entity.keyUpRight && Actor.isRightEdge(self.leftTileType)
                                || Entity.keyUp && Actor.isLeftEdge(self.leftTileType) && self.isActive()
                                || Entity.keyUp && Actor.isRightEdge(self.leftTileType) && self.isInactive()) {
                            if (Entity.keyUpLeft) {
                                self.faceLeft();
                            } else {
                                self.faceRight();
                            }
                            self.changeState(2, 33);
                            return;
                        }
                        if (!self.alertNearby(128)) {
                            self.setState(18);
                            return;
                        }
                        if (!Entity.keyLeft && !Entity.keyRight && !Entity.keyDown && !Entity.keyDownLeft && !Entity.keyDownRight) {
                            if (self.alertNearby(128)) {
                                self.setState(6);
                                return;
                            }
                            return;
                        }
                        // A movement key calls prepareStep and re-enters state 7, so the step-up
                        // check runs again next call.
                        self.prepareStep();
                        self.setState(7);
                        return;
                    case 8:
                        return;
                    case 10:
                        // Set on every call in state 10, so every next call skips
                        // resolveCollisions.
                        self.attackDone = true;
                        return;
                    case 11:
                        self.incrementTally();
                        // Sound 33 starts at frame 1 only while facingLeft is set, and
                        // isPlayingSound keeps it from restarting while it plays.
                        if (self.facingLeft && self.frame == 1 && !Util.isPlayingSound(33)) {
                            Util.playSound(33);
                            return;
                        }
                        return;
                    case 12:
                    case 15:
                        break;
                    case 13:
                        return;
                    case 14:
                        // clampAllVelocity runs when velocityX is zero, positive while isActive is
                        // true, or negative while isInactive is true.
                        if (self.isActive() && self.velocityX >= 0 || self.isInactive() && self.velocityX <= 0) {
                            self.clampAllVelocity();
                        }
                        // Held up keys use changeState(2, 36) and a fresh up press alone enters
                        // state 17; both still reach the slope check below, which can override
                        // them.
                        if (!Entity.keyUpLeft && !Entity.keyUpRight && !Entity.keyUp) {
                            if (Entity.keyUpPressed) {
                                self.setState(17);
                            }
                        } else {
                            self.changeState(2, 36);
                        }
                        if (!self.isOnSlope()) {
                            if (Actor.isWaterLevel(self.groundFlags)) {
                                self.setOffsetX(Actor.toTileX(self.bounds[3] + 5120 - 256));
                                self.alignToTerrain(0);
                            }
                            if (!self.isOnSlope()) {
                                if (self.flagAttachments()) {
                                    self.changeState(2, 63);
                                    return;
                                }
                                self.changeState(2, 61);
                                return;
                            }
                        }
                        return;
                    case 16:
                        self.applyInput();
                        return;
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        // States 19 to 22 leave with changeState(2, 63) or (2, 61) as soon as
                        // isOnSlope fails, without the water realignment used elsewhere.
                        if (!self.isOnSlope()) {
                            if (self.flagAttachments()) {
                                self.changeState(2, 63);
                                return;
                            }
                            self.changeState(2, 61);
                            return;
                        }
                        // The body runs only if no ladder is taken and, in state 22,
                        // incrementTally returns false.
                        if (!self.tryClimbLadder() && (self.state != 22 || !self.incrementTally())) {
                            if (self.state == 19 && Entity.keyDownPressed && self.hasBit(64)) {
                                self.changeState(10, 208);
                                return;
                            }
                            // Covers calls without a usable up key; states 21 and 22 skip it once
                            // grounded and take the up-key branch below.
                            if (!Entity.keyUp && (!Entity.keyUpLeft && !Entity.keyUpRight || self.flagH)
                                    && (self.state != 22 && self.state != 21 || !self.isGrounded())) {
                                if (Entity.keyAttack) {
                                    if (self.facingLeft) {
                                        // With facingLeft, attack enters 85 only on animFrame 2
                                        // and when the tile under the front bottom hitbox corner
                                        // is not type 28; hitbox[0] is used when isActive is true
                                        // and hitbox[2] otherwise.
                                        if (self.animFrame == 2 && (self.isActive() && Util.tileAt(self.hitbox[0], Actor.bottomY(self.hitbox)) != 28
                                                || self.isInactive() && Util.tileAt(self.hitbox[2], Actor.bottomY(self.hitbox)) != 28)) {
                                            self.setState(85);
                                        }
                                    } else if (self.state != 19 && self.state != 20) {
                                        int action;
                                        // The low 16 bits of counter hold a pending state; if it
                                        // is already 65 or 66 nothing more is queued, otherwise
                                        // setPathTo queues 65 from states 21 and 22.
                                        if ((action = self.counter & 65535) == 66 || action == 65) {
                                            return;
                                        }
                                        self.setPathTo(self.animId, 65);
                                    } else {
                                        // In states 19 and 20, animFrame 1 enters 80; else a full
                                        // applyAction(2) ends the call, clearChild without bit 128
                                        // enters 66 unless applyAction(8) fully matches, and
                                        // animFrame 0 enters 65.
                                        if (self.animFrame == 1) {
                                            self.setState(80);
                                            return;
                                        }
                                        if (self.applyAction(2) == 2) {
                                            return;
                                        }
                                        if (self.clearChild() && !self.hasBit(128)) {
                                            if (self.applyAction(8) != 8) {
                                                self.setState(66);
                                            }
                                        } else if (self.animFrame == 0) {
                                            self.setState(65);
                                        }
                                    }
                                } else if (!self.tryFire(false)) {
                                    if (!Entity.keyRight && !Entity.keyLeft && !Entity.keyRunLeft && !Entity.keyRunRight) {
                                        // A down press with no horizontal or run key enters
                                        // changeState(4, 150) only when the tiles 256 below both
                                        // bottom corners, bounds[0] and bounds[2], are type 24.
                                        if (Entity.keyDownPressed) {
                                            int tileA = Util.tileAt(self.bounds[0], self.bounds[3] + 256);
                                            int tileB = Util.tileAt(self.bounds[2], self.bounds[3] + 256);
                                            if (tileA == 24 && tileB == 24) {
                                                self.changeState(4, 150);
                                            }
                                        }
                                    } else if (!Entity.keyDashLeft && !Entity.keyDashRight && !Entity.keyRunLeft && !Entity.keyRunRight || self.canAttack) {
                                        if (self.state != 21 && self.state != 22) {
                                            self.setState(20);
                                        }
                                    } else {
                                        self.setState(21);
                                    }
                                }
                            } else if (!self.hasBit(128)) {
                                if (self.clearChild()) {
                                    if (!Entity.keyUpLeft && !Entity.keyUpRight || self.flagH) {
                                        if ((self.counter & 65535) == 65) {
                                            self.setState(66);
                                        } else {
                                            self.setState(24);
                                        }
                                    } else {
                                        self.changeState(1, 42);
                                    }
                                } else if ((self.counter & 65535) == 65) {
                                    self.setState(65);
                                } else {
                                    self.setState(19);
                                }
                            } else {
                                self.setState(19);
                            }
                            // State 20 holds only while right is pressed with isInactive or left
                            // with isActive; otherwise it becomes 19.
                            if (self.state == 20 && (!Entity.keyRight || !self.isInactive()) && (!Entity.keyLeft || !self.isActive())) {
                                self.setState(19);
                            }
                            self.spawnEffect();
                            return;
                        }
                        return;
                    case 24:
                        return;
                    case 25:
                        if (self.phase == 7) {
                            Util.playSound(18);
                            return;
                        }
                        return;
                    case 41:
                        return;
                    case 51:
                        // On the last frame depth goes back to 160, undoing the 200 set by the
                        // clampToCamera check.
                        if (self.frame == self.animSet.frameCount(self.animId) - 1) {
                            self.setDepth(160);
                            return;
                        }
                        return;
                    case 65: {
                        self.triggerNearby();
                        return;
                    }
                    case 66: {
                        self.clampAllVelocity();
                        // On animFrame 0, a pending state from 67 to 72 above the current one is
                        // left in place; otherwise keyAttack queues 68 through setPathTo.
                        // triggerNearby runs whenever that early return is not taken.
                        if (self.animFrame == 0) {
                            int action;
                            if (Util.isBetween(action = self.counter & 65535, 67, 72) && action > self.state) {
                                return;
                            }
                            if (Entity.keyAttack) {
                                self.setPathTo(self.animId, 68);
                            }
                        }
                        self.triggerNearby();
                        return;
                    }
                    case 67:
                    case 68:
                    case 69:
                        self.updateOffset();
                        if (Entity.keyAttack) {
                            self.flagA2 = true;
                        }
                        // Once grounded, a latched attack advances the combo unless
                        // applyAction(65536) fully matches, which switches to getAnimation
                        // instead; without a latch the state returns to 0.
                        if (self.isGrounded()) {
                            if (self.flagA2) {
                                if (self.applyAction(65536) != 65536) {
                                    // Advance to the next combo state
                                    int[] chain = Player2.chainStates;
                                    Actor actor = self;
                                    int i = 0;
                                    while (i < chain.length - 1) {
                                        if (actor.state == chain[i]) {
                                            if (actor.state != 69) {
                                                actor.setState(chain[i + 1]);
                                            }
                                            break;
                                        }
                                        i++;
                                    }
                                } else {
                                    self.setState(self.getAnimation());
                                }
                            } else {
                                self.setState(0);
                            }
                        }
                        // State 69 on the ground ends the combo: counter gets a fixed value and
                        // the state returns to 0.
                        if (self.isGrounded() && self.state == 69) {
                            self.counter = -86065491;
                            self.setState(0);
                            return;
                        }
                        // Bit 1 diverts to state 93 and is set again after setState; a
                        // triggerNearby result of 2015 clears it.
                        if (self.hasBit(1)) {
                            self.setState(93);
                            self.setBit(1);
                            return;
                        }
                        if (self.triggerNearby() == 2015) {
                            self.clearBit(1);
                            return;
                        }
                        return;
                    case 70:
                    case 71:
                    case 72:
                        // Offsets are updated only while children[0] exists and its type is not
                        // 26.
                        if (self.children[0] != null && self.children[0].type != 26) {
                            self.updateOffset();
                        }
                        // slotA is claimed with mode 1 on every call; the child gets 2001 with 94
                        // on each call where the slot is not busy and its bounds pass rangeCheck.
                        self.setSlotState(Entity.slotA, 1);
                        if (!Entity.slotBusy(Entity.slotA) && Entity.rangeCheck(((Actor) self.children[0]).bounds, Entity.slotA)) {
                            self.children[0].sendMessage(2001, 94, self);
                            return;
                        }
                        return;
                    case 73:
                        self.setSlotState(Entity.slotA, 1);
                        // States 73 and 74 both wait for slotA, call Actor.lockCamera and send
                        // 5001 to the child; 73 passes 32 plus Util.cursorPos and 74 the child's
                        // getMaxHealth.
                        if (!Entity.slotBusy(Entity.slotA)) {
                            Actor.lockCamera();
                            if (self.children[0] != null) {
                                self.children[0].sendMessage(5001, 32 + Util.cursorPos, self);
                                return;
                            }
                        }
                        return;
                    case 74:
                        self.setSlotState(Entity.slotA, 1);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            Actor.lockCamera();
                            if (self.children[0] != null) {
                                self.children[0].sendMessage(5001, self.children[0].getMaxHealth(), self);
                                return;
                            }
                        }
                        return;
                    case 78:
                        // States 78 and 81 pass themselves and their follow-ups 79 and 82 to
                        // onModeChange; the follow-ups call drawRotated(0).
                        self.onModeChange(78, 79);
                        return;
                    case 79:
                        self.drawRotated(0);
                        return;
                    case 81:
                        self.onModeChange(81, 82);
                        return;
                    case 82:
                        self.drawRotated(0);
                        return;
                    case 83:
                    case 85:
                        // While keySpecial is held, flag 8 is added each call and the state holds;
                        // on release 85 moves to 86 and 83 to 84, both drawn with drawRotated(1).
                        if (Entity.keySpecial) {
                            self.addFlag(8);
                            return;
                        }
                        if (self.state == 85) {
                            self.setState(86);
                            return;
                        }
                        self.setState(84);
                        return;
                    case 84:
                    case 86:
                        self.drawRotated(1);
                        return;
                    case 87:
                        self.clampAllVelocity();
                        // At phase 6 the child gets 2005 and the reference is cleared.
                        if (self.phase == 6) {
                            self.children[0].sendMessage(2005, 0, self);
                            self.children[0] = null;
                            return;
                        }
                        return;
                    case 88:
                        self.clampAllVelocity();
                        if (self.phase == 6) {
                            self.children[0].sendMessage(2005, 0, self);
                            self.children[0] = null;
                        }
                        // After that, state 88 waits on slotA with mode 2 and then sends 5004 to
                        // sceneActor; states 92 and 97 repeat this wait.
                        self.setSlotState(Entity.slotA, 2);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            Entity.sceneActor.sendMessage(5004, 0, self);
                            return;
                        }
                        return;
                    case 90:
                        // keyAttack selects 92 when the child has bit 512 and 91 otherwise; both
                        // send 2013 to the child at phase 6.
                        if (Entity.keyAttack) {
                            if (self.children[0].hasBit(512)) {
                                self.setState(92);
                                return;
                            }
                            self.setState(91);
                            return;
                        }
                        return;
                    case 91:
                        if (self.phase == 6) {
                            self.children[0].sendMessage(2013, 0, self);
                            self.children[0] = null;
                            return;
                        }
                        return;
                    case 92:
                        if (self.phase == 6) {
                            self.children[0].sendMessage(2013, 0, self);
                            self.children[0] = null;
                        }
                        self.setSlotState(Entity.slotA, 2);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            Entity.sceneActor.sendMessage(5004, 0, self);
                            return;
                        }
                        return;
                    case 93:
                        // State 93 leaves with changeState(2, 61) off a slope and enters 94 on any
                        // down key.
                        if (!self.isOnSlope()) {
                            self.changeState(2, 61);
                            return;
                        }
                        if (!Entity.keyDown && !Entity.keyDownLeft && !Entity.keyDownRight) {
                            return;
                        }
                        self.setState(94);
                        return;
                    case 94:
                        // stats[47] grows by Util.health on each call in state 94; releasing down
                        // moves to 95.
                        self.stats[47] += Util.health;
                        if (!Entity.keyDown) {
                            self.setState(95);
                            return;
                        }
                        if (self.stats[47] <= 200) {
                            return;
                        } else {
                            return;
                        }
                    case 96:
                        // State 96 waits until grounded, then selects 94 with a down key held and
                        // 0 otherwise.
                        if (self.isGrounded()) {
                            if (!Entity.keyDown && !Entity.keyDownLeft && !Entity.keyDownRight) {
                                self.setState(0);
                                return;
                            }
                            self.setState(94);
                            return;
                        }
                        return;
                    case 97:
                        // Only animation 201 sets attackDone here, so only that animation skips
                        // the next collision step.
                        if (self.animId == 201) {
                            self.attackDone = true;
                        }
                        self.setSlotState(Entity.slotA, 2);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            Entity.sceneActor.sendMessage(5004, 0, self);
                            return;
                        }
                        return;
                    case 98:
                        if (self.getChild() != null) {
                            // The child's animId maps to a target index by integer division:
                            // animIds 40 to 42 give 0 and 46 gives 2.
                            int i = (self.getChild().animId - 40) / 3;
                            // A dead target after phase 2 dismisses the child and enters 97;
                            // otherwise the child is finished and the state returns to 0 once no
                            // menu is pending. Without a child, the timer reset and finishChild
                            // run and the state is unchanged.
                            if (self.phase > 2 && Entity.isTargetDead(i)) {
                                self.dismissChild();
                                self.setState(97);
                                Util.resetTimer();
                                return;
                            }
                            if (!Util.menuPending) {
                                Util.resetTimer();
                                self.finishChild();
                                self.setState(0);
                            }
                            return;
                        }
                        Util.resetTimer();
                        self.finishChild();
                        return;
                    case 99:
                        // State 99 waits on slotB with mode 2, then calls Util.closeMenu; the
                        // state itself is not changed here.
                        self.setSlotState(Entity.slotB, 2);
                        if (!Entity.slotBusy(Entity.slotB)) {
                            Util.closeMenu();
                        }
                        return;
                    case 100:
                    case 101:
                        // attackDone is set on every call in 100 and 101. Animation 115, once
                        // grounded, calls settle and changeState(1, 0), or changeState(1, 102)
                        // when a horizontal key is held.
                        self.attackDone = true;
                        if (self.animId == 115 && self.isGrounded()) {
                            if (!Entity.keyRight && !Entity.keyLeft) {
                                self.settle(true, false);
                                self.changeState(1, 0);
                                return;
                            }
                            self.changeState(1, 102);
                            return;
                        }
                        return;
                    case 103:
                        // State 103 only realigns the offset off a slope on water-level ground and
                        // never changes kind here.
                        if (!self.isOnSlope() && Actor.isWaterLevel(self.groundFlags)) {
                            self.setOffsetX(Actor.toTileX(self.bounds[3] + 5120 - 256));
                            self.alignToTerrain(0);
                            return;
                        }
                        return;
                    case 110:
                        if (self.getChild() != null) {
                            // A dead target moves to 111. While it lives, Util.isWaiting or ammo
                            // at or below 0 finishes the child and sends 2010 with 64 to this
                            // actor, passing children[0] as the third argument, before clearing
                            // it.
                            if (Entity.isTargetDead((self.getChild().animId - 40) / 3)) {
                                Util.resetTimer();
                                self.dismissChild();
                                self.setState(111);
                                return;
                            }
                            if (Util.isWaiting() || Util.ammo <= 0) {
                                self.finishChild();
                                Util.resetTimer();
                                self.sendMessage(2010, 64, self.children[0]);
                                self.children[0] = null;
                            }
                            return;
                        }
                        Util.resetTimer();
                        self.finishChild();
                        self.sendMessage(2010, 64, self.children[0]);
                        self.children[0] = null;
                        return;
                    case 111:
                        // State 111 waits on slotA with mode 1, then sends 2001 with -1 to the
                        // child on each call the slot is free.
                        self.setSlotState(Entity.slotA, 1);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            self.children[0].sendMessage(2001, -1, self);
                            return;
                        }
                        return;
                    case 112:
                        if (self.getChild() != null) {
                            if (Entity.isTargetDead((self.getChild().animId - 40) / 3)) {
                                Util.resetTimer();
                                self.dismissChild();
                                // The addition happens before the shift, so offsets 100 and 20
                                // give 120 << 8 = 30720; with isActive and posX 15360 the gap is
                                // 15360, under 20480, and the state becomes 115. A wider gap sends
                                // 2003 to cachedSprite and enters 114.
                                if (self.isActive() && (Actor.cachedSprite.offsets[2] + Actor.cachedSprite.offsets[10] << 8) - self.posX < 20480
                                        || self.isInactive() && self.posX - (Actor.cachedSprite.offsets[2] + Actor.cachedSprite.offsets[9] << 8) < 20480) {
                                    self.setState(115);
                                    return;
                                }
                                Actor.cachedSprite.sendMessage(2003, -1, self);
                                self.setState(114);
                                return;
                            }
                            // Only negative ammo ends the wait here; ammo of exactly 0 keeps
                            // waiting.
                            if (Util.ammo < 0) {
                                Util.resetTimer();
                                self.finishChild();
                                self.setState(113);
                            }
                            return;
                        }
                        Util.resetTimer();
                        self.finishChild();
                        self.setState(113);
                        return;
                    case 113:
                        // State 113 claims slotA on cachedSprite rather than on this actor and
                        // moves to 11 once the slot is free.
                        Actor.cachedSprite.setSlotState(Entity.slotA, 1);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            self.setState(11);
                            return;
                        }
                        return;
                    case 114:
                        self.setSlotState(Entity.slotA, 1);
                        if (!Entity.slotBusy(Entity.slotA)) {
                            // 2002 is sent on each call while the slot is free, and settle runs
                            // once grounded, without a state change.
                            Actor.cachedSprite.sendMessage(2002, -1, self);
                        }
                        if (self.isGrounded()) {
                            self.settle(true, false);
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // Idle logic for states 0, 12 and 15. It runs unless alert or event 512 is
                // present, event 1024 absent and clampVelocity succeeds; in that case
                // changeState(7, 193) follows at the end.
                if (!self.alertNearby(512) && !self.handleEvent(512)
                        || self.handleEvent(1024) || !self.clampVelocity()) {
                    if (!self.isOnSlope()) {
                        if (self.flagAttachments()) {
                            self.changeState(2, 63);
                            return;
                        }
                        self.changeState(2, 61);
                        return;
                    }
                    if (Entity.keyDown && (self.hasNearbyTarget() || anyEntityActive()) && !self.facingLeft) {
                        self.setState(94);
                        return;
                    }
                    // leftHeld is the up diagonal that matches isActive and rightHeld the opposite
                    // one; both are ignored while flagH is set or anyEntityActive returns true.
                    int leftHeld = !self.flagH && (Entity.keyUpLeft && self.isActive() || Entity.keyUpRight && self.isInactive()) && !anyEntityActive() ? 1 : 0;
                    int rightHeld = !self.flagH && (Entity.keyUpRight && self.isActive() || Entity.keyUpLeft && self.isInactive()) && !anyEntityActive() ? 1 : 0;
                    // moveOut holds when leftHeld is set and either clampToCamera fails or no
                    // target is nearby.
                    int moveOut = (leftHeld != 0 && !self.clampToCamera()) || (leftHeld != 0 && self.clampToCamera() && !self.hasNearbyTarget()) ? 1 : 0;
                    int turnFlag = 0;
                    // rightHeld counts as a turn when clampToCamera fails, or when hasNearbyTarget
                    // finds nothing on the flipped side; the second toggleFlag restores the flag.
                    if (rightHeld != 0 && !self.clampToCamera()) {
                        turnFlag = 1;
                    } else if (rightHeld != 0 && self.clampToCamera()) {
                        // Check for a target while temporarily flipped
                        Player2 other = self;
                        self.toggleFlag();
                        boolean hadTarget = other.hasNearbyTarget();
                        other.toggleFlag();
                        if (!hadTarget) turnFlag = 1;
                    }
                    if (moveOut == 0 && turnFlag == 0) {
                        // Plain up picks, in order: nothing under event 64, changeState(7, 193)
                        // with clampVelocity and no event 1024, (1, 37) with bit 16384 or 32768,
                        // (1, 51) with bit 16 and no clampToCamera, (10, 106) under event 8192,
                        // and (1, 41) otherwise.
                        if (Entity.keyUp && !self.flagH) {
                            if (!self.handleEvent(64)) {
                                if (self.clampVelocity() && !self.handleEvent(1024)) {
                                    self.changeState(7, 193);
                                } else if (!self.hasBit(16384) && !self.hasBit(32768)) {
                                    if (self.hasBit(16) && !self.clampToCamera()) {
                                        self.changeState(1, 51);
                                    } else if (self.handleEvent(8192)) {
                                        self.changeState(10, 106);
                                    } else {
                                        self.changeState(1, 41);
                                    }
                                } else {
                                    self.changeState(1, 37);
                                }
                            }
                        } else if (Entity.keyAttack) {
                            if (self.applyAction(1114123) == 65536) {
                                self.setState(self.getAnimation());
                            }
                        } else if (!self.tryFire(false)) {
                            if (Entity.keyRight) {
                                self.setState(1);
                            } else if (Entity.keyLeft) {
                                self.setState(1);
                            } else if (Entity.keyDownPressed) {
                                // A down press gives changeState(1, 51) under bit 16 without
                                // clampToCamera; otherwise (4, 150) when leftTileType and both
                                // tiles below the bottom corners are 24, and state 23 in every
                                // other case.
                                if (self.hasBit(16) && !self.clampToCamera()
                                        && (!current.hasBit(131072) || !self.clampToCamera())) {
                                    self.changeState(1, 51);
                                } else if (self.leftTileType == 24) {
                                    int tileA = Util.tileAt(self.bounds[0], self.bounds[3] + 256);
                                    int tileB = Util.tileAt(self.bounds[2], self.bounds[3] + 256);
                                    if (tileA == 24 && tileB == 24) {
                                        self.changeState(4, 150);
                                    } else {
                                        self.setState(23);
                                    }
                                } else {
                                    self.setState(23);
                                }
                            } else if (Entity.keyRunLeft || Entity.keyRunRight) {
                                self.setState(22);
                            }
                        }
                    } else if (!self.hasBit(16384) && !self.hasBit(32768)) {
                        self.changeState(1, 42);
                    } else {
                        self.changeState(1, 37);
                    }
                    // Reached by every idle path that did not return earlier, including when no
                    // key matched.
                    self.spawnEffect();
                    return;
                }
                self.changeState(7, 193);
                return;
            }
            case 2:
                // After updateFalling, a call with no landing outside state 58 tries a ladder;
                // otherwise the switch simply ends.
                this.updateFalling();
                if (!this.handleLanding() && this.state != 58) {
                    this.tryClimbLadder();
                    return;
                }
                break;
            case 3: {
                Player2 self = this;
                switch (this.state) {
                    case 156:
                        // State 156 moves to 157 once isHanging fails.
                        if (!self.isHanging()) {
                            self.setState(157);
                            return;
                        }
                        break;
                    case 157:
                        // In 157 an up or down press returns to 156 with bit 65536 set again when
                        // that bit is present, or else clears bit 8 and calls changeState(2, 61).
                        if (!Entity.keyDownPressed && !Entity.keyUpPressed) {
                            break;
                        }
                        if (self.hasBit(65536)) {
                            self.setState(156);
                            self.setBit(65536);
                            return;
                        }
                        self.clearBit(8);
                        self.changeState(2, 61);
                        return;
                    case 158:
                        // Without a ladder or ledge the kind changes to 2; on a ledge, releasing
                        // the key toward the isActive side, or windowY at 0 or above, moves to
                        // 159.
                        if (!self.tryClimbLadder()) {
                            if (!self.hasLedge()) {
                                self.changeState(2, 61);
                                return;
                            }
                            if ((self.isActive() ? !Entity.keyLeftPressed && !Entity.keyLeft : !Entity.keyRightPressed && !Entity.keyRight)
                                    || self.windowY >= 0) {
                                self.setState(159);
                                return;
                            }
                        }
                        break;
                    case 159:
                    case 164:
                        if (!self.hasLedge()) {
                            self.changeState(2, 61);
                            return;
                        }
                        // Touching a wall calls alignToWall and changeState(1, 15); otherwise 159
                        // and 164 fall through into 165.
                        if (self.touchesWallLeft() || self.touchesWallRight()) {
                            self.alignToWall();
                            self.changeState(1, 15);
                            return;
                        }
                    case 165:
                        // attackDone is set on every call in 159, 164 and 165. Any action key, or
                        // a key away from the isActive side, leaves: 165 goes to 161 and the
                        // others to 160.
                        self.attackDone = true;
                        if (Entity.keyUp || Entity.keyDown || Entity.keyAttack || Entity.keySpecial
                                || self.isActive() && (Entity.keyUpRight || Entity.keyRightPressed)
                                || self.isInactive() && (Entity.keyUpLeft || Entity.keyLeftPressed)) {
                            if (self.state == 165) {
                                self.setState(161);
                                return;
                            }
                            self.setState(160);
                            return;
                        }
                        break;
                    case 169:
                        if (Entity.keyAttack) {
                            self.applyAction(32);
                            return;
                        }
                        // Unless alert 2097152 is present, up or a key toward the isActive side
                        // leads to changeState(1, 100), first adding flag 2 when the low 16 bits
                        // of prevCounter are 101.
                        if (!self.alertNearby(2097152) && (Entity.keyUp || self.isActive() && (Entity.keyLeftPressed || Entity.keyUpLeft)
                                || self.isInactive() && (Entity.keyRightPressed || Entity.keyUpRight))) {
                            if ((self.prevCounter & 65535) == 101) {
                                self.addFlag(2);
                            }
                            self.changeState(1, 100);
                            return;
                        }
                        if (Entity.keyDownPressed) {
                            // A down press moves to the hitbox centre on the bottom edge before
                            // changeState(2, 61).
                            self.setPosition(Actor.centerX(self.hitbox), self.bounds[3]);
                            self.changeState(2, 61);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 4: {
                Player2 self = this;
                switch (this.state) {
                    case 147:
                        // At most one of changeState(2, 61), 149 or 148 is chosen here, but the
                        // diagonal checks below still run afterward and can replace it with 151.
                        if (Entity.keyDownPressed) {
                            self.changeState(2, 61);
                        } else if (Entity.keyUp && !self.alertNearby(2048)) {
                            self.setState(149);
                        } else if (Entity.keyLeftPressed || Entity.keyLeft || Entity.keyRightPressed || Entity.keyRight) {
                            self.setState(148);
                        }
                        // isFreeLeft and isFreeRight test 5504 sideways and 2560 up, that is 21.5
                        // and 10 units in << 8 terms.
                        if (Entity.keyUpLeft && self.isFreeLeft(-5504, -2560)) {
                            self.faceLeft();
                            self.setState(151);
                            Util.playSound(7);
                            return;
                        }
                        if (Entity.keyUpRight && self.isFreeRight(5504, -2560)) {
                            self.faceRight();
                            self.setState(151);
                            Util.playSound(7);
                            return;
                        }
                        break;
                    case 148:
                        // Off the rope, state 148 uses the same 512 test as the idle logic before
                        // changeState(7, 193); otherwise it breaks and holds.
                        if (!self.isOnRope()) {
                            if (!self.alertNearby(512) && !self.handleEvent(512) || self.handleEvent(1024) || !self.clampVelocity()) {
                                break;
                            }
                            self.changeState(7, 193);
                            return;
                        }
                        // On the rope x shifts by 1536 (6 << 8) on every call before the key
                        // checks; left starts action 61 facing left, right action 62 facing right,
                        // and no key returns to 147.
                        self.offsetPosition(1536, 0);
                        if (!Entity.keyLeftPressed && !Entity.keyLeft) {
                            if (!Entity.keyRightPressed && !Entity.keyRight) {
                                self.setState(147);
                                break;
                            }
                            self.faceRight();
                            self.startAction(62, -1);
                            return;
                        }
                        self.faceLeft();
                        self.startAction(61, -1);
                        return;
                    default:
                        break;
                }
                return;
            }
            case 5:
                this.updateSwimState();
                return;
            case 6:
                this.updateHurtState();
                return;
            case 7:
                this.updateAttackState();
                return;
            case 8:
                this.updateCarryState();
                return;
            case 9:
                this.updateWeaponState();
                return;
            case 10:
                this.updateSpecialState();
                return;
            case 11:
                this.updateItemState();
                return;
            case 12: {
                Actor actor = this;
                switch (this.state) {
                    case 27:
                        // In state 27 an up press moves to 28 and a held up or up-right moves to
                        // 29; 28 returns to 27 once the press ends.
                        if (Entity.keyUpPressed) {
                            actor.setState(28);
                            return;
                        }
                        if (!Entity.keyUp && !Entity.keyUpRight) {
                            break;
                        }
                        actor.setState(29);
                        return;
                    case 28:
                        if (!Entity.keyUpPressed) {
                            actor.setState(27);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 13:
                this.updateCutsceneState();
                break;
            case 14: {
                Entity entity = this;
                switch (this.state) {
                    // States 233 and 234, entered from adjacent type-2 tiles, call Actor.stopAll
                    // on every call and call Util.restartLevel once the hitbox is no longer
                    // visible.
                    case 233:
                    case 234:
                        Actor.stopAll();
                        if (!Entity.isVisible(entity.hitbox)) {
                            Util.restartLevel();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }
}
