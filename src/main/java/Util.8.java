/*
 * Holds the game's shared state in static fields on a Canvas and drives several screens through
 * handlers keyed by a phase code. In updateStage, phase 0 sets the screen up, 1 advances it one
 * tick, 2 draws it and 3 tears it down; handleLifecycle also uses 4 and 5 around a pause.
 * writeSaveData stores entity state in saveBuffer: a fixed 23-byte header, then one record per
 * live entity whose fields are chosen by a bit mask for its type. Timed effects advance once per
 * tick from handleLifecycle phase 1: fadeMode/fadeAmount become black bars in drawFade,
 * buttonState gives a scroll, and dialogX gives typewriter text. resetGame clears entity pools,
 * cached sprites and timers between plays, while toggleOption and handleMenuSelect rewrite option
 * bits and list entries in place.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member except handleScreenEvent is static, so all screens read and write one shared copy
 * of this state.
 */
public final class Util extends Canvas implements StageTable, Runnable{
    /**
     * Compared with 20 and 21 when the loading screen decides whether to keep audio, and with 5
     * when gameplay starts, where it restarts the play clock.
     */
    private static int lastScene;
    public static int keyCode;
    private static int currentScreen;
    public static int screenParam;
    private static int auxCounter;

    private static int[] defaultSeq;
    private static int[] actionSeq;
    private static int[] colorTable;
    private static int[] backSeq;
    private static int[] activeMenu;

    private static int actionCode;
    private static int loadIndex;
    private static int lastRecordIndex;
    private static boolean transitioning;
    private static boolean awaitingConfirm;
    private static boolean animating;
    private static int animStep;
    private static int animSteps;
    static int[] valueTable;

    public static byte[][][] mapData;
    public static short[] palette;
    private static int[] menuLayout;
    private static int[] listIndices;
    private static int[] menuEntries;
    private static int selectedIndex;
    private static int transitionType;
    private static boolean inputLocked2;
    private static boolean inputLocked;
    private static int gotoScreen;
    private static int gotoStep;
    private static short[][][] layoutTable;
    static SpriteSet[] sprites;
    private static Player mainSprite;
    private static int[] rosterData;
    private static int[] availableItems;
    private static int[] inventory;
    private static byte[] progressBytes;

    private static int actionCounter;

    static int cursor2;
    static int[] counters;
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

    public static int frameCounter;

    /**
     * Target of writeSaveData, which needs room for the 23-byte header plus every entity record;
     * resetGame with fresh true sets it to null.
     */
    private static byte[] saveBuffer;
    /**
     * Write position in saveBuffer; writeSaveData restarts it at 23 and leaves it just past the
     * last record, so it then equals the bytes used.
     */
    private static int saveOffset;

    /**
     * While true, each gameplay tick decrements ammo, and resetTimer runs once ammo reaches zero,
     * setting this back to false.
     */
    public static boolean soundOn;
    public static int clearEffect;
    public static int ammo;

    /**
     * Fade bar step, kept between 0 and enemyLimit: 0 draws no bars and enemyLimit covers the
     * whole 320-pixel height.
     */
    private static int fadeAmount;
    /**
     * 0 is idle and drawFade draws nothing, 1 opens towards 0 and then goes idle, 2 opens and
     * stays in mode 2, and 3 closes up to enemyLimit and holds there.
     */
    private static int fadeMode;
    private static int enemyLimit;
    /**
     * Makes the first updateFade call after beginFadeOut do nothing, so fadeAmount stays at 16 for
     * one extra tick.
     */
    private static boolean fadeHold;

    /**
     * Scroll position from 0 to 25, moved by cursorY each gameplay tick while it is non-negative;
     * a negative value stops the scroll.
     */
    public static int buttonState;
    public static int cursorY;
    /**
     * Character count at which the typewriter text ends; 0 means no dialog text is drawn.
     */
    public static int dialogVisible;
    /**
     * Number of characters of playerName revealed so far.
     */
    public static int dialogX;
    public static int dialogX2;
    public static int dialogY;

    public static String playerName;
    private static String visibleText;
    private static String optionSuffix;

    private static String[] cheatNames;
    /**
     * One bit per option index, tested by isOptionSet and flipped by toggleOption.
     */
    static int cheatFlags;
    static int cheatMode;
    private static String cheatMessage;
    private static int cheatMessageTimer;

    /**
     * Indexed by levelIndex; each entry is a set of per-level bits read through hasStateFlag and
     * isSpecialReady.
     */
    public static final int[] colorPalette;
    private static int defaultFill;
    
    static int levelIndex;
    static int menuVariant;
    private static int bonusCount2;
    private static boolean rankFlag;
    static boolean debugMode;
    private static byte[] flags;
    private static byte[] counters2;
    private static boolean bossDefeated;

    public static int[] keyMap;
    private static short[] indexes;
    /**
     * Countdown for a deferred click sound; -1 means nothing is pending.
     */
    private static int blinkTicks;
    public static int lastResult;
    private static boolean dirtyFlag;
    static int[] statValues;
    private static long startTime;
    private static long pauseStart;
    private static long endTime2;
    /**
     * Milliseconds spent paused since the play clock started; phase 4 of handleLifecycle adds the
     * length of each pause.
     */
    private static long pausedDuration;
    static int dialogResult;
    static int dialogParam;
    private static boolean pauseHandled;
    public static SpriteSet[] digitSprites;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean needsRedraw;
    static int[] extraValues;
    static int extraLives;
    static int bonusTimeLeft;
    static int bonusCount;
    private static int[][] enemyTable;

    public static Graphics graphics = null;
    private static boolean forceRedraw;
    /**
     * Set to 1 while the loading screen of updateStage is active and back to -1 when it is torn
     * down.
     */
    private static int sleepMode = -1;
    static int keyHold;
    private static int blinkTimer;
    static int activeCount = 0;
    static boolean dirty;
    static int stageValue;
    static int offsetX;
    static int offsetY;

    // Writes the state of every live entity after a 23-byte header, then fills in the header.
    public static void writeSaveData() {
        // Starts from the full slot count and drops one for each slot with status -1, so the
        // header count matches the records written; for example, 10 slots with 2 dead ones store
        // 8.
        int saved = Entity.count;
        // Bytes 0 to 22 are the header, which is filled after the loop, so records begin at offset
        // 23.
        saveOffset = 23;
        for (int i = 0; i < Entity.count; i++) {
            if (Entity.entities[i].status == -1) {
                saved--;
            } else {
                Entity entity = Entity.entities[i];
                // The type's mask picks which field groups go into this entity's record, so a
                // reader must apply the same mask in the same group order to parse it back.
                int mask = getSaveMask(entity.type);
                Actor actor = null;
                // 0x64 is bits 0x4, 0x20 and 0x40 together, the only groups that read Actor
                // fields, so the cast happens only when one of them is needed.
                if ((mask & 0x64) != 0) {
                    actor = (Actor) entity;
                }
                if ((mask & 2) != 0) {
                    // Positions are stored with their low 8 bits dropped: a posX of 4864 is saved
                    // as 19, and any part below 256 is lost.
                    writeShort(saveBuffer, saveOffset, (short) (entity.posX >> 8));
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) (entity.posY >> 8));
                    saveOffset += 2;
                }
                if ((mask & 0x400) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) (entity.posZ >> 8));
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, entity.direction);
                    saveOffset += 4;
                }
                if ((mask & 0x10) != 0) {
                    writeInt(saveBuffer, saveOffset, entity.actionId);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, entity.actionTime);
                    saveOffset += 4;
                }
                if ((mask & 4) != 0) {
                    writeInt(saveBuffer, saveOffset, actor.targetX);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.targetY);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.velocityX);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.velocityY);
                    saveOffset += 4;
                }
                // The length of the property array is not written, so a reader has to know it from
                // the entity type.
                if ((mask & 8) != 0 && entity.properties != null) {
                    for (int j = 0; j < entity.properties.length; j++) {
                        writeInt(saveBuffer, saveOffset, entity.properties[j]);
                        saveOffset += 4;
                    }
                }
                if ((mask & 0x200) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) entity.getFrame());
                    saveOffset += 2;
                }
                if ((mask & 0x20) != 0) {
                    // Origins are narrowed to short, so only values in the signed 16-bit range
                    // survive.
                    writeShort(saveBuffer, saveOffset, (short) actor.originX);
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) actor.originY);
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, actor.extentX);
                    saveOffset += 4;
                    writeInt(saveBuffer, saveOffset, actor.extentY);
                    saveOffset += 4;
                }
                if ((mask & 0x100) != 0) {
                    short animation = readShort(saveBuffer, saveOffset);
                    saveOffset += 2;
                    entity.setAnimation(animation, -1);
                }
                if ((mask & 0x40) != 0) {
                    writeShort(saveBuffer, saveOffset, (short) actor.health);
                    saveOffset += 2;
                    writeShort(saveBuffer, saveOffset, (short) actor.maxHealth);
                    saveOffset += 2;
                    writeInt(saveBuffer, saveOffset, actor.experience);
                    saveOffset += 4;
                }
            }
        }
        // Header layout: bytes 0-1 live count, 2 stage, 3 area, 4 room, 5-8 party bytes, 9
        // cursor2, 10-13 masked state flags, 14 resume flag, 15 and 16-17 two stat values, and
        // 18-22 five counters.
        writeShort(saveBuffer, 0, (short) saved);
        for (int i = 0; i < 4; i++) {
            writeByte(saveBuffer, i + 5, Player2.partyBytes[i]);
        }
        for (int i = 0; i < 5; i++) {
            writeByte(saveBuffer, i + 18, (byte) counters[i]);
        }
        writeByte(saveBuffer, 2, (byte) Player2.current.stage);
        // Only bits 0x2 and 0x400 of the state flags are kept in the save.
        writeInt(saveBuffer, 10, Entity.stateFlags & 0x402);
        writeByte(saveBuffer, 9, (byte) cursor2);
        writeByte(saveBuffer, 3, (byte) Player2.current.area);
        writeByte(saveBuffer, 4, (byte) Player2.current.room);
        writeByte(saveBuffer, 14, (byte) (resumeFlag ? 1 : 0));
        // statValues[0] and each counter are narrowed to one byte, and statValues[3] to a short,
        // so larger values wrap.
        writeByte(saveBuffer, 15, (byte) statValues[0]);
        writeShort(saveBuffer, 16, (short) statValues[3]);
    }

    /**
     * Any open message is reset and its sprites are released before a new one opens, so at most
     * one MenuSection.current exists; the new one draws text textId at x, y with the font in
     * digitSprites[55].
     */
    public static void openMessage(int x, int y, int textId) {
        if (MenuSection.current != null) {
            MenuSection.current.reset();
            MenuSection.current.releaseSprites();
            MenuSection.current = null;
        }
        (MenuSection.current = new MenuSection()).open(null, digitSprites[55], x, y, -1, textId);
    }
    
    /**
     * With fresh true, everything owned by the current play is dropped: all entities, map data,
     * palette, replay, save buffer and every cached actor. With false, only pending, drawn and
     * dead entities are pruned, so the world restarts in place. Both paths then clear the entity
     * pools, HUD icons, the open message and all timers.
     */
    private static void resetGame(boolean fresh) {
        if (fresh) {
            Player2.primaryPath = null;
            Player2.secondaryPath = null;
            Entity.clearAll();
        } else {
            Entity.clearPending();
            Entity.clearDrawList();
            Entity.removeDead();
        }

        cursor2 = 0;
        Entity.pendingReset = false;
        Entity.stateFlags = 0;
        clearInts(Entity.pendingInts);

        Replay.scriptEnded = false;

        // Runs while Player2.current is still set; the fresh branch below nulls it, so this call
        // must come first.
        if (Player2.current != null) {
            Player2.current.isPlayerAbove();
        }

        Player2.busy = false;
        Player2.enabled = false;
        Player2.debugEnabled = false;

        if (fresh) {
            Entity.resetState();
            mapData = null;
            palette = null;
            Replay.current = null;
            Entity.resetCaches();
            saveBuffer = null;
            Actor.cachedInstance = null;
            if (Player2.current != null) Player2.current.animator = null;
            Player2.current = null;
            Entity.entityCacheA = null;
            Entity.entityCacheB = null;
            Entity.entityCacheC = null;
            mainSprite = null;
            Actor.player = null;
            Entity.entityCacheD = null;
            Actor.cachedActor = null;
            Actor.cachedSprite = null;
            Actor.activeEnemy = null;
        }

        // The HUD icons are always dropped, so handleLifecycle phase 0 rebuilds them from the
        // sprites loaded for the next play.
        rightIcon = null;
        leftIcon = null;
        hudSprite = null;
        exitSprite = null;

        for (int i = 0; i < Entity.poolA.length; i++) Entity.poolA[i] = null;
        for (int i = 0; i < Entity.poolB.length; i++) Entity.poolB[i] = null;
        for (int i = 0; i < Entity.poolC.length; i++) Entity.poolC[i] = null;
        for (int i = 0; i < Entity.poolD.length; i++) Entity.poolD[i] = null;
        for (int i = 0; i < Entity.poolE.length; i++) Entity.poolE[i] = null;
        for (int i = 0; i < Entity.poolF.length; i++) Entity.poolF[i] = null;
        for (int i = 0; i < Entity.poolG.length; i++) Entity.poolG[i] = null;
        for (int i = 0; i < Player2.activeEnemies.length; i++) Player2.activeEnemies[i] = null;

        clearInts(Player2.cachedValues);
        Actor.bossActor = null;
        Actor.cameraTarget = null;
        Actor.hovered = null;
        if (MenuSection.current != null) {
            MenuSection.current.reset();
            MenuSection.current.releaseSprites();
            MenuSection.current = null;
        }

        frameCounter = 0;
        // Ends any running countdown, so no ammo decrement carries over into the next play.
        resetTimer();
        actionTimer = 0;
        paused2 = false;
        dirty2 = false;
    }

    /**
     * A negative value or exactly 100 turns the effect off and stores 100; any other value, such
     * as 40, is stored and arms the per-tick ammo countdown.
     */
    public static void setTimer(int clearEffect2) {
        if (clearEffect2 < 0 || clearEffect2 == 100) {
            clearEffect = 100;
            soundOn = false;
        } else {
            clearEffect = clearEffect2;
            soundOn = true;
        }
    }

    /**
     * Returns to the idle state: no countdown, effect 100 and a zero ammo counter.
     */
    public static void resetTimer() {
        soundOn = false;
        clearEffect = 100;
        ammo = 0;
    }

    /**
     * -1 stores Integer.MAX_VALUE, so the per-tick decrement in practice never brings the
     * countdown to zero.
     */
    public static void setCountdown(int i) {
        if (i == -1) {
            ammo = Integer.MAX_VALUE;
        } else {
            ammo = i;
        }
    }

    /**
     * Starts closing from fully open: mode 3 with fadeAmount 0 reaches full cover after 16 ticks.
     */
    public static void beginFadeIn() {
        fadeMode = 3;
        fadeAmount = 0;
        enemyLimit = 16;
    }

    /**
     * Starts fully covered and opens in mode 1; fadeHold skips the first tick, so fadeMode returns
     * to 0 on the 17th tick.
     */
    public static void beginFadeOut() {
        fadeMode = 1;
        fadeAmount = 16;
        enemyLimit = 16;
        fadeHold = true;
    }

    /**
     * Jumps straight to full cover in mode 3, so isFadeDone is true at once.
     */
    public static void beginFadeHold() {
        fadeMode = 3;
        fadeAmount = 16;
        enemyLimit = 16;
    }

    /**
     * Only a closing fade counts as done; an opening fade in mode 1 or 2 never reports done.
     */
    public static boolean isFadeDone() {
        if (fadeMode == 3
                && fadeAmount >= enemyLimit) {
            return true;
        }
        return false;
    }

    /**
     * Called once per gameplay tick from phase 1 of handleLifecycle.
     */
    private static void updateFade() {
        switch (fadeMode) {
            case 1:
                if (fadeHold) {
                    fadeHold = false;
                    return;
                }
                if (--fadeAmount <= 0) {
                    fadeAmount = 0;
                    fadeMode = 0;
                }
                break;
            case 2:
                if (--fadeAmount <= 0) {
                    fadeAmount = 0;
                }
                break;
            case 3:
                if (++fadeAmount >= enemyLimit) {
                    fadeAmount = enemyLimit;
                }
                break;
            default:
                break;
        }
    }

    private static void drawFade() {
        if (fadeMode == 0) {
            return;
        }
        graphics.setColor(0);
        // Each bar is in effect 160 * fadeAmount / enemyLimit pixels tall. With enemyLimit 16, a
        // fadeAmount of 8 gives 160 - 80 = 80-pixel bars at top and bottom, and 16 gives two
        // 160-pixel bars covering all 320 rows. enemyLimit must not be 0; every begin method sets
        // it to 16.
        int i = 160 - (160 * (enemyLimit - fadeAmount)) / enemyLimit;
        fillRect(graphics, 0, 0, 240, i);
        fillRect(graphics, 0, 320 - i, 240, i);
    }
    
    /**
     * From 0 with step 4 the position goes 4, 8, ... 24, then 28 is clamped to 25, so it settles
     * after 7 ticks.
     */
    public static void beginScrollIn() {
        buttonState = 0;
        cursorY = 4;
    }

    /**
     * From 25 with step -4 the position goes 21, 17, ... 1, -3, and the scroll stops once it turns
     * negative, 7 ticks later.
     */
    public static void beginScrollOut() {
        buttonState = 25;
        cursorY = -4;
    }

    /**
     * Typewriter text: draws the first dialogX characters of playerName and reveals one more per
     * call until dialogX reaches dialogVisible, when the text is cleared.
     */
    private static void drawDialogText() {
        if (dialogVisible == 0) {
            return;
        }
        if (playerName == null) return;
        // When the text starts with character code 92, reveal starts at two characters at once.
        if (dialogX < 2 && playerName.charAt(0) == 92) {
            dialogX = 2;
        }
        if (dialogX < dialogVisible) {
            // Past the end of the string the whole text is shown, so a dialogVisible larger than
            // the length keeps the full text on screen for the extra calls.
            visibleText = dialogX < playerName.length() ? playerName.substring(0, dialogX) : playerName;
            for (int i = 0;
                    i < visibleText.length();
                    i++) {
                // Each '#' becomes a line break; the replacement keeps the string length, so the
                // loop index stays valid.
                if (visibleText.charAt(i) == '#') {
                    visibleText = new StringBuffer().append(visibleText.substring(0, i)).append('\n').append(visibleText.substring(i + 1, visibleText.length())).toString();
                }
            }
            // The font mode is switched to 4 for this draw and then restored, so other users of
            // digitSprites[55] keep their mode.
            int previousMode = digitSprites[55].getMode();
            digitSprites[55].setMode(4);
            digitSprites[55].drawText(graphics, visibleText, dialogX2, dialogY);
            digitSprites[55].setMode(previousMode);
            // While keyCode is 13 the reveal pauses at its current length.
            if (keyCode != 13) {
                dialogX++;
            }
        } else {
            clearDialogText();
        }
    }

    public static void clearDialogText() {
        playerName = "";
        visibleText = "";
        dialogVisible = 0;
        dialogX = 0;
    }

    static boolean isOptionSet(int i) {
        if ((cheatFlags & (1 << i)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flips option bit gfxSetID and sets the message to the option's name, with optionSuffix
     * appended when the option is now off. The message is shown for 32 ticks, and the option's
     * side effect is applied below.
     */
    private static void toggleOption(int gfxSetID) {
        if (isOptionSet(gfxSetID)) {
            cheatFlags &= ~(1 << gfxSetID);
        } else {
            cheatFlags |= 1 << gfxSetID;
        }
        int entryType = gfxSetID;
        cheatMessage = cheatNames[entryType];
        if (!isOptionSet(entryType)) {
            cheatMessage = new StringBuffer().append(cheatMessage).append(optionSuffix).toString();
        }
        switch (entryType) {
            case 0:
                // Only moves cheatMode from 0 to 1; any other mode is kept.
                cheatMode = cheatMode == 0 ? 1 : cheatMode;
                break;
            case 1:
                // Roster records are 7 ints each, one per stageOffsets entry; this zeroes the
                // seventh int of every record.
                for (int i = 0; i < stageOffsets.length; i++) {
                    rosterData[i * 7 + 6] = 0;
                }
                break;
            case 3:
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = (byte) defaultFill;
                }
                bonusCount2 = 2;
                break;
            
            case 7:
                for (int i = 0; i < stageOffsets.length; i++) {
                    // Fills every empty roster slot before the seventh fields are cleared, then
                    // writes the roster out.
                    if (isEmptySlot(i)) {
                        initGuildMember(i);
                    }
                }
                for (int i = 0; i < stageOffsets.length; i++) {
                    rosterData[i * 7 + 6] = 0;
                }
                saveGuildRoster();
                break;
            case 8:
                // Options 8 and 9 restart only when keyCode is 15; otherwise only the flag bit and
                // message change.
                if (keyCode == 15) {
                    restartGame();
                }
                break;
            case 9:
                if (keyCode == 15) {
                    restartLevel();
                }
                break;
        }
        cheatMessageTimer = 32;
    }

    /**
     * Levels above 8 never qualify. The result also holds back the periodic refreshDisplay in
     * handleLifecycle.
     */
    public static boolean isSpecialReady() {
        if (levelIndex > 8) {
            return false;
        }
        return hasStateFlag(65536);
    }

    /**
     * levelIndex must be a valid index into colorPalette, or the lookup throws.
     */
    static boolean hasStateFlag(int mask) {
        return (colorPalette[levelIndex] & mask) != 0;
    }

    /**
     * Loading screen by phase: 0 starts it over activeMenu, 1 handles the confirm key and
     * dispatches the pending action, 2 draws the background, caption and progress bar, and 3
     * releases its resources.
     */
    private static void updateStage(int i) {
        if (i == 0) {
            needsRedraw = true;
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                sprites[3] = null;
            }
            setPendingScreens(-1, -1, false);
            awaitingConfirm = false;
            transitioning = true;
            loadIndex = 0;
            // The progress bar divides by this; a zero-length activeMenu makes the draw phase show
            // a full bar.
            lastRecordIndex = activeMenu.length;
            animating = false;
            sleepMode = 1;
            // Audio keeps playing only for the default sequence, scenes 20 and 21, or player state
            // 17.
            if (activeMenu != defaultSeq && lastScene != 20 && lastScene != 21 && Player.getStateId() != 17) {
                stopAudio();
            }
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                digitSprites[55].getMode();
                digitSprites[55].setMode(0);
                // For these two menus the level caption, text 283 + levelIndex, is laid out once
                // here and reused on every draw.
                indexes = digitSprites[55].loadTable(formatText(283 + levelIndex), layoutTable[15][0][5]);
                digitSprites[55].setMode(0);
            }
            // -1 lets the next track be any of them, and dirtyFlag asks the next gameplay setup to
            // start a random track.
            lastResult = -1;
            dirtyFlag = true;
        }
        if (i == 3) {
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                sprites[3] = null;
            }
            sleepMode = -1;
            activeMenu = null;
            System.gc();
            // On screen 15 of a level with flag 65536, before release, each set bit of column 3 in
            // the enemyTable row keyed 34 names a layer of digitSprites[34] to set; for example, a
            // mask of 5 sets layers 0 and 2.
            if (currentScreen == 15 && (colorPalette[levelIndex] & 65536) != 0) {
                int[][] iArr = enemyTable;
                int index = findIndexByKey((byte) 34, iArr);
                int j = iArr[index][3];
                for (int i2 = 0; j >> i2 != 0; i2++) {
                    if (((j >> i2) & 1) != 0) {
                        digitSprites[34].setLayer(i2, iArr[index][4], iArr[index][5]);
                    }
                }
            }
            digitSprites[34].release();
            System.gc();
        }
        if (i == 1) {
            // Action 15 waits for awaitingConfirm and key mask 16416, then clears stats and dialog
            // and dispatches. Any other action only resets input here.
            if (actionCode == 15) {
                if (awaitingConfirm) {
                    if (isKeyHeld(16416)) {
                        playSound(17);
                        resetStats();
                        clearDialogText();
                        dispatchAction(actionCode);
                        actionCode = -1;
                        resumeFlag = false;
                    }
                } else {
                    resetInput();
                }
            } else {
                resetInput();
            }
            // A non-15 action fires when both flags are set, and clearing transitioning keeps it
            // from firing again.
            if (transitioning && awaitingConfirm) {
                if (actionCode != 15) {
                    dispatchAction(actionCode);
                    actionCode = -1;
                }
                transitioning = false;
            }
        }
        if (i == 2) {
            // The full frame is drawn when a redraw is pending or forced, otherwise only the
            // 24-pixel strip at the bottom.
            if (needsRedraw || forceRedraw) {
                drawFrame(graphics, 0, 0, 240, 320);
            } else {
                drawFrame(graphics, 0, 296, 240, 24);
            }
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 320);
            if (activeMenu == actionSeq || activeMenu == colorTable || activeMenu == backSeq) {
                fillGradientRect(graphics, 0, 0, 240, 320, 12895428, 2697513, 32);
            }
            if (activeMenu == actionSeq || activeMenu == colorTable || activeMenu == backSeq) {
                drawItem(3, 2);
                if (bannerSprite != null) {
                    bannerSprite = null;
                }
            }
            if (activeMenu == actionSeq || activeMenu == colorTable) {
                drawTextEntry(formatText(283 + levelIndex), layoutTable[15][0], indexes);
            }
            graphics.setColor(0);
            fillRect(graphics, 0, 296, 240, 6);
            if (actionCode == 15 && awaitingConfirm) {
                // Blinks the confirm prompt, showing it for 8 ticks out of every 16.
                if (blinkTimer % 16 < 8) {
                    drawFrame(graphics, 0, 0, 240, 320);
                    drawTextBox(formatText(41), 15, layoutTable[15][1], 0, 0, 0);
                }
            }
            // Width of the loading bar, advanced within a step while animating.
            int i6;
            // With no records the bar is full at 240 pixels.
            if (lastRecordIndex == 0) {
                i6 = 240;
            } else {
                if (animating && animSteps > 0) {
                    // Example: 4 records, loadIndex 1, step 1 of 4 gives startX 240*2/4 = 120,
                    // endX 3*240/4 = 180 and width 120 + 60*2/4 = 150.
                    int endIndex = loadIndex + 2 < lastRecordIndex ? loadIndex + 2 : lastRecordIndex;
                    int startX = (240 * (loadIndex + 1)) / lastRecordIndex;
                    int endX = (endIndex * 240) / lastRecordIndex;
                    i6 = startX + (((endX - startX) * (animStep + 1)) / animSteps);
                    if (i6 > endX) {
                        i6 = endX;
                    }
                } else {
                    // Without animation the bar jumps to the end of the current record, e.g.
                    // 240*2/4 = 120 for loadIndex 1 of 4.
                    i6 = (240 * (loadIndex + 1)) / lastRecordIndex;
                }
                if (i6 > 240) {
                    i6 = 240;
                }
            }
            graphics.setColor(16711680);
            fillRect(graphics, 0, 296, i6, 6);
        }
    }

    /**
     * Cycles the option under the cursor by rewriting its entry id; z true steps forward and false
     * steps back. Only the low 28 bits identify an option, and the rewrite stores a plain id
     * without the upper bits.
     */
    private static void handleMenuSelect(boolean z) {
        // 30 and 31 flip musicFlag and start or stop channel 0, 32 and 33 flip musicEnabled, and
        // 52, 53 and 54 form a three-way choice stored in menuVariant as 0, 1 and 2.
        if ((menuEntries[selectedIndex] & 268435455) == 30) {
            menuEntries[selectedIndex] = 31;
            if (isPlayingSound(0)) {
                stopAudio();
            }
            musicFlag = false;
        } else if ((menuEntries[selectedIndex] & 268435455) == 31) {
            menuEntries[selectedIndex] = 30;
            musicFlag = true;
            playSoundOnChannel(0);
        } else if ((menuEntries[selectedIndex] & 268435455) == 32) {
            menuEntries[selectedIndex] = 33;
            musicEnabled = false;
            // Turning this off stops audio only when musicFlag is also off.
            if (!musicFlag) {
                stopAudio();
            }
        } else if ((menuEntries[selectedIndex] & 268435455) == 33) {
            menuEntries[selectedIndex] = 32;
            musicEnabled = true;
            if (musicFlag) {
                // If channel 0 is playing, it is stopped and the click is deferred with blinkTicks
                // 3, so it plays on the fourth update tick of handleScreenEvent; otherwise the
                // click plays at once.
                if (isPlayingSound(0)) {
                    stopAudio();
                    blinkTicks = 3;
                } else {
                    playSound(17);
                }
            } else {
                playSound(17);
            }
        } else if ((menuEntries[selectedIndex] & 268435455) == 52) {
            // Forward order is 52, 53, 54, 52 and backward is 52, 54, 53, 52; 54 is skipped when
            // bonusCount2 is 1 or less, so the choice flips between 52 and 53.
            if (!z && bonusCount2 > 1) {
                menuEntries[selectedIndex] = 54;
                menuVariant = 2;
            } else {
                menuEntries[selectedIndex] = 53;
                menuVariant = 1;
            }
            playSound(17);
        } else if ((menuEntries[selectedIndex] & 268435455) == 53) {
            if (z && bonusCount2 > 1) {
                menuEntries[selectedIndex] = 54;
                menuVariant = 2;
            } else {
                menuEntries[selectedIndex] = 52;
                menuVariant = 0;
            }
            playSound(17);
        } else {
            if ((menuEntries[selectedIndex] & 268435455) != 54) {
                return;
            }
            if (z) {
                menuEntries[selectedIndex] = 52;
                menuVariant = 0;
            } else {
                menuEntries[selectedIndex] = 53;
                menuVariant = 1;
            }
            playSound(17);
        }
    }

    /**
     * Options screen by phase: 0 builds the list from menuLayout to match current settings, 1
     * handles input and a pending reset, 2 draws, 3 stores the cursor, and 4 clears gotoStep after
     * a reset.
     */
    private void handleScreenEvent(int i) {
        if (i == 0) {
            setListItems(3, menuLayout);
            // Entries are removed or swapped so each shown id matches current state; for example,
            // bonusCount2 1 with menuVariant 2 shows entry 54 in place of 51.
            if (!rankFlag) {
                removeListItem(151);
            }
            if (bonusCount2 == 0) {
                removeListItem(51);
            } else {
                replaceListItem(51, 52 + menuVariant);
            }
            if (!musicFlag) {
                replaceListItem(30, 31);
            }
            if (!musicEnabled) {
                replaceListItem(32, 33);
            }
            setPendingScreens(2, 0, false);
            cursorCol = 1;
            cursorRow = 0;
            needsRedraw = true;
            loadScene(3, 9);
            resetCounters();
        }
        if (i == 3) {
            // Stores the cursor position in listIndices[3] and cancels any deferred click.
            listIndices[3] = selectedIndex;
            blinkTicks = -1;
        }
        if (i == 1) {
            // Counts down a deferred click set by handleMenuSelect; the sound plays on the tick
            // the counter drops below 0.
            if (blinkTicks >= 0) {
                blinkTicks--;
                if (blinkTicks < 0) {
                    playSound(17);
                }
            }
            if (inputLocked) {
                inputLocked = false;
                cursorRow = 0;
                cursorCol = 1;
                // Only the confirmation reached with gotoScreen 155 at step 1 wipes progress.
                // Roster, items, inventory, level, bonus, flags, counters and progress bytes are
                // reset, and each store is saved before the list is rebuilt.
                if (gotoScreen == 155 && gotoStep == 1) {
                    if (availableItems != null) {
                        for (int i2 = 0; i2 < availableItems.length; i2++) {
                            availableItems[i2] = -1;
                        }
                    }
                    for (int i3 = 0; i3 < rosterData.length; i3++) {
                        rosterData[i3] = -1;
                    }
                    expandMapLayers(2);
                    expandMapLayers(12);
                    expandMapLayers(1);
                    expandMapLayers(5);
                    saveGuildRoster();
                    for (int i4 = 0; i4 < inventory.length; i4++) {
                        inventory[i4] = 0;
                    }
                    saveItemIds();
                    levelIndex = 0;
                    bonusCount2 = 0;
                    menuVariant = 0;
                    rankFlag = false;
                    bossDefeated = false;
                    actionCounter = 0;
                    for (int i5 = 0; i5 < flags.length; i5++) {
                        // A full reset fills flags with 1, whereas option case 3 fills them with
                        // defaultFill.
                        flags[i5] = (byte) 1;
                    }
                    for (int i6 = 0; i6 < counters2.length; i6++) {
                        counters2[i6] = 0;
                    }
                    for (int i7 = 0; i7 < progressBytes.length; i7++) {
                        progressBytes[i7] = 0;
                    }
                    saveSettings();
                    handleScreenEvent(0);
                    removeListItem(151);
                    loadScene(3, 9);
                    resetCounters();
                    selectedIndex = 0;
                    openText(formatText(156));
                    selectedIndex = 0;
                    // inputLocked2 hides the footer row in the draw phase and makes phase 4 clear
                    // gotoStep.
                    inputLocked2 = true;
                }
            } else {
                handleNavigation();
                // Key mask 49184 selects: id 151 opens dialog 155, id 79 queues action 16, and
                // other ids cycle forward. Masks 8256 and 4112 cycle forward and back, and 65536
                // saves settings and queues action 7.
                if (isKeyHeld(49184)) {
                    if ((menuEntries[selectedIndex] & 268435455) == 151) {
                        transitionType = 2;
                        openDialog(155, 0);
                        playSound(17);
                    } else if ((menuEntries[selectedIndex] & 268435455) == 79) {
                        transitionType = 4;
                        actionCode = 16;
                        playSound(17);
                    } else {
                        handleMenuSelect(true);
                    }
                    // Choosing 79 queues a leave action, so no redraw is requested for it.
                    if ((menuEntries[selectedIndex] & 268435455) != 79) {
                        needsRedraw = true;
                    }
                } else if (isKeyHeld(8256)) {
                    handleMenuSelect(true);
                } else if (isKeyHeld(4112)) {
                    handleMenuSelect(false);
                } else if (isKeyHeld(65536)) {
                    transitionType = 4;
                    actionCode = 7;
                    playSound(19);
                    saveSettings();
                }
            }
            updateTransition();
        }
        if (i == 2) {
            // Drawing happens only when a redraw is requested or forced.
            if (needsRedraw || forceRedraw) {
                drawItem(3, 2);
                if (!inputLocked2) {
                    drawRow(9);
                    drawItem(8, 0);
                    drawSpriteAt(76, 8, layoutTable[8][1], 0);
                }
            }
        }
        if (i == 4 && inputLocked2) {
            gotoStep = 0;
        }
    }

    /**
     * Gameplay screen by phase: 0 enters play, 1 runs one game tick, 2 draws the overlay, 4
     * resumes after a pause and 5 pauses.
     */
    private static void handleLifecycle(int i) {
        if (i == 0) {
            // With a replay loaded and enabled the next screen is 5, otherwise -3.
            if (Replay.enabled && Replay.current != null) {
                setPendingScreens(5, -2, false);
            } else {
                setPendingScreens(-3, -2, false);
            }
            activeMenu = null;
            // HUD sprites are created only when missing, so entering after resetGame rebuilds them
            // and a later re-entry keeps the existing ones.
            if (hasStateFlag(4) && !hasStateFlag(131072) && hudSprite == null) {
                hudSprite = new Player(sprites[7], 0);
                hudSprite.playAnim(5, -1);
                hudSprite.posX = 90;
                hudSprite.posY = 300;
            }
            if (bannerSprite == null && hasStateFlag(8388608)) {
                bannerSprite = new Player(digitSprites[8], 0);
                bannerSprite.playAnim(17, -1);
            }
            if (leftIcon == null) {
                leftIcon = new Player(sprites[8], 0);
                leftIcon.playAnim(0, -1);
                leftIcon.posX = layoutTable[13][11][2];
                leftIcon.posY = layoutTable[13][11][3];
            }
            if (rightIcon == null) {
                rightIcon = new Player(sprites[9], 0);
                rightIcon.playAnim(0, -1);
                rightIcon.posX = layoutTable[13][11][2];
                rightIcon.posY = layoutTable[13][11][3];
            }
            if (exitSprite == null) {
                exitSprite = new Player(sprites[layoutTable[13][9][5]], 0);
                exitSprite.playAnim(layoutTable[13][9][7], -1);
                exitSprite.posX = layoutTable[13][9][2];
                exitSprite.posY = layoutTable[13][9][3];
            }
            // Entering from scene 5 starts the play clock afresh with no paused time.
            if (lastScene == 5) {
                pausedDuration = 0;
                startTime = System.currentTimeMillis();
            }
            // Picks a track with randomRange(1, 4), drawing again until it differs from
            // lastResult, so the same track never plays twice in a row.
            if (dirtyFlag && !hasSaveData()) {
                int nextResult = randomRange(1, 4);
                if (lastResult != -1) {
                    while (lastResult == nextResult) {
                        nextResult = randomRange(1, 4);
                    }
                }
                lastResult = nextResult;
                playSoundOnChannel(nextResult);
            }
            dirtyFlag = false;
        }
        if (i == 1) {
            frameCounter++;

            // Breaking out of this block skips the rest of the tick, so on the frame a replay is
            // aborted no entities, fade or timers advance.
            frame: {
                if (MenuSection.current != null) {
                    MenuSection.current.update();
                    // Key mask 65536 while an enabled replay is paused ends playback and closes
                    // the message.
                    if (isKeyHeld(65536) && Replay.current != null) {
                        if (Replay.current.paused) {
                            if (Replay.enabled) {
                                haltPlayback();
                                Replay.current.resume();
                                Replay.current.aborted = true;
                                MenuSection.current.reset();
                                MenuSection.current = null;
                                break frame;
                            }
                        }
                    }
                    // A message that is no longer ready is closed. If state flag 4 is set, its
                    // soundId goes to dialogResult unless its mode was 16416, and the flag and
                    // marker link are cleared.
                    if (!MenuSection.current.ready) {
                        if (Entity.hasStateFlag(4)) {
                            if (MenuSection.current.mode != 16416) {
                                dialogResult = MenuSection.current.soundId;
                            }
                            Entity.clearStateFlag(4);
                            Player2.current.clearMarkerLink();
                        }
                        MenuSection.current = null;
                    }
                }

                Entity.tickEntities();

                // Countdown armed by setTimer; at zero everything returns to the resetTimer state.
                if (soundOn) {
                    ammo--;
                    if (ammo <= 0) {
                        resetTimer();
                    }
                }
                Entity.updateFrame();
                updateFade();
                if (buttonState >= 0) {
                    buttonState += cursorY;
                    if (buttonState >= 25) {
                        buttonState = 25;
                    }
                }
                // Wraps into 0 .. bonusTimeLeft-1: with bonusTimeLeft 10, a value of 1 becomes -2
                // and is reset to 9.
                bonusCount -= 3;
                if (bonusCount < 0) {
                    bonusCount = bonusTimeLeft - 1;
                }
                // Every 16th tick refreshes the display unless the special state is ready; every
                // 64th tick asks for garbage collection.
                if (frameCounter % 16 == 0 && !isSpecialReady()) {
                    refreshDisplay();
                }
                if (frameCounter % 64 == 0) {
                    System.gc();
                }
            }
            // Pause fires from key mask 32768, or once from forceRedraw, and only while
            // currentScreen is -1; pauseHandled keeps the forced case from repeating every tick.
            if ((isKeyHeld(32768) || forceRedraw && !pauseHandled) && currentScreen == -1) {
                pauseHandled = true;
                dispatchAction(13);
                stopAudio();
            }
        }
        if (i == 2) {
            drawOverlay();
        }
        if (i == 4) {
            // Adds the span since pauseStart to pausedDuration, so play time measured from
            // startTime can leave pauses out.
            endTime2 = System.currentTimeMillis();
            pausedDuration += endTime2 - pauseStart;
            pauseHandled = false;
            dispatchAction(13);
        }
        if (i == 5) {
            // Records the pause start for phase 4, then stops every Player before dispatching
            // action 13.
            pauseStart = System.currentTimeMillis();
            pauseHandled = true;
            Player.stopAll();
            dispatchAction(13);
        }
    }
    
}
