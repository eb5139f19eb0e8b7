import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Doors between levels and regions, and the hint arrow toward the next open task. */
public class DoorsTest extends GameTest {

    /**
     * Canvas.RIGHT, the MIDP game action.
     */
    static final int RIGHT = 5;
    /**
     * Compared with pixels masked to 24 bits, so there is no alpha byte.
     */
    static final int ARROW = 0xf0c828;

    @Test
    public void aDoorLoadsItsTargetAtItsSpawnPointSavesAndContinueResumesThere() throws Exception {
        game = Emulator.continueSaved(3, 1200, 176, 1540, 2, 1, 1, 24, 7);
        game.walk(RIGHT, 1270);
        // The level index stays 3; only the y of 80 tells the new region from the start.
        Emulator.await("region 6 of level 3", () -> game.num("levelIndex") == 3 && game.player()[1] == 80);
        game.awaitPlay();
        assertArrayEquals(new int[] {1400, 80}, game.player());
        byte[] save = game.record("r");
        assertEquals(3, save[0]);
        // x and y are two bytes each, high byte first: 1400 is stored as 5 and 120.
        assertEquals(1400, (save[1] & 0xff) << 8 | save[2] & 0xff);
        assertEquals(80, (save[3] & 0xff) << 8 | save[4] & 0xff);

        // restart keeps the home folder, so Continue reads the save just checked.
        game = game.restart().toMenu().continueGame();
        assertEquals(3, game.num("levelIndex"));
        assertArrayEquals(new int[] {1400, 80}, game.player());
    }

    /** Whether the hint arrow shows at the right edge of the view within a few blinks. */
    private boolean arrowShowsEast() throws Exception {
        // 40 looks, 50 ms apart, make two seconds, so a blinking arrow is caught while lit.
        for (int i = 0; i < 40; i++) {
            if (game.pixel(153, 71) == ARROW) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theHintPointsToTheDoorOnTheWayToTheNextOpenTaskUnlessHintsAreOff() throws Exception {
        // level 0 done: the next open task is row 24's on level 1, so the arrow points east to the door
        game = Emulator.continueSaved(0, 216, 848, 1540, 2, 1, 1, 3, 4);
        Emulator.await("a hint", () -> game.num("hintDirection") != -1);
        // hintDirection 2 is east; -1 means no hint.
        assertEquals("east", 2, game.num("hintDirection"));
        assertTrue("the arrow shows", arrowShowsEast());

        game.stop();
        // Built by hand instead of with continueSaved, so that record "b" goes in before the menu
        // starts.
        game = Emulator.start();
        game.awaitState(-2);
        // Record "b" holding 0, 1 turns hints off.
        game.addRecord("b", new byte[] {0, 1});
        game.save(0, 216, 848, 1540, 2, 1, 1, 3, 4);
        game.toMenu().continueGame();
        Emulator.await("a hint", () -> game.num("hintDirection") != -1);
        assertFalse("hints off: no arrow", arrowShowsEast());
    }
}
