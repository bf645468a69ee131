/**
 * Per-frame state logic for the arena actor. Each dispatcher switches on the inherited state
 * number and queues commands, actions or state changes for that state.
 */
public final class Arena extends Actor implements ItemConstants {
    static Arena instance;
    private static Arena pending;

    private Actor leftNeighbor;
    private Actor pendingSource;
    static Animation headerPanel;

    private boolean attackPending;

    // Horizontal step per frame index, shifted into fixed point when applied
    private static byte[] costTable = { 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6 };

    Animation animator;
    int mode;
    int attackCooldown;
    static Actor[] fighters = new Actor[5];
    static int[] counters = new int[10];

    /**
     * Sets a fixed motion of 1024 horizontally and 0 vertically before picking the state-specific
     * action. States 27 and 28 queue a single action. State 29 schedules a move to state 30.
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
     * Keeps states 27 and 28 consistent with the ground flag. State 27 becomes 28 on landing, and
     * 28 returns to 27 once airborne. Up or down held while airborne moves 27 to 29. Landing is
     * checked first, so it takes priority over that input.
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
     * Runs before the state switch. When all five probe points lie within range, command 6/188 is
     * queued and no state logic runs this frame.
     */
    private void resolveJumpAction()
    {
        // The probes are the centre point, the two side midpoints at centre height, and the top
        // and bottom midpoints at centre x. Every one must pass.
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
                if (collisionY > 0)
                {
                    changeState(31);
                }
                break;

            // States 32 and 33 adjust motion and then deliberately fall through to the grounded
            // checks. Each group of case labels below adds one more check, so early states run
            // every later block.
            case 32:
            case 33:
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
                // Landing, or non-negative horizontal velocity, ends the move. State 36 leads to
                // 168, 38 to 39, and the rest to 167. Execution still falls through, so this frame
                // the old state value is still the one tested below.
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
                // A successful gap check ends processing for this frame. Otherwise the shared tail
                // below runs.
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
                // State 35 is excluded here. The timer flag 1024 suppresses the command even when
                // either 512 flag is set.
                if ((hasPlayerFlag(512) || hasTimerFlag(512))
                    && !hasTimerFlag(1024) && state != 35
                    && hasTypeSevenNearby())
                {
                    queueCommand(7, 193);
                    return;
                }

                if ((state == 175 || state == 172 || state == 146) && collisionY > 0)
                {
                    queueAction(87, -1);
                }

                // The "state != 105" term is always true whenever one of the first three matches,
                // so only states 61, 59 and 45 reach handleAction(68).
                if ((state == 61 || state == 59 || state == 45) && state != 105)
                {
                    handleAction(68);
                }

                if ((state == 179 || state == 172 || state == 146) && velX >= 0)
                {
                    queueAction(66, -1);
                }

                // Operator precedence groups this as (state is none of the listed states) ||
                // !tryHazardAlert(). tryHazardAlert() is only called for the listed states, and a
                // true result skips the whole block.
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
                        // After a successful gap check in these states, the frame stops unless the
                        // actor is allowed to attack.
                        if (!Actor.canAttack())
                        {
                            break;
                        }
                    }

                    if (state == 45 || state == 179 || state == 61)
                    {
                        // This contact branch needs a live target that is not in state 3 and that
                        // touches the actor's position. The actor's flag is set to the opposite of
                        // the target's flag. Attribute 8 is then cleared, and the command chosen
                        // by the target's attribute 1 ends the frame.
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

                    // Downward speed is capped at 4608. When the cap applies, horizontal motion is
                    // snapped to clampX.
                    if (collisionY >= 4608)
                    {
                        collisionY = 4608;
                        snapTo(clampX, 0);
                    }

                    // The branches below are tested in priority order and exactly one movement
                    // command is queued. State 31 comes first, then attribute 67108864, state 105,
                    // state 40 or attribute 256, then the wall contact case, and finally the
                    // default command 1/15.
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

                        // The low 16 bits of element select the kind. For kinds 61 and 153, when
                        // posY has moved more than 71936 past the value stored in stats[27],
                        // command 14/231 replaces the reset of stats[27].
                        if (((element & 0xffff) == 61 || (element & 0xffff) == 153)
                            && this.posY - stats[27] > 71936)
                        {
                            queueCommand(14, 231);
                            return;
                        }

                        // Stores a fresh random angle, shifted left by 8 into the same fixed-point
                        // scale as posY. The distance test above compares against this value.
                        stats[27] = (Game.randomAngle() << 8);
                        return;
                    }

                    if (isNearbyOrAhead())
                    {
                        // Command 3/164 is skipped when the kind is already 163, 159 or 164, so it
                        // is not queued again.
                        if ((element & 0xffff) != 163
                            && (element & 0xffff) != 159
                            && (element & 0xffff) != 164
                            && this.velX > 0)
                        {
                            queueCommand(3, 164);
                        }
                    }

                    // In state 61, a left drop queues 3/157 when attribute 65536 is set and 3/156
                    // otherwise.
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

            case 58:
                // State 58 uses a higher fall cap of 9216.
                if (collisionY >= 9216)
                {
                    collisionY = 9216;
                    snapTo(clampX, 0);
                }

                handleDirectionInput();
                // stats[24] is added to stats[19] each frame, with stats[14] as a floor. If
                // stats[19] goes below stats[14], it is raised back to it.
                stats[19] += stats[24];
                if (stats[19] <= stats[14])
                {
                    stats[19] = stats[14];
                }

                // Phases 0 to 3 only mark an attack as pending. Command 1/16 becomes possible only
                // from phase 4 onward.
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

            case 62:
                // State 62 caps fall speed at 512 and returns right after snapping.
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
     * Sets up the entry side of each state. Most cases reset the path and then queue an action or
     * a transition, and some also message linkedActors[0].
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
                // Attribute 1024 is toggled before it is read, so the chosen next state follows
                // the new value: 177 when it is now set, 176 when it is now clear.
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
                // Needs linkedActors[0] to be non-null. The message is sent before the transition,
                // then the linked actor is aligned to this x and the timer starts at 200.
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
                resetPath();

                // Motion is copied from the target only when it differs. GameSprite.target must be
                // non-null here.
                if (GameSprite.target.collisionX != collisionX || GameSprite.target.collisionY != collisionY)
                {
                    setMotion(GameSprite.target.collisionX, GameSprite.target.collisionY);
                }
                    
                setHeight(180);
                queueAction(12, -1);
                setPos(GameSprite.target.getCenterX(), GameSprite.target.getCenterY());
                assignTarget(GameSprite.target);

                // Kind 129 keeps its current frame. Every other kind restarts its animation.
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
                // Sits on the target's horizontal centre at the target's top edge, which is
                // boundsBox[1].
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
                linkedActors[0].sendMessage(2016, -1, this);
                setNextState(124);
                Actor link = (Actor) linkedActors[0];
                // Positions are stored in stats after shifting right by 8 out of fixed point. For
                // example, a posX of 25600 is stored as 100. stats[10] starts at 20.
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
                // 56 and 55 share a case so the same sound and sequence follow either transition.
                // 56 leads on to 57 and 55 leads back to 54.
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
                // Clears attribute 8, then toggles attribute 1024. The state scheduled for 38
                // depends on the new value: 100 when it is set, 97 when it is clear.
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
     * Handles input for each state every frame. Many cases set attackPending to keep the current
     * attack window open.
     */
    private void dispatchPrimaryAction()
    {
        switch (this.state)
        {
            case 5:
                queueCommand(1, 5);
                break;

            case 49:
            case 50:
                // Moves the shared instance, which is not necessarily this actor, onto
                // linkedActors[4]. That slot must be filled in states 49 and 50.
                instance.posX = linkedActors[4].posX;
                instance.posY = linkedActors[4].posY;
                break;

            case 52:
            case 53:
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
                // With no nearest actor, 2/62 is queued and the rest of the input is ignored.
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
                        fillPattern(GameSprite.pattern, 9, 54);
                        // This uses pattern slots 0 to 2 after fillPattern. Both distances must be
                        // under 20 to enter state 55.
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
                        // With no wall on either side, the plain action is 302 in state 54 and 305
                        // in state 57. With a wall, the action and the sign of collisionX follow
                        // the facing flag and the wall side, plus or minus 512.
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
                            // This path runs when the flag is clear and there is no right wall,
                            // which means the wall is on the left. Here state 57 uses 325, while
                            // the flagged right-wall path uses 324.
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
                    // The slot is cleared before the search, so a failed search leaves it null.
                    // The actors array must end with a null entry, because the loop stops at the
                    // first null.
                    linkedActors[0] = null;
                    Actor closest = null;
                    Actor candidate;

                    // the last actor in range wins
                    for (int i = 0; (candidate = (Actor) GameSprite.actors[i]) != null; i++)
                    {
                        // 14336 is 56 whole units in the 8-bit fixed-point scale used for
                        // positions.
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

                // stepTimer() is only called when attribute 2 is set, because the && stops early.
                // Message 2004 goes to the linked actor before the change to state 121.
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

                // A command is queued when up is held, or when the diagonal input matching the
                // current facing is held. The facing flips first, so this frame's direction
                // already counts.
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
                trackActor(GameSprite.focusActor, 1);

                // The view test guards the message only. The grounded branch below reads
                // linkedActors[0] without a null check.
                if (linkedActors[0] != null && !GameSprite.isInView(GameSprite.focusActor))
                {
                    linkedActors[0].sendMessage(2009, 0, this);
                }

                if (isGrounded())
                {
                    // Attribute 64 on the linked actor picks the landing command, 2/59 or 2/61.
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

                // Motion is re-aimed only when the target's motion has changed since the last
                // frame.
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
                // From frame 6 onward the height is held at 180 each frame.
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

                // A timer flag of 4 blocks the action even when the input matches. linkedActors[2]
                // must be non-null once past this check.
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

                // The facing tests are the reverse of those in states 123 and 141. Here the up-alt
                // input counts when the flag is clear, and down counts when it is set.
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
}
