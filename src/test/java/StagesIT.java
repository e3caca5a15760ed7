import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Every stage can be won, each through the rules it is built on; after the last one the main menu
 * shows.
 */
public class StagesIT {

    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Starts the run and waits for the goal's hint, which freezes the stage as it ended. */
    private void runToGoal(int stage) throws Exception {
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the goal of stage " + stage, () -> game.message() != null, 30000);
        String[] hints = (String[]) game.stat("GameCanvas", "hintTexts");
        assertTrue("a hint, not a tip, in stage " + stage, java.util.Arrays.asList(hints).contains(game.message()));
    }

    private void next(int stage) throws Exception {
        game.closeMessage();
        game.waitFor("stage " + stage, () -> (Integer) game.stat("GameCanvas", "currentLevel") == stage - 1);
        game.waitForSetUp();
    }

    @Test
    public void everyStageCanBeWonThenTheMainMenuShows() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.playStage(1);
        // Walls stop a walker; a placed down arrow turns it onto the goal.
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        runToGoal(1);
        assertArrayEquals(new int[] { 3, 2 }, game.walker(0));

        next(2);
        // The stage's own arrow turns the walker down, a placed left arrow onto the goal.
        game.moveCursor(5, 2);
        game.place(Game.LEFT);
        runToGoal(2);
        assertArrayEquals(new int[] { 3, 3 }, game.walker(0));

        next(3);
        // Down over the key, right through the gate the key opens.
        game.moveCursor(2, 0);
        game.place(Game.DOWN);
        game.moveCursor(0, 2);
        game.place(Game.RIGHT);
        runToGoal(3);
        assertEquals("key picked up", 0x20, game.cell(4, 2) & 0x20);
        assertEquals("gate opened", 0x20, game.cell(7, 3) & 0x20);

        next(4);
        // Right over a switch; the pushed block sinks into the raised switch and clears the way.
        game.place(Game.RIGHT);
        runToGoal(4);
        assertEquals("the walker's switch turned", 1, (game.cell(2, 2) & 6) >> 1);
        assertEquals("the block used the raised switch", 0x20, game.cell(6, 2) & 0x20);
        Object block = ((Object[]) Game.field(game.board(), "objects"))[0];
        assertEquals(6 * 8 + 4, Game.field(block, "posX"));

        next(5);
        // The second walker, turned up, trips the door that opens the first walker's gate; the
        // door it passes first drops the bridge.
        game.moveCursor(2, 3);
        game.place(Game.UP);
        runToGoal(5);
        assertEquals("gate opened", 0x20, game.cell(6, 1) & 0x20);
        assertEquals("bridge dropped", 2081, game.cell(6, 3));
        assertArrayEquals(new int[] { 4, 1 }, game.walker(1));

        next(6);
        // Up the ramp before the enemy arrives, then right along the raised floor.
        game.place(Game.UP);
        game.moveCursor(0, -2);
        game.place(Game.RIGHT);
        runToGoal(6);
        assertEquals(true, Game.field(((Object[]) game.stat("LevelScreen", "players"))[0], "flipped"));
        Object enemy = ((Object[]) game.stat("LevelScreen", "enemies"))[0];
        assertTrue("the enemy walked", (Integer) Game.field(enemy, "posX") < 8 * 8 + 4);

        game.closeMessage();
        game.waitFor("the main menu", () -> game.showing("Play"));
    }
}
