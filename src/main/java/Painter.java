import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing and the images that depend on the language.
 */
public final class Painter {

    public static Graphics graphics;
    /** 0 small bold (HUD), 1 medium bold (titles), 2 small plain (texts), 3 medium plain. */
    public static final Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };

    /** Draws in the current colour. */
    public static void drawString(int font, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.drawString(text, x, y, anchor);
    }

    /** Draws in white, over the background. */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        graphics.setColor(0xffffff);
        drawString(font, text, x, y, anchor);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    /** Loads the language's soft-key label, /i__LANG, into images[6]. */
    public static void loadImages(Class c) {
        try {
            DataInputStream in = new DataInputStream(
                    c.getResourceAsStream("/i__" + GameCanvas.langNames[GameCanvas.langIndex]));
            GMIDlet.readImage(in, 6);
            in.close();
        } catch (Exception e) {
        }
    }
}
