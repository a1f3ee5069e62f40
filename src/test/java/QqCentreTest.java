import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        press(LEFT_SOFT);
        await("the game ends", () -> (Boolean) get(GameCanvas.class, "stopRequested"));
        System.setOut(stdout);
        assertTrue(out.toString(), out.toString().contains("URL: http://3g.qq.com"));
    }
}
