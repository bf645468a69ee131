public final class Arena extends Actor implements ItemConstants {

    static Arena instance;
    private Actor leftNeighbor;
    static Animation headerPanel;
    static Animation bubble;
    private int headTile;
    private int groundTile;
    private int stateCounter;
    private int stateValue;
    private int attackPhase;
    private int guardPhase;
    private int cooldown;
    private boolean ducking;
    private boolean crouching;
    private boolean falling;
    Animation animator;
    int mode;
    int attackCooldown;
    int shotsLeft;
    int fallTimer;
    boolean armed;
    static boolean debugOverlay = false;
    static boolean opponentFrozen = false;
    static Actor[] fighters = new Actor[5];

    /**
     * Dispatches an actor event; event 4 enters the action of the current stage.
     */
    public final void handleEvent(int event, int arg, int extra) {
        switch (event) {
            // Event 0 sets guardPhase from groundTile after updateFrame, so the order of these
            // calls matters if updateFrame changes groundTile.
            case 0:
                clearAll();
                initVisuals();
                updateFrame();
                guardPhase = groundTile;
                resetInputs();
                loadAssets();
                Actor.pool.setState(0);
                return;

            // Events -1 and -2 both start a level, except while paused, when each switches to
            // stage 13 with its own action id.
            case -1:
                if (Game.isPaused()) {
                    switchState(13, 240);
                    return;
                }
                initLevel(event);
                return;

            case -2:
                if (Game.isPaused()) {
                    switchState(13, 242);
                    return;
                }
                initLevel(event);
                return;

            case 1:
                // Event 1 advances the shared header and bubble animations; the bubble case
                // returns early, which is harmless because nothing follows it.
                if (actionId == 2) {
                    Arena.headerPanel.play(Game.tick);
                }
                if (actionId == 5 && hasActFlag(4096)) {
                    Arena.bubble.play(Game.tick);
                    return;
                }
                break;

            case 2: {
                if (stage == 12) {
                    this.posX = this.posX;
                    this.posY = this.posY;
                }
                if (Game.isPaused()) {
                    setHealth(readHealth());
                }
                // The shared header panel follows this actor: it takes the low two bits of dirBits
                // as facing and is moved to the actor's position before update.
                if (actionId == 2) {
                    Arena.headerPanel.facing = dirBits & 0x3;
                    Animation headerAnim = Arena.headerPanel;
                    int localX = this.posX;
                    int localY = this.posY;
                    int x = localX;
                    Animation unit = headerAnim;
                    headerAnim.posX = x;
                    unit.posY = localY;
                    Arena.headerPanel.update();
                }
                // The projectile trail is drawn only for the listed action ids and only while
                // action flag 8 is set; a new projectile action must be added to this list to get
                // a trail.
                if (hasActFlag(8) && (actionId == 0x89 || actionId == 0x51 || actionId == 0x4e
                        || actionId == 0xe5 || actionId == 0x56 || actionId == 0x53 || actionId == 0x55)) {
                    drawProjectileTrail();
                }
                // Attribute 2 pushes stats 2..5 to the game each frame; action 58 below sets this
                // attribute after filling stats 4 and 5.
                if (hasAttribute(2)) {
                    GameSprite sprite = this;
                    Game.applyStats(stats[2], sprite.stats[3], sprite.stats[4], sprite.stats[5]);
                }
                if (hasAttribute(4)) {
                    flushViewport();
                }
                // The first two polls are made only for their side effects here; the same flags
                // are polled again after drawing, where they clear pendingJump.
                pollFlag(16777216);
                pollFlag(33554432);
                // Stance is turned off before drawing and turned back on after it when flag
                // 1048576 is set, so the sprite is drawn in the unstanced pose; keep both calls
                // paired.
                if (pollFlag(1048576)) {
                    setStance(false);
                }
                // With action flag 32 set the actor is not drawn at all in this event.
                if (!hasActFlag(32)) {
                    if (actionId == 97) {
                        Arena self = this;
                        // Variant 201 in action 97 is drawn at an x taken from the frame base
                        // rather than at posX; every other case uses the actor's own position.
                        if (this.variant == 201) {
                            drawAt(GameSprite.disableFlag(Actor.frameBaseX(frame)), this.posY);
                        } else {
                            drawAt(this.posX, this.posY);
                        }
                    } else {
                        drawAt(this.posX, this.posY);
                    }
                }
                int hp;
                // Only game modes 3 and 6 copy the pending value onto the actor; it is then reset
                // to -1 further down in every case.
                if (((hp = readPendingValue()) > 0 || hp != 100) && (Game.gameMode == 3 || Game.gameMode == 6)) {
                    Arena self = this;
                    this.pendingValue = hp;
                }
                // While paused the actor sends a command in place of hiding its frame; variant 2
                // differs from variant 1 only in the last argument, and any unlisted variant
                // behaves like variant 0.
                if (Game.isPaused()) {
                    Arena self = this;
                    switch (this.variant) {
                        case 0:
                            Game.sendCommand(0, 0x4e, this.posX, this.posY, 0);
                            break;
                        case 1:
                            Game.sendCommand(1, 0x4e, this.posX, this.posY, 0);
                            break;
                        case 2:
                            Game.sendCommand(1, 0x4e, this.posX, this.posY, 1);
                            break;
                        default:
                            Game.sendCommand(0, 0x4e, this.posX, this.posY, 0);
                            break;
                    }
                } else {
                    hideFrame();
                }
                // Resetting pendingValue to -1 after drawing means the value copied above lives
                // for a single draw event only.
                Arena self = this;
                this.pendingValue = -1;
                // Pairs with the setStance(false) before drawing; removing one side leaves the
                // stance switched for the rest of the frame.
                if (pollFlag(1048576)) {
                    setStance(true);
                }
                // Each of these two flags also clears 1048576, so the stance flag does not survive
                // into the next frame once either is consumed.
                if (pollFlag(16777216)) {
                    Arena other = this;
                    pendingJump = 0;
                    clearFlags(16777216);
                    clearFlags(1048576);
                }
                if (pollFlag(33554432)) {
                    Arena other = this;
                    pendingJump = 0;
                    clearFlags(33554432);
                    clearFlags(1048576);
                }
                // Flag 524288 cancels a pending jump but, unlike the two above, leaves the stance
                // flag set.
                if (pollFlag(524288)) {
                    Arena other = this;
                    pendingJump = 0;
                }
                if (stats[48] < 64 && stage != 14 && !Game.isPaused()) {
                    int barX = this.posX - 16;
                    // The bar sits 63 units above the actor's position and starts 16 to the left,
                    // so the 32-wide frame is centred on posX.
                    int barY = this.posY - 60 - 3;
                    // The bar width scales stats[48] from 0..64 onto 0..30 pixels with integer
                    // division, so 32 gives 15 and 2 gives 0 before the clamp below.
                    int barW = 30 * stats[48] / 64;
                    // A small but nonzero value would round down to zero width; forcing one pixel
                    // keeps any remaining health visible, while exactly 0 stays empty.
                    if (stats[48] > 0 && barW == 0) {
                        barW = 1;
                    }
                    // The black 32x6 frame is filled first and the red bar is drawn inset by one
                    // pixel on top of it, so this order must stay or the frame would cover the
                    // bar.
                    Game.canvasGraphics.setColor(0);
                    Game.fillRect(Game.canvasGraphics, barX, barY, 32, 6);
                    Game.canvasGraphics.setColor(0xff0000);
                    Game.fillRect(Game.canvasGraphics, barX + 1, barY + 1, barW, 4);
                }
                // The bubble is updated only in action 5 with action flag 4096, matching the play
                // call in event 1; the early return skips nothing else because this is the last
                // step.
                if (actionId == 5 && hasActFlag(4096)) {
                    Arena.bubble.facing = dirBits & 0x3;
                    Animation bubbleAnim = Arena.bubble;
                    int localX = this.posX;
                    int localY = this.posY;
                    int x = localX;
                    Animation unit = bubbleAnim;
                    bubbleAnim.posX = x;
                    unit.posY = localY;
                    Arena.bubble.update();
                    return;
                }
                break;
            }

            case 3:
                transitionState(arg, extra);
                return;

            // Event 4 enters the action chosen for the current stage; arg 2 first applies the move
            // speed with a vertical value of 1024 before the stage switch runs.
            case 4: {
                switch (arg) {
                    case 2:
                        this.setVelocity(this.moveSpeed, 1024);
                        break;
                }
                switch (this.stage) {
                    case 1: {
                        Arena actor = this;
                        actor.removeAttribute(8);
                        // Attribute 16777216 mirrors flag 32768 on entering stage 1; when the flag
                        // is clear stats[49] is also reset to 0.
                        if (!actor.hasFlag(32768)) {
                            actor.removeAttribute(16777216);
                            actor.stats[49] = 0;
                        } else {
                            actor.addAttribute(16777216);
                        }
                        actor.addFlags(2097152);
                        // Action flags 16 or 4096 force action 5 on entry unless the actor is
                        // already in 5 or 101; the break leaves the action switch without running
                        // the chosen action.
                        if (actor.actionId != 5 && actor.actionId != 101
                                && (actor.hasActFlag(16) || actor.hasActFlag(4096))) {
                            actor.changeState(5);
                            break;
                        }
                        // Flag 128 forces action 6 unless the actor is in 6, 7, 8 or 101; this
                        // check comes after the action-5 check, so action 5 wins when both apply.
                        if (actor.hasFlag(128) && actor.actionId != 6 && actor.actionId != 7 && actor.actionId != 8
                                && actor.actionId != 101) {
                            actor.changeState(6);
                            break;
                        }
                        switch (actor.actionId) {
                            case 0: {
                                actor.clearState();
                                actor.chooseAnimation();
                            }
                            break;
                            case 1:
                            case 2: {
                                actor.removeAttribute(67108864);
                                if (actor.actionId == 1) {
                                    actor.stats[28] = 0;
                                }
                                if (GameSprite.moveRight) {
                                    actor.faceRight();
                                } else if (GameSprite.moveLeft) {
                                    actor.faceLeft();
                                }
                                // Action 1 uses animation 1 with impulse 0x700, action 2 uses
                                // animation 3 with 0x8d0; attribute 8192 lowers action 1 to 0x300.
                                int animId = 1;
                                int impulseX = 0x700;
                                if (actor.actionId == 2) {
                                    impulseX = 0x8d0;
                                    animId = 3;
                                }
                                if (actor.actionId == 1 && actor.hasAttribute(8192)) {
                                    impulseX = 0x300;
                                }
                                // Velocity is zeroed before the animation and impulse are set, so
                                // no earlier motion carries into the new move.
                                actor.setVelocity(0, 0);
                                actor.setAnimId(animId);
                                actor.setImpulse(impulseX, 0);
                            }
                            break;
                            case 3: {
                                actor.setAnimId(206);
                                actor.setImpulse(1024, 0);
                                actor.stats[28] = 0;
                            }
                            break;
                            case 4: {
                                actor.setAnimId(228);
                                actor.setImpulse(1024, 0);
                                actor.stats[28] = 0;
                            }
                            break;
                            case 5: {
                                actor.restoreStats();
                                // The actor faces away from the ground slope: a left slope turns
                                // it left, anything else turns it right.
                                if (Actor.isLeftSlope(actor.groundTile)) {
                                    actor.faceLeft();
                                } else {
                                    actor.faceRight();
                                }
                                actor.setVelocity(0, 0);
                                // Without action flag 16 the animation changes only when flag 4096
                                // is set; with neither flag the previous animation is kept while
                                // the impulse is still applied.
                                if (!actor.hasActFlag(16)) {
                                    if (actor.hasActFlag(4096)) {
                                        Animation bubbleAnim;
                                        // The bubble is moved to level table entry 10 and reset to
                                        // animation 41 only when it is on another level, so a
                                        // running bubble is not restarted.
                                        if ((bubbleAnim = Arena.bubble).currentLevel != Game.levelTable[10]) {
                                            Arena.bubble.setLevel(Game.levelTable[10]);
                                            Arena.bubble.setAnim(41, -1);
                                        }
                                        actor.setAnimId(323);
                                    }
                                } else {
                                    actor.setAnimId(323);
                                }
                                actor.setImpulse(0x700, 0);
                            }
                            break;
                            case 6: {
                                actor.setLookAt(0);
                                int tile;
                                // The tile one unit (256) below coords[3] is preferred; if it is
                                // not flat, the tile at coords[3] itself is used for the slope
                                // checks.
                                if (!Actor.isFlatTile(tile = Actor.tileAt(actor.worldX, actor.coords[3] + 256))) {
                                    tile = Actor.tileAt(actor.worldX, actor.coords[3]);
                                }
                                // Animation 120 is used when facing into the slope and 121
                                // otherwise.
                                if (Actor.isLeftSlope(tile) && actor.isFacingRight()
                                        || Actor.isRightSlope(tile) && actor.isFacingLeft()) {
                                    actor.setAnimId(120);
                                } else {
                                    actor.setAnimId(121);
                                }
                                // The horizontal offset depends on slope and facing: a left slope
                                // gives -1536 facing right or -256 facing left, any other tile
                                // gives 256 facing right or 1536 facing left.
                                if (Actor.isLeftSlope(tile)) {
                                    if (actor.isFacingRight()) {
                                        actor.setOffset(-1536, 0);
                                    } else {
                                        actor.setOffset(-256, 0);
                                    }
                                } else if (actor.isFacingRight()) {
                                    actor.setOffset(256, 0);
                                } else {
                                    actor.setOffset(1536, 0);
                                }
                            }
                            break;
                            case 7: {
                                actor.idleTurn();
                            }
                            break;
                            case 8: {
                                actor.clearState();
                                actor.playAnim(184, 6);
                            }
                            break;
                            case 9: {
                                if (actor.currentAction() == 2) {
                                    actor.startAction(184, 1, 2);
                                } else {
                                    actor.startAction(184, 1, 1);
                                }
                            }
                            break;
                            case 10: {
                                actor.clearState();
                                actor.setImpulse(2304, 0);
                                actor.clearTargets();
                                actor.startAction(133, 1, 18);
                            }
                            break;
                            case 11: {
                                if (actor.currentAction() == 221) {
                                    actor.snapTo(actor.coords[3]);
                                }
                                actor.playAnim(32, 0);
                                actor.clearState();
                                actor.resetCooldown();
                            }
                            break;
                            case 12: {
                                actor.clearState();
                                // With more than five frames played the actor plays animation 2;
                                // otherwise it falls straight back to action 0.
                                if (actor.frameCount > 5) {
                                    actor.playAnim(2, 0);
                                } else {
                                    actor.changeState(0);
                                }
                            }
                            break;
                            case 13: {
                                actor.stats[28] = 0;
                                actor.setVelocity(0, 0);
                                actor.playAnim(21, 1);
                                actor.setImpulse(1792, 0);
                                Game.playSound(16);
                            }
                            break;
                            case 14: {
                                actor.setOffsetY(-256, 0);
                                actor.playAnim(4, 0);
                            }
                            break;
                            case 15: {
                                actor.removeAttribute(8);
                                actor.clearState();
                                if (actor.hasAttribute(33554432)) {
                                    actor.switchState(8, 198);
                                } else if (actor.hasAttribute(128)) {
                                    actor.playAnim(16, 19);
                                } else {
                                    actor.playAnim(16, 0);
                                }
                            }
                            break;
                            case 16: {
                                actor.clearState();
                                actor.playAnim(127, 0);
                            }
                            break;
                            case 17: {
                                actor.addAttribute(2048);
                                actor.setCommand(103);
                                Game.playSound(15);
                            }
                            break;
                            case 18: {
                                if (actor.speedX < 0) {
                                    actor.faceLeft();
                                } else {
                                    actor.faceRight();
                                }
                                actor.setVelocity(0, 0);
                                actor.setCommand(22);
                                actor.setImpulse(1792, 0);
                                Game.playSound(16);
                            }
                            break;
                            case 19: {
                                actor.clearState();
                                actor.setAnimId(12);
                            }
                            break;
                            case 20:
                            case 21:
                            case 22: {
                                // Turn input is checked before move input, so a turn wins when
                                // both are held.
                                if (GameSprite.turnRight) {
                                    actor.faceRight();
                                } else if (GameSprite.turnLeft) {
                                    actor.faceLeft();
                                } else if (GameSprite.moveRight) {
                                    actor.faceRight();
                                } else if (GameSprite.moveLeft) {
                                    actor.faceLeft();
                                }
                                actor.clearState();
                                // Actions 21 and 22 launch with impulse 1792 and command 21;
                                // action 20 only steps with 768 and animation 19.
                                if (actor.actionId == 22 || actor.actionId == 21) {
                                    actor.setImpulse(1792, 0);
                                    actor.setCommand(21);
                                    Game.playSound(16);
                                } else {
                                    actor.setImpulse(768, 0);
                                    actor.setAnimId(19);
                                }
                            }
                            break;
                            case 23: {
                                actor.playAnim(10, 19);
                            }
                            break;
                            case 24: {
                                // A height offset of exactly 160 sets the shared instance's timer
                                // to 200 before the animation starts.
                                if (actor.getHeightOffset() == 160) {
                                    Arena.instance.setTimerValue(200);
                                }
                                actor.clearState();
                                actor.playAnim(13, 0);
                            }
                            break;
                            case 25: {
                                actor.clearState();
                                actor.playAnim(237, 0);
                                actor.attackCooldown = 1;
                            }
                            break;
                            case 26: {
                                actor.clearState();
                                actor.playAnim(241, 0);
                            }
                            break;
                            case 37: {
                                if (GameSprite.jumpRight) {
                                    actor.faceRight();
                                } else if (GameSprite.jumpLeft) {
                                    actor.faceLeft();
                                }
                                // Attribute 1024 toggles on every entry to action 37, so the move
                                // alternates between animations 97 and 100 on repeated use.
                                if (actor.hasAttribute(1024)) {
                                    actor.removeAttribute(1024);
                                } else {
                                    actor.addAttribute(1024);
                                }
                                actor.clearState();
                                actor.startAction(actor.hasAttribute(1024) ? 100 : 97, 2, 38);
                            }
                            break;
                            case 41: {
                                actor.clearState();
                                actor.startAction(14, 2, 32);
                            }
                            break;
                            case 42:
                            case 43: {
                                if (GameSprite.jumpRight) {
                                    actor.faceRight();
                                } else if (GameSprite.jumpLeft) {
                                    actor.faceLeft();
                                }
                                actor.clearState();
                                if (actor.actionId == 43) {
                                    actor.startAction(14, 2, 36);
                                } else {
                                    actor.startAction(14, 2, 33);
                                }
                            }
                            break;
                            case 51: {
                                actor.startAction(112, 8, 198);
                                Game.playSound(43);
                            }
                            break;
                            case 65: {
                                actor.playAnim(52, 19);
                            }
                            break;
                            case 66: {
                                actor.playAnim(229, 0);
                            }
                            break;
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 75: {
                                actor.ducking = false;
                                actor.clearState();
                                actor.removeAttribute(1);
                                if (actor.actionId == 75) {
                                    Game.playSound(34);
                                    // Action 75 takes its animation id from props[13] of the main
                                    // sprite, not from a constant.
                                    actor.playAnim(GameSprite.mainSprite.props[13], 0);
                                } else if (actor.actionId == 70) {
                                    actor.playAnim(48, 0);
                                } else if (actor.actionId == 71) {
                                    actor.playAnim(204, 0);
                                } else if (actor.actionId == 72) {
                                    Game.playSound(15);
                                    actor.playAnim(258, 0);
                                } else {
                                    // Actions 67, 68 and 69 map to animations 45, 46 and 47 by
                                    // offset from 67; only these three also update the facing
                                    // offset.
                                    actor.playAnim(45 + actor.actionId - 67, 0);
                                    actor.updateFacingOffset();
                                }
                            }
                            break;
                            case 73: {
                                actor.clearState();
                                Arena self = actor;
                                // stats[50] counts remaining hits: at 1 or below the counter is
                                // set to 2, otherwise to one less than the current count.
                                int hits = actor.stats[50];
                                int dist = 0;
                                // With no first target the distance stays 0, which falls into the
                                // last branch and plays the default animation.
                                if (actor.targets[0] != null) {
                                    dist = Game.distance(actor.targets[0].worldX - actor.worldX,
                                            actor.targets[0].worldY - actor.worldY);
                                }
                                if (hits <= 1) {
                                    // Facing left and facing right use different distance bands,
                                    // so the same distance can choose different animations
                                    // depending on direction; for example 60 plays 219 facing
                                    // right but the default facing left.
                                    if (actor.isFacingLeft()) {
                                        if (dist > 16 && dist < 48) {
                                            actor.playAnim(219, 0);
                                        } else if (dist >= 48 && dist <= 74) {
                                            actor.playAnim(219, 0);
                                        } else if (dist >= 181 && dist < 208) {
                                            actor.playAnim(223, 0);
                                        } else if (dist >= 208 && dist < 240) {
                                            actor.playAnim(222, 0);
                                        } else {
                                            actor.playAnim(217, 0);
                                        }
                                    } else if (dist >= 54 && dist < 80) {
                                        actor.playAnim(219, 0);
                                    } else if (dist >= 80 && dist < 112) {
                                        actor.playAnim(219, 0);
                                    } else if (dist >= 144 && dist < 176) {
                                        actor.playAnim(222, 0);
                                    } else if (dist >= 176 && dist <= 202) {
                                        actor.playAnim(223, 0);
                                    } else {
                                        actor.playAnim(217, 0);
                                    }
                                    actor.setCounterValue(2);
                                } else {
                                    // This branch mirrors the one above with animation ids one
                                    // lower in each band, used when more than one hit remains.
                                    if (actor.isFacingLeft()) {
                                        if (dist > 16 && dist < 48) {
                                            actor.playAnim(218, 0);
                                        } else if (dist >= 48 && dist <= 74) {
                                            actor.playAnim(218, 0);
                                        } else if (dist >= 181 && dist < 208) {
                                            actor.playAnim(221, 0);
                                        } else if (dist >= 208 && dist < 240) {
                                            actor.playAnim(220, 0);
                                        } else {
                                            actor.playAnim(216, 0);
                                        }
                                    } else if (dist >= 54 && dist < 80) {
                                        actor.playAnim(218, 0);
                                    } else if (dist >= 80 && dist < 112) {
                                        actor.playAnim(218, 0);
                                    } else if (dist >= 144 && dist < 176) {
                                        actor.playAnim(220, 0);
                                    } else if (dist >= 176 && dist <= 202) {
                                        actor.playAnim(221, 0);
                                    } else {
                                        actor.playAnim(216, 0);
                                    }
                                    actor.setCounterValue(hits - 1);
                                }
                                Game.playSound(23);
                            }
                            break;
                            case 74: {
                                actor.clearState();
                                actor.playAnim(240, 0);
                                Game.playSound(23);
                            }
                            break;
                            case 77: {
                                actor.clearState();
                                actor.playAnim(153, 78);
                            }
                            break;
                            case 78: {
                                actor.setAnimId(158);
                                actor.resetStats();
                            }
                            break;
                            case 79: {
                                actor.setAttackAnim(79, 0);
                            }
                            break;
                            case 80: {
                                actor.clearState();
                                actor.playAnim(134, 81);
                            }
                            break;
                            case 81: {
                                actor.setAnimId(143);
                                actor.resetStats();
                            }
                            break;
                            case 82: {
                                actor.setAttackAnim(82, 19);
                            }
                            break;
                            case 83:
                            case 85: {
                                actor.clearState();
                                if (actor.actionId == 85) {
                                    actor.setCommand(312);
                                } else {
                                    actor.setCommand(311);
                                }
                                actor.resetStats();
                            }
                            break;
                            case 84: {
                                actor.playAnim(308, 0);
                                actor.setComboCount(1);
                            }
                            break;
                            case 86: {
                                actor.playAnim(310, 19);
                                actor.setComboCount(1);
                            }
                            break;
                            case 87: {
                                actor.clearState();
                                actor.playAnim(51, 0);
                            }
                            break;
                            case 88: {
                                actor.clearState();
                                actor.playAnim(51, 0);
                            }
                            break;
                            case 89: {
                                actor.removeAttribute(8);
                                actor.playAnim(89, 90);
                            }
                            break;
                            case 90: {
                                actor.setAnimId(90);
                            }
                            break;
                            case 91: {
                                actor.playAnim(91, 0);
                            }
                            break;
                            case 92: {
                                actor.playAnim(91, 0);
                            }
                            break;
                            case 93: {
                                actor.clearState();
                                actor.playAnim(39, 0);
                                actor.setImpulse(0, 0);
                            }
                            break;
                            case 94: {
                                actor.clearState();
                                if (actor.currentAction() != 96) {
                                    actor.stats[47] = 0;
                                }
                                actor.setAnimId(34);
                            }
                            break;
                            case 95: {
                                actor.playAnim(35, 0);
                            }
                            break;
                            case 96: {
                                actor.clearState();
                                actor.setCommand(36);
                            }
                            break;
                            case 97: {
                                actor.clearState();
                                // targets[0] must be set here: it is sent event 2003 and read
                                // below without a null check, then cleared at the end.
                                actor.targets[0].sendEvent(2003, -1, actor);
                                // For kind 3 and kind 26 attribute 32768 selects animation 257;
                                // otherwise attribute 16384 selects animation 201, which also
                                // clears the targets.
                                if (actor.targets[0].kind == 3) {
                                    if (!actor.targets[0].hasAttribute(32768)) {
                                        if (actor.targets[0].hasAttribute(16384)) {
                                            actor.playAnim(201, 0);
                                            Game.playSound(16);
                                            actor.clearTargets();
                                        } else {
                                            actor.playAnim(38, 0);
                                            Game.playSound(22);
                                        }
                                    } else {
                                        actor.playAnim(257, 0);
                                    }
                                } else if (actor.targets[0].kind == 26) {
                                    if (!actor.targets[0].hasAttribute(32768)) {
                                        actor.playAnim(201, 0);
                                        Game.playSound(16);
                                        actor.clearTargets();
                                    } else {
                                        actor.playAnim(257, 0);
                                    }
                                } else if (actor.targets[0].hasAttribute(16384)) {
                                    actor.playAnim(201, 0);
                                    Game.playSound(16);
                                    actor.clearTargets();
                                } else {
                                    actor.playAnim(257, 0);
                                }
                                actor.targets[0] = null;
                            }
                            break;
                            case 98: {
                                actor.clearState();
                                actor.tmpSpriteTag = -86065491;
                                // Actions 98, 110 and 112 follow the same pattern: spawn an object
                                // of type 2, 5 or 8 chosen at random, 3840 units behind the facing
                                // direction and 7680 above coords[1], then add score and clear the
                                // event of the same number.
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 24,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(10);
                                Game.clearEvent(24);
                            }
                            break;
                            case 99: {
                                // The actor's y is saved in encoded form before the state is
                                // cleared, so the later reset calls cannot overwrite it first.
                                GameSprite.savedCoords[1] = GameSprite.encode(actor.worldY);
                                actor.clearState();
                                actor.resetAttackTimers();
                                actor.setSpreadBounds(13, 10, 0);
                                actor.playAnim(259, 0);
                                Game.playSound(42);
                            }
                            break;
                            case 100:
                            case 101: {
                                int nextAnim;
                                if (actor.actionId == 101) {
                                    actor.stopMovement();
                                }
                                actor.clearTargets();
                                nextAnim = 26;
                                // Flag 2 or action 101 redirects to stage 3 action 169 unless
                                // already in 169, 211 or 101; in those the follow-up animation
                                // becomes 94 instead of 26.
                                if (actor.hasFlag(2) || actor.actionId == 101) {
                                    if (actor.currentAction() != 169 && actor.currentAction() != 211
                                            && actor.currentAction() != 101) {
                                        // worldX is saved before the stage switch and restored
                                        // after it, so the switch cannot move the actor sideways.
                                        int savedZ = actor.worldX;
                                        actor.switchState(3, 169);
                                        actor.setPosX(savedZ);
                                        actor.setFacing(true);
                                        if (actor.isFacingRight()) {
                                            actor.setAnimId(96);
                                        } else {
                                            actor.setAnimId(73);
                                        }
                                        // This break leaves the case early, skipping the
                                        // startAction choice below.
                                        break;
                                    } else {
                                        nextAnim = 94;
                                    }
                                }
                                // Attribute 128 always wins; otherwise only the listed animations
                                // and actions continue with nextAnim, and every other state issues
                                // command 115.
                                if (actor.hasAttribute(128)) {
                                    actor.startAction(26, 1, 19);
                                } else if (actor.currentAnimIndex() == 166 || actor.currentAction() == 169
                                        || actor.currentAction() == 167 || actor.currentAction() == 211
                                        || actor.currentAnimIndex() == 2) {
                                    actor.startAction(nextAnim, 1, 0);
                                } else {
                                    actor.setCommand(115);
                                }
                            }
                            break;
                            case 102: {
                                actor.startAction(116, 1, 1);
                            }
                            break;
                            case 103: {
                                actor.removeAttribute(8);
                            }
                            break;
                            case 110: {
                                actor.clearState();
                                actor.setAnimId(0);
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 18,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(5);
                                Game.clearEvent(18);
                            }
                            break;
                            case 111: {
                                actor.playAnim(209, 0);
                            }
                            break;
                            case 112: {
                                actor.clearState();
                                actor.considerTarget((GameSprite) actor.spawnObject(3 * Game.random(0, 3) + 2, 15,
                                        actor.worldX + (actor.isFacingLeft() ? 1 : -1) * 3840,
                                        actor.coords[1] - 7680));
                                Game.addScore(25);
                                Game.clearEvent(15);
                            }
                            break;
                            case 114: {
                                actor.clearState();
                                actor.playAnim(202, 0);
                            }
                            break;
                            case 115: {
                                actor.setImpulse(2560, 0);
                                actor.playAnim(133, 22);
                            }
                            break;
                        }
                    }
                    break;

                    case 2: {
                        // In stage 2, extra gives the action that follows; actions 61 and 63 pick
                        // animation 9 only when it is 168.
                        int nextAction = extra;
                        Arena actor = this;
                        switch (this.actionId) {
                            case 30: {
                                actor.setOffset(0x600, -0xf00);
                                actor.setVelocity(actor.moveSpeed, 768);
                                actor.setAnimId(15);
                            }
                            break;
                            case 31: {
                                actor.setAnimId(9);
                            }
                            break;
                            case 32: {
                                actor.setAnimId(15);
                                actor.setImpulse(0, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 33: {
                                actor.setAnimId(15);
                                actor.setImpulse(3072, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 34: {
                                actor.setPos(actor.coords[3], actor.coords[1]);
                                actor.setAnimId(15);
                                actor.setImpulse(0x600, -0x1200);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 35: {
                                actor.setAnimId(15);
                                actor.setImpulse(0x580, -0x1100);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 36: {
                                actor.setAnimId(6);
                                actor.addAttribute(256);
                                actor.setVelocity(0, 768);
                                actor.setImpulse(3072, -0x1200);
                                Game.playSound(15);
                            }
                            break;
                            case 38: {
                                actor.setAnimId(actor.hasAttribute(1024) ? 101 : 98);
                                // A lower jump (vertical -1877) is used unless attribute 16384 is
                                // set or targets[2] exists with props[9] equal to 0, in which case
                                // the full -2816 is used.
                                if (!actor.hasAttribute(16384) && (actor.targets[2] == null || actor.targets[2].props[9] != 0)) {
                                    actor.setImpulse(2816, -1877);
                                    actor.setVelocity(0, 768);
                                } else {
                                    actor.setImpulse(2816, -2816);
                                    actor.setVelocity(0, 768);
                                }
                                Game.playSound(15);
                            }
                            break;
                            case 39: {
                                actor.playAnim(actor.hasAttribute(1024) ? 102 : 99, 61);
                            }
                            break;
                            case 40: {
                                int baseY = actor.coords[1];
                                actor.setPos(actor.worldY, baseY);
                                actor.setAnimId(31);
                                actor.setImpulse(0x700, -0x1100);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 44: {
                                actor.playAnim(68, 45);
                                actor.setImpulse(0, -0xb00);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 45: {
                                actor.setAnimId(69);
                                actor.setPosZ(0);
                            }
                            break;
                            case 47: {
                                actor.setAnimId(231);
                                actor.setImpulse(actor.stats[51], actor.stats[52]);
                                actor.setVelocity(0, 768);
                                Game.playSound(15);
                            }
                            break;
                            case 58: {
                                actor.clearTargets();
                                actor.handleDirectionInput();
                                {
                                    GameSprite sprite = actor;
                                    // targets[0] is cast and read without a null check, so action
                                    // 58 requires a target; its centre x and y are stored in whole
                                    // units by shifting out the low eight bits.
                                    Actor target = (Actor) actor.targets[0];
                                    // Stats 13 and 14 are copied into both 4/5 and 16/17 so the
                                    // pair sent by attribute 2 in event 2 starts from the same
                                    // values.
                                    sprite.stats[4] = sprite.stats[13];
                                    sprite.stats[5] = sprite.stats[14];
                                    sprite.stats[16] = sprite.stats[13];
                                    sprite.stats[17] = sprite.stats[14];
                                    sprite.stats[18] = target.getCenterX() >> 8;
                                    sprite.stats[19] = target.coords[1] >> 8;
                                    sprite.stats[24] = -15;
                                }
                                actor.setAnimId(126);
                                actor.setVelocity(0, 2048);
                                actor.addAttribute(2);
                                actor.addAttribute(4);
                            }
                            break;
                            case 59: {
                                actor.addAttribute(8);
                                actor.setAnimId(25);
                                actor.setImpulse(0x780, -0x1500);
                                actor.setVelocity(0, 1536);
                                Game.playSound(15);
                            }
                            break;
                            case 60: {
                                actor.setImpulse(0x900, -0xe00);
                                actor.setVelocity(0, 768);
                                actor.playAnim(25, 167);
                            }
                            break;
                            case 61:
                            case 63: {
                                if (actor.actionId == 63) {
                                    actor.prepareAction();
                                }
                                if (nextAction == 168) {
                                    actor.setAnimId(9);
                                } else {
                                    actor.setAnimId(66);
                                }
                                actor.stats[27] = actor.worldY;
                            }
                            break;
                            case 62: {
                                actor.clearState();
                                actor.setVelocity(actor.moveSpeed, 256);
                                actor.setAnimId(331);
                                Game.playSound(29);
                            }
                            break;
                            case 64: {
                                actor.setPosZ(0);
                            }
                            break;
                            case 105: {
                                actor.prepareAction();
                                actor.targets[0].sendEvent(2012, 0, actor);
                                actor.setAnimId(88);
                            }
                            break;
                            case 118: {
                                actor.setAnimId(64);
                                actor.setImpulse(0x900, -0xf00);
                            }
                            break;
                            case 146: {
                                actor.setAnimId(196);
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 153: {
                                actor.setImpulse(0xb00, -0x1200);
                                // Animations 4 and 6 reduce the horizontal impulse from 0xb00 to
                                // 0x900 and keep the same vertical value.
                                if (actor.currentAnimIndex() == 6 || actor.currentAnimIndex() == 4) {
                                    actor.setImpulse(0x900, -0x1200);
                                }
                                actor.queueAttack(72, -1);
                            }
                            break;
                            case 166: {
                                actor.setLookAt(-1);
                                Game.setPath(actor.frame, GameSprite.frameBoxX);
                                actor.stopMovement();
                                // Actions 144 and 180 skip the head check and use a lower jump
                                // impulse of -0x1380.
                                if (actor.currentAction() != 144 && actor.currentAction() != 180) {
                                    // A head tile of 20 or more, other than 24, or the same test
                                    // on the tile 3840 above coords[1], makes the actor switch to
                                    // action 61 instead of jumping.
                                    if (actor.headTile >= 20 && actor.headTile != 24
                                            || Actor.tileAt(actor.worldX, actor.coords[1] - 3840) >= 20
                                               && Actor.tileAt(actor.worldX, actor.coords[1] - 3840) != 24) {
                                        actor.switchState(2, 61);
                                    } else {
                                        actor.setAnimId(25);
                                        actor.setImpulse(2304, -4437);
                                    }
                                } else {
                                    actor.setAnimId(25);
                                    actor.setImpulse(0x900, -0x1380);
                                }
                                actor.setLookAt(-1);
                                Game.setPath(actor.frame, GameSprite.frameBoxY);
                                // The actor is placed from corner 0 of the frame box when facing
                                // left and corner 2 when facing right; its final position then
                                // centres it on corner 3.
                                if (actor.isFacingLeft()) {
                                    actor.placeAt(GameSprite.frameBoxX[0], GameSprite.frameBoxY[0]);
                                } else {
                                    actor.placeAt(GameSprite.frameBoxX[2], GameSprite.frameBoxY[2]);
                                }
                                actor.setPos(GameSprite.frameBoxX[3] + actor.width / 2, GameSprite.frameBoxY[3]);
                            }
                            break;
                            case 167: {
                                actor.playAnim(65, 61);
                            }
                            break;
                            case 168: {
                                actor.playAnim(7, 61);
                            }
                            break;
                            case 170: {
                                actor.setAnimId(80);
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 172:
                            case 175:
                            case 184: {
                                if (actor.actionId == 184) {
                                    actor.setAnimId(189);
                                    Game.playSound(15);
                                } else {
                                    actor.setAnimId(80);
                                }
                                actor.setOffset(0, -0xf00);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 179: {
                                actor.stats[27] = actor.worldY;
                                actor.setAnimId(85);
                                actor.setImpulse(0x900, -0xd00);
                            }
                            break;
                        }
                    }
                    break;

                    case 3: {
                        Arena actor = this;
                        actor.removeAttribute(8);
                        switch (actor.actionId) {
                            case 156: {
                                actor.setAnimId(20);
                                actor.setVelocity(0, 0);
                                actor.setOffset(0, 0x900);
                            }
                            break;
                            case 157: {
                                actor.clearState();
                                actor.setAnimId(17);
                            }
                            break;
                            case 158: {
                                if (actor.isFacingLeft()) {
                                    // Facing left aligns to the right edge plus 3840 minus 256;
                                    // facing right aligns to the left edge, so the actor lands
                                    // against the edge it faces.
                                    actor.placeAt(Actor.alignX(actor.coords[2]) + 3840 - 256, actor.coords[2]);
                                } else {
                                    actor.placeAt(Actor.alignX(actor.coords[0]), actor.coords[0]);
                                }
                                actor.setAnimId(23);
                                actor.setOffset(0, -2560);
                                actor.setVelocity(0, 256);
                            }
                            break;
                            case 159: {
                                actor.setOffset(0, 0);
                                actor.setVelocity(0, 256);
                                actor.startAction(24, 2, 61);
                            }
                            break;
                            case 160:
                            case 161: {
                                actor.clearState();
                                actor.startAction(57, 2, 166);
                                Game.playSound(15);
                            }
                            break;
                            case 163: {
                                actor.clearTargets();
                                actor.startAction(56, 2, 61);
                                Game.playSound(15);
                            }
                            break;
                            case 164: {
                                actor.startAction(24, 2, 61);
                                actor.clearState();
                                actor.setLookAt(0);
                                {
                                    int leftEdge = actor.coords[0];
                                    int rightEdge = actor.coords[2];
                                    if (actor.isFacingRight()) {
                                        actor.placeAt(Actor.alignX(leftEdge), leftEdge);
                                    } else {
                                        // The right edge is shifted by 3840 before alignment, so
                                        // the actor lines up against the far side of that cell.
                                        actor.placeAt(Actor.alignX(rightEdge + 3840), rightEdge);
                                    }
                                    actor.setOffset(0, 0x100);
                                }
                            }
                            break;
                            case 165: {
                                actor.clearState();
                                actor.setAnimId(203);
                                actor.clearTargets();
                            }
                            break;
                            case 211: {
                                actor.startAction(93, 1, 100);
                                // targets[0] is sent event 2007 without a null check, so action
                                // 211 needs a target.
                                actor.targets[0].sendEvent(2007, 0, actor);
                            }
                            break;
                        }
                    }
                    break;

                    case 4:
                        this.optimizeStores(arg);
                        break;
                    case 5:
                        this.simplifyLoadStore(arg);
                        break;
                    case 6: {
                        Arena actor = this;
                        switch (this.actionId) {
                            case 187: {
                                actor.startAction(78, 6, 188);
                                actor.clearTargets();
                                break;
                            }
                            case 188: {
                                actor.clearState();
                                actor.setAnimId(74);
                                // Animation 83 replaces 74 only when the tile 0x780 beyond the
                                // back edge is empty and the tile at the front edge is passable;
                                // the same test is mirrored for each facing.
                                if (actor.isFacingLeft()
                                        && Actor.tileAt(actor.coords[2] + 0x780, actor.getCenterY()) == 0
                                        && Actor.isPassable(Actor.tileAt(actor.coords[0], actor.getCenterY()))) {
                                    actor.setAnimId(83);
                                } else if (actor.isFacingRight()
                                        && Actor.tileAt(actor.coords[0] - 0x780, actor.getCenterY()) == 0
                                        && Actor.isPassable(Actor.tileAt(actor.coords[2], actor.getCenterY()))) {
                                    actor.setAnimId(83);
                                }
                                actor.setLookAt(0);
                                break;
                            }
                            case 189: {
                                actor.setAnimId(58);
                                break;
                            }
                            case 190: {
                                actor.setAnimId(58);
                                break;
                            }
                            case 191: {
                                // Action 191 changes the animation only when coming from action
                                // 188.
                                if (actor.currentAction() == 188) {
                                    actor.setAnimId(76);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    break;

                    case 7:
                        this.enterStage7();
                        break;
                    case 8:
                        this.enterStage8();
                        break;
                    case 9:
                        this.enterStage9();
                        break;
                    case 10:
                        this.enterStage10();
                        break;
                    case 11:
                        this.enterStage11();
                        break;
                    case 12:
                        this.enterStage12();
                        break;
                    case 13:
                        this.enterStage13();
                        break;
                    case 14:
                        this.enterStage14();
                        break;
                }
                return;
            }

            case 5:
                loadPattern(null, -86065491, -86065491);
                return;

            default:
                // Events of 2000 and above are passed on as commands; other unknown event numbers
                // are ignored.
                if (event >= 2000) {
                    dispatchCommand(event);
                }
                break;
        }
    }
}
