package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The key-code tests of the browser's key scheme (game actions 1 up, 6 down, 2 left, 5 right,
 * 8 fire; raw arrow codes -1..-4 and fire -5; -6/-7 soft keys; digits, '*' and '#' as their
 * characters), and the window switcher: a panel over the canvas (canvas mode 3) with one icon
 * per open window (records of kind 49) and the list of window titles (kind 50). Left/right
 * move the focused icon, up/down the marked title, fire switches to the focused window.
 */
public final class KeyMapper {

    private static KeyMapper instance;

    public AppMidlet app;

    /** The page stack of the panel. */
    public PageStack page;

    /** The panel's page. */
    public Board board;

    /** The window titles; the marked one is list.selected. */
    public Menu list;

    /** Window index of the focused icon. */
    public int focused;

    /** Fire or the left soft key went down while the switcher was open; its release switches. */
    private boolean switchPressed;

    /** Window index of the icon or title the pointer is on, -1 for none. */
    public int pressedWindow = -1;

    public static KeyMapper getInstance() {
        if (instance == null) {
            instance = new KeyMapper();
        }
        return instance;
    }

    // ---- key codes ---------------------------------------------------------------------------

    /** Raw arrow key codes of the common key layouts (-1 up, -2 down, -3 left, -4 right). */
    public static boolean isDirectionKey(int keyCode) {
        // Covers -1, -2, -3 and -4 only.
        return keyCode <= -1 && keyCode >= -4;
    }

    /** Arrow game actions. */
    public static boolean isDirectionAction(int keyCode) {
        return keyCode == Canvas.UP || keyCode == Canvas.DOWN || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT;
    }

    /**
     * An arrow, raw or as its game action, or a scroll code of the shortcut keys (KeyState): -2031
     * page up, -2032 page down, -2033 and -2034 left and right, -2037 top, -2038 bottom.
     */
    public static boolean isNavigationKey(int keyCode) {
        // Codes -2035 and -2036 lie between the ranges and are not navigation.
        return isDirectionKey(keyCode) || isDirectionAction(keyCode) || keyCode <= -2031 && keyCode >= -2034
                || keyCode == -2037 || keyCode == -2038;
    }

    /** Fire, raw (-5) or as its game action. */
    public static boolean isSelectKey(int keyCode) {
        return keyCode == Canvas.FIRE || keyCode == -5;
    }

    /** The number keys used as arrows to scroll: 2, 4, 6 and 8. */
    public static boolean isScrollKey(int keyCode) {
        return keyCode == '2' || keyCode == '4' || keyCode == '6' || keyCode == '8';
    }

    /** The keys that turn a page: '*' and '#'. */
    public static boolean isPageKey(int keyCode) {
        return keyCode == '*' || keyCode == '#';
    }

    public static boolean isSoftKey(int keyCode) {
        return keyCode == -6 || keyCode == -7;
    }

    /** A key of the phone keypad: 0-9, '*' or '#'. */
    public static boolean isNumberKey(int keyCode) {
        // Limited to 1..0xFFFF so indexOf treats the code as a char; negative codes never match.
        return keyCode > 0 && keyCode <= 0xFFFF && "1234567890*#".indexOf(keyCode) >= 0;
    }

    // ---- window switcher ----------------------------------------------------------------------

    /** Opens the switcher with the current window focused and marked. */
    public void show() {
        app = AppMidlet.getInstance();
        // With no current window (-1), the first window is focused.
        int current = app.currentTabIndex < 0 ? 0 : app.currentTabIndex;
        focused = current;
        list = null;
        build(current);
        AppMidlet.popupState = 3;
        // Its keys on the soft-key bar, as the grid's: Select (switches) and Back (closes).
        app.setMenuItems(app.leftCommand, app.rightCommand);
        app.invalidate(2359418);
    }

    /** Shows the switcher again with the title marked in the list focused. */
    public void apply() {
        app = AppMidlet.getInstance();
        // clear() drops the list, so apply() after closing falls back to the current window.
        int marked = list == null ? (app.currentTabIndex < 0 ? 0 : app.currentTabIndex) : list.selected;
        focused = marked;
        build(marked);
        AppMidlet.popupState = 3;
        app.invalidate(2359418);
    }

    /** Switches to the focused window and closes the switcher. */
    public void commit() {
        int target = focused;
        clear();
        // Focus out of range (e.g. no windows) just closes. app must have been set by show() or
        // apply().
        if (target >= 0 && target < app.pageList.size()) {
            app.selectTab(target);
        }
    }

    /** Closes the switcher without switching. */
    public void clear() {
        // Resets the popup state only if it is still the switcher's, so another popup that has
        // since opened stays.
        if (AppMidlet.popupState == 3) {
            AppMidlet.popupState = 0;
        }
        pressedWindow = -1;
        board = null;
        page = null;
        // Opened again (apply from the toolbar), the switcher marks the current window.
        list = null;
        if (app != null) {
            app.updateMenus();
            app.invalidate(2359418);
        }
    }

    /**
     * A key while the switcher is open (type 0 press, 1 repeat, 2 release): left/right focus the
     * previous/next window, up/down mark the previous/next title, fire or the left soft key switch,
     * the right soft key closes.
     */
    public void handleKey(int keyCode, int type) {
        if (app == null) {
            return;
        }
        int key = KeyState.translateKey(keyCode);
        if (type == 2) {
            // Fire and the left soft key switch on their release (as menus act), so the release does
            // not reach the window switched to, where it would open the focused link.
            if (switchPressed && (key == Canvas.FIRE || key == -6)) {
                switchPressed = false;
                commit();
            }
            return;
        }
        int count = app.pageList.size();
        switch (key) {
            case Canvas.LEFT:
                // Wraps around, e.g. 3 windows and focus 0 give 2. The count 0 case avoids a
                // modulo by zero.
                focused = count == 0 ? 0 : (focused + count - 1) % count;
                break;
            case Canvas.RIGHT:
                focused = count == 0 ? 0 : (focused + 1) % count;
                break;
            case Canvas.UP:
                // Up and down move the mark and focus follows it. Left and right move only the
                // focus, not list.selected.
                if (list != null) {
                    list.scrollUp();
                    focused = list.selected;
                }
                break;
            case Canvas.DOWN:
                if (list != null) {
                    list.scrollDown();
                    focused = list.selected;
                }
                break;
            case Canvas.FIRE:
            case -6:
                // A repeat of the held key keeps the press, so its release still switches.
                switchPressed |= type == 0;
                return;
            case -7:
                clear();
                return;
            default:
                return;
        }
        // Only the arrow cases reach the repaint.
        app.invalidate(2359418);
    }

    /** Builds the panel page: an icon row, then one title row per window, marked is checked. */
    private void build(int marked) {
        int count = app.pageList.size();
        int width = app.getWidth() - 12;
        // Example: a 240-pixel screen gives width 228, icons 38 square and title rows 38 / 2 + 8 =
        // 27 high.
        int icon = width / 6;
        Board b = Board.create();
        Menu titles = new Menu(-116);
        for (int i = 0; i < count; i++) {
            PageStack.buildRecord(b, 49, icon, icon, new Integer(i));
        }
        b.newLine();
        for (int i = 0; i < count; i++) {
            String title = ((PageStack) app.pageList.elementAt(i)).getTitle();
            if (StringUtil.isEmpty(title)) {
                title = Resources.getString(154);
            }
            titles.addItem(title, i);
            PageStack.buildRecord(b, 50, width, icon / 2 + 8, new Object[] { new Integer(i), title, new Boolean(i == marked) });
        }
        b.finish();
        titles.select(marked);
        list = titles;
        board = b;
        page = new PageStack(app);
        // The panel is as wide as the rows and as high as the icon row and the title rows (less
        // when the room above the bottom bar is smaller), 6 pixels from the left and 3 above the
        // bottom bar, where the canvas also keeps it on relayout.
        int bottom = app.softBar.getY() - 3;
        int room = bottom - app.getBarHeight();
        // With the numbers above and 3 windows: 38 + 3 * 27 + 4 = 123 pixels.
        int height = icon + count * (icon / 2 + 8) + 4;
        page.setViewWidth(width);
        page.setViewHeight(height < room ? height : room);
        page.setViewX(6);
        // Bottom-aligned, so a capped height still ends 3 pixels above the bottom bar.
        page.setViewY(bottom - page.viewHeight);
        page.pushPage(b);
        page.layoutPage();
    }
}
