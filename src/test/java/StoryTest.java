/*
 * Plays story moments from saved games made by Emulator.continueSaved. The sixth argument sets the
 * score: 1 gives Score 100 and 150 gives 15000. Play is driven by walks, dialogs and commands, and
 * the checks read the game's and canvas's fields, rows and records. Deaths at level 1's fence lead
 * to the game-over choices. High scores lead to the name form, whose text field is filled through
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;
import org.junit.Test;

/** Row 7's cutscene, death and retrying, the high-score name entry, and the ending. */
public class StoryTest extends GameTest {

    /**
     * Direction codes for walk; 6 is also the key that moves a menu selection down.
     */
    static final int RIGHT = 5, DOWN = 6;

    @Test
    public void row7sTaskPlaysCutscene1AtTheNextLevelLoadAndOpensTheJungleGate() throws Exception {
        game = Emulator.continueSaved(4, 320, 290, 1540, 2, 1, 1, 24);
        game.walk(DOWN, 330);
        // Reading the task's two dialog pages only queues cutscene 1, and the field holds 1 until
        // the next level loads.
        game.readDialog(2);
        assertEquals(1, game.field("cutscene"));
        game.walkTo(52, 240);
        // Cutscene 1 is recognised by its three layer images.
        Emulator.await("cutscene 1 with the car", () -> {
            Object layers = game.canvas("layerImages");
            return layers != null && Array.getLength(layers) == 3;
        });
        game.command("cmdSkip");
        game.awaitPlay();
        assertEquals(2, game.num("levelIndex"));
        // The map is 256 tiles wide, so this index is column 205 of row 43. A value of 1 is floor.
        assertEquals("the gate's tiles are floor now", 1, ((short[]) game.world("tileMap"))[205 + 43 * 256]);
    }

    /** Walks into level 1's live fence and waits for the game-over screen and its Yes and No. */
    private void dieAtTheFence() throws Exception {
        game.walk(RIGHT, 1830);
        // Game over is state 9 with the canvas in mode 4, which carries Yes and No.
        Emulator.await("the game-over screen", () -> game.num("state") == 9 && game.canvasNum("mode") == 4);
    }

    @Test
    public void deathShowsScoreAndBestOkRetriesAndBackGoesToTheMenu() throws Exception {
        game = Emulator.continueSaved(1, 1740, 264, 1540, 2, 1, 1);
        dieAtTheFence();
        assertArrayEquals(new String[] {"GAME OVER", "", "", "", "", "Score: 100", "Best: 24500", "", "OK: try again"},
                game.rows());
        // Yes, shown as OK, retries with full health of 40 at the saved spawn point.
        game.command("cmdYes");
        game.awaitPlay();
        assertEquals(1, game.num("levelIndex"));
        assertEquals("full health", 40, game.num("health"));
        assertArrayEquals("back at the saved spawn point", new int[] {1740, 264}, game.player());

        dieAtTheFence();
        // No with a score of 100 skips the name form.
        game.command("cmdNo");
        game.awaitState(0);
        assertEquals("a score of 100 is no high score: straight to the menu", "Play", game.rows()[0]);
    }

    /** Types a name into the high-score form and saves it, as the phone's form does. */
    private void enterName(String name) throws Exception {
        Emulator.await("the name form", () -> game.get("activeCommand"));
        Object field = game.get("nameField");
        // The text is set on the form's field through reflection, then its command is fired.
        field.getClass().getMethod("setString", String.class).invoke(field, name);
        game.formCommand(game.get("activeCommand"));
    }

    @Test
    public void aHighScoreAsksForANameAndStoresTheTableInOrder() throws Exception {
        game = Emulator.continueSaved(1, 1740, 264, 1540, 2, 150, 1);
        dieAtTheFence();
        game.command("cmdNo");
        enterName("ZED");
        game.awaitState(4);
        // At 15000, ZED ranks below 20000 and above 10000. The table keeps five rows, so KIT drops
        // out.
        assertArrayEquals(new String[] {"AMO      24500 ", "ABJ      20000 ", "ZED      15000 ", "MAC      10000 ",
            "BON      5000  "}, java.util.Arrays.copyOfRange(game.rows(), 3, 8));
        game = game.restart().toMenu();
        game.pick(3);
        game.awaitState(4);
        assertEquals("stored", "ZED      15000 ", game.rows()[5]);
    }

    @Test
    public void theFinalTaskPlaysTheEndingAsksForANameAndDeletesTheSave() throws Exception {
        game = Emulator.continueSaved(5, 1720, 128, 1540, 2, 300, 1, 24, 7, 27, 15);
        game.walk(RIGHT, 1762);
        game.readDialog(2);
        Emulator.await("cutscene 2", () -> game.canvas("layerImages") != null);
        game.command("cmdSkip");
        // Skipping cutscene 2 leads to state 4, which shows WELL DONE and the final score.
        game.awaitState(4);
        assertEquals("WELL DONE", game.rows()[0]);
        assertEquals("Score: 35000 ", game.rows()[5]);
        // Finishing the game deletes record r.
        assertNull("the saved game is gone", game.record("r"));
        game.command("cmdOk");
        enterName("EVE");
        // At 35000, EVE tops the table and lands in row 3.
        Emulator.await("the table", () -> "EVE      35000 ".equals(game.rows()[3]));
    }
}
