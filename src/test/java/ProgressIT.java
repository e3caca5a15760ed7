/*
 * Plays a first start in German with sound on and wins stage 1, then exits. It starts the game
 * again from the jar named by the game.jar system property, checks the saved record, and checks
 * that stage 6 opens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Language, sound and stage status are kept in record store "op" for the next start. */
public class ProgressIT extends PlayerTest {

    @Test
    public void progressComesBackAtTheNextStart() throws Exception {
        game = Game.start();
        game.waitFor("the language menu", () -> game.showing("Language: English"));
        // On the first start the language menu shows: right picks German, the right soft key goes
        // on to the sound question, and the left soft key answers it so that sound is on.
        game.press(Game.RIGHT);
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the sound question", () -> game.showing("Ton einschalten?"));
        game.press(Game.LEFT_SOFT);
        game.waitFor("the main menu", () -> game.showing("Spielen"));
        game.choose("Spielen");
        game.choose("Stufe 1");
        game.waitForSetUp();
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        game.go();
        game.waitFor("the goal", () -> game.message() != null);
        game.closeMessage();
        game.waitFor("stage 2", () -> (Integer) game.stat("GameCanvas", "currentLevel") == 1);
        game.waitForSetUp();
        game.press(Game.LEFT_SOFT);
        game.choose("Stufe verlassen");
        game.waitFor("the leave question", () -> game.selected().equals("Ja"));
        game.press(Game.SELECT);
        game.choose("Beenden");
        game.waitFor("the exit question", () -> game.selected().equals("Ja"));
        game.press(Game.SELECT);
        ((Thread) game.stat("GameCanvas", "gameThread")).join(5000);

        game = Game.restart(System.getProperty("game.jar"));
        // At the second start the language menu is skipped because a language is saved.
        game.waitFor("the sound question, without the language menu", () -> game.showing("Ton einschalten?"));
        byte[] record = game.record();
        assertEquals("German", 1, record[0]);
        assertEquals("sound on", 3, record[1]);
        assertEquals("stage 1 done", 2, record[3]);
        game.press(Game.LEFT_SOFT);
        game.choose("Spielen");
        game.choose("Stufe 6");
        game.waitFor("stage 6, unlocked by the win", () -> game.rows().contains("Stufe 6") && game.rows().contains("Mach dich bereit"));
        game.waitForSetUp();
        // currentLevel counts from 0, so stage 6 is 5.
        assertEquals(5, game.stat("GameCanvas", "currentLevel"));
    }
}
