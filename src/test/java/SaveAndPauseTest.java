/*
 * Checks the pause menu during play and saving and continuing from the main menu, waiting on
 * states and rows after each step. Both entries to the pause menu are checked: the pause command
 * and hiding the canvas. The save is written when a level changes, and a restart shows that
 * Continue resumes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu during play, and continuing a saved game from the main menu. */
public class SaveAndPauseTest extends GameTest {

    private void awaitPause() throws Exception {
        // The pause menu is state 3 with the canvas in mode 1, and both conditions are awaited.
        Emulator.await("the pause menu", () -> game.num("state") == 3 && game.canvasNum("mode") == 1);
        assertEquals("Paused", game.rows()[0]);
    }

    @Test
    public void pauseCommandAndHidingOpenThePauseMenuAndEachRowWorks() throws Exception {
        game = Emulator.startInMenu().newGame();
        game.command("cmdPause");
        awaitPause();
        // The first row resumes play.
        game.command("cmdSelect");
        game.awaitPlay();

        // The platform calls hideNotify on a Canvas when it is hidden. Calling it here must also
        // pause.
        game.canvas.getClass().getMethod("hideNotify").invoke(game.canvas);
        awaitPause();
        // Back keeps the pause menu's selection, so the same pick(1) reaches the options, then the
        // help screen, then quitting.
        game.pick(1);
        game.awaitState(2);
        assertEquals("Difficulty: Easy", game.rows()[0]);
        game.command("cmdBack");
        awaitPause();
        game.pick(1);
        game.awaitState(10);
        assertEquals("Arrows or 2 4 6 8: move", game.rows()[0]);
        game.command("cmdBack");
        awaitPause();
        game.pick(1);
        game.awaitState(0);
        assertEquals("quit to the main menu", "Play", game.rows()[0]);
    }

    @Test
    public void continueResumesTheSavedLevelAndNewGameAsksFirst() throws Exception {
        game = Emulator.startInMenu().newGame();
        // These two walks lead through level 0's door, and the level change writes the save.
        game.walk(1, 822);
        game.walk(5, 460);
        Emulator.await("level 1", () -> game.num("levelIndex") == 1);
        game.awaitPlay();
        // The first byte of record r is the saved level index.
        assertEquals("the door saved level 1", 1, game.record("r")[0]);
        game = game.restart().toMenu();
        game.pick(0);
        // Row 0 opens state 1, where a save adds Continue as row 1.
        game.awaitState(1);
        assertEquals("Continue", game.rows()[1]);
        game.pick(1);
        game.awaitPlay();
        assertEquals(1, game.num("levelIndex"));
        assertArrayEquals("at the door's spawn point", new int[] {80, 264}, game.player());

        game.command("cmdPause");
        awaitPause();
        // Row 3 of the pause menu quits to the main menu.
        game.pick(3);
        game.awaitState(0);
        game.pick(0);
        game.awaitState(1);
        game.pick(0);
        // New game with a save present asks first, in state 8.
        game.awaitState(8);
        assertEquals("Overwrite saved game?", game.rows()[0]);
        game.command("cmdNo");
        game.awaitState(1);
        // The selection is still on New game, so selecting again asks again.
        game.command("cmdSelect");
        game.awaitState(8);
        game.command("cmdYes");
        game.storyToLevel0();
        assertEquals(0, game.num("levelIndex"));
        assertEquals("the new game replaced the save", 0, game.record("r")[0]);
    }
}
