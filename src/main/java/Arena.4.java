import javax.microedition.lcdui.Graphics;

public final class Arena extends Entity implements MessageHandler {
    private Entity primaryTarget;
    private Entity secondaryTarget;
    static Animation headerPanel;
    static Animation bubble;
    private int moveInput;
    private boolean leftBlocked;
    private boolean rightBlocked;
    private boolean transitionFlag;
    Entity companion;
    private boolean cinematicMode;
    private boolean targetingDisabled;
    private boolean stunned;
    boolean inputLocked;
    int stateTimer;
    int stateValue;
    // Horizontal speed per animation frame for the attack actions from 67 on
    private static byte[][] attackMotionTable = {{0}, {0}, {0, 0, 0, 10, -1}, {0, 0, 0, 4, 0, 0, 0, 2, 0},
            {0, 0, 8, 2, 13, 1, 10, 0, 0}, {0, 0, 10, 0, 12, 4, 5, 6, 0}};
    Animation weaponHud;
    int selectedWeapon;
    private boolean weaponSwitchRequested = false;
    int aimMode;
    int specialCharges;
    int chargesEarned;
    boolean specialEnabled;
    public static byte[] weaponFlags = {3, 3, 3, 3};
    private static int sessionCounter;
    public static boolean hudVisible;
    static int sharedCounter;
    static int sharedTimer;

    private void considerTarget(Entity candidate, int mode) {
        // The first candidate seen is always kept, so an empty targets[0] never stays empty once
        // any candidate qualifies.
        if (targets[0] == null) {
            targets[0] = candidate;
            return;
        }
        // Mode bit 1 prefers the candidate nearer on the X axis to this entity.
        if ((mode & 1) != 0 && Math.abs(targets[0].posX - posX) > Math.abs(candidate.posX - posX)) {
            targets[0] = candidate;
        }
        // Both modes 1 and 3 reach this test, so an incapacitated target is replaced by any
        // candidate that is not incapacitated, even if that candidate is farther away.
        if ((mode & 3) != 0 && ((Entity) targets[0]).isIncapacitated() && !candidate.isIncapacitated()) {
            targets[0] = candidate;
        }
    }

    // Puts the best entity matching the target mask into targets[0] and returns the last matching mask bit
    private int findTarget(int mask) {
        if (targetingDisabled) {
            return 0;
        }
        targets[0] = null;
        int mode;
        // A mask of exactly 0x200000 selects mode 1; every other mask uses mode 3. Mode is never 0
        // here, so the early returns below never run and the whole list is always scanned.
        if (mask == 2097152) {
            mode = 1;
        } else {
            mode = 3;
        }
        int found = 0;
        Entity candidate;
        // The active list ends at the first null slot; an empty list leaves targets[0] null and
        // returns 0.
        for (int index = 0; (candidate = (Entity) GameObject.active[index]) != null; index++) {
            if ((mask & 0x10000) != 0) {
                if (!candidate.isDead() && candidate.kind != 35 && candidate.action != 18 && candidate.action != 48
                        && candidate.isFacing(this)
                        && Math.abs(candidate.posX - posX) < 15360 && Math.abs(candidate.posY - posY) < 3840
                        && candidate.getHealth() <= candidate.getMaxHealth() >> 2) {
                    considerTarget(candidate, mode);
                    found = 65536;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 8) != 0 && isGrabTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 8;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 0x40) != 0) {
                if (!candidate.isDead() && candidate.hasFlag(64) && Math.abs(candidate.posX - posX) < 5760
                        && candidate.posY - posY < 15360 && candidate.posY - posY > 5760) {
                    considerTarget(candidate, mode);
                    found = 64;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x80) != 0 && isOverheadTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 128;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 0x20) != 0 && isDashTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 32;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 4) != 0) {
                if (!candidate.isDead() && candidate.hasFlag(4) && Math.abs(candidate.posX - posX) < 5760
                        && candidate.posY - posY < 11520 && candidate.posY - posY > 5760) {
                    considerTarget(candidate, mode);
                    found = 4;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x20000) != 0) {
                // The candidate must be in action 48 and exactly on its charge frame, so this bit
                // matches for a single frame only.
                if (!candidate.isDead() && candidate.action == 48 && candidate.vars[0] == candidate.chargeFrame
                        && candidate.posY - posY < 15360 && candidate.isFacing(this) && isFacing(candidate)) {
                    considerTarget(candidate, mode);
                    found = 131072;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 2) != 0) {
                // This check applies only while weapon slot 0 is selected.
                if (!candidate.isDead() && selectedWeapon == 0 && candidate.hasFlag(2)
                        && candidate.posY - posY > 19200 && Math.abs(candidate.posX - posX) < 3840) {
                    considerTarget(candidate, mode);
                    found = 2;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x10) != 0 && isLowTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 16;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 0x40000) != 0) {
                if (!candidate.isDead() && !candidate.isIncapacitated() && Math.abs(candidate.posX - posX) < 19200
                        && Math.abs(candidate.posY - posY) < 7680 && candidate.isFacing(this)
                        && (facesLeft() && !leftBlocked || facesRight() && !rightBlocked)) {
                    considerTarget(candidate, mode);
                    found = 262144;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x80000) != 0) {
                if (!candidate.isDead() && candidate.isFacing(this) && Math.abs(candidate.posY - posY) < 7680) {
                    considerTarget(candidate, mode);
                    found = 524288;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x100) != 0 && isThrowTarget(candidate)) {
                considerTarget(candidate, mode);
                found = 256;
                if (mode == 0) {
                    return found;
                }
            }
            if ((mask & 0x100000) != 0) {
                boolean inAimCone;
                if (aimMode == 1 && !candidate.isDead() && candidate.isFacing(this)) {
                    int angle = Game.angleOf(candidate.posX - posX, candidate.posY - posY);
                    // Angles are in the units of Game.angleOf; facing right accepts angles at or
                    // below 21 or at or above 234, which wraps through zero, while facing left
                    // accepts the closed band 106 to 149.
                    inAimCone = facesRight() ? !(angle < 234 && angle > 21) : angle >= 106 && angle <= 149;
                } else {
                    inAimCone = false;
                }
                if (inAimCone) {
                    considerTarget(candidate, mode);
                    found = 1048576;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
            if ((mask & 0x200000) != 0) {
                if (!candidate.isDead() && candidate.isFacing(this) && Math.abs(candidate.posX - posX) < 38400
                        && Math.abs(candidate.posX - posX) > 11520 && Math.abs(candidate.posY - posY) < 3840) {
                    considerTarget(candidate, mode);
                    found = 2097152;
                    if (mode == 0) {
                        return found;
                    }
                }
            }
        }
        // When several mask bits match, found holds the bit tested last in the loop, not the
        // highest bit.
        return found;
    }

    private int hitEntitiesInArea() {
        // The attack area is recomputed on every call and shared through GameObject.attackArea.
        computeArea(GameObject.attackArea, 1);
        int[] area = GameObject.attackArea;
        boolean interrupted = false;
        // An empty area means no attack hitbox on this frame, so no messages are sent.
        if (GameObject.isEmptyArea(area)) {
            return 0;
        }
        Entity entity;
        for (int index = 0; (entity = (Entity) GameObject.active[index]) != null; index++) {
            if (GameObject.overlaps(entity.bounds, area)) {
                // The message parameter depends on the level index, so each level sends a
                // different value.
                entity.sendMessage(2001, 94 + Game.levelIndex, this);
                // lastReply is read right after each send, so it must be checked before the next
                // entity is messaged.
                if (GameObject.lastReply == 2015) {
                    interrupted = true;
                }
            }
        }
        // Every overlapping entity is still hit before the interrupt reply is reported.
        if (interrupted) {
            return 2015;
        }
        return 0;
    }

    private boolean isEnemyClose() {
        return scanForCloseEnemy(true);
    }

    private boolean scanForCloseEnemy(boolean strict) {
        Entity entity;
        for (int index = 0; (entity = (Entity) GameObject.active[index]) != null; index++) {
            if (!entity.isIncapacitated()) {
                // With flag 131072 set, the first active entity that is not incapacitated and that
                // this entity does not face ends the scan with false, even if a later one would
                // match.
                if (hasFlag(131072) && !isFacing(entity)) {
                    return false;
                }
                if (entity.isFacing(this) && isFacing(entity)) {
                    // The gap is measured between facing bounding-box edges, so overlapping boxes
                    // give a negative gap, which still passes the absolute check.
                    int gap = entity.getCenterX() > getCenterX() ? entity.bounds[0] - bounds[2] : bounds[0] - entity.bounds[2];
                    if (Math.abs(gap) <= 19200 && Game.inRange(posY, entity.posY - 3840, entity.posY + 3840)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean anyProjectileActive() {
        Entity projectile;
        for (int index = 0; (projectile = (Entity) GameObject.projectiles[index]) != null; index++) {
            if (projectile.action != 0) {
                return true;
            }
        }
        return false;
    }

    private int randomHitReaction() {
        // Kind 3 targets get reactions 70 and up; others 71 and up. The exact span depends on
        // Game.random bounds. Requires targets[0] to be non-null.
        if (targets[0].kind == 3) {
            return 70 + Game.random(0, 3);
        }
        return 71 + Game.random(0, 2);
    }

    private void updateAimPoint() {
        computeArea(GameObject.aimArea, 2);
        if (!GameObject.isEmptyArea(GameObject.aimArea)) {
            setFlag(2);
            // Area coordinates are 8.8 fixed point, so shifting by 8 stores whole units.
            vars[2] = GameObject.aimArea[0] >> 8;
            vars[3] = GameObject.aimArea[1] >> 8;
            return;
        }
        clearFlag(2);
    }

    private void applyClip() {
        Game.setClip(vars[16], vars[17], vars[18], vars[19]);
    }

    private boolean advanceGrowth() {
        vars[5] += vars[10];
        // Growth is clamped to vars[7] and reports true once the limit is reached.
        if (vars[5] >= vars[7]) {
            vars[5] = vars[7];
            return true;
        }
        return false;
    }

    private void startAttackAnimation(int action, int param) {
        switch (action) {
            case 78:
            case 81:
            case 137:
            case 229:
                if (action == 78) {
                    prepareMove(158 + weaponAnimOffset(vars[38]));
                } else {
                    prepareMove(139 + weaponAnimOffset(vars[38]));
                }
                // During a cutscene the move is prepared but state 8 is entered instead of
                // applying param.
                if (GameObject.inCutscene) {
                    enterState(8);
                    return;
                }
                setMoveParam(param);
                return;
            case 79:
                startMove(167 + weaponAnimOffset(vars[38]), param);
                setAttackStep(0);
                return;
            case 82:
            case 138:
            case 230:
                startMove(148 + weaponAnimOffset(vars[38]), param);
                setAttackStep(0);
                break;
            default:
                break;
        }
    }

    private void computeBeamEnds(int length, int angleA, int angleB) {
        // vars[41..44] hold the two beam ends in 8.8 fixed point, offset from the origin in
        // vars[39], vars[40]; the sine is taken as the cosine of the quarter turn minus the angle.
        vars[41] = length * Game.cos(angleA);
        vars[42] = length * Game.cos(Game.quarterTurn - angleA);
        vars[41] += vars[39];
        vars[42] += vars[40];
        vars[43] = length * Game.cos(angleB);
        vars[44] = length * Game.cos(Game.quarterTurn - angleB);
        vars[43] += vars[39];
        vars[44] += vars[40];
    }

    private void drawBeam() {
        SpriteSheet beamSheet = Game.sprites[46];
        int end = 0;
        // The second end is skipped when it coincides with the first
        while (end < 2 && (end != 1 || vars[41] != vars[43] || vars[42] != vars[44])) {
            int startX = vars[39] >> 8;
            int startY = vars[40] >> 8;
            int endX = end == 0 ? vars[41] >> 8 : vars[43] >> 8;
            int endY = end == 0 ? vars[42] >> 8 : vars[44] >> 8;
            int duration = vars[31];
            // Elapsed is clamped to the duration, so the step interpolates only from vars[45] to
            // vars[46] and then holds.
            int elapsed = vars[30] > vars[31] ? vars[31] : vars[30];
            int step = vars[45] + (vars[46] - vars[45]) * elapsed / duration;
            int angle = Game.angleOf(endX - startX, endY - startY);
            int stepX = step * Game.cos(angle);
            int stepY = step * Game.cos(Game.quarterTurn - angle);
            int x = startX - Entity.cameraX << 8;
            int y = startY - Entity.cameraY << 8;
            int targetX = endX - Entity.cameraX << 8;
            int targetY = endY - Entity.cameraY << 8;
            boolean vertical = Math.abs(stepX) < Math.abs(stepY);
            // The count divides by the dominant axis step so it is never a smaller, near-zero
            // component; a zero step length would still divide by zero.
            int stepCount = vertical ? (targetY - y) / stepY : (targetX - x) / stepX;
            // A beam whose end is behind or at its start is not drawn at all, and neither is the
            // second end.
            if (stepCount <= 0) {
                return;
            }
            // Sprite size shrinks toward the end as time passes; for example, with duration 10,
            // elapsed 5 and 4 steps, sizeStep is 768*5/10/4 = 96.
            int sizeStep = 768 * (duration - elapsed) / duration / stepCount;
            int size = 0;
            while (true) {
                int frame = Game.frameCounter % beamSheet.getFrameCount(0);
                Graphics graphics = Game.graphics;
                // Size index 3 and above is drawn one index lower, so the largest drawn index is
                // capped relative to size.
                if (size >> 8 >= 3) {
                    beamSheet.drawAnimationFrame(graphics, (size >> 8) - 1, frame, x >> 8, y >> 8, 0, 0, 0);
                } else {
                    beamSheet.drawAnimationFrame(graphics, size >> 8, frame, x >> 8, y >> 8, 0, 0, 0);
                }
                x += stepX;
                y += stepY;
                size += sizeStep;
                // The walk stops once the position reaches or passes the target along the dominant
                // axis in the direction of travel.
                if (vertical ? stepY > 0 ? y >= targetY : y <= targetY : stepX > 0 ? x >= targetX : x <= targetX) {
                    end++;
                    break;
                }
            }
        }
    }

    private void applyAttackMotion() {
        int frame = this.animFrame;
        int speed = 0;
        // Rows are indexed by action minus 67; frames beyond a row's length move at speed 0.
        // Actions below 67 or past the table would index out of range.
        if (frame < attackMotionTable[action - 67].length) {
            speed = attackMotionTable[action - 67][frame];
        }
        if (facesLeft()) {
            speed = -speed;
        }
        // Table values are whole units per frame and are stored as 8.8 fixed point; for example,
        // 10 becomes 2560.
        velocityX = speed << 8;
    }

    private void selectIdleAnimation() {
        int input = this.moveInput;
        if (aimMode == 1) {
            playAnimation(238, -1);
            return;
        }
        if (Entity.isLeftInput(input)) {
            if (facesRight()) {
                playAnimation(119, -1);
                return;
            }
            if (facesLeft()) {
                playAnimation(118, -1);
                return;
            }
        } else if (Entity.isRightInput(input)) {
            if (facesRight()) {
                playAnimation(118, -1);
                return;
            }
            if (facesLeft()) {
                playAnimation(119, -1);
                return;
            }
        } else {
            if (isCarrying() && !cinematicMode) {
                playAnimation(40, -1);
                return;
            }
            playAnimation(0, -1);
        }
    }

    public final void setPowerMode(boolean enable) {
        // Power mode can only change once flag 1048576 is set, which a new game sets from progress
        // flag 128.
        if (!hasFlag(1048576)) {
            return;
        }
        // Requests that match the current state do nothing, so the music, messages and effects run
        // only on a real change.
        if (hasFlag(32) && enable || !hasFlag(32) && !enable) {
            return;
        }
        if (enable) {
            Game.changeTrack(-1, -2, false);
            setFlag(32);
            if (GameObject.partner != null) {
                GameObject.partner.addFlags(16);
            }
            if (hasFlag(524288)) {
                clearFlag(524288);
            }
            GameObject.world.sendMessage(5000, 0, this);
            setLook(savedLook);
            setEffect(260);
            Game.playSound(28);
        } else {
            Game.changeTrack(-3, -2, false);
            clearFlag(32);
            GameObject.world.sendMessage(5001, 0, this);
            if (GameObject.partner != null) {
                GameObject.partner.removeFlags(16);
            }
            // The look is saved on leaving power mode and restored on entering it.
            savedLook = getLook();
        }
        for (int index = 0; index < GameObject.objectCount; index++) {
            GameObject object;
            // Kind 11 objects with flag 1 are told to enter only when visible; kind 3 objects with
            // data[16] 5 always are. Every matching object is told to leave.
            if ((object = GameObject.objects[index]).kind == 11 && object.hasFlag(1) || object.kind == 3 && object.data[16] == 5) {
                if (enable) {
                    if (object.kind == 11 && object.hasFlag(1)) {
                        if (object.isVisible()) {
                            object.sendMessage(5009, 0, this);
                        }
                    } else {
                        object.sendMessage(5009, 0, this);
                    }
                } else {
                    object.sendMessage(5010, 0, this);
                }
            }
        }
    }

    final void updateSpecialCharges() {
        if (!cinematicMode && !Game.hasProgressFlag(65536)) {
            int collected = Game.collectedCount();
            if (Game.isModeEnabled(7)) {
                // Mode 7 counts every item in the table as collected.
                collected = ItemTable.items.length;
            }
            int earned;
            // One charge for every four collected items
            if ((earned = collected / 4) > chargesEarned) {
                int gained = earned - chargesEarned;
                chargesEarned += gained;
                specialCharges += gained;
            }
            return;
        }
        specialEnabled = false;
    }

    private boolean useSpecialCharge(boolean force) {
        // force bypasses only the specialReady check; enabling and a positive charge count are
        // still required.
        if (!GameObject.specialReady && !force || !specialEnabled || specialCharges <= 0) {
            return false;
        }
        specialCharges--;
        setState(1, 99);
        return true;
    }

    private static void unlockWeapon(int slot, int flags) {
        // The flags argument is ignored; both bits are always set.
        weaponFlags[slot] |= 3;
    }

    private static boolean hasWeaponFlag(int slot, int flag) {
        if ((weaponFlags[slot] & flag) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasAnyWeapon() {
        if (countWeapons() > 0) {
            return true;
        }
        return false;
    }

    private int countWeapons() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (hasWeaponFlag(slot, 3)) {
                count++;
            }
        }
        return count;
    }

    private void setHudMode(int mode) {
        vars[50] = mode;
    }

    private void selectNextWeapon() {
        if (!hasAnyWeapon()) {
            return;
        }
        selectedWeapon = nextWeapon(selectedWeapon, 0);
        Animation hud = this.weaponHud;
        hud.screenX = 30;
        hud.screenY = 63;
        this.weaponHud.setAnimation(10, 1);
    }

    public final void selectWeapon(int weapon, boolean requestSwitch) {
        if (hasWeaponFlag(weapon, 1)) {
            if (this.selectedWeapon == weapon) {
                requestSwitch = false;
            }
            this.selectedWeapon = weapon;
        }
        if (requestSwitch) {
            weaponSwitchRequested = true;
        }
    }

    private int nextWeapon(int from, int skip) {
        while (true) {
            int slot;
            // Skip slots that hold no weapon
            for (slot = (from + 1) % 4; !hasWeaponFlag(slot, 1); slot = (slot + 1) % 4) {}
            if (skip == 0) {
                return slot;
            }
            skip--;
            from = slot;
        }
    }

    private void drawWeaponHud() {
        SpriteSheet sheet = this.weaponHud.sheet;
        int frame = this.weaponHud.getFrame();
        int baseX = this.weaponHud.screenX;
        int baseY = this.weaponHud.screenY;
        int weaponCount = countWeapons();
        for (int part = 0; part < sheet.getPartCount(frame); part++) {
            int partId = sheet.getPartId(frame, part);
            int partX = sheet.getPartX(frame, part);
            int partY = sheet.getPartY(frame, part);
            if (partId == 34) {
                Graphics graphics = Game.graphics;
                sheet.drawFrame(graphics, 34 + this.selectedWeapon, baseX + partX - 5, baseY + partY - 14, 0, 0, 0);
            } else if (partId == 22 && weaponCount >= 2 || partId == 23 && weaponCount == 3 || partId == 24 && weaponCount == 3) {
                int slot = nextWeapon(this.selectedWeapon, partId - 22);
                Graphics graphics = Game.graphics;
                sheet.drawFrame(graphics, slot + 38, baseX + partX - 5, baseY + partY - 14, 0, 0, 0);
            }
        }
    }

    public final void paintWeaponHud() {
        if (cinematicMode) {
            return;
        }
        if (hudVisible && hasWeaponFlag(selectedWeapon, 2) && Game.hudDelay <= 0) {
            weaponHud.update(Game.frameDelta);
            if (hasWeaponFlag(selectedWeapon, 3)) {
                drawWeaponHud();
                // Flags 1 and 2 both set on the selected slot also play the effect each frame the
                // HUD is drawn.
                Game.playEffect(13, Game.audioMode == 1 ? 2 : 1, 0, 0);
                return;
            }
            drawWeaponHud();
        }
    }

    private void reset(int mode) {
        if (Game.hasProgressFlag(32768)) {
            cinematicMode = true;
        } else {
            cinematicMode = false;
        }
        if (cinematicMode) {
            targetingDisabled = true;
            inputLocked = true;
        } else {
            targetingDisabled = false;
            inputLocked = false;
        }
        stunned = false;
        // Demo mode only sets the state and returns; the rest of the reset, including health, is
        // skipped.
        if (Game.isDemoMode()) {
            setState(13, 240);
            return;
        }
        stopMotion();
        setState(1, 0);
        setFall(0);
        snapToGround();
        spawnX = posX;
        spawnY = posY;
        transitionFlag = false;
        if (headerPanel == null) {
            (headerPanel = new Animation()).setSheet(Game.sprites[18]);
            headerPanel.setAnimation(0, -1);
        }
        if (bubble == null) {
            bubble = new Animation();
        }
        primaryTarget = null;
        secondaryTarget = null;
        specialEnabled = false;
        setComboCount(0);
        // A mode of -1 starts a new game
        if (mode == -1) {
            hitCounter = 0;
            if (Game.hasProgressFlag(128)) {
                setFlag(1048576);
            }
            sessionCounter = 0;
            int slot = 0;
            // Progress bits 8 to 11 map in order to weapon slots 0 to 3.
            for (int bit = 8; bit <= 11; bit++) {
                if (Game.hasProgressFlag(1 << bit)) {
                    unlockWeapon(slot, 3);
                } else {
                    weaponFlags[slot] &= ~3;
                }
                slot++;
            }
            if (weaponHud == null) {
                weaponHud = new Animation();
                weaponHud.setSheet(Game.hudSprites[7]);
                Animation hud = weaponHud;
                hud.screenX = 30;
                hud.screenY = 63;
            }
            if (selectedWeapon != -1) {
                weaponHud.setAnimation(9, 1);
            }
            // Starting from -1 makes selectNextWeapon pick the first slot that has a weapon.
            selectedWeapon = -1;
            selectNextWeapon();
            if (Game.hasProgressFlag(4096)) {
                GameObject.enableFeature(2);
            } else {
                GameObject.disableFeature(2);
            }
            if (Game.hasProgressFlag(8192)) {
                GameObject.enableFeature(1024);
            } else {
                GameObject.disableFeature(1024);
            }
            Entity.snapCamera();
            // Starting at one charge already earned, so the first new charge needs eight collected
            // items.
            specialCharges = 1;
            chargesEarned = 1;
            updateSpecialCharges();
        }
        if (Game.difficulty == 1) {
            if (Game.isDemoMode()) {
                // Difficulty 1 uses 70 percent in demo mode and 50 percent otherwise; for example,
                // with no bonus, 448 becomes 313 or 224.
                setMaxHealth((448 + Game.healthBonus) * 70 / 100);
            } else {
                setMaxHealth((448 + Game.healthBonus) * 50 / 100);
            }
            setHealth(getMaxHealth());
        } else if (Game.difficulty == 2) {
            // Difficulty 2 sets health only on a new game, so other resets keep the current
            // health.
            if (mode == -1) {
                setMaxHealth((448 + Game.healthBonus) * 50 / 100);
                setHealth(getMaxHealth());
            }
        } else {
            setMaxHealth(448 + Game.healthBonus);
            setHealth(getMaxHealth());
        }
        Entity.camera.setFollowMode(3);
        Entity.camera.refresh();
        Entity.centerCamera(Entity.cameraX, Entity.cameraY);
        Entity.updateCamera();
        vars[48] = 64;
        setHudMode(2);
        aimMode = 0;
        setStance(0);
        setLockTarget(-1);
    }
}
