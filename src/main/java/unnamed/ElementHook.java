package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Choice pop-up over a page element (the text run at child index of a layout box): it lists
 * the element's choices under it, follows the text typed in the input box (setText picks the
 * first choice that starts with it) and the cursor keys (moveCursor), and marks the element
 * while the page paints it (onPaint). The canvas keeps the open one and paints it over the page.
 */
public final class ElementHook {

    private final LayoutBox box;
    private final int index;
    private final String[] choices;

    /** Index of the chosen choice. */
    public int selected;

    /** Text typed so far. */
    public String text = "";

    private final int x, y, width;

    private boolean open = true;

    public ElementHook(LayoutBox box, int index, String[] choices, int selected, int x, int y, int width) {
        this.box = box;
        this.index = index;
        this.choices = choices;
        this.selected = selected;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** Takes the typed text and chooses the first choice starting with it (any case). */
    public void setText(String s) {
        // A null text counts as empty. The empty key matches the first choice, so clearing the
        // text selects index 0 when there are choices. When nothing matches, selected keeps its
        // old value.
        text = s == null ? "" : s;
        String key = text.toLowerCase();
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].toLowerCase().startsWith(key)) {
                selected = i;
                return;
            }
        }
    }

    /** Moves the choice by step, wrapping at both ends. */
    public void moveCursor(byte step) {
        int n = choices.length;
        if (n > 0) {
            // Java's % keeps the sign of the left side, so the extra + n and % n turn negatives
            // into a wrap. With selected 0, step -1 and n 3 the result is (-1 + 3) % 3 = 2.
            selected = ((selected + step) % n + n) % n;
        }
    }

    public void close() {
        open = false;
    }

    /** Called before the page paints a text run: the hooked run gets a highlight behind it. */
    public void onPaint(LayoutBox runBox, int runIndex, Graphics2 g) {
        if (open && runBox == box && runIndex == index) {
            g.setColor(0xFFF0A0);
            // This fills the whole current clip, so the highlight covers the area the caller
            // clipped to for the run.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    /** Paints the list of choices under the element, the chosen one highlighted. */
    public void paint(Graphics2 g) {
        if (!open || choices.length == 0) {
            return;
        }
        Font f = g.getGraphics().getFont();
        // Each row gets 2 pixels of padding above and below the text.
        int rh = f.getHeight() + 4;
        g.save();
        // The list may reach past the page's clip. save and restore put back the clip and colour
        // afterwards.
        g.resetClip();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, width, rh * choices.length);
        for (int i = 0; i < choices.length; i++) {
            int ry = y + i * rh;
            if (i == selected) {
                g.setColor(0x3070C0);
                g.fillRect(x, ry, width, rh);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x000000);
            }
            g.getGraphics().drawString(Graphics2.fit(f, choices[i], width - 4, "..."), x + 2, ry + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x606060);
        // drawBox covers exactly width by the rows' height, so the border stays on the filled
        // area.
        g.drawBox(x, y, width, rh * choices.length);
        g.restore();
    }
}
