import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The options [10] from the main menu: each switch shows its state and governs its
 * sounds; reset progress asks (dialog 155) and "yes" erases the saved progress; about [16]
 * scrolls the credits, down speeds it up, and back returns to the options.
 */
public class OptionsTest {
    private static int selected() throws Exception {
        return GameDriver.entry((Integer) GameDriver.get("cursorIndex2"));
    }

    @Test
    public void theSoundSwitchesShowTheirStateAndGovernTheSounds() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(76, 10);
        if ((Boolean) GameDriver.get("musicFlag")) {
            GameDriver.choose(30, 10);
        }
        assertEquals(31, selected());
        GameDriver.choose(31, 10);
        assertTrue((Boolean) GameDriver.get("musicFlag"));
        assertEquals(30, selected());
        assertEquals(0, Player.getCurrentSound());

        if ((Boolean) GameDriver.get("musicEnabled")) {
            GameDriver.choose(32, 10);
        }
        assertFalse((Boolean) GameDriver.get("musicEnabled"));
        assertEquals(33, selected());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, Player.getCurrentSound());
        GameDriver.choose(33, 10);
        assertTrue((Boolean) GameDriver.get("musicEnabled"));
        assertEquals(32, selected());
        assertTrue(GameDriver.until(8, () -> Player.getCurrentSound() == 17));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }

    @Test
    public void resetProgressAsksAndYesErasesTheSavedProgress() throws Exception {
        GameDriver.toMainMenu();
        // Progress as a completed level leaves it: a save, three levels open, level 2 to go on.
        byte[] flags = (byte[]) GameDriver.get("flags");
        byte[] continueAt = (byte[]) GameDriver.get("counters2");
        GameDriver.set("rankFlag", Boolean.TRUE);
        flags[0] = 3;
        continueAt[0] = 2;
        GameDriver.choose(76, 10);
        GameDriver.choose(151, 10);
        assertTrue(Util.dialogOpen);
        assertEquals(155, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        assertTrue(GameDriver.until(50, () -> (Integer) GameDriver.get("cursorCol") == 300));
        // The message (text 156) opens and its box fades up to the full width (cursorCol 300).
        java.lang.reflect.Method text = Util.class.getDeclaredMethod("formatText", int.class);
        text.setAccessible(true);
        assertEquals(text.invoke(null, 156), GameDriver.get("currentText"));
        assertEquals(300, GameDriver.get("cursorCol"));

        assertFalse((Boolean) GameDriver.get("rankFlag"));
        assertEquals(1, flags[0]);
        assertEquals(0, continueAt[0]);
        for (int i = 0; i < (Integer) GameDriver.get("gridX"); i++) {
            assertTrue(GameDriver.entry(i) != 151);
        }
        // The record store holds the erased progress: reading it back restores it.
        GameDriver.set("rankFlag", Boolean.TRUE);
        flags[0] = 3;
        java.lang.reflect.Method load = Util.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
        assertFalse((Boolean) GameDriver.get("rankFlag"));
        assertEquals(1, flags[0]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        assertFalse(Util.dialogOpen);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }

    @Test
    public void aboutScrollsTheCreditsAndBackReturnsToTheOptions() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(76, 10);
        GameDriver.choose(79, 16);
        int top = (Integer) GameDriver.get("loadIndex");
        assertTrue(GameDriver.until(8, () -> (Integer) GameDriver.get("loadIndex") < top));
        assertTrue(GameDriver.hold(GameDriver.DOWN, 16, () -> (Integer) GameDriver.get("scrollSpeed") == 4));
        assertEquals(2, GameDriver.get("scrollSpeed"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(10, 50));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }
}
