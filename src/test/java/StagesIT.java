import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every stage can be won, each through the rules it is built on; after the last one the main menu
 * shows.
 */
public class StagesIT extends PlayerTest {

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
        game.solve(1);
        game.runToGoal();
        assertArrayEquals(new int[] { 3, 2 }, game.walker(0));

        next(2);
        // The stage's own arrow turns the walker down, a placed left arrow onto the goal.
        game.solve(2);
        game.runToGoal();
        assertArrayEquals(new int[] { 3, 3 }, game.walker(0));

        next(3);
        // Down over the key, right through the gate the key opens.
        game.solve(3);
        game.runToGoal();
        assertEquals("key picked up", 0x20, game.cell(4, 2) & 0x20);
        assertEquals("gate opened", 0x20, game.cell(7, 3) & 0x20);

        next(4);
        // Right over a switch; the pushed block sinks into the raised switch and clears the way.
        game.solve(4);
        game.runToGoal();
        assertEquals("the walker's switch turned", 1, (game.cell(2, 2) & 6) >> 1);
        assertEquals("the block used the raised switch", 0x20, game.cell(6, 2) & 0x20);
        Object block = ((Object[]) Game.field(game.board(), "objects"))[0];
        assertEquals(6 * 8 + 4, Game.field(block, "posX"));

        next(5);
        // The second walker, turned up, trips the door that opens the first walker's gate; the
        // door it passes first drops the bridge.
        game.solve(5);
        game.runToGoal();
        assertEquals("gate opened", 0x20, game.cell(6, 1) & 0x20);
        assertEquals("bridge dropped", 2081, game.cell(6, 3));
        assertArrayEquals(new int[] { 4, 1 }, game.walker(1));

        next(6);
        // Up the ramp before the enemy arrives, then right along the raised floor.
        game.solve(6);
        game.runToGoal();
        assertEquals(true, Game.field(((Object[]) game.stat("LevelScreen", "players"))[0], "flipped"));
        Object enemy = ((Object[]) game.stat("LevelScreen", "enemies"))[0];
        assertTrue("the enemy walked", (Integer) Game.field(enemy, "posX") < 8 * 8 + 4);

        game.closeMessage();
        game.waitFor("the main menu", () -> game.showing("Play"));
    }
}
