/*
 * Drives the options screen in the emulator and checks each row's text, its value in the game and
 * the record that stores it. Rows change through cmdSelect and the selection moves with the key
 * mapped to 6. Restarting the emulator and returning to the menu checks that the stored values are
 * read back. A seeded score table shows that resetting writes the default table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The options screen of the main menu: difficulty, sound, hints and resetting the scores. */
public class OptionsTest extends GameTest {

    /**
     * Row 1 of the main menu leads to state 2, the options screen.
     */
    private void openOptions() throws Exception {
        game.pick(1);
        game.awaitState(2);
    }

    /** Selects an options row and waits until it shows the given text. */
    private void toggle(final int row, final String shows) throws Exception {
        // Selecting a row leaves the state unchanged, so the wait polls the row's text instead.
        game.command("cmdSelect");
        Emulator.await(shows, () -> shows.equals(game.rows()[row]));
    }

    @Test
    public void difficultyCyclesIsStoredAndReadBackAtTheNextStart() throws Exception {
        game = Emulator.startInMenu();
        openOptions();
        // With no stored choice, the difficulty starts at Easy.
        assertEquals("Difficulty: Easy", game.rows()[0]);
        // Four selects cycle Easy, Normal, Hard, Easy and end on Normal.
        toggle(0, "Difficulty: Normal");
        toggle(0, "Difficulty: Hard");
        toggle(0, "Difficulty: Easy");
        toggle(0, "Difficulty: Normal");
        // Record d holds one byte, and Normal is stored as 1.
        assertArrayEquals(new byte[] {1}, game.record("d"));

        game = game.restart().toMenu();
        assertEquals(1, game.num("difficulty"));
        openOptions();
        assertEquals("Difficulty: Normal", game.rows()[0]);
    }

    @Test
    public void soundSwitchesAtOnceAndIsStored() throws Exception {
        game = Emulator.startInMenu();
        openOptions();
        // One press of the key mapped to 6 moves the selection from row 0 to row 1.
        game.key(game.keyOf(6));
        assertEquals("Sound: ON", game.rows()[1]);
        toggle(1, "Sound: OFF");
        assertEquals(1, game.num("soundOff"));
        // Record a mirrors soundOff byte for byte.
        assertArrayEquals(new byte[] {1}, game.record("a"));
        toggle(1, "Sound: ON");
        assertEquals(0, game.num("soundOff"));
        assertArrayEquals(new byte[] {0}, game.record("a"));
    }

    @Test
    public void hintsSwitchAtOnceAreStoredAndReadBackAtTheNextStart() throws Exception {
        game = Emulator.startInMenu();
        openOptions();
        game.key(game.keyOf(6));
        game.key(game.keyOf(6));
        assertEquals("Hints: ON", game.rows()[2]);
        toggle(2, "Hints: OFF");
        assertEquals(1, game.num("hideHints"));
        // Record b holds two bytes. Hints live in the second byte, and the first stays 0 here.
        assertArrayEquals(new byte[] {0, 1}, game.record("b"));

        game = game.restart().toMenu();
        assertEquals(1, game.num("hideHints"));
        openOptions();
        assertEquals("Hints: OFF", game.rows()[2]);
        // After a restart the selection starts again at row 0, so it takes two presses to reach
        // hints.
        game.key(game.keyOf(6));
        game.key(game.keyOf(6));
        toggle(2, "Hints: ON");
        assertEquals(0, game.num("hideHints"));
        assertArrayEquals(new byte[] {0, 0}, game.record("b"));
    }

    @Test
    public void resetScoresAsksAndYesRestoresTheDefaultTable() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        // A score table unlike the default is stored before the menu opens, so the reset's effect
        // can be seen.
        game.addRecord("RMSData", new byte[] {0, 3, 'Z', 'O', 'E', 0, 0, 3, 0, 0, 3, 'Y', 'A', 'N', 0, 0, 2, 0,
            0, 3, 'X', 'I', 'A', 0, 0, 1, 0, 0, 3, 'W', 'E', 'S', 0, 0, 0, 100, 0, 3, 'V', 'A', 'L', 0, 0, 0, 50});
        game.toMenu();
        openOptions();
        game.pick(3);
        game.awaitState(6);
        assertEquals("Reset scores", game.rows()[0]);
        // No goes back to the options with nothing changed, and the selection stays on the reset
        // row.
        game.command("cmdNo");
        game.awaitState(2);
        assertEquals("Difficulty: Easy", game.rows()[0]);
        game.command("cmdSelect");
        game.awaitState(6);
        game.command("cmdYes");
        game.awaitState(4);
        // The table screen has a title, two empty rows, five name and score rows, and a final null
        // row.
        assertArrayEquals(new String[] {"High scores", null, null, "AMO      24500 ", "ABJ      20000 ",
                "MAC      10000 ", "BON      5000  ", "KIT      1000  ", null}, game.rows());
        game = game.restart().toMenu();
        game.pick(3);
        game.awaitState(4);
        assertEquals("the default table was stored", "AMO      24500 ", game.rows()[3]);
    }
}
