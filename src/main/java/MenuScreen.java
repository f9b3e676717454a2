/*
 * Routes key presses and painting for a set of game menu screens by the static state value: a
 * shop, a role menu, a revive prompt, a system menu with its settings page, a bag-full choice and
 * a dungeon list. enterState sets state, resets subState and the cursors, and fills options with
 * that screen's labels. dispatchKey and paint then both read that shared static state. Handlers
 * move cursors, change GameScreen focus, send numbered packets through ServerConnection and start
 * the wait indicator, while the paint methods draw from the same fields. Handlers that index
 * cursors need enterState to have run first, because it creates that array. The shop keeps its
 * focus in GameScreen.subState, and its paint writes the grid sizes that its key handler later
 * reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly every field is static, so the object from getInstance only carries lines and
 * linesPerPage, and all callers share the same menu state.
 */
public class MenuScreen {
    private static MenuScreen instance;

    /**
     * Source text for state 0, which loadText wraps into lines. It must be set before
     * enterState(0) runs.
     */
    public static String text;
    public String[] lines;              // wrapped lines of text
    /**
     * loadText sets this back to 0 each time it rewraps the text.
     */
    public static int scrollIndex;

    /**
     * Number of linesPerPage-sized pages in lines, rounded up by loadText. For example, 7 lines at
     * 3 per page gives 7 / 3 = 2, plus 1 for the remainder, so 3.
     */
    public static int pageCount;
    public int linesPerPage = 3;

    /**
     * Screen chosen by dispatchKey and paint, from 0 to 11. Any other value makes both do nothing.
     * Only enterState sets it in this class.
     */
    public static int state;
    /**
     * Sub-screen of states 8 to 11. The shop (state 6) ignores it and uses GameScreen.subState
     * instead.
     */
    public static int subState;
    /**
     * Only setSubState writes it, saving the value being replaced.
     */
    public static int prevSubState;
    /**
     * The handlers here use only index 0. The array is null until the first enterState, which
     * replaces it with seven zeros on every call.
     */
    public static int[] cursors;

    /**
     * Labels of the menu now shown, and its length bounds every cursor wrap. The shop handler
     * compares entries with == against the same literals it stores, so new entries must use those
     * exact literals.
     */
    public static String[] options;
    /**
     * Indexed by GameScreen.selectedIndex. Its entry becomes GameScreen.consumeCode when an item
     * is bought.
     */
    public static long[] prices;

    // category IDs mapping (order)
    public static final int[] order = {6, 7, 1, 0, 8, 4, 2, 3, 5};

    // category names
    public static final String[] categoryNames = {
            "打折", "新品", "药剂", "装备", "热门", "礼包", "卷轴", "经验", "其他"
    };

    /**
     * Holds a category id taken from order or a digit shortcut.
     */
    public static int selectedCategory;

    /**
     * Balance checked by GameState.isMatch against cost * amount, and passed to drawBagStrip for
     * display under the shop.
     */
    public static long coins;

    // The shop's own state: the category menu and popup cursors, the chosen item's type and count,
    // which detail request the popup sends (detailSource 1 sends 657681) and the price shown for
    // the focused shop cell in tenths of a yuan.
    public static int categoryCursor;
    public static int optionCursor;
    public static long selectedItemType;
    public static long selectedItemCount;
    public static int detailSource;
    public static long itemRmbPrice;

    // -------------------- Color table --------------------
    public static final int[][] colorTable = {
            {2627840, 13939838, 16774880},
            {2228738, 13675191, 16775419},
            {67365, 8500197, 15989247},
            {138752, 9884523, 16187375},
            {0, 11316396, 16448250}
    };

    /**
     * Selects a colorTable row, applied in onKeySettings as the dark, mid and light theme colors.
     */
    public static int colorIndex;

    // name of the player who offered the revive
    public static String casterName = "";

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private MenuScreen() {}

    // lazily created singleton
    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Handlers expect arrow keys as Canvas game actions (UP is 1, DOWN is 6) and digits as key
     * codes (KEY_NUM1 is 49), so the two sets never overlap. The negative values are raw soft,
     * select and back key codes.
     */
    public void dispatchKey(int key) {
        switch (state) {
            case 0: this.onKeyRoot(key); break;
            case 1: this.onKeySecond(key); break;
            case 2: this.onKeyThird(key); break;
            case 3: this.onKeyFourth(key); break;
            case 4: this.onKeyFifth(key); break;
            case 5: this.onKeySixth(key); break;
            case 6: this.onKeyShop(key); break;
            case 7: this.onKeyRoleMenu(key); break;
            case 8: this.onKeyRevive(key); break;
            case 9: this.onKeySystemMenu(key); break;
            case 10: onKeyBagFullMenu(key); break;
            case 11: onKeyDungeon(key); break;
            default: break;
        }
    }

    /**
     * States 0 to 5 ignore keys: this handler and the next five are empty.
     */
    public void onKeyRoot(int key){}

    public void onKeySecond(int key){}

    public void onKeyThird(int key){}

    public void onKeyFourth(int key){}

    public void onKeyFifth(int key){}

    public void onKeySixth(int key){}

    /**
     * Key handler for the shop (state 6). GameScreen.subState is the focus: 0 is the shop grid, 1
     * the bag tab bar, and 2 to 4 the bag tabs (always bagTab + 2). 5 is the shop item popup, 6
     * the bag item popup and 9 the category menu. 7 and 10 go to handleSubViewKey.
     */
    public void onKeyShop(int key) {
        //其他状态
        if (GameScreen.subState == 7 || GameScreen.subState == 10) {
            // Returns right away so that none of the shop branches below also react to the same
            // key.
            GameScreen.handleSubViewKey(key, GameScreen.returnSubState, 7, 10);
            return;
        }
        //返回
        if (key == -7 || key == -11) {
            // Back climbs one level: the category menu leaves to screen 4, the shop popup returns
            // to the grid, the bag popup returns to its tab, and any other focus (grid, tab bar,
            // tabs) returns to the category menu.
            if (GameScreen.subState == 9) {
                GameScreen.getInstance().enterState((byte) 4, 0);
            } else if (GameScreen.subState == 5) {
                GameScreen.setBagMode(0);
            } else if (GameScreen.subState == 6) {
                GameScreen.setBagMode(GameScreen.bagTab + 2);
            } else {
                GameScreen.setBagMode(9);
                // Reopening the menu puts the cursor on index 4, which order maps to category 8,
                // the same start as enterState(6).
                categoryCursor = 4;
                options = categoryNames;
            }
        } else if (key == -6 || key == -5) {
            // The popup opens even on an empty cell. Column 2 above zero marks a filled cell,
            // which gets two options; an empty cell gets one option that only closes the popup.
            if (GameScreen.subState == 0) {
                optionCursor = 0;
                GameScreen.setBagMode(5);
                // Goods rows are read as column 0 the consume code, 1 the item type, 2 the count,
                // 3 the cost, and 4 both the bag page and the detail source.
                if (GameScreen.goods[GameScreen.selectedIndex][2] > 0L) {
                    GameScreen.consumeCode = GameScreen.goods[GameScreen.selectedIndex][0];
                    selectedItemType = GameScreen.goods[GameScreen.selectedIndex][1];
                    selectedItemCount = GameScreen.goods[GameScreen.selectedIndex][2];
                    GameScreen.cost = GameScreen.goods[GameScreen.selectedIndex][3];
                    GameScreen.getInstance().setBagPage((int) GameScreen.goods[GameScreen.selectedIndex][4]);
                    detailSource = (int) GameScreen.goods[GameScreen.selectedIndex][4];
                    options = (new String[] {
                            "\u67E5\u770B\u8BE6\u60C5", "\u4E70\u5165\u4E00\u4E2A"
                    });
                } else {
                    options = (new String[] {
                            "\u8FD4\u56DE"
                    });
                }
            } else if (GameScreen.subState > 1 && GameScreen.subState < 5) {
                // For the bag, detailSource and bagPage are the current tab, not a value from
                // the row.
                detailSource = GameScreen.bagTab;
                GameScreen.getInstance().setBagPage(GameScreen.bagTab);
                optionCursor = 0;
                GameScreen.setBagMode(6);
                // Same filled-cell test on itemData at itemIndex. The bag popup has no buy entry,
                // and its last entry sends packet 657672 when chosen.
                if (GameScreen.itemData[GameScreen.itemIndex][2] > 0L) {
                    GameScreen.consumeCode = GameScreen.itemData[GameScreen.itemIndex][0];
                    selectedItemType = GameScreen.itemData[GameScreen.itemIndex][1];
                    selectedItemCount = GameScreen.itemData[GameScreen.itemIndex][2];
                    detailSource = GameScreen.bagTab;
                    options = (new String[] {
                            "\u67E5\u770B\u8BE6\u60C5", "\u6574\u7406"
                    });
                } else {
                    options = (new String[] {
                            "\u6574\u7406"
                    });
                }
            } else if (GameScreen.subState != 5 && GameScreen.subState != 6) {
                // In the category menu the cursor position goes through order. For example,
                // categoryCursor 0 selects category 6 and categoryCursor 8 selects category 5.
                if (GameScreen.subState == 9) {
                    selectedCategory = order[categoryCursor];
                    showCategory();
                }
            } else {
                // Reached only with focus 5 or 6. The chosen label is matched by reference against
                // the literals stored in options when the popup opened.
                int k2 = optionCursor;
                if (options[k2] == "\u67E5\u770B\u8BE6\u60C5") {
                    if (detailSource == 1) {
                        ServerConnection.getInstance().sendPacket(657681);
                    } else {
                        ServerConnection.getInstance().sendPacket(657682);
                    }
                    // After the detail request, focus moves to sub-view 7, which the check at the
                    // top of this method hands to handleSubViewKey.
                    GameScreen.setBagMode(7);
                    GameScreen.getInstance().startWaiting(true, 1);
                } else if (options[k2] == "\u4E70\u5165\u4E00\u4E2A") {
                    // Overwrites the consumeCode taken from goods column 0 when the popup opened,
                    // replacing it with the matching prices entry.
                    GameScreen.consumeCode = prices[GameScreen.selectedIndex];
                    GameScreen.amount = 1L;
                    System.out.println((new StringBuffer()).append("price ").append(GameScreen.cost).toString());
                    // Buys exactly one item. When GameState.isMatch rejects cost * 1 against
                    // coins, only a message is shown and the popup stays open with nothing sent.
                    if (GameState.isMatch(GameScreen.cost * GameScreen.amount, coins)) {
                        GameScreen.setBagMode(0);
                        GameScreen.getInstance().startWaiting(true, 1);
                        ServerConnection.getInstance().sendPacket(2099458);
                    } else {
                        GameScreen.getInstance().showMessage("\u731B\u72B8\u5E01\u4E0D\u8DB3\uff01");
                    }
                } else if (options[k2] == "\u8f93\u5165\u6570\u91cf") {
                    ChatPanel.getInstance().showPrompt("\u8f93\u5165\u7269\u54c1\u6570\u91cf", "", 8, 2);
                } else if (options[k2] == "\u8FD4\u56DE" || options[k2] == "\u6574\u7406") {
                    // Both labels close the popup back to where it was opened. The second label
                    // also sends 657672 and starts waiting.
                    if (GameScreen.subState == 5) {
                        GameScreen.setBagMode(0);
                    } else if (GameScreen.subState == 6) {
                        GameScreen.setBagMode(GameScreen.bagTab + 2);
                    }
                    if (options[k2] == "\u6574\u7406") {
                        ServerConnection.getInstance().sendPacket(657672);
                        GameScreen.getInstance().startWaiting(true, 1);
                    }
                }
            }
        } else if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM9) {
            // Digit keys act only in the category menu and are ignored under every other focus.
            if (GameScreen.subState == 9) {
                // Each digit key n selects order[n - 1], the same category the grid cursor gives
                // at position n - 1; for example '5' gives order[4] = 8. The default branch never
                // runs because only the keys 1 to 9 get here.
                switch (key) {
                    default:
                        selectedCategory = 8;
                        break;

                    case Canvas.KEY_NUM1:
                        selectedCategory = 6;
                        break;

                    case Canvas.KEY_NUM2:
                        selectedCategory = 7;
                        break;

                    case Canvas.KEY_NUM3:
                        selectedCategory = 1;
                        break;

                    case Canvas.KEY_NUM4:
                        selectedCategory = 0;
                        break;

                    case Canvas.KEY_NUM5:
                        selectedCategory = 8;
                        break;

                    case Canvas.KEY_NUM6:
                        selectedCategory = 4;
                        break;

                    case Canvas.KEY_NUM7:
                        selectedCategory = 2;
                        break;

                    case Canvas.KEY_NUM8:
                        selectedCategory = 3;
                        break;

                    case Canvas.KEY_NUM9:
                        selectedCategory = 5;
                        break;
                }
                showCategory();
            }
        } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
            // cursor movement
            if (GameScreen.subState == 0) {
                // row is the cursor's grid row, used below to stop UP on the top row.
                int row = GameScreen.selectedIndex / GameScreen.gridColumns;
                // DOWN from the last row, where no cell lies gridColumns further on, leaves the
                // grid for the tab bar. For example, with 10 columns and gridSize 20, index 12
                // gives 12 + 10 = 22 >= 20.
                if (key == Canvas.DOWN && GameScreen.selectedIndex + GameScreen.gridColumns >= GameScreen.gridSize) {
                    GameScreen.setBagMode(1);
                } else if (key != Canvas.UP || row != 0) {
                    GameScreen.selectedIndex = GameScreen.wrapIndex(GameScreen.selectedIndex, GameScreen.gridColumns, GameScreen.gridSize, key);
                }
            } else if (GameScreen.subState == 1) {
                if (key == Canvas.UP) {
                    GameScreen.setBagMode(0);
                } else if (key == Canvas.DOWN) {
                    // The tab bar gives focus to sub-state 2, 3 or 4 for bagTab 0, 1 or 2, and the
                    // item cursor starts at the first cell.
                    GameScreen.setBagMode((new int[] {2, 3, 4})[GameScreen.bagTab]);
                    GameScreen.itemIndex = 0;
                } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                    // LEFT and RIGHT cycle bagTab over the three tabs, then request that tab's
                    // contents with 657673 and show the wait indicator.
                    GameScreen.bagTab = GameScreen.wrapIndex(GameScreen.bagTab, 3, 3, key);
                    GameScreen.getInstance().setBagPage(GameScreen.bagTab);
                    ServerConnection.getInstance().sendPacket(657673);
                    GameScreen.getInstance().startWaiting(true, 1);
                }
            } else if (GameScreen.subState > 1 && GameScreen.subState < 5) {
                // UP from the first row of a bag tab returns to the tab bar. Other moves wrap with
                // gridPageColumns per row over maxItems cells.
                if (key == Canvas.UP && GameScreen.itemIndex < GameScreen.gridPageColumns) {
                    GameScreen.setBagMode(1);
                } else {
                    GameScreen.itemIndex = GameScreen.wrapIndex(GameScreen.itemIndex, GameScreen.gridPageColumns, GameScreen.maxItems, key);
                }
            } else if (GameScreen.subState != 5 && GameScreen.subState != 6) {
                if (GameScreen.subState == 9) {
                    // The category cursor moves on a 3-wide grid of order.length = 9 entries,
                    // matching the 3 columns paintShop passes to drawGridMenuDefault.
                    categoryCursor = GameScreen.wrapIndex(categoryCursor, 3, order.length, key);
                }
            } else {
                // Popup options form a single column, so any arrow key steps through them in a
                // list.
                optionCursor = GameScreen.wrapIndex(optionCursor, 1, options.length, key);
            }
        }
    }

    /**
     * System menu (state 9). subState 0 is the four-entry grid. Sub-screens 1 to 4 pass their keys
     * to onKeyPage, onKeyGrid, onKeySettings and onKeyLast.
     */
    public void onKeySystemMenu(int key) {
        if (subState == 0) { // root list
            // Back from the root grid goes to screen 4.
            if (key == -7 || key == -11) {
                if (subState == 0) {
                    GameScreen.getInstance().enterState((byte) 4, 0);
                } else if (subState == 1) {
                    subState = 0;
                    cursors[0] = 0;
                }
            } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
                // menu list navigation
                if (subState == 0) {
                    cursors[0] = GameScreen.wrapIndexWithSpan(cursors[0], 3, 2, options.length, key);
                }
            } else {
                // previousCursor keeps the cursor so a key that maps to no entry leaves it unchanged.
                int previousCursor = cursors[0];
                cursors[0] = GameUiPainter.mapKeyCode(key, cursors[0]);

                // menu enter
                if (cursors[0] == 0) {
                    // Entry 0 moves GameScreen to state 8 and sends 1180432. returnState 26 is
                    // stored with returnSubState for the way back.
                    GameScreen.getInstance().enterState((byte) 8, 1);
                    GameScreen.getInstance().startWaiting(true, 1);
                    ServerConnection.getInstance().sendPacket(1180432);
                    GameScreen.returnState = 26;
                    // returnSubState 9 is this menu's state, so the opened screen can come back
                    // here.
                    GameScreen.returnSubState = 9;
                } else if (cursors[0] == 1) {
                    GameScreen.getInstance().enterState((byte) 14, 1);
                } else if (cursors[0] == 2) {
                    // Entry 2 opens the settings sub-screen with its cursor on the first row.
                    subState = 3;
                    cursors[0] = 0;
                } else if (cursors[0] == 3) {
                    GameScreen.getInstance().showMessage("此功能未开放！");
                } else {
                    cursors[0] = previousCursor;
                }
            }
        } else if (subState == 1) {
            onKeyPage(key);
        } else if (subState == 2) {
            onKeyGrid(key);
        } else if (subState == 3) {
            onKeySettings(key);
        } else if (subState == 4) {
            onKeyLast(key);
        }
    }


    /**
     * Settings sub-screen. UP and DOWN pick one of five rows, and LEFT or RIGHT change that row's
     * value. Any soft, select or back code saves the settings and the music choice, then returns
     * to the menu root.
     */
    public void onKeySettings(int key){
        //返回
        if (key == -11 || key == -6 || key == -7 || key == -5) {
            // The wait indicator starts before the two saves, and the cursor is reset so the root
            // grid reopens on entry 0.
            GameScreen.getInstance().startWaiting(true, 1);
            subState = 0;
            cursors[0] = 0;
            RecordStorage.saveSettings();
            RecordStorage.saveMusicSetting();
        } else if (key == Canvas.UP || key == Canvas.DOWN) {
            cursors[0] = GameScreen.wrapIndex(cursors[0], 1, 5, key);
        } else if (key == Canvas.LEFT || key == Canvas.RIGHT) {
            //选择
            if (cursors[0] == 0) {
                // The theme row steps through the five colorTable rows, wrapping as one row
                // because the width equals the length. It copies the row's three colors straight
                // into GameScreen, so the change shows on the next paint.
                colorIndex = GameScreen.wrapIndex(colorIndex, colorTable.length, colorTable.length, key);
                GameScreen.highlightColor = colorTable[colorIndex][0];
                GameScreen.borderColor = colorTable[colorIndex][1];
                GameScreen.textColor = colorTable[colorIndex][2];
            } else if (cursors[0] == 1) {
                // chatMaxLines runs 1 to 3, but wrapIndex takes a zero-based index. So it is
                // shifted down, moved, and shifted back up by one.
                int lineIndex = GameScreen.chatMaxLines - 1;
                GameScreen.chatMaxLines = GameScreen.wrapIndex(lineIndex, 3, 3, key) + 1;
            } else if (cursors[0] == 2) {
                // The PK row changes nothing locally. It sends 328976 and waits, and paintSettings
                // shows whatever GameState.pkEnabled holds.
                GameScreen.getInstance().startWaiting(true, 1);
                ServerConnection.getInstance().sendPacket(328976);
            } else if (cursors[0] == 3) {
                // Clan display is a local flag that each LEFT or RIGHT press flips.
                GameState.showClan = !GameState.showClan;
            } else if (cursors[0] == 4) {
                // The background music; musicOn keeps it for the next start.
                MusicPlayer.toggleMute();
                RecordStorage.musicOn = MusicPlayer.enabled;
            }
        }
    }

    /**
     * Keys on system sub-screens 1, 2 and 4 are ignored: this handler and the next two are empty.
     */
    public void onKeyPage(int key){}

    public void onKeyGrid(int key){}

    public void onKeyLast(int key){}

    /**
     * Back returns to screen 4, and LEFT or RIGHT move the cursor. Any other key is turned into an
     * index by GameUiPainter.mapKeyCode and acted on at once.
     */
    public void onKeyRoleMenu(int key) {
        // Back leaves to screen 4, passing 5 as the second argument.
        if (key == -7 || key == -11) {
            GameScreen.getInstance().enterState((byte) 4, 5);
            return;
        }
        if (key != Canvas.LEFT && key != Canvas.RIGHT) {
            // Entries 0 and 1 act as soon as their key is mapped. Any other result is kept in
            // cursors[0] and does nothing further.
            cursors[0] = GameUiPainter.mapKeyCode(key, cursors[0]);
            if (cursors[0] == 0) {
                // Entry 0 sends 66080 and waits. It also starts sound 0 if music is enabled and
                // that sound is not already playing.
                ServerConnection.getInstance().sendPacket(66080);
                GameScreen.getInstance().startWaiting(true, 1);
                if (MusicPlayer.enabled && !MusicPlayer.isPlaying(0)) {
                    MusicPlayer.playSound(0);
                }
            } else if (cursors[0] == 1) {
                // Entry 1 sends 66080, calls invokeSend, clears the player and the camp, entry and
                // loading progress, then disconnects. The reset comes before enterState(1), so the
                // new state starts with no player and zero progress.
                ServerConnection.getInstance().sendPacket(66080);
                ServerConnection.invokeSend(ServerConnection.getInstance());
                GameScreen.player = null;
                GameScreen.campJoined = false;
                GameScreen.enterGameStep = 0;
                GameScreen.loadingProgress = 0;
                ServerConnection.getInstance().disconnect();
                GameScreen.getInstance().enterState((byte) 1, 0);
            }
            return;
        }
        // Only LEFT and RIGHT reach this line, moving the cursor on a 3-wide grid over options.
        cursors[0] = GameScreen.wrapIndex(cursors[0], 3, options.length, key);
    }

    /**
     * Revive choice (state 8). subState 0 lists the two options; subState 1 is the offer from
     * casterName drawn by paintRevive. Back only leaves subState 1 and does nothing in subState 0.
     */
    public void onKeyRevive(int key) {
        if (key != -7 && key != -11) {
            if (key != Canvas.LEFT && key != Canvas.RIGHT && key != Canvas.UP && key != Canvas.DOWN) {
                if (key == -5 || key == -6) {
                    if (subState == 0) {
                        // Choice 0 sends 328464 and choice 1 sends 328480. The wait indicator
                        // starts before the check, so it shows for any choice.
                        int choice = cursors[0];
                        GameScreen.getInstance().startWaiting(true, 1);
                        if (choice == 0) {
                            ServerConnection.getInstance().sendPacket(328464);
                        } else if (choice == 1) {
                            ServerConnection.getInstance().sendPacket(328480);
                        }
                    } else if (subState == 1) {
                        // Accepting the offer sends 328496 and revives the player locally at once:
                        // state 0, hp 2, update, then GameScreen state 0.
                        ServerConnection.getInstance().sendPacket(328496);
                        GameScreen.player.setState((byte) 0);
                        GameScreen.player.setHp(2L);
                        GameScreen.player.update();
                        GameScreen.getInstance().enterState((byte) 0, 0);
                    }
                }
            } else if (subState == 0) {
                // Arrows move only in the list, one option per step over the two entries.
                cursors[0] = GameScreen.wrapIndex(cursors[0], 1, options.length, key);
            }
        } else if (subState == 1) {
            // Goes through setSubState, so prevSubState records 1.
            setSubState(0);
        }
    }

    /**
     * Bag-full choice (state 10). Entry 0 resets names, enters GameScreen state 9 and requests
     * 657673 and 917761. Entry 1 and back both return to state 0 and send 657671. subState never
     * leaves 0 here.
     */
    public void onKeyBagFullMenu(int key) {
        if (key != -7 && key != -11) {
            if (key != -6 && key != -5) {
                if ((key == Canvas.UP || key == Canvas.DOWN) && subState == 0) {
                    cursors[0] = GameScreen.wrapIndex(cursors[0], 1, options.length, key);
                }
            } else if (subState == 0) {
                if (cursors[0] == 0) {
                    GameState.resetNames();
                    GameScreen.getInstance().enterState((byte) 9, 0);
                    GameScreen.getInstance().startWaiting(true, 1);
                    ServerConnection.getInstance().sendPacket(657673);
                    ServerConnection.getInstance().sendPacket(917761);
                } else if (cursors[0] == 1) {
                    GameScreen.getInstance().enterState((byte) 0, 0);
                    ServerConnection.getInstance().sendPacket(657671);
                }
            }
        } else if (subState == 0) {
            GameScreen.getInstance().enterState((byte) 0, 0);
            ServerConnection.getInstance().sendPacket(657671);
        }
    }

    /**
     * Dungeon screen (state 11). subState 0 is GameScreen.dungeonList and subState 1 shows the row
     * picked there. Only -7 counts as back here, while the other handlers also accept -11.
     */
    public void onKeyDungeon(int keyCode) {
        if (keyCode == -7) { // 返回键
            if (subState == 0) {
                // Back from the list goes to GameScreen state 16, passing returnSubState, which
                // enterState(11) set.
                GameScreen.getInstance().enterState((byte) 16, GameScreen.returnSubState);
            } else if (subState == 1) {
                subState = 0;
            }
        } else if (keyCode != -6 && keyCode != -5) {
            if ((keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode == Canvas.UP || keyCode == Canvas.DOWN) && subState == 0 && GameScreen.dungeonList != null) {
                GameScreen.dungeonList.onKey(keyCode);
            }
        } else if (subState == 0 && GameState.dungeons != null) {
            // The list's selected row is kept in cursors[0], read by paintDungeon for the title
            // and text and by the enter request.
            cursors[0] = GameScreen.dungeonList.getSelected();
            subState = 1;
        } else if (subState == 1) {
            // A second select in the details view starts waiting, stores the row's id in
            // selectedDungeon and sends 2228496.
            GameScreen.getInstance().startWaiting(true, 1);
            // Column 0 of a dungeon row is sent with the enter request; paintDungeon uses 1 as the
            // title and 2 as the text.
            GameState.selectedDungeon = Integer.parseInt(GameState.dungeons[cursors[0]][0]);
            ServerConnection.getInstance().sendPacket(2228496);
        }
    }


    public void onLeave(){}

    /**
     * Uses the same state routing as dispatchKey. States 0, 3, 4 and 5 draw nothing, state 1 draws
     * the equipment and bag, and state 2 draws the player panel.
     */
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
                paintFourth(g);
                break;
            case 4 :
                paintFifth(g);
                break;
            case 5 :
                paintSixth(g);
                break;
            case 6 : //商场
                paintShop(g);
                break;
            case 7 :
                paintRoleMenu(g);
                break;
            case 8 :
                paintRevive(g);
                break;
            case 9 :
                paintSystemMenu(g);
                break;
            case 10 :
                paintBagFullMenu(g);
                break;
            case 11 :
                paintDungeon(g);
                break;
            default:
                break;
        }
    }

    public void paintRoot(Graphics g){ }

    public void paintList(Graphics g){
        GameScreen.getInstance().drawEquipmentAndBag(g);
    }


    public void paintDetail(Graphics g) {
        GameUiPainter.drawPlayerPanel(g, 0, 0);
    }


    public void paintFourth(Graphics g){}

    public void paintFifth(Graphics g){}

    public void paintSixth(Graphics g){}


    /**
     * Draws the shop: title, a two-row goods grid that scrolls with a bar when there are more than
     * two rows, an info box with name and price, the bag strip, soft keys, and the option popup on
     * top for focus 5 or 6.
     */
    public void paintShop(Graphics g) {
        if (GameScreen.subState == 7 || GameScreen.subState == 10) {
            // Sub-views 7 and 10 replace the whole shop picture, just as they take over keys.
            GameScreen.paintSubView(g, 7, 10);
            return;
        }

        if (GameScreen.subState == 9) {
            // The category menu is drawn alone, 3 columns wide, with categoryCursor highlighted.
            GameUiPainter.drawGridMenuDefault(g, options, 3, 4, categoryCursor);
            return;
        }

        // Nothing is drawn while gridSize is 0 or below, which includes the time before any goods
        // arrive.
        if (GameScreen.gridSize <= 0) return;

        // These sizes are written on every paint and read by the key handlers' cursor moves. Grid
        // navigation therefore uses whatever the last paint set; the shop grid is drawn 10 per row
        // on every screen.
        GameScreen.gridColumns = 10;
        GameScreen.gridRows = 2;
        GameScreen.gridPageColumns = 10;
        GameScreen.gridScrollStep = 5;
        if (GameScreen.screenWidth == 320 && GameScreen.screenHeight == 224) {
            GameScreen.gridRows = 4;
            GameScreen.gridPageColumns = 10;
            GameScreen.gridScrollStep = 2;
        }

        g.setFont(Game.smallFont);

        int titleH = Game.fontHeight + 6;
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        String title = "增值道具购买";
        GameUiPainter.drawPanel(g, 0, 0, screenW, screenH);
        GameUiPainter.drawTitleBar(g, 3, 3, screenW - 6, Game.fontHeight, title);

        // split: item area / info area
        int gridX = 0;
        int gridY = titleH - 1;
        int w = screenW;
        // itemAreaH is two fifths of the space between the title and the bottom row, and the grid
        // gets half of it. For example, screenH 208, titleH 18 and rowHeight 20 give 170 * 2 / 5 =
        // 68, so gridH is 34.
        int itemAreaH = (screenH - titleH - GameState.rowHeight) * 2 / 5;
        GameUiPainter.drawPanel(g, gridX, gridY, screenW, screenH);
        int gridH = itemAreaH / 2;
        if (GameScreen.screenWidth == 320 && GameScreen.screenHeight == 224) {
            // On 320x224 the grid takes 20 percent of that space instead, the same fifth rounded
            // differently.
            gridH = (screenH - titleH - GameState.rowHeight) * 20 / 100;
        }

        // item layout params
        int itemColumns = 10;
        int itemRows = 2;
        int cellW = 16;
        int cellH = 16;
        if (GameScreen.screenWidth == 320 && GameScreen.screenHeight == 224) {
            cellW = 14;
            cellH = 14;
        }

        // total rows of items and the first visible row
        int totalRows = GameScreen.gridSize / itemColumns;
        // Rows are counted in rows of itemColumns while the key handler moves the cursor in rows
        // of gridColumns, so both must stay 10. totalRows drops a partial row: gridSize 25 gives
        // 2.
        int cursorRow = GameScreen.selectedIndex / itemColumns;
        int cursorCell;
        int firstRow;
        // From the third row on, the window scrolls so the cursor's row is always the second
        // visible row. Example: cursor 37 gives cursorRow 3, firstRow 2 and cursorCell 17, which
        // is the second row, column 7. Rows 0 and 1 never scroll, so cursorCell is the cursor
        // itself.
        if (cursorRow > 1) {
            firstRow = cursorRow - 1;
            cursorCell = GameScreen.selectedIndex - itemColumns * firstRow;
        } else {
            cursorCell = GameScreen.selectedIndex;
            firstRow = 0;
        }

        // spacing
        int spacingX = (w - cellW * itemColumns) / (itemColumns + 1);
        // Splits the free width into itemColumns + 1 equal gaps and centers the remainder. For
        // example, width 176 with 16-pixel cells leaves 16, giving gaps of 1 and a remainder of 5,
        // so the offset is 2.
        int offsetX = (w - cellW * itemColumns) % (itemColumns + 1) / 2;

        // more than two rows -> leave room for the scroll bar
        if (totalRows > 2) {
            // Holds back 20 pixels on the right for the scroll bar drawn below.
            spacingX = (w - 20 - cellW * itemColumns) / (itemColumns + 1);
            offsetX = (w - 20 - cellW * itemColumns) % (itemColumns + 1) / 2;
        }

        // Same split vertically. gridH 34 with 16-pixel cells leaves 2, giving a gap of 0 and an
        // offset of 1.
        int spacingY = (gridH - cellH * itemRows) / (itemRows + 1);
        int offsetY = (gridH - cellH * itemRows) % (itemRows + 1) / 2;

        // Holds the two visible rows as references into goods. Slots past the end of goods stay
        // null, so the last page can be partly empty.
        long[][] cells = new long[2 * itemColumns][];

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < itemColumns; ++j) {
                if ((i + firstRow) * itemColumns + j >= GameScreen.goods.length) {
                    cells[i * itemColumns + j] = null;
                } else {
                    cells[i * itemColumns + j] = GameScreen.goods[(i + firstRow) * itemColumns + j];
                }
            }
        }

        HighlightBox[] extra = new HighlightBox[2 * itemColumns + 1];
        // The cursor cell is passed only on frames where frameTick % 3 == 0 while the grid has
        // focus, and -1 otherwise, so the highlight blinks.
        GameUiPainter.drawCellGridFull(g, gridX, gridY,
                itemColumns, itemRows,
                cellW, cellH,
                spacingX, offsetX,
                spacingY, offsetY,
                itemColumns * itemRows,
                (GameScreen.frameTick % 3 == 0 && GameScreen.subState == 0) ? cursorCell : -1,
                cells, false);

        // The track spans one gap and two cell heights, the height of the two visible rows.
        int trackW = 1;
        int trackH = spacingY + cellH * 2;
        // >> binds looser than -, so this adds (20 - trackW) >> 1 = 9, centering the 1-pixel track
        // in the 20-pixel strip kept free for it.
        int trackX = gridX + w - 20 + (20 - trackW >> 1);
        int trackY = gridY + spacingY + offsetY;
        if (totalRows > 2) {
            g.setColor(GameScreen.highlightColor);
            g.fillRect(trackX, trackY, trackW + 1, trackH + 1);
            int thumbX = trackX - 1;
            // The thumb's position and size follow firstRow and totalRows, then it is clamped
            // inside the track. For example, trackH 40, 5 rows and firstRow 2 give thumbY trackY +
            // 16 and thumbH 8.
            int thumbY = trackY + trackH * firstRow / totalRows;
            int thumbW = 3;
            int thumbH = trackH / totalRows;
            if (thumbH < 2) thumbH = 2;
            if (thumbY <= trackY) thumbY = trackY + 1;
            if (thumbY + thumbH > trackY + trackH - 1) thumbY = trackY + trackH - 1 - thumbH;
            g.drawRect(thumbX, thumbY, thumbW, thumbH);
            g.setColor(GameScreen.borderColor);
            g.fillRect(thumbX + 1, thumbY + 1, thumbW - 1, thumbH - 1);
            g.setColor(GameScreen.textColor);
        } else {
            extra[2 * itemColumns] = null;
        }

        // info area
        int infoX = 0;
        // The info box starts at the grid's last pixel row, and the bag strip below starts at the
        // info box's last pixel row.
        int infoY = gridY + (gridH - 1);
        int infoW = screenW;
        // Matches gridH except on 320x224, where it is one sixth of the space.
        int infoH = (screenH - titleH - GameState.rowHeight) * 2 / 5 / 2;
        if (GameScreen.screenWidth == 320 && GameScreen.screenHeight == 224) {
            infoH = (screenH - titleH - GameState.rowHeight) * 1 / 6;
        }
        g.setColor(GameScreen.highlightColor);
        g.fillRect(infoX + 3, infoY + 3, infoW - 6, infoH - 6);

        // Reset on each paint, so a price shows only while the grid has focus on a filled cell.
        itemRmbPrice = 0L; // price

        // The info text follows focus: the goods name for a grid cell, the bag item name for a bag
        // cell, or a fixed text for empty cells and the tab bar. In the popups selectionText keeps
        // its last value.
        if (GameScreen.subState == 0 && GameScreen.goods != null) {
            if (GameScreen.goods[GameScreen.selectedIndex][2] > 0L) {
                GameScreen.selectionText = GameScreen.goodsNames[GameScreen.selectedIndex];
                itemRmbPrice = GameScreen.goods[GameScreen.selectedIndex][3];
            } else {
                GameScreen.selectionText = "目标格没有物品";
            }
        } else if (GameScreen.subState > 1 && GameScreen.subState < 5 && GameScreen.itemData != null) {
            if (GameScreen.itemData[GameScreen.itemIndex][2] > 0L) {
                GameScreen.selectionText = GameScreen.bagItemNames[GameScreen.itemIndex];
            } else {
                GameScreen.selectionText = "目标格没有物品";
            }
        } else if (GameScreen.subState == 1) {
            GameScreen.selectionText = "没有选定物品";
        }

        GameUiPainter.drawWrappedText(g, GameScreen.selectionText, infoX + 5, infoY + 5, infoW - 10, infoH, GameScreen.textColor);

        if (itemRmbPrice > 0L) {
            // itemRmbPrice counts tenths: 7 draws "0.7", 25 draws "2.5". The text ends at the
            // right edge of the info box.
            if (itemRmbPrice < 10L) {
                g.drawString("0." + itemRmbPrice + "元", infoX + infoW - 6, infoY + infoH - Game.fontHeight, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                long yuan = itemRmbPrice / 10L;
                g.drawString(yuan + "." + (itemRmbPrice - yuan * 10L) + "元", infoX + infoW - 6, infoY + infoH - Game.fontHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // The strip below the info box shows the bag with the current coins.
        GameScreen.getInstance().drawBagStrip(g, infoY + infoH - 1, coins);

        // Grid and bag tabs offer both soft keys. The tab bar offers only back, since select does
        // nothing there.
        if (GameScreen.subState == 0 || GameScreen.subState == 2 || GameScreen.subState == 3 || GameScreen.subState == 4) {
            GameUiPainter.drawSoftKeys(g, "操作", "返回");
        } else if (GameScreen.subState == 1) {
            GameUiPainter.drawSoftKeys(g, null, "返回");
        }

        // The popup is drawn last so it covers the grid and info box, with its own soft keys.
        if (GameScreen.subState == 5 || GameScreen.subState == 6) {
            GameUiPainter.drawSlotMenu(g, options, optionCursor);
            GameUiPainter.drawSoftKeys(g, "确定", "返回");
        }
    }

    /**
     * Mirrors onKeySystemMenu: subState picks the 3-wide root grid or one of sub-screens 1 to 4.
     */
    public void paintSystemMenu(Graphics g){
        if (subState == 0) {
            GameUiPainter.drawGridMenuDefault(g, options, 3, 4, cursors[0]);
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

    /**
     * Draws five rows, each with a name, a value between two arrows, and a pointer on row
     * cursors[0]. The rows follow the same order onKeySettings uses for its cursor.
     */
    public void paintSettings(Graphics g) {
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        int panelW = screenW;
        int panelH = screenH;
        // The panel is as large as the screen, so panelX and panelY are both 0.
        int panelX = (screenW - panelW) >> 1;
        int panelY = (screenH - panelH) >> 1;

        // header
        int titleH = Game.fontHeight + GameScreen.padding;
        GameUiPainter.drawPanel(g, panelX, panelY, panelW, panelH - titleH);
        GameUiPainter.drawTitleBar(g, panelX + 3, panelY + 3, panelW - 6, Game.fontHeight, "游戏设置");

        // body
        GameUiPainter.drawPanel(g, panelX, panelY + titleH - 1, panelW, screenH - titleH - GameState.rowHeight + 2);

        // Rows start where three rows would be centered, so five rows reach below the center. For
        // example, screenH 208 and rowHeight 20 give (208 - 60) >> 1 = 74.
        int startY = (screenH - 3 * GameState.rowHeight) >> 1;

        String[] names = {"主题颜色", "文字行数", "P  K设置", "同族显示", "背景音乐"};
        // Rows 2, 3 and 4 have their numbers replaced by on/off text below, so the level and the
        // two constants 1 are never drawn.
        int[] values = {colorIndex, GameScreen.chatMaxLines, MusicPlayer.volume, 1, 1};

        int margin = 8;
        // width of the value column
        int valueW = 60;

        g.setColor(GameScreen.highlightColor);
        for (int i = 0; i < names.length; i++) {
            int w = Game.smallFont.stringWidth(names[i]);
            // Centers the name, a 15-pixel gap and the value column across the panel width.
            int x = panelX + ((panelW - valueW - w - 15) >> 1);
            int y = startY + i * GameState.rowHeight;
            g.drawString(names[i], x, y, Graphics.TOP | Graphics.LEFT);

            // labelX keeps the name's left edge for the pointer. y moves down by margin + 2 to
            // mid-row for the arrows and back up for the text.
            int labelX = x;
            x = x + (15 + w);
            y = y + margin;
            y = y + 2;
            g.setColor(GameScreen.highlightColor);
            // The left arrow points left with its tip at x. The right arrow points right with its
            // tip at x + valueW + 5.
            g.fillTriangle(x, y, x + 4, y - 4, x + 4, y + 4);
            g.fillTriangle(x + valueW + 5, y, x + valueW + 1, y - 4, x + valueW + 1, y + 4);
            y = y - 2;
            y = y - margin;

            g.setColor(GameScreen.highlightColor);
            // Rows 0 and 1 show their numbers. Rows 2 to 4 show on or off text from the flags they
            // control.
            String valStr = Integer.toString(values[i]);
            if (i == 2) {
                valStr = GameState.pkEnabled ? "开" : "关";
            } else if (i == 3) {
                valStr = GameState.showClan ? "开" : "关";
            } else if (i == 4) {
                valStr = MusicPlayer.enabled ? "开" : "关";
            }
            g.drawString("-", x + 12, y - 5, Graphics.TOP | Graphics.LEFT);
            g.drawString(valStr, x + (valueW - Game.smallFont.stringWidth(valStr)) / 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString("+", x + valueW - 16, y, Graphics.TOP | Graphics.LEFT);

            y = y + margin;
            y = y + 2;

            // The pointer sits 16 pixels left of the name, at the same mid-row height as the
            // arrows.
            x = labelX - 16;
            // The pointer shifts 0 to 2 pixels with frameTick % 3, so it wiggles on the selected
            // row.
            if (cursors[0] == i) {
                x = x + (GameScreen.frameTick % 3);
                g.fillTriangle(x + 4, y, x, y - 4, x, y + 4);
            }
        }

        GameUiPainter.drawSoftKeys(g, "确定", "返回");
    }

    public void paintDialog(Graphics g){}

    public void paintSummary(Graphics g){}

    public void paintInfo(Graphics g){}

    /**
     * Same 3-column grid that onKeyRoleMenu moves through with wrapIndex.
     */
    public void paintRoleMenu(Graphics g) {
        GameUiPainter.drawGridMenuDefault(g, options, 3, 4, cursors[0]);
    }

    public void paintBagFullMenu(Graphics g) {
        // Only subState 0 is drawn, and onKeyBagFullMenu never changes subState.
        if (subState == 0) {
            GameUiPainter.drawMenuList(g, options, 1, cursors[0]);
        }
    }

    public void paintRevive(Graphics g) {
        if (subState == 0) {
            GameUiPainter.drawMenuList(g, options, 1, cursors[0]);
            return;
        }

        if (subState == 1) {
            // casterName is inserted as it stands. Its default of "" still gives a full sentence.
            String msg = "你被" + casterName + "施用了复活技能！接受吗";

            int screenW = GameScreen.screenWidth;
            int screenH = GameScreen.screenHeight;
            // The box height fits four text lines plus 22. Its width fits ten CJK characters,
            // padding on both sides and 9 more.
            int h = Game.fontHeight * (2 + 2) + 22;
            int w = Game.cjkCharWidth * 10 + GameScreen.padding * 2 + 9;

            // Centers the box on the screen, so a screen narrower than the box gives a negative
            // px.
            int px = (screenW - w) / 2;
            int py = (screenH - h) / 2;

            GameUiPainter.drawPanel(g, px, py, w, h);
            GameUiPainter.drawTitleBar(g, px + 3, py + 3, w - 6, Game.fontHeight, "系统提示");

            GameUiPainter.drawWrappedText(g, msg, px + 3, py + Game.fontHeight + GameScreen.padding, w, 10, GameScreen.highlightColor);

            // The frame is drawn last, 10 pixels outside the panel on every side.
            GameUiPainter.drawDecorativeFrame(g, px - 10, py - 10, w + 20, h + 20);
        }
    }

    public void paintDungeon(Graphics g) {
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        int x = 0;
        int y = 0;
        int w = screenW;
        int h = screenH;

        if (subState == 0) {
            TouchGroupManager.deactivate(TouchGroupManager.relayGroupKey);
            // Its return value moves y down, and the list panel runs from one pixel above that
            // point to the bottom row.
            y = y + (GameUiPainter.drawTargetPanel(g) - 1);
            h = GameScreen.screenHeight - y - GameState.rowHeight + 1;

            if (GameScreen.dungeonList != null) {
                GameUiPainter.drawPanel(g, x, y, w, h);
                GameScreen.dungeonList.drawItemsAt(g, null, y, h, "副本详情", "返回");
            }
        } else if (subState == 1) {
            TouchGroupManager.deactivate(TouchGroupManager.relayGroupKey);
            TouchGroupManager.deactivate("120");

            GameUiPainter.drawPanel(g, 0, 0, screenW, screenH);

            // cursors[0] must be a valid dungeons row; onKeyDungeon sets it before subState becomes
            // 1.
            String title = GameState.dungeons[cursors[0]][1];
            int blockH = Game.fontHeight + 6;
            GameUiPainter.drawTitleBar(g, x + 3, y + 3, w - 6, Game.fontHeight, title);

            y = y + (blockH - 1);
            // The details panel sits under the title bar and stops above the soft key row.
            GameUiPainter.drawPanel(g, 0, y, w, screenH - blockH - Game.fontHeight + 2);

            GameUiPainter.drawWrappedText(g, GameState.dungeons[cursors[0]][2], x + 9, y + 3, screenW - 18, 0, GameScreen.textColor);

            GameUiPainter.drawSoftKeys(g, "进入副本", "返回");
        }
    }

    /**
     * Every entry resets GameScreen.subState, subState and all seven cursors to 0 before the
     * state-specific setup.
     */
    public void enterState(int newState){
        this.state = newState;
        GameScreen.subState = 0;

        // A fresh array is made on each entry, so any reference kept to the old cursors array no
        // longer tracks the menu.
        cursors = new int[7];
        subState = 0;

        switch (this.state){
            case 0:
                // State 0 rewraps text at once, so text must already hold the new content.
                loadText();
                break;
            case 2:
                GameScreen.subState = 0;
                break;
            case 6: //商城
                // The shop opens on the category menu with cursor 4 and clears GameState's table
                // before any category is requested.
                GameScreen.subState = 9; //商城菜单
                options = categoryNames;
                categoryCursor = 4;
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
                // GameScreen.subState was set to 0 above, so returnSubState is always 0 here.
                GameScreen.returnSubState = GameScreen.subState;
                break;
            default:
                break;
        }
    }

    /**
     * Records the old value before switching. Other handlers assign subState directly and leave
     * prevSubState as it was.
     */
    public void setSubState(int newState){
        this.prevSubState = this.subState;
        this.subState = newState;
    }


    public void loadText() {
        scrollIndex = 0;
        // The wrap width is the screen width minus padding minus 61 (56 - 3 + 8). For example,
        // width 176 and padding 4 give 111.
        int textW = GameScreen.screenWidth - GameScreen.padding - 56 + 3 - 8;
        lines = GameUiPainter.wrapText(text, textW, Game.smallFont);
        pageCount = lines.length / linesPerPage;
        pageCount += (lines.length % linesPerPage == 0 ? 0 : 1);
    }


    // ===== 输入数字完成 =====
    public void onNumberInput(String input) {
        // Integer.valueOf limits input to int range. Text that is not a whole number throws, and
        // the catch drops it with no message.
        try {
            long value = Integer.valueOf(input).longValue();
            // Only the shop reacts, and only to a positive amount. The amount is stored in
            // GameScreen.amount even when no purchase follows.
            if (state == 6) {
                if (value <= 0) {
                    GameScreen.getInstance().showMessage("请输入正确的数量！");
                } else {
                    GameScreen.amount = value;
                    // Buying runs only from the shop item popup. Unlike the one-item buy,
                    // consumeCode is set only after isMatch accepts cost * amount.
                    if (GameScreen.subState == 5) {
                        if (GameState.isMatch(GameScreen.cost * GameScreen.amount, coins)) {
                            GameScreen.consumeCode = prices[GameScreen.selectedIndex];
                            GameScreen.setBagMode(0);
                            GameScreen.getInstance().startWaiting(true, 1);
                            ServerConnection.getInstance().sendPacket(2099458);
                        } else {
                            GameScreen.getInstance().showMessage("\u731B\u72B8\u5E01\u4E0D\u8DB3\uff01");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Returns focus to the grid, zeroes the grid, tab and bag cursors, waits with argument 2 and
     * resets names. It then sends 657673 followed by 2099457. Callers set selectedCategory before
     * calling it.
     */
    private void showCategory() {
        GameScreen.setBagMode(0);
        GameScreen.selectedIndex = 0;
        GameScreen.bagTab = 0;
        GameScreen.itemIndex = 0;
        GameScreen.getInstance().startWaiting(true, 2);
        GameScreen.getInstance().setBagPage(0);
        GameState.resetNames();
        ServerConnection.getInstance().sendPacket(657673);
        ServerConnection.getInstance().sendPacket(2099457);
    }

}
