/*
 * Tells music from effects by the sample rate of the lines RecordingMixer recorded: 44100 for
 * music, 16000 for a tone. One test turns sound on and waits for each kind in turn, also after the
 * canvas is hidden and shown again. The other plays a stage to its goal with sound off and expects
 * nothing recorded.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioFormat;

import org.junit.Before;
import org.junit.Test;

/** Effects and music play while sound is on, never while it is off. */
public class SoundIT extends PlayerTest {

    @Before
    public void clear() {
        // The list is static and shared by every test, so each test starts with it emptied.
        RecordingMixer.played.clear();
    }

    /** Music comes from the MIDI synthesizer, effects are single tones. */
    private boolean heard(float sampleRate) {
        // Iterating a synchronized list needs its lock held; otherwise a write from the game's
        // thread could change the list mid-loop.
        synchronized (RecordingMixer.played) {
            for (AudioFormat format : RecordingMixer.played) {
                if (format.getSampleRate() == sampleRate) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final float MUSIC = 44100, TONE = 16000;

    @Test
    public void soundOnPlaysMenuMusicAndEffects() throws Exception {
        game = Game.start();
        game.toMainMenu(true);
        game.waitFor("the menu music", () -> heard(MUSIC));
        game.playStage(1);
        // Cleared so the tone wait below can only be met by sound made after set-up begins.
        RecordingMixer.played.clear();
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        game.waitFor("the arrow's effect", () -> heard(TONE));

        // Over a menu, music returns a second after the canvas shows again, once a menu action is taken.
        game.press(Game.LEFT_SOFT);
        game.choose("Leave stage");
        game.press(Game.SELECT);
        game.waitFor("the main menu", () -> game.showing("Play"));
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("A call"));
        Thread.sleep(500);
        display.setCurrent(canvas);
        Thread.sleep(300);
        // Cleared after the canvas is back, so only music started by the Settings choice counts.
        RecordingMixer.played.clear();
        game.choose("Settings");
        game.waitFor("the menu music again", () -> heard(MUSIC), 5000);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.playStage(1);
        game.moveCursor(1, 0);
        game.place(Game.DOWN);
        game.go();
        game.waitFor("the goal", () -> game.message() != null);
        assertEquals(0, RecordingMixer.played.size());
    }
}
