/**
 * Player2 turns numbered event codes into reactions on this actor. handleEvent3 is the dispatcher:
 * most branches call getTableIndex with a pair of numbers, and many also change flags, links in
 * linkedActors, position or velocity. Branches read shared static input from Entity: the held-key
 * booleans, pressedKey, and focusEntity as the sender. Branches also read the static current
 * instance. startAction arms the jumpTicks gate and charges health, and the action events run only
 * while that gate is at zero or below. changeState compares kind and state with their previous
 * values and runs follow-up work only for whichever of the two changed.
 */
public final class Player2 extends Actor {

    /**
     * Shared instance read by the event handler: its windowY gates target binding in event 2024,
     * and its kind 14 silences the action sounds.
     */
    static Player2 current;

    private int counter3;

    /**
     * startAction sets this to 16; the action events 2002, 2045, 2049 and 2056 run only while it
     * is zero or below.
     */
    private int jumpTicks;

    private boolean attackDone;

    /**
     * Reset to 0 each time startAction runs.
     */
    private int depthB;

    /**
     * Chooses the action sound: 33 whenever true, otherwise 23 or 13 depending on the event.
     */
    private boolean facingLeft;

    private boolean dead2;

    /**
     * Event 2028 clears bit 0x200 here and in offsetY, leaving all other bits as they were.
     */
    int offsetX;

    int offsetY;

    Player animator;

    /**
     * Event 2050 writes pressedKey here only while this holds -1, so the first value after a reset
     * wins and later ones are ignored.
     */
    int animFrame;

    private boolean blockedFlag = false;

    /**
     * changeState sets this back to 0 when entering states 26, 74 or 218.
     */
    int attackFrame;

    /**
     * Static five-slot table shared by every instance; event 2048 fills the first null slot, and
     * it silently drops the actor when all five are taken. It does not check for an actor that is
     * already listed.
     */
    static Actor[] activeEnemies = new Actor[5];

    /**
     * Unknown codes reach default and do nothing. Many cases cast Entity.focusEntity to Actor or
     * dereference it without a check, so those events need a non-null Actor sender.
     */
    private void handleEvent3(int event) {
        switch (event) {


            case 2048: {
                Actor other = (Actor) Entity.focusEntity;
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
                addFlag(0x200000);
            }
            case 2009: {
                addFlag(0x2);
                break;
            }
            case 2019: {
                // Slot 28 of statusText is zeroed before the table switch, so the new entry starts
                // from 0.
                statusText[28] = 0;
                getTableIndex(1, 1);
                break;
            }
            case 2016: {
                // Passes true only when the pressed key is exactly 1.
                reportToPlayer(Entity.pressedKey == 1);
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

                addFlag(0x4);
                break;
            }
            case 2053: {
                attackDone = true;
                addFlag(0x40000);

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
                Actor other = (Actor) linkedActors[4];
                int duplicatedNonSlopeAction;

                if (Entity.upHeld) {
                    setActive();
                    
                } else if (Entity.downHeld) {
                    setInactive();
                } else if (Entity.actionHeld) {

                    // Hand-off: when the linked actor lacks bit 0x1 and its slot-0 actor has type
                    // 0x19, that actor is sent 2002 and becomes the new slot-4 link.
                    if (!other.hasFlagBit(0x1) && other.linkedActors[0] != null && other.linkedActors[0].type == 0x19)
                    {
                        ((Actor) other.linkedActors[0]).sendMessage(2002, -1, other);
                        // Distance in units of menuLeft[9] << 8, taken after removing one unit.
                        // Example: a y difference of 4096 with menuLeft[9] = 2 gives (4096 - 512)
                        // / 512 = 7. That value is copied to statusText[4] as the reference
                        // length.
                        other.statusText[3] = Math.abs((self.posY - other.posY - (other.menuLeft[9] << 8)) / (other.menuLeft[9] << 8));
                        other.statusText[4] = other.statusText[3];
                        other.setState(0);
                        self.linkedActors[4] = other.linkedActors[0];
                        self.getTableIndex(9, 49);
                    }
                } else if (Entity.leftHeld) {
                    // Left and right release the link only when handleEvent(8388608) returns
                    // false. Left faces with setActive and right with setInactive; both set
                    // statusText[3] to statusText[4] + 4 and clear slot 4.
                    if (!self.handleEvent(8388608))
                    {

                        other.statusText[3] = other.statusText[4] + 4;
                        self.setActive();
                        self.getTableIndex(2, 34);
                        self.linkedActors[4] = null;
                        other.setState(0);
                    }
                } else if (Entity.rightHeld) {
                    if (!self.handleEvent(8388608)) {
                        other.statusText[3] = other.statusText[4] + 4;
                        self.setInactive();
                        self.getTableIndex(2, 34);
                        self.linkedActors[4] = null;
                        other.setState(0);
                    }
                } else if (Entity.climbUp) {

                    // Nothing moves while the linked actor carries bit 0x1.
                    if (other.hasFlagBit(0x1)) {
                        break;
                    }
                    // When both statusText[0] and [1] are zero, [2] records the direction: +1 here
                    // and -1 in the slidingDown branch.
                    if (!(other.statusText[1] != 0 || other.statusText[0] != 0)) {
                        other.statusText[2] = 1;
                    }

                    // The update runs only when [1] is not positive and [0] is not negative.
                    // Inside the cap -([5] << 8), [1] is set to that cap divided by [7]. Example:
                    // [5] = 4 and [7] = 2 give -1024 / 2 = -512. [7] and [8] must be nonzero, or
                    // the division throws.
                    if (!(other.statusText[1] > 0 || other.statusText[0] < 0)) {
                        if (!(other.statusText[1] > 0 || other.statusText[1] <= -(other.statusText[5] << 8))) {
                            other.statusText[1] = -(other.statusText[5] << 8) / other.statusText[7];
                        } else {
                            other.statusText[1] += (other.statusText[6] << 8) / other.statusText[7];
                        }

                        // Example: [8] = 4, [1] = -512, [7] = 2 gives ((1024 - 512) / 4) / 2 = 64
                        // added to [0].
                        other.statusText[0] += (((other.statusText[8] << 8) + other.statusText[1]) / other.statusText[8]) / other.statusText[7];
                    }

                    // Bit 2 on the linked actor forces entry 135. Otherwise the sign of [1]
                    // chooses: 134 for zero or below, 133 above zero.
                    if (!other.hasFlagBit(2)) {
                        if (other.statusText[1] <= 0) {
                            self.getTableIndex(9, 134);
                        } else {
                            self.getTableIndex(9, 133);
                        }
                    } else {
                        self.getTableIndex(9, 135);
                    }
                } else if (Entity.slidingDown) {

                    if (other.hasFlagBit(0x1)) {
                        break;
                    }

                    if (!(other.statusText[1] != 0 || other.statusText[0] != 0)) {
                        other.statusText[2] = -1;
                    }
                    // Mirror of the climbUp branch: the signs flip, and a zero [1] now picks 133.
                    if (!(other.statusText[1] < 0 || other.statusText[0] > 0)) {
                        if (!(other.statusText[1] < 0 || other.statusText[1] >= (other.statusText[5] << 8))) {
                            other.statusText[1] = (other.statusText[5] << 8) / other.statusText[7];
                        } else {
                            other.statusText[1] -= (other.statusText[6] << 8) / other.statusText[7];
                        }

                        other.statusText[0] -= (((other.statusText[8] << 8) - other.statusText[1]) / other.statusText[8]) / other.statusText[7];
                    }

                    if (!other.hasFlagBit(2)) {
                        if (other.statusText[1] >= 0) {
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
                    if (Entity.stunned) {
                        if (!other.hasFlagBit(2) && !self.handleEvent(4194304)) {

                            if (other.statusText[0] != 0 || other.statusText[1] != 0) {
                                other.statusText[1] = 0;
                                other.statusText[0] = 0;
                                break;
                            }
                            // Stepping continues only in state 130, in state 132, or in 131 while
                            // grounded. Any other grounded state except 131 is sent to entry 130.
                            if (self.state != 130 && self.state != 132 && (self.state != 131 || !self.isGrounded())) {
                                if (self.state != 131 && self.isGrounded()) {
                                    self.getTableIndex(9, 130);
                                }
                                break;
                            }
                            // Each step consumes 2 from [3] when at least 2 remain, then clamps to
                            // a minimum of 1. Example: [3] = 2 becomes 0, then 1. With [3] = 1 it
                            // only shows entry 130.
                            if (other.statusText[3] - 0x2 >= 0) {
                                other.statusText[3] -= 0x2;
                                if (other.statusText[3] <= 0) {
                                    other.statusText[3] = 1;
                                }
                                self.resetFrame();
                                self.getTableIndex(9, 131);
                            } else {
                                self.getTableIndex(9, 130);
                            }
                        }
                        break;
                    }

                    if (Entity.climbing) {

                        if (!other.hasFlagBit(2)) {
                            if (other.statusText[0] != 0 || other.statusText[0] != 0) {
                                other.statusText[1] = 0;
                                other.statusText[0] = 0;
                                break;
                            }

                            // Advances [3] by one while [3] + 2 <= [4] - 2, that is while [3] <=
                            // [4] - 4. Example: with [4] = 10 it keeps climbing through 6, and at
                            // 7 it detaches: slot 4 is cleared, the actor snaps, and the linked
                            // actor goes to state 0.
                            int newPos = other.statusText[3] + 2;
                            if (newPos <= other.statusText[4] - 2) {
                                other.statusText[3] += 1;
                                self.getTableIndex(9, 132);
                            } else {
                                self.linkedActors[4] = null;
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
                    if (self.state != 130 && (self.isGrounded())) {

                        if (!other.hasFlagBit(2)) {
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
                if (getTarget() == null || getTarget() != Entity.focusEntity) {
                    // Binding needs windowY above 0, while following continues at windowY equal to
                    // 0.
                    if (current.windowY > 0) {
                        clearFlag(0x8);
                        getTableIndex(9, 54);
                        bindTarget((Actor) Entity.focusEntity);
                        flagSet = 1;
                    }
                }
                if (getTarget() == Entity.focusEntity) {
                    if (current.windowY >= 0) {
                        Actor other = (Actor) Entity.focusEntity;
                        moveTo(Entity.focusEntity.posX + sceneHeightTiles, other.prevX);
                        setPosY(Entity.focusEntity.posY);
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
                if (getTarget() == Entity.focusEntity) {
                    bindTarget(null);
                }
                break;
            }
            case 2032: {
                // Shifting left by 8 multiplies by 256, so a menuLeft value of 3 is stored as 768.
                statusText[51] = Entity.focusEntity.menuLeft[8] << 8;
                statusText[52] = Entity.focusEntity.menuLeft[9] << 8;
                getTableIndex(9, 46);
                break;
            }
            case 2034: {

                placeAt(Entity.focusEntity.posX, posY);
                getTableIndex(1, 75);
                break;
            }
            case 2050: {
                markWeapon(Entity.pressedKey);
                // animFrame stays -1 until a 2050 arrives; markWeapon runs on every 2050
                // regardless.
                if (animFrame == -1) {
                    animFrame = Entity.pressedKey;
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
                if (Entity.focusEntity.hasFlagBit(4)) {
                    getTableIndex(9, 140);
                } else {
                    getTableIndex(9, 139);
                }
                linkedActors[2] = Entity.focusEntity;
                placeAt(Entity.focusEntity.posX, Entity.focusEntity.posY);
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
                        || (Entity.focusEntity != null && Entity.focusEntity.type == 0x1A && ((Actor) Entity.focusEntity).state == 7) || (Entity.focusEntity != null && Entity.focusEntity.type == 0x1E && ((Actor) Entity.focusEntity).state == 48)) {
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
                        setAnimFrame(0, false);
                        return;
                    }
                }

                break;
            }
            case 2035: {
                // The sign of the sender's menuLeft[8] sets the facing: positive uses setInactive,
                // zero or below uses setActive. That same value, times 256, is the x move, and -23
                // << 8 = -5888 is the y move.
                if (Entity.focusEntity.menuLeft[8] > 0) {
                    setInactive();
                } else {
                    setActive();
                }
                moveFacing(Entity.focusEntity.menuLeft[8] << 8, -23 << 8);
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
                setFlag(0x10);
                getTableIndex(8, 198);
                // Links the entity whose id is pressedKey in slot 1.
                linkedActors[1] = Entity.findById(Entity.pressedKey);
                break;
            }
            case 2067: {
                setMaxSpeed(200);
                break;
            }
            case 2064: {
                setMaxSpeed(160);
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
                    setFlag(0x800000);
                    linkedActors[1] = Entity.focusEntity;
                    setMaxSpeed(160);
                    getTableIndex(8, 205);
                }
                break;
            }
            case 2030: {
                clearFlag(0x800000);
                setMaxSpeed(200);
                linkedActors[1] = null;
                getTableIndex(1, 19);
                break;
            }
            case 2031: {
                // With fire held, kind 1 grabs the sender. Kind 8 releases it instead, unless it
                // is already in state 206 or 207, so a second release is not restarted.
                if (Entity.fireHeld && kind == 1) {
                    setFlag(0x800000);
                    linkedActors[1] = Entity.focusEntity;
                    getTableIndex(8, 206);

                } else if (Entity.fireHeld && kind == 8 && state != 206 && state != 207) {
                    clearFlag(0x800000);
                    setMaxSpeed(200);
                    linkedActors[1] = null;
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
                Actor other = (Actor) Entity.focusEntity;

                // The sender's bit 2 faces with setInactive and bit 4 with setActive, both using
                // entry 144; with neither bit set the facing is left unchanged and entry 141 is
                // used.
                if (other.hasFlagBit(2)) {
                    setInactive();
                    getTableIndex(9, 144);
                } else if (other.hasFlagBit(4)) {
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
                linkedActors[4] = other;
                break;
            }
            case 2033: {
                getTableIndex(9, 48);
                // The sender's statusText[2] and [3] are used as the x and y coordinates.
                placeAt(Entity.focusEntity.statusText[2], Entity.focusEntity.statusText[3]);
                break;
            }
            case 2037: {
                linkedActors[4] = Entity.focusEntity;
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
                if (Entity.focusEntity.isMirrored()) {
                    startSequence(61);
                } else {
                    startSequence(67);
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
                Cell cell = Entity.findCell(Entity.pressedKey);

                placeAt(Actor.toPixels(cell.gridX),
                        Actor.toPixels(cell.gridY));

                clearAllVelocity();
                getTableIndex(3, 163);
                break;
            }
            case 2007: {
                // A held left key, with handleEvent(4) false, plays sound 7, faces with setActive,
                // uses entry 60 and sets phaseFlag to 1. The right key does the same with
                // setInactive.
                if ((Entity.leftHeld || Entity.altLeftHeld) && !handleEvent(4)) {
                    Util.playSound(7);
                    setActive();
                    getTableIndex(2, 60);
                    Entity.phaseFlag = 1;
                    break;
                }
                if (!(Entity.rightHeld || Entity.altRightHeld) || handleEvent(4)) {
                    // Without a left or right key, the push and slide inputs only set the facing
                    // and reset phaseFlag to 0, with no sound or entry. pushLeft and slidingDown
                    // use setActive; pushRight and climbUp use setInactive.
                    if (!(Entity.pushLeft || Entity.slidingDown)) {
                        if (!(Entity.pushRight || Entity.climbUp)) {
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
                if (!(state == 141 || state == 144) || linkedActors[4] != Entity.focusEntity) {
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
                Util.openScreen(1029, 1029, 16416);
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
                moveByFacing(87, -1);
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
            changeHealth(-Entity.pressedKey);
        }

        if (getHealth() < 64) {
            getTableIndex(0xE, 0xE7);
        }
        depthB = 0;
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
                removeFlag(0x200000);
                break;
            }
            case 4: {
                stopMovement(-1);
                // Restores y from savedValues[3]; if that point is solid, y is moved to
                // toPixels(posY) minus 256.
                setPosY(savedValues[3]);
                if (Actor.isSolidAt(posX, posY)) {
                    setPosY(Actor.toPixels(posY) - (1 << 8));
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
                    clearFlag(0x800);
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
                clearFlag(0x2);
                clearFlag(0x4);
                // Slot 0 must be set here: it is sent 2017 with this actor as the sender, and only
                // then cleared.
                linkedActors[0].sendMessage(2017, -1, this);
                linkedActors[0] = null;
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
                // isIdlePhase & 1 passes only the low bit, so the last argument is 0 or 1.
                createChild(13, 0, 256, posX, posY, (isIdlePhase & 1));
                break;
            }
            case 38: {
                clearFlag(0x4000);
                clearFlag(0x8000);
                linkedActors[2] = null;
                break;
            }
            case 51: {
                setMaxSpeed(160);
                break;
            }
            case 58:
            case 68:
            case 69:
            case 87: {
                break;
            }
            case 97: {
                // With subState 201 the actor snaps and ends its action; the case then falls into
                // 88/92, which adds nothing.
                if (subState == 201) {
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
                Util.clearEffect();
                // Clears the effect first, then places the newly spawned object at
                // Entity.resetPosition() and the direction from Entity.dirs[1].
                spawnAt(13, 15, 32).placeAt(Entity.resetPosition(), Entity.getDirection(Entity.dirs[1]));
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
                        alignToGround(true, false, false, false);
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
                linkedActors[0] = null;
                break;
            }
            case 128: {
                bindTarget(null);
                setMaxSpeed(200);
                break;
            }
            case 139: {
                if (previousState != 37) {
                    linkedActors[2] = null;
                    return;
                }
                break;
            }
            case 141:
            case 144: {
                linkedActors[4] = null;
                break;
            }
            case 152: {
                snapToGround(false, true);
                break;
            }
            case 163: {
                if (isFacingLeft()) {
                    // The marker sits 10240 ahead in the facing direction and 1024 below
                    // bounds[3], and the actor is placed on it after movement stops.
                    Entity.markerPos[0] = posX - 10240;
                } else {
                    Entity.markerPos[0] = posX + 10240;
                }
                stopMovement(-1);
                Entity.markerPos[1] = bounds[3] + 1024;
                placeAt(Entity.markerPos[0], Entity.markerPos[1]);
                break;
            }
            case 181: {
                alignToGround(true, false, false, false);
                break;
            }
            case 202: {
                break;
            }
            case 206: {
                setMaxSpeed(160);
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
                    linkedActors[10] = null;
                    return;
                }
                break;
            }
            case 218: {
                attackFrame = 0;
                break;
            }
            case 220: {
                linkedActors[10] = null;
                break;
            }
            default:
                break;
        }
    }

}
