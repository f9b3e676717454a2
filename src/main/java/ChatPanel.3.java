import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class ChatPanel {

    public void setSuppressBackground(boolean f) {
        this.deleteAll = f;
        sendPacket(1507616);
    }

    public byte[] flags;

    public ByteStream command;

    public byte[][] byteChunks;

    public Graphics graphics;

    public final int topMargin;

    public final int bottomMargin;

    public final int infoWidth;

    public final int pageWidth;

    public final int screenWidth;

    public final int screenHeight;

    public final int boxHeight;

    public boolean deleteAll;

    public boolean hasScrollbar;

    public boolean isLeader;

    public boolean exitRequested;

    public final int chatLineHeight;

    public final int itemWidth;

    public final int attachmentRowHeight;

    public final int attackBonusBase;

    public final int actionMove;

    public final int actionEquip;

    public final int actionBack;

    public final int pageIndex;

    public final int visibleRows;

    public final int gapHeight;

    public final int actionSwap;

    public final int actionCraft;

    public final int panelX;

    public final int panelY;

    public final int frameWidth;

    public final int frameHeight;

    public final int boxWidth;

    public final int actionOffset;

    public final int barWidth;

    public final int barHeight;

    public final int footerY;

    public int actionCode;

    public int currentBodyIndex;

    public int selectedIndex;

    public int scrollOffset;

    public int currentPage;

    public int itemIndex;

    public int cursor;

    public int equipmentType;

    public int cursorPosition;

    public int menuState;

    public int amount;

    public int payloadCursor;

    public int buyCount;

    public int mailStatus;

    public int attachmentAmount;

    public int colorCode;

    public long amount2;

    public long goldSnapshot;

    public long checkIconCode;

    public long exp;

    public long expLimit;

    public long[] costList;

    public String chatText;

    public String inputText;

    public String[] bodyTexts;

    public int[][] indexGrid;

    public String[] actionOptions;

    public String[][] detailText;

    public Vector entries;

    public ChatInputForm detailPanel;

    // Builds a packet (command code, payload length, payload) and queues it for sending.
    public void queueCommand(int code) {
        // Each call starts a fresh buffer and byteChunks is also replaced, so nothing from the
        // previous command leaks into this one.
        command = new ByteStream();
        // Every packet is laid out as command code (int), then an unsigned short giving how many
        // bytes follow it, then those bytes.
        command.writeInt(code);
        switch (code) {
            case 131648:
                // The length word must equal the bytes written below it, here one long (8) plus
                // one menu byte (1) = 9.
                command.writeUnsignedShort(9);
                command.writeLong(costList[indexGrid[0][itemIndex]]);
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
                // Colour codes go on the wire one-based, so colorCode 0 is sent as 1.
                command.writeUnsignedByte(colorCode + 1);
                break;
            case 657670:
                int selectedCount = countSelected(flags);
                // Six header bytes (two single bytes plus the int count) and one long of 8 bytes
                // per selected slot, e.g. 3 selected gives 6 + 24 = 30.
                command.writeUnsignedShort(6 + 4 * 2 * selectedCount);
                command.writeUnsignedByte(colorCode + 1);
                command.writeUnsignedByte(GameScreen.subState == 0 ? 1 : 0);
                command.writeInt(selectedCount);
                // Only slots whose flag equals 1 are written, so the declared length holds only
                // when selectedCount equals that number of slots. subState 0 takes ids from goods,
                // any other value from itemData.
                for (int index = 0; index < flags.length; index++) {
                    if (flags[index] == 1) {
                        command.writeLong(GameScreen.subState == 0 ? GameScreen.goods[index][0]
                                : GameScreen.itemData[index][0]);
                    }
                }
                break;
            case 657681:
                command.writeUnsignedShort(8);
                // Menu state 63 (upgrade screen) sends the first cost entry instead of the gold
                // snapshot.
                command.writeLong(menuState == 63 ? costList[0] : goldSnapshot);
                break;
            case 657682:
            case 852240:
            case 852288:
            case 852320:
            case 852752:
            case 852768:
            case 853552:
                command.writeUnsignedShort(8);
                command.writeLong(goldSnapshot);
                break;
            case 657683:
                command.writeUnsignedShort(9);
                command.writeUnsignedByte(colorCode + 1);
                command.writeLong(goldSnapshot);
                break;
            case 657684:
                command.writeUnsignedShort(12);
                command.writeLong(goldSnapshot);
                // Length 12 is one long (8) plus one int (4).
                command.writeInt(amount);
                break;
            case 657685:
            case 917761:
                command.writeUnsignedShort(8);
                command.writeLong(expLimit);
                break;
            case 721184:
                command.writeUnsignedShort(1);
                command.writeUnsignedByte(amount);
                break;
            case 852256:
                command.writeUnsignedShort(16);
                command.writeLong(goldSnapshot);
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
                // These commands carry no body, only code and a zero length.
                command.writeUnsignedShort(0);
                break;
            case 852512:
            case 852528:
            case 1573152:
                command.writeUnsignedShort(8);
                command.writeLong(costList[itemIndex]);
                break;
            case 853264:
                // Length 16 is two longs.
                command.writeUnsignedShort(16);
                command.writeLong(expLimit);
                command.writeLong(exp);
                break;
            case 983298:
            case 983300:
            case 983301:
                queueStringPayload(detailText[2][itemIndex]);
                break;
            case 983299:
                // The fixed 18 bytes are expLimit (8), status byte (1), attachment byte (1) and
                // the trailing signed long (8). For example, encoded texts of 10 and 20 bytes with
                // an attachment give 18 + 30 + 9 = 57.
                int length = 18;
                byteChunks = new byte[2][];
                byteChunks[0] = ByteStream.encodeUTF(bodyTexts[1]);
                byteChunks[1] = ByteStream.encodeUTF(bodyTexts[2]);
                length += payloadLength();
                if (attachmentAmount > 0) {
                    // An attachment adds its long (8) and its colour byte (1).
                    length += 9;
                }
                command.writeUnsignedShort(length);
                command.writeLong(expLimit);
                // A positive amount2 uses mailStatus. Otherwise status is 2 with an attachment and
                // 1 without.
                int status = amount2 > 0L ? mailStatus : attachmentAmount > 0 ? 2 : 1;
                command.writeUnsignedByte(status);
                writePayload();
                command.writeUnsignedByte(attachmentAmount);
                if (attachmentAmount > 0) {
                    command.writeLong(goldSnapshot);
                    command.writeUnsignedByte(colorCode + 1);
                }
                // The amount is sent as positive only when status is 2 and negated otherwise, so
                // the sign carries meaning on the wire.
                command.writeLong(status == 2 ? amount2 : -amount2);
                break;
            case 1048833:
                command.writeUnsignedShort(1);
                // With canvasState 0 the action mode is sent and the menu-state mapping below is
                // skipped.
                if (GameScreen.canvasState == 0) {
                    command.writeLong(GameState.actionMode);
                    break;
                }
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
                        switch (cursorPosition) {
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
                // The length is fixed at 8 whatever menuState selects below.
                command.writeUnsignedShort(8);
                switch (menuState) {
                    case 9:
                    case 10:
                    case 11:
                    case 23:
                        command.writeLong(costList[indexGrid[0][itemIndex]]);
                        break;
                    case 73:
                        command.writeLong(expLimit);
                        break;
                    case 7:
                        command.writeLong(costList[indexGrid[0][itemIndex]]);
                        break;
                    case 25:
                        command.writeLong(costList[itemIndex]);
                    default:
                        break;
                }
                break;
            case 1048835:
                command.writeUnsignedShort(9);
                command.writeLong(expLimit);
                command.writeUnsignedByte(buyCount);
                break;
            case 1048836:
                command.writeUnsignedShort(9);
                command.writeLong(costList[indexGrid[0][itemIndex]]);
                command.writeUnsignedByte(buyCount);
                break;
            case 1048837:
                queueStringPayload(inputText);
                break;
            case 1048838:
                queueStringPayload(GameScreen.currentCityName);
                break;
            case 1573136:
                // The body is just the two encoded texts back to back, so the length word is their
                // combined size.
                byteChunks = new byte[2][];
                byteChunks[0] = ByteStream.encodeUTF(detailText[0][0]);
                byteChunks[1] = ByteStream.encodeUTF(detailText[0][1]);
                command.writeUnsignedShort(payloadLength());
                writePayload();
                break;
            case 1573216:
                command.writeUnsignedShort(9);
                command.writeLong(costList[indexGrid[0][itemIndex]]);
                // The selection is sent one-based.
                command.writeUnsignedByte(selectedIndex + 1);
                break;
            case 1573232:
            case 1573392:
                command.writeUnsignedShort(8);
                switch (menuState) {
                    case 23:
                    case 21:
                    case 26:
                        command.writeLong(exp);
                        break;
                    case 33:
                        command.writeLong(costList[itemIndex]);
                    default:
                        break;
                }
                break;
            case 1573248:
                command.writeUnsignedShort(2);
                // Length 2 is the constant byte 5 followed by the current page byte.
                command.writeUnsignedByte(5);
                command.writeUnsignedByte(currentPage);
                break;
            case 1573264:
            case 1573424:
                // Length 10 is exp (8) plus the constant 5 and the page byte.
                command.writeUnsignedShort(10);
                command.writeLong(exp);
                command.writeUnsignedByte(5);
                command.writeUnsignedByte(currentPage);
                break;
            case 1573376:
                command.writeUnsignedShort(16);
                command.writeLong(exp);
                command.writeLong(costList[selectedIndex]);
            default:
                break;
        }
        // The finished bytes are queued for the connection and a countdown is started right after.
        ServerConnection.instance.sendQueue.addElement(command.toByteArray());
        GameScreen.getInstance().startCountdown(true, 1);
    }

    public void queueStringPayload(String s) {
        // This overwrites byteChunks, so any chunks set up earlier in the same command are
        // dropped.
        byteChunks = new byte[1][];
        byteChunks[0] = ByteStream.encodeUTF(s);
        // The length word equals the encoded string's byte count. The command code must already be
        // written before this is called.
        command.writeUnsignedShort(byteChunks[0].length);
        writePayload();
    }

    public void writePayload() {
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
        // Any exception during drawing is printed and swallowed, so one bad frame never stops the
        // paint loop.
        try {
            graphics = g;
            switch (menuState) {
                case 1:
                    drawChannelSwitches();
                    break;
                case 2:
                case 21:
                case 43:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawTextBlock();
                    break;
                case 20:
                case 73:
                case 38:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawTextBlock();
                    break;
                case 3:
                    drawItemSlots();
                    break;
                case 4:
                    GameScreen.getInstance().drawSkills(g);
                    GameUiPainter.drawSoftKeys(g, hasFunds() ? getButtonLabel(actionCode) : null, getButtonLabel(currentBodyIndex));
                    break;
                case 5:
                case 42:
                    drawFriendList();
                    break;
                case 6:
                    drawChatPanel();
                    break;
                case 7:
                    drawLocalPlayerList();
                    break;
                case 8:
                    drawGuildInfo();
                    break;
                case 9:
                case 10:
                case 11:
                    drawListByMode();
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
                    drawSystemNotice(actionOptions);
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
                    GameUiPainter.drawBottomPanelAlt(graphics, actionOptions, selectedIndex);
                    break;
                case 31:
                    drawCreateGuild();
                    break;
                case 33:
                    drawPublicList();
                    break;
                case 39:
                    drawMailList();
                    break;
                case 40:
                    drawComposeHeader();
                    break;
                case 44:
                    drawNewMail();
                    break;
                case 45:
                    drawAttachmentBar();
                    break;
                case 50:
                    GameScreen.getInstance().drawWorldLayers(g);
                    if (actionOptions.length == 3) {
                        drawTextBlock();
                        break;
                    }
                    drawSystemNotice(actionOptions);
                    break;
                case 51:
                    drawTeamMembers();
                    break;
                case 53:
                    GameScreen.getInstance().drawSkills(g);
                    GameUiPainter.drawSoftKeys(g, hasFunds() ? getButtonLabel(actionCode) : null, getButtonLabel(currentBodyIndex));
                    break;
                case 61:
                    drawRecipeList();
                    break;
                case 62:
                    drawMaterialsPanel();
                    break;
                case 63:
                    drawUpgradeScreen();
                    break;
                case 64:
                    GameScreen.getInstance().drawWorldLayers(g);
                    drawInbox();
                    break;
                case 66:
                    GameScreen.getInstance().drawSkills(g);
                    drawScrollbar();
                    GameUiPainter.drawSoftKeys(g, hasScrollbar || hasFunds() ? getButtonLabel(actionCode) : null, getButtonLabel(currentBodyIndex));
                    break;
                case 67:
                    GameScreen.getInstance().drawSkills(g);
                    GameUiPainter.drawSoftKeys(g, GameScreen.getInstance().getBagValue(4, 2) > 0L ? getButtonLabel(actionCode) : null, getButtonLabel(currentBodyIndex));
                    break;
                case 70:
                    drawWarehouseScreen();
                    break;
                case 71:
                    if (GameScreen.equipViewMode == 1) {
                        GameUiPainter.drawEquipView(g);
                    } else {
                        GameUiPainter.drawEquipInfo(g);
                    }
                    break;
                case 72:
                    GameUiPainter.drawTeamPage(g);
                    break;
            }

            // The exit dialog is drawn over whichever panel was painted, and before the soft keys.
            if (exitRequested) {
                GameScreen.getInstance().paintDialog(g);
            }
            // These states skip the common soft-key bar. States 4, 53, 66, 67 and 70 draw their
            // own above with a conditional left label.
            if (menuState != 70 && menuState != 67 && menuState != 53 && menuState != 66 && menuState != 45
                    && menuState != 4) {
                GameUiPainter.drawSoftKeys(g, getButtonLabel(actionCode), getButtonLabel(currentBodyIndex));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public boolean isModalActive() {
        // Scrolling states 45, 66 and 70 count as modal only while hasScrollbar is set.
        return (GameScreen.canvasState == 14 && exitRequested)
                || (hasScrollbar && (menuState == 70 || menuState == 66 || menuState == 45));
    }

    private void drawTextBlock() {
        GameUiPainter.drawGridMenuDefault(graphics, actionOptions, 3, 4, selectedIndex);
    }

    private void drawItemSlots() {
        drawTitleBar(screenWidth, 0, "\u6dfb\u52a0\u8868\u60c5\u4fe1\u606f");
        // The panel starts one pixel above topMargin, hence the extra 2 pixels of height.
        int panelHeight = ((screenHeight - topMargin) - bottomMargin) + 2;
        GameUiPainter.drawPanel(graphics, 0, topMargin - 1, screenWidth, panelHeight);
        int columnWidth = screenWidth >> 2;
        int x = columnWidth;
        // Four rows of icon plus label (13 + font height each) share the panel, and the leftover
        // is split into 5 gaps. For example, panel 200 and font 12 give (196 - 100) / 5 = 19.
        int gap = ((panelHeight - 4) - (13 + Game.fontHeight) * 4) / 5;
        int y = topMargin + 1 + gap;
        int rowHeight = gap + (13 + Game.fontHeight);
        // Blinking selection frame around the chosen slot
        if (GameScreen.frameTick % 3 == 0) {
            graphics.setColor(GameScreen.textColor);
            // The 13x13 frame is centred on the slot anchor, which sits at column (selectedIndex %
            // 3) and row (selectedIndex / 3). It is drawn on one frame in three, which makes it
            // blink.
            graphics.drawRect((x + (selectedIndex % 3) * columnWidth) - 7, (y + (selectedIndex / 3) * rowHeight) - 1, 13, 13);
        }
        graphics.setColor(GameScreen.highlightColor);
        for (int i = 0; i < 10; i++) {
            // The icons sit side by side every 13 pixels in the strip, each 12x12, drawn with
            // anchor 17 (HCENTER | TOP).
            graphics.drawRegion(GameState.iconImage3, i * 13, 0, 12, 12, 0, x, y, 17);
            graphics.drawString("#" + i, x, y + 13, 17);
            // Three slots per row, starting at a quarter of the screen width, so the 10 slots fill
            // rows of 3, 3, 3 and 1.
            if (i % 3 == 2) {
                x = columnWidth;
                y += rowHeight;
            } else {
                x += columnWidth;
            }
        }
    }

    private Object getRowCell(int row, int index) {
        Vector v = (Vector) entries.elementAt(row);
        return v.elementAt(index);
    }

    // Scrolls the queued messages upward inside a 50 pixel strip above the given baseline.
    public void updateFloatingMessages(int bottom) {
        new Vector();
        // Everything below is clipped to the 50-pixel strip, and the full-screen clip is restored
        // at the end.
        graphics.setClip(0, bottom - 50, screenWidth, 50);
        graphics.setColor(0xAAFF00);
        for (int index = 0; index < entries.size(); index++) {
            // Each entry is a Vector holding an Integer offset (pixels risen so far) and a
            // String[] of lines.
            int offset = ((Integer) getRowCell(index, 0)).intValue();
            offset++;
            String lines[] = (String[]) getRowCell(index, 1);
            // An entry is dropped once it has risen past the strip plus its own height. For
            // example, 2 lines at font 12 go at offset 74.
            if (offset >= 50 + Game.fontHeight * lines.length) {
                entries.removeElementAt(index);
                // Stepping back keeps the loop from skipping the element that slid into this
                // index.
                index--;
                continue;
            }
            int lineY = bottom - offset;
            for (int line = 0; line < lines.length; line++) {
                // Only lines that overlap the strip are drawn.
                if (lineY < bottom && lineY + Game.fontHeight > bottom - 50) {
                    graphics.drawString(lines[line], 0, lineY, 0);
                }
                lineY += Game.fontHeight;
            }

            // The advanced offset is stored back so the next call continues from it.
            Vector row = (Vector) entries.elementAt(index);
            row.setElementAt(new Integer(offset), 0);
            entries.setElementAt(row, index);
            // Later entries stay still until this one has fully cleared the baseline, so messages
            // rise one after another. With 2 lines at font 12, the next one starts moving after
            // offset 25.
            if (offset - Game.fontHeight * lines.length < 1) {
                break;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawWarehouseScreen() {
        deleteAll = false;
        // Shared grid settings are set on every draw for the 10-by-2 view.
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
        // The grid gets two fifths of the space between the margins, and each row gets half of
        // that.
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
        // Once the cursor passes row 1, the view scrolls so the cursor sits in the second visible
        // row. For example, selectedIndex 37 gives firstRow 2 and cursorSlot 17.
        if (cursorRow > 1) {
            firstRow = cursorRow - 1;
            cursorSlot = GameScreen.selectedIndex - columns * firstRow;
        } else {
            cursorSlot = GameScreen.selectedIndex;
            firstRow = 0;
        }
        // The first visible row is kept here and read back by getPageIndex.
        equipmentType = firstRow;
        // Leftover width is split into 11 gaps around 10 cells, with half the remainder as margin.
        // For example, width 240 gives (240 - 160) / 11 = 7 and margin 3 / 2 = 1.
        int spacingX = (gridWidth - cellWidth * columns) / (columns + 1);
        int marginX = (gridWidth - cellWidth * columns) % (columns + 1) / 2;
        // Leave room for the scrollbar when there are more rows than fit
        if (totalRows > 2) {
            // With a scrollbar, 20 pixels are held back, so width 240 gives spacing 5 and margin
            // 2.
            spacingX = (gridWidth - 20 - cellWidth * columns) / (columns + 1);
            marginX = (gridWidth - 20 - cellWidth * columns) % (columns + 1) / 2;
        }
        int spacingY = (gridHeight - cellHeight * rows) / (rows + 1);
        int marginY = (gridHeight - cellHeight * rows) % (rows + 1) / 2;
        long cells[][] = new long[2 * columns][];
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < columns; column++) {
                // Cells past the end of goods are left null so the grid draws them empty.
                if ((row + firstRow) * columns + column >= GameScreen.goods.length) {
                    cells[row * columns + column] = null;
                } else {
                    cells[row * columns + column] = GameScreen.goods[(row + firstRow) * columns + column];
                }
            }

        }

        // deleteAll is true during the grid call only when subState is 0, and it is reset to false
        // right after.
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
            // The thumb's position follows firstRow / totalRows, and its height is 1/totalRows of
            // the track with at least 2 pixels.
            int thumbY = trackY + (trackHeight * firstRow) / totalRows;
            int thumbWidth = 3;
            int thumbHeight = trackHeight / totalRows;
            if (thumbHeight < 2) {
                thumbHeight = 2;
            }
            if (thumbY <= trackY) {
                thumbY = trackY + 1;
            }
            // The thumb is clamped so it stays one pixel inside both ends of the track.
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
        // a fixed text. Any other value leaves the previous emptyText.
        if (GameScreen.subState == 0) {
            if (GameScreen.goods[GameScreen.selectedIndex][2] > 0L) {
                GameScreen.emptyText = GameScreen.goodsNames[GameScreen.selectedIndex];
                quantity = GameScreen.goods[GameScreen.selectedIndex][2];
                displayValue = GameScreen.goods[GameScreen.selectedIndex][3];
            } else {
                GameScreen.emptyText = "\u76ee\u6807\u683c\u6ca1\u6709\u7269\u54c1";
            }
        } else if (GameScreen.subState > 1 && GameScreen.subState < 5) {
            if (GameScreen.itemData[GameScreen.itemIndex][2] > 0L) {
                GameScreen.emptyText = GameScreen.itemNames2[GameScreen.itemIndex];
                quantity = GameScreen.itemData[GameScreen.itemIndex][2];
                displayValue = GameScreen.itemData[GameScreen.itemIndex][3];
            } else {
                GameScreen.emptyText = "\u76ee\u6807\u683c\u6ca1\u6709\u7269\u54c1";
            }
        } else if (GameScreen.subState == 1) {
            GameScreen.emptyText = "\u6ca1\u6709\u9009\u5b9a\u7269\u54c1";
        }
        GameUiPainter.drawWrappedText(graphics, GameScreen.emptyText, descX + 5, descY + 5, descWidth - 10, descHeight,
                GameScreen.textColor);
        // The value is drawn only for a slot that holds a positive quantity.
        if (quantity > 0L) {
            GameUiPainter.drawScore(graphics, (descX + descWidth) - 3, (descY + descHeight) - Game.fontHeight, displayValue);
        }
        if (GameScreen.subState > 1) {
            deleteAll = true;
        }
        GameScreen.getInstance().drawStatusBar(graphics, topMargin + ((height - top - bottomMargin) * 2) / 5 - 2);
        drawScrollbar();
        GameUiPainter.drawSoftKeys(graphics, hasScrollbar || (GameScreen.subState != 1 && hasMoreThan(0))
                ? getButtonLabel(actionCode) : null, getButtonLabel(currentBodyIndex));
    }

    public int getPageIndex() {
        return equipmentType;
    }

    // Number of filled cells in the given row; the last row may be partly filled.
    private int countItemsOnPage(int row, int totalRows, int columns) {
        // With gridSize 25 and 10 columns, totalRows is 2, so row 2 holds 5, row 3 holds 0, and
        // rows 0 and 1 hold 10.
        if (row > totalRows) {
            return 0;
        }
        return row != totalRows || GameScreen.gridSize % columns <= 0 ? columns : GameScreen.gridSize % columns;
    }

    private void drawTitledPanel(String s) {
        drawTitleBar(screenWidth, 0, s);
        GameUiPainter.drawLabelBox(graphics, 0, topMargin - 1, screenWidth, ((screenHeight - topMargin) - bottomMargin) + 2, null, false);
    }

    private void drawUpgradeScreen() {
        drawTitledPanel("\u88c5\u5907\u5347\u7ea7");
        // The spare height after five text lines and 24 pixels of icons is split into 8 equal
        // gaps.
        int height = (((screenHeight - topMargin) - bottomMargin) - 2 - Game.fontHeight * 5 - 24) / 8;
        // Content is centred on a column infoWidth wide, with icons at x + 6 and text at x + 13.
        int x = (screenWidth - infoWidth) >> 1;
        int y = topMargin + 1 + height;
        int half = Game.fontHeight >> 1;
        setColorByLevel(indexGrid[0][0]);
        graphics.drawString(detailText[0][0], x + 13, y, 0);
        drawIconButton(x + 6, y + half, costList[0], true, true);
        y += Game.fontHeight + height;
        graphics.drawString("\u6240\u9700\u6750\u6599", x, y, 0);
        y += Game.fontHeight + height;
        drawIconButton(x + 6, y + half, checkIconCode, false, true);
        graphics.drawString(inputText, x + 13, y, 0);
        drawIconButton((screenWidth - x) - 6, y + half, 6011L, false, true);
        // Anchor 24 (RIGHT | TOP) right-aligns the count against the right icon.
        graphics.drawString("1/01", (screenWidth - x) - 12, y, 24);
        y += Game.fontHeight + height;
        drawIconButton(x + 6, y + half, costList[1], false, true);
        graphics.drawString(detailText[0][1], x + 13, y, 0);
        // The icon switches when the first count exceeds the second.
        drawIconButton((screenWidth - x) - 6, y + half, indexGrid[0][1] > indexGrid[0][2] ? 6016L : 6011L, false, true);
        graphics.drawString(formatTwoDigits(indexGrid[0][1]) + "/" + formatTwoDigits(indexGrid[0][2]),
                (screenWidth - x) - 12, y, 24);
        drawMoneyRow(x, y + Game.fontHeight + height, height);
    }
}
