import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

/**
 * Test harness: starts the real MIDlet in MicroEmulator with no window, as the phone would, and
 * drives its GameCanvas through the key and command handlers the host calls. Each start loads the
 * emulator and the game in a class loader of their own, so the game's static state is new, as on a
 * phone; record stores are files under the start's home folder, so a second start on the same
 * folder reads what the first one stored.
 */
final class Emulator {

    /**
     * The emulator's loader reads the compiled game from here, not from the test class path.
     */
    private static final File CLASSES = new File("target/classes");
    /**
     * Counts starts, so two starts in the same nanosecond still get folders of their own.
     */
    private static int homes;

    final File home;
    private final ClassLoader loader;
    private final Class<?> app;
    final Object midlet;
    final Object canvas;

    private Emulator(File home) throws Exception {
        this.home = home;
        // The jar or folder Headless came from, so that the new loader can load it again on its
        // own.
        URL emulatorJar = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the system loader's parent, so no game or emulator class is shared with
        // the test class path and every start gets new statics.
        loader = new URLClassLoader(new URL[] {CLASSES.toURI().toURL(), emulatorJar},
                ClassLoader.getSystemClassLoader().getParent());
        // This is process-wide and is where the record store files go, so it is set before main
        // runs, and each start points it at its own home.
        System.setProperty("user.home", home.getAbsolutePath());
        final Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        Thread host = new Thread(new Runnable() {
            public void run() {
                try {
                    // --rms file keeps the record stores as files under user.home.
                    main.invoke(null, (Object) new String[] {"--usesystemclassloader", "--rms", "file", "JurassicApp"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // A daemon thread, so the JVM can exit after the tests while the emulator still runs.
        host.setDaemon(true);
        host.start();
        app = loader.loadClass("JurassicApp");
        final Method currentMIDlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        midlet = await("the MIDlet", new Callable<Object>() {
            public Object call() throws Exception {
                Object m = currentMIDlet.invoke(null);
                // Null until the emulator runs an instance of this loader's JurassicApp, so a
                // MIDlet from another start is never taken.
                return m != null && m.getClass() == app ? m : null;
            }
        });
        Class<?> display = loader.loadClass("javax.microedition.lcdui.Display");
        final Object d = display.getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        final Method current = display.getMethod("getCurrent");
        canvas = await("the canvas", new Callable<Object>() {
            public Object call() throws Exception {
                return current.invoke(d);
            }
        });
    }

    /** Starts the game with empty record stores. */
    static Emulator start() throws Exception {
        // Nanosecond time plus the counter puts every start on a new folder, so its record stores
        // start empty.
        File home = new File("target/homes/" + System.nanoTime() + "-" + homes++);
        home.mkdirs();
        return new Emulator(home);
    }

    /** Starts the game, answers the sound question with Yes and picks English: the main menu shows. */
    static Emulator startInMenu() throws Exception {
        return start().toMenu();
    }

    /** From a start: Yes to sound, English from the language list, and the main menu shows. */
    Emulator toMenu() throws Exception {
        // Each command waits for the state it answers.
        awaitState(-2);
        command("cmdYes");
        awaitState(11);
        command("cmdSelect");
        awaitState(0);
        return this;
    }

    /** From the main menu with no saved game: the story page, OK, cutscene 0 skipped, and level 0. */
    Emulator newGame() throws Exception {
        pick(0);
        return storyToLevel0();
    }

    /** A new game's start once it is chosen: the story page, OK, cutscene 0 skipped, and level 0. */
    Emulator storyToLevel0() throws Exception {
        // Eight rows mark the story page.
        await("the story page", () -> rows().length == 8);
        command("cmdOk");
        await("cutscene 0", () -> canvas("layerImages") != null);
        command("cmdSkip");
        return awaitPlay();
    }

    /** Waits until a level is being played: no cutscene or menu, the Pause command shown. */
    Emulator awaitPlay() throws Exception {
        // layerImages is null outside cutscenes; mode 0 and viewState 1 are the values seen while
        // a level plays.
        await("play", () -> canvas("layerImages") == null && canvasNum("mode") == 0 && ((Number) world("viewState")).intValue() == 1);
        return this;
    }

    /** A public member of the ScrollMap the game draws with. */
    Object world(String name) throws Exception {
        Object world = field("world");
        return world.getClass().getField(name).get(world);
    }

    /** The player's position in pixels, the point the dinos head for each frame. */
    int[] player() throws Exception {
        return new int[] {num("focusX"), num("focusY")};
    }

    /** Holds an arrow (Canvas.LEFT, RIGHT, UP or DOWN) until the player reaches or passes the
     * coordinate, stops moving (a wall, a dialog) or leaves the level; returns where the player stands. */
    int[] walk(int action, int target) throws Exception {
        // Canvas.LEFT (2) and RIGHT (5) move on x; UP (1) and DOWN (6) move on y.
        int axis = action == 2 || action == 5 ? 0 : 1;
        // RIGHT and DOWN increase the coordinate.
        int sign = action == 5 || action == 6 ? 1 : -1;
        keyDown(keyOf(action));
        int last = player()[axis];
        long moved = System.currentTimeMillis();
        // Holds the key until within 2 pixels of the target, 500 ms without movement, or a
        // transition starts. From x 1200 to 1270, the distance of 70 keeps it held.
        while ((target - player()[axis]) * sign > 2 && System.currentTimeMillis() - moved < 500 && canvasNum("transition") == 0) {
            Thread.sleep(10);
            if (player()[axis] != last) {
                last = player()[axis];
                moved = System.currentTimeMillis();
            }
        }
        keyUp(keyOf(action));
        // Lets the player settle after the release before the position is read.
        Thread.sleep(150);
        return player();
    }

    /** Walks across, then up or down, to a point. */
    int[] walkTo(int x, int y) throws Exception {
        int[] at = player();
        if (x != at[0]) {
            // Across first, then up or down; a route that needs the other order has to be walked
            // in steps.
            walk(x > at[0] ? 5 : 2, x);
        }
        at = player();
        return y == at[1] ? at : walk(y > at[1] ? 6 : 1, y);
    }

    /**
     * Stores a saved game in the layout of the game's own save (record "r"): level, spawn point,
     * inventory bits, selected weapon, score, and the rows that are done; health 40, ammo 200 and 20.
     */
    void save(int level, int x, int y, int inventory, int weapon, int score, int... done) throws Exception {
        // 22 bytes of state and one byte per row, so rows run 0 to 63; a higher row throws.
        byte[] save = new byte[22 + 64];
        save[0] = (byte) level;
        save[1] = (byte) (x >> 8);
        save[2] = (byte) x;
        save[3] = (byte) (y >> 8);
        save[4] = (byte) y;
        save[6] = (byte) (inventory >> 8);
        save[7] = (byte) inventory;
        // Bytes 5, 9, 11 and 16 to 21 stay zero.
        save[8] = 40;
        // The cast gives -56, whose bit pattern is 200 unsigned.
        save[10] = (byte) 200;
        save[12] = 20;
        // Two bytes, high first, so scores up to 65535.
        save[13] = (byte) (score >> 8);
        save[14] = (byte) score;
        save[15] = (byte) weapon;
        for (int row : done) {
            save[22 + row] = 1;
        }
        addRecord("r", save);
    }

    /** Starts with this saved game and continues it from the main menu. */
    static Emulator continueSaved(int level, int x, int y, int inventory, int weapon, int score, int... done)
            throws Exception {
        Emulator game = start();
        // The save goes in at the sound question, before the menu reads the stores.
        game.awaitState(-2);
        game.save(level, x, y, inventory, weapon, score, done);
        return game.toMenu().continueGame();
    }

    /** From the main menu with a saved game: the game menu's Continue. */
    Emulator continueGame() throws Exception {
        pick(0);
        awaitState(1);
        // Continue is row 1 of the game menu.
        pick(1);
        return awaitPlay();
    }

    /** Waits for a task's (or the first egg's) dialog to open. */
    void awaitDialog() throws Exception {
        await("a dialog", () -> get("dialogScript") != null);
    }

    /** Turns the dialog's pages with the right arrow until it closes. */
    void readDialog(int pages) throws Exception {
        awaitDialog();
        for (int i = 0; i < pages; i++) {
            // One right-arrow press per page; each press takes 400 ms in all.
            key(keyOf(5));
        }
        await("the dialog to close", () -> get("dialogScript") == null);
    }

    /** The colour of a pixel the canvas shows. */
    int pixel(int x, int y) throws Exception {
        // From the canvas's graphics to its image, then to the AWT BufferedImage behind that.
        Object shown = canvas("graphics").getClass().getMethod("getImage").invoke(canvas("graphics"));
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) shown.getClass().getMethod("getImage").invoke(shown);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return image.getRGB(x, y) & 0xffffff;
    }

    /** Starts the game again on the record stores of an earlier start, which is stopped. */
    Emulator restart() throws Exception {
        // The old game thread ends first, so two games never work on the same record store files.
        stop();
        return new Emulator(home);
    }

    /**
     * Ends the game thread, which loops for the life of the MIDlet: with its canvas taken away the
     * game's next use of it throws, and run() returns, holding no lock of the drawing code.
     */
    void stop() throws Exception {
        Thread game = (Thread) field("gameThread");
        // The game uses the canvas every frame, so with the field nulled its loop throws and ends.
        field(app, "canvas").set(midlet, null);
        // Waits up to five seconds and does not fail if the thread is still alive.
        game.join(5000);
    }

    /** A field of the MIDlet object. */
    Object field(String name) throws Exception {
        return field(app, name).get(midlet);
    }

    Object get(String name) throws Exception {
        // These are static fields of JurassicApp, so the instance argument is null.
        return field(app, name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(app, name).set(null, value);
    }

    Object canvas(String name) throws Exception {
        return field(canvas.getClass(), name).get(canvas);
    }

    int canvasNum(String name) throws Exception {
        return ((Number) canvas(name)).intValue();
    }

    /** The rows the menu loop shows. */
    String[] rows() throws Exception {
        byte[][] rows = (byte[][]) get("menuItems");
        String[] text = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // ISO-8859-1 turns each byte into one character; null rows stay null.
            text[i] = rows[i] == null ? null : new String(rows[i], "ISO-8859-1");
        }
        return text;
    }

    /** Hands the shown form's command to its listener, the MIDlet, as the soft key does. */
    void formCommand(Object command) throws Exception {
        Class<?> display = loader.loadClass("javax.microedition.lcdui.Display");
        Object form = display.getMethod("getCurrent").invoke(
                display.getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet));
        midlet.getClass().getMethod("commandAction", loader.loadClass("javax.microedition.lcdui.Command"),
                loader.loadClass("javax.microedition.lcdui.Displayable")).invoke(midlet, command, form);
    }

    /** Hands the canvas the command it holds under this field, as the soft key does. */
    void command(String name) throws Exception {
        Object command = canvas(name);
        canvas.getClass().getMethod("commandAction", loader.loadClass("javax.microedition.lcdui.Command"),
                loader.loadClass("javax.microedition.lcdui.Displayable")).invoke(canvas, command, canvas);
    }

    /** Moves the menu cursor by this many rows (down when positive) and selects the row. */
    void pick(int rows) throws Exception {
        for (int i = 0; i < Math.abs(rows); i++) {
            // Canvas.DOWN is 6 and UP is 1.
            key(keyOf(rows > 0 ? 6 : 1));
        }
        command("cmdSelect");
    }

    /** The label of the command the canvas holds under this field. */
    String label(String name) throws Exception {
        return (String) canvas(name).getClass().getMethod("getLabel").invoke(canvas(name));
    }

    /** The first record of a record store, or null when there is none. */
    byte[] record(String store) throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
        Object rs;
        try {
            // Opened without creating it, so any failure to open, a missing store among them,
            // reads as no record.
            rs = type.getMethod("openRecordStore", String.class, boolean.class).invoke(null, store, false);
        } catch (java.lang.reflect.InvocationTargetException notFound) {
            return null;
        }
        Object records = type.getMethod("enumerateRecords", loader.loadClass("javax.microedition.rms.RecordFilter"),
                loader.loadClass("javax.microedition.rms.RecordComparator"), boolean.class).invoke(rs, null, null, false);
        Class<?> enumeration = loader.loadClass("javax.microedition.rms.RecordEnumeration");
        byte[] data = (Boolean) enumeration.getMethod("hasNextElement").invoke(records)
                ? (byte[]) enumeration.getMethod("nextRecord").invoke(records) : null;
        type.getMethod("closeRecordStore").invoke(rs);
        return data;
    }

    /** Adds a record to a store, as the phone's storage would hold it. */
    void addRecord(String store, byte[] data) throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.rms.RecordStore");
        // Creates the store when it is missing.
        Object rs = type.getMethod("openRecordStore", String.class, boolean.class).invoke(null, store, true);
        type.getMethod("addRecord", byte[].class, int.class, int.class).invoke(rs, data, 0, data.length);
        type.getMethod("closeRecordStore").invoke(rs);
    }

    /** The key code the device gives a game action (Canvas.UP, FIRE, ...). */
    int keyOf(int gameAction) throws Exception {
        return ((Integer) canvas.getClass().getMethod("getKeyCode", int.class).invoke(canvas, gameAction)).intValue();
    }

    void keyDown(int keyCode) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    }

    void keyUp(int keyCode) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
    }

    /** Presses a key, holds it for a few frames and lets it go. */
    void key(int keyCode) throws Exception {
        keyDown(keyCode);
        // 250 ms down and 150 ms after the release, long enough for the game loop to see the
        // press.
        Thread.sleep(250);
        keyUp(keyCode);
        Thread.sleep(150);
    }

    /**
     * Waits up to 30 seconds for a value that is not null or false, and returns it two frames later,
     * as a player reacts to what shows, so that the game has finished the frame that changed it.
     */
    static <T> T await(String what, Callable<T> check) throws Exception {
        // A 30-second limit, polled every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = check.call();
            // Boolean.FALSE counts as not yet; any other non-null value, 0 included, counts as
            // met.
            if (value != null && !Boolean.FALSE.equals(value)) {
                Thread.sleep(150);
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until JurassicApp.state has this value. */
    void awaitState(final int state) throws Exception {
        try {
            await("state " + state, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return num("state") == state;
                }
            });
        } catch (AssertionError timedOut) {
            // On a timeout the message adds the state seen and the game thread's stack, which
            // shows where the thread waits.
            StringBuilder where = new StringBuilder(timedOut.getMessage() + "; state " + num("state") + ", game thread:");
            for (StackTraceElement line : ((Thread) field("gameThread")).getStackTrace()) {
                where.append("\n  ").append(line);
            }
            throw new AssertionError(where.toString());
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Only fields declared in that class itself; an inherited one throws NoSuchFieldException.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
