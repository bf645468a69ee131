/**
 * Actor driven by a state number: each update*Phase method switches on the current state and
 * reacts to pad and key input. Most static fields are shared by every instance and reached through
 * "instance".
 */
public final class Arena extends Actor implements ItemConstants {
   static Arena instance;
   static Stage stage;
   private int attackPhase;
   private int guardPhase;
   private int cooldown;
   private boolean ducking;
   private boolean crouching;
   private boolean hitUpper;
   private boolean falling;
   private boolean attackPending;
   int mode;
   int attackCooldown;
   static int lives;
   static int lastScore;
   static boolean debugOverlay = false;
   static boolean opponentFrozen = false;
   static Actor[] fighters = new Actor[5];
   // Pairs of x/y values; a pair with x == 0 is free.
   static int[] counters = new int[10];

   private void updateAttackPhase() {
      // The flag is set on every call, before the state is checked.
      this.setFlags(8);
      switch(this.state) {
         case 221:
            this.enterState(60, -1);
            this.finishAction();
            break;
         case 222:
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(61, -1);
               }
            } else {
               this.faceLeft();
               this.enterState(61, -1);
            }

            // The mask is applied even when no direction is held and the state is left as it is.
            this.applyMask(1024, 0);
            break;
         case 223:
            this.queueTransition(63, 224);
            break;
         case 224:
            this.enterState(12, -1);
            this.finishAction();
            break;
         case 225:
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(19, -1);
               }
            } else {
               this.faceLeft();
               this.enterState(19, -1);
            }

            this.applyMask(1024, 0);
            break;
         case 226:
            this.queueTransition(59, 221);
            break;
         case 227:
            this.finishAction();
            this.queueTransition(52, 224);
            break;
         case 228:
            this.finishAction();
            this.queueTransition(134, 229);
            break;
         case 229:
            this.enterState(143, -1);
            this.resetStats();
            break;
         case 230:
            this.setAttackAnim(230, 224);
      }

   }

   private void updateGuardPhase() {
      switch(this.state) {
         case 221:
            // Left, or right, both request state 222. Down sidesteps, and up requests 223.
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.setNextState(222);
                  return;
               }

               if(Entity.padDown) {
                  this.moveSideways(this.position[3]);
                  this.queueChoice(2, 61);
                  return;
               }

               if(Entity.padUp) {
                  this.setNextState(223);
               }
            } else {
               this.setNextState(222);
            }
            break;
         case 222:
            this.applyMask(1024, 0);
            if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(61, -1);
               } else {
                  this.setNextState(221);
               }
            } else {
               this.faceLeft();
               this.enterState(61, -1);
            }
            break;
         case 224:
            // Fire picks the attack by mode: 0 leads to 227, 1 leads to 228. Any other mode does
            // nothing.
            if(Entity.keyFire) {
               if(this.mode == 0) {
                  this.setNextState(227);
               } else if(this.mode == 1) {
                  this.setNextState(228);
               }
            } else if(!Entity.padLeft && !Entity.keyLeft) {
               if(!Entity.padRight && !Entity.keyRight) {
                  if(Entity.padDown) {
                     this.setNextState(226);
                  } else if(Entity.padUp) {
                     this.queueChoice(2, 32);
                  } else if(Entity.keyPound || Entity.keyStar) {
                     this.queueChoice(2, 33);
                  }
               } else {
                  this.setNextState(225);
               }
            } else {
               this.setNextState(225);
            }
            break;
         case 225:
            this.applyMask(1024, 0);
            if(Entity.keyFire) {
               if(this.mode == 0) {
                  this.setNextState(227);
               } else if(this.mode == 1) {
                  this.setNextState(228);
               }
            } else if(!Entity.padLeft && !Entity.keyLeft) {
               if(Entity.padRight || Entity.keyRight) {
                  this.faceRight();
                  this.enterState(19, -1);
               } else {
                  this.setNextState(224);
               }
            } else {
               this.faceLeft();
               this.enterState(19, -1);
            }
            break;
         case 229:
            this.setAttackAnim(229, 230);
            break;
         case 230:
            this.drawPath(0);
      }

   }

   private void updateJumpPhase() {
      switch(this.state) {
         case 198:
            instance.queueState(160);
            this.setFlags(33554432);
            this.finishAction();
            this.enterState(12, -1);
            break;
         case 199:
         case 200:
            if(!Entity.keyRight && !Entity.dashRight) {
               if(Entity.keyLeft || Entity.dashLeft) {
                  this.faceLeft();
               }
            } else {
               this.faceRight();
            }

            // 200 is the dash variant: it uses a different animation, mask and sound than plain
            // walking in 199.
            if(this.state == 200) {
               this.queueTransition(21, 198);
               this.applyMask(1536, 0);
               Game.playSound(16);
            } else {
               this.enterState(19, -1);
               this.applyMask(768, 0);
            }
            break;
         case 201:
            this.queueTransition(10, 198);
            break;
         case 202:
            this.queueState(200);
            this.scheduleState(111, 1, 0);
            Game.playSound(43);
            break;
         case 203:
            this.finishAction();
            // The event goes out while slot 0 is still set, then the slot is cleared. Swapping
            // these two lines would call through null.
            this.slots[0].sendEvent(2006, 0, this);
            this.slots[0] = null;
            this.queueTransition(117, 198);
            break;
         case 204:
            this.finishAction();
            this.enterState(313, -1);
            break;
         case 205:
            if(Entity.keyRight) {
               this.faceRight();
            } else {
               this.faceLeft();
            }

            this.applyMask(768, 0);
            this.enterState(314, -1);
            break;
         case 206:
            this.scheduleState(317, 8, 204);
            break;
         case 207:
            this.scheduleState(318, 1, 0);
      }

   }

   private void updateIdlePhase() {
      switch(this.state) {
         case 198:
         case 199:
         case 200:
            // In state 198 only, up or down requests state 202. The checks below still run in the
            // same frame and may override that request.
            if(this.state == 198 && (Entity.padUp || Entity.padDown)) {
               this.setNextState(202);
            }

            if(Entity.keyFire) {
               this.handleAction(128);
            } else if(Entity.keyRight || Entity.keyLeft || Entity.dashLeft || Entity.dashRight) {
               // A dash or double tap selects 200. A plain press selects 199, but does not drop
               // out of a dash already in 200.
               if(!Entity.doubleTapLeft && !Entity.doubleTapRight && !Entity.dashLeft && !Entity.dashRight) {
                  if(this.state != 200) {
                     this.setNextState(199);
                  }
               } else {
                  this.setNextState(200);
               }
            }

            // Walking in 199 continues only while there is room in the pressed direction.
            // Otherwise the actor returns to idle 198.
            if(this.state == 199) {
               if(Entity.keyRight && this.hasLeftRoom() || Entity.keyLeft && this.hasRightRoom()) {
                  break;
               }

               this.setNextState(198);
            }
            break;
         case 203:
            return;
         case 204:
         case 205:
            if(!Entity.keyRight && !Entity.keyLeft) {
               this.setNextState(204);
            } else {
               this.setNextState(205);
            }
            break;
         case 206:
            // Two frames before the animation ends, state 160 is queued so the switch happens
            // without a gap.
            if(this.frame + 2 >= this.getFrameLimit()) {
               this.queueState(160);
            }
      }

   }

   private void updateHitPhase() {
      switch(this.state) {
         case 106:
            this.queueTransition(183, 107);
            break;
         case 107:
            this.finishAction();
            // The seed is set before entering 180 or 181, so the next state starts from a fixed
            // value.
            this.stateSeed = -86065491;
            if(this.hasLeftRoom()) {
               this.enterState(180, -1);
            } else {
               this.enterState(181, -1);
            }
            break;
         case 108:
            this.queueTransition(182, 109);
            // The event is sent first, then the held sprite is moved 1920 ahead of this actor.
            this.slots[0].sendEvent(2020, 0, this);
            this.slots[0].setPosX(this.x + 1920);
            break;
         case 109:
            this.scheduleState(183, 1, 0);
            break;
         case 208:
            this.attackPending = true;
            this.queueTransition(104, 209);
            this.slots[0] = null;
            Game.playSound(15);
            break;
         case 209:
            this.attackPending = true;
            this.moveTo(0, 1024);
            this.applyMask(0, 0);
            this.applyStance(false, true, false, true);
            this.enterState(105, -1);
            break;
         case 210:
            if(this.slots[0].hasAttribute(1)) {
               this.setNextState(213);
            } else {
               this.playCue(5015);
               this.queueTransition(91, 214);
            }

            // Sent after the branch has read slot 0's attribute, and before the slot is emptied.
            this.slots[0].sendEvent(5013, 0, this);
            this.slots[0] = null;
            break;
         case 211:
            return;
         case 212:
            this.playCue(5015);
            this.queueTransition(0, 214);
            break;
         case 213:
            this.playCue(5014);
            this.setCrouch(false);
            break;
         case 214:
            this.scheduleState(0, 14, 235);
            this.setCrouch(false);
            break;
         case 215:
            this.setAnimation(53);
            Game.playEffect(25);
            Game.setVolume(-1);
            break;
         case 216:
            return;
         case 217:
         case 218:
            this.finishAction();
            if(this.state == 218) {
               this.scheduleState(239, 1, 0);
            } else {
               this.applyMask(1280, 0);
               this.scheduleState(128, 1, 0);
            }
            break;
         case 219:
            this.enterState(255, -1);
            this.finishAction();
            this.applyMask(2048, 0);
            break;
         case 220:
            // Slot 10 must hold a sprite here. Case 217 of updateTargetPhase fills it.
            this.slots[10].sendEvent(5018, 0, this);
            this.scheduleState(260, 1, 0);
            this.finishAction();
            Game.stopAll();
      }

   }

   private void updateTargetPhase() {
      switch(this.state) {
         case 107:
            if(Entity.keyFire) {
               this.handleAction(256);
               return;
            }

            if(Entity.padLeft) {
               this.faceLeft();
               this.enterState(181, -1);
               return;
            }

            if(Entity.padRight) {
               this.faceRight();
               this.enterState(180, -1);
               return;
            }

            if(Entity.padDown) {
               this.setNextState(109);
               return;
            }
            break;
         case 208:
            this.attackPending = true;
            // The timer is capped at 4608, and once the cap is reached the actor is snapped to
            // targetX.
            if(this.timer >= 4608) {
               this.timer = 4608;
               this.moveTo(this.targetX, 0);
            }
            break;
         case 209:
            if(this.timer >= 4608) {
               this.timer = 4608;
               this.moveTo(this.targetX, 0);
            }

            if(this.hasAttribute(64)) {
               this.attackPending = true;
               return;
            }

            // Searches only when nothing is held yet. Kind 11 sprites at the same position are
            // candidates, and one with attribute 1 is preferred over one without. If several
            // match, the last one seen in each group wins.
            if(this.slots[0] == null) {
               int idx = 0;
               Actor egg = null;
               Actor fly = null;

               while(idx < Entity.spriteCount) {
                  if(Entity.sprites[idx].kind == 11) {
                     Actor candidate = (Actor)Entity.sprites[idx];
                     if(Entity.isSamePosition(this.position, candidate.position)) {
                        if(candidate.hasAttribute(1)) {
                           egg = candidate;
                           // The preferred candidate is detached as soon as it is found, even
                           // though the search continues.
                           candidate.detach();
                        } else {
                           fly = candidate;
                        }
                     }
                  }

                  ++idx;
               }

               if(egg != null) {
                  this.slots[0] = egg;
               } else if(fly != null) {
                  this.slots[0] = fly;
               }

               if(this.slots[0] != null) {
                  this.slots[0].sendEvent(5011, 0, this);
               }
            }

            boolean engaged = false;
            if(!this.hasNearTarget() && !this.hasFarTarget()) {
               engaged = false;
            } else {
               engaged = true;
            }

            if(engaged) {
               this.refreshTarget();
               if(this.slots[0] == null) {
                  this.setNextState(212);
               } else if(this.slots[0].hasAttribute(1)) {
                  this.setNextState(210);
               } else {
                  this.setNextState(210);
               }
            }
            break;
         case 211:
            return;
         case 212:
            return;
         case 213:
            return;
         case 214:
            return;
         case 215:
            int offset = this.slots[0].x - this.x;
            // Gives up when the held sprite is more than 19200 away, or is on exactly the same
            // spot.
            if(Math.abs(offset) > 19200 || Entity.isSamePosition(this.position, ((Actor)this.slots[0]).position)) {
               this.queueChoice(1, 14);
               return;
            }

            if(Entity.keyFire) {
               this.setNextState(216);
               return;
            }
            break;
         case 216:
            int originX = this.getPosition()[0];
            int gap;
            // With attackCooldown 1 the reach is 7680 and the path leads to state 218. Otherwise
            // the reach is 3840 and the path leads to 217.
            if(this.attackCooldown == 1) {
               gap = this.slots[0].x - originX;
               if(Math.abs(gap) <= 7680) {
                  this.slots[0].sendEvent(2024, -1, this);
                  this.setNextState(218);
               }
            } else {
               gap = this.slots[0].x - originX;
               if(Math.abs(gap) <= 3840) {
                  this.slots[0].sendEvent(2019, -1, this);
                  this.setNextState(217);
               }
            }
            break;
         case 217:
            this.applyDelta(Entity.secondaryTrack, 2);
            if(!Entity.checkArray(Entity.secondaryTrack)) {
               // slots[0] is saved before handleAction and put back afterwards, so any change made
               // to it during that call is undone.
               Entity prevTarget = this.slots[0];
               if(this.slots[0].kind == 3 && this.handleAction(2097152) == 2097152) {
                  // The subtype encodes a slot as 38 + 3 * slot. The line further down inverts it,
                  // for example subtype 44 gives slot 2.
                  this.setAnimation(38 + Game.randomSlot() * 3);
                  Game.playEffect(10);
                  Game.setVolume(-1);
                  this.slots[10] = this.slots[0];
               }

               this.slots[0] = prevTarget;
            }

            if(this.slots[10] != null && this.getTarget() != null) {
               Actor attacker = this.getTarget();
               // Inverts the 38 + 3 * slot encoding. If the target's subtype does not follow that
               // pattern, isValidSlot decides whether anything happens.
               int slotIndex = (attacker.subtype - 38) / 3;
               if(Entity.isValidSlot(slotIndex)) {
                  this.clearTarget();
                  Game.stopAll();
               }
            }

            if(this.isFinished() && this.slots[10] != null && this.getTarget() == null) {
               this.queueChoice(10, 219);
            }
            break;
         case 218:
            this.applyDelta(Entity.primaryTrack, 1);
            if(this.subState == 11) {
               Game.playSound(23);
            }

            // Stops here while the track still reports motion, or when the action flag 524288 is
            // not returned.
            if(Entity.checkArray(Entity.primaryTrack) || this.handleAction(524288) != 524288) {
               return;
            }

            if(this.slots[0] != null) {
               this.slots[0].sendEvent(2025, -1, this);
            }
            break;
         case 219:
            gap = this.slots[10].x - this.x;
            if(Math.abs(gap) <= 9600) {
               this.setNextState(220);
            }
            break;
         case 220:
            return;
      }

   }

   public static boolean removeFighter(Actor fighter) {
      boolean removed = false;

      // Every slot that holds this fighter is cleared, not just the first. The result is true if
      // at least one slot matched.
      for(int i = 0; i < fighters.length; ++i) {
         if(fighters[i] == fighter) {
            fighters[i] = null;
            removed = true;
         }
      }

      // Once every slot is empty, restore the default scroll.
      for(int i = 0; i < fighters.length && fighters[i] == null; ++i) {
         if(i == fighters.length - 1) {
            instance.savedScroll = instance.values[54];
            cameraOffset = instance.savedScroll;
         }
      }

      return removed;
   }

   public static void clearSpawnSlot(int value) {
      // Walks x/y pairs and matches on the x value only. Every pair with that x is freed, both
      // halves set to 0.
      for(int i = 0; i < counters.length; i += 2) {
         if(counters[i] == value) {
            counters[i] = 0;
            counters[i + 1] = 0;
         }
      }

   }

   public static void resetCounters() {
      instance.savedScroll = 0;
      cameraOffset = 0;
   }

   private void updateSpecialPhase() {
      switch(this.state) {
         case 241:
            // Only the low 16 bits of stateData are compared. When they equal 250, the camera
            // offset is halved, for example 300 becomes 150.
            if((this.stateData & '\uffff') == 250) {
               cameraOffset -= cameraOffset / 2;
               this.savedScroll = cameraOffset;
            }

            this.enterState(0, -1);
            break;
         case 243:
            this.values[55] = 0;
            Actor focusActor = null;
            if(fighters[0] != null) {
               focusActor = fighters[0];
            } else {
               focusActor = fighters[1];
            }

            // When both fighters are present, or neither is, the sprite is spawned unattached with
            // subtype 5. When exactly one is present, it follows that fighter with subtype 4.
            if(fighters[0] != null && fighters[1] != null || fighters[0] == null && fighters[1] == null) {
               this.slots[5] = this.spawnSprite((Actor)null, 4, 31, 5, false);
            } else {
               this.slots[5] = this.spawnSprite(focusActor, 4, 31, 4, false);
            }

            Game.playSound(36);
            break;
         case 251:
         case 252:
            if(opponentFrozen || debugOverlay) {
               // The transition is queued before the cooldown check, so it is set even on frames
               // where the cooldown blocks the spawn.
               this.queueTransition(7, this.stateData & '\uffff');
            } else {
               this.queueTransition(7, 241);
            }

            // While the cooldown is positive, this frame spawns nothing and plays no sound.
            if(this.cooldown > 0) {
               return;
            }

            this.resetCooldown();
            Game.playSound(37);
            if(this.state == 252) {
               this.spawnSprite((Actor)Entity.anchor, 4, 15, Game.randomRange(0, 10) % 2 != 0?26:27, false);
            } else {
               this.cooldown = 0;
               this.spawnSprite((Actor)Entity.anchor, 4, 15, Game.randomRange(0, 10) % 2 != 0?24:25, false);
            }
            break;
         case 253:
            if(this.slots[9] == null) {
               this.slots[9] = this.spawnChild(150, 31, 9);
               this.slots[9].addFlags(12);
               ((Actor)this.slots[9]).setVariant(9);
               Game.playSound(33);
            }
            break;
         case 254:
            if(this.slots[9] == null) {
               this.slots[9] = this.spawnChild(150, 31, 10);
               this.slots[9].addFlags(12);
               ((Actor)this.slots[9]).setVariant(10);
               Game.playSound(33);
            }
            break;
         case 255:
            this.enterState(0, -1);
      }

   }

   private void updateMovementPhase() {
      // Both bounds are derived from the camera base shifted left by 8, plus or minus 10240. For
      // example, cameraBase 100 gives 25600, so lives is 15360 and lastScore is 35840.
      lives = (cameraBase << 8) - 10240;
      lastScore = (cameraBase << 8) + 10240;
      int coordY;
      int coordX;
      switch(this.state) {
         case 240:
            // Falls through into 242 on purpose, so 240 first places the actor at a fixed height
            // and at the camera base, then does the same setup as 242.
            this.y = 7680;
            this.x = cameraBase << 8;
         case 242:
            this.velocityY = 0;
            cameraTarget = this.y + cameraOffset;
            // Restores the camera offset from values[54]. Case 255 and removeFighter restore it
            // from the same slot.
            this.savedScroll = this.values[54];
            cameraOffset = this.savedScroll;
            this.applyPhysics(448);
            this.setSpeedOffset(this.getSpeed());
            this.speedScale = this.slots[6].profile[13];
            // The setup runs once; from here on, per-frame handling happens in state 241.
            this.setNextState(241);
            break;
         case 241:
            this.timer = 0;
            this.velocityX = 0;
            if(this.slots[7] == null) {
               this.slots[7] = this.spawnSprite(this, 5, 33, 2, false);
               this.slots[7].addFlags(12);
               this.slots[7].addAttribute(524288);
            }

            if(this.slots[8] == null) {
               this.slots[8] = this.spawnSprite(this, 5, 33, 3, false);
               this.slots[8].addFlags(12);
               this.slots[8].addAttribute(524288);
            }

            // With the debug overlay on, the spawned helpers still exist but keypad input is
            // ignored.
            if(debugOverlay) {
               break;
            }

            // Keypad directions: diagonals and straight moves, fire and action.
            if(Entity.keyUpLeft) {
               // With the opponent frozen and the player in state 3, moves to the left and
               // straight up or down are ignored. The moves to the right have no such guard.
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.y += this.values[53] >> 2;
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyUp) {
               if(!opponentFrozen || player.state != 3) {
                  this.y += this.values[53] >> 2;
               }
            } else if(Entity.keyUpRight) {
               this.velocityX = this.values[53];
               this.y += this.values[53] >> 2;
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyLeft) {
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyFire) {
               // Fire starts the state 243 sequence only while the opponent is not frozen.
               if(!opponentFrozen) {
                  this.setNextState(243);
               }
            } else if(Entity.keyRight) {
               this.velocityX = this.values[53];
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyDownLeft) {
               if(!opponentFrozen || player.state != 3) {
                  this.velocityX = -this.values[53];
                  this.y -= this.values[53] >> 2;
                  this.slots[8].enterState(4, -1);
                  this.enterState(1, -1);
               }
            } else if(Entity.keyDown) {
               if(!opponentFrozen || player.state != 3) {
                  this.y -= this.values[53] >> 2;
               }
            } else if(Entity.keyDownRight) {
               this.velocityX = this.values[53];
               this.y -= this.values[53] >> 2;
               this.slots[8].enterState(5, -1);
               this.enterState(2, -1);
            } else if(Entity.keyAction) {
               // Only acts while frozen, and only when the player is within 10240 horizontally and
               // 512 vertically. If both x values are equal, neither side event is sent, but the
               // player event still is.
               if(opponentFrozen) {
                  coordX = player.x - instance.x;
                  coordY = player.y - instance.y;
                  if(Math.abs(coordX) < 10240 && Math.abs(coordY) < 512) {
                     if(player.x < instance.x) {
                        instance.sendEvent(2057, -1, this);
                     }

                     if(player.x > instance.x) {
                        instance.sendEvent(2058, -1, this);
                     }

                     player.sendEvent(2003, -1, this);
                  }
               }
            } else {
               this.slots[8].enterState(3, -1);
               this.enterState(0, -1);
            }
            break;
         case 243:
            this.slots[5].applyDelta(Entity.primaryTrack, 1);
            if(Entity.primaryTrack[0] - Entity.primaryTrack[2] != 0) {
               if(Entity.primaryTrack[0] > this.x) {
                  coordX = this.x - (Entity.primaryTrack[0] - Entity.primaryTrack[2]);
               } else {
                  coordX = this.x + (Entity.primaryTrack[0] - Entity.primaryTrack[2]);
               }

               coordY = this.y + (this.slots[6].profile[9] << 8);
               // A subtype 5 sprite climbs half as far per step, because its vertical offset per
               // values[55] step is divided by 2.
               if(this.slots[5].subtype == 5) {
                  coordY -= this.values[55] * (this.slots[6].profile[10] << 8) / 2;
               } else {
                  coordY -= this.values[55] * (this.slots[6].profile[10] << 8);
               }

               for(int i = 0; i < counters.length; i += 2) {
                  if(i % 2 == 0 && counters[i] == 0) {
                     counters[i] = coordX;
                     counters[i + 1] = coordY;
                  }
               }

               // values[55] counts the steps taken in this state. Case 243 of updateSpecialPhase
               // resets it to 0 before each run.
               ++this.values[55];
            }

            if(this.slots[5].isFinished()) {
               // The low 16 bits of stateData hold the state to return to once the spawned sprite
               // has finished.
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 251:
         case 252:
            this.advance();
            break;
         case 253:
            if(this.slots[9].isFinished()) {
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 254:
            if(this.slots[9].isFinished()) {
               this.setNextState(this.stateData & '\uffff');
            }
            break;
         case 255:
            if(!debugOverlay) {
               this.clearTarget();
               this.setNextState(241);
               this.savedScroll = this.values[54];
               cameraOffset = this.savedScroll;
            } else {
               // Waits, doing nothing this frame, until fighter 0 and its slot 1 exist.
               if(fighters[0] == null || fighters[0].slots[1] == null) {
                  return;
               }

               if(fighters[0].slots[1].isFinished()) {
                  playerSprite.savedScroll = instance.savedScroll - this.values[54];
                  boolean moving = false;
                  if(fighters[0].screenX < this.screenX) {
                     moving = Entity.padRight;
                     this.placeAt(256 * ScreenConstants.cellSize, 256 * ScreenConstants.cellSize, 5);
                  } else {
                     moving = Entity.padLeft;
                     this.placeAt(256 * ScreenConstants.cellSize, 256 * ScreenConstants.cellSize, 3);
                  }

                  cursor.addFlags(4);
                  if(moving) {
                     if(fighters[0].screenX < this.screenX) {
                        // While the pad is held, the actor moves toward the fighter at 768.
                        // Otherwise it drifts back at 128 in the opposite direction.
                        this.velocityX = 768;
                     } else {
                        this.velocityX = -768;
                     }

                     // Velocity is zeroed when it would push this actor or fighter 0 further into
                     // an edge it is already clamped at.
                     if((clampRight(this) || clampRight(fighters[0])) && this.velocityX >= 0 || (clampLeft(this) || clampLeft(fighters[0])) && this.velocityX <= 0) {
                        this.velocityX = 0;
                     }

                     coordX = fighters[0].x - this.x;
                     // Within 10240 the fighter stays still, so the pair closes up. Further away,
                     // the fighter moves at the same speed as this actor.
                     if(Math.abs(coordX) < 10240) {
                        fighters[0].velocityX = 0;
                     } else {
                        fighters[0].velocityX = this.velocityX;
                     }

                     Game.playSound(38);
                  } else {
                     if(fighters[0].screenX < this.screenX) {
                        this.velocityX = -128;
                     } else {
                        this.velocityX = 128;
                     }

                     if((clampRight(this) || clampRight(fighters[0])) && this.velocityX >= 0 || (clampLeft(this) || clampLeft(fighters[0])) && this.velocityX <= 0) {
                        this.velocityX = 0;
                     }

                     fighters[0].velocityX = this.velocityX;
                  }
               }
            }
      }

      // Order matters: the edges are clamped before the camera update, so the camera follows the
      // clamped x. clampPosition runs after the camera is refreshed.
      clampLeft(this);
      clampRight(this);
      updateCamera();
      refreshCamera();
      clampPosition(this);
      // Keep the vertical position within a band relative to the camera.
      if(this.y - cameraTarget > 8960) {
         this.y = cameraTarget + 8960;
      }

      if(this.y - cameraTarget < 6656) {
         this.y = cameraTarget + 6656;
      }

   }
}
