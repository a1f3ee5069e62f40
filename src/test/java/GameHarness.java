import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs Gamelet in MicroEmulator's Headless runner inside the test JVM, as
// the phone would, and plays it with keys. Each test class gets a JVM.
abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // Starts the game and goes through the sound prompt (sound on) and the title to the menu.
    static void startToMenu() throws Exception {
        startToMenu("memory");
    }

    static void startToMenu(String rms) throws Exception {
        // Cleared first, so the wait below sees the instance this start makes.
        Gamelet.instance = null;
        start(rms);
        await("sound prompt", () -> Gamelet.instance != null && state() == 7);
        press(LEFT_SOFT);
        await("title", () -> state() == 0 && BombGame.introFrame > 14);
        press(FIRE);
        await("menu", () -> state() == 2);
    }

    // Moves the main menu's cursor to an entry (BombGame's label numbers) and picks it.
    static void choose(int entry) throws Exception {
        // Menu entries are packed a nibble each, the first entry lowest. With save byte 33 set,
        // the first entry, 9, drops out, so choose(12) goes to index 2, or else to 1.
        int packed = GameCanvas.readSaveByte(33) == 0 ? 0x43562C19 : 0x043562C1;
        int index = 0;
        // The entry must be listed: Java shifts wrap at 32, so a missing entry is searched for
        // forever.
        while ((packed >> (index << 2) & 0xf) != entry) {
            index++;
        }
        while ((Integer) get(game(), "menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Pays the classic mode's order through the SMS stand-in, set paid by this call.
    static void buyClassic() throws Exception {
        // Set before choosing, so the order's SMS goes through.
        org.microemu.cldc.sms.Connection.paid = true;
        choose(1);
        await("order screen", () -> ScoreUploadScreen.state == 0x4401);
        press(LEFT_SOFT);
        await("订购成功", () -> Config.phase == 5);
        press(LEFT_SOFT);
        await("menu", () -> ScoreUploadScreen.state == 0);
    }

    // From the menu into a classic level, skipping the intro board once it has been seen.
    static void startClassic() throws Exception {
        choose(1);
        await("intro board", () -> state() == 10);
        // The 5 key, code 53.
        press('5');
        await("play", () -> state() == 16);
    }

    // Clears the field but for a door beside the player, waits for it to open and walks in.
    static void clearStage() throws Exception {
        clearField();
        // Tile (4, 3), whose centre is at pixel 90, 70.
        Actor door = spawn(2, 4, 3);
        await("door open", () -> door.state[12] == 1);
        holdUntil(RIGHT, "into the door", () -> state() == 21);
    }

    static Actor[] actors() throws Exception {
        return (Actor[]) get(scene(), "cells");
    }

    // Takes every actor but the player and the stones off the field.
    static void clearField() throws Exception {
        GameScene scene = scene();
        Actor[] cells = actors();
        // Runs on the game thread, so no frame sees the cells half cleared.
        onGameThread(() -> {
            for (Actor a : cells) {
                // Stones are kind 3. Everything else is made inactive in place.
                a.active &= a == scene.player || a.kind == 3;
            }
            scene.bombCount = 0;
        });
    }

    static Actor spawn(int type, int col, int row) throws Exception {
        GameScene scene = scene();
        Actor[] spawned = { null };
        onGameThread(() -> {
            spawned[0] = scene.findFreeCell("test");
            // Tile to pixel centre is col * 20 + 10.
            spawned[0].spawn(type, col * 20 + 10, row * 20 + 10, 8);
        });
        return spawned[0];
    }

    static Actor find(int type) throws Exception {
        for (Actor a : actors()) {
            if (a.active && a.kind == type) {
                return a;
            }
        }
        // Null when no active actor has that kind.
        return null;
    }

    static void changeState(int state) throws Exception {
        BombGame.changeState(state);
        // nextState below 0 means the queued change has been taken.
        await("state " + state, () -> (Integer) get(BombGame.class, "nextState") < 0 && state() == state);
    }

    static void start(String rms) {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", rms,
                "--propertiesjad", "src/main/jad/Gamelet.jad", "Gamelet" });
    }

    // One key press and release; returns once the game has drawn the frame that took
    // it and the next one, which makes any screen change it asked for.
    static void press(int key) throws Exception {
        hold(key, 0);
    }

    // Presses a key that ends the game; returns what MicroEmulator printed meanwhile (the URLs it was asked to open).
    static String pressToEnd(int key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captured with autoflush, and restored only once the game has ended.
        System.setOut(new PrintStream(out, true));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        await("the game ends", () -> (Boolean) get(GameCanvas.class, "stopRequested"));
        System.setOut(stdout);
        return out.toString();
    }

    // Holds a key down for a number of frames (the game counts idleFrames from the last key press).
    static void hold(int key, int frames) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Returns only after the game thread has run once since the press.
        onGameThread(() -> { });
        await("the key held", () -> GameCanvas.idleFrames >= frames);
        release(key);
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        onGameThread(() -> { });
        frames(2);
    }

    // Holds a key down until the player reaches a tile's centre.
    static void walk(int key, int col, int row) throws Exception {
        // The player's x and y, state[4] and state[5], at the tile's centre col * 20 + 10.
        holdUntil(key, "the player at " + col + ", " + row,
                () -> scene().player.state[4] == col * 20 + 10 && scene().player.state[5] == row * 20 + 10);
    }

    static void holdUntil(int key, String what, Callable<Boolean> done) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        await(what, done);
        release(key);
    }

    static void frames(int count) throws Exception {
        int from = GameCanvas.idleFrames;
        await(count + " frames", () -> GameCanvas.idleFrames >= from + count);
    }

    // Runs a change to the game between two of its frames.
    static void onGameThread(Runnable change) throws Exception {
        // A one-element array, as the lambda can capture only effectively final locals.
        boolean[] done = { false };
        Display.getDisplay(Gamelet.instance).callSerially(() -> {
            change.run();
            done[0] = true;
        });
        await("the game thread", () -> done[0]);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 30 seconds. A failure names the game state and screen at
        // that moment.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ", screen " + ScoreUploadScreen.state + ")");
            }
            Thread.sleep(10);
        }
    }

    static int state() throws Exception {
        return (Integer) field(BombGame.class, "state").get(null);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get(Gamelet.instance, "gameCanvas");
    }

    static BombGame game() throws Exception {
        return (BombGame) get(canvas(), "world");
    }

    static GameScene scene() throws Exception {
        return (GameScene) field(BombGame.class, "scene").get(game());
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class means a static field. getDeclaredField finds only fields declared on that class
        // itself, not inherited ones.
        return field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name)
                .get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name)
                .set(owner instanceof Class ? null : owner, value);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Data from a stream that hands out at most two bytes a read, as a slow one may.
    static DataInputStream trickled(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                // Caps only the array read, at two bytes, so a reader must loop, as
                // DataInputStream.readFully does, rather than rely on one read.
                return super.read(b, off, Math.min(len, 2));
            }
        });
    }

    // The saved record as the store holds it.
    static byte[] savedRecord() throws Exception {
        // false means the store must already exist. Record 1 is the first one added.
        RecordStore rs = RecordStore.openRecordStore("bomber_do", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }
}
