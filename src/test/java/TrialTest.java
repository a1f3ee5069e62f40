/*
 * Runs the trial from menu entry 9: after the prompt and the intro board, play starts on level
 * index 3 with no spare life. The test removes actors on the game thread, places the player one
 * tile above the opened door and walks in. The game then returns to the menu with save byte 33
 * marking the trial as used.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 7: the one trial game.
public class TrialTest extends GameHarness {

    @Test
    public void job7TrialPlaysLevelFourWithNoSpareLifeThenReturnsToTheMenu() throws Exception {
        startToMenu();
        choose(9);
        await("trial prompt", () -> state() == 1);
        press(FIRE);
        await("intro board", () -> state() == 10);
        await("play", () -> state() == 16);
        GameScene scene = scene();
        assertEquals(3, get(scene, "levelIndex"));
        assertEquals(0, get(scene, "lives"));

        // enemies and key gone, the door's block broken: the door opens and the player walks in
        Actor[] cells = actors();
        onGameThread(() -> {
            for (Actor a : cells) {
                // Keeps an actor active only if it is not an enemy, the key (18) or a block (0);
                // the &= never turns on an actor that is already off.
                a.active &= Actor.kindCode[a.kind] != 'e' && a.kind != 18 && a.kind != 0;
            }
        });
        Actor door = find(2);
        await("door open", () -> door.state[12] == 1);
        onGameThread(() -> {
            scene.player.state[4] = door.state[4];
            scene.player.state[5] = door.state[5] - 20;
        });
        holdUntil(DOWN, "into the door", () -> state() == 21);
        await("menu", () -> state() == 2);
        assertEquals("the trial is used", 1, GameCanvas.readSaveByte(33));
    }
}
