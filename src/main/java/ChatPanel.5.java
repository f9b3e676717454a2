import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the guild, team, channel-switch and chat screens into graphics. Layout rests on the final
 * metrics, and text anchors use the MIDP constants 0 (top-left), 17 (HCENTER|TOP), 24 (RIGHT|TOP)
 * and 3 (centered).
 */
public class ChatPanel {
    public byte[] bitmapData;
    private final String[] channelNames;
    public int selectedIndex;

    public Vector applicantList;
    public Vector localEntries;
    public Vector[] channelEntries;

    public String[] infoLabels;
    public String[][] detailText;
    public String[] actionOptions;
    public String[] inviteNames;
    public String[] channelLabels;
    public String[][] chatTextTable;
    public int[][] indexGrid;

    public final int keyDown;
    public final int topMargin;
    public final int bottomMargin;
    
    public int amount;
    /**
     * -1 selects localEntries; any other value indexes channelEntries and channelNames.
     */
    public int channelType;
    
    public final int screenWidth;
    public final int screenHeight;
	public final int barHeight;
	
    public final int columnWidth;
    public final int itemWidth;
    public final int charsPerRow;
    public final int extraHeight;
    public final int panelY;
	
    public final int chatLineHeight;
    public final int contentHeight;
    public final int attackBonusBase;
    public final int contentTopY;
    
    public final int frameWidth;
    public final int frameHeight;
    public final int actionMove;
    public final int actionOffset;
    public final int actionSwap;
    public final int rowHeight;
    public final int boxHeight;
	    
    public boolean hasList;
    public boolean changed;
    public boolean hasScrollbar;
    public boolean exitRequested;
	
    public Graphics graphics;
		
    public int cursorPosition;
    public int menuState;
    public int itemScroll;
    public int scrollOffset;
    public int countdown;
    public int cursor;
    public int attachmentAmount;
    public int focusIndex;
    public int itemIndex;
    public int itemCount;
    public int optionIndex;
    public int relationType;
	
    public String inputText2;
    public String chatText;
    public String currentText;
    /**
     * 1-based index of the selected chat entry; 0 puts focus on the input line and makes its
     * cursor blink.
     */
    public int flagThree;
    public int guildIndex;

    public void drawGuildInfo() {
        drawTitleBar(screenWidth, 0, this.channelLabels[0]);
        final MainCanvas instance = MainCanvas.getInstance();
        instance.drawSkills(this.graphics);
        // Info box height is the larger of four text lines plus padding or 3/8 of the content
        // area, e.g. 160 px of content gives 60.
        int n = Math.max(MainCanvas.padding + Game.fontHeight * 4, (this.screenHeight - this.topMargin - this.bottomMargin) * 3 / 8);
        int n2 = this.topMargin + n - 2;
        // The 320x224 layout uses a third of the content area instead.
        if (this.screenWidth == 320 && this.screenHeight == 224) {
            final int n5;
            n2 = (n5 = (this.screenHeight - this.topMargin - this.bottomMargin) / 3) + this.topMargin - 2;
        }
        final int n3 = this.screenHeight - n2 - this.bottomMargin + 1;
        PanelPainter.drawLabelBox(this.graphics, 0, n2, this.screenWidth, n3, null, false);
        // Five rows must fit inside the box with 3 px of padding at each end, so the row pitch is
        // capped at fontHeight + 2.
        final int min = Math.min((n3 - 6) / 5, Game.fontHeight + 2);
        final int n4 = n2 + 3;
        this.graphics.setColor(MainCanvas.highlightColor);
        this.graphics.drawString(this.channelLabels[1], 4, n4, 0);
        this.graphics.drawString(this.channelLabels[2], this.screenWidth >> 1, n4, 17);
        // amount must be a valid index into RoleTables.genders.
        this.graphics.drawString(new StringBuffer().append(RoleTables.genders[this.amount]).append(this.channelLabels[3]).toString(), this.screenWidth - 4, n4, 24);
        this.graphics.drawString("\u79f0\u53f7", 4, n4 + min, 0);
        this.graphics.drawString(this.channelLabels[6], 4 + 3 * Game.cjkCharWidth, n4 + min, 0);
        this.graphics.drawString("\u516c\u4f1a", 4, n4 + min * 2, 0);
        this.graphics.drawString(this.channelLabels[4], 4 + 3 * Game.cjkCharWidth, n4 + min * 2, 0);
        this.graphics.drawString("\u5173\u7cfb", 4, n4 + min * 3, 0);
        this.graphics.drawString(this.getRelationLabel(), 4 + 3 * Game.cjkCharWidth, n4 + min * 3, 0);
        this.graphics.drawString("\u4f4d\u7f6e", 4, n4 + min * 4, 0);
        this.graphics.drawString(this.channelLabels[5], 4 + 3 * Game.cjkCharWidth, n4 + min * 4, 0);
    }

    /**
     * Returns 0 both when nothing matches and when entry 0 matches. The loop is bounded by
     * professions.length, so raceProfessions must be at least that long.
     */
    public int findRankIndex() {
        final String string = new StringBuffer().append(this.channelLabels[2]).append(this.channelLabels[3]).toString();
        for (int i = 0; i < RoleTables.professions.length; ++i) {
            if (string.equals(RoleTables.raceProfessions[i])) {
                return i;
            }
        }
        return 0;
    }

    public int getRankIndex() {
        return this.amount;
    }

    /**
     * Relation types 0 to 4 have labels; any other value gives an empty string.
     */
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
            int n = this.listStartY();
            final int n2 = this.lastVisibleIndex();
            this.graphics.setColor(MainCanvas.highlightColor);
            for (int i = this.firstVisibleIndex(); i < n2; ++i) {
                // indexGrid[0] maps a display row to a member index, and all other lookups use
                // that member index.
                final int n3 = this.indexGrid[0][i];
                this.graphics.drawString(this.detailText[1][n3], 4, n, 0);
                this.graphics.drawString(this.detailText[0][n3], 4 + Game.cjkCharWidth * 4, n, 0);
                this.graphics.drawString(new StringBuffer().append("LV").append(this.indexGrid[2][n3]).toString(), this.screenWidth - 4 - this.keyDown, n, 0);
                // indexGrid[3] == 1 picks between the two icon ids. The icon is centered half a
                // line down, 6 px left of the level text.
                this.drawIconButton(this.screenWidth - 4 - this.keyDown - 6, n + (Game.fontHeight >> 1), (this.indexGrid[3][n3] == 1) ? 6021L : 6022L, false, false);
                n += this.rowHeight;
            }
        }
        this.drawScrollbar();
    }

    public void drawApplicantList() {
        this.drawListFrame(this.itemCount, "\u7533\u8bf7\u5165\u4f1a\u5217\u8868");
        if (this.itemCount > 0) {
            int n = this.listStartY();
            final int n3 = this.lastVisibleIndex();
            this.graphics.setColor(MainCanvas.highlightColor);
            // Applicant rows index detailText and indexGrid directly, with no remapping.
            for (int n4 = this.firstVisibleIndex(); n4 < n3; ++n4) {
                this.graphics.drawString(this.detailText[0][n4], 4, n, 0);
                this.graphics.drawString(new StringBuffer().append("LV").append(this.indexGrid[0][n4]).toString(), this.screenWidth - 4 - this.keyDown, n, 0);
                n += this.rowHeight;
            }
        }
        this.drawScrollbar();
    }

    public void drawOfficerList() {
        // The frame holds six rows: the five named posts plus the closing centered row.
        // actionOptions needs at least five entries.
        this.drawListFrame(6, new StringBuffer().append("\u4efb\u547d").append(this.detailText[0][this.indexGrid[0][this.itemIndex]]).append("\u4e3a").toString());
        int n2 = 4 + this.topMargin - 1;
        final String[] array = new String[] { "\u526f\u4f1a\u957f", "\u5de6\u62a4\u6cd5", "\u53f3\u62a4\u6cd5", "\u9752\u9f99\u5802\u4e3b", "\u767d\u864e\u5802\u4e3b" };
        this.graphics.setColor(MainCanvas.highlightColor);
        for (int i = 0; i < array.length; ++i) {
            this.graphics.drawString(array[i], 4, n2, 0);
            this.graphics.drawString(this.actionOptions[i], this.screenWidth - 4, n2, 24);
            n2 += this.rowHeight;
        }
        this.graphics.drawString("\u666e\u901a\u4f1a\u5458", this.screenWidth >> 1, n2, 17);
    }

    public void drawGuildDetails() {
        final int n = 0;
        this.drawTitleBar(this.screenWidth, n, this.infoLabels[0]);
        int rowHeight2 = n + (this.topMargin - 1);
        for (int i = 0; i < 3; ++i) {
            PanelPainter.drawLabelBox(this.graphics, 0, rowHeight2, this.screenWidth, this.rowHeight + 1, null, false);
            rowHeight2 += this.rowHeight;
        }
        this.drawSectionHeader(rowHeight2, this.infoLabels[3]);
        this.graphics.setColor(MainCanvas.highlightColor);
        // Text y values are worked upward from the bottom of the three boxes, so the third box's
        // text comes first.
        int rowHeight3 = rowHeight2 - (this.rowHeight - 4);
        this.graphics.drawString("\u516c\u4f1a\u7b80\u4ecb", this.screenWidth >> 1, rowHeight3, 17);
        rowHeight3 -= this.rowHeight;
        this.graphics.drawString("\u516c\u4f1a\u4eba\u6570", 4, rowHeight3, 0);
        this.graphics.drawString(this.infoLabels[2], this.screenWidth - 4, rowHeight3, 24);
        this.graphics.drawString("\u73b0\u4efb\u4f1a\u957f", 4, rowHeight3 - this.rowHeight, 0);
        this.graphics.drawString(this.infoLabels[1], this.screenWidth - 4, rowHeight3 - this.rowHeight, 24);
    }

    private void drawSectionHeader(final int n, final String s) {
        this.drawFramedBox(0, n, this.screenWidth, this.boxHeight, 0, 2562304);
        this.drawPageNumber(n - this.rowHeight, this.countdown, this.cursor);
        if (s.length() > 0) {
            // countdown is a 1-based page number, and page p shows characters (p-1)*columnWidth up
            // to p*columnWidth. The text block is centered, e.g. (176 - 10*12) >> 1 = 28.
            this.drawCharsWrapped(s, (this.countdown - 1) * this.columnWidth, this.countdown * this.columnWidth, this.screenWidth - this.charsPerRow * Game.cjkCharWidth >> 1, n + 2, this.charsPerRow, MainCanvas.textColor);
        }
    }

    public void drawCreateGuild() {
        final int n = 0;
        this.drawTitleBar(this.screenWidth, n, "\u5efa\u7acb\u516c\u4f1a");
        int rowHeight = n + (this.topMargin - 1);
        for (int i = 0; i < 3; ++i) {
            // Selection 0 highlights the top box and selection 1 highlights the bottom one. The
            // middle box is always filled below.
            PanelPainter.drawLabelBox(this.graphics, 0, rowHeight, this.screenWidth, this.rowHeight + 1, null, (i == 0 && this.selectedIndex == 0) || (i == 2 && this.selectedIndex == 1));
            rowHeight += this.rowHeight;
        }
        this.graphics.setColor(MainCanvas.highlightColor);
        this.graphics.fillRect(3, rowHeight - 2 * this.rowHeight + 3, this.screenWidth - 6, Game.fontHeight + 2);
        this.drawSectionHeader(rowHeight, this.detailText[0][1]);
        final int n2;
        int n3 = n2 = rowHeight - ((this.rowHeight << 1) - 4);
        this.graphics.setColor(MainCanvas.textColor);
        this.graphics.drawString(this.detailText[0][0], this.screenWidth >> 1, n3, 17);
        n3 = n2;
        this.graphics.setColor(MainCanvas.highlightColor);
        this.graphics.drawString("\u8f93\u5165\u516c\u4f1a\u540d\u79f0", this.screenWidth >> 1, n3 - this.rowHeight, 17);
        this.graphics.drawString("\u8f93\u5165\u516c\u4f1a\u7b80\u4ecb", this.screenWidth >> 1, n3 + this.rowHeight, 17);
    }

    public void drawTeamMembers() {
        this.drawListFrame(this.itemCount, "\u961f\u4f0d\u6210\u5458");
        if (this.itemCount > 0) {
            int n2 = this.listStartY();
            final int n = this.lastVisibleIndex();
            this.graphics.setColor(MainCanvas.highlightColor);
            for (int row = this.firstVisibleIndex(); row < n; ++row) {
                this.graphics.drawString(this.actionOptions[row], this.screenWidth >> 1, n2, 17);
                n2 += this.rowHeight;
            }
        }
    }

    public void drawChannelSwitches() {
        this.drawTitleBar(this.screenWidth, 0, "\u9891\u9053\u5f00\u5173");
        PanelPainter.drawPanel(this.graphics, 0, this.topMargin - 1, this.screenWidth, this.screenHeight - this.topMargin - this.bottomMargin + 2);
        // Offset that centers a 5 px wide triangle in one CJK character cell.
        final int n = Game.cjkCharWidth - 5 >> 1;
        final int n2 = Game.fontHeight >> 1;
        // The gap is the leftover height split over length-1 gaps, capped at rowHeight -
        // fontHeight. Fewer than two options divides by zero. Example: (160 - 4 - 5*16) / 4 = 19.
        final int min = Math.min(this.rowHeight - Game.fontHeight, (this.screenHeight - this.topMargin - this.bottomMargin - 4 - this.actionOptions.length * Game.fontHeight) / (this.actionOptions.length - 1));
        // Starts the block so that it is centered vertically in the panel.
        int n3 = this.topMargin - 1 + (this.screenHeight - this.topMargin - this.bottomMargin + 2 - min * (this.actionOptions.length - 1) - this.actionOptions.length * Game.fontHeight >> 1);
        for (int i = 0; i < this.actionOptions.length; ++i) {
            if (this.selectedIndex == i) {
                this.drawRightTriangle((this.screenWidth >> 2) - Game.cjkCharWidth * 3 + n, n3 + n2, 5);
            }
            this.graphics.drawString(this.actionOptions[i], this.screenWidth >> 2, n3, 17);
            // A zero byte shows the first label; any other value shows the second.
            this.graphics.drawString((this.bitmapData[i] == 0) ? "\u5f00" : "\u5173", this.screenWidth * 3 >> 2, n3, 17);
            this.drawLeftTriangle((this.screenWidth * 3 >> 2) - (Game.cjkCharWidth * 3 >> 1) + n, n3 + n2, 5);
            this.drawRightTriangle((this.screenWidth * 3 >> 2) + (Game.cjkCharWidth >> 1) + n, n3 + n2, 5);
            n3 += min + Game.fontHeight;
        }
    }

    /**
     * Tip at (n, n2) with the base size px to the right; the shape is 2*size tall.
     */
    private void drawLeftTriangle(final int n, final int n2, final int n3) {
        this.graphics.fillTriangle(n, n2, n + n3, n2 - n3, n + n3, n2 + n3);
    }

    /**
     * Mirror of drawLeftTriangle, with the tip size px to the right of n.
     */
    private void drawRightTriangle(final int n, final int n2, final int n3) {
        this.graphics.fillTriangle(n + n3, n2, n, n2 - n3, n, n2 + n3);
    }

    public void drawIconButton(final int n, final int n2, final long n3, final boolean b, final boolean b2) {
        if (b) {
            this.graphics.setColor(MainCanvas.textColor);
            // drawRect with 13 covers 14x14 pixels around the center point, one pixel outside the
            // 12x12 fill.
            this.graphics.drawRect(n - 7, n2 - 7, 13, 13);
        }
        if (b2) {
            this.graphics.setColor(MainCanvas.highlightColor);
            this.graphics.fillRect(n - 6, n2 - 6, 12, 12);
        }
        this.graphics.drawImage(MainCanvas.getGridImage(n3), n, n2, 0x3);
    }

    public void drawLabelRow(final String s, final int n, final String s2) {
        PanelPainter.drawLabelBox(this.graphics, 0, n, this.screenWidth, this.rowHeight + 1, null, false);
        this.graphics.setColor(MainCanvas.highlightColor);
        this.graphics.fillRect(3, n + 3, this.screenWidth - 6, this.rowHeight - 5);
        this.graphics.setColor(MainCanvas.textColor);
        this.graphics.drawString(s, 4, n + 4, 0);
        final int n2 = Game.cjkCharWidth << 1;
        // The value is centered in the space right of a two-character label column, e.g. ((176 - 7
        // - 24) >> 1) + 4 + 24 = 100.
        this.graphics.drawString(s2, (this.screenWidth - 3 - 4 - n2 >> 1) + 4 + n2, n + 4, 17);
    }

    public void drawTitleBar(final int n, final int n2, final String s) {
        // The bar of width n is centered horizontally, and its title strip is inset 3 px.
        final int n3 = this.screenWidth - n >> 1;
        PanelPainter.drawPanel(this.graphics, n3, n2, n, this.topMargin);
        PanelPainter.drawTitleBar(this.graphics, n3 + 3, n2 + 3, n - 6, Game.fontHeight, s);
    }

    /**
     * Rows step by rowHeight but are rowHeight+1 tall, so neighbouring borders overlap. n5 is the
     * highlighted row; a value outside 0..n3-1 highlights none.
     */
    public void drawRowBackgrounds(final int n, int n2, final int n3, final int n4, final int n5) {
        for (int i = 0; i < n3; ++i) {
            PanelPainter.drawLabelBox(this.graphics, n, n2, n4, this.rowHeight + 1, null, i == n5);
            n2 += this.rowHeight;
        }
    }

    public void drawChatPanel() {
        final int n = this.contentHeight;
        final int itemCount = this.countVisibleItems();
        final int n2 = this.sumLineCounts(itemCount);
        this.drawTitleBar(this.screenWidth, 0, this.getChannelTitle());
        this.drawFramedBox(0, this.topMargin - 1, this.screenWidth, n, 0, MainCanvas.highlightColor);
        if (itemCount > 0) {
            int n3 = this.scrollOffset;
            // With flagThree 0 this starts at -1 and the walk is skipped. index then clamps to 0,
            // and n5 stays on the last line of entry 0.
            int index = this.flagThree - 1;
            int n5 = this.getLineCount(0) - 1;
            // walk back from the selected message until the scrolled lines are used up
            for (; index >= 0; --index) {
                n3 -= this.getLineCount(index);
                // Example: scrollOffset 3, entry 5 has 2 lines and entry 4 has 4. The remainder
                // goes 1 and then -3, so the walk stops at entry 4 with n5 = 4 - 3 = 1.
                if (n3 < 0) {
                    n5 = this.getLineCount(index) + n3;
                    break;
                }
            }
            if (index < 0) {
                index = 0;
            }
            // Bottom text line of the content area. Lines are drawn from here upward.
            int n6 = this.screenHeight - this.bottomMargin - this.topMargin + 2 - this.contentTopY - this.chatLineHeight;
            // attackBonusBase is the number of visible text lines, and i counts lines drawn across
            // all entries. Higher entry indices are drawn higher on screen.
            for (int i = 0, index2 = index; i < this.attackBonusBase && index2 < itemCount; ++index2) {
                final boolean b = index2 == this.flagThree - 1;
                if (b) {
                    this.graphics.setColor(MainCanvas.textColor);
                    // The fill spans every line of the selected entry above n6, whether or not the
                    // loop reaches them.
                    this.graphics.fillRect(2, n6 - this.chatLineHeight * (this.getLineCount(index2) - 1), this.screenWidth - 4, this.chatLineHeight * this.getLineCount(index2) - 1);
                }
                // Slot 3 of an entry holds its wrapped lines, and slot 4 holds its highlight
                // spans.
                final String[] array = (String[])this.getChatEntry(index2, 3);
                for (int j = (index2 == index) ? n5 : (this.getLineCount(index2) - 1); j >= 0; --j) {
                    this.drawHighlightedText(this.graphics, array[j], n6, 2, this.chatLineHeight, this.getColorForState(this.getByte(index2)), this.getCharOffset(index2, j), (Vector)this.getChatEntry(index2, 4), b);
                    n6 -= this.chatLineHeight;
                    if (++i >= this.attackBonusBase) {
                        break;
                    }
                }
            }
            // The scrollbar thumb is drawn only when the wrapped lines outnumber the visible
            // lines.
            if (n2 > this.attackBonusBase) {
                this.graphics.setColor(MainCanvas.borderColor);
                // Track below the thumb is in proportion to the lines below the bottom visible
                // row. Example: a 100 px track, 50 lines and 10 below gives 20 px. Integer
                // division truncates.
                final int n7 = (this.contentHeight - 22) * (this.getLineCount(index) + this.sumLineCounts(index) - 1 - n5) / n2;
                if (n7 > 0) {
                    this.graphics.fillRect(this.screenWidth - 8, this.topMargin + n - 12 - n7, 2, n7);
                }
                // Thumb length is the visible share of the track, e.g. 100 * 10 / 50 = 20.
                final int n8 = (this.contentHeight - 22) * this.attackBonusBase / n2;
                final int n9 = this.topMargin + n - 12 - n7 - n8;
                this.graphics.fillRect(this.screenWidth - 9, n9 + 1, 4, n8 - 2);
                if (n9 > this.topMargin + 10) {
                    this.graphics.fillRect(this.screenWidth - 8, this.topMargin + 10, 2, n9 - (this.topMargin + 10));
                }
            }
        }
        this.graphics.setColor(MainCanvas.borderColor);
        this.graphics.fillRect(this.screenWidth - 11, this.topMargin + 2, 8, 8);
        this.graphics.fillRect(this.screenWidth - 11, this.topMargin + n - 12, 8, 8);
        if (n2 <= this.attackBonusBase) {
            // With nothing to scroll, the thumb fills the whole track.
            this.graphics.fillRect(this.screenWidth - 9, this.topMargin + 11, 4, this.contentHeight - 24);
        }
        this.graphics.setColor(MainCanvas.highlightColor);
        this.graphics.drawLine(this.screenWidth - 8, this.topMargin + 3, this.screenWidth - 10, this.topMargin + 8);
        this.graphics.drawLine(this.screenWidth - 7, this.topMargin + 3, this.screenWidth - 5, this.topMargin + 8);
        this.graphics.drawLine(this.screenWidth - 10, this.topMargin + n - 11, this.screenWidth - 8, this.topMargin + n - 6);
        this.graphics.drawLine(this.screenWidth - 5, this.topMargin + n - 11, this.screenWidth - 7, this.topMargin + n - 6);
        this.drawFramedBox(0, this.topMargin + n - 2, this.screenWidth, this.topMargin, 0, MainCanvas.highlightColor);
        final int n10 = n + (this.topMargin + 1);
        this.graphics.setColor(MainCanvas.textColor);
        // The cursor shows on two of every four frame ticks.
        if (this.flagThree == 0 && MainCanvas.frameTick % 4 < 2) {
            this.graphics.drawLine(4, n10 + 1, 4, n10 + Game.fontHeight - 2);
        }
        if (this.inputText2.length() > 0) {
            // Clipping keeps long input from running over the 3 px right border. The clip is then
            // restored to the full screen.
            this.graphics.setClip(0, 0, this.screenWidth - 3, this.screenHeight);
            this.graphics.drawString(this.inputText2, 6, n10, 0);
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.drawScrollbar();
    }
    
    private int sumLineCounts(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.getLineCount(i);
        }
        return n2;
    }

    /**
     * Spans are Vectors whose elements 2 and 3 are Short start and end offsets in the whole
     * message. length is this line's offset from getCharOffset, so spans must be sorted by start
     * for the early break. Example: line offset 10, 8 characters, span 12..15 draws plain s[0,2),
     * span s[2,5) and tail s[5,8).
     */
    public void drawHighlightedText(final Graphics graphics, final String s, int n, int substring, final int n5, final int n6, int length, final Vector vector, final boolean b) {
        int substring2 = substring;
        int i = 0;
        int n3;
        int n4;
        for (int j = 0; j < vector.size(); ++j) {
            n3 = (Short)((Vector)vector.elementAt(j)).elementAt(2);
            n4 = (Short)((Vector)vector.elementAt(j)).elementAt(3);
            if (n3 >= length + s.length()) {
                break;
            }
            // Skips spans that end at or before this line starts.
            if (n4 <= length) {
                continue;
            }
            if (i + length < n3) {
                substring2 = this.drawTextRuns(graphics, s.substring(i, n3 - length), n, substring2, n5, n6);
            }
            // A span that began on an earlier line is clamped to start at the text already drawn.
            final int max = Math.max(i, n3 - length);
            final String substring3 = s.substring(max, Math.min(s.length(), n4 - length));
            // Span text goes through drawString, not drawTextRuns, so color codes inside a span
            // draw as characters. Its width is measured with Game.smallFont.
            final int stringWidth = Game.smallFont.stringWidth(substring3);
            graphics.setColor(16711680);
            graphics.drawString(substring3, substring2, n, 0);
            // Only the span numbered attachmentAmount is underlined, and only in the selected
            // entry.
            if (j == this.attachmentAmount && b) {
                graphics.drawLine(substring2, n + Game.fontHeight, substring2 + stringWidth - 1, n + Game.fontHeight);
            }
            substring2 += stringWidth;
            i = max + substring3.length();
        }
        if (i < s.length()) {
            this.drawTextRuns(graphics, s.substring(i), n, substring2, n5, n6);
        }
    }

    private String getChannelTitle() {
        if (this.channelType == -1) {
            return "\u7efc\u5408\u9891\u9053";
        }
        if (this.channelType == 6) {
            return "\u7cfb\u7edf\u9891\u9053";
        }
        // Only channel 4 appends "-" and currentText to its name.
        return new StringBuffer().append(this.channelNames[this.channelType]).append((this.channelType == 4) ? new StringBuffer().append("-").append(this.currentText).toString() : "").toString();
    }

    private void drawScrollbar() {
        if (this.hasScrollbar) {
            // Clears changed and passes actionOptions and optionIndex to
            // PanelPainter.drawListItems.
            this.changed = false;
            PanelPainter.drawListItems(this.graphics, this.actionOptions, this.optionIndex);
        }
    }

    /**
     * Draws s from x = n2, replacing each two-character color code with a 12x12 icon and advancing
     * 14 px. Returns the x after the last run.
     */
    public int drawTextRuns(final Graphics graphics, final String s, final int n, int n2, final int n3, final int color) {
        graphics.setColor(color);
        int n4 = 0;
        int n5 = 0;
        while (n5 < s.length()) {
            if (isColorCode(n5, s)) {
                if (n5 > n4) {
                    final String substring = s.substring(n4, n5);
                    graphics.drawString(substring, n2, n, 0);
                    n2 += Game.smallFont.stringWidth(substring);
                }
                // The character after the marker is a digit picking the icon column at digit*13,
                // e.g. '3' reads from x 39. A marker at the end of s makes charAt throw.
                graphics.drawRegion(IconResources.iconImage3, (s.charAt(n5 + 1) - '0') * 13, 0, 12, 12, 0, n2 + 7, n + (n3 >> 1), 3);
                n4 = (n5 += 2);
                n2 += 14;
            }
            else {
                ++n5;
            }
        }
        if (n4 < n5) {
            final String substring2 = s.substring(n4);
            graphics.drawString(substring2, n2, n, 0);
            n2 += Game.smallFont.stringWidth(substring2);
        }
        return n2;
    }

    private int getLineCount(final int n) {
        return ((String[])this.getChatEntry(n, 3)).length;
    }

    private int getCharOffset(final int n, final int n2) {
        if (n2 == 0) {
            return 0;
        }
        final String[] array = (String[])this.getChatEntry(n, 3);
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 += array[i].length();
        }
        return n3;
    }

    /**
     * States 0 to 6 have colors; any other state gives 0.
     */
    public int getColorForState(final int n) {
        switch (n) {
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

    private Object getChatEntry(final int n, final int n2) {
        if (this.channelType == -1) {
            return ((Vector)this.localEntries.elementAt(n)).elementAt(n2);
        }
        // channelType 6 also indexes channelEntries, so that array needs at least seven slots.
        return ((Vector)this.channelEntries[this.channelType].elementAt(n)).elementAt(n2);
    }

    /**
     * Rounds up, e.g. 10 and 4 give 3. A divisor of zero throws ArithmeticException.
     */
    private int ceilDiv(final int n, final int n2) {
        return n / n2 + ((n % n2 == 0) ? 0 : 1);
    }

    /**
     * Draws s[n, min(n2, length)) in fixed cells of cjkCharWidth, wrapping after n4 characters.
     * The x is shifted half a cell because anchor 17 centers each character.
     */
    public void drawCharsWrapped(final String s, final int n, final int n2, final int n3, int y, final int n4, final int color) {
        this.graphics.setColor(color);
        final int n5 = n3 + (Game.cjkCharWidth >> 1);
        int n6 = n5;
        int n7 = 0;
        for (int min = Math.min(n2, s.length()), i = n; i < min; ++i) {
            this.graphics.drawChar(s.charAt(i), n6, y, 17);
            n6 += Game.cjkCharWidth;
            ++n7;
            if (n7 == n4) {
                n6 = n5;
                n7 = 0;
                y += Game.fontHeight;
            }
        }
    }

    public void drawFramedBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.graphics.setColor(MainCanvas.highlightColor);
        // Width and height are reduced by 1 because drawRect covers w+1 by h+1 pixels.
        this.graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        this.graphics.setColor(MainCanvas.textColor);
        this.graphics.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
        // n5 is the height of an optional header band; 0 leaves the whole interior filled with n6.
        if (n5 > 0) {
            this.graphics.setColor(MainCanvas.borderColor);
            this.graphics.fillRect(n + 2, n2 + 2, n3 - 4, n5);
        }
        this.graphics.setColor(n6);
        this.graphics.fillRect(n + 2, n2 + 2 + n5, n3 - 4, n4 - 4 - n5);
    }

    public String getButtonLabel(final int n) {
        switch (n) {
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
            // Codes outside 1 to 15 give null, which callers must handle.
            default: {
                return null;
            }
        }
    }

    /**
     * Acts only in menuState 6. When neither overlay nor exit is pending, it returns focusIndex to
     * 0.
     */
    public void resetPendingAction(final int n) {
        switch (this.menuState) {
            case 6: {
                if (!this.hasScrollbar && !this.exitRequested && this.focusIndex != 0) {
                    this.focusIndex = 0;
                    return;
                }
                break;
            }
        }
    }
}
