import java.util.Vector;

/**
 * Every handler branches on actionType. -11/-7 and -6/-5 are handled as pairs, 1 and 6 move up and
 * down, and 2 and 5 scroll or step. While hasScrollbar is true a popup list is open and handlers
 * act on itemScroll; otherwise they act on the list underneath.
 */
public class ChatPanel {
    public final int keyLeft;
    public final int itemLimit;
    public final int fieldLimit;
    public final int keyDown;
    public final int topMargin;
    public final int rowHeight;
    public final int boxHeight;
    public final int columnWidth;
    public final int cellWidth;
    public final int chatLimit;
    public final int addChannelEntry;
    public final int arrowPadding;
    public final int actionMove;

    public final int actionEquip;
    public final int actionBack;
    public final int actionSwap;
    public final int actionTalk;
    public final int keyNum6;
    public final int keyNum7;
    public final int bindFlag;
    public final int itemCount2;
    public final int frameHeight;
    public final int actionOffset;
    public final int keyHelp;
    public final int bottomMargin2;
    public final int buttonHeight;
    public final int iconPadding;
    public final int dialogHeight;
    public boolean deleteAll;
    public boolean hasScrollbar;
    public boolean isLeader;
    public boolean hasList;
    public boolean confirmPending;
    public byte[] bitmapData;
    private final String[] channelNames;

    public int focusIndex;

    public int actionCode;
    public int currentBodyIndex;
    public int selectedIndex;
    public int scrollOffset;
    public int itemCount;

    public int currentPage;
    public int itemIndex;
    public int cursor;
    public int countdown;
    public int errorFlag;
    public int cursorPosition;
    public int menuState;
    public int actionType;
    public int guildIndex;
    public int confirmStep;
    public int attachmentAmount;
    public int colorCode;
    public int flagThree;
    public int itemScroll;
    public int channelType;
    public String currentText;
    public String recipientName;
    public String chatText;
    public String inputText;
    public String[] bodyTexts;
    public String[] actionOptions;
    public String[][] detailText;
    public byte[] flags;
    public int[][] indexGrid;

    public long goldSnapshot;
    public long checkIconCode;
    public long lastTime;
    public long[] memberIds;

    public Vector members;

    private void inviteMember() {
        // Outside a team the invite is always sent. Inside one, only the leader may invite, and
        // only while fewer than 4 members are present.
        if (hasList && !isLeader) {
            showNotice("只有队长才能邀请他人加入队伍");
        } else if (hasList && isLeader && members.size() >= 4) {
            showNotice("队伍人数已满");
        } else {
            sendPacket(1507600);
            showNotice("邀请已发出，等待对方回应。");
        }
    }

    private void showPlayerMenu(int index) {
        initList(index);
        String[] options = {"查看详情", "私聊邀请", "交易邀请", "组队邀请", "加为好友", "加黑名单"};
        int index2 = indexGrid[0][itemIndex];
        // All six options are passed only when the name matches and indexGrid[2] is neither 0 nor
        // 1. Value 0 passes a count of 4 to copyMenu, and any other case passes 1.
        if (isNameMatch(detailText[1][index2]) && indexGrid[2][index2] != 1) {
            if (indexGrid[2][index2] == 0) {
                copyMenu(options, 4);
            } else {
                actionOptions = options;
            }
        } else {
            copyMenu(options, 1);
        }
    }

    private void processAction() {
        switch (actionType) {
        case -11:
        case -7:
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
            // The checks run in order. Rows below 3 can only be assigned when guildIndex is 0.
            // Reassigning the same title is refused, and so is row 5 when the target's
            // indexGrid[1] value is already 6.
            if (selectedIndex < 3 && guildIndex != 0) {
                errorFlag = 1;
                showNotice("您没有任命此职务的权限");
            } else if (actionOptions[selectedIndex].equals(detailText[0][indexGrid[0][itemIndex]])) {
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
        case 1:
            moveCursorUp();
            break;
        case 6:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleSelect() {
        if (hasScrollbar) {
            switch (actionType) {
            case -11:
            case -7:
                exitGuild();
                break;
            case -6:
            case -5:
                if (itemScroll == 0) {
                    queueCommand(1048834);
                } else {
                    queueCommand(1573376);
                }
                break;
            case 1:
                moveMenuUp();
                break;
            case 6:
                moveMenuDown();
                break;
            default:
                break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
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
        initList(index);
        String[] options = {"查看", "批准"};
        if (isAdminRole()) {
            actionOptions = options;
        } else {
            copyMenu(options, 1);
        }
    }

    private void handleCancel() {
        switch (actionType) {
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

    private void handleChannelSelect() {
        if (hasScrollbar) {
            switch (actionType) {
            case -11:
            case -7:
                exitGuild();
                break;
            case -6:
            case -5:
                switch (itemScroll) {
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
            case 1:
                moveMenuUp();
                break;
            case 6:
                moveMenuDown();
                break;
            default:
                break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
            case -11:
            case -7:
                openScreen(21);
                break;
            case -6:
            case -5:
                // itemIndex must be set before showMemberMenu, which reads
                // indexGrid[0][itemIndex].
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
     * The full menu appears only when guildIndex is below 2 and strictly below the target's value
     * in indexGrid[1]. For example, guildIndex 1 against 3 gets all three options, and 1 against 1
     * does not.
     */
    private void showMemberMenu(int index) {
        initList(index);
        String[] options = {"查看信息", "任命职务", "踢出公会"};
        if (guildIndex < 2 && guildIndex < indexGrid[1][indexGrid[0][itemIndex]]) {
            actionOptions = options;
        } else {
            copyMenu(options, 1);
        }
    }

    private void handleAdminAction() {
        switch (actionType) {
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

    private void handleKick() {
        switch (actionType) {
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
        switch (actionType) {
        case -11:
        case -7:
            openScreen(30);
            break;
        case -6:
            // The name is checked before the introduction. The introduction must be non-blank,
            // free of spaces and at least 5 characters long.
            if (containsSpace(detailText[0][0])) {
                showNotice("公会名称不能包含空格");
            } else if (isBlank(detailText[0][0])) {
                showNotice("公会名称不能为空");
            } else if (containsSpace(detailText[0][1])) {
                showNotice("公会介绍不能包含空格");
            } else if (!isBlank(detailText[0][1])
                    && detailText[0][1].length() >= 5) {
                openScreen(32);
            } else {
                showNotice("公会介绍不能少于5个字");
            }
            break;
        case -5:
            switch (selectedIndex) {
            case 0:
                showPrompt("输入公会名称，不能包含空格", detailText[0][0], 5, 0);
                break;
            case 1:
                showPrompt("输入公会介绍，不能包含空格", detailText[0][1], 50, 0);
                break;
            default:
                break;
            }
            break;
        case 1:
            moveCursorUp();
            break;
        case 2:
            scrollUp();
            break;
        case 5:
            scrollDown();
            break;
        case 6:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleGuildDetail() {
        switch (actionType) {
        case -11:
        case -7:
            openScreen(33);
            selectedIndex = itemIndex;
            break;
        case -6:
        case -5:
            queueCommand(1573152);
            break;
        case 2:
            scrollUp();
            break;
        case 5:
            scrollDown();
            break;
        default:
            break;
        }
    }

    private void handleConfirm() {
        handleNavigation();
        switch (actionType) {
        case -11:
        case -7:
            openScreen(30);
            break;
        case -6:
        case -5:
            // Confirming an empty list does nothing, so selectedIndex never stands for a missing
            // row.
            if (itemCount > 0) {
                itemIndex = selectedIndex;
                queueCommand(1573232);
            }
            break;
        default:
            break;
        }
    }

    private void handleTrade() {
        switch (actionType) {
        case -11:
        case -7:
            GameScreen.getInstance().enterState((byte) 16, 0);
            break;
        case -6:
        case -5:
            // The break stops the second check from running. Only guildIndex 0 opens screen 35;
            // every other case resets currentPage to 1 before queueing.
            if (guildIndex < 0 && selectedIndex == 0) {
                queueCommand(1573440);
                break;
            }
            if (guildIndex == 0 && selectedIndex == 0) {
                openScreen(35);
            } else {
                currentPage = 1;
                queueCommand(1573248);
            }
            break;
        case 1:
            moveCursorUp();
            break;
        case 6:
            moveCursorDown();
            break;
        default:
            break;
        }
    }


    private void handleToggle() {
        switch (actionType) {
        case -11:
        case -7:
        case -6:
        case -5:
            GameScreen.getInstance().enterState((byte) 26, 9);
            break;
        case 1:
            moveCursorUp();
            break;
        case 2:
        case 5:
            // This flips 0 and 1. It holds the range only for entries that already hold 0 or 1; a
            // 2 would become -1.
            bitmapData[selectedIndex] = (byte) (1 - bitmapData[selectedIndex]);
            break;
        case 6:
            moveCursorDown();
            break;
        default:
            break;
        }
    }

    private void handleChatInput() {
        if (hasScrollbar) {
            if (channelType != -1 || deleteAll) {
                switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    String label = actionOptions[itemScroll];
                    if (label.equals("选择频道")) {
                        selectChannel(0);
                    } else if (label.equals("重复发言")) {
                        // The last chatText is copied into inputText before sending, so the repeat
                        // uses the previous text.
                        inputText = chatText;
                        sendPacket(1638672);
                    } else if (label.equals("输入发言")) {
                        sendPrivateMessage();
                    } else if (label.equals("回复信息")) {
                        sendReply();
                    } else if (label.equals("好友列表")) {
                        queueCommand(1048833);
                    } else if (label.equals("查看道具")) {
                        showItemDetail(colorCode == 1);
                    }
                    break;
                case 1:
                    moveMenuUp();
                    break;
                case 6:
                    moveMenuDown();
                    break;
                default:
                    break;
                }
            } else {
                switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    showInput("发送到" + actionOptions[itemScroll], "", 30);
                    break;
                case 1:
                    moveMenuUp();
                    break;
                case 6:
                    moveMenuDown();
                    break;
                default:
                    break;
                }
            }
        } else {
            switch (actionType) {
            case -11:
            case -7:
                focusIndex = 0;
                openScreen(2);
                break;
            case -6:
                focusIndex = 0;
                if (actionCode == 5) {
                    initList(0);
                    showChatOptions();
                }
                break;
            case -5:
                focusIndex = 0;
                // The message goes straight to input only for a normal channel with no selected
                // entry. A private chat (channel 4) also needs a recipient in currentText.
                // Otherwise the option list opens, but only while actionCode is 5.
                if (flagThree != 0 || channelType == -1 || channelType == 6 || (channelType == 4 && currentText.length() <= 0)) {
                    if (actionCode == 5) {
                        initList(0);
                        showChatOptions();
                    }
                } else {
                    sendPrivateMessage();
                }
                break;
            case 1:
                if (getScrollPosition() > 0) {
                    focusIndex = 1;
                }
                break;
            case 2:
                focusIndex = 0;
                // attachmentAmount stays within 0 .. size-1 of the selected entry's list, because
                // loadSelectedEntry reads elementAt(attachmentAmount).
                if (hasEntries() && attachmentAmount > 0) {
                    attachmentAmount--;
                }
                break;
            case 5:
                focusIndex = 0;
                if (hasEntries() && attachmentAmount < ((Vector) getChatEntry(flagThree - 1, 4)).size() - 1) {
                    attachmentAmount++;
                }
                break;
            case 6:
                if (flagThree > 0) {
                    focusIndex = -1;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The option list is replaced by the five channel names and deleteAll is cleared, so the next
     * confirm in handleChatInput takes the "发送到" branch. The cursor starts at the given channel.
     */
    private void selectChannel(int channel) {
        actionOptions = new String[]{"世界频道", "地图频道", "公会频道", "组队频道", "种族频道"};
        deleteAll = false;
        itemScroll = channel;
    }

    private void sendReply() {
        showInput("发送给" + recipientName, "", 30);
    }

    private void sendPrivateMessage() {
        showInput(
                (channelType == 4 ? "发送给" + currentText
                        : "发送到" + channelNames[channelType]), "", 30);
    }

    /**
     * The labels in these rows are compared as exact strings in handleChatInput, so a renamed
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
            chooseMenu(options, 17, chatText.length() > 0);
            break;
        case 4:
            chooseMenu(options, 1, currentText.length() > 0);
            break;
        case 6:
            actionOptions = options[0];
            loadSelectedEntry();
            break;
        default:
            chooseMenu(options, 9, chatText.length() > 0);
            break;
        }
        // deleteAll tells the two popups apart on channel -1: true means this option list, false
        // means the channel list set by selectChannel.
        if (channelType == -1) {
            deleteAll = true;
        }
    }

    public void updateSelection() {
        openMenu(cursorPosition);
        switch (menuState) {
        case 5:
            selectedIndex = itemIndex;
            break;
        case 6:
        case 7:
        case 9:
            // With a popup open, actionCode is 1 rather than 5, so closing it through exitGuild
            // restores 5.
            if (hasScrollbar) {
                actionCode = 1;
            } else {
                actionCode = 5;
            }
            selectedIndex = itemIndex;
            break;
        case 73:
            actionCode = 0;
            selectedIndex = 4;
            break;
        default:
            break;
        }
    }

    /**
     * Worked example: the default channel with text in chatText gives offset 9 + 4 = 13; a reply
     * target plus loaded entries then picks row 13 + 3 = 16, {"查看道具", "回复信息", "输入发言", "重复发言"}. The
     * rows of showChatOptions must keep this bit layout, and the largest index, 17 + 4 + 3 = 24,
     * is its last row.
     */
    private void chooseMenu(String[][] options, int base, boolean enabled) {
        // row offset: +4 when there is text to repeat, +1 for reply, +2 for item view
        int offset = base + (enabled ? 4 : 0);
        // hasRecentMessage runs first and sets recipientName and lastTime. loadFirstEntry runs
        // exactly once on either branch, and as a side effect it sets colorCode and goldSnapshot
        // for "查看道具".
        if (hasRecentMessage()) {
            if (loadFirstEntry()) {
                actionOptions = options[offset + 3];
            } else {
                actionOptions = options[offset + 1];
            }
        } else if (loadFirstEntry()) {
            actionOptions = options[offset + 2];
        } else {
            actionOptions = options[offset];
        }
    }

    /**
     * flagThree is 1-based, and 0 means no entry is selected. An entry counts only if field 1
     * differs from getSelfId(), so a player is never offered a reply to their own message. On
     * channel -1 an entry whose byte is 6 is also skipped.
     */
    private boolean hasRecentMessage() {
        if (flagThree > 0
                && (channelType != -1 || getByte(flagThree - 1) != 6)
                && ((Long) getChatEntry(flagThree - 1, 1)).longValue() != getSelfId()) {
            lastTime = (Long) getChatEntry(flagThree - 1, 1);
            recipientName = (String) getChatEntry(flagThree - 1, 2);
            return true;
        }
        return false;
    }

    private boolean loadFirstEntry() {
        if (hasEntries()) {
            loadSelectedEntry();
            return true;
        }
        return false;
    }

    private boolean hasEntries() {
        return flagThree > 0 && ((Vector) getChatEntry(flagThree - 1, 4)).size() > 0;
    }

    /**
     * Element 0 of the attachment is a Byte, kept in colorCode, where 1 is what showItemDetail
     * receives as true. Element 1 is a Long.
     */
    private void loadSelectedEntry() {
        Vector vector = (Vector) ((Vector) getChatEntry(flagThree - 1, 4)).elementAt(attachmentAmount);
        colorCode = ((Byte) vector.elementAt(0)).byteValue();
        goldSnapshot = (Long) vector.elementAt(1);
    }

    private void handleNavigate() {
        switch (actionType) {
        case -11:
        case -7:
        case -6:
        case -5:
            openScreen(21);
            break;
        case 2:
            scrollUp();
            break;
        case 5:
            scrollDown();
            break;
        default:
            break;
        }
    }

    private void handleSubmenu(int index) {
        switch (index) {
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

    private void handleItemAction() {
        if (hasScrollbar) {
            switch (actionType) {
            case -11:
            case -7:
                exitGuild();
                break;
            case -6:
            case -5:
                switch (itemScroll) {
                case 0:
                    prepareSend();
                    exitGuild();
                    break;
                case 1:
                    if (getItemValue(flags) == 0) {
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
                    showPrompt("输入拆分数量", "", 2, 2);
                    break;
                default:
                    break;
                }
                break;
            case 1:
                moveMenuUp();
                break;
            case 6:
                moveMenuDown();
                break;
            default:
                break;
            }
        } else {
            switch (actionType) {
            case -11:
            case -7:
                GameScreen.getInstance().enterState((byte) 16, 0);
                break;
            case -6:
                if (hasMoreThan(0)) {
                    showItemMenu(0);
                }
                break;
            case -5:
                if (hasMoreThan(0)) {
                    prepareSend();
                }
                break;
            case 1:
            case 2:
            case 5:
            case 6:
                // subState is read again after the move because moving the cursor can change it.
                // Stepping down into subState 1, or up into it from a list, opens the selected
                // item.
                switch (GameScreen.subState) {
                case 0:
                    GameScreen.getInstance().moveGoodsCursor(actionType);
                    if (actionType == 6 && GameScreen.subState == 1) {
                        openSelected();
                    }
                    break;
                case 1:
                    GameScreen.getInstance().moveCursor(actionType, 3);
                    break;
                default:
                    GameScreen.getInstance().moveList(actionType);
                    if (actionType == 1 && GameScreen.subState == 1) {
                        openSelected();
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
     * Closing the popup sets actionCode to 5, which handleChatInput needs before it will reopen
     * the option list.
     */
    public void exitGuild() {
        Events.mark("802");
        hasScrollbar = false;
        actionCode = 5;
    }

    public void clearUnusedItems() {
        // The time field comes from goods when subState is 0 and from itemData otherwise. flags
        // must be no longer than that table.
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == 1 && itemTimeAt(i) == 0L) {
                flags[i] = 0;
            }
        }
    }

    private long itemTimeAt(int index) {
        return GameScreen.subState == 0 ? GameScreen.goods[index][2] : GameScreen.itemData[index][2];
    }

    public void handleEvent() {
        if (menuState == 45) {
            openItem(GameScreen.subIndex);
        } else if (menuState == 70) {
            if (GameScreen.subState == 0) {
                openCategory(colorCode);
            } else if (GameScreen.subState > 1) {
                openItem(colorCode);
            }
        }
    }

}
