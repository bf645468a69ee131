import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The play submenu [8]: new game over saved progress asks first (dialog 47), and
 * "no" keeps the progress; the level select [9] lists the unlocked levels only, so the cursor
 * cannot reach a locked one.
 */
public class PlayMenuTest {
    @Test
    public void newGameOverSavedProgressAsksFirst() throws Exception {
        GameDriver.toMainMenu();
        boolean saved = (Boolean) GameDriver.get("rankFlag");
        byte[] continueAt = (byte[]) GameDriver.get("counters2");
        int variant = Util.menuVariant;
        // Progress as a completed level leaves it: a save, level 1 to go on.
        GameDriver.set("rankFlag", Boolean.TRUE);
        continueAt[variant] = 1;
        GameDriver.choose(68, 8);
        GameDriver.choose(67, 8);
        assertTrue(Util.dialogOpen);
        assertEquals(47, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.ready();
        assertFalse(Util.dialogOpen);
        assertEquals(8, Util.frameTick);
        assertEquals(1, continueAt[variant]);
        GameDriver.set("rankFlag", saved);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }

    @Test
    public void theLevelSelectListsOnlyTheUnlockedLevels() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(68, 8);
        GameDriver.choose(50, 9);
        int open = ((byte[]) GameDriver.get("flags"))[Util.menuVariant];
        assertEquals(open, GameDriver.get("gridX"));
        for (int i = 0; i < open; i++) {
            assertEquals(272 + i, GameDriver.entry(i));
        }
        for (int i = 0; i <= open; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(open - 1, GameDriver.get("cursorIndex2"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(8, 50));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }
}
