/*
 * Drives the game through its menus by key presses and checks each screen by the rows it shows,
 * using the Game helper held in the inherited game field. Each test begins at the main menu with
 * sound off, which is set up before it runs. Most steps press a key and then poll with waitFor
 * until the expected row appears, since screens change on the game's own thread. Tests also read
 * game internals by field name, such as the board, the move speed and the saved record, to check
 * effects the screen does not show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, the level menu, settings and exit. */
public class MenuIT extends PlayerTest {

    /**
     * Runs before each test, so every test starts from a fresh game at the main menu; with false,
     * the settings screen later shows "Sound: Off".
     */
    @Before
    public void start() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
    }

    /**
     * Presses the right soft key and waits until a row labelled to shows, which tells that the key
     * led back to that screen; to also serves as the wait's description.
     */
    private void back(String to) throws Exception {
        game.press(Game.RIGHT_SOFT);
        game.waitFor(to, () -> game.showing(to));
    }

    /**
     * Joins the visible rows with single spaces, so text spread over several rows compares as one
     * string; rows "a" and "b" give "a b".
     */
    private String page() {
        return String.join(" ", game.rows());
    }

    @Test
    public void mainMenuOpensEachOfItsScreens() throws Exception {
        game.choose("Play");
        game.waitFor("the stage list", () -> game.showing("Stage 1"));
        back("Play");

        game.choose("Settings");
        game.waitFor("settings", () -> game.showing("Sound: Off"));
        // From the main menu the settings list three rows, including the language, which a stage's
        // settings leave out.
        assertEquals(Arrays.asList("Sound: Off", "Speed: II", "Language: English"), game.rows());
        back("Play");

        game.choose("Help");
        game.waitFor("help", () -> page().startsWith("Set-up"));
        game.press(Game.RIGHT);
        assertTrue("page two", page().startsWith("Right soft key"));
        game.press(Game.LEFT);
        assertTrue("page one", page().startsWith("Set-up"));
        back("Play");

        game.choose("About");
        game.waitFor("about", () -> game.rows().contains("Version: 1.0.0"));
        assertFalse(game.rows().contains("DEMO"));
        back("Play");

        game.choose("Exit");
        game.waitFor("the exit question", () -> page().equals("Quit the game?"));
        // The exit question comes up with Yes selected and No on the back key.
        assertEquals("Yes", game.selected());
        assertEquals("No", game.backKey());
    }

    @Test
    public void levelMenuResumesRestartsAndLeaves() throws Exception {
        game.playStage(1);
        // Kept so that the checks below can tell, by identity, that resuming keeps this board and
        // restarting replaces it.
        Object board = game.board();
        game.press(Game.LEFT_SOFT);
        game.waitFor("the level menu", () -> game.showing("Back to stage"));
        assertEquals(Arrays.asList("Back to stage", "Restart", "Settings", "Help", "Leave stage"), game.rows());
        game.choose("Back to stage");
        game.waitFor("the stage", () -> game.screenState() == 1);
        assertEquals(false, Game.field(board, "suspended"));
        // The cursor starts at column 2, so one step right reaching column 3 shows that the stage
        // takes keys again after the menu.
        game.moveCursor(1, 0);
        assertEquals("the stage answers keys again", 3, game.cursor()[0]);

        game.press(Game.LEFT_SOFT);
        game.choose("Restart");
        game.waitFor("the intro", () -> game.rows().contains("Get ready"));
        game.waitForSetUp();
        // Restart builds a new board, and the cursor is back at column 2.
        assertNotSame("the stage loaded again", board, game.board());
        assertEquals(2, game.cursor()[0]);

        game.press(Game.LEFT_SOFT);
        game.choose("Settings");
        game.waitFor("settings", () -> game.showing("Sound: Off"));
        assertEquals("no language in a stage", Arrays.asList("Sound: Off", "Speed: II"), game.rows());
        back("Back to stage");
        game.choose("Help");
        game.waitFor("help", () -> page().startsWith("Set-up"));
        back("Back to stage");

        game.choose("Leave stage");
        game.waitFor("the leave question", () -> page().equals("Leave this stage?"));
        // The right soft key on the leave question returns to the level menu and the stage stays;
        // only Select below leaves it.
        back("Back to stage");
        game.choose("Leave stage");
        game.waitFor("the leave question", () -> page().equals("Leave this stage?"));
        game.press(Game.SELECT);
        game.waitFor("the main menu", () -> game.showing("Play"));
        // Leaving drops the board, so board() gives null.
        assertNull(game.board());
    }

    @Test
    public void settingsChangeSoundSpeedAndLanguageAndAreSaved() throws Exception {
        game.choose("Settings");
        game.waitFor("settings", () -> game.showing("Sound: Off"));
        // Select on the first row turns sound on, which both the row and soundLevel show.
        game.press(Game.SELECT);
        assertEquals("Sound: On", game.rows().get(0));
        assertTrue((Byte) game.stat("GMIDlet", "soundLevel") > 0);
        game.press(Game.DOWN);
        // One press right raises the speed from II to IIII, moveSpeed 2 to 4; one press left
        // brings it back to 2.
        game.press(Game.RIGHT);
        assertEquals("Speed: IIII", game.rows().get(1));
        assertEquals(4, game.stat("LevelScreen", "moveSpeed"));
        game.press(Game.LEFT);
        assertEquals(2, game.stat("LevelScreen", "moveSpeed"));
        game.press(Game.DOWN);
        // Right on the language row switches to German, and every row is relabelled at once.
        game.press(Game.RIGHT);
        assertEquals(Arrays.asList("Ton: An", "Tempo: II", "Sprache: Deutsch"), game.rows());
        assertEquals("saved only when leaving", 0, game.record()[0]);
        back("Spielen");
        // After leaving, the record holds the language at index 0, here 1 after the switch, and a
        // positive sound value at index 1.
        byte[] record = game.record();
        assertEquals(1, record[0]);
        assertTrue(record[1] > 0);
    }

    @Test
    public void speedChangesTheWalkersMidRun() throws Exception {
        game.playStage(1);
        game.go();
        // The same walker object is polled before and after the menu, so the doubled moveX shows
        // that the speed change reaches a walker already on its way.
        Object walker = ((Object[]) game.stat("LevelScreen", "players"))[0];
        game.waitFor("the walker to move", () -> (Integer) Game.field(walker, "moveX") == 2);
        game.press(Game.LEFT_SOFT);
        game.choose("Settings");
        game.waitFor("settings", () -> game.showing("Speed: II"));
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        back("Back to stage");
        game.choose("Back to stage");
        game.waitFor("the walker to speed up", () -> (Integer) Game.field(walker, "moveX") == 4);
    }

    @Test
    public void exitAsksThenEndsTheProgram() throws Exception {
        game.choose("Exit");
        game.waitFor("the exit question", () -> page().equals("Quit the game?"));
        back("Play");
        game.choose("Exit");
        game.waitFor("the exit question", () -> page().equals("Quit the game?"));
        // Taken before Select, since exiting ends this thread; join waits at most 5 seconds, and
        // isAlive then tells whether it ended.
        Thread gameThread = (Thread) game.stat("GameCanvas", "gameThread");
        game.press(Game.SELECT);
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        // The MIDlet counts as destroyed once the emulator's current MIDlet is no longer this
        // game's.
        game.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
