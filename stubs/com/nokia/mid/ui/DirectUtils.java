/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members the
 * game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps the MIDP graphics context in the Nokia extension interface. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics() {};
    }
}
