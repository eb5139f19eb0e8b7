/*
 * Starts new games from the main menu and drives level 0 with arrow and digit keys, reading the
 * game's static fields after each step. It checks the starting state and first save, walls, shots
 * and weapon keys, task dialogs with the items and points they give, and the egg, crate and health
 * pack. Tasks are reached from y 850 by walking up into them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game on level 0: moving, firing and weapons, its tasks, the egg, the ammo crate and the health pack. */
public class LevelZeroTest extends GameTest {

    /**
     * Canvas game actions, passed through keyOf to get the device key code.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
    /**
     * Raw key codes of the digits 1, 3, 7 and 9.
     */
    static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

    private int inventory() throws Exception {
        return game.num("inventoryBits");
    }

    /** Advances the open dialog by one page. */
    private void next() throws Exception {
        game.key(game.keyOf(RIGHT));
    }

    /** Walks up to a task from below and reads its dialog. */
    private void talk(int x, int pages) throws Exception {
        // From y 850, the walk up toward 790 runs into the task, which opens its dialog.
        game.walkTo(x, 850);
        game.walk(UP, 790);
        game.readDialog(pages);
    }

    /** Walks to the first task, reads its three pages and gets the shotgun. */
    private void getShotgun() throws Exception {
        talk(162, 3);
    }

    @Test
    public void newGameStartsOnLevelZeroAndIsSaved() throws Exception {
        game = Emulator.startInMenu();
        game.pick(0);
        Emulator.await("the story page", () -> game.rows().length == 8);
        assertEquals("Mission: ", game.rows()[0]);
        game.command("cmdOk");
        Emulator.await("cutscene 0", () -> game.canvas("layerImages") != null);
        long start = System.currentTimeMillis();
        game.command("cmdSkip");
        game.awaitPlay();
        // Skip must end the cutscene inside five seconds, so play cannot have started only because
        // the cutscene ran out.
        assertTrue("Skip ends the 13-second cutscene early", System.currentTimeMillis() - start < 5000);
        assertEquals(0, game.num("levelIndex"));
        assertEquals(40, game.num("health"));
        assertEquals(2, game.num("selectedWeapon"));
        assertArrayEquals(new int[] {200, 20}, (int[]) game.get("ammo"));
        assertArrayEquals(new int[] {216, 848}, game.player());
        byte[] save = game.record("r");
        assertEquals("saved on level 0", 0, save[0]);
        // x and y are stored big-endian in bytes 1-2 and 3-4, so 216 reads back from 0x00 and
        // 0xD8.
        assertEquals("at the spawn point", 216, (save[1] & 0xff) << 8 | save[2] & 0xff);
        assertEquals(848, (save[3] & 0xff) << 8 | save[4] & 0xff);
    }

    @Test
    public void arrowsMoveThePlayerWallsStopItAndTheViewFollows() throws Exception {
        game = Emulator.startInMenu().newGame();
        int view = ((Number) game.world("offsetX")).intValue();
        int[] at = game.walk(RIGHT, 300);
        assertTrue("moved right", at[0] >= 298);
        assertEquals("no vertical drift", 848, at[1]);
        assertTrue("the view followed", ((Number) game.world("offsetX")).intValue() > view + 60);
        at = game.walk(UP, 600);
        assertTrue("the wall above the room (y 752) stopped the player at " + at[1], at[1] >= 752 && at[1] < 770);
        // A second check after a pause shows the player does not creep on into the wall.
        Thread.sleep(300);
        assertEquals("still stopped", at[1], game.player()[1]);
    }

    @Test
    public void shotsFlyAndStopAtWallsAndWeaponsSwitch() throws Exception {
        game = Emulator.startInMenu().newGame();
        game.walk(UP, 830);
        game.key(game.keyOf(FIRE));
        Emulator.await("a shot", () -> ((Number) game.get("projectileCount")).intValue() > 0);
        int[][] shots = (int[][]) game.get("projectiles");
        int lowest = Integer.MAX_VALUE;
        // Polls until every shot is gone, keeping the smallest y of any active shot (type 1). Shot
        // positions are held in 1/256 pixels, hence the shift by 8.
        while (((Number) game.get("projectileCount")).intValue() > 0) {
            for (int[] shot : shots) {
                if (shot[0] == 1) {
                    lowest = Math.min(lowest, shot[3] >> 8);
                }
            }
            Thread.sleep(10);
        }
        assertTrue("the shot flew up to the wall and stopped there, at " + lowest, lowest < 800 && lowest >= 736);

        getShotgun();
        assertEquals(3, game.num("selectedWeapon"));
        game.key(game.keyOf(FIRE));
        Emulator.await("a shotgun shot", () -> ((int[]) game.get("ammo"))[0] < 200);
        int left = ((int[]) game.get("ammo"))[0];
        assertEquals("the soft-key bar shows the ammo", left, game.canvasNum("shownAmmo"));

        // With the pistol (2) and shotgun (3) owned, key 3 from 3 wraps to 2, and key 1 from 2
        // wraps back to 3.
        game.key(KEY_3);
        assertEquals("key 3: the next owned weapon", 2, game.num("selectedWeapon"));
        game.key(KEY_1);
        assertEquals("key 1: the one before", 3, game.num("selectedWeapon"));

        ((int[]) game.get("ammo"))[0] = 0;
        game.key(game.keyOf(FIRE));
        assertEquals("an empty shotgun falls back to the pistol", 2, game.num("selectedWeapon"));
    }

    @Test
    public void tasksTalkGiveAndReplayTheirLastLine() throws Exception {
        game = Emulator.startInMenu().newGame();
        int score = game.num("score");
        game.walkTo(162, 850);
        game.walk(UP, 790);
        game.awaitDialog();
        assertTrue("the dialog holds the keys", (Boolean) game.canvas("dialogMode"));
        // Next, back, next, next: page 2, page 1, page 2, page 3, so the dialog is still open on
        // its last page.
        next();
        game.key(game.keyOf(LEFT));
        next();
        next();
        Thread.sleep(300);
        assertNotNull("back went one page back, so the third page still shows", game.get("dialogScript"));
        game.readDialog(1);
        assertTrue("the shotgun is given", (inventory() & 1 << 3) != 0);
        assertEquals(3, game.num("selectedWeapon"));
        assertEquals("You got: Shotgun", new String((byte[]) game.get("messageText"), "ISO-8859-1"));
        assertEquals(score + 50, game.num("score"));

        // Stepping down and back up into the same task replays only its last page.
        game.walk(DOWN, 840);
        game.walk(UP, 790);
        game.readDialog(1);
        assertEquals("a replay gives no points", score + 50, game.num("score"));

        game.walkTo(216, 900);
        game.walk(DOWN, 944);
        Thread.sleep(300);
        // Walking into the task below opens no dialog; the Fire press that follows is what opens
        // it.
        assertNull("the weapon task waits for the shotgun", game.get("dialogScript"));
        game.key(game.keyOf(FIRE));
        game.readDialog(2);
        // Masking bits 3 and 4 gives 16 only when the shotgun bit is cleared and the rifle bit is
        // set.
        assertEquals("it took the shotgun and gave the rifle", 1 << 4, inventory() & (1 << 3 | 1 << 4));
        assertEquals(4, game.num("selectedWeapon"));
    }

    @Test
    public void theEggScoresAndTheCrateGivesAmmo() throws Exception {
        game = Emulator.startInMenu().newGame();
        int score = game.num("score");
        game.walkTo(112, 850);
        game.walk(DOWN, 896);
        game.readDialog(1);
        // The egg adds 100 points and counts toward a total of 20.
        assertEquals(score + 100, game.num("score"));
        assertEquals("Eggs: 1/20", new String((byte[]) game.get("messageText"), "ISO-8859-1"));
        game.walkTo(320, 896);
        game.walk(DOWN, 912);
        // The crate raises the second count from 20 to 40 and the first from 200 to 400.
        Emulator.await("the crate", () -> ((int[]) game.get("ammo"))[1] == 40);
        assertEquals(400, ((int[]) game.get("ammo"))[0]);
    }

    @Test
    public void keyNinePicksTheStrongestWeaponAndKeySevenUsesTheHealthPack() throws Exception {
        game = Emulator.startInMenu().newGame();
        getShotgun();
        game.walk(DOWN, 850);
        talk(288, 1);
        assertTrue("the health pack is given", (inventory() & 1 << 8) != 0);
        // Items share the selection index with weapons; the health pack is 8.
        assertEquals("keys 1 and 3 also select items", 8, cycleTo(8));
        game.key(KEY_9);
        assertEquals("key 9: the strongest weapon with ammo", 3, game.num("selectedWeapon"));

        // Health is set below the full 40 so the pack's refill shows.
        game.set("health", 20);
        game.key(KEY_7);
        assertEquals(40, game.num("health"));
        assertEquals("used up", 0, inventory() & 1 << 8);
    }

    private int cycleTo(int item) throws Exception {
        // Gives up after nine key-1 presses, so a missing item fails the assert instead of looping
        // forever.
        for (int i = 0; i < 9 && game.num("selectedWeapon") != item; i++) {
            game.key(KEY_1);
        }
        return game.num("selectedWeapon");
    }
}
