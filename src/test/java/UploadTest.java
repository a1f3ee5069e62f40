/*
 * Follows the score upload from menu entry 6. It cancels an empty number, types 1 2 3, sends, and
 * checks the SMS line, its check value and the digits saved in the record. An sms connector that
 * always throws then makes the upload end in phase 3, and FIRE leaves the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

// Job 14: a QQ number is typed and the points go by SMS to the score server's stand-in.
public class UploadTest extends GameHarness {

    @Test
    public void job14UploadSendsTheNumberAndPointsThenShowsThePkPage() throws Exception {
        startToMenu();
        choose(6);
        press(LEFT_SOFT);
        assertEquals(0x7702, ScoreUploadScreen.state);
        press(RIGHT_SOFT);
        assertEquals("取消 on an empty number leaves", 0, ScoreUploadScreen.state);

        choose(6);
        press(LEFT_SOFT);
        press('1');
        press('2');
        press('3');
        press(RIGHT_SOFT);
        // After confirming the typed digits, inputQq is expected to be 0x12, the same value
        // SaveTest reads back as savedQq.
        assertEquals(0x12, game().uploadScreen.inputQq);
        press(LEFT_SOFT);
        await("恭喜您", () -> Config.phase == 2);
        await("PK page", () -> ScoreUploadScreen.state == 0x7703);
        // The sent line is 95556, the body, the first two and last two characters of the encrypted
        // body, then #Z600; decrypting the full check with key bomber must give back the body
        // first.
        String body = "85 026 12 0";
        String check = new Encryptor().encrypt(body);
        assertEquals("95556 QQ " + body + " " + check.substring(0, 2) + check.substring(check.length() - 2) + "#Z600",
                Connection.received.get(Connection.received.size() - 1));
        IdeaCipher cipher = new IdeaCipher();
        cipher.setKey("bomber");
        assertTrue(cipher.decrypt(check).startsWith(body));
        // Bytes 66 to 68 are the first digit bytes of code 1057 as laid out in SaveRecordTest;
        // here they read 2, 1, 0.
        byte[] saved = savedRecord();
        assertEquals("the number, a digit a byte", 2, saved[66]);
        assertEquals(1, saved[67]);
        assertEquals(0, saved[68]);

        ConnectorDelegate refusing = (ConnectorDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConnectorDelegate.class }, (proxy, method, args) -> {
                    throw new IOException("refused");
                });
        ImplFactory.registerGCF("sms", refusing);
        // The right soft key leaves the PK page; the next upload from entry 6 then meets the
        // refusing connector.
        press(RIGHT_SOFT);
        choose(6);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        await("积分上传失败!", () -> Config.phase == 3);
        press(FIRE);
        assertEquals(0, ScoreUploadScreen.state);
        ImplFactory.unregistedGCF("sms", refusing);
    }
}
