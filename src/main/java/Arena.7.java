/**
 * Per-frame controller for the player actor. The outer switch is keyed on stateGroup and the inner
 * switches on action; most branches set a new action or group and return at once, so only one
 * transition happens per frame.
 */
public final class Arena extends Actor implements ItemConstants {

	static Arena instance;
	private static Arena pending;
	private Actor pendingSource;
	static Animation bubble;

	private int tileLeft;
	private int groundTile;
	private int tileRight;
	private int guardPhase;
	private boolean ducking;
	private boolean hitUpper;
	private boolean attackPending;
	Actor owner;
	private boolean facingLeft;
	private boolean dirtyFlag;
	boolean climbing;
	private boolean frozen2;
	private boolean dashing;
	int moveX;
	int extraFlags;
	private static int[] chainStates = { 67, 68, 69 };
	private static byte[] chainWeights = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 18 };

	Animation animator;
	int mode;

	private boolean attackQueued = false;
	int attackCooldown;
	int stateParam;
	boolean stateFlag;
	public static byte[] defaultCounts = { 3, 3, 3, 3 };
	private static int savedState;
	private static int stepCounter;
	public static boolean inputEnabled;
	static int globalCounter;
	static boolean globalFlag = false;
	static int[] sharedValues = new int[10];

	private void updateFrame() {
		lastPosX = this.posX;
		lastPosY = posY;
		if (!Game.isPaused()) {
			updatePhysics();
			setVerticalSpeed(0);
			// Gravity is skipped on a frame that had an attack pending, and in group 14 while
			// still moving vertically. attackPending is cleared below, so the skip lasts only one
			// frame.
			if (!this.attackPending && (this.stateGroup != 14 || this.velY == 0)) {
				applyGravity(true);
			}
			// Status 9 is checked before status 2, so when both are set, death 231 wins. The
			// stateGroup guard keeps the death state from being entered again.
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
			this.attackPending = false;

			if (this.frozen2 && stateGroup != 2) {
				this.frozen2 = false;
			}

			if (GameSprite.keyToggle) {
				setAlternateMode(true);
			} else if (this.hasFlag(32)) {
				setAlternateMode(false);
			}
			specialAttack: {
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
						stepCounter = 1;
						inputEnabled = true;
						// savedState 0 plays intro animation 9. A queued attack plays 10, and
						// otherwise the cursor box opens.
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
			if (this.isTouching(32768)) {
				if (this.isSupported()) {
					this.counters[49] = 0;
				} else {
					this.counters[49] += Game.frameDelta;
					if (this.counters[49] > 500 && this.action != 0 && this.action != 23 && this.action != 24
							&& this.action != 41 && this.action != 42 && this.action != 43) {
						this.changeState(2, 61);
					}
				}
			}
			switch (this.action) {
			case 0:
				this.updateIdle();
				break;
			case 17: {
				int speed = 0;
				// The speed table has ten entries. Frames past the end give speed 0, so a long
				// slide stops instead of indexing out of range.
				if (this.frameIndex < chainWeights.length) {
					speed = chainWeights[this.frameIndex];
				}
				if (this.isFacingLeft()) {
					speed = -speed;
				}
				// The speed is shifted into the 8-bit fixed-point velocity used elsewhere, so
				// table value 9 becomes 2304 and the last entry 18 becomes 4608.
				this.setVelocityX(speed << 8);
			}
			// Action 17 has no break above, so it falls through into the shared walking logic
			// after setting its own speed.
			case 1:
			case 2:
			case 3:
			case 4:
			case 18:
				if (this.action == 2 && this.probeFlags(262144) == 262144) {
					this.changeState(10, 215);
					return;
				}
				if ((GameSprite.keyFire || GameSprite.keyFireLeft || GameSprite.keyFireRight) && !this.dirtyFlag
						&& (this.canGuard() || anyActiveUnit()) && !this.facingLeft) {
					this.setAction(94);
					return;
				}
				if (this.action == 1) {
					this.counters[28]++;
					if (GameSprite.keyDownLeft || GameSprite.keyDownRight) {
						this.setAction(22);
						return;
					}
				}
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
				if (!GameSprite.keyDown && !GameSprite.keyDownLeft && !GameSprite.keyDownRight
						|| this.action != 2 && this.action != 17) {
					if (GameSprite.keyInteract) {
						if (this.probeFlags(1114123) == 65536) {
							this.setAction(this.nextComboAction());
						}
					} else if (!this.tryInteract(false)) {
						if (GameSprite.keyRight && this.isFacingRight() || GameSprite.keyLeft && this.isFacingLeft()) {
							if (this.isFacingRight() && this.velX < 0 || this.isFacingLeft() && this.velX > 0) {
								this.setVelocityX(-this.posX);
							}
							boolean longWalk = this.action == 1 && this.counters[28] > 22;
							boolean steady = longWalk || this.action == 18 && this.isAnimationDone();
							boolean settled = steady || this.action == 17 && this.isAnimationDone();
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
				if ((this.isTouching(512) || this.isBlocked(512)) && !this.isBlocked(1024) && this.hasTypeSevenNearby()) {
					this.changeState(7, 193);
					return;
				}
				if (!this.isOnGround()) {
					if (Actor.isSolidTile(this.guardPhase)) {
						// Fixed-point snap: 3840 is fifteen units of 256. Subtracting 256 keeps
						// the bottom inside the tile before snapping, so a bottom exactly on a
						// tile edge is not pushed into the next tile.
						this.setPosY(Actor.snapToTile(this.bounds[3] + 3840 - 256));
						this.setVerticalSpeed(0);
					}
					// Ground is tested again after the snap, so falling is entered only if the
					// snap did not land the actor.
					if (!this.isOnGround()) {
						if (this.isNearTypeTwentyOne()) {
							this.changeState(2, 63);
							return;
						}
						this.changeState(2, 61);
						return;
					}
				} else if (!this.tryPlaceSpecial()) {
					if (this.actionTicks <= 2 || !this.canDropLeft() || this.action == 17) {
						this.finishStep(2);
						return;
					}
					// This repeats the placement attempt above after the drop check and before
					// switching to group 3 action 158. The order matters: if the ledge state were
					// entered first, a placement that would have succeeded is skipped.
					if (!this.tryPlaceSpecial()) {
						this.changeState(3, 158);
						return;
					}
				}
				// Every walking path ends here, so the idle code after this switch is never
				// reached from actions 1 to 4, 17 and 18.
				return;
			case 5:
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
					if (this.isFacingRight() && Actor.isSlopeLeft(here) && Actor.isSlopeLeft(front) && Actor.isSlopeRight(far)
							|| this.isFacingLeft() && Actor.isSlopeRight(here) && Actor.isSlopeRight(front)
									&& Actor.isSlopeLeft(far)) {
						// The step is taken only when both near tiles slope one way and the far
						// tile slopes back. The actor is moved past the step and one tile higher.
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
			// Actions 12 and 15 break out of the inner switch, as does 0 after updateIdle, into
			// the idle handling below.
			case 12:
			case 15:
				break;
			case 14:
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
				if (!this.isOnGround()) {
					if (this.isNearTypeTwentyOne()) {
						this.changeState(2, 63);
						return;
					}
					this.changeState(2, 61);
					return;
				}
				if (!this.tryPlaceSpecial() && (this.action != 22 || !this.tryClimb())) {
					if (this.action == 19 && GameSprite.keyDown && this.hasFlag(64)) {
						this.changeState(10, 208);
						return;
					}
					if (!GameSprite.keyUp && (!GameSprite.keyUpLeft && !GameSprite.keyUpRight || this.dirtyFlag)
							&& (this.action != 22 && this.action != 21 || !this.isAnimationDone())) {
						if (GameSprite.keyInteract) {
							if (this.facingLeft) {
								if (this.mode == 2 && (this.isFacingLeft()
										&& Actor.tileAt(this.hitBox[0], Actor.bottomOf(this.hitBox)) != 28
										|| this.isFacingRight()
												&& Actor.tileAt(this.hitBox[2], Actor.bottomOf(this.hitBox)) != 28)) {
									this.setAction(85);
								}
							} else if (this.action != 19 && this.action != 20) {
								// A pending 65 or 66 is not queued again, so holding the key does
								// not keep restarting the combo.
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
								if (GameSprite.keyDown) {
									// 256 below the bottom edge reads the tile just under each
									// foot. Group 4 action 150 is entered only when both feet are
									// over tile 24.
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
			case 51:
				if (this.frameIndex == this.offsets.frameCount(this.animId) - 1) {
					this.playAnimation(160);
				}
				return;
			case 65:
				this.stepCombo();
				return;
			case 66:
				this.stopHorizontal();
				if (this.mode == 0) {
					int queued = this.pendingAction();
					// A queued combo step later than the current one already exists, so this frame
					// neither queues nor advances.
					if (Game.inRange(queued, 67, 72) && queued > this.action) {
						return;
					}
					if (GameSprite.keyInteract) {
						// The queued action is 68. The chain below can only advance as far as 69.
						this.queueAction(this.animId, 68);
					}
				}
				this.stepCombo();
				return;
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
				// The finished last step of the chain resets to idle with a flash, even if the
				// step above already set idle.
				if (this.isAnimationDone() && this.action == 69) {
					this.flashColor = -86065491;
					this.setAction(0);
					return;
				}
				if (this.hasFlag(1)) {
					this.setAction(93);
					this.clearFlag(1);
					return;
				}
				// A return value of 2015 arms flag 1, and the next frame switches to action 93 and
				// clears the flag.
				if (this.stepCombo() == 2015) {
					this.setFlag(1);
				}
				return;
			case 70:
			case 71:
			case 72:
				if (this.links[0] != null && this.links[0].kind != 26) {
					this.alignToTarget();
				}
				this.followPath(GameSprite.motionPath, 1);
				if (!GameSprite.isMoving(GameSprite.motionPath)
						&& GameSprite.overlaps(((Actor) this.links[0]).bounds, GameSprite.motionPath)) {
					this.links[0].sendMessage(2001, 94, this);
				}
				return;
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
			case 87:
				this.stopHorizontal();
				if (this.actionTicks == 6) {
					// links[0] is used without a null check. The link is cleared right after the
					// message, so the message goes out only once.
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
				this.counters[47] += Game.frameDelta;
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
			case 98:
				if (this.getTarget() != null) {
					// Item index from the target's animation id: ids 38 to 40 give item 0, and 41
					// gives item 1.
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
						// companion.boxData appears to be in whole units and is shifted into
						// fixed-point before the distance is compared with 15360.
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
				boolean leapForward = !this.dirtyFlag
						&& (GameSprite.keyUpLeft && this.isFacingLeft() || GameSprite.keyUpRight && this.isFacingRight())
						&& !anyActiveUnit();
				boolean leapBack = !this.dirtyFlag
						&& (GameSprite.keyUpRight && this.isFacingLeft() || GameSprite.keyUpLeft && this.isFacingRight())
						&& !anyActiveUnit();
				boolean jumpForward;
				// Without a load, the leap always happens. With a load, it happens only when
				// nothing blocks the way ahead.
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
				// finishStep runs after any idle transition, including none.
				this.finishStep(2);
				break;
			}
			this.changeState(7, 193);
			break;
		}
		case 2:
			resolveJumpAction();
			// The landing and placement step is skipped while action 58 is playing.
			if (!isAirborne() && this.action != 58) {
				tryPlaceSpecial();
				return;
			}
			break;
		case 3: {
			switch (this.action) {
			case 156:
				if (!this.tryShiftSidewaysStep()) {
					this.setAction(157);
					return;
				}
				break;
			case 157:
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
				if (!this.canDropRight()) {
					this.changeState(2, 61);
					return;
				}
				if (this.hasLedgeLeft() || this.hasLedgeRight()) {
					this.snapToLedge();
					this.changeState(1, 15);
					return;
				}
			// Actions 159 and 164 fall through into 165 when no ledge is found, so all three share
			// the climb-out input check.
			case 165:
				this.updateAnimation();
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
				if (!this.isAtLadderTop()) {
					if (!this.isTouching(512) && !this.isBlocked(512) || this.isBlocked(1024) || !this.hasTypeSevenNearby()) {
						break;
					}
					this.changeState(7, 193);
					return;
				}
				// The actor is nudged right by 4 units before the climb is resolved. If the key
				// checks change nothing, it returns to rest action 147.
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
			switch (this.action) {
			case 233:
			case 234:
				Actor.endLevel();
				// A life is taken when the death action runs. The game ends when adjustLives
				// reports that none are left.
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
}
