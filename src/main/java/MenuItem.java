/**
 * One row of a Screen, or one of its soft-key links. Type 0 is a button, 1 a label line, 3 a
 * soft-key link. A button with values is an option: left and right change its value. Text ids
 * index GameCanvas.texts, so labels follow the language.
 */
public final class MenuItem {

    public int type;
    public int textId;
    public String text;
    /** Opened when the item is activated, after the listener has handled it. */
    public Screen target;
    /** An option's values: text ids, or labels drawn as they are. */
    public int[] valueTextIds;
    public String[] labels;
    public int index;
    public int value;
    /** Space left above the row. */
    public int offset;
    /** Text id of an option's name. */
    public int iconId = -1;
    public int align;
    public int font = 2;

    public MenuItem(int type, int textId) {
        this.type = type;
        this.textId = textId;
    }

    public MenuItem(int type, int textId, Screen target) {
        this(type, textId);
        this.target = target;
    }

    public MenuItem(int type, int textId, String text) {
        this(type, textId);
        this.text = text;
    }

    public MenuItem(int type, int textId, String[] labels) {
        this(type, textId);
        this.labels = labels;
    }

    public MenuItem(int type, int[] valueTextIds, String text) {
        this(type, -1, text);
        this.valueTextIds = valueTextIds;
    }

    public int valueCount() {
        return valueTextIds != null ? valueTextIds.length : labels != null ? labels.length : 0;
    }

    /** The row as drawn: an option shows its name and its value. */
    public String getText() {
        String label = textId >= 0 ? GameCanvas.texts[textId] : text;
        int count = valueCount();
        if (count > 0) {
            // A saved sound level of 3 shows as the last value, "on".
            int shown = Math.min(value, count - 1);
            label = GameCanvas.texts[iconId] + ": "
                    + (valueTextIds != null ? GameCanvas.texts[valueTextIds[shown]] : labels[shown]);
        }
        return label == null ? "" : label;
    }

    public int getWidth() {
        return Painter.fonts[font].stringWidth(getText());
    }
}
