import javax.microedition.midlet.MIDlet;

// The score server as the descriptor names it: the text that leads the
// upload message and the number, or ';'-separated numbers, to send it to.
public final class NetSession {
    private static String head;
    private static String number;

    public NetSession(MIDlet midlet) {
        head = midlet.getAppProperty("UploadHead");
        number = midlet.getAppProperty("UploadNumber");
    }

    public static String[] getServerInfo() {
        return new String[] { head, number };
    }
}
