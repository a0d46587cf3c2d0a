/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It holds only the member that the game calls; DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image at (x, y) with the anchor, flipped and turned as manipulation says:
     * 8192 mirrors it, 16384 flips it upside down, and a number of degrees turns it.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
