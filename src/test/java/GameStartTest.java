import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as the README's start command does in a
 * window, and plays through the start as a player would: splash, intro texts, the sound prompt
 * (answered with fire), the title (fire) and the main menu (screen 7). When an earlier test in
 * this JVM has already started the game, it backs out of where that test left it to the main menu.
 */
public class GameStartTest {
    @Test
    public void theStartReachesTheMainMenu() throws Exception {
        GameDriver.toMainMenu();
        assertEquals(7, Util.frameTick);
    }
}
