/*
 * Draws one selectable title row in the small font: a fixed label, a left arrow, the title at
 * index centred between label and row end, and a right arrow.
 */
import javax.microedition.lcdui.Graphics;

public class TitleRenderer {
	public void drawTitleRow(Graphics g, int x, int y, String[] titles, String[] descriptions, int index) {
		if (titles == null || titles.length < 1) {
			return;
		}
		if (descriptions == null || descriptions.length < 1) {
			return;
		}
		String title = " ";
		String description = " ";
		// Index -1 draws a blank title; any other index must be valid in both arrays.
		if (index > -1 && titles != null && descriptions != null) {
			title = titles[index];
			description = descriptions[index];
		}
		g.setFont(Game.smallFont);
		int width = Game.cjkCharWidth * 12 + GameScreen.padding;
		g.setColor(GameScreen.highlightColor);
		g.drawString("\u79f0\u53f7", x + 6, y, Graphics.TOP | Graphics.LEFT);
		int labelWidth = Game.smallFont.stringWidth("\u79f0\u53f7") + 8;
		int left = x + labelWidth;
		int arrowY = y + 9;
		g.fillTriangle(left, arrowY, left + 4, arrowY - 4, left + 4, arrowY + 4);
		// The offset is (width - title width - label width) >> 1; width 100, title 40 and label 30
		// place it 15 px right of the label.
		g.drawString(title, left + (width - Game.smallFont.stringWidth(title) - labelWidth >> 1), y, Graphics.TOP | Graphics.LEFT);
		int right = x + width - 8;
		g.fillTriangle(right, arrowY, right - 4, arrowY - 4, right - 4, arrowY + 4);
	}
}
