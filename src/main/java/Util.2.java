/*
 * A full-screen game canvas whose static fields hold global game state, with dispatchState routing
 * each screen lifecycle event to the branch chosen by frameTick. Event codes are 0 enter, 1
 * update, 2 paint, 3 leave, 4 hide and 5 show, and a screen's enter branch prepares the state that
 * its update and paint branches later read. Menu screens share one cursor model: the item ids in
 * cellData, the index cursorIndex2, and the dialog result held in inputLocked, gotoScreen and
 * gotoStep. A selection sets transitionType, actionCode and activeMenu, which updateTransition or
 * startTransition then act on.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields are shared by every screen branch, so a value written while one screen is active
 * is still there when another screen is entered.
 */
public final class Util extends Canvas implements StageTable, Runnable {
  static boolean bloodEnabled;
  private static boolean urlSupported;
  private static String supportUrl;
  /**
   * Compared with 5 and 15 to change behaviour depending on which screen came before the current
   * one.
   */
  private static int lastScene;
  /**
   * Selects which branch of dispatchState runs; screens 17 and 18 also read it to choose their
   * text style and exit target.
   */
  public static int frameTick;
  /**
   * Screen 13 checks this on leave: only a move to screen 15 adds the elapsed time to
   * pausedDuration, and paint draws its row only while it is -1.
   */
  private static int nextScene;
  private static boolean initialized;
  public static int elapsedTicks;
  private static int[] defaultSeq;
  private static int[] actionSeq;
  private static int[] backSeq;
  private static int[] activeMenu;
  /**
   * Action number passed to startTransition; for example 15 is chosen whenever a level is about to
   * start, and 7 or 16 come with backSeq.
   */
  private static int actionCode;
  /**
   * On screen 16 this is the vertical text position, starting at 288 and wrapping back to 288 once
   * the text has scrolled far enough up.
   */
  private static int loadIndex;
  static int[] indexes;
  private static int[] pageOffsets;
  private static int[] pageSizes;
  public static short[] palette;
  private static byte[] cacheFlags;
  private static int[] menuSeqA;
  private static int[] menuSeqB;
  private static int[] pauseSeq;
  private static int[] introSeq;
  private static int[] optionsSeq;
  private static int[] creditsSeq;
  private static int[] itemBuffer;
  private static int[] counters;
  /**
   * Item ids of the current list; only the low 28 bits are compared, because every test masks the
   * entry with 0x0FFFFFFF first.
   */
  private static int[] cellData;
  private static int cursorIndex2;
  private static int gridWidth;
  private static int gridX;
  private static int gridY;
  /**
   * Value 2 always goes with openDialog and makes the next key press set phase to 3; values 1 and
   * 4 go with an actionCode.
   */
  private static int transitionType;
  private static boolean dialogOpen;
  /**
   * Set while a dialog result is waiting; the next update clears it and reads gotoScreen and
   * gotoStep instead of handling navigation.
   */
  private static boolean inputLocked;
  /**
   * Compared with the id that was passed to openDialog, so each screen can tell which of its
   * dialogs produced the result.
   */
  private static int gotoScreen;
  /**
   * A value of 1 picks the branch a screen runs for that dialog; hide and show events set it to 0
   * while a dialog is open.
   */
  private static int gotoStep;
  private static short[][][] layoutTable;
  static SpriteFrame[] sprites;
  private static Player[] actors;
  /**
   * On screen 7, 2 means a selection is pending with a 500 timeout and 3 means startTransition
   * runs once advanceState returns true.
   */
  private static int phase;
  private static int phaseTimeout;
  private static int lastIndex;
  private static boolean mapLoaded;
  /**
   * One slot per stage per seven entries, all set to -1 on the first screen's enter.
   */
  private static int[] availableItems;
  static int actionTimer;
  static int bonusTimeLeft;
  static boolean paused;
  private static boolean musicFlag;
  private static boolean musicEnabled;
  public static int frameCounter;
  private static int enemyCount;
  private static int enemyLimit;
  public static int gaugeTarget;
  public static int bonusPoints;
  /**
   * Used by screens 2 and 3 as a step counter and by the menus as the level to start, so every
   * screen resets it before relying on it.
   */
  static int levelIndex;
  static int menuVariant;
  private static boolean resultFlag;
  private static boolean rankFlag;
  static boolean debugEnabled;
  private static byte[] flags;
  private static byte[] counters2;
  public static int[] stageScores;
  private static short[] textImage;
  /**
   * Screen 7 item toward which the cursor animation is moving; cursorIndex2 only catches up with
   * it when actor 3 finishes state 9.
   */
  private static int focusIndex;
  private static int prevFocus;
  /**
   * Counts up while actor 3 plays state 8, capped at 3, and is reset when the cursor catches up
   * with focusIndex.
   */
  private static int blendStep;
  /**
   * Update countdown for a delayed click sound on screen 14; -1 means nothing is pending.
   */
  private static int clickDelay;
  private static int pageIndex;
  private static int pageCount;
  private static int scrollSpeed;
  private static boolean dirtyFlag;
  static int extraLives;
  static int[] stats;
  private static long pauseStart;
  private static long endTime2;
  /**
   * Sum of milliseconds spent on screen 13 between arriving from screen 15 and returning to it.
   */
  private static long pausedDuration;
  private static boolean isAudio;
  private static int lastX;
  private static int lastY;
  private static boolean pendingFlag;
  static int bonusCount;
  static int activeCount;
  private static int languageIndex;
  private static boolean inputLocked2;
  /**
   * Slot 50 holds the splash frame loaded from "/4" and slot 55 the text sprite loaded from "/2",
   * which later screens use to wrap and draw text.
   */
  public static SpriteFrame[] digitSprites;
  private static String currentText;
  private static int cursorRow;
  private static int cursorCol;
  private static short[] textLayout;
  private static boolean needsRedraw;
  private static boolean isSlowDevice;
  static int[] cellOffsets;
  static int cursorPos;
  static int keyHold;
  static int animTick;
  private static String currentKeyTag;
  public static Graphics graphics = null;
  static boolean dirty2;
  static int frameDelta;
  private static boolean forceRedraw;
  private static int screenWidth = 240;
  private static int screenHeight = 320;
  private static MIDlet midlet;
  static int activeIndex;
  private static Util instance;
  static Random random;
  static int activeFlags;
  private static String encoding = "UTF-8";
  static int effectFlags = 0x0;
  /**
   * Only rows 0, 12, 13 and 14 are allocated, with lengths 5, 2, 5 and 1; each is passed to
   * applyEffect right after it is created.
   */
  static int[][] cachedRows = null;
  static int offsetX;
  static int offsetY;
  static int offsetStep;
  private static int effectMask = 0;

  // event: 0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show
  private void dispatchState(int event) {
    // Any Exception thrown by a screen branch is swallowed here, so that event ends silently and
    // whatever state was written before the throw remains.
    try {
      switch (frameTick) {
        case 1:
          if (event == 0) {
            encoding = "UTF-8";
            digitSprites = new SpriteFrame[56];
            pageOffsets = new int[56];
            pageSizes = new int[56];
            cacheFlags = new byte[38];

            effectFlags = 0x0;

            // Each row must exist before applyEffect is called with its index.
            cachedRows = new int[17][];
            cachedRows[0] = new int[5];
            applyEffect(0x0);
            cachedRows[12] = new int[2];
            applyEffect(12);
            cachedRows[13] = new int[5];
            applyEffect(13);
            cachedRows[14] = new int[1];
            applyEffect(14);
            effectMask = 0x0;

            musicFlag = musicEnabled = true;

            inputLocked2 = false;

            languageIndex = 0;
            languageIndex = 10;

            // Filling with -1 marks every slot as empty, because a newly created int array would
            // otherwise read as zero.
            availableItems = new int[StageTable.stageOffsets.length * 7];
            for (int i = 0; i < availableItems.length; i++) {
              availableItems[i] = -1;
            }

            try {
              // If the property is missing, toLowerCase throws, the catch below swallows it and
              // isSlowDevice keeps its previous value.
              final String platform = System.getProperty("microedition.platform");

              String str = null;
              if ((str = platform.toLowerCase()).indexOf("w995") != -1 || str.indexOf("t715a") != -1) {
                isSlowDevice = true;
              }
              // This runs after the first test and can clear the flag again; the last clause
              // excludes the longer model string, so a device matched by the first test stays
              // flagged.
              if (str.indexOf("k800i") != -1 || str.indexOf("w580i") != -1 || str.indexOf("j108i") != -1
                  || str.indexOf("w705") != -1 || (str.indexOf("t715") != -1 && str.indexOf("t715a") == -1)) {
                isSlowDevice = false;
              }
            } catch (Exception ex2) {
            }

            try {
              // Only the value "0" turns blood off; a missing property makes equals throw, and
              // bloodEnabled then keeps its previous value.
              bloodEnabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception ex3) {
            }
          }
          if (event == 1) {
            // The first update always leaves screen 1 at once, so the setup above runs exactly
            // once per entry.
            changeScreen(2);
          }
          if (event == 4) {
            inputLocked2 = false;
          }
          if (event == 5) {
            inputLocked2 = true;
          }
          break;
        case 2:
          if (event == 0) {
            // The stream opened here is used by loadFrame and closed by releaseStream before
            // garbage collection, so the raw data is not kept in memory.
            open("/4");
            currentKeyTag = "/4";
            digitSprites[50] = loadFrame(0, 1, 1, true);
            releaseStream();
            System.gc();
            currentKeyTag = "";

            needsRedraw = true;
            levelIndex = 0;
          }
          if (event == 1) {
            // On the first update the tick count is restarted, so the 3000 limit is measured from
            // this screen and not from start-up.
            if (levelIndex == 0) {
              elapsedTicks = 0;
            }

            // Both conditions are needed: the loading step at levelIndex 1 must already have run,
            // and more than 3000 ticks must have passed.
            if (elapsedTicks > 3000 && levelIndex >= 2) {
              changeScreen(3);
            }

            // The second update loads the strings for languageIndex and the text sprite 55 from
            // "/2", after a first update has already let the splash be painted.
            if (levelIndex == 1) {
              loadStringTable("/" + languageCode(languageIndex), 0);

              open("/2");
              currentKeyTag = "/2";
              digitSprites[55] = loadFrame(1, 1, 0, false);

              short data[] = (short[]) readObject(3);
              digitSprites[55].setData(data);

              releaseStream();
            }

            levelIndex++;
          }

          if (event == 2) {
            if (needsRedraw || forceRedraw) {
              graphics.setColor(0xFF000000);
              fillRect(graphics, 0, 0, 240, 320);

              digitSprites[50].draw(graphics, 0, 120, 160, 0, 0, 0);
            }
          }

          if (event == 3) {
            levelIndex = 0;
          }
          break;
        case 3:
          if (event == 0) {
            needsRedraw = true;

            // Text is wrapped to a width of 230 and stored in textImage so paint does not wrap it
            // again on every frame.
            textImage = digitSprites[55].wrapText(formatText(292), 230);
          }

          // Each page stays on screen for more than 3000 ticks: the first timeout swaps to text
          // 293 and restarts the clock, and the second moves to screen 5 with defaultSeq.
          if (event == 1 && elapsedTicks > 3000) {
            if (levelIndex == 0) {
              levelIndex++;
              elapsedTicks = 0;

              textImage = digitSprites[55].wrapText(formatText(293), 230);
            } else {
              activeMenu = defaultSeq;
              changeScreen(5);
            }
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            graphics.setColor(0xFF000000);
            fillRect(graphics, 0, 0, 240, 320);

            if (levelIndex == 0) {
              digitSprites[50].draw(graphics, 1, 120, 160, 0, 0, 0);
              digitSprites[55].drawText(graphics, formatText(292), textImage, 120, 240, 0, 0xffffffff, 0x3);
            } else {
              digitSprites[55].drawText(graphics, formatText(293), textImage, 120, 160, 0, 0xffffffff, 0x3);
            }
          }

          if (event == 3) {
            // The splash frame is only used by screens 2 and 3, so leaving screen 3 drops it.
            digitSprites[50] = null;
            levelIndex = 0;
          }
          break;
        case 4:
          if (event == 0) {
            musicEnabled = false;
            musicFlag = false;

            setListItems(5, introSeq);
            setPendingScreens(-1, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            loadScene(5, 6);
            resetCounters();
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              // Answering dialog 28 with step 1 turns both music flags on; any other step turns
              // them off.
              if (gotoScreen == 28) {
                if (gotoStep == 1) {
                  musicEnabled = true;
                  musicFlag = true;
                } else {
                  musicEnabled = false;
                  musicFlag = false;
                }
              }
            } else {
              handleNavigation();

              // 49184 is 32 | 16384 | 32768, the same three masks that screen 26 maps to one
              // feature.
              if (isKeyDown(49184)) {
                // Item 6 turns music on and starts action 6, while item 7 goes straight to screen
                // 6 with music off.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 6) {
                  transitionType = 4;
                  actionCode = 6;
                  musicEnabled = true;
                  musicFlag = true;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 7) {
                  changeScreen(6);
                  musicEnabled = false;
                  musicFlag = false;
                }
                playSound(17);
              }
              updateTransition();
            }
          }

          if (event == 2) {
            drawItem(3, 2);
            drawRow(6);
            drawItem(7, 0);
            drawSpriteAt(28, 7, layoutTable[7][1], 0);
          }
          break;
        case 5:
          // Screens 5, 10, 15, 19, 20, 28, 29, 30 and 31 pass every event code unchanged to their
          // own handlers.
          updateStage(event);
          break;
        case 6:
          if (event == 0) {
            setPendingScreens(-1, -1, false);

            cursorRow = 1;
            cursorCol = 0;
            clearSlots();
            playSoundOnChannel(0);
          }
          if (event == 1) {
            // 16416 is 16384 | 32.
            if (isKeyDown(16416)) {
              changeScreen(7);
              playSound(17);
            }
            needsRedraw = true;
          }
          if (event == 2) {
            drawRowAt(0, 0, 0);

            // blinking text
            if ((System.currentTimeMillis() & 0x200L) != 0) {
              drawTextAt(172, 0, 1);
            }

            drawTextAt(48, 0, 2);
          }
          break;
        case 7:
          if (event == 0) {
            resetMenus();
            if (rankFlag) {
              setListItems(0, menuSeqA);
            } else {
              setListItems(0, menuSeqB);
            }

            // Items 70 and 73 lead to screen 26, so they are removed when PromoScreen reports the
            // matching capability missing.
            if (!PromoScreen.hasFeature()) {
              removeListItem(70);
            }
            if (!PromoScreen.hasExtra()) {
              removeListItem(73);
            }

            setPendingScreens(82, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            debugEnabled = false;

            // The row loaded here must match the one drawn in paint, which checks hasExtra the
            // same way to pick 11 or 4.
            loadScene(0, PromoScreen.hasExtra() ? 11 : 4);

            resetCounters();

            // Actor 3 drives the highlight animation: state 8 plays at the focused item and state
            // 9 while the focus moves.
            actors[3] = new Player(sprites[4], 0);
            actors[3].play(8, 1);

            focusIndex = prevFocus = cursorIndex2;
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;
              cursorCol = 0;
              cursorRow = 1;

              // On a step-1 answer to dialog 42 this sets frameDelta to -1 and returns, skipping
              // the animation restart and the redraw flag.
              if (gotoScreen == 42 && gotoStep == 1) {
                frameDelta = -1;
                return;
              }
              actors[3].play(8, 1);
            } else {

              // Navigation works on focusIndex; the real cursor is saved first so it can be
              // restored if the focus does not move.
              int savedIndex = cursorIndex2;
              int oldFocus = focusIndex;
              cursorIndex2 = focusIndex;
              if (transitionType == 0) {
                int startIndex = cursorIndex2;

                // moveCursor is only called when lastIndex is negative; otherwise the grid update
                // alone decides the new index.
                if (lastIndex < 0) {
                  moveCursor();
                }

                if (mapLoaded) {
                  drawColumns(gridX, cursorIndex2, startIndex);
                } else {
                  updateTiles(cellData, gridX, gridY, gridWidth, cursorIndex2, startIndex);
                }
              }

              // When the focus moved, cursorIndex2 is put back to the old item so it stays drawn
              // while state 9 plays; for example, moving from item 2 to 3 leaves prevFocus 2,
              // focusIndex 3 and cursorIndex2 2.
              if (oldFocus != cursorIndex2) {
                prevFocus = oldFocus;
                focusIndex = cursorIndex2;
                cursorIndex2 = oldFocus;
                actors[3].play(9, 1);
              } else {
                cursorIndex2 = savedIndex;
              }

              // Once state 9 has finished, the cursor catches up with the focus and state 8 starts
              // again with blendStep back at 0.
              if (actors[3].isFinished() && cursorIndex2 != focusIndex && actors[3].state == 9) {
                cursorIndex2 = focusIndex;
                actors[3].play(8, 1);
                blendStep = 0;
              }

              if (!actors[3].isFinished()) {
                if (actors[3].state == 8) {
                  ++blendStep;
                  if (blendStep >= 3) {
                    blendStep = 3;
                  }
                }
              }

              initBoardCells();

              // While the move animation runs, no selection or back key is handled, and
              // advanceState below is skipped as well.
              if (!actors[3].isFinished() && actors[3].state == 9) {
                return;
              }

              if (isKeyDown(49184) && phase != 2) {
                cursorIndex2 = focusIndex;

                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 161) {
                  // Item 161 starts at the level stored in counters2 for menuVariant, while item
                  // 69 starts at level 0 with debugEnabled set.
                  levelIndex = counters2[menuVariant];
                  transitionType = 1;
                  actionCode = 15;
                  activeMenu = actionSeq;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 69) {
                  levelIndex = 0;
                  transitionType = 1;
                  actionCode = 15;
                  activeMenu = actionSeq;
                  debugEnabled = true;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 68) {
                  transitionType = 4;
                  actionCode = 8;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 76) {
                  transitionType = 4;
                  actionCode = 10;
                  // counters[3] is zeroed before action 10; screen 14 writes its cursor index into
                  // this same slot when it is left.
                  counters[3] = 0;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 80) {
                  transitionType = 4;
                  actionCode = 28;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 77) {
                  transitionType = 4;
                  actionCode = 17;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 79) {
                  transitionType = 4;
                  actionCode = 16;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 70) {
                  // Items 70 and 73 both lead to action 26 and differ only in isAudio, which
                  // screen 26 reads on enter to choose its content.
                  transitionType = 4;
                  actionCode = 26;
                  isAudio = false;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 73) {
                  transitionType = 4;
                  actionCode = 26;
                  isAudio = true;
                }

                // Items 70 and 73 skip the move animation; every other selection plays state 9.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) != 73 && (cellData[cursorIndex2] & 0x0FFFFFFF) != 70) {
                  actors[3].play(9, 1);
                }

                playSound(17);
              } else if (isKeyDown(65536)) {
                transitionType = 2;
                openDialog(42, 0);

                playSound(17);
              }

              // A dialog request goes straight to phase 3; any other selection enters phase 2 with
              // a 500 timeout unless phase 2 is already running.
              if (isKeyDown(49184) || wasKeyPressed(65536)) {
                if (transitionType == 2) {
                  phase = 3;
                } else if (phase != 2) {
                  phase = 2;
                  phaseTimeout = 500;
                }
              }
            }

            if (advanceState(activeIndex)) {
              needsRedraw = true;

              if (phase == 3) {
                startTransition(transitionType, actionCode, activeMenu);
              }
            }

            needsRedraw = true;
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 0);

            if (!dialogOpen) {
              if (PromoScreen.hasExtra()) {
                drawRow(11);
              } else {
                drawRow(4);
              }
            }
          }

          if (event == 4) {
            // Hiding the canvas while a dialog is open resets the chosen step, so a dialog cannot
            // resolve with a stale answer.
            if (dialogOpen) {
              gotoStep = 0;
            }
          }
          break;
        case 8:
          if (event == 0) {
            setListItems(11, creditsSeq);
            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(11, 9);
            resetCounters();
          }
          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;

              // Reached only when rankFlag was set, since dialog 47 is opened only in that case.
              if (gotoScreen == 47 && gotoStep == 1) {
                // reset save data
                transitionType = 1;
                actionCode = 15;

                activeMenu = actionSeq;
                levelIndex = 0;
                counters2[menuVariant] = 0;
                // The stored level for this menuVariant is reset to 0, its list count is set to 1,
                // and saveSettings writes both.
                flags[menuVariant] = (byte) 1;

                saveSettings();
              }
            } else {
              handleNavigation();

              if (isKeyDown(49184)) {
                // Item 67 asks for confirmation through dialog 47 only when rankFlag is set;
                // otherwise it starts level 0 at once.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 67) {
                  if (rankFlag) {
                    transitionType = 2;
                    openDialog(47, 0);
                  } else {
                    levelIndex = 0;
                    transitionType = 1;
                    actionCode = 15;
                    activeMenu = actionSeq;
                  }
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 50) {
                  transitionType = 4;
                  actionCode = 9;
                  counters[3] = 0;
                }

                playSound(17);
              } else if (isKeyDown(65536)) {
                transitionType = 4;
                actionCode = 7;

                playSound(19);
              }
              updateTransition();
            }

            if (advanceState(activeIndex)) {
              needsRedraw = true;

              if (phase == 3) {
                startTransition(transitionType, actionCode, activeMenu);
              }
            }

            needsRedraw = true;
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 2);

            // While the level-start sequence is active the menu row is hidden, so only the
            // background is drawn.
            if (!dialogOpen && activeMenu != actionSeq) {
              drawRow(9);
              drawItem(8, 0);
              drawSpriteAt(68, 8, layoutTable[8][1], 0);
            }
          }

          if (event == 4) {
            if (dialogOpen) {
              gotoStep = 0;
            }
          }
          break;
        case 9:
          if (event == 0) {
            // The list shows the first flags[menuVariant] entries of itemBuffer; with a count of
            // 3, picking the second entry sets levelIndex to 1.
            int[] items = new int[flags[menuVariant]];

            System.arraycopy(itemBuffer, 0, items, 0, flags[menuVariant]);

            setListItems(12, items);
            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(12, 9);
            resetCounters();
          }

          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;
            } else {
              handleNavigation();

              if (isKeyDown(49184)) {
                levelIndex = cursorIndex2;

                transitionType = 1;
                actionCode = 15;

                activeMenu = actionSeq;

                playSound(17);
              } else if (isKeyDown(65536)) {
                transitionType = 4;
                actionCode = 8;
                playSound(19);
              }
            }
            updateTransition();
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawItem(3, 2);
            drawRow(9);
            drawItem(8, 0);
            drawSpriteAt(50, 8, layoutTable[8][1], 0);
          }
          break;
        case 10:
          updateItemMenu(event);
          break;
        case 13:
          if (event == 0) {
            if (lastScene == 15) {
              playSound(17);
            }

            try {
              // A value of "0" disables the URL item; a missing property makes equals throw and is
              // treated the same way.
              urlSupported = !(supportUrl = midlet.getAppProperty("URL-SUPPORT")).equals("0");
            } catch (Exception ex2) {
              urlSupported = false;
            }

            clearSlots();
            resetMenus();
            lastY = -1;
            lastX = -1;
            pendingFlag = false;

            setListItems(4, pauseSeq);
            if (!urlSupported) {
              removeListItem(163);
            }

            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(4, 9);
            resetCounters();

            // The start time is taken only when arriving from screen 15, matching the leave branch
            // that only counts a return to 15.
            if (lastScene == 15) {
              pauseStart = System.currentTimeMillis();
            }
            updatePauseState();
          }

          // For example, entering at 10000 ms and leaving at 14500 ms adds 4500 to pausedDuration.
          if (event == 3 && nextScene == 15) {
            endTime2 = System.currentTimeMillis();
            pausedDuration += endTime2 - pauseStart;
          }

          if (event == 1) {
            if (inputLocked) {
              inputLocked = false;

              cursorCol = 0;
              cursorRow = 1;

              if (gotoScreen == 166 && gotoStep == 1) {
                // Answering dialog 166 with step 1 returns to screen 5 with backSeq and action 7,
                // and clears the pending screens first.
                activeMenu = backSeq;
                actionCode = 7;
                setPendingScreens(-1, -1, false);
                changeScreen(5);
                return;
              }

              if (gotoScreen == 42 && gotoStep == 1) {
                // For the URL item the request is made, and frameDelta is set to -1 only when
                // platformRequest returns true; an exception simply ends the update.
                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 163) {
                  try {
                    if (((MIDlet) GloftASC3.instance).platformRequest(supportUrl)) {
                      frameDelta = -1;
                    }
                    return;
                  } catch (Exception ex2) {
                    return;
                  }
                }
                frameDelta = -1;
                return;
              }

              // Dialog 168 counts the event in stats[1] and calls loadSavedState(true), while
              // dialog 169 calls loadSavedState(false) and then resets progress.
              if (gotoScreen == 168 && gotoStep == 1) {
                setPendingScreens(-1, -1, false);
                stats[1]++;
                dirtyFlag = true;
                loadSavedState(true);
                return;
              }

              if (gotoScreen == 169 && gotoStep == 1) {
                setPendingScreens(-1, -1, false);
                dirtyFlag = true;
                loadSavedState(false);
                resetProgress();
                return;
              }
            } else {
              handleNavigation();

              if (isKeyDown(49184)) {
                playSound(17);

                if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 163) {
                  transitionType = 2;
                  openDialog(42, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 164) {
                  inputLocked2 = false;
                  transitionType = 4;
                  actionCode = 15;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 162) {
                  transitionType = 2;
                  openDialog(168, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 165) {
                  transitionType = 2;
                  openDialog(169, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 76) {
                  transitionType = 4;
                  actionCode = 14;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 77) {
                  transitionType = 4;
                  actionCode = 18;
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 65) {
                  transitionType = 2;
                  openDialog(166, 0);
                } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 82) {
                  transitionType = 2;
                  openDialog(42, 0);
                }
              } else if (isKeyDown(65536)) {
                transitionType = 4;
                actionCode = 15;
                playSound(17);
              }
              updateTransition();
            }
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawBackground();

            // The full-screen black fill is skipped only when cursorRow is 0 while a dialog is
            // open.
            if (cursorRow != 0 || !dialogOpen) {
              graphics.setColor(0);
              fillRect(graphics, 0, 0, 240, 320);
            }

            if (!dialogOpen && nextScene == -1) {
              drawRow(9);
            }
          }

          if (event == 4) {
            if (dialogOpen) {
              gotoStep = 0;
            }
            updatePauseState();
          }

          // Hide and show events are handled the same way here: the dialog step is cleared and the
          // pause state refreshed.
          if (event == 5) {
            if (dialogOpen) {
              gotoStep = 0;
            }
            updatePauseState();
          }
          break;
        case 14:
          if (event == 0) {
            setListItems(2, optionsSeq);
            // These four ids are always removed, so the shared options list shows only the
            // remaining entries on this screen.
            removeListItem(151);
            removeListItem(79);
            removeListItem(51);
            removeListItem(9);

            // Each pair of ids is a toggle with an on and an off id, so the list is adjusted to
            // match the current flags before it is shown.
            if (!musicEnabled) {
              replaceListItem(30, 31);
            }
            if (!musicFlag) {
              replaceListItem(32, 33);
            }

            setPendingScreens(2, 0, false);

            cursorRow = 1;
            cursorCol = 0;
            needsRedraw = true;

            loadScene(3, 9);
            resetCounters();
          }

          if (event == 3) {
            // The cursor is stored in counters[3] for later use, and a pending delayed click is
            // cancelled.
            counters[3] = cursorIndex2;
            clickDelay = -1;
            if (isPlayingSound(5)) {
              stopAudio();
            }
          }

          if (event == 1) {
            // delayed click sound after the music is switched back on
            if (clickDelay >= 0 && --clickDelay < 0) {
              playSound(17);
            }

            handleNavigation();

            if (isKeyDown(49184)) {
              if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 30) {
                // Writing the plain id replaces the whole entry, so the next press takes the
                // opposite branch.
                cellData[cursorIndex2] = 31;
                if (isPlayingSound(5)) {
                  stopAudio();
                }
                musicEnabled = false;
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 31) {
                cellData[cursorIndex2] = 30;
                musicEnabled = true;
                playSoundOnChannel(5);
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 32) {
                cellData[cursorIndex2] = 33;
                musicFlag = false;
                if (!musicEnabled) {
                  stopAudio();
                }
              } else if ((cellData[cursorIndex2] & 0x0FFFFFFF) == 33) {
                cellData[cursorIndex2] = 32;
                musicFlag = true;
                // If channel 5 is still playing, it is stopped and the click is delayed by three
                // updates instead of being played now.
                if (musicEnabled && isPlayingSound(5)) {
                  stopAudio();
                  clickDelay = 3;
                } else {
                  playSound(17);
                }
              }
              needsRedraw = true;
            } else if (isKeyDown(65536)) {
              playSound(19);
              transitionType = 4;
              actionCode = 13;
              // Settings are saved only on the back key, so toggles made on this screen are
              // written out together when it is left.
              saveSettings();
            }
            updateTransition();
          }

          if (event == 2 && (needsRedraw || forceRedraw)) {
            drawBackground();
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            drawRow(9);
            drawItem(8, 0);
            drawSpriteAt(76, 8, layoutTable[8][1], 0);
          }
          break;
        case 15:
          runPhase(event);
          break;
        case 16:
          if (event == 0) {
            // The pending screens differ depending on whether this screen was reached from screen
            // 5 or from elsewhere.
            if (lastScene == 5) {
              setPendingScreens(-1, 4, false);
            } else {
              setPendingScreens(2, -1, false);
            }

            String template = currentText = formatText(210);
            String version = midlet.getAppProperty("MIDlet-Version");
            // The template from text 210 is filled with the MIDlet-Version property as its only
            // parameter.
            currentText = insertParams(template, new String[]{version});
            textLayout = digitSprites[55].wrapText(currentText, 220);

            loadIndex = 288;

            scrollSpeed = 2;
          }
          if (event == 1) {
            if (isKeyDown(49184) && lastScene == 5) {
              playSound(17);
              if (PromoScreen.hasFeature()) {
                changeScreen(27);
              } else {
                changeScreen(7);
              }
            }

            // The two exits depend on the previous screen: coming from 5 only the confirm keys
            // leave, otherwise only the back key leaves, to screen 10.
            if (isKeyDown(65536) && lastScene != 5) {
              playSound(19);
              changeScreen(10);
            }

            // 2304 is 256 | 2048 and 1028 is 4 | 1024; the first speeds scrolling up to 4, and the
            // second holds it at 0 while loadIndex is positive and otherwise reverses it down to
            // -4.
            if (hasFlag(2304)) {
              if (++scrollSpeed > 4) {
                scrollSpeed = 4;
              }
            } else if (hasFlag(1028)) {
              if (loadIndex > 0) {
                scrollSpeed = 0;
              } else {
                if (--scrollSpeed < -4) {
                  scrollSpeed = -4;
                }
              }
            } else {
              scrollSpeed = 2;
            }

            // With a value of 20 here and 10 in textLayout[0], the text wraps at -200; at speed 2
            // that takes (288 + 200) / 2 = 244 updates.
            final int lineHeight = digitSprites[55].getWidth() + digitSprites[55].getHeight();
            if (loadIndex > -lineHeight * textLayout[0]) {
              loadIndex -= scrollSpeed;
            } else {
              loadIndex = 288;
            }

            updateTransition();

            // The channel 0 sound is restarted whenever it has stopped, so it loops for as long as
            // this screen stays open.
            if (!isPlayingSound(0)) {
              playSoundOnChannel(0);
            }
          }

          if (event == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            fillGradientSpans(0, 160, 240, 160, 0xFF000000, 0, 16);

            digitSprites[55].setStyle(1);
            digitSprites[55].drawText(graphics, currentText, textLayout, 120, loadIndex, 0x0, 0x3e7, 0x11);
          }
          break;
        case 17:
        case 18:
          if (event == 0) {
            setPendingScreens(2, -1, false);

            pageIndex = 0;

            // Screen 17 uses style 1 and screen 18 style 0; this is set again before every wrap,
            // because the width of the wrapped text depends on the style.
            if (frameTick != 17) {
              digitSprites[55].setStyle(0);
            } else {
              digitSprites[55].setStyle(0x1);
            }

            // Page text ids start at 295, so page index n shows text 295 + n.
            textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
          }
          if (event == 1) {
            // 8256 is 64 | 8192 and 4112 is 16 | 4096.
            if (isKeyDown(8256)) {
              playSound(18);
              needsRedraw = true;
              pageIndex = (pageIndex + 1) % pageCount;

              if (frameTick != 17) {
                digitSprites[55].setStyle(0);
              } else {
                digitSprites[55].setStyle(0x1);
              }

              textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
            } else if (isKeyDown(4112)) {
              playSound(18);
              needsRedraw = true;
              // Adding pageCount before the modulo keeps the index from going negative; with 3
              // pages, stepping back from 0 gives (0 - 1 + 3) % 3 = 2.
              pageIndex = ((pageIndex - 1) + pageCount) % pageCount;

              if (frameTick != 17) {
                digitSprites[55].setStyle(0);
              } else {
                digitSprites[55].setStyle(0x1);
              }

              textImage = digitSprites[55].wrapText(formatText(295 + pageIndex), layoutTable[16][2][5]);
            } else if (isKeyDown(65536)) {
              playSound(19);
              // Screen 17 returns to screen 7 and screen 18 returns to screen 13.
              if (frameTick == 17) {
                changeScreen(7);
              } else {
                changeScreen(13);
              }
            }
          }
          if (event == 2) {
            if (needsRedraw || forceRedraw) {
              drawItem(14, 0);

              if (frameTick != 17) {
                fillCache(0xE3101010);
                tileClipped(graphics, 0, 0, 240, 320);

                drawItem(16, 0);
                drawTextRow(formatText(77), 16, 1);

                digitSprites[55].setStyle(0);
              } else {
                drawItem(16, 0);
                drawTextRow(formatText(77), 16, 1);

                digitSprites[55].setStyle(0x1);
              }
              drawTextEntry(formatText(295 + pageIndex), layoutTable[16][2], textImage);

              // The page label is one-based, so index 0 of 3 reads "1 / 3".
              drawTextRow("" + (pageIndex + 1) + " / " + pageCount, 16, 3);

              drawItem(16, 4);
              drawItem(16, 5);
            }
          }
          break;
        case 19:
          updateShopScreen(event);
          break;
        case 20:
          updateSellScreen(event);
          break;
        case 21:
          if (event == 0) {
            setPendingScreens(-1, 4, false);

            // Text 240 is shown when resultFlag is false; otherwise text 241 appears for
            // menuVariant 0 and text 242 for any other variant.
            int textId = resultFlag ? (menuVariant == 0 ? 241 : 242) : 240;

            // The style of sprite 55 is changed only while wrapping and then restored, so other
            // screens keep the style they set.
            final int savedStyle = digitSprites[55].getStyle();
            final int style = layoutTable[15][0][8];
            digitSprites[55].setStyle(style);
            textImage = digitSprites[55].wrapText(formatText(textId), layoutTable[15][0][5]);
            digitSprites[55].setStyle(savedStyle);
          }
          if (event == 1) {
            if (isKeyDown(49184)) {
              playSound(17);
              actionCode = 16;
              activeMenu = backSeq;
              changeScreen(5);
            }
          }
          if (event == 2) {
            drawItem(3, 2);

            int textId = resultFlag ? (menuVariant == 0 ? 241 : 242) : 240;

            drawTextEntry(formatText(textId), layoutTable[15][0], textImage);
          }
          if (event == 3) {
            // Clearing the flag on leave means the next visit shows text 240 unless resultFlag is
            // set again.
            resultFlag = false;
          }
          break;
        case 22:
          if (event == 0) {
            beginFadeIn();
          }

          if (event == 1) {
            updateFade();

            // After the fade finishes, this counts the event in stats[1], stops the audio and
            // calls loadSavedState(true), the same as answering dialog 168 on screen 13.
            if (isFadeDone()) {
              stats[1]++;
              dirtyFlag = true;

              stopAudio();
              loadSavedState(true);
            }
          }
          if (event == 2) {
            drawFade();

            // The screen is blacked out once enemyCount exceeds enemyLimit - 2; with a limit of 10
            // that happens from 9 onward.
            if (enemyCount > enemyLimit - 2) {
              graphics.setColor(0);
              fillRect(graphics, 0, 0, 240, 320);
            }
          }
          if (event == 4) {
            inputLocked2 = false;
          }
          if (event == 5) {
            inputLocked2 = true;
          }
          break;
        case 26:
          if (event == 0) {
            setPendingScreens(-1, -1, false);
            stopAudio();

            if (!isAudio) {
              PromoScreen.showText(formatText(39));
            } else {
              PromoScreen.showDefault();
            }
          }
          if (event == 1) {
            final int key = pressedMask();

            int feature = 0;

            // Pairs or triples of key masks map to one feature id; any other mask leaves the id at
            // 0 before it is passed to tryUnlock.
            switch (key) {
              case 4:
              case 1024:
                feature = 21;
                break;
              case 16:
              case 4096:
                feature = 23;
                break;
              case 32:
              case 16384:
              case 32768:
                feature = 25;
                break;
              case 64:
              case 8192:
                feature = 24;
                break;
              case 256:
              case 2048:
                feature = 32;
                break;
              case 65536:
                feature = 26;
                break;
              default:
                break;
            }

            if (PromoScreen.tryUnlock(feature)) {
              changeScreen(7);
            }
          }
          if (event == 2) {
            // Throwable is caught here, so a failure while painting this screen does not reach the
            // outer handler.
            try {
              PromoScreen.paint(graphics);
            } catch (Throwable ex2) {
            }
          }
          if (event == 4) {
            PromoScreen.setVisible(false);
          }
          if (event == 5) {
            PromoScreen.setVisible(true);
          }
          break;
        case 27:
          if (event == 0) {
            setPendingScreens(-1, 0, false);
            currentText = formatText(294);

            textLayout = digitSprites[55].wrapText(currentText, 200);

            // Clearing isAudio makes screen 26 show text 39 when the key below opens it.
            isAudio = false;
          }

          if (event == 1) {
            if (isKeyDown(32768)) {
              playSound(17);
              changeScreen(26);
            }
          }
          if (event == 2) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            digitSprites[55].drawText(graphics, currentText, textLayout, 120, 160, 0x0, 0x3e7, 0x11);
          }
          break;
        case 28:
          handleScreenEvent(event);
          break;
        case 29:
          updateBuyScreen(event);
          break;
        case 30:
          runLevelPhase(event);
          break;
        case 31:
          runSummaryPhase(event);
          break;
        default:
          break;
      }

    } catch (final Exception ex) {
    }
  }
}
