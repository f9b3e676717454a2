/*
 * Animates one floating damage number or miss label above a PathWalker for up to 20 updates. The
 * constructor fixes the drift pattern, update moves the offsets and counts life down, and render
 * places the text at the target's map position minus the IsoTileMap scroll plus those offsets;
 * getLife exposes the remaining count to the owner.
 */
import javax.microedition.lcdui.Graphics;

public class HitEffect {
	private int motion;
	private byte style;
	private long value;
	private int offsetX;
	private int offsetY;
	private int life;
	public PathWalker target;

	public HitEffect(int motion, byte style, long value, PathWalker target) {
		this.motion = motion;
		this.style = style;
		this.value = value;
		this.target = target;
		this.life = 20;
		// A value of zero or below forces straight upward motion 2, whatever motion was passed,
		// and render then draws the text label instead of digits.
		if (value <= 0) {
			this.motion = 2;
			this.life = 20;
		}
	}

	public void update() {
		switch (motion) {
			case 0:
				offsetX -= 2;
				// Motions 0 and 1 slide 2 px sideways per update but rise 3 px only while life is
				// 12 or more: life 20 down to 12 gives 9 rising steps, 27 px in all.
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
				// Motion 2 rises 4 px per update, 80 px over the full 20; any other motion value
				// changes neither the offsets nor life.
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
		if (value <= 0) {
			GameUiPainter.drawShadowText(g, "\u672a\u51fb\u4e2d", 16711680, 0, screenX - 16, screenY, Graphics.TOP | Graphics.LEFT);
		} else if (style == 0) {
			GameUiPainter.drawLargeNumber(g, screenX, screenY, value, 0, -1);
		} else if (style == 1) {
			GameUiPainter.drawLargeNumber(g, screenX, screenY, value, 1, -1);
		} else if (style == 2) {
			GameUiPainter.drawLargeNumber(g, screenX, screenY, value, 2, -1);
		} else if (style == 3) {
			GameUiPainter.drawMediumNumber(g, screenX, screenY, value, 0, -1);
		} else if (style == 4) {
			GameUiPainter.drawMediumNumber(g, screenX, screenY, value, 0, -1);
		} else if (style == 5) {
			GameUiPainter.drawLargeNumber(g, screenX, screenY, value, 3, -1);
		} else if (style == 6) {
			GameUiPainter.drawMediumNumber(g, screenX, screenY, value, 1, -1);
		}
	}

	public int getLife() {
		return life;
	}
}
