import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IsoTileMap {
   private int bufferWidth;
   private int bufferHeight;
   private int firstCol;
   private int firstRow;
   /**
    * These spare tile columns, and as many spare rows, let the view scroll two tiles before a new
    * strip is drawn.
    */
   private int extraCols = 2;
   private Image buffer;
   private Graphics bufferGraphics;
   private int visibleCols;
   private int visibleRows;
   public static short[][] tileInfo;
   public int mapRows;
   public int mapCols;
   public int tileWidth;
   public int tileHeight;
   private short[][] tiles;
   /**
    * Each row is {row, column, tile value}.
    */
   private int[][] animTiles;
   /**
    * Each row is {0, index into animTiles, row, column, tileInfo column 0 and 1, swapped for flip
    * mode 1}.
    */
   private int[][] animStates;
   private int[][] visibleAnims;
   public static Image[] tileImages;
   private static int imageCount;
   public int viewWidth;
   public int viewHeight;
   public int scrollStep = 8;
   private static IsoTileMap instance;
   private int scrollX;
   private int scrollY;
   public int clipWidth;
   public int clipHeight;
   private int cols;
   private int rows;
   public int originX;
   public int originY;
   private final int spareLimit = 70;
   private int halfScrollX;
   private int halfScrollY;
   /**
    * This table is indexed by the same flip mode as transforms and must stay aligned with it. The
    * values are Sprite transforms for Graphics.drawRegion: 1 is TRANS_MIRROR (2), 2 is
    * TRANS_MIRROR_ROT180 (1) and 3 is TRANS_ROT180 (3).
    */
   public static final int[] regionFlips = new int[]{0, 2, 1, 3};
   /**
    * These are DirectGraphics transforms per flip mode: none, FLIP_HORIZONTAL, FLIP_VERTICAL and
    * ROTATE_180.
    */
   public static final int[] transforms = new int[]{0, 8192, 16384, 180};
   public static int bgColor = 7994857;
   public final short blankTile = 398;
   public static Image[] arrowImages;
   public static byte[][] pairTable = new byte[][]{{(byte)0}, {(byte)0}, {(byte)1}, {(byte)1}, {(byte)2}, {(byte)2}, {(byte)3}, {(byte)3}};
   public static Image labelBackground;
   /**
    * Each row is {drawn flag, actor type, id, row, column}, sorted by row + column.
    */
   private long[][] renderQueue;
   /**
    * These flags mark the first and last cell of the strip being drawn, for drawTileRegion.
    */
   public boolean firstInLine = false;
   public boolean lastInLine = false;
   public boolean firstInCol = false;
   public boolean lastInCol = false;

   /**
    * The steps run in a required order. tiles must exist before loadImages marks the images it
    * needs, and buildAnimList reads image sizes, so it must come after loadImages. drawTiles needs
    * the buffer and animTiles.
    */
   public IsoTileMap(byte[] var1, byte[] var2, int var3, int var4) {
      instance = this;
      this.readMap(var1);
      // tileInfo is static and is read only once. Later maps reuse it along with the static
      // imageCount.
      if (tileInfo == null) {
         this.readTileInfo(var2);
      }

      this.loadImages();
      Game.debugMode = false;
      Game.resourceCache = null;
      Game.cachedResourceId = -1;
      this.buildAnimList();
      this.viewWidth = var3;
      this.viewHeight = var4;

      int var5;
      // This rounds viewWidth up to a whole number of tiles. tileWidth must be positive or the
      // loop never ends. With viewWidth 176 and tileWidth 32, var5 becomes 192 and bufferWidth
      // 256.
      for(var5 = 0; var5 < this.viewWidth; var5 += this.tileWidth) {
      }

      this.bufferWidth = var5 + this.extraCols * this.tileWidth;

      // Height is rounded up the same way, with as many extra rows. viewHeight 208 with tileHeight
      // 10 gives 210 and bufferHeight 230.
      for(var5 = 0; var5 < this.viewHeight; var5 += this.tileHeight) {
      }

      this.bufferHeight = var5 + this.extraCols * this.tileHeight;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.visibleCols = this.bufferWidth / this.tileWidth;
      this.visibleRows = this.bufferHeight / this.tileHeight;
      // With 20 rows, 20 columns and tileWidth 32, originX is 40 * 16 = 640.
      this.originX = (this.mapCols + this.mapRows) * (this.tileWidth / 2);
      this.originY = (this.mapCols + this.mapRows) * (this.tileHeight / 2);
      this.clipWidth = this.bufferWidth;
      this.clipHeight = this.bufferHeight;
      this.scrollX = 0;
      this.scrollY = 0;
      this.cols = this.visibleCols;
      this.rows = this.visibleRows;
      this.halfScrollX = this.originX / 2;
      this.halfScrollY = 0;
      this.drawTiles();
   }

   /**
    * This returns false on any read error. Fields read before the failure keep their values, and
    * tiles may be only partly filled.
    */
   private final boolean readMap(byte[] var1) {
      boolean var2 = false;

      try {
         ByteArrayInputStream var3 = new ByteArrayInputStream(var1);
         DataInputStream var4 = new DataInputStream(var3);
         // header fields are skipped
         var4.readUTF();
         var4.readByte();
         this.mapRows = var4.readInt();
         this.mapCols = var4.readInt();
         this.tileWidth = var4.readInt();
         this.tileHeight = var4.readInt();
         // The stored height is still read so the stream stays aligned, but tileHeight is then
         // fixed at 10.
         this.tileHeight = 10;
         this.tiles = new short[this.mapRows][this.mapCols];

         for(int var7 = 0; var7 < this.mapRows; ++var7) {
            for(int var8 = 0; var8 < this.mapCols; ++var8) {
               // Cells are stored row by row as big-endian shorts.
               this.tiles[var7][var8] = var4.readShort();
            }
         }

         var4.close();
         var2 = true;
         return var2;
      } catch (Exception var9) {
         GameUiPainter.addLog("km1:" + var9.toString());
         return var2;
      }
   }

   /**
    * Each entry is stored as an int and narrowed to a short. Columns 2 and 3 are anchor offsets
    * and column 4 is the passability flag read elsewhere. After a failure the partly filled table
    * is kept and is never read again.
    */
   private final void readTileInfo(byte[] var1) {
      try {
         ByteArrayInputStream var3 = new ByteArrayInputStream(var1);
         DataInputStream var4 = new DataInputStream(var3);
         imageCount = var4.readInt();
         int var5 = var4.readInt();
         tileInfo = new short[imageCount][var5];

         for(int var6 = 0; var6 < imageCount; ++var6) {
            for(int var7 = 0; var7 < var5; ++var7) {
               tileInfo[var6][var7] = (short)var4.readInt();
            }
         }

         var4.close();
      } catch (Exception var8) {
         GameUiPainter.addLog("km2:" + var8.toString());
      }

   }

   /**
    * tileImages is static and rebuilt on every call. MapData.extraTiles is consumed once and then
    * cleared.
    */
   public final void loadImages() {
      tileImages = null;
      tileImages = new Image[imageCount];
      short[] var1 = null;
      if (MapData.extraTiles != null) {
         int var2 = MapData.extraTiles.size();
         var1 = new short[var2];

         for(int var3 = 0; var3 < var2; ++var3) {
            var1[var3] = ((Integer)MapData.extraTiles.elementAt(var3)).shortValue();
         }
      }

      MapData.extraTiles = null;
      tileImages[0] = null;

      // mark the images that are actually needed, only those get decoded below
      int var6;
      int var14;
      for(var6 = 0; var6 < this.tiles.length; ++var6) {
         for(var14 = 0; var14 < this.tiles[0].length; ++var14) {
            int var4 = tileIndex(this.tiles[var6][var14]);
            if (var4 > 0 && var4 < imageCount && tileImages[var4] == null) {
               // cornerImage is only a marker meaning this id is needed.
               tileImages[var4] = GameUiPainter.cornerImage;
            }
         }
      }

      if (var1 != null) {
         for(var6 = 0; var6 < var1.length; ++var6) {
            short var7 = var1[var6];
            if (var7 > 0 && var7 < imageCount && tileImages[var7] == null) {
               tileImages[var7] = GameUiPainter.cornerImage;
            }
         }
      }

      try {
         byte[] var11 = Game.loadBytes(805336121);
         ByteArrayInputStream var12 = new ByteArrayInputStream(var11);
         DataInputStream var5 = new DataInputStream(var12);
         var14 = var5.readInt();

         // Index 0 is never loaded because id 0 is an empty cell.
         for(int var13 = 1; var13 < var14; ++var13) {
            int var8 = var5.readInt();
            byte[] var9 = new byte[var8];
            // Every entry's bytes are read even when unused, because the stream is sequential.
            var5.read(var9);
            // Marked ids get their real image and all others become null. If the resource lists
            // fewer entries than imageCount, marked ids past its end keep the marker image.
            if (tileImages[var13] != null) {
               tileImages[var13] = Image.createImage(var9, 0, var8);
            } else {
               tileImages[var13] = null;
            }
         }
      } catch (Exception var10) {
         var10.printStackTrace();
      }

   }

   /**
    * This collects cells whose image is larger than one tile and whose tileInfo column 4 is 0.
    * Those are drawn each frame over the buffer so they can overlap actors. Every nonzero id in
    * tiles needs a loaded image here.
    */
   public final void buildAnimList() {
      Vector var1 = new Vector();

      for(int var2 = 0; var2 < this.tiles.length; ++var2) {
         for(int var3 = 0; var3 < this.tiles[0].length; ++var3) {
            int var4 = tileIndex(this.tiles[var2][var3]);
            if (tileInfo[this.tiles[var2][var3] & 2047][4] == 0 && var4 > 0 && (tileImages[var4].getWidth() > this.tileWidth || tileImages[var4].getHeight() > this.tileHeight)) {
               int[] var5 = new int[]{var2, var3, var4};
               var1.addElement(var5);
            }
         }
      }

      int var6 = var1.size();
      this.animTiles = null;
      this.animTiles = new int[var6][];

      for(int var7 = 0; var7 < var6; ++var7) {
         int[] var9 = (int[])((int[])var1.elementAt(var7));
         this.animTiles[var7] = var9;
      }

      this.animStates = null;
      this.animStates = new int[var6][6];

      for(int var8 = 0; var8 < this.animTiles.length; ++var8) {
         int var10 = this.animTiles[var8][0];
         int var11 = this.animTiles[var8][1];
         int[] var12 = new int[6];
         var12[0] = 0;
         var12[1] = var8;
         var12[2] = var10;
         var12[3] = var11;
         tileIndex(this.animTiles[var8][2]);
         // For flip mode 1, columns 0 and 1 of tileInfo are stored in swapped order.
         if (tileFlip(this.tiles[var10][var11]) == 1) {
            var12[4] = tileInfo[this.animTiles[var8][2] & 2047][1];
            var12[5] = tileInfo[this.animTiles[var8][2] & 2047][0];
         } else {
            var12[4] = tileInfo[this.animTiles[var8][2] & 2047][0];
            var12[5] = tileInfo[this.animTiles[var8][2] & 2047][1];
         }

         this.animStates[var8] = var12;
      }

      this.sortAnimList(this.animStates, 0, this.animStates.length - 1);
   }

   /**
    * This redraws the whole buffer. Tiles that fit within one tile go through Graphics without a
    * transform, and oversized ones go through DirectGraphics with their flip.
    */
   public final void drawTiles() {
      DirectGraphics var1 = DirectUtils.getDirectGraphics(this.bufferGraphics);
      this.bufferGraphics.setColor(bgColor);
      this.bufferGraphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
      int var2 = this.tileWidth / 2;
      int var3 = this.tileHeight / 2;

      for(int var4 = 0; var4 < this.mapRows; ++var4) {
         for(int var5 = 0; var5 < this.mapCols; ++var5) {
            int var6 = tileIndex(this.tiles[var4][var5]);
            if (var6 > 0 && var6 < imageCount && (tileImages[var6].getWidth() <= this.tileWidth && tileImages[var6].getHeight() <= this.tileHeight && var6 != 398)) {
               // This is the isometric projection. With tileWidth 32, tileHeight 10 and no scroll,
               // row 3 column 1 lands at x 48 and y 30.
               int var7 = (var4 - var5) * var2 + var2 - this.scrollX;
               int var8 = (var4 + var5) * var3 + this.tileHeight - this.scrollY;
               // Anything more than a tile outside the clip is skipped.
               if (var7 >= -this.tileWidth && var8 >= -this.tileHeight && var7 <= this.clipWidth + this.tileWidth && var8 <= this.clipHeight + this.tileHeight) {
                  int var9 = var7 - tileInfo[this.tiles[var4][var5] & 2047][2];
                  int var10 = var8 - tileInfo[this.tiles[var4][var5] & 2047][3];
                  this.bufferGraphics.drawImage(tileImages[var6], var9, var10, 20);
               }
            }
         }
      }

      for(int var11 = 0; var11 < this.animTiles.length; ++var11) {
         int var12 = var11;
         int var13 = this.animTiles[var12][0];
         int var14 = this.animTiles[var12][1];
         int var15 = tileIndex(this.animTiles[var12][2]);
         int var16 = tileFlip(this.tiles[var13][var14]);
         int var17 = (var13 - var14) * var2 + var2 - this.scrollX;
         int var18 = (var13 + var14) * var3 + this.tileHeight - this.scrollY;
         int var19 = tileImages[var15].getWidth();
         int var20 = tileImages[var15].getHeight();
         int var21;
         int var22;
         if (var16 == 1) {
            // Under a horizontal flip the anchor is measured from the right edge. A 48 pixel wide
            // image with offset 10 anchors at 38.
            var21 = var17 - (var19 - tileInfo[this.animTiles[var12][2] & 2047][2]);
            var22 = var18 - tileInfo[this.animTiles[var12][2] & 2047][3];
         } else {
            var21 = var17 - tileInfo[this.animTiles[var12][2] & 2047][2];
            var22 = var18 - tileInfo[this.animTiles[var12][2] & 2047][3];
         }

         if (var21 + var19 >= -this.tileWidth && var22 + var20 >= -this.tileHeight && var21 <= this.clipWidth + this.tileWidth && var22 <= this.clipHeight + this.tileHeight) {
            var1.drawImage(tileImages[var15], var21, var22, 20, transforms[var16]);
         }
      }

   }

   /**
    * The layers are drawn in a fixed order: the wrapped buffer, the arrows, the points, the
    * oversized tiles interleaved with actors, the remaining actors, and finally the labels on top
    * of everything.
    */
   public final void paint(Graphics var1, int var2, int var3) {
      DirectGraphics var4 = DirectUtils.getDirectGraphics(var1);
      // These are the buffer's wrap offsets. Java's % can be negative, so it is folded back into
      // range below. With clipWidth 256, a scrollX of -40 gives var5 = 216 and var7 = 40, and a
      // scrollX of 300 gives var5 = 44 and var7 = 212.
      int var5 = this.scrollX % this.clipWidth;
      int var6 = this.scrollY % this.clipHeight;
      int var7 = this.clipWidth - var5;
      int var8 = this.clipHeight - var6;
      if (var5 < 0) {
         var5 = this.clipWidth + var5;
         var7 = this.clipWidth - var5;
      }

      if (var6 < 0) {
         var6 = this.clipHeight + var6;
         var8 = this.clipHeight - var6;
      }

      // the buffer wraps around, so it is drawn in four parts
      this.drawClippedBuffer(var1, var5, var6, var7, var8, var2, var3);
      this.drawClippedBuffer(var1, 0, var6, var5, var8, var2 + var7, var3);
      this.drawClippedBuffer(var1, var5, 0, var7, var6, var2, var3 + var8);
      this.drawClippedBuffer(var1, 0, 0, var5, var6, var2 + var7, var3 + var8);
      this.drawNames(var1);
      GameState.drawPoints(var1);
      int var9 = this.tileWidth / 2;
      int var10 = this.tileHeight / 2;

      // If anything in this loop throws, the remaining tiles are skipped for the frame. Actors not
      // yet drawn still appear through the loop below, because their flags stay 0.
      try {
         int var11 = 0;
         if (this.visibleAnims != null) {
            int var12 = this.visibleAnims.length;

            for(int var13 = 0; var13 < var12; ++var13) {
               if (this.visibleAnims[var13][0] == 0) {
                  int var14 = this.visibleAnims[var13][1];
                  int var15 = this.animTiles[var14][0];
                  int var16 = this.animTiles[var14][1];
                  int var17 = tileIndex(this.animTiles[var14][2]);
                  int var18 = tileFlip(this.tiles[var15][var16]);
                  int var19 = (var15 - var16) * var9 + var9 - this.scrollX;
                  int var20 = (var15 + var16) * var10 + this.tileHeight - this.scrollY;
                  int var21 = tileImages[var17].getWidth();
                  int var22 = tileImages[var17].getHeight();
                  int var23;
                  int var24;
                  if (var18 == 1) {
                     var23 = var19 - (var21 - tileInfo[this.animTiles[var14][2] & 2047][2]);
                     var24 = var20 - tileInfo[this.animTiles[var14][2] & 2047][3];
                  } else {
                     var23 = var19 - tileInfo[this.animTiles[var14][2] & 2047][2];
                     var24 = var20 - tileInfo[this.animTiles[var14][2] & 2047][3];
                  }

                  // actors standing in front of this tile are drawn before it
                  long var25;
                  if (this.renderQueue != null) {
                     for(int var27 = 0; var27 < this.renderQueue.length; ++var27) {
                        // Column 0 is a drawn flag. Setting it to 1 keeps an actor that sits in
                        // front of several tiles from being drawn more than once in the same
                        // frame.
                        if (this.renderQueue[var27][0] == 0L) {
                           var25 = this.renderQueue[var27][3];
                           long var29 = this.renderQueue[var27][4];
                           // An actor whose row and column are both no greater than the tile's is
                           // drawn first, so the tile covers it.
                           if (var25 <= (long)var15 && var29 <= (long)var16) {
                              this.renderQueue[var27][0] = 1L;
                              if (this.renderQueue[var27][1] == 3L) {
                                 GameScreen.player.paint(var1);
                              } else {
                                 GameScreen.getInstance().drawActor(var1, this.renderQueue[var27][1], this.renderQueue[var27][2]);
                              }
                           }
                        }
                     }
                  }

                  var4.drawImage(tileImages[var17], var23, var24, 20, transforms[var18]);
               }
            }
         }
      } catch (Exception var28) {
      }

      if (this.renderQueue != null) {
         int var30 = this.renderQueue.length;

         // This draws every actor still unflagged, then clears all flags to 0 so the next frame
         // starts fresh.
         for(int var31 = 0; var31 < var30; ++var31) {
            if (this.renderQueue[var31][0] == 0L) {
               this.renderQueue[var31][0] = 1L;
               if (this.renderQueue[var31][1] == 3L) {
                  GameScreen.player.paint(var1);
               } else {
                  GameScreen.getInstance().drawActor(var1, this.renderQueue[var31][1], this.renderQueue[var31][2]);
               }
            }

            this.renderQueue[var31][0] = 0L;
         }
      }

      this.drawLabels(var1);
   }

   /**
    * Scrolling comes first, so that the visible oversized tiles are picked for the new scroll
    * position.
    */
   public final void update() {
      this.scrollToPlayer();
      this.refresh();
   }

   public final void scrollToPlayer() {
      if (GameScreen.player != null) {
         int[] var1 = new int[]{GameScreen.player.getPosX(), GameScreen.player.getPosY()};
         // The player is kept at a point 30 pixels left of the clip centre and 10 pixels above the
         // centre of the clip without its spare rows.
         int var2 = this.scrollX + this.clipWidth / 2 - 30;
         int var3 = this.scrollX + this.clipWidth / 2 - 30;
         int var4 = this.scrollY + (this.clipHeight - this.extraCols * this.tileHeight) / 2 - 10;
         int var5 = this.scrollY + (this.clipHeight - this.extraCols * this.tileHeight) / 2 - 10;
         int var6 = 0;
         int var7 = 0;
         this.scrollStep = 4;
         int var8 = 6;
         if (GameScreen.followingPlayer) {
            var8 = 36;
         }

         int[] var9 = GameScreen.player.getMoveDelta();
         // The scroll directions are 2 for left, 3 for right, 0 for up and 1 for down.
         if (var1[0] < var2) {
            if (var9[0] != 0) {
               this.scrollStep = var9[0];
            } else {
               var6 = var2 - var1[0];
               // While standing still, the step is the remaining distance, capped at 6, or at 36
               // while following.
               this.scrollStep = var6 >= var8 ? var8 : var6;
            }

            this.scrollDirection((byte)2);
         } else if (var1[0] > var3) {
            if (var9[0] != 0) {
               this.scrollStep = var9[0];
            } else {
               var6 = var1[0] - var3;
               this.scrollStep = var6 >= var8 ? var8 : var6;
            }

            this.scrollDirection((byte)3);
         }

         if (var1[1] < var4) {
            if (var9[1] != 0) {
               this.scrollStep = var9[1];
            } else {
               var7 = var4 - var1[1];
               this.scrollStep = var7 >= var8 ? var8 : var7;
            }

            this.scrollDirection((byte)0);
         } else if (var1[1] > var5) {
            if (var9[1] != 0) {
               this.scrollStep = var9[1];
            } else {
               var7 = var1[1] - var5;
               this.scrollStep = var7 >= var8 ? var8 : var7;
            }

            this.scrollDirection((byte)1);
         }

         // Following ends only when the player sits exactly on the target point and progress has
         // reached 100. Until then progress rises by 2 per update.
         if (GameScreen.followingPlayer && var1[0] == var2 && var1[1] == var4 && GameScreen.loadingProgress >= 100) {
            if (GameScreen.loadingLines == null) {
               GameScreen var10 = GameScreen.getInstance();
               // This is two thirds of the screen width: 176 / 3 = 58, shifted left once gives
               // 116.
               int var11 = GameScreen.screenWidth / 3 << 1;
               String[] var12 = GameUiPainter.wrapText(var10.loadingText, var11, Game.smallFont);
               GameScreen.loadingLines = var12;
            }

            GameScreen.followingPlayer = false;
            GameScreen.loadingProgress = 100;
            GameScreen.targetPending = false;
            GameScreen.getInstance().trySelectPendingMonster();
            GameScreen.getInstance().tickCountdown();
            GameState.resetState();
         } else if (GameScreen.followingPlayer) {
            GameScreen.loadingProgress += 2;
         }
      }

   }

   public final void refresh() {
      this.collectVisibleAnims();
      this.buildEffects();
   }

   /**
    * This keeps only oversized tiles that overlap the full screen rectangle. paint recomputes
    * their positions, so this only decides which tiles are drawn.
    */
   public final void collectVisibleAnims() {
      Vector var1 = new Vector();
      int var2 = this.tileWidth / 2;
      int var3 = this.tileHeight / 2;

      for(int var4 = 0; var4 < this.animStates.length; ++var4) {
         int var5 = this.animStates[var4][2];
         int var6 = this.animStates[var4][3];
         int var7 = this.animStates[var4][1];
         int var8 = tileIndex(this.animTiles[var7][2]);
         int var9 = tileFlip(this.tiles[var5][var6]);
         int var10 = (var5 - var6) * var2 + var2 - this.scrollX;
         int var11 = (var5 + var6) * var3 + this.tileHeight - this.scrollY;
         int var12 = tileImages[var8].getWidth();
         int var13 = tileImages[var8].getHeight();
         int var14;
         int var15;
         if (var9 == 1) {
            var14 = var10 - (var12 - tileInfo[this.animTiles[var7][2] & 2047][2]);
            var15 = var11 - tileInfo[this.animTiles[var7][2] & 2047][3];
         } else {
            var14 = var10 - tileInfo[this.animTiles[var7][2] & 2047][2];
            var15 = var11 - tileInfo[this.animTiles[var7][2] & 2047][3];
         }

         if (GameUiPainter.rectsOverlap(var14, var15, var12, var13, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
            int[] var16 = new int[6];
            var16[0] = 0;
            var16[1] = var7;
            var16[2] = var5;
            var16[3] = var6;
            var16[4] = this.animStates[var4][4];
            var16[5] = this.animStates[var4][5];
            var1.addElement(var16);
         }
      }

      int var17 = var1.size();
      this.visibleAnims = null;
      this.visibleAnims = new int[var17][6];

      for(int var18 = 0; var18 < var17; ++var18) {
         int[] var19 = (int[])((int[])var1.elementAt(var18));
         this.visibleAnims[var18] = var19;
      }

   }

   public final void buildEffects() {
      Vector var1 = new Vector();
      if (GameScreen.actors != null && GameScreen.player != null) {
         int var2 = GameScreen.actors.size();

         for(int var3 = 0; var3 < var2; ++var3) {
            Walker var4 = GameScreen.getInstance().getActorAt(var3);
            // A null actor shortens the scan by one without removing anything.
            if (var4 == null) {
               --var3;
               --var2;
            } else if (GameScreen.player == null || var4.getActorType() != 0 || GameScreen.player.getRace() != var4.getRace() || GameState.showClan) {
               if (var4.expired) {
                  // After a removal the index and count step back, so the next actor is not
                  // skipped.
                  GameScreen.actors.removeElementAt(var3);
                  if (GameScreen.currentTarget != null && GameScreen.currentTarget.getId() == var4.getId()) {
                     GameScreen.clearState();
                  }

                  var4 = null;
                  --var3;
                  --var2;
               } else {
                  // An actor whose key was marked with GameState.putValue is removed while it has
                  // HP left. One with none is set to state 8 and kept.
                  if (GameState.removeValue(var4.toKey()) && var4.getState() != 8) {
                     if (var4.getHp() > 0L) {
                        GameScreen.actors.removeElementAt(var3);
                        if (GameScreen.currentTarget != null && GameScreen.currentTarget.getId() == var4.getId()) {
                           GameScreen.clearState();
                        }

                        var4 = null;
                        --var3;
                        --var2;
                        continue;
                     }

                     var4.setState((byte)8);
                  }

                  var4.setFrameWraps(var3);
                  var4.update();
                  if (var4.isOnScreen()) {
                     var4.setVisible(true);
                     int var5 = var4.getPosX();
                     int var6 = var4.getPosY();
                     // Each queue row is {drawn flag, actor type, id, row, column}. Row and column
                     // come from the actor's pixel position through isoRow and isoCol.
                     long[] var7 = new long[]{0L, var4.getActorType(), (long)var4.getId(), (long)this.isoRow(var5, var6), (long)this.isoCol(var5, var6)};
                     var1.addElement(var7);
                  } else {
                     var4.setVisible(false);
                  }
               }
            }
         }

         // The queue is rebuilt only when both actors and player exist. Otherwise the previous
         // frame's queue stays in place.
         int var8 = var1.size();
         this.renderQueue = null;
         this.renderQueue = new long[1 + var8][5];

         for(int var9 = 0; var9 < var8; ++var9) {
            long[] var10 = (long[])((long[])var1.elementAt(var9));
            this.renderQueue[var9 + 1] = var10;
         }

         GameScreen.player.update();
         // Queue slot 0 always holds the player before sorting. Kind 3 is what paint tests for
         // when it calls player.paint instead of drawActor, and 8888 is the player's id.
         long[] var11 = new long[]{0L, 3L, 8888L, (long)GameScreen.player.getTileX(), (long)GameScreen.player.getTileY()};
         this.renderQueue[0] = var11;
         // order by depth (row + column)
         this.sortQueue(this.renderQueue, 0, this.renderQueue.length - 1);
      }

   }

   public final void sortAnimList(int[][] var1, int var2, int var3) {
   }

   /**
    * This quicksort orders queue rows by row + column, taken from columns 3 and 4. The pivot is
    * the first row's key. Rows with equal depth may end up in any order.
    */
   public final void sortQueue(long[][] var1, int var2, int var3) {
      if (var2 < var3) {
         long var4 = var1[var2][3] + var1[var2][4];
         int var6 = var2 - 1;
         int var7 = var3 + 1;

         while(true) {
            while(var1[++var6][4] + var1[var6][3] < var4) {
            }

            while(var1[--var7][4] + var1[var7][3] > var4) {
            }

            if (var6 >= var7) {
               this.sortQueue(var1, var2, var6 - 1);
               this.sortQueue(var1, var7 + 1, var3);
               return;
            }

            this.swapRows(var1[var6], var1[var7]);
         }
      }
   }

   /**
    * The contents are exchanged rather than the references, so each queue slot keeps its own array
    * object. Both rows must have the same length, and the queue always uses 5.
    */
   public final void swapRows(long[] var1, long[] var2) {
      int var3 = var1.length;
      long[] var4 = new long[var3];

      for(int var5 = 0; var5 < var3; ++var5) {
         var4[var5] = var1[var5];
         var1[var5] = var2[var5];
         var2[var5] = var4[var5];
      }

   }

   /**
    * Steps larger than a tile are cut to 8. With tileHeight 10, a follow step of 36 becomes 8.
    */
   public final void scrollDirection(byte var1) {
      int var2 = this.scrollStep;
      if (var2 > this.tileWidth || var2 > this.tileHeight) {
         var2 = 8;
      }

      this.scroll(var1, var2);
   }

   /**
    * firstCol and firstRow hold the world pixel position of the buffer's first tile column and
    * row, and they move in whole tiles. The buffer is only redrawn one strip at a time when
    * scrolling crosses a tile boundary; drawTiles is not called again.
    */
   public final void scroll(byte var1, int var2) {
      if (var1 == 2) {
         this.scrollX -= var2;
         if (this.scrollX < this.firstCol) {
            // The edge is moved back before drawing, because drawVerticalStrip takes its buffer
            // column from this.firstCol and must write into the slot that now becomes the left
            // edge.
            this.firstCol -= this.tileWidth;
            this.drawVerticalStrip(this.firstCol, this.firstRow);
         }
      } else if (var1 == 3) {
         this.scrollX += var2;
         if (this.scrollX > this.firstCol + this.extraCols * this.tileWidth) {
            // The strip is drawn before firstCol advances. World x firstCol + clipWidth maps to
            // the same buffer column as firstCol, so the new right-hand tiles overwrite the column
            // that is scrolling out.
            this.drawVerticalStrip(this.firstCol + this.clipWidth, this.firstRow);
            this.firstCol += this.tileWidth;
         }
      } else if (var1 == 0) {
         this.scrollY -= var2;
         if (this.scrollY < this.firstRow) {
            this.firstRow -= this.tileHeight;
            this.drawHorizontalStrip(this.firstCol, this.firstRow);
         }
      } else if (var1 == 1) {
         this.scrollY += var2;
         if (this.scrollY > this.firstRow + this.extraCols * this.tileHeight) {
            // The same wrap rule applies vertically: firstRow + clipHeight lands in the buffer row
            // that firstRow occupies, so the new strip is drawn before firstRow moves.
            this.drawHorizontalStrip(this.firstCol, this.firstRow + this.clipHeight);
            this.firstRow += this.tileHeight;
         }
      }

   }

   public final void drawVerticalStrip(int var1, int var2) {
      // The strip is one tile wide and wraps at the buffer's bottom edge. var3 tiles fit from the
      // wrapped start row down to the bottom, and the rest start again at buffer y 0. With
      // clipHeight 210, tileHeight 10 and rows 21, a var2 of 50 gives 21 - 5 = 16 tiles from y 50,
      // then 5 from y 0.
      int var3 = this.rows - var2 % this.clipHeight / this.tileHeight;
      // Java's % keeps the sign of a negative var2. A var2 of -50 gives -50 % 210 = -50, so var3
      // is 5: five tiles from buffer y 160 down to 210, then 16 from y 0.
      if (var2 < 0) {
         var3 = -(var2 % this.clipHeight) / this.tileHeight;
      }

      int var4 = this.firstCol % this.clipWidth;
      int var5 = this.firstRow % this.clipHeight;
      int var6 = this.tileWidth / 2;
      int var7 = this.tileHeight / 2;
      if (var4 < 0) {
         var4 += this.clipWidth;
      }

      if (var5 < 0) {
         var5 += this.clipHeight;
      }

      this.bufferGraphics.setColor(bgColor);
      this.bufferGraphics.fillRect(var4, 0, this.tileWidth, this.clipHeight);

      int var8;
      for(var8 = 0; var8 < var3; ++var8) {
         if (var8 == 0) {
            this.firstInLine = true;
         } else {
            this.firstInLine = false;
         }

         if (var8 == var3 - 1) {
            this.lastInLine = true;
         } else {
            this.lastInLine = false;
         }

         // This turns a screen pixel into map row and column by inverting the projection. With
         // tileWidth 32 and tileHeight 10, x 64 and y 50 give half-steps 4 and 10, so row (4 + 10)
         // >> 1 = 7 and column (10 - 4) >> 1 = 3.
         int var9 = var1 / var6;
         int var10 = (var2 + var8 * this.tileHeight) / var7;
         this.drawTileRegion(this.bufferGraphics, var4, var5, var9 + var10 >> 1, var10 - var9 >> 1, true);
         var5 += this.tileHeight;
      }

      var5 = 0;

      // Rows that no longer fit below the wrapped start continue from the top of the buffer, so
      // the strip still fills exactly rows tiles.
      for(var8 = var3; var8 < this.rows; ++var8) {
         if (var8 == var3) {
            this.firstInLine = true;
         } else {
            this.firstInLine = false;
         }

         if (var8 == this.rows - 1) {
            this.lastInLine = true;
         } else {
            this.lastInLine = false;
         }

         int var11 = var1 / var6;
         int var12 = (var2 + var8 * this.tileHeight) / var7;
         this.drawTileRegion(this.bufferGraphics, var4, var5, var11 + var12 >> 1, var12 - var11 >> 1, true);
         var5 += this.tileHeight;
      }

   }

   public final void drawHorizontalStrip(int var1, int var2) {
      int var3 = this.cols - var1 % this.clipWidth / this.tileWidth;
      if (var1 < 0) {
         var3 = -(var1 % this.clipWidth) / this.tileWidth;
      }

      int var4 = this.firstCol % this.clipWidth;
      int var5 = this.firstRow % this.clipHeight;
      int var6 = this.tileWidth / 2;
      int var7 = this.tileHeight / 2;
      if (var4 < 0) {
         var4 += this.clipWidth;
      }

      if (var5 < 0) {
         var5 += this.clipHeight;
      }

      this.bufferGraphics.setColor(bgColor);
      this.bufferGraphics.fillRect(0, var5, this.clipWidth, this.tileHeight);

      int var8;
      for(var8 = 0; var8 < var3; ++var8) {
         if (var8 == 0) {
            this.firstInCol = true;
         } else {
            this.firstInCol = false;
         }

         if (var8 == var3 - 1) {
            this.lastInCol = true;
         } else {
            this.lastInCol = false;
         }

         int var9 = (var1 + var8 * this.tileWidth) / var6;
         int var10 = var2 / var7;
         this.drawTileRegion(this.bufferGraphics, var4, var5, var9 + var10 >> 1, var10 - var9 >> 1, false);
         var4 += this.tileWidth;
      }

      var4 = 0;

      for(var8 = var3; var8 < this.cols; ++var8) {
         if (var8 == var3) {
            this.firstInCol = true;
         } else {
            this.firstInCol = false;
         }

         if (var8 == this.cols - 1) {
            this.lastInCol = true;
         } else {
            this.lastInCol = false;
         }

         int var11 = (var1 + var8 * this.tileWidth) / var6;
         int var12 = var2 / var7;
         this.drawTileRegion(this.bufferGraphics, var4, var5, var11 + var12 >> 1, var12 - var11 >> 1, false);
         var4 += this.tileWidth;
      }

   }

   // draws the parts of the neighbouring tiles that overlap one buffer cell
   public final void drawTileRegion(Graphics var1, int var2, int var3, int var4, int var5, boolean var6) {
      // var8 is one less than half the tile height. With tileHeight fixed at 10 in readMap, var8
      // is 4, var8 + 1 is 5 and var8 + 2 is 6.
      int var7 = this.tileWidth >> 1;
      int var8 = (this.tileHeight >> 1) - 1;
      int var9 = 0;
      int var10 = 0;
      int var11 = 0;
      int var12 = 0;
      // var6 is true for cells of a vertical strip and false for a horizontal one. Each case pulls
      // in different neighbour halves because the strip's seam runs along a different edge.
      if (var6) {
         var9 = var4 - 1;
         var10 = var5;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            // This uses the same filter as drawTiles. Oversized tiles and id 398, which is the
            // value of blankTile, are left out here.
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               if (var12 == 0) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     // The literal 4 equals var8 only while tileHeight is 10.
                     var1.drawRegion(tileImages[var11], var7, 0, var7, this.tileHeight - 1, regionFlips[var12], var2, var3 - 4, 20);
                  }
               } else if (var12 == 1) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], 0, var8, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, this.tileHeight - 1, regionFlips[var12], var2, var3 - 4, 20);
                  }
               } else if (var12 == 2) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, this.tileHeight - 1, regionFlips[var12], var2, var3 - 4, 20);
                  }
               } else if (var12 == 3) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, this.tileHeight - 1, regionFlips[var12], var2, var3 - 4, 20);
                  }
               }
            }
         }

         var9 = var4;
         var10 = var5 - 1;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               if (var12 == 0) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], 0, var8, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, tileImages[var11].getHeight(), regionFlips[var12], var2 + var7, var3 - var8, 20);
                  }
               } else if (var12 == 1) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, tileImages[var11].getHeight(), regionFlips[var12], var2 + var7, var3 - var8, 20);
                  }
               } else if (var12 == 2) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, tileImages[var11].getHeight(), regionFlips[var12], var2 + var7, var3 - var8, 20);
                  }
               } else if (var12 == 3) {
                  if (this.firstInLine) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, tileImages[var11].getHeight(), regionFlips[var12], var2 + var7, var3 - var8, 20);
                  }
               }
            }
         }

         var9 = var4;
         var10 = var5;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               // The cell's own tile is drawn whole, placed by the anchor offsets in tileInfo
               // columns 2 and 3 relative to the cell centre.
               int var17 = var2 + var7 - tileInfo[this.tiles[var9][var10] & 2047][2];
               int var18 = var3 + this.tileHeight - tileInfo[this.tiles[var9][var10] & 2047][3];
               var1.drawRegion(tileImages[var11], 0, 0, tileImages[var11].getWidth(), tileImages[var11].getHeight(), regionFlips[var12], var17, var18, 20);
            }
         }

         // Only the last cell of a strip also draws the upper halves of the tiles below, because
         // no later cell in this strip covers them.
         if (this.lastInLine) {
            var9 = var4;
            var10 = var5 + 1;
            if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
               var11 = tileIndex(this.tiles[var9][var10]);
               var12 = tileFlip(this.tiles[var9][var10]);
               if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
                  if (var12 == 0) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8, regionFlips[var12], var2, var3 + var8 + 2, 20);
                  } else if (var12 == 1) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8, regionFlips[var12], var2, var3 + var8 + 2, 20);
                  } else if (var12 == 2) {
                     var1.drawRegion(tileImages[var11], var7, var8 + 1, var7, var8, regionFlips[var12], var2, var3 + var8 + 2, 20);
                  } else if (var12 == 3) {
                     var1.drawRegion(tileImages[var11], 0, var8 + 1, var7, var8, regionFlips[var12], var2, var3 + var8 + 2, 20);
                  }
               }
            }

            var9 = var4 + 1;
            var10 = var5;
            if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
               var11 = tileIndex(this.tiles[var9][var10]);
               var12 = tileFlip(this.tiles[var9][var10]);
               if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
                  if (var12 == 0) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 1) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 2) {
                     var1.drawRegion(tileImages[var11], 0, var8 + 1, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 3) {
                     var1.drawRegion(tileImages[var11], var7, var8 + 1, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  }
               }
            }
         }
      }

      if (!var6) {
         var9 = var4 - 1;
         var10 = var5;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               if (var12 == 0) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, var8, this.tileWidth, var8 + 1, regionFlips[var12], var2 - var7, var3, 20);
                  }
               } else if (var12 == 1) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], 0, var8, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, var8, this.tileWidth, var8 + 1, regionFlips[var12], var2 - var7, var3, 20);
                  }
               } else if (var12 == 2) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, this.tileWidth, var8 + 1, regionFlips[var12], var2 - var7, var3, 20);
                  }
               } else if (var12 == 3) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8 + 1, regionFlips[var12], var2, var3, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, this.tileWidth, var8 + 1, regionFlips[var12], var2 - var7, var3, 20);
                  }
               }
            }
         }

         var9 = var4;
         var10 = var5;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               int var19 = var2 + var7 - tileInfo[this.tiles[var9][var10] & 2047][2];
               int var21 = var3 + this.tileHeight - tileInfo[this.tiles[var9][var10] & 2047][3];
               var1.drawRegion(tileImages[var11], 0, 0, tileImages[var11].getWidth(), tileImages[var11].getHeight(), regionFlips[var12], var19, var21, 20);
            }
         }

         if (this.lastInCol) {
            var9 = var4;
            var10 = var5 - 1;
            if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
               var11 = tileIndex(this.tiles[var9][var10]);
               var12 = tileFlip(this.tiles[var9][var10]);
               if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
                  if (var12 == 0) {
                     var1.drawRegion(tileImages[var11], 0, var8, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else if (var12 == 1) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else if (var12 == 2) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  } else if (var12 == 3) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2 + var7, var3, 20);
                  }
               }
            }

            var9 = var4 + 1;
            var10 = var5;
            if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
               var11 = tileIndex(this.tiles[var9][var10]);
               var12 = tileFlip(this.tiles[var9][var10]);
               if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
                  if (var12 == 0) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 1) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 2) {
                     var1.drawRegion(tileImages[var11], 0, var8 + 1, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  } else if (var12 == 3) {
                     var1.drawRegion(tileImages[var11], var7, var8 + 1, var7, var8, regionFlips[var12], var2 + var7, var3 + var8 + 2, 20);
                  }
               }
            }
         }

         var9 = var4;
         var10 = var5 + 1;
         if (var9 >= 0 && var9 < this.mapRows && var10 >= 0 && var10 < this.mapCols) {
            var11 = tileIndex(this.tiles[var9][var10]);
            var12 = tileFlip(this.tiles[var9][var10]);
            if (var11 > 0 && var11 < imageCount && (tileImages[var11].getWidth() <= this.tileWidth && tileImages[var11].getHeight() <= this.tileHeight && var11 != 398)) {
               if (var12 == 0) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], var7, 0, var7, var8 + 1, regionFlips[var12], var2, var3 + var8 + 1, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, this.tileWidth, var8, regionFlips[var12], var2 - var7, var3 + var8 + 2, 20);
                  }
               } else if (var12 == 1) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], 0, 0, var7, var8 + 1, regionFlips[var12], var2, var3 + var8 + 1, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, 0, this.tileWidth, var8, regionFlips[var12], var2 - var7, var3 + var8 + 2, 20);
                  }
               } else if (var12 == 2) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], var7, var8, var7, var8 + 1, regionFlips[var12], var2, var3 + var8 + 1, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, var8, this.tileWidth, var8, regionFlips[var12], var2 - var7, var3 + var8 + 2, 20);
                  }
               } else if (var12 == 3) {
                  if (this.firstInCol) {
                     var1.drawRegion(tileImages[var11], 0, var8, var7, var8 + 1, regionFlips[var12], var2, var3 + var8 + 1, 20);
                  } else {
                     var1.drawRegion(tileImages[var11], 0, var8, this.tileWidth, var8, regionFlips[var12], var2 - var7, var3 + var8 + 2, 20);
                  }
               }
            }
         }
      }

   }

   /**
    * Parts with zero width or height are skipped, which happens when the scroll sits exactly on a
    * wrap edge. Widths are capped at the view size so the buffer's spare columns stay hidden.
    */
   public final void drawClippedBuffer(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      if (var4 > 0 && var5 > 0) {
         if (var4 > this.viewWidth) {
            var4 = this.viewWidth;
         }

         if (var5 > this.viewHeight) {
            var5 = this.viewHeight;
         }

         GameUiPainter.drawTransformedImage(var1, this.buffer, var2, var3, var4, var5, var6, var7, GameUiPainter.transformNone);
         // The full-screen clip is restored for the drawing that follows.
         var1.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }
   }

   public void drawNames(Graphics var1) {
      DirectGraphics var2 = DirectUtils.getDirectGraphics(var1);
      if (GameScreen.animFrames != null) {
         int var3 = this.tileWidth / 2;
         int var4 = this.tileHeight / 2;
         int var5 = 0;
         int var6 = arrowImages[var5].getWidth();
         int var7 = arrowImages[var5].getHeight();
         int var8 = labelBackground.getWidth();
         int var9 = labelBackground.getHeight();
         int var10 = 0;
         int var11 = 0;
         int var12 = 0;
         int var13 = 0;
         String var14 = "";
         // This maps a frame's direction 0 to 3 onto Sprite transforms, so var20[2] must stay
         // within 0 to 3.
         int[] var15 = new int[]{2, 0, 1, 3};

         for(int var16 = GameScreen.animFrames.length - 1; var16 >= 0; --var16) {
            int var17 = 0;
            int var18 = 0;

            for(int var19 = GameScreen.animFrames[var16].length - 1; var19 >= 0; --var19) {
               short[] var20 = GameScreen.animFrames[var16][var19];
               int var21 = (var20[0] - var20[1]) * var3 + var3 - this.scrollX;
               int var22 = (var20[0] + var20[1]) * var4 + this.tileHeight - this.scrollY;
               var17 += var21;
               var18 += var22;
               if (var21 >= -this.tileWidth && var22 >= -this.tileHeight && var21 <= this.clipWidth + this.tileWidth && var22 <= this.clipHeight + this.tileHeight) {
                  var21 -= 10;
                  var22 -= 9;
                  var1.drawRegion(arrowImages[var5], 0, 0, var6, var7, var15[var20[2]], var21, var22, 20);
               }
            }
         }
      }

   }

   public void drawLabels(Graphics var1) {
      DirectGraphics var2 = DirectUtils.getDirectGraphics(var1);
      if (GameScreen.animFrames != null) {
         int var3 = this.tileWidth / 2;
         int var4 = this.tileHeight / 2;
         int var5 = labelBackground.getWidth();
         int var6 = labelBackground.getHeight();
         int var7 = 0;
         int var8 = 0;
         int var9 = 0;
         int var10 = 0;
         String var11 = "";
         short var12 = 0;

         for(int var13 = GameScreen.animFrames.length - 1; var13 >= 0; --var13) {
            int var14 = 0;
            int var15 = 0;

            for(int var16 = GameScreen.animFrames[var13].length - 1; var16 >= 0; --var16) {
               short[] var17 = GameScreen.animFrames[var13][var16];
               int var18 = (var17[0] - var17[1]) * var3 + var3 - this.scrollX;
               int var19 = (var17[0] + var17[1]) * var4 + this.tileHeight - this.scrollY;
               var12 = var17[2];
               var14 += var18;
               var15 += var19;
            }

            // Each group must hold at least one frame or this divides by zero. The label sits four
            // tile heights, 40 pixels, above the group's average point.
            int var22 = var14 / GameScreen.animFrames[var13].length;
            int var23 = var15 / GameScreen.animFrames[var13].length - this.tileHeight * 4;
            String var21 = GameScreen.mapNames[var13][1];
            // var12 comes from the group's first frame, since the loop runs backwards.
            if (var12 == 0 || var12 == 2) {
               var22 -= this.tileWidth;
            }

            // frameTick % 3 makes the background bob by 0 to 2 pixels.
            var1.drawRegion(labelBackground, 0, 0, var5, var6, 0, var22, var23 + GameScreen.frameTick % 3, 20);
            int var20 = Game.smallFont.stringWidth(var21) + GameScreen.padding;
            int var24 = Game.fontHeight + 4;
            GameUiPainter.drawButton(var1, var22 + (var5 - var20) / 2, var23 - var24 - 2, var20, var24, var21, true);
         }
      }

   }

   public final int isoRow(int var1, int var2) {
      // The multiplication comes before the division. With tileHeight 10 and tileWidth 32, 10 / 32
      // would be 0. As an example, x 64 and y 50 give (50 + 20) / 10 = row 7.
      int var3 = var2 + (var1 - 0) * this.tileHeight / this.tileWidth;
      // A negative sum returns -1 instead of dividing, because integer division rounds -5 / 10 to
      // row 0. The -1 lets callers' bounds checks reject the point.
      return var3 < 0 ? -1 : var3 / this.tileHeight;
   }

   public final int isoCol(int var1, int var2) {
      // Same rule as isoRow. With x 64 and y 50, (50 - 20) / 10 gives column 3.
      int var3 = var2 - (var1 - 0) * this.tileHeight / this.tileWidth;
      return var3 < 0 ? -1 : var3 / this.tileHeight;
   }

   public static final IsoTileMap getInstance() {
      return instance;
   }

   /**
    * Bounds are not checked. The new id's image must already be in tileImages, and the change
    * reaches the buffer only when a strip covering it is redrawn.
    */
   public final void setTile(int var1, int var2, short var3) {
      if (this.tiles != null) {
         this.tiles[var1][var2] = var3;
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
    * A pixel outside the map, on id 0 or on a tile whose column 4 is not 1 counts as blocked.
    */
   public final boolean isWalkable(int var1, int var2) {
      int var3 = this.isoRow(var1, var2);
      int var4 = this.isoCol(var1, var2);
      if (var3 >= 0 && var3 < this.mapRows && var4 >= 0 && var4 < this.mapCols) {
         if (tileIndex(this.tiles[var3][var4]) == 0) {
            return false;
         }

         if (tileInfo[this.tiles[var3][var4] & 2047][4] == 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * toScreen and toWorld are exact inverses. They shift x by half of originX and leave y
    * unchanged.
    */
   public final int[] toScreen(int var1, int var2) {
      int[] var1X = new int[]{var1 + this.halfScrollX, var2 + this.halfScrollY};
      return var1X;
   }

   public final int[] toWorld(int var1, int var2) {
      int[] var1X = new int[]{var1 - this.halfScrollX, var2 - this.halfScrollY};
      return var1X;
   }

   /**
    * With originX 640 and tileWidth 32, the bounds are -304 and 336.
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
      int[] var1X = new int[]{this.originX, this.originY};
      return var1X;
   }

   // the low 11 bits of a map cell hold the tile id
   public final int tileIndex(int var1) {
      return var1 & 2047;
   }

   // bits 12-15 of a map cell hold the flip mode
   public final int tileFlip(int var1) {
      // The result can be 0 to 15, but it indexes the four-entry transforms and regionFlips
      // tables, so map cells must only use 0 to 3. Bit 11 is read by neither this nor tileIndex.
      return var1 >> 12 & 15;
   }

   public final int worldCol(int var1, int var2) {
      int[] var3 = this.toWorld(var1, var2);
      return this.isoCol(var3[0], var3[1]);
   }

   public final int worldRow(int var1, int var2) {
      int[] var3 = this.toWorld(var1, var2);
      return this.isoRow(var3[0], var3[1]);
   }

   // A* search over the tile grid; returns the path from the goal back to the start
   public final Vector findPath(int var1, int var2, int var3, int var4) {
      Vector var5 = new Vector();
      Vector var6 = new Vector();
      // The start cell is never tested with canEnter, so a path can begin on a blocked tile.
      var5.addElement(new PathNode(var1, var2, (PathNode)null, 0, 0, (byte)2));

      PathNode var7;
      while(!var5.isEmpty()) {
         int var8 = 0;
         int var9 = 0;

         // This is a linear scan for the lowest cost + estimate. On ties the earliest node in the
         // open list wins.
         for(int var10 = 0; var10 < var5.size(); ++var10) {
            var7 = (PathNode)var5.elementAt(var10);
            int var11 = var7.getCost() + var7.getEstimate();
            if (var10 == 0) {
               var8 = var11;
            } else if (var11 < var8) {
               var8 = var11;
               var9 = var10;
            }
         }

         var7 = (PathNode)var5.elementAt(var9);
         // Each entry in the result is {row, column, direction}, with the goal first. The start
         // node is the last entry and carries direction 2.
         if (var7.getX() == var3 && var7.getY() == var4) {
            Vector var14 = new Vector();
            var14.addElement(new int[]{var7.getX(), var7.getY(), var7.getDir()});

            for(PathNode var15 = var7.getParent(); var15 != null; var15 = var15.getParent()) {
               var14.addElement(new int[]{var15.getX(), var15.getY(), var15.getDir()});
            }

            return var14;
         }

         var5.removeElementAt(var9);
         var6.addElement(var7);
         // Neighbours are always added in this order. Because ties pick the earliest open node,
         // changing the order can change which of several equal paths is returned.
         this.expandNode(var7, (byte)6, var3, var4, var5, var6);
         this.expandNode(var7, (byte)2, var3, var4, var5, var6);
         this.expandNode(var7, (byte)0, var3, var4, var5, var6);
         this.expandNode(var7, (byte)4, var3, var4, var5, var6);
         this.expandNode(var7, (byte)7, var3, var4, var5, var6);
         this.expandNode(var7, (byte)5, var3, var4, var5, var6);
         this.expandNode(var7, (byte)1, var3, var4, var5, var6);
         this.expandNode(var7, (byte)3, var3, var4, var5, var6);
      }

      // The open list ran empty, so the goal cannot be reached from the start.
      return null;
   }

   public final boolean containsNode(Vector var1, PathNode var2) {
      for(int var3 = 0; var3 < var1.size(); ++var3) {
         PathNode var4 = (PathNode)var1.elementAt(var3);
         if (var4.getX() == var2.getX() && var4.getY() == var2.getY()) {
            return true;
         }
      }

      return false;
   }

   public final void expandNode(PathNode var1, byte var2, int var3, int var4, Vector var5, Vector var6) {
      int var7 = 0;
      int var8 = 0;
      int var9 = 0;
      int var10 = var1.getX();
      int var11 = var1.getY();
      // Direction codes map to steps as follows. 6 is row -1, 2 is row +1, 0 is column -1 and 4 is
      // column +1, each costing 10. 7 is (-1,-1), 5 is (-1,+1), 1 is (+1,-1) and 3 is (+1,+1),
      // each costing 14.
      if (var2 == 6) {
         var7 = var10 - 1;
         var8 = var11;
         var9 = 10;
      } else if (var2 == 2) {
         var7 = var10 + 1;
         var8 = var11;
         var9 = 10;
      } else if (var2 == 0) {
         var7 = var10;
         var8 = var11 - 1;
         var9 = 10;
      } else if (var2 == 4) {
         var7 = var10;
         var8 = var11 + 1;
         var9 = 10;
      } else if (var2 == 7) {
         var7 = var10 - 1;
         var8 = var11 - 1;
         var9 = 14;
      } else if (var2 == 5) {
         var7 = var10 - 1;
         var8 = var11 + 1;
         var9 = 14;
      } else if (var2 == 1) {
         var7 = var10 + 1;
         var8 = var11 - 1;
         var9 = 14;
      } else if (var2 == 3) {
         var7 = var10 + 1;
         var8 = var11 + 1;
         var9 = 14;
      }

      if (var7 >= 0 && var7 < this.mapRows && var8 >= 0 && var8 < this.mapCols) {
         // This estimate weights the row distance by tileWidth and the column distance by 1, then
         // scales the result by tileHeight. With 32 and 10, a gap of 2 rows and 3 columns gives
         // (64 + 3) * 10 = 670. That is far above the step costs of 10 and 14, so the estimate
         // dominates which node is picked next.
         int var12 = (Math.abs(var7 - var3) * this.tileWidth + Math.abs(var8 - var4)) * this.tileHeight;
         int var13 = var1.getCost() + var9;
         PathNode var14 = new PathNode(var7, var8, var1, var13, var12, var2);
         tileIndex(this.tiles[var7][var8]);
         if (this.canEnter(var7, var8, var2) && !this.containsNode(var6, var14)) {
            for(int var15 = 0; var15 < var5.size(); ++var15) {
               PathNode var16 = (PathNode)var5.elementAt(var15);
               if (var16.getX() == var7 && var16.getY() == var8) {
                  // A cell that is already open is never added twice. It is reparented only if
                  // this route reaches it more cheaply. Its estimate stays the same because the
                  // cell has not changed.
                  if (var16.getCost() > var1.getCost() + var9) {
                     var16.setParent(var1);
                     var16.setCost(var1.getCost() + var9);
                     var16.setDir(var2);
                  }

                  return;
               }
            }

            var5.addElement(var14);
         }
      }

   }

   public final boolean canEnter(int var1, int var2, int var3) {
      boolean var4 = false;
      int var5 = var1;
      int var6 = var2;
      if (var5 >= 0 && var5 < this.mapRows && var6 >= 0 && var6 < this.mapCols) {
         if (tileIndex(this.tiles[var5][var6]) == 0) {
            return false;
         }

         // A tile is passable only when its id is nonzero and column 4 of its tileInfo row is 1.
         if (tileInfo[this.tiles[var5][var6] & 2047][4] == 1) {
            // diagonal moves need both side tiles to be passable
            if (var3 == 7) {
               // The side tiles are the two cells that share an edge with both the previous cell
               // and the target. A step 7 from (5,5) to (4,4) checks (5,4) and (4,5).
               if (!this.hasPassableTile(var5 + 1, var6)) {
                  return false;
               }

               if (!this.hasPassableTile(var5, var6 + 1)) {
                  return false;
               }
            } else if (var3 == 5) {
               if (!this.hasPassableTile(var5 + 1, var6)) {
                  return false;
               }

               if (!this.hasPassableTile(var5, var6 - 1)) {
                  return false;
               }
            } else if (var3 == 1) {
               if (!this.hasPassableTile(var5 - 1, var6)) {
                  return false;
               }

               if (!this.hasPassableTile(var5, var6 + 1)) {
                  return false;
               }
            } else if (var3 == 3) {
               if (!this.hasPassableTile(var5 - 1, var6)) {
                  return false;
               }

               if (!this.hasPassableTile(var5, var6 - 1)) {
                  return false;
               }
            }

            var4 = true;
            return var4;
         }
      }

      var4 = false;
      return var4;
   }

   /**
    * This applies the same passability rule as isWalkable, but addressed by cell.
    */
   public final boolean hasPassableTile(int var1, int var2) {
      boolean var3 = false;
      int var4 = var1;
      int var5 = var2;
      if (var4 >= 0 && var4 < this.mapRows && var5 >= 0 && var5 < this.mapCols) {
         if ((this.tiles[var4][var5] & 2047) == 0) {
            return false;
         }

         if (tileInfo[this.tiles[var4][var5] & 2047][4] == 1) {
            var3 = true;
            return var3;
         }
      }

      var3 = false;
      return var3;
   }

   /**
    * x is the map row and y the map column, matching the bounds checks in expandNode. cost is the
    * accumulated step cost and estimate is the heuristic. dir is the direction code of the step
    * into this node.
    */
   private final class PathNode {
      private int x;
      private int y;
      private IsoTileMap.PathNode parent;
      private int cost;
      private int estimate;
      private byte dir;

      PathNode(int var2, int var3, IsoTileMap.PathNode var4, int var5, int var6, byte var7) {
         this.x = var2;
         this.y = var3;
         this.parent = var4;
         this.cost = var5;
         this.estimate = var6;
         this.dir = var7;
      }

      public int getX() {
         return this.x;
      }

      public int getY() {
         return this.y;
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

      public void setCost(int var1) {
         this.cost = var1;
      }

      public void setDir(byte var1) {
         this.dir = var1;
      }

      public void setParent(IsoTileMap.PathNode var1) {
         this.parent = var1;
      }
   }
}
