/*
 * Integration tests drive a newly started game through its first launch: the splash and loading
 * screens, the language menu, then the sound question that leads into the main menu. Each test
 * starts its own game in the shared game field, waits for screen text or a screen state, and reads
 * internal values through stat and record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The start, the first-launch language menu and the sound question. */
public class StartIT extends PlayerTest {

    @Test
    public void startShowsSplashThenLoadingThenLanguageMenu() throws Exception {
        game = Game.start();
        List<Integer> states = new ArrayList<Integer>();
        int barSeen = 0;
        while (game.screenState() != 2) {
            int state = game.screenState();
            // Adds a state only when it differs from the last one, so the list holds the sequence
            // of distinct screens rather than one entry per poll.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            // Keeps the highest loading progress seen, because polling every 5 ms can miss values
            // in between.
            barSeen = Math.max(barSeen, (Integer) game.stat("GameCanvas", "loadProgress"));
            Thread.sleep(5);
        }
        assertEquals("splash, then the loading logo", Arrays.asList(-3, -1), states);
        assertTrue("the bar fills", barSeen >= 13);
        game.waitFor("the language menu", () -> game.rows().contains("Language: English"));
        assertEquals(17, game.stat("GameCanvas", "loadProgress"));
        assertEquals("Next", game.backKey());
    }

    @Test
    public void languageMenuSwitchesAtOnceAndSavesTheChoice() throws Exception {
        game = Game.start();
        game.waitFor("the language menu", () -> game.showing("Language: English"));
        // RIGHT switches the language at once, before any confirmation, so the row and the soft
        // key already read German.
        game.press(Game.RIGHT);
        assertEquals(Arrays.asList("Sprache: Deutsch"), game.rows());
        assertEquals("Weiter", game.backKey());
        game.press(Game.RIGHT_SOFT);
        game.waitFor("the sound question", () -> game.showing("Ton einschalten?"));
        assertEquals("Ja", game.selected());
        assertEquals("Nein", game.backKey());
        // The first byte of the saved record holds the chosen language index.
        assertEquals("language 1 saved", 1, game.record()[0]);
    }

    @Test
    public void soundQuestionSetsSoundAndOpensTheMainMenu() throws Exception {
        game = Game.start();
        game.toMainMenu(true);
        assertEquals((byte) 3, game.stat("GMIDlet", "soundLevel"));
        assertEquals(Arrays.asList("Play", "Settings", "Help", "About", "Exit"), game.rows());
        // Stops the first game before starting a second one, which answers the sound question the
        // other way.
        game.stop();

        game = Game.start();
        game.toMainMenu(false);
        assertEquals((byte) 0, game.stat("GMIDlet", "soundLevel"));
    }
}
