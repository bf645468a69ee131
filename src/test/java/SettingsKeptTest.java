import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The difficulty chosen in the options is saved on leaving them (record store
 * "SampleApp_v003"); exit, answered "yes", ends the MIDlet through notifyDestroyed; the next start
 * of the MIDlet on the same record store reads the difficulty back.
 */
public class SettingsKeptTest {
    @Test
    public void theDifficultyChosenIsKeptForTheNextStart() throws Exception {
        GameDriver.toMainMenu();
        // A campaign completed twice shows the difficulty switch with all three levels.
        GameDriver.set("bonusCount2", 2);
        GameDriver.choose(76, 10);
        int before = Util.menuVariant;
        GameDriver.choose(52 + before, 10);
        int chosen = Util.menuVariant;
        assertEquals((before + 1) % 3, chosen);
        assertEquals(52 + chosen, GameDriver.entry((Integer) GameDriver.get("cursorIndex2")));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
        GameDriver.ready();

        GloftASC3 first = GloftASC3.instance;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.exitYes();
        assertEquals(-1, Util.animTick);

        Util.menuVariant = (chosen + 1) % 3;
        GameDriver.restart();
        assertTrue(GloftASC3.instance != first);
        assertEquals(chosen, Util.menuVariant);
    }
}
