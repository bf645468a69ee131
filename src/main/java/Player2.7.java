/**
 * Runs the per-tick state machine of a player-controlled actor, with each private handler
 * switching on the inherited state number and moving the actor on through changeState, setState
 * and the animation helpers. updateMovementStates covers airborne and falling states: grabbing,
 * landing-state choice, climbing, hanging and riding the partner. applyStateActions sets up a
 * state's animation, velocity, links and effects. handleStateInput reacts to the static Entity
 * input flags in grounded, carrying, hanging and riding states. handleLedgeStates covers sideways
 * movement while holding a ledge. The handlers share this actor's fields, Entity.partner, the
 * links array and the statusText scratch array, which stores positions in whole units (fixed-point
 * values shifted right by 8).
 */
public final class Player2 extends Actor {
    /**
     * Shared actor whose position states 49 and 50 overwrite each tick with the position of
     * links[4].
     */
    static Player2 instance;
    static GameContext context;
    private int frameIndex;
    private int blockedLeftTicks;
    private int blockedRightTicks;
    private int groundFlags;
    private boolean attackDone;
    boolean canMove;
    int offsetY;
    // Horizontal speed per frame, indexed by the current frame.
    private static byte[] operandSizes = {10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Read by states 52 and 53: a value of 1 turns an action press into state 136 instead of an
     * action request.
     */
    int animFrame;
    int attackFrame;
    int ammo;
    static int cameraY3;
    static boolean enabled = false;

    /**
     * Applies per-tick physics and transitions for airborne states. The free-fall test comes
     * first, so every state below assumes some solid point was found around the body. Most
     * branches return or break right after changing state, so one call makes at most one main
     * transition.
     */
    private void updateMovementStates() {
        Actor actor = this;
        // Nothing around the body: switch to the free-fall state.
        if ((Actor.isFree(Util.measure(bounds[2], actor.getCenterY())) && Actor.isFree(Util.measure(actor.bounds[0], actor.getCenterY())) && Actor.isFree(Util.measure(actor.getCenterX(), actor.getCenterY()))
                && Actor.isFree(Util.measure(actor.getCenterX(), actor.bounds[1])) && Actor.isFree(Util.measure(actor.getCenterX(), actor.bounds[3])) ? 1 : 0) != 0) {
            changeState(6, 188);
            return;
        }
        // The cases fall through on purpose. 32 and 33 run into the animation-end check, that runs
        // into the wall check, and that runs into the shared airborne block. An earlier group
        // always adds its own checks before the later, shared ones.
        switch (state) {
            case 30:
                if (velocityY > 0) {
                    setState(31);
                }
                break;
            case 32:
            case 33:
                // Horizontal speed is forced to 1920 (7.5 whole units) only while the state timer
                // runs and the actor is already moving sideways. A standing jump keeps zero speed.
                if (stateTimer != 0 && velocityX != 0) {
                    setVelocity(1920, velocityY);
                }
            case 34:
            case 35:
            case 36:
            case 38:
            case 166:
                // The end of the animation or reaching the ground (groundOffset not negative)
                // picks the follow-on state: 36 goes to 168, 38 goes to 39, and every other state
                // in this group goes to 167.
                if (isAnimationDone() || groundOffset >= 0) {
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
                if (checkWallContact()) {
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
                // A grab starts when input 512 is pressed or held, input 1024 is not held and
                // canGrab agrees. State 35 can never grab, even though it reaches this check.
                if ((checkPressed(512) || checkHeld(512)) && !checkHeld(1024) && state != 35 && canGrab()) {
                    changeState(7, 193);
                    return;
                }
                if ((state == 175 || state == 172 || state == 146) && velocityY > 0) {
                    setAnimation(87, -1);
                }
                if ((state == 61 || state == 59 || state == 45) && state != 105) {
                    requestAction(68);
                }
                if ((state == 179 || state == 172 || state == 146) && groundOffset >= 0) {
                    setAnimation(66, -1);
                }
                // The block runs for any state outside the listed ones. Listed states run it only
                // when there is no edge contact, so touching an edge skips landing and climbing
                // for them.
                if (state != 175 && state != 184 && state != 179 && state != 61 && state != 153 && state != 118 && state != 172 && state != 146
                        && state != 166 || !checkEdgeContact()) {
                    // For these states (61 only during its first 4 timer ticks), wall contact
                    // combined with Actor.isReady returning false ends the tick before any landing
                    // check.
                    if ((state == 170 || state == 167 || state == 172 || state == 175 || state == 146 || state == 61 && stateTimer < 4) && checkWallContact()) {
                        Actor activeActor = Actor.active;
                        if (!Actor.isReady()) {
                            break;
                        }
                    }
                    if (state == 45 || state == 179 || state == 61) {
                        Player2 self = this;
                        int i;
                        // Landing on the partner.
                        if (Entity.partner != null && Entity.partner.state != 3 && Entity.contains(self.posX, self.posY, Entity.partner.bounds)) {
                            if (Entity.partner.isFacingRight()) {
                                self.faceRight();
                            } else {
                                self.faceLeft();
                            }
                            self.clearFlag(8);
                            // Partner flag 1 chooses between riding states 126 and 127, which
                            // applyStateActions sets up.
                            if (Entity.partner.hasFlag(1)) {
                                self.changeState(9, 126);
                            } else {
                                self.changeState(9, 127);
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
                    if (velocityY >= 6144) {
                        velocityY = 6144;
                        setMotion(this.motionX, 0);
                    }
                    // Landing needs floor or platform support, no hanging, and input 262144 not
                    // pressed that tick.
                    if (((!onFloor() && !onPlatform() ? 0 : 1) != 0 && !isHanging() && !checkPressed(262144) ? 1 : 0) != 0) {
                        if (checkHeld(4096)) {
                            Util.playSound(21);
                        }
                        snapToGround();
                        if (state == 31) {
                            changeState(12, 27);
                        } else if (hasFlag(67108864)) {
                            changeState(1, 13);
                        } else if (state == 105) {
                            changeState(1, 89);
                        } else if (state != 40 && !hasFlag(256)) {
                            // A soft landing (groundOffset below 6144) with a direction held and
                            // flag 33554432 clear goes to running state 103. Flag 128 picks
                            // whether animation 67 then continues to 20 or to 1.
                            if (groundOffset < 6144 && (Entity.leftHeld || Entity.rightHeld) && !hasFlag(33554432)) {
                                changeState(1, 103);
                                if (hasFlag(128)) {
                                    playThenSet(67, 20);
                                } else {
                                    playThenSet(67, 1);
                                }
                            } else {
                                changeState(1, 15);
                            }
                        } else {
                            changeState(1, 18);
                        }
                        // A long fall from these states ends in a hard landing.
                        if (((previousState & 0xffff) != 61 && (previousState & 0xffff) != 153 ? 0 : 1) != 0 && posY - statusText[27] > 76544) {
                            changeState(14, 231);
                            return;
                        }
                        // The current readMark value is stored in 8-bit fixed point. The
                        // hard-landing check compares posY against it on a later landing. For
                        // example, a stored mark of 100 becomes 25600, and a later landing from 61
                        // or 153 is hard only when posY exceeds 25600 + 76544 = 102144.
                        statusText[27] = Util.readMark() << 8;
                        return;
                    }
                    // Only the low 16 bits of previousState hold the state number compared here.
                    // Climbing (3, 164) is refused right after states 163, 159 or 164, which stops
                    // an immediate re-grab, and it also needs a positive groundOffset.
                    if (checkClimbable() && (previousState & 0xffff) != 163 && (previousState & 0xffff) != 159 && (previousState & 0xffff) != 164 && groundOffset > 0) {
                        changeState(3, 164);
                    }
                    // Falling state 61 catches a hangable spot. Flag 65536 chooses hang state 157
                    // over 156.
                    if (state == 61 && checkHangable()) {
                        if (hasFlag(65536)) {
                            changeState(3, 157);
                            return;
                        }
                        changeState(3, 156);
                        return;
                    }
                }
                break;
            case 44:
                {
                    Entity entity = this;
                    int currentFrame = frame;
                    int i = 0;
                    // Frames past the end of the speed table give zero speed instead of an index
                    // error.
                    if (currentFrame < operandSizes.length) {
                        i = operandSizes[currentFrame];
                    }
                    if (entity.isFacingLeft()) {
                        i = -i;
                    }
                    // Speed is shifted into 8-bit fixed point and signed by facing. For example,
                    // frame 3 reads 8, facing left gives -8, and velocityX becomes -2048.
                    entity.velocityX = i << 8;
                    return;
                }
            case 58:
                {
                    // Fall speed in state 58 is capped at 9216, a looser cap than the general
                    // airborne one.
                    if (velocityY >= 9216) {
                        velocityY = 9216;
                        setMotion(this.motionX, 0);
                    }
                    followLink();
                    Entity entity = this;
                    // statusText[19] changes by statusText[24] each tick but never goes below
                    // statusText[14]. State 120 sets [14] to the actor's own y in whole units when
                    // it grabs.
                    statusText[19] += entity.statusText[24];
                    if (entity.statusText[19] <= entity.statusText[14]) {
                        entity.statusText[19] = entity.statusText[14];
                    }
                    // For the first ticks (timer 5 or less) the landing check is skipped, so the
                    // state cannot end the moment it starts on the ground.
                    if (stateTimer <= 5) {
                        attackDone = true;
                        return;
                    }
                    if ((!onFloor() && !onPlatform() ? 0 : 1) != 0) {
                        changeState(1, 16);
                        snapToGround();
                    }
                    return;
                }
            case 62:
                // State 62 only clamps fall speed at 768. It returns when the clamp applies and
                // breaks otherwise, and both paths end the method.
                if (velocityY >= 768) {
                    velocityY = 768;
                    setMotion(this.motionX, 0);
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
                clearFlag(8);
                // Toggle flag 1024.
                if (hasFlag(1024)) {
                    clearFlag(1024);
                } else {
                    setFlag(1024);
                }
                // The animation is picked after the toggle: flag 1024 now set plays 100, now clear
                // plays 97, and both go on to state 38.
                playThenChange(hasFlag(1024) ? 100 : 97, 2, 38);
                return;
            case 46:
                clearVelocity();
                playThenChange(230, 2, 47);
                // break here ends the method just as return does, because nothing follows the
                // switch.
                break;
            case 48:
                setAnimation(132, -1);
                return;
            case 49:
                playThenSet(199, 50);
                return;
            case 50:
                setAnimation(200, -1);
                return;
            case 52:
                playThenSet(27, 53);
                clearVelocity();
                Util.playSound(7);
                return;
            case 53:
                setAnimation(28, -1);
                return;
            case 54:
                clearVelocity();
                setAnimation(302, -1);
                return;
            case 55:
            case 56:
                {
                    // 56 plays 306 and moves to 57. 55 plays 307 and moves back to 54. Both play
                    // sound 21 and spawn the same effect.
                    if (state == 56) {
                        playThenSet(306, 57);
                    } else {
                        playThenSet(307, 54);
                    }
                    Util.playSound(21);
                    spawnEffect(14, 8, 48);
                    return;
                }
            case 57:
                setAnimation(305, -1);
                return;
            case 76:
                startAnimation(199);
                return;
            case 116:
                clearVelocity();
                setAnimation(12, -1);
                return;
            case 117:
                playThenChange(12, 2, 118);
                return;
            case 119:
                clearVelocity();
                setAnimation(30, -1);
                attackDone = true;
                return;
            case 120:
                {
                    clearVelocity();
                    // Event 2016 goes to the linked actor before its geometry is recorded, then
                    // syncLink runs after the recording.
                    links[0].sendEvent(2016, -1, this);
                    startAnimation(124);
                    Entity entity = this;
                    Actor actor = (Actor) links[0];
                    // Records the target's centre x and top ([6], [7]), the start point ([4] =
                    // target x, [5] = own y), the value 20 in [10], and the actor's own position
                    // ([13], [14]), all shifted down by 8 to whole units.
                    entity.statusText[6] = actor.getCenterX() >> 8;
                    entity.statusText[7] = actor.bounds[1] >> 8;
                    entity.statusText[4] = entity.statusText[6];
                    entity.statusText[5] = entity.posY >> 8;
                    entity.statusText[10] = 20;
                    entity.statusText[13] = entity.posX >> 8;
                    entity.statusText[14] = entity.posY >> 8;
                    syncLink();
                    Util.playSound(27);
                    return;
                }
            case 121:
                playThenChange(125, 2, 58);
                return;
            case 122:
                clearVelocity();
                playThenSet(16, 123);
                return;
            case 123:
                setAnimation(70, -1);
                return;
            case 124:
                clearVelocity();
                setAnimation(53, -1);
                links[0].sendEvent(2008, 0, this);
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
                attachTo(Entity.partner);
                clearVelocity();
                matchVelocity(Entity.partner.velocityX, Entity.partner.velocityY);
                alignTo(Entity.partner.getCenterX(), Entity.partner.bounds[1]);
                return;
            case 127:
                clearVelocity();
                // Velocity is copied only when it differs from the partner's. The alignment is to
                // the partner's centre, not to its top as in 126.
                if (Entity.partner.velocityX != velocityX || Entity.partner.velocityY != velocityY) {
                    setVelocity(Entity.partner.velocityX, Entity.partner.velocityY);
                }
                setDelay(180);
                setAnimation(12, -1);
                alignTo(Entity.partner.getCenterX(), Entity.partner.getCenterY());
                attachTo(Entity.partner);
                // Coming back from state 129 skips the effect and sound. The effect is created
                // only on a fresh entry.
                if ((previousState & 0xffff) != 129) {
                    Entity effect;
                    (effect = spawnEffect(14, 6, 10)).params[2] = (short) (Entity.partner.posX >> 8);
                    effect.params[3] = (short) (Entity.partner.posY >> 8);
                    effect.posX = Entity.partner.posX;
                    effect.posY = Entity.partner.posY;
                    Util.playSound(35);
                    return;
                }
                break;
            case 128:
                clearVelocity();
                playThenChange(133, 1, 0);
                Util.playSound(35);
                return;
            case 129:
                // Event 2018 is sent, link 0 is moved to this actor's x, and cooldown is set to
                // 200. Animation 179 then returns to state 127.
                links[0].sendEvent(2018, 0, this);
                playThenSet(179, 127);
                links[0].moveToX(posX);
                cooldown = 200;
                return;
            case 130:
                clearVelocity();
                attackDone = true;
                setAnimation(172, -1);
                return;
            case 131:
                // Same toggle as state 37, with animation 177 when the flag ends up set and 176
                // when it ends up clear.
                if (hasFlag(1024)) {
                    clearFlag(1024);
                } else {
                    setFlag(1024);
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
                clearVelocity();
                playThenSet(134, 137);
                return;
            case 137:
                setAnimation(143, -1);
                // Together with handleStateInput, this builds a chain: 137 finishes a sequence on
                // entry and steps to 138 each tick, and 138 steps its sequence toward 53 on entry.
                finishSequence();
                return;
            case 138:
                stepSequence(138, 53);
                return;
            case 139:
                clearVelocity();
                setAnimation(95, -1);
                return;
            case 140:
                clearVelocity();
                setAnimation(193, -1);
                return;
            case 141:
                clearVelocity();
                setAnimation(79, -1);
                clearFlag(8);
                return;
            // States 142 and 143 need no setup.
            case 142:
                return;
            case 143:
                return;
            case 144:
                clearVelocity();
                setAnimation(194, -1);
                clearFlag(8);
                return;
            case 145:
                playThenChange(195, 2, 146);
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
                changeState(1, 5);
                return;
            case 49:
            case 50:
                // This writes the shared static instance's position, not necessarily this actor's.
                instance.posX = links[4].posX;
                instance.posY = links[4].posY;
                return;
            case 52:
            case 53:
                // An action press either moves on to 136 (when animFrame is 1) or requests action
                // 2. With no press the attack resolves, once per tick.
                if (Entity.actionPressed) {
                    if (animFrame == 1) {
                        setState(136);
                    } else {
                        requestAction(2);
                    }
                } else {
                    resolveAttack();
                }
                attackDone = true;
                return;
            case 54:
            case 57:
                // Losing the attachment drops the actor into state 62, the slow capped fall.
                if (getAttachment() == null) {
                    changeState(2, 62);
                    return;
                }
                // With no up, left or right press: down moves 54 to 56. Otherwise, with no
                // direction held, the idle animation plays. Holding a direction moves the actor at
                // ±768 (3 whole units per tick), and the animation depends on whether the held
                // side matches facing.
                if (!Entity.upPressed && !Entity.rightPressed && !Entity.leftPressed) {
                    if (Entity.downPressed && state != 57) {
                        setState(56);
                        return;
                    }
                    if (!Entity.leftHeld && !Entity.rightHeld) {
                        if (state == 54) {
                            setAnimation(302, -1);
                            return;
                        }
                        setAnimation(305, -1);
                        return;
                    }
                    if (isFacingLeft()) {
                        if (Entity.leftHeld) {
                            setAnimation(state == 57 ? 324 : 303, -1);
                            velocityX = -768;
                            return;
                        }
                        setAnimation(state == 57 ? 325 : 304, -1);
                        velocityX = 768;
                        return;
                    }
                    if (Entity.rightHeld) {
                        setAnimation(state == 57 ? 324 : 303, -1);
                        velocityX = 768;
                        return;
                    }
                    setAnimation(state == 57 ? 325 : 303, -1);
                    velocityX = -768;
                    return;
                }
                // In 54, a direction press turns the actor that way and starts airborne state 33,
                // which then gets the 1920 sideways speed.
                if (state == 54) {
                    if (Entity.leftPressed) {
                        faceLeft();
                    } else if (Entity.rightPressed) {
                        faceRight();
                    }
                    changeState(2, 33);
                    return;
                }
                // In 57 the input history is scanned, and when entries 0 and 2 both measure under
                // 20 from entry 1 the actor enters 55, which plays back to 54.
                scanInput(Entity.inputHistory, 9, 54);
                if (Util.measure(Entity.inputHistory[0], Entity.inputHistory[1]) < 20 && Util.measure(Entity.inputHistory[2], Entity.inputHistory[1]) < 20) {
                    setState(55);
                    return;
                }
                break;
            case 116:
                attackDone = true;
                if (Entity.leftPressed) {
                    faceLeft();
                    setState(117);
                    return;
                }
                if (Entity.rightPressed) {
                    faceRight();
                    setState(117);
                    return;
                }
                if (Entity.downPressed) {
                    changeState(2, 61);
                    return;
                }
                if (Entity.actionPressed) {
                    Entity entity = this;
                    // links[0] is cleared first, so it stays null when no neighbour qualifies.
                    links[0] = null;
                    Actor candidate = null;
                    Entity other;
                    // Pick the last neighbour that is close enough horizontally.
                    for (int i = 0; (other = (Actor) Entity.neighbors[i]) != null; i++) {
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
                    followLink();
                    // Because of short-circuiting, syncLink runs only while flag 2 is set. The
                    // hand-off to 121 also waits for the animation to end and sends event 2004.
                    if ((self.hasFlag(2) && self.syncLink() ? 1 : 0) != 0 && isAnimationDone()) {
                        links[0].sendEvent(2004, 0, this);
                        setState(121);
                        return;
                    }
                    break;
                }
            case 121:
                attackDone = true;
                followLink();
                return;
            case 122:
                return;
            case 123:
                // A tap or press opposite to facing turns the actor. Up, or a press in the
                // direction now faced, then starts state 41.
                if (isFacingLeft() && (Entity.rightTapped || Entity.rightPressed)) {
                    faceRight();
                } else if (isFacingRight() && (Entity.leftTapped || Entity.leftPressed)) {
                    faceLeft();
                }
                if (!Entity.upPressed && (!isFacingLeft() || !Entity.leftPressed) && (!isFacingRight() || !Entity.rightPressed)) {
                    break;
                }
                changeState(1, 41);
                return;
            case 124:
                attackDone = true;
                if (Entity.actionPressed) {
                    setState(125);
                    return;
                }
                break;
            case 125:
                attackDone = true;
                readInput(Entity.inputBuffer, 1);
                // Event 2009 is sent every tick while the buffered input is not released and a
                // link exists.
                if (links[0] != null && !Entity.isReleased(Entity.inputBuffer)) {
                    links[0].sendEvent(2009, 0, this);
                }
                // Once the animation ends, link flag 64 chooses falling state 59 over 61.
                if (isAnimationDone()) {
                    if (links[0].hasFlag(64)) {
                        changeState(2, 59);
                        return;
                    }
                    changeState(2, 61);
                    return;
                }
                break;
            case 126:
                attackDone = true;
                // Velocity is matched only when it differs from the partner's, so an unchanged
                // partner costs no call.
                if (Entity.partner.velocityX == velocityX && Entity.partner.velocityY == velocityY) {
                    break;
                }
                matchVelocity(Entity.partner.velocityX, Entity.partner.velocityY);
                return;
            case 127:
                if (Entity.partner.velocityX != velocityX || Entity.partner.velocityY != velocityY) {
                    setVelocity(Entity.partner.velocityX, Entity.partner.velocityY);
                }
                if (Entity.actionPressed) {
                    requestAction(16);
                    return;
                }
                break;
            case 129:
                // From frame 6 onward the delay is reset to 180 every tick, so it cannot run out
                // while this state lasts.
                if (frame >= 6) {
                    setDelay(180);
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
                stepSequence(137, 138);
                return;
            case 138:
                advanceSequence(0);
                return;
            case 139:
                attackDone = true;
                if (isFacingLeft() && (Entity.rightTapped || Entity.rightPressed)) {
                    faceRight();
                } else if (isFacingRight() && (Entity.leftTapped || Entity.leftPressed)) {
                    faceLeft();
                }
                // The special input (or a special press in the faced direction) acts only when
                // input 4 is not held. links[2] flag 2 then picks state 42 over the toggle state
                // 37.
                if (!Entity.specialPressed && (!isFacingLeft() || !Entity.leftSpecial) && (!isFacingRight() || !Entity.rightSpecial) || checkHeld(4)) {
                    break;
                }
                if (links[2].hasFlag(2)) {
                    changeState(1, 42);
                    return;
                }
                setState(37);
                return;
            case 140:
                // Priority order: special first, then action, then down, and resolveAttack when no
                // input arrives.
                if (!Entity.specialPressed && (!isFacingLeft() || !Entity.leftSpecial) && (!isFacingRight() || !Entity.rightSpecial)) {
                    if (Entity.actionPressed) {
                        requestAction(2);
                        return;
                    }
                    if (Entity.downPressed) {
                        changeState(2, 61);
                        return;
                    }
                    resolveAttack();
                    return;
                }
                changeState(1, 42);
                return;
            case 141:
                attackDone = true;
                if (isFacingLeft() && (Entity.rightTapped || Entity.rightPressed)) {
                    faceRight();
                } else if (isFacingRight() && (Entity.leftTapped || Entity.leftPressed)) {
                    faceLeft();
                }
                // Up climbs to 172. A press in the faced direction jumps to 33. Down with neither
                // drops to 61.
                if (!Entity.upPressed && (!isFacingLeft() || !Entity.leftPressed) && (!isFacingRight() || !Entity.rightPressed)) {
                    if (Entity.downPressed) {
                        changeState(2, 61);
                        return;
                    }
                    break;
                }
                Util.playSound(7);
                if (Entity.upPressed) {
                    changeState(2, 172);
                    return;
                }
                changeState(2, 33);
                return;
            case 144:
                attackDone = true;
                // This condition pairs facing right with left presses and facing left with right
                // presses, so it reacts to presses away from the faced side. Up leads to 145, and
                // any other qualifying press starts 166.
                if (!Entity.upPressed && (!isFacingRight() || !Entity.leftPressed) && (!isFacingLeft() || !Entity.rightPressed)) {
                    if (Entity.downPressed) {
                        changeState(2, 61);
                        return;
                    }
                    break;
                }
                if (Entity.upPressed) {
                    setState(145);
                    return;
                }
                Util.playSound(7);
                changeState(2, 166);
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
     * Handles ledge-hanging movement. Input 16384 drops the actor from any of these states before
     * the state is even checked.
     */
    private void handleLedgeStates() {
        if (checkPressed(16384)) {
            changeState(2, 61);
            setAnimation(87, -1);
            return;
        }
        switch (state) {
            case 171:
            case 176:
            case 177:
                // A press toward a side needs 5504 (21.5 whole units) of room to vault into 186.
                // Left is checked before right.
                if (Entity.leftPressed && canMoveLeft(-5504, 0)) {
                    faceLeft();
                    setState(186);
                    Util.playSound(7);
                    return;
                }
                if (Entity.rightPressed && canMoveRight(5504, 0)) {
                    faceRight();
                    setState(186);
                    Util.playSound(7);
                    return;
                }
                if (Entity.downPressed) {
                    changeState(2, 61);
                    setAnimation(87, -1);
                    return;
                }
                if (Entity.upPressed) {
                    setState(174);
                    Util.playSound(7);
                    return;
                }
                // Holding or tapping left is handled first. A blocked probe 1536 to the side goes
                // to 147, free room keeps shimmying (176 or 177), reaching the edge turns the
                // actor and enters 180, and being blocked enters 173.
                if (!Entity.leftTapped && !Entity.leftHeld) {
                    if (!Entity.rightTapped && !Entity.rightHeld) {
                        break;
                    }
                    // probeArea returning true moves the actor to state 147 in group 4 before any
                    // movement test.
                    if (probeArea(1536, 0, true, true, 24)) {
                        changeState(4, 147);
                        return;
                    }
                    if (canMoveRight(1536, 0)) {
                        if (!isRightEdge(1536)) {
                            setState(177);
                            return;
                        }
                        faceLeft();
                        setState(180);
                        return;
                    }
                    setState(173);
                    return;
                }
                if (probeArea(-1536, 0, true, true, 24)) {
                    changeState(4, 147);
                    return;
                }
                if (canMoveLeft(-1536, 0)) {
                    if (!isLeftEdge(-1536)) {
                        setState(176);
                        return;
                    }
                    faceRight();
                    setState(180);
                    return;
                }
                setState(173);
                return;
            case 173:
                if (probeArea(0, 0, true, true, 24)) {
                    changeState(4, 147);
                    return;
                }
                // The sign of direction chooses which edge and room test runs. When neither leads
                // to a move, the actor gets speed 1536 and either returns to 171 or keeps
                // animation 76 facing the held side.
                if (direction < 0) {
                    if (isLeftEdge(0)) {
                        faceRight();
                        setState(181);
                        return;
                    }
                    if (canMoveLeft(0, 0)) {
                        setState(176);
                        return;
                    }
                } else if (direction > 0) {
                    if (isRightEdge(0)) {
                        faceLeft();
                        setState(181);
                        return;
                    }
                    if (canMoveRight(0, 0)) {
                        setState(177);
                        return;
                    }
                }
                setVelocity(1536, 0);
                if (!Entity.leftTapped && !Entity.leftHeld) {
                    if (!Entity.rightTapped && !Entity.rightHeld) {
                        setState(171);
                        return;
                    }
                    faceRight();
                    setAnimation(76, -1);
                    return;
                }
                faceLeft();
                setAnimation(76, -1);
                return;
            case 180:
                // At the edge, tapping toward the faced side with no room turns the actor round
                // through 182. Up goes to 183, pressing away jumps to 166, and down releases the
                // stance and falls.
                if (Entity.rightTapped && isFacingRight() && !canMoveRight(-1536, 0)) {
                    setState(182);
                    return;
                }
                if (Entity.leftTapped && isFacingLeft() && !canMoveLeft(-1536, 0)) {
                    setState(182);
                    return;
                }
                if (Entity.upPressed) {
                    setState(183);
                    return;
                }
                if (Entity.leftPressed && isFacingRight() || Entity.rightPressed && isFacingLeft()) {
                    changeState(2, 166);
                    Util.playSound(7);
                    return;
                }
                if (Entity.downPressed) {
                    // The stance is set before the fall state, so state 61 starts with it already
                    // in place.
                    setStance(true, false);
                    changeState(2, 61);
                    return;
                }
                break;
            case 181:
                return;
            case 182:
                // After the animation, the actor is placed one step of 1536 along and then returns
                // to idle hang state 171.
                if (isAnimationDone()) {
                    setVelocity(1536, 0);
                    alignTo(posX + velocityX, posY);
                    setState(171);
                }
                break;
            default:
                break;
        }
    }
}
