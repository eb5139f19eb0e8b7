/*
 * Runs a complete top-down action game as one MIDlet. The constructor builds the ScrollMap and
 * GameCanvas, and startApp starts the game thread. run() then loads fonts, sounds, sprite tables
 * and settings, and alternates between runMenu and a per-level frame loop. Each level iteration
 * reloads the map, the level texts and the object data, resets the 16-slot projectile and particle
 * pools and the four actor slots, and then steps turrets, shots, particles, actors, player input,
 * objects and dialogs every 70 ms. These parts share static state: the flags rows are both object
 * records and progress bits, sprites are gathered in queueSlots and drawn sorted once per frame,
 * and collides and heightAt read direction fields that the caller sets first. Settings, high
 * scores and the checkpoint live in RMS, and saveState rewrites the checkpoint each time a level
 * ends with a door.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runs the whole game on its own thread in run(). The shared static state drives the canvas, and
 * `state` tells the canvas which screen to draw. Negative states are loading and start screens,
 * and the menu code sets the positive ones.
 *
 * MIDlet that keeps small settings in RMS stores named "d", "a" and "b", and plays the intro
 * cutscenes on the shared GameCanvas.
 */
public class JurassicApp extends MIDlet implements Runnable, CommandListener {

    /**
     * Screen selector shared with the canvas. run() moves it from -3 to -2 and shows the yes/no
     * commands, then waits for the answer to set -1. It next holds it at -10 in a repaint loop
     * that never changes it, and turns -11 into SELECTLANG before the first menu. From then on
     * runMenu and the level loop set the named constants below.
     */
    public static int state = -3;
    /**
     * Index of the language in use. It picks offsets into /str and into the per-level text files,
     * and it chooses the inline localized strings. Values 0 to 5 match the LANG_ constants, and
     * the SELECTLANG handler assigns the chosen menu row, because that menu lists the languages in
     * the same order. Offsets also exist for the value 6, which has no constant.
     */
    public static int language = 0;
    /**
     * commandAction sets this to 1 after a name has been saved. The next confirm on the HIGHSCORES
     * screen then puts the main menu cursor on row 0 instead of row 3, and clears it back to 0.
     */
    public static byte menuResult = 0;
    /**
     * collides sets this to 1 when a probe touches certain tiles on levels 0 and 1. Only the
     * player's sidestep search reads it: it nudges playerX by one step and clears it.
     */
    public static byte pendingAction = 0;
    /**
     * Three-character name entry. showNameEntry creates it and commandAction reads it when Save is
     * chosen.
     */
    public static TextField nameField;
    /**
     * The Save command of the name form. It is non-null only between showNameEntry and
     * commandAction, and runMenu skips its row drawing while it is set.
     */
    public static Command activeCommand;
    private static int ftick, ticks;
    /**
     * Rows loaded from /d. Element 0 of each row is a state byte: loadData leaves it at 0, the
     * game sets it to 1 and saveState stores it. The remaining bytes describe an object (type,
     * tile position, linked flag indices, dialog pairs), and the level loop reaches these rows
     * through levelObjectIds.
     */
    private static byte[][] flags;
    /**
     * Six rows, one per level. Each lists indices into flags for the objects that belong to that
     * level.
     */
    private static byte[][] levelObjectIds;
    private static byte[] buffer;
    /**
     * Font strips for drawString. fontImage is used for layers other than 0 and fontShadow for
     * layer 0, while fontAccent and cedillaImage each hold the single cedilla glyph for those two
     * layers. drawString draws nothing until all four are loaded.
     */
    public static Image fontImage;
    public static Image fontShadow;
    public static Image barImage;
    public static Image logoImage;
    public static Image pictureImage;
    public static Image fontAccent;
    public static Image cedillaImage;
    public static short projectileCount = 0;
    public static short particleCount = 0;
    /**
     * run() rebuilds these sixteen slots for each level. Besides the fields the trailing comment
     * names, [7] counts frames since spawning and [8] becomes 1 once the shot has been on screen.
     * [0] == 0 marks a free slot.
     */
    private static int[][] projectiles; // { kind, direction, x, y, vx, vy, height, ... }
    /**
     * Ring of free slot indices. It starts as 0 to 15, and every removal writes the freed index
     * back at projectileTail.
     */
    private static byte[] projectileFreeList;
    private static int projectileHead;
    private static int projectileTail;
    /**
     * Sixteen slots of {type, age, x, y}. Type 100 is a muzzle flash whose x and y are in 1/256
     * pixels; every other type uses plain pixels. As with projectiles, type 0 marks a free slot,
     * and its index returns through particleFreeList.
     */
    private static int[][] particles;
    private static byte[] particleFreeList;
    private static int particleHead, particleTail;
    private static final byte[] EXPL_DELAY = {12, 12, 4, 4};
    private static final byte[] EXPL_FRAMEDELAY = {6, 6, 6, 6};
    private static final byte[] EXPL_FRAMES = {10, 16, 1, 2};
    /**
     * Four enemy slots of 14 ints, cleared each level. [0] is the kind, 1 to 4. [1] and [2] are
     * the pixel position and [3] and [4] the velocity in 1/256 pixels. [5] is the direction 0 to 3
     * and [6] the heading 0 to 7. [7] counts hit-flash frames and [8] holds hit points; a slot is
     * live while [8] is above 0. [9] and [10] are turn timers and [11] counts frames spent off
     * screen. [12] is the death countdown and [13] the attack timer, both -1 when idle.
     */
    private static int[][] actors;
    /**
     * Number of live actors of kinds 1 and 2. When it reaches two, the spawner picks kind 3 as the
     * base kind. The off-screen removal and the end of the death countdown decrement it.
     */
    private static int liveSlotCount;
    /**
     * Draw queue of up to 24 entries {sortKey, x, y, sprite, layer, flip}. queueEntity fills it
     * during a frame, and at the end of the frame the entries are sorted so that smaller keys are
     * drawn first and end up underneath.
     */
    private static int[][] queueSlots;
    private static int drawCount;
    private Thread gameThread;
    private ScrollMap world;
    private GameCanvas canvas;
    /**
     * The pause command or key 19 sets this during play. While it is true, the frame loop and the
     * dialog loop open the pause menu, and they clear it afterwards.
     */
    public static boolean exitRequested;
    /**
     * Map size in tiles after loadLevel. loadLevel briefly keeps the width's exponent here before
     * storing 1 << exponent. Bounds checks multiply by 8 for pixels and by 2 for the 4-pixel units
     * of tileAt and heightAt.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Tile ids that count as free ground. isListed narrows its search on the assumption of
     * ascending order, so the list in the map data has to be sorted.
     */
    private short[] walkableTiles;
    /**
     * Nonzero only while the spawner tests a new actor's position. It switches collides to its
     * widened scan of all tiles.
     */
    public int spawning = 0;
    /**
     * Read from /d. The hint search looks up regionAt(current) * 10 + regionAt(target) and gets
     * the target value of the door to walk to, so region numbers have to stay below 10.
     */
    private static byte[] routeTable;
    /**
     * Scores are kept in hundreds: every display appends "00", so 245 shows as 24500. The table is
     * kept sorted best first and is paired index by index with highScoreNames.
     */
    private static int[] highScores= {245, 200, 100, 50, 10};
    private boolean active;
    /**
     * Localized text groups from /str, with each line a byte array. The menus compare menuItems
     * against these arrays by reference, so a group shown as a menu must be assigned rather than
     * copied for those identity checks to work. The last group is the story page.
     */
    public static byte[][][] texts;
    /**
     * Direction vectors indexed 0 to 3: 0 is up (y decreasing), 1 is right, 2 is down and 3 is
     * left. facing, moveDirection and actor[5] all use this numbering.
     */
    private static final byte[] dirX = {0, 1, 0, -1};
    private static final byte[] dirY = {-1, 0, 1, 0};
    /**
     * Ranges over 0 to 2 and cycles in the options. The spawn threshold is 60 + (2 - difficulty) *
     * 40, which is 140 credits at 0 and 60 at 2. Kill rewards are multiples of difficulty, so at 0
     * kills score nothing.
     */
    private static int difficulty;
    /**
     * 0 while sound is on. It is set by the first yes/no prompt and by the options row, and
     * playSound and stopSounds do nothing unless it is 0.
     */
    private static int soundOff;
    /**
     * 0 shows door labels and the hint arrow; any other value hides them. It is read from record
     * store "b" at start-up.
     */
    private static int hideHints;
    private static int bestScore;
    /**
     * runMenu sets this when it finishes: true loads the checkpoint in record "r", and false
     * starts a new game.
     */
    private boolean continueGame;
    private static Random random;
    /**
     * Rows that runMenu draws. Null rows are skipped, and in story mode rows 0 and 4 act as
     * headings.
     */
    private static byte[][] menuItems;
    /**
     * levelIndex is the level being played; it is copied from currentLevel at the start of each
     * level iteration. currentLevel names the next level to load. -1 means the game ended by death
     * or completion, and -2 means the player quit to the menu.
     */
    private static int levelIndex;
    public static int currentLevel;
    private static int pathIndex;
    private static int stepCounter;
    private static byte[][] enemyRows;
    private static byte[][] props;
    private static byte[][] turrets;
    private static byte[] defeatedFlags;
    private static byte[][] zones;
    /**
     * Collectibles picked up, shown against a total of 20 in the pickup message.
     */
    private static int pickupCount;
    /**
     * Bit n set means item n is owned, with items 0 to 8 named by texts[11]. Bits 2 to 4 are the
     * weapons and bit 8 is the health item. Bits 9 to 11 instead hold the three lever states of
     * level 3: the fire key toggles them there, and loadLevel reads them to patch level 5.
     */
    private static int inventoryBits;
    /**
     * Player health, set to 40 when healed. A continue restores at least 10.
     */
    private static int health;
    /**
     * ammo[0] feeds weapon 3 and ammo[1] feeds weapon 4. Weapon 2 needs none.
     */
    public static int[] ammo;
    /**
     * Score in hundreds, as with highScores. A new game starts at 1, which is shown as 100.
     */
    public static int score;
    /**
     * Index of the held item in inventoryBits, or -1 for none. Weapons 2 to 4 fire and item 8
     * heals; other values cannot fire.
     */
    public static int selectedWeapon;
    /**
     * While this is positive the player is drawn with the hurt sprite. applyDamage sets it to 4,
     * and the player's draw call counts it down each frame.
     */
    private static int hurtTimer;
    /**
     * Frame number of the last shot or of death. It spaces shots apart and times the death
     * animation and the fade.
     */
    private static int lastActionFrame;
    /**
     * True only in a frame where fire is pressed. Objects that need a particular weapon therefore
     * respond only while the player is firing it at them.
     */
    private static boolean fireHeld;
    private static int hitCount;
    private static int offsetY;
    private static int playerX;
    private static int goalX;
    private static int bobOffset;
    private static int animIndex;
    private static boolean gameOver;
    /**
     * The object row whose dialog is showing, or a built-in script for the first pickup. The
     * dialog loop at the end of the frame reads it and clears it.
     */
    private static byte[] dialogScript;
    private static int alertMeter;
    /**
     * Spawns left this level: enemyCount for kinds 3 and 4, reserveCount for kinds 1 and 2. An
     * actor of either group that stays off screen too long is credited back to its count.
     */
    private static int enemyCount;
    private static int reserveCount;
    /**
     * Health shown as bars: smoothedHealth / 4, but at least 1 while any health remains.
     */
    public static int healthBars;    
    private static int smoothedHealth;
    private static int aimDirection;
    /**
     * Banner text and its countdown in frames. The banner is drawn while the decremented timer
     * stays above 0, no pause is pending and no dialog is open.
     */
    private static byte[] messageText;
    private static int messageTimer;
    private static boolean finished;
    /**
     * Vector from the muzzle origin to the best auto-aim target that findNearestTarget found this
     * frame; aimDy further down holds the y part. It is valid only when bestDistSq is below
     * Integer.MAX_VALUE.
     */
    private static int aimDx;
    private static int stepIndex;
    /**
     * Squared distance of that target. It is reset to Integer.MAX_VALUE at the start of each
     * frame.
     */
    private static int bestDistSq;
    private static boolean loaded;
    private static int facing;
    
    public int aimOffsetX = 286619510;
    public int aimOffsetY = 343372818;
    public int totalFrames = 272842770;
    /**
     * Cutscene to play at the next level start: 0 is the intro, 1 is queued when the task in
     * flags[7] is completed, and 2 is played when the game is completed. -1 plays nothing.
     */
    public int cutscene;
    /**
     * Direction shared by collides and heightAt. heightAt overwrites it with shotDirection, and
     * collides uses it when called with a null actor. The player code sets it to the pressed
     * direction before moving and to facing afterwards.
     */
    public static byte moveDirection;
    public static byte shotDirection;
    /**
     * Direction that collides uses in place of the actor's own while the turn search probes
     * candidate directions; -1 otherwise.
     */
    public byte probeDirection = -1;
    public static Image iconImage = null;
    public static Image splashImage = null;
    public static Image arrowImage = null;
    public static Image arrowImage2Alt = null;
    /**
     * Set to 1 on the first menu confirm and back to 0 when a game is quit to the menu.
     * applyDamage plays the hurt sound only while it is non-zero.
     */
    public static byte fadeLevel = 0;
    public int hitFlash = 0;
    
    /**
     * Seven MIDI players created by loadSounds; the index passed to playSound chooses one.
     */
    public static Player[] players;
    public InputStream[] playerStreams;

    /**
     * Handles the name form. Only the Save command created in showNameEntry is acted on; any other
     * command just returns the display to the canvas.
     */
    public void commandAction (Command c, Displayable d) {
        if (c == activeCommand) {
            canvas.setCommandListener(canvas);
            // A qualifying score only needs to beat the last entry, because the table is kept
            // sorted. With 245, 200, 100, 50, 10 and a score of 60, 60 replaces 10 and the pass
            // below moves it above 50.
            bestScore = score;
            if (highScores[4] < bestScore) {
                highScoreNames[4] = nameField.getString();
                highScores[4] = bestScore;
            }
            // sort the high score table, best first
            for (int j = 4; j > 0; j--) {
                for (int i = 0; i < j; i++) {
                    int first = highScores[i];
                    int second = highScores[i + 1];
                    String name = highScoreNames[i];
                    String nextName = highScoreNames[i + 1];
                    if (highScores[i] < highScores[i + 1]) {
                        highScores[i] = second;
                        highScores[i + 1] = first;
                        highScoreNames[i] = nextName;
                        highScoreNames[i + 1] = name;
                    }
                }
            }
            saveHighScores();
            activeCommand = null;
            canvas.lastCommand = null;
            // Rebuilds the high-score view. Row 0 is the heading and rows 3 to 7 are the entries,
            // while rows 1, 2 and 8 stay null and are skipped when drawn.
            menuItems = new byte[9][];
            menuItems[0] = texts[0][3];
            for (int i = 3; i < 8; i++) {
                // Each row is the name padded or cut to 4 characters, then five spaces, then the
                // score with "00" appended, cut or padded to 6. Name "ABC" with 200 becomes "ABC
                // ", five spaces and "20000 ".
                menuItems[i] = new StringBuffer().append(new StringBuffer().append(highScoreNames[i - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append("" + highScores[i - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
            }
            // Makes the next HIGHSCORES confirm return to the main menu with the cursor on row 0.
            menuResult = 1;
            state = HIGHSCORES;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setCommandSet(7);
    }

    /**
     * Integer square root. It tries bits from 2^14 down and keeps each one whose square stays at
     * or below x. For 100 it keeps 8, rejects 4, keeps 2 and rejects 1, giving 10. The result is
     * the floor of the root, at most 32767, and 0 for negative x.
     */
    private static final int isqrt(int x) {
        int bitval = 16384;
        int v = 0;
        while (bitval != 0) {
            int v2 = v | bitval;
            int sq = v2 * v2;
            if (sq <= x) {
                v = v2;
            }
            bitval >>= 1;
        }
        return v;
    }

    /**
     * Loads the current language's menu texts, then the object rows, the per-level object lists
     * and the route table from /d. The only caller shown is the language choice in runMenu.
     * Because flags is rebuilt, every flag state returns to 0. An IOException stops reading and
     * leaves the arrays as far as they got.
     */
    private void loadData() {
        try {
            DataInputStream is;
            int stringAddr = 0, group, line;
            is = new DataInputStream(getClass().getResourceAsStream("/str"));
            // offset of the selected language's strings inside /str
            if (language == LANG_GERMAN) {
                stringAddr = 1377;
            } else {
                if (language == LANG_ITALIAN) {
                    stringAddr = 2899;
                } else {
                    if (language == LANG_DUTCH) {
                        stringAddr = 4528;
                    } else {
                        if (language == LANG_FRENCH) {
                            stringAddr = 6033;
                        } else {
                            if (language == LANG_SPANISH) {
                                stringAddr = 7540;
                            } else {
                                if (language == 6) {
                                    stringAddr = 9028;
                                }
                            }
                        }
                    }
                }
            }
            is.skip(stringAddr);
            // Layout: a group count, then for each group a line count, then for each line a length
            // and its bytes. All counts are unsigned bytes, so each is at most 255.
            texts = new byte[is.readUnsignedByte()][][];
            for (group = 0; group < texts.length; group++) {
                texts[group] = new byte[is.readUnsignedByte()][];
                for (line = 0; line < texts[group].length; line++) {
                    texts[group][line] = new byte[is.readUnsignedByte()];
                    is.readFully(texts[group][line]);
                }
            }
            is.close();
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/d"));
            // Each row begins with a signed length byte. Only elements 1 onward are read, so
            // element 0, the saved state byte, starts at 0.
            flags = new byte[data.readUnsignedByte()][];
            for (int i = 0; i < flags.length; i++) {
                int size = data.readByte();
                flags[i] = new byte[size];
                for (int j = 1; j < flags[i].length; j++) {
                    int value = data.readByte();
                    flags[i][j] = (byte) value;
                }
            }
            // One list per level, 0 to 5, indexed by levelIndex.
            levelObjectIds = new byte[6][];
            for (int i = 0; i < 6; i++) {
                int size = data.readUnsignedByte();
                levelObjectIds[i] = new byte[size];
                for (int j = 0; j < levelObjectIds[i].length; j++) {
                    int value = data.readByte();
                    levelObjectIds[i][j] = (byte) value;
                }
            }
            // Up to 255 route bytes, indexed region * 10 + region by the hint search.
            int blobSize = data.readUnsignedByte();
            routeTable = new byte[blobSize];
            for (int i = 0; i < routeTable.length; i++) {
                int value = data.readByte();
                routeTable[i] = (byte) value;
            }
            data.close();
            return;
        } catch (java.io.IOException ex) {
            return;
        }
    }

    private static final void spawnProjectile(int kind, int direction, int x, int y, int vx, int vy, int height, int aux2) {
        // Free-slot ring of 16: projectileHead counts slots taken and projectileTail slots
        // returned, so head - tail is the number in use and the spawn is dropped once it reaches
        // 16. Both counters only grow; "& 15" wraps them into the ring.
        if (projectileHead < projectileTail + 16) {
            int index = projectileFreeList[projectileHead++ & 15];
            int[] slot = projectiles[index];
            slot[0] = kind;
            slot[1] = direction;
            // The position is shifted back by twice the velocity; countHits reads it with ">> 8",
            // so x and y are in 1/256 units.
            slot[2] = x - (vx << 1);
            slot[3] = y - (vy << 1);
            if (2 == kind) {
                if (direction == 1 || direction == 3) {
                    // Type 2 with direction 1 or 3 moves down by 4vy, other directions move right by
                    // 3vx; type 4 with direction 0 or 2 moves down by 2vy.
                    slot[3] += vy << 2;
                } else {
                    slot[2] += vx * 3;
                }
            } else if (4 == kind && (direction == 0 || direction == 2)) {
                slot[3] += vy << 1;
            }
            // The frame loop adds vx and vy once per frame, so vx 512 moves 2 pixels per frame. A
            // shot spawned at x 256000 with vx 512 is stored at 254976 and reaches its spawn point
            // after two frames.
            slot[4] = vx;
            slot[5] = vy;
            // height is compared with heightAt along the path, and the shot ends where the ground
            // value is above it. [7] and [8] restart at 0 because the slot is being reused.
            slot[6] = height;
            slot[7] = 0;
            slot[8] = 0;
            projectileCount++;
        }
    }

    // Removes the projectiles lying inside the given rectangle and returns the points they give.
    private final int countHits(int left, int top, int right, int bottom, boolean includeBolts) {
        // The total is used as damage. Turrets pass false, so their own kind 4 shots do not hurt
        // them, while actors pass true and take hits from every kind.
        int scored = 0;
        if (projectileCount > 0) {
            // Scans all 16 slots but stops early once projectileCount shows nothing left; slot[0]
            // == 0 marks a free slot.
            for (int i = 0; i < 16; i++) {
                if (projectileCount <= 0) {
                    break;
                }
                int[] slot = projectiles[i];
                if (slot[0] == 0) {
                    continue;
                }
                int cx = slot[2] >> 8;
                int cy = slot[3] >> 8;
                // The bounds are exclusive, so a projectile on the rectangle's edge stays.
                if (cx <= left || cx >= right || cy <= top || cy >= bottom) {
                    continue;
                }
                switch (slot[0]) {

                // The cases fall through on purpose: type 4 (only when includeBolts is set) and
                // type 2 score 2, type 1 scores 1, and all three spawn particle 6. Type 3 scores 20
                // with particle 2.
                case 4:
                    if (!includeBolts) {
                        continue;
                    }
                case 2:
                    scored++;
                case 1:
                    scored++;
                    spawnParticle(6, cx, cy);
                    break;

                case 3:
                    scored += 20;
                    spawnParticle(2, cx, cy);
                    break;
                default:
                }
                slot[0] = 0;
                projectileCount--;
                // Returns the slot index to the ring that spawnProjectile takes from.
                projectileFreeList[projectileTail++ & 15] = (byte) i;
            }
        }
        return scored;
    }

    /**
     * Uses the same 16-entry free ring as spawnProjectile, with its own head and tail, and drops
     * the particle when all slots are in use. Age [1] starts at 0, and the frame loop ends each
     * type at its own age.
     */
    private static void spawnParticle(int type, int x, int y) {
        if (particleHead < particleTail + 16) {
            int index = particleFreeList[particleHead++ & 15];
            int[] slot = particles[index];
            slot[0] = type;
            slot[1] = 0;
            slot[2] = x;
            slot[3] = y;
            particleCount++;
        }
    }

    /**
     * Adds one sprite to this frame's draw queue. It is silently skipped when its point lies
     * outside the view margins or all 24 entries are taken. Smaller sort keys are drawn first, so
     * callers pass y for depth ordering and large negative keys to put a sprite underneath.
     */
    private void queueEntity(int sortKey, int x, int y, int sprite, int layer, int flip) {
        if (isOffscreen(x, y) || drawCount >= 24) {
            return;
        }
        int[] slot = queueSlots[drawCount++];
        slot[0] = sortKey;
        slot[1] = x;
        slot[2] = y;
        slot[3] = sprite;
        slot[4] = layer;
        slot[5] = flip;
    }

    /**
     * A flag index of -1 means no condition. Otherwise requireFlag's state must be 1 and
     * blockFlag's must be 0 for the sprite to be queued.
     */
    private void queueIfAllowed(int sortKey, int x, int y, int sprite, int layer, int flip, int requireFlag, int blockFlag) {
        if ((requireFlag == -1 || flags[requireFlag][0] == 1) && (blockFlag == -1 || flags[blockFlag][0] == 0)) {
            queueEntity(sortKey, x, y, sprite, layer, flip);
        }
    }

    /**
     * Row-major index into the flat tile array. mapWidth must already hold the width in tiles, so
     * this is only valid after loadLevel has set it.
     */
    private final void setTile(int col, int row, int v) {
        world.tileMap[col + row * mapWidth] = (short) v;
    }

    /**
     * Reads a map: width and height exponents, width * height tile shorts, then the walkable-tile
     * list with a signed count. Afterwards parts of levels 2 and 5 are overwritten from game
     * state, so the same data gives different layouts as the story advances.
     */
    private void loadLevel(DataInputStream is) throws IOException {
        int row;
        int i2;
        world.tileMap = null;

        // mapWidth holds the exponent only until the width is stored further down. If 8 is read
        // here, the map is 256 tiles wide.
        mapWidth = (byte) is.readUnsignedByte();
        world.mapWidth = (short) (1 << mapWidth);
        world.mapHeight = (short) (1 << is.readUnsignedByte());

        mapWidth = world.mapWidth;
        mapHeight = world.mapHeight;
        // The array was cleared just above, so a new width * height array is created on every
        // load.
        if (world.tileMap == null) {
            world.tileMap = new short[world.mapWidth * world.mapHeight];
        }

        for (i2 = 0; i2 < world.tileMap.length; i2++) {
            world.tileMap[i2] = is.readShort();
        }

        // The count is a signed byte, so there are at most 127 walkable ids.
        walkableTiles = new short[is.readByte()];
        for (i2 = 0; i2 < walkableTiles.length; i2++) {
            walkableTiles[i2] = is.readShort();
        }

        // Until flags[7] is set, rows 40 to 46 of columns 203 to 213 on level 2 are overwritten.
        // Column 203 takes 1494 plus a byte chosen by row from a packed constant, and the other
        // columns take tile 487.
        if (levelIndex == 2) {
            if (flags[7][0] == 0) {
                for (row = 40; row <= 46; row++) {
                    setTile(203, row, 1494 + ((268504832 >> ( row - 54<<3)) & (0xff)) );
                    for (i2 = 204; i2 <= 213; i2++) {
                        setTile(i2, row, 487);
                    }
                }
            }
        }

        // For each of three positions i, the three lever bits (inventoryBits >> 9) select a 4-bit
        // entry of a packed constant. Bit i of that entry picks band 0 (rows 10 to 13) or band 1
        // (rows 14 to 17) of columns 149 + 4i to 152 + 4i. Writes that fall outside the array are
        // ignored.
        if (levelIndex == 5) {
            for (int i = 0; i < 3; i++) {
                int mapped = (1948345648 >> ((inventoryBits >> 9) << 2)) & 15;
                mapped = mapped >> i;
                int band = mapped & 1;
                for (row = 10 + band * 4; row < 14 + band * 4; row++) {
                    int firstTile, secondTile;
                    if (band == 0) {
                        firstTile = 429;
                        secondTile = 427;
                    } else {
                        firstTile = 397;
                        secondTile = 427;
                    }
                    
                    try {
                        setTile(149 + i * 4, row, firstTile);
                        setTile(150 + i * 4, row, secondTile);
                        setTile(151 + i * 4, row, 428);
                        setTile(152 + i * 4, row, (band == 0) ? 395 : 396);
                    } catch (java.lang.Exception e) {
                        
                    }
                }
            }
        }
    }

    /**
     * A binary search cut short: two halving steps narrow [imin, imax], then a linear scan covers
     * what is left. With 40 entries and a target above them all, imin goes to 19 and then to 29,
     * and entries 29 to 39 are scanned. imin and imax move to imid rather than past it, so the
     * scan range still includes the compared element.
     */
    private final boolean isListed(int target) {
        int imin = 0;
        int t = 1;
        int imax = walkableTiles.length - 1;

        for (; t < 3; t++) {
            int imid = (imin + imax) / 2;
            if (target == walkableTiles[imid]) {
                return true;
            }
            if (walkableTiles[imid] > target) {
                imax = imid;
            } else {
                imin = imid;
            }
        }

        for (int i = imin; i <= imax; i++) {
            if (target == walkableTiles[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copied from the canvas in the constructor. viewTilesX is the view width in tiles and
     * screenRows the height, of which the view calculations use screenRows - 2 rows for the play
     * area.
     */
    private static int viewTilesX;
    private static int screenRows;

    private static int[][] records;
    /**
     * collides reads these, indexed by actor kind - 1, as the half-width and half-height that an
     * actor blocks. They hold the same values as actorWidths and actorHeights.
     */
    private static final byte[] animDurations = { 12, 12, 4, 4 };
    private static final byte[] animSpeeds = { 6, 6, 6, 6 };

    /**
     * Returns true when a box of half-size halfWidth x halfHeight centred on (x, y) would be
     * blocked. Checks run in order: map bounds, items, bullets, the first two actors, enabled
     * zones, the box around (otherX, otherY), then tiles. A null self skips the actor-owned checks
     * (zones, the other box, scan mode and the direction-based probes) and takes the direction
     * from moveDirection.
     */
    private boolean collides(final int x, final int y, final int halfWidth, final int halfHeight, final int otherX, final int otherY, final int[] self) {
        int scanTile = 0;
        int belowTile = 0;
        final int length = ScrollMap.tileMap.length;
        int probeX = 4;
        int probeY = 4;
        // Positions are in pixels and tiles are 8 pixels wide, so the box must lie inside 0 to
        // mapWidth * 8 across and 0 to mapHeight * 8 down.
        final int left = x - halfWidth;
        if (left < 0) {
            return true;
        }
        final int right = x + halfWidth;
        if (right >= JurassicApp.mapWidth << 3) {
            return true;
        }
        final int top = y - halfHeight;
        if (top < 0) {
            return true;
        }
        final int bottom = y + halfHeight;
        if (bottom >= JurassicApp.mapHeight << 3) {
            return true;
        }
        // One loop runs to the longest of props, turrets and zones, so each list is tested in the
        // same pass. The i < count guards keep the shorter lists in range.
        final int longerRows = (JurassicApp.turrets.length > JurassicApp.props.length) ? JurassicApp.turrets.length : JurassicApp.props.length;
        final int zoneCount = JurassicApp.zones.length;
        final int rowCount = (longerRows < zoneCount) ? zoneCount : longerRows;
        final int itemCount = JurassicApp.props.length;
        final int bulletCount = JurassicApp.turrets.length;
        final int actorCount = JurassicApp.actors.length;
        for (int i = 0; i < rowCount; ++i) {
            if (i < itemCount) {
                final byte[] item = JurassicApp.props[i];
                // Prop positions are stored as tile numbers in unsigned bytes and converted to
                // pixels here.
                final int itemX = (item[1] & 0xFF) << 3;
                final int itemY = (item[2] & 0xFF) << 3;
                // Only props inside the view margins count, and only those whose require and block
                // flags let them show. This is the same rule queueIfAllowed applies when drawing
                // them.
                if (!this.isOffscreen(itemX, itemY) && (item[4] == -1 || JurassicApp.flags[item[4]][0] == 1) && (item[5] == -1 || JurassicApp.flags[item[5]][0] == 0)) {
                    int reachY;
                    // A prop blocks 8 pixels either side and a vertical reach chosen by its
                    // variant: 16 for variants 2, 4 and 6, 20 for variant 5 and 2 otherwise. A
                    // variant 5 prop at tile (10, 20) sits at pixel (80, 160) and blocks boxes
                    // that overlap 72 to 88 across and 140 to 180 down.
                    if (item[3] == 2 || item[3] == 4 || item[3] == 6) {
                        reachY = 16;
                    }
                    else if (item[3] == 5) {
                        reachY = 20;
                    }
                    else {
                        reachY = 2;
                    }
                    if (right > itemX - 8 && left < itemX + 8 && bottom > itemY - reachY && top < itemY + reachY) {
                        return true;
                    }
                }
            }
            if (i < bulletCount) {
                final byte[] bullet = JurassicApp.turrets[i];
                final int bulletX = (bullet[0] & 0xFF) << 3;
                final int bulletY = (bullet[1] & 0xFF) << 3;
                // A turret blocks only while its hit points [3] are above 0. It covers 12 pixels
                // across and the 16 pixels above its base.
                if (!this.isOffscreen(bulletX, bulletY) && bullet[3] > 0 && right > bulletX - 6 && left < bulletX + 6 && bottom > bulletY - 16 && top < bulletY) {
                    return true;
                }
            }
            // Only actor slots 0 and 1 are tested, and an actor never blocks itself. The box uses
            // the per-kind half sizes.
            if (i < 2 && i < actorCount) {
                final int[] actor = JurassicApp.actors[i];
                if (actor != self && actor[8] > 0) {
                    final byte reachX = JurassicApp.animDurations[actor[0] - 1];
                    final byte reachY = JurassicApp.animSpeeds[actor[0] - 1];
                    if (right > actor[1] - reachX && left < actor[1] + reachX && bottom > actor[2] - reachY && top < actor[2] + reachY) {
                        return true;
                    }
                }
            }
            // Zones block actors only while enabled ([4] == 1), and only the tile under the centre
            // is tested, not the whole box.
            if (self != null && i < zoneCount && JurassicApp.zones[i][4] == 1) {
                final int tileX = x >> 3;
                final int tileY = y >> 3;
                if (tileX >= (JurassicApp.zones[i][0] & 0xFF) && tileY >= (JurassicApp.zones[i][1] & 0xFF) && tileX < (JurassicApp.zones[i][2] & 0xFF) && tileY < (JurassicApp.zones[i][3] & 0xFF)) {
                    return true;
                }
            }
        }
        // collide if overlapping the box around (otherX, otherY)
        if (self != null && right > otherX - 8 && left < otherX + 8 && bottom > otherY - 2 && top < otherY + 2) {
            return true;
        }
        // probeDirection overrides the actor's own direction only when it is positive, so 0 and -1
        // both leave self[5] in force.
        int direction = JurassicApp.moveDirection;
        if (self != null) {
            direction = self[5];
            if (this.probeDirection > 0) {
                direction = this.probeDirection;
            }
            // The scan samples every 4 pixels across, from 12 left to 16 right of the box, and
            // every 6 pixels down, with a margin of 12 pixels above and below. An index outside
            // the array reuses the last tile read, starting from 0. This path returns before the
            // directional probes.
            if (this.spawning != 0) {
                // scan a widened box; any tile not in the list blocks
                final int scanBottom = bottom + 12;
                final int scanRight = right + 16;
                for (int scanY = top - 12; scanY <= scanBottom; scanY += 6) {
                    for (int scanX = left - 12; scanX <= scanRight; scanX += 4) {
                        final int index = scanY / ScrollMap.tileSize * this.world.mapWidth + scanX / ScrollMap.tileSize;
                        if (index >= 0 && index < length) {
                            // The top bit is masked off before the walkable lookup.
                            scanTile = ScrollMap.tileMap[index] & 0x7FFF;
                        }
                        if (!this.isListed(scanTile)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            // Kinds 1 and 2 probe farther than kinds 3 and 4. probeX and probeY are in the 4-pixel
            // units of the row loop, which tileAt halves again into tiles.
            if (self[0] < 3) {
                probeX = ((direction == 1 || direction == 3) ? 8 : 6);
                probeY = 5;
            }
            else {
                probeX = ((direction == 3) ? -6 : 5);
                probeY = 6;
            }
        }
        // Rows are in 4-pixel units. left never exceeds right, so the test below holds, and the
        // first row's checks decide the result.
        for (int row = top >> 2; row <= bottom >> 2; ++row) {
            final int col = left >> 2;
            if (col <= right >> 2) {
                int firstTile;
                int secondTile;
                // Each direction reads two tiles on its leading edge. Up and down also read
                // belowTile, two units across and probeY units down.
                if (direction == 0) {
                    firstTile = this.tileAt(col + probeX, row, length);
                    secondTile = this.tileAt(col, row, length);
                    belowTile = this.tileAt(col + 2, row + probeY, length);
                }
                else if (direction == 2) {
                    firstTile = this.tileAt(col + probeX, row + probeY, length);
                    secondTile = this.tileAt(col, row + probeY, length);
                    belowTile = this.tileAt(col + 2, row + probeY, length);
                    // While moveDirection and self[5] are both derived from the same direction,
                    // touching tile 231 while facing 2 on level 0 sets pendingAction. The
                    // collision result is returned regardless.
                    if (JurassicApp.levelIndex == 0 && (belowTile == 231 || firstTile == 231 || secondTile == 231)) {
                        JurassicApp.pendingAction = 1;
                    }
                }
                else if (direction == 1) {
                    firstTile = this.tileAt(col + probeX, row, length);
                    secondTile = this.tileAt(col + probeX, row + probeY, length);
                }
                else {
                    firstTile = this.tileAt(col, row, length);
                    secondTile = this.tileAt(col, row + probeY, length);
                }
                if (direction == 0) {
                    // When moving up, the tile below must also be walkable.
                    if (!this.isListed(belowTile)) {
                        return true;
                    }
                    // Touching these tiles on levels 0 and 1 raises pendingAction, which lets the
                    // player's sidestep search nudge sideways.
                    if (JurassicApp.levelIndex == 0 && (belowTile == 167 || firstTile == 225 || secondTile == 225)) {
                        JurassicApp.pendingAction = 1;
                    }
                    else if (JurassicApp.levelIndex == 1 && (belowTile == 207 || firstTile == 207 || secondTile == 207)) {
                        JurassicApp.pendingAction = 1;
                    }
                }
                // The box is free only when both probed tiles are walkable. A probe outside the
                // map reads -1, so it blocks unless -1 is listed.
                if (this.isListed(firstTile) && this.isListed(secondTile)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Converts 4-pixel units to a tile and returns the raw tile id, or -1 when the flat index
     * falls outside the array. Only the flat index is checked, so an x past the right edge reads
     * from the next row. With mapWidth 256, (600, 10) reads index 300 + 5 * 256 = 1580.
     */
    public int tileAt(int x, int y, final int limit) {
        final int index = (x >> 1) + (y >> 1) * JurassicApp.mapWidth;
        short tile;
        if (index < limit && index >= 0) {
        	tile = ScrollMap.tileMap[index];
        }
        else {
        	tile = -1;
        }
        return tile;
    }
    
    private final boolean isOffscreen(final int x, final int y) {
        // The view spans viewTilesX tiles across and screenRows-2 tiles down, with margins of 24
        // pixels on the sides, 4 above and 32 below.
        return x < this.world.offsetX - 24 || x > this.world.offsetX + ((viewTilesX << 3) + 24) || y < this.world.offsetY - 4 || y > this.world.offsetY + ((screenRows - 2 << 3) + 32);
    }
    
    /**
     * Returns the ground level at a pixel position, for shots and for the actors' same-level test.
     * It gives 0 for open ground, 1024 for blocking and 8 inside two hard-coded raised areas.
     * Shots end where this value exceeds their height. A shot fired at height 0 therefore stops at
     * those areas, while a weapon 3 pellet, fired 20 higher, passes over them.
     */
    private int heightAt(final int x, final int y) {
        final int tileX = x >> 2;
        final int tileY = y >> 2;
        // Anything outside the map counts as blocking, so shots end at the edges.
        if (tileX < 0 || tileX >= JurassicApp.mapWidth << 1 || tileY < 0 || tileY >= JurassicApp.mapHeight << 1) {
            return 1024;
        }
        // Rectangles in 4-pixel units: on level 0, x 58 to 69 and y 340 to 357; on level 4, x 90
        // to 109 and y 20 to 25.
        if ((JurassicApp.levelIndex == 0 && tileX >= 58 && tileY >= 340 && tileX < 70 && tileY < 358) || (JurassicApp.levelIndex == 4 && tileX >= 90 && tileY >= 20 && tileX < 110 && tileY < 26)) {
            return 8;
        }
        final int length = ScrollMap.tileMap.length;
        int tile = 0;
        // moveDirection is overwritten with shotDirection on every call, and collides() later
        // reads it as the direction whenever self is null.
        JurassicApp.moveDirection = JurassicApp.shotDirection;
        // Each direction reads one tile relative to the point. It then tests per-level lists of
        // ids that count as open ground for shots even though they are not in the walkable list.
        if (JurassicApp.moveDirection == 0) {
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.levelIndex == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 1 && (tile == 456 || tile == 457 || tile == 458 || tile == 455)) {
                return 1024;
            }
            if (JurassicApp.levelIndex == 5 && (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14)) {
                return 0;
            }
        }
        else if (JurassicApp.moveDirection == 2) {
            tile = this.tileAt(tileX, tileY, length);
            if (JurassicApp.levelIndex == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 1 && (tile == 3 || tile == 45 || tile == 47 || tile == 67 || tile == 66 || tile == 76 || tile == 332 || tile == 364 || tile == 365 || tile == 296)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 5 && (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14)) {
                return 0;
            }
        }
        else if (JurassicApp.moveDirection == 1) {
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.levelIndex == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 1 && (tile == 75 || tile == 67 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 0 && (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 5 && (tile == 363 || tile == 364)) {
                return 0;
            }
            // For direction 1 on level 0, the tiles 2 and 4 units behind the point must also be
            // walkable, or the point counts as blocking. The other levels just reread the same
            // tile.
            final int farTile = this.tileAt(tileX - 4, tileY + 2, length);
            final int nearTile = this.tileAt(tileX - 2, tileY + 2, length);
            if (JurassicApp.levelIndex == 0) {
                if (!this.isListed(farTile) || !this.isListed(nearTile) || !this.isListed(tile)) {
                    return 1024;
                }
            }
            else {
                tile = this.tileAt(tileX, tileY + 2, length);
            }
        }
        else {
            tile = this.tileAt(tileX, tileY + 2, length);
            if (JurassicApp.levelIndex == 3 && (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 1 && (tile == 67 || tile == 66 || tile == 207 || tile == 233 || tile == 235 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 0 && (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353)) {
                return 0;
            }
            if (JurassicApp.levelIndex == 5 && (tile == 363 || tile == 364)) {
                return 0;
            }
            final int farTile = this.tileAt(tileX + 4, tileY + 2, length);
            final int nearTile = this.tileAt(tileX + 2, tileY + 2, length);
            if (JurassicApp.levelIndex == 0) {
                if (!this.isListed(tile) || !this.isListed(farTile) || !this.isListed(nearTile)) {
                    return 1024;
                }
            }
            else {
                tile = this.tileAt(tileX, tileY + 2, length);
            }
        }
        // Anything not settled above is decided by the walkable list.
        if (!this.isListed(tile)) {
            return 1024;
        }
        return 0;
    }

    /**
     * Only level 3 is remapped by position, and the first matching band wins. The x bands
     * overlap: x over 1752 also satisfies x over 1336, so the order matters.
     */
    private static final int regionAt(final int level, final int x, final int y) {
        if (level == 3) {
            // (1800, 100) gives 9, (1500, 100) gives 6, (100, 300) gives 7 and (400, 300) gives 8,
            // while (800, 300) stays 3. A y from 272 to 288 is never remapped.
            if (x > 1752 && y < 272) {
                return 9;
            }
            if (x > 1336 && y < 272) {
                return 6;
            }
            if (x < 216 && y > 288) {
                return 7;
            }
            if (x < 520 && y > 288) {
                return 8;
            }
        }
        return level;
    }

    /**
     * Shows a localized form holding a three-character field and a Save command handled by
     * commandAction. The canvas stays hidden until that command arrives.
     */
    public void showNameEntry() {
    	// ask the player for a name for the high score table
    	Form form = null;
    	if(language==LANG_ENGLISH){
	    	form = new Form("HighScore!");
	        form.append(
	        		"Please enter your name"
	        		);
    	}else if(language==LANG_GERMAN){
    		form = new Form("HighScore!");
	        form.append(
	        		"Name eingeben"
	        		);
    	}else if(language==LANG_ITALIAN){
    		form = new Form("Punteggi migliori!");
	        form.append(
	        		"Inserisci il nome"
	        		);
    	}else if(language==LANG_DUTCH){
    		form = new Form(" TopScore!");
	        form.append(
	        		"Naam invullen"
	        		);
    	}else if(language==LANG_FRENCH){
    		form = new Form("Score \u00e9lev\u00e9!");
	        form.append(
	        		"enter nom"
	        		);
    	}else if(language==LANG_SPANISH){
    		form = new Form("R\u00e9cords");
	        form.append(
	        		"Introduce nombre"
	        		);
    	}
    	// Maximum size 3, so names hold at most three characters.
    	nameField = new TextField("", "", 3 , TextField.ANY);
        form.append(nameField);
        if(language==LANG_ENGLISH){
        	JurassicApp.activeCommand = new Command("Save", Command.BACK, 1);
        }else if(language==LANG_GERMAN){
        	JurassicApp.activeCommand = new Command("Speichern", Command.BACK, 1);
        }else if(language==LANG_ITALIAN){
        	JurassicApp.activeCommand = new Command("Salva", Command.BACK, 1);
        }else if(language==LANG_DUTCH){
        	JurassicApp.activeCommand = new Command("Opslaan", Command.BACK, 1);
        }else if(language==LANG_FRENCH){
        	JurassicApp.activeCommand = new Command("Sauver", Command.BACK, 1);
        }else if(language==LANG_SPANISH){
        	JurassicApp.activeCommand = new Command("Guardar", Command.BACK, 1);
        }
        form.addCommand(JurassicApp.activeCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    	
    }

	/**
	 * Names paired with highScores by index. These defaults are also what resetHighScores
	 * restores.
	 */
	private static String[] highScoreNames = new String[]{"AMO", "ABJ", "MAC", "BON", "KIT"};
	
	/**
	 * Returns 1 when score beats any entry and 0 otherwise; an equal score does not qualify.
	 * Because the table is sorted, this matches the last-place test that commandAction makes.
	 */
	public int hasHighScore() {
		int i = 0;
		while (i < JurassicApp.highScores.length) {
			if (JurassicApp.highScores[i] < JurassicApp.score) {
				return 1;
			}
			i++;
		}
		return 0;
	}
	
	/**
	 * Restores the default table in memory only; the RESETSCORES handler saves it afterwards.
	 */
	public void resetHighScores() {
		JurassicApp.highScoreNames[0] = "AMO";
		JurassicApp.highScoreNames[1] = "ABJ";
		JurassicApp.highScoreNames[2] = "MAC";
		JurassicApp.highScoreNames[3] = "BON";
		JurassicApp.highScoreNames[4] = "KIT";
		JurassicApp.highScores[0] = 245;
		JurassicApp.highScores[1] = 200;
		JurassicApp.highScores[2] = 100;
		JurassicApp.highScores[3] = 50;
		JurassicApp.highScores[4] = 10;
	}

	/**
	 * Reads record 1 of store RMSData as five (UTF name, int score) pairs, the format
	 * saveHighScores writes. A missing store or a read error is swallowed and the method returns
	 * false. Pairs read before a failure stay replaced.
	 */
	private static final boolean loadHighScores() {
		
			ByteArrayInputStream byteArrayInputStream = null;
			DataInputStream dataInputStream = null;
			boolean result = false;
			try {
				RecordStore record = RecordStore.openRecordStore("RMSData", false);
				if (record.getNumRecords() > 0) {
					byte[] data = record.getRecord(1);
					if (data != null) {
						byteArrayInputStream = new ByteArrayInputStream(data);
						dataInputStream = new DataInputStream(byteArrayInputStream);
						// The store is closed before parsing, since the bytes are already in
						// memory.
						record.closeRecordStore();
						for (int i = 0; i < 5; i++) {
							JurassicApp.highScoreNames[i] = dataInputStream.readUTF();
							JurassicApp.highScores[i] = dataInputStream.readInt();
						}						
						result = true;
					}
					dataInputStream.close();
					dataInputStream = null;
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				} else {
					record.closeRecordStore();
				}
			} catch (Exception exception) {}
			return result;		
	}	
	
	/**
	 * Writes the five pairs to record 1 of RMSData, adding the record on the first save and
	 * overwriting it after that. On failure the store is closed and nothing else happens.
	 */
	public static void saveHighScores() {
		
			ByteArrayOutputStream byteArrayOutputStream= null;
			DataOutputStream dataOutputStream = null;
			RecordStore recordStore = null;
			try {
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				for (int i = 0; i < 5; i++) {
					dataOutputStream.writeUTF(JurassicApp.highScoreNames[i]);
					dataOutputStream.writeInt(JurassicApp.highScores[i]);
				}
				dataOutputStream.flush();
				byte[] byteArray = byteArrayOutputStream.toByteArray();
				int byteArrayLength = byteArray.length;
				recordStore = RecordStore.openRecordStore("RMSData", true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(byteArray, 0, byteArrayLength);
				}else {
					recordStore.setRecord(1, byteArray, 0, byteArrayLength);
				}
				recordStore.closeRecordStore();
				dataOutputStream.close();
				dataOutputStream = null;
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}catch (Exception exception) {
				JurassicApp.closeStore(recordStore);
			}
	}

	/**
	 * Creates the game thread without starting it, then the map view and the canvas, and shows the
	 * canvas at once; startApp starts the thread. The view size in tiles is copied from the canvas
	 * because the static helpers read it.
	 */
	public JurassicApp()
	{
		this.gameThread = new Thread(this);
		this.world = new ScrollMap((short)176, (short)176);
		try {
			// The splash image is optional; a failed load leaves it null.
			JurassicApp.splashImage = Image.createImage("/javalg");
		}catch (Exception exception) {}
		this.canvas = new GameCanvas(this, this.world);
		JurassicApp.viewTilesX = this.canvas.tilesAcross;
		JurassicApp.screenRows = this.canvas.tilesDown;
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	/**
	 * Returns the first record of the named store, or null when the store is missing, empty or
	 * unreadable.
	 */
	private static final byte[] readRecord(String recordName) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (recordEnumeration.hasNextElement()) {
				byte[] data = recordEnumeration.nextRecord();
				recordStore.closeRecordStore();
				return data;
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}		
		return null;
	}

	/**
	 * Reads a 16-bit big-endian unsigned value: bytes 1 and 44 give 256 + 44 = 300. A missing
	 * record gives 0.
	 */
	private static final int readRecordShort(String recordName) {
		byte[] data = JurassicApp.readRecord(recordName);
		if (data == null) {
			return 0;
		}
		return (data[0] << 8 & 0xff00) | (data[1] & 0xff);
	}

	/**
	 * The store is deleted first, so after a successful write it holds that one record alone and
	 * readRecord returns it. Failures are ignored.
	 */
	private static final void writeRecord(String recordName, byte[] data) {
		
			try {
				RecordStore.deleteRecordStore(recordName);
			}catch (Exception exception) {}
				
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(recordName, true);
				rs.addRecord(data, 0, data.length);
				rs.closeRecordStore();
			}catch (Exception exception) {
				JurassicApp.closeStore(rs);
			}			
	}

	// Closes a store that a failed write left open; null when the open itself failed.
	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			}catch (Exception exception) {}
		}
	}
	
	/**
	 * Stores the low 16 bits, high byte first: 300 becomes bytes 1 and 44.
	 */
	private static void writeRecordShort(String recordName, int value) {
		byte[] data = new byte[2];
		data[0] = (byte)(value >> 8);
		data[1] = (byte)value;
		JurassicApp.writeRecord(recordName, data);
	}

	/**
	 * active stops a resume after pauseApp from starting the thread a second time, which Thread
	 * would reject.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (!this.active) {		
			this.gameThread.start();
		}		
		this.active = true;		
	}
	
	public void destroyApp(boolean cond) throws MIDletStateChangeException {
		
	}
	
	public void pauseApp() {
		
	}

	/**
	 * Returns a new array holding left followed by right; neither input is changed.
	 */
	private byte[] concat(byte[] left, byte[] right) {
		byte[] result = new byte[left.length + right.length];
		for (int i = 0; i < left.length; i++) {
			result[i] = left[i];
		}
		for (int j = 0; j < right.length; j++) {
			result[j + left.length] = right[j];
		}
		return result;
	}

	/**
	 * Copies from source[start] up to but not including source[end]: copyRange(b, 0, 6) keeps the
	 * first six bytes.
	 */
	private byte[] copyRange(byte[] source, int start, int end) {
		byte[] result = new byte[end - start];
		for (int i = 0; i < result.length; i++) {
			result[i] = source[start + i];
		}
		return result;
	}
	
	/**
	 * True when the last target.length bytes of source equal target. source must be at least as
	 * long as target, and an empty target always matches.
	 */
	private boolean endsWith(byte[] source, byte[] target) {
		for (int i = 0; i < target.length; i++) {
			if (source[source.length - target.length + i] != target[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the pixel's tile lies in any zone, enabled or not, unlike collides, which honours
	 * only enabled zones. The spawner uses it to keep new actors out of every zone.
	 */
	private static final boolean isInZone(int x, int y) {
		int cellX = x >> 3;
		int cellY = y >> 3;
		for (int i = 0; i < JurassicApp.zones.length; i++) {
			byte[] zone = JurassicApp.zones[i];
			if (cellX >= (zone[0] & 255) && cellY >= (zone[1] & 255) && cellX < (zone[2] & 255) && cellY < (zone[3] & 255)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Text width in pixels as the layout code counts it: 6 per character, less one character, so
	 * "ABC" gives 12.
	 */
	private int computeWidth(byte[] text) {
		return (text.length - 1) * 6;
	}

	private void selectWeapon(int id) {
		JurassicApp.selectedWeapon = id;
		// Caps the first counter at 999 before it is handed to the canvas ammo display.
		if (JurassicApp.ammo[0] > 999) {
			JurassicApp.ammo[0] = 999;
		}
		// Weapons 3 and 4 show their ammo count; anything else passes -1.
		switch (id) {
			case 3: {
				this.canvas.showAmmo(JurassicApp.ammo[0]);
				break;
			}
			case 4: {
				this.canvas.showAmmo(JurassicApp.ammo[1]);
				break;
			}
			default: {
				this.canvas.showAmmo(-1);
				break;
			}
		}
	}
	
	private void removeItem(int item) {
		// Clears the item's bit first so that the search below cannot pick the item being removed.
		JurassicApp.inventoryBits &= ~(1 << item);
		if (item == JurassicApp.selectedWeapon) {
			// Selecting -1 resets the shown ammo to -1 before a replacement is found; if no bit
			// remains set, the selection stays at -1.
			this.selectWeapon(-1);
			int i = 0;
			while (i < 9) {
				// Candidates are tried in the order 4, 3, 2, 1, 0, 8, 7, 6, 5, counting down from
				// item 4 and wrapping to 8.
				int candidate = (4 - i + 9) % 9;
				if ((JurassicApp.inventoryBits & 1 << candidate) != 0x0) {
					this.selectWeapon(candidate);
					break;
				}
				i++;
			}
		}
	}

	private static int aimDy;

	/**
	 * Offers one candidate target for auto-aim. The position relative to a per-direction origin is
	 * projected onto dir (forward) and across it (lateral). The candidate is accepted when forward
	 * is positive, lateral * 15 < forward * 10 and the squared distance is above 16. It replaces
	 * the stored target only when nearer. Facing right (dir 1) with an adjusted vector of (30,
	 * 10), forward is 30 and lateral is 10; 150 < 300 passes, and 1000 is stored if it is below
	 * bestDistSq.
	 */
	private static final void findNearestTarget(int x, int y, int dir) {
		// origin offsets packed one signed byte per direction
		int aimOffsetX = -453239802;
		int aimOffsetY = -65602332;
		int relX = x - (byte)(aimOffsetX >> (dir << 3));
		int relY = y - ((byte)(aimOffsetY >> (dir << 3)) + 8);
		int forward = relX * JurassicApp.dirX[dir] + relY * JurassicApp.dirY[dir];
		int lateral = relX * JurassicApp.dirY[dir] - relY * JurassicApp.dirX[dir];
		if (lateral < 0) {
			lateral = -lateral;
		}
		if (forward > 0 && lateral * 15 < forward * 10) {
			int distSq = relX * relX + relY * relY;
			if (distSq > 16 && distSq < JurassicApp.bestDistSq) {
				JurassicApp.bestDistSq = distSq;
				JurassicApp.aimDx = relX;
				JurassicApp.aimDy = relY;
			}
		}
	}

	private void applyDamage(int amount, int frame) {
		// Damage applies only while health is positive; on reaching zero it is clamped to 0,
		// lastActionFrame is set and commands are cleared.
		if (JurassicApp.health > 0) {
			// A hurtTimer of 4 shows the hurt sprite for four frames. With health 3, 2 damage
			// leaves 1, while 100 damage clamps health to 0 and plays sound 1.
			JurassicApp.hurtTimer = 4;
			JurassicApp.health -= amount;
			if (JurassicApp.health <= 0) {
				JurassicApp.health = 0;
				JurassicApp.lastActionFrame = frame;
				this.canvas.clearCommands();
				playSound(1);
			}else if (JurassicApp.fadeLevel != 0) {
				playSound(4);
			}
		}
	}

	/**
	 * Converts the bytes with the platform's default character encoding before drawing.
	 */
	public final void drawBytes(byte[] text, final int x, int y, Graphics g, int align, int layer) {
		drawString(new String(text), x, y, g, align, layer);
	}

	/**
	 * Draws text from a 13-column font strip of 6 x 11 cells. It clips to each character cell and
	 * offsets the whole strip so that the wanted glyph lands inside the clip.
	 */
	public final void drawString(String text, int x, int y, Graphics g, int align, int layer) {

		if (fontImage == null || fontShadow == null || fontAccent == null || cedillaImage == null) return;
		
		int textLength = text.length();
		int textX = x;
		
		// align 24 right-aligns against x 170 and align 20 starts at x 6, both ignoring x. align
		// 17 centres on x, and any other value starts at x.
		if (align == 24) {
			textX = 170 - (textLength * 6);
		} else if (align == 20) {
			textX = 6;
		} else if (align == 17) {
			// Centring example: "ABCD" at x 64 starts at 52 and spans 52 to 76, and "ABCDE" starts
			// at 64 - 12 - 3 = 49 and spans 49 to 79; both are centred on 64.
			if (textLength % 2 == 0) {
				textX = x - ((textLength / 2) * 6);
			} else {
				textX = (x - ((textLength / 2) * 6)) - 3;
			}
		}
		
		final char[] fontBuffer = text.toCharArray();
		int charWidth = 6;
		int charHeight = 11;
		for (int t = 0; t < textLength; t++) {
			charWidth = 6;
			charHeight = 11;
			int charCode = Character.toUpperCase(fontBuffer[t]);
			// Spaces and control characters are skipped, but they still advance the pen, because
			// positions come from the index t.
			if (charCode <= 32) continue;
			// '@' is drawn from the cell that '#' uses.
			if (charCode == 64) {
				charCode = 35;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			}

			// accented letters are drawn from spare glyph cells of the font strip
			if (charCode == 241 || charCode == 209) {
				charCode = 34;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 252 || charCode == 220) {
				charCode = 38;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 228 || charCode == 196) {
				charCode = 60;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 191 || charCode == 191) {
				charCode = 59;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 161 || charCode == 161) {
				charCode = 64;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 224 || charCode == 192) {
				charCode = 37;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 225 || charCode == 193) {
				charCode = 91;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 232 || charCode == 200) {
				charCode = 42;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 233 || charCode == 201) {
				charCode = 94;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 242 || charCode == 210) {
				charCode = 43;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 246 || charCode == 214) {
				charCode = 62;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 223 || charCode == 223) {
				charCode = 36;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 234 || charCode == 202) {
				charCode = 95;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 238 || charCode == 206) {
				charCode = 96;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 244 || charCode == 212) {
				charCode = 93;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 250 || charCode == 218) {
				charCode = 92;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 237 || charCode == 205) {
				charCode = 61;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else if (charCode == 243 || charCode == 211) {
				charCode = 32;
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			} else {
				g.setClip(textX + t * charWidth, y, charWidth, charHeight);
			}
			// The cedilla letter has its own one-glyph image, drawn at the cell with no offset.
			if (charCode == 231 || charCode == 199) {				
				if (layer == 0) {
					g.drawImage(cedillaImage, textX + t * charWidth, y, Graphics.LEFT | Graphics.TOP);
				}else {
					g.drawImage(fontAccent, textX + t * charWidth, y, Graphics.LEFT | Graphics.TOP);
				}				
			} else {				
				if (layer == 0) {
					// Cell index code - 32 gives column (code - 32) % 13 and row (code - 32) / 13.
					// 'A' (65) is cell 33, column 7 and row 2, so the strip is drawn 42 pixels
					// left and 22 pixels up.
					g.drawImage(fontShadow, textX + (t * charWidth) - ((charCode - 32) % 13 * charWidth), y - ((charCode - 32) / 13) * charHeight, Graphics.LEFT | Graphics.TOP);					
				}else {
					g.drawImage(fontImage, textX + (t * charWidth) - ((charCode - 32) % 13 * charWidth), y - ((charCode - 32) / 13) * charHeight, Graphics.LEFT | Graphics.TOP);					
				}				
			}
		}
	}

	/**
	 * Screen states for runMenu and the canvas. In runMenu, states up to CREDITS accept the plain
	 * confirm inputs, and on the main menu the states below HIGHSCORES use the logo layout.
	 */
	public static final int
	MENU        = 0,
	GAME        = 1,
	OPTIONS     = 2,
	PAUSE       = 3,
	HIGHSCORES  = 4,
	CREDITS     = 5,
	RESETSCORES = 6,
	EXITCONFIRM = 7,
	SAVEGAME    = 8,
	GAMEOVER       = 9,
	PAUSEHELP   = 10,
	SELECTLANG  = 11,
	SUSPENDMENU = -3,
	REINTRO     = -2,
	QUITGAME    = -1;
	/**
	 * The order matches the language menu that run() builds.
	 */
	public static final int
	LANG_ENGLISH = 0, LANG_GERMAN = 1, LANG_ITALIAN = 2,
	LANG_DUTCH   = 3, LANG_FRENCH = 4, LANG_SPANISH = 5;
	private static int[][] objectData;
	private static byte[] tileFlags;
	private static final byte[] spriteSizes = { 12, 12, 4, 4 };
	private static int[][] spriteData;
	private static final byte[] dirDeltas = { -1, 0, 1, 0 };
	private static int counter;
	/**
	 * Set to 1 when the HIGHSCORES confirm handler runs the name check for a finished game
	 * (flags[37] set). runMenu's choice of music and command set on entry also reads it.
	 */
	public int nameChecked = 0;
	
	/**
	 * Runs one menu session at 70 ms per frame until a choice ends it and the fade-out completes.
	 * It returns true when exit is confirmed or the player quits from the pause menu, and false to
	 * start or resume play. fromMainMenu tells the title menus apart from the pause menu.
	 * Exceptions end the session with false.
	 */
	public boolean runMenu( boolean fromMainMenu )
	{
		int mPhase = 0, entry, y;
		boolean done;
		try
		{
			world.targetGraphics = canvas.graphics;
			
			// The title images are loaded once and kept in static fields.
			if ( logoImage == null ) {
			  logoImage = Image.createImage( "/Jlogo" );
			  pictureImage = Image.createImage( "/jp" );
			}
			
			// The pause menu starts on row 2 because rows 0 and 1 of its text are not selectable;
			// UP will not move above 2 there.
			entry = ( fromMainMenu ? 0 : 2 );
			done = false;
			
			// offX and offY start at half the scrollable range in pixels, and stepX and stepY come
			// out as -1 or 1.
			int offX = ( ( mapWidth - viewTilesX ) << 2 ), offY = ( ( mapHeight - screenRows ) << 2 );
			int stepX = ( random.nextInt() & 2 ) - 1,
			stepY = ( random.nextInt() & 2 ) - 1;
			
			canvas.repaint();
			canvas.serviceRepaints();
			
			// Sound on entry: theme 0 plays for MENU, for GAMEOVER and for the first visit to
			// HIGHSCORES after finishing the game, and other states stop all sounds. REINTRO,
			// QUITGAME and SELECTLANG leave the sound alone.
			if ( !( state == REINTRO || state == QUITGAME || state == SELECTLANG ) ) {
				if ( state != MENU && state != GAMEOVER && ( flags[ 37 ][ 0 ] != 1 || nameChecked != 0 || state != HIGHSCORES ) ) {
					stopSounds();
				} else {
					playSound( 0 );
				}
			}
			
			// Command set 1 is used unless returning to the intro, after a death (currentLevel -1)
			// or while the canvas is in mode 100.
			if ( state != REINTRO && currentLevel != -1 && canvas.mode != 100 ) {
				canvas.setCommandSet( 1 );
			}
			
			if ( state == GAMEOVER ) {
				canvas.setCommandSet( 4 );
			}
			
			// Arriving on the high-score screen after finishing the game uses command set 7,
			// overriding the set chosen above.
			if ( !( state == REINTRO || ( state == QUITGAME || state == SELECTLANG ) ) && ( flags[ 37 ][ 0 ] == 1 ) && ( nameChecked == 0 ) && ( state == HIGHSCORES ) ) {
				canvas.setCommandSet( 7 );
			}
			
			// After done is set the loop keeps running until transition reaches 8, so the fade-out
			// finishes before the method returns.
			while ( !done || canvas.transition < 8 ) {
				
				long frameStart = System.currentTimeMillis();
				
				// world.counter is restored after the repaint, so menu frames leave it where the
				// game left it.
				int savedCounter = world.counter;
				
				if ( !done ) {
					
					if ( canvas.keyStates[ Canvas.UP ] ) {
						if ( entry > 0 ) {
							if ( !(state == PAUSE && entry <= 2) ) {
								entry--;
							}
						}
					}
					
					if ( canvas.keyStates[ Canvas.DOWN ] ) {
						if ( entry < menuItems.length - 1 ) {
							entry++;
						}
					}

					// Confirm test: OK, Next, Select or FIRE on states up to CREDITS; Yes
					// anywhere; Next on PAUSEHELP; FIRE on the reset, exit, overwrite and
					// game-over prompts; key 19 on PAUSE; FIRE or Select on the language list.
					if ( !( state == REINTRO || state == QUITGAME || state == SELECTLANG ) && state <= CREDITS && 
							(
									canvas.lastCommand == canvas.cmdOk || canvas.lastCommand == canvas.cmdNext || 
									canvas.lastCommand == canvas.cmdSelect || canvas.keyStates[ Canvas.FIRE ]
									) 
									|| canvas.lastCommand == canvas.cmdYes || 
									(state == PAUSEHELP &&
									( canvas.lastCommand == canvas.cmdNext )) ||
									( (
									  state == RESETSCORES || state == EXITCONFIRM || 
									  state == SAVEGAME || state == GAMEOVER ) && 
									  canvas.keyStates[ Canvas.FIRE ] 
									      ) || canvas.keyStates[ 19 ] && state == PAUSE || 
									      state == SELECTLANG && 
									      ( 
									    	  canvas.keyStates[ Canvas.FIRE ] || 
									    	  canvas.lastCommand == canvas.cmdSelect )
									    
									    )
					{
						fadeLevel = 1;
						switch ( state ) {
						case MENU:
							switch ( entry ) {
							case 0:
								// With no record stored under "r", the first menu item shows the
								// last entry of texts as a story page instead of starting play.
								if ( readRecord ( "r" ) == null ) {
									// no saved game: show the story text before starting
									if ( mPhase == 0 )
									{
										canvas.clearCommands();
										mPhase = 1;
										canvas.setCommandSet( 7 );
										// The last entry of texts is used as the story text here
										// and in SAVEGAME.
										menuItems = texts[ texts.length - 1 ];
										// FIRE is cleared so the press that opened the story page
										// does not also confirm it.
										canvas.keyStates[ Canvas.FIRE ] = false;
									}
									
								} else {
									// A saved game exists, so the GAME screen offers texts[1]: row
									// 1 continues, and row 0 starts over after a confirmation.
									menuItems = texts[ 1 ];
									state = GAME;
									entry = 0;
									
									canvas.setCommandSet( 6 );
									canvas.keyStates[ Canvas.FIRE ] = false;
								}
								break;
							case 1:
								// Each option row is the label from texts[13] joined to its
								// value text; difficulty picks one of three values (index 1 to 3),
								// while soundOff and hideHints index down from 5, so a value of 0
								// shows item 5 and 1 shows item 4.
								menuItems = new byte[][ ] { 
										concat( texts[ 13 ][ 0 ], texts[ 13 ][ 1 + difficulty ] ),
										concat( texts[ 13 ][ 6 ],
												texts[ 13 ][ 5 - soundOff ] ),
												concat( texts[ 13 ][ 7 ],
														texts[ 13 ][ 5 - hideHints ] ),
														texts[ 7 ][ 0 ]
												};
								state = OPTIONS;
								entry = 0;
								
								canvas.setCommandSet( 6 );
								break;
							case 2:
								menuItems = texts[ 2 ];
								state = CREDITS;
								canvas.setCommandSet( 7 );
								break;
							// Shows the table read-only. bestScore follows the top entry, and rows
							// 1, 2 and 8 stay empty.
							case 3:								
								bestScore = highScores[ 0 ];
	 							menuItems = new byte[ 9 ][ 0 ];
								menuItems[ 0 ] = texts[ 0 ][ 3 ];
								for ( int row = 3; row < 8; row++ ) {
									menuItems[ row ] = ( ( highScoreNames[ row - 3 ] + "     " ).substring( 0, 4 ) + "     " + ( ( "" + highScores[ row - 3 ] + "00     " ).substring( 0, 6 ) ) ).getBytes();
								}
								state = HIGHSCORES;
								canvas.setCommandSet( 7 );
								break;
							case 4:
								menuItems = texts[ 3 ];
								state = CREDITS;
								canvas.setCommandSet( 2 );
								break;
							case 5:
								
								menuItems = new byte[ 3 ][ 0 ];
								menuItems[ 0 ] = texts[ 8 ][ 0 ];
								state = EXITCONFIRM;
								canvas.setCommandSet( 4 );
								break;
							default:
								break;
							}
							
							// On the story page a FIRE or OK press is turned into cmdOk, which the
							// drawing code below checks to start the new game. In every other case
							// the command is consumed here.
							if ( mPhase < 1 || !( canvas.keyStates[ Canvas.FIRE ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = null;
							} else if ( ( mPhase >= 1 ) && ( canvas.keyStates[ Canvas.FIRE ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = canvas.cmdOk;
							}
							// Any main-menu choice stops the theme.
							stopSounds();
							break;
						case GAME:
							// On the game screen item 1 ends the loop with continueGame set; item 0
							// asks before overwriting the saved game.
							if ( entry == 1 ) {
								// Continue: ends the session with continueGame set, so run() loads
								// record "r".
								continueGame = true;
								done = true;
								canvas.clearCommands();
							} else {
								// German needs two rows for the overwrite question; other
								// languages use texts[9][0].
								menuItems = new byte[ 3 ][ 0 ];
								if ( language == LANG_GERMAN ) {
									menuItems[ 0 ] = "Gespeichertes".getBytes();
									menuItems[ 1 ] = "Spiel \u00fcberschreiben?".getBytes();
								} else {
									menuItems[ 0 ] = texts[ 9 ][ 0 ];
								}
								state = SAVEGAME;
								canvas.setCommandSet( 4 );
							}
							canvas.lastCommand = null;
							break;
						case OPTIONS:
							
							if ( entry == 0 ) {
								{
									// The difficulty cycles 0, 1, 2, 0.
									difficulty = ( difficulty + 1 ) % 3;
									
									menuItems[ 0 ] = concat( 
											texts[ 13 ][ 0 ], 
											texts[ 13 ][ 1 + difficulty ] );
									canvas.lastCommand = null;
									
									saveDifficulty();
								}
							} else
							{

								// Rows 1 and 2 are the sound and hint switches. After each toggle,
								// saveSoundFlag and updateHintsFlag read the new row text to
								// derive the stored setting.
								if ( entry < 3 ) {
									if ( entry == 1 ) {

										if ( language == LANG_ENGLISH || language == LANG_GERMAN || language == LANG_ITALIAN ) {
											
											// The label's length in bytes differs per language, so
											// the prefix kept before the value varies: 6 here, 3
											// for French, 7 for Dutch and Spanish. The value swaps
											// between items 4 and 5 of texts[13].
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 6 ), 
														( endsWith( 
																menuItems[ entry ],
																texts[ 13 ][ 4 ]
																) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);
										} else if ( language == LANG_FRENCH ) {
											
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 3 ), 
														( endsWith( 
																menuItems[ entry ],
																texts[ 13 ][ 4 ]
																) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);
											
										} else if ( language == LANG_DUTCH || language == LANG_SPANISH ) {
											
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 7 ), 
														( endsWith( 
																menuItems[ entry ],
																texts[ 13 ][ 4 ]
																) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);
												
										}
										
										saveSoundFlag();

									} else if ( entry == 2 ) {
										// The hints label keeps 6 bytes in English, 9 in German,
										// Spanish and French, and 13 in Italian and Dutch.
										if ( language == LANG_ENGLISH ) {
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 6 ), 
																( endsWith( 
																		menuItems[ entry ],
																		texts[ 13 ][ 4 ]
																		) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);															
										} else if ( language == LANG_GERMAN || language == LANG_SPANISH || language == LANG_FRENCH ) {
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 9 ), 
																( endsWith( 
																		menuItems[ entry ],
																		texts[ 13 ][ 4 ]
																		) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);															
										} else if ( language == LANG_ITALIAN || language == LANG_DUTCH )  {
											menuItems[ entry ] = 
												concat(
														copyRange( 
																menuItems[ entry ], 0, 13 ), 
																( endsWith( 
																		menuItems[ entry ],
																		texts[ 13 ][ 4 ]
																		) ? texts[ 13 ][ 5 ] : texts[ 13 ][ 4 ] ) 
													);															
										}
									
										updateHintsFlag();
										
									}
								} else
								{
									// Row 3 asks for confirmation before resetting the table.
									state = RESETSCORES;
									menuItems = new byte[ ][ ] { texts[ 7 ][ 0 ], new byte[ 0 ] };
									canvas.setCommandSet( 4 );
								}
								
								canvas.lastCommand = null;
								
							}
							
							break;
						case PAUSE:
							// Key 19 acts as a choice of row 2, resume.
							if ( canvas.keyStates[ 19 ] ) {
								entry = 2;
							}
							switch ( entry ) {
							// Resume returns false at once, without a fade, back into the level's
							// frame loop.
							case 2:
								canvas.setCommandSet( 0 );
								canvas.lastCommand = null;
								return false;
							// Options reached from the pause menu have only three rows, without
							// the reset-scores row, and use command set 9.
							case 3:
								menuItems = new byte[ ][ ] {
										concat( texts[ 13 ][ 0 ], texts[ 13 ][ 1 + difficulty ] ),
										concat( texts[ 13 ][ 6 ], texts[ 13 ][ 5 - soundOff ] ),
										concat( texts[ 13 ][ 7 ], texts[ 13 ][ 5 - hideHints ] )
								};
								state = OPTIONS;
								canvas.setCommandSet( 9 );
								entry = 0;
								canvas.lastCommand = null;
								break;
							case 4:
								menuItems = texts[ 2 ];
								state = PAUSEHELP;
								canvas.lastCommand = null;
								canvas.setCommandSet( 8 );
								canvas.keyStates[ Canvas.FIRE ] = false;
								break;
							// Quit returns true; the level loop then sets currentLevel to -2 and
							// fades out to the main menu.
							case 5:
								canvas.hasSoftKeys = false;
								canvas.clearCommands();
								canvas.lastCommand = null;
								canvas.mode = 100;
								state = QUITGAME;
								return true;
							default:
								break;
							}
							break;
						case HIGHSCORES:
							
							// The cursor returns to row 0 after a name was saved, and otherwise to
							// row 3, the high-score item.
							if ( menuResult == 1 ) {
								entry = 0;
							} else {
								entry = 3;
							}
							menuResult = 0;
							
							// flags[37][0] equal to 1 marks arrival from a finished game; nameChecked
							// makes the name check run only once per call.
							if ( flags[ 37 ][ 0 ] == 1 && nameChecked == 0 ) {
								nameChecked = 1;
								stopSounds();
								if ( hasHighScore () == 1 )
								{
									entry = 0;
									showNameEntry();
								} else {
									canvas.setCommandSet( 1 );
									menuItems = texts[ 0 ];
									state = MENU;
									entry = 0;
									playSound( 0 );
								}
								canvas.lastCommand = null;
							} else {
								menuItems = texts[ 0 ];
								state = MENU;
								canvas.lastCommand = null;
								canvas.setCommandSet( 1 );
								playSound( 0 );
							}
							
							break;
						case CREDITS:
						case PAUSEHELP:
							
							// the instructions span three pages
							if ( menuItems == texts[ 3 ] ) {
								menuItems = texts[ 4 ];
							} else if ( menuItems == texts[ 4 ] ) {
								menuItems = texts[ 5 ];
								canvas.setCommandSet( 7 );
							} else {
								// On leaving, the menu cursor goes back to the item that opened
								// the screen: 2 for texts[2], 4 for the instructions.
								if ( menuItems == texts[ 2 ] ) {
									entry = 2;
								} else {
									entry = 4;
								}
								if ( state != PAUSEHELP )
								{
									menuItems = texts[ 0 ];
									state = MENU;
									canvas.setCommandSet( 1 );
									playSound( 0 );
								}
							}
							canvas.lastCommand = null;
							break;
						case RESETSCORES:
							// 245 matches the first entry of highScores, the same value set
							// when the table is first shown.
							bestScore = 245;
							resetHighScores();
							saveHighScores();
							loadHighScores();
							menuItems = new byte[ 9 ][ ];
							menuItems[ 0 ] = texts[ 0 ][ 3 ];
							for ( int row = 3; row < 8; row++ ) {
								menuItems[ row ] = ( ( highScoreNames[ row - 3 ] + "     " ).substring( 0, 4 ) + "     " + ( ( "" + highScores[ row - 3 ] + "00     " ).substring( 0, 6 ) ) ).getBytes();
							}
							state = HIGHSCORES;
							canvas.setCommandSet( 7 );
							canvas.lastCommand = null;
							break;
						// Exit confirmed: the MIDlet asks to be destroyed and runMenu returns
						// true, which ends run().
						case EXITCONFIRM:
							notifyDestroyed();
							return true;
						// Confirming the overwrite shows the story page; the new game starts once
						// the drawing code sees OK.
						case SAVEGAME:
							if ( mPhase == 0 )
							{
								mPhase = 1;
								canvas.setCommandSet( 7 );
								menuItems = texts[ texts.length - 1 ];
								canvas.keyStates[ Canvas.FIRE ] = false;
							}
							if ( mPhase >= 1 && ( canvas.keyStates[ Canvas.FIRE ] || canvas.lastCommand == canvas.cmdOk ) ) {
								canvas.lastCommand = canvas.cmdOk;
							}
							break;
						// FIRE on game over continues from the checkpoint, and run() gives full
						// health after a death.
						case GAMEOVER:
							stopSounds();
							continueGame = true;
							done = true;
							canvas.clearCommands();
							canvas.lastCommand = null;
							break;
						case SELECTLANG:
							
							// The language list is in LANG_ order, so the row index is the
							// language.
							language = entry;
							canvas.clearCommands();
							canvas.lastCommand = null;
							
							// All soft-key commands are rebuilt with labels in the new language.
							// cmdSkip is not cleared, but every listed language assigns it.
							canvas.cmdPause = null;
							canvas.cmdSelect = null;
							canvas.cmdNext = null;
							canvas.cmdBack = null;
							canvas.cmdYes = null;
							canvas.cmdNo = null;    	
							canvas.cmdMenu = null;      	
							canvas.cmdOk = null;

							switch ( language ) {
							case LANG_ENGLISH:
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Select ", Command.OK, 0);
								canvas.cmdNext = new Command( "Next ", Command.OK, 0);
								canvas.cmdBack = new Command( "Back ", Command.OK, 1);
								canvas.cmdYes = new Command( "Yes ", Command.OK, 0);
								canvas.cmdNo = new Command( "No ", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Skip ", Command.OK, 1);

								break;
							case LANG_GERMAN:						
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Auswahl", Command.OK, 0);
								canvas.cmdNext = new Command( "Weiter", Command.OK, 0);
								canvas.cmdBack = new Command( "Zur\u00fcck", Command.OK, 1);
								canvas.cmdYes = new Command( "Ja", Command.OK, 0);
								canvas.cmdNo = new Command( "Nein", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Men\u00fc", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK", Command.OK, 1);
								canvas.cmdSkip = new Command( "\u00dcberspr...", Command.OK, 1);

								break;
							case LANG_ITALIAN:							
								
								canvas.cmdPause = new Command( "Pausa", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Seleziona", Command.OK, 0);
								canvas.cmdNext = new Command( "Successivo", Command.OK, 0);
								canvas.cmdBack = new Command( "Indietro", Command.OK, 1);
								canvas.cmdYes = new Command( "Si", Command.OK, 0);
								canvas.cmdNo = new Command( "No", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Salta ", Command.OK, 1);

								break;
							case LANG_DUTCH:						
								
								canvas.cmdPause = new Command( "Pauze", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Kiezen", Command.OK, 0);
								canvas.cmdNext = new Command( "Volgende", Command.OK, 0);
								canvas.cmdBack = new Command( "Terug", Command.OK, 1);
								canvas.cmdYes = new Command( "Ja", Command.OK, 0);
								canvas.cmdNo = new Command( "Nee", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Oversl...", Command.OK, 1);

								break;
							case LANG_SPANISH:						
								
								canvas.cmdPause = new Command( "Pausa ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "Selecc. ", Command.OK, 0);
								canvas.cmdNext = new Command( "Siguiente ", Command.OK, 0);
								canvas.cmdBack = new Command( "Atr\u00e1s ", Command.OK, 1);
								canvas.cmdYes = new Command( "S\u00ed ", Command.OK, 0);
								canvas.cmdNo = new Command( "No ", Command.OK, 1);    	
								canvas.cmdMenu = new Command( "Men\u00fa ", Command.OK, 1);      	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "Salir ", Command.OK, 1);

								break;
							case LANG_FRENCH:					
								
								canvas.cmdPause = new Command( "Pause ", Command.OK, 1 );
								canvas.cmdSelect = new Command( "S\u00e9lect...", Command.OK, 0 );
								canvas.cmdNext = new Command( "Suivant ", Command.OK, 0);
								canvas.cmdBack = new Command( "Retour ", Command.OK, 1);
								canvas.cmdYes = new Command( "Oui", Command.OK, 0);
								canvas.cmdNo = new Command( "Non", Command.OK, 1);   	
								canvas.cmdMenu = new Command( "Menu ", Command.OK, 1);     	
								canvas.cmdOk = new Command( "OK ", Command.OK, 1);
								canvas.cmdSkip = new Command( "suivant", Command.OK, 1);

								break;
							default:
								break;
							}
							
							entry = 0;
							// Texts are reloaded for the new language, which also rebuilds flags
							// and the route table.
							loadData();
							menuItems = texts[ 0 ];
							state = MENU;
							canvas.setCommandSet( 1 );
							playSound( 0 );
							break;
						default:
							break;
						}
						
					}

					// Back-type input: key 14, No or Menu on any screen, Back or fire on the pause
					// help, Back in the options, or key 19 on any screen except game over.
					if ( canvas.keyStates[ 14 ] 
						    || canvas.lastCommand == canvas.cmdNo || canvas.lastCommand == canvas.cmdMenu 
						    || 
						    (
						    	(
						    		state == PAUSEHELP && 
						    		(
						    			( canvas.lastCommand == canvas.cmdBack || canvas.keyStates[ Canvas.FIRE ] )
						    				)
						    				)
						    				||
						    				(
						    					state == OPTIONS &&
						    					(
						    						canvas.lastCommand == canvas.cmdBack 
						    				)
						    				)
						    				||
						    				(
						    					canvas.keyStates[ 19 ] && state != GAMEOVER
						    			)
						    		)
						    		)
					{
						// toMenu marks screens that go straight back to the main menu; the block
						// after the switch then restores the cursor.
						boolean toMenu = false;
						switch ( state ) {
						case GAME:
						case CREDITS:
						case EXITCONFIRM:
							toMenu = true;
							break;
						case OPTIONS:
						case PAUSEHELP:
							// From the pause menu, options and help return to the pause screen
							// with the cursor on the item that opened them: 3 for options, 4 for
							// help.
							if ( !fromMainMenu )
							{
								menuItems = texts[ 6 ];
								
								entry = ( state == PAUSEHELP ? 4 : 3 );
								
								state = PAUSE;
								canvas.lastCommand = null;
								canvas.setCommandSet( 1 );
								break;
							}
							entry = 1;
							toMenu = true;
							break;
						// Going back from the table lands on row 3, the high-score item.
						case HIGHSCORES:
							entry = 3;
							menuItems = texts[ 0 ];
							state = MENU;
							canvas.setCommandSet( 1 );
							canvas.lastCommand = null;
							playSound( 0 );
							break;
						// Going back from the reset prompt rebuilds the four option rows and
						// leaves the cursor on row 3.
						case RESETSCORES:
							menuItems = new byte[ ][ ] {
									concat( texts[ 13 ][ 0 ], texts[ 13 ][ 1 + difficulty ] ),
									concat( texts[ 13 ][ 6 ], texts[ 13 ][ 5 - soundOff ] ),
									concat( texts[ 13 ][ 7 ], texts[ 13 ][ 5 - hideHints ] ),
									texts[ 7 ][ 0 ]
							};
							state = OPTIONS;
							canvas.setCommandSet( 6 );
							entry = 3;
							canvas.lastCommand = null;
							break;
						case SAVEGAME:
							entry = 0;
							menuItems = texts[ 1 ];
							state = GAME;
							canvas.setCommandSet( 6 );
							canvas.lastCommand = null;
							break;
						// Backing out of game over offers name entry when the score qualifies, and
						// otherwise returns to the menu.
						case GAMEOVER:
							stopSounds();
							
							if ( hasHighScore () == 1 )
							{
								entry = 0;
								showNameEntry();
							} else {
								canvas.setCommandSet( 1 );
								menuItems = texts[ 0 ];
								state = MENU;
								entry = 0;
								playSound( 0 );						
								
							}
							
							canvas.lastCommand = null;

							break;
						default:
							break;
						}
						
						// This is the menu counterpart of the reference test above, and it must
						// run before menuItems is replaced.
						if ( toMenu ) {
							// put the cursor back on the menu item the screen came from
							if ( menuItems == texts[ 1 ] ) {
								entry = 0;
							} else if ( menuItems == texts[ 2 ] ) {
								entry = 2;
							} else if ( menuItems == texts[ 3 ] || 
									menuItems == texts[ 4 ] || 
									menuItems == texts[ 5 ] ) 
								{
								entry = 4;
							} else if ( menuItems == texts[ 8 ] ) {
								entry = 5;
							}
							menuItems = texts[ 0 ];
							state = MENU;
							canvas.lastCommand = null;
							canvas.setCommandSet( 1 );
							playSound( 0 );
						}
					}

					// Keys are cleared after each frame's handling, so one press moves the cursor
					// or confirms only once.
					canvas.keyStates[ Canvas.UP ] = false;
					canvas.keyStates[ Canvas.DOWN ] = false;
					canvas.keyStates[ Canvas.FIRE ] = false;
					canvas.keyStates[ Canvas.LEFT ] = false;
					canvas.keyStates[ Canvas.RIGHT ] = false;
					canvas.keyStates[ 13 ] = false;
					canvas.keyStates[ 14 ] = false;
					canvas.keyStates[ 19 ] = false;
				}
				
				// offX and offY move one pixel per frame and reverse at 0 and at the full
				// scrollable range. Only the title screen moves them, and only before the story
				// page.
				if ( fromMainMenu && mPhase == 0 ) {
					// bounce the background scroll offsets between the map edges
					if ( offX == 0 || offX == ( mapWidth - viewTilesX ) << 3 ) {
						stepX = -stepX;
					}
					if ( offY == 0 || offY == ( mapHeight - screenRows ) << 3 ) {
						stepY = -stepY;
					}
					offX += stepX;
					offY += stepY;
					
					if ( canvas.mode == 100 ) {
						canvas.setCommandSet( 1 );
					}
				}

				// Title-style layout for the main-menu screens below HIGHSCORES while no name form
				// is open. Other screens use the centred layout further down.
				if ( fromMainMenu && state < HIGHSCORES && activeCommand == null ) {

					y = ( screenRows << 2 ) - 63;
					y = fromMainMenu ? y + 12 : y;

					world.targetGraphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
					world.targetGraphics.setColor( 0x000000 );
					world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
					
					// cmdOk while the story page shows starts a new game, with continueGame false
					// and the session done.
					if ( mPhase == 1 && canvas.lastCommand == canvas.cmdOk )
					{
						continueGame = false;
						done = true;
						canvas.clearCommands();
						canvas.lastCommand = null;
					}
					
					canvas.graphics.setColor( 0x000000 );
					
					// Clears either the whole story area or a 12-pixel strip at y 128.
					canvas.graphics.fillRect( 0, ( mPhase >= 1 ) ? 0 : 128, 128, ( mPhase >= 1) ? 140 : 12 );
					
					if ( mPhase == 0 && state == MENU ) {
						canvas.graphics.drawImage( logoImage, canvas.getWidth() / 2, 11, Graphics.HCENTER | Graphics.TOP );
						canvas.graphics.drawImage( pictureImage, canvas.getWidth() / 2, 38, Graphics.HCENTER | Graphics.TOP );
					}
					
					if ( state == OPTIONS ) {
						
						if ( language == LANG_ENGLISH ) {
							drawString( "OPTIONS", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_GERMAN ) {
							drawString( "Optionen", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_ITALIAN ) {
							drawString( "Opzioni", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_DUTCH ) {
							drawString( "Opties", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_FRENCH ) {
							drawString( "Options", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						} else if ( language == LANG_SPANISH ) {
							drawString( "Opciones", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
						}
					}
					
					// Menus of fewer than five rows are moved down by half the missing spacing:
					// three rows shift by (5 - 3) * 13 / 2 = 13 pixels. Longer menus move up.
					y += ( ( 5 - menuItems.length ) * 13 ) >> 1;
					y = mPhase >= 1 ? 2 : y;
					for ( int row = 0; row < menuItems.length; row++ ) {
						// Story rows are 11 pixels apart, with rows 0 and 1 sharing a line. Menu
						// rows are 13 pixels apart, starting 44 pixels below y.
						int drawY = ( mPhase >= 1 ? y + 
								( 11 * ( row > 0 ? ( row - 1 ) : row ) ) :
									y + ( 13 * row ) + ( ( 1 + 3 ) * 11 ) );
						int labelWidth = 0;
						if ( menuItems[ row ] == null ) {
							continue;
						}
						// On the story page rows 0 and 4 are headings drawn in the highlight
						// layer, and the row after each is drawn on the same line right after it;
						// that is why the loop index is advanced here. Rows after 5 are drawn 8
						// pixels higher.
						if ( mPhase == 1 ) {
							if ( row == 0 || row == 4 ) {
								
								drawBytes( menuItems[ row ], 1, drawY, canvas.graphics, 30, 1 );
								labelWidth = computeWidth( menuItems[ row ] );
								row++;
							}
														
							drawBytes( menuItems[ row ], 1 + labelWidth, drawY - ( ( row > 5 ) ? 8 : 0 ), canvas.graphics, 30, 0 );
						} else {
							drawBytes( menuItems[ row ], canvas.getWidth() / 2, drawY, canvas.graphics, 17, ( entry == row && mPhase == 0 ) ? 1 : 0 );
						}
					}
				} else {
					if ( activeCommand == null ) {
						// Centres the rows around screenRows<<2; from the pause screen the centre
						// sits 8 pixels higher.
						int topY = ( ( fromMainMenu ? screenRows : screenRows - 2 ) << 2 ) - ( ( ( menuItems.length * 13 ) - 2 ) >> 1 ); 
						world.targetGraphics.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
						world.targetGraphics.setColor( 0x000000 );
						// Exactly one of these two fills paints the whole screen each frame,
						// because their conditions are complements of each other.
						if ( state != PAUSE && ( ( state != OPTIONS && state != PAUSEHELP ) || fromMainMenu ) && mPhase < 1 ) {
							world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
						}
						if ( state == PAUSE || 
								( 
										( state == OPTIONS ||
												state == PAUSEHELP ) &&
												!fromMainMenu 
										) ||
										mPhase >= 1 ) {
							world.targetGraphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
						}
						topY = ( mPhase >= 1 ) ? 2 : topY;
						// In story mode entry becomes 20, past every row, so nothing is
						// highlighted.
						entry = ( mPhase >= 1 ) ? 20 : entry;
						if ( state == CREDITS || state == PAUSEHELP ) {
							// Credits and help get a heading: texts[0][2] for the page texts[2],
							// and texts[0][4] for the instruction pages.
							drawBytes( menuItems == texts[ 2 ] ? texts[ 0 ][ 2 ] : texts[ 0 ][ 4 ], canvas.getWidth() / 2, ( state == PAUSEHELP ) ? 10 : 15, canvas.graphics, 17, 1 );
						}
						
						if ( state == OPTIONS ) {
							if ( language == LANG_ENGLISH ) {
								drawString( "OPTIONS", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_GERMAN ) {
								drawString( "Optionen", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_ITALIAN ) {
								drawString( "Opzioni", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_DUTCH ) {
								drawString( "Opties", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_FRENCH ) {
								drawString( "Options", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							} else if ( language == LANG_SPANISH ) {
								drawString( "Opciones", canvas.getWidth() / 2, 16, canvas.graphics, 17, 1 );
							}
						}
						
						for ( int row = 0; row < menuItems.length; row++ ) {
							int rowY = ( mPhase >= 1 ? topY + ( ( row > 0 ? ( row - 1) : row ) * 11 ) : topY + ( 11 * ( row + 2 ) ) ), labelWidth = 0;
							if ( menuItems[ row ] == null ) {
								continue;
							}
							if ( mPhase == 1 ) {
								if ( row == 0 || row == 4 ) {
									drawBytes( menuItems[ row ], 1, rowY, canvas.graphics, 30, 1 );
									labelWidth = computeWidth( menuItems[ row ] );
									row++;												
								}			
															
								drawBytes( menuItems[ row ], 1 + labelWidth, rowY - ( ( row > 5 ) ? 8 : 0 ), canvas.graphics, 30, 0 );
															
							} else if ( activeCommand == null ) {
								// Highlight rules: the cursor row is highlighted except on the
								// high-score, help, credits and overwrite screens, and row 0 of
								// the pause and high-score screens is highlighted as a title.
								drawBytes( menuItems[ row ], canvas.getWidth() / 2, rowY, canvas.graphics, 17, 
										( 
												( 
														entry == row &&
														state != HIGHSCORES && ( state != PAUSEHELP & state != CREDITS ) && state != SAVEGAME 
												) ||
												(
														state == PAUSE && row == 0
												) ||
												(
														state == HIGHSCORES && row == 0
												)
										) ? 1 : 0 );
							}
						}
						
						if ( mPhase == 1 && canvas.lastCommand == canvas.cmdOk )
						{
							continueGame = false;
							done = true;
							canvas.clearCommands();
							canvas.lastCommand = null;
						}

						if ( state != REINTRO && state != QUITGAME && state != SELECTLANG ) {
							// Identity of the first row with texts[13][13] or [13][14] decides
							// which sprite decorates the screen.
							if ( menuItems[ 0 ].equals ( texts[ 13 ][ 13 ] ) && activeCommand == null ) {
								world.drawSprite( ( short ) ( world.offsetX + ( ( viewTilesX ) << 2 ) ), ( short ) ( world.offsetY + topY + ( 3 * 13 ) + 10 ), 24, ( byte ) 0, ( byte ) 0 );
							}
							if ( menuItems[ 0 ].equals ( texts[ 13 ][ 14 ] ) ) {
								world.drawSprite( ( short ) ( world.offsetX + ( ( viewTilesX ) << 2 ) ), ( short ) ( world.offsetY + topY + ( 3 * 13 ) + 8 ), 27, ( byte ) 0, ( byte ) 0 );
							}
						}
						
					}
				}
				
				// transition steps once per frame toward 8 when done and toward 0 otherwise, and
				// the loop exits only at 8.
				if ( done ) {
					if ( canvas.transition < 8 ) {
						canvas.transition++;
					}
				} else {
					if ( canvas.transition > 0 ) {
						canvas.transition--;
					}
				}

				canvas.repaint();
				canvas.serviceRepaints();
				
				world.counter = savedCounter;
				
				// Each frame lasts at least 70 ms.
				while ( ( System.currentTimeMillis() - frameStart ) < 70L ) {
					Thread.yield();
				}
				
			}
			
		} catch ( Exception e )
		{
			
		}	
		return false;
    }


    private static byte[][] byteTable;

    /**
     * Stores difficulty as one byte in record 1 of store "d", creating the record on first use.
     */
    public void saveDifficulty() {
        RecordStore recordStore = null;
        ByteArrayOutputStream bos = null;
        
        try {
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // writeByte keeps only the low 8 bits of difficulty. readByte in loadProgress sign-extends
            // them, so only -128..127 comes back unchanged; 200, for example, returns as -56.
            dos.writeByte(difficulty);
            dos.flush();

            byte[] byteArray = bos.toByteArray();
            recordStore = RecordStore.openRecordStore("d", true);
            
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
            // Any failure above lands in the catch, which closes the store and leaves the previous
            // record as it was.
            recordStore.closeRecordStore();
			recordStore = null;

            bos = null;
        } catch (Exception error) {
            closeStore(recordStore);
        }
    }
    
    public void saveSoundFlag() {
        RecordStore recordStore = null;
        ByteArrayOutputStream bos = null;
        
        // soundOff is 0 when endsWith matches and 1 otherwise, and that value is what gets stored in
        // "a".
        soundOff = endsWith(menuItems[1], texts[13][5]) ? 0 : 1;

        try {
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(soundOff);
            dos.flush();

            byte[] byteArray = bos.toByteArray();
            // Record 1 of store "a" is created on the first save and overwritten afterwards. A
            // failure closes the store and keeps the old value.
            recordStore = RecordStore.openRecordStore("a", true);
            
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
            recordStore.closeRecordStore();
			recordStore = null;

            bos = null;
        } catch (Exception error) {
            closeStore(recordStore);
        }
    }
         
    public void loadDifficulty() {
        RecordStore recordStore = null;
        ByteArrayInputStream bis = null;

        try {
            // Opening with create=true means a first run gets an empty store, so difficulty keeps its
            // current value.
            recordStore = RecordStore.openRecordStore("d", true);
            
            if (recordStore.getNumRecords() > 0) {
                byte[] byteArray = recordStore.getRecord(1);
                if (byteArray != null) {
					bis = new ByteArrayInputStream(byteArray);
					DataInputStream dis = new DataInputStream(bis);

                    // Only the first byte of record 1 is used.
                    difficulty = dis.readByte();
                    
                    dis = null;
					bis = null;
                }
            }
            recordStore.closeRecordStore();
			recordStore = null;
        } catch (Exception error) {
        }
    }
    
    public void updateHintsFlag() {
        // The row ends with texts[13][5] when hints are on, which maps to hideHints 0.
        boolean hintsOn = endsWith(menuItems[2], texts[13][5]);
        int hintsOff = hintsOn ? 0 : 1;
    
        // The record is written only when the flag changes, which keeps RMS writes out of repeated
        // calls. hideHints starts as run() reads it from "b" (0 when there is none), so a first
        // result equal to the stored value writes nothing.
        if (hideHints != hintsOff) {
            hideHints = hintsOff;

            writeRecordShort("b", hintsOff);
        }
    }
    
    // plays the selected cutscene until it ends or is skipped
    private void playCutscene() {
        try {
            canvas.transition = 0;

            switch (cutscene) {
                case 0:
					canvas.layerImages = new Image[2];
					canvas.layerX = new int[2];
					canvas.layerY = new int[2];
					canvas.layerImages[0] = Image.createImage("/cut0.png");
					canvas.layerImages[1] = Image.createImage("/cut1.png");
                    break;
                
                case 1:
					canvas.layerImages = new Image[3];
					canvas.layerX = new int[3];
					canvas.layerY = new int[3];
					canvas.layerImages[0] = Image.createImage("/cut0.png");
					canvas.layerImages[2] = Image.createImage("/car.png");
					// Layer 1 reuses layer 0's image, so the two scroll side by side as one
					// endless strip.
					canvas.layerImages[1] = canvas.layerImages[0];
					canvas.lines = null;
                    break;

                case 2:
					canvas.layerImages = new Image[2];
					canvas.layerX = new int[2];
					canvas.layerY = new int[2];
					canvas.layerImages[0] = Image.createImage("/fall.png");
					canvas.layerImages[1] = Image.createImage("/hel.png");
					canvas.lines = null;
                    break;
            }
            
            // phaseTime counts frames from 0 and drives every scene's timeline.
            int phaseTime = 0;
            boolean done = false;
            
            canvas.keyStates[Canvas.FIRE] = false;
            canvas.keyStates[Canvas.RIGHT] = false;
            canvas.keyStates[13] = false;
            canvas.keyStates[14] = false;
            canvas.lastCommand = null;
            
            canvas.setCommandSet(10);
            
            while (!done) {     // while notDone
                long checkpoint = System.currentTimeMillis();

                // Skipping is ignored for the first 9 frames, so a press carried over from the
                // menu cannot end the scene at once.
                if (phaseTime > 8 && (
                    canvas.keyStates[Canvas.FIRE] ||
                    canvas.keyStates[14] ||
                    canvas.lastCommand == canvas.cmdSkip
                )) {
                    done = true;
                }
                
                // animate some
                switch (cutscene) {
                     case 0:
                         // Timeline of scene 0: the first text shows while layer 1 slides left one
                         // pixel per frame from x 140 until frame 160. The power-failure text runs
                         // from frame 193 to 271, and the last text starts at 272, when layerStyle
                         // switches. The scene ends at frame 336, about 13.5 seconds at 40 ms per
                         // frame.
                         if (phaseTime < 160 || phaseTime == 192) {
                             if (language == LANG_ENGLISH) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant and the rest",
                                     "are on a tour of ",
                                     "Jurassic Park."};
                             }

                             if (language == LANG_GERMAN) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant und die",
                                     "anderen sind auf einer Tour",
                                     "durch den Jurassic Park."};
                             }

                             if (language == LANG_ITALIAN) {
                                 canvas.lines = new String[] {
                                     "Dott. Alan Grant e il resto",
                                     "del gruppo partecipano ad",
                                     "un tour al Jurassic Park"};
                             }

                             if (language == LANG_DUTCH) {
                                 canvas.lines = new String[] {
                                     "Dr. Alan Grant en de anderen",
                                     " maken een tocht door",
                                     "Jurassic Park."};
                             }

                             if (language == LANG_FRENCH) {
                                 canvas.lines = new String[] {
                                     "Le Dr Alan Grant et les",
                                     "autres font un tour",
                                     "de Jurassique Park."};
                             }

							// spanish
                             if (language == LANG_SPANISH) {
							 canvas.lines = new String[] {
								 "El doctor Alan Grant y",
								 "el resto del grupo",
								 "están dando una vuelta por",
							     "Parque Jurásico." };
							}

                             if (phaseTime < 160) {
                                 canvas.layerX[1] = 140 - phaseTime;
                                 canvas.layerY[1] = -24;
                             }
                         } else if (phaseTime > 192 && phaseTime < 272) {
                             // jolt is 1 for 4 frames out of every 32 (when phaseTime & 31 is 28
                             // to 31), which shakes both layers down one pixel.
                             int jolt = (phaseTime & 31) >= 28 ? 1 : 0;
                         
                             if (language == LANG_ENGLISH) {
                                 canvas.lines = new String[] {
                                     "When the power fails..."};
                             }

                             if (language == LANG_GERMAN) {
                                 canvas.lines = new String[] {
                                     "Der Strom fällt aus..."};
                             }

                             if (language == LANG_ITALIAN) {
                                 canvas.lines = new String[] {
                                     "Quando l'energia",
                                     "elettrica manca..."};
                             }

                             if (language == LANG_DUTCH) {
                                 canvas.lines = new String[] {
                                     "Toen de stroom uitviel..."};
                             }

                             if (language == LANG_FRENCH) {
                                 canvas.lines = new String[] {
                                     "lorsqu'il y a une",
                                     "coupure de courant"};
                             }

                             if (language == LANG_SPANISH) {
                                 canvas.lines = new String[] {
                                     "Cuando la energía",
                                     "eléctrica falla..."};
                             }

                             canvas.layerY[0] = jolt;
                             canvas.layerY[1] = jolt - 24;
                         } else if (phaseTime == 272 || phaseTime >= 336) {
                             if (language == LANG_ENGLISH) {
                                 canvas.lines = new String[] {
									"Group seperates with ",
									"Grant and kids together."};
                             }

                             if (language == LANG_GERMAN) {
                                 canvas.lines = new String[] {
									"Die Gruppe trennt sich,",
									"Grant und die Kinder",
									"bleiben zusammen."};
                             }

                             if (language == LANG_ITALIAN) {
								 canvas.lines = new String[] {
									"I gruppi si separano con",
									"Grant e i bambini insieme."};
                             }

                             if (language == LANG_DUTCH) {
                                 canvas.lines = new String[] {
									"De groep splitst zich:",
									"Grant blijft bij",
									"de kinderen."};
                             }

                             if (language == LANG_FRENCH) {
								 canvas.lines = new String[] {
									"Les groupes se séparent,",
									"Grant et les enfant",
									"restent ensemble"};
                             }

                             if (language == LANG_SPANISH) {
                                 canvas.lines = new String[] {
									"El grupo se separa con",
									"Grant y los niños",
									"se mantienen juntos"};
                             }

                             if (phaseTime == 272) {
                                 canvas.layerStyle = 1;
                             } else if (phaseTime >= 336) {
                                 done = true;
                             }
                         }
                         break;
                     case 1:
                         if (phaseTime > 8 && (
							canvas.keyStates[Canvas.FIRE] ||
                             canvas.keyStates[13])) {
                             done = true;
                         }
                         
                         // Layer 0 moves 6 pixels left per frame and wraps every 176 pixels: frame
                         // 29 gives -174 and frame 30 gives -4. Layer 1 follows 176 pixels to its
                         // right, so the pair covers the screen.
                         canvas.layerX[0] = (-phaseTime * 6) % 176;
                         canvas.layerX[1] = canvas.layerX[0] + 176;

                         // On about one frame in eight, layer 2 flips between y 0 and y 1.
                         if ((random.nextInt() & 7) == 0) {
                             canvas.layerY[2] = 1^canvas.layerY[2];
                         }
                         
                         // Frame 96 changes nothing; the scene ends at frame 128.
                         if (phaseTime == 96) {
                             break;
                         }
                         
                         if (phaseTime != 128) {
                             break;
                         }
                         
                         done = true;
                         break;
                    case 2:
                         if (phaseTime > 8 && (
							canvas.keyStates[Canvas.FIRE] ||
							canvas.keyStates[14])) {
                             done = true;
                         }
                         
						 // Layer 1 rises one pixel every 4 frames from y 32, and layer 0 rises one
						 // pixel every 2 frames from y 158. The scene ends at frame 216.
						 canvas.layerX[1] = - 64;
						 canvas.layerY[1] = 32 - (phaseTime >> 2);

                         if (phaseTime < 216) {
							 canvas.layerY[0] = 158 - (phaseTime >> 1);
                         } else {
                             done = true;
                         }
                         break;
                }

                canvas.repaint();
                canvas.serviceRepaints();		   
                
                while (true) {
                    long now = System.currentTimeMillis();

                    // 40 ms per frame
                    if (now - checkpoint >= 40L) {
                        break;
                    }

                    Thread.yield();
                }

                phaseTime++;
            } // frame loop
            
            for (int i = 0; i < canvas.layerImages.length; ++i) {
                canvas.layerImages[i] = null;
            }
            
            // Leaves the fade at its end value; the level loop sets it back to 0 on its first
            // frame.
            canvas.transition = 8;
            
            canvas.layerImages = null;
            canvas.lines = null;

            canvas.clearCommands();

            canvas.layerStyle = 0;
            
            // Scene 2 moved layer 0 vertically, so its offset is reset; the layerY array itself is
            // kept.
            if (cutscene == 2) {
                canvas.layerY[0] = 0;
            }
            cutscene = -1;
        } catch (Exception error) {
        }
        
        // this doesn't propagate key presses to the menu
        canvas.keyStates[Canvas.FIRE] = false;
        canvas.keyStates[Canvas.RIGHT] = false;
        canvas.keyStates[13] = false;
        canvas.keyStates[14] = false;
        canvas.lastCommand = null;
    }

	/**
	 * Classifies the ratio of two values.
	 * @param a first value
	 * @param b second value
	 * @return 0 if a/b is below 0.4142, 2 if b/a is below 0.4142, otherwise 1
	 */
	private int compareRatio(int a, int b) {
		// Both sides are cross-multiplied so no division is done; with a=4 and b=10, 40000 <
		// 41420 gives 0. Products overflow int once an argument passes about 214748, or 518000 on
		// the 4142 side.
		if (a * 10000 < 4142 * b) {
			// 0.4142 is tan 22.5 degrees. With the quadrant chosen by the caller, the three
			// results split a quarter turn into sectors of the eight-way hint arrow.
			return 0;
		} else if (b * 10000 < 4142 * a) {
			return 2;
		}
		
		return 1;
	}

    public static Command extraCommand;

    /**
     * The object the player last triggered. It is not triggered again until the player leaves its
     * touch box, which clears this field.
     */
    private static byte[] touchedObject;

    public static Image imgBG;

    public static Image rainImage;

    /**
     * Indexed by kind - 1: half-width, half-height for movement collisions, and the starting hit
     * points in actorHitPoints below.
     */
    private static final byte[] actorWidths = {12, 12, 4, 4};

    private static final byte[] actorHeights = {6, 6, 6, 6};

    private static final byte[] actorHitPoints = {10, 16, 1, 2};

    /**
     * Pixel position where the next level starts. Doors set it and the checkpoint stores it.
     */
    private static int spawnX;

    private static int spawnY;

    /**
     * Lines of the current level's dialog. Entry 0 is texts[13][22], and entries 1 onward come
     * from the level's text file. Dialog scripts store indices into this array.
     */
    private static byte[][] dialogLines;

    /**
     * Frames without movement or firing. After 256 of them, a side-facing player plays the idle
     * animation.
     */
    private static int idleFrames;

    /**
     * Camera lead added to the player position, moved 4 pixels per frame toward the wanted
     * direction. Horizontally it goes up to 26 either side; vertically it goes from -15 up to 26
     * down.
     */
    private static int camOffsetX;

    private static int camOffsetY;

    /**
     * Point that actors of kinds 3 and 4 head for: the player, or a type 3 particle once it is 15
     * frames old.
     */
    private static int focusX;

    private static int focusY;

    /**
     * Slide offset of the weapon panel, moving 2 per frame between -24 and 16.
     */
    private static int weaponPanelOffset;

    /**
     * Frames the item name stays up after a weapon change. It is set to 64 and lowered by 2 per
     * frame, so it lasts about 32 frames.
     */
    private static int weaponNameTimer;

    /**
     * True when the dialog belongs to an already completed object. Only its last pair shows and no
     * item is granted.
     */
    private static boolean replayDialog;

    /**
     * Spawn budget. It grows each frame, pays 60 + (2 - difficulty) * 40 per spawned actor, and is
     * refunded when an actor despawns off screen or is still alive at the end of the level.
     */
    private static int spawnCredit;

    /**
     * Sector of the hint arrow, 0 to 7, or -1 for none.
     */
    private static int hintDirection;

    /**
     * Puts the banner near the bottom of the play area instead of at the top.
     */
    private static boolean messageAtBottom;

    /**
     * Last pressed direction. facing turns toward it one step per frame, and the camera leads
     * toward it.
     */
    private static int wantedFacing;

    /**
     * Packed tables read one 4-bit field per hint direction. The columns and rows fields scale the
     * arrow's position across the view, and the frames field picks its sprite.
     */
    public int hintColumns = 286619510;

    public int hintRows = 343372818;

    public int hintFrames = 272842770;

    public static Image beatImage = null;

    /**
     * Game thread body: loading, the first sound prompt and the settings, then an endless cycle of
     * runMenu, a new game or checkpoint load, and the per-level loop. It returns when runMenu
     * reports exit, and any exception escaping the outer block ends the thread.
     */
    public void run() {
        world.createBuffer();
        world.originX = 23;
        world.originY = 20;
        world.rainX = new short[8];
        world.rainY = new short[8];
        world.rainFall = new short[8];
        world.overlayState = 0;
        try {
            fontImage = Image.createImage("/font");
            fontShadow = Image.createImage("/font1");
            iconImage = Image.createImage("/ig");
            loadSounds();
            fontAccent = Image.createImage("/sp.png");
            cedillaImage = Image.createImage("/sp1.png");
            beatImage = Image.createImage("/beat.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (Exception e) {
        }
        // Runs once: moves from the initial state to the sound prompt and shows its yes/no
        // commands.
        while (state == -3) {
            state = -2;
            canvas.setCommandSet(4);
        }
        canvas.repaint();
        canvas.serviceRepaints();
        // waits for the yes/no answer on the first screen
        while (state == -2) {
            if (state == -2 && canvas.lastCommand == canvas.cmdYes) {
                soundOff = 0;
                state = -1;
                canvas.clearCommands();
                continue;
            }
            if (state == -2 && canvas.lastCommand == canvas.cmdNo) {
                soundOff = 1;
                state = -1;
                canvas.clearCommands();
            }
        }
        // Inputs are cleared so the answer does not carry into the next screen.
        canvas.lastCommand = null;
        canvas.keyStates[Canvas.UP] = false;
        canvas.keyStates[Canvas.DOWN] = false;
        canvas.keyStates[Canvas.FIRE] = false;
        canvas.keyStates[Canvas.LEFT] = false;
        canvas.keyStates[Canvas.RIGHT] = false;
        canvas.keyStates[13] = false;
        canvas.keyStates[14] = false;
        canvas.keyStates[19] = false;
        try {
            canvas.repaint();
            canvas.serviceRepaints();
            // Settings come from stores "d" and "b". Saving the scores straight after loading them
            // creates RMSData with the defaults on the first run.
            loadDifficulty();
            hideHints = readRecordShort("b");
            loadHighScores();
            saveHighScores();
            bestScore = highScores[0];
            random = new Random(System.currentTimeMillis());
            try {
                canvas.loadProgress++;
                world.spriteSheets = new Image[7];
                world.spriteSheets[0] = Image.createImage("/til_character");
                world.spriteSheets[2] = Image.createImage("/til_dino");
                canvas.loadProgress++;
                canvas.repaint();
                canvas.serviceRepaints();
                world.spriteSheets[4] = Image.createImage("/npc_comp_png");
                world.spriteSheets[6] = Image.createImage("/tilelements");
                canvas.loadProgress++;
                barImage = Image.createImage("/bar_128");
                rainImage = Image.createImage("/rain1");
                canvas.loadProgress++;
                canvas.repaint();
                canvas.serviceRepaints();
                // For each of 196 sprites, /spr holds a frame-count byte followed by six shorts
                // per frame. spriteIndex[s] is where sprite s's first frame starts in spriteData,
                // so a two-frame sprite that follows 30 shorts occupies 30 to 41. 3966 shorts
                // leave room for 661 frames.
                int spriteCount = 196;
                ScrollMap.spriteIndex = new short[spriteCount];
                int spriteDataSize = 3966;
                ScrollMap.spriteData = new short[spriteDataSize];
                int frameCount = 0;
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spr"));
                canvas.loadProgress++;
                canvas.loadProgress++;
                canvas.repaint();
                canvas.serviceRepaints();
                // each sprite: a frame count, then six shorts per frame
                int dataPos = 0;
                for (int sprite = 0; sprite < spriteCount; sprite++) {
                    byte frames = in.readByte();
                    ScrollMap.spriteIndex[sprite] = (short) (frameCount == 0 ? 0 : dataPos);
                    for (byte frameNo = 1; frameNo < frames + 1; frameNo++) {
                        int end = dataPos + 6;
                        for (; dataPos < end; dataPos++) {
                            ScrollMap.spriteData[dataPos] = in.readShort();
                        }
                        frameCount++;
                    }
                }
                in.close();
                // Holds in a 10 ms repaint loop. Nothing in this thread changes state -10, so
                // another thread has to move it on.
                state = -10;
                while (state == -10) {
                    long start = System.currentTimeMillis();
                    canvas.repaint();
                    canvas.serviceRepaints();
                    while (System.currentTimeMillis() - start < 10L) {
                        Thread.yield();
                    }
                }
            } catch (Exception e) {
            }
            // The player's local facing, 0 to 3, separate from the static field of the same name.
            int facing = 2;
            while (true) {
                // a random map is shown behind the main menu
                if (ScrollMap.tileMap == null) {
                    int mapNum = (random.nextInt() & 0x7fffffff) % 6;
                    if (mapNum == 3) {
                        mapNum = 0;
                    }
                    try {
                        world.tileSheet = Image.createImage("/til" + mapNum);
                        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map" + mapNum));
                        loadLevel(in);
                        in.close();
                    } catch (Exception e) {
                    }
                }
                // State -11 opens the language list before the main menu.
                if (state == -11) {
                    // The language names are shown as menu items on the language screen.
                    menuItems = new byte[][]{"English".getBytes(), "deutsch".getBytes(), "Italiano".getBytes(),
                            "Nederlands".getBytes(), "Fran\u00e7ais".getBytes(), "Espa\u00f1ol".getBytes()};
                    state = SELECTLANG;
                }
                canvas.running = true;
                canvas.hasSoftKeys = false;
                continueGame = false;
                // true means exit was confirmed, so the thread ends.
                if (runMenu(true)) {
                    return;
                }
                canvas.hasSoftKeys = true;
                ammo = new int[2];
                defeatedFlags = new byte[6];
                // Continue: the fields come from the checkpoint that saveState lays out, and
                // two-byte values are rebuilt high byte first.
                if (continueGame) {
                    byte[] save = readRecord("r");
                    // After a death (currentLevel -1) health is refilled to 40. Otherwise the
                    // saved value is used, raised to at least 10 further down.
                    if (currentLevel == -1) {
                        health = 40;
                    } else {
                        health = save[8];
                    }
                    currentLevel = save[0];
                    spawnX = (save[1] & 0xff) << 8 | save[2] & 0xff;
                    spawnY = (save[3] & 0xff) << 8 | save[4] & 0xff;
                    pickupCount = save[5];
                    inventoryBits = (save[6] & 0xff) << 8 | save[7] & 0xff;
                    health = health < 10 ? 10 : health;
                    ammo[0] = (save[9] & 0xff) << 8 | save[10] & 0xff;
                    ammo[1] = (save[11] & 0xff) << 8 | save[12] & 0xff;
                    score = (save[13] & 0xff) << 8 | save[14] & 0xff;
                    selectWeapon(save[15]);
                    int count = flags.length > 6 ? flags.length : 6;
                    for (int idx = 0; idx < count; idx++) {
                        // Flag states start at byte 22, and the defeated-turret masks sit at bytes
                        // 16 to 21.
                        flags[idx][0] = save[22 + idx];
                        if (idx < 6) {
                            defeatedFlags[idx] = save[16 + idx];
                        }
                    }
                    cutscene = -1;
                } else {
                    // New game: level 0 at pixel (216, 848), 40 health, and 200 and 20 ammo.
                    // Levers 9 and 10 are set (1536) along with item 2, which is selected. The
                    // initial checkpoint is saved at once and the intro cutscene is queued.
                    projectileCount = 0;
                    particleCount = 0;
                    facing = 2;
                    moveDirection = 2;
                    wantedFacing = 2;
                    currentLevel = 0;
                    spawnX = 216;
                    spawnY = 848;
                    pickupCount = 0;
                    inventoryBits = 1536;
                    health = 40;
                    ammo[0] = 200;
                    ammo[1] = 20;
                    score = 1;
                    selectWeapon(2);
                    inventoryBits |= 4;
                    for (int idx = 0; idx < flags.length; idx++) {
                        flags[idx][0] = 0;
                    }
                    cutscene = 0;
                    saveState();
                }
                weaponPanelOffset = 16;
                healthBars = 0;
                smoothedHealth = 0;
                spawnCredit = 0;
                touchedObject = null;
                boolean enteringDoor = false;
                // One iteration per level: load it, play any pending cutscene, run frames until
                // leaving, then save or break out to a menu.
                while (true) {
                    levelIndex = currentLevel;
                    // per-level dino reserves, one byte per level
                    enemyCount = (int) (33114535366400L >> (levelIndex << 3)) & 0xff;
                    reserveCount = (int) (11029560558848L >> (levelIndex << 3)) & 0xff;
                    int frame = 0;
                    dialogLines = null;
                    // The projectile and particle pools are rebuilt for every level, with the free
                    // rings holding 0 to 15 and both counters at 0.
                    projectiles = new int[16][9];
                    projectileFreeList = new byte[16];
                    projectileHead = 0;
                    projectileTail = 0;
                    for (int idx = 0; idx < 16; idx++) {
                        projectileFreeList[idx] = (byte) idx;
                    }
                    particles = new int[16][4];
                    particleFreeList = new byte[16];
                    particleHead = 0;
                    particleTail = 0;
                    for (int idx = 0; idx < 16; idx++) {
                        particleFreeList[idx] = (byte) idx;
                    }
                    // All four actor slots start empty, with hit points 0.
                    actors = new int[4][14];
                    liveSlotCount = 0;
                    try {
                        ScrollMap.tileMap = null;
                        world.tileSheet = null;
                        // Levels 0 and 3 share the tile sheet /til0.
                        if (levelIndex != 0 && levelIndex != 3) {
                            world.tileSheet = Image.createImage("/til" + levelIndex);
                        } else {
                            world.tileSheet = Image.createImage("/til0");
                        }
                        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/map" + levelIndex));
                        loadLevel(map);
                        map.close();
                        // Level text files are named by the level index in hex, with each
                        // language's block at the offset chosen below.
                        DataInputStream text = new DataInputStream(
                                getClass().getResourceAsStream("/str" + Integer.toHexString(levelIndex)));
                        // start of the current language's block in the level's text file
                        int skip = 0;
                        switch (levelIndex) {
                            case 0:
                                if (language == LANG_GERMAN) {
                                    skip = 874;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 1849;
                                } else if (language == LANG_DUTCH) {
                                    skip = 2745;
                                } else if (language == LANG_FRENCH) {
                                    skip = 3654;
                                } else if (language == LANG_SPANISH) {
                                    skip = 4587;
                                } else if (language == 6) {
                                    skip = 5481;
                                }
                                break;
                            case 1:
                                if (language == LANG_GERMAN) {
                                    skip = 83;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 174;
                                } else if (language == LANG_DUTCH) {
                                    skip = 251;
                                } else if (language == LANG_FRENCH) {
                                    skip = 339;
                                } else if (language == LANG_SPANISH) {
                                    skip = 409;
                                } else if (language == 6) {
                                    skip = 493;
                                }
                                break;
                            case 2:
                                if (language == LANG_GERMAN) {
                                    skip = 257;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 538;
                                } else if (language == LANG_DUTCH) {
                                    skip = 798;
                                } else if (language == LANG_FRENCH) {
                                    skip = 1061;
                                } else if (language == LANG_SPANISH) {
                                    skip = 1325;
                                } else if (language == 6) {
                                    skip = 1573;
                                }
                                break;
                            case 3:
                                if (language == LANG_GERMAN) {
                                    skip = 432;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 967;
                                } else if (language == LANG_DUTCH) {
                                    skip = 1422;
                                } else if (language == LANG_FRENCH) {
                                    skip = 1894;
                                } else if (language == LANG_SPANISH) {
                                    skip = 2405;
                                } else if (language == 6) {
                                    skip = 2866;
                                }
                                break;
                            case 4:
                                if (language == LANG_GERMAN) {
                                    skip = 661;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 1426;
                                } else if (language == LANG_DUTCH) {
                                    skip = 2178;
                                } else if (language == LANG_FRENCH) {
                                    skip = 2869;
                                } else if (language == LANG_SPANISH) {
                                    skip = 3579;
                                } else if (language == 6) {
                                    skip = 4248;
                                }
                                break;
                            case 5:
                                if (language == LANG_GERMAN) {
                                    skip = 413;
                                } else if (language == LANG_ITALIAN) {
                                    skip = 857;
                                } else if (language == LANG_DUTCH) {
                                    skip = 1297;
                                } else if (language == LANG_FRENCH) {
                                    skip = 1778;
                                } else if (language == LANG_SPANISH) {
                                    skip = 2237;
                                } else if (language == 6) {
                                    skip = 2709;
                                }
                                break;
                            default:
                                break;
                        }
                        text.skip(skip);
                        // The array has the file's line count plus one slot: entry 0 is fixed, and
                        // the lines that follow are length-prefixed.
                        dialogLines = new byte[text.readUnsignedByte() + 1][];
                        dialogLines[0] = texts[13][22];
                        for (int line = 1; line < dialogLines.length; line++) {
                            text.readFully(dialogLines[line] = new byte[text.readUnsignedByte()]);
                        }
                        text.close();
                        DataInputStream data = new DataInputStream(
                                getClass().getResourceAsStream("/dat" + Integer.toHexString(levelIndex)));
                        // Level data: a short that is skipped, then the props, turrets and zones,
                        // each list preceded by an unsigned count. A prop has 6 bytes: sort tile,
                        // x, y, variant, require flag and block flag.
                        data.readShort();
                        props = new byte[data.readUnsignedByte()][6];
                        for (int row = 0; row < props.length; row++) {
                            for (int col = 0; col < 6; col++) {
                                props[row][col] = data.readByte();
                            }
                        }
                        // Turrets store only their x and y tiles. Hit points become 5, or 0 when
                        // this turret's bit in the level's defeatedFlags is set, so with mask 2
                        // turret 1 stays destroyed.
                        turrets = new byte[data.readUnsignedByte()][5];
                        for (int row = 0; row < turrets.length; row++) {
                            for (int col = 0; col < 2; col++) {
                                turrets[row][col] = data.readByte();
                            }
                            turrets[row][3] = (byte) (5 * (1 - (defeatedFlags[levelIndex] >> row & 1)));
                        }
                        // A zone is a tile rectangle from [0],[1] to [2],[3], with exclusive upper
                        // bounds, and [4] enables its collision.
                        zones = new byte[data.readUnsignedByte()][5];
                        for (int row = 0; row < zones.length; row++) {
                            for (int col = 0; col < 5; col++) {
                                zones[row][col] = data.readByte();
                            }
                        }
                        // On level 2 with flags[15] set, all zones are dropped.
                        if (levelIndex == 2 && flags[15][0] == 1) {
                            zones = new byte[0][];
                        }
                        data.close();
                    } catch (Exception e) {
                    }
                    // The level name shows for 64 frames at the top, except on level 3.
                    if (levelIndex != 3) {
                        messageText = texts[12][levelIndex];
                        messageTimer = 64;
                        messageAtBottom = false;
                    }
                    exitRequested = false;
                    // Local player position in pixels, shadowing the static fields.
                    int playerX = spawnX;
                    int playerY = spawnY;
                    hurtTimer = 0;
                    lastActionFrame = 0;
                    camOffsetX = 0;
                    camOffsetY = 0;
                    dialogScript = null;
                    hintDirection = -1;
                    idleFrames = 0;
                    queueSlots = new int[24][6];
                    drawCount = 0;
                    if (cutscene != -1) {
                        // cutscene is -1 only after a continue. That way the cutscene for the
                        // current phase plays on a new game and whenever a task changes the phase.
                        playCutscene();
                    }
                    world.viewState = 0;
                    loaded = false;
                    // Rain falls on levels other than 0 and 3. Drops start with staggered
                    // countdowns so they do not all land together, and -1 disables a drop.
                    for (int drop = 0; drop < 8; drop++) {
                        if (levelIndex != 0 && levelIndex != 3) {
                            world.rainFall[drop] = (short) (drop * (screenRows - 2));
                        } else {
                            world.rainFall[drop] = -1;
                        }
                    }
                    boolean leaving = false;
                    // runs until the player leaves the level and the fade-out has finished
                    frameLoop:
                    while (!leaving || canvas.transition < 8) {
                        long frameStart = System.currentTimeMillis();
                        frame++;
                        // Credits grow by 1 plus the states of flags 8, 15 and 28, up to the
                        // threshold. At difficulty 1 with all three flags set that is 4 per frame,
                        // reaching 100 in 25 frames.
                        if (spawnCredit < 60 + (2 - difficulty) * 40) {
                            spawnCredit += 1 + flags[8][0] + flags[15][0] + flags[28][0];
                        }
                        // the camera leads in the direction the player wants to go
                        if ((wantedFacing & 1) == 0) {
                            // Vertical facing recentres the horizontal lead by 4 per frame and
                            // pushes the vertical lead toward -15 for up or 26 for down.
                            // Horizontal facing does the reverse, with limits of ±26.
                            if (camOffsetX > 0) {
                                camOffsetX -= 4;
                            }
                            if (camOffsetX < 0) {
                                camOffsetX += 4;
                            }
                            if ((wantedFacing & 2) == 0) {
                                if (camOffsetY > -15) {
                                    camOffsetY -= 4;
                                }
                            } else if (camOffsetY < 26) {
                                camOffsetY += 4;
                            }
                        } else {
                            if (camOffsetY > 0) {
                                camOffsetY -= 4;
                            }
                            if (camOffsetY < 0) {
                                camOffsetY += 4;
                            }
                            if ((wantedFacing & 2) == 0) {
                                if (camOffsetX < 26) {
                                    camOffsetX += 4;
                                }
                            } else if (camOffsetX > -26) {
                                camOffsetX -= 4;
                            }
                        }
                        if (world.viewState == 0) {
                            world.viewState = 1;
                            // The fade ends before the commands are set: a paint at transition 8
                            // would take them off again while they are being added.
                            canvas.transition = 0;
                            canvas.setCommandSet(0);
                            playSound(2);
                            // The view origin centres the player plus lead: half the view width
                            // (viewTilesX * 4) to the left, and half the play height plus 8
                            // upward.
                            world.setPosition((short) (playerX + camOffsetX - viewTilesX * 4),
                                    (short) (playerY + camOffsetY - ((screenRows - 2) * 4 + 8)));
                            world.targetGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                            world.scroll((short) (playerX + camOffsetX - viewTilesX * 4),
                                    (short) (playerY + camOffsetY - ((screenRows - 2) * 4 + 8)));
                        } else {
                            world.targetGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                            world.scroll((short) (playerX + camOffsetX - viewTilesX * 4),
                                    (short) (playerY + camOffsetY - ((screenRows - 2) * 4 + 8)));
                        }
                        focusX = playerX;
                        focusY = playerY;
                        if (levelIndex != 0 && levelIndex != 3) {
                            // Each drop's countdown falls by 16 per frame, and the drop is drawn
                            // shifted diagonally by it. When the countdown passes zero, a splash
                            // particle appears at the old spot and the drop restarts at a random
                            // point in view. On level 4 only points with x below 240, or x below
                            // 528 and y at least 208, are accepted, so other areas get no new
                            // drops.
                            for (int drop = 0; drop < 8; drop++) {
                                world.rainFall[drop] -= 16;
                                if (world.rainFall[drop] < 0) {
                                    int rx = world.offsetX + (random.nextInt() & 0x7fffffff) % (viewTilesX << 3);
                                    int ry = world.offsetY + (random.nextInt() & 0x7fffffff) % (screenRows - 2 << 3);
                                    if (levelIndex != 4 || rx < 240 || rx < 528 && ry >= 208) {
                                        spawnParticle(8, world.rainX[drop], world.rainY[drop]);
                                        world.rainX[drop] = (short) rx;
                                        world.rainY[drop] = (short) ry;
                                        world.rainFall[drop] = (short) (screenRows - 2 << 3);
                                    }
                                }
                            }
                        }
                        bestDistSq = Integer.MAX_VALUE;
                        int turretCount = turrets.length;
                        // One loop walks the larger of the 16 pool slots and the turret list. It
                        // drops to the turrets alone when both pools are empty.
                        int slotCount = 16 < turretCount ? turretCount : 16;
                        if (projectileCount == 0 && particleCount == 0) {
                            slotCount = turrets.length;
                        }
                        for (int slot = 0; slot < slotCount; slot++) {
                            if (projectileCount > 0) {
                                int[] shot = projectiles[slot];
                                if (shot[0] != 0) {
                                    int shotX = shot[2];
                                    int shotY = shot[3];
                                    int ground = heightAt(shotX >> 8, shotY >> 8);
                                    shotDirection = (byte) shot[1];
                                    boolean offscreen = isOffscreen(shotX >> 8, shotY >> 8);
                                    // A shot hits a wall when it is at least a frame old and the
                                    // ground is above its height, when the ground is 1024, or when
                                    // the ground at its next position is above its height. Only
                                    // kind 4 shots hit the player, within 8 pixels either side and
                                    // 20 pixels above the feet.
                                    boolean hitWall = shot[7] > 0 && ground > shot[6];
                                    boolean hitPlayer = shot[0] == 4 && shotX >> 8 > playerX - 8 && shotX >> 8 < playerX + 8
                                            && shotY >> 8 > playerY - 20 && shotY >> 8 < playerY;
                                    if (ground >= 1024) {
                                        hitWall = true;
                                    }
                                    if (!hitWall) {
                                        hitWall = shot[6] < heightAt(shotX + shot[4] >> 8, shotY + shot[5] >> 8);
                                    }
                                    shot[7]++;
                                    if (hitPlayer) {
                                        applyDamage(1, frame);
                                    }
                                    // A shot is removed when it hits something, or when it is off
                                    // screen after it has been on screen or after 32 frames.
                                    if (offscreen && (shot[8] == 1 || shot[7] > 32) || hitWall || hitPlayer) {
                                        if (hitWall || hitPlayer) {
                                            if (shot[0] == 3) {
                                                spawnParticle(2, shotX >> 8, shotY >> 8);
                                            } else {
                                                spawnParticle(6, shotX >> 8, shotY >> 8);
                                            }
                                        }
                                        shot[0] = 0;
                                        projectileCount--;
                                        // The slot number goes back onto the free ring.
                                        // projectileCount has to drop in step with this, because the
                                        // loop skips the whole pool when the count is 0.
                                        projectileFreeList[projectileTail++ & 0xf] = (byte) slot;
                                    } else {
                                        if (!offscreen) {
                                            shot[8] = 1;
                                        }
                                        int nextX = shotX + shot[4];
                                        int nextY = shotY + shot[5];
                                        shot[2] = nextX;
                                        shot[3] = nextY;
                                        int px = nextX >> 8;
                                        int py = nextY >> 8;
                                        switch (shot[0]) {
                                            case 1:
                                            case 4:
                                                // Kinds 1 and 4 cycle through four sprites from 95,
                                                // offset by slot so that shots do not animate in
                                                // step.
                                                queueEntity(py + 16, px, py, 95 + ((shot[7] >> 1) + slot & 3), 6, 0);
                                                break;
                                            case 2:
                                                queueEntity(py + 16, px, py,
                                                        shot[1] == 3 ? 180 : 99 + (16777474 >> (shot[1] << 3) & 0xff), 6, 0);
                                                break;
                                            case 3: {
                                                if ((random.nextInt() & 3) == 0) {
                                                    spawnParticle(7, px, py);
                                                }
                                                // The sprite comes from a packed table as a signed
                                                // byte. 181 does not fit in one, so it arrives as
                                                // -75 and is restored.
                                                int sprite = (byte) (-1251580056 >> (shot[1] << 3));
                                                if (sprite == -75) {
                                                    sprite = 181;
                                                }
                                                queueEntity((shot[3] >> 8) + 16, shot[2] >> 8, shot[3] >> 8, sprite, 6, 0);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            // Particle lifetimes in frames: type 1 lasts 8, type 2 lasts 3, type 3
                            // lasts 128, types 4 and 5 last 48, type 6 lasts 3, type 7 lasts 6 and
                            // type 8 lasts 4. Type 100 falls to the default here and is aged in
                            // the object scan instead.
                            if (particleCount > 0) {
                                int[] fx = particles[slot];
                                int age = fx[1];
                                switch (fx[0]) {
                                    case 1:
                                        if (age == 8) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(242 + (random.nextInt() & 0x34), 1796 + (random.nextInt() & 3),
                                                242 + (random.nextInt() & 0x34), 95 + (fx[1] >> 1), 6, 0);
                                        break;
                                    case 2:
                                        if (age == 3) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 112 + age, 6, 0);
                                        break;
                                    // Type 3 plays a five-step animation at three frames per step.
                                    // From age 15 it becomes the point kinds 3 and 4 head for, and
                                    // it blinks after age 112.
                                    case 3:
                                        if (age == 128) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        if (age >= 15) {
                                            focusX = fx[2];
                                            focusY = fx[3] - 8;
                                            if (age < 112 || (age & 2) == 0) {
                                                queueEntity(-40, fx[2], fx[3] - 4, 186, 6, 0);
                                            }
                                        }
                                        if (age < 3) {
                                            queueEntity(-40, fx[2], fx[3] - 8, 185, 6, 0);
                                            break;
                                        }
                                        if (age < 6) {
                                            queueEntity(-40, fx[2], fx[3] - 8, 184, 6, 0);
                                            break;
                                        }
                                        if (age < 9) {
                                            queueEntity(-40, fx[2], fx[3] - 8, 92, 6, 0);
                                            break;
                                        }
                                        if (age < 12) {
                                            queueEntity(-40, fx[2], fx[3] - 8, 93, 6, 0);
                                            break;
                                        }
                                        if (age < 15) {
                                            queueEntity(-40, fx[2], fx[3] - 8, 94, 6, 0);
                                        }
                                        break;
                                    case 4:
                                    case 5:
                                        if (age == 48) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        // Types 4 and 5 stay under everything (key -1024) and
                                        // blink during their last 16 frames.
                                        if (age >= 32 && (age & 2) != 0) {
                                            break;
                                        }
                                        queueEntity(-1024, fx[2], fx[3], fx[0] == 4 ? 78 : 91, 4, 0);
                                        break;
                                    case 6:
                                        if (age == 3) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 149 + age, 6, 0);
                                        break;
                                    case 7:
                                        if (age == 6) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 146 + (age >> 1), 6, 0);
                                        break;
                                    case 8:
                                        if (age == 4) {
                                            fx[0] = 0;
                                            particleCount--;
                                            particleFreeList[particleTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 173 - (age >> 1), 6, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // Age advances only while the particle is alive.
                                if (fx[0] != 0) {
                                    fx[1] = age + 1;
                                }
                            }
                            if (slot < turretCount) {
                                byte[] turret = turrets[slot];
                                if (turret[3] > 0) {
                                    int tx = (turret[0] & 0xff) * 8;
                                    int ty = (turret[1] & 0xff) * 8;
                                    int phase = turret[2];
                                    if (!isOffscreen(tx, ty)) {
                                        // A turret takes hits only while its phase is 1 to 52, so
                                        // an idle turret is immune.
                                        int hits = phase != 0 && phase <= 52 ? countHits(tx - 6, ty - 24, tx + 6, ty, false) : 0;
                                        if (hits > 0) {
                                            turret[4] = 2;
                                        }
                                        // Once hit points reach 0, the defeated bit is set for the
                                        // checkpoint, and the turret is skipped from the next
                                        // frame on.
                                        if ((turret[3] -= hits) <= 0) {
                                            defeatedFlags[levelIndex] |= 1 << slot;
                                            spawnParticle(2, tx, ty - 10);
                                        }
                                        // Turrets track and fire only while flags[15] is set.
                                        if (flags[15][0] == 1) {
                                            int dx = playerX - tx;
                                            int dy = playerY - ty + 4;
                                            int dist = dx * dx + dy * dy;
                                            if (phase > 0 && phase < 52) {
                                                // While a turret is active it is also offered to the
                                                // player as an auto-aim target.
                                                findNearestTarget(-dx, -dy, facing);
                                            }
                                            // aims at whichever of the player and the dinos is nearest
                                            for (int other = 0; other < 4; other++) {
                                                int[] actor = actors[other];
                                                if (actor[8] > 0) {
                                                    int otherDx = actor[1] - tx;
                                                    int otherDy = actor[2] - ty;
                                                    int otherDist = otherDx * otherDx + otherDy * otherDy;
                                                    if (otherDist < dist) {
                                                        dx = otherDx;
                                                        dy = otherDy;
                                                        dist = otherDist;
                                                    }
                                                }
                                            }
                                            // Phase cycle: phase 0 waits until the nearest target
                                            // is within 96 pixels (9216 is 96 squared). Phases 1
                                            // to 78 then run one per frame, with shots on 20, 24,
                                            // 28 and 32, and phase 79 returns to 0.
                                            if (phase == 0) {
                                                if (dist < 9216) {
                                                    phase = 1;
                                                }
                                            } else if (phase < 79) {
                                                if (++phase >= 18 && phase < 34 && (phase & 3) == 0) {
                                                    int len = isqrt(dist);
                                                    // Speed is 1536 / 256 = 6 pixels per frame toward
                                                    // the target, with the direction normalised by the
                                                    // isqrt distance. The shot starts 10 pixels above
                                                    // the base, at height 20.
                                                    spawnProjectile(4, 0, tx << 8, ty - 10 << 8, 1536 * dx / len, 1536 * dy / len,
                                                            20, 0);
                                                }
                                            } else {
                                                phase = 0;
                                            }
                                        }
                                        turret[2] = (byte) phase;
                                        int frameOffset = 0;
                                        // The sprite offset follows the phase: opening over phases
                                        // 0 to 5, held open, alternating while firing from 18 to
                                        // 33, then closing from 46 to 51.
                                        if (phase < 6) {
                                            frameOffset = phase >> 1;
                                        } else if (phase < 18) {
                                            frameOffset = 2;
                                        } else if (phase < 34) {
                                            frameOffset = 2 + (phase >> 1 & 1);
                                        } else if (phase < 46) {
                                            frameOffset = 2;
                                        } else if (phase < 52) {
                                            frameOffset = 2 - (phase - 46 >> 1);
                                        }
                                        queueEntity(ty, tx, ty, 174 + frameOffset, 6, 0);
                                        if (turret[4] > 0) {
                                            turret[4]--;
                                        }
                                    }
                                }
                            }
                        }
                        switch (levelIndex) {
                            case 0:
                                if (flags[1][0] == 1) {
                                    queueIfAllowed(1840, 328, 1840, 133, 4, 0, -1, 2);
                                }
                                queueIfAllowed(1440, 48, 1440, 138, 4, 0, -1, 38);
                                break;
                            case 1:
                                if (flags[24][0] == 0) {
                                    if ((frame & 1) == 0) {
                                        spawnParticle(1, 1796 + (random.nextInt() & 3), 242 + (random.nextInt() & 0x34));
                                    }
                                    queueEntity(242 + (random.nextInt() & 0x34), 1796 + (random.nextInt() & 3),
                                            242 + (random.nextInt() & 0x34), 95 + (frame & 3), 4, 0);
                                    // Standing in this strip on level 1 while flags[24] is 0
                                    // applies 100 damage, which is more than full health.
                                    if (playerX >= 1792 && playerX < 1800 && playerY >= 240 && playerY < 296) {
                                        applyDamage(100, frame);
                                    }
                                }
                                break;
                            case 2:
                                queueIfAllowed(328, 1656, 328, 107 + (frame >> 1 & 3), 6, 0, 7, 22);
                                queueIfAllowed(320, 1672, 320, 107 + (frame + 2 >> 1 & 3), 6, 0, 7, 22);
                                queueIfAllowed(304, 1664, 304, 107 + (frame + 6 >> 1 & 3), 6, 0, 7, 22);
                                queueIfAllowed(312, 1632, 320, 131, 4, 0, 7, 23);
                                // The same lethal strip applies on level 2 while flags[7] is set
                                // and flags[22] is not.
                                if (flags[7][0] == 1 && flags[22][0] == 0 && playerX >= 1616 && playerX < 1672
                                        && playerY >= 304 && playerY < 328) {
                                    applyDamage(100, frame);
                                }
                                break;
                            case 3:
                                queueIfAllowed(168, 1416, 168, 139, 4, 0, -1, 14);
                                queueEntity(112, 1872, 88, 152 + flags[24][0], 6, 0);
                                // The three lever sprites show inventory bits 9 to 11.
                                for (int lever = 0; lever < 3; lever++) {
                                    queueEntity(-1024, (7 + 3 * lever) * 8, 336, 152 + (inventoryBits >> 9 + lever & 1), 6, 0);
                                }
                                queueIfAllowed(472, 944, 472, 137, 4, 0, -1, 30);
                                queueEntity(352, 400, 336, 152 + flags[31][0], 6, 0);
                                queueIfAllowed(64, 1376, 352, 138, 4, 0, -1, 39);
                                queueEntity(160, 1528, 80, 152, 6, 0);
                                break;
                            case 4:
                                queueIfAllowed(436, 624, 450, 128, 4, 0, -1, 20);
                                queueIfAllowed(428, 2008, 445, 136, 4, 0, -1, 17);
                                queueIfAllowed(428, 1912, 448, 138, 4, 0, -1, 40);
                                break;
                            default:
                                break;
                        }
                        for (int slot = 0; slot < 4; slot++) {
                            int[] actor = actors[slot];
                            if (actor[8] > 0) {
                                actor[9]--;
                                int ax = actor[1];
                                int ay = actor[2];
                                int relX = ax - playerX;
                                int relY = ay - playerY;
                                int tileDx = relX >> 3;
                                int tileDy = relY >> 3;
                                // Kinds 3 and 4 within two tiles of the player vanish while FIRE
                                // is held.
                                if (tileDx * tileDx + tileDy * tileDy < 4 && canvas.keyStates[Canvas.FIRE] && actor[0] >= 3) {
                                    actor[8] = 0;
                                }
                                // The lethal strips remove actors too.
                                if (levelIndex == 1 && flags[24][0] == 0 && ax >= 1792 && ax < 1800 && ay >= 240
                                        && ay < 296) {
                                    actor[8] = 0;
                                }
                                if (levelIndex == 2 && flags[7][0] == 1 && flags[22][0] == 0
                                        && ax >= 1616 && ax < 1672 && ay >= 304 && ay < 328) {
                                    actor[8] = 0;
                                }
                                // Hit box: kinds 1 and 2 are 24 pixels wide (44 when moving
                                // sideways), 24 or 15 pixels tall above the feet and 12 below.
                                // Kinds 3 and 4 are 16 pixels wide, 20 above and 4 below.
                                int left = ax;
                                int right = ax;
                                int top = ay;
                                if (actor[0] < 3) {
                                    left -= 12;
                                    right += 12;
                                    if (actor[5] != 1 && actor[5] != 3) {
                                        top -= 24;
                                    } else {
                                        top -= 15;
                                        left -= 10;
                                        right += 10;
                                    }
                                } else {
                                    left -= 8;
                                    right += 8;
                                    top -= 20;
                                }
                                int hits = countHits(left, top, right, ay + (actor[0] < 3 ? 12 : 4), true);
                                if (hits > 0) {
                                    actor[7] = 2;
                                }
                                // After 48 frames off screen an actor has a 1 in 16 chance per
                                // frame to despawn, which returns both its spawn allowance and its
                                // credit.
                                if (isOffscreen(ax, ay)) {
                                    if (++actor[11] > 48 && (random.nextInt() & 0xf) == 0) {
                                        if (actor[0] < 3) {
                                            reserveCount++;
                                            liveSlotCount--;
                                        } else {
                                            enemyCount++;
                                        }
                                        actor[8] = 0;
                                        spawnCredit += 60 + (2 - difficulty) * 40;
                                        continue;
                                    }
                                } else {
                                    actor[11] = 0;
                                }
                                // attackTimer counts 0 to 31 after a strike and then returns to
                                // -1. During counts 0 to 3 the actor stands still.
                                int attackTimer = actor[13];
                                if (attackTimer > -1 && ++attackTimer == 32) {
                                    attackTimer = -1;
                                }
                                int vx = actor[3];
                                int vy = actor[4];
                                int dir = actor[5];
                                int heading = actor[6];
                                int toX;
                                int toY;
                                if (actor[0] < 3) {
                                    toX = playerX - ax;
                                    toY = playerY - ay - 2;
                                } else {
                                    toX = focusX - ax;
                                    toY = focusY - ay - 2;
                                }
                                byte halfW = actorWidths[actor[0] - 1];
                                byte halfH = actorHeights[actor[0] - 1];
                                int newVx;
                                int newVy;
                                // An actor stops when it is in its first attack frames, or when it
                                // is idle, close to its target and at the same heightAt value as
                                // the player.
                                if (attackTimer > -1 && attackTimer < 4 || attackTimer == -1 && toX > -12 - halfW
                                        && toX < 12 + halfW && toY > -9 - halfH && toY < 5 + halfH
                                        && heightAt(playerX, playerY) == heightAt(ax, ay)) {
                                    newVx = 0;
                                    newVy = 0;
                                    int yTerm = toY * 2;
                                    // Direction toward the target, with y weighted double: (10, 0)
                                    // gives 1 ^ 0 = 1, right; (-10, 0) gives 0 ^ 3 = 3, left; (0,
                                    // 10) gives 1 ^ 3 = 2, down; (0, -10) gives 0, up.
                                    dir = (toX + yTerm > 0 ? 1 : 0) ^ (toX - yTerm > 0 ? 0 : 3);
                                    // A strike lands only once the heading has turned to face the
                                    // target. Kinds 1 and 2 deal 2 damage and kinds 3 and 4 deal
                                    // 1, the latter only while they are heading for the player.
                                    if (attackTimer == -1 && heading == dir << 1) {
                                        if (actor[0] < 3 || focusX == playerX && focusY == playerY) {
                                            applyDamage(actor[0] < 3 ? 2 : 1, frame);
                                        }
                                        attackTimer = 0;
                                    }
                                } else {
                                    // Velocity keeps 3/4 of its old value and adds a push along
                                    // dir, halved while the actor is hit-flashing. From 0 moving
                                    // right, vx becomes 3072 >> 4 = 192 and settles at 768, which
                                    // moves (768 * 2 + 128) >> 8 = 6 pixels per frame.
                                    int shift = actor[7] > 0 ? 7 : 8;
                                    newVx = vx * 12 + (dirX[dir] * 4 << shift) * 3 >> 4;
                                    newVy = vy * 12 + (dirY[dir] * 3 << shift) * 3 >> 4;
                                    int nextX = ax + (newVx * 2 + 128 >> 8);
                                    int nextY = ay + (newVy * 2 + 128 >> 8);
                                    // When the full step is blocked, each axis is tried alone, so
                                    // actors slide along walls.
                                    boolean blocked = collides(nextX, nextY, halfW, halfH, playerX, playerY, actor);
                                    if (blocked) {
                                        if (collides(nextX, ay, halfW, halfH, playerX, playerY, actor)) {
                                            newVx = 0;
                                        } else {
                                            ax = nextX;
                                        }
                                        if (collides(ax, nextY, halfW, halfH, playerX, playerY, actor)) {
                                            newVy = 0;
                                        } else {
                                            ay = nextY;
                                        }
                                    } else {
                                        ax = nextX;
                                        ay = nextY;
                                    }
                                    // forward and side are the target's offset along and across
                                    // the current direction.
                                    int forward = toX * dirX[dir] + toY * dirY[dir];
                                    int side = toX * dirX[dir + 1 & 3] + toY * dirY[dir + 1 & 3];
                                    if (blocked || (actor[9] < actor[10] && forward > -4 && forward < 4 || actor[9] <= 0)
                                            && (forward < 0 || (forward < 0 ? -forward : forward) < (side < 0 ? -side : side))) {
                                        // turns towards the target's side, trying each direction until one is free
                                        int sideSign = side > 0 ? 1 : -1;
                                        int forwardSign = forward > 0 ? 1 : -1;
                                        for (int attempt = 0; attempt < 4; attempt++) {
                                            // Candidate order: with both signs positive it tries
                                            // dir + 1, dir + 2, dir + 3 and then dir itself; with
                                            // forwardSign -1 it tries dir + 1, dir, dir - 1 and
                                            // dir - 2. A negative sideSign mirrors both orders.
                                            int tryDir = dir + sideSign * (1 + attempt * forwardSign) & 3;
                                            // probeDirection is set only during these collision
                                            // probes and is reset to -1 once they are done.
                                            probeDirection = (byte) tryDir;
                                            if (!collides(ax + dirX[tryDir], ay + dirY[tryDir], halfW, halfH, playerX, playerY,
                                                    actor)) {
                                                dir = tryDir;
                                                // A new direction holds for 32 to 47 frames. [10] is
                                                // 8 less, which opens the window for an early turn.
                                                actor[9] = 32 + (random.nextInt() & 0xf);
                                                actor[10] = actor[9] - 8;
                                                break;
                                            }
                                        }
                                        probeDirection = -1;
                                    }
                                }
                                // Every actor is offered as an auto-aim target. The distance is
                                // measured from 16 pixels right of the player when the player
                                // faces left.
                                findNearestTarget(ax - (facing == 3 ? playerX + 16 : playerX), ay - playerY, facing);
                                // On even frames the heading turns one step toward dir * 2 the
                                // short way; kinds 3 and 4 turn two steps at a time.
                                if ((frame & 1) == 0 && heading != dir << 1) {
                                    int turn;
                                    if (((dir << 1) - heading & 7) < 4) {
                                        turn = 1;
                                    } else {
                                        turn = -1;
                                    }
                                    heading = heading + (turn << (actor[0] < 3 ? 0 : 1)) & 7;
                                }
                                actor[1] = ax;
                                actor[2] = ay;
                                actor[3] = newVx;
                                actor[4] = newVy;
                                actor[5] = dir;
                                actor[6] = heading;
                                actor[13] = attackTimer;
                                boolean killed = false;
                                // Hits reduce hit points. Kinds 1 and 2 start a death countdown at
                                // 0 and keep 1 point until it ends. Kinds 3 and 4 die at once,
                                // scoring difficulty and leaving particle 4 or 5. An actor zeroed
                                // earlier in this frame by FIRE or a lethal strip also reaches
                                // this branch.
                                if ((actor[8] -= hits) <= 0) {
                                    if (actor[0] < 3) {
                                        if (actor[12] < 0) {
                                            actor[12] = 0;
                                        }
                                        actor[8] = 1;
                                    } else {
                                        score += difficulty;
                                        spawnParticle(4 + actor[0] - 3, ax, ay);
                                        killed = true;
                                    }
                                    playSound(3);
                                }
                                if (!killed && actor[0] >= 3 && actor[8] <= 0) {
                                    score += difficulty;
                                    spawnParticle(4 + actor[0] - 3, ax, ay);
                                }
                                // sprite numbers are packed one byte per kind or direction
                                int spriteTable = 1329738013;
                                int sprite = (byte) (spriteTable >> (actor[0] - 1 << 3));
                                boolean flashing = false;
                                // The hit flash counts down every frame, but only kinds 1 and 2
                                // show it.
                                if (actor[7]-- > 0 && actor[0] < 3) {
                                    flashing = true;
                                }
                                if (attackTimer > -1 && attackTimer < 4) {
                                    byte attackSprite = 0;
                                    if (actor[12] < 0 && !flashing || actor[0] >= 3) {
                                        if (actor[0] < 3) {
                                            if (actor[0] == 1) {
                                                spriteTable = 556605735;
                                            } else {
                                                spriteTable = 893334842;
                                            }
                                        } else if (actor[0] == 3) {
                                            spriteTable = 1179469384;
                                        } else {
                                            spriteTable = 1398428502;
                                        }
                                    } else if (actor[5] == 0) {
                                        attackSprite = 40;
                                    } else if (actor[5] != 1 && actor[5] != 3) {
                                        if (actor[5] == 2) {
                                            attackSprite = 46;
                                        }
                                    } else {
                                        attackSprite = 34;
                                    }
                                    if (attackSprite == 0) {
                                        attackSprite = (byte) (spriteTable >> (actor[5] << 3));
                                    }
                                    queueEntity(ay, ax, ay, attackSprite, actor[0] < 3 ? 2 : 4,
                                            heading != 6 && heading != 1 && heading != 3 && heading != 5 && heading != 7 ? 0 : 1);
                                } else {
                                    if (heading != 1 && heading != 7) {
                                        if (heading == 3 || heading == 5) {
                                            spriteTable = 67375123;
                                        }
                                    } else {
                                        spriteTable = 67374866;
                                    }
                                    if (heading % 2 != 0) {
                                        sprite += (byte) (spriteTable >> (actor[0] - 1 << 3));
                                    } else if (actor[0] < 3) {
                                        if (!flashing && actor[12] < 0) {
                                            // The walk animation cycles four frames, advancing
                                            // every other game frame and offset by slot.
                                            sprite += ((frame >> 1) + slot & 3)
                                                    + ((actor[0] == 1 ? 3078 : 2565) >> (heading << 1) & 0xf);
                                        } else if (heading == 0) {
                                            sprite = 40;
                                        } else if (heading != 2 && heading != 6) {
                                            if (heading == 4) {
                                                sprite = 46;
                                            }
                                        } else {
                                            sprite = 34;
                                        }
                                    } else {
                                        sprite += ((frame >> 1) + slot & (heading == 4 ? 1 : 3)) + (2309 >> (heading << 1) & 0xf);
                                    }
                                    queueEntity(ay, ax, ay, sprite, actor[0] < 3 ? 2 : 4,
                                            heading != 6 && heading != 1 && heading != 3 && heading != 5 && heading != 7 ? 0 : 1);
                                }
                                // The death countdown runs four frames, then scores 4 *
                                // difficulty, leaves particle 3 and frees the slot.
                                if (actor[12] >= 0 && ++actor[12] == 4) {
                                    score += 4 * difficulty;
                                    spawnParticle(3, ax, ay);
                                    liveSlotCount--;
                                    actor[8] = 0;
                                }
                            } else if (levelIndex != 0 && spawnCredit >= 60 + (2 - difficulty) * 40) {
                                // spawns a new dino just outside the visible area
                                int sx = world.offsetX - 24;
                                int sy = world.offsetY - 8;
                                // Side 0 spawns below the view, 1 to the left of it, 2 above it
                                // and 3 to the right of it, and the actor starts moving in the
                                // direction with that number. Some sides are skipped for this
                                // frame depending on the camera lead.
                                int side = random.nextInt() & 3;
                                switch (side) {
                                    case 0:
                                        if (camOffsetY < -7) {
                                            continue;
                                        }
                                        sx += (random.nextInt() & 0x7fffffff) % (viewTilesX + 7) << 3;
                                        sy += screenRows - 2 + 6 << 3;
                                        break;
                                    case 1:
                                        if (camOffsetX > 13) {
                                            continue;
                                        }
                                        sy += (random.nextInt() & 0x7fffffff) % (screenRows - 2 + 7) << 3;
                                        break;
                                    case 2:
                                        if (camOffsetY > 13) {
                                            continue;
                                        }
                                        sx += (random.nextInt() & 0x7fffffff) % (viewTilesX + 7) << 3;
                                        break;
                                    case 3:
                                        if (camOffsetX < -13) {
                                            continue;
                                        }
                                        sx += viewTilesX + 6 << 3;
                                        sy += (random.nextInt() & 0x7fffffff) % (screenRows - 2 + 7) << 3;
                                        break;
                                    default:
                                        break;
                                }
                                int kind;
                                // Before flags[24] is set, only kind 3 spawns. After that, kind 1
                                // is forced when no kind 1 or 2 actor is alive and flags[15] is
                                // set, and kind 3 when two are alive. Otherwise kind 1 has a 1 in
                                // 8 chance, or 1 in 2 with flags[15]. Then flags[28] adds 1 half
                                // the time, or failing that flags[23] adds 1 a quarter of the
                                // time.
                                if (flags[24][0] == 0) {
                                    kind = 3;
                                } else {
                                    if (liveSlotCount == 0 && flags[15][0] == 1) {
                                        kind = 1;
                                    } else if (liveSlotCount == 2) {
                                        kind = 3;
                                    } else {
                                        kind = (random.nextInt() & 7 - flags[15][0] * 6) == 0 ? 1 : 3;
                                    }
                                    if (flags[28][0] == 1) {
                                        kind += random.nextInt() & 1;
                                    } else if (flags[23][0] == 1) {
                                        kind += (random.nextInt() & 3) == 0 ? 1 : 0;
                                    }
                                }
                                // spawning makes collides require every tile around the point to
                                // be walkable.
                                spawning = 1;
                                if (!collides(sx, sy, actorWidths[kind - 1], actorHeights[kind - 1], playerX, playerY, actor)
                                        && !isInZone(sx, sy)) {
                                    if (kind < 3) {
                                        if (reserveCount == 0) {
                                            continue;
                                        }
                                        reserveCount--;
                                        liveSlotCount++;
                                    } else {
                                        if (enemyCount == 0) {
                                            continue;
                                        }
                                        enemyCount--;
                                    }
                                    actor[0] = kind;
                                    actor[1] = sx;
                                    actor[2] = sy;
                                    actor[3] = 0;
                                    actor[4] = 0;
                                    actor[5] = side;
                                    actor[6] = side << 1;
                                    actor[7] = 0;
                                    actor[8] = actorHitPoints[kind - 1];
                                    actor[9] = 32;
                                    actor[10] = 16;
                                    actor[11] = 0;
                                    actor[12] = -1;
                                    actor[13] = -1;
                                    spawnCredit -= 60 + (2 - difficulty) * 40;
                                }
                                spawning = 0;
                            }
                        }
                        // fireHeld is cleared every frame and is set again only while FIRE is
                        // processed below.
                        fireHeld = false;
                        // Dead: 25 frames after death the level ends with currentLevel -1. Until
                        // then the death sprites 22 to 24 advance one step every 4 frames.
                        if (health <= 0) {
                            if (frame > lastActionFrame + 25) {
                                canvas.lastCommand = null;
                                currentLevel = -1;
                                canvas.clearCommands();
                                break frameLoop;
                            }
                            facing = 2;
                            int deathFrame = 22 + (frame - lastActionFrame >> 2);
                            if (deathFrame > 24) {
                                deathFrame = 24;
                            }
                            world.drawSprite((short) playerX, (short) playerY, (byte) deathFrame, (byte) 0, (byte) 0);
                        } else {
                            // Keys 15 and 16 step backward or forward through the owned items,
                            // wrapping at 9.
                            if (canvas.keyStates[15] || canvas.keyStates[16]) {
                                int step = canvas.keyStates[15] ? -1 : 1;
                                for (int n = 1; n < 9; n++) {
                                    int weapon = (selectedWeapon + 9 + n * step) % 9;
                                    if ((inventoryBits & 1 << weapon) != 0) {
                                        selectWeapon(weapon);
                                        weaponNameTimer = 64;
                                        break;
                                    }
                                }
                                canvas.keyStates[15] = false;
                                canvas.keyStates[16] = false;
                            }
                            // Key 17 uses the health item when health is below 40.
                            if (canvas.keyStates[17] && (inventoryBits & 0x100) != 0 && health < 40) {
                                health = 40;
                                removeItem(8);
                            }
                            if (canvas.keyStates[18] && (selectedWeapon < 2 || selectedWeapon > 4)) {
                                if ((inventoryBits & 0x10) != 0 && ammo[1] != 0) {
                                    selectWeapon(4);
                                } else if ((inventoryBits & 8) != 0 && ammo[0] != 0) {
                                    selectWeapon(3);
                                } else if ((inventoryBits & 4) != 0) {
                                    selectWeapon(2);
                                }
                                weaponNameTimer = 64;
                            }
                            boolean firing = canvas.keyStates[Canvas.FIRE];
                            // the pressed direction keys select a nibble; 15 means no movement
                            int inputDir = (int) (-51540463345L >>> ((canvas.keyStates[Canvas.UP] ? 4 : 0)
                                    | (canvas.keyStates[Canvas.RIGHT] ? 8 : 0) | (canvas.keyStates[Canvas.DOWN] ? 16 : 0)
                                    | (canvas.keyStates[Canvas.LEFT] ? 32 : 0))) & 0xf;
                            moveDirection = (byte) inputDir;
                            if (!firing && inputDir == 15) {
                                idleFrames++;
                            } else {
                                idleFrames = 0;
                            }
                            if (firing) {
                                if (levelIndex == 3 && playerX >= 44 && playerX < 116 && playerY >= 348 && playerY < 376) {
                                    if (flags[27][0] == 1) {
                                        inventoryBits ^= 1 << 9 + (playerX - 44) / 24;
                                    }
                                    firing = false;
                                    canvas.keyStates[Canvas.FIRE] = false;
                                }
                                fireHeld = true;
                                switch (selectedWeapon) {
                                    case 2:
                                        break;
                                    case 3:
                                    case 4:
                                        if (ammo[selectedWeapon - 3] == 0) {
                                            int weapon = 4;
                                            while (true) {
                                                if (weapon < 2) {
                                                    firing = false;
                                                    break;
                                                }
                                                if ((inventoryBits & 1 << weapon) != 0 && (weapon == 2 || ammo[weapon - 3] > 0)) {
                                                    selectWeapon(weapon);
                                                    break;
                                                }
                                                weapon--;
                                            }
                                        }
                                        break;
                                    case 8:
                                        if (health < 40) {
                                            health = 40;
                                            removeItem(8);
                                            canvas.keyStates[Canvas.FIRE] = false;
                                        }
                                        firing = false;
                                        break;
                                    default:
                                        firing = false;
                                        break;
                                }
                            }
                            if (firing) {
                                if (frame > lastActionFrame + 4 + (selectedWeapon - 2) * 2) {
                                    int aimX = dirX[facing] << 16;
                                    int aimY = dirY[facing] << 16;
                                    if (bestDistSq < Integer.MAX_VALUE) {
                                        int len = isqrt(aimDx * aimDx + aimDy * aimDy);
                                        if (len != 0 && (aimDy >= 0 || facing != 2) && (aimDx >= 0 || facing != 1)
                                                && (aimDx <= 0 || facing != 3) && (aimDy <= 0 || facing != 0)) {
                                            aimX = (aimDx << 16) / len;
                                            aimY = (aimDy << 16) / len;
                                        }
                                    }
                                    int muzzleXTable = -453239802;
                                    int muzzleYTable = -65602332;
                                    switch (selectedWeapon) {
                                        case 4:
                                            ammo[1]--;
                                            canvas.showAmmo(ammo[1]);
                                            // fires a single shot like weapon 2
                                        case 2: {
                                            int shotX = playerX + (byte) (muzzleXTable >> (facing << 3)) << 8;
                                            int shotY = playerY + (byte) (muzzleYTable >> (facing << 3)) << 8;
                                            int vx = (aimX >> 5) + (random.nextInt() & 0x7f) - 64;
                                            int vy = (aimY >> 5) + (random.nextInt() & 0x7f) - 64;
                                            shotDirection = (byte) facing;
                                            if (levelIndex == 0 && facing == 1 && playerX - (shotX - 2 * vx >> 8) < -10) {
                                                vx = 2048;
                                                vy = -43;
                                            }
                                            spawnProjectile(1 + selectedWeapon - 2, facing, shotX, shotY, vx, vy,
                                                    heightAt(playerX, playerY), 123);
                                            int flashXTable = -553901562;
                                            int flashYTable = -65340194;
                                            int flashDx = 0;
                                            int flashDy = 0;
                                            if (facing == 0) {
                                                flashDy = -65536;
                                            } else if (facing == 2) {
                                                flashDy = 65536;
                                            } else if (facing == 1) {
                                                flashDx = 65536;
                                            } else {
                                                flashDx = -65536;
                                            }
                                            spawnParticle(100, (playerX + (byte) (flashXTable >> (facing << 3)) << 8)
                                                    - 2 * ((flashDx >> 5) + (random.nextInt() & 0x7f) - 64),
                                                    (playerY + (byte) (flashYTable >> (facing << 3)) << 8)
                                                    - 2 * ((flashDy >> 5) + (random.nextInt() & 0x7f) - 64));
                                            break;
                                        }
                                        case 3: {
                                            ammo[0]--;
                                            canvas.showAmmo(ammo[0]);
                                            int shotX = playerX + (byte) (muzzleXTable >> (facing << 3)) << 8;
                                            int shotY = playerY + (byte) (muzzleYTable >> (facing << 3)) << 8;
                                            // three pellets spread sideways
                                            for (int spread = -220; spread <= 220; spread += 220) {
                                                spawnProjectile(2, facing, shotX, shotY,
                                                        (aimX * 225 >> 13) + dirY[facing] * spread + (random.nextInt() & 0x7f)
                                                        - 64,
                                                        (aimY * 225 >> 13) - dirX[facing] * spread + (random.nextInt() & 0x7f)
                                                        - 64, heightAt(playerX, playerY) + 20, 99);
                                            }
                                            int flashXTable = -553901562;
                                            int flashYTable = -65340194;
                                            int flashX = playerX + (byte) (flashXTable >> (facing << 3)) << 8;
                                            int flashY = playerY + (byte) (flashYTable >> (facing << 3)) << 8;
                                            int flashDx = 0;
                                            int flashDy = 0;
                                            if (facing == 0) {
                                                flashDy = -65536;
                                            } else if (facing == 2) {
                                                flashDy = 65536;
                                            } else if (facing == 1) {
                                                flashDx = 65536;
                                            } else {
                                                flashDx = -65536;
                                            }
                                            spawnParticle(100, flashX - 2
                                                    * ((flashDx * 225 >> 13) + dirY[facing] * 1 + (random.nextInt() & 0x7f) - 64),
                                                    flashY - 2 * ((flashDy * 225 >> 13) - dirX[facing] * 1
                                                    + (random.nextInt() & 0x7f) - 64));
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    playSound(5);
                                    lastActionFrame = frame;
                                }
                            } else if (inputDir != 15) {
                                byte stepX = dirX[inputDir];
                                byte stepY = dirY[inputDir];
                                wantedFacing = inputDir;
                                int nextX = playerX + stepX * 6;
                                int nextY = playerY + stepY * 5;
                                moveDirection = (byte) inputDir;
                                if (collides(nextX, nextY, 8, 2, playerX, playerY, null)) {
                                    // slides sideways around the obstacle when there is room
                                    sidestep:
                                    for (int reach = 2; reach <= 16; reach += 2) {
                                        for (int side = -2; side <= 2; side += 4) {
                                            if (!collides(playerX + side * stepY, playerY - side * stepX, 8, 2, playerX, playerY, null)
                                                    && !collides(nextX + reach * side * stepY, nextY - reach * side * stepX, 8, 2,
                                                    playerX, playerY, null)) {
                                                playerX += side * stepY;
                                                playerY -= side * stepX;
                                                break sidestep;
                                            }
                                            if (pendingAction == 1) {
                                                playerX += stepY;
                                                pendingAction = 0;
                                            }
                                        }
                                    }
                                } else {
                                    playerX = nextX;
                                    playerY = nextY;
                                }
                            }
                            if (wantedFacing != facing) {
                                int turn;
                                if ((wantedFacing - facing & 3) < 2) {
                                    turn = 1;
                                } else {
                                    turn = -1;
                                }
                                facing = facing + turn & 3;
                            }
                            moveDirection = (byte) facing;
                            int playerSprite;
                            if (moveDirection != 1 && moveDirection != 3 || idleFrames <= 256) {
                                if (firing) {
                                    playerSprite = (byte) (184814354 >> (facing << 3)) + (frame < lastActionFrame + 2 ? 1 : 0);
                                } else if (inputDir == 15) {
                                    switch (facing) {
                                        case 0:
                                            playerSprite = 20;
                                            break;
                                        default:
                                            playerSprite = 13;
                                            break;
                                    }
                                } else {
                                    playerSprite = (frame >> 1 & 3) + (byte) (117442318 >> (facing << 3));
                                }
                            } else if (idleFrames < 260) {
                                playerSprite = 25;
                            } else if (idleFrames < 264) {
                                playerSprite = 26;
                            } else if (idleFrames < 296) {
                                playerSprite = 27;
                            } else if (idleFrames < 300) {
                                playerSprite = 26;
                            } else {
                                playerSprite = 25;
                                if (idleFrames >= 303) {
                                    idleFrames = 0;
                                }
                            }
                            queueEntity(playerY, playerX, playerY, (byte) (hurtTimer-- > 0 ? 28 : playerSprite), 0,
                                    facing == 3 ? 1 : 0);
                        }
                        int nearestDist = Integer.MAX_VALUE;
                        int nearestDx = 0;
                        int nearestDy = 0;
                        int objectCount = levelObjectIds[levelIndex].length;
                        int scanCount = objectCount > props.length ? objectCount : props.length;
                        int propCount = props.length;
                        objectScan:
                        for (int index = 0; index < scanCount; index++) {
                            if (index < 16 && particleCount > 0) {
                                int[] fx = particles[index];
                                if (fx[0] == 100) {
                                    int age = fx[1];
                                    int sprite = 0;
                                    if (selectedWeapon != 4 && selectedWeapon != 3) {
                                        if (selectedWeapon == 2) {
                                            sprite = (byte) (-1301056137 >> (facing << 3));
                                            if (sprite == -78) {
                                                sprite = 178;
                                            }
                                        }
                                    } else {
                                        sprite = (byte) (-1233552515 >> (facing << 3));
                                        if (sprite == -74) {
                                            sprite = 182;
                                        }
                                    }
                                    if (age == 2) {
                                        fx[0] = 0;
                                        particleCount--;
                                        particleFreeList[particleTail++ & 0xf] = (byte) index;
                                    } else {
                                        queueEntity(fx[3] >> 8, fx[2] >> 8, fx[3] >> 8, sprite + (frame & 1), 6, 0);
                                    }
                                    fx[1] = age + 1;
                                }
                            }
                            if (index < propCount) {
                                byte[] prop = props[index];
                                int sprite = 154;
                                byte variant = prop[3];
                                if (!isOffscreen((prop[1] & 0xff) * 8, (prop[2] & 0xff) * 8)) {
                                    int phase = frame & 0x7f;
                                    switch (variant) {
                                        case 0:
                                            if (phase < 4) {
                                                variant = 1;
                                                break;
                                            }
                                            if (phase < 32) {
                                                variant = 2;
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                            sprite += 8;
                                            break;
                                        case 3:
                                            if (phase < 4) {
                                                sprite += 3;
                                                break;
                                            }
                                            if (phase < 20) {
                                                sprite += 4;
                                                break;
                                            }
                                            if (phase >= 20) {
                                                sprite += 5;
                                            }
                                            break;
                                        case 4:
                                            sprite += 7;
                                            break;
                                        case 5:
                                            sprite += 7;
                                            break;
                                        case 6:
                                        case 7:
                                            sprite += 29;
                                            break;
                                        default:
                                            break;
                                    }
                                    queueIfAllowed((prop[0] & 0xff) * 8, (prop[1] & 0xff) * 8, (prop[2] & 0xff) * 8,
                                            sprite + variant, 4, 0, prop[4], prop[5]);
                                }
                            }
                            objectCheck: {
                                if (index < objectCount) {
                                    byte[] obj = flags[levelObjectIds[levelIndex][index]];
                                    if ((obj[0] == 0 || obj[1] == 4 && obj[9] != -1 && flags[obj[9]][0] == 0)
                                            && (obj[1] != 4 || obj[8] == -1 || flags[obj[8]][0] == 0)) {
                                        int ox = (obj[2] & 0xff) << 3;
                                        int oy = (obj[3] & 0xff) << 3;
                                        int dx = playerX - ox;
                                        int dy = playerY - oy;
                                        if (obj[1] == 4) {
                                            if (levelIndex == 0 && index == 2 && flags[1][0] == 0) {
                                                break objectCheck;
                                            }
                                            if (obj[6] == -1 || flags[obj[6]][0] == 0) {
                                                for (int k = 0; k < 2; k++) {
                                                    if (obj[4 + k] != -1 && flags[obj[4 + k]][0] == 0) {
                                                        break objectCheck;
                                                    }
                                                }
                                            }
                                            if (obj[7] == -1 || flags[obj[7]][0] == 1) {
                                                if (ox > world.offsetX - 12 && oy > world.offsetY - 8
                                                        && ox < world.offsetX + (viewTilesX << 3) + 12
                                                        && oy < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                    if (levelIndex == 5 && ox == 1760 && oy == 128) {
                                                        world.drawSprite((short) ox, (short) (oy - 15),
                                                                140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf), (byte) 6, (byte) 0);
                                                    } else {
                                                        world.drawSprite((short) ox, (short) oy,
                                                                140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf), (byte) 6, (byte) 0);
                                                    }
                                                    if (obj[0] == 0) {
                                                        nearestDist = 0;
                                                    }
                                                } else if (obj[0] == 0) {
                                                    int dist = dx * dx + dy * dy;
                                                    if (dist < nearestDist) {
                                                        nearestDx = dx;
                                                        nearestDy = dy;
                                                        nearestDist = dist;
                                                    }
                                                }
                                            }
                                        }
                                        if (!isOffscreen(ox, oy)) {
                                            drawLabel:
                                            switch (obj[1]) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3: {
                                                    if (7 < obj.length && flags[obj[7]][0] == 0) {
                                                        break objectCheck;
                                                    }
                                                    // door label: a localized "to the ..." prefix and the target's name
                                                    byte[] label = texts[13][15];
                                                    byte target = obj[4];
                                                    if (language == LANG_GERMAN) {
                                                        if (target == 1 || target == 4 || target == 5) {
                                                            label = "Zur ".getBytes();
                                                        }
                                                    } else if (language == LANG_ITALIAN) {
                                                        if (target == 0) {
                                                            label = "All'".getBytes();
                                                        } else if (target == 1) {
                                                            label = "Ai ".getBytes();
                                                        } else if (target == 2) {
                                                            label = "Per la ".getBytes();
                                                        } else if (target != 3 && target != 5) {
                                                            if (target == 4) {
                                                                label = "Per il ".getBytes();
                                                            } else {
                                                                label = "Per i il ".getBytes();
                                                            }
                                                        } else {
                                                            label = "Per i ".getBytes();
                                                        }
                                                    } else if (language == LANG_FRENCH) {
                                                        if (target == 0) {
                                                            label = "Aller a l'".getBytes();
                                                        } else if (target == 2) {
                                                            label = "aller dans la ".getBytes();
                                                        } else if (target == 3) {
                                                            label = "aller dans le ".getBytes();
                                                        } else if (target == 5) {
                                                            label = "aller aux ".getBytes();
                                                        } else {
                                                            label = "aller au ".getBytes();
                                                        }
                                                    } else if (language == LANG_SPANISH) {
                                                        if (target == 1) {
                                                            label = "al la ".getBytes();
                                                        } else if (target == 2) {
                                                            label = "a la ".getBytes();
                                                        } else if (target == 4) {
                                                            label = "a la sala de control".getBytes();
                                                        } else if (target == 5) {
                                                            label = "a los ".getBytes();
                                                        } else {
                                                            label = "al ".getBytes();
                                                        }
                                                    }
                                                    if (language == LANG_FRENCH && target == 1) {
                                                        label = "aller au paddock".getBytes();
                                                    } else if (language == LANG_SPANISH && target == 1) {
                                                        label = "al la pradera".getBytes();
                                                    } else if (target < 6 && (language != LANG_SPANISH || target != 4)) {
                                                        label = concat(label, texts[12][target]);
                                                    } else if (language != LANG_SPANISH || target != 4) {
                                                        label = concat(label, texts[13][16]);
                                                    }
                                                    int labelWidth = computeWidth(label);
                                                    int lineHeight = 11;
                                                    switch (obj[1]) {
                                                        case 0:
                                                            if (ox > world.offsetX - (labelWidth >> 1)
                                                                    && oy > world.offsetY - 16 - lineHeight
                                                                    && ox < world.offsetX + (viewTilesX << 3) + labelWidth
                                                                    && oy < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                                if (hideHints == 0) {
                                                                    drawBytes(label, ox - world.offsetX - (labelWidth >> 1) + 20,
                                                                            oy - world.offsetY + 16, world.targetGraphics, 17, 1);
                                                                }
                                                                world.drawSprite((short) ox, (short) oy,
                                                                        140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf),
                                                                        (byte) 6, (byte) 0);
                                                            }
                                                            break drawLabel;
                                                        case 1:
                                                            if (ox > world.offsetX - 24 && oy > world.offsetY - 8
                                                                    && ox < world.offsetX + (viewTilesX << 3) + 16 + labelWidth
                                                                    && oy < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                                if (hideHints == 0) {
                                                                    drawBytes(label, ox - world.offsetX - 20 - (label.length >> 1) * 6,
                                                                            oy - world.offsetY - (lineHeight >> 1),
                                                                            world.targetGraphics, 17, 1);
                                                                }
                                                                world.drawSprite((short) ox, (short) oy,
                                                                        140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf),
                                                                        (byte) 6, (byte) 0);
                                                            }
                                                            break drawLabel;
                                                        case 2:
                                                            if (ox > world.offsetX - (labelWidth >> 1) && oy > world.offsetY - 8
                                                                    && ox < world.offsetX + (viewTilesX << 3) + labelWidth
                                                                    && oy < world.offsetY + (screenRows - 2 << 3) + 16 + lineHeight) {
                                                                if (hideHints == 0) {
                                                                    drawBytes(label, ox - world.offsetX - (labelWidth >> 1) + 16,
                                                                            oy - world.offsetY - 16 - lineHeight,
                                                                            world.targetGraphics, 17, 1);
                                                                }
                                                                world.drawSprite((short) ox, (short) oy,
                                                                        140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf),
                                                                        (byte) 6, (byte) 0);
                                                            }
                                                            break drawLabel;
                                                        case 3:
                                                            if (ox > world.offsetX - 16 - labelWidth && oy > world.offsetY - 8
                                                                    && ox < world.offsetX + (viewTilesX << 3) + 12
                                                                    && oy < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                                if (hideHints == 0) {
                                                                    drawBytes(label, ox - world.offsetX + 20 + (label.length >> 1) * 6,
                                                                            oy - world.offsetY - (lineHeight >> 1),
                                                                            world.targetGraphics, 17, 1);
                                                                }
                                                                world.drawSprite((short) ox, (short) oy,
                                                                        140 + (4624 >> ((frame >> 2 & 3) << 2) & 0xf),
                                                                        (byte) 6, (byte) 0);
                                                            }
                                                            break drawLabel;
                                                        default:
                                                            break drawLabel;
                                                    }
                                                }
                                                case 5:
                                                    world.drawSprite((short) ox, (short) oy,
                                                            105 + (4624 >> ((frame >> 2 & 1) << 2) & 0xf), (byte) 6, (byte) 0);
                                                    break;
                                                case 6:
                                                    world.drawSprite((short) ox, (short) oy, 130, (byte) 4, (byte) 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (dx > -16 && dx < 16 && dy > -24 && dy < 8) {
                                                if (obj != touchedObject) {
                                                    switch (obj[1]) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            currentLevel = obj[4];
                                                            if (currentLevel > 5) {
                                                                currentLevel = 3;
                                                            }
                                                            spawnX = (obj[5] & 0xff) << 3;
                                                            spawnY = (obj[6] & 0xff) << 3;
                                                            leaving = true;
                                                            canvas.clearCommands();
                                                            enteringDoor = true;
                                                            messageTimer = 0;
                                                            break;
                                                        case 4: {
                                                            byte requiredWeapon = obj[10];
                                                            if (requiredWeapon != -1 && (!fireHeld || requiredWeapon != selectedWeapon)
                                                                    && obj[0] != 1 || obj[11] == 8 && (inventoryBits & 0x100) != 0) {
                                                                break;
                                                            }
                                                            dialogScript = obj;
                                                            if (obj[0] == 0) {
                                                                score += 50;
                                                                if (obj == flags[7]) {
                                                                    cutscene = 1;
                                                                }
                                                                obj[0] = 1;
                                                                replayDialog = false;
                                                            } else {
                                                                replayDialog = true;
                                                            }
                                                            if (requiredWeapon != -1) {
                                                                canvas.keyStates[Canvas.FIRE] = false;
                                                            }
                                                            touchedObject = obj;
                                                            if (obj == flags[37]) {
                                                                currentLevel = -1;
                                                                leaving = true;
                                                                canvas.clearCommands();
                                                            }
                                                            break objectScan;
                                                        }
                                                        case 5:
                                                            if (pickupCount == 0) {
                                                                dialogScript = new byte[]{0, 4, 0, 0, -1, -1, -1, -1, -1,
                                                                        -1, -1, -1, 0, 0};
                                                                replayDialog = false;
                                                            }
                                                            score += 100;
                                                            messageText = concat(texts[13][17], (++pickupCount + "/20").getBytes());
                                                            messageTimer = 64;
                                                            messageAtBottom = true;
                                                            obj[0] = 1;
                                                            playSound(6);
                                                            break;
                                                        case 6:
                                                            ammo[0] += 200;
                                                            ammo[1] += 20;
                                                            selectWeapon(selectedWeapon);
                                                            messageText = texts[13][18];
                                                            messageTimer = 64;
                                                            messageAtBottom = true;
                                                            obj[0] = 1;
                                                            playSound(6);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else if (obj == touchedObject) {
                                                touchedObject = null;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // no open task in sight: point towards the door that leads to the next one
                        if (nearestDist == Integer.MAX_VALUE) {
                            for (int lvl = 0; lvl < 6; lvl++) {
                                searchObjects:
                                for (int idx = 0; idx < levelObjectIds[lvl].length; idx++) {
                                    byte[] obj = flags[levelObjectIds[lvl][idx]];
                                    if (obj[0] == 0 && obj[1] == 4 && (obj[8] == -1 || flags[obj[8]][0] == 0)
                                            && (obj[7] == -1 || flags[obj[7]][0] == 1)) {
                                        if (obj[6] == -1 || flags[obj[6]][0] == 0) {
                                            for (int k = 0; k < 2; k++) {
                                                if (obj[4 + k] != -1 && flags[obj[4 + k]][0] == 0) {
                                                    continue searchObjects;
                                                }
                                            }
                                        }
                                        byte via = routeTable[regionAt(levelIndex, playerX, playerY) * 10
                                                + regionAt(lvl, (obj[2] & 0xff) << 3, (obj[3] & 0xff) << 3)];
                                        int doorIndex = 0;
                                        while (doorIndex < levelObjectIds[levelIndex].length) {
                                            byte[] door = flags[levelObjectIds[levelIndex][doorIndex]];
                                            int doorX = (door[2] & 0xff) << 3;
                                            int doorY = (door[3] & 0xff) << 3;
                                            if (levelIndex == 3 && regionAt(3, doorX, doorY) != regionAt(3, playerX, playerY)
                                                    || door[1] >= 4 || door[4] != via || doorX > world.offsetX - 12
                                                    && doorY > world.offsetY - 8
                                                    && doorX < world.offsetX + (viewTilesX << 3) + 12
                                                    && doorY < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                doorIndex++;
                                                continue;
                                            }
                                            int doorDx = playerX - doorX;
                                            int doorDy = playerY - doorY;
                                            nearestDx = doorDx;
                                            nearestDy = doorDy;
                                            nearestDist = doorDx * doorDx + doorDy * doorDy;
                                            break searchObjects;
                                        }
                                    }
                                }
                            }
                        }
                        if ((frame & 8) == 0) {
                            if (nearestDist > 0 && nearestDist < Integer.MAX_VALUE) {
                                if (nearestDx < 0) {
                                    if (nearestDy < 0) {
                                        hintDirection = 4 - compareRatio(-nearestDx, -nearestDy);
                                    } else {
                                        hintDirection = compareRatio(-nearestDx, nearestDy);
                                    }
                                } else if (nearestDy < 0) {
                                    hintDirection = 4 + compareRatio(nearestDx, -nearestDy);
                                } else {
                                    hintDirection = 8 - compareRatio(nearestDx, nearestDy) & 7;
                                }
                            } else {
                                hintDirection = -1;
                            }
                        }
                        // draws the queued sprites from back to front
                        for (int pass = drawCount - 1; pass > 0; pass--) {
                            for (int pos = 0; pos < pass; pos++) {
                                int[] current = queueSlots[pos];
                                int[] next = queueSlots[pos + 1];
                                if (current[0] < next[0]) {
                                    queueSlots[pos] = next;
                                    queueSlots[pos + 1] = current;
                                }
                            }
                        }
                        while (drawCount > 0) {
                            int[] entry = queueSlots[--drawCount];
                            world.drawSprite((short) entry[1], (short) entry[2], entry[3], (byte) entry[4], (byte) entry[5]);
                        }
                        if (selectedWeapon == -1) {
                            if (weaponPanelOffset < 16) {
                                weaponPanelOffset += 2;
                            }
                        } else if (weaponPanelOffset > -24) {
                            weaponPanelOffset -= 2;
                        }
                        if (selectedWeapon != -1) {
                            world.targetGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                            world.targetGraphics.setColor(0, 0, 0);
                            world.targetGraphics.fillArc(canvas.getWidth() - 30, 1, 28, 28, 0, 360);
                            world.targetGraphics.setColor(68, 204, 255);
                            world.targetGraphics.fillArc(canvas.getWidth() - 28, 3, 24, 24, 0, 360);
                            int icon = 128 + ((int) (45507892272L >> (selectedWeapon << 2)) & 0xf);
                            world.drawSprite((short) (world.offsetX + (viewTilesX << 3) - 16),
                                    (short) (world.offsetY + 16), icon, (byte) 4, (byte) 0);
                            weaponNameTimer -= 2;
                            if (weaponNameTimer > 0 && (messageAtBottom || messageTimer < 2)) {
                                byte[] name = texts[11][selectedWeapon];
                                drawBytes(name, (viewTilesX << 3) - 32 - computeWidth(name) + name.length * 2, 11, world.targetGraphics,
                                        17, 1);
                            }
                        }
                        if (hideHints == 0 && (frame & 8) == 8 && hintDirection != -1) {
                            world.drawSprite((short) (world.offsetX + viewTilesX * (hintColumns >> (hintDirection << 2) & 0xf)),
                                    (short) (world.offsetY + (screenRows - 2) * (hintRows >> (hintDirection << 2) & 0xf)),
                                    191 + (hintFrames >> (hintDirection << 2) & 0xf), (byte) 6,
                                    (byte) (hintDirection != 7 && hintDirection != 6 && hintDirection != 5 ? 0 : 1));
                        }
                        if (health == 0 && frame > lastActionFrame + 15 || leaving) {
                            if (canvas.transition < 8) {
                                canvas.transition++;
                            }
                        } else if (canvas.transition > 0) {
                            canvas.transition--;
                        }
                        boolean paused = exitRequested
                                || (canvas.keyStates[13] || canvas.keyStates[14]) && canvas.transition == 0;
                        if (canvas.lastCommand == canvas.cmdPause || canvas.keyStates[19]) {
                            paused = true;
                            exitRequested = true;
                            canvas.lastCommand = null;
                        }
                        if (--messageTimer > 0 && !paused && dialogScript == null) {
                            String text = new String(messageText);
                            if (text.length() > 29) {
                                drawString(text.substring(0, text.length() - 9), canvas.getWidth() / 2,
                                        messageAtBottom ? (screenRows - 3 << 3) - 11 - 15 : 10, world.targetGraphics, 17, 0);
                                drawString(text.substring(text.length() - 9, text.length()), canvas.getWidth() / 2,
                                        messageAtBottom ? (screenRows - 3 << 3) - 11 - 4 : 14, world.targetGraphics, 17, 0);
                            } else {
                                drawBytes(messageText, canvas.getWidth() / 2, messageAtBottom ? (screenRows - 3 << 3) - 11 - 4 : 10,
                                        world.targetGraphics, 17, 0);
                            }
                        }
                        if (smoothedHealth > health) {
                            if (health == 0) {
                                smoothedHealth -= 2;
                            } else {
                                smoothedHealth--;
                            }
                        }
                        if (smoothedHealth < health) {
                            if (smoothedHealth + 5 < health) {
                                smoothedHealth += 5;
                            } else {
                                smoothedHealth++;
                            }
                        }
                        if (healthBars != smoothedHealth >> 2) {
                            if (smoothedHealth >> 2 > 0) {
                                healthBars = smoothedHealth >> 2;
                            } else if (smoothedHealth > 0) {
                                healthBars = 1;
                            } else {
                                healthBars = 0;
                            }
                        }
                        if (paused || exitRequested) {
                            menuItems = texts[6];
                            state = PAUSE;
                            for (int key = 0; key < canvas.keyStates.length; key++) {
                                canvas.keyStates[key] = false;
                            }
                            canvas.setCommandSet(1);
                            if (runMenu(false)) {
                                currentLevel = -2;
                                leaving = true;
                            }
                            for (int key = 0; key < canvas.keyStates.length; key++) {
                                canvas.keyStates[key] = false;
                            }
                            exitRequested = false;
                            world.scroll((short) (playerX + camOffsetX - viewTilesX * 4),
                                    (short) (playerY + camOffsetY - ((screenRows - 2) * 4 + 8)));
                        }
                        if (world.overlayState == 0) {
                            world.targetGraphics.setColor(11184810);
                            world.targetGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                            for (int drop = 0; drop < 8; drop++) {
                                if (world.rainFall[drop] >= 0) {
                                    int rx = world.rainX[drop] + world.rainFall[drop] - world.offsetX;
                                    int ry = world.rainY[drop] - world.rainFall[drop] - world.offsetY;
                                    world.targetGraphics.drawImage(rainImage, rx, ry, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                        if (enteringDoor && canvas.transition == 0) {
                            enteringDoor = false;
                        }
                        if (dialogScript != null) {
                            // dialog entries are (portrait, line) pairs starting at offset 12
                            int pos = replayDialog ? dialogScript.length - 2 : 12;
                            world.overlayState = -1610612736;
                            if (pos < dialogScript.length) {
                                canvas.dialogMode = true;
                                for (int key = 0; key < canvas.keyStates.length; key++) {
                                    canvas.keyStates[key] = false;
                                }
                            }
                            Vector words = null;
                            while (pos < dialogScript.length) {
                                long tickStart = System.currentTimeMillis();
                                if (canvas.lastCommand == canvas.cmdPause) {
                                    exitRequested = true;
                                    canvas.lastCommand = null;
                                }
                                if (exitRequested) {
                                    menuItems = texts[6];
                                    state = PAUSE;
                                    canvas.setCommandSet(1);
                                    if (runMenu(false)) {
                                        currentLevel = -2;
                                        dialogScript = null;
                                        break frameLoop;
                                    }
                                    for (int key = 0; key < canvas.keyStates.length; key++) {
                                        canvas.keyStates[key] = false;
                                    }
                                    exitRequested = false;
                                    canvas.setCommandSet(0);
                                    world.scroll((short) (playerX + camOffsetX - viewTilesX * 4),
                                            (short) (playerY + camOffsetY - ((screenRows - 2) * 4 + 8)));
                                }
                                if (words == null) {
                                    byte[] line = dialogLines[dialogScript[pos + 1]];
                                    words = new Vector();
                                    int end;
                                    for (int start = 0; start < line.length; start = end + 1) {
                                        for (end = start; end < line.length && line[end] != 32; end++) {
                                        }
                                        words.addElement(copyRange(line, start, end));
                                    }
                                }
                                int savedCounter = world.counter;
                                canvas.graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                                canvas.graphics.setColor(0);
                                canvas.graphics.fillRect(0, 9, canvas.getWidth(), 116);
                                canvas.graphics.setColor(16777215);
                                canvas.graphics.drawRect(0, 9, canvas.getWidth() - 1, 116);
                                canvas.graphics.drawRect(0, 9, canvas.getWidth() - 1, 25);
                                if (dialogScript[pos] != 0) {
                                    world.drawSprite((short) (world.offsetX + (viewTilesX << 2)), (short) (world.offsetY + 22),
                                            167 + (dialogScript[pos] >= 5 ? dialogScript[pos] + (dialogScript[pos] == 5 ? 16 : 14)
                                            : dialogScript[pos] < 4 ? dialogScript[pos] - 1 : dialogScript[pos]),
                                            (byte) 4, (byte) 0);
                                } else {
                                    // no portrait: a yellow "!" sign
                                    world.targetGraphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                                    world.targetGraphics.setColor(16776960);
                                    world.targetGraphics.fillArc(80, 13, 18, 18, 0, 360);
                                    world.targetGraphics.setColor(0);
                                    world.targetGraphics.fillRect(88, 16, 2, 3);
                                    world.targetGraphics.fillRect(88, 21, 2, 8);
                                }
                                // word-wraps the line to the width of the view
                                byte[] text = new byte[0];
                                int lineY = 38;
                                for (int wordIndex = 0; wordIndex < words.size(); wordIndex++) {
                                    byte[] candidate = concat(concat(text, wordIndex == 0 ? new byte[0] : new byte[]{32}),
                                            (byte[]) words.elementAt(wordIndex));
                                    if (computeWidth(candidate) > viewTilesX - 2 << 3) {
                                        drawBytes(text, viewTilesX - 2, lineY, canvas.graphics, 20, 0);
                                        text = (byte[]) words.elementAt(wordIndex);
                                        lineY += 11;
                                    } else {
                                        text = candidate;
                                    }
                                }
                                drawBytes(text, viewTilesX - 2, lineY, canvas.graphics, 20, 0);
                                boolean back = canvas.keyStates[Canvas.LEFT];
                                boolean advance = canvas.keyStates[Canvas.RIGHT] || canvas.keyStates[Canvas.FIRE];
                                for (int key = 0; key < canvas.keyStates.length; key++) {
                                    canvas.keyStates[key] = false;
                                }
                                if (back && pos > 12 && !replayDialog) {
                                    pos -= 2;
                                    words = null;
                                }
                                if (advance) {
                                    pos += 2;
                                    words = null;
                                }
                                canvas.repaint();
                                canvas.serviceRepaints();
                                world.counter = savedCounter;
                                while (System.currentTimeMillis() - tickStart < 140L) {
                                    Thread.yield();
                                }
                            }
                            byte removedItem = dialogScript[10];
                            if (removedItem >= 0) {
                                removeItem(removedItem);
                            }
                            byte grantedItem = dialogScript[11];
                            if (grantedItem >= 0 && !replayDialog) {
                                inventoryBits |= 1 << grantedItem;
                                if (grantedItem == 3 || grantedItem == 4) {
                                    selectWeapon(grantedItem);
                                    weaponNameTimer = 64;
                                }
                                if (language == LANG_GERMAN) {
                                    messageText = concat(texts[11][grantedItem], texts[13][19]);
                                } else if (language == LANG_SPANISH) {
                                    if (grantedItem == 0 || grantedItem == 5 || grantedItem == 7 || grantedItem == 8) {
                                        messageText = concat(texts[13][19], concat("el ".getBytes(), texts[11][grantedItem]));
                                    } else if (grantedItem == 1 || grantedItem == 2 || grantedItem == 4) {
                                        messageText = concat(texts[13][19], concat("un ".getBytes(), texts[11][grantedItem]));
                                    } else if (grantedItem == 3) {
                                        messageText = concat(texts[13][19], concat("una ".getBytes(), texts[11][grantedItem]));
                                    } else if (grantedItem == 6) {
                                        messageText = concat(texts[13][19], concat("las ".getBytes(), texts[11][grantedItem]));
                                    } else {
                                        messageText = concat(texts[13][19], texts[11][grantedItem]);
                                    }
                                } else {
                                    messageText = concat(texts[13][19], texts[11][grantedItem]);
                                }
                                messageTimer = 64;
                                messageAtBottom = true;
                            }
                            if (grantedItem >= 0 || removedItem >= 0) {
                                playSound(6);
                            }
                            if (12 < dialogScript.length) {
                                canvas.dialogMode = false;
                                for (int key = 0; key < canvas.keyStates.length; key++) {
                                    canvas.keyStates[key] = false;
                                }
                            }
                            world.overlayState = 0;
                            dialogScript = null;
                        }
                        while (System.currentTimeMillis() - frameStart < 70L) {
                            Thread.yield();
                        }
                    }
                    // dinos left alive go back into the spawn budget
                    for (int slot = 0; slot < 4; slot++) {
                        if (actors[slot][8] > 0) {
                            spawnCredit += 60 + (2 - difficulty) * 40;
                        }
                    }
                    menuItems = new byte[][]{texts[13][13], new byte[0], new byte[0], new byte[0], new byte[0],
                            concat(texts[13][20], (score + "00     ").substring(0, 6).getBytes()),
                            concat(texts[13][21], (bestScore + "00    ").substring(0, 6).getBytes())};
                    if (currentLevel == -1) {
                        if (flags[37][0] == 1) {
                            try {
                                RecordStore.deleteRecordStore("r");
                            } catch (Exception e) {
                            }
                            cutscene = 2;
                            playCutscene();
                            menuItems[0] = texts[13][14];
                            hitFlash = 0;
                            state = HIGHSCORES;
                            break;
                        }
                        menuItems = new byte[][]{texts[13][13], new byte[0], new byte[0], new byte[0], new byte[0],
                                concat(texts[13][20], (score + "00").getBytes()),
                                concat(texts[13][21], (bestScore + "00").getBytes()),
                                new byte[0], texts[10][0]};
                        state = GAMEOVER;
                        break;
                    }
                    if (currentLevel == -2) {
                        menuItems = texts[0];
                        state = MENU;
                        fadeLevel = 0;
                        break;
                    }
                    saveState();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    public void saveState() {
    	byte[] data = new byte[22 + flags.length];
        data[0] =  (byte) currentLevel;
        // Values stored as two bytes keep only their low 16 bits, high byte first; a spawn x of 300
        // is written as 1 and 44.
        data[1] =  (byte) (spawnX >> 8);
        data[2] =  (byte) spawnX;
        data[3] =  (byte) (spawnY >> 8);
        data[4] =  (byte) spawnY;
        data[5] =  (byte) pickupCount;
        data[6] =  (byte) (inventoryBits >> 8);
        data[7] =  (byte) inventoryBits;
        data[8] =  (byte) health;
        data[9] =  (byte) (ammo[0] >> 8);
        data[10] = (byte) ammo[0];
        data[11] = (byte) (ammo[1] >> 8);
        data[12] = (byte) ammo[1];
        data[13] = (byte) (score >> 8);
        data[14] = (byte) score;
        data[15] = (byte) selectedWeapon;
        int i;
        for(i = 0; i < 6; i++) {
        	data[16 + i] = defeatedFlags[i];
        }
        for(i = 0; i < flags.length; i++)
            data[22 + i] = flags[i][0];
        writeRecord("r", data);
    }

    private void loadSounds() {

    	players = new Player[7];
    	playerStreams = new InputStream[7];
            
            try {
                //Loading sound 1 from resource
                playerStreams[0] = this.getClass().getResourceAsStream("/thm1");
                players[0] = Manager.createPlayer(playerStreams[0], "audio/midi");
                players[0].realize();

                //Loading sound 2 from resource
                playerStreams[1] = this.getClass().getResourceAsStream("/die");
                players[1] = Manager.createPlayer(playerStreams[1], "audio/midi");
                players[1].realize();
                
                //Loading sound 3 from resource
                playerStreams[2] = this.getClass().getResourceAsStream("/level");
                players[2] = Manager.createPlayer(playerStreams[2], "audio/midi");
                players[2].realize();
                
                //Loading sound 4 from resource
                playerStreams[3] = this.getClass().getResourceAsStream("/DINO_HURT");
                players[3] = Manager.createPlayer(playerStreams[3], "audio/midi");
                players[3].realize();
                
                //Loading sound 5 from resource
                playerStreams[4] = this.getClass().getResourceAsStream("/PLAYER_HURT");
                players[4] = Manager.createPlayer(playerStreams[4], "audio/midi");
                players[4].realize();
                
                //Loading sound 6 from resource
                playerStreams[5] = this.getClass().getResourceAsStream("/PLAYER_FIRE");
                players[5] = Manager.createPlayer(playerStreams[5], "audio/midi");
                players[5].realize();
                
                //Loading sound 7 from resource
                playerStreams[6] = this.getClass().getResourceAsStream("/MISSION_EVENT");
                players[6] = Manager.createPlayer(playerStreams[6], "audio/midi");
                players[6].realize();
            
            } catch (Exception e) {
            }
            
        }

    public static void playSound(int index) {
            
            try {
                // Sound plays only while soundOff is 0; any other value mutes it.
                if (soundOff == 0)
                {
                	stopSounds(); //stop all others sound already playing
                    players[index].start(); //start the sound
                }
            } catch (Exception e) {
            }
            
        }

    public static void stopSounds() {
    	
    	try {
    		if (soundOff==0)
    		{
    			for (int i=0; i<7; i++)
    			{
    				players[i].stop(); //stop the sound
                    players[i].deallocate(); //deallocate the sound
    			}
    		}    			
    	} catch (Exception e) {
        }    			
    			
    }
}
