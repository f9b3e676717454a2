/**
 * Input handling for the mail, attachment and player list screens. hasScrollbar means an option
 * popup is open, and scrollOffset is then the highlighted entry, moved by keys 1 and 6. Keys -7
 * and -11 are always handled alike, as are -6 and -5.
 */
public class ChatPanel {
    public final int keyLeft;
    public final int paddingTop;
    public final int keyDown;
    public final int bottomMargin;
    public final int topMargin;
    public final int boxHeight;
    public final int bottomCapacity;
    public final int maxLength;
    public final int maxLevel;
    public final int channelCount;
    public final int chatLimit;
    public final int contentHeight;
    public final int attackBonusBase;
    public final int contentTopY;
    public final int actionMove;
    public final int actionEquip;
    public final int actionBack;
    public final int actionBuy;
    public final int actionUse;
    public final int actionSwap;
    public final int socketLimit;
    public final int keyNum7;
    public final int bindFlag;
    public final int frameWidth;
    public final int itemCount2;
    public final int frameHeight;
    public final int stateMail;
    public final int actionOffset;
    public final int menuTimeout;
    public final int rightMargin;
    public final int dialogHeight2;
    public final int dialogHeight;
    public boolean pendingFlag;
    public boolean hasScrollbar;
    public boolean confirmPending;
    public int actionCode;
    public int currentBodyIndex;
    public int selectedIndex;
    public int scrollOffset;
    public int itemCount;
    public int currentPage;
    public int itemIndex;
    public int equipmentType;
    public int cursorPosition;
    public int actionType;
    public int buyCount;
    public int confirmStep;
    public int mailStatus;
    public int attachmentCount;
    public int attachmentFlag;
    public int lastMode;
    public String recipientName;
    public String subjectText;
    public String[] draftRecipients;
    public String[] mailFields;
    public String[] menuLabels;
    public String[][] senderNames;
    public byte[] draftBytes;
    /**
     * Row 0 maps a displayed list row to the entry index used by mailTimes and senderNames[0]. Row
     * 3 holds the per-entry flag that widens the player menus.
     */
    public int[][] mailIndexes;
    public long sendPrice;
    public long sendGold;
    public long sendItem;
    public long selectedTime;
    public long[] mailTimes;
    public long[] draftLongs;

    /**
     * Resets shared GameManager and RoleData state before any command is queued. An i outside 1..4
     * still performs the reset but queues nothing.
     */
    private void applyAction(int i) {
        GameManager.getInstance();
        GameManager.subIndex = 1;
        GameManager.getInstance().setStepIndex(1);
        RoleData.resetNames();
        GameManager.getInstance().startCountdown(true, 1);
        GameManager.getInstance();
        GameManager.confirmIndex = 0;
        switch (i) {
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

    private void handleActionKey() {
        switch (actionType) {
            case -11:
            case -7:
                resetToDefault();
                break;
            case -6:
            case -5:
                // This applies only when actionType2 is 1. Page 0 opens the selected item; page 1
                // with dirty set opens screen 72, and page 1 otherwise resets. Any other page
                // value does nothing.
                if (GameManager.actionType2 == 1) {
                    if (RoleData.pageCount == 0) {
                        GameManager.getInstance().openSelectedItem();
                        break;
                    } else if (RoleData.pageCount == 1) {
                        if (RoleData.dirty) {
                            openScreen(72);
                            break;
                        } else {
                            resetToDefault();
                        }
                    }
                } else {
                    resetToDefault();
                }
                break;
            case 1:
            case 6:
                if (GameManager.softMenu != null) {
                    GameManager.getInstance().handleKey(actionType);
                }
                // actionCode 14 here matches the dirty page-1 case above that opens screen 72.
                if (GameManager.actionType2 == 1 && RoleData.pageCount == 1 && RoleData.dirty) {
                    actionCode = 14;
                } else {
                    actionCode = 1;
                }
                break;
            case 2:
            case 5:
                if (GameManager.actionType2 == 1 && RoleData.pageCount == 0) {
                    // Left and right change the page only on page 0.
                    RoleData.pageIndex = GameManager.wrapIndex(RoleData.pageIndex, RoleData.classId, RoleData.classId, actionType);
                }
                break;
        }
    }

    /**
     * selectOption runs with the current cursorPosition before pageCount is cleared.
     */
    private void resetToDefault() {
        selectOption(cursorPosition);
        actionCode = 1;
        currentBodyIndex = 2;
        RoleData.pageCount = 0;
    }

    private void handleCancelKey() {
        switch (actionType) {
            case -11:
            case -7:
            case -6:
            case -5:
                selectOption(71);
                actionCode = 14;
                break;
            case 1:
            case 6:
                GameManager.getInstance();
                GameManager.softMenu.onKey(2, actionType);
                break;
        }
    }

    /**
     * handleNavigation runs for every key before the switch.
     */
    private void handleCloseKey() {
        handleNavigation();
        switch (actionType) {
            case -11:
            case -7:
                openScreen(50);
                break;
            case -6:
            case -5:
                // pendingFlag chooses the packet; enterState(0, 0) follows either way.
                if (pendingFlag) {
                    sendPacket(1507712);
                } else {
                    sendPacket(1507664);
                }
                GameManager.getInstance().enterState((byte) 0, 0);
                break;
        }
    }

    private void handleMenuFire() {
        switch (actionType) {
            case -11:
            case -7:
                openScreen(40);
                showAttachOptions(1);
                break;
            case -6:
            case -5:
                queueCommand(983301);
                break;
        }
    }

    private void handleSelectAction() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    if (GameManager.subState == 0) {
                        // Indices match showAttachmentMenu. Entry 0 takes the attachment back,
                        // closes the popup and opens menu 1.
                        switch (scrollOffset) {
                            case 0:
                                returnAttachment();
                                exitGuild();
                                GameManager.getInstance();
                                GameManager.openMenu(1);
                                break;
                            case 1:
                                setMailFlag(attachmentFlag == 1);
                                break;
                        }
                    } else {
                        // Indices match showItemOptions. Entry 0 attaches the whole count from
                        // getItemValue(2), and entry 2 asks for a split amount of at most two
                        // characters.
                        switch (scrollOffset) {
                            case 0:
                                setAttachment((int) GameManager.getInstance().getItemValue(2));
                                exitGuild();
                                break;
                            case 1:
                                sendGold = GameManager.getInstance().getItemValue(0);
                                setMailFlag(GameManager.getInstance().getItemValue(4) == 1);
                                break;
                            case 2:
                                showPrompt("输入拆分数量", "", 2, 2);
                                break;
                        }
                    }
                    break;
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else if (actionType == -7 || actionType == -11) {
            openScreen(44);
            selectedIndex = 3;
        } else if (GameManager.subState == 0) {
            switch (actionType) {
                case -6:
                case -5:
                    showAttachmentMenu(0);
                    break;
                case 6:
                    GameManager.getInstance();
                    GameManager.openMenu(1);
                    break;
            }
        } else if (GameManager.subState == 1) {
            switch (actionType) {
                case 1:
                    // Up moves the cursor only while something is attached; left, right and down
                    // always move it.
                    if (attachmentCount > 0) {
                        GameManager.getInstance().moveCursor(actionType, 3);
                    }
                    break;
                case 2:
                case 5:
                    GameManager.getInstance().moveCursor(actionType, 3);
                    break;
                case 6:
                    GameManager.getInstance().moveCursor(actionType, 3);
                    break;
            }
        } else {
            switch (actionType) {
                case -6:
                case -5:
                    showItemOptions(0);
                    break;
                case 1:
                case 2:
                case 5:
                case 6:
                    GameManager.getInstance().moveList(actionType);
                    break;
            }
        }
    }

    public void clearAttachment() {
        attachmentCount = 0;
    }

    private void showAttachmentMenu(int i) {
        initList(i);
        menuLabels = new String[]{"收回附件", "查看物品"};
    }

    /**
     * Credits the attached count back to the slot recorded in equipmentType. Zeroing it afterwards
     * makes a repeat call add nothing.
     */
    private void returnAttachment() {
        GameManager.getInstance().addItemCount(equipmentType, attachmentCount);
        attachmentCount = 0;
    }

    /**
     * Moves i items from the current inventory slot into the mail. Any earlier attachment is
     * returned first so its count is not lost.
     */
    private void setAttachment(int i) {
        if (attachmentCount > 0) {
            returnAttachment();
        }
        attachmentCount = i;
        // The count is taken from GameManager's itemIndex before equipmentType is set to it.
        // returnAttachment later credits equipmentType: attaching 5 from slot 3 leaves that slot 5
        // lower until returned.
        GameManager.getInstance().addItemCount(GameManager.getInstance().itemIndex, -i);
        subjectText = GameManager.getInstance().getName();
        attachmentFlag = (int) GameManager.getInstance().getItemValue(4);
        sendGold = GameManager.getInstance().getItemValue(0);
        sendItem = GameManager.getInstance().getItemValue(1);
        equipmentType = GameManager.getInstance().itemIndex;
    }

    /**
     * getItemValue(2) is the count setAttachment would attach. At 0 no menu opens, and "拆分物品"
     * stays in the full list only when the count is above 1.
     */
    private void showItemOptions(int i) {
        int i2 = (int) GameManager.getInstance().getItemValue(2);
        if (i2 > 0) {
            sendGold = GameManager.getInstance().getItemValue(0);
            initList(i);
            String[] ss = {"放入附件", "查看物品", "拆分物品"};
            if (i2 > 1) {
                menuLabels = ss;
            } else {
                copyMenu(ss, 2);
            }
        }
    }

    /**
     * confirmStep is set by whichever handler opened screen 43, and it selects the screen and menu
     * rebuilt here.
     */
    private void handleDraftState() {
        mailStatus = 0;
        switch (confirmStep) {
            case 0:
                openScreen(38);
                break;
            case 1:
                restoreDraft();
                openScreen(40);
                showAttachOptions(0);
                // Each branch puts the highlight on the "回复邮件" entry of the list that
                // showAttachOptions just built: index 2 of three, 1 of two, 0 of the last list.
                // These conditions must stay in step with the ones there.
                if (attachmentCount > 0) {
                    scrollOffset = 2;
                } else if (mailIndexes[0][itemIndex] == 2 && sendPrice > 0) {
                    scrollOffset = 1;
                } else {
                    scrollOffset = 0;
                }
                break;
            case 2:
                openScreen(39);
                showMailOptions(1);
                selectedIndex = itemIndex;
                break;
            case 3:
                openScreen(9);
                showPlayerOptions(2);
                selectedIndex = itemIndex;
                break;
            case 4:
                resumeAfterDraft();
                break;
        }
    }

    private void handleMailKey() {
        switch (actionType) {
            case -11:
            case -7:
                openScreen(43);
                break;
            case -6:
                // Checks run in a fixed order and stop at the first failure. For the title and
                // content, the space check comes before the empty check.
                if (isBlank(mailFields[0])) {
                    showNotice("请选择收件人");
                } else if (containsSpace(mailFields[1])) {
                    showNotice("邮件标题不能包含空格");
                } else if (isBlank(mailFields[1])) {
                    showNotice("邮件标题不能为空");
                } else if (containsSpace(mailFields[2])) {
                    showNotice("邮件内容不能包含空格");
                } else if (isBlank(mailFields[2])) {
                    showNotice("邮件内容不能为空");
                } else if (mailStatus == 3 && attachmentCount > 0 && sendPrice == 0) {
                    showNotice("请输入交易价格");
                } else {
                    queueCommand(983299);
                }
                break;
            case -5:
                switch (selectedIndex) {
                    case 0:
                        saveState();
                        queueCommand(1048833);
                        break;
                    case 1:
                        showPrompt("输入邮件标题，不能包含空格", mailFields[1], 10, 0);
                        break;
                    case 2:
                        showPrompt("输入邮件内容，不能包含空格", mailFields[2], 50, 0);
                        break;
                    case 3:
                        attachmentCount = 0;
                        openScreenCode(0);
                        break;
                    case 4:
                        if (mailStatus == 3) {
                            showPrompt("输入交易价格", sendPrice > 0 ? String.valueOf(sendPrice) : "", 8, 2);
                        } else {
                            openScreenCode(0);
                        }
                        break;
                }
                break;
            case 1:
                // While confirmStep is above 0, row 0 cannot be reached, so the recipient stays
                // fixed.
                if (confirmStep > 0) {
                    if (selectedIndex > 1) {
                        selectedIndex--;
                    }
                } else if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 2:
                scrollUp();
                break;
            case 5:
                scrollDown();
                break;
            case 6:
                // maxMenuIndex decides whether row 4 is reachable.
                if (selectedIndex < maxMenuIndex()) {
                    selectedIndex++;
                }
                break;
        }
    }

    /**
     * Unlike queueCommand, this sends packet 657673 at once through NetClient, then starts the
     * countdown.
     */
    public void openScreenCode(int i) {
        GameManager.getInstance().setStepIndex(i);
        NetClient.getInstance().sendPacket(657673);
        GameManager.getInstance().startCountdown(true, 1);
    }

    /**
     * Highest selectable row on the compose screen: 4 when mailStatus is 2 or an item is attached,
     * otherwise 3.
     */
    private int maxMenuIndex() {
        if (mailStatus == 2) {
            return 4;
        }
        return attachmentCount > 0 ? 4 : 3;
    }

    private void handleInboxKey() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    // Indices follow showMailOptions. 0 and 4 both queue 983298, 1 replies, 2
                    // confirms deleting one mail and 3 confirms clearing the mailbox.
                    switch (scrollOffset) {
                        case 0:
                        case 4:
                            queueCommand(983298);
                            break;
                        case 1:
                            // confirmStep 2 makes handleDraftState return to screen 39 with the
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
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(38);
                    break;
                case -6:
                case -5:
                    // With an empty list, confirm acts like the -7 key.
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        selectedTime = mailTimes[itemIndex];
                        showMailOptions(0);
                    } else {
                        openScreen(38);
                    }
                    break;
            }
        }
    }

    private void showMailOptions(int i) {
        initList(i);
        String[] ss = {"查看邮件", "回复邮件", "删除邮件", "清空邮箱", "标记已读"};
        // "标记已读" is the fifth entry. The full list is used only when mailIndexes[1][itemIndex] is
        // 0; otherwise copyMenu gets a length of 4.
        if (mailIndexes[1][itemIndex] == 0) {
            menuLabels = ss;
        } else {
            copyMenu(ss, 4);
        }
    }

    private void handleMailAction() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    // Entries are matched by label text because showAttachOptions builds three
                    // differently ordered lists, so a label changed there must be changed here
                    // too. "收取附件" and "收取金钱" both reach handleNoAttachment.
                    if (menuLabels[scrollOffset].equals("查看附件")) {
                        setMailFlag(attachmentFlag == 1);
                    } else if (menuLabels[scrollOffset].equals("删除邮件")) {
                        deleteMail();
                    } else if (menuLabels[scrollOffset].equals("回复邮件")) {
                        startReply();
                    } else {
                        handleNoAttachment();
                    }
                    break;
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(39);
                    showMailOptions(0);
                    selectedIndex = itemIndex;
                    break;
                case -6:
                case -5:
                    showAttachOptions(0);
                    break;
                case 2:
                    scrollUp();
                    break;
                case 5:
                    scrollDown();
                    break;
            }
        }
    }

    /**
     * Three variants: one with an attachment; one with no attachment but mailIndexes[0][itemIndex]
     * == 2 and a positive price; otherwise only reply and delete.
     */
    private void showAttachOptions(int i) {
        initList(i);
        String[][] ss = {{"查看附件", "收取附件", "回复邮件"}, {"收取金钱", "回复邮件"}, {"回复邮件", "删除邮件"}};
        if (attachmentCount > 0) {
            menuLabels = ss[0];
        } else if (mailIndexes[0][itemIndex] == 2 && sendPrice > 0) {
            menuLabels = ss[1];
        } else {
            menuLabels = ss[2];
        }
    }

    private void setMailFlag(boolean z) {
        queueCommand(z ? 657681 : 657682);
    }

    private void handleNoAttachment() {
        if (mailIndexes[0][itemIndex] == 2) {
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
     * handleDraftState call restoreDraft on return.
     */
    private void startReply() {
        // This assigns the same array, not a copy, so later writes such as mailFields[0] in
        // handleSendKey also change draftRecipients.
        draftRecipients = mailFields;
        draftBytes = new byte[2];
        // The byte casts keep only -128..127. An attachmentCount of 200 would come back from
        // restoreDraft as -56.
        draftBytes[0] = (byte) attachmentCount;
        draftBytes[1] = (byte) attachmentFlag;
        draftLongs = new long[3];
        draftLongs[0] = sendPrice;
        draftLongs[1] = sendGold;
        draftLongs[2] = sendItem;
        confirmStep = 1;
        openScreen(43);
    }

    /**
     * Inverse of startReply. Precondition: startReply has run, since draftBytes and draftLongs
     * start as null.
     */
    private void restoreDraft() {
        mailFields = draftRecipients;
        attachmentCount = draftBytes[0];
        attachmentFlag = draftBytes[1];
        sendPrice = draftLongs[0];
        sendGold = draftLongs[1];
        sendItem = draftLongs[2];
    }

    /**
     * pendingFlag chooses between acceptAll and a single 983300. The -7 key reopens the mail
     * options with mode 3 or 2 to match.
     */
    private void handleAcceptKey() {
        switch (actionType) {
            case -11:
            case -7:
                openScreen(39);
                showMailOptions(pendingFlag ? 3 : 2);
                selectedIndex = itemIndex;
                break;
            case -6:
            case -5:
                if (pendingFlag) {
                    acceptAll();
                } else {
                    queueCommand(983300);
                    confirmStep = 0;
                }
                break;
        }
    }

    /**
     * itemIndex is updated before each queueCommand call and is left at itemCount - 1. With 3
     * items, three commands are queued and confirmStep becomes 3; with 0 or 1 item it becomes 0.
     */
    private void acceptAll() {
        for (int i = 0; i < itemCount; i++) {
            itemIndex = i;
            queueCommand(983300);
        }
        if (itemCount > 1) {
            confirmStep = itemCount;
        } else {
            confirmStep = 0;
        }
    }

    /**
     * Every branch ends the same way; only confirm on a non-empty list first fills selectedTime
     * and the recipient from the chosen row.
     */
    private void handleSendKey() {
        handleNavigation();
        switch (actionType) {
            case -11:
            case -7:
                restoreState();
                openScreen(44);
                layoutText(mailFields[2], bottomCapacity);
                break;
            case -6:
            case -5:
                if (itemCount > 0) {
                    // Both lookups go through mailIndexes[0], not the row number itself.
                    selectedTime = mailTimes[mailIndexes[0][selectedIndex]];
                    mailFields[0] = senderNames[0][mailIndexes[0][selectedIndex]];
                    restoreState();
                    openScreen(44);
                    layoutText(mailFields[2], bottomCapacity);
                } else {
                    restoreState();
                    openScreen(44);
                    layoutText(mailFields[2], bottomCapacity);
                }
                break;
        }
    }

    private void handleListActions() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    switch (scrollOffset) {
                        case 0:
                            queueCommand(1048834);
                            break;
                        case 1:
                            openScreen(12);
                            break;
                        case 2:
                            // confirmStep 3 makes handleDraftState come back to screen 9 with the
                            // player options.
                            confirmStep = 3;
                            openScreen(43);
                            break;
                        case 3:
                            showMessageInput(new StringBuffer().append("发送给").append(senderNames[0][mailIndexes[0][itemIndex]]).toString(), "", 30);
                            break;
                        case 4:
                            queueCommand(131648);
                            break;
                    }
                    break;
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        showPlayerOptions(0);
                    } else {
                        openScreen(20);
                    }
                    break;
            }
        }
    }

    /**
     * "传送" (index 4) appears only when mailIndexes[3] is 1 for the mapped entry; otherwise
     * copyMenu receives a length of 3.
     */
    private void showPlayerOptions(int i) {
        initList(i);
        String[] ss = {"查看", "移出", "邮件", "私聊", "传送"};
        if (mailIndexes[3][mailIndexes[0][itemIndex]] == 1) {
            menuLabels = ss;
        } else {
            copyMenu(ss, 3);
        }
    }

    private void handleMemberKey() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    // The last entry is always "添加" and is tested first. When the list is empty
                    // the menu is just {"添加"}, so index 0 must mean add there, not view.
                    if (scrollOffset == menuLabels.length - 1) {
                        showPrompt("输入玩家名称，不能包含空格", "", 6, 0);
                    } else if (scrollOffset == 0) {
                        queueCommand(1048834);
                    } else if (scrollOffset == 1) {
                        // buyCount is set before queuing 1048836. The values used are 3 here, 1 in
                        // handleBuddyKey and 0 in handleNewMail.
                        buyCount = 3;
                        queueCommand(1048836);
                    } else {
                        queueCommand(131648);
                    }
                    break;
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    showMemberOptions(0);
                    break;
            }
        }
    }

    /**
     * itemIndex is updated only when the list is non-empty; an empty list leaves it unchanged.
     */
    private void showMemberOptions(int i) {
        initList(i);
        String[][] ss = {{"查看", "移出", "追杀", "添加"}, {"查看", "移出", "添加"}, {"添加"}};
        if (itemCount > 0) {
            itemIndex = selectedIndex;
            if (mailIndexes[3][mailIndexes[0][itemIndex]] == 1) {
                menuLabels = ss[0];
            } else {
                menuLabels = ss[1];
            }
        } else {
            menuLabels = ss[2];
        }
    }

    private void handleBuddyKey() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    if (scrollOffset == menuLabels.length - 1) {
                        showPrompt("输入玩家名称，不能包含空格", "", 6, 0);
                    } else if (scrollOffset == 0) {
                        queueCommand(1048834);
                    } else {
                        buyCount = 1;
                        queueCommand(1048836);
                    }
                    break;
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    showBuddyOptions(0);
                    break;
            }
        }
    }

    private void showBuddyOptions(int i) {
        initList(i);
        String[][] ss = {{"查看", "移出", "添加"}, {"添加"}};
        if (itemCount > 0) {
            itemIndex = selectedIndex;
            menuLabels = ss[0];
        } else {
            menuLabels = ss[1];
        }
    }

    private void handleSendGift() {
        handleNavigation();
        switch (actionType) {
            case -11:
            case -7:
                cancelAndReturn();
                break;
            case -6:
            case -5:
                if (itemCount > 0) {
                    itemIndex = selectedIndex;
                    showMessageInput(new StringBuffer().append("发送给").append(senderNames[0][mailIndexes[0][itemIndex]]).toString(), "", 30);
                } else {
                    cancelAndReturn();
                }
                break;
        }
    }

    private void cancelAndReturn() {
        selectOption(6);
        exitGuild();
    }

    private void handleNewMail() {
        switch (actionType) {
            case -11:
            case -7:
                openScreen(9);
                showPlayerOptions(1);
                selectedIndex = itemIndex;
                break;
            case -6:
            case -5:
                buyCount = 0;
                queueCommand(1048836);
                break;
        }
    }

    /**
     * GameManager.handleMainKey always sees the key first. The -7 key does nothing here when
     * actionCode is already 1.
     */
    private void handleSubmitKey() {
        GameManager.getInstance().handleMainKey(actionType);
        switch (actionType) {
            case -11:
            case -7:
                if (actionCode != 1) {
                    returnToDefaultNav();
                }
                break;
            case -6:
            case -5:
                // actionCode 8, 12 and 13 map to buyCount 0, 1 and 3 before 1048835 is queued.
                switch (actionCode) {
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
     * cursorPosition 73 calls resetStateFlags instead of the plain reset to actionCode 1 and body
     * 2.
     */
    private void returnToDefaultNav() {
        selectOption(cursorPosition);
        if (cursorPosition == 73) {
            resetStateFlags();
        } else {
            actionCode = 1;
            currentBodyIndex = 2;
        }
    }

    private void handleGiftKey() {
        if (hasScrollbar) {
            switch (actionType) {
                case -11:
                case -7:
                    exitGuild();
                    break;
                case -6:
                case -5:
                    switch (scrollOffset) {
                        case 0:
                            queueCommand(1048834);
                            break;
                        case 1:
                            showMessageInput(new StringBuffer().append("发送给").append(recipientName).toString(), "", 30);
                            break;
                        case 2:
                            // RoleData tables are set up before 657685 is queued.
                            RoleData.initTables();
                            queueCommand(657685);
                            break;
                        case 3:
                            inviteMember();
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
                case 1:
                    moveJUp();
                    break;
                case 6:
                    moveJDown();
                    break;
            }
        } else {
            handleNavigation();
            switch (actionType) {
                case -11:
                case -7:
                    openScreen(20);
                    break;
                case -6:
                case -5:
                    // The chosen row's time and name are stored now, so popup entry 1 can build
                    // its prompt from recipientName.
                    if (itemCount > 0) {
                        itemIndex = selectedIndex;
                        selectedTime = mailTimes[mailIndexes[0][itemIndex]];
                        recipientName = senderNames[0][mailIndexes[0][itemIndex]];
                        showPlayerMenu(0);
                    } else {
                        openScreen(20);
                    }
                    break;
            }
        }
    }
}
