import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
        int packed = GameCanvas.readSaveByte(33) == 0 ? 0x43562C19 : 0x043562C1;
        int index = 0;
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
        press('5');
        await("play", () -> state() == 16);
    }

    // Clears the field but for a door beside the player, waits for it to open and walks in.
    static void clearStage() throws Exception {
        clearField();
        Actor door = spawn(2, 3, 2);
        await("door open", () -> door.state[12] == 1);
        hold(RIGHT, 6);
    }

    static Actor[] actors() throws Exception {
        return (Actor[]) get(scene(), "cells");
    }

    // Takes every actor but the player and the stones off the field.
    static void clearField() throws Exception {
        for (Actor a : actors()) {
            if (a != scene().player && a.frame != 3) {
                a.active = false;
            }
        }
        scene().moveCount = 0;
    }

    static Actor spawn(int type, int col, int row) throws Exception {
        Actor a = scene().findFreeCell("test");
        a.spawn(type, col * 20 + 10, row * 20 + 10, 8);
        return a;
    }

    static Actor find(int type) throws Exception {
        for (Actor a : actors()) {
            if (a.active && a.frame == type) {
                return a;
            }
        }
        return null;
    }

    static void changeState(int state) throws Exception {
        BombGame.changeState(state);
        await("state " + state, () -> (Integer) get(BombGame.class, "nextState") < 0 && state() == state);
    }

    static void start(String rms) {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", rms,
                "--propertiesjad", "src/main/jad/Gamelet.jad", "Gamelet" });
    }

    // One key press and release, then a few frames for the game to take it.
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(3);
    }

    // Presses a key that ends the game; returns what MicroEmulator printed meanwhile (the URLs it was asked to open).
    static String pressToEnd(int key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        press(key);
        await("the game ends", () -> (Boolean) get(GameCanvas.class, "stopRequested"));
        System.setOut(stdout);
        return out.toString();
    }

    static void hold(int key, int frames) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(count * 70L);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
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

    // The saved record as the store holds it.
    static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("bomber_do", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }
}
