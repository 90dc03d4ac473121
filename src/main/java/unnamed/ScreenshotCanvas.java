package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas base of the main canvas. It paints into a frame image that is kept between frames
 * (so a frame may repaint only the parts named in its flags) and copies the frame to the
 * screen. The lcdui callbacks are passed on: paint to onRender(Graphics2), keys to
 * onKeyPressed/Released/Repeated, pointer events to onPointerPressed/Released/Dragged.
 * The subclass collects what needs painting in flags (invalidate, addFlags) and reads and
 * clears them at the start of onRender.
 */
public abstract class ScreenshotCanvas extends Canvas {

    /** Repaint mask pending for the next frame (bits chosen by the subclass). */
    public int flags;

    /** The frame the views paint into; null while the canvas is hidden. */
    private Image frame;

    private Graphics2 frameGraphics;

    /** The screen Graphics, only while paint runs. */
    private Graphics screen;

    public abstract void onRender(Graphics2 g);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onKeyRepeated(int keyCode);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void onPointerDragged(int x, int y);

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // The frame is rebuilt when it is missing after hideNotify, or when the canvas size
        // changed. A new frame needs a new Graphics2 wrapper.
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = Image.createImage(w, h);
            frameGraphics = null;
        }
        // getGraphics gives a fresh Graphics each frame, rebound at full size. Clip and
        // translation left from the last frame do not carry over.
        Graphics fg = frame.getGraphics();
        if (frameGraphics == null) {
            frameGraphics = new Graphics2(fg);
        }
        frameGraphics.bind(fg, 0, 0, w, h);
        // screen is set only while onRender runs, so that flushRegion can copy to it. The finally
        // block clears it even when rendering throws.
        screen = g;
        try {
            onRender(frameGraphics);
            // The final copy covers the whole canvas, whatever clip g arrived with.
            g.setClip(0, 0, w, h);
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        } finally {
            screen = null;
        }
    }

    /**
     * Copies the given part of the frame to the screen at once, while the rest of the frame is
     * still being painted. (x, y) is in g's translated coordinates. Outside paint nothing is
     * on screen to copy to, so the region waits for the copy at the end of the next frame.
     */
    public final void flushRegion(Graphics2 g, int x, int y, int w, int h) {
        Graphics s = screen;
        if (s == null || frame == null) {
            return;
        }
        // The clip is in screen coordinates, so g's translation is added. Example: a region at
        // (10, 5) with g translated by (0, 40) shows at (10, 45). The whole frame is drawn, but
        // only the clipped part appears.
        s.setClip(x + g.translateX, y + g.translateY, w, h);
        s.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        s.setClip(0, 0, getWidth(), getHeight());
    }

    /** Adds to the pending repaint mask without asking for a repaint. */
    public final void addFlags(int mask) {
        flags |= mask;
    }

    /** Adds to the pending repaint mask and asks for a repaint. */
    public final void invalidate(int mask) {
        flags |= mask;
        repaint();
    }

    /** Asks for a repaint when something is pending in flags; otherwise the screen stays. */
    public final void refreshScreen() {
        if (flags != 0) {
            repaint();
        }
    }

    /** The canvas is shown again: the frame is rebuilt for the current size. */
    public void resume() {
        // The new frame is blank, so nothing painted before the canvas was hidden remains in it.
        frame = Image.createImage(getWidth(), getHeight());
        frameGraphics = null;
    }

    /** While another screen is shown the frame is let go, to free its memory. */
    protected void hideNotify() {
        // The next paint sees the null frame and builds a new one.
        frame = null;
        frameGraphics = null;
    }

    protected final void keyPressed(int keyCode) {
        onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        onKeyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        onKeyRepeated(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }
}
