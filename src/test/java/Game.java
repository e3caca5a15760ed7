import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The built jar running in MicroEmulator Headless in this JVM, driven by keys on its canvas and
 * read back through what its screens show.
 */
final class Game {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    private final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the full game with an empty record store. */
    static Game start() {
        return start(System.getProperty("game.jar"));
    }

    static Game start(String jar) {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart(jar);
    }

    /** Starts the game again, keeping what it saved. */
    static Game restart(String jar) {
        Headless.main(new String[] { "--quiet", "--rms", "file", jar });
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        assertTrue("the game runs from its jar", game.midlet.getClass().getName().equals("GMIDlet")
                && game.loader != ClassLoader.getSystemClassLoader());
        return game;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Ends the game loop so the next game in this JVM runs alone. */
    void stop() throws Exception {
        Thread thread = (Thread) stat("GameCanvas", "gameThread");
        setStat("GameCanvas", "runState", -1);
        if (thread != null) {
            thread.join(5000);
        }
    }

    // ---- keys

    /** Presses and releases a key, then lets the game handle it. */
    void press(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        // Longer than a 70 ms frame, shorter than two: a direction moves the cursor one cell.
        Thread.sleep(130);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Types digits, * and #, whose key codes are their characters. */
    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, condition, 20000);
    }

    void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // ---- what the player sees

    Object screen() {
        return stat("GameCanvas", "activeScreen");
    }

    int screenState() {
        return (Integer) field(canvas(), "screenState");
    }

    Object canvas() {
        return field(midlet, "canvas");
    }

    /** The rows of the screen on show, as drawn. */
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (Object item : (Vector<?>) field(screen(), "menuItems")) {
            rows.add(text(item));
        }
        return rows;
    }

    /** The highlighted row, or the item the select key answers on a prompt. */
    String selected() {
        return text(field(screen(), "selectedItem"));
    }

    /** The right soft key's label. */
    String backKey() {
        return text(field(screen(), "backButton"));
    }

    String text(Object item) {
        return item == null ? null : (String) call(item, "getText");
    }

    boolean showing(String row) {
        return screenState() == 2 && rows().contains(row);
    }

    /** Moves the selection to the row and chooses it. */
    void choose(String row) throws InterruptedException {
        waitFor(row, () -> screenState() == 2 && rows().contains(row));
        int steps = rows().indexOf(row) - rows().indexOf(selected());
        press(steps > 0 ? DOWN : UP, Math.abs(steps));
        assertEquals(row, selected());
        press(SELECT);
    }

    /** Waits for the first-launch language menu, answers the sound question and reaches the main menu. */
    void toMainMenu(boolean sound) throws InterruptedException {
        waitFor("the language menu", () -> screenState() == 2 && rows().contains("Language: English"));
        press(RIGHT_SOFT);
        waitFor("the sound question", () -> showing("Turn the sound on?"));
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> showing("Play"));
    }

    /** From the main menu, opens stage n (from 1) and waits for its set-up. */
    void playStage(int n) throws InterruptedException {
        choose("Play");
        choose("Stage " + n);
        waitForSetUp();
    }

    void waitForSetUp() throws InterruptedException {
        waitFor("the stage's set-up", () -> board() != null && screenState() == 1
                && !(Boolean) stat("LevelScreen", "transitioning") && !flag("running"));
    }

    // ---- the stage

    Object board() {
        return stat("GameCanvas", "board");
    }

    /** The arrow stocks the HUD shows: up, down, left, right. */
    int[] stocks() {
        Object board = board();
        return new int[] { (Integer) field(board, "keyCount"), (Integer) field(board, "bombCount"),
                (Integer) field(board, "potionCount"), (Integer) field(board, "coinCount") };
    }

    /** The cursor's cell. */
    int[] cursor() {
        Object cursor = stat("LevelScreen", "player");
        return new int[] { (Integer) field(cursor, "posX") / 8, (Integer) field(cursor, "posY") / 8 };
    }

    int cell(int col, int row) {
        return ((short[]) stat("LevelScreen", "tileFlags"))[row * (Integer) stat("LevelScreen", "mapCols") + col];
    }

    /** The cell of walker n. */
    int[] walker(int n) {
        Object walker = ((Object[]) stat("LevelScreen", "players"))[n];
        return new int[] { ((Integer) field(walker, "posX") - 4) / 8, ((Integer) field(walker, "posY") - 7) / 8 };
    }

    /** The message the stage shows, or null. */
    String message() {
        String[] lines = (String[]) stat("LevelScreen", "messages");
        return lines == null ? null : String.join(" ", lines);
    }

    /** A boolean of the running stage: placing, running, suspended. */
    boolean flag(String name) {
        return (Boolean) field(board(), name);
    }

    /**
     * Moves the cursor by cells, right and down (negative: left and up), pressing again as a
     * player would where a press fell between two frames.
     */
    void moveCursor(int right, int down) throws InterruptedException {
        int[] target = { cursor()[0] + right, cursor()[1] + down };
        for (int i = 0; i < 30 && !Arrays.equals(target, cursor()); i++) {
            int[] at = cursor();
            press(at[0] < target[0] ? RIGHT : at[0] > target[0] ? LEFT : at[1] < target[1] ? DOWN : UP);
        }
        assertArrayEquals("the cursor", target, cursor());
    }

    /** Places an arrow at the cursor: act, then the direction until it is placed. */
    void place(int direction) throws InterruptedException {
        press(SELECT);
        for (int i = 0; i < 3 && flag("placing"); i++) {
            press(direction);
        }
        assertFalse("placed", flag("placing"));
    }

    /** Presses go until the run starts, or stops. */
    void go() throws InterruptedException {
        boolean running = flag("running");
        for (int i = 0; i < 3 && flag("running") == running; i++) {
            press(RIGHT_SOFT);
        }
    }

    /** Places the arrows that win stage n (from 1); the cursor starts in front of the first walker. */
    void solve(int stage) throws InterruptedException {
        switch (stage) {
        case 1:
            moveCursor(1, 0);
            place(DOWN);
            break;
        case 2:
            moveCursor(5, 2);
            place(LEFT);
            break;
        case 3:
            moveCursor(2, 0);
            place(DOWN);
            moveCursor(0, 2);
            place(RIGHT);
            break;
        case 4:
            place(RIGHT);
            break;
        case 5:
            moveCursor(2, 3);
            place(UP);
            break;
        default:
            place(UP);
            moveCursor(0, -2);
            place(RIGHT);
        }
    }

    /** Starts the run and waits for the goal's hint, which freezes the stage as it ended. */
    void runToGoal() throws InterruptedException {
        go();
        waitFor("the goal", () -> message() != null, 30000);
        assertTrue("a hint, not a tip", Arrays.asList((String[]) stat("GameCanvas", "hintTexts")).contains(message()));
    }

    /** Closes the stage's message and waits until it has gone. */
    void closeMessage() throws InterruptedException {
        press(SELECT);
        waitFor("the message to close", () -> message() == null);
    }

    // ---- what is saved

    /** Record 1 of store "op": language, sound, saved slot, one status per stage, three counters. */
    byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("op", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    boolean hasRecord() {
        try {
            return record() != null;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- reflection into the running jar

    Object stat(String className, String name) {
        try {
            return loader.loadClass(className).getField(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void setStat(String className, String name, Object value) throws Exception {
        loader.loadClass(className).getField(name).set(null, value);
    }

    static Object field(Object object, String name) {
        try {
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        return field.get(object);
                    }
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object object, String name) {
        try {
            Method method = object.getClass().getMethod(name);
            return method.invoke(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
