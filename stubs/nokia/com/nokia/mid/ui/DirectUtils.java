package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry). The DirectGraphics it
 * hands out draws straight through the given Graphics with drawRegion, so clip, colour and
 * translation are shared with it.
 */
public class DirectUtils {

    private static final int[] PLAIN_TRANSFORMS = {0, 6, 3, 5};
    private static final int[] MIRROR_TRANSFORMS = {2, 7, 1, 4};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

        };
    }

    /**
     * A vertical flip equals a horizontal flip after a half turn; what is left is a rotation of
     * 0/90/180/270 degrees, mirrored or not, which is one of the eight Sprite transforms.
     */
    static int toTransform(int manipulation) {
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int rotation = manipulation & 0x1FFF;
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            rotation += 180;
        }
        int quarter = (rotation / 90) % 4;
        return mirror ? MIRROR_TRANSFORMS[quarter] : PLAIN_TRANSFORMS[quarter];
    }

}
