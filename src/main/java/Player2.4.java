/**
 * Drives a player actor that scans the shared actor lists for targets, draws beam effects, manages
 * up to four weapon slots and an ammo allowance, and resets all of this when a level starts.
 * findTarget runs a set of per-test checks chosen by bit mask over Entity.actorList, and passes
 * each match to considerTarget, which keeps the best one in decodeLevelData[0]; selectAnimation
 * then reads that slot, so it needs a target found first. Weapon ownership lives in the static
 * sizeBytes bits, which every instance shares, and the weapon helpers read only those bits.
 * Positions and vars values use an 8-bit fraction, as the >> 8 and << 8 shifts show, and angles
 * use 256 units per turn, since sinFixed(64 - a) serves as the cosine. initLevel must run before
 * the weapon and ammo methods, because it builds animator, sets weaponIndex and seeds ammo.
 */
public final class Player2 extends Actor {
  private static Player2 instance;

  public static boolean flagG;

  private int counter3;

  private boolean facingLeft;

  private int animFrame;

  boolean canMove;

  private static int counter2;

  private boolean dead;

  static boolean enabled = false;

  static boolean debugEnabled = false;

  /**
   * Ownership bits for weapon slots 0 to 3: bit 1 makes a slot selectable and cyclable, bit 2 lets
   * updateSpeed draw it, and a slot counts as owned when either bit is set.
   */
  public static byte[] sizeBytes = new byte[]{3, 3, 3, 3};

  private boolean flagH;

  /**
   * Per-frame offsets, one row per state from 67 to 72 (row = state - 67); updateOffset reads
   * these, and a frame past the end of its row gives 0.
   */
  private static byte[][] offsetTable = new byte[][]{
    new byte[]{0},
    new byte[]{0},
    new byte[]{0, 0, 0, 14, -2},
    new byte[]{0, 0, 0, 6, 1, 1, 1, 3, 0},
    new byte[]{0, 0, 8, 2, 13, 1, 10, 0, 0},
    new byte[]{0, 0, 10, 0, 12, 4, 5, 6, 0}
  };

  int attackFrame;

  int ammo;

  int decayTimer;

  static Actor[] activeEnemies = new Actor[5];

  static Player bufferA2;

  static Player bufferB2;

  Player animator;

  int weaponIndex;

  private boolean weaponChangePending = false;

  private Actor effectSprite;

  private Actor helperSprite;

  private boolean attackDone;

  boolean canFire;

  private boolean flagK;

  private boolean flagL;

  static int[] cachedValues = new int[10];

  static int storedIndex;

  static int storedCount;

  /**
   * The first candidate is always kept. Every caller passes mode 1 or 3, so both tests run: first
   * a candidate nearer in posY replaces the current one, then a non-charging candidate replaces a
   * charging one. For example, a current target 3000 away and a candidate 1000 away means the
   * candidate wins the first test.
   */
  private void considerTarget(Actor candidate, int mode) {
    if (decodeLevelData[0] == null) {
      decodeLevelData[0] = candidate;
      return;
    }

    if ((mode & 1) != 0) {
      if (Math.abs(decodeLevelData[0].posY - posY) > Math.abs(candidate.posY - posY)) {
        decodeLevelData[0] = candidate;
      }
    }

    if ((mode & 3) != 0) {
      if (((Actor) decodeLevelData[0]).isCharging() && !candidate.isCharging()) {
        decodeLevelData[0] = candidate;
      }
    }
  }

  /**
   * Each mask bit turns on one test, and every actor in the list is tried against every enabled
   * test. The result is the bit of the last test that matched, or 0 when nothing matched or the
   * player is dead. The chosen actor is left in decodeLevelData[0].
   */
  private int findTarget(int mask) {
    if (dead) {
      return 0;
    }

    // Cleared first so considerTarget takes the first match outright, not a leftover from an
    // earlier scan.
    decodeLevelData[0] = null;

    // Mask 0x200000 alone picks mode 1; any other mask picks mode 3.
    int extra = (mask == 0x200000 ? 1 : 3);

    int firstReturn = 0;

    Actor next;
    // actorList ends at its first null entry.
    for (int index = 0; (next = (Actor) Entity.actorList[index]) != null; index++) {
      if ((mask & 0x10000) != 0 && !next.isInactive() && next.type != 35 && next.state != 18 && next.state != 48
          && next.canReach(this) && Math.abs(next.posY - posY) < 20480 && Math.abs(next.posZ - posZ) < 5120
          && next.getStat() <= next.getStatus() >> 2) {
        considerTarget(next, extra);
        firstReturn = 0x10000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x8) != 0 && isAbove(next)) {
        considerTarget(next, extra);
        firstReturn = 0x8;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x40) != 0 && !next.isInactive() && next.hasFlagBits(64) && Math.abs(next.posY - posY) < 7680
          && next.posZ - posZ < 20480 && next.posZ - posZ > 7680) {
        considerTarget(next, extra);
        firstReturn = 0x40;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x80) != 0 && alertAllies(next)) {
        considerTarget(next, extra);
        firstReturn = 0x80;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x20) != 0 && ensureShield(next)) {
        considerTarget(next, extra);
        firstReturn = 0x20;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x4) != 0 && !next.isInactive() && next.hasFlagBits(4) && Math.abs(next.posY - posY) < 7680
          && next.posZ - posZ < 15360 && next.posZ - posZ > 7680) {
        considerTarget(next, extra);
        firstReturn = 0x4;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x20000) != 0) {
        if (!next.isInactive() && next.state == 48 && next.vars[0] == next.baseState && next.posZ - posZ < 20480
            && next.canReach(this) && canReach(next)) {
          considerTarget(next, extra);
          firstReturn = 0x20000;
          if (extra == 0) {
            return firstReturn;
          }
        }
      }

      if ((mask & 0x2) != 0 && !next.isInactive() && weaponIndex == 0 && next.hasFlagBits(2)
          && next.posZ - posZ > 25600 && Math.abs(next.posY - posY) < 5120) {
        considerTarget(next, extra);
        firstReturn = 0x2;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x10) != 0 && isInRange(next)) {
        considerTarget(next, extra);
        firstReturn = 16;
        if (extra == 0) {
          return firstReturn;
        }
      }

      // Matches only if the side the player faces is not blocked by flagK when facing left or by
      // flagL when facing right.
      if ((mask & 0x40000) != 0 && !next.isInactive() && !next.isCharging() && Math.abs(next.posY - posY) < 25600 && Math.abs(next.posZ - posZ) < 10240 && next.canReach(this) && ((this.isFacingLeft() && !flagK) || (this.isFacingRight() && !flagL))) {
        considerTarget(next, extra);
        firstReturn = 0x40000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x80000) != 0 && !next.isInactive() && next.canReach(this) && Math.abs(next.posZ - posZ) < 10240) {
        considerTarget(next, extra);
        firstReturn = 0x80000;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x100) != 0 && isAheadOf(next)) {
        considerTarget(next, extra);
        firstReturn = 0x100;
        if (extra == 0) {
          return firstReturn;
        }
      }

      if ((mask & 0x100000) != 0) {
        boolean inArc;
        // This arc test can only match while attackFrame is 1.
        if (attackFrame == 1 && !next.isInactive() && next.canReach(this)) {
          int angle = Util.atan2Fixed(next.posY - posY, next.posZ - posZ);
          // With 256 units per turn, facing right accepts angles from 234 round through 0 to 21,
          // and facing left accepts 106 to 149.
          inArc = isFacingRight() ? !(angle < 234 && angle > 21) : angle >= 106 && angle <= 149;
        } else {
          inArc = false;
        }

        if (inArc) {
          considerTarget(next, extra);
          firstReturn = 0x100000;
          if (extra == 0) {
            return firstReturn;
          }
        }
      }

      if ((mask & 0x200000) != 0) {
        if (!next.isInactive() && next.canReach(this)) {
          // Matches a ring in posY, more than 15360 and less than 51200 away, within a narrow band
          // of posZ.
          if (Math.abs(next.posY - posY) < 51200 && Math.abs(next.posY - posY) > 15360 && Math.abs(next.posZ - posZ) < 5120) {
            considerTarget(next, extra);
            firstReturn = 0x200000;
            if (extra == 0) {
              return firstReturn;
            }
          }
        }
      }
    }

    return firstReturn;
  }

  /**
   * Fills Entity.hitBox, sends event 2001 to every actor whose bounds overlap it, and returns 2015
   * if any of them answered 2015; otherwise it returns 0.
   */
  private int selectAnimationTarget() {
    setAttackState(Entity.hitBox, 1);
    int[] box = Entity.hitBox;

    if (Entity.isEmptyBox(box)) {
      return 0;
    }

    boolean found = false;

    for (int index = 0; Entity.actorList[index] != null; index++) {
      Actor next = (Actor) Entity.actorList[index];
      if (Entity.overlaps(next.bounds, box)) {
        next.sendEvent(2001, 94 + Util.cursorPos, this);
        // lastEventResult is a shared static value, so it must be read right after each sendEvent,
        // before the next call overwrites it.
        if (Entity.lastEventResult == 2015) {
          found = true;
        }
      }
    }

    return (found ? 2015 : 0);
  }

  /**
   * Skips charging actors. With flag 0x20000 set, the first reachable-check failure ends the scan
   * with false. Otherwise it returns true for an actor that both sides can reach, whose horizontal
   * gap is at most 25600 and whose posZ is within 5120.
   */
  private boolean triggerNearby() {
    for (int index = 0; Entity.actorList[index] != null; index++) {
      Actor next = (Actor) Entity.actorList[index];

      if (next.isCharging()) {
        continue;
      }

      if (hasFlagBits(0x20000) && !canReach(next)) {
        return false;
      }

      if (next.canReach(this) && canReach(next)) {
        // The gap is measured between facing edges: the other actor's left bound minus this right
        // bound when it lies to the right, and the reverse when it lies to the left.
        int distance = Math.abs(next.getCenterX() > this.getCenterX() ? next.bounds[0] - this.bounds[2] : this.bounds[0] - next.bounds[2]);
        if (distance <= 25600) {
          if (Util.isBetween(posZ, next.posZ - 5120, next.posZ + 5120)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private static boolean anyEntityActive() {
    // auxList also ends at its first null entry; any entry with a nonzero state counts as active.
    for (int index = 0; Entity.auxList[index] != null; index++) {
      Actor next = (Actor) Entity.auxList[index];
      if (next.state != 0) {
        return true;
      }
    }
    return false;
  }

  private int selectAnimation() {
    // Reads the target left by findTarget, so decodeLevelData[0] must be non-null here.
    if (decodeLevelData[0].type == 3) {
      return 70 + Util.randomRange(0, 3);
    }
    return 71 + Util.randomRange(0, 2);
  }

  /**
   * Flag bit 2 mirrors whether probeBox is non-empty; when it is set, vars[2] and vars[3] hold the
   * box's first two coordinates with the fraction dropped.
   */
  private void applyInput() {
    setAttackState(Entity.probeBox, 2);

    if (Entity.isEmptyBox(Entity.probeBox)) {
      clearFlagBits(2);
      return;
    }

    setFlagBits(2);
    vars[2] = Entity.probeBox[0] >> 8;
    vars[3] = Entity.probeBox[1] >> 8;
  }

  /**
   * Steps vars[5] by vars[10] and caps it at vars[7], returning true once the cap is reached; for
   * example, 90 + 20 with cap 100 stores 100 and returns true.
   */
  private boolean advanceAnimation() {
    vars[5] = vars[5] + vars[10];
    if (vars[5] < vars[7]) {
      return false;
    }
    vars[5] = vars[7];
    return true;
  }

  private void onModeChange(int mode, int nextState) {
    switch (mode) {
      case 78:
      case 81:
      case 137:
      case 229:
        if (mode == 78) {
          // Every case adds quantizeAngle(vars[38]) to a base action number, so the direction
          // picks among neighbouring actions.
          runPlayAction(158 + quantizeAngle(vars[38]));
        } else {
          runPlayAction(139 + quantizeAngle(vars[38]));
        }

        // While the state is locked, flag 8 is added instead of switching to nextState.
        if (Entity.stateLocked) {
          addFlag(8);
        } else {
          setState(nextState);
        }
        return;

      case 79:
        handleEvent2(167 + quantizeAngle(vars[38]), nextState);
        drawRotated(0);
        return;

      case 82:
      case 138:
      case 230:
        handleEvent2(148 + quantizeAngle(vars[38]), nextState);
        drawRotated(0);
        return;
    }
  }

  /**
   * Places two end points on a circle of the given radius around the origin in vars[39] and
   * vars[40], at angle1 and angle2; the results go to vars[41..42] and vars[43..44].
   */
  private void computeSpread(int radius, int angle1, int angle2) {
    vars[41] = radius * Util.sinFixed(angle1);
    vars[42] = radius * Util.sinFixed(64 - angle1);

    vars[41] += vars[39];
    vars[42] += vars[40];

    vars[43] = radius * Util.sinFixed(angle2);
    vars[44] = radius * Util.sinFixed(64 - angle2);

    vars[43] += vars[39];
    vars[44] += vars[40];
  }

  /**
   * Draws one beam from the origin to each end point set by computeSpread, and skips the second
   * beam when both end points coincide.
   */
  private void drawBeam() {
    SpriteFrame data = Util.digitSprites[44];

    for (int index = 0; index < 2; index++) {
      if (index == 1 && vars[41] == vars[43] && vars[42] == vars[44]) {
        break;
      }

      int startX = vars[39] >> 8;
      int startY = vars[40] >> 8;

      int endX = (index == 0 ? vars[41] >> 8 : vars[43] >> 8);
      int endY = (index == 0 ? vars[42] >> 8 : vars[44] >> 8);

      int duration = vars[31];

      int clamped = (vars[30] > vars[31] ? vars[31] : vars[30]);

      // Width moves in a straight line from vars[45] to vars[46] as vars[30] nears vars[31]; for
      // example, 2 and 10 with 4 of 8 ticks gives 2 + 8 * 4 / 8 = 6.
      int width = vars[45] + (vars[46] - vars[45]) * clamped / duration;

      int angle = Util.atan2Fixed(endX - startX, endY - startY);

      int dx = width * Util.sinFixed(angle);
      int dy = width * Util.sinFixed(64 - angle);

      int curX = (startX - Actor.cameraX) << 8;
      int curY = (startY - Actor.cameraY) << 8;

      int targetX = (endX - Actor.cameraX) << 8;
      int targetY = (endY - Actor.cameraY) << 8;

      // Steps along whichever axis the per-segment step covers faster, and that axis also decides
      // when the loop stops.
      boolean flatBeam = Math.abs(dx) < Math.abs(dy);

      int segments = (flatBeam ? (targetY - curY) / dy : (targetX - curX) / dx);

      // A segment count of zero or less returns from the whole method, so the second beam is
      // skipped too.
      if (segments <= 0) {
        return;
      }

      // Frame scale grows toward 768 times the remaining fraction over the beam; for example, 8
      // ticks with 4 elapsed and 6 segments gives 768 * 4 / 8 / 6 = 64 per segment, ending near
      // 384.
      int scaleStep = 768 * (duration - clamped) / duration / segments;

      int scale = 0;

      // Always draws at least one segment before testing whether the end point is reached
      do {
        int frameIndex = Util.frameTick % data.getFrameCount(0);

        data.draw(Util.graphics, 0 + (scale >> 8), frameIndex, (curX >> 8), (curY >> 8), 0);

        curX += dx;
        curY += dy;
        scale += scaleStep;
      } while ((flatBeam ? (dy > 0 ? curY < targetY : curY > targetY) : (dx > 0 ? curX < targetX : curX > targetX)));
    }
  }

  /**
   * For example, state 69 at frame 3 reads 14, which is stored as 3584, or as -3584 when facing
   * left.
   */
  private void updateOffset() {
    int index = this.frame;
    int value = 0;

    if (index < offsetTable[state - 67].length) {
      value = offsetTable[state - 67][index];
    }

    if (isFacingLeft()) {
      value = -value;
    }

    sceneHeightTiles = value << 8;
  }

  /**
   * Chooses the idle animation: attackFrame 1 takes priority. The two blocked states use 118 or
   * 119, swapped by facing, and play nothing if the actor faces neither way. Otherwise it plays 40
   * or 0.
   */
  private void chooseStance() {
    int blockState = this.counter3;

    if (attackFrame == 1) {
      addAnim(238, -1);
      return;
    }

    if (Actor.isBlockedA(blockState)) {
      if (isFacingRight()) {
        addAnim(119, -1);
        return;
      }

      if (isFacingLeft()) {
        addAnim(118, -1);
        return;
      }
    } else if (Actor.isBlockedB(blockState)) {
      if (isFacingRight()) {
        addAnim(118, -1);
        return;
      }

      if (isFacingLeft()) {
        addAnim(119, -1);
        return;
      }
    } else {
      if (clampToCamera() && !facingLeft) {
        addAnim(40, -1);
      } else {
        addAnim(0, -1);
      }
    }
  }

  /**
   * Acts only with flag 0x100000, and returns early when bit 32 already matches the request.
   * Disabling saves computeViewport() into viewportY, and enabling restores it through
   * applyViewport.
   */
  public final void handleAnimationToggle(boolean enable) {
    if (hasFlagBits(0x100000)) {
      if (hasFlagBits(32) && enable || !hasFlagBits(32) && !enable) {
        return;
      }

      if (enable) {
        Util.setPendingScreens(-1, -2, false);
        setFlagBits(0x20);
        if (hasFlagBits(0x80000)) {
          clearFlagBits(0x80000);
        }
        applyViewport(viewportY);
        setDepth(0x104);
        Util.playSound(20);
      } else {
        Util.setPendingScreens(-3, -2, false);
        clearFlagBits(0x20);
        viewportY = computeViewport();
      }

      // Notifies matching objects, type 11 with flag 1 or type 3 with params[16] 5: 5009 on
      // enable, sent to type 11 only if activated, and 5010 on disable.
      for (int index = 0; index < Entity.objectCount; index++) {
        Entity entity = Entity.objectList[index];

        if (entity.type == 11 && entity.hasFlagBits(1) || entity.type == 3 && entity.params[16] == 5) {
          if (enable) {
            if (entity.type == 11 && entity.hasFlagBits(1)) {
              if (entity.isActivated()) {
                entity.sendEvent(5009, 0, this);
              }
            } else {
              entity.sendEvent(5009, 0, this);
            }
          } else {
            entity.sendEvent(5010, 0, this);
          }
        }
      }
    }
  }

  /**
   * decayTimer records how much of the slot-based allowance has been granted, so ammo rises only
   * by the new part; for example, 14 slots gives a quarter of 3, and with decayTimer 1 this adds 2
   * and stores 3.
   */
  final void updateWalk() {
    if (facingLeft || Util.hasStateFlag(0x10000)) {
      canFire = false;
      return;
    }

    int slots = Util.countSlots();

    // Option 7 replaces the slot count with the stage table length.
    if (Util.isOptionSet(7)) {
      slots = StageTable.stageOffsets.length;
    }

    int quarter = slots / 4;

    if (quarter > decayTimer) {
      quarter -= decayTimer;
      decayTimer += quarter;
      ammo += quarter;
    }
  }

  /**
   * Firing needs a request or force, canFire and at least one ammo; each shot spends one and loads
   * scene 1, 99.
   */
  private boolean tryFire(boolean force) {
    if ((Entity.fireRequested || force) && canFire && ammo > 0) {
      ammo--;
      loadScene(1, 99);
      return true;
    }
    return false;
  }

  private static void markWeapon(int slot) {
    sizeBytes[slot] |= 3;
  }

  private static boolean hasWeaponFlag(int slot, int mask) {
    return (sizeBytes[slot] & mask) != 0;
  }

  private static boolean hasAnyWeapon() {
    return countWeapons() > 0;
  }

  private static int countWeapons() {
    int count = 0;

    for (int index = 0; index < 4; index++) {
      if (hasWeaponFlag(index, 3)) {
        count++;
      }
    }

    return count;
  }

  private void setActionMode(int mode) {
    vars[50] = mode;
  }

  /**
   * Does nothing when no slot is owned. Otherwise it moves to the next selectable slot after
   * weaponIndex, so -1 gives the first one, and resets the animator position and animation.
   */
  private void resetWeapon() {
    if (!hasAnyWeapon()) {
      return;
    }

    weaponIndex = clamp(weaponIndex, 0);
    animator.speed = 30;
    animator.offsetX = 63;
    animator.setAnim(10, 1);
  }

  /**
   * Only slots with bit 1 can be selected. Choosing the current slot again clears changed, while
   * an unselectable index leaves changed as passed.
   */
  public final void selectWeapon(int index, boolean changed) {
    if (hasWeaponFlag(index, 1)) {
      if (weaponIndex == index) {
        changed = false;
      }

      weaponIndex = index;
    }

    if (changed) {
      weaponChangePending = true;
    }
  }

  // Returns the next owned weapon slot after start, skipping the given number of owned slots
  private static int clamp(int start, int skip) {
    // For example, with slots 0 and 2 selectable, clamp(0, 1) finds 2, uses up the skip, and then
    // wraps to 0.
    while (true) {
      do {
        start = (start + 1) % 4;
      } while (!hasWeaponFlag(start, 1));

      if (skip == 0) {
        break;
      }

      skip--;
    }

    return start;
  }

  /**
   * Walks the animator's sprite parts and draws only placeholders: part 34 becomes the current
   * weapon frame 34 + weaponIndex. Parts 22 to 24 become the next selectable slots at frame 38 +
   * slot, with 22 shown when two or more slots are owned and 23 and 24 only when exactly three
   * are.
   */
  private void drawWeapons() {
    SpriteFrame sprite = animator.frames;

    int animIndex = animator.getAnimIndex();
    int baseX = animator.speed;
    int baseY = animator.offsetX;

    int slot = weaponIndex;
    int owned = countWeapons();

    for (int part = 0; part < sprite.getCount(animIndex); part++) {
      int partFrame = sprite.getFrame(animIndex, part);
      int partX = sprite.getX(animIndex, part);
      int partY = sprite.getY(animIndex, part);

      if (partFrame == 34) {
        sprite.draw(Util.graphics, weaponIndex + 34, baseX + partX, baseY + partY, 0, 0, 0);
        continue;
      }

      if ((partFrame == 22 && owned >= 2) || (partFrame == 23 && owned == 3) || (partFrame == 24 && owned == 3)) {
        slot = clamp(weaponIndex, partFrame - 22);
        sprite.draw(Util.graphics, slot + 38, baseX + partX, baseY + partY, 0, 0, 0);
      }
    }
  }

  public final void updateSpeed() {
    if (facingLeft) {
      return;
    }

    // Draws nothing unless flagG is set, the current slot has bit 2 and the cooldown has run out.
    if (!flagG || !hasWeaponFlag(weaponIndex, 2) || Util.cooldown > 0) {
      return;
    }

    animator.advance(Util.health);
    if (hasWeaponFlag(weaponIndex, 3)) {
      drawWeapons();
      // The sound channel depends on the level: 2 on level 1, otherwise 1.
      Util.playSoundOnChannel(13, Util.levelIndex == 1 ? 2 : 1, 0);
    } else {
      drawWeapons();
    }
  }

  /**
   * spawnMode -1 performs the full reset of weapons, animator, flags, camera and ammo; any other
   * value keeps them and refreshes only position, stats and state.
   */
  private void initLevel(int spawnMode) {
    if (Util.hasStateFlag(0x8000)) {
      facingLeft = true;
    } else {
      facingLeft = false;
    }

    // The same state flag marks the player dead and sets canMove.
    if (facingLeft) {
      dead = true;
      canMove = true;
    } else {
      dead = false;
      canMove = false;
    }

    flagH = false;

    // When the level's palette has bit 0x10000 set, only the scene is loaded and the rest of the
    // setup is skipped.
    if ((Util.colorPalette[Util.levelIndex] & 0x10000) != 0) {
      loadScene(13, 240);
      return;
    }

    resetAnim();
    loadScene(1, 0);
    setSpriteState(0);
    settleToFloor();

    prevX = posY;
    prevY = posZ;

    attackDone = false;

    // These shared static players are created once and reused by every later level start.
    if (bufferA2 == null) {
      bufferA2 = new Player();
      bufferA2.setSprite(Util.digitSprites[0x10]);
      bufferA2.setAnim(0, -1);
    }

    if (bufferB2 == null) {
      bufferB2 = new Player();
    }

    effectSprite = null;
    helperSprite = null;

    canFire = false;

    resetAnimations();

    if (spawnMode == -1) {
      mouseDown = 0;

      if (Util.hasStateFlag(0x80)) {
        setFlagBits(0x100000);
      }

      counter2 = 0;

      int count = 0;

      // State flag bits 8 to 11 decide ownership of weapon slots 0 to 3.
      for (int index = 8; index <= 11; index++) {
        if (Util.hasStateFlag(1 << index)) {
          markWeapon(count);
        } else {
          sizeBytes[count] &= ~0x3;
        }
        count++;
      }

      if (animator == null) {
        animator = new Player();
        animator.setSprite(Util.sprites[7]);
        animator.speed = 30;
        animator.offsetX = 63;
      }

      if (weaponIndex != -1) {
        animator.setAnim(9, 1);
      }

      // Set to -1 so that resetWeapon begins its search at slot 0.
      weaponIndex = -1;

      resetWeapon();

      if (Util.hasStateFlag(0x1000)) {
        Entity.setFlag(2);
      } else {
        Entity.clearFlag(2);
      }

      if (Util.hasStateFlag(0x2000)) {
        Entity.setFlag(0x400);
      } else {
        Entity.clearFlag(0x400);
      }

      Actor.resetCamera();

      // Starting both at 1 makes updateWalk grant only the allowance beyond the first unit.
      ammo = 1;
      decayTimer = 1;

      updateWalk();
    }

    // Max stat is 448 plus lastResult, scaled by menu variant; for example, lastResult 52 gives
    // 500, or 350 at 70 percent. Variant 2 changes it only on a full reset.
    if (Util.menuVariant == 1) {
      if (Util.isSpecialReady()) {
        setMaxStat((448 + Util.lastResult) * 70 / 100);
      } else {
        setMaxStat((448 + Util.lastResult) * 50 / 100);
      }
      setStatusFlag(getStatus());
    } else if (Util.menuVariant == 2) {
      if (spawnMode == -1) {
        setMaxStat((448 + Util.lastResult) * 50 / 100);
        setStatusFlag(getStatus());
      }
    } else {
      setMaxStat(448 + Util.lastResult);
      setStatusFlag(getStatus());
    }

    Actor.cachedInstance.setCountdown(3);

    Actor.cachedInstance.resetFlags();
    Actor.pickStep(Actor.cameraX, Actor.cameraY);
    Actor.resetShake();

    vars[48] = 64;

    setActionMode(2);

    attackFrame = 0;

    resetForState(0);
    setViewportY(-1);
  }
}
