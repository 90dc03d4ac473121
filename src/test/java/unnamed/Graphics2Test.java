/*
 * Tests Graphics2's clip stack and resetClip over ClipGraphics, which reads the translation
 * through getTranslateX and getTranslateY. ClipGraphics stores its clip with the translation added
 * and takes it off on each read, so a clip stays put on the target when the origin moves. Each
 * test wraps a fresh 240x320 ClipGraphics, whose clip starts as the whole target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The clip stack of Graphics2, on a Graphics that only keeps its clip and translation (the
 * emulator's own Graphics needs a device).
 */
public class Graphics2Test {

    /** Keeps the clip (in translated coordinates, as lcdui does). */
    private static final class ClipGraphics extends Graphics {
        /**
         * The clip with the translation added; it starts as 0,0,w,h.
         */
        int cx, cy, cw, ch;

        ClipGraphics(int w, int h) {
            cw = w;
            ch = h;
        }

        public void setClip(int x, int y, int w, int h) {
            cx = x + getTranslateX();
            cy = y + getTranslateY();
            cw = w;
            ch = h;
        }

        /**
         * Intersects with the translation added on both sides, and clamps an empty overlap to size
         * 0 rather than a negative one.
         */
        public void clipRect(int x, int y, int w, int h) {
            int x0 = Math.max(cx, x + getTranslateX());
            int y0 = Math.max(cy, y + getTranslateY());
            int x1 = Math.min(cx + cw, x + getTranslateX() + w);
            int y1 = Math.min(cy + ch, y + getTranslateY() + h);
            cx = x0;
            cy = y0;
            cw = Math.max(0, x1 - x0);
            ch = Math.max(0, y1 - y0);
        }

        /**
         * The translation is taken off at read time, so a later translate changes the reported
         * clip but not the stored one.
         */
        public int getClipX() {
            return cx - getTranslateX();
        }

        public int getClipY() {
            return cy - getTranslateY();
        }

        public int getClipWidth() {
            return cw;
        }

        public int getClipHeight() {
            return ch;
        }
    }

    private static void assertClip(Graphics2 g, int x, int y, int w, int h) {
        assertEquals(x, g.getClipX());
        assertEquals(y, g.getClipY());
        assertEquals(w, g.getClipWidth());
        assertEquals(h, g.getClipHeight());
    }

    @Test
    public void popClipRestoresTheClipSavedByPushClipEvenAfterTheOriginMoved() {
        Graphics2 g = new Graphics2(new ClipGraphics(240, 320));
        g.pushClip();
        g.clipRect(10, 20, 50, 60);
        g.translate(10, 20);
        // popClip brings back the stored clip as it was, not re-applied at the new origin, so once
        // the translation is zero again it reads 0,0,240,320.
        g.popClip();
        g.setTranslation(0, 0);
        assertClip(g, 0, 0, 240, 320);
    }

    @Test
    public void nestedClipsComeBackInReverseOrder() {
        Graphics2 g = new Graphics2(new ClipGraphics(240, 320));
        g.pushClip();
        g.clipRect(0, 0, 100, 100);
        g.pushClip();
        g.clipRect(50, 50, 100, 100);
        // Traced: x0 = max(0, 50) = 50 and x1 = min(100, 150) = 100, so the width is 50; y works
        // out the same.
        assertClip(g, 50, 50, 50, 50);
        g.popClip();
        assertClip(g, 0, 0, 100, 100);
        g.popClip();
        assertClip(g, 0, 0, 240, 320);
    }

    @Test
    public void popClipWithNothingSavedKeepsTheClip() {
        Graphics2 g = new Graphics2(new ClipGraphics(240, 320));
        g.clipRect(5, 5, 10, 10);
        g.popClip();
        assertClip(g, 5, 5, 10, 10);
    }

    @Test
    public void resetClipCoversTheWholeTargetWhateverTheTranslation() {
        Graphics2 g = new Graphics2(new ClipGraphics(240, 320));
        g.clipRect(5, 5, 10, 10);
        g.translate(30, 40);
        g.resetClip();
        // The whole 240x320 target seen through a 30,40 translation starts at -30,-40; resetClip
        // leaves the translation itself as it was.
        assertClip(g, -30, -40, 240, 320);
        assertEquals(30, g.translateX);
        assertEquals(40, g.translateY);
    }
}
