// Stand-in for the phone network's SMS centre, which is not here:
// MicroEmulator's connector for "sms://<number>". A message to a premium
// service number (starting 106) is a paid order and is refused as unpaid,
// unless a test has set `paid`. Any other number stands in for the score
// server: the message is recorded, printed and accepted.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    public static boolean paid;
    public static final List<String> received = new Vector<String>();

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection conn = new Connection();
        conn.number = name.substring("sms://".length());
        return conn;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (number.startsWith("106") && !paid) {
            throw new IOException("order to " + number + " not paid");
        }
        String line = number + " " + ((TextMessage) msg).getPayloadText();
        received.add(line);
        System.out.println("SMS " + line);
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
