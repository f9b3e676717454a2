/*
 * Holds a paged list of text rows and six separately scrolled text slots, drawn with MIDP Graphics
 * and moved by Canvas UP and DOWN codes. Callers fill the list with setItems or setItemCount, move
 * it with scrollByKey or moveSelection, and draw it with paint, paintItems or paintWithExperience.
 * Each of these draws rows from topIndex up to visibleRows further on, and adds a scroll bar only
 * when itemCount exceeds visibleRows. Slots are sized with setSlotLineCount, moved with
 * scrollTextSlot and drawn by paintTextSlot through GameUiPainter.drawSegmentedText. Every bar
 * goes through drawScrollBar, whose static fields hold the last bar drawn by any instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of text rows with a top index and a selection, plus six independently scrolled text slots
 * that paintTextSlot and scrollTextSlot address by slot.
 */
public class ScrollList {
   private int width;
   private int height;
   /**
    * Rows per page for the list and for every text slot; the window topIndex + visibleRows limits
    * both scrolling and painting.
    */
   public int visibleRows;
   /**
    * First list index painted; the scroll methods keep it between 0 and itemCount - visibleRows
    * when the list is longer than a page, and at 0 otherwise.
    */
   public int topIndex;
   public int selectedIndex;
   /**
    * Per-slot first visible line, reset to 0 by setSlotLineCount and moved only by scrollTextSlot.
    */
   private int[] slotScrollOffsets;
   /**
    * Per-slot total line count; a slot with 0 lines cannot scroll and never draws a bar.
    */
   private int[] slotLineCounts;
   private String[] items;
   /**
    * Row count used for painting and scrolling; after setItemCount it can differ from
    * items.length, which getItemCount reports instead.
    */
   public int itemCount;
   /**
    * Static, so this left inset of row text is shared by every list.
    */
   public static int padding = 9;
   public static int barMargin = 6;
   /**
    * Written only by drawScrollBar; together these hold the geometry of the most recently drawn
    * bar.
    */
   public static int barX;
   public static int barY;
   public static int barHeight;
   public static int thumbY;
   public static int thumbHeight;

   public ScrollList() {
      this.width = 164;
      this.height = 96;
      this.visibleRows = 6;
      // Sized at six regardless of later setVisibleRows calls, so slot must stay in 0..5.
      this.slotScrollOffsets = new int[6];
      this.slotLineCounts = new int[6];
      this.itemCount = 0;
   }

   /**
    * Draws plain text rows with the page of rows centred vertically in the box, then the scroll
    * bar. Any exception inside ends painting silently, leaving the rows already drawn on screen.
    */
   public void paint(Graphics g, int x, int y) {
      try {
         if(this.items == null) {
            return;
         }

         g.setColor(GameScreen.highlightColor);
         g.setFont(Game.smallFont);
         int endIndex = this.topIndex + this.visibleRows;
         if(endIndex > this.itemCount) {
            endIndex = this.itemCount;
         }

         int contentX = x + padding;
         int rowGap = GameState.listRowPitch;
         int totalRowsHeight = rowGap * this.visibleRows;
         // Centres the font in its row pitch and the page of rows in the box height; shifts bind
         // looser than minus. With rowGap 16, fontHeight 12, height 96 and 6 rows this gives y + 2
         // + 0.
         int startY = y + (rowGap - Game.fontHeight >> 1) + (this.height - totalRowsHeight >> 1);

         for(int index = this.topIndex; index < endIndex; ++index) {
            int rowY = startY + (index - this.topIndex) * rowGap - 1;
            g.drawString(this.items[index], contentX, rowY, Graphics.TOP|Graphics.LEFT);
         }

         if(this.itemCount > this.visibleRows) {
            // Thumb length is the visible share of the track and its top the share above topIndex:
            // height 96 gives a track of 85, and with 17 items, 6 shown and topIndex 11 the thumb
            // is 30 long and starts 55 down, ending exactly at the track end.
            int trackLength = this.height - (barMargin << 1) + 1;
            int thumbHeight = (endIndex - this.topIndex) * trackLength / this.itemCount;
            int thumbTop = y + this.topIndex * trackLength / this.itemCount;
            drawScrollBar(g, x + this.width - barMargin, y + barMargin, trackLength, thumbHeight, thumbTop + barMargin);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Draws rows with an item icon and text, filling and underlining the row at activeIndex when
    * showActive is set. Rows are height / visibleRows apart with no block centring, and unlike
    * paint, exceptions are not caught here.
    */
   public void paintItems(Graphics g, int x, int y, int activeIndex, boolean showActive) {
      if(this.items != null) {
         g.setFont(Game.smallFont);
         int endIndex = this.topIndex + this.visibleRows;
         if(endIndex > this.itemCount) {
            endIndex = this.itemCount;
         }

         int contentX = x + padding;
         // The highlight spans the screen width minus the insets, not this list's own width.
         int contentWidth = GameScreen.screenWidth - padding * 2 - barMargin;
         int rowHeight = this.height / this.visibleRows;
         int baseY = y + (rowHeight - Game.fontHeight >> 1);

         for(int index = this.topIndex; index < endIndex; ++index) {
            int rowY = baseY + (index - this.topIndex) * rowHeight - 1;
            if(index == activeIndex && showActive) {
               g.setColor(GameScreen.highlightColor);
               g.fillRect(contentX, rowY, contentWidth, rowHeight);
               g.setColor(GameScreen.textColor);
               int underlineY = rowY + Game.fontHeight - 2;
               g.drawLine(contentX, underlineY, contentX + contentWidth, underlineY);
            } else {
               g.setColor(GameScreen.highlightColor);
            }

            // GameState.entryValues is indexed with the list index, so it needs an entry for every
            // painted row.
            Image gridImage = GameScreen.getItemIcon(GameState.entryValues[index]);
            g.drawImage(gridImage, contentX, rowY + 3, Graphics.TOP|Graphics.LEFT);
            // Text starts 20 pixels right of the icon's left edge.
            g.drawString(this.items[index], contentX + 20, rowY, Graphics.TOP|Graphics.LEFT);
         }

         if(this.itemCount > this.visibleRows) {
            // Here the thumb follows selectedIndex and has a fixed length of one item's share:
            // height 96 gives a bar of 90, and 10 items give a 9-pixel thumb placed 9 *
            // selectedIndex below y.
            int barHeight = this.height - 6;
            int thumbHeight = barHeight / this.itemCount;
            int thumbTop = y + this.selectedIndex * barHeight / this.itemCount;
            drawScrollBar(g, x + this.width - 6, baseY, barHeight, thumbHeight, thumbTop);
         }

      }
   }

   /**
    * Draws the segmented text for one slot, shifted up by its scroll offset and clipped to the
    * visible block.
    */
   public void paintTextSlot(Graphics g, int slot, int x, int y) {
      // endOffset is the exclusive last line shown, limited by the slot's line count; it only
      // sizes the thumb.
      int endOffset = this.slotScrollOffsets[slot] + this.visibleRows;
      if(endOffset > this.slotLineCounts[slot]) {
         endOffset = this.slotLineCounts[slot];
      }

      int contentX = x + padding;
      int rowHeight = GameState.listRowPitch;
      int contentWidth = this.width - padding * 2 - barMargin;
      int visibleRowsTotal = rowHeight * this.visibleRows;
      int baseY = y + (rowHeight - Game.fontHeight >> 1) + (this.height - visibleRowsTotal >> 1);
      // The clip hides lines scrolled above the block while the text origin moves up by offset
      // times rowHeight, so offset 2 with rowHeight 16 starts drawing 32 pixels above baseY.
      g.setClip(x, baseY, this.width, visibleRowsTotal);
      GameUiPainter.drawSegmentedText(g, slot, contentX, baseY - this.slotScrollOffsets[slot] * rowHeight, contentWidth, rowHeight, GameScreen.highlightColor);
      // The clip is reset to the full screen afterwards, not to whatever clip the caller had set.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.slotLineCounts[slot] > this.visibleRows) {
         int barHeight = this.height - (barMargin << 1) + 1;
         int thumbHeight = (endOffset - this.slotScrollOffsets[slot]) * barHeight / this.slotLineCounts[slot];
         int thumbTop = y + this.slotScrollOffsets[slot] * barHeight / this.slotLineCounts[slot];
         drawScrollBar(g, x + this.width - barMargin, y + barMargin, barHeight, thumbHeight, thumbTop + barMargin);
      }

   }

   // Draws the bar and its thumb, then remembers the drawn geometry in the static fields.
   public static void drawScrollBar(Graphics g, int x, int y, int height, int thumbHeight, int thumbY) {
      g.setColor(GameScreen.highlightColor);
      g.fillRect(x, y, 2, height);
      // The thumb is 4 wide and overhangs the 2-wide track by one pixel on each side; the
      // border-coloured inner fill leaves a one-pixel cap at each end, so a thumb shorter than 3
      // shows no inner fill.
      g.fillRect(x - 1, thumbY, 4, thumbHeight);
      g.setColor(GameScreen.borderColor);
      g.fillRect(x, thumbY + 1, 2, thumbHeight - 2);
      barX = x;
      barY = y;
      barHeight = height;
      ScrollList.thumbY = thumbY;
      ScrollList.thumbHeight = thumbHeight;
   }

   /**
    * Works like paint, but the last list row is replaced by a label and a bordered experience
    * gauge. Other rows here are drawn without paint's one-pixel lift, while the gauge row keeps
    * it.
    */
   public void paintWithExperience(Graphics g, int x, int y) {
      try {
         if(this.items != null) {
            g.setColor(GameScreen.highlightColor);
            g.setFont(Game.smallFont);
            int endIndex = this.topIndex + this.visibleRows;
            if(endIndex > this.itemCount) {
               endIndex = this.itemCount;
            }

            int contentX = x + padding;
            int rowGap = GameState.listRowPitch;
            int baseY = y + (rowGap - Game.fontHeight >> 1);
            int startY = baseY + (this.height - rowGap * this.visibleRows >> 1);

            for(int index = this.topIndex; index < endIndex; ++index) {
               // The last row shows the experience bar instead of its text.
               if(index == this.itemCount - 1) {
                  String expLabel = "\u7ecf\u9a8c\uff1a";
                  int labelWidth = Game.smallFont.stringWidth(expLabel);
                  int rowY = startY + (index - this.topIndex) * rowGap - 1;
                  g.drawString(expLabel, contentX, rowY, Graphics.TOP|Graphics.LEFT);
                  int barX = contentX + labelWidth;
                  int barY = rowY + 3;
                  int barWidth = 46;
                  int barHeight = 12;
                  g.setColor(GameScreen.highlightColor);
                  // The 46 by 12 gauge is an outer and an inner outline, a filled background, and
                  // then three 2-pixel stripes in fixed colours starting 3 pixels in.
                  g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                  g.setColor(GameScreen.textColor);
                  g.drawRect(barX + 1, barY + 1, barWidth - 3, barHeight - 3);
                  g.setColor(GameScreen.highlightColor);
                  g.fillRect(barX + 2, barY + 2, barWidth - 4, barHeight - 4);
                  // Scales currentExp against nextLevelExp into the 40-pixel inner width: currentExp 30 of 120
                  // gives 10 pixels.
                  int fillWidth = (int)(GameScreen.currentExp * (barWidth - 6) / GameScreen.nextLevelExp);
                  g.setColor(4642573);
                  g.fillRect(barX + 3, barY + 3, fillWidth, 2);
                  g.setColor(499456);
                  g.fillRect(barX + 3, barY + 5, fillWidth, 2);
                  g.setColor(27671);
                  g.fillRect(barX + 3, barY + 7, fillWidth, 2);
               } else {
                  g.setColor(GameScreen.highlightColor);
                  g.drawString(this.items[index], contentX, startY + (index - this.topIndex) * rowGap, Graphics.TOP|Graphics.LEFT);
               }
            }

            if(this.itemCount > this.visibleRows) {
               int barHeight = this.height - (barMargin << 1) + 1;
               int thumbHeight = (endIndex - this.topIndex) * barHeight / this.itemCount;
               int thumbTop = y + this.topIndex * barHeight / this.itemCount;
               drawScrollBar(g, x + this.width - barMargin, y + barMargin, barHeight, thumbHeight, thumbTop + barMargin);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * UP scrolls up and DOWN down; other codes and empty lists do nothing. The selection is
    * left untouched.
    */
   public void scrollByKey(int keyCode) {
      if(this.itemCount >= 1) {
         if(keyCode == Canvas.UP) {
            --this.topIndex;
            if(this.topIndex < 0) {
               this.topIndex = 0;
            }
         } else if(keyCode == Canvas.DOWN) {
            // DOWN stops once the page reaches the last row: 10 items with 6 rows allow topIndex
            // up to 4.
            if(this.topIndex + this.visibleRows < this.itemCount) {
               ++this.topIndex;
            }
         }

      }
   }

   /**
    * Moves selectedIndex one row for UP or DOWN, clamped to the list, and scrolls topIndex one row
    * when the selection leaves the page. Returns the new selection, or 0 for an empty list without
    * touching any field.
    */
   public int moveSelection(int keyCode) {
      if(this.itemCount < 1) {
         return 0;
      } else {
         if(keyCode == Canvas.UP) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            if(this.selectedIndex < this.topIndex) {
               --this.topIndex;
               if(this.topIndex < 0) {
                  this.topIndex = 0;
               }
            }
         } else if(keyCode == Canvas.DOWN) {
            ++this.selectedIndex;
            if(this.selectedIndex >= this.itemCount) {
               this.selectedIndex = this.itemCount - 1;
            }

            // With 6 rows and topIndex 0, moving from 5 to 6 scrolls topIndex to 1; the second
            // test keeps the page from passing the last row.
            if(this.selectedIndex >= this.visibleRows + this.topIndex && this.topIndex + this.visibleRows < this.itemCount) {
               ++this.topIndex;
            }
         }

         return this.selectedIndex;
      }
   }

   /**
    * Returns false on an empty slot or at either limit. Returns true otherwise, including for key
    * codes other than UP and DOWN.
    */
   public boolean scrollTextSlot(int slot, int keyCode) {
      if(this.slotLineCounts[slot] < 1) {
         return false;
      } else {
         if(keyCode == Canvas.UP) {
            // UP decrements first and restores 0 on underflow, so the top limit reports false.
            --this.slotScrollOffsets[slot];
            if(this.slotScrollOffsets[slot] < 0) {
               this.slotScrollOffsets[slot] = 0;
               return false;
            }
         } else if(keyCode == Canvas.DOWN) {
            // A slot of 10 lines with 6 rows scrolls to offset 4 at most.
            if(this.slotScrollOffsets[slot] + this.visibleRows >= this.slotLineCounts[slot]) {
               return false;
            }

            ++this.slotScrollOffsets[slot];
         }

         return true;
      }
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setVisibleRows(int visibleRows) {
      this.visibleRows = visibleRows;
   }

   /**
    * Resets both top and selection; items must be non-null, since its length becomes itemCount.
    */
   public void setItems(String[] items) {
      this.selectedIndex = 0;
      this.items = items;
      this.topIndex = 0;
      this.itemCount = items.length;
   }

   /**
    * Resets topIndex but keeps selectedIndex and items; the painting methods read items at every
    * index below this count.
    */
   public void setItemCount(int itemCount) {
      this.topIndex = 0;
      this.itemCount = itemCount;
   }

   /**
    * Also scrolls the slot back to its first line.
    */
   public void setSlotLineCount(int slot, int lineCount) {
      this.slotScrollOffsets[slot] = 0;
      this.slotLineCounts[slot] = lineCount;
   }

   /**
    * Reports items.length rather than itemCount, and 0 before any setItems.
    */
   public int getItemCount() {
      return this.items == null?0:this.items.length;
   }

   public String[] getItems() {
      return this.items;
   }
}
