/*
 * Plays levels 1-5 from saved games and checks dinos against the live actor table, which the game
 * thread updates while the tests poll it. The tests cover where dinos spawn, how they chase, bite
 * and die, which kind comes before and after row 24, and a zone they must not enter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dinos on levels 1-5: where they come from, what they do, which kinds, and the zones they keep out of. */
public class DinosTest extends GameTest {

    /** The first live dino: kind, x, y (null while there is none). */
    private int[] dino() throws Exception {
        for (int[] actor : (int[][]) game.get("actors")) {
            if (actor[8] > 0) {
                return new int[] {actor[0], actor[1], actor[2]};
            }
        }
        return null;
    }

    /** Continues on level 1 at difficulty 2 (fast spawns, 2 points a small dino) with these rows done. */
    private void level1(int x, int y, int... done) throws Exception {
        game = Emulator.start();
        game.awaitState(-2);
        // Both records go in at state -2, before toMenu, so the game reads them when Continue
        // loads the save.
        game.addRecord("d", new byte[] {2});
        game.save(1, x, y, 1540, 2, 1, done);
        game.toMenu().continueGame();
    }

    @Test
    public void dinosComeFromOutsideTheViewChaseBiteAndDieForPoints() throws Exception {
        level1(800, 264, 1);
        int[] first = Emulator.await("a dino", this::dino);
        int viewX = ((Number) game.world("offsetX")).intValue();
        int viewY = ((Number) game.world("offsetY")).intValue();
        // The view spans 176 by 160 pixels from its offset, so a dino first seen outside that box
        // spawned off screen.
        assertTrue("it came in from outside the view",
                first[1] < viewX || first[1] > viewX + 176 || first[2] < viewY || first[2] > viewY + 160);
        assertEquals("a small kind before row 24", 3, first[0]);
        Emulator.await("it comes close", () -> {
            int[] d = dino();
            return d != null && Math.abs(d[1] - 800) < 24 && Math.abs(d[2] - 264) < 24;
        });
        // The save sets health to 40, so any drop below 40 is a bite.
        Emulator.await("a bite", () -> game.num("health") < 40);
        int score = game.num("score");
        // Fire stays held until the score rises, so shots keep coming however long the kill takes.
        game.keyDown(game.keyOf(8));
        Emulator.await("the dino dies for its points", () -> game.num("score") > score);
        game.keyUp(game.keyOf(8));
        assertEquals("difficulty 2: two points", score + 2, game.num("score"));
    }

    @Test
    public void largeDinosComeOnlyAfterRow24() throws Exception {
        level1(800, 264, 1, 15);
        for (int i = 0; i < 3; i++) {
            int[] dino = Emulator.await("a dino", this::dino);
            assertEquals("before row 24 only the small kind comes", 3, dino[0]);
            ((int[][]) game.get("actors"))[0][8] = 0;
            Thread.sleep(100);
        }
        // level1 replaces the game field and the @After hook stops only the last game, so this one
        // is stopped here.
        game.stop();
        level1(800, 264, 1, 15, 24);
        assertEquals("with rows 24 and 15 done the first dino is large", 1, Emulator.await("a dino", this::dino)[0]);
    }

    @Test
    public void aZoneKeepsDinosOut() throws Exception {
        // level 1's zone covers tiles 4-29 across: x below 240
        level1(216, 264, 1);
        // Starts at the maximum so that, if no dino ever comes, the check after the loop fails.
        int closest = Integer.MAX_VALUE;
        long end = System.currentTimeMillis() + 12000;
        // The player stands at x 216, inside the zone. For 12 seconds every live dino must stay at
        // x 240 or more, and one must come within 40 pixels of that edge.
        while (System.currentTimeMillis() < end) {
            for (int[] actor : (int[][]) game.get("actors")) {
                if (actor[8] > 0) {
                    assertTrue("a dino at x " + actor[1] + " is in the zone", actor[1] >= 240);
                    closest = Math.min(closest, actor[1]);
                }
            }
            Thread.sleep(20);
        }
        assertTrue("a dino came up to the zone's edge, to x " + closest, closest < 280);
    }
}
