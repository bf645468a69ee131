import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The perspective levels (3 and 6, Util.colorPalette flag 65536), played as a player plays them:
 * level select [9] (reached through play [8]) lists the levels the stored progress reached; the
 * level starts the player in kind 13 with its health set, over a backdrop (a type 31 drawn first,
 * data/make_data.py special_level) that covers the screen; left soft pauses, fire plays the
 * player's state 243 to its end; right moves it across and up forward into the goal's box, which
 * completes the level [19] and shows the results [20], which go on to the next level.
 */
public class SpecialLevelTest {
    @Test
    public void levelsThreeAndSixFromLevelSelectArePlayedByKeysToTheirGoal() throws Exception {
        GameDriver.toMainMenu();
        byte[] reached = (byte[]) GameDriver.get("flags");
        int variant = (Integer) GameDriver.get("menuVariant");
        byte before = reached[variant];
        try {
            // the progress of a player who has played levels 0 to 5
            reached[variant] = (byte) Math.max(before, 7);
            for (int level = 3; level <= 6; level += 3) {
                GameDriver.choose(68, 8);
                GameDriver.choose(50, 9);
                for (int i = 0; i < 8 && (Integer) GameDriver.get("cursorIndex2") != level; i++) {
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
                assertEquals(level, Util.levelIndex);
                Player2 p = Player2.current;
                assertEquals(13, p.kind);
                assertTrue(p.getHealth() > 0 && p.getHealth() == p.getMaxHealth());
                boolean painted = false;
                for (int i = 0; i < 50 && !painted; i++) {
                    Entity first = Entity.drawList[0];
                    int[] b = first != null && first.type == 31 ? first.computeRect() : null;
                    painted = b != null && b[0] <= 0 && b[1] <= 0 && b[2] >= 240 << 8 && b[3] >= 320 << 8;
                    Thread.sleep(20);
                }
                assertTrue(painted);
                // left soft pauses [13] (the frame's updates run through to the pause check),
                // fire on "resume" goes back; fire in the level runs state 243 until its effect
                // (link 5, played once) ends, then the keys move the player again
                GameDriver.press(GameDriver.LEFT_SOFT);
                assertTrue(GameDriver.reach(13, 3000));
                Thread.sleep(400);
                GameDriver.press(GameDriver.FIRE);
                assertTrue(GameDriver.reach(15, 3000));
                assertTrue(GameDriver.hold(GameDriver.FIRE, 2000, () -> p.state == 243));
                assertTrue(GameDriver.hold(GameDriver.RIGHT, 3000, () -> p.posX > 150 << 8));
                assertTrue(GameDriver.hold(GameDriver.UP, 3000, () -> Util.frameTick != 15));
                assertTrue(GameDriver.reach(20, 8000));
                GameDriver.press(GameDriver.FIRE);
                assertTrue(GameDriver.reach(5, 5000));
                assertEquals(level + 1, Util.levelIndex);
                GameDriver.toMainMenu();
            }
        } finally {
            GameDriver.toMainMenu();
            reached[variant] = before;
        }
    }

    /**
     * Level 3 holds game sprite 34 (the fighter 33's), so its load step 9 opens "/22" and gives
     * the sprite block 5 as palette 0: once the level has loaded, that palette holds the block's
     * colours (u32 ARGB after the block's flag byte; the pack's u32 offsets start at byte 6).
     */
    @Test
    public void levelThreeGivesGameSprite34TheColoursOfPack22() throws Exception {
        GameDriver.toMainMenu();
        byte[] reached = (byte[]) GameDriver.get("flags");
        int variant = (Integer) GameDriver.get("menuVariant");
        byte before = reached[variant];
        try {
            reached[variant] = (byte) Math.max(before, 4);
            GameDriver.choose(68, 8);
            GameDriver.choose(50, 9);
            for (int i = 0; i < 8 && (Integer) GameDriver.get("cursorIndex2") != 3; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            for (int i = 0; i < 3 && Util.frameTick == 9; i++) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertTrue(GameDriver.reach(5, 5000));
            for (long end = System.currentTimeMillis() + 10000; Util.frameTick == 5 && System.currentTimeMillis() < end;) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertEquals(15, Util.frameTick);
            assertEquals(3, Util.levelIndex);
            assertNotNull("no /22", Util.class.getResource("/22"));
            ByteBuffer pack = ByteBuffer.wrap(Files.readAllBytes(Paths.get(Util.class.getResource("/22").toURI())))
                .order(ByteOrder.LITTLE_ENDIAN);
            int at = pack.getInt(6 + 4 * 5) + 1;
            int[] colours = new int[(pack.getInt(6 + 4 * 6) - at) / 4];
            for (int k = 0; k < colours.length; k++) {
                colours[k] = pack.getInt(at + 4 * k);
            }
            assertArrayEquals(colours, ((SpriteFrame[]) GameDriver.get("digitSprites"))[34].getPalette(0));
        } finally {
            GameDriver.toMainMenu();
            reached[variant] = before;
        }
    }
}
