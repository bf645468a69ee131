import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, as the README's start command does in a
 * window, and plays through the start as a player would: splash, intro texts, the sound prompt
 * (answered with fire), the title (fire) and the main menu.
 */
public class GameStartTest {
    static final int FIRE = -5;

    /** Starts the MIDlet once per test JVM; later tests reuse the running game. */
    static synchronized void startGame() {
        if (GloftASC3.canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GloftASC3" });
        }
    }

    /** Presses and releases a key through the canvas's own key handling. */
    static void press(int keyCode) throws InterruptedException {
        GloftASC3.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        GloftASC3.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits for the screen, pressing fire on the sound prompt (4) and the title (6). */
    static void reach(int screen, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Util.frameTick != screen && System.currentTimeMillis() < end) {
            if (GloftASC3.canvas != null && (Util.frameTick == 4 || Util.frameTick == 6)) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void theStartReachesTheMainMenu() throws Exception {
        startGame();
        reach(7, 60000);
        assertEquals(7, Util.frameTick);
    }
}
