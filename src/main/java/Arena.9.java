public final class Arena extends Actor implements ItemConstants {

    static Arena instance;

    private int stepCounter;
    private int standingTile;
    private int idleCounter;
    private int pushCounter;
    private int fallCounter;

    /**
     * Per-tick input handler for the ground states 171, 173 and 176 to 182. Attribute 16384
     * overrides every state and forces state 87 with animation 61, before any input is read.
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
                    // Action toward a wall that blocks a full 4096 units away turns the actor the
                    // opposite way and queues state 186. The left and right checks use mirrored
                    // offsets, -4096 and 4096.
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
                    // The order of these checks is the priority: action first, then down, up, and
                    // last horizontal movement. Only the first match takes effect each tick.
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
                        // A type-24 tile next to the actor takes precedence over walls and plays
                        // animation 147 at speed 4.
                        if (isTypeAdjacent(-1024, 0, true, true, 24)) {
                            playAnim(4, 147);
                            return;
                        } else if (isLeftBlocked(-1024, 0)) {
                            // A blocked side that is not a hazard only pushes (state 176). A
                            // hazard turns the actor and enters state 180 instead.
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
                    // The type-24 check here uses a zero offset, so it tests the tile the actor
                    // already overlaps rather than the next one.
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
                    // The walk impulse is applied before the reversal checks, so a tick that turns
                    // the actor still carries this tick's speed.
                    addVelocity(1024, 0);
                    // The directions look swapped: left input calls moveRight and right input
                    // calls moveLeft. The same pairing is used in every other handler, so keep it
                    // consistent when editing any one of them.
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
                // State 180 leaves to 182 only when the side the actor moves toward is clear at a
                // -1024 offset. hasTypeSevenNearby pairs with right input and isBusy pairs with
                // left input.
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
                    // While state 182 is running, the actor stays in place. Once isReady reports
                    // true, one impulse is added and applied to the position directly, then the
                    // state goes back to 171.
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
     * Entry handler for the ground states. i is the reason code passed to setLockedSide; i == 5
     * with no other branch taken triggers the landing follow-up. The delay is always set to 8,
     * even when no case matches.
     */
    private void simplifyLoadStore(int i) {
        setDelay(8);
        switch (state) {
            case 171:
                resetMotion();
                setState(79, -1);
                setLockedSide(i, false);
                // Ledge test below the feet: a type-5 tile at bounds[1] + 1920 with an empty tile
                // one column (3840) to the left. It checks both posX and bounds[2] so that partial
                // overlap of the tile is caught too.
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
                        // Only the low 16 bits of previousState hold the state number. The high
                        // bits carry other data, which optimizeStores reads with previousState >>
                        // 16.
                        if ((previousState & 0xFFFF) == 179 || (previousState & 0xFFFF) == 175) {
                            setNextState(178);
                            gotoState((previousState & 0xFFFF) == 179 ? 86 : 81, 171);
                        }
                        return;
                    }
                    // If i is not 5 and nothing above matched, this break leaves the switch rather
                    // than running case 173's input handling.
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

    private boolean attackPending;

    private void optimizeJumps() {
        switch (state) {
            // Handler for states 187 to 191. attackPending is set here and on any tick with no
            // downward speed, and it is never cleared in this class.
            case 187:
                attackPending = true;
                return;
            case 188:
                // Action is only honoured in idle state 188, at a wall edge where one side of
                // currentRow is empty and the other is solid. It turns the actor away and queues
                // state 153 through animation 71.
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
                // Once animation 71 has started, the movement handling below is skipped for the
                // rest of this tick.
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
                // Opposite vertical inputs held together cancel each other. Up wins over down when
                // only one group is active. Vertical speed is 768 units per tick.
                if (!(GameSprite.upHeld && GameSprite.downHeld) && !flag) {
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
                // With no input in either axis, the state returns to the idle state 188. Velocity
                // is still set to (0, 0) below.
                if (moveSide == 0 && newState == 0) {
                    setNextState(188);
                }
                addVelocity(moveSide, newState);
                if (speedY <= 0) {
                    attackPending = true;
                }
                int currentTileLeft;
                if (dirY < 0 || speedY < 0) {
                    int topTile = Game.tileAt(currentColumn(), bounds[1]);
                    int bottomTile = Game.tileAt(currentColumn(), bounds[3]);
                    // The head is in an open tile (below 9 and not solid) while the feet are
                    // blocked. The scan walks down in steps of 15 units until it finds the first
                    // blocking tile, and gives up 3840 units (one tile) below the feet. The actor
                    // is then aligned 256 units below that tile's edge.
                    if (topTile < 9 && !IsSolidTile(topTile) && (bottomTile >= 9 || IsSolidTile(bottomTile))) {
                        int scanY = bounds[1];
                        while (Game.tileAt(currentColumn(), scanY) < 9 && !IsSolidTile(Game.tileAt(currentColumn(), scanY)) && scanY <= bounds[3] + 3840) {
                            scanY += 15;
                        }
                        alignTo(Actor.snapToTile(scanY) + 256, bounds[1]);
                    }
                    // Reaching a type-24 tile within 768 units of the top of its cell switches the
                    // actor to state 154 and ends the tick.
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
                    if (!IsSolidTile(Game.tileAt(bounds[2], currentRow())) && IsSolidTile(Game.tileAt(bounds[0], currentRow()))) {
                        synTileX = currentRow();
                    } else if (!IsSolidTile(Game.tileAt(bounds[2], bounds[3])) && IsSolidTile(Game.tileAt(bounds[0], bounds[3]))) {
                        synTileX = bounds[3];
                    }
                    if (synTileX != -86065491) {
                        // Starts one tile to the right of the right edge, minus 256, and scans
                        // left a tile at a time until a solid tile appears in the row found, or x
                        // reaches 0.
                        currentTileLeft = Actor.snapToTile(bounds[2]) + 3840 - 256;
                        while (!IsSolidTile(Game.tileAt(currentTileLeft, synTileX)) && currentTileLeft > 0) {
                            currentTileLeft -= 3840;
                        }
                        moveBy(currentTileLeft, bounds[2]);
                    }
                } else if (dirX < 0 || speedX < 0) {
                    int synTileY = -86065491;
                    if (!IsSolidTile(Game.tileAt(bounds[0], currentRow())) && IsSolidTile(Game.tileAt(bounds[2], currentRow()))) {
                        synTileY = currentRow();
                    } else if (!IsSolidTile(Game.tileAt(bounds[0], bounds[3])) && IsSolidTile(Game.tileAt(bounds[2], bounds[3]))) {
                        synTileY = bounds[3];
                    }
                    if (synTileY != -86065491) {
                        currentTileLeft = Actor.snapToTile(bounds[0]);
                        // The mirrored scan runs right, bounded by the level width shifted left by
                        // 8. This assumes 256 world units per width unit.
                        while (!IsSolidTile(Game.tileAt(currentTileLeft, synTileY)) && currentTileLeft <= Game.levelWidth() << 8) {
                            currentTileLeft += 3840;
                        }
                        moveBy(currentTileLeft, bounds[0]);
                    }
                }

                if (dirY > 0 || speedY > 0) {
                    // Moving down onto a tile below 4 ends the state: animation 61 plays and the
                    // bottom edge snaps to currentRow.
                    if (Game.tileAt(currentColumn(), bounds[3]) < 4) {
                        playAnim(2, 61);
                        alignTo(bounds[3], currentRow());
                        return;
                    }
                }
                // The actor may only stay on solid tiles in this state. Otherwise the position
                // goes back to where it was last tick.
                if (!IsSolidTile(Game.tileAt(currentColumn(), currentRow()))) {
                    setPos(lastX, lastY);
                }
                return;
        }
    }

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
                // Looks for a type-7 tile under the centre first, then the left edge, then the
                // right edge. If none matches, the right edge is used anyway.
                int tile = Game.tileAt(column, posY);
                if (tile != 7) {
                    column = bounds[0];
                    tile = Game.tileAt(column, posY);
                }
                if (tile != 7) {
                    column = bounds[2];
                    tile = Game.tileAt(column, posY);
                }
                // Centres on the column: 1920 is half of a 3840-unit tile. If the tile 256 units
                // below is 20 or higher, the actor is lifted 256 units.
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
                // Spreads one tile (3840 units) over the animation's step count. For example, 12
                // steps give 320 per tick. Integer division drops the remainder, and zero steps
                // would throw an ArithmeticException.
                addVelocity(3840 / stepsFor(animation), 0);
                return;
        }
    }

    private void optimizeConditionals() {
        switch (state) {
            case 193:
                if (GameSprite.leftAction || GameSprite.rightAction) {
                    setNextState(196);
                    return;
                } else if (GameSprite.leftPressed || GameSprite.rightPressed) {
                    // Side move off the type-7 column. Left is gated by isBusy and right by
                    // hasTypeSevenNearby. A tile 20 or higher with an open tile (below 20) above
                    // it steps the actor up one tile; an open tile alone drops the actor with
                    // animation 61.
                    if (GameSprite.leftPressed) {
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
                    // Down moves at 1536 per tick, twice the 768 speed of up.
                    newState = 1536;
                }
                if (newState == 0) {
                    setNextState(193);
                }
                addVelocity(0, newState);
                if (dirY < 0 || speedY < 0) {
                    // Upward motion stops when the tile at the head after this tick's step is not
                    // type 7, so the actor cannot climb past the top of the column.
                    if (Game.tileAt(posX, bounds[1] + speedY) != 7) {
                        addVelocity(0, 0);
                    }
                }
                // Moving down onto a standingTile of 20 or higher lifts the actor 15 units,
                // applies gravity and leaves with animation 1.
                if ((dirY > 0 || speedY > 0) && standingTile >= 20) {
                    posY -= 15;
                    applyGravity();
                    playAnim(1, 0);
                    return;
                }
                return;
        }
    }

    private void optimizeExceptionFrames() {
        setTimer(0);
        switch (state) {
            case 231:
                // Slot 4 must be non-null before kind is read. A kind-24 item in it leads to state
                // 233, and anything else leads through state 11 to 232, which ends the game.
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

    private void optimizeStores(int i) {
        setDelay(8);
        switch (state) {
            case 147:
                resetMotion();
                setState(60, -1);
                setPhase(0);
                // Precedence groups this as (i == 4 and previousState's high 16 bits are not 1) or
                // (low state is 152).
                if (i == 4 && previousState >> 16 != 1 || (previousState & 0xFFFF) == 152) {
                    int column = currentColumn();
                    int checkTileY;
                    // The scan starts four tiles up (15360) when not moving upward, or one tile up
                    // when moving upward, and then steps a tile at a time toward bounds[3] or
                    // toward 0.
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
                    // Keeps the offset between posY and the top edge, and places the top edge 256
                    // units below the floor tile that was found. lastX and lastY are set too, so a
                    // later revert does not jump back.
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
                // Climb start needs the actor free, attribute 512 on either side, no 1024 on the
                // other side, and canStartClimb to pass.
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
}
