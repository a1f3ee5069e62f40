/*
 * Opens menu entry 12's prompt from the main menu, checks the right soft key closes it, then
 * reopens it and checks that fire ends the game with a link opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 16: the download prompt of 三国猛将录.
public class DownloadTest extends GameHarness {

    @Test
    public void job16DownloadPromptGoesBackOrOpensItsUrl() throws Exception {
        startToMenu();
        choose(12);
        assertEquals(0x4405, ScoreUploadScreen.state);
        press(RIGHT_SOFT);
        assertEquals("返回", 0, ScoreUploadScreen.state);
        choose(12);
        // MicroEmulator prints each URL it is asked to open, so capturing stdout until the game
        // stops shows which link fire requested.
        String printed = pressToEnd(FIRE);
        assertTrue(printed, printed.contains("resId=MA2008060600004"));
    }
}
