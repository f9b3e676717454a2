import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

    public static String inputText;

    public static String statusText;

    public static Hashtable valueTable;

    /**
     * Fixed once when the class initialises, e.g. a 16-pixel font gives 24. The height of a
     * standard row and of the soft-key bar.
     */
    public static final int iconImage3Height = Game.fontHeight + 8;

    /**
     * Row pitch of the text lists, e.g. a 16-pixel font gives 18.
     */
    public static final int tileOffset = Game.fontHeight + 2;

    // per-slot timers: cooldown, timestamps and state flags for each of the 9 shortcut slots
    public static long[][] playTime;

    /**
     * The slot that cancelCast and finishCast act on; outside 0-8 both do nothing.
     */
    public static int activeTimerIndex;

    public static boolean castReady;

    public static boolean timersPaused;

    /**
     * true from cancelCast until a successful finishCast.
     */
    public static boolean casting;

    public static Image slotFrameImage;

    public static int slotFrameWidth;

    public static int slotFrameHeight;

    public static byte tabIndex;

    public static byte pageIndex;

    public static byte subPageIndex;

    public static String[][] menuItems;

    public static boolean menuVisible;

    public static int menuX;

    public static int menuY;

    public static int menuWidth;
    public static int menuHeight;

    public static final int[][] actionDefinitions;

    public static final String[][] actionDescriptions;

    public static byte socialListType;

    public static String pageText;

    public static String[][] tableRows;

    public static int tableIndex;

    public static Image panelIcon;

    public static Image cursorIcon;

    public static Image markerIcon;

    public static Image[] directionIcons;

    public static Image backgroundImage;

    public static ScrollList entryList;

    public static String[] entryNames;
    public static long[] entryValues;
    public static String entryTitle;
    public static int entryIndex;
    public static long selectedId;
    public static long targetId;
    public static boolean targetLocked;
    public static String plainText;
    public static String colorlessText;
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
    public static Vector selectedIds;
    public static boolean selectionMode;
    public static boolean dialogOpen;
    public static boolean returnScrollPending;
    public static final String[] attributeHints;
    public static Vector effectPoints;
    public static Image effectImage;
    public static long lastSaveTime;
    public static boolean showTips;
    public static String noticeTitle;
    public static String noticeText;
    public static boolean noticeShown;
    public static boolean imagesLoaded;

    public static int jobId;

    public static boolean jobChosen;

    public static boolean[] requestDone;

    public static boolean tradeActive;

    public static boolean challengeActive;

    public static boolean enabled;

    // settings rows "P  K设置" and "同族显示", saved with the preferences
    public static boolean pkEnabled;
    public static boolean showClan;

    // equipment detail (packet 2321): sockets, opened sockets, inlaid gems {id, id2, name, name2}
    // and whether the item belongs to a suit; focusMode is the view's focus (0 sockets, 1 list)
    public static int slotCount;
    public static int openSlotCount;
    public static int gemCount;
    public static String[][] menuPaths;
    public static boolean dirty;
    public static int focusMode;
    public static int scrollX;
    public static int scrollY;
    public static int zoomLevel;

    /**
     * Emoticon strip: 12x12 cells every 13 px.
     */
    public static Image iconImage3;

    // NPC dialog (packet 784): mode label rows {label, text}, the option cursor countA, the index
    // of button code 2 in countB (-1 none), the option count countC, and flagH for a lone button
    public static int mode;
    public static String[][] labelTable;
    public static int countA;
    public static int countB;
    public static int countC;
    public static int countD;
    public static boolean flagH;

    // missions: ready is set while chaining to the next mission, whose id goes to lastUpdateTime;
    // selectedIndex is the mission's state (MissionPackets.statusLabels)
    public static boolean ready;
    public static int selectedIndex;
    public static long lastUpdateTime;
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
    public static String pendingText;

    private GameState() {
    }

    static {
        inputText = "";
        valueTable = new Hashtable();
        playTime = new long[9][8];
        activeTimerIndex = 0;

        // One row per quick action, in the same order as actionDescriptions and the cases of
        // runQuickAction. Only [2] is read here, by initDefaultShortcuts.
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
        selectedIds = new Vector();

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
        expandedIndex = -1;
    }

    /**
     * Hashtable rejects a null key or value with a NullPointerException.
     */
    public static final void putValue(String mapID, String str) {
        if (valueTable != null) {
            valueTable.put(mapID, str);
        }
    }

    /**
     * Returns true only when the key was present.
     */
    public static final boolean removeValue(String mapID) {
        if (valueTable != null && valueTable.containsKey(mapID)) {
            valueTable.remove(mapID);
            return true;
        }
        return false;
    }

    /**
     * The timer rows are replaced by zeroed ones and initSkills replaces both shortcut schemes
     * before the player's record is loaded.
     */
    public static final void reloadScreen() {
        playTime = new long[9][8];

        slotFrameImage = Game.loadImage(268457204);
        // The frame image is a strip of 9 equal frames, one per shortcut slot.
        slotFrameWidth = slotFrameImage.getWidth() / 9;
        slotFrameHeight = slotFrameImage.getHeight();

        loadHudImages();
        ScreenLayout.reset();
        initSkills();

        GameScreen.lastPingTime = -100L;
        GameScreen.pendingActions.removeAllElements();
        GameScreen.pendingEffects.removeAllElements();

        RecordStorage.loadProgress(String.valueOf(GameScreen.getInstance().getTimeBase()));
        // Five text rows plus 6 pixels above the bottom bar, e.g. a height of 320, a font of 16
        // and a bar of 24 give 210.
        GameUiPainter.timeoutY = GameScreen.screenHeight - Game.fontHeight * 5 - 6 - GameScreen.bottomBarHeight;

        dialogOpen = false;
        returnScrollPending = false;
    }

    /**
     * The vector alternates a name and a numeric string. An odd trailing element is dropped, e.g.
     * 5 elements give 2 entries. Values go through Integer.valueOf, so each must be a decimal
     * within int range or a NumberFormatException is thrown.
     */
    public static final void loadEntries(Vector vector) {
        int localLen = (vector.size() / 2);
        entryNames = new String[localLen];
        entryValues = new long[localLen];
        for (int i2 = 0; i2 < localLen; ++i2) {
            entryNames[i2] = (String) vector.elementAt(i2 * 2);

            entryValues[i2] = (long) Integer.valueOf((String) vector.elementAt(i2 * 2 + 1)).intValue();
        }

        entryList.setItems(entryNames);
        // The list is two font heights tall, e.g. 32 for a 16-pixel font, and shows two rows.
        entryList.setHeight(Game.fontHeight << 1);
        entryList.setWidth(GameScreen.screenWidth);
        entryList.setVisibleRows(2);

    }

    /**
     * Fills one slot's timer row: [0] cooldown, [1] cooldown start, [2] ready flag, [3] cast
     * duration, [4] cast start, [5] cast-finished flag, [6] recoverTime, [7] period. Both
     * timestamps take the same current time, the ready flag starts cleared and the slot starts as
     * not casting. Indexes outside the 9 slots are ignored.
     */
    @SuppressWarnings({ "static-access" })
    public static final void startTimer(int playTimeIndex, long startTime, long castTime, long recoverTime, long period) {
        if (playTimeIndex < 0 || playTimeIndex >= playTime.length) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        playTime[playTimeIndex][0] = castTime;
        playTime[playTimeIndex][1] = currentTime;
        playTime[playTimeIndex][2] = 0;
        playTime[playTimeIndex][3] = startTime;
        playTime[playTimeIndex][4] = currentTime;
        playTime[playTimeIndex][5] = 1;
        playTime[playTimeIndex][6] = recoverTime;
        playTime[playTimeIndex][7] = period;
    }

    /**
     * Raises a slot's ready flag once its cooldown has run out and restarts [1] from now, so the
     * flag goes up once per cooldown. For example, a 3000 ms cooldown started at 10000 is still
     * waiting at 12999 and is flagged at 13000. Slots that are already flagged or not usable are
     * skipped.
     */
    @SuppressWarnings({ "static-access" })
    public static final void updateTimers() {
        // shortcutSchemes is checked here because isSlotReady reads it without a null check.
        if (timersPaused || GameScreen.shortcutSchemes == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        for (int i2 = 0; i2 < playTime.length; ++i2) {
            if (!isSlotReady(i2) || playTime[i2][2] != 0) {
                continue; 
            }
            long castTime = playTime[i2][0];
            long lastTime = currentTime - playTime[i2][1];
            if (lastTime < castTime) {
                continue;
            }
            playTime[i2][2] = 1;
            playTime[i2][1] = currentTime;
            
        }

    }

    /**
     * Starts a cast on activeTimerIndex. [5] is cleared and [4] is set to now, and finishCast
     * measures the cast duration from [4]. The cooldown clock [1] also restarts and the ready flag
     * drops. Nothing happens without a player, or while the player has slot 24, 25 or 27.
     */
    @SuppressWarnings({ "static-access" })
    public static final void cancelCast() {
        if (GameScreen.player == null) {
            return;
        }

        if (GameScreen.player.hasSlot(24) || GameScreen.player.hasSlot(25) || GameScreen.player.hasSlot(27)) {
            return;
        }

        int index = activeTimerIndex;
        if (isSlotReady(index)) { 
            long currentTime = System.currentTimeMillis();
            playTime[index][4] = currentTime;
            playTime[index][5] = 0;
            casting = true;
            playTime[index][1] = currentTime;
            playTime[index][2] = 0;
        }
    }

    /**
     * Completes the cast only once [3] ms have passed since [4]. For example, a cast started at
     * 5000 with a duration of 1500 succeeds from 6500 on. Only then is the packet sent and true
     * returned, so callers can poll it.
     */
    public static final boolean finishCast() {
        int index = activeTimerIndex;
        if (isSlotReady(index) && System.currentTimeMillis() - playTime[index][4] >= playTime[index][3]) { 
            playTime[index][5] = 1;
            casting = false;
            ServerConnection.getInstance().sendPacket(327952);
            return true;
        }
        return false;
    }

    /**
     * A slot counts only when the current scheme's entry has [3] == 1 and [0] == 0.
     * shortcutSchemes must already exist, from initSkills.
     */
    @SuppressWarnings({ "static-access" })
    public static final boolean isSlotReady(int index) {
        if (index < 0 || index >= playTime.length || GameScreen.shortcutSchemes[GameScreen.currentSkillSet][index][3] != 1 || GameScreen.shortcutSchemes[GameScreen.currentSkillSet][index][0] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Animation 2 always loads first. Names starting with "Tile_" load as tiles. Any other name
     * must parse to at least one id, and the first id is the animation loaded.
     */
    public static final void processActions(String[] actionNames) {
        int i2;
        int[] actionIDs;


        GameScreen.getInstance().loadAnimation(2);

        for (i2 = 0; i2 < actionNames.length; ++i2) {
            if (actionNames[i2].startsWith("Tile_")) {
                MapData.addExtraTile(actionNames[i2]);
            } else {
                actionIDs = MapData.parseIds(actionNames[i2]);
                GameScreen.getInstance().loadAnimation(actionIDs[0]);
            }
        }
        
    }

    public static final void loadImages() {
        if (imagesLoaded) {
            return;
        }

        if (GameScreen.animationFrames == null) {
            int localLen;
            int localLen2;
            int localLen3;
            int localLen4;
            int localLen5;
            int localLen6;
            // Seven animation rows of up to 50 frames each. Frame 0 of every row shares the image
            // loaded for row 0, and each loaded array fills its row from frame 1, so an array
            // longer than 49 overflows the row.
            GameScreen.animationFrames = new Image[7][50];

            GameScreen.animationFrames[0][0] = Game.loadImage(805470151);

            Image[] imgArr = Game.loadImageArray(805470312);
            localLen = imgArr.length;
            GameScreen.animationFrames[1][0] = GameScreen.animationFrames[0][0];
            for (int localI2 = 0; localI2 < localLen; ++localI2) {
                GameScreen.animationFrames[1][localI2 + 1] = imgArr[localI2];
            }

            Image[] actionImages = Game.loadImageArray(805472199);
            localLen2 = actionImages.length;
            GameScreen.animationFrames[2][0] = GameScreen.animationFrames[0][0];
            for (int localI3 = 0; localI3 < localLen2; ++localI3) {
                GameScreen.animationFrames[2][localI3 + 1] = actionImages[localI3];
            }

            Image[] actionImages2 = Game.loadImageArray(805477412);
            localLen3 = actionImages2.length;
            GameScreen.animationFrames[3][0] = GameScreen.animationFrames[0][0];
            for (int localI4 = 0; localI4 < localLen3; ++localI4) {
                GameScreen.animationFrames[3][localI4 + 1] = actionImages2[localI4];
            }

            Image[] actionImages3 = Game.loadImageArray(805483696);
            localLen4 = actionImages3.length;
            GameScreen.animationFrames[4][0] = GameScreen.animationFrames[0][0];
            for (int localI5 = 0; localI5 < localLen4; ++localI5) {
                GameScreen.animationFrames[4][localI5 + 1] = actionImages3[localI5];
            }

            Image[] actionImages4 = Game.loadImageArray(805489192);
            localLen5 = actionImages4.length;
            GameScreen.animationFrames[5][0] = GameScreen.animationFrames[0][0];
            for (int localI6 = 0; localI6 < localLen5; ++localI6) {
                GameScreen.animationFrames[5][localI6 + 1] = actionImages4[localI6];
            }

            Image[] actionImages5 = Game.loadImageArray(805489848);
            localLen6 = actionImages5.length;
            GameScreen.animationFrames[6][0] = GameScreen.animationFrames[0][0];
            for (int localI7 = 0; localI7 < localLen6; ++localI7) {
                GameScreen.animationFrames[6][localI7 + 1] = actionImages5[localI7];
            }
        }

        // Set even when animationFrames already existed, so later calls return at once.
        imagesLoaded = true;
    }

    public static final void clearRecords() {
        GameScreen.itemData = (long[][]) null;
        GameScreen.itemNames2 = null;
    }

    public static final void resetRecords() {
        clearRecords();
        GameScreen.itemNames2 = new String[GameScreen.maxItems];
        GameScreen.itemData = new long[GameScreen.maxItems][5];
    }

    public static final void clearLists() {
        clearRecords();
        GameScreen.slotNames2 = null;
        GameScreen.gold = 0L;
    }

    public static final void resetNames() {
        resetRecords();
        GameScreen.slotNames2 = new String[9];
    }

    public static final void resetSlots() {
        GameScreen.slotNames2 = new String[9];
        GameScreen.equipSlots = new long[9][4];
    }

    public static final void clearTable() {
        GameScreen.goods = (long[][]) null;
        GameScreen.goodsNames = null;
    }

    public static final void resetTable() {
        GameScreen.goodsNames = new String[GameScreen.gridSize];
        GameScreen.goods = new long[GameScreen.gridSize][5];
    }

    /**
     * Indexes outside 0 to maxItems - 1 are ignored. itemData and itemNames2 must already exist,
     * e.g. from resetRecords. type is stored in [4].
     */
    public static final void setRecord(int type, int index, long id1, long id2, int count, long third, String name) {
        if (index >= GameScreen.maxItems || index < 0) {
            return;
        }

        GameScreen.itemData[index][0] = id1;
        GameScreen.itemData[index][1] = id2;
        GameScreen.itemData[index][2] = count;
        GameScreen.itemData[index][3] = third;
        GameScreen.itemData[index][4] = (long) type;
        GameScreen.itemNames2[index] = name;
    }

    /**
     * Adds count to the first row already holding id1, otherwise fills the first row whose count
     * is 0. Either way the count is clamped to max, e.g. 8 + 5 with max 10 leaves 10. Returns
     * false if either array is null, their lengths differ, or no row matches and none is empty.
     */
    public static final boolean addOrMerge(long[][] arr, String[] arr2,
            long fifth, long id1, long id2, long count,
            long third, String str, long max) {
        if (arr == null || arr2 == null) {
            return false;
        } else if (arr.length != arr2.length) {
            return false;
        }

        int i2;
        for (i2 = 0; i2 < arr.length; ++i2) {
            // Rows with negative counts never merge. An emptied row (count 0) that still holds id1
            // matches here, so only its count changes and its other fields and name stay as they
            // were.
            if (arr[i2][2] >= 0 && arr[i2][0] == id1) {
                long[] iArray = arr[i2];
                iArray[2] += count;
                if (arr[i2][2] > max) {
                    arr[i2][2] = max;
                }
                return true;
            }
        }

        for (i2 = 0; i2 < arr.length; ++i2) {
            if (arr[i2][2] == 0) {
                arr[i2][0] = id1;
                arr[i2][1] = id2;
                arr[i2][2] = count;
                arr[i2][3] = third;
                arr[i2][4] = fifth;
                arr2[i2] = str;

                if (arr[i2][2] > max) {
                    arr[i2][2] = max;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Always true, whatever the id.
     */
    public static final boolean isUnlocked(long id) {
        return true;
    }

    /**
     * Always true, whatever the ids.
     */
    public static final boolean isMatch(long id, long id2) {
        return true;
    }

    public static final void clearTables() {
        GameScreen.slotData = (long[][]) null;
        GameScreen.slotNames = null;
        GameScreen.bagData = (long[][]) null;
        GameScreen.bagNames = null;
    }

    /**
     * Empties names and counts only; the ids in the other columns stay. Needs bagData and bagNames
     * from initTables.
     */
    public static final void clearSlotsAll() {
        for (int i2 = 0; i2 < GameScreen.bagData.length; ++i2) {
            GameScreen.bagNames[i2] = "";
            GameScreen.bagData[i2][2] = 0;
        }

    }

    @SuppressWarnings("static-access")
    public static final void initTables() {
        GameScreen.slotData = new long[GameScreen.slotCount][5];
        GameScreen.slotNames = new String[GameScreen.slotCount];
        GameScreen.bagData = new long[GameScreen.slotCount][5];
        GameScreen.bagNames = new String[GameScreen.slotCount];
        GameScreen.inputBuffer2 = new long[2];
        GameScreen.canSell = false;
        GameScreen.canUnlock = false;
        GameScreen.isLocked = false;
    }

    public static final void setWords(String[] w) {

        GameScreen.words = w;
    }

    public static final void setLevel(int index, int amount) {
        if (index >= GameScreen.elementValues.length || index < 0) {
            return;
        }

        GameScreen.elementValues[index] = amount;
    }

    /**
     * Also zeroes bonusValues at the same index. Only baseValues is bounds-checked, so bonusValues
     * must be at least as long.
     */
    public static final void setCount(int index, int count) {
        if (index >= GameScreen.baseValues.length || index < 0) {
            return;
        }

        GameScreen.baseValues[index] = count;
        GameScreen.bonusValues[index] = 0;
    }

    public static final void setValue(int index, long value) {
        if (index >= GameScreen.physStats.length || index < 0) {
            return;
        }

        GameScreen.physStats[index] = value;
    }

    public static final void setAmount(int index, long amount) {
        if (index >= GameScreen.magicStats.length || index < 0) {
            return;
        }

        GameScreen.magicStats[index] = amount;
    }

    public static final void resetList() {
        GameScreen.itemList = null;
        GameScreen.itemList = new Vector();
        GameScreen.itemNames = null;
    }

    public static final void addEntry(long[] entry) {
        if (GameScreen.itemList == null) {
            GameScreen.itemList = new Vector();
        }

        GameScreen.itemList.addElement(entry);
    }

    public static final void setMenu(String[] menu, String title) {
        GameScreen.itemNames = menu;
        GameScreen.hintText = "按数字键1-9即可设置到相应键位。";
    }

    /**
     * [2] = 1 marks the slot as filled. clearSlot sets it back to 0 and leaves [0], [1] and [3] in
     * place.
     */
    public static final void setSlot(int index, long slot, long c, String name, long name2) {
        if (index < 0 || index >= GameScreen.equipSlots.length) {
            return;
        }

        GameScreen.equipSlots[index][0] = slot;
        GameScreen.equipSlots[index][1] = c;
        GameScreen.equipSlots[index][2] = 1;
        GameScreen.equipSlots[index][3] = name2;
        GameScreen.slotNames2[index] = name;
    }

    public static final void clearSlot(int index) {
        if (index < 0 || index >= GameScreen.equipSlots.length) {
            return;
        }

        GameScreen.equipSlots[index][2] = 0;
        GameScreen.slotNames2[index] = null;
    }

    /**
     * The cast to byte wraps values above 127 to negatives.
     */
    public static final byte getActionMode() {
        return (byte) GameScreen.selectedIndex;
    }

    public static final void resetState() {
        GameScreen.ready = false;
        GameScreen.spawnPoints = null;
        GameScreen.routePoints = (short[][]) null;
        GameScreen.routeSteps = (short[][]) null;
        GameScreen.routeInfo = null;
        GameScreen.lastLabel = "";
    }

    /**
     * Only counts above 1 open the quantity input; 0 and negative counts also get the cannot-split
     * message.
     */
    @SuppressWarnings({ "static-access" })
    public static final void splitItem(long count) {
        if (count > 1) {
            ChatPanel.getInstance().showPrompt("输入拆分物品数量", "", 8, 2);
        } else {
            GameScreen.getInstance().showMessage("物品数为1，不能拆分！");

        }
    }

    @SuppressWarnings({ "static-access" })
    public static final void addEffect(int actionIdx, byte actionIdx2, long time, PathWalker npc) {
        HitEffect ne = new HitEffect(actionIdx, actionIdx2, time, npc);

        GameScreen.hitEffects.addElement(ne);
    }

    @SuppressWarnings({ "static-access" })
    public static final void drawEffects(Graphics g) {
        // Expired effects are removed in place. Stepping the index back keeps the element that
        // shifts into this position from being skipped.
        for (int localI = 0; localI < GameScreen.hitEffects.size(); ++localI) {
            HitEffect ne = (HitEffect) GameScreen.hitEffects.elementAt(localI);
            if (ne.getLife() <= 0) {
                GameScreen.hitEffects.removeElementAt(localI);
                --localI;

            } else {
                ne.render(g);
            }
        }
    }

    @SuppressWarnings({ "static-access" })
    public static final void updateEffects() {
        // Same removal as drawEffects, so whichever of the two runs first drops an expired effect.
        for (int localI = 0; localI < GameScreen.hitEffects.size(); ++localI) {
            HitEffect ne = (HitEffect) GameScreen.hitEffects.elementAt(localI);
            if (ne.getLife() <= 0) {
                GameScreen.hitEffects.removeElementAt(localI);
                --localI;

            } else {
                ne.update();

            }
        }
    }

    /**
     * Two schemes of 9 slots with 4 fields each, all zero, so no slot passes isSlotReady until its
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
     * actionDefinitions value in [2]. Every filled slot gets [3] = 1, which isSlotReady requires,
     * while the other scheme stays empty. The result is saved under id.
     */
    @SuppressWarnings("static-access")
    public static final void initDefaultShortcuts(long id) {
        initSkills();
        System.out.println("job " + jobId);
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

        RecordStorage.saveProgress(String.valueOf(id));
    }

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
        if (iconImage3 == null) {
            iconImage3 = Game.loadImage(268435968);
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

    public static final void loadHudImages() {
        GameUiPainter.smallDigitImage = Game.loadImage(805542887);
        GameUiPainter.largeDigitImage = Game.loadImage(805543050);
        GameUiPainter.mediumDigitImage = Game.loadImage(805543671);
    }

    // indexes centred on target, wrapping around within [0, total)
    public static final int[] buildRing(int total, int target, int size) {
        int i;
        // Example: total 10, target 0, size 5 gives [8, 9, 0, 1, 2]. target sits at size / 2, so
        // an even size has one more index before it than after. Each wrap moves a single step, so
        // target must already lie in [0, total). A size above total repeats indexes, and size 0
        // throws on the first store.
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
     * The case numbers follow the row order of actionDefinitions and actionDescriptions. For
     * example, 13 is the return-scroll row, and 14 and 15 are the health and mana item rows.
     * Values outside 0-15 do nothing.
     */
    public static final void runQuickAction(int what) {
        System.out.println("quick fun " + what);

        switch (what) {
        case 0: 
            GameScreen.getInstance().enterState((byte) 15, 0);

            GameScreen.dialogIndex = 1;

            GameScreen.getInstance().handleConfirmKey2(GameScreen.dialogIndex);
            break;

        case 1: 
            GameScreen.getInstance().enterState((byte) 15, 0);

            GameScreen.dialogIndex = 0;

            GameScreen.getInstance().handleConfirmKey2(GameScreen.dialogIndex);
            break;

        case 2: 
            GameScreen.getInstance().enterState((byte) 9, 0);
            break;

        case 3: 
            GameScreen.getInstance().enterState((byte) 5, 0);

            GameScreen.getInstance().startCountdown(true, 1);

            ServerConnection.getInstance().sendPacket(197136);
            break;

        case 4: 
            GameScreen.canvasState = 14;
            ChatPanel.getInstance().queueCommand(983297);
            break;

        case 5: 
            // Cases 5, 6 and 7 queue the same command and differ only in socialListType: 0, 3 and
            // 1.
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
            GameScreen.getInstance().openItemSelect();
            break;

        case 10: 
            GameScreen.getInstance().enterState((byte) 10, 0);
            GameScreen.getInstance().showConfirmTip();

            break;

        case 11: 
            GameScreen.getInstance().openInfoPanel();
            break;

        case 12: 
            GameScreen.getInstance().enterState((byte) 14, 6);
            break;

        case 13: 
            // Only marks the request and asks the player; the scroll itself is not used here.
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
        // On null input plainText keeps its previous value, unlike parseColorSecondary, which
        // clears colorlessText.
        if (text == null || text == "") {
            return;
        }

        StringBuffer strBuf = new StringBuffer();

        String codeVal = "ffffff";

        for (int i2 = 0; i2 < text.length(); ++i2) {
            char c = text.charAt(i2);
            // Each '#' must be followed by six characters, otherwise substring throws; those six
            // are left out of the output. Example: "#ff0000Hi" leaves plainText "Hi" and takes
            // primaryColor from "ff0000". Without any '#', primaryColor keeps its old value.
            if (c == '#') {
                codeVal = text.substring(i2 + 1, i2 + 6 + 1);
                i2 += 6;

                primaryColor = GameUiPainter.parseHex(codeVal);
            } else {
                strBuf.append(c);
            }

        }

        plainText = strBuf.toString();

    }

    /**
     * Same parsing as parseColorPrimary, writing colorlessText and secondaryColor instead.
     */
    public static final void parseColorSecondary(String text) {
        if (text == null || text == "") {
            colorlessText = "";
            return;
        }

        StringBuffer strBuf = new StringBuffer();

        String codeVal = "ffffff";

        for (int i2 = 0; i2 < text.length(); ++i2) {
            char c = text.charAt(i2);
            if (c == '#') {
                codeVal = text.substring(i2 + 1, i2 + 6 + 1);
                i2 += 6;

                secondaryColor = GameUiPainter.parseHex(codeVal);
            } else {
                strBuf.append(c);
            }

        }

        colorlessText = strBuf.toString();
    }

    @SuppressWarnings("static-access")
    public static final void setBoard(Walker actor) {
        // Keeps an existing target; a new one is set only when none is selected and actor is
        // non-null.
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
    public static final void requestAll() {
        int size = GameScreen.usedAnimations.size();
        if (size > 0) {
            requestDone = new boolean[size];
            for (int i2 = 0; i2 < size; ++i2) {
                GameScreen.resourceName = (String) GameScreen.usedAnimations.elementAt(i2);
                ServerConnection.getInstance().sendPacket(131696);
            }
        }
    }

    public static final void markDone(int index) {
        if (requestDone != null && index >= 0 && index < requestDone.length) {
            requestDone[index] = true;
        }
    }

    /**
     * False until requestAll has created the flags, then true only when every flag is marked.
     */
    public static final boolean allDone() {
        if (requestDone == null) {
            return false;
        }

        for (int i2 = 0; i2 < requestDone.length; ++i2) {
            if (!requestDone[i2]) {
                return false;
            }
        }
        return true;
    }

    public static final void refreshStatus() {
        GameScreen.getInstance().resetPanels();
        ServerConnection.getInstance().sendPacket(262416);
        GameScreen.refreshPending = false;
    }

    /**
     * Wraps to the list's inner width: the screen width minus padding on both sides and the scroll
     * bar.
     */
    public static final void showText(String text) {
        String[] lines = GameUiPainter.wrapText(text, GameScreen.screenWidth - ScrollList.padding * 2 - ScrollList.barMargin, Game.smallFont);
        GameScreen.messageList.setItems(lines);
    }

    /**
     * Looks for an exact match with [0] as x and [1] as y across every group. Returns false when
     * no groups are loaded.
     */
    public static final boolean containsPoint(int x, int y) {
        if (GameScreen.animFrames == null) {
            return false;
        }

        for (int i2 = GameScreen.animFrames.length - 1; i2 >= 0; --i2) {
            for (int i3 = GameScreen.animFrames[i2].length - 1; i3 >= 0; --i3) {
                short[] point = GameScreen.animFrames[i2][i3];
                if (x == point[0] && y == point[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final void checkHud() {
        if (!GameScreen.busy) {
            return;
        }


    }

    /**
     * Runs only while busy. It makes sure the default group exists, clears the active groups, adds
     * the groups for bottomHudMode, and always ends with the default group and "801". Mode 7 and
     * unlisted modes get just those two.
     */
    public static final void loadProgress() {
        if (!GameScreen.busy) {
            return;
        }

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
     * Expects selectedIds to be non-null; the static block creates it, and clearLongs recreates it
     * if it is null.
     */
    public static boolean containsLong(long l) {
        for (int i2 = 0; i2 < selectedIds.size(); ++i2) {
            if (((Long) selectedIds.elementAt(i2)).longValue() == l) {
                return true;
            }
        }

        return false;
    }

    /**
     * true adds l unless it is already present, so the vector never holds duplicates. false
     * removes its first occurrence. Values are boxed as Long because a Vector only stores objects.
     */
    public static void setLong(long l, boolean isCanConfirm) {
        if (selectedIds == null) {
            selectedIds = new Vector();

        }

        if (!isCanConfirm) {
            for (int i2 = 0; i2 < selectedIds.size(); ++i2) {
                if (((Long) selectedIds.elementAt(i2)).longValue() == l) {
                    selectedIds.removeElementAt(i2);
                    break;
                }
            }

        } else {
            boolean isHas = false;
            for (int i2 = selectedIds.size() - 1; i2 >= 0; --i2) {
                if (((Long) selectedIds.elementAt(i2)).longValue() == l) {
                    isHas = true;
                    break;
                }
            }

            if (!isHas) {
                selectedIds.addElement(new Long(l));

            }
        }

    }

    public static void clearLongs() {
        if (selectedIds == null) {
            selectedIds = new Vector();
        } else {
            if (selectedIds != null) {
                selectedIds.removeAllElements();
            }
        }
    }

    public static final void resetTimer() {
        effectPoints = (Vector) null;
        effectPoints = new Vector();
        lastSaveTime = System.currentTimeMillis();
    }

    public static final void addPoint(int x, int y) {
        if (effectPoints != null) {
            effectPoints.addElement(new int[]{x, y});
        }
    }

    public static final void drawPoints(Graphics g) {
        if (effectPoints != null) {
            int w = IsoTileMap.getInstance().getTileWidth();
            int h = IsoTileMap.getInstance().getTileHeight();
            Image img = effectImage;
            for (int i2 = 0; i2 < effectPoints.size(); ++i2) {
                int[] iArray = (int[]) (int[]) effectPoints.elementAt(i2);
                // Anchor 3 is HCENTER | VCENTER. Points are in map coordinates, shifted into the
                // view and nudged by about a quarter tile, e.g. a 64x32 tile gives +19 in x and -6
                // in y.
                g.drawImage(img, iArray[0] - IsoTileMap.getInstance().getScrollX() + w / 4 + 3, iArray[1] - IsoTileMap.getInstance().getScrollY() - h / 4 + 2, 3);

            }

        }
    }

    /**
     * Clears the effect points once 300 seconds have passed since lastSaveTime. Integer division
     * floors, so 299999 ms counts as 299 and does not reset.
     */
    public static final void checkTimeout() {
        if ((System.currentTimeMillis() - lastSaveTime) / 1000 >= 300) {
            resetTimer();
        }

    }

    public static String getTrimmedText() {
        return inputText.trim();
    }

    /**
     * Alternates currentSkillSet between 0 and 1, the two schemes that initSkills allocates.
     */
    @SuppressWarnings("static-access")
    public static void nextZone() {
        GameScreen.currentSkillSet++;
        if (GameScreen.currentSkillSet >= 2) {
            GameScreen.currentSkillSet = 0;
        }

    }

    /**
     * loginPhase and the countdown are set before nm.start(), so both are in place when the
     * connection begins. Does nothing while enabled is false. Uses hostName and leaves tradeActive
     * unchanged.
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

        GameScreen.getInstance().startCountdown(true, 1);
        nm.start();
    }

    /**
     * Uses gatewayHost, and sets tradeActive while leaving challengeActive unchanged.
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

        GameScreen.getInstance().startCountdown(true, 1);
        nm.start();

    }

    /**
     * Uses gatewayHost, sets challengeActive and clears tradeActive.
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

        GameScreen.getInstance().startCountdown(true, 1);
        nm.start();

    }

}
