/*
 * Drives the main menu through the harness. One shared startToMenu runs first, then changeState(2)
 * puts every test back at the menu. The tests press keys and read the game's private fields by
 * reflection. The first test sets save byte 33 and ScoreUploadScreen.state, and resets both at its
 * end so later tests see the eight-entry menu again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 4-6: the main menu, the help pages and the sound entry.
public class MenuTest extends GameHarness {

    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    @Before
    public void atMenu() throws Exception {
        changeState(2);
    }

    @Test
    public void job4UpAndDownWrapOverEightEntriesThenSevenOnceTheTrialIsUsed() throws Exception {
        // From index 0, UP wraps to the last entry, 7, so the menu has eight entries; the two
        // DOWNs then go 7 to 0 to 1.
        press(UP);
        assertEquals(7, get(game(), "menuIndex"));
        press(DOWN);
        press(DOWN);
        assertEquals(1, get(game(), "menuIndex"));
        // Save byte 33 set to 1 marks the trial as used. Re-entering state 2 rebuilds the menu
        // with seven entries, so UP from 0 now lands on 6.
        GameCanvas.writeSaveByte((byte) 1, 33);
        changeState(2);
        press(UP);
        assertEquals(6, get(game(), "menuIndex"));
        press(FIRE);
        assertEquals("the last entry is 退出游戏", 17413, ScoreUploadScreen.state);
        GameCanvas.writeSaveByte((byte) 0, 33);
        ScoreUploadScreen.state = 0;
    }

    @Test
    public void job5HelpPagesTurnWithLeftAndRightAndGoBack() throws Exception {
        choose(2);
        await("help", () -> state() == 4);
        assertEquals(2, get(game(), "pageCount"));
        press(RIGHT);
        press(RIGHT);
        assertEquals("stops at the last page", 1, get(game(), "pageIndex"));
        press(LEFT);
        assertEquals(0, get(game(), "pageIndex"));
        press(RIGHT_SOFT);
        await("menu", () -> state() == 2);
    }

    @Test
    public void job6SoundEntryTurnsTheSoundOffAndOn() throws Exception {
        choose(3);
        assertEquals(0, GameCanvas.soundLevel);
        // Character 27 of the option labels is the sound entry's mark: choosing entry 3 once gives
        // 关 with level 0, and choosing it again gives 开 with level 80.
        assertEquals('关', ((StringBuffer) get(game(), "optionLabels")).charAt(27));
        choose(3);
        assertEquals(80, GameCanvas.soundLevel);
        assertEquals('开', ((StringBuffer) get(game(), "optionLabels")).charAt(27));
    }
}
