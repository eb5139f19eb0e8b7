import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the whole game on its own thread in run(). The shared static state drives the canvas, and
 * `state` tells the canvas which screen to draw. Negative states are loading and start screens,
 * and the menu code sets the positive ones.
 */
public class JurassicApp extends MIDlet implements Runnable, CommandListener {

    public static int state = -3;

    public static int language = 0;

    public static byte menuResult = 0;

    public static byte pendingAction = 0;

    public static Command extraCommand;

    private static int viewTilesX;

    private static int screenRows;

    private static byte[][] flags;

    private static byte[][] levelObjectIds;

    private static byte[] touchedObject;

    public static Image fontImage;

    public static Image fontShadow;

    public static Image barImage;

    public static Image imgBG;

    public static Image rainImage;

    public static Image accentImage;

    public static Image imgIndicators;

    public static short activeCount = 0;

    public static short auxCount = 0;

    private static int[][] effectSlots;

    private static byte[] effectFreeList;

    private static int effectHead;

    private static int effectTail;

    private static int[][] auxSlots;

    private static byte[] auxFreeQueue;

    private static int auxFreeHead;

    private static int auxFreeTail;

    private static final byte[] actorWidths = {12, 12, 4, 4};

    private static final byte[] actorHeights = {6, 6, 6, 6};

    private static final byte[] actorHitPoints = {10, 16, 1, 2};

    private static int[][] actors;

    private static int liveSlotCount;

    private static int[][] queueSlots;

    private static int drawCount;

    private Thread gameThread;

    private ScrollMap world;

    private GameCanvas canvas;

    public static boolean exitRequested;

    private static int mapWidth;

    public int spawning = 0;

    private static byte[] routeTable;

    private static int[] highScoreTable = {245, 200, 100, 50, 10};

    private boolean active;

    public static byte[][][] texts;

    private static final byte[] dirX = {0, 1, 0, -1};

    private static final byte[] dirY = {-1, 0, 1, 0};

    private static int difficulty;

    private static int startChoice;

    private static int hideHints;

    private static int bestScore;

    private boolean continueGame;

    private static Random random;

    private static byte[][] menuItems;

    private static int levelIndex;

    public static int currentLevel;

    private static int spawnX;

    private static int spawnY;

    private static byte[][] dialogLines;

    private static byte[][] props;

    private static byte[][] turrets;

    private static byte[] defeatedFlags;

    private static byte[][] zones;

    private static int pickupCount;

    private static int inventoryBits;

    private static int health;

    public static int[] ammo;

    public static int score;

    public static int selectedWeapon;

    private static int hurtTimer;

    private static int lastActionFrame;

    private static int idleFrames;

    private static boolean fireHeld;

    private static int camOffsetX;

    private static int camOffsetY;

    private static int focusX;

    private static int focusY;

    private static int weaponPanelOffset;

    private static int weaponNameTimer;

    private static boolean replayDialog;

    private static byte[] dialogScript;

    private static int spawnCredit;

    private static int enemyCount;

    private static int reserveCount;

    public static int healthBars;

    private static int smoothedHealth;

    private static int hintDirection;

    private static byte[] messageText;

    private static int messageTimer;

    private static boolean messageAtBottom;

    private static int aimDx;

    private static int aimDy;

    private static int bestDistSq;

    private static boolean loaded;

    private static int wantedFacing;

    public int hintColumns = 286619510;

    public int hintRows = 343372818;

    public int hintFrames = 272842770;

    public int introPhase;

    public static byte moveDirection;

    public static byte shotDirection;

    public byte hoverDirection = -1;

    public static Image iconImage = null;

    public static Image beatImage = null;

    public static Image arrowImage = null;

    public static byte fadeLevel = 0;

    public int hitFlash = 0;

    /**
     * This loop runs for the life of the MIDlet. It loads resources, waits on the first screens,
     * then cycles between the main menu and the level loop. Returning from here ends the game
     * thread.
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
            accentImage = Image.createImage("/sp.png");
            imgIndicators = Image.createImage("/sp1.png");
            beatImage = Image.createImage("/beat.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (Exception e) {
        }
        // This loop body runs exactly once. It moves from state -3 to state -2 and installs
        // command set 4 for the yes/no question.
        while (state == -3) {
            state = -2;
            canvas.setCommandSet(4);
        }
        canvas.repaint();
        canvas.serviceRepaints();
        // waits for the yes/no answer on the first screen
        while (state == -2) {
            if (state == -2 && canvas.lastCommand == canvas.cmdYes) {
                startChoice = 0;
                state = -1;
                canvas.clearCommands();
                continue;
            }
            if (state == -2 && canvas.lastCommand == canvas.cmdNo) {
                startChoice = 1;
                state = -1;
                canvas.clearCommands();
            }
        }
        // Clears the command and every key that the first screens could have left set. Without
        // this, the press that answered the question would also act in the menu.
        canvas.lastCommand = null;
        canvas.keyStates[1] = false;
        canvas.keyStates[6] = false;
        canvas.keyStates[8] = false;
        canvas.keyStates[2] = false;
        canvas.keyStates[5] = false;
        canvas.keyStates[13] = false;
        canvas.keyStates[14] = false;
        canvas.keyStates[19] = false;
        try {
            canvas.repaint();
            canvas.serviceRepaints();
            loadSettings();
            hideHints = readRecordShort("b");
            loadHighScores();
            // The table is written back straight after loading, so the store exists and holds a
            // full table before any score is compared against it.
            saveHighScores();
            // Index 0 of the high score table is the best score, as shown on the end screens.
            bestScore = highScoreTable[0];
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
                // These two sizes must match the contents of the /spr resource. There are 196
                // sprites, and all of their frames together must fit in 3966 shorts. A larger file
                // throws here and ends up in the catch below.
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
                    // The index stays 0 for every sprite read before the first frame appears.
                    // After that it is the running offset, which means a sprite with no frames
                    // shares its start with the sprite that follows it.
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
                state = -10;
                // Keeps repainting about every 10 ms until the canvas moves state away from -10.
                // Nothing in this loop changes state itself.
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
            int facing = 2;
            while (true) {
                // a random map is shown behind the main menu
                if (ScrollMap.tileMap == null) {
                    // Masking off the sign bit keeps the modulo result non-negative, giving 0 to
                    // 5.
                    int mapNum = (random.nextInt() & 0x7fffffff) % 6;
                    // Map 3 is never used as the menu background; it is swapped for map 0.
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
                if (state == -11) {
                    // The language names are shown as menu items on state 11.
                    menuItems = new byte[][]{"English".getBytes(), "deutsch".getBytes(), "Italiano".getBytes(),
                            "Nederlands".getBytes(), "Fran\u00e7ais".getBytes(), "Espa\u00f1ol".getBytes()};
                    state = 11;
                }
                canvas.running = true;
                canvas.hasSoftKeys = false;
                continueGame = false;
                // runMenu returns true when the player quits the application, and that ends the
                // thread.
                if (runMenu(true)) {
                    return;
                }
                canvas.hasSoftKeys = true;
                ammo = new int[2];
                defeatedFlags = new byte[6];
                // The save record lays out the state as follows. Byte 0 is the level. Bytes 1-2
                // and 3-4 are the spawn x and y. Byte 5 is the pickup count. Bytes 6-7 are the
                // inventory bits. Byte 8 is health. Bytes 9-10 and 11-12 are the two ammo counts.
                // Bytes 13-14 are the score. Byte 15 is the weapon. Bytes 16-21 hold one
                // defeated-turret byte per level. From byte 22 on there is one byte per flag.
                // Multi-byte values are big-endian.
                if (continueGame) {
                    byte[] save = readRecord("r");
                    // currentLevel still holds the value from the previous run at this point. If
                    // that run ended in death (-1), the player restarts with full health instead
                    // of the saved value.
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
                    // Loaded health is raised to at least 10, so a continued game never starts
                    // near death.
                    health = health < 10 ? 10 : health;
                    ammo[0] = (save[9] & 0xff) << 8 | save[10] & 0xff;
                    ammo[1] = (save[11] & 0xff) << 8 | save[12] & 0xff;
                    score = (save[13] & 0xff) << 8 | save[14] & 0xff;
                    selectWeapon(save[15]);
                    // Flag i is read from byte 22 + i, and the first six slots also restore the
                    // defeated-turret bytes.
                    int count = flags.length > 6 ? flags.length : 6;
                    for (int idx = 0; idx < count; idx++) {
                        flags[idx][0] = save[22 + idx];
                        if (idx < 6) {
                            defeatedFlags[idx] = save[16 + idx];
                        }
                    }
                    introPhase = -1;
                } else {
                    activeCount = 0;
                    auxCount = 0;
                    facing = 2;
                    moveDirection = 2;
                    wantedFacing = 2;
                    currentLevel = 0;
                    spawnX = 216;
                    spawnY = 848;
                    pickupCount = 0;
                    // This sets bits 9 and 10. Bits 9 to 11 are the three lever states of level 3
                    // (see the lever drawing and toggling below), so two levers start switched on.
                    inventoryBits = 1536;
                    health = 40;
                    ammo[0] = 200;
                    ammo[1] = 20;
                    score = 1;
                    selectWeapon(2);
                    // Bit 2 gives the player weapon 2 from the start.
                    inventoryBits |= 4;
                    for (int idx = 0; idx < flags.length; idx++) {
                        flags[idx][0] = 0;
                    }
                    introPhase = 0;
                    // The new game is saved straight away, so "continue" works even if the player
                    // quits before the first door.
                    saveState();
                }
                // The weapon panel starts out fully slid away. It slides back in because
                // selectedWeapon is no longer -1.
                weaponPanelOffset = 16;
                healthBars = 0;
                smoothedHealth = 0;
                spawnCredit = 0;
                touchedObject = null;
                boolean enteringDoor = false;
                while (true) {
                    levelIndex = currentLevel;
                    // per-level dino reserves, one byte per level
                    enemyCount = (int) (33114535366400L >> (levelIndex << 3)) & 0xff;
                    // Same packing as the line above, for the larger kinds 1 and 2. Spawning one
                    // of those draws from reserveCount and also raises liveSlotCount.
                    reserveCount = (int) (11029560558848L >> (levelIndex << 3)) & 0xff;
                    int frame = 0;
                    dialogLines = null;
                    // This is the projectile pool. It has 16 slots of 9 ints and a ring of free
                    // slot numbers, and both the ring index and the tail index are masked with &
                    // 0xf. Slot fields: 0 is the kind (0 means free), 1 the direction, 2 and 3 the
                    // position in 8.8 fixed point, 4 and 5 the velocity, 6 the height it flies at,
                    // 7 its age in frames, and 8 is set once it has been on screen.
                    effectSlots = new int[16][9];
                    effectFreeList = new byte[16];
                    effectHead = 0;
                    effectTail = 0;
                    // The free ring starts out holding every slot, 0 to 15, in order.
                    for (int idx = 0; idx < 16; idx++) {
                        effectFreeList[idx] = (byte) idx;
                    }
                    // This is the effect pool: 16 slots of 4 ints (kind, age, x, y) with its own
                    // free ring. A slot goes back to the ring when its kind's lifetime runs out.
                    auxSlots = new int[16][4];
                    auxFreeQueue = new byte[16];
                    auxFreeHead = 0;
                    auxFreeTail = 0;
                    for (int idx = 0; idx < 16; idx++) {
                        auxFreeQueue[idx] = (byte) idx;
                    }
                    // There are four actor slots of 14 ints. Fields: 0 is the kind, 1 to 4 (stored
                    // as kind - 1, with 1 and 2 the large kinds); 1 and 2 the position; 3 and 4
                    // the velocity in 1/256 px; 5 the move direction 0 to 3; 6 the heading in
                    // eighths, 0 to 7; 7 the hit flash; 8 the hit points, where 0 or less means
                    // the slot is empty; 9 and 10 the turn timer and its threshold; 11 the count
                    // of frames spent offscreen; 12 the death animation counter, -1 while alive;
                    // 13 the attack timer, -1 when idle.
                    actors = new int[4][14];
                    liveSlotCount = 0;
                    try {
                        ScrollMap.tileMap = null;
                        world.tileSheet = null;
                        // Levels 0 and 3 share the /til0 tile sheet. Every other level has its own
                        // sheet.
                        if (levelIndex != 0 && levelIndex != 3) {
                            world.tileSheet = Image.createImage("/til" + levelIndex);
                        } else {
                            world.tileSheet = Image.createImage("/til0");
                        }
                        loadLevel(new DataInputStream(getClass().getResourceAsStream("/map" + levelIndex)));
                        DataInputStream text = new DataInputStream(
                                getClass().getResourceAsStream("/str" + Integer.toHexString(levelIndex)));
                        // start of the current language's block in the level's text file
                        int skip = 0;
                        switch (levelIndex) {
                            case 0:
                                if (language == 1) {
                                    skip = 874;
                                } else if (language == 2) {
                                    skip = 1849;
                                } else if (language == 3) {
                                    skip = 2745;
                                } else if (language == 4) {
                                    skip = 3654;
                                } else if (language == 5) {
                                    skip = 4587;
                                } else if (language == 6) {
                                    skip = 5481;
                                }
                                break;
                            case 1:
                                if (language == 1) {
                                    skip = 83;
                                } else if (language == 2) {
                                    skip = 174;
                                } else if (language == 3) {
                                    skip = 251;
                                } else if (language == 4) {
                                    skip = 339;
                                } else if (language == 5) {
                                    skip = 409;
                                } else if (language == 6) {
                                    skip = 493;
                                }
                                break;
                            case 2:
                                if (language == 1) {
                                    skip = 257;
                                } else if (language == 2) {
                                    skip = 538;
                                } else if (language == 3) {
                                    skip = 798;
                                } else if (language == 4) {
                                    skip = 1061;
                                } else if (language == 5) {
                                    skip = 1325;
                                } else if (language == 6) {
                                    skip = 1573;
                                }
                                break;
                            case 3:
                                if (language == 1) {
                                    skip = 432;
                                } else if (language == 2) {
                                    skip = 967;
                                } else if (language == 3) {
                                    skip = 1422;
                                } else if (language == 4) {
                                    skip = 1894;
                                } else if (language == 5) {
                                    skip = 2405;
                                } else if (language == 6) {
                                    skip = 2866;
                                }
                                break;
                            case 4:
                                if (language == 1) {
                                    skip = 661;
                                } else if (language == 2) {
                                    skip = 1426;
                                } else if (language == 3) {
                                    skip = 2178;
                                } else if (language == 4) {
                                    skip = 2869;
                                } else if (language == 5) {
                                    skip = 3579;
                                } else if (language == 6) {
                                    skip = 4248;
                                }
                                break;
                            case 5:
                                if (language == 1) {
                                    skip = 413;
                                } else if (language == 2) {
                                    skip = 857;
                                } else if (language == 3) {
                                    skip = 1297;
                                } else if (language == 4) {
                                    skip = 1778;
                                } else if (language == 5) {
                                    skip = 2237;
                                } else if (language == 6) {
                                    skip = 2709;
                                }
                                break;
                            default:
                                break;
                        }
                        text.skip(skip);
                        // The count byte gives the number of lines. Slot 0 holds a shared text, so
                        // line numbers in dialog scripts start at 1. Each line is stored as a
                        // length byte followed by that many bytes.
                        dialogLines = new byte[text.readUnsignedByte() + 1][];
                        dialogLines[0] = texts[13][22];
                        for (int line = 1; line < dialogLines.length; line++) {
                            text.readFully(dialogLines[line] = new byte[text.readUnsignedByte()]);
                        }
                        text.close();
                        DataInputStream data = new DataInputStream(
                                getClass().getResourceAsStream("/dat" + Integer.toHexString(levelIndex)));
                        // Skips the two-byte header of the /dat file.
                        data.readShort();
                        // Props take 6 bytes each: 0 is a sort key in tiles, 1 and 2 are the tile
                        // x and y, 3 is the animation variant, and 4 and 5 are handed to
                        // queueIfAllowed.
                        props = new byte[data.readUnsignedByte()][6];
                        for (int row = 0; row < props.length; row++) {
                            for (int col = 0; col < 6; col++) {
                                props[row][col] = data.readByte();
                            }
                        }
                        // Turrets take 5 bytes but only store their tile x and y. Byte 2 is the
                        // attack phase, byte 3 the hit points, and byte 4 the hit flash. A turret
                        // whose bit is set in this level's defeated byte starts with 0 hit points
                        // and is skipped entirely.
                        turrets = new byte[data.readUnsignedByte()][5];
                        for (int row = 0; row < turrets.length; row++) {
                            for (int col = 0; col < 2; col++) {
                                turrets[row][col] = data.readByte();
                            }
                            turrets[row][3] = (byte) (5 * (1 - (defeatedFlags[levelIndex] >> row & 1)));
                        }
                        zones = new byte[data.readUnsignedByte()][5];
                        for (int row = 0; row < zones.length; row++) {
                            for (int col = 0; col < 5; col++) {
                                zones[row][col] = data.readByte();
                            }
                        }
                        // After flag 15 is set, level 2 has no zones, so isInZone never blocks a
                        // spawn there.
                        if (levelIndex == 2 && flags[15][0] == 1) {
                            zones = new byte[0][];
                        }
                        data.close();
                    } catch (Exception e) {
                    }
                    if (levelIndex != 3) {
                        messageText = texts[12][levelIndex];
                        messageTimer = 64;
                        messageAtBottom = false;
                    }
                    exitRequested = false;
                    int playerX = spawnX;
                    int playerY = spawnY;
                    hurtTimer = 0;
                    lastActionFrame = 0;
                    camOffsetX = 0;
                    camOffsetY = 0;
                    dialogScript = null;
                    hintDirection = -1;
                    idleFrames = 0;
                    // The draw queue has 24 entries of 6 ints: sort key, x, y, sprite, layer,
                    // flip.
                    queueSlots = new int[24][6];
                    drawCount = 0;
                    if (introPhase != -1) {
                        // introPhase is -1 only after a continue. That way the cutscene for the
                        // current phase plays on a new game and whenever a task changes the phase.
                        playCutscene();
                    }
                    world.viewState = 0;
                    loaded = false;
                    // Rain falls only outside levels 0 and 3. The drops start at staggered heights
                    // so they do not all land on the same frame. A value of -1 marks a drop as
                    // inactive.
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
                        // A new dino needs 60 + (2 - difficulty) * 40 credit, which is 140 at
                        // difficulty 0 and 60 at difficulty 2. The credit grows by 1 per frame,
                        // plus 1 for each of the flags 8, 15 and 28 that is set. Growth stops once
                        // the threshold is reached, so credit is not stored up beyond one spawn.
                        if (spawnCredit < 60 + (2 - difficulty) * 40) {
                            spawnCredit += 1 + flags[8][0] + flags[15][0] + flags[28][0];
                        }
                        // the camera leads in the direction the player wants to go
                        if ((wantedFacing & 1) == 0) {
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
                        // On the first frame of a level, the view jumps straight to the player
                        // instead of scrolling there from the previous position. viewTilesX * 4 is
                        // half the view width in pixels at 8 px per tile. The vertical term
                        // centres on the rows above the two bottom rows, with an 8 px offset.
                        if (world.viewState == 0) {
                            world.viewState = 1;
                            canvas.setCommandSet(0);
                            playSound(2);
                            canvas.transition = 0;
                            world.jumpTo((short) (playerX + camOffsetX - viewTilesX * 4),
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
                            for (int drop = 0; drop < 8; drop++) {
                                world.rainFall[drop] -= 16;
                                if (world.rainFall[drop] < 0) {
                                    // When a drop lands it leaves a splash and moves to a random
                                    // spot in the view. In level 4 it only moves to spots that
                                    // pass this position test, and otherwise stays landed until a
                                    // later frame.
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
                        // One pass of this loop serves the projectile pool, the effect pool and
                        // the turrets together. The pass count is the larger of 16 and the turret
                        // count, and when both pools are empty only the turrets are visited.
                        int turretCount = turrets.length;
                        int slotCount = 16 < turretCount ? turretCount : 16;
                        if (activeCount == 0 && auxCount == 0) {
                            slotCount = turrets.length;
                        }
                        for (int slot = 0; slot < slotCount; slot++) {
                            if (activeCount > 0) {
                                int[] shot = effectSlots[slot];
                                if (shot[0] != 0) {
                                    int shotX = shot[2];
                                    int shotY = shot[3];
                                    // Shot coordinates are 8.8 fixed point, so >> 8 gives pixels.
                                    int ground = heightAt(shotX >> 8, shotY >> 8);
                                    shotDirection = (byte) shot[1];
                                    boolean offscreen = isOffscreen(shotX >> 8, shotY >> 8);
                                    // A shot is stopped by ground higher than its flight height,
                                    // except on its first frame. Ground of 1024 or more always
                                    // stops it, and so does ground higher than its flight height
                                    // one step ahead.
                                    boolean hitWall = shot[7] > 0 && ground > shot[6];
                                    // Only kind 4, the turret bolt, can hit the player. The test
                                    // box is 16 px wide and the 20 px above the player's feet.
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
                                    // A shot that has never been on screen lives up to 32 frames
                                    // before being removed. Once it has been seen, it is removed
                                    // as soon as it leaves the view.
                                    if (offscreen && (shot[8] == 1 || shot[7] > 32) || hitWall || hitPlayer) {
                                        if (hitWall || hitPlayer) {
                                            if (shot[0] == 3) {
                                                spawnParticle(2, shotX >> 8, shotY >> 8);
                                            } else {
                                                spawnParticle(6, shotX >> 8, shotY >> 8);
                                            }
                                        }
                                        shot[0] = 0;
                                        activeCount--;
                                        // The slot number goes back onto the free ring.
                                        // activeCount has to drop in step with this, because the
                                        // loop skips the whole pool when the count is 0.
                                        effectFreeList[effectTail++ & 0xf] = (byte) slot;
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
                                                // The four-frame animation is offset by the slot
                                                // number, so shots fired together do not flicker in
                                                // sync.
                                                queueEntity((short) (py + 16), px, py, 95 + ((shot[7] >> 1) + slot & 3), 6, 0);
                                                break;
                                            case 2:
                                                queueEntity((short) (py + 16), px, py,
                                                        shot[1] == 3 ? 180 : 99 + (16777474 >> (shot[1] << 3) & 0xff), 6, 0);
                                                break;
                                            case 3: {
                                                if ((random.nextInt() & 3) == 0) {
                                                    spawnParticle(7, px, py);
                                                }
                                                // The cast to byte sign-extends, so a packed sprite
                                                // number above 127 comes out negative. That value is
                                                // replaced with the real number.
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
                            // Effect lifetimes in frames: kind 1 lasts 8, kinds 2 and 6 last 3,
                            // kind 3 lasts 128, kinds 4 and 5 last 48, kind 7 lasts 6, and kind 8
                            // lasts 4. Kind 100 is handled separately in the object scan.
                            if (auxCount > 0) {
                                int[] fx = auxSlots[slot];
                                int age = fx[1];
                                switch (fx[0]) {
                                    case 1:
                                        if (age == 8) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(242 + (random.nextInt() & 0x34), 1796 + (random.nextInt() & 3),
                                                242 + (random.nextInt() & 0x34), 95 + (fx[1] >> 1), 6, 0);
                                        break;
                                    case 2:
                                        if (age == 3) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 112 + age, 6, 0);
                                        break;
                                    case 3:
                                        if (age == 128) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        // From age 15 on, kind 3 pulls the dinos' focus to itself,
                                        // so the small kinds head for it instead of the player.
                                        // From age 112 its sprite blinks every 2 frames.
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
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        // During the last 16 of its 48 frames the sprite is hidden
                                        // on every other pair of frames, so it blinks before it
                                        // disappears.
                                        if (age >= 32 && (age & 2) != 0) {
                                            break;
                                        }
                                        queueEntity(-1024, fx[2], fx[3], fx[0] == 4 ? 78 : 91, 4, 0);
                                        break;
                                    case 6:
                                        if (age == 3) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 149 + age, 6, 0);
                                        break;
                                    case 7:
                                        if (age == 6) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 146 + (age >> 1), 6, 0);
                                        break;
                                    case 8:
                                        if (age == 4) {
                                            fx[0] = 0;
                                            auxCount--;
                                            auxFreeQueue[auxFreeTail++ & 0xf] = (byte) slot;
                                            break;
                                        }
                                        queueEntity(fx[3], fx[2], fx[3], 173 - (age >> 1), 6, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // Age only advances while the slot is still in use, so a freed
                                // slot stays at the age it ended at.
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
                                        // Turrets only take damage while in phases 1 to 52, and
                                        // the hit box is 12 px wide and 24 px tall above the base.
                                        int hits = phase != 0 && phase <= 52 ? countHits(tx - 6, ty - 24, tx + 6, ty, false) : 0;
                                        if (hits > 0) {
                                            turret[4] = 2;
                                        }
                                        if ((turret[3] -= hits) <= 0) {
                                            // The turret's bit is stored per level, so it stays
                                            // dead on re-entry and in the save record.
                                            defeatedFlags[levelIndex] |= 1 << slot;
                                            spawnParticle(2, tx, ty - 10);
                                        }
                                        // Turrets only aim and fire once flag 15 is set.
                                        if (flags[15][0] == 1) {
                                            int dx = playerX - tx;
                                            int dy = playerY - ty + 4;
                                            int dist = dx * dx + dy * dy;
                                            if (phase > 0 && phase < 52) {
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
                                            if (phase == 0) {
                                                // 9216 is 96 squared, so a turret wakes when its
                                                // target comes within 96 px.
                                                if (dist < 9216) {
                                                    phase = 1;
                                                }
                                            } else if (phase < 79) {
                                                // Fires on phases 20, 24, 28 and 32, which is four
                                                // shots per cycle. At phase 79 the cycle resets to
                                                // 0.
                                                if (++phase >= 18 && phase < 34 && (phase & 3) == 0) {
                                                    int len = isqrt(dist);
                                                    // 1536 / 256 is 6, so the bolt moves 6 px per frame
                                                    // along the unit direction. len is never 0 here,
                                                    // because dist must be below 9216 before phase 1 and
                                                    // it is recomputed each frame.
                                                    spawnProjectile(4, 0, tx << 8, ty - 10 << 8, 1536 * dx / len, 1536 * dy / len,
                                                            20, 0);
                                                }
                                            } else {
                                                phase = 0;
                                            }
                                        }
                                        turret[2] = (byte) phase;
                                        // The turret pops up over phases 0 to 5, shows its open
                                        // frame, alternates two frames while firing, then closes
                                        // over phases 46 to 51.
                                        int frameOffset = 0;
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
                        // Per-level fixtures and hazards. In levels 1 and 2, the rectangles
                        // checked here deal 100 damage to the player and also clear any dino that
                        // walks into them.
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
                                if (flags[7][0] == 1 && flags[22][0] == 0 && playerX >= 1616 && playerX < 1672
                                        && playerY >= 304 && playerY < 328) {
                                    applyDamage(100, frame);
                                }
                                break;
                            case 3:
                                queueIfAllowed(168, 1416, 168, 139, 4, 0, -1, 14);
                                queueEntity(112, 1872, 88, 152 + flags[24][0], 6, 0);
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
                                // A kind 3 or 4 dino within 2 tiles of the player dies at once
                                // while the fire key is held. The tile distance is squared, so 1
                                // tile each way gives 2, which is less than 4.
                                if (tileDx * tileDx + tileDy * tileDy < 4 && canvas.keyStates[8] && actor[0] >= 3) {
                                    actor[8] = 0;
                                }
                                if (levelIndex == 1 && flags[24][0] == 0 && ax >= 1792 && ax < 1800 && ay >= 240
                                        && ay < 296) {
                                    actor[8] = 0;
                                }
                                if (levelIndex == 2 && flags[7][0] == 1 && flags[22][0] == 0
                                        && ax >= 1616 && ax < 1672 && ay >= 304 && ay < 328) {
                                    actor[8] = 0;
                                }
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
                                // A dino that has been offscreen for over 48 frames leaves with a
                                // 1 in 16 chance each frame. It returns to its kind's budget, and
                                // its spawn cost is refunded.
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
                                int attackTimer = actor[13];
                                // The attack timer counts 0 to 31 and then goes back to -1. For
                                // its first 4 frames the dino stands still and shows the attack
                                // pose.
                                if (attackTimer > -1 && ++attackTimer == 32) {
                                    attackTimer = -1;
                                }
                                int vx = actor[3];
                                int vy = actor[4];
                                int dir = actor[5];
                                int heading = actor[6];
                                int toX;
                                int toY;
                                // The large kinds always chase the player. The small kinds chase
                                // focusX and focusY, which an effect of kind 3 can move away from
                                // the player.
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
                                // The dino stops and turns to face the target while mid-attack, or
                                // while the target is within reach and on the same ground height.
                                if (attackTimer > -1 && attackTimer < 4 || attackTimer == -1 && toX > -12 - halfW
                                        && toX < 12 + halfW && toY > -9 - halfH && toY < 5 + halfH
                                        && heightAt(playerX, playerY) == heightAt(ax, ay)) {
                                    newVx = 0;
                                    newVy = 0;
                                    int yTerm = toY * 2;
                                    // Picks one of four directions by splitting the plane along
                                    // the two diagonals. toY is doubled, which tilts those
                                    // diagonals toward the horizontal.
                                    dir = (toX + yTerm > 0 ? 1 : 0) ^ (toX - yTerm > 0 ? 0 : 3);
                                    // Damage lands only once the heading has fully turned to face
                                    // the target. A small dino only hurts the player if its focus
                                    // is the player.
                                    if (attackTimer == -1 && heading == dir << 1) {
                                        if (actor[0] < 3 || focusX == playerX && focusY == playerY) {
                                            applyDamage(actor[0] < 3 ? 2 : 1, frame);
                                        }
                                        attackTimer = 0;
                                    }
                                } else {
                                    int shift = actor[7] > 0 ? 7 : 8;
                                    // Velocity eases toward its target speed, using new = (12 *
                                    // old + 3 * target) / 16. Moving right from rest with no hit
                                    // flash, the target is 4 << 8 = 1024, so the first frame gives
                                    // 192 and a step of (384 + 128) >> 8 = 2 px. A hit flash
                                    // lowers the shift to 7, which halves the target speed.
                                    newVx = vx * 12 + (dirX[dir] * 4 << shift) * 3 >> 4;
                                    newVy = vy * 12 + (dirY[dir] * 3 << shift) * 3 >> 4;
                                    int nextX = ax + (newVx * 2 + 128 >> 8);
                                    int nextY = ay + (newVy * 2 + 128 >> 8);
                                    boolean blocked = collides(nextX, nextY, halfW, halfH, playerX, playerY, actor);
                                    // When the combined move is blocked, x and y are tried one at
                                    // a time, so the dino slides along walls instead of stopping
                                    // dead.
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
                                    int forward = toX * dirX[dir] + toY * dirY[dir];
                                    int side = toX * dirX[dir + 1 & 3] + toY * dirY[dir + 1 & 3];
                                    // The dino turns when it is blocked, when its turn timer has
                                    // run out, or when the target is level with it along its path
                                    // while the timer is under the threshold. In the last two
                                    // cases it turns only if the target is behind it or more to
                                    // the side than ahead.
                                    if (blocked || (actor[9] < actor[10] && forward > -4 && forward < 4 || actor[9] <= 0)
                                            && (forward < 0 || (forward < 0 ? -forward : forward) < (side < 0 ? -side : side))) {
                                        // turns towards the target's side, trying each direction until one is free
                                        int sideSign = side > 0 ? 1 : -1;
                                        int forwardSign = forward > 0 ? 1 : -1;
                                        for (int attempt = 0; attempt < 4; attempt++) {
                                            int tryDir = dir + sideSign * (1 + attempt * forwardSign) & 3;
                                            // hoverDirection is set only during these collision
                                            // probes and is reset to -1 once they are done.
                                            hoverDirection = (byte) tryDir;
                                            if (!collides(ax + dirX[tryDir], ay + dirY[tryDir], halfW, halfH, playerX, playerY,
                                                    actor)) {
                                                dir = tryDir;
                                                // After a turn, the dino waits 32 to 47 frames
                                                // before its next free turn, and the early-turn
                                                // window opens 8 frames before that.
                                                actor[9] = 32 + (random.nextInt() & 0xf);
                                                actor[10] = actor[9] - 8;
                                                break;
                                            }
                                        }
                                        hoverDirection = -1;
                                    }
                                }
                                findNearestTarget(ax - (facing == 3 ? playerX + 16 : playerX), ay - playerY, facing);
                                // The heading moves in eighths toward dir * 2 on every other
                                // frame, taking the shorter way round. Small kinds move two
                                // eighths per step, so they never stop on a diagonal.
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
                                // A large kind is not removed when its hit points run out. It
                                // keeps 1 hit point and starts its four-frame death count in
                                // actor[12]. A small kind gives `difficulty` points and leaves a
                                // particle.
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
                                // The base sprite for each kind is packed one byte per kind.
                                int sprite = (byte) (spriteTable >> (actor[0] - 1 << 3));
                                boolean flashing = false;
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
                                        if (actor[5] == 4) {
                                            attackSprite = 46;
                                        }
                                    } else {
                                        attackSprite = 34;
                                    }
                                    if (attackSprite == 0) {
                                        attackSprite = (byte) (spriteTable >> (actor[5] << 3));
                                    }
                                    queueEntity(ay, (short) ax, (short) ay, attackSprite, (byte) (actor[0] < 3 ? 2 : 4),
                                            (byte) (heading != 6 && heading != 1 && heading != 3 && heading != 5 && heading != 7 ? 0 : 1));
                                } else {
                                    if (heading != 1 && heading != 7) {
                                        if (heading == 3 || heading == 5) {
                                            spriteTable = 67375123;
                                        }
                                    } else {
                                        spriteTable = 67374866;
                                    }
                                    // Odd headings are diagonals and take a fixed pose. Even
                                    // headings add a four-frame walk cycle, offset by the slot
                                    // number, plus a per-heading nibble from a packed constant.
                                    if (heading % 2 != 0) {
                                        sprite += (byte) (spriteTable >> (actor[0] - 1 << 3));
                                    } else if (actor[0] < 3) {
                                        if (!flashing && actor[12] < 0) {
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
                                    queueEntity(ay, (short) ax, (short) ay, sprite, (byte) (actor[0] < 3 ? 2 : 4),
                                            (byte) (heading != 6 && heading != 1 && heading != 3 && heading != 5 && heading != 7 ? 0 : 1));
                                }
                                // The slot is freed four frames after death, for 4 * difficulty
                                // points.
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
                                int side = random.nextInt() & 3;
                                // The spawn point is just outside one edge of the view: side 0 is
                                // below, 1 is left, 2 is above, 3 is right. The starting direction
                                // equals the side number, which makes the dino walk into view. A
                                // side is skipped while the camera leads toward it, and `continue`
                                // leaves the slot empty while keeping the credit.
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
                                // Only kind 3 appears until flag 24 is set. After that, one large
                                // dino is forced when none is alive and flag 15 is set. No large
                                // dino is added once two are alive. Otherwise the chance of a
                                // large one is 1 in 8, or 1 in 2 after flag 15, because the mask
                                // is 7 - 6 * flag.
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
                                    // Flags 28 and 23 can raise the kind by one, to kind 2 or 4,
                                    // with a chance of 1 in 2 or 1 in 4.
                                    if (flags[28][0] == 1) {
                                        kind += random.nextInt() & 1;
                                    } else if (flags[23][0] == 1) {
                                        kind += (random.nextInt() & 3) == 0 ? 1 : 0;
                                    }
                                }
                                // `spawning` is 1 only while this placement is checked for
                                // collisions.
                                spawning = 1;
                                if (!collides(sx, sy, actorWidths[kind - 1], actorHeights[kind - 1], playerX, playerY, actor)
                                        && !isInZone(sx, sy)) {
                                    // The spawn is dropped if the kind's budget is empty, and the
                                    // credit is kept.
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
                        fireHeld = false;
                        if (health <= 0) {
                            // The death pose plays for 25 frames after lastActionFrame, and after
                            // that the level loop ends with currentLevel -1.
                            if (frame > lastActionFrame + 25) {
                                canvas.lastCommand = null;
                                currentLevel = -1;
                                canvas.clearCommands();
                                break frameLoop;
                            }
                            facing = 2;
                            // The death frame advances every 4 frames, from 22 up to a limit of
                            // 24.
                            int deathFrame = 22 + (frame - lastActionFrame >> 2);
                            if (deathFrame > 24) {
                                deathFrame = 24;
                            }
                            world.drawSprite((short) playerX, (short) playerY, (byte) deathFrame, (byte) 0, (byte) 0);
                        } else {
                            if (canvas.keyStates[15] || canvas.keyStates[16]) {
                                int step = canvas.keyStates[15] ? -1 : 1;
                                for (int n = 1; n < 9; n++) {
                                    // Adding 9 keeps the modulo non-negative when stepping
                                    // backwards. The cycle tries up to 8 other weapons and picks
                                    // the first one the player owns.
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
                            // Using item 8 restores full health, then removes the item.
                            if (canvas.keyStates[17] && (inventoryBits & 0x100) != 0 && health < 40) {
                                health = 40;
                                removeItem(8);
                            }
                            // This quick switch picks the strongest owned weapon: 4 if it has
                            // ammo, otherwise 3, otherwise 2.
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
                            boolean firing = canvas.keyStates[8];
                            // the pressed direction keys select a nibble; 15 means no movement
                            int inputDir = (int) (-51540463345L >>> ((canvas.keyStates[1] ? 4 : 0)
                                    | (canvas.keyStates[5] ? 8 : 0) | (canvas.keyStates[6] ? 16 : 0)
                                    | (canvas.keyStates[2] ? 32 : 0))) & 0xf;
                            moveDirection = (byte) inputDir;
                            if (!firing && inputDir == 15) {
                                idleFrames++;
                            } else {
                                idleFrames = 0;
                            }
                            if (firing) {
                                // Inside this rectangle in level 3, fire operates a lever instead
                                // of shooting. Lever (playerX - 44) / 24 is 0, 1 or 2 across x 44
                                // to 115. Levers only respond once flag 27 is set, and the press
                                // is used up either way.
                                if (levelIndex == 3 && playerX >= 44 && playerX < 116 && playerY >= 348 && playerY < 376) {
                                    if (flags[27][0] == 1) {
                                        inventoryBits ^= 1 << 9 + (playerX - 44) / 24;
                                    }
                                    firing = false;
                                    canvas.keyStates[8] = false;
                                }
                                fireHeld = true;
                                switch (selectedWeapon) {
                                    case 2:
                                        break;
                                    case 3:
                                    case 4:
                                        // An empty weapon falls back to the best owned weapon that
                                        // can still fire, counting down from 4 to 2. Weapon 2
                                        // needs no ammo.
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
                                            canvas.keyStates[8] = false;
                                        }
                                        firing = false;
                                        break;
                                    default:
                                        firing = false;
                                        break;
                                }
                            }
                            if (firing) {
                                // The delay between shots is more than 4, 6 or 8 frames for
                                // weapons 2, 3 and 4.
                                if (frame > lastActionFrame + 4 + (selectedWeapon - 2) * 2) {
                                    int aimX = dirX[facing] << 16;
                                    int aimY = dirY[facing] << 16;
                                    // Auto-aim uses the nearest target recorded by
                                    // findNearestTarget this frame. It is ignored when the target
                                    // lies behind the facing direction, and then the shot goes
                                    // straight ahead as a 16.16 unit vector.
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
                                        // Weapon 4 uses one round, then falls through to the
                                        // single-shot code of weapon 2.
                                        case 4:
                                            ammo[1]--;
                                            canvas.showAmmo(ammo[1]);
                                            // fires a single shot like weapon 2
                                        case 2: {
                                            int shotX = playerX + (byte) (muzzleXTable >> (facing << 3)) << 8;
                                            int shotY = playerY + (byte) (muzzleYTable >> (facing << 3)) << 8;
                                            // aimX >> 5 turns a 16.16 unit into 2048, which is 8
                                            // px per frame in 8.8. A random jitter of -64 to 63 is
                                            // added.
                                            int vx = (aimX >> 5) + (random.nextInt() & 0x7f) - 64;
                                            int vy = (aimY >> 5) + (random.nextInt() & 0x7f) - 64;
                                            shotDirection = (byte) facing;
                                            // In level 0, a right-facing shot whose start point
                                            // lies more than 10 px right of the player is sent
                                            // flat to the right at full speed.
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
                                            // The muzzle flash spawns as effect kind 100. It is
                                            // drawn and expired in the object scan below.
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
                                // The player moves 6 px per frame horizontally and 5 vertically,
                                // with a collision box 8 wide and 2 tall.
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
                                                playerX += 1 * stepY;
                                                pendingAction = 0;
                                            }
                                        }
                                    }
                                } else {
                                    playerX = nextX;
                                    playerY = nextY;
                                }
                            }
                            // Facing turns one quarter per frame toward the wanted direction, the
                            // short way round. For a reversal it turns clockwise.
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
                            // The idle fidget only plays when facing sideways after 256 idle
                            // frames. It runs frames 25, 26, 27, 26, 25 and restarts at 303.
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
                            // While hurtTimer is positive, the hurt sprite replaces the normal
                            // one. The timer counts down on every frame.
                            queueEntity(playerY, (short) playerX, (short) playerY, (byte) (hurtTimer-- > 0 ? 28 : playerSprite), 0,
                                    (byte) (facing == 3 ? 1 : 0));
                        }
                        int nearestDist = Integer.MAX_VALUE;
                        int nearestDx = 0;
                        int nearestDy = 0;
                        int objectCount = levelObjectIds[levelIndex].length;
                        // One pass handles the flash effects, the props and the level's objects.
                        // The pass count is the larger of the props and objects.
                        int scanCount = objectCount > props.length ? objectCount : props.length;
                        int propCount = props.length;
                        objectScan:
                        for (int index = 0; index < scanCount; index++) {
                            // Muzzle flashes last 2 frames, and their sprite follows the current
                            // weapon and facing.
                            if (index < 16 && auxCount > 0) {
                                int[] fx = auxSlots[index];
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
                                        auxCount--;
                                        auxFreeQueue[auxFreeTail++ & 0xf] = (byte) index;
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
                                    // Prop animation repeats every 128 frames. Variant 0 blinks
                                    // through frames 1 and 2 early in each cycle.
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
                                    // Level objects are rows of `flags`, with byte 0 as the done
                                    // flag and byte 1 as the type. Types 0 to 3 are doors, which
                                    // also decide on which side the label goes. Type 4 is a task,
                                    // 5 a collectible and 6 an ammo crate. A type 4 object is
                                    // shown only when its prerequisites in bytes 4 to 9 are
                                    // satisfied.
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
                                            // Unless the flag in byte 6 is set, both flags in
                                            // bytes 4 and 5 must be set before the task shows.
                                            if (obj[6] == -1 || flags[obj[6]][0] == 0) {
                                                for (int k = 0; k < 2; k++) {
                                                    if (obj[4 + k] != -1 && flags[obj[4 + k]][0] == 0) {
                                                        break objectCheck;
                                                    }
                                                }
                                            }
                                            if (obj[7] == -1 || flags[obj[7]][0] == 1) {
                                                // A visible open task sets nearestDist to 0, which
                                                // turns off the direction hint. An offscreen one
                                                // becomes the hint target instead.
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
                                                    if (language == 1) {
                                                        if (target == 1 || target == 4 || target == 5) {
                                                            label = "Zur ".getBytes();
                                                        }
                                                    } else if (language == 2) {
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
                                                    } else if (language == 4) {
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
                                                    } else if (language == 5) {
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
                                                    if (language == 4 && target == 1) {
                                                        label = "aller au paddock".getBytes();
                                                    } else if (language == 5 && target == 1) {
                                                        label = "al la pradera".getBytes();
                                                    } else if (target < 6 && (language != 5 || target != 4)) {
                                                        label = concat(label, texts[12][target]);
                                                    } else if (language != 5 || target != 4) {
                                                        label = concat(label, texts[13][16]);
                                                    }
                                                    int labelWidth = textWidth(label);
                                                    int lineHeight = 11;
                                                    switch (obj[1]) {
                                                        case 0:
                                                            if (ox > world.offsetX - (labelWidth >> 1)
                                                                    && oy > world.offsetY - 16 - lineHeight
                                                                    && ox < world.offsetX + (viewTilesX << 3) + labelWidth
                                                                    && oy < world.offsetY + (screenRows - 2 << 3) + 8) {
                                                                if (hideHints == 0) {
                                                                    drawText(label, ox - world.offsetX - (labelWidth >> 1) + 20,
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
                                                                    drawText(label, ox - world.offsetX - 20 - (label.length >> 1) * 6,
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
                                                                    drawText(label, ox - world.offsetX - (labelWidth >> 1) + 16,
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
                                                                    drawText(label, ox - world.offsetX + 20 + (label.length >> 1) * 6,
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
                                            // The touch box reaches 16 px either side and from 24
                                            // px above to 8 px below the object.
                                            if (dx > -16 && dx < 16 && dy > -24 && dy < 8) {
                                                // touchedObject stops an object from firing again on
                                                // every frame while the player stands on it. It is
                                                // cleared once the player steps off.
                                                if (obj != touchedObject) {
                                                    switch (obj[1]) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            currentLevel = obj[4];
                                                            // Any door target above 5 leads to level 3.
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
                                                            // A task that requires a weapon triggers only while
                                                            // firing it, unless it is already done. A task that
                                                            // gives item 8 is skipped while the player still
                                                            // holds one.
                                                            if (requiredWeapon != -1 && (!fireHeld || requiredWeapon != selectedWeapon)
                                                                    && obj[0] != 1 || obj[11] == 8 && (inventoryBits & 0x100) != 0) {
                                                                break;
                                                            }
                                                            dialogScript = obj;
                                                            if (obj[0] == 0) {
                                                                // The first completion gives 50 points and marks the
                                                                // task done. Touching it later only replays its
                                                                // final dialog line.
                                                                score += 50;
                                                                if (obj == flags[7]) {
                                                                    introPhase = 1;
                                                                }
                                                                obj[0] = 1;
                                                                replayDialog = false;
                                                            } else {
                                                                replayDialog = true;
                                                            }
                                                            if (requiredWeapon != -1) {
                                                                canvas.keyStates[8] = false;
                                                            }
                                                            touchedObject = obj;
                                                            // Completing task 37 ends the game through the
                                                            // currentLevel -1 path.
                                                            if (obj == flags[37]) {
                                                                currentLevel = -1;
                                                                leaving = true;
                                                                canvas.clearCommands();
                                                            }
                                                            break objectScan;
                                                        }
                                                        case 5:
                                                            // The first collectible also shows a short built-in
                                                            // dialog. Its bytes 12 and 13 point to dialog line
                                                            // 0.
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
                                            // In level 3, only doors in the player's own region
                                            // count, and doors that are already visible are
                                            // skipped.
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
                        // The hint direction is updated on one 8-frame half of each 16-frame cycle
                        // and drawn on the other half.
                        if ((frame & 8) == 0) {
                            if (nearestDist > 0 && nearestDist < Integer.MAX_VALUE) {
                                if (nearestDx < 0) {
                                    if (nearestDy < 0) {
                                        // Octants 0 to 7 are built from the signs and
                                        // compareRatio, with both components made positive first.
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
                        // drawCount is reset to 0 here by popping every entry. queueEntity
                        // therefore starts each frame with an empty queue of at most 24 slots.
                        while (drawCount > 0) {
                            int[] entry = queueSlots[--drawCount];
                            world.drawSprite((short) entry[1], (short) entry[2], (short) entry[3], (byte) entry[4], (byte) entry[5]);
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
                            // The weapon icon number is packed one nibble per weapon.
                            int icon = 128 + ((int) (45507892272L >> (selectedWeapon << 2)) & 0xf);
                            world.drawSprite((short) (world.offsetX + (viewTilesX << 3) - 16),
                                    (short) (world.offsetY + 16), icon, (byte) 4, (byte) 0);
                            weaponNameTimer -= 2;
                            // The weapon name is only drawn when no top message is showing.
                            if (weaponNameTimer > 0 && (messageAtBottom || messageTimer < 2)) {
                                byte[] name = texts[11][selectedWeapon];
                                drawText(name, (viewTilesX << 3) - 32 - textWidth(name) + name.length * 2, 11, world.targetGraphics,
                                        17, 1);
                            }
                        }
                        if (hideHints == 0 && (frame & 8) == 8 && hintDirection != -1) {
                            // The hint arrow's edge position and its frame each come from one
                            // nibble per direction in the three hint fields. Directions 5 to 7 are
                            // mirrored.
                            world.drawSprite((short) (world.offsetX + viewTilesX * (hintColumns >> (hintDirection << 2) & 0xf)),
                                    (short) (world.offsetY + (screenRows - 2) * (hintRows >> (hintDirection << 2) & 0xf)),
                                    (short) (191 + (hintFrames >> (hintDirection << 2) & 0xf)), (byte) 6,
                                    (byte) (hintDirection != 7 && hintDirection != 6 && hintDirection != 5 ? 0 : 1));
                        }
                        // The fade moves one step per frame toward 8 while dying or leaving, and
                        // otherwise back toward 0.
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
                            // A message longer than 29 characters is split in two, with its last 9
                            // characters on the second line.
                            if (text.length() > 29) {
                                drawString(text.substring(0, text.length() - 9), canvas.getWidth() / 2,
                                        messageAtBottom ? (screenRows - 3 << 3) - 11 - 15 : 10, world.targetGraphics, 17, 0);
                                drawString(text.substring(text.length() - 9, text.length()), canvas.getWidth() / 2,
                                        messageAtBottom ? (screenRows - 3 << 3) - 11 - 4 : 14, world.targetGraphics, 17, 0);
                            } else {
                                drawText(messageText, canvas.getWidth() / 2, messageAtBottom ? (screenRows - 3 << 3) - 11 - 4 : 10,
                                        world.targetGraphics, 17, 0);
                            }
                        }
                        // The displayed health drains by 1 per frame (by 2 once health is 0). It
                        // refills by 5 when it is more than 5 behind, and otherwise by 1.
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
                        // Each health bar stands for 4 points, with a minimum of 1 while any
                        // health is left. 39 gives 9 bars, and 3 gives 1.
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
                            state = 3;
                            for (int key = 0; key < canvas.keyStates.length; key++) {
                                canvas.keyStates[key] = false;
                            }
                            canvas.setCommandSet(1);
                            // Quitting from the pause menu ends the level with currentLevel -2.
                            if (runMenu(false)) {
                                currentLevel = -2;
                                leaving = true;
                            }
                            for (int key = 0; key < canvas.keyStates.length; key++) {
                                canvas.keyStates[key] = false;
                            }
                            exitRequested = false;
                            // Scrolling again redraws the world over the menu before the next
                            // frame.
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
                                    world.targetGraphics.drawImage(rainImage, rx, ry, 20);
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
                            // While this value is set, the rain overlay is not drawn.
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
                                    state = 3;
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
                                // The counter is saved and restored so that the dialog repaints do
                                // not advance the world's animation.
                                int savedCounter = world.counter;
                                canvas.graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                                canvas.graphics.setColor(0);
                                canvas.graphics.fillRect(0, 9, canvas.getWidth(), 116);
                                canvas.graphics.setColor(16777215);
                                canvas.graphics.drawRect(0, 9, canvas.getWidth() - 1, 116);
                                canvas.graphics.drawRect(0, 9, canvas.getWidth() - 1, 25);
                                if (dialogScript[pos] != 0) {
                                    // The portrait sprite number depends on the portrait code.
                                    // Codes 1 to 3 map to 167 to 169, and code 4 to 171. Codes 5
                                    // and up are shifted by 16 or 14, so they land beyond that
                                    // range.
                                    world.drawSprite((short) (world.offsetX + (viewTilesX << 2)), (short) (world.offsetY + 22),
                                            167 + (dialogScript[pos] >= 5 ? dialogScript[pos] + (dialogScript[pos] == 5 ? 16 : 14)
                                            : dialogScript[pos] < 4 ? dialogScript[pos] - 1 : (int) dialogScript[pos]),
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
                                    // Words are added to a line until it would be wider than
                                    // (viewTilesX - 2) * 8 px, and each new line starts 11 px
                                    // lower.
                                    if (textWidth(candidate) > viewTilesX - 2 << 3) {
                                        drawText(text, viewTilesX - 2, lineY, canvas.graphics, 20, 0);
                                        text = (byte[]) words.elementAt(wordIndex);
                                        lineY += 11;
                                    } else {
                                        text = candidate;
                                    }
                                }
                                drawText(text, viewTilesX - 2, lineY, canvas.graphics, 20, 0);
                                boolean back = canvas.keyStates[2];
                                boolean advance = canvas.keyStates[5] || canvas.keyStates[8];
                                for (int key = 0; key < canvas.keyStates.length; key++) {
                                    canvas.keyStates[key] = false;
                                }
                                // Going back is only allowed on a first viewing, and never before
                                // the first pair.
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
                                // Each dialog tick takes at least 140 ms, which keeps a single key
                                // press from skipping several lines.
                                while (System.currentTimeMillis() - tickStart < 140L) {
                                    Thread.yield();
                                }
                            }
                            // Byte 10 names an item to take and byte 11 an item to give. -1 means
                            // none, and the item is only given on the first viewing.
                            byte removedItem = dialogScript[10];
                            if (removedItem >= 0) {
                                removeItem(removedItem);
                            }
                            byte grantedItem = dialogScript[11];
                            if (grantedItem >= 0 && !replayDialog) {
                                inventoryBits |= 1 << grantedItem;
                                // Receiving weapon 3 or 4 selects it at once.
                                if (grantedItem == 3 || grantedItem == 4) {
                                    selectWeapon(grantedItem);
                                    weaponNameTimer = 64;
                                }
                                if (language == 1) {
                                    messageText = concat(texts[11][grantedItem], texts[13][19]);
                                } else if (language == 5) {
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
                        // Each frame takes at least 70 ms, about 14 frames per second.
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
                    // Scores are stored in hundreds, so "00" is appended. Here the text is padded
                    // and cut to 6 characters.
                    menuItems = new byte[][]{texts[13][13], new byte[0], new byte[0], new byte[0], new byte[0],
                            concat(texts[13][20], (score + "00     ").substring(0, 6).getBytes()),
                            concat(texts[13][21], (bestScore + "00    ").substring(0, 6).getBytes())};
                    // currentLevel -1 means the player died or finished the game. A finished game
                    // deletes the save, so "continue" cannot resume it.
                    if (currentLevel == -1) {
                        if (flags[37][0] == 1) {
                            try {
                                RecordStore.deleteRecordStore("r");
                            } catch (Exception e) {
                            }
                            introPhase = 2;
                            playCutscene();
                            menuItems[0] = texts[13][14];
                            hitFlash = 0;
                            state = 4;
                            break;
                        }
                        menuItems = new byte[][]{texts[13][13], new byte[0], new byte[0], new byte[0], new byte[0],
                                concat(texts[13][20], (score + "00").getBytes()),
                                concat(texts[13][21], (bestScore + "00").getBytes()),
                                new byte[0], texts[10][0]};
                        state = 9;
                        break;
                    }
                    // currentLevel -2 means the player quit from the pause menu and goes back to
                    // the main menu.
                    if (currentLevel == -2) {
                        menuItems = texts[0];
                        state = 0;
                        fadeLevel = 0;
                        break;
                    }
                    // Passing through a door saves the new level and spawn point before the next
                    // level loads.
                    saveState();
                }
            }
        } catch (Exception e) {
            return;
        }
    }
}
