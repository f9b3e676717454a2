/*
 * Draws the game's MIDP user interface from static helpers: digit glyph strips, word wrapping,
 * colour-marked text, panels, dialogs, button grids, soft-key bars, detail pages and a scrolling
 * ticker. Most painters read screen size, rowHeight, fontHeight and the palette from GameScreen,
 * GameState and Game, and build on drawPanel, drawButton, drawSoftKeys and drawDecorativeFrame.
 * Static state links calls: colorSpans with spanCursor, six text slots filled by setSegmentedText
 * and read by drawSegmentedText, button rectangles written by the dialogs, scrollOffset for the
 * ticker and lastBottomY from drawTargetPanel. Colour, font and sometimes clip are left set on the
 * Graphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameUiPainter {
   public static int counter = 0;

   public static boolean hasFocus = false;
   public static final int[] keyDigits = new int[]{49, 51, 55, 50, 52, 56};
   /**
    * Gates addLog and drawLogs; while it is false, addLog discards its text and drawLogs draws
    * nothing.
    */
   public static boolean logEnabled = false;
   /**
    * DirectGraphics values: flips are bit flags and rotations are degrees, so they combine by OR.
    */
   public static int transformNone = 0;
   public static int transformMirrorX = DirectGraphics.FLIP_HORIZONTAL;
   public static int transformMirrorY = DirectGraphics.FLIP_VERTICAL;
   public static int transformRot90 = 90;
   public static int transformRot180 = 180;
   public static int transformRot270 = 270;
   /**
    * A 90 degree rotation combined with the horizontal flip bit; drawTransformedImage treats this
    * value and transformMirrorYRot90 like the plain 90 and 270 turns when it swaps the clip's
    * width and height.
    */
   public static int transformMirrorRot90 = transformRot90 | transformMirrorX;
   public static int transformMirrorYRot90 = transformRot90 | transformMirrorY;
   /**
    * Shared backdrop image, drawn centred on the screen by drawBackdrop.
    */
   public static Image backgroundImage;
   /**
    * drawDecorativeFrame reads this without a null check and takes its width as the corner size,
    * so it must be loaded before any framed menu or dialog is painted.
    */
   public static Image cornerImage;
   public static Image spareImage;
   /**
    * Written by drawConfirmDialog and drawChoiceDialog on every paint: the left button at
    * (buttonX, buttonY), the right one at (buttonRightX, buttonRowY), both buttonWidth by
    * buttonHeight.
    */
   public static int buttonX = 0;
   public static int buttonY = 0;
   public static int buttonRightX = 0;
   public static int buttonRowY = 0;
   public static int buttonWidth = 0;
   public static int buttonHeight = 0;
   public static int hashSalt = 1889075251;
   public static int flagMask = 1342177280;
   /**
    * Glyph strips cut by digit column and style row: small glyphs are 3 x 5 with rows 0-2, large 7
    * x 9 with rows 0-4, medium 8 x 10 with rows 0-2, as set by the drawSmallNumber,
    * drawLargeNumber and drawMediumNumber wrappers.
    */
   public static Image smallDigitImage;
   public static Image largeDigitImage;
   public static Image mediumDigitImage;
   /**
    * Money digits: 6x8 glyphs 0-9 in two rows, at y 0 and 8.
    */
   public static Image digitsImage;
   public static boolean showAll;
   /**
    * Top of the five-row text area above the soft-key bar, set when the world is entered.
    */
   public static int textAreaTop;
   public static Image iconImage;
   /**
    * Channel masks for 0xRRGGBB colours; toGray uses greenMask to pull out the green byte.
    */
   public static int redMask = 16711680;
   public static int greenMask = '\uff00';
   public static int blueMask = 255;
   /**
    * Entries are int[3] {start, length, colour} over a running character index; drawColorSpanText
    * takes the first entry covering an index, so earlier entries win where spans overlap.
    */
   public static Vector colorSpans = new Vector();
   /**
    * Running character index kept between drawColorSpanText calls; set it to 0 before a new run of
    * text, or span positions continue from the previous call.
    */
   public static int spanCursor;
   public static Graphics currentGraphics = null;
   /**
    * Created on the first logged message; addLog keeps only the three newest entries.
    */
   public static Vector logLines = null;
   /**
    * Six slots indexed by textIndex and filled together by setSegmentedText: the text without
    * colour markers, its wrapped line count, the wrap width used, and per-segment {first, last,
    * colour} ranges with inclusive ends.
    */
   public static String[] textSegments = new String[6];
   public static int[] lineCounts = new int[6];
   public static int[] maxWidths = new int[6];
   public static int[][][] colorRanges = new int[6][][];
   /**
    * Indexed [kind][variant] by drawIconSprite with the result of resolveKindAndVariant, so those
    * values must stay within 0-1 and 0-3.
    */
   public static final byte[][] frameOffsets = new byte[][]{{0, 11, 16, 24}, {0, 10, 17, 27}};
   /**
    * Bottom edge of the last panel drawn by drawTargetPanel; it keeps its old value when there is
    * no target.
    */
   public static int lastBottomY;
   /**
    * Pixels the drawScrollingLines ticker has moved up; it grows by one per call and restarts once
    * the last line leaves the box.
    */
   public static int scrollOffset;

    /**
     * Returns the inflated bytes, or null when ByteInflater throws; the exception is logged and
     * printed, not rethrown, so callers must check for null.
     */
    public static byte[] inflateBytes(byte[] data, int marker) {
        byte[] output = null;

        try {
            output = ByteInflater.inflate(data);
        } catch (Exception e) {
            addLog("u1:" + e.toString());
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Draws a clipWidth x clipHeight region of image, starting at (sourceX, sourceY), with its
     * top-left at (destX, destY) after the DirectGraphics transform. The clip is set to the
     * destination box and stays set afterwards, so callers restore their own clip. A transform
     * outside the eight fields sets no clip and, matching no branch, is drawn with zero offsets.
     */
    public static void drawTransformedImage(Graphics graphics, Image image, int sourceX, int sourceY, int clipWidth, int clipHeight, int destX, int destY, int transform) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Flips and the half turn keep the box shape; quarter turns, with or without a flip, need
        // a clip clipHeight wide and clipWidth tall.
        if (transform != transformNone && transform != transformMirrorX && transform != transformMirrorY && transform != transformRot180) {
            if (transform == transformRot90 || transform == transformRot270 || transform == transformMirrorRot90 || transform == transformMirrorYRot90) {
                graphics.setClip(destX, destY, clipHeight, clipWidth);
            }
        } else {
            graphics.setClip(destX, destY, clipWidth, clipHeight);
        }

        int offsetX = 0;
        int offsetY = 0;
        if (transform == transformNone) {
            // With no transform the whole image is shifted so the source point lands on the
            // destination point, and the clip cuts the region out.
            graphics.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (transform == transformMirrorX) {
                // Example: image 100 wide, sourceX 20, clipWidth 30. After a horizontal flip the
                // region occupies columns 50-79, so offsetX is 100 - 20 - 30 = 50 and drawing at
                // destX - 50 puts the region at destX.
                offsetX = image.getWidth() - sourceX - clipWidth;
                offsetY = sourceY;
            } else if (transform == transformMirrorY) {
                offsetX = sourceX;
                offsetY = image.getHeight() - sourceY - clipHeight;
            } else if (transform == transformRot90) {
                // For this turn source y becomes destination x, and the gap between the region's
                // right side and the image's right edge becomes destination y.
                offsetX = sourceY;
                offsetY = image.getWidth() - sourceX - clipWidth;
            } else if (transform == transformRot180) {
                offsetX = image.getWidth() - sourceX - clipWidth;
                offsetY = image.getHeight() - sourceY - clipHeight;
            } else if (transform == transformRot270) {
                offsetX = image.getHeight() - sourceY - clipHeight;
                offsetY = sourceX;
            } else if (transform == transformMirrorRot90) {
                offsetX = image.getHeight() - sourceY - clipHeight;
                offsetY = image.getWidth() - sourceX - clipWidth;
            } else if (transform == transformMirrorYRot90) {
                offsetX = sourceY;
                offsetY = sourceX;
            }

            // The offsets are measured from the transformed image's top-left corner.
            directGraphics.drawImage(image, destX - offsetX, destY - offsetY, Graphics.TOP | Graphics.LEFT, transform);
        }

    }

    /**
     * Breaks source into lines no wider than maxWidth pixels in font, cutting at the first
     * character that would overflow rather than at word boundaries. A space or newline at the
     * break point is consumed; any other character that did not fit opens the next line. maxWidth
     * 0 returns the source as one line and an empty source returns an empty array. Example with 6
     * px glyphs and maxWidth 20: "abcd ef" gives "abc", "d e", "f".
     */
    public static String[] wrapText(String source, int maxWidth, Font font) {
        if (maxWidth == 0) {
            return new String[]{source};
        } else {
            String text = new String(source);
            int lineWidth = 0;
            int start = 0;
            int index = 0;
            int length = text.length();
            // Initial capacity is the total text width divided by maxWidth, a rough line-count
            // estimate; the Vector grows by four when full.
            Vector lines = new Vector(font.stringWidth(text) / maxWidth, 4);

            while (start < length) {
                char breakChar = 0;
                // Sums glyph widths from index and stops at a newline, at the end of the text, or
                // at the first glyph that would pass maxWidth; index is then left on that stopping
                // character.
                for (char ch = 0; index < length && (ch = text.charAt(index)) != '\n'; ++index) {
                    int charWidth = font.charWidth(ch);
                    if (charWidth + lineWidth > maxWidth) {
                        break;
                    }

                    lineWidth += charWidth;
                }

                boolean hasBreak = false;
                // index < length means the scan stopped on a character: a newline or space there
                // is dropped, anything else is remembered so it can open the next line.
                if (index < length) {
                    switch (text.charAt(index)) {
                        case '\n':
                        case ' ':
                            break;
                        default:
                            hasBreak = true;
                            breakChar = text.charAt(index);
                    }
                }

                // index equals start when the first glyph is already too wide or the line sits
                // between two newlines; both cases store an empty string.
                lines.addElement(index > start ? text.substring(start, index) : "");
                lineWidth = 0;
                // Steps past the stopping character; a trailing newline therefore ends the loop
                // without adding an empty last line.
                ++index;
                start = index;
                // a character that did not fit starts the next line
                if (hasBreak) {
                    --start;
                    // Its width is counted ahead because the next scan resumes after it, at index,
                    // while the line text starts at start.
                    lineWidth = font.charWidth(breakChar);
                }
            }

            String[] result = new String[lines.size()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = (String) lines.elementAt(i);
            }

            return result;
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: a at x 0 width 10
     * and b at x 10 give 0 <= 20 and 10 <= 10, true.
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
    }

    /**
     * Rows above 2 return without drawing, since the small strip holds rows 0-2; glyphs are placed
     * edge to edge by drawNumberWithFill.
     */
    public static void drawSmallNumber(Graphics graphics, int x, int y, long value, int row, int fillColor) {
        byte digitWidth = 3;
        byte digitHeight = 5;
        if (row > 2) {
            return;
        }

        drawNumberWithFill(graphics, x, y, value, digitWidth, digitHeight, smallDigitImage, row, fillColor);
    }

    /**
     * The large strip holds rows 0-4; any higher row draws nothing.
     */
    public static void drawLargeNumber(Graphics graphics, int x, int y, long value, int row, int fillColor) {
        byte digitWidth = 7;
        byte digitHeight = 9;
        if (row > 4) {
            return;
        }

        drawNumberWithFill(graphics, x, y, value, digitWidth, digitHeight, largeDigitImage, row, fillColor);
    }

    /**
     * Same as drawSmallNumber with 8 x 10 glyphs from mediumDigitImage and rows 0-2.
     */
    public static void drawMediumNumber(Graphics graphics, int x, int y, long value, int row, int fillColor) {
        byte digitWidth = 8;
        byte digitHeight = 10;
        if (row > 2) {
            return;
        }

        drawNumberWithFill(graphics, x, y, value, digitWidth, digitHeight, mediumDigitImage, row, fillColor);
    }

    /**
     * Draws the decimal digits of the absolute value from a glyph strip, each cut at (digit *
     * glyphWidth, row * glyphHeight), with a 1 px gap between neighbours. Example: 305 with 3 px
     * glyphs puts the digits at x, x + 4 and x + 8. No sign and no background are drawn.
     */
    public static void drawNumberRows(Graphics graphics, int x, int y, long value, int glyphWidth, int glyphHeight, Image image, int row) {
        String numberText = String.valueOf(Math.abs(value));
        numberText.trim();

        for (int index = 0; index < numberText.length(); ++index) {
            // Each character is parsed on its own into the digit that picks the glyph column.
            int digit = Integer.parseInt(numberText.substring(index, index + 1));
            if (digit <= 9 && digit >= 0) {
                graphics.drawRegion(image, digit * glyphWidth, row * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, x + (glyphWidth + 1) * index, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Unlike drawNumberRows, glyphs here sit exactly glyphWidth apart. fillColor -1 skips the
     * backing box; any other value fills from y - 1 a box (glyphWidth + 1) * digits + 1 wide and
     * glyphHeight + 2 tall, e.g. 13 x 7 for 305 with 3 x 5 glyphs.
     */
    public static void drawNumberWithFill(Graphics graphics, int x, int y, long value, int glyphWidth, int glyphHeight, Image image, int row, int fillColor) {
        String numberText = String.valueOf(Math.abs(value));
        numberText.trim();
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y - 1, (glyphWidth + 1) * numberText.length() + 1, glyphHeight + 2);
        }

        for (int index = 0; index < numberText.length(); ++index) {
            int digit = Integer.parseInt(numberText.substring(index, index + 1));
            if (digit <= 9 && digit >= 0) {
                graphics.drawRegion(image, digit * glyphWidth, row * glyphHeight, glyphWidth, glyphHeight, Sprite.TRANS_NONE, x + glyphWidth * index, y, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Builds an opaque grey from the green byte alone, copying it into red and blue. Example:
     * 0xFF336699 has green 0x66 and becomes 0xFF666666. Only the exact int 16777215 (0x00FFFFFF)
     * is returned unchanged; opaque white 0xFFFFFFFF, as getRGB reports it, takes the normal path
     * and comes out white as well.
     */
    public static final int toGray(int rgbColor) {
        if (rgbColor == 16777215) {
            return rgbColor;
        }

        int green = (rgbColor & greenMask) >> 8;
        // << binds tighter than &, which binds tighter than |, so each term is shifted first and
        // then trimmed to its own channel.
        return -16777216 | green << 16 & 16711680 | green << 8 & '\uff00' | green;
    }

    /**
     * Sorts values in place; an empty or one-element array returns at once because end is not
     * above start.
     */
    public static void sortAscending(int[] values) {
        quickSort(values, 0, values.length - 1);
    }

    /**
     * Hoare-style partition around the middle element: left walks up past smaller values, right
     * walks down past larger ones, out-of-place pairs are swapped, and when the pointers meet both
     * sides are sorted recursively.
     */
    private static void quickSort(int[] values, int start, int end) {
        if (start < end) {
            int pivot = values[(start + end) / 2];
            int left = start - 1;
            int right = end + 1;

            while (true) {
                do {
                    // On the first pass the pivot value itself stops each pointer at the latest.
                    ++left;
                } while (values[left] < pivot);

                do {
                    --right;
                } while (values[right] > pivot);

                if (left >= right) {
                    quickSort(values, start, left - 1);
                    quickSort(values, right + 1, end);
                    return;
                }

                swapInts(values, left, right);
            }
        }

    }

    private static void swapInts(int[] values, int leftIndex, int rightIndex) {
        int temp = values[leftIndex];
        values[leftIndex] = values[rightIndex];
        values[rightIndex] = temp;
    }

    /**
     * Wraps with smallFont and draws each line fontHeight - 1 below the previous one, so
     * neighbouring rows share one pixel of font height. Null text draws nothing.
     */
    public static final void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int lineGap, int color) {
        if (text != null) {
            String[] lines = wrapText(text, width, Game.smallFont);
            graphics.setColor(color);
            graphics.setFont(Game.smallFont);

            for(int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], x, y + i * (Game.fontHeight - 1), Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Every line starts at the same x, the one that centres the first wrapped line across the full
     * screen width, so later lines align to that left edge rather than being centred one by one.
     * Anchor 0 is treated by MIDP as TOP | LEFT.
     */
    public static final void drawCenteredText(Graphics graphics, String text, int x, int y, int width, int lineGap, int color) {
        if (text != null) {
            String[] lines = wrapText(text, width, Game.smallFont);
            graphics.setColor(color);
            graphics.setFont(Game.smallFont);

            int rowX = GameScreen.screenWidth - Game.smallFont.stringWidth(lines[0]) >> 1;

            for(int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], rowX, y + i * (Game.fontHeight - 1), 0);
            }

        }
    }

    /**
     * Colours each character by the first span in colorSpans that covers it. Spans are {start,
     * length, colour} over a running index held in spanCursor. spanCursor carries that index
     * across calls, so consecutive calls continue the span positions. With no spans the text is
     * only drawn wrapped, and spanCursor stays.
     */
    public static final void drawColorSpanText(Graphics graphics, String text, int x, int y, int width, int lineGap, int color, boolean markSpan, int spanIndex) {
        if (text != null && text != "") {
            if (colorSpans.size() == 0) {
                drawWrappedText(graphics, text, x, y, width, lineGap, color);
                return;
            }

            // Example: spans {0, 3, red} and spanCursor 0; drawing "abcde" paints a-c in red and
            // d-e in color, then leaves spanCursor at 5, so a following call with "fg" starts at
            // index 5.
            int globalIndex = 0 + spanCursor;
            // The text is kept as a single line: no wrapping happens here, and characters just
            // advance by their glyph widths.
            String[] lines = new String[]{text};
            graphics.setFont(Game.smallFont);

            for (int row = 0; row < lines.length; ++row) {
                String line = lines[row];
                int rowY = y + row * (Game.fontHeight - 1);
                int charX = x;

                for (int col = 0; col < line.length(); ++col) {
                    char ch = line.charAt(col);
                    boolean highlighted = false;
                    // The default colour is reset for each character so that a span colour chosen
                    // for the previous one does not carry over.
                    graphics.setColor(color);

                    for (int i = 0; i < colorSpans.size(); ++i) {
                        int[] range = (int[]) colorSpans.elementAt(i);
                        int spanStart = range[0];
                        int spanEnd = range[0] + range[1];
                        // Span ends are exclusive: {2, 3, c} covers indices 2, 3 and 4.
                        if (globalIndex >= spanStart && globalIndex < spanEnd) {
                            if (!markSpan) {
                                graphics.setColor(range[2]);
                            } else if (i == spanIndex) {
                                highlighted = true;
                            } else {
                                graphics.setColor(range[2]);
                            }
                            break;
                        }
                    }

                    if (highlighted) {
                        graphics.setColor(GameScreen.highlightColor);
                        // The highlight block fills the glyph cell in highlightColor, draws the
                        // character in textColor and underlines it 2 px above the row's bottom.
                        graphics.fillRect(charX, rowY, Game.smallFont.charWidth(ch), Game.fontHeight);
                        graphics.setColor(GameScreen.textColor);
                        graphics.drawChar(ch, charX, rowY, Graphics.TOP | Graphics.LEFT);
                        int underlineY = rowY + Game.fontHeight - 2;
                        graphics.drawLine(charX, underlineY, charX + Game.smallFont.charWidth(ch), underlineY);
                    } else {
                        graphics.drawChar(ch, charX, rowY, Graphics.TOP | Graphics.LEFT);
                    }

                    ++globalIndex;
                    charX += Game.smallFont.charWidth(ch);
                }
            }

            spanCursor = globalIndex;
        }
    }

    /**
     * Returns the start index of span spanIndex, or -1 when spanIndex is past the end; a negative
     * spanIndex reaches elementAt, which throws.
     */
    public static final int spanStart(int spanIndex) {
        return spanIndex < colorSpans.size() ? ((int[]) colorSpans.elementAt(spanIndex))[0] : -1;
    }

    /**
     * Draws slot textIndex (0-5) character by character, wrapping at each newline and when the
     * running width passes maxWidth, with rows lineHeight apart. setSegmentedText must have stored
     * at least one colour range for the slot, because colorRanges[textIndex] is read directly.
     */
    public static final void drawSegmentedText(Graphics graphics, int textIndex, int x, int y, int maxWidth, int lineHeight, int defaultColor) {
        if (textIndex >= 0 && textIndex < 6) {
            String text = textSegments[textIndex];
            if (text != null && text != "") {
                if (colorRanges[textIndex].length <= 0) {
                    drawWrappedText(graphics, text, x, y, maxWidth, 10, defaultColor);
                }

                int lineWidth = 0;
                graphics.setFont(Game.smallFont);
                int rowY = y;
                int drawX = x;

                for (int charIndex = 0; charIndex < text.length(); ++charIndex) {
                    char currentChar = text.charAt(charIndex);
                    int charWidth = Game.smallFont.charWidth(currentChar);
                    if (currentChar != '\n') {
                        lineWidth += charWidth;
                        // Wrapping ignores word boundaries; the character that overflows starts
                        // the new row, so its width seeds lineWidth.
                        if (lineWidth > maxWidth) {
                            lineWidth = charWidth;
                            rowY += lineHeight;
                            drawX = x;
                        }

                        // The first range holding charIndex sets the colour; with no match the
                        // colour from the previous character, or the caller's, stays in effect.
                        for (int rangeIndex = 0; rangeIndex < colorRanges[textIndex].length; ++rangeIndex) {
                            if (charIndex >= colorRanges[textIndex][rangeIndex][0] && charIndex <= colorRanges[textIndex][rangeIndex][1]) {
                                graphics.setColor(colorRanges[textIndex][rangeIndex][2]);
                                break;
                            }
                        }

                        graphics.drawChar(currentChar, drawX, rowY, Graphics.TOP | Graphics.LEFT);
                        drawX += charWidth;
                    } else {
                        lineWidth = 0;
                        rowY += lineHeight;
                        drawX = x;
                    }
                }

            }
        }
    }

    /**
     * Joins the retained log lines with no separator and draws them in yellow (16776960) from (5,
     * 10), wrapped to the screen width less 10 px.
     */
    public static void drawLogs(Graphics graphics) {
        if (logEnabled) {
            if (logLines != null) {
                if (logLines.size() != 0) {
                    String text = "";

                    for(int i = 0; i < logLines.size(); ++i) {
                        text = text + (String)logLines.elementAt(i);
                    }

                    int width = GameScreen.screenWidth - 10;
                    drawWrappedText(graphics, text, 5, 10, width, GameScreen.screenHeight - 20, 16776960);
                }
            }
        }
    }

    /**
     * Appends text and trims from the front, so at most the three newest messages survive. Nothing
     * is stored while logEnabled is false; the list is created on first use.
     */
    public static void addLog(String text) {
        if (logEnabled) {
            if (logLines == null) {
                logLines = new Vector();
            }

            logLines.addElement(text);
            if (logLines.size() > 3) {
                logLines.removeElementAt(0);
            }

        }
    }

    /**
     * Maps the keypad codes '1'..'9', '*', '0', '#' (ASCII 49..57, 42, 48, 35) to 0..11 in keypad
     * order. This matches the cell labels in drawGridCentered. -5, -6 and every other code return
     * defaultIndex.
     */
    public static final int mapKeyCode(int keyCode, int defaultIndex) {
        if (keyCode != -5 && keyCode != -6) {
            if (keyCode == Canvas.KEY_NUM0) {
                return 10;
            } else if (keyCode == Canvas.KEY_NUM1) {
                return 0;
            } else if (keyCode == Canvas.KEY_NUM2) {
                return 1;
            } else if (keyCode == Canvas.KEY_NUM3) {
                return 2;
            } else if (keyCode == Canvas.KEY_NUM4) {
                return 3;
            } else if (keyCode == Canvas.KEY_NUM5) {
                return 4;
            } else if (keyCode == Canvas.KEY_NUM6) {
                return 5;
            } else if (keyCode == Canvas.KEY_NUM7) {
                return 6;
            } else if (keyCode == Canvas.KEY_NUM8) {
                return 7;
            } else if (keyCode == Canvas.KEY_NUM9) {
                return 8;
            } else if (keyCode == Canvas.KEY_STAR) {
                return 9;
            } else {
                return keyCode == Canvas.KEY_POUND ? 11 : defaultIndex;
            }
        } else {
            return defaultIndex;
        }
    }

    /**
     * Paints three layers in order: a textColor block, a borderColor block inset 2 px, then a 1 px
     * highlightColor outline on the outer edge. The result is an outline, a 1 px textColor ring
     * and a borderColor interior, all within width x height.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(GameScreen.borderColor);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(GameScreen.highlightColor);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Lays out columns x rows buttons centred on the screen, labelled in keypad order 1-9, *, 0, #
     * followed by items[i]; cells past items.length are drawn blank. Cell width is cellWidthFactor
     * times the width of the glyph 国, cell height is rowHeight, and neighbours overlap by 1 px.
     * Example: 3 columns of 48 px give a grid 3 * 48 - 2 = 142 px wide. A decorative frame is
     * drawn 10 px outside the grid.
     */
    public static final void drawGridCentered(Graphics graphics, String[] items, int columns, int rows, int selectedIndex, int cellWidthFactor) {
        if (items != null) {
            int screenW = GameScreen.screenWidth;
            int screenH = GameScreen.screenHeight;
            int cellWidth = Game.smallFont.stringWidth("国") * cellWidthFactor;
            int cellHeight = GameState.rowHeight;
            int gridWidth = cellWidth * columns - (columns - 1);
            int gridHeight = cellHeight * rows - (rows - 1);
            int startX = screenW - gridWidth >> 1;
            int startY = screenH - gridHeight >> 1;
            int count = columns * rows;

            for(int cellIndex = 0; cellIndex < count; ++cellIndex) {
                String label;
                // These labels match the indices mapKeyCode returns for '*', '0' and '#', so a key
                // press selects the cell that shows it.
                if (cellIndex == 9) {
                    label = "*";
                } else if (cellIndex == 10) {
                    label = "0";
                } else if (cellIndex == 11) {
                    label = "#";
                } else {
                    label = "" + (cellIndex + 1);
                }

                boolean isSelected = selectedIndex == cellIndex;
                // Stepping by cellWidth - 1 puts each cell's left border on the previous cell's
                // right border.
                int left = cellIndex % columns * (cellWidth - 1) + startX;
                int top = cellIndex / columns * (cellHeight - 1) + startY;
                if (cellIndex < items.length) {
                    drawButton(graphics, left, top, cellWidth, cellHeight, label + items[cellIndex], isSelected);
                } else {
                    drawButton(graphics, left, top, cellWidth, cellHeight, null, isSelected);
                }
            }

            drawDecorativeFrame(graphics, startX - 10, startY - 10, gridWidth + 20, gridHeight + 20);
        }
    }

    /**
     * Grid menu whose cells are four 国 glyphs wide.
     */
    public static final void drawGridMenuDefault(Graphics graphics, String[] entries, int columns, int rows, int selected) {
        drawGridCentered(graphics, entries, columns, rows, selected, 4);
    }

    /**
     * Centres a panel three label-columns wide, each column the width of four CJK glyphs, less 2
     * px, holding a title bar, the ScrollList and a soft-key row with one left label. Height is
     * maxRows * rowHeight for the list, fontHeight + 6 for the title and one rowHeight for the
     * keys. The list is resized to fit on every paint.
     */
    public static final void drawConfirmDialog(Graphics graphics, String title, ScrollList list, int maxRows) {
        if (list != null) {
            int screenW = GameScreen.screenWidth;
            int screenH = GameScreen.screenHeight;
            int columnWidth = Game.smallFont.stringWidth("中国中国");
            int panelHeight = GameState.rowHeight * maxRows + Game.fontHeight + 6 + GameState.rowHeight;
            int panelWidth = columnWidth * 3 - 2;
            int panelX = (screenW - panelWidth) / 2;
            int panelY = (screenH - panelHeight) / 2;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
            drawTitleBar(graphics, panelX + 3, panelY + 3, panelWidth - 6, Game.fontHeight, title);
            // Button geometry is stored each paint: the left button on the panel's left edge, the
            // right one flush with its right edge, both one column wide on the bottom row.
            buttonX = panelX;
            buttonY = panelY + panelHeight - GameState.rowHeight;
            buttonRightX = panelX + panelWidth - columnWidth;
            buttonRowY = panelY + panelHeight - GameState.rowHeight;
            buttonWidth = columnWidth;
            buttonHeight = GameState.rowHeight;
            list.setHeight(GameState.rowHeight * maxRows + 2);
            list.setWidth(panelWidth);
            list.setVisibleRows(maxRows);
            // The list starts below the title, fontHeight + padding down from the panel top.
            list.paint(graphics, panelX, panelY + Game.fontHeight + GameScreen.padding);
            drawSoftKeysAt(graphics, panelX, panelY + panelHeight - GameState.rowHeight, panelWidth, "确定", null);
            drawDecorativeFrame(graphics, panelX - 10, panelY - 10, panelWidth + 20, panelHeight + 20);
        }
    }

    /**
     * Only the list's item strings are drawn, through drawChoiceDialog with centred alignment and
     * a single left label.
     */
    public static final void drawListDialog(Graphics graphics, String title, ScrollList list, int maxRows) {
        if (list != null) {
            drawChoiceDialog(graphics, Graphics.TOP | Graphics.HCENTER, title, list.getItems(), "确定", null);
        }
    }

    /**
     * alignMode TOP|HCENTER centres the options. Any other value left-aligns them 6 px in
     * with TOP|LEFT. The panel grows one fontHeight per option.
     */
    public static final void drawChoiceDialog(Graphics graphics, int alignMode, String title, String[] options, String leftLabel, String rightLabel) {
        if (options != null) {
            int screenW = GameScreen.screenWidth;
            int screenH = GameScreen.screenHeight;
            int columnWidth = Game.smallFont.stringWidth("中国中国");
            // Example: 4 options with fontHeight 14 and rowHeight 28 give 56 + 14 + 6 + 28 = 104
            // px of height.
            int panelHeight = Game.fontHeight * options.length + Game.fontHeight + 6 + GameState.rowHeight;
            int panelWidth = columnWidth * 3 - 2;
            int panelX = (screenW - panelWidth) / 2;
            int panelY = (screenH - panelHeight) / 2;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
            drawTitleBar(graphics, panelX + 3, panelY + 3, panelWidth - 6, Game.fontHeight, title);
            buttonX = panelX;
            buttonY = panelY + panelHeight - GameState.rowHeight;
            buttonRightX = panelX + panelWidth - columnWidth;
            buttonRowY = panelY + panelHeight - GameState.rowHeight;
            buttonWidth = columnWidth;
            buttonHeight = GameState.rowHeight;
            int drawY = panelY + (Game.fontHeight + GameScreen.padding);
            graphics.setColor(GameScreen.highlightColor);

            for(int optionIndex = 0; optionIndex < options.length; ++optionIndex) {
                if (alignMode == (Graphics.TOP | Graphics.HCENTER)) {
                    // Each option sits 1 px above its row slot, at drawY + index * fontHeight - 1.
                    graphics.drawString(options[optionIndex], panelX + panelWidth / 2, drawY + optionIndex * Game.fontHeight - 1, alignMode);
                } else {
                    graphics.drawString(options[optionIndex], panelX + 6, drawY + optionIndex * Game.fontHeight - 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            drawSoftKeysAt(graphics, panelX, panelY + panelHeight - GameState.rowHeight, panelWidth, leftLabel, rightLabel);
            drawDecorativeFrame(graphics, panelX - 10, panelY - 10, panelWidth + 20, panelHeight + 20);
        }
    }

    /**
     * Parses colour-marked text into slot textIndex (0-5), storing the text without markers,
     * inclusive {first, last, colour} ranges per segment, the wrap width and the wrapped line
     * count. Text before the first marker is colour 000000. Example: "ab#FF0000cd" stores "abcd"
     * with ranges {0, 1, 0x000000} and {2, 3, 0xFF0000}.
     */
    public static void setSegmentedText(int textIndex, String encoded) {
        if (textIndex >= 0 && textIndex < 6) {
            // The slot is cleared first, so if parsing throws, the text stays empty and
            // colorRanges[textIndex] stays null; drawSegmentedText must not be called on such a
            // slot.
            textSegments[textIndex] = "";
            colorRanges[textIndex] = null;

            try {
                Vector segments = new Vector();
                Vector colors = new Vector();
                StringBuffer current = new StringBuffer();
                String colorValue = "000000";

                // "#RRGGBB" switches the color of the text that follows
                for(int charIndex = 0; charIndex < encoded.length(); ++charIndex) {
                    char ch = encoded.charAt(charIndex);
                    if (ch == '#') {
                        // A marker closes the current segment only when it holds text, so
                        // back-to-back markers make no empty segment and the later colour wins.
                        if (current.length() > 0) {
                            segments.addElement(current.toString());
                            colors.addElement(colorValue);
                        }

                        current = new StringBuffer();
                        // The six characters after '#' are taken as the colour; with fewer than
                        // six left, substring throws StringIndexOutOfBoundsException, which is
                        // caught below and logged.
                        colorValue = encoded.substring(charIndex + 1, charIndex + 7);
                        // Skips the colour digits; the loop's own increment then moves past the
                        // last of them.
                        charIndex += 6;
                    } else {
                        current.append(ch);
                    }
                }

                if (current.length() > 0) {
                    segments.addElement(current.toString());
                    colors.addElement(colorValue);
                }

                int segmentCount = segments.size();
                if (segmentCount > 0) {
                    colorRanges[textIndex] = new int[segmentCount][3];
                    int offset = 0;

                    for(int segIndex = 0; segIndex < segmentCount; ++segIndex) {
                        String segment = (String)segments.elementAt(segIndex);
                        textSegments[textIndex] = textSegments[textIndex] + segment;
                        colorRanges[textIndex][segIndex][0] = offset;
                        // Range ends are inclusive, matching the <= test in drawSegmentedText.
                        colorRanges[textIndex][segIndex][1] = offset + segment.length() - 1;
                        offset += segment.length();
                        String hexColor = (String)colors.elementAt(segIndex);
                        colorRanges[textIndex][segIndex][2] = parseHex(hexColor);
                    }
                }

                // Wrap width is the screen width less ScrollList's padding on both sides and its
                // bar margin, the same width drawNpcDialog wraps its intro text to.
                maxWidths[textIndex] = GameScreen.screenWidth - ScrollList.padding * 2 - ScrollList.barMargin;
                String[] wrapped = wrapText(textSegments[textIndex], maxWidths[textIndex], Game.smallFont);
                lineCounts[textIndex] = wrapped.length;
                // Only slot 0 reports its line count to detailTextPanel.
                if (textIndex == 0) {
                    GameScreen.detailTextPanel.setSlotLineCount(textIndex, lineCounts[textIndex]);
                }
            } catch (Exception e) {
                addLog("strToint:" + e.toString());
            }

        }
    }

    /**
     * Reads hex digits most significant first, adding digit * 16 to the power of its position from
     * the right. Example: "FF00" is 15 * 4096 + 15 * 256 = 65280. Characters that are not hex
     * digits count as 0, and an empty string gives 0.
     */
    public static int parseHex(String hex) {
        int length = hex.length();
        int value = 0;

        for(int index = 0; index < length; ++index) {
            value += hexDigitValue(hex.charAt(index)) * powInt(16, length - index - 1);
        }

        return value;
    }

    /**
     * Accepts both letter cases; any other character maps to 0.
     */
    public static int hexDigitValue(char ch) {
        switch(ch) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'A':
            case 'a':
                return 10;
            case 'B':
            case 'b':
                return 11;
            case 'C':
            case 'c':
                return 12;
            case 'D':
            case 'd':
                return 13;
            case 'E':
            case 'e':
                return 14;
            case 'F':
            case 'f':
                return 15;
            default:
                return 0;
        }
    }

    /**
     * Multiplies base by itself exponent - 1 times in int arithmetic; negative exponents give 0
     * and exponent 0 gives 1. Example: powInt(16, 3) = 4096.
     */
    public static int powInt(int base, int exponent) {
        if (exponent < 0) {
            return 0;
        } else if (exponent == 0) {
            return 1;
        } else if (exponent == 1) {
            return base;
        } else {
            int value = base;

            for(int i = 1; i < exponent; ++i) {
                value *= base;
            }

            return value;
        }
    }

    /**
     * Maps the keypad digit codes to 0-9 and every other code to -1, so callers can test the
     * result for >= 0.
     */
    public static final int digitValue(int keyCode) {
        switch(keyCode) {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Draws a fixed 10 x 10 marker from lines and rectangles in set colours, top-left at (x, y).
     * backgroundColor -1 skips the 12 x 12 backing square that otherwise starts 1 px up and left.
     */
    public static void drawSelectMarkerAt(Graphics graphics, int x, int y, int backgroundColor) {
        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x - 1, y - 1, 12, 12);
        }

        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y, x + 6, y);
        graphics.setColor(14277081);
        graphics.drawLine(x + 7, y, x + 8, y);
        graphics.setColor(12763842);
        graphics.drawLine(x + 1, y, x + 1, y + 4);
        graphics.drawLine(x + 8, y, x + 8, y + 4);
        graphics.setColor(16774656);
        graphics.fillRect(x, y + 4, 3, 6);
        graphics.fillRect(x, y + 4, 7, 2);
        graphics.setColor(16763904);
        graphics.fillRect(x + 6, y + 4, 3, 2);
        graphics.fillRect(x + 1, y + 5, 6, 5);
        graphics.setColor(12946176);
        graphics.fillRect(x + 8, y + 4, 2, 2);
        graphics.fillRect(x + 6, y + 5, 4, 5);
    }

    /**
     * drawCellGridFull with item counts shown.
     */
    public static final void drawCellGrid(Graphics graphics, int x, int y, int columns, int rows, int cellWidth, int cellHeight, int gapX, int offsetX, int gapY, int offsetY, int filledCount, int highlightOffset, long[][] data) {
        drawCellGridFull(graphics, x, y, columns, rows, cellWidth, cellHeight, gapX, offsetX, gapY, offsetY, filledCount, highlightOffset, data, true);
    }

    /**
     * Draws a columns x rows grid of outlined cells, each at x + offsetX + (col + 1) * gapX + col
     * * cellWidth and likewise in y, so a gap comes before every cell. Cells numbered from 1 up to
     * filledCount are filled solid; data rows give an icon id at [1] and a count at [2]. Delete
     * marks and the focus outline are drawn after all cells so they sit on top.
     */
    public static final void drawCellGridFull(Graphics graphics, int x, int y, int columns, int rows, int cellWidth, int cellHeight, int gapX, int offsetX, int gapY, int offsetY, int filledCount, int highlightOffset, long[][] data, boolean showCount) {
        graphics.setColor(GameScreen.highlightColor);
        int highlightCol = -1;
        int highlightRow = -1;
        if (highlightOffset != -1) {
            // Example: 5 columns and highlightOffset 7 put the outline at column 2, row 1.
            highlightCol = highlightOffset % columns;
            highlightRow = highlightOffset / columns;
        }

        for(int rowIndex = 0; rowIndex < rows; ++rowIndex) {
            for(int colIndex = 0; colIndex < columns; ++colIndex) {
                int cellX = x + offsetX + (colIndex + 1) * gapX + colIndex * cellWidth;
                int cellY = y + offsetY + (rowIndex + 1) * gapY + rowIndex * cellHeight;
                graphics.drawRect(cellX, cellY, cellWidth, cellHeight);
                // cellIndex is 1-based, so data is read at cellIndex - 1 and filledCount counts
                // whole cells from the top-left.
                int cellIndex = rowIndex * columns + (colIndex + 1);
                if (cellIndex <= filledCount) {
                    graphics.fillRect(cellX + 2, cellY + 2, cellWidth - 3, cellHeight - 3);
                }

                if (data != null && cellIndex - 1 < data.length && data[cellIndex - 1] != null) {
                    // Missing data rows and counts of zero or less leave the cell without icon or
                    // number.
                    if (data[cellIndex - 1][2] > 0L) {
                        Image img = GameScreen.getItemIcon(data[cellIndex - 1][1]);
                        if (img != null) {
                            graphics.drawImage(img, cellX + cellWidth / 2, cellY + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }

                        if (showCount) {
                            drawSmallNumber(graphics, cellX + 3, cellY + 3, data[cellIndex - 1][2], 1, 0);
                        }
                    }
                }
            }
        }

        // In the warehouse delete-all mode, flags[i] == 1 marks cell i with a red border.
        if (ChatPanel.getInstance().isWarehouseMenu() && ChatPanel.getInstance().deleteAll) {
            graphics.setColor(GameScreen.borderColor);
            // Sub-state 0 covers two rows from the first visible row: positions shift up by
            // pageIndex rows and only flags on those rows are scanned. Sub-states above 1 scan
            // every flag with no paging; sub-state 1 draws no marks.
            if (GameScreen.subState == 0) {
                int pageIndex = ChatPanel.getInstance().getFirstVisibleRow();
                int endIndex = Math.min(ChatPanel.getInstance().flags.length, (pageIndex + 2) * columns);

                for(int idx = pageIndex * columns; idx < endIndex; ++idx) {
                    if (ChatPanel.getInstance().flags[idx] == 1) {
                        drawRedBorder(graphics, x + offsetX + gapX + (gapX + cellWidth) * (idx % columns), y + offsetY + gapY + (gapY + cellHeight) * (idx / columns - pageIndex), cellWidth + 1, cellHeight + 1);
                    }
                }
            } else if (GameScreen.subState > 1) {
                for(int idx = 0; idx < ChatPanel.getInstance().flags.length; ++idx) {
                    if (ChatPanel.getInstance().flags[idx] == 1) {
                        drawRedBorder(graphics, x + offsetX + gapX + (gapX + cellWidth) * (idx % columns), y + offsetY + gapY + (gapY + cellHeight) * (idx / columns), cellWidth + 1, cellHeight + 1);
                    }
                }
            }
        }

        // The focus outline, two nested textColor rectangles, is skipped while a ChatPanel modal
        // is active.
        if (highlightOffset != -1 && !ChatPanel.getInstance().isModalActive()) {
            int highlightX = x + offsetX + (highlightCol + 1) * gapX + highlightCol * cellWidth;
            int highlightY = y + offsetY + (highlightRow + 1) * gapY + highlightRow * cellHeight;
            graphics.setColor(GameScreen.textColor);
            graphics.drawRect(highlightX + 1, highlightY + 1, cellWidth - 2, cellHeight - 2);
            graphics.drawRect(highlightX, highlightY, cellWidth, cellHeight);
        }

    }

    /**
     * Two nested 1 px red outlines; since drawRect covers width - 1 plus one pixel, the outer one
     * fills exactly width x height.
     */
    public static final void drawRedBorder(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16711680);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * All tabs take the width of the first label plus 8 px and overlap by 1 px. The panel starts 4
     * px above the tabs' bottom, and a strip across the selected tab's foot is repainted so that
     * tab appears joined to the panel. tabs must hold at least one label.
     */
    public static final void drawTabs(Graphics graphics, String[] tabs, int x, int y, int panelWidth, int panelHeight, int mode, int selected) {
        int tabWidth = Game.smallFont.stringWidth(tabs[0]) + 8;
        int tabHeight = Game.fontHeight + 2;

        for(int i = 0; i < tabs.length; ++i) {
            boolean isSelected = false;
            if (i == selected) {
                isSelected = true;
            }

            int tabX = x + i * (tabWidth - 1);
            // When the sub-state equals mode, the selected tab is drawn unselected on every tenth
            // frame, giving a blink.
            if (GameScreen.subState == mode) {
                drawTab(graphics, tabX, y, tabWidth, tabHeight, tabs[i], GameScreen.frameTick % 10 == 0 ? false : isSelected);
            } else {
                drawTab(graphics, tabX, y, tabWidth, tabHeight, tabs[i], isSelected);
            }
        }

        int offset = 4;
        y += tabHeight - offset;
        // The height shrinks by the amount the panel moved down, keeping its bottom edge at the
        // original y + panelHeight.
        panelHeight -= tabHeight - offset;
        drawPanel(graphics, x, y, panelWidth, panelHeight);
        int highlightX = x + selected * (tabWidth - 1);
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(highlightX + 1, y, tabWidth - 2, 2);
        graphics.setColor(GameScreen.borderColor);
        graphics.fillRect(highlightX + 2, y, tabWidth - 4, offset - 2);
    }

    /**
     * The two rounded layers swap colours between states: selected puts borderColor outside and
     * textColor inside, unselected the reverse, both under a highlightColor outline. The 4 x 4
     * square fills the top-left corner that the rounded shapes leave open. The label is centred
     * across the width, 1 px below the top.
     */
    public static final void drawTab(Graphics graphics, int x, int y, int width, int height, String label, boolean selected) {
        graphics.setFont(Game.smallFont);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x, y, 4, 4);
        int arc = 6;
        if (selected) {
            graphics.setColor(GameScreen.borderColor);
            graphics.fillRoundRect(x, y, width, height, arc, arc);
            graphics.setColor(GameScreen.textColor);
            graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, arc, arc);
        } else {
            graphics.setColor(GameScreen.textColor);
            graphics.fillRoundRect(x, y, width, height, arc, arc);
            graphics.setColor(GameScreen.borderColor);
            graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, arc, arc);
        }

        graphics.setColor(GameScreen.highlightColor);
        graphics.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
        if (label != null) {
            graphics.drawString(label, x + (width - Game.smallFont.stringWidth(label)) / 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Frames a rectangle with four corner images anchored to its corners. Blocks and edge bars
     * run between them.
     * cornerImage must be loaded. Bars only appear when a side is longer than 2 * (12 +
     * cornerSize).
     */
    public static final void drawDecorativeFrame(Graphics graphics, int x, int y, int panelWidth, int panelHeight) {
        int cornerSize = cornerImage.getWidth();
        // edgeInset is a corner plus one 12 px frame block; the straight bars between blocks are
        // panelWidth - 2 * edgeInset long. Example: 16 px corners on a 200 px side give 200 - 56 =
        // 144 px bars.
        int edgeInset = 12 + cornerSize;
        graphics.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);
        // Each corner gets a horizontal block beside it and a vertical block next to it, 3 px in
        // from the outer edge.
        drawFrameBlock(graphics, x + cornerSize, y + 3, true);
        drawFrameBlock(graphics, x + 3, y + cornerSize, false);
        graphics.drawImage(cornerImage, x + panelWidth, y, Graphics.TOP | Graphics.RIGHT);
        drawFrameBlock(graphics, x + panelWidth - cornerSize - 12, y + 3, true);
        drawFrameBlock(graphics, x + panelWidth - cornerSize + 3, y + cornerSize, false);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x + cornerSize + 12, y + 5, panelWidth - edgeInset * 2, 5);
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(x + cornerSize + 11, y + 6, panelWidth - edgeInset * 2 + 2, 1);
        graphics.drawImage(cornerImage, x, y + panelHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawFrameBlock(graphics, x + cornerSize, y + panelHeight - cornerSize + 3, true);
        drawFrameBlock(graphics, x + 3, y + panelHeight - cornerSize - 12, false);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x + 5, y + cornerSize + 12, 5, panelHeight - edgeInset * 2);
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(x + 6, y + cornerSize + 12, 1, panelHeight - edgeInset * 2 + 2);
        graphics.drawImage(cornerImage, x + panelWidth, y + panelHeight, Graphics.BOTTOM | Graphics.RIGHT);
        drawFrameBlock(graphics, x + panelWidth - cornerSize - 12, y + panelHeight - cornerSize + 3, true);
        drawFrameBlock(graphics, x + panelWidth - cornerSize + 3, y + panelHeight - cornerSize - 12, false);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x + cornerSize + 12, y + panelHeight - cornerSize + 3, panelWidth - edgeInset * 2, 5);
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(x + cornerSize + 11, y + panelHeight - cornerSize + 6, panelWidth - edgeInset * 2 + 2, 1);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x + panelWidth - cornerSize + 3, y + cornerSize + 12, 5, panelHeight - edgeInset * 2);
        graphics.setColor(GameScreen.textColor);
        graphics.fillRect(x + panelWidth - cornerSize + 6, y + cornerSize + 12, 1, panelHeight - edgeInset * 2 + 2);
    }

    /**
     * Draws a 12 x 6 block, or 6 x 12 when horizontal is false: a highlightColor outline,
     * textColor strips inside it, and a small highlightColor slot, 8 x 2 or 2 x 8, in the middle.
     */
    public static final void drawFrameBlock(Graphics graphics, int x, int y, boolean horizontal) {
        int width = 12;
        int height = 6;
        int padding = 1;
        int smallPadding = 2;
        int innerWidth = 8;
        int innerHeight = 2;
        if (horizontal) {
            graphics.setColor(GameScreen.highlightColor);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(GameScreen.textColor);
            graphics.fillRect(x, y + padding, width, 1);
            graphics.fillRect(x, y + padding, 1, height - 2);
            graphics.fillRect(x + width - 2, y + padding, 1, height - 2);
            graphics.fillRect(x, y + height - 1, width, 1);
            graphics.setColor(GameScreen.highlightColor);
            graphics.drawRect(x + 1, y + smallPadding, innerWidth, innerHeight);
        } else {
            width = 6;
            height = 12;
            graphics.setColor(GameScreen.highlightColor);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(GameScreen.textColor);
            graphics.fillRect(x + padding, y + padding, 1, height - 2);
            graphics.fillRect(x + padding, y + padding, width - padding, padding);
            graphics.fillRect(x + padding, y + height - padding, width - padding, padding);
            graphics.fillRect(x + width - 1, y + padding, padding, height - 2);
            graphics.setColor(GameScreen.highlightColor);
            graphics.drawRect(x + smallPadding, y + smallPadding, innerHeight, innerWidth);
        }

    }

    /**
     * Clears the whole screen and centres the backdrop image on it. The fill colour is set only on
     * screens at least 320 px wide; narrower screens are filled with whatever colour the Graphics
     * already holds.
     */
    public static void drawBackdrop(Graphics graphics) {
        if (GameScreen.screenWidth >= 320) {
            graphics.setColor(1189028);
        }

        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (backgroundImage == null) {
            // Loaded on first use and kept in backgroundImage; a null result leaves the field
            // null, so the load runs again on the next call.
            backgroundImage = Game.loadImage(268457702);
        }

        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, GameScreen.screenWidth - backgroundImage.getWidth() >> 1, GameScreen.screenHeight - backgroundImage.getHeight() >> 1, 0);
        }

    }

    /**
     * Selected buttons put borderColor outside and textColor inside, unselected the reverse, both
     * with a highlightColor outline. A label ending in 更多 is drawn red, others in highlightColor.
     * The label is centred both ways: a 24 px label in a 60 px button starts 18 px in.
     */
    public static void drawButton(Graphics graphics, int x, int y, int width, int height, String label, boolean selected) {
        graphics.setFont(Game.smallFont);
        if (selected) {
            graphics.setColor(GameScreen.borderColor);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(GameScreen.textColor);
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        } else {
            graphics.setColor(GameScreen.textColor);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(GameScreen.borderColor);
            graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        }

        graphics.setColor(GameScreen.highlightColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        // Null and empty labels leave a blank button.
        if (label != null && label != "") {
            if (label.endsWith("更多")) {
                graphics.setColor(16711680);
            }

            graphics.drawString(label, x + (width - Game.smallFont.stringWidth(label) >> 1), y + 1 + (height - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws a bar rowHeight tall across the screen bottom. Labels sit 6 px from its top and
     * 6 px in from each side (text width + 12, centred). Nothing is drawn when both labels are
     * null.
     */
    public static final void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel) {
        if (leftLabel != null || rightLabel != null) {
            int left = 0;
            int barHeight = GameState.rowHeight;
            int padding = 6;
            graphics.setFont(Game.smallFont);
            int top = GameScreen.screenHeight - barHeight;
            drawButton(graphics, left, top, GameScreen.screenWidth, barHeight, null, false);
            top += padding;
            if (leftLabel != null && leftLabel != "") {
                int textWidth = Game.smallFont.stringWidth(leftLabel);
                int columnWidth = textWidth + 12;
                // Centring text in a column 12 px wider than itself gives 12 >> 1 = 6, so each
                // label sits 6 px from its edge of the bar.
                int paddingLeft = columnWidth - textWidth >> 1;
                graphics.drawString(leftLabel, left + paddingLeft, top, Graphics.TOP | Graphics.LEFT);
            }

            if (rightLabel != null && rightLabel != "") {
                int textWidth = Game.smallFont.stringWidth(rightLabel);
                int columnWidth = textWidth + 12;
                int paddingLeft = columnWidth - textWidth >> 1;
                graphics.drawString(rightLabel, GameScreen.screenWidth - columnWidth + paddingLeft, top, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Same layout as drawSoftKeys inside the given x and width. The height is always
     * rowHeight.
     */
    public static void drawSoftKeysAt(Graphics graphics, int x, int y, int width, String leftText, String rightText) {
        if (leftText != null || rightText != null) {
            int barHeight = GameState.rowHeight;
            int verticalPadding = 6;
            graphics.setFont(Game.smallFont);
            int textY = y;
            drawButton(graphics, x, textY, width, barHeight, null, false);
            textY = textY + verticalPadding;
            if (leftText != null && leftText != "") {
                int textWidth = Game.smallFont.stringWidth(leftText);
                int columnWidth = textWidth + 12;
                int textX = x + (columnWidth - textWidth >> 1);
                graphics.drawString(leftText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (rightText != null && rightText != "") {
                int textWidth = Game.smallFont.stringWidth(rightText);
                int columnWidth = textWidth + 12;
                // The right label's column is flush with x + width, so the text ends 6 px before
                // the bar's right edge.
                int textX = x + (width - columnWidth) + (columnWidth - textWidth >> 1);
                graphics.drawString(rightText, textX, textY, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Forwards only the labels; the bar goes to the screen bottom exactly as drawSoftKeys places
     * it, whatever x, y, width and height hold.
     */
    public static void drawSoftKeysDelegate(Graphics graphics, int x, int y, int width, int height, String leftText, String rightText) {
        drawSoftKeys(graphics, leftText, rightText);
    }

    /**
     * Draws the button with its centred label, then the icon 10 px from the left edge, vertically
     * centred; icon must not be null, since its height is read.
     */
    public static final void drawIconButton(Graphics graphics, int x, int y, int width, int height, String label, boolean selected, Image icon) {
        drawButton(graphics, x, y, width, height, label, selected);
        graphics.drawImage(icon, x + 10, y + (height - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stacks one button per item upward from the soft-key bar, the last item lowest. Each step is
     * fontHeight + 7 while buttons are fontHeight + 8 tall, so rows share a 1 px border. Width
     * comes from ChatPanel.labelWidth of the longest item's character count, not its pixel width.
     * items must be non-empty.
     */
    public static final void drawSlotMenu(Graphics graphics, String[] items, int selectedIndex) {
        int maxLength = items[0].length();

        for(int i = 1; i < items.length; ++i) {
            if (items[i].length() > maxLength) {
                maxLength = items[i].length();
            }
        }

        for(int i = 0; i < items.length; ++i) {
            drawButton(graphics, 0, GameScreen.screenHeight - GameState.rowHeight - (items.length - i) * (Game.fontHeight + 7), ChatPanel.getInstance().labelWidth(maxLength), Game.fontHeight + 8, items[i], i == selectedIndex);
        }
    }

    /**
     * Fills a highlightColor bar width - 1 px wide, centres the text in borderColor, then draws
     * bracket-like marks at both ends sized from height / 3. Example: height 15 gives 5 px end
     * ticks and a 5 px middle piece.
     */
    public static final void drawTitleBar(Graphics graphics, int x, int y, int width, int height, String text) {
        graphics.setFont(Game.smallFont);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x, y, width - 1, height);
        graphics.setColor(GameScreen.borderColor);
        graphics.drawString(text, x + (width - Game.smallFont.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
        int segmentWidth = 3;
        int tickWidth = height / 3;
        graphics.setColor(GameScreen.borderColor);
        graphics.drawRect(x, y, 2, tickWidth);
        graphics.drawRect(x + 2, y, 3, segmentWidth - 1);
        graphics.drawRect(x, y + tickWidth, 3, height - tickWidth * 2);
        graphics.drawRect(x, y + height - tickWidth, 2, tickWidth);
        graphics.drawRect(x + 2, y + height - segmentWidth + 1, 3, 2);
        int rightX = x + width - segmentWidth;
        graphics.drawRect(rightX, y, 2, tickWidth);
        graphics.drawRect(rightX - segmentWidth, y, segmentWidth, segmentWidth - 1);
        graphics.drawRect(rightX - 1, y + tickWidth, 3, height - tickWidth * 2);
        graphics.drawRect(rightX, y + height - tickWidth, 2, tickWidth);
        graphics.drawRect(rightX - segmentWidth, y + height - segmentWidth + 1, segmentWidth, 2);
    }

    /**
     * Every button takes the widest label plus 8 px; buttons overlap by 1 px and the grid is
     * centred with a decorative frame 10 px outside. rows is items.length / columns rounded down
     * and sets only the centring and frame size, while every item is still drawn. items must be
     * non-empty.
     */
    public static final void drawMenuList(Graphics graphics, String[] items, int columns, int selectedIndex) {
        int buttonWidth = Game.smallFont.stringWidth(items[0]) + 8;

        for(int i = 0; i < items.length; ++i) {
            int itemWidth = Game.smallFont.stringWidth(items[i]) + 8;
            if (itemWidth > buttonWidth) {
                buttonWidth = itemWidth;
            }
        }

        int buttonHeight = Game.fontHeight + 8;
        int rows = items.length / columns;
        int gridWidth = buttonWidth * columns - (columns - 1);
        int gridHeight = buttonHeight * rows - (rows - 1);
        int startX = GameScreen.screenWidth - gridWidth >> 1;
        int startY = GameScreen.screenHeight - gridHeight >> 1;
        int count = items.length;

        for(int i = 0; i < count; ++i) {
            boolean isSelected = false;
            int left = i % columns * (buttonWidth - 1) + startX;
            int top = i / columns * (buttonHeight - 1) + startY;
            if (selectedIndex == i) {
                isSelected = true;
            }

            drawButton(graphics, left, top, buttonWidth, buttonHeight, items[i], isSelected);
        }

        drawDecorativeFrame(graphics, startX - 10, startY - 10, gridWidth + 20, gridHeight + 20);
    }

    /**
     * value is split in decimal: the last two digits into seconds, the two before into minutes,
     * the rest into hours, so 12345 gives 1, 23 and 45. Parts are drawn right to left from x: icon
     * 6008, seconds, then icon 6007 and minutes, then icon 6006 and hours, each number one 7 px
     * column further left per extra digit. Zero or negative values draw icon 6008 and a single 0.
     */
    public static final void drawTimeValue(Graphics graphics, int x, int y, long value) {
        long hours = 0L;
        long minutes = 0L;
        long seconds = 0L;
        if (value > 0L) {
            hours = value / 10000L;
            minutes = value / 100L % 100L;
            seconds = value % 100L;
        }

        int top = y;
        int columnWidth = 7;
        if (hours == 0L && minutes == 0L && seconds == 0L) {
            Image img = GameScreen.getItemIcon(6008L);
            int imageX = x - (img.getWidth() + 1);
            graphics.drawImage(img, imageX, top, Graphics.TOP | Graphics.LEFT);
            // In the all-zero case the 0 sits one column left of the icon.
            drawLargeNumber(graphics, imageX - columnWidth, top + 1, seconds, 0, -1);
        } else {
            Image img = GameScreen.getItemIcon(6008L);
            int imageX = x - (img.getWidth() + 1);
            graphics.drawImage(img, imageX, top, Graphics.TOP | Graphics.LEFT);
            int numberX = imageX - columnWidth;
            if (seconds > 9L) {
                numberX -= columnWidth;
            }

            drawLargeNumber(graphics, numberX, top + 1, seconds, 0, -1);
            // Minutes are drawn whenever hours are non-zero, even when minutes are 0.
            if (minutes != 0L || hours != 0L) {
                Image unitImage = GameScreen.getItemIcon(6007L);
                int unitX = numberX - (unitImage.getWidth() + 1);
                graphics.drawImage(unitImage, unitX, top, Graphics.TOP | Graphics.LEFT);
                numberX = unitX - columnWidth;
                if (minutes > 9L) {
                    numberX -= columnWidth;
                }

                drawLargeNumber(graphics, numberX, top + 1, minutes, 0, -1);
            }

            if (hours != 0L) {
                Image unitImage = GameScreen.getItemIcon(6006L);
                int unitX = numberX - (unitImage.getWidth() + 1);
                graphics.drawImage(unitImage, unitX, top, Graphics.TOP | Graphics.LEFT);
                int hoursX = unitX - columnWidth;
                // Each digit past the first moves the hours one more column left, so 123 starts
                // two columns further out.
                for (long rest = hours; rest > 9L; rest /= 10L) {
                    hoursX -= columnWidth;
                }

                drawLargeNumber(graphics, hoursX, top + 1, hours, 0, -1);
            }
        }

    }

    /**
     * Draws the absolute value through ChatPanel.drawMoney, centred on a text line starting at y.
     */
    public static final void drawNumberBadge(Graphics graphics, int x, int y, long value) {
        if (value < 0L) {
            value *= -1L;
        }

        ChatPanel chatPanel = ChatPanel.getInstance();
        int centerY = y + (Game.fontHeight >> 1);
        chatPanel.drawMoney(value, x, centerY, 8);
    }

    /**
     * Draws a 21 x 13 portrait with an 8 px label strip below it, then two bars to its right.
     * Kind codes 0 and 3 draw the unit sprite, 1 and 2 draw fixed icons, and other values draw no
     * icon.
     */
    public static final void drawUnitBox(Graphics graphics, int x, int y, PathWalker walker, int barWidth) {
        if (walker != null) {
            int imageWidth = 21;
            int imageHeight = 13;
            int boxHeight = imageHeight + 8;
            graphics.setColor(GameScreen.highlightColor);
            graphics.fillRect(x, y, imageWidth, boxHeight);
            graphics.setColor(GameScreen.borderColor);
            graphics.drawRect(x + 1, y + 1, imageWidth - 3, imageHeight - 3);
            graphics.drawRect(x + 1, y + imageHeight - 2, imageWidth - 3, 8);
            switch(walker.getActorType()) {
                case 0:
                case 3:
                    drawIconSprite(graphics, x, y - 3, imageWidth, imageHeight, walker.getGender(), walker.getProfession());
                    break;
                case 1:
                    graphics.drawImage(GameState.cursorIcon, x + (imageWidth >> 1), y + 10, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(GameState.markerIcon, x + (imageWidth >> 1), y + 10, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
            }

            // Small digits take 4 px each with their gap, so the level is centred in the 21 px
            // portrait: level 12 gives x + (22 - 8) / 2 = x + 7, drawn in glyph row 1 just below
            // the image.
            drawNumberRows(graphics, x + (imageWidth + 1 - 4 * (walker.getLevel() + "").length() >> 1), y + imageHeight, walker.getLevel(), 3, 5, smallDigitImage, 1);
            graphics.setColor(GameScreen.highlightColor);
            int barX = x + imageWidth;
            graphics.fillRect(barX, y, barWidth - 2, imageHeight);
            graphics.setColor(GameScreen.borderColor);
            graphics.drawRect(barX - 2, y + 1, barWidth - 2, imageHeight - 3);
            graphics.setColor(16711680);
            // HP bar in red at y + 3 and MP bar in 255 (0x0000FF) at y + 7, each 3 px tall; the
            // walker scales its values to barWidth - 4.
            graphics.fillRect(barX, y + 3, walker.hpBarWidth(barWidth - 4), 3);
            graphics.setColor(255);
            graphics.fillRect(barX, y + 7, walker.mpBarWidth(barWidth - 4), 3);
            // Badges start on the row below the bars.
            walker.paintBadges(graphics, 0, barX, y + 14);
        }
    }

    /**
     * Resolves gender and profession to a kind and variant, then draws that kind's frame image at
     * the offset from frameOffsets, centred in the iconWidth x iconHeight box.
     */
    public static final void drawIconSprite(Graphics graphics, int x, int y, int iconWidth, int iconHeight, int gender, int profession) {
        int[] frameInfo = RoleSelectPacketHandler.resolveKindAndVariant(gender, profession);
        SpriteRenderer.drawFrameCentered(GameScreen.frameImages[frameInfo[0]], graphics, frameOffsets[frameInfo[0]][frameInfo[1]], GameScreen.frameRects[frameInfo[0]], x, y, iconWidth, iconHeight);
    }

    /**
     * Full-screen layout: a top bar rowHeight tall with a 24 px avatar tab, a detail panel
     * a third of the remaining height, and the key panel below it. Adjacent panels overlap by 1
     * px.
     */
    public static void drawSkillDetail(Graphics graphics, boolean inColor) {
        int screenWidth = GameScreen.screenWidth;
        int screenHeight = GameScreen.screenHeight;
        int left = 0;
        int top = 0;
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        int iconTabWidth = 24;
        int barHeight = GameState.rowHeight;
        drawPanel(graphics, left, top, iconTabWidth, barHeight);
        drawFrame(graphics, GameScreen.getItemIcon(GameScreen.avatarIconId), left + 3, top + (barHeight - 18) / 2, false, inColor);
        drawPanel(graphics, left + iconTabWidth - 1, top, screenWidth - iconTabWidth + 1, barHeight);
        graphics.setColor(GameScreen.highlightColor);
        // The level text ends 10 px from the right edge.
        graphics.drawString("等级 " + GameScreen.skillLevel, left + screenWidth - 10, top + 3, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(GameScreen.currentLabel, left + 33, top + 3, Graphics.TOP | Graphics.LEFT);
        // Example: screenHeight 320 and rowHeight 30 give 320 - 24 - 30 + 3 = 269 px, split into
        // an 89 px detail panel and a 180 px key panel.
        int availableHeight = screenHeight - iconTabWidth - barHeight + 3;
        int detailTop = top + (barHeight - 1);
        int detailPanelHeight = availableHeight / 3;
        drawPanel(graphics, left, detailTop, screenWidth, detailPanelHeight);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(left + 2, detailTop + 2, screenWidth - 4, detailPanelHeight - 4);
        drawWrappedText(graphics, GameScreen.welcomeText, left + 9, detailTop + 3, screenWidth - 18, 10, GameScreen.textColor);
        int keyPanelTop = detailTop + (detailPanelHeight - 1);
        int keyPanelHeight = availableHeight - detailPanelHeight;
        drawPanel(graphics, left, keyPanelTop, screenWidth, keyPanelHeight);
        // skillTextPanel is resized on every paint so its visible row count follows the key panel
        // height.
        GameScreen.skillTextPanel.setHeight(keyPanelHeight);
        GameScreen.skillTextPanel.setWidth(screenWidth);
        GameScreen.skillTextPanel.setVisibleRows(keyPanelHeight / GameState.rowHeight);
        GameScreen.skillTextPanel.paintTextSlot(graphics, 0, left, keyPanelTop);
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * Header, a three-line description panel, then detailTextPanel fills the rest down to the soft-key
     * bar.
     */
    public static final void drawNpcDialog(Graphics graphics) {
        int screenWidth = GameScreen.screenWidth;
        int screenHeight = GameScreen.screenHeight;
        int left = 0;
        int top = 0;
        int headerHeight = Game.fontHeight + GameScreen.padding;
        int iconTabWidth = 20;
        drawPanel(graphics, left, top, 20, headerHeight);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(left + 3, top + 3, iconTabWidth - 6, headerHeight - 6);
        graphics.drawImage(GameScreen.getItemIcon(GameScreen.detailIconId), left + iconTabWidth / 2, top + headerHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawPanel(graphics, left + iconTabWidth - 1, top, screenWidth - iconTabWidth + 1, headerHeight);
        graphics.drawString(GameScreen.itemTitle, left + 25, top + 3, Graphics.TOP | Graphics.LEFT);
        int detailTop = top + (headerHeight - 1);
        // Room for three lines of intro text plus padding.
        int detailHeight = Game.fontHeight * 3 + GameScreen.padding;
        drawPanel(graphics, left, detailTop, screenWidth, detailHeight);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(left + 2, detailTop + 2, screenWidth - 4, detailHeight - 4);
        drawWrappedText(graphics, GameScreen.npcIntro, left + ScrollList.padding, detailTop + 3, GameScreen.screenWidth - ScrollList.padding * 2 - ScrollList.barMargin, 10, GameScreen.textColor);
        int keyPanelTop = detailTop + (detailHeight - 1);
        // The text panel reaches down to overlap the soft-key bar by 1 px.
        int remainingHeight = screenHeight - keyPanelTop - GameState.rowHeight + 1;
        graphics.setColor(GameScreen.highlightColor);
        drawButtonWithText(graphics, 0, left, keyPanelTop, screenWidth, remainingHeight, true);
        drawSoftKeys(graphics, "确定", "返回");
    }

    /**
     * Shows an equipment view: a title, a panel with the item icon, two centred text lines and a
     * row of sockets, then detailTextPanel slot 0 above the soft keys. focusMode 0 puts focus on
     * the sockets; 1 or 2 puts it on the text panel, which is then drawn selected.
     */
    public static final void drawItemDetail(Graphics graphics) {
        // With no sockets there is nothing to focus in mode 0, so focus moves to the text panel.
        if (GameState.socketCount <= 0 && GameState.focusMode == 0) {
            GameState.focusMode = 1;
        }

        int screenWidth = GameScreen.screenWidth;
        int screenHeight = GameScreen.screenHeight;
        int left = 0;
        int top = 0;
        int iconSize = 16;
        GameScreen.getInstance().drawTitle(graphics, "装备查看");
        int panelTop = top + Game.fontHeight + 5;
        int panelHeight = Game.fontHeight * 3 + iconSize * 2 + GameScreen.padding;
        drawPanel(graphics, left, panelTop, screenWidth, panelHeight);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(left + 3, panelTop + 3, screenWidth - 6, panelHeight - 6);
        int iconBlockHeight = iconSize + 8;
        drawIconRegion(graphics, GameScreen.getItemIcon(GameScreen.detailIconId), left + (screenWidth - iconSize >> 1), panelTop + 10);
        int textTop = panelTop + iconBlockHeight + 3;
        int textLeft = left + 5;
        graphics.setColor(GameState.primaryColor);
        graphics.drawString(GameState.plainText, textLeft + (screenWidth >> 1), textTop, Graphics.TOP | Graphics.HCENTER);
        if (GameState.colorlessText == "") {
            GameState.colorlessText = "该装备不属于任何套装";
        }

        int setTextTop = textTop + Game.fontHeight;
        graphics.drawString(GameState.colorlessText, textLeft + (screenWidth >> 1), setTextTop, Graphics.TOP | Graphics.HCENTER);
        int slotY = setTextTop + Game.fontHeight;
        int slotSize = GameState.slotFrameWidth;
        // Sockets are centred with 6 px gaps: a 240 px screen with three 20 px sockets starts at
        // (240 - 72) / 2 = 84.
        int slotStartX = screenWidth - ((slotSize + 6) * GameState.socketCount - 6) >> 1;

        for(int i = 0; i < GameState.socketCount; ++i) {
            int slotX = slotStartX + (slotSize + 6) * i;
            // Open sockets use frame 8 of slotFrameImage; the rest use item icon 6038.
            if (i < GameState.openSocketCount) {
                drawRegionIcon(graphics, 8, slotX, slotY);
            } else {
                graphics.drawImage(GameScreen.getItemIcon(6038L), slotX, slotY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(GameScreen.borderColor);
            graphics.drawRect(slotX - 1, slotY - 1, slotSize + 1, slotSize + 1);
            if (i < GameState.gemCount) {
                // gems[i][1] must be a decimal id, or Integer.valueOf throws
                // NumberFormatException.
                graphics.drawImage(GameScreen.getItemIcon(Integer.valueOf(GameState.gems[i][1]).longValue()), slotX + (slotSize >> 1), slotY + (slotSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            // The focused socket's outline shows on every third frame, and only while focusMode is
            // 0.
            if (i == GameState.socketIndex && GameScreen.frameTick % 3 == 0 && GameState.focusMode == 0) {
                graphics.setColor(GameScreen.textColor);
                graphics.drawRect(slotX - 1, slotY - 1, slotSize + 1, slotSize + 1);
            }
        }

        int lowerTop = panelTop + (panelHeight - 1);
        drawButtonWithText(graphics, 0, left, lowerTop, screenWidth, screenHeight - lowerTop - GameState.rowHeight + 1, GameState.focusMode == 1 || GameState.focusMode == 2);
        // The left key reads 套装 instead of 确定 when the item has a suit and the text panel holds
        // focus.
        if (GameState.hasSuit && GameState.focusMode == 1) {
            drawSoftKeys(graphics, "套装", "返回");
        } else {
            drawSoftKeys(graphics, "确定", "返回");
        }

    }

    /**
     * Registers touch groups 116 and 801 when touch is on, then draws a bar of eight slot frames,
     * segmented text slot 1 below it, and detailTextPanel slot 2 filling down to the soft-key row.
     */
    public static final void drawEquipView(Graphics graphics) {
        if (GameScreen.touchEnabled) {
            TouchGroupManager.activate("116");
            TouchGroupManager.activate("801");
        }

        int screenWidth = GameScreen.screenWidth;
        int bottom = GameScreen.screenHeight - GameState.rowHeight;
        int left = 0;
        int top = 0;
        int iconSize = 16;
        int slotBarHeight = iconSize + 8 + GameScreen.padding;
        drawCard(graphics, left, top, screenWidth, slotBarHeight, false);
        int slotSize = GameState.slotFrameWidth;
        int startX = left + 12;
        int startY = top + (slotBarHeight - slotSize >> 1);

        for(int i = 0; i < 8; ++i) {
            // Frame i of slotFrameImage goes in slot i, spaced slotSize + 8 apart from 12 px in.
            drawRegionIcon(graphics, i, startX + (slotSize + 8) * i, startY);
        }

        int textPanelTop = top + slotBarHeight - 1;
        int textPanelHeight = Game.fontHeight * 2 + iconSize + GameScreen.padding;
        drawPanel(graphics, left, textPanelTop, screenWidth, textPanelHeight);
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(left + 3, textPanelTop + 3, screenWidth - 6, textPanelHeight - 6);
        drawSegmentedText(graphics, 1, left + 5, textPanelTop + 3, screenWidth - 10, Game.fontHeight - 1, GameScreen.textColor);
        int listTop = textPanelTop + (textPanelHeight - 1);
        drawPanelWithText(graphics, 2, left, listTop, screenWidth, bottom - listTop + 1);
    }

    /**
     * Draws an 18 x 18 outline around a 16 px box, fills 14 x 14 inside it, then draws the image
     * centred. A null source draws nothing.
     */
    public static final void drawIconRegion(Graphics graphics, Image source, int x, int y) {
        if (source != null) {
            int regionSize = 16;
            int centerX = x + (regionSize >> 1);
            int centerY = y + (regionSize >> 1);
            int boxHalf = regionSize >> 1;
            int boxSize = boxHalf << 1;
            graphics.setColor(GameScreen.textColor);
            graphics.drawRect(centerX - boxHalf - 1, centerY - boxHalf - 1, boxSize + 1, boxSize + 1);
            boxHalf -= 2;
            boxSize = boxHalf << 1;
            graphics.setColor(GameScreen.highlightColor);
            graphics.fillRect(centerX - boxHalf - 1, centerY - boxHalf - 1, boxSize + 2, boxSize + 2);
            graphics.drawImage(source, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Visible rows are height / rowHeight, rounded down.
     */
    public static final void drawPanelWithText(Graphics graphics, int slot, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
        if (GameScreen.detailTextPanel != null) {
            GameScreen.detailTextPanel.setHeight(height);
            GameScreen.detailTextPanel.setWidth(width);
            GameScreen.detailTextPanel.setVisibleRows(height / GameState.rowHeight);
            GameScreen.detailTextPanel.paintTextSlot(graphics, slot, x, y);
        }

    }

    /**
     * Like drawPanelWithText but the background is a button, so selected swaps its colours;
     * detailTextPanel is sized to the box before slot is painted.
     */
    public static final void drawButtonWithText(Graphics graphics, int slot, int x, int y, int width, int height, boolean selected) {
        drawButton(graphics, x, y, width, height, null, selected);
        if (GameScreen.detailTextPanel != null) {
            GameScreen.detailTextPanel.setHeight(height);
            GameScreen.detailTextPanel.setWidth(width);
            GameScreen.detailTextPanel.setVisibleRows(height / GameState.rowHeight);
            GameScreen.detailTextPanel.paintTextSlot(graphics, slot, x, y);
        }
    }

    /**
     * Kind code 0 reads GameScreen.player without a null check. Kind code 2 returns red when there
     * is no player. Camp 2 gets the same yellow as the player's own camp. Unknown kind codes
     * return 0.
     */
    public static final int colorOf(Walker walker) {
        switch(walker.getActorType()) {
            case 0:
                if (walker.getRace() == GameScreen.player.getRace()) {
                    return 3111167;
                }

                return 16711680;
            case 1:
                return 61347;
            case 2:
                if (GameScreen.player == null) {
                    return 16711680;
                }

                if (walker.getRace() != GameScreen.player.getRace()) {
                    if (walker.getRace() == 2) {
                        return 16776960;
                    }

                    return 16711680;
                }

                return 16776960;
            default:
                return 0;
        }
    }

    /**
     * Draws the text in shadowColor 1 px down and right first, then in mainColor on top.
     */
    public static final void drawShadowText(Graphics graphics, String text, int mainColor, int shadowColor, int x, int y, int anchor) {
        int offset = 1;
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + offset, y + offset, anchor);
        graphics.setColor(mainColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * With a current target, its name goes right-aligned at the top-right in colorOf's colour over
     * a black shadow, and its unit box 65 px from the right edge, below the text line, with 45 px
     * bars.
     */
    public static final void drawTopBar(Graphics graphics) {
        if (GameScreen.currentTarget != null) {
            drawShadowText(graphics, GameScreen.currentTarget.getName(), colorOf(GameScreen.currentTarget), 0, GameScreen.screenWidth - 1, 2, Graphics.TOP | Graphics.RIGHT);
            drawUnitBox(graphics, GameScreen.screenWidth - 65, Game.fontHeight + 4, GameScreen.currentTarget, 45);
        }

    }

    /**
     * Draws an 18 x 18 icon frame. With inColor true the image is drawn centred in colour.
     * Otherwise it goes through drawImageGray and appears grey.
     */
    public static final void drawFrame(Graphics graphics, Image image, int x, int y, boolean selected, boolean inColor) {
        int frameWidth = 18;
        int frameHeight = 18;
        graphics.setColor(GameScreen.highlightColor);
        graphics.drawRect(x + 1, y + 1, frameWidth - 3, frameHeight - 3);
        if (selected) {
            graphics.setColor(16777215);
            graphics.fillRect(x + 2, y + 2, frameWidth - 4, frameHeight - 4);
        }

        int margin = 2;
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(x + margin + 1, y + margin + 1, frameWidth - (margin + 1) * 2, frameHeight - (margin + 1) * 2);
        if (image != null) {
            if (inColor) {
                graphics.drawImage(image, x + frameWidth / 2, y + frameHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawImageGray(graphics, image, x + (frameWidth - image.getWidth()) / 2, y + (frameHeight - image.getHeight()) / 2);
            }
        }

        // The corner and edge pieces use highlightColor, the last colour set; drawImageGray does
        // not change it.
        int cornerSize = 2;
        graphics.fillRect(x, y, cornerSize, cornerSize);
        graphics.fillRect(x + cornerSize + 3, y, frameWidth - (cornerSize + 3) * 2, cornerSize);
        graphics.fillRect(x + frameWidth - cornerSize, y, cornerSize, cornerSize);
        graphics.fillRect(x, y + cornerSize + 3, cornerSize, frameHeight - (cornerSize + 3) * 2);
        graphics.fillRect(x + frameWidth - cornerSize, y + cornerSize + 3, cornerSize, frameHeight - (cornerSize + 3) * 2);
        graphics.fillRect(x, y + frameHeight - cornerSize, cornerSize, cornerSize);
        graphics.fillRect(x + cornerSize + 3, y + frameHeight - cornerSize, frameWidth - (cornerSize + 3) * 2, cornerSize);
        graphics.fillRect(x + frameWidth - cornerSize, y + frameHeight - cornerSize, cornerSize, cornerSize);
    }

    /**
     * Draws the first animation frame for this gender and profession, anchored at the horizontal
     * centre and at the bottom of a 34 px band centred vertically: height 60 puts the anchor at y
     * + 13 + 34 = y + 47.
     */
    public static final void drawSlot(Graphics graphics, int x, int y, int width, int height, int gender, int profession) {
        int centerX = x + (width >> 1);
        byte groundHeight = 34;
        int centerY = y + (height - groundHeight >> 1) + groundHeight;
        int[] kindAndVariant = RoleSelectPacketHandler.resolveKindAndVariant(gender, profession);
        int frameIndex = GameScreen.getInstance().getFrameValue(kindAndVariant[0], MapData.animFrameTable[kindAndVariant[0]][kindAndVariant[1]][0][0], 0);
        GameScreen.getInstance().drawFrame(graphics, kindAndVariant[0], frameIndex, centerX, centerY, false);
    }

    /**
     * Draws the walker inside drawFrameBorder at the same 34 px band anchor as drawSlot, using
     * animation frameIndex. isPlayerLike draws through the walker's part rectangles and keys;
     * otherwise the plain sprite frame is drawn.
     */
    public static final void drawUnitDetail(Graphics graphics, PathWalker walker, int index, int frameIndex, int left, int top, int width, int height, boolean isPlayerLike) {
        if (walker != null) {
            drawFrameBorder(graphics, left, top, width, height);
            int[] kindAndVariant = walker.getKindAndVariant();
            int baseFrame = GameScreen.getInstance().getFrameValue(kindAndVariant[0], MapData.animFrameTable[kindAndVariant[0]][kindAndVariant[1]][frameIndex][0], 0);
            if (!isPlayerLike) {
                GameScreen.getInstance().drawSpriteFrame(graphics, 0, kindAndVariant[0], kindAndVariant[1], frameIndex, 0, left + (width >> 1), top + (height - 34 >> 1) + 34, false);
            } else {
                GameScreen.getInstance().drawFrame(graphics, kindAndVariant[0], baseFrame, left + (width >> 1), top + (height - 34 >> 1) + 34, false, walker.partRects, walker.partKeys);
            }

        }
    }

    /**
     * filled paints the interior 4 px in with the highlight colour.
     */
    public static final void drawCard(Graphics graphics, int x, int y, int width, int height, boolean filled) {
        drawPanel(graphics, x, y, width, height);
        if (filled) {
            graphics.setColor(GameScreen.highlightColor);
            graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        }

    }

    /**
     * Draws nothing, not even the panel, when panelIcon is null. Corner pieces are turned by
     * Sprite transforms, each anchored to its corner.
     */
    public static final void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
        if (GameState.panelIcon != null) {
            drawPanel(graphics, x, y, width, height);
            int frameWidth = GameState.panelIcon.getWidth();
            int frameHeight = GameState.panelIcon.getHeight();
            graphics.drawRegion(GameState.panelIcon, 0, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(GameState.panelIcon, 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90, x + width - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
            graphics.drawRegion(GameState.panelIcon, 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270, x + 1, y + height - 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawRegion(GameState.panelIcon, 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180, x + width - 1, y + height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the player in a 66 x 45 box, then an info panel to its right overlapping by 1 px, with
     * the name in a title bar and, below it, the level followed by the profession name. Nothing is
     * drawn without a player.
     */
    public static final void drawPlayerPanel(Graphics graphics, int x, int y) {
        if (GameScreen.player != null) {
            int avatarSize = 66;
            int panelHeight = 45;
            drawUnitDetail(graphics, GameScreen.player, 0, 0, x, y, avatarSize, panelHeight, true);
            int infoX = x + (avatarSize - 1);
            int detailWidth = GameScreen.screenWidth - avatarSize + 1;
            drawPanel(graphics, infoX, y, detailWidth, panelHeight);
            String roleName = GameScreen.player.getName();
            int textX = infoX + 3;
            int textY = y + 2;
            drawTitleBar(graphics, textX, textY, detailWidth - 6, Game.fontHeight - 1, roleName);
            graphics.setColor(GameScreen.highlightColor);
            int levelY = textY + Game.fontHeight + 4;
            String levelText = GameScreen.player.getLevel() + "级 " + " " + PlayerDataPacketHandler.elementOrUnknown(RoleSelectPacketHandler.raceProfessions, GameScreen.player.getProfession());
            graphics.drawString(levelText, textX + (detailWidth - Game.smallFont.stringWidth(levelText)) / 2, levelY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Rounds up to a multiple of ten: 23 gives 30 and 30 stays 30. For negatives the remainder is
     * never positive, so -23 gives -20.
     */
    public static final int roundUpTen(int value) {
        int roundTo = 10;
        return (value / roundTo + (value % roundTo > 0 ? 1 : 0)) * roundTo;
    }

    /**
     * Draws the target's title, a portrait box a third of the screen wide and an info panel with
     * targetInfo, then returns the y of their bottom edge, also stored in lastBottomY. With no
     * target it draws nothing and returns 0. The body is four text lines tall, or three on a 320 x
     * 224 screen.
     */
    public static final int drawTargetPanel(Graphics graphics) {
        int headerHeight = Game.fontHeight + 6;
        int left = 0;
        int top = 0;
        if (GameScreen.currentTarget == null) {
            return 0;
        } else {
            GameScreen.getInstance().drawTitle(graphics, GameScreen.currentTarget.getName());
            int lineCount = 4;
            if (GameScreen.screenWidth == 320 && GameScreen.screenHeight == 224) {
                lineCount = 3;
            }

            int panelTop = top + (headerHeight - 1);
            int detailBodyHeight = Game.fontHeight * lineCount + GameScreen.padding;
            int avatarRegionWidth = GameScreen.screenWidth / 3;
            int[] kindAndVariant = GameScreen.currentTarget.getKindAndVariant();
            // Tile targets show their tile image centred in the box; other kinds draw the unit.
            if (kindAndVariant[0] == Walker.TILE_KIND) {
                drawFrameBorder(graphics, left, panelTop, avatarRegionWidth, detailBodyHeight);
                if (IsoTileMap.tileImages != null && IsoTileMap.tileImages[kindAndVariant[1]] != null) {
                    int tileWidth = IsoTileMap.tileImages[kindAndVariant[1]].getWidth();
                    int tileHeight = IsoTileMap.tileImages[kindAndVariant[1]].getHeight();
                    graphics.drawImage(IsoTileMap.tileImages[kindAndVariant[1]], left + (avatarRegionWidth - tileWidth) / 2, panelTop + (detailBodyHeight - tileHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                drawUnitDetail(graphics, GameScreen.currentTarget, 0, 0, left, panelTop, avatarRegionWidth, detailBodyHeight, false);
            }

            int infoLeft = left + (avatarRegionWidth - 1);
            drawPanel(graphics, infoLeft, panelTop, GameScreen.screenWidth - avatarRegionWidth + 1, detailBodyHeight);
            drawWrappedText(graphics, GameScreen.targetInfo, infoLeft + 3, panelTop + 3, GameScreen.screenWidth * 2 / 3 - GameScreen.padding, 0, GameScreen.highlightColor);
            int bottom = panelTop + detailBodyHeight;
            lastBottomY = bottom;
            return bottom;
        }
    }

    /**
     * Converts an entry index to a display row when entry expandedIndex is shown as expandedCount
     * rows. Example: expandedIndex 2 and expandedCount 3 turn entry 4 into row 6, while entries up
     * to 2 keep their index.
     */
    public static final int mapMenuIndex(int index) {
        int adjusted = index;
        // entries after the expanded one shift by its extra rows
        if (GameState.expandedIndex > -1 && index > GameState.expandedIndex) {
            adjusted = index + GameState.expandedCount - 1;
        }

        return adjusted;
    }

    /**
     * Draws entries one per fontHeight row, replacing the expanded entry with its sub-entries.
     * highlightIndex is in display rows; the matching row gets the cursor, and selectedRow, plus
     * expandedSelection for a sub-entry, are written back to GameState.
     */
    public static final void drawTextList(Graphics graphics, int x, int y, String[] entries, int highlightIndex) {
        int rowHeight = Game.fontHeight;

        for(int i = 0; i < entries.length; ++i) {
            int displayIndex = mapMenuIndex(i);
            String entry = entries[i];
            if (i == GameState.expandedIndex) {
                for(int subIndex = 0; subIndex < GameState.expandedCount; ++subIndex) {
                    // Sub-entry rows count from expandedIndex, which is also that entry's display
                    // row because only later entries are shifted.
                    if (subIndex + GameState.expandedIndex == highlightIndex) {
                        GameState.expandedSelection = subIndex;
                        GameState.selectedRow = i;
                        drawCursor(graphics, x, y);
                    }

                    graphics.drawString(GameState.expandedEntries[subIndex][0], x, y, Graphics.TOP | Graphics.LEFT);
                    y += rowHeight;
                }
            } else {
                if (displayIndex == highlightIndex) {
                    GameState.selectedRow = i;
                    drawCursor(graphics, x, y);
                }

                graphics.drawString(entry, x, y, Graphics.TOP | Graphics.LEFT);
                y += rowHeight;
            }
        }

    }

    /**
     * Draws items one per fontHeight row with a wobbling cursor left of the selected one; with
     * touch enabled each row is also registered with ChatPanel as a button carrying its index.
     */
    public static final void drawCardList(Graphics graphics, int x, int y, String[] items, int selectedIndex) {
        for(int i = 0; i < items.length; ++i) {
            int top = y + 0;
            int left = x - 16;
            if (i == selectedIndex) {
                int cursorX = left + GameScreen.frameTick % 3;
                graphics.fillTriangle(cursorX, top, cursorX, top + 12, cursorX + 6, top + 6);
            }

            graphics.drawString(items[i], x, y, Graphics.TOP | Graphics.LEFT);
            if (GameScreen.touchEnabled) {
                ChatPanel.getInstance().addButton(x, y, Game.smallFont.stringWidth(items[i]), Game.fontHeight, i, -6);
            }

            y += Game.fontHeight;
        }

    }

    /**
     * Draws the target panel, then a list panel from 1 px above its bottom down to the soft-key
     * row, with the text list starting 18 px in. Returns the panel top, which is -1 when there is
     * no target.
     */
    public static final int drawTargetTextList(Graphics graphics, String[] items, int selectedIndex) {
        int top = drawTargetPanel(graphics) - 1;
        int panelHeight = GameScreen.screenHeight - top - GameState.rowHeight + 1;
        drawPanel(graphics, 0, top, GameScreen.screenWidth, panelHeight);
        int listX = GameScreen.screenWidth / 6 - (Game.fontHeight >> 1);
        int listY = top + 18;
        drawTextList(graphics, listX, listY, items, selectedIndex);
        return top;
    }

    /**
     * Card-list form of drawTargetTextList with the same layout and return value.
     */
    public static final int drawTargetCardList(Graphics graphics, String[] items, int selectedIndex) {
        int top = drawTargetPanel(graphics) - 1;
        int panelHeight = GameScreen.screenHeight - top - GameState.rowHeight + 1;
        drawPanel(graphics, 0, top, GameScreen.screenWidth, panelHeight);
        int listX = GameScreen.screenWidth / 6 - (Game.fontHeight >> 1);
        int listY = top + 18;
        drawCardList(graphics, listX, listY, items, selectedIndex);
        return top;
    }

    /**
     * A 6 x 12 right-pointing triangle 16 px left of x, shifted 0-2 px by frameTick so it wobbles.
     */
    public static final void drawCursor(Graphics graphics, int x, int y) {
        int top = y + 0;
        int left = x - 16 + GameScreen.frameTick % 3;
        graphics.fillTriangle(left, top, left, top + 12, left + 6, top + 6);
    }

    /**
     * Draws the image with its top-left at (x, y). Every pixel passes through toGray.
     * A w * h int buffer is allocated on each call. processAlpha is false, so transparent pixels
     * are drawn opaque.
     */
    public static final void drawImageGray(Graphics graphics, Image image, int x, int y) {
        if (image != null && graphics != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int[] rgbData = new int[imageWidth * imageHeight];
            image.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            for(int pixelIndex = 0; pixelIndex < rgbData.length; ++pixelIndex) {
                rgbData[pixelIndex] = toGray(rgbData[pixelIndex]);
            }

            graphics.drawRGB(rgbData, 0, imageWidth, x, y, imageWidth, imageHeight, false);
        }
    }

    /**
     * Returns only fields that end in a comma; text after the last comma is not included. Example:
     * "a,b,c" gives {"a", "b"}, as does "a,b,"; a string with no comma gives an empty array. Empty
     * fields are kept, so ",x," gives {"", "x"}.
     */
    public static final String[] splitCsv(String csvText) {
        String remaining = csvText;
        Vector parts = new Vector();

        int separatorIndex;
        while((separatorIndex = remaining.indexOf(",")) >= 0) {
            parts.addElement(remaining.substring(0, separatorIndex));
            remaining = remaining.substring(separatorIndex + 1);
        }

        String[] result = new String[parts.size()];

        for(int partIndex = 0; partIndex < result.length; ++partIndex) {
            result[partIndex] = (String)parts.elementAt(partIndex);
        }

        return result;
    }

    /**
     * Draws total right-aligned 8 px from the screen's right edge, shifted by x, then to its left
     * a right arrow, current centred in a field three number characters wide, and a left arrow.
     * Both arrows are 4 px wide and 8 px tall, centred 6 px above the line's bottom.
     */
    public static final void drawNumberWithArrows(Graphics graphics, int x, int y, int current, int total) {
        graphics.setColor(GameScreen.highlightColor);
        int lineHeight = Game.fontHeight;
        int totalWidth = Game.smallFont.stringWidth(total + "");
        int textX = x + GameScreen.screenWidth - 8 - totalWidth;
        graphics.drawString(String.valueOf(total), textX, y + 4, Graphics.TOP | Graphics.LEFT);
        int valueWidth = Game.numberCharWidth * 3;
        textX -= 6;
        int arrowCenterY = y + lineHeight - 6;
        graphics.fillTriangle(textX, arrowCenterY, textX - 4, arrowCenterY - 4, textX - 4, arrowCenterY + 4);
        int valueLeft = textX - (valueWidth + 4);
        String currentText = String.valueOf(current);
        graphics.drawString(currentText, valueLeft + (valueWidth - Game.smallFont.stringWidth(currentText)) / 2, y + 4, Graphics.TOP | Graphics.LEFT);
        valueLeft -= 4;
        graphics.fillTriangle(valueLeft, arrowCenterY, valueLeft + 4, arrowCenterY - 4, valueLeft + 4, arrowCenterY + 4);
    }

    /**
     * Same layout as drawNumberWithArrows, with an extra pair of triangles in touch mode.
     */
    public static final void drawNumberWithSortArrows(Graphics graphics, int x, int y, int current, int total) {
        graphics.setColor(GameScreen.highlightColor);
        int lineHeight = Game.fontHeight;
        int totalWidth = Game.smallFont.stringWidth(total + "");
        int textX = x + GameScreen.screenWidth - 8 - totalWidth;
        graphics.drawString(String.valueOf(total), textX, y + 4, Graphics.TOP | Graphics.LEFT);
        int valueWidth = Game.numberCharWidth * 3;
        textX -= 6;
        int arrowCenterY = y + lineHeight - 6;
        graphics.fillTriangle(textX, arrowCenterY, textX - 4, arrowCenterY - 4, textX - 4, arrowCenterY + 4);
        int valueLeft = textX - (valueWidth + 4);
        String currentText = String.valueOf(current);
        graphics.drawString(currentText, valueLeft + (valueWidth - Game.smallFont.stringWidth(currentText)) / 2, y + 4, Graphics.TOP | Graphics.LEFT);
        valueLeft -= 4;
        graphics.fillTriangle(valueLeft, arrowCenterY, valueLeft + 4, arrowCenterY - 4, valueLeft + 4, arrowCenterY + 4);
        // While touchEnabled, up and down triangles are added left of the left arrow.
        if (GameScreen.touchEnabled) {
            valueLeft -= 18;
            arrowCenterY -= 4;
            graphics.fillTriangle(valueLeft + 4, arrowCenterY, valueLeft, arrowCenterY + 8, valueLeft + 8, arrowCenterY + 8);
            valueLeft -= 10;
            graphics.fillTriangle(valueLeft, arrowCenterY, valueLeft + 4, arrowCenterY + 7, valueLeft + 8, arrowCenterY);
        }

    }

    /**
     * Draws cell frame of the horizontal strip slotFrameImage, each cell slotFrameWidth x
     * slotFrameHeight; nothing is drawn before the strip is loaded.
     */
    public static final void drawRegionIcon(Graphics graphics, int frame, int x, int y) {
        if (GameState.slotFrameImage != null) {
            int iconWidth = GameState.slotFrameWidth;
            int iconHeight = GameState.slotFrameHeight;
            graphics.drawRegion(GameState.slotFrameImage, frame * iconWidth, 0, iconWidth, iconHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Linear equals search; needle must be non-null, while null entries in haystack simply do not
     * match.
     */
    public static final boolean containsString(String needle, String[] haystack) {
        for(int index = 0; index < haystack.length; ++index) {
            if (needle.equals(haystack[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes one trailing newline only; null passes through.
     */
    public static final String trimTrailingNewline(String text) {
        if (text != null && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    /**
     * While the player's state is 4 and the canvas is in one of the listed states, a 2 px red
     * frame around the screen is drawn on even frames, so it flashes.
     */
    public static final void flashBorderIfNeeded(Graphics graphics) {
        if (GameScreen.player != null && GameScreen.player.getState() == 4) {
            switch(GameScreen.canvasState) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 19:
                case 21:
                case 22:
                case 25:
                case 26:
                case 36:
                case 37:
                    if (GameScreen.frameTick % 2 == 0) {
                        graphics.setColor(16711680);
                        graphics.drawRect(0, 0, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
                        graphics.drawRect(1, 1, GameScreen.screenWidth - 3, GameScreen.screenHeight - 3);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A ticker: wrapped lines start just below the box and move up 1 px per call, clipped to the
     * box; once the last line has risen fully above the top, scrollOffset resets so the next call
     * starts again from below. The clip stays set afterwards.
     */
    public static final void drawScrollingLines(Graphics graphics, String text, int x, int y, int width, int height, int color, boolean scroll) {
        String[] lines = wrapText(text, width, Game.smallFont);
        int lineHeight = Game.fontHeight;
        int visibleLines = height / lineHeight;
        graphics.setClip(x, y, width, height - 0);
        graphics.setColor(color);
        graphics.setFont(Game.smallFont);

        for(int i = 0; i < lines.length; ++i) {
            int ty = y + height + i * lineHeight - scrollOffset;
            // Lines more than one line height above the top or below the bottom are skipped; the
            // clip trims the partial ones.
            if (ty >= y - lineHeight && ty <= y + height) {
                graphics.drawString(lines[i], x, ty, Graphics.TOP | Graphics.LEFT);
            }

            // Example: height 36, lineHeight 12 and two lines: the last line reaches y - 12 at
            // offset 60, the offset becomes -1 and the increment below makes it 0.
            if (scroll && i == lines.length - 1 && ty <= y - lineHeight) {
                scrollOffset = -1;
            }
        }

        ++scrollOffset;
    }
}
