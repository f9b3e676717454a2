import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class ChatPanel {
    /** 屏幕宽度 */
    public final int screenWidth;

    /** 屏幕高度 */
    public final int screenHeight;
    public final int cursorStepRight;
    public final int minLevel;
    public final int itemLimit;
    public final int cursorStepMax;
    public final int charsPerRow;
    public final int itemWidth2;
    public final int itemHeight;
    public final int paddingTop;
    public final int itemWidth;
    public final int keyDown;
    public final int bottomMargin;
    public final int topMargin;
    public final int rowHeight;
    public final int listAreaHeight;
    public final int columnWidth;
    public final int detailAreaHeight;
    public final int bottomCapacity;
    public final int cellWidth;
    public final int maxLength;
    public final int colorMask;
    public final int bottomBarY;
    public final int visibleRows;
    public final int firstRowY;
    public final int maxChannelRows;
    public final int maxMenuRows;
    public final int maxMessages;
    public final int scrollStep;
    public final int channelCount;
    public final int maxInputLength;
    public final int maxSystemMessages;
    public final int maxPrivateMessages;
    public final int mailLimit;
    public final int borderWidth;
    public final int width;
    public final int pageWidth;
    public final int contentHeight;
    public final int chatLineHeight;
    public final int attackBonusBase;
    public final int contentTopY;
    public final int stateOptions;
    public final int stateChannelList;
    public final int stateChannelSelect;
    public final int stateChatView;
    public final int stateChatInput;
    public final int stateChannelMenu;
    public final int stateChatHistory;
    public final int stateFriendList;
    public final int stateFriendMenu;
    public final int stateFriendInput;
    public final int statePrivateChat;
    public final int stateSettings;
    public final int stateFilter;
    public final int enchantLimit;
    public final int socketLimit;
    public final int keyNum6;
    public final int keyNum7;
    public final int panelX;
    public final int panelY;
    public final int menuX2;
    public final int bindFlag;
    public final int frameWidth;
    public final int itemCount2;
    public final int menuY2;
    public final int frameHeight;
    public final int stateMail;
    public final int boxWidth;
    public final int actionOffset;
    public final int keyHelp;
    public final int menuTimeout;
    public final int bottomMargin2;
    public final int barWidth;
    public final int stateEvent;
    public final int barHeight;
    public final int refreshRate;
    public final int buttonHeight;
    public final int craftTypeMin;
    public final int mailLimit2;
    public final int stateDetail;
    public final int dialogX;
    public final int dialogWidth;
    public final int dialogHeight2;
    public final int dialogWidth2;
    public final int stateMessage;
    public final int iconPadding;
    public final int stateHistory;
    public final int footerY;
    public final int dialogHeight;
    public final int lineSpacing;
    public final int listOffset;
    public final int dialogGap;
    public final int detailOffset;

    private static ChatPanel instance;
    public Graphics graphics;
    public DetailPanel detailPanel;
    public boolean isLoaded;
    public boolean changed;
    public boolean socketUpdated;
    public boolean hasScrollbar;
    public boolean isLeader;
    public boolean hasList;
    public boolean isSelected;
    public boolean exitRequested;
    public byte[] data;
    public Vector itemList;
    public Vector messageQueue;
    public Vector entries;
    public Vector localEntries;
    public Vector[] channelEntries;
    private final String[] channelLabels;
    private final String[] memberMenuItems;
    public int focusIndex;
    public int actionCode;
    /**
     * Only state 6 is handled. A positive focusIndex pages forward and a negative one pages back,
     * but paging happens only on every other call: 1 becomes 2 and 2 goes back to 1, while -1
     * becomes -2 and -2 goes back to -1.
     */
    public int scrollOffset;
    public int selectedIndex;
    public int buyCount;
    public int itemCount;
    public int maxItemCount;
    public int currentPage;
    public int currentItem;
    public int attachmentTotal;
    public int menuX;
    public int menuY;
    public int cursorPosition;
    public int errorFlag;
    public int menuIndex;
    public int menuState;
    public int lastMode;
    public int amount;
    public int countdown;
    public int countdown2;
    public int bufferSize;
    public int confirmStep;
    public int countdown3;
    public int cursor;
    public int attachmentFlag;
    public int historyPage;
    public int itemScroll;
    public int payloadCursor;
    public int channelType;
    public String currentText;
    public String guildName;
    public String chatText;
    public String inputText2;
    public String inputText;
    public String[] inviteNames;
    public String[] bodyTexts;
    public String[] actionOptions;
    public String[] infoLabels;
    public String[] optionLabels;
    public String[][] detailText;
    public String[][] attachmentNames;
    public Packet command;
    public byte[][] byteChunks;
    public byte[] bitmapData;
    public int[][] lineCounts;
    public int[][] attachmentTimes;
    public int[][][] colorRanges;
    public long amount2;
    public long goldSnapshot;
    public long checkIconCode;
    public long exp;
    public long expLimit;
    public long guildTime;
    public long lastTime;
    public long guildId;
    public long[] inviteIds;
    public long[] costList;
    public long[] costValues;
    public long[] costValues2;
    public Vector members;

    public ChatPanel() {
        GameScreen.getInstance();
        screenWidth = GameScreen.screenWidth;
        GameScreen.getInstance();
        screenHeight = GameScreen.screenHeight;
        cursorStepRight = 50;
        minLevel = 1;
        itemLimit = 6;
        cursorStepMax = 8;
        // This gives the number of whole characters per line after 4 pixels of margin. Example:
        // 240 wide with 12-pixel characters gives 236 / 12 = 19.
        charsPerRow = (screenWidth - 4) / Game.charWidth;
        itemWidth2 = 0;
        itemHeight = 4;
        paddingTop = 4;
        itemWidth = 4;
        keyDown = Game.font.stringWidth("LV00");

        bottomMargin = RecordTable.footerHeight;
        topMargin = Game.fontHeight + 6;
        rowHeight = Game.fontHeight + 7;

        listAreaHeight = screenHeight - bottomMargin - topMargin - rowHeight * 3 + 2;
        // This holds a character count rather than pixels: whole text lines in the list area times
        // charsPerRow. Example: a list area of 227 with 12-pixel font gives 223 / 12 = 18 lines,
        // and 18 * 19 = 342.
        columnWidth = (listAreaHeight - 4) / Game.fontHeight * charsPerRow;

        detailAreaHeight = screenHeight - bottomMargin - rowHeight * 5 + 1;
        // This is a character capacity, computed the same way as columnWidth. It is passed to
        // layoutText for mail bodies.
        bottomCapacity = (detailAreaHeight - 4) / Game.fontHeight * charsPerRow;
        cellWidth = 12;
        maxLength = 15;

        colorMask = 0x271900;

        bottomBarY = screenHeight - topMargin - bottomMargin + 2;
        visibleRows = (bottomBarY - 1) / rowHeight;
        // The shift binds after the subtraction, so the whole leftover is halved to center the
        // rows. Example: height 320, footer 20, font 12 gives topMargin 18, rowHeight 19,
        // bottomBarY 284, visibleRows 14 and firstRowY 17 + (17 >> 1) = 25.
        firstRowY = topMargin - 1 + (bottomBarY - visibleRows * rowHeight - 1 >> 1);

        maxChannelRows = 5;
        maxMenuRows = 5;
        maxMessages = 50;
        scrollStep = 5;
        channelCount = 6;
        maxInputLength = 30;
        maxSystemMessages = 10;
        maxPrivateMessages = 50;
        mailLimit = 8;
        borderWidth = 4;

        width = 9 * Game.charWidth + 25 + Game.font.stringWidth("00/99");
        pageWidth = (screenWidth - 10) / Game.charWidth * Game.charWidth;
        contentHeight = screenHeight - (topMargin << 1) - bottomMargin + 3;

        chatLineHeight = Game.fontHeight + 1;
        // This is the number of chat lines that fit in the content area. With contentHeight 267
        // and line height 13 it is 263 / 13 = 20, and contentTopY is (267 - 260 + 1) >> 1 = 4.
        attackBonusBase = (contentHeight - 4) / chatLineHeight;
        contentTopY = ((contentHeight - (chatLineHeight * attackBonusBase) + 1) >> 1);

        stateOptions = 11;
        stateChannelList = 1;
        stateChannelSelect = 2;
        stateChatView = 3;
        stateChatInput = 4;
        stateChannelMenu = 5;
        stateChatHistory = 6;
        stateFriendList = 7;
        stateFriendMenu = 8;
        stateFriendInput = 9;
        statePrivateChat = 10;
        stateSettings = 11;
        stateFilter = 12;
        enchantLimit = 20;
        socketLimit = 21;
        keyNum6 = 22;
        keyNum7 = 23;
        panelX = 24;
        panelY = 25;
        menuX2 = 26;
        bindFlag = 30;
        frameWidth = 31;
        itemCount2 = 32;
        menuY2 = 33;
        frameHeight = 34;
        stateMail = 35;
        boxWidth = 38;
        actionOffset = 39;
        keyHelp = 40;
        menuTimeout = 41;
        bottomMargin2 = 42;
        barWidth = 43;
        stateEvent = 44;
        barHeight = 45;
        refreshRate = 46;
        buttonHeight = 50;
        craftTypeMin = 51;
        mailLimit2 = 52;
        stateDetail = 53;
        dialogX = 54;
        dialogWidth = 60;
        dialogHeight2 = 61;
        dialogWidth2 = 62;
        stateMessage = 63;
        iconPadding = 64;
        stateHistory = 65;
        footerY = 66;
        dialogHeight = 67;
        lineSpacing = 70;
        listOffset = 71;
        dialogGap = 72;
        detailOffset = 73;

        // There is one mute byte per channel tag 0..5, and 0 means the channel is shown.
        this.data = new byte[] { 0, 0, 0, 0, 0, 0 };
        messageQueue = new Vector();
        entries = new Vector();
        localEntries = new Vector();
        // This holds seven per-channel lists indexed by channelType. Type -1 uses localEntries
        // instead.
        channelEntries = new Vector[7];
        channelLabels = new String[] { "世界频道", "地图频道", "公会频道", "组队频道", "私聊频道", "种族频道" };
        memberMenuItems = new String[] { "综合", "世界", "地图", "公会", "组队", "私聊", "种族", "系统" };

        currentText = "";
        chatText = "";
        inputText2 = "";

        for (int i = 0; i < channelEntries.length; i++)
            channelEntries[i] = new Vector();
    }

    public void updateSelection() {
        switch (menuState) {
            case 6:
                if (hasScrollbar)
                    return;
                if (exitRequested)
                    return;
                if (focusIndex > 0) {
                    // Paging forward can reach historyPage == channelItemCount(). The scroll line
                    // moves down by the line count of the page just passed and is capped at the
                    // last visible line, attackBonusBase - 1.
                    if (focusIndex == 1)
                        if (historyPage < channelItemCount()) {
                            historyPage++;
                            cursor = 0;
                            updateFocusState();
                            if (historyPage == 1)
                                itemScroll = getLineCount(historyPage - 1) - 1;
                            else
                                itemScroll += getLineCount(historyPage - 1);
                            if (itemScroll >= attackBonusBase)
                                itemScroll = attackBonusBase - 1;
                        }
                    focusIndex = (focusIndex % 2) + 1;
                } else if (focusIndex < 0) {
                    // Paging back moves the scroll line up by the lines of the page just left. It
                    // never goes above the last line of the page before the new one.
                    if (focusIndex == -1)
                        if (historyPage > 0) {
                            historyPage--;
                            cursor = 0;
                            updateFocusState();
                            if (historyPage > 0) {
                                itemScroll -= getLineCount(historyPage);
                                itemScroll = Math.max(itemScroll, getLineCount(historyPage - 1) - 1);
                            }
                        }
                    focusIndex = (focusIndex % 2) - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * value is final so the listener can capture it. itemList is not created in the constructor,
     * so it must be assigned before this is called.
     */
    public void addButton(int x, int y, int width, int height, int index, final int value) {
        HighlightBox button = HighlightBox.create(x, y, width, height);
        button.setIndex(index);
        button.setListener(new Callback() {

            public void onPerformed(Object sender) {
                openScreen(value);
            }

        });
        itemList.addElement(button);
    }

    private void updateFocusState() {
        // Only channel type 6 changes actionCode: it becomes 5 when entries exist and 0 otherwise.
        if (channelType == 6) {
            if (hasEntries())
                actionCode = 5;
            else
                actionCode = 0;
        }
    }

    private int channelItemCount() {
        if (channelType == -1)
            return localEntries.size();
        else
            return channelEntries[channelType].size();
    }

    public static final ChatPanel getInstance() {
        // The panel is created on the first call and the same instance is returned afterwards.
        if (instance == null) {
            instance = new ChatPanel();
        }
        return instance;
    }

    public int getMenuState() {
        return menuState;
    }

    public void setMenuState(int state) {
        // Pending key input is cleared before the state changes, so input from the old state is
        // not handled by the new one.
        KeyInput.clearAll();
        this.menuState = state;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void handleAck(Packet stream) {
        errorFlag = stream.readByte();
        // A non-zero flag means failure: the message follows in the stream and the pending count
        // drops here. On success this method does not change the count.
        if (errorFlag == 0)
            GameScreen.getInstance().closeDialog();
        else {
            showNotice(stream.readUTF2());
            GameScreen.getInstance().pendingRequests--;
        }
    }

    public void handleInfoPacket(int packetId, Packet stream) {
        try {
            switch (packetId) {
            case 288:
                GameScreen.slotLimit = stream.readByte();
                GameScreen.money = stream.readLong();
                int etop = stream.readByte();
                for (int i = 0; i < etop; i++) {
                    long id = stream.readLong();
                    long cost = stream.readLong();
                    int icon = stream.readByte();
                    String content = stream.readUTF2();
                    RecordTable.setRecord(2, i, id, cost, icon, 1L, content);
                    // The trailing byte of each record is read only to keep the stream aligned.
                    stream.readByte();
                }
                openScreen(67);
                break;
            default:
                break;
            }
            // The count drops for any packetId, but not when a read throws inside the try.
            GameScreen.getInstance().pendingRequests--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readRoleList(Packet cmd) {
        // Old records are cleared first so that a shorter list leaves no stale rows.
        RecordTable.clear();
        GameScreen.slotLimit = cmd.readByte();
        GameScreen.money = cmd.readLong();
        int slotCount = cmd.readByte();
        for (int i = 0; i < slotCount; i++) {
            byte slotIndex = cmd.readByte();
            long propID = cmd.readLong();
            long quantity = cmd.readLong();
            String slotName = cmd.readUTF2();
            long slotCost = cmd.readLong();
            RecordTable.setSlot(slotIndex, propID, quantity, slotName, slotCost);
        }
        int recordCount = cmd.readByte();
        for (int i = 0; i < recordCount; i++) {
            long id = cmd.readLong();
            long cost = cmd.readLong();
            String content = cmd.readUTF2();
            long cost2 = cmd.readLong();
            RecordTable.setRecord(1, i, id, cost, 1, cost2, content);
        }
    }

    public void handleGuildPacket(int packetId, Packet stream) {
        try {
            switch (packetId) {
            case 272:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF2());
                break;
            case 288:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF2());
                break;
            case 320: {
                stream.readLong();
                inputText = stream.readUTF2();
                attachmentFlag = stream.readByte();
                maxItemCount = stream.readByte();
                // Zero sockets ends the packet here, and no screen is opened.
                if (maxItemCount == 0) {
                    showNotice("装备尚未打孔，无法镶嵌");
                } else {
                    stream.readByte();
                    currentPage = stream.readByte();
                    // The arrays are sized to maxItemCount, but only the first currentPage entries
                    // are filled here. Packet 336 later fills index currentPage.
                    costValues = new long[maxItemCount];
                    detailText = new String[1][maxItemCount];
                    lineCounts = new int[1][maxItemCount];
                    colorRanges = new int[maxItemCount][][];
                    // The wrap width must be set before TextLayout.layout is called, so every
                    // entry is wrapped to pageWidth.
                    TextLayout.maxWidths[0] = pageWidth;
                    for (int i = 0; i < currentPage; i++) {
                        // The fields must be read in wire order even when unused, or every later
                        // field shifts.
                        stream.readLong();
                        stream.readUTF2();
                        costValues[i] = stream.readLong();
                        TextLayout.layout(0, stream.readUTF2());
                        detailText[0][i] = TextLayout.textSegments[0];
                        lineCounts[0][i] = TextLayout.lineCounts[0];
                        colorRanges[i] = TextLayout.colorRanges[0];
                    }
                    loadCostValue();
                    openScreen(64);
                }
                break;
            }
            case 336:
                stream.readLong();
                stream.readUTF2();
                TextLayout.layout(0, stream.readUTF2());
                // This depends on the arrays from packet 320 still existing and on currentPage <
                // maxItemCount. Otherwise the write throws and the catch drops the packet.
                detailText[0][currentPage] = TextLayout.textSegments[0];
                lineCounts[0][currentPage] = TextLayout.lineCounts[0];
                colorRanges[currentPage] = TextLayout.colorRanges[0];
                amount2 = stream.readLong();
                costValues[currentPage] = GameScreen.getInstance().getBagValue(4, 1);
                socketUpdated = true;
                selectedIndex = currentPage;
                actionCode = 10;
                setMenuState(64);
                break;
            case 352:
                if (stream.readByte() == 0) {
                    // The amount arrives as text. A non-numeric value throws
                    // NumberFormatException, which the outer catch handles.
                    amount2 = Long.parseLong(stream.readUTF2());
                    openScreen(65);
                } else {
                    showNotice(stream.readUTF2());
                }
                break;
            case 528:
                setItemCount(stream.readByte());
                if (itemCount > 0) {
                    // With itemCount 0 the arrays from the previous list are kept as they are.
                    costValues = new long[itemCount];
                    costList = new long[itemCount];
                    detailText = new String[1][itemCount];
                    lineCounts = new int[1][itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        costValues[i] = stream.readLong();
                        costList[i] = stream.readLong();
                        detailText[0][i] = stream.readUTF2();
                        lineCounts[0][i] = stream.readByte();
                    }
                }
                openScreen(61);
                break;
            case 544:
                stream.readLong();
                stream.readUTF2();
                checkIconCode = stream.readLong();
                stream.readByte();
                expLimit = stream.readLong();
                exp = stream.readLong();
                GameScreen.money = stream.readLong();
                amount2 = stream.readLong();
                attachmentTotal = stream.readByte();
                if (attachmentTotal > 0) {
                    costValues2 = new long[attachmentTotal];
                    attachmentNames = new String[1][attachmentTotal];
                    attachmentTimes = new int[2][attachmentTotal];
                    for (int i = 0; i < attachmentTotal; i++) {
                        costValues2[i] = stream.readLong();
                        attachmentNames[0][i] = stream.readUTF2();
                        attachmentTimes[0][i] = stream.readByte();
                        attachmentTimes[1][i] = stream.readByte();
                    }
                }
                openScreen(62);
                break;
            case 560:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF2());
                break;
            case 784:
                stream.readLong();
                inputText = stream.readUTF2();
                checkIconCode = stream.readLong();
                attachmentFlag = stream.readByte();
                if (stream.readByte() == 0) {
                    expLimit = stream.readLong();
                    exp = stream.readLong();
                    costValues = new long[2];
                    detailText = new String[1][2];
                    // lineCounts has three columns while detailText has two. The third column
                    // holds the extra trailing byte.
                    lineCounts = new int[1][3];
                    detailText[0][0] = stream.readUTF2();
                    costValues[0] = stream.readLong();
                    lineCounts[0][0] = stream.readByte();
                    costValues[1] = stream.readLong();
                    detailText[0][1] = stream.readUTF2();
                    lineCounts[0][1] = stream.readByte();
                    lineCounts[0][2] = stream.readByte();
                    amount2 = stream.readLong();
                    openScreen(63);
                } else {
                    showNotice("无法升级");
                }
                break;
            case 800:
                errorFlag = stream.readByte();
                if (errorFlag == 0) {
                    goldSnapshot = Long.parseLong(stream.readUTF2());
                    showNotice("升级成功");
                } else {
                    showNotice(stream.readUTF2());
                }
                break;
            case 1040:
            case 1056:
            case 1072:
                readRoleList(stream);
                onCommandDone();
                break;
            case 1088:
                readRoleList(stream);
                GameScreen.returnState = 14;
                openScreen(53);
                break;
            case 1296:
                AttributeHandler.handleMessage(2321, stream);
                // This increment cancels the decrement after the switch, so this packet leaves
                // pendingRequests unchanged.
                GameScreen.getInstance().pendingRequests++;
                break;
            case 1552:
                GameScreen.money = stream.readLong();
                amount2 = stream.readLong();
                // An amount of zero shows a message. An amount within getMaxMoney() enters the
                // next state, and anything larger shows the repair cost.
                if (amount2 == 0) {
                    GameScreen.getInstance().showMessage("没有可以修理的装备");
                } else if (amount2 <= getMaxMoney()) {
                    GameScreen.getInstance().enterState((byte) 14, 52);
                } else {
                    showRepairCost(4);
                    // This offsets the decrement after the switch, so pendingRequests is unchanged
                    // when the repair-cost path is taken.
                    GameScreen.getInstance().pendingRequests++;
                }
                break;
            case 1568:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF2());
                break;
            case 1584:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF2());
                break;
            default:
                break;
            }
            // This is reached for every packetId, including unmatched ones. If any read or parse
            // throws, the catch skips it and the count is not decremented.
            GameScreen.getInstance().pendingRequests--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadCostValue() {
        // With bagMode 0 the value comes from the tab slot, and otherwise from the bag.
        checkIconCode = 0 == GameScreen.bagMode ? GameScreen.getInstance().getTabSlot(1)
                : GameScreen.getInstance().getBagValue(3, 1);
    }

    public void handleTradePacket(int packetId, Packet stream) {
        try {
            switch (packetId) {
            case 272:
            case 288:
            case 336:
                errorFlag = stream.readByte();
                GameScreen.getInstance().addChatLine(stream.readUTF2());
                break;
            case 304:
                if (stream.readByte() == 0) {
                    hasList = false;
                    GameScreen.getInstance().enterState((byte) 0, 0);
                } else {
                    showNotice(stream.readUTF2());
                }
                // This handler decrements pendingRequests only for packet 304.
                GameScreen.getInstance().pendingRequests--;
                break;
            case 352: {
                int teamCount = stream.readByte();
                // A team of one is treated as having no list. Either way, the flag byte and the
                // optional chat line below are read.
                if (teamCount > 1) {
                    hasList = true;
                    inviteNames = new String[teamCount];
                    inviteIds = new long[teamCount];
                    members = new Vector();
                    for (int i = 0; i < teamCount; i++) {
                        inviteIds[i] = stream.readLong();
                        inviteNames[i] = stream.readUTF2();
                        if (inviteIds[i] != getSelfId()) {
                            PathWalker walker = new PathWalker();
                            walker.setModeFlag(stream.readByte());
                            walker.setImageSet(stream.readByte());
                            walker.setTimeMark(stream.readShort());
                            walker.setTotalDistance(stream.readLong());
                            walker.setMaxScale(stream.readLong());
                            walker.setMinScale(stream.readLong());
                            walker.setBaseScale(stream.readLong());
                            members.addElement(walker);
                        } else {
                            // The own entry has no walker fields, but the same bytes must still be
                            // consumed. The int covers the byte, byte and short (1 + 1 + 2 = 4
                            // bytes), followed by the four longs. members therefore never holds
                            // the own entry.
                            stream.readInt();
                            for (int j = 0; j < 4; j++)
                                stream.readLong();
                            // isLeader is true only when the own entry comes first in the list.
                            isLeader = i == 0;
                        }
                    }
                } else {
                    hasList = false;
                }
                // This is read after the member loop, so the loop must consume every member field
                // to keep the stream aligned.
                if (stream.readByte() > 0) {
                    GameScreen.getInstance().addChatLine(stream.readUTF2());
                }
                break;
            }
            case 368:
                // The invite fields are read only when an action can start. Otherwise the rest of
                // the packet is left unread.
                if (GameScreen.getInstance().canStartAction()) {
                    guildTime = stream.readLong();
                    GameScreen.getInstance().showPair(stream.readUTF2(), "向您发送了组队邀请");
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMailPacket(int packetId, Packet stream) {
        try {
            switch (packetId) {
            case 257:
                setItemCount(stream.readInt());
                if (itemCount > 0) {
                    costValues = new long[itemCount];
                    // The row order differs from the wire order. The wire gives row 2 first, then
                    // lineCounts row 0, the cost, rows 0 and 1, and lineCounts row 1.
                    detailText = new String[3][itemCount];
                    lineCounts = new int[2][itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        detailText[2][i] = stream.readUTF2();
                        lineCounts[0][i] = stream.readByte();
                        costValues[i] = stream.readLong();
                        detailText[0][i] = stream.readUTF2();
                        detailText[1][i] = stream.readUTF2();
                        lineCounts[1][i] = stream.readByte();
                    }
                }
                openScreen(39);
                break;
            case 258:
                if (buyCount == 0) {
                    stream.readUTF2();
                    stream.readByte();
                    stream.readLong();
                    stream.readUTF2();
                    stream.readUTF2();
                    infoLabels = new String[2];
                    infoLabels[0] = stream.readUTF2();
                    stream.readByte();
                    int rewardType = stream.readByte();
                    if (rewardType > 0) {
                        goldSnapshot = stream.readLong();
                        // The byte is stored minus one, so a wire value of 0 becomes -1.
                        attachmentFlag = stream.readByte() - 1;
                        infoLabels[1] = stream.readUTF2();
                        checkIconCode = stream.readLong();
                        cursor = (int) stream.readLong();
                    } else
                        cursor = 0;
                    amount2 = Math.abs(stream.readLong());
                    openScreen(40);
                    layoutText(infoLabels[0], bottomCapacity);
                } else {
                    exitGuild();
                    selectedIndex = currentItem;
                }
                // This runs on both branches. It needs the two-row lineCounts from packet 257 and
                // a valid currentItem.
                lineCounts[1][currentItem] = 1;
                break;
            case 259:
                errorFlag = stream.readByte();
                if (errorFlag == 0) {
                    onSendDone();
                } else
                    showNotice("发送失败");
                break;
            case 260:
                errorFlag = stream.readByte();
                switch (menuState) {
                case 40:
                    handleMailResult(stream);
                    break;
                case 41:
                    // In state 41 each ack counts confirmStep down, and the command is queued when
                    // the count passes 1. Starting at 2: the first ack only decrements, the second
                    // queues and reaches 0, and the third goes through handleMailResult.
                    if (confirmStep == 0) {
                        handleMailResult(stream);
                        break;
                    }
                    if (confirmStep == 1)
                        queueCommand(983297);
                    confirmStep--;
                    // This balances the decrement at the end of handleMailPacket, so
                    // pendingRequests stays unchanged while another reply is awaited.
                    GameScreen.getInstance().pendingRequests++;
                    break;
                default:
                    break;
                }
                break;
            case 261:
                errorFlag = stream.readByte();
                if (errorFlag == 0) {
                    showNotice("收取成功");
                } else
                    showNotice("收取失败");
                break;
            default:
                break;
            }
            GameScreen.getInstance().pendingRequests--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMailResult(Packet stream) {
        if (errorFlag == 0) {
            // On success the same command is queued again and the pending count is raised to match
            // its reply.
            queueCommand(983297);
            GameScreen.getInstance().pendingRequests++;
        } else
            showNotice(stream.readUTF2());
    }

    public void handleMailList(int packetId, Packet stream) {
        try {
            switch (packetId) {
            case 272:
                stream.readByte();
                // Own messages use tag -1 and an empty name.
                addMessage((byte) -1, getSelfId(), "", stream.readUTF2());
                break;
            case 288:
                byte tag = stream.readByte();
                long num = stream.readLong();
                if (tag == 7) {// 系统信息
                    stream.readUTF2();
                    addChannelEntry(stream.readUTF2());
                } else if (tag == 6) {
                    stream.readUTF2();
                    addMessage(tag, 0L, "", stream.readUTF2());
                } else {
                    // only channels that are not muted
                    if (data[tag] == 0)
                        addMessage(tag, num, stream.readUTF2(), stream.readUTF2());
                }
                break;
            case 304:
                GameScreen.getInstance().showSideNotice(stream.readUTF2());
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addChannelEntry(String content) {
        Vector channelEntry = new Vector();
        // Each entry is a two-element Vector: Integer 0 followed by the text wrapped to the full
        // screen width.
        channelEntry.addElement(new Integer(0));
        channelEntry.addElement(TextLayout.wrapText(content, screenWidth, Game.font));
        entries.addElement(channelEntry);
    }
}
