/*
 * Walks the paid order behind menu entry 1 through four tries: a refused send, a declined order, a
 * device with no SMS connector, and finally a paid order through buyClassic. The message count in
 * Connection.received and save words 833 and 196 show that failed tries record nothing. The order
 * of steps matters: the failing connector is registered before the third try and unregistered
 * before buyClassic, so only the last order reaches the recording connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

// Job 12: the classic mode stays locked until its order is paid.
public class OrderTest extends GameHarness {

    @Test
    public void job12ClassicModeOpensOnlyOncePaidThenPlaysTenLevels() throws Exception {
        startToMenu();
        // Connection.received is static and keeps messages from earlier tests in the same run, so
        // counts are compared against this baseline, not against zero.
        int sent = Connection.received.size();
        choose(1);
        await("order screen", () -> ScoreUploadScreen.state == 0x4401);
        press(LEFT_SOFT);
        // With paid unset, Connection.send throws for any number starting with 106, and the game
        // shows phase 3.
        await("订购失败", () -> Config.phase == 3);
        assertEquals("nothing sent, nothing counted", sent, Connection.received.size());
        assertEquals(0, GameCanvas.readSaveWord(833, 1));
        press(LEFT_SOFT);
        await("menu", () -> ScoreUploadScreen.state == 0);
        assertEquals(0, GameCanvas.readSaveWord(196, 1));
        choose(1);
        await("order screen", () -> ScoreUploadScreen.state == 0x4401);
        press(RIGHT_SOFT);
        await("menu", () -> ScoreUploadScreen.state == 0);

        // A proxy whose every method throws ConnectionNotFoundException, registered for the sms
        // scheme so that opening the connection fails before anything is sent.
        ConnectorDelegate noSms = (ConnectorDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConnectorDelegate.class }, (proxy, method, args) -> {
                    throw new ConnectionNotFoundException("no sms here");
                });
        ImplFactory.registerGCF("sms", noSms);
        choose(1);
        press(LEFT_SOFT);
        await("设备不支持发短信", () -> Config.phase == 4);
        press(LEFT_SOFT);
        await("menu", () -> ScoreUploadScreen.state == 0);
        ImplFactory.unregistedGCF("sms", noSms);

        buyClassic();
        assertEquals(sent + 1, Connection.received.size());
        assertTrue(Connection.received.get(sent).startsWith("10658035100416 "));
        assertEquals("one message counted", 1, GameCanvas.readSaveWord(833, 1));
        assertEquals("the trial entry is gone", 1, GameCanvas.readSaveByte(33));
        choose(1);
        await("play", () -> state() == 16);
        assertEquals(2, get(scene(), "lives"));
        assertEquals(0, get(scene(), "levelIndex"));
        set(scene(), "levelIndex", 9);
        // levelIndex was forced to 9, so this clear is of the tenth and last level, and the right
        // soft key leads to victory (state 18) rather than to a next stage.
        clearStage();
        await("level score screen", () -> ScoreUploadScreen.state == 0x7705);
        press(RIGHT_SOFT);
        await("victory", () -> state() == 18 && ScoreUploadScreen.state == 0);
        press(FIRE);
        await("menu", () -> state() == 2);
    }
}
