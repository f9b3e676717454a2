import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    private static MenuScreen instance;

    public static String text;
    public String[] lines;              // wrapped lines of text
    public static int scrollIndex;

    public static int pageCount;
    public int linesPerPage = 3;

    public static int state;
    public static int subState;
    public static int prevSubState;
    public static int[] cursors;

    public static String[] options;
    public static long[] prices;

    // category IDs mapping (order)
    public static final int[] order = {6, 7, 1, 0, 8, 4, 2, 3, 5};

    // category names
    public static final String[] categoryNames = {
            "打折", "新品", "药剂", "装备", "热门", "礼包", "卷轴", "经验", "其他"
    };

    /**
     * Holds a category id taken from order or a digit shortcut, never a cursor position.
     */
    public static int selectedIndex;

    public static long coins;

    // -------------------- Color table --------------------
    public static final int[][] colorTable = {
            {2627840, 13939838, 16774880},
            {2228738, 13675191, 16775419},
            {67365, 8500197, 15989247},
            {138752, 9884523, 16187375},
            {0, 11316396, 16448250}
    };

    /**
     * Selects a colorTable row, applied in onKeyColor as the dark, mid and light theme colors.
     */
    public static int colorIndex;

    // name of the player who offered the revive
    public static String casterName = "";

    private MenuScreen() {}

    // lazily created singleton
    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * paint(Graphics) switches on the same state numbers, so a new state needs a case in both.
     */
    public void dispatchKey(int key) {
        switch (state) {
            case 0: this.onKeyRoot(key); break;
            case 1: this.onKeySecond(key); break;
            case 2: this.onKeyThirdkey(key); break;
            case 3: this.onKeyFourth(key); break;
            case 4: this.onKeyFifth(key); break;
            case 5: this.onKeySixth(key); break;
            case 6: this.onKeyShop(key); break;
            case 7: this.onKeyAdjust(key); break;
            case 8: this.onKeyHelp(key); break;
            case 9: this.onKeyMenu(key); break;
            case 10: onKeyCategory(key); break;
            case 11: onKeyReturn(key); break;
            default: break;
        }
    }

    public void onKeyRoot(int key){}

    public void onKeySecond(int key){}

    public void onKeyThirdkey(int key){}

    public void onKeyFourth(int key){}

    public void onKeyFifth(int key){}

    public void onKeySixth(int key){}

    /**
     * Key handler for the shop (state 6). UiManager.viewMode is the focus: 0 is the shop grid, 1
     * the bag tab bar, and 2 to 4 the bag tabs (always bagTab + 2). 5 is the shop item popup, 6
     * the bag item popup and 9 the category menu. 7 and 10 go to handleSubViewKey. Codes 1, 6, 2
     * and 5 are the MIDP Canvas UP, DOWN, LEFT and RIGHT game actions.
     */
    public void onKeyShop(int key) {
        //其他状态
        if (UiManager.viewMode == 7 || UiManager.viewMode == 10) {
            UiManager.handleSubViewKey(key, UiManager.returnScreen, 7, 10);
            return;
        }
        //返回
        if (key == -7 || key == -11) {
            // Back from the category menu leaves the shop. From a popup it returns to the grid or
            // bag tab it came from. From any other view it reopens the category menu with cursor
            // 4.
            if (UiManager.viewMode == 9) {
                UiManager.getInstance().changeScreen((byte) 4, 0);
            } else if (UiManager.viewMode == 5) {
                UiManager.setViewMode(0);
            } else if (UiManager.viewMode == 6) {
                UiManager.setViewMode(UiManager.bagTab + 2);
            } else {
                UiManager.setViewMode(9);
                UiManager.categoryCursor = 4;
                options = categoryNames;
            }
        } else if (key == -6 || key == -5) {
            if (UiManager.viewMode == 0) {
                UiManager.optionCursor = 0;
                UiManager.setViewMode(5);
                // A shop row holds 0 id, 1 type, 2 count, 3 price and 4 category. A cell with
                // count 0 or less gets a one-entry popup.
                if (UiManager.shopItems[UiManager.shopCursor][2] > 0L) {
                    UiManager.selectedItemId = UiManager.shopItems[UiManager.shopCursor][0];
                    UiManager.selectedItemType = UiManager.shopItems[UiManager.shopCursor][1];
                    UiManager.selectedItemCount = UiManager.shopItems[UiManager.shopCursor][2];
                    UiManager.selectedItemPrice = UiManager.shopItems[UiManager.shopCursor][3];
                    UiManager.itemCategory = (int) UiManager.shopItems[UiManager.shopCursor][4];
                    UiManager.detailSource = (int) UiManager.shopItems[UiManager.shopCursor][4];
                    options = (new String[] {
                            "\u67E5\u770B\u8BE6\u60C5", "\u4E70\u5165\u4E00\u4E2A"
                    });
                } else {
                    options = (new String[] {
                            "\u8FD4\u56DE"
                    });
                }
            } else if (UiManager.viewMode > 1 && UiManager.viewMode < 5) {
                // For the bag, detailSource and itemCategory are the current tab, not a value from
                // the row.
                UiManager.detailSource = UiManager.bagTab;
                UiManager.optionCursor = 0;
                UiManager.setViewMode(6);
                if (UiManager.bagItems[UiManager.bagCursor][2] > 0L) {
                    UiManager.selectedItemId = UiManager.bagItems[UiManager.bagCursor][0];
                    UiManager.selectedItemType = UiManager.bagItems[UiManager.bagCursor][1];
                    UiManager.selectedItemCount = UiManager.bagItems[UiManager.bagCursor][2];
                    UiManager.itemCategory = UiManager.bagTab;
                    UiManager.detailSource = UiManager.bagTab;
                    options = (new String[] {
                            "\u67E5\u770B\u8BE6\u60C5", "\u6574\u7406"
                    });
                } else {
                    options = (new String[] {
                            "\u6574\u7406"
                    });
                }
            } else if (UiManager.viewMode != 5 && UiManager.viewMode != 6) {
                if (UiManager.viewMode == 9) {
                    selectedIndex = order[UiManager.categoryCursor];
                    resetState();
                }
            } else {
                int k2 = UiManager.optionCursor;
                // Options are compared by reference, not with equals(). This matches only because
                // every options array is built from these same string literals, which Java
                // interns. An option string built at runtime would never match any branch.
                if (options[k2] == "\u67E5\u770B\u8BE6\u60C5") {
                    // detailSource 1 sends a different request from every other source. View mode
                    // 7 then shows the result with the busy flag set.
                    if (UiManager.detailSource == 1) {
                        MessageClient.getInstance().send(657681);
                    } else {
                        MessageClient.getInstance().send(657682);
                    }
                    UiManager.setViewMode(7);
                    UiManager.getInstance().setBusy(true, 1);
                } else if (options[k2] == "\u4E70\u5165\u4E00\u4E2A") {
                    UiManager.selectedItemId = prices[UiManager.shopCursor];
                    UiManager.buyQuantity = 1L;
                    System.out.println((new StringBuffer()).append("price ").append(UiManager.selectedItemPrice).toString());
                    // Cost is price times quantity in long arithmetic. The request is sent only
                    // when GameState.isMatch accepts it against coins; otherwise a message is
                    // shown and the popup stays open.
                    if (GameState.isMatch(UiManager.selectedItemPrice * UiManager.buyQuantity, coins)) {
                        UiManager.setViewMode(0);
                        UiManager.getInstance().setBusy(true, 1);
                        MessageClient.getInstance().send(2099458);
                    } else {
                        UiManager.getInstance().showMessage("\u731B\u72B8\u5E01\u4E0D\u8DB3\uff01");
                    }
                } else if (options[k2] == "\u8f93\u5165\u6570\u91cf") {
                    InputBox.getInstance().show("\u8f93\u5165\u7269\u54c1\u6570\u91cf", "", 8, 2);
                } else if (options[k2] == "\u8FD4\u56DE" || options[k2] == "\u6574\u7406") {
                    if (UiManager.viewMode == 5) {
                        UiManager.setViewMode(0);
                    } else if (UiManager.viewMode == 6) {
                        UiManager.setViewMode(UiManager.bagTab + 2);
                    }
                    // Both entries close the popup, but only this one also sends a request.
                    if (options[k2] == "\u6574\u7406") {
                        MessageClient.getInstance().send(657672);
                        UiManager.getInstance().setBusy(true, 1);
                    }
                }
            }
        } else if (key == 49 || key == 50 || key == 51 || key == 52 || key == 53 || key == 54 || key == 55 || key == 56 || key == 57) {
            if (UiManager.viewMode == 9) {
                // Each digit key n selects order[n - 1], the same category the grid cursor gives
                // at position n - 1; for example '5' gives order[4] = 8. The default branch never
                // runs because only codes 49 to 57 get here.
                switch (key) {
                    default:
                        selectedIndex = 8;
                        break;

                    case 49: // '1'
                        selectedIndex = 6;
                        break;

                    case 50: // '2'
                        selectedIndex = 7;
                        break;

                    case 51: // '3'
                        selectedIndex = 1;
                        break;

                    case 52: // '4'
                        selectedIndex = 0;
                        break;

                    case 53: // '5'
                        selectedIndex = 8;
                        break;

                    case 54: // '6'
                        selectedIndex = 4;
                        break;

                    case 55: // '7'
                        selectedIndex = 2;
                        break;

                    case 56: // '8'
                        selectedIndex = 3;
                        break;

                    case 57: // '9'
                        selectedIndex = 5;
                        break;
                }
                resetState();
            }
        } else if (key == 1 || key == 6 || key == 2 || key == 5) {
            // cursor movement
            if (UiManager.viewMode == 0) {
                int row = UiManager.shopCursor / UiManager.gridColumns;
                // Down from the last row leaves the grid for the tab bar; up on the top row is
                // ignored.
                if (key == 6 && UiManager.shopCursor + UiManager.gridColumns >= UiManager.shopItemCount) {
                    UiManager.setViewMode(1);
                } else if (key != 1 || row != 0) {
                    UiManager.getInstance();
                    UiManager.shopCursor = UiManager.moveCursor(UiManager.shopCursor, UiManager.gridColumns, UiManager.shopItemCount, key);
                }
            } else if (UiManager.viewMode == 1) {
                if (key == 1) {
                    UiManager.setViewMode(0);
                } else if (key == 6) {
                    // Tab 0..2 maps to view mode 2..4, starting at the first cell.
                    UiManager.setViewMode((new int[] {2, 3, 4})[UiManager.bagTab]);
                    UiManager.bagCursor = 0;
                } else if (key == 2 || key == 5) {
                    UiManager.getInstance();
                    // Switching tab requests that tab's contents and sets the busy flag.
                    UiManager.bagTab = UiManager.moveCursor(UiManager.bagTab, 3, 3, key);
                    UiManager.itemCategory = UiManager.bagTab;
                    MessageClient.getInstance().send(657673);
                    UiManager.getInstance().setBusy(true, 1);
                }
            } else if (UiManager.viewMode > 1 && UiManager.viewMode < 5) {
                if (key == 1 && UiManager.bagCursor < UiManager.gridColumns) {
                    UiManager.setViewMode(1);
                } else {
                    UiManager.getInstance();
                    UiManager.bagCursor = UiManager.moveCursor(UiManager.bagCursor, UiManager.bagColumns, UiManager.bagItemCount, key);
                }
            } else if (UiManager.viewMode != 5 && UiManager.viewMode != 6) {
                if (UiManager.viewMode == 9) {
                    UiManager.getInstance();
                    // The category cursor moves over a 3-wide grid of the nine entries in order.
                    UiManager.categoryCursor = UiManager.moveCursor(UiManager.categoryCursor, 3, order.length, key);
                }
            } else {
                UiManager.getInstance();
                UiManager.optionCursor = UiManager.moveCursor(UiManager.optionCursor, 1, options.length, key);
            }
        }
    }

    public void onKeyMenu(int key) {
        if (subState == 0) { // root list
            if (key == -7 || key == -11) {
                if (subState == 0) {
                    UiManager.getInstance().changeScreen((byte) 4, 0);
                } else if (subState == 1) {
                    subState = 0;
                    cursors[0] = 0;
                }
            } else if (key == 1 || key == 6 || key == 2 || key == 5) {
                // menu list navigation
                if (subState == 0) {
                    UiManager.getInstance();
                    cursors[0] = UiManager.moveCursorPaged(cursors[0], 3, 2, options.length, key);
                }
            } else {
                // tmp keeps the cursor so a key that maps to no entry leaves it unchanged.
                int tmp = cursors[0];
                cursors[0] = UiUtils.keyToIndex(key, cursors[0]);

                // menu enter
                if (cursors[0] == 0) {
                    UiManager.getInstance().changeScreen((byte) 8, 1);
                    UiManager.getInstance().setBusy(true, 1);
                    MessageClient.getInstance().send(1180432);
                    UiManager.pendingPage = 26;
                    // returnScreen 9 is this menu's state, so the opened screen can come back
                    // here.
                    UiManager.returnScreen = 9;
                } else if (cursors[0] == 1) {
                    UiManager.getInstance().changeScreen((byte) 14, 1);
                } else if (cursors[0] == 2) {
                    subState = 3;
                    cursors[0] = 0;
                } else if (cursors[0] == 3) {
                    UiManager.getInstance().showMessage("此功能未开放！");
                } else {
                    cursors[0] = tmp;
                }
            }
        } else if (subState == 1) {
            onKeyPage(key);
        } else if (subState == 2) {
            onKeyGrid(key);
        } else if (subState == 3) {
            onKeyColor(key);
        } else if (subState == 4) {
            onKeyLast(key);
        }
    }


    public void onKeyColor(int key){
        //返回
        if (key == -11 || key == -6 || key == -7 || key == -5) {
            UiManager.getInstance().setBusy(true, 1);
            subState = 0;
            cursors[0] = 0;
            SettingsStore.save();
        } else if (key == 1 || key == 6) {
            UiManager.getInstance();
            cursors[0] = UiManager.moveCursor(cursors[0], 1, 4, key);
        } else if (key == 2 || key == 5) {
            //选择
            if (cursors[0] == 0) {
                UiManager.getInstance();
                // All three theme colors are taken from the same colorTable row.
                colorIndex = UiManager.moveCursor(colorIndex, colorTable.length, colorTable.length, key);
                UiManager.themeDarkColor = colorTable[colorIndex][0];
                UiManager.themeMidColor = colorTable[colorIndex][1];
                UiManager.themeLightColor = colorTable[colorIndex][2];
            } else if (cursors[0] == 1) {
                // textLineCount runs 1 to 3, but moveCursor takes a zero-based index. So it is
                // shifted down, moved, and shifted back up by one.
                int k = UiManager.textLineCount - 1;
                UiManager.getInstance();
                UiManager.textLineCount = UiManager.moveCursor(k, 3, 3, key) + 1;
            } else if (cursors[0] == 2) {
                UiManager.getInstance().setBusy(true, 1);
                MessageClient.getInstance().send(328976);
            } else if (cursors[0] == 3) {
                GameState.showClan = !GameState.showClan;
            }
        }
    }

    public void onKeyPage(int key){}

    public void onKeyGrid(int key){}

    public void onKeyLast(int key){}

    /**
     * Back returns to screen 4, and LEFT or RIGHT move the cursor. Any other key is turned into an
     * index by keyToIndex and acted on at once.
     */
    public void onKeyAdjust(int k) {
        if (k == -7 || k == -11) {
            UiManager.getInstance().changeScreen((byte) 4, 5);
            return;
        }
        if (k != 2 && k != 5) {
            cursors[0] = UiUtils.keyToIndex(k, cursors[0]);
            if (cursors[0] == 0) {
                MessageClient.getInstance().send(66080);
                UiManager.getInstance().setBusy(true, 1);
                if (SoundPlayer.enabled && !SoundPlayer.isPlaying(0)) {
                    SoundPlayer.play(0);
                }
            } else if (cursors[0] == 1) {
                // The request goes out before the session fields are cleared and the connection is
                // closed; screen 1 is shown last.
                MessageClient.getInstance().send(66080);
                UiManager.player = null;
                UiManager.inGame = false;
                UiManager.loadStep = 0;
                UiManager.worldLoaded = false;
                MessageClient.getInstance().close();
                UiManager.getInstance().changeScreen((byte) 1, 0);
            }
            return;
        }
        UiManager.getInstance();
        cursors[0] = UiManager.moveCursor(cursors[0], 3, options.length, k);
    }

    /**
     * Revive choice (state 8). subState 0 lists the two options; subState 1 is the offer from
     * casterName drawn by paintNotice. Back only leaves subState 1 and does nothing in subState 0.
     */
    public void onKeyHelp(int key) {
        if (key != -7 && key != -11) {
            if (key != 2 && key != 5 && key != 1 && key != 6) {
                if (key == -5 || key == -6) {
                    if (subState == 0) {
                        int choice = cursors[0];
                        UiManager.getInstance().setBusy(true, 1);
                        if (choice == 0) {
                            MessageClient.getInstance().send(328464);
                        } else if (choice == 1) {
                            MessageClient.getInstance().send(328480);
                        }
                    } else if (subState == 1) {
                        MessageClient.getInstance().send(328496);
                        // Accepting resets the local player to state 0 with revive mode 2 before
                        // switching to screen 0.
                        UiManager.player.setState((byte) 0);
                        UiManager.player.setReviveMode(2L);
                        UiManager.player.update();
                        UiManager.getInstance().changeScreen((byte) 0, 0);
                    }
                }
            } else if (subState == 0) {
                cursors[0] = UiManager.moveCursor(cursors[0], 1, options.length, key);
            }
        } else if (subState == 1) {
            setSubState(0);
        }
    }

    public void onKeyCategory(int key) {
        if (key != -7 && key != -11) {
            if (key != -6 && key != -5) {
                if ((key == 1 || key == 6) && subState == 0) {
                    cursors[0] = UiManager.moveCursor(cursors[0], 1, options.length, key);
                }
            } else if (subState == 0) {
                if (cursors[0] == 0) {
                    GameState.resetNames();
                    UiManager.getInstance().changeScreen((byte) 9, 0);
                    UiManager.getInstance().setBusy(true, 1);
                    MessageClient.getInstance().send(657673);
                    MessageClient.getInstance().send(917761);
                } else if (cursors[0] == 1) {
                    UiManager.getInstance().changeScreen((byte) 0, 0);
                    MessageClient.getInstance().send(657671);
                }
            }
        } else if (subState == 0) {
            UiManager.getInstance().changeScreen((byte) 0, 0);
            MessageClient.getInstance().send(657671);
        }
    }

    /**
     * Dungeon list (state 11). Only -7 goes back here, while the other handlers also accept -11.
     */
    public void onKeyReturn(int keyCode) {
        if (keyCode == -7) { // 返回键
            if (subState == 0) {
                UiManager.getInstance().changeScreen((byte) 16, UiManager.returnScreen);
            } else if (subState == 1) {
                subState = 0;
            }
        } else if (keyCode != -6 && keyCode != -5) {
            if ((keyCode == 2 || keyCode == 5 || keyCode == 1 || keyCode == 6) && subState == 0 && UiManager.dungeonList != null) {
                UiManager.dungeonList.handleKey(keyCode);
            }
        } else if (subState == 0 && UiManager.dungeonData != null) {
            cursors[0] = UiManager.dungeonList.getSelectedIndex();
            subState = 1;
        } else if (subState == 1) {
            UiManager.getInstance().setBusy(true, 1);
            // Column 0 of a dungeon row is sent with the enter request; paintCopy uses 1 as the
            // title and 2 as the text.
            GameState.selectedDungeon = GameState.dungeons[cursors[0]][0];
            MessageClient.getInstance().send(2228496);
        }
    }


    public void onLeave(){}

    public void paint(Graphics g){
        switch (state) {
            case 0 :
                paintRoot(g);
                break;
            case 1 :
                paintList(g);
                break;
            case 2 :
                paintDetail(g);
                break;
            case 3 :
                paintSecond(g);
                break;
            case 4 :
                paintThird(g);
                break;
            case 5 :
                paintFourth(g);
                break;
            case 6 : //商场
                paintShop(g);
                break;
            case 7 :
                paintCategory(g);
                break;
            case 8 :
                paintNotice(g);
                break;
            case 9 :
                paintMenu(g);
                break;
            case 10 :
                paintPage(g);
                break;
            case 11 :
                paintCopy(g);
                break;
            default:
                break;
        }
    }

    public void paintRoot(Graphics g){ }

    public void paintList(Graphics g){
        UiManager.getInstance().paintInventory(g);
    }


    public void paintDetail(Graphics g) {
        UiManager.getInstance().paintCharacter(g);
    }


    public void paintSecond(Graphics g){}

    public void paintThird(Graphics g){}

    public void paintFourth(Graphics g){}


    public void paintShop(Graphics g) {
        if (UiManager.viewMode == 7 || UiManager.viewMode == 10) {
            UiManager.paintSubView(g, 7, 10);
            return;
        }

        if (UiManager.viewMode == 9) {
            UiUtils.drawMenuGrid(g, options, 3, 4, UiManager.categoryCursor);
            return;
        }

        // With no shop items nothing is drawn at all, not even the background panel.
        if (UiManager.shopItemCount <= 0) return;

        // These sizes are written on every paint and read by the key handlers' cursor moves. Grid
        // navigation therefore uses whatever the last paint set, including the 13-column layout on
        // a 320x224 screen.
        UiManager.gridColumns = 10;
        UiManager.gridRows = 2;
        UiManager.bagColumns = 10;
        UiManager.gridPadding = 5;
        if (UiManager.screenWidth == 320 && UiManager.screenHeight == 224) {
            UiManager.gridColumns = 13;
            UiManager.gridRows = 4;
            UiManager.bagColumns = 10;
            UiManager.gridPadding = 2;
        }

        g.setFont(Game.smallFont);

        int titleH = Game.fontHeight + 6;
        int screenW = UiManager.screenWidth;
        int screenH = UiManager.screenHeight;
        String title = "增值道具购买";
        UiUtils.drawPanel(g, 0, 0, screenW, screenH);
        UiUtils.drawTitleBar(g, 3, 3, screenW - 6, Game.fontHeight, title);

        // split: item area / info area
        int gridX = 0;
        int gridY = titleH - 1;
        int w = screenW;
        // This is two fifths of the space between title and soft keys, and the item grid gets half
        // of it. With 260 pixels that is 104 and 52. On 320x224 the grid gets 20 percent instead.
        int itemAreaH = (screenH - titleH - GameState.softKeyHeight) * 2 / 5;
        UiUtils.drawPanel(g, gridX, gridY, screenW, screenH);
        int info1H = itemAreaH / 2;
        if (UiManager.screenWidth == 320 && UiManager.screenHeight == 224) {
            info1H = (screenH - titleH - GameState.softKeyHeight) * 20 / 100;
        }

        // item layout params
        int itemsPerPage = 10;
        int itemRows = 2;
        int cellW = 16;
        int cellH = 16;
        if (UiManager.screenWidth == 320 && UiManager.screenHeight == 224) {
            cellW = 14;
            cellH = 14;
        }

        // total rows of items and the first visible row
        int totalPages = UiManager.shopItemCount / itemsPerPage;
        int pageIndex = UiManager.shopCursor / itemsPerPage;
        int pageOffset;
        int scrollPageIndex;
        // From the third row on, the window scrolls so the cursor's row is always the second
        // visible row. Example: shopCursor 37 gives pageIndex 3, scrollPageIndex 2 and pageOffset
        // 17, which is the second row, column 7. Rows 0 and 1 never scroll, so pageOffset is the
        // cursor itself.
        if (pageIndex > 1) {
            scrollPageIndex = pageIndex - 1;
            pageOffset = UiManager.shopCursor - itemsPerPage * scrollPageIndex;
        } else {
            pageOffset = UiManager.shopCursor;
            scrollPageIndex = 0;
        }

        // spacing
        int spacingX = (w - cellW * itemsPerPage) / (itemsPerPage + 1);
        int offsetX = (w - cellW * itemsPerPage) % (itemsPerPage + 1) / 2;

        // more than two rows -> leave room for the scroll bar
        if (totalPages > 2) {
            spacingX = (w - 20 - cellW * itemsPerPage) / (itemsPerPage + 1);
            offsetX = (w - 20 - cellW * itemsPerPage) % (itemsPerPage + 1) / 2;
        }

        int spacingY = (info1H - cellH * itemRows) / (itemRows + 1);
        int offsetY = (info1H - cellH * itemRows) % (itemRows + 1) / 2;

        long[][] dataArray = new long[2 * itemsPerPage][];

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < itemsPerPage; ++j) {
                if ((i + scrollPageIndex) * itemsPerPage + j >= UiManager.shopItems.length) {
                    dataArray[i * itemsPerPage + j] = null;
                } else {
                    dataArray[i * itemsPerPage + j] = UiManager.shopItems[(i + scrollPageIndex) * itemsPerPage + j];
                }
            }
        }

        HighlightBox[] extra = new HighlightBox[2 * itemsPerPage + 1];
        // The highlight is passed only on every third frame while the grid has focus, so the
        // cursor blinks; -1 draws none.
        UiUtils.drawItemGrid(g, gridX, gridY,
                itemsPerPage, itemRows,
                cellW, cellH,
                spacingX, offsetX,
                spacingY, offsetY,
                itemsPerPage * itemRows,
                (UiManager.frameCount % 3 == 0 && UiManager.viewMode == 0) ? pageOffset : -1,
                dataArray, false);

        int sw = 1;
        int sh = spacingY + cellH * 2;
        // >> binds looser than -, so this adds (20 - sw) >> 1 = 9, centering the 1-pixel track in
        // the 20-pixel strip kept free for it.
        int sx = gridX + w - 20 + (20 - sw >> 1);
        int sy = gridY + spacingY + offsetY;
        if (totalPages > 2) {
            g.setColor(UiManager.themeDarkColor);
            g.fillRect(sx, sy, sw + 1, sh + 1);
            int thumbX = sx - 1;
            int thumbY = sy + sh * scrollPageIndex / totalPages;
            int thumbW = 3;
            int thumbH = sh / totalPages;
            // The thumb is at least 2 pixels tall and is clamped to stay inside the track's inner
            // pixels.
            if (thumbH < 2) thumbH = 2;
            if (thumbY <= sy) thumbY = sy + 1;
            if (thumbY + thumbH > sy + sh - 1) thumbY = sy + sh - 1 - thumbH;
            g.drawRect(thumbX, thumbY, thumbW, thumbH);
            g.setColor(UiManager.themeMidColor);
            g.fillRect(thumbX + 1, thumbY + 1, thumbW - 1, thumbH - 1);
            g.setColor(UiManager.themeLightColor);
        } else {
            extra[2 * itemsPerPage] = null;
        }

        // info area
        int px = 0;
        int py = gridY + (info1H - 1);
        int pw = screenW;
        // Matches info1H except on 320x224, where it is one sixth of the space.
        int ph = (screenH - titleH - GameState.softKeyHeight) * 2 / 5 / 2;
        if (UiManager.screenWidth == 320 && UiManager.screenHeight == 224) {
            ph = (screenH - titleH - GameState.softKeyHeight) * 1 / 6;
        }
        g.setColor(UiManager.themeDarkColor);
        g.fillRect(px + 3, py + 3, pw - 6, ph - 6);

        // Reset on every frame so a price shows only for a non-empty shop cell. The bag and
        // tab-bar views never set it.
        UiManager.itemRmbPrice = 0L; // price

        // In view modes 5 and 6 none of these branches run, so the description from the last frame
        // stays under the popup.
        if (UiManager.viewMode == 0 && UiManager.shopItems != null) {
            if (UiManager.shopItems[UiManager.shopCursor][2] > 0L) {
                UiManager.itemDescription = UiManager.shopItemNames[UiManager.shopCursor];
                UiManager.itemRmbPrice = UiManager.shopItems[UiManager.shopCursor][3];
            } else {
                UiManager.itemDescription = "目标格没有物品";
            }
        } else if (UiManager.viewMode > 1 && UiManager.viewMode < 5 && UiManager.bagItems != null) {
            if (UiManager.bagItems[UiManager.bagCursor][2] > 0L) {
                UiManager.itemDescription = UiManager.bagItemNames[UiManager.bagCursor];
            } else {
                UiManager.itemDescription = "目标格没有物品";
            }
        } else if (UiManager.viewMode == 1) {
            UiManager.itemDescription = "没有选定物品";
        }

        UiUtils.drawWrappedText(g, UiManager.itemDescription, px + 5, py + 5, pw - 10, ph, UiManager.themeLightColor);

        if (UiManager.itemRmbPrice > 0L) {
            // itemRmbPrice counts tenths: 7 draws "0.7", 25 draws "2.5". Anchor 40 is
            // Graphics.RIGHT | Graphics.BOTTOM, so the text ends at the right edge of the info
            // box.
            if (UiManager.itemRmbPrice < 10L) {
                g.drawString("0." + UiManager.itemRmbPrice + "元", px + pw - 6, py + ph - Game.fontHeight, 40);
            } else {
                long priceVal = UiManager.itemRmbPrice / 10L;
                g.drawString(priceVal + "." + (UiManager.itemRmbPrice - priceVal * 10L) + "元", px + pw - 6, py + ph - Game.fontHeight, 40);
            }
        }

        UiManager.getInstance().drawActor(g, py + ph - 1, coins);

        if (UiManager.viewMode == 0 || UiManager.viewMode == 2 || UiManager.viewMode == 3 || UiManager.viewMode == 4) {
            UiUtils.drawSoftKeys(g, "操作", "返回");
        } else if (UiManager.viewMode == 1) {
            UiUtils.drawSoftKeys(g, null, "返回");
        }

        if (UiManager.viewMode == 5 || UiManager.viewMode == 6) {
            UiUtils.drawPopupMenu(g, options, UiManager.optionCursor);
            UiUtils.drawSoftKeys(g, "确定", "返回");
        }
    }

    public void paintMenu(Graphics g){
        if (subState == 0) {
            UiUtils.drawMenuGrid(g, options, 3, 4, cursors[0]);
        } else if (subState == 1) {
            paintInfo(g);
        } else if (subState == 2) {
            paintDialog(g);
        } else if (subState == 3) {
            paintSettings(g);
        } else if (subState == 4) {
            paintSummary(g);
        }
    }

    public void paintSettings(Graphics g) {
        int screenW = UiManager.screenWidth;
        int screenH = UiManager.screenHeight;
        int pad = UiManager.padding;
        int panelW = screenW;
        int panelH = screenH;
        int panelX = (screenW - panelW) >> 1;
        int panelY = (screenH - panelH) >> 1;

        // header
        int titleH = Game.fontHeight + pad;
        UiUtils.drawPanel(g, panelX, panelY, panelW, panelH - titleH);
        UiUtils.drawTitleBar(g, panelX + 3, panelY + 3, panelW - 6, Game.fontHeight, "游戏设置");

        // body
        UiUtils.drawPanel(g, panelX, panelY + titleH - 1, panelW, screenH - titleH - GameState.softKeyHeight + 2);

        int startY = (screenH - 3 * GameState.softKeyHeight) >> 1;

        String[] names = {"主题颜色", "文字行数", "P  K设置", "同族显示"};
        // Rows 2 and 3 have their numbers replaced by on/off text below, so the level and the
        // constant 1 are never drawn.
        int[] values = {colorIndex, UiManager.textLineCount, SoundPlayer.level, 1};

        int margin = 8;
        // width of the value column
        int listW = 60;

        g.setColor(UiManager.themeDarkColor);
        for (int i = 0; i < names.length; i++) {
            int w = Game.smallFont.stringWidth(names[i]);
            int x = panelX + ((panelW - listW - w - 15) >> 1);
            int y = startY + i * GameState.softKeyHeight;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(names[i], x, y, 20);

            int labelX = x;
            x = x + (15 + w);
            y = y + margin;
            y = y + 2;
            g.setColor(UiManager.themeDarkColor);
            g.fillTriangle(x, y, x + 4, y - 4, x + 4, y + 4);
            g.fillTriangle(x + listW + 5, y, x + listW + 1, y - 4, x + listW + 1, y + 4);
            y = y - 2;
            y = y - margin;

            g.setColor(UiManager.themeDarkColor);
            String valStr = Integer.toString(values[i]);
            if (i == 2) {
                valStr = GameState.pkEnabled ? "开" : "关";
            } else if (i == 3) {
                valStr = GameState.showClan ? "开" : "关";
            }
            g.drawString("-", x + 12, y - 5, 20);
            g.drawString(valStr, x + (listW - Game.smallFont.stringWidth(valStr)) / 2, y, 20);
            g.drawString("+", x + listW - 16, y, 20);

            y = y + margin;
            y = y + 2;

            x = labelX - 16;
            // The pointer shifts 0 to 2 pixels with frameCount % 3, so it wiggles on the selected
            // row.
            if (cursors[0] == i) {
                x = x + (UiManager.frameCount % 3);
                g.fillTriangle(x + 4, y, x, y - 4, x, y + 4);
            }
        }

        UiUtils.drawSoftKeys(g, "确定", "返回");
    }

    public void paintDialog(Graphics g){}

    public void paintSummary(Graphics g){}

    public void paintInfo(Graphics g){}

    public void paintCategory(Graphics g) {
        UiUtils.drawMenuGrid(g, options, 3, 4, cursors[0]);
    }

    public void paintPage(Graphics g) {
        if (subState == 0) {
            UiUtils.drawMenuList(g, options, 1, cursors[0]);
        }
    }

    public void paintNotice(Graphics g) {
        if (subState == 0) {
            UiUtils.drawMenuList(g, options, 1, cursors[0]);
            return;
        }

        if (subState == 1) {
            String msg = "你被" + casterName + "施用了复活技能！接受吗";

            int screenW = UiManager.screenWidth;
            int screenH = UiManager.screenHeight;
            int pad = UiManager.padding;
            // The box fits four text lines plus 22 pixels, and ten CJK characters plus padding.
            // With a 12-pixel font and characters and padding 4, that is 137 by 70.
            int h = Game.fontHeight * (2 + 2) + 22;
            int w = Game.cjkCharWidth * 10 + pad * 2 + 9;

            int px = (screenW - w) / 2;
            int py = (screenH - h) / 2;

            UiUtils.drawPanel(g, px, py, w, h);
            UiUtils.drawTitleBar(g, px + 3, py + 3, w - 6, Game.fontHeight, "系统提示");

            UiUtils.drawWrappedText(g, msg, px + 3, py + Game.fontHeight + pad, w, 10, UiManager.themeDarkColor);

            UiUtils.drawFrame(g, px - 10, py - 10, w + 20, h + 20);
        }
    }

    public void paintCopy(Graphics g) {
        int screenW = UiManager.screenWidth;
        int screenH = UiManager.screenHeight;
        int x = 0;
        int y = 0;
        int w = screenW;
        int h = screenH;

        if (subState == 0) {
            ResourceManager.deactivate(ResourceManager.relayGroupKey);
            y = y + (UiUtils.showAll(g) - 1);
            h = UiManager.screenHeight - y - GameState.softKeyHeight + 1;

            if (UiManager.dungeonList != null) {
                UiUtils.drawPanel(g, x, y, w, h);
                UiManager.dungeonList.paint(g, null, y, h, "副本详情", "返回");
            }
        } else if (subState == 1) {
            ResourceManager.deactivate(ResourceManager.relayGroupKey);
            ResourceManager.deactivate("120");

            UiUtils.drawPanel(g, 0, 0, screenW, screenH);

            // cursors[0] must be a valid dungeons row; onKeyReturn sets it before subState becomes
            // 1.
            String title = GameState.dungeons[cursors[0]][1];
            int blockH = Game.fontHeight + 6;
            UiUtils.drawTitleBar(g, x + 3, y + 3, w - 6, Game.fontHeight, title);

            y = y + (blockH - 1);
            UiUtils.drawPanel(g, 0, y, w, screenH - blockH - Game.fontHeight + 2);

            UiUtils.drawWrappedText(g, GameState.dungeons[cursors[0]][2], x + 9, y + 3, screenW - 18, 0, UiManager.themeLightColor);

            UiUtils.drawSoftKeys(g, "进入副本", "返回");
        }
    }

    /**
     * Every entry resets viewMode, subState and all seven cursors to 0 before the state-specific
     * setup.
     */
    public void enterState(int newState){
        this.state = newState;
        UiManager.getInstance();
        UiManager.viewMode = 0;

        cursors = new int[7];
        subState = 0;

        switch (this.state){
            case 0:
                loadText();
                break;
            case 2:
                UiManager.getInstance();
                UiManager.viewMode = 0;
                break;
            case 6: //商城
                // The shop opens on the category menu with cursor 4, which selects order[4] = 8.
                UiManager.viewMode = 9; //商城菜单
                options = categoryNames;
                UiManager.categoryCursor = 4;
                GameState.clearTable();
                break;
            case 7:
                options = new String[] { "新人物", "退出" };
                break;
            case 8:
                options = new String[] { "原地复活", "复活点复活"};
                break;
            case 9: //menu
                options = new String[] { "快捷键", "聊天", "系统", "显示" };
                break;
            case 10:
                options = new String[] {"整理背包", "放弃物品"};
                break;
            case 11:
                // viewMode was set to 0 above, so returnScreen is always 0 here.
                UiManager.returnScreen = UiManager.viewMode;
                break;
            default:
                break;
        }
    }

    /**
     * prevSubState is kept only here; direct assignments to subState elsewhere do not update it.
     */
    public void setSubState(int newState){
        this.prevSubState = this.subState;
        this.subState = newState;
    }


    public void loadText() {
        scrollIndex = 0;
        // The text column is the screen width minus padding minus 61 pixels; 240 wide with padding
        // 4 gives 175.
        int text_w = UiManager.screenWidth - UiManager.padding - 56 + 3 - 8;
        lines = UiUtils.splitLines(text, text_w, Game.smallFont);
        // Ceiling division: 7 lines at 3 per page give 2 + 1 = 3 pages, and no lines give 0.
        pageCount = lines.length / linesPerPage;
        pageCount += (lines.length % linesPerPage == 0 ? 0 : 1);
    }


    // ===== 输入数字完成 =====
    public void onNumberInput(String input) {
        try {
            // Non-numeric or out-of-int-range input throws NumberFormatException, which the catch
            // below swallows, so such input does nothing.
            long value = Integer.valueOf(input).longValue();
            if (state == 6) {
                if (value <= 0) {
                    UiManager.getInstance().showMessage("请输入正确的数量！");
                } else {
                    UiManager.buyQuantity = value;
                    // Only the shop item popup (view mode 5) buys; in any other view the quantity
                    // is just stored.
                    if (UiManager.viewMode == 5) {
                        if (GameState.isMatch(UiManager.selectedItemPrice * UiManager.buyQuantity, coins)) {
                            UiManager.selectedItemId = prices[cursors[0]];
                            setSubState(0);
                            UiManager.getInstance().setBusy(true, 1);
                            MessageClient.getInstance().send(2099458);
                        } else {
                            UiManager.getInstance().showMessage("\u731B\u72B8\u5E01\u4E0D\u8DB3\uff01");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Runs after a category is chosen. It returns focus to the shop grid with every cursor and tab
     * at 0, then requests fresh contents with busy mode 2.
     */
    private void resetState() {
        UiManager.setViewMode(0);
        UiManager.shopCursor = 0;
        UiManager.bagTab = 0;
        UiManager.bagCursor = 0;
        UiManager.getInstance().setBusy(true, 2);
        UiManager.itemCategory = 0;
        GameState.resetNames();
        MessageClient.getInstance().send(657673);
        MessageClient.getInstance().send(2099457);
    }

}
