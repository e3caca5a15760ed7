import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the one GameCanvas and holds what every part shares: the graphics of the
 * frame being painted, the image tables, the key codes, the options and the sound.
 */
public final class GMIDlet extends MIDlet {

    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /** Images read from /l; images[26] holds the tileset of the running level. */
    public static Image[] images;
    /** Interface images from the end of /l: [10] the box corners, [17] the option arrows. */
    public static Image[] icons;
    /**
     * Key codes from /l0: [0] level menu, [1] go, [3] act, [4] close a message, [7] up, [8] down,
     * [9] left, [10] right.
     */
    public static byte[] keyCodes = new byte[11];
    /** Option 3: 0 is silent, anything above plays. */
    public static byte soundLevel;
    private static int[] options = new int[33];
    /** Effect n plays tones[2n] as a MIDI note for tones[2n + 1] * 10 ms. */
    private static byte[] tones = new byte[0];
    private static Player music;
    private static int musicTrack = -1;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stopSound();
    }

    /** Answers the exit question: the game loop ends and calls notifyDestroyed. */
    public void start() {
        GameCanvas.runState = -1;
    }

    /** One image: a short length and that many bytes of PNG. A negative index only returns it. */
    public static Image readImage(DataInputStream in, int index) throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if (index >= 0) {
            images[index] = image;
        }
        return image;
    }

    public static void loadImage(DataInputStream in, int index) throws IOException {
        readImage(in, index);
    }

    /** A short count and that many UTF strings. */
    public static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /** Sizes the image table: the images of /l and the slots filled later, such as the tileset. */
    public static void setLevelSize(byte imageCount, byte extraSlots) {
        images = new Image[imageCount + extraSlots];
    }

    /** The effect tones that end /l0: a short length, then a note and a length per effect. */
    public static void readLevelTable(DataInputStream in) throws IOException {
        tones = new byte[in.readShort()];
        in.readFully(tones);
    }

    /** The interface images that end /l: a count, then the images. */
    public static void readSkins(DataInputStream in) throws IOException {
        icons = new Image[in.readByte()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = readImage(in, -1);
        }
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void drawIcon(int n, int x, int y, int anchor) {
        graphics.drawImage(images[n], x, y, anchor);
    }

    /** Draws cell (col, row) of images[n] cut into cols x rows cells, its top left at x, y. */
    public static void drawSprite(int n, int x, int y, int cols, int rows, int col, int row) {
        int cellWidth = images[n].getWidth() / cols;
        int cellHeight = images[n].getHeight() / rows;
        graphics.setClip(x, y, cellWidth, cellHeight);
        graphics.drawImage(images[n], x - col * cellWidth, y - row * cellHeight, Graphics.TOP | Graphics.LEFT);
    }

    public static int dimension(int n) {
        return images[n].getWidth();
    }

    public static int metric(int n) {
        return images[n].getHeight();
    }

    /** Option 3 is the sound level; turning it off stops the music at once. */
    public static void setOption(int id, int value) {
        if (id == 3) {
            soundLevel = (byte) value;
            if (value == 0) {
                stopSound();
            }
        } else {
            options[id] = value;
        }
    }

    public static int getOption(int id) {
        return id == 3 ? soundLevel : options[id];
    }

    public static void playSound(int n) {
        if (soundLevel > 0 && 2 * n + 1 < tones.length) {
            try {
                Manager.playTone(tones[2 * n], tones[2 * n + 1] * 10, soundLevel * 30);
            } catch (Exception e) {
                // no audio device
            }
        }
    }

    /** Loops /m0 (menus) or /m1 (levels); a track already playing goes on. */
    public static void setMusic(int track) {
        if (soundLevel == 0 || track == musicTrack) {
            return;
        }
        stopSound();
        try {
            music = Manager.createPlayer(GMIDlet.class.getResourceAsStream("/m" + track), "audio/midi");
            music.setLoopCount(-1);
            music.start();
            musicTrack = track;
        } catch (Exception e) {
            // no audio device
        }
    }

    public static void stopSound() {
        musicTrack = -1;
        if (music != null) {
            music.close();
            music = null;
        }
    }
}
