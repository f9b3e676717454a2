import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ChatPanel
{
    public final int screenWidth;
    public final int screenHeight;
    public final int fontHeight;
    public final int lineHeight;
    public final int titleHeight;
    public final int softKeyHeight;
    public final int menuLeft;
    public final int menuTop;
    public final int menuWidth;
    public final int guildIntroMaxLength;
    public final int mailBodyMaxLength;
    public final int menuHeight;
    public final int itemWidth;
    public final int pageRows;
    public final int itemHeight;
    public final int iconSize;
    public final int marginX;
    public final int marginY;
    public final int tabWidth;
    public final int tabHeight;
    public final int listLeft;
    public final int listTop;
    public final int listWidth;
    public final int listHeight;
    public final int scrollBarWidth;
    public final int cursorWidth;
    public final int cursorHeight;
    public final int buttonWidth;
    public final int buttonHeight;
    public final int textColor;
    public final int highlightColor;
    public final int backgroundColor;
    public final int borderColor;
    public final int titleColor;
    public final int shadowColor;
    public final int disabledColor;
    public final int maxNameLength;
    public final int maxChatLength;
    public final int maxCountLength;
    public final int columnCount;
    private static ChatPanel instance;
    public ChatInputForm detailPanel;
    public boolean visible;
    public boolean deleteAll;
    public boolean isListInit;
    public boolean isLeader;
    public Vector applicantList;
    private final String[] mainMenuItems;
    private final String[] memberMenuItems;
    public int navigation;
    public int scrollDirection;
    public int selectedIndex;
    public int optionCursor;
    public int itemCount;
    public int pageCount;
    public int currentPage;
    public int itemIndex;
    public int savedItemCount;
    public int maxItemCount;
    public int scrollOffset;
    public int errorFlag;
    public int cursorPosition;
    public int menuState;
    public int actionType;
    public int amount;
    public int guildIndex;
    public int colorCode;
    public int filterIndex;
    public int replyType;
    public int attachmentType;
    public int attachmentAmount;
    public int categoryIndex;
    public int loadedCount;
    public int pendingAction;
    public int channelType;
    public String targetName;
    public String noticeText;
    public String inputText;
    public String[] inviteNames;
    public String[] buddyInfo;
    public String[] detailLines;
    public String[] bodyTexts;
    public String[] actionOptions;
    public String[][] entryTexts;
    public String[][] savedEntryTexts;
    public byte[][] byteChunks;
    public byte[] flags;
    public int[][] indexGrid;
    public int[][] savedIndexGrid;
    public int[][][] entryTable;
    public long amount2;
    public long selectedItemId;
    public long targetId;
    public long totalValue;
    public long[] inviteIds;
    public long[] entryValues;
    public long[] entryIds;
    public long[] savedEntryIds;

    /**
     * Flips the selection flag (0 or 1) of the current slot. A new selection is refused once the
     * number of selected slots reaches the number of entries whose column 2 is zero in the active
     * table.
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
    
    public void clearFlags() {
        for(int i=0;i<flags.length;i++)
            flags[i]=0;
    }
   
    /**
     * Zeroes column 2 of every row whose flag is 1. arr2 must have at least flags.length rows, and
     * rows are matched to flags by index.
     */
    public void clearSelectedTimes(long[][] arr2) {
        for(int i=0;i<flags.length;i++)
            if( flags[i]==1 )
              	arr2[i][2] = 0L;
    }
    
    /**
     * The active table follows currentSlot: goods when bagMode is 0, itemData otherwise.
     */
    private boolean canSelectMore() {
        return countSelected( flags ) < countAvailable( GameScreen.bagMode==0 ? GameScreen.itemData : GameScreen.goods );
    }
    
    private int countAvailable(long[][] arr2) {
        int v=0;
        for(int i=0;i<arr2.length;i++)
            if( arr2[i][2]==0L )
                v++;
        
        return v;
    }
    
	private int countSelected( byte[] arrs) {
        int v=0;
        for(int i=0;i<arrs.length;i++)
            if( arrs[i] > 0 )
                v++;
        
        return v;
    }
    
	private int currentSlot() {
        return GameScreen.bagMode==0 ? GameScreen.goodsIndex : GameScreen.itemIndex;
    }

    /**
     * Five options when hasMoreThan(1) holds; otherwise copyMenu keeps only the first four, so the
     * last option is dropped.
     */
    private void showItemMenu( int i) {
        initList( i );
		selectedItemId = getCurrentEntry( 0 );
        String [] arr = new String[] { isSelected() ?"取消":"选中","提交","查看","舍弃","拆分" };
        
        if( hasMoreThan(1)) {
            actionOptions = arr;
        } else {
            copyMenu( arr, 4 );
        }
    }

    public boolean isSelected() {
        return flags[ currentSlot() ] == 1;
    }

	public void openCategory(int i) {
  		categoryIndex = i;
		sendCommand( 657669 );
	}
    
    private boolean hasMoreThan(int i) {
        return GameScreen.bagMode==0 && GameScreen.goods[ GameScreen.goodsIndex ][2] > i || GameScreen.bagMode > 1 && GameScreen.itemData[ GameScreen.itemIndex ][2] > i;
    }
    
    private long getCurrentEntry( int i ) {
        return GameScreen.bagMode==0 ? GameScreen.goods[ GameScreen.goodsIndex ][i] : GameScreen.itemData[ GameScreen.itemIndex ][i];
    }
    
	public boolean isWaitingForTrade() {
		return GameScreen.canvasState == 0x10 && GameScreen.getInstance().action == 7;
	}
    
	public boolean isKickMenu() {
        return GameScreen.canvasState == 14 && menuState == 0x46;
    }
    
    public boolean isMainActionMenu() {
        return GameScreen.canvasState == 14 && menuState == 8 ;
    }
    
    public boolean isRepairMenu() {
        return GameScreen.canvasState==14 && menuState == 67;
    }
    
    public boolean isBuyOrSellMenu() {
        return GameScreen.canvasState == 14 && ( menuState == 66 || menuState == 53 );
    }

    /**
     * Cases 2, 4 and 6 store the option index in selectedIndex before sending, so the command can
     * read which one was picked.
     */
    private void onOptionSelected( int i) {
        switch( i) {
        case 0:
            sendCommand( 1048838 );
            break;
        case 1:
    		showPrompt("\u8F93\u5165\u73A9\u5BB6\u540D\u79F0\uFF0C\u4E0D\u80FD\u5305\u542B\u7A7A\u683C", "", 6, 0);
		break;
        case 2:
        case 4:
        case 6:
            selectedIndex = i;
            sendCommand( 1048833 );
            break;
        case 3:
            openScreen( 38 );
            break;
        case 5:
            sendCommand( 1573408 );
            break;
        default:
            break;
        }
    }
    
    /**
     * Lists longer than pageRows use pages of pageRows - 2 rows. actionType 1 and 6 step by one
     * row, and 2 and 5 jump a page. Shorter lists only step by one and stop at both ends without
     * wrapping.
     */
    private final void handleNavigation() {
        if(itemCount > 0) {
            if(itemCount > pageRows) {
                switch(actionType) {
                case 1: 
                    pageUp( itemCount, pageRows -2);
                    break;
                case 2:
                    pageLeft(itemCount, pageRows -2 );
                    break;
                case 5: 
                    pageRight(itemCount, pageRows -2 );
                    break;
                case 6: 
                    pageDown(itemCount, pageRows -2 );
                    break;
                default:
                    break;
                }
            }
            else {
                switch (actionType) {
                case 1: 
                    if(selectedIndex > 0) {
                        selectedIndex--;
                    }
                    break;
                case 6: 
                    if(selectedIndex < itemCount -1)
                        selectedIndex++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Lays the options out in at most 3 columns, with ceilDiv(length, 3) rows. For example, 7
     * options give 3 columns and 3 rows, and 2 options give 2 columns and 1 row.
     */
    private final void updateCursorFromInput() {
        GameScreen.getInstance();
        selectedIndex = GameScreen.wrapIndexWithSpan( selectedIndex, actionOptions.length < 3 ? actionOptions.length : 3, ceilDiv(actionOptions.length, 3), actionOptions.length, actionType );
    }
    
    /**
     * Wraps around: stepping up from 0 goes to the last option, and stepping down from the last
     * goes back to 0.
     */
    private void moveCursorUp() {
        selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : actionOptions.length - 1;
    }
    
    private void moveOptionCursorUp() {
        optionCursor = optionCursor > 0 ? optionCursor - 1 : actionOptions.length - 1;
    }
    
    private void moveCursorDown() {
       selectedIndex = selectedIndex < actionOptions.length - 1 ? selectedIndex + 1 : 0;
    }
    
    private void moveOptionCursorDown() {
        optionCursor = optionCursor < actionOptions.length - 1 ? optionCursor + 1 : 0;
    }
	
    /**
     * scrollOffset stays in the range 1..maxItemCount.
     */
    private void scrollUp() {
        if( scrollOffset > 1 )
            scrollOffset--;
    }
    
    private void scrollDown() {
        if( scrollOffset < maxItemCount )
            scrollOffset++;
    }
    
    /**
     * Pages are numbered from 1. With j = 4, moving to index 7 gives page 7 / 4 + 1 = 2.
     */
    private void pageUp( int i , int j) {
        if(selectedIndex > 0) {
            selectedIndex--;
            currentPage = selectedIndex / j + 1;
        }
    }
    
    private void pageDown( int i , int j) {
        if(selectedIndex < i -1) {
            selectedIndex++;
            currentPage = selectedIndex / j + 1;
        }
    }
    
    /**
     * Jumps to the first row of the previous page. With j = 4 and selectedIndex 9, this gives 9 /
     * 4 * 4 - 4 = 4.
     */
    private void pageLeft( int i , int j) {
        if(currentPage > 1) {
            selectedIndex = selectedIndex / j * j - j;
            currentPage--;
        }
    }
    
    /**
     * Jumps to the first row of the next page. With j = 4 and selectedIndex 9, this gives 8 + 4 =
     * 12.
     */
    private void pageRight( int i , int j) {
        if(currentPage < pageCount) {
            selectedIndex = selectedIndex / j * j + j;
            currentPage++;
        }
    }

    public void showPrompt(String title, String defaultText, int textType, int maxlen) {
        Game.instance.setScreen( new InputTextBox(title, defaultText, textType, maxlen) );
    }
    
	/**
	 * cursorPosition keeps the current menuState so it can be returned to after input.
	 */
	public void openChatInput(String title, String icon, int textType) {
		applicantList.removeAllElements();
		cursorPosition = menuState;
    
		Game.instance.setScreen( new ChatInputForm(title, icon, textType) );
	}
    
	public void showTextInput(String s, String s1, String s2, int i, int j) {
		Form form = new Form(s);

		TextField textField = new TextField(s2, s1, i, j);
		// MIDP command types: 4 is Command.OK and 3 is Command.CANCEL, both with priority 1.
		Command cmd1 = new Command("\u786E\u5B9A", 4, 1);
		Command cmd2 = new Command("\u53D6\u6D88", 3, 1);

		form.addCommand(cmd1);
		form.addCommand(cmd2);
		form.append(textField);
		form.setCommandListener(new NicknameCommandListener(textField));
        Game.instance.setScreen( form );
	}
    
    public void showGiftInput(long l) {
	    showPrompt("\u8F93\u5165\u8D60\u9001\u91D1\u94B1\u6570", String.valueOf(l ), 8, 2);
	}

	/**
	 * Only cases 10, 11 and 20 set errorFlag. The space check runs first, so text made only of
	 * spaces gets the space notice, not the blank one. Empty text counts as blank.
	 */
	public void onTextSubmitted(String text) {
		switch (menuState) {
		case 10:
		case 11:
		case 20:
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
			sendCommand( 1048837 );
			break;

		case 31:
			if (containsSpace(text)) {
				showSpaceError();
				break;
			}

			switch (selectedIndex) {
			case 0:
				entryTexts[0][0] = text;
				break;

			case 1:
				checkTextLength(text, guildIntroMaxLength);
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
				checkTextLength(text, mailBodyMaxLength);
				bodyTexts[2] = text;
				break;

			case 4:
				if (text.length() > 0) {
					// Long.parseLong throws on non-numeric text, and nothing in this method
					// catches it.
					amount2 = Long.parseLong(text);
					// With attachmentType 2, the amount is capped at the current gold.
					if (attachmentType == 2)
						amount2 = Math
								.min(amount2, getGoldValue());
				}
				break;

			default:
				break;
			}
			break;

		case 45:
		case 70:
			if (text.length() > 0) {
				// Integer.parseInt throws on non-numeric text. Empty text is ignored without a
				// notice.
				amount = Integer.parseInt(text);

				// The amount must be positive and strictly below the limit for this state. For
				// state 45 the limit is the selected value; for state 70 it is column 2 of the
				// current entry.
				if (amount > 0 && (menuState != 45 || amount < GameScreen.getInstance().getSelectedValue(2))
						&& (menuState != 70 || amount < getCurrentEntry(2))) {
					sendCommand( 657684 );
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
		int offset = 0;
		StringBuffer strBuf = new StringBuffer(inputText);
		for (int i = 0; i < inputText.length(); i++) {
		    if (inputText.charAt(i) == '[') {
			for (int j = 0; j < applicantList.size(); j++) {
			    String s2 = (String) ((Vector) applicantList
						    .elementAt(j)).elementAt(0);
			    if (inputText.startsWith(s2, i)) {
				String s3 = (String) ((Vector) applicantList
						.elementAt(j)).elementAt(1);
				strBuf.insert( offset+i, s3 );
				offset +=s3.length();
				// Skips the rest of the matched code so it is not scanned again.
				i += s2.length() -1;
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

	private boolean containsSpace(String str) {
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) == ' ')
				return true;

		return false;
	}
    
	/**
	 * Returns true for the empty string and for strings made only of spaces.
	 */
	private boolean isBlank(String str) {
		for (int i = 0; i < str.length(); i++)
			if (str.charAt(i) != ' ')
				return false;

		return true;
	}

	private boolean isAdminRole() {
	    // True for guildIndex 0, 1, 4 or 5, and also for any negative value.
	    return guildIndex < 2 || guildIndex==4 || guildIndex ==5;
	}

    /**
     * maxItemCount and scrollOffset double as storage for pageCount and currentPage.
     * scrollUp/scrollDown, showCreateGuild and buildReply write these fields, which changes what
     * restoreState brings back. The arrays are stored by reference, so edits made to them after
     * saving also show after restoring.
     */
    private void saveState() {
		savedItemCount = itemCount;
		maxItemCount = pageCount;
		scrollOffset = currentPage;
		savedEntryTexts = entryTexts;
		savedIndexGrid = indexGrid;
		savedEntryIds = entryIds;
	}
    
	private void restoreState() {
		itemCount = savedItemCount;
		pageCount = maxItemCount;
		currentPage = scrollOffset;
		entryTexts = savedEntryTexts;
		indexGrid = savedIndexGrid;
		entryIds = savedEntryIds;
	}

	public long getGoldValue() {
  		return GameScreen.gold;
	}

	private void initList(int i) {
		navigation = 1;
		scrollDirection = 2;
		isListInit = true;
		optionCursor = i;
	}

    /**
     * selectedIndex and navigation are reset before the switch, so the cases below can override
     * them.
     */
    public void openScreen(int screenCode) {
        setMenuState( screenCode );
        selectedIndex = 0;
        navigation = 1;
        scrollDirection = 2;
        switch(menuState) {
		case 1:
            actionOptions = mainMenuItems;
            break;
        case 2:
            showMemberMenu();
            break;
        case 6:
            loadedCount = 0;
            exitGuild();
            // channelType 6 clears navigation after exitGuild.
            if (channelType == 6)
                navigation = 0;
            break;
		case 7:
		case 9:
		case 25:
        case 39:
            isListInit = false;
            if(itemCount > 0)
                navigation = 5;
            break;
        case 10:
        case 11:
        case 23:
		case 40:
        case 62:
        case 63:
            exitGuild();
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
			navigation = 6;
			break;
        case 35:
        	showDisbandConfirm();
            break;
		case 38:
            showMailMenu();
			break;
        case 43:
            showTradeMenu();
            break;
        case 44:
            openReplyMenu();
            break;
        case 45:
        case 70:
			exitGuild();
            resetSelection();
            break;
        case 46:
            showTradeConfirm();
            break;
        case 50:
            showLeaveConfirm();
            break;
        case 51:
            showMemberList();
            break;
        case 52:
            showRepairAllConfirm();
            break;
        case 53:
            navigation = 15;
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
            onCancelOption();
            break;
        case 65:
			showGemConfirm();
            break;
        case 67:
			GameScreen.getInstance();
			GameScreen.setBagMode( 4 );
            break;
        case 73:
            showBuddyInfo();
            break;
        default:
            break;
		}
    }

    private void resetStateFlags() {
        navigation = 0;
        scrollDirection =0;
    }
    
    private void resetSelection() {
        GameScreen.getInstance();
        GameScreen.subIndex=0;
        GameScreen.getInstance();
		GameScreen.setBagMode( 2 );
        GameScreen.itemIndex=0;
    }
    
    private void showManageMenu() {
        this.resetStateFlags();
		actionOptions = ((new String[] { "\u8BE6\u60C5", "\u6210\u5458",
				"\u7BA1\u7406", "\u9000\u4F1A" }));
    }
    
    private void showMemberMenu() {
        this.resetStateFlags();
		actionOptions = (memberMenuItems);
    	selectedIndex = 4;
    }
    
    private void showFriendsMenu() {
        this.resetStateFlags();
		actionOptions = (new String[] { "\u641C\u7D22", "\u4EA4\u53CB",
				"\u9ED1\u540D\u5355", "\u90AE\u4EF6", "\u597D\u53CB",
				"\u516C\u4F1A", "\u4EC7\u4EBA" });
		selectedIndex = 4;
    }
    
    /**
     * GameScreen.targetingPlayer must be non-null. showPlayerMenu sets menuState to 73 itself, so
     * this also works when called outside openScreen.
     */
    private void showBuddyInfo() {
        showPlayerMenu();
        targetId = GameScreen.targetingPlayer.getId();
        targetName = GameScreen.targetingPlayer.getName();
    }
    
	private void showPlayerMenu() {
		setMenuState( 73 );
		resetStateFlags();
		actionOptions = ((new String[] { "\u67E5\u770B", "\u4EA4\u53CB",
				"\u90AE\u4EF6", "\u5C4F\u853D", "\u79C1\u804A", "\u4EA4\u6613",
				"\u7EC4\u961F", "\u5207\u78CB" }));
		selectedIndex = 4;
	}
    
	/**
	 * count must not exceed values.length.
	 */
	private void copyMenu(String[] values, int count) {
		actionOptions = (new String[count]);
		for (int i = 0; i < actionOptions.length; i++)
			actionOptions[i] = values[i];

	}
    
    private void showMailMenu() {
        resetStateFlags();
		actionOptions = ((new String[] { "\u6536\u4EF6\u7BB1", "\u5199\u90AE\u4EF6" }));
    }

	private byte getByte(int index) {
		return ((Byte) this
				.getChatEntry(index, 0));
	}

	/**
	 * A negative guildIndex gets labels[0], zero gets labels[1], and any positive value gets
	 * labels[2].
	 */
	private void showGuildMenu() {
        String labels [][] = { {"建立公会","查询公会"},{"解散公会","查询公会"},{"查询公会"}};
        if( guildIndex < 0 ) {
            actionOptions = labels[0];
        } else if( guildIndex ==0 ) {
            actionOptions = labels[1];
        } else {
            actionOptions = labels[2];
        }
    }
    
    private void showCreateGuild() {
		actionOptions = (new String[] { "\u8F93\u5165\u516C\u4F1A\u540D\u79F0",
				"\u8F93\u5165\u516C\u4F1A\u7B80\u4ECB" });
        scrollOffset = 1;
    }
    
    private void showCreateConfirm() {
        resetStateFlags();
		actionOptions = ((new String[] { "\u786E\u8BA4\u5EFA\u7ACB\u516C\u4F1A",
				entryTexts[0][0], "\u8D39\u7528", "" }));
    }

    private void showDisbandConfirm() {
        resetStateFlags();
		actionOptions = ((new String[] { "\u786E\u8BA4\u89E3\u6563\u516C\u4F1A",
				inputText }));
    }
    
	private void showQuitConfirm() {
        this.resetStateFlags();
		actionOptions = ((new String[] { "\u786E\u8BA4\u9000\u51FA\u516C\u4F1A",
				inputText }));
    }

	private void showRepairAllConfirm() {
        this.resetStateFlags();
		actionOptions = (new String[] { "\u786E\u8BA4\u4FEE\u7406\u6240\u6709\u88C5\u5907",
				"\u8D39\u7528","" });
    }

	private void showRepairConfirm() {
        this.resetStateFlags();
		actionOptions = (new String[] { "\u786E\u8BA4\u4FEE\u7406\u88C5\u5907", "\u8D39\u7528", "" });
    }

    /**
     * entryTexts[1][itemIndex] is read only when not deleting all, so itemIndex needs to be valid
     * only in that case.
     */
    private void showDeleteMailConfirm(boolean isAll) {
        deleteAll = isAll;
        setMenuState(41);
        this.resetStateFlags();
		actionOptions = (new String[] { "\u786E\u8BA4\u5220\u9664\u90AE\u4EF6",
				deleteAll ? "\u5168\u90E8\u90AE\u4EF6"
						: entryTexts[1][itemIndex] });
    }

	private void openReplyMenu() {
        this.navigation = 9;
		if (replyType > 0)
			selectedIndex = 1;
	}
    
	/**
	 * Replies to cases 1 and 2 take the prefix literal only once: a subject that already starts
	 * with it is kept as is. Case 3 reaches the entry through indexGrid[0]. The attachment fields
	 * and maxItemCount are cleared for every type.
	 */
	private void buildReply() {
        bodyTexts = new String[4];
        clearStrings(bodyTexts);
        
        switch(replyType) {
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
        
        attachmentAmount = 0;
        amount2 = 0L;
        maxItemCount = 0;
    }
    
    private void clearStrings(String[] arr) {
        for(int i=0;i<arr.length;i++)
            arr[i]="";
    }
    
    private void showTradeMenu() {
        resetStateFlags();
		actionOptions = ((new String[] { "\u666E\u901A", "\u4EA4\u6613" }));
    }
    
    private void showTradeConfirm() {
        this.resetStateFlags();
		actionOptions = (new String[] { "\u786E\u8BA4\u4EA4\u6613\u7269\u54C1", "\u8D39\u7528", "" });
    }
    
	/**
	 * The bag state is reset to mode 0 first. cursorPosition records the state being left before
	 * menuState is forced to 8 at the end.
	 */
	public void confirmCommand() {
        GameScreen.getInstance();
        GameScreen.goodsIndex = 0;
        GameScreen.getInstance();
        GameScreen.setBagMode(0);

        cursorPosition = menuState;
        navigation = 1;
        scrollDirection = 0;
        switch(menuState) {
        case 10:
            if( colorCode == 2 && isNameMatch( buddyInfo[2] ) ) {
                navigation = 12;
                scrollDirection = 2;
            }
            break;
        case 11:
            // Unlike cases 10 and 20, this case branches when the name does not match.
            if( colorCode == 2 && !isNameMatch( buddyInfo[2] ) ) {
                navigation = 13;
                scrollDirection = 2;
            }
            break;
        case 20:
            if( colorCode == 2 && isNameMatch( buddyInfo[2] ) ) {
                navigation = 8;
                scrollDirection = 2;
            }
            break;
        default:
            break;
        }

        setMenuState( 0x8 );
	}
    
    private boolean isNameMatch(String name) {
        // GameScreen.player.getExtraTag() must be a valid index into races.
        return name.equals( RoleSelectPacketHandler.races[ GameScreen.player.getExtraTag() ] );
    }
    
	public void openDetail() {
		cursorPosition = menuState;

		navigation = 1;
		scrollDirection = 2;
		setMenuState( 71 );
	}

    private void showGemConfirm()
    {
        resetStateFlags();
		actionOptions = ( new String[] { "\u786E\u8BA4\u6253\u5B54", "\u8D39\u7528", "" });
    }

    private void showDeleteFriendConfirm()
    {
        resetStateFlags();
		actionOptions = (new String[] { "\u786E\u8BA4\u5220\u9664\u597D\u53CB",
				entryTexts[0][indexGrid[0][itemIndex]] });
    }

    private void showLeaveConfirm() {
        resetStateFlags();
		actionOptions = (isLeader ? (new String[] { "\u8E22\u4EBA", "\u6362\u961F\u957F",
				"\u89E3\u6563" }) : (new String[] { "\u786E\u8BA4\u79BB\u5F00\u961F\u4F0D\uFF1F" }));
    }

    // lists every team member except the first entry
    private void showMemberList() {
        // inviteNames must have at least one element, since a negative array size throws.
        // inviteIds must be at least as long as inviteNames. For example, 4 names give 3 options.
        actionOptions = new String[inviteNames.length -1];
        entryIds = new long[inviteNames.length -1];
        for(int i=0;i<actionOptions.length;i++) {
            actionOptions[i] = inviteNames[i+1];
            entryIds[i] = inviteIds[i+1];
        }
        setItemCount( inviteNames.length -1 );
    }

	public void onCommandDone() {
		switch (menuState) {
		case 60:
			GameScreen.getInstance();
			GameScreen.setBagMode(3);
			exitGuild();
			break;
            
        case 64:
			GameScreen.getInstance();
			// In this case itemCount is passed as the bag mode. Mode 0 restores goodsIndex, and
			// any other mode restores secondaryIndex.
			GameScreen.setBagMode(itemCount);
            if( itemCount ==0 ) {
				GameScreen.getInstance();
				GameScreen.goodsIndex = itemIndex;
            } else {
				GameScreen.getInstance();
				GameScreen.secondaryIndex = itemIndex;
            }
            showOptions(1 );
            break;

        default:
            break;
		}

		// Every path ends in state 66, including the default case.
		setMenuState( 66 );
	}

	private void showEquipMenu() {
		actionOptions = (new String[] { "\u6253\u9020\u88C5\u5907", "\u5347\u7EA7\u88C5\u5907",
				"\u7075\u77F3\u9576\u5D4C", "\u88C5\u5907\u6253\u5B54" });
	}

	private void onCancelOption() {
        deleteAll = false;
        // On the last page the selection resets to 0 and the selected info is refreshed. On any
        // other page, selectedIndex is set to the page number.
        if(currentPage == pageCount) {
            selectedIndex = 0;
            navigation = 0;
            updateSelectedInfo();
        } else {
            selectedIndex = currentPage;
        }
    }

	public void openItemScreen(ChatInputForm d) {
        detailPanel = d;
		setMenuState( 3 );
        selectedIndex = 0;
        navigation = 1;
    }
    
	public void openPlayerScreen(ChatInputForm d) {
        detailPanel = d;
		setMenuState( 4 );
        navigation = 1;
        resetSelection();
        setDetailIndex(0);
    }
    
	/**
	 * selectedIndex must be valid in entryTexts[0], indexGrid[0] and entryTable.
	 */
	public void updateSelectedInfo() {
        SelectedEntry.textSegments[0] = entryTexts[0][selectedIndex];
        SelectedEntry.lineCounts[0] = indexGrid[0][selectedIndex];
        SelectedEntry.colorRanges[0] = entryTable[selectedIndex];

        GameScreen.softMenu.select( SelectedEntry.lineCounts[0] );
    }
    
    public void createInstance() {
        instance=new ChatPanel();
    }
}
