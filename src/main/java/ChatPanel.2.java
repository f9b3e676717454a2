import java.util.Vector;

/**
 * Holds the chat history and the list screens filled from server packets. A list is read into the
 * parallel arrays costList, detailText and indexGrid. indexGrid[0] gives the display order as
 * original indices, and every other row stays keyed by original index.
 */
public class ChatPanel {
    public final int screenWidth;
    public final int topMargin;
    public final int boxHeight;
    public final int columnWidth;
    public final int maxLength;
    public final int visibleRows;
    public final int rowHeight;
    public final int attackBonusBase;
    public final int actionMove;
    public final int actionEquip;
    public final int actionBack;
    public final int actionSwap;
    public final int itemCount2;
    public final int actionOffset;
    public final int bottomMargin2;
    public final int barHeight;
    public boolean selectAll;
    public boolean hasScrollbar;
    public boolean exitRequested;
    public Vector applicantList;
    public Vector localEntries; // 保存所有的聊天信息(聊天和系统消息)
    /**
     * Indexed by channel type 0 to length - 1. Each list is newest first and capped at 15 entries
     * by addMessage.
     */
    public Vector[] channelEntries; // 保存不同通道的聊天信息
    public int actionCode;
    public int selectedIndex;
    public int scrollOffset;
    public int itemCount;
    public int maxItemCount;    //最大出现的滚动条格子数
    public int currentPage;     //当前页次的起始位置
    public int itemIndex;
    public int cursor;
    public int countdown;
    public int errorFlag;    //0 表示没有错误，或类似信息，其余为对应errorCode
    public int cursorPosition;
    public int menuState;
    public int amount;
    public int guildIndex;
    public int payloadCursor;
    public int attachmentAmount;
    public int flagThree;
    public int itemScroll;
    public int lastMode;    //最后一次聊天频道类型
    public int channelType;
    public String currentText;
    public String guildName;
    public String chatText;
    public String inputText2;
    public String inputText;
    public String[] inviteNames;
    public String[] channelLabels;
    public String[] infoLabels;
    public String[] actionOptions;
    public String[][] detailText;
    public Packet command;        //接口通讯对象
    public byte[][] byteChunks;
    public int[][] indexGrid;
    public long amount2;
    public long exp;
    public long expLimit;
    public long guildTime;
    public long lastTime;
    public long guildId;
    public long[] costList;

    //========================================================================
    /**
     * 处理聊天信息
     */
    public void addMessage(byte type, long id, String name, String text) {
        boolean flag = true;
        Vector v = new Vector(); //[0: type(byte), 1: id(long), 2: name(String), 3: lines(String[]), 4: tags(Vector)]
        StringBuffer sb = new StringBuffer();//暂存聊天内容文本
        // -1 is stored as channel 4 but without the bracketed channel label and sender prefix. Any
        // other value outside channelEntries is dropped.
        if (type == -1) {
            type = 4;
        } else if (type < 0 || type >= this.channelEntries.length) {
            return;
        } else {
            sb.append('[').append(this.getRaceChar(type)).append(']');
            // When a channel 4 message carries this client's own id, the name is wrapped in two
            // fixed characters instead of being written bare.
            if (type == 4 && id == this.getSelfId()) {
                sb.append('\u5bf9').append(name).append('\u8bf4');
            } else {
                sb.append(name);
            }
            sb.append(':');
        }
        sb.append(text);
        v.addElement(new Byte(type));
        v.addElement(new Long(id));
        v.addElement(name);
        Vector v2 = new Vector();
        Vector v3 = new Vector();
        int i = 0;
        int j = 0;
        int maxWidth = this.screenWidth - 2 - 11;
        // 按宽度折行；颜色码占两个字符，链接标记被解析后从文本中删除
        for (int xWidth = 0; j < sb.length(); ) {
            if (isColorCode(j, sb.toString())) {
                // A colour code adds a fixed 14 to the width, not the widths of its two
                // characters.
                xWidth += 14;
                if (xWidth > maxWidth) {
                    v2.addElement(sb.toString().substring(i, j));
                    xWidth = 0;
                    i = j;
                    // Cancels the += 2 below so the colour code opens the next line, where its 14
                    // is counted again.
                    j -= 2;
                }
                j += 2;
            } else {
                // On success the tag header is cut out of sb and j stays put, so the '[' now at j
                // is measured next. This is why sb.toString() is rebuilt for each check.
                if (!this.parseTag(j, sb, v3)) {
                    xWidth += Game.smallFont.charWidth(sb.charAt(j));
                    if (xWidth > maxWidth) {
                        v2.addElement(sb.toString().substring(i, j));
                        xWidth = 0;
                        // Same as for colour codes: i moves to j and j is not advanced, so this
                        // character starts the next line.
                        i = j--;
                    }
                    ++j;
                }
            }
        }

        // The remainder is always added, so ss has at least one line, which is empty when sb is
        // empty.
        v2.addElement(sb.toString().substring(i, j));
        String[] ss = new String[v2.size()]; //折行后的聊天内容文本（ss[i]）
        int typeIndex;
        for (typeIndex = 0; typeIndex < v2.size(); ++typeIndex) {
            ss[typeIndex] = (String) v2.elementAt(typeIndex);
        }
        v.addElement(ss);
        v.addElement(v3);
        // The same Vector goes into both lists at index 0, so both lists are newest first and
        // share their entries.
        this.localEntries.insertElementAt(v, 0);
        this.channelEntries[type].insertElementAt(v, 0);

        int localIndex;
        Vector vector;
        // 更新聊天信息
        if (this.channelEntries[type].size() > 15) {
            // In this channel's view, flagThree at 15 points at the entry being dropped, so
            // attachmentAmount is reset.
            if (this.channelType == (int) type && this.flagThree == 15) {
                this.attachmentAmount = 0;
            }
            this.channelEntries[type].removeElementAt(15);
            for (localIndex = this.localEntries.size() - 1; localIndex >= 0; --localIndex) {
                vector = (Vector) this.localEntries.elementAt(localIndex);
                if (((Byte) vector.elementAt(0)).byteValue() == type) {
                    if (this.channelType == -1 && localIndex == this.flagThree) {
                        this.attachmentAmount = 0;
                    }
                    this.localEntries.removeElementAt(localIndex);
                    // A removal at or before flagThree cancels the shift caused by the insertion
                    // at 0. flagThree already points at the same entry and must not be incremented
                    // below.
                    if (this.channelType == -1 && localIndex <= this.flagThree) {
                        flag = false;
                    }
                    break;
                }
            }
        }
        GameCanvas.getInstance().addChatLines(ss, this.getColorForState(type), v3);
        // Runs only while the chat list is open (canvasState 14, menuState 6) and scrolled away
        // from the newest entry. flagThree moves by one so the same entry stays in view after the
        // insertion at 0. In a single-channel view it stops at 15, the channel cap.
        if (GameCanvas.canvasState == 14 && this.menuState == 6 && this.flagThree > 0) {
            if (this.channelType == (int) type && this.flagThree < 15 ||
                    this.channelType == -1 && this.flagThree < localEntries.size() && flag) {
                ++this.flagThree;
                if (!this.hasScrollbar) {
                    this.refreshScrollbar();
                }
            }

            if (this.channelType == (int) type || this.channelType == -1) {
                localIndex = this.itemScroll;

                // First clamp: itemScroll plus the lines from entry flagThree onward must reach
                // attackBonusBase - 1. Example: with attackBonusBase 8, itemScroll 0 and entries
                // of 2 and 3 lines, the sum is 5, so itemScroll grows by 2.
                for (typeIndex = this.flagThree; typeIndex < this.getEntryCount(); ++typeIndex) {
                    localIndex += this.getLineCount(typeIndex);
                    if (localIndex >= this.attackBonusBase - 1) {
                        break;
                    }
                }

                if (localIndex < this.attackBonusBase - 1) {
                    this.itemScroll += this.attackBonusBase - 1 - localIndex;
                }

                localIndex = this.itemScroll;

                // Second clamp: itemScroll minus the lines of the entries before flagThree must be
                // -1 or lower. Example: itemScroll 2 with one earlier 1-line entry leaves 1, so
                // itemScroll drops by 2 to 0.
                for (typeIndex = this.flagThree - 1; typeIndex >= 0; --typeIndex) {
                    localIndex -= this.getLineCount(typeIndex);
                    if (localIndex <= -1) {
                        break;
                    }
                }

                if (localIndex > -1) {
                    this.itemScroll -= localIndex + 1;
                }
            }
        }
    }

    /**
     * 解析聊天内容中的链接标记，记录到v4并删除标记头
     */
    private boolean parseTag(int index, StringBuffer text, Vector v4) {
        // Tag layout: '%'; a char whose raw value is 0 or 1; a char whose value L is the id's
        // digit count; L decimal digits; then a char whose value L2 is the length of the label
        // from '[' to ']' inclusive. Any mismatch returns false and leaves the text unchanged, so
        // the caller measures '%' as an ordinary character.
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
                            Vector v5 = new Vector();
                            v5.addElement(new Byte((byte) type));
                            v5.addElement(new Long(id));
                            // Both offsets refer to the text after the deletion below, and the end
                            // is exclusive.
                            v5.addElement(new Short((short) index));
                            v5.addElement(new Short((short) (index + length2)));
                            v4.addElement(v5);
                            // Removes the 4 + L header chars so the label starts at index.
                            // Example: with L = 3 and L2 = 5 for "[abc]", the label moves from
                            // index + 7 to index, and the recorded span is index to index + 5.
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

    /**
     * True for '#' followed by an ASCII digit; the two characters are treated as one colour code.
     */
    private static boolean isColorCode(int index, String text) {
        return text.charAt(index) == 35 && index + 1 < text.length()
                && text.charAt(index + 1) >= 48 && text.charAt(index + 1) < 58;
    }

    /**
     * Channels 0 to 6 each map to one label character. Channel 5 picks one of two by the player's
     * getExtraTag(), and any other channel gets a fallback.
     */
    private char getRaceChar(int channel) {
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
                return GameCanvas.player.getExtraTag() == 0 ? '\u4eba' : '\u9b54';
            case 6:
                return '\u7cfb';
            default:
                return '\u65e0';
        }
    }

    public void handleServerEvent(int packetId, Packet payload) {
        try {
            switch (packetId) {
                case 0x101: { //257
                    // The count is a signed byte. Zero or negative leaves the arrays as they were
                    // and sets amount to 0.
                    setItemCount(payload.readByte());
                    if (this.itemCount > 0) {
                        this.costList = new long[this.itemCount];
                        this.detailText = new String[3][this.itemCount];
                        this.indexGrid = new int[4][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            this.costList[i] = payload.readLong();
                            this.detailText[0][i] = payload.readUTF2();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = payload.readByte();
                            this.detailText[1][i] = payload.readUTF2();
                            this.indexGrid[2][i] = payload.readByte();
                            this.detailText[2][i] = payload.readUTF2();
                            this.indexGrid[3][i] = payload.readByte();
                            // These three strings are read only to keep the stream aligned with
                            // the next entry.
                            payload.readUTF2();
                            payload.readUTF2();
                            payload.readUTF2();
                        }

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

                        // Walks back from where leftCursor stopped, over trailing 0-flagged slots.
                        // With flags 0,1,0,1 this ends at slot 1, so amount is 2.
                        rightCursor = Math.min(leftCursor, this.itemCount - 1);

                        while (rightCursor >= 0 && this.indexGrid[3][this.indexGrid[0][rightCursor]] == 0)
                            rightCursor--;

                        this.amount = rightCursor + 1;  //标记为1的条目数量
                    } else {
                        this.amount = 0;
                    }

                    // From canvasState 0 or 33 the state becomes 14 before actionMode picks the
                    // screen. An actionMode other than 0, 1 or 3 opens nothing.
                    if (GameCanvas.canvasState == 0 || GameCanvas.canvasState == 33) {
                        GameCanvas.canvasState = 14;
                        switch (GameState.actionMode) {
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
                        switch (this.menuState) {
                            case 6: {
                                // The list shows only the flagged entries moved to the front, and
                                // pages are counted at 5 per page, not the visibleRows - 2 set by
                                // setItemCount.
                                this.itemCount = this.amount;
                                this.maxItemCount = this.ceilDiv(this.itemCount, 5);
                                this.openScreen(5);
                                break;
                            }
                            case 8: {
                                switch (this.cursorPosition) {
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
                                this.openScreen(42);
                            }
                        }
                    }
                    break;
                }

                case 0x102: { //258
                    this.errorFlag = payload.readByte();
                    if (this.errorFlag == 0) {
                        this.readGuildInfo(payload);
                    } else {
                        this.showNotice("\u67e5\u770b\u5931\u8d25");
                    }
                    break;
                }

                case 0x103: { //259  错误显示
                    this.errorFlag = payload.readByte();
                    this.showNotice(payload.readUTF2());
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
                        this.readGuildInfo(payload);
                    } else {
                        this.showNotice("\u60a8\u67e5\u627e\u7684\u73a9\u5bb6\u4e0d\u5b58\u5728");
                    }
                    break;
                }

                case 0x106: { //262
                    // The count arrives as a long and is narrowed to int.
                    this.setItemCount((int) payload.readLong());
                    if (this.itemCount > 0) {
                        this.costList = new long[this.itemCount];
                        this.detailText = new String[2][this.itemCount];
                        this.indexGrid = new int[3][this.itemCount];

                        for (int i = 0; i < this.itemCount; ++i) {
                            this.costList[i] = payload.readLong();
                            this.detailText[0][i] = payload.readUTF2();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = payload.readByte();
                            this.detailText[1][i] = payload.readUTF2();
                            this.indexGrid[2][i] = payload.readByte();
                        }

                        // Bubble sort of indexGrid[0] by indexGrid[1], highest first. The strict
                        // comparison keeps equal values in arrival order.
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

                    // Opened even when the list is empty.
                    this.openScreen(7);
                }
            }
            // Every packet handled here, known id or not, lowers actionCode by one. An exception
            // skips this, because the catch comes after it.
            --GameCanvas.getInstance().actionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resets to page 1 and recomputes maxItemCount from val with visibleRows - 2 rows per page.
     */
    private void setItemCount(int val) {
        this.itemCount = val;
        this.currentPage = 1;
        this.maxItemCount = this.ceilDiv(val, this.visibleRows - 2);
    }

    private void readGuildInfo(Packet dis) {
        // Fields must be read in packet order. The first long and the byte after amount are
        // skipped.
        dis.readLong();
        this.payloadCursor = dis.readByte();
        this.expLimit = dis.readLong();
        // The payloadCursor read from the packet is overridden to 4 when expLimit equals the
        // player's getStamp().
        if (this.expLimit == GameCanvas.player.getStamp()) {
            this.payloadCursor = 4;
        }

        this.channelLabels = new String[7];
        this.channelLabels[0] = dis.readUTF2();
        this.channelLabels[1] = dis.readByte() + "\u7ea7";
        this.channelLabels[2] = dis.readUTF2();
        this.amount = dis.readByte();
        this.channelLabels[3] = dis.readUTF2();
        dis.readByte();
        this.channelLabels[4] = dis.readUTF2();
        this.channelLabels[5] = dis.readUTF2();
        this.channelLabels[6] = dis.readUTF2();
        // This increment balances the decrement the calling handler makes after return, so a
        // packet that queues this follow-up request leaves actionCode unchanged.
        this.queueCommand(917761);
        ++GameCanvas.getInstance().actionCode;
    }

    private long getSelfId() {
        return GameCanvas.getInstance().getTimeBase();
    }

    public void handleChatEvent(int packetId, Packet inputStream) {
        try {
            switch (packetId) {
                case 272:
                case 288:
                case 304:
                case 320:
                case 336:
                case 352:
                case 512: {
                    this.errorFlag = inputStream.readByte();
                    this.showNotice(inputStream.readUTF2());
                    break;
                }
                case 368: {
                    inputStream.readLong();

                    this.infoLabels = new String[4];
                    this.infoLabels[0] = inputStream.readUTF2();
                    // Slots are filled in arrival order, not index order.
                    this.infoLabels[3] = inputStream.readUTF2();

                    // Sets cursor to the number of columnWidth-long segments of the text, and
                    // countdown to 1.
                    this.layoutText(this.infoLabels[3], this.columnWidth);

                    this.infoLabels[2] = inputStream.readShort() + "\u4eba";
                    inputStream.readShort();
                    inputStream.readLong();
                    this.infoLabels[1] = inputStream.readUTF2();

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
                    this.setItemCount(inputStream.readByte());
                    // Two bytes after the count are skipped.
                    inputStream.readByte();
                    inputStream.readByte();

                    if (this.itemCount > 0) {
                        this.costList = new long[this.itemCount];
                        this.detailText = new String[1][this.itemCount];
                        this.indexGrid = new int[1][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            this.costList[i] = inputStream.readLong();
                            this.detailText[0][i] = inputStream.readUTF2();
                            this.indexGrid[0][i] = inputStream.readShort();
                            inputStream.readShort();
                            inputStream.readLong();
                        }
                    }
                    this.openScreen(33);
                    break;
                }
                case 400: {
                    this.setItemCount(inputStream.readByte());
                    inputStream.readByte();
                    inputStream.readByte();

                    if (this.itemCount > 0) {
                        this.costList = new long[this.itemCount];
                        this.detailText = new String[2][this.itemCount];
                        this.indexGrid = new int[4][this.itemCount];

                        for (int i = 0; i < this.itemCount; ++i) {
                            inputStream.readLong();
                            this.costList[i] = inputStream.readLong();
                            this.detailText[0][i] = inputStream.readUTF2();
                            this.indexGrid[0][i] = i;
                            this.indexGrid[1][i] = inputStream.readByte();
                            this.detailText[1][i] = inputStream.readUTF2();
                            this.indexGrid[3][i] = inputStream.readByte();
                            this.indexGrid[2][i] = inputStream.readShort();
                        }

                        // Ascending by indexGrid[1], kept stable by the strict comparison.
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

                        // After the ascending sort, the entries from the first level 6 onward form
                        // one tail, and only that tail is partitioned so 1-flagged entries in row
                        // 3 come first. With no level 6, leftCursor stays at itemCount and the
                        // loop below ends at once.
                        for (int i = 0; i < this.itemCount; ++i) {
                            if (this.indexGrid[1][this.indexGrid[0][i]] == 6) {
                                leftCursor = i - 1;
                                break;
                            }
                        }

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
                    byte actionNum = inputStream.readByte();
                    this.actionOptions = new String[6];
                    // Server slots 1 to 5 fill entries 0 to 4. Other slot values are dropped, and
                    // a repeated slot keeps the later name. A negative count reads nothing.
                    for (int i = 0; i < actionNum; ++i) {
                        inputStream.readLong();
                        inputStream.readLong();
                        String nameTmp = inputStream.readUTF2();
                        byte index = inputStream.readByte();
                        if (index > 0 && index < 6) {
                            this.actionOptions[index - 1] = nameTmp;
                        }
                    }
                    // Unfilled slots among the first five get a fixed placeholder. The sixth is
                    // always empty.
                    for (int i = 0; i < this.actionOptions.length - 1; ++i)
                       if (actionOptions[i] == null)
                           this.actionOptions[i] = "\u7a7a\u7f3a";
                     this.actionOptions[this.actionOptions.length - 1] = "";
                     this.openScreen(26);
                     break;
                }
                case 544: {
                    inputStream.readLong();
                    inputStream.readLong();
                    inputStream.readUTF2();
                    this.guildIndex = inputStream.readByte();
                    // A negative guildIndex means no guild. exp and inputText are then not read,
                    // so inputText keeps its previous value.
                    if (this.guildIndex >= 0) {
                        this.exp = inputStream.readLong();
                        this.inputText = inputStream.readUTF2();
                    }

                    if (GameCanvas.canvasState != 0 && GameCanvas.canvasState != 33) {
                        if (GameCanvas.canvasState == 7) {
                            if (this.guildIndex >= 0) {
                                GameCanvas.getInstance().guildPanel
                                        .setLines(new String[]{"\u516c\u4f1a    " + this.inputText});
                            }
                        } else if (GameCanvas.canvasState == 14 && this.menuState == 20) {
                            if (this.guildIndex >= 0) {
                                this.openScreen(21);
                            } else {
                                this.showNotice("\u60a8\u6ca1\u6709\u52a0\u5165\u516c\u4f1a");
                            }
                        } else {
                            GameCanvas.getInstance().enterState((byte) 14, 30);
                        }
                    } else {
                        if (this.guildIndex >= 0) {
                            GameCanvas.canvasState = 14;
                            this.openScreen(21);
                        } else {
                            GameCanvas.getInstance().showMessage("\u60a8\u6ca1\u6709\u52a0\u5165\u516c\u4f1a");
                        }
                    }
                    break;
                }
                case 560: {
                    this.setItemCount(inputStream.readByte());
                    inputStream.readByte();
                    inputStream.readByte();
                    if (this.itemCount > 0) {
                        this.costList = new long[this.itemCount];
                        this.detailText = new String[1][this.itemCount];
                        this.indexGrid = new int[1][this.itemCount];
                        for (int i = 0; i < this.itemCount; ++i) {
                            inputStream.readLong();
                            this.costList[i] = inputStream.readLong();
                            this.detailText[0][i] = inputStream.readUTF2();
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
                        // opened and actionCode is not lowered.
                        this.amount2 = Long.parseLong(inputStream.readUTF2());
                        this.openScreen(31);
                        this.detailText = new String[1][2];
                        this.clearStrings(this.detailText[0]);
                        this.cursor = 0;
                    } else {
                        this.showNotice(inputStream.readUTF2());
                    }
            }
            --GameCanvas.getInstance().actionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void layoutText(String text, int segmentLength) {
        this.cursor = this.ceilDiv(text.length(), segmentLength);
        this.countdown = 1;
    }

    public void showNotice(String str) {
        // Wrapped to the width of ten CJK characters.
        GameCanvas.getInstance().chatPanel2.setLines(TextUtil.wrapText(str, Game.cjkCharWidth * 10, Game.smallFont));
        GameCanvas.getInstance().dialogTitle = "\u7cfb\u7edf\u63d0\u793a";
        this.exitRequested = true;
    }

    public void sendChat(String text) {
        if (this.isBlank(text)) {
            this.updateSelection();
            this.showNotice("\u804a\u5929\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            // When the current target's kind code is 2, the target's stamp is appended to the
            // command after a space.
            if (text.trim().equals("#cmd killmob") && GameCanvas.currentTarget != null
                    && GameCanvas.currentTarget.getKindCode() == 2) {
                String trimmed = text.trim();
                text = trimmed + " " + GameCanvas.currentTarget.getStamp();
            }

            this.inputText = text;
            // inputText2 keeps the text as it was before expandEmoticons, which runs only when
            // applicantList has entries.
            this.inputText2 = text;
            if (this.applicantList.size() > 0) {
                this.expandEmoticons();
            }

            this.sendPacket(1638672);
        }

    }

    public void sendPacket(int packetId) {
        int scrollLeftK = 0;
        this.command = new Packet();
        this.command.writeInt(packetId);
        switch (packetId) {
            case 1638672: {   //发送聊天信息
                // The channel defaults to 4. The cursorPosition cases below may change it and the
                // target.
                scrollLeftK = 4;
                switch (this.cursorPosition) {
                    case 5: {
                        this.guildId = this.costList[this.indexGrid[0][this.selectedIndex]];
                        this.currentText = this.detailText[0][this.indexGrid[0][this.selectedIndex]];
                        this.onTargetSelected();
                        break;
                    }
                    case 6: {
                        if (this.channelType == -1) {
                            if (this.selectAll) {
                                scrollLeftK = this.lastMode;
                            } else {
                                // In the all-channel view the channel comes from scrollOffset,
                                // with 4 sent as 5. selectAll reuses the channel of the last
                                // message sent.
                                scrollLeftK = this.scrollOffset == 4 ? 5 : this.scrollOffset;
                            }
                        } else {
                            scrollLeftK = this.channelType;
                        }
                        if (this.hasScrollbar) {
                            // When the selected option matches the fixed reply label, the message
                            // is redirected to channel 4 toward lastTime and guildName, and
                            // flagThree goes back to the newest entry.
                            if (this.actionOptions[this.scrollOffset].equals("\u56de\u590d\u4fe1\u606f")) {
                                this.guildId = this.lastTime;
                                this.currentText = this.guildName;
                                scrollLeftK = this.channelType = 4;
                                this.flagThree = 0;
                            }
                            this.exitGuild();
                        } else {
                            actionCode = 5;
                        }
                        setMenuState(6);
                        break;
                    }
                    case 7:
                    case 9: {
                        this.currentText = this.detailText[0][this.indexGrid[0][this.itemIndex]];
                        this.guildId = this.costList[this.indexGrid[0][this.itemIndex]];
                        scrollLeftK = this.channelType = 4;
                        this.openScreen(6);
                        break;
                    }
                    case 73: {
                        this.guildId = this.expLimit;
                        this.currentText = this.guildName;
                        scrollLeftK = this.channelType = 4;
                        this.openScreen(6);
                    }
                }
                this.byteChunks = new byte[1][];
                this.byteChunks[0] = Packet.encodeUTF(this.inputText);
                // The length field counts what follows it: 1 channel byte, 8 target bytes, then
                // the encoded text. Example: 6 encoded bytes give 15.
                this.command.writeShort(this.byteChunks[0].length + 9);
                this.command.writeByte(scrollLeftK);
                // Only channel 4 carries a target id. Other channels send 0.
                this.command.writeLong(scrollLeftK == 4 ? this.guildId : 0L);
                this.writePayload();
                this.chatText = this.inputText;
                // Remembered so a later selectAll send reuses this channel.
                this.lastMode = scrollLeftK;
                break;
            }
            case 1507664:
            case 1507712: {
                this.command.writeShort(8);
                this.command.writeLong(this.costList[this.selectedIndex]);
                break;
            }
            case 1507648: {
                this.command.writeShort(0);
                break;
            }
            case 1507600: {
                this.command.writeShort(8);
                this.command.writeLong(this.expLimit);
                break;
            }
            case 1507616: {
                this.command.writeShort(9);
                // Length 9: one byte (0 when selectAll) followed by the 8-byte guildTime.
                this.command.writeByte(this.selectAll ? 0 : 1);
                this.command.writeLong(this.guildTime);
            }
        }
        // Every id is queued, including ids without a case, which carry only the packet id.
        NetClient.instance.sendQueue.addElement(this.command.toByteArray());   //发送数据
    }



}
