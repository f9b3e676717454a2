import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes packed sprite tables and draws sprites built from rectangles of one image. Frame data
 * comes in groups of four: rect index, flags, x offset and y offset. Rect data comes in groups of
 * five. Its first four values go to drawTransformedImage in the slots where a whole image is drawn
 * as 0, 0, width, height.
 */
public class SpriteRenderer {
    /**
     * Every table format starts with this value as a big-endian short. Data whose first short
     * differs decodes to null.
     */
    private static short magic = 100;
    public static Hashtable imageCache = new Hashtable();

    // Header: magic, flag for 16-bit values, entry count; five values per entry
    public static short[] parseRects(byte[] data) {
        // With the flag false each value is one unsigned byte (0-255). With it true each value is
        // a signed 16-bit short. Read errors, including a negative count, are logged with the
        // prefix "re:" instead of thrown.
        short[] data2 = null;
        try {
            try {
                ByteArrayInputStream reader = new ByteArrayInputStream(data);
                DataInputStream reader2 = new DataInputStream(reader);
                short magic_c = reader2.readShort();
                if (magic_c == magic) {
                    boolean sparse = reader2.readBoolean();
                    short count = reader2.readShort();
                    data2 = new short[count * 5];
                    if (sparse) {
                        for (int m = 0; m < count * 5; m += 1) {
                            data2[m] = reader2.readShort();
                        }
                    } else {
                        for (int m = 0; m < count * 5; m += 1) {
                            data2[m] = (short) (reader2.readByte() & 0xFF);
                        }
                    }
                    reader2.close();
                    reader.close();
                } else {
                    data2 = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re:" + e.toString());
            }
        } catch (Throwable t) {
            return data2;
        }
        return data2;
    }

    /**
     * Each frame is an unsigned piece-count byte followed by that many four-value pieces. A frame
     * therefore holds 0 to 255 pieces, and its array length is always a multiple of 4. Errors are
     * logged with "re2:".
     */
    public static short[][] parseFrameData(byte[] data) {
        short[][] data2 = null;
        try {
            try {
                ByteArrayInputStream reader = new ByteArrayInputStream(data);
                DataInputStream reader2 = new DataInputStream(reader);
                short magic_c = reader2.readShort();
                if (magic_c == magic) {
                    boolean sparse = reader2.readBoolean();
                    short count = reader2.readShort();
                    data2 = new short[count][];
                    int m = 0;
                    if (sparse) {
                        while (m < count) {
                            data2[m] = new short[(short) (reader2.readByte() & 0xFF) * 4];
                            for (int idx = 0; idx < data2[m].length; idx += 1) {
                                data2[m][idx] = reader2.readShort();
                            }
                            m = m + 1;
                        }
                    } else {
                        while (m < count) {
                            data2[m] = new short[(short) (reader2.readByte() & 0xFF) * 4];
                            // In byte mode only the rect index is unsigned. Flags and both offsets
                            // are signed, so offsets run from -128 to 127. Bytes 05 FE 03 00
                            // decode to {5, -2, 3, 0}.
                            for (int idx = 0; idx < data2[m].length; idx += 4) {
                                data2[m][idx] = (short) (reader2.readByte() & 0xFF);
                                data2[m][idx + 1] = (short) reader2.readByte();
                                data2[m][idx + 2] = (short) reader2.readByte();
                                data2[m][idx + 3] = (short) reader2.readByte();
                            }
                            m = m + 1;
                        }
                    }
                    reader2.close();
                    reader.close();
                } else {
                    data2 = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re2:" + e.toString());
            }
        } catch (Throwable t) {
            return data2;
        }
        return data2;
    }

    /**
     * Decodes rows of varying length. Each row is an unsigned length byte (0-255) followed by that
     * many values: shorts in 16-bit mode, unsigned bytes otherwise. Errors are logged with "re3:".
     */
    public static short[][] parseMatrix(byte[] data) {
        short[][] data2 = null;
        try {
            try {
                ByteArrayInputStream reader = new ByteArrayInputStream(data);
                DataInputStream reader2 = new DataInputStream(reader);
                short magic_c = reader2.readShort();
                if (magic_c == magic) {
                    boolean sparse = reader2.readBoolean();
                    short count = reader2.readShort();
                    data2 = new short[count][];
                    int m = 0;
                    if (sparse) {
                        while (m < count) {
                            data2[m] = new short[(short) (reader2.readByte() & 0xFF)];
                            for (int idx = 0; idx < data2[m].length; idx += 1) {
                                data2[m][idx] = reader2.readShort();
                            }
                            m = m + 1;
                        }
                    } else {
                        while (m < count) {
                            data2[m] = new short[(short) (reader2.readByte() & 0xFF)];
                            for (int idx = 0; idx < data2[m].length; idx += 1) {
                                data2[m][idx] = (short) (reader2.readByte() & 0xFF);
                            }
                            m = m + 1;
                        }
                    }
                    reader2.close();
                    reader.close();
                } else {
                    data2 = null;
                }
            } catch (Exception e) {
                GameUiPainter.addLog("re3:" + e.toString());
            }
        } catch (Throwable t) {
            return data2;
        }
        return data2;
    }

    /**
     * Draws each visible piece of one frame at (x, y) plus its offsets. frameData length must be a
     * multiple of 4, and every rect index must have five values in srcRect, or the array access
     * throws.
     */
    public static void drawFrames(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip) {
        DirectUtils.getDirectGraphics(g);
        int trans_type = GameUiPainter.transformNone;
        int idx = 0;
        while (idx < frameData.length) {
            short flags = frameData[idx + 1];
            short idx2 = frameData[idx];
            // bit 0 hides the piece; bits 1-3 select one of eight transforms
            if ((flags & 1) == 0) {
                // Bits 1-2 give a quarter-turn count of 0-3, and bit 3 adds 4. For example, flags
                // 10 (binary 1010) is visible with one turn and bit 3 set, which gives 5 and
                // transformMirrorYRot90.
                int subsub = (flags & 8) >> 3;
                int subpage = ((flags & 6) >> 1) + ((subsub != 0) ? ((subsub + 1) << 1) : 0);
                if (subpage == 8) {
                    subpage = 4;
                } else if (subpage == 9) {
                    subpage = 5;
                }
                // Flipping maps 0 and 4 onto each other and every other value s to 8 - s. So 1
                // (Rot90) becomes 7 (MirrorRot90), and 2 becomes 6.
                if (flip) {
                    if (subpage == 0 || subpage == 4) {
                        subpage = 4 - subpage;
                    } else {
                        subpage = 8 - subpage;
                    }
                }
                // The product is cast to short, so a rect index above 6553 wraps. After this line
                // idx2 no longer holds the rect index.
                idx2 = ((short) (idx2 * 5));
                int w = srcRect[idx2];
                int h = srcRect[idx2 + 1];
                int subw = srcRect[idx2 + 2];
                int subh = srcRect[idx2 + 3];
                // This is the width the piece takes on screen. The 90 and 270 degree transforms
                // replace it with the height.
                int ret_w = subw;
                switch (subpage) {
                    case 0 :
                        trans_type = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        trans_type = GameUiPainter.transformRot90;
                        ret_w = subh;
                        break;
                    case 2 :
                        trans_type = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        trans_type = GameUiPainter.transformRot270;
                        ret_w = subh;
                        break;
                    case 4 :
                        trans_type = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        trans_type = GameUiPainter.transformMirrorYRot90;
                        ret_w = subh;
                        break;
                    case 6 :
                        trans_type = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        trans_type = GameUiPainter.transformMirrorRot90;
                        ret_w = subh;
                        break;
                }
                int draw_x;
                // When flipped, the piece is mirrored about x. With x 100, offset 10 and width 20,
                // it covers 110-130 normally and 70-90 flipped.
                if (!flip) {
                    draw_x = x + frameData[idx + 2];
                } else {
                    draw_x = x - (frameData[idx + 2] + ret_w);
                }
                GameUiPainter.drawTransformedImage(g, img, w, h, subw, subh, draw_x, y + frameData[idx + 3], trans_type);
            }
            idx = idx + 4;
        }
        // On return the clip always covers the whole canvas, whatever it was on entry.
        g.setClip(0, 0, ((FullCanvas) GameScreen.getInstance()).getWidth(), ((FullCanvas) GameScreen.getInstance()).getHeight());
    }

    /**
     * Uses the same piece decoding as drawFrames, but a piece may be replaced by a separate image.
     * The fifth rect value picks a layer. dynmap[layer] lists rect indices, and dynmap2[layer]
     * holds, at the same position, the key of the replacement.
     */
    public static void drawFramesWithOverrides(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip, int[][] dynmap, int[][] dynmap2) {
        DirectUtils.getDirectGraphics(g);
        int trans_type = GameUiPainter.transformNone;
        int lengthoffset = frameData.length;
        for (int idx = 0; idx < lengthoffset; idx += 4) {
            short flags = frameData[idx + 1];
            short idx2 = frameData[idx];
            if ((flags & 1) == 0) {
                int subsub = (flags & 8) >> 3;
                int subpage = ((flags & 6) >> 1) + ((subsub != 0) ? ((subsub + 1) << 1) : 0);
                if (subpage == 8) {
                    subpage = 4;
                } else if (subpage == 9) {
                    subpage = 5;
                }
                if (flip) {
                    if (subpage == 0 || subpage == 4) {
                        subpage = 4 - subpage;
                    } else {
                        subpage = 8 - subpage;
                    }
                }
                // The scaled index gets its own variable so that idx2 keeps the unscaled rect
                // index the dynmap lookup compares against.
                short rectIdx = (short) (idx2 * 5);
                int w = srcRect[rectIdx];
                int h = srcRect[rectIdx + 1];
                int subw = srcRect[rectIdx + 2];
                int subh = srcRect[rectIdx + 3];
                int ret_w = subw;
                short layer = srcRect[rectIdx + 4];
                switch (subpage) {
                    case 0 :
                        trans_type = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        trans_type = GameUiPainter.transformRot90;
                        ret_w = subh;
                        break;
                    case 2 :
                        trans_type = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        trans_type = GameUiPainter.transformRot270;
                        ret_w = subh;
                        break;
                    case 4 :
                        trans_type = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        trans_type = GameUiPainter.transformMirrorYRot90;
                        ret_w = subh;
                        break;
                    case 6 :
                        trans_type = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        trans_type = GameUiPainter.transformMirrorRot90;
                        ret_w = subh;
                        break;
                }
                int draw_x;
                if (!flip) {
                    draw_x = x + frameData[idx + 2];
                } else {
                    draw_x = x - (frameData[idx + 2] + ret_w);
                }
                int draw_y = y + frameData[idx + 3];
                int array_idx = -1;
                int map_val = -1;
                boolean flag = false;
                int array_len = dynmap.length;
                // look up a replacement image for this piece in its layer
                if (layer != -1 && layer < 100 && layer < array_len) {
                    int layer_len = dynmap[layer].length;
                    for (int byte_p = 0; byte_p < layer_len; byte_p += 1) {
                        if (idx2 == dynmap[layer][byte_p]) {
                            array_idx = byte_p;
                            break;
                        }
                    }
                    if (array_idx != -1) {
                        map_val = dynmap2[layer][array_idx];
                    }
                }
                // A key of -1, or a key equal to the piece's own rect index, draws the piece from
                // img as usual.
                if (map_val != -1 && map_val != idx2) {
                    flag = true;
                }
                if (flag) {
                    Image tmp_img = null;
                    // Replacement images are loaded once and cached in imageCache under the
                    // decimal string of their key, shared by all calls.
                    Image tmp_rst_img = (Image) imageCache.get("" + map_val);
                    if (tmp_rst_img == null) {
                        tmp_rst_img = Game.loadImageFromBytes(PathWalker.pieceImage(map_val), PathWalker.piecePack);
                        imageCache.put("" + map_val, tmp_rst_img);
                    }
                    // The replacement is centred horizontally on the piece and shares its bottom
                    // edge. A 40x50 image over a 20x30 piece at (50, 80) draws at (40, 60).
                    GameUiPainter.drawTransformedImage(g, tmp_rst_img, 0, 0, tmp_rst_img.getWidth(), tmp_rst_img.getHeight(), draw_x - ((tmp_rst_img.getWidth() - subw) / 2), draw_y - (tmp_rst_img.getHeight() - subh), trans_type);
                } else {
                    GameUiPainter.drawTransformedImage(g, img, w, h, subw, subh, draw_x, draw_y, trans_type);
                }
            }
        }
        g.setClip(0, 0, ((FullCanvas) GameScreen.getInstance()).getWidth(), ((FullCanvas) GameScreen.getInstance()).getHeight());
    }

    /**
     * Same body as drawFrames. A change to the piece decoding belongs in all three drawing
     * methods.
     */
    public static void drawFramesFlipped(Image img, Graphics g, short[] frameData, short[] srcRect, int x, int y, boolean flip) {
        DirectUtils.getDirectGraphics(g);
        int trans_type = GameUiPainter.transformNone;
        int idx = 0;
        while (idx < frameData.length) {
            short flags = frameData[idx + 1];
            short idx2 = frameData[idx];
            if ((flags & 1) == 0) {
                int subsub = (flags & 8) >> 3;
                int subpage = ((flags & 6) >> 1) + ((subsub != 0) ? ((subsub + 1) << 1) : 0);
                if (subpage == 8) {
                    subpage = 4;
                } else if (subpage == 9) {
                    subpage = 5;
                }
                if (flip) {
                    if (subpage == 0 || subpage == 4) {
                        subpage = 4 - subpage;
                    } else {
                        subpage = 8 - subpage;
                    }
                }
                idx2 = ((short) (idx2 * 5));
                int w = srcRect[idx2];
                int h = srcRect[idx2 + 1];
                int subw = srcRect[idx2 + 2];
                int subh = srcRect[idx2 + 3];
                int ret_w = subw;
                switch (subpage) {
                    case 0 :
                        trans_type = GameUiPainter.transformNone;
                        break;
                    case 1 :
                        trans_type = GameUiPainter.transformRot90;
                        ret_w = subh;
                        break;
                    case 2 :
                        trans_type = GameUiPainter.transformRot180;
                        break;
                    case 3 :
                        trans_type = GameUiPainter.transformRot270;
                        ret_w = subh;
                        break;
                    case 4 :
                        trans_type = GameUiPainter.transformMirrorX;
                        break;
                    case 5 :
                        trans_type = GameUiPainter.transformMirrorYRot90;
                        ret_w = subh;
                        break;
                    case 6 :
                        trans_type = GameUiPainter.transformMirrorY;
                        break;
                    case 7 :
                        trans_type = GameUiPainter.transformMirrorRot90;
                        ret_w = subh;
                        break;
                }
                int draw_x;
                if (!flip) {
                    draw_x = x + frameData[idx + 2];
                } else {
                    draw_x = x - (frameData[idx + 2] + ret_w);
                }
                GameUiPainter.drawTransformedImage(g, img, w, h, subw, subh, draw_x, y + frameData[idx + 3], trans_type);
            }
            idx = idx + 4;
        }
        g.setClip(0, 0, ((FullCanvas) GameScreen.getInstance()).getWidth(), ((FullCanvas) GameScreen.getInstance()).getHeight());
    }

    /**
     * Draws one rect with no transform, centred in the sw by sh box at (tx, ty). An odd leftover
     * puts the extra pixel on the right or bottom. With sw 40 and width 24, the piece starts at tx
     * + 8. idx * 5 is cast to short as in drawFrames.
     */
    public static void drawFrameCentered(Image img, Graphics g, int idx, short[] srcRect, int tx, int ty, int sw, int sh) {
        idx = ((short) (idx * 5));
        int w = srcRect[idx];
        int h = srcRect[idx + 1];
        int fw = srcRect[idx + 2];
        int fh = srcRect[idx + 3];
        GameUiPainter.drawTransformedImage(g, img, w, h, fw, fh, tx + ((sw - fw) >> 1), ty + ((sh - fh) >> 1), 0);
        g.setClip(0, 0, ((FullCanvas) GameScreen.getInstance()).getWidth(), ((FullCanvas) GameScreen.getInstance()).getHeight());
    }
}
