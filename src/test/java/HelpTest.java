import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages [17] from the main menu: right and left turn the pages, back returns. */
public class HelpTest {
    @Test
    public void rightAndLeftTurnThePagesAndBackReturns() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.choose(77, 17);
        assertEquals(0, GameDriver.get("pageIndex"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.get("pageIndex"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals((Integer) GameDriver.get("pageCount") - 1, GameDriver.get("pageIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.reach(7, 50));
    }
}
