import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A perspective level (3 and 6, Util.colorPalette flag 65536), played as a player plays it: level
 * select [9] (reached through play [8]) lists the levels the stored progress reached; level 3
 * starts the player in kind 13 with its health set, its script (data/make_data.py, special_level)
 * carries it up in altitude with the scenery (type 32) made ahead of it, and rising above the
 * goal's altitude completes the level [19] and shows the results [20], which go on to level 4.
 */
public class SpecialLevelTest {
    @Test
    public void levelThreeFromLevelSelectRisesToItsGoalAndTheResults() throws Exception {
        GameDriver.toMainMenu();
        byte[] reached = (byte[]) GameDriver.get("flags");
        int variant = (Integer) GameDriver.get("menuVariant");
        byte before = reached[variant];
        try {
            // the progress of a player who has played levels 0 to 2
            reached[variant] = (byte) Math.max(before, 4);
            GameDriver.choose(68, 8);
            GameDriver.choose(50, 9);
            for (int i = 0; i < 6 && (Integer) GameDriver.get("cursorIndex2") != 3; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            // fire picks it (a press in the list's first frame is not taken), fire on the loader
            for (int i = 0; i < 3 && Util.frameTick == 9; i++) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertTrue(GameDriver.reach(5, 5000));
            for (long end = System.currentTimeMillis() + 10000; Util.frameTick == 5 && System.currentTimeMillis() < end;) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertEquals(15, Util.frameTick);
            assertEquals(3, Util.levelIndex);
            Player2 p = Player2.current;
            assertEquals(13, p.kind);
            assertTrue(p.getHealth() > 0 && p.getHealth() == p.getMaxHealth());
            boolean scenery = false;
            int altitude = 0;
            long end = System.currentTimeMillis() + 15000;
            while (Util.frameTick == 15 && System.currentTimeMillis() < end) {
                altitude = Math.max(altitude, p.altitude);
                for (int i = 0; i < Entity.objectCount; i++) {
                    scenery |= Entity.objectList[i] != null && Entity.objectList[i].type == 32
                        && Entity.objectList[i].altitude > p.altitude;
                }
                Thread.sleep(20);
            }
            assertTrue(altitude > 390 << 8);
            assertTrue(scenery);
            assertTrue(GameDriver.reach(20, 8000));
            GameDriver.press(GameDriver.FIRE);
            assertTrue(GameDriver.reach(5, 5000));
            assertEquals(4, Util.levelIndex);
        } finally {
            GameDriver.toMainMenu();
            reached[variant] = before;
        }
    }
}
