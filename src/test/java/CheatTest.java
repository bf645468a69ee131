import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        return GameDriver.get(name);
    }

    private static void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            GameDriver.press(key);
        }
    }

    /** Opens the cheats if they are closed. */
    private static void open() throws Exception {
        if (!(Boolean) field("cheatsEnabled")) {
            type(SEQUENCE);
        }
    }

    /** Closes the cheats again for the tests that follow in this JVM. */
    private static void close() throws Exception {
        if ((Boolean) field("cheatsEnabled")) {
            type(SEQUENCE);
        }
    }

    @Test
    public void theSequenceOpensAndThenClosesTheCheats() throws Exception {
        GameDriver.toMainMenu();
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
        GameDriver.toMainMenu();
        boolean wasOpen = (Boolean) field("cheatsEnabled");
        type('0', '#', '3', '4', '0', '7', '8', '9', '#');
        assertEquals(wasOpen, field("cheatsEnabled"));
    }

    @Test
    public void threeThenPoundUnlocksEveryLevelInTheLevelSelect() throws Exception {
        GameDriver.toMainMenu();
        open();
        try {
            boolean wasSet = Util.isOptionSet(3);
            type('3', '#');
            assertEquals(!wasSet, Util.isOptionSet(3));
            assertEquals(wasSet ? "unloc Levels disable" : "unloc Levels", field("cheatMessage"));

            GameDriver.choose(68, 8);
            GameDriver.choose(50, 9);
            assertEquals(field("defaultFill"), field("gridX"));
        } finally {
            GameDriver.toMainMenu();
            close();
        }
        assertEquals(false, field("cheatsEnabled"));
    }
}
