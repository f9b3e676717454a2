/*
 * Draws a looping sprite animation and shifts its stored position by a fixed step on every painted
 * frame. The frame tables and sprite sheet are static, so all instances share them, and
 * loadResources must run before paint because the frame lookups index frameData directly. Each
 * paint call wraps the frame counter and draws at the owner's position when an owner is set, or at
 * the instance's own position otherwise. It then counts a finished loop and calls advance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A looping effect that moves one fixed step per painted frame. kind selects the animation table.
 */
public class MovingAnimation {

    /**
     * remaining starts at the loop count and drops by one each time the last frame of the table is
     * drawn. frame indexes into the row of frameData chosen by kind.
     */
    private int kind, posX, posY, frame, remaining;

    private PathWalker owner;

    private byte direction;

    private static short[] tileOffsets;

    private static short[][] frameTiles;

    private static short[][] frameData;

    private static Image sprite;

    public MovingAnimation(int kind, int posX, int posY, int loopCount, byte direction) {

        this.kind = kind;

        this.posX = posX;

        this.posY = posY;

        remaining = loopCount;

        this.direction = direction;

    }

    public MovingAnimation(int kind, int posX, int posY, int loopCount, byte direction, PathWalker owner) {

        this(kind, posX, posY, loopCount, direction);

        this.owner = owner;

    }

    /**
     * The old tables are dropped and a collection is requested before parsing, so the previous
     * arrays can be reclaimed before the new ones are allocated.
     */
    public static void loadResources() {

        tileOffsets = null;

        frameTiles = null;

        frameData = null;

        System.gc();

        tileOffsets = SpriteRenderer.parseRects(Game.loadBytes(805562746));

        frameTiles = SpriteRenderer.parseFrameData(Game.loadBytes(805549428));

        frameData = SpriteRenderer.parseMatrix(Game.loadBytes(805562444));

        sprite = Game.loadImage(805546765);

    }

    public final void paint(Graphics g) {

        if (sprite == null) {

            sprite = Game.loadImage("/animations/costar.png");

        }

        int frameCount = getFrameCount(kind);

        // The counter only grows in advance, so it wraps here; with a four-frame table it runs 0,
        // 1, 2, 3 and then back to 0.
        if (frame >= frameCount) {

            frame = 0;

        }

        int id = getFrameData(kind, frame);

        int dx = 0, dy = 0;

        if (owner != null) {

            dx = owner.getPosX() - IsoTileMap.getInstance().getScrollX() + 8;

            dy = owner.getPosY() - IsoTileMap.getInstance().getScrollY();

        } else {

            dx = posX - IsoTileMap.getInstance().getScrollX() + 8;

            dy = posY - IsoTileMap.getInstance().getScrollY();

        }

        drawFrame(g, id, dx, dy, false);

        // With four frames and a loop count of 2, remaining becomes 1 once frame 3 is drawn and 0
        // at the end of the second pass.
        if (frame == frameCount - 1) {

            remaining--;

        }

        advance();

    }

    public final void advance() {

        frame++;

        // The position moves even when an owner is set, although paint then draws at the owner. A
        // diagonal move takes half the vertical step, so direction 1 moves 12 right and 6 up. Any
        // direction outside 0 to 7 leaves the position unchanged.
        int dx = 12, dy = 12;

        if (direction == 6) { // 左

            posX -= dx;

        } else if (direction == 2) { // 右

            posX += dx;

        } else if (direction == 0) { // 上

            posY -= dy;

        } else if (direction == 4) { // 下

            posY += dy;

        } else if (direction == 7) { // 左上

            posX -= dx;

            posY -= dy >> 1;

        } else if (direction == 5) { // 左下

            posX -= dx;

            posY += dy >> 1;

        } else if (direction == 1) { // 右上

            posX += dx;

            posY -= dy >> 1;

        } else if (direction == 3) { // 右下

            posX += dx;

            posY += dy >> 1;

        }

    }

    public int getRemaining() {

        return remaining;

    }

    public static int getFrameCount(int index) {

        return frameData[index].length;

    }

    // index - 动画表的下标索引
    // frameIndex - 动画帧的下标索引
    public static int getFrameData(int index, int frameIndex) {

        return frameData[index][frameIndex];

    }

    public static void drawFrame(Graphics g, int id, int x, int y, boolean mirror) {

        SpriteRenderer.drawFramesFlipped(sprite, g, frameTiles[id], tileOffsets, x, y, mirror);

    }

}
