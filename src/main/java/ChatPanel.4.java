import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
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
 */
public class ChatPanel {
    public final int screenWidth;
    public final int screenHeight;
    public final int charsPerLine;
    public final int levelColumnWidth;
    public final int bottomBarHeight;
    public final int titleBarHeight;
    public final int rowHeight;
    public final int lineGap;
    public final int bodyHeight;
    public final int linesPerPage;
    public final int listHeight;
    public final int visibleRows;
    public final int pagedListTop;
    public final int columnGap;
    public final int iconSize;
    public final int forgePanelWidth;
    public final int leftMargin;
    public final int rightMargin;
    public final int topMargin;
    public final int bottomMargin;
    public final int cellWidth;
    public final int cellHeight;
    public final int scrollStep;
    public final int markerSize;
    public final int borderWidth;
    public final int tabWidth;
    public final int tabHeight;
    public final int dialogWidth;
    public Graphics graphics;
    public AppController controller;
    public boolean active;
    public boolean slotFilled;
    public boolean leftKeyEnabled;
    public boolean editing;
    public boolean busy;
    public byte[] rawData;
    public Vector entryList;
    public Vector pendingList;
    public int leftKeyLabel;
    public int rightKeyLabel;
    public int selectedIndex;
    public int scrollOffset;
    public int itemCount;
    public int pageCount;
    public int currentPage;
    public int selectedEntry;
    public int materialCount;
    public int bodyPageCount;
    public int bodyPage;
    public int panelMode;
    public int recipientMode;
    public int tradeState;
    public int attachmentCount;
    public int itemQuality;
    public String itemName;
    public String[] mailTexts;
    public String[] messageLines;
    public String[][] entryTexts;
    public String[][] materialNames;
    public int[][] entryValues;
    public int[][] materialAmounts;
    public long price;
    public long itemId;
    public long[] entryIconIds;
    public long[] slotItemIds;
    public long[] materialItemIds;

    /**
     * 绘制所需金钱与当前持有金钱
     *
     * @param x X 坐标
     * @param y Y 坐标
     * @param gap 行间距
     */
    private void drawCostAndMoney(int x, int y, int gap) {
        // Passing x plus the amount width as the right edge makes the amount start at x.
        drawMoney(price, x + moneyWidth(price), y + 6, 8);
        // The icon depends only on whether price does not exceed heldMoney(); each material row
        // uses the same test.
        drawIcon(screenWidth - x - 6, y + 6, price <= heldMoney() ? 6011L : 6016L, false, true);
        int textY = y + (12 + gap);
        graphics.drawString("\u5f53\u524d\u6301\u6709\u91d1\u94b1", x, textY, 0);
        drawMoney(heldMoney(), x + moneyWidth(heldMoney()), textY + 6 + Game.fontHeight + gap, 8);
        drawFooter();
    }

    /**
     * 绘制装备打造面板（所需材料）
     */
    public void drawMaterialsPanel() {
        drawPanelTitle("\u88c5\u5907\u6253\u9020");
        // Reserves 3 text lines plus one per material, two 12 px amount rows, and 6 +
        // materialCount equal gaps. With height 208, bars of 20, font 14 and 2 materials: (208 -
        // 40 - 2 - 70 - 24) / 8 = 9.
        int gap = (screenHeight - titleBarHeight - bottomBarHeight - 2 - Game.fontHeight * (3 + materialCount) - 24)
                / (6 + materialCount);
        // The shift binds after the subtraction, so this centres the panel.
        int x = screenWidth - forgePanelWidth >> 1;
        int y = gap + titleBarHeight + 1;
        int halfFont = Game.fontHeight >> 1;
        setQualityColor(entryValues[0][selectedEntry]);
        graphics.drawString(entryTexts[0][selectedEntry], x + 13, y, 0);
        drawIcon(x + 6, y + halfFont, itemId, true, true);
        int labelY = y + (Game.fontHeight + gap);
        graphics.drawString("\u6240\u9700\u6750\u6599", x, labelY, 0);
        int rowY = labelY + (Game.fontHeight + gap);
        for (int material = 0; material < materialCount; material++) {
            drawIcon(x + 6, rowY + halfFont, materialItemIds[material], false, true);
            graphics.drawString(materialNames[0][material], x + 13, rowY, 0);
            // The icon compares row 0 with row 1 of materialAmounts for this material; the two
            // counts are drawn padded and joined by "/", right-aligned 12 px in from the icon
            // column.
            drawIcon(screenWidth - x - 6, rowY + halfFont,
                    materialAmounts[0][material] <= materialAmounts[1][material] ? 6011L : 6016L, false, true);
            graphics.drawString(new StringBuffer().append(padTwoDigits(materialAmounts[0][material])).append("/")
                    .append(padTwoDigits(materialAmounts[1][material])).toString(), screenWidth - x - 12, rowY, 24);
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
        // 7 gives "07"; values of 10 or more are left as they are.
        return new StringBuffer().append(n < 10 ? "0" : "").append(n).toString();
    }

    /**
     * 计算金额渲染宽度
     *
     * @param amount 金额
     * @return 像素宽度
     */
    public int moneyWidth(long amount) {
        // Must stay in step with the offsets in drawMoney. The amount splits into a two-digit low
        // tier, a two-digit middle tier and an unbounded high tier; 12345 gives low 45, middle 23,
        // high 1 and a width of 66 + 7 = 73, while 45 alone gives 19 + 7 = 26.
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
        // Draws right to left from x: the low tier always, the middle tier only if middle or high
        // is non-zero, and the high tier only if high is non-zero. A zero amount still shows the
        // low icon and one "0", and a zero middle tier under a non-zero high tier shows "0".
        Image image = digitImage();
        byte low = (byte) (amount % 100L);
        long rest = amount / 100L;
        byte middle = (byte) (rest % 100L);
        long high = rest / 100L;
        drawIcon(x - 6, y, 6008L, false, false);
        // Anchor 6 is LEFT | VCENTER; the source x is digit * 6 in the digit strip and digitRow
        // picks the strip row.
        graphics.drawRegion(image, low % 10 * 6, digitRow, 6, 8, 0, x - 13 - 6, y, 6);
        if (low >= 10) {
            graphics.drawRegion(image, low / 10 * 6, digitRow, 6, 8, 0, x - 14 - 12, y, 6);
        }
        if (middle == 0 && high == 0L) {
            return;
        }
        drawIcon(x - 21 - 12, y, 6007L, false, false);
        graphics.drawRegion(image, middle % 10 * 6, digitRow, 6, 8, 0, x - 28 - 18, y, 6);
        if (middle >= 10) {
            graphics.drawRegion(image, middle / 10 * 6, digitRow, 6, 8, 0, x - 29 - 24, y, 6);
        }
        if (high == 0L) {
            return;
        }
        drawIcon(x - 36 - 24, y, 6006L, false, false);
        // The lowest high-tier digit sits 73 px left of the right edge, which matches the 66 + 7
        // per digit that moneyWidth reserves.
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
        // A do-while, so zero still draws one "0". Each 6 px glyph is placed on a 7 px pitch,
        // moving left.
        do {
            graphics.drawRegion(image, (byte) (n % 10L) * 6, 8, 6, 8, 0, x, y, 6);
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
        return UiPainter.digitsImage;
    }

    /**
     * 绘制孔位面板
     */
    public void drawSlotPanel() {
        int y = 0;
        UiPainter.drawBanner(graphics, 0, y, screenWidth, 26, false);
        drawIcon(screenWidth >> 1, 13, itemId, false, true);
        graphics.drawRect((screenWidth >> 1) - 8, 5, 15, 15);
        // Advancing 25 past a 26 px banner makes the next box overlap its last line.
        y += 25;
        drawBox(0, y, screenWidth, 35 + Game.fontHeight, 0, MainScreen.textColor);
        y += 3;
        setQualityColor(itemQuality);
        graphics.drawString(itemName, screenWidth >> 1, y, 17);
        int slotY = y + (2 + Game.fontHeight);
        // 此面板中 pageCount 为孔位数，currentPage 为已填孔位数
        int slotX = screenWidth - pageCount * 18 - 4 >> 1;
        for (int slot = 0; slot < pageCount; slot++) {
            UiPainter.drawSlotBackground(graphics, 8, slotX + slot * 18 + 1, slotY + 1);
            graphics.setColor(MainScreen.frameColor);
            graphics.drawRect(slotX + slot * 18, slotY, 13, 13);
            // Slots below currentPage are filled; the slot at currentPage shows its item only
            // while slotFilled is set.
            if (slot < currentPage || slot == currentPage && slotFilled) {
                graphics.drawImage(MainScreen.itemImage(slotItemIds[slot]), slotX + slot * 18 + 7, slotY + 7, 3);
            }
        }
        // The selection frame is drawn on one frame in three, so it blinks.
        if (MainScreen.frameCounter % 3 == 0) {
            graphics.setColor(16777215);
            graphics.drawRect(slotX + selectedIndex * 18, slotY, 13, 13);
        }
        slotY += 16;
        if (slotFilled) {
            // Adding the width to screenWidth before halving centres the right-aligned amount.
            drawMoney(price, screenWidth + moneyWidth(price) >> 1, slotY + 5, 0);
        }
        slotY += 13;
        int infoHeight = screenHeight - slotY - bottomBarHeight + 1;
        UiPainter.drawCell(graphics, 0, slotY, screenWidth, infoHeight, null, false);
        int lines = infoHeight / TextLayout.lineHeight;
        // Info text appears only when the cursor is on a filled slot or while a slot is being
        // filled.
        if (slotFilled || selectedIndex < currentPage) {
            MainScreen.infoText.setHeight(infoHeight);
            MainScreen.infoText.setWidth(screenWidth);
            MainScreen.infoText.setVisibleLines(lines);
            MainScreen.infoText.paint(graphics, 0, 0, slotY);
        }
    }

    /**
     * 按品质设置文字颜色
     *
     * @param quality 品质
     */
    private void setQualityColor(int quality) {
        // Qualities 1 to 4 get their own colours; any other value falls back to
        // MainScreen.textColor.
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
                graphics.setColor(MainScreen.textColor);
                break;
        }
    }

    /**
     * 绘制附件栏
     */
    public void drawAttachmentPanel() {
        drawHeader(screenWidth, 0, "\u9644\u4ef6\u680f");
        // The item box takes two fifths of the space between the bars; 168 px leaves 67 px.
        int boxHeight = (screenHeight - titleBarHeight - bottomBarHeight) * 2 / 5;
        drawBox(0, titleBarHeight - 1, screenWidth, boxHeight, 0, 2562304);
        // Splits the box's free height, after two text lines and 6 px, into three equal gaps and
        // puts the first line one gap down.
        int rowY = (boxHeight - 6 - (Game.fontHeight << 1)) / 3 + 2 + titleBarHeight;
        if (attachmentCount > 0) {
            graphics.setColor(MainScreen.highlightColor);
            graphics.drawString(itemName, screenWidth >> 1, rowY, 17);
            drawIcon((screenWidth - Game.font.stringWidth(itemName) >> 1) - 7, rowY + (Game.fontHeight >> 1), itemId,
                    false, false);
            UiPainter.drawNumber(graphics, (screenWidth - Game.font.stringWidth(itemName) >> 1) - 12,
                    rowY + (Game.fontHeight >> 1) - 5, attachmentCount, 1, 0);
            graphics.setColor(MainScreen.focusArea == 0 && MainScreen.frameCounter % 3 == 0
                    ? MainScreen.highlightColor : MainScreen.frameColor);
            int frameX = (screenWidth - Game.font.stringWidth(itemName) >> 1) - 14;
            int frameY = rowY - 7 + (Game.fontHeight >> 1);
            graphics.drawRect(frameX, frameY, 13, 13);
        }
        // This line and the left soft key share the condition focusArea above 1 with getValue(2)
        // positive.
        if (MainScreen.focusArea > 1 && MainScreen.getInstance().getValue(2) > 0L) {
            graphics.setColor(MainScreen.frameColor);
            graphics.drawString(MainScreen.getInstance().getSelectedName(), screenWidth >> 1,
                    rowY + Game.fontHeight + (boxHeight - 6 - (Game.fontHeight << 1)) / 3, 17);
        }
        MainScreen.getInstance().drawInventory(graphics, titleBarHeight + boxHeight - 2);
        drawFooter();
        // The left label is dropped only when leftKeyEnabled is false, focus is off area 0 and the
        // selected name is not shown.
        UiPainter.drawSoftKeys(graphics,
                !leftKeyEnabled && MainScreen.focusArea != 0
                        && (MainScreen.focusArea <= 1 || MainScreen.getInstance().getValue(2) <= 0L)
                        ? null : softKeyLabel(leftKeyLabel),
                softKeyLabel(rightKeyLabel));
    }

    /**
     * 文本过长时截断并加省略号
     *
     * @param text 文本
     * @return 适合宽度的文本
     */
    private String truncateToFit(String text) {
        String result = text;
        // Equals the value cell width for a two-character label in drawFieldRow, less 8 px
        // padding. Characters are dropped one at a time until the text plus the ellipsis fits.
        int maxWidth = screenWidth - labelWidth(2) + 1 - 8;
        if (Game.font.stringWidth(result) > maxWidth) {
            String ellipsis = "\u2026";
            int ellipsisWidth = Game.font.stringWidth(ellipsis);
            do {
                result = result.substring(0, result.length() - 1);
            } while (Game.font.stringWidth(result) > maxWidth - ellipsisWidth);
            result = new StringBuffer().append(result).append(ellipsis).toString();
        }
        return result;
    }

    /**
     * 绘制读信面板
     */
    public void drawMailView() {
        int y = 0;
        UiPainter.drawCell(graphics, 0, y, screenWidth, rowHeight + 1, mailTypeName(), false);
        drawPageIndicator(y, bodyPage, bodyPageCount);
        int senderY = y + rowHeight;
        drawInfoRow("\u53d1\u4ef6\u4eba", senderY, entryTexts[0][selectedEntry]);
        int subjectY = senderY + rowHeight;
        drawInfoRow("\u6807\u9898", subjectY, entryTexts[1][selectedEntry]);
        int bodyY = subjectY + rowHeight;
        drawMailBody(bodyY, mailTexts[0]);
        // Cells are rowHeight + 1 tall and placed rowHeight apart so neighbours share one border
        // line; the body box overlaps the next row the same way.
        int attachY = bodyY + (bodyHeight - 1);
        drawSeparator(0, attachY, 2, screenWidth, -1);
        graphics.setColor(MainScreen.textColor);
        graphics.drawString("\u9644\u4ef6", 4, attachY + 4, 0);
        int halfRow = rowHeight + 1 >> 1;
        if (attachmentCount > 0) {
            graphics.drawString(mailTexts[1], screenWidth - 4 - 12, attachY + 4, 24);
            drawIcon(screenWidth - 4 - 6, attachY + halfRow, itemId, false, true);
            // Moves the count 3 px further left when it has a second digit.
            UiPainter.drawNumber(graphics, screenWidth - 4 - 2 - 3 * (attachmentCount < 10 ? 1 : 2),
                    attachY + halfRow, attachmentCount, 1, 0);
        }
        int moneyY = attachY + rowHeight;
        drawMoney(price, screenWidth - 4, moneyY + halfRow, 8);
        drawFooter();
    }

    /**
     * 绘制邮件正文区域（当前页）
     *
     * @param y Y 坐标
     * @param text 正文
     */
    private void drawMailBody(int y, String text) {
        drawBox(0, y, screenWidth, bodyHeight, 0, 2562304);
        if (text.length() > 0) {
            drawWrappedText(text, (bodyPage - 1) * linesPerPage, bodyPage * linesPerPage,
                    screenWidth - charsPerLine * Game.charWidth >> 1, y + 2, charsPerLine, MainScreen.highlightColor);
        }
    }

    /**
     * 绘制写信面板
     */
    public void drawMailCompose() {
        int y = 0;
        // The recipient field is enabled only when recipientMode is 0.
        drawFieldRow("\u6536\u4ef6\u4eba", mailTexts[0], labelWidth(3), y, selectedIndex == 0, recipientMode == 0, 0);
        int subjectY = y + rowHeight;
        drawFieldRow("\u6807\u9898", truncateToFit(mailTexts[1]), labelWidth(2), subjectY, selectedIndex == 1, true, 1);
        int promptY = subjectY + rowHeight;
        UiPainter.drawCell(graphics, 0, promptY, screenWidth, rowHeight + 1, "\u8f93\u5165\u90ae\u4ef6\u5185\u5bb9",
                selectedIndex == 2);
        drawPageIndicator(promptY, bodyPage, bodyPageCount);
        int bodyY = promptY + rowHeight;
        drawMailBody(bodyY, mailTexts[2]);
        int attachY = bodyY + (bodyHeight - 1);
        drawFieldRow("\u9644\u4ef6", "", labelWidth(2), attachY, selectedIndex == 3, true, 3);
        int halfRow = rowHeight + 1 >> 1;
        if (attachmentCount > 0) {
            graphics.setColor(MainScreen.textColor);
            graphics.drawString(itemName, screenWidth - 0 - 4 - 12, attachY + 4, 24);
            drawIcon(screenWidth - 0 - 4 - 6, attachY + halfRow, itemId, false, true);
            UiPainter.drawNumber(graphics, screenWidth - 0 - 4 - 2 - 3 * (attachmentCount < 10 ? 1 : 2),
                    attachY + halfRow, attachmentCount, 1, 0);
        }
        int tradeY = attachY + rowHeight;
        // The trade row is enabled when tradeState is 2 or an attachment is present.
        drawFieldRow("", "", labelWidth(5), tradeY, selectedIndex == 4, tradeState == 2 || attachmentCount > 0, 4);
        graphics.drawString("\u4ea4\u6613\u90ae\u4ef6", 4, tradeY + 4, 0);
        int centerY = tradeY + (rowHeight + 1 >> 1);
        drawIcon(4 + (9 * Game.charWidth >> 1), centerY, tradeState != 3 ? 6016L : 6011L, false, true);
        int moneyX = screenWidth - 0 - 4 - 6;
        drawIcon(moneyX, centerY, 6008L, false, false);
        // Here the price is drawn as plain digits after one unit icon, not split into tiers as
        // drawMoney does.
        drawDigits(moneyX - 7 - 6, centerY, digitImage(), price);
    }

    /**
     * 计算标签宽度
     *
     * @param chars 字符数
     * @return 像素宽度
     */
    public int labelWidth(int chars) {
        // 8 px padding plus the character widths; 3 characters at 12 px give 44.
        return 8 + chars * Game.charWidth;
    }

    /**
     * 绘制一行“标签 + 内容”输入框
     */
    public void drawFieldRow(String label, String value, int labelSpan, int y, boolean focused, boolean enabled,
            int fieldIndex) {
        UiPainter.drawCell(graphics, 0, y, labelSpan, rowHeight + 1, label, false);
        // The value cell starts one pixel inside the label cell so their borders overlap.
        UiPainter.drawCell(graphics, 0 + labelSpan - 1, y, screenWidth - labelSpan + 1, rowHeight + 1, value, focused);
    }

    /**
     * 获取邮件类型名称
     */
    private String mailTypeName() {
        // Types 1 to 3 are named; any other value gives an empty title.
        switch (entryValues[0][selectedEntry]) {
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
                // The first icon follows whether entryValues[1] is 0; a second icon appears only
                // for types above 1 and depends on whether the type is 2.
                drawIcon(10, y + (Game.fontHeight >> 1), entryValues[1][index] == 0 ? 6019L : 6018L, false, true);
                if (entryValues[0][index] > 1) {
                    drawIcon(24, y + (Game.fontHeight >> 1), entryValues[0][index] == 2 ? 6020L : 6006L, false, true);
                }
                graphics.drawString(entryTexts[1][index], screenWidth - 4, y, 24);
                y += rowHeight;
            }
        }
        drawFooter();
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
                setQualityColor(entryValues[0][index]);
                graphics.drawString(entryTexts[0][index], screenWidth >> 1, y, 17);
                drawIcon((screenWidth - Game.font.stringWidth(entryTexts[0][index]) >> 1) - 8,
                        y + (Game.fontHeight >> 1), entryIconIds[index], true, true);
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
            graphics.setColor(MainScreen.textColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                graphics.drawString(entryTexts[0][index], 4, y, 0);
                graphics.drawString(new StringBuffer().append(entryValues[0][index]).append("\u4eba").toString(),
                        screenWidth - 4, y, 24);
                y += rowHeight;
            }
        }
    }

    /**
     * 获取列表显示的起始项索引
     */
    private int firstVisibleIndex() {
        // When the list pages, its first and last rows hold arrows, so each page shows visibleRows
        // - 2 entries. currentPage is 1-based and must stay 1 when the list fits, since the start
        // index still uses it.
        return (currentPage - 1) * (visibleRows - 2);
    }

    /**
     * 获取列表显示的结束项索引
     */
    private int lastVisibleIndex() {
        // The end index is exclusive; 12 entries with visibleRows 7 on page 3 give entries 10 and
        // 11.
        return itemCount > visibleRows ? Math.min(currentPage * (visibleRows - 2), itemCount) : itemCount;
    }

    /**
     * 获取列表起始 Y 坐标
     */
    private int firstRowY() {
        // A paged list skips the up-arrow row below pagedListTop; the 4 px offsets text inside its
        // row cell.
        return 4 + (itemCount > visibleRows ? pagedListTop + rowHeight : titleBarHeight - 1);
    }

    /**
     * 绘制列表框架（标题、翻页箭头与选中行）
     *
     * @param total 总项数
     * @param title 标题
     */
    public void drawListFrame(int total, String title) {
        MainScreen.getInstance().drawTitle(graphics, title);
        UiPainter.drawListBackground(graphics, 0, titleBarHeight - 1, screenWidth, listHeight);
        if (total <= 0) {
            return;
        }
        int arrow = 12;
        int y = total > visibleRows ? pagedListTop : titleBarHeight - 1;
        int rows = Math.min(visibleRows, total);
        for (int row = 0; row < rows; row++) {
            if (row == 0 && total > visibleRows) {
                int centerX = screenWidth >> 1;
                int tipY = y + 8;
                graphics.setColor(MainScreen.textColor);
                graphics.drawLine(centerX, tipY, centerX - arrow, tipY + arrow);
                graphics.drawLine(centerX, tipY, centerX + arrow, tipY + arrow);
                tipY += 3;
                // The filled triangle is moved 3 px in from the tip and is 2 px narrower so it
                // sits inside the outline; it is filled only when an earlier page exists.
                arrow -= 2;
                if (currentPage > 1) {
                    graphics.fillTriangle(centerX, tipY, centerX - arrow, tipY + arrow, centerX + arrow, tipY + arrow);
                }
                UiPainter.drawPageNumber(graphics, 0, y + 2, currentPage, pageCount);
            } else if (row == visibleRows - 1 && total > visibleRows) {
                int centerX = screenWidth >> 1;
                int tipY = y + rowHeight - 6;
                graphics.setColor(MainScreen.textColor);
                graphics.drawLine(centerX, tipY, centerX - arrow, tipY - arrow);
                graphics.drawLine(centerX, tipY, centerX + arrow, tipY - arrow);
                tipY -= 3;
                arrow -= 2;
                // Filled only when a later page exists; the outline is always drawn while the list
                // pages.
                if (currentPage < pageCount) {
                    graphics.fillTriangle(centerX, tipY, centerX - arrow, tipY - arrow, centerX + arrow, tipY - arrow);
                }
            } else {
                int index;
                if (total <= visibleRows) {
                    index = row;
                } else {
                    // Row 0 is the up-arrow row, so row r shows entry start + r - 1; with
                    // visibleRows 7 on page 3, rows 1 to 5 map to entries 10 to 14.
                    index = (currentPage - 1) * (visibleRows - 2) + row - 1;
                }
                if (index < total) {
                    UiPainter.drawCell(graphics, 0, y, screenWidth, rowHeight + 1, null, selectedIndex == index);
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
        // Shown only when bodyPageCount is above 1. Laid out from the right: total, right arrow,
        // current page centred in a slot as wide as "99", then left arrow.
        if (bodyPageCount > 1) {
            graphics.setColor(MainScreen.textColor);
            int digitsWidth = Game.font.stringWidth("99");
            int totalX = screenWidth - 6;
            graphics.drawString(String.valueOf(pageTotal), totalX, y + 4, 24);
            int rightArrowX = totalX - digitsWidth;
            int centerY = y + (rowHeight + 1 >> 1);
            graphics.fillTriangle(rightArrowX, centerY, rightArrowX - 4, centerY - 4, rightArrowX - 4, centerY + 4);
            int pageX = rightArrowX - (digitsWidth + 4);
            String pageText = String.valueOf(page);
            graphics.drawString(pageText, pageX + (digitsWidth - Game.font.stringWidth(pageText)) / 2, y + 4, 0);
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
            graphics.setColor(MainScreen.textColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                // entryValues[0] maps the display position to a record index, so name and level
                // are read through it and display order can differ from storage order.
                int player = entryValues[0][index];
                graphics.drawString(entryTexts[0][player], 4, y, 0);
                graphics.drawString(new StringBuffer().append("LV").append(entryValues[1][player]).toString(),
                        screenWidth - 4 - levelColumnWidth, y, 0);
                y += rowHeight;
            }
        }
        drawFooter();
    }

    /**
     * 绘制好友列表（无在线状态）
     */
    public void drawSimpleFriendList() {
        drawListFrame(itemCount, "\u597d\u53cb\u5217\u8868");
        if (itemCount > 0) {
            int y = firstRowY();
            int end = lastVisibleIndex();
            graphics.setColor(MainScreen.textColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                drawFriendEntry(entryValues[0][index], 4, y);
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
            graphics.setColor(MainScreen.textColor);
            for (int index = firstVisibleIndex(); index < end; index++) {
                // The same indirection as the local player list; entryValues[3] of the record
                // picks the status icon.
                int friend = entryValues[0][index];
                drawFriendEntry(friend, 4, y);
                drawIcon(screenWidth + 0 * Game.charWidth >> 1, y + (Game.fontHeight >> 1),
                        entryValues[3][friend] == 1 ? 6021L : 6022L, false, false);
                y += rowHeight;
            }
        }
        drawFooter();
    }

    /**
     * 按面板模式获取列表标题
     */
    private String friendPanelTitle() {
        // Modes 9 to 11 are named; any other mode gives an empty title.
        switch (panelMode) {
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
        // entryValues[2] of the record indexes Labels.typeNames and must stay within that array.
        // Anchor 24 is RIGHT | TOP.
        graphics.drawString(new StringBuffer().append(entryTexts[1][friend])
                .append(Labels.typeNames[entryValues[2][friend]]).append(entryTexts[2][friend]).toString(),
                screenWidth - x, y, 24);
    }

    /**
     * 绘制系统提示框，部分模式下附带金额
     */
    public void drawSystemAlert(String[] texts) {
        UiPainter.drawDialog(graphics, 17, "\u7cfb\u7edf\u63d0\u793a", messageLines, softKeyLabel(1), softKeyLabel(2));
        if (panelMode == 32 || panelMode == 46 || panelMode == 65 || panelMode == 52 || panelMode == 54) {
            // Centres the message block between the bars and takes its last line; 3 lines of 14 px
            // on a 208 px screen with 20 px bars give 63 + 20 + 28 = 111.
            int lastLineY = (screenHeight - Game.fontHeight * messageLines.length - titleBarHeight - bottomBarHeight >> 1)
                    + titleBarHeight + (messageLines.length - 1) * Game.fontHeight;
            drawMoney(price, screenWidth + moneyWidth(price) >> 1, lastLineY + (Game.fontHeight >> 1), 8);
        }
    }
}
