public final class Arena extends Actor implements ItemConstants {

    static Arena current;
    private Actor effectActor;
    private Actor targetMarker;
    static Panel headerPanel;
    static Panel bubble;
    private int tileAbove;
    private int tileBelow;
    private int tileLeft;
    private int tileRight;
    private int tileBelowLeft;
    private int tileBelowRight;
    private boolean snapToGround;
    private boolean blockedLeft;
    private boolean blockedRight;
    private boolean extendedTop;
    private boolean inactive;
    int characterType;
    int variant;

    private void resolveCollisions(boolean flag) {
        // A move counts only when it spans at least 14 cells (3584 = 14 << 8) in one step, either
        // by velocity or by displacement since the previous position; smaller moves skip the swept
        // climb test.
        boolean movedX = Math.abs(deltaX) >= 3584 || Math.abs(centerX() - prevX) >= 3584;
        boolean movedY = Math.abs(deltaY) >= 3584 || Math.abs(posY - prevY) >= 3584;

        if (movedX || movedY) {
            boolean rising = movedY && category == 0 && state == 2 && deltaY < 0;
            boolean movingLeft = movedX && deltaX < 0;
            boolean movingDown = movedX && deltaY > 0;
            boolean sideways = (movingLeft || movingDown) && !movedY;

            // Cell range swept this step: prevX shifted by the same centre offset as the current
            // box, so fromCol and toCol compare like points.
            int fromCol = prevX + centerX() - posX >> 8;
            int toCol = (sideways ? movingLeft ? bounds[0] : bounds[2] : centerX()) >> 8;
            int fromRow = (rising && deltaY < 0 ? prevY + bounds[1] - posY : prevY) >> 8;
            int toRow = (rising && velocityY < 0 ? bounds[1] : posY) >> 8;

            // Pure sideways motion sweeps a fixed row one tile minus one cell above the previous
            // and current feet (3840 - 256).
            if (sideways) {
                fromRow = prevY - 3840 + 256 >> 8;
                toRow = posY - 3840 + 256 >> 8;
            }
            // If the swept test finds nothing on a horizontal-only move, retry once from the body
            // centre or the top edge, whichever sits in a solid tile (codes 9 and up are treated
            // as solid here).
            if (!tryClimb(GameSprite.rect(fromCol, fromRow, toCol, toRow), rising, movedX, movedY) && movedX && !movedY) {
                if (Game.tileAt(posX, centerY()) >= 9) {
                    tryClimb(GameSprite.rect(fromCol, fromRow + (posY - centerY() >> 8), toCol, centerY() >> 8), false, movedX, false);
                } else if (Game.tileAt(posX, bounds[1]) >= 9) {
                    tryClimb(GameSprite.rect(fromCol, fromRow + (bounds[1] - posY >> 8), toCol, bounds[1] >> 8), true, movedX, false);
                }
            }
        }

        int offset = groundOffset();
        int topRow = bounds[1] >> 8;
        boolean leftBlocked = false;
        boolean rightBlocked = false;
        int leftTile = 0;
        int rightTile = 0;
        // Probe the tiles one cell above the top edge and one cell below the bottom edge before
        // any correction moves the body.
        int above = Game.tileAt(posX, bounds[1] - 256);
        int below = Game.tileAt(posX, bounds[3] + 256);

        // snapToGround was set by groundOffset on the previous call; it is true while moving
        // vertically or standing on a slope.
        if (snapToGround) {
            if (below >= 9 && velocityY >= 0) {
                setPosY(posY - offset);
                // The velocity is halved only when it is zero or negative, so a positive velocityY
                // kept on landing is left whole.
                if (velocityY <= 0) {
                    velocityY = velocityY >> 1;
                }
            } else if (above >= 9 && above != 23 && above != 24 && above == 28 && !isDropping()) {
                // Pushes the body down to the next tile boundary below the ceiling row; e.g.
                // topRow 31 gives 15 - 30 % 15 = 15 cells, i.e. 3840.
                setPosY(posY + (15 - (topRow - 1) % 15 << 8));
                if (velocityY <= 0) {
                    velocityY = velocityY >> 1;
                }
            }
        }
        // Bounds must be refreshed after the vertical snap so the wall scan uses the corrected
        // box.
        updateBounds(0);

        // Columns one cell outside each edge; bottom stops 7 cells above the feet so floor tiles
        // are not read as walls.
        int leftCol = (bounds[0] >> 8) - 1;
        int rightCol = (bounds[2] >> 8) + 1;
        int top = bounds[1] >> 8;
        int bottom = (bounds[3] >> 8) - 7;
        int rightInset = 0;
        int leftInset = 0;
        int row;

        // scan both sides in steps of one tile for a wall
        for (row = top; row <= bottom; row += 15) {
            int tile;

            // Only a higher tile code replaces the stored one, so leftTile and rightTile end up as
            // the largest codes seen in the scanned rows.
            if ((tile = Game.tileAtCell(leftCol, row)) > leftTile) {
                leftTile = tile;
                // Passable tiles, 23 and 24 never block; 28 blocks only while not dropping.
                if (tile >= 9 && !Actor.isPassable(leftTile) && leftTile != 23 && leftTile != 24 && (leftTile == 28 && !isDropping() || leftTile != 28)) {
                    leftBlocked = true;
                }
            }
            if ((tile = Game.tileAtCell(rightCol, row)) > rightTile) {
                rightTile = tile;
                if (tile >= 9 && !Actor.isPassable(rightTile) && rightTile != 23 && rightTile != 24 && (rightTile == 28 && !isDropping() || rightTile != 28)) {
                    rightBlocked = true;
                }
            }
            // Walls on both sides with more rows left to scan are discarded and scanning
            // continues, so a gap lower down can still free the body.
            if (leftBlocked == rightBlocked && leftBlocked && row + 15 <= bottom) {
                rightBlocked = false;
                leftBlocked = false;
                leftTile = 0;
                rightTile = 0;
            }
            if (leftBlocked || rightBlocked) {
                // Insets are the distances from the outside column to the tile edge; e.g. rightCol
                // 47 gives 47 % 15 = 2 cells, i.e. 512.
                rightInset = rightCol % 15 << 8;
                leftInset = 15 - (leftCol + 15) % 15 - 1 << 8;
                break;
            }
        }

        // wide bodies also check one tile inside the edge they move toward
        if (category == 0 && bounds[2] - bounds[0] >> 8 >= 29) {
            if (!leftBlocked && velocityX < 0) {
                int tile = Game.tileAtCell(leftCol + 15, row - 15);

                leftTile = tile;
                if (tile >= 9 && !Actor.isPassable(leftTile) && leftTile != 23 && leftTile != 24 && (leftTile == 28 && !isDropping() || leftTile != 28)) {
                    leftBlocked = true;
                    leftInset = 15 - (leftCol + 15) % 15 - 1 + 15 << 8;
                }
            }
            if (!rightBlocked && velocityX > 0) {
                int tile = Game.tileAtCell(rightCol - 15, row - 15);

                rightTile = tile;
                if (tile >= 9 && !Actor.isPassable(rightTile) && rightTile != 23 && rightTile != 24 && (rightTile == 28 && !isDropping() || rightTile != 28)) {
                    rightBlocked = true;
                    rightInset = rightCol % 15 + 15 << 8;
                }
            }
            // With both sides blocked, keep only the side the body moves toward; at zero velocity
            // both stay.
            if (leftBlocked && rightBlocked) {
                leftBlocked &= velocityX <= 0;
                rightBlocked &= velocityX >= 0;
            }
        }

        // State 4 skips horizontal push-out entirely.
        if (state != 4) {
            // Equal flags (none or both) mean no push-out; otherwise the body is moved one cell
            // past the wall edge and re-snapped to the ground if it was standing.
            if (leftBlocked == rightBlocked) {
                rightBlocked = false;
                leftBlocked = false;
            } else if (velocityX <= 0) {
                if (leftBlocked) {
                    setPosX(posX + leftInset + 256);
                    int newOffset = groundOffset();
                    if (snapToGround && below >= 9) {
                        setPosY(posY - newOffset);
                    }
                } else {
                    setPosX(posX - rightInset - 256);
                    int newOffset = groundOffset();
                    if (snapToGround && below >= 9) {
                        setPosY(posY - newOffset);
                    }
                }
            } else if (rightBlocked) {
                setPosX(posX - rightInset - 256);
                int newOffset = groundOffset();
                if (snapToGround && below >= 9) {
                    setPosY(posY - newOffset);
                }
            } else {
                setPosX(posX + leftInset + 256);
                int newOffset = groundOffset();
                if (snapToGround && below >= 9) {
                    setPosY(posY - newOffset);
                }
            }
        }
        updateBounds(0);
        // Published results overwrite what groundOffset stored, so tileBelow here is the probe
        // taken before correction.
        tileBelow = below;
        tileLeft = leftTile;
        tileRight = rightTile;
        blockedLeft = leftBlocked;
        blockedRight = rightBlocked;
    }

    /**
     * Returns how far (fixed-point) the body should be raised to sit on the floor tile under its
     * feet; 0 when no snap applies. Also refreshes tileAbove, tileBelow and the two diagonal feet
     * tiles.
     */
    private int groundOffset() {
        updateBounds(0);
        int offset = 0;
        int top = bounds[1];
        int bottom = bounds[3] + 256;

        // For these actions the head probe reaches one tile higher, as if the body were a tile
        // taller.
        if (extendedTop && (action == 19 || action == 20 || action == 21 || action == 22 || action == 198 || action == 199 || action == 200 || action == 202
                || action == 201 || action == 203 || action == 65 || action == 85 || action == 86 || action == 17 || action == 18)) {
            top = bounds[1] - 3840;
        }
        snapToGround = deltaY != 0;

        int x = posX;
        int atTop = Game.tileAt(x, top);
        int belowTop = Game.tileAt(x, top + 3840);
        int atFeet = Game.tileAt(x, bottom);
        int aboveFeet = Game.tileAt(x, bottom - 3840);
        // The result of this read is discarded.
        Game.tileAt(x, bottom + 3840);
        int feetLeft = Game.tileAt(x - 3840, bottom);
        int feetRight = Game.tileAt(x + 3840, bottom);

        tileAbove = atTop;
        tileBelow = atFeet;
        tileBelowLeft = feetLeft;
        tileBelowRight = feetRight;
        // State 2 while moving up or still never snaps, though the tile fields above are still
        // refreshed.
        if (state == 2 && velocityY <= 0) {
            return 0;
        }
        // Tile 9 is excluded here even though it counts as solid elsewhere.
        if (atFeet >= 9 && atFeet != 9) {
            // Cells of the foot point inside its tile row; e.g. bottom 4352 is 17 cells, 17 % 15 =
            // 2.
            offset = bottom % 3840 >> 8;
            // Solid at the head and just below it means the body is enclosed; the offset is kept
            // but snapping is cleared.
            if (atTop >= 9 && belowTop >= 9) {
                snapToGround = false;
            } else if (aboveFeet >= 9) {
                offset += 15;
                atFeet = aboveFeet;
            }
            int column = (posX >> 8) % 15;

            // slope tiles: height depends on the column inside the tile
            if (atFeet >= 14 && atFeet <= 17) {
                int rise = (posX >> 8) % 15;

                if (atFeet != 14) {
                    if (atFeet == 15) {
                        rise += 15;
                    } else if (atFeet == 16) {
                        rise = 30 - rise;
                    } else if (atFeet == 17) {
                        rise = 15 - rise;
                    }
                }
                offset -= rise >> 1;
                snapToGround = true;
            } else if (atFeet == 12 && velocityY >= 0) {
                // Reduces to offset -= column.
                offset -= 15 - (15 - column);
                snapToGround = true;
            } else if (atFeet == 13 && velocityY >= 0) {
                offset -= 15 - column;
                snapToGround = true;
            }
        }
        return offset << 8;
    }

    final boolean h(Actor actor) {
        return !actor.isDead() && actor.hasFlag(8) && state != 8 && action != 107 && actor.isFacing(this) && !isFacing(actor) && Math.abs(actor.posX - posX) < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    final boolean i(Actor actor) {
        return targets[0] == actor && action == 90;
    }

    final boolean j(Actor actor) {
        return !actor.isDead() && actor.hasFlag(128) && actor.state != 1 && action != 107 && Math.abs(actor.posX - posX) < 3840 && Math.abs(actor.posY - posY) < 3840;
    }

    final boolean k(Actor actor) {
        return !actor.isDead() && actor.hasFlag(32) && actor.isFacing(this) && action == 169 && Math.abs(actor.posX - posX) < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    final boolean l(Actor actor) {
        return !actor.isDead() && actor.hasFlag(16) && action == 127 && Math.abs(actor.posX - posX) < 11520 && Math.abs(actor.posY - posY) < 11520;
    }

    final boolean m(Actor actor) {
        return !actor.isDead() && actor.hasFlag(256) && actor.state != 1 && actor.posX - posX > 0 && actor.posX - posX < 7680 && Math.abs(actor.posY - posY) < 3840;
    }

    /**
     * Returns 2 when the terrain probe reports bit 2, after placing the reused effect one
     * tile-pair (7680) beyond the front edge at mid height; otherwise 0.
     */
    private int spawnEffect(int mode) {
        if (inactive) {
            return 0;
        }
        GameSprite target = targets[0];
        // probeTerrain may overwrite targets[0], so the previous target is restored right after.
        int result = probeTerrain(2);

        targets[0] = target;
        if ((result & 2) != 0) {
            int x = bounds[0] - 7680;
            int y = centerY();

            if (facingRight()) {
                x = bounds[2] + 7680;
            }
            if (effectActor == null) {
                effectActor = Actor.createEffect(0, 0, 0);
            }
            effectActor.clearAttributes();
            effectActor.setPosition(x, y);
            effectActor.startEffect(53, -1);
            return 2;
        }
        return 0;
    }

    /**
     * Angles use 256 units per turn with 0 facing right and 128 facing left; the cone half-width
     * is 74 units for type 3 and 42 otherwise.
     */
    private boolean isInSightCone(GameSprite sprite) {
        // Type 3 sees all around within its cone; others first reject anything behind them.
        if (characterType != 3) {
            if (!(facingLeft() ? posX - sprite.posX >= 0 : posX - sprite.posX <= 0)) {
                return false;
            }
        }
        int angle = Game.angleTo(sprite.posX - posX, sprite.posY - posY);
        int halfWidth;

        if (characterType == 3) {
            halfWidth = 74;
        } else {
            halfWidth = 42;
        }
        if (facingLeft()) {
            return angle >= 128 - halfWidth && angle <= halfWidth + 128;
        }
        // Folds angles above 128 to negatives so the cone can straddle 0.
        int signedAngle = angle > 128 ? angle - 256 : angle;

        return signedAngle >= -halfWidth && signedAngle <= halfWidth;
    }

    private void resetStats() {

        vars[31] = 25;
        vars[30] = 0;
        if (characterType == 2) {
            vars[33] = 3840;
            vars[34] = 3840;
        } else {
            vars[33] = 7680;
            vars[34] = 7680;
        }
        vars[35] = 215;
        vars[32] = 25;
        vars[36] = 5376;
        applyFlags(8);
    }

    private void drawPath(int projectileType) {
        fillAimPoint(GameSprite.aimFrom, 1);
        if (!GameSprite.isBlocked(GameSprite.aimFrom)) {
            int[] from = GameSprite.aimFrom;
            int[] to = GameSprite.aimTo;
            // Speed interpolates linearly between vars[33] and vars[34] by the charge ratio
            // vars[30]/vars[31]; vars[31] must not be 0.
            int speed = vars[33] + (vars[34] - vars[33]) * vars[30] / vars[31];

            // Re-aims at the target only when charge exceeds its maximum; otherwise the previous
            // angle is kept.
            if (targets[0] != null && vars[30] > vars[31]) {
                Actor target = (Actor) targets[0];
                vars[37] = Game.angleTo(target.centerX() - from[0], target.centerY() - from[1]);
            }
            // vars[36] is a fixed-point spread, so 5376 gives plus or minus 21 angle units around
            // the aim.
            int minAngle = vars[37] - (vars[36] >> 8);
            int maxAngle = vars[37] + (vars[36] >> 8);

            vars[37] = Game.randomRange(minAngle, maxAngle + 1);
            to[0] = speed * Game.sin(vars[37]);
            to[0] = Game.fixedToInt(to[0]);
            to[1] = speed * Game.sin(Game.angleQuarter - vars[37]);
            to[1] = Game.fixedToInt(to[1]);
            int flags = 2;

            // A fully charged shot adds bit 19 to the projectile flags.
            if (vars[30] >= vars[31]) {
                flags = 524290;
            }
            Game.playSound(33);
            // While paused the sound still plays but no projectile is fired.
            if (GameSprite.pauseTimer == 0) {
                Actor.fireProjectile(GameSprite.aimFrom[0], GameSprite.aimFrom[1], GameSprite.aimTo[0], GameSprite.aimTo[1], 0, projectileType, ticks & 1, flags, false, this);
            }
        }
    }

    private void selectTarget() {
        // flag marks actions during which a target may be acquired; outside them the marker is
        // reset unless the current action uses it.
        boolean flag = variant == 1 && (state == 1 || action == 218) && action != 74;

        switch (characterType) {
            case 1:
            case 2:
                flag |= action == 0 || action == 12 || action == 15 || action == 1 || action == 2 || action == 3 || action == 4 || action == 18 || action == 19 || action == 224 || action == 78 || action == 81 || action == 137 || action == 229;
                break;

            case 3:
                flag |= action == 0 || action == 12 || action == 15 || action == 2 || action == 3 || action == 4 || action == 18 || action == 73;
                break;

            default:
        }

        if (!flag) {
            if (targetMarker != null && targetMarker.isIdle()) {
                boolean flag4 = true;

                if (characterType == 3) {
                    flag4 = action != 73;
                } else if (characterType == 2) {
                    flag4 = action != 83 && action != 84 && action != 85 && action != 86;
                } else if (characterType == 1) {
                    flag4 = action != 77 && action != 78 && action != 79 && action != 80 && action != 81 && action != 82 && action != 136 && action != 137 && action != 138;
                }
                if (flag4) {
                    targetMarker.startEffectOn(2006, -1, (GameSprite) null);
                    targetMarker.activateAll();
                }
            }
            return ;
        } else {
            // Each later pass only accepts candidates closer than the best found so far, so the
            // overall nearest wins across all lists.
            int best = ItemConstants.MAX_DISTANCE;

            targets[0] = null;
            for (int i = 0; i < GameSprite.spriteCount; i++) {
                boolean flag2 = characterType == 3 && GameSprite.sprites[i].category == 16 && GameSprite.sprites[i].props[7] == 19 && ((Actor) GameSprite.sprites[i]).action == 1 && GameSprite.sprites[i].isIdle()
                        || characterType == 2 && GameSprite.sprites[i].category == 16 && (GameSprite.sprites[i].props[7] == 9 || GameSprite.sprites[i].props[7] == 11) && ((Actor) GameSprite.sprites[i]).action == 1
                        || characterType == 1 && GameSprite.sprites[i].category == 11 && GameSprite.sprites[i].hasFlag(4) && ((Actor) GameSprite.sprites[i]).action != 8;

                // Only variant 0 takes sprite-list candidates.
                if (flag2 && isInSightCone(GameSprite.sprites[i]) && variant == 0) {
                    Actor actor = (Actor) GameSprite.sprites[i];
                    int k = GameSprite.distance(Actor.centerXOf(actor.bounds), Actor.centerYOf(actor.bounds), Actor.centerXOf(bounds), bounds[1]);

                    if (k < best) {
                        best = k;
                        targets[0] = GameSprite.sprites[i];
                    }
                }
            }

            if (targets[0] == null && characterType == 2) {
                for (int j = 0; j < GameSprite.spriteCount; j++) {
                    if (characterType == 2 && GameSprite.sprites[j].category == 20 && isInSightCone(GameSprite.sprites[j])) {
                        Actor actor = (Actor) GameSprite.sprites[j];
                        int k = GameSprite.distance(Actor.centerXOf(actor.bounds), Actor.centerYOf(actor.bounds), Actor.centerXOf(bounds), bounds[1]);

                        if (k < best) {
                            best = k;
                            targets[0] = GameSprite.sprites[j];
                        }
                    }
                }
            }

            if (targets[0] == null && (characterType == 3 || characterType == 1 || variant == 1)) {
                Actor enemy;

                // The enemy, pickup and device arrays are scanned until the first null entry, so
                // each must end with a null.
                for (int k = 0; (enemy = (Actor) GameSprite.enemies[k]) != null; k++) {
                    int l;

                    if (!isDead() && GameSprite.overlaps(enemy.bounds, Actor.viewBounds) && isInSightCone(enemy)
                            && (l = GameSprite.distance(Actor.centerXOf(enemy.bounds), Actor.centerYOf(enemy.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                        best = l;
                        targets[0] = enemy;
                    }
                }

                Actor pickup;

                for (int i1 = 0; (pickup = (Actor) GameSprite.pickups[i1]) != null; i1++) {
                    int j1;

                    if (hitPoints() > 0 && GameSprite.overlaps(pickup.bounds, Actor.viewBounds) && isInSightCone(pickup)
                            && (j1 = GameSprite.distance(Actor.centerXOf(pickup.bounds), Actor.centerYOf(pickup.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                        best = j1;
                        targets[0] = pickup;
                    }
                }

                // Devices and the leader are considered only for type 3 with progress bit 17 set
                // and no alert.
                if (Game.hasProgressFlag(131072) && Actor.alertLevel == 0 && characterType == 3) {
                    Actor device;

                    for (int k1 = 0; (device = (Actor) GameSprite.devices[k1]) != null; k1++) {
                        int l1;

                        if (device.props[6] == 6 && device.action == 1 && GameSprite.overlaps(device.bounds, Actor.viewBounds) && isInSightCone(device)
                                && (l1 = GameSprite.distance(Actor.centerXOf(device.bounds), Actor.centerYOf(device.bounds), Actor.centerXOf(bounds), bounds[1])) < best) {
                            best = l1;
                            targets[0] = device;
                        }
                    }

                    if (targets[0] == null && Actor.leader != null && (Actor.leader.action == 4 || Actor.leader.action == 3) && GameSprite.overlaps(Actor.leader.bounds, Actor.viewBounds) && isInSightCone(Actor.leader)
                            && GameSprite.distance(Actor.centerXOf(Actor.leader.bounds), Actor.centerYOf(Actor.leader.bounds), Actor.centerXOf(bounds), bounds[1]) < best) {
                        targets[0] = Actor.leader;
                    }
                }
            }

            // Only type 3 shows a marker; it is created once and then reused.
            if (targets[0] != null && characterType == 3) {
                if (targetMarker == null) {
                    targetMarker = spawn(102, 15, 23);
                    targetMarker.addFlags(12);
                    targetMarker.setHeight(220);
                }
                targetMarker.clearAttributes();
                targetMarker.startEffectOn(2006, -1, targets[0]);
                return ;
            } else {
                if (targetMarker != null) {
                    targetMarker.activateAll();
                }
                return ;
            }
        }
    }

    final int handleAction(int i) {
        if (inactive) {
            return 0;
        } else {
            // Clears bit 18 from the request when override bit 24 is set.
            if (hasOverrideFlag(16777216)) {
                i &= -262145;
            }
            int j = 0;

            // Types 1 and 2 skip the terrain probe unless one of bits 2, 4, 5, 6, 7 or 8 is
            // requested.
            if ((characterType == 1 || characterType == 2) && (i & 0x20) == 0 && (i & 0x40) == 0 && (i & 4) == 0 && (i & 256) == 0 && (i & 128) == 0 && (i & 16) == 0) {
                ;
            } else {
                j = probeTerrain(i);
            }
            // Probe results are handled in a fixed priority order; earlier bits win when several
            // are set, and bit 1 of the request is used only when none matched.
            if ((j & 2097152) != 0) {
                return 2097152;
            } else if ((j & 8) != 0) {
                // targets[0] must be non-null whenever the probe reports bit 3.
                if (targets[0].hasFlag(512)) {
                    setAction(88);
                } else {
                    setAction(87);
                }
                return 8;
            } else {
                if ((j & 64) != 0) {
                    setActionAfter(9, 124);
                } else if ((j & 65536) != 0) {
                    return 65536;
                } else if ((j & 128) != 0) {
                    setAction(203);
                } else if ((j & 2) != 0) {
                    setActionAfter(9, 120);
                    return 2;
                } else if ((j & 32) != 0) {
                    setAction(211);
                } else if ((j & 4) != 0) {
                    setActionAfter(2, 105);
                } else if ((j & 131072) != 0) {
                    setActionAfter(1, 98);
                    return 131072;
                } else if ((j & 16) != 0) {
                    setActionAfter(9, 129);
                } else if ((j & 262144) != 0) {
                    return 262144;
                } else if ((j & 524288) != 0) {
                    return 524288;
                } else if ((j & 256) != 0) {
                    setActionAfter(10, 108);
                    return 256;
                } else if ((j & 1048576) != 0) {
                    setAction(74);
                } else if ((i & 1) != 0) {
                    if (variant == 1) {
                        setAction(74);
                    } else if (characterType == 0) {
                        setAction(67);
                    } else if (characterType == 2) {
                        setAction(83);
                    } else if (characterType == 3) {
                        selectTarget();
                        setAction(73);
                    } else if (characterType == 1) {
                        setAction(77);
                    }
                }
                return 0;
            }
        }
    }

}
