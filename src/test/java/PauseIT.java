/*
 * Pauses a running stage by showing another screen over the canvas. It then checks that the level
 * menu waits until the canvas shows again, and that choosing Back to stage lets the run go on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Hiding the canvas in a stage opens the level menu when it shows again. */
public class PauseIT extends PlayerTest {

    @Test
    public void hidingTheStageOpensTheLevelMenu() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.playStage(1);
        game.go();
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("A call"));
        game.waitFor("the stage to pause", () -> game.flag("suspended"));
        // The pause gives a menu time to open wrongly while the canvas is hidden; screenState must
        // still be 1.
        Thread.sleep(300);
        assertEquals("nothing opens while hidden", 1, game.screenState());
        display.setCurrent(canvas);
        game.waitFor("the level menu", () -> game.showing("Back to stage"));
        game.choose("Back to stage");
        game.waitFor("the run to go on", () -> game.walker(0)[0] > 2);
    }
}
