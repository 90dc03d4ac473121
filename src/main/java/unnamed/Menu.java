package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up/options menu with submenus. Each item is an Object[] {int[] {command, kind, enabled},
 * Menu submenu or null, String label}. The menu type (e.g. -126 main, -121 file browser,
 * 0..5 page menus) tells the page stack how to enable the items and where to send the chosen
 * command. Keys move the selection over the enabled items; when the items do not fit on the
 * screen the first and last rows become scroll rows (isScrollUp/isScrollDown).
 */
public class Menu {

    public static final int KIND_ITEM = 0;
    public static final int KIND_OPTION = 1;
    public static final int KIND_SPECIAL = 2;
    public static final int KIND_SEPARATOR = 3;

    /** The synthetic scroll rows returned by itemAt. */
    private static final Object[] SCROLL_UP = new Object[] { new int[] { -1, KIND_SEPARATOR, 0 }, null, null };
    private static final Object[] SCROLL_DOWN = new Object[] { new int[] { -1, KIND_SEPARATOR, 0 }, null, null };

    /** Space for menus: the screen without the soft-key bar. */
    private static int screenWidth = 240;
    private static int screenHeight = 320;

    /** Touch screens get taller rows. */
    public static boolean touchMode;

    public final int type;

    public final Vector items = new Vector();

    /** Index in items of the selected item, -1 for none. */
    public int selected = -1;

    public boolean visible;

    /** True from opening to closing: the menu takes the pointer events. */
    public boolean capturing;

    public Menu parent;

    private Menu openSub;

    /** First item shown when not all fit. */
    private int top;

    private int x, y, width, height;

    /** Font of the rows: the one last painted with (the default font until then). */
    private Font font;

    public Menu() {
        this(0);
    }

    public Menu(int type) {
        this.type = type;
    }

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // ---- building ----------------------------------------------------------------------------

    public final void addItem(String label, int command) {
        add(label, command, KIND_ITEM, null);
    }

    /** An item showing a setting that the command switches. */
    public final void addOption(String label, int command) {
        add(label, command, KIND_OPTION, null);
    }

    /** An item set apart from the others (drawn in the highlight colour). */
    public final void addSpecialItem(String label, int command) {
        add(label, command, KIND_SPECIAL, null);
    }

    public final void addSeparator() {
        add(null, -1, KIND_SEPARATOR, null);
    }

    /** Adds an item that opens a new, empty submenu of the same type, and returns the submenu. */
    public final Menu addSubMenu(String label, int command) {
        Menu sub = new Menu(type);
        sub.parent = this;
        add(label, command, KIND_ITEM, sub);
        return sub;
    }

    private void add(String label, int command, int kind, Menu sub) {
        items.addElement(new Object[] { new int[] { command, kind, kind == KIND_SEPARATOR ? 0 : 1 }, sub, label });
    }

    // ---- items -------------------------------------------------------------------------------

    public static int getCommand(Object item) {
        return ((int[]) ((Object[]) item)[0])[0];
    }

    public static boolean isEnabled(Object item) {
        return item != null && ((int[]) ((Object[]) item)[0])[2] != 0;
    }

    /** Separators and scroll rows stay disabled. */
    public static void setEnabled(Object item, boolean enabled) {
        int[] d = (int[]) ((Object[]) item)[0];
        if (d[1] != KIND_SEPARATOR) {
            d[2] = enabled ? 1 : 0;
        }
    }

    public static boolean hasSubMenu(Object item) {
        return item != null && ((Object[]) item)[1] != null;
    }

    public static boolean isScrollUp(Object item) {
        return item == SCROLL_UP;
    }

    public static boolean isScrollDown(Object item) {
        return item == SCROLL_DOWN;
    }

    public final int getItemCount() {
        return items.size();
    }

    /** The item at index, or null outside the list. */
    public final Object getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    public final Object getSelectedItem() {
        return getItem(selected);
    }

    public final void select(int index) {
        if (index >= 0 && index < items.size()) {
            selected = index;
            showSelected();
        }
    }

    public final void highlight(Object item) {
        select(items.indexOf(item));
    }

    public final void clearSelection() {
        selected = -1;
    }

    /** Moves the selection to the previous enabled item, wrapping to the last. */
    public final void scrollUp() {
        move(-1);
    }

    /** Moves the selection to the next enabled item, wrapping to the first. */
    public final void scrollDown() {
        move(1);
    }

    private void move(int dir) {
        int n = items.size();
        int i = selected;
        for (int k = 0; k < n; k++) {
            i = i + dir;
            if (i < 0) {
                i = n - 1;
            } else if (i >= n) {
                i = 0;
            }
            if (isEnabled(items.elementAt(i))) {
                selected = i;
                showSelected();
                return;
            }
        }
    }

    // ---- submenus ------------------------------------------------------------------------------

    public final Menu getSubMenu(int index) {
        Object item = getItem(index);
        if (item == null) {
            return null;
        }
        return (Menu) ((Object[]) item)[1];
    }

    public final Menu getOpenSubMenu() {
        return openSub != null && openSub.visible ? openSub : null;
    }

    /** The deepest open submenu, or this menu when none is open. */
    public final Menu getActive() {
        Menu sub = getOpenSubMenu();
        return sub == null ? this : sub.getActive();
    }

    public final boolean hasParent() {
        return parent != null;
    }

    /** Making a menu active closes its open submenu; making it inactive closes it. */
    public final void setActive(boolean active) {
        if (!active) {
            close();
            return;
        }
        Menu sub = getOpenSubMenu();
        if (sub != null) {
            sub.close();
        }
    }

    // ---- opening, closing and geometry ---------------------------------------------------------

    /**
     * Opens the menu with its top left at (x, y); x = -1 centres it. It is moved back onto the
     * screen where it would stick out, and a submenu opens to the left of its parent then.
     */
    public final void setPosition(int x, int y) {
        layout();
        if (x == -1) {
            x = (screenWidth - width) / 2;
        }
        open(x, y);
        clampPosition();
    }

    /** Moves the menu back onto the screen where it sticks out; a submenu goes left of its parent. */
    private void clampPosition() {
        if (x + width > screenWidth) {
            x = parent != null ? parent.x - width + 2 : screenWidth - width;
        }
        if (y + height > screenHeight) {
            y = screenHeight - height;
        }
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;
    }

    /** Opens the menu at the left edge with its bottom at y (above the soft-key bar). */
    public final void setBottom(int y) {
        layout();
        int top = y - height;
        open(0, top < 0 ? 0 : top);
    }

    private void open(int x, int y) {
        this.x = x;
        this.y = y;
        visible = true;
        capturing = true;
        top = 0;
        selected = -1;
        move(1);
        if (parent != null) {
            parent.openSub = this;
        }
    }

    public final void close() {
        Menu sub = getOpenSubMenu();
        if (sub != null) {
            sub.close();
        }
        visible = false;
        capturing = false;
        if (parent != null && parent.openSub == this) {
            parent.openSub = null;
        }
    }

    public final boolean contains(int px, int py) {
        return visible && px >= x && py >= y && px < x + width && py < y + height;
    }

    public final int getRight() {
        return x + width;
    }

    /** Screen y of the item's row (of the nearest row when the item is scrolled out of view). */
    public final int getItemY(int index) {
        int row = index - top + (scrolls() ? 1 : 0);
        int rows = visibleRows();
        if (row < 0) {
            row = 0;
        } else if (row >= rows) {
            row = rows - 1;
        }
        return y + 1 + row * rowHeight();
    }

    /** The item under the point: an item, one of the scroll rows, or null. */
    public final Object itemAt(int px, int py) {
        if (!contains(px, py)) {
            return null;
        }
        int row = (py - y - 1) / rowHeight();
        int rows = visibleRows();
        if (scrolls()) {
            if (row <= 0) {
                return SCROLL_UP;
            }
            if (row >= rows - 1) {
                return SCROLL_DOWN;
            }
            row--;
        }
        return getItem(top + row);
    }

    private Font font() {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font;
    }

    private int rowHeight() {
        return font().getHeight() + (touchMode ? 14 : 6);
    }

    /** Whether the items need scroll rows. */
    private boolean scrolls() {
        return (items.size() * rowHeight() + 2) > screenHeight;
    }

    /** Rows on screen, scroll rows included. */
    private int visibleRows() {
        int max = (screenHeight - 2) / rowHeight();
        return items.size() < max ? items.size() : max;
    }

    /** Rows left for items. */
    private int itemRows() {
        return visibleRows() - (scrolls() ? 2 : 0);
    }

    /** Scrolls an open menu so the selected item is shown. */
    private void showSelected() {
        if (!visible || selected < 0) {
            return;
        }
        int rows = itemRows();
        if (rows <= 0) {
            return;
        }
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    private void layout() {
        int w = 0;
        for (int i = 0; i < items.size(); i++) {
            String label = (String) ((Object[]) items.elementAt(i))[2];
            if (label != null) {
                int lw = font().stringWidth(label);
                if (lw > w) {
                    w = lw;
                }
            }
        }
        w += 2 * rowHeight();
        width = w > screenWidth ? screenWidth : w;
        height = visibleRows() * rowHeight() + 2;
    }

    // ---- painting ------------------------------------------------------------------------------

    /** Paints the menu and its open submenu over it. */
    public final void paint(Graphics2 g) {
        if (!visible) {
            return;
        }
        Graphics raw = g.getGraphics();
        if (raw.getFont() != font) {
            font = raw.getFont();
        }
        // Sized again with the font painted with and the screen size the page stack set after
        // placing the menu, and moved back onto the screen.
        layout();
        clampPosition();
        int rh = rowHeight();
        g.setColor(0xF4F4F4);
        g.fillRect(x, y, width, height);
        g.setColor(0x606060);
        g.drawBox(x, y, width, height);
        int row = 0;
        int ry = y + 1;
        if (scrolls()) {
            arrow(g, ry, rh, true);
            ry += rh;
            row++;
        }
        int rows = itemRows();
        for (int i = top; i < items.size() && i < top + rows; i++) {
            paintItem(g, (Object[]) items.elementAt(i), i == selected, ry, rh);
            ry += rh;
        }
        if (scrolls()) {
            arrow(g, y + 1 + (visibleRows() - 1) * rh, rh, false);
        }
        Menu sub = getOpenSubMenu();
        if (sub != null) {
            sub.paint(g);
        }
    }

    private void paintItem(Graphics2 g, Object[] item, boolean sel, int ry, int rh) {
        int[] d = (int[]) item[0];
        if (d[1] == KIND_SEPARATOR) {
            g.setColor(0xB0B0B0);
            g.drawLine(x + 4, ry + rh / 2, x + width - 5, ry + rh / 2);
            return;
        }
        if (sel) {
            g.setColor(0x3070C0);
            g.fillRect(x + 1, ry, width - 2, rh);
        }
        int color = d[2] == 0 ? 0xA0A0A0 : sel ? 0xFFFFFF : d[1] == KIND_SPECIAL ? 0x3070C0 : 0x000000;
        g.setColor(color);
        if (d[1] == KIND_OPTION) {
            g.fillDot(x + rh / 2 - 2, ry + rh / 2 - 2, 4, 4);
        }
        String label = (String) item[2];
        if (label != null) {
            g.getGraphics().drawString(Graphics2.fit(font(), label, width - 2 * rh, "..."), x + rh, ry + (rh - font().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (item[1] != null) {
            int ax = x + width - rh / 2 - 2;
            int ay = ry + rh / 2;
            g.fillTriangle(ax, ay - 4, ax, ay + 4, ax + 4, ay);
        }
    }

    private void arrow(Graphics2 g, int ry, int rh, boolean up) {
        int cx = x + width / 2;
        int cy = ry + rh / 2;
        g.setColor(0x606060);
        if (up) {
            g.fillTriangle(cx - 5, cy + 3, cx + 5, cy + 3, cx, cy - 3);
        } else {
            g.fillTriangle(cx - 5, cy - 3, cx + 5, cy - 3, cx, cy + 3);
        }
    }
}
