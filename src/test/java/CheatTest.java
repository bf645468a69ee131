import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheats, typed on the keypad as a player types them: the sequence # 3 4 7 8 9 # opens and
 * closes the cheats with the notice, and with the cheats open, '*' toggles option 0 and a digit
 * then '#' toggles that option; each test shows one option's effect where a player sees it (the
 * in-level ones in a level of data/make_data.py) and leaves the options, the progress and the
 * roster as it found them. Options 2 (Show Phy) and 6 (call time) have no reader in the code.
 */
public class CheatTest {
    /** The right end of the hazard cells of every level map of data/make_data.py (x 240..280). */
    private static final int HAZARD_END = 300 << 8;
    /** The cheat sequence, after a '0' that drops any half-typed one (any other key restarts it). */
    private static final int[] SEQUENCE = { '0', '#', '3', '4', '7', '8', '9', '#' };

    private static void type(int... keys) throws Exception {
        for (int key : keys) {
            GameDriver.press(key);
        }
    }

    /** Opens the cheats if they are closed. */
    private static void open() throws Exception {
        if (!(Boolean) GameDriver.get("cheatsEnabled")) {
            type(SEQUENCE);
        }
    }

    private interface Play {
        void run() throws Exception;
    }

    /**
     * From the main menu with the cheats open, plays; then, back at the main menu, toggles back
     * every option that changed (8 and 9 do nothing there), puts back the progress a finished
     * level or option 3 stores, and closes the cheats, for the tests that follow in this JVM.
     */
    private static void withCheats(Play play) throws Exception {
        GameDriver.toMainMenu();
        int was = Util.cheatFlags;
        byte[] next = (byte[]) GameDriver.get("counters2");
        byte[] open = (byte[]) GameDriver.get("flags");
        byte[] nextWas = next.clone();
        byte[] openWas = open.clone();
        open();
        try {
            play.run();
        } finally {
            GameDriver.toMainMenu();
            for (int i = 0; i < 10; i++) {
                if (((Util.cheatFlags ^ was) & 1 << i) != 0) {
                    type(i == 0 ? '*' : '0' + i, '#');
                }
            }
            System.arraycopy(nextWas, 0, next, 0, next.length);
            System.arraycopy(openWas, 0, open, 0, open.length);
            close();
        }
        assertEquals(false, GameDriver.get("cheatsEnabled"));
        assertEquals(was, Util.cheatFlags);
    }

    /** Closes the cheats again for the tests that follow in this JVM. */
    private static void close() throws Exception {
        if ((Boolean) GameDriver.get("cheatsEnabled")) {
            type(SEQUENCE);
        }
    }

    @Test
    public void theSequenceOpensAndThenClosesTheCheats() throws Exception {
        GameDriver.toMainMenu();
        boolean wasOpen = (Boolean) GameDriver.get("cheatsEnabled");
        type(SEQUENCE);
        assertEquals(!wasOpen, GameDriver.get("cheatsEnabled"));
        assertEquals(wasOpen ? "Close Cheat" : "Open Cheat", GameDriver.get("cheatMessage"));
        type(SEQUENCE);
        assertEquals(wasOpen, GameDriver.get("cheatsEnabled"));
        assertEquals(wasOpen ? "Open Cheat" : "Close Cheat", GameDriver.get("cheatMessage"));
    }

    @Test
    public void anotherKeyInTheSequenceRestartsIt() throws Exception {
        GameDriver.toMainMenu();
        boolean wasOpen = (Boolean) GameDriver.get("cheatsEnabled");
        type('0', '#', '3', '4', '0', '7', '8', '9', '#');
        assertEquals(wasOpen, GameDriver.get("cheatsEnabled"));
    }

    @Test
    public void threeThenPoundUnlocksEveryLevelInTheLevelSelect() throws Exception {
        withCheats(() -> {
            boolean wasSet = Util.isOptionSet(3);
            type('3', '#');
            assertEquals(!wasSet, Util.isOptionSet(3));
            assertEquals(wasSet ? "unloc Levels disable" : "unloc Levels", GameDriver.get("cheatMessage"));

            GameDriver.choose(68, 8);
            GameDriver.choose(50, 9);
            assertEquals(GameDriver.get("defaultFill"), GameDriver.get("gridX"));
        });
    }

    /** Option 0 (Fast Move): the arrows carry the player, with the world stopped; keys 1 3 7 9 pick modes 1..4. */
    @Test
    public void fastMoveCarriesThePlayerOverTheHazardUnharmed() throws Exception {
        withCheats(() -> {
            GameDriver.toLevel();
            Player2 p = Player2.current;
            int y = p.posY;
            type('*');
            assertTrue(Util.isOptionSet(0));
            assertTrue(GameDriver.hold(GameDriver.RIGHT, 32, () -> p.posX > HAZARD_END));
            assertEquals(15, Util.frameTick);
            assertEquals(y, p.posY);
            assertEquals(1, p.kind);
            type('3');
            assertEquals(2, Util.cheatMode);
            type('1');
        });
    }

    /** Option 4 (Golden): the fighter's blow hurts the player (state 11) without taking health. */
    @Test
    public void goldenLeavesThePlayerUnhurtByTheFightersBlow() throws Exception {
        withCheats(() -> {
            type('4', '#');
            assertTrue(Util.isOptionSet(4));
            GameDriver.toLevel();
            Player2 p = Player2.current;
            assertTrue(GameDriver.pastHazard(p));
            int health = p.getHealth();
            assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.state == 11));
            assertEquals(health, p.getHealth());
        });
    }

    /** Option 5 (fps): the frame rate is measured once a second while the option is on. */
    @Test
    public void fpsMeasuresTheFrameRate() throws Exception {
        withCheats(() -> {
            long since = (Long) GameDriver.get("fpsTime");
            type('5', '#');
            // the first measurement after the switch spans the time it was off
            assertTrue(GameDriver.until(100, () -> (Long) GameDriver.get("fpsTime") > since && (Integer) GameDriver.get("fps") > 0));
        });
    }

    /** Options 1 (Show Rect) and 7 (weapon): every member is back from an expedition; 7 also fills the roster. */
    @Test
    public void showRectAndWeaponCallTheRosterBack() throws Exception {
        withCheats(() -> {
            int[] items = (int[]) GameDriver.get("availableItems");
            int[] roster = items.clone();
            try {
                items[6] = 1; // member 0 away on an expedition
                type('1', '#');
                assertEquals(0, items[6]);
                type('7', '#', '7', '#');
                for (int i = 0; i < items.length; i += 7) {
                    assertTrue(items[i] == i / 7 && items[i + 6] == 0);
                }
            } finally {
                System.arraycopy(roster, 0, items, 0, roster.length);
                java.lang.reflect.Method save = Util.class.getDeclaredMethod("saveGuildRoster");
                save.setAccessible(true);
                save.invoke(null);
            }
        });
    }

    /** Option 8 (Level Complete), typed in a level, ends it to the results [20]. */
    @Test
    public void levelCompleteEndsTheLevelToTheResults() throws Exception {
        withCheats(() -> {
            GameDriver.toLevel();
            assertTrue(GameDriver.pastHazard(Player2.current)); // out of the zone whose key is '8'
            type('8', '#');
            assertTrue(GameDriver.reach(20, 80));
        });
    }

    /** Option 9 (Level Failed), typed in a level, fails it [22]; play goes on from the checkpoint. */
    @Test
    public void levelFailedFailsTheLevel() throws Exception {
        withCheats(() -> {
            GameDriver.toLevel();
            int retries = ((int[]) GameDriver.get("counters"))[1];
            type('9', '#');
            assertTrue(GameDriver.reach(22, 32));
            assertTrue(GameDriver.reach(15, 130));
            assertEquals(retries + 1, ((int[]) GameDriver.get("counters"))[1]);
        });
    }
}
