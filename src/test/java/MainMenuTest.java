import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu [7] as a player uses it: up and down move the cursor over the
 * entries, select opens the entry's screen and back returns; the corners show the select and
 * exit icons; the promo entries (70, 73) are left out, as PromoScreen answers no; back on the
 * main menu asks before it exits (dialog 42), and "no" keeps the game.
 */
public class MainMenuTest {
    @Test
    public void theCursorMovesAndSelectOpensTheEntry() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(0, Util.dialogY);
        assertEquals(82, Util.dialogX);
        for (int i = 0; i < (Integer) GameDriver.get("gridX"); i++) {
            assertNotEquals(70, GameDriver.entry(i));
            assertNotEquals(73, GameDriver.entry(i));
        }
        int at = (Integer) GameDriver.get("cursorIndex2");
        GameDriver.press(GameDriver.DOWN);
        assertEquals(at + 1, GameDriver.cursor());
        GameDriver.press(GameDriver.UP);
        assertEquals(at, GameDriver.cursor());

        GameDriver.choose(76, 10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }

    @Test
    public void backAsksBeforeExitingAndNoKeepsTheGame() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.ready();
        assertTrue(Util.dialogOpen);
        assertEquals(42, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.ready();
        assertFalse(Util.dialogOpen);
        assertEquals(7, Util.frameTick);
        assertTrue(Util.animTick >= 0);
    }
}
