/**
 * Runs a per-tick state machine for a player actor, keyed on the inherited state field.
 * updateTargeting picks an overlapping type-11 actor as children[0] and walks it through grab,
 * attack and hold states. updateBossPhase does one-shot entry actions for states 241 to 255, and
 * updateBossMotion handles per-tick movement before clamping posZ into a band above Actor.baseZ2.
 * The static fields are shared by all instances: enemies and cachedValues are slot tables, and
 * current is the instance that removeEnemy and resetBaseLevel act on, so it must be assigned
 * before either is called.
 */
public final class Player2 extends Actor {
    static Player2 current;
    private int phaseTimer;
    /**
     * In states 251 and 252 a positive value makes updateBossPhase return before the attack spawn;
     * only the state-251 path sets it back to 0.
     */
    private int jumpTicks;
    /**
     * Set true in state 208, and in state 209 when state flag 64 is already set, which skips the
     * grab search.
     */
    private boolean attackDone;
    private boolean stateFlag;
    private boolean holdFlag;
    private boolean skipFlag;
    /**
     * In state 216 a value of 1 selects the wider 0x2800 range and message 2024; any other value
     * uses 0x1400 and message 2019.
     */
    int attackFrame;
    static boolean enabled = false;
    static boolean debugEnabled = false;
    /**
     * Five slots; removeEnemy nulls entries, and the boss code reads slots 0 and 1.
     */
    static Actor[] enemies = new Actor[5];
    /**
     * Five pairs: the even index holds the first value, with zero marking a free pair, and the odd
     * index holds the second; clearTrail and state 243 both step through it by two.
     */
    static int[] cachedValues = new int[10];

    // ══════════════════════════════════════════════════════════════════════
    //  SECTION: Targeting
    // ══════════════════════════════════════════════════════════════════════

    private void updateTargeting() {
        switch (state) {
            // Only the first held key in the order fire, right, left, jump takes effect on a tick.
            case 107:
                if (keyFire) {
                    maskFlags(0x100);
                } else if (keyRight) {
                    clearFlags();
                    playAnim(181, -1);
                } else if (keyLeft) {
                    setInactive();
                    playAnim(180, -1);
                } else if (keyJump) {
                    setState(109);
                }
                break;

            case 208:
                attackDone = true;
                // Once scrollX reaches 6400 it is pinned there and the velocity is set to (energy,
                // 0), so the scroll never passes that limit.
                if (scrollX >= 6400) {
                    scrollX = 6400;
                    setVelocity(energy, 0);
                }
                break;

            case 209:
                if (scrollX >= 6400) {
                    scrollX = 6400;
                    setVelocity(energy, 0);
                }

                if (!hasStateFlag(64)) {

                    // Searches only while slot 0 is empty. Among type-11 actors whose bounds
                    // overlap ours, one with state flag 1 wins over one without. Every flagged
                    // overlapping actor is claimed, but the last one found is kept: with A
                    // flagged, B unflagged and C flagged, A and C are both claimed and C becomes
                    // children[0].
                    if (children[0] == null) {
                        Actor c0 = null;
                        Actor c1 = null;
                        for (int i = 0; i < spawnCount; i++) {
                            if (spawnList[i].type == 11) {
                                Actor c = (Actor) spawnList[i];
                                if (intersects(bounds, c.bounds)) {
                                    if (c.hasStateFlag(1)) {
                                        c0 = c;
                                        c.markClaimed();
                                    } else {
                                        c1 = c;
                                    }
                                }
                            }
                        }

                        if (c0 != null) {
                            children[0] = c0;
                        } else if (c1 != null) {
                            children[0] = c1;
                        }

                        if (children[0] != null) {
                            children[0].sendMessage(5011, 0, this);
                        }
                    }

                    // Nothing changes until checkFlank or canSeePlayer is true; then we snap to
                    // the ground and go to 210 with a target or 212 without one.
                    boolean faceEnemy = checkFlank() || canSeePlayer();

                    if (faceEnemy) {
                        snapToGround();
                        if (children[0] == null) {
                            setState(212);
                        } else {
                            children[0].hasStateFlag(1);
                            setState(210);
                        }
                    }
                } else {
                    attackDone = true;
                }
                break;

            // These states are handled elsewhere, if at all; this method leaves them untouched.
            case 211:
            case 212:
            case 213:
            case 214:
            case 220:
                break;

            case 215:
                // Assumes children[0] is set. Fire starts the attack only when the target is
                // within 0x6400 vertically and not overlapping; otherwise getTableIndex(1, 14)
                // runs each tick.
                if (Math.abs(children[0].posY - posY) <= 0x6400 && !intersects(bounds, ((Actor) children[0]).bounds)) {

                    if (keyFire) {
                        setState(216);
                        break;
                    }
                } else {
                    getTableIndex(1, 14);
                }
                break;

            case 216: {
                // The first element of the returned array is the height compared with the target's
                // posY.
                int[] _ext = drawHitBox();

                if (attackFrame != 1) {
                    if (Math.abs(children[0].posY - _ext[0]) <= 0x1400) {
                        children[0].sendMessage(2019, -1, this);
                        setState(217);
                    }
                } else if (Math.abs(children[0].posY - _ext[0]) <= 0x2800) {
                    children[0].sendMessage(2024, -1, this);
                    setState(218);
                }
                break;
            }

            case 217:
                // While guardKey is released and the target is type 3 with bit 0x200000 returned
                // by maskFlags, a slot marker is placed at 40 + slot * 3, and the target is copied
                // into children[10].
                updateKey(guardKey, 2);
                if (!isKeyHeld(guardKey)) {

                    Entity saved = children[0];
                    if (children[0].type == 3 &&
                            (maskFlags(0x200000) == 0x200000)) {

                        markCenter(40 + Game.currentSlot() * 3);
                        Game.setSlotTimer(10);
                        Game.setSlotOwner(-1);
                        children[10] = children[0];
                    }
                    // Puts slot 0 back to what it held before the block, whatever the calls inside
                    // did to it.
                    children[0] = saved;
                }
                // (mode - 40) / 3 inverts the 40 + slot * 3 numbering used with markCenter; a mode
                // of 46 gives slot 2.
                if (children[10] != null &&
                        getTarget() != null &&
                        isSlotFree((getTarget().mode - 40) / 3)) {

                    clearMarkerLink();
                    Game.releaseSlot();
                }
                // After the animation ends and the marker is gone, getTableIndex(10, 219) runs;
                // 219 then waits on children[10].
                if (isFinished() && children[10] != null && getTarget() == null) {
                    getTableIndex(10, 219);
                }
                break;

            case 218:
                updateKey(keyStates, 1);
                if (phase == 11) {
                    Game.playSound(15);
                }

                // Message 2025 is sent only after the key is released and bit 0x80000 comes back
                // from maskFlags.
                if (!isKeyHeld(keyStates) && maskFlags(0x80000) == 0x80000 &&
                        children[0] != null) {
                    children[0].sendMessage(2025, -1, this);
                }
                break;

            case 219:
                // Moves to 220 once the held actor is within 0x3200 (12800) vertically.
                if (Math.abs(children[10].posY - posY) <= 0x3200) {
                    setState(220);
                }
                break;

            default:
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SECTION: Helpers
    // ══════════════════════════════════════════════════════════════════════

    public static boolean removeEnemy(Actor target) {
        // Every slot equal to target is cleared, so duplicates all go, and the result reports
        // whether any matched.
        boolean found = false;

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == target) {
                enemies[i] = null;
                found = true;
            }
        }

        // once every slot is empty, the base level is restored
        for (int i = 0; i < enemies.length && enemies[i] == null; i++) {
            // The loop stops at the first non-null slot, so it reaches the last index only when
            // all five are null; this runs even if target was not found, and it needs current set.
            if (i == enemies.length - 1) {
                current.baseY = current.tuning[54];
                Actor.baseLevel = current.baseY;
            }
        }
        return found;
    }

    public static void clearTrail(int id) {
        // Zeroes both entries of every pair whose first value equals id.
        for (int i = 0; i < cachedValues.length; i += 2) {
            if (cachedValues[i] == id) {
                cachedValues[i] = 0;
                cachedValues[i + 1] = 0;
            }
        }
    }

    /**
     * Zeroes the instance and the static copy together so they stay equal.
     */
    public static void resetBaseLevel() {
        current.baseY = 0;
        Actor.baseLevel = 0;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  SECTION: Boss / Stage Logic
    // ══════════════════════════════════════════════════════════════════════

    static int cameraX3;
    /**
     * Together with cameraX3, recomputed at the start of every updateBossMotion call as
     * (alertCount << 8) minus or plus 12288; an alertCount of 100 gives 13312 and 37888.
     */
    static int cameraY3;

    private void updateBossPhase() {
        switch (state) {
            case 241:
                // When the low 16 bits of flags equal 250, baseLevel loses half its value,
                // rounding up because the integer division truncates (7 becomes 4), and baseY is
                // set 256 below it.
                if ((flags & 0xFFFF) == 250) {
                    Actor.baseLevel -= Actor.baseLevel / 2;
                    baseY = Actor.baseLevel - 256;
                }
                playAnim(0, -1);
                return;

            case 243: {
                // Resets the counter that state 243 in updateBossMotion uses to step its points.
                tuning[55] = 0;
                Actor enemy = enemies[0] != null ? enemies[0] : enemies[1];
                // When exactly one of the first two enemy slots is filled, the spawn starts from
                // that enemy with variant 4; with both or neither filled it starts from null with
                // variant 5.
                if ((enemies[0] != null && enemies[1] != null) || (enemies[0] == null && enemies[1] == null)) {
                    children[5] = spawnFrom(null, 4, 31, 5, false);
                } else {
                    children[5] = spawnFrom(enemy, 4, 31, 4, false);
                }
                Game.playSound(28);
                return;
            }

            case 251:
            case 252:
                // Child 7 goes to 241 unless enabled or debugEnabled is set, in which case it
                // takes the state stored in the low 16 bits of flags.
                if (!debugEnabled && !enabled) {
                    setChildState(7, 241);
                } else {
                    setChildState(7, flags & 0xFFFF);
                }
                if (jumpTicks > 0) {
                    return;
                }
                resetAttackTimer();
                Game.playSound(29);
                if (state == 252) {
                    // The parity of random(0, 10) picks between two variants: 26 or 27 in state
                    // 252, 24 or 25 in state 251.
                    spawnFrom((Actor) playerRef, 4, 15, (Game.random(0, 10) % 2 != 0) ? 26 : 27, false);
                    return;
                }
                jumpTicks = 0;
                spawnFrom((Actor) playerRef, 4, 15, (Game.random(0, 10) % 2 != 0) ? 24 : 25, false);
                return;

            case 253:
                // The spawn and sound happen only while children[9] is empty, so re-entering 253
                // or 254 does not replace a running child.
                if (children[9] == null) {
                    children[9] = spawnAt(150, 31, 9);
                    children[9].setAttribute(12);
                    ((Actor) children[9]).runDeathAction(9);
                    Game.playSound(25);
                    return;
                }
                break;

            case 254:
                if (children[9] == null) {
                    children[9] = spawnAt(150, 31, 10);
                    children[9].setAttribute(12);
                    ((Actor) children[9]).runDeathAction(10);
                    Game.playSound(25);
                }
                break;

            case 255:
                playAnim(0, -1);
                return;

            default:
                break;
        }
    }

    private void updateBossMotion() {
        cameraX3 = (Actor.alertCount << 8) - 12288;
        cameraY3 = (Actor.alertCount << 8) + 12288;
        switch (state) {
            case 240:
                posZ = 5120;
                this.posY = Actor.alertCount << 8;
                // falls through into the shared setup of 242
            case 242:
                // baseZ2 is computed before baseLevel is reassigned, so it uses the previous base
                // level. The state then settles into 241.
                this.altitude = 0;
                Actor.baseZ2 = posZ + Actor.baseLevel;
                baseY = tuning[54];
                Actor.baseLevel = baseY;
                initHitBox(448);
                setDeltaX(getMaxEnergy());
                // Requires children[6] to exist.
                gameEnergy = children[6].stats[13];
                setState(241);
                break;

            case 241: {
                // Motion is zeroed every tick, so a move lasts only while its key is held.
                this.scrollX = 0;
                this.deltaX = 0;
                if (children[7] == null) {
                    children[7] = spawnFrom(this, 5, 33, 2, false);
                    children[7].setAttribute(12);
                    children[7].setStateFlag(1 << 19);
                }
                if (children[8] == null) {
                    children[8] = spawnFrom(this, 5, 33, 3, false);
                    children[8].setAttribute(12);
                    children[8].setStateFlag(1 << 19);
                }
                // Input is read only when enabled is false, and only the first matching key
                // counts. The walk-left and dash-left keys raise posZ by tuning[53] >> 2, back and
                // run-left lower it, and run-right also lowers it; with tuning[53] = 512 that step
                // is 128. When debugEnabled is set and activeEnemyRef is in state 3, the leftward
                // and depth-only moves are blocked, but the rightward ones are not.
                if (!enabled) {
                    if (Entity.keyWalkLeft) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            deltaX = -tuning[53];
                            posZ += tuning[53] >> 2;
                            children[8].playAnim(4, -1);
                            playAnim(1, -1);
                            if (children[9] != null && !Game.isSoundPlaying(30)) {
                                Game.playSound(30);
                            }
                        }
                    } else if (Entity.keyDashLeft) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            posZ += tuning[53] >> 2;
                        }
                    } else if (Entity.keyWalkRight) {
                        this.deltaX = tuning[53];
                        posZ += tuning[53] >> 2;
                        children[8].playAnim(5, -1);
                        playAnim(2, -1);
                        if (children[9] != null && !Game.isSoundPlaying(30)) {
                            Game.playSound(30);
                        }
                    } else if (Entity.keyCrouch) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            this.deltaX = -tuning[53];
                            children[8].playAnim(4, -1);
                            playAnim(1, -1);
                            if (children[9] != null && !Game.isSoundPlaying(30)) {
                                Game.playSound(30);
                            }
                        }
                    } else if (keyFire) {
                        if (!debugEnabled) {
                            setState(243);
                        }
                    } else if (Entity.keyDashRight) {
                        this.deltaX = tuning[53];
                        children[8].playAnim(5, -1);
                        playAnim(2, -1);
                        if (children[9] != null && !Game.isSoundPlaying(30)) {
                            Game.playSound(30);
                        }
                    } else if (Entity.keyBack) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            this.deltaX = -tuning[53];
                            posZ -= tuning[53] >> 2;
                            children[8].playAnim(4, -1);
                            playAnim(1, -1);
                            if (children[9] != null && !Game.isSoundPlaying(30)) {
                                Game.playSound(30);
                            }
                        }
                    } else if (Entity.keyRunLeft) {
                        if (!debugEnabled || Actor.activeEnemyRef.state != 3) {
                            posZ -= tuning[53] >> 2;
                        }
                    } else if (Entity.keyRunRight) {
                        this.deltaX = tuning[53];
                        posZ -= tuning[53] >> 2;
                        children[8].playAnim(5, -1);
                        playAnim(2, -1);
                        if (children[9] != null && !Game.isSoundPlaying(30)) {
                            Game.playSound(30);
                        }
                    } else if (Entity.keyGuard) {
                        // Only with debugEnabled, and only when activeEnemyRef is within 10240 on
                        // posY and 512 on posZ. The side decides 2057 or 2058, with neither sent
                        // when posY is equal, and 2003 always goes to the enemy.
                        if (debugEnabled && Math.abs(Actor.activeEnemyRef.posY - current.posY) < 10240 && Math.abs(Actor.activeEnemyRef.posZ - current.posZ) < 512) {
                            if (Actor.activeEnemyRef.posY < current.posY) {
                                current.sendMessage(2057, -1, this);
                            }
                            if (Actor.activeEnemyRef.posY > current.posY) {
                                current.sendMessage(2058, -1, this);
                            }
                            Actor.activeEnemyRef.sendMessage(2003, -1, this);
                        }
                    } else {
                        // With no key held, both bodies show their idle animation.
                        children[8].playAnim(3, -1);
                        playAnim(0, -1);
                    }
                }
                break;
            }

            case 243:
                children[5].updateKey(Entity.keyStates, 1);
                // A point is recorded only when keyStates[0] and keyStates[2] differ. The offset
                // is subtracted from posY when keyStates[0] is ahead of it and added otherwise.
                if (Entity.keyStates[0] - Entity.keyStates[2] != 0) {
                    int _tx = this.posY;
                    if (Entity.keyStates[0] > this.posY) {
                        _tx -= Entity.keyStates[0] - Entity.keyStates[2];
                    } else {
                        _tx += Entity.keyStates[0] - Entity.keyStates[2];
                    }
                    int _ty = posZ + (children[6].stats[9] << 8);
                    // Each recorded point steps down by tuning[55] * (stats[10] << 8), or half
                    // that when children[5] is in mode 5. With posZ 1000, stats[9] 10, stats[10] 2
                    // and tuning[55] 3, _ty is 2024, or 2792 in mode 5.
                    _ty = children[5].mode == 5 ? _ty - ((tuning[55] * (children[6].stats[10] << 8)) / 2) : _ty - (tuning[55] * (children[6].stats[10] << 8));
                    // Writes the same point into every pair whose first entry is zero, not only
                    // the first one.
                    for (int i2 = 0; i2 < cachedValues.length; i2 += 2) {
                        if (i2 % 2 == 0 && cachedValues[i2] == 0) {
                            cachedValues[i2] = _tx;
                            cachedValues[i2 + 1] = _ty;
                        }
                    }
                    tuning[55] = tuning[55] + 1;
                }
                if (children[5].isFinished()) {
                    // Returns to the state stored in the low 16 bits of flags.
                    setState(flags & 0xFFFF);
                }
                break;

            case 251:
            case 252:
                // The queues are cleared on every tick spent in these states.
                clearQueues();
                break;

            case 253:
                if (children[9].isFinished()) {
                    setState(flags & 0xFFFF);
                }
                break;

            case 254:
                if (children[9].isFinished()) {
                    setState(flags & 0xFFFF);
                }
                break;

            case 255:
                // Leaving this state when enabled is cleared restores the base level, and the
                // return also skips the clamps at the end of the method.
                if (!enabled) {
                    clearMarkerLink();
                    setState(241);
                    baseY = tuning[54];
                    Actor.baseLevel = baseY;
                    return;
                }
                // Waits until enemies[0] and its children[1] exist and that child has finished.
                if (enemies[0] == null || enemies[0].children[1] == null) {
                    return;
                }
                if (enemies[0].children[1].isFinished()) {
                    Actor.bossActor.baseY = current.baseY - tuning[54];
                    boolean kord = false;
                    // The marker direction and the key that counts depend on which side enemies[0]
                    // is on.
                    if (enemies[0].centerX < centerX) {
                        kord = Entity.keyLeft;
                        showMarker(30720, 30720, 5);
                    } else {
                        kord = Entity.keyRight;
                        showMarker(30720, 30720, 3);
                    }
                    Actor.marker.setAttribute(4);
                    // With the key held, deltaX is 768 when the enemy has the smaller centerX and
                    // -768 otherwise, and it drops to 0 at a clamp edge. The enemy stops within
                    // 10240 on posY and otherwise copies deltaX. The break skips the drift below.
                    if (kord) {
                        if (enemies[0].centerX < centerX) {
                            deltaX = 768;
                        } else {
                            deltaX = -768;
                        }
                        if (((clampRight(this) || clampRight(enemies[0])) && deltaX >= 0) || ((clampLeft(this) || clampLeft(enemies[0])) && deltaX <= 0)) {
                            deltaX = 0;
                        }
                        if (Math.abs(enemies[0].posY - this.posY) < 10240) {
                            enemies[0].deltaX = 0;
                        } else {
                            enemies[0].deltaX = deltaX;
                        }
                        Game.playSound(30);
                        if (!Game.isSoundPlaying(30)) {
                            Game.playSound(30);
                        }
                        break;
                    } else if (enemies[0].centerX < centerX) {
                        deltaX = -128;
                    } else {
                        deltaX = 128;
                    }
                    if (((clampRight(this) || clampRight(enemies[0])) && deltaX >= 0) || ((clampLeft(this) || clampLeft(enemies[0])) && deltaX <= 0)) {
                        deltaX = 0;
                    }
                    enemies[0].deltaX = deltaX;
                }
                break;

            default:
                break;
        }
        // Every path that breaks rather than returns clamps posZ into [baseZ2 + 4352, baseZ2 +
        // 6400]; with baseZ2 at 1000, a posZ of 8000 becomes 7400.
        clampLeft(this);
        clampRight(this);
        updatePaletteFade();
        updatePrioritySprite();
        avoidTarget(this);
        if (posZ - Actor.baseZ2 > 6400) {
            posZ = Actor.baseZ2 + 6400;
        }
        if (posZ - Actor.baseZ2 < 4352) {
            posZ = Actor.baseZ2 + 4352;
        }
    }

}
