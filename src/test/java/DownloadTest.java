import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        press(FIRE);
        await("the game ends", () -> (Boolean) get(GameCanvas.class, "stopRequested"));
        System.setOut(stdout);
        assertTrue(out.toString(), out.toString().contains("resId=MA2008060600004"));
    }
}
