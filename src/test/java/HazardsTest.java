/*
 * Continues saved games next to level 1's fence, level 2's cable and level 3's first lever, and on
 * level 5. It checks that each hazard depends on which rows are done, and that the lever bits in
 * the inventory decide which dock lane is open. Each case stops one game before starting the next
 * with other rows done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's fence, level 2's live cable, level 3's levers and the dock gates they set on level 5. */
public class HazardsTest extends GameTest {

    /**
     * Canvas game action codes, as keyOf takes them.
     */
    static final int UP = 1, RIGHT = 5, FIRE = 8;

    @Test
    public void theFenceKillsUntilRow24() throws Exception {
        game = Emulator.continueSaved(1, 1740, 264, 1540, 2, 1, 1);
        // Without row 24, the walk toward x 1830 ends with health at 0.
        game.walk(RIGHT, 1830);
        Emulator.await("death at the fence", () -> game.num("health") == 0);

        game.stop();
        game = Emulator.continueSaved(1, 1740, 264, 1540, 2, 1, 1, 24);
        int[] at = game.walk(RIGHT, 1830);
        assertTrue("past the fence at x " + at[0], at[0] > 1800);
        assertTrue(game.num("health") > 0);
    }

    @Test
    public void theCableKillsWhileRow7IsDoneAndRow22IsNot() throws Exception {
        game = Emulator.continueSaved(2, 1560, 344, 1540, 2, 1, 1, 24, 7);
        game.walk(RIGHT, 1640);
        game.walk(UP, 300);
        Emulator.await("death at the cable", () -> game.num("health") == 0);

        game.stop();
        game = Emulator.continueSaved(2, 1560, 344, 1540, 2, 1, 1, 24, 7, 22);
        game.walk(RIGHT, 1640);
        int[] at = game.walk(UP, 300);
        assertTrue("at the cable, y " + at[1], at[1] < 328);
        // The wait gives the cable time to kill, so health above 0 afterward means it did not.
        Thread.sleep(300);
        assertTrue(game.num("health") > 0);
    }

    @Test
    public void leversSwitchOnlyAfterRow27AndSetTheDockGates() throws Exception {
        game = Emulator.continueSaved(3, 56, 360, 1540, 2, 1, 1, 24, 7);
        game.key(game.keyOf(FIRE));
        Thread.sleep(300);
        // 1540 sets bits 2, 9 and 10. Without row 27, Fire leaves the bits as they are.
        assertEquals("no power: lever 0 stays on", 1540, game.num("inventoryBits"));

        game.stop();
        game = Emulator.continueSaved(3, 56, 360, 1540, 2, 1, 1, 24, 7, 27);
        game.key(game.keyOf(FIRE));
        // With row 27, Fire clears 512: 1540 becomes 1028, so bit 9 is lever 0.
        Emulator.await("lever 0 off", () -> game.num("inventoryBits") == 1028);

        // on level 5 the three gates stand in the upper lane (rows 10-13) or the lower (14-17)
        game.stop();
        // 4 | 7 << 9 sets bit 2 and bits 9-11, which puts all three levers on.
        game = Emulator.continueSaved(5, 96, 112, 4 | 7 << 9, 2, 1, 1, 24, 7, 27, 15);
        short[] tiles = (short[]) game.world("tileMap");
        for (int gate = 0; gate < 3; gate++) {
            // The map is 256 tiles wide. Gate g stands at column 150 + 4g, rows 11 and 15 sample
            // the two lanes, and tile 1 is open.
            assertEquals("all levers on: the upper lane is open", 1, tiles[150 + gate * 4 + 11 * 256]);
            assertNotEquals("and the lower one shut", 1, tiles[150 + gate * 4 + 15 * 256]);
        }
        game.stop();
        game = Emulator.continueSaved(5, 96, 112, 1540, 2, 1, 1, 24, 7, 27, 15);
        tiles = (short[]) game.world("tileMap");
        assertNotEquals("levers as at the start: gate 0 shuts the upper lane", 1, tiles[150 + 11 * 256]);
        assertNotEquals("and gate 1 the lower", 1, tiles[154 + 15 * 256]);
    }
}
