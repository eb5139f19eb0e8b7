/*
 * Checks start-up in the emulator. The sound question waits in state -2 with Yes and No. Either
 * answer sets soundOff and starts the loading bar. Loading and the intro end in state 11, the
 * language list. Picking a language loads the main menu texts and command labels in that language.
 * One test reaches the canvas's command sets through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Start-up: the sound question, the loading screen and its intro, and the language list. */
public class StartTest extends GameTest {

    @Test
    public void yesTurnsSoundOnAndGoesOnToLoading() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        // Canvas mode 4 is the one that carries the Yes and No commands.
        assertEquals("Yes and No", 4, game.canvasNum("mode"));
        game.command("cmdYes");
        awaitAnswer();
        assertEquals("sound on", 0, game.num("soundOff"));
    }

    @Test
    public void noTurnsSoundOff() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        game.command("cmdNo");
        awaitAnswer();
        assertEquals("sound off", 1, game.num("soundOff"));
    }

    /** Setting a command set takes off every command the one before it put on. */
    @Test
    public void eachCommandSetLeavesOnlyItsOwnCommands() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        // getCommands is declared two superclasses up and is not public, so it is looked up there
        // and made accessible.
        Method set = game.canvas.getClass().getMethod("setCommandSet", int.class);
        Method commands = game.canvas.getClass().getSuperclass().getSuperclass().getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Each listed set is applied first, then set 4. Only cmdYes and cmdNo, in that order, may
        // remain.
        for (int before : new int[] {0, 1, 2, 5, 6, 7, 8, 9, 10}) {
            set.invoke(game.canvas, before);
            set.invoke(game.canvas, 4);
            assertEquals("after set " + before, Arrays.asList(game.canvas("cmdYes"), game.canvas("cmdNo")),
                    new ArrayList<Object>((Vector<?>) commands.invoke(game.canvas)));
        }
    }

    /** The answer leaves the question for the loading screen, whose bar starts to fill. */
    private void awaitAnswer() throws Exception {
        // Leaving state -2 alone is not enough; the bar must also have started.
        Emulator.await("the loading screen", () -> game.num("state") != -2 && game.canvasNum("loadProgress") > 0);
    }

    @Test
    public void loadingFillsTheBarAndTheIntroEndsOnTheLanguageList() throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        game.command("cmdYes");
        game.awaitState(11);
        // By state 11 the bar has filled all six steps.
        assertEquals("the bar's six steps", 6, game.canvasNum("loadProgress"));
        assertTrue("the intro ran to its last step", game.canvasNum("animStep") > 20);
        assertArrayEquals(new String[] {"English", "deutsch", "Italiano", "Nederlands", "Fran\u00e7ais", "Espa\u00f1ol"},
                game.rows());
    }

    @Test
    public void eachLanguageLoadsItsTextsAndCommandLabels() throws Exception {
        String[] play = {"Play", "Spielen", "Gioca", "Spelen", "Jouer", "Jugar"};
        String[] select = {"Select ", "Auswahl", "Seleziona", "Kiezen", "S\u00e9lect...", "Selecc. "};
        // Each language needs a fresh start. Every run but the last is stopped before the next one
        // begins.
        for (int language = 0; language < 6; language++) {
            game = Emulator.start();
            game.awaitState(-2);
            game.command("cmdYes");
            game.awaitState(11);
            game.pick(language);
            game.awaitState(0);
            assertEquals(language, game.num("language"));
            // The main menu has six rows in every language.
            assertEquals(6, game.rows().length);
            assertEquals(play[language], game.rows()[0]);
            // Labels are compared exactly, trailing spaces included.
            assertEquals(select[language], game.label("cmdSelect"));
            if (language < 5) {
                game.stop();
            }
        }
    }
}
