import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu, list, prompt or text page. Rows run down from y + gap within a visible height of
 * scrollY (below zero: to the bottom of the canvas). The selected item is activated by select or
 * the left soft key, the back button by the right soft key; an activated item goes to the
 * listener, then its target screen opens.
 */
public final class Screen {

    public static Screen current;
    public static GameCanvas gameCanvas;
    public int flags;
    public int gap;
    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollY = -1;
    /** The selected row; a stage list's row is its stage. */
    public int index;
    public Vector menuItems = new Vector();
    public MenuItem selectedItem;
    public MenuItem backButton;
    public GameCanvas listener;
    /** False leaves every key unanswered. */
    public boolean hasClose = true;
    public boolean hasNextPage;
    public boolean hasPrevPage;
    /** Pixels scrolled off the top of the visible height. */
    private int top;

    public Screen(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    /** Splits text at spaces and line breaks into lines no wider than width in the font. */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        int fits = -1;
        for (int pos = 0; pos <= text.length(); pos++) {
            boolean lineEnd = pos == text.length() || text.charAt(pos) == '\n';
            if (lineEnd || text.charAt(pos) == ' ') {
                // A word that would run past the width starts a new line after the last word that fit.
                if (fits > start && Painter.fonts[font].stringWidth(text.substring(start, pos)) > width) {
                    lines.addElement(text.substring(start, fits));
                    start = fits + 1;
                }
                fits = pos;
                if (lineEnd) {
                    lines.addElement(text.substring(start, pos));
                    start = pos + 1;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void addItem(MenuItem item) {
        menuItems.addElement(item);
    }

    /** Adds the text as label lines wrapped to the screen's width. */
    public void addText(int font, String text, int align) {
        String[] lines = wrapText(text, width - 24, font);
        for (int i = 0; i < lines.length; i++) {
            MenuItem line = new MenuItem(1, -1, lines[i]);
            line.font = font;
            line.align = align;
            addItem(line);
        }
    }

    public void addText(int font, String text) {
        addText(font, text, 0);
    }

    /** Keeps the selected row on a button and in view. */
    public void build() {
        if (index >= menuItems.size() || !selectable(index)) {
            index = 0;
            while (index < menuItems.size() && !selectable(index)) {
                index++;
            }
        }
        top = 0;
        if (index < menuItems.size()) {
            selectedItem = item(index);
            top = Math.max(0, rowTop(index + 1) - visibleHeight());
        }
    }

    /** Called when the screen is shown. */
    public void reset() {
        current = this;
        build();
    }

    public void handleKey(int key) {
        if (!hasClose) {
            return;
        }
        byte[] codes = GMIDlet.keyCodes;
        if (key == codes[7] || key == Canvas.KEY_NUM2) {
            move(-1);
        } else if (key == codes[8] || key == Canvas.KEY_NUM8) {
            move(1);
        } else if (key == codes[9] || key == Canvas.KEY_NUM4) {
            change(selectedItem, -1);
        } else if (key == codes[10] || key == Canvas.KEY_NUM6) {
            change(selectedItem, 1);
        } else if (key == codes[1]) {
            activate(backButton);
        } else if (key == codes[0] || key == codes[3] || key == Canvas.KEY_NUM5) {
            activate(selectedItem);
        }
    }

    public void paint(Graphics g) {
        int canvasWidth = gameCanvas.getWidth();
        int canvasHeight = gameCanvas.getHeight();
        Vector items = menuItems;
        int rowY = y + gap - top;
        g.setClip(0, y + gap, canvasWidth, visibleHeight());
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            rowY += item.offset;
            String text = item.getText();
            boolean selected = i == index && item == selectedItem;
            g.setColor(selected ? 0xffff00 : 0xffffff);
            Painter.drawString(item.font, text, canvasWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
            if (selected && GameCanvas.selectMode && item.valueCount() > 0) {
                // Arrows either side of an option show that left and right change it.
                int side = (item.getWidth() >> 1) + GameCanvas.iconSize;
                int arrowY = rowY + (Painter.fontHeight(item.font) >> 1) + GameCanvas.iconY;
                g.drawImage(GMIDlet.icons[17], (canvasWidth >> 1) - side, arrowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GMIDlet.icons[17], (canvasWidth >> 1) + side, arrowY, Graphics.TOP | Graphics.RIGHT);
            }
            rowY += rowHeight(item);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
        int keyY = canvasHeight - 2;
        if (selectedItem != null && !items.contains(selectedItem)) {
            Painter.drawString(2, selectedItem.getText(), 2, keyY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (backButton != null) {
            Painter.drawString(2, backButton.getText(), canvasWidth - 2, keyY, Graphics.BOTTOM | Graphics.RIGHT);
        }
        int arrowX = (canvasWidth - GMIDlet.dimension(5)) >> 1;
        int arrowY = y + gap + visibleHeight();
        if (hasPrevPage) {
            GMIDlet.drawSprite(5, arrowX - GMIDlet.dimension(5), arrowY, 1, 3, 0, 0);
        }
        if (hasNextPage) {
            GMIDlet.drawSprite(5, arrowX + GMIDlet.dimension(5), arrowY, 1, 3, 0, 1);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private MenuItem item(int row) {
        return (MenuItem) menuItems.elementAt(row);
    }

    private boolean selectable(int row) {
        return item(row).type == 0;
    }

    private int rowHeight(MenuItem item) {
        return Painter.fontHeight(item.font) + 2;
    }

    private int rowTop(int row) {
        int rowY = 0;
        for (int i = 0; i < row && i < menuItems.size(); i++) {
            rowY += item(i).offset + rowHeight(item(i));
        }
        return rowY;
    }

    private int visibleHeight() {
        return scrollY < 0 ? gameCanvas.getHeight() - y - gap : scrollY;
    }

    /** Moves the selection one button, or scrolls a page without buttons one line. */
    private void move(int step) {
        if (index < menuItems.size()) {
            int row = index + step;
            while (row >= 0 && row < menuItems.size() && !selectable(row)) {
                row += step;
            }
            if (row >= 0 && row < menuItems.size()) {
                index = row;
                build();
            }
        } else if (menuItems.size() > 0) {
            int last = rowTop(menuItems.size()) - visibleHeight();
            top = Math.max(0, Math.min(last, top + step * rowHeight(item(0))));
        }
    }

    /** Steps an option's value round its values and tells the listener. */
    private void change(MenuItem item, int step) {
        int count = item == null ? 0 : item.valueCount();
        if (count > 0) {
            item.value = (Math.min(item.value, count - 1) + step + count) % count;
            listener.handleAction(item, this);
        }
    }

    private void activate(MenuItem item) {
        if (item == null) {
            return;
        }
        if (item.valueCount() > 0) {
            change(item, 1);
            return;
        }
        listener.handleAction(item, this);
        if (item.target != null) {
            gameCanvas.showScreen(item.target);
        }
    }
}
