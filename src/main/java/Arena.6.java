/**
 * Actor driven by game events; dispatches those events and runs the exit logic of its states.
 *
 * @see Actor
 */
public final class Arena extends Actor implements ItemConstants {

    /** Shared instance. */
    static Arena instance;
    private int cooldown;
    private boolean powerUpActive;
    private int idleTicks;
    private boolean facingLeft;
    private boolean frozen2;
    int moveX;
    int extraFlags;
    int mode;
    private boolean attackQueued = false;
    int attackCooldown;
    static boolean debugOverlay = false;
    static Actor[] fighters = new Actor[5];

    /**
     * Dispatch a game event to the matching handler.
     */
    private void handleCommand(int command) {
        switch (command) {
            case 2001:
            case 2003:
            case 2010:
            case 2023:
            case 2039:
            case 2051:
            case 2052: {
                // A hit is taken only when the cooldown has run out, except for two kinds of event
                // source: type 26 in action 7 and type 30 in action 48, which hit even during the
                // cooldown.
                if (this.cooldown <= 0 ||
                        (GameSprite.eventSource != null && GameSprite.eventSource.type == 26 && ((Actor) GameSprite.eventSource).action == 7) ||
                        (GameSprite.eventSource != null && GameSprite.eventSource.type == 30 && ((Actor) GameSprite.eventSource).action == 48)) {
                    boolean b;
                    // b decides whether the hit counts at all; state 14 and the listed actions
                    // leave b false, so those hits do no damage and play no sound.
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
                        // Read as (airborne and not in state 11) or action 66 or action 98; that
                        // case only applies damage and restarts the cooldown, while any other case
                        // switches to state 1, action 11.
                        if (!this.isOnGround() && this.state != 11 || this.action == 66 || this.action == 98) {
                            this.resetCooldown();
                        }
                        else {
                            this.changeState(1, 11);
                        }
                        // The sound is skipped while the shared instance is in state 14, so while
                        // it is in that state hits are silent.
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
                // state == 1 && state == 10 can both hold only if state is 1 and 10 at once, so
                // this block is never entered as written and every command in this group ends at
                // the return below.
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
                // Unlike the group above, no event source bypasses the cooldown here, and the
                // damage is always applied through resetCooldown.
                if (this.cooldown <= 0) {
                    this.resetCooldown();
                    if (command == 2002) {
                        if (Arena.instance.state != 14) {
                            Game.playSound(this.facingLeft ? 41 : 31);
                        }
                    } else {
                        // Every command in this group except 2002 plays its sound even when the
                        // shared instance is in state 14.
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
            // No break here: 2066 adds status 2097152 and then falls into 2009, which also adds
            // status 2.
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
                // The diagonal inputs are checked first and win over plain left or right; status 4
                // blocks only the diagonal jump, not turning in place.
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
            case 2017: {
                // Flag 4 on the source selects action 140, anything else selects 139; the source
                // is then stored in links[2] and the actor moves onto its position.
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
            case 2063: {
                this.setFlag(16);
                this.changeState(8, 198);
                // eventArg holds an id here, which findById looks up; the result goes into
                // links[1].
                this.links[1] = GameSprite.findById(GameSprite.eventArg);
                return;
            }
            case 2064: {
                this.setDelay(160);
                return;
            }
            case 2065: {
                final Waypoint point = GameSprite.findPoint(GameSprite.eventArg);
                // Both coordinates of the waypoint are aligned to the grid before moving, and
                // motion is stopped before the state changes to 3, 163.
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
                this.powerUpActive = true;
                this.addStatus(262144);
                // The power-up flag and status are set in every state; only from state 1 does the
                // actor also change to state 2, action 61.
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
                // The source goes into the first empty slot of fighters; when all five are taken
                // it is silently dropped. Nothing here checks for duplicates, so the same source
                // sent twice takes two slots.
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
                // Only the actions 19, 20, 21 and 23 can be grabbed; in any other action the event
                // is ignored.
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
                // One action press either starts holding (state 1, action 206) or, from state 8
                // outside actions 206 and 207, lets go (action 207).
                if (GameSprite.actionPressed && state == 1) {
                    this.setFlag(8388608);
                    this.links[1] = GameSprite.eventSource;
                    this.changeState(8, 206);
                    return;
                }
                // Letting go undoes the grab: flag 8388608 is cleared, the link is dropped and a
                // 200 delay is set, as in 2030.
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
                // Params 8 and 9 are shifted left by 8 bits, the same scale positions use
                // elsewhere, for example 2 becomes 512.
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
                // The horizontal speed is param 8 shifted by 8 bits and the vertical speed is
                // fixed at -4608; the actor faces right only when param 8 is positive, so zero
                // faces left.
                this.setVelocity(GameSprite.eventSource.params[8] << 8, -4608);
                this.changeState(2, 167);
                return;
            }
            case 2036: {
                // links[4] holds the climbed object while in this action; it is dereferenced
                // without a null check, so a null link here throws.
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
                        // The new rung index is the absolute distance from the climbed object's
                        // top in units of param 9 shifted by 8; for example a 2048 distance with
                        // param 9 equal to 2 (512) gives 4. It is stored in both vars[3] and
                        // vars[4].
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
                            // Jumping off a diagonal sets vars[3] to vars[4] plus 4 and clears
                            // links[4]; while status 8388608 is set the jump is refused.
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
                                    // Starting a swing from rest records the direction in vars[2]
                                    // (1 for right, -1 for left).
                                    if (climbed.vars[1] == 0 && climbed.vars[0] == 0) {
                                        climbed.vars[2] = 1;
                                    }
                                    if (climbed.vars[1] <= 0 && climbed.vars[0] >= 0) {
                                        if (climbed.vars[1] <= 0 && climbed.vars[1] > -(climbed.vars[5] << 8)) {
                                            // vars[7] is a divisor in these three lines, and
                                            // vars[8] is one in the position step, so either being
                                            // zero throws an ArithmeticException.
                                            climbed.vars[1] = -(climbed.vars[5] << 8) / climbed.vars[7];
                                        }
                                        else {
                                            climbed.vars[1] += (climbed.vars[6] << 8) / climbed.vars[7];
                                        }
                                        // The position step is (vars[8] shifted by 8 plus vars[1])
                                        // divided by vars[8] and then by vars[7]; for example
                                        // vars[8] 2, vars[1] -128 and vars[7] 4 give (512-128)/2/4
                                        // = 48.
                                        climbed.vars[0] += ((climbed.vars[8] << 8) + climbed.vars[1]) / climbed.vars[8] / climbed.vars[7];
                                    }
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
                                        if (climbed.vars[1] == 0 && climbed.vars[0] == 0) {
                                            climbed.vars[2] = -1;
                                        }
                                        if (climbed.vars[1] >= 0 && climbed.vars[0] <= 0) {
                                            // Mirrors the right-hand branch with the signs
                                            // reversed.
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
                                                if (this.action == 130 || this.action == 132 ||
                                                        (this.action == 131 && this.isAnimationDone())) {
                                                    // Climbing up lowers vars[3] by 2 but never below 1,
                                                    // and only when the result before clamping is not
                                                    // negative; otherwise the actor just returns to
                                                    // action 130.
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
                                                // Pressing up or down while the object is still
                                                // swinging stops the swing instead of climbing.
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
                                            if (climbed.vars[0] == 0 && climbed.vars[1] == 0) {
                                                // Climbing down moves one rung at a time while
                                                // vars[3] plus 2 is at most vars[4] minus 2; past
                                                // that the actor lets go and falls in state 2,
                                                // action 61.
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
                // Only an actor in state 1 starts this sequence; the source's mirroring picks 59
                // or 65.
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
                // Boarding a new platform requires positive energy on the shared instance; staying
                // on the same platform needs only non-negative energy, which the check below
                // allows.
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
                    // The clamp to platform bounds 0 and 2 applies only on the frame the actor
                    // boards; on later frames leaving the bounds sends it into a fall, action 62,
                    // instead.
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
                if (this.getPlatform() == GameSprite.eventSource) {
                    this.setPlatform((Actor) null);
                    return;
                }
                return;
            }
            case 2026: {
                final Actor target = (Actor) GameSprite.eventSource;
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
                // Ends the hang only when in action 141 or 144 and the event comes from the object
                // in links[4], so events from other objects are ignored.
                if ((this.action != 141 && this.action != 144) || this.links[4] != GameSprite.eventSource) {
                    return;
                }
                this.changeState(2, 61);
                return;
            }
            case 2028: {
                if (state != 7) {
                    // Outside state 7 the actor is moved down by 3840 before falling, and bit
                    // 0x200 is cleared in moveX and extraFlags.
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
        // The cooldown of 16 counts down elsewhere; while it is positive most hits are ignored
        // above.
        this.cooldown = 16;
        // With option 4 set no damage is applied, but the health check and the state change below
        // still run.
        if (!Game.hasOption(4)) {
            changeHealth(-GameSprite.eventArg);
        }
        // Health below 64 forces state 14, action 231, which in turn blocks the hit handling
        // above.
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
        // When the state is unchanged the sentinel replaces it, so the switch below runs no exit
        // logic; re-entering state 1 therefore keeps status 2097152.
        int state = (this.state != newState) ? this.state : -86065491;
        // Likewise an unchanged action maps to the sentinel and reaches the default branch of the
        // action switch, which returns without doing anything.
        int action = (this.action != newAction) ? this.action : -86065491;

        switch (state) {
            case 4: {
                setFallState(-1);
                // Leaving state 4 puts the actor at anchors[3]; if that spot is blocked it moves
                // to one 256 unit above the aligned grid line.
                setPosY(anchors[3]);
                if (Actor.isBlocked(posX, posY)) {
                    setPosY(Actor.alignToGrid(posY) - 256);
                }
                break;
            }
            case 1: {
                clearStatus(2097152);
                break;
            }
        }

        switch (action) {
            case 2:
                // Flag 2048 survives only into action 17.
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
            case 16:
                clearFlag(2);
                clearFlag(4);
                // links[0] must be set when leaving action 16; it is told with event 2017 and then
                // cleared.
                links[0].sendEvent(2017, -1, this);
                links[0] = null;
                break;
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
            case 99: {
                Game.triggerEffect();
                Actor bolt = spawn(13, 15, 32);
                // The spawned object is placed at screen x 0 and at the camera's vertical
                // position.
                bolt.moveTo(GameSprite.screenX(0), GameSprite.screenY(GameSprite.cameraPos[1]));
                break;
            }
            case 100:
            case 101:
                if (!facingLeft) {
                    // Facing right, a move into action 102 gets the shorter endAction; every other
                    // exit from 100 or 101 uses endActionFull.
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
                // links[2] is kept only when moving into action 37.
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
                // Leaving action 97 finishes the actor only when counter is exactly 201.
                if (this.counter == 201) {
                    this.endAction(true, false);
                    this.finish();
                }
                break;
            }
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
            case 163: {
                if (this.isFacingLeft()) {
                    // The target lies 7168 units (7 times 1024) ahead in the facing direction and
                    // 1024 below bounds[3].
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
}
