/*
 * A single shared panel turns server packets into the chat, social, guild, mail, team, warehouse
 * and equipment screens, draws whichever screen menuState names, and routes each key press to a
 * handler for that state. Packet handlers read a ByteStream into shared fields such as itemCount,
 * entryIds, entryTexts, indexGrid and actionOptions, then call openScreen, which sets menuState
 * and resets the cursor and soft-key labels. paint and onKey then switch on the same menuState.
 * Key handlers either change selection fields or build requests with queueCommand and sendPacket,
 * which write a code, a body length and the body, and add the bytes to ServerConnection's send
 * queue. Most of the handle*Packet methods lower GameScreen's pendingRequests when a reply
 * arrives. Chat messages are wrapped by addMessage, kept newest first in localEntries and in one
 * Vector per channel, and paged by selectedEntry and chatScrollLine.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Holds the chat history and the list screens filled from server packets. A list is read into the
 * parallel arrays entryIds, entryTexts and indexGrid. indexGrid[0] gives the display order as
 * original indices, and every other row stays keyed by original index.
 *
 * 面板渲染器
 *
 * 负责游戏内各类面板的渲染，通过共享的 graphics 引用进行绘制。
 *
 * 包含的面板类型：
 * - 装备打造（所需材料）
 * - 孔位面板
 * - 附件栏
 * - 读信 / 写信
 * - 收件箱
 * - 打造图列表
 * - 公会列表
 * - 本地图玩家列表
 * - 好友列表 / 黑名单 / 仇人列表
 * - 系统提示框
 *
 * Draws the guild, team, channel-switch and chat screens into graphics. Layout rests on the final
 * metrics.
 *
 * Input handling for the mail, attachment and player list screens. popupOpen means an option
 * popup is open, and popupIndex is then the highlighted entry, moved by UP and DOWN. Keys -7
 * and -11 are always handled alike, as are -6 and -5.
 *
 * Every handler branches on currentKey. -11/-7 and -6/-5 are handled as pairs, UP and DOWN move
 * up and down, and LEFT and RIGHT scroll or step. While popupOpen is true a popup list is open
 * and handlers act on popupIndex; otherwise they act on the list underneath.
 */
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
    public final int levelTextWidth;
    public final int bottomMargin;
    public final int topMargin;
    public final int rowHeight;
    /**
     * Height of the paged text box on the guild detail and create screens; the constructor copies
     * it to boxHeight and derives introPageChars from it.
     */
    public final int listAreaHeight;
    public final int introPageChars;
    /**
     * Height of the body box on the mail screens, copied to bodyHeight; mailPageChars is derived
     * from it.
     */
    public final int detailAreaHeight;
    public final int mailPageChars;
    public final int cellWidth;
    public final int maxLength;
    public final int colorMask;
    /**
     * Holds the height of the list panel below the title bar and is copied to listHeight;
     * visibleRows and firstRowY are computed from it.
     */
    public final int bottomBarY;
    /**
     * Whole list rows that fit in the panel. Paged lists spend two of them on arrow rows, so each
     * page holds visibleRows - 2 entries.
     */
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
    public final int chatVisibleLines;
    public final int contentTopY;
    /**
     * Each state* field holds one menuState value that paint, onKey and openScreen switch on.
     * stateOptions and stateEnemies both hold 11.
     */
    public final int stateOptions;
    public final int stateChannelSwitches;
    public final int stateChannelMenu;
    public final int stateEmoticons;
    public final int stateItemLinks;
    public final int stateChatFriends;
    public final int stateChat;
    public final int stateLocalPlayers;
    public final int statePlayerInfo;
    public final int stateFriends;
    public final int stateBlacklist;
    public final int stateEnemies;
    public final int stateDeleteFriend;
    public final int stateFriendsMenu;
    public final int stateGuildMenu;
    public final int stateGuildInfo;
    public final int stateGuildMembers;
    public final int stateQuitGuild;
    public final int stateApplicants;
    public final int stateAppoint;
    public final int stateGuildService;
    public final int stateCreateGuild;
    public final int stateCreateConfirm;
    public final int stateGuildList;
    public final int stateGuildDetails;
    public final int stateDisbandGuild;
    public final int stateMailMenu;
    public final int stateInbox;
    public final int stateMailView;
    public final int stateDeleteMail;
    public final int stateRecipients;
    public final int stateMailType;
    public final int stateCompose;
    public final int stateAttachment;
    public final int stateTradeConfirm;
    public final int stateTeamMenu;
    public final int stateTeamMembers;
    public final int stateRepairAll;
    public final int stateRepair;
    public final int stateRepairConfirm;
    public final int stateEquipMenu;
    public final int stateRecipes;
    public final int stateCraft;
    public final int stateUpgrade;
    public final int stateInlay;
    public final int stateDrillConfirm;
    public final int stateEquipPick;
    public final int stateGemPick;
    public final int stateWarehouse;
    public final int stateItemDetail;
    public final int stateEquipView;
    public final int statePlayerMenu;

    /**
     * Shared panel returned by getInstance; createInstance replaces it with a new one.
     */
    private static ChatPanel instance;
    /**
     * Set at the start of every paint and read by every draw helper, so a helper called outside
     * paint draws with the Graphics from the last frame.
     */
    public Graphics graphics;
    public ChatInputForm inputForm;
    public boolean isLoaded;
    public boolean changed;
    public boolean socketUpdated;
    /**
     * Set by openPopup and cleared by closePopup. paint, onKey and isModalActive all read it to
     * decide whether the option popup or the screen below it is active.
     */
    public boolean popupOpen;
    public boolean isLeader;
    public boolean inTeam;
    public boolean isSelected;
    public boolean noticeShown;
    /**
     * One byte per channel 0 to 5. A value of 1 makes handleChatPacket drop that channel's
     * messages. handleChannelSwitchKey flips it and drawChannelSwitches shows it.
     */
    public byte[] mutedChannels;
    public Vector touchButtons;
    /**
     * Each element is a Vector of an Integer scroll offset and the wrapped String[] lines;
     * addFloatingMessage adds them and updateFloatingMessages moves and removes them.
     */
    public Vector floatingMessages;
    public Vector localEntries; // 保存所有的聊天信息(聊天和系统消息)
    /**
     * Seven lists, one for each channel type 0 to 6. Each is newest first and addMessage caps it
     * at 15 entries.
     */
    public Vector[] channelEntries; // 保存不同通道的聊天信息
    /**
     * Seven strings filled by readPlayerInfo and drawn by drawPlayerInfo; indices 2 and 3 are also
     * matched against the race and profession tables.
     */
    public String[] playerInfo;
    /**
     * Eight labels for the channel menu. openChannel maps option i to channelType i - 1, so the
     * first label opens the all-channel view (-1) and the last opens channel 6.
     */
    private final String[] channelMenuItems;
    /**
     * 0 when idle. handleChatKey sets 1 for UP and -1 for DOWN, and updateHistoryPaging then
     * alternates the magnitude between 1 and 2 so it moves only on every other call.
     */
    public int pagingDirection;
    /**
     * A code passed to getButtonLabel for the left soft key, where 0 gives no label. Handlers also
     * test it as a mode: for example 5 lets handleChatKey open the chat options, and 1 on the
     * inlay screen marks the empty socket.
     */
    public int leftKeyLabel;
    public int popupIndex;
    /**
     * Cursor in the current list or option grid. In a paged list it is an absolute entry index,
     * not a row on the page.
     */
    public int selectedIndex;
    /**
     * A small code sent in 1048835 and 1048836 (the list types 0, 1 and 3). In packet 258 a value
     * of 0 opens the mail and any other value only closes the popup.
     */
    public int buyCount;
    /**
     * Entry count of the current list. On the equipment screens onEquipPickKey stores the captured
     * subState here, and refreshMenu and onCommandDone read it back.
     */
    public int itemCount;
    /**
     * Page count from setItemCount; packet 320 stores the socket count here instead.
     */
    public int maxItemCount;    //最大出现的滚动条格子数
    /**
     * 1-based page number of a paged list; on the inlay screen it counts the filled sockets.
     */
    public int currentPage;     //当前页次的起始位置
    public int materialCount;
    public int menuX;
    public int menuY;
    public int returnMenuState;
    public int errorFlag;    //0 表示没有错误，或类似信息，其余为对应errorCode
    public int menuIndex;
    public int menuState;
    public int lastChannel;    //最后一次聊天频道类型
    public int amount;
    public int countdown2;
    public int bufferSize;
    /**
     * Multi-use counter. On the mail type screen it records where the flow started (0 to 4), and
     * during a delete-all it counts the replies still expected.
     */
    public int confirmStep;
    public int countdown3;
    public int attachmentFlag;
    /**
     * Scroll position of the chat view relative to the selected entry. drawChatPanel subtracts
     * earlier entries' line counts from it to find the first entry it draws.
     */
    public int chatScrollLine;
    /**
     * Relation code from readPlayerInfo, forced to 4 for the player's own id. getRelationLabel
     * turns it into text and openPlayerInfo offers extra actions only for 2.
     */
    public int relationType;
    /**
     * -1 for the all-channel view, otherwise an index into channelEntries. For 0 to 5 it also
     * indexes channelNames.
     */
    public int channelType;
    public String chatTargetName;
    public String targetName;
    public String lastSentText;
    public String typedText;
    /**
     * Multi-use text: the chat message being sent, an attachment or item name, the guild name from
     * packet 544, or a searched player name.
     */
    public String inputText;
    public String[] teamNames;
    public String[] bodyTexts;
    public String[] actionOptions;
    public String[] infoLabels;
    public String[] optionLabels;
    /**
     * Strings per list entry, with one to three rows depending on the packet. Rows are keyed by
     * the server's order, not the display order.
     */
    public String[][] entryTexts;
    public String[][] materialNames;
    public ByteStream command;        //接口通讯对象
    /**
     * Encoded strings that writePayload writes in order and payloadLength adds up.
     */
    public byte[][] byteChunks;
    /**
     * Two rows per material from packet 544. After a successful craft refreshMenu subtracts row 0
     * from row 1, and canCraft compares the two rows.
     */
    public int[][] materialCounts;
    public long moneyAmount;
    public long itemId;
    public long itemIcon;
    public long exp;
    public long targetId;
    public long teamInviterId;
    public long replyTargetId;
    public long chatTargetId;
    public long[] teamIds;
    public long[] entryIds;
    public long[] recipeIcons;
    public long[] materialIcons;
    public Vector members;
    public final int boxHeight;
    public int actionMove;
    public int actionEquip;
    public int actionBack;
    public int actionSwap;
    /**
     * Each element pairs a visible item tag with its encoded marker. openChatInput clears them and
     * expandEmoticons inserts the markers into the sent text.
     */
    public Vector itemTags;
    /**
     * Entry an action works on, copied from selectedIndex when an option popup opens. Several
     * handlers restore selectedIndex from it when they return to a list.
     */
    public int itemIndex;
    /**
     * A negative value means no guild. showGuildMenu, isAdminRole, showMemberMenu,
     * handleAppointKey and handleGuildServiceKey all compare against it.
     */
    public int guildRank;
    /**
     * Index into the link list of the selected chat entry; LEFT and RIGHT move it and
     * loadSelectedLink reads it.
     */
    public int selectedLink;
    /**
     * 1-based index of the selected chat entry, counted from the newest. At 0 no entry is selected
     * and drawChatPanel blinks the input caret.
     */
    public int selectedEntry;
    /**
     * Row 0 maps a displayed list row to the entry index used by entryIds and entryTexts[0]. Row
     * 3 holds the per-entry flag that widens the player menus.
     */
    public int[][] indexGrid;

    /**
     * Selection mark per warehouse slot, 0 or 1. resetMarks sizes it to cover both goods and
     * itemData.
     */
    public byte[] flags;

    public final int infoWidth;

    /**
     * Multi-use flag. Depending on the screen it means delete all mail, team option 0, the
     * all-channel option popup, a gem waiting to be inlaid, the team invite answer, or the
     * warehouse drawing mode.
     */
    public boolean deleteAll;

    public int attachmentRowHeight;

    public int pageIndex;

    public int gapHeight;

    public int actionCraft;

    public int rightKeyLabel;

    /**
     * Operation 1 to 3 picked on the equip menu. It is also reused as the first visible warehouse
     * row and as the slot an attachment came from.
     */
    public int equipmentType;

    /**
     * Set to option + 2 by chooseMailType. With 2 the entered amount is capped at the player's
     * gold; with 3 handleMailKey asks for a price.
     */
    public int mailType;

    /**
     * Link type or category. Several requests send it as colorCode + 1, and showItemDetail is
     * called with colorCode == 1.
     */
    public int colorCode;
    public final int charsPerLine;
    public final int levelColumnWidth;
    public final int bottomBarHeight;
    public final int titleBarHeight;
    public int lineGap;
    public final int bodyHeight;
    public final int mailBodyPageChars;
    public final int listHeight;
    public final int pagedListTop;
    public int columnGap;
    public int iconSize;
    public final int forgePanelWidth;
    public int leftMargin;
    public int rightMargin;
    public int cellHeight;
    public int markerSize;
    public int tabWidth;
    public int tabHeight;
    public boolean active;
    public boolean editing;
    public boolean busy;
    public byte[] rawData;
    public Vector entryList;
    public Vector pendingList;
    /**
     * Number of pages of the body text shown, set by layoutText; the page indicator appears only
     * when it is above 1.
     */
    public int bodyPageCount;
    public int bodyPage;
    /**
     * Items attached to the mail being read or written; 0 means no attachment.
     */
    public int attachmentCount;
    /**
     * Six channel names indexed by channel type 0 to 5, used by getChannelTitle and
     * sendPrivateMessage.
     */
    private final String[] channelNames;
    public String[][] chatTextTable;
    public int extraHeight;
    public int maxLevel;
    public int stoneCostBase;
    public int chatLimit;
    public int addChannelEntry;
    public int arrowPadding;
    public int actionSell;
    public int actionBuy;
    public boolean confirmPending;
    public int currentKey;
    public int keyLeft;
    public int actionUse;
    /**
     * Compose state saved by startReply and put back by restoreDraft when the player backs out of
     * a reply.
     */
    public String[] draftBodyTexts;
    public byte[] draftBytes;
    public long[] draftLongs;
    public int fieldLimit;
    public int actionTalk;
    public long[] memberIds;
    public int fontHeight;
    public int lineHeight;
    public int titleHeight;
    public int softKeyHeight;
    public int menuLeft;
    public int menuTop;
    public int menuWidth;
    public final int guildIntroMaxLength;
    public final int mailBodyMaxLength;
    public int menuHeight;
    public final int pageRows;
    public int marginX;
    public int marginY;
    public int listLeft;
    public int listTop;
    public int listWidth;
    public int scrollBarWidth;
    public int cursorWidth;
    public int cursorHeight;
    public int buttonWidth;
    public int textColor;
    public int highlightColor;
    public int backgroundColor;
    public int borderColor;
    public int titleColor;
    public int shadowColor;
    public int disabledColor;
    public int maxNameLength;
    public int maxChatLength;
    public int maxCountLength;
    public int columnCount;
    public boolean visible;
    private final String[] channelSwitchItems;
    public int savedItemCount;
    public int savedPageCount;
    public int savedCurrentPage;
    public int filterIndex;
    public int loadedCount;
    public int pendingAction;
    public String noticeText;
    public String[] detailLines;
    public String[][] savedEntryTexts;
    public int[][] savedIndexGrid;
    /**
     * Colour ranges per socket text from GameUiPainter, read back by updateSelectedInfo.
     */
    public int[][][] entryColorRanges;
    public long totalValue;
    public long[] savedEntryIds;

    /**
     * Layout values come from GameScreen's screen size and Game's font metrics, so both must be
     * set before getInstance first builds the panel.
     */
    public ChatPanel() {
        GameScreen.getInstance();
        screenWidth = GameScreen.screenWidth;
        GameScreen.getInstance();
        screenHeight = GameScreen.screenHeight;
        cursorStepRight = 50;
        minLevel = 1;
        itemLimit = 6;
        cursorStepMax = 8;
        // Full-width characters per text row, after a 4 pixel margin. Example: a 240-pixel screen
        // with 12-pixel characters gives 236 / 12 = 19.
        charsPerRow = (screenWidth - 4) / Game.cjkCharWidth;
        itemWidth2 = 0;
        itemHeight = 4;
        paddingTop = 4;
        itemWidth = 4;
        // Width of a level label such as LV00 in the small font; level columns are right-aligned
        // by it.
        levelTextWidth = Game.smallFont.stringWidth("LV00");

        // bottomMargin is the soft-key bar height from GameState and topMargin the title bar
        // height. A list row is one font height plus 7.
        bottomMargin = GameState.rowHeight;
        topMargin = Game.fontHeight + 6;
        rowHeight = Game.fontHeight + 7;

        // Space left after both bars and three rows, plus 2. Example: height 320, bottomMargin 20,
        // topMargin 18 and rowHeight 19 give 320 - 20 - 18 - 57 + 2 = 227.
        listAreaHeight = screenHeight - bottomMargin - topMargin - rowHeight * 3 + 2;
        // Whole text lines in the list area times charsPerRow. Example: a list area of 227 with
        // 12-pixel font gives 223 / 12 = 18 lines, and 18 * 19 = 342.
        introPageChars = (listAreaHeight - 4) / Game.fontHeight * charsPerRow;

        // Five rows are subtracted because the mail screens put three rows above the body and two
        // below it. Example: 320 - 20 - 95 + 1 = 206.
        detailAreaHeight = screenHeight - bottomMargin - rowHeight * 5 + 1;
        // This is a character capacity, computed the same way as introPageChars. It is passed to
        // layoutText for mail bodies.
        mailPageChars = (detailAreaHeight - 4) / Game.fontHeight * charsPerRow;
        cellWidth = 12;
        maxLength = 15;

        colorMask = 0x271900;

        // Panel height between the title bar and the soft-key bar, plus 2. Example: 320 - 18 - 20
        // + 2 = 284.
        bottomBarY = screenHeight - topMargin - bottomMargin + 2;
        // Example: (284 - 1) / 19 = 14 rows.
        visibleRows = (bottomBarY - 1) / rowHeight;
        // Centres the rows: topMargin - 1 plus half the leftover height. Example: 284 - 14 * 19 -
        // 1 = 17, halved to 8, so rows start at 25.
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

        // Width of the forge and upgrade panels: nine full-width characters, 25 pixels, and the
        // width of a count such as 00/99.
        width = 9 * Game.cjkCharWidth + 25 + Game.smallFont.stringWidth("00/99");
        // Screen width less 10, rounded down to whole character cells. Example: 230 / 12 = 19
        // cells, or 228 pixels.
        pageWidth = (screenWidth - 10) / Game.cjkCharWidth * Game.cjkCharWidth;
        // Chat panel height: the screen minus two top-bar heights and the bottom bar, plus 3.
        // Example: 320 - 36 - 20 + 3 = 267.
        contentHeight = screenHeight - (topMargin << 1) - bottomMargin + 3;

        chatLineHeight = Game.fontHeight + 1;
        // Example: with a 13-pixel line, (267 - 4) / 13 = 20 lines.
        chatVisibleLines = (contentHeight - 4) / chatLineHeight;
        // Half the spare height, rounded up. Example: (267 - 260 + 1) >> 1 = 4.
        contentTopY = ((contentHeight - (chatLineHeight * chatVisibleLines) + 1) >> 1);

        stateOptions = 11;
        stateChannelSwitches = 1;
        stateChannelMenu = 2;
        stateEmoticons = 3;
        stateItemLinks = 4;
        stateChatFriends = 5;
        stateChat = 6;
        stateLocalPlayers = 7;
        statePlayerInfo = 8;
        stateFriends = 9;
        stateBlacklist = 10;
        stateEnemies = 11;
        stateDeleteFriend = 12;
        stateFriendsMenu = 20;
        stateGuildMenu = 21;
        stateGuildInfo = 22;
        stateGuildMembers = 23;
        stateQuitGuild = 24;
        stateApplicants = 25;
        stateAppoint = 26;
        stateGuildService = 30;
        stateCreateGuild = 31;
        stateCreateConfirm = 32;
        stateGuildList = 33;
        stateGuildDetails = 34;
        stateDisbandGuild = 35;
        stateMailMenu = 38;
        stateInbox = 39;
        stateMailView = 40;
        stateDeleteMail = 41;
        stateRecipients = 42;
        stateMailType = 43;
        stateCompose = 44;
        stateAttachment = 45;
        stateTradeConfirm = 46;
        stateTeamMenu = 50;
        stateTeamMembers = 51;
        stateRepairAll = 52;
        stateRepair = 53;
        stateRepairConfirm = 54;
        stateEquipMenu = 60;
        stateRecipes = 61;
        stateCraft = 62;
        stateUpgrade = 63;
        stateInlay = 64;
        stateDrillConfirm = 65;
        stateEquipPick = 66;
        stateGemPick = 67;
        stateWarehouse = 70;
        stateItemDetail = 71;
        stateEquipView = 72;
        statePlayerMenu = 73;

        // All six channels start unmuted.
        this.mutedChannels = new byte[] { 0, 0, 0, 0, 0, 0 };
        itemTags = new Vector();
        touchButtons = new Vector();
        floatingMessages = new Vector();
        localEntries = new Vector();
        // One list for each channel type 0 to 6 that addMessage accepts.
        channelEntries = new Vector[7];
        channelNames = new String[] { "世界频道", "地图频道", "公会频道", "组队频道", "私聊频道", "种族频道" };
        // The channel switch screen lists the same six channels.
        channelSwitchItems = channelNames;
        channelMenuItems = new String[] { "综合", "世界", "地图", "公会", "组队", "私聊", "种族", "系统" };

        // Starting as empty strings lets the length checks in handleChatKey, showChatOptions and
        // drawChatPanel run before any chat has happened.
        chatTargetName = "";
        lastSentText = "";
        typedText = "";

        for (int i = 0; i < channelEntries.length; i++)
            channelEntries[i] = new Vector();

        // The panel layouts name the same measurements differently.
        titleBarHeight = topMargin;
        bottomBarHeight = bottomMargin;
        listHeight = bottomBarY;
        pagedListTop = firstRowY;
        boxHeight = listAreaHeight;
        bodyHeight = detailAreaHeight;
        mailBodyPageChars = mailPageChars;
        charsPerLine = charsPerRow;
        levelColumnWidth = levelTextWidth;
        forgePanelWidth = width;
        infoWidth = width;
        pageRows = visibleRows;
        guildIntroMaxLength = introPageChars;
        mailBodyMaxLength = mailPageChars;
    }

    /**
     * Only state 6 is handled. A positive pagingDirection pages forward and a negative one pages back,
     * but paging happens only on every other call: 1 becomes 2 and 2 goes back to 1, while -1
     * becomes -2 and -2 goes back to -1.
     */
    public void updateHistoryPaging() {
        switch (menuState) {
            case 6:
                if (popupOpen)
                    return;
                if (noticeShown)
                    return;
                if (pagingDirection > 0) {
                    // Paging forward can reach selectedEntry == channelItemCount(). The scroll line
                    // moves down by the line count of the page just passed and is capped at the
                    // last visible line, chatVisibleLines - 1.
                    if (pagingDirection == 1)
                        if (selectedEntry < channelItemCount()) {
                            selectedEntry++;
                            selectedLink = 0;
                            updateSystemKeyLabel();
                            // The first step off the input line sets the scroll line to the last
                            // line of entry 0; later steps add the line count of the entry passed.
                            // Example: entries of 2 and 3 lines give 1 and then 1 + 3 = 4.
                            if (selectedEntry == 1)
                                chatScrollLine = getLineCount(selectedEntry - 1) - 1;
                            else
                                chatScrollLine += getLineCount(selectedEntry - 1);
                            if (chatScrollLine >= chatVisibleLines)
                                chatScrollLine = chatVisibleLines - 1;
                        }
                    pagingDirection = (pagingDirection % 2) + 1;
                } else if (pagingDirection < 0) {
                    // Stepping back reverses this: the left entry's line count is subtracted, and
                    // the result is raised to at least the last line index of the newly selected
                    // entry. When selectedEntry reaches 0, chatScrollLine is left as it is.
                    if (pagingDirection == -1)
                        if (selectedEntry > 0) {
                            selectedEntry--;
                            selectedLink = 0;
                            updateSystemKeyLabel();
                            if (selectedEntry > 0) {
                                chatScrollLine -= getLineCount(selectedEntry);
                                chatScrollLine = Math.max(chatScrollLine, getLineCount(selectedEntry - 1) - 1);
                            }
                        }
                    pagingDirection = (pagingDirection % 2) - 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * value is final so the listener can capture it. touchButtons holds the buttons of the frame
     * being drawn.
     */
    public void addButton(int x, int y, int width, int height, int index, final int value) {
        // The box is a touch area; when it is performed, its listener calls openScreen with the
        // captured value.
        HighlightBox button = HighlightBox.create(x, y, width, height);
        button.setIndex(index);
        button.setListener(new Callback() {

            public void onPerformed(Object sender) {
                openScreen(value);
            }

        });
        touchButtons.addElement(button);
    }

    private void updateSystemKeyLabel() {
        // Only channel type 6 changes leftKeyLabel: it becomes 5 when entries exist and 0 otherwise.
        if (channelType == 6) {
            if (selectedHasLinks())
                leftKeyLabel = 5;
            else
                leftKeyLabel = 0;
        }
    }

    /**
     * localEntries holds every channel for the all-channel view; otherwise the list of channel
     * channelType is used.
     */
    private int channelItemCount() {
        if (channelType == -1)
            return localEntries.size();
        else
            return channelEntries[channelType].size();
    }

    /**
     * Builds the panel on first use; createInstance replaces it later.
     */
    public static final ChatPanel getInstance() {
        if (instance == null) {
            instance = new ChatPanel();
        }
        return instance;
    }

    public int getMenuState() {
        return menuState;
    }

    /**
     * TouchGroupManager.clearAll runs before every state change, so no touch group from the
     * previous screen is carried over.
     */
    public void setMenuState(int state) {
        TouchGroupManager.clearAll();
        this.menuState = state;
    }

    public int getSelectedRow() {
        return selectedIndex;
    }

    /**
     * On success only hideDialog runs. On an error the stream's message becomes a notice and
     * pendingRequests drops by one.
     */
    public void handleAck(ByteStream stream) {
        errorFlag = stream.readByte();
        if (errorFlag == 0)
            GameScreen.getInstance().hideDialog();
        else {
            showNotice(stream.readUTF());
            GameScreen.getInstance().pendingRequests--;
        }
    }

    /**
     * Only packet 288 is read. It gives the slot limit, gold, and records that go to GameState
     * table 2 by position, after which screen 67 opens. pendingRequests drops for every id unless
     * a read throws first.
     */
    public void handleInfoPacket(int packetId, ByteStream stream) {
        try {
            switch (packetId) {
            case 288:
                GameScreen.slotLimit = stream.readByte();
                GameScreen.gold = stream.readLong();
                int recordCount = stream.readByte();
                for (int i = 0; i < recordCount; i++) {
                    long id = stream.readLong();
                    long cost = stream.readLong();
                    int icon = stream.readByte();
                    String content = stream.readUTF();
                    GameState.setRecord(2, i, id, cost, icon, 1L, content);
                    // Each record ends with one byte that is read and discarded so the next record
                    // lines up.
                    stream.readByte();
                }
                openScreen(67);
                break;
            default:
                break;
            }
            GameScreen.getInstance().pendingRequests--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order must match the server: slot limit, gold, slots each placed by their own index
     * byte, then records written to GameState table 1 by position.
     */
    private void readItemLists(ByteStream stream) {
        GameState.resetNames();
        GameScreen.slotLimit = stream.readByte();
        GameScreen.gold = stream.readLong();
        int slotCount = stream.readByte();
        for (int i = 0; i < slotCount; i++) {
            byte slotIndex = stream.readByte();
            long propID = stream.readLong();
            long quantity = stream.readLong();
            String slotName = stream.readUTF();
            long slotCost = stream.readLong();
            GameState.setSlot(slotIndex, propID, quantity, slotName, slotCost);
        }
        int recordCount = stream.readByte();
        for (int i = 0; i < recordCount; i++) {
            long id = stream.readLong();
            long cost = stream.readLong();
            String content = stream.readUTF();
            long cost2 = stream.readLong();
            GameState.setRecord(1, i, id, cost, 1, cost2, content);
        }
    }

    /**
     * Handles equipment replies: result notices, the socket list, inlay and drill costs, the
     * recipe list, craft materials, upgrade data and the repair lists. For any id, pendingRequests
     * drops by one after the switch unless a read throws.
     */
    public void handleEquipPacket(int packetId, ByteStream stream) {
        try {
            switch (packetId) {
            case 272:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF());
                break;
            case 288:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF());
                break;
            // maxItemCount becomes the socket count and currentPage the number already filled.
            // Only filled sockets are read; each text is wrapped by GameUiPainter and stored with
            // its line count in indexGrid[0] and its colour ranges.
            case 320: {
                stream.readLong();
                inputText = stream.readUTF();
                attachmentFlag = stream.readByte();
                maxItemCount = stream.readByte();
                if (maxItemCount == 0) {
                    showNotice("装备尚未打孔，无法镶嵌");
                } else {
                    stream.readByte();
                    currentPage = stream.readByte();
                    entryIds = new long[maxItemCount];
                    entryTexts = new String[1][maxItemCount];
                    indexGrid = new int[1][maxItemCount];
                    entryColorRanges = new int[maxItemCount][][];
                    // The wrap width must be set before GameUiPainter.setSegmentedText is called, so
                    // every entry is wrapped to pageWidth.
                    GameUiPainter.maxWidths[0] = pageWidth;
                    for (int i = 0; i < currentPage; i++) {
                        stream.readLong();
                        stream.readUTF();
                        entryIds[i] = stream.readLong();
                        GameUiPainter.setSegmentedText(0, stream.readUTF());
                        entryTexts[0][i] = GameUiPainter.textSegments[0];
                        indexGrid[0][i] = GameUiPainter.lineCounts[0];
                        entryColorRanges[i] = GameUiPainter.colorRanges[0];
                    }
                    loadItemIcon();
                    openScreen(64);
                }
                break;
            }
            // Fills the socket at index currentPage with the new gem but leaves currentPage as it
            // is; refreshMenu increments it only after the confirmed inlay succeeds.
            case 336:
                stream.readLong();
                stream.readUTF();
                GameUiPainter.setSegmentedText(0, stream.readUTF());
                entryTexts[0][currentPage] = GameUiPainter.textSegments[0];
                indexGrid[0][currentPage] = GameUiPainter.lineCounts[0];
                entryColorRanges[currentPage] = GameUiPainter.colorRanges[0];
                moneyAmount = stream.readLong();
                entryIds[currentPage] = GameScreen.getInstance().getBagValue(4, 1);
                socketUpdated = true;
                // The same state as deleteAll in onInlayKey: a gem waits to be inlaid.
                deleteAll = true;
                selectedIndex = currentPage;
                leftKeyLabel = 10;
                setMenuState(64);
                break;
            case 352:
                // On success the cost arrives as a decimal string. A non-numeric value throws into
                // the catch, which also skips the pendingRequests decrement.
                if (stream.readByte() == 0) {
                    moneyAmount = Long.parseLong(stream.readUTF());
                    openScreen(65);
                } else {
                    showNotice(stream.readUTF());
                }
                break;
            // Each recipe gives an icon, an id, a name and a quality byte in indexGrid[0]. Screen
            // 61 opens even for an empty list.
            case 528:
                setItemCount(stream.readByte());
                if (itemCount > 0) {
                    recipeIcons = new long[itemCount];
                    entryIds = new long[itemCount];
                    entryTexts = new String[1][itemCount];
                    indexGrid = new int[1][itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        recipeIcons[i] = stream.readLong();
                        entryIds[i] = stream.readLong();
                        entryTexts[0][i] = stream.readUTF();
                        indexGrid[0][i] = stream.readByte();
                    }
                }
                openScreen(61);
                break;
            // Reads the craft target and its cost, then per material an icon, a name and two
            // counts. materialCount 0 leaves the old material arrays in place, but the panel then
            // draws no material rows.
            case 544:
                stream.readLong();
                stream.readUTF();
                itemIcon = stream.readLong();
                stream.readByte();
                targetId = stream.readLong();
                exp = stream.readLong();
                GameScreen.gold = stream.readLong();
                moneyAmount = stream.readLong();
                materialCount = stream.readByte();
                if (materialCount > 0) {
                    materialIcons = new long[materialCount];
                    materialNames = new String[1][materialCount];
                    materialCounts = new int[2][materialCount];
                    for (int i = 0; i < materialCount; i++) {
                        materialIcons[i] = stream.readLong();
                        materialNames[0][i] = stream.readUTF();
                        materialCounts[0][i] = stream.readByte();
                        materialCounts[1][i] = stream.readByte();
                    }
                }
                openScreen(62);
                break;
            case 560:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF());
                break;
            // A zero status byte is followed by the upgrade data: two material rows and the cost.
            // Any other status shows a fixed refusal.
            case 784:
                stream.readLong();
                inputText = stream.readUTF();
                itemIcon = stream.readLong();
                attachmentFlag = stream.readByte();
                if (stream.readByte() == 0) {
                    targetId = stream.readLong();
                    exp = stream.readLong();
                    entryIds = new long[2];
                    entryTexts = new String[1][2];
                    // indexGrid has three columns while entryTexts has two. The third column
                    // holds the extra trailing byte.
                    indexGrid = new int[1][3];
                    entryTexts[0][0] = stream.readUTF();
                    entryIds[0] = stream.readLong();
                    indexGrid[0][0] = stream.readByte();
                    entryIds[1] = stream.readLong();
                    entryTexts[0][1] = stream.readUTF();
                    indexGrid[0][1] = stream.readByte();
                    indexGrid[0][2] = stream.readByte();
                    moneyAmount = stream.readLong();
                    openScreen(63);
                } else {
                    showNotice("无法升级");
                }
                break;
            case 800:
                errorFlag = stream.readByte();
                if (errorFlag == 0) {
                    // The new item id arrives as a decimal string and replaces itemId.
                    itemId = Long.parseLong(stream.readUTF());
                    showNotice("升级成功");
                } else {
                    showNotice(stream.readUTF());
                }
                break;
            // These three only reload the item tables and restore the equipment option screen
            // through onCommandDone.
            case 1040:
            case 1056:
            case 1072:
                readItemLists(stream);
                onCommandDone();
                break;
            case 1088:
                readItemLists(stream);
                // returnState 14 is set before the repair list opens on screen 53.
                GameScreen.returnState = 14;
                openScreen(53);
                break;
            case 1296:
                // The stream goes to ItemProtocol as message 2321. pendingRequests is raised so
                // the decrement after the switch leaves it unchanged.
                ItemProtocol.handleMessage(2321, stream);
                GameScreen.getInstance().pendingRequests++;
                break;
            case 1552:
                GameScreen.gold = stream.readLong();
                moneyAmount = stream.readLong();
                // An amount of zero shows a message. An amount within getGoldValue() enters the
                // next state, and anything larger shows the repair cost.
                if (moneyAmount == 0) {
                    GameScreen.getInstance().showMessage("没有可以修理的装备");
                } else if (moneyAmount <= getGoldValue()) {
                    GameScreen.getInstance().enterState((byte) 14, 52);
                } else {
                    requestEquipList(4);
                    GameScreen.getInstance().pendingRequests++;
                }
                break;
            case 1568:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF());
                break;
            case 1584:
                errorFlag = stream.readByte();
                showNotice(stream.readUTF());
                break;
            default:
                break;
            }
            GameScreen.getInstance().pendingRequests--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bagMode 0 reads value 1 of the equipment slot; other modes read the bag value of type 3 at
     * index 1.
     */
    public void loadItemIcon() {
        itemIcon = 0 == GameScreen.bagMode ? GameScreen.getInstance().getEquipSlotValue(1)
                : GameScreen.getInstance().getBagValue(3, 1);
    }

    /**
     * Only packet 304 lowers pendingRequests here; the other team packets leave it alone.
     */
    public void handleTeamPacket(int packetId, ByteStream stream) {
        try {
            switch (packetId) {
            case 272:
            case 288:
            case 336:
                errorFlag = stream.readByte();
                GameScreen.getInstance().addChatLine(stream.readUTF());
                break;
            case 304:
                if (stream.readByte() == 0) {
                    inTeam = false;
                    GameScreen.getInstance().enterState((byte) 0, 0);
                } else {
                    showNotice(stream.readUTF());
                }
                GameScreen.getInstance().pendingRequests--;
                break;
            case 352: {
                // A team needs more than one member. For each other member a PathWalker is built
                // from gender, profession, level and four long stats. For the player the same
                // bytes are skipped: readInt covers the two bytes and the short, followed by four
                // longs.
                int teamCount = stream.readByte();
                if (teamCount > 1) {
                    inTeam = true;
                    teamNames = new String[teamCount];
                    teamIds = new long[teamCount];
                    members = new Vector();
                    for (int i = 0; i < teamCount; i++) {
                        teamIds[i] = stream.readLong();
                        teamNames[i] = stream.readUTF();
                        if (teamIds[i] != getSelfId()) {
                            PathWalker walker = new PathWalker();
                            walker.setGender(stream.readByte());
                            walker.setProfession(stream.readByte());
                            walker.setLevel(stream.readShort());
                            walker.setHp(stream.readLong());
                            walker.setMaxHp(stream.readLong());
                            walker.setMp(stream.readLong());
                            walker.setMaxMp(stream.readLong());
                            members.addElement(walker);
                        } else {
                            stream.readInt();
                            for (int j = 0; j < 4; j++)
                                stream.readLong();
                            // The player leads when listed first.
                            isLeader = i == 0;
                        }
                    }
                } else {
                    inTeam = false;
                }
                // A positive trailing byte means one more chat line follows.
                if (stream.readByte() > 0) {
                    GameScreen.getInstance().addChatLine(stream.readUTF());
                }
                break;
            }
            case 368:
                // The invite is read only when canStartAction allows it; otherwise its fields stay
                // unread.
                if (GameScreen.getInstance().canStartAction()) {
                    teamInviterId = stream.readLong();
                    GameScreen.getInstance().showTeamInvite(stream.readUTF(), "向您发送了组队邀请");
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMailPacket(int packetId, ByteStream stream) {
        try {
            switch (packetId) {
            // Each mail gives a text kept in row 2, a type byte in indexGrid[0], the id, sender
            // and subject in rows 0 and 1, and a second byte in indexGrid[1].
            case 257:
                setItemCount(stream.readInt());
                if (itemCount > 0) {
                    entryIds = new long[itemCount];
                    // The row order differs from the wire order. The wire gives row 2 first, then
                    // indexGrid row 0, the id, rows 0 and 1, and indexGrid row 1.
                    entryTexts = new String[3][itemCount];
                    indexGrid = new int[2][itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        entryTexts[2][i] = stream.readUTF();
                        indexGrid[0][i] = stream.readByte();
                        entryIds[i] = stream.readLong();
                        entryTexts[0][i] = stream.readUTF();
                        entryTexts[1][i] = stream.readUTF();
                        indexGrid[1][i] = stream.readByte();
                    }
                }
                openScreen(39);
                break;
            case 258:
                // buyCount 0, set by the inbox's view option, reads and opens the mail. Any other
                // value comes from the mark-as-read option and only closes the popup.
                if (buyCount == 0) {
                    stream.readUTF();
                    stream.readByte();
                    stream.readLong();
                    stream.readUTF();
                    stream.readUTF();
                    infoLabels = new String[2];
                    infoLabels[0] = stream.readUTF();
                    stream.readByte();
                    int rewardType = stream.readByte();
                    if (rewardType > 0) {
                        itemId = stream.readLong();
                        // The stored flag is one lower than on the wire; queueCommand(983299) adds
                        // the 1 back.
                        attachmentFlag = stream.readByte() - 1;
                        infoLabels[1] = stream.readUTF();
                        itemIcon = stream.readLong();
                        attachmentCount = (int) stream.readLong();
                    } else
                        attachmentCount = 0;
                    // The amount is kept positive whatever sign the server sent.
                    moneyAmount = Math.abs(stream.readLong());
                    openScreen(40);
                    // layoutText runs after openScreen so the body starts on page 1 of the new
                    // text.
                    layoutText(infoLabels[0], mailPageChars);
                } else {
                    closePopup();
                    selectedIndex = itemIndex;
                }
                // This runs on both branches. It needs the two-row indexGrid from packet 257 and
                // a valid itemIndex.
                indexGrid[1][itemIndex] = 1;
                break;
            case 259:
                errorFlag = stream.readByte();
                if (errorFlag == 0) {
                    onSendDone();
                } else
                    showNotice("发送失败");
                break;
            // Result of a delete or collect. In state 41 a non-zero confirmStep counts the
            // remaining delete-all replies; the reply that finds 1 reloads the inbox with 983297.
            // Each of these replies raises pendingRequests to offset the decrement below.
            case 260:
                errorFlag = stream.readByte();
                switch (menuState) {
                case 40:
                    handleMailResult(stream);
                    break;
                case 41:
                    if (confirmStep == 0) {
                        handleMailResult(stream);
                        break;
                    }
                    if (confirmStep == 1)
                        queueCommand(983297);
                    confirmStep--;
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

    /**
     * Shows a fixed success notice after a mail is sent.
     */
    private void onSendDone() {
        showNotice("\u53d1\u9001\u6210\u529f");
    }

    /**
     * On success the inbox is requested again and pendingRequests raised for it; on failure the
     * stream's message is shown.
     */
    private void handleMailResult(ByteStream stream) {
        if (errorFlag == 0) {
            queueCommand(983297);
            GameScreen.getInstance().pendingRequests++;
        } else
            showNotice(stream.readUTF());
    }

    /**
     * Chat packets never change pendingRequests.
     */
    public void handleChatPacket(int packetId, ByteStream stream) {
        try {
            switch (packetId) {
            case 272:
                stream.readByte();
                // addMessage turns type -1 into channel 4 with no prefix, so only the text is
                // stored, under the player's own id.
                addMessage((byte) -1, getSelfId(), "", stream.readUTF());
                break;
            case 288:
                // Tags 7 and 6 are handled first; any other tag indexes mutedChannels, which has
                // six entries for channels 0 to 5.
                byte tag = stream.readByte();
                long senderId = stream.readLong();
                if (tag == 7) {// 系统信息
                    stream.readUTF();
                    addFloatingMessage(stream.readUTF());
                } else if (tag == 6) {
                    stream.readUTF();
                    // Tag 6 skips the name string and stores the message with sender 0 and an
                    // empty name.
                    addMessage(tag, 0L, "", stream.readUTF());
                } else {
                    // only channels that are not muted
                    if (mutedChannels[tag] == 0)
                        addMessage(tag, senderId, stream.readUTF(), stream.readUTF());
                }
                break;
            case 304:
                // Packet 304 goes to GameScreen as a side notice and is not kept in the chat
                // history.
                GameScreen.getInstance().showSideNotice(stream.readUTF());
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addFloatingMessage(String content) {
        // Element 0 is the scroll offset, starting at 0, and element 1 the lines wrapped to the
        // screen width in the small font.
        Vector message = new Vector();
        message.addElement(new Integer(0));
        message.addElement(GameUiPainter.wrapText(content, screenWidth, Game.smallFont));
        floatingMessages.addElement(message);
    }

    //========================================================================
    /**
     * 处理聊天信息
     */
    public void addMessage(byte type, long id, String name, String text) {
        // Cleared when removing an old all-channel entry has already cancelled the index shift, so
        // selectedEntry does not move twice.
        boolean shiftSelection = true;
        Vector entry = new Vector(); //[0: type(byte), 1: id(long), 2: name(String), 3: lines(String[]), 4: tags(Vector)]
        StringBuffer sb = new StringBuffer();//暂存聊天内容文本
        // Type -1 becomes channel 4 with no channel prefix or name, so only the text is stored.
        if (type == -1) {
            type = 4;
        } else if (type < 0 || type >= this.channelEntries.length) {
            return;
        } else {
            // The prefix is the channel character in brackets, then the sender name and a colon.
            sb.append('[').append(this.getChannelChar(type)).append(']');
            // For a private message sent by the player, the name is placed between two fixed
            // characters instead of standing alone.
            if (type == 4 && id == this.getSelfId()) {
                sb.append('\u5bf9').append(name).append('\u8bf4');
            } else {
                sb.append(name);
            }
            sb.append(':');
        }
        sb.append(text);
        entry.addElement(new Byte(type));
        entry.addElement(new Long(id));
        entry.addElement(name);
        Vector lineList = new Vector();
        Vector links = new Vector();
        // i marks the start of the current line and j the scan position. Both index into sb, which
        // shrinks whenever parseTag removes a marker.
        int i = 0;
        int j = 0;
        // The wrap width leaves 13 pixels free, the strip drawChatPanel uses at the right edge for
        // its scroll bar.
        int maxWidth = this.screenWidth - 2 - 11;
        // 按宽度折行；颜色码占两个字符，链接标记被解析后从文本中删除
        for (int xWidth = 0; j < sb.length(); ) {
            // A colour code counts as 14 pixels, the advance drawTextRuns uses for its icon. On
            // overflow the line ends before the code, and j -= 2 cancels the j += 2 below, so the
            // code is measured again from xWidth 0.
            if (isColorCode(j, sb.toString())) {
                xWidth += 14;
                if (xWidth > maxWidth) {
                    lineList.addElement(sb.toString().substring(i, j));
                    xWidth = 0;
                    i = j;
                    j -= 2;
                }
                j += 2;
            } else {
                // On success parseTag has already deleted the marker header, so j stays put and
                // the tag's first visible character is measured on the next pass.
                if (!this.parseTag(j, sb, links)) {
                    xWidth += Game.smallFont.charWidth(sb.charAt(j));
                    // An overflowing character starts the next line: i = j-- followed by ++j
                    // leaves j on it, so it is measured again against an empty line.
                    if (xWidth > maxWidth) {
                        lineList.addElement(sb.toString().substring(i, j));
                        xWidth = 0;
                        i = j--;
                    }
                    ++j;
                }
            }
        }

        // The remainder is always added, so lines has at least one line, which is empty when sb is
        // empty.
        lineList.addElement(sb.toString().substring(i, j));
        String[] lines = new String[lineList.size()]; //折行后的聊天内容文本（lines[i]）
        int typeIndex;
        for (typeIndex = 0; typeIndex < lineList.size(); ++typeIndex) {
            lines[typeIndex] = (String) lineList.elementAt(typeIndex);
        }
        entry.addElement(lines);
        entry.addElement(links);
        // Both lists keep the newest entry at index 0.
        this.localEntries.insertElementAt(entry, 0);
        this.channelEntries[type].insertElementAt(entry, 0);

        int localIndex;
        Vector other;
        // 更新聊天信息
        if (this.channelEntries[type].size() > 15) {
            // In this channel's view, selectedEntry at 15 points at the entry being dropped, so
            // selectedLink is reset.
            if (this.channelType == type && this.selectedEntry == 15) {
                this.selectedLink = 0;
            }
            this.channelEntries[type].removeElementAt(15);
            // Searching from the oldest end finds the oldest entry of this channel, the same
            // object just dropped from the channel list, so both lists lose the same message.
            for (localIndex = this.localEntries.size() - 1; localIndex >= 0; --localIndex) {
                other = (Vector) this.localEntries.elementAt(localIndex);
                if (((Byte) other.elementAt(0)).byteValue() == type) {
                    // If that entry was selected in the all-channel view, its link cursor is
                    // reset.
                    if (this.channelType == -1 && localIndex == this.selectedEntry) {
                        this.selectedLink = 0;
                    }
                    this.localEntries.removeElementAt(localIndex);
                    // A removal at or before selectedEntry cancels the shift caused by the insertion
                    // at 0. selectedEntry already points at the same entry and must not be incremented
                    // below.
                    if (this.channelType == -1 && localIndex <= this.selectedEntry) {
                        shiftSelection = false;
                    }
                    break;
                }
            }
        }
        // GameScreen also gets the wrapped lines with the channel colour and the link list.
        GameScreen.getInstance().addChatLines(lines, this.getChannelColor(type), links);
        // Runs only while the chat list is open (canvasState 14, menuState 6) and scrolled away
        // from the newest entry. selectedEntry moves by one so the same entry stays in view after the
        // insertion at 0. In a single-channel view it stops at 15, the channel cap.
        if (GameScreen.canvasState == 14 && this.menuState == 6 && this.selectedEntry > 0) {
            if (this.channelType == type && this.selectedEntry < 15 ||
                    this.channelType == -1 && this.selectedEntry < localEntries.size() && shiftSelection) {
                ++this.selectedEntry;
                if (!this.popupOpen) {
                    this.updateSystemKeyLabel();
                }
            }

            if (this.channelType == type || this.channelType == -1) {
                localIndex = this.chatScrollLine;

                // First clamp: chatScrollLine plus the lines from entry selectedEntry onward must reach
                // chatVisibleLines - 1. Example: with chatVisibleLines 8, chatScrollLine 0 and entries
                // of 2 and 3 lines, the sum is 5, so chatScrollLine grows by 2.
                for (typeIndex = this.selectedEntry; typeIndex < this.channelItemCount(); ++typeIndex) {
                    localIndex += this.getLineCount(typeIndex);
                    if (localIndex >= this.chatVisibleLines - 1) {
                        break;
                    }
                }

                if (localIndex < this.chatVisibleLines - 1) {
                    this.chatScrollLine += this.chatVisibleLines - 1 - localIndex;
                }

                localIndex = this.chatScrollLine;

                // Second clamp: chatScrollLine minus the lines of the entries before selectedEntry must be
                // -1 or lower. Example: chatScrollLine 2 with one earlier 1-line entry leaves 1, so
                // chatScrollLine drops by 2 to 0.
                for (typeIndex = this.selectedEntry - 1; typeIndex >= 0; --typeIndex) {
                    localIndex -= this.getLineCount(typeIndex);
                    if (localIndex <= -1) {
                        break;
                    }
                }

                if (localIndex > -1) {
                    this.chatScrollLine -= localIndex + 1;
                }
            }
        }
    }

    /**
     * 解析聊天内容中的链接标记，记录到v4并删除标记头
     */
    private boolean parseTag(int index, StringBuffer text, Vector links) {
        // Marker layout at index: '%', a type char 0 or 1, a length char n, n decimal id digits, a
        // length char m, then m visible characters that must start with '[' (91) and end with ']'
        // (93). Any mismatch returns false and leaves text unchanged.
        if (text.charAt(index) != '%') {
            return false;
        } else if (index + 1 >= text.length()) {
            return false;
        } else {
            char type = text.charAt(index + 1);
            if (type != 0 && type != 1) {
                return false;
            } else if (index + 2 >= text.length()) {
                return false;
            } else {
                char length = text.charAt(index + 2);
                if (index + 2 + length >= text.length()) {
                    return false;
                } else {
                    long id;
                    try {
                        id = Long.parseLong(text.toString().substring(index + 3, index + 3 + length));
                    } catch (Exception e) {
                        return false;
                    }

                    if (index + 3 + length >= text.length()) {
                        return false;
                    } else {
                        char length2 = text.charAt(index + 3 + length);
                        if (index + 3 + length + length2 >= text.length()) {
                            return false;
                        } else if (text.charAt(index + 4 + length) == 91
                                && text.charAt(index + 3 + length + length2) == 93) {
                            // The link stores the type, the id, and the start and end of the
                            // visible tag after the header is removed. Example: n = 3 and m = 7
                            // remove 3 + 4 = 7 header characters and record index to index + 7.
                            Vector link = new Vector();
                            link.addElement(new Byte((byte) type));
                            link.addElement(new Long(id));
                            link.addElement(new Short((short) index));
                            link.addElement(new Short((short) (index + length2)));
                            links.addElement(link);
                            text.delete(index, index + 4 + length);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
    }

    private static boolean isColorCode(int index, String text) {
        // Only '#' (35) followed by an ASCII digit '0'..'9' (48 to 57) counts. A '#' at the very
        // end of the text is plain text.
        return text.charAt(index) == 35 && index + 1 < text.length()
                && text.charAt(index + 1) >= 48 && text.charAt(index + 1) < 58;
    }

    /**
     * Channels 0 to 6 each map to one label character. Channel 5 picks one of two by the player's
     * getRace(), and any other channel gets a fallback.
     */
    private char getChannelChar(int channel) {
        switch (channel) {
            case 0:
                return '\u4e16';
            case 1:
                return '\u5730';
            case 2:
                return '\u4f1a';
            case 3:
                return '\u961f';
            case 4:
                return '\u79c1';
            case 5:
                return GameScreen.player.getRace() == 0 ? '\u4eba' : '\u9b54';
            case 6:
                return '\u7cfb';
            default:
                return '\u65e0';
        }
    }

    public void handleFriendPacket(int packetId, ByteStream payload) {
        try {
            switch (packetId) {
                // One list packet for screens 5, 9, 10, 11 and 42. indexGrid row 0 is the display
                // order, rows 1 and 2 hold two bytes per entry, and row 3 the flag the partition
                // below uses. Three trailing strings per entry are skipped.
                case 0x101: { //257
                    setItemCount(payload.readByte());
                    if (this.itemCount > 0) {
                        this.entryIds = new long[this.itemCount];
                        this.entryTexts = new String[3][this.itemCount];
                        this.indexGrid = new int[4][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            this.entryIds[i] = payload.readLong();
                            this.entryTexts[0][i] = payload.readUTF();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = payload.readByte();
                            this.entryTexts[1][i] = payload.readUTF();
                            this.indexGrid[2][i] = payload.readByte();
                            this.entryTexts[2][i] = payload.readUTF();
                            this.indexGrid[3][i] = payload.readByte();
                            payload.readUTF();
                            payload.readUTF();
                            payload.readUTF();
                        }

                        // Two cursors close in from both ends. Each unflagged entry found from the
                        // left is swapped with the nearest flagged entry found from the right, and
                        // only row 0 is reordered.
                        int leftCursor = -1;   //左游标
                        int rightCursor = this.itemCount;   //右游标
                        // 把标记为1的条目移到前面
                        while (leftCursor++ < rightCursor)
                            if (leftCursor < this.itemCount && this.indexGrid[3][this.indexGrid[0][leftCursor]] == 0) {
                                while (leftCursor < rightCursor--)
                                    if (this.indexGrid[3][this.indexGrid[0][rightCursor]] == 1) {
                                        int tmpIndex = this.indexGrid[0][leftCursor];    //交换两个条目
                                        this.indexGrid[0][leftCursor] = this.indexGrid[0][rightCursor];
                                        this.indexGrid[0][rightCursor] = tmpIndex;
                                        break;
                                    }
                            }

                        // Counting back from where the cursors met finds the last flagged entry.
                        // Example: flags 0, 1, 0, 1 give order 3, 1, 2, 0 and amount 2.
                        rightCursor = Math.min(leftCursor, this.itemCount - 1);

                        while (rightCursor >= 0 && this.indexGrid[3][this.indexGrid[0][rightCursor]] == 0)
                            rightCursor--;

                        this.amount = rightCursor + 1;  //标记为1的条目数量
                    } else {
                        this.amount = 0;
                    }

                    // From canvasState 0 or 33 the state becomes 14 before socialListType picks the
                    // screen. A socialListType other than 0, 1 or 3 opens nothing.
                    if (GameScreen.canvasState == 0 || GameScreen.canvasState == 33) {
                        GameScreen.canvasState = 14;
                        switch (GameState.socialListType) {
                            case 0: {
                                this.openScreen(9);
                                break;
                            }
                            case 1: {
                                this.openScreen(10);
                                break;
                            }
                            case 3: {
                                this.openScreen(11);
                            }
                        }
                    } else {
                        // Otherwise the screen to reopen follows the current menuState.
                        switch (this.menuState) {
                            case 6: {
                                // From the chat screen the list is cut to the flagged entries,
                                // which the partition put first, and maxItemCount is recomputed
                                // with a divisor of 5.
                                this.itemCount = this.amount;
                                this.maxItemCount = this.ceilDiv(this.itemCount, 5);
                                this.openScreen(5);
                                break;
                            }
                            case 8: {
                                switch (this.returnMenuState) {
                                    case 10: {
                                        this.openScreen(10);
                                        break;
                                    }
                                    case 11: {
                                        this.openScreen(11);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                this.openScreen(10);
                                break;
                            }
                            case 11: {
                                this.openScreen(11);
                                break;
                            }
                            case 12: {
                                this.openScreen(9);
                                break;
                            }
                            case 20: {
                                // selectedIndex 2, 4 and 6 are the friends-menu entries that
                                // queueCommand(1048833) sends as list types 1, 0 and 3, so each
                                // one reopens its own list.
                                switch (this.selectedIndex) {
                                    case 2: {
                                        this.openScreen(10);
                                        break;
                                    }
                                    case 4: {
                                        this.openScreen(9);
                                        break;
                                    }
                                    case 6: {
                                        this.openScreen(11);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 44: {
                                // While composing mail, the list becomes the recipient picker.
                                this.openScreen(42);
                            }
                        }
                    }
                    break;
                }

                case 0x102: { //258
                    this.errorFlag = payload.readByte();
                    if (this.errorFlag == 0) {
                        // readPlayerInfo queues a follow-up request and raises pendingRequests to
                        // match.
                        this.readPlayerInfo(payload);
                    } else {
                        this.showNotice("\u67e5\u770b\u5931\u8d25");
                    }
                    break;
                }

                case 0x103: { //259  错误显示
                    this.errorFlag = payload.readByte();
                    this.showNotice(payload.readUTF());
                    break;
                }

                case 0x104: { //260
                    this.errorFlag = payload.readByte();
                    this.showNotice("\u79fb\u51fa" + (this.errorFlag == 0 ? "\u6210\u529f" : "\u5931\u8d25"));

                    break;
                }

                case 0x105: { //261
                    this.errorFlag = payload.readByte();
                    if (this.errorFlag == 0) {
                        this.readPlayerInfo(payload);
                    } else {
                        this.showNotice("\u60a8\u67e5\u627e\u7684\u73a9\u5bb6\u4e0d\u5b58\u5728");
                    }
                    break;
                }

                case 0x106: { //262
                    // Local players: rows 1 and 2 hold two bytes per player. Row 1 is drawn as the
                    // level and is the sort key. Row 0 starts as the identity order.
                    this.setItemCount((int) payload.readLong());
                    if (this.itemCount > 0) {
                        this.entryIds = new long[this.itemCount];
                        this.entryTexts = new String[2][this.itemCount];
                        this.indexGrid = new int[3][this.itemCount];

                        for (int i = 0; i < this.itemCount; ++i) {
                            this.entryIds[i] = payload.readLong();
                            this.entryTexts[0][i] = payload.readUTF();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = payload.readByte();
                            this.entryTexts[1][i] = payload.readUTF();
                            this.indexGrid[2][i] = payload.readByte();
                        }

                        // A bubble sort that swaps only row 0, so entryIds and the other rows keep
                        // the server order. Example: row 1 values 10, 30, 20 give order 1, 2, 0.
                        for (int i = this.itemCount - 1; i > 0; --i) {
                            for (int j = 0; j < i; ++j) {
                                if (this.indexGrid[1][this.indexGrid[0][j]] < this.indexGrid[1][this.indexGrid[0][j + 1]]) { //小的往后放
                                    int tmpIndex = this.indexGrid[0][j + 1];
                                    this.indexGrid[0][j + 1] = this.indexGrid[0][j];
                                    this.indexGrid[0][j] = tmpIndex;
                                }
                            }
                        }
                    }

                    // The screen opens even for an empty list; drawListFrame then draws only the
                    // title and the panel.
                    this.openScreen(7);
                }
            }
            // Every packet handled here, known id or not, lowers pendingRequests by one. An exception
            // skips this, because the catch comes after it.
            --GameScreen.getInstance().pendingRequests;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resets to page 1 and recomputes maxItemCount from count with visibleRows - 2 rows per page.
     */
    private void setItemCount(int count) {
        this.itemCount = count;
        this.currentPage = 1;
        // Example: 25 entries with visibleRows 14 give pages of 12 and maxItemCount 3.
        this.maxItemCount = this.ceilDiv(count, this.visibleRows - 2);
    }

    private void readPlayerInfo(ByteStream stream) {
        // Wire order: a skipped long, relation byte, target id, name, level byte, a string, a byte
        // kept in amount, another string, a skipped byte, then three strings. drawPlayerInfo later
        // uses amount to index RoleSelectPacketHandler.genders.
        stream.readLong();
        this.relationType = stream.readByte();
        this.targetId = stream.readLong();
        // The relationType read from the packet is overridden to 4 when targetId equals the
        // player's getId().
        if (this.targetId == GameScreen.player.getId()) {
            this.relationType = 4;
        }

        this.playerInfo = new String[7];
        this.playerInfo[0] = stream.readUTF();
        // The level is stored already joined with a fixed suffix.
        this.playerInfo[1] = stream.readByte() + "\u7ea7";
        this.playerInfo[2] = stream.readUTF();
        this.amount = stream.readByte();
        this.playerInfo[3] = stream.readUTF();
        stream.readByte();
        this.playerInfo[4] = stream.readUTF();
        this.playerInfo[5] = stream.readUTF();
        this.playerInfo[6] = stream.readUTF();
        // This increment balances the decrement the calling handler makes after return, so a
        // packet that queues this follow-up request leaves pendingRequests unchanged.
        this.queueCommand(917761);
        ++GameScreen.getInstance().pendingRequests;
    }

    private long getSelfId() {
        // This role id is compared with sender and team ids to recognise the player's own entries.
        return GameScreen.getInstance().getRoleId();
    }

    public void handleGuildPacket(int packetId, ByteStream inputStream) {
        try {
            switch (packetId) {
                case 272:
                case 288:
                case 304:
                case 320:
                case 336:
                case 352:
                case 512: {
                    // Plain result packets: an error byte and a message. The message is shown as a
                    // notice, and refreshMenu reads errorFlag when it is closed.
                    this.errorFlag = inputStream.readByte();
                    this.showNotice(inputStream.readUTF());
                    break;
                }
                case 368: {
                    inputStream.readLong();

                    // infoLabels[0] becomes the title of the detail screen, [3] the paged intro,
                    // [2] a count with a suffix, and [1] the final string.
                    this.infoLabels = new String[4];
                    this.infoLabels[0] = inputStream.readUTF();
                    this.infoLabels[3] = inputStream.readUTF();

                    // Sets bodyPageCount to the number of introPageChars-long segments of the text,
                    // and bodyPage to 1.
                    this.layoutText(this.infoLabels[3], this.introPageChars);

                    this.infoLabels[2] = inputStream.readShort() + "\u4eba";
                    inputStream.readShort();
                    inputStream.readLong();
                    this.infoLabels[1] = inputStream.readUTF();

                    // Only menuState 21 and 33 open a detail screen, 22 and 34 respectively. In
                    // other states the labels are filled but nothing opens.
                    switch (this.menuState) {
                        case 21: {
                            this.openScreen(22);
                            break;
                        }
                        case 33: {
                            this.openScreen(34);
                            break;
                        }
                    }
                    break;
                }
                case 384: {
                    // Guild list: per entry an id, a name and a short count, then a short and a
                    // long that are skipped. The two header bytes after the count are skipped too.
                    this.setItemCount(inputStream.readByte());
                    inputStream.readByte();
                    inputStream.readByte();

                    if (this.itemCount > 0) {
                        this.entryIds = new long[this.itemCount];
                        this.entryTexts = new String[1][this.itemCount];
                        this.indexGrid = new int[1][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            this.entryIds[i] = inputStream.readLong();
                            this.entryTexts[0][i] = inputStream.readUTF();
                            this.indexGrid[0][i] = inputStream.readShort();
                            inputStream.readShort();
                            inputStream.readLong();
                        }
                    }
                    this.openScreen(33);
                    break;
                }
                case 400: {
                    // Member list: indexGrid rows 1 to 3 hold a rank byte, a short level and a
                    // flag byte. entryTexts row 1 holds a second string that is drawn before the
                    // name.
                    this.setItemCount(inputStream.readByte());
                    inputStream.readByte();
                    inputStream.readByte();

                    if (this.itemCount > 0) {
                        this.entryIds = new long[this.itemCount];
                        this.entryTexts = new String[2][this.itemCount];
                        this.indexGrid = new int[4][this.itemCount];

                        for (int i = 0; i < this.itemCount; ++i) {
                            inputStream.readLong();
                            this.entryIds[i] = inputStream.readLong();
                            this.entryTexts[0][i] = inputStream.readUTF();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = inputStream.readByte();
                            this.entryTexts[1][i] = inputStream.readUTF();
                            this.indexGrid[3][i] = inputStream.readByte();
                            this.indexGrid[2][i] = inputStream.readShort();
                        }

                        // Ranks are sorted ascending on row 0 only. Example: ranks 3, 0, 6 give
                        // order 1, 0, 2.
                        for (int i = this.itemCount - 1; i > 0; --i) {
                            for (int j = 0; j < i; ++j) {
                                if (this.indexGrid[1][this.indexGrid[0][j]] > this.indexGrid[1][this.indexGrid[0][j + 1]]) { //大的往后放
                                    int tmpIndex = this.indexGrid[0][j + 1];
                                    this.indexGrid[0][j + 1] = this.indexGrid[0][j];
                                    this.indexGrid[0][j] = tmpIndex;
                                }
                            }
                        }

                        // 从第一个级别为6的条目开始整理；没有时不整理
                        int leftCursor = this.itemCount;

                        for (int i = 0; i < this.itemCount; ++i) {
                            if (this.indexGrid[1][this.indexGrid[0][i]] == 6) {
                                leftCursor = i - 1;
                                break;
                            }
                        }

                        // The same two-cursor swap as the friend list, starting just after the
                        // first rank-6 member's predecessor. Flagged members therefore move ahead
                        // of unflagged ones only from that point on.
                        int rightCursor = this.itemCount;
                        while (leftCursor++ < rightCursor)
                            if (leftCursor < this.itemCount && this.indexGrid[3][this.indexGrid[0][leftCursor]] == 0) {
                                while (leftCursor < rightCursor--) {
                                    if (this.indexGrid[3][this.indexGrid[0][rightCursor]] == 1) {
                                        int tmpIndex = this.indexGrid[0][leftCursor];
                                        this.indexGrid[0][leftCursor] = this.indexGrid[0][rightCursor];
                                        this.indexGrid[0][rightCursor] = tmpIndex;
                                        break;
                                    }
                                }
                            }
                    }

                    this.openScreen(23);
                    break;
                }
                case 528: {
                    // Officer indices 1 to 5 fill actionOptions[0] to [4]; any other index is
                    // ignored. Posts nobody fills get a fixed placeholder.
                    byte officerCount = inputStream.readByte();
                    this.actionOptions = new String[6];
                    for (int i = 0; i < officerCount; ++i) {
                        inputStream.readLong();
                        inputStream.readLong();
                        String name = inputStream.readUTF();
                        byte index = inputStream.readByte();
                        if (index > 0 && index < 6) {
                            this.actionOptions[index - 1] = name;
                        }
                    }
                    for (int i = 0; i < this.actionOptions.length - 1; ++i)
                       if (actionOptions[i] == null)
                           this.actionOptions[i] = "\u7a7a\u7f3a";
                     // The sixth option stays empty. drawOfficerList shows only the first five
                     // next to the post names, and row 5 is the plain-member row that
                     // handleAppointKey checks.
                     this.actionOptions[this.actionOptions.length - 1] = "";
                     this.openScreen(26);
                     break;
                }
                case 544: {
                    inputStream.readLong();
                    inputStream.readLong();
                    inputStream.readUTF();
                    // guildRank comes after two skipped longs and a skipped string.
                    this.guildRank = inputStream.readByte();
                    // A negative guildRank means no guild. exp and inputText are then not read,
                    // so inputText keeps its previous value.
                    if (this.guildRank >= 0) {
                        this.exp = inputStream.readLong();
                        this.inputText = inputStream.readUTF();
                    }

                    // The follow-up depends on where the request came from. canvasState 7 relabels
                    // guildPanel, the friends menu opens the guild menu or a notice, other
                    // non-zero states enter state 14 at menu 30, and canvasState 0 or 33 switch to
                    // 14 here.
                    if (GameScreen.canvasState != 0 && GameScreen.canvasState != 33) {
                        if (GameScreen.canvasState == 7) {
                            if (this.guildRank >= 0) {
                                GameScreen.getInstance().guildPanel
                                        .setItems(new String[]{"\u516c\u4f1a    " + this.inputText});
                            }
                        } else if (GameScreen.canvasState == 14 && this.menuState == 20) {
                            if (this.guildRank >= 0) {
                                this.openScreen(21);
                            } else {
                                this.showNotice("\u60a8\u6ca1\u6709\u52a0\u5165\u516c\u4f1a");
                            }
                        } else {
                            GameScreen.getInstance().enterState((byte) 14, 30);
                        }
                    } else {
                        if (this.guildRank >= 0) {
                            GameScreen.canvasState = 14;
                            this.openScreen(21);
                        } else {
                            GameScreen.getInstance().showMessage("\u60a8\u6ca1\u6709\u52a0\u5165\u516c\u4f1a");
                        }
                    }
                    break;
                }
                case 560: {
                    // Applicants: per entry a skipped long, the id, a name, a skipped byte, and a
                    // short level in indexGrid[0].
                    this.setItemCount(inputStream.readByte());
                    inputStream.readByte();
                    inputStream.readByte();
                    if (this.itemCount > 0) {
                        this.entryIds = new long[this.itemCount];
                        this.entryTexts = new String[1][this.itemCount];
                        this.indexGrid = new int[1][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            inputStream.readLong();
                            this.entryIds[i] = inputStream.readLong();
                            this.entryTexts[0][i] = inputStream.readUTF();
                            inputStream.readByte();
                            this.indexGrid[0][i] = inputStream.readShort();
                        }
                    }
                    this.openScreen(25);
                    break;
                }
                case 576:
                    if (inputStream.readByte() == 0) {
                        // A non-numeric string throws into the outer catch, so screen 31 is not
                        // opened and pendingRequests is not lowered.
                        this.moneyAmount = Long.parseLong(inputStream.readUTF());
                        this.openScreen(31);
                        // A fresh two-string entryTexts holds the name and intro typed on screen
                        // 31. It is made after openScreen, which for 31 only sets actionOptions
                        // and bodyPage. bodyPageCount 0 keeps the page indicator hidden until an
                        // intro is entered.
                        this.entryTexts = new String[1][2];
                        this.clearStrings(this.entryTexts[0]);
                        this.bodyPageCount = 0;
                    } else {
                        this.showNotice(inputStream.readUTF());
                    }
            }
            --GameScreen.getInstance().pendingRequests;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void layoutText(String text, int segmentLength) {
        // Only the page count and current page are kept; the drawing code slices the text itself.
        // Example: 95 characters at 40 per page give 3 pages, and an empty text gives 0.
        this.bodyPageCount = this.ceilDiv(text.length(), segmentLength);
        this.bodyPage = 1;
    }

    public void showNotice(String message) {
        // The message is wrapped to ten full-width character widths in the small font and given a
        // fixed dialog title.
        GameScreen.getInstance().messagePanel.setItems(GameUiPainter.wrapText(message, Game.cjkCharWidth * 10, Game.smallFont));
        GameScreen.getInstance().dialogTitle = "\u7cfb\u7edf\u63d0\u793a";
        // noticeShown makes onKey send keys to the notice and paint draw the dialog on top.
        this.noticeShown = true;
        // A notice answers the request that was waited for.
        GameScreen.getInstance().endWaiting();
    }

    public void sendChat(String text) {
        // isBlank also treats an empty string as blank. updateSelection restores the previous
        // screen before the notice appears.
        if (this.isBlank(text)) {
            this.updateSelection();
            this.showNotice("\u804a\u5929\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            // When the current target's kind code is 2, the target's id is appended to the
            // command after a space.
            if (text.trim().equals("#cmd killmob") && GameScreen.currentTarget != null
                    && GameScreen.currentTarget.getActorType() == 2) {
                String trimmed = text.trim();
                text = trimmed + " " + GameScreen.currentTarget.getId();
            }

            this.inputText = text;
            // typedText keeps the text as it was before expandEmoticons, which runs only when
            // itemTags has entries.
            this.typedText = text;
            if (this.itemTags.size() > 0) {
                this.expandEmoticons();
            }

            // sendPacket picks the channel and the target from returnMenuState, the screen the
            // input was opened from.
            this.sendPacket(1638672);
        }

    }

    public void sendPacket(int packetId) {
        // Unlike queueCommand, this queues the bytes directly and does not call startWaiting. An
        // id with no case is sent as its four id bytes alone.
        int channel = 0;
        this.command = new ByteStream();
        this.command.writeInt(packetId);
        switch (packetId) {
            case 1638672: {   //发送聊天信息
                // The channel defaults to 4. The returnMenuState cases below may change it and the
                // target.
                channel = 4;
                switch (this.returnMenuState) {
                    case 5: {
                        // Cases 5, 7 and 9 go through indexGrid[0], because those lists show
                        // entries in a reordered sequence while entryIds keeps the server order.
                        this.chatTargetId = this.entryIds[this.indexGrid[0][this.selectedIndex]];
                        this.chatTargetName = this.entryTexts[0][this.indexGrid[0][this.selectedIndex]];
                        this.onTargetSelected();
                        break;
                    }
                    case 6: {
                        if (this.channelType == -1) {
                            if (this.deleteAll) {
                                channel = this.lastChannel;
                            } else {
                                // In the all-channel view the channel comes from popupIndex,
                                // with 4 sent as 5. deleteAll reuses the channel of the last
                                // message sent.
                                channel = this.popupIndex == 4 ? 5 : this.popupIndex;
                            }
                        } else {
                            channel = this.channelType;
                        }
                        if (this.popupOpen) {
                            // When the selected option matches the fixed reply label, the message
                            // is redirected to channel 4 toward replyTargetId and targetName, and
                            // selectedEntry goes back to the newest entry.
                            if (this.actionOptions[this.popupIndex].equals("\u56de\u590d\u4fe1\u606f")) {
                                this.chatTargetId = this.replyTargetId;
                                this.chatTargetName = this.targetName;
                                channel = this.channelType = 4;
                                this.selectedEntry = 0;
                            }
                            this.closePopup();
                        } else {
                            // Without a popup the left soft key goes back to the options label.
                            leftKeyLabel = 5;
                        }
                        setMenuState(6);
                        break;
                    }
                    case 7:
                    case 9: {
                        this.chatTargetName = this.entryTexts[0][this.indexGrid[0][this.itemIndex]];
                        this.chatTargetId = this.entryIds[this.indexGrid[0][this.itemIndex]];
                        channel = this.channelType = 4;
                        this.openScreen(6);
                        break;
                    }
                    case 73: {
                        this.chatTargetId = this.targetId;
                        this.chatTargetName = this.targetName;
                        channel = this.channelType = 4;
                        this.openScreen(6);
                    }
                }
                // The length counts the encoded text plus 9: one channel byte and an 8-byte target
                // id. Channels other than 4 send target 0.
                this.byteChunks = new byte[1][];
                this.byteChunks[0] = ByteStream.encodeUTF(this.inputText);
                this.command.writeUnsignedShort(this.byteChunks[0].length + 9);
                this.command.writeUnsignedByte(channel);
                this.command.writeLong(channel == 4 ? this.chatTargetId : 0L);
                this.writePayload();
                this.lastSentText = this.inputText;
                // Remembered so a later deleteAll send reuses this channel.
                this.lastChannel = channel;
                break;
            }
            // Both team packets carry the id picked on the member list, whose entryIds
            // showTeamMembers built without the first team member. Option 0 of the team menu sets
            // deleteAll, which picks 1507712.
            case 1507664:
            case 1507712: {
                this.command.writeUnsignedShort(8);
                this.command.writeLong(this.entryIds[this.selectedIndex]);
                break;
            }
            // A body length of 0: the id alone is the request.
            case 1507648: {
                this.command.writeUnsignedShort(0);
                break;
            }
            case 1507600: {
                this.command.writeUnsignedShort(8);
                // targetId is set from the local player list or from the player menu.
                this.command.writeLong(this.targetId);
                break;
            }
            case 1507616: {
                this.command.writeUnsignedShort(9);
                // Length 9: one byte (0 when deleteAll) followed by the 8-byte teamInviterId.
                this.command.writeUnsignedByte(this.deleteAll ? 0 : 1);
                this.command.writeLong(this.teamInviterId);
            }
        }
        ServerConnection.instance.sendQueue.addElement(this.command.toByteArray());   //发送数据
    }

    // A friend picked from the list becomes the private-chat target, as in cases 7 and 9.
    private void onTargetSelected() {
        this.channelType = 4;
        this.openScreen(6);
    }

    public void answerTeamInvite(boolean accept) {
        // deleteAll carries the answer into packet 1507616, which writes 0 for true and 1 for
        // false.
        this.deleteAll = accept;
        sendPacket(1507616);
    }

    // Builds a packet (command code, payload length, payload) and queues it for sending.
    public void queueCommand(int code) {
        command = new ByteStream();
        command.writeInt(code);
        // Each case writes its body length and then the body. Most bodies are ids read from the
        // current list, so itemIndex, selectedIndex and menuState must still describe the screen
        // the action came from.
        switch (code) {
            case 131648:
                command.writeUnsignedShort(9);
                // The target id is looked up through indexGrid[0]. A trailing byte follows only in
                // menuState 9 (0) and 11 (3).
                command.writeLong(entryIds[indexGrid[0][itemIndex]]);
                switch (menuState) {
                    case 9:
                        command.writeUnsignedByte(0);
                        break;
                    case 11:
                        command.writeUnsignedByte(3);
                    default:
                        break;
                }
                break;
            case 657669:
                command.writeUnsignedShort(1);
                command.writeUnsignedByte(colorCode + 1);
                break;
            case 657670:
                // Submits every flagged slot: a colour byte, a mode byte that is 1 in subState 0,
                // the count, then one id per flag. Example: 3 flags give a length of 6 + 24 = 30.
                int selectedCount = countSelected(flags);
                command.writeUnsignedShort(6 + 4 * 2 * selectedCount);
                command.writeUnsignedByte(colorCode + 1);
                command.writeUnsignedByte(GameScreen.subState == 0 ? 1 : 0);
                command.writeInt(selectedCount);
                for (int index = 0; index < flags.length; index++) {
                    if (flags[index] == 1) {
                        command.writeLong(GameScreen.subState == 0 ? GameScreen.goods[index][0]
                                : GameScreen.itemData[index][0]);
                    }
                }
                break;
            case 657681:
                command.writeUnsignedShort(8);
                // On the upgrade screen the id of the result row, entryIds[0], is sent; elsewhere
                // itemId is sent.
                command.writeLong(menuState == 63 ? entryIds[0] : itemId);
                break;
            case 657682:
            case 852240:
            case 852288:
            case 852320:
            case 852752:
            case 852768:
            case 853552:
                command.writeUnsignedShort(8);
                command.writeLong(itemId);
                break;
            case 657683:
                command.writeUnsignedShort(9);
                command.writeUnsignedByte(colorCode + 1);
                command.writeLong(itemId);
                break;
            case 657684:
                // itemId plus the split amount that onTextSubmitted parsed into amount.
                command.writeUnsignedShort(12);
                command.writeLong(itemId);
                command.writeInt(amount);
                break;
            case 657685:
            case 917761:
                command.writeUnsignedShort(8);
                command.writeLong(targetId);
                break;
            case 721184:
                // amount as a single byte; onInlayKey sets it to 2 before queuing.
                command.writeUnsignedShort(1);
                command.writeUnsignedByte(amount);
                break;
            case 852256:
                // itemId plus getBagValue(4, 0), the same value that 852304 sends from the gem
                // picker.
                command.writeUnsignedShort(16);
                command.writeLong(itemId);
                command.writeLong(GameScreen.getInstance().getBagValue(4, 0));
                break;
            case 852304:
                command.writeUnsignedShort(8);
                command.writeLong(GameScreen.getInstance().getBagValue(4, 0));
                break;
            case 852496:
            case 853008:
            case 853024:
            case 853040:
            case 853056:
            case 853520:
            case 853536:
            case 983297:
            case 1507632:
            case 1573168:
            case 1573200:
            case 1573408:
            case 1573440:
                // Requests with no body; the code alone identifies them.
                command.writeUnsignedShort(0);
                break;
            // These three index entryIds by itemIndex directly, because the recipe and guild lists
            // are shown in server order.
            case 852512:
            case 852528:
            case 1573152:
                command.writeUnsignedShort(8);
                command.writeLong(entryIds[itemIndex]);
                break;
            case 853264:
                command.writeUnsignedShort(16);
                command.writeLong(targetId);
                command.writeLong(exp);
                break;
            case 983298:
            case 983300:
            case 983301:
                // The string each inbox entry keeps in entryTexts row 2, read first for every mail
                // in packet 257.
                queueStringPayload(entryTexts[2][itemIndex]);
                break;
            case 983299:
                // The fixed 18 bytes are targetId (8), status byte (1), attachment byte (1) and
                // the trailing signed long (8). For example, encoded texts of 10 and 20 bytes with
                // an attachment give 18 + 30 + 9 = 57.
                int length = 18;
                byteChunks = new byte[2][];
                byteChunks[0] = ByteStream.encodeUTF(bodyTexts[1]);
                byteChunks[1] = ByteStream.encodeUTF(bodyTexts[2]);
                length += payloadLength();
                if (attachmentCount > 0) {
                    length += 9;
                }
                command.writeUnsignedShort(length);
                command.writeLong(targetId);
                // A positive moneyAmount uses mailType. Otherwise status is 2 with an attachment and
                // 1 without.
                int status = moneyAmount > 0L ? mailType : attachmentCount > 0 ? 2 : 1;
                command.writeUnsignedByte(status);
                writePayload();
                command.writeUnsignedByte(attachmentCount);
                if (attachmentCount > 0) {
                    command.writeLong(itemId);
                    command.writeUnsignedByte(attachmentFlag + 1);
                }
                command.writeLong(status == 2 ? moneyAmount : -moneyAmount);
                break;
            case 1048833:
                command.writeUnsignedShort(1);
                // With canvasState 0 the list type is sent as a byte and the menu-state mapping
                // below is skipped.
                if (GameScreen.canvasState == 0) {
                    command.writeUnsignedByte(GameState.socialListType);
                    break;
                }
                // The list-type byte matches what handleFriendPacket maps back: 0 reopens screen
                // 9, 1 screen 10 and 3 screen 11.
                switch (menuState) {
                    case 20:
                        switch (selectedIndex) {
                            case 2:
                                command.writeUnsignedByte(1);
                                break;
                            case 4:
                                command.writeUnsignedByte(0);
                                break;
                            case 6:
                                command.writeUnsignedByte(3);
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch (returnMenuState) {
                            case 10:
                                command.writeUnsignedByte(1);
                                break;
                            case 11:
                                command.writeUnsignedByte(3);
                            default:
                                break;
                        }
                        break;
                    case 10:
                        command.writeUnsignedByte(1);
                        break;
                    case 6:
                    case 44:
                    case 12:
                        command.writeUnsignedByte(0);
                        break;
                    case 11:
                        command.writeUnsignedByte(3);
                    default:
                        break;
                }
                break;
            case 1048834:
            case 1573184:
                command.writeUnsignedShort(8);
                // Sorted lists map itemIndex through indexGrid[0], the player menu sends targetId,
                // and the applicant list uses itemIndex directly.
                switch (menuState) {
                    case 9:
                    case 10:
                    case 11:
                    case 23:
                        command.writeLong(entryIds[indexGrid[0][itemIndex]]);
                        break;
                    case 73:
                        command.writeLong(targetId);
                        break;
                    case 7:
                        command.writeLong(entryIds[indexGrid[0][itemIndex]]);
                        break;
                    case 25:
                        command.writeLong(entryIds[itemIndex]);
                    default:
                        break;
                }
                break;
            case 1048835:
                // targetId plus buyCount, which takes the list types 0, 1 and 3 also used by
                // 1048833. 1048836 sends the same for an entry of the current list.
                command.writeUnsignedShort(9);
                command.writeLong(targetId);
                command.writeUnsignedByte(buyCount);
                break;
            case 1048836:
                command.writeUnsignedShort(9);
                command.writeLong(entryIds[indexGrid[0][itemIndex]]);
                command.writeUnsignedByte(buyCount);
                break;
            case 1048837:
                queueStringPayload(inputText);
                break;
            case 1048838:
                queueStringPayload(GameScreen.currentCityName);
                break;
            case 1573136:
                // The guild name and intro from screen 31; the length is their combined encoded
                // size.
                byteChunks = new byte[2][];
                byteChunks[0] = ByteStream.encodeUTF(entryTexts[0][0]);
                byteChunks[1] = ByteStream.encodeUTF(entryTexts[0][1]);
                command.writeUnsignedShort(payloadLength());
                writePayload();
                break;
            case 1573216:
                // Row selectedIndex + 1 matches the officer indices 1 to 5 read in packet 528,
                // with 6 for the plain-member row.
                command.writeUnsignedShort(9);
                command.writeLong(entryIds[indexGrid[0][itemIndex]]);
                command.writeUnsignedByte(selectedIndex + 1);
                break;
            case 1573232:
            case 1573392:
                command.writeUnsignedShort(8);
                // States 21, 23 and 26 send exp as packet 544 stored it; the guild list sends the
                // chosen entry's id.
                switch (menuState) {
                    case 23:
                    case 21:
                    case 26:
                        command.writeLong(exp);
                        break;
                    case 33:
                        command.writeLong(entryIds[itemIndex]);
                    default:
                        break;
                }
                break;
            case 1573248:
                // Two bytes, 5 and the page number. The 10-byte variants below put exp in front of
                // the same pair.
                command.writeUnsignedShort(2);
                command.writeUnsignedByte(5);
                command.writeUnsignedByte(currentPage);
                break;
            case 1573264:
            case 1573424:
                command.writeUnsignedShort(10);
                command.writeLong(exp);
                command.writeUnsignedByte(5);
                command.writeUnsignedByte(currentPage);
                break;
            case 1573376:
                // exp, then the applicant's id. selectedIndex equals itemIndex here, because
                // handleApplicantKey copied one into the other and the cursor does not move while
                // the popup is open.
                command.writeUnsignedShort(16);
                command.writeLong(exp);
                command.writeLong(entryIds[selectedIndex]);
            default:
                break;
        }
        // startWaiting(true, 1) follows every queued command, including codes with no case.
        ServerConnection.instance.sendQueue.addElement(command.toByteArray());
        GameScreen.getInstance().startWaiting(true, 1);
    }

    public void queueStringPayload(String text) {
        // command must already hold the code; the encoded length becomes the body length.
        byteChunks = new byte[1][];
        byteChunks[0] = ByteStream.encodeUTF(text);
        command.writeUnsignedShort(byteChunks[0].length);
        writePayload();
    }

    public void writePayload() {
        // The chunks are written back to back with no separators.
        for (int i = 0; i < byteChunks.length; i++) {
            command.writeBytes(byteChunks[i]);
        }
    }

    public int payloadLength() {
        int total = 0;
        for (int i = 0; i < byteChunks.length; i++) {
            total += byteChunks[i].length;
        }
        return total;
    }

    public void paint(Graphics g) {
        try {
            // Every draw helper uses this Graphics until the next paint.
            graphics = g;
            // Touch buttons are registered again by this frame's drawing.
            touchButtons.removeAllElements();
            // Each state draws its own screen. States 4, 45, 53, 66, 67 and 70 draw their own soft
            // keys and are excluded from the generic call at the end.
            switch (menuState) {
                case 1:
                    drawChannelSwitches();
                    break;
                case 2:
                case 21:
                case 43:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawOptionGrid();
                    break;
                case 20:
                case 73:
                case 38:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawOptionGrid();
                    break;
                case 3:
                    drawEmoticonPicker();
                    break;
                case 4:
                    GameScreen.getInstance().drawEquipmentAndBag(g);
                    // The left label appears only when an item is selected, the same test
                    // handleItemLinkKey makes before it acts.
                    GameUiPainter.drawSoftKeys(g, hasSelectedItem() ? getButtonLabel(leftKeyLabel) : null, getButtonLabel(rightKeyLabel));
                    break;
                case 5:
                case 42:
                    drawSimpleFriendList();
                    break;
                case 6:
                    drawChatPanel();
                    break;
                case 7:
                    drawLocalPlayerPanel();
                    break;
                case 8:
                    drawPlayerInfo();
                    break;
                case 9:
                case 10:
                case 11:
                    drawFriendPanel();
                    break;
                case 12:
                case 24:
                case 32:
                case 35:
                case 41:
                case 46:
                case 52:
                case 54:
                case 65:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawSystemAlert(actionOptions);
                    break;
                case 22:
                case 34:
                    drawGuildDetails();
                    break;
                case 23:
                    drawMemberList();
                    break;
                case 25:
                    drawApplicantList();
                    break;
                case 26:
                    drawOfficerList();
                    break;
                case 30:
                case 60:
                    GameUiPainter.drawTargetCardList(graphics, actionOptions, selectedIndex);
                    break;
                case 31:
                    drawCreateGuild();
                    break;
                case 33:
                    drawGuildPanel();
                    break;
                case 39:
                    drawInbox();
                    break;
                case 40:
                    drawMailView();
                    break;
                case 44:
                    drawMailCompose();
                    break;
                case 45:
                    drawAttachmentPanel();
                    break;
                case 50:
                    GameScreen.getInstance().drawWorldLayers(g);
                    // Leaders get the three-option grid; for others the single line is drawn as an
                    // alert.
                    if (actionOptions.length == 3) {
                        drawOptionGrid();
                        break;
                    }
                    drawSystemAlert(actionOptions);
                    break;
                case 51:
                    drawTeamMembers();
                    break;
                case 53:
                    GameScreen.getInstance().drawEquipmentAndBag(g);
                    GameUiPainter.drawSoftKeys(g, hasSelectedItem() ? getButtonLabel(leftKeyLabel) : null, getButtonLabel(rightKeyLabel));
                    break;
                case 61:
                    drawRecipePanel();
                    break;
                case 62:
                    drawMaterialsPanel();
                    break;
                case 63:
                    drawUpgradeScreen();
                    break;
                case 64:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawSlotPanel();
                    break;
                case 66:
                    GameScreen.getInstance().drawEquipmentAndBag(g);
                    drawPopup();
                    GameUiPainter.drawSoftKeys(g, popupOpen || hasSelectedItem() ? getButtonLabel(leftKeyLabel) : null, getButtonLabel(rightKeyLabel));
                    break;
                case 67:
                    GameScreen.getInstance().drawEquipmentAndBag(g);
                    // On the gem picker the left label depends on getBagValue(4, 2) being
                    // positive, the same test onGemPickKey makes before sending.
                    GameUiPainter.drawSoftKeys(g, GameScreen.getInstance().getBagValue(4, 2) > 0L ? getButtonLabel(leftKeyLabel) : null, getButtonLabel(rightKeyLabel));
                    break;
                case 70:
                    drawWarehouseScreen();
                    break;
                case 71:
                    if (GameScreen.equipViewMode == 1) {
                        GameUiPainter.drawEquipView(g);
                    } else {
                        GameUiPainter.drawItemDetail(g);
                    }
                    break;
                case 72:
                    GameUiPainter.drawEquipView(g);
                    break;
            }

            // The notice dialog is drawn over whatever screen is active.
            if (noticeShown) {
                GameScreen.getInstance().paintDialog(g);
            }
            if (menuState != 70 && menuState != 67 && menuState != 53 && menuState != 66 && menuState != 45
                    && menuState != 4) {
                GameUiPainter.drawSoftKeys(g, getButtonLabel(leftKeyLabel), getButtonLabel(rightKeyLabel));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public boolean isModalActive() {
        // Scrolling states 45, 66 and 70 count as modal only while popupOpen is set.
        return (GameScreen.canvasState == 14 && noticeShown)
                || (popupOpen && (menuState == 70 || menuState == 66 || menuState == 45));
    }

    private void drawOptionGrid() {
        // A grid of 3 columns and 4 rows, matching the three columns updateCursorFromInput moves
        // in.
        GameUiPainter.drawGridMenuDefault(graphics, actionOptions, 3, 4, selectedIndex);
    }

    private void drawEmoticonPicker() {
        drawTitleBar(screenWidth, 0, "\u6dfb\u52a0\u8868\u60c5\u4fe1\u606f");
        int panelHeight = ((screenHeight - topMargin) - bottomMargin) + 2;
        GameUiPainter.drawPanel(graphics, 0, topMargin - 1, screenWidth, panelHeight);
        // Columns are a quarter of the screen apart and start a quarter in, so three columns sit
        // at 1/4, 2/4 and 3/4 of the width.
        int columnStep = screenWidth >> 2;
        int x = columnStep;
        // Five equal gaps surround four rows of icon and label. Example: panel 286 and font 12
        // give (282 - 100) / 5 = 36.
        int gap = ((panelHeight - 4) - (13 + Game.fontHeight) * 4) / 5;
        int y = topMargin + 1 + gap;
        int rowStep = gap + (13 + Game.fontHeight);
        // Blinking selection frame around the chosen slot
        if (GameScreen.frameTick % 3 == 0) {
            graphics.setColor(GameScreen.textColor);
            // The frame follows selectedIndex with three per row, the same layout the loop below
            // uses.
            graphics.drawRect((x + (selectedIndex % 3) * columnStep) - 7, (y + (selectedIndex / 3) * rowStep) - 1, 13, 13);
        }
        graphics.setColor(GameScreen.highlightColor);
        for (int i = 0; i < 10; i++) {
            // The icons sit side by side every 13 pixels in the strip, each 12x12.
            graphics.drawRegion(GameState.emoticonImage, i * 13, 0, 12, 12, 0, x, y, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("#" + i, x, y + 13, Graphics.TOP | Graphics.HCENTER);
            if (i % 3 == 2) {
                x = columnStep;
                y += rowStep;
            } else {
                x += columnStep;
            }
        }
    }

    private Object getFloatingCell(int message, int field) {
        // Field 0 is the Integer offset and field 1 the String[] lines.
        Vector cells = (Vector) floatingMessages.elementAt(message);
        return cells.elementAt(field);
    }

    // Scrolls the queued messages upward inside a 50 pixel strip above the given baseline.
    public void updateFloatingMessages(int bottom) {
        // Drawing is clipped to the 50-pixel strip, and the clip is reset to the full screen
        // before returning.
        graphics.setClip(0, bottom - 50, screenWidth, 50);
        graphics.setColor(0xAAFF00);
        for (int index = 0; index < floatingMessages.size(); index++) {
            int offset = ((Integer) getFloatingCell(index, 0)).intValue();
            offset++;
            String lines[] = (String[]) getFloatingCell(index, 1);
            // A message is dropped once its offset passes the strip height plus its own height,
            // that is, when its last line has left the top; index is stepped back so the next
            // message is not skipped.
            if (offset >= 50 + Game.fontHeight * lines.length) {
                floatingMessages.removeElementAt(index);
                index--;
                continue;
            }
            int lineY = bottom - offset;
            for (int line = 0; line < lines.length; line++) {
                if (lineY < bottom && lineY + Game.fontHeight > bottom - 50) {
                    graphics.drawString(lines[line], 0, lineY, 0);
                }
                lineY += Game.fontHeight;
            }

            Vector row = (Vector) floatingMessages.elementAt(index);
            row.setElementAt(new Integer(offset), 0);
            floatingMessages.setElementAt(row, index);
            // The loop stops at the first message not yet fully above the baseline, so the next
            // one starts rising only after it.
            if (offset - Game.fontHeight * lines.length < 1) {
                break;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawWarehouseScreen() {
        deleteAll = false;
        // The grid geometry is published to GameScreen for its cursor logic: 10 columns, 2 visible
        // rows and a scroll step of 5.
        GameScreen.gridColumns = 10;
        GameScreen.gridRows = 2;
        GameScreen.gridPageColumns = 10;
        GameScreen.gridScrollStep = 5;
        int top = topMargin;
        int width = screenWidth;
        int height = screenHeight;
        int originY = 0;
        drawTitleBar(screenWidth, 0, "\u4ed3\u5e93");
        int gridX = 0;
        int gridY = originY + (top - 1);
        int gridWidth = width;
        // The grid area takes two fifths of the height between the bars. Half of it holds the
        // cells and the other half the description box.
        int gridAreaHeight = ((height - top - bottomMargin) * 2) / 5;
        GameUiPainter.drawPanel(graphics, gridX, gridY, width, height);
        int gridHeight = gridAreaHeight / 2;
        int columns = 10;
        int rows = 2;
        int cellWidth = 16;
        int cellHeight = 16;
        int totalRows = GameScreen.gridSize / columns;
        int cursorRow = GameScreen.selectedIndex / columns;
        int firstRow;
        int cursorSlot;
        // Once past row 1, the view keeps the cursor on the second visible row. Example:
        // selectedIndex 37 is in row 3, so rows 2 and 3 show and the cursor is slot 17 of the
        // visible 20.
        if (cursorRow > 1) {
            firstRow = cursorRow - 1;
            cursorSlot = GameScreen.selectedIndex - columns * firstRow;
        } else {
            cursorSlot = GameScreen.selectedIndex;
            firstRow = 0;
        }
        // The first visible row is kept here and read back by getFirstVisibleRow.
        equipmentType = firstRow;
        // Cells are spread with equal gaps and the remainder split into a margin. Example: width
        // 240 gives (240 - 160) / 11 = 7 and a margin of (80 % 11) / 2 = 1.
        int spacingX = (gridWidth - cellWidth * columns) / (columns + 1);
        int marginX = (gridWidth - cellWidth * columns) % (columns + 1) / 2;
        // Leave room for the scrollbar when there are more rows than fit
        if (totalRows > 2) {
            spacingX = (gridWidth - 20 - cellWidth * columns) / (columns + 1);
            marginX = (gridWidth - 20 - cellWidth * columns) % (columns + 1) / 2;
        }
        int spacingY = (gridHeight - cellHeight * rows) / (rows + 1);
        int marginY = (gridHeight - cellHeight * rows) % (rows + 1) / 2;
        // Slots past the end of goods are null, so drawCellGridFull always gets 20 entries.
        long cells[][] = new long[2 * columns][];
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < columns; column++) {
                if ((row + firstRow) * columns + column >= GameScreen.goods.length) {
                    cells[row * columns + column] = null;
                } else {
                    cells[row * columns + column] = GameScreen.goods[(row + firstRow) * columns + column];
                }
            }

        }

        // deleteAll is true only around drawCellGridFull in subState 0, and again from the end of
        // the description when subState is above 1.
        if (GameScreen.subState == 0) {
            deleteAll = true;
        }
        GameUiPainter.drawCellGridFull(graphics, gridX, gridY, columns, rows, cellWidth, cellHeight, spacingX, marginX,
                spacingY, marginY,
                countItemsOnPage(firstRow, totalRows, columns) + countItemsOnPage(firstRow + 1, totalRows, columns),
                GameScreen.frameTick % 3 == 0 && GameScreen.subState == 0 ? cursorSlot : -1, cells,
                true);
        deleteAll = false;
        int trackWidth = 1;
        int trackHeight = spacingY + cellHeight * 2;
        int trackX = ((gridX + gridWidth) - 20) + ((20 - trackWidth) >> 1);
        int trackY = gridY + spacingY + marginY;
        if (totalRows > 2) {
            graphics.setColor(GameScreen.highlightColor);
            graphics.fillRect(trackX, trackY, trackWidth + 1, trackHeight + 1);
            int thumbX = trackX - 1;
            // Thumb position and height are proportional to firstRow and to one row out of
            // totalRows, with a 2-pixel minimum height, and are kept inside the track.
            int thumbY = trackY + (trackHeight * firstRow) / totalRows;
            int thumbWidth = 3;
            int thumbHeight = trackHeight / totalRows;
            if (thumbHeight < 2) {
                thumbHeight = 2;
            }
            if (thumbY <= trackY) {
                thumbY = trackY + 1;
            }
            if (thumbY + thumbHeight > (trackY + trackHeight) - 1) {
                thumbY = (trackY + trackHeight) - 1 - thumbHeight;
            }
            graphics.drawRect(thumbX, thumbY, thumbWidth, thumbHeight);
            graphics.setColor(GameScreen.borderColor);
            graphics.fillRect(thumbX + 1, thumbY + 1, thumbWidth - 1, thumbHeight - 1);
            graphics.setColor(GameScreen.textColor);
        }
        int descX = 0;
        int descY = gridY + (gridHeight - 1);
        int descWidth = width;
        int descHeight = ((height - top - bottomMargin) * 2) / 5 / 2;
        graphics.setColor(GameScreen.highlightColor);
        graphics.fillRect(descX + 3, descY + 3, descWidth - 6, descHeight - 6);
        long quantity = 0L;
        long displayValue = 0L;
        // subState 0 describes the goods slot, subState 2 to 4 the item slot, and subState 1 shows
        // a fixed text. Any other value leaves the previous selectionText.
        if (GameScreen.subState == 0) {
            if (GameScreen.goods[GameScreen.selectedIndex][2] > 0L) {
                GameScreen.selectionText = GameScreen.goodsNames[GameScreen.selectedIndex];
                quantity = GameScreen.goods[GameScreen.selectedIndex][2];
                displayValue = GameScreen.goods[GameScreen.selectedIndex][3];
            } else {
                GameScreen.selectionText = "\u76ee\u6807\u683c\u6ca1\u6709\u7269\u54c1";
            }
        } else if (GameScreen.subState > 1 && GameScreen.subState < 5) {
            if (GameScreen.itemData[GameScreen.itemIndex][2] > 0L) {
                GameScreen.selectionText = GameScreen.bagItemNames[GameScreen.itemIndex];
                quantity = GameScreen.itemData[GameScreen.itemIndex][2];
                displayValue = GameScreen.itemData[GameScreen.itemIndex][3];
            } else {
                GameScreen.selectionText = "\u76ee\u6807\u683c\u6ca1\u6709\u7269\u54c1";
            }
        } else if (GameScreen.subState == 1) {
            GameScreen.selectionText = "\u6ca1\u6709\u9009\u5b9a\u7269\u54c1";
        }
        GameUiPainter.drawWrappedText(graphics, GameScreen.selectionText, descX + 5, descY + 5, descWidth - 10, descHeight,
                GameScreen.textColor);
        if (quantity > 0L) {
            GameUiPainter.drawTimeValue(graphics, (descX + descWidth) - 3, (descY + descHeight) - Game.fontHeight, displayValue);
        }
        if (GameScreen.subState > 1) {
            deleteAll = true;
        }
        GameScreen.getInstance().drawBagStrip(graphics, topMargin + ((height - top - bottomMargin) * 2) / 5 - 2);
        drawPopup();
        // The left label shows with a popup open, or off the tab bar (subState not 1) when the
        // current slot holds items.
        GameUiPainter.drawSoftKeys(graphics, popupOpen || (GameScreen.subState != 1 && hasMoreThan(0))
                ? getButtonLabel(leftKeyLabel) : null, getButtonLabel(rightKeyLabel));
    }

    public int getFirstVisibleRow() {
        return equipmentType;
    }

    // Number of filled cells in the given row; the last row may be partly filled.
    private int countItemsOnPage(int row, int totalRows, int columns) {
        // Example: gridSize 25 with 10 columns gives totalRows 2; rows 0 and 1 report 10, row 2
        // reports 5 and row 3 reports 0.
        if (row > totalRows) {
            return 0;
        }
        return row != totalRows || GameScreen.gridSize % columns <= 0 ? columns : GameScreen.gridSize % columns;
    }

    private void drawTitledPanel(String title) {
        drawTitleBar(screenWidth, 0, title);
        GameUiPainter.drawButton(graphics, 0, topMargin - 1, screenWidth, ((screenHeight - topMargin) - bottomMargin) + 2, null, false);
    }

    private void drawUpgradeScreen() {
        drawTitledPanel("\u88c5\u5907\u5347\u7ea7");
        // Eight equal gaps share the height left after five font lines, 2 pixels and 24 more.
        int height = (((screenHeight - topMargin) - bottomMargin) - 2 - Game.fontHeight * 5 - 24) / 8;
        int x = (screenWidth - infoWidth) >> 1;
        int y = topMargin + 1 + height;
        int half = Game.fontHeight >> 1;
        // The first line is the upgrade result from packet 784: entryTexts[0][0] in the quality
        // colour of indexGrid[0][0], with entryIds[0] as its icon.
        setQualityColor(indexGrid[0][0]);
        graphics.drawString(entryTexts[0][0], x + 13, y, 0);
        drawIconButton(x + 6, y + half, entryIds[0], true, true);
        y += Game.fontHeight + height;
        graphics.drawString("\u6240\u9700\u6750\u6599", x, y, 0);
        y += Game.fontHeight + height;
        // The first material row is the item itself, itemIcon and inputText, with a fixed count.
        drawIconButton(x + 6, y + half, itemIcon, false, true);
        graphics.drawString(inputText, x + 13, y, 0);
        drawIconButton((screenWidth - x) - 6, y + half, 6011L, false, true);
        // The count is right-aligned against the right icon.
        graphics.drawString("1/01", (screenWidth - x) - 12, y, Graphics.TOP | Graphics.RIGHT);
        y += Game.fontHeight + height;
        drawIconButton(x + 6, y + half, entryIds[1], false, true);
        graphics.drawString(entryTexts[0][1], x + 13, y, 0);
        // The second row compares indexGrid[0][1] with indexGrid[0][2], the same pair canUpgrade
        // checks.
        drawIconButton((screenWidth - x) - 6, y + half, indexGrid[0][1] > indexGrid[0][2] ? 6016L : 6011L, false, true);
        graphics.drawString(padTwoDigits(indexGrid[0][1]) + "/" + padTwoDigits(indexGrid[0][2]),
                (screenWidth - x) - 12, y, Graphics.TOP | Graphics.RIGHT);
        drawCostAndMoney(x, y + Game.fontHeight + height, height);
    }

    /**
     * 绘制所需金钱与当前持有金钱
     *
     * @param x X 坐标
     * @param y Y 坐标
     * @param gap 行间距
     */
    private void drawCostAndMoney(int x, int y, int gap) {
        // drawMoney takes a right edge, so adding moneyWidth to x makes the amount start at x.
        drawMoney(moneyAmount, x + moneyWidth(moneyAmount), y + 6, 8);
        // The icon depends only on whether price does not exceed getGoldValue(); each material row
        // uses the same test.
        drawIconButton(screenWidth - x - 6, y + 6, moneyAmount <= getGoldValue() ? 6011L : 6016L, false, true);
        int textY = y + (12 + gap);
        graphics.drawString("\u5f53\u524d\u6301\u6709\u91d1\u94b1", x, textY, 0);
        drawMoney(getGoldValue(), x + moneyWidth(getGoldValue()), textY + 6 + Game.fontHeight + gap, 8);
        drawPopup();
    }

    /**
     * 绘制装备打造面板（所需材料）
     */
    public void drawMaterialsPanel() {
        drawTitledPanel("\u88c5\u5907\u6253\u9020");
        // The free height is split into 6 + materialCount equal gaps. Example: height 320, bars 18
        // and 20, font 12 and two materials give (320 - 38 - 2 - 60 - 24) / 8 = 24.
        int gap = (screenHeight - titleBarHeight - bottomBarHeight - 2 - Game.fontHeight * (3 + materialCount) - 24)
                / (6 + materialCount);
        int x = screenWidth - forgePanelWidth >> 1;
        int y = gap + titleBarHeight + 1;
        int halfFont = Game.fontHeight >> 1;
        // itemIndex is the recipe picked in onRecipeKey, so the name and quality come from the
        // recipe list.
        setQualityColor(indexGrid[0][itemIndex]);
        graphics.drawString(entryTexts[0][itemIndex], x + 13, y, 0);
        drawIconButton(x + 6, y + halfFont, itemIcon, true, true);
        int labelY = y + (Game.fontHeight + gap);
        graphics.drawString("\u6240\u9700\u6750\u6599", x, labelY, 0);
        int rowY = labelY + (Game.fontHeight + gap);
        for (int material = 0; material < materialCount; material++) {
            drawIconButton(x + 6, rowY + halfFont, materialIcons[material], false, true);
            graphics.drawString(materialNames[0][material], x + 13, rowY, 0);
            // The icon compares row 0 with row 1 of materialCounts for this material; the two
            // counts are drawn padded and joined by "/", right-aligned 12 px in from the icon
            // column.
            drawIconButton(screenWidth - x - 6, rowY + halfFont,
                    materialCounts[0][material] <= materialCounts[1][material] ? 6011L : 6016L, false, true);
            graphics.drawString(new StringBuffer().append(padTwoDigits(materialCounts[0][material])).append("/")
                    .append(padTwoDigits(materialCounts[1][material])).toString(), screenWidth - x - 12, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY += Game.fontHeight + gap;
        }
        drawCostAndMoney(x, rowY, gap);
    }

    /**
     * 格式化数字为两位数
     *
     * @param n 数字
     * @return 两位数字符串
     */
    private String padTwoDigits(int n) {
        // Example: 7 gives 07 and 12 stays 12.
        return new StringBuffer().append(n < 10 ? "0" : "").append(n).toString();
    }

    /**
     * 计算金额渲染宽度
     *
     * @param amount 金额
     * @return 像素宽度
     */
    public int moneyWidth(long amount) {
        // The amount is split base 100 into the low two digits, the middle two digits and the
        // rest. Example: 123456 gives 56, 34 and 12, so the width is 66 + 14 = 80; 1234 gives 46 +
        // 7 = 53; 5 gives 19.
        byte low = (byte) (amount % 100L);
        long rest = amount / 100L;
        byte middle = (byte) (rest % 100L);
        long high = rest / 100L;
        if (high == 0L) {
            if (middle == 0) {
                return 19 + (low >= 10 ? 7 : 0);
            }
            return 46 + (middle >= 10 ? 7 : 0);
        }
        return 66 + 7 * String.valueOf(high).length();
    }

    /**
     * 绘制金额（数字加单位图标，右对齐）
     *
     * @param amount 金额
     * @param x X 坐标（右边界）
     * @param y Y 坐标
     * @param digitRow 数字图片中的行偏移
     */
    public void drawMoney(long amount, int x, int y, int digitRow) {
        Image image = digitImage();
        byte low = (byte) (amount % 100L);
        long rest = amount / 100L;
        byte middle = (byte) (rest % 100L);
        long high = rest / 100L;
        // Drawn leftward from the right edge x: a unit icon, the low digits, then the middle part
        // and its icon, then the high part through drawDigits.
        drawIconButton(x - 6, y, 6008L, false, false);
        // The source x is digit * 6 in the digit strip and digitRow picks the strip row.
        graphics.drawRegion(image, low % 10 * 6, digitRow, 6, 8, 0, x - 13 - 6, y, Graphics.VCENTER | Graphics.LEFT);
        if (low >= 10) {
            graphics.drawRegion(image, low / 10 * 6, digitRow, 6, 8, 0, x - 14 - 12, y, Graphics.VCENTER | Graphics.LEFT);
        }
        // Zero middle and high parts end the drawing early, so 5 draws one icon and one digit.
        if (middle == 0 && high == 0L) {
            return;
        }
        drawIconButton(x - 21 - 12, y, 6007L, false, false);
        graphics.drawRegion(image, middle % 10 * 6, digitRow, 6, 8, 0, x - 28 - 18, y, Graphics.VCENTER | Graphics.LEFT);
        if (middle >= 10) {
            graphics.drawRegion(image, middle / 10 * 6, digitRow, 6, 8, 0, x - 29 - 24, y, Graphics.VCENTER | Graphics.LEFT);
        }
        if (high == 0L) {
            return;
        }
        drawIconButton(x - 36 - 24, y, 6006L, false, false);
        x -= 73;
        drawDigits(x, y, image, high);
    }

    /**
     * 从右向左绘制数字的每一位
     *
     * @param x X 坐标（最低位）
     * @param y Y 坐标
     * @param image 数字图片
     * @param n 数值
     */
    public void drawDigits(int x, int y, Image image, long n) {
        // The do-while draws at least one digit, so 0 shows as a single 0. Each digit is 6 pixels
        // wide at a 7-pixel step, and this helper always reads strip row 8.
        do {
            graphics.drawRegion(image, (byte) (n % 10L) * 6, 8, 6, 8, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
            n /= 10L;
            x -= 7;
        } while (n > 0L);
    }

    /**
     * 获取数字图片
     *
     * @return 数字 Image
     */
    public Image digitImage() {
        return GameUiPainter.digitsImage;
    }

    /**
     * 绘制孔位面板
     */
    public void drawSlotPanel() {
        int y = 0;
        GameUiPainter.drawCard(graphics, 0, y, screenWidth, 26, false);
        drawIconButton(screenWidth >> 1, 13, itemIcon, false, true);
        graphics.drawRect((screenWidth >> 1) - 8, 5, 15, 15);
        y += 25;
        drawFramedBox(0, y, screenWidth, 35 + Game.fontHeight, 0, GameScreen.textColor);
        y += 3;
        setQualityColor(attachmentFlag);
        graphics.drawString(inputText, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        int slotY = y + (2 + Game.fontHeight);
        // 此面板中 maxItemCount 为孔位数，currentPage 为已填孔位数
        int slotX = screenWidth - maxItemCount * 18 - 4 >> 1;
        // Sockets sit 18 pixels apart and are centred. Example: 3 sockets on a 240-pixel screen
        // start at (240 - 54 - 4) / 2 = 91.
        for (int slot = 0; slot < maxItemCount; slot++) {
            GameUiPainter.drawRegionIcon(graphics, 8, slotX + slot * 18 + 1, slotY + 1);
            graphics.setColor(GameScreen.borderColor);
            graphics.drawRect(slotX + slot * 18, slotY, 13, 13);
            // Slots below currentPage are filled; the slot at currentPage shows its item only
            // while socketUpdated is set.
            if (slot < currentPage || slot == currentPage && socketUpdated) {
                graphics.drawImage(GameScreen.getItemIcon(entryIds[slot]), slotX + slot * 18 + 7, slotY + 7, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The white selection frame is drawn on every third frame, so it blinks.
        if (GameScreen.frameTick % 3 == 0) {
            graphics.setColor(16777215);
            graphics.drawRect(slotX + selectedIndex * 18, slotY, 13, 13);
        }
        slotY += 16;
        if (socketUpdated) {
            drawMoney(moneyAmount, screenWidth + moneyWidth(moneyAmount) >> 1, slotY + 5, 0);
        }
        slotY += 13;
        int infoHeight = screenHeight - slotY - bottomBarHeight + 1;
        GameUiPainter.drawButton(graphics, 0, slotY, screenWidth, infoHeight, null, false);
        int lines = infoHeight / GameState.rowHeight;
        // The detail text shows for a filled socket or a pending gem; updateSelectedInfo loads it
        // into slot 0 of GameUiPainter first.
        if (socketUpdated || selectedIndex < currentPage) {
            GameScreen.detailTextPanel.setHeight(infoHeight);
            GameScreen.detailTextPanel.setWidth(screenWidth);
            GameScreen.detailTextPanel.setVisibleRows(lines);
            GameScreen.detailTextPanel.paintTextSlot(graphics, 0, 0, slotY);
        }
    }

    /**
     * 按品质设置文字颜色
     *
     * @param quality 品质
     */
    private void setQualityColor(int quality) {
        // Qualities 1 to 4 get their own colours; any other value falls back to
        // GameScreen.textColor.
        switch (quality) {
            case 1:
                graphics.setColor(16777215);
                break;
            case 2:
                graphics.setColor(65535);
                break;
            case 3:
                graphics.setColor(16776960);
                break;
            case 4:
                graphics.setColor(16737535);
                break;
            default:
                graphics.setColor(GameScreen.textColor);
                break;
        }
    }

    /**
     * 绘制附件栏
     */
    public void drawAttachmentPanel() {
        drawTitleBar(screenWidth, 0, "\u9644\u4ef6\u680f");
        // The item box takes two fifths of the height between the bars, and the bag strip is drawn
        // below it.
        int itemBoxHeight = (screenHeight - titleBarHeight - bottomBarHeight) * 2 / 5;
        drawFramedBox(0, titleBarHeight - 1, screenWidth, itemBoxHeight, 0, 2562304);
        int rowY = (itemBoxHeight - 6 - (Game.fontHeight << 1)) / 3 + 2 + titleBarHeight;
        if (attachmentCount > 0) {
            graphics.setColor(GameScreen.highlightColor);
            graphics.drawString(inputText, screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER);
            // The icon, count and frame sit just left of the centred name; all three offsets come
            // from the name's width.
            drawIconButton((screenWidth - Game.smallFont.stringWidth(inputText) >> 1) - 7, rowY + (Game.fontHeight >> 1), itemIcon,
                    false, false);
            GameUiPainter.drawSmallNumber(graphics, (screenWidth - Game.smallFont.stringWidth(inputText) >> 1) - 12,
                    rowY + (Game.fontHeight >> 1) - 5, attachmentCount, 1, 0);
            graphics.setColor(GameScreen.subState == 0 && GameScreen.frameTick % 3 == 0
                    ? GameScreen.highlightColor : GameScreen.borderColor);
            int frameX = (screenWidth - Game.smallFont.stringWidth(inputText) >> 1) - 14;
            int frameY = rowY - 7 + (Game.fontHeight >> 1);
            graphics.drawRect(frameX, frameY, 13, 13);
        }
        // This line and the left soft key share the condition subState above 1 with
        // getSelectedValue(2) positive.
        if (GameScreen.subState > 1 && GameScreen.getInstance().getSelectedValue(2) > 0L) {
            graphics.setColor(GameScreen.borderColor);
            graphics.drawString(GameScreen.getInstance().getSelectedItemName(), screenWidth >> 1,
                    rowY + Game.fontHeight + (itemBoxHeight - 6 - (Game.fontHeight << 1)) / 3, Graphics.TOP | Graphics.HCENTER);
        }
        GameScreen.getInstance().drawBagStrip(graphics, titleBarHeight + itemBoxHeight - 2);
        drawPopup();
        // The left label is dropped only when popupOpen is false, focus is off area 0 and the
        // selected name is not shown.
        GameUiPainter.drawSoftKeys(graphics,
                !popupOpen && GameScreen.subState != 0
                        && (GameScreen.subState <= 1 || GameScreen.getInstance().getSelectedValue(2) <= 0L)
                        ? null : getButtonLabel(leftKeyLabel),
                getButtonLabel(rightKeyLabel));
    }

    /**
     * 文本过长时截断并加省略号
     *
     * @param text 文本
     * @return 适合宽度的文本
     */
    private String truncateToFit(String text) {
        String result = text;
        // The limit is the value-cell width of drawFieldRow with a two-character label, less 8.
        // Characters are then cut from the end until the rest plus the ellipsis fits.
        int maxWidth = screenWidth - labelWidth(2) + 1 - 8;
        if (Game.smallFont.stringWidth(result) > maxWidth) {
            String ellipsis = "\u2026";
            int ellipsisWidth = Game.smallFont.stringWidth(ellipsis);
            do {
                result = result.substring(0, result.length() - 1);
            } while (Game.smallFont.stringWidth(result) > maxWidth - ellipsisWidth);
            result = new StringBuffer().append(result).append(ellipsis).toString();
        }
        return result;
    }

    /**
     * 绘制读信面板
     */
    public void drawMailView() {
        int y = 0;
        // The mail type label heads the screen, and the body's page indicator shares that row.
        GameUiPainter.drawButton(graphics, 0, y, screenWidth, rowHeight + 1, mailTypeName(), false);
        drawPageIndicator(y, bodyPage, bodyPageCount);
        int senderY = y + rowHeight;
        drawLabelRow("\u53d1\u4ef6\u4eba", senderY, entryTexts[0][itemIndex]);
        int subjectY = senderY + rowHeight;
        drawLabelRow("\u6807\u9898", subjectY, entryTexts[1][itemIndex]);
        int bodyY = subjectY + rowHeight;
        drawMailBody(bodyY, infoLabels[0]);
        // The body box and the attachment row share a one-pixel border, as rows do throughout
        // these panels.
        int attachY = bodyY + (bodyHeight - 1);
        drawRowBackgrounds(0, attachY, 2, screenWidth, -1);
        graphics.setColor(GameScreen.textColor);
        graphics.drawString("\u9644\u4ef6", 4, attachY + 4, 0);
        int halfRow = rowHeight + 1 >> 1;
        if (attachmentCount > 0) {
            graphics.drawString(infoLabels[1], screenWidth - 4 - 12, attachY + 4, Graphics.TOP | Graphics.RIGHT);
            drawIconButton(screenWidth - 4 - 6, attachY + halfRow, itemIcon, false, true);
            // The count moves left by one or two 3-pixel steps for a one- or two-digit count.
            GameUiPainter.drawSmallNumber(graphics, screenWidth - 4 - 2 - 3 * (attachmentCount < 10 ? 1 : 2),
                    attachY + halfRow, attachmentCount, 1, 0);
        }
        int moneyY = attachY + rowHeight;
        drawMoney(moneyAmount, screenWidth - 4, moneyY + halfRow, 8);
        drawPopup();
    }

    /**
     * 绘制邮件正文区域（当前页）
     *
     * @param y Y 坐标
     * @param text 正文
     */
    private void drawMailBody(int y, String text) {
        drawFramedBox(0, y, screenWidth, bodyHeight, 0, 2562304);
        if (text.length() > 0) {
            // Page p covers characters (p - 1) * mailBodyPageChars to p * mailBodyPageChars, drawn
            // in a centred block of charsPerLine cells.
            drawCharsWrapped(text, (bodyPage - 1) * mailBodyPageChars, bodyPage * mailBodyPageChars,
                    screenWidth - charsPerLine * Game.cjkCharWidth >> 1, y + 2, charsPerLine, GameScreen.textColor);
        }
    }

    /**
     * 绘制写信面板
     */
    public void drawMailCompose() {
        int y = 0;
        // The recipient field is enabled only when confirmStep is 0.
        drawFieldRow("\u6536\u4ef6\u4eba", bodyTexts[0], labelWidth(3), y, selectedIndex == 0, confirmStep == 0, 0);
        int subjectY = y + rowHeight;
        // The subject is truncated only for drawing; the full text stays in bodyTexts[1].
        drawFieldRow("\u6807\u9898", truncateToFit(bodyTexts[1]), labelWidth(2), subjectY, selectedIndex == 1, true, 1);
        int promptY = subjectY + rowHeight;
        GameUiPainter.drawButton(graphics, 0, promptY, screenWidth, rowHeight + 1, "\u8f93\u5165\u90ae\u4ef6\u5185\u5bb9",
                selectedIndex == 2);
        drawPageIndicator(promptY, bodyPage, bodyPageCount);
        int bodyY = promptY + rowHeight;
        drawMailBody(bodyY, bodyTexts[2]);
        int attachY = bodyY + (bodyHeight - 1);
        drawFieldRow("\u9644\u4ef6", "", labelWidth(2), attachY, selectedIndex == 3, true, 3);
        int halfRow = rowHeight + 1 >> 1;
        if (attachmentCount > 0) {
            graphics.setColor(GameScreen.textColor);
            graphics.drawString(inputText, screenWidth - 0 - 4 - 12, attachY + 4, Graphics.TOP | Graphics.RIGHT);
            drawIconButton(screenWidth - 0 - 4 - 6, attachY + halfRow, itemIcon, false, true);
            GameUiPainter.drawSmallNumber(graphics, screenWidth - 0 - 4 - 2 - 3 * (attachmentCount < 10 ? 1 : 2),
                    attachY + halfRow, attachmentCount, 1, 0);
        }
        int tradeY = attachY + rowHeight;
        // The trade row is enabled when mailType is 2 or an attachment is present.
        drawFieldRow("", "", labelWidth(5), tradeY, selectedIndex == 4, mailType == 2 || attachmentCount > 0, 4);
        graphics.drawString("\u4ea4\u6613\u90ae\u4ef6", 4, tradeY + 4, 0);
        int centerY = tradeY + (rowHeight + 1 >> 1);
        // The icon picks 6011 for mailType 3 and 6016 otherwise; row 4 of handleMailKey asks for a
        // price only in mailType 3.
        drawIconButton(4 + (9 * Game.cjkCharWidth >> 1), centerY, mailType != 3 ? 6016L : 6011L, false, true);
        int moneyX = screenWidth - 0 - 4 - 6;
        drawIconButton(moneyX, centerY, 6008L, false, false);
        drawDigits(moneyX - 7 - 6, centerY, digitImage(), moneyAmount);
    }

    /**
     * 计算标签宽度
     *
     * @param chars 字符数
     * @return 像素宽度
     */
    public int labelWidth(int chars) {
        // 8 pixels of padding plus one character cell per label character. Example: two characters
        // at 12 pixels give 32.
        return 8 + chars * Game.cjkCharWidth;
    }

    /**
     * 绘制一行“标签 + 内容”输入框
     */
    public void drawFieldRow(String label, String value, int labelSpan, int y, boolean focused, boolean enabled,
            int fieldIndex) {
        // The value cell starts one pixel inside the label cell, so they share a border. Only the
        // value cell shows focus.
        GameUiPainter.drawButton(graphics, 0, y, labelSpan, rowHeight + 1, label, false);
        GameUiPainter.drawButton(graphics, 0 + labelSpan - 1, y, screenWidth - labelSpan + 1, rowHeight + 1, value, focused);
    }

    /**
     * 获取邮件类型名称
     */
    private String mailTypeName() {
        // indexGrid[0] of the current mail is the type byte from packet 257. Values 1 to 3 have
        // titles; any other value gives an empty title.
        switch (indexGrid[0][itemIndex]) {
            case 1:
                return "\u666e\u901a\u90ae\u4ef6";
            case 2:
                return "\u9644\u4ef6\u90ae\u4ef6";
            case 3:
                return "\u4ea4\u6613\u90ae\u4ef6";
            default:
                return "";
        }
    }

    /**
     * 绘制收件箱
     */
    public void drawInbox() {
        drawListFrame(itemCount, "\u6536\u4ef6\u7bb1");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            for (int index = firstVisibleIndex(); index < end; index++) {
                // The first icon follows whether indexGrid[1] is 0; a second icon appears only
                // for types above 1 and depends on whether the type is 2.
                drawIconButton(10, y + (Game.fontHeight >> 1), indexGrid[1][index] == 0 ? 6019L : 6018L, false, true);
                if (indexGrid[0][index] > 1) {
                    drawIconButton(24, y + (Game.fontHeight >> 1), indexGrid[0][index] == 2 ? 6020L : 6006L, false, true);
                }
                // Only the subject, entryTexts row 1, is drawn, right-aligned, leaving the left
                // for the icons.
                graphics.drawString(entryTexts[1][index], screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
                y += rowHeight;
            }
        }
        drawPopup();
    }

    /**
     * 绘制打造图列表
     */
    public void drawRecipePanel() {
        drawListFrame(itemCount, "\u6253\u9020\u56fe\u5217\u8868");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            for (int index = firstVisibleIndex(); index < end; index++) {
                // indexGrid[0] holds each recipe's quality byte.
                setQualityColor(indexGrid[0][index]);
                graphics.drawString(entryTexts[0][index], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                drawIconButton((screenWidth - Game.smallFont.stringWidth(entryTexts[0][index]) >> 1) - 8,
                        y + (Game.fontHeight >> 1), recipeIcons[index], true, true);
                y += rowHeight;
            }
        }
    }

    /**
     * 绘制公会列表
     */
    public void drawGuildPanel() {
        drawListFrame(itemCount, "\u516c\u4f1a\u5217\u8868");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            graphics.setColor(GameScreen.highlightColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                graphics.drawString(entryTexts[0][index], 4, y, 0);
                // The count is indexGrid[0], read as a short in packet 384, drawn with a fixed
                // suffix.
                graphics.drawString(new StringBuffer().append(indexGrid[0][index]).append("\u4eba").toString(),
                        screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
                y += rowHeight;
            }
        }
    }

    /**
     * 获取列表显示的起始项索引
     */
    private int firstVisibleIndex() {
        // Example: page 2 with visibleRows 14 starts at entry 12.
        return (currentPage - 1) * (visibleRows - 2);
    }

    /**
     * 获取列表显示的结束项索引
     */
    private int lastVisibleIndex() {
        // Short lists show every entry; paged ones stop at the end of the page or of the list.
        // Example: 25 entries on page 3 at 12 per page end at 25.
        return itemCount > visibleRows ? Math.min(currentPage * (visibleRows - 2), itemCount) : itemCount;
    }

    /**
     * 获取列表起始 Y 坐标
     */
    private int firstRowY() {
        // In a paged list the first entry is drawn one row down, under the up-arrow row, and text
        // sits 4 pixels below the row top.
        return 4 + (itemCount > visibleRows ? pagedListTop + rowHeight : titleBarHeight - 1);
    }

    /**
     * 绘制列表框架（标题、翻页箭头与选中行）
     *
     * @param total 总项数
     * @param title 标题
     */
    public void drawListFrame(int total, String title) {
        GameScreen.getInstance().drawTitle(graphics, title);
        GameUiPainter.drawPanel(graphics, 0, titleBarHeight - 1, screenWidth, listHeight);
        if (total <= 0) {
            return;
        }
        int arrow = 12;
        int y = total > visibleRows ? pagedListTop : titleBarHeight - 1;
        int rows = Math.min(visibleRows, total);
        for (int row = 0; row < rows; row++) {
            // In a paged list row 0 holds the up arrow and page number and the last row the down
            // arrow. Each arrow is filled only when a page exists in that direction.
            if (row == 0 && total > visibleRows) {
                int centerX = screenWidth >> 1;
                int tipY = y + 8;
                graphics.setColor(GameScreen.textColor);
                graphics.drawLine(centerX, tipY, centerX - arrow, tipY + arrow);
                graphics.drawLine(centerX, tipY, centerX + arrow, tipY + arrow);
                tipY += 3;
                arrow -= 2;
                if (currentPage > 1) {
                    graphics.fillTriangle(centerX, tipY, centerX - arrow, tipY + arrow, centerX + arrow, tipY + arrow);
                }
                GameUiPainter.drawNumberWithArrows(graphics, 0, y + 2, currentPage, maxItemCount);
            } else if (row == visibleRows - 1 && total > visibleRows) {
                int centerX = screenWidth >> 1;
                int tipY = y + rowHeight - 6;
                graphics.setColor(GameScreen.textColor);
                graphics.drawLine(centerX, tipY, centerX - arrow, tipY - arrow);
                graphics.drawLine(centerX, tipY, centerX + arrow, tipY - arrow);
                tipY -= 3;
                arrow -= 2;
                if (currentPage < maxItemCount) {
                    graphics.fillTriangle(centerX, tipY, centerX - arrow, tipY - arrow, centerX + arrow, tipY - arrow);
                }
            } else {
                int index;
                if (total <= visibleRows) {
                    index = row;
                } else {
                    // Middle rows map to entries, offset by the arrow row. Example: page 2 at 12
                    // per page maps row 1 to entry 12.
                    index = (currentPage - 1) * (visibleRows - 2) + row - 1;
                }
                if (index < total) {
                    GameUiPainter.drawButton(graphics, 0, y, screenWidth, rowHeight + 1, null, selectedIndex == index);
                }
            }
            y += rowHeight;
        }
    }

    /**
     * 绘制翻页指示（左右箭头与页码）
     *
     * @param y Y 坐标
     * @param page 当前页
     * @param pageTotal 总页数
     */
    public void drawPageIndicator(int y, int page, int pageTotal) {
        // The page number is centred in a box the width of 99 between two arrows, and the total is
        // right-aligned at the edge.
        if (bodyPageCount > 1) {
            graphics.setColor(GameScreen.textColor);
            int digitsWidth = Game.smallFont.stringWidth("99");
            int totalX = screenWidth - 6;
            graphics.drawString(String.valueOf(pageTotal), totalX, y + 4, Graphics.TOP | Graphics.RIGHT);
            int rightArrowX = totalX - digitsWidth;
            int centerY = y + (rowHeight + 1 >> 1);
            graphics.fillTriangle(rightArrowX, centerY, rightArrowX - 4, centerY - 4, rightArrowX - 4, centerY + 4);
            int pageX = rightArrowX - (digitsWidth + 4);
            String pageText = String.valueOf(page);
            graphics.drawString(pageText, pageX + (digitsWidth - Game.smallFont.stringWidth(pageText)) / 2, y + 4, 0);
            pageX -= 4;
            graphics.fillTriangle(pageX, centerY, pageX + 4, centerY - 4, pageX + 4, centerY + 4);
        }
    }

    /**
     * 绘制本地图玩家列表
     */
    public void drawLocalPlayerPanel() {
        drawListFrame(itemCount, "\u672c\u5730\u56fe\u73a9\u5bb6\u5217\u8868");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            graphics.setColor(GameScreen.highlightColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                // indexGrid[0] maps the display position to a record index, so name and level
                // are read through it and display order can differ from storage order.
                int player = indexGrid[0][index];
                graphics.drawString(entryTexts[0][player], 4, y, 0);
                graphics.drawString(new StringBuffer().append("LV").append(indexGrid[1][player]).toString(),
                        screenWidth - 4 - levelColumnWidth, y, 0);
                y += rowHeight;
            }
        }
        drawPopup();
    }

    /**
     * 绘制好友列表（无在线状态）
     */
    public void drawSimpleFriendList() {
        drawListFrame(itemCount, "\u597d\u53cb\u5217\u8868");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            graphics.setColor(GameScreen.highlightColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                // Names and levels are read through indexGrid[0], so rows follow the reordered
                // sequence.
                drawFriendEntry(indexGrid[0][index], 4, y);
                y += rowHeight;
            }
        }
    }

    /**
     * 绘制好友列表 / 黑名单 / 仇人列表（含在线状态）
     */
    public void drawFriendPanel() {
        drawListFrame(itemCount, friendPanelTitle());
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            graphics.setColor(GameScreen.highlightColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                // The same indirection as the local player list; indexGrid[3] of the record
                // picks the status icon.
                int friend = indexGrid[0][index];
                drawFriendEntry(friend, 4, y);
                // The status icon is centred on the screen; 6021 is used when indexGrid[3] of the
                // entry is 1.
                drawIconButton(screenWidth + 0 * Game.cjkCharWidth >> 1, y + (Game.fontHeight >> 1),
                        indexGrid[3][friend] == 1 ? 6021L : 6022L, false, false);
                y += rowHeight;
            }
        }
        drawPopup();
    }

    /**
     * 按面板模式获取列表标题
     */
    private String friendPanelTitle() {
        switch (menuState) {
            case 9:
                return "\u597d\u53cb\u5217\u8868";
            case 10:
                return "\u9ed1\u540d\u5355";
            case 11:
                return "\u4ec7\u4eba\u5217\u8868";
            default:
                return "";
        }
    }

    /**
     * 绘制一条好友记录
     *
     * @param friend 记录索引
     * @param x 左边距
     * @param y Y 坐标
     */
    private void drawFriendEntry(int friend, int x, int y) {
        graphics.drawString(entryTexts[0][friend], x, y, 0);
        // indexGrid[2] of the record indexes RoleSelectPacketHandler.genders and must stay within
        // that array.
        graphics.drawString(new StringBuffer().append(entryTexts[1][friend])
                .append(RoleSelectPacketHandler.genders[indexGrid[2][friend]]).append(entryTexts[2][friend]).toString(),
                screenWidth - x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * 绘制系统提示框，部分模式下附带金额
     */
    public void drawSystemAlert(String[] texts) {
        GameUiPainter.drawChoiceDialog(graphics, Graphics.TOP | Graphics.HCENTER, "\u7cfb\u7edf\u63d0\u793a", texts, getButtonLabel(1), getButtonLabel(2));
        // For these confirmations the cost is drawn on the last text line, which each of their
        // option lists leaves empty.
        if (menuState == 32 || menuState == 46 || menuState == 65 || menuState == 52 || menuState == 54) {
            // The text block is centred between the bars. Example: three lines of 12 on a 320
            // screen with bars 18 and 20 give (320 - 36 - 38) / 2 + 18 + 24 = 165.
            int lastLineY = (screenHeight - Game.fontHeight * texts.length - titleBarHeight - bottomBarHeight >> 1)
                    + titleBarHeight + (texts.length - 1) * Game.fontHeight;
            drawMoney(moneyAmount, screenWidth + moneyWidth(moneyAmount) >> 1, lastLineY + (Game.fontHeight >> 1), 8);
        }
    }

    public void drawPlayerInfo() {
        drawTitleBar(screenWidth, 0, this.playerInfo[0]);
        GameScreen.getInstance().drawEquipmentAndBag(this.graphics);
        // The info area takes three eighths of the height between the bars, but never less than
        // four font lines plus padding.
        int infoHeight = Math.max(GameScreen.padding + Game.fontHeight * 4, (this.screenHeight - this.topMargin - this.bottomMargin) * 3 / 8);
        int boxY = this.topMargin + infoHeight - 2;
        // A 320x224 screen uses a third of the height instead.
        if (this.screenWidth == 320 && this.screenHeight == 224) {
            boxY = (this.screenHeight - this.topMargin - this.bottomMargin) / 3 + this.topMargin - 2;
        }
        final int panelHeight = this.screenHeight - boxY - this.bottomMargin + 1;
        GameUiPainter.drawButton(this.graphics, 0, boxY, this.screenWidth, panelHeight, null, false);
        // Five rows share the box, each at most one font height plus 2 apart.
        final int rowPitch = Math.min((panelHeight - 6) / 5, Game.fontHeight + 2);
        final int textY = boxY + 3;
        this.graphics.setColor(GameScreen.highlightColor);
        this.graphics.drawString(this.playerInfo[1], 4, textY, 0);
        this.graphics.drawString(this.playerInfo[2], this.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        // amount must be a valid index into RoleSelectPacketHandler.genders.
        this.graphics.drawString(new StringBuffer().append(RoleSelectPacketHandler.genders[this.amount]).append(this.playerInfo[3]).toString(), this.screenWidth - 4, textY, Graphics.TOP | Graphics.RIGHT);
        this.graphics.drawString("\u79f0\u53f7", 4, textY + rowPitch, 0);
        this.graphics.drawString(this.playerInfo[6], 4 + 3 * Game.cjkCharWidth, textY + rowPitch, 0);
        this.graphics.drawString("\u516c\u4f1a", 4, textY + rowPitch * 2, 0);
        this.graphics.drawString(this.playerInfo[4], 4 + 3 * Game.cjkCharWidth, textY + rowPitch * 2, 0);
        this.graphics.drawString("\u5173\u7cfb", 4, textY + rowPitch * 3, 0);
        this.graphics.drawString(this.getRelationLabel(), 4 + 3 * Game.cjkCharWidth, textY + rowPitch * 3, 0);
        this.graphics.drawString("\u4f4d\u7f6e", 4, textY + rowPitch * 4, 0);
        this.graphics.drawString(this.playerInfo[5], 4 + 3 * Game.cjkCharWidth, textY + rowPitch * 4, 0);
    }

    public int findRankIndex() {
        // Returns the first index whose joined race and profession matches; no match also gives 0.
        final String raceProfession = new StringBuffer().append(this.playerInfo[2]).append(this.playerInfo[3]).toString();
        for (int i = 0; i < RoleSelectPacketHandler.professions.length; ++i) {
            if (raceProfession.equals(RoleSelectPacketHandler.raceProfessions[i])) {
                return i;
            }
        }
        return 0;
    }

    public int getRankIndex() {
        // amount as readPlayerInfo stored it.
        return this.amount;
    }

    private String getRelationLabel() {
        switch (this.relationType) {
            case 0: {
                return "\u597d\u53cb";
            }
            case 1: {
                return "\u9ed1\u540d\u5355";
            }
            case 2: {
                return "\u666e\u901a";
            }
            case 3: {
                return "\u4ec7\u4eba";
            }
            case 4: {
                return "\u81ea\u5df1";
            }
            default: {
                return "";
            }
        }
    }

    public void drawMemberList() {
        this.drawListFrame(this.itemCount, "\u516c\u4f1a\u6210\u5458\u5217\u8868");
        if (this.itemCount > 0) {
            int y = this.firstRowY();
            final int end = this.lastVisibleIndex();
            this.graphics.setColor(GameScreen.highlightColor);
            for (int i = this.firstVisibleIndex(); i < end; ++i) {
                // Every column is read through indexGrid[0], so rows follow the rank ordering made
                // in packet 400.
                final int member = this.indexGrid[0][i];
                this.graphics.drawString(this.entryTexts[1][member], 4, y, 0);
                this.graphics.drawString(this.entryTexts[0][member], 4 + Game.cjkCharWidth * 4, y, 0);
                this.graphics.drawString(new StringBuffer().append("LV").append(this.indexGrid[2][member]).toString(), this.screenWidth - 4 - this.levelTextWidth, y, 0);
                this.drawIconButton(this.screenWidth - 4 - this.levelTextWidth - 6, y + (Game.fontHeight >> 1), (this.indexGrid[3][member] == 1) ? 6021L : 6022L, false, false);
                y += this.rowHeight;
            }
        }
        this.drawPopup();
    }

    public void drawApplicantList() {
        this.drawListFrame(this.itemCount, "\u7533\u8bf7\u5165\u4f1a\u5217\u8868");
        if (this.itemCount > 0) {
            int y = this.firstRowY();
            final int end = this.lastVisibleIndex();
            this.graphics.setColor(GameScreen.highlightColor);
            // Applicant rows index entryTexts and indexGrid directly, with no remapping.
            for (int index = this.firstVisibleIndex(); index < end; ++index) {
                this.graphics.drawString(this.entryTexts[0][index], 4, y, 0);
                this.graphics.drawString(new StringBuffer().append("LV").append(this.indexGrid[0][index]).toString(), this.screenWidth - 4 - this.levelTextWidth, y, 0);
                y += this.rowHeight;
            }
        }
        this.drawPopup();
    }

    public void drawOfficerList() {
        // The title names the member chosen on the member list. Six rows are passed so that the
        // plain-member row below the five posts can be selected.
        this.drawListFrame(6, new StringBuffer().append("\u4efb\u547d").append(this.entryTexts[0][this.indexGrid[0][this.itemIndex]]).append("\u4e3a").toString());
        int y = 4 + this.topMargin - 1;
        final String[] posts = new String[] { "\u526f\u4f1a\u957f", "\u5de6\u62a4\u6cd5", "\u53f3\u62a4\u6cd5", "\u9752\u9f99\u5802\u4e3b", "\u767d\u864e\u5802\u4e3b" };
        this.graphics.setColor(GameScreen.highlightColor);
        for (int i = 0; i < posts.length; ++i) {
            this.graphics.drawString(posts[i], 4, y, 0);
            this.graphics.drawString(this.actionOptions[i], this.screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
            y += this.rowHeight;
        }
        this.graphics.drawString("\u666e\u901a\u4f1a\u5458", this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawGuildDetails() {
        this.drawTitleBar(this.screenWidth, 0, this.infoLabels[0]);
        int y = this.topMargin - 1;
        for (int i = 0; i < 3; ++i) {
            GameUiPainter.drawButton(this.graphics, 0, y, this.screenWidth, this.rowHeight + 1, null, false);
            y += this.rowHeight;
        }
        // Labels are placed upward from the box: a heading in the row just above it, then two
        // fixed labels in the rows above that, with infoLabels[2] and infoLabels[1] right-aligned.
        this.drawPagedTextBox(y, this.infoLabels[3]);
        this.graphics.setColor(GameScreen.highlightColor);
        int textY = y - (this.rowHeight - 4);
        this.graphics.drawString("\u516c\u4f1a\u7b80\u4ecb", this.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        textY -= this.rowHeight;
        this.graphics.drawString("\u516c\u4f1a\u4eba\u6570", 4, textY, 0);
        this.graphics.drawString(this.infoLabels[2], this.screenWidth - 4, textY, Graphics.TOP | Graphics.RIGHT);
        this.graphics.drawString("\u73b0\u4efb\u4f1a\u957f", 4, textY - this.rowHeight, 0);
        this.graphics.drawString(this.infoLabels[1], this.screenWidth - 4, textY - this.rowHeight, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawPagedTextBox(final int y, final String text) {
        this.drawFramedBox(0, y, this.screenWidth, this.boxHeight, 0, 2562304);
        this.drawPageIndicator(y - this.rowHeight, this.bodyPage, this.bodyPageCount);
        if (text.length() > 0) {
            // bodyPage is a 1-based page number, and page p shows characters (p-1)*introPageChars up
            // to p*introPageChars. The text block is centered, e.g. (176 - 10*12) >> 1 = 28.
            this.drawCharsWrapped(text, (this.bodyPage - 1) * this.introPageChars, this.bodyPage * this.introPageChars, this.screenWidth - this.charsPerRow * Game.cjkCharWidth >> 1, y + 2, this.charsPerRow, GameScreen.textColor);
        }
    }

    public void drawCreateGuild() {
        this.drawTitleBar(this.screenWidth, 0, "\u5efa\u7acb\u516c\u4f1a");
        int y = this.topMargin - 1;
        for (int i = 0; i < 3; ++i) {
            // Row 0 is highlighted for selectedIndex 0 and row 2 for selectedIndex 1, the two
            // prompts handleGuildEdit opens.
            GameUiPainter.drawButton(this.graphics, 0, y, this.screenWidth, this.rowHeight + 1, null, (i == 0 && this.selectedIndex == 0) || (i == 2 && this.selectedIndex == 1));
            y += this.rowHeight;
        }
        this.graphics.setColor(GameScreen.highlightColor);
        // A filled bar behind the typed name in the middle row.
        this.graphics.fillRect(3, y - 2 * this.rowHeight + 3, this.screenWidth - 6, Game.fontHeight + 2);
        this.drawPagedTextBox(y, this.entryTexts[0][1]);
        int textY = y - ((this.rowHeight << 1) - 4);
        this.graphics.setColor(GameScreen.textColor);
        this.graphics.drawString(this.entryTexts[0][0], this.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(GameScreen.highlightColor);
        this.graphics.drawString("\u8f93\u5165\u516c\u4f1a\u540d\u79f0", this.screenWidth >> 1, textY - this.rowHeight, Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawString("\u8f93\u5165\u516c\u4f1a\u7b80\u4ecb", this.screenWidth >> 1, textY + this.rowHeight, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawTeamMembers() {
        this.drawListFrame(this.itemCount, "\u961f\u4f0d\u6210\u5458");
        if (this.itemCount > 0) {
            int y = this.firstRowY();
            final int end = this.lastVisibleIndex();
            this.graphics.setColor(GameScreen.highlightColor);
            for (int row = this.firstVisibleIndex(); row < end; ++row) {
                // actionOptions here are the member names showTeamMembers copied.
                this.graphics.drawString(this.actionOptions[row], this.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += this.rowHeight;
            }
        }
    }

    public void drawChannelSwitches() {
        this.drawTitleBar(this.screenWidth, 0, "\u9891\u9053\u5f00\u5173");
        GameUiPainter.drawPanel(this.graphics, 0, this.topMargin - 1, this.screenWidth, this.screenHeight - this.topMargin - this.bottomMargin + 2);
        final int arrowInset = Game.cjkCharWidth - 5 >> 1;
        final int halfFont = Game.fontHeight >> 1;
        // The gap is the smaller of a row's spare height and an even share of the free panel
        // height; the block of labels is centred vertically.
        final int gap = Math.min(this.rowHeight - Game.fontHeight, (this.screenHeight - this.topMargin - this.bottomMargin - 4 - this.actionOptions.length * Game.fontHeight) / (this.actionOptions.length - 1));
        int y = this.topMargin - 1 + (this.screenHeight - this.topMargin - this.bottomMargin + 2 - gap * (this.actionOptions.length - 1) - this.actionOptions.length * Game.fontHeight >> 1);
        for (int i = 0; i < this.actionOptions.length; ++i) {
            if (this.selectedIndex == i) {
                this.drawRightTriangle((this.screenWidth >> 2) - Game.cjkCharWidth * 3 + arrowInset, y + halfFont, 5);
            }
            this.graphics.drawString(this.actionOptions[i], this.screenWidth >> 2, y, Graphics.TOP | Graphics.HCENTER);
            // One of two labels shows the mute state, with arrows on both sides because LEFT and
            // RIGHT both toggle it.
            this.graphics.drawString((this.mutedChannels[i] == 0) ? "\u5f00" : "\u5173", this.screenWidth * 3 >> 2, y, Graphics.TOP | Graphics.HCENTER);
            this.drawLeftTriangle((this.screenWidth * 3 >> 2) - (Game.cjkCharWidth * 3 >> 1) + arrowInset, y + halfFont, 5);
            this.drawRightTriangle((this.screenWidth * 3 >> 2) + (Game.cjkCharWidth >> 1) + arrowInset, y + halfFont, 5);
            y += gap + Game.fontHeight;
        }
    }

    /**
     * Tip at (x, y) with the base size px to the right; the shape is 2*size tall.
     */
    private void drawLeftTriangle(final int x, final int y, final int size) {
        this.graphics.fillTriangle(x, y, x + size, y - size, x + size, y + size);
    }

    /**
     * Mirror of drawLeftTriangle, with the tip size px to the right of x.
     */
    private void drawRightTriangle(final int x, final int y, final int size) {
        this.graphics.fillTriangle(x + size, y, x, y - size, x, y + size);
    }

    public void drawIconButton(final int x, final int y, final long icon, final boolean framed, final boolean filled) {
        // (x, y) is the centre: the frame is 13x13 around it, the fill 12x12, and the image is
        // centred on the same point.
        if (framed) {
            this.graphics.setColor(GameScreen.textColor);
            this.graphics.drawRect(x - 7, y - 7, 13, 13);
        }
        if (filled) {
            this.graphics.setColor(GameScreen.highlightColor);
            this.graphics.fillRect(x - 6, y - 6, 12, 12);
        }
        this.graphics.drawImage(GameScreen.getItemIcon(icon), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawLabelRow(final String label, final int y, final String value) {
        GameUiPainter.drawButton(this.graphics, 0, y, this.screenWidth, this.rowHeight + 1, null, false);
        this.graphics.setColor(GameScreen.highlightColor);
        this.graphics.fillRect(3, y + 3, this.screenWidth - 6, this.rowHeight - 5);
        this.graphics.setColor(GameScreen.textColor);
        this.graphics.drawString(label, 4, y + 4, 0);
        final int labelWidth = Game.cjkCharWidth << 1;
        // The value is centred in the space to the right of a two-character label.
        this.graphics.drawString(value, (this.screenWidth - 3 - 4 - labelWidth >> 1) + 4 + labelWidth, y + 4, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawTitleBar(final int width, final int y, final String title) {
        // The bar of the given width is centered horizontally, and its title strip is inset 3 px.
        final int x = this.screenWidth - width >> 1;
        GameUiPainter.drawPanel(this.graphics, x, y, width, this.topMargin);
        GameUiPainter.drawTitleBar(this.graphics, x + 3, y + 3, width - 6, Game.fontHeight, title);
    }

    /**
     * Rows step by rowHeight but are rowHeight+1 tall, so neighbouring borders overlap. selectedRow
     * is the highlighted row; a value outside 0..rows-1 highlights none.
     */
    public void drawRowBackgrounds(final int x, int y, final int rows, final int width, final int selectedRow) {
        for (int i = 0; i < rows; ++i) {
            GameUiPainter.drawButton(this.graphics, x, y, width, this.rowHeight + 1, null, i == selectedRow);
            y += this.rowHeight;
        }
    }

    public void drawChatPanel() {
        final int panelHeight = this.contentHeight;
        // drawChatPanel reads entries through getChatEntry, so channelType decides which list is
        // shown.
        final int entryCount = this.channelItemCount();
        final int totalLines = this.sumLineCounts(entryCount);
        this.drawTitleBar(this.screenWidth, 0, this.getChannelTitle());
        this.drawFramedBox(0, this.topMargin - 1, this.screenWidth, panelHeight, 0, GameScreen.highlightColor);
        if (entryCount > 0) {
            int linesLeft = this.chatScrollLine;
            // With selectedEntry 0 this starts at -1 and the walk is skipped. index then clamps to 0,
            // and firstLine stays on the last line of entry 0.
            int index = this.selectedEntry - 1;
            int firstLine = this.getLineCount(0) - 1;
            // walk back from the selected message until the scrolled lines are used up
            for (; index >= 0; --index) {
                linesLeft -= this.getLineCount(index);
                // Example: chatScrollLine 3, entry 5 has 2 lines and entry 4 has 4. The remainder
                // goes 1 and then -3, so the walk stops at entry 4 with firstLine = 4 - 3 = 1.
                if (linesLeft < 0) {
                    firstLine = this.getLineCount(index) + linesLeft;
                    break;
                }
            }
            if (index < 0) {
                index = 0;
            }
            // The newest visible line is drawn at the bottom of the panel, and lineY moves up from
            // there.
            int lineY = this.screenHeight - this.bottomMargin - this.topMargin + 2 - this.contentTopY - this.chatLineHeight;
            // chatVisibleLines is the number of visible text lines, and i counts lines drawn across
            // all entries. Higher entry indices are drawn higher on screen.
            for (int i = 0, entry = index; i < this.chatVisibleLines && entry < entryCount; ++entry) {
                final boolean selected = entry == this.selectedEntry - 1;
                if (selected) {
                    this.graphics.setColor(GameScreen.textColor);
                    // The fill spans every line of the selected entry above lineY, whether or not
                    // the loop reaches them.
                    this.graphics.fillRect(2, lineY - this.chatLineHeight * (this.getLineCount(entry) - 1), this.screenWidth - 4, this.chatLineHeight * this.getLineCount(entry) - 1);
                }
                final String[] lines = (String[])this.getChatEntry(entry, 3);
                // The first drawn entry starts from firstLine and every other entry from its last
                // line, so each entry's lines are drawn upward in reverse order.
                for (int j = (entry == index) ? firstLine : (this.getLineCount(entry) - 1); j >= 0; --j) {
                    this.drawHighlightedText(this.graphics, lines[j], lineY, 2, this.chatLineHeight, this.getChannelColor(this.getEntryChannel(entry)), this.getCharOffset(entry, j), (Vector)this.getChatEntry(entry, 4), selected);
                    lineY -= this.chatLineHeight;
                    if (++i >= this.chatVisibleLines) {
                        break;
                    }
                }
            }
            if (totalLines > this.chatVisibleLines) {
                this.graphics.setColor(GameScreen.borderColor);
                final int belowHeight = (this.contentHeight - 22) * (this.getLineCount(index) + this.sumLineCounts(index) - 1 - firstLine) / totalLines;
                if (belowHeight > 0) {
                    this.graphics.fillRect(this.screenWidth - 8, this.topMargin + panelHeight - 12 - belowHeight, 2, belowHeight);
                }
                // The thumb height is the visible share of all lines; the track above the thumb is
                // filled too.
                final int thumbHeight = (this.contentHeight - 22) * this.chatVisibleLines / totalLines;
                final int thumbY = this.topMargin + panelHeight - 12 - belowHeight - thumbHeight;
                this.graphics.fillRect(this.screenWidth - 9, thumbY + 1, 4, thumbHeight - 2);
                if (thumbY > this.topMargin + 10) {
                    this.graphics.fillRect(this.screenWidth - 8, this.topMargin + 10, 2, thumbY - (this.topMargin + 10));
                }
            }
        }
        this.graphics.setColor(GameScreen.borderColor);
        // Two 8x8 boxes hold the up and down arrows drawn below.
        this.graphics.fillRect(this.screenWidth - 11, this.topMargin + 2, 8, 8);
        this.graphics.fillRect(this.screenWidth - 11, this.topMargin + panelHeight - 12, 8, 8);
        if (totalLines <= this.chatVisibleLines) {
            this.graphics.fillRect(this.screenWidth - 9, this.topMargin + 11, 4, this.contentHeight - 24);
        }
        this.graphics.setColor(GameScreen.highlightColor);
        this.graphics.drawLine(this.screenWidth - 8, this.topMargin + 3, this.screenWidth - 10, this.topMargin + 8);
        this.graphics.drawLine(this.screenWidth - 7, this.topMargin + 3, this.screenWidth - 5, this.topMargin + 8);
        this.graphics.drawLine(this.screenWidth - 10, this.topMargin + panelHeight - 11, this.screenWidth - 8, this.topMargin + panelHeight - 6);
        this.graphics.drawLine(this.screenWidth - 5, this.topMargin + panelHeight - 11, this.screenWidth - 7, this.topMargin + panelHeight - 6);
        this.drawFramedBox(0, this.topMargin + panelHeight - 2, this.screenWidth, this.topMargin, 0, GameScreen.highlightColor);
        final int inputY = panelHeight + (this.topMargin + 1);
        this.graphics.setColor(GameScreen.textColor);
        // With no entry selected the input caret blinks, shown for two of every four frames.
        if (this.selectedEntry == 0 && GameScreen.frameTick % 4 < 2) {
            this.graphics.drawLine(4, inputY + 1, 4, inputY + Game.fontHeight - 2);
        }
        if (this.typedText.length() > 0) {
            // The typed text is clipped 3 pixels short of the right edge.
            this.graphics.setClip(0, 0, this.screenWidth - 3, this.screenHeight);
            this.graphics.drawString(this.typedText, 6, inputY, 0);
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.drawPopup();
    }
    
    private int sumLineCounts(final int count) {
        // Lines of entries 0 to count - 1 in the current view.
        int total = 0;
        for (int i = 0; i < count; ++i) {
            total += this.getLineCount(i);
        }
        return total;
    }

    /**
     * Spans are Vectors whose elements 2 and 3 are Short start and end offsets in the whole
     * message. lineOffset is this line's offset from getCharOffset, so spans must be sorted by
     * start for the early break. Example: line offset 10, 8 characters, span 12..15 draws plain
     * text[0,2), span text[2,5) and tail text[5,8).
     */
    public void drawHighlightedText(final Graphics graphics, final String text, int y, int x, final int lineHeight, final int color, int lineOffset, final Vector spans, final boolean selected) {
        int drawX = x;
        int drawn = 0;
        int spanStart;
        int spanEnd;
        for (int j = 0; j < spans.size(); ++j) {
            spanStart = (Short)((Vector)spans.elementAt(j)).elementAt(2);
            spanEnd = (Short)((Vector)spans.elementAt(j)).elementAt(3);
            if (spanStart >= lineOffset + text.length()) {
                break;
            }
            if (spanEnd <= lineOffset) {
                continue;
            }
            if (drawn + lineOffset < spanStart) {
                drawX = this.drawTextRuns(graphics, text.substring(drawn, spanStart - lineOffset), y, drawX, lineHeight, color);
            }
            final int from = Math.max(drawn, spanStart - lineOffset);
            final String spanText = text.substring(from, Math.min(text.length(), spanEnd - lineOffset));
            final int spanWidth = Game.smallFont.stringWidth(spanText);
            // Link text is drawn in a fixed colour, whatever the channel colour.
            graphics.setColor(16711680);
            graphics.drawString(spanText, drawX, y, 0);
            // Only the span numbered selectedLink is underlined, and only in the selected
            // entry.
            if (j == this.selectedLink && selected) {
                graphics.drawLine(drawX, y + Game.fontHeight, drawX + spanWidth - 1, y + Game.fontHeight);
            }
            drawX += spanWidth;
            // drawn moves past the span so the next span or the tail starts after it.
            drawn = from + spanText.length();
        }
        if (drawn < text.length()) {
            this.drawTextRuns(graphics, text.substring(drawn), y, drawX, lineHeight, color);
        }
    }

    private String getChannelTitle() {
        if (this.channelType == -1) {
            return "\u7efc\u5408\u9891\u9053";
        }
        if (this.channelType == 6) {
            return "\u7cfb\u7edf\u9891\u9053";
        }
        // Only channel 4 appends "-" and chatTargetName to its name.
        return new StringBuffer().append(this.channelNames[this.channelType]).append((this.channelType == 4) ? new StringBuffer().append("-").append(this.chatTargetName).toString() : "").toString();
    }

    private void drawPopup() {
        if (this.popupOpen) {
            // Clears changed and passes actionOptions and popupIndex to
            // GameUiPainter.drawSlotMenu.
            this.changed = false;
            GameUiPainter.drawSlotMenu(this.graphics, this.actionOptions, this.popupIndex);
        }
    }

    /**
     * Draws text from x, replacing each two-character color code with a 12x12 icon and advancing
     * 14 px. Returns the x after the last run.
     */
    public int drawTextRuns(final Graphics graphics, final String text, final int y, int x, final int lineHeight, final int color) {
        graphics.setColor(color);
        int runStart = 0;
        int pos = 0;
        while (pos < text.length()) {
            if (isColorCode(pos, text)) {
                if (pos > runStart) {
                    final String run = text.substring(runStart, pos);
                    graphics.drawString(run, x, y, 0);
                    x += Game.smallFont.stringWidth(run);
                }
                // The character after the marker is a digit picking the icon column at digit*13,
                // e.g. '3' reads from x 39. A marker at the end of text makes charAt throw.
                graphics.drawRegion(GameState.emoticonImage, (text.charAt(pos + 1) - '0') * 13, 0, 12, 12, 0, x + 7, y + (lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                runStart = (pos += 2);
                x += 14;
            }
            else {
                ++pos;
            }
        }
        if (runStart < pos) {
            final String tail = text.substring(runStart);
            graphics.drawString(tail, x, y, 0);
            x += Game.smallFont.stringWidth(tail);
        }
        return x;
    }

    private int getLineCount(final int entry) {
        // Field 3 of a chat entry is its wrapped lines.
        return ((String[])this.getChatEntry(entry, 3)).length;
    }

    private int getCharOffset(final int entry, final int line) {
        if (line == 0) {
            return 0;
        }
        final String[] lines = (String[])this.getChatEntry(entry, 3);
        int offset = 0;
        for (int i = 0; i < line; ++i) {
            offset += lines[i].length();
        }
        return offset;
    }

    public int getChannelColor(final int channel) {
        // Colours for channels 0 to 6 as passed to Graphics.setColor; anything else gives 0.
        switch (channel) {
            case 0: {
                return 47871;
            }
            case 1: {
                return 16777215;
            }
            case 2: {
                return 16776960;
            }
            case 3: {
                return 16755200;
            }
            case 4: {
                return 16753137;
            }
            case 5: {
                return 64767;
            }
            case 6: {
                return 11206400;
            }
            default: {
                return 0;
            }
        }
    }

    private Object getChatEntry(final int entry, final int field) {
        // Fields as addMessage builds them: 0 type byte, 1 sender id, 2 name, 3 wrapped lines, 4
        // link Vector.
        if (this.channelType == -1) {
            return ((Vector)this.localEntries.elementAt(entry)).elementAt(field);
        }
        return ((Vector)this.channelEntries[this.channelType].elementAt(entry)).elementAt(field);
    }

    private int ceilDiv(final int value, final int divisor) {
        // Example: 25 and 12 give 3, 24 and 12 give 2, and 0 gives 0. A divisor of 0 throws.
        return value / divisor + ((value % divisor == 0) ? 0 : 1);
    }

    /**
     * Draws text[start, min(end, length)) in fixed cells of cjkCharWidth, wrapping after perRow
     * characters.
     * The x is shifted half a cell because each character is anchored at its centre.
     */
    public void drawCharsWrapped(final String text, final int start, final int end, final int x, int y, final int perRow, final int color) {
        this.graphics.setColor(color);
        final int rowStartX = x + (Game.cjkCharWidth >> 1);
        int charX = rowStartX;
        int column = 0;
        // Example: 25 characters from 0 with perRow 10 draw rows of 10, 10 and 5, each row one
        // font height lower.
        for (int limit = Math.min(end, text.length()), i = start; i < limit; ++i) {
            this.graphics.drawChar(text.charAt(i), charX, y, Graphics.TOP | Graphics.HCENTER);
            charX += Game.cjkCharWidth;
            ++column;
            if (column == perRow) {
                charX = rowStartX;
                column = 0;
                y += Game.fontHeight;
            }
        }
    }

    public void drawFramedBox(final int x, final int y, final int width, final int height, final int headerHeight, final int fillColor) {
        this.graphics.setColor(GameScreen.highlightColor);
        // Two one-pixel outlines, the outer in highlightColor and the inner in textColor, then the
        // interior fill.
        this.graphics.drawRect(x, y, width - 1, height - 1);
        this.graphics.setColor(GameScreen.textColor);
        this.graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        // headerHeight is the height of an optional header band; 0 leaves the whole interior filled
        // with fillColor.
        if (headerHeight > 0) {
            this.graphics.setColor(GameScreen.borderColor);
            this.graphics.fillRect(x + 2, y + 2, width - 4, headerHeight);
        }
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(x + 2, y + 2 + headerHeight, width - 4, height - 4 - headerHeight);
    }

    public String getButtonLabel(final int code) {
        // Codes 1 to 15 have labels; anything else, including 0, gives null.
        switch (code) {
            case 1: {
                return "\u786e\u5b9a";
            }
            case 2: {
                return "\u8fd4\u56de";
            }
            case 3: {
                return "\u53d6\u6d88";
            }
            case 4: {
                return "\u6210\u5458\u5217\u8868";
            }
            case 5: {
                return "\u64cd\u4f5c";
            }
            case 6: {
                return "\u52a0\u5165\u516c\u4f1a";
            }
            case 7: {
                return "\u67e5\u770b";
            }
            case 8: {
                return "\u52a0\u4e3a\u597d\u53cb";
            }
            case 9: {
                return "\u53d1\u9001";
            }
            case 10: {
                return "\u9576\u5d4c";
            }
            case 11: {
                return "\u6dfb\u52a0";
            }
            case 12: {
                return "\u52a0\u9ed1\u540d\u5355";
            }
            case 13: {
                return "\u52a0\u4e3a\u4ec7\u4eba";
            }
            case 14: {
                return "\u5957\u88c5";
            }
            case 15: {
                return "\u4fee\u7406";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Acts only in menuState 6. When neither overlay nor exit is pending, it returns pagingDirection to
     * 0.
     */
    public void resetPendingAction(final int keyCode) {
        switch (this.menuState) {
            case 6: {
                if (!this.popupOpen && !this.noticeShown && this.pagingDirection != 0) {
                    this.pagingDirection = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Every handler reads the key from currentKey rather than from a parameter, so the key must be
     * stored before any dispatch. Any exception from a handler is printed and swallowed here. A
     * handler that throws midway keeps whatever fields it had already changed.
     */
    public void onKey(int key) {

        try {
            this.currentKey = key;
            // While noticeShown is set, only confirm (-5, -6) or back (-7, -11) closes the
            // notice. UP and DOWN go to messagePanel and every other key is ignored.
            if (this.noticeShown) {
                if (key != -6 && key != -7 && key != -5 && key != -11) {
                    if (key == Canvas.UP || key == Canvas.DOWN) {
                        GameScreen.getInstance().messagePanel.scrollByKey(key);
                    }
                } else {
                    this.refreshMenu();
                    TouchGroupManager.deactivate("window");
                    this.noticeShown = false;
                }
            } else {
                switch (this.menuState) {
                    case 1:
                        this.handleChannelSwitchKey();
                        break;
                    case 2:
                        this.onChannelMenuKey();
                        break;
                    case 3:
                        this.handleEmoticonKey();
                        break;
                    case 4:
                        this.handleItemLinkKey();
                        break;
                    case 5:
                        this.handleChatFriendKey();
                        break;
                    case 6:
                        this.handleChatKey();
                        break;
                    case 7:
                        this.handleLocalPlayerKey();
                        break;
                    case 8:
                        this.handlePlayerInfoKey();
                        break;
                    case 9:
                        this.handleFriendListKey();
                        break;
                    case 10:
                        this.handleBlacklistKey();
                        break;
                    case 11:
                        this.handleEnemyListKey();
                        break;
                    // State 12 falls through into the empty cases, which only break.
                    case 12:
                        this.handleDeleteFriendKey();
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 27:
                    case 28:
                    case 29:
                    case 36:
                    case 37:
                    case 47:
                    case 48:
                    case 49:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 68:
                    case 69:
                    default:
                        break;
                    case 20:
                        this.onFriendsMenuKey();
                        break;
                    case 21:
                        this.onGuildMenuKey();
                        break;
                    case 22:
                        this.handleGuildInfoKey();
                        break;
                    case 23:
                        this.handleMemberListKey();
                        break;
                    case 24:
                        this.handleQuitGuildKey();
                        break;
                    case 25:
                        this.handleApplicantKey();
                        break;
                    case 26:
                        this.handleAppointKey();
                        break;
                    case 30:
                        this.handleGuildServiceKey();
                        break;
                    case 31:
                        this.handleGuildEdit();
                        break;
                    case 32:
                        this.handleCreateConfirmKey();
                        break;
                    case 33:
                        this.handleGuildListKey();
                        break;
                    case 34:
                        this.handleGuildDetail();
                        break;
                    case 35:
                        this.handleDisbandKey();
                        break;
                    case 38:
                        this.onMailMenuKey();
                        break;
                    case 39:
                        this.handleInboxKey();
                        break;
                    case 40:
                        this.handleMailAction();
                        break;
                    case 41:
                        this.handleDeleteMailKey();
                        break;
                    case 42:
                        this.handleRecipientKey();
                        break;
                    case 43:
                        this.onMailTypeKey();
                        break;
                    case 44:
                        this.handleMailKey();
                        break;
                    case 45:
                        this.handleAttachmentKey();
                        break;
                    case 46:
                        this.handleTradeConfirmKey();
                        break;
                    case 50:
                        this.onTeamMenuKey();
                        break;
                    case 51:
                        handleTeamMemberKey();
                        break;
                    case 52:
                        this.handleRepairAllKey();
                        break;
                    case 53:
                        this.onRepairKey();
                        break;
                    case 54:
                        this.onRepairConfirmKey();
                        break;
                    case 60:
                        this.onEquipMenuKey();
                        break;
                    case 61:
                        this.onRecipeKey();
                        break;
                    case 62:
                        this.onCraftKey();
                        break;
                    case 63:
                        this.onUpgradeKey();
                        break;
                    case 64:
                        this.onInlayKey();
                        break;
                    case 65:
                        this.onDrillConfirmKey();
                        break;
                    case 66:
                        this.onEquipPickKey();
                        break;
                    case 67:
                        this.onGemPickKey();
                        break;
                    case 70:
                        this.handleWarehouseKey();
                        break;
                    case 71:
                        this.handleItemDetailKey();
                        break;
                    case 72:
                        this.handleEquipViewKey();
                        break;
                    case 73:
                        this.onPlayerMenuKey();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshMenu() {
        // Runs when a notice is closed, so errorFlag still holds the result of the reply that
        // raised it. Each state then decides whether to reload its list or move on.
        switch (this.menuState) {
            case 7:
                if (this.errorFlag == 0 && this.popupIndex >= 4) {
                    // indexGrid[0] maps itemIndex to a column, and row 2 at that column becomes 0
                    // when popupIndex is exactly 4 and 1 when it is above 4. Example:
                    // indexGrid[0][3] = 7, itemIndex 3, popupIndex 5 gives indexGrid[2][7] = 1.
                    this.indexGrid[2][this.indexGrid[0][this.itemIndex]] = this.popupIndex == 4 ? 0 : 1;
                    this.showPlayerMenu(0);
                }
                break;
            case 8:
                // A successful player lookup from the friends menu goes back there; from a list it
                // reloads that list.
                if (this.errorFlag == 0) {
                    if (this.returnMenuState == 20) {
                        this.openScreen(20);
                    } else {
                        this.queueCommand(1048833);
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
                // After a successful add or remove the current list is requested again.
                if (this.errorFlag == 0) {
                    this.queueCommand(1048833);
                }
                break;
            case 23:
                // After a kick the member list reloads at the current page.
                if (this.errorFlag == 0) {
                    this.queueCommand(1573264);
                }
                break;
            case 24:
                // Leaving a guild returns to the friends menu; a failure returns to the guild
                // menu.
                if (this.errorFlag == 0) {
                    this.openScreen(20);
                } else {
                    this.openScreen(21);
                }
                break;
            case 25:
                if (this.errorFlag == 0) {
                    this.queueCommand(1573424);
                }
                break;
            case 26:
                // Stores the new rank, row + 1 as in 1573216, on the member and requests the
                // officer list again. confirmPending makes the next back press in handleAppointKey
                // reload the member list.
                if (this.errorFlag == 0) {
                    this.confirmPending = true;
                    this.indexGrid[1][this.indexGrid[0][this.itemIndex]] = this.selectedIndex + 1;
                    this.queueCommand(1573392);
                }
                break;
            case 32:
                // A created guild becomes the player's: its name goes into inputText and guildRank
                // becomes 0, which showGuildMenu reads.
                if (this.errorFlag == 0) {
                    this.inputText = this.entryTexts[0][0];
                    this.guildRank = 0;
                    this.openScreen(30);
                } else {
                    this.openScreen(31);
                }
                break;
            case 35:
                if (this.errorFlag == 0) {
                    // After disbanding, guildRank -1 makes the guild service menu offer creation
                    // again.
                    this.guildRank = -1;
                }

                this.openScreen(30);
                break;
            case 40:
                // A collected mail is shown again with no attachment or money, and the options
                // popup reopens.
                if (this.errorFlag == 0) {
                    this.attachmentCount = 0;
                    this.moneyAmount = 0L;
                    this.openScreen(40);
                    this.showMailViewOptions(0);
                }
                break;
            case 41:
                if (this.errorFlag != 0) {
                    this.openScreen(39);
                    // selectedIndex is assigned after openScreen and showMailOptions, so the
                    // restored itemIndex is the last write.
                    this.showMailOptions(this.deleteAll ? 3 : 2);
                    this.selectedIndex = this.itemIndex;
                }
                break;
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 53:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 66:
            case 67:
            default:
                break;
            case 46:
                // Whatever the result, the mail view returns; only the option list differs.
                if (this.errorFlag == 0) {
                    this.attachmentCount = 0;
                    this.moneyAmount = 0L;
                    this.openScreen(40);
                    this.showMailViewOptions(0);
                } else {
                    this.openScreen(40);
                    this.showMailViewOptions(1);
                }
                break;
            case 52:
                // A successful repair-all leaves for canvas state 16.
                if (this.errorFlag == 0) {
                    GameScreen.getInstance().enterState((byte) 16, 0);
                }
                break;
            case 54:
                if (this.errorFlag == 0) {
                    // subState 0 addresses equipSlots by GameScreen.selectedIndex. Every other
                    // subState addresses itemData by itemIndex. readSelectedItem and onEquipPickKey use
                    // the same split.
                    if (GameScreen.subState == 0) {
                        GameScreen.equipSlots[GameScreen.selectedIndex][2] = 0L;
                    } else {
                        GameScreen.itemData[GameScreen.itemIndex][2] = 0L;
                    }
                    this.deductMoney();
                }
                this.openScreen(53);
                break;
            case 62:
                // A successful craft pays the cost, lowers the held counts and redraws the same
                // screen.
                if (this.errorFlag == 0) {
                    this.deductMoney();

                    for (int slot = 0; slot < this.materialCount; ++slot) {
                        // Subtracts each required count (row 0) from the held count (row 1).
                        // Example: required 3 and held 5 leave 2. canCraft offers this only
                        // when every row-0 value is at most its row-1 value.
                        this.materialCounts[1][slot] -= this.materialCounts[0][slot];
                    }

                    this.openScreen(62);
                }
                break;
            case 63:
                if (this.errorFlag == 0) {
                    this.deductMoney();
                    // itemCount holds the subState captured in onEquipPickKey. Value 0 writes
                    // through setSlot and any other value through setRecord.
                    if (this.itemCount == 0) {
                        GameState.setSlot(this.itemIndex, this.itemId, this.entryIds[0], this.entryTexts[0][0], 0L);
                    } else {
                        GameState.setRecord(1, this.itemIndex, this.itemId, this.entryIds[0], 1, 1L, this.entryTexts[0][0]);
                    }

                    this.showEquipOptions(1);
                    this.setMenuState(66);
                }
                break;
            case 64:
                // Only a confirmed inlay (deleteAll) that succeeded pays and moves on to the next
                // socket.
                if (this.deleteAll && this.errorFlag == 0) {
                    this.deductMoney();
                    ++this.currentPage;
                    this.openScreen(64);
                }
                break;
            case 65:
                // A successful drill pays the cost and returns to the option popup on the
                // equipment list.
                if (this.errorFlag == 0) {
                    this.deductMoney();
                    this.showEquipOptions(1);
                    this.setMenuState(66);
                }
        }

    }

    private void handleRepairAllKey() {
        // Back reloads the repair list (operation 4); confirm sends 853536.
        switch (this.currentKey) {
            case -11:
            case -7:
                this.requestEquipList(4);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.queueCommand(853536);
        }

    }

    private void onRepairConfirmKey() {
        // Back returns to the repair list; confirm sends 853552 for itemId.
        switch (this.currentKey) {
            case -11:
            case -7:
                this.openScreen(53);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.queueCommand(853552);
        }

    }

    // Keys '1'..'9' pick a listed option directly.
    private boolean isDigitKey() {
        switch (this.currentKey) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Example: with three options, key 4 gives 3, which is not below 3, so it is
                // ignored.
                return this.currentKey - Canvas.KEY_NUM1 < this.actionOptions.length;
            default:
                return false;
        }
    }

    private void handleEmoticonKey() {
        GameScreen.getInstance();
        // The cursor moves in a 3-by-4 grid of 10 icons, the layout drawEmoticonPicker uses.
        this.selectedIndex = GameScreen.wrapIndexWithSpan(this.selectedIndex, 3, 4, 10, this.currentKey);
        switch (this.currentKey) {
            case -11:
            case -7:
                Game.instance.setScreen(this.inputForm);
                break;
            case -6:
            case -5:
                // Appends only while the text is under 29 characters. Example: 28 characters plus
                // "#5" gives 30. The input form is shown again either way.
                if (this.inputForm.inputField.getString().length() < 29) {
                    this.inputForm.inputField.setString(this.inputForm.inputField.getString() + "#" + this.selectedIndex);
                }

                Game.instance.setScreen(this.inputForm);
            // Confirm falls through into the empty cases.
            case -10:
            case -9:
            case -8:
            default:
        }
    }

    private void onTeamMenuKey() {
        // Only leaders get three options; others see one confirmation, on which confirm sends
        // 1507632.
        if (this.actionOptions.length == 3) {
            this.updateCursorFromInput();
            if (this.isDigitKey()) {
                this.applyTeamOption(this.currentKey - Canvas.KEY_NUM1);
            }
        }

        switch (this.currentKey) {
            case -11:
            case -7:
                GameScreen.getInstance().enterState((byte) 4, 0);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                if (this.actionOptions.length == 3) {
                    this.applyTeamOption(this.selectedIndex);
                    return;
                }

                this.queueCommand(1507632);
        }

    }

    private void applyTeamOption(int option) {
        // Options 0 and 1 both open the member list and differ only in deleteAll, which
        // handleTeamMemberKey uses to pick the packet. Option 2 sends 1507648 and leaves the menu.
        switch (option) {
            case 0:
            case 1:
                this.deleteAll = option == 0;
                this.openScreen(51);
                break;
            default:
                break;
            case 2:
                this.sendPacket(1507648);
                GameScreen.getInstance().enterState((byte) 0, 0);
                break;
        }

    }

    private void onMailMenuKey() {
        // A digit key acts at once; the switch below then finds no soft key and does nothing more.
        this.updateCursorFromInput();
        if (this.isDigitKey()) {
            this.applyMailOption(this.currentKey - Canvas.KEY_NUM1);
        }

        switch (this.currentKey) {
            case -11:
            case -7:
                this.openScreen(20);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.applyMailOption(this.selectedIndex);
        }

    }

    private void onChannelMenuKey() {
        this.updateCursorFromInput();
        // Digit keys act directly, so 1 opens the first label, the all-channel view.
        if (this.isDigitKey()) {
            this.openChannel(this.currentKey - Canvas.KEY_NUM1);
        } else {
            switch (this.currentKey) {
                case -11:
                case -7:
                    GameScreen.getInstance().enterState((byte) 4, 0);
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    this.openChannel(this.selectedIndex);
            }
        }

    }

    private void openChannel(int option) {
        // Option 0 gives channelType -1 and options 1 to 7 give channels 0 to 6.
        this.channelType = option - 1;
        this.openScreen(6);
    }

    private void onFriendsMenuKey() {
        this.updateCursorFromInput();
        if (this.isDigitKey()) {
            this.applyFriendsOption(this.currentKey - Canvas.KEY_NUM1);
        } else {
            switch (this.currentKey) {
                case -11:
                case -7:
                    GameScreen.getInstance().enterState((byte) 4, 0);
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    this.applyFriendsOption(this.selectedIndex);
            }
        }

    }

    private void onGuildMenuKey() {
        this.updateCursorFromInput();
        if (this.isDigitKey()) {
            this.applyGuildOption(this.currentKey - Canvas.KEY_NUM1);
        }

        switch (this.currentKey) {
            case -11:
            case -7:
                this.openScreen(20);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.applyGuildOption(this.selectedIndex);
        }

    }

    private void applyGuildOption(int option) {
        // Options 1 and 2 reset to page 1 before requesting their lists; option 3 opens the leave
        // confirmation.
        switch (option) {
            case 0:
                this.queueCommand(1573232);
                break;
            case 1:
                this.currentPage = 1;
                this.queueCommand(1573264);
                break;
            case 2:
                this.currentPage = 1;
                this.queueCommand(1573424);
                break;
            case 3:
                this.openScreen(24);
        }

    }

    private void onPlayerMenuKey() {
        this.updateCursorFromInput();
        if (this.isDigitKey()) {
            this.applyPlayerOption(this.currentKey - Canvas.KEY_NUM1);
        }

        switch (this.currentKey) {
            case -11:
            case -7:
                GameScreen.getInstance().enterState((byte) 0, 0);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.applyPlayerOption(this.selectedIndex);
        }

    }

    private void applyPlayerOption(int option) {
        switch (option) {
            case 0:
                this.queueCommand(1048834);
                break;
            case 1:
                // buyCount 0 and 1 choose the list 1048835 adds the player to.
                this.buyCount = 0;
                this.queueCommand(1048835);
                break;
            case 2:
                // confirmStep 4 makes backing out of the mail type screen return here through
                // showTargetPlayerMenu.
                this.confirmStep = 4;
                this.openScreen(43);
                break;
            case 3:
                this.buyCount = 1;
                this.queueCommand(1048835);
                break;
            case 4:
                this.openChatInput(new StringBuffer().append("\u53d1\u9001\u7ed9").append(this.targetName).toString(), "", 30);
                break;
            case 5:
                GameState.initTables();
                this.queueCommand(657685);
                break;
            case 6:
                this.inviteToTeam();
                break;
            case 7:
                ServerConnection.getInstance().sendPacket(328720);
        }

    }

    private void onMailTypeKey() {
        this.updateCursorFromInput();
        if (this.isDigitKey()) {
            this.chooseMailType(this.currentKey - Canvas.KEY_NUM1);
        }

        switch (this.currentKey) {
            case -11:
            case -7:
                this.returnFromMailType();
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.chooseMailType(this.selectedIndex);
        }

    }

    private void chooseMailType(int option) {
        // mailType is the option plus 2, so option 0 gives 2. It is set first so it is current
        // when buildReply runs.
        this.mailType = option + 2;
        this.buildReply();
        this.openScreen(44);
    }

    /**
     * In deleteAll mode, confirm checks moneyAmount against getGoldValue. On a shortfall it sets
     * errorFlag -1 and shows a notice instead of sending. Otherwise the list holds currentPage
     * items. While currentPage is below maxItemCount, an extra entry sits at index currentPage.
     * Example: currentPage 3 and maxItemCount 5 give indices 0..3, and 3 is the extra entry.
     */
    private void onInlayKey() {
        if (this.deleteAll) {
            switch (this.currentKey) {
                case -11:
                case -7:
                    this.setMenuState(67);
                    this.leftKeyLabel = 1;
                    break;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    if (this.moneyAmount <= this.getGoldValue()) {
                        this.queueCommand(852256);
                    } else {
                        this.errorFlag = -1;
                        this.showNotice("\u91d1\u94b1\u4e0d\u8db3");
                    }
                    break;
                case Canvas.UP:
                case Canvas.DOWN:
                    GameScreen.getInstance();
                    GameScreen.detailTextPanel.scrollTextSlot(0, this.currentKey);
                    return;
            }
        } else if (this.currentKey != -7 && this.currentKey != -11) {
            // With every socket filled, only scrolling and moving between filled sockets are
            // possible.
            if (this.currentPage == this.maxItemCount) {
                switch (this.currentKey) {
                    case Canvas.UP:
                    case Canvas.DOWN:
                        GameScreen.getInstance();
                        GameScreen.detailTextPanel.scrollTextSlot(0, this.currentKey);
                        break;
                    case Canvas.LEFT:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            this.updateSelectedInfo();
                        }
                        break;
                    case Canvas.RIGHT:
                        if (this.selectedIndex < this.currentPage - 1) {
                            ++this.selectedIndex;
                            this.updateSelectedInfo();
                        }
                }
            } else {
                switch (this.currentKey) {
                    case -6:
                    case -5:
                        // Confirm on the empty socket prepares bag page 2 and queues 721184 with
                        // amount 2 as its body. The case then falls through into the break-only
                        // cases.
                        if (this.selectedIndex == this.currentPage) {
                            GameScreen.getInstance();
                            GameScreen.inputBuffer = 2;
                            GameScreen.getInstance().setBagPage(2);
                            GameState.resetNames();
                            GameScreen.getInstance().startWaiting(true, 1);
                            this.amount = 2;
                            GameScreen.getInstance();
                            GameScreen.missionListIndex = 0;
                            this.queueCommand(721184);
                        }
                    case -10:
                    case -9:
                    case -8:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 0:
                    case 3:
                    case 4:
                    default:
                        break;
                    case Canvas.UP:
                    case Canvas.DOWN:
                        if (this.selectedIndex < this.currentPage) {
                            GameScreen.getInstance();
                            GameScreen.detailTextPanel.scrollTextSlot(0, this.currentKey);
                        }
                        break;
                    case Canvas.LEFT:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }

                        if (this.selectedIndex < this.currentPage) {
                            this.leftKeyLabel = 0;
                            this.updateSelectedInfo();
                        }
                        break;
                    case Canvas.RIGHT:
                        if (this.selectedIndex < this.currentPage) {
                            ++this.selectedIndex;
                        }

                        // leftKeyLabel 1 marks the extra entry as selected. Moving back onto a
                        // regular item resets it to 0.
                        if (this.selectedIndex == this.currentPage) {
                            this.leftKeyLabel = 1;
                        }

                        if (this.selectedIndex < this.currentPage) {
                            this.updateSelectedInfo();
                        }
                }
            }
        } else {
            // On back, subState 4 returns through requestEquipList(2). Every other subState reopens
            // the options list in state 66.
            GameScreen.getInstance();
            if (GameScreen.subState == 4) {
                this.requestEquipList(2);
            } else {
                this.showEquipOptions(1);
                this.setMenuState(66);
            }
        }

    }

    private void onUpgradeKey() {
        // With the popup open, UP and DOWN move via moveOptionCursorUp and moveOptionCursorDown.
        // Confirm acts only for popupIndex 0 or 1, and other offsets do nothing.
        if (this.popupOpen) {
            switch (this.currentKey) {
                case Canvas.UP:
                    this.moveOptionCursorUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    switch (this.popupIndex) {
                        case 0:
                            this.queueCommand(853264);
                            break;
                        case 1:
                            this.queueCommand(852768);
                    }

                    return;
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                case Canvas.LEFT:
                case 3:
                case 4:
                case Canvas.RIGHT:
                    return;
                case -11:
                case -7:
                    this.closePopup();
                    break;
                case Canvas.DOWN:
                    this.moveOptionCursorDown();
            }

        } else {
            // Back returns to the option popup on the equipment list; confirm opens the upgrade
            // options.
            switch (this.currentKey) {
                case -11:
                case -7:
                    this.showEquipOptions(1);
                    this.setMenuState(66);
                    break;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    this.showUpgradeOptions(0);
            }

        }
    }

    private void showUpgradeOptions(int index) {
        this.openPopup(index);
        String[] options = new String[]{"查看属性", "升级装备"};
        // When affordable, the two options replace actionOptions directly. Otherwise they go
        // through copyMenu with 1.
        if (this.canUpgrade()) {
            this.actionOptions = options;
        } else {
            this.copyMenu(options, 1);
        }
    }

    private boolean canUpgrade() {
        // Both checks must hold. Example: money 500, moneyAmount 300, indexGrid[0][1] = 2 and
        // indexGrid[0][2] = 3 gives true. With indexGrid[0][1] = 4 it gives false.
        return this.getGoldValue() >= this.moneyAmount && indexGrid[0][1] <= indexGrid[0][2];
    }

    private void onDrillConfirmKey() {
        switch (this.currentKey) {
            case -11:
            case -7:
                this.showEquipOptions(1);
                this.setMenuState(66);
                break;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.queueCommand(852240);
        }

    }

    private void deductMoney() {
        // Example: getGoldValue 500 and moneyAmount 120 leave gold at 380.
        GameScreen.gold = this.getGoldValue() - this.moneyAmount;
    }

    private void onCraftKey() {
        if (this.popupOpen) {
            switch (this.currentKey) {
                case Canvas.UP:
                    this.moveOptionCursorUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    switch (this.popupIndex) {
                        case 0:
                            this.queueCommand(853264);
                            break;
                        case 1:
                            this.queueCommand(852528);
                    }

                    return;
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                case Canvas.LEFT:
                case 3:
                case 4:
                case Canvas.RIGHT:
                    return;
                case -11:
                case -7:
                    this.closePopup();
                    break;
                case Canvas.DOWN:
                    this.moveOptionCursorDown();
            }

        } else {
            // Back reopens the recipe list with the cursor put back on the chosen recipe.
            switch (this.currentKey) {
                case -11:
                case -7:
                    this.openScreen(61);
                    this.selectedIndex = this.itemIndex;
                    break;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    this.showCraftOptions(0);
            }

        }
    }

    private void showCraftOptions(int index) {
        this.openPopup(index);
        String[] options = new String[]{"查看属性", "打造装备"};
        // Without enough gold or materials only the first option is kept.
        if (this.canCraft()) {
            this.actionOptions = options;
        } else {
            this.copyMenu(options, 1);
        }
    }

    private boolean canCraft() {
        // With no materials the check passes whenever gold covers moneyAmount.
        if (this.getGoldValue() >= this.moneyAmount) {
            for (int slot = 0; slot < this.materialCount; ++slot) {
                if (this.materialCounts[0][slot] > this.materialCounts[1][slot]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void onRecipeKey() {
        this.handleNavigation();
        switch (this.currentKey) {
            case -11:
            case -7:
                this.openScreen(60);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                // An empty list makes confirm behave like back.
                if (this.itemCount > 0) {
                    this.itemIndex = this.selectedIndex;
                    this.queueCommand(852512);
                } else {
                    this.openScreen(60);
                }
        }

    }

    private void onGemPickKey() {
        switch (this.currentKey) {
            case -11:
            case -7:
                this.openScreen(64);
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                // The request goes out only when the selected bag entry has a positive value 2.
                if (GameScreen.getInstance().getBagValue(4, 2) > 0L) {
                    this.queueCommand(852304);
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 0:
            case 3:
            case 4:
                return;
            case Canvas.UP:
                GameScreen.getInstance().moveSelection(this.currentKey);
                return;
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                GameScreen.getInstance().scrollSelection(this.currentKey);
        }

    }

    /**
     * Confirm adds the item tag to the message only if the result stays within 30 characters. A
     * tag "[Sword]" is 7 long, so the input may hold at most 23 characters. After a confirm with
     * an item selected, the input form is shown whether or not the tag fit. If hasSelectedItem is
     * false, confirm does nothing.
     */
    private void handleItemLinkKey() {
        if (this.currentKey != -7 && this.currentKey != -11) {
            if (this.currentKey != -5 && this.currentKey != -6) {
                GameScreen.getInstance().handleBagKey(this.currentKey);
            } else if (this.hasSelectedItem()) {
                String tag = "[" + GameScreen.getInstance().getSelectedItemName() + "]";
                if (this.inputForm.inputField.getString().length() <= 30 - tag.length()) {
                    Vector entry = new Vector();
                    StringBuffer buffer = new StringBuffer("%");
                    // The type char is 1 for subState 0 and 3 and 0 otherwise, the two values
                    // parseTag accepts.
                    buffer.append((char) (GameScreen.subState != 0 && GameScreen.subState != 3 ? 0 : 1));
                    String id = String.valueOf(this.readSelectedItem(0));
                    // Lengths are stored as single chars, the form parseTag reads back.
                    buffer.append((char) id.length());
                    buffer.append(id);
                    buffer.append((char) tag.length());
                    entry.addElement(tag);
                    entry.addElement(buffer.toString());
                    // Each itemTags entry pairs the visible tag with its encoded marker, in
                    // that order.
                    this.itemTags.addElement(entry);
                    this.inputForm.inputField.setString(this.inputForm.inputField.getString() + tag);
                }

                Game.instance.setScreen(this.inputForm);
            }
        } else {
            Game.instance.setScreen(this.inputForm);
        }

    }

    private long readSelectedItem(int index) {
        // subState 0 reads the equipment slot; every other subState reads the bag table of that
        // subState.
        return GameScreen.subState == 0 ? GameScreen.getInstance().getEquipSlotValue(index) : GameScreen.getInstance().getBagValue(GameScreen.subState, index);
    }

    private void onRepairKey() {
        if (this.currentKey != -7 && this.currentKey != -11) {
            if (this.currentKey != -5 && this.currentKey != -6) {
                this.forwardKey();
            } else if (this.hasSelectedItem()) {
                // moneyAmount is kept even when funds fall short. itemId is taken only when the
                // amount fits.
                this.moneyAmount = this.readSelectedItem(3);
                if (this.moneyAmount <= this.getGoldValue()) {
                    this.itemId = this.readSelectedItem(0);
                    this.openScreen(54);
                } else {
                    this.showNotice("\u91d1\u94b1\u4e0d\u8db3");
                }
            }
        } else {
            GameScreen.getInstance().enterState((byte) 16, 0);
        }

    }

    private void onEquipPickKey() {
        if (this.popupOpen) {
            switch (this.currentKey) {
                case Canvas.UP:
                    this.moveOptionCursorUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    this.itemId = this.readSelectedItem(0);
                    // The item and its position are captured now because the reply handlers and
                    // refreshMenu read itemId, itemIndex and itemCount after the popup closes.
                    this.itemCount = GameScreen.subState;
                    if (this.itemCount == 0) {
                        GameScreen.getInstance();
                        this.itemIndex = GameScreen.selectedIndex;
                    } else {
                        GameScreen.getInstance();
                        this.itemIndex = GameScreen.itemIndex;
                    }
                    switch (this.popupIndex) {
                        case 0:
                            this.showItemDetail(true);
                            break;
                        case 1:
                            // equipmentType from the equip menu picks the request: 1, 2 and 3 send
                            // 852752, 852288 and 852320.
                            switch (this.equipmentType) {
                                case 1:
                                    this.queueCommand(852752);
                                    break;
                                case 2:
                                    this.queueCommand(852288);
                                    break;
                                case 3:
                                    this.queueCommand(852320);
                            }
                    }

                    return;
                case -4:
                case -3:
                case -2:
                case -1:
                case 0:
                case Canvas.LEFT:
                case 3:
                case 4:
                case Canvas.RIGHT:
                    return;
                case -11:
                case -7:
                    this.closePopup();
                    break;
                case Canvas.DOWN:
                    this.moveOptionCursorDown();
            }

        } else {
            if (this.currentKey != -7 && this.currentKey != -11) {
                if (this.currentKey != -5 && this.currentKey != -6) {
                    this.forwardKey();
                } else if (this.hasSelectedItem()) {
                    this.showEquipOptions(0);
                }
            } else {
                this.openScreen(60);
            }

        }
    }

    /**
     * subState 0 forwards every key, subState 1 forwards only UP and DOWN, and subState 3
     * splits UP from LEFT, RIGHT and DOWN. subState 2 and any other value drop the key.
     */
    private void forwardKey() {
        switch (GameScreen.subState) {
            case 1:
                if (this.currentKey != Canvas.UP && this.currentKey != Canvas.DOWN) {
                    return;
                }

                GameScreen.getInstance().handleBagKey(this.currentKey);
                return;
            case 2:
            default:
                break;
            case 0:
                GameScreen.getInstance().handleBagKey(this.currentKey);
                return;
            case 3:
                switch (this.currentKey) {
                    case Canvas.UP:
                        GameScreen.getInstance().moveSelection(this.currentKey);
                        return;
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        GameScreen.getInstance().scrollSelection(this.currentKey);
                }
        }

    }

    /**
     * subState 1 never has a selected item. subState 0 checks tab slot 2, and higher subStates check bag
     * slot 2 of that subState.
     */
    private boolean hasSelectedItem() {
        return GameScreen.subState == 0 && GameScreen.getInstance().getEquipSlotValue(2) > 0L || GameScreen.subState > 1 && GameScreen.getInstance().getBagValue(GameScreen.subState, 2) > 0L;
    }

    private void showEquipOptions(int index) {
        this.openPopup(index);
        this.actionOptions = new String[2];
        this.actionOptions[0] = "\u67e5\u770b";
        // Only the second label depends on equipmentType; a value outside 1 to 3 leaves it null.
        switch (this.equipmentType) {
            case 1:
                this.actionOptions[1] = "\u5347\u7ea7";
                break;
            case 2:
                this.actionOptions[1] = "\u9576\u5d4c";
                break;
            case 3:
                this.actionOptions[1] = "\u6253\u5b54";
        }

    }

    private void onEquipMenuKey() {
        switch (this.currentKey) {
            case -11:
            case -7:
                GameScreen.getInstance().enterState((byte) 16, 0);
                break;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                // Index 0 sends a request. Indices 1 to 3 become equipmentType, which later drives
                // showEquipOptions and onEquipPickKey.
                switch (this.selectedIndex) {
                    case 0:
                        this.queueCommand(852496);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        this.equipmentType = this.selectedIndex;
                        this.requestEquipList(this.selectedIndex);
                        return;
                    default:
                        return;
                }
            case Canvas.UP:
                this.moveCursorUp();
                break;
            case Canvas.DOWN:
                this.moveCursorDown();
        }

    }

    /**
     * Resets shared GameScreen and GameState state before any command is queued. An operation
     * outside 1..4 still performs the reset but queues nothing.
     */
    private void requestEquipList(int operation) {
        GameScreen.getInstance();
        GameScreen.subIndex = 1;
        GameScreen.getInstance().setBagPage(1);
        GameState.resetNames();
        GameScreen.getInstance().startWaiting(true, 1);
        GameScreen.getInstance();
        GameScreen.confirmIndex = 0;
        // Operations 1, 2, 3 and 4 map to 853008, 853040, 853024 and 853056.
        switch (operation) {
            case 1:
                queueCommand(853008);
                break;
            case 2:
                queueCommand(853040);
                break;
            case 3:
                queueCommand(853024);
                break;
            case 4:
                queueCommand(853056);
                break;
        }
    }

    private void handleItemDetailKey() {
        switch (currentKey) {
            case -11:
            case -7:
                returnFromDetail();
                break;
            case -6:
            case -5:
                // This applies only when detailKind is 1. Page 0 opens the selected item; page 1
                // with dirty set opens screen 72, and page 1 otherwise resets. Any other page
                // value does nothing.
                if (GameScreen.detailKind == 1) {
                    if (GameState.focusMode == 0) {
                        GameScreen.getInstance().openSelectedItem();
                        break;
                    } else if (GameState.focusMode == 1) {
                        if (GameState.hasSuit) {
                            openScreen(72);
                            break;
                        } else {
                            returnFromDetail();
                        }
                    }
                } else {
                    returnFromDetail();
                }
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                if (GameScreen.detailTextPanel != null) {
                    GameScreen.getInstance().handleKey(currentKey);
                }
                // leftKeyLabel 14 here matches the dirty page-1 case above that opens screen 72.
                if (GameScreen.detailKind == 1 && GameState.focusMode == 1 && GameState.hasSuit) {
                    leftKeyLabel = 14;
                } else {
                    leftKeyLabel = 1;
                }
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                if (GameScreen.detailKind == 1 && GameState.focusMode == 0) {
                    GameState.socketIndex = (byte) GameScreen.wrapIndex(GameState.socketIndex, GameState.socketCount, GameState.socketCount, currentKey);
                }
                break;
        }
    }

    /**
     * openScreen runs with the current returnMenuState before the soft keys are reset.
     */
    private void returnFromDetail() {
        openScreen(returnMenuState);
        leftKeyLabel = 1;
        rightKeyLabel = 2;
        GameState.focusMode = 0;
    }

    private void handleEquipViewKey() {
        // Every soft key returns to the item view with leftKeyLabel 14, the label that opens this
        // view again.
        switch (currentKey) {
            case -11:
            case -7:
            case -6:
            case -5:
                openScreen(71);
                leftKeyLabel = 14;
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                GameScreen.getInstance();
                GameScreen.detailTextPanel.scrollTextSlot(2, currentKey);
                break;
        }
    }

    private void handleTeamMemberKey() {
        handleNavigation();
        switch (currentKey) {
            case -11:
            case -7:
                openScreen(50);
                break;
            case -6:
            case -5:
                // deleteAll chooses the packet; enterState(0, 0) follows either way.
                if (deleteAll) {
                    sendPacket(1507712);
                } else {
                    sendPacket(1507664);
                }
                GameScreen.getInstance().enterState((byte) 0, 0);
                break;
        }
    }

    private void handleTradeConfirmKey() {
        // Back reopens the mail view with its options; confirm collects through 983301.
        switch (currentKey) {
            case -11:
            case -7:
                openScreen(40);
                showMailViewOptions(1);
                break;
            case -6:
            case -5:
                queueCommand(983301);
                break;
        }
    }

    private void handleAttachmentKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // subState 0 is the attachment slot: option 0 gives the item back and returns
                    // to the bag, and option 1 views it.
                    if (GameScreen.subState == 0) {
                        switch (popupIndex) {
                            case 0:
                                returnAttachment();
                                closePopup();
                                GameScreen.getInstance();
                                GameScreen.setBagMode(1);
                                break;
                            case 1:
                                showItemDetail(attachmentFlag == 1);
                                break;
                        }
                    } else {
                        // Indices match showItemOptions. Entry 0 attaches the whole count from
                        // getSelectedValue(2), and entry 2 asks for a split amount of at most two
                        // characters.
                        switch (popupIndex) {
                            case 0:
                                setAttachment((int) GameScreen.getInstance().getSelectedValue(2));
                                closePopup();
                                break;
                            case 1:
                                itemId = GameScreen.getInstance().getSelectedValue(0);
                                showItemDetail(GameScreen.getInstance().getSelectedValue(4) == 1);
                                break;
                            case 2:
                                showPrompt("输入拆分数量", "", 2, TextField.NUMERIC);
                                break;
                        }
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else if (currentKey == -7 || currentKey == -11) {
            openScreen(44);
            selectedIndex = 3;
        } else if (GameScreen.subState == 0) {
            switch (currentKey) {
                case -6:
                case -5:
                    showAttachmentMenu(0);
                    break;
                case Canvas.DOWN:
                    GameScreen.getInstance();
                    GameScreen.setBagMode(1);
                    break;
            }
        } else if (GameScreen.subState == 1) {
            switch (currentKey) {
                case Canvas.UP:
                    if (attachmentCount > 0) {
                        GameScreen.getInstance().moveTabCursor(currentKey, 3);
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    GameScreen.getInstance().moveTabCursor(currentKey, 3);
                    break;
                case Canvas.DOWN:
                    GameScreen.getInstance().moveTabCursor(currentKey, 3);
                    break;
            }
        } else {
            switch (currentKey) {
                case -6:
                case -5:
                    showItemOptions(0);
                    break;
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    GameScreen.getInstance().moveList(currentKey);
                    break;
            }
        }
    }

    public void clearAttachment() {
        attachmentCount = 0;
    }

    private void showAttachmentMenu(int i) {
        openPopup(i);
        actionOptions = new String[]{"收回附件", "查看物品"};
    }

    private void returnAttachment() {
        // equipmentType holds the source slot that setAttachment recorded.
        GameScreen.getInstance().addItemCount(equipmentType, attachmentCount);
        attachmentCount = 0;
    }

    /**
     * Moves count items from the current inventory slot into the mail. Any earlier attachment is
     * returned first so its count is not lost.
     */
    private void setAttachment(int count) {
        if (attachmentCount > 0) {
            returnAttachment();
        }
        attachmentCount = count;
        // The count is taken from GameScreen's itemIndex before equipmentType is set to it.
        // returnAttachment later credits equipmentType: attaching 5 from slot 3 leaves that slot 5
        // lower until returned.
        GameScreen.getInstance().addItemCount(GameScreen.getInstance().itemIndex, -count);
        inputText = GameScreen.getInstance().getSelectedItemName();
        attachmentFlag = (int) GameScreen.getInstance().getSelectedValue(4);
        itemId = GameScreen.getInstance().getSelectedValue(0);
        itemIcon = GameScreen.getInstance().getSelectedValue(1);
        equipmentType = GameScreen.getInstance().itemIndex;
    }

    /**
     * getSelectedValue(2) is the count setAttachment would attach. At 0 no menu opens, and "拆分物品"
     * stays in the full list only when the count is above 1.
     */
    private void showItemOptions(int i) {
        int count = (int) GameScreen.getInstance().getSelectedValue(2);
        if (count > 0) {
            itemId = GameScreen.getInstance().getSelectedValue(0);
            openPopup(i);
            String[] options = {"放入附件", "查看物品", "拆分物品"};
            if (count > 1) {
                actionOptions = options;
            } else {
                copyMenu(options, 2);
            }
        }
    }

    private void returnFromMailType() {
        // mailType is cleared whichever screen is returned to.
        mailType = 0;
        switch (confirmStep) {
            case 0:
                openScreen(38);
                break;
            case 1:
                restoreDraft();
                openScreen(40);
                showMailViewOptions(0);
                // Each branch puts the highlight on the "回复邮件" entry of the list that
                // showMailViewOptions just built: index 2 of three, 1 of two, 0 of the last list.
                // These conditions must stay in step with the ones there.
                if (attachmentCount > 0) {
                    popupIndex = 2;
                } else if (indexGrid[0][itemIndex] == 2 && moneyAmount > 0) {
                    popupIndex = 1;
                } else {
                    popupIndex = 0;
                }
                break;
            case 2:
                openScreen(39);
                showMailOptions(1);
                selectedIndex = itemIndex;
                break;
            case 3:
                openScreen(9);
                showFriendOptions(2);
                selectedIndex = itemIndex;
                break;
            case 4:
                showTargetPlayerMenu();
                break;
        }
    }

    private void handleMailKey() {
        switch (currentKey) {
            case -11:
            case -7:
                openScreen(43);
                break;
            case -6:
                // Checks run in order and only the first failure is shown. A title or body with a
                // space is reported before an empty one.
                if (isBlank(bodyTexts[0])) {
                    showNotice("请选择收件人");
                } else if (containsSpace(bodyTexts[1])) {
                    showNotice("邮件标题不能包含空格");
                } else if (isBlank(bodyTexts[1])) {
                    showNotice("邮件标题不能为空");
                } else if (containsSpace(bodyTexts[2])) {
                    showNotice("邮件内容不能包含空格");
                } else if (isBlank(bodyTexts[2])) {
                    showNotice("邮件内容不能为空");
                } else if (mailType == 3 && attachmentCount > 0 && moneyAmount == 0) {
                    showNotice("请输入交易价格");
                } else {
                    queueCommand(983299);
                }
                break;
            case -5:
                // Rows 0 to 4 follow drawMailCompose: recipient, subject, body, attachment and the
                // trade row.
                switch (selectedIndex) {
                    case 0:
                        // The compose list state is saved before the friend list replaces
                        // entryTexts; handleRecipientKey restores it.
                        saveState();
                        queueCommand(1048833);
                        break;
                    case 1:
                        // The prompt limits are 10 characters for the subject and 50 for the body.
                        showPrompt("输入邮件标题，不能包含空格", bodyTexts[1], 10, TextField.ANY);
                        break;
                    case 2:
                        showPrompt("输入邮件内容，不能包含空格", bodyTexts[2], 50, TextField.ANY);
                        break;
                    case 3:
                        attachmentCount = 0;
                        openScreenCode(0);
                        break;
                    case 4:
                        if (mailType == 3) {
                            showPrompt("输入交易价格", moneyAmount > 0 ? String.valueOf(moneyAmount) : "", 8, TextField.NUMERIC);
                        } else {
                            openScreenCode(0);
                        }
                        break;
                }
                break;
            case Canvas.UP:
                // With confirmStep above 0 the recipient is fixed, so the cursor stops at row 1.
                if (confirmStep > 0) {
                    if (selectedIndex > 1) {
                        selectedIndex--;
                    }
                } else if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case Canvas.LEFT:
                scrollUp();
                break;
            case Canvas.RIGHT:
                scrollDown();
                break;
            case Canvas.DOWN:
                if (selectedIndex < maxMenuIndex()) {
                    selectedIndex++;
                }
                break;
        }
    }

    /**
     * Unlike queueCommand, this sends packet 657673 at once through ServerConnection, then starts
     * the countdown.
     */
    public void openScreenCode(int i) {
        GameScreen.getInstance().setBagPage(i);
        ServerConnection.getInstance().sendPacket(657673);
        GameScreen.getInstance().startWaiting(true, 1);
    }

    /**
     * Highest selectable row on the compose screen: 4 when mailType is 2 or an item is attached,
     * otherwise 3.
     */
    private int maxMenuIndex() {
        if (mailType == 2) {
            return 4;
        }
        return attachmentCount > 0 ? 4 : 3;
    }

    /**
     * popupIndex follows showMailOptions: view and mark-read share 983298, reply opens the mail
     * type screen, and the last two ask to delete one mail or all.
     */
    private void handleInboxKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    switch (popupIndex) {
                        case 0:
                        case 4:
                            // The reply opens the mail only for "查看邮件" (buyCount 0).
                            buyCount = popupIndex;
                            queueCommand(983298);
                            break;
                        case 1:
                            // confirmStep 2 makes returnFromMailType return to screen 39 with the
                            // mail options.
                            confirmStep = 2;
                            openScreen(43);
                            break;
                        case 2:
                            showDeleteMailConfirm(false);
                            break;
                        case 3:
                            showDeleteMailConfirm(true);
                            break;
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(38);
                    break;
                case -6:
                case -5:
                    // An empty inbox makes confirm behave like back.
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        targetId = entryIds[itemIndex];
                        showMailOptions(0);
                    } else {
                        openScreen(38);
                    }
                    break;
            }
        }
    }

    private void showMailOptions(int i) {
        openPopup(i);
        String[] ss = {"查看邮件", "回复邮件", "删除邮件", "清空邮箱", "标记已读"};
        // "标记已读" is the fifth entry. The full list is used only when indexGrid[1][itemIndex] is
        // 0; otherwise copyMenu gets a length of 4.
        if (indexGrid[1][itemIndex] == 0) {
            actionOptions = ss;
        } else {
            copyMenu(ss, 4);
        }
    }

    private void handleMailAction() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // Entries are matched by label text because showMailViewOptions builds three
                    // differently ordered lists, so a label changed there must be changed here
                    // too. "收取附件" and "收取金钱" both reach collectAttachment.
                    if (actionOptions[popupIndex].equals("查看附件")) {
                        showItemDetail(attachmentFlag == 1);
                    } else if (actionOptions[popupIndex].equals("删除邮件")) {
                        deleteMail();
                    } else if (actionOptions[popupIndex].equals("回复邮件")) {
                        startReply();
                    } else {
                        collectAttachment();
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            // Back reopens the inbox with the options popup on the same mail.
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(39);
                    showMailOptions(0);
                    selectedIndex = itemIndex;
                    break;
                case -6:
                case -5:
                    showMailViewOptions(0);
                    break;
                case Canvas.LEFT:
                    scrollUp();
                    break;
                case Canvas.RIGHT:
                    scrollDown();
                    break;
            }
        }
    }

    /**
     * Three variants: one with an attachment; one with no attachment but indexGrid[0][itemIndex]
     * == 2 and a positive moneyAmount; otherwise only reply and delete.
     */
    private void showMailViewOptions(int i) {
        openPopup(i);
        String[][] ss = {{"查看附件", "收取附件", "回复邮件"}, {"收取金钱", "回复邮件"}, {"回复邮件", "删除邮件"}};
        if (attachmentCount > 0) {
            actionOptions = ss[0];
        } else if (indexGrid[0][itemIndex] == 2 && moneyAmount > 0) {
            actionOptions = ss[1];
        } else {
            actionOptions = ss[2];
        }
    }

    private void showItemDetail(boolean flag) {
        // The flag chooses between two detail requests; 657681 sends entryIds[0] on the upgrade
        // screen and itemId elsewhere.
        queueCommand(flag ? 657681 : 657682);
    }

    private void collectAttachment() {
        // Type 2 mails are collected at once; others go through the confirmation on screen 46
        // first.
        if (indexGrid[0][itemIndex] == 2) {
            queueCommand(983301);
        } else {
            openScreen(46);
        }
    }

    private void deleteMail() {
        queueCommand(983300);
    }

    /**
     * Snapshots the compose state before leaving for screen 43. Setting confirmStep to 1 makes
     * returnFromMailType call restoreDraft on return.
     */
    private void startReply() {
        // This keeps the same array, not a copy. buildReply gives the reply a new bodyTexts before
        // anything is written to it, so the saved array stays as it was.
        draftBodyTexts = bodyTexts;
        draftBytes = new byte[2];
        draftBytes[0] = (byte) attachmentCount;
        draftBytes[1] = (byte) attachmentFlag;
        draftLongs = new long[3];
        draftLongs[0] = moneyAmount;
        draftLongs[1] = itemId;
        draftLongs[2] = itemIcon;
        confirmStep = 1;
        openScreen(43);
    }

    private void restoreDraft() {
        bodyTexts = draftBodyTexts;
        attachmentCount = draftBytes[0];
        attachmentFlag = draftBytes[1];
        moneyAmount = draftLongs[0];
        itemId = draftLongs[1];
        itemIcon = draftLongs[2];
    }

    /**
     * deleteAll chooses between deleteAllMail and a single 983300. The -7 key reopens the mail
     * options with mode 3 or 2 to match.
     */
    private void handleDeleteMailKey() {
        switch (currentKey) {
            case -11:
            case -7:
                openScreen(39);
                showMailOptions(deleteAll ? 3 : 2);
                selectedIndex = itemIndex;
                break;
            case -6:
            case -5:
                if (deleteAll) {
                    deleteAllMail();
                } else {
                    queueCommand(983300);
                    confirmStep = 0;
                }
                break;
        }
    }

    private void deleteAllMail() {
        // Each request reads entryTexts[2][itemIndex], so itemIndex steps through every mail and
        // ends at itemCount - 1.
        for (int i = 0; i < itemCount; i++) {
            itemIndex = i;
            queueCommand(983300);
        }
        // confirmStep counts the replies packet 260 waits for; with one mail the single-delete
        // path handles the reply.
        if (itemCount > 1) {
            confirmStep = itemCount;
        } else {
            confirmStep = 0;
        }
    }

    /**
     * Every branch ends the same way; only confirm on a non-empty list first fills targetId
     * and the recipient from the chosen row.
     */
    private void handleRecipientKey() {
        handleNavigation();
        switch (currentKey) {
            case -11:
            case -7:
                restoreState();
                openScreen(44);
                layoutText(bodyTexts[2], mailPageChars);
                break;
            case -6:
            case -5:
                if (itemCount > 0) {
                    // Both lookups go through indexGrid[0], not the row number itself.
                    targetId = entryIds[indexGrid[0][selectedIndex]];
                    bodyTexts[0] = entryTexts[0][indexGrid[0][selectedIndex]];
                    restoreState();
                    openScreen(44);
                    layoutText(bodyTexts[2], mailPageChars);
                } else {
                    restoreState();
                    openScreen(44);
                    layoutText(bodyTexts[2], mailPageChars);
                }
                break;
        }
    }

    private void handleFriendListKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // popupIndex follows showFriendOptions: 查看 requests the player, 移出 opens the
                    // confirmation, 邮件 the mail type screen, 私聊 the chat input, and 传送 queues
                    // 131648.
                    switch (popupIndex) {
                        case 0:
                            queueCommand(1048834);
                            break;
                        case 1:
                            openScreen(12);
                            break;
                        case 2:
                            // confirmStep 3 makes returnFromMailType come back to screen 9 with the
                            // player options.
                            confirmStep = 3;
                            openScreen(43);
                            break;
                        case 3:
                            openChatInput(new StringBuffer().append("发送给").append(entryTexts[0][indexGrid[0][itemIndex]]).toString(), "", 30);
                            break;
                        case 4:
                            queueCommand(131648);
                            break;
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        showFriendOptions(0);
                    } else {
                        openScreen(20);
                    }
                    break;
            }
        }
    }

    /**
     * "传送" (index 4) appears only when indexGrid[3] is 1 for the mapped entry; otherwise
     * copyMenu receives a length of 3.
     */
    private void showFriendOptions(int i) {
        openPopup(i);
        String[] ss = {"查看", "移出", "邮件", "私聊", "传送"};
        if (indexGrid[3][indexGrid[0][itemIndex]] == 1) {
            actionOptions = ss;
        } else {
            copyMenu(ss, 3);
        }
    }

    private void handleEnemyListKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // The last option is tested first, so in the one-entry list for an empty list
                    // index 0 prompts for a name instead of viewing.
                    if (popupIndex == actionOptions.length - 1) {
                        showPrompt("输入玩家名称，不能包含空格", "", 6, TextField.ANY);
                    } else if (popupIndex == 0) {
                        queueCommand(1048834);
                    } else if (popupIndex == 1) {
                        // buyCount is set before queuing 1048836. The values used are 3 here, 1 in
                        // handleBlacklistKey and 0 in handleDeleteFriendKey.
                        buyCount = 3;
                        queueCommand(1048836);
                    } else {
                        queueCommand(131648);
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    showEnemyOptions(0);
                    break;
            }
        }
    }

    private void showEnemyOptions(int i) {
        openPopup(i);
        String[][] ss = {{"查看", "移出", "追杀", "添加"}, {"查看", "移出", "添加"}, {"添加"}};
        // The chosen row is recorded before its flag decides whether 追杀 is offered.
        if (itemCount > 0) {
            itemIndex = selectedIndex;
            if (indexGrid[3][indexGrid[0][itemIndex]] == 1) {
                actionOptions = ss[0];
            } else {
                actionOptions = ss[1];
            }
        } else {
            actionOptions = ss[2];
        }
    }

    private void handleBlacklistKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // The last option, 添加, prompts for a name; with a one-entry list it is the
                    // only option.
                    if (popupIndex == actionOptions.length - 1) {
                        showPrompt("输入玩家名称，不能包含空格", "", 6, TextField.ANY);
                    } else if (popupIndex == 0) {
                        queueCommand(1048834);
                    } else {
                        buyCount = 1;
                        queueCommand(1048836);
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    showBlacklistOptions(0);
                    break;
            }
        }
    }

    private void showBlacklistOptions(int i) {
        openPopup(i);
        String[][] ss = {{"查看", "移出", "添加"}, {"添加"}};
        if (itemCount > 0) {
            itemIndex = selectedIndex;
            actionOptions = ss[0];
        } else {
            actionOptions = ss[1];
        }
    }

    private void handleChatFriendKey() {
        handleNavigation();
        switch (currentKey) {
            case -11:
            case -7:
                cancelAndReturn();
                break;
            case -6:
            case -5:
                if (itemCount > 0) {
                    itemIndex = selectedIndex;
                    // The chosen friend is remembered in itemIndex; sendPacket's returnMenuState 5
                    // case reads the same row back through indexGrid[0].
                    openChatInput(new StringBuffer().append("发送给").append(entryTexts[0][indexGrid[0][itemIndex]]).toString(), "", 30);
                } else {
                    cancelAndReturn();
                }
                break;
        }
    }

    private void cancelAndReturn() {
        openScreen(6);
        closePopup();
    }

    private void handleDeleteFriendKey() {
        switch (currentKey) {
            case -11:
            case -7:
                openScreen(9);
                showFriendOptions(1);
                selectedIndex = itemIndex;
                break;
            case -6:
            case -5:
                // buyCount 0 selects the friend list in 1048836.
                buyCount = 0;
                queueCommand(1048836);
                break;
        }
    }

    /**
     * GameScreen.handleBagKey always sees the key first. The -7 key does nothing here when
     * leftKeyLabel is already 1.
     */
    private void handlePlayerInfoKey() {
        GameScreen.getInstance().handleBagKey(currentKey);
        switch (currentKey) {
            case -11:
            case -7:
                if (leftKeyLabel != 1) {
                    returnToDefaultNav();
                }
                break;
            case -6:
            case -5:
                // leftKeyLabel 8, 12 and 13 map to buyCount 0, 1 and 3 before 1048835 is queued.
                switch (leftKeyLabel) {
                    case 1:
                        returnToDefaultNav();
                        break;
                    case 8:
                        buyCount = 0;
                        queueCommand(1048835);
                        break;
                    case 12:
                        buyCount = 1;
                        queueCommand(1048835);
                        break;
                    case 13:
                        buyCount = 3;
                        queueCommand(1048835);
                        break;
                }
                break;
        }
    }

    /**
     * returnMenuState 73 calls clearSoftKeys instead of the plain reset to leftKeyLabel 1 and
     * rightKeyLabel 2.
     */
    private void returnToDefaultNav() {
        openScreen(returnMenuState);
        if (returnMenuState == 73) {
            clearSoftKeys();
        } else {
            leftKeyLabel = 1;
            rightKeyLabel = 2;
        }
    }

    private void handleLocalPlayerKey() {
        if (popupOpen) {
            switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // popupIndex follows the labels in showPlayerMenu(int): details, private chat,
                    // trade, team invite, add friend and add to blacklist.
                    switch (popupIndex) {
                        case 0:
                            queueCommand(1048834);
                            break;
                        case 1:
                            openChatInput(new StringBuffer().append("发送给").append(targetName).toString(), "", 30);
                            break;
                        case 2:
                            // GameState tables are set up before 657685 is queued.
                            GameState.initTables();
                            queueCommand(657685);
                            break;
                        case 3:
                            inviteToTeam();
                            break;
                        case 4:
                            buyCount = 0;
                            queueCommand(1048835);
                            break;
                        case 5:
                            buyCount = 1;
                            queueCommand(1048835);
                            break;
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    // The chosen row's time and name are stored now, so popup entry 1 can build
                    // its prompt from targetName.
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        targetId = entryIds[indexGrid[0][itemIndex]];
                        targetName = entryTexts[0][indexGrid[0][itemIndex]];
                        showPlayerMenu(0);
                    } else {
                        openScreen(20);
                    }
                    break;
            }
        }
    }

    private void inviteToTeam() {
        if (inTeam && !isLeader) {
            showNotice("只有队长才能邀请他人加入队伍");
        } else if (inTeam && isLeader && members.size() >= 4) {
            showNotice("队伍人数已满");
        } else {
            sendPacket(1507600);
            showNotice("邀请已发出，等待对方回应。");
        }
    }

    private void showPlayerMenu(int index) {
        openPopup(index);
        String[] options = {"查看详情", "私聊邀请", "交易邀请", "组队邀请", "加为好友", "加黑名单"};
        int player = indexGrid[0][itemIndex];
        // All six options are passed only when the race matches and indexGrid[2] is neither 0 nor
        // 1. Value 0 passes a count of 4 to copyMenu, and any other case passes 1.
        if (isOwnRace(entryTexts[1][player]) && indexGrid[2][player] != 1) {
            if (indexGrid[2][player] == 0) {
                copyMenu(options, 4);
            } else {
                actionOptions = options;
            }
        } else {
            copyMenu(options, 1);
        }
    }

    private void handleAppointKey() {
        switch (currentKey) {
        case -11:
        case -7:
            // confirmPending is set by a successful appointment in refreshMenu; back then reloads
            // the member list instead of reopening the old menu.
            if (confirmPending) {
                queueCommand(1573264);
            } else {
                openScreen(23);
                showMemberMenu(1);
                selectedIndex = itemIndex;
            }
            break;
        case -6:
        case -5:
            // The checks run in order. Rows below 3 can only be assigned when guildRank is 0.
            // Reassigning the same title is refused, and so is row 5 when the target's
            // indexGrid[1] value is already 6.
            if (selectedIndex < 3 && guildRank != 0) {
                errorFlag = 1;
                showNotice("您没有任命此职务的权限");
            } else if (actionOptions[selectedIndex].equals(entryTexts[0][indexGrid[0][itemIndex]])) {
                errorFlag = 1;
                showNotice("该玩家已担任此职务");
            } else if (selectedIndex == 5
                    && indexGrid[1][indexGrid[0][itemIndex]] == 6) {
                errorFlag = 1;
                showNotice("该玩家已经是普通会员");
            } else {
                queueCommand(1573216);
            }
            break;
        case Canvas.UP:
            moveCursorUp();
            break;
        case Canvas.DOWN:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleApplicantKey() {
        if (popupOpen) {
            switch (currentKey) {
            case -11:
            case -7:
                closePopup();
                break;
            case -6:
            case -5:
                // Option 0 views the applicant and the other option approves with 1573376.
                if (popupIndex == 0) {
                    queueCommand(1048834);
                } else {
                    queueCommand(1573376);
                }
                break;
            case Canvas.UP:
                moveOptionCursorUp();
                break;
            case Canvas.DOWN:
                moveOptionCursorDown();
                break;
            default:
                break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
            case -11:
            case -7:
                openScreen(21);
                break;
            case -6:
            case -5:
                if (itemCount > 0) {
                    itemIndex = selectedIndex;
                    showApproveMenu(0);
                } else {
                    openScreen(21);
                }
                break;
            default:
                break;
            }
        }
    }

    private void showApproveMenu(int index) {
        openPopup(index);
        String[] options = {"查看", "批准"};
        // isAdminRole decides whether the approve option is offered.
        if (isAdminRole()) {
            actionOptions = options;
        } else {
            copyMenu(options, 1);
        }
    }

    private void handleQuitGuildKey() {
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(21);
            break;
        case -6:
        case -5:
            queueCommand(1573168);
            break;
        default:
            break;
        }
    }

    private void handleMemberListKey() {
        if (popupOpen) {
            switch (currentKey) {
            case -11:
            case -7:
                closePopup();
                break;
            case -6:
            case -5:
                // Options follow showMemberMenu: view, appoint (which first requests the officer
                // list) and kick.
                switch (popupIndex) {
                case 0:
                    queueCommand(1048834);
                    break;
                case 1:
                    queueCommand(1573392);
                    break;
                case 2:
                    queueCommand(1573184);
                    break;
                default:
                    break;
                }
                break;
            case Canvas.UP:
                moveOptionCursorUp();
                break;
            case Canvas.DOWN:
                moveOptionCursorDown();
                break;
            default:
                break;
            }
        } else {
            handleNavigation();
            switch (currentKey) {
            case -11:
            case -7:
                openScreen(21);
                break;
            case -6:
            case -5:
                itemIndex = selectedIndex;
                confirmPending = false;
                showMemberMenu(0);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The full menu appears only when guildRank is below 2 and strictly below the target's value
     * in indexGrid[1]. For example, guildRank 1 against 3 gets all three options, and 1 against 1
     * does not.
     */
    private void showMemberMenu(int index) {
        openPopup(index);
        String[] options = {"查看信息", "任命职务", "踢出公会"};
        if (guildRank < 2 && guildRank < indexGrid[1][indexGrid[0][itemIndex]]) {
            actionOptions = options;
        } else {
            copyMenu(options, 1);
        }
    }

    private void handleCreateConfirmKey() {
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(31);
            break;
        case -6:
        case -5:
            queueCommand(1573136);
            break;
        default:
            break;
        }
    }

    private void handleDisbandKey() {
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(30);
            break;
        case -6:
        case -5:
            queueCommand(1573200);
            break;
        default:
            break;
        }
    }


    private void handleGuildEdit() {
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(30);
            break;
        case -6:
            // The name is checked first, then the intro, which must have at least five characters.
            if (containsSpace(entryTexts[0][0])) {
                showNotice("公会名称不能包含空格");
            } else if (isBlank(entryTexts[0][0])) {
                showNotice("公会名称不能为空");
            } else if (containsSpace(entryTexts[0][1])) {
                showNotice("公会介绍不能包含空格");
            } else if (!isBlank(entryTexts[0][1])
                    && entryTexts[0][1].length() >= 5) {
                openScreen(32);
            } else {
                showNotice("公会介绍不能少于5个字");
            }
            break;
        case -5:
            // Prompt limits are 5 characters for the name and 50 for the intro.
            switch (selectedIndex) {
            case 0:
                showPrompt("输入公会名称，不能包含空格", entryTexts[0][0], 5, TextField.ANY);
                break;
            case 1:
                showPrompt("输入公会介绍，不能包含空格", entryTexts[0][1], 50, TextField.ANY);
                break;
            default:
                break;
            }
            break;
        case Canvas.UP:
            moveCursorUp();
            break;
        case Canvas.LEFT:
            scrollUp();
            break;
        case Canvas.RIGHT:
            scrollDown();
            break;
        case Canvas.DOWN:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleGuildDetail() {
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(33);
            selectedIndex = itemIndex;
            break;
        case -6:
        case -5:
            // Confirm sends 1573152 with the id of the guild at itemIndex.
            queueCommand(1573152);
            break;
        case Canvas.LEFT:
            scrollUp();
            break;
        case Canvas.RIGHT:
            scrollDown();
            break;
        default:
            break;
        }
    }

    private void handleGuildListKey() {
        handleNavigation();
        switch (currentKey) {
        case -11:
        case -7:
            openScreen(30);
            break;
        case -6:
        case -5:
            // An empty guild list ignores confirm.
            if (itemCount > 0) {
                itemIndex = selectedIndex;
                queueCommand(1573232);
            }
            break;
        default:
            break;
        }
    }

    private void handleGuildServiceKey() {
        switch (currentKey) {
        case -11:
        case -7:
            GameScreen.getInstance().enterState((byte) 16, 0);
            break;
        case -6:
        case -5:
            // The break stops the second check from running. Only guildRank 0 opens screen 35;
            // every other case resets currentPage to 1 before queueing.
            if (guildRank < 0 && selectedIndex == 0) {
                queueCommand(1573440);
                break;
            }
            if (guildRank == 0 && selectedIndex == 0) {
                openScreen(35);
            } else {
                currentPage = 1;
                queueCommand(1573248);
            }
            break;
        case Canvas.UP:
            moveCursorUp();
            break;
        case Canvas.DOWN:
            moveCursorDown();
            break;
        default:
            break;
        }
    }


    private void handleChannelSwitchKey() {
        switch (currentKey) {
        case -11:
        case -7:
        // All four soft keys leave to state 26; the mute bytes were already changed in place.
        case -6:
        case -5:
            GameScreen.getInstance().enterState((byte) 26, 9);
            break;
        case Canvas.UP:
            moveCursorUp();
            break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
            // Flips the byte between 0 and 1.
            mutedChannels[selectedIndex] = (byte) (1 - mutedChannels[selectedIndex]);
            break;
        case Canvas.DOWN:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleChatKey() {
        if (popupOpen) {
            // For a single channel, or the all-channel option list, confirm is matched by label.
            // Otherwise the popup is the channel list from selectChannel, and confirm opens input
            // for the chosen channel.
            if (channelType != -1 || deleteAll) {
                switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    String label = actionOptions[popupIndex];
                    if (label.equals("选择频道")) {
                        selectChannel(0);
                    } else if (label.equals("重复发言")) {
                        // The last lastSentText is copied into inputText before sending, so the repeat
                        // uses the previous text.
                        inputText = lastSentText;
                        sendPacket(1638672);
                    } else if (label.equals("输入发言")) {
                        sendPrivateMessage();
                    } else if (label.equals("回复信息")) {
                        sendReply();
                    } else if (label.equals("好友列表")) {
                        // The friend list opens in the chat-friend picker because refreshing from
                        // menuState 6 opens screen 5.
                        queueCommand(1048833);
                    } else if (label.equals("查看道具")) {
                        showItemDetail(colorCode == 1);
                    }
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
                default:
                    break;
                }
            } else {
                switch (currentKey) {
                case -11:
                case -7:
                    closePopup();
                    break;
                case -6:
                case -5:
                    // The chosen channel is popupIndex, which sendPacket maps to a channel when
                    // the text is sent.
                    openChatInput("发送到" + actionOptions[popupIndex], "", 30);
                    break;
                case Canvas.UP:
                    moveOptionCursorUp();
                    break;
                case Canvas.DOWN:
                    moveOptionCursorDown();
                    break;
                default:
                    break;
                }
            }
        } else {
            switch (currentKey) {
            case -11:
            case -7:
                // Back clears any pending paging and returns to the channel menu.
                pagingDirection = 0;
                openScreen(2);
                break;
            case -6:
                pagingDirection = 0;
                if (leftKeyLabel == 5) {
                    openPopup(0);
                    showChatOptions();
                }
                break;
            case -5:
                pagingDirection = 0;
                // The message goes straight to input only for a normal channel with no selected
                // entry. A private chat (channel 4) also needs a recipient in chatTargetName.
                // Otherwise the option list opens, but only while leftKeyLabel is 5.
                if (selectedEntry != 0 || channelType == -1 || channelType == 6 || (channelType == 4 && chatTargetName.length() <= 0)) {
                    if (leftKeyLabel == 5) {
                        openPopup(0);
                        showChatOptions();
                    }
                } else {
                    sendPrivateMessage();
                }
                break;
            case Canvas.UP:
                // UP only arms paging; updateHistoryPaging performs it.
                if (channelItemCount() > 0) {
                    pagingDirection = 1;
                }
                break;
            case Canvas.LEFT:
                pagingDirection = 0;
                // selectedLink stays within 0 .. size-1 of the selected entry's list, because
                // loadSelectedLink reads elementAt(selectedLink).
                if (selectedHasLinks() && selectedLink > 0) {
                    selectedLink--;
                }
                break;
            case Canvas.RIGHT:
                pagingDirection = 0;
                if (selectedHasLinks() && selectedLink < ((Vector) getChatEntry(selectedEntry - 1, 4)).size() - 1) {
                    selectedLink++;
                }
                break;
            case Canvas.DOWN:
                if (selectedEntry > 0) {
                    pagingDirection = -1;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The option list is replaced by the five channel names and deleteAll is cleared, so the next
     * confirm in handleChatKey takes the "发送到" branch. The cursor starts at the given channel.
     */
    private void selectChannel(int channel) {
        actionOptions = new String[]{"世界频道", "地图频道", "公会频道", "组队频道", "种族频道"};
        deleteAll = false;
        // With five names and no private channel, index 4 is the last name; sendPacket sends it as
        // channel 5.
        popupIndex = channel;
    }

    private void sendReply() {
        // Prompt for the reply target loaded by loadReplyTarget; sendPacket then redirects the
        // message to it.
        openChatInput("发送给" + targetName, "", 30);
    }

    private void sendPrivateMessage() {
        openChatInput(
                (channelType == 4 ? "发送给" + chatTargetName
                        : "发送到" + channelNames[channelType]), "", 30);
    }

    /**
     * The labels in these rows are compared as exact strings in handleChatKey, so a renamed
     * label stops dispatching. Channel -1 only uses rows 17-24 and channel 6 only uses row 0, so
     * neither ever offers "输入发言". That keeps sendPrivateMessage from indexing channelNames with -1
     * or 6.
     */
    private void showChatOptions() {
        String[][] options = {{"查看道具"}, {"好友列表"},
                {"回复信息", "好友列表"}, {"查看道具", "好友列表"},
                {"查看道具", "回复信息", "好友列表"}, {"输入发言", "重复发言", "好友列表"},
                {"回复信息", "输入发言", "重复发言", "好友列表"},
                {"查看道具", "输入发言", "重复发言", "好友列表"},
                {"查看道具", "回复信息", "输入发言", "重复发言", "好友列表"}, {"输入发言"},
                {"回复信息", "输入发言"}, {"查看道具", "输入发言"},
                {"查看道具", "回复信息", "输入发言"}, {"输入发言", "重复发言"},
                {"回复信息", "输入发言", "重复发言"}, {"查看道具", "输入发言", "重复发言"},
                {"查看道具", "回复信息", "输入发言", "重复发言"}, {"选择频道", "好友列表"},
                {"回复信息", "选择频道", "好友列表"}, {"查看道具", "选择频道", "好友列表"},
                {"查看道具", "回复信息", "选择频道", "好友列表"},
                {"选择频道", "好友列表", "重复发言"},
                {"回复信息", "选择频道", "好友列表", "重复发言"},
                {"查看道具", "选择频道", "好友列表", "重复发言"},
                {"查看道具", "回复信息", "选择频道", "好友列表", "重复发言"}};
        switch (channelType) {
        case -1:
            // Rows from 17 add 选择频道 for the all-channel view, rows from 9 are for single channels,
            // and private chat uses rows 1 to 8, where having a chat target adds the input
            // entries.
            chooseMenu(options, 17, lastSentText.length() > 0);
            break;
        case 4:
            chooseMenu(options, 1, chatTargetName.length() > 0);
            break;
        case 6:
            actionOptions = options[0];
            loadSelectedLink();
            break;
        default:
            chooseMenu(options, 9, lastSentText.length() > 0);
            break;
        }
        // deleteAll marks the popup as the all-channel option list, so confirm is matched by label
        // and a send reuses lastChannel.
        if (channelType == -1) {
            deleteAll = true;
        }
    }

    public void updateSelection() {
        // Returns to the screen that opened the input and restores its cursor from itemIndex.
        openScreen(returnMenuState);
        switch (menuState) {
        case 5:
            selectedIndex = itemIndex;
            break;
        case 6:
        case 7:
        case 9:
            // With a popup open, leftKeyLabel is 1 rather than 5, so closing it through closePopup
            // restores 5.
            if (popupOpen) {
                leftKeyLabel = 1;
            } else {
                leftKeyLabel = 5;
            }
            selectedIndex = itemIndex;
            break;
        case 73:
            leftKeyLabel = 0;
            selectedIndex = 4;
            break;
        default:
            break;
        }
    }

    /**
     * Worked example: the default channel with text in lastSentText gives offset 9 + 4 = 13; a reply
     * target plus loaded entries then picks row 13 + 3 = 16, {"查看道具", "回复信息", "输入发言", "重复发言"}. The
     * rows of showChatOptions must keep this bit layout, and the largest index, 17 + 4 + 3 = 24,
     * is its last row.
     */
    private void chooseMenu(String[][] options, int base, boolean canRepeat) {
        // row offset: +4 when there is text to repeat, +1 for reply, +2 for item view
        int offset = base + (canRepeat ? 4 : 0);
        // loadReplyTarget runs first and sets targetName and replyTargetId. tryLoadSelectedLink
        // runs exactly once on either branch, and as a side effect it sets colorCode and itemId
        // for "查看道具".
        if (loadReplyTarget()) {
            if (tryLoadSelectedLink()) {
                actionOptions = options[offset + 3];
            } else {
                actionOptions = options[offset + 1];
            }
        } else if (tryLoadSelectedLink()) {
            actionOptions = options[offset + 2];
        } else {
            actionOptions = options[offset];
        }
    }

    /**
     * selectedEntry is 1-based, and 0 means no entry is selected. An entry counts only if field 1
     * differs from getSelfId(), so a player is never offered a reply to their own message. On
     * channel -1 an entry whose byte is 6 is also skipped.
     */
    private boolean loadReplyTarget() {
        if (selectedEntry > 0
                && (channelType != -1 || getEntryChannel(selectedEntry - 1) != 6)
                && ((Long) getChatEntry(selectedEntry - 1, 1)).longValue() != getSelfId()) {
            replyTargetId = (Long) getChatEntry(selectedEntry - 1, 1);
            targetName = (String) getChatEntry(selectedEntry - 1, 2);
            return true;
        }
        return false;
    }

    private boolean tryLoadSelectedLink() {
        if (selectedHasLinks()) {
            loadSelectedLink();
            return true;
        }
        return false;
    }

    private boolean selectedHasLinks() {
        // selectedEntry is 1-based, so entry selectedEntry - 1 is read.
        return selectedEntry > 0 && ((Vector) getChatEntry(selectedEntry - 1, 4)).size() > 0;
    }

    private void loadSelectedLink() {
        // selectedLink must be below the link count, which handleChatKey keeps.
        Vector link = (Vector) ((Vector) getChatEntry(selectedEntry - 1, 4)).elementAt(selectedLink);
        colorCode = ((Byte) link.elementAt(0)).byteValue();
        itemId = (Long) link.elementAt(1);
    }

    private void handleGuildInfoKey() {
        switch (currentKey) {
        case -11:
        case -7:
        case -6:
        case -5:
            openScreen(21);
            break;
        case Canvas.LEFT:
            scrollUp();
            break;
        case Canvas.RIGHT:
            scrollDown();
            break;
        default:
            break;
        }
    }

    private void applyMailOption(int option) {
        // Option 0 requests the inbox; option 1 starts a new mail with confirmStep 0, so backing
        // out of the mail type screen returns to the mail menu.
        switch (option) {
        case 0:
            queueCommand(983297);
            break;
        case 1:
            confirmStep = 0;
            openScreen(43);
            break;
        default:
            break;
        }
    }

    private void handleWarehouseKey() {
        if (popupOpen) {
            switch (currentKey) {
            case -11:
            case -7:
                closePopup();
                break;
            case -6:
            case -5:
                // popupIndex follows showItemMenu: select or cancel, 提交, 查看, 舍弃 and 拆分.
                switch (popupIndex) {
                case 0:
                    toggleSelectedItem();
                    closePopup();
                    break;
                case 1:
                    if (countSelected(flags) == 0) {
                        showNotice("没有可以提交的物品");
                    } else {
                        queueCommand(657670);
                    }
                    break;
                case 2:
                    showItemDetail(colorCode == 1);
                    break;
                case 3:
                    queueCommand(657683);
                    break;
                case 4:
                    showPrompt("输入拆分数量", "", 2, TextField.NUMERIC);
                    break;
                default:
                    break;
                }
                break;
            case Canvas.UP:
                moveOptionCursorUp();
                break;
            case Canvas.DOWN:
                moveOptionCursorDown();
                break;
            default:
                break;
            }
        } else {
            switch (currentKey) {
            case -11:
            case -7:
                GameScreen.getInstance().enterState((byte) 16, 0);
                break;
            case -6:
                // Both soft keys act only when the current slot holds items.
                if (hasMoreThan(0)) {
                    showItemMenu(0);
                }
                break;
            case -5:
                if (hasMoreThan(0)) {
                    toggleSelectedItem();
                }
                break;
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                switch (GameScreen.subState) {
                case 0:
                    GameScreen.getInstance().moveGoodsCursor(currentKey);
                    // Leaving the goods grid downward onto the tab bar starts the marks over.
                    if (currentKey == Canvas.DOWN && GameScreen.subState == 1) {
                        resetMarks();
                    }
                    break;
                case 1:
                    GameScreen.getInstance().moveTabCursor(currentKey, 3);
                    break;
                default:
                    GameScreen.getInstance().moveList(currentKey);
                    if (currentKey == Canvas.UP && GameScreen.subState == 1) {
                        resetMarks();
                    }
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Closing the popup sets leftKeyLabel to 5, which handleChatKey needs before it will reopen
     * the option list.
     */
    public void closePopup() {
        TouchGroupManager.activate("802");
        popupOpen = false;
        leftKeyLabel = 5;
    }

    public void refreshList() {
        // The count comes from goods when subState is 0 and from itemData otherwise. flags
        // must be no longer than that table.
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 1 && itemCountAt(i) == 0L) {
                flags[i] = 0;
            }
        }
    }

    private long itemCountAt(int index) {
        return GameScreen.subState == 0 ? GameScreen.goods[index][2] : GameScreen.itemData[index][2];
    }

    public void handleEvent() {
        // Reissues the listing request for the current attachment or warehouse page.
        if (menuState == 45) {
            openScreenCode(GameScreen.subIndex);
        } else if (menuState == 70) {
            if (GameScreen.subState == 0) {
                openCategory(colorCode);
            } else if (GameScreen.subState > 1) {
                openScreenCode(colorCode);
            }
        }
    }

    /**
     * Flips the selection flag (0 or 1) of the current slot. A new selection is refused once the
     * number of selected slots reaches the number of entries whose column 2 is zero in the other
     * table, the one that 提交 moves them into.
     */
    private void toggleSelectedItem() {
        if(isSelected()) 
        {
            flags[ currentSlot() ] = 0;
        } else  if( canSelectMore() ) {
            flags[ currentSlot() ] = 1;
        } else {
            showNotice( "无法再放入更多东西" );
        }
    }
    
    // Crossing the tab bar moves the selection between the goods grid and the bag, so the marks
    // start over in an array that covers either table.
    private void resetMarks() {
        flags = new byte[Math.max(GameScreen.goods.length, GameScreen.itemData.length)];
    }

    public void clearMarks() {
        for(int i=0;i<flags.length;i++)
            flags[i]=0;
    }
   
    /**
     * Zeroes column 2 of every row whose flag is 1. table must have at least flags.length rows, and
     * rows are matched to flags by index.
     */
    public void clearMarkedRows(long[][] table) {
        for(int i=0;i<flags.length;i++)
            if( flags[i]==1 )
              	table[i][2] = 0L;
    }
    
    /**
     * Free rows are counted in the table the marked items go to: itemData (the bag) while the
     * marks are in goods (bagMode 0), goods otherwise.
     */
    private boolean canSelectMore() {
        return countSelected( flags ) < countAvailable( GameScreen.bagMode==0 ? GameScreen.itemData : GameScreen.goods );
    }
    
    private int countAvailable(long[][] table) {
        // Counts rows whose column 2 is zero; hasMoreThan and itemCountAt read the same column as
        // a count.
        int count=0;
        for(int i=0;i<table.length;i++)
            if( table[i][2]==0L )
                count++;
        
        return count;
    }
    
	private int countSelected( byte[] marks) {
        // Counts positive marks; toggleSelectedItem writes only 0 and 1.
        int count=0;
        for(int i=0;i<marks.length;i++)
            if( marks[i] > 0 )
                count++;
        
        return count;
    }
    
	private int currentSlot() {
        // bagMode 0 addresses goods by goodsIndex; other modes address itemData by itemIndex.
        return GameScreen.bagMode==0 ? GameScreen.goodsIndex : GameScreen.itemIndex;
    }

    private void showItemMenu( int i) {
        openPopup( i );
		// itemId is captured for the view and discard requests.
		itemId = getCurrentEntry( 0 );
        String [] options = new String[] { isSelected() ?"取消":"选中","提交","查看","舍弃","拆分" };
        
        // A stack of one drops 拆分, the last option.
        if( hasMoreThan(1)) {
            actionOptions = options;
        } else {
            copyMenu( options, 4 );
        }
    }

    public boolean isSelected() {
        return flags[ currentSlot() ] == 1;
    }

	public void openCategory(int category) {
  		// colorCode keeps the category so handleEvent can request the same one again.
  		colorCode = category;
		queueCommand( 657669 );
	}
    
    private boolean hasMoreThan(int i) {
        // bagMode 0 reads goods at goodsIndex, modes above 1 read itemData at itemIndex, and
        // bagMode 1 always gives false.
        return GameScreen.bagMode==0 && GameScreen.goods[ GameScreen.goodsIndex ][2] > i || GameScreen.bagMode > 1 && GameScreen.itemData[ GameScreen.itemIndex ][2] > i;
    }
    
    private long getCurrentEntry( int i ) {
        return GameScreen.bagMode==0 ? GameScreen.goods[ GameScreen.goodsIndex ][i] : GameScreen.itemData[ GameScreen.itemIndex ][i];
    }
    
	public boolean isBagView() {
		return GameScreen.canvasState == 16 && GameScreen.getInstance().action == 7;
	}
    
	public boolean isWarehouseMenu() {
        return GameScreen.canvasState == 14 && menuState == 70;
    }
    
    public boolean isPlayerInfoMenu() {
        return GameScreen.canvasState == 14 && menuState == 8 ;
    }
    
    public boolean isGemPickMenu() {
        return GameScreen.canvasState==14 && menuState == 67;
    }
    
    public boolean isEquipPickMenu() {
        return GameScreen.canvasState == 14 && ( menuState == 66 || menuState == 53 );
    }

    // The warehouse (menuState 70) is the shown item view.
    public boolean isShopView() {
        return isWarehouseMenu();
    }

    // A list reload closes the option popup the action was started from.
    public void updateView() {
        closePopup();
    }

    // Cursor of the goods grid (bagMode 0), as onCommandDone restores it.
    public void selectItem(int i) {
        GameScreen.goodsIndex = i;
    }

    // Cursor of the other bag modes, as onCommandDone restores it.
    public void selectOtherItem(int i) {
        GameScreen.itemIndex = i;
    }

    public void showError(String message) {
        showNotice(message);
    }

    private void applyFriendsOption( int option) {
        switch( option) {
        // Options 2, 4 and 6 store themselves in selectedIndex, which queueCommand(1048833) maps
        // to list types 1, 0 and 3.
        case 0:
            queueCommand( 1048838 );
            break;
        case 1:
    		showPrompt("\u8F93\u5165\u73A9\u5BB6\u540D\u79F0\uFF0C\u4E0D\u80FD\u5305\u542B\u7A7A\u683C", "", 6, TextField.ANY);
		break;
        case 2:
        case 4:
        case 6:
            selectedIndex = option;
            queueCommand( 1048833 );
            break;
        case 3:
            openScreen( 38 );
            break;
        case 5:
            queueCommand( 1573408 );
            break;
        default:
            break;
        }
    }
    
    /**
     * Lists longer than pageRows use pages of pageRows - 2 rows. UP and DOWN step by one row, and
     * LEFT and RIGHT jump a page. Shorter lists only step by one and stop at both ends without
     * wrapping.
     */
    private final void handleNavigation() {
        if(itemCount > 0) {
            if(itemCount > pageRows) {
                switch(currentKey) {
                case Canvas.UP: 
                    pageUp( itemCount, pageRows -2);
                    break;
                case Canvas.LEFT:
                    pageLeft(itemCount, pageRows -2 );
                    break;
                case Canvas.RIGHT: 
                    pageRight(itemCount, pageRows -2 );
                    break;
                case Canvas.DOWN: 
                    pageDown(itemCount, pageRows -2 );
                    break;
                default:
                    break;
                }
            }
            else {
                switch (currentKey) {
                case Canvas.UP: 
                    if(selectedIndex > 0) {
                        selectedIndex--;
                    }
                    break;
                case Canvas.DOWN: 
                    if(selectedIndex < itemCount -1)
                        selectedIndex++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    private final void updateCursorFromInput() {
        GameScreen.getInstance();
        // The grid has at most three columns and ceilDiv(length, 3) rows. Example: 8 options give
        // 3 columns and 3 rows.
        selectedIndex = GameScreen.wrapIndexWithSpan( selectedIndex, actionOptions.length < 3 ? actionOptions.length : 3, ceilDiv(actionOptions.length, 3), actionOptions.length, currentKey );
    }
    
    private void moveCursorUp() {
        // Up from the first option wraps to the last.
        selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : actionOptions.length - 1;
    }
    
    private void moveOptionCursorUp() {
        popupIndex = popupIndex > 0 ? popupIndex - 1 : actionOptions.length - 1;
    }
    
    private void moveCursorDown() {
       selectedIndex = selectedIndex < actionOptions.length - 1 ? selectedIndex + 1 : 0;
    }
    
    private void moveOptionCursorDown() {
        popupIndex = popupIndex < actionOptions.length - 1 ? popupIndex + 1 : 0;
    }
	
    /**
     * bodyPage stays in the range 1..bodyPageCount.
     */
    private void scrollUp() {
        if( bodyPage > 1 )
            bodyPage--;
    }
    
    private void scrollDown() {
        if( bodyPage < bodyPageCount )
            bodyPage++;
    }
    
    /**
     * Pages are numbered from 1. With perPage = 4, moving to index 7 gives page 7 / 4 + 1 = 2.
     */
    private void pageUp( int count , int perPage) {
        if(selectedIndex > 0) {
            selectedIndex--;
            currentPage = selectedIndex / perPage + 1;
        }
    }
    
    private void pageDown( int count , int perPage) {
        if(selectedIndex < count -1) {
            selectedIndex++;
            currentPage = selectedIndex / perPage + 1;
        }
    }
    
    /**
     * Jumps to the first row of the previous page. With perPage = 4 and selectedIndex 9, this gives
     * 9 / 4 * 4 - 4 = 4.
     */
    private void pageLeft( int count , int perPage) {
        if(currentPage > 1) {
            selectedIndex = selectedIndex / perPage * perPage - perPage;
            currentPage--;
        }
    }
    
    /**
     * Jumps to the first row of the next page. With perPage = 4 and selectedIndex 9, this gives
     * 8 + 4 = 12.
     */
    private void pageRight( int count , int perPage) {
        if(currentPage < maxItemCount) {
            selectedIndex = selectedIndex / perPage * perPage + perPage;
            currentPage++;
        }
    }

    public void showPrompt(String title, String text, int maxSize, int constraints) {
        // The prompt replaces the current screen; its text comes back through onTextSubmitted.
        Game.instance.setScreen( new InputTextBox(title, text, maxSize, constraints) );
    }
    
	/**
	 * returnMenuState keeps the current menuState so it can be returned to after input.
	 */
	public void openChatInput(String title, String text, int maxSize) {
		itemTags.removeAllElements();
		returnMenuState = menuState;
    
		Game.instance.setScreen( new ChatInputForm(title, text, maxSize) );
	}
    
	public void showTextInput(String title, String text, String label, int maxSize, int constraints) {
		Form form = new Form(title);

		// The form's commands are handled by NicknameCommandListener, which is given the text
		// field.
		TextField textField = new TextField(label, text, maxSize, constraints);
		Command okCommand = new Command("\u786E\u5B9A", Command.OK, 1);
		Command cancelCommand = new Command("\u53D6\u6D88", Command.CANCEL, 1);

		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.append(textField);
		form.setCommandListener(new NicknameCommandListener(textField));
        Game.instance.setScreen( form );
	}
    
    public void promptGiftMoney(long amount) {
	    showPrompt("\u8F93\u5165\u8D60\u9001\u91D1\u94B1\u6570", String.valueOf(amount ), 8, TextField.NUMERIC);
	}

	public void onTextSubmitted(String text) {
		// Text typed into a prompt arrives here and is routed by the menuState that opened the
		// prompt.
		switch (menuState) {
		case 10:
		case 11:
		case 20:
			// Player-name prompts reject spaces and blanks with errorFlag 1, so refreshMenu does
			// nothing when the notice closes.
			if(containsSpace(text)) {
			    errorFlag = 1;
				showSpaceError();
				break;
            }
            
            if(isBlank(text)) {
			    errorFlag = 1;
				showNotice("\u73A9\u5BB6\u540D\u79F0\u4E0D\u80FD\u4E3A\u7A7A");
				break;
            }
            
            inputText = text;
			queueCommand( 1048837 );
			break;

		case 31:
			if (containsSpace(text)) {
				showSpaceError();
				break;
			}

			// The guild intro also sets the page count so the paged box can show it.
			switch (selectedIndex) {
			case 0:
				entryTexts[0][0] = text;
				break;

			case 1:
				layoutText(text, guildIntroMaxLength);
				entryTexts[0][1] = text;
				break;

			default:
				break;
			}
			break;

		case 44:
			if (containsSpace(text)) {
				showSpaceError();
				break;
			}

			switch (selectedIndex) {
			case 1:
				bodyTexts[1] = text;
				break;

			case 2:
				layoutText(text, mailBodyMaxLength);
				bodyTexts[2] = text;
				break;

			case 4:
				if (text.length() > 0) {
					// A non-numeric string makes parseLong throw; onKey's catch then swallows it.
					moneyAmount = Long.parseLong(text);
					// With mailType 2, the amount is capped at the current gold.
					if (mailType == 2)
						moneyAmount = Math
								.min(moneyAmount, getGoldValue());
				}
				break;

			default:
				break;
			}
			break;

		case 45:
		case 70:
			if (text.length() > 0) {
				amount = Integer.parseInt(text);

				// A split amount must be positive and below the stack size, so at least one item
				// stays. Example: a stack of 5 accepts 1 to 4.
				if (amount > 0 && (menuState != 45 || amount < GameScreen.getInstance().getSelectedValue(2))
						&& (menuState != 70 || amount < getCurrentEntry(2))) {
					queueCommand( 657684 );
					break;
				}
				showNotice("\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u6570\u91CF\uFF01");
			}
			break;

		default:
			break;
		}
	}
    
	// inserts the text paired with each known code found in the input
	private void expandEmoticons() {
		// offset counts the characters already inserted, since strBuf grows while inputText is
		// scanned. Example: with tags A and B, B's marker goes in at B's index plus the length of
		// A's marker.
		int offset = 0;
		StringBuffer strBuf = new StringBuffer(inputText);
		for (int i = 0; i < inputText.length(); i++) {
		    if (inputText.charAt(i) == '[') {
			for (int j = 0; j < itemTags.size(); j++) {
			    String tag = (String) ((Vector) itemTags
						    .elementAt(j)).elementAt(0);
			    if (inputText.startsWith(tag, i)) {
				String marker = (String) ((Vector) itemTags
						.elementAt(j)).elementAt(1);
				strBuf.insert( offset+i, marker );
				offset +=marker.length();
				// After a match the scan skips the rest of the tag.
				i += tag.length() -1;
				break;
			    }
			}
		    }
		}
		
		inputText = strBuf.toString();
	}

	private void showSpaceError() {
		showNotice("\u4FE1\u606F\u4E2D\u4E0D\u80FD\u5305\u542B\u7A7A\u683C");
	}

	private boolean containsSpace(String text) {
		// Only the ASCII space counts.
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == ' ')
				return true;

		return false;
	}
    
	private boolean isBlank(String text) {
		// An empty string counts as blank.
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) != ' ')
				return false;

		return true;
	}

	private boolean isAdminRole() {
	    // True for guildRank 0, 1, 4 or 5, and also for any negative value.
	    return guildRank < 2 || guildRank==4 || guildRank ==5;
	}

    /**
     * savedPageCount and savedCurrentPage hold maxItemCount and currentPage. The arrays are stored
     * by reference, so edits made to them after saving also show after restoring.
     */
    private void saveState() {
		savedItemCount = itemCount;
		savedPageCount = maxItemCount;
		savedCurrentPage = currentPage;
		savedEntryTexts = entryTexts;
		savedIndexGrid = indexGrid;
		savedEntryIds = entryIds;
	}
    
	private void restoreState() {
		itemCount = savedItemCount;
		maxItemCount = savedPageCount;
		currentPage = savedCurrentPage;
		entryTexts = savedEntryTexts;
		indexGrid = savedIndexGrid;
		entryIds = savedEntryIds;
	}

	public long getGoldValue() {
  		// GameScreen.gold is the only money source; deductMoney writes it back.
  		return GameScreen.gold;
	}

	private void openPopup(int i) {
		// While a popup is open the soft keys use codes 1 and 2; closePopup sets the left key back
		// to 5.
		leftKeyLabel = 1;
		rightKeyLabel = 2;
		popupOpen = true;
		popupIndex = i;
	}

    /**
     * selectedIndex and leftKeyLabel are reset before the switch, so the cases below can override
     * them.
     */
    public void openScreen(int screenCode) {
        setMenuState( screenCode );
        selectedIndex = 0;
        leftKeyLabel = 1;
        rightKeyLabel = 2;
        // Each case finishes the screen's setup, such as its option list, popup state or bag mode.
        switch(menuState) {
		case 1:
            actionOptions = channelSwitchItems;
            break;
        case 2:
            showChannelMenu();
            break;
        case 6:
            loadedCount = 0;
            closePopup();
            // channelType 6 clears leftKeyLabel after closePopup.
            if (channelType == 6)
                leftKeyLabel = 0;
            break;
		// List screens show the options label only when the list has entries.
		case 7:
		case 9:
		case 25:
        case 39:
            popupOpen = false;
            if(itemCount > 0)
                leftKeyLabel = 5;
            break;
        case 10:
        case 11:
        case 23:
		case 40:
        case 62:
        case 63:
            closePopup();
			break;
        case 12:
            showDeleteFriendConfirm();
            break;
		case 20:
            showFriendsMenu();
            break;
        case 21:
            showManageMenu();
            break;
        case 24:
            showQuitConfirm();
            break;
        case 30:
            showGuildMenu();
            break;
        case 31:
            showCreateGuild();
            break;
        case 32:
            showCreateConfirm();
            break;
		case 34: 
			// The guild detail from the guild list offers the join label.
			leftKeyLabel = 6;
			break;
        case 35:
        	showDisbandConfirm();
            break;
		case 38:
            showMailMenu();
			break;
        case 43:
            showMailTypeMenu();
            break;
        case 44:
            initCompose();
            break;
        case 45:
        case 70:
			closePopup();
            resetSelection();
            break;
        case 46:
            showTradeConfirm();
            break;
        case 50:
            showTeamMenu();
            break;
        case 51:
            showTeamMembers();
            break;
        case 52:
            showRepairAllConfirm();
            break;
        case 53:
            // The repair list uses the repair label and bag mode 3.
            leftKeyLabel = 15;
			GameScreen.getInstance();
			GameScreen.setBagMode( 3 );
            break;
        case 54:
            showRepairConfirm();
            break;
        case 60:
            showEquipMenu();
            break;
        case 64:
            prepareInlayScreen();
            break;
        case 65:
			showDrillConfirm();
            break;
        case 67:
			GameScreen.getInstance();
			GameScreen.setBagMode( 4 );
            break;
        case 73:
            showTargetPlayerMenu();
            break;
        default:
            break;
		}
    }

    private void clearSoftKeys() {
        leftKeyLabel = 0;
        rightKeyLabel =0;
    }
    
    private void resetSelection() {
        GameScreen.getInstance();
        // The attachment and warehouse screens start on the first bag item in bag mode 2.
        GameScreen.subIndex=0;
        GameScreen.getInstance();
		GameScreen.setBagMode( 2 );
        GameScreen.itemIndex=0;
    }
    
    private void showManageMenu() {
        this.clearSoftKeys();
		actionOptions = ((new String[] { "\u8BE6\u60C5", "\u6210\u5458",
				"\u7BA1\u7406", "\u9000\u4F1A" }));
    }
    
    private void showChannelMenu() {
        this.clearSoftKeys();
		actionOptions = (channelMenuItems);
    	// The cursor starts on the fifth label.
    	selectedIndex = 4;
    }
    
    private void showFriendsMenu() {
        this.clearSoftKeys();
		actionOptions = (new String[] { "\u641C\u7D22", "\u4EA4\u53CB",
				"\u9ED1\u540D\u5355", "\u90AE\u4EF6", "\u597D\u53CB",
				"\u516C\u4F1A", "\u4EC7\u4EBA" });
		// The cursor starts on index 4, which applyFriendsOption sends as list type 0.
		selectedIndex = 4;
    }
    
    /**
     * GameScreen.menuPlayer must be non-null. showPlayerMenu sets menuState to 73 itself, so
     * this also works when called outside openScreen.
     */
    private void showTargetPlayerMenu() {
        showPlayerMenu();
        targetId = GameScreen.menuPlayer.getId();
        targetName = GameScreen.menuPlayer.getName();
    }
    
	private void showPlayerMenu() {
		// The menu sets its own state, so it also works when called outside openScreen.
		setMenuState( 73 );
		clearSoftKeys();
		actionOptions = ((new String[] { "\u67E5\u770B", "\u4EA4\u53CB",
				"\u90AE\u4EF6", "\u5C4F\u853D", "\u79C1\u804A", "\u4EA4\u6613",
				"\u7EC4\u961F", "\u5207\u78CB" }));
		selectedIndex = 4;
	}
    
	private void copyMenu(String[] values, int count) {
		// Keeps the first count values; count must not exceed values.length.
		actionOptions = (new String[count]);
		for (int i = 0; i < actionOptions.length; i++)
			actionOptions[i] = values[i];

	}
    
    private void showMailMenu() {
        clearSoftKeys();
		actionOptions = ((new String[] { "\u6536\u4EF6\u7BB1", "\u5199\u90AE\u4EF6" }));
    }

	private byte getEntryChannel(int index) {
		// Field 0 of a chat entry, the channel byte.
		return ((Byte) this
				.getChatEntry(index, 0));
	}

	/**
	 * A negative guildRank gets labels[0], zero gets labels[1], and any positive value gets
	 * labels[2].
	 */
	private void showGuildMenu() {
        String labels [][] = { {"建立公会","查询公会"},{"解散公会","查询公会"},{"查询公会"}};
        if( guildRank < 0 ) {
            actionOptions = labels[0];
        } else if( guildRank ==0 ) {
            actionOptions = labels[1];
        } else {
            actionOptions = labels[2];
        }
    }
    
    private void showCreateGuild() {
		actionOptions = (new String[] { "\u8F93\u5165\u516C\u4F1A\u540D\u79F0",
				"\u8F93\u5165\u516C\u4F1A\u7B80\u4ECB" });
        bodyPage = 1;
    }
    
    private void showCreateConfirm() {
        clearSoftKeys();
		// The name is the second line; the empty last line is where drawSystemAlert draws the
		// cost.
		actionOptions = ((new String[] { "\u786E\u8BA4\u5EFA\u7ACB\u516C\u4F1A",
				entryTexts[0][0], "\u8D39\u7528", "" }));
    }

    private void showDisbandConfirm() {
        clearSoftKeys();
		actionOptions = ((new String[] { "\u786E\u8BA4\u89E3\u6563\u516C\u4F1A",
				inputText }));
    }
    
	private void showQuitConfirm() {
        this.clearSoftKeys();
		actionOptions = ((new String[] { "\u786E\u8BA4\u9000\u51FA\u516C\u4F1A",
				inputText }));
    }

	private void showRepairAllConfirm() {
        this.clearSoftKeys();
		actionOptions = (new String[] { "\u786E\u8BA4\u4FEE\u7406\u6240\u6709\u88C5\u5907",
				"\u8D39\u7528","" });
    }

	private void showRepairConfirm() {
        this.clearSoftKeys();
		actionOptions = (new String[] { "\u786E\u8BA4\u4FEE\u7406\u88C5\u5907", "\u8D39\u7528", "" });
    }

    private void showDeleteMailConfirm(boolean isAll) {
        // deleteAll chooses between one mail and all mail, both here and in handleDeleteMailKey.
        deleteAll = isAll;
        setMenuState(41);
        this.clearSoftKeys();
		actionOptions = (new String[] { "\u786E\u8BA4\u5220\u9664\u90AE\u4EF6",
				deleteAll ? "\u5168\u90E8\u90AE\u4EF6"
						: entryTexts[1][itemIndex] });
    }

	private void initCompose() {
        this.leftKeyLabel = 9;
		// A reply starts on the subject row because the recipient is fixed.
		if (confirmStep > 0)
			selectedIndex = 1;
	}
    
	private void buildReply() {
        bodyTexts = new String[4];
        clearStrings(bodyTexts);
        
        // confirmStep tells where the mail started: 1 and 2 reply to the mail at itemIndex, 3
        // takes a friend through indexGrid[0], and 4 takes targetName from the player menu.
        // Example: subject hi becomes 回复hi, while 回复hi stays as it is.
        switch(confirmStep) {
        case 1:
        case 2:
        	bodyTexts[0] = entryTexts[0][itemIndex];
        	targetId = entryIds[itemIndex];
        	if( entryTexts[1][itemIndex].startsWith("回复") ) {
        		bodyTexts[1] =  entryTexts[1][itemIndex]  ;
        	} else {
        		bodyTexts[1] = "回复"+ entryTexts[1][itemIndex]  ;
        	}
            break;
            
        case 3:
        	bodyTexts[0] = entryTexts[0][ indexGrid[0][itemIndex] ];
        	targetId = entryIds[ indexGrid[0][itemIndex] ];
            break;
            
        case 4:
        	bodyTexts[0] = targetName;
            break;

        default:
            break;
        }
        
        // A new draft starts with no attachment, no money and no body pages.
        attachmentCount = 0;
        moneyAmount = 0L;
        bodyPageCount = 0;
    }
    
    private void clearStrings(String[] arr) {
        for(int i=0;i<arr.length;i++)
            arr[i]="";
    }
    
    private void showMailTypeMenu() {
        clearSoftKeys();
		actionOptions = ((new String[] { "\u666E\u901A", "\u4EA4\u6613" }));
    }
    
    private void showTradeConfirm() {
        this.clearSoftKeys();
		actionOptions = (new String[] { "\u786E\u8BA4\u4EA4\u6613\u7269\u54C1", "\u8D39\u7528", "" });
    }
    
	/**
	 * The bag state is reset to mode 0 first. returnMenuState records the state being left before
	 * menuState is forced to 8 at the end.
	 */
	public void openPlayerInfo() {
        GameScreen.getInstance();
        GameScreen.goodsIndex = 0;
        GameScreen.getInstance();
        GameScreen.setBagMode(0);

        returnMenuState = menuState;
        leftKeyLabel = 1;
        rightKeyLabel = 0;
        switch(menuState) {
        // Each case offers one extra action only for relation 2; cases 10 and 20 require a
        // matching race and case 11 a different one.
        case 10:
            if( relationType == 2 && isOwnRace( playerInfo[2] ) ) {
                leftKeyLabel = 12;
                rightKeyLabel = 2;
            }
            break;
        case 11:
            // Unlike cases 10 and 20, this case branches when the race does not match.
            if( relationType == 2 && !isOwnRace( playerInfo[2] ) ) {
                leftKeyLabel = 13;
                rightKeyLabel = 2;
            }
            break;
        case 20:
            if( relationType == 2 && isOwnRace( playerInfo[2] ) ) {
                leftKeyLabel = 8;
                rightKeyLabel = 2;
            }
            break;
        default:
            break;
        }

        setMenuState( 8 );
	}
    
    private boolean isOwnRace(String race) {
        // GameScreen.player.getRace() must be a valid index into races.
        return race.equals( RoleSelectPacketHandler.races[ GameScreen.player.getRace() ] );
    }
    
	/**
	 * returnMenuState keeps the state the item view was opened from. A detail opened from within
	 * the item view (71), such as a socket's gem, leaves it as it is, so 返回 goes back there.
	 */
	public void openDetail() {
		if (menuState != 71) {
			returnMenuState = menuState;
		}

		leftKeyLabel = 1;
		rightKeyLabel = 2;
		setMenuState( 71 );
	}

    private void showDrillConfirm()
    {
        clearSoftKeys();
		actionOptions = ( new String[] { "\u786E\u8BA4\u6253\u5B54", "\u8D39\u7528", "" });
    }

    private void showDeleteFriendConfirm()
    {
        clearSoftKeys();
		actionOptions = (new String[] { "\u786E\u8BA4\u5220\u9664\u597D\u53CB",
				entryTexts[0][indexGrid[0][itemIndex]] });
    }

    private void showTeamMenu() {
        clearSoftKeys();
		// Leaders get three options; others get a single confirmation line.
		actionOptions = (isLeader ? (new String[] { "\u8E22\u4EBA", "\u6362\u961F\u957F",
				"\u89E3\u6563" }) : (new String[] { "\u786E\u8BA4\u79BB\u5F00\u961F\u4F0D\uFF1F" }));
    }

    // lists every team member except the first entry
    private void showTeamMembers() {
        // teamNames must have at least one element, since a negative array size throws.
        // teamIds must be at least as long as teamNames. For example, 4 names give 3 options.
        actionOptions = new String[teamNames.length -1];
        entryIds = new long[teamNames.length -1];
        for(int i=0;i<actionOptions.length;i++) {
            actionOptions[i] = teamNames[i+1];
            entryIds[i] = teamIds[i+1];
        }
        setItemCount( teamNames.length -1 );
    }

	public void onCommandDone() {
		// After a reload, state 60 switches to bag mode 3, while state 64 restores the cursor
		// saved in onEquipPickKey and reopens the options. Every state ends on screen 66.
		switch (menuState) {
		case 60:
			GameScreen.getInstance();
			GameScreen.setBagMode(3);
			closePopup();
			break;
            
        case 64:
			GameScreen.getInstance();
			// In this case itemCount is passed as the bag mode. Mode 0 restores goodsIndex, and
			// any other mode restores the bag cursor itemIndex.
			GameScreen.setBagMode(itemCount);
            if( itemCount ==0 ) {
				GameScreen.getInstance();
				GameScreen.goodsIndex = itemIndex;
            } else {
				GameScreen.getInstance();
				GameScreen.itemIndex = itemIndex;
            }
            showEquipOptions(1 );
            break;

        default:
            break;
		}

		setMenuState( 66 );
	}

	private void showEquipMenu() {
		actionOptions = (new String[] { "\u6253\u9020\u88C5\u5907", "\u5347\u7EA7\u88C5\u5907",
				"\u7075\u77F3\u9576\u5D4C", "\u88C5\u5907\u6253\u5B54" });
	}

	private void prepareInlayScreen() {
        deleteAll = false;
        socketUpdated = false;
        // With every socket filled, the first filled socket is shown; otherwise the cursor starts
        // on the empty one.
        if(currentPage == maxItemCount) {
            selectedIndex = 0;
            leftKeyLabel = 0;
            updateSelectedInfo();
        } else {
            selectedIndex = currentPage;
        }
    }

	public void openEmoticonPicker(ChatInputForm form) {
        // The form is kept so the picker can return to it.
        inputForm = form;
		setMenuState( 3 );
        selectedIndex = 0;
        leftKeyLabel = 1;
    }
    
	public void openItemPicker(ChatInputForm form) {
        // Opens the item picker on the first bag item and requests bag page 0.
        inputForm = form;
		setMenuState( 4 );
        leftKeyLabel = 1;
        resetSelection();
        openScreenCode(0);
    }
    
	/**
	 * selectedIndex must be valid in entryTexts[0], indexGrid[0] and entryColorRanges.
	 */
	public void updateSelectedInfo() {
        // The chosen socket's text, line count and colour ranges go into slot 0 of GameUiPainter
        // for detailTextPanel.
        GameUiPainter.textSegments[0] = entryTexts[0][selectedIndex];
        GameUiPainter.lineCounts[0] = indexGrid[0][selectedIndex];
        GameUiPainter.colorRanges[0] = entryColorRanges[selectedIndex];

        GameScreen.detailTextPanel.setSlotLineCount( 0, GameUiPainter.lineCounts[0] );
    }
    
    public void createInstance() {
        // Replaces the shared panel, so every field starts from the constructor's values again.
        instance=new ChatPanel();
    }
}
