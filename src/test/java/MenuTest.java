/*
 * Drives the English main menu and checks its state and shown rows. pick counts rows from wherever
 * the cursor is, and the picks here rely on play at row 0, help at 2, high scores at 3, about at 4
 * and exit at 5. The cursor also comes back to a row when its page closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The main menu in English: its cursor and the screens its rows open. */
public class MenuTest extends GameTest {

    @Test
    public void theCursorStopsAtTheFirstAndLastRows() throws Exception {
        game = Emulator.startInMenu();
        // Seven rows down from play stops at exit, the sixth row, which opens the exit question
        // (state 7).
        game.pick(7);
        game.awaitState(7);
        assertEquals("past the last row the cursor stays on exit", "Exit the game?", game.rows()[0]);
        game.command("cmdNo");
        game.awaitState(0);
        // Seven rows up from exit stops at play, which opens the story page.
        game.pick(-7);
        Emulator.await("the story page", () -> game.rows().length == 8);
        assertEquals("before the first row the cursor stays on play", "Mission: ", game.rows()[0]);
    }

    @Test
    public void helpAndAboutPagesReturnToTheirRow() throws Exception {
        game = Emulator.startInMenu();
        game.pick(2);
        game.awaitState(5);
        assertEquals("Arrows or 2 4 6 8: move", game.rows()[0]);
        game.command("cmdOk");
        game.awaitState(0);
        game.pick(0);
        game.awaitState(5);
        assertEquals("help again: the cursor came back to its row", "Arrows or 2 4 6 8: move", game.rows()[0]);
        game.command("cmdOk");
        game.awaitState(0);

        // From the help row, two rows down is about.
        game.pick(2);
        game.awaitState(5);
        assertEquals("Jurassic", game.rows()[0]);
        game.command("cmdNext");
        Emulator.await("about page 2", () -> "Art and sounds here".equals(game.rows()[0]));
        game.command("cmdNext");
        Emulator.await("about page 3", () -> "Version 1.0".equals(game.rows()[0]));
        game.command("cmdOk");
        game.awaitState(0);
        game.pick(0);
        game.awaitState(5);
        assertEquals("about again", "Jurassic", game.rows()[0]);
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        // Each entry is a UTF name followed by an int. The table shows the stored 500 as 50000,
        // with the name padded to a fixed column.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        String[] names = {"ZOE", "YAN", "XIA", "WES", "VAL"};
        for (int i = 0; i < 5; i++) {
            table.writeUTF(names[i]);
            table.writeInt(500 - i * 100);
        }
        game.addRecord("RMSData", bytes.toByteArray());
        game.toMenu();
        game.pick(3);
        game.awaitState(4);
        assertArrayEquals(new String[] {"High scores", "", "", "ZOE      50000 ", "YAN      40000 ", "XIA      30000 ",
                "WES      20000 ", "VAL      10000 ", ""}, game.rows());
        game.command("cmdOk");
        game.awaitState(0);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        game = Emulator.startInMenu();
        game.pick(5);
        game.awaitState(7);
        game.command("cmdNo");
        game.awaitState(0);
        // After No, the shown rows are the very array held in texts[0] again.
        assertSame("the menu rows", game.get("menuItems"), ((byte[][][]) game.get("texts"))[0]);
        game.pick(0);
        game.awaitState(7);
        game.command("cmdYes");
        // Yes ends the MIDlet, so its game thread must finish within the five-second join.
        Thread thread = (Thread) game.field("gameThread");
        thread.join(5000);
        assertFalse("the game has ended", thread.isAlive());
    }
}
