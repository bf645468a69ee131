import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as the README's start command does in a
 * window, and plays through the start as a player would: splash, intro texts, the sound prompt
 * (answered with fire), the title (fire) and the main menu (screen 7).
 */
public class GameStartTest {
    @Test
    public void theStartReachesTheMainMenu() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.reach(7, 60000));
    }
}
