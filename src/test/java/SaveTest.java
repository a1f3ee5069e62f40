/*
 * Runs the game twice against a file-backed store. The first run buys the mode, clears a stage,
 * types a number, plays and exits. The second run reads back the levels cleared, points, plays and
 * saved number, and expects menu entry 1 to go straight to state 10 with no order screen.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 17: progress is kept in the RMS store "bomber_do" across runs.
public class SaveTest extends GameHarness {

    @Test
    public void job17ProgressPointsQqNumberAndPlaysAreThereAfterARestart() throws Exception {
        // A new temporary user.home gives this test an empty store, which both runs then share.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        startToMenu("file");
        buyClassic();
        startClassic();
        clearStage();
        await("level score screen", () -> ScoreUploadScreen.state == 0x7705);
        press(LEFT_SOFT);
        press('1');
        press('2');
        press(LEFT_SOFT);
        await("PK page", () -> ScoreUploadScreen.state == 0x7703);
        press(RIGHT_SOFT);
        changeState(2);
        choose(4);
        Gamelet run = Gamelet.instance;
        pressToEnd(RIGHT_SOFT);
        await("the first run gone", () -> MIDletBridge.getCurrentMIDlet() != run);

        // ScoreUploadScreen.state is static, so without this the first run's value would carry
        // into the second.
        ScoreUploadScreen.state = 0; // a new run starts afresh
        startToMenu("file");
        assertEquals("levels cleared", 1, GameCanvas.readSaveByte(1));
        assertEquals("points", 10, GameCanvas.readSaveByte(0x4f1));
        assertEquals("plays", 1, GameCanvas.readSaveWord(68, 0));
        assertEquals(0x12, game().uploadScreen.savedQq);
        choose(1);
        await("the classic mode is still open", () -> state() == 10);
    }
}
