/*
 * Checks the codes typed as # digits * on the full game. Before each test a fresh game starts with
 * an empty record store and reaches the main menu with the sound off. Codes whose effect is not on
 * a stage are typed on the About page, and the right soft key then leads back to the main menu.
 * Results are read through Game's reflection into the canvas, the board and the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The codes typed as # digits *. */
public class CodesIT extends PlayerTest {

    @Before
    public void start() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
    }

    /** Types a code on the About page, where its digits move nothing. */
    private void typeOnAbout(String code) throws Exception {
        game.choose("About");
        game.waitFor("about", () -> game.rows().contains("Version: 1.0.0"));
        game.type(code);
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the main menu", () -> game.screen() == Game.field(game.canvas(), "mainMenu"));
    }

    @Test
    public void allStagesCodeOpensTheLockedStage() throws Exception {
        // Stage 6 opens with currentLevel 5, since the list counts stages from 1 and currentLevel
        // from 0.
        typeOnAbout("#865625255*");
        game.playStage(6);
        assertEquals(5, game.stat("GameCanvas", "currentLevel"));
    }

    @Test
    public void stageCodesFillTheStocksAndEndTheStage() throws Exception {
        game.playStage(1);
        // This code sets each of the four stocks (up, down, left, right) to 9.
        game.type("#446636673*");
        assertArrayEquals(new int[] { 9, 9, 9, 9 }, game.stocks());
        // This code ends stage 1 at once; currentLevel reaching 1 shows that the second stage has
        // begun.
        game.type("#56*");
        game.waitFor("the next stage", () -> (Integer) game.stat("GameCanvas", "currentLevel") == 1);
        game.waitForSetUp();
    }

    @Test
    public void recordCodesDeleteTheSavedSettings() throws Exception {
        // The first launch has already saved the record; #57* deletes it, leaving Settings writes
        // it again, and #58* deletes it too.
        assertTrue(game.hasRecord());
        typeOnAbout("#57*");
        assertFalse(game.hasRecord());
        game.choose("Settings");
        back();
        assertTrue(game.hasRecord());
        typeOnAbout("#58*");
        assertFalse(game.hasRecord());
    }

    private void back() throws Exception {
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the main menu", () -> game.showing("Play"));
    }

    @Test
    public void languageCodeSwitchesToTheNextLanguage() throws Exception {
        // After #59* the selected row shows the next language's word for About; typing it again
        // brings back English.
        typeOnAbout("#59*");
        assertEquals("Info", game.selected());
        game.choose("Info");
        game.waitFor("about", () -> game.rows().contains("Version: 1.0.0"));
        game.type("#59*");
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the main menu in English", () -> game.showing("Play"));
    }
}
