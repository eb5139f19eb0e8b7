import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {
    public static int state = -3;
    public static int language = 0;
    public static byte menuResult = 0;
    public static byte pendingAction = 0;
    public static TextField nameField;
    public static Command activeCommand;
    private static int ftick, ticks;
    private static byte[][] flags;
    private static byte[][] levelObjectIds;
    private static byte[] buffer;
    public static Image fontImage;
    public static Image fontShadow;
    public static Image barImage;
    public static Image imageLeft;
    public static Image image;
    public static Image arrowImage;
    public static Image fontAccent;
    public static Image cedillaImage;
    public static short activeCount = 0;
    public static short carriedCount = 0;
    private static int[][] effectSlots; // { effectType, suba, x, y, w, h, aux, ... }
    private static byte[] effectFreeList;
    private static int effectHead;
    private static int effectTail;
    private static int[][] auxSlots;
    private static byte[] auxFreeQueue;
    private static int auxFreeHead, auxFreeTail;
    private static final byte[] EXPL_DELAY = {12, 12, 4, 4};
    private static final byte[] EXPL_FRAMEDELAY = {6, 6, 6, 6};
    private static final byte[] EXPL_FRAMES = {10, 16, 1, 2};
    private static int[][] actors;
    private static int liveSlotCount;
    private static int[][] queueSlots;
    private static int queueCount;
    private Thread gameThread;
    private ScrollMap world;
    private GameCanvas canvas;
    public static boolean exitRequested;
    private static int mapWidth;
    private static int mapHeight;
    private short[] sortedTable;
    public int scanMode = 0;
    private static byte[] dataBlob;
    private static String[] cityCodes = {"AAA", "BBB", "CCC", "DDD", "EEE"};
    private static int[] difficultyValues= {245, 200, 100, 50, 10};
    private boolean active;
    public static byte[][][] mapData;
    private static final byte[] dirX = {0, 1, 0, -1};
    private static final byte[] dirY = {-1, 0, 1, 0};
    private static int camX;
    private static int camY;
    private static int lastSoundFlag;
    private static int bestScore;
    private boolean finished2;
    private static Random random;
    private static byte[][] levelData;
    private static int currentLevel2;
    public static int currentLevel;
    private static int pathIndex;
    private static int stepCounter;
    private static byte[][] enemyRows;
    private static byte[][] itemRows;
    private static byte[][] bulletRows;
    private static byte[] defeatedFlags;
    private static byte[][] zones;
    private static int pickupCount;
    private static int inventoryBits;
    private static int cursorIndex;
    public static int[] highScores;
    public static int finalScore;
    public static int bonus;
    private static int shotCooldown;
    private static int fuel;
    private static int ammo;
    private static boolean fireHeld;
    private static int hitCount;
    private static int offsetY;
    private static int playerX;
    private static int goalX;
    private static int bobOffset;
    private static int animIndex;
    private static boolean gameOver;
    private static byte[] dialogScript;
    private static int alertMeter;
    private static int enemyCount;
    private static int reserveCount;
    public static int coins;    
    private static int smoothedHealth;
    private static int aimDirection;
    private static byte[] messageText;
    private static int messageTimer;
    private static boolean finished;
    private static int aimDx;
    private static int stepIndex;
    private static int bestDistSq;
    private static boolean loaded;
    private static int facing;
    
    public int aimOffsetX = 286619510;
    public int aimOffsetY = 343372818;
    public int totalFrames = 272842770;
    public int introPhase;
    public static byte colorA;
    public static byte colorB;
    public byte hoverDirection = -1;
    public static Image iconImage = null;
    public static Image imgFont = null;
    public static Image arrowImage2 = null;
    public static Image arrowImage2Alt = null;
    public static byte fadeLevel = 0;
    public int hitFlash = 0;
    
    public static Player[] players;
    public InputStream[] playerStreams;

    public void commandAction (Command c, Displayable d) {
        if (c == activeCommand) {
            canvas.setCommandListener(canvas);
            bestScore = finalScore;
            // A score only enters the table if it beats the last of the five entries, which it
            // replaces before sorting.
            if (difficultyValues[4] < bestScore) {
                cityCodes[4] = nameField.getString();
                difficultyValues[4] = bestScore;
            }
            // sort the high score table, best first
            for (int j = 4; j > 0; j--) {
                for (int i = 0; i < j; i++) {
                    int ren = difficultyValues[i];
                    int rek = difficultyValues[i + 1];
                    String name = cityCodes[i];
                    String nextName = cityCodes[i + 1];
                    if (difficultyValues[i] < difficultyValues[i + 1]) {
                        difficultyValues[i] = rek;
                        difficultyValues[i + 1] = ren;
                        cityCodes[i] = nextName;
                        cityCodes[i + 1] = name;
                    }
                }
            }
            saveHighScores();
            activeCommand = null;
            canvas.lastCommand = null;
            levelData = new byte[9][];
            levelData[0] = mapData[0][3];
            for (int i = 3; i < 8; i++) {
                // Each row is the name padded or cut to 4 characters, five spaces, then the score
                // with "00" appended, padded or cut to 6 characters; for example 245 shows as
                // "24500 ".
                levelData[i] = new StringBuffer().append(new StringBuffer().append(cityCodes[i - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append("" + difficultyValues[i - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
            }
            menuResult = 1;
            state = 4;
        }
        // Runs for every command, not only the one that ends name entry.
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setCommandSet(7);
    }

    private static final int isqrt(int x) {
        // Builds the root bit by bit from 2^14 down, so for x up to 2^30 it gives floor(sqrt(x)),
        // e.g. isqrt(50) = 7.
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

    private void loadData() {
        try {
            DataInputStream is;
            int stringAddr = 0, index1, index2;
            is = new DataInputStream(getClass().getResourceAsStream("/str"));
            // offset of the selected language's strings inside /str
            if (language == 1) {
                stringAddr = 1377;
            } else {
                if (language == 2) {
                    stringAddr = 2899;
                } else {
                    if (language == 3) {
                        stringAddr = 4528;
                    } else {
                        if (language == 4) {
                            stringAddr = 6033;
                        } else {
                            if (language == 5) {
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
            // Language 0 and any value above 6 read from the start of /str.
            is.skip(stringAddr);
            mapData = new byte[(int) is.readUnsignedByte()][][];
            for (index1 = 0; index1 < mapData.length; index1++) {
                mapData[index1] = new byte[(int) is.readUnsignedByte()][];
                for (index2 = 0; index2 < mapData[index1].length; index2++) {
                    mapData[index1][index2] = new byte[(int) is.readUnsignedByte()];
                    is.readFully(mapData[index1][index2]);
                }
            }
            is.close();
            DataInputStream is2 = new DataInputStream(getClass().getResourceAsStream("/d"));
            flags = new byte[is2.readUnsignedByte()][];
            for (int i = 0; i < flags.length; i++) {
                // readByte is signed, so a size byte of 128 or more gives a negative length and
                // the allocation throws.
                int size = is2.readByte();
                flags[i] = new byte[size];
                // Element 0 of each flags row is never read from the stream; it starts at 0 and
                // serves as the row's on/off state.
                for (int j = 1; j < flags[i].length; j++) {
                    int value = is2.readByte();
                    flags[i][j] = (byte) value;
                }
            }
            levelObjectIds = new byte[6][];
            for (int i = 0; i < 6; i++) {
                int size = is2.readUnsignedByte();
                levelObjectIds[i] = new byte[size];
                for (int j = 0; j < levelObjectIds[i].length; j++) {
                    int value = is2.readByte();
                    levelObjectIds[i][j] = (byte) value;
                }
            }
            int blobSize = is2.readUnsignedByte();
            dataBlob = new byte[blobSize];
            for (int i = 0; i < dataBlob.length; i++) {
                int value = is2.readByte();
                dataBlob[i] = (byte) value;
            }
            is2.close();
            return;
        } catch (java.io.IOException ex) {
            // A read failure leaves the arrays partly built or null.
            return;
        }
    }

    private static final void spawnEffect(int effectType, int suba, int x, int y, int w, int h, int aux, int aux2) {
        // Free-slot ring of 16: effectHead counts slots taken and effectTail slots returned, so
        // head - tail is the number in use and the spawn is dropped once it reaches 16. Both
        // counters only grow; "& 15" wraps them into the ring.
        if (effectHead < effectTail + 16) {
            int index = effectFreeList[effectHead++ & 15];
            int[] slot = effectSlots[index];
            slot[0] = effectType;
            slot[1] = suba;
            // The position is shifted back by twice the size; updateEffects reads it with ">> 8",
            // so x and y are in 1/256 units.
            slot[2] = x - (w << 1);
            slot[3] = y - (h << 1);
            if (2 == effectType) {
                if (suba == 1 || suba == 3) {
                    // Type 2 with suba 1 or 3 moves down by 4h, other subas move right by 3w; type
                    // 4 with suba 0 or 2 moves down by 2h.
                    slot[3] += h << 2;
                } else {
                    slot[2] += w * 3;
                }
            } else if (4 == effectType && (suba == 0 || suba == 2)) {
                slot[3] += h << 1;
            }
            slot[4] = w;
            slot[5] = h;
            slot[6] = aux;
            // Slots 7 and 8 start at zero for every new effect, whatever the slot held before.
            slot[7] = 0;
            slot[8] = 0;
            activeCount++;
        }
    }

    // Removes the effects lying inside the given rectangle and returns the points they give.
    private final int updateEffects(int camX, int camY, int camRight, int camBottom, boolean freeze) {
        int scored = 0;
        if (activeCount > 0) {
            // Scans all 16 slots but stops early once activeCount shows nothing left; slot[0] == 0
            // marks a free slot.
            for (int i = 0; i < 16; i++) {
                if (activeCount <= 0) {
                    break;
                }
                int[] slot = effectSlots[i];
                if (slot[0] == 0) {
                    continue;
                }
                int cx = slot[2] >> 8;
                int cy = slot[3] >> 8;
                // The bounds are exclusive, so an effect on the rectangle's edge stays.
                if (cx <= camX || cx >= camRight || cy <= camY || cy >= camBottom) {
                    continue;
                }
                switch (slot[0]) {

                // The cases fall through on purpose: type 4 (only when freeze is set) and type 2
                // score 2, type 1 scores 1, and all three spawn particle 6. Type 3 scores 20 with
                // particle 2.
                case 4:
                    if (!freeze) {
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
                // Any other type is still cleared and its slot freed.
                default:
                }
                slot[0] = 0;
                activeCount--;
                // Returns the slot index to the ring that spawnEffect takes from.
                effectFreeList[effectTail++ & 15] = (byte) i;
            }
        }
        return scored;
    }

    private static void spawnParticle(int type, int x, int y) {
        // Same 16-slot ring as effects: when full the particle is dropped.
        if (auxFreeHead < auxFreeTail + 16) {
            int index = auxFreeQueue[auxFreeHead++ & 15];
            int[] slot = auxSlots[index];
            slot[0] = type;
            slot[1] = 0;
            slot[2] = x;
            slot[3] = y;
            carriedCount++;
        }
    }

    private void queueEntity(int entityType, int suba, int x, int y, int w, int h) {
        // The queue holds at most 24 entries; extra or offscreen entities are dropped.
        if (isOffscreen(suba, x) || queueCount >= 24) {
            return;
        }
        int[] slot = queueSlots[queueCount++];
        slot[0] = entityType;
        slot[1] = suba;
        slot[2] = x;
        slot[3] = y;
        slot[4] = w;
        slot[5] = h;
    }

    private void queueIfAllowed(int type, int suba, int x, int y, int w, int h, int requireFlag, int blockFlag) {
        // A flag index of -1 means no condition; otherwise requireFlag needs flags[n][0] == 1 and
        // blockFlag needs it to be 0.
        if ((requireFlag == -1 || flags[requireFlag][0] == 1) && (blockFlag == -1 || flags[blockFlag][0] == 0)) {
            queueEntity(type, suba, x, y, w, h);
        }
    }

    private final void setTile(int col, int row, int v) {
        world.tileMap[col + row * mapWidth] = (short) v;
    }

    private void loadLevel(DataInputStream is) throws IOException {
        int row;
        int i2;
        world.tileMap = null;


        mapWidth = (byte) is.readUnsignedByte();
        // Width and height are stored as powers of two: a byte of 7 gives 1 << 7 = 128 tiles.
        world.mapWidth = (short) (1 << mapWidth);
        world.mapHeight = (short) (1 << is.readUnsignedByte());

        // mapWidth first held the width exponent just read; from here on it and mapHeight hold
        // tile counts, so setTile indexes col + row * width.
        mapWidth = world.mapWidth;
        mapHeight = world.mapHeight;
        if (world.tileMap == null) {
            world.tileMap = new short[world.mapWidth * world.mapHeight];
        }

        for (i2 = 0; i2 < world.tileMap.length; i2++) {
            world.tileMap[i2] = is.readShort();
        }

        sortedTable = new short[is.readByte()];
        for (i2 = 0; i2 < sortedTable.length; i2++) {
            sortedTable[i2] = is.readShort();
        }

        if (currentLevel2 == 2) {
            if (flags[7][0] == 0) {
                for (row = 40; row <= 46; row++) {
                    // The byte taken from the constant is added to the tile number for each of the
                    // rows 40 to 46; all of this happens only while flags[7][0] is 0.
                    setTile(203, row, 1494 + ((268504832 >> ( row - 54<<3)) & (0xff)) );
                    for (i2 = 204; i2 <= 213; i2++) {
                        setTile(i2, row, 487);
                    }
                }
            }
        }

        if (currentLevel2 == 5) {
            for (int i = 0; i < 3; i++) {
                // Bits 9 and up of inventoryBits choose a 4-bit group of the constant; bit i of
                // that group puts column block i in row band 10-13 (bit 0) or 14-17 (bit 1).
                int mapped = (1948345648 >> ((inventoryBits >> 9) << 2)) & 15;
                mapped = mapped >> i;
                int state = mapped & 1;
                for (row = 10 + state * 4; row < 14 + state * 4; row++) {
                    int i3, i4;
                    if (state == 0) {
                        i3 = 429;
                        i4 = 427;
                    } else {
                        i3 = 397;
                        i4 = 427;
                    }
                    
                    // Writes past the end of the tile map are caught and skipped.
                    try {
                        setTile(149 + i * 4, row, i3);
                        setTile(150 + i * 4, row, i4);
                        setTile(151 + i * 4, row, 428);
                        setTile(152 + i * 4, row, (state == 0) ? 395 : 396);
                    } catch (java.lang.Exception e) {
                        
                    }
                }
            }
        }
    }

    private final boolean isListed(int target) {
        int imin = 0;
        int t = 1;
        int imax = sortedTable.length - 1;

        // Two halving steps narrow the range, then a linear scan covers what is left. Bounds move
        // to imid, not imid ± 1, so the target stays inside the range. The table must be ascending
        // and non-empty.
        for (; t < 3; t++) {
            int imid = (imin + imax) / 2;
            if (target == sortedTable[imid]) {
                return true;
            }
            if (sortedTable[imid] > target) {
                imax = imid;
            } else {
                imin = imid;
            }
        }

        for (int i = imin; i <= imax; i++) {
            if (target == sortedTable[i]) {
                return true;
            }
        }

        return false;
    }
    
}
