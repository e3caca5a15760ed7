/*
 * Plays stages 2, 3 and 6 to check where the game refuses: placing on the stage's own arrow or on
 * a wall, a walker reaching a key gate without the key, and a walker meeting an enemy head on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the set-up and the runs rest on, where they refuse. */
public class RulesIT extends PlayerTest {

    @Before
    public void start() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
    }

    @Test
    public void setUpRefusesWallsAndTheStagesOwnArrows() throws Exception {
        game.playStage(2);
        // From column 2, five steps right put the cursor on the stage's own arrow at (7,1). One
        // step up from there is a wall, and two steps down reach the free cell (7,2).
        game.moveCursor(5, 0);
        int given = game.cell(7, 1);
        game.press(Game.SELECT);
        assertEquals("the stage's arrow stays", given, game.cell(7, 1));
        assertTrue("and placing stays off", !game.flag("placing"));
        game.moveCursor(0, -1);
        game.press(Game.SELECT);
        assertTrue("no placing on a wall", !game.flag("placing"));
        game.moveCursor(0, 2);
        game.place(Game.LEFT);
        assertEquals("a free cell takes an arrow", 0x105, game.cell(7, 2));
    }

    @Test
    public void keyGateStopsAWalkerWithoutAKey() throws Exception {
        game.playStage(3);
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        game.moveCursor(0, 2);
        game.place(Game.RIGHT);
        game.go();
        // A run here can take long, so the wait allows 30 seconds.
        game.waitFor("the tip", () -> game.message() != null, 30000);
        assertArrayEquals("stopped before the gate", new int[] { 6, 3 }, game.walker(0));
        assertEquals("the gate stays shut", 0, game.cell(7, 3) & 0x20);
    }

    @Test
    public void walkerAndEnemyHeadOnStopEachOther() throws Exception {
        game.choose("About");
        game.waitFor("about", () -> game.rows().contains("Version: 1.0.0"));
        // After this sequence is typed on the About screen, playStage(6) opens stage 6, which the
        // stage-list test finds locked on a fresh start.
        game.type("#865625255*");
        game.press(Game.RIGHT_SOFT);
        game.playStage(6);
        game.go();
        game.waitFor("the tip", () -> game.message() != null, 30000);
        Object enemy = ((Object[]) game.stat("LevelScreen", "enemies"))[0];
        // Cells are 8 pixels wide and posX sits 4 into its cell, so a posX of 60 gives column 7.
        int enemyCol = ((Integer) Game.field(enemy, "posX") - 4) / 8;
        int walkerCol = game.walker(0)[0];
        assertEquals("face to face on the lower row", walkerCol + 1, enemyCol);
        assertEquals(3, game.walker(0)[1]);
    }
}
