import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Played from a running level [15]: the left soft key opens the pause menu [13], whose
 * entries resume, go back to the checkpoint (dialog 168), restart the level (169), open the
 * in-game options [14] and the help [18], quit to the main menu (166), exit (42) and, when the
 * application property URL-SUPPORT names an address, ask the host to open it (42, then
 * platformRequest); hiding the canvas or pausing the MIDlet stops the level, and showing or
 * starting it again goes on without the time or the keys of the pause.
 */
public class PauseTest {
    /** The player's start on every level map of data/make_data.py (the checkpoint of a fresh level). */
    private static final int START_X = 60 << 8;

    private static int[] counters() throws Exception {
        return (int[]) GameDriver.get("counters");
    }

    /** From a running level: left soft, the pause menu with the cursor on "resume" (164). */
    private static void pause() throws Exception {
        GameDriver.toLevel();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
        GameDriver.ready();
        assertEquals("cursor", 164, GameDriver.entry((Integer) GameDriver.get("cursorIndex2")));
    }

    /** Away from the checkpoint: a few steps right, unless the player already stands right of it. */
    private static void walkRight() throws Exception {
        Player2 p = Player2.current;
        int x = p.posX;
        if (x >= START_X + (20 << 8)) {
            return;
        }
        GameDriver.hold(GameDriver.RIGHT, 32, () -> p.posX >= x + (20 << 8));
    }

    @Test
    public void theMenuResumesAndLeavesThePauseOutOfTheLevelClock() throws Exception {
        pause();
        int[] ids = (int[]) GameDriver.get("cellData");
        int n = (Integer) GameDriver.get("gridX");
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < n; i++) {
            listed.append(ids[i] & 0x0FFFFFFF).append(' ');
        }
        // no URL-SUPPORT in the Headless host's properties: no web link
        assertEquals("164 162 165 76 77 65 82 ", listed.toString());
        long paused = (Long) GameDriver.get("pausedDuration");
        Thread.sleep(1000);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.reach(15, 50));
        assertTrue((Long) GameDriver.get("pausedDuration") - paused >= 1000);
        // right soft resumes too
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
        GameDriver.ready();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(15, 50));
    }

    @Test
    public void retryGoesBackToTheCheckpointAndCountsARetry() throws Exception {
        GameDriver.toLevel();
        walkRight();
        assertTrue(Player2.current.posX > START_X);
        int retries = counters()[1];
        assertEquals(168, GameDriver.confirm(162));
        assertTrue(GameDriver.reach(15, 80));
        GameDriver.frames(5);
        assertEquals(retries + 1, counters()[1]);
        assertEquals(START_X, Player2.current.posX);
    }

    @Test
    public void restartBuildsTheLevelAfreshWithItsCountsCleared() throws Exception {
        GameDriver.toLevel();
        walkRight();
        counters()[1] = 3;
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
        GameDriver.choose(165, 13);
        // "no" keeps the pause menu
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        assertEquals(13, Util.frameTick);
        assertFalse(Util.dialogOpen);
        assertEquals(169, GameDriver.confirm(165));
        assertTrue(GameDriver.reach(15, 80));
        GameDriver.frames(5);
        assertEquals(0, counters()[1]);
        assertEquals(START_X, Player2.current.posX);
    }

    @Test
    public void theInGameOptionsSwitchTheSoundAsTheMainMenuShowsIt() throws Exception {
        pause();
        GameDriver.choose(76, 14);
        int n = (Integer) GameDriver.get("gridX");
        assertEquals(2, n);
        // Music (30 on, 31 off) is musicFlag and plays the level's music, sound 5.
        if ((Boolean) GameDriver.get("musicFlag")) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(31, GameDriver.entry((Integer) GameDriver.get("cursorIndex2")));
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("musicFlag"));
        assertEquals(5, Player.getCurrentSound());
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("musicFlag"));
        // Sound effects (32 on, 33 off) are musicEnabled.
        GameDriver.press(GameDriver.DOWN);
        if (!(Boolean) GameDriver.get("musicEnabled")) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(32, GameDriver.entry((Integer) GameDriver.get("cursorIndex2")));
        assertTrue((Boolean) GameDriver.get("musicEnabled"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
        // The main menu's options show the same two switches: music off, effects on.
        GameDriver.toMainMenu();
        GameDriver.choose(76, 10);
        boolean musicOff = false;
        boolean effectsOn = false;
        for (int i = 0; i < (Integer) GameDriver.get("gridX"); i++) {
            musicOff |= GameDriver.entry(i) == 31;
            effectsOn |= GameDriver.entry(i) == 32;
        }
        assertTrue(musicOff && effectsOn);
        GameDriver.choose(31, 10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }

    @Test
    public void theHelpPagesOpenFromThePauseAndGoBack() throws Exception {
        pause();
        GameDriver.choose(77, 18);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.get("pageIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(13, 50));
    }

    @Test
    public void quitAsksAndGoesBackToTheMainMenu() throws Exception {
        pause();
        assertEquals(166, GameDriver.confirm(65));
        assertTrue(GameDriver.reach(7, 160));
    }

    @Test
    public void theWebLinkAsksAndHandsTheAddressToTheHost() throws Exception {
        GameDriver.start();
        java.util.jar.Attributes props = ((java.util.jar.Manifest) GameDriver.get(org.microemu.app.Common.class,
            org.microemu.MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        final String[] asked = new String[1];
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked[0] = text);
        props.putValue("URL-SUPPORT", "http://127.0.0.1:8080/");
        try {
            pause();
            assertEquals(42, GameDriver.confirm(163));
            GameDriver.until(50, () -> asked[0] != null);
            // The Headless host answers false (no need to exit first), so the game goes on paused.
            assertTrue(asked[0] != null && asked[0].endsWith("http://127.0.0.1:8080/"));
            assertTrue(Util.animTick >= 0);
            assertEquals(13, Util.frameTick);
        } finally {
            props.remove(new java.util.jar.Attributes.Name("URL-SUPPORT"));
        }
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        pause();
        GameDriver.choose(82, 13);
        GameDriver.exitYes();
        assertEquals(-1, Util.animTick);
        GameDriver.restart();
    }

    @Test
    public void hidingTheCanvasPausesTheLevelAndShowingItOpensThePauseMenu() throws Exception {
        GameDriver.toLevel();
        GameDriver.keep(GameDriver.RIGHT, 3, () -> false);
        assertTrue(GameDriver.betweenFrames(16));
        GloftASC3.canvas.hideNotify();
        Player2 p = Player2.current;
        int x = p.posX;
        long paused = (Long) GameDriver.get("pausedDuration");
        Thread.sleep(800);
        assertEquals(x, p.posX);
        GloftASC3.canvas.showNotify();
        assertTrue(GameDriver.reach(13, 50));
        GameDriver.frames(5);
        assertTrue((Long) GameDriver.get("pausedDuration") - paused >= 800);
        assertFalse(Util.isKeyHeld(0xFFFFFFFF));
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.reach(15, 50));
    }

    @Test
    public void anAnswerChosenBeforeTheCanvasWasHiddenIsDropped() throws Exception {
        pause();
        GameDriver.choose(65, 13);
        assertEquals(166, GameDriver.get("gotoScreen"));
        GameDriver.press(GameDriver.UP);
        GloftASC3.canvas.hideNotify();
        GloftASC3.canvas.showNotify();
        GameDriver.frames(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ready();
        assertEquals(13, Util.frameTick);
        assertFalse("dialog " + GameDriver.get("gotoScreen"), Util.dialogOpen);
    }

    /** Outside a level no map layers exist; starting the MIDlet again must not need them. */
    @Test
    public void pauseAppAndStartAppInTheMainMenuGoOn() throws Exception {
        GameDriver.toMainMenu();
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(GloftASC3.instance);
        app.pauseApp();
        Thread.sleep(200);
        app.startApp();
        assertEquals(Boolean.FALSE, GameDriver.get("paused"));
        GameDriver.choose(76, 10);
    }

    @Test
    public void pauseAppAndStartAppStopAndGoOnWithTheLevel() throws Exception {
        GameDriver.toLevel();
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(GloftASC3.instance);
        GameDriver.keep(GameDriver.RIGHT, 3, () -> false);
        app.pauseApp();
        Player2 p = Player2.current;
        Thread.sleep(100);
        int x = p.posX;
        long frame = Util.frameTime;
        Thread.sleep(800);
        assertEquals(x, p.posX);
        assertEquals(frame, Util.frameTime);
        int ticks = Util.elapsedTicks;
        app.startApp();
        GameDriver.frames(2);
        // the frames after the resume do not count the 800 ms spent paused
        assertTrue(Util.elapsedTicks - ticks < 600);
        assertTrue(Util.frameTick == 15 || Util.frameTick == 13);
        // the key held before the pause does not walk the player on
        x = p.posX;
        GameDriver.frames(5);
        assertEquals(x, p.posX);
        GameDriver.release(GameDriver.RIGHT);
    }
}
