package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 用来显示进度快
 */
public final class BarWidget extends LayoutElement {
	/* 进度 */
	public int percent = 0;

	/* URL type of the page being loaded (PageStack sets it before each paint) */
	public int type = 0;

	/**
	 * Moves the bar to row y, keeping its x, width and height.
	 */
	public final void setY(int y) {
		setBounds(bounds[0], y, bounds[2], bounds[3]);
	}

	/**
	 * 绘制进度快
	 * 
	 * @param g
	 *            Graphics2
	 */
	public final void paint(Graphics2 g) {
		AppMidlet app = AppMidlet.getInstance();
		// 进度条图片
		Image tile = null;
		// A 16-pixel-wide tile is kept in the shared icons[4]. It is rebuilt when it is missing or
		// when the bar height has changed.
		if (app.icons[4] == null || app.icons[4].getHeight() != bounds[3]) {
			app.icons[4] = null;
			tile = app.icons[4] = Image.createImage(16, bounds[3]);
			Graphics2 tileGraphics = new Graphics2(tile
					.getGraphics());
			tileGraphics.fillGradient(AppConfig.colors, 0, 0, bounds[2], bounds[3],
					389, 8);
		} else {
			tile = app.icons[4];
		}
		// 按进度裁剪后平铺绘制
		g.setClip(bounds[0], bounds[1], percent * bounds[2] / 100,
				bounds[3]);
		// The clip covers percent of the width, so 50 of a 120-pixel bar shows 60 pixels. The clip
		// is not restored.
		for (int x = bounds[0]; x < bounds[0] + bounds[2]; x += 16) {
			g.drawImage(tile, x, bounds[1],
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
