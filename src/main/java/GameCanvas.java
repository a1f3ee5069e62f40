import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas. Runs the repaint loop, drives the intro screens and then
// the game, and holds the shared static helpers for sound playback,
// drawing, random numbers and the saved record.
public final class GameCanvas extends FullCanvas implements Runnable {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int previousKey; // key pressed since the previous gameplay frame
    public static int pressedKey;  // last pressed key, cleared after a release
    private static int releasedKey; // last released key
    public static int idleFrames;  // gameplay frames since the last key press
    private static int heldKey;    // key pressed since the last frame
    private static boolean stopRequested;
    private BombGame world; // the game state

    private int stage = 0; // screen state machine inside paint()
    public static Graphics graphics;

    private Image firstImage, secondImage; // intro images
    private static SoundPlayer song;  // currently playing song (one-at-a-time)
    private static boolean alwayssound, paused; // looping playback flag, set-when-hidden flag
    static int soundLevel = 80; // sound volume; 0 means muted

    private static Random random;  // shared RNG seeded by wall-clock on construct
    private static byte[] buffer; // shared record buffer (loaded via loadRecords)

    // Constructor -- create BombGame, seed the RNG, reset the key state.
    public GameCanvas() {
        world = new BombGame(this);
        // 268435455 marks "no key". Every key field starts at this value, is reset to it once its
        // key has been used, and paint() tests releasedKey against it.
        previousKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        heldKey = 268435455;
        idleFrames = 0;
        stopRequested = false;
        // randomRange() depends on this generator, so it must not be called before a GameCanvas
        // has been constructed.
        random = new Random(System.currentTimeMillis());
    }

    // Ends the run loop; the MIDlet is then destroyed.
    public static void requestStop() {
        stopRequested = true;
    }

    // Main loop -- repaint roughly every 70 ms until stopped.
    public final synchronized void run() {
        // An exception thrown inside the loop also ends it, and the MIDlet is still destroyed
        // below.
        try {
            while (!stopRequested) {
                // The deadline is taken before repaint(), which only requests a paint, so frame
                // requests come about 70 ms apart.
                long tick = System.currentTimeMillis() + 70;
                repaint();
                while (tick > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            // deliberately empty
        }
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {

    }

    // App lost focus -- stop a looping song but remember it, so paint()
    // restarts it.
    protected final void hideNotify() {
        BombGame.pause();
        paused = true;
        if (alwayssound) {
            // stopMusic() clears both song and alwayssound, so they are saved here and put back
            // after it. paint() needs both of them to restart the loop.
            SoundPlayer s = song;
            stopMusic();
            song = s;
            alwayssound = true;
        }
    }

    protected final void keyPressed(int keyCode) {
        heldKey = pressedKey = keyCode;
        idleFrames = 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    // Paint() -- either runs a gameplay frame (stage < 0) or one step of
    // the intro (stage >= 0). Every intro frame starts on a white screen.
    // Stage IDs:
    //
    //    0   orange screen with the first image, -> 10
    //   10   orange screen with the first image, introFrame = 10,
    //        world.loadResources(), -> 1
    //    1   first image until introFrame runs out, then the second
    //        image, -> 20
    //   20   second image, world.loadSoundsAndLevels(), -> 2
    //    2   second image until blinkTick reaches 10; then drop the
    //        images, gc(), changeState(7), -> -100
    //
    // The two intro images are loaded on the first intro frame.
    public final void paint(Graphics graph) {
        graphics = graph;
        graph.setClip(0, 0, 240, 320);
        graphics.setFont(font);

        if (this.stage < 0) {
            // Gameplay: update, restart a song interrupted by hideNotify(),
            // hand the key over to previousKey and draw. A release clears
            // the pressed key.
            this.world.applyPendingState();
            // A restart needs sound to be on. playLooping() clears paused, so the restart happens
            // only once.
            if (soundLevel != 0 && song != null && alwayssound && paused) {
                playLooping(song);
            }

            // Each press reaches exactly one gameplay frame through previousKey. heldKey is reset
            // so the next frame sees "no key" unless a new press arrives.
            previousKey = heldKey;
            heldKey = 268435455;
            this.world.draw(graphics);

            ++idleFrames;

            // pressedKey lasts across frames until a release is seen; then both are cleared
            // together.
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                pressedKey = 268435455;
                return;
            }
        } else {
            // A loading exception leaves stage unchanged, so the failed step is tried again on the
            // next frame.
            try {
                if (this.firstImage == null) {
                    BinResource r = new BinResource('l', 0, 0);
                    this.firstImage = r.readImage();
                    this.secondImage = r.readImage();
                    r.close();
                }

                this.fillScreen(16777215);
                switch (this.stage) {
                case 0:
                    this.stage = 10;
                    this.fillScreen(0xFF9400); // orange
                    // (120, 160) is the centre of the 240x320 screen.
                    graphics.drawImage(this.firstImage, 120, 160, 3); // HCENTER | VCENTER
                break;
                case 1:
                    // Stage 10 sets introFrame to 10, so the first image stays for 10 more frames
                    // before the switch.
                    if ((--BombGame.introFrame) >= 0) {
                        this.fillScreen(0xFF9400);
                        graphics.drawImage(this.firstImage, 120, 160, 3);
                    } else {
                        graphics.drawImage(this.secondImage, 120, 160, 3);
                        this.stage = 20;
                    }
                break;
                case 10:
                    this.fillScreen(0xFF9400);
                    graphics.drawImage(this.firstImage, 120, 160, 3);
                    BombGame.introFrame = 10;
                    this.world.loadResources();
                    this.stage = 1;
                break;
                case 20:
                    graphics.drawImage(this.secondImage, 120, 160, 3);
                    this.world.loadSoundsAndLevels();
                    this.stage = 2;
                break;
                case 2:
                    // Final intro stage: after 10 ticks drop the images,
                    // run GC, switch to scene 7 and leave the intro.
                    graphics.drawImage(this.secondImage, 120, 160, 3);
                    ++BombGame.blinkTick;
                    // The intro ends only on the frame where blinkTick becomes exactly 10.
                    if (BombGame.blinkTick != 10) {
                      // still counting
                    } else {
                        this.firstImage = null;
                        this.secondImage = null;
                        System.gc();
                        BombGame.changeState(7);
                        // From now on, any negative stage selects the gameplay branch.
                        this.stage = -100;
                    }
                break;
                }
            } catch(Exception ex) {
                // loading errors are ignored
            }
            // Keys pressed during the intro are dropped and never reach the game.
            heldKey = 268435455;
        }
    }

    // ----- Static rendering helpers used by the rest of the app -----
    // Fill the entire screen with one flat color.
    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Draw the part of `src` starting at (sx,sy) at (screenX,screenY),
    // clipped to w*h.
    public static void drawClipped(Image src, int screenX, int screenY, int sx, int sy, int w, int h) {
        // The clip is set back to the full screen afterwards, and later drawing relies on that.
        graphics.setClip(screenX, screenY, w, h);
        graphics.drawImage(src, screenX - sx, screenY - sy, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    // Release the current sound, then load `s` and play it looping.
    public static void playLooping(SoundPlayer s) {
        // While muted, the call returns before it touches the current sound.
        if (soundLevel == 0) {
            return;
        }
        // Stopping comes before the null check, so a null argument just stops the current sound.
        stopMusic();
        if (s == null) {
            return;
        }
        try {
            s.load();
            s.playLooped();
            // song and the flags are set only after load and start have worked. After a failure,
            // nothing is recorded as playing.
            song = s;
            alwayssound = true;
            paused = false;
        } catch (Exception e) {
           // playback failures are ignored
        }
    }

    // Release the current sound, then load `s` and play it once.
    public static void playSingle(SoundPlayer s) {
        if (soundLevel == 0) {
            return;
        }
        stopMusic();
        if (s == null) {
            return;
        }
        try {
            s.load();
            s.playOnce();
            song = s;
        } catch (Exception e) {
           // playback failures are ignored
        }
    }

    // Stop the current sound.
    public static void stopMusic() {
        if (song != null) {
            try {
                // release() frees the single shared Player, whichever SoundPlayer started it.
                SoundPlayer.release();
            } catch (Exception ex) {
               // best-effort
            }
            song = null;
        }
        // This is cleared even when nothing was playing, so paint() will not restart a song
        // afterwards.
        alwayssound = false;
    }

    // Toggle the volume between 0 (mute) and 80. When turning sound on,
    // `s` is played once if given.
    public static void toggleSound(SoundPlayer s) {
        // Turning sound on plays `s` once, not looping.
        soundLevel = (soundLevel == 0) ? 80 : 0;
        if (soundLevel == 0) {
            stopMusic();
        } else if (s != null) {
            playSingle(s);
        }
    }

    // ----- Small RNG / geometry helpers used all over the codebase -----
    // Random number in [random_x, random_y].
    public static int randomRange(int random_x, int random_y) {
        int random_z;
        // Negating Integer.MIN_VALUE gives the same value back, and the mask turns it into 0, so
        // random_z is never negative.
        random_z = random.nextInt();
        if (random_z < 0) {
            random_z = -random_z & Integer.MAX_VALUE;
        }
        // random_y must not be below random_x. With random_y == random_x - 1 the divisor is 0 and
        // this throws. Example: randomRange(3, 5) computes random_z % 3 + 3, giving 3, 4 or 5.
        return (random_z % (random_y - random_x + 1)) + random_x;
    }

    // advance an index by one, wrapping around if necessary
    public static int wrapIncrement(int idx, int range, boolean wrap) {
        // Example with range 5: index 4 becomes 0 with wrap, or stays 4 without it.
        return ++idx >= range ? (wrap ? 0 : range - 1) : idx;
    }

    // decrement an index by one, wrapping around if necessary
    public static int wrapDecrement(int idx, int range, boolean wrap) {
        return --idx < 0 ? (wrap ? range - 1 : 0) : idx;
    }

    /**
     * This is a half-open test: the left and top edges are inside, while rx + rw and ry + rh are
     * outside.
     */
    public static boolean pointInRect(int ptx, int pty, int rx, int ry, int rw, int rh) {
        if (ptx < rx) {
            return false;
        }
        if (pty < ry) {
            return false;
        }
        if (ptx >= rx + rw) {
            return false;
        }
        return pty < ry + rh;
    }

    /**
     * Rectangles whose edges only touch count as intersecting. For example, rx1 + rw1 == rx2
     * passes the first test.
     */
    public static boolean rectsIntersect(int rx1, int ry1, int rw1, int rh1, int rx2, int ry2, int rw2, int rh2) {
        if (rx1 + rw1 < rx2) {
            return false;
        }
        if (ry1 + rh1 < ry2) {
            return false;
        }
        if (rx2 + rw2 < rx1) {
            return false;
        }
        return ry2 + rh2 >= ry1;
    }

    // Clamp to [0, max]; the min argument is not used.
    public static int clamp(int value, int min, int max) {
        // When max is negative, any value of 0 or more returns max itself, so the result can be
        // below 0.
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }

    // ----- buffer persistence -----
    // Write the in-memory buffer to slot 1 of the record store.
    public static void saveRecords() {
        RecordStore rs = null;
        try {
            // Passing true creates the store if it does not exist yet.
            if ((rs = RecordStore.openRecordStore("bomber_do", true)) == null) {
                return;
            }
            // Record 1 must exist and buffer must be loaded, so loadRecords() has to run first.
            // Otherwise the exception is swallowed and nothing is saved.
            rs.setRecord(1, buffer, 0, buffer.length);
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            // best-effort; a store left open by the failure is closed
            try {
                // If opening failed, rs is null and this call throws as well; the inner catch
                // absorbs it.
                rs.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
    }

    // Load the saved record. If the store is fresh (zero records) we
    // initialize a fresh 85-byte buffer and persist it; otherwise we
    // copy slot 1 into our buffer.
    public static void loadRecords() {
        RecordStore rs;
        rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("bomber_do", true)) == null) {
                return;
            }
            // A new store gets 85 zero bytes as its first record. RMS numbers that record 1, which
            // is the slot saveRecords() overwrites.
            if (rs.getNumRecords() == 0) {
                buffer = null;
                buffer = new byte[85];
                rs.addRecord(buffer, 0, buffer.length);
            } else {
                buffer = null;
                buffer = rs.getRecord(1);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            // best-effort: play on with a fresh buffer, and close the store
            if (buffer == null) {
                buffer = new byte[85];
            }
            try {
                rs.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
    }

    // ----- Access into the packed save buffer -----
    // The byte index is (encoded_idx >> 4); the low nibble holds the
    // width in bytes of a multi-byte entry.
    public static byte readSaveByte(int encoded_idx) {
        int i;
        // Example: encoded_idx 0x52 means byte 5 with width 2. An index of 85 or more reads as 0.
        if ((i = encoded_idx >> 4) < 85) {
            return buffer[i];
        }
        return 0;
    }

    // Read entry number count_multiplier of a little-endian word table.
    // The byte width occupies the low 4 bits of encoded_idx.
    public static int readSaveWord(int encoded_idx, int count_multiplier) {
        int i, j;

        int result = 0;
        int count = encoded_idx & 15;
        // Entry n of width w starts at (encoded_idx >> 4) + n * w. Only the start is
        // range-checked; bytes past index 84 are left out.
        if ((j = (i = (encoded_idx >> 4)) + count_multiplier * count) >= 85) {
            return 0;
        }

        for (int m = 0, idx = j; idx < 85 && m < count; ++m, ++idx) {
            // Byte m fills bits 8m to 8m+7. Example: 0x52 with count_multiplier 3 reads buffer[11]
            // | buffer[12] << 8.
            result |= (0xFF & buffer[idx]) << (m << 3);
        }
        return result;
    }

    // Store one byte at the encoded slot.
    public static void writeSaveByte(byte valueToSet, int encoded_idx) {
        int i;
        if ((i = encoded_idx >> 4) < 85) {
            buffer[i] = valueToSet;
        }
    }

    // Store a multi-byte word at the encoded slot. Writes valueToSet
    // byte by byte from low to high so the in-memory little-endian
    // layout matches what the read path expects.
    public static void writeSaveWord(int valueToSet, int encoded_idx, int count_multiplier) {
        int i, j;

        int count = encoded_idx & 15;
        if ((j = (i = (encoded_idx >> 4)) + count_multiplier * count) >= 85) {
            return;
        }

        for (int m = 0, idx = j; idx < 85 && m < count; ++m, ++idx) {
            // Only the low `count` bytes are stored. Example: width 2 and value 0x12345 store 0x45
            // and 0x23, and the top 0x1 is lost.
            buffer[idx] = (byte)(0xFF & valueToSet);
            valueToSet >>= 8;
        }
    }
}
