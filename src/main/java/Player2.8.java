/**
 * Runs the per-state behaviour of a player actor. Each private method switches on the inherited
 * state and handles only its own group of states. For those states it sets velocity, animation,
 * facing and path, or it reads Input flags to choose the next state. All methods share the Actor
 * position, the bounds array (used as left, top, right and bottom edges), the velocities and the
 * flags. They probe the map with Util.tileAt at offsets of 5120 and its halves, and they leave
 * some states by calling setPathTo, applyAction or getTableIndex.
 */
public final class Player2 extends Actor {
  /**
   * Shared instance reached through the class. simplifyReturn reads its links[4] and simplifyField
   * sets its depth, so it must be assigned before those states run.
   */
  static Player2 current;
  /**
   * Read only in simplifyStore: while moving down with this at 20 or more, the actor is lifted 20
   * units and leaves through table entry (1, 0).
   */
  private int counter3;
  private int jumpTicks;
  private boolean flagA2;
  private boolean flagB2;
  private boolean blockedK;
  private boolean blockedL;
  /**
   * Set to true in states 187, 208 and 209, and on every simplifyCompare movement call whose
   * velocityY is not positive; no method here sets it back to false.
   */
  private boolean attackDone;
  private int cooldownTicks;
  private int depthB;
  /**
   * Chooses the action target in states 224 and 225: 0 selects state 227, 1 selects state 228, and
   * any other value keeps the current state.
   */
  int animFrame;

  /**
   * Handles states 171 to 186. setFlag(8) runs first on every call, whatever the state. i is
   * passed on to handleAnimation and is also tested against 5 in state 171.
   */
  private void simplifyBranch(int i) {
    setFlag(8);
    switch (state) {
    case 171 : {
      clearAllVelocity();
      setAnimation(79, -1);
      handleAnimation(i, false);
      // The tests run in priority order and only the first match acts. Tile 5 half a tile below
      // the top edge, with an empty cell 5120 to its left (checked at posX and at the right edge),
      // sends the actor right into state 180. The mirrored test further down looks at the top row
      // for an empty cell 5120 to the right.
      if ((Util.tileAt(posX, bounds[1] + 2560) == 5 && Util.tileAt(posX - 5120, bounds[1] + 2560) == 0) || (Util.tileAt(bounds[2], bounds[1] + 2560) == 5 && Util.tileAt(bounds[2] - 5120, bounds[1] + 2560) == 0)) {
        faceRight();
        moveToEdge(isFacingRight(), 5120);
        setState(180);
      } else if (slideOnTerrain(0, 0) && !hasHazardRight(0)) {
        faceLeft();
        setState(176);
      } else if ((Util.tileAt(posX, bounds[1]) == 5 && Util.tileAt(posX + 5120, bounds[1]) == 0) || (Util.tileAt(bounds[0], bounds[1]) == 5 && Util.tileAt(bounds[0] + 5120, bounds[1]) == 0)) {
        faceLeft();
        moveToEdge(isFacingRight(), 5120);
        setState(180);
      } else if (computeDepth(0, 0)) {
        faceRight();
        setState(177);
      } else if (i == 5 && ((flags & 65535) == 179 || (flags & 65535) == 175)) {
        setState(178);
        if ((flags & 65535) == 179) {
          setPathTo(86, 171);
        } else {
          setPathTo(81, 171);
        }
      }
      break;
    }
    case 180 : {
      clearAllVelocity();
      setAnimation(187, -1);
      handleAnimation(i, true);
      break;
    }
    case 174 : {
      applyAction(77, 2, 175);
      break;
    }
    case 182 : {
      runPlayAction(186);
      setSideFlags(true, false, true, false);
      break;
    }
    // Reached from 171 right after faceLeft. Unlike 180 and 181, it passes a fixed true instead of
    // the facing, and an offset of 0.
    case 176 : {
      clearAllVelocity();
      setAnimation(83, -1);
      moveToEdge(true, 0);
      break;
    }
    case 173 : {
      // Keys only turn the actor and restart animation 76. moveFacing still runs on every call, so
      // the 1536 forward motion continues when no key is held.
      if (Input.leftPressed || Input.leftHeld) {
        faceLeft();
        setAnimation(76, -1);
      } else if (Input.rightPressed || Input.rightHeld) {
        faceRight();
        setAnimation(76, -1);
      }
      moveFacing(1536, 0);
      break;
    }
    case 177 : {
      clearAllVelocity();
      setAnimation(83, -1);
      moveToEdge(false, 0);
      break;
    }
    case 181 : {
      clearAllVelocity();
      setPathTo(185, 180);
      moveToEdge(isFacingRight(), 5120);
      break;
    }
    case 183 : {
      applyAction(188, 2, 184);
      break;
    }
    case 185 : {
      setPathTo(190, 180);
      break;
    }
    case 186 : {
      applyAction(84, 2, 179);
      break;
    }
    }
  }

  /**
   * Handles states 187 to 191. State 187 only sets attackDone. States 188 to 191 share the
   * movement code below, which reads diagonal and axis input, adjusts the position against
   * crawl-level tiles and may leave through table entries.
   */
  private void simplifyCompare() {
    switch (state) {
    case 187 : {
      attackDone = true;
      return;
    }
    case 188 : {
      // The right side is tested first. When the right side qualifies but jumpRight is not
      // pressed, the left jump is never considered in the same call.
      if (Util.tileAt(bounds[2] + 2560, getCenterY()) == 0 && Actor.isCrawlLevel(Util.tileAt(bounds[0], getCenterY()))) {
        if (Input.jumpRight) {
          faceRight();
          applyAction(71, 2, 153);
          Util.playSound(7);
        }
      } else if (Util.tileAt(bounds[0] - 2560, getCenterY()) == 0 && Actor.isCrawlLevel(Util.tileAt(bounds[2], getCenterY())) && Input.jumpLeft) {
        faceLeft();
        applyAction(71, 2, 153);
        Util.playSound(7);
      }
      // While animationId is 71, the value applyAction(71, ...) above requests, the shared
      // movement code is skipped.
      if (animationId == 71) {
        return;
      }
      break;
    }
    // States 189 to 191 fall through to the movement code; any other state returns without moving.
    case 189 :
    case 190 :
    case 191 :
      break;
    default :
      return;
    }
    int moveX = 0;
    int moveY = 0;
    // two diagonals held together cancel the move
    boolean diagonalConflict = (Input.upLeft && Input.upRight) || (Input.upLeft && Input.downLeft) || (Input.upLeft && Input.downRight) || (Input.upRight && Input.downLeft) || (Input.upRight && Input.downRight);
    if ((!Input.upHeld || !Input.downHeld) && !diagonalConflict) {
      if (Input.upPressed || Input.upHeld || Input.upLeft || Input.upRight) {
        setState(189);
        moveY = -1280;
      } else if (Input.downPressed || Input.downHeld || Input.downLeft || Input.downRight) {
        setState(190);
        moveY = 1280;
      }
    }
    // The horizontal axis is set after the vertical one, so a diagonal ends in state 191. For
    // example, upLeft alone gives moveY -1280, then faceLeft and moveX 1280. moveX is positive in
    // both directions because moveFacing applies it along the facing chosen just before.
    if ((!Input.leftHeld || !Input.rightHeld) && !diagonalConflict) {
      if (Input.leftPressed || Input.leftHeld || Input.upLeft || Input.downLeft) {
        faceLeft();
        setState(191);
        moveX = 1280;
      } else if (Input.rightPressed || Input.rightHeld || Input.upRight || Input.downRight) {
        faceRight();
        setState(191);
        moveX = 1280;
      }
    }
    // When neither axis moves, the state becomes 188 even if 189 to 191 was current.
    if (moveX == 0 && moveY == 0) {
      setState(188);
    }
    moveFacing(moveX, moveY);
    if (velocityY <= 0) {
      attackDone = true;
    }
    if (targetVelocityY < 0 || velocityY < 0) {
      int topTile = Util.tileAt(getCenterX(), bounds[1]);
      int bottomTile = Util.tileAt(getCenterX(), bounds[3]);
      // The top edge is in an open cell (below 9 and not crawl level) while the bottom edge is not
      // open. The loop scans down from the top in steps of 20 to the first row that is not open,
      // stopping 5120 past the bottom edge. It then calls shiftY with that row aligned plus 256
      // and the current top.
      if (topTile < 9 && !Actor.isCrawlLevel(topTile) && (bottomTile >= 9 || Actor.isCrawlLevel(bottomTile))) {
        int row = bounds[1];
        while (Util.tileAt(getCenterX(), row) < 9 && !Actor.isCrawlLevel(Util.tileAt(getCenterX(), row)) && row <= bounds[3] + 5120) {
          row = row + 20;
        }
        shiftY(Actor.alignToTile(row) + 256, bounds[1]);
      }
      // Tile 24 at the top centre, with the top edge at most 768 past its aligned value, goes
      // through table entry (4, 147) to state 154 and ends the call.
      if (Util.tileAt(getCenterX(), bounds[1]) == 24 && bounds[1] - Actor.alignToTile(bounds[1]) <= 768) {
        getTableIndex(4, 147);
        setState(154);
        applyAction(75, 1, 0);
        return;
      }
    }
    // -86065491 marks that no matching row was found
    if (targetVelocityX > 0 || velocityX > 0) {
      int row = -86065491;
      // Moving right: the right edge has left crawl-level tiles while the left edge is still on
      // them, tested at mid height first and then at the bottom. The search starts one cell past
      // the right edge's aligned column and steps left by 5120 until it finds a crawl-level cell
      // or column is no longer positive.
      if (!Actor.isCrawlLevel(Util.tileAt(bounds[2], getCenterY())) && Actor.isCrawlLevel(Util.tileAt(bounds[0], getCenterY()))) {
        row = getCenterY();
      } else if (!Actor.isCrawlLevel(Util.tileAt(bounds[2], bounds[3])) && Actor.isCrawlLevel(Util.tileAt(bounds[0], bounds[3]))) {
        row = bounds[3];
      }
      if (row != -86065491) {
        int column = Actor.alignToTile(bounds[2]) + 5120 - 256;
        while (!Actor.isCrawlLevel(Util.tileAt(column, row)) && column > 0) {
          column = column - 5120;
        }
        shiftX(column, bounds[2]);
      }
    } else if (targetVelocityX < 0 || velocityX < 0) {
      // Mirror of the rightward case. It searches right from the left edge's aligned column and
      // stops once column passes getMapWidth() << 8.
      int row = -86065491;
      if (!Actor.isCrawlLevel(Util.tileAt(bounds[0], getCenterY())) && Actor.isCrawlLevel(Util.tileAt(bounds[2], getCenterY()))) {
        row = getCenterY();
      } else if (!Actor.isCrawlLevel(Util.tileAt(bounds[0], bounds[3])) && Actor.isCrawlLevel(Util.tileAt(bounds[2], bounds[3]))) {
        row = bounds[3];
      }
      if (row != -86065491) {
        int column = Actor.alignToTile(bounds[0]);
        while (!Actor.isCrawlLevel(Util.tileAt(column, row)) && column <= Util.getMapWidth() << 8) {
          column = column + 5120;
        }
        shiftX(column, bounds[0]);
      }
    }
    // Moving down onto a tile below 4 at the bottom centre leaves through table entry (2, 61).
    // Otherwise, if the centre is no longer at crawl level, the move is undone by returning to
    // prevX, prevY.
    if ((targetVelocityY > 0 || velocityY > 0) && Util.tileAt(getCenterX(), bounds[3]) < 4) {
      getTableIndex(2, 61);
      shiftY(bounds[3], getCenterY());
    } else if (!Actor.isCrawlLevel(Util.tileAt(getCenterX(), getCenterY()))) {
      moveTo(prevX, prevY);
    }
  }

  /**
   * Sets up states 193 to 197 with their animation, facing, motion and position snapping.
   */
  private void simplifyLoad() {
    switch (state) {
    case 196 : {
      // jumpLeft faces left; anything else, including no jump key, faces right.
      if (Input.jumpLeft) {
        faceLeft();
      } else {
        faceRight();
      }
      applyAction(322, 2, 35);
      break;
    }
    case 197 : {
      clearAllVelocity();
      setMotionFlags(false, true);
      setPathTo(326, 193);
      // Integer division spreads one 5120 step over the animation. For example, 8 frames gives a
      // speed of 640. A frame count of 0 would throw ArithmeticException.
      moveFacing(5120 / getFrameCountOf(animationId), 0);
      break;
    }
    case 193 : {
      if ((flags & 65535) == 148 || (flags & 65535) == 147) {
        setY(bounds[3]);
      }
      clearAllVelocity();
      // The column must hold tile 7: the centre is tried first, then the left edge, then the right
      // edge. If none match, the right edge is kept anyway. posX is then set to that column
      // aligned plus 2560, half of 5120.
      int column = getCenterX();
      int row = posY;
      if (Util.tileAt(column, row) != 7) {
        column = bounds[0];
      }
      if (Util.tileAt(column, row) != 7) {
        column = bounds[2];
      }
      posX = Actor.alignToTile(column) + 2560;
      // Tile 20 or higher 256 units below posY lifts posY by 256.
      if (Util.tileAt(column, row + 256) >= 20) {
        posY = posY - 256;
      }
      setAnimation(319, -1);
      break;
    }
    case 194 : {
      setAnimation(320, -1);
      break;
    }
    case 195 : {
      setAnimation(321, -1);
      break;
    }
    }
  }

  /**
   * Reads input for states 193 to 195: a jump goes to 196, a side press may step off or leave
   * through a table entry, and up or down moves vertically.
   */
  private void simplifyStore() {
    switch (state) {
    case 193 : {
      if (Input.jumpLeft || Input.jumpRight) {
        setState(196);
        return;
      }
      // The left-press checks run in this order. First, tile 24 one cell past the left edge at the
      // top goes through table entry (4, 152). Next, when facing left, a tile of 20 or more ahead
      // at posY over a tile below 20 one cell lower raises the actor by 5120 and snaps it to
      // ground. Next, when facing left, a tile below 20 ahead snaps without the raise. Only when
      // none of these apply does the actor turn left.
      if (Input.leftPressed) {
        if (Util.tileAt(bounds[0] - 5120, bounds[1]) == 24) {
          faceLeft();
          getTableIndex(4, 152);
          return;
        }
        if (isFacingLeft() && Util.tileAt(posX - 5120, posY) >= 20 && Util.tileAt(posX - 5120, posY + 5120) < 20) {
          setY(posY - 5120);
          snapToGround(true);
          getTableIndex(1, 0);
          return;
        }
        if (isFacingLeft() && Util.tileAt(posX - 5120, posY) < 20) {
          snapToGround(false);
          getTableIndex(2, 61);
          return;
        }
        faceLeft();
      } else if (Input.rightPressed) {
        if (Util.tileAt(bounds[2] + 5120, bounds[1]) == 24) {
          faceRight();
          getTableIndex(4, 152);
          return;
        }
        if (isFacingRight() && Util.tileAt(posX + 5120, posY) >= 20 && Util.tileAt(posX + 5120, posY + 5120) < 20) {
          setY(posY - 5120);
          snapToGround(true);
          getTableIndex(1, 0);
          return;
        }
        if (isFacingRight() && Util.tileAt(posX + 5120, posY) < 20) {
          snapToGround(false);
          getTableIndex(2, 61);
          return;
        }
        faceRight();
      }
      break;
    }
    case 194 :
    case 195 :
      break;
    default :
      return;
    }
    // Up wins over down. Up moves at -1280 and down at 2560; with neither held the state returns
    // to 193.
    int moveY = 0;
    if (Input.upHeld) {
      setState(194);
      moveY = -1280;
    } else if (Input.downHeld) {
      setState(195);
      moveY = 2560;
    }
    if (moveY == 0) {
      setState(193);
    }
    moveFacing(0, moveY);
    // Upward motion stops once the cell at the top edge, offset by velocityY, is not tile 7.
    if ((targetVelocityY < 0 || velocityY < 0) && Util.tileAt(posX, bounds[1] + velocityY) != 7) {
      moveFacing(0, 0);
    }
    if ((targetVelocityY > 0 || velocityY > 0) && counter3 >= 20) {
      posY = posY - 20;
      refreshBounds();
      getTableIndex(1, 0);
    }
  }

  /**
   * Calls setMode(0) on every call, then handles states 231 to 235. Two of these states lock the
   * camera before their animation and event.
   */
  private void simplifyReturn() {
    setMode(0);
    switch (state) {
    case 234 : {
      Actor.lockCamera();
      setAnimation(333, -1);
      handleEvent(0, 256);
      break;
    }
    case 233 : {
      Actor.lockCamera();
      setAnimation(18, -1);
      velocityY = 512;
      handleEvent(0, 1024);
      break;
    }
    case 231 : {
      // State 233 is chosen only when current.links[4] exists and has type 24. Otherwise path 11
      // leads to 232, which restarts the level.
      if (current.links[4] == null || current.links[4].type != 24) {
        setPathTo(11, 232);
        clearAllVelocity();
      } else {
        setState(233);
      }
      break;
    }
    case 232 : {
      Util.restartLevel();
      break;
    }
    case 235 : {
      setPathTo(0, 232);
      break;
    }
    }
  }

  /**
   * Handles states 147 to 152. setFlag(8) runs on every call. In state 147, i is tested against 4.
   */
  private void simplifyInvoke(int i) {
    setFlag(8);
    switch (state) {
    case 152 : {
      clearAllVelocity();
      setPathTo(326, 147);
      moveFacing(5120 / getFrameCountOf(animationId), 0);
      break;
    }
    case 150 : {
      clearAllVelocity();
      setPathTo(59, 147);
      break;
    }
    case 147 : {
      clearAllVelocity();
      setAnimation(60, -1);
      setStep(0);
      // Because && binds tighter than ||, the block runs when i is 4 and the upper 16 bits of
      // flags are not 1, or whenever the low 16 bits are 152.
      if (i == 4 && flags >> 16 != 1 || (flags & 65535) == 152) {
        int column = getCenterX();
        // The search starts 5376 above posY (5120 plus 256) when moving up, otherwise 20736 above
        // (20480 plus 256). It then stops at the first isWaterLevel tile, at row 0 or less, or at
        // the bottom edge.
        int row = targetVelocityY < 0 ? posY - 5120 - 256 : posY - 20480 - 256;
        boolean searching = true;
        // step row by row in the direction of travel until isWaterLevel matches or the edge is reached
        while (searching && !Actor.isWaterLevel(Util.tileAt(column, row))) {
          if (targetVelocityY < 0) {
            row = row - 5120;
            searching = row > 0;
          } else {
            row = row + 5120;
            searching = row < bounds[3];
          }
        }
        // newY keeps the distance from posY to the top edge and puts the top at the aligned row
        // plus 5376. For example, a distance of 10000 and an aligned row of 30720 give 46096.
        // prevX and prevY are set to the new position, so a later moveTo(prevX, prevY) does not
        // undo the jump.
        int newY = posY - bounds[1] + Actor.alignToTile(row) + 5120 + 256;
        setX(posX);
        prevX = posX;
        setY(newY);
        prevY = posY;
        return;
      }
      break;
    }
    case 148 : {
      if (Input.leftPressed || Input.leftHeld) {
        faceLeft();
        setAnimation(61, -1);
      } else if (Input.rightPressed || Input.rightHeld) {
        faceRight();
        setAnimation(62, -1);
      }
      moveFacing(1536, 0);
      // The conditions short-circuit, so clampVelocity is called only after storeTarget fails, a
      // 512 probe behind or ahead succeeds, and a 1024 probe ahead fails. When clampVelocity also
      // returns true, the actor leaves through table entry (7, 197).
      if (!storeTarget() && (probeBehind(512) || probeAhead(512)) && !probeAhead(1024) && clampVelocity()) {
        getTableIndex(7, 197);
      }
      break;
    }
    case 149 : {
      applyAction(63, 1, 0);
      break;
    }
    case 151 : {
      shiftY(bounds[3], posY);
      applyAction(84, 2, 179);
      break;
    }
    }
  }

  /**
   * Handles the walk and idle pairs 221/222 and 224/225, plus states 229 and 230.
   */
  private void simplifyConditional() {
    switch (state) {
    case 229 : {
      runTransition(229, 230);
      break;
    }
    case 230 : {
      finishSequence(0);
      break;
    }
    case 225 : {
      moveFacing(1536, 0);
      // The action key is checked before direction keys. This case breaks even when animFrame is
      // neither 0 nor 1, so no turn happens on that call.
      if (Input.actionPressed) {
        if (animFrame == 0) {
          setState(227);
        } else if (animFrame == 1) {
          setState(228);
        }
        break;
      }
      if (Input.leftPressed || Input.leftHeld) {
        faceLeft();
        setAnimation(19, -1);
      } else if (Input.rightPressed || Input.rightHeld) {
        faceRight();
        setAnimation(19, -1);
      } else {
        setState(224);
      }
      break;
    }
    case 224 : {
      if (Input.actionPressed) {
        if (animFrame == 0) {
          setState(227);
        } else if (animFrame == 1) {
          setState(228);
        }
      } else if (Input.leftPressed || Input.leftHeld) {
        setState(225);
      } else if (Input.rightPressed || Input.rightHeld) {
        setState(225);
      } else if (Input.downPressed) {
        setState(226);
      } else if (Input.upPressed) {
        getTableIndex(2, 32);
      } else if (Input.jumpRight || Input.jumpLeft) {
        getTableIndex(2, 33);
      }
      break;
    }
    case 222 : {
      moveFacing(1536, 0);
      if (Input.leftPressed || Input.leftHeld) {
        faceLeft();
        setAnimation(61, -1);
      } else if (Input.rightPressed || Input.rightHeld) {
        faceRight();
        setAnimation(61, -1);
      } else {
        setState(221);
      }
      break;
    }
    case 221 : {
      if (Input.leftPressed || Input.leftHeld) {
        setState(222);
      } else if (Input.rightPressed || Input.rightHeld) {
        setState(222);
      } else if (Input.downPressed) {
        // In state 221, down moves posY to the bottom edge before leaving through table entry (2,
        // 61).
        setY(bounds[3]);
        getTableIndex(2, 61);
      } else if (Input.upPressed) {
        setState(223);
      }
      break;
    }
    }
  }

  private void simplifyField() {
    switch (state) {
    case 199 :
    case 200 : {
      if (Input.rightHeld || Input.dashRight) {
        faceRight();
      } else if (Input.leftHeld || Input.dashLeft) {
        faceLeft();
      }
      // State 200 is the faster variant: it takes path 21 back to 198, moves forward at 2048 and
      // plays sound 8. State 199 moves at 1024.
      if (state == 200) {
        setPathTo(21, 198);
        moveFacing(2048, 0);
        Util.playSound(8);
      } else {
        setAnimation(19, -1);
        moveFacing(1024, 0);
      }
      break;
    }
    case 207 : {
      applyAction(318, 1, 0);
      break;
    }
    case 204 : {
      clearAllVelocity();
      setAnimation(313, -1);
      break;
    }
    case 205 : {
      // Any call without rightHeld faces left, including when no key is held.
      if (Input.rightHeld) {
        faceRight();
      } else {
        faceLeft();
      }
      moveFacing(1024, 0);
      setAnimation(314, -1);
      break;
    }
    case 206 : {
      applyAction(317, 8, 204);
      break;
    }
    case 202 : {
      setDepth(200);
      applyAction(111, 1, 0);
      Util.playSound(35);
      break;
    }
    case 203 : {
      clearAllVelocity();
      // links[0] must be non-null on entry; it receives event 2006 and is then cleared.
      links[0].sendEvent(2006, 0, this);
      links[0] = null;
      setPathTo(117, 198);
      break;
    }
    case 201 : {
      setPathTo(10, 198);
      break;
    }
    case 198 : {
      // The depth is set on the shared current instance, not on this one.
      current.setDepth(160);
      setFlag(33554432);
      clearAllVelocity();
      setAnimation(12, -1);
      break;
    }
    }
  }

  /**
   * Reads input for states 198 to 206 and picks the next state.
   */
  private void simplifyArray() {
    switch (state) {
    case 199 :
    case 200 :
    case 198 : {
      // The later checks still run after this, so an action or direction key in the same call can
      // replace 202 with 199 or 200.
      if (state == 198 && (Input.upPressed || Input.downPressed)) {
        setState(202);
      }
      if (Input.actionPressed) {
        performAction(128);
      } else if (Input.rightHeld || Input.leftHeld || Input.dashLeft || Input.dashRight) {
        // Run or dash keys select 200. A plain direction selects 199 only when the state is not
        // already 200, so running continues while any direction is held.
        if (Input.runKey || Input.runKeyAlt || Input.dashLeft || Input.dashRight) {
          setState(200);
        } else if (state != 200) {
          setState(199);
        }
      }
      // State 199 drops back to 198 unless the held direction matches the facing.
      if (state == 199 && (!Input.rightHeld || !isFacingRight()) && (!Input.leftHeld || !isFacingLeft())) {
        setState(198);
      }
      break;
    }
    case 203 :
      break;
    case 206 : {
      // The depth returns to 160 once the frame is within two frames of the end; state 202 sets it
      // to 200.
      if (frame + 2 >= getFrameCount()) {
        setDepth(160);
      }
      break;
    }
    case 204 :
    case 205 : {
      if (Input.rightHeld || Input.leftHeld) {
        setState(205);
      } else {
        setState(204);
      }
      break;
    }
    }
  }

  /**
   * Handles a set of one-shot states that message linked actors, notify NPCs, trigger the ending
   * or set the scene.
   */
  private void simplifyJump() {
    switch (state) {
    case 107 : {
      clearAllVelocity();
      // counter gets the same literal that simplifyCompare uses as its no-row marker.
      counter = -86065491;
      if (isFacingRight()) {
        setAnimation(180, -1);
      } else {
        setAnimation(181, -1);
      }
      break;
    }
    case 108 : {
      setPathTo(182, 109);
      // links[0] must be non-null; it gets event 2020 and is placed 2560 to the right of posX.
      links[0].sendEvent(2020, 0, this);
      links[0].setX(posX + 2560);
      break;
    }
    case 214 : {
      applyAction(0, 14, 235);
      reportToPlayer(false);
      break;
    }
    case 220 : {
      // links[10] must be non-null; it receives event 5018 before the ending is triggered.
      links[10].sendEvent(5018, 0, this);
      applyAction(260, 1, 0);
      clearAllVelocity();
      Util.triggerEnding();
      break;
    }
    case 210 : {
      // In both branches links[0] is read, sent event 5013 and then cleared. Flag 1 chooses state
      // 213; otherwise nearby NPCs get 5015 and path 91 leads to 214.
      if (links[0].hasFlag(1)) {
        setState(213);
      } else {
        notifyNearbyNpcs(5015);
        setPathTo(91, 214);
      }
      links[0].sendEvent(5013, 0, this);
      links[0] = null;
      break;
    }
    case 209 : {
      attackDone = true;
      handleEvent(0, 1024);
      moveFacing(0, 0);
      setSideFlags(false, true, false, true);
      setAnimation(105, -1);
      break;
    }
    case 208 : {
      attackDone = true;
      setPathTo(104, 209);
      links[0] = null;
      Util.playSound(7);
      break;
    }
    case 211 : {
      break;
    }
    case 218 :
    case 217 : {
      clearAllVelocity();
      if (state == 218) {
        applyAction(239, 1, 0);
      } else {
        moveFacing(1280, 0);
        applyAction(128, 1, 0);
      }
      break;
    }
    case 216 : {
      break;
    }
    case 219 : {
      setAnimation(255, -1);
      clearAllVelocity();
      moveFacing(2048, 0);
      break;
    }
    case 215 : {
      markCenter(55);
      Util.setSceneId(25);
      Util.setSceneParam(-1);
      break;
    }
    case 106 : {
      setPathTo(183, 107);
      break;
    }
    case 212 : {
      notifyNearbyNpcs(5015);
      setPathTo(0, 214);
      break;
    }
    case 213 : {
      notifyNearbyNpcs(5014);
      reportToPlayer(false);
      break;
    }
    case 109 : {
      applyAction(183, 1, 0);
      break;
    }
    }
  }
}
