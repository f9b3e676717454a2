/*
 * Outline box at a fixed rectangle, drawn green while highlighted is false and red once it is
 * true. Both create and draw do nothing unless GameScreen.touchEnabled is true, so with the flag
 * off no box exists and nothing is drawn. The draw call saves the caller's clip, opens it to the
 * full screen for the outline, then puts the saved clip back.
 */
import javax.microedition.lcdui.Graphics;

public class HighlightBox {
    public boolean enabled;
    public boolean highlighted;
    public int x;
    public int y;
    public int width;
    public int height;
    public int index;
    public Callback listener;

    public HighlightBox() {
        highlighted = false;
    }

    /**
     * Returns null while GameScreen.touchEnabled is false, so callers must check the result.
     */
    public static HighlightBox create(int x, int y, int width, int height) {
        if (!GameScreen.touchEnabled) {
            return null;
        }

        HighlightBox box = new HighlightBox();
        box.x = x;
        box.y = y;
        box.width = width;
        box.height = height;
        box.enabled = false;
        return box;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void draw(Graphics g) {
        if (!GameScreen.touchEnabled) {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The caller's clip is widened so it cannot cut the outline, and both branches restore it
        // so the caller's later drawing keeps its own clip.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (!highlighted) {
            g.setColor(65280);
            g.drawRect(x, y, width, height);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.setColor(16711680);
            g.drawRect(x, y, width, height);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
