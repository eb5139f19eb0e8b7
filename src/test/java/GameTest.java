import org.junit.After;

/** A test that plays the game in the emulator; the game is stopped after each test. */
abstract class GameTest {

    Emulator game;

    @After
    public void stopGame() throws Exception {
        // Only the game in this field is stopped; a test that starts another stops the earlier one
        // itself.
        if (game != null) {
            game.stop();
        }
    }
}
