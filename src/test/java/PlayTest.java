import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 8-11 in classic mode, bought by this test's own call, and the rules of play
// they rest on. The player starts at tile (2, 2); stones stand at odd columns and rows.
public class PlayTest extends GameHarness {

    @BeforeClass
    public static void bought() throws Exception {
        startToMenu();
        buyClassic();
    }

    @Before
    public void playing() throws Exception {
        ScoreUploadScreen.state = 0;
        changeState(2);
        startClassic();
        clearField();
    }

    @Test
    public void job8BombBreaksABlockAndKillsAnEnemyForPoints() throws Exception {
        Actor block = spawn(0, 2, 4);
        Actor enemy = spawn(4, 0, 2);
        scene().invincibleTimer = 300; // enemies stand still
        press(FIRE);
        assertNotNull(find(28));
        walk(RIGHT, 4, 2);
        walk(DOWN, 4, 3);
        await("explosion", () -> !block.active && !enemy.active);
        assertEquals(100, scene().score);
        assertEquals(0, scene().moveCount);
        assertTrue("the player got away", scene().player.state[12] != 2);
    }

    @Test
    public void fireStopsAtTheFirstBlockAndAtStones() throws Exception {
        scene().player.state[4] = 70; // tile (3, 2)
        Actor near = spawn(0, 4, 2);
        Actor far = spawn(0, 5, 2);
        Actor shielded = spawn(0, 3, 4);
        press(FIRE);
        walk(LEFT, 2, 2);
        walk(UP, 2, 1);
        await("explosion", () -> !near.active);
        frames(10);
        assertTrue(far.active);
        assertTrue(shielded.active);
    }

    @Test
    public void stonesAndBlocksStopThePlayer() throws Exception {
        spawn(1, 3, 2);
        hold(RIGHT, 8);
        assertEquals(50, scene().player.state[4]);
        scene().player.state[4] = 30; // tile (1, 2), under a stone
        hold(UP, 8);
        assertEquals(50, scene().player.state[5]);
    }

    @Test
    public void enemySixEatsTheBombInItsWay() throws Exception {
        Actor left = spawn(28, 4, 2);
        Actor right = spawn(28, 6, 2);
        Actor eater = spawn(6, 5, 2); // stones above and below
        await("a bomb eaten", () -> !left.active || !right.active);
        assertTrue(eater.active);
        assertEquals("no blast", null, find(16));
    }

    @Test
    public void itemsShowTheirDialogAndTakeEffect() throws Exception {
        spawn(20, 3, 2);
        hold(RIGHT, 4);
        await("dialog", () -> state() == 15);
        assertEquals(3, ScriptRunner.operandsTable[3]);
        press(FIRE);
        await("play", () -> state() == 16);
    }

    @Test
    public void doorOpensOnceEnemiesAndKeyAreGoneAndClearsTheStage() throws Exception {
        Actor door = spawn(2, 6, 2);
        spawn(18, 4, 2);
        Actor enemy = spawn(4, 0, 0);
        scene().invincibleTimer = 300;
        hold(RIGHT, 6);
        assertEquals("the key is taken", null, find(18));
        assertEquals("closed while an enemy lives", 0, door.state[12]);
        enemy.active = false;
        await("door open", () -> door.state[12] == 1);
        holdUntil(RIGHT, "into the door", () -> state() == 21);
        await("level score screen", () -> ScoreUploadScreen.state == 0x7705);
        assertEquals(1, GameCanvas.readSaveByte(1));
        press(RIGHT_SOFT);
        await("next level", () -> state() == 16);
        assertEquals(1, get(scene(), "levelIndex"));
    }

    @Test
    public void everyLevelLoadsWithThePlayerTheDoorTheKeyAndMoreEnemies() throws Exception {
        int enemies = 0;
        for (int level = 0; level < 10; level++) {
            set(scene(), "levelIndex", level);
            changeState(17);
            await("level " + level, () -> BombGame.introFrame > 1);
            TileMap map = (TileMap) get(scene(), "map");
            assertTrue(map.columns >= 13 && map.rows >= 17);
            assertEquals(50, scene().player.state[4] + scene().player.state[5] - 50);
            assertNotNull(find(2));
            assertNotNull(find(18));
            int count = 0;
            for (Actor a : actors()) {
                if (a.active && Actor.kindCode[a.frame] == 'e') {
                    count++;
                }
                assertFalse("start kept free", a.active && a.frame < 2
                        && Math.abs(a.state[4] - 50) + Math.abs(a.state[5] - 50) <= 20);
            }
            assertTrue(count >= enemies);
            enemies = count;
        }
    }

    @Test
    public void timeRunningOutKills() throws Exception {
        set(scene(), "timeLeft", 3);
        await("death", () -> state() == 22);
        await("stage again", () -> state() == 16);
        assertEquals(1, get(scene(), "lives"));
        assertEquals(0, get(scene(), "levelIndex"));
    }

    @Test
    public void job9InGameMenuResumesOrLeaves() throws Exception {
        press(LEFT_SOFT);
        await("in-game menu", () -> state() == 20);
        press(FIRE);
        await("play", () -> state() == 16);
        press(LEFT_SOFT);
        await("in-game menu", () -> state() == 20);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        await("main menu", () -> state() == 2);
    }

    @Test
    public void job10HiddenGamePausesUntilContinued() throws Exception {
        Gamelet.instance.pauseApp();
        await("pause", () -> state() == 6);
        int time = (Integer) get(scene(), "timeLeft");
        frames(5);
        assertEquals(time, get(scene(), "timeLeft"));
        press(LEFT_SOFT);
        await("play", () -> state() == 16);
        Gamelet.instance.pauseApp();
        await("pause", () -> state() == 6);
        press(RIGHT_SOFT);
        await("main menu", () -> state() == 2);
    }

    @Test
    public void job11DeathsCostLivesThenTheGameIsOver() throws Exception {
        int overs = GameCanvas.readSaveWord(132, 0);
        for (int lives = 1; lives >= 0; lives--) {
            spawn(16, 2, 2);
            await("death", () -> state() == 22);
            await("stage again", () -> state() == 16);
            assertEquals(lives, get(scene(), "lives"));
            clearField();
        }
        spawn(16, 2, 2);
        await("game over", () -> state() == 19);
        assertEquals(overs + 1, GameCanvas.readSaveWord(132, 0));
        press(RIGHT_SOFT);
        await("main menu", () -> state() == 2);
    }
}
