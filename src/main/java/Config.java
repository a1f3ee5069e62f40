import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Requests that leave the phone: order and score SMS, and links opened in
// the browser. phase tells the screens how the last one went: 0 idle,
// 1 sending, 2 done, 3 failed, 4 this phone cannot send SMS.
public final class Config implements Runnable {
    static int phase;

    private String number;
    private String text;
    private int count;

    private Config(String number, String text, int count) {
        this.number = number;
        this.text = text;
        this.count = count;
    }

    // Hand the URL to the phone; the screens end the game once it went out.
    public static void openUrl(String url) {
        try {
            Gamelet.instance.platformRequest(url);
            phase = 2;
        } catch (Exception ex) {
            phase = 3;
        }
    }

    // Send `count` SMS text messages to `number` on a thread of its own.
    public static void sendRequest(String number, String text, int count) {
        phase = 1;
        new Thread(new Config(number, text, count)).start();
    }

    public void run() {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            for (int i = 1; i <= count; i++) {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(text);
                conn.send(msg);
                ScoreUploadScreen.updateProgress(i, count);
            }
            conn.close();
            phase = 2;
        } catch (ConnectionNotFoundException ex) {
            phase = 4;
        } catch (Exception ex) {
            phase = 3;
        }
    }
}
