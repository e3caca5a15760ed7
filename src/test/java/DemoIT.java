/*
 * Runs the demo build named by the demo.jar property and checks that About shows DEMO. It then
 * wins stages 1 to 3 with Game's fixed solutions. After the third, the demo message replaces the
 * next stage, its right soft key opens the demo screen, and select returns to the stage list.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo variant shows DEMO on About and its message after the third stage. */
public class DemoIT extends PlayerTest {

    @Test
    public void demoShowsItsMarkAndEndsAfterTheThirdStage() throws Exception {
        game = Game.start(System.getProperty("demo.jar"));
        game.toMainMenu(false);
        game.choose("About");
        game.waitFor("about", () -> game.rows().contains("Version: 1.0.0"));
        assertTrue(game.rows().contains("DEMO"));
        game.press(Game.RIGHT_SOFT);
        game.playStage(1);
        for (int stage = 1; stage <= 3; stage++) {
            game.solve(stage);
            game.runToGoal();
            game.closeMessage();
            if (stage < 3) {
                // A copy the lambda can use; currentLevel counts from 0, so the stage after
                // `stage` has that number.
                int next = stage;
                game.waitFor("the next stage", () -> (Integer) game.stat("GameCanvas", "currentLevel") == next);
                game.waitForSetUp();
            }
        }
        game.waitFor("the demo message", () -> String.join(" ", game.rows()).equals(
                "This demo ends here. The full game has more stages."));
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the demo screen", () -> game.screen() == Game.field(game.canvas(), "demoScreen"));
        game.press(Game.SELECT);
        game.waitFor("the stage list", () -> game.showing("Stage 1"));
    }
}
