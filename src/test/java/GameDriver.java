/**
 * Drives the game as a player does, for the tests: starts the MIDlet once per test JVM in
 * MicroEmulator's Headless host and sends keys through the canvas's own key handling.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /**
     * Starts the MIDlet once per test JVM on a 240x320 screen (the Headless default is 176x220, and
     * MicroEmulator's drawRGB throws outside it); later tests reuse the running game.
     */
    static synchronized void start() {
        if (GloftASC3.canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GloftASC3" });
        }
    }

    /** Presses and releases a key, leaving the game a few frames to see each. */
    static void press(int keyCode) throws InterruptedException {
        GloftASC3.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        GloftASC3.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the screen is shown, pressing fire on the sound prompt (4) and the title (6). */
    static boolean reach(int screen, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Util.frameTick != screen && System.currentTimeMillis() < end) {
            if (GloftASC3.canvas != null && (Util.frameTick == 4 || Util.frameTick == 6)) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        return Util.frameTick == screen;
    }
}
