/*
 * Drives a map actor on top of PathWalker, with update called once per tick: it runs updateParts,
 * then stepTowardTarget for a pending slide, then a step chosen by the numeric state. State 1
 * keeps walking its facing, state 2 follows waypoints through followPath, states 3 and 5 wait for
 * an animation wrap while steering with followPathAndStop, 4 returns to 0 after one wrap, and 8
 * holds 1500 ms before 6. paintSprite advances frame and counts wraps for update. paint records
 * lastDrawX and lastDrawY, which paintLabels reads, so paint runs first. finishMove and abortPath
 * set moving, starting a slide to targetPosition.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker extends PathWalker {
   private boolean pendingRefresh;
   /**
    * Set true when the 1500 ms state-8 hold ends in update; only the constructor sets it false.
    */
   public boolean expired;
   /**
    * Facing applied on arrival by stepTowardTarget, and at once by abortPath.
    */
   private byte finalDirection;
   /**
    * Pixel position {x, y} that stepTowardTarget slides to once moving is set.
    */
   private int[] targetPosition;
   /**
    * Speed passed to setSpeed on arrival; a value above 0 leaves the walker in state 1.
    */
   private byte finalSpeed;
   /**
    * True while a slide to targetPosition is in progress; cleared on arrival or by setPath.
    */
   private boolean moving;
   /**
    * Kind value whose sprite size and marker spread come from IsoTileMap.tileImages[variant]
    * instead of the MapData tables.
    */
   public static int TILE_KIND = 444;

   public Walker() {
      this.targetPosition = new int[2];
      this.level = 99L;
      this.expired = false;
   }

   public final void update() {
      this.updateParts();
      // The slide runs before the state step, so its forced state 1, or the state set on arrival,
      // is what the dispatch below sees this tick.
      this.stepTowardTarget();
      if(this.state == 0) {
         // idle
      } else if(this.state == 1) {
         // While sliding, stepTowardTarget already moves and faces the walker, so movement is left
         // to it.
         if(this.moving) {
            return;
         }

         // Keeps walking the way it faces until the next move arrives.
         this.moveByCode(this.getDirection());
      } else if(this.state != 3 && this.state != 5) {
         if(this.state == 4) {
            // frameWraps is raised by paintSprite when the last frame is drawn, so the animation
            // has played through once.
            if(this.frameWraps > 0) {
               this.setState((byte)0);
            }
         } else if(this.state == 8) {
            // stateTime is stamped by setState when state 8 begins.
            if(System.currentTimeMillis() - this.stateTime > 1500L) {
               this.setState((byte)6);
               this.expired = true;
               // Only actorType 0 adds a point at its position when the hold ends.
               if(this.getActorType() == 0) {
                  GameState.addPoint(this.getPosX(), this.getPosY());
               }
            }
         } else if(this.state == 2) {
            this.followPath();
         }
      } else if(this.frameWraps > 0) {
         if(this.path != null) {
            this.state = 2;
            this.frame = 0;
            this.frameWraps = 0;
         } else {
            this.setState((byte)0);
         }
      } else if(this.path != null) {
         // Until the wrap, a remaining path is still followed, using the variant that ends through
         // abortPath.
         this.followPathAndStop();
      }

   }

   /**
    * Steers one tick along path, a list of {row, col} waypoints in iso tile coordinates, by
    * planning a tile route to the current waypoint with IsoTileMap.findPath and stepping through
    * it. Arrival, the end of the path, an impassable tile or a failed plan all end through
    * finishMove, which sets state 0 and starts the slide to targetPosition.
    */
   public void followPath() {
      if(this.path == null) {
         this.setState((byte)0);
      } else {
         short waypointRow = this.path[this.pathIndex][0];
         short waypointCol = this.path[this.pathIndex][1];
         int row = IsoTileMap.getInstance().isoRow(this.posX, this.posY);
         int col = IsoTileMap.getInstance().isoCol(this.posX, this.posY);
         short endRow = this.path[this.path.length - 1][0];
         short endCol = this.path[this.path.length - 1][1];
         boolean steered = false;
         // With exactTarget the final tile itself must be reached; otherwise being within 2 tiles
         // on both axes is enough, so standing at row 10, col 10 with the end at row 12, col 9
         // finishes.
         if(this.exactTarget) {
            if(row == endRow && col == endCol) {
               this.finishMove(true);
               return;
            }
         } else if(Math.abs(row - endRow) <= 2 && Math.abs(col - endCol) <= 2) {
            this.finishMove(true);
            return;
         }

         // Reaching the waypoint advances pathIndex and requests a new route to the next one.
         if(row == waypointRow && col == waypointCol) {
            ++this.pathIndex;
            if(this.pathIndex >= this.path.length) {
               this.finishMove(true);
            } else {
               waypointRow = this.path[this.pathIndex][0];
               waypointCol = this.path[this.pathIndex][1];
               this.routePending = true;
            }
         }

         // A route is planned only when one was requested and the walker is not already on the
         // waypoint; an impassable waypoint ends the move at once.
         if((row != waypointRow || col != waypointCol) && this.routePending) {
            if(!IsoTileMap.getInstance().hasPassableTile(waypointRow, waypointCol)) {
               this.finishMove(false);
               return;
            }

            this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
            this.routeStep = 0;
            this.routePending = false;
            if(this.route == null) {
               this.finishMove(false);
            }
         }

         if(this.route != null) {
            // Route entries are {row, col, direction code} read from the last element backwards,
            // so routeStep 0 is the element at size - 1.
            int[] step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);
            if(row != step[0] || col != step[1]) {
               this.moveByCode(this.nextDirection((byte)step[2]));
               steered = true;
               // stuckSince is stamped on the first off-tile steer; if the step tile is still not
               // reached more than 300 ms later, the route is re-planned from the current tile and
               // this tick ends.
               if(this.stuckSince != 0L && System.currentTimeMillis() - this.stuckSince > 300L) {
                  this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
                  this.routeStep = 0;
                  this.stuckSince = 0L;
                  if(this.route == null) {
                     this.finishMove(false);
                  }

                  return;
               }

               if(this.stuckSince == 0L) {
                  this.stuckSince = System.currentTimeMillis();
               }
            }

            if(!IsoTileMap.getInstance().hasPassableTile(step[0], step[1])) {
               this.finishMove(false);
            }

            // On the step tile the stuck timer resets; after the last step the route is dropped
            // and routePending set, so the next tick either advances the waypoint or plans again.
            if(row == step[0] && col == step[1]) {
               this.stuckSince = 0L;
               ++this.routeStep;
               if(this.routeStep >= this.route.size()) {
                  this.routePending = true;
                  this.route = null;
               } else {
                  step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);
                  // steered ensures moveByCode runs at most once per update.
                  if((row != step[0] || col != step[1]) && !steered) {
                     this.moveByCode(this.nextDirection((byte)step[2]));
                  }
               }
            }
         }

      }
   }

   /**
    * Uses the same steering as followPath, but every ending goes through abortPath, which keeps
    * the current state and faces finalDirection instead of calling setState(0).
    */
   public void followPathAndStop() {
      if(this.path == null) {
         this.abortPath();
      } else {
         short waypointRow = this.path[this.pathIndex][0];
         short waypointCol = this.path[this.pathIndex][1];
         int row = IsoTileMap.getInstance().isoRow(this.posX, this.posY);
         int col = IsoTileMap.getInstance().isoCol(this.posX, this.posY);
         short endRow = this.path[this.path.length - 1][0];
         short endCol = this.path[this.path.length - 1][1];
         boolean steered = false;
         if(this.exactTarget) {
            if(row == endRow && col == endCol) {
               this.abortPath();
               return;
            }
         } else if(Math.abs(row - endRow) <= 2 && Math.abs(col - endCol) <= 2) {
            this.abortPath();
            return;
         }

         if(row == waypointRow && col == waypointCol) {
            ++this.pathIndex;
            if(this.pathIndex >= this.path.length) {
               this.abortPath();
            } else {
               waypointRow = this.path[this.pathIndex][0];
               waypointCol = this.path[this.pathIndex][1];
               this.routePending = true;
            }
         }

         if((row != waypointRow || col != waypointCol) && this.routePending) {
            if(!IsoTileMap.getInstance().hasPassableTile(waypointRow, waypointCol)) {
               this.abortPath();
               return;
            }

            this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
            this.routeStep = 0;
            this.routePending = false;
            if(this.route == null) {
               this.abortPath();
            }
         }

         if(this.route != null) {
            int[] step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);
            if(row != step[0] || col != step[1]) {
               this.moveByCode(this.nextDirection((byte)step[2]));
               steered = true;
               if(this.stuckSince != 0L && System.currentTimeMillis() - this.stuckSince > 300L) {
                  this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
                  this.routeStep = 0;
                  this.stuckSince = 0L;
                  if(this.route == null) {
                     this.abortPath();
                  }

                  return;
               }

               if(this.stuckSince == 0L) {
                  this.stuckSince = System.currentTimeMillis();
               }
            }

            if(!IsoTileMap.getInstance().hasPassableTile(step[0], step[1])) {
               this.abortPath();
            }

            if(row == step[0] && col == step[1]) {
               this.stuckSince = 0L;
               ++this.routeStep;
               if(this.routeStep >= this.route.size()) {
                  this.routePending = true;
                  this.route = null;
               } else {
                  step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);
                  if((row != step[0] || col != step[1]) && !steered) {
                     this.moveByCode(this.nextDirection((byte)step[2]));
                  }
               }

            }
         }
      }
   }

   /**
    * Draws the sprite at a screen point derived from the world position, adds four corner markers
    * when this walker is GameScreen.currentTarget, stores touch hit bounds, and records where
    * paintLabels places the labels.
    */
   public final void paint(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int tileWidth = IsoTileMap.getInstance().getTileWidth();
      int tileHeight = IsoTileMap.getInstance().getTileHeight();
      // World to screen: with a 32-pixel tile width baseX is posX - scrollX + 11, and with a
      // 16-pixel tile height baseY is posY - scrollY - 2.
      int baseX = this.posX - IsoTileMap.getInstance().getScrollX() + tileWidth / 4 + 3;
      int baseY = this.posY - IsoTileMap.getInstance().getScrollY() - tileHeight / 4 + 2;

      // Failures in paintSprite are swallowed, so the markers and bounds below are still computed.
      try {
         this.paintSprite(graphics, baseX, baseY);
      } catch (Exception e) {
      }

      int markerHeight = 0;
      int markerWidth = 0;
      if(this.equals(GameScreen.currentTarget)) {
         Image[] icons = GameState.directionIcons;
         int frameBase = this.getAnimationFrameBase();
         GameScreen.getInstance();
         // frameTick % 4 >> 1 switches the icon every two ticks: ticks 0 and 1 pick frameBase,
         // ticks 2 and 3 pick frameBase + 1.
         Image icon = icons[frameBase + (GameScreen.frameTick % 4 >> 1)];
         int markerY = baseY - 17 + 3;
         int markerX = baseX;
         int spread = 4;
         if(this.kind == TILE_KIND) {
            // The TILE_KIND kind spreads markers by half its tile image width instead of 4.
            spread = IsoTileMap.tileImages[this.variant].getWidth() >> 1;
            markerX += 3;
            markerY += 3;
         }

         markerWidth = icon.getWidth();
         markerHeight = icon.getHeight();
         // Four mirrored corner markers around the selected walker.
         directGraphics.drawImage(icon, markerX + spread, markerY - spread - markerHeight, 0, 0);
         // The flips and the half turn (180) let one icon serve all four corners.
         directGraphics.drawImage(icon, markerX + spread, markerY + spread, 0, DirectGraphics.FLIP_VERTICAL);
         directGraphics.drawImage(icon, markerX - spread - markerWidth, markerY - spread - markerHeight, 0, DirectGraphics.FLIP_HORIZONTAL);
         directGraphics.drawImage(icon, markerX - spread - markerWidth, markerY + spread, 0, 180);
      }

      int offsetX = 0;
      int offsetY = 0;
      int spriteHeight;
      int spriteWidth;
      if(this.kind == TILE_KIND) {
         spriteHeight = IsoTileMap.tileImages[this.variant].getHeight();
         spriteWidth = IsoTileMap.tileImages[this.variant].getWidth();
      } else {
         spriteHeight = MapData.spriteHeights[this.kind];
         spriteWidth = IsoTileMap.getInstance().getTileWidth();
      }

      // Hit bounds are stored only while GameScreen.touchEnabled is set.
      if(GameScreen.touchEnabled) {
         this.spriteH = spriteHeight;
         this.spriteW = spriteWidth;
         // The bounds treat the base point as the bottom centre of the sprite.
         this.drawX = baseX - (this.spriteW >> 1);
         this.drawY = baseY - this.spriteH;
         // With logging on, the hit box is outlined on screen.
         if(GameUiPainter.logEnabled) {
            graphics.setColor(16711680);
            graphics.drawRect(this.drawX, this.drawY, this.spriteW, this.spriteH);
         }
      }

      int top = baseY - spriteHeight;
      // paintLabels places labels from these: the base x and the sprite's top edge from the latest
      // paint.
      this.lastDrawX = baseX;
      this.lastDrawY = top;
   }

   /**
    * Stacks labels upward from the sprite top recorded by paint: item icons, a guild line for
    * actorType 1, the name, the title and, for actorType 1, an NPC icon. Nothing is drawn unless
    * visible is set.
    */
   public void paintLabels(Graphics graphics) {
      if(this.visible) {
         int labelX = this.lastDrawX;
         int labelY = this.lastDrawY;
         int iconOffset = 0;

         for(int slot = 0; slot < this.slotsB.length; ++slot) {
            // Every slot with a positive item id draws its icon at the same point, and iconOffset
            // keeps only the height of the last one found, plus 2.
            if(this.slotsB[slot][1] > 0L) {
               Image icon = GameScreen.getItemIcon(this.slotsB[slot][1]);
               if(icon != null) {
                  iconOffset = icon.getHeight() + 2;
                  // Labels sit centred above the point.
                  graphics.drawImage(icon, labelX, labelY, Graphics.HCENTER | Graphics.BOTTOM);
               }
            }
         }

         int textY = labelY - iconOffset;
         // Guild and name lines are drawn only while GameState.frameCount is 0; each line steps up
         // by the font height less 5, so consecutive lines overlap by 5 pixels.
         if(GameState.frameCount == 0) {
            if(this.actorType == 1) {
               GameUiPainter.drawShadowText(graphics, "<" + this.getGuildName() + ">", GameUiPainter.colorOf(this), 0, labelX, textY, Graphics.HCENTER | Graphics.BOTTOM);
               textY -= Game.smallFont.getHeight() - 5;
            }

            GameUiPainter.drawShadowText(graphics, this.name, GameUiPainter.colorOf(this), 0, labelX, textY, Graphics.HCENTER | Graphics.BOTTOM);
            textY -= Game.smallFont.getHeight() - 5;
         }

         if(this.title != null && this.title.length() > 0) {
            GameUiPainter.drawShadowText(graphics, "<" + this.title + ">", GameUiPainter.colorOf(this), 0, labelX, textY, Graphics.HCENTER | Graphics.BOTTOM);
            // Moves the NPC icon left of the centred title.
            labelX -= (Game.smallFont.stringWidth(this.title) >> 1) + 5;
         }

         // npcIcon indexes iconImages2 and must be 0..3.
         if(this.actorType == 1 && this.npcIcon > -1 && this.npcIcon < 4) {
            // With a 40-pixel title the icon's left edge lands 32 pixels left of centre, 15 pixels
            // above the title's bottom; without a title only the 7-pixel shift applies.
            labelX -= 7;
            textY -= 15;
            graphics.drawImage(GameScreen.iconImages2[this.npcIcon], labelX, textY, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * Chooses which pair of direction icons marks this walker as the target: offset 0 for the first
    * pair, 2 for the second.
    */
   private int getAnimationFrameBase() {
      switch (this.actorType) {
         case 0:
            // Needs GameScreen.player non-null; a matching race picks the first icon pair.
            return this.getRace() == GameScreen.player.getRace() ? 0 : 2;
         case 1:
            return 0;
         case 2:
            return 2;
         default:
            return 0;
      }
   }

   /**
    * Basic attacks switch to state 3; others go through startCast. The effect is spawned in both
    * cases.
    */
   public final void castSkill(long spellID) {
      if(SpellEffect.isBasicAttack(spellID)) {
         this.setState((byte)3);
      } else {
         this.startCast(spellID);
      }

      SpellEffect.spawnEffect(spellID, this);
   }

   public final void setDirection(byte direction) {
      if(this.direction != direction) {
         this.direction = direction;
      }
   }

   public final void setFinalDirection(byte finalDirection) {
      this.finalDirection = finalDirection;
   }

   public final void setTarget(int x, int y) {
      this.targetPosition[0] = x;
      this.targetPosition[1] = y;
   }

   public final void setFinalSpeed(byte finalSpeed) {
      this.finalSpeed = finalSpeed;
   }

   /**
    * While the state is 8, every call but the one to 6 that ends the hold is ignored. Setting the
    * current state again only clears pendingRefresh for state 0. A real change resets the frame
    * counters and stamps stateTime.
    */
   public final void setState(byte newState) {
      if(this.state != 8 || newState == 6) {
         if(this.state == newState) {
            if(newState == 0) {
               this.pendingRefresh = false;
            }

         } else {
            this.state = newState;
            this.frameWraps = 0;
            this.frame = 0;
            if(this.state == 0) {
               // Entering state 0 drops any remaining path.
               this.path = null;
               this.pendingRefresh = false;
            } else if(this.state == 1) {
               // State 1 starts on frame 1 rather than 0.
               ++this.frame;
            } else if(this.state == 2) {
               // State 2 requests a fresh route, which followPath plans on its next call.
               this.routePending = true;
               this.pendingRefresh = false;
            } else if(this.state == 4) {
               // State 4 spawns an effect through GameScreen at posX + 8.
               GameScreen.getInstance().addEffectFor(0, this.posX + 8, this.posY, 1, (byte)15, this);
            }

            // stateTime times the state-8 hold in update.
            this.stateTime = System.currentTimeMillis();
         }
      }
   }

   /**
    * Picks an animation row from MapData.animFrameTable by pose, kind, variant and direction,
    * draws the current frame, mirrored for directions 1 to 3, and then advances frame, counting
    * each pass over the last frame in frameWraps.
    */
   public void paintSprite(Graphics graphics, int x, int y) {
      int frameIndex = 0;
      byte pose = this.state;
      int kind = this.kind;
      int tile = this.variant;
      byte animRow = 0;
      // States map to animation poses: 2 uses pose 1, states 4, 6 and 8 use pose 0, and 5 uses
      // pose 3 for kinds 3 to 11; other states use their own number.
      if(pose == 2) {
         pose = 1;
      } else if(pose != 4 && pose != 6 && pose != 8) {
         if(pose == 5 && kind >= 3 && kind <= 11) {
            pose = 3;
         }
      } else {
         pose = 0;
      }

      // actorType 1 always uses direction 4 and pose 0. The TILE_KIND kind draws nothing and
      // never advances its frame.
      if(this.actorType == 1) {
         // This changes the stored direction, not only the one drawn.
         this.setDirection((byte)4);
         pose = 0;
         if(this.kind == TILE_KIND) {
            return;
         }
      }

      // Directions 1, 2, 3, 5, 6 and 7 read table column 2; direction 0 reads column 1; all others
      // read column 0.
      if(this.direction != 6 && this.direction != 7 && this.direction != 5) {
         if(this.direction != 2 && this.direction != 1 && this.direction != 3) {
            if(this.direction == 0) {
               animRow = MapData.animFrameTable[kind][tile][pose][1];
            } else {
               animRow = MapData.animFrameTable[kind][tile][pose][0];
            }
         } else {
            animRow = MapData.animFrameTable[kind][tile][pose][2];
         }
      } else {
         animRow = MapData.animFrameTable[kind][tile][pose][2];
      }

      int frameCount = GameScreen.getInstance().getFrameLength(kind, animRow);
      // A frame left over from a longer row restarts at 0.
      if(this.frame >= frameCount) {
         this.frame = 0;
      }

      frameIndex = GameScreen.getInstance().getFrameValue(kind, animRow, this.frame);
      // State 8 blinks: the sprite is drawn only on odd ticks.
      if(this.direction != 2 && this.direction != 1 && this.direction != 3) {
         if(this.state != 8 || GameScreen.frameTick % 2 != 0) {
            // Profession 0 draws the plain frame; other professions also pass partRects and
            // partKeys.
            if(this.profession == 0) {
               GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, false);
            } else {
               GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, false, this.partRects, this.partKeys);
            }
         }
      } else if(this.state != 8 || GameScreen.frameTick % 2 != 0) {
         if(this.profession == 0) {
            GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, true);
         } else {
            GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, true, this.partRects, this.partKeys);
         }
      }

      // The wrap is counted when the last frame is drawn, before frame moves past it; update uses
      // it to end states 3, 4 and 5.
      if(this.frame == frameCount - 1) {
         ++this.frameWraps;
      }

      ++this.frame;
   }

   /**
    * success is not used. Setting moving makes the next update slide to targetPosition and then
    * apply finalSpeed and finalDirection.
    */
   public void finishMove(boolean success) {
      this.setState((byte)0);
      this.path = null;
      this.markMoving();
   }

   /**
    * Unlike finishMove, leaves the state as it is and faces finalDirection now; the slide started
    * by markMoving then switches the state to 1 on the next update.
    */
   public void abortPath() {
      this.path = null;
      this.setDirection(this.finalDirection);
      this.markMoving();
   }

   /**
    * The only place moving is set; stepTowardTarget clears it on arrival and setPath clears it on
    * a new path.
    */
   public void markMoving() {
      this.moving = true;
   }

   /**
    * Moves one axis per update, x before y, by at most one step: stepX 4 with 3 pixels left
    * moves 3, so it never overshoots.
    */
   private void stepTowardTarget() {
      if(this.moving) {
         if(this.state != 1) {
            // Forcing state 1 makes paintSprite draw pose 1 while the slide runs.
            this.setState((byte)1);
         }

         int distance;
         // Direction codes follow the axis moved: 6 while x falls, 2 while x rises, 0 while y
         // falls and 4 while y rises.
         if(this.posX != this.targetPosition[0]) {
            distance = Math.abs(this.posX - this.targetPosition[0]);
            if(this.posX > this.targetPosition[0]) {
               this.setDirection((byte)6);
               this.posX += -(this.stepX < distance?(int)this.stepX:distance);
            } else {
               this.setDirection((byte)2);
               this.posX += this.stepX < distance?(int)this.stepX:distance;
            }
         } else if(this.posY != this.targetPosition[1]) {
            distance = Math.abs(this.posY - this.targetPosition[1]);
            if(this.posY > this.targetPosition[1]) {
               this.setDirection((byte)0);
               this.posY += -(this.stepY < distance?(int)this.stepY:distance);
            } else {
               this.setDirection((byte)4);
               this.posY += this.stepY < distance?(int)this.stepY:distance;
            }
         } else if(this.posX == this.targetPosition[0] && this.posY == this.targetPosition[1]) {
            // On arrival, finalSpeed above 0 leaves the walker in state 1; otherwise it goes
            // to state 0.
            this.moving = false;
            this.setSpeed(this.finalSpeed);
            this.setDirection(this.finalDirection);
            if(this.finalSpeed > 0) {
               this.setState((byte)1);
            } else {
               this.setState((byte)0);
            }
         }
      }
   }

   /**
    * A new path cancels any pending slide to targetPosition.
    */
   public void setPath(short[][] path) {
      super.setPath(path);
      this.moving = false;
   }

   /**
    * False without a player; otherwise asks Game.isWithinRadius with radius 60 between the
    * player's position and this walker's.
    */
   public boolean isInRange() {
      return GameScreen.player == null?false:Game.isWithinRadius(GameScreen.player.getPosX(), GameScreen.player.getPosY(), this.getPosX(), this.getPosY(), 60);
   }
}
