/*
 * Runs three screen handlers and two helpers for this Canvas, all sharing static state across the
 * class. Each handler takes a step code: 0 resets its fields, 1 reads key flags through hasFlag
 * and moves cursors, and 2 paints rows of layoutTable, writing frame numbers into a row before
 * calling drawRowAt on it. To leave a screen, a handler sets transitionType and actionCode. The
 * update step then calls advanceState(frameDelta), and once phase reaches 3 it passes both codes
 * to startTransition. Item records in equippedItems and availableItems are seven ints each, and
 * field 0 holds -1 when a record is empty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable {

    /**
     * Scene code checked on a reset step. In updateItemMenu, 29 clears the equipped records and
     * actors and 7 resets areaIndex. In updateShopScreen, 28 allocates a fresh set of empty
     * equipped records.
     */
    private static int lastScene;
    public static int frameTick;
    /**
     * Divisor for the per-update growth of accumulatedValue. Integer division is used, so a zero
     * value throws ArithmeticException while a record is selected on the party screen.
     */
    private static int expDivisor;
    private static int[] activeMenu;
    /**
     * Paired with transitionType: both are set when a screen decides to leave, and both are passed
     * to startTransition with activeMenu once advanceState has moved phase to 3.
     */
    private static int actionCode;
    static int[] angleTable;
    public static byte[][][] mapData;
    private static int transitionType;
    private static boolean flagBool1;
    private static boolean inputLocked;
    /**
     * Read with gotoStep to act on an answered dialog: screen 46 step 1 on the party screen, and
     * 308 step 1 on the spending screen, which sets it back to -1 so its block runs once per
     * answer.
     */
    private static int gotoScreen;
    private static int gotoStep;
    /**
     * Indexed [screen][row][field]. The code here uses fields 2 and 3 as a row's x and y, field 5
     * as an index into sprites, and field 6 as the frame that is set per state before drawRowAt
     * and passed to getFrameWidth.
     */
    private static short[][][] layoutTable;
    static SpriteFrame[] sprites;
    private static Player[] actors;
    /**
     * Screens set phase 2 with phaseTimeout 500 to start leaving, or phase 0 with timeout 0 when
     * opening the stage sub-list. Phase 3 is the value that triggers startTransition after
     * advanceState.
     */
    private static int phase;
    private static int phaseTimeout;
    /**
     * Candidate records of seven ints. Field 0 is -1 when empty and field 1 is a list frame. Field
     * 2 is the cap for accumulatedValue, and field 3 is both an icon offset (frame field 3 plus
     * 31) and an index into StageTable.stageLimits. Field 6 equal to 1 swaps in a stageHeights
     * frame.
     */
    private static int[] availableItems;
    /**
     * Five equipped records of seven ints each (35 entries), in the same layout as availableItems;
     * a record is free when its field 0 is -1.
     */
    private static int[] equippedItems;
    /**
     * Counters copied from the ITEM data. Index 1 is spent on the spending screen and drawn as "x
     * n". Index 0 is copied into keyCount when a reward raises it.
     */
    private static int[] inventory;
    /**
     * Which of the five equipped records a chosen candidate is copied into; multiplied by seven to
     * get the record's offset.
     */
    private static int equipSlot;
    private static int listScroll;
    private static int cursorIndex;
    private static int guildScroll;
    private static boolean selectingItem;
    private static boolean filterActive;
    private static boolean inShop;
    /**
     * Shown percentage, which moves toward computeThreatPercent() by at most 10 per update instead
     * of jumping.
     */
    private static int displayedGauge;
    /**
     * Fill of the selected candidate's bar. Each update adds field 2 divided by expDivisor, capped
     * at field 2.
     */
    private static int accumulatedValue;
    private static boolean inSubMenu;
    private static int areaIndex;
    /**
     * Maps each outer-menu position to a choice. A position is selectable only when menuChoices at
     * that position equals the position itself, and the chosen value picks the stage rows, layouts
     * and frame offsets that are drawn.
     */
    private static byte[] menuChoices;
    private static int stageIndex;
    private static int menuScroll2;
    private static int subScroll;
    /**
     * Points moved out of actionCounter in shop mode. The sum of bonus and actionCounter never
     * changes while moving points, and backing out of shop mode returns bonus to actionCounter.
     */
    private static int bonus;
    private static int actionCounter;
    private static short[] itemPrices;
    private static short[] itemCosts;
    /**
     * gaugeX, gaugeFill and cursorGauge are cursor x positions eased toward their target rows by
     * clampScroll. gaugeFill and cursorGauge use 0 to mean "not yet placed", so the next draw
     * snaps them straight to the target.
     */
    private static int gaugeX;
    private static int gaugeFill;
    private static int cursorGauge;
    /**
     * Bounds of the selectable candidate indices, used for the scroll markers and the first
     * selection. Both being -1 means there is none, and the spending screen then opens menu 311
     * instead of starting a selection.
     */
    private static int lastActiveIndex;
    private static int firstActiveIndex;
    public static boolean debugMode;
    public static int cursorY;
    public static int dialogX;
    public static int dialogY;
    public static String playerName;
    static int dialogX2;
    static int cheatMode;
    public static int lastResult;
    static int mode;
    private static boolean confirmPending;
    private static boolean rewardFlag;
    private static int keyCount;
    static int gaugeTarget;
    private static int countX;
    public static SpriteFrame[] digitSprites;
    private static int cursorRow;
    private static int cursorCol;
    private static boolean needsRedraw;
    static int[] backups;
    static int choiceTimeout;
    static int currentChoice;
    static int choiceSpacing;
    public static Graphics graphics = null;
    static boolean animPhase;
    static int phaseTimer;
    static int frameDelta;
    static int slot;

    /**
     * Handles the area menu and its stage sub-list. The outer list walks itemPrices with three
     * visible rows. Confirming opens the sub-list of StageTable.stageRows for the chosen area,
     * with four visible rows. Confirming again leaves with action 29.
     */
    private static void updateItemMenu(int v) {
        if (v == 0) {
            clearSlots();
            setPendingScreens(2, 1, true);

            // Coming back from scene 29 discards the equipped records, the actors and the shown
            // gauge before the slots are cleared again.
            if (lastScene == 29) {
                equippedItems = null;
                actors = null;
                displayedGauge = 0;
            }

            clearSlots();

            if (lastScene == 7) {
                areaIndex = 0;
            }
        }
        if (v == 1) {
            // Both lists share one movement routine. These locals pick either the sub-list's
            // index, scroll, four-row window and stageRows entries, or the outer list's three-row
            // window over itemPrices. The results are written back after moving.
            boolean inSub = inSubMenu;
            int sel = inSub ? stageIndex : areaIndex;
            int scroll = inSub ? subScroll : menuScroll2;
            int rows = inSub ? 4 : 3;
            int count = inSub ? StageTable.stageRows[menuChoices[areaIndex]].length : itemPrices.length;
            short[] list = inSub ? StageTable.stageRows[menuChoices[areaIndex]] : itemPrices;

            int start = sel;

            // entries with a negative value are skipped while moving the selection
            if (inSub && hasFlag(1028) || !inSub && hasFlag(4112)) {
                // Moving up wraps the outer list to its last entry but stops the sub-list at entry
                // 0. Scroll follows whenever the cursor passes the top of the window.
                do {
                    sel--;

                    if (sel < scroll) {
                        scroll--;
                    }

                    if (sel < 0) {
                        if (!inSub) {
                            sel = count - 1;
                        } else {
                            sel = 0;
                        }

                        scroll = 0;
                    }
                } while ((list[sel] & 0x80000000) == 0x80000000 || (!inSub && menuChoices[sel] != sel));

                needsRedraw = true;
            }

            if (inSub && hasFlag(2304) || !inSub && hasFlag(8256)) {
                do {
                    sel++;

                    // Example: with four rows and scroll 0, moving to entry 4 raises scroll to 1,
                    // so entries 1 to 4 show.
                    if (sel > scroll + rows - 1) {
                        scroll++;
                    }

                    if (sel == count) {
                        if (!inSub) {
                            sel = 0;
                        } else {
                            sel--;
                        }

                        // At the end, scroll becomes count minus rows, but never below 0. For
                        // example, count 7 with 3 rows gives scroll 4, and a list shorter than its
                        // window gives 0.
                        scroll = 0 > count - rows ? 0 : count - rows;
                    }
                } while ((list[sel] & 0x80000000) == 0x80000000 || (!inSub && menuChoices[sel] != sel));

                needsRedraw = true;
            }

            // Only a real change of selection releases the outer view's slots 7 and 6 and calls
            // playSound(18). Pressing up at the first sub-list entry moves nothing and does
            // neither.
            if (start != sel) {
                if (!inSub) {
                    releaseSlot(7);
                    releaseSlot(6);
                }

                playSound(18);
            }

            if (inSub) {
                stageIndex = sel;
                subScroll = scroll;
            } else {
                areaIndex = sel;
                menuScroll2 = scroll;
            }

            // Back from the sub-list returns to the outer list with stageIndex -1 and phase 2.
            // Back from the outer list leaves with action 7.
            if (hasFlag(65536)) {
                playSound(19);

                if (inSubMenu) {
                    inSubMenu = false;
                    stageIndex = -1;
                    phaseTimeout = 500;
                    phase = 2;
                    releaseSlot(6);
                    releaseSlot(17);
                } else {
                    transitionType = 4;
                    actionCode = 7;
                }
            } else if (hasFlag(49184)) {
                // 49184 includes bit 16384, and a press carrying that bit is ignored here, so only
                // the other bits confirm.
                if (hasFlag(16384)) {
                    return;
                }

                playSound(17);

                if (inSubMenu) {
                    transitionType = 4;
                    actionCode = 29;

                    if (transitionType != 2) {
                        phase = 2;
                        phaseTimeout = 500;
                    } else {
                        phase = 3;
                    }
                } else {
                    // Opening the sub-list zeroes phase and its timeout, puts the cursor on the
                    // first visible entry (subScroll), and releases the four stage-row slots 9 to
                    // 12.
                    releaseSlot(17);
                    phaseTimeout = 0;
                    phase = 0;
                    inSubMenu = true;
                    stageIndex = subScroll;

                    for (int i = 0; i < 4; i++) {
                        releaseSlot(i + 9);
                    }
                }
            }

            updateTransition();

            // When advanceState(frameDelta) reports true and phase has reached 3, the stored
            // transitionType and actionCode are handed to startTransition.
            if (advanceState(frameDelta)) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(1, 0, 0);
            // Row 1's field 7 is set to 5 plus the chosen area before the row is drawn. Row 2 plus
            // the choice is the area-specific row.
            layoutTable[1][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(1, 1, 0);
            drawRowAt(1, 2 + menuChoices[areaIndex], 0);

            if (inSubMenu) {
                // The visible sub-list row whose position matches stageIndex gets frame 7, and the
                // other rows 9 to 12 get frame 3.
                for (int i = 0; i < 4; i++) {
                    if (i + subScroll == stageIndex) {
                        layoutTable[1][i + 9][6] = 7;
                    } else {
                        layoutTable[1][i + 9][6] = 3;
                    }

                    drawRowAt(1, i + 9, 0);
                }

                if (subScroll > 0) {
                    drawRowAt(1, 18, 0);
                }

                if (subScroll < 4) {
                    drawRowAt(1, 19, 0);
                }

                // Each stage value is drawn into text rows 13 to 16 only after isSlotDone reports
                // that its row 9 to 12 is finished.
                for (int i = 0; i < 4; i++) {
                    if (isSlotDone(1, i + 9)) {
                        drawTextAt(StageTable.stageRows[menuChoices[areaIndex]][subScroll + i], 1, i + 13);
                    }
                }
            } else {
                // The outer list shows the chosen area's cost from itemCosts, indexed through
                // menuChoices rather than by areaIndex directly.
                drawTextAt(itemCosts[menuChoices[areaIndex]], 1, 6);
            }

            drawRowAt(1, 17, 0);

            if (isSlotDone(1, 17)) {
                // Text 94 labels the sub-list and text 93 the outer list.
                drawTextAt(inSubMenu ? 94 : 93, 1, 5);
            }

            drawRowAt(1, 7, 0);

            if (isSlotDone(1, 7)) {
                drawTextAt(itemPrices[menuChoices[areaIndex]], 1, 8);
            }

            needsRedraw = true;
        }
    }

    /**
     * Handles the party screen: a row of five equipped records, a five-row window over candidate
     * records, and a shop mode where points move between actionCounter and bonus. Step 3 drops the
     * actors and resets the gauge.
     */
    private static void updateShopScreen(int v) {
        if (v == 0) {
            bonus = 0;
            setPendingScreens(2, -1, true);

            if (lastScene == 28) {
                // From scene 28 the five equipped records start empty: all 35 ints are set to -1.
                equippedItems = new int[35];

                for (int i = 0; i < equippedItems.length; i++) {
                    equippedItems[i] = -1;
                }
            }

            selectingItem = false;
            filterActive = false;
            listScroll = 0;
            guildScroll = 0;
            cursorIndex = -1;
            loadGuildRoster();
            byte[] availData;
            // Each inventory counter is copied, in order, from one signed byte of the ITEM data
            // after the roster has loaded.
            if ((availData = loadData("ITEM")) != null) {
                for (int i = 0; i < inventory.length; i++) {
                    inventory[i] = availData[i];
                }
            }

            loadSettings();
            clearSlots();
        }
        if (v == 3) {
            actors = null;
            displayedGauge = 0;
        }
        if (v == 1) {
            // When inputLocked is set, the cursor goes back to column 0, row 1. A step-1 answer to
            // dialog 46 queues action 30 with transition 4.
            if (inputLocked) {
                cursorCol = 0;
                cursorRow = 1;
                inputLocked = false;

                if (gotoScreen == 46 && gotoStep != 0) {
                    int step = gotoStep;
                }

                if (gotoScreen == 46 && gotoStep == 1) {
                    actionCode = 30;
                    transitionType = 4;
                }

                if (gotoScreen == 45 && gotoStep != 0) {
                    int step = gotoStep;
                }

                if (gotoScreen == 45) {
                    int step = gotoStep;
                }
            }

            if (gotoScreen == 46 && gotoStep == 1) {
                confirmDeparture();
            }

            int pos = !selectingItem ? equipSlot : cursorIndex;

            updateCursor(selectingItem);
            int l = equippedItems.length;
            boolean hasItem = false;

            // Only field 0 of each seven-int record is tested. Any filled record outside shop mode
            // lets the confirm key enter shop mode, and changes the argument given to
            // setPendingScreens.
            for (int i = 0; i < l; i += 7) {
                if (equippedItems[i] != -1 && !inShop) {
                    hasItem = true;
                    break;
                }
            }

            boolean hasItem2;

            if (hasItem) {
                hasItem2 = true;
                setPendingScreens(2, 1, true);
            } else {
                hasItem2 = false;
                setPendingScreens(2, -1, true);
            }

            if (inShop) {
                setPendingScreens(2, 1, true);

                // Each press moves one point. Decreasing takes a point from bonus back to
                // actionCounter. Increasing needs a point left and a percentage other than 100.
                // Example: actionCounter 3 and two increases give bonus 2 and actionCounter 1.
                // isKeyHeld lets a held key repeat.
                if (hasFlag(4112) || isKeyHeld(4112)) {
                    if (bonus > 0) {
                        playSound(18);
                        bonus--;
                        actionCounter++;
                    }
                } else if ((hasFlag(8256) || isKeyHeld(8256)) && actionCounter > 0 && computeThreatPercent() != 100) {
                    playSound(18);
                    bonus++;
                    actionCounter--;
                }

                // Confirming in shop mode opens dialog 46 with action 30 queued. It also sets
                // flagBool1, which hides row 14 and blocks key 262144.
                if (hasFlag(32768)) {
                    playSound(17);
                    transitionType = 2;
                    openDialog(46, 1);
                    actionCode = 30;
                    flagBool1 = true;
                }
            }

            // The same confirm flag is checked again here, but hasItem2 is false while inShop is
            // set, so this branch only enters shop mode from outside it.
            if (hasFlag(32768) && hasItem2) {
                playSound(17);
                inShop = true;
                selectingItem = false;
                clearSlots();
            }

            // Back steps out one level. From selection it returns to the equipped row. From shop
            // mode it returns with bonus refunded. From the equipped row it leaves the screen with
            // action 28 and the cursors reset. The roster is saved in every case.
            if (hasFlag(65536)) {
                playSound(19);

                if (!selectingItem) {
                    if (!inShop) {
                        transitionType = 4;
                        actionCode = 28;
                        equipSlot = 0;
                        listScroll = 0;
                        cursorIndex = -1;
                        guildScroll = 0;
                        displayedGauge = 0;

                        if (transitionType != 2) {
                            phase = 2;
                            phaseTimeout = 500;
                        } else {
                            phase = 3;
                        }
                    } else {
                        inShop = false;
                        displayedGauge = 0;
                        actionCounter += bonus;
                        bonus = 0;
                    }
                } else {
                    selectingItem = false;
                    cursorIndex = -1;
                }

                saveGuildRoster();
            } else if (hasFlag(16416) && !inShop) {
                playSound(17);

                if (!selectingItem) {
                    boolean allEmpty = true;

                    // When every candidate slot is empty, the press does nothing; this return also
                    // leaves gaugeFill untouched.
                    for (int i = 0; i < StageTable.stageOffsets.length; i++) {
                        if (!isEmptySlot(i)) {
                            allEmpty = false;
                            break;
                        }
                    }

                    if (allEmpty) {
                        return;
                    }

                    int selectedIndex = -1;
                    int x = -1;
                    int count = StageTable.stageOffsets.length;
                    int i = 0;

                    // The search stops at the first filled candidate that isLocked and that
                    // isInParty rejects. If none is found, it falls back to the first filled
                    // candidate, x.
                    do {
                        if (i >= count) {
                            break;
                        }

                        int candidate = i;
                        boolean found = false;

                        if (!isEmptySlot(i) && isLocked(candidate) && !isInParty(candidate)) {
                            found = true;
                        }

                        if (found) {
                            break;
                        }

                        if (x == -1 && !isEmptySlot(i)) {
                            x = i;
                        }

                        i++;
                    } while (true);

                    selectedIndex = i >= count ? x : i;
                    // The chosen candidate lands on the bottom visible row. Index 7 gives
                    // guildScroll 3, showing 3 to 7, while indices under 5 keep scroll at 0.
                    guildScroll = selectedIndex < 5 ? 0 : selectedIndex - 5 + 1;
                    cursorIndex = selectedIndex;
                    selectingItem = true;
                } else {
                    // Choosing a candidate whose field 0 already appears in one of the five
                    // equipped records clears that record and returns, so selection mode stays on.
                    for (int i = 0; i < 5; i++) {
                        if (equippedItems[i * 7] == availableItems[cursorIndex * 7]) {
                            for (int j = 0; j < 7; j++) {
                                equippedItems[i * 7 + j] = -1;
                            }

                            return;
                        }
                    }

                    // A candidate for which isLocked is false is not equipped; menu 312 opens
                    // instead.
                    if (!isLocked(cursorIndex)) {
                        inputLocked = false;
                        transitionType = 2;
                        openMenu(312);
                        return;
                    }

                    // Otherwise all seven fields are copied into the record at equipSlot,
                    // replacing its previous contents.
                    for (int i = 0; i < 7; i++) {
                        equippedItems[equipSlot * 7 + i] = availableItems[cursorIndex * 7 + i];
                    }

                    selectingItem = false;
                }

                // Setting gaugeFill to 0 makes the list cursor snap to its row on the next draw
                // instead of easing.
                gaugeFill = 0;
            }

            // Key 262144 leaves with action 31, but only while no candidate is being picked and no
            // dialog 46 is pending.
            if (hasFlag(262144) && !selectingItem && !flagBool1) {
                playSound(17);
                transitionType = 4;
                actionCode = 31;
                inShop = false;
                clearSlots();
            }

            for (int i = 0; i < 5; i++) {
                int[] slots = equippedItems;
                int[] slotsCopy = equippedItems;
            }

            int percent = computeThreatPercent();

            // Example: a shown 35 with a target of 62 reads 45, then 55, then 62 on the third
            // update, because each step is clamped at the target.
            if (displayedGauge < percent) {
                displayedGauge += 10;

                if (displayedGauge > percent) {
                    displayedGauge = percent;
                }
            } else if (displayedGauge > percent) {
                displayedGauge -= 10;

                if (displayedGauge < percent) {
                    displayedGauge = percent;
                }
            }

            // Example: a field 2 of 300 and expDivisor 4 add 75 per update, reaching 300 on the
            // fourth update. The second branch clamps any overshoot to the cap.
            if (selectingItem && accumulatedValue + availableItems[cursorIndex * 7 + 2] / expDivisor <= availableItems[cursorIndex * 7 + 2]) {
                accumulatedValue += availableItems[cursorIndex * 7 + 2] / expDivisor;
            } else if (selectingItem && accumulatedValue + availableItems[cursorIndex * 7 + 2] / expDivisor > availableItems[cursorIndex * 7 + 2]) {
                accumulatedValue = availableItems[cursorIndex * 7 + 2];
            }

            boolean updated = advanceState(frameDelta);
            updateTransition();

            if (updated) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(2, 0, 0);
            layoutTable[2][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(2, 1, 0);
            drawRowAt(2, 2 + menuChoices[areaIndex], 0);
            drawRowAt(2, 5, 0);

            if (isSlotDone(2, 5)) {
                drawTextFrame(97, 2, 16, 0);
            }

            drawRowAt(2, 6, 0);

            if (isSlotDone(2, 6)) {
                drawTextFrame(103, 2, 17, 0);
                drawTextRowColored(new StringBuffer().append(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1]).append(" ").append(formatText(99)).toString(), 2, 18, 0);
            }

            drawRowAt(2, 7, 0);

            if (isSlotDone(2, 7)) {
                drawTextFrame(98, 2, 15, 0);
            }

            // The bar width comes from row 8's sprite and frame, and its left edge is the row's x
            // minus half that width. The fill is proportional to displayedGauge: width 120 at 45
            // percent gives fillWidth 54.
            int barWidth = sprites[layoutTable[2][8][5]].getFrameWidth(layoutTable[2][8][6]);
            int barX = layoutTable[2][8][2] - barWidth / 2;
            short barY = layoutTable[2][8][3];
            int fillWidth = displayedGauge * barWidth / 100;
            drawRowAt(2, 8, 0);
            // drawFrame is given the area that starts at the fill's end before row 11 is drawn. It
            // is then given the full 240 by 320 area again before anything else is drawn.
            drawFrame(graphics, barX + fillWidth, barY, 240, 320);
            drawRowAt(2, 11, 0);
            drawFrame(graphics, 0, 0, 240, 320);

            if (isSlotDone(2, 8)) {
                drawTextRowColored(formatText(96), 2, 20, 0);
                drawTextRowColored(new StringBuffer().append(" ").append(formatPercent(displayedGauge)).toString(), 2, 21, 0);
            }

            if (!inShop) {
                drawRowAt(2, 9, 0);

                if (isSlotDone(2, 9)) {
                    drawRowAt(2, 10, 0);
                    drawTextFrame(92, 2, 22, 0);
                }
            }

            // countLevels returns at least 1, so the first marker row, row 23, always gets frame
            // 2. The remaining rows up to 27 get frame 3 once the count is passed.
            int levelCount = countLevels(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);

            for (int i = 0; i < 5; i++) {
                if (i < levelCount) {
                    layoutTable[2][i + 23][6] = 2;
                } else {
                    layoutTable[2][i + 23][6] = 3;
                }

                drawRowAt(2, i + 23, 0);
            }

            for (int i = 0; i < 5; i++) {
                // The equipped rows 33 to 37 are offset by listScroll and use field 1 as the
                // frame, or 65 when the record is empty. Rows 28 to 32 are drawn with them.
                if (equippedItems[(listScroll + i) * 7] != -1) {
                    layoutTable[2][i + 33][6] = (short) equippedItems[(listScroll + i) * 7 + 1];
                } else {
                    layoutTable[2][i + 33][6] = 65;
                }

                drawRowAt(2, i + 28, 0);
                drawRowAt(2, i + 33, 0);
            }

            if (!inShop) {
                SpriteFrame digitSprCopy = sprites[2];

                for (int i = 0; i < 5; i++) {
                    layoutTable[2][i + 43][6] = (short) availableItems[(guildScroll + i) * 7 + 1];

                    // A field 1 value of -1 is shown as frame 8.
                    if (layoutTable[2][i + 43][6] == -1) {
                        layoutTable[2][i + 43][6] = 8;
                    }

                    if (availableItems[(i + guildScroll) * 7] != -1) {
                        layoutTable[2][i + 43][8] = 0;
                        drawRowAt(2, i + 38, 0);
                        drawRowAt(2, i + 43, 0);

                        // Party members are drawn a second time, with layer 1 of sprites[2] set to
                        // 40 through setAlphaLayer and put back to 250 right after. Frame 5 of
                        // sprites[5] is then painted at the row's position.
                        if (isInParty(i + guildScroll)) {
                            layoutTable[2][i + 43][8] = 1;
                            setAlphaLayer(digitSprCopy, 1, 40);
                            drawRowAt(2, i + 43, 0);
                            setAlphaLayer(digitSprCopy, 1, 250);
                            short inParty = layoutTable[2][i + 43][2];
                            short imgStr = layoutTable[2][i + 43][3];
                            sprites[5].paintFrame(graphics, 5, inParty, imgStr, 0, 0, 0);
                        } else if (availableItems[(i + guildScroll) * 7 + 6] == 1) {
                            layoutTable[2][i + 43][6] = (short) StageTable.stageHeights[i + guildScroll];
                            drawRowAt(2, i + 43, 0);
                        }
                    } else {
                        drawRowAt(2, i + 38, 0);
                        drawRowAt(2, i + 43, 0);
                    }
                }

                graphics.setColor(0);
                // Rows of the two cursors: equipSlot within the equipped rows, and the selected
                // candidate's position relative to guildScroll within rows 43 to 47.
                int equipRow = 33 + equipSlot;
                int listRow = 43 + cursorIndex - guildScroll;
                short equipX = layoutTable[2][equipRow][2];
                short equipY = layoutTable[2][equipRow][3];
                short listX = layoutTable[2][listRow][2];
                short listY = layoutTable[2][listRow][3];
                // gaugeX is eased toward the equip row's x on each draw, so changing equipSlot
                // slides the cursor rather than jumping it.
                gaugeX = clampScroll(gaugeX, equipX);

                if (isSlotDone(2, 33)) {
                    sprites[2].paintFrame(graphics, 6, gaugeX, equipY, 0, 0, 0);
                    queueAnim(sprites[2], 44, gaugeX, equipY);
                }

                if (selectingItem) {
                    if (gaugeFill == 0) {
                        gaugeFill = listX;
                    } else {
                        gaugeFill = clampScroll(gaugeFill, listX);
                    }

                    if (isSlotDone(2, 38)) {
                        queueAnim(sprites[2], 44, gaugeFill, listY);
                        sprites[2].paintFrame(graphics, 6, gaugeFill, listY, 0, 0, 0);
                    }

                    // Rows 49 and 48 are drawn while selectable candidates lie before or after the
                    // cursor, judged against firstActiveIndex and lastActiveIndex.
                    if (cursorIndex > firstActiveIndex) {
                        drawRowAt(2, 49, 0);
                    }

                    if (cursorIndex < lastActiveIndex) {
                        drawRowAt(2, 48, 0);
                    }

                    drawRowAt(2, 12, 0);
                    int barLeft = layoutTable[2][13][2] - sprites[2].getFrameWidth(48) / 2;
                    // Example: accumulatedValue 150, frame 49 width 80 and a stageLimits entry of
                    // 300 (picked by field 3) give barFill 40.
                    int barFill = accumulatedValue * sprites[2].getFrameWidth(49) / StageTable.stageLimits[availableItems[cursorIndex * 7 + 3]];
                    drawFrame(graphics, barLeft, 0, barFill, 320);
                    drawRowAt(2, 13, 0);
                    drawFrame(graphics, 0, 0, 240, 320);
                }

                for (int i = 0; i < 5; i++) {
                    if (availableItems[(i + guildScroll) * 7] != -1 && isSlotDone(2, i + 43)) {
                        // Icons use frame field 3 plus 31, and each is painted only once
                        // isSlotDone reports its row finished.
                        int iconFrame = availableItems[(i + guildScroll) * 7 + 3];
                        sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[2][i + 43][2], layoutTable[2][i + 43][3], 0, 0, 0);
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if (equippedItems[i * 7] != -1 && isSlotDone(2, i + 33)) {
                    int iconFrame = equippedItems[i * 7 + 3];
                    sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[2][i + 33][2], layoutTable[2][i + 33][3], 0, 0, 0);
                }
            }

            // Row 14 is hidden while a candidate is being picked and while dialog 46 is pending.
            if (!selectingItem && !flagBool1) {
                drawRowAt(2, 14, 0);
            }

            if (inShop) {
                drawRowAt(2, 51, 0);

                if (isSlotDone(2, 51)) {
                    // The shop bar uses frame 4's width and reads computeThreatPercent() directly,
                    // not the eased displayedGauge: width 100 at 37 percent fills 37.
                    int shopWidth = sprites[2].getFrameWidth(4);
                    sprites[2].prepareFrame(4);
                    int shopX = layoutTable[2][51][2] - shopWidth / 2 + 1;
                    int shopFill = shopWidth * computeThreatPercent() / 100;
                    drawFrame(graphics, shopX, 0, shopFill, 320);
                    drawRowAt(2, 52, 0);
                    drawFrame(graphics, 0, 0, 240, 320);

                    // Row 54 is drawn while displayedGauge is not 100, and row 55 while any points
                    // sit in bonus. The remaining actionCounter is drawn as text row 50.
                    if (displayedGauge != 100) {
                        drawRowAt(2, 54, 0);
                    }

                    if (bonus != 0) {
                        drawRowAt(2, 55, 0);
                    }

                    drawTextRowColored(formatNumber(actionCounter, countX), 2, 50, -1);
                    drawRowAt(2, 53, 0);
                }
            }
        }
    }

    /**
     * Lists candidate records and spends counter 1 of inventory on one of them. Confirming first
     * picks the first selectable candidate. Confirming again opens dialog 308, and its step-1
     * answer clears that record's field 6.
     */
    private static void updateSellScreen(int v) {
        if (v == 0) {
            cursorIndex = -1;
            guildScroll = 0;
            selectingItem = false;
            filterActive = true;
            setPendingScreens(2, 1, true);
            clearSlots();
        }
        if (v == 1) {
            // Runs when dialog 308 has been answered with step 1. Clearing gotoScreen stops the
            // block from repeating on the next update, and both the counters and the roster are
            // saved.
            if (gotoScreen == 308 && gotoStep == 1) {
                if (inventory[1] > 0) {
                    availableItems[cursorIndex * 7 + 6] = 0;
                }

                inventory[1]--;
                saveItemIds();
                saveGuildRoster();
                gotoScreen = -1;
            }

            updateCursor(selectingItem);

            if (hasFlag(49184)) {
                if (selectingItem) {
                    playSound(17);
                    selectingItem = false;
                    inputLocked = false;
                    transitionType = 2;
                    // The dialog's answer is handled at the top of a later update, not here.
                    openDialog(308, 1);
                } else {
                    playSound(17);

                    // With counters left, selection starts at firstActiveIndex, which is also made
                    // the first visible row. With none selectable, menu 311 opens, and with no
                    // counters, menu 302 opens.
                    if (inventory[1] > 0) {
                        if (firstActiveIndex == -1 && lastActiveIndex == -1) {
                            inputLocked = false;
                            transitionType = 2;
                            openMenu(311);
                        } else {
                            // cursorGauge at 0 makes the list cursor snap to its row on the next
                            // draw.
                            cursorGauge = 0;
                            cursorIndex = firstActiveIndex;
                            guildScroll = firstActiveIndex;
                            selectingItem = true;
                        }
                    } else {
                        inputLocked = false;
                        transitionType = 2;
                        openMenu(302);
                    }
                }
            }

            if (hasFlag(65536)) {
                playSound(19);
                transitionType = 4;
                actionCode = 29;
            }

            boolean updated = advanceState(frameDelta);
            updateTransition();

            if (updated) {
                needsRedraw = true;

                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }

            needsRedraw = true;
            updateAnims();
        }
        if (v == 2) {
            drawRowAt(12, 0, 0);
            layoutTable[12][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(12, 1, 0);
            drawRowAt(12, 2 + menuChoices[areaIndex], 0);

            for (int i = 0; i < 5; i++) {
                // Rows 26 to 30 show each visible candidate with its stageWidths frame, or its
                // stageHeights frame when field 6 is 1, or frame 8 when the slot is empty. Rows 21
                // to 25 are drawn only for filled slots.
                if (!isEmptySlot(i + guildScroll)) {
                    layoutTable[12][i + 26][8] = 0;
                    layoutTable[12][i + 26][6] = (short) StageTable.stageWidths[i + guildScroll];
                    drawRowAt(12, i + 21, 0);

                    if (availableItems[(i + guildScroll) * 7 + 6] == 1) {
                        layoutTable[12][i + 26][6] = (short) StageTable.stageHeights[i + guildScroll];
                    }
                } else {
                    layoutTable[12][i + 26][6] = 8;
                }

                drawRowAt(12, i + 26, 0);
            }

            for (int i = 0; i < 2; i++) {
                drawRowAt(12, 33, 0);
                drawRowAt(12, 36, 0);
                // The counter at inventory index 1 is drawn as text beside row 36.
                drawTextRow(new StringBuffer().append("x ").append(inventory[1]).toString(), 12, 39);
            }

            // Row of the selected candidate within the visible window, whose position is the
            // cursor's target.
            int listRow = 26 + cursorIndex - guildScroll;
            short listX = layoutTable[12][listRow][2];
            short listY = layoutTable[12][listRow][3];
            short tokenX = layoutTable[12][36][2];
            short tokenY = layoutTable[12][36][3];
            // An animation is queued at row 36's position on every draw, whether or not a
            // candidate is selected.
            queueAnim(sprites[2], 44, tokenX, tokenY);

            if (selectingItem) {
                // As on the party screen, 0 snaps the cursor to the row and any other value is
                // eased toward it with clampScroll.
                if (cursorGauge == 0) {
                    cursorGauge = listX;
                } else {
                    cursorGauge = clampScroll(cursorGauge, listX);
                }

                queueAnim(sprites[2], 44, cursorGauge, listY);

                if (cursorIndex > firstActiveIndex) {
                    drawRowAt(12, 32, 0);
                }

                if (cursorIndex < lastActiveIndex) {
                    drawRowAt(12, 31, 0);
                }
            }

            for (int i = 0; i < 5; i++) {
                if (availableItems[(i + guildScroll) * 7] != -1 && isSlotDone(12, i + 26)) {
                    int iconFrame = availableItems[(i + guildScroll) * 7 + 3];
                    sprites[2].paintFrame(graphics, iconFrame + 31, layoutTable[12][i + 26][2], layoutTable[12][i + 26][3], 0, 0, 0);
                }
            }

            drawRowAt(12, 5, 0);

            if (isSlotDone(12, 5)) {
                drawTextFrame(97, 12, 11, 0);
            }

            drawRowAt(12, 6, 0);

            if (isSlotDone(12, 6)) {
                drawTextFrame(103, 12, 12, 0);
                drawTextRowColored(new StringBuffer().append(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1]).append(" ").append(formatText(99)).toString(), 12, 13, 0);
            }

            drawRowAt(12, 7, 0);

            if (isSlotDone(12, 7)) {
                drawTextFrame(306, 12, 10, 0);
            }

            drawRowAt(12, 8, 0);

            if (isSlotDone(12, 8)) {
                drawTextFrame(90, 12, 14, 0);
            }

            drawRowAt(12, 9, 0);

            if (isSlotDone(12, 9)) {
                drawTextFrame(313, 12, 15, 0);
            }

            // Rows 16 to 20 mark the current stage's level: the first countLevels rows get frame 2
            // and the rest frame 3.
            int levelCount = countLevels(StageTable.stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);

            for (int i = 0; i < 5; i++) {
                if (i < levelCount) {
                    layoutTable[12][i + 16][6] = 2;
                } else {
                    layoutTable[12][i + 16][6] = 3;
                }

                drawRowAt(12, i + 16, 0);
            }
        }
    }

    /**
     * Rolls randomRange(0, 100) against chance and, on success, raises one counter. Type 1 adds to
     * inventory index 1, and type 2 adds to index 0 with keyCount copied from it. Both types open
     * a text through openText and set confirmPending.
     */
    private static void giveRandomReward(int rewardType, int chance) {
        if (rewardType == 0) {
            return;
        }

        String strr = new String();

        if (randomRange(0, 100) <= chance) {
            switch (rewardType) {
                case 1:
                    inventory[1]++;
                    strr = formatText(309);
                    transitionType = 2;
                    openText(strr);
                    playSound(17);
                    confirmPending = true;
                    break;
                case 2:
                    rewardFlag = true;
                    inventory[0]++;
                    keyCount = inventory[0];
                    strr = formatText(310);
                    transitionType = 2;
                    openText(strr);
                    playSound(17);
                    confirmPending = true;
                    break;
            }

            // saveItemIds runs after any successful roll, even for a type other than 1 or 2 that
            // changed nothing.
            saveItemIds();
        }
    }

    /**
     * Counts the leading entries of StageTable.stageThresholds that playerExp reaches, then adds
     * one. The loop stops at the first threshold above playerExp, so it relies on ascending
     * thresholds. Example: thresholds 100, 250 and 500 with 260 return 3, and a value under 100
     * returns 1.
     */
    private static int countLevels(int playerExp) {
        int idx = 1;
        int n = 0;

        while (n < StageTable.stageThresholds.length && playerExp >= StageTable.stageThresholds[n]) {
            n++;
            idx++;
        }

        return idx;
    }
}
