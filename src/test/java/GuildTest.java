import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The guild side game as a player reaches it: the main menu's first entry (item 80) opens the
 * area map [28], a stage leads to the party screen [29], departing to the expedition [30], and
 * '*' on the party screen to the item screen [31]. Its members come from play: from a new game,
 * level 0 played to its goal finds member 0 in its recruit zone (data/make_data.py, script
 * command 114), whom the level's end takes into the roster.
 */
public class GuildTest {
    private static final int KEY_5 = '5';
    private static final int STAR = '*';

    @Test
    public void theAreaMapChoosesAStageOfTheArea() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(80, 28);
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
        assertTrue(GameDriver.reach(29, 80));
        assertEquals(5, Util.stageIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(28, 80));
        toMainMenu();
    }

    /**
     * From a new game, level 0 played to its goal: the results count "Recruits found 1/1", the
     * party screen lists the recruit, member 0, and the expedition it is sent on pays it (stage 0's
     * 40 XP on success) and rests it, either way.
     */
    @Test
    public void theRecruitOfALevelJoinsThePartyAndGoesOnAnExpedition() throws Exception {
        recruit();
        toPartyScreen();
        int[] roster = ints("availableItems");
        assertEquals(0, roster[0]);
        assertEquals(-1, roster[7]);
        assertEquals(0, roster[2]);
        form();
        // a lone member's power, 10 at level 0, against stage 0's 20, and no bonus points
        int[] party = ints("equippedItems");
        assertEquals(0, party[0]);
        assertEquals(-1, party[7]);
        assertEquals(Math.min(100, (party[4] + party[5] * party[3]) * 100 / 20), call("computeThreatPercent"));
        int choice = depart();
        assertEquals(choice == 1 ? 40 : 0, roster[2]);
        assertEquals(1, roster[6]);
        assertEquals(roster[2], readInt(load("GUILD"), 2));
        assertEquals(1, readInt(load("GUILD"), 6));
        leaveExpedition();
        toMainMenu();
    }

    @Test
    public void theItemScreenWakesARestingMemberAndStartsKeepThem() throws Exception {
        recruit();
        toPartyScreen();
        form();
        depart(); // the expedition rests the recruit
        leaveExpedition();
        toPartyScreenFromMap();
        ints("inventory")[1] = 1; // an item, as an expedition may give
        GameDriver.press(STAR);
        assertTrue(GameDriver.reach(31, 80));
        GameDriver.press(KEY_5); // the first resting member
        assertEquals(0, integer("cursorIndex"));
        GameDriver.press(KEY_5); // dialog 308: use an item?
        GameDriver.press(KEY_5); // yes
        GameDriver.ready();
        assertEquals(0, ints("inventory")[1]);
        assertEquals(0, ints("availableItems")[6]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(29, 80));
        GameDriver.ready();
        GameDriver.press(GameDriver.RIGHT_SOFT); // leaves, saving the roster
        assertTrue(GameDriver.reach(28, 80));
        GameDriver.ready();
        int[] saved = ints("availableItems").clone();
        // a new start has an empty roster and no items until the party screen loads them
        java.util.Arrays.fill(ints("availableItems"), -1);
        ints("inventory")[1] = 5;
        toPartyScreenFromMap();
        assertArrayEquals(saved, ints("availableItems"));
        assertEquals(0, ints("inventory")[1]);
        assertEquals(0, ints("availableItems")[6]);
        toMainMenu();
    }

    /**
     * A new game (options: reset progress, yes; then start) with level 0 played to its goal, whose
     * results count the recruit its zone found; right soft goes back to the main menu.
     */
    private static void recruit() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(76, 10);
        GameDriver.choose(151, 10);
        GameDriver.press(GameDriver.DOWN); // yes
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        assertEquals(-1, ints("availableItems")[0]);
        GameDriver.toMainMenu();
        GameDriver.toLevel();
        assertEquals(0, Util.levelIndex);
        Player2 p = Player2.current;
        assertTrue(GameDriver.pastHazard(p));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 240, () -> Util.frameTick != 15));
        assertTrue(GameDriver.reach(20, 160));
        assertEquals(1, ints("counters")[2]); // "Recruits found 1/1"
        assertEquals(1, StageTable.stageThresholds[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 160));
        GameDriver.ready();
    }

    /** From the main menu to the party screen of area 0's first stage. */
    private static void toPartyScreen() throws Exception {
        GameDriver.choose(80, 28);
        toPartyScreenFromMap();
    }

    /** Area 0, its first stage (the stage list opens on the first row it showed last). */
    private static void toPartyScreenFromMap() throws Exception {
        GameDriver.press(KEY_5);
        for (int i = 0; i < 8 && Util.stageIndex > 0; i++) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(KEY_5);
        assertTrue(GameDriver.reach(29, 80));
        GameDriver.ready();
    }

    /** On the party screen, 5 picks the first free member, the recruit, and 5 puts it in slot 0. */
    private static void form() throws Exception {
        GameDriver.press(KEY_5);
        assertEquals(0, integer("cursorIndex"));
        GameDriver.press(KEY_5);
    }

    /**
     * Bonus points (left soft), depart (left soft: dialog 46) and yes; the expedition's roll (1
     * success, 0 failure), closed with 5, and its payout.
     */
    private static int depart() throws Exception {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(bool("inShop"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(KEY_5);
        assertTrue(GameDriver.reach(30, 80));
        GameDriver.until(130, () -> integer("choice") != -1);
        int choice = integer("choice");
        assertTrue(choice == 0 || choice == 1);
        GameDriver.press(KEY_5); // after the roll
        GameDriver.until(130, () -> choice != 1 || !bool("playing"));
        return choice;
    }

    /** Settles the expedition (its texts closed with 5, left soft leaving) back to the area map. */
    private static void leaveExpedition() throws Exception {
        for (int i = 0; i < 20 && Util.frameTick == 30; i++) {
            GameDriver.press(KEY_5);
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.reach(28, 16);
        }
        assertTrue(GameDriver.reach(28, 80));
        GameDriver.ready();
    }

    /** Backs out of the guild screens (or waits for the start) to the main menu. */
    private static void toMainMenu() throws Exception {
        for (int i = 0; i < 10 && Util.frameTick != 7; i++) {
            int screen = Util.frameTick;
            if (screen == 28 || screen == 29 || screen == 31) {
                GameDriver.ready();
                GameDriver.press(GameDriver.RIGHT_SOFT);
            }
            GameDriver.reach(7, screen == 28 ? 24 : 16);
        }
        assertTrue(GameDriver.reach(7, 1000));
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
