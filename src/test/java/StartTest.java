import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The first screen: the sound question, answered with the Yes or No soft key. */
public class StartTest {

    private Emulator game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void yesTurnsSoundOnAndGoesOnToLoading() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        assertEquals("Yes and No", 4, game.canvasNum("mode"));
        game.command("cmdYes");
        awaitAnswer();
        assertEquals("sound on", 0, game.num("camY"));
    }

    @Test
    public void noTurnsSoundOff() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        game.command("cmdNo");
        awaitAnswer();
        assertEquals("sound off", 1, game.num("camY"));
    }

    /** The answer leaves the question for the loading screen, whose bar starts to fill. */
    private void awaitAnswer() throws Exception {
        Emulator.await("the loading screen", () -> game.num("state") != -2 && game.canvasNum("loadProgress") > 0);
    }
}
