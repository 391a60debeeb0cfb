/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Only the member
 * CommonUtil.drawRegionTransformed calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image at (x, y) turned by manipulation: 0, 90, 180 or 270 degrees
     * counter-clockwise, 8192 flips it left to right, 16384 top to bottom, and a flip plus an
     * angle does both.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
