import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J18 cheats, typed on the keypad as a player types them: the sequence # 3 4 7 8 9 # opens and
 * closes the cheats with the notice, and with the cheats open, a digit then '#' toggles that option
 * (3, "unloc Levels", whose effect shows in the level select list).
 */
public class CheatTest {
    /** The cheat sequence, after a '0' that drops any half-typed one (any other key restarts it). */
    private static final int[] SEQUENCE = { '0', '#', '3', '4', '7', '8', '9', '#' };

    private static Object field(String name) throws Exception {
        Field f = Util.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameDriver.press(key);
        }
    }

    /** Reaches the main menu from the start, or backs out of the menus to it. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        for (int i = 0; i < 4 && Util.frameTick > 7; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.reach(7, 3000);
        }
        assertTrue(GameDriver.reach(7, 60000));
    }

    /** The text id of the menu entry under the cursor (the main menu's cursor is its focus). */
    private static int entry() throws Exception {
        int cursor = (Integer) field(Util.frameTick == 7 ? "focusIndex" : "cursorIndex2");
        return ((int[]) field("cellData"))[cursor] & 0x0FFFFFFF;
    }

    /** Moves up the menu, then down, until the entry with this text id is under the cursor, and selects it. */
    private static void choose(int id, int screen) throws Exception {
        for (int i = 0; i < 20 && entry() != id; i++) {
            GameDriver.press(i < 10 ? GameDriver.UP : GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.reach(screen, 5000));
    }

    @Test
    public void theSequenceOpensAndThenClosesTheCheats() throws Exception {
        toMainMenu();
        boolean wasOpen = (Boolean) field("cheatsEnabled");
        type(SEQUENCE);
        assertEquals(!wasOpen, field("cheatsEnabled"));
        assertEquals(wasOpen ? "Close Cheat" : "Open Cheat", field("cheatMessage"));
        type(SEQUENCE);
        assertEquals(wasOpen, field("cheatsEnabled"));
        assertEquals(wasOpen ? "Open Cheat" : "Close Cheat", field("cheatMessage"));
    }

    @Test
    public void anotherKeyInTheSequenceRestartsIt() throws Exception {
        toMainMenu();
        boolean wasOpen = (Boolean) field("cheatsEnabled");
        type('0', '#', '3', '4', '0', '7', '8', '9', '#');
        assertEquals(wasOpen, field("cheatsEnabled"));
    }

    @Test
    public void threeThenPoundUnlocksEveryLevelInTheLevelSelect() throws Exception {
        toMainMenu();
        if (!(Boolean) field("cheatsEnabled")) {
            type(SEQUENCE);
        }
        try {
            boolean wasSet = Util.isOptionSet(3);
            type('3', '#');
            assertEquals(!wasSet, Util.isOptionSet(3));
            assertEquals(wasSet ? "unloc Levels disable" : "unloc Levels", field("cheatMessage"));

            choose(68, 8);
            choose(50, 9);
            assertEquals(field("defaultFill"), field("gridX"));
        } finally {
            // Leaves the cheats closed for the tests that follow in this JVM.
            toMainMenu();
            type(SEQUENCE);
        }
        assertEquals(false, field("cheatsEnabled"));
    }
}
