import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Plays one sound resource through a single shared MMAPI Player.
// Sounds with soundIndex < 100 are played as MIDI (audio/midi),
// all others as WAV (audio/x-wav).
public final class SoundPlayer implements PlayerListener {

    private byte[] data;
    private int soundIndex;
    private boolean looping;
    private static Player player;

    // Load the raw sound bytes from the resource "/a" + soundIndex.
    public SoundPlayer(int soundIndex) throws IOException {
        this.soundIndex = soundIndex;
        // "".getClass() is String, and the absolute path "/a" + soundIndex is looked up from the
        // resource root. A missing resource gives null, and read() then throws.
        InputStream in = "".getClass().getResourceAsStream("/a" + soundIndex);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            buf.write(b);
        }
        in.close();
        this.data = buf.toByteArray();
    }

    // Create the player, attach this as the listener, realize and prefetch
    // it, then set the VolumeControl to the game's configured volume.
    public final boolean load() throws IOException, MediaException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        // This overwrites the shared player, so any previous one must be released first.
        // GameCanvas does this through stopMusic().
        player = Manager.createPlayer(bais,
                soundIndex < 100 ? "audio/midi" : "audio/x-wav");
        player.addPlayerListener(this);

        player.realize();
        player.prefetch();

        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

        if (vc != null) {
            // VolumeControl levels run from 0 to 100.
            vc.setLevel(GameCanvas.soundLevel);
        }

        return true;
    }

    // Stop, deallocate, and close the player. No-op if already released.
    // Static -- a single Player slot is shared across all sounds.
    public static void release() throws MediaException {
        // Calling this again after a release does nothing.
        if (player == null) {
            return;
        }

        player.stop();
        player.deallocate();
        player.close();

        player = null;
    }

    // Start this sound looping (loop count 10000).
    public final boolean playLooped() throws MediaException {
        looping = true;

        // The loop count is a finite 10000 repeats.
        player.setLoopCount(10000);
        player.start();

        return true;
    }

    // One-shot. playerUpdate() will then release the player when the
    // end-of-media event fires.
    public final boolean playOnce() throws MediaException {
        looping = false;

        player.setLoopCount(1);
        player.start();

        return true;
    }

    // On end-of-media event for a one-shot, release the player. For
    // loops, the outer code drives release externally.
    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }

        if (looping == false) {
            try {
                release();
            } catch (Exception ex) {}
        }
    }
}
