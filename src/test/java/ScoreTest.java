/*
 * From menu entry 6, checks that left and right cycle the score screens and that the right soft
 * key returns to the menu in state 2. FIRE on the page one step right ends the game with the
 * ranking address printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 13: the score screens, moved between with left and right; 查看排名 opens the ranking.
public class ScoreTest extends GameHarness {

    @Test
    public void job13ScoreRulesAndPkPagesThenTheRankingUrl() throws Exception {
        startToMenu();
        choose(6);
        await("score screen", () -> ScoreUploadScreen.state == 0x7701);
        // Left and right move around a ring of three screens: right goes 0x7701, 0x7703, 0x7704
        // and back to 0x7701, and left goes the other way.
        int[] keys = { LEFT, LEFT, RIGHT, RIGHT, RIGHT, LEFT };
        int[] screens = { 0x7704, 0x7703, 0x7704, 0x7701, 0x7703, 0x7701 };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, screens[i], ScoreUploadScreen.state);
        }
        press(RIGHT_SOFT);
        assertEquals(0, ScoreUploadScreen.state);
        assertEquals(2, state());

        choose(6);
        press(RIGHT);
        String printed = pressToEnd(FIRE);
        assertTrue(printed, printed.contains("http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile"));
    }
}
