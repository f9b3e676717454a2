/*
 * Keeps a vertical, paged list of text labels with one selected entry and draws it on a MIDP
 * Graphics in three layouts. setItems or setItemsFit stores the labels, row size and row count,
 * resets the selection and computes pageCount. onKey then moves selected one step or a whole page
 * at a time. Each draw method recomputes page from selected before painting, and when arrows are
 * shown they take the first and last rows, so a page holds visibleCount - 2 items. The draw
 * methods also write the first row's position back into startX and startY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PagedList {
   /**
    * Labels shown one per row; when null or empty every draw method paints nothing at all.
    */
   public String[] items;
   /**
    * Absolute index into items, not a row on screen; each draw derives page from it as selected /
    * (visibleCount - 2).
    */
   public int selected;
   /**
    * Top-left of the first row as placed by the latest draw; drawItems and drawItemsAt set startX
    * to 0, drawDetailedItems to its x argument.
    */
   public int startY;
   public int startX;
   /**
    * Rows are stacked itemHeight - 1 apart, so neighbouring row borders overlap by one pixel.
    */
   public int itemHeight;
   /**
    * Set only by setItems; drawItems uses it as the panel height and for centring, so after
    * setItemsFit alone it keeps its earlier value (0 at first).
    */
   public int areaHeight = 0;
   public int itemWidth;
   /**
    * Rows on screen including the two arrow rows; must exceed 2 because visibleCount - 2 is used
    * as a divisor.
    */
   public int visibleCount;
   /**
    * Zero-based page, rewritten from selected on every draw.
    */
   public int page;
   /**
    * Page count, the rounded-up quotient items.length / (visibleCount - 2), set by both setters.
    */
   public int pageCount;

   /**
    * Draws the list under a title with no icons and fixed soft key labels meaning OK and Back.
    */
   public void drawMessage(Graphics graphics, String title) {
      this.drawItems(graphics, title, null, "确定", "返回");
   }

   /**
    * Paints title, background panel and up to visibleCount rows at the left edge. If items fit in
    * visibleCount rows they are drawn straight from index 0 with no arrows; otherwise the first
    * and last rows carry arrows and the rows between show the current page, with rows past the
    * last item filled as blank placeholders.
    */
   public void drawItems(Graphics graphics, String title, byte[] icons, String leftKey, String rightKey) {
      if (this.items != null && this.items.length > 0) {
         int left = 0;
         int columns = 1;
         int titleHeight = Game.fontHeight + 6;
         int screenWidth = GameScreen.getInstance().screenWidth;
         int top = 0;
         GameScreen.getInstance().drawTitle(graphics, title);
         int y = top + (titleHeight - 1);
         GameUiPainter.drawPanel(graphics, left, y, screenWidth, this.areaHeight);
         // Drawn only when canvasState is 20, and before the rows, so rows paint on top of it.
         if (GameScreen.getInstance().canvasState == 20) {
            GameScreen.getInstance().drawOverlay(graphics);
         }

         // the first and last rows hold the page arrows
         int perPage = this.visibleCount - 2;
         // Example: visibleCount 8 gives perPage 6, so selected 13 falls on page 2.
         this.page = this.selected / perPage;
         int arrowSize = 12;
         int span = this.itemHeight - 1;
         int listHeight = this.visibleCount * span;
         if (this.items.length > this.visibleCount) {
            // In paged mode half the spare height goes above the rows: areaHeight 200 and
            // itemHeight 24 give pitch 23 and a list of 184, so y moves down 16 >> 1 = 8. When all
            // items fit no centring is applied.
            span = this.areaHeight - listHeight;
            y += span >> 1;
         }

         this.startY = y;
         this.startX = 0;

         // Stops early when there are fewer items than rows, so a short list draws only
         // items.length rows.
         for(int index = 0; index < this.visibleCount && index < this.items.length; ++index) {
            // With one column x is always left and rowY steps down by itemHeight - 1 per row.
            int x = left + index % columns * (this.itemWidth - 1);
            int rowY = y + index / columns * (this.itemHeight - 1);
            if (index == 0 && this.items.length > this.visibleCount) {
               byte arrowOffset = 8;
               int arrowX = left + this.itemWidth / 2;
               int arrowY = rowY + arrowOffset;
               graphics.setColor(GameScreen.highlightColor);
               // Two lines meeting at arrowX form an upward chevron 12 px each way; the filled
               // triangle inside is 3 px lower and 2 px narrower, and appears only when an earlier
               // page exists.
               graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, arrowY + arrowSize);
               graphics.drawLine(arrowX, arrowY, arrowX + arrowSize, arrowY + arrowSize);
               arrowY += 3;
               // arrowSize is not reset afterwards, so the bottom arrow starts from 10: its
               // outline is 10 and its fill 8, against 12 and 10 at the top.
               arrowSize -= 2;
               if (this.page > 0) {
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowSize, arrowY + arrowSize, arrowX + arrowSize, arrowY + arrowSize);
               }

               // Receives the page as 1-based, so page 2 of 3 pages is passed as 3 and 3.
               GameUiPainter.drawNumberWithArrows(graphics, x, rowY + 2, this.page + 1, this.pageCount);
            } else if (index == this.visibleCount - 1 && this.items.length > this.visibleCount) {
               byte arrowOffset = 9;
               int arrowX = left + this.itemWidth / 2;
               // The apex sits 9 px above the row bottom and the lines rise from it, so this
               // chevron points down; it is filled only when a later page exists.
               int arrowY = rowY + this.itemHeight - arrowOffset;
               graphics.setColor(GameScreen.highlightColor);
               graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, arrowY - arrowSize);
               graphics.drawLine(arrowX, arrowY, arrowX + arrowSize, arrowY - arrowSize);
               arrowY -= 3;
               arrowSize -= 2;
               if (this.page + 1 < this.pageCount) {
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowSize, arrowY - arrowSize, arrowX + arrowSize, arrowY - arrowSize);
               }
            } else {
               // Row 1 holds the page's first item: page 2 with perPage 6 maps row 1 to item 12
               // and row 6 to item 17.
               int itemIndex = this.page * perPage + (index - 1);
               // With no arrow rows, rows map to items one to one from index 0.
               if (this.visibleCount >= this.items.length) {
                  itemIndex = index;
               }

               // False only on a short last page in paged mode: with 15 items page 2 shows items
               // 12 to 14, and rows 4 to 6 become blanks.
               if (itemIndex < this.items.length) {
                  boolean isSelected = false;
                  if (this.selected == itemIndex) {
                     isSelected = true;
                  }

                  if (icons != null) {
                     // icons is indexed in step with items, so it needs at least as many entries;
                     // a value of 5 or more leaves the row undrawn.
                     byte icon = icons[itemIndex];
                     if (icon < 5) {
                        GameUiPainter.drawIconButton(graphics, x, rowY, this.itemWidth, this.itemHeight, this.items[itemIndex], isSelected, GameScreen.iconImages2[icon]);
                     }
                  } else {
                     GameUiPainter.drawButton(graphics, x, rowY, this.itemWidth, this.itemHeight, this.items[itemIndex], isSelected);
                  }
               } else {
                  // empty row below the last item
                  graphics.setColor(GameScreen.borderColor);
                  graphics.fillRect(x, rowY + 1, this.itemWidth, this.itemHeight);
                  graphics.setColor(GameScreen.highlightColor);
                  graphics.fillRect(x - 1, rowY, 2, this.itemHeight);
                  graphics.fillRect(x + this.itemWidth - 1, rowY, 1, this.itemHeight);
               }
            }
         }

         // Soft keys are drawn only when the list has items, since the whole body sits inside the
         // items check.
         GameUiPainter.drawSoftKeys(graphics, leftKey, rightKey);
      }

   }

   /**
    * Same row layout as drawItems, but placed at a caller-given top and centred in a caller-given
    * height rather than areaHeight, with no title, panel or overlay, and rows past the last item
    * left unpainted.
    */
   public void drawItemsAt(Graphics graphics, byte[] icons, int top, int height, String leftKey, String rightKey) {
      if (this.items != null && this.items.length > 0) {
         int left = 0;
         int columns = 1;
         int y = top;
         int perPage = this.visibleCount - 2;
         this.page = this.selected / perPage;
         int arrowSize = 12;
         int span = this.itemHeight - 1;
         int listHeight = this.visibleCount * span;
         if (this.items.length > this.visibleCount) {
            // height stands in for areaHeight: height 130 with visibleCount 6 and itemHeight 21
            // (pitch 20) shifts y by (130 - 120) >> 1 = 5.
            span = height - listHeight;
            y += span >> 1;
         }

         this.startY = y;
         this.startX = 0;

         for(int index = 0; index < this.visibleCount && index < this.items.length; ++index) {
            int x = left + index % columns * (this.itemWidth - 1);
            int rowY = y + index / columns * (this.itemHeight - 1);
            if (index == 0 && this.items.length > this.visibleCount) {
               byte arrowOffset = 8;
               int arrowX = left + this.itemWidth / 2;
               int arrowY = rowY + arrowOffset;
               graphics.setColor(GameScreen.highlightColor);
               graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, arrowY + arrowSize);
               graphics.drawLine(arrowX, arrowY, arrowX + arrowSize, arrowY + arrowSize);
               arrowY += 3;
               arrowSize -= 2;
               if (this.page > 0) {
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowSize, arrowY + arrowSize, arrowX + arrowSize, arrowY + arrowSize);
               }

               GameUiPainter.drawNumberWithArrows(graphics, x, rowY + 2, this.page + 1, this.pageCount);
            } else if (index == this.visibleCount - 1 && this.items.length > this.visibleCount) {
               byte arrowOffset = 9;
               int arrowX = left + this.itemWidth / 2;
               int arrowY = rowY + this.itemHeight - arrowOffset;
               graphics.setColor(GameScreen.highlightColor);
               graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, arrowY - arrowSize);
               graphics.drawLine(arrowX, arrowY, arrowX + arrowSize, arrowY - arrowSize);
               arrowY -= 3;
               arrowSize -= 2;
               if (this.page + 1 < this.pageCount) {
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowSize, arrowY - arrowSize, arrowX + arrowSize, arrowY - arrowSize);
               }
            } else {
               int itemIndex = this.page * perPage + (index - 1);
               if (this.visibleCount >= this.items.length) {
                  itemIndex = index;
               }

               // Unlike drawItems there is no else branch, so rows on a short last page past the
               // final item get no paint.
               if (itemIndex < this.items.length) {
                  boolean isSelected = false;
                  if (this.selected == itemIndex) {
                     isSelected = true;
                  }

                  if (icons != null) {
                     byte icon = icons[itemIndex];
                     if (icon < 5) {
                        GameUiPainter.drawIconButton(graphics, x, rowY, this.itemWidth, this.itemHeight, this.items[itemIndex], isSelected, GameScreen.iconImages2[icon]);
                     }
                  } else {
                     GameUiPainter.drawButton(graphics, x, rowY, this.itemWidth, this.itemHeight, this.items[itemIndex], isSelected);
                  }
               }
            }
         }

         GameUiPainter.drawSoftKeys(graphics, leftKey, rightKey);
      }

   }

   /**
    * Draws a paged list with a label on the left and a right-aligned value per row inside a panel
    * at x, y; arrow rows are always present, even when all items fit. icons and values are indexed
    * in step with items, so both must be non-null and at least as long.
    */
   public void drawDetailedItems(Graphics graphics, int x, int y, int width, int height, byte[] icons, String[] values) {
      if (this.items != null && this.items.length > 0) {
         int columns = 1;
         GameUiPainter.drawPanel(graphics, x, y, width, GameScreen.getInstance().screenHeight);
         // The second panel stops Game.fontHeight - 1 px short of the screen bottom, leaving a
         // strip at the foot.
         GameUiPainter.drawPanel(graphics, x, y, width, GameScreen.getInstance().screenHeight - y - Game.fontHeight + 1);
         graphics.setColor(GameScreen.textColor);
         graphics.setFont(Game.smallFont);
         int perPage = this.visibleCount - 2;
         this.page = this.selected / perPage;
         int arrowWidth = 6;
         int arrowHeight = 6;
         this.startY = y;
         this.startX = x;

         // Loops over every row whatever the item count; rows past the last item are skipped by
         // the check further down.
         for(int index = 0; index < this.visibleCount; ++index) {
            int rowX = x + index % columns * (this.itemWidth - 1);
            int rowY = y + index / columns * (this.itemHeight - 1);
            if (index == 0) {
               int arrowX = rowX + this.itemWidth / 2;
               // The 6 px chevron is centred in the row: itemHeight 24 puts its apex 9 px below
               // the row top.
               int arrowY = rowY + (this.itemHeight - arrowHeight) / 2;
               graphics.setColor(GameScreen.highlightColor);
               graphics.drawLine(arrowX, arrowY, arrowX - arrowWidth, arrowY + arrowHeight);
               graphics.drawLine(arrowX, arrowY, arrowX + arrowWidth, arrowY + arrowHeight);
               arrowY += 3;
               arrowWidth = 4;
               arrowHeight = 4;
               if (this.page > 0) {
                  // The fill's right corner reaches one pixel further than its left.
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowWidth, arrowY + arrowHeight, arrowX + arrowWidth + 1, arrowY + arrowHeight);
               }

               GameUiPainter.drawNumberWithArrows(graphics, rowX, rowY - 1, this.page + 1, this.pageCount);
            } else if (index == this.visibleCount - 1) {
               byte lineWidth = 6;
               byte lineHeight = 6;
               int arrowX = rowX + this.itemWidth / 2;
               // The apex sits half the spare height above the row bottom: itemHeight 24 gives 24
               // - 9 = 15 px below the row top.
               int arrowY = rowY + this.itemHeight - (this.itemHeight - lineHeight) / 2;
               // Only the bottom row gets an empty unselected button behind its arrow; the top row
               // has none.
               GameUiPainter.drawButton(graphics, rowX, rowY, this.itemWidth, this.itemHeight, null, false);
               graphics.setColor(GameScreen.highlightColor);
               graphics.drawLine(arrowX, arrowY, arrowX - lineWidth, arrowY - lineHeight);
               graphics.drawLine(arrowX, arrowY, arrowX + lineWidth, arrowY - lineHeight);
               arrowY -= 3;
               arrowWidth = 4;
               arrowHeight = 4;
               if (this.page + 1 < this.pageCount) {
                  graphics.fillTriangle(arrowX, arrowY, arrowX - arrowWidth, arrowY - arrowHeight, arrowX + arrowWidth, arrowY - arrowHeight);
               }
            } else {
               int itemIndex = this.page * perPage + (index - 1);
               // This gives row 1 item 0, the same as the paged formula on page 0.
               if (this.visibleCount - 2 >= this.items.length) {
                  itemIndex = index - 1;
               }

               if (itemIndex < this.items.length) {
                  boolean isSelected = false;
                  if (this.selected == itemIndex) {
                     isSelected = true;
                  }

                  byte icon = icons[itemIndex];
                  // Values 0 to 4 pick an icon image; any other value, including -1 and 101, gets
                  // text only.
                  if (icon < 5 && icon > -1) {
                     if (GameScreen.iconImages2[icon] == null) {
                        // A missing icon image ends the whole draw call, so later rows are not
                        // painted either.
                        return;
                     }

                     GameUiPainter.drawButton(graphics, rowX, rowY, this.itemWidth, this.itemHeight, "", isSelected);
                     // The icon sits 5 px from the left edge, centred vertically: a 16 px image in
                     // a 24 px row lands 4 px down.
                     graphics.drawImage(GameScreen.iconImages2[icon], rowX + 5, rowY + (this.itemHeight - GameScreen.iconImages2[icon].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                     // setColor takes 0xRRGGBB, so 255 is pure blue.
                     graphics.setColor(255);
                     // The +1 and half the spare height centre the text vertically, just right of
                     // the icon.
                     graphics.drawString(this.items[itemIndex], rowX + 20, rowY + 1 + (this.itemHeight - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                     int valueWidth = Game.smallFont.stringWidth(values[itemIndex]);
                     // The value is right-aligned 5 px inside the row: itemWidth 200 and a 30 px
                     // value start it at rowX + 165.
                     graphics.drawString(values[itemIndex], rowX + this.itemWidth - 5 - valueWidth, rowY + 1 + (this.itemHeight - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                  } else {
                     GameUiPainter.drawButton(graphics, rowX, rowY, this.itemWidth, this.itemHeight, "", isSelected);
                     // text color depends on the item's marker value
                     if (icon == -1) {
                        // -1 gives blue, 101 gives red (0xFF0000) and any other value gives black.
                        graphics.setColor(255);
                     } else if (icon == 101) {
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(0);
                     }

                     graphics.drawString(this.items[itemIndex], rowX + 20, rowY + 1 + (this.itemHeight - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                     int valueWidth = Game.smallFont.stringWidth(values[itemIndex]);
                     graphics.drawString(values[itemIndex], rowX + this.itemWidth - 5 - valueWidth, rowY + 1 + (this.itemHeight - Game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }

   }

   /**
    * Moves the selection for the four direction keys: UP and DOWN go one step through wrapIndex,
    * and LEFT and RIGHT jump to the first item of the neighbouring page. items must be set before
    * any key arrives.
    */
   public void onKey(int key) {
      if (key == Canvas.UP) {
         // The guards stop the selection from wrapping. UP does nothing at the first item, and
         // DOWN does nothing at the last.
         if (this.selected != 0) {
            this.selected = GameScreen.getInstance().wrapIndex(this.selected, 1, this.items.length, key);
         }
      } else if (key == Canvas.DOWN) {
         if (this.selected != this.items.length - 1) {
            this.selected = GameScreen.getInstance().wrapIndex(this.selected, 1, this.items.length, key);
         }
      } else if (key == Canvas.LEFT) {
         if (this.pageCount > 0) {
            int perPage = this.visibleCount - 2;
            int currentPage = this.selected / perPage;
            if (currentPage > 0) {
               // Example: perPage 6 and selected 13 is page 2, so LEFT selects 6; on page 0
               // nothing changes.
               this.selected = (currentPage - 1) * perPage;
            }
         }
      } else if (key == Canvas.RIGHT && this.pageCount > 1) {
         int perPage = this.visibleCount - 2;
         int currentPage = this.selected / perPage;
         // The guard keeps the target valid: (currentPage + 1) * perPage is at most (pageCount -
         // 1) * perPage, which is below items.length because pageCount rounds up.
         if (currentPage < this.pageCount - 1) {
            this.selected = (currentPage + 1) * perPage;
         }
      }

   }

   /**
    * Loads items with a caller-chosen row count and resets the selection to the first item;
    * areaHeight is left as it was.
    */
   public void setItemsFit(String[] items, int visibleCount, int itemWidth, int itemHeight) {
      this.selected = 0;
      this.items = items;
      this.visibleCount = visibleCount;
      this.itemHeight = itemHeight;
      this.itemWidth = itemWidth;
      int perPage = visibleCount - 2;
      // Rounded-up division: 15 items at visibleCount 8 give 15 / 6 = 2 plus 1 for the remainder,
      // so 3 pages; 12 items give exactly 2.
      this.pageCount = this.items.length / perPage + (this.items.length % perPage == 0 ? 0 : 1);
   }

   /**
    * Loads items and derives the row count from the screen height instead of taking it from the
    * caller; it also sets the areaHeight that drawItems uses.
    */
   public void setItems(String[] items, int itemWidth, int itemHeight) {
      this.selected = 0;
      this.items = items;
      // This is the height left below the title bar and listRowPitch. visibleCount truncates, so 200
      // px at 24 px rows gives 8 rows, 6 of them items.
      this.areaHeight = GameScreen.screenHeight - GameState.listRowPitch - (Game.fontHeight + 5) + 1;
      this.visibleCount = this.areaHeight / itemHeight;
      this.itemHeight = itemHeight;
      this.itemWidth = itemWidth;
      int perPage = this.visibleCount - 2;
      // Same rounded-up division as setItemsFit, with perPage taken from the derived row count.
      this.pageCount = this.items.length / perPage + (this.items.length % perPage == 0 ? 0 : 1);
   }

   /**
    * Returns the index into items, not the on-screen row.
    */
   public int getSelected() {
      return this.selected;
   }
}
