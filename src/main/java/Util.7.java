/*
 * Holds the game's shared static state on a Canvas and uses it for four jobs: placing and
 * animating a vertical list of entries, drawing that list, drawing the in-game HUD and screen
 * effects, and deciding which sound may take over the audio channel. The list code shares one set
 * of fields. cellData holds the entry flags, cursorIndex2 the selection, gridX the entry count,
 * gridWidth the first visible entry and gridY the number of visible rows. Per-entry draw records
 * sit in animRecords in bands of gridX. loadSavedState rebuilds the world and then reads
 * saveBuffer back into every live entity, field by field, in sorted object order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable {
   /**
    * Read only by drawOverlay: while false, a flash colour of 16711680 is replaced with 16777215
    * before the screen is filled.
    */
   static boolean bloodEnabled;
   public static int frameTick;
   private static boolean blinkColor;
   private static int blinkVisible;
   private static int expDivisor;
   /**
    * Entry flags for the list. The top bit marks an entry the cursor skips and that is drawn from
    * the third record band. The low 28 bits (mask 268435455) are the entry value passed to
    * drawSpriteAt.
    */
   private static int[] cellData;
   /**
    * Index of the selected list entry. A negative value makes initBoardCells use the plain layout
    * positions with no blended offset.
    */
   private static int cursorIndex2;
   /**
    * First visible entry of the scrolling list. moveCursor shifts it by one when the selection
    * leaves the window.
    */
   private static int gridWidth;
   /**
    * Number of list entries, which is also the width of each record band in animRecords and
    * actors.
    */
   private static int gridX;
   /**
    * Number of list rows that fit on screen at once, used for the scroll window in moveCursor and
    * the non-map path of drawPlayfield.
    */
   private static int gridY;
   private static short[][][] layoutTable;
   static SpriteFrame[] sprites;
   /**
    * Draw records indexed by band times gridX plus entry. The bands are normal, selected,
    * disabled, then labels (three to five). Fields 2 and 3 are x and y, and field 8 is overridden
    * with a frame number.
    */
   private static short[][] animRecords;
   private static Player[] actors;
   private static int lastIndex;
   private static int levelIndex2;
   private static int cellIndex;
   private static boolean mapLoaded;
   static int cursor2;
   static int[] hasAnyFlag;
   private static Player hudSprite;
   private static Player bannerSprite;
   private static Player leftIcon;
   private static Player rightIcon;
   private static Player exitSprite;
   static int actionTimer;
   static boolean paused2;
   static boolean dirty2;
   private static boolean musicEnabled;
   private static boolean musicFlag;
   private static boolean resumeFlag;
   private static byte[][] soundTable;
   /**
    * Save block. Bytes 0 to 22 form a fixed header and per-entity records follow from offset 23.
    */
   private static byte[] saveBuffer;
   /**
    * Read cursor into saveBuffer, advanced by loadSavedState after every field it reads.
    */
   private static int readOffset;
   public static int health;
   public static int fadeAmount;
   static int dialogX2;
   public static final int[] colorPalette;
   static int levelIndex;
   /**
    * Focus the blend starts from. Together with blendStep (0 to 3) it moves entries from
    * prevFocus's offsets to cursorIndex2's offsets.
    */
   private static int prevFocus;
   private static int blendStep;
   static int[] counters;
   static int counterA;
   static int activeFlags;
   public static SpriteFrame[] digitSprites;
   private static boolean needsRedraw;
   public static Graphics graphics = null;
   static int frameDelta;
   static Random random;
   static int gaugeTarget;
   static int extraBits;
   static int extraLives = 0;
   static int[][] lookupGrid = null;
   static boolean dirty;
   static int fadeStep;
   static int dialogStep;

   private static void initBoardCells() {
      final int[][] largeOffsetsA = new int[][]{{16, 0}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsB = new int[][]{{0, 0}, {18, 2}, {18, 18}, {18, 18}, {18, 18}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsC = new int[][]{{0, 0}, {0, 0}, {16, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsD = new int[][]{{16, -16}, {16, -16}, {16, -16}, {16, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsE = new int[][]{{18, -18}, {18, -18}, {18, -18}, {18, -16}, {16, 0}, {0, 0}, {0, 0}};
      final int[][] largeOffsetsF = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
      final int[][][] largeOffsetTable = new int[][][]{largeOffsetsA, largeOffsetsB, largeOffsetsC, largeOffsetsD, largeOffsetsE, largeOffsetsF, largeOffsetsF};

      // Gives the normal, selected and disabled records of each column the same position, so a
      // column never jumps when its state changes. Both focus indexes must be below 7 and gridX at
      // most 7, the sizes of the offset tables.
      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < gridX; ++col) {
            // Each entry reads the odd rows of the layout page, so entry col uses row 2*col+1.
            final int layoutRow = (col << 1) + 1;
            final short baseX;
            final short baseY;
            // Only the base position depends on the mode, taken from layout page 11 in large mode
            // and page 4 otherwise. The offset tables apply in both modes.
            if (Config.isLargeMode()) {
               baseX = layoutTable[11][layoutRow][2];
               baseY = layoutTable[11][layoutRow][3];
            } else {
               baseX = layoutTable[4][layoutRow][2];
               baseY = layoutTable[4][layoutRow][3];
            }

            // With prevFocus 0, cursorIndex2 1 and col 0, the x offset runs from 16 toward 0 as 16
            // + (0-16)*blendStep/3. With Java's truncating division this gives 16, 11, 6 and 0 for
            // blendStep 0 to 3.
            if (cursorIndex2 < 0) {
               animRecords[gridX * row + col][2] = baseX;
               animRecords[gridX * row + col][3] = baseY;
            } else {
               // blend between the previous and the current offset over three steps
               animRecords[gridX * row + col][2] = (short)(baseX + largeOffsetTable[prevFocus][col][0] + (largeOffsetTable[cursorIndex2][col][0] - largeOffsetTable[prevFocus][col][0]) * blendStep / 3);
               animRecords[gridX * row + col][3] = (short)(baseY + largeOffsetTable[prevFocus][col][1] + (largeOffsetTable[cursorIndex2][col][1] - largeOffsetTable[prevFocus][col][1]) * blendStep / 3);
            }
         }
      }

   }

   private static void moveCursor() {
      // The loop walks toward index 0 until it finds an entry without the top flag bit, then
      // selects it and plays sound 18. At index 0 nothing changes, because the pre-decrement fails
      // the >= 0 test and the exit test short-circuits before reading cellData[-1].
      if (isFlagSet(1028)) {
         int index = cursorIndex2;
         // step upwards, skipping disabled entries
         while(true) {
            if (--index >= 0 && (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               cursorIndex2 = index;
               playSound(18);
               // Keeps the selection inside the visible window by scrolling it up one row.
               if (cursorIndex2 < gridWidth) {
                  --gridWidth;
               }
            }

            // Stops at the first enabled entry or at the top of the list. needsRedraw is set even
            // when the cursor did not move.
            if (index <= 0 || (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               needsRedraw = true;
               break;
            }
         }
      }

      // Mirror of the upward walk. The do-while stops at the last index or at the first enabled
      // entry below the cursor, whichever comes first.
      if (isFlagSet(2304)) {
         int index = cursorIndex2;
         // step downwards, skipping disabled entries
         do {
            ++index;
            if (index <= gridX - 1 && (cellData[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               cursorIndex2 = index;
               playSound(18);
               // The last visible entry is gridWidth + gridY - 1. Moving past it scrolls down one
               // row. For example, with gridWidth 2 and gridY 4, selecting entry 6 makes gridWidth
               // 3.
               if (cursorIndex2 > gridWidth + gridY - 1) {
                  ++gridWidth;
               }
            }
         } while(index < gridX - 1 && (cellData[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }
   }

   /**
    * Visits min(count, limit) entries starting at start and wrapping modulo count. Each entry
    * picks its actor from the same bands drawPlayfield uses: selected, then disabled, then normal.
    */
   private static void updateTiles(final int[] flags, final int count, final int limit, final int start, final int target, final int prevTarget) {
      for(int step = 0; step < (count < limit ? count : limit); ++step) {
         final int entry = (start + step) % count;
         final int actorIndex;
         if (target == entry) {
            actorIndex = entry + count;
         } else if ((flags[entry] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            actorIndex = entry + (count << 1);
         } else {
            actorIndex = entry;
         }

         if (actors[actorIndex] != null) {
            // Rebuilds the animation only when the target changed, and only for the entry losing
            // focus and the entry gaining it. All other actors just advance by frameDelta.
            if (prevTarget != target && (entry == prevTarget || entry == target)) {
               createAnim(actorIndex, animRecords[actorIndex]);
            }

            actors[actorIndex].setFrame(frameDelta);
            int lastSeen = lastIndex;
         }
      }

   }

   /**
    * Same focus-change rebuild as updateTiles, but over every column, using the even actor slots
    * 0, 2, 4 and so on.
    */
   private static void drawColumns(final int count, final int prevTarget, final int target) {
      for(int column = 0; column < count; ++column) {
         final int actorIndex = column << 1;
         if (actors[actorIndex] != null) {
            if (target != prevTarget && (column == target || column == prevTarget)) {
               createAnim(actorIndex, animRecords[actorIndex]);
            }

            actors[actorIndex].setFrame(frameDelta);
            int lastSeen = lastIndex;
         }
      }

   }

   private static void drawPlayfield() {
      // Two drawing paths. With a map loaded, the list shows half rows and clamps the tail into
      // the last one. Otherwise it falls through to a plain scrolling window.
      if (mapLoaded) {
         final int[] flags = cellData;
         final int layout = levelIndex2;
         final int selected = cursorIndex2;
         final int count = gridX;
         // The layout page has one header row plus two rows per visible entry. For example, 9 rows
         // give half = 4 visible entries.
         final int half = (layoutTable[layout].length - 1) / 2;
         final int arrowOffset = sprites[4].frameHeight(0) / 2;

         for(int slot = 0; slot < count; ++slot) {
            final int labelIndex = count * 3 + slot;
            if (animRecords[slot] != null) {
               short frameOverride = -1;
               // Entries past the visible rows reuse the row of the last visible entry, so a long
               // list draws into that one row.
               int row = (slot << 1) + 1;
               if (slot >= half) {
                  row = (half - 1 << 1) + 1;
               }

               boolean highlighted = false;
               short labelFrame;
               int recordIndex;
               // A slot is drawn highlighted when it is the selection. It is also highlighted when
               // it is the last visible row of a longer list and the selection has scrolled below
               // it. Otherwise the top flag bit chooses the disabled band over the normal one.
               if (selected != slot && (count <= half || half - 1 != slot || selected < half)) {
                  if ((flags[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                     frameOverride = layoutTable[layout][row][11];
                     labelFrame = layoutTable[layout][row][16];
                     recordIndex = (count << 1) + slot;
                  } else {
                     labelFrame = layoutTable[layout][row][14];
                     recordIndex = slot;
                  }
               } else {
                  frameOverride = layoutTable[layout][row][10];
                  labelFrame = layoutTable[layout][row][15];
                  recordIndex = count + slot;
                  highlighted = true;
               }

               // Works on a copy so that the frame override and the position tweaks below never
               // change the stored record.
               final short[] frame = new short[animRecords[recordIndex].length];
               copyShorts(animRecords[recordIndex], frame);
               if (frameOverride >= 0) {
                  frame[8] = frameOverride;
               }

               // When frameTick is not 7, a one-entry list and the last entry of a short list
               // borrow fields 6 and 7 from the last visible row's layout and move up by one
               // pixel. The one-entry case forces field 7 to 13.
               if (frameTick != 7) {
                  if (count == 1) {
                     frame[6] = layoutTable[layout][(half - 1 << 1) + 1][6];
                     frame[7] = 13;
                     --frame[3];
                  } else if (count < half && slot == count - 1) {
                     frame[6] = layoutTable[layout][(half - 1 << 1) + 1][6];
                     frame[7] = layoutTable[layout][(half - 1 << 1) + 1][7];
                     --frame[3];
                  }
               }

               final short[] label = new short[animRecords[labelIndex].length];
               // In frameTick 7, entries whose value is 70 draw their frame before the label, and
               // all other entries draw it after. The cursor actor is placed at the label of the
               // last or selected slot, shifted 40 pixels right for value 73.
               if (frameTick == 7) {
                  if ((flags[slot] & 268435455) == 70) {
                     drawSpriteFrame(frame, highlighted);
                  }

                  if (lastIndex == slot || slot == selected) {
                     actors[3].setFrame(frameDelta);
                     if ((flags[slot] & 268435455) == 73) {
                        Player cursorSprite = actors[3];
                        short x = animRecords[labelIndex][2];
                        int shift = (flags[slot] & 268435455) == 73 ? 40 : 0;
                        int y = animRecords[labelIndex][3] + arrowOffset;
                        cursorSprite.screenX = x + shift;
                        cursorSprite.screenY = y;
                        actors[3].draw();
                     }

                     if ((flags[slot] & 268435455) != 70 && (flags[slot] & 268435455) != 73) {
                        Player cursorSprite = actors[3];
                        short x = animRecords[labelIndex][2];
                        int shift = (flags[slot] & 268435455) == 73 ? 40 : 0;
                        int y = animRecords[labelIndex][3] + arrowOffset;
                        cursorSprite.screenX = x + shift;
                        cursorSprite.screenY = y;
                        actors[3].draw();
                     }
                  }

                  // The label is redrawn only for a selection that differs from lastIndex, from a
                  // copy that takes labelFrame when one exists. Value 70 forces label frame 1 in
                  // this branch and in the one after it.
                  if (lastIndex != slot && slot == selected) {
                     for(int i = 0; i < animRecords[labelIndex].length; ++i) {
                        label[i] = animRecords[labelIndex][i];
                     }

                     if (labelFrame >= 0) {
                        label[8] = labelFrame;
                     }

                     if (!actors[3].isActive() || actors[3].mode == 9) {
                        drawFrame(graphics, 0, 0, 0, 0);
                     }

                     if ((flags[slot] & 268435455) == 70) {
                        drawFrame(graphics, 0, 0, 240, 320);
                        label[8] = 1;
                     }

                     drawSpriteAt(flags[slot] & 268435455, layout, label, 0);
                     drawFrame(graphics, 0, 0, 240, 320);
                  } else if ((flags[slot] & 268435455) == 70) {
                     for(int i = 0; i < animRecords[labelIndex].length; ++i) {
                        label[i] = animRecords[labelIndex][i];
                     }

                     label[8] = 1;
                     drawSpriteAt(flags[slot] & 268435455, layout, label, 0);
                  }

                  if ((flags[slot] & 268435455) != 70) {
                     drawSpriteFrame(frame, highlighted);
                  }
               } else if (frameTick != 7 && slot < half) {
                  // Outside frameTick 7, each visible slot shows the entry shifted by selected -
                  // half + 1 once the selection passes the visible rows. With half 4 and selected
                  // 5, slot 0 shows entry 2 and slot 3 shows entry 5.
                  drawSpriteFrame(frame, highlighted);
                  if (selected > half - 1) {
                     drawSpriteAt(flags[slot + (selected - half + 1)] & 268435455, layout, animRecords[labelIndex], 0);
                  } else {
                     drawSpriteAt(flags[slot] & 268435455, layout, animRecords[labelIndex], 0);
                  }
               }
            }
         }

         // scroll arrows when the list is longer than the visible part
         if (frameTick != 7 && count > half) {
            // Frame 2 of sprites[5] is drawn above the first row and frame 3 below the last
            // visible row. For frameTick 10 or 13, or a selection between half and count-2, both
            // are drawn. The last entry gets only the upper one, through the early return, and a
            // selection above half gets only the lower one.
            if (frameTick != 13 && frameTick != 10 && (selected < half || selected >= count - 1)) {
               if (selected == count - 1) {
                  drawSprite(sprites[5], 2, animRecords[0][2], animRecords[0][3] - arrowOffset * 3 / 2 - 6);
                  return;
               }
            } else {
               drawSprite(sprites[5], 2, animRecords[0][2], animRecords[0][3] - arrowOffset * 3 / 2 - 6);
            }

            // The arrow is placed one and a half times the half-height of sprites[4] past the row,
            // plus a fixed gap of 10 pixels below (6 above for the upper arrow).
            drawSprite(sprites[5], 3, animRecords[half - 1][2], animRecords[half - 1][3] + arrowOffset * 3 / 2 + 10);
         }

         return;
      }

      // Non-map path: draws gridY consecutive entries from gridWidth, wrapping modulo gridX, with
      // the label band chosen by the same selected, disabled and normal rule.
      final int[] flags = cellData;
      final int layout = levelIndex2;
      final int cell = cellIndex;
      final int selected = cursorIndex2;
      final int count = gridX;
      final int scroll = gridWidth;
      final int visible = gridY;
      final short cellHeight = layoutTable[layout][cell][9];
      final short cellGap = layoutTable[layout][cell][10];
      // Indexed by the selected entry, so this path requires cursorIndex2 to be below 5.
      final int[] labelOffsets = new int[]{-16, -16, 18, 18, 18};

      for(int step = 0; step < (count < visible ? count : visible); ++step) {
         final int entry = (scroll + step) % count;
         // Every visible entry is shifted up by the full scrolled height. For example, a scroll of
         // 2 with cell height 20 and gap 4 gives -48.
         final int scrollOffset = -(scroll * (cellHeight + cellGap));
         final int recordIndex;
         final int labelIndex;
         if (selected == entry) {
            recordIndex = entry + count;
            labelIndex = entry + (count << 2);
         } else if ((flags[entry] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            recordIndex = entry + (count << 1);
            labelIndex = entry + count * 5;
         } else {
            recordIndex = entry;
            labelIndex = entry + count * 3;
         }

         // The highlight background and the label are drawn only when the selection differs from
         // lastIndex. The background is offset 36 pixels left and the label 30 pixels above the
         // background.
         if (lastIndex != entry && entry == selected) {
            sprites[4].paint(graphics, 0, 0, animRecords[labelIndex][2] - 36, animRecords[labelIndex][3] + labelOffsets[selected], 0);
            drawSpriteAt(flags[entry] & 268435455, layout, animRecords[labelIndex], labelOffsets[selected] - 30);
         }

         drawSpriteEntry(layout, animRecords[recordIndex], 0, scrollOffset);
      }
   }

   private static void drawOverlay() {
      // Layering order is background effects, world entities, then HUD, letterbox, dialog, fade
      // and menu, so later calls paint over earlier ones on the 240x320 screen.
      drawFrame(graphics, 0, 0, 240, 320);
      // Blanks the screen when bit 0 of dialogX2 or state flag 32 is set.
      if ((dialogX2 & 1) != 0 || (Entity.stateFlags & 32) != 0) {
         graphics.setColor(0);
         fillRect(graphics, 0, 0, 240, 320);
      }

      // A full-screen flash in the current blink colour while state flag 1 is set.
      if (Entity.hasStateFlag(1) && Entity.hasStateFlag(1)) {
         final int color = !bloodEnabled && getBlinkColor() == 16711680 ? 16777215 : getBlinkColor();
         graphics.setColor(color);
         fillRect(graphics, 0, 0, 240, 320);
      }

      // Paints three colour bands split 40 pixels above and below clipBounds[1], each alternating
      // between two shades with the blink state.
      if (Entity.hasStateFlag(256)) {
         int color = isBlinkVisible() ? 13290186 : 8026746;
         graphics.setColor(color);
         fillRect(graphics, 0, 0, 240, Entity.clipBounds[1] - 40);
         color = isBlinkVisible() ? 14145495 : 7500402;
         graphics.setColor(color);
         fillRect(graphics, 0, Entity.clipBounds[1] - 40, 240, 80);
         color = isBlinkVisible() ? 13750737 : 7697781;
         graphics.setColor(color);
         fillRect(graphics, 0, Entity.clipBounds[1] + 40, 240, 320 - (Entity.clipBounds[1] - 40));
      }

      Entity.drawVisible();
      final Player2 player = Player2.current;
      final int maxHealth = player.getMaxHealth();
      final int currentHealth = player.getHealth();
      // Countdown shown in whole seconds from a 30000-tick limit, clamped at 0. A timer of 12500
      // leaves 17500, which shows as 17.
      if ((Entity.stateFlags & 64) != 0) {
         int remaining = 30000 - ((Actor)player.partList[1]).timer;
         if (remaining < 0) {
            remaining = 0;
         }

         final int seconds = remaining / 1000;
         digitSprites[55].drawAt(graphics, seconds, layoutTable[13][14][2], layoutTable[13][14][3]);
      }

      // The HUD is drawn only when no letterbox fade is active.
      if (fadeAmount <= 0) {
         graphics.setColor(16711935);
         drawHudElement(13, 0, 0);
         if (checkFlag(32768)) {
            if (Player2.current.resetTimers() > 16 - sprites[7].frameLength(18)) {
               drawSprite(sprites[7], 18, layoutTable[13][2][2], layoutTable[13][2][3]);
            } else {
               drawHudElement(13, 2, 0);
            }
         } else if (Player2.current.resetTimers() > 16 - sprites[7].frameLength(17)) {
            drawSprite(sprites[7], 17, layoutTable[13][1][2], layoutTable[13][1][3]);
         } else {
            drawHudElement(13, 1, 0);
         }

         if (rightIcon != null) {
            rightIcon.setFrame(health);
            rightIcon.draw();
         }

         final short barX = layoutTable[13][12][2];
         final short barY = layoutTable[13][12][3];
         // Width scales with health, so max health must be non-zero. With a full width of 60,
         // health 25 and maximum 100, the bar is 15 wide.
         final int barWidth = layoutTable[13][12][5] * currentHealth / maxHealth;
         final short barHeight = layoutTable[13][12][6];
         drawFrame(graphics, barX, barY, barWidth, barHeight);
         if (leftIcon != null) {
            leftIcon.setFrame(health);
            leftIcon.draw();
         }

         drawFrame(graphics, 0, 0, 240, 320);
         drawHudElement(13, 3, 0);
         drawTextRow(new StringBuffer().append("").append(player.slots[0]).toString(), 13, 4);
         if (player.canFire && player.ammo > 0) {
            if (exitSprite != null) {
               exitSprite.setFrame(health);
               exitSprite.draw();
            }

            drawTextRow(new StringBuffer().append("").append(player.ammo).toString(), 13, 10);
         }

         if (paused2) {
            if (hudSprite != null) {
               hudSprite.setFrame(health);
               hudSprite.draw();
            }

            drawHudElement(13, 5, 0);
            final short meterX = layoutTable[13][13][2];
            final short meterY = layoutTable[13][13][3];
            // The action meter fills against a fixed maximum of 200. An actionTimer of 50 on an
            // 80-pixel bar gives 20, and the text reads "50 / 200".
            final int meterWidth = layoutTable[13][13][5] * actionTimer / 200;
            final short meterHeight = layoutTable[13][13][6];
            drawFrame(graphics, meterX, meterY, meterWidth, meterHeight);
            drawHudElement(13, 7, 0);
            drawFrame(graphics, 0, 0, 240, 320);
            drawHudElement(13, 8, layoutTable[13][13][5] * actionTimer / 200);
            drawTextRow(new StringBuffer().append(actionTimer).append(" / ").append(200).toString(), 13, 6);
         }

         if (dirty2 && bannerSprite != null) {
            bannerSprite.setFrame(health);
            // Positions are fixed point with 8 fractional bits, so posX >> 8 gives pixels. The
            // banner x follows the focus target relative to the camera, clamped to 0..240, on a
            // fixed row at y 288.
            int bannerX = (Entity.focusTarget.posX >> 8) - Actor.cameraX;
            if (bannerX < 0) {
               bannerX = 0;
            } else if (bannerX > 240) {
               bannerX = 240;
            }

            bannerSprite.screenX = bannerX;
            bannerSprite.screenY = 288;
            bannerSprite.draw();
         }

         if (Actor.abortFlag && Actor.cachedActor != null && Actor.cachedActor.getHealth() > 0) {
            final int bossMax = Actor.cachedActor.getMaxHealth();
            final int bossHealth = Actor.cachedActor.getHealth();
            int width = bossHealth * layoutTable[13][15][5] / bossMax;
            // Keeps a living boss visible on the bar. Health 1 of 500 on a 60-pixel bar computes 0
            // and is raised to 2.
            if (width < 2 && bossHealth > 0) {
               width = 2;
            }

            graphics.setColor(16711680);
            fillRect(graphics, layoutTable[13][15][2], layoutTable[13][15][3], width, layoutTable[13][15][6]);
            graphics.setColor(0);
            drawRect(graphics, layoutTable[13][15][2], layoutTable[13][15][3], layoutTable[13][15][5], layoutTable[13][15][6]);
         }
      }

      Player2.current.updateSpeed();
      // Black bars of fadeAmount height close in from the top and bottom edges.
      if (fadeAmount > 0) {
         graphics.setColor(0);
         fillRect(graphics, 0, 0, 240, fadeAmount);
         fillRect(graphics, 0, 320 - fadeAmount, 240, fadeAmount);
      }

      drawDialogText();
      drawFade();
      if (MenuSection.current != null) {
         MenuSection.current.paint();
      }

   }

   /**
    * soundTable rows are pairs of sound and value. The value of the first row matching the sound
    * is returned, or -1 when no row matches.
    */
   private static int lookupChannel(final int sound) {
      final int length = soundTable.length;

      for(int i = 0; i < length; ++i) {
         if (sound == soundTable[i][0]) {
            return soundTable[i][1];
         }
      }

      return -1;
   }

   /**
    * Any exception counts as idle audio, which lets getChannelFor grant the channel.
    */
   private static boolean isAudioReady() {
      try {
         if (Player.activeChannels[0] != 0) {
            return true;
         } else {
            return Player.isPlaying();
         }
      } catch (final Exception e) {
         return false;
      }
   }

   public static boolean isPlayingSound(final int sound) {
      try {
         if (Player.isPlaying() && Player.getCurrentSound() == sound) {
            return true;
         }

         return false;
      } catch (final Exception e) {
         return false;
      }
   }

   /**
    * Returns 0 to allow playback and -1 to drop the request. Idle audio always allows it.
    * Otherwise a sound whose table value is lower than the playing sound's may cut in, and so may
    * 12 over 25 and 33 over 15.
    */
   private static int getChannelFor(final int sound) {
      if (isAudioReady()) {
         if (lookupChannel(sound) < lookupChannel(Player.getCurrentSound())) {
            return 0;
         } else if (Player.getCurrentSound() == 25 && sound == 12) {
            return 0;
         } else {
            return Player.getCurrentSound() == 15 && sound == 33 ? 0 : -1;
         }
      } else {
         return 0;
      }
   }

   /**
    * Effects are sounds 6 to 38 and play only while musicEnabled is set. Anything else is ignored.
    */
   public static void playSound(final int sound) {
      if (musicEnabled && sound >= 6 && sound <= 38) {
         final int channel = getChannelFor(sound);
         if (channel != -1) {
            Player.playOnChannel(channel, sound, lookupChannel(sound));
         }

      }
   }

   /**
    * Sounds 0 to 5 play only while musicFlag is set. They always go to channel 0 once
    * getChannelFor allows them.
    */
   public static void playSoundOnChannel(final int sound) {
      if (musicFlag && sound < 6 && sound >= 0) {
         final int channel = getChannelFor(sound);
         if (channel != -1) {
            new StringBuffer().append("Play [").append(sound).append("] On Channel [").append(channel).append("]").toString();
            Player.playOnChannel(0, sound, lookupChannel(sound));
            int mode = frameTick;
         }

      }
   }

   /**
    * Stops playback when either audio switch is on. With both off, nothing is sent to Player.
    */
   public static void stopAudio() {
      if (musicEnabled || musicFlag) {
         Player.stopAll();
      }

   }

   public static void stopAllSounds() {
      stopAudio();
   }

   static void resetGame() {
      stopAudio();
      setPendingScreens(-1, -1, false);
      setGameState(19);
   }

   static void restartLevel() {
      clearTransientState();
      playSoundOnChannel(4);
      setGameState(22);
   }

   /**
    * With restore false, the player's progress is cleared and block 0 is read into saveBuffer.
    * With restore true, the buffer already held is decoded onto the rebuilt world.
    */
   private static void loadSavedState(final boolean restore) {
      beginFadeOut();
      resetWorld(false);
      if (!restore) {
         Player2.current.clearProgress();
         readBlock(saveBuffer, 0, (short)0);
      }

      ScriptRunner.reset();
      Actor.resetCamera();
      Entity.reinitAll();
      // Entity slots 0, 1 and 2 get the defaults 0, 20 and 40 unless the current level's palette
      // entry has bit 65536 set.
      if ((colorPalette[levelIndex] & 65536) == 0) {
         Entity.setSlotValue(0, 0);
         Entity.setSlotValue(1, 20);
         Entity.setSlotValue(2, 40);
      }

      Actor.cachedInstance.handleCommand(-2, 0, 0);
      // Sorting must come before decoding. Records are stored back to back in object order with no
      // ids, so a different order would put fields on the wrong entities.
      Entity.sortById();
      // Without a positive length short at offset 0, entities just run tickAll and keep their
      // fresh state.
      if (restore && hasSaveData()) {
         final int objectCount = Entity.objectCount;
         // object records start after the fixed header
         readOffset = 23;

         // Objects with id -1 have no record and are skipped. Every other object consumes exactly
         // the bytes its type flags call for.
         for(int i = 0; i < Entity.objectCount; ++i) {
            if (Entity.objectList[i].id != -1) {
               final Entity entity = Entity.objectList[i];
               // The flag bits of the entity's type decide which blocks follow in its record, in
               // the fixed order below.
               final int saveFlags = lookupFlags(entity.type);
               Actor actor = null;
               // 100 is 64 | 32 | 4, the three blocks that write through actor. Types with those
               // bits must therefore be Actor instances.
               if ((saveFlags & 100) != 0) {
                  actor = (Actor)entity;
               }

               // Saved positions are whole-pixel shorts shifted into 8.8 fixed point. Without this
               // block the entity returns to its home position.
               if ((saveFlags & 2) != 0) {
                  entity.setPosX(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
                  entity.setPosY(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
               } else {
                  entity.setPosX(entity.homePos[2] << 8);
                  entity.setPosY(entity.homePos[3] << 8);
               }

               if ((saveFlags & 1024) != 0) {
                  entity.setAltitude(readShortAt(saveBuffer, readOffset) << 8);
                  readOffset += 2;
                  entity.drawKey = readShortAt(saveBuffer, readOffset);
                  // The drawKey block takes four bytes although only its first short is read.
                  readOffset += 4;
               }

               if ((saveFlags & 16) != 0) {
                  entity.attributes = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  entity.extraData = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
               }

               // Types without this block restart with zero velocity.
               if ((saveFlags & 4) != 0) {
                  actor.velX = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.velY = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.energy = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  actor.cooldown = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
               } else {
                  entity.velX = 0;
                  entity.velY = 0;
               }

               // One int per slot, with the count taken from the rebuilt entity. The save must
               // have been written with the same slot array length.
               if ((saveFlags & 8) != 0 && entity.slots != null) {
                  for(int slot = 0; slot < entity.slots.length; ++slot) {
                     entity.slots[slot] = readIntAt(saveBuffer, readOffset);
                     readOffset += 4;
                  }
               }

               if ((saveFlags & 512) != 0) {
                  final short phase = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  entity.setPhase(phase);
               }

               // The record is read in full even when attribute 32768 skips applying it, so
               // readOffset stays aligned for the next entity.
               if ((saveFlags & 32) != 0) {
                  actor.kind = -86065491;
                  actor.state = -86065491;
                  actor.flags = 0;
                  actor.phase = 0;
                  actor.timer = 0;
                  final short tableRow = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final short tableColumn = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final int savedPhase = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  final int savedTimer = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  if (!entity.hasAttribute(32768)) {
                     actor.getTableIndex(tableRow, tableColumn);
                     actor.phase = savedPhase;
                     actor.timer = savedTimer;
                  }
               }

               if ((saveFlags & 256) != 0) {
                  final short value = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  entity.setStateValue(value, -1);
               }

               if ((saveFlags & 64) != 0) {
                  final short action = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final short speed = readShortAt(saveBuffer, readOffset);
                  readOffset += 2;
                  final int packed = readIntAt(saveBuffer, readOffset);
                  readOffset += 4;
                  // The packed int carries two 16-bit arguments for applyAction. The sentinel
                  // value instead puts the actor into its idle action.
                  final int high = packed >> 16;
                  final int low = packed & 65535;
                  if (packed != -86065491) {
                     actor.counter = packed;
                     actor.applyAction(action, high, low);
                     actor.setSpeed(speed);
                  } else {
                     actor.counter = packed;
                     actor.setIdle(action);
                     actor.setSpeed(speed);
                  }
               }

               // After decoding, each entity gets command -2, or -3 when attribute 32768 is set.
               if (!entity.hasAttribute(32768)) {
                  entity.handleCommand(-2, 0, 0);
               } else {
                  entity.handleCommand(-3, 0, 0);
               }
            }
         }

         // Header layout: 0-1 length, 2 animFrame, 3 ammo, 4 decayTimer, 5-8 sizeBytes, 9 cursor2,
         // 10-13 stateFlags, 14 resumeFlag, 15 counters[0], 16-17 counters[3] and 18-22
         // hasAnyFlag. That is 23 bytes, which is why records start at 23.
         for(int i = 0; i < 4; ++i) {
            Player2.sizeBytes[i] = saveBuffer[i + 5];
         }

         for(int i = 0; i < 5; ++i) {
            hasAnyFlag[i] = saveBuffer[i + 18];
         }

         Player2.current.animFrame = saveBuffer[2];
         cursor2 = saveBuffer[9];
         Entity.stateFlags = readIntAt(saveBuffer, 10);
         Player2.current.ammo = saveBuffer[3];
         Player2.current.decayTimer = saveBuffer[4];
         resumeFlag = saveBuffer[14] != 0;
         counters[0] = saveBuffer[15];
         counters[3] = readShortAt(saveBuffer, 16);
      } else {
         Entity.tickAll();
      }

      finishLoad();
      setGameState(15);
   }

   /**
    * Scans the whole pair list without stopping, so the last matching pair wins. An unknown type
    * gets 0, which means no record bytes, its home position and zero velocity.
    */
   private static int lookupFlags(final int type) {
      int result = 0;

      // pairs of (type, flags)
      for(int i = 0; i < Entity.typeFlagPairs.length / 2; ++i) {
         if (type == Entity.typeFlagPairs[i << 1]) {
            result = Entity.typeFlagPairs[(i << 1) + 1];
         }
      }

      return result;
   }

   /**
    * A save counts as present only when the buffer exists and its leading short is positive, so 0
    * or a negative value means empty.
    */
   private static boolean hasSaveData() {
      if (saveBuffer == null) {
         return false;
      }

      if (readShortAt(saveBuffer, 0) <= 0) {
         return false;
      }

      return true;
   }
}
