/*
 * Models one actor on an isometric tile map: its position in world pixels, its stats, a small
 * state machine, waypoint path following and drawing. update runs once per tick. It advances the
 * cast timer, rebuilds the equipment tiles through updateParts, and either steps along a path or
 * returns to idle (state 0). paint draws the icon and sprite and saves a point that paintOverlay
 * reuses. Movement goes from walk or moveByCode into the move helpers, which clip each step
 * against IsoTileMap bounds and walkability and set the direction code. Two slot groups hold ids,
 * some of which block moving or casting, and supply badge icons.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PathWalker {
  public static int counter = 1;
  /**
   * World pixel coordinates of the foot point. placeAt sets them from IsoTileMap.toWorld, the move
   * helpers change them, and isoRow and isoCol turn them back into tiles.
   */
  public int posX;
  public int posY;
  public String name;
  public long hp;
  public long maxHp;
  public long mp;
  public long maxMp;
  public long accelStep;
  public long damage;
  /**
   * kind and variant index MapData.animFrameTable to select the frames paintSprite draws. For
   * actor types 0 and 3, kind also shifts paintIcon's icon.
   */
  public int kind;
  public int variant;
  public long id;
  public int frameWraps;
  /**
   * Direction codes run clockwise from 0 (up): 2 is right, 4 down and 6 left. The odd codes are
   * the diagonals set by the moveNorth and moveSouth helpers.
   */
  public byte direction;
  public byte actorType;
  public byte baseLevel;
  /**
   * Current animation frame. paintSprite wraps it to 0 when it reaches the row's frame count, and
   * setState resets it.
   */
  public byte frame;
  public final byte radius;
  /**
   * Pixel step sizes used by walk and moveByCode; setSpeed reloads them from speedSteps.
   */
  public byte stepX;
  public byte stepY;
  public byte stepDiagonal;
  private static byte defaultTierA = 5;
  private static byte defaultTierB = 4;
  private static byte defaultTierC = 4;
  /**
   * 0 idle, 1 walking, 2 following a path, 3 basic attack, 4 hit, 5 casting. State 6 is skipped by
   * paint and makes update drop the path. Change it only through setState so that the entry steps
   * run.
   */
  public byte state;
  /**
   * Time of the last state change; update returns state 4 to idle 400 ms after it.
   */
  public long stateTime;
  /**
   * Waypoints as {row, col}. The last entry is the destination that followPath checks for arrival.
   */
  public short[][] path;
  public int pathIndex;
  /**
   * When true, followPath plans a new route to the current waypoint on its next call. It is set on
   * entering state 2, on reaching a waypoint and when a route runs out.
   */
  public boolean routePending;
  /**
   * Steps from IsoTileMap.findPath, each an int[] of {row, col, direction code}. They are read
   * from the end, so routeStep 0 is the last element.
   */
  public Vector route;
  public int routeStep;
  /**
   * After walk or moveByCode, the absolute pixel distance moved on each axis. During those calls
   * it briefly holds the old position.
   */
  public int[] moveDelta;
  /**
   * Position at reset or at the start of the last accepted walk; getStartTileX and getStartTileY
   * read it.
   */
  public int[] startPos;
  /**
   * Minimum milliseconds between basic attacks; update raises castElapsed toward it from
   * castStart.
   */
  public int castCooldown;
  public int castElapsed;
  public long castStart;
  /**
   * Full animation cycles drawn since the last state change, counted by paintSprite. update ends
   * states 1, 3 and 5 only once this is above 0, so those states depend on paint being called.
   */
  public int animLoops;
  public boolean visible;
  private byte race;
  public long level;
  private byte gender;
  private byte subMode;
  public byte profession;
  public String title;
  private String guildName;
  public byte dirIndex;
  public long[] timeSlots;
  public String[] labels;
  public String[] labelsAlt;
  /**
   * Per body part, the tile keys passed to drawFrame. updateParts fills all five rows from
   * partRects or from the tileData tables.
   */
  public int[][] partKeys;
  /**
   * One look index per body part; -1 means the default tiles for the profession and gender.
   */
  public int[] equipLooks;
  public static final int[][] humanWarriorMaleRects;
  public static final int[][] humanWarriorFemaleRects;
  public static final int[][] humanMageMaleRects;
  public static final int[][] humanMageFemaleRects;
  public static final int[][] demonWarriorMaleRects;
  public static final int[][] demonWarriorFemaleRects;
  public static final int[][] demonMageMaleRects;
  public static final int[][] demonMageFemaleRects;
  /**
   * One of the eight rect tables, chosen by updateParts from profession and gender. It stays null
   * while profession is 0.
   */
  public int[][] partRects;
  public static final int[][] tileDataA;
  public static final int[][] tileDataB;
  public static final int[][] tileDataC;
  public static final int[][] tileDataD;
  public static final int[][] tileDataE;
  public static byte[] piecePack;
  public static final int[][] pieceImages;
  public byte speed;
  private static final byte[][] speedSteps;
  public byte npcIcon;
  public boolean dirty;
  public long titleId;
  /**
   * The player's titles from packet 529; the last entry is the hide entry with id -1.
   * selectedTitle -1 means none is chosen.
   */
  public long[] titleIds;
  public String[] titleNames;
  public String[] titleDescs;
  public int selectedTitle;
  /**
   * Rows of {id, value}. An id of -100 marks a free row. A value above 0 is the icon id drawn by
   * paintBadges and paintOverlay.
   */
  public long[][] slotsA;
  public long[][] slotsB;
  /**
   * Screen box around the sprite, updated by paint only while touch is enabled. spriteW and
   * spriteH default to 34.
   */
  public int drawX;
  public int drawY;
  public int spriteW;
  public int spriteH;
  /**
   * The foot x and a point 34 px above the foot, saved by paint for paintOverlay.
   */
  public int lastDrawX;
  public int lastDrawY;
  /**
   * When true, followPath needs the exact last waypoint tile. When false, arriving within 2 rows
   * and 2 columns ends the path.
   */
  public boolean exactTarget;
  /**
   * Time the current route step was first missed, or 0. followPath replans after 300 ms without
   * reaching the step.
   */
  public long stuckSince;
  public boolean enabled;

  /**
   * State -1 matches no state, so the first setState call (reset's setState(0)) always passes the
   * same-state check and runs its entry steps.
   */
  public PathWalker()
  {
    this.name = "\u9a6c\u53ef\u65af";
    this.selectedTitle = -1;
    this.maxHp = 100L;
    this.mp = 100L;
    this.maxMp = 200L;
    this.accelStep = 5L;
    this.damage = 5L;

    this.kind = 0;
    this.variant = 0;

    this.baseLevel = 2;

    this.radius = 20; this.stepX = 5; this.stepY = 4; this.stepDiagonal = 4;

    this.state = -1;

    this.moveDelta = new int[2];
    this.startPos = new int[2];
    this.castCooldown = 1000;
    this.castElapsed = 0;
    this.guildName = "";
    this.dirIndex = -1;
    this.timeSlots = null;
    this.labels = null;
    this.labelsAlt = null;
    // updateParts fills these rows, one per equipLooks entry.
    this.partKeys = new int[5][];
    this.equipLooks = new int[] { -1, -1, -1, -1, -1 };
    this.partRects = null;

    this.speed = 0;
    // The rows start as {0, 0}. recordSlot treats only -100 as free, so it finds no free row until
    // clearSlots, which reset calls, marks them.
    this.slotsA = new long[4][2];
    this.slotsB = new long[1][2];
    this.spriteW = 34; this.spriteH = 34;
    this.enabled = false; }

  /**
   * placeAt must run before startPos copies the position. setState(0) sends packet 262432 if the
   * actor was walking or following a path, and setDirection(4) sends it if the direction changes.
   */
  public final void reset(byte actorType, long id, int tileX, int tileY, long hp, long maxHp, String name) {
    setActorType(actorType);
    placeAt(tileX, tileY);
    setState((byte)0);
    setDirection((byte)4);
    setName(name);
    setId(id);
    setHp(hp);
    setMaxHp(maxHp);
    this.startPos[0] = this.posX; this.startPos[1] = this.posY;
    clearSlots();
  }

  public void clearDirty() {
    this.dirty = false;
  }

  public final void placeAt(int tileX, int tileY)
  {
    int[] world = IsoTileMap.getInstance().toWorld(tileX, tileY);
    this.posX = world[0];
    this.posY = world[1];
    // Zeroing moveDelta lets a walking actor (state 1) return to idle on the next update once an
    // animation loop has been drawn.
    this.moveDelta[0] = 0; this.moveDelta[1] = 0;
  }

  public void setPath(short[][] path)
  {
    // Dropping to state 0 first makes the next setState(2) a real change even when already in
    // state 2, so routePending is set and the packet goes out. It also nulls path, which is why
    // path is assigned afterwards.
    setState((byte)0);
    this.path = path;
    this.pathIndex = 0;
    setState((byte)2);
    // Clearing route and stuckSince makes followPath plan from the new path.
    this.route = null;
    this.stuckSince = 0L;
    this.exactTarget = true;
  }

  public final void startPath(short[][] path, boolean exact)
  {
    setPath(path);
    this.exactTarget = exact;
  }

  public boolean isOnScreen() {
    int tileWidth = IsoTileMap.getInstance().getTileWidth();

    IsoTileMap.getInstance().getTileHeight();

    // Uses the same x as paint but a y 17 px above the map position, and tests that single pixel
    // against the screen rectangle.
    int x = this.posX - IsoTileMap.getInstance().getScrollX() + tileWidth / 4 + 3;
    int y = this.posY - IsoTileMap.getInstance().getScrollY();

    y -= 17;

    return GameUiPainter.rectsOverlap(x, y, 1, 1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  public void paint(Graphics graphics)
  {
    // State 6 actors are not drawn, so lastDrawX and lastDrawY keep their old values.
    if (this.state == 6) return;

    DirectUtils.getDirectGraphics(graphics);

    int tileWidth = IsoTileMap.getInstance().getTileWidth();
    int tileHeight = IsoTileMap.getInstance().getTileHeight();
    // x adds a quarter tile plus 3 to the scrolled position; for example, tileWidth 32 gives +11.
    // y rises by a quarter tile, less 2.
    int x = this.posX - IsoTileMap.getInstance().getScrollX() + tileWidth / 4 + 3;
    int y = this.posY - IsoTileMap.getInstance().getScrollY() - tileHeight / 4 + 2;

    if (GameScreen.touchEnabled)
    {
      // The box is bottom-centred on the foot point and is refreshed only while GameScreen.touchEnabled is
      // set.
      this.drawX = (x - (this.spriteW >> 1));
      this.drawY = (y - this.spriteH);
      if (GameUiPainter.logEnabled) {
        graphics.setColor(16711680);
        graphics.drawRect(this.drawX, this.drawY, this.spriteW, this.spriteH);
      }
    }

    // The icon is drawn before the sprite, so the sprite covers it where they overlap.
    paintIcon(x, y, graphics);
    paintSprite(graphics, x, y);

    y -= 34;
    this.lastDrawX = x;
    this.lastDrawY = y;
  }

  public void paintOverlay(Graphics graphics)
  {
    // visible gates only this overlay, not paint.
    if (!this.visible) return;
    int x = this.lastDrawX; int y = this.lastDrawY;

    int lift = 0;
    for (int slot = 0; slot < this.slotsB.length; slot++) {
      // Rows with a value of 0 or below, including cleared rows, draw nothing.
      if (this.slotsB[slot][1] <= 0L) continue;
      Image image = GameScreen.getItemIcon(this.slotsB[slot][1]); if (image != null) {
        lift = image.getHeight() + 2;
        // Images stack upward from the point saved by paint.
        graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
      }
    }
    GameScreen.getInstance();
    // lift holds the height of the last drawn icon plus 2. The bob term gives 0, 0, 2, 2 over four
    // ticks; for example, frameTick 6 gives 6 % 4 = 2, then >> 1 = 1, then << 1 = 2.
    y -= lift + (GameScreen.frameTick % 4 >> 1 << 1);
    graphics.drawImage(GameUiPainter.spareImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public void paintIcon(int x, int y, Graphics graphics)
  {
    // iconFrame runs 0–3 and changes every 2 ticks; for example, frameTick 13 gives 13 % 8 / 2 =
    // 2. Phase 3 draws nothing, so the icon is hidden for two of every eight ticks.
    GameScreen.getInstance(); int iconFrame = GameScreen.frameTick % 8 / 2; if ((iconFrame >= 3) || (iconFrame >= GameScreen.iconFrames.length)) return;
    int iconX = x; int iconY = y;
    // For actor types 0 and 3, kind 0 shifts the icon 3 px up and kind 1 shifts it 1 px left and 1
    // px up.
    if ((getActorType() == 0) || (getActorType() == 3)) {
      if (this.kind == 0) iconY -= 3;
      else if (this.kind == 1) { iconX--; iconY--; }
    }
    graphics.drawImage(GameScreen.iconFrames[iconFrame], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
  }

  public void paintSprite(Graphics graphics, int x, int y)
  {
    // State 2 reuses walking pose 1, and states 4, 6 and 8 use idle pose 0. Other states index the
    // table directly.
    int pose = this.state;
    int kind = this.kind;
    int variant = this.variant;
    int animRow;
    if (pose == 2) {
      pose = 1;
    } else if ((pose == 4) || (pose == 6) || (pose == 8)) {
      pose = 0;
    }
    // Directions 5–7 and 1–3 share column 2, direction 0 uses column 1, and any other direction
    // uses column 0.
    if ((this.direction == 6) || (this.direction == 7) || (this.direction == 5)) animRow = MapData.animFrameTable[kind][variant][pose][2];
    else if ((this.direction == 2) || (this.direction == 1) || (this.direction == 3)) animRow = MapData.animFrameTable[kind][variant][pose][2];
    else if (this.direction == 0) animRow = MapData.animFrameTable[kind][variant][pose][1]; else {
      animRow = MapData.animFrameTable[kind][variant][pose][0];
    }
    int frameCount = GameScreen.getInstance().getFrameLength(kind, animRow);
    // frame can exceed a shorter row's count after kind, pose or direction changes, so it wraps to
    // 0 here.
    if (this.frame >= frameCount) {
      this.frame = 0;
    }
    int frameIndex = GameScreen.getInstance().getFrameValue(kind, animRow, this.frame);

    // For directions 1–3 the drawFrame flag is true. Profession 0 draws the plain frame; other
    // professions pass the per-slot tiles.
    if ((this.direction == 2) || (this.direction == 1) || (this.direction == 3)) {
      if (this.profession == 0)
        GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, true);
      else
        GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, true, this.partRects, this.partKeys);
    }
    else if (this.profession == 0)
      GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, false);
    else {
      GameScreen.getInstance().drawFrame(graphics, kind, frameIndex, x, y, false, this.partRects, this.partKeys);
    }

    // animLoops counts up when the last frame is drawn. frame then steps past the end and wraps on
    // the next paint.
    if (this.frame == frameCount - 1)
      this.animLoops += 1;
    this.frame = (byte)(this.frame + 1);
  }

  public void paintBadges(Graphics graphics, int group, int x, int y)
  {
    // Group 0 reads slotsA (4 entries) and group 1 reads slotsB (1 entry); any other group
    // draws nothing.
    long[][] slots = getSlots(group);
    if (slots == null) return;

    int spacing = 11;

    for (int slot = 0; slot < slots.length; slot++) {
      if (slots[slot][1] <= 0L)
        continue;
      Image image = GameScreen.getItemIcon(slots[slot][1]);

      if (image == null) continue;
      // Badges are placed 11 px apart by slot position, so an empty slot leaves a gap.
      graphics.drawImage(image, x + slot * spacing, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Runs once per tick in a fixed order: the cast timer, then the equipment tiles, then the state
   * step, and finally a path drop for state 6.
   */
  public void update() {
    // castElapsed counts milliseconds since the last entry into state 3 or 5 and stops at
    // castCooldown. A negative difference is treated as fully elapsed.
    if (this.castElapsed < this.castCooldown) {
      this.castElapsed = ((int)(System.currentTimeMillis() - this.castStart));
      if (this.castElapsed > this.castCooldown) this.castElapsed = this.castCooldown;
      if (this.castElapsed < 0) this.castElapsed = this.castCooldown;
    }

    // updateParts runs every tick, so changes to profession, gender or equipLooks show on the next
    // paint.
    updateParts();

    if (this.state == 2) {
      followPath();
    } else if (this.state == 1) {
      // A walking actor idles only once its last move covered no distance and at least one walk
      // cycle has been drawn.
      if ((this.moveDelta[0] == 0) && (this.moveDelta[1] == 0) && (this.animLoops > 0))
        setState((byte)0);
    }
    else if ((this.state == 3) || (this.state == 5)) {
      if (this.animLoops > 0)
        setState((byte)0);
    }
    else if ((this.state == 4) && 
      (System.currentTimeMillis() - this.stateTime > 400L)) setState((byte)0);

    // State 6 never follows a path, so any leftover path and index are dropped.
    if ((this.state == 6) && (this.path != null)) {
      this.path = null;
      this.pathIndex = 0;
    }
  }

  /**
   * Called each tick in state 2. It checks arrival at the end, advances the waypoint when its tile
   * is reached and plans a route when routePending is set. It then makes at most one step along
   * that route.
   */
  public void followPath() {
    if (this.path == null) {
      setState((byte)0);
      return;
    }

    short waypointRow = this.path[this.pathIndex][0];
    short waypointCol = this.path[this.pathIndex][1];

    // row and col are not recomputed after the move below, so every later check in this call uses
    // the tile from the start of the tick.
    int row = IsoTileMap.getInstance().isoRow(this.posX, this.posY);
    int col = IsoTileMap.getInstance().isoCol(this.posX, this.posY);

    short endRow = this.path[(this.path.length - 1)][0];
    short endCol = this.path[(this.path.length - 1)][1];

    int steered = 0;

    // With exactTarget false, standing at row 10, col 12 with the end at 12, 13 gives differences
    // of 2 and 1, so the path ends. attackOrInvite then runs unless an id 24, 25 or 27 is held.
    if (this.exactTarget) {
      if ((row == endRow) && (col == endCol)) {
        finishMove(true);
        return;
      }
    } else if ((Math.abs(row - endRow) <= 2) && (Math.abs(col - endCol) <= 2))
    {
      finishMove(true);
      if ((!hasSlot(24L)) && (!hasSlot(25L)) && (!hasSlot(27L))) {
        GameScreen.getInstance().attackOrInvite();
      }
      return;
    }

    // Reaching the current waypoint advances pathIndex and marks the route for replanning toward
    // the next waypoint.
    if ((row == waypointRow) && (col == waypointCol)) {
      this.pathIndex += 1;
      if (this.pathIndex >= this.path.length) {
        finishMove(true);
      } else {
        waypointRow = this.path[this.pathIndex][0];
        waypointCol = this.path[this.pathIndex][1];
        this.routePending = true;
      }
    }
    if ((row != waypointRow) || (col != waypointCol)) {
      if (this.routePending)
      {
        // An impassable waypoint aborts the move, except when the current target has actor type
        // 1.
        if ((!IsoTileMap.getInstance().hasPassableTile(waypointRow, waypointCol)) && ((GameScreen.currentTarget == null) || (GameScreen.currentTarget.getActorType() != 1)))
        {
          finishMove(false);
          return;
        }
        // findPath gets the current tile and the waypoint; a null result ends the move as failed.
        this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
        this.routeStep = 0;
        this.routePending = false;
        if (this.route == null)
          finishMove(false);
      }
    }
    if (this.route != null) {
      // step[2] is a direction code that nextDirection turns one step clockwise before moveByCode;
      // for example, code 0 becomes 1.
      int[] step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);

      if ((row != step[0]) || (col != step[1])) {
        moveByCode(nextDirection((byte)step[2]));
        steered = 1;
        // The first miss stamps stuckSince; later misses are measured against it.
        if (this.stuckSince != 0L) {
          // Recompute the route when no progress was made for a while
          if (System.currentTimeMillis() - this.stuckSince > 300L) {
            this.route = IsoTileMap.getInstance().findPath(row, col, waypointRow, waypointCol);
            this.routeStep = 0;
            this.stuckSince = 0L;
            if (this.route == null)
              finishMove(false);
            return;
          }
        } else this.stuckSince = System.currentTimeMillis();
      }
      // A route step on an impassable tile fails the whole move.
      if (!IsoTileMap.getInstance().hasPassableTile(step[0], step[1]))
        finishMove(false);
      // On reaching the step tile the stuck timer resets and the next step is loaded. When no
      // steps remain, the route is dropped and routePending replans toward the same waypoint.
      if ((row == step[0]) && (col == step[1])) {
        this.stuckSince = 0L;
        this.routeStep += 1;
        if (this.routeStep >= this.route.size()) {
          this.routePending = true;
          this.route = null;
        } else {
          step = (int[])this.route.elementAt(this.route.size() - 1 - this.routeStep);
          // steered limits each call to one moveByCode.
          if (((row != step[0]) || (col != step[1])) && 
            (steered == 0))
            moveByCode(nextDirection((byte)step[2])); 
        }
      }
    }
  }

  /**
   * setState(0) also nulls path. The explicit null still applies when the state was already 0 and
   * setState returned early.
   */
  public void finishMove(boolean success) { setState((byte)0);
    this.path = null;
    if (success) {
      GameScreen.getInstance().trySelectPendingMonster();
    }
    else
      GameScreen.pendingMonsterId = -100L;
  }

  /**
   * While a basic attack (state 3) runs, every cast request is ignored.
   */
  public void castSkill(long skillId)
  {
    if (this.state == 3) return;
    if (SpellEffect.isBasicAttack(skillId)) {
      // Basic attacks are accepted only once castElapsed has reached castCooldown, 1000 ms by
      // default after the last entry into state 3 or 5.
      if (this.castElapsed < this.castCooldown) return;
      // Entering state 3 zeroes castElapsed and stamps castStart, restarting the cooldown before
      // the packet is sent.
      setState((byte)3);
      ServerConnection.getInstance().sendPacket(327952);
    } else {
      // Ids 24, 25 and 27 in either slot group block non-basic skills.
      if ((hasSlot(24L)) || (hasSlot(25L)) || (hasSlot(27L)))
        return;
      startCast(skillId);
    }
    // The effect spawns on both accepted paths, including range-B skills that startCast keeps out
    // of state 5.
    SpellEffect.spawnEffect(skillId, this);
  }

  public void receiveHit(long skillId, long damage) {
    setDamage(damage);
    SpellEffect.spawnEffectWithPayload(skillId, this, damage);
  }

  public void setDamage(long damage)
  {
    // damage is stored before setState so that state 4's entry adds its effect only when this new
    // damage is above 0.
    this.damage = damage;
    // A hit does not interrupt path following.
    if (this.state != 2)
      setState((byte)4);
  }

  /**
   * Action codes here differ from direction codes: 2 is left, 5 right, 1 up and 6 down. Any other
   * action moves nothing and leaves moveDelta at 0, 0.
   */
  public final void walk(int action) {
    if ((this.state == 4) || (this.state == 6) || (hasSlot(24L)) || (hasSlot(25L)))
    {
      return; }

    // Worked example: posX 100 moving left with stepX 5 ends at posX 95, and moveDelta[0] becomes
    // 5.
    this.moveDelta[0] = this.posX; this.moveDelta[1] = this.posY;
    this.startPos[0] = this.posX; this.startPos[1] = this.posY;
    if (action == 2) {
      // Walking by hand cancels path following as a failed move.
      if (this.state == 2)
        finishMove(false);
      // The move runs before setState(1), so on the first step from idle a blocked move does not
      // slide diagonally; later steps in state 1 do.
      moveLeft(this.stepX);
      setState((byte)1);
    } else if (action == 5) {
      if (this.state == 2)
        finishMove(false);
      moveRight(this.stepX);
      setState((byte)1);
    } else if (action == 1) {
      if (this.state == 2)
        finishMove(false);
      moveUp(this.stepY);
      setState((byte)1);
    } else if (action == 6) {
      if (this.state == 2)
        finishMove(false);
      moveDown(this.stepY);
      setState((byte)1);
    }

    this.moveDelta[0] = Math.abs(this.posX - this.moveDelta[0]);
    this.moveDelta[1] = Math.abs(this.posY - this.moveDelta[1]);
  }

  /**
   * The number of items one use request (0x000B0110) consumes, sent after the item id.
   */
  public final int itemsPerUse() {
    return 1;
  }

  public final void setTitleId(long titleId) {
    this.titleId = titleId;
  }

  /**
   * Codes map to moves in order: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6
   * left, 7 up-left. Unlike walk, state 6 is not refused and the state is left unchanged.
   */
  public final void moveByCode(byte code) {
    if ((this.state == 4) || (hasSlot(24L)) || (hasSlot(25L))) {
      return;
    }

    this.moveDelta[0] = this.posX; this.moveDelta[1] = this.posY;
    if (code == 6)
      moveLeft(this.stepX);
    else if (code == 2)
      moveRight(this.stepX);
    else if (code == 0)
      moveUp(this.stepY);
    else if (code == 4)
      moveDown(this.stepY);
    else if (code == 7)
      moveNorthWest(this.stepDiagonal);
    else if (code == 1)
      moveNorthEast(this.stepDiagonal);
    else if (code == 5)
      moveSouthWest(this.stepDiagonal);
    else if (code == 3) {
      moveSouthEast(this.stepDiagonal);
    }

    this.moveDelta[0] = Math.abs(this.posX - this.moveDelta[0]);
    this.moveDelta[1] = Math.abs(this.posY - this.moveDelta[1]);
  }

  /**
   * Also returns false when maxLeftMove slid the actor diagonally instead, since that slide
   * returns 0.
   */
  public final boolean moveLeft(int step)
  {
    int distance = maxLeftMove(step);
    this.posX -= distance;
    if (distance > 0) {
      setDirection((byte)6);
      return true;
    }
    return false;
  }

  public final boolean moveRight(int step)
  {
    int distance = maxRightMove(step);
    this.posX += distance;
    if (distance > 0) {
      setDirection((byte)2);
      return true;
    }
    return false;
  }

  public final boolean moveUp(int step)
  {
    int distance = maxUpMove(step);
    this.posY -= distance;
    if (distance > 0) {
      setDirection((byte)0);
      return true;
    }
    return false;
  }

  public final boolean moveDown(int step)
  {
    int distance = maxDownMove(step);
    this.posY += distance;
    if (distance > 0) {
      setDirection((byte)4);
      return true;
    }
    return false;
  }

  public final boolean moveNorthWest(int step)
  {
    // Diagonal steps move a full step on x and half a step on y, rounded down; for example, step 5
    // gives 5 and 2. Only isWalkable is checked, not the map bounds.
    int x = this.posX - step;
    int y = this.posY - step / 2;
    if (IsoTileMap.getInstance().isWalkable(x, y)) {
      this.posX = x;
      this.posY = y;
      setDirection((byte)7);
      return true;
    }
    return false;
  }

  public final boolean moveSouthWest(int step)
  {
    int x = this.posX - step;
    int y = this.posY + step / 2;
    if (IsoTileMap.getInstance().isWalkable(x, y)) {
      this.posX = x;
      this.posY = y;
      setDirection((byte)5);
      return true;
    }
    return false;
  }

  public final boolean moveSouthEast(int step)
  {
    int x = this.posX + step;
    int y = this.posY + step / 2;
    if (IsoTileMap.getInstance().isWalkable(x, y)) {
      this.posX = x;
      this.posY = y;
      setDirection((byte)3);
      return true;
    }
    return false;
  }

  public final boolean moveNorthEast(int step)
  {
    int x = this.posX + step;
    int y = this.posY - step / 2;
    if (IsoTileMap.getInstance().isWalkable(x, y)) {
      this.posX = x;
      this.posY = y;
      setDirection((byte)1);
      return true;
    }
    return false;
  }

  /**
   * Clamps the step to the left bound; for example, posX 103, bound 100 and step 5 give 3. Returns
   * 0 when nothing is left or the target is not walkable.
   */
  public final int maxLeftMove(int step)
  {
    int bound = IsoTileMap.getInstance().getLeftBound();

    if (this.posX - step < bound) step = this.posX - bound;

    if (step > 0) {
      if (IsoTileMap.getInstance().isWalkable(this.posX - step, this.posY)) {
        return step;
      }

      // While walking, a blocked straight move slides up-left, or down-left if that fails. The
      // slide moves the actor directly and still returns 0.
      if (this.state == 1)
        if (!moveNorthWest(this.stepDiagonal)) {
          moveSouthWest(this.stepDiagonal);
        }
    }
    return 0;
  }

  public final int maxRightMove(int step)
  {
    // Mirrors maxLeftMove toward getRightBound, sliding up-right and then down-right.
    int bound = IsoTileMap.getInstance().getRightBound();

    if (this.posX + step > bound) step = bound - this.posX;

    if (step > 0) {
      if (IsoTileMap.getInstance().isWalkable(this.posX + step, this.posY)) {
        return step;
      }

      if (this.state == 1)
        if (!moveNorthEast(this.stepDiagonal)) {
          moveSouthEast(this.stepDiagonal);
        }
    }
    return 0;
  }

  public final int maxUpMove(int step)
  {
    // The top edge is y 0. Blocked moves slide up-left, then up-right.
    if (this.posY - step < 0) step = this.posY;

    if (step > 0) {
      if (IsoTileMap.getInstance().isWalkable(this.posX, this.posY - step)) {
        return step;
      }

      if (this.state == 1)
        if (!moveNorthWest(this.stepDiagonal)) {
          moveNorthEast(this.stepDiagonal);
        }
    }
    return 0;
  }

  public final int maxDownMove(int step)
  {
    // getOriginY is the lower limit here. Blocked moves slide down-left, then down-right.
    int bound = IsoTileMap.getInstance().getOriginY();

    if (this.posY + step > bound) step = bound - this.posY;

    if (step > 0) {
      if (IsoTileMap.getInstance().isWalkable(this.posX, this.posY + step)) {
        return step;
      }

      if (this.state == 1)
        if (!moveSouthWest(this.stepDiagonal)) {
          moveSouthEast(this.stepDiagonal);
        }
    }
    return 0;
  }

  /**
   * Setting the same state does nothing, so the entry steps and the animation reset happen only on
   * a real change.
   */
  public void setState(byte newState) {
    if (this.state == newState) return;
    byte oldState = this.state;
    this.state = newState;
    this.animLoops = 0;
    this.frame = 0;

    if (this.state == 0) {
      this.path = null;
      // Leaving walking or path following for idle sends packet 262432; entering states 1 and 2
      // sends it too.
      if ((oldState == 1) || (oldState == 2)) ServerConnection.getInstance().sendPacket(262432);
    }
    else if (this.state == 1) {
      // Walking starts at frame 1 instead of 0.
      this.frame = (byte)(this.frame + 1);
      ServerConnection.getInstance().sendPacket(262432);
    }
    else if (this.state == 2) {
      this.routePending = true;
      ServerConnection.getInstance().sendPacket(262432);
    }
    else if ((this.state == 3) || (this.state == 5)) {
      this.castElapsed = 0;
      this.castStart = System.currentTimeMillis();
    } else if ((this.state == 4) && 
      (this.damage > 0L))
    {
      // The hit effect is placed 8 px right of posX.
      GameScreen.getInstance().addEffectFor(0, this.posX + 8, this.posY, 1, (byte)15, this);
    }

    // stateTime is stamped on every real change.
    this.stateTime = System.currentTimeMillis();
  }

  public final byte getState() {
    return this.state;
  }

  public void setDirection(byte direction)
  {
    // Packet 262432 goes out only when the direction actually changes.
    if (this.direction == direction) return;
    this.direction = direction;
    ServerConnection.getInstance().sendPacket(262432);
  }

  public void updateParts()
  {
    int i = 0;
    int j = 0;

    // Profession 0 uses plain frames and needs no tiles. Values above 4 keep the previous
    // partRects.
    if (this.profession == 0) return;
    // Gender 1 picks the second table of each pair. i and j are row offsets into the tileData
    // blocks used below.
    switch (this.profession) { case 1:
      if (this.gender == 1)
      { i = 2;
        this.partRects = humanWarriorFemaleRects; } else {
        this.partRects = humanWarriorMaleRects;
        i = 0;
      }

      break;
    case 2:
      if (this.gender == 1)
      { i = 6;
        this.partRects = humanMageFemaleRects; } else {
        this.partRects = humanMageMaleRects;
        i = 4;
      }
      j = 1; break;
    case 3:
      if (this.gender == 1)
      { i = 3;
        this.partRects = demonWarriorFemaleRects; } else {
        this.partRects = demonWarriorMaleRects;
        i = 1;
      }

      break;
    case 4:
      if (this.gender == 1)
      { i = 7;
        this.partRects = demonMageFemaleRects; } else {
        this.partRects = demonMageMaleRects;
        i = 5;
      }
      j = 1;
      break;
    default:
      break;
    }

    // An equipLooks entry of -1 keeps the default from partRects. Otherwise slot 0 picks from tileDataA
    // in blocks of 2 (offset j) and slots 1–4 in blocks of 8 (offset i). E.g. equipLooks[1] = 1
    // with i = 2 selects tileDataC[10].
    int partCount = this.equipLooks.length;
    for (int part = 0; part < partCount; part++) {
      if (this.equipLooks[part] == -1) {
        // partKeys[part] then refers to the same array as the partRects row.
        this.partKeys[part] = this.partRects[part];
      }
      else
        switch (part) {
        // Table sizes limit equipLooks: tileDataA has 24 rows (up to 11), tileDataC, D and E have
        // 24 (up to 2), and tileDataB has 32 (up to 3).
        case 0:
          // Worked example: equipLooks[0] = 3 with j = 1 selects tileDataA[7].
          this.partKeys[part] = tileDataA[(2 * this.equipLooks[part] + j)];
          break;
        case 1:
          this.partKeys[part] = tileDataC[(8 * this.equipLooks[part] + i)];
          break;
        case 2:
          this.partKeys[part] = tileDataD[(8 * this.equipLooks[part] + i)];
          break;
        case 3:
          this.partKeys[part] = tileDataE[(8 * this.equipLooks[part] + i)];
          break;
        case 4:
          this.partKeys[part] = tileDataB[(8 * this.equipLooks[part] + i)];
          break;
        default:
          break;
        }
    }
  }

  public final byte getDirection()
  {
    return this.direction;
  }

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  /**
   * Converts the world position with IsoTileMap.toScreen; it does not search for a tile.
   */
  public final int[] findTileAt() {
    return IsoTileMap.getInstance().toScreen(this.posX, this.posY);
  }

  /**
   * Returns the live array, so callers see later updates and can change it.
   */
  public final int[] getMoveDelta() {
    return this.moveDelta;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final void setHp(long hp) {
    this.hp = hp;
  }
  public final long getHp() {
    return this.hp;
  }

  public final void setMaxHp(long maxHp) {
    this.maxHp = maxHp;
  }
  public final long getMaxHp() {
    return this.maxHp;
  }

  public final void setMp(long mp) {
    this.mp = mp;
  }
  public final long getMp() {
    return this.mp;
  }

  public final void setMaxMp(long maxMp) {
    this.maxMp = maxMp;
  }
  public final long getMaxMp() {
    return this.maxMp;
  }

  public final int hpBarWidth(int fullWidth) {
    long divisor = this.maxHp;
    if (divisor <= 0L) divisor = 1L;
    if (divisor < this.hp) divisor = this.hp;
    // E.g. maxHp 100, hp 50 and fullWidth 31 give 50 * 30 / 100 = 15. The divisor is
    // raised to hp, so non-negative results never exceed fullWidth - 1.
    int width = (int)(this.hp * (fullWidth - 1) / divisor);
    // Any positive hp that would give 0–3 is shown as 3.
    if ((width < 4) && (this.hp > 0L)) width = 3;
    return width;
  }

  public final int mpBarWidth(int fullWidth) {
    long divisor = this.maxMp;
    if (divisor <= 0L) divisor = 1L;
    // Raising the divisor to mp keeps the result at most fullWidth - 1. Unlike hpBarWidth, there
    // is no minimum width.
    if (divisor < this.mp) divisor = this.mp;
    // E.g. maxMp 200, mp 100 and fullWidth 51 give 100 * 50 / 200 = 25. A divisor of 0 or
    // less becomes 1.
    return (int)(this.mp * (fullWidth - 1) / divisor);
  }

  public final void setName(String name) {
    this.name = name;
  }
  public final String getName() {
    return this.name;
  }

  public final void setFrameWraps(int frameWraps)
  {
    this.frameWraps = frameWraps;
  }

  public final void setId(long id) {
    this.id = id;
  }
  public final long getId() {
    return this.id;
  }
  public final String toKey() {
    // E.g. actor type 1 and id 42 give "1_42".
    return this.actorType + "_" + this.id;
  }

  public final void setActorType(byte actorType) {
    this.actorType = actorType;
  }
  public final byte getActorType() {
    return this.actorType;
  }

  public final void setRace(byte race)
  {
    this.race = race;
  }
  public final byte getRace() {
    return this.race;
  }

  public final void setLevel(long level) {
    this.level = level;
  }
  public final long getLevel() {
    return this.level;
  }

  public final void setSpeed(byte speed) {
    this.speed = speed;
    // Speed 0 forces idle and keeps the step sizes. Speeds 1–9 load them from speedSteps, and 10
    // or more keep the current ones. The constructor's 5, 4, 4 equal speed 4's row.
    if (speed == 0)
      setState((byte)0);
    else if (speed < 10) {
      this.stepX = speedSteps[speed][0];
      this.stepY = speedSteps[speed][1];
      this.stepDiagonal = speedSteps[speed][2];
    }
  }

  public final void setNpcIcon(byte npcIcon) {
    this.npcIcon = npcIcon;
  }

  public final void setGender(byte gender)
  {
    this.gender = gender;
  }
  public final byte getGender() {
    return this.gender;
  }

  public final void setSubMode(byte subMode) {
    this.subMode = subMode;
  }

  public final void setProfession(byte profession) {
    this.profession = profession;
  }
  public final byte getProfession() {
    return this.profession;
  }

  public final void setGuildName(String guildName) {
    this.guildName = guildName;
  }

  public final void setTitle(String title) {
    this.title = title;
  }
  public final String getGuildName() {
    return this.guildName;
  }

  /**
   * Y is the iso column and X the iso row, the same order as path entries {row, col}.
   */
  public short getTileY() {
    return (short)IsoTileMap.getInstance().isoCol(this.posX, this.posY);
  }
  public short getTileX() {
    return (short)IsoTileMap.getInstance().isoRow(this.posX, this.posY);
  }
  /**
   * Based on startPos, the position saved by reset or the last walk.
   */
  public short getStartTileY() {
    return (short)IsoTileMap.getInstance().isoCol(this.startPos[0], this.startPos[1]);
  }
  public short getStartTileX() {
    return (short)IsoTileMap.getInstance().isoRow(this.startPos[0], this.startPos[1]);
  }

  public final void setKindAndVariant(int kind, int variant) {
    this.kind = kind;
    this.variant = variant;
  }
  /**
   * Returns a new array on each call.
   */
  public final int[] getKindAndVariant() {
    return new int[] { this.kind, this.variant };
  }
  /**
   * Group 0 is slotsA and group 1 is slotsB; any other group gives null.
   */
  public long[][] getSlots(int group) {
    long[][] slots = null;
    if (group == 0) slots = this.slotsA;
    else if (group == 1) slots = this.slotsB;
    return slots;
  }

  // Stores the id in the first free slot; when all are taken, the oldest entry is shifted out
  public void recordSlot(int group, long slotId, long value) {
    // An id already present before the first free row is ignored. When no row is free, rows shift
    // down by one, so ids a, b, c, d become b, c, d, new. slotsB has one row, so it is simply
    // overwritten.
    long[][] slots = getSlots(group);
    if (slots == null) return;

    for (int i = 0; i < slots.length; i++) {
      if (slots[i][0] == slotId) return;
      if (slots[i][0] == -100L) {
        slots[i][0] = slotId; slots[i][1] = value;
        return;
      }
    }

    for (int i = 1; i < slots.length; i++) { slots[(i - 1)][0] = slots[i][0]; slots[(i - 1)][1] = slots[i][1]; }

    slots[(slots.length - 1)][0] = slotId; slots[(slots.length - 1)][1] = value;
  }

  public void clearSlots() {
    // -100 marks a row free for recordSlot, and value 0 makes the icon painters skip it.
    for (int i = 0; i < this.slotsA.length; i++) { this.slotsA[i][1] = 0L; this.slotsA[i][0] = -100L; }
    for (int i = 0; i < this.slotsB.length; i++) { this.slotsB[i][1] = 0L; this.slotsB[i][0] = -100L; }
  }

  /**
   * Searches both groups. Ids 24 and 25 block walk and moveByCode; 24, 25 and 27 block non-basic
   * casts and the attack after a loose approach.
   */
  public final boolean hasSlot(long slotId)
  {
    for (int i = 0; i < this.slotsB.length; i++) if (this.slotsB[i][0] == slotId) return true;
    for (int i = 0; i < this.slotsA.length; i++) if (this.slotsA[i][0] == slotId) return true;
    return false;
  }

  public long getBasicAttack() {
    return SpellEffect.basicAttackFor(this.profession);
  }

  public void showHitNumber(long amount, byte style, int motion) {
    GameState.addEffect(motion, style, amount, this);
  }

  public void applyHit(long skillId, long damage, long hp, byte hitType, int channel, int drift)
  {
    // hp is stored before any early return, so even a skipped hit updates it.
    setHp(hp);
    // A negative damage is shown by magnitude in style 2 with motion 2 and skips receiveHit.
    if (damage < 0L) { showHitNumber(damage * -1L, (byte)2, 2); return; }
    // A range-B skill with 0 damage shows nothing and does not enter state 4.
    if ((SpellEffect.isRangeB(skillId)) && (damage == 0L)) return;
    receiveHit(skillId, damage);
    // On channel 1, basic attacks map to style 0 for hit type 1 and to 3 otherwise; other ids map
    // to 1 or 4. Channel 0 maps to 5 or 6. Any other channel only receives the hit.
    if (channel == 1) {
      if (SpellEffect.isBasicAttack(skillId)) {
        if (hitType == 1) showHitNumber(damage, (byte)0, drift);
        else if (hitType == 2) showHitNumber(damage, (byte)3, drift);
        else showHitNumber(damage, (byte)3, drift);
      }
      else if (hitType == 1) showHitNumber(damage, (byte)1, drift);
      else if (hitType == 2) showHitNumber(damage, (byte)4, drift);
      else showHitNumber(damage, (byte)4, drift); 
    }
    else if (channel == 0)
      if (hitType == 1) showHitNumber(damage, (byte)5, drift);
      else if (hitType == 2) showHitNumber(damage, (byte)6, drift);
      else showHitNumber(damage, (byte)6, drift);
  }

  public void startCast(long skillId)
  {
    // Range-B skills leave the state unchanged.
    if (SpellEffect.isRangeB(skillId)) return;
    setState((byte)5);
  }

  /**
   * Runs only from idle and only with a current target. The single-waypoint path is not exact, so
   * followPath stops within 2 rows and columns of it.
   */
  public void approachTarget(int mode) {
    if (this.state != 0) return;

    if (GameScreen.currentTarget != null) {
      short[][] path = new short[1][2];
      path[0][0] = GameScreen.currentTarget.getTileX();
      path[0][1] = GameScreen.currentTarget.getTileY();
      // Targets of actor type 1 are approached at the tile one row and one column further on.
      if (GameScreen.currentTarget.getActorType() == 1) {
        path[0][0] = (short)(path[0][0] + 1);
        path[0][1] = (short)(path[0][1] + 1);
      }
      // startPath enters state 2; then GameScreen enters its state 0 and records the mode.
      startPath(path, false);
      GameScreen.getInstance().enterState((byte)0, 0);
      GameScreen.targetMode = mode;
    }
  }

  // Turns a direction code one step clockwise (0 = up, 2 = right, 4 = down, 6 = left)
  public final byte nextDirection(byte code) {
    // For example, a route step with code 6 (left) moves up-left (7).
    if (code == 6) code = 7; 
    else if (code == 2) code = 3; 
    else if (code == 0) code = 1; 
    else if (code == 4) code = 5; 
    else if (code == 7) code = 0; 
    else if (code == 5) code = 6; 
    else if (code == 1) code = 2; 
    else if (code == 3) code = 4;
    return code;
  }

  /**
   * Scans pieceImages by first column and returns the second column of the first match, or -1 when
   * the key is absent.
   */
  public static int pieceImage(int key) {
    int resource = -1;
    for (int row = 0; row < pieceImages.length; row++) {
      if (pieceImages[row][0] == key) {
        resource = pieceImages[row][1]; break;
      }
    }
    return resource;
  }
  static {
    // Each rect table has five rows indexed like equipLooks. updateParts uses a row directly when
    // that part's look is -1.
    humanWarriorMaleRects = new int[][] { { 32, 33 }, { 19, 23 }, { 20, 21 }, { 18, 25, 26 }, { 17, 22, 24 } };

    humanWarriorFemaleRects = new int[][] { { 32, 33 }, { 28, 30 }, { 20, 21 }, { 18, 25, 26 }, { 27, 29, 31 } };

    humanMageMaleRects = new int[][] { { 7 }, { 25, 14 }, { 17, 18 }, { 19 }, { 24, 26, 27 } };

    humanMageFemaleRects = new int[][] { { 7 }, { 20, 22 }, { 17, 18 }, { 19 }, { 16, 21, 23 } };

    demonWarriorMaleRects = new int[][] { { 32, 33 }, { 2, 6 }, { 3, 4 }, { 1, 8, 9 }, { 0, 5, 7 } };

    demonWarriorFemaleRects = new int[][] { { 32, 33 }, { 11, 13 }, { 3, 4 }, { 1, 8, 9 }, { 10, 12, 14 } };

    demonMageMaleRects = new int[][] { { 7 }, { 12, 14 }, { 3, 4 }, { 5 }, { 11, 13, 15 } };

    demonMageFemaleRects = new int[][] { { 7 }, { 6, 9 }, { 3, 4 }, { 5 }, { 0, 8, 10 } };

    // tileDataA alternates rows: even rows, reached with j = 0, serve professions 1 and 3; odd
    // rows, reached with j = 1, serve professions 2 and 4.
    tileDataA = new int[][] { { 1132, 1133 }, { 2107 }, { 1232, 1233 }, { 2207 }, { 1332, 1333 }, { 2307 }, { 1432, 1433 }, { 2407 }, { 1532, 1533 }, { 2507 }, { 1632, 1633 }, { 2607 }, { 1732, 1733 }, { 2707 }, { 1832, 1833 }, { 2807 }, { 1932, 1933 }, { 2807 }, { 11032, 11033 }, { 2807 }, { 11132, 11133 }, { 2807 }, { 11232, 11233 }, { 2807 } };

    // tileDataB to tileDataE use blocks of 8 rows per look, with offset i inside a block. Offsets
    // 0 and 2 are human warrior male and female, 1 and 3 demon warrior, 4 and 6 human mage, 5 and
    // 7 demon mage.
    tileDataB = new int[][] { { 1117, 1122, 1124 }, { 1100, 1105, 1107 }, { 1127, 1129, 1131 }, { 1110, 1112, 1114 }, { 2124, 2126, 2127 }, { 2111, 2113, 2115 }, { 2116, 2121, 2123 }, { 2100, 2108, 2110 }, { 1217, 1222, 1224 }, { 1200, 1205, 1207 }, { 1227, 1229, 1231 }, { 1210, 1212, 1214 }, { 2224, 2226, 2227 }, { 2211, 2213, 2215 }, { 2216, 2221, 2223 }, { 2200, 2208, 2210 }, { 1317, 1322, 1324 }, { 1300, 1305, 1307 }, { 1327, 1329, 1331 }, { 1310, 1312, 1314 }, { 2324, 2326, 2327 }, { 2311, 2313, 2315 }, { 2316, 2321, 2323 }, { 2300, 2308, 2310 }, { 1417, 1422, 1424 }, { 1400, 1405, 1407 }, { 1427, 1329, 1431 }, { 1410, 1412, 1414 }, { 2424, 2426, 2427 }, { 2411, 2413, 2415 }, { 2416, 2421, 2423 }, { 2400, 2408, 2410 } };

    tileDataC = new int[][] { { 1119, 1123 }, { 1102, 1106 }, { 1128, 1130 }, { 1111, 1113 }, { 2112, 2114 }, { 2112, 2114 }, { 2120, 2109 }, { 2106, 2109 }, { 1219, 1223 }, { 1202, 1206 }, { 1228, 1230 }, { 1211, 1213 }, { 2212, 2214 }, { 2212, 2214 }, { 2220, 2209 }, { 2206, 2209 }, { 1319, 1323 }, { 1302, 1306 }, { 1328, 1330 }, { 1311, 1313 }, { 2312, 2314 }, { 2312, 2314 }, { 2320, 2309 }, { 2306, 2309 } };

    tileDataD = new int[][] { { 1120, 1121 }, { 1103, 1104 }, { 1120, 1121 }, { 1103, 1104 }, { 2103, 2104 }, { 2103, 2104 }, { 2103, 2104 }, { 2103, 2104 }, { 1220, 1221 }, { 1203, 1204 }, { 1220, 1221 }, { 1203, 1204 }, { 2203, 2204 }, { 2203, 2204 }, { 2203, 2204 }, { 2203, 2204 }, { 1320, 1321 }, { 1303, 1304 }, { 1320, 1321 }, { 1303, 1304 }, { 2303, 2304 }, { 2303, 2304 }, { 2303, 2304 }, { 2303, 2304 } };

    tileDataE = new int[][] { { 1101, 1108, 1109 }, { 1101, 1108, 1109 }, { 1101, 1108, 1109 }, { 1101, 1108, 1109 }, { 2105 }, { 2205 }, { 2105 }, { 2105 }, { 1201, 1208, 1209 }, { 1201, 1208, 1209 }, { 1201, 1208, 1209 }, { 1201, 1208, 1209 }, { 2205 }, { 2205 }, { 2205 }, { 2205 }, { 1301, 1308, 1309 }, { 1301, 1308, 1309 }, { 1301, 1308, 1309 }, { 1301, 1308, 1309 }, { 2305 }, { 2305 }, { 2305 }, { 2305 } };

    // Pairs of {key, value} searched by pieceImage.
    pieceImages = new int[][] { { 1100, -268435456 }, { 1101, -268435126 }, { 1102, -268434925 }, { 1103, -268434774 }, { 11032, -268434619 }, { 11033, -268434411 }, { 1104, -268434221 }, { 1105, -268434067 }, { 1106, -268433805 }, { 1107, -268433647 }, { 1108, -268433323 }, { 1109, -268433130 }, { 1110, -268432916 }, { 1111, -268432607 }, { 1112, -268432434 }, { 1113, -268432205 }, { 11132, -268432039 }, { 11133, -268431837 }, { 1114, -268431650 }, { 1117, -268431359 }, { 1119, -268431038 }, { 1120, -268430889 }, { 1121, -268430734 }, { 1122, -268430580 }, { 1123, -268430320 }, { 11232, -268430181 }, { 11233, -268429996 }, { 1124, -268429826 }, { 1127, -268429507 }, { 1128, -268429194 }, { 1129, -268429018 }, { 1130, -268428791 }, { 1131, -268428628 }, { 1132, -268428322 }, { 1133, -268428099 }, { 1200, -268427905 }, { 1201, -268427561 }, { 1202, -268427358 }, { 1203, -268427210 }, { 1204, -268427050 }, { 1205, -268426892 }, { 1206, -268426620 }, { 1207, -268426472 }, { 1208, -268426138 }, { 1209, -268425947 }, { 1210, -268425754 }, { 1211, -268425428 }, { 1212, -268425244 }, { 1213, -268424992 }, { 1214, -268424826 }, { 1217, -268424517 }, { 1219, -268424210 }, { 1220, -268424061 }, { 1221, -268423897 }, { 1222, -268423743 }, { 1223, -268423488 }, { 1224, -268423357 }, { 1227, -268423066 }, { 1228, -268422777 }, { 1229, -268422596 }, { 1230, -268422347 }, { 1231, -268422188 }, { 1232, -268421900 }, { 1233, -268421718 }, { 1300, -268421552 }, { 1301, -268421200 }, { 1302, -268421007 }, { 1303, -268420859 }, { 1304, -268420694 }, { 1305, -268420532 }, { 1306, -268420263 }, { 1307, -268420119 }, { 1308, -268419777 }, { 1309, -268419594 }, { 1310, -268419401 }, { 1311, -268419063 }, { 1312, -268418879 }, { 1313, -268418617 }, { 1314, -268418450 }, { 1317, -268418118 }, { 1319, -268417801 }, { 1320, -268417653 }, { 1321, -268417488 }, { 1322, -268417326 }, { 1323, -268417066 }, { 1324, -268416935 }, { 1327, -268416628 }, { 1328, -268416326 }, { 1329, -268416141 }, { 1330, -268415883 }, { 1331, -268415717 }, { 1332, -268415411 }, { 1333, -268415213 }, { 1400, -268415024 }, { 1405, -268414666 }, { 1407, -268414400 }, { 1410, -268414058 }, { 1412, -268413709 }, { 1414, -268413453 }, { 1417, -268413120 }, { 1422, -268412794 }, { 1424, -268412536 }, { 1427, -268412229 }, { 1429, -268411915 }, { 1431, -268411663 }, { 1432, -268411352 }, { 1433, -268411113 }, { 1532, -268410899 }, { 1533, -268410647 }, { 1632, -268410444 }, { 1633, -268410238 }, { 1732, -268410059 }, { 1733, -268409874 }, { 1832, -268409685 }, { 1833, -268409471 }, { 1932, -268409275 }, { 1933, -268409100 }, { 2100, -268408932 }, { 2103, -268408561 }, { 2104, -268408390 }, { 2105, -268408246 }, { 2106, -268408079 }, { 2107, -268407912 }, { 2108, -268407736 }, { 2109, -268407420 }, { 2110, -268407273 }, { 2111, -268406920 }, { 2112, -268406608 }, { 2113, -268406421 }, { 2114, -268406154 }, { 2115, -268406006 }, { 2116, -268405710 }, { 2120, -268405414 }, { 2121, -268405246 }, { 2123, -268404995 }, { 2124, -268404715 }, { 2125, -268404435 }, { 2126, -268404247 }, { 2127, -268404016 }, { 2200, -268403759 }, { 2203, -268403389 }, { 2204, -268403219 }, { 2205, -268403075 }, { 2206, -268402902 }, { 2207, -268402733 }, { 2208, -268402556 }, { 2209, -268402235 }, { 2210, -268402093 }, { 2211, -268401745 }, { 2212, -268401416 }, { 2213, -268401232 }, { 2214, -268400933 }, { 2215, -268400782 }, { 2216, -268400467 }, { 2220, -268400147 }, { 2221, -268399980 }, { 2223, -268399707 }, { 2224, -268399403 }, { 2225, -268399086 }, { 2226, -268398904 }, { 2227, -268398618 }, { 2300, -268398306 }, { 2303, -268397942 }, { 2304, -268397777 }, { 2305, -268397638 }, { 2306, -268397468 }, { 2307, -268397297 }, { 2308, -268397111 }, { 2309, -268396803 }, { 2310, -268396661 }, { 2311, -268396308 }, { 2312, -268395959 }, { 2313, -268395781 }, { 2314, -268395479 }, { 2315, -268395325 }, { 2316, -268395002 }, { 2320, -268394692 }, { 2321, -268394521 }, { 2323, -268394256 }, { 2324, -268393961 }, { 2326, -268393636 }, { 2327, -268393354 }, { 2400, -268393040 }, { 2407, -268392660 }, { 2408, -268392480 }, { 2410, -268392144 }, { 2411, -268391778 }, { 2413, -268391434 }, { 2415, -268391128 }, { 2416, -268390800 }, { 2421, -268390451 }, { 2423, -268390148 }, { 2424, -268389822 }, { 2426, -268389491 }, { 2427, -268389204 }, { 2507, -268388893 }, { 2607, -268388728 }, { 2707, -268388543 }, { 2807, -268388373 } };

    // Per speed: x step, y step, diagonal step
    speedSteps = new byte[][] { { 0, 0, 0 }, { 2, 1, 2 }, { 3, 2, 2 }, { 4, 3, 4 }, { 5, 4, 4 }, { 6, 5, 4 }, { 7, 6, 6 }, { 8, 7, 6 }, { 9, 8, 8 }, { 10, 9, 8 } };
  }
}
