/**
 * Player2 is a specialised Actor that builds its collision box from its sprite anchor and its
 * current kind and state, then probes the tile map around that box. Every probe depends on the
 * bounds array, which computeBounds fills as [left, top, right, bottom]; most later checks read it
 * in 8.8 fixed point, where 5120 is one 20-pixel tile. The helpers answer tile questions about
 * columns and rows beside, above or below the box, or along the line just travelled. Some then
 * move the actor through setMoveX/setMoveY and pick a new kind and state pair through
 * getTableIndex.
 */
public final class Player2 extends Actor {
    static Player2 current;
    static Resource primaryResource;
    static Resource secondaryResource;

    Actor base;

    /**
     * Compared directly against tile type codes in hasAdjacentType and hasHazardBelow (value 24),
     * so it holds a tile type, not a coordinate.
     */
    private int lastX;
    private int counter3;
    private int leftTileType;
    private int lastY;
    /**
     * Counts as a match in hasAdjacentType only while both viewportX and windowHeight are nonzero;
     * blockedLeftTicks follows the same rule.
     */
    private int blockedRightTicks;
    private int blockedLeftTicks;
    /**
     * Read only by computeBounds, where it lowers the box top by 8 or 16 units. tryClimbLadder
     * declares a local of the same name that hides this field.
     */
    private boolean facingLeft;
    boolean enabled;
    int savedX;
    int savedY;

    // -86065491 is the sentinel for "use the current kind / state"
    private void computeBounds(int[] target, int kindOverride, int stateOverride) {
        // A null target means the box is written into the actor's own bounds, so callers can
        // preview a box for another kind or state without changing the live one.
        int[] box = target == null ? bounds : target;
        int kind = kindOverride == -86065491 ? this.kind : kindOverride;
        int state = stateOverride == -86065491 ? this.state : stateOverride;
        Geometry.clearBox(box);
        int spriteId = this.spriteId;
        int spriteFrame = this.spriteFrame;
        int x = SpriteData.anchorX(spriteId, spriteFrame);
        int y = SpriteData.anchorY(spriteId, spriteFrame);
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
                        if (isOnGround() && !facingLeft) {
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
                        if (state == 97 && this.spriteId == 201) {
                            Geometry.clearBox(box);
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
        if (viewportX > 4864 || windowHeight > 4864) {
            // fast movement: check every tile along the travelled line
            int[] tiles = Geometry.traceLine(prevX >> 8, prevY >> 8, posX >> 8, posY >> 8);
            for (int i = 1; i <= tiles[0]; i++) {
                if (TileMap.tileAt(tiles[i] >> 16, tiles[i] & 0xffff) == type) {
                    ok = true;
                    break;
                }
            }
        } else if ((blockedRightTicks == type || blockedLeftTicks == type) && windowHeight != 0 && viewportX != 0) {
            ok = true;
        } else if (counter3 == type || lastX == type || leftTileType == type || lastY == type) {
            ok = true;
        } else if (TileMap.tileAtPixel(posX, posY) == type) {
            ok = true;
        }
        return ok;
    }

    /**
     * True only when the column at x is tile type 7 at the box's top, centre and bottom rows.
     */
    private boolean isCrossingOf(int x) {
        return (TileMap.tileAtPixel(x, bounds[1]) == 7 && TileMap.tileAtPixel(x, getCenterY()) == 7
                && TileMap.tileAtPixel(x, bounds[3]) == 7);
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
            alignEdgeTo(Actor.alignToTile(posX) + 5120, bounds[0]);
        } else {
            alignEdgeTo(Actor.alignToTile(posX) - 256, bounds[2]);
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
        if (left && TileMap.tileAtPixel(bounds[0] + dx, bounds[1] + dy) == type) {
            l = true;
        }
        if (right && TileMap.tileAtPixel(bounds[2] + dx, bounds[1] + dy) == type) {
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
                TileMap.tileAtPixel(posX, y) == 24 ||
                TileMap.tileAtPixel(posX, y2) == 24
        ) {
            int x1 = bounds[0] - 256;
            int x2 = bounds[2] + 256;
            boolean left = (TileMap.tileAtPixel(x1, y) == 24 || TileMap.tileAtPixel(x1, bounds[1]) == 24);
            boolean right = (TileMap.tileAtPixel(x2, y) == 24 || TileMap.tileAtPixel(x2, bounds[1]) == 24);
            // Type 24 on both sides, one pixel outside each edge, selects getTableIndex(4, 147).
            // The lower row is checked only while sceneHeightTiles is nonzero.
            if (left && right) {
                getTableIndex(4, 147);
                return true;
            }
            if (sceneHeightTiles != 0) {
                left = (TileMap.tileAtPixel(x1, y2) == 24);
                right = (TileMap.tileAtPixel(x2, y2) == 24);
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
        // isActive(). Each pass reassigns water from the tile half a tile below the top edge, and
        // the sweep can only set it to true.
        for (int i = 0; i < 2; i++) {
            int x = (i == 0) ? posX : (isActive() ? bounds[0] : bounds[2]);
            water = Actor.isSwimLevel(TileMap.tileAtPixel(x, bounds[1] + 2560));
            boolean check = (Math.abs(posY - prevY) >= 5120);
            if (check && viewportX > 0) {
                // After a vertical move of at least one tile with positive viewportX, the sweep
                // starts at where the top edge was at prevY. It steps one tile at a time down to
                // the current top, so tiles passed over mid-move are also tested.
                for (int y = prevY + (bounds[1] - posY); y <= bounds[1]; y += 5120) {
                    if (Actor.isSwimLevel(TileMap.tileAtPixel(x, y + 2560))) {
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

        boolean air = Actor.isAirLevel(TileMap.tileAtPixel(posX, bounds[1] + 2560));
        boolean check = (Math.abs(posY - prevY) >= 5120);
        if (check && viewportX > 0) {
            for (int y = prevY + (bounds[1] - posY); y <= bounds[1]; y += 5120) {
                if (Actor.isAirLevel(TileMap.tileAtPixel(posX, y + 2560))) {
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
        boolean water = (TileMap.tileAtPixel(x, y) == 21 || TileMap.tileAtPixel(x2, y) == 21);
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
        int type = TileMap.tileAt(x, y);
        // In states 17 to 22 the probe starts one row higher.
        if (state == 19 || state == 20 || state == 21 || state == 22
                || state == 17 || state == 18) {
            y = y - 1;
            type = TileMap.tileAt(x, y);
        }
        // A type below 18 at the probed row means there is no wall there, so the check moves one
        // row down and notes that it did so.
        if (type < 18) {
            y = y + 1;
            up = true;
        }
        type = TileMap.tileAt(x, y);
        if (type != 21 && type != 23 && type != 25 && type != 35) {
            // This path applies only to kind 1 after stepping down onto a type 20 tile. A ledge
            // needs solid tiles (≥20) in all three columns, or a solid probe column with the next
            // two empty.
            if (up && type == 20 && kind == 1) {
                int type2 = TileMap.tileAt(x, y);
                int type3 = TileMap.tileAt(tileX2, y);
                int type4 = TileMap.tileAt(tileY, y);
                if (type2 >= 20 && type3 >= 20 && type4 >= 20 || type2 >= 20 && type3 == 0 && type4 == 0) {
                    clearAllVelocity();
                    if (facingLeft) {
                        // The addition binds before the shift. For column 3 facing right, this is
                        // (3*20+6)<<8 = 16896; facing left it is (3*20+14)<<8, so the actor sits 6
                        // pixels inside the tile on the near side.
                        setMoveX(x * 20 + 20 - 6 << 8);
                    } else {
                        setMoveX(x * 20 + 6 << 8);
                    }
                    // Places the actor one pixel above the top of row y, again in fixed point.
                    setMoveY(y * 20 - 1 << 8);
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
        } else if (TileMap.tileAt(x, y - 1) < 9 && TileMap.tileAt(tileX3, y) < 9 && TileMap.tileAt(tileX3, y - 1) < 9
                && TileMap.tileAt(tileX2, y - 1) < 18 && TileMap.tileAt(tileX3, y + 1) < 9
                && TileMap.tileAt(tileX3, y + 2) < 9) {
            // Type 25 aligns exactly to the tile edge with no 6-pixel inset and selects
            // getTableIndex(3, 163). The other wall types choose state 100 or 101 by whether state
            // was 63.
            if (type == 25) {
                if (facingLeft) {
                    setMoveX(x * 20 + 20 << 8);
                } else {
                    setMoveX(x * 20 << 8);
                }
                getTableIndex(3, 163);
            } else {
                if (facingLeft) {
                    setMoveX(x * 20 + 20 - 6 << 8);
                } else {
                    setMoveX(x * 20 + 6 << 8);
                }
                if (state != 63) {
                    getTableIndex(1, 100);
                } else {
                    getTableIndex(1, 101);
                }
            }
            setMoveY(y * 20 - 1 << 8);
            clearAllVelocity();
            return true;
        }
        return false;
    }

    private boolean canDescendPit() {
        // The sign of sceneHeightTiles picks the side, negative meaning the column left of the
        // box. It must agree with isActive()/isInactive(), or the method returns false.
        if (sceneHeightTiles < 0 && isActive() || sceneHeightTiles > 0 && isInactive()) {
            int x = (sceneHeightTiles < 0) ? bounds[0] / 5120 - 1 : bounds[2] / 5120 + 1;
            int y1 = bounds[1] / 5120;
            int y2 = bounds[3] / 5120;
            while (y1 <= y2) {
                int type = TileMap.tileAt(x, y1);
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
            int type = TileMap.tileAt(x, y1);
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
                if (!isPassableTile(TileMap.tileAt(x1 - 1, y)) || !isPassableTile(TileMap.tileAt(x2 + 1, y))) {
                    return false;
                }
                y++;
            }
            x = x2;
            setMoveX(x * 5120);
            return true;
        }

        boolean ok = true;
        // A one-column box first tries a two-column gap to its left. For column 5, it tests
        // columns 3 and 6 and moves to 5*5120 = 25600. If that fails, it tests columns 4 and 7 and
        // moves to 6*5120 = 30720.
        x1--;
        int y = y1;
        while (y <= y2) {
            if (!isPassableTile(TileMap.tileAt(x1 - 1, y)) || !isPassableTile(TileMap.tileAt(x2 + 1, y))) {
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
                if (!isPassableTile(TileMap.tileAt(x1 - 1, y)) || !isPassableTile(TileMap.tileAt(x2 + 1, y))) {
                    return false;
                }
                y++;
            }
        }
        x = x2;
        setMoveX(x * 5120);
        return true;
    }

    private boolean aimAtNearbyTarget(int[] tiles, boolean y, boolean useX, boolean useY) {
        // Entry 1 of the trace is skipped. The first later tile of type 9 or more is the target,
        // and the method returns after handling it.
        for (int i = 2; i <= tiles[0]; i++) {
            int tx = tiles[i] >> 16;
            int ty = tiles[i] & 65535;
            int tile = TileMap.tileAt(tx, ty);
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
                if (windowHeight >= 0) {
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
                    if (viewportX >= 0) {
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
                setMoveX(dstX << 8);
            }
            if (useY) {
                setMoveY(dstY << 8);
            }
            return true;
        }
        return false;
    }
}
