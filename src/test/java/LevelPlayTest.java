import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * A level, played as a player plays it: new game from the main menu runs the level's
 * load list and enters the level [15]; the arrows walk the player on the map and the map's wall
 * stops it; up with an arrow jumps over the hazard to the goal, which completes the level [19]
 * and shows the results [20]; walking into the hazard kills, the level fails [22] and play goes
 * on from the checkpoint. Every level the tests reach has the map of data/make_data.py's
 * level_pack: the player starts at x 60 on the floor (feet at y 280), a wall fills column 0,
 * hazard cells lie on the floor at x 240..280 and the goal zone at x 640..680.
 */
public class LevelPlayTest {
    private static final int START_X = 60 << 8;
    /** The feet rest one pixel above the floor's top at y 280 (Actor.isOnSlope probes one below). */
    private static final int FLOOR_Y = 279 << 8;
    private static final int HAZARD_X = 240 << 8;

    /** "Restart level" (165): the level is built afresh from its data. */
    private static void restartLevel() throws Exception {
        GameDriver.confirm(165);
        assertTrue(GameDriver.reach(15, 80));
    }

    /** Leaves the game at the main menu for the other tests: "quit to main menu" (65) from a level. */
    @AfterClass
    public static void quitToMainMenu() throws Exception {
        if (Util.frameTick == 5 || Util.frameTick == 20) {
            GameDriver.toLevel();
        }
        if (Util.frameTick == 15) {
            GameDriver.confirm(65);
            GameDriver.reach(7, 320);
        }
    }

    /**
     * Back to the start of a level: a level [15] whose player stands on the floor left of the
     * hazard; a player elsewhere (past the hazard, in the air) gets the level restarted.
     */
    private static Player2 atStart() throws Exception {
        GameDriver.toLevel();
        Player2 p = Player2.current;
        if (p.posX > HAZARD_X - (30 << 8) || p.posY != FLOOR_Y || p.kind != 1) {
            restartLevel();
        }
        GameDriver.frames(5);
        return Player2.current;
    }

    /**
     * atStart on level 0 with its fighter unhurt: continue goes to level 0 with the progress
     * stored so set back, and a fighter that an earlier test hurt or killed needs a restart.
     */
    private static Player2 atLevelZeroStart() throws Exception {
        if (Util.levelIndex != 0) {
            GameDriver.toMainMenu();
            ((byte[]) GameDriver.get("counters2"))[(Integer) GameDriver.get("menuVariant")] = 0;
        }
        atStart();
        if (fighter() == null || fighter().getHealth() < fighter().getMaxHealth()) {
            restartLevel();
        }
        return Player2.current;
    }

    /**
     * Fire, the player's attack, until the fighter dies, for up to 300 frames (a blow knocks it
     * back and it comes on again); says whether a blow was seen to hurt it before its death.
     */
    private static boolean fireUntilDead(Actor f) throws Exception {
        boolean hurt = false;
        for (int end = GameDriver.frame() + 300; !f.isDestroyed() && GameDriver.frame() < end;) {
            GameDriver.press(GameDriver.FIRE);
            hurt |= f.getHealth() > 0 && f.getHealth() < f.getMaxHealth();
        }
        return hurt;
    }

    /**
     * Right (fire closing the zone's dialog, right pressed again), and up while running, 50 px
     * before the hazard; right is left held.
     */
    private static void runAndJump(Player2 p) throws Exception {
        GameDriver.keep(GameDriver.RIGHT, 130, () -> p.posX >= HAZARD_X - (50 << 8));
        GameDriver.press(GameDriver.UP);
    }

    /** Level 0's fighter (type 3, id 3, at x 400 past the hazard), or null. */
    private static Actor fighter() {
        for (int i = 0; i < Entity.objectCount; i++) {
            if (Entity.objectList[i] != null && Entity.objectList[i].type == 3) {
                return (Actor) Entity.objectList[i];
            }
        }
        return null;
    }

    @Test
    public void newGameEntersTheLevelWithThePlayerOnTheMap() throws Exception {
        Player2 p = atStart();
        assertTrue(p != null && p.getHealth() > 0 && p.getHealth() == p.getMaxHealth());
        // on the map's floor (a ground cell under the feet), inside the map's columns
        assertEquals(FLOOR_Y, p.posY);
        assertTrue(Actor.isSolidAt(p.posX, p.posY + 256));
        assertTrue(p.posX > 20 << 8 && p.posX < Util.keyMap[0] * 20 << 8);
    }

    @Test
    public void theArrowsWalkThePlayerAndTheWallStopsIt() throws Exception {
        Player2 p = atStart();
        int x = p.posX;
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 32, () -> p.posX > x + (20 << 8)));
        // left until four frames no longer move it: the wall of column 0 holds the box
        int[] last = { p.posX };
        int[] next = { GameDriver.frame() + 4 };
        GameDriver.hold(GameDriver.LEFT, 64, () -> {
            if (GameDriver.frame() < next[0]) {
                return false;
            }
            next[0] = GameDriver.frame() + 4;
            boolean still = p.posX == last[0];
            last[0] = p.posX;
            return still;
        });
        assertEquals(15, Util.frameTick);
        assertTrue(p.bounds[0] >= 20 << 8 && p.bounds[0] < 24 << 8);
        assertEquals(FLOOR_Y, p.posY);
    }

    @Test
    public void aJumpOverTheHazardReachesTheGoalAndTheResults() throws Exception {
        Player2 p = atStart();
        int level = Util.levelIndex;
        boolean[] landedBeyond = { false };
        try {
            runAndJump(p);
            // on to the goal, noting whether the feet came back to the floor past the hazard
            GameDriver.until(160, () -> {
                landedBeyond[0] |= p.posX > HAZARD_X + (40 << 8) && p.posY == FLOOR_Y;
                return Util.frameTick != 15;
            });
        } finally {
            GameDriver.release(GameDriver.RIGHT);
        }
        assertTrue(GameDriver.reach(20, 160));
        assertTrue(landedBeyond[0]);
        // the results go on to the next level
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.reach(5, 80));
        assertEquals(level + 1, Util.levelIndex);
    }

    @Test
    public void theHazardKillsAndTheLevelGoesOnFromTheCheckpoint() throws Exception {
        Player2 p = atStart();
        int retries = ((int[]) GameDriver.get("counters"))[1];
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 130, () -> Util.frameTick != 15));
        assertTrue(GameDriver.reach(22, 50) || Util.frameTick == 15);
        assertTrue(GameDriver.reach(15, 130));
        GameDriver.frames(5);
        assertEquals(retries + 1, ((int[]) GameDriver.get("counters"))[1]);
        assertEquals(START_X, Player2.current.posX);
        assertEquals(FLOOR_Y, Player2.current.posY);
    }

    /**
     * Level 0's fighter, met past the hazard, hits the player (health down), and fire, the
     * player's attack (Entity.tapC: the combo state 67), hurts it on each blow until it dies and
     * counts as a kill.
     */
    @Test
    public void anAttackHurtsTheEnemyAndItsBlowsHurtThePlayer() throws Exception {
        Player2 p = atLevelZeroStart();
        Actor f = fighter();
        int kills = ((int[]) GameDriver.get("counters"))[0];
        try {
            runAndJump(p);
            assertTrue(GameDriver.hold(GameDriver.RIGHT, 50, () -> p.posX > HAZARD_X + (90 << 8) && p.posY == FLOOR_Y));
        } finally {
            GameDriver.release(GameDriver.RIGHT);
        }
        assertTrue(GameDriver.until(80, () -> p.getHealth() < p.getMaxHealth()));
        assertTrue(fireUntilDead(f));
        assertTrue(f.isDestroyed());
        assertEquals(kills + 1, ((int[]) GameDriver.get("counters"))[0]);
    }

    /**
     * Level 0 played to its goal with its fighter killed, then level 1: the hazard kills, play goes
     * on from the checkpoint to the goal, and the results count level 1's pickup and none of level
     * 0's kills.
     */
    @Test
    public void aRetryCountsOnlyTheLevelsOwnKillsAndItems() throws Exception {
        Player2 p = atLevelZeroStart();
        Actor f = fighter();
        int[] counters = (int[]) GameDriver.get("counters");
        assertTrue(GameDriver.pastHazard(p));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 80, () -> f.posX - p.posX < 40 << 8));
        fireUntilDead(f);
        assertTrue(f.isDestroyed());
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 130, () -> Util.frameTick != 15));
        assertTrue(GameDriver.reach(20, 160));
        assertEquals(1, counters[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toLevel();
        assertEquals(1, Util.levelIndex);
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 130, () -> Util.frameTick != 15));
        assertTrue(GameDriver.reach(15, 130));
        GameDriver.frames(5);
        assertTrue(GameDriver.pastHazard(Player2.current));
        assertTrue(GameDriver.hold(GameDriver.RIGHT, 320, () -> Util.frameTick != 15));
        assertTrue(GameDriver.reach(20, 160));
        assertEquals(0, counters[0]);
        assertEquals(1, counters[3]);
    }
}
