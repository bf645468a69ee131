import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The guild side game as a player reaches it: the main menu's first entry (item 80) opens the
 * area map [28], a stage leads to the party screen [29], departing to the expedition [30], and
 * '*' on the party screen to the item screen [31]. Members join the guild when a level ends
 * (runLevelPhase); the tests store such a roster the way that code does (field 6 cleared, then
 * initGuildMember and saveGuildRoster), and the items the way saveItemIds does.
 */
public class GuildTest {
    private static final int KEY_5 = '5';
    private static final int STAR = '*';

    @Test
    public void theAreaMapChoosesAStageOfTheArea() throws Exception {
        toAreaMap(3, 0);
        assertFalse(bool("inSubMenu"));
        GameDriver.press(GameDriver.FIRE); // fire alone does not open the stage list
        assertFalse(bool("inSubMenu"));
        GameDriver.press(KEY_5);
        assertTrue(bool("inSubMenu"));
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(5, Util.stageIndex);
        assertEquals(2, integer("subScroll")); // four rows shown: stages 2 to 5
        GameDriver.press(KEY_5);
        assertTrue(GameDriver.reach(29, 5000));
        assertEquals(5, Util.stageIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(28, 5000));
        toMainMenu();
    }

    @Test
    public void thePartyScreenFormsAPartyAndSendsIt() throws Exception {
        toPartyScreen(3, 0);
        GameDriver.press(KEY_5); // picks the first free member for slot 0
        GameDriver.press(KEY_5);
        GameDriver.press(GameDriver.RIGHT); // slot 1
        GameDriver.press(KEY_5); // picks member 1
        GameDriver.press(GameDriver.RIGHT); // member 2
        GameDriver.press(KEY_5);
        int[] party = ints("equippedItems");
        assertEquals(0, party[0]);
        assertEquals(2, party[7]);
        assertEquals(-1, party[14]);
        // power 10 + 14 against stage 0's 20, plus 4 for the second member
        int power = party[4] + party[5] * party[3] + party[11] + party[12] * party[10];
        assertEquals(Math.min(100, power * 100 / 20 + 4), call("computeThreatPercent"));
        GameDriver.press(GameDriver.LEFT_SOFT); // bonus points
        assertTrue(bool("inShop"));
        GameDriver.press(GameDriver.LEFT_SOFT); // dialog 46: depart?
        GameDriver.press(KEY_5); // yes
        assertTrue(GameDriver.reach(30, 5000));
        leaveExpedition();
    }

    @Test
    public void theExpeditionPaysThePartyAndRestsIt() throws Exception {
        toPartyScreen(3, 0);
        GameDriver.press(KEY_5);
        GameDriver.press(KEY_5);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(KEY_5);
        assertTrue(GameDriver.reach(30, 5000));
        long end = System.currentTimeMillis() + 8000;
        while (integer("choice") == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        int choice = integer("choice");
        assertTrue(choice == 0 || choice == 1);
        GameDriver.press(KEY_5); // after the roll
        end = System.currentTimeMillis() + 8000;
        while (choice == 1 && bool("playing") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        int[] roster = ints("availableItems");
        // stage 0 pays its 40 XP to the lone member on success; either way the member rests
        assertEquals(choice == 1 ? 40 : 0, roster[2]);
        assertEquals(1, roster[6]);
        assertEquals(0, roster[13]);
        assertEquals(roster[2], readInt(load("GUILD"), 2));
        assertEquals(1, readInt(load("GUILD"), 6));
        leaveExpedition();
    }

    @Test
    public void theItemScreenWakesARestingMemberAndStartsKeepThem() throws Exception {
        toAreaMap(3, 1);
        int[] roster = ints("availableItems");
        roster[7 + 6] = 1; // member 1 rests
        call("saveGuildRoster");
        toPartyScreenFromMap();
        GameDriver.press(STAR);
        assertTrue(GameDriver.reach(31, 5000));
        GameDriver.press(KEY_5); // the first resting member
        assertEquals(1, integer("cursorIndex"));
        GameDriver.press(KEY_5); // dialog 308: use an item?
        GameDriver.press(KEY_5); // yes
        Thread.sleep(300);
        assertEquals(0, ints("inventory")[1]);
        assertEquals(0, ints("availableItems")[13]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(29, 5000));
        Thread.sleep(600);
        GameDriver.press(GameDriver.RIGHT_SOFT); // leaves, saving the roster
        assertTrue(GameDriver.reach(28, 5000));
        Thread.sleep(600);
        int[] saved = ints("availableItems").clone();
        // a new start has an empty roster and no items until the party screen loads them
        java.util.Arrays.fill(ints("availableItems"), -1);
        ints("inventory")[1] = 5;
        toPartyScreenFromMap();
        assertArrayEquals(saved, ints("availableItems"));
        assertEquals(0, ints("inventory")[1]);
        assertEquals(0, ints("availableItems")[13]);
        toMainMenu();
    }

    /** From wherever the game is, to the area map with a stored roster and items. */
    private static void toAreaMap(int members, int items) throws Exception {
        GameDriver.toMainMenu();
        int[] roster = ints("availableItems");
        java.util.Arrays.fill(roster, -1);
        for (int n = 0; n < StageTable.stageOffsets.length; n++) {
            roster[n * 7 + 6] = 0;
        }
        for (int j = 0; j < members; j++) {
            call("initGuildMember", j);
        }
        call("saveGuildRoster");
        ints("inventory")[1] = items;
        call("saveItemIds");
        for (int i = 0; i < 8 && integer("focusIndex") != 0; i++) {
            GameDriver.press(GameDriver.UP);
        }
        Thread.sleep(500);
        GameDriver.press(GameDriver.FIRE); // "Guild"
        assertTrue(GameDriver.reach(28, 5000));
        Thread.sleep(600);
    }

    private static void toPartyScreen(int members, int items) throws Exception {
        toAreaMap(members, items);
        toPartyScreenFromMap();
    }

    /** Area 0, its first stage. */
    private static void toPartyScreenFromMap() throws Exception {
        GameDriver.press(KEY_5);
        GameDriver.press(KEY_5);
        assertTrue(GameDriver.reach(29, 5000));
        Thread.sleep(600);
    }

    /** Settles the expedition (its texts closed with 5, left soft leaving) and goes back. */
    private static void leaveExpedition() throws Exception {
        for (int i = 0; i < 20 && Util.frameTick == 30; i++) {
            GameDriver.press(KEY_5);
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.reach(28, 1000);
        }
        assertTrue(GameDriver.reach(28, 5000));
        toMainMenu();
    }

    /** Backs out of the guild screens (or waits for the start) to the main menu. */
    private static void toMainMenu() throws Exception {
        for (int i = 0; i < 10 && Util.frameTick != 7; i++) {
            int screen = Util.frameTick;
            if (screen == 28 || screen == 29 || screen == 31) {
                Thread.sleep(600);
                GameDriver.press(GameDriver.RIGHT_SOFT);
            }
            GameDriver.reach(7, screen == 28 ? 1500 : 1000);
        }
        assertTrue(GameDriver.reach(7, 60000));
    }

    private static byte[] load(String name) throws Exception {
        return (byte[]) method("loadData").invoke(null, name);
    }

    private static int readInt(byte[] data, int index) throws Exception {
        return (Integer) method("readIntAt").invoke(null, data, index << 2);
    }

    private static Object call(String name, Object... args) throws Exception {
        return method(name).invoke(null, args);
    }

    private static Method method(String name) {
        for (Method m : Util.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) GameDriver.get(name);
    }

    private static int integer(String name) throws Exception {
        return (Integer) GameDriver.get(name);
    }

    private static boolean bool(String name) throws Exception {
        return (Boolean) GameDriver.get(name);
    }
}
