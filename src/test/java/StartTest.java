/*
 * Covers the start of the game in method-name order, so each job test continues the one running
 * game where the previous test left it. job1 starts it with an in-memory store and watches the
 * loading stages, job2 answers the sound prompt, and job3 leaves the title. The last test reads a
 * long text table through TextLines alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1-3, in the order a user meets them from the start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    @Test
    public void job1TwoLogosShowWhileTheGameLoads() throws Exception {
        start("memory");
        await("the game", () -> Gamelet.instance != null && canvas() != null);
        Set<Object> stages = new HashSet<Object>();
        // Samples the canvas stage every 5 ms until state 7, the sound prompt, so each logo stage
        // must last long enough to be caught.
        while (state() != 7) {
            stages.add(get(canvas(), "stage"));
            Thread.sleep(5);
        }
        assertTrue("first logo while resources load: " + stages, stages.contains(1));
        assertTrue("second logo while sounds and levels load: " + stages, stages.contains(2));
        assertNull(get(canvas(), "firstImage"));
        assertEquals("the items' names and descriptions are loaded", 18, game().helpText.lineCount);
    }

    @Test
    public void job2SoundPromptSetsTheVolume() throws Exception {
        press(RIGHT_SOFT);
        await("title after 关闭", () -> state() == 0);
        assertEquals(0, GameCanvas.soundLevel);
        changeState(7);
        press(LEFT_SOFT);
        await("title after 打开", () -> state() == 0);
        assertEquals(80, GameCanvas.soundLevel);
    }

    @Test
    public void job3TitleAnimatesThenAnyKeyGoesOn() throws Exception {
        press(FIRE);
        // FIRE during the title animation is ignored; once introFrame passes 14, any key, here
        // '7', leads to the menu.
        assertEquals("keys wait for the animation", 0, state());
        await("animation done", () -> BombGame.introFrame > 14);
        press('7');
        await("menu", () -> state() == 2);
    }

    @Test
    public void textsPast32767CharactersReadWholeFromASlowStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuffer text = new StringBuffer();
        out.writeShort(200);
        for (int i = 0; i < 200 * 200; i++) {
            if (i % 200 == 0) {
                out.writeByte(200);
            }
            text.append((char) ('a' + i / 200 % 26));
        }
        out.writeInt(text.length());
        out.writeBytes(text.toString());
        assertEquals(text.substring(199 * 200), new TextLines(trickled(bytes.toByteArray())).getLine(199));
    }
}
