/*
 * Holds shared game state in static fields, with static helpers that reset, fill and update it and
 * much of GameScreen's state. Shortcut timers follow one path: startTimer fills a slot's row,
 * updateTimers marks it ready after its cooldown, startCast restarts the cooldown and begins a
 * cast, and finishCast sends a packet once the cast time has passed; isSkillSlot, reading the
 * current scheme, gates the last three. Item, equipment and trade helpers need their arrays built
 * first, e.g. resetRecords before setRecord and initTables before clearSlotsAll. Other helpers
 * handle hit effects, map points, duels, colour-coded text, quick actions and the start of network
 * sessions.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

    /**
     * Starts as "" from the static block and is read by getTrimmedText.
     */
    public static String inputText;

    public static String statusText;

    /**
     * A Hashtable, so neither keys nor values may be null; putValue and removeValue do nothing
     * while the table itself is null.
     */
    public static Hashtable valueTable;

    /**
     * Fixed once when the class initialises, e.g. a 16-pixel font gives 24. The height of a
     * standard row and of the soft-key bar.
     */
    public static final int rowHeight = Game.fontHeight + 8;

    /**
     * Row pitch of the text lists, e.g. a 16-pixel font gives 18.
     */
    public static final int listRowPitch = Game.fontHeight + 2;

    // per-slot timers: cooldown, timestamps and state flags for each of the 9 shortcut slots
    public static long[][] slotTimers;

    /**
     * The slot that startCast and finishCast act on; outside 0-8 both do nothing.
     */
    public static int activeTimerIndex;

    public static boolean castReady;

    public static boolean timersPaused;

    /**
     * true from startCast until a successful finishCast.
     */
    public static boolean casting;

    /**
     * A strip of nine equal frames, one per shortcut slot; reloadScreen derives slotFrameWidth and
     * slotFrameHeight from it.
     */
    public static Image slotFrameImage;

    public static int slotFrameWidth;

    public static int slotFrameHeight;

    public static byte tabIndex;

    public static byte socketIndex;

    public static byte subPageIndex;

    public static String[][] menuItems;

    public static boolean menuVisible;

    public static int menuX;

    public static int menuY;

    public static int menuWidth;
    public static int menuHeight;

    /**
     * Sixteen rows, each {0, 0, code}; only column 2 is read, by initDefaultShortcuts, which
     * copies it into a shortcut slot's [2].
     */
    public static final int[][] actionDefinitions;

    /**
     * Sixteen {label, description} rows in the same order as actionDefinitions and as the cases of
     * runQuickAction, e.g. row 13 and case 13 both concern the return scroll.
     */
    public static final String[][] actionDescriptions;

    /**
     * Chosen by runQuickAction before it queues the shared social-list command: 0 for case 5, 3
     * for case 6 and 1 for case 7.
     */
    public static byte socialListType;

    public static String pageText;

    public static String[][] tableRows;

    public static int tableIndex;

    public static Image panelIcon;

    public static Image cursorIcon;

    public static Image markerIcon;

    public static Image[] directionIcons;

    public static Image backgroundImage;

    /**
     * Created once in the static block and resized by loadEntries; entryNames and entryValues are
     * its parallel data.
     */
    public static ScrollList entryList;

    public static String[] entryNames;
    public static long[] entryValues;
    public static String entryTitle;
    public static int entryIndex;
    public static long nextMissionId;
    /**
     * Starts at -1 from the static block rather than at 0.
     */
    public static long targetId;
    public static boolean targetLocked;
    /**
     * Outputs of parseColorPrimary and parseColorSecondary: the text with its colour codes
     * removed; both start as "".
     */
    public static String plainText;
    public static String colorlessText;
    /**
     * The last colour code each parser found; a text without codes leaves the previous value in
     * place.
     */
    public static int primaryColor;
    public static int secondaryColor;
    public static String[][] infoRows;
    public static int infoIndex;
    public static int infoCount;
    public static int infoOffset;
    public static int infoPage;
    public static int infoPageCount;
    public static boolean infoVisible;
    public static int selectedCount;
    /**
     * Long ids added by setDueling without duplicates and searched by isDueling.
     */
    public static Vector duelOpponents;
    public static boolean selectionMode;
    public static boolean dialogOpen;
    /**
     * Set by quick action 13 while the return-scroll question is shown, and cleared by
     * reloadScreen.
     */
    public static boolean returnScrollPending;
    /**
     * Five hints, one for raising each attribute.
     */
    public static final String[] attributeHints;
    /**
     * int[]{x, y} map points added by addPoint and drawn by drawPoints; resetPoints swaps in an
     * empty Vector and restamps pointsResetTime, from which checkTimeout measures.
     */
    public static Vector effectPoints;
    public static Image effectImage;
    public static long pointsResetTime;
    public static boolean showTips;
    public static String noticeTitle;
    public static String noticeText;
    public static boolean noticeShown;
    /**
     * Set by loadImages after its first call, so later calls return at once.
     */
    public static boolean imagesLoaded;

    /**
     * Read by initDefaultShortcuts to pick the two skill ids for slot 0.
     */
    public static int jobId;

    public static boolean jobChosen;

    /**
     * One flag per request sent by requestResources, set by markDone and checked by allDone.
     */
    public static boolean[] requestDone;

    /**
     * startTrade sets tradeActive, startChallenge clears it and sets challengeActive, and
     * startFight clears challengeActive alone.
     */
    public static boolean tradeActive;

    public static boolean challengeActive;

    /**
     * Starts true; while false, startFight, startTrade and startChallenge return without doing
     * anything.
     */
    public static boolean enabled;

    // settings rows "P  K设置" and "同族显示", saved with the preferences
    public static boolean pkEnabled;
    public static boolean showClan;

    // equipment detail (packet 2321): sockets, opened sockets, inlaid gems {id, id2, name, name2}
    // and whether the item belongs to a suit; focusMode is the view's focus (0 sockets, 1 list)
    public static int socketCount;
    public static int openSocketCount;
    public static int gemCount;
    public static String[][] gems;
    public static boolean hasSuit;
    public static int focusMode;
    public static int scrollX;
    public static int scrollY;
    public static int goodsCount;

    /**
     * Emoticon strip: 12x12 cells every 13 px.
     */
    public static Image emoticonImage;

    // NPC dialog (packet 784): link rows {label, text}, the option cursor, the index of button
    // code 2, which gets no row (-1 none), the option count, and whether there is a lone button
    public static int npcLinkCount;
    public static String[][] npcLinks;
    public static int npcCursor;
    public static int hiddenButtonIndex;
    public static int npcRowCount;
    public static int countD;
    public static boolean singleButton;

    // missions: chainingMission is set while chaining to the next mission, whose id goes to
    // chainedMissionId; missionState indexes MissionPackets.statusLabels
    public static boolean chainingMission;
    public static int missionState;
    public static long chainedMissionId;
    public static String pendingCommand;

    /**
     * Dungeon rows {id, title, text}; selectedDungeon is the id sent with the enter request.
     */
    public static String[][] dungeons;
    public static int selectedDungeon;

    // the expanded entry of GameUiPainter.drawTextList and its sub-rows {label, ...}
    public static int expandedIndex;
    public static int expandedCount;
    public static String[][] expandedEntries;
    public static int expandedSelection;
    public static int selectedRow;

    /**
     * Walker names are drawn only while this is 0.
     */
    public static int frameCount;

    public static boolean pendingCreatedCharacter;

    /**
     * The MIDlet-Version property.
     */
    public static String appVersion;

    /**
     * Private because every member of the class is static, so no instance is ever needed.
     */
    private GameState() {
    }

    static {
        inputText = "";
        valueTable = new Hashtable();
        // Nine slots of eight timer columns, matching the nine shortcut slots; reloadScreen
        // replaces this array with a fresh, all-zero one.
        slotTimers = new long[9][8];
        activeTimerIndex = 0;

        actionDefinitions = new int[][]{
            { 0, 0, 6023 }
          , { 0, 0, 6036 }
          , { 0, 0, 6025 }
          , { 0, 0, 6026 }
          , { 0, 0, 6018 }
          , { 0, 0, 6028 }
          , { 0, 0, 6029 }
          , { 0, 0, 6030 }
          , { 0, 0, 6031 }
          , { 0, 0, 6032 }
          , { 0, 0, 6033 }
          , { 0, 0, 6034 }
          , { 0, 0, 6035 }
          , { 0, 0, 4025 }
          , { 0, 0, 4001 }
          , { 0, 0, 4002 }
        };

        actionDescriptions = new String[][]{
            { "已接任务",
                    "对应右键菜单->任务->已接任务" }
          , { "可接任务",
                    "对应右键菜单->任务->可接任务" }
          , { "背包",
                    "对应右键菜单->背包" }
          , { "人物属性",
                    "对应右键菜单->人物->攻防" }
          , { "收件箱",
                    "对应右键菜单->社交->邮件->收件箱" }
          , { "好友列表",
                    "对应右键菜单->社交->好友" }
          , { "仇人列表",
                    "对应右键菜单->社交->仇人" }
          , { "黑名单",
                    "对应右键菜单->社交->黑名单" }
          , { "公会",
                    "对应右键菜单->社交->公会" }
          , { "世界地图",
                    "对应右键菜单->地图->世界" }
          , { "寻路",
                    "对应右键菜单->地图->寻路" }
          , { "区域",
                    "对应右键菜单->地图->区域" }
          , { "聊天",
                    "对应右键菜单->聊天" }
          , { "回城",
                    "使用回城卷轴" }
          , { "回血",
                    "使用回复生命道具" }
          , { "回蓝",
                    "使用回复法力道具" } 
        };

        pageText = "1";
        tableIndex = 0;
        entryList = new ScrollList();
        targetId = -1;
        plainText = colorlessText = "";
        duelOpponents = new Vector();

        attributeHints = new String[]{
            "增加力量属性，可以让你会越来越像传说中的魔鬼肌肉人", 
            "增加体质属性，生命将越来越长越来越长……",
            "增加敏捷属性，你就会有成龙加李连杰的身手",
            "增加智力属性，逐渐你会发现小学三年级的智力难不到你了",
            "增加幸运属性且坚持不懈，恭喜你，你中3.5亿大奖的日子将会越来越近！"};
        effectPoints = new Vector();
        showTips = true;
        noticeShown = false;
        enabled = true;
        // Starts at -1, which is not a valid index, rather than at 0.
        expandedIndex = -1;
    }

    /**
     * Stores value under key; Hashtable.put throws NullPointerException for a null key or a null
     * value.
     */
    public static final void putValue(String key, String value) {
        if (valueTable != null) {
            valueTable.put(key, value);
        }
    }

    /**
     * Returns true only when the key was present and has been removed; a null table or a missing
     * key returns false with no change.
     */
    public static final boolean removeValue(String key) {
        if (valueTable != null && valueTable.containsKey(key)) {
            valueTable.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Resets per-screen state in a set order: fresh slot timers, the slot frame strip and digit
     * images, the layout, all-zero shortcut schemes via initSkills, cleared effect lists, then the
     * shortcuts stored under the current role id, and last the text area position and the dialog
     * flags.
     */
    public static final void reloadScreen() {
        slotTimers = new long[9][8];

        slotFrameImage = Game.loadImage(268457204);
        // One ninth of the strip per slot, e.g. a 270-pixel-wide strip gives 30-pixel frames; any
        // remainder of the division is dropped.
        slotFrameWidth = slotFrameImage.getWidth() / 9;
        slotFrameHeight = slotFrameImage.getHeight();

        loadHudImages();
        ScreenLayout.reset();
        // initSkills replaces shortcutSchemes and flags with all-zero arrays, so no slot passes
        // isSkillSlot until something sets its [3] to 1 again.
        initSkills();

        GameScreen.lastPingTime = -100L;
        GameScreen.spellEffects.removeAllElements();
        GameScreen.movingAnimations.removeAllElements();

        RecordStorage.loadShortcuts(String.valueOf(GameScreen.getInstance().getRoleId()));
        // Five text rows plus 6 pixels above the bottom bar, e.g. a height of 320, a font of 16
        // and a bar of 24 give 210.
        GameUiPainter.textAreaTop = GameScreen.screenHeight - Game.fontHeight * 5 - 6 - GameScreen.bottomBarHeight;

        // Cleared so no open dialog or pending return-scroll question carries over into the
        // reloaded screen.
        dialogOpen = false;
        returnScrollPending = false;
    }

    /**
     * Reads a flat vector of alternating name and number strings into entryNames and entryValues,
     * then fits entryList to the names. An odd trailing element is ignored by the halving, e.g.
     * five elements give two entries. Each number must parse as a decimal int or Integer.valueOf
     * throws NumberFormatException; the int is then widened to long.
     */
    public static final void loadEntries(Vector vector) {
        int count = (vector.size() / 2);
        entryNames = new String[count];
        entryValues = new long[count];
        for (int i = 0; i < count; ++i) {
            entryNames[i] = (String) vector.elementAt(i * 2);

            entryValues[i] = Integer.valueOf((String) vector.elementAt(i * 2 + 1)).intValue();
        }

        entryList.setItems(entryNames);
        // The list is two font heights tall, e.g. 32 for a 16-pixel font, and shows two rows.
        entryList.setHeight(Game.fontHeight << 1);
        entryList.setWidth(GameScreen.screenWidth);
        entryList.setVisibleRows(2);

    }

    /**
     * Fills every column of the slot's timer row: [0] cooldown, [1] cooldown start, [2] ready flag
     * cleared to 0, [3] cast duration, [4] cast start, [5] set to 1 (0 only while casting), [6]
     * recoverTime and [7] period. Both time columns get the same current time. Slots outside 0 to
     * 8 are ignored. A zero cooldown makes the slot ready on the next updateTimers pass.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startTimer(int slot, long castDuration, long cooldown, long recoverTime, long period) {
        if (slot < 0 || slot >= slotTimers.length) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        slotTimers[slot][0] = cooldown;
        slotTimers[slot][1] = currentTime;
        slotTimers[slot][2] = 0;
        slotTimers[slot][3] = castDuration;
        slotTimers[slot][4] = currentTime;
        slotTimers[slot][5] = 1;
        slotTimers[slot][6] = recoverTime;
        slotTimers[slot][7] = period;
    }

    /**
     * Marks a skill slot ready ([2] = 1) once its cooldown has passed and restamps [1] with the
     * time it became ready. Example: cooldown 1500 started at 10000; a pass at 11499 sees 1499 and
     * waits, a pass at 11500 sees 1500 and marks it. Slots already ready and slots failing
     * isSkillSlot are skipped, so their rows never change here. While timersPaused is set nothing
     * advances, but elapsed time still counts from [1].
     */
    @SuppressWarnings({ "static-access" })
    public static final void updateTimers() {
        // shortcutSchemes is checked here because isSkillSlot reads it without a null check.
        if (timersPaused || GameScreen.shortcutSchemes == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < slotTimers.length; ++i) {
            if (!isSkillSlot(i) || slotTimers[i][2] != 0) {
                continue; 
            }
            long cooldown = slotTimers[i][0];
            long elapsed = currentTime - slotTimers[i][1];
            if (elapsed < cooldown) {
                continue;
            }
            slotTimers[i][2] = 1;
            slotTimers[i][1] = currentTime;
            
        }

    }

    /**
     * Returns without change when there is no player or player.hasSlot reports 24, 25 or 27.
     * Otherwise, for a skill slot, it stamps the cast start in [4], clears [5], sets casting, and
     * restarts the cooldown by stamping [1] and clearing the ready flag, so updateTimers counts
     * the cooldown from the moment the cast began. The ready flag is not checked here.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startCast() {
        if (GameScreen.player == null) {
            return;
        }

        if (GameScreen.player.hasSlot(24) || GameScreen.player.hasSlot(25) || GameScreen.player.hasSlot(27)) {
            return;
        }

        int index = activeTimerIndex;
        if (isSkillSlot(index)) { 
            long currentTime = System.currentTimeMillis();
            slotTimers[index][4] = currentTime;
            slotTimers[index][5] = 0;
            casting = true;
            slotTimers[index][1] = currentTime;
            slotTimers[index][2] = 0;
        }
    }

    /**
     * Succeeds only once the cast duration in [3] has passed since the start in [4], e.g. 800 ms
     * from a start at 5000 succeeds at 5800 or later. On success [5] returns to 1, casting is
     * cleared and a packet is sent; on failure nothing changes, casting stays set and a later call
     * can still succeed. casting itself is not checked, so a slot without a cast compares against
     * the [4] stamp from startTimer.
     */
    public static final boolean finishCast() {
        int index = activeTimerIndex;
        if (isSkillSlot(index) && System.currentTimeMillis() - slotTimers[index][4] >= slotTimers[index][3]) { 
            slotTimers[index][5] = 1;
            casting = false;
            ServerConnection.getInstance().sendPacket(327952);
            return true;
        }
        return false;
    }

    /**
     * A slot is a skill slot when its index is 0 to 8 and, in the current scheme, its [3] is 1 and
     * its [0] is 0. After initDefaultShortcuts slot 0 has [0] = 0 and [3] = 1 and qualifies, while
     * slots 5 to 8 have [0] = 2 and do not. The index check uses slotTimers, whose nine rows match
     * the nine slots per scheme made by initSkills.
     */
    @SuppressWarnings({ "static-access" })
    public static final boolean isSkillSlot(int index) {
        if (index < 0 || index >= slotTimers.length || GameScreen.shortcutSchemes[GameScreen.currentSkillSet][index][3] != 1 || GameScreen.shortcutSchemes[GameScreen.currentSkillSet][index][0] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Loads animation 2 before anything in the list. Names starting with "Tile_" go to MapData as
     * extra tiles; any other name is parsed into ids and only the first id is loaded, so parseIds
     * must return at least one.
     */
    public static final void loadAnimations(String[] animationNames) {
        int i;
        int[] ids;


        GameScreen.getInstance().loadAnimation(2);

        for (i = 0; i < animationNames.length; ++i) {
            if (animationNames[i].startsWith("Tile_")) {
                MapData.addExtraTile(animationNames[i]);
            } else {
                ids = MapData.parseIds(animationNames[i]);
                GameScreen.getInstance().loadAnimation(ids[0]);
            }
        }
        
    }

    /**
     * Builds GameScreen.animationFrames once: row 0 holds a single image at [0], and rows 1 to 6
     * share that same image at [0] followed by their own frames from [1]. Each row has 50 places,
     * so an array of more than 49 frames throws ArrayIndexOutOfBoundsException. If animationFrames
     * already exists nothing is loaded, yet imagesLoaded is still set.
     */
    public static final void loadImages() {
        if (imagesLoaded) {
            return;
        }

        if (GameScreen.animationFrames == null) {
            int row1Length;
            int row2Length;
            int row3Length;
            int row4Length;
            int row5Length;
            int row6Length;
            GameScreen.animationFrames = new Image[7][50];

            GameScreen.animationFrames[0][0] = Game.loadImage(805470151);

            Image[] row1Frames = Game.loadImageArray(805470312);
            row1Length = row1Frames.length;
            GameScreen.animationFrames[1][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row1Length; ++i) {
                GameScreen.animationFrames[1][i + 1] = row1Frames[i];
            }

            Image[] row2Frames = Game.loadImageArray(805472199);
            row2Length = row2Frames.length;
            GameScreen.animationFrames[2][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row2Length; ++i) {
                GameScreen.animationFrames[2][i + 1] = row2Frames[i];
            }

            Image[] row3Frames = Game.loadImageArray(805477412);
            row3Length = row3Frames.length;
            GameScreen.animationFrames[3][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row3Length; ++i) {
                GameScreen.animationFrames[3][i + 1] = row3Frames[i];
            }

            Image[] row4Frames = Game.loadImageArray(805483696);
            row4Length = row4Frames.length;
            GameScreen.animationFrames[4][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row4Length; ++i) {
                GameScreen.animationFrames[4][i + 1] = row4Frames[i];
            }

            Image[] row5Frames = Game.loadImageArray(805489192);
            row5Length = row5Frames.length;
            GameScreen.animationFrames[5][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row5Length; ++i) {
                GameScreen.animationFrames[5][i + 1] = row5Frames[i];
            }

            Image[] row6Frames = Game.loadImageArray(805489848);
            row6Length = row6Frames.length;
            GameScreen.animationFrames[6][0] = GameScreen.animationFrames[0][0];
            for (int i = 0; i < row6Length; ++i) {
                GameScreen.animationFrames[6][i + 1] = row6Frames[i];
            }
        }

        imagesLoaded = true;
    }

    /**
     * Drops the bag arrays; resetRecords calls this and then allocates new ones.
     */
    public static final void clearRecords() {
        GameScreen.itemData = null;
        GameScreen.bagItemNames = null;
    }

    /**
     * Allocates maxItems bag rows of five longs {id, iconId, count, price, kind}, the layout
     * setRecord writes, with a matching name array.
     */
    public static final void resetRecords() {
        clearRecords();
        GameScreen.bagItemNames = new String[GameScreen.maxItems];
        GameScreen.itemData = new long[GameScreen.maxItems][5];
    }

    /**
     * Like clearRecords, but also drops the equipment names and zeroes gold.
     */
    public static final void clearLists() {
        clearRecords();
        GameScreen.equipItemNames = null;
        GameScreen.gold = 0L;
    }

    /**
     * Fresh bag arrays plus nine equipment names; equipSlots itself is left as it was.
     */
    public static final void resetNames() {
        resetRecords();
        GameScreen.equipItemNames = new String[9];
    }

    /**
     * Nine equipment rows of four longs {id, iconId, occupied flag, extra}, the layout setSlot
     * writes, with nine names; setSlot and clearSlot need both.
     */
    public static final void resetSlots() {
        GameScreen.equipItemNames = new String[9];
        GameScreen.equipSlots = new long[9][4];
    }

    public static final void clearTable() {
        GameScreen.goods = null;
        GameScreen.goodsNames = null;
    }

    /**
     * Allocates gridSize goods rows in the same five-column layout as the bag, which is also the
     * layout addOrMerge reads and writes.
     */
    public static final void resetTable() {
        GameScreen.goodsNames = new String[GameScreen.gridSize];
        GameScreen.goods = new long[GameScreen.gridSize][5];
    }

    /**
     * Indexes outside 0 to maxItems - 1 are ignored. itemData and bagItemNames must already exist,
     * e.g. from resetRecords. kind is stored in [4].
     */
    public static final void setRecord(int kind, int index, long id, long iconId, int count, long price, String name) {
        if (index >= GameScreen.maxItems || index < 0) {
            return;
        }

        GameScreen.itemData[index][0] = id;
        GameScreen.itemData[index][1] = iconId;
        GameScreen.itemData[index][2] = count;
        GameScreen.itemData[index][3] = price;
        GameScreen.itemData[index][4] = kind;
        GameScreen.bagItemNames[index] = name;
    }

    /**
     * Adds count to the first row already holding id, otherwise fills the first row whose count
     * is 0. Either way the count is clamped to max, e.g. 8 + 5 with max 10 leaves 10. Returns
     * false if either array is null, their lengths differ, or no row matches and none is empty.
     */
    public static final boolean addOrMerge(long[][] rows, String[] names,
            long kind, long id, long iconId, long count,
            long price, String name, long max) {
        if (rows == null || names == null) {
            return false;
        } else if (rows.length != names.length) {
            return false;
        }

        int i;
        for (i = 0; i < rows.length; ++i) {
            // Rows with negative counts never merge. An emptied row (count 0) that still holds id
            // matches here, so only its count changes and its other fields and name stay as they
            // were.
            if (rows[i][2] >= 0 && rows[i][0] == id) {
                rows[i][2] += count;
                if (rows[i][2] > max) {
                    rows[i][2] = max;
                }
                return true;
            }
        }

        // Reached only when no row with a non-negative count holds id; the first row with count 0
        // is overwritten whole, name included, and rows with a negative count are never reused.
        for (i = 0; i < rows.length; ++i) {
            if (rows[i][2] == 0) {
                rows[i][0] = id;
                rows[i][1] = iconId;
                rows[i][2] = count;
                rows[i][3] = price;
                rows[i][4] = kind;
                names[i] = name;

                // The clamp also caps a brand-new stack, e.g. a count of 15 with max 10 stores 10.
                if (rows[i][2] > max) {
                    rows[i][2] = max;
                }
                return true;
            }
        }

        return false;
    }

    public static final boolean isUnlocked(long id) {
        return true;
    }

    public static final boolean isMatch(long id, long id2) {
        return true;
    }

    /**
     * Drops both sides of the trade; initTables must run before these arrays are used again.
     */
    public static final void clearTables() {
        GameScreen.myTradeItems = null;
        GameScreen.myTradeNames = null;
        GameScreen.partnerTradeItems = null;
        GameScreen.partnerTradeNames = null;
    }

    /**
     * Empties names and counts only; the ids in the other columns stay. Needs partnerTradeItems and partnerTradeNames
     * from initTables.
     */
    public static final void clearSlotsAll() {
        for (int i = 0; i < GameScreen.partnerTradeItems.length; ++i) {
            GameScreen.partnerTradeNames[i] = "";
            GameScreen.partnerTradeItems[i][2] = 0;
        }

    }

    /**
     * Allocates tradeSlotCount rows of five longs and a name array for each side, a two-entry
     * money array, and clears the submitted and cancelled flags.
     */
    @SuppressWarnings("static-access")
    public static final void initTables() {
        GameScreen.myTradeItems = new long[GameScreen.tradeSlotCount][5];
        GameScreen.myTradeNames = new String[GameScreen.tradeSlotCount];
        GameScreen.partnerTradeItems = new long[GameScreen.tradeSlotCount][5];
        GameScreen.partnerTradeNames = new String[GameScreen.tradeSlotCount];
        GameScreen.tradeMoney = new long[2];
        GameScreen.tradeSubmitted = false;
        GameScreen.partnerSubmitted = false;
        GameScreen.tradeCancelled = false;
    }

    public static final void setWords(String[] w) {

        GameScreen.words = w;
    }

    /**
     * Like setBaseValue, setPhysStat and setMagicStat, writes one entry and silently ignores an
     * index outside the array.
     */
    public static final void setElementValue(int index, int value) {
        if (index >= GameScreen.elementValues.length || index < 0) {
            return;
        }

        GameScreen.elementValues[index] = value;
    }

    /**
     * Also zeroes bonusValues at the same index. Only baseValues is bounds-checked, so bonusValues
     * must be at least as long.
     */
    public static final void setBaseValue(int index, int value) {
        if (index >= GameScreen.baseValues.length || index < 0) {
            return;
        }

        GameScreen.baseValues[index] = value;
        GameScreen.bonusValues[index] = 0;
    }

    public static final void setPhysStat(int index, long value) {
        if (index >= GameScreen.physStats.length || index < 0) {
            return;
        }

        GameScreen.physStats[index] = value;
    }

    public static final void setMagicStat(int index, long value) {
        if (index >= GameScreen.magicStats.length || index < 0) {
            return;
        }

        GameScreen.magicStats[index] = value;
    }

    /**
     * Replaces the choice list with an empty Vector and drops its names; addEntry appends to the
     * list and setMenu supplies the names.
     */
    public static final void resetList() {
        GameScreen.shortcutChoices = null;
        GameScreen.shortcutChoices = new Vector();
        GameScreen.shortcutChoiceNames = null;
    }

    /**
     * Recreates the Vector when it is null, so entries can be added even without resetList. Each
     * array is stored by reference.
     */
    public static final void addEntry(long[] entry) {
        if (GameScreen.shortcutChoices == null) {
            GameScreen.shortcutChoices = new Vector();
        }

        GameScreen.shortcutChoices.addElement(entry);
    }

    /**
     * Stores the menu names and sets the hint telling the player to press a number key from 1 to 9
     * to assign the choice to that key.
     */
    public static final void setMenu(String[] menu, String title) {
        GameScreen.shortcutChoiceNames = menu;
        GameScreen.hintText = "按数字键1-9即可设置到相应键位。";
    }

    /**
     * Marks the slot occupied with [2] = 1; clearSlot later resets only that flag and the name,
     * leaving id, icon and extra in the row.
     */
    public static final void setSlot(int index, long id, long iconId, String name, long extra) {
        if (index < 0 || index >= GameScreen.equipSlots.length) {
            return;
        }

        GameScreen.equipSlots[index][0] = id;
        GameScreen.equipSlots[index][1] = iconId;
        GameScreen.equipSlots[index][2] = 1;
        GameScreen.equipSlots[index][3] = extra;
        GameScreen.equipItemNames[index] = name;
    }

    public static final void clearSlot(int index) {
        if (index < 0 || index >= GameScreen.equipSlots.length) {
            return;
        }

        GameScreen.equipSlots[index][2] = 0;
        GameScreen.equipItemNames[index] = null;
    }

    /**
     * The cast keeps the low eight bits, e.g. an index of 200 comes back as -56.
     */
    public static final byte getSelectedSlot() {
        return (byte) GameScreen.selectedIndex;
    }

    /**
     * Marks the screen not ready and drops spawn and route data; lastLabel becomes "" rather than
     * null.
     */
    public static final void resetState() {
        GameScreen.ready = false;
        GameScreen.spawnPoints = null;
        GameScreen.routePoints = null;
        GameScreen.routeSteps = null;
        GameScreen.routeInfo = null;
        GameScreen.lastLabel = "";
    }

    /**
     * Any count of 1 or less, including 0 or a negative value, gets the message that a single item
     * cannot be split; only larger counts open the quantity prompt.
     */
    @SuppressWarnings({ "static-access" })
    public static final void splitItem(long count) {
        if (count > 1) {
            ChatPanel.getInstance().showPrompt("输入拆分物品数量", "", 8, 2);
        } else {
            GameScreen.getInstance().showMessage("物品数为1，不能拆分！");

        }
    }

    /**
     * Appends a new HitEffect; drawEffects and updateEffects drop it once its life reaches 0 or
     * below.
     */
    @SuppressWarnings({ "static-access" })
    public static final void addEffect(int motion, byte style, long value, PathWalker target) {
        HitEffect effect = new HitEffect(motion, style, value, target);

        GameScreen.hitEffects.addElement(effect);
    }

    /**
     * Removes expired effects while drawing the rest; after removeElementAt the next effect slides
     * into index i, so i is stepped back to avoid skipping it, e.g. removing index 2 moves the old
     * index 3 to 2.
     */
    @SuppressWarnings({ "static-access" })
    public static final void drawEffects(Graphics g) {
        for (int i = 0; i < GameScreen.hitEffects.size(); ++i) {
            HitEffect effect = (HitEffect) GameScreen.hitEffects.elementAt(i);
            if (effect.getLife() <= 0) {
                GameScreen.hitEffects.removeElementAt(i);
                --i;

            } else {
                effect.render(g);
            }
        }
    }

    /**
     * Same pruning as drawEffects, but advances each live effect instead of drawing it; either
     * pass alone removes expired effects.
     */
    @SuppressWarnings({ "static-access" })
    public static final void updateEffects() {
        for (int i = 0; i < GameScreen.hitEffects.size(); ++i) {
            HitEffect effect = (HitEffect) GameScreen.hitEffects.elementAt(i);
            if (effect.getLife() <= 0) {
                GameScreen.hitEffects.removeElementAt(i);
                --i;

            } else {
                effect.update();

            }
        }
    }

    /**
     * Two schemes of 9 slots with 4 fields each, all zero, so no slot passes isSkillSlot until its
     * [3] is set to 1.
     */
    @SuppressWarnings("static-access")
    public static final void initSkills() {
        GameScreen.shortcutSchemes = new long[2][9][4];

        GameScreen.flags = new boolean[9];

    }

    /**
     * Rebuilds both schemes as all zero, then fills only the current one. Slot 0 gets the job's
     * two skill ids. Slots 5 to 8 get quick actions 1, 0, 2 and 10, with that row's
     * actionDefinitions value in [2]. Every filled slot gets [3] = 1, which isSkillSlot requires,
     * while the other scheme stays empty. The result is saved under id.
     */
    @SuppressWarnings("static-access")
    public static final void initDefaultShortcuts(long id) {
        initSkills();
        System.out.println("job " + jobId);
        // Column [0] is 0 for slot 0 and 2 for slots 5 to 8, so only slot 0 passes isSkillSlot and
        // gets cooldown tracking; slots 1 to 4 stay all zero from initSkills.
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][0][0] = 0;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][0][1] = SpellEffect.basicAttackFor(jobId);
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][0][2] = SpellEffect.altIdForIndex(jobId);
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][0][3] = 1;

        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][5][0] = 2;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][5][1] = 1;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][5][2] = actionDefinitions[1][2];
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][5][3] = 1;

        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][6][0] = 2;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][6][1] = 0;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][6][2] = actionDefinitions[0][2];
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][6][3] = 1;

        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][7][0] = 2;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][7][1] = 2;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][7][2] = actionDefinitions[2][2];
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][7][3] = 1;

        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][8][0] = 2;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][8][1] = 10;
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][8][2] = actionDefinitions[10][2];
        GameScreen.shortcutSchemes[GameScreen.currentSkillSet][8][3] = 1;

        RecordStorage.saveShortcuts(String.valueOf(id));
    }

    /**
     * Loads each image only while its field is null, so repeat calls load nothing once all are
     * present. The last five images are loaded as one group, checked only on cornerImage.
     */
    public static final void loadIcons() {
        if (panelIcon == null) {
            panelIcon = Game.loadImage(268476898);
        }
        if (cursorIcon == null) {
            cursorIcon = Game.loadImage(268477051);
        }
        if (markerIcon == null) {
            markerIcon = Game.loadImage(268477225);
        }
        if (directionIcons == null) {

            directionIcons = new Image[4];
            directionIcons[0] = Game.loadImage(268478577);
            directionIcons[1] = Game.loadImage(268478770);
            directionIcons[2] = Game.loadImage(268478963);
            directionIcons[3] = Game.loadImage(268479156);
        }
        if (emoticonImage == null) {
            emoticonImage = Game.loadImage(268435968);
        }
        if (effectImage == null) {
            effectImage = Game.loadImage(268437504);
        }
        if (GameUiPainter.cornerImage == null) {
            GameUiPainter.cornerImage = Game.loadImage(268435456);
            GameUiPainter.spareImage = Game.loadImage(268435712);
            GameUiPainter.digitsImage = Game.loadImage(268436224);
            IsoTileMap.arrowImages = Game.loadImageArray(268436992);
            IsoTileMap.labelBackground = Game.loadImage(268437248);
        }
    }

    /**
     * Has no null checks, unlike loadIcons, so the three digit images are reloaded on every call,
     * as reloadScreen does each time it runs.
     */
    public static final void loadHudImages() {
        GameUiPainter.smallDigitImage = Game.loadImage(805542887);
        GameUiPainter.largeDigitImage = Game.loadImage(805543050);
        GameUiPainter.mediumDigitImage = Game.loadImage(805543671);
    }

    // indexes centred on target, wrapping around within [0, total)
    public static final int[] buildRing(int total, int target, int size) {
        // Example: total 10, target 0, size 5 gives [8, 9, 0, 1, 2]. With an even size the target
        // sits at size / 2, so one more index precedes it than follows, e.g. size 4 gives two
        // before and one after. target must already lie in [0, total).
        int i;
        int[] result = new int[size];
        result[size / 2] = target;

        for (i = size / 2 - 1; i >= 0; --i) {
            result[i] = result[i + 1] - 1;
            if (result[i] < 0) {
                result[i] = total - 1;
            }
        }

        for (i = size / 2 + 1; i < size; ++i) {
            result[i] = result[i - 1] + 1;
            if (result[i] > total - 1) {
                result[i] = 0;
            }
        }

        return result;
    }

    /**
     * Runs quick action what, 0 to 15, in the order of actionDescriptions; any other value only
     * prints the trace line. Cases 0 and 1 both open the mission screen and differ only in
     * missionListIndex, which is set before being passed to requestMissions. Case 13 only raises
     * returnScrollPending and asks for confirmation; no scroll is used here.
     */
    public static final void runQuickAction(int what) {
        System.out.println("quick fun " + what);

        switch (what) {
        case 0: 
            GameScreen.getInstance().enterState((byte) 15, 0);

            GameScreen.missionListIndex = 1;

            GameScreen.getInstance().requestMissions(GameScreen.missionListIndex);
            break;

        case 1: 
            GameScreen.getInstance().enterState((byte) 15, 0);

            GameScreen.missionListIndex = 0;

            GameScreen.getInstance().requestMissions(GameScreen.missionListIndex);
            break;

        case 2: 
            GameScreen.getInstance().enterState((byte) 9, 0);
            break;

        case 3: 
            GameScreen.getInstance().enterState((byte) 5, 0);

            GameScreen.getInstance().startWaiting(true, 1);

            ServerConnection.getInstance().sendPacket(197136);
            break;

        case 4: 
            GameScreen.canvasState = 14;
            ChatPanel.getInstance().queueCommand(983297);
            break;

        // Cases 5 to 7 queue the same command and differ only in socialListType, which is set
        // before queuing.
        case 5: 
            socialListType = 0;
            ChatPanel.getInstance().queueCommand(1048833);
            break;

        case 6: 
            socialListType = 3;
            ChatPanel.getInstance().queueCommand(1048833);
            break;

        case 7: 
            socialListType = 1;
            ChatPanel.getInstance().queueCommand(1048833);
            break;

        case 8: 
            ChatPanel.getInstance().queueCommand(1573408);
            break;

        case 9: 
            GameScreen.getInstance().openWorldMap();
            break;

        case 10: 
            GameScreen.getInstance().enterState((byte) 10, 0);
            GameScreen.getInstance().requestPathList();

            break;

        case 11: 
            GameScreen.getInstance().openRegionList();
            break;

        case 12: 
            GameScreen.getInstance().enterState((byte) 14, 6);
            break;

        case 13: 
            returnScrollPending = true;

            GameScreen.getInstance().showMessage("是否使用回城卷轴？");
            break;

        case 14: 
            ServerConnection.getInstance().sendPacket(721440);
            break;

        case 15: 
            ServerConnection.getInstance().sendPacket(721456);
            break;
        }

    }

    // strips "#rrggbb" colour codes from the text, keeping the last colour found
    public static final void parseColorPrimary(String text) {
        // Example: "#ff0000Hi #00ff00there" leaves plainText "Hi there" and primaryColor parsed
        // from "00ff00". Each '#' must be followed by six hex characters, which are skipped with
        // it; a text with no '#' leaves primaryColor unchanged. A null text returns with plainText
        // as it was.
        if (text == null || text == "") {
            return;
        }

        StringBuffer strBuf = new StringBuffer();

        String codeVal = "ffffff";

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '#') {
                codeVal = text.substring(i + 1, i + 6 + 1);
                i += 6;

                primaryColor = GameUiPainter.parseHex(codeVal);
            } else {
                strBuf.append(c);
            }

        }

        plainText = strBuf.toString();

    }

    public static final void parseColorSecondary(String text) {
        // Same parsing as parseColorPrimary, writing colorlessText and secondaryColor; unlike it,
        // a null text clears colorlessText to "" instead of leaving the old value.
        if (text == null || text == "") {
            colorlessText = "";
            return;
        }

        StringBuffer strBuf = new StringBuffer();

        String codeVal = "ffffff";

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '#') {
                codeVal = text.substring(i + 1, i + 6 + 1);
                i += 6;

                secondaryColor = GameUiPainter.parseHex(codeVal);
            } else {
                strBuf.append(c);
            }

        }

        colorlessText = strBuf.toString();
    }

    @SuppressWarnings("static-access")
    public static final void setTargetIfNone(Walker actor) {
        // Only fills an empty target: an existing target or a null actor leaves both the target
        // and currentNpcIndex unchanged.
        if (GameScreen.currentTarget != null || actor == null) {
            return;
        }

        GameScreen.currentTarget = actor;
        GameScreen.currentNpcIndex = GameScreen.getInstance().indexOfActor(actor);
    }

    /**
     * Sends one request per pending name, setting resourceName right before each send. Each name
     * gets a flag in requestDone in the same order, for markDone. With no pending names,
     * requestDone keeps its previous array.
     */
    public static final void requestResources() {
        int size = GameScreen.usedAnimations.size();
        if (size > 0) {
            requestDone = new boolean[size];
            for (int i = 0; i < size; ++i) {
                // resourceName is overwritten before each send, so afterwards it holds only the
                // last name.
                GameScreen.resourceName = (String) GameScreen.usedAnimations.elementAt(i);
                ServerConnection.getInstance().sendPacket(131696);
            }
        }
    }

    public static final void markDone(int index) {
        // Ignores a null array and any index outside it.
        if (requestDone != null && index >= 0 && index < requestDone.length) {
            requestDone[index] = true;
        }
    }

    /**
     * False until requestResources has created the flags, then true only when every flag is marked.
     */
    public static final boolean allDone() {
        if (requestDone == null) {
            return false;
        }

        for (int i = 0; i < requestDone.length; ++i) {
            if (!requestDone[i]) {
                return false;
            }
        }
        return true;
    }

    public static final void refreshStatus() {
        // Builds the loaded map, sends the follow-up request, then clears refreshPending.
        GameScreen.getInstance().buildLoadedMap();
        ServerConnection.getInstance().sendPacket(262416);
        GameScreen.refreshPending = false;
    }

    public static final void showText(String text) {
        // Wraps to the list's usable width, the screen width less padding on both sides and the
        // scrollbar margin, e.g. 240 - 2 * 4 - 6 = 226 pixels, and replaces the message list's
        // items with the lines.
        String[] lines = GameUiPainter.wrapText(text, GameScreen.screenWidth - ScrollList.padding * 2 - ScrollList.barMargin, Game.smallFont);
        GameScreen.messageList.setItems(lines);
    }

    public static final boolean containsPoint(int x, int y) {
        // True when (x, y) equals any point of any portal group, each point stored as {x, y};
        // scanning backwards does not change the result. No groups gives false.
        if (GameScreen.portalGroups == null) {
            return false;
        }

        for (int i = GameScreen.portalGroups.length - 1; i >= 0; --i) {
            for (int j = GameScreen.portalGroups[i].length - 1; j >= 0; --j) {
                short[] point = GameScreen.portalGroups[i][j];
                if (x == point[0] && y == point[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final void checkHud() {
        if (!GameScreen.touchEnabled) {
            return;
        }


    }

    /**
     * Runs only while touchEnabled. It makes sure the default group exists, clears the active groups, adds
     * the groups for bottomHudMode, and always ends with the default group and "801". Mode 7 and
     * unlisted modes get just those two.
     */
    public static final void activateTouchGroups() {
        if (!GameScreen.touchEnabled) {
            return;
        }

        // refreshDefault runs only when the default key is missing from groupsByKey, before that
        // group is activated at the end.
        if (!TouchGroupManager.groupsByKey.containsKey(TouchGroupManager.defaultGroupKey)) {
            TouchGroupManager.refreshDefault();
        }

        TouchGroupManager.clearActive();
        if (GameScreen.bottomHudMode == 0) {
            TouchGroupManager.activate("121");
        } else if (GameScreen.bottomHudMode == 1) {
            TouchGroupManager.activate("120");
            TouchGroupManager.activate("118");
        } else if (GameScreen.bottomHudMode == 2) {
            TouchGroupManager.activate("119");
        } else if (GameScreen.bottomHudMode == 3 || GameScreen.bottomHudMode == 4 || GameScreen.bottomHudMode == 5) {
            TouchGroupManager.activate("802");
        } else if (GameScreen.bottomHudMode == 7) {

        }

        TouchGroupManager.activate(TouchGroupManager.defaultGroupKey);
        TouchGroupManager.activate("801");
    }

    /**
     * Expects duelOpponents to be non-null; the static block creates it, and clearDuels recreates it
     * if it is null.
     */
    public static boolean isDueling(long id) {
        for (int i = 0; i < duelOpponents.size(); ++i) {
            if (((Long) duelOpponents.elementAt(i)).longValue() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * true adds id unless it is already present, so the vector never holds duplicates. false
     * removes its first occurrence. Values are boxed as Long because a Vector only stores objects.
     */
    public static void setDueling(long id, boolean dueling) {
        if (duelOpponents == null) {
            duelOpponents = new Vector();

        }

        if (!dueling) {
            for (int i = 0; i < duelOpponents.size(); ++i) {
                if (((Long) duelOpponents.elementAt(i)).longValue() == id) {
                    duelOpponents.removeElementAt(i);
                    break;
                }
            }

        } else {
            boolean present = false;
            for (int i = duelOpponents.size() - 1; i >= 0; --i) {
                if (((Long) duelOpponents.elementAt(i)).longValue() == id) {
                    present = true;
                    break;
                }
            }

            if (!present) {
                duelOpponents.addElement(new Long(id));

            }
        }

    }

    /**
     * Empties the existing Vector rather than replacing it, so any holder of the same Vector sees
     * it empty; a null field gets a new empty one.
     */
    public static void clearDuels() {
        if (duelOpponents == null) {
            duelOpponents = new Vector();
        } else {
            if (duelOpponents != null) {
                duelOpponents.removeAllElements();
            }
        }
    }

    /**
     * Swaps in a new empty Vector and restarts the 300-second window checked by checkTimeout.
     */
    public static final void resetPoints() {
        effectPoints = null;
        effectPoints = new Vector();
        pointsResetTime = System.currentTimeMillis();
    }

    public static final void addPoint(int x, int y) {
        // Stores each point as a new int[]{x, y}; while the vector is null the point is dropped.
        if (effectPoints != null) {
            effectPoints.addElement(new int[]{x, y});
        }
    }

    public static final void drawPoints(Graphics g) {
        if (effectPoints != null) {
            int w = IsoTileMap.getInstance().getTileWidth();
            int h = IsoTileMap.getInstance().getTileHeight();
            for (int i = 0; i < effectPoints.size(); ++i) {
                int[] point = (int[]) effectPoints.elementAt(i);
                // Points are in map coordinates, shifted into the view and nudged by about a
                // quarter tile, e.g. a 64x32 tile gives +19 in x and -6 in y.
                g.drawImage(effectImage, point[0] - IsoTileMap.getInstance().getScrollX() + w / 4 + 3, point[1] - IsoTileMap.getInstance().getScrollY() - h / 4 + 2, Graphics.HCENTER | Graphics.VCENTER);

            }

        }
    }

    /**
     * Clears the effect points once 300 seconds have passed since pointsResetTime. Integer division
     * floors, so 299999 ms counts as 299 and does not reset.
     */
    public static final void checkTimeout() {
        if ((System.currentTimeMillis() - pointsResetTime) / 1000 >= 300) {
            resetPoints();
        }

    }

    public static String getTrimmedText() {
        // Throws NullPointerException if inputText has been set to null.
        return inputText.trim();
    }

    /**
     * Cycles between the two schemes, e.g. from 1 the increment reaches 2 and wraps to 0. The
     * current scheme decides which shortcuts isSkillSlot reads and initDefaultShortcuts fills.
     */
    @SuppressWarnings("static-access")
    public static void nextSkillSet() {
        GameScreen.currentSkillSet++;
        if (GameScreen.currentSkillSet >= 2) {
            GameScreen.currentSkillSet = 0;
        }

    }

    /**
     * Starts a session with request code 5 against hostName; startTrade and startChallenge do the
     * same with codes 7 and 8 against gatewayHost. Each stores the built URL as loginToken, sets
     * loginPhase to 1 and shows the waiting state before calling start on the new NetworkManager.
     * Here only challengeActive is cleared; tradeActive keeps its value.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startFight() {
        if (!enabled) {
            return;
        }

        challengeActive = false;
        GameScreen.loginToken = GameScreen.getInstance().buildRequestUrl(false, (byte) 5);
        NetworkManager nm = new NetworkManager(GameScreen.hostName, GameScreen.loginToken, GameScreen.channel);
        GameScreen.loginPhase = 1;

        GameScreen.getInstance().startWaiting(true, 1);
        nm.start();
    }

    /**
     * Sets tradeActive but leaves challengeActive as it was, unlike startChallenge, which writes
     * both flags.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startTrade() {
        if (!enabled) {
            return;
        }

        tradeActive = true;
        GameScreen.loginToken = GameScreen.getInstance().buildRequestUrl(false, (byte) 7);
        NetworkManager nm = new NetworkManager(GameScreen.gatewayHost, GameScreen.loginToken, GameScreen.channel);
        GameScreen.loginPhase = 1;

        GameScreen.getInstance().startWaiting(true, 1);
        nm.start();

    }

    /**
     * Clears tradeActive and sets challengeActive, so this start writes both flags at once.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startChallenge() {
        if (!enabled) {
            return;
        }

        tradeActive = false;
        challengeActive = true;

        GameScreen.loginToken = GameScreen.getInstance().buildRequestUrl(false, (byte) 8);
        NetworkManager nm = new NetworkManager(GameScreen.gatewayHost, GameScreen.loginToken, GameScreen.channel);
        GameScreen.loginPhase = 1;

        GameScreen.getInstance().startWaiting(true, 1);
        nm.start();

    }

}
