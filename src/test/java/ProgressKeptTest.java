import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The progress in the record store "SampleApp_v003" outlives the MIDlet.
 * Each test ends the MIDlet with exit "yes" and starts it again on the same record store, after
 * setting the progress held in memory to other values (a new VM would not have them), so what the
 * new start shows was read back from the store. A level is finished the way the game's own
 * level-complete path does it (Util.resetGame → screen 19, as the cheat "Level Complete" does).
 */
public class ProgressKeptTest {
    private static byte[] flags() throws Exception {
        return (byte[]) GameDriver.get("flags");
    }

    private static byte[] continueAt() throws Exception {
        return (byte[]) GameDriver.get("counters2");
    }

    /** Whether the list on screen holds the entry with this text id. */
    private static boolean listed(int id) throws Exception {
        for (int i = 0; i < (Integer) GameDriver.get("gridX"); i++) {
            if (GameDriver.entry(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Progress as a finished level leaves it in memory and, by leaving the options, in the store. */
    private static void saveProgress(int open, int next) throws Exception {
        GameDriver.toMainMenu();
        GameDriver.set("rankFlag", Boolean.TRUE);
        flags()[Util.menuVariant] = (byte) open;
        continueAt()[Util.menuVariant] = (byte) next;
        GameDriver.choose(76, 10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
        GameDriver.ready();
    }

    /**
     * Answers "yes" to the exit dialog open on the screen, waits for the MIDlet to end, puts other
     * progress in memory and starts the MIDlet again, up to its main menu.
     */
    private static void exitAndStartAgain(boolean saved, int open, int next) throws Exception {
        GameDriver.exitYes();
        GameDriver.set("rankFlag", saved);
        flags()[Util.menuVariant] = (byte) open;
        continueAt()[Util.menuVariant] = (byte) next;
        GameDriver.restart();
    }

    /** From the main menu: exit, answered "yes". */
    private static void exitFromMainMenu(boolean saved, int open, int next) throws Exception {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        exitAndStartAgain(saved, open, next);
    }

    /** The number of levels the level select [9] lists, back at the main menu after. */
    private static int levelsListed() throws Exception {
        GameDriver.choose(68, 8);
        GameDriver.choose(50, 9);
        int open = (Integer) GameDriver.get("gridX");
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(8, 50));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
        GameDriver.ready();
        return open;
    }

    @Test
    public void aFinishedLevelStaysUnlockedAfterANewStart() throws Exception {
        GameDriver.toMainMenu();
        // No progress: new game starts level 0 at once.
        GameDriver.set("rankFlag", Boolean.FALSE);
        flags()[Util.menuVariant] = 1;
        continueAt()[Util.menuVariant] = 0;
        GameDriver.choose(68, 8);
        GameDriver.choose(67, 5);
        GameDriver.toLevel();
        assertEquals(0, Util.levelIndex);
        // The player's status value (5, as a level may leave it) goes into the running total the
        // store keeps.
        Player2.current.params[0] = 5;
        int total = Util.rankValue + 5;
        // The level collected guild member 0 (script command 114), whose roster slot was empty.
        int[] roster = (int[]) GameDriver.get("availableItems");
        roster[0] = -1;
        Util.rosterIds[0] = 0;
        Util.cursorPos = 1;
        Util.resetGame();
        assertTrue(GameDriver.reach(20, 160));
        assertEquals(total, Util.rankValue);
        assertEquals(0, roster[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 160));
        GameDriver.ready();

        Util.rankValue = total + 1;
        exitFromMainMenu(false, 1, 0);
        assertTrue((Boolean) GameDriver.get("rankFlag"));
        assertTrue(listed(161));
        assertEquals(1, continueAt()[Util.menuVariant]);
        assertEquals(total, Util.rankValue);
        // The roster the next finished level saves is the stored one, with member 0 in it.
        assertEquals(0, ((int[]) GameDriver.get("availableItems"))[0]);
        assertEquals(2, levelsListed());
    }

    @Test
    public void resetProgressStaysResetAfterANewStart() throws Exception {
        saveProgress(2, 1);
        GameDriver.choose(76, 10);
        GameDriver.choose(151, 10);
        assertEquals(155, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
        GameDriver.ready();

        exitFromMainMenu(true, 2, 1);
        assertFalse((Boolean) GameDriver.get("rankFlag"));
        assertFalse(listed(161));
        assertEquals(0, continueAt()[Util.menuVariant]);
        assertEquals(1, levelsListed());
    }

    @Test
    public void newGameOverTheProgressStartsAfreshForTheNextStartToo() throws Exception {
        saveProgress(2, 1);
        GameDriver.choose(68, 8);
        GameDriver.choose(67, 8);
        assertEquals(47, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.reach(5, 50));
        GameDriver.toLevel();
        assertEquals(0, Util.levelIndex);
        // Pause [13], exit (82).
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
        GameDriver.choose(82, 13);

        exitAndStartAgain(true, 2, 1);
        assertEquals(0, continueAt()[Util.menuVariant]);
        assertEquals(1, levelsListed());
    }

    @Test
    public void aShortRecordGivesTheDefaultsAndIsWrittenAnew() throws Exception {
        GameDriver.toMainMenu();
        RecordStore store = RecordStore.openRecordStore("SampleApp_v003", true);
        byte[] shortRecord = { 1, 1, 3, 3, 3 };
        if (store.getNumRecords() > 0) {
            store.setRecord(1, shortRecord, 0, shortRecord.length);
        } else {
            store.addRecord(shortRecord, 0, shortRecord.length);
        }
        store.closeRecordStore();

        exitFromMainMenu(true, 3, 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, flags()[i]);
            assertEquals(0, continueAt()[i]);
        }
        store = RecordStore.openRecordStore("SampleApp_v003", true);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(19, record.length);
        assertEquals(1, record[0]);
        assertEquals(1, record[2 + Util.menuVariant]);
    }
}
