/*
 * Shows an array of strings one page at a time, where offset is the index of the first visible
 * item and pageSize rows make a page. paint draws the rows as plain text. paintSelected draws them
 * through GameUiPainter.drawColorSpanText after setting spanCursor to the character count of all
 * earlier pages, taken from the lengths that setItems caches. The first paintSelected after
 * setItems jumps to the page holding the character offset GameUiPainter.spanStart(0). setPageSize
 * must be called before painting a non-empty list, because pageSize starts at 0 and the page count
 * divides by it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedTextList {
    private Font font;
    private int width;
    private int height;
    private String[] items;
    private int[] itemLengths;
    private int offset;
    private int pageSize;
    private boolean needsRefresh;

    public PagedTextList() {
        font = Game.smallFont;
        needsRefresh = true;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        if (this.pageSize < 1) {
            this.pageSize = 1;
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(16771779);
        g.fillRect(x + 4, y + Game.fontHeight + 2, width - 8, height - 6 - Game.fontHeight);
        if (items == null) {
            return;
        }

        g.setFont(Game.smallFont);
        g.setColor(2562304);
        // Page count rounds up: 7 items with pageSize 3 give 2 full pages plus 1, so 3 pages.
        int totalPages = items.length / pageSize;
        if (items.length % pageSize != 0) {
            totalPages++;
        }

        int currentPage = offset / pageSize;
        GameUiPainter.drawNumberWithArrows(g, x, y, currentPage + 1, totalPages);
        int textX = x + 9;
        int itemHeight = GameState.listRowPitch;
        // Centers pageSize rows in the area below the title row, with each text line centered in
        // its row. With itemHeight 20, fontHeight 14, height 100, pageSize 3 and y 0, startY is 3
        // + 14 + 13 = 30.
        int startY = y + (itemHeight - Game.fontHeight >> 1) + Game.fontHeight + (height - Game.fontHeight - itemHeight * pageSize >> 1);
        int endIndex = offset + pageSize;
        if (endIndex > items.length) {
            endIndex = items.length;
        }

        for (int i = offset; i < endIndex; i++) {
            g.drawString(items[i], textX, startY + (i - offset) * itemHeight - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintSelected(Graphics g, int x, int y, int spanIndex, boolean isSelected) {
        if (needsRefresh && items != null) {
            int startOffset = GameUiPainter.spanStart(0);
            pageOfOffset(startOffset);
            needsRefresh = false;
        }

        g.setColor(16771779);
        g.fillRect(x + 4, y + Game.fontHeight + 2, width - 8, height - 6 - Game.fontHeight);
        if (items == null) {
            return;
        }

        g.setFont(Game.smallFont);
        g.setColor(2562304);
        int totalPages = items.length / pageSize;
        if (items.length % pageSize != 0) {
            totalPages++;
        }

        int currentPage = offset / pageSize;
        GameUiPainter.drawNumberWithArrows(g, x, y, currentPage + 1, totalPages);
        int textX = x + 9;
        int itemHeight = GameState.listRowPitch;
        int startY = y + (itemHeight - Game.fontHeight >> 1) + Game.fontHeight + (height - Game.fontHeight - itemHeight * pageSize >> 1);
        int endIndex = offset + pageSize;
        if (endIndex > items.length) {
            endIndex = items.length;
        }

        int currentPagePosition = lengthBeforePage(currentPage);
        // spanCursor starts at the character count before this page, so spans index into the whole
        // text rather than only the visible rows.
        GameUiPainter.spanCursor = currentPagePosition;

        for (int i = offset; i < endIndex; i++) {
            GameUiPainter.drawColorSpanText(g, items[i], textX, startY + (i - offset) * itemHeight - 1, width - 8, height, GameScreen.highlightColor, isSelected, spanIndex);
        }
    }

    public void setItems(String[] items) {
        this.items = items;
        offset = 0;
        // items must be non-null.
        itemLengths = new int[this.items.length];

        for (int i = 0; i < this.items.length; i++) {
            itemLengths[i] = this.items[i].length();
        }

        needsRefresh = true;
    }

    public void scrollByKey(int direction) {
        if (items == null) {
            return;
        }

        if (direction == Canvas.LEFT) {
            offset -= pageSize;
            if (offset < 0) {
                offset = 0;
            }
        } else if (direction == Canvas.RIGHT) {
            offset += pageSize;
            // Past the end, offset snaps to the start of the last partial page, and an offset
            // equal to the length steps back one page. With 7 items and pageSize 3, offset 6 plus
            // 3 gives 9, then 7 - 1 = 6. With 6 items, offset 3 plus 3 gives 6, then 3.
            if (offset > items.length) {
                offset = items.length - items.length % pageSize;
            }
            if (offset == items.length) {
                offset -= pageSize;
            }
            // With no items the step back leaves the first page.
            if (offset < 0) {
                offset = 0;
            }
        }
    }

    // Total character count of the items on the pages before the given page
    public int lengthBeforePage(int page) {
        int length = 0;
        int endPage = page * pageSize;

        // Stops at the item count, so pages past the end add nothing to the length.
        for (int i = 0; i < endPage && i < items.length; i++) {
            length += itemLengths[i];
        }

        return length;
    }

    /**
     * Returns the page before the first page boundary past the character offset, and switches to
     * that page. The end of the last page, full or partial, is a boundary too. Returns -1 and
     * leaves the page unchanged if no boundary matches. With widths 4, 5, 6 and pageSize 1, offset
     * 7 gives page 1.
     */
    public int pageOfOffset(int offset) {
        int totalPages = items.length / pageSize;
        if (items.length % pageSize != 0) {
            totalPages++;
        }

        for (int i = 1; i <= totalPages; i++) {
            if (offset < lengthBeforePage(i)) {
                int page = i - 1;
                setPage(page);
                return page;
            }
        }

        return -1;
    }

    public void setPage(int page) {
        if (page < 0) {
            return;
        }

        // Same clamping as a RIGHT key press, so a page past the end shows the last page; a
        // negative page was already ignored.
        offset = pageSize * page;
        if (offset > items.length) {
            offset = items.length - items.length % pageSize;
        }
        if (offset == items.length) {
            offset -= pageSize;
        }
        if (offset < 0) {
            offset = 0;
        }
    }
}
