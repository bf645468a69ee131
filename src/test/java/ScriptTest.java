import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scripts in a running level, with the zones and scripts of data/make_data.py
 * (level_zones, level_scripts): zone 4 (x 160..200, player inside) runs script 1, a dialog panel
 * of text pages 0..1 that closes on fire, after which the script makes the next script skippable;
 * zone 7 (x 20..220, key 8 or down while inside) script 2, a cutscene that pans the camera to the
 * map's right end (x 480) and back, then follows the player again.
 */
public class ScriptTest {
    private static final int KEY_8 = 56;

    /** The id of the script the current runner runs, or -1. */
    private static int scriptId() throws Exception {
        ScriptRunner r = ScriptRunner.current;
        int i = r == null ? -1 : (Integer) GameDriver.get(ScriptRunner.class, r, "scriptIndex");
        return i < 0 ? -1 : Util.frameOffsets[i];
    }

    /**
     * A level [15] freshly built from its data, the player at its start: from the menus new game
     * (or continue) and the loader; in a level, pause [13], "restart level" (165) and yes.
     */
    private static void freshLevel() throws Exception {
        GameDriver.start();
        boolean fresh = false;
        for (int i = 0; i < 60 && !fresh; i++) {
            int screen = Util.frameTick;
            if (!GameDriver.until(200, GameDriver::takesKeys) || Util.frameTick != screen) {
                continue;
            }
            if (screen >= 13 && Util.levelIndex != 0) {
                GameDriver.toMainMenu();
            } else if (screen == 15 && MenuSection.current == null || screen == 13) {
                GameDriver.confirm(165);
                fresh = GameDriver.reach(15, 80);
            } else if (screen == 7) {
                // Continue goes to the level that earlier tests' progress stored; the scripts
                // under test are level 0's.
                ((byte[]) GameDriver.get("counters2"))[(Integer) GameDriver.get("menuVariant")] = 0;
                GameDriver.play();
            } else if (screen == 5 || screen == 20) {
                GameDriver.press(GameDriver.FIRE);
                fresh = GameDriver.reach(15, 80);
            } else if (screen == 15) {
                GameDriver.press(GameDriver.FIRE); // a dialog left open
            } else if (screen == 19 || screen == 22 || screen < 7) {
                GameDriver.reach(7, 16);
            } else {
                GameDriver.press(GameDriver.RIGHT_SOFT);
                GameDriver.reach(7, 32);
            }
        }
        assertTrue(fresh);
        assertNull(ScriptRunner.current);
    }

    /** Walks right into zone 4: its dialog opens on page 0 and holds its script. */
    private static MenuSection openDialog() throws Exception {
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 80, () -> scriptId() == 1 && MenuSection.current != null));
        return MenuSection.current;
    }

    /** The keypad zone starts its script only on its key, and only while the player is inside. */
    @Test
    public void keypadZoneStartsItsScriptOnItsKey() throws Exception {
        freshLevel();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(5);
        assertNull(ScriptRunner.current);
        GameDriver.press(KEY_8);
        assertTrue(GameDriver.until(16, () -> scriptId() == 2));
        assertTrue(ScriptRunner.freezeWorld);
    }

    /** The cutscene pans the camera to the right end and back, then gives the camera back. */
    @Test
    public void cutscenePlaysThroughAndEnds() throws Exception {
        freshLevel();
        int startX = Actor.cameraX;
        GameDriver.press(KEY_8);
        assertTrue(GameDriver.until(16, () -> scriptId() == 2));
        int playerX = Player2.current.posX;
        assertTrue(GameDriver.until(100, () -> Actor.cameraX == 480));
        // the speech bubble over the fighter, opened at frame 30 with a timer
        assertTrue(GameDriver.until(50, () -> MenuSection.current != null && MenuSection.current.ready));
        assertTrue(GameDriver.until(130, () -> ScriptRunner.current == null && MenuSection.current == null));
        assertEquals(startX, Actor.cameraX);
        assertEquals(playerX, Player2.current.posX); // frozen while it ran
        // the camera follows the player again and the controls are back
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 16, () -> Player2.current.posX > playerX));
    }

    /** A cutscene left for the main menu (pause, 65, yes) leaves the next level's player the keys. */
    @Test
    public void aCutsceneLeftForTheMainMenuLeavesTheKeysOn() throws Exception {
        freshLevel();
        GameDriver.press(KEY_8);
        assertTrue(GameDriver.until(16, () -> scriptId() == 2 && Entity.saveInput));
        GameDriver.confirm(65);
        assertTrue(GameDriver.reach(7, 320));
        freshLevel();
        Player2 p = Player2.current;
        int x = p.posX;
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.posX > x));
    }

    /**
     * After the dialog's script the next one can be skipped: the right soft key ends the
     * cutscene at once, its last commands run (camera back on the player, controls on).
     */
    @Test
    public void rightSoftSkipsTheCutsceneAfterTheDialog() throws Exception {
        freshLevel();
        openDialog();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(16, () -> ScriptRunner.current == null && Util.skipScripts));
        int startX = Actor.cameraX;
        GameDriver.press(KEY_8);
        assertTrue(GameDriver.until(16, () -> scriptId() == 2 && Actor.cameraX > startX));
        assertTrue(ScriptRunner.skippable && !Util.skipScripts);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertNull(ScriptRunner.current);
        assertNull(MenuSection.current);
        GameDriver.frames(3);
        assertEquals(startX, Actor.cameraX);
        assertTrue(Actor.followCamera);
        assertEquals(15, Util.frameTick);
    }

    /** Zone 4 opens the dialog; fire turns its pages and closes it; the script then goes on. */
    @Test
    public void dialogShowsItsPagesAndClosesOnFire() throws Exception {
        freshLevel();
        MenuSection dialog = openDialog();
        assertTrue(dialog.ready);
        assertEquals(0, GameDriver.get(MenuSection.class, dialog, "currentPage"));
        assertTrue(ScriptRunner.current.paused);
        GameDriver.press(GameDriver.FIRE);
        // page 1 goes to a second panel at another position
        MenuSection second = (MenuSection) GameDriver.get(MenuSection.class, dialog, "parent");
        assertNotNull(second);
        assertEquals(1, GameDriver.get(MenuSection.class, second, "currentPage"));
        assertTrue(MenuSection.current == dialog && dialog.ready);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(16, () -> MenuSection.current == null));
        // the script resumed and ran its last record (37: 32)
        assertTrue(GameDriver.until(16, () -> ScriptRunner.current == null && Util.skipScripts));
    }
}
