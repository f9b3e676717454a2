/*
 * Draws a help menu of four entries and a scrolling text page for the chosen entry, and passes
 * keys to that page. The constructor pairs entries and texts by index, so menuItems[i] titles
 * texts[i], and sets maxLines. paintMenu highlights the entry at GameScreen.selectedIndex.
 * paintPage draws the title menuItems[page] and leaves the body to the ScrollList, which shows
 * nothing useful until setTexts has loaded lines into it. handleKey scrolls that list, or sets
 * GameScreen subState to 0 on key codes -7 and -11.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class HelpScreen {
    private final String[] menuItems = {"游戏简介", "游戏规则", "游戏操作", "客户服务"};

    private final String introText = "很久以前，一颗陨石撞击了世界，世界产生了两种环境，后世称为人界和魔界。人族发现了陨石带来的神秘力量，人界因此迅速的发展起来。但是矛盾也随之而来，人界爆发了内战，史称第一次仙魔战争。战败的人族逃到魔界，建立了妖魔阵营隐匿了下来。人界迎来了和平，但是和平的日子终究会过去……";
    private final String rulesText = "西游online的世界中存在着两大阵营，人仙和妖魔，玩家可以选择一方加入，体会两个阵营不同的生涯。游戏中有战士和法师两种职业，每个职业都有三条天赋树，玩家可以根据自己的喜好，实际的PK或者攻略需求来培养自己的人物。每个职业还分为男女两种造型，当玩家角色更换不同装备的时候，外观也会有明显的变化，强劲威武的男战士装备，神秘妖娆的女法师装备，能够完全展现玩家的个性。金木水火土五种属性令战斗更具变化，大量的任务可以使玩家更深入的了解这个世界的恩怨情仇，完善的组队，工会和好友聊天系统，可以使玩家在这个世界结识无数志同道合的朋友。在这个世界里如何生存就看玩家自己了。";
    private final String controlsText = "方向键：控制人物行走和光标移动\n中间键：普通攻击/菜单确定\n数字键1~9：快捷键，玩家可以通过主菜单中设置选项自定义快捷键上的内容，包括物品和技能\n数字键0：切换快捷键组，玩家可以在两组快捷键中进行切换\n*键：进入各种频道进行聊天\n#键：切换光标锁定位置\n左软键：调查其他玩家或NPC/确定\n右软键：调出游戏菜单";
    private final String copyrightText = "示例工作室版权所有。";
    public String[] texts;
    public int maxLines;
    private ScrollList scrollView;

    public HelpScreen() {
        texts = new String[]{introText, rulesText, controlsText, copyrightText};
        maxLines = 0;
        scrollView = new ScrollList();

        // Rows of help text that fit on screen. Height minus the title font, a 6 px margin and one
        // listRowPitch, divided by listRowPitch with truncation. For example, height 208, font 16 and
        // listRowPitch 18 give 168 / 18 = 9 rows.
        maxLines = (GameScreen.getInstance().screenHeight - Game.fontHeight - 6 - GameState.listRowPitch) / GameState.listRowPitch;
    }

    public void paintMenu(Graphics g) {
        g.setFont(Game.smallFont);
        GameScreen.getInstance().drawTitle(g, "帮助");
        GameScreen.getInstance().drawFooter(g);

        int y = Game.fontHeight + 5;
        GameUiPainter.drawPanel(g, 0, y, GameScreen.getInstance().screenWidth, GameScreen.getInstance().screenHeight - GameState.listRowPitch - (Game.fontHeight + 4));
        GameScreen.getInstance().drawOverlay(g);

        g.setColor(GameScreen.textColor);
        int menuX = 120;

        // Every entry shares one left x, centred on the width of the first entry only.
        menuX = (GameScreen.getInstance().screenWidth - Game.smallFont.stringWidth(menuItems[0])) / 2;
        // Splits the area below two font heights into entries plus five gaps. For example, height
        // 208 and font 16 give 176 / 9 = 19 px per step.
        int spacing = (GameScreen.getInstance().screenHeight - Game.fontHeight * 2) / (menuItems.length + 3 + 2);
        // startY grows by spacing before each draw, so the first entry sits one step below two
        // font heights: 32 + 19 = 51, with text at 55.
        int startY = Game.fontHeight * 2;

        g.setColor(0);
        for (int i = 0; i < menuItems.length; i++) {
            // The reset is needed because the selected entry switches the colour to textColor,
            // which would carry over to the next entries.
            g.setColor(0);
            startY += spacing;


            // The selected entry gets a filled box in colour 0, padded 3 px on each side, and its
            // label is drawn in textColor so it stands out.
            if (i == GameScreen.selectedIndex) {
                g.fillRect(menuX - 3, startY + 2, Game.smallFont.stringWidth(menuItems[i]) + 6, Game.fontHeight + 2);
                g.setColor(GameScreen.textColor);
            }


            g.drawString(menuItems[i], menuX, startY + 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintPage(Graphics g, int page) {
        // page indexes menuItems, so it must be 0 to 3.
        GameScreen.getInstance().drawTitle(g, menuItems[page]);
        GameUiPainter.drawSoftKeysDelegate(g, 0, GameScreen.getInstance().screenHeight - Game.fontHeight, GameScreen.getInstance().screenWidth, Game.fontHeight, "", "返回");

        int y = Game.fontHeight + 5;
        GameUiPainter.drawPanel(g, 0, y, GameScreen.getInstance().screenWidth, GameScreen.getInstance().screenHeight - GameState.listRowPitch - (Game.fontHeight + 4));
        // The list starts at the panel's top edge.
        scrollView.paint(g, 0, Game.fontHeight + 5);
    }

    public void setTexts(String[] lines) {
        // This is one pixel less than the panel height drawn in paintPage. With height 208, font
        // 16 and pitch 18, that is 169 against 170.
        int height = GameScreen.getInstance().screenHeight - Game.fontHeight - 5 - GameState.listRowPitch;
        scrollView.setHeight(height);
        scrollView.setWidth(GameScreen.getInstance().screenWidth);
        scrollView.setItems(lines);
        // Uses maxLines from the constructor, so rows and pixel height are set separately.
        scrollView.setVisibleRows(maxLines);
    }

    public void handleKey(int key) {
        switch (key) {
            case Canvas.UP:
                scrollView.scrollByKey(Canvas.UP);
                break;
            case Canvas.DOWN:
                scrollView.scrollByKey(Canvas.DOWN);
                break;
            // Both codes leave the page by setting subState to 0.
            case -7:
            case -11:
                GameScreen.getInstance().subState = 0;
                break;
        }
    }
}
