import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level entity or the cursor: a position, a motion and an animated frame cut from an image, as
 * its template in /spr describes it.
 */
public class Actor {

    /** The templates read from /spr. */
    public static Actor[] templates;
    /** Sprites stand at their tile corner + 4, + 7; the cursor at the corner itself. */
    public int posX;
    public int posY;
    public int homeX;
    public int homeY;
    public int moveX;
    public int moveY;
    public byte speedX;
    public byte speedY;
    public int dir;
    /** The current animation. */
    public int kind;
    /** Pixels the frame is drawn above the position. */
    public int anim;
    public boolean flipped;
    public boolean active;
    public boolean updated;
    public int index;
    public int spawnTile;
    public byte targetIndex = -1;
    public byte pusher = -1;
    public Actor owner;
    public Actor carrier;
    /** Per animation: first cell, frame count, 1 when it loops, current frame. */
    public int[][] frameTable;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    /** The frame's top left lies refX, refY before the position. */
    private int refX;
    private int refY;

    public Actor() {
    }

    public Actor(Actor template) {
        copy(template);
    }

    public static void allocate(int count) {
        templates = new Actor[count];
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    private void copy(Actor template) {
        image = template.image;
        frameWidth = template.frameWidth;
        frameHeight = template.frameHeight;
        refX = template.refX;
        refY = template.refY;
        frameTable = new int[template.frameTable.length][];
        for (int a = 0; a < frameTable.length; a++) {
            frameTable[a] = new int[4];
            System.arraycopy(template.frameTable[a], 0, frameTable[a], 0, 4);
        }
    }

    /**
     * A template: image index, frame width and height, refX, refY, an animation count and per
     * animation its first cell and frame count.
     */
    public void read(DataInputStream in) throws IOException {
        image = GMIDlet.images[in.readByte()];
        frameWidth = in.readByte();
        frameHeight = in.readByte();
        refX = in.readByte();
        refY = in.readByte();
        frameTable = new int[in.readByte()][];
        for (int a = 0; a < frameTable.length; a++) {
            frameTable[a] = new int[] { in.readByte(), in.readByte(), 0, 0 };
        }
    }

    /** An entity of a level: template, column, row and spawn tile. */
    public void load(DataInputStream in) throws IOException {
        copy(templates[in.readByte()]);
        posX = in.readByte() * 8 + 4;
        posY = in.readByte() * 8 + 7;
        spawnTile = in.readByte();
    }

    public void init() {
        active = true;
        reset();
    }

    public void reset() {
        resetState();
        resetMotion();
    }

    public void resetState() {
        flipped = false;
        anim = 0;
        targetIndex = -1;
        pusher = -1;
        setAnim(0, false);
    }

    public void resetMotion() {
        setVelocity(0, 0);
        speedX = 0;
        speedY = 0;
    }

    public void setAnim(int anim, boolean loop) {
        if (kind != anim) {
            kind = anim;
            frameTable[anim][3] = 0;
        }
        frameTable[anim][2] = loop ? 1 : 0;
    }

    public void setFrame(int anim, int frame) {
        kind = anim;
        frameTable[anim][3] = frame;
    }

    public void setVelocity(int dx, int dy) {
        moveX = dx;
        moveY = dy;
    }

    /** One tick: the next frame, and the position moves by the velocity. */
    public void commitMove() {
        int[] frames = frameTable[kind];
        if (++frames[3] >= frames[1]) {
            frames[3] = frames[2] == 1 ? 0 : frames[1] - 1;
        }
        posX += moveX;
        posY += moveY;
    }

    /** Draws the current frame at the position shifted by dx, dy. */
    public void shiftBy(int dx, int dy) {
        if (image == null) {
            return;
        }
        int[] frames = frameTable[kind];
        int cell = frames[0] + frames[3];
        int columns = image.getWidth() / frameWidth;
        int x = posX + dx - refX;
        int y = posY + dy - refY - anim;
        GMIDlet.graphics.setClip(x, y, frameWidth, frameHeight);
        GMIDlet.graphics.drawImage(image, x - cell % columns * frameWidth, y - cell / columns * frameHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
        owner = null;
        carrier = null;
    }
}
