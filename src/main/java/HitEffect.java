import javax.microedition.lcdui.Graphics;

public class HitEffect {
	private int type;
	private byte kind;
	private long value;
	private int offsetX;
	private int offsetY;
	private int life;
	public PathWalker target;

	public HitEffect(int type, byte kind, long value, PathWalker target) {
		this.type = type;
		this.kind = kind;
		this.value = value;
		this.target = target;
		this.life = 20;
		if (value <= 0) {
			this.type = 2;
			this.life = 20;
		}
	}

	public void update() {
		switch (type) {
			case 0:
				offsetX -= 2;
				if (life >= 12) {
					offsetY -= 3;
				}
				life--;
				break;
			case 1:
				offsetX += 2;
				if (life >= 12) {
					offsetY -= 3;
				}
				life--;
				break;
			case 2:
				offsetY -= 4;
				life--;
				break;
		}
	}

	public void render(Graphics g) {
		int tileW = IsoTileMap.getInstance().getTileWidth();
		int tileH = IsoTileMap.getInstance().getTileHeight();
		int screenX = target.getPosX() - IsoTileMap.getInstance().getScrollX() + (tileW / 4) + 3 - 16 / 2 + offsetX;
		int screenY = target.getPosY() - IsoTileMap.getInstance().getScrollY() - (tileH / 4) + 2 - 16 + offsetY;
		int dx = screenX;
		int dy = screenY;
		byte numType = kind;
		long displayVal = value;
		if (displayVal <= 0) {
			GameUiPainter.drawShadowText(g, "\u672a\u51fb\u4e2d", 16711680, 0, dx - 16, dy, 20);
		} else if (numType == 0) {
			GameUiPainter.drawLargeNumber(g, dx, dy, displayVal, 0, -1);
		} else if (numType == 1) {
			GameUiPainter.drawLargeNumber(g, dx, dy, displayVal, 1, -1);
		} else if (numType == 2) {
			GameUiPainter.drawLargeNumber(g, dx, dy, displayVal, 2, -1);
		} else if (numType == 3) {
			GameUiPainter.drawMediumNumber(g, dx, dy, displayVal, 0, -1);
		} else if (numType == 4) {
			GameUiPainter.drawMediumNumber(g, dx, dy, displayVal, 0, -1);
		} else if (numType == 5) {
			GameUiPainter.drawLargeNumber(g, dx, dy, displayVal, 3, -1);
		} else if (numType == 6) {
			GameUiPainter.drawMediumNumber(g, dx, dy, displayVal, 1, -1);
		}
	}

	public int getLife() {
		return life;
	}
}
