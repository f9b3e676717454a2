/*
 * Parses packed binary sprite tables and draws sprite frames piece by piece onto a MIDP Graphics.
 * The three parsers share a header: a short that must equal magic, a boolean choosing 16-bit or
 * 8-bit values, and a short entry count. A header mismatch gives null, and a read error logs the
 * exception and returns whatever table was built so far. parseRects gives five values per source
 * rectangle and parseFrameData gives four values per piece. The draw methods look up rectangles in
 * the first table using rect indices taken from the second. Replacement images loaded by
 * drawFramesWithOverrides are cached in imageCache.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {
    /**
     * The header value that all three parsers require.
     */
    private static short magic = 100;
    /**
     * Maps the decimal string of a replacement key to its loaded Image. It is filled on demand by
     * drawFramesWithOverrides.
     */
    public static Hashtable imageCache = new Hashtable();

    // Header: magic, flag for 16-bit values, entry count; five values per entry
    public static short[] parseRects(byte[] data) {
        // The table stays null if the header does not match. If a read fails after allocation, the
        // partly filled table comes back with zeros in the unread slots.
        short[] table = null;
        try {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                short header = in.readShort();
                if (header == magic) {
                    boolean wide = in.readBoolean();
                    short count = in.readShort();
                    // Five values per entry, so a count of 3 gives 15 shorts. In 16-bit mode the
                    // values are signed, and in 8-bit mode they are unsigned, from 0 to 255.
                    table = new short[count * 5];
                    if (wide) {
                        for (int i = 0; i < count * 5; i += 1) {
                            table[i] = in.readShort();
                        }
                    } else {
                        for (int i = 0; i < count * 5; i += 1) {
                            // The mask keeps a byte unsigned: 0xC8 reads as 200 rather than -56.
                            table[i] = (short) (in.readByte() & 0xFF);
                        }
                    }
                    // The streams are closed only when every read succeeds.
                    in.close();
                    bytes.close();
                } else {
                    table = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re:" + e.toString());
            }
        } catch (Throwable t) {
            return table;
        }
        return table;
    }

    /**
     * Each entry starts with an unsigned piece-count byte and holds four values per piece, so a
     * count of 3 gives 12 shorts.
     */
    public static short[][] parseFrameData(byte[] data) {
        short[][] table = null;
        try {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                short header = in.readShort();
                if (header == magic) {
                    boolean wide = in.readBoolean();
                    short count = in.readShort();
                    table = new short[count][];
                    int entry = 0;
                    if (wide) {
                        while (entry < count) {
                            table[entry] = new short[(short) (in.readByte() & 0xFF) * 4];
                            for (int idx = 0; idx < table[entry].length; idx += 1) {
                                // In 16-bit mode all four values of a piece are signed shorts.
                                table[entry][idx] = in.readShort();
                            }
                            entry = entry + 1;
                        }
                    } else {
                        while (entry < count) {
                            table[entry] = new short[(short) (in.readByte() & 0xFF) * 4];
                            // In 8-bit mode only the first value (the rect index) is read
                            // unsigned. The flags and the two offsets are signed bytes, so an
                            // offset byte of 0xF6 becomes -10.
                            for (int idx = 0; idx < table[entry].length; idx += 4) {
                                table[entry][idx] = (short) (in.readByte() & 0xFF);
                                table[entry][idx + 1] = (short) in.readByte();
                                table[entry][idx + 2] = (short) in.readByte();
                                table[entry][idx + 3] = (short) in.readByte();
                            }
                            entry = entry + 1;
                        }
                    }
                    in.close();
                    bytes.close();
                } else {
                    table = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re2:" + e.toString());
            }
        } catch (Throwable t) {
            return table;
        }
        return table;
    }

    /**
     * Like parseFrameData, but each row length is the count byte itself, not times four.
     */
    public static short[][] parseMatrix(byte[] data) {
        short[][] table = null;
        try {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                short header = in.readShort();
                if (header == magic) {
                    boolean wide = in.readBoolean();
                    short count = in.readShort();
                    table = new short[count][];
                    int entry = 0;
                    if (wide) {
                        while (entry < count) {
                            table[entry] = new short[(short) (in.readByte() & 0xFF)];
                            for (int idx = 0; idx < table[entry].length; idx += 1) {
                                table[entry][idx] = in.readShort();
                            }
                            entry = entry + 1;
                        }
                    } else {
                        while (entry < count) {
                            table[entry] = new short[(short) (in.readByte() & 0xFF)];
                            for (int idx = 0; idx < table[entry].length; idx += 1) {
                                // Every value in an 8-bit row is unsigned, unlike the offsets in
                                // parseFrameData.
                                table[entry][idx] = (short) (in.readByte() & 0xFF);
                            }
                            entry = entry + 1;
                        }
                    }
                    in.close();
                    bytes.close();
                } else {
                    table = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re3:" + e.toString());
            }
        } catch (Throwable t) {
            return table;
        }
        return table;
    }

    /**
     * frameData holds four values per piece: rect index, flags, x offset and y offset. srcRect
     * holds five per rect: x, y, width, height and a fifth value. Pieces are drawn in array order.
     */
    public static void drawFrames(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip) {
        DirectUtils.getDirectGraphics(g);
        int transform = GameUiPainter.transformNone;
        int idx = 0;
        while (idx < frameData.length) {
            short flags = frameData[idx + 1];
            short rect = frameData[idx];
            // bit 0 hides the piece; bits 1-3 select one of eight transforms
            if ((flags & 1) == 0) {
                // Bits 1 and 2 give a base code from 0 to 3, and bit 3 adds 4. For example, flags
                // 6 give 3, flags 8 give 4 and flags 14 give 7.
                int mirrorBit = (flags & 8) >> 3;
                int transformCode = ((flags & 6) >> 1) + ((mirrorBit != 0) ? ((mirrorBit + 1) << 1) : 0);
                if (transformCode == 8) {
                    transformCode = 4;
                } else if (transformCode == 9) {
                    transformCode = 5;
                }
                // A horizontal flip maps 0 and 4 onto each other, and maps the other codes by 8
                // minus the code: 1 to 7, 2 to 6 and 3 to 5.
                if (flip) {
                    if (transformCode == 0 || transformCode == 4) {
                        transformCode = 4 - transformCode;
                    } else {
                        transformCode = 8 - transformCode;
                    }
                }
                // The product is cast to short, so a rect index above 6553 wraps. After this line
                // rect no longer holds the rect index.
                rect = ((short) (rect * 5));
                int srcX = srcRect[rect];
                int srcY = srcRect[rect + 1];
                int width = srcRect[rect + 2];
                int height = srcRect[rect + 3];
                // For the 90 and 270 degree codes, the on-screen width is the source height, and
                // that width decides where a flipped piece lands.
                int drawnWidth = width;
                switch (transformCode) {
                    case 0 :
                        transform = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        transform = GameUiPainter.transformRot90;
                        drawnWidth = height;
                        break;
                    case 2 :
                        transform = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        transform = GameUiPainter.transformRot270;
                        drawnWidth = height;
                        break;
                    case 4 :
                        transform = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        transform = GameUiPainter.transformMirrorYRot90;
                        drawnWidth = height;
                        break;
                    case 6 :
                        transform = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        transform = GameUiPainter.transformMirrorRot90;
                        drawnWidth = height;
                        break;
                }
                int drawX;
                if (!flip) {
                    drawX = x + frameData[idx + 2];
                } else {
                    // A flipped piece is mirrored around x. With x 100, offset 10 and drawn width
                    // 20, drawX is 70, so the piece covers 70 to 90, the mirror image of 110 to
                    // 130.
                    drawX = x - (frameData[idx + 2] + drawnWidth);
                }
                GameUiPainter.drawTransformedImage(g, img, srcX, srcY, width, height, drawX, y + frameData[idx + 3], transform);
            }
            idx = idx + 4;
        }
        // Resets the clip to the whole screen once all pieces are drawn.
        g.setClip(0, 0, GameScreen.getInstance().getWidth(), GameScreen.getInstance().getHeight());
    }

    /**
     * Uses the same piece decoding as drawFrames, but a piece may be replaced by a separate image.
     * The fifth rect value picks a layer. layerRects[layer] lists rect indices, and
     * layerKeys[layer] holds, at the same position, the key of the replacement.
     */
    public static void drawFramesWithOverrides(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip, int[][] layerRects, int[][] layerKeys) {
        DirectUtils.getDirectGraphics(g);
        int transform = GameUiPainter.transformNone;
        for (int idx = 0; idx < frameData.length; idx += 4) {
            short flags = frameData[idx + 1];
            short rect = frameData[idx];
            if ((flags & 1) == 0) {
                int mirrorBit = (flags & 8) >> 3;
                int transformCode = ((flags & 6) >> 1) + ((mirrorBit != 0) ? ((mirrorBit + 1) << 1) : 0);
                if (transformCode == 8) {
                    transformCode = 4;
                } else if (transformCode == 9) {
                    transformCode = 5;
                }
                if (flip) {
                    if (transformCode == 0 || transformCode == 4) {
                        transformCode = 4 - transformCode;
                    } else {
                        transformCode = 8 - transformCode;
                    }
                }
                // The scaled index gets its own variable so that rect keeps the unscaled rect
                // index the layerRects lookup compares against.
                short rectOffset = (short) (rect * 5);
                int srcX = srcRect[rectOffset];
                int srcY = srcRect[rectOffset + 1];
                int width = srcRect[rectOffset + 2];
                int height = srcRect[rectOffset + 3];
                int drawnWidth = width;
                // The fifth rect value picks the layer that is searched for a replacement.
                short layer = srcRect[rectOffset + 4];
                switch (transformCode) {
                    case 0 :
                        transform = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        transform = GameUiPainter.transformRot90;
                        drawnWidth = height;
                        break;
                    case 2 :
                        transform = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        transform = GameUiPainter.transformRot270;
                        drawnWidth = height;
                        break;
                    case 4 :
                        transform = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        transform = GameUiPainter.transformMirrorYRot90;
                        drawnWidth = height;
                        break;
                    case 6 :
                        transform = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        transform = GameUiPainter.transformMirrorRot90;
                        drawnWidth = height;
                        break;
                }
                int drawX;
                if (!flip) {
                    drawX = x + frameData[idx + 2];
                } else {
                    drawX = x - (frameData[idx + 2] + drawnWidth);
                }
                int drawY = y + frameData[idx + 3];
                int match = -1;
                int key = -1;
                boolean replaced = false;
                // look up a replacement image for this piece in its layer
                if (layer != -1 && layer < 100 && layer < layerRects.length) {
                    for (int pos = 0; pos < layerRects[layer].length; pos += 1) {
                        if (rect == layerRects[layer][pos]) {
                            match = pos;
                            break;
                        }
                    }
                    if (match != -1) {
                        key = layerKeys[layer][match];
                    }
                }
                // A key equal to the rect index keeps the original piece. For example, rect 7 with
                // key 7 is drawn from img.
                if (key != -1 && key != rect) {
                    replaced = true;
                }
                if (replaced) {
                    // On a cache miss, the image is built from PathWalker.pieceImage(key) and
                    // PathWalker.piecePack, then cached under the same string key.
                    Image replacement = (Image) imageCache.get("" + key);
                    if (replacement == null) {
                        replacement = Game.loadImageFromBytes(PathWalker.pieceImage(key), PathWalker.piecePack);
                        imageCache.put("" + key, replacement);
                    }
                    // The replacement is centred horizontally on the piece and aligned to its
                    // bottom edge. A 20 by 30 piece with a 30 by 40 replacement is drawn 5 pixels
                    // left and 10 pixels up.
                    GameUiPainter.drawTransformedImage(g, replacement, 0, 0, replacement.getWidth(), replacement.getHeight(), drawX - ((replacement.getWidth() - width) / 2), drawY - (replacement.getHeight() - height), transform);
                } else {
                    GameUiPainter.drawTransformedImage(g, img, srcX, srcY, width, height, drawX, drawY, transform);
                }
            }
        }
        g.setClip(0, 0, GameScreen.getInstance().getWidth(), GameScreen.getInstance().getHeight());
    }

    /**
     * For the same arguments, this does the same steps as drawFrames: flag decoding, flipping,
     * width swapping and placement.
     */
    public static void drawFramesFlipped(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip) {
        DirectUtils.getDirectGraphics(g);
        int transform = GameUiPainter.transformNone;
        int idx = 0;
        while (idx < frameData.length) {
            short flags = frameData[idx + 1];
            short rect = frameData[idx];
            if ((flags & 1) == 0) {
                int mirrorBit = (flags & 8) >> 3;
                int transformCode = ((flags & 6) >> 1) + ((mirrorBit != 0) ? ((mirrorBit + 1) << 1) : 0);
                if (transformCode == 8) {
                    transformCode = 4;
                } else if (transformCode == 9) {
                    transformCode = 5;
                }
                if (flip) {
                    if (transformCode == 0 || transformCode == 4) {
                        transformCode = 4 - transformCode;
                    } else {
                        transformCode = 8 - transformCode;
                    }
                }
                // The rect index is scaled by five, with the same short cast as in drawFrames.
                rect = ((short) (rect * 5));
                int srcX = srcRect[rect];
                int srcY = srcRect[rect + 1];
                int width = srcRect[rect + 2];
                int height = srcRect[rect + 3];
                int drawnWidth = width;
                switch (transformCode) {
                    case 0 :
                        transform = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        transform = GameUiPainter.transformRot90;
                        drawnWidth = height;
                        break;
                    case 2 :
                        transform = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        transform = GameUiPainter.transformRot270;
                        drawnWidth = height;
                        break;
                    case 4 :
                        transform = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        transform = GameUiPainter.transformMirrorYRot90;
                        drawnWidth = height;
                        break;
                    case 6 :
                        transform = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        transform = GameUiPainter.transformMirrorRot90;
                        drawnWidth = height;
                        break;
                }
                int drawX;
                if (!flip) {
                    drawX = x + frameData[idx + 2];
                } else {
                    drawX = x - (frameData[idx + 2] + drawnWidth);
                }
                GameUiPainter.drawTransformedImage(g, img, srcX, srcY, width, height, drawX, y + frameData[idx + 3], transform);
            }
            idx = idx + 4;
        }
        g.setClip(0, 0, GameScreen.getInstance().getWidth(), GameScreen.getInstance().getHeight());
    }

    /**
     * Draws one rect with no transform, centred in the box at tx, ty of size sw by sh. idx is a
     * rect index, scaled by five with a short cast as in the other methods.
     */
    public static void drawFrameCentered(Image img, Graphics g, int idx, short[] srcRect, int tx, int ty, int sw, int sh) {
        idx = ((short) (idx * 5));
        int srcX = srcRect[idx];
        int srcY = srcRect[idx + 1];
        int fw = srcRect[idx + 2];
        int fh = srcRect[idx + 3];
        // The shift halves the spare space and rounds down. A 40-wide box with a 20-wide rect
        // gives an offset of 10, and a rect larger than its box gets a negative offset.
        GameUiPainter.drawTransformedImage(g, img, srcX, srcY, fw, fh, tx + ((sw - fw) >> 1), ty + ((sh - fh) >> 1), 0);
        // Resets the clip to the whole screen after the draw.
        g.setClip(0, 0, GameScreen.getInstance().getWidth(), GameScreen.getInstance().getHeight());
    }
}
