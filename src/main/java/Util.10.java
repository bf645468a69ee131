/*
 * Runs three screens of a phone game on a Canvas, plus the key input and the corner indicators
 * they share. The screens are an expedition screen where the party charges a gauge and gets a win
 * or loss roll, a level-completion step that updates unlocks and stats, and a results screen that
 * scores and ranks the run. Each run*Phase method takes a mode: 0 sets up state once, 1 updates it
 * each frame, and 2 draws it. All state is static, so the phases share it and leave it for the
 * next phase. Key events become bitmasks that the update code reads, and setPendingScreens picks
 * what drawOverlays draws at the bottom corners.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable {
    private static boolean initialized;
    private static String currentLanguage;
    private static int lastScene;
    public static int dialogVisible;
    private static int effectTimer;
    public static int fadeLevel;
    public static int dialogState;
    private static int elapsedTicks;
    private static int[] backSeq;
    private static int[] angleTable;
    private static int[] activeMenu;
    private static int actionCode;
    static int[] indexes;
    private static int transitionType;
    private static boolean bossDefeated;
    /**
     * Indexed as [screen][row][field]; the code reads fields 2 and 3 as x and y, field 5 as a
     * sprites index and field 6 as a frame, and it sets field 14 to 1 or 2.
     */
    private static short[][][] layoutTable;
    static SpriteFrame[] sprites;
    private static Player mainSprite;
    private static int phase;
    private static int phaseTimeout;

    // Party records, 7 ints per member.
    private static int[] availableItems;
    /**
     * Party slots, 7 ints per member: field 0 is an id (-1 for empty), 1 a frame, 2 progress
     * toward stageLimits[field 3], 3 a level, 4 a value in the low 24 bits with a count in the
     * high byte, 5 a per-level multiplier and 6 a flag.
     */
    private static int[] equippedItems;
    private static int listScroll;
    private static boolean inShop;
    private static boolean inSubMenu;
    private static int areaIndex;
    private static byte[] menuChoices;
    private static int stageIndex;
    private static int actionCounter;
    private static int totalCollected;
    /**
     * budget is what is left to hand out, spend is what each member takes per step, and
     * budgetShown is the copy that mode 2 prints.
     */
    private static int budget;
    private static int spend;
    private static int budgetShown;
    static int cursorPos;
    static int[] rosterIds;
    private static int[] slotTable;
    static boolean spriteMirror;
    public static boolean soundOn;
    public static int selectedIndex;
    public static int selectedItem;
    public static int selectedCount;
    public static String playerName;
    private static int defaultFill;
    static int levelIndex;
    static int menuVariant;
    private static int bonusCount2;
    private static boolean resultFlag;
    private static byte[] levelUnlocks;
    private static byte[] levelProgress;
    private static boolean campaignComplete;
    public static SpriteFrame[] layers;
    public static int[] keyMap;
    static int rewardWidth;
    static int stateIndex;
    private static boolean finished;
    /**
     * -1 before the roll, 0 for the outcome with frame 42, 1 for the outcome with frame 41 that
     * pays out budget.
     */
    private static int choice;
    private static boolean pendingSelect;
    private static boolean playing;
    private static boolean rewardFlag;
    private static int[] rewardTable;
    private static int rewardCount;
    private static int rewardPoints;
    private static int rewardAnim;
    static int[] counters;

    // Timing.
    private static long startTime;
    private static long endTime;
    private static long pauseStart;
    private static long endTime2;
    private static long pausedDuration;

    private static int rank;
    /**
     * One row per level, scanned in order by runSummaryPhase to lower the rank from 5.
     */
    private static short[][] rankThresholds;
    private static short[] timeBonusTable;
    private static short[] timeThresholds;
    private static int dialogY;
    private static int dialogX;
    private static boolean dirty2;
    private static int keysDown;
    private static int keyState2;

    // Bitfield of keys pressed since the last reset.
    static int keyBitfield;
    /**
     * Bits of released keys collect here, and keyReleased clears them from keyState2.
     */
    private static int keysRaised;
    private static int countX;
    public static SpriteFrame[] digitSprites;
    private static int keyCount;
    private static boolean needsRedraw;
    static int[] colorTable;
    static int bonus;
    private static String currentKeyTag;
    public static Graphics graphics = null;
    static boolean overlayActive;
    static int frameCount;
    static int frameDelta;
    static Random random;
    static int animFrame;
    static int animTimer;
    static int fadeStep = 0;
    static int animTick;
    private static int fadeTimer = 0;

    /**
     * Gives a 0 to 100 value from the party's strength against the stage's first field. Example:
     * power sum 300 against 1000 gives 30, actionCounter 5 adds 10 and three members add 8, so the
     * result is 48.
     */
    private static int computeThreatPercent() {
        int totalPower = 0;
        int memberCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (equippedItems[slot * 7] != -1) {
                memberCount++;
                int level = equippedItems[slot * 7 + 3];
                // Each member adds its low 24-bit value plus multiplier times level, so the
                // high-byte count in field 4 has no effect here.
                totalPower += (equippedItems[slot * 7 + 4] & 0xffffff) + equippedItems[slot * 7 + 5] * level;
            }
        }
        int percent;
        // The shift binds after the subtraction, so this is (memberCount - 1) * 4, and a lone
        // member adds nothing. The sum is clamped to 100 here and to 0 below.
        if ((percent = totalPower * 100 / stageLayouts[menuChoices[areaIndex]][stageIndex * 7] + (actionCounter << 1) + (memberCount - 1 << 2)) > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        return percent;
    }

    /**
     * Arms the row state of each member's layout entry, using only occupied slots, so layout rows
     * 19 and up are packed with no gaps. It is the reverse of the block in runPhase that runs on
     * the confirm key.
     */
    private static void applyCooldowns() {
        int row = 0;
        for (int i = 0; i < 5; i++) {
            if (equippedItems[(listScroll + i) * 7] != -1) {
                // findSlot gives -1 when the row id has no entry; those members are skipped, but
                // they still use up a layout row.
                int slot = findSlot(5, layoutTable[5][row + 19][1]);
                int entry = row + 19;
                // Runs only while offset 4 is zero, so calling it again does not apply the offset
                // twice. Offsets 3 and 4 get opposite values from x - 120, and field 14 records
                // the sign.
                if (slot != -1 && slotTable[slot + 4] == 0) {
                    slotTable[slot + 3] = layoutTable[5][entry][2] - 120;
                    if (slotTable[slot + 3] > 0) {
                        layoutTable[5][entry][14] = 2;
                    } else {
                        layoutTable[5][entry][14] = 1;
                    }
                    slotTable[slot + 4] = 120 - layoutTable[5][entry][2];
                }
                row++;
            }
        }
    }

    /**
     * True once every occupied slot is at the last stageLimits level. An empty party also counts
     * as all maxed.
     */
    private static boolean isAllMaxed() {
        for (int i = 0; i < 5; i++) {
            if (equippedItems[i * 7] != -1 && equippedItems[i * 7 + 3] < stageLimits.length - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expedition screen. The gauge fills, one roll decides choice, and choice 1 then pours budget
     * into member progress. Results are copied back into availableItems and saved either way.
     */
    private static void runPhase(int mode) {
        if (mode == 0) {
            setPendingScreens(-1, -1, true);
            choice = -1;
            keyCount = 0;
            finished = false;
            playing = false;
            budget = 0;
            // budget stays 0 until the roll; only choice 1 loads it from the stage's second field.
            budgetShown = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1];
            clearSlots();
        }
        if (mode == 1) {
            // These three checks set the corner indicators from choice, pendingSelect and playing,
            // and later checks overwrite earlier ones in the same frame.
            if (choice != -1 && pendingSelect && !playing) {
                setPendingScreens(-1, 1, true);
            }
            if (choice != -1 && !pendingSelect && playing) {
                setPendingScreens(-1, -1, true);
            }
            if (choice == 1 && !playing && !pendingSelect || choice == 0 && !pendingSelect) {
                setPendingScreens(-1, 0, true);
            }
            // The gauge grows 100 per frame once layout row 7 has finished, so it passes 5000
            // after 51 such frames.
            if (isSlotDone(5, 7)) {
                keyCount += 100;
            }
            // choice == -1 makes the roll happen only once per visit, since both branches set
            // choice.
            if (choice == -1 && keyCount > 5000) {
                // A higher computeThreatPercent leaves less room for choice 0. At 48, a draw of 52
                // or less picks choice 0.
                if (randomRange(0, 100) <= 100 - computeThreatPercent()) {
                    playSound(17);
                    layoutTable[5][24][6] = 42;
                    choice = 0;
                    pendingSelect = true;
                    applyCooldowns();
                } else {
                    playSound(17);
                    layoutTable[5][24][6] = 41;
                    choice = 1;
                    pendingSelect = true;
                    applyCooldowns();
                    budget = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 1];
                }
                // Marks every slot's field 6, including empty ones. runLevelPhase clears this
                // field in availableItems later.
                for (int i = 0; i < 5; i++) {
                    equippedItems[i * 7 + 6] = 1;
                }
            }
            // Each pass gives spend to every occupied member in turn until the budget runs out or
            // every member is maxed.
            if (playing && choice == 1 && isSlotDone(5, 19)) {
                budgetShown = budget;
                for (int i = 0; i < 5; i++) {
                    if (isAllMaxed()) {
                        budget = 0;
                        budgetShown = 0;
                        break;
                    }
                    if (equippedItems[i * 7] != -1) {
                        // When the budget can't cover spend, it is set to 0 before the addition,
                        // so the member gets the full spend.
                        if (budget - spend > 0) {
                            budget -= spend;
                            equippedItems[i * 7 + 2] += spend;
                            budgetShown = budget;
                        } else {
                            budget = 0;
                            equippedItems[i * 7 + 2] += spend - budget;
                            budgetShown = budget;
                        }
                        // Passing the stageLimits value for the current level resets progress to 0
                        // and adds one level. Any leftover is dropped, not carried over.
                        if (equippedItems[i * 7 + 2] >= stageLimits[equippedItems[i * 7 + 3]]) {
                            // At the top level, progress can't turn into a level, so the spend is
                            // taken from the budget a second time. The budget is zeroed once it
                            // goes negative or the party is all maxed.
                            if (equippedItems[i * 7 + 3] >= stageLimits.length - 1) {
                                budgetShown = budget -= spend;
                                if (budget >= 0 && !isAllMaxed()) {
                                    continue;
                                }
                                budget = 0;
                                budgetShown = 0;
                                continue;
                            }
                            // Level is only raised while it is below stageLimits.length - 1, so
                            // stageLimits[level] stays in range.
                            equippedItems[i * 7 + 2] = 0;
                            equippedItems[i * 7 + 3]++;
                        }
                        if (equippedItems[i * 7 + 3] == stageLimits.length - 1) {
                            budgetShown = budget -= spend;
                            if (budget < 0) {
                                budget = 0;
                                budgetShown = 0;
                            }
                        }
                    }
                }
                // Runs once, because playing is cleared here and the spending block needs playing.
                if (budget <= 0) {
                    playing = false;
                    short targetHP = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 2];
                    short dropFirst = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 3];
                    short targetHP2 = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 4];
                    short dropSecond = stageLayouts[menuChoices[areaIndex]][stageIndex * 7 + 5];
                    // Two reward rolls, each taking its pair of values from stage fields 2–3 and
                    // 4–5.
                    giveRandomReward(targetHP, dropFirst);
                    giveRandomReward(targetHP2, dropSecond);
                    for (int i = 0; i < 5; i++) {
                        // Takes 10 per unit of the high-byte count from the value and then clears
                        // the high byte. Example: count 2 over 500 leaves 480.
                        if (equippedItems[i * 7 + 4] >> 24 != 0 && equippedItems[i * 7] != -1) {
                            equippedItems[i * 7 + 4] -= 10 * (equippedItems[i * 7 + 4] >> 24);
                            equippedItems[i * 7 + 4] &= 0xffffff;
                        }
                        // Copies the updated record over the availableItems entry with the same
                        // id. The loop runs over stageOffsets.length entries, so availableItems
                        // holds that many 7-int records.
                        for (int slotIdx = 0; slotIdx < stageOffsets.length; slotIdx++) {
                            if (equippedItems[i * 7] == availableItems[slotIdx * 7]) {
                                for (int field = 0; field < 7; field++) {
                                    availableItems[slotIdx * 7 + field] = equippedItems[i * 7 + field];
                                }
                            }
                        }
                    }
                    saveGuildRoster();
                }
            }
            // finished makes the choice 0 settlement run once per visit.
            if (!finished && choice == 0) {
                for (int i = 0; i < equippedItems.length; i++) {
                    // Any entry below -1 is mapped back with -v - 1, so -5 becomes 4. Values -1
                    // and up are left as they are.
                    if (equippedItems[i] < -1) {
                        equippedItems[i] = -equippedItems[i] - 1;
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (equippedItems[i * 7 + 4] >> 24 != 0 && equippedItems[i * 7] != -1) {
                        equippedItems[i * 7 + 4] -= 10 * (equippedItems[i * 7 + 4] >> 24);
                        equippedItems[i * 7 + 4] &= 0xffffff;
                    }
                    for (int slotIdx = 0; slotIdx < stageOffsets.length; slotIdx++) {
                        if (equippedItems[i * 7] == availableItems[slotIdx * 7]) {
                            for (int field = 0; field < 7; field++) {
                                availableItems[slotIdx * 7 + field] = equippedItems[i * 7 + field];
                            }
                        }
                    }
                }
                saveGuildRoster();
                finished = true;
            }
            // The mask combines the bits that keyCodeToMask gives for codes 53, -5 and -6.
            if (pendingSelect && isKeyHeld(49184)) {
                playSound(17);
                playing = true;
                pendingSelect = false;
                int row = 0;
                // Undoes applyCooldowns: offset 3 gets the mirrored value, offset 4 is cleared,
                // and only rows that were armed are changed.
                for (int j = 0; j < 5; j++) {
                    if (equippedItems[(listScroll + j) * 7] != -1) {
                        int slot = findSlot(5, layoutTable[5][row + 19][1]);
                        int entry = row + 19;
                        if (slot != -1 && slotTable[slot + 4] != 0) {
                            slotTable[slot + 3] = 120 - layoutTable[5][entry][2];
                            if (slotTable[slot + 3] > 0) {
                                layoutTable[5][entry][14] = 2;
                            } else {
                                layoutTable[5][entry][14] = 1;
                            }
                            slotTable[slot + 4] = 0;
                        }
                        row++;
                    }
                }
            }
            // The exit key works only after the outcome is settled. Choice 1 also has to finish
            // spending first.
            if ((choice == 1 && !playing && !pendingSelect || choice == 0 && !pendingSelect) && isKeyHeld(32768)) {
                inShop = false;
                inSubMenu = false;
                transitionType = 4;
                actionCode = 28;
                if (transitionType == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    phaseTimeout = 500;
                }
                rewardFlag = false;
                playSound(17);
            }
            // advanceState runs before updateTransition, and its result decides whether a phase 3
            // transition starts this frame.
            boolean stateDone = advanceState(frameDelta);
            updateTransition();
            if (stateDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(transitionType, actionCode, activeMenu);
                }
            }
            if (rewardFlag) {
                // Counts each rewardTable entry that the remaining points can still pay for,
                // taking its cost each time.
                for (int i = 0; i < rewardTable.length; i++) {
                    if (rewardPoints - rewardTable[i] >= 0) {
                        rewardCount++;
                        rewardPoints -= rewardTable[i];
                    }
                }
                // rewardCount is never reset in this method, so repeated frames can push it past
                // the table size, and this cap holds it there.
                if (rewardCount > rewardTable.length) {
                    rewardCount = rewardTable.length;
                }
                if (rewardAnim < rewardPoints * 10 && isSlotDone(5, 29)) {
                    rewardAnim++;
                }
                if (rewardAnim > rewardPoints * 10) {
                    rewardAnim = rewardPoints;
                }
                // Each reward tier adds 64 to the width.
                rewardWidth = rewardCount << 6;
            }
            needsRedraw = true;
            updateAnims();
        }
        if (mode == 2) {
            drawRowAt(5, 0, 0);
            layoutTable[5][1][7] = (short) (5 + menuChoices[areaIndex]);
            drawRowAt(5, 1, 0);
            drawRowAt(5, 2 + menuChoices[areaIndex], 0);
            drawRowAt(5, 5, 0);
            drawRowAt(5, 6, 0);
            // The rows that stand for stage levels show frame 2 up to the count countLevels gives,
            // and frame 3 for the rest of the five.
            int levels = countLevels(stageLayouts[menuChoices[areaIndex]][stageIndex * 7]);
            for (int i = 0; i < 5; i++) {
                if (i < levels) {
                    layoutTable[5][i + 14][6] = 2;
                } else {
                    layoutTable[5][i + 14][6] = 3;
                }
                drawRowAt(5, i + 14, 0);
            }
            drawTextFrame(97, 5, 9, 0);
            drawTextFrame(103, 5, 10, 0);
            drawTextRowColored(new StringBuffer().append(budgetShown).append(" ").append(formatText(99)).toString(), 5, 11, 0);
            int row = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (equippedItems[(listScroll + slot) * 7] != -1) {
                    layoutTable[5][row + 19][6] = (short) equippedItems[(listScroll + slot) * 7 + 1];
                    drawRowAt(5, row + 19, 0);
                    int level = equippedItems[slot * 7 + 3];
                    if (isSlotDone(5, row + 19) && !isRowHidden(row + 19)) {
                        sprites[2].drawAt(graphics, level + 31, layoutTable[5][row + 19][2], layoutTable[5][row + 19][3], 0, 0, 0);
                        if (playing) {
                            short sx = layoutTable[5][row + 19][2];
                            short sy = layoutTable[5][row + 19][3];
                            sprites[2].drawAt(graphics, 69, sx, sy + 10, 0, 0, 0);
                            // The bar is centred on the member's icon. Its fill is the share of
                            // progress toward the limit: progress 30 of 60 on a 40-wide frame
                            // gives 20.
                            int barX = sx - sprites[2].spriteWidth(68) / 2;
                            int w = equippedItems[slot * 7 + 2] * sprites[2].spriteWidth(68) / stageLimits[equippedItems[slot * 7 + 3]];
                            // drawFrame receives the filled width before frame 68 and the full 240
                            // by 320 area right after, and the drawing that follows depends on
                            // that second call.
                            drawFrame(graphics, barX, 0, w, 320);
                            sprites[2].drawAt(graphics, 68, sx, sy + 10, 0, 0, 0);
                            drawFrame(graphics, 0, 0, 240, 320);
                        }
                    }
                    row++;
                }
            }
            // Before the roll, the gauge bar fills in proportion to keyCount over 5000 and the
            // label shows keyCount / 50. At 2500, that is half the bar and 50.
            if (choice == -1) {
                int barW = sprites[2].spriteWidth(4);
                int barH = sprites[2].spriteHeight(4);
                short iconX = layoutTable[5][7][2];
                short iconY = layoutTable[5][7][3];
                drawRowAt(5, 7, 0);
                int barX = iconX - barW / 2;
                int fillW = keyCount * barW / 5000;
                drawFrame(graphics, barX, iconY - barH, fillW, barH);
                if (isSlotDone(5, 7)) {
                    drawRowAt(5, 8, 0);
                }
                drawFrame(graphics, 0, 0, 240, 320);
                drawTextRowColored(new StringBuffer().append(formatText(100)).append(formatPercent(keyCount / 50)).toString(), 5, 13, 0);
            }
            if (pendingSelect && !playing && isSlotDone(5, 19)) {
                drawRowAt(5, 24, 0);
                if (isSlotDone(5, 24)) {
                    drawTextFrame(choice == 1 ? 101 : 102, 5, 25, 3);
                }
            }
            if (rewardFlag && !bossDefeated) {
                drawRowAt(5, 26, 0);
                layoutTable[5][27][6] = (short) (60 + rewardCount);
                drawRowAt(5, 27, 0);
                drawRowAt(5, 29, 0);
                if (isSlotDone(5, 29)) {
                    int barW = sprites[layoutTable[5][30][5]].spriteWidth(layoutTable[5][30][6]);
                    int barX = layoutTable[5][30][2] - barW / 2;
                    int tier;
                    // Once every tier is reached, the last tier is shown with rewardAnim set so
                    // the bar is full.
                    if ((tier = rewardCount) >= rewardTable.length) {
                        tier = rewardTable.length - 1;
                        rewardAnim = rewardTable[tier] * 10;
                    }
                    // rewardAnim counts in tenths of the tier cost, so the division by 10 turns it
                    // into a fraction of barW.
                    int fillW = rewardAnim * barW / rewardTable[tier] / 10;
                    drawFrame(graphics, barX, 0, fillW, 320);
                    drawRowAt(5, 30, 0);
                    drawFrame(graphics, 0, 0, 240, 320);
                    drawTextRowColored(new StringBuffer().append(formatText(314)).append(" ").append(rewardCount).toString(), 5, 28, 0);
                }
            }
        }
    }

    /**
     * Level completion. Mode 0 updates unlocks, the roster and counters and saves them. Mode 1
     * moves on once fadeLevel is high enough, and mode 2 draws the covering overlay.
     */
    private static void runLevelPhase(int mode) {
        if (mode == 0) {
            setPendingScreens(-1, -1, false);
            fadeTimer = 0;
            fadeStep = 0;
            int lastLevel;
            // Levels come in groups of three per menuChoices entry, so finishing level 5 writes 2
            // into menuChoices[2], if that index exists.
            if (((lastLevel = levelIndex) + 1) / 3 < menuChoices.length) {
                menuChoices[(lastLevel + 1) / 3] = (byte) ((lastLevel + 1) / 3);
            }
            // levelUnlocks only grows, and it is capped at defaultFill. It is stored in a byte, so
            // the code assumes small level counts.
            if (++levelIndex >= levelUnlocks[menuVariant]) {
                levelUnlocks[menuVariant] = (byte) (levelIndex + 1);
                if (levelUnlocks[menuVariant] > (byte) defaultFill) {
                    levelUnlocks[menuVariant] = (byte) defaultFill;
                }
            }
            // Reaching defaultFill completes the campaign. resultFlag is set only for the first
            // completion of variant 0 and then of variant 1, moving bonusCount2 from 0 to 1 to 2.
            if (levelIndex >= defaultFill) {
                levelProgress[menuVariant] = (byte) (defaultFill - 1);
                campaignComplete = true;
                if (menuVariant == 0 && bonusCount2 == 0) {
                    resultFlag = true;
                    bonusCount2 = 1;
                } else if (menuVariant == 1 && bonusCount2 == 1) {
                    resultFlag = true;
                    bonusCount2 = 2;
                }
            } else {
                levelProgress[menuVariant] = (byte) levelIndex;
                campaignComplete = false;
            }
            saveSettings();
            // Clears every roster record's field 6, which runPhase set, and saves before roster
            // members are added.
            for (int n = 0; n < stageOffsets.length; n++) {
                availableItems[n * 7 + 6] = 0;
            }
            saveGuildRoster();
            // For each of the first cursorPos rosterIds, fills the matching stageOffsets slot only
            // when it is empty, so existing members stay as they are.
            for (int n = 0; n < cursorPos; n++) {
                for (int j = 0; j < stageOffsets.length; j++) {
                    if (rosterIds[n] == stageOffsets[j] && isEmptySlot(j)) {
                        initGuildMember(j);
                    }
                }
            }
            int first = 0;
            // Finds where the finished level's slot range starts. With stageThresholds {2,3,1} and
            // lastLevel 2, the range is just slot 5.
            for (int j = 0; j < lastLevel; j++) {
                first += stageThresholds[j];
            }
            for (int slotIdx = first; slotIdx < first + stageThresholds[lastLevel]; slotIdx++) {
                if (!isEmptySlot(slotIdx)) {
                    counters[2]++;
                }
            }
            saveGuildRoster();
            // The status value both adds to the running total and becomes counters[3], which the
            // results screen scores.
            totalCollected += Player2.instance.statusText[0];
            counters[3] = Player2.instance.statusText[0];
            saveStats();
            // Elapsed time in seconds leaves out pausedDuration, and it is recorded only when
            // lastScene is 15.
            if (lastScene == 15) {
                endTime = System.currentTimeMillis();
                counters[4] = (int) ((endTime - startTime - pausedDuration) / 1000L);
                pausedDuration = 0L;
            }
        }
        // Moves on once fadeLevel * 10 passes 255, which means fadeLevel is 26 or more.
        if (mode == 1 && fadeLevel * 10 > 255) {
            runTransition(20);
        }
        if (mode == 2) {
            int currentFade = fadeLevel;
            setOverlayColor(419430400);
            tileClipped(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * counters must hold at least six entries, the ones the results screen shows.
     */
    private static void resetStats() {
        startTime = 0L;
        endTime = 0L;
        pauseStart = 0L;
        endTime2 = 0L;
        pausedDuration = 0L;
        for (int i = 0; i < 6; i++) {
            counters[i] = 0;
        }
    }

    /**
     * Results screen. Mode 0 loads graphics and works out the score and rank, mode 1 handles the
     * continue and back keys, and mode 2 draws stars and stats.
     */
    private static void runSummaryPhase(int mode) {
        if (mode == 0) {
            changeState(5);
            resetScreen();
            resetGame(true);
            resetSpriteStates();
            flushFlaggedSprites();
            // Opens the "/7" resource for loading; sprites already loaded are kept, and the stream
            // is released after.
            open("/7");
            currentKeyTag = "/7";
            if (sprites[3] == null) {
                sprites[3] = loadSprite(3, 1, 1, false);
            }
            if (sprites[4] == null) {
                sprites[4] = loadSprite(4, 1, 1, false);
            }
            if (sprites[2] == null) {
                sprites[2] = loadSprite(2, 1, 1, false);
            }
            releaseStream();
            if (campaignComplete) {
                setPendingScreens(-1, 0, false);
            } else {
                setPendingScreens(2, 0, false);
            }
            // counters[0] is worth 100 each, counters[1] costs 300 each and counters[3] is worth
            // 10 each.
            int score = counters[0] * 100 + counters[1] * -300 + counters[3] * 10;
            int seconds = counters[4];
            int tier;
            // Skips the time thresholds the elapsed time still meets.
            for (tier = 0; tier < timeBonusTable.length && timeThresholds[tier] >= seconds; tier++) {}
            int total;
            // The time bonus is timeThresholds at the tier found above, and each counters[2] adds
            // 200. A negative total becomes 0, which gives rank 1.
            int finalScore = (total = score + timeThresholds[tier] + counters[2] * 200) > 0 ? total : 0;
            counters[5] = finalScore;
            if (finalScore > 0) {
                rank = 5;
                // Each threshold in the row that the score falls short of lowers the rank by one,
                // stopping at the first one it meets. With the row {5000,3000,1000}, a score of
                // 3500 gets rank 4. levelIndex must be at least 1 here.
                for (int l = 0; l < rankThresholds[levelIndex - 1].length && finalScore < rankThresholds[levelIndex - 1][l]; l++) {
                    rank--;
                }
            } else {
                rank = 1;
            }
        }
        if (mode == 1) {
            if (isKeyHeld(49184)) {
                playSound(17);
                if (campaignComplete) {
                    runTransition(21);
                } else {
                    playSound(17);
                    actionCode = 15;
                    activeMenu = backSeq;
                    runTransition(5);
                }
            }
            if (!campaignComplete && isKeyHeld(65536)) {
                playSound(19);
                activeMenu = angleTable;
                actionCode = 7;
                runTransition(5);
            }
        }
        if (mode == 2) {
            drawItem(14, 0);
            drawItem(14, 1);
            // Stars are spaced by the x gap between layout rows 15 and 16 and drawn as offsets
            // from the first star.
            int starSpacing = layoutTable[14][16][2] - layoutTable[14][15][2];
            int starRow = 15;
            int starX = 0;
            for (int star = 0; star < 5; star++) {
                // Once a star index reaches rank, every later star uses row 19. Rank 3 gives three
                // row-15 stars and two row-19 stars.
                if (rank - star - 1 < 0) {
                    starRow = 19;
                }
                drawLayoutEntry(14, layoutTable[14][starRow], starX, 0);
                starX += starSpacing;
            }
            drawTextRow(formatText(89), 14, 2);
            int line = 0;
            for (int stat = 0; stat < 6; stat++) {
                // The stat 2 line is skipped when the level has no threshold, and line does not
                // advance, so the rows below move up.
                if (stat != 2 || stageThresholds[levelIndex - 1] > 0) {
                    drawTextRow(formatText(stat + 83), 14, line + 3);
                    if (stat == 4) {
                        long time = counters[stat];
                        String prefix = "";
                        String hours;
                        // Formats the time as hh:mm:ss, where the hours field is "0" plus the
                        // value. 3725 seconds prints as 01:02:05.
                        if (time / 3600L == 0L) {
                            hours = new StringBuffer().append(prefix).append("00:").toString();
                        } else {
                            hours = new StringBuffer().append(prefix).append("0").append(time / 3600L).append(":").toString();
                        }
                        String minutes;
                        if (time / 60L % 60L < 10L) {
                            minutes = new StringBuffer().append(hours).append("0").append(time / 60L % 60L).append(":").toString();
                        } else {
                            minutes = new StringBuffer().append(hours).append(time / 60L % 60L).append(":").toString();
                        }
                        String full;
                        if (time % 60L < 10L) {
                            full = new StringBuffer().append(minutes).append("0").append(time % 60L).toString();
                        } else {
                            full = new StringBuffer().append(minutes).append(time % 60L).toString();
                        }
                        drawTextRow(full, 14, line + 9);
                    } else if (stat == 2) {
                        if (stageThresholds[levelIndex - 1] > 0) {
                            // The separator is "/" with no spaces when countX is 0, 15 or 16, and
                            // " / " otherwise.
                            drawTextRow(new StringBuffer().append("").append(counters[stat])
                                    .append((countX != 0 && countX != 15 && countX != 16 ? 0 : 1) != 0 ? "/" : " / ")
                                    .append(stageThresholds[levelIndex - 1]).toString(), 14, line + 9);
                        }
                    } else if (stat == 5) {
                        drawTextRow(formatNumber(counters[stat], countX), 14, line + 9);
                    } else {
                        drawTextRow(new StringBuffer().append("").append(counters[stat]).toString(), 14, line + 9);
                    }
                    line++;
                }
            }
        }
    }

    /**
     * The right argument is stored in dialogX and the left one in dialogY. -1 hides a corner, -3
     * shows the animated indicator and 5 prints text id 5. Other values pick an icon in
     * drawSoftKeyIcon.
     */
    public static void setPendingScreens(int rightKey, int leftKey, boolean flag) {
        dialogY = leftKey;
        dialogX = rightKey;
        dirty2 = flag;
    }

    /**
     * The left icon sits at x 3 and the right one at x 205, except id -2 on the right, which sits
     * at 224. Ids not listed use frame 0.
     */
    private static void drawSoftKeyIcon(boolean left, int id) {
        int anchor = 3;
        if (!left) {
            anchor = 205;
        }
        if (id == -2) {
            int iconX = left ? anchor : 224;
            sprites[5].drawAt(graphics, 11, 0, iconX, 317, 0);
            return;
        }
        if (id == 2) {
            sprites[5].drawAt(graphics, 4, 0, anchor, 317, 0);
            return;
        }
        if (id == 3) {
            sprites[5].drawAt(graphics, 1, 0, anchor, 317, 0);
            return;
        }
        if (id == 0) {
            sprites[5].drawAt(graphics, 0, 0, anchor, 317, 0);
            return;
        }
        if (id == 82) {
            sprites[5].drawAt(graphics, 6, 0, anchor, 317, 0);
            return;
        }
        sprites[5].drawAt(graphics, 0, 0, anchor, 317, 0);
    }

    /**
     * Draws nothing until digitSprites[52] is loaded. The left corner is drawn from dialogY and
     * the right corner from dialogX.
     */
    private static void drawOverlays() {
        if (digitSprites != null && digitSprites[52] != null) {
            digitSprites[52].tick(0);
            if (dialogY != -1) {
                if (dialogY == -3) {
                    if (Player2.instance.isFlagSet(1048576) && !ScriptRunner.stopping) {
                        if (Player2.instance.isFlagSet(524288)) {
                            // mainSprite is created once and shared by both corners, so its
                            // position comes from whichever side creates it first.
                            if (mainSprite == null) {
                                mainSprite = new Player(sprites[7], 0);
                                mainSprite.setAnimation(2, -1);
                                mainSprite.posX = 220;
                                mainSprite.posY = 306;
                            }
                            mainSprite.update();
                            mainSprite.render(frameDelta);
                        } else {
                            sprites[7].drawAt(graphics, 1, 0, 220, 306, 0);
                        }
                    }
                } else if (dialogY == 5) {
                    digitSprites[55].tick(0);
                    // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the text ends at the
                    // corner point.
                    digitSprites[55].drawText(graphics, formatText(dialogY), 237, 317, 40);
                } else {
                    drawSoftKeyIcon(true, dialogY);
                }
            }

            if (dialogX != -1) {
                if (dialogX == -3) {
                    if (Player2.instance.isFlagSet(1048576) && !ScriptRunner.stopping) {
                        if (Player2.instance.isFlagSet(524288)) {
                            if (mainSprite == null) {
                                mainSprite = new Player(sprites[7], 0);
                                mainSprite.setAnimation(2, -1);
                                mainSprite.posX = 226;
                                mainSprite.posY = 300;
                            }
                            mainSprite.update();
                            mainSprite.render(frameDelta);
                            return;
                        }

                        sprites[7].drawAt(graphics, 1, 0, 226, 300, 0);
                        return;
                    }
                } else if (dialogX == 5) {
                    digitSprites[55].tick(0);
                    digitSprites[55].drawText(graphics, formatText(dialogX), 237, 317, 40);
                    return;
                } else {
                    drawSoftKeyIcon(false, dialogX);
                }
            }
        }
    }

    /**
     * Maps key codes to single bits. '0' to '9' use bits 0 to 9, the negative codes -1 to -8 use
     * bits 10 to 17, '*' uses bit 18 and '#' uses bit 19. Unknown codes give 0 and have no effect.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 42: return 262144;
            case 35: return 524288;
            case -1: return 1024;
            case -2: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -5: return 16384;
            case -6: return 32768;
            case -7: return 65536;
            case -8: return 131072;
            default: return 0;
        }
    }

    /**
     * keysDown is only ORed here, so every press also copies all the bits gathered in keysDown so
     * far into keyBitfield and keyState2.
     */
    protected final void keyPressed(int keyCode) {
        keysDown |= keyCodeToMask(keyCode);
        keyBitfield |= keysDown;
        keyState2 |= keysDown;
    }

    /**
     * keysRaised builds up as well, so a bit in it keeps clearing that key from keyState2 until
     * something else resets keysRaised.
     */
    protected final void keyReleased(int keyCode) {
        keysRaised |= keyCodeToMask(keyCode);
        keyState2 &= ~keysRaised;
    }

    public static boolean hasFlag(int mask) {
        // Returns true when any of the requested key bits is set.
        return (keyBitfield & mask) != 0;
    }

}
