/*
 * Loads an isometric tile map from two byte arrays, decodes only the tile images that the map and
 * an extra id list use, and draws the ground into an off-screen image that wraps around in both
 * directions as the view scrolls. The constructor must run its steps in order: readMap,
 * readTileInfo, loadImages, buildBigTileList, then drawTiles. After that, scroll repaints only the
 * one-tile strip that comes into view, and paint copies the wrapped buffer to the screen in four
 * parts. Tiles larger than one cell are left out of the strip repaints and drawn again each frame,
 * interleaved by depth with actors from a queue that update rebuilds after scrolling toward the
 * player. tileInfo, tileImages and imageCount are static and shared by every instance, and
 * findPath runs an A* search over the same grid, using tileInfo column 4 to decide which cells can
 * be entered.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only one map is reachable through getInstance: each constructor call replaces the static
 * instance with itself.
 */
public class IsoTileMap {
   /**
    * Size in pixels of the off-screen buffer: the view rounded up to whole tiles plus spareTiles
    * extra tiles. clipWidth and clipHeight copy these values.
    */
   private int bufferWidth;
   private int bufferHeight;
   /**
    * World pixel x of the tile column held at the buffer's wrap seam. scroll moves it by tileWidth
    * whenever scrollX leaves the range firstCol to firstCol plus spareTiles tiles, and the strip
    * drawers turn it into a buffer x with modulo clipWidth.
    */
   private int firstCol;
   /**
    * The vertical counterpart of firstCol, stepping by tileHeight and wrapped with clipHeight.
    */
   private int firstRow;
   /**
    * These spare tile columns, and as many spare rows, let the view scroll two tiles before a new
    * strip is drawn.
    */
   private int spareTiles = 2;
   /**
    * Off-screen image holding the ground tiles. drawTiles and the strip drawers write it through
    * bufferGraphics, and paint reads it.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Buffer size in whole tiles, copied into cols and rows, which set how many cells a strip
    * covers.
    */
   private int visibleCols;
   private int visibleRows;
   /**
    * Tile properties indexed by tile id, the low 11 bits of a cell. Columns 2 and 3 are the x and
    * y anchor subtracted from a tile's iso point. Column 4 is 1 for tiles that can be walked on
    * and must be 0 for a tile to count as a big tile. Columns 0 and 1 are copied into
    * bigTileEntries. Being static, the table survives across maps and is read only while it is
    * null.
    */
   public static short[][] tileInfo;
   /**
    * Map size in cells, set by readMap; every bounds check on a row or column uses these two
    * values.
    */
   public int mapRows;
   public int mapCols;
   /**
    * Cell size in pixels. readMap sets tileHeight to 10 whatever the data says, and the code
    * divides by both values, so neither may be zero.
    */
   public int tileWidth;
   public int tileHeight;
   /**
    * One short per cell in row-major order. Bits 0 to 10 hold the tile id, where 0 is an empty
    * cell, and bits 12 to 15 hold the flip mode.
    */
   private short[][] tiles;
   /**
    * One {row, column, tile id} triple per oversized tile, in row-major scan order. The flip mode
    * is not stored and is read again from tiles whenever the tile is drawn.
    */
   private int[][] bigTiles;
   /**
    * Each row is {0, index into bigTiles, row, column, tileInfo column 0 and 1, swapped for flip
    * mode 1}.
    */
   private int[][] bigTileEntries;
   /**
    * The bigTileEntries rows whose image overlaps the screen. collectVisibleBigTiles rebuilds them
    * on every refresh, and paint walks them in that order.
    */
   private int[][] visibleBigTiles;
   /**
    * Decoded tile images indexed by tile id. Slot 0 and ids the map does not use stay null.
    * drawTiles and drawTileRegion test tile > 0 and tile < imageCount before touching an image.
    */
   public static Image[] tileImages;
   /**
    * Row count of tileInfo and length of tileImages; tile ids at or above it are skipped when
    * drawing.
    */
   private static int imageCount;
   /**
    * Screen area the map is shown in. drawClippedBuffer never copies a buffer part wider or taller
    * than this.
    */
   public int viewWidth;
   public int viewHeight;
   /**
    * Pixels moved by the next scrollDirection call. scrollToPlayer sets it separately for each
    * axis just before that axis scrolls.
    */
   public int scrollStep = 8;
   private static IsoTileMap instance;
   /**
    * Current scroll in world pixels. Every projection subtracts it from a cell's iso point, so
    * buffer and screen positions move opposite to it.
    */
   private int scrollX;
   private int scrollY;
   /**
    * Buffer size used as the modulus for wrapping, set equal to bufferWidth and bufferHeight.
    */
   public int clipWidth;
   public int clipHeight;
   /**
    * Cells per strip: a horizontal strip draws cols cells and a vertical one draws rows cells.
    */
   private int cols;
   private int rows;
   /**
    * Sum of map rows and columns times half the tile size. A 20 by 20 map of 32 by 10 tiles gives
    * 640 and 200.
    */
   public int originX;
   public int originY;
   private final int spareLimit = 70;
   /**
    * Offset between screen and world coordinates used by toScreen and toWorld. x starts at originX
    * / 2 and y at 0.
    */
   private int worldOffsetX;
   private int worldOffsetY;
   /**
    * This table is indexed by the same flip mode as transforms and must stay aligned with it. The
    * values are Sprite transforms for Graphics.drawRegion.
    */
   public static final int[] regionFlips = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   /**
    * DirectGraphics manipulations indexed by flip mode, used when big tiles are drawn with
    * DirectGraphics. The entries are none, horizontal flip, vertical flip, and 180, the
    * DirectGraphics value for a half turn. A flip mode above 3 would index past the end of the
    * array.
    */
   public static final int[] transforms = new int[]{0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, 180};
   /**
    * Fill colour for buffer areas with no tile. It is painted before each full redraw and before
    * each strip.
    */
   public static int bgColor = 7994857;
   /**
    * Tile id that the buffer drawers skip even when its image fits in a cell.
    */
   public final short blankTile = 398;
   /**
    * drawArrows draws only index 0.
    */
   public static Image[] arrowImages;
   /**
    * Eight one-byte rows that map 0 to 7 onto 0 to 3 in pairs, so index 5 gives 2.
    */
   public static byte[][] pairTable = new byte[][]{{(byte)0}, {(byte)0}, {(byte)1}, {(byte)1}, {(byte)2}, {(byte)2}, {(byte)3}, {(byte)3}};
   /**
    * Backdrop image for portal labels. drawArrows and drawLabels read its size, so it must be
    * loaded whenever GameScreen.portalGroups is non-null.
    */
   public static Image labelBackground;
   /**
    * Each row is {drawn flag, actor type, id, row, column}, sorted by row + column.
    */
   private long[][] renderQueue;
   /**
    * drawVerticalStrip sets these for each cell it hands to drawTileRegion. They are true on the
    * first and last cell of each of the strip's two runs, and drawTileRegion reads them to choose
    * which neighbour parts to draw.
    */
   public boolean firstInLine = false;
   public boolean lastInLine = false;
   /**
    * The same run markers, set by drawHorizontalStrip.
    */
   public boolean firstInCol = false;
   public boolean lastInCol = false;

   /**
    * The steps run in a required order. tiles must exist before loadImages marks the images it
    * needs, and buildBigTileList reads image sizes, so it must come after loadImages. drawTiles
    * needs the buffer and bigTiles.
    */
   public IsoTileMap(byte[] mapData, byte[] tileData, int viewWidth, int viewHeight) {
      // This is registered first, so getInstance returns this map from here on.
      instance = this;
      this.readMap(mapData);
      // tileInfo is static, so a later map reuses the table read by the first one, and its own
      // tileData is never parsed.
      if (tileInfo == null) {
         this.readTileInfo(tileData);
      }

      // loadImages needs tiles and imageCount from the two reads above.
      this.loadImages();
      Game.debugMode = false;
      Game.resourceCache = null;
      Game.cachedResourceId = -1;
      // This needs decoded images, because it compares each image's size to the cell size.
      this.buildBigTileList();
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;

      int size;
      // This rounds viewWidth up to a whole number of tiles. tileWidth must be positive or the
      // loop never ends. With viewWidth 176 and tileWidth 32, size becomes 192 and bufferWidth
      // 256.
      for(size = 0; size < this.viewWidth; size += this.tileWidth) {
      }

      this.bufferWidth = size + this.spareTiles * this.tileWidth;

      // Height is rounded up the same way, with as many extra rows. viewHeight 208 with tileHeight
      // 10 gives 210 and bufferHeight 230.
      for(size = 0; size < this.viewHeight; size += this.tileHeight) {
      }

      this.bufferHeight = size + this.spareTiles * this.tileHeight;
      // The buffer is sized from the rounded-up view. With the numbers above it is 256 by 230
      // pixels, or 8 by 23 tiles.
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.visibleCols = this.bufferWidth / this.tileWidth;
      this.visibleRows = this.bufferHeight / this.tileHeight;
      this.originX = (this.mapCols + this.mapRows) * (this.tileWidth / 2);
      this.originY = (this.mapCols + this.mapRows) * (this.tileHeight / 2);
      // The buffer size becomes the wrap modulus used by paint, scroll and the strip drawers.
      this.clipWidth = this.bufferWidth;
      this.clipHeight = this.bufferHeight;
      // Scroll starts at 0, matching firstCol and firstRow, so the first full draw places the wrap
      // seam at buffer position 0.
      this.scrollX = 0;
      this.scrollY = 0;
      this.cols = this.visibleCols;
      this.rows = this.visibleRows;
      // toScreen adds this offset and toWorld subtracts it.
      this.worldOffsetX = this.originX / 2;
      this.worldOffsetY = 0;
      // This fills the whole buffer once. After that only strips are repainted, as scroll crosses
      // tile edges.
      this.drawTiles();
   }

   /**
    * Reads a UTF string and a byte that are skipped, then four big-endian ints (rows, columns,
    * tile width, tile height), then rows times columns shorts. Returns true when everything was
    * read. On any exception it logs the message with the prefix km1 and returns false, keeping
    * whatever fields were already set.
    */
   private final boolean readMap(byte[] data) {
      boolean ok = false;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         // header fields are skipped
         in.readUTF();
         in.readByte();
         this.mapRows = in.readInt();
         this.mapCols = in.readInt();
         this.tileWidth = in.readInt();
         this.tileHeight = in.readInt();
         // The tile height from the data is overwritten with 10; the literal offsets in
         // drawTileRegion match only this height.
         this.tileHeight = 10;
         // Data that ends early throws EOFException inside the loop, and the catch turns it into a
         // false result.
         this.tiles = new short[this.mapRows][this.mapCols];

         for(int row = 0; row < this.mapRows; ++row) {
            for(int col = 0; col < this.mapCols; ++col) {
               this.tiles[row][col] = in.readShort();
            }
         }

         in.close();
         ok = true;
         return ok;
      } catch (Exception e) {
         GameUiPainter.addLog("km1:" + e.toString());
         return ok;
      }
   }

   /**
    * Reads two ints, the row count kept in imageCount and the column count, then rows times
    * columns ints, each narrowed to short, into tileInfo. On failure it logs with the prefix km2.
    * imageCount and the array may already be set by then, with unread entries left at 0.
    */
   private final void readTileInfo(byte[] data) {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         imageCount = in.readInt();
         int columns = in.readInt();
         tileInfo = new short[imageCount][columns];

         for(int row = 0; row < imageCount; ++row) {
            for(int col = 0; col < columns; ++col) {
               tileInfo[row][col] = (short)in.readInt();
            }
         }

         in.close();
      } catch (Exception e) {
         GameUiPainter.addLog("km2:" + e.toString());
      }

   }

   /**
    * Decodes only the needed tile images, in two passes. First every id used by the map or listed
    * in MapData.extraTiles gets a placeholder image. Then a packed resource is read, each marked
    * id gets its decoded PNG, and unmarked ids are set back to null.
    */
   public final void loadImages() {
      tileImages = null;
      tileImages = new Image[imageCount];
      short[] extraIds = null;
      // MapData.extraTiles holds Integer ids beyond the map's own. They are copied out and the
      // list is set to null, so each list serves a single load.
      if (MapData.extraTiles != null) {
         int extraCount = MapData.extraTiles.size();
         extraIds = new short[extraCount];

         for(int index = 0; index < extraCount; ++index) {
            extraIds[index] = ((Integer)MapData.extraTiles.elementAt(index)).shortValue();
         }
      }

      MapData.extraTiles = null;
      // Tile id 0 marks an empty cell and never gets an image.
      tileImages[0] = null;

      // mark the images that are actually needed, only those get decoded below
      int i;
      int j;
      for(i = 0; i < this.tiles.length; ++i) {
         for(j = 0; j < this.tiles[0].length; ++j) {
            int tile = tileIndex(this.tiles[i][j]);
            // The placeholder only marks the id as needed. Any non-null image would do, since the
            // decode pass replaces it.
            if (tile > 0 && tile < imageCount && tileImages[tile] == null) {
               tileImages[tile] = GameUiPainter.cornerImage;
            }
         }
      }

      if (extraIds != null) {
         for(i = 0; i < extraIds.length; ++i) {
            short extraId = extraIds[i];
            if (extraId > 0 && extraId < imageCount && tileImages[extraId] == null) {
               tileImages[extraId] = GameUiPainter.cornerImage;
            }
         }
      }

      try {
         // The pack is an int count followed by one record per id from 1 upward, each an int
         // length and that many PNG bytes. Every record is read even when it is not needed, which
         // keeps the stream positioned at the next record.
         byte[] data = Game.loadBytes(805336121);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         j = in.readInt();

         for(int id = 1; id < j; ++id) {
            int length = in.readInt();
            byte[] png = new byte[length];
            in.read(png);
            // Marked ids at or above the pack's count keep the placeholder. If the pack counts
            // more ids than imageCount, this lookup throws, the catch prints the trace, and the
            // rest of the pack is not read.
            if (tileImages[id] != null) {
               tileImages[id] = Image.createImage(png, 0, length);
            } else {
               tileImages[id] = null;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Finds every cell whose tile image is wider or taller than a cell and whose tileInfo column 4
    * is 0, and records it in bigTiles and bigTileEntries in row-major order. tileInfo is looked up
    * before the tile > 0 test, so every cell's id, including 0, must have a row in tileInfo.
    */
   public final void buildBigTileList() {
      Vector found = new Vector();

      for(int row = 0; row < this.tiles.length; ++row) {
         for(int col = 0; col < this.tiles[0].length; ++col) {
            int tile = tileIndex(this.tiles[row][col]);
            if (tileInfo[this.tiles[row][col] & 2047][4] == 0 && tile > 0 && (tileImages[tile].getWidth() > this.tileWidth || tileImages[tile].getHeight() > this.tileHeight)) {
               int[] cell = new int[]{row, col, tile};
               found.addElement(cell);
            }
         }
      }

      // The Vector is copied into an array, keeping the scan order.
      int count = found.size();
      this.bigTiles = null;
      this.bigTiles = new int[count][];

      for(int i = 0; i < count; ++i) {
         int[] cell = (int[])found.elementAt(i);
         this.bigTiles[i] = cell;
      }

      this.bigTileEntries = null;
      this.bigTileEntries = new int[count][6];

      for(int i = 0; i < this.bigTiles.length; ++i) {
         int row = this.bigTiles[i][0];
         int col = this.bigTiles[i][1];
         int[] entry = new int[6];
         // Column 0 is the drawn flag, and paint draws an entry only while it is 0.
         entry[0] = 0;
         entry[1] = i;
         entry[2] = row;
         entry[3] = col;
         tileIndex(this.bigTiles[i][2]);
         if (tileFlip(this.tiles[row][col]) == 1) {
            entry[4] = tileInfo[this.bigTiles[i][2] & 2047][1];
            entry[5] = tileInfo[this.bigTiles[i][2] & 2047][0];
         } else {
            entry[4] = tileInfo[this.bigTiles[i][2] & 2047][0];
            entry[5] = tileInfo[this.bigTiles[i][2] & 2047][1];
         }

         this.bigTileEntries[i] = entry;
      }

      this.sortBigTiles(this.bigTileEntries, 0, this.bigTileEntries.length - 1);
   }

   /**
    * Redraws the whole buffer. It clears it, draws every tile that fits in a cell at its iso
    * point, then draws every big tile on top. A cell's iso point is x = (row - col) * halfWidth +
    * halfWidth - scrollX and y = (row + col) * halfHeight + tileHeight - scrollY. With 32 by 10
    * tiles and no scroll, row 3 column 1 gives x 48 and y 30. Subtracting the anchor in tileInfo
    * columns 2 and 3 gives the image's top-left corner.
    */
   public final void drawTiles() {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.bufferGraphics);
      this.bufferGraphics.setColor(bgColor);
      this.bufferGraphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
      int halfWidth = this.tileWidth / 2;
      int halfHeight = this.tileHeight / 2;

      // Every cell of the map is visited, not only those in view. The bounds test below drops
      // cells more than a tile outside the buffer.
      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            int tile = tileIndex(this.tiles[row][col]);
            // Only images that fit in one cell and are not blankTile go in this pass; oversized
            // images are drawn by the loop below.
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               int x = (row - col) * halfWidth + halfWidth - this.scrollX;
               int y = (row + col) * halfHeight + this.tileHeight - this.scrollY;
               if (x >= -this.tileWidth && y >= -this.tileHeight && x <= this.clipWidth + this.tileWidth && y <= this.clipHeight + this.tileHeight) {
                  int left = x - tileInfo[this.tiles[row][col] & 2047][2];
                  int top = y - tileInfo[this.tiles[row][col] & 2047][3];
                  this.bufferGraphics.drawImage(tileImages[tile], left, top, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

      for(int i = 0; i < this.bigTiles.length; ++i) {
         int row = this.bigTiles[i][0];
         int col = this.bigTiles[i][1];
         int tile = tileIndex(this.bigTiles[i][2]);
         int flip = tileFlip(this.tiles[row][col]);
         int x = (row - col) * halfWidth + halfWidth - this.scrollX;
         int y = (row + col) * halfHeight + this.tileHeight - this.scrollY;
         int width = tileImages[tile].getWidth();
         int height = tileImages[tile].getHeight();
         int left;
         int top;
         // For a horizontally flipped image the anchor is mirrored. With a 64-pixel-wide image and
         // anchor x 20, left is x - 44 instead of x - 20.
         if (flip == 1) {
            left = x - (width - tileInfo[this.bigTiles[i][2] & 2047][2]);
            top = y - tileInfo[this.bigTiles[i][2] & 2047][3];
         } else {
            left = x - tileInfo[this.bigTiles[i][2] & 2047][2];
            top = y - tileInfo[this.bigTiles[i][2] & 2047][3];
         }

         // Big tiles are tested by their whole rectangle, so one whose anchor lies off the buffer
         // but whose image reaches into it is still drawn.
         if (left + width >= -this.tileWidth && top + height >= -this.tileHeight && left <= this.clipWidth + this.tileWidth && top <= this.clipHeight + this.tileHeight) {
            directGraphics.drawImage(tileImages[tile], left, top, Graphics.TOP | Graphics.LEFT, transforms[flip]);
         }
      }

   }

   /**
    * Draws one frame at screen point x, y. The order is the wrapped buffer, portal arrows, points,
    * big tiles interleaved with actors by depth, the remaining actors, and portal labels on top.
    * It relies on refresh having filled visibleBigTiles and renderQueue for the current scroll.
    */
   public final void paint(Graphics graphics, int x, int y) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // These are the buffer's wrap offsets. Java's % can be negative, so it is folded back into
      // range below. With clipWidth 256, a scrollX of -40 gives wrapX = 216 and restWidth = 40, and
      // a scrollX of 300 gives wrapX = 44 and restWidth = 212.
      int wrapX = this.scrollX % this.clipWidth;
      int wrapY = this.scrollY % this.clipHeight;
      int restWidth = this.clipWidth - wrapX;
      int restHeight = this.clipHeight - wrapY;
      if (wrapX < 0) {
         wrapX = this.clipWidth + wrapX;
         restWidth = this.clipWidth - wrapX;
      }

      if (wrapY < 0) {
         wrapY = this.clipHeight + wrapY;
         restHeight = this.clipHeight - wrapY;
      }

      // the buffer wraps around, so it is drawn in four parts
      this.drawClippedBuffer(graphics, wrapX, wrapY, restWidth, restHeight, x, y);
      // With clipWidth 256 and wrapX 216, the first part copies buffer x 216 to 255 to screen x,
      // and this part copies buffer x 0 to 215 to x + 40. When wrapX is 0 this part has width 0
      // and drawClippedBuffer skips it.
      this.drawClippedBuffer(graphics, 0, wrapY, wrapX, restHeight, x + restWidth, y);
      this.drawClippedBuffer(graphics, wrapX, 0, restWidth, wrapY, x, y + restHeight);
      this.drawClippedBuffer(graphics, 0, 0, wrapX, wrapY, x + restWidth, y + restHeight);
      // Arrows and points go over the ground but under the big tiles and actors drawn next.
      this.drawArrows(graphics);
      GameState.drawPoints(graphics);
      int halfWidth = this.tileWidth / 2;
      int halfHeight = this.tileHeight / 2;

      try {
         // Any exception in this block is swallowed, which drops the remaining big tiles for this
         // frame. The actor loop after the block still runs.
         if (this.visibleBigTiles != null) {
            int count = this.visibleBigTiles.length;

            for(int i = 0; i < count; ++i) {
               // collectVisibleBigTiles builds every entry with 0 here.
               if (this.visibleBigTiles[i][0] == 0) {
                  int index = this.visibleBigTiles[i][1];
                  int row = this.bigTiles[index][0];
                  int col = this.bigTiles[index][1];
                  int tile = tileIndex(this.bigTiles[index][2]);
                  int flip = tileFlip(this.tiles[row][col]);
                  int screenX = (row - col) * halfWidth + halfWidth - this.scrollX;
                  int screenY = (row + col) * halfHeight + this.tileHeight - this.scrollY;
                  int width = tileImages[tile].getWidth();
                  int height = tileImages[tile].getHeight();
                  int left;
                  int top;
                  if (flip == 1) {
                     left = screenX - (width - tileInfo[this.bigTiles[index][2] & 2047][2]);
                     top = screenY - tileInfo[this.bigTiles[index][2] & 2047][3];
                  } else {
                     left = screenX - tileInfo[this.bigTiles[index][2] & 2047][2];
                     top = screenY - tileInfo[this.bigTiles[index][2] & 2047][3];
                  }

                  // actors standing in front of this tile are drawn before it
                  long actorRow;
                  if (this.renderQueue != null) {
                     for(int q = 0; q < this.renderQueue.length; ++q) {
                        if (this.renderQueue[q][0] == 0L) {
                           actorRow = this.renderQueue[q][3];
                           long actorCol = this.renderQueue[q][4];
                           // The test is that both the actor's row and its column are at most the
                           // tile's. An actor at row 2 column 3 is drawn before a big tile at row
                           // 5 column 4, but not before one at row 5 column 2. Setting the flag to
                           // 1 keeps the actor from being drawn a second time this frame.
                           if (actorRow <= (long)row && actorCol <= (long)col) {
                              this.renderQueue[q][0] = 1L;
                              if (this.renderQueue[q][1] == 3L) {
                                 GameScreen.player.paint(graphics);
                              } else {
                                 GameScreen.getInstance().drawActor(graphics, this.renderQueue[q][1], this.renderQueue[q][2]);
                              }
                           }
                        }
                     }
                  }

                  // The big tile is drawn after those actors, so it covers them where they
                  // overlap.
                  directGraphics.drawImage(tileImages[tile], left, top, Graphics.TOP | Graphics.LEFT, transforms[flip]);
               }
            }
         }
      } catch (Exception e) {
      }

      // Actors not drawn before any big tile are drawn here in queue order. Every flag is then
      // cleared, so the next paint starts with all actors undrawn.
      if (this.renderQueue != null) {
         int count = this.renderQueue.length;

         for(int q = 0; q < count; ++q) {
            if (this.renderQueue[q][0] == 0L) {
               this.renderQueue[q][0] = 1L;
               if (this.renderQueue[q][1] == 3L) {
                  GameScreen.player.paint(graphics);
               } else {
                  GameScreen.getInstance().drawActor(graphics, this.renderQueue[q][1], this.renderQueue[q][2]);
               }
            }

            this.renderQueue[q][0] = 0L;
         }
      }

      // Labels come last so they sit above everything else.
      this.drawLabels(graphics);
   }

   /**
    * Scrolling comes first, so refresh computes visible big tiles and actor cells against the new
    * scroll.
    */
   public final void update() {
      this.scrollToPlayer();
      this.refresh();
   }

   /**
    * Moves the view at most one step per axis toward a fixed anchor point for the player. While
    * GameScreen.followingPlayer is set, it also advances a progress counter until the player sits
    * exactly on that point.
    */
   public final void scrollToPlayer() {
      if (GameScreen.player != null) {
         int[] pos = new int[]{GameScreen.player.getPosX(), GameScreen.player.getPosY()};
         // The player is kept at a point 30 pixels left of the clip centre and 10 pixels above the
         // centre of the clip without its spare rows.
         int minX = this.scrollX + this.clipWidth / 2 - 30;
         // minX equals maxX and minY equals maxY, so any offset from the point triggers a scroll.
         // With clipWidth 256 the anchor x is scrollX + 98.
         int maxX = this.scrollX + this.clipWidth / 2 - 30;
         int minY = this.scrollY + (this.clipHeight - this.spareTiles * this.tileHeight) / 2 - 10;
         int maxY = this.scrollY + (this.clipHeight - this.spareTiles * this.tileHeight) / 2 - 10;
         int gapX = 0;
         int gapY = 0;
         // This is the default step, and each branch below replaces it.
         this.scrollStep = 4;
         int maxStep = 6;
         if (GameScreen.followingPlayer) {
            maxStep = 36;
         }

         // If the player moved on an axis this tick, the view moves by that same delta so it keeps
         // pace. Otherwise it closes the gap, capped at maxStep. A player 20 pixels right of the
         // point with no move gives a step of 6, or 20 in follow mode, which scrollDirection then
         // cuts to 8 with 10-pixel-tall tiles.
         int[] moveDelta = GameScreen.player.getMoveDelta();
         if (pos[0] < minX) {
            if (moveDelta[0] != 0) {
               this.scrollStep = moveDelta[0];
            } else {
               gapX = minX - pos[0];
               this.scrollStep = gapX >= maxStep ? maxStep : gapX;
            }

            // The x scroll is applied before the y branch reuses scrollStep, so each axis moves by
            // its own step. Direction 2 scrolls left and 3 right.
            this.scrollDirection((byte)2);
         } else if (pos[0] > maxX) {
            if (moveDelta[0] != 0) {
               this.scrollStep = moveDelta[0];
            } else {
               gapX = pos[0] - maxX;
               this.scrollStep = gapX >= maxStep ? maxStep : gapX;
            }

            this.scrollDirection((byte)3);
         }

         if (pos[1] < minY) {
            if (moveDelta[1] != 0) {
               this.scrollStep = moveDelta[1];
            } else {
               gapY = minY - pos[1];
               this.scrollStep = gapY >= maxStep ? maxStep : gapY;
            }

            this.scrollDirection((byte)0);
         } else if (pos[1] > maxY) {
            if (moveDelta[1] != 0) {
               this.scrollStep = moveDelta[1];
            } else {
               gapY = pos[1] - maxY;
               this.scrollStep = gapY >= maxStep ? maxStep : gapY;
            }

            this.scrollDirection((byte)1);
         }

         // Follow mode ends only when the player is exactly on the anchor and progress has reached
         // 100. Until then progress grows by 2 per call, so from 0 it takes 50 calls. The loading
         // text is wrapped once, to two thirds of the screen width: a width of 240 gives 80 << 1 =
         // 160.
         if (GameScreen.followingPlayer && pos[0] == minX && pos[1] == minY && GameScreen.loadingProgress >= 100) {
            if (GameScreen.loadingLines == null) {
               GameScreen screen = GameScreen.getInstance();
               int wrapWidth = GameScreen.screenWidth / 3 << 1;
               String[] lines = GameUiPainter.wrapText(screen.loadingText, wrapWidth, Game.smallFont);
               GameScreen.loadingLines = lines;
            }

            GameScreen.followingPlayer = false;
            GameScreen.loadingProgress = 100;
            GameScreen.targetPending = false;
            GameScreen.getInstance().trySelectPendingMonster();
            GameScreen.getInstance().endWaiting();
            GameState.resetState();
         } else if (GameScreen.followingPlayer) {
            GameScreen.loadingProgress += 2;
         }
      }

   }

   /**
    * Rebuilds the two per-frame lists that paint reads: visible big tiles first, then the actor
    * render queue.
    */
   public final void refresh() {
      this.collectVisibleBigTiles();
      this.updateActors();
   }

   /**
    * Projects each big tile with the same iso formula and flip handling as paint. It keeps those
    * whose image rectangle overlaps the screen rectangle 0, 0, screenWidth, screenHeight, in
    * bigTileEntries order. Each kept row is a fresh copy with its drawn flag at 0.
    */
   public final void collectVisibleBigTiles() {
      Vector found = new Vector();
      int halfWidth = this.tileWidth / 2;
      int halfHeight = this.tileHeight / 2;

      for(int i = 0; i < this.bigTileEntries.length; ++i) {
         int row = this.bigTileEntries[i][2];
         int col = this.bigTileEntries[i][3];
         int index = this.bigTileEntries[i][1];
         int tile = tileIndex(this.bigTiles[index][2]);
         int flip = tileFlip(this.tiles[row][col]);
         int screenX = (row - col) * halfWidth + halfWidth - this.scrollX;
         int screenY = (row + col) * halfHeight + this.tileHeight - this.scrollY;
         int width = tileImages[tile].getWidth();
         int height = tileImages[tile].getHeight();
         int left;
         int top;
         if (flip == 1) {
            left = screenX - (width - tileInfo[this.bigTiles[index][2] & 2047][2]);
            top = screenY - tileInfo[this.bigTiles[index][2] & 2047][3];
         } else {
            left = screenX - tileInfo[this.bigTiles[index][2] & 2047][2];
            top = screenY - tileInfo[this.bigTiles[index][2] & 2047][3];
         }

         if (GameUiPainter.rectsOverlap(left, top, width, height, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
            int[] entry = new int[6];
            entry[0] = 0;
            entry[1] = index;
            entry[2] = row;
            entry[3] = col;
            entry[4] = this.bigTileEntries[i][4];
            entry[5] = this.bigTileEntries[i][5];
            found.addElement(entry);
         }
      }

      int count = found.size();
      this.visibleBigTiles = null;
      this.visibleBigTiles = new int[count][6];

      for(int i = 0; i < count; ++i) {
         int[] entry = (int[])found.elementAt(i);
         this.visibleBigTiles[i] = entry;
      }

   }

   /**
    * Updates the actors, drops expired or marked ones, and builds renderQueue from the player plus
    * the actors on screen, sorted by depth. When GameScreen.actors or the player is null, nothing
    * is rebuilt and the previous queue stays.
    */
   public final void updateActors() {
      Vector queued = new Vector();
      if (GameScreen.actors != null && GameScreen.player != null) {
         int count = GameScreen.actors.size();

         for(int i = 0; i < count; ++i) {
            Walker actor = GameScreen.getInstance().getActorAt(i);
            if (actor == null) {
               --i;
               --count;
            } else if (GameScreen.player == null || actor.getActorType() != 0 || GameScreen.player.getRace() != actor.getRace() || GameState.showClan) {
               if (actor.expired) {
                  // After removing at i, decrementing i and count makes the loop's ++i land on the
                  // element that moved into slot i.
                  GameScreen.actors.removeElementAt(i);
                  if (GameScreen.currentTarget != null && GameScreen.currentTarget.getId() == actor.getId()) {
                     GameScreen.clearTarget();
                  }

                  actor = null;
                  --i;
                  --count;
               } else {
                  // An actor whose key was marked with GameState.putValue is removed while it has
                  // HP left. One with none is set to state 8 and kept.
                  if (GameState.removeValue(actor.toKey()) && actor.getState() != 8) {
                     if (actor.getHp() > 0L) {
                        GameScreen.actors.removeElementAt(i);
                        if (GameScreen.currentTarget != null && GameScreen.currentTarget.getId() == actor.getId()) {
                           GameScreen.clearTarget();
                        }

                        actor = null;
                        --i;
                        --count;
                        continue;
                     }

                     actor.setState((byte)8);
                  }

                  actor.setFrameWraps(i);
                  actor.update();
                  // Actors still on screen after their update are queued; the others are hidden.
                  if (actor.isOnScreen()) {
                     actor.setVisible(true);
                     int x = actor.getPosX();
                     int y = actor.getPosY();
                     // Each queue row is {drawn flag, actor type, id, row, column}. Row and column
                     // come from the actor's pixel position through isoRow and isoCol.
                     long[] entry = new long[]{0L, actor.getActorType(), actor.getId(), this.isoRow(x, y), this.isoCol(x, y)};
                     queued.addElement(entry);
                  } else {
                     actor.setVisible(false);
                  }
               }
            }
         }

         int queuedCount = queued.size();
         this.renderQueue = null;
         // Slot 0 is reserved for the player, so the queue has one more row than there are actors
         // on screen.
         this.renderQueue = new long[1 + queuedCount][5];

         for(int i = 0; i < queuedCount; ++i) {
            long[] entry = (long[])queued.elementAt(i);
            this.renderQueue[i + 1] = entry;
         }

         GameScreen.player.update();
         // Queue slot 0 always holds the player before sorting. Kind 3 is what paint tests for
         // when it calls player.paint instead of drawActor, and 8888 is the player's id.
         long[] playerEntry = new long[]{0L, 3L, 8888L, GameScreen.player.getTileX(), GameScreen.player.getTileY()};
         this.renderQueue[0] = playerEntry;
         // order by depth (row + column)
         this.sortQueue(this.renderQueue, 0, this.renderQueue.length - 1);
      }

   }

   public final void sortBigTiles(int[][] entries, int low, int high) {
   }

   /**
    * Quicksorts rows low to high in place by ascending row + column, using the first row's key as
    * the pivot. Rows are exchanged by copying their contents with swapRows, so rows with equal
    * keys may change order. Keys 5, 2, 7 give pivot 5, one swap of the first two rows, and the
    * order 2, 5, 7.
    */
   public final void sortQueue(long[][] queue, int low, int high) {
      if (low < high) {
         long pivot = queue[low][3] + queue[low][4];
         int i = low - 1;
         int j = high + 1;

         while(true) {
            while(queue[++i][4] + queue[i][3] < pivot) {
            }

            while(queue[--j][4] + queue[j][3] > pivot) {
            }

            if (i >= j) {
               this.sortQueue(queue, low, i - 1);
               this.sortQueue(queue, j + 1, high);
               return;
            }

            this.swapRows(queue[i], queue[j]);
         }
      }
   }

   /**
    * Exchanges the contents of two rows element by element. b must be at least as long as a.
    */
   public final void swapRows(long[] a, long[] b) {
      int length = a.length;
      long[] copy = new long[length];

      for(int i = 0; i < length; ++i) {
         copy[i] = a[i];
         a[i] = b[i];
         b[i] = copy[i];
      }

   }

   /**
    * A step larger than either cell dimension is replaced by 8, so a 12-pixel step with
    * 10-pixel-tall tiles becomes 8. scroll repaints at most one strip per call.
    */
   public final void scrollDirection(byte direction) {
      int step = this.scrollStep;
      if (step > this.tileWidth || step > this.tileHeight) {
         step = 8;
      }

      this.scroll(direction, step);
   }

   /**
    * Direction 2 scrolls left, 3 right, 0 up and 1 down. scrollX is kept between firstCol and
    * firstCol plus spareTiles tiles, and leaving that range moves firstCol by one tile and
    * repaints the strip that enters the buffer.
    */
   public final void scroll(byte direction, int step) {
      if (direction == 2) {
         this.scrollX -= step;
         if (this.scrollX < this.firstCol) {
            // Going left, firstCol moves first, so the strip is drawn at the new, lower column.
            // From 0 this draws world x -32 into buffer x 224.
            this.firstCol -= this.tileWidth;
            this.drawVerticalStrip(this.firstCol, this.firstRow);
         }
      } else if (direction == 3) {
         // Going right with 32-pixel tiles from firstCol 0, once scrollX passes 64 the column at
         // world x 256 (firstCol + clipWidth) is drawn into buffer x 0, the slot the old column
         // used, and then firstCol becomes 32.
         this.scrollX += step;
         if (this.scrollX > this.firstCol + this.spareTiles * this.tileWidth) {
            this.drawVerticalStrip(this.firstCol + this.clipWidth, this.firstRow);
            this.firstCol += this.tileWidth;
         }
      } else if (direction == 0) {
         // The y cases work like the x cases, using rows, tileHeight and drawHorizontalStrip.
         this.scrollY -= step;
         if (this.scrollY < this.firstRow) {
            this.firstRow -= this.tileHeight;
            this.drawHorizontalStrip(this.firstCol, this.firstRow);
         }
      } else if (direction == 1) {
         this.scrollY += step;
         if (this.scrollY > this.firstRow + this.spareTiles * this.tileHeight) {
            this.drawHorizontalStrip(this.firstCol, this.firstRow + this.clipHeight);
            this.firstRow += this.tileHeight;
         }
      }

   }

   /**
    * Repaints one tile-wide column of the buffer, rows cells tall, starting from world point
    * worldX, worldY, after clearing that column. Each cell's map position comes from halving its
    * world point: halfStepsX = worldX / halfWidth, halfStepsY = y / halfHeight, row = (halfStepsX
    * + halfStepsY) >> 1 and column = (halfStepsY - halfStepsX) >> 1. World 64, 30 with 32 by 10
    * tiles gives 4 and 6, so row 5, column 1.
    */
   public final void drawVerticalStrip(int worldX, int worldY) {
      // The strip is one tile wide and wraps at the buffer's bottom edge. fitCount tiles fit from
      // the wrapped start row down to the bottom, and the rest start again at buffer y 0. With
      // clipHeight 210, tileHeight 10 and rows 21, a worldY of 50 gives 21 - 5 = 16 tiles from y
      // 50, then 5 from y 0.
      int fitCount = this.rows - worldY % this.clipHeight / this.tileHeight;
      // Java's % keeps the sign of a negative worldY. A worldY of -50 gives -50 % 210 = -50, so
      // fitCount is 5: five tiles from buffer y 160 down to 210, then 16 from y 0.
      if (worldY < 0) {
         fitCount = -(worldY % this.clipHeight) / this.tileHeight;
      }

      // The buffer slot comes from firstCol and firstRow, not from worldX and worldY. scroll
      // passes world points that wrap to the same slot.
      int bufferX = this.firstCol % this.clipWidth;
      int bufferY = this.firstRow % this.clipHeight;
      int halfWidth = this.tileWidth / 2;
      int halfHeight = this.tileHeight / 2;
      if (bufferX < 0) {
         bufferX += this.clipWidth;
      }

      if (bufferY < 0) {
         bufferY += this.clipHeight;
      }

      this.bufferGraphics.setColor(bgColor);
      // The full height of the column is cleared so no old tile is left in its slot.
      this.bufferGraphics.fillRect(bufferX, 0, this.tileWidth, this.clipHeight);

      int i;
      // The first run fills from bufferY down to the buffer's bottom edge and marks its own first
      // and last cells.
      for(i = 0; i < fitCount; ++i) {
         if (i == 0) {
            this.firstInLine = true;
         } else {
            this.firstInLine = false;
         }

         if (i == fitCount - 1) {
            this.lastInLine = true;
         } else {
            this.lastInLine = false;
         }

         int halfStepsX = worldX / halfWidth;
         int halfStepsY = (worldY + i * this.tileHeight) / halfHeight;
         // >> 1 rounds down for negative values too, so -3 >> 1 is -2.
         this.drawTileRegion(this.bufferGraphics, bufferX, bufferY, halfStepsX + halfStepsY >> 1, halfStepsY - halfStepsX >> 1, true);
         bufferY += this.tileHeight;
      }

      // The second run restarts at buffer y 0 and has its own first and last cells.
      bufferY = 0;

      for(i = fitCount; i < this.rows; ++i) {
         if (i == fitCount) {
            this.firstInLine = true;
         } else {
            this.firstInLine = false;
         }

         if (i == this.rows - 1) {
            this.lastInLine = true;
         } else {
            this.lastInLine = false;
         }

         int halfStepsX = worldX / halfWidth;
         int halfStepsY = (worldY + i * this.tileHeight) / halfHeight;
         this.drawTileRegion(this.bufferGraphics, bufferX, bufferY, halfStepsX + halfStepsY >> 1, halfStepsY - halfStepsX >> 1, true);
         bufferY += this.tileHeight;
      }

   }

   /**
    * Repaints one tile-tall row of the buffer, cols cells wide, the same way drawVerticalStrip
    * repaints a column, with the wrap at the right edge. With clipWidth 256, 32-pixel tiles and 8
    * cols, worldX 64 gives 8 - 2 = 6 cells from bufferX and 2 more from x 0. worldX -64 gives 64 /
    * 32 = 2 cells before the wrap.
    */
   public final void drawHorizontalStrip(int worldX, int worldY) {
      int fitCount = this.cols - worldX % this.clipWidth / this.tileWidth;
      if (worldX < 0) {
         fitCount = -(worldX % this.clipWidth) / this.tileWidth;
      }

      int bufferX = this.firstCol % this.clipWidth;
      int bufferY = this.firstRow % this.clipHeight;
      int halfWidth = this.tileWidth / 2;
      int halfHeight = this.tileHeight / 2;
      if (bufferX < 0) {
         bufferX += this.clipWidth;
      }

      if (bufferY < 0) {
         bufferY += this.clipHeight;
      }

      this.bufferGraphics.setColor(bgColor);
      // The full width of the row is cleared before its cells are drawn.
      this.bufferGraphics.fillRect(0, bufferY, this.clipWidth, this.tileHeight);

      int i;
      for(i = 0; i < fitCount; ++i) {
         if (i == 0) {
            this.firstInCol = true;
         } else {
            this.firstInCol = false;
         }

         if (i == fitCount - 1) {
            this.lastInCol = true;
         } else {
            this.lastInCol = false;
         }

         int halfStepsX = (worldX + i * this.tileWidth) / halfWidth;
         int halfStepsY = worldY / halfHeight;
         this.drawTileRegion(this.bufferGraphics, bufferX, bufferY, halfStepsX + halfStepsY >> 1, halfStepsY - halfStepsX >> 1, false);
         bufferX += this.tileWidth;
      }

      bufferX = 0;

      for(i = fitCount; i < this.cols; ++i) {
         if (i == fitCount) {
            this.firstInCol = true;
         } else {
            this.firstInCol = false;
         }

         if (i == this.cols - 1) {
            this.lastInCol = true;
         } else {
            this.lastInCol = false;
         }

         int halfStepsX = (worldX + i * this.tileWidth) / halfWidth;
         int halfStepsY = worldY / halfHeight;
         this.drawTileRegion(this.bufferGraphics, bufferX, bufferY, halfStepsX + halfStepsY >> 1, halfStepsY - halfStepsX >> 1, false);
         bufferX += this.tileWidth;
      }

   }

   // draws the parts of the neighbouring tiles that overlap one buffer cell
   public final void drawTileRegion(Graphics graphics, int cellX, int cellY, int cellRow, int cellCol, boolean vertical) {
      // topHalf is one less than half the tile height. With tileHeight fixed at 10 in readMap,
      // topHalf is 4, topHalf + 1 is 5 and topHalf + 2 is 6.
      int halfWidth = this.tileWidth >> 1;
      int topHalf = (this.tileHeight >> 1) - 1;
      // row, col, tile and flip are reused for each neighbour probed below. Every probe checks the
      // map bounds first, so a neighbour off the map adds nothing.
      int row = 0;
      int col = 0;
      int tile = 0;
      int flip = 0;
      // vertical is true for cells of a vertical strip and false for a horizontal one. Each case
      // pulls in different neighbour halves because the strip's seam runs along a different edge.
      if (vertical) {
         // This is the cell one row up. For flip 0 its right source half goes into this cell's
         // left half. A first cell gets only the lower part, topHalf + 1 rows from source y
         // topHalf. Other cells get tileHeight - 1 rows drawn 4 pixels higher.
         row = cellRow - 1;
         col = cellCol;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            // This uses the same filter as drawTiles. Oversized tiles and blankTile are left out
            // here.
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               // Mirrored flips read the opposite source half, and flips 2 and 3 read from source
               // y 0 instead of topHalf, because the region is transformed after it is cut. Flip
               // modes above 3 draw nothing here.
               if (flip == 0) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     // The literal 4 equals topHalf only while tileHeight is 10.
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, this.tileHeight - 1, regionFlips[flip], cellX, cellY - 4, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 1) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, this.tileHeight - 1, regionFlips[flip], cellX, cellY - 4, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 2) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, this.tileHeight - 1, regionFlips[flip], cellX, cellY - 4, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 3) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, this.tileHeight - 1, regionFlips[flip], cellX, cellY - 4, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         // The cell one column to the left fills this cell's right half, at cellX + halfWidth.
         // Non-first cells take the image's full height, shifted up by topHalf.
         row = cellRow;
         col = cellCol - 1;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               if (flip == 0) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, tileImages[tile].getHeight(), regionFlips[flip], cellX + halfWidth, cellY - topHalf, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 1) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, tileImages[tile].getHeight(), regionFlips[flip], cellX + halfWidth, cellY - topHalf, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 2) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, tileImages[tile].getHeight(), regionFlips[flip], cellX + halfWidth, cellY - topHalf, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 3) {
                  if (this.firstInLine) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, tileImages[tile].getHeight(), regionFlips[flip], cellX + halfWidth, cellY - topHalf, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         // The cell's own tile is drawn whole with its flip, anchored by tileInfo columns 2 and 3
         // at the cell's iso point cellX + halfWidth, cellY + tileHeight.
         row = cellRow;
         col = cellCol;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               int x = cellX + halfWidth - tileInfo[this.tiles[row][col] & 2047][2];
               int y = cellY + this.tileHeight - tileInfo[this.tiles[row][col] & 2047][3];
               graphics.drawRegion(tileImages[tile], 0, 0, tileImages[tile].getWidth(), tileImages[tile].getHeight(), regionFlips[flip], x, y, Graphics.TOP | Graphics.LEFT);
            }
         }

         // Only the last cell of a run also draws the upper parts of column + 1 and row + 1,
         // topHalf rows tall at cellY + topHalf + 2. With 10-pixel tiles that is 6 pixels down.
         if (this.lastInLine) {
            row = cellRow;
            col = cellCol + 1;
            if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
               tile = tileIndex(this.tiles[row][col]);
               flip = tileFlip(this.tiles[row][col]);
               if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
                  if (flip == 0) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf, regionFlips[flip], cellX, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 1) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf, regionFlips[flip], cellX, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 2) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 3) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            row = cellRow + 1;
            col = cellCol;
            if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
               tile = tileIndex(this.tiles[row][col]);
               flip = tileFlip(this.tiles[row][col]);
               if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
                  if (flip == 0) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 1) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 2) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 3) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }

      // In the horizontal case the cell one row up gives a first cell only its half. Other cells
      // get the neighbour's full width of lower rows, starting half a tile to the left, so the
      // draw spans this cell and the previous one.
      if (!vertical) {
         row = cellRow - 1;
         col = cellCol;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               if (flip == 0) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, this.tileWidth, topHalf + 1, regionFlips[flip], cellX - halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 1) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, this.tileWidth, topHalf + 1, regionFlips[flip], cellX - halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 2) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, this.tileWidth, topHalf + 1, regionFlips[flip], cellX - halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 3) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, this.tileWidth, topHalf + 1, regionFlips[flip], cellX - halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         row = cellRow;
         col = cellCol;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               int x = cellX + halfWidth - tileInfo[this.tiles[row][col] & 2047][2];
               int y = cellY + this.tileHeight - tileInfo[this.tiles[row][col] & 2047][3];
               graphics.drawRegion(tileImages[tile], 0, 0, tileImages[tile].getWidth(), tileImages[tile].getHeight(), regionFlips[flip], x, y, Graphics.TOP | Graphics.LEFT);
            }
         }

         // The last cell of a run also draws parts of column - 1 and row + 1 into its right half
         // and lower area.
         if (this.lastInCol) {
            row = cellRow;
            col = cellCol - 1;
            if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
               tile = tileIndex(this.tiles[row][col]);
               flip = tileFlip(this.tiles[row][col]);
               if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
                  if (flip == 0) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 1) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 2) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 3) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX + halfWidth, cellY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            row = cellRow + 1;
            col = cellCol;
            if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
               tile = tileIndex(this.tiles[row][col]);
               flip = tileFlip(this.tiles[row][col]);
               if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
                  if (flip == 0) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 1) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 2) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  } else if (flip == 3) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf + 1, halfWidth, topHalf, regionFlips[flip], cellX + halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }

         // The cell one column to the right gives a first cell a half, placed at cellY + topHalf +
         // 1. Other cells get its full width, starting half a tile to the left, at cellY + topHalf
         // + 2.
         row = cellRow;
         col = cellCol + 1;
         if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            tile = tileIndex(this.tiles[row][col]);
            flip = tileFlip(this.tiles[row][col]);
            if (tile > 0 && tile < imageCount && (tileImages[tile].getWidth() <= this.tileWidth && tileImages[tile].getHeight() <= this.tileHeight && tile != blankTile)) {
               if (flip == 0) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], halfWidth, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY + topHalf + 1, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, this.tileWidth, topHalf, regionFlips[flip], cellX - halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 1) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], 0, 0, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY + topHalf + 1, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, 0, this.tileWidth, topHalf, regionFlips[flip], cellX - halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 2) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], halfWidth, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY + topHalf + 1, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, this.tileWidth, topHalf, regionFlips[flip], cellX - halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               } else if (flip == 3) {
                  if (this.firstInCol) {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, halfWidth, topHalf + 1, regionFlips[flip], cellX, cellY + topHalf + 1, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawRegion(tileImages[tile], 0, topHalf, this.tileWidth, topHalf, regionFlips[flip], cellX - halfWidth, cellY + topHalf + 2, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }

   }

   /**
    * Copies one rectangle of the buffer to the screen. Empty rectangles, which occur whenever a
    * wrap offset is 0, are skipped, and both sizes are capped at the view size.
    */
   public final void drawClippedBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      if (width > 0 && height > 0) {
         if (width > this.viewWidth) {
            width = this.viewWidth;
         }

         if (height > this.viewHeight) {
            height = this.viewHeight;
         }

         GameUiPainter.drawTransformedImage(graphics, this.buffer, srcX, srcY, width, height, destX, destY, GameUiPainter.transformNone);
         // The clip is reset to the whole screen so that no clip left by the copy limits later
         // drawing.
         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }
   }

   /**
    * Draws an arrow on each portal frame whose cell projects to within one tile of the buffer
    * area. frame[0] and frame[1] serve as row and column, and the image's top-left goes 10 pixels
    * left of and 9 above the cell's iso point.
    */
   public void drawArrows(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (GameScreen.portalGroups != null) {
         int halfWidth = this.tileWidth / 2;
         int halfHeight = this.tileHeight / 2;
         int arrow = 0;
         int arrowWidth = arrowImages[arrow].getWidth();
         int arrowHeight = arrowImages[arrow].getHeight();
         int labelWidth = labelBackground.getWidth();
         int labelHeight = labelBackground.getHeight();
         // This maps a frame's direction 0 to 3 onto Sprite transforms, so frame[2] must stay
         // within 0 to 3.
         int[] arrowTransforms = new int[]{Sprite.TRANS_MIRROR, Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

         for(int group = GameScreen.portalGroups.length - 1; group >= 0; --group) {
            int sumX = 0;
            int sumY = 0;

            for(int i = GameScreen.portalGroups[group].length - 1; i >= 0; --i) {
               short[] frame = GameScreen.portalGroups[group][i];
               int x = (frame[0] - frame[1]) * halfWidth + halfWidth - this.scrollX;
               int y = (frame[0] + frame[1]) * halfHeight + this.tileHeight - this.scrollY;
               sumX += x;
               sumY += y;
               if (x >= -this.tileWidth && y >= -this.tileHeight && x <= this.clipWidth + this.tileWidth && y <= this.clipHeight + this.tileHeight) {
                  x -= 10;
                  y -= 9;
                  graphics.drawRegion(arrowImages[arrow], 0, 0, arrowWidth, arrowHeight, arrowTransforms[frame[2]], x, y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }

   }

   /**
    * Draws each portal group's name on a button above a backdrop, placed at the average iso point
    * of the group's frames.
    */
   public void drawLabels(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (GameScreen.portalGroups != null) {
         int halfWidth = this.tileWidth / 2;
         int halfHeight = this.tileHeight / 2;
         int backWidth = labelBackground.getWidth();
         int backHeight = labelBackground.getHeight();
         short direction = 0;

         for(int group = GameScreen.portalGroups.length - 1; group >= 0; --group) {
            int sumX = 0;
            int sumY = 0;

            for(int i = GameScreen.portalGroups[group].length - 1; i >= 0; --i) {
               short[] frame = GameScreen.portalGroups[group][i];
               int x = (frame[0] - frame[1]) * halfWidth + halfWidth - this.scrollX;
               int y = (frame[0] + frame[1]) * halfHeight + this.tileHeight - this.scrollY;
               direction = frame[2];
               sumX += x;
               sumY += y;
            }

            // A group with no frames makes this division throw ArithmeticException. Frames at x 10
            // and 30 and y 100 and 120 average to 20, 110, and the label is then raised four
            // tiles, to y 70 with 10-pixel tiles.
            int labelX = sumX / GameScreen.portalGroups[group].length;
            int labelY = sumY / GameScreen.portalGroups[group].length - this.tileHeight * 4;
            String name = GameScreen.portalNames[group][1];
            // direction comes from the group's first frame, since the loop runs backwards.
            if (direction == 0 || direction == 2) {
               labelX -= this.tileWidth;
            }

            // frameTick % 3 bobs the backdrop by 0 to 2 pixels.
            graphics.drawRegion(labelBackground, 0, 0, backWidth, backHeight, Sprite.TRANS_NONE, labelX, labelY + GameScreen.frameTick % 3, Graphics.TOP | Graphics.LEFT);
            int buttonWidth = Game.smallFont.stringWidth(name) + GameScreen.padding;
            int buttonHeight = Game.fontHeight + 4;
            // The button is centred over the backdrop and sits 2 pixels above its top. Its width
            // is the name's width plus GameScreen.padding.
            GameUiPainter.drawButton(graphics, labelX + (backWidth - buttonWidth) / 2, labelY - buttonHeight - 2, buttonWidth, buttonHeight, name, true);
         }
      }

   }

   /**
    * Inverts the iso projection for a pixel point: row = (y + x * tileHeight / tileWidth) /
    * tileHeight. With 32 by 10 tiles, x 64 and y 30 give 30 + 20 = 50, so row 5. A negative sum
    * returns -1, because integer division would otherwise turn a sum such as -5 into row 0.
    */
   public final int isoRow(int x, int y) {
      int sum = y + (x - 0) * this.tileHeight / this.tileWidth;
      return sum < 0 ? -1 : sum / this.tileHeight;
   }

   /**
    * Works like isoRow with the x term subtracted: x 64 and y 30 give 30 - 20 = 10, so column 1.
    */
   public final int isoCol(int x, int y) {
      int sum = y - (x - 0) * this.tileHeight / this.tileWidth;
      return sum < 0 ? -1 : sum / this.tileHeight;
   }

   public static final IsoTileMap getInstance() {
      return instance;
   }

   public final void setTile(int row, int col, short tile) {
      if (this.tiles != null) {
         this.tiles[row][col] = tile;
      }

   }

   public final int getMapRows() {
      return this.mapRows;
   }

   public final int getMapCols() {
      return this.mapCols;
   }

   public final int getTileWidth() {
      return this.tileWidth;
   }

   public final int getTileHeight() {
      return this.tileHeight;
   }

   public final int getScrollX() {
      return this.scrollX;
   }

   public final int getScrollY() {
      return this.scrollY;
   }

   /**
    * True only for a pixel point whose cell lies on the map, holds a non-zero tile id and has
    * tileInfo column 4 equal to 1.
    */
   public final boolean isWalkable(int x, int y) {
      int row = this.isoRow(x, y);
      int col = this.isoCol(x, y);
      if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         if (tileIndex(this.tiles[row][col]) == 0) {
            return false;
         }

         if (tileInfo[this.tiles[row][col] & 2047][4] == 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds the world offset, and toWorld subtracts it, so the two undo each other. Each call
    * returns a new array.
    */
   public final int[] toScreen(int x, int y) {
      int[] pos = new int[]{x + this.worldOffsetX, y + this.worldOffsetY};
      return pos;
   }

   public final int[] toWorld(int x, int y) {
      int[] pos = new int[]{x - this.worldOffsetX, y - this.worldOffsetY};
      return pos;
   }

   /**
    * These bounds lie half a tile either side of originX / 2. With 32-pixel tiles and originX 640
    * they are -304 and 336.
    */
   public final int getLeftBound() {
      return this.tileWidth / 2 - this.originX / 2;
   }

   public final int getRightBound() {
      return this.tileWidth / 2 + this.originX / 2;
   }

   public final int getOriginY() {
      return this.originY;
   }

   public final int[] getOrigin() {
      int[] origin = new int[]{this.originX, this.originY};
      return origin;
   }

   // the low 11 bits of a map cell hold the tile id
   public final int tileIndex(int cell) {
      // Bit 11, value 2048, is read by neither tileIndex nor tileFlip.
      return cell & 2047;
   }

   // bits 12-15 of a map cell hold the flip mode
   public final int tileFlip(int cell) {
      return cell >> 12 & 15;
   }

   /**
    * Turns a screen point into world coordinates with toWorld, then into a cell with the inverse
    * projection; worldRow does the same for the row.
    */
   public final int worldCol(int x, int y) {
      int[] world = this.toWorld(x, y);
      return this.isoCol(world[0], world[1]);
   }

   public final int worldRow(int x, int y) {
      int[] world = this.toWorld(x, y);
      return this.isoRow(world[0], world[1]);
   }

   // A* search over the tile grid; returns the path from the goal back to the start
   public final Vector findPath(int startRow, int startCol, int goalRow, int goalCol) {
      Vector open = new Vector();
      Vector closed = new Vector();
      // The start node has cost 0, estimate 0 and direction 2, and it ends up as the last entry of
      // a returned path.
      open.addElement(new PathNode(startRow, startCol, null, 0, 0, (byte)2));

      PathNode node;
      while(!open.isEmpty()) {
         // A linear scan picks the open node with the lowest cost + estimate. On a tie the
         // earliest added node wins.
         int best = 0;
         int bestIndex = 0;

         for(int i = 0; i < open.size(); ++i) {
            node = (PathNode)open.elementAt(i);
            int score = node.getCost() + node.getEstimate();
            if (i == 0) {
               best = score;
            } else if (score < best) {
               best = score;
               bestIndex = i;
            }
         }

         node = (PathNode)open.elementAt(bestIndex);
         // The goal is tested when a node is picked, not when it is added. Each path entry is
         // {row, column, direction of the step into that cell}.
         if (node.getRow() == goalRow && node.getCol() == goalCol) {
            Vector path = new Vector();
            path.addElement(new int[]{node.getRow(), node.getCol(), node.getDir()});

            for(PathNode step = node.getParent(); step != null; step = step.getParent()) {
               path.addElement(new int[]{step.getRow(), step.getCol(), step.getDir()});
            }

            return path;
         }

         open.removeElementAt(bestIndex);
         closed.addElement(node);
         // All eight neighbours are tried in this fixed order, which decides which of several
         // equally scored nodes is added first.
         this.expandNode(node, (byte)6, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)2, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)0, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)4, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)7, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)5, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)1, goalRow, goalCol, open, closed);
         this.expandNode(node, (byte)3, goalRow, goalCol, open, closed);
      }

      // null means every reachable cell was closed without reaching the goal.
      return null;
   }

   /**
    * Matches by row and column only and ignores cost.
    */
   public final boolean containsNode(Vector list, PathNode node) {
      for(int i = 0; i < list.size(); ++i) {
         PathNode other = (PathNode)list.elementAt(i);
         if (other.getRow() == node.getRow() && other.getCol() == node.getCol()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds or improves the neighbour in direction dir. Direction 6 is row - 1, 2 is row + 1, 0 is
    * column - 1 and 4 is column + 1, each costing 10. Directions 7, 5, 1 and 3 are the diagonals
    * (-1, -1), (-1, +1), (+1, -1) and (+1, +1), each costing 14.
    */
   public final void expandNode(PathNode node, byte dir, int goalRow, int goalCol, Vector open, Vector closed) {
      int row = 0;
      int col = 0;
      int stepCost = 0;
      int fromRow = node.getRow();
      int fromCol = node.getCol();
      if (dir == 6) {
         row = fromRow - 1;
         col = fromCol;
         stepCost = 10;
      } else if (dir == 2) {
         row = fromRow + 1;
         col = fromCol;
         stepCost = 10;
      } else if (dir == 0) {
         row = fromRow;
         col = fromCol - 1;
         stepCost = 10;
      } else if (dir == 4) {
         row = fromRow;
         col = fromCol + 1;
         stepCost = 10;
      } else if (dir == 7) {
         row = fromRow - 1;
         col = fromCol - 1;
         stepCost = 14;
      } else if (dir == 5) {
         row = fromRow - 1;
         col = fromCol + 1;
         stepCost = 14;
      } else if (dir == 1) {
         row = fromRow + 1;
         col = fromCol - 1;
         stepCost = 14;
      } else if (dir == 3) {
         row = fromRow + 1;
         col = fromCol + 1;
         stepCost = 14;
      }

      if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         // With 32 by 10 tiles, a cell 3 rows and 2 columns from the goal gets (96 + 2) * 10 =
         // 980. That is large next to step costs of 10 and 14, and a row off the goal weighs 32
         // times a column.
         int estimate = (Math.abs(row - goalRow) * this.tileWidth + Math.abs(col - goalCol)) * this.tileHeight;
         int cost = node.getCost() + stepCost;
         PathNode next = new PathNode(row, col, node, cost, estimate, dir);
         tileIndex(this.tiles[row][col]);
         // A closed cell, or one that canEnter rejects, is ignored. An already open cell keeps a
         // single node, which is relinked to this parent only when the new cost is lower; its
         // estimate stays unchanged.
         if (this.canEnter(row, col, dir) && !this.containsNode(closed, next)) {
            for(int i = 0; i < open.size(); ++i) {
               PathNode other = (PathNode)open.elementAt(i);
               if (other.getRow() == row && other.getCol() == col) {
                  if (other.getCost() > node.getCost() + stepCost) {
                     other.setParent(node);
                     other.setCost(node.getCost() + stepCost);
                     other.setDir(dir);
                  }

                  return;
               }
            }

            open.addElement(next);
         }
      }

   }

   /**
    * A cell can be entered when it is on the map, its id is not 0 and tileInfo column 4 is 1. A
    * diagonal step also needs both cells that touch the start and end cells. For direction 7,
    * arriving at row, col from row + 1, col + 1, those are row + 1, col and row, col + 1, so a
    * path cannot cut a corner.
    */
   public final boolean canEnter(int row, int col, int dir) {
      boolean passable = false;
      if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         if (tileIndex(this.tiles[row][col]) == 0) {
            return false;
         }

         if (tileInfo[this.tiles[row][col] & 2047][4] == 1) {
            // diagonal moves need both side tiles to be passable
            if (dir == 7) {
               if (!this.hasPassableTile(row + 1, col)) {
                  return false;
               }

               if (!this.hasPassableTile(row, col + 1)) {
                  return false;
               }
            } else if (dir == 5) {
               if (!this.hasPassableTile(row + 1, col)) {
                  return false;
               }

               if (!this.hasPassableTile(row, col - 1)) {
                  return false;
               }
            } else if (dir == 1) {
               if (!this.hasPassableTile(row - 1, col)) {
                  return false;
               }

               if (!this.hasPassableTile(row, col + 1)) {
                  return false;
               }
            } else if (dir == 3) {
               if (!this.hasPassableTile(row - 1, col)) {
                  return false;
               }

               if (!this.hasPassableTile(row, col - 1)) {
                  return false;
               }
            }

            passable = true;
            return passable;
         }
      }

      passable = false;
      return passable;
   }

   /**
    * Applies the same cell test as canEnter, without the diagonal rules, to a row and column
    * rather than the pixel point that isWalkable takes.
    */
   public final boolean hasPassableTile(int row, int col) {
      boolean passable = false;
      if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         if ((this.tiles[row][col] & 2047) == 0) {
            return false;
         }

         if (tileInfo[this.tiles[row][col] & 2047][4] == 1) {
            passable = true;
            return passable;
         }
      }

      passable = false;
      return passable;
   }

   /**
    * cost is the accumulated step cost and estimate is the heuristic. dir is the direction code of
    * the step into this node.
    */
   private final class PathNode {
      private int row;
      private int col;
      /**
       * findPath walks this link to rebuild the path, and expandNode may relink it when it finds a
       * cheaper route.
       */
      private IsoTileMap.PathNode parent;
      private int cost;
      private int estimate;
      private byte dir;

      PathNode(int row, int col, IsoTileMap.PathNode parent, int cost, int estimate, byte dir) {
         this.row = row;
         this.col = col;
         this.parent = parent;
         this.cost = cost;
         this.estimate = estimate;
         this.dir = dir;
      }

      public int getRow() {
         return this.row;
      }

      public int getCol() {
         return this.col;
      }

      public IsoTileMap.PathNode getParent() {
         return this.parent;
      }

      public int getCost() {
         return this.cost;
      }

      public int getEstimate() {
         return this.estimate;
      }

      public byte getDir() {
         return this.dir;
      }

      public void setCost(int cost) {
         this.cost = cost;
      }

      public void setDir(byte dir) {
         this.dir = dir;
      }

      public void setParent(IsoTileMap.PathNode parent) {
         this.parent = parent;
      }
   }
}
