import javax.microedition.lcdui.Graphics;

public class TitleRenderer {
	public void drawTitleRow(Graphics g, int x, int y, String[] labels, String[] names, int index) {
		if (labels == null || labels.length < 1) {
			return;
		}
		if (names == null || names.length < 1) {
			return;
		}
		String label = " ";
		String name = " ";
		if (index > -1 && labels != null && names != null) {
			label = labels[index];
			name = names[index];
		}
		g.setFont(Game.smallFont);
		int width = Game.cjkCharWidth * 12 + GameScreen.padding;
		g.setColor(GameScreen.highlightColor);
		g.drawString("\u79f0\u53f7", x + 6, y, 20);
		int labelWidth = Game.smallFont.stringWidth("\u79f0\u53f7") + 8;
		int left = x + labelWidth;
		int arrowY = y + 9;
		g.fillTriangle(left, arrowY, left + 4, arrowY - 4, left + 4, arrowY + 4);
		g.drawString(label, left + (width - Game.smallFont.stringWidth(label) - labelWidth >> 1), y, 20);
		int right = x + width - 8;
		g.fillTriangle(right, arrowY, right - 4, arrowY - 4, right - 4, arrowY + 4);
	}
}
