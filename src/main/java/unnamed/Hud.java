package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Touch keypad drawn over the bottom of the canvas (184 of 320 pixels) while text is typed on a touch
 * screen. It is a phone keypad (digits, '*', '#') with a column of clear (-8), key -9, fire (8)
 * and right soft key (-7); tapping a key sends it to the canvas as a key press and release.
 * Keys show their character unless setKeyLabel gave them a label.
 */
public final class Hud {

    /** Height of the keypad on a 320-pixel high screen; smaller screens get the same share. */
    public static final int HEIGHT = 184;

    private static final int[][] KEYS = {
            { '1', '2', '3', -8 },
            { '4', '5', '6', -9 },
            { '7', '8', '9', Canvas.FIRE },
            { '*', '0', '#', -7 } };

    private static Hud instance;

    private boolean visible;

    private final String[][] labels = new String[KEYS.length][KEYS[0].length];

    private int top, width, height, keyW, keyH;

    /** Row and column of the key under the pointer, -1 for none. */
    private int downRow = -1, downCol = -1;

    private Hud() {
        for (int r = 0; r < KEYS.length; r++) {
            for (int c = 0; c < KEYS[r].length; c++) {
                int k = KEYS[r][c];
                // Characters are shown for positive codes; FIRE (8) is excluded because it is not
                // a character. -8 shows "<", FIRE shows "OK", -7 shows "X", and -9 has no label.
                labels[r][c] = k > 0 && k != Canvas.FIRE ? String.valueOf((char) k) : k == -8 ? "<" : k == Canvas.FIRE ? "OK" : k == -7 ? "X" : "";
            }
        }
        relayout();
    }

    public static Hud getInstance() {
        if (instance == null) {
            instance = new Hud();
        }
        return instance;
    }

    public static boolean isVisible() {
        // Reports false before the first getInstance instead of creating the keypad.
        return instance != null && instance.visible;
    }

    /** Gives a key of the keypad a label of its own. */
    public void setKeyLabel(int key, String label) {
        for (int r = 0; r < KEYS.length; r++) {
            for (int c = 0; c < KEYS[r].length; c++) {
                if (KEYS[r][c] == key) {
                    labels[r][c] = label;
                }
            }
        }
    }

    /** Fits the keypad to the bottom of the canvas (after a size change). */
    public void relayout() {
        AppMidlet app = AppMidlet.getInstance();
        int h = app == null ? 320 : app.getHeight();
        width = app == null ? 240 : app.getWidth();
        // Keeps the 184/320 share: on a 240-pixel-high screen, the keypad is 138 pixels high.
        height = h * HEIGHT / 320;
        top = h - height;
        keyW = width / KEYS[0].length;
        // Integer division can leave a strip at the bottom or right edge that belongs to no key;
        // 138 / 4 leaves 2 pixels.
        keyH = height / KEYS.length;
    }

    /** Top edge of the keypad on the canvas. */
    public int getTop() {
        return top;
    }

    public void open() {
        relayout();
        visible = true;
        // Clearing downRow alone is enough, since no row matches -1.
        downRow = -1;
    }

    public void close() {
        visible = false;
        downRow = -1;
    }

    /**
     * Pointer on the keypad: 0 press marks a key, 2 release on the marked key sends it. Returns
     * true for events on the keypad.
     */
    public boolean handlePointer(short px, short py, int event) {
        // Events above the keypad are left to the canvas.
        if (!visible || py < top) {
            return false;
        }
        int row = (py - top) / keyH;
        int col = px / keyW;
        if (row >= KEYS.length || col >= KEYS[0].length) {
            // Taps in the leftover strip are consumed but do nothing.
            return true;
        }
        if (event == 0) {
            downRow = row;
            downCol = col;
        } else if (event == 2) {
            // A key is sent only when it is released on the key that was pressed.
            if (row == downRow && col == downCol) {
                int key = KEYS[row][col];
                AppMidlet app = AppMidlet.getInstance();
                app.onKeyPressed(key);
                app.onKeyReleased(key);
            }
            downRow = -1;
        } else if (row != downRow || col != downCol) {
            downRow = -1;
        }
        AppMidlet.getInstance().invalidate(2359418);
        return true;
    }

    public void paint(Graphics2 g) {
        if (!visible) {
            return;
        }
        // The caller's clip and colour are kept by pairing save with restore, around resetClip.
        g.save();
        g.resetClip();
        g.setColor(0x303030);
        g.fillRect(0, top, width, height);
        Font f = g.getGraphics().getFont();
        for (int r = 0; r < KEYS.length; r++) {
            for (int c = 0; c < KEYS[r].length; c++) {
                int kx = c * keyW;
                int ky = top + r * keyH;
                g.setColor(r == downRow && c == downCol ? 0x3070C0 : 0xE0E0E0);
                g.fillRect(kx + 2, ky + 2, keyW - 4, keyH - 4);
                g.setColor(r == downRow && c == downCol ? 0xFFFFFF : 0x000000);
                String label = labels[r][c];
                if (label != null) {
                    // Centred in the key: with a key 46 pixels high and a 16-pixel font, the text
                    // starts 15 pixels down.
                    g.getGraphics().drawString(Graphics2.fit(f, label, keyW - 6, ".."),
                            kx + keyW / 2, ky + (keyH - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        g.restore();
    }
}
