/*
 * Plays the first stage from the stage list through set-up and runs to the goal. Along the way it
 * checks the cursor, arrow stocks, cell values, walker positions and the saved record through the
 * game's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The stage list, set-up, a run and the goal, in the first stage. */
public class StageIT extends PlayerTest {

    @Before
    public void start() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
    }

    @Test
    public void stageListOpensUnlockedStagesOnly() throws Exception {
        game.choose("Play");
        game.waitFor("the stage list", () -> game.showing("Stage 1"));
        assertEquals(Arrays.asList("Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5", "Stage 6"), game.rows());
        // Five presses down from Stage 1 select Stage 6.
        game.press(Game.DOWN, 5);
        assertEquals("Stage 6", game.selected());
        game.press(Game.SELECT);
        // Uses a fixed wait, since a locked stage changes nothing to wait for; the list still
        // showing and no board mean that Select was refused.
        Thread.sleep(500);
        assertTrue("stage 6 is locked", game.showing("Stage 6") && game.board() == null);
        game.press(Game.UP, 5);
        game.press(Game.SELECT);
        game.waitFor("the intro", () -> game.rows().contains("Get ready"));
        assertEquals(Arrays.asList("Stage 1", "Get ready"), game.rows());
        game.waitForSetUp();
        assertEquals(0, game.stat("GameCanvas", "currentLevel"));
        int[] pixel = new int[1];
        ((Image) Game.field(game.stat("LevelScreen", "tileMap"), "buffer")).getRGB(pixel, 0, 1, 3 * 8 + 4, 8 + 4, 1, 1);
        assertEquals("the floor (terrain 0) is drawn", 0x5a965a, pixel[0] & 0xffffff);
    }

    @Test
    public void setUpPlacesAndTakesBackArrows() throws Exception {
        game.playStage(1);
        assertArrayEquals(new int[] { 2, 1 }, game.cursor());
        // Down then up cancel out, so only the step right shows in the cursor.
        game.moveCursor(1, 0);
        game.moveCursor(0, 1);
        game.moveCursor(0, -1);
        assertArrayEquals(new int[] { 3, 1 }, game.cursor());
        assertArrayEquals(new int[] { 0, 1, 0, 1 }, game.stocks());

        // Select starts placing. Up finds the first stock at 0 and places nothing; Down places a
        // down arrow and takes one from the second stock.
        game.press(Game.SELECT);
        game.press(Game.UP);
        assertEquals("no up arrow in stock: nothing placed", 0, game.cell(3, 1));
        game.press(Game.DOWN);
        assertEquals("a down arrow", 0x103, game.cell(3, 1));
        assertArrayEquals(new int[] { 0, 0, 0, 1 }, game.stocks());

        // Select on a placed arrow takes it back and returns it to its stock.
        game.press(Game.SELECT);
        assertEquals(0, game.cell(3, 1));
        assertArrayEquals(new int[] { 0, 1, 0, 1 }, game.stocks());
    }

    @Test
    public void runEndsWithATipWhenAllStopAndOnGo() throws Exception {
        game.playStage(1);
        game.go();
        game.waitFor("the walker to leave", () -> game.walker(0)[0] > 1);
        game.waitFor("the tip", () -> game.message() != null);
        assertArrayEquals("stopped at the wall", new int[] { 8, 1 }, game.walker(0));
        String[] tips = (String[]) game.stat("GameCanvas", "tipTexts");
        assertTrue(Arrays.asList(tips).contains(game.message()));
        game.closeMessage();
        game.waitForSetUp();
        assertArrayEquals("back at the start", new int[] { 1, 1 }, game.walker(0));

        game.go();
        game.waitFor("the walker to leave", () -> game.walker(0)[0] > 2);
        // A second go while the walker is moving ends the run early, and the run then resets
        // without a tip.
        game.go();
        game.waitFor("the run to end", () -> !game.flag("running"));
        int[] stoppedAt = game.walker(0);
        assertTrue("stopped before the wall", stoppedAt[0] < 8);
        game.waitForSetUp();
        assertNull("no tip when go ends the run", game.message());
        assertArrayEquals(new int[] { 1, 1 }, game.walker(0));
    }

    @Test
    public void goalShowsAHintThenTheNextStageAndUnlocksOne() throws Exception {
        game.playStage(1);
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        game.go();
        game.waitFor("the hint", () -> game.message() != null);
        String[] hints = (String[]) game.stat("GameCanvas", "hintTexts");
        assertTrue(Arrays.asList(hints).contains(game.message()));
        game.closeMessage();
        // screenState 2 together with the intro rows shows that closing the hint leads into the
        // next stage.
        game.waitFor("the next intro", () -> game.screenState() == 2 && game.rows().contains("Get ready"));
        game.waitForSetUp();
        assertEquals(1, game.stat("GameCanvas", "currentLevel"));
        byte[] record = game.record();
        assertEquals("stage 1 done", 2, record[3]);
        // Stage status starts at index 3, so stage n sits at 3 + n - 1: stage 1 at 3, stage 6 at
        // 8.
        assertEquals("stage 6 unlocked", 1, record[3 + 5]);
    }
}
