package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A floating widget over the page (touch buttons, progress bar) and, after init(), a container
 * of such widgets. It has screen bounds, padding, an optional icon, an ARGB background colour
 * for the normal and the pressed look, and tells its listener when it is pressed or released.
 * flags bit 2 marks an element that takes hover (the pressed look while the pointer is on it).
 */
public class LayoutElement {

    /** {x, y, width, height} on the screen. */
    public int[] bounds = new int[4];

    /** Bit 2: the element takes hover. */
    public int flags;

    /** Gap between the bounds and the painted background. */
    public int margin;

    /** Padding {left, top, right, bottom} around the content. */
    public int[] padding = new int[4];

    /** Background colours (ARGB; alpha 0 paints no background). */
    public int color;
    public int pressedColor;

    public Image image;

    public BrowserListener listener;

    public boolean pressed;

    public boolean visible = true;

    /** Child elements once init() has made this a container, else null. */
    public Vector children;

    /** Makes this element a container with no children. */
    public final void init() {
        children = new Vector();
    }

    public final void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** An element without an icon has the fixed row height its subclass gives. */
    public boolean hasFixedHeight() {
        return image == null;
    }

    /** Height of the content: the icon (if any) plus the top and bottom padding. */
    public int getPreferredHeight() {
        return padding[1] + padding[3] + (image == null ? 0 : image.getHeight());
    }

    public final boolean contains(int x, int y) {
        return x >= bounds[0] && y >= bounds[1] && x < bounds[0] + bounds[2] && y < bounds[1] + bounds[3];
    }

    public final void add(LayoutElement child) {
        if (child != null && !children.contains(child)) {
            children.addElement(child);
        }
    }

    public final void remove(LayoutElement child) {
        if (child != null && children != null) {
            children.removeElement(child);
        }
    }

    public final int getCount() {
        return children == null ? 0 : children.size();
    }

    public final LayoutElement getChild(int index) {
        return (LayoutElement) children.elementAt(index);
    }

    /** Shows or hides an element; a null element is ignored. */
    public static void setVisible(LayoutElement element, boolean visible) {
        if (element != null) {
            element.visible = visible;
        }
    }

    /**
     * The deepest visible element under the point: a child (the last added first), else this
     * element when the point is inside it, else null.
     */
    public final LayoutElement hitTest(int x, int y) {
        if (!visible || !contains(x, y)) {
            return null;
        }
        for (int i = getCount() - 1; i >= 0; i--) {
            LayoutElement hit = getChild(i).hitTest(x, y);
            if (hit != null) {
                return hit;
            }
        }
        return this;
    }

    /**
     * Pointer event on this element: 0 press, 1 drag, 2 release. A press shows the pressed
     * look and a release ends it; the listener hears every event and its answer is returned.
     * An element without a listener (such as a container) takes no pointer events.
     */
    public final boolean handlePointer(int event) {
        if (listener == null) {
            return false;
        }
        if (event == 0) {
            pressed = true;
        } else if (event == 2) {
            pressed = false;
        }
        return listener.onElementPointer(this, event);
    }

    public final void hover() {
        pressed = true;
    }

    public final void unhover() {
        pressed = false;
    }

    public final boolean isPressed() {
        return pressed;
    }

    /** Paints the background in the normal or pressed colour and the icon centred. */
    public void paint(Graphics2 g) {
        int argb = pressed ? pressedColor : color;
        if ((argb >>> 24) != 0) {
            fillTranslucent(g.getGraphics(), bounds[0] + margin, bounds[1] + margin,
                    bounds[2] - 2 * margin, bounds[3] - 2 * margin, argb);
        }
        if (image != null) {
            g.drawImage(image, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Paints this element and then its visible children over it. */
    public final void paintAll(Graphics2 g) {
        if (!visible) {
            return;
        }
        paint(g);
        for (int i = 0; i < getCount(); i++) {
            getChild(i).paintAll(g);
        }
    }

    /** Paints only the part inside area {x, y, w, h}. */
    public final void paintArea(Graphics2 g, int[] area) {
        g.pushClip();
        g.clipRect(area[0], area[1], area[2], area[3]);
        paintAll(g);
        g.popClip();
    }

    private static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
