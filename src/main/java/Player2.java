/**
 * Player logic built on Actor, made of state tests, one-frame motion integration that follows
 * ground slopes, tile probes for walls, ledges and ground, and a per-frame flag bitset. During a
 * frame addStatus records bits in offsetY and applies their effects. updateActions then undoes the
 * effects of bits from offsetX that were not re-added, moves offsetY into offsetX and clears
 * offsetY. Motion prediction runs a shared static Player2 through integrateMotion, and positions
 * are passed back in the shared Entity.drawSpriteList array. The static current player is read by
 * clearVelocity and by the level-specific branch of updateActions in place of this.
 */
public final class Player2 extends Actor {

    /**
     * The player whose facingLeft, deathTimer, posZ and flags are read by clearVelocity and
     * updateActions, even when those run on another Player2.
     */
    static Player2 current;
    // Reused instance for motion prediction in drawHitBox.
    private static Player2 instance;
    private Actor mainActor;
    private Actor helperActor;
    static Player bufferA;
    static Player bufferB;
    /**
     * Compared directly against tile type codes in hasAdjacentType and hasHazardBelow (value 24),
     * so it holds a tile type, not a coordinate.
     */
    private int lastX;
    /**
     * Tile type just below the feet; getSlopeOffset writes it and resolveCollisions overwrites it
     * at the end with its own feet probe.
     */
    private int counter3;
    /**
     * Highest tile type met by the left wall probe during the last resolveCollisions.
     */
    private int leftTileType;
    /**
     * Highest tile type met by the right wall probe during the last resolveCollisions.
     */
    private int frameIndex;
    /**
     * Tile type one tile (0x1400) left of posX at foot level, written by getSlopeOffset.
     */
    private int blockedLeftTicks;
    /**
     * Counts as a match in hasAdjacentType only while both viewportX and windowHeight are nonzero;
     * blockedLeftTicks follows the same rule.
     */
    private int blockedRightTicks;
    /**
     * Passed to Actor.isWaterLevel; when that holds off a slope, the x offset is realigned and the
     * slope test repeated before the kind changes.
     */
    private int groundFlags;
    // Counts down by one each frame.
    private int jumpTicks;
    /**
     * Latched by keyAttack in states 67 to 69; once grounded it decides between advancing the
     * combo and returning to state 0.
     */
    private boolean flagA2;
    /**
     * Set by getSlopeOffset: true when viewportX is non-zero or the feet stand on a slope tile,
     * false when head and the tile below it are both solid; resolveCollisions re-aligns to the
     * floor only while it is true.
     */
    private boolean flagB2;
    private boolean blockedK;
    private boolean blockedL;
    /**
     * A state that sets this makes the next call skip resolveCollisions; it is cleared right after
     * that check, so it lasts one call.
     */
    private boolean attackDone;
    // Counts down by one each frame.
    int cooldownTicks;
    // Grows by Util.frameDelta until it reaches 5000.
    private int idleCounter;
    Actor base;
    /**
     * Read only by computeBounds, where it lowers the box top by 8 or 16 units. tryClimbLadder
     * declares a local of the same name that hides this field.
     */
    private boolean facingLeft;
    private boolean dead;
    /**
     * While set, up-diagonal keys are ignored for the jump and turn choices in ground states.
     */
    private boolean flagH;
    /**
     * When true, spawnEffect and applyAction return 0 at once and do nothing else.
     */
    private boolean frozen;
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
    // Flag bits that were active during the previous frame.
    int offsetX;
    // Flag bits added during the current frame.
    int offsetY;

	/**
	 * Combo states in order; a latched attack moves 67 to 68 and 68 to 69, and 69, the last entry,
	 * is never advanced.
	 */
	private static int[] chainStates = {67, 68, 69};
	/**
	 * Per-frame offsets, one row per state from 67 to 72 (row = state - 67); updateOffset reads
	 * these, and a frame past the end of its row gives 0.
	 */
	private static byte[][] offsetTable = {
			{0},
			{0},
			{0, 0, 0, 14, -2},
			{0, 0, 0, 6, 1, 1, 1, 3, 0},
			{0, 0, 8, 2, 13, 1, 10, 0, 0},
			{0, 0, 10, 0, 12, 4, 5, 6, 0},
	};

	/**
	 * Horizontal speeds for state 17, indexed by frame: frames 0 to 8 give 12 and frame 9 gives
	 * 24, stored as 24 << 8 = 6144 in velocityX; later frames give 0.
	 */
	private static byte[] pointTable = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
	// Horizontal speed per frame, indexed by the current frame.
	private static byte[] operandSizes = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};
	/**
	 * Before play(9, 1) or play(10, 1) on a weapon trigger, its duration is set to 30 and limit to
	 * 63.
	 */
	Player animator;
	/**
	 * Event 2050 writes pressedKey here only while this holds -1, so the first value after a reset
	 * wins and later ones are ignored.
	 */
	int animFrame;
	/**
	 * Queued weapon trigger: set by keyCancel, cleared by bit 32 or once a trigger is handled, and
	 * lets the weapon logic fire without keyAction.
	 */
	private boolean blockedFlag = false;
	/**
	 * changeState sets this back to 0 when entering states 26, 74 or 218.
	 */
	int attackFrame;
	int ammo;
	int savedValue;
	boolean canFire;

	/**
	 * Ownership bits for weapon slots 0 to 3: bit 1 makes a slot selectable and cyclable, bit 2 lets
	 * updateSpeed draw it, and a slot counts as owned when either bit is set.
	 */
	public static byte[] sizeBytes = {3, 3, 3, 3};
    /**
     * Calls since the last weapon trigger: set to 1 on a trigger and incremented once per call
     * while kind is 1, 9 or 11.
     */
    private static int counter2;
    private static int sharedTimer;

	/**
	 * Raised on every weapon trigger and lowered together with counter3 when counter2 reaches a
	 * multiple of 50.
	 */
	public static boolean flagG;
	// ══════════════════════════════════════════════════════════════════════
	//  SECTION: Boss / Stage Logic
	// ══════════════════════════════════════════════════════════════════════
	static int cameraX3;
	/**
	 * Together with cameraX3, recomputed at the start of every updateBossMotion call as
	 * (alertCount << 8) minus or plus 12288; an alertCount of 100 gives 13312 and 37888.
	 */
	static int cameraY3;
    static boolean enabled = false;
    static boolean busy;
    static boolean debugEnabled = false;
    static Actor[] actorSlots = new Actor[5];
    static int[] slotValues = new int[10];

	/** Returns the jump tick counter. */
	public final int resetTimers() {
		int lvl = jumpTicks;
		return lvl;
	}

	/**
	 * Only tests conditions and changes no state: true if flag 16 is set in mode 8, bit 256 was
	 * active last frame, the state is 107 or 127, flag 8388608 is set, or the last check below
	 * holds.
	 */
	public final boolean clearVelocity() {
		if (hasAttribute(16) && kind == 8)
			return true;
		if (handleEvent(256))
			return true;
		if (state == 107)
			return true;
		int flags = 8388608;
		if (hasAttribute(flags))
			return true;
		// facingLeft is read from the static current player, while canBeGrabbed tests this actor's
		// own bounds.
		if (current.facingLeft && canBeGrabbed())
			return true;
		if (state == 127)
			return true;
		return false;
	}

    /**
     * Folds the index into a small signed range: 0 to 3 stay, 4 to 8 give 4, 9 to 12 give 12 minus
     * the index (10 gives 2), 13 to 16 give the index minus 16 (14 gives -2), 17 to 19 give -1, 20
     * to 24 give the index minus 24 (22 gives -2), and anything larger is returned unchanged.
     */
    private static int quantizeAngleStatic(int depth) {
		int dir = Entity.encodeTile(depth);
		if (dir < 4)
			return dir;
		else if (dir >= 4 && dir <= 8)
			return 4;
		else if (dir > 8 && dir <= 12)
			return 12 - dir;
		else if (dir >= 12 && dir <= 16)
			return dir - 16;
		else if (dir > 16 && dir < 20)
            return -1;
		else if (dir <= 24)
            return dir - 24;
		else
			return dir;
	}

	public final boolean angleBand() {
		return facingLeft;
	}

	/** Returns true for the states 65 to 72. */
	public final boolean stepState() {
		if (state != 65 && state != 67 && state != 68 && state != 69 && state != 70
				&& state != 71 && state != 72 && state != 66)
			return false;
		return true;
	}

	/**
	 * Pure state test with no side effects: true only for the listed states.
	 */
	public final boolean updateAi() {
		switch (state) {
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
		}
		return false;
	}

	/** Returns true for the states 70 to 72. */
	public final boolean initBounds() {
		if (state != 70 && state != 71 && state != 72)
			return false;
		return true;
	}

	/** Sets the cooldown; leaves the states 19 to 22 for state 24 when no cooldown was running. */
	public final void resetForState(int p0) {
		// The cooldown is tested before it is overwritten, so the old value decides: in state 20
		// with a cooldown of 0, resetForState(30) sets state 24 and then a cooldown of 30.
		if (!clampToCamera() && (state == 19 || state == 20 || state == 21 || state == 22))
			setState(24);
		cooldownTicks = p0;
	}

	/** Returns true while the cooldown is running. */
	public final boolean clampToCamera() {
		if (cooldownTicks > 0)
			return true;
		return false;
	}

	private void drawHealthBar() {
		attackDone = true;
	}

	final boolean shouldFlee() {
		return dead2;
	}

	/** Clears all linked entities. */
	public final void isPlayerAbove() {
		for (int j = 0; j < links.length; j++)
			links[j] = null;
	}

	/**
	 * Predicts the position after one motion step without horizontal
	 * acceleration and returns it in Entity.drawSpriteList.
	 */
	private int[] drawHitBox() {
		final Player2 self = this;
		// Created once and shared by every Player2, so each call overwrites the previous
		// prediction.
		if (instance == null)
			instance = new Player2();
		final Player2 ghost = instance;
		ghost.type = self.type;
		ghost.kind = self.kind;
		ghost.state = self.state;
		ghost.setPos(self.posX, self.posY);
		ghost.setVelocity(self.stepX, self.stepY);
		ghost.setAcceleration(self.accelX, self.accelY);
		// Replaces the copied horizontal acceleration with 0 and keeps the vertical one, so only
		// velocity drives the predicted x step.
		ghost.setAcceleration(0, ghost.accelY);
		ghost.integrateMotion();
		// The returned array is the shared static Entity.scratch2, which addStatus also fills
		// through computeAnchor, so callers must read it before anything else writes it.
		Entity.scratch2[0] = ghost.posX;
		Entity.scratch2[1] = ghost.posY;
		return Entity.scratch2;
	}

    /**
     * Moves the actor by one frame of velocity and acceleration. In debug
     * mode the step is scaled by Util.scaleX percent. On ground slopes the
     * vertical step follows the slope.
	 */
	public final void integrateMotion() {
		// Zeroing the deltas lets callers that read deltaX and deltaY, such as canSeePlayer, see a
		// standstill.
		if (stepX == 0 && stepY == 0 && accelX == 0 && accelY == 0) {
			deltaY = 0;
			deltaX = 0;
			return;
		}
		// Slope following applies only while moving horizontally in modes 1, 10 or 12.
		boolean slopeB = stepX != 0 && (kind == 1 || kind == 12 || kind == 10);
		// A shift of 62 makes every x*shift/62 step equal to x; with Util.scaleX at 50 the shift
		// becomes 31, which halves the velocity and acceleration used.
		int shift = 62;
		if (Util.debugMode) {
			shift = (62 * Util.scaleX) / 100;
		}
		int srcA = (accelX * shift) / 62;
		int srcB = (accelY * shift) / 62;
		// The displacement is velocity plus half the acceleration, computed as (2v + a) >> 1: velX
		// 1000 and accelX 300 give (2000 + 300) >> 1 = 1150.
		deltaX = ((((stepX * shift) / 62) << 1) + ((srcA * shift) / 62)) >> 1;
		deltaY = ((((stepY * shift) / 62) << 1) + ((srcB * shift) / 62)) >> 1;
		if (slopeB) {
			// Probes just below the bottom bound and, if that tile is type 0, one tile (5120)
			// further down.
			int cornerType = Util.getTileAtFixed(posX, bounds[3] + 256);
			if (cornerType == 0)
				cornerType = Util.getTileAtFixed(posX, bounds[3] + 5120 + 256);
			// The slope tile replaces the vertical step taken from velY: types 12 and 13 give a
			// full diagonal, 14 to 17 half of it, so deltaX 512 on type 14 gives deltaY 256.
			switch (cornerType) {
				case 12:
					deltaY = deltaX;
					break;
				case 13:
					deltaY = -deltaX;
					break;
				case 14:
				case 15:
					deltaY = deltaX >> 1;
					break;
				case 16:
				case 17:
					deltaY = -deltaX >> 1;
					break;
			}
		}
		posX += deltaX;
		posY += deltaY;
		// Velocity is updated after the position, so this frame's step used the old velocity.
		stepX += srcA;
		stepY += srcB;
	}

    /** Returns true if any of the given bits was active last frame. */
	final boolean handleEvent(int value) {
		if ((offsetX & value) != 0)
			return true;
		return false;
	}

    /** Returns true if any of the given bits was added this frame. */
	final boolean alertNearby(int value) {
		if ((offsetY & value) != 0)
			return true;
		return false;
	}

    /** Adds a flag bit for this frame and applies its effect. */
    final void addStatus(int flag) {
        // The bit stays in offsetY until updateActions moves it to offsetX, and its effects are
        // undone there unless addStatus is called with it again in the following frame.
        offsetY |= flag;
		// The switch matches the exact value, so a call with several bits combined only records
		// them and applies no effect.
		switch (flag) {
			case 8: {
				// drawSpriteList receives the first anchor point and altSpriteList the second;
				// frame 158 is used when spriteFrame lies in 153 to 171, otherwise 139.
				computeAnchor(Entity.scratch2, 2);
				if (tileRow >= 153 && tileRow <= 171)
					Entity.computeBounds(tile, 158, 0, Entity.slopeBuf, facing);
				else
					Entity.computeBounds(tile, 139, 0, Entity.slopeBuf, facing);
				toScreenRect(Entity.slopeBuf);
				Actor tgt0 = (Actor) links[0];
                params[45] = 15;
				params[46] = 8;
				// While vars[30] has not passed vars[31], each call lowers vars[36] by vars[35]
				// (floored at 0), counts vars[30] up, and aims a spread of plus and minus vars[36]
				// >> 8 around vars[37]; with vars[36] = 2048 that is plus and minus 8.
				if (params[30] <= params[31]) {
                    params[36] -= params[35];
                    if (params[36] <= 0)
                        params[36] = 0;
					params[30]++;
					// Without a target the counter is reset to 0, and a fixed angle of 128 or 0,
					// chosen by isActive, is used from both anchors.
					if (tgt0 == null)
						params[30] = 0;
					if (tgt0 == null) {
						if (isActive())
							params[37] = 128;
						else
							params[37] = 0;
						params[38] = params[37];
					} else {
						// The aim point is the target's center x at a quarter of its height below
						// its top, because the minus binds before the shift: top 0 and bottom
						// 10240 give y 2560.
						params[37] = Util.atan2Fixed(tgt0.getCenterX() - Entity.scratch2[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.scratch2[1]);
						params[38] = Util.atan2Fixed(tgt0.getCenterX() - Entity.slopeBuf[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.slopeBuf[1]);
					}
                    int dx1 = 160;
					if (tgt0 != null)
						dx1 = Entity.approxDistance(posX, posY, tgt0.posX, tgt0.posY);
					params[39] = Entity.scratch2[0];
					params[40] = Entity.scratch2[1];
					computeSpread(dx1, params[37] + (params[36] >> 8), params[37] - (params[36] >> 8));
					return;
				}
                if (tgt0 == null) {
					if (isActive())
						params[37] = 128;
					else
						params[37] = 0;
					params[38] = params[37];
					params[39] = Entity.scratch2[0];
					params[40] = Entity.scratch2[1];
					computeSpread(160, params[37], params[37]);
					return;
				}
				// Once the counter has passed vars[31], the target point is stored in vars[41] to
				// vars[44] and no spread is computed.
				params[39] = Entity.scratch2[0];
				params[40] = Entity.scratch2[1];
				params[41] = params[43] = tgt0.getCenterX();
				params[42] = params[44] = tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2);
				params[38] = Util.atan2Fixed(tgt0.getCenterX() - Entity.slopeBuf[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.slopeBuf[1]);
                return;
            }
            // Falls through, so bit 256 sets both frozen and flagH, and updateActions clears both
            // when the bit lapses.
            case 256:
                frozen = true;
                // fall through
			case 1048576:
				flagH = true;
				break;
			// Bit 65536 is only recorded in offsetY and has no immediate effect.
			case 65536:
				return;
			case 131072:
				flagH = true;
				canAttack = true;
				return;
			default:
				break;
		}
	}

    /**
     * Drops status bits from this frame's set (inverse of addStatus); updateActions then undoes their
     * effects as for any bit that lapsed.
     */
    final void clearState(int flag) {
        offsetY &= ~flag;
    }

    /** Passes the value to every entity of kind 11. */
    private void notifyListeners(int value) {
        for (int idx = 0; idx < Entity.objectCount; idx++) {
            Entity entity;
            if ((entity = Entity.objectList[idx]).type == 11)
                entity.sendTo(value, 0, this);
        }
    }

    /**
     * Carrying puts the shared item in link slot 1, sets flags 64 and 128 and enters state 19;
     * releasing clears the link and flags but leaves the state as it is.
     */
    private void setCarrying(boolean carrying) {
        if (carrying) {
            links[1] = Entity.currentActor;
            setAttribute(64);
            setAttribute(128);
            setState(19);
            return;
        }
        links[1] = null;
        clearAttribute(64);
        clearAttribute(128);
    }

    /** Returns true for the states 106 to 109. */
    public final boolean isState106To109() {
        if (state != 106 && state != 107 && state != 108 && state != 109)
            return false;
        return true;
    }

    /** Returns true for the states 19 to 22, 80 to 82, 85 and 86. */
    public final boolean isInActionStateGroup() {
        if (state != 19 && state != 20 && state != 21 && state != 22 && state != 85 && state != 86
                && state != 80 && state != 81 && state != 82)
            return false;
        return true;
    }

    private boolean isInActionOrState17To18() {
        if (!isInActionStateGroup() && state != 17 && state != 18)
            return false;
        return true;
    }

    /**
     * Drops both link slots and keeps only the 0x300000 bits of stateFlags.
     */
    final void isPlayerInRangeAlt() {
		getTableIndex(1, 0);
		links[1] = null;
		links[0] = null;
		stateFlags &= 0x300000;
    }

    /**
     * After velocity is cleared, the vertical acceleration is set to 1024 and the horizontal one
     * is kept.
     */
    final void isBlockedFromPlayer() {
        getTableIndex(2, 61);
        clearAllVelocity();
        setAcceleration(accelX, 1024);
	}

    /**
     * Same reset as isPlayerInRangeAlt with velocity cleared first and state bits (1, 19) instead
     * of (1, 0).
     */
    final void canAttackPlayer() {
        clearAllVelocity();
        getTableIndex(1, 19);
        links[1] = null;
        links[0] = null;
        stateFlags &= 0x300000;
	}

    /**
     * Outside game mode 2, or when Util.isSpecialReady() allows it, counts
     * up while no cooldown runs and starts action 4 once the counter reaches
     * 5000 while health is below maximum.
     */
    private void tryAlert() {
		// mainActor is refreshed on every call, whatever the game mode.
		if (mainActor != null)
			mainActor.refresh();
		// Equivalent to gameMode != 2 || Util.isSpecialReady().
		if (Util.gameMode != 2 || Util.gameMode == 2 && Util.isSpecialReady()) {
			// A running cooldown or mode 14 resets the counter, so the 5000 must build up without
			// interruption.
			if (clampToCamera() || kind == 14) {
				idleCounter = 0;
			} else {
				// The counter can overshoot: 4990 + 33 gives 5023. It then stops growing, so
				// setAction(4) repeats every frame while health stays below maximum.
				if (idleCounter < 5000)
					idleCounter += Util.frameDelta;
				if (idleCounter >= 5000 && getHealth() < getMaxHealth()) {
					addHealth(4);
				}
			}
		}
	}

    private boolean bumpCounter() {
        // Reads offsetY, which updateActions resets to 0, so it can only return true when called
        // before updateActions in the same frame.
        if (hasAttribute(1 << 24) && alertNearby(0x8000)) {
            attackDone = true;
            return true;
        }
        return false;
    }

    private boolean incrementTally() {
        // Also reads this frame's bits, so the same ordering with updateActions applies.
        if (alertNearby(0x8000) && params[49] >= 100) {
            getTableIndex(2, 61);
            return true;
        }
        return false;
    }

	/** Per-frame bookkeeping: terrain events, timers, flag bits and boss handling. */
	private void updateActions() {
        canAttack = false;
        {
            Player2 self = this;
            // The three scans run in priority order, and only the first one that reports a 0xC0000
            // bit spawns its event.
            int f = Actor.scanTargets(1048724, self.bounds, self);
            if ((f & 0xC0000) != 0)
                self.sendTo(2003, 64, null);
            else {
                f = Actor.scanTargets(1048648, self.bounds, self);
                if ((f & 0xC0000) != 0)
                    self.sendTo(2051, 64, null);
                else {
                    f = Actor.scanTargets(544, self.bounds, self);
                    if ((f & 0xC0000) != 0)
                        self.sendTo(2052, 64, null);
                }
            }
        }
        // Both counters stop at 0 and never go negative.
        if (cooldownTicks > 0) cooldownTicks--;
        if (jumpTicks > 0) jumpTicks--;
        // Undo the effects of bits that were active last frame but were not added this frame.
        if ((offsetX & ~offsetY) != 0) {
            int diff = offsetX & ~offsetY;
            Player2 self = this;
            int bit = 0;
            while (diff != 0) {
                if ((diff >>> bit & 1) != 0) {
                    switch (1 << bit) {
						case 256:
							self.frozen = false;
							self.flagH = false;
							break;
						case 131072:
							self.flagH = false;
							self.canAttack = false;
							break;
						case 1048576:
							self.flagH = false;
							break;
						default:
							break;
                    }
                }
                bit++;
                // Clears every bit below the next one to test, so the loop ends right after the
                // highest set bit: for 256 | 131072 it handles bits 8 and 17, and diff is 0 after
                // bit 18.
                diff = diff >>> bit << bit;
            }
        }
        // This frame's bits become last frame's, and offsetY starts empty for the next frame's
        // addStatus calls.
        offsetX = offsetY;
        offsetY = 0;
        // vars[48] drains by 1 per frame in state 57, refills by 4 up to 64 outside states 55 to
        // 57, and holds in 55 and 56; starting from 64, the 65th frame in state 57 takes it below
        // 0 and triggers setFlagBits(14, 234).
        if (state == 57) {
            params[48]--;
            if (params[48] < 0) {
                params[48] = 0;
                getTableIndex(14, 234);
            }
        } else if (state != 56 && state != 55) {
            params[48] += 4;
            if (params[48] > 64) params[48] = 64;
        }
        if (links[9] != null) {
            // Link 9 is held 521 above the actor, at a depth 512 beyond the larger of its own posZ
            // and the active enemy's.
            if (altitude > Actor.activeEnemy.altitude)
                links[9].setPosAndAlt(posX, posY - 521, altitude + 512);
            else
                links[9].setPosAndAlt(posX, posY - 521, Actor.activeEnemy.altitude + 512);
        }
        // The following boss and hovered handling runs only on levels whose palette entry has bit
        // 0x10000.
        if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
			if (Actor.bossActor != null) {
				if (current.deathTimer > 0)
					Actor.bossActor.deathTimer = 0;
				// When the boss reaches baseZ it is destroyed if the current player's death timer
				// is running, otherwise it is moved back to baseZ + 38400 - 2560.
				if (Actor.bossActor.altitude <= Actor.baseZ) {
					if (current.deathTimer > 0) {
						Actor.bossActor.destroy();
						Actor.bossActor = null;
					} else {
						Actor.bossActor.altitude = Actor.baseZ + 38400 - 2560;
					}
				}
			}
			if (!current.hasAttribute(0x8000000)) {
				if (Actor.hovered == null) {
					Actor.hovered = Actor.create(current.altitude + 38400);
					Actor.pendingCount2 = 40960;
				} else if (current.altitude + 38400 - Actor.hovered.altitude > Actor.pendingCount2) {
					Actor.hovered = Actor.create(current.altitude + 38400);
					Actor.pendingCount2 = 40960;
				}
			}
        }
	}

    /**
     * For type 5, searches vertically for a matching tile and moves the actor
     * onto it; with preAdjust a second column at the side is also searched and
     * the actor is aligned to the tile edge afterwards.
     */
	private void snapToWallTile(int type, boolean preAdjust) {
		settleOnTerrain(0);
		if (type == 5) {
			int found = 0;
			int wallX = posX;
			// With deltaY 0 or below the search starts one tile above the top bound and steps down by
			// 5120; with deltaY above 0 it starts near posY and steps up.
			int checkY = deltaY <= 0 ? (bounds[1] - 5120 - 256) : (posY - 5120 + 256);
			for (int i = 0; i < (preAdjust ? 2 : 1); i++) {
				if (i == 1) {
					checkY = deltaY <= 0 ? (bounds[1] - 5120 - 256) : (posY - 5120 + 256);
					// The second pass searches the side edge, left when isActive holds and right
					// otherwise, and that x becomes the new position.
					if (isActive())
						wallX = bounds[0];
					else
						wallX = bounds[2];
				}
				for (; deltaY <= 0 ? (checkY <= posY + 5120 - 256)
						: (checkY >= bounds[1] - 10240 + 256); checkY += deltaY > 0 ? -5120
								: 5120) {
					int tile = Util.getTileAtFixed(wallX, checkY);
					if (Actor.isAirLevel(tile) || 24 == tile) {
						found = 1;
						break;
					}
				}
				if (found != 0)
					break;
			}
			// Keeps the distance from posY to the top bound, so the top ends up 256 below the row
			// that checkY snaps to.
			setPos(wallX, (posY - bounds[1]) + Actor.alignToTile(checkY) + 256);
			if (preAdjust) {
				settleOnTerrain(0);
				if (isActive())
					offsetX(Actor.alignToTile(posX) + 5120 - 256, bounds[2]);
				else
					offsetX(Actor.alignToTile(posX), bounds[0]);
			}
		}
		settleOnTerrain(0);
	}

	/** Checks the tile ahead in the direction of horizontal movement. */
	private boolean storeTarget() {
        if (stepX > 0) {
            // Probes just inside the leading edge, shifted by this frame's velocity, one tile
            // above the top bound.
            int t = Util.getTileAtFixed(bounds[2] + stepX - 256, bounds[1] - 5120);
            if (Actor.isFlyLevel(t)) {
                getTableIndex(5, 171);
                return false;
            }
            // Any tile other than 24 or 7 ahead enters state 147, so true is returned only when
            // the tile ahead is 24 or 7, or when velX is 0.
            if (t != 24 && t != 7) {
                setState(147);
                return false;
            }
        }

        if (stepX < 0) {
            int t = Util.getTileAtFixed(bounds[0] + stepX + 256, bounds[1] - 5120);
            if (Actor.isFlyLevel(t)) {
                getTableIndex(5, 171);
                return false;
            }
            if (t != 24 && t != 7) {
                setState(147);
                return false;
            }
        }
        return true;
    }

	private boolean clearChild() {
        // Always false on levels whose palette entry has bit 0x10000.
        if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) return false;
        int id;
        if (isInactive())
            id = Util.getTileAtFixed(bounds[2], bounds[1] - 5120);
        else
            id = Util.getTileAtFixed(bounds[0], bounds[1] - 5120);
        // True when the tile one row above the leading top corner has a type below 9 and the actor
        // is not on a type 28 tile.
        boolean eat = id < 9;
        if (canBeGrabbed()) eat = false;
        return eat;
    }

    /** Returns true if ground is present below the actor while it is not rising. */
	private boolean checkFlank() {
		if (stepY < 0)
			return false;
		int centerX = posX;
		int footY = bounds[3] + 256;
		return Actor.isSolidAt(centerX, footY);
	}

	private void setAttackAtLedge(boolean side, int wallType) {
		// With side true the left edge is used, otherwise the right one; the target column moves
		// by one tile depending on whether the tile at the top corner is type 0, and wallType is
		// added on the left and subtracted on the right.
		if (side) {
			int footY;
			if (Util.getTileAtFixed(footY = bounds[0], bounds[1]) == 0)
				offsetX(Actor.alignToTile(footY + 5120) + wallType, footY);
			else
				offsetX(Actor.alignToTile(footY + 5120) - 5120 + wallType, footY);
		} else {
			int footX;
			if (Util.getTileAtFixed(footX = bounds[2], bounds[1]) == 0)
				offsetX(Actor.alignToTile(footX - 5120) + 5120 - wallType - 256, footX);
			else
				offsetX(Actor.alignToTile(footX) + 5120 - wallType - 256, footX);
		}
	}

	/** Returns true if solid ground lies under the predicted next position. */
	private boolean canSeePlayer() {
        // Rising, judged by velocity plus acceleration, never counts as grounded.
        if (stepY + accelY < 0) return false;
        int[] d = drawHitBox();
        int x = d[0];
        // While blocked horizontally, or after 9 blocked ticks, the current x is tested instead of
        // the predicted one.
        if ((blockedK && stepX < 0) || (blockedL && stepX > 0))
            x = posX;
        if ((stepX < 0 && blockedLeftTicks >= 9) || (stepX > 0 && blockedRightTicks >= 9))
            x = posX;
        // When falling more than one tile, check every tile on the way.
        boolean far = Math.abs(posY - d[1]) >= 5120;
        // deltaY is this actor's own step from its last integrateMotion, not the ghost's; with
        // posY 0 and a predicted y of 12000, rows 5120 and 10240 are tested before the final one.
        if (far && deltaY > 0) {
            for (int y = posY + 5120; y <= d[1]; y += 5120) {
                // Moves the probe row to foot level: its offset from posY is added to 256 below
                // the bottom bound.
                if (Actor.isSolidAt(x, y - posY + bounds[3] + 256)) {
                    return true;
                }
            }
        }
        return Actor.isSolidAt(x, d[1] - posY + bounds[3] + 256);
    }

	private void applyFriction() {
		// Turn requests are applied before the isActive test below.
		if (Entity.holdLeft)
			setActive();
		else if (Entity.holdRight)
			setInactive();
		// When isActive holds the push is to the left (negative velocity), otherwise to the right;
		// a blocked result for counter3 gives speed 2560 with animation 123, otherwise 1024 with
		// 122.
		if (isActive()) {
            if (Actor.isBlockedA(counter3)) {
                setAnimation(123, -1);
                setVelocity(-2560, 0);
            } else {
                setAnimation(122, -1);
                setVelocity(-1024, 0);
            }
        } else {
            if (Actor.isBlockedB(counter3)) {
                setAnimation(123, -1);
                setVelocity(2560, 0);
            } else {
                setAnimation(122, -1);
                setVelocity(1024, 0);
            }
        }
    }

    /** Returns true if a tile of type 28 is under either foot and the actor is at most one tile tall. */
    final boolean canBeGrabbed() {
        if ((Util.getTileAtFixed(bounds[0], bounds[3]) == 28 || Util.getTileAtFixed(bounds[2], bounds[3]) == 28)
                && bounds[3] - bounds[1] <= 5120)
            return true;
        return false;
    }
    static Player primaryResource;
    static Player secondaryResource;
    private int lastY;
    int savedX;
    int savedY;

    // -86065491 is the sentinel for "use the current kind / state"
    private void computeBounds(int[] target, int kindOverride, int stateOverride) {
        // A null target means the box is written into the actor's own bounds, so callers can
        // preview a box for another kind or state without changing the live one.
        int[] box = target == null ? bounds : target;
        int kind = kindOverride == -86065491 ? this.kind : kindOverride;
        int state = stateOverride == -86065491 ? this.state : stateOverride;
        Entity.clearRect(box);
        int tileCol = this.tileCol;
        int tileRow = this.tileRow;
        int x = this.tile.getAFrameOffsetX(tileCol, tileRow);
        int y = this.tile.getAFrameOffsetY(tileCol, tileRow);
        // The anchor offset is mirrored when isActive() is true, so the box grows from the flipped
        // anchor.
        if (isActive()) {
            x = -x;
            y = -y;
        }
        // The box starts as the single anchor point; each branch below then widens it. With anchor
        // (0,0) and the default branch, the result is [-9,-58,9,0]: 18 wide and 58 tall above the
        // anchor.
        box[0] = x;
        box[1] = y;
        box[2] = x;
        box[3] = y;
        switch (kind) {
            case 1:
                switch (state) {
                    case 0:
                        // Only a grounded actor with facingLeft false gets the narrower right edge
                        // (+2 instead of +9). In every other case, control falls through into
                        // default.
                        if (isOnSlope() && !facingLeft) {
                            box[0] -= 9;
                            box[1] -= 58;
                            box[2] += 2;
                            box[3] = box[3];
                            break;
                        }
                    default:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        // This pair returns a cleared box and skips translateBox, so the actor has
                        // an empty collision area in that frame.
                        if (state == 97 && this.tileCol == 201) {
                            Entity.clearRect(box);
                            return;
                        }
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        break;
                    // These states use a shorter box, 35 tall instead of 58. facingLeft lowers the
                    // top by 16 rather than 8.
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
                        if (facingLeft) {
                            box[1] += 16;
                        }
                        box[0] -= 9;
                        box[1] -= 35;
                        box[2] += 9;
                        box[3] = box[3];
                        break;
                    // This box is shifted to the right of the anchor: 18 wide, spanning anchor+25
                    // to anchor+43.
                    case 102:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        box[0] += 25;
                        box[1] -= 58;
                        box[2] += 43;
                        box[3] = box[3];
                        break;
                }
                translateBox(box);
                return;
            case 2:
                if (facingLeft) {
                    box[1] += 8;
                }
                switch (state) {
                    case 61:
                        box[0] -= 9;
                        box[1] -= 46;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                    default:
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            // For state 156, the top is lowered by 16 in total when facingLeft and by 14
            // otherwise.
            case 3:
                if (facingLeft) {
                    box[1] += 8;
                    if (state == 156) {
                        box[1] += 8;
                    }
                } else if (state == 156) {
                    box[1] += 14;
                }
                switch (state) {
                    // This box hangs below the anchor (top at the anchor, bottom 58 further), and
                    // it is narrower at 14 wide.
                    case 169:
                        box[0] -= 7;
                        box[1] = box[1];
                        box[2] += 7;
                        box[3] += 58;
                        translateBox(box);
                        return;
                    default:
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            case 4:
                switch (state) {
                    case 149:
                    case 151:
                    case 152:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                    // Apart from states 149, 151 and 152, this box lies below the anchor, from +22
                    // to +72. facingLeft trims the bottom rather than the top.
                    default:
                        if (facingLeft) {
                            box[3] -= 8;
                        }
                        box[0] -= 9;
                        box[1] += 22;
                        box[2] += 9;
                        box[3] += 72;
                        translateBox(box);
                        return;
                }
            case 7:
                switch (state) {
                    case 193:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        box[0] -= 9;
                        box[1] -= 75;
                        box[2] += 9;
                        box[3] -= 8;
                        translateBox(box);
                        return;
                    default:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            case 9:
                if (facingLeft) {
                    box[1] += 8;
                }
                switch (state) {
                    case 54:
                    case 55:
                        box[0] -= 9;
                        box[1] -= 30;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                    case 56:
                    case 57:
                        box[0] -= 9;
                        box[1] -= 10;
                        box[2] += 9;
                        box[3] += 10;
                        translateBox(box);
                        return;
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                        box[0] -= 9;
                        box[1] = box[1];
                        box[2] += 9;
                        box[3] += 58;
                        translateBox(box);
                        return;
                    default:
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            case 11:
                if (facingLeft) {
                    box[1] += 8;
                }
                switch (state) {
                    case 221:
                    case 222:
                        box[0] -= 9;
                        box[1] += 10;
                        box[2] += 9;
                        box[3] += 68;
                        translateBox(box);
                        return;
                    case 223:
                    case 224:
                    case 225:
                        box[0] -= 9;
                        box[1] -= 35;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                    default:
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            case 12:
                switch (state) {
                    case 28:
                        if (facingLeft) {
                            box[1] += 16;
                        }
                        box[0] -= 9;
                        box[1] -= 35;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                    default:
                        if (facingLeft) {
                            box[1] += 8;
                        }
                        box[0] -= 9;
                        box[1] -= 58;
                        box[2] += 9;
                        box[3] = box[3];
                        translateBox(box);
                        return;
                }
            default:
                if (facingLeft) {
                    box[1] += 8;
                }
                box[0] -= 9;
                box[1] -= 58;
                box[2] += 9;
                box[3] = box[3];
                translateBox(box);
                return;
        }
    }

    private boolean hasAdjacentType(int type) {
        boolean ok = false;
        // 4864 is 256 less than the 5120 tile step. The line trace returns a count in element 0,
        // and each entry packs the tile column in the high 16 bits and the row in the low 16 bits.
        if (deltaY > 4864 || deltaX > 4864) {
            // fast movement: check every tile along the travelled line
            int[] tiles = Entity.lineCells(prevX >> 8, prevY >> 8, posX >> 8, posY >> 8);
            for (int i = 1; i <= tiles[0]; i++) {
                if (Util.getTileAt(tiles[i] >> 16, tiles[i] & 0xffff) == type) {
                    ok = true;
                    break;
                }
            }
        } else if ((blockedRightTicks == type || blockedLeftTicks == type) && deltaX != 0 && deltaY != 0) {
            ok = true;
        } else if (counter3 == type || lastX == type || leftTileType == type || lastY == type) {
            ok = true;
        } else if (Util.getTileAtFixed(posX, posY) == type) {
            ok = true;
        }
        return ok;
    }

    /**
     * True only when the column at x is tile type 7 at the box's top, centre and bottom rows.
     */
    private boolean isCrossingOf(int x) {
        return (Util.getTileAtFixed(x, bounds[1]) == 7 && Util.getTileAtFixed(x, getCenterY()) == 7
                && Util.getTileAtFixed(x, bounds[3]) == 7);
    }

    private boolean clampVelocity() {
        // Returns true if any of the left edge, centre or right edge columns is fully type 7.
        // Nothing here changes velocity.
        return (isCrossingOf(bounds[0]) || isCrossingOf(getCenterX()) || isCrossingOf(bounds[2]));
    }

    private void snapToGround(boolean settle) {
        // 5120 is one tile in fixed point (20 pixels << 8)
        if (isInactive()) {
            // isInactive() aligns the left edge one tile past alignToTile(posX). Otherwise the
            // right edge goes 256 (one pixel) before that boundary. Speed is zeroed in both cases.
            offsetX(Actor.alignToTile(posX) + 5120, bounds[0]);
        } else {
            offsetX(Actor.alignToTile(posX) - 256, bounds[2]);
        }
        setSpeed(0);
        if (settle) {
            settleToFloor();
        }
    }

    private boolean checkSideTiles(int dx, int dy, boolean left, boolean right, int type) {
        // A side that is not requested counts as passing, so the result is true when every
        // requested top corner, offset by dx/dy, holds the given type.
        boolean l = !left;
        boolean r = !right;
        if (left && Util.getTileAtFixed(bounds[0] + dx, bounds[1] + dy) == type) {
            l = true;
        }
        if (right && Util.getTileAtFixed(bounds[2] + dx, bounds[1] + dy) == type) {
            r = true;
        }
        return l && r;
    }

    private boolean slideOnTerrain(int dx, int dy) {
        // Checks only the top-left corner for tile type 0. computeDepth does the same on the
        // top-right corner, and the hazard variants test type 5 with no vertical offset.
        return checkSideTiles(dx, dy, true, false, 0);
    }

    private boolean computeDepth(int dx, int dy) {
        return checkSideTiles(dx, dy, false, true, 0);
    }

    private boolean hasHazardLeft(int dx) {
        return checkSideTiles(dx, 0, true, false, 5);
    }

    private boolean hasHazardRight(int dx) {
        return checkSideTiles(dx, 0, false, true, 5);
    }

    private boolean hasHazardBelow() {
        int y = bounds[1] - 10;
        int y2 = bounds[1] - 10 + 5120;
        // The wider test runs only when type 24 is seen through lastX, at posX just above the top,
        // or one tile further down. Otherwise the method goes straight to hasSpecialAt.
        if (lastX == 24 ||
                Util.getTileAtFixed(posX, y) == 24 ||
                Util.getTileAtFixed(posX, y2) == 24
        ) {
            int x1 = bounds[0] - 256;
            int x2 = bounds[2] + 256;
            boolean left = (Util.getTileAtFixed(x1, y) == 24 || Util.getTileAtFixed(x1, bounds[1]) == 24);
            boolean right = (Util.getTileAtFixed(x2, y) == 24 || Util.getTileAtFixed(x2, bounds[1]) == 24);
            // Type 24 on both sides, one pixel outside each edge, selects getTableIndex(4, 147).
            // The lower row is checked only while stepX is nonzero.
            if (left && right) {
                getTableIndex(4, 147);
                return true;
            }
            if (stepX != 0) {
                left = (Util.getTileAtFixed(x1, y2) == 24);
                right = (Util.getTileAtFixed(x2, y2) == 24);
                if (left && right) {
                    getTableIndex(4, 147);
                    return true;
                }
            }
        }
        return hasSpecialAt();
    }

    private boolean hasSpecialAt() {
        // Any alertNearby(16384) result cancels both the water and the air checks.
        if (alertNearby(16384)) {
            return false;
        }
        boolean water = false;
        // The first pass samples at posX, and the second at the left or right edge depending on
        // isActive(). Each pass tests the tile half a tile below the top edge, and it and the sweep
        // can only set water to true.
        for (int i = 0; i < 2; i++) {
            int x = (i == 0) ? posX : (isActive() ? bounds[0] : bounds[2]);
            water |= Actor.isSwimLevel(Util.getTileAtFixed(x, bounds[1] + 2560));
            boolean check = (Math.abs(posY - prevY) >= 5120);
            if (check && deltaY > 0) {
                // After a vertical move of at least one tile with positive viewportX, the sweep
                // starts at where the top edge was at prevY. It steps one tile at a time down to
                // the current top, so tiles passed over mid-move are also tested.
                for (int y = prevY + (bounds[1] - posY); y <= bounds[1]; y += 5120) {
                    if (Actor.isSwimLevel(Util.getTileAtFixed(x, y + 2560))) {
                        water = true;
                    }
                }
            }
        }
        if (water) {
            // Water takes priority: when it matches, getTableIndex(5, 180) is used and the air
            // test is never made.
            getTableIndex(5, 180);
            return true;
        }

        boolean air = Actor.isAirLevel(Util.getTileAtFixed(posX, bounds[1] + 2560));
        boolean check = (Math.abs(posY - prevY) >= 5120);
        if (check && deltaY > 0) {
            for (int y = prevY + (bounds[1] - posY); y <= bounds[1]; y += 5120) {
                if (Actor.isAirLevel(Util.getTileAtFixed(posX, y + 2560))) {
                    air = true;
                }
            }
        }
        if (air) {
            getTableIndex(5, 171);
            return true;
        }
        return false;
    }

    private boolean rewriteStackOps() {
        if (!alertNearby(524288)) {
            return false;
        }
        // Samples one pixel below the bottom edge, on the leading edge and one tile beyond it. The
        // leading side is the left edge when isInactive(). Type 21 at either spot, together with
        // alertNearby(524288), gives true.
        int x = isInactive() ? bounds[0] : bounds[2];
        int x2 = isInactive() ? (bounds[0] - 5120) : (bounds[2] + 5120);
        int y = (bounds[3] + 256);
        boolean water = (Util.getTileAtFixed(x, y) == 21 || Util.getTileAtFixed(x2, y) == 21);
        if (!water) {
            return false;
        }
        return true;
    }

    private boolean tryClimbLadder() {
        // Converts the top edge to a tile row, rounding half a tile up. For example, a top edge of
        // 12800 gives (12800-2560)/5120+1 = 3.
        int y = (bounds[1] - 2560) / 5120 + 1;
        // State 63 reverses the facing test. This local decides which side's column is probed and
        // where the actor is placed.
        boolean facingLeft = (state != 63) ? isActive() : isInactive();
        int tileY;
        int tileX2;
        int tileX3;
        int x;
        if (facingLeft) {
            x = (bounds[0] - 2560) / 5120;
            tileX3 = x + 1;
            tileX2 = x - 1;
            tileY = x - 2;
        } else {
            x = (bounds[2] + 2560) / 5120;
            tileX3 = x - 1;
            tileX2 = x + 1;
            tileY = x + 2;
        }
        boolean up = false;
        int type = Util.getTileAt(x, y);
        // In states 17 to 22 the probe starts one row higher.
        if (state == 19 || state == 20 || state == 21 || state == 22
                || state == 17 || state == 18) {
            y = y - 1;
            type = Util.getTileAt(x, y);
        }
        // A type below 18 at the probed row means there is no wall there, so the check moves one
        // row down and notes that it did so.
        if (type < 18) {
            y = y + 1;
            up = true;
        }
        type = Util.getTileAt(x, y);
        if (type != 21 && type != 23 && type != 25 && type != 35) {
            // This path applies only to kind 1 after stepping down onto a type 20 tile. A ledge
            // needs solid tiles (≥20) in all three columns, or a solid probe column with the next
            // two empty.
            if (up && type == 20 && kind == 1) {
                int type2 = Util.getTileAt(x, y);
                int type3 = Util.getTileAt(tileX2, y);
                int type4 = Util.getTileAt(tileY, y);
                if (type2 >= 20 && type3 >= 20 && type4 >= 20 || type2 >= 20 && type3 == 0 && type4 == 0) {
                    clearAllVelocity();
                    if (facingLeft) {
                        // The addition binds before the shift. For column 3 facing right, this is
                        // (3*20+6)<<8 = 16896; facing left it is (3*20+14)<<8, so the actor sits 6
                        // pixels inside the tile on the near side.
                        setPosX(x * 20 + 20 - 6 << 8);
                    } else {
                        setPosX(x * 20 + 6 << 8);
                    }
                    // Places the actor one pixel above the top of row y, again in fixed point.
                    setPosY(y * 20 - 1 << 8);
                    if (type3 == 0) {
                        getTableIndex(1, 9);
                    } else if (state != 63) {
                        getTableIndex(1, 100);
                    } else {
                        getTableIndex(1, 101);
                    }
                    return true;
                }
                if (type2 >= 20 && type3 >= 20 && type4 == 0) {
                    getTableIndex(1, 10);
                }
            }
        } else if (Util.getTileAt(x, y - 1) < 9 && Util.getTileAt(tileX3, y) < 9 && Util.getTileAt(tileX3, y - 1) < 9
                && Util.getTileAt(tileX2, y - 1) < 18 && Util.getTileAt(tileX3, y + 1) < 9
                && Util.getTileAt(tileX3, y + 2) < 9) {
            // Type 25 aligns exactly to the tile edge with no 6-pixel inset and selects
            // getTableIndex(3, 163). The other wall types choose state 100 or 101 by whether state
            // was 63.
            if (type == 25) {
                if (facingLeft) {
                    setPosX(x * 20 + 20 << 8);
                } else {
                    setPosX(x * 20 << 8);
                }
                getTableIndex(3, 163);
            } else {
                if (facingLeft) {
                    setPosX(x * 20 + 20 - 6 << 8);
                } else {
                    setPosX(x * 20 + 6 << 8);
                }
                if (state != 63) {
                    getTableIndex(1, 100);
                } else {
                    getTableIndex(1, 101);
                }
            }
            setPosY(y * 20 - 1 << 8);
            clearAllVelocity();
            return true;
        }
        return false;
    }

    private boolean canDescendPit() {
        // The sign of stepX picks the side, negative meaning the column left of the
        // box. It must agree with isActive()/isInactive(), or the method returns false.
        if (stepX < 0 && isActive() || stepX > 0 && isInactive()) {
            int x = (stepX < 0) ? bounds[0] / 5120 - 1 : bounds[2] / 5120 + 1;
            int y1 = bounds[1] / 5120;
            int y2 = bounds[3] / 5120;
            while (y1 <= y2) {
                int type = Util.getTileAt(x, y1);
                // Any tile below 20, or of type 24 or 29, in any row the box covers makes the
                // column fail. isBlockedAhead uses the same rule but allows type 29.
                if (type < 20 || type == 24 || type == 29) {
                    return false;
                }
                y1++;
            }
            return true;
        }
        return false;
    }

    private boolean isBlockedAhead() {
        int x = isActive() ? bounds[0] / 5120 - 1 : bounds[2] / 5120 + 1;
        int y1 = bounds[1] / 5120;
        int y2 = bounds[3] / 5120;
        while (y1 <= y2) {
            int type = Util.getTileAt(x, y1);
            if (type < 20 || type == 24) {
                return false;
            }
            y1++;
        }
        return true;
    }

    private static boolean isPassableTile(int type) {
        return type == 20 || type == 29;
    }

    private boolean tryDropThroughGap() {
        int x1 = bounds[0] / 5120;
        int x2 = bounds[2] / 5120;
        int y1 = bounds[1] / 5120;
        int y2 = bounds[3] / 5120;
        int x;
        // A box that spans two columns needs columns x1-1 and x2+1 to be type 20 or 29 in every
        // covered row. It is then moved so its reference X is the left edge of column x2.
        if (x1 != x2) {
            int y = y1;
            while (y <= y2) {
                if (!isPassableTile(Util.getTileAt(x1 - 1, y)) || !isPassableTile(Util.getTileAt(x2 + 1, y))) {
                    return false;
                }
                y++;
            }
            x = x2;
            setPosX(x * 5120);
            return true;
        }

        boolean ok = true;
        // A one-column box first tries a two-column gap to its left. For column 5, it tests
        // columns 3 and 6 and moves to 5*5120 = 25600. If that fails, it tests columns 4 and 7 and
        // moves to 6*5120 = 30720.
        x1--;
        int y = y1;
        while (y <= y2) {
            if (!isPassableTile(Util.getTileAt(x1 - 1, y)) || !isPassableTile(Util.getTileAt(x2 + 1, y))) {
                ok = false;
            }
            y++;
        }

        // one-tile-wide actor: try the gap shifted one column to the right
        if (!ok) {
            x1++;
            x2++;
            y = y1;
            while (y <= y2) {
                if (!isPassableTile(Util.getTileAt(x1 - 1, y)) || !isPassableTile(Util.getTileAt(x2 + 1, y))) {
                    return false;
                }
                y++;
            }
        }
        x = x2;
        setPosX(x * 5120);
        return true;
    }

    private boolean aimAtNearbyTarget(int[] tiles, boolean y, boolean useX, boolean useY) {
        // Entry 1 of the trace is skipped. The first later tile of type 9 or more is the target,
        // and the method returns after handling it.
        for (int i = 2; i <= tiles[0]; i++) {
            int tx = tiles[i] >> 16;
            int ty = tiles[i] & 65535;
            int tile = Util.getTileAt(tx, ty);
            if (tile < 9) {
                continue;
            }
            int dstX = tx * 20;
            int dstY = ty * 20;
            // A blocked tile aims at its centre (+10 pixels) unless y is set.
            if (Actor.isBlocked(tile) && !y) {
                dstX += 10;
                dstY += 10;
            } else {
                if (deltaX >= 0) {
                    // The offsets convert an edge position into a posX position. With windowHeight
                    // ≥ 0, the right edge lands one pixel into the tile; otherwise the left edge
                    // lands at tile+18. For example, with posX-bounds[2] = -2304 and tile column
                    // 4, dstX = 80+1-9 = 72.
                    dstX = dstX + 1 + ((posX - bounds[2]) >> 8);
                } else {
                    dstX = dstX + 20 - 2 + ((posX - bounds[0]) >> 8);
                }
                if (y) {
                    // When y is set, viewportX's sign chooses whether the bottom edge enters the
                    // tile from above or the top edge sits near its lower side. Without y, the
                    // bottom edge always lands one pixel in.
                    if (deltaY >= 0) {
                        dstY = dstY + 1 + ((posY - bounds[3]) >> 8);
                    } else {
                        dstY = dstY + 20 - 2 + ((posY - bounds[1]) >> 8);
                    }
                } else {
                    dstY = dstY + 1 + ((posY - bounds[3]) >> 8);
                }
            }
            // useX and useY let callers apply only one axis of the computed target. Either way,
            // the method reports success.
            if (useX) {
                setPosX(dstX << 8);
            }
            if (useY) {
                setPosY(dstY << 8);
            }
            return true;
        }
        return false;
    }

    // ---- members moved from Player2.3.java ----
// Collision and ground probing, target predicates and target search, effect and projectile spawning,
// and the action dispatch of the player.
    /**
     * Marker actor that spawnEffect creates on first use and then reuses, so at most one is ever
     * allocated.
     */
    private Actor effectSprite;
    /**
     * Aiming helper that chooseTarget spawns on first use while animFrame is 3; after that it is
     * only shown, hidden and sent message 2006.
     */
    private Actor helperSprite;
    Player controller;
    int decayTimer;

    /** Detects wall/ceiling collisions and adjusts position accordingly. */
    private void resolveCollisions() {
        // Positions are fixed point with 8 fractional bits, so 0x1300 is 19 whole units; a jump of
        // that size in one step could pass through a tile without the per-frame probes noticing
        // it.
        boolean farX = Math.abs(deltaX) >= 0x1300 || Math.abs(getCenterX() - prevX) >= 0x1300;
        boolean farY = Math.abs(deltaY) >= 0x1300 || Math.abs(posY - prevY) >= 0x1300;
        if (farX || farY) {
            // Only type 0, kind 2 actors moving with negative viewportX and a large vertical jump
            // sweep from the top edge instead of from posY.
            boolean sideFlag = farY && type == 0 && kind == 2 && deltaY < 0;
            int leftOff = farX && deltaX < 0 ? 1 : 0;
            int rightOff = farX && deltaX > 0 ? 1 : 0;
            // forceBox is 1 only for a large horizontal move without a large vertical one, and
            // only when windowHeight is negative or viewportX is positive.
            int forceBox = leftOff == 0 && rightOff == 0 || farY ? 0 : 1;
            // The subtraction and additions happen before the shift, so this is the previous
            // centre column: prevX moved by the current gap between centre and posX.
            int tileLeft = prevX + getCenterX() - posX >> 8;
            // With forceBox the sweep runs to the left or right bounding edge, otherwise to the
            // current centre.
            int tileRight = (forceBox != 0 ? leftOff != 0 ? bounds[0] : bounds[2] : getCenterX()) >> 8;
            int tileTop = (sideFlag && deltaY < 0 ? prevY + bounds[1] - posY : prevY) >> 8;
            int tileBottom = (sideFlag && stepY < 0 ? bounds[1] : posY) >> 8;
            if (forceBox != 0) {
                // The forced box spans the row 0x1300 above the old and new posY; for example posY
                // 0x5000 gives (0x5000 - 0x1300) >> 8 = 61.
                tileTop = prevY - 0x1400 + 0x100 >> 8;
                tileBottom = posY - 0x1400 + 0x100 >> 8;
            }
            int[] overlapBox = Entity.lineCells(tileLeft, tileTop, tileRight, tileBottom);
            // When the first sweep finds nothing on a purely horizontal move, it is retried at
            // centre height or, failing that, at the top edge, whichever has a solid tile (type 9
            // or above) at posX.
            if (!aimAtNearbyTarget(overlapBox, sideFlag, farX, farY) && farX && !farY) {
                if (Util.getTileAtFixed(posX, getCenterY()) >= 9) {
                    int[] box2 = Entity.lineCells(tileLeft, tileTop + (posY - getCenterY() >> 8), tileRight, getCenterY() >> 8);
                    aimAtNearbyTarget(box2, false, farX, false);
                } else if (Util.getTileAtFixed(posX, bounds[1]) >= 9) {
                    int[] box2 = Entity.lineCells(tileLeft, tileTop + (bounds[1] - posY >> 8), tileRight, bounds[1] >> 8);
                    aimAtNearbyTarget(box2, true, farX, false);
                }
            }
        }
        // Besides the offset, this call refreshes flagB2 and the head, feet and side tile fields
        // that the checks below rely on.
        int slope = getSlopeOffset();
        // top row is taken before the terrain is settled again
        int topRow = bounds[1] >> 8;
        boolean collSolidL = false;
        boolean collSolidR = false;
        int collTypeL = 0;
        int collTypeR = 0;
        // Probes one unit above the top edge and one unit below the bottom edge at posX.
        int headGroundTile = Util.getTileAtFixed(posX, bounds[1] - 0x100);
        int feetGroundTile = Util.getTileAtFixed(posX, bounds[3] + 0x100);
        if (flagB2) {
            // Landing: solid ground under the feet while not moving up snaps the actor to the
            // floor, raised by the slope offset.
            if (feetGroundTile >= 9 && stepY >= 0) {
                setPosY(posY - slope);
                if (stepY <= 0) {
                    stepY >>= 1;
                }
            } else if (headGroundTile >= 9 && headGroundTile != 23 && headGroundTile != 24) {
                if (headGroundTile == 28 && !drawHurtBox()) {
                    // Pushes the actor down to the next 20-unit tile boundary below the head; for
                    // example topRow 45 gives (44 % 20) = 4, so the move is 16 units, or 0x1000.
                    setPosY((posY + ((20 - ((topRow - 1) % 20)) << 8)));
                    if (stepY <= 0) {
                        stepY >>= 1;
                    }
                }
            }
        }
        settleOnTerrain(0);
        // The wall probes use the columns one unit outside each side edge and run in 20-unit steps
        // from the top row down to 10 units above the bottom.
        int tcLeft = (bounds[0] >> 8) - 1;
        int tcRight = (bounds[2] >> 8) + 1;
        int tcTop = bounds[1] >> 8;
        int tcBottom = (bounds[3] >> 8) - 10;
        int stepR = 0;
        int stepL = 0;
        int feetRow;
        for (feetRow = tcTop; feetRow <= tcBottom; feetRow += 20) {
            int gtLeft = Util.getTileAtPixel(tcLeft, feetRow);
            if (gtLeft > collTypeL) {
                collTypeL = gtLeft;
                // A tile blocks sideways when its type is 9 or more, Actor.isBlocked rejects it,
                // it is not 23 or 24, and, for type 28, drawHurtBox is false; the type fields keep
                // the highest value seen.
                if (collTypeL >= 9 && !Actor.isBlocked(collTypeL) && collTypeL != 23 && collTypeL != 24 && (collTypeL == 28 && !drawHurtBox() || collTypeL != 28)) {
                    collSolidL = true;
                }
            }
            int gtRight = Util.getTileAtPixel(tcRight, feetRow);
            if (gtRight > collTypeR) {
                collTypeR = gtRight;
                if (collTypeR >= 9 && !Actor.isBlocked(collTypeR) && collTypeR != 23 && collTypeR != 24 && (collTypeR == 28 && !drawHurtBox() || collTypeR != 28)) {
                    collSolidR = true;
                }
            }
            // If both sides are solid on a row and more rows remain, the hit is discarded and the
            // scan goes on, so only a one-sided hit or the last row stops it.
            if (collSolidL == collSolidR && collSolidL && feetRow + 20 <= tcBottom) {
                collSolidR = false;
                collSolidL = false;
                collTypeL = 0;
                collTypeR = 0;
            }
            if (!collSolidL && !collSolidR) {
                continue;
            }
            // stepR is the right probe's offset inside its tile, and stepL is the distance from
            // the left probe to its tile's last column; for example tcLeft 43 gives 20 - 3 - 1 =
            // 16, and 43 + 16 + 1 lands on the boundary at 60.
            stepR = tcRight % 20 << 8;
            stepL = 20 - ((tcLeft + 20) % 20) - 1 << 8;
            break;
        }
        // Actors of type 0 that are at least 39 units wide also test a column one tile inside the
        // edge they move toward, one row above where the scan stopped (the last scanned row when
        // no break occurred).
        if (type == 0 && (bounds[2] - bounds[0] >> 8) >= 39) {
            if (!collSolidL && stepX < 0) {
                collTypeL = Util.getTileAtPixel(tcLeft + 20, feetRow - 20);
                if (collTypeL >= 9 && !Actor.isBlocked(collTypeL) && collTypeL != 23 && collTypeL != 24 && (collTypeL == 28 && !drawHurtBox() || collTypeL != 28)) {
                    collSolidL = true;
                    // The push grows by one whole tile because the blocking tile lies one column
                    // further in.
                    stepL = 20 - ((tcLeft + 20) % 20) - 1 + 20 << 8;
                }
            }
            if (!collSolidR && stepX > 0) {
                collTypeR = Util.getTileAtPixel(tcRight - 20, feetRow - 20);
                if (collTypeR >= 9 && !Actor.isBlocked(collTypeR) && collTypeR != 23 && collTypeR != 24 && (collTypeR == 28 && !drawHurtBox() || collTypeR != 28)) {
                    collSolidR = true;
                    stepR = tcRight % 20 + 20 << 8;
                }
            }
            // When both sides still block, only the side matching the direction of motion is kept;
            // with velocityX 0 both stay, and the step below then clears them.
            if (collSolidL && collSolidR) {
                collSolidL &= stepX <= 0;
                collSolidR &= stepX >= 0;
            }
        }
        // Kind 4 actors are never pushed out sideways, and blocking on both sides or neither side
        // also gives no push.
        if (kind != 4) {
            if (collSolidL == collSolidR) {
                collSolidR = false;
                collSolidL = false;
            } else if (stepX <= 0) {
                if (collSolidL) {
                    setPosX((posX + stepL + 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        setPosY(posY - slope2);
                    }
                } else {
                    setPosX((posX - stepR - 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        setPosY(posY - slope2);
                    }
                }
            } else {
                if (collSolidR) {
                    setPosX((posX - stepR - 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        setPosY(posY - slope2);
                    }
                } else {
                    setPosX((posX + stepL + 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        setPosY(posY - slope2);
                    }
                }
            }
        }
        // Settles again so the bounds match the final, possibly shifted, position.
        settleOnTerrain(0);
        // Publishes the probe results for other code; counter3 here replaces the value
        // getSlopeOffset wrote.
        counter3 = feetGroundTile;
        leftTileType = collTypeL;
        frameIndex = collTypeR;
        blockedK = collSolidL;
        blockedL = collSolidR;
    }

    /** Probes the tiles around head and feet and returns the slope height offset in fixed point. */
    private int getSlopeOffset() {
        // Settles first so the bounds read below are current.
        settleOnTerrain(0);
        int offset = 0;
        int headY = bounds[1];
        int feetY = bounds[3] + 0x100;
        // In these states, while facingLeft, the head probe is taken one tile (0x1400) higher.
        if (facingLeft && (state == 19 || state == 20 || state == 21 || state == 22 || state == 198 || state == 199 || state == 200 || state == 202 || state == 201 || state == 203 || state == 65 || state == 85 || state == 86 || state == 17 || state == 18)) {
            headY = bounds[1] - 0x1400;
        }
        flagB2 = deltaY != 0;
        int tileX = posX;
        int headTile = Util.getTileAtFixed(tileX, headY);
        int belowHeadTile = Util.getTileAtFixed(tileX, headY + 0x1400);
        int feetTile = Util.getTileAtFixed(tileX, feetY);
        int aboveFeetTile = Util.getTileAtFixed(tileX, feetY - 0x1400);
        Util.getTileAtFixed(tileX, feetY + 0x1400);
        int leftFeetTile = Util.getTileAtFixed(tileX - 0x1400, feetY);
        int rightFeetTile = Util.getTileAtFixed(tileX + 0x1400, feetY);
        // The probe results are stored before the kind 2 early return, so they are refreshed on
        // every call.
        lastX = headTile;
        counter3 = feetTile;
        blockedLeftTicks = leftFeetTile;
        blockedRightTicks = rightFeetTile;
        // Kind 2 actors that are not moving down get no slope offset.
        if (kind == 2 && stepY <= 0) {
            return 0;
        } else {
            // Type 9 is solid but flat; only types above 9 produce an offset.
            if (feetTile >= 9 && feetTile != 9) {
                // Depth of the feet inside their tile in whole units; for example feetY 0x5300
                // gives 0x300 % 0x1400 >> 8 = 3.
                offset = (feetY % 0x1400) >> 8;
                // A solid head and a solid tile below it clear flagB2; otherwise a solid tile just
                // above the feet adds a tile of depth, and that tile's type drives the slope.
                if (headTile >= 9 && belowHeadTile >= 9) {
                    flagB2 = false;
                } else if (aboveFeetTile >= 9) {
                    offset += 20;
                    feetTile = aboveFeetTile;
                }

                // column is the horizontal position inside the tile, 0 to 19 for non-negative
                // posX.
                int column = (posX >> 8) % 20;
                // Types 14 to 17 are half-height slopes: the rise is the column (14), column + 20
                // (15), 40 - column (16) or 20 - column (17), halved; for example column 6 on type
                // 16 subtracts 34 >> 1 = 17.
                if (feetTile >= 14 && feetTile <= 17) {
                    int rise = (posX >> 8) % 20;
                    if (feetTile != 14) {
                        if (feetTile == 15) {
                            rise += 20;
                        } else if (feetTile == 16) {
                            rise = 40 - rise;
                        } else if (feetTile == 17) {
                            rise = 20 - rise;
                        }
                    }

                    offset -= rise >> 1;
                    flagB2 = true;
                } else if (feetTile == 12 && stepY >= 0) {
                    // 20 - (20 - column) equals column, so type 12 rises by the column and type 13
                    // by its mirror, 20 - column; both apply only while not moving up.
                    offset -= 20 - (20 - column);
                    flagB2 = true;
                } else if (feetTile == 13 && stepY >= 0) {
                    offset -= 20 - column;
                    flagB2 = true;
                }
            }

            // Converts whole units back to 8-bit fixed point.
            return offset << 8;
        }
    }

    final boolean isAbove(Actor teammate) {
        // True when the teammate is alive, has mask 8 and can reach this actor but not the other
        // way round, this actor is not kind 8 or in state 107, and the gap is under 40 units
        // horizontally and under 20 vertically.
        return !teammate.isDestroyed() && teammate.hasAttribute(8) && kind != 8 && state != 107 && teammate.canReach(this) && !this.canReach(teammate) && Math.abs(teammate.posX - posX) < 0x2800 && Math.abs(teammate.posY - posY) < 0x1400;
    }

    final boolean faceTowards(Actor obj) {
        // Compares by identity against the current target slot, and only counts in state 90.
        return decodeLevelData[0] == obj && state == 90;
    }

    final boolean alertAllies(Actor obj) {
        // Uses a 20-unit square on both axes and ignores kind 1 objects and this actor's state
        // 107.
        return !obj.isDestroyed() && obj.hasAttribute(128) && obj.kind != 1 && state != 107 && Math.abs(obj.posX - posX) < 0x1400 && Math.abs(obj.posY - posY) < 0x1400;
    }

    final boolean ensureShield(Actor teammate) {
        // Needs state 169, mask 32 and a teammate that can reach this actor, within 40 by 20
        // units.
        return !teammate.isDestroyed() && teammate.hasAttribute(32) && teammate.canReach(this) && state == 169 && Math.abs(teammate.posX - posX) < 0x2800 && Math.abs(teammate.posY - posY) < 0x1400;
    }

    final boolean isInRange(Actor teammate) {
        // Needs state 127 and mask 16, within 60 units (0x3c00) on both axes.
        return !teammate.isDestroyed() && teammate.hasAttribute(16) && state == 127 && Math.abs(teammate.posX - posX) < 0x3c00 && Math.abs(teammate.posY - posY) < 0x3c00;
    }

    final boolean isAheadOf(Actor obj) {
        // The object must lie strictly to the right of posX, less than 40 units away, and within
        // 20 units vertically; the state is not checked.
        return !obj.isDestroyed() && obj.hasAttribute(256) && obj.kind != 1 && obj.posX - posX > 0 && obj.posX - posX < 0x2800 && Math.abs(obj.posY - posY) < 0x1400;
    }

    private int spawnEffect() {
        if (frozen) {
            return 0;
        } else {
            // findTarget may overwrite the target slot, so it is saved and restored to keep this
            // probe free of side effects.
            Entity savedTarget = decodeLevelData[0];
            int result = findTarget(2);
            decodeLevelData[0] = savedTarget;
            if ((result & 2) != 0) {
                // The marker sits 40 units (10240 = 0x2800) outside the left edge, or outside the
                // right edge when isInactive, at centre height.
                int effectX = bounds[0] - 10240;
                int effectY = getCenterY();
                if (isInactive()) {
                    effectX = bounds[2] + 10240;
                }

                Actor marker = effectSprite != null ? effectSprite : (effectSprite = Actor.createMarker(0, 0, 0));
                marker.enable();
                marker.setPos(effectX, effectY);
                marker.setAnimation(55, -1);
                return 2;
            } else {
                return 0;
            }
        }
    }

    private boolean attachTo(Entity target) {
        // Unless animFrame is 3, a target behind the actor is rejected at once: while isActive the
        // target must not be to the right, otherwise it must not be to the left.
        if (animFrame != 3 && (isActive() ? posX - target.posX < 0 : posX - target.posX > 0)) {
            return false;
        } else {
            // Angles run 256 steps to a turn, so 128 is the opposite direction; animFrame 3
            // accepts 74 steps either side, the others 42.
            int angle = Util.atan2Fixed(target.posX - posX, target.posY - posY);
            int halfArc;
            if (animFrame == 3) {
                halfArc = 74;
            } else {
                halfArc = 42;
            }

            if (isActive()) {
                if (angle < 128 - halfArc || angle > halfArc + 128) {
                    return false;
                }
            } else {
                // Folds angles above 128 into negatives so the arc around 0 can be tested; for
                // example 200 becomes -56, which is outside 42 but inside 74.
                int wrapped = angle > 128 ? angle - 256 : angle;
                if (wrapped < -halfArc || wrapped > halfArc) {
                    return false;
                }
            }

            return true;
        }
    }

    void resetState3() {
        // Fills the statusText slots drawRotated reads: 30 is the counter, 31 its limit, 33 and 34
        // the start and end speeds, 36 the spread in fixed point.
        params[31] = 25;
        params[30] = 0;
        if (animFrame == 2) {
            params[33] = 3840;
            params[34] = 3840;
        } else {
            params[33] = 7680;
            params[34] = 7680;
        }

        params[35] = 215;
        params[32] = 25;
        params[36] = 5376;
        addStatus(8);
    }

    private void drawRotated(int projectileType) {
        // Fills Entity.drawSpriteList with the spawn point; nothing is fired when the list comes
        // back empty.
        computeAnchor(Entity.scratch2, 1);
        if (!isListEmpty(Entity.scratch2)) {
            int[] position = Entity.scratch2;
            int[] velocity = Entity.slopeBuf;
            // Linear speed ramp from slot 33 to slot 34 as slot 30 goes from 0 to slot 31, which
            // must be non-zero; for example 100 to 200 at 5 of 25 gives 100 + 100 * 5 / 25 = 120.
            int speed = params[33] + (params[34] - params[33]) * params[30] / params[31];
            // The shot re-aims at the target's centre only after the counter passes its limit;
            // before that it keeps the stored angle in slot 37.
            if (decodeLevelData[0] != null && params[30] > params[31]) {
                Actor target = (Actor) decodeLevelData[0];
                params[37] = Util.atan2Fixed(target.getCenterX() - position[0], target.getCenterY() - position[1]);
            }

            // Spread is slot 36 in whole steps either side; 5376 >> 8 gives ±21.
            int minAngle = params[37] - (params[36] >> 8);
            int maxAngle = params[37] + (params[36] >> 8);
            params[37] = Util.randomRange(minAngle, maxAngle + 1);
            velocity[0] = speed * Util.cosFixed(params[37]);
            velocity[0] = Util.roundFixed(velocity[0]);
            // cosFixed(64 - angle) is the sine, since 64 is a quarter turn, so X takes the cosine
            // and Y the sine.
            velocity[1] = speed * Util.cosFixed(64 - params[37]);
            velocity[1] = Util.roundFixed(velocity[1]);
            int flags = 2;
            // Once the counter reaches its limit the flags gain bit 524288 on top of 2.
            if (params[30] >= params[31]) {
                flags = 524290;
            }

            // The sound plays even on skipped frames; only the spawn waits for frameSkip to be 0.
            Util.playSound(25);
            if (Entity.frameSkip == 0) {
                Actor.build(Entity.scratch2[0], Entity.scratch2[1], Entity.slopeBuf[0], Entity.slopeBuf[1], 0, projectileType, Util.frameCounter & 1, flags, false, this);
            }
        }
    }

    private void chooseTarget() {
        boolean canTarget = false;
        // With attackFrame 1 targeting is allowed for kind 1 or state 218, but not in state 74;
        // otherwise animFrame and the current state decide.
        if (attackFrame == 1 && (kind == 1 || state == 218) && state != 74) {
            canTarget = true;
        } else {
            switch (animFrame) {
                case 1:
                case 2:
                    if (state != 0 && state != 12 && state != 15 && state != 1 && state != 2 && state != 3 && state != 4 && state != 18 && state != 19 && state != 224 && state != 78 && state != 81 && state != 137 && state != 229) {
                        canTarget = false;
                    } else {
                        canTarget = true;
                    }
                    break;
                case 3:
                    if (state != 0 && state != 12 && state != 15 && state != 2 && state != 3 && state != 4 && state != 18 && state != 73) {
                        canTarget = false;
                    } else {
                        canTarget = true;
                    }
                    break;
                default:
                    canTarget = false;
                    break;
            }
        }

        if (!canTarget) {
            // The helper stays visible only while the current state belongs to the ongoing action
            // of its animFrame; otherwise it is first sent message 2006 with no target, then
            // hidden.
            if (helperSprite != null && helperSprite.isEnabled()) {
                boolean shouldHide;
                if (animFrame == 3) {
                    if (state == 73) {
                        shouldHide = false;
                    } else {
                        shouldHide = true;
                    }
                } else if (animFrame == 2) {
                    if (state != 83 && state != 84 && state != 85 && state != 86) {
                        shouldHide = true;
                    } else {
                        shouldHide = false;
                    }
                } else if (animFrame == 1 && (state == 77 || state == 78 || state == 79 || state == 80 || state == 81 || state == 82 || state == 136 || state == 137 || state == 138)) {
                    shouldHide = false;
                } else {
                    shouldHide = true;
                }

                if (shouldHide) {
                    helperSprite.sendTo(2006, -1, (Entity) null);
                    helperSprite.disable();
                }

                return;
            } else {
                return;
            }
        } else {
            // Candidates must be nearer than 560; a strict comparison keeps the earlier one on
            // ties, and each fallback pass below runs only while no target has been found.
            int bestDistance = 560;
            decodeLevelData[0] = null;

            for (int i = 0; i < Entity.drawCount; ++i) {
                boolean isCandidate;
                // animFrame 3 looks for visible type 16 entries with menuLeft[7] 19 in state 1,
                // animFrame 2 for type 16 entries with 9 or 11 in state 1, and animFrame 1 for
                // type 11 entries with mask 4 not in state 8.
                if (animFrame == 3 && (Entity.drawList[i].type == 16 && Entity.drawList[i].params[7] == 19 && ((Actor) Entity.drawList[i]).state == 1 && Entity.drawList[i].isEnabled())) {
                    isCandidate = true;
                } else if (animFrame == 2 && (Entity.drawList[i].type == 16 && (Entity.drawList[i].params[7] == 9 || Entity.drawList[i].params[7] == 11) && ((Actor) Entity.drawList[i]).state == 1)) {
                    isCandidate = true;
                } else if (animFrame == 1 && (Entity.drawList[i].type == 11 && Entity.drawList[i].hasAttribute(4) && ((Actor) Entity.drawList[i]).state != 8)) {
                    isCandidate = true;
                } else {
                    isCandidate = false;
                }

                if (isCandidate && attachTo(Entity.drawList[i]) && attackFrame == 0) {
                    Actor candidate = (Actor) Entity.drawList[i];
                    // Distance is measured from this actor's horizontal centre and top edge to the
                    // candidate's centre.
                    int distance = Entity.approxDistance(Actor.centerXOf(candidate.bounds), Actor.centerYOf(candidate.bounds), Actor.centerXOf(bounds), bounds[1]);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        decodeLevelData[0] = Entity.drawList[i];
                    }
                }
            }

            if (decodeLevelData[0] == null && animFrame == 2) {
                for (int i = 0; i < Entity.drawCount; ++i) {
                    if (animFrame == 2 && Entity.drawList[i].type == 20 && this.attachTo(Entity.drawList[i])) {
                        Actor candidate = (Actor) Entity.drawList[i];
                        int distance = Entity.approxDistance(Actor.centerXOf(candidate.bounds), Actor.centerYOf(candidate.bounds), Actor.centerXOf(this.bounds), this.bounds[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            this.decodeLevelData[0] = Entity.drawList[i];
                        }
                    }
                }
            }

            if (decodeLevelData[0] == null && (animFrame == 3 || animFrame == 1 || attackFrame == 1)) {
                Actor friendly;
                // friendlyList, hostileList and targetList are read up to their first null entry,
                // and each candidate must overlap Actor.boundaries.
                for (int i = 0; (friendly = (Actor) Entity.enemies[i]) != null; ++i) {
                    if (!isDestroyed() && Entity.overlaps(friendly.bounds, Actor.boundaries) && attachTo(friendly)) {
                        int distance = Entity.approxDistance(Actor.centerXOf(friendly.bounds), Actor.centerYOf(friendly.bounds), Actor.centerXOf(bounds), bounds[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            decodeLevelData[0] = friendly;
                        }
                    }
                }

                Actor hostile;
                for (int i = 0; (hostile = (Actor) Entity.statusItems[i]) != null; ++i) {
                    if (getHealth() > 0 && Entity.overlaps(hostile.bounds, Actor.boundaries) && attachTo(hostile)) {
                        int distance = Entity.approxDistance(Actor.centerXOf(hostile.bounds), Actor.centerYOf(hostile.bounds), Actor.centerXOf(bounds), bounds[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            decodeLevelData[0] = hostile;
                        }
                    }
                }

                if (Util.hasStateFlag(131072) && Actor.pairMode == 0 && animFrame == 3) {
                    Actor target;
                    for (int i = 0; (target = (Actor) Entity.boxes[i]) != null; ++i) {
                        if (target.params[6] == 6 && target.state == 1 && Entity.overlaps(target.bounds, Actor.boundaries) && this.attachTo(target)) {
                            int distance = Entity.approxDistance(Actor.centerXOf(target.bounds), Actor.centerYOf(target.bounds), Actor.centerXOf(this.bounds), this.bounds[1]);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                this.decodeLevelData[0] = target;
                            }
                        }
                    }

                    boolean cachedUsable;
                    // The cached actor is tried last, only when nothing else was found and it is
                    // in state 3 or 4.
                    if (decodeLevelData[0] == null && Actor.cachedActor != null && (Actor.cachedActor.state == 4 || Actor.cachedActor.state == 3)) {
                        cachedUsable = true;
                    } else {
                        cachedUsable = false;
                    }

                    if (cachedUsable && Entity.overlaps(Actor.cachedActor.bounds, Actor.boundaries) && attachTo(Actor.cachedActor)) {
                        int distance = Entity.approxDistance(Actor.centerXOf(Actor.cachedActor.bounds), Actor.centerYOf(Actor.cachedActor.bounds), Actor.centerXOf(bounds), bounds[1]);
                        if (distance < bestDistance) {
                            decodeLevelData[0] = Actor.cachedActor;
                        }
                    }
                }
            }

            if (decodeLevelData[0] != null && animFrame == 3) {
                // The helper is created once with attribute 12 and depth 220, then handed the
                // chosen target through message 2006.
                if (helperSprite == null) {
                    helperSprite = spawnAt(102, 15, 23);
                    helperSprite.setAttribute(12);
                    helperSprite.setDepth(220);
                }

                helperSprite.enable();
                helperSprite.sendTo(2006, -1, decodeLevelData[0]);
            } else {
                if (helperSprite != null) {
                    helperSprite.disable();
                }
            }
        }
    }

    final int applyAction(int actions) {
        if (this.frozen) {
            return 0;
        } else {
            if (alertNearby(16777216)) {
                // -262145 is every bit except 262144, so that action is dropped when alertNearby
                // reports 16777216.
                actions &= -262145;
            }

            int signedActions = 0;
            // animFrame 1 and 2 skip findTarget unless one of bits 4, 16, 32, 64, 128 or 256 is
            // requested.
            if ((this.animFrame != 1 && this.animFrame != 2) || (actions & 32) != 0 || (actions & 64) != 0 || (actions & 4) != 0 || (actions & 256) != 0 || (actions & 128) != 0 || (actions & 16) != 0) {
                signedActions = this.findTarget(actions);
            }

            // The result bits are tested in a fixed priority order, and only the first match acts;
            // some branches return their bit, others return 0 after changing state.
            if ((signedActions & 2097152) != 0) {
                return 2097152;
            } else if ((signedActions & 8) != 0) {
                // Bit 8 assumes findTarget has filled the target slot, which picks state 88 or 87
                // by its mask 512.
                if (this.decodeLevelData[0].hasAttribute(512)) {
                    this.setState(88);
                } else {
                    this.setState(87);
                }

                return 8;
            } else if ((signedActions & 64) != 0) {
                this.getTableIndex(9, 124);
                return 0;
            } else if ((signedActions & 65536) != 0) {
                return 65536;
            } else if ((signedActions & 128) != 0) {
                this.setState(203);
                return 0;
            } else if ((signedActions & 2) != 0) {
                this.getTableIndex(9, 120);
                return 2;
            } else if ((signedActions & 32) != 0) {
                this.setState(211);
                return 0;
            } else if ((signedActions & 4) != 0) {
                this.getTableIndex(2, 105);
                return 0;
            } else if ((signedActions & 131072) != 0) {
                this.getTableIndex(1, 98);
                return 131072;
            } else if ((signedActions & 16) != 0) {
                this.getTableIndex(9, 129);
                return 0;
            } else if ((signedActions & 262144) != 0) {
                return 262144;
            } else if ((signedActions & 524288) != 0) {
                return 524288;
            } else if ((signedActions & 256) != 0) {
                this.getTableIndex(10, 108);
                return 256;
            } else if ((signedActions & 1048576) != 0) {
                this.setState(74);
                return 0;
            } else {
                // With no result bit set, action bit 1 starts the basic action chosen by
                // attackFrame and animFrame; animFrame 3 picks its target before entering state
                // 73.
                if ((actions & 1) != 0) {
                    if (this.attackFrame == 1) {
                        this.setState(74);
                    } else if (this.animFrame == 0) {
                        this.setState(67);
                    } else if (this.animFrame == 2) {
                        this.setState(83);
                    } else if (this.animFrame == 3) {
                        this.chooseTarget();
                        this.setState(73);
                    } else if (this.animFrame == 1) {
                        this.setState(77);
                    }
                }

                return 0;
            }
        }
    }

  /**
   * Static five-slot table shared by every instance; event 2048 fills the first null slot, and
   * it silently drops the actor when all five are taken. It does not check for an actor that is
   * already listed.
   */
  static Actor[] activeEnemies = new Actor[5];

  static Player bufferA2;

  static Player bufferB2;

  int weaponIndex;

  private boolean weaponChangePending = false;

  private boolean flagK;

  private boolean flagL;

  /**
   * Five pairs: the even index holds the first value, with zero marking a free pair, and the odd
   * index holds the second; clearTrail and state 243 both step through it by two.
   */
  static int[] cachedValues = new int[10];

  static int storedIndex;

  static int storedCount;

  /**
   * The first candidate is always kept. Every caller passes mode 1 or 3, so both tests run: first
   * a candidate nearer in posY replaces the current one, then a non-charging candidate replaces a
   * charging one. For example, a current target 3000 away and a candidate 1000 away means the
   * candidate wins the first test.
   */
  private void considerTarget(Actor candidate, int mode) {
    if (decodeLevelData[0] == null) {
      decodeLevelData[0] = candidate;
      return;
    }

    if ((mode & 1) != 0) {
      if (Math.abs(decodeLevelData[0].posX - posX) > Math.abs(candidate.posX - posX)) {
        decodeLevelData[0] = candidate;
      }
    }

    if ((mode & 3) != 0) {
      if (((Actor) decodeLevelData[0]).isCharging() && !candidate.isCharging()) {
        decodeLevelData[0] = candidate;
      }
    }
  }

  /**
   * Each mask bit turns on one test, and every actor in the list is tried against every enabled
   * test. The result is the bit of the last test that matched, or 0 when nothing matched or the
   * player is dead. The chosen actor is left in decodeLevelData[0].
   */
  private int findTarget(int mask) {
    if (dead) {
      return 0;
    }

    // Cleared first so considerTarget takes the first match outright, not a leftover from an
    // earlier scan.
    decodeLevelData[0] = null;

    // Mask 0x200000 alone picks mode 1; any other mask picks mode 3.
    int extra = (mask == 0x200000 ? 1 : 3);

    int firstReturn = 0;

    Actor next;
    // actorList ends at its first null entry.
    for (int index = 0; (next = (Actor) Entity.enemies[index]) != null; index++) {
      if ((mask & 0x10000) != 0 && !next.isDestroyed() && next.type != 35 && next.state != 18 && next.state != 48
          && next.canReach(this) && Math.abs(next.posX - posX) < 20480 && Math.abs(next.posY - posY) < 5120
          && next.getHealth() <= next.getMaxHealth() >> 2) {
        considerTarget(next, extra);
        firstReturn = 0x10000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x8) != 0 && isAbove(next)) {
        considerTarget(next, extra);
        firstReturn = 0x8;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x40) != 0 && !next.isDestroyed() && next.hasAttribute(64) && Math.abs(next.posX - posX) < 7680
          && next.posY - posY < 20480 && next.posY - posY > 7680) {
        considerTarget(next, extra);
        firstReturn = 0x40;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x80) != 0 && alertAllies(next)) {
        considerTarget(next, extra);
        firstReturn = 0x80;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x20) != 0 && ensureShield(next)) {
        considerTarget(next, extra);
        firstReturn = 0x20;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x4) != 0 && !next.isDestroyed() && next.hasAttribute(4) && Math.abs(next.posX - posX) < 7680
          && next.posY - posY < 15360 && next.posY - posY > 7680) {
        considerTarget(next, extra);
        firstReturn = 0x4;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x20000) != 0) {
        if (!next.isDestroyed() && next.state == 48 && next.params[0] == next.phase && next.posY - posY < 20480
            && next.canReach(this) && canReach(next)) {
          considerTarget(next, extra);
          firstReturn = 0x20000;
          if (extra == 0) {
            return firstReturn;
          }
        }
      }

      if ((mask & 0x2) != 0 && !next.isDestroyed() && weaponIndex == 0 && next.hasAttribute(2)
          && next.posY - posY > 25600 && Math.abs(next.posX - posX) < 5120) {
        considerTarget(next, extra);
        firstReturn = 0x2;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x10) != 0 && isInRange(next)) {
        considerTarget(next, extra);
        firstReturn = 16;
        if (extra == 0) {
          return firstReturn;
        }
      }

      // Matches only if the side the player faces is not blocked by flagK when facing left or by
      // flagL when facing right.
      if ((mask & 0x40000) != 0 && !next.isDestroyed() && !next.isCharging() && Math.abs(next.posX - posX) < 25600 && Math.abs(next.posY - posY) < 10240 && next.canReach(this) && ((this.isActive() && !flagK) || (this.isInactive() && !flagL))) {
        considerTarget(next, extra);
        firstReturn = 0x40000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x80000) != 0 && !next.isDestroyed() && next.canReach(this) && Math.abs(next.posY - posY) < 10240) {
        considerTarget(next, extra);
        firstReturn = 0x80000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x100) != 0 && isAheadOf(next)) {
        considerTarget(next, extra);
        firstReturn = 0x100;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x100000) != 0) {
        boolean inArc;
        // This arc test can only match while attackFrame is 1.
        if (attackFrame == 1 && !next.isDestroyed() && next.canReach(this)) {
          int angle = Util.atan2Fixed(next.posX - posX, next.posY - posY);
          // With 256 units per turn, facing right accepts angles from 234 round through 0 to 21,
          // and facing left accepts 106 to 149.
          inArc = isInactive() ? !(angle < 234 && angle > 21) : angle >= 106 && angle <= 149;
        } else {
          inArc = false;
        }

        if (inArc) {
          considerTarget(next, extra);
          firstReturn = 0x100000;
          if (extra == 0) {
            return firstReturn;
          }
        }
      }

      if ((mask & 0x200000) != 0) {
        if (!next.isDestroyed() && next.canReach(this)) {
          // Matches a ring in posY, more than 15360 and less than 51200 away, within a narrow band
          // of posZ.
          if (Math.abs(next.posX - posX) < 51200 && Math.abs(next.posX - posX) > 15360 && Math.abs(next.posY - posY) < 5120) {
            considerTarget(next, extra);
            firstReturn = 0x200000;
            if (extra == 0) {
              return firstReturn;
            }
          }
        }
      }
    }

    return firstReturn;
  }

  /**
   * Fills Entity.hitBox, sends event 2001 to every actor whose bounds overlap it, and returns 2015
   * if any of them answered 2015; otherwise it returns 0.
   */
  private int selectAnimationTarget() {
    loadFrameBounds(hitBox, 1);
    int[] box = hitBox;

    if (Entity.isZeroRect(box)) {
      return 0;
    }

    boolean found = false;

    for (int index = 0; Entity.enemies[index] != null; index++) {
      Actor next = (Actor) Entity.enemies[index];
      if (Entity.overlaps(next.bounds, box)) {
        next.sendTo(2001, 94 + Util.cursorPos, this);
        // lastEventResult is a shared static value, so it must be read right after each sendEvent,
        // before the next call overwrites it.
        if (Entity.sourceMode == 2015) {
          found = true;
        }
      }
    }

    return (found ? 2015 : 0);
  }

  /**
   * Skips charging actors. With flag 0x20000 set, the first reachable-check failure ends the scan
   * with false. Otherwise it returns true for an actor that both sides can reach, whose horizontal
   * gap is at most 25600 and whose posZ is within 5120.
   */
  private boolean triggerNearby() {
    for (int index = 0; Entity.enemies[index] != null; index++) {
      Actor next = (Actor) Entity.enemies[index];

      if (next.isCharging()) {
        continue;
      }

      if (hasAttribute(0x20000) && !canReach(next)) {
        return false;
      }

      if (next.canReach(this) && canReach(next)) {
        // The gap is measured between facing edges: the other actor's left bound minus this right
        // bound when it lies to the right, and the reverse when it lies to the left.
        int distance = Math.abs(next.getCenterX() > this.getCenterX() ? next.bounds[0] - this.bounds[2] : this.bounds[0] - next.bounds[2]);
        if (distance <= 25600) {
          if (Util.isBetween(posY, next.posY - 5120, next.posY + 5120)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private static boolean anyEntityActive() {
    // auxList also ends at its first null entry; any entry with a nonzero state counts as active.
    for (int index = 0; Entity.turrets[index] != null; index++) {
      Actor next = (Actor) Entity.turrets[index];
      if (next.state != 0) {
        return true;
      }
    }
    return false;
  }

  private int selectAnimation() {
    // Reads the target left by findTarget, so decodeLevelData[0] must be non-null here.
    if (decodeLevelData[0].type == 3) {
      return 70 + Util.randomRange(0, 3);
    }
    return 71 + Util.randomRange(0, 2);
  }

  /**
   * Flag bit 2 mirrors whether probeBox is non-empty; when it is set, vars[2] and vars[3] hold the
   * box's first two coordinates with the fraction dropped.
   */
  private void applyInput() {
    loadFrameBounds(probeBox, 2);

    if (Entity.isZeroRect(probeBox)) {
      clearAttribute(2);
      return;
    }

    setAttribute(2);
    params[2] = probeBox[0] >> 8;
    params[3] = probeBox[1] >> 8;
  }

  /**
   * Steps vars[5] by vars[10] and caps it at vars[7], returning true once the cap is reached; for
   * example, 90 + 20 with cap 100 stores 100 and returns true.
   */
  private boolean advanceAnimation() {
    params[5] = params[5] + params[10];
    if (params[5] < params[7]) {
      return false;
    }
    params[5] = params[7];
    return true;
  }

  private void onModeChange(int mode, int nextState) {
    switch (mode) {
      case 78:
      case 81:
      case 137:
      case 229:
        if (mode == 78) {
          // Every case adds quantizeAngle(vars[38]) to a base action number, so the direction
          // picks among neighbouring actions.
          startAnimation(158 + quantizeAngleStatic(params[38]));
        } else {
          startAnimation(139 + quantizeAngleStatic(params[38]));
        }

        // While the state is locked, flag 8 is added instead of switching to nextState.
        if (Entity.stateLocked) {
          addStatus(8);
        } else {
          setState(nextState);
        }
        return;

      case 79:
        setPathTo(167 + quantizeAngleStatic(params[38]), nextState);
        drawRotated(0);
        return;

      case 82:
      case 138:
      case 230:
        setPathTo(148 + quantizeAngleStatic(params[38]), nextState);
        drawRotated(0);
        return;
    }
  }

  /**
   * Places two end points on a circle of the given radius around the origin in vars[39] and
   * vars[40], at angle1 and angle2; the results go to vars[41..42] and vars[43..44].
   */
  private void computeSpread(int radius, int angle1, int angle2) {
    params[41] = radius * Util.cosFixed(angle1);
    params[42] = radius * Util.cosFixed(64 - angle1);

    params[41] += params[39];
    params[42] += params[40];

    params[43] = radius * Util.cosFixed(angle2);
    params[44] = radius * Util.cosFixed(64 - angle2);

    params[43] += params[39];
    params[44] += params[40];
  }

  /**
   * Draws one beam from the origin to each end point set by computeSpread, and skips the second
   * beam when both end points coincide.
   */
  private void drawBeam() {
    SpriteFrame data = Util.digitSprites[44];

    for (int index = 0; index < 2; index++) {
      if (index == 1 && params[41] == params[43] && params[42] == params[44]) {
        break;
      }

      int startX = params[39] >> 8;
      int startY = params[40] >> 8;

      int endX = (index == 0 ? params[41] >> 8 : params[43] >> 8);
      int endY = (index == 0 ? params[42] >> 8 : params[44] >> 8);

      int duration = params[31];

      int clamped = (params[30] > params[31] ? params[31] : params[30]);

      // Width moves in a straight line from vars[45] to vars[46] as vars[30] nears vars[31]; for
      // example, 2 and 10 with 4 of 8 ticks gives 2 + 8 * 4 / 8 = 6.
      int width = params[45] + (params[46] - params[45]) * clamped / duration;

      int angle = Util.atan2Fixed(endX - startX, endY - startY);

      int dx = width * Util.cosFixed(angle);
      int dy = width * Util.cosFixed(64 - angle);

      int curX = (startX - Actor.cameraX) << 8;
      int curY = (startY - Actor.cameraY) << 8;

      int targetX = (endX - Actor.cameraX) << 8;
      int targetY = (endY - Actor.cameraY) << 8;

      // Steps along whichever axis the per-segment step covers faster, and that axis also decides
      // when the loop stops.
      boolean flatBeam = Math.abs(dx) < Math.abs(dy);

      int segments = (flatBeam ? (targetY - curY) / dy : (targetX - curX) / dx);

      // A segment count of zero or less returns from the whole method, so the second beam is
      // skipped too.
      if (segments <= 0) {
        return;
      }

      // Frame scale grows toward 768 times the remaining fraction over the beam; for example, 8
      // ticks with 4 elapsed and 6 segments gives 768 * 4 / 8 / 6 = 64 per segment, ending near
      // 384.
      int scaleStep = 768 * (duration - clamped) / duration / segments;

      int scale = 0;

      // Always draws at least one segment before testing whether the end point is reached
      do {
        int frameIndex = Util.frameTick % data.getAFrameCount(0);

        data.paintAFrame(Util.graphics, 0 + (scale >> 8), frameIndex, (curX >> 8), (curY >> 8), 0);

        curX += dx;
        curY += dy;
        scale += scaleStep;
      } while ((flatBeam ? (dy > 0 ? curY < targetY : curY > targetY) : (dx > 0 ? curX < targetX : curX > targetX)));
    }
  }

  /**
   * For example, state 69 at frame 3 reads 14, which is stored as 3584, or as -3584 when facing
   * left.
   */
  private void updateOffset() {
    int index = this.tileRow;
    int value = 0;

    if (index < offsetTable[state - 67].length) {
      value = offsetTable[state - 67][index];
    }

    if (isActive()) {
      value = -value;
    }

    stepX = value << 8;
  }

  /**
   * Chooses the idle animation: attackFrame 1 takes priority. The two blocked states use 118 or
   * 119, swapped by facing, and play nothing if the actor faces neither way. Otherwise it plays 40
   * or 0.
   */
  private void chooseStance() {
    int blockState = this.counter3;

    if (attackFrame == 1) {
      setAnimation(238, -1);
      return;
    }

    if (Actor.isBlockedA(blockState)) {
      if (isInactive()) {
        setAnimation(119, -1);
        return;
      }

      if (isActive()) {
        setAnimation(118, -1);
        return;
      }
    } else if (Actor.isBlockedB(blockState)) {
      if (isInactive()) {
        setAnimation(118, -1);
        return;
      }

      if (isActive()) {
        setAnimation(119, -1);
        return;
      }
    } else {
      if (clampToCamera() && !facingLeft) {
        setAnimation(40, -1);
      } else {
        setAnimation(0, -1);
      }
    }
  }

  /**
   * Acts only with flag 0x100000, and returns early when bit 32 already matches the request.
   * Disabling saves computeViewport() into viewportY, and enabling restores it through
   * applyViewport.
   */
  public final void handleAnimationToggle(boolean enable) {
    if (hasAttribute(0x100000)) {
      if (hasAttribute(32) && enable || !hasAttribute(32) && !enable) {
        return;
      }

      if (enable) {
        Util.setPendingScreens(-1, -2, false);
        setAttribute(0x20);
        if (hasAttribute(0x80000)) {
          clearAttribute(0x80000);
        }
        setAnimation(viewportY, -1);
        setDepth(0x104);
        Util.playSound(20);
      } else {
        Util.setPendingScreens(-3, -2, false);
        clearAttribute(0x20);
        viewportY = getAnim();
      }

      // Notifies matching objects, type 11 with flag 1 or type 3 with params[16] 5: 5009 on
      // enable, sent to type 11 only if activated, and 5010 on disable.
      for (int index = 0; index < Entity.objectCount; index++) {
        Entity entity = Entity.objectList[index];

        if (entity.type == 11 && entity.hasAttribute(1) || entity.type == 3 && entity.params[16] == 5) {
          if (enable) {
            if (entity.type == 11 && entity.hasAttribute(1)) {
              if (entity.isEnabled()) {
                entity.sendTo(5009, 0, this);
              }
            } else {
              entity.sendTo(5009, 0, this);
            }
          } else {
            entity.sendTo(5010, 0, this);
          }
        }
      }
    }
  }

  /**
   * decayTimer records how much of the slot-based allowance has been granted, so ammo rises only
   * by the new part; for example, 14 slots gives a quarter of 3, and with decayTimer 1 this adds 2
   * and stores 3.
   */
  final void updateWalk() {
    if (facingLeft || Util.hasStateFlag(0x10000)) {
      canFire = false;
      return;
    }

    int slots = Util.countOccupiedSlots();

    // Option 7 replaces the slot count with the stage table length.
    if (Util.isOptionSet(7)) {
      slots = StageTable.stageOffsets.length;
    }

    int quarter = slots / 4;

    if (quarter > decayTimer) {
      quarter -= decayTimer;
      decayTimer += quarter;
      ammo += quarter;
    }
  }

  /**
   * Firing needs a request or force, canFire and at least one ammo; each shot spends one and loads
   * scene 1, 99.
   */
  private boolean tryFire(boolean force) {
    if ((Entity.fireRequested || force) && canFire && ammo > 0) {
      ammo--;
      getTableIndex(1, 99);
      return true;
    }
    return false;
  }

  private static void markWeapon(int slot) {
    sizeBytes[slot] |= 3;
  }

  private static boolean hasWeaponFlag(int slot, int mask) {
    return (sizeBytes[slot] & mask) != 0;
  }

  private static boolean hasAnyWeapon() {
    return countWeapons() > 0;
  }

  private static int countWeapons() {
    int count = 0;

    for (int index = 0; index < 4; index++) {
      if (hasWeaponFlag(index, 3)) {
        count++;
      }
    }

    return count;
  }

  private void setActionMode(int mode) {
    params[50] = mode;
  }

  /**
   * Does nothing when no slot is owned. Otherwise it moves to the next selectable slot after
   * weaponIndex, so -1 gives the first one, and resets the animator position and animation.
   */
  private void resetWeapon() {
    if (!hasAnyWeapon()) {
      return;
    }

    weaponIndex = clamp(weaponIndex, 0);
    animator.screenX = 30;
    animator.screenY = 63;
    animator.setAnimation(10, 1);
  }

  /**
   * Only slots with bit 1 can be selected. Choosing the current slot again clears changed, while
   * an unselectable index leaves changed as passed.
   */
  public final void selectWeapon(int index, boolean changed) {
    if (hasWeaponFlag(index, 1)) {
      if (weaponIndex == index) {
        changed = false;
      }

      weaponIndex = index;
    }

    if (changed) {
      weaponChangePending = true;
    }
  }

  // Returns the next owned weapon slot after start, skipping the given number of owned slots
  private static int clamp(int start, int skip) {
    // For example, with slots 0 and 2 selectable, clamp(0, 1) finds 2, uses up the skip, and then
    // wraps to 0.
    while (true) {
      do {
        start = (start + 1) % 4;
      } while (!hasWeaponFlag(start, 1));

      if (skip == 0) {
        break;
      }

      skip--;
    }

    return start;
  }

  /**
   * Walks the animator's sprite parts and draws only placeholders: part 34 becomes the current
   * weapon frame 34 + weaponIndex. Parts 22 to 24 become the next selectable slots at frame 38 +
   * slot, with 22 shown when two or more slots are owned, 23 when three or more are and 24 when
   * all four are.
   */
  private void drawWeapons() {
    SpriteFrame sprite = animator.tile;

    int animIndex = animator.getAnim();
    int baseX = animator.screenX;
    int baseY = animator.screenY;

    int slot = weaponIndex;
    int owned = countWeapons();

    for (int part = 0; part < sprite.getAFrameCount(animIndex); part++) {
      int partFrame = sprite.getAFrameFrame(animIndex, part);
      int partX = sprite.getAFrameOffsetX(animIndex, part);
      int partY = sprite.getAFrameOffsetY(animIndex, part);

      if (partFrame == 34) {
        sprite.paintFrame(Util.graphics, weaponIndex + 34, baseX + partX, baseY + partY, 0, 0, 0);
        continue;
      }

      if ((partFrame == 22 && owned >= 2) || (partFrame == 23 && owned >= 3) || (partFrame == 24 && owned == 4)) {
        slot = clamp(weaponIndex, partFrame - 22);
        sprite.paintFrame(Util.graphics, slot + 38, baseX + partX, baseY + partY, 0, 0, 0);
      }
    }
  }

  public final void updateSpeed() {
    if (facingLeft) {
      return;
    }

    // Draws nothing unless flagG is set, the current slot has bit 2 and the cooldown has run out.
    if (!flagG || !hasWeaponFlag(weaponIndex, 2) || Util.cooldown > 0) {
      return;
    }

    animator.update(Util.health);
    if (hasWeaponFlag(weaponIndex, 3)) {
      drawWeapons();
      // Effects go through playSound, which picks the channel and checks the sound switch.
      Util.playSound(13);
    } else {
      drawWeapons();
    }
  }

  /**
   * spawnMode -1 performs the full reset of weapons, animator, flags, camera and ammo; any other
   * value keeps them and refreshes only position, stats and state.
   */
  private void initLevel(int spawnMode) {
    if (Util.hasStateFlag(0x8000)) {
      facingLeft = true;
    } else {
      facingLeft = false;
    }

    // The same state flag marks the player dead and sets canMove.
    if (facingLeft) {
      dead = true;
      canMove = true;
    } else {
      dead = false;
      canMove = false;
    }

    flagH = false;

    // When the level's palette has bit 0x10000 set, only the scene is loaded and the rest of the
    // setup is skipped.
    if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
      getTableIndex(13, 240);
      return;
    }

    clearAllVelocity();
    getTableIndex(1, 0);
    alignToTerrain(0);
    settleToFloor();

    prevX = posX;
    prevY = posY;

    attackDone = false;

    // These shared static players are created once and reused by every later level start.
    if (bufferA2 == null) {
      bufferA2 = new Player();
      bufferA2.setSprite(Util.digitSprites[0x10]);
      bufferA2.setAnimation(0, -1);
    }

    if (bufferB2 == null) {
      bufferB2 = new Player();
    }

    effectSprite = null;
    helperSprite = null;

    canFire = false;

    resetAnimations();

    if (spawnMode == -1) {
      mouseDown = 0;

      if (Util.hasStateFlag(0x80)) {
        setAttribute(0x100000);
      }

      counter2 = 0;

      int count = 0;

      // State flag bits 8 to 11 decide ownership of weapon slots 0 to 3.
      for (int index = 8; index <= 11; index++) {
        if (Util.hasStateFlag(1 << index)) {
          markWeapon(count);
        } else {
          sizeBytes[count] &= ~0x3;
        }
        count++;
      }

      if (animator == null) {
        animator = new Player();
        animator.setSprite(Util.sprites[7]);
        animator.screenX = 30;
        animator.screenY = 63;
      }

      if (weaponIndex != -1) {
        animator.setAnimation(9, 1);
      }

      // Set to -1 so that resetWeapon begins its search at slot 0.
      weaponIndex = -1;

      resetWeapon();

      if (Util.hasStateFlag(0x1000)) {
        Entity.setStateFlag(2);
      } else {
        Entity.clearStateFlag(2);
      }

      if (Util.hasStateFlag(0x2000)) {
        Entity.setStateFlag(0x400);
      } else {
        Entity.clearStateFlag(0x400);
      }

      Actor.resetCamera();

      // Starting both at 1 makes updateWalk grant only the allowance beyond the first unit.
      ammo = 1;
      decayTimer = 1;

      updateWalk();
    }

    // Max stat is 448 plus lastResult, scaled by menu variant; for example, lastResult 52 gives
    // 500, or 350 at 70 percent. Variant 2 changes it only on a full reset.
    if (Util.menuVariant == 1) {
      if (Util.isSpecialReady()) {
        setMaxHealth((448 + Util.lastResult) * 70 / 100);
      } else {
        setMaxHealth((448 + Util.lastResult) * 50 / 100);
      }
      setHealth(getMaxHealth());
    } else if (Util.menuVariant == 2) {
      if (spawnMode == -1) {
        setMaxHealth((448 + Util.lastResult) * 50 / 100);
        setHealth(getMaxHealth());
      }
    } else {
      setMaxHealth(448 + Util.lastResult);
      setHealth(getMaxHealth());
    }

    Actor.cachedInstance.setCountdown(3);

    Actor.cachedInstance.resetFlags();
    Actor.pickStep(Actor.cameraX, Actor.cameraY);
    Actor.resetShake();

    params[48] = 64;

    setActionMode(2);

    attackFrame = 0;

    resetForState(0);
    setViewportY(-1);
  }

    /**
     * Dispatches an event of the player (Entity routes type 0 here): 0 frame update, -1/-2 level
     * start, 1 HUD animations, 2 draw, 3 state changed, 4 enter the state of the current kind, 5
     * refresh the hit box, 2000 and up commands.
     */
    final void handlePlayerEvent(int event, int param, int param2) {
        switch (event) {
            // Event 0 sets groundFlags from leftTileType after updateLogic, so the order of these
            // calls matters if updateLogic changes leftTileType.
            case 0:
                advanceState();
                updateCenter();
                updateLogic();
                groundFlags = leftTileType;
                updateActions();
                tryAlert();
                Actor.cachedInstance.handleType201Event(0);
                return;

            // Events -1 and -2 both start a level, except on levels whose palette entry has bit
            // 0x10000, where each switches to kind 13 with its own state.
            case -1:
                if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    getTableIndex(13, 240);
                    return;
                }
                initLevel(event);
                return;

            case -2:
                if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
                    getTableIndex(13, 242);
                    return;
                }
                initLevel(event);
                return;

            case 1:
                // Event 1 advances the shared header and bubble animations; the bubble case
                // returns early, which is harmless because nothing follows it.
                if (state == 2) {
                    bufferA2.update(Util.health);
                }
                if (state == 5 && handleEvent(4096)) {
                    bufferB2.update(Util.health);
                    return;
                }
                break;

            case 2: {
                if (kind == 12) {
                    this.posX = this.posX;
                    this.posY = this.posY;
                }
                // The shared header panel follows this actor: it takes the low two bits of facing
                // as facing and is moved to the actor's position before update.
                if (state == 2) {
                    bufferA2.facing = facing & 0x3;
                    Player headerAnim = bufferA2;
                    int localX = this.screenX;
                    int localY = this.screenY;
                    int x = localX;
                    Player unit = headerAnim;
                    headerAnim.screenX = x;
                    unit.screenY = localY;
                    bufferA2.draw();
                }
                // The projectile trail is drawn only for the listed action ids and only while
                // action flag 8 is set; a new projectile action must be added to this list to get
                // a trail.
                if (handleEvent(8) && (state == 0x89 || state == 0x51 || state == 0x4e
                        || state == 0xe5 || state == 0x56 || state == 0x53 || state == 0x55)) {
                    drawBeam();
                }
                // Attribute 2 draws the line from params 2/3 to params 4/5 (whole units) each frame;
                // action 58 below sets this attribute after filling params 4 and 5.
                if (hasAttribute(2)) {
                    Entity sprite = this;
                    Util.drawArrow(params[2], sprite.params[3], sprite.params[4], sprite.params[5]);
                }
                // The first two polls are made only for their side effects here; the same flags
                // are polled again after drawing, where they clear pendingJump.
                alertNearby(16777216);
                alertNearby(33554432);
                // Stance is turned off before drawing and turned back on after it when flag
                // 1048576 is set, so the sprite is drawn in the unstanced pose; keep both calls
                // paired.
                if (alertNearby(1048576)) {
                    handleAnimationToggle(false);
                }
                // With action flag 32 set, or while a script keeps the player hidden, the actor
                // is not drawn at all in this event.
                if (!handleEvent(32) && !hidden) {
                    syncPosition();
                }
                // Pairs with the handleAnimationToggle(false) before drawing; removing one side leaves the
                // stance switched for the rest of the frame.
                if (alertNearby(1048576)) {
                    handleAnimationToggle(true);
                }
                // Each of these two flags also clears 1048576, so the stance flag does not survive
                // into the next frame once either is consumed.
                if (alertNearby(16777216)) {
                    Player2 other = this;
                    pendingJump = 0;
                    clearAttribute(16777216);
                    clearAttribute(1048576);
                }
                if (alertNearby(33554432)) {
                    Player2 other = this;
                    pendingJump = 0;
                    clearAttribute(33554432);
                    clearAttribute(1048576);
                }
                // Flag 524288 cancels a pending jump but, unlike the two above, leaves the stance
                // flag set.
                if (alertNearby(524288)) {
                    Player2 other = this;
                    pendingJump = 0;
                }
                if (params[48] < 64 && kind != 14 && (Util.colorPalette[Util.levelIndex] & 0x10000) == 0) {
                    int barX = this.screenX - 16;
                    // The bar sits 63 units above the actor's position and starts 16 to the left,
                    // so the 32-wide frame is centred on posX.
                    int barY = this.screenY - 60 - 3;
                    // The bar width scales params[48] from 0..64 onto 0..30 pixels with integer
                    // division, so 32 gives 15 and 2 gives 0 before the clamp below.
                    int barW = 30 * params[48] / 64;
                    // A small but nonzero value would round down to zero width; forcing one pixel
                    // keeps any remaining health visible, while exactly 0 stays empty.
                    if (params[48] > 0 && barW == 0) {
                        barW = 1;
                    }
                    // The black 32x6 frame is filled first and the red bar is drawn inset by one
                    // pixel on top of it, so this order must stay or the frame would cover the
                    // bar.
                    Util.graphics.setColor(0);
                    Util.fillRect(Util.graphics, barX, barY, 32, 6);
                    Util.graphics.setColor(0xff0000);
                    Util.fillRect(Util.graphics, barX + 1, barY + 1, barW, 4);
                }
                // The bubble is updated only in action 5 with action flag 4096, matching the play
                // call in event 1; the early return skips nothing else because this is the last
                // step.
                if (state == 5 && handleEvent(4096)) {
                    bufferB2.facing = facing & 0x3;
                    Player bubbleAnim = bufferB2;
                    int localX = this.screenX;
                    int localY = this.screenY;
                    int x = localX;
                    Player unit = bubbleAnim;
                    bubbleAnim.screenX = x;
                    unit.screenY = localY;
                    bufferB2.draw();
                    return;
                }
                break;
            }

            case 3:
                changeState(param, param2);
                return;

            // Event 4 enters the action chosen for the current stage; entering kind 2 (in the
            // air) first applies the fall acceleration of 1024 before the stage switch runs, which
            // a jump replaces with its own. param2 is the state left.
            case 4: {
                switch (this.kind) {
                    case 2:
                        this.setAcceleration(this.accelX, 1024);
                        break;
                }
                switch (this.kind) {
                    case 1: {
                        Player2 actor = this;
                        actor.removeFlag(8);
                        // Attribute 16777216 mirrors flag 32768 on entering stage 1; when the flag
                        // is clear params[49] is also reset to 0.
                        if (!actor.hasAttribute(32768)) {
                            actor.removeFlag(16777216);
                            actor.params[49] = 0;
                        } else {
                            actor.addFlag(16777216);
                        }
                        // Status (not attribute) 0x200000 for this frame: an up key held on
                        // landing does not jump again at once (updateLogic tests it with
                        // alertNearby); leaving kind 1 clears it (changeState). The attribute
                        // 0x200000 is the scripts' forced walk to the right.
                        actor.addStatus(0x200000);
                        // Action flags 16 or 4096 force action 5 on entry unless the actor is
                        // already in 5 or 101; the break leaves the action switch without running
                        // the chosen action.
                        if (actor.state != 5 && actor.state != 101
                                && (actor.handleEvent(16) || actor.handleEvent(4096))) {
                            actor.setState(5);
                            break;
                        }
                        // Flag 128 forces action 6 unless the actor is in 6, 7, 8 or 101; this
                        // check comes after the action-5 check, so action 5 wins when both apply.
                        if (actor.hasAttribute(128) && actor.state != 6 && actor.state != 7 && actor.state != 8
                                && actor.state != 101) {
                            actor.setState(6);
                            break;
                        }
                        switch (actor.state) {
                            case 0: {
                                actor.clearAllVelocity();
                                actor.chooseStance();
                            }
                            break;
                            case 1:
                            case 2: {
                                actor.removeFlag(67108864);
                                if (actor.state == 1) {
                                    actor.params[28] = 0;
                                }
                                if (Entity.pressAlt) {
                                    actor.setInactive();
                                } else if (Entity.pressJump) {
                                    actor.setActive();
                                }
                                // Action 1 uses animation 1 with impulse 0x700, action 2 uses
                                // animation 3 with 0x8d0; attribute 8192 lowers action 1 to 0x300.
                                int animId = 1;
                                int impulseX = 0x700;
                                if (actor.state == 2) {
                                    impulseX = 0x8d0;
                                    animId = 3;
                                }
                                if (actor.state == 1 && actor.hasFlag(8192)) {
                                    impulseX = 0x300;
                                }
                                // Velocity is zeroed before the animation and impulse are set, so
                                // no earlier motion carries into the new move.
                                actor.setAcceleration(0, 0);
                                actor.setAnimation(animId, -1);
                                actor.moveFacing(impulseX, 0);
                            }
                            break;
                            case 3: {
                                actor.setAnimation(206, -1);
                                actor.moveFacing(1024, 0);
                                actor.params[28] = 0;
                            }
                            break;
                            case 4: {
                                actor.setAnimation(228, -1);
                                actor.moveFacing(1024, 0);
                                actor.params[28] = 0;
                            }
                            break;
                            case 5: {
                                // The actor faces away from the ground slope: a left slope turns
                                // it left, anything else turns it right.
                                if (Actor.isLeftEdge(actor.leftTileType)) {
                                    actor.setActive();
                                } else {
                                    actor.setInactive();
                                }
                                actor.setAcceleration(0, 0);
                                // Without action flag 16 the animation changes only when flag 4096
                                // is set; with neither flag the previous animation is kept while
                                // the impulse is still applied.
                                if (!actor.handleEvent(16)) {
                                    if (actor.handleEvent(4096)) {
                                        Player bubbleAnim;
                                        // The bubble is moved to level table entry 10 and reset to
                                        // animation 41 only when it is on another level, so a
                                        // running bubble is not restarted.
                                        if ((bubbleAnim = bufferB2).tile != Util.digitSprites[8]) {
                                            bufferB2.setSprite(Util.digitSprites[8]);
                                            bufferB2.setAnimation(41, -1);
                                        }
                                        actor.setAnimation(323, -1);
                                    }
                                } else {
                                    actor.setAnimation(323, -1);
                                }
                                actor.moveFacing(0x700, 0);
                            }
                            break;
                            case 6: {
                                int tile;
                                // The tile one unit (256) below bounds[3] is preferred; if it is
                                // not flat, the tile at bounds[3] itself is used for the slope
                                // checks.
                                if (!Actor.isFlatTile(tile = Util.getTileAtFixed(actor.posX, actor.bounds[3] + 256))) {
                                    tile = Util.getTileAtFixed(actor.posX, actor.bounds[3]);
                                }
                                // Animation 120 is used when facing into the slope and 121
                                // otherwise.
                                if (Actor.isLeftEdge(tile) && actor.isInactive()
                                        || Actor.isRightEdge(tile) && actor.isActive()) {
                                    actor.setAnimation(120, -1);
                                } else {
                                    actor.setAnimation(121, -1);
                                }
                                // The horizontal offset depends on slope and facing: a left slope
                                // gives -1536 facing right or -256 facing left, any other tile
                                // gives 256 facing right or 1536 facing left.
                                if (Actor.isLeftEdge(tile)) {
                                    if (actor.isInactive()) {
                                        actor.setVelocity(-1536, 0);
                                    } else {
                                        actor.setVelocity(-256, 0);
                                    }
                                } else if (actor.isInactive()) {
                                    actor.setVelocity(256, 0);
                                } else {
                                    actor.setVelocity(1536, 0);
                                }
                            }
                            break;
                            case 7: {
                                actor.applyFriction();
                            }
                            break;
                            case 8: {
                                actor.clearAllVelocity();
                                actor.setPathTo(184, 6);
                            }
                            break;
                            case 9: {
                                if ((actor.flags & 0xFFFF) == 2) {
                                    actor.applyAction(184, 1, 2);
                                } else {
                                    actor.applyAction(184, 1, 1);
                                }
                            }
                            break;
                            case 10: {
                                actor.clearAllVelocity();
                                actor.moveFacing(2304, 0);
                                actor.clearMarkerLink();
                                actor.applyAction(133, 1, 18);
                            }
                            break;
                            case 11: {
                                if ((actor.flags & 0xFFFF) == 221) {
                                    actor.setPosY(actor.bounds[3]);
                                }
                                actor.setPathTo(32, 0);
                                actor.clearAllVelocity();
                                actor.startAction();
                            }
                            break;
                            case 12: {
                                actor.clearAllVelocity();
                                // With more than five frames played the actor plays animation 2;
                                // otherwise it falls straight back to action 0.
                                if (actor.phase > 5) {
                                    actor.setPathTo(2, 0);
                                } else {
                                    actor.setState(0);
                                }
                            }
                            break;
                            case 13: {
                                actor.params[28] = 0;
                                actor.setAcceleration(0, 0);
                                actor.setPathTo(21, 1);
                                actor.moveFacing(1792, 0);
                                Util.playSound(8);
                            }
                            break;
                            case 14: {
                                // The run's speed carries into the skid and 256 a frame against
                                // the facing brakes it; state 14's update stops it at 0.
                                actor.setAcceleration(actor.isActive() ? 256 : -256, 0);
                                actor.setPathTo(4, 0);
                            }
                            break;
                            case 15: {
                                actor.removeFlag(8);
                                actor.clearAllVelocity();
                                if (actor.hasFlag(33554432)) {
                                    actor.getTableIndex(8, 198);
                                } else if (actor.hasFlag(128)) {
                                    actor.setPathTo(16, 19);
                                } else {
                                    actor.setPathTo(16, 0);
                                }
                            }
                            break;
                            case 16: {
                                actor.clearAllVelocity();
                                actor.setPathTo(127, 0);
                            }
                            break;
                            case 17: {
                                actor.addFlag(2048);
                                actor.startAnimation(103);
                                Util.playSound(7);
                            }
                            break;
                            case 18: {
                                if (actor.stepX < 0) {
                                    actor.setActive();
                                } else {
                                    actor.setInactive();
                                }
                                actor.setAcceleration(0, 0);
                                actor.startAnimation(22);
                                actor.moveFacing(1792, 0);
                                Util.playSound(8);
                            }
                            break;
                            case 19: {
                                actor.clearAllVelocity();
                                actor.setAnimation(12, -1);
                            }
                            break;
                            case 20:
                            case 21:
                            case 22: {
                                // Turn input is checked before move input, so a turn wins when
                                // both are held.
                                if (Entity.holdRight) {
                                    actor.setInactive();
                                } else if (Entity.holdLeft) {
                                    actor.setActive();
                                } else if (Entity.pressAlt) {
                                    actor.setInactive();
                                } else if (Entity.pressJump) {
                                    actor.setActive();
                                }
                                actor.clearAllVelocity();
                                // Actions 21 and 22 launch with impulse 1792 and command 21;
                                // action 20 only steps with 768 and animation 19.
                                if (actor.state == 22 || actor.state == 21) {
                                    actor.moveFacing(1792, 0);
                                    actor.startAnimation(21);
                                    Util.playSound(8);
                                } else {
                                    actor.moveFacing(768, 0);
                                    actor.setAnimation(19, -1);
                                }
                            }
                            break;
                            case 23: {
                                actor.setPathTo(10, 19);
                            }
                            break;
                            case 24: {
                                // A height offset of exactly 160 sets the shared instance's timer
                                // to 200 before the animation starts.
                                if (actor.getDepth() == 160) {
                                    Player2.current.setDepth(200);
                                }
                                actor.clearAllVelocity();
                                actor.setPathTo(13, 0);
                            }
                            break;
                            case 25: {
                                actor.clearAllVelocity();
                                actor.setPathTo(237, 0);
                                actor.attackFrame = 1;
                            }
                            break;
                            case 26: {
                                actor.clearAllVelocity();
                                actor.setPathTo(241, 0);
                            }
                            break;
                            case 37: {
                                if (Entity.holdB) {
                                    actor.setInactive();
                                } else if (Entity.holdA) {
                                    actor.setActive();
                                }
                                // Attribute 1024 toggles on every entry to action 37, so the move
                                // alternates between animations 97 and 100 on repeated use.
                                if (actor.hasFlag(1024)) {
                                    actor.removeFlag(1024);
                                } else {
                                    actor.addFlag(1024);
                                }
                                actor.clearAllVelocity();
                                actor.applyAction(actor.hasFlag(1024) ? 100 : 97, 2, 38);
                            }
                            break;
                            case 41: {
                                actor.clearAllVelocity();
                                actor.applyAction(14, 2, 32);
                            }
                            break;
                            case 42:
                            case 43: {
                                if (Entity.holdB) {
                                    actor.setInactive();
                                } else if (Entity.holdA) {
                                    actor.setActive();
                                }
                                actor.clearAllVelocity();
                                if (actor.state == 43) {
                                    actor.applyAction(14, 2, 36);
                                } else {
                                    actor.applyAction(14, 2, 33);
                                }
                            }
                            break;
                            case 51: {
                                actor.applyAction(112, 8, 198);
                                Util.playSound(35);
                            }
                            break;
                            case 65: {
                                actor.setPathTo(52, 19);
                            }
                            break;
                            case 66: {
                                actor.setPathTo(229, 0);
                            }
                            break;
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 75: {
                                actor.flagA2 = false;
                                actor.clearAllVelocity();
                                actor.removeFlag(1);
                                if (actor.state == 75) {
                                    Util.playSound(26);
                                    // Action 75 takes its animation id from props[13] of the main
                                    // sprite, not from a constant.
                                    actor.setPathTo(Player2.current.params[13], 0);
                                } else if (actor.state == 70) {
                                    actor.setPathTo(48, 0);
                                } else if (actor.state == 71) {
                                    actor.setPathTo(204, 0);
                                } else if (actor.state == 72) {
                                    Util.playSound(7);
                                    actor.setPathTo(258, 0);
                                } else {
                                    // Actions 67, 68 and 69 map to animations 45, 46 and 47 by
                                    // offset from 67; only these three also update the facing
                                    // offset.
                                    actor.setPathTo(45 + actor.state - 67, 0);
                                    actor.updateOffset();
                                }
                            }
                            break;
                            case 73: {
                                actor.clearAllVelocity();
                                Player2 self = actor;
                                // params[50] counts remaining hits: at 1 or below the counter is
                                // set to 2, otherwise to one less than the current count.
                                int hits = actor.params[50];
                                int dist = 0;
                                // With no first target the distance stays 0, which falls into the
                                // last branch and plays the default animation.
                                if (actor.decodeLevelData[0] != null) {
                                    dist = Entity.approxDistance(actor.decodeLevelData[0].posX, actor.decodeLevelData[0].posY,
                                            actor.posX, actor.posY);
                                }
                                if (hits <= 1) {
                                    // Facing left and facing right use different distance bands,
                                    // so the same distance can choose different animations
                                    // depending on direction; for example 60 plays 219 facing
                                    // right but the default facing left.
                                    if (actor.isActive()) {
                                        if (dist > 21 && dist < 64) {
                                            actor.setPathTo(219, 0);
                                        } else if (dist >= 64 && dist <= 99) {
                                            actor.setPathTo(219, 0);
                                        } else if (dist >= 241 && dist < 277) {
                                            actor.setPathTo(223, 0);
                                        } else if (dist >= 277 && dist < 320) {
                                            actor.setPathTo(222, 0);
                                        } else {
                                            actor.setPathTo(217, 0);
                                        }
                                    } else if (dist >= 72 && dist < 107) {
                                        actor.setPathTo(219, 0);
                                    } else if (dist >= 107 && dist < 149) {
                                        actor.setPathTo(219, 0);
                                    } else if (dist >= 192 && dist < 235) {
                                        actor.setPathTo(222, 0);
                                    } else if (dist >= 235 && dist <= 269) {
                                        actor.setPathTo(223, 0);
                                    } else {
                                        actor.setPathTo(217, 0);
                                    }
                                    actor.setActionMode(2);
                                } else {
                                    // This branch mirrors the one above with animation ids one
                                    // lower in each band, used when more than one hit remains.
                                    if (actor.isActive()) {
                                        if (dist > 21 && dist < 64) {
                                            actor.setPathTo(218, 0);
                                        } else if (dist >= 64 && dist <= 99) {
                                            actor.setPathTo(218, 0);
                                        } else if (dist >= 241 && dist < 277) {
                                            actor.setPathTo(221, 0);
                                        } else if (dist >= 277 && dist < 320) {
                                            actor.setPathTo(220, 0);
                                        } else {
                                            actor.setPathTo(216, 0);
                                        }
                                    } else if (dist >= 72 && dist < 107) {
                                        actor.setPathTo(218, 0);
                                    } else if (dist >= 107 && dist < 149) {
                                        actor.setPathTo(218, 0);
                                    } else if (dist >= 192 && dist < 235) {
                                        actor.setPathTo(220, 0);
                                    } else if (dist >= 235 && dist <= 269) {
                                        actor.setPathTo(221, 0);
                                    } else {
                                        actor.setPathTo(216, 0);
                                    }
                                    actor.setActionMode(hits - 1);
                                }
                                Util.playSound(15);
                            }
                            break;
                            case 74: {
                                actor.clearAllVelocity();
                                actor.setPathTo(240, 0);
                                Util.playSound(15);
                            }
                            break;
                            case 77: {
                                actor.clearAllVelocity();
                                actor.setPathTo(153, 78);
                            }
                            break;
                            case 78: {
                                actor.setAnimation(158, -1);
                                actor.resetState3();
                            }
                            break;
                            case 79: {
                                actor.onModeChange(79, 0);
                            }
                            break;
                            case 80: {
                                actor.clearAllVelocity();
                                actor.setPathTo(134, 81);
                            }
                            break;
                            case 81: {
                                actor.setAnimation(143, -1);
                                actor.resetState3();
                            }
                            break;
                            case 82: {
                                actor.onModeChange(82, 19);
                            }
                            break;
                            case 83:
                            case 85: {
                                actor.clearAllVelocity();
                                if (actor.state == 85) {
                                    actor.startAnimation(312);
                                } else {
                                    actor.startAnimation(311);
                                }
                                actor.resetState3();
                            }
                            break;
                            case 84: {
                                actor.setPathTo(308, 0);
                            }
                            break;
                            case 86: {
                                actor.setPathTo(310, 19);
                            }
                            break;
                            case 87: {
                                actor.clearAllVelocity();
                                actor.setPathTo(51, 0);
                            }
                            break;
                            case 88: {
                                actor.clearAllVelocity();
                                actor.setPathTo(51, 0);
                            }
                            break;
                            case 89: {
                                actor.removeFlag(8);
                                actor.setPathTo(89, 90);
                            }
                            break;
                            case 90: {
                                actor.setAnimation(90, -1);
                            }
                            break;
                            case 91: {
                                actor.setPathTo(91, 0);
                            }
                            break;
                            case 92: {
                                actor.setPathTo(91, 0);
                            }
                            break;
                            case 93: {
                                actor.clearAllVelocity();
                                actor.setPathTo(39, 0);
                                actor.moveFacing(0, 0);
                            }
                            break;
                            case 94: {
                                actor.clearAllVelocity();
                                if ((actor.flags & 0xFFFF) != 96) {
                                    actor.params[47] = 0;
                                }
                                actor.setAnimation(34, -1);
                            }
                            break;
                            case 95: {
                                actor.setPathTo(35, 0);
                            }
                            break;
                            case 96: {
                                actor.clearAllVelocity();
                                actor.startAnimation(36);
                            }
                            break;
                            case 97: {
                                actor.clearAllVelocity();
                                // targets[0] must be set here: it is sent event 2003 and read
                                // below without a null check, then cleared at the end.
                                actor.decodeLevelData[0].sendTo(2003, -1, actor);
                                // For kind 3 and kind 26 attribute 32768 selects animation 257;
                                // otherwise attribute 16384 selects animation 201, which also
                                // clears the targets.
                                if (actor.decodeLevelData[0].type == 3) {
                                    if (!actor.decodeLevelData[0].hasFlag(32768)) {
                                        if (actor.decodeLevelData[0].hasFlag(16384)) {
                                            actor.setPathTo(201, 0);
                                            Util.playSound(8);
                                            actor.clearMarkerLink();
                                        } else {
                                            actor.setPathTo(38, 0);
                                            Util.playSound(14);
                                        }
                                    } else {
                                        actor.setPathTo(257, 0);
                                    }
                                } else if (actor.decodeLevelData[0].type == 26) {
                                    if (!actor.decodeLevelData[0].hasFlag(32768)) {
                                        actor.setPathTo(201, 0);
                                        Util.playSound(8);
                                        actor.clearMarkerLink();
                                    } else {
                                        actor.setPathTo(257, 0);
                                    }
                                } else if (actor.decodeLevelData[0].hasFlag(16384)) {
                                    actor.setPathTo(201, 0);
                                    Util.playSound(8);
                                    actor.clearMarkerLink();
                                } else {
                                    actor.setPathTo(257, 0);
                                }
                                actor.decodeLevelData[0] = null;
                            }
                            break;
                            case 98: {
                                actor.clearAllVelocity();
                                actor.counter = -86065491;
                                // Actions 98, 110 and 112 follow the same pattern: spawn an object
                                // of type 2, 5 or 8 chosen at random, 5120 units behind the facing
                                // direction and 10240 above bounds[1], then start the slow motion
                                // (Util.setTimer) for a countdown of the same number of ticks.
                                actor.considerTarget(actor.spawnObject(3 * Util.randomRange(0, 3) + 2, 24,
                                        actor.posX + (actor.isActive() ? 1 : -1) * 5120,
                                        actor.bounds[1] - 10240), 0);
                                Util.setTimer(10);
                                Util.setCountdown(24);
                            }
                            break;
                            case 99: {
                                actor.clearAllVelocity();
                                actor.computeSpread(13, 10, 0);
                                actor.setPathTo(259, 0);
                                Util.playSound(34);
                            }
                            break;
                            case 100:
                            case 101: {
                                int nextAnim;
                                if (actor.state == 101) {
                                    actor.stopMovement(-1);
                                }
                                actor.clearMarkerLink();
                                nextAnim = 26;
                                // Flag 2 or action 101 redirects to stage 3 action 169 unless
                                // already in 169, 211 or 101; in those the follow-up animation
                                // becomes 94 instead of 26.
                                if (actor.hasAttribute(2) || actor.state == 101) {
                                    if ((actor.flags & 0xFFFF) != 169 && (actor.flags & 0xFFFF) != 211
                                            && (actor.flags & 0xFFFF) != 101) {
                                        // posX is saved before the stage switch and restored
                                        // after it, so the switch cannot move the actor sideways.
                                        int savedZ = actor.posX;
                                        actor.getTableIndex(3, 169);
                                        actor.setPosX(savedZ);
                                        if (actor.isInactive()) {
                                            actor.setAnimation(96, -1);
                                        } else {
                                            actor.setAnimation(73, -1);
                                        }
                                        // This break leaves the case early, skipping the
                                        // startAction choice below.
                                        break;
                                    } else {
                                        nextAnim = 94;
                                    }
                                }
                                // Attribute 128 always wins; otherwise only the listed animations
                                // and actions continue with nextAnim, and every other state issues
                                // command 115.
                                if (actor.hasFlag(128)) {
                                    actor.applyAction(26, 1, 19);
                                } else if (actor.tileCol == 166 || (actor.flags & 0xFFFF) == 169
                                        || (actor.flags & 0xFFFF) == 167 || (actor.flags & 0xFFFF) == 211
                                        || actor.tileCol == 2) {
                                    actor.applyAction(nextAnim, 1, 0);
                                } else {
                                    actor.startAnimation(115);
                                }
                            }
                            break;
                            case 102: {
                                actor.applyAction(116, 1, 1);
                            }
                            break;
                            case 103: {
                                actor.removeFlag(8);
                            }
                            break;
                            case 110: {
                                actor.clearAllVelocity();
                                actor.setAnimation(0, -1);
                                actor.considerTarget(actor.spawnObject(3 * Util.randomRange(0, 3) + 2, 18,
                                        actor.posX + (actor.isActive() ? 1 : -1) * 5120,
                                        actor.bounds[1] - 10240), 0);
                                Util.setTimer(5);
                                Util.setCountdown(18);
                            }
                            break;
                            case 111: {
                                actor.setPathTo(209, 0);
                            }
                            break;
                            case 112: {
                                actor.clearAllVelocity();
                                actor.considerTarget(actor.spawnObject(3 * Util.randomRange(0, 3) + 2, 15,
                                        actor.posX + (actor.isActive() ? 1 : -1) * 5120,
                                        actor.bounds[1] - 10240), 0);
                                Util.setTimer(25);
                                Util.setCountdown(15);
                            }
                            break;
                            case 114: {
                                actor.clearAllVelocity();
                                actor.setPathTo(202, 0);
                            }
                            break;
                            case 115: {
                                actor.moveFacing(2560, 0);
                                actor.setPathTo(133, 22);
                            }
                            break;
                        }
                    }
                    break;

                    case 2: {
                        // In stage 2, extra gives the action that follows; actions 61 and 63 pick
                        // animation 9 only when it is 168.
                        int nextAction = param2;
                        Player2 actor = this;
                        switch (this.state) {
                            case 30: {
                                actor.setVelocity(0x600, -0xf00);
                                actor.setAcceleration(actor.accelX, 768);
                                actor.setAnimation(15, -1);
                            }
                            break;
                            case 31: {
                                actor.setAnimation(9, -1);
                            }
                            break;
                            case 32: {
                                actor.setAnimation(15, -1);
                                actor.moveFacing(0, -0x1200);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 33: {
                                actor.setAnimation(15, -1);
                                actor.moveFacing(3072, -0x1200);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 34: {
                                actor.setPos(actor.bounds[3], actor.bounds[1]);
                                actor.setAnimation(15, -1);
                                actor.moveFacing(0x600, -0x1200);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 35: {
                                actor.setAnimation(15, -1);
                                actor.moveFacing(0x580, -0x1100);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 36: {
                                actor.setAnimation(6, -1);
                                actor.addFlag(256);
                                actor.setAcceleration(0, 768);
                                actor.moveFacing(3072, -0x1200);
                                Util.playSound(7);
                            }
                            break;
                            case 38: {
                                actor.setAnimation(actor.hasFlag(1024) ? 101 : 98, -1);
                                // A lower jump (vertical -1877) is used unless attribute 16384 is
                                // set or targets[2] exists with props[9] equal to 0, in which case
                                // the full -2816 is used.
                                if (!actor.hasFlag(16384) && (actor.decodeLevelData[2] == null || actor.decodeLevelData[2].params[9] != 0)) {
                                    actor.moveFacing(2816, -1877);
                                    actor.setAcceleration(0, 768);
                                } else {
                                    actor.moveFacing(2816, -2816);
                                    actor.setAcceleration(0, 768);
                                }
                                Util.playSound(7);
                            }
                            break;
                            case 39: {
                                actor.setPathTo(actor.hasFlag(1024) ? 102 : 99, 61);
                            }
                            break;
                            case 40: {
                                int baseY = actor.bounds[1];
                                actor.setPos(actor.posY, baseY);
                                actor.setAnimation(31, -1);
                                actor.moveFacing(0x700, -0x1100);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 44: {
                                actor.setPathTo(68, 45);
                                actor.moveFacing(0, -0xb00);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 45: {
                                actor.setAnimation(69, -1);
                                actor.setAltitude(0);
                            }
                            break;
                            case 47: {
                                actor.setAnimation(231, -1);
                                actor.moveFacing(actor.params[51], actor.params[52]);
                                actor.setAcceleration(0, 768);
                                Util.playSound(7);
                            }
                            break;
                            case 58: {
                                actor.clearMarkerLink();
                                actor.applyInput();
                                {
                                    Entity sprite = actor;
                                    // targets[0] is cast and read without a null check, so action
                                    // 58 requires a target; its centre x and y are stored in whole
                                    // units by shifting out the low eight bits.
                                    Actor target = (Actor) actor.decodeLevelData[0];
                                    // Stats 13 and 14 are copied into both 4/5 and 16/17 so the
                                    // pair sent by attribute 2 in event 2 starts from the same
                                    // values.
                                    sprite.params[4] = sprite.params[13];
                                    sprite.params[5] = sprite.params[14];
                                    sprite.params[16] = sprite.params[13];
                                    sprite.params[17] = sprite.params[14];
                                    sprite.params[18] = target.getCenterX() >> 8;
                                    sprite.params[19] = target.bounds[1] >> 8;
                                    sprite.params[24] = -15;
                                }
                                actor.setAnimation(126, -1);
                                actor.setAcceleration(0, 2048);
                                actor.addFlag(2);
                                actor.addFlag(4);
                            }
                            break;
                            case 59: {
                                actor.addFlag(8);
                                actor.setAnimation(25, -1);
                                actor.moveFacing(2560, -0x1500);
                                actor.setAcceleration(0, 1536);
                                Util.playSound(7);
                            }
                            break;
                            case 60: {
                                actor.moveFacing(0x900, -0xe00);
                                actor.setAcceleration(0, 768);
                                actor.setPathTo(25, 167);
                            }
                            break;
                            case 61:
                            case 63: {
                                if (nextAction == 168) {
                                    actor.setAnimation(9, -1);
                                } else {
                                    actor.setAnimation(66, -1);
                                }
                                actor.params[27] = actor.posY;
                            }
                            break;
                            case 62: {
                                actor.clearAllVelocity();
                                actor.setAcceleration(actor.accelX, 256);
                                actor.setAnimation(331, -1);
                                Util.playSound(21);
                            }
                            break;
                            case 64: {
                                actor.setAltitude(0);
                            }
                            break;
                            case 105: {
                                actor.decodeLevelData[0].sendTo(2012, 0, actor);
                                actor.setAnimation(88, -1);
                            }
                            break;
                            case 118: {
                                actor.setAnimation(64, -1);
                                actor.moveFacing(0x900, -0xf00);
                            }
                            break;
                            case 146: {
                                actor.setAnimation(196, -1);
                                actor.setVelocity(0, -0xf00);
                                actor.setAcceleration(0, 256);
                            }
                            break;
                            case 153: {
                                actor.moveFacing(0xb00, -0x1200);
                                // Animations 4 and 6 reduce the horizontal impulse from 0xb00 to
                                // 0x900 and keep the same vertical value.
                                if (actor.tileCol == 6 || actor.tileCol == 4) {
                                    actor.moveFacing(0x900, -0x1200);
                                }
                                actor.setAnimation(72, -1);
                            }
                            break;
                            case 166: {
                                actor.stopMovement(-1);
                                // Actions 144 and 180 skip the head check and use a lower jump
                                // impulse of -0x1380.
                                if ((actor.flags & 0xFFFF) != 144 && (actor.flags & 0xFFFF) != 180) {
                                    // A head tile of 20 or more, other than 24, or the same test
                                    // on the tile 5120 above bounds[1], makes the actor switch to
                                    // action 61 instead of jumping.
                                    if (actor.lastX >= 20 && actor.lastX != 24
                                            || Util.getTileAtFixed(actor.posX, actor.bounds[1] - 5120) >= 20
                                               && Util.getTileAtFixed(actor.posX, actor.bounds[1] - 5120) != 24) {
                                        actor.getTableIndex(2, 61);
                                    } else {
                                        actor.setAnimation(25, -1);
                                        actor.moveFacing(2304, -4437);
                                    }
                                } else {
                                    actor.setAnimation(25, -1);
                                    actor.moveFacing(0x900, -0x1380);
                                }
                            }
                            break;
                            case 167: {
                                actor.setPathTo(65, 61);
                            }
                            break;
                            case 168: {
                                actor.setPathTo(7, 61);
                            }
                            break;
                            case 170: {
                                actor.setAnimation(80, -1);
                                actor.setVelocity(0, -0xf00);
                                actor.setAcceleration(0, 256);
                            }
                            break;
                            case 172:
                            case 175:
                            case 184: {
                                if (actor.state == 184) {
                                    actor.setAnimation(189, -1);
                                    Util.playSound(7);
                                } else {
                                    actor.setAnimation(80, -1);
                                }
                                actor.setVelocity(0, -0xf00);
                                actor.setAcceleration(0, 256);
                            }
                            break;
                            case 179: {
                                actor.params[27] = actor.posY;
                                actor.setAnimation(85, -1);
                                actor.moveFacing(0x900, -0xd00);
                            }
                            break;
                        }
                    }
                    break;

                    case 3: {
                        Player2 actor = this;
                        actor.removeFlag(8);
                        switch (actor.state) {
                            case 156: {
                                actor.setAnimation(20, -1);
                                actor.setAcceleration(0, 0);
                                actor.setVelocity(0, 0x900);
                            }
                            break;
                            case 157: {
                                actor.clearAllVelocity();
                                actor.setAnimation(17, -1);
                            }
                            break;
                            case 158: {
                                if (actor.isActive()) {
                                    // Facing left aligns to the right edge plus 3840 minus 256;
                                    // facing right aligns to the left edge, so the actor lands
                                    // against the edge it faces.
                                    actor.offsetX(Actor.alignToTile(actor.bounds[2]) + 5120 - 256, actor.bounds[2]);
                                } else {
                                    actor.offsetX(Actor.alignToTile(actor.bounds[0]), actor.bounds[0]);
                                }
                                actor.setAnimation(23, -1);
                                actor.setVelocity(0, -2560);
                                actor.setAcceleration(0, 256);
                            }
                            break;
                            case 159: {
                                actor.setVelocity(0, 0);
                                actor.setAcceleration(0, 256);
                                actor.applyAction(24, 2, 61);
                            }
                            break;
                            case 160:
                            case 161: {
                                actor.clearAllVelocity();
                                actor.applyAction(57, 2, 166);
                                Util.playSound(7);
                            }
                            break;
                            case 163: {
                                actor.clearMarkerLink();
                                actor.applyAction(56, 2, 61);
                                Util.playSound(7);
                            }
                            break;
                            case 164: {
                                actor.applyAction(24, 2, 61);
                                actor.clearAllVelocity();
                                {
                                    int leftEdge = actor.bounds[0];
                                    int rightEdge = actor.bounds[2];
                                    if (actor.isInactive()) {
                                        actor.offsetX(Actor.alignToTile(leftEdge), leftEdge);
                                    } else {
                                        // The right edge is shifted by 3840 before alignment, so
                                        // the actor lines up against the far side of that cell.
                                        actor.offsetX(Actor.alignToTile(rightEdge + 5120), rightEdge);
                                    }
                                    actor.setVelocity(0, 0x100);
                                }
                            }
                            break;
                            case 165: {
                                actor.clearAllVelocity();
                                actor.setAnimation(203, -1);
                                actor.clearMarkerLink();
                            }
                            break;
                            case 211: {
                                actor.applyAction(93, 1, 100);
                                // targets[0] is sent event 2007 without a null check, so action
                                // 211 needs a target.
                                actor.decodeLevelData[0].sendTo(2007, 0, actor);
                            }
                            break;
                        }
                    }
                    break;

                    case 4:
                        this.simplifyInvoke(param);
                        break;
                    case 5:
                        this.simplifyBranch(param);
                        break;
                    case 6: {
                        Player2 actor = this;
                        switch (this.state) {
                            case 187: {
                                actor.applyAction(78, 6, 188);
                                actor.clearMarkerLink();
                                break;
                            }
                            case 188: {
                                actor.clearAllVelocity();
                                actor.setAnimation(74, -1);
                                // Animation 83 replaces 74 only when the tile 0x780 beyond the
                                // back edge is empty and the tile at the front edge is passable;
                                // the same test is mirrored for each facing.
                                if (actor.isActive()
                                        && Util.getTileAtFixed(actor.bounds[2] + 2560, actor.getCenterY()) == 0
                                        && Actor.isBlocked(Util.getTileAtFixed(actor.bounds[0], actor.getCenterY()))) {
                                    actor.setAnimation(83, -1);
                                } else if (actor.isInactive()
                                        && Util.getTileAtFixed(actor.bounds[0] - 2560, actor.getCenterY()) == 0
                                        && Actor.isBlocked(Util.getTileAtFixed(actor.bounds[2], actor.getCenterY()))) {
                                    actor.setAnimation(83, -1);
                                }
                                break;
                            }
                            case 189: {
                                actor.setAnimation(58, -1);
                                break;
                            }
                            case 190: {
                                actor.setAnimation(58, -1);
                                break;
                            }
                            case 191: {
                                // Action 191 changes the animation only when coming from action
                                // 188.
                                if ((actor.flags & 0xFFFF) == 188) {
                                    actor.setAnimation(76, -1);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    break;

                    case 7:
                        this.simplifyLoad();
                        break;
                    case 8:
                        this.simplifyField();
                        break;
                    case 9:
                        this.applyStateActions();
                        break;
                    case 10:
                        this.simplifyJump();
                        break;
                    case 11:
                        this.enterStage11();
                        break;
                    case 12:
                        this.enterStage12();
                        break;
                    case 13:
                        this.updateBossPhase();
                        break;
                    case 14:
                        this.simplifyReturn();
                        break;
                }
                return;
            }

            case 5:
                // The box follows the kind and state; the hit rectangle is emptied so that
                // Entity.queryBounds reads it again from the current frame.
                computeBounds(null, -86065491, -86065491);
                Entity.clearRect(hitBounds);
                return;

            default:
                // Events of 2000 and above are passed on as commands; other unknown event numbers
                // are ignored.
                if (event >= 2000) {
                    handleEvent3(event);
                }
                break;
        }
    }

    /**
     * Enters the current state of kind 11; flag 8 is set on every call, before the state is
     * checked.
     */
    private void enterStage11() {
        addFlag(8);
        switch (state) {
            case 221:
                setAnimation(60, -1);
                clearAllVelocity();
                break;
            case 222:
                if (!Entity.holdLeft && !Entity.pressJump) {
                    if (Entity.holdRight || Entity.pressAlt) {
                        setInactive();
                        setAnimation(61, -1);
                    }
                } else {
                    setActive();
                    setAnimation(61, -1);
                }
                // The mask is applied even when no direction is held and the state is left as it is.
                moveFacing(1024, 0);
                break;
            case 223:
                setPathTo(63, 224);
                break;
            case 224:
                setAnimation(12, -1);
                clearAllVelocity();
                break;
            case 225:
                if (!Entity.holdLeft && !Entity.pressJump) {
                    if (Entity.holdRight || Entity.pressAlt) {
                        setInactive();
                        setAnimation(19, -1);
                    }
                } else {
                    setActive();
                    setAnimation(19, -1);
                }
                moveFacing(1024, 0);
                break;
            case 226:
                setPathTo(59, 221);
                break;
            case 227:
                clearAllVelocity();
                setPathTo(52, 224);
                break;
            case 228:
                clearAllVelocity();
                setPathTo(134, 229);
                break;
            case 229:
                setAnimation(143, -1);
                resetState3();
                break;
            case 230:
                onModeChange(230, 224);
        }
    }

    /**
     * Enters the current state of kind 12: a fixed motion of 1024 horizontally, then states 27 and
     * 28 play their animation and state 29 plays 5 before moving to kind 2, state 30.
     */
    private void enterStage12() {
        moveFacing(1024, 0);
        switch (state) {
            case 27:
                setAnimation(207, -1);
                break;
            case 28:
                setAnimation(208, -1);
                break;
            case 29:
                applyAction(5, 2, 30);
                break;
        }
    }

    /**
     * Unknown codes reach default and do nothing. Many cases cast Entity.focusEntity to Actor or
     * dereference it without a check, so those events need a non-null Actor sender.
     */
    private void handleEvent3(int event) {
        switch (event) {


            case 2048: {
                Actor other = (Actor) Entity.sourceEntity;
                for (int i = 0; i < activeEnemies.length; i++) {
                    if (activeEnemies[i] == null) {
                        activeEnemies[i] = other;
                        break;
                    }
                }
                break;
            }
            // No break here, so 2066 adds 0x200000 and then falls into 2009, which also adds 0x2.
            case 2066: {
                addStatus(0x200000);
            }
            case 2009: {
                addStatus(0x2);
                break;
            }
            case 2019: {
                // Slot 28 of statusText is zeroed before the table switch, so the new entry starts
                // from 0.
                params[28] = 0;
                getTableIndex(1, 1);
                break;
            }
            case 2016: {
                // Passes true only when the pressed key is exactly 1.
                handleAnimationToggle(Entity.sourceValue == 1);
                break;
            }
            case 2057: {
                getTableIndex(13, 253);
                break;
            }
            case 2047: {
                getTableIndex(13, 252);
                break;
            }
            case 2046: {
                getTableIndex(13, 251);
                break;
            }
            case 2020: {

                addStatus(0x4);
                break;
            }
            case 2053: {
                attackDone = true;
                addStatus(0x40000);

                // Only kind 1 also gets the (2, 61) entry after the flag is set.
                if (kind == 1) {
                    getTableIndex(2, 61);
                }
                break;
            }


            // Drives the actor linked in slot 4 from the held inputs. The flags are tested in a
            // fixed priority order: up, down, action, left, right, climbUp, slidingDown, then
            // stunned, climbing and the fallback. Only the first held input acts per event.
            case 2036: {
                Player2 self = this;
                // Slot 4 must hold an Actor here; events 2026 and 2037 set it.
                Actor other = (Actor) links[4];
                int duplicatedNonSlopeAction;

                if (Entity.holdLeft) {
                    setActive();
                    
                } else if (Entity.holdRight) {
                    setInactive();
                } else if (Entity.tapC) {

                    // Hand-off: when the linked actor lacks bit 0x1 and its slot-0 actor has type
                    // 0x19, that actor is sent 2002 and becomes the new slot-4 link.
                    if (!other.hasAttribute(0x1) && other.links[0] != null && other.links[0].type == 0x19)
                    {
                        ((Actor) other.links[0]).sendTo(2002, -1, other);
                        // Distance in units of menuLeft[9] << 8, taken after removing one unit.
                        // Example: a y difference of 4096 with menuLeft[9] = 2 gives (4096 - 512)
                        // / 512 = 7. That value is copied to statusText[4] as the reference
                        // length.
                        other.params[3] = Math.abs((self.posY - other.posY - (other.params[9] << 8)) / (other.params[9] << 8));
                        other.params[4] = other.params[3];
                        other.setState(0);
                        self.links[4] = other.links[0];
                        self.getTableIndex(9, 49);
                    }
                } else if (Entity.holdA) {
                    // Left and right release the link only when handleEvent(8388608) returns
                    // false. Left faces with setActive and right with setInactive; both set
                    // statusText[3] to statusText[4] + 4 and clear slot 4.
                    if (!self.handleEvent(8388608))
                    {

                        other.params[3] = other.params[4] + 4;
                        self.setActive();
                        self.getTableIndex(2, 34);
                        self.links[4] = null;
                        other.setState(0);
                    }
                } else if (Entity.holdB) {
                    if (!self.handleEvent(8388608)) {
                        other.params[3] = other.params[4] + 4;
                        self.setInactive();
                        self.getTableIndex(2, 34);
                        self.links[4] = null;
                        other.setState(0);
                    }
                } else if (Entity.pressAlt) {

                    // Nothing moves while the linked actor carries bit 0x1.
                    if (other.hasAttribute(0x1)) {
                        break;
                    }
                    // When both statusText[0] and [1] are zero, [2] records the direction: +1 here
                    // and -1 in the slidingDown branch.
                    if (!(other.params[1] != 0 || other.params[0] != 0)) {
                        other.params[2] = 1;
                    }

                    // The update runs only when [1] is not positive and [0] is not negative.
                    // Inside the cap -([5] << 8), [1] is set to that cap divided by [7]. Example:
                    // [5] = 4 and [7] = 2 give -1024 / 2 = -512. [7] and [8] must be nonzero, or
                    // the division throws.
                    if (!(other.params[1] > 0 || other.params[0] < 0)) {
                        if (!(other.params[1] > 0 || other.params[1] <= -(other.params[5] << 8))) {
                            other.params[1] = -(other.params[5] << 8) / other.params[7];
                        } else {
                            other.params[1] += (other.params[6] << 8) / other.params[7];
                        }

                        // Example: [8] = 4, [1] = -512, [7] = 2 gives ((1024 - 512) / 4) / 2 = 64
                        // added to [0].
                        other.params[0] += (((other.params[8] << 8) + other.params[1]) / other.params[8]) / other.params[7];
                    }

                    // Bit 2 on the linked actor forces entry 135. Otherwise the sign of [1]
                    // chooses: 134 for zero or below, 133 above zero.
                    if (!other.hasAttribute(2)) {
                        if (other.params[1] <= 0) {
                            self.getTableIndex(9, 134);
                        } else {
                            self.getTableIndex(9, 133);
                        }
                    } else {
                        self.getTableIndex(9, 135);
                    }
                } else if (Entity.pressJump) {

                    if (other.hasAttribute(0x1)) {
                        break;
                    }

                    if (!(other.params[1] != 0 || other.params[0] != 0)) {
                        other.params[2] = -1;
                    }
                    // Mirror of the climbUp branch: the signs flip, and a zero [1] now picks 133.
                    if (!(other.params[1] < 0 || other.params[0] > 0)) {
                        if (!(other.params[1] < 0 || other.params[1] >= (other.params[5] << 8))) {
                            other.params[1] = (other.params[5] << 8) / other.params[7];
                        } else {
                            other.params[1] -= (other.params[6] << 8) / other.params[7];
                        }

                        other.params[0] -= (((other.params[8] << 8) - other.params[1]) / other.params[8]) / other.params[7];
                    }

                    if (!other.hasAttribute(2)) {
                        if (other.params[1] >= 0) {
                            self.getTableIndex(9, 133);
                        } else {
                            self.getTableIndex(9, 134);
                        }
                    } else {
                        self.getTableIndex(9, 135);
                    }
                } else {
                    // Stunned: any nonzero [0] or [1] is zeroed first and the event ends there, so
                    // stepping waits for a later event.
                    if (Entity.holdUp) {
                        if (!other.hasAttribute(2) && !self.handleEvent(4194304)) {

                            if (other.params[0] != 0 || other.params[1] != 0) {
                                other.params[1] = 0;
                                other.params[0] = 0;
                                break;
                            }
                            // Stepping continues only in state 130, in state 132, or in 131 while
                            // grounded. Any other grounded state except 131 is sent to entry 130.
                            if (self.state != 130 && self.state != 132 && (self.state != 131 || !self.isAnimationDone())) {
                                if (self.state != 131 && self.isAnimationDone()) {
                                    self.getTableIndex(9, 130);
                                }
                                break;
                            }
                            // Each step consumes 2 from [3] when at least 2 remain, then clamps to
                            // a minimum of 1. Example: [3] = 2 becomes 0, then 1. With [3] = 1 it
                            // only shows entry 130.
                            if (other.params[3] - 0x2 >= 0) {
                                other.params[3] -= 0x2;
                                if (other.params[3] <= 0) {
                                    other.params[3] = 1;
                                }
                                self.resetFrame();
                                self.getTableIndex(9, 131);
                            } else {
                                self.getTableIndex(9, 130);
                            }
                        }
                        break;
                    }

                    if (Entity.holdDown) {

                        if (!other.hasAttribute(2)) {
                            if (other.params[0] != 0 || other.params[0] != 0) {
                                other.params[1] = 0;
                                other.params[0] = 0;
                                break;
                            }

                            // Advances [3] by one while [3] + 2 <= [4] - 2, that is while [3] <=
                            // [4] - 4. Example: with [4] = 10 it keeps climbing through 6, and at
                            // 7 it detaches: slot 4 is cleared, the actor snaps, and the linked
                            // actor goes to state 0.
                            int newPos = other.params[3] + 2;
                            if (newPos <= other.params[4] - 2) {
                                other.params[3] += 1;
                                self.getTableIndex(9, 132);
                            } else {
                                self.links[4] = null;
                                self.snapToGround(false, true);
                                self.getTableIndex(2, 61);
                                other.setState(0);
                            }
                        } else {
                            self.getTableIndex(9, 135);
                        }
                        break;
                    }
                    // With no input held, a grounded actor outside state 130 gets 130, or 135 when
                    // the linked actor has bit 2.
                    if (self.state != 130 && (self.isAnimationDone())) {

                        if (!other.hasAttribute(2)) {
                            duplicatedNonSlopeAction = 0x1;
                        } else {
                            duplicatedNonSlopeAction = 0x2;
                        }
                        if (duplicatedNonSlopeAction == 0x1) {
                            self.getTableIndex(9, 130);
                        } else
                        {
                            self.getTableIndex(9, 135);
                        }
                    }
                }
                break;
            }

            case 2024: {
                // Marks a binding made during this event, so the clamp into the sender's bounds
                // runs only on that first frame.
                int flagSet = 0;
                if (getTarget() == null || getTarget() != Entity.sourceEntity) {
                    // Binding needs windowY above 0, while following continues at windowY equal to
                    // 0.
                    if (current.stepY > 0) {
                        clearAttribute(0x8);
                        getTableIndex(9, 54);
                        bindTarget((Actor) Entity.sourceEntity);
                        flagSet = 1;
                    }
                }
                if (getTarget() == Entity.sourceEntity) {
                    if (current.stepY >= 0) {
                        Actor other = (Actor) Entity.sourceEntity;
                        offsetX(Entity.sourceEntity.posX + stepX, other.prevX);
                        setPosY(Entity.sourceEntity.posY);
                        if (flagSet != 0) {


                            if (posX < other.bounds[0]) {
                                posX = other.bounds[0];
                            } else if (posX > other.bounds[2]) {
                                posX = other.bounds[2];
                            }
                        }
                        // Velocity is cleared before collisions are resolved, so the follow
                        // position is not carried forward by old motion.
                        clearAllVelocity();
                        resolveCollisions();

                        // If collisions pushed the actor outside the sender's bounds[0]..bounds[2]
                        // range, entry (2, 62) is used.
                        if (!Util.isBetween(posX, other.bounds[0], other.bounds[2])) {
                            getTableIndex(2, 62);
                        }
                    }
                }
                break;
            }
            case 2025: {

                // Unbinds only when the sender is the current target; a 2025 from any other entity
                // leaves the binding alone.
                if (getTarget() == Entity.sourceEntity) {
                    bindTarget(null);
                }
                break;
            }
            case 2032: {
                // Shifting left by 8 multiplies by 256, so a menuLeft value of 3 is stored as 768.
                params[51] = Entity.sourceEntity.params[8] << 8;
                params[52] = Entity.sourceEntity.params[9] << 8;
                getTableIndex(9, 46);
                break;
            }
            case 2034: {

                placeAt(Entity.sourceEntity.posX, posY);
                getTableIndex(1, 75);
                break;
            }
            case 2050: {
                markWeapon(Entity.sourceValue);
                // animFrame stays -1 until a 2050 arrives; markWeapon runs on every 2050
                // regardless.
                if (animFrame == -1) {
                    animFrame = Entity.sourceValue;
                }
                break;
            }
            case 2011: {
                getTableIndex(1, 94);
                break;
            }
            case 2012: {
                getTableIndex(1, 96);
                break;
            }
            case 2013: {
                getTableIndex(1, 97);
                break;
            }
            case 2014: {
                getTableIndex(9, 127);
                break;
            }
            case 2015: {
                // Movement is stopped before the table entry and the floor settle, so
                // settleToFloor works on a still actor.
                stopMovement(0);
                getTableIndex(1, 0);
                settleToFloor();
                break;
            }
            case 2017: {
                // The sender's bit 4 chooses entry 140 over 139. The sender stored in slot 2 is
                // cleared again by changeState for state 38, and for state 139 unless the previous
                // state was 37.
                if (Entity.sourceEntity.hasAttribute(4)) {
                    getTableIndex(9, 140);
                } else {
                    getTableIndex(9, 139);
                }
                links[2] = Entity.sourceEntity;
                placeAt(Entity.sourceEntity.posX, Entity.sourceEntity.posY);
                break;
            }
            case 2021: {
                getTableIndex(1, 13);
                break;
            }
            case 2054: {
                getTableIndex(1, 25);
                break;
            }
            case 2059: {
                getTableIndex(10, 107);
                break;
            }
            case 2001:
            case 2003:
            case 2010:
            case 2023:
            case 2039:
            case 2051:
            case 2052: {
                // The cooldown is skipped when the sender has type 0x1A in state 7, or type 0x1E
                // in state 48; otherwise jumpTicks must be zero or below. Both sender checks test
                // for null first.
                if ((jumpTicks <= 0)
                        || (Entity.sourceEntity != null && Entity.sourceEntity.type == 0x1A && ((Actor) Entity.sourceEntity).state == 7) || (Entity.sourceEntity != null && Entity.sourceEntity.type == 0x1E && ((Actor) Entity.sourceEntity).state == 48)) {
                    Actor self = this;
                    boolean skillAllowed;

                    // Kind 14 never allows the skill; for other kinds the listed states block it
                    // and every other state allows it.
                    switch (kind) {
                        case 14:
                            skillAllowed = false;
                            break;
                        default: {
                            switch (self.state) {
                                case 16:
                                case 21:
                                case 22:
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
                                case 219:
                                case 220:
                                    skillAllowed = false;
                                    break;
                                default:
                                    skillAllowed = true;
                                    break;
                            }
                        }
                    }



                    if (skillAllowed) {
                        // && binds tighter than ||: the action starts when the actor is off a
                        // slope and kind is not 0x0B, or whenever state is 0x42 or 0x62. Otherwise
                        // entry (1, 11) is shown without charging health or arming jumpTicks.
                        if (!isOnSlope() && kind != 0x0B || state == 0x42 || state == 0x62) {
                            startAction();
                        } else {
                            getTableIndex(1, 11);
                        }



                        // Sound is skipped when the shared current instance is kind 14. Facing
                        // left always plays 33; facing right plays 23 for 2003, 2052 and 2023, and
                        // 13 for the other events.
                        if (current.kind != 14) {
                            if (event == 2003) {
                                Util.playSound(facingLeft ? 33 : 23);
                            } else if (event == 2052 || event == 2023) {
                                Util.playSound(facingLeft ? 33 : 23);
                            } else {
                                Util.playSound(facingLeft ? 33 : 13);
                            }
                        }
                    }
                }

                if ((event != 2023 && event != 2010) && animFrame != 3) {
                    if (kind == 1 && kind == 10) {
                        if (animFrame != 0) {
                            blockedFlag = true;
                        }
                        animFrame = 0;
                        return;
                    }
                }

                break;
            }
            case 2035: {
                // The sign of the sender's menuLeft[8] sets the facing: positive uses setInactive,
                // zero or below uses setActive. That same value, times 256, is the x move, and -23
                // << 8 = -5888 is the y move.
                if (Entity.sourceEntity.params[8] > 0) {
                    setInactive();
                } else {
                    setActive();
                }
                moveFacing(Entity.sourceEntity.params[8] << 8, -23 << 8);
                getTableIndex(2, 167);
                break;
            }

            case 2005: {
                getTableIndex(9, 119);
                break;
            }
            case 2060: {
                getTableIndex(1, 5);
                break;
            }
            case 2042: {
                getTableIndex(12, 27);
                break;
            }
            case 2043: {
                getTableIndex(9, 50);

                break;
            }
            case 2044: {
                getTableIndex(1, 42);
                break;
            }
            case 2004: {
                getTableIndex(9, 116);
                break;
            }
            case 2062: {
                tryFire(true);
                break;
            }
            case 2063: {
                setAttribute(0x10);
                getTableIndex(8, 198);
                // Links the entity whose id is pressedKey in slot 1.
                links[1] = Entity.findById(Entity.sourceValue);
                break;
            }
            case 2067: {
                setDepth(200);
                break;
            }
            case 2064: {
                setDepth(160);
                break;
            }
            case 2008: {
                getTableIndex(2, 61);
                break;
            }
            case 2029: {
                // Only states 19, 20, 21 and 23 accept the grab. Event 2030 undoes each step: it
                // clears 0x800000, restores speed 200 and unlinks slot 1.
                if (state == 19 || state == 20 || state == 21 || state == 23) {
                    setAttribute(0x800000);
                    links[1] = Entity.sourceEntity;
                    setDepth(160);
                    getTableIndex(8, 205);
                }
                break;
            }
            case 2030: {
                clearAttribute(0x800000);
                setDepth(200);
                links[1] = null;
                getTableIndex(1, 19);
                break;
            }
            case 2031: {
                // A press of the action key (65536, as world B's actionPressed) makes kind 1 grab
                // the sender. Kind 8 releases it instead, unless it is already in state 206 or 207,
                // so a second release is not restarted.
                if (Entity.holdE && kind == 1) {
                    setAttribute(0x800000);
                    links[1] = Entity.sourceEntity;
                    getTableIndex(8, 206);

                } else if (Entity.holdE && kind == 8 && state != 206 && state != 207) {
                    clearAttribute(0x800000);
                    setDepth(200);
                    links[1] = null;
                    getTableIndex(8, 207);
                }
                break;
            }
            case 2002:
            case 2045:
            case 2049:
            case 2056: {

                // This group checks only the cooldown, not the kind and state rules used by the
                // skill events.
                if (jumpTicks <= 0) {

                    startAction();

                    // 2056 always plays its sound; the other three skip it when the current
                    // instance is kind 14.
                    if (event == 2002 || event == 2049 || event == 2045) {
                        if (current.kind != 14) {
                            Util.playSound(facingLeft ? 33 : 23);
                        }
                    } else {
                        Util.playSound(facingLeft ? 33 : 13);
                    }
                }

                break;
            }
            case 2026: {
                Actor other = (Actor) Entity.sourceEntity;

                // The sender's bit 2 faces with setInactive and bit 4 with setActive, both using
                // entry 144; with neither bit set the facing is left unchanged and entry 141 is
                // used.
                if (other.hasAttribute(2)) {
                    setInactive();
                    getTableIndex(9, 144);
                } else if (other.hasAttribute(4)) {
                    setActive();
                    getTableIndex(9, 144);
                } else {
                    getTableIndex(9, 141);
                }
                stopMovement(0);

                // The offset equals this actor's own height, bounds[3] - bounds[1], added to the
                // sender's centre y.
                int value = (bounds[3] - bounds[1]);
                placeAt(other.getCenterX(), other.getCenterY() + value);
                // Event 2036 reads this slot-4 link; changeState clears it when entering 141 or
                // 144, and 2027 checks it.
                links[4] = other;
                break;
            }
            case 2033: {
                getTableIndex(9, 48);
                // The sender's statusText[2] and [3] are used as the x and y coordinates.
                placeAt(Entity.sourceEntity.params[2], Entity.sourceEntity.params[3]);
                break;
            }
            case 2037: {
                links[4] = Entity.sourceEntity;
                getTableIndex(9, 130);
                break;
            }
            case 2038: {
                // Only kind 1 reacts. The sender's mirroring chooses sequence 61 over 67, and then
                // global state flag 2 is swapped for 4.
                if (kind != 1) {
                    break;
                }
                Entity.phaseFlag = 1;
                setState(0);
                if (Entity.sourceEntity.isActive()) {
                    startAnimation(61);
                } else {
                    startAnimation(67);
                }
                Entity.clearStateFlag(2);
                Entity.setStateFlag(4);
                break;
            }


            case 2055: {
                clearAllVelocity();
                getTableIndex(3, 169);
                break;
            }
            case 2065: {
                // Looks up the cell whose id is pressedKey; the result is dereferenced, so the
                // cell must exist. Grid coordinates are converted with toPixels.
                Cell cell = Entity.findCell(Entity.sourceValue);

                placeAt(Actor.alignToTile(cell.x),
                        Actor.alignToTile(cell.y));

                clearAllVelocity();
                getTableIndex(3, 163);
                break;
            }
            case 2007: {
                // A held left key, with handleEvent(4) false, plays sound 7, faces with setActive,
                // uses entry 60 and sets phaseFlag to 1. The right key does the same with
                // setInactive.
                if ((Entity.holdA || Entity.pressA) && !handleEvent(4)) {
                    Util.playSound(7);
                    setActive();
                    getTableIndex(2, 60);
                    Entity.phaseFlag = 1;
                    break;
                }
                if (!(Entity.holdB || Entity.pressB) || handleEvent(4)) {
                    // Without a left or right key, the push and slide inputs only set the facing
                    // and reset phaseFlag to 0, with no sound or entry. pushLeft and slidingDown
                    // use setActive; pushRight and climbUp use setInactive.
                    if (!(Entity.holdLeft || Entity.pressJump)) {
                        if (!(Entity.holdRight || Entity.pressAlt)) {
                            break;
                        }
                        setInactive();
                        Entity.phaseFlag = 0;
                        break;
                    }
                    setActive();
                    Entity.phaseFlag = 0;
                    break;
                }
                Util.playSound(7);
                setInactive();
                getTableIndex(2, 60);
                Entity.phaseFlag = 1;
                break;
            }
            case 2061: {
                // States 221 and 222 map to entry 223, and 224 and 225 map to 224; any other state
                // is ignored.
                if (state == 222 || state == 221) {
                    getTableIndex(11, 223);
                } else if (state == 224 || state == 225) {
                    getTableIndex(11, 224);
                }
                break;
            }
            case 2027: {
                // Acts only when the actor is in state 141 or 144 and the sender is the actor
                // linked in slot 4.
                if (!(state == 141 || state == 144) || links[4] != Entity.sourceEntity) {
                    break;
                }
                getTableIndex(2, 61);

                break;
            }
            case 2028: {
                // Every kind except 7 is first moved down by 20 << 8 = 5120.
                if (kind != 7) {
                    setPosY(posY + (20 << 8));
                }
                getTableIndex(2, 61);
                dead2 = true;
                // -0x201 equals ~0x200, so only bit 0x200 is cleared.
                offsetX &= -0x201;
                offsetY &= -0x201;
                break;
            }
            case 2068: {
                Util.openMessage(1029, 1029, 16416);
                Entity.clearStateFlag(1024);
                Entity.setStateFlag(4);
                break;
            }
            case 2041: {
                getTableIndex(3, 165);
                break;
            }
            case 2058: {
                getTableIndex(13, 254);

                break;
            }
            case 2006: {
                getTableIndex(2, 40);

                break;
            }
            case 2018: {
                getTableIndex(2, 61);
                break;
            }
            case 2040: {
                getTableIndex(2, 61);
                moveFacing(87, -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Example: pressedKey 10 with health 70 leaves 60, which is below 64 and so triggers entry
     * (0xE, 0xE7). When option 4 is set no health is taken, but the low-health check still runs.
     */
    private void startAction() {
        jumpTicks = 16;
        if (!Util.isOptionSet(4)) {
            addHealth(-Entity.sourceValue);
        }

        if (getHealth() < 64) {
            getTableIndex(0xE, 0xE7);
        }
        idleCounter = 0;
    }

    /**
     * Both switches use the new values, and the kind switch runs before the state switch, so one
     * call can do both kinds of work. Callers pass the kind and state from before the change.
     */
    private void changeState(int previousKind, int previousState) {
        // an unchanged kind or state is replaced by a value that matches no case below
        int kind = this.kind != previousKind ? this.kind : -86065491;
        int state = this.state != previousState ? this.state : -86065491;


        switch (kind) {

            case 1: {
                clearState(0x200000);
                break;
            }
            case 4: {
                stopMovement(-1);
                // Puts y at the foot of the box, bounds[3]; if that point is solid, y is moved to
                // toPixels(posY) minus 256.
                setPosY(bounds[3]);
                if (Actor.isSolidAt(posX, posY)) {
                    setPosY(Actor.alignToTile(posY) - (1 << 8));
                }
                break;
            }
            default:
                break;
        }
        switch (state) {
            case 2: {
                // Flag 0x800 is cleared unless the previous state was 17.
                if (previousState != 17) {
                    clearAttribute(0x800);
                    return;
                }
                break;
            }
            case 8: {
                snapToGround(true, false);
                settleToFloor();
                toggleFlag();
                break;
            }
            case 9: {
                snapToGround(true, true);
                stopMovement(0);
                settleToFloor();
                break;
            }
            case 10: {
                break;
            }
            case 16: {
                clearAttribute(0x2);
                clearAttribute(0x4);
                // Slot 0 must be set here: it is sent 2017 with this actor as the sender, and only
                // then cleared.
                links[0].sendTo(2017, -1, this);
                links[0] = null;
                break;
            }
            case 17:
            case 160: {
                snapToGround(true, false);
                break;
            }
            case 26:
            case 74: {
                attackFrame = 0;
                // attributes & 1 passes only the facing bit, so the last argument is 0 or 1.
                createChild(13, 0, 256, posX, posY, (attributes & 1));
                break;
            }
            case 38: {
                clearAttribute(0x4000);
                clearAttribute(0x8000);
                links[2] = null;
                break;
            }
            case 51: {
                setDepth(160);
                break;
            }
            case 58:
            case 68:
            case 69:
            case 87: {
                break;
            }
            case 97: {
                // With animation 201 the actor snaps and ends its action; the case then falls into
                // 88/92, which adds nothing.
                if (tileCol == 201) {
                    snapToGround(true, false);
                    endAction();
                }
            }
            case 88:
            case 92: {
                break;
            }
            case 94: {
                break;
            }
            case 98:
            case 110:
            case 112: {
                Util.resetTimer();
                finishChild();
                break;
            }
            case 99: {
                Util.resetTimer();
                // Clears the effect first, then places the newly spawned object at
                // Entity.resetPosition(), the view's left edge, level with the top of the view.
                spawnAt(13, 15, 32).placeAt(Entity.resetPosition(), Entity.toWorldY(0));
                break;
            }
            case 100:
            case 101: {
                // Facing right, arrival from 102 snaps and any other previous state aligns; facing
                // left always snaps.
                if (!facingLeft) {
                    if (previousState == 102) {
                        snapToGround(true, false);
                    } else {
                        stepAlongSlope(true, false, false, false);
                    }
                } else {
                    snapToGround(true, false);
                }
                break;
            }
            case 102: {
                snapToGround(true, true);
                break;
            }
            case 120: {
                break;
            }
            case 121: {
                snapToGround(true, false);
                break;
            }
            case 125: {
                links[0] = null;
                break;
            }
            case 128: {
                bindTarget(null);
                setDepth(200);
                break;
            }
            case 139: {
                if (previousState != 37) {
                    links[2] = null;
                    return;
                }
                break;
            }
            case 141:
            case 144: {
                links[4] = null;
                break;
            }
            case 152: {
                snapToGround(false, true);
                break;
            }
            case 163: {
                if (isActive()) {
                    // The marker sits 10240 ahead in the facing direction and 1024 below
                    // bounds[3], and the actor is placed on it after movement stops.
                    Entity.scratch2[0] = posX - 10240;
                } else {
                    Entity.scratch2[0] = posX + 10240;
                }
                stopMovement(-1);
                Entity.scratch2[1] = bounds[3] + 1024;
                placeAt(Entity.scratch2[0], Entity.scratch2[1]);
                break;
            }
            case 181: {
                stepAlongSlope(true, false, false, false);
                break;
            }
            case 202: {
                break;
            }
            case 206: {
                setDepth(160);
                break;
            }
            case 215: {
                Util.resetTimer();
                clearMarkerLink();
                break;
            }
            case 217: {
                clearMarkerLink();
                Util.resetTimer();
                // Slot 10 is cleared unless the previous state was 219, while entering 220 always
                // clears it.
                if (previousState != 219) {
                    links[10] = null;
                    return;
                }
                break;
            }
            case 218: {
                attackFrame = 0;
                break;
            }
            case 220: {
                links[10] = null;
                break;
            }
            default:
                break;
        }
    }
    static Player bubble;
    private boolean blockedLeft;
    private boolean blockedRight;
    int tallyCount;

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
            if (!this.attackDone && (this.kind != 14 || this.stepY == 0)) {
                this.resolveCollisions();
            }
            Player2 self = this;
            // Adjacent tile type 9 always sends the actor to changeState(14, 231); type 2 uses 234
            // from state 62 and 233 otherwise, and kind 14 below handles only 233 and 234. The
            // kind != 14 tests stop these from firing again once in kind 14.
            if (this.kind != 14 && self.hasAdjacentType(9)) {
                self.getTableIndex(14, 231);
            } else if (self.kind != 14 && self.hasAdjacentType(2)) {
                if (self.state == 62) {
                    self.getTableIndex(14, 234);
                } else {
                    // Sound 21 only plays on level index 1.
                    if (Util.levelIndex == 1) {
                        Util.playSound(21);
                    }
                    self.getTableIndex(14, 233);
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
            if (Entity.tapE) {
                this.setBlockedFlag(true);
            } else if (this.hasAttribute(32)) {
                this.setBlockedFlag(false);
            }
            weaponCheck: {
                // Weapon input is handled only in kinds 1, 9 and 11, and a trigger, keyAction or
                // the queued blockedFlag, also needs hasAnyWeapon.
                if (this.kind == 1 || this.kind == 9 || this.kind == 11) {
                    Player2 other = this;
                    if ((Entity.holdE || other.blockedFlag) && other.hasAnyWeapon()) {
                        if (Entity.holdE) {
                            Util.playSound(18);
                            // Here the labeled break skips both the trigger and the timeout check
                            // below.
                            if (other.attackFrame == 1 && other.kind == 1) {
                                other.getTableIndex(1, 26);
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
                            (anim = other.animator).screenX = 30;
                            anim.screenY = 63;
                            other.animator.setAnimation(9, 1);
                        } else if (other.blockedFlag) {
                            Player anim;
                            (anim = other.animator).screenX = 30;
                            anim.screenY = 63;
                            other.animator.setAnimation(10, 1);
                        } else {
                            other.resetWeapon();
                        }
                        counter3 = 1;
                        other.blockedFlag = false;
                    }
                    // Burst timeout: a trigger sets counter2 to 1 and this line raises it to 2 in
                    // the same call, so without another trigger it reaches 50 after 48 more calls,
                    // and flagG and counter3 are cleared then only if no trigger is held.
                    if (++counter2 % 50 == 0 && !Entity.holdE && !other.blockedFlag) {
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
                self.clearAttribute(256);
                // While bit 2097152 is set, the shared key flags are overwritten to press right
                // and release left, down-left, run-left and up-left, so every later check in this
                // call sees that input.
                if (self.hasAttribute(2097152)) {
                    Entity.pressAlt = true;
                    Entity.holdRight = true;
                    Entity.holdA = false;
                    Entity.pressC = false;
                    Entity.holdC = false;
                    Entity.pressA = false;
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
                    if (self.isOnSlope()) {
                        self.params[49] = 0;
                    } else {
                        self.params[49] += Util.health;
                        if (self.params[49] > 500 && self.state != 0 && self.state != 23 && self.state != 24 && self.state != 41 && self.state != 42 && self.state != 43) {
                            self.getTableIndex(2, 61);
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
                        int frameIdx = self.tileRow;
                        int i = 0;
                        if (frameIdx < pointTable.length) i = pointTable[frameIdx];
                        if (entity.isActive()) i = -i;
                        entity.stepX = i << 8;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 18:
                        // Only state 2 checks applyAction(262144), and only a full match switches
                        // to changeState(10, 215).
                        if (self.state == 2 && self.applyAction(262144) == 262144) {
                            self.getTableIndex(10, 215);
                            return;
                        }
                        // A down key enters state 94 only with a nearby target or an active
                        // entity, and not while flagH or facingLeft is set.
                        if ((Entity.pressDown || Entity.pressC || Entity.pressD) && !self.flagH
                                && (self.triggerNearby() || anyEntityActive()) && !self.facingLeft) {
                            self.setState(94);
                            return;
                        }
                        if (self.state == 1) {
                            // stats[28] counts calls spent in state 1; the branch below needs it
                            // above 21, that is at least 22 calls.
                            self.params[28]++;
                            if (Entity.holdC || Entity.holdD) {
                                self.setState(22);
                                return;
                            }
                        }
                        // Up-left counts only when isActive is true and up-right only when
                        // isInactive is true; plain up always counts. Bit 16384 or 32768 makes it
                        // changeState(1, 37); otherwise states 2 and 18 use (2, 36) and the rest
                        // (2, 33).
                        if (!self.flagH && (Entity.pressUp || Entity.pressA && self.isActive() || Entity.pressB && self.isInactive())
                                && self.clearChild()) {
                            if (!self.hasAttribute(16384) && !self.hasAttribute(32768)) {
                                if (self.state != 2 && self.state != 18) {
                                    self.getTableIndex(2, 33);
                                    return;
                                }
                                self.getTableIndex(2, 36);
                                return;
                            }
                            self.getTableIndex(1, 37);
                            return;
                        }
                        // The normal branch runs unless a down press or run key is held in state 2
                        // or 17; then state 17 is entered when bit 2048 is clear, or when it is
                        // set and phase has reached 16.
                        if (!Entity.holdDown && !Entity.holdC && !Entity.holdD || self.state != 2 && self.state != 17) {
                            if (Entity.tapC) {
                                // applyAction gets a combined mask and only a result of exactly
                                // 65536 switches to the state getAnimation returns.
                                if (self.applyAction(1114123) == 65536) {
                                    self.setState(self.selectAnimation());
                                }
                            } else if (!self.tryFire(false)) {
                                // Runs for right with isInactive or left with isActive; the other
                                // pairings fall to the else branch as if no direction were held.
                                if ((Entity.pressAlt && self.isInactive()) || (Entity.pressJump && self.isActive())) {
                                    if ((self.isInactive() && self.stepX < 0) || (self.isActive() && self.stepX > 0)) {
                                        self.stepX = -self.stepX;
                                    }
                                    // After 22 calls in state 1, or once grounded in 17 or 18, and
                                    // without bit 8192: 17 and 18 use changeState(1, 19) when
                                    // canBeGrabbed holds; else, if canMove is false and neither
                                    // alert 65536 nor 131072 is present, clearChild chooses state
                                    // 2 on success and 20 on failure.
                                    if ((self.state == 1 && self.params[28] > 21 || self.state == 18 && self.isAnimationDone()
                                            || self.state == 17 && self.isAnimationDone()) && !self.hasAttribute(8192)) {
                                        if ((self.state == 17 || self.state == 18) && self.canBeGrabbed()) {
                                            self.getTableIndex(1, 19);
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
                                    if (self.state != 1 && self.state != 2 && (self.state != 18 || !self.isAnimationDone())) {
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
                                            self.getTableIndex(1, 14);
                                            return;
                                        }
                                        if (self.state == 3) {
                                            self.getTableIndex(1, 0);
                                            return;
                                        }
                                        self.getTableIndex(1, 12);
                                        return;
                                    }
                                    if (self.isAnimationDone()) {
                                        if (self.canBeGrabbed()) {
                                            self.getTableIndex(1, 19);
                                            return;
                                        }
                                        if (self.clearChild()) {
                                            self.getTableIndex(1, 0);
                                            return;
                                        }
                                        self.setState(19);
                                        return;
                                    }
                                }
                            }
                        } else if ((self.phase >= 16 && self.hasAttribute(2048)) || !self.hasAttribute(2048)) {
                            self.setState(17);
                            return;
                        }
                        // Reached when nothing above returned. Alert or event 512 leads to
                        // changeState(7, 193) only without event 1024 and with clampVelocity
                        // succeeding; the same test appears in the idle logic and in state 148.
                        if ((self.alertNearby(512) || self.handleEvent(512)) && !self.handleEvent(1024) && self.clampVelocity()) {
                            self.getTableIndex(7, 193);
                            return;
                        }
                        if (!self.isOnSlope()) {
                            // On water-level ground the offset moves to the tile of bounds[3] +
                            // 5120 - 256, that is 19 << 8 below the bottom edge, so bounds[3]
                            // 25600 passes 30464 to toTileX. The slope test is repeated so the
                            // kind changes only if it still fails.
                            if (Actor.isCrawlLevel(self.groundFlags)) {
                                self.setPosY(Actor.alignToTile(self.bounds[3] + 5120 - 256));
                                self.alignToTerrain(0);
                            }
                            if (!self.isOnSlope()) {
                                if (self.rewriteStackOps()) {
                                    self.getTableIndex(2, 63);
                                    return;
                                }
                                self.getTableIndex(2, 61);
                                return;
                            }
                        } else if (!self.tryClimbLadder()) {
                            if (self.phase <= 2 || !self.canDescendPit() || self.state == 17) {
                                self.spawnEffect();
                                return;
                            }
                            if (!self.tryClimbLadder()) {
                                self.getTableIndex(3, 158);
                                return;
                            }
                        }
                        return;
                    case 5:
                        // State 5 leaves with changeState(2, 61) off a slope and (2, 33) on an up
                        // key; with no up key it returns to 0 only when events 16 and 4096 are
                        // both gone.
                        if (!self.isOnSlope()) {
                            self.getTableIndex(2, 61);
                            return;
                        }
                        if (!Entity.pressUp && !Entity.pressA && !Entity.pressB) {
                            if (!self.handleEvent(16) && !self.handleEvent(4096)) {
                                self.setState(0);
                                return;
                            }
                            return;
                        }
                        self.getTableIndex(2, 33);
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
                            int tile = Util.getTileAtFixed(x, y);
                            if (entity.isActive()) {
                                frontX -= 2560;
                                farX -= 7680;
                            } else {
                                frontX += 2560;
                                farX += 7680;
                            }
                            int frontTile = Util.getTileAtFixed(frontX, aboveY);
                            int farTile = Util.getTileAtFixed(farX, aboveY);
                            int stepped;
                            // The current and front tiles must be one edge type and the far tile
                            // the other, mirrored by isActive; the new position is toTileX(x) plus
                            // 10240, or minus 5120 when isActive, with toTileX(y) minus 5120, and
                            // state 8 then does nothing by itself.
                            if (entity.isInactive() && Actor.isLeftEdge(tile) && Actor.isLeftEdge(frontTile) && Actor.isRightEdge(farTile)
                                    || entity.isActive() && Actor.isRightEdge(tile) && Actor.isRightEdge(frontTile) && Actor.isLeftEdge(farTile)) {
                                entity.setPos(Actor.alignToTile(x) + (entity.isActive() ? -5120 : 10240), Actor.alignToTile(y) - 5120);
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
                            self.getTableIndex(2, 61);
                            return;
                        }
                        // A diagonal up key exits toward the edge in leftTileType, and plain up
                        // does so when the edge matches isActive; the facing is set from keyUpLeft
                        // before changeState(2, 33).
                        if (Entity.pressA && Actor.isLeftEdge(self.leftTileType) || Entity.pressB && Actor.isRightEdge(self.leftTileType)
                                || Entity.pressUp && Actor.isLeftEdge(self.leftTileType) && self.isActive()
                                || Entity.pressUp && Actor.isRightEdge(self.leftTileType) && self.isInactive()) {
                            if (Entity.pressA) {
                                self.setActive();
                            } else {
                                self.setInactive();
                            }
                            self.getTableIndex(2, 33);
                            return;
                        }
                        if (!self.alertNearby(128)) {
                            self.setState(18);
                            return;
                        }
                        if (!Entity.pressJump && !Entity.pressAlt && !Entity.pressDown && !Entity.pressC && !Entity.pressD) {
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
                        if (self.facingLeft && self.tileRow == 1 && !Util.isPlayingSound(33)) {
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
                        if (self.isActive() && self.stepX >= 0 || self.isInactive() && self.stepX <= 0) {
                            self.clampAllVelocity();
                        }
                        // Held up keys use changeState(2, 36) and a fresh up press alone enters
                        // state 17; both still reach the slope check below, which can override
                        // them.
                        if (!Entity.pressA && !Entity.pressB && !Entity.pressUp) {
                            if (Entity.holdUp) {
                                self.setState(17);
                            }
                        } else {
                            self.getTableIndex(2, 36);
                        }
                        if (!self.isOnSlope()) {
                            if (Actor.isCrawlLevel(self.groundFlags)) {
                                self.setPosY(Actor.alignToTile(self.bounds[3] + 5120 - 256));
                                self.alignToTerrain(0);
                            }
                            if (!self.isOnSlope()) {
                                if (self.rewriteStackOps()) {
                                    self.getTableIndex(2, 63);
                                    return;
                                }
                                self.getTableIndex(2, 61);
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
                            if (self.rewriteStackOps()) {
                                self.getTableIndex(2, 63);
                                return;
                            }
                            self.getTableIndex(2, 61);
                            return;
                        }
                        // The body runs only if no ladder is taken and, in state 22,
                        // incrementTally returns false.
                        if (!self.tryClimbLadder() && (self.state != 22 || !self.incrementTally())) {
                            if (self.state == 19 && Entity.holdDown && self.hasAttribute(64)) {
                                self.getTableIndex(10, 208);
                                return;
                            }
                            // Covers calls without a usable up key; states 21 and 22 skip it once
                            // grounded and take the up-key branch below.
                            if (!Entity.pressUp && (!Entity.pressA && !Entity.pressB || self.flagH)
                                    && (self.state != 22 && self.state != 21 || !self.isAnimationDone())) {
                                if (Entity.tapC) {
                                    if (self.facingLeft) {
                                        // With facingLeft, attack enters 85 only on animFrame 2
                                        // and when the tile under the front bottom hitbox corner
                                        // is not type 28; hitbox[0] is used when isActive is true
                                        // and hitbox[2] otherwise.
                                        if (self.animFrame == 2 && (self.isActive() && Util.getTileAtFixed(self.hitBounds[0], Actor.bottomY(self.hitBounds)) != 28
                                                || self.isInactive() && Util.getTileAtFixed(self.hitBounds[2], Actor.bottomY(self.hitBounds)) != 28)) {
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
                                        self.setPathTo(self.tileCol, 65);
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
                                        if (self.clearChild() && !self.hasAttribute(128)) {
                                            if (self.applyAction(8) != 8) {
                                                self.setState(66);
                                            }
                                        } else if (self.animFrame == 0) {
                                            self.setState(65);
                                        }
                                    }
                                } else if (!self.tryFire(false)) {
                                    if (!Entity.pressAlt && !Entity.pressJump && !Entity.holdC && !Entity.holdD) {
                                        // A down press with no horizontal or run key enters
                                        // changeState(4, 150) only when the tiles 256 below both
                                        // bottom corners, bounds[0] and bounds[2], are type 24.
                                        if (Entity.holdDown) {
                                            int tileA = Util.getTileAtFixed(self.bounds[0], self.bounds[3] + 256);
                                            int tileB = Util.getTileAtFixed(self.bounds[2], self.bounds[3] + 256);
                                            if (tileA == 24 && tileB == 24) {
                                                self.getTableIndex(4, 150);
                                            }
                                        }
                                    } else if (!Entity.releaseA && !Entity.releaseB && !Entity.holdC && !Entity.holdD || self.canAttack) {
                                        if (self.state != 21 && self.state != 22) {
                                            self.setState(20);
                                        }
                                    } else {
                                        self.setState(21);
                                    }
                                }
                            } else if (!self.hasAttribute(128)) {
                                if (self.clearChild()) {
                                    if (!Entity.pressA && !Entity.pressB || self.flagH) {
                                        if ((self.counter & 65535) == 65) {
                                            self.setState(66);
                                        } else {
                                            self.setState(24);
                                        }
                                    } else {
                                        self.getTableIndex(1, 42);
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
                            if (self.state == 20 && (!Entity.pressAlt || !self.isInactive()) && (!Entity.pressJump || !self.isActive())) {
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
                        if (self.tileRow == self.tile.getAFrameCount(self.tileCol) - 1) {
                            self.setDepth(160);
                            return;
                        }
                        return;
                    case 65: {
                        self.selectAnimationTarget();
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
                            if (Entity.tapC) {
                                self.setPathTo(self.tileCol, 68);
                            }
                        }
                        self.selectAnimationTarget();
                        return;
                    }
                    case 67:
                    case 68:
                    case 69:
                        self.updateOffset();
                        if (Entity.tapC) {
                            self.flagA2 = true;
                        }
                        // Once grounded, a latched attack advances the combo unless
                        // applyAction(65536) fully matches, which switches to getAnimation
                        // instead; without a latch the state returns to 0.
                        if (self.isAnimationDone()) {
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
                                    self.setState(self.selectAnimation());
                                }
                            } else {
                                self.setState(0);
                            }
                        }
                        // State 69 on the ground ends the combo: counter gets a fixed value and
                        // the state returns to 0.
                        if (self.isAnimationDone() && self.state == 69) {
                            self.counter = -86065491;
                            self.setState(0);
                            return;
                        }
                        // Bit 1 diverts to state 93 and is set again after setState; a
                        // triggerNearby result of 2015 clears it.
                        if (self.hasAttribute(1)) {
                            self.setState(93);
                            self.clearAttribute(1);
                            return;
                        }
                        if (self.selectAnimationTarget() == 2015) {
                            self.setAttribute(1);
                            return;
                        }
                        return;
                    case 70:
                    case 71:
                    case 72:
                        // Offsets are updated only while children[0] exists and its type is not
                        // 26.
                        if (self.links[0] != null && self.links[0].type != 26) {
                            self.updateOffset();
                        }
                        // slotA is claimed with mode 1 on every call; the child gets 2001 with 94
                        // on each call where the slot is not busy and its bounds pass rangeCheck.
                        self.loadFrameBounds(Entity.slotA, 1);
                        if (!Entity.isZeroRect(Entity.slotA) && Entity.overlaps(((Actor) self.links[0]).bounds, Entity.slotA)) {
                            self.links[0].sendTo(2001, 94, self);
                            return;
                        }
                        return;
                    case 73:
                        self.loadFrameBounds(Entity.slotA, 1);
                        // States 73 and 74 both wait for slotA, call Actor.lockCamera and send
                        // 5001 to the child; 73 passes 32 plus Util.cursorPos and 74 the child's
                        // getMaxHealth.
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            Actor.lockCamera();
                            if (self.links[0] != null) {
                                self.links[0].sendTo(5001, 32 + Util.cursorPos, self);
                                return;
                            }
                        }
                        return;
                    case 74:
                        self.loadFrameBounds(Entity.slotA, 1);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            Actor.lockCamera();
                            if (self.links[0] != null) {
                                self.links[0].sendTo(5001, self.links[0].getMaxHealth(), self);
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
                        if (Entity.tapB) {
                            self.addStatus(8);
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
                            self.links[0].sendTo(2005, 0, self);
                            self.links[0] = null;
                            return;
                        }
                        return;
                    case 88:
                        self.clampAllVelocity();
                        if (self.phase == 6) {
                            self.links[0].sendTo(2005, 0, self);
                            self.links[0] = null;
                        }
                        // After that, state 88 waits on slotA with mode 2 and then sends 5004 to
                        // sceneActor; states 92 and 97 repeat this wait.
                        self.loadFrameBounds(Entity.slotA, 2);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            Entity.startMarker.sendTo(5004, 0, self);
                            return;
                        }
                        return;
                    case 90:
                        // keyAttack selects 92 when the child has bit 512 and 91 otherwise; both
                        // send 2013 to the child at phase 6.
                        if (Entity.tapC) {
                            if (self.links[0].hasAttribute(512)) {
                                self.setState(92);
                                return;
                            }
                            self.setState(91);
                            return;
                        }
                        return;
                    case 91:
                        if (self.phase == 6) {
                            self.links[0].sendTo(2013, 0, self);
                            self.links[0] = null;
                            return;
                        }
                        return;
                    case 92:
                        if (self.phase == 6) {
                            self.links[0].sendTo(2013, 0, self);
                            self.links[0] = null;
                        }
                        self.loadFrameBounds(Entity.slotA, 2);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            Entity.startMarker.sendTo(5004, 0, self);
                            return;
                        }
                        return;
                    case 93:
                        // State 93 leaves with changeState(2, 61) off a slope and enters 94 on any
                        // down key.
                        if (!self.isOnSlope()) {
                            self.getTableIndex(2, 61);
                            return;
                        }
                        if (!Entity.pressDown && !Entity.pressC && !Entity.pressD) {
                            return;
                        }
                        self.setState(94);
                        return;
                    case 94:
                        // stats[47] grows by Util.health on each call in state 94; releasing down
                        // moves to 95.
                        self.params[47] += Util.health;
                        if (!Entity.pressDown) {
                            self.setState(95);
                            return;
                        }
                        if (self.params[47] <= 200) {
                            return;
                        } else {
                            return;
                        }
                    case 96:
                        // State 96 waits until grounded, then selects 94 with a down key held and
                        // 0 otherwise.
                        if (self.isAnimationDone()) {
                            if (!Entity.pressDown && !Entity.pressC && !Entity.pressD) {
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
                        if (self.tileCol == 201) {
                            self.attackDone = true;
                        }
                        self.loadFrameBounds(Entity.slotA, 2);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            Entity.startMarker.sendTo(5004, 0, self);
                            return;
                        }
                        return;
                    case 98:
                        if (self.getTarget() != null) {
                            // The child's animId maps to a target index by integer division:
                            // animIds 40 to 42 give 0 and 46 gives 2.
                            int i = (self.getTarget().tileCol - 40) / 3;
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
                            if (!Util.dialogOpen) {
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
                        // State 99 waits on slotB with mode 2, then calls Util.resetGame; the
                        // state itself is not changed here.
                        self.loadFrameBounds(Entity.slotB, 2);
                        if (!Entity.isZeroRect(Entity.slotB)) {
                            Util.resetGame();
                        }
                        return;
                    case 100:
                    case 101:
                        // attackDone is set on every call in 100 and 101. Animation 115, once
                        // grounded, calls settle and changeState(1, 0), or changeState(1, 102)
                        // when a horizontal key is held.
                        self.attackDone = true;
                        if (self.tileCol == 115 && self.isAnimationDone()) {
                            if (!Entity.pressAlt && !Entity.pressJump) {
                                self.snapToGround(true, false);
                                self.getTableIndex(1, 0);
                                return;
                            }
                            self.getTableIndex(1, 102);
                            return;
                        }
                        return;
                    case 103:
                        // State 103 only realigns the offset off a slope on water-level ground and
                        // never changes kind here.
                        if (!self.isOnSlope() && Actor.isCrawlLevel(self.groundFlags)) {
                            self.setPosY(Actor.alignToTile(self.bounds[3] + 5120 - 256));
                            self.alignToTerrain(0);
                            return;
                        }
                        return;
                    case 110:
                        if (self.getTarget() != null) {
                            // The prompted key pressed moves to 111. Otherwise any other key
                            // (Util.hasActiveFlags) or the slow-motion countdown (ammo) at or
                            // below 0 finishes the child and sends 2010 with 64 to this
                            // actor, passing children[0] as the third argument, before clearing
                            // it.
                            if (Entity.isTargetDead((self.getTarget().tileCol - 40) / 3)) {
                                Util.resetTimer();
                                self.dismissChild();
                                self.setState(111);
                                return;
                            }
                            if (Util.hasActiveFlags() || Util.ammo <= 0) {
                                self.finishChild();
                                Util.resetTimer();
                                self.sendTo(2010, 64, self.links[0]);
                                self.links[0] = null;
                            }
                            return;
                        }
                        Util.resetTimer();
                        self.finishChild();
                        self.sendTo(2010, 64, self.links[0]);
                        self.links[0] = null;
                        return;
                    case 111:
                        // State 111 waits on slotA with mode 1, then sends 2001 with -1 to the
                        // child on each call the slot is free.
                        self.loadFrameBounds(Entity.slotA, 1);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            self.links[0].sendTo(2001, -1, self);
                            return;
                        }
                        return;
                    case 112:
                        if (self.getTarget() != null) {
                            if (Entity.isTargetDead((self.getTarget().tileCol - 40) / 3)) {
                                Util.resetTimer();
                                self.dismissChild();
                                // The addition happens before the shift, so offsets 100 and 20
                                // give 120 << 8 = 30720; with isActive and posX 15360 the gap is
                                // 15360, under 20480, and the state becomes 115. A wider gap sends
                                // 2003 to cachedSprite and enters 114.
                                if (self.isActive() && (Actor.cachedSprite.data[2] + Actor.cachedSprite.data[10] << 8) - self.posX < 20480
                                        || self.isInactive() && self.posX - (Actor.cachedSprite.data[2] + Actor.cachedSprite.data[9] << 8) < 20480) {
                                    self.setState(115);
                                    return;
                                }
                                Actor.cachedSprite.sendTo(2003, -1, self);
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
                        Actor.cachedSprite.loadFrameBounds(Entity.slotA, 1);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            self.setState(11);
                            return;
                        }
                        return;
                    case 114:
                        self.loadFrameBounds(Entity.slotA, 1);
                        if (!Entity.isZeroRect(Entity.slotA)) {
                            // 2002 is sent on each call while the slot is free, and settle runs
                            // once grounded, without a state change.
                            Actor.cachedSprite.sendTo(2002, -1, self);
                        }
                        if (self.isAnimationDone()) {
                            self.snapToGround(true, false);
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
                        if (self.rewriteStackOps()) {
                            self.getTableIndex(2, 63);
                            return;
                        }
                        self.getTableIndex(2, 61);
                        return;
                    }
                    if (Entity.pressDown && (self.triggerNearby() || anyEntityActive()) && !self.facingLeft) {
                        self.setState(94);
                        return;
                    }
                    // leftHeld is the up diagonal that matches isActive and rightHeld the opposite
                    // one; both are ignored while flagH is set or anyEntityActive returns true.
                    int leftHeld = !self.flagH && (Entity.pressA && self.isActive() || Entity.pressB && self.isInactive()) && !anyEntityActive() ? 1 : 0;
                    int rightHeld = !self.flagH && (Entity.pressB && self.isActive() || Entity.pressA && self.isInactive()) && !anyEntityActive() ? 1 : 0;
                    // moveOut holds when leftHeld is set and either clampToCamera fails or no
                    // target is nearby.
                    int moveOut = (leftHeld != 0 && !self.clampToCamera()) || (leftHeld != 0 && self.clampToCamera() && !self.triggerNearby()) ? 1 : 0;
                    int turnFlag = 0;
                    // rightHeld counts as a turn when clampToCamera fails, or when hasNearbyTarget
                    // finds nothing on the flipped side; the second toggleFlag restores the flag.
                    if (rightHeld != 0 && !self.clampToCamera()) {
                        turnFlag = 1;
                    } else if (rightHeld != 0 && self.clampToCamera()) {
                        // Check for a target while temporarily flipped
                        Player2 other = self;
                        self.toggleFlag();
                        boolean hadTarget = other.triggerNearby();
                        other.toggleFlag();
                        if (!hadTarget) turnFlag = 1;
                    }
                    if (moveOut == 0 && turnFlag == 0) {
                        // Plain up picks, in order: nothing under event 64, changeState(7, 193)
                        // with clampVelocity and no event 1024, (1, 37) with bit 16384 or 32768,
                        // (1, 51) with bit 16 and no clampToCamera, (10, 106) under event 8192,
                        // and (1, 41) otherwise.
                        if (Entity.pressUp && !self.flagH) {
                            if (!self.handleEvent(64)) {
                                if (self.clampVelocity() && !self.handleEvent(1024)) {
                                    self.getTableIndex(7, 193);
                                } else if (!self.hasAttribute(16384) && !self.hasAttribute(32768)) {
                                    if (self.hasAttribute(16) && !self.clampToCamera()) {
                                        self.getTableIndex(1, 51);
                                    } else if (self.handleEvent(8192)) {
                                        self.getTableIndex(10, 106);
                                    } else {
                                        self.getTableIndex(1, 41);
                                    }
                                } else {
                                    self.getTableIndex(1, 37);
                                }
                            }
                        } else if (Entity.tapC) {
                            if (self.applyAction(1114123) == 65536) {
                                self.setState(self.selectAnimation());
                            }
                        } else if (!self.tryFire(false)) {
                            if (Entity.pressAlt) {
                                self.setState(1);
                            } else if (Entity.pressJump) {
                                self.setState(1);
                            } else if (Entity.holdDown) {
                                // A down press gives changeState(1, 51) under bit 16 without
                                // clampToCamera; otherwise (4, 150) when leftTileType and both
                                // tiles below the bottom corners are 24, and state 23 in every
                                // other case.
                                if (self.hasAttribute(16) && !self.clampToCamera()
                                        && (!current.hasAttribute(131072) || !self.clampToCamera())) {
                                    self.getTableIndex(1, 51);
                                } else if (self.leftTileType == 24) {
                                    int tileA = Util.getTileAtFixed(self.bounds[0], self.bounds[3] + 256);
                                    int tileB = Util.getTileAtFixed(self.bounds[2], self.bounds[3] + 256);
                                    if (tileA == 24 && tileB == 24) {
                                        self.getTableIndex(4, 150);
                                    } else {
                                        self.setState(23);
                                    }
                                } else {
                                    self.setState(23);
                                }
                            } else if (Entity.holdC || Entity.holdD) {
                                self.setState(22);
                            }
                        }
                    } else if (!self.hasAttribute(16384) && !self.hasAttribute(32768)) {
                        self.getTableIndex(1, 42);
                    } else {
                        self.getTableIndex(1, 37);
                    }
                    // Reached by every idle path that did not return earlier, including when no
                    // key matched.
                    self.spawnEffect();
                    return;
                }
                self.getTableIndex(7, 193);
                return;
            }
            case 2:
                // After updateFalling, a call with no landing outside state 58 tries a ladder;
                // otherwise the switch simply ends.
                this.updateMovementStates();
                if (!this.handleLanding() && this.state != 58) {
                    this.tryClimbLadder();
                    return;
                }
                break;
            case 3: {
                Player2 self = this;
                switch (this.state) {
                    case 156:
                        // State 156 moves to 157 once tryDropThroughGap fails.
                        if (!self.tryDropThroughGap()) {
                            self.setState(157);
                            return;
                        }
                        break;
                    case 157:
                        // In 157 an up or down press returns to 156 with bit 65536 set again when
                        // that bit is present, or else clears bit 8 and calls changeState(2, 61).
                        if (!Entity.holdDown && !Entity.holdUp) {
                            break;
                        }
                        if (self.hasAttribute(65536)) {
                            self.setState(156);
                            self.clearAttribute(65536);
                            return;
                        }
                        self.setAttribute(8);
                        self.getTableIndex(2, 61);
                        return;
                    case 158:
                        // Without a ladder or ledge the kind changes to 2; on a ledge, releasing
                        // the key toward the isActive side, or windowY at 0 or above, moves to
                        // 159.
                        if (!self.tryClimbLadder()) {
                            if (!self.isBlockedAhead()) {
                                self.getTableIndex(2, 61);
                                return;
                            }
                            if ((self.isActive() ? !Entity.holdLeft && !Entity.pressJump : !Entity.holdRight && !Entity.pressAlt)
                                    || self.stepY >= 0) {
                                self.setState(159);
                                return;
                            }
                        }
                        break;
                    case 159:
                    case 164:
                        if (!self.isBlockedAhead()) {
                            self.getTableIndex(2, 61);
                            return;
                        }
                        // Touching a wall calls settleToFloor and changeState(1, 15); otherwise 159
                        // and 164 fall through into 165.
                        if (self.touchesWallLeft() || self.touchesWallRight()) {
                            self.settleToFloor();
                            self.getTableIndex(1, 15);
                            return;
                        }
                    case 165:
                        // attackDone is set on every call in 159, 164 and 165. Any action key, or
                        // a key away from the isActive side, leaves: 165 goes to 161 and the
                        // others to 160.
                        self.attackDone = true;
                        if (Entity.pressUp || Entity.pressDown || Entity.tapC || Entity.tapB
                                || self.isActive() && (Entity.pressB || Entity.holdRight)
                                || self.isInactive() && (Entity.pressA || Entity.holdLeft)) {
                            if (self.state == 165) {
                                self.setState(161);
                                return;
                            }
                            self.setState(160);
                            return;
                        }
                        break;
                    case 169:
                        if (Entity.tapC) {
                            self.applyAction(32);
                            return;
                        }
                        // Unless alert 2097152 is present, up or a key toward the isActive side
                        // leads to changeState(1, 100), first adding flag 2 when the low 16 bits
                        // of the previous state (flags) are 101.
                        if (!self.alertNearby(2097152) && (Entity.pressUp || self.isActive() && (Entity.holdLeft || Entity.pressA)
                                || self.isInactive() && (Entity.holdRight || Entity.pressB))) {
                            if ((self.flags & 65535) == 101) {
                                self.addStatus(2);
                            }
                            self.getTableIndex(1, 100);
                            return;
                        }
                        if (Entity.holdDown) {
                            // A down press moves to the hitbox centre on the bottom edge before
                            // changeState(2, 61).
                            self.setPos(Actor.centerXOf(self.hitBounds), self.bounds[3]);
                            self.getTableIndex(2, 61);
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
                        if (Entity.holdDown) {
                            self.getTableIndex(2, 61);
                        } else if (Entity.pressUp && !self.alertNearby(2048)) {
                            self.setState(149);
                        } else if (Entity.holdLeft || Entity.pressJump || Entity.holdRight || Entity.pressAlt) {
                            self.setState(148);
                        }
                        // slideOnTerrain and computeDepth test 5504 sideways and 2560 up, that is 21.5
                        // and 10 units in << 8 terms.
                        if (Entity.pressA && self.slideOnTerrain(-5504, -2560)) {
                            self.setActive();
                            self.setState(151);
                            Util.playSound(7);
                            return;
                        }
                        if (Entity.pressB && self.computeDepth(5504, -2560)) {
                            self.setInactive();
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
                            self.getTableIndex(7, 193);
                            return;
                        }
                        // On the rope x shifts by 1536 (6 << 8) on every call before the key
                        // checks; left starts action 61 facing left, right action 62 facing right,
                        // and no key returns to 147.
                        self.offsetX(1536, 0);
                        if (!Entity.holdLeft && !Entity.pressJump) {
                            if (!Entity.holdRight && !Entity.pressAlt) {
                                self.setState(147);
                                break;
                            }
                            self.setInactive();
                            self.setAnimation(62, -1);
                            return;
                        }
                        self.setActive();
                        self.setAnimation(61, -1);
                        return;
                    default:
                        break;
                }
                return;
            }
            case 5:
                this.handleLedgeStates();
                return;
            case 6:
                this.simplifyCompare();
                return;
            case 7:
                this.simplifyStore();
                return;
            case 8:
                this.simplifyArray();
                return;
            case 9:
                this.handleStateInput();
                return;
            case 10:
                this.updateTargeting();
                return;
            case 11:
                this.simplifyConditional();
                return;
            case 12: {
                Actor actor = this;
                switch (this.state) {
                    case 27:
                        // In state 27 an up press moves to 28 and a held up or up-right moves to
                        // 29; 28 returns to 27 once the press ends.
                        if (Entity.holdUp) {
                            actor.setState(28);
                            return;
                        }
                        if (!Entity.pressUp && !Entity.pressB) {
                            break;
                        }
                        actor.setState(29);
                        return;
                    case 28:
                        if (!Entity.holdUp) {
                            actor.setState(27);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 13:
                this.updateBossMotion();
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
                        if (!Entity.overlapsCamera(((Actor) entity).hitBounds)) {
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
    static Player context;

    /**
     * Applies per-tick physics and transitions for airborne states. The free-fall test comes
     * first, so every state below assumes some solid point was found around the body. Most
     * branches return or break right after changing state, so one call makes at most one main
     * transition.
     */
    private void updateMovementStates() {
        Actor actor = this;
        // Net tiles all around the body: switch to net climbing (kind 6, state 188).
        if ((Actor.isFree(Util.getTileAtFixed(bounds[2], actor.getCenterY())) && Actor.isFree(Util.getTileAtFixed(actor.bounds[0], actor.getCenterY())) && Actor.isFree(Util.getTileAtFixed(actor.getCenterX(), actor.getCenterY()))
                && Actor.isFree(Util.getTileAtFixed(actor.getCenterX(), actor.bounds[1])) && Actor.isFree(Util.getTileAtFixed(actor.getCenterX(), actor.bounds[3])) ? 1 : 0) != 0) {
            getTableIndex(6, 188);
            return;
        }
        // The cases fall through on purpose. 32 and 33 run into the animation-end check, that runs
        // into the wall check, and that runs into the shared airborne block. An earlier group
        // always adds its own checks before the later, shared ones.
        switch (state) {
            case 30:
                if (stepY > 0) {
                    setState(31);
                }
                break;
            case 32:
            case 33:
                // Horizontal speed is forced to 1920 (7.5 whole units) only while the state timer
                // runs and the actor is already moving sideways. A standing jump keeps zero speed.
                if (phase != 0 && stepX != 0) {
                    moveFacing(1920, stepY);
                }
            case 34:
            case 35:
            case 36:
            case 38:
            case 166:
                // The end of the animation or reaching the ground (stepY not negative)
                // picks the follow-on state: 36 goes to 168, 38 goes to 39, and every other state
                // in this group goes to 167.
                if (isAnimationDone() || stepY >= 0) {
                    if (state == 36) {
                        setState(168);
                    } else if (state == 38) {
                        setState(39);
                    } else {
                        setState(167);
                    }
                }
            case 40:
            case 47:
            case 64:
            case 167:
                // Wall contact stops processing for these states and for all states that fall into
                // this case, so no grab or landing is tried while touching a wall.
                if (hasHazardBelow()) {
                    break;
                }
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
                // A grab starts when status 512 is set this frame or was set last frame, status
                // 1024 was not, and canGrab agrees (the same test as the idle ladder check). State 35 can never grab, even though it reaches this check.
                if ((alertNearby(512) || handleEvent(512)) && !handleEvent(1024) && state != 35 && clampVelocity()) {
                    getTableIndex(7, 193);
                    return;
                }
                if ((state == 175 || state == 172 || state == 146) && stepY > 0) {
                    setAnimation(87, -1);
                }
                if ((state == 61 || state == 59 || state == 45) && state != 105) {
                    applyAction(68);
                }
                if ((state == 179 || state == 172 || state == 146) && stepY >= 0) {
                    setAnimation(66, -1);
                }
                // The block runs for any state outside the listed ones. Listed states run it only
                // when there is no edge contact, so touching an edge skips landing and climbing
                // for them.
                if (state != 175 && state != 184 && state != 179 && state != 61 && state != 153 && state != 118 && state != 172 && state != 146
                        && state != 166 || !hasSpecialAt()) {
                    // For these states (61 only during its first 4 timer ticks), wall contact
                    // combined with Actor.isReady returning false ends the tick before any landing
                    // check.
                    if ((state == 170 || state == 167 || state == 172 || state == 175 || state == 146 || state == 61 && phase < 4) && hasHazardBelow()) {
                        if (!Actor.isReady()) {
                            break;
                        }
                    }
                    if (state == 45 || state == 179 || state == 61) {
                        Player2 self = this;
                        int i;
                        // Landing on the partner.
                        if (Entity.currentActor != null && Entity.currentActor.state != 3 && Entity.containsPoint(self.posX, self.posY, Entity.currentActor.bounds)) {
                            if (Entity.currentActor.isInactive()) {
                                self.setInactive();
                            } else {
                                self.setActive();
                            }
                            self.removeFlag(8);
                            // Partner flag 1 chooses between riding states 126 and 127, which
                            // applyStateActions sets up.
                            if (Entity.currentActor.hasFlag(1)) {
                                self.getTableIndex(9, 126);
                            } else {
                                self.getTableIndex(9, 127);
                            }
                            // i records whether the actor attached to the partner, so the landing
                            // logic below is skipped on that tick.
                            i = 1;
                        } else {
                            i = 0;
                        }
                        if (i != 0) {
                            break;
                        }
                    }
                    // Fall speed is capped at 6144 (24 whole units per tick). The vertical
                    // component of the motion is then zeroed so the cap holds.
                    if (stepY >= 6144) {
                        stepY = 6144;
                        setAcceleration(this.accelX, 0);
                    }
                    // Landing needs floor or platform support, no queued state, and status 262144
                    // not set that tick.
                    if (((!isOnSlope() && !onPlatform() ? 0 : 1) != 0 && !isHanging() && !alertNearby(262144) ? 1 : 0) != 0) {
                        if (handleEvent(4096)) {
                            Util.playSound(21);
                        }
                        snapToGround(false, true);
                        if (state == 31) {
                            getTableIndex(12, 27);
                        } else if (hasFlag(67108864)) {
                            getTableIndex(1, 13);
                        } else if (state == 105) {
                            getTableIndex(1, 89);
                        } else if (state != 40 && !hasFlag(256)) {
                            // A soft landing (stepY below 6144) with a direction held and
                            // flag 33554432 clear goes to running state 103. Flag 128 picks
                            // whether animation 67 then continues to 20 or to 1.
                            if (stepY < 6144 && (Entity.holdLeft || Entity.holdRight) && !hasFlag(33554432)) {
                                getTableIndex(1, 103);
                                if (hasFlag(128)) {
                                    setPathTo(67, 20);
                                } else {
                                    setPathTo(67, 1);
                                }
                            } else {
                                getTableIndex(1, 15);
                            }
                        } else {
                            getTableIndex(1, 18);
                        }
                        // A long fall from these states ends in a hard landing.
                        if (((flags & 0xffff) != 61 && (flags & 0xffff) != 153 ? 0 : 1) != 0 && posY - params[27] > 76544) {
                            getTableIndex(14, 231);
                            return;
                        }
                        // The landing height is the new mark. The hard-landing check compares posY
                        // against it on a later landing: a mark of 25600 makes a later landing
                        // from 61 or 153 hard only when posY exceeds 25600 + 76544 = 102144.
                        params[27] = posY;
                        return;
                    }
                    // Only the low 16 bits of previousState hold the state number compared here.
                    // Climbing (3, 164) is refused right after states 163, 159 or 164, which stops
                    // an immediate re-grab, and it also needs a positive stepY.
                    if (isBlockedAhead() && (flags & 0xffff) != 163 && (flags & 0xffff) != 159 && (flags & 0xffff) != 164 && stepY > 0) {
                        getTableIndex(3, 164);
                    }
                    // Falling state 61 catches a hangable spot. Flag 65536 chooses hang state 157
                    // over 156.
                    if (state == 61 && canDescendPit()) {
                        if (hasFlag(65536)) {
                            getTableIndex(3, 157);
                            return;
                        }
                        getTableIndex(3, 156);
                        return;
                    }
                }
                break;
            case 44:
                {
                    Entity entity = this;
                    int currentFrame = tileRow;
                    int i = 0;
                    // Frames past the end of the speed table give zero speed instead of an index
                    // error.
                    if (currentFrame < operandSizes.length) {
                        i = operandSizes[currentFrame];
                    }
                    if (entity.isActive()) {
                        i = -i;
                    }
                    // Speed is shifted into 8-bit fixed point and signed by facing. For example,
                    // frame 3 reads 8, facing left gives -8, and velocityX becomes -2048.
                    entity.stepX = i << 8;
                    return;
                }
            case 58:
                {
                    // Fall speed in state 58 is capped at 9216, a looser cap than the general
                    // airborne one.
                    if (stepY >= 9216) {
                        stepY = 9216;
                        setAcceleration(this.accelX, 0);
                    }
                    applyInput();
                    Entity entity = this;
                    // statusText[19] changes by statusText[24] each tick but never goes below
                    // statusText[14]. State 120 sets [14] to the actor's own y in whole units when
                    // it grabs.
                    params[19] += entity.params[24];
                    if (entity.params[19] <= entity.params[14]) {
                        entity.params[19] = entity.params[14];
                    }
                    // For the first ticks (timer 5 or less) the landing check is skipped, so the
                    // state cannot end the moment it starts on the ground.
                    if (phase <= 5) {
                        attackDone = true;
                        return;
                    }
                    if ((!isOnSlope() && !onPlatform() ? 0 : 1) != 0) {
                        getTableIndex(1, 16);
                        snapToGround(false, true);
                    }
                    return;
                }
            case 62:
                // State 62 only clamps fall speed at 768. It returns when the clamp applies and
                // breaks otherwise, and both paths end the method.
                if (stepY >= 768) {
                    stepY = 768;
                    setAcceleration(this.accelX, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a state's animation, velocity, flags, links and effects. playThenSet and
     * playThenChange chain to the given follow-on state once the animation plays, and setAnimation
     * with -1 keeps the state as it is.
     */
    private void applyStateActions() {
        switch (state) {
            case 37:
                removeFlag(8);
                // Toggle flag 1024.
                if (hasFlag(1024)) {
                    removeFlag(1024);
                } else {
                    addFlag(1024);
                }
                // The animation is picked after the toggle: flag 1024 now set plays 100, now clear
                // plays 97, and both go on to state 38.
                applyAction(hasFlag(1024) ? 100 : 97, 2, 38);
                return;
            case 46:
                clearAllVelocity();
                applyAction(230, 2, 47);
                // break here ends the method just as return does, because nothing follows the
                // switch.
                break;
            case 48:
                setAnimation(132, -1);
                return;
            case 49:
                setPathTo(199, 50);
                return;
            case 50:
                setAnimation(200, -1);
                return;
            case 52:
                setPathTo(27, 53);
                clearAllVelocity();
                Util.playSound(7);
                return;
            case 53:
                setAnimation(28, -1);
                return;
            case 54:
                clearAllVelocity();
                setAnimation(302, -1);
                return;
            case 55:
            case 56:
                {
                    // 56 plays 306 and moves to 57. 55 plays 307 and moves back to 54. Both play
                    // sound 21 and spawn the same effect.
                    if (state == 56) {
                        setPathTo(306, 57);
                    } else {
                        setPathTo(307, 54);
                    }
                    Util.playSound(21);
                    spawnAt(14, 8, 48);
                    return;
                }
            case 57:
                setAnimation(305, -1);
                return;
            case 76:
                startAnimation(199);
                return;
            case 116:
                clearAllVelocity();
                setAnimation(12, -1);
                return;
            case 117:
                applyAction(12, 2, 118);
                return;
            case 119:
                clearAllVelocity();
                setAnimation(30, -1);
                attackDone = true;
                return;
            case 120:
                {
                    clearAllVelocity();
                    // Event 2016 goes to the linked actor before its geometry is recorded, then
                    // advanceAnimation runs after the recording.
                    links[0].sendTo(2016, -1, this);
                    startAnimation(124);
                    Entity entity = this;
                    Actor actor = (Actor) links[0];
                    // Records the target's centre x and top ([6], [7]), the start point ([4] =
                    // target x, [5] = own y), the value 20 in [10], and the actor's own position
                    // ([13], [14]), all shifted down by 8 to whole units.
                    entity.params[6] = actor.getCenterX() >> 8;
                    entity.params[7] = actor.bounds[1] >> 8;
                    entity.params[4] = entity.params[6];
                    entity.params[5] = entity.posY >> 8;
                    entity.params[10] = 20;
                    entity.params[13] = entity.posX >> 8;
                    entity.params[14] = entity.posY >> 8;
                    advanceAnimation();
                    Util.playSound(27);
                    return;
                }
            case 121:
                applyAction(125, 2, 58);
                return;
            case 122:
                clearAllVelocity();
                setPathTo(16, 123);
                return;
            case 123:
                setAnimation(70, -1);
                return;
            case 124:
                clearAllVelocity();
                setAnimation(53, -1);
                links[0].sendTo(2008, 0, this);
                return;
            case 125:
                startAnimation(54);
                return;
            case 126:
                attackDone = true;
                setAnimation(12, -1);
                // Riding state 126 attaches first, then copies the partner's velocity and aligns
                // to the partner's top centre, so it starts moving with the partner on the same
                // tick.
                attachTo(Entity.currentActor);
                clearAllVelocity();
                setVelocity(Entity.currentActor.stepX, Entity.currentActor.stepY);
                setPos(Entity.currentActor.getCenterX(), Entity.currentActor.bounds[1]);
                return;
            case 127:
                clearAllVelocity();
                // Velocity is copied only when it differs from the partner's. The alignment is to
                // the partner's centre, not to its top as in 126.
                if (Entity.currentActor.stepX != stepX || Entity.currentActor.stepY != stepY) {
                    moveFacing(Entity.currentActor.stepX, Entity.currentActor.stepY);
                }
                setDepth(180);
                setAnimation(12, -1);
                setPos(Entity.currentActor.getCenterX(), Entity.currentActor.getCenterY());
                attachTo(Entity.currentActor);
                // Coming back from state 129 skips the effect and sound. The effect is created
                // only on a fresh entry.
                if ((flags & 0xffff) != 129) {
                    Entity effect;
                    (effect = spawnAt(14, 6, 10)).params[2] = (short) (Entity.currentActor.posX >> 8);
                    effect.params[3] = (short) (Entity.currentActor.posY >> 8);
                    effect.posX = Entity.currentActor.posX;
                    effect.posY = Entity.currentActor.posY;
                    Util.playSound(35);
                    return;
                }
                break;
            case 128:
                clearAllVelocity();
                applyAction(133, 1, 0);
                Util.playSound(35);
                return;
            case 129:
                // Event 2018 is sent, link 0 is moved to this actor's x, and the state timer is set to
                // 200. Animation 179 then returns to state 127.
                links[0].sendTo(2018, 0, this);
                setPathTo(179, 127);
                links[0].setPosX(posX);
                timer = 200;
                return;
            case 130:
                clearAllVelocity();
                attackDone = true;
                setAnimation(172, -1);
                return;
            case 131:
                // Same toggle as state 37, with animation 177 when the flag ends up set and 176
                // when it ends up clear.
                if (hasFlag(1024)) {
                    removeFlag(1024);
                } else {
                    addFlag(1024);
                }
                startAnimation(hasFlag(1024) ? 177 : 176);
                return;
            case 132:
                startAnimation(178);
                return;
            case 133:
                startAnimation(173);
                return;
            case 134:
                startAnimation(174);
                return;
            case 135:
                startAnimation(198);
                return;
            case 136:
                clearAllVelocity();
                setPathTo(134, 137);
                return;
            case 137:
                setAnimation(143, -1);
                // Together with handleStateInput, this builds a chain: 137 finishes a sequence on
                // entry and steps to 138 each tick, and 138 steps its sequence toward 53 on entry.
                resetState3();
                return;
            case 138:
                onModeChange(138, 53);
                return;
            case 139:
                clearAllVelocity();
                setAnimation(95, -1);
                return;
            case 140:
                clearAllVelocity();
                setAnimation(193, -1);
                return;
            case 141:
                clearAllVelocity();
                setAnimation(79, -1);
                removeFlag(8);
                return;
            // States 142 and 143 need no setup.
            case 142:
                return;
            case 143:
                return;
            case 144:
                clearAllVelocity();
                setAnimation(194, -1);
                removeFlag(8);
                return;
            case 145:
                applyAction(195, 2, 146);
                return;
            default:
                break;
        }
    }

    /**
     * Reacts to the static Entity input flags for the current state. Most cases return right after
     * a transition, so only one transition happens per tick.
     */
    private void handleStateInput() {
        switch (state) {
            case 5:
                getTableIndex(1, 5);
                return;
            case 49:
            case 50:
                // This writes the shared static instance's position, not necessarily this actor's.
                current.posX = links[4].posX;
                current.posY = links[4].posY;
                return;
            case 52:
            case 53:
                // An action press either moves on to 136 (when animFrame is 1) or requests action
                // 2. With no press the attack resolves, once per tick.
                if (Entity.tapC) {
                    if (animFrame == 1) {
                        setState(136);
                    } else {
                        applyAction(2);
                    }
                } else {
                    selectAnimationTarget();
                }
                attackDone = true;
                return;
            case 54:
            case 57:
                // Losing the attachment drops the actor into state 62, the slow capped fall.
                if (getTarget() == null) {
                    getTableIndex(2, 62);
                    return;
                }
                // With no up, left or right press: down moves 54 to 56. Otherwise, with no
                // direction held, the idle animation plays. Holding a direction moves the actor at
                // ±768 (3 whole units per tick), and the animation depends on whether the held
                // side matches facing.
                if (!Entity.pressUp && !Entity.pressB && !Entity.pressA) {
                    if (Entity.pressDown && state != 57) {
                        setState(56);
                        return;
                    }
                    if (!Entity.holdLeft && !Entity.holdRight) {
                        if (state == 54) {
                            setAnimation(302, -1);
                            return;
                        }
                        setAnimation(305, -1);
                        return;
                    }
                    if (isActive()) {
                        if (Entity.holdLeft) {
                            setAnimation(state == 57 ? 324 : 303, -1);
                            stepX = -768;
                            return;
                        }
                        setAnimation(state == 57 ? 325 : 304, -1);
                        stepX = 768;
                        return;
                    }
                    if (Entity.holdRight) {
                        setAnimation(state == 57 ? 324 : 303, -1);
                        stepX = 768;
                        return;
                    }
                    setAnimation(state == 57 ? 325 : 303, -1);
                    stepX = -768;
                    return;
                }
                // In 54, a direction press turns the actor that way and starts airborne state 33,
                // which then gets the 1920 sideways speed.
                if (state == 54) {
                    if (Entity.pressA) {
                        setActive();
                    } else if (Entity.pressB) {
                        setInactive();
                    }
                    getTableIndex(2, 33);
                    return;
                }
                // In 57 the input history is scanned, and when entries 0 and 2 both measure under
                // 20 from entry 1 the actor enters 55, which plays back to 54.
                computeBounds(Entity.tmpRect, 9, 54);
                if (Util.getTileAtFixed(Entity.tmpRect[0], Entity.tmpRect[1]) < 20 && Util.getTileAtFixed(Entity.tmpRect[2], Entity.tmpRect[1]) < 20) {
                    setState(55);
                    return;
                }
                break;
            case 116:
                attackDone = true;
                if (Entity.pressA) {
                    setActive();
                    setState(117);
                    return;
                }
                if (Entity.pressB) {
                    setInactive();
                    setState(117);
                    return;
                }
                if (Entity.pressDown) {
                    getTableIndex(2, 61);
                    return;
                }
                if (Entity.tapC) {
                    Entity entity = this;
                    // links[0] is cleared first, so it stays null when no neighbour qualifies.
                    links[0] = null;
                    Actor candidate = null;
                    Entity other;
                    // Pick the last neighbour that is close enough horizontally.
                    for (int i = 0; (other = (Actor) Entity.actors[i]) != null; i++) {
                        // 25600 is 100 whole units. neighbors must end with a null entry, because
                        // the loop stops only there.
                        if (Math.abs(entity.posX - other.posX) < 25600) {
                            candidate = (Actor) other;
                        }
                    }
                    int i;
                    if (candidate != null) {
                        entity.links[0] = candidate;
                        i = 1;
                    } else {
                        i = 0;
                    }
                    if (i != 0) {
                        setState(120);
                        return;
                    }
                }
                break;
            case 119:
                attackDone = true;
                return;
            case 120:
                {
                    attackDone = true;
                    Player2 self = this;
                    applyInput();
                    // Because of short-circuiting, advanceAnimation runs only while flag 2 is set. The
                    // hand-off to 121 also waits for the animation to end and sends event 2004.
                    if ((self.hasFlag(2) && self.advanceAnimation() ? 1 : 0) != 0 && isAnimationDone()) {
                        links[0].sendTo(2004, 0, this);
                        setState(121);
                        return;
                    }
                    break;
                }
            case 121:
                attackDone = true;
                applyInput();
                return;
            case 122:
                return;
            case 123:
                // A tap or press opposite to facing turns the actor. Up, or a press in the
                // direction now faced, then starts state 41.
                if (isActive() && (Entity.pressAlt || Entity.pressB)) {
                    setInactive();
                } else if (isInactive() && (Entity.pressJump || Entity.pressA)) {
                    setActive();
                }
                if (!Entity.pressUp && (!isActive() || !Entity.pressA) && (!isInactive() || !Entity.pressB)) {
                    break;
                }
                getTableIndex(1, 41);
                return;
            case 124:
                attackDone = true;
                if (Entity.tapC) {
                    setState(125);
                    return;
                }
                break;
            case 125:
                attackDone = true;
                loadFrameBounds(Entity.slotA, 1);
                // Event 2009 is sent every tick while the buffered input is not released and a
                // link exists.
                if (links[0] != null && !Entity.isZeroRect(Entity.slotA)) {
                    links[0].sendTo(2009, 0, this);
                }
                // Once the animation ends, link flag 64 chooses falling state 59 over 61.
                if (isAnimationDone()) {
                    if (links[0].hasFlag(64)) {
                        getTableIndex(2, 59);
                        return;
                    }
                    getTableIndex(2, 61);
                    return;
                }
                break;
            case 126:
                attackDone = true;
                // Velocity is matched only when it differs from the partner's, so an unchanged
                // partner costs no call.
                if (Entity.currentActor.stepX == stepX && Entity.currentActor.stepY == stepY) {
                    break;
                }
                setVelocity(Entity.currentActor.stepX, Entity.currentActor.stepY);
                return;
            case 127:
                if (Entity.currentActor.stepX != stepX || Entity.currentActor.stepY != stepY) {
                    moveFacing(Entity.currentActor.stepX, Entity.currentActor.stepY);
                }
                if (Entity.tapC) {
                    applyAction(16);
                    return;
                }
                break;
            case 129:
                // From frame 6 onward the delay is reset to 180 every tick, so it cannot run out
                // while this state lasts.
                if (tileRow >= 6) {
                    setDepth(180);
                    return;
                }
                break;
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
                attackDone = true;
                return;
            case 137:
                onModeChange(137, 138);
                return;
            case 138:
                drawRotated(0);
                return;
            case 139:
                attackDone = true;
                if (isActive() && (Entity.pressAlt || Entity.pressB)) {
                    setInactive();
                } else if (isInactive() && (Entity.pressJump || Entity.pressA)) {
                    setActive();
                }
                // The special input (or a special press in the faced direction) acts only when
                // status 4 was not set last frame. links[2] flag 2 then picks state 42 over the toggle state
                // 37.
                if (!Entity.holdUp && (!isActive() || !Entity.holdA) && (!isInactive() || !Entity.holdB) || handleEvent(4)) {
                    break;
                }
                if (links[2].hasFlag(2)) {
                    getTableIndex(1, 42);
                    return;
                }
                setState(37);
                return;
            case 140:
                // Priority order: special first, then action, then down, and selectAnimationTarget when no
                // input arrives.
                if (!Entity.holdUp && (!isActive() || !Entity.holdA) && (!isInactive() || !Entity.holdB)) {
                    if (Entity.tapC) {
                        applyAction(2);
                        return;
                    }
                    if (Entity.pressDown) {
                        getTableIndex(2, 61);
                        return;
                    }
                    selectAnimationTarget();
                    return;
                }
                getTableIndex(1, 42);
                return;
            case 141:
                attackDone = true;
                if (isActive() && (Entity.pressAlt || Entity.pressB)) {
                    setInactive();
                } else if (isInactive() && (Entity.pressJump || Entity.pressA)) {
                    setActive();
                }
                // Up climbs to 172. A press in the faced direction jumps to 33. Down with neither
                // drops to 61.
                if (!Entity.pressUp && (!isActive() || !Entity.pressA) && (!isInactive() || !Entity.pressB)) {
                    if (Entity.pressDown) {
                        getTableIndex(2, 61);
                        return;
                    }
                    break;
                }
                Util.playSound(7);
                if (Entity.pressUp) {
                    getTableIndex(2, 172);
                    return;
                }
                getTableIndex(2, 33);
                return;
            case 144:
                attackDone = true;
                // This condition pairs facing right with left presses and facing left with right
                // presses, so it reacts to presses away from the faced side. Up leads to 145, and
                // any other qualifying press starts 166.
                if (!Entity.pressUp && (!isInactive() || !Entity.pressA) && (!isActive() || !Entity.pressB)) {
                    if (Entity.pressDown) {
                        getTableIndex(2, 61);
                        return;
                    }
                    break;
                }
                if (Entity.pressUp) {
                    setState(145);
                    return;
                }
                Util.playSound(7);
                getTableIndex(2, 166);
                return;
            case 145:
                if (isAnimationDone()) {
                    Util.playSound(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles ledge-hanging movement. Status 16384 drops the actor from any of these states before
     * the state is even checked.
     */
    private void handleLedgeStates() {
        if (alertNearby(16384)) {
            getTableIndex(2, 61);
            setAnimation(87, -1);
            return;
        }
        switch (state) {
            case 171:
            case 176:
            case 177:
                // A press toward a side needs 5504 (21.5 whole units) of room to vault into 186.
                // Left is checked before right.
                if (Entity.pressA && slideOnTerrain(-5504, 0)) {
                    setActive();
                    setState(186);
                    Util.playSound(7);
                    return;
                }
                if (Entity.pressB && computeDepth(5504, 0)) {
                    setInactive();
                    setState(186);
                    Util.playSound(7);
                    return;
                }
                if (Entity.pressDown) {
                    getTableIndex(2, 61);
                    setAnimation(87, -1);
                    return;
                }
                if (Entity.pressUp) {
                    setState(174);
                    Util.playSound(7);
                    return;
                }
                // Holding or tapping left is handled first. A blocked probe 1536 to the side goes
                // to 147, free room keeps shimmying (176 or 177), reaching the edge turns the
                // actor and enters 180, and being blocked enters 173.
                if (!Entity.pressJump && !Entity.holdLeft) {
                    if (!Entity.pressAlt && !Entity.holdRight) {
                        break;
                    }
                    // probeArea returning true moves the actor to state 147 in group 4 before any
                    // movement test.
                    if (checkSideTiles(1536, 0, true, true, 24)) {
                        getTableIndex(4, 147);
                        return;
                    }
                    if (computeDepth(1536, 0)) {
                        if (!hasHazardRight(1536)) {
                            setState(177);
                            return;
                        }
                        setActive();
                        setState(180);
                        return;
                    }
                    setState(173);
                    return;
                }
                if (checkSideTiles(-1536, 0, true, true, 24)) {
                    getTableIndex(4, 147);
                    return;
                }
                if (slideOnTerrain(-1536, 0)) {
                    if (!hasHazardLeft(-1536)) {
                        setState(176);
                        return;
                    }
                    setInactive();
                    setState(180);
                    return;
                }
                setState(173);
                return;
            case 173:
                if (checkSideTiles(0, 0, true, true, 24)) {
                    getTableIndex(4, 147);
                    return;
                }
                // The sign of stepX chooses which edge and room test runs. When neither leads
                // to a move, the actor gets speed 1536 and either returns to 171 or keeps
                // animation 76 facing the held side.
                if (stepX < 0) {
                    if (hasHazardLeft(0)) {
                        setInactive();
                        setState(181);
                        return;
                    }
                    if (slideOnTerrain(0, 0)) {
                        setState(176);
                        return;
                    }
                } else if (stepX > 0) {
                    if (hasHazardRight(0)) {
                        setActive();
                        setState(181);
                        return;
                    }
                    if (computeDepth(0, 0)) {
                        setState(177);
                        return;
                    }
                }
                moveFacing(1536, 0);
                if (!Entity.pressJump && !Entity.holdLeft) {
                    if (!Entity.pressAlt && !Entity.holdRight) {
                        setState(171);
                        return;
                    }
                    setInactive();
                    setAnimation(76, -1);
                    return;
                }
                setActive();
                setAnimation(76, -1);
                return;
            case 180:
                // At the edge, tapping toward the faced side with no room turns the actor round
                // through 182. Up goes to 183, pressing away jumps to 166, and down releases the
                // stance and falls.
                if (Entity.pressAlt && isInactive() && !computeDepth(-1536, 0)) {
                    setState(182);
                    return;
                }
                if (Entity.pressJump && isActive() && !slideOnTerrain(-1536, 0)) {
                    setState(182);
                    return;
                }
                if (Entity.pressUp) {
                    setState(183);
                    return;
                }
                if (Entity.pressA && isInactive() || Entity.pressB && isActive()) {
                    getTableIndex(2, 166);
                    Util.playSound(7);
                    return;
                }
                if (Entity.pressDown) {
                    // The stance is set before the fall state, so state 61 starts with it already
                    // in place.
                    snapToGround(true, false);
                    getTableIndex(2, 61);
                    return;
                }
                break;
            case 181:
                return;
            case 182:
                // After the animation, the actor is placed one step of 1536 along and then returns
                // to idle hang state 171.
                if (isAnimationDone()) {
                    moveFacing(1536, 0);
                    setPos(posX + stepX, posY);
                    setState(171);
                }
                break;
            default:
                break;
        }
    }

  /**
   * Handles states 171 to 186. setFlag(8) runs first on every call, whatever the state. i is
   * passed on to snapToWallTile (the tile type) and is also tested against 5 in state 171.
   */
  private void simplifyBranch(int i) {
    addFlag(8);
    switch (state) {
    case 171 : {
      clearAllVelocity();
      setAnimation(79, -1);
      snapToWallTile(i, false);
      // The tests run in priority order and only the first match acts. Tile 5 half a tile below
      // the top edge, with an empty cell 5120 to its left (checked at posX and at the right edge),
      // sends the actor right into state 180. The mirrored test further down looks at the top row
      // for an empty cell 5120 to the right.
      if ((Util.getTileAtFixed(posX, bounds[1] + 2560) == 5 && Util.getTileAtFixed(posX - 5120, bounds[1] + 2560) == 0) || (Util.getTileAtFixed(bounds[2], bounds[1] + 2560) == 5 && Util.getTileAtFixed(bounds[2] - 5120, bounds[1] + 2560) == 0)) {
        setInactive();
        setAttackAtLedge(isInactive(), 5120);
        setState(180);
      } else if (slideOnTerrain(0, 0) && !hasHazardRight(0)) {
        setActive();
        setState(176);
      } else if ((Util.getTileAtFixed(posX, bounds[1]) == 5 && Util.getTileAtFixed(posX + 5120, bounds[1]) == 0) || (Util.getTileAtFixed(bounds[0], bounds[1]) == 5 && Util.getTileAtFixed(bounds[0] + 5120, bounds[1]) == 0)) {
        setActive();
        setAttackAtLedge(isInactive(), 5120);
        setState(180);
      } else if (computeDepth(0, 0)) {
        setInactive();
        setState(177);
      } else if (i == 5 && ((flags & 65535) == 179 || (flags & 65535) == 175)) {
        setState(178);
        if ((flags & 65535) == 179) {
          setPathTo(86, 171);
        } else {
          setPathTo(81, 171);
        }
      }
      break;
    }
    case 180 : {
      clearAllVelocity();
      setAnimation(187, -1);
      snapToWallTile(i, true);
      break;
    }
    case 174 : {
      applyAction(77, 2, 175);
      break;
    }
    case 182 : {
      startAnimation(186);
      stepAlongSlope(true, false, true, false);
      break;
    }
    // Reached from 171 right after faceLeft. Unlike 180 and 181, it passes a fixed true instead of
    // the facing, and an offset of 0.
    case 176 : {
      clearAllVelocity();
      setAnimation(83, -1);
      setAttackAtLedge(true, 0);
      break;
    }
    case 173 : {
      // Keys only turn the actor and restart animation 76. moveFacing still runs on every call, so
      // the 1536 forward motion continues when no key is held.
      if (Entity.holdLeft || Entity.pressJump) {
        setActive();
        setAnimation(76, -1);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setInactive();
        setAnimation(76, -1);
      }
      moveFacing(1536, 0);
      break;
    }
    case 177 : {
      clearAllVelocity();
      setAnimation(83, -1);
      setAttackAtLedge(false, 0);
      break;
    }
    case 181 : {
      clearAllVelocity();
      setPathTo(185, 180);
      setAttackAtLedge(isInactive(), 5120);
      break;
    }
    case 183 : {
      applyAction(188, 2, 184);
      break;
    }
    case 185 : {
      setPathTo(190, 180);
      break;
    }
    case 186 : {
      applyAction(84, 2, 179);
      break;
    }
    }
  }

  /**
   * Handles states 187 to 191. State 187 only sets attackDone. States 188 to 191 share the
   * movement code below, which reads diagonal and axis input, adjusts the position against
   * crawl-level tiles and may leave through table entries.
   */
  private void simplifyCompare() {
    switch (state) {
    case 187 : {
      attackDone = true;
      return;
    }
    case 188 : {
      // The right side is tested first. When the right side qualifies but jumpRight is not
      // pressed, the left jump is never considered in the same call.
      if (Util.getTileAtFixed(bounds[2] + 2560, getCenterY()) == 0 && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[0], getCenterY()))) {
        if (Entity.holdB) {
          setInactive();
          applyAction(71, 2, 153);
          Util.playSound(7);
        }
      } else if (Util.getTileAtFixed(bounds[0] - 2560, getCenterY()) == 0 && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[2], getCenterY())) && Entity.holdA) {
        setActive();
        applyAction(71, 2, 153);
        Util.playSound(7);
      }
      // While animationId is 71, the value applyAction(71, ...) above requests, the shared
      // movement code is skipped.
      if (tileCol == 71) {
        return;
      }
      break;
    }
    // States 189 to 191 fall through to the movement code; any other state returns without moving.
    case 189 :
    case 190 :
    case 191 :
      break;
    default :
      return;
    }
    int moveX = 0;
    int moveY = 0;
    // two diagonals held together cancel the move
    boolean diagonalConflict = (Entity.pressA && Entity.pressB) || (Entity.pressA && Entity.pressC) || (Entity.pressA && Entity.pressD) || (Entity.pressB && Entity.pressC) || (Entity.pressB && Entity.pressD);
    if ((!Entity.pressUp || !Entity.pressDown) && !diagonalConflict) {
      if (Entity.holdUp || Entity.pressUp || Entity.pressA || Entity.pressB) {
        setState(189);
        moveY = -1280;
      } else if (Entity.holdDown || Entity.pressDown || Entity.pressC || Entity.pressD) {
        setState(190);
        moveY = 1280;
      }
    }
    // The horizontal axis is set after the vertical one, so a diagonal ends in state 191. For
    // example, upLeft alone gives moveY -1280, then faceLeft and moveX 1280. moveX is positive in
    // both directions because moveFacing applies it along the facing chosen just before.
    if ((!Entity.pressJump || !Entity.pressAlt) && !diagonalConflict) {
      if (Entity.holdLeft || Entity.pressJump || Entity.pressA || Entity.pressC) {
        setActive();
        setState(191);
        moveX = 1280;
      } else if (Entity.holdRight || Entity.pressAlt || Entity.pressB || Entity.pressD) {
        setInactive();
        setState(191);
        moveX = 1280;
      }
    }
    // When neither axis moves, the state becomes 188 even if 189 to 191 was current.
    if (moveX == 0 && moveY == 0) {
      setState(188);
    }
    moveFacing(moveX, moveY);
    if (stepY <= 0) {
      attackDone = true;
    }
    if (deltaY < 0 || stepY < 0) {
      int topTile = Util.getTileAtFixed(getCenterX(), bounds[1]);
      int bottomTile = Util.getTileAtFixed(getCenterX(), bounds[3]);
      // The top edge is in an open cell (below 9 and not crawl level) while the bottom edge is not
      // open. The loop scans down from the top in steps of 20 to the first row that is not open,
      // stopping 5120 past the bottom edge. It then calls shiftY with that row aligned plus 256
      // and the current top.
      if (topTile < 9 && !Actor.isCrawlLevel(topTile) && (bottomTile >= 9 || Actor.isCrawlLevel(bottomTile))) {
        int row = bounds[1];
        while (Util.getTileAtFixed(getCenterX(), row) < 9 && !Actor.isCrawlLevel(Util.getTileAtFixed(getCenterX(), row)) && row <= bounds[3] + 5120) {
          row = row + 20;
        }
        offsetY(Actor.alignToTile(row) + 256, bounds[1]);
      }
      // Tile 24 at the top centre, with the top edge at most 768 past its aligned value, goes
      // through table entry (4, 147) to state 154 and ends the call.
      if (Util.getTileAtFixed(getCenterX(), bounds[1]) == 24 && bounds[1] - Actor.alignToTile(bounds[1]) <= 768) {
        getTableIndex(4, 147);
        setState(154);
        applyAction(75, 1, 0);
        return;
      }
    }
    // -86065491 marks that no matching row was found
    if (deltaX > 0 || stepX > 0) {
      int row = -86065491;
      // Moving right: the right edge has left crawl-level tiles while the left edge is still on
      // them, tested at mid height first and then at the bottom. The search starts one cell past
      // the right edge's aligned column and steps left by 5120 until it finds a crawl-level cell
      // or column is no longer positive.
      if (!Actor.isCrawlLevel(Util.getTileAtFixed(bounds[2], getCenterY())) && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[0], getCenterY()))) {
        row = getCenterY();
      } else if (!Actor.isCrawlLevel(Util.getTileAtFixed(bounds[2], bounds[3])) && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[0], bounds[3]))) {
        row = bounds[3];
      }
      if (row != -86065491) {
        int column = Actor.alignToTile(bounds[2]) + 5120 - 256;
        while (!Actor.isCrawlLevel(Util.getTileAtFixed(column, row)) && column > 0) {
          column = column - 5120;
        }
        offsetX(column, bounds[2]);
      }
    } else if (deltaX < 0 || stepX < 0) {
      // Mirror of the rightward case. It searches right from the left edge's aligned column and
      // stops once column passes getMapWidth() << 8.
      int row = -86065491;
      if (!Actor.isCrawlLevel(Util.getTileAtFixed(bounds[0], getCenterY())) && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[2], getCenterY()))) {
        row = getCenterY();
      } else if (!Actor.isCrawlLevel(Util.getTileAtFixed(bounds[0], bounds[3])) && Actor.isCrawlLevel(Util.getTileAtFixed(bounds[2], bounds[3]))) {
        row = bounds[3];
      }
      if (row != -86065491) {
        int column = Actor.alignToTile(bounds[0]);
        while (!Actor.isCrawlLevel(Util.getTileAtFixed(column, row)) && column <= Util.getMapWidth() << 8) {
          column = column + 5120;
        }
        offsetX(column, bounds[0]);
      }
    }
    // Moving down onto a tile below 4 at the bottom centre leaves through table entry (2, 61).
    // Otherwise, if the centre is no longer at crawl level, the move is undone by returning to
    // prevX, prevY.
    if ((deltaY > 0 || stepY > 0) && Util.getTileAtFixed(getCenterX(), bounds[3]) < 4) {
      getTableIndex(2, 61);
      offsetY(bounds[3], getCenterY());
    } else if (!Actor.isCrawlLevel(Util.getTileAtFixed(getCenterX(), getCenterY()))) {
      setPos(prevX, prevY);
    }
  }

  /**
   * Sets up states 193 to 197 with their animation, facing, motion and position snapping.
   */
  private void simplifyLoad() {
    switch (state) {
    case 196 : {
      // jumpLeft faces left; anything else, including no jump key, faces right.
      if (Entity.holdA) {
        setActive();
      } else {
        setInactive();
      }
      applyAction(322, 2, 35);
      break;
    }
    case 197 : {
      clearAllVelocity();
      snapToGround(false, true);
      setPathTo(326, 193);
      // Integer division spreads one 5120 step over the animation. For example, 8 frames gives a
      // speed of 640. A frame count of 0 would throw ArithmeticException.
      moveFacing(5120 / tile.getAFrameCount(tileCol), 0);
      break;
    }
    case 193 : {
      if ((flags & 65535) == 148 || (flags & 65535) == 147) {
        setPosY(bounds[3]);
      }
      clearAllVelocity();
      // The column must hold tile 7: the centre is tried first, then the left edge, then the right
      // edge. If none match, the right edge is kept anyway. posX is then set to that column
      // aligned plus 2560, half of 5120.
      int column = getCenterX();
      int row = posY;
      if (Util.getTileAtFixed(column, row) != 7) {
        column = bounds[0];
      }
      if (Util.getTileAtFixed(column, row) != 7) {
        column = bounds[2];
      }
      posX = Actor.alignToTile(column) + 2560;
      // Tile 20 or higher 256 units below posY lifts posY by 256.
      if (Util.getTileAtFixed(column, row + 256) >= 20) {
        posY = posY - 256;
      }
      setAnimation(319, -1);
      break;
    }
    case 194 : {
      setAnimation(320, -1);
      break;
    }
    case 195 : {
      setAnimation(321, -1);
      break;
    }
    }
  }

  /**
   * Reads input for states 193 to 195: a jump goes to 196, a side press may step off or leave
   * through a table entry, and up or down moves vertically.
   */
  private void simplifyStore() {
    switch (state) {
    case 193 : {
      if (Entity.holdA || Entity.holdB) {
        setState(196);
        return;
      }
      // The left-press checks run in this order. First, tile 24 one cell past the left edge at the
      // top goes through table entry (4, 152). Next, when facing left, a tile of 20 or more ahead
      // at posY over a tile below 20 one cell lower raises the actor by 5120 and snaps it to
      // ground. Next, when facing left, a tile below 20 ahead snaps without the raise. Only when
      // none of these apply does the actor turn left.
      if (Entity.holdLeft) {
        if (Util.getTileAtFixed(bounds[0] - 5120, bounds[1]) == 24) {
          setActive();
          getTableIndex(4, 152);
          return;
        }
        if (isActive() && Util.getTileAtFixed(posX - 5120, posY) >= 20 && Util.getTileAtFixed(posX - 5120, posY + 5120) < 20) {
          setPosY(posY - 5120);
          snapToGround(true);
          getTableIndex(1, 0);
          return;
        }
        if (isActive() && Util.getTileAtFixed(posX - 5120, posY) < 20) {
          snapToGround(false);
          getTableIndex(2, 61);
          return;
        }
        setActive();
      } else if (Entity.holdRight) {
        if (Util.getTileAtFixed(bounds[2] + 5120, bounds[1]) == 24) {
          setInactive();
          getTableIndex(4, 152);
          return;
        }
        if (isInactive() && Util.getTileAtFixed(posX + 5120, posY) >= 20 && Util.getTileAtFixed(posX + 5120, posY + 5120) < 20) {
          setPosY(posY - 5120);
          snapToGround(true);
          getTableIndex(1, 0);
          return;
        }
        if (isInactive() && Util.getTileAtFixed(posX + 5120, posY) < 20) {
          snapToGround(false);
          getTableIndex(2, 61);
          return;
        }
        setInactive();
      }
      break;
    }
    case 194 :
    case 195 :
      break;
    default :
      return;
    }
    // Up wins over down. Up moves at -1280 and down at 2560; with neither held the state returns
    // to 193.
    int moveY = 0;
    if (Entity.pressUp) {
      setState(194);
      moveY = -1280;
    } else if (Entity.pressDown) {
      setState(195);
      moveY = 2560;
    }
    if (moveY == 0) {
      setState(193);
    }
    moveFacing(0, moveY);
    // Upward motion stops once the cell at the top edge, offset by velocityY, is not tile 7.
    if ((deltaY < 0 || stepY < 0) && Util.getTileAtFixed(posX, bounds[1] + stepY) != 7) {
      moveFacing(0, 0);
    }
    if ((deltaY > 0 || stepY > 0) && counter3 >= 20) {
      posY = posY - 20;
      settleOnTerrain(0);
      getTableIndex(1, 0);
    }
  }

  /**
   * Restarts the state timer on every call, then handles states 231 to 235. Two of these states lock the
   * camera before their animation and event.
   */
  private void simplifyReturn() {
    timer = 0;
    switch (state) {
    case 234 : {
      Actor.lockCamera();
      setAnimation(333, -1);
      setAcceleration(0, 256);
      break;
    }
    case 233 : {
      Actor.lockCamera();
      setAnimation(18, -1);
      stepY = 512;
      setAcceleration(0, 1024);
      break;
    }
    case 231 : {
      // State 233 is chosen only when current.links[4] exists and has type 24. Otherwise path 11
      // leads to 232, which restarts the level.
      if (current.links[4] == null || current.links[4].type != 24) {
        setPathTo(11, 232);
        clearAllVelocity();
      } else {
        setState(233);
      }
      break;
    }
    case 232 : {
      Util.restartLevel();
      break;
    }
    case 235 : {
      setPathTo(0, 232);
      break;
    }
    }
  }

  /**
   * Handles states 147 to 152. setFlag(8) runs on every call. In state 147, i is tested against 4.
   */
  private void simplifyInvoke(int i) {
    addFlag(8);
    switch (state) {
    case 152 : {
      clearAllVelocity();
      setPathTo(326, 147);
      moveFacing(5120 / tile.getAFrameCount(tileCol), 0);
      break;
    }
    case 150 : {
      clearAllVelocity();
      setPathTo(59, 147);
      break;
    }
    case 147 : {
      clearAllVelocity();
      setAnimation(60, -1);
      phase = 0;
      // Because && binds tighter than ||, the block runs when i is 4 and the upper 16 bits of
      // flags are not 1, or whenever the low 16 bits are 152.
      if (i == 4 && flags >> 16 != 1 || (flags & 65535) == 152) {
        int column = getCenterX();
        // The search starts 5376 above posY (5120 plus 256) when moving up, otherwise 20736 above
        // (20480 plus 256). It then stops at the first isWaterLevel tile, at row 0 or less, or at
        // the bottom edge.
        int row = deltaY < 0 ? posY - 5120 - 256 : posY - 20480 - 256;
        boolean searching = true;
        // step row by row in the direction of travel until isWaterLevel matches or the edge is reached
        while (searching && !Actor.isWaterLevel(Util.getTileAtFixed(column, row))) {
          if (deltaY < 0) {
            row = row - 5120;
            searching = row > 0;
          } else {
            row = row + 5120;
            searching = row < bounds[3];
          }
        }
        // newY keeps the distance from posY to the top edge and puts the top at the aligned row
        // plus 5376. For example, a distance of 10000 and an aligned row of 30720 give 46096.
        // prevX and prevY are set to the new position, so a later moveTo(prevX, prevY) does not
        // undo the jump.
        int newY = posY - bounds[1] + Actor.alignToTile(row) + 5120 + 256;
        setPosX(posX);
        prevX = posX;
        setPosY(newY);
        prevY = posY;
        return;
      }
      break;
    }
    case 148 : {
      if (Entity.holdLeft || Entity.pressJump) {
        setActive();
        setAnimation(61, -1);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setInactive();
        setAnimation(62, -1);
      }
      moveFacing(1536, 0);
      // The conditions short-circuit, so clampVelocity is called only after storeTarget fails, a
      // 512 probe behind or ahead succeeds, and a 1024 probe ahead fails. When clampVelocity also
      // returns true, the actor leaves through table entry (7, 197).
      if (!storeTarget() && (alertNearby(512) || handleEvent(512)) && !handleEvent(1024) && clampVelocity()) {
        getTableIndex(7, 197);
      }
      break;
    }
    case 149 : {
      applyAction(63, 1, 0);
      break;
    }
    case 151 : {
      offsetY(bounds[3], posY);
      applyAction(84, 2, 179);
      break;
    }
    }
  }

  /**
   * Handles the walk and idle pairs 221/222 and 224/225, plus states 229 and 230.
   */
  private void simplifyConditional() {
    switch (state) {
    case 229 : {
      onModeChange(229, 230);
      break;
    }
    case 230 : {
      drawRotated(0);
      break;
    }
    case 225 : {
      moveFacing(1536, 0);
      // The action key is checked before direction keys. This case breaks even when animFrame is
      // neither 0 nor 1, so no turn happens on that call.
      if (Entity.tapC) {
        if (animFrame == 0) {
          setState(227);
        } else if (animFrame == 1) {
          setState(228);
        }
        break;
      }
      if (Entity.holdLeft || Entity.pressJump) {
        setActive();
        setAnimation(19, -1);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setInactive();
        setAnimation(19, -1);
      } else {
        setState(224);
      }
      break;
    }
    case 224 : {
      if (Entity.tapC) {
        if (animFrame == 0) {
          setState(227);
        } else if (animFrame == 1) {
          setState(228);
        }
      } else if (Entity.holdLeft || Entity.pressJump) {
        setState(225);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setState(225);
      } else if (Entity.holdDown) {
        setState(226);
      } else if (Entity.holdUp) {
        getTableIndex(2, 32);
      } else if (Entity.holdB || Entity.holdA) {
        getTableIndex(2, 33);
      }
      break;
    }
    case 222 : {
      moveFacing(1536, 0);
      if (Entity.holdLeft || Entity.pressJump) {
        setActive();
        setAnimation(61, -1);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setInactive();
        setAnimation(61, -1);
      } else {
        setState(221);
      }
      break;
    }
    case 221 : {
      if (Entity.holdLeft || Entity.pressJump) {
        setState(222);
      } else if (Entity.holdRight || Entity.pressAlt) {
        setState(222);
      } else if (Entity.holdDown) {
        // In state 221, down moves posY to the bottom edge before leaving through table entry (2,
        // 61).
        setPosY(bounds[3]);
        getTableIndex(2, 61);
      } else if (Entity.holdUp) {
        setState(223);
      }
      break;
    }
    }
  }

  private void simplifyField() {
    switch (state) {
    case 199 :
    case 200 : {
      if (Entity.pressAlt || Entity.holdD) {
        setInactive();
      } else if (Entity.pressJump || Entity.holdC) {
        setActive();
      }
      // State 200 is the faster variant: it takes path 21 back to 198, moves forward at 2048 and
      // plays sound 8. State 199 moves at 1024.
      if (state == 200) {
        setPathTo(21, 198);
        moveFacing(2048, 0);
        Util.playSound(8);
      } else {
        setAnimation(19, -1);
        moveFacing(1024, 0);
      }
      break;
    }
    case 207 : {
      applyAction(318, 1, 0);
      break;
    }
    case 204 : {
      clearAllVelocity();
      setAnimation(313, -1);
      break;
    }
    case 205 : {
      // Any call without rightHeld faces left, including when no key is held.
      if (Entity.pressAlt) {
        setInactive();
      } else {
        setActive();
      }
      moveFacing(1024, 0);
      setAnimation(314, -1);
      break;
    }
    case 206 : {
      applyAction(317, 8, 204);
      break;
    }
    case 202 : {
      setDepth(200);
      applyAction(111, 1, 0);
      Util.playSound(35);
      break;
    }
    case 203 : {
      clearAllVelocity();
      // links[0] must be non-null on entry; it receives event 2006 and is then cleared.
      links[0].sendTo(2006, 0, this);
      links[0] = null;
      setPathTo(117, 198);
      break;
    }
    case 201 : {
      setPathTo(10, 198);
      break;
    }
    case 198 : {
      // The depth is set on the shared current instance, not on this one.
      current.setDepth(160);
      addFlag(33554432);
      clearAllVelocity();
      setAnimation(12, -1);
      break;
    }
    }
  }

  /**
   * Reads input for states 198 to 206 and picks the next state.
   */
  private void simplifyArray() {
    switch (state) {
    case 199 :
    case 200 :
    case 198 : {
      // The later checks still run after this, so an action or direction key in the same call can
      // replace 202 with 199 or 200.
      if (state == 198 && (Entity.holdUp || Entity.holdDown)) {
        setState(202);
      }
      if (Entity.tapC) {
        applyAction(128);
      } else if (Entity.pressAlt || Entity.pressJump || Entity.holdC || Entity.holdD) {
        // Run or dash keys select 200. A plain direction selects 199 only when the state is not
        // already 200, so running continues while any direction is held.
        if (Entity.releaseA || Entity.releaseB || Entity.holdC || Entity.holdD) {
          setState(200);
        } else if (state != 200) {
          setState(199);
        }
      }
      // State 199 drops back to 198 unless the held direction matches the facing.
      if (state == 199 && (!Entity.pressAlt || !isInactive()) && (!Entity.pressJump || !isActive())) {
        setState(198);
      }
      break;
    }
    case 203 :
      break;
    case 206 : {
      // The depth returns to 160 once the frame is within two frames of the end; state 202 sets it
      // to 200.
      if (tileRow + 2 >= tile.getAFrameCount(tileCol)) {
        setDepth(160);
      }
      break;
    }
    case 204 :
    case 205 : {
      if (Entity.pressAlt || Entity.pressJump) {
        setState(205);
      } else {
        setState(204);
      }
      break;
    }
    }
  }

  /**
   * Handles a set of one-shot states that message linked actors, notify NPCs, trigger the ending
   * or set the scene.
   */
  private void simplifyJump() {
    switch (state) {
    case 107 : {
      clearAllVelocity();
      // counter gets the same literal that simplifyCompare uses as its no-row marker.
      counter = -86065491;
      if (isInactive()) {
        setAnimation(180, -1);
      } else {
        setAnimation(181, -1);
      }
      break;
    }
    case 108 : {
      setPathTo(182, 109);
      // links[0] must be non-null; it gets event 2020 and is placed 2560 to the right of posX.
      links[0].sendTo(2020, 0, this);
      links[0].setPosX(posX + 2560);
      break;
    }
    case 214 : {
      applyAction(0, 14, 235);
      handleAnimationToggle(false);
      break;
    }
    case 220 : {
      // links[10] must be non-null; it receives event 5018 before the ending is triggered.
      links[10].sendTo(5018, 0, this);
      applyAction(260, 1, 0);
      clearAllVelocity();
      Util.resetTimer();
      break;
    }
    case 210 : {
      // In both branches links[0] is read, sent event 5013 and then cleared. Flag 1 chooses state
      // 213; otherwise nearby NPCs get 5015 and path 91 leads to 214.
      if (links[0].hasFlag(1)) {
        setState(213);
      } else {
        notifyListeners(5015);
        setPathTo(91, 214);
      }
      links[0].sendTo(5013, 0, this);
      links[0] = null;
      break;
    }
    case 209 : {
      attackDone = true;
      setAcceleration(0, 1024);
      moveFacing(0, 0);
      stepAlongSlope(false, true, false, true);
      setAnimation(105, -1);
      break;
    }
    case 208 : {
      attackDone = true;
      setPathTo(104, 209);
      links[0] = null;
      Util.playSound(7);
      break;
    }
    case 211 : {
      break;
    }
    case 218 :
    case 217 : {
      clearAllVelocity();
      if (state == 218) {
        applyAction(239, 1, 0);
      } else {
        moveFacing(1280, 0);
        applyAction(128, 1, 0);
      }
      break;
    }
    case 216 : {
      break;
    }
    case 219 : {
      setAnimation(255, -1);
      clearAllVelocity();
      moveFacing(2048, 0);
      break;
    }
    case 215 : {
      // The enemy that applyAction(262144) found is the one held in slot 0 (updateTargeting).
      links[0] = decodeLevelData[0];
      markCenter(55);
      Util.setTimer(25);
      Util.setCountdown(-1);
      break;
    }
    case 106 : {
      setPathTo(183, 107);
      break;
    }
    case 212 : {
      notifyListeners(5015);
      setPathTo(0, 214);
      break;
    }
    case 213 : {
      notifyListeners(5014);
      handleAnimationToggle(false);
      break;
    }
    case 109 : {
      applyAction(183, 1, 0);
      break;
    }
    }
  }
    private int phaseTimer;
    private boolean stateFlag;
    private boolean holdFlag;
    private boolean skipFlag;
    /**
     * Five slots; removeEnemy nulls entries, and the boss code reads slots 0 and 1. The same
     * table as activeEnemies, which event 2048 fills and the level start clears.
     */
    static Actor[] enemies = activeEnemies;

    // ══════════════════════════════════════════════════════════════════════
    //  SECTION: Targeting
    // ══════════════════════════════════════════════════════════════════════

    private void updateTargeting() {
        switch (state) {
            // Only the first held key in the order fire, right, left, jump takes effect on a tick.
            case 107:
                if (Entity.tapC) {
                    applyAction(0x100);
                } else if (Entity.holdLeft) {
                    setActive();
                    setAnimation(181, -1);
                } else if (Entity.holdRight) {
                    setInactive();
                    setAnimation(180, -1);
                } else if (Entity.holdDown) {
                    setState(109);
                }
                break;

            case 208:
                attackDone = true;
                // Once the state has run 6400 ms the timer is pinned there and the vertical
                // speed is stopped, keeping the horizontal one.
                if (timer >= 6400) {
                    timer = 6400;
                    setVelocity(stepX, 0);
                }
                break;

            case 209:
                if (timer >= 6400) {
                    timer = 6400;
                    setVelocity(stepX, 0);
                }

                if (!hasStateFlag(64)) {

                    // Searches only while slot 0 is empty. Among type-11 actors whose bounds
                    // overlap ours, one with state flag 1 wins over one without. Every flagged
                    // overlapping actor is claimed, but the last one found is kept: with A
                    // flagged, B unflagged and C flagged, A and C are both claimed and C becomes
                    // children[0].
                    if (links[0] == null) {
                        Actor c0 = null;
                        Actor c1 = null;
                        for (int i = 0; i < Entity.objectCount; i++) {
                            if (Entity.objectList[i].type == 11) {
                                Actor c = (Actor) Entity.objectList[i];
                                if (Entity.overlaps(bounds, c.bounds)) {
                                    if (c.hasStateFlag(1)) {
                                        c0 = c;
                                        c.markClaimed();
                                    } else {
                                        c1 = c;
                                    }
                                }
                            }
                        }

                        if (c0 != null) {
                            links[0] = c0;
                        } else if (c1 != null) {
                            links[0] = c1;
                        }

                        if (links[0] != null) {
                            links[0].sendTo(5011, 0, this);
                        }
                    }

                    // Nothing changes until checkFlank or canSeePlayer is true; then we snap to
                    // the ground and go to 210 with a target or 212 without one.
                    boolean faceEnemy = checkFlank() || canSeePlayer();

                    if (faceEnemy) {
                        snapToGround(false, true);
                        if (links[0] == null) {
                            setState(212);
                        } else {
                            links[0].hasStateFlag(1);
                            setState(210);
                        }
                    }
                } else {
                    attackDone = true;
                }
                break;

            // These states are handled elsewhere, if at all; this method leaves them untouched.
            case 211:
            case 212:
            case 213:
            case 214:
            case 220:
                break;

            case 215:
                // Assumes children[0] is set. Fire starts the attack only when the target is
                // within 0x6400 vertically and not overlapping; otherwise getTableIndex(1, 14)
                // runs each tick.
                if (Math.abs(links[0].posX - posX) <= 0x6400 && !Entity.overlaps(bounds, ((Actor) links[0]).bounds)) {

                    if (Entity.tapC) {
                        setState(216);
                        break;
                    }
                } else {
                    getTableIndex(1, 14);
                }
                break;

            case 216: {
                // The first element of the returned array is the height compared with the target's
                // posY.
                int[] _ext = drawHitBox();

                if (attackFrame != 1) {
                    if (Math.abs(links[0].posX - _ext[0]) <= 0x1400) {
                        links[0].sendTo(2019, -1, this);
                        setState(217);
                    }
                } else if (Math.abs(links[0].posX - _ext[0]) <= 0x2800) {
                    links[0].sendTo(2024, -1, this);
                    setState(218);
                }
                break;
            }

            case 217:
                // While guardKey is released and the target is type 3 with bit 0x200000 returned
                // by maskFlags, a slot marker is placed at 40 + slot * 3, and the target is copied
                // into children[10].
                loadFrameBounds(Entity.slotB, 2);
                if (!Entity.isZeroRect(Entity.slotB)) {

                    Entity saved = links[0];
                    if (links[0].type == 3 &&
                            (applyAction(0x200000) == 0x200000)) {

                        markCenter(40 + Util.pickRandomSlot() * 3);
                        Util.setTimer(10);
                        Util.setCountdown(-1);
                        links[10] = links[0];
                    }
                    // Puts slot 0 back to what it held before the block, whatever the calls inside
                    // did to it.
                    links[0] = saved;
                }
                // (mode - 40) / 3 inverts the 40 + slot * 3 numbering used with markCenter; a mode
                // of 46 gives slot 2.
                if (links[10] != null &&
                        getTarget() != null &&
                        Entity.isTargetDead((getTarget().tileCol - 40) / 3)) {

                    clearMarkerLink();
                    Util.resetTimer();
                }
                // After the animation ends and the marker is gone, getTableIndex(10, 219) runs;
                // 219 then waits on children[10].
                if (isAnimationDone() && links[10] != null && getTarget() == null) {
                    getTableIndex(10, 219);
                }
                break;

            case 218:
                loadFrameBounds(Entity.slotA, 1);
                if (phase == 11) {
                    Util.playSound(15);
                }

                // Message 2025 is sent only after the key is released and bit 0x80000 comes back
                // from maskFlags.
                if (!Entity.isZeroRect(Entity.slotA) && applyAction(0x80000) == 0x80000 &&
                        links[0] != null) {
                    links[0].sendTo(2025, -1, this);
                }
                break;

            case 219:
                // Moves to 220 once the held actor is within 0x3200 (12800) vertically.
                if (Math.abs(links[10].posX - posX) <= 0x3200) {
                    setState(220);
                }
                break;

            default:
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SECTION: Helpers
    // ══════════════════════════════════════════════════════════════════════

    public static boolean removeEnemy(Actor target) {
        // Every slot equal to target is cleared, so duplicates all go, and the result reports
        // whether any matched.
        boolean found = false;

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == target) {
                enemies[i] = null;
                found = true;
            }
        }

        // once every slot is empty, the base level is restored
        for (int i = 0; i < enemies.length && enemies[i] == null; i++) {
            // The loop stops at the first non-null slot, so it reaches the last index only when
            // all five are null; this runs even if target was not found, and it needs current set.
            if (i == enemies.length - 1) {
                current.baseY = current.params[54];
                Actor.baseLevel = current.baseY;
            }
        }
        return found;
    }

    public static void clearTrail(int id) {
        // Zeroes both entries of every pair whose first value equals id.
        for (int i = 0; i < cachedValues.length; i += 2) {
            if (cachedValues[i] == id) {
                cachedValues[i] = 0;
                cachedValues[i + 1] = 0;
            }
        }
    }

    /**
     * Zeroes the instance and the static copy together so they stay equal.
     */
    public static void resetBaseLevel() {
        current.baseY = 0;
        Actor.baseLevel = 0;
    }

    private void updateBossPhase() {
        switch (state) {
            case 241:
                // When the low 16 bits of flags equal 250, baseLevel loses half its value,
                // rounding up because the integer division truncates (7 becomes 4), and baseY is
                // set 256 below it.
                if ((flags & 0xFFFF) == 250) {
                    Actor.baseLevel -= Actor.baseLevel / 2;
                    baseY = Actor.baseLevel - 256;
                }
                setAnimation(0, -1);
                return;

            case 243: {
                // Resets the counter that state 243 in updateBossMotion uses to step its points.
                params[55] = 0;
                Actor enemy = enemies[0] != null ? enemies[0] : enemies[1];
                // When exactly one of the first two enemy slots is filled, the spawn starts from
                // that enemy with variant 4; with both or neither filled it starts from null with
                // variant 5.
                if ((enemies[0] != null && enemies[1] != null) || (enemies[0] == null && enemies[1] == null)) {
                    links[5] = spawnFrom(null, 4, 31, 5, false);
                } else {
                    links[5] = spawnFrom(enemy, 4, 31, 4, false);
                }
                Util.playSound(28);
                return;
            }

            case 251:
            case 252:
                // Child 7 goes to 241 unless enabled or debugEnabled is set, in which case it
                // takes the state stored in the low 16 bits of flags.
                if (!debugEnabled && !enabled) {
                    setChildState(7, 241);
                } else {
                    setChildState(7, flags & 0xFFFF);
                }
                if (jumpTicks > 0) {
                    return;
                }
                startAction();
                Util.playSound(29);
                if (state == 252) {
                    // The parity of random(0, 10) picks between two variants: 26 or 27 in state
                    // 252, 24 or 25 in state 251.
                    spawnFrom((Actor) Actor.activeEnemy, 4, 15, (Util.randomRange(0, 10) % 2 != 0) ? 26 : 27, false);
                    return;
                }
                jumpTicks = 0;
                spawnFrom((Actor) Actor.activeEnemy, 4, 15, (Util.randomRange(0, 10) % 2 != 0) ? 24 : 25, false);
                return;

            case 253:
                // The spawn and sound happen only while children[9] is empty, so re-entering 253
                // or 254 does not replace a running child.
                if (links[9] == null) {
                    links[9] = spawnAt(150, 31, 9);
                    links[9].setAttribute(12);
                    ((Actor) links[9]).runDeathAction(9);
                    Util.playSound(25);
                    return;
                }
                break;

            case 254:
                if (links[9] == null) {
                    links[9] = spawnAt(150, 31, 10);
                    links[9].setAttribute(12);
                    ((Actor) links[9]).runDeathAction(10);
                    Util.playSound(25);
                }
                break;

            case 255:
                setAnimation(0, -1);
                return;

            default:
                break;
        }
    }

    private void updateBossMotion() {
        cameraX3 = (Actor.alertCount << 8) - 12288;
        cameraY3 = (Actor.alertCount << 8) + 12288;
        switch (state) {
            case 240:
                posY = 5120;
                this.posX = Actor.alertCount << 8;
                // falls through into the shared setup of 242
            case 242:
                // baseZ2 is computed before baseLevel is reassigned, so it uses the previous base
                // level. The state then settles into 241.
                this.altitude = 0;
                Actor.baseZ2 = posY + Actor.baseLevel;
                baseY = params[54];
                Actor.baseLevel = baseY;
                setMaxHealth(448);
                setHealth(getMaxHealth());
                // Requires children[6] to exist; its record (data) gives the values.
                gameEnergy = links[6].data[13];
                setState(241);
                break;

            case 241: {
                // Motion is zeroed every tick, so a move lasts only while its key is held.
                this.timer = 0;
                this.stepX = 0;
                if (links[7] == null) {
                    links[7] = spawnFrom(this, 5, 33, 2, false);
                    links[7].setAttribute(12);
                    links[7].addFlag(1 << 19);
                }
                if (links[8] == null) {
                    links[8] = spawnFrom(this, 5, 33, 3, false);
                    links[8].setAttribute(12);
                    links[8].addFlag(1 << 19);
                }
                // Input is read only when enabled is false, and only the first matching key
                // counts. The walk-left and dash-left keys raise posZ by tuning[53] >> 2, back and
                // run-left lower it, and run-right also lowers it; with tuning[53] = 512 that step
                // is 128. When debugEnabled is set and activeEnemyRef is in state 3, the leftward
                // and depth-only moves are blocked, but the rightward ones are not.
                if (!enabled) {
                    if (Entity.pressA) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            stepX = -params[53];
                            posY += params[53] >> 2;
                            links[8].setAnimation(4, -1);
                            setAnimation(1, -1);
                            if (links[9] != null && !Util.isPlayingSound(30)) {
                                Util.playSound(30);
                            }
                        }
                    } else if (Entity.pressUp) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            posY += params[53] >> 2;
                        }
                    } else if (Entity.pressB) {
                        this.stepX = params[53];
                        posY += params[53] >> 2;
                        links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (links[9] != null && !Util.isPlayingSound(30)) {
                            Util.playSound(30);
                        }
                    } else if (Entity.pressJump) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            this.stepX = -params[53];
                            links[8].setAnimation(4, -1);
                            setAnimation(1, -1);
                            if (links[9] != null && !Util.isPlayingSound(30)) {
                                Util.playSound(30);
                            }
                        }
                    } else if (Entity.tapC) {
                        if (!debugEnabled) {
                            setState(243);
                        }
                    } else if (Entity.pressAlt) {
                        this.stepX = params[53];
                        links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (links[9] != null && !Util.isPlayingSound(30)) {
                            Util.playSound(30);
                        }
                    } else if (Entity.pressC) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            this.stepX = -params[53];
                            posY -= params[53] >> 2;
                            links[8].setAnimation(4, -1);
                            setAnimation(1, -1);
                            if (links[9] != null && !Util.isPlayingSound(30)) {
                                Util.playSound(30);
                            }
                        }
                    } else if (Entity.pressDown) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            posY -= params[53] >> 2;
                        }
                    } else if (Entity.pressD) {
                        this.stepX = params[53];
                        posY -= params[53] >> 2;
                        links[8].setAnimation(5, -1);
                        setAnimation(2, -1);
                        if (links[9] != null && !Util.isPlayingSound(30)) {
                            Util.playSound(30);
                        }
                    } else if (Entity.holdE) {
                        // Only with debugEnabled, and only when activeEnemyRef is within 10240 on
                        // posY and 512 on posZ. The side decides 2057 or 2058, with neither sent
                        // when posY is equal, and 2003 always goes to the enemy.
                        if (debugEnabled && Math.abs(Actor.activeEnemyRef.posX - current.posX) < 10240 && Math.abs(Actor.activeEnemyRef.posY - current.posY) < 512) {
                            if (Actor.activeEnemyRef.posX < current.posX) {
                                current.sendTo(2057, -1, this);
                            }
                            if (Actor.activeEnemyRef.posX > current.posX) {
                                current.sendTo(2058, -1, this);
                            }
                            Actor.activeEnemyRef.sendTo(2003, -1, this);
                        }
                    } else {
                        // With no key held, both bodies show their idle animation.
                        links[8].setAnimation(3, -1);
                        setAnimation(0, -1);
                    }
                }
                break;
            }

            case 243:
                links[5].loadFrameBounds(Entity.slotA, 1);
                // A point is recorded only when keyStates[0] and keyStates[2] differ. The offset
                // is subtracted from posY when keyStates[0] is ahead of it and added otherwise.
                if (Entity.slotA[0] - Entity.slotA[2] != 0) {
                    int _tx = this.posX;
                    if (Entity.slotA[0] > this.posX) {
                        _tx -= Entity.slotA[0] - Entity.slotA[2];
                    } else {
                        _tx += Entity.slotA[0] - Entity.slotA[2];
                    }
                    int _ty = posY + (links[6].data[9] << 8);
                    // Each recorded point steps down by tuning[55] * (stats[10] << 8), or half
                    // that when children[5] is in mode 5. With posZ 1000, stats[9] 10, stats[10] 2
                    // and tuning[55] 3, _ty is 2024, or 2792 in mode 5.
                    _ty = links[5].tileCol == 5 ? _ty - ((params[55] * (links[6].data[10] << 8)) / 2) : _ty - (params[55] * (links[6].data[10] << 8));
                    // Writes the point into the first pair whose first entry is zero.
                    for (int i2 = 0; i2 < cachedValues.length; i2 += 2) {
                        if (i2 % 2 == 0 && cachedValues[i2] == 0) {
                            cachedValues[i2] = _tx;
                            cachedValues[i2 + 1] = _ty;
                            break;
                        }
                    }
                    params[55] = params[55] + 1;
                }
                if (links[5].isAnimationDone()) {
                    // Returns to the state stored in the low 16 bits of flags.
                    setState(flags & 0xFFFF);
                }
                break;

            case 251:
            case 252:
                // The queues are cleared on every tick spent in these states.
                clearQueues();
                break;

            case 253:
                if (links[9].isAnimationDone()) {
                    setState(flags & 0xFFFF);
                }
                break;

            case 254:
                if (links[9].isAnimationDone()) {
                    setState(flags & 0xFFFF);
                }
                break;

            case 255:
                // Leaving this state when enabled is cleared restores the base level, and the
                // return also skips the clamps at the end of the method.
                if (!enabled) {
                    clearMarkerLink();
                    setState(241);
                    baseY = params[54];
                    Actor.baseLevel = baseY;
                    return;
                }
                // Waits until enemies[0] and its children[1] exist and that child has finished.
                if (enemies[0] == null || enemies[0].links[1] == null) {
                    return;
                }
                if (enemies[0].links[1].isAnimationDone()) {
                    Actor.bossActor.baseY = current.baseY - params[54];
                    boolean kord = false;
                    // The marker direction and the key that counts depend on which side enemies[0]
                    // is on.
                    if (enemies[0].screenX < screenX) {
                        kord = Entity.holdRight;
                        placeMarker(30720, 30720, 5);
                    } else {
                        kord = Entity.holdLeft;
                        placeMarker(30720, 30720, 3);
                    }
                    Actor.marker.setAttribute(4);
                    // With the key held, deltaX is 768 when the enemy has the smaller centerX and
                    // -768 otherwise, and it drops to 0 at a clamp edge. The enemy stops within
                    // 10240 on posY and otherwise copies deltaX. The break skips the drift below.
                    if (kord) {
                        if (enemies[0].screenX < screenX) {
                            stepX = 768;
                        } else {
                            stepX = -768;
                        }
                        if (((clampRight(this) || clampRight(enemies[0])) && stepX >= 0) || ((clampLeft(this) || clampLeft(enemies[0])) && stepX <= 0)) {
                            stepX = 0;
                        }
                        if (Math.abs(enemies[0].posX - this.posX) < 10240) {
                            enemies[0].stepX = 0;
                        } else {
                            enemies[0].stepX = stepX;
                        }
                        Util.playSound(30);
                        if (!Util.isPlayingSound(30)) {
                            Util.playSound(30);
                        }
                        break;
                    } else if (enemies[0].screenX < screenX) {
                        stepX = -128;
                    } else {
                        stepX = 128;
                    }
                    if (((clampRight(this) || clampRight(enemies[0])) && stepX >= 0) || ((clampLeft(this) || clampLeft(enemies[0])) && stepX <= 0)) {
                        stepX = 0;
                    }
                    enemies[0].stepX = stepX;
                }
                break;

            default:
                break;
        }
        // updateLogic runs no physics step on these levels, so the step across is taken here.
        posX += stepX;
        // Every path that breaks rather than returns clamps posZ into [baseZ2 + 4352, baseZ2 +
        // 6400]; with baseZ2 at 1000, a posZ of 8000 becomes 7400.
        clampLeft(this);
        clampRight(this);
        Actor.resetShake();
        updatePrioritySprite();
        avoidTarget(this);
        if (posY - Actor.baseZ2 > 6400) {
            posY = Actor.baseZ2 + 6400;
        }
        if (posY - Actor.baseZ2 < 4352) {
            posY = Actor.baseZ2 + 4352;
        }
    }

    /**
     * Boss mode: the two overlays made in state 241 (links 7 and 8, spawned without follow) are
     * put on the player after it has moved, so they are drawn over it.
     */
    private void updatePrioritySprite() {
        for (int i = 7; i <= 8; i++) {
            if (links[i] != null) {
                links[i].setPos(posX, posY);
            }
        }
    }

    /**
     * Boss mode: keeps e on x within cameraX3 to cameraY3, the band of 48 px either side of the
     * fought enemy's x (alertCount) that updateBossMotion computes on entry.
     */
    private static void avoidTarget(Entity e) {
        if (e.posX < cameraX3) {
            e.setPosX(cameraX3);
        } else if (e.posX > cameraY3) {
            e.setPosX(cameraY3);
        }
    }

    /** Level start: the combo count (attackFrame) goes back to 0. */
    private void resetAnimations() {
        attackFrame = 0;
    }

    /**
     * Ends the finishing move (state 97, animation 201): the body has moved by the frame offset of
     * the animation while posX stayed, so that offset becomes the position and the feet are put
     * back on the floor.
     */
    private void endAction() {
        stepAlongSlope(true, false, false, false);
        settleToFloor();
    }

    // ---- members the player code calls that were declared nowhere ----

    /** Area the attack probe fills (selectAnimationTarget): the frame's level-1 box in 24.8. */
    private static int[] hitBox = new int[4];
    /** Aim box (applyInput): the frame's level-2 box in 24.8. */
    private static int[] probeBox = new int[4];
    /** Animation kept while the stance is off (handleAnimationToggle), played again when it comes back. */
    private int viewportY;

    /**
     * Puts the first corner of the current frame's box of the given level, in 24.8 world
     * coordinates, into point[0..1]; a frame with no such box gives (0, 0).
     */
    private void computeAnchor(int[] point, int level) {
        loadFrameBounds(Entity.tmpRect, level);
        point[0] = Entity.tmpRect[0];
        point[1] = Entity.tmpRect[1];
    }

    /** True for the (0, 0) point computeAnchor leaves when the frame has no box. */
    private static boolean isListEmpty(int[] point) {
        return point[0] == 0 && point[1] == 0;
    }

    /** Type-28 tiles let through a body at most one tile (5120) tall, as canBeGrabbed measures it. */
    private boolean drawHurtBox() {
        return bounds[3] - bounds[1] <= 5120;
    }

    /** Cleared by the draw event when statuses 16777216, 33554432 or 524288 cancel a jump. */
    private int pendingJump;
    /** Cleared on a full level start (initLevel with -1). */
    private int mouseDown;
    /** links[6].data[13], taken when the perspective stage (kind 13) sets up. */
    private int gameEnergy;

    /** Sets the saved animation handleAnimationToggle restores (-1: none). */
    private void setViewportY(int anim) {
        viewportY = anim;
    }

    /** Queues (true) or drops (false) a weapon trigger; also used by the script commands. */
    void setBlockedFlag(boolean queued) {
        blockedFlag = queued;
    }

    /** A held move key turns the actor to its side before a step: left ones face left, right ones right. */
    private void prepareStep() {
        if (Entity.pressJump || Entity.pressC) {
            setActive();
        } else if (Entity.pressAlt || Entity.pressD) {
            setInactive();
        }
    }

    /** True once the airborne update has left kind 2 (it landed or changed group). */
    private boolean handleLanding() {
        return kind != 2;
    }

    /** True while a state is queued after the current animation (Actor.counter). */
    private boolean isHanging() {
        return counter != NONE;
    }

    /** Solid ground one pixel below the left foot. */
    private boolean touchesWallLeft() {
        return Actor.isSolidAt(bounds[0], bounds[3] + 256);
    }

    /** Solid ground one pixel below the right foot. */
    private boolean touchesWallRight() {
        return Actor.isSolidAt(bounds[2], bounds[3] + 256);
    }

    /** Both top corners still hold bar tiles (type 24). */
    private boolean isOnRope() {
        return checkSideTiles(0, 0, true, true, 24);
    }

    /** Restarts the current animation from its first frame. */
    private void resetFrame() {
        tileRow = 0;
        time = 0;
    }

    /** Shows the marker with the animation at the actor's centre. */
    private void markCenter(int anim) {
        placeMarker(getCenterX(), getCenterY(), anim);
    }

    /** A wave object of the type at (x, y) with the given id. */
    private Actor spawnObject(int type, int id, int x, int y) {
        Actor a = Actor.spawn(type, x, y);
        a.id = id;
        return a;
    }

    /** A projectile of the kind and animation at (x, y), moving at speed along its facing. */
    private Actor createChild(int kind, int anim, int speed, int x, int y, int attrs) {
        return Actor.build(x, y, 0, 0, speed, kind, anim, attrs, false, this);
    }

    /** Entity's type-20 trigger zones act only once the player's current animation has played out. */
    boolean canTrigger() {
        return isAnimationDone();
    }
}
