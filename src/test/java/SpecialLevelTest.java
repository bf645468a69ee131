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
    private interface Play {
        void run(Player2 p) throws Exception;
    }

    /**
     * From the main menu, with the progress of a player who has reached the level: play, level
     * select, the level, fire on the loader; plays the level's player, then goes back to the main
     * menu and puts the progress back.
     */
    private static void fromLevelList(int level, Play play) throws Exception {
        GameDriver.toMainMenu();
        byte[] reached = (byte[]) GameDriver.get("flags");
        int variant = (Integer) GameDriver.get("menuVariant");
        byte before = reached[variant];
        try {
            reached[variant] = (byte) Math.max(before, level + 1);
            GameDriver.choose(68, 8);
            GameDriver.choose(50, 9);
            for (int i = 0; i < 8 && (Integer) GameDriver.get("cursorIndex2") != level; i++) {
                GameDriver.press(GameDriver.DOWN);
            }
            // fire picks it, and fire on the loader once it waits for it
            GameDriver.press(GameDriver.FIRE);
            assertTrue(GameDriver.reach(5, 80));
            GameDriver.toLevel();
            assertEquals(level, Util.levelIndex);
            play.run(Player2.current);
        } finally {
            GameDriver.toMainMenu();
            reached[variant] = before;
        }
    }

    @Test
    public void levelsThreeAndSixFromLevelSelectArePlayedByKeysToTheirGoal() throws Exception {
        for (int level : new int[] { 3, 6 }) {
            fromLevelList(level, p -> {
                assertEquals(13, p.kind);
                assertTrue(p.getHealth() > 0 && p.getHealth() == p.getMaxHealth());
                assertTrue(GameDriver.until(16, () -> {
                    Entity first = Entity.drawList[0];
                    int[] b = first != null && first.type == 31 ? first.computeRect() : null;
                    return b != null && b[0] <= 0 && b[1] <= 0 && b[2] >= 240 << 8 && b[3] >= 320 << 8;
                }));
                // left soft pauses [13] (the frame's updates run through to the pause check),
                // fire on "resume" goes back; fire in the level runs state 243 until its effect
                // (link 5, played once) ends, then the keys move the player again
                GameDriver.press(GameDriver.LEFT_SOFT);
                assertTrue(GameDriver.reach(13, 50));
                GameDriver.ready();
                GameDriver.press(GameDriver.FIRE);
                assertTrue(GameDriver.reach(15, 50));
                assertTrue(GameDriver.hold(GameDriver.FIRE, 32, () -> p.state == 243));
                assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.posX > 150 << 8));
                assertTrue(GameDriver.hold(GameDriver.UP, 50, () -> Util.frameTick != 15));
                assertTrue(GameDriver.reach(20, 130));
                GameDriver.press(GameDriver.FIRE);
                assertTrue(GameDriver.reach(5, 80));
                assertEquals(level + 1, Util.levelIndex);
            });
        }
    }

    /**
     * Level 3: the player who stands still in the lane is hurt by the fighter's and the runner's
     * blows (Actor.depthStep's event 2001) until the health runs out; the level fails [22] and
     * goes on from its checkpoint, a retry, with the player's health back.
     */
    @Test
    public void onLevelThreeTheBlowsHurtAndKillAPlayerWhoStays() throws Exception {
        fromLevelList(3, p -> {
            int retries = ((int[]) GameDriver.get("counters"))[1];
            assertTrue(GameDriver.until(160, () -> p.getHealth() < p.getMaxHealth()));
            assertTrue(GameDriver.reach(22, 320));
            assertTrue(GameDriver.reach(15, 130));
            assertEquals(retries + 1, ((int[]) GameDriver.get("counters"))[1]);
            assertEquals(3, Util.levelIndex);
            assertEquals(Player2.current.getMaxHealth(), Player2.current.getHealth());
        });
    }

    /**
     * Level 3 holds game sprite 34 (the fighter 33's), so its load step 9 opens "/22" and gives
     * the sprite block 5 as palette 0: once the level has loaded, that palette holds the block's
     * colours (u32 ARGB after the block's flag byte; the pack's u32 offsets start at byte 6).
     */
    @Test
    public void levelThreeGivesGameSprite34TheColoursOfPack22() throws Exception {
        fromLevelList(3, p -> {
            assertNotNull("no /22", Util.class.getResource("/22"));
            ByteBuffer pack = ByteBuffer.wrap(Files.readAllBytes(Paths.get(Util.class.getResource("/22").toURI())))
                .order(ByteOrder.LITTLE_ENDIAN);
            int at = pack.getInt(6 + 4 * 5) + 1;
            int[] colours = new int[(pack.getInt(6 + 4 * 6) - at) / 4];
            for (int k = 0; k < colours.length; k++) {
                colours[k] = pack.getInt(at + 4 * k);
            }
            assertArrayEquals(colours, ((SpriteFrame[]) GameDriver.get("digitSprites"))[34].getPalette(0));
        });
    }
}
