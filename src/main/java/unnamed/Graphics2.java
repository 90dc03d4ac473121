package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper of an lcdui Graphics used by every view. It keeps the translation in public fields,
 * a stack of clip rectangles (pushClip/popClip) and a stack of drawing states (save/restore:
 * colour, font, stroke and clip), and adds the palette, text, image and shape helpers of the
 * views. Fonts are given as the browser's font ids (StringUtil.toFont maps an id to a Font).
 * Text boxes take alignments 1 = left/top, 2 = centre, 3 = right/bottom.
 */
public class Graphics2 {

    private Graphics gfx;

    /** Current translation of the origin, in the coordinates of the underlying Graphics. */
    public int translateX;
    public int translateY;

    /** The full clip (the whole target) used by resetClip and reset. */
    private int baseX, baseY, baseW, baseH;

    /** Font id last set, -1 while the Graphics still has its own font. */
    private int fontId = -1;

    /** Saved clip rectangles, each int[]{x, y, w, h} in untranslated coordinates. */
    private final Vector clipStack = new Vector();

    /** Saved states, each int[]{color, font, stroke, clipX, clipY, clipW, clipH[, tx, ty]}. */
    private final Vector stateStack = new Vector();

    public Graphics2(Graphics g) {
        // The full area is stored untranslated: clip position plus the Graphics' current
        // translation.
        bind(g, g.getClipX() + g.getTranslateX(), g.getClipY() + g.getTranslateY(),
                g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Points this wrapper at a Graphics whose full area is (x, y, w, h) in untranslated
     * coordinates, and starts with zero translation and empty stacks.
     */
    final void bind(Graphics g, int x, int y, int w, int h) {
        this.gfx = g;
        this.baseX = x;
        this.baseY = y;
        this.baseW = w;
        this.baseH = h;
        // The stacks are emptied so entries saved for an earlier Graphics cannot be restored onto
        // this one.
        this.clipStack.removeAllElements();
        this.stateStack.removeAllElements();
        this.fontId = -1;
        reset();
    }

    /** Graphics underneath, for code that draws with the plain lcdui API. */
    public final Graphics getGraphics() {
        return gfx;
    }

    // ---- translation -------------------------------------------------------------------

    /** Moves the origin by (dx, dy). */
    public final void translate(int dx, int dy) {
        // translateX and translateY must stay equal to the Graphics' translation. Code that
        // translates through getGraphics() has to undo it, or later clip conversions go wrong.
        gfx.translate(dx, dy);
        translateX += dx;
        translateY += dy;
    }

    /** Puts the origin at (x, y) of the target. */
    public final void setTranslation(int x, int y) {
        translate(x - translateX, y - translateY);
    }

    /** Restores the full clip and puts the origin at (0, 0). */
    public final void reset() {
        // getTranslateX gives the total translation, so this also removes a translation that was
        // set before binding.
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
        translateX = 0;
        translateY = 0;
        gfx.setClip(baseX, baseY, baseW, baseH);
    }

    // ---- clip ----------------------------------------------------------------------------

    /** Saves the clip rectangle; popClip puts it back. */
    public final void pushClip() {
        clipStack.addElement(currentClip());
    }

    /** Puts back the clip saved by the last pushClip; without one the clip is left as it is. */
    public final void popClip() {
        int n = clipStack.size();
        if (n == 0) {
            return;
        }
        int[] c = (int[]) clipStack.elementAt(n - 1);
        clipStack.removeElementAt(n - 1);
        applyClip(c);
    }

    /** Intersects the clip with the rectangle. */
    public final void clipRect(int x, int y, int w, int h) {
        gfx.clipRect(x, y, w, h);
    }

    /** Replaces the clip with the rectangle. */
    public final void setClip(int x, int y, int w, int h) {
        gfx.setClip(x, y, w, h);
    }

    /** Clip covering the whole target, keeping the translation. */
    public final void resetClip() {
        // The base area is untranslated while setClip takes translated coordinates, so the
        // translation is subtracted.
        gfx.setClip(baseX - translateX, baseY - translateY, baseW, baseH);
    }

    public final int getClipX() {
        return gfx.getClipX();
    }

    public final int getClipY() {
        return gfx.getClipY();
    }

    public final int getClipWidth() {
        return gfx.getClipWidth();
    }

    public final int getClipHeight() {
        return gfx.getClipHeight();
    }

    private int[] currentClip() {
        // Clips are kept untranslated, so a pop after the origin moved still restores the same
        // target area.
        return new int[] { gfx.getClipX() + translateX, gfx.getClipY() + translateY,
                gfx.getClipWidth(), gfx.getClipHeight() };
    }

    private void applyClip(int[] c) {
        gfx.setClip(c[0] - translateX, c[1] - translateY, c[2], c[3]);
    }

    // ---- drawing state -------------------------------------------------------------------

    /** Saves colour, font, stroke and clip; restore puts them back. */
    public final void save() {
        int[] c = currentClip();
        // An entry holds 7 ints. begin() widens its entry to 9 so that it can carry the
        // translation.
        stateStack.addElement(new int[] { gfx.getColor(), fontId, gfx.getStrokeStyle(), c[0], c[1], c[2], c[3] });
    }

    /** Puts back the state saved by the last save; without one nothing changes. */
    public final void restore() {
        int n = stateStack.size();
        if (n == 0) {
            return;
        }
        int[] s = (int[]) stateStack.elementAt(n - 1);
        stateStack.removeElementAt(n - 1);
        gfx.setColor(s[0]);
        // A font id of -1 means no font was set through this wrapper. In that case the current
        // font is left alone.
        if (s[1] >= 0) {
            setFont(s[1]);
        }
        gfx.setStrokeStyle(s[2]);
        applyClip(new int[] { s[3], s[4], s[5], s[6] });
    }

    /**
     * Starts painting outside the page paint: saves the whole state including the translation,
     * then draws from the target's origin with the full clip. end() undoes it.
     */
    public final void begin() {
        save();
        int[] s = (int[]) stateStack.lastElement();
        int[] t = new int[s.length + 2];
        System.arraycopy(s, 0, t, 0, s.length);
        t[s.length] = translateX;
        t[s.length + 1] = translateY;
        // The 7-int entry just pushed by save() is replaced with the 9-int copy.
        stateStack.setElementAt(t, stateStack.size() - 1);
        setTranslation(0, 0);
        resetClip();
    }

    /** Ends what begin() started: translation and state are put back. */
    public final void end() {
        if (stateStack.isEmpty()) {
            return;
        }
        int[] s = (int[]) stateStack.lastElement();
        // An entry from a plain save() has 7 ints. end() then only pops it and leaves the
        // translation as it is.
        if (s.length > 7) {
            setTranslation(s[7], s[8]);
        }
        restore();
    }

    public final void setColor(int rgb) {
        gfx.setColor(rgb);
    }

    /** Selects a font by the browser's font id. */
    public final void setFont(int id) {
        fontId = id;
        gfx.setFont(StringUtil.toFont(id));
    }

    /** Stroke style: Graphics.DOTTED (1) draws dotted lines, any other value solid ones. */
    public final void setStrokeStyle(int style) {
        // MIDP setStrokeStyle rejects values other than SOLID and DOTTED with
        // IllegalArgumentException. Mapping everything else to SOLID avoids that.
        gfx.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    // ---- shapes --------------------------------------------------------------------------

    public final void drawLine(int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1, y1, x2, y2);
    }

    /** Outline in the lcdui sense: covers w + 1 by h + 1 pixels. */
    public final void drawRect(int x, int y, int w, int h) {
        gfx.drawRect(x, y, w, h);
    }

    /** Outline drawn with the given stroke style (see setStrokeStyle); the stroke is kept. */
    public final void drawRect(int x, int y, int w, int h, int style) {
        int old = gfx.getStrokeStyle();
        setStrokeStyle(style);
        gfx.drawRect(x, y, w, h);
        gfx.setStrokeStyle(old);
    }

    /** Outline covering exactly w by h pixels. */
    public final void drawBox(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            // lcdui drawRect spans w + 1 pixels, so w - 1 is passed: w = 10 covers 10 pixels. A
            // zero or negative size draws nothing.
            gfx.drawRect(x, y, w - 1, h - 1);
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        gfx.fillRect(x, y, w, h);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Filled round dot inside the w by h box. */
    public final void fillDot(int x, int y, int w, int h) {
        gfx.fillArc(x, y, w, h, 0, 360);
    }

    /** Filled round dot of 8 by 8 pixels with its top left at (x, y). */
    public final void drawDot(int x, int y) {
        gfx.fillArc(x, y, 8, 8, 0, 360);
    }

    /** Bar standing for text that is too small to draw: the clip height of the row, less a pixel each side. */
    public final void drawTextBar(int x, int y, int w, int color) {
        int h = gfx.getClipHeight() - 2;
        gfx.setColor(color);
        // The bar is at least 1 pixel high, even when the clip is 2 pixels or less.
        gfx.fillRect(x, y + 1, w, h < 1 ? 1 : h);
    }

    /**
     * Fills the box with steps horizontal bands, band i in palette[start + i], top to bottom.
     * With one step it is a plain fill in palette[start].
     */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, int start, int steps) {
        if (palette == null || steps <= 0 || h <= 0) {
            return;
        }
        for (int i = 0; i < steps; i++) {
            // Integer band edges spread the remainder: h = 10 and steps = 3 give edges 0, 3, 6,
            // 10, so heights 3, 3, 4. palette must hold entries up to start + steps - 1.
            int y0 = y + h * i / steps;
            int y1 = y + h * (i + 1) / steps;
            // With more steps than pixels some bands are empty and get skipped.
            if (y1 > y0) {
                gfx.setColor(palette[start + i]);
                gfx.fillRect(x, y0, w, y1 - y0);
            }
        }
    }

    /** Smooth gradient from color1 to color2: direction 0 top to bottom, otherwise left to right. */
    public final void fillGradientRect(int x, int y, int w, int h, int color1, int color2, int direction) {
        int n = direction == 0 ? h : w;
        for (int i = 0; i < n; i++) {
            // Dividing by n - 1 makes the last line exactly color2. With one line the divisor is 1
            // and the line gets color1.
            gfx.setColor(blend(color1, color2, i, n <= 1 ? 1 : n - 1));
            if (direction == 0) {
                gfx.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                gfx.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /** The colour at step i of n between c1 and c2 (per RGB channel). */
    static int blend(int c1, int c2, int i, int n) {
        // Each channel is masked after shifting, so alpha bits are dropped.
        int r = channel(c1 >> 16, c2 >> 16, i, n);
        int g = channel(c1 >> 8, c2 >> 8, i, n);
        int b = channel(c1, c2, i, n);
        return (r << 16) | (g << 8) | b;
    }

    private static int channel(int a, int b, int i, int n) {
        a &= 0xff;
        b &= 0xff;
        // b - a may be negative, and the division rounds toward zero. From 0x00 to 0xFF at i = 1,
        // n = 2 the channel is 127.
        return a + (b - a) * i / n;
    }

    /**
     * Frame: outline in palette[index], inside filled with the bands palette[index + 1] ..
     * palette[index + steps - 1].
     */
    public final void drawFrame(int[] palette, int x, int y, int w, int h, int index, int steps) {
        // The inside is w - 2 by h - 2. With steps 1 it gets no bands and only the outline is
        // drawn.
        fillGradient(palette, x + 1, y + 1, w - 2, h - 2, index + 1, steps - 1);
        gfx.setColor(palette[index]);
        drawBox(x, y, w, h);
    }

    /** Raised border: top and left in palette[index], bottom and right in palette[index + 1]. */
    public final void drawBorder(int x, int y, int w, int h, int[] palette, int index) {
        gfx.setColor(palette[index]);
        gfx.drawLine(x, y, x + w - 1, y);
        gfx.drawLine(x, y, x, y + h - 1);
        gfx.setColor(palette[index + 1]);
        gfx.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        gfx.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    // ---- images --------------------------------------------------------------------------

    public final void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            gfx.drawImage(img, x, y, anchor);
        }
    }

    /** Draws the image and lays the (translucent) mark image over the same rectangle. */
    public final void drawMarkedImage(Image img, Image mark, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        gfx.drawImage(img, x, y, anchor);
        drawMark(mark, x, y, img.getWidth(), img.getHeight(), anchor);
    }

    /** Tiles the (translucent) mark image over the w by h rectangle placed by anchor. */
    public final void drawMark(Image mark, int x, int y, int w, int h, int anchor) {
        if (mark == null) {
            return;
        }
        int left = anchorX(x, w, anchor);
        int top = anchorY(y, h, anchor);
        // The clip is narrowed only for the tiles. popClip undoes it.
        pushClip();
        // Tiles start at the rectangle's top left and may run past its right and bottom. The
        // intersected clip cuts them off.
        gfx.clipRect(left, top, w, h);
        tile(mark, left, top, w, h);
        popClip();
    }

    /** Tiles the image over the rectangle (which is placed by anchor), clipped to it. */
    public final void drawBackground(Image img, int x, int y, int w, int h, int anchor) {
        drawMark(img, x, y, w, h, anchor);
    }

    /**
     * Draws copies of the image in a row from (x1, y1) towards (x2, y2), one image width apart,
     * stopping before the end point. The row may run left or right.
     */
    public final void drawRepeat(Image img, int x1, int y1, int x2, int y2) {
        if (img == null) {
            return;
        }
        // A step of 1 is used for a zero width to keep the division below from failing.
        int step = img.getWidth() > 0 ? img.getWidth() : 1;
        int count = Math.abs(x2 - x1) / step;
        int dir = x2 < x1 ? -1 : 1;
        for (int i = 0; i < count; i++) {
            // y moves evenly from y1 toward y2. With x1 = 0, x2 = 50 and width 16, count is 3 and
            // copies go at 0, 16 and 32.
            gfx.drawImage(img, x1 + dir * i * step, y1 + (y2 - y1) * i / (count == 0 ? 1 : count), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame of an animation strip: frames are squares stacked top to bottom (frame
     * height = image width). An image that is no such strip is drawn whole.
     */
    public final void drawImageFrame(Image img, int frame, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // A strip needs a height that is a whole multiple of the width, with more than one frame.
        if (w <= 0 || h <= w || h % w != 0) {
            gfx.drawImage(img, x, y, anchor);
            return;
        }
        int frames = h / w;
        // Frame numbers wrap both ways: frame -1 of 4 gives frame 3.
        int f = ((frame % frames) + frames) % frames;
        gfx.drawRegion(img, 0, f * w, w, w, 0, x, y, anchor);
    }

    /**
     * Moves the w by h block at (sx, sy) of the target image to (dx, dy). source is the image
     * this Graphics2 draws into and temp a second image at least w by h, used as the go-between.
     */
    public final void copyArea(int sx, int sy, int w, int h, int dx, int dy, Image source, Image temp) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Graphics t = temp.getGraphics();
        // MIDP drawRegion refuses an image as source when it is also the destination, so the block
        // goes through temp. temp must be a mutable image to have a Graphics.
        t.drawRegion(source, sx, sy, w, h, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.drawRegion(temp, 0, 0, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    private void tile(Image img, int x, int y, int w, int h) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (iw <= 0 || ih <= 0) {
            return;
        }
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                gfx.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static int anchorX(int x, int w, int anchor) {
        // HCENTER is checked before RIGHT. LEFT or no horizontal flag keeps x.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private static int anchorY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        return y;
    }

    // ---- text ----------------------------------------------------------------------------

    /** Draws the string with its top left at (x, y). */
    public final void drawString(String s, int x, int y) {
        if (s != null) {
            gfx.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws len chars of s from off with their top left at (x, y). */
    public final void drawChars(char[] s, int off, int len, int x, int y) {
        if (s != null && len > 0) {
            gfx.drawChars(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** One line of text aligned in the box (1 left/top, 2 centre, 3 right/bottom); it may overflow. */
    public final void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawString(s, x, y, w, h, hAlign, vAlign, null, false, 1);
    }

    /**
     * Text aligned in the box. A line wider than w is cut and ends in ellipsis (when not null).
     * clip limits the drawing to the box. lines is the most lines to use: 1 draws one line,
     * 0 wraps the text over as many lines as fit in h.
     */
    public final void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            String ellipsis, boolean clip, int lines) {
        if (s == null || s.length() == 0) {
            return;
        }
        Font font = gfx.getFont();
        int lh = font.getHeight();
        String[] rows;
        if (lines == 1) {
            // One line is cut to fit, never wrapped.
            rows = new String[] { fit(font, s, w, ellipsis) };
        } else {
            // Zero or negative lines means as many as h holds, but at least one.
            int max = lines > 0 ? lines : (h / lh > 0 ? h / lh : 1);
            rows = wrap(font, s.toCharArray(), w, max, ellipsis);
        }
        if (clip) {
            pushClip();
            gfx.clipRect(x, y, w, h);
        }
        int total = rows.length * lh;
        // A block taller than h starts above y when centred or bottom-aligned.
        int top = vAlign == 2 ? y + (h - total) / 2 : vAlign == 3 ? y + h - total : y;
        for (int i = 0; i < rows.length; i++) {
            int rw = font.stringWidth(rows[i]);
            int left = hAlign == 2 ? x + (w - rw) / 2 : hAlign == 3 ? x + w - rw : x;
            gfx.drawString(rows[i], left, top + i * lh, Graphics.TOP | Graphics.LEFT);
        }
        if (clip) {
            popClip();
        }
    }

    /** Wraps the chars over the box width, top down, and stops at the box bottom. */
    public final void drawWrapped(char[] text, int x, int y, int w, int h) {
        drawWrapped(text, x, y, w, h, 0, 1);
    }

    /**
     * Wraps the chars over the box width with gap extra pixels between lines; each line is
     * aligned by align (1 left, 2 centre, 3 right). Lines below the box are not drawn.
     */
    public final void drawWrapped(char[] text, int x, int y, int w, int h, int gap, int align) {
        if (text == null) {
            return;
        }
        Font font = gfx.getFont();
        int step = font.getHeight() + gap;
        // The gap is needed only between rows, hence h + gap. With font height 12, gap 2 and h 40
        // that gives 42 / 14 = 3 rows.
        int max = step > 0 ? (h + gap) / step : 0;
        if (max <= 0) {
            return;
        }
        String[] rows = wrap(font, text, w, max, null);
        for (int i = 0; i < rows.length; i++) {
            int rw = font.stringWidth(rows[i]);
            int left = align == 2 ? x + (w - rw) / 2 : align == 3 ? x + w - rw : x;
            gfx.drawString(rows[i], left, y + i * step, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** s cut to fit w; a cut string ends in ellipsis (if not null). */
    static String fit(Font font, String s, int w, String ellipsis) {
        if (font.stringWidth(s) <= w) {
            return s;
        }
        String tail = ellipsis == null ? "" : ellipsis;
        // room can go negative when the ellipsis is wider than w. Then n reaches 0 and only the
        // ellipsis is returned.
        int room = w - font.stringWidth(tail);
        int n = s.length();
        while (n > 0 && font.substringWidth(s, 0, n) > room) {
            n--;
        }
        return s.substring(0, n) + tail;
    }

    /**
     * Breaks the chars into lines no wider than w, at spaces where possible, at most max lines;
     * when text remains after the last line that line ends in ellipsis (if not null).
     */
    static String[] wrap(Font font, char[] text, int w, int max, String ellipsis) {
        Vector rows = new Vector();
        int pos = 0;
        int len = text.length;
        while (pos < len && rows.size() < max) {
            if (text[pos] == '\n') {
                // A newline at the start of a row gives an empty row.
                rows.addElement("");
                pos++;
                continue;
            }
            int end = pos;
            int lastSpace = -1;
            // The width of chars pos..end is measured with end included. The scan stops at the
            // first char that would overflow, or at a newline.
            while (end < len && text[end] != '\n' && font.charsWidth(text, pos, end - pos + 1) <= w) {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A single char wider than w still takes a row of its own, so the loop always moves
            // forward.
            if (end == pos) {
                end = pos + 1;
            } else if (end < len && text[end] != '\n' && lastSpace > pos) {
                end = lastSpace + 1;
            }
            // trim drops the space left at the break, along with any leading spaces.
            rows.addElement(new String(text, pos, end - pos).trim());
            pos = end;
            // The newline that ended the row is consumed so it does not add an empty row.
            if (pos < len && text[pos] == '\n') {
                pos++;
            }
        }
        // An ellipsis is added only when text was left over after max rows.
        if (pos < len && ellipsis != null && rows.size() > 0) {
            int last = rows.size() - 1;
            String tail = (String) rows.elementAt(last);
            // When tail plus ellipsis fits it is kept whole. Otherwise fit cuts it and appends the
            // ellipsis again, so the row still ends in it.
            rows.setElementAt(fit(font, tail + ellipsis, w, ellipsis), last);
        }
        String[] out = new String[rows.size()];
        rows.copyInto(out);
        return out;
    }
}
