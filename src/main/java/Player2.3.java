// Collision and ground probing, target predicates and target search, effect and projectile spawning,
// and the action dispatch of the player.
public final class Player2 extends Actor {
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
    /**
     * Tile type at the head probe, written by getSlopeOffset.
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
     * Tile type one tile right of posX at foot level, written by getSlopeOffset.
     */
    private int blockedRightTicks;
    /**
     * Set by getSlopeOffset: true when viewportX is non-zero or the feet stand on a slope tile,
     * false when head and the tile below it are both solid; resolveCollisions re-aligns to the
     * floor only while it is true.
     */
    private boolean flagB2;
    private boolean blockedK;
    private boolean blockedL;
    /**
     * While true in the crouch-like states listed in getSlopeOffset, the head probe is taken one
     * tile higher.
     */
    private boolean facingLeft;
    /**
     * When true, spawnEffect and applyAction return 0 at once and do nothing else.
     */
    private boolean frozen;
    Controller controller;
    int animFrame;
    int attackFrame;
    int ammo;
    int decayTimer;

    /** Detects wall/ceiling collisions and adjusts position accordingly. */
    private void resolveCollisions() {
        // Positions are fixed point with 8 fractional bits, so 0x1300 is 19 whole units; a jump of
        // that size in one step could pass through a tile without the per-frame probes noticing
        // it.
        boolean farX = Math.abs(windowHeight) >= 0x1300 || Math.abs(getCenterX() - prevX) >= 0x1300;
        boolean farY = Math.abs(viewportX) >= 0x1300 || Math.abs(posY - prevY) >= 0x1300;
        if (farX || farY) {
            // Only type 0, kind 2 actors moving with negative viewportX and a large vertical jump
            // sweep from the top edge instead of from posY.
            boolean sideFlag = farY && type == 0 && kind == 2 && viewportX < 0;
            int leftOff = farX && windowHeight < 0 ? 1 : 0;
            int rightOff = farX && viewportX > 0 ? 1 : 0;
            // forceBox is 1 only for a large horizontal move without a large vertical one, and
            // only when windowHeight is negative or viewportX is positive.
            int forceBox = leftOff == 0 && rightOff == 0 || farY ? 0 : 1;
            // The subtraction and additions happen before the shift, so this is the previous
            // centre column: prevX moved by the current gap between centre and posX.
            int tileLeft = prevX + getCenterX() - posX >> 8;
            // With forceBox the sweep runs to the left or right bounding edge, otherwise to the
            // current centre.
            int tileRight = (forceBox != 0 ? leftOff != 0 ? bounds[0] : bounds[2] : getCenterX()) >> 8;
            int tileTop = (sideFlag && viewportX < 0 ? prevY + bounds[1] - posY : prevY) >> 8;
            int tileBottom = (sideFlag && windowY < 0 ? bounds[1] : posY) >> 8;
            if (forceBox != 0) {
                // The forced box spans the row 0x1300 above the old and new posY; for example posY
                // 0x5000 gives (0x5000 - 0x1300) >> 8 = 61.
                tileTop = prevY - 0x1400 + 0x100 >> 8;
                tileBottom = posY - 0x1400 + 0x100 >> 8;
            }
            int[] overlapBox = Entity.makeBounds(tileLeft, tileTop, tileRight, tileBottom);
            // When the first sweep finds nothing on a purely horizontal move, it is retried at
            // centre height or, failing that, at the top edge, whichever has a solid tile (type 9
            // or above) at posX.
            if (!aimAtNearbyTarget(overlapBox, sideFlag, farX, farY) && farX && !farY) {
                if (Util.tileAt(posX, getCenterY()) >= 9) {
                    int[] box2 = Entity.makeBounds(tileLeft, tileTop + (posY - getCenterY() >> 8), tileRight, getCenterY() >> 8);
                    aimAtNearbyTarget(box2, false, farX, false);
                } else if (Util.tileAt(posX, bounds[1]) >= 9) {
                    int[] box2 = Entity.makeBounds(tileLeft, tileTop + (bounds[1] - posY >> 8), tileRight, bounds[1] >> 8);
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
        int headGroundTile = Util.tileAt(posX, bounds[1] - 0x100);
        int feetGroundTile = Util.tileAt(posX, bounds[3] + 0x100);
        if (flagB2) {
            // Landing: solid ground under the feet while not moving up snaps the actor to the
            // floor, raised by the slope offset.
            if (feetGroundTile >= 9 && windowY >= 0) {
                alignToFloor(posY - slope);
                if (windowY <= 0) {
                    windowY >>= 1;
                }
            } else if (headGroundTile >= 9 && headGroundTile != 23 && headGroundTile != 24) {
                if (headGroundTile == 28 && !drawHurtBox()) {
                    // Pushes the actor down to the next 20-unit tile boundary below the head; for
                    // example topRow 45 gives (44 % 20) = 4, so the move is 16 units, or 0x1000.
                    alignToFloor((posY + ((20 - ((topRow - 1) % 20)) << 8)));
                    if (windowY <= 0) {
                        windowY >>= 1;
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
            int gtLeft = Util.tileTypeAt(tcLeft, feetRow);
            if (gtLeft > collTypeL) {
                collTypeL = gtLeft;
                // A tile blocks sideways when its type is 9 or more, Actor.isBlocked rejects it,
                // it is not 23 or 24, and, for type 28, drawHurtBox is false; the type fields keep
                // the highest value seen.
                if (collTypeL >= 9 && !Actor.isBlocked(collTypeL) && collTypeL != 23 && collTypeL != 24 && (collTypeL == 28 && !drawHurtBox() || collTypeL != 28)) {
                    collSolidL = true;
                }
            }
            int gtRight = Util.tileTypeAt(tcRight, feetRow);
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
            if (!collSolidL && velocityX < 0) {
                collTypeL = Util.tileTypeAt(tcLeft + 20, feetRow - 20);
                if (collTypeL >= 9 && !Actor.isBlocked(collTypeL) && collTypeL != 23 && collTypeL != 24 && (collTypeL == 28 && !drawHurtBox() || collTypeL != 28)) {
                    collSolidL = true;
                    // The push grows by one whole tile because the blocking tile lies one column
                    // further in.
                    stepL = 20 - ((tcLeft + 20) % 20) - 1 + 20 << 8;
                }
            }
            if (!collSolidR && velocityX > 0) {
                collTypeR = Util.tileTypeAt(tcRight - 20, feetRow - 20);
                if (collTypeR >= 9 && !Actor.isBlocked(collTypeR) && collTypeR != 23 && collTypeR != 24 && (collTypeR == 28 && !drawHurtBox() || collTypeR != 28)) {
                    collSolidR = true;
                    stepR = tcRight % 20 + 20 << 8;
                }
            }
            // When both sides still block, only the side matching the direction of motion is kept;
            // with velocityX 0 both stay, and the step below then clears them.
            if (collSolidL && collSolidR) {
                collSolidL &= velocityX <= 0;
                collSolidR &= velocityX >= 0;
            }
        }
        // Kind 4 actors are never pushed out sideways, and blocking on both sides or neither side
        // also gives no push.
        if (kind != 4) {
            if (collSolidL == collSolidR) {
                collSolidR = false;
                collSolidL = false;
            } else if (velocityX <= 0) {
                if (collSolidL) {
                    shiftHorizontal((posX + stepL + 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        alignToFloor(posY - slope2);
                    }
                } else {
                    shiftHorizontal((posX - stepR - 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        alignToFloor(posY - slope2);
                    }
                }
            } else {
                if (collSolidR) {
                    shiftHorizontal((posX - stepR - 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        alignToFloor(posY - slope2);
                    }
                } else {
                    shiftHorizontal((posX + stepL + 0x100));
                    int slope2 = getSlopeOffset();
                    if (flagB2 && feetGroundTile >= 9) {
                        alignToFloor(posY - slope2);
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
        flagB2 = viewportX != 0;
        int tileX = posX;
        int headTile = Util.tileAt(tileX, headY);
        int belowHeadTile = Util.tileAt(tileX, headY + 0x1400);
        int feetTile = Util.tileAt(tileX, feetY);
        int aboveFeetTile = Util.tileAt(tileX, feetY - 0x1400);
        Util.tileAt(tileX, feetY + 0x1400);
        int leftFeetTile = Util.tileAt(tileX - 0x1400, feetY);
        int rightFeetTile = Util.tileAt(tileX + 0x1400, feetY);
        // The probe results are stored before the kind 2 early return, so they are refreshed on
        // every call.
        lastX = headTile;
        counter3 = feetTile;
        blockedLeftTicks = leftFeetTile;
        blockedRightTicks = rightFeetTile;
        // Kind 2 actors that are not moving down get no slope offset.
        if (kind == 2 && windowY <= 0) {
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
                } else if (feetTile == 12 && windowY >= 0) {
                    // 20 - (20 - column) equals column, so type 12 rises by the column and type 13
                    // by its mirror, 20 - column; both apply only while not moving up.
                    offset -= 20 - (20 - column);
                    flagB2 = true;
                } else if (feetTile == 13 && windowY >= 0) {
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
        return !teammate.isDead() && teammate.hasMask(8) && kind != 8 && state != 107 && teammate.canReach(this) && !this.canReach(teammate) && Math.abs(teammate.posX - posX) < 0x2800 && Math.abs(teammate.posY - posY) < 0x1400;
    }

    final boolean faceTowards(Actor obj) {
        // Compares by identity against the current target slot, and only counts in state 90.
        return decodeLevelData[0] == obj && state == 90;
    }

    final boolean alertAllies(Actor obj) {
        // Uses a 20-unit square on both axes and ignores kind 1 objects and this actor's state
        // 107.
        return !obj.isDead() && obj.hasMask(128) && obj.kind != 1 && state != 107 && Math.abs(obj.posX - posX) < 0x1400 && Math.abs(obj.posY - posY) < 0x1400;
    }

    final boolean ensureShield(Actor teammate) {
        // Needs state 169, mask 32 and a teammate that can reach this actor, within 40 by 20
        // units.
        return !teammate.isDead() && teammate.hasMask(32) && teammate.canReach(this) && state == 169 && Math.abs(teammate.posX - posX) < 0x2800 && Math.abs(teammate.posY - posY) < 0x1400;
    }

    final boolean isInRange(Actor teammate) {
        // Needs state 127 and mask 16, within 60 units (0x3c00) on both axes.
        return !teammate.isDead() && teammate.hasMask(16) && state == 127 && Math.abs(teammate.posX - posX) < 0x3c00 && Math.abs(teammate.posY - posY) < 0x3c00;
    }

    final boolean isAheadOf(Actor obj) {
        // The object must lie strictly to the right of posX, less than 40 units away, and within
        // 20 units vertically; the state is not checked.
        return !obj.isDead() && obj.hasMask(256) && obj.kind != 1 && obj.posX - posX > 0 && obj.posX - posX < 0x2800 && Math.abs(obj.posY - posY) < 0x1400;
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
                marker.show();
                marker.setPosition(effectX, effectY);
                marker.playAnimation(55, -1);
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

    private void resetState3() {
        // Fills the statusText slots drawRotated reads: 30 is the counter, 31 its limit, 33 and 34
        // the start and end speeds, 36 the spread in fixed point.
        statusText[31] = 25;
        statusText[30] = 0;
        if (animFrame == 2) {
            statusText[33] = 3840;
            statusText[34] = 3840;
        } else {
            statusText[33] = 7680;
            statusText[34] = 7680;
        }

        statusText[35] = 215;
        statusText[32] = 25;
        statusText[36] = 5376;
        addFlag(8);
    }

    private void drawRotated(int projectileType) {
        // Fills Entity.drawSpriteList with the spawn point; nothing is fired when the list comes
        // back empty.
        setListRegion(Entity.drawSpriteList, 1);
        if (!Entity.isListEmpty(Entity.drawSpriteList)) {
            int[] position = Entity.drawSpriteList;
            int[] velocity = Entity.spriteOrigin;
            // Linear speed ramp from slot 33 to slot 34 as slot 30 goes from 0 to slot 31, which
            // must be non-zero; for example 100 to 200 at 5 of 25 gives 100 + 100 * 5 / 25 = 120.
            int speed = statusText[33] + (statusText[34] - statusText[33]) * statusText[30] / statusText[31];
            // The shot re-aims at the target's centre only after the counter passes its limit;
            // before that it keeps the stored angle in slot 37.
            if (decodeLevelData[0] != null && statusText[30] > statusText[31]) {
                Actor target = (Actor) decodeLevelData[0];
                statusText[37] = Util.atan2Fixed(target.getCenterX() - position[0], target.getCenterY() - position[1]);
            }

            // Spread is slot 36 in whole steps either side; 5376 >> 8 gives ±21.
            int minAngle = statusText[37] - (statusText[36] >> 8);
            int maxAngle = statusText[37] + (statusText[36] >> 8);
            statusText[37] = Util.randomRange(minAngle, maxAngle + 1);
            velocity[0] = speed * Util.sinFixed(statusText[37]);
            velocity[0] = Util.roundFixed(velocity[0]);
            // sinFixed(64 - angle) is the cosine, since 64 is a quarter turn, so X takes the sine
            // and Y the cosine.
            velocity[1] = speed * Util.sinFixed(64 - statusText[37]);
            velocity[1] = Util.roundFixed(velocity[1]);
            int flags = 2;
            // Once the counter reaches its limit the flags gain bit 524288 on top of 2.
            if (statusText[30] >= statusText[31]) {
                flags = 524290;
            }

            // The sound plays even on skipped frames; only the spawn waits for frameSkip to be 0.
            Util.playSound(25);
            if (Entity.frameSkip == 0) {
                Actor.spawn(Entity.drawSpriteList[0], Entity.drawSpriteList[1], Entity.spriteOrigin[0], Entity.spriteOrigin[1], 0, projectileType, isIdlePhase & 1, flags, false, this);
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
            if (helperSprite != null && helperSprite.isVisible()) {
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
                    helperSprite.sendMessage(2006, -1, (Entity) null);
                    helperSprite.hide();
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
                if (animFrame == 3 && (Entity.drawList[i].type == 16 && Entity.drawList[i].menuLeft[7] == 19 && ((Actor) Entity.drawList[i]).state == 1 && Entity.drawList[i].isVisible())) {
                    isCandidate = true;
                } else if (animFrame == 2 && (Entity.drawList[i].type == 16 && (Entity.drawList[i].menuLeft[7] == 9 || Entity.drawList[i].menuLeft[7] == 11) && ((Actor) Entity.drawList[i]).state == 1)) {
                    isCandidate = true;
                } else if (animFrame == 1 && (Entity.drawList[i].type == 11 && Entity.drawList[i].hasMask(4) && ((Actor) Entity.drawList[i]).state != 8)) {
                    isCandidate = true;
                } else {
                    isCandidate = false;
                }

                if (isCandidate && attachTo(Entity.drawList[i]) && attackFrame == 0) {
                    Actor candidate = (Actor) Entity.drawList[i];
                    // Distance is measured from this actor's horizontal centre and top edge to the
                    // candidate's centre.
                    int distance = Entity.computeDistance(Actor.centerXOf(candidate.bounds), Actor.centerYOf(candidate.bounds), Actor.centerXOf(bounds), bounds[1]);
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
                        int distance = Entity.computeDistance(Actor.centerXOf(candidate.bounds), Actor.centerYOf(candidate.bounds), Actor.centerXOf(this.bounds), this.bounds[1]);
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
                for (int i = 0; (friendly = (Actor) Entity.friendlyList[i]) != null; ++i) {
                    if (!isDead() && Entity.boundsOverlap(friendly.bounds, Actor.boundaries) && attachTo(friendly)) {
                        int distance = Entity.computeDistance(Actor.centerXOf(friendly.bounds), Actor.centerYOf(friendly.bounds), Actor.centerXOf(bounds), bounds[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            decodeLevelData[0] = friendly;
                        }
                    }
                }

                Actor hostile;
                for (int i = 0; (hostile = (Actor) Entity.hostileList[i]) != null; ++i) {
                    if (getHealth() > 0 && Entity.boundsOverlap(hostile.bounds, Actor.boundaries) && attachTo(hostile)) {
                        int distance = Entity.computeDistance(Actor.centerXOf(hostile.bounds), Actor.centerYOf(hostile.bounds), Actor.centerXOf(bounds), bounds[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            decodeLevelData[0] = hostile;
                        }
                    }
                }

                if (Util.hasStateFlag(131072) && Actor.pairMode == 0 && animFrame == 3) {
                    Actor target;
                    for (int i = 0; (target = (Actor) Entity.targetList[i]) != null; ++i) {
                        if (target.menuLeft[6] == 6 && target.state == 1 && Entity.boundsOverlap(target.bounds, Actor.boundaries) && this.attachTo(target)) {
                            int distance = Entity.computeDistance(Actor.centerXOf(target.bounds), Actor.centerYOf(target.bounds), Actor.centerXOf(this.bounds), this.bounds[1]);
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

                    if (cachedUsable && Entity.boundsOverlap(Actor.cachedActor.bounds, Actor.boundaries) && attachTo(Actor.cachedActor)) {
                        int distance = Entity.computeDistance(Actor.centerXOf(Actor.cachedActor.bounds), Actor.centerYOf(Actor.cachedActor.bounds), Actor.centerXOf(bounds), bounds[1]);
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

                helperSprite.show();
                helperSprite.sendMessage(2006, -1, decodeLevelData[0]);
            } else {
                if (helperSprite != null) {
                    helperSprite.hide();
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
                if (this.decodeLevelData[0].hasMask(512)) {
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
}
