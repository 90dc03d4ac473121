package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen shown while the start page is prepared. The canvas reports the load
 * phase through update(int) and the progress through the progress field; update(99) ends the
 * loading and shows the main canvas.
 */
public final class GameScreen extends Canvas {

    /** The load phase that ends the loading screen. */
    public static final int DONE = 99;

    /** True when the start page loads by itself (no start URL was given). */
    public boolean autoLoad;

    /** 1 while the loading screen is active, -1 once it has ended. */
    public int state;

    /** The request that loads the start page, while one runs. */
    public ParseListener task;

    /** Progress of the start-page load in percent (0-100). */
    public byte progress;

    /** The last load phase reported by update(int). */
    private int phase;

    private final WebClient midlet;

    public GameScreen(WebClient midlet) {
        this.midlet = midlet;
        // Full screen mode makes getWidth and getHeight in paint cover the whole display.
        setFullScreenMode(true);
    }

    /** Sets the screen state (1 active, -1 ended) and redraws. */
    public void setState(int state) {
        this.state = state;
        repaint();
    }

    /**
     * Records the load phase. Phase 99 ends the loading screen: the state becomes -1 and the main
     * canvas is shown in its place. Once ended, later reports (a refresh of the update cache
     * also reports 99) change nothing, so the screen the user is on stays.
     */
    public void update(int loadType) {
        if (state == -1) {
            return;
        }
        phase = loadType;
        if (loadType == DONE) {
            // state is set first, so every later report returns at the check above.
            state = -1;
            progress = 100;
            // Without a main canvas or display the loading still counts as ended, but the shown
            // screen does not change.
            if (WebClient.mainCanvas != null && midlet.display != null) {
                midlet.display.setCurrent(WebClient.mainCanvas);
            }
            return;
        }
        repaint();
    }

    /** Draws the bar: filled by progress, or by the phase before any progress is known. */
    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        // Before any progress, the phase is mapped from 0..99 to 0..100: phase 50 gives 50 * 100 /
        // 99 = 50. A byte progress can reach 127, and phases above 99 are possible, so the result
        // is capped.
        int percent = progress > 0 ? progress : phase * 100 / DONE;
        if (percent > 100) {
            percent = 100;
        }
        int barW = w * 2 / 3;
        int barH = 8;
        int x = (w - barW) / 2;
        int y = h / 2;
        g.setColor(0x808080);
        g.drawRect(x, y, barW, barH);
        g.setColor(0x3366cc);
        // drawRect covers barW + 1 pixels, so the inside is barW - 1 wide. With w = 240, barW is
        // 160 and x is 40, and 50% fills 79 pixels.
        g.fillRect(x + 1, y + 1, (barW - 1) * percent / 100, barH - 1);

        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x333333);
        // The label's bottom sits 4 pixels above the bar.
        g.drawString(percent + "%", w / 2, y - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
