/*
 * Checks menu entry 5's exit prompt. The right soft key sets ScoreUploadScreen.state back to 0.
 * The left soft key ends the game, and the output printed on the way must contain the address that
 * is opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 15: the QQ game centre's exit prompt.
public class QqCentreTest extends GameHarness {

    @Test
    public void job15ReturnGoesBackAndVisitOpensTheDescriptorsUrlAndEndsTheGame() throws Exception {
        startToMenu();
        choose(5);
        assertEquals(0x4405, ScoreUploadScreen.state);
        press(RIGHT_SOFT);
        assertEquals(0, ScoreUploadScreen.state);
        choose(5);
        String printed = pressToEnd(LEFT_SOFT);
        assertTrue(printed, printed.contains("URL: http://3g.qq.com"));
    }
}
