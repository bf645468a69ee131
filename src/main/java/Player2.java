/**
 * Player logic built on Actor, made of state tests, one-frame motion integration that follows
 * ground slopes, tile probes for walls, ledges and ground, and a per-frame flag bitset. During a
 * frame addFlag records bits in offsetY and applies their effects. updateActions then undoes the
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
    private int lastX;
    private int counter3;
    private int leftTileType;
    private int frameIndex;
    private int blockedLeftTicks;
    private int blockedRightTicks;
    private int groundFlags;
    // Counts down by one each frame.
    private int jumpTicks;
    private boolean flagA2;
    private boolean flagB2;
    private boolean blockedK;
    private boolean blockedL;
    private boolean attackDone;
    // Counts down by one each frame.
    private int cooldownTicks;
    // Grows by Util.frameDelta until it reaches 5000.
    private int idleCounter;
    Actor base;
    private boolean facingLeft;
    private boolean dead;
    private boolean flagH;
    private boolean frozen;
    boolean canMove;
    private boolean dead2;
    private boolean canAttack;
    // Flag bits that were active during the previous frame.
    int offsetX;
    // Flag bits added during the current frame.
    int offsetY;

	private static int[] chainStates = {67, 68, 69};
	private static byte[][] offsetTable = {
			{0},
			{0},
			{0, 0, 0, 14, -2},
			{0, 0, 0, 6, 1, 1, 1, 3, 0},
			{0, 0, 8, 2, 13, 1, 10, 0, 0},
			{0, 0, 10, 0, 12, 4, 5, 6, 0},
	};

	private static byte[] pointTable = {12, 12, 12, 12, 12, 12, 12, 12, 12, 24};
	private static byte[] operandSizes = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};
	Player animator;
	int animFrame;
	private boolean blockedFlag = false;
	int attackFrame;
	int ammo;
	int savedValue;
	boolean canFire;

	public static byte[] sizeBytes = {3, 3, 3, 3};
    private static int counter2;
    private static int sharedTimer;

	public static boolean flagG;
	static int cameraX3;
	static int cameraY3;
    static boolean enabled = false;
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
		if (testFlag(16) && mode == 8)
			return true;
		if (handleEvent(256))
			return true;
		if (state == 107)
			return true;
		int flags = 8388608;
		if (testFlag(flags))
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
		int dir = Entity.lookupTypeIndex(depth);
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
		ghost.kind = self.kind;
		ghost.mode = self.mode;
		ghost.state = self.state;
		ghost.setPosition(self.posX, self.posY);
		ghost.setVelocity(self.velX, self.velY);
		ghost.setAcceleration(self.accelX, self.accelY);
		// Replaces the copied horizontal acceleration with 0 and keeps the vertical one, so only
		// velocity drives the predicted x step.
		ghost.setAcceleration(0, ghost.accelY);
		ghost.integrateMotion();
		// The returned array is the shared static Entity.drawSpriteList, which addFlag also fills
		// through computeAnchor, so callers must read it before anything else writes it.
		Entity.drawSpriteList[0] = ghost.posX;
		Entity.drawSpriteList[1] = ghost.posY;
		return Entity.drawSpriteList;
	}

    /**
     * Moves the actor by one frame of velocity and acceleration. In debug
     * mode the step is scaled by Util.scaleX percent. On ground slopes the
     * vertical step follows the slope.
	 */
	public final void integrateMotion() {
		// Zeroing the deltas lets callers that read deltaX and deltaY, such as canSeePlayer, see a
		// standstill.
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			deltaY = 0;
			deltaX = 0;
			return;
		}
		// Slope following applies only while moving horizontally in modes 1, 10 or 12.
		boolean slopeB = velX != 0 && (mode == 1 || mode == 12 || mode == 10);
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
		deltaX = ((((velX * shift) / 62) << 1) + ((srcA * shift) / 62)) >> 1;
		deltaY = ((((velY * shift) / 62) << 1) + ((srcB * shift) / 62)) >> 1;
		if (slopeB) {
			// Probes just below the bottom bound and, if that tile is type 0, one tile (5120)
			// further down.
			int cornerType = Util.tileAt(posX, bounds[3] + 256);
			if (cornerType == 0)
				cornerType = Util.tileAt(posX, bounds[3] + 5120 + 256);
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
		velX += srcA;
		velY += srcB;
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
    final void addFlag(int flag) {
        // The bit stays in offsetY until updateActions moves it to offsetX, and its effects are
        // undone there unless addFlag is called with it again in the following frame.
        offsetY |= flag;
		// The switch matches the exact value, so a call with several bits combined only records
		// them and applies no effect.
		switch (flag) {
			case 8: {
				// drawSpriteList receives the first anchor point and altSpriteList the second;
				// frame 158 is used when spriteFrame lies in 153 to 171, otherwise 139.
				computeAnchor(Entity.drawSpriteList, 2);
				if (spriteFrame >= 153 && spriteFrame <= 171)
					Entity.setupSprite(stageMode, 158, 0, Entity.altSpriteList, attributes);
				else
					Entity.setupSprite(stageMode, 139, 0, Entity.altSpriteList, attributes);
				applyFrame(Entity.altSpriteList);
				Actor tgt0 = (Actor) links[0];
                vars[45] = 15;
				vars[46] = 8;
				// While vars[30] has not passed vars[31], each call lowers vars[36] by vars[35]
				// (floored at 0), counts vars[30] up, and aims a spread of plus and minus vars[36]
				// >> 8 around vars[37]; with vars[36] = 2048 that is plus and minus 8.
				if (vars[30] <= vars[31]) {
                    vars[36] -= vars[35];
                    if (vars[36] <= 0)
                        vars[36] = 0;
					vars[30]++;
					// Without a target the counter is reset to 0, and a fixed angle of 128 or 0,
					// chosen by isActive, is used from both anchors.
					if (tgt0 == null)
						vars[30] = 0;
					if (tgt0 == null) {
						if (isActive())
							vars[37] = 128;
						else
							vars[37] = 0;
						vars[38] = vars[37];
					} else {
						// The aim point is the target's center x at a quarter of its height below
						// its top, because the minus binds before the shift: top 0 and bottom
						// 10240 give y 2560.
						vars[37] = Util.atan2Fixed(tgt0.getCenterX() - Entity.drawSpriteList[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.drawSpriteList[1]);
						vars[38] = Util.atan2Fixed(tgt0.getCenterX() - Entity.altSpriteList[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.altSpriteList[1]);
					}
                    int dx1 = 160;
					if (tgt0 != null)
						dx1 = Entity.angleBetween(posX, posY, tgt0.posX, tgt0.posY);
					vars[39] = Entity.drawSpriteList[0];
					vars[40] = Entity.drawSpriteList[1];
					computeSpread(dx1, vars[37] + (vars[36] >> 8), vars[37] - (vars[36] >> 8));
					return;
				}
                if (tgt0 == null) {
					if (isActive())
						vars[37] = 128;
					else
						vars[37] = 0;
					vars[38] = vars[37];
					vars[39] = Entity.drawSpriteList[0];
					vars[40] = Entity.drawSpriteList[1];
					computeSpread(160, vars[37], vars[37]);
					return;
				}
				// Once the counter has passed vars[31], the target point is stored in vars[41] to
				// vars[44] and no spread is computed.
				vars[39] = Entity.drawSpriteList[0];
				vars[40] = Entity.drawSpriteList[1];
				vars[41] = vars[43] = tgt0.getCenterX();
				vars[42] = vars[44] = tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2);
				vars[38] = Util.atan2Fixed(tgt0.getCenterX() - Entity.altSpriteList[0], tgt0.bounds[1] + (tgt0.bounds[3] - tgt0.bounds[1] >> 2) - Entity.altSpriteList[1]);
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

    /** Passes the value to every entity of kind 11. */
    private void notifyListeners(int value) {
        for (int idx = 0; idx < Entity.entityCount; idx++) {
            Entity entity;
            if ((entity = Entity.entities[idx]).kind == 11)
                entity.receiveSignal(value, 0, this);
        }
    }

    /**
     * Carrying puts the shared item in link slot 1, sets flags 64 and 128 and enters state 19;
     * releasing clears the link and flags but leaves the state as it is.
     */
    private void setCarrying(boolean carrying) {
        if (carrying) {
            links[1] = Entity.sharedItem;
            setFlag(64);
            setFlag(128);
            setState(19);
            return;
        }
        links[1] = null;
        clearFlag(64);
        clearFlag(128);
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
		setFlagBits(1, 0);
		links[1] = null;
		links[0] = null;
		stateFlags &= 0x300000;
    }

    /**
     * After velocity is cleared, the vertical acceleration is set to 1024 and the horizontal one
     * is kept.
     */
    final void isBlockedFromPlayer() {
        setFlagBits(2, 61);
        clearAllVelocity();
        setAcceleration(accelX, 1024);
	}

    /**
     * Same reset as isPlayerInRangeAlt with velocity cleared first and state bits (1, 19) instead
     * of (1, 0).
     */
    final void canAttackPlayer() {
        clearAllVelocity();
        setFlagBits(1, 19);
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
			if (clampToCamera() || mode == 14) {
				idleCounter = 0;
			} else {
				// The counter can overshoot: 4990 + 33 gives 5023. It then stops growing, so
				// setAction(4) repeats every frame while health stays below maximum.
				if (idleCounter < 5000)
					idleCounter += Util.frameDelta;
				if (idleCounter >= 5000 && getHealth() < getMaxHealth()) {
					setAction(4);
				}
			}
		}
	}

    private boolean bumpCounter() {
        // Reads offsetY, which updateActions resets to 0, so it can only return true when called
        // before updateActions in the same frame.
        if (testFlag(1 << 24) && alertNearby(0x8000)) {
            attackDone = true;
            return true;
        }
        return false;
    }

    private boolean incrementTally() {
        // Also reads this frame's bits, so the same ordering with updateActions applies.
        if (alertNearby(0x8000) && meter >= 100) {
            setFlagBits(2, 61);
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
                self.spawnEvent(2003, 64, null);
            else {
                f = Actor.scanTargets(1048648, self.bounds, self);
                if ((f & 0xC0000) != 0)
                    self.spawnEvent(2051, 64, null);
                else {
                    f = Actor.scanTargets(544, self.bounds, self);
                    if ((f & 0xC0000) != 0)
                        self.spawnEvent(2052, 64, null);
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
        // addFlag calls.
        offsetX = offsetY;
        offsetY = 0;
        // vars[48] drains by 1 per frame in state 57, refills by 4 up to 64 outside states 55 to
        // 57, and holds in 55 and 56; starting from 64, the 65th frame in state 57 takes it below
        // 0 and triggers setFlagBits(14, 234).
        if (state == 57) {
            vars[48]--;
            if (vars[48] < 0) {
                vars[48] = 0;
                setFlagBits(14, 234);
            }
        } else if (state != 56 && state != 55) {
            vars[48] += 4;
            if (vars[48] > 64) vars[48] = 64;
        }
        if (links[9] != null) {
            // Link 9 is held 521 above the actor, at a depth 512 beyond the larger of its own posZ
            // and the active enemy's.
            if (posZ > Actor.activeEnemy.posZ)
                links[9].setPosition3(posX, posY - 521, posZ + 512);
            else
                links[9].setPosition3(posX, posY - 521, Actor.activeEnemy.posZ + 512);
        }
        // The following boss and hovered handling runs only on levels whose palette entry has bit
        // 0x10000.
        if ((Util.palette[Util.levelIndex] & 0x10000) != 0) {
			if (Actor.bossActor != null) {
				if (current.deathTimer > 0)
					Actor.bossActor.deathTimer = 0;
				// When the boss reaches baseZ it is destroyed if the current player's death timer
				// is running, otherwise it is moved back to baseZ + 38400 - 2560.
				if (Actor.bossActor.posZ <= Actor.baseZ) {
					if (current.deathTimer > 0) {
						Actor.bossActor.destroy();
						Actor.bossActor = null;
					} else {
						Actor.bossActor.posZ = Actor.baseZ + 38400 - 2560;
					}
				}
			}
			if (!current.testFlag(0x8000000)) {
				if (Actor.hovered == null) {
					Actor.hovered = Actor.create(current.posZ + 38400);
					Actor.pendingCount2 = 40960;
				} else if (current.posZ + 38400 - Actor.hovered.posZ > Actor.pendingCount2) {
					Actor.hovered = Actor.create(current.posZ + 38400);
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
		stepAlong(0);
		if (type == 5) {
			int found = 0;
			int wallX = posX;
			// With deltaY below 0 the search starts one tile above the top bound and steps down by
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
				for (; deltaY < 0 ? (checkY <= posY + 5120 - 256)
						: (checkY >= bounds[1] - 10240 + 256); checkY += deltaY > 0 ? -5120
								: 5120) {
					int tile = Util.tileAt(wallX, checkY);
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
			setPosition(wallX, (posY - bounds[1]) + Actor.snapToTile(checkY) + 256);
			if (preAdjust) {
				stepAlong(0);
				if (isActive())
					setAnimTarget(Actor.snapToTile(posX) + 5120 - 256, bounds[2]);
				else
					setAnimTarget(Actor.snapToTile(posX), bounds[0]);
			}
		}
		stepAlong(0);
	}

	/** Checks the tile ahead in the direction of horizontal movement. */
	private boolean storeTarget() {
        if (velX > 0) {
            // Probes just inside the leading edge, shifted by this frame's velocity, one tile
            // above the top bound.
            int t = Util.tileAt(bounds[2] + velX - 256, bounds[1] - 5120);
            if (Actor.isFlyLevel(t)) {
                setFlagBits(5, 171);
                return false;
            }
            // Any tile other than 24 or 7 ahead enters state 147, so true is returned only when
            // the tile ahead is 24 or 7, or when velX is 0.
            if (t != 24 && t != 7) {
                setState(147);
                return false;
            }
        }

        if (velX < 0) {
            int t = Util.tileAt(bounds[0] + velX + 256, bounds[1] - 5120);
            if (Actor.isFlyLevel(t)) {
                setFlagBits(5, 171);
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
        if ((Util.palette[Util.levelIndex] & 0x10000) != 0) return false;
        int id;
        if (isRightSide())
            id = Util.tileAt(bounds[2], bounds[1] - 5120);
        else
            id = Util.tileAt(bounds[0], bounds[1] - 5120);
        // True when the tile one row above the leading top corner has a type below 9 and the actor
        // is not on a type 28 tile.
        boolean eat = id < 9;
        if (canBeGrabbed()) eat = false;
        return eat;
    }

    /** Returns true if ground is present below the actor while it is not rising. */
	private boolean checkFlank() {
		if (velY < 0)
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
			if (Util.tileAt(footY = bounds[0], bounds[1]) == 0)
				setAnimTarget(Actor.snapToTile(footY + 5120) + wallType, footY);
			else
				setAnimTarget(Actor.snapToTile(footY + 5120) - 5120 + wallType, footY);
		} else {
			int footX;
			if (Util.tileAt(footX = bounds[2], bounds[1]) == 0)
				setAnimTarget(Actor.snapToTile(footX - 5120) + 5120 - wallType - 256, footX);
			else
				setAnimTarget(Actor.snapToTile(footX) + 5120 - wallType - 256, footX);
		}
	}

	/** Returns true if solid ground lies under the predicted next position. */
	private boolean canSeePlayer() {
        // Rising, judged by velocity plus acceleration, never counts as grounded.
        if (velY + accelY < 0) return false;
        int[] d = drawHitBox();
        int x = d[0];
        // While blocked horizontally, or after 9 blocked ticks, the current x is tested instead of
        // the predicted one.
        if ((blockedK && velX < 0) || (blockedL && velX > 0))
            x = posX;
        if ((velX < 0 && blockedLeftTicks >= 9) || (velX > 0 && blockedRightTicks >= 9))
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
		if (Entity.turnLeftRequested)
			turnLeft();
		else if (Entity.turnRightRequested)
			turnRight();
		// When isActive holds the push is to the left (negative velocity), otherwise to the right;
		// a blocked result for counter3 gives speed 2560 with animation 123, otherwise 1024 with
		// 122.
		if (isActive()) {
            if (Actor.isBlockedA(counter3)) {
                playAnim(123, -1);
                setVelocity(-2560, 0);
            } else {
                playAnim(122, -1);
                setVelocity(-1024, 0);
            }
        } else {
            if (Actor.isBlockedB(counter3)) {
                playAnim(123, -1);
                setVelocity(2560, 0);
            } else {
                playAnim(122, -1);
                setVelocity(1024, 0);
            }
        }
    }

    /** Returns true if a tile of type 28 is under either foot and the actor is at most one tile tall. */
    final boolean canBeGrabbed() {
        if ((Util.tileAt(bounds[0], bounds[3]) == 28 || Util.tileAt(bounds[2], bounds[3]) == 28)
                && bounds[3] - bounds[1] <= 5120)
            return true;
        return false;
    }

}
