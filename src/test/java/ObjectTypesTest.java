import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The object types in level 1 (data/make_data.py, zoo_start / zoo_floor / zoo_ledge), played
 * through the level's own dispatch (a fighter that hurts and is hurt: LevelPlayTest): the
 * pickup (5, id 10, x 120), the lever (15, id 19, x 600) whose trap (45 mode 6, id 20) takes the
 * barrier (7, id 21) away, the moving platform (10, id 17, x 440..500, top 40 px over the floor),
 * the trap of mode 0 (45, id 22, x 660..700) that brings out a hidden prop (29, id 23) and the
 * door (52, id 57, x 380) up to the fighters' ledge.
 */
public class ObjectTypesTest {
    /**
     * A fresh level 1 [15]: in level 1, pause [13], "restart level" (165) and yes; else continue
     * on the main menu with the stored level set to 1.
     */
    private static Player2 level1() throws Exception {
        if (Util.frameTick == 15 && Util.levelIndex == 1 && MenuSection.current == null) {
            GameDriver.confirm(165);
            assertTrue(GameDriver.reach(15, 80));
            GameDriver.frames(5);
            return Player2.current;
        }
        GameDriver.toMainMenu();
        boolean rank = (Boolean) GameDriver.get("rankFlag");
        boolean listed = false;
        for (int k = 0; k < (Integer) GameDriver.get("gridX"); k++) {
            listed |= GameDriver.entry(k) == 161;
        }
        if (!listed) {
            // "continue" is listed once a level was completed; the menu is built on entry
            GameDriver.set("rankFlag", Boolean.TRUE);
            GameDriver.choose(77, 17);
            GameDriver.toMainMenu();
        }
        byte[] stored = (byte[]) GameDriver.get("counters2");
        int variant = (Integer) GameDriver.get("menuVariant");
        byte was = stored[variant];
        stored[variant] = 1;
        GameDriver.choose(161, 5);
        stored[variant] = was;
        GameDriver.set("rankFlag", rank);
        GameDriver.toLevel();
        assertEquals(1, Util.levelIndex);
        GameDriver.frames(5);
        return Player2.current;
    }

    /** Leaves the game at the main menu for the other tests. */
    @AfterClass
    public static void quit() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void thePickupIsTakenByTouch() throws Exception {
        Player2 p = level1();
        Entity pickup = Entity.findById(10);
        int count = p.params[0];
        assertTrue(pickup.isEnabled());
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.posX > 140 << 8));
        assertFalse(pickup.isEnabled());
        assertEquals(count + 1, p.params[0]);
    }

    @Test
    public void theLeverOpensTheBarrierThroughItsTrap() throws Exception {
        Player2 p = level1();
        Actor lever = (Actor) Entity.findById(19);
        Entity barrier = Entity.findById(21);
        assertTrue(GameDriver.pastHazard(p));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 160, () -> p.posX > 596 << 8));
        assertTrue(barrier.isEnabled());
        GameDriver.press(GameDriver.UP);
        GameDriver.frames(3);
        assertEquals(1, lever.state);
        assertFalse(barrier.isEnabled());
        assertTrue(Entity.findById(20) == null || Entity.findById(20).isDestroyed());
    }

    @Test
    public void upAtTheDoorTakesThePlayerToTheLedge() throws Exception {
        Player2 p = level1();
        assertTrue(GameDriver.pastHazard(p));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 80, () -> p.posX > 386 << 8));
        GameDriver.press(GameDriver.UP);
        // on the ledge's top, at its left end (x 420..680), where the fighters may already strike
        assertEquals(119, p.posY >> 8);
        assertTrue(p.posX >> 8 >= 420 && p.posX >> 8 < 460);
    }

    @Test
    public void theMovingPlatformCarriesThePlayer() throws Exception {
        Player2 p = level1();
        Actor platform = (Actor) Entity.findById(17);
        assertTrue(GameDriver.pastHazard(p));
        // under the platform's middle, then a jump straight up onto it
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 80, () -> p.kind == 1 && p.posX > platform.posX - (4 << 8)));
        GameDriver.press(GameDriver.UP);
        assertTrue(GameDriver.until(50, () -> p.getTarget() == platform));
        int px = p.posX;
        int x = platform.posX;
        GameDriver.frames(16);
        assertTrue(platform.posX != x);
        assertEquals(platform.posX - x, p.posX - px);
        assertEquals(platform.posY, p.posY);
    }

    @Test
    public void aTrapBringsOutWhatItHides() throws Exception {
        Player2 p = level1();
        Entity trap = Entity.findById(22);
        Entity hidden = Entity.findById(23);
        assertTrue(GameDriver.pastHazard(p));
        assertFalse(hidden.isEnabled());
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 160, () -> p.posX > 630 << 8));
        assertFalse(hidden.isEnabled());
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.posX > 670 << 8));
        assertTrue(hidden.isEnabled());
        assertTrue(trap.isDestroyed());
    }

    @Test
    public void theActionKeyTakesHoldOfTheBoxAndThePlayerPullsIt() throws Exception {
        Player2 p = level1();
        Actor box = (Actor) Entity.findById(31);
        assertTrue(GameDriver.pastHazard(p));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 160, () -> p.posX > box.posX - (16 << 8)));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(8, p.kind);
        assertTrue(p.links[1] == box);
        int px = p.posX;
        int x = box.posX;
        assertTrue(GameDriver.hold(GameDriver.LEFT, 50, () -> p.posX < px - (20 << 8)));
        assertEquals(p.posX - px, box.posX - x);
    }
}
