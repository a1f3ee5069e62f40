/*
 * Exercises the rules of play in the mode that buyClassic buys once for the class. Before each
 * test the menu state is restored, a fresh stage starts and clearField empties it, so each test
 * places only the actors it needs with spawn(kind, column, row). Pixel positions live in state[4]
 * (x) and state[5] (y), with tile n at 20 * n + 10, so the start tile (3, 3) is 70, 70. Tests
 * advance the game with frames, hold and await, and read scene fields directly or by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 8-11 in classic mode, bought by this test's own call, and the rules of play
// they rest on. The player starts at tile (3, 3); stones stand at even columns and rows.
public class PlayTest extends GameHarness {

    @BeforeClass
    public static void bought() throws Exception {
        startToMenu();
        buyClassic();
    }

    @Before
    public void playing() throws Exception {
        // ScoreUploadScreen.state is static and outlives each test, so it is cleared before the
        // stage is started again from state 2.
        ScoreUploadScreen.state = 0;
        changeState(2);
        startClassic();
        clearField();
    }

    @Test
    public void job8BombBreaksABlockAndKillsAnEnemyForPoints() throws Exception {
        // A kind 0 block two tiles below the start and a kind 4 enemy two tiles to its left, both
        // in line with the bomb dropped at (3, 3).
        Actor block = spawn(0, 3, 5);
        Actor enemy = spawn(4, 1, 3);
        scene().freezeTimer = 300; // enemies stand still
        press(FIRE);
        // Kind 28 is the placed bomb. The player then walks to (5, 4), which is on neither the
        // bomb's row nor its column.
        assertNotNull(find(28));
        walk(RIGHT, 5, 3);
        walk(DOWN, 5, 4);
        await("explosion", () -> !block.active && !enemy.active);
        // The 100 points are the total for the block and the enemy; bombCount back at 0 shows the
        // bomb is spent.
        assertEquals(100, scene().score);
        assertEquals(0, scene().bombCount);
        assertTrue("the player got away", scene().player.state[12] != 2);
    }

    @Test
    public void fireStopsAtTheFirstBlockAndAtStones() throws Exception {
        // The bomb goes down at (4, 3). The near block at (5, 3) is hit, the far block at (6, 3)
        // sits behind it, and the block at (4, 5) sits behind the stone at (4, 4), since both
        // coordinates are even.
        scene().player.state[4] = 90; // tile (4, 3)
        Actor near = spawn(0, 5, 3);
        Actor far = spawn(0, 6, 3);
        Actor shielded = spawn(0, 4, 5);
        press(FIRE);
        walk(LEFT, 3, 3);
        walk(UP, 3, 2);
        await("explosion", () -> !near.active);
        // Ten more frames let the fire finish before the far and shielded blocks are checked.
        frames(10);
        assertTrue(far.active);
        assertTrue(shielded.active);
    }

    @Test
    public void fireAtTheFieldsTopAndLeftEdgesStaysOnTheField() throws Exception {
        // regionX and regionY are the field's first column and row. One bomb sits on the top row
        // and one on the left column, so one arm of each blast points off the field.
        int left = (Integer) get(scene(), "regionX"), top = (Integer) get(scene(), "regionY");
        scene().freezeTimer = 300;
        Actor atTop = spawn(28, left + 6, top);
        Actor atLeft = spawn(28, left, top + 6);
        boolean[] outside = { false };
        // On every poll, the check scans all actors and latches any active one with a negative x
        // or y into outside[0].
        await("the fire burns out", () -> {
            for (Actor a : actors()) {
                outside[0] |= a.active && (a.state[4] < 0 || a.state[5] < 0);
            }
            // Finished once both bombs are gone and no kind 16 actor, which the other tests here
            // treat as the blast, is left.
            return !atTop.active && !atLeft.active && find(16) == null;
        });
        assertFalse("fire outside the field", outside[0]);
        frames(5);
    }

    @Test
    public void mapsReadFromASlowStreamAndSetTheirOriginInBounds() throws Exception {
        // trickled hands over the bytes a few at a time, so the map must still come out whole. The
        // header describes 3x2 tiles, and tile 5, the last one, holds 1.
        TileMap small = new TileMap(scene(), trickled(new byte[] { 0, 3, 2, 0, 1, 0, 1, 0, 1 })); // 3x2 tiles
        assertEquals(1, small.tiles[5]);
        TileMap map = (TileMap) get(scene(), "map");
        // setOrigin runs on the game thread. On the 19-row map, row 5 is limited to 2, the last
        // full screenful, while column 1 is kept as asked.
        onGameThread(() -> {
            small.setOrigin(0, 0);
            map.setOrigin(1, 5);
        });
        assertEquals(1, map.originCol);
        assertEquals("the last screenful of the 19 rows", 2, map.originRow);
    }

    @Test
    public void stonesAndBlocksStopThePlayer() throws Exception {
        // A block at (4, 3) stops the move right, so x stays 70. From (2, 3), the stone at (2, 2)
        // stops the move up, so y stays 70.
        spawn(1, 4, 3);
        hold(RIGHT, 8);
        assertEquals(70, scene().player.state[4]);
        scene().player.state[4] = 50; // tile (2, 3), under a stone
        hold(UP, 8);
        assertEquals(70, scene().player.state[5]);
    }

    @Test
    public void enemySixEatsTheBombInItsWay() throws Exception {
        Actor left = spawn(28, 5, 3);
        Actor right = spawn(28, 7, 3);
        // The kind 6 enemy stands between the two bombs, with stones above and below. The test
        // expects a bomb to vanish while the enemy stays active and no kind 16 blast appears.
        Actor eater = spawn(6, 6, 3); // stones above and below
        await("a bomb eaten", () -> !left.active || !right.active);
        assertTrue(eater.active);
        assertEquals("no blast", null, find(16));
    }

    @Test
    public void itemsShowTheirDialogAndTakeEffect() throws Exception {
        // A kind 20 item one tile right of the start. Walking into it opens the dialog (state 15)
        // with operandsTable[3] at 3, and FIRE returns to play.
        spawn(20, 4, 3);
        hold(RIGHT, 4);
        await("dialog", () -> state() == 15);
        assertEquals(3, ScriptRunner.operandsTable[3]);
        press(FIRE);
        await("play", () -> state() == 16);
    }

    @Test
    public void doorOpensOnceEnemiesAndKeyAreGoneAndClearsTheStage() throws Exception {
        // The door (kind 2) stays at state[12] 0 while the enemy at (1, 1) lives, even after the
        // key (kind 18) at (5, 3) is walked over. Switching the enemy off by hand lets the door
        // open. Walking in leads to state 21 and then the level score screen, and save byte 1
        // counts one level cleared.
        Actor door = spawn(2, 7, 3);
        spawn(18, 5, 3);
        Actor enemy = spawn(4, 1, 1);
        scene().freezeTimer = 300;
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
        // Holds the previous level's enemy count, so each level must have at least as many enemies
        // as the one before it.
        int enemies = 0;
        for (int level = 0; level < 10; level++) {
            set(scene(), "levelIndex", level);
            changeState(17);
            await("level " + level, () -> BombGame.introFrame > 1);
            TileMap map = (TileMap) get(scene(), "map");
            assertTrue(map.columns >= 13 && map.rows >= 17);
            // Passes only when x + y is 140, as at the start 70, 70.
            assertEquals(70, scene().player.state[4] + scene().player.state[5] - 70);
            assertNotNull(find(2));
            assertNotNull(find(18));
            int count = 0;
            for (Actor a : actors()) {
                if (a.active && Actor.kindCode[a.kind] == 'e') {
                    count++;
                }
                // No active kind 0 or 1 actor may lie within 20 pixels (x and y distances added)
                // of the start, that is, on the start tile or a tile next to it.
                assertFalse("start kept free", a.active && a.kind < 2
                        && Math.abs(a.state[4] - 70) + Math.abs(a.state[5] - 70) <= 20);
            }
            assertTrue(count >= enemies);
            enemies = count;
        }
    }

    @Test
    public void timeRunningOutKills() throws Exception {
        set(scene(), "timeLeft", 3);
        // With timeLeft at 3 the clock runs out, the player dies (state 22), and the same level
        // restarts with one life fewer, 2 to 1.
        await("death", () -> state() == 22);
        await("stage again", () -> state() == 16);
        assertEquals(1, get(scene(), "lives"));
        assertEquals(0, get(scene(), "levelIndex"));
    }

    @Test
    public void job9InGameMenuResumesOrLeaves() throws Exception {
        // The left soft key opens the in-game menu (state 20). FIRE on its first entry resumes
        // play; FIRE after two DOWNs goes to the main menu.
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
        // pauseApp puts the game in state 6. timeLeft unchanged over five frames shows the clock
        // stops. The left soft key resumes and the right soft key leaves.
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
        // Word 132 counts games over; it must rise by exactly one.
        int overs = GameCanvas.readSaveWord(132, 0);
        for (int lives = 1; lives >= 0; lives--) {
            // A kind 16 actor on the player's tile kills them: lives go 2 to 1 to 0, and the third
            // death, with no life left, gives game over (state 19).
            spawn(16, 3, 3);
            await("death", () -> state() == 22);
            await("stage again", () -> state() == 16);
            assertEquals(lives, get(scene(), "lives"));
            clearField();
        }
        spawn(16, 3, 3);
        await("game over", () -> state() == 19);
        assertEquals(overs + 1, GameCanvas.readSaveWord(132, 0));
        press(RIGHT_SOFT);
        await("main menu", () -> state() == 2);
    }
}
