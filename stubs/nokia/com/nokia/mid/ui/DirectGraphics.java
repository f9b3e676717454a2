package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the members the
 * game calls. The drawing is done by DirectUtils with MIDP 2.0 calls.
 */
public interface DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    /**
     * Rotation is counter-clockwise and applied first, then the vertical flip, then the horizontal
     * flip; the anchor applies to the transformed bounds.
     */
    public abstract void drawImage(Image img, int x, int y, int anchor, int manipulation);

}
