/*
 * Checks level 4's turrets through the byte rows in the game's turrets array, starting from saved
 * games with the rifle. A saved game without task 15 leaves the first turret asleep. With task 15
 * it wakes, fires and can be shot down, and the defeat survives a save, a restart and a return to
 * level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 4's turrets: asleep until row 15's task, then they wake near the player, fire, and can be destroyed for good. */
public class TurretsTest extends GameTest {

    /**
     * 1540 lacks bit 4, so the OR adds 16 and gives 1556.
     */
    static final int RIFLE = 1540 | 1 << 4;

    /**
     * In a turret's row, byte 2 rises above 0 when it wakes and byte 3 falls to 0 or below when it
     * is destroyed.
     */
    private byte[] firstTurret() throws Exception {
        return ((byte[][]) game.get("turrets"))[0];
    }

    @Test
    public void turretsSleepUntilRow15() throws Exception {
        game = Emulator.continueSaved(4, 154, 260, RIFLE, 4, 1, 1, 24, 7, 27);
        // After a second and a half, the turret must still be asleep and the player unhurt.
        Thread.sleep(1500);
        assertEquals("asleep though the player is near", 0, firstTurret()[2]);
        assertEquals(40, game.num("health"));
    }

    @Test
    public void aWokenTurretFiresTakesHitsAndStaysDestroyedAfterASaveAndContinue() throws Exception {
        game = Emulator.continueSaved(4, 154, 260, RIFLE, 4, 1, 1, 24, 7, 27, 15);
        Emulator.await("the turret wakes", () -> firstTurret()[2] > 0);
        Emulator.await("its bolts hit", () -> game.num("health") < 40);
        // The turret can be hit while byte 2 lies between 1 and 39.
        Emulator.await("the turret to open", () -> firstTurret()[2] >= 1 && firstTurret()[2] < 40);
        game.key(game.keyOf(8));
        Emulator.await("the rifle destroys it", () -> firstTurret()[3] <= 0);
        // Bit 0 of level 4's defeated flags records the first turret.
        assertEquals(1, ((byte[]) game.get("defeatedFlags"))[4] & 1);

        // Leaving for level 2 saves, so the restart can continue and walk back into level 4.
        game.walkTo(52, 240);
        Emulator.await("level 2", () -> game.num("levelIndex") == 2);
        game.awaitPlay();
        game = game.restart().toMenu().continueGame();
        game.walk(6, 450);
        Emulator.await("level 4", () -> game.num("levelIndex") == 4);
        game.awaitPlay();
        assertEquals("still destroyed", 0, firstTurret()[3]);
        assertTrue("the others stand", ((byte[][]) game.get("turrets"))[1][3] > 0);
    }
}
