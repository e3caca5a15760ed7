/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. The game only keeps
 * the object DirectUtils returns, so the interface has no members here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
