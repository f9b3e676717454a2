import java.util.Vector;

public class ChatPanel {

    public final int screenHeight;
    public final int cursorStepRight;
    public final int itemLimit;
    public final int itemWidth2;
    public final int bottomMargin;
    public final int topMargin;
    public final int boxHeight;
    public final int columnWidth;
    public final int cellWidth;
    public final int maxLevel;
    public final int stoneCostBase;
    public final int chatLimit;
    public final int addChannelEntry;
    public final int arrowPadding;
    public final int pageWidth;
    public final int contentHeight;
    public final int attackBonusBase;
    public final int contentTopY;
    public final int actionMove;
    public final int actionEquip;
    public final int actionBack;
    public final int actionSell;
    public final int actionBuy;
    public final int actionSwap;
    public final int enchantLimit;
    public final int socketLimit;
    public final int keyNum6;
    public final int bindFlag;
    public final int frameHeight;
    public final int stateMail;
    public final int actionOffset;
    public final int keyHelp;
    public final int menuTimeout;
    public final int refreshRate;
    public final int craftTypeMin;
    public final int rowHeight;
    public final int dialogWidth;
    public final int dialogHeight2;
    public final int dialogWidth2;
    public final int iconPadding;
    public final int dialogHeight;
    public final int lineSpacing;
    public final int listOffset;
    public final int detailOffset;
    public DetailPanel detailPanel;
    public boolean deleteAll;
    public boolean hasScrollbar;
    public boolean isLeader;
    public boolean confirmPending;
    public boolean exitRequested;
    public Vector applicantList;
    public Vector entries;
    private final String[] channelNames;
    public int focusIndex;
    public int actionCode;
    public int selectedIndex;
    public int scrollOffset;
    public int itemCount;
    public int maxItemCount;
    public int currentPage;
    public int itemIndex;
    public int attachmentCount;
    public int cursor;
    public int countdown;
    public int equipmentType;
    public int errorFlag;
    public int cursorPosition;
    public int menuState;
    public int actionType;
    public int amount;
    public int guildIndex;
    public int buyCount;
    public int confirmStep;
    public int mailStatus;
    public int attachmentAmount;
    public int flagThree;
    public int channelType;
    public String guildName;
    public String inputText;
    public String[] actionOptions;
    public String[][] detailText;
    public Command command;
    public byte[] flags;
    public int[][] indexGrid;
    public int[][] amountData;
    public long amount2;
    public long goldSnapshot;
    public long[] costList;

    /**
     * Every handler reads the key from actionType rather than from a parameter, so the key must be
     * stored before any dispatch. Any exception from a handler is printed and swallowed here. A
     * handler that throws midway keeps whatever fields it had already changed.
     */
    public void onKey(int key) {

        try {
            this.actionType = key;
            // While exitRequested is set, only confirm (-5, -6) or back (-7, -11) closes the
            // notice. Keys 1 and 6 go to chatPanel2 and every other key is ignored.
            if (this.exitRequested) {
                if (key != -6 && key != -7 && key != -5 && key != -11) {
                    if (key == 1 || key == 6) {
                        GameScreen.getInstance().chatPanel2.handleKey(key);
                    }
                } else {
                    // refreshMenu runs first, while menuState and errorFlag still describe the
                    // screen that raised the notice. Only after that is the input form deactivated
                    // and the flag cleared.
                    this.refreshMenu();
                    ChatInputForm.deactivate("window");
                    this.exitRequested = false;
                }
            } else {
                switch (this.menuState) {
                    case 1:
                        this.handleToggle();
                        break;
                    case 2:
                        this.onViewSelect();
                        break;
                    case 3:
                        this.confirmEquipment();
                        break;
                    case 4:
                        this.onSendMessage();
                        break;
                    case 5:
                        this.handleRefresh();
                        break;
                    case 6:
                        this.handleChatInput();
                        break;
                    case 7:
                        this.handleBuy();
                        break;
                    case 8:
                        this.handleMenuBack();
                        break;
                    case 9:
                        this.handleMenuUp();
                        break;
                    case 10:
                        this.handleMenuOk();
                        break;
                    case 11:
                        this.handleMenuDown();
                        break;
                    case 12:
                        this.handleSearch();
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
                        this.onItemSelect();
                        break;
                    case 21:
                        this.onLevelSelect();
                        break;
                    case 22:
                        this.handleNavigate();
                        break;
                    case 23:
                        this.handleChannelSelect();
                        break;
                    case 24:
                        this.handleCancel2();
                        break;
                    case 25:
                        this.handleSelect();
                        break;
                    case 26:
                        this.processAction();
                        break;
                    case 30:
                        this.handleTrade();
                        break;
                    case 31:
                        this.handleGuildEdit();
                        break;
                    case 32:
                        this.handleAdminAction();
                        break;
                    case 33:
                        this.handleConfirm();
                        break;
                    case 34:
                        this.handleGuildDetail();
                        break;
                    case 35:
                        this.handleKick();
                        break;
                    case 38:
                        this.onDigitSelect();
                        break;
                    case 39:
                        this.handleConfirmPending();
                        break;
                    case 40:
                        this.handleTabKey();
                        break;
                    case 41:
                        this.handleTradeKey();
                        break;
                    case 42:
                        this.handleItemMenu();
                        break;
                    case 43:
                        this.onCraftSelect();
                        break;
                    case 44:
                        this.handleLinkKey();
                        break;
                    case 45:
                        this.handleListKey();
                        break;
                    case 46:
                        this.handleSystemAction();
                        break;
                    case 50:
                        this.onOptionPick();
                        break;
                    case 51:
                        confirmDialog();
                        break;
                    case 52:
                        this.handleUpgradeKeyAlt();
                        break;
                    case 53:
                        this.onConfirmSend();
                        break;
                    case 54:
                        this.onUpgradeKey();
                        break;
                    case 60:
                        this.onSocketSelect();
                        break;
                    case 61:
                        this.onSlotSelect();
                        break;
                    case 62:
                        this.onStoreConfirm();
                        break;
                    case 63:
                        this.onForgeConfirm();
                        break;
                    case 64:
                        this.onUpgradeConfirm();
                        break;
                    case 65:
                        this.onCostReturn();
                        break;
                    case 66:
                        this.onRefineSelect();
                        break;
                    case 67:
                        this.onMessageKey();
                        break;
                    case 70:
                        this.handleRefineKey();
                        break;
                    case 71:
                        this.handleSecondKey();
                        break;
                    case 72:
                        this.handleDropKey();
                        break;
                    case 73:
                        this.onLevelKey();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Follow-up run when a result notice is dismissed. errorFlag 0 means the preceding request
     * succeeded. Most states act only on success. States 24, 32 and 46 take a different screen on
     * failure, 35 and 54 reopen their screen either way, and 41 acts only on failure.
     */
    private void refreshMenu() {
        switch (this.menuState) {
            case 7:
                if (this.errorFlag == 0 && this.scrollOffset >= 4) {
                    // indexGrid[0] maps itemIndex to a column, and row 2 at that column becomes 0
                    // when scrollOffset is exactly 4 and 1 when it is above 4. Example:
                    // indexGrid[0][3] = 7, itemIndex 3, scrollOffset 5 gives indexGrid[2][7] = 1.
                    this.indexGrid[2][this.indexGrid[0][this.itemIndex]] = this.scrollOffset == 4 ? 0 : 1;
                    this.handleTrade2(0);
                }
                break;
            case 8:
                if (this.errorFlag == 0) {
                    if (this.cursorPosition == 20) {
                        this.openScreen(20);
                    } else {
                        this.queueCommand(1048833);
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
                if (this.errorFlag == 0) {
                    this.queueCommand(1048833);
                }
                break;
            case 23:
                if (this.errorFlag == 0) {
                    this.queueCommand(1573264);
                }
                break;
            case 24:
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
                if (this.errorFlag == 0) {
                    this.confirmPending = true;
                    // Stored 1-based through the same column mapping, so selectedIndex 0 is
                    // written as 1.
                    this.indexGrid[1][this.indexGrid[0][this.itemIndex]] = this.selectedIndex + 1;
                    this.queueCommand(1573392);
                }
                break;
            case 32:
                if (this.errorFlag == 0) {
                    this.inputText = this.detailText[0][0];
                    this.guildIndex = 0;
                    this.openScreen(30);
                } else {
                    this.openScreen(31);
                }
                break;
            case 35:
                if (this.errorFlag == 0) {
                    this.guildIndex = -1;
                }

                this.openScreen(30);
                break;
            case 40:
                if (this.errorFlag == 0) {
                    this.attachmentAmount = 0;
                    this.amount2 = 0L;
                    this.openScreen(40);
                    this.setPhase(0);
                }
                break;
            case 41:
                if (this.errorFlag != 0) {
                    this.openScreen(39);
                    // selectedIndex is assigned after openScreen and selectTab, so the restored
                    // itemIndex is the last write.
                    this.selectTab(this.deleteAll ? 3 : 2);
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
                if (this.errorFlag == 0) {
                    this.attachmentAmount = 0;
                    this.amount2 = 0L;
                    this.openScreen(40);
                    this.setPhase(0);
                } else {
                    this.openScreen(40);
                    this.setPhase(1);
                }
                break;
            case 52:
                if (this.errorFlag == 0) {
                    GameScreen.getInstance().enterState((byte) 16, 0);
                }
                break;
            case 54:
                if (this.errorFlag == 0) {
                    // subState 0 addresses equipSlots by GameScreen.selectedIndex. Every other
                    // subState addresses itemData by confirmIndex. readStat and onRefineSelect use
                    // the same split.
                    if (GameScreen.subState == 0) {
                        GameScreen.equipSlots[GameScreen.selectedIndex][2] = 0L;
                    } else {
                        GameScreen.itemData[GameScreen.confirmIndex][2] = 0L;
                    }
                    this.updateElapsed();
                }
                this.openScreen(53);
                break;
            case 62:
                if (this.errorFlag == 0) {
                    this.updateElapsed();

                    for (int slot = 0; slot < this.attachmentCount; ++slot) {
                        // Subtracts each required count (row 0) from the held count (row 1).
                        // Example: required 3 and held 5 leave 2. canBuyStore offers this only
                        // when every row-0 value is at most its row-1 value.
                        this.amountData[1][slot] -= this.amountData[0][slot];
                    }

                    this.openScreen(62);
                }
                break;
            case 63:
                if (this.errorFlag == 0) {
                    // itemCount holds the subState captured in onRefineSelect. Value 0 writes
                    // through setSlot and any other value through setRecord.
                    if (this.itemCount == 0) {
                        GameState.setSlot(this.itemIndex, this.goldSnapshot, this.costList[0], this.detailText[0][0], 0L);
                    } else {
                        GameState.setRecord(1, this.itemIndex, this.goldSnapshot, this.costList[0], 1, 1L, this.detailText[0][0]);
                    }

                    this.showOptions(1);
                    this.goToState(66);
                }
                break;
            case 64:
                // Success advances currentPage and reopens screen 64 only in deleteAll mode.
                if (this.deleteAll && this.errorFlag == 0) {
                    this.updateElapsed();
                    ++this.currentPage;
                    this.openScreen(64);
                }
                break;
            case 65:
                if (this.errorFlag == 0) {
                    this.updateElapsed();
                    this.showOptions(1);
                    this.goToState(66);
                }
        }

    }

    private void handleUpgradeKeyAlt() {
        switch (this.actionType) {
            case -11:
            case -7:
                this.setMode(4);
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

    private void onUpgradeKey() {
        switch (this.actionType) {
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
        switch (this.actionType) {
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // The digit's 0-based position must exist in actionOptions. Key '3' gives 2, so at
                // least 3 options are needed.
                return this.actionType - 49 < this.actionOptions.length;
            default:
                return false;
        }
    }

    private void confirmEquipment() {
        GameScreen.getInstance();
        // selectedIndex moves by this key before confirm is checked. Confirm therefore appends the
        // index as it stands after this key.
        this.selectedIndex = GameScreen.scrollIndex(this.selectedIndex, 3, 4, 10, this.actionType);
        switch (this.actionType) {
            case -11:
            case -7:
                Game.instance.setScreen(this.detailPanel);
                break;
            case -6:
            case -5:
                // Appends only while the text is under 29 characters. Example: 28 characters plus
                // "#5" gives 30. The detail panel is shown again either way.
                if (this.detailPanel.inputField.getString().length() < 29) {
                    this.detailPanel.inputField.setString(this.detailPanel.inputField.getString() + "#" + this.selectedIndex);
                }

                Game.instance.setScreen(this.detailPanel);
            case -10:
            case -9:
            case -8:
            default:
        }
    }

    private void onOptionPick() {
        // Digits and cursor keys are handled only for the three-option list. With any other
        // length, confirm sends the request instead. A digit is not a case in the switch below, so
        // it acts only once.
        if (this.actionOptions.length == 3) {
            this.handleKeyAt();
            if (this.isDigitKey()) {
                this.applyOption(this.actionType - 49);
            }
        }

        switch (this.actionType) {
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
                    this.applyOption(this.selectedIndex);
                    return;
                }

                this.queueCommand(1507632);
        }

    }

    private void applyOption(int option) {
        switch (option) {
            case 0:
            case 1:
                // Options 0 and 1 open the same screen, and deleteAll records which was chosen
                // (true for 0).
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

    private void onDigitSelect() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.handleSubmenu(this.actionType - 49);
        }

        switch (this.actionType) {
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
                this.handleSubmenu(this.selectedIndex);
        }

    }

    private void onViewSelect() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.selectPage(this.actionType - 49);
        } else {
            switch (this.actionType) {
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
                    this.selectPage(this.selectedIndex);
            }
        }

    }

    private void selectPage(int page) {
        // channelType is one less than the option, so option 0 gives -1 and option 2 gives 1.
        this.channelType = page - 1;
        this.openScreen(6);
    }

    private void onItemSelect() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.selectItem(this.actionType - 49);
        } else {
            switch (this.actionType) {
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
                    this.selectItem(this.selectedIndex);
            }
        }

    }

    private void onLevelSelect() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.applyLevel(this.actionType - 49);
        }

        switch (this.actionType) {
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
                this.applyLevel(this.selectedIndex);
        }

    }

    /**
     * Options 1 and 2 reset currentPage to 1 before requesting. Option 0 keeps the current page.
     */
    private void applyLevel(int level) {
        switch (level) {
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

    private void onLevelKey() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.applyStep(this.actionType - 49);
        }

        switch (this.actionType) {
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
                this.applyStep(this.selectedIndex);
        }

    }

    /**
     * Steps 1 and 3 queue the same command and differ only in buyCount, 0 or 1, which must be set
     * before queuing.
     */
    private void applyStep(int step) {
        switch (step) {
            case 0:
                this.queueCommand(1048834);
                break;
            case 1:
                this.buyCount = 0;
                this.queueCommand(1048835);
                break;
            case 2:
                // confirmStep is set before screen 43 opens.
                this.confirmStep = 4;
                this.openScreen(43);
                break;
            case 3:
                this.buyCount = 1;
                this.queueCommand(1048835);
                break;
            case 4:
                this.openTextInput(new StringBuffer().append("\u53d1\u9001\u7ed9").append(this.guildName).toString(), "", 30);
                break;
            case 5:
                // Tables are initialised before the request is queued.
                GameState.initTables();
                this.queueCommand(657685);
                break;
            case 6:
                this.inviteMember();
                break;
            case 7:
                // Step 7 sends straight through ServerConnection instead of the command queue.
                ServerConnection.getInstance().sendPacket(328720);
        }

    }

    private void onCraftSelect() {
        this.handleKeyAt();
        if (this.isDigitKey()) {
            this.startCraft(this.actionType - 49);
        }

        switch (this.actionType) {
            case -11:
            case -7:
                this.moveCursorDown2();
                return;
            case -10:
            case -9:
            case -8:
            default:
                break;
            case -6:
            case -5:
                this.startCraft(this.selectedIndex);
        }

    }

    private void startCraft(int index) {
        // mailStatus is the option plus 2, so option 0 gives 2. It is set first so it is current
        // when buildReply runs.
        this.mailStatus = index + 2;
        this.buildReply();
        this.openScreen(44);
    }

    /**
     * In deleteAll mode, confirm checks amount2 against getMaxMoney. On a shortfall it sets
     * errorFlag -1 and shows a notice instead of sending. Otherwise the list holds currentPage
     * items. While currentPage is below maxItemCount, an extra entry sits at index currentPage.
     * Example: currentPage 3 and maxItemCount 5 give indices 0..3, and 3 is the extra entry.
     */
    private void onUpgradeConfirm() {
        if (this.deleteAll) {
            switch (this.actionType) {
                case -11:
                case -7:
                    this.goToState(67);
                    this.actionCode = 1;
                    break;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    if (this.amount2 <= this.getMaxMoney()) {
                        this.queueCommand(852256);
                    } else {
                        this.errorFlag = -1;
                        this.showNotice("\u91d1\u94b1\u4e0d\u8db3");
                    }
                    break;
                case 1:
                case 6:
                    GameScreen.getInstance();
                    GameScreen.softMenu.processKey(0, this.actionType);
                    return;
            }
        } else if (this.actionType != -7 && this.actionType != -11) {
            // The list is full, so there is no extra entry and the selection stops at currentPage
            // - 1.
            if (this.currentPage == this.maxItemCount) {
                switch (this.actionType) {
                    case 1:
                    case 6:
                        GameScreen.getInstance();
                        GameScreen.softMenu.processKey(0, this.actionType);
                        break;
                    case 2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                            this.updateSelectedInfo();
                        }
                        break;
                    case 5:
                        if (this.selectedIndex < this.currentPage - 1) {
                            ++this.selectedIndex;
                            this.updateSelectedInfo();
                        }
                }
            } else {
                switch (this.actionType) {
                    case -6:
                    case -5:
                        // Confirm acts only on the extra entry. The GameScreen fields and amount
                        // are all set before the command is queued. Confirm on a regular item
                        // falls into the break below and does nothing.
                        if (this.selectedIndex == this.currentPage) {
                            GameScreen.getInstance();
                            GameScreen.inputBuffer = 2;
                            GameScreen.getInstance().setStepIndex(2);
                            GameState.resetNames();
                            GameScreen.getInstance().startCountdown(true, 1);
                            this.amount = 2;
                            GameScreen.getInstance();
                            GameScreen.dialogIndex = 0;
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
                    case 1:
                    case 6:
                        if (this.selectedIndex < this.currentPage) {
                            GameScreen.getInstance();
                            GameScreen.softMenu.processKey(0, this.actionType);
                        }
                        break;
                    case 2:
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }

                        if (this.selectedIndex < this.currentPage) {
                            this.actionCode = 0;
                            this.updateSelectedInfo();
                        }
                        break;
                    case 5:
                        if (this.selectedIndex < this.currentPage) {
                            ++this.selectedIndex;
                        }

                        // actionCode 1 marks the extra entry as selected. Moving back onto a
                        // regular item resets it to 0.
                        if (this.selectedIndex == this.currentPage) {
                            this.actionCode = 1;
                        }

                        if (this.selectedIndex < this.currentPage) {
                            this.updateSelectedInfo();
                        }
                }
            }
        } else {
            // On back, subState 4 returns through setMode(2). Every other subState reopens the
            // options list in state 66.
            GameScreen.getInstance();
            if (GameScreen.subState == 4) {
                this.setMode(2);
            } else {
                this.showOptions(1);
                this.goToState(66);
            }
        }

    }

    private void onForgeConfirm() {
        // With a scrollbar, keys 1 and 6 move via moveJUp and moveJDown. Confirm acts only for
        // scrollOffset 0 or 1, and other offsets do nothing.
        if (this.hasScrollbar) {
            switch (this.actionType) {
                case 1:
                    this.moveJUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    switch (this.scrollOffset) {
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
                case 2:
                case 3:
                case 4:
                case 5:
                    return;
                case -11:
                case -7:
                    this.exitGuild();
                    break;
                case 6:
                    this.moveJDown();
            }

        } else {
            switch (this.actionType) {
                case -11:
                case -7:
                    this.showOptions(1);
                    this.goToState(66);
                    break;
                case -10:
                case -9:
                case -8:
                default:
                    break;
                case -6:
                case -5:
                    this.showForgeOptions(0);
            }

        }
    }

    private void showForgeOptions(int index) {
        this.startNamed(index);
        String[] options = new String[]{"查看属性", "升级装备"};
        // When affordable, the two options replace actionOptions directly. Otherwise they go
        // through showOptionsList with 1.
        if (this.canAfford()) {
            this.actionOptions = options;
        } else {
            this.showOptionsList(options, 1);
        }
    }

    private boolean canAfford() {
        // Both checks must hold. Example: money 500, amount2 300, indexGrid[0][1] = 2 and
        // indexGrid[0][2] = 3 gives true. With indexGrid[0][1] = 4 it gives false.
        return this.getMaxMoney() >= this.amount2 && indexGrid[0][1] <= indexGrid[0][2];
    }

    private void onCostReturn() {
        switch (this.actionType) {
            case -11:
            case -7:
                this.showOptions(1);
                this.goToState(66);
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

    private void updateElapsed() {
        // Example: getMaxMoney 500 and amount2 120 set goldOwned to 380.
        GameScreen.goldOwned = this.getMaxMoney() - this.amount2;
    }

    private void onStoreConfirm() {
        if (this.hasScrollbar) {
            switch (this.actionType) {
                case 1:
                    this.moveJUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    switch (this.scrollOffset) {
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
                case 2:
                case 3:
                case 4:
                case 5:
                    return;
                case -11:
                case -7:
                    this.exitGuild();
                    break;
                case 6:
                    this.moveJDown();
            }

        } else {
            switch (this.actionType) {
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
                    this.showStoreOptions(0);
            }

        }
    }

    private void showStoreOptions(int index) {
        this.startNamed(index);
        String[] options = new String[]{"查看属性", "打造装备"};
        if (this.canBuyStore()) {
            this.actionOptions = options;
        } else {
            this.showOptionsList(options, 1);
        }
    }

    /**
     * With attachmentCount 0, only the money check applies.
     */
    private boolean canBuyStore() {
        if (this.getMaxMoney() >= this.amount2) {
            for (int slot = 0; slot < this.attachmentCount; ++slot) {
                if (this.amountData[0][slot] > this.amountData[1][slot]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void onSlotSelect() {
        this.clearCommands();
        switch (this.actionType) {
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
                // With no items, confirm returns to screen 60 just like back.
                if (this.itemCount > 0) {
                    this.itemIndex = this.selectedIndex;
                    this.queueCommand(852512);
                } else {
                    this.openScreen(60);
                }
        }

    }

    private void onMessageKey() {
        switch (this.actionType) {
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
                // Confirm queues the request only when bag value (4, 2) is above 0.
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
            case 1:
                GameScreen.getInstance().moveSelection(this.actionType);
                return;
            case 2:
            case 5:
            case 6:
                GameScreen.getInstance().scrollSelection(this.actionType);
        }

    }

    /**
     * Confirm adds the item tag to the message only if the result stays within 30 characters. A
     * tag "[Sword]" is 7 long, so the input may hold at most 23 characters. After a confirm with
     * funds, the detail panel is shown whether or not the tag fit. If hasFunds is false, confirm
     * does nothing.
     */
    private void onSendMessage() {
        if (this.actionType != -7 && this.actionType != -11) {
            if (this.actionType != -5 && this.actionType != -6) {
                GameScreen.getInstance().handleGameKey(this.actionType);
            } else if (this.hasFunds()) {
                String tag = "[" + GameScreen.getInstance().getCurrentTitle() + "]";
                if (this.detailPanel.inputField.getString().length() <= 30 - tag.length()) {
                    Vector entry = new Vector();
                    StringBuffer buffer = new StringBuffer("%");
                    // The flag char is 1 for subState 0 or 3 and 0 for any other subState.
                    buffer.append((char) (GameScreen.subState != 0 && GameScreen.subState != 3 ? 0 : 1));
                    String id = String.valueOf(this.readStat(0));
                    buffer.append((char) id.length());
                    buffer.append(id);
                    buffer.append((char) tag.length());
                    entry.addElement(tag);
                    entry.addElement(buffer.toString());
                    // Each applicantList entry pairs the visible tag with its encoded marker, in
                    // that order.
                    this.applicantList.addElement(entry);
                    this.detailPanel.inputField.setString(this.detailPanel.inputField.getString() + tag);
                }

                Game.instance.setScreen(this.detailPanel);
            }
        } else {
            Game.instance.setScreen(this.detailPanel);
        }

    }

    private long readStat(int index) {
        // subState 0 reads tab slots. Every other subState reads that subState's bag values.
        return GameScreen.subState == 0 ? GameScreen.getInstance().getTabSlot(index) : GameScreen.getInstance().getBagValue(GameScreen.subState, index);
    }

    private void onConfirmSend() {
        if (this.actionType != -7 && this.actionType != -11) {
            if (this.actionType != -5 && this.actionType != -6) {
                this.forwardKey();
            } else if (this.hasFunds()) {
                // amount2 is kept even when funds fall short. goldSnapshot is taken only when the
                // amount fits.
                this.amount2 = this.readStat(3);
                if (this.amount2 <= this.getMaxMoney()) {
                    this.goldSnapshot = this.readStat(0);
                    this.openScreen(54);
                } else {
                    this.showNotice("\u91d1\u94b1\u4e0d\u8db3");
                }
            }
        } else {
            GameScreen.getInstance().enterState((byte) 16, 0);
        }

    }

    private void onRefineSelect() {
        if (this.hasScrollbar) {
            switch (this.actionType) {
                case 1:
                    this.moveJUp();
                    return;
                case -10:
                case -9:
                case -8:
                default:
                    return;
                case -6:
                case -5:
                    this.goldSnapshot = this.readStat(0);
                    // itemCount and itemIndex record where the item came from. refreshMenu state
                    // 63 relies on both.
                    this.itemCount = GameScreen.subState;
                    int index;
                    if (this.itemCount == 0) {
                        GameScreen.getInstance();
                        index = GameScreen.selectedIndex;
                    } else {
                        GameScreen.getInstance();
                        index = GameScreen.confirmIndex;
                    }
                    this.itemIndex = index;
                    switch (this.scrollOffset) {
                        case 0:
                            this.showOptionsFlag(true);
                            break;
                        case 1:
                            // Only equipmentType 1 to 3 queues a request. Any other value does
                            // nothing.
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
                case 2:
                case 3:
                case 4:
                case 5:
                    return;
                case -11:
                case -7:
                    this.exitGuild();
                    break;
                case 6:
                    this.moveJDown();
            }

        } else {
            if (this.actionType != -7 && this.actionType != -11) {
                if (this.actionType != -5 && this.actionType != -6) {
                    this.forwardKey();
                } else if (this.hasFunds()) {
                    this.showOptions(0);
                }
            } else {
                this.openScreen(60);
            }

        }
    }

    /**
     * subState 0 forwards every key, subState 1 forwards only 1 and 6, and subState 3 splits 1
     * from 2, 5 and 6. subState 2 and any other value drop the key.
     */
    private void forwardKey() {
        switch (GameScreen.subState) {
            case 1:
                if (this.actionType != 1 && this.actionType != 6) {
                    return;
                }

                GameScreen.getInstance().handleMainKey(this.actionType);
                return;
            case 2:
            default:
                break;
            case 0:
                GameScreen.getInstance().handleMainKey(this.actionType);
                return;
            case 3:
                switch (this.actionType) {
                    case 1:
                        GameScreen.getInstance().moveSelection(this.actionType);
                        return;
                    case 2:
                    case 5:
                    case 6:
                        GameScreen.getInstance().scrollSelection(this.actionType);
                }
        }

    }

    /**
     * subState 1 never has funds. subState 0 checks tab slot 2, and higher subStates check bag
     * slot 2 of that subState.
     */
    private boolean hasFunds() {
        return GameScreen.subState == 0 && GameScreen.getInstance().getTabSlot(2) > 0L || GameScreen.subState > 1 && GameScreen.getInstance().getBagValue(GameScreen.subState, 2) > 0L;
    }

    private void showOptions(int index) {
        this.startNamed(index);
        this.actionOptions = new String[2];
        this.actionOptions[0] = "\u67e5\u770b";
        // The second label depends on equipmentType being 1, 2 or 3.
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

    private void onSocketSelect() {
        switch (this.actionType) {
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
                // showOptions and onRefineSelect.
                switch (this.selectedIndex) {
                    case 0:
                        this.queueCommand(852496);
                        return;
                    case 1:
                    case 2:
                    case 3:
                        this.equipmentType = this.selectedIndex;
                        this.setMode(this.selectedIndex);
                        return;
                    default:
                        return;
                }
            case 1:
                this.moveCursorUp();
                break;
            case 6:
                this.moveCursorDown();
        }

    }
}
