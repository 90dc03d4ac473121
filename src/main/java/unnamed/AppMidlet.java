package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Browser screen that manages the open tabs, their layout and menus.
 */
public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {

    public static int TabManager = -1;
    
    /**
     * The limit of number of tabs
     */
    public static final int MAX_TABS = 14;
    
    public Vector tabs = new Vector(3);

    public byte mode;

    private int operState;

    public WebClient webClient;
    public Display display;

    public PageStack currentPage;
    private byte focusIndex2 = -1;

    /**
     * Index of the visible tab in {@link #pageList}.
     */
    public byte state = -1;
    
    /**
     * The open tabs.
     */
    public Vector pageList = new Vector(4);

    public static byte flags2 = -1;
    private int screenFlags;
    public byte flag;
    public static byte layoutMode;

    public static int[] rgbBuffer;
    public static byte blendStep;
    public static byte imgHeight;
    public static int bgColor = 0xffffff;
    public KeyMap imageForm;
    public Vector linkUrls;
    public static Board currentURL;
    public static String text = "";
    public short imageTotalW;
    public static long lastOffsetY;
    public Command2 leftCommand;
    public Command2 selectCommand;
    public Command2 centerCommand;
    public Command cancelCommand;
    public Command confirmCommand;
    public Command aboutCommand;
    public Command homeCommand2;
    public Command cancelCommand3;

    private boolean dirty;
    public CacheManager cacheManager;
    public Stack pageStack = new Stack();
    public PageStack pendingPage;

    public MenuList bottomLayout;
    public byte defaultMode = 2;
    private static short defaultHeight;
    public short contentHeight;
    public MenuList backgroundRenderer;
    public short scrollY;
    public short anchorY;
    public MenuList contextMenu;

    /**
     * Returns the index of the entry whose first element equals name, or -1. The index is returned
     * even when nothing is replaced. name must not be null.
     */
    public final int bindPage(String name, Board board) {
        if (board == null) {
            return -1;
        }
        int i = this.linkUrls.size();
        int j = -1;
        Object[] entry = null;
        for (int k = 0; k < i; k++) {
            Object[] item = (Object[]) this.linkUrls.elementAt(k);
            if (name.equals((String) item[0])) {
                entry = item;
                j = k;
                break;
            }
        }
        // The board is swapped only when the entry already holds a different board. The old one is
        // released before the new one takes its place and gets status 9.
        if (entry != null && entry[2] != null && board != entry[2]) {
            ((Board) entry[2]).release();
            entry[2] = null;
            entry[2] = board;
            board.setStatus(9);
        }
        return j;
    }

    private void buildContextMenu() {
        KeyMap menu = new KeyMap(1);
        addMenuItems(menu, new int[]{6, 35, 38, 44, 40, 101});
        currentTab().showMenu(menu, null, -1);
        refresh(2359418);
    }

    private void buildTabListMenu() {
        KeyMap menu = new KeyMap(4);
        int size = pageList.size();
        // Tab titles are listed only when more than one tab is open. Untitled tabs get a default
        // label.
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                String urlStr = ((PageStack) pageList.elementAt(i)).getBoard().getTitle();
                if (StringUtil.isEmpty(urlStr)) {
                    urlStr = Resources.getString(154);
                }
                menu.addItem(urlStr, 98);
            }
            menu.addSeparator();
        }
        addMenuItems(menu, new int[]{23, 24, 25});
        PageStack tab = currentTab();
        WebClient.mainCanvas.getWidth();
        tab.showMenu(menu, null, 0);
        refresh(2359418);
    }

    /**
     * Codes with no case are skipped silently. The order of cmds is the order of the menu.
     */
    public static final void addMenuItems(KeyMap menu, int[] cmds) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < cmds.length; i++) {
            switch (cmds[i]) {
                // 63 and 32 add the same submenu.
                case 63:
                case 32:
                {
                    KeyMap sub = menu.addSubMenu(Resources.getString(405), -1);
                    sub.addItem(Resources.getString(406), -12);
                    sub.addItem(Resources.getString(556), -13);
                    sub.addItem(Resources.getString(315), 63);
                    break;
                }
                case 47:
                {
                    KeyMap sub = menu.addSubMenu(Resources.getString(281), -1);
                    sub.addItem(Resources.getString(303), 47);
                    sub.addItem(Resources.getString(304), 48);
                    break;
                }
                case 40:
                case 60: {
                    // Code 60 adds its submenu only when storage is available. Code 40 always adds
                    // its own submenu.
                    if (cmds[i] == 60) {
                        if (!Platform.hasStorage()) {
                            break;
                        }
                        KeyMap sub = menu.addSubMenu(Resources.getString(308), -1);
                        sub.addItem(Resources.getString(303), 61);
                        sub.addItem(Resources.getString(304), 48);
                        break;
                    }
                    KeyMap sub = menu.addSubMenu(Resources.getString(475), 40);
                    sub.addOption(Resources.getString(295), 41);
                    sub.addOption(Resources.getString(305), 81);
                    break;
                }
                case 30:
                {
                    KeyMap sub = menu.addSubMenu(Resources.getString(557), 0);
                    sub.addOption(Resources.getString(321), 89);
                    sub.addOption(Resources.getString(297), 91);
                    break;
                }
                case 64:
                    menu.addItem(Resources.getString(620), 64);
                    break;
                case 95:
                    menu.addItem(Resources.getString(322), 95);
                    break;
                case 7:
                    menu.addItem(Resources.getString(314), 7);
                    break;
                case 5:
                case 33:
                case 13:
                case 28:
                case 82:
                case 83:
                case 86:
                case 84:
                case 85:
                case 87:
                    // 28 and 82 show the same label string.
                    menu.addItem(Resources.getString(cmds[i] == 5 ? 275
                            : cmds[i] == 33 ? 74 : cmds[i] == 13 ? 294
                            : cmds[i] == 28 ? 291 : cmds[i] == 82 ? 291
                            : cmds[i] == 83 ? 316 : cmds[i] == 86 ? 320
                            : cmds[i] == 84 ? 317 : cmds[i] == 85 ? 318
                            : 319), cmds[i]);
                    break;
                case 99: {
                    menu.addItem(Resources.getString(435), 99);
                    break;
                }
                case 35:
                case 36:
                    menu.addItem(Resources.getString(cmds[i] == 35 ? 300
                            : 301), cmds[i]);
                    break;
                case 38:
                    menu.addItem(Resources.getString(69), 38);
                    break;
                case 44:
                    menu.addItem(Resources.getString(640), 44);
                    break;
                case 101:
                    menu.addItem(Resources.getString(57), 101);
                    break;
                case 6:
                    menu.addItem(Resources.getString(437), 6);
                    break;
                case 54:
                    menu.addItem(Resources.getString(564), 54);
                    break;
                case 25:
                    menu.addItem(Resources.getString(307), 25);
                    break;
                case 24:
                    menu.addItem(Resources.getString(309), 24);
                    break;
                case 23:
                    menu.addItem(Resources.getString(290), 23);
                    break;
            }
        }
    }

    public final void prevPage() {
        this.imageForm = new KeyMap(0);
    }

    private final void initLayout() {
        // flags2 is -1 until the first call, so flag is set to 1 only when the font size changes
        // after layout was already initialized.
        if (flags2 != StringUtil.fontSize) {
            if (flags2 != -1) {
                flag = 1;
            }
            flags2 = StringUtil.fontSize;
        }
        screenFlags = StringUtil.screenFlags;
        // Line height is the font height plus 5, e.g. 20 gives 25.
        defaultHeight = (short) (StringUtil.getFontHeight(flags2) + 5);
        // Touch screens use modes 1 or 4 and other devices use 2 or 0, depending on whether the
        // toolbar floats.
        if (Platform.isTouchScreen()) {
            layoutMode = AppConfig.floatingToolbar ? (byte) 1 : (byte) 4;
        } else {
            layoutMode = AppConfig.floatingToolbar ? (byte) 2 : (byte) 0;
        }
    }

    public final void markDirty() {
        dirty = true;
    }

    private void relayout(boolean force) {
        // Layout runs only when dirty or forced, and clears the dirty mark before working.
        if (dirty || force) {
            dirty = false;
        } else {
            return;
        }
        int h = 0;
        if (defaultMode == 0) {
            h += contentHeight;
        }
        if (backgroundRenderer.visibility == 0) {
            AppMidlet app = this;
            if (backgroundRenderer.visibility == 0) {
                app.backgroundRenderer.layout();
            }
            backgroundRenderer.setX(0);
            backgroundRenderer.setY(h);
        }
        // The context menu must be placed before bottomLayout, whose Y is derived from it. For
        // example, with a screen 320 high and a menu 40 high, the menu sits at 280, and a
        // bottomLayout 30 high sits at 280 - 30 - 3 = 247.
        if (contextMenu.visibility == 0) {
            contextMenu.layout();
            contextMenu.setX(0);
            contextMenu.setY(WebClient.mainCanvas.getHeight() - contextMenu.getHeight2());
        }
        if (bottomLayout.visibility == 0) {
            if (Platform.isTouchScreen()) {
                bottomLayout.setX(6);
                bottomLayout.setY(contextMenu.getY() - (3 + bottomLayout.getHeight2()));
            } else {
                bottomLayout.setX(6);
                bottomLayout.setY(contextMenu.getY() - bottomLayout.getHeight2() - 3);
            }
            bottomLayout.layout();
        }
        AppMidlet app = this;
        int i = WebClient.mainCanvas.getHeight();
        // Only in layout modes 0 and 4 does a visible context menu shorten the page area recorded
        // in anchorY.
        if (app.contextMenu.visibility == 0 && (layoutMode == 0 || layoutMode == 4)) {
            i -= app.contextMenu.getHeight2();
        }
        int j = i;
        Object currPage = null;
        app.anchorY = (short) j;
        PageStack currPage2 = app.currentTab();
        if (currPage2 != null) {
            currPage2.setViewTop(app.scrollY);
            currPage2.layoutPage();
        }
        int origin = 0;
        // An open dialog is bottom-aligned to the canvas, raised above the context menu when that
        // is visible.
        if (isDialogOpen()) {
            pendingPage.setX(origin);
            i = getHeight() - pendingPage.height;
            if (contextMenu.visibility == 0) {
                i -= contextMenu.getHeight2();
            }
            pendingPage.setY(i);
            pendingPage.layoutPage();
        }
        if (hasPages()) {
            ((PageStack) pageStack.peek()).setX(origin);
            ((PageStack) pageStack.peek()).setY(origin);
            ((PageStack) pageStack.peek()).layoutPage();
        }
        // The mapper page is placed 3 pixels above the context menu, like bottomLayout.
        if (isMode3()) {
            KeyMapper mapper;
            (mapper = KeyMapper.getInstance()).page.setX(6);
            mapper.page.setY(mapper.app.contextMenu.getY() - mapper.page.height - 3);
            mapper.page.layoutPage();
        }
    }

    public final PageStack getCurrentMenu() {
        return createTab((byte) 1, null, (byte) 0);
    }

    /**
     * Opens a tab. Flag 4 reuses the last tab when the limit is reached,
     * flag 1 keeps the current tab visible.
     */
    private PageStack createTab(byte type, Board page, byte flags) {
        PageStack cur = currentTab();

        // A new tab is always appended at the end, so index starts as the current tab count.
        int index = pageList.size();
        // At the limit without flag 4 no tab is opened and null is returned. The alert is shown
        // only for types other than 2.
        if (index >= MAX_TABS && !StringUtil.hasFlag(flags, 4)) {
            if (type != 2) {
                String prompt = Resources.getString(100) + MAX_TABS;
                showAlert(new String[]{prompt});
            }
            return null;
        }

        PageStack newTab = null;
        // With flag 4 at the limit the last tab is reused instead of adding one. With 14 tabs,
        // index becomes 13 and that tab is selected even when flag 1 is set.
        if (index >= MAX_TABS && StringUtil.hasFlag(flags, 4)) {
            index -= 1;
            newTab = (PageStack) pageList.elementAt(index);
            selectTab(index);
        } else {
            newTab = new PageStack(this);
            // Type 0 or 3 takes currentURL, type 1 a fresh start page, and type 2 the given page.
            // Any other type leaves the board unset.
            if (type == 0 || type == 3) {
                newTab.setBoard(currentURL);
            } else if (type == 1) {
                newTab.setBoard(createStartPage());
            } else if (type == 2) {
                newTab.setBoard(page);
            }
            pageList.insertElementAt(newTab, index);
        }

        if (!StringUtil.hasFlag(flags, 1)) {
            selectTab(index);
        }

        return newTab;
    }

    public final void addTab(PageStack tab) {
        int count = pageList.size();
        pageList.insertElementAt(tab, count);

        selectTab(count);
    }

    private PageStack findMenu(String url) {
        PageStack tab = createTab((byte) 0, currentURL, (byte) 0);
        // Scheme flag is 1 only for a non-null URL that already has a scheme.
        openUrlInPage(url, (url != null && StringUtil.hasScheme(url)) ? 1 : 0, 11, tab);
        return tab;
    }

    public final PageStack getVisiblePage() {
        return createTab((byte) 0, null, (byte) 1);
    }

    private void openLinkInTab(byte flags) {
        PageStack cur = currentTab();
        if (cur == null) {
            return;
        }
        Board page = cur.getBoard();
        if (page == null) {
            return;
        }

        byte[] tag = page.getFocusTag();
        // Nothing opens unless the focused element is a link. A tag 14 link also needs a valid
        // href.
        if (tag == null || !Board.isLink(tag[0])) {
            return;
        }

        if (tag[0] == 14 && !StringUtil.isValidUrl(LayoutBox.readString(tag, Board.hrefAttr, 0))) {
            return;
        }

        PageStack tab = createTab((byte) 0, null, flags);
        if (tab == null) {
            return;
        }

        // When the page handler consumes the link the new tab is left as created. Otherwise only
        // tag 60 links are resolved and loaded.
        if (page.handler.handle(tab, tag)) {
            return;
        }

        if (tag[0] == 60) {
            String url = (String) cacheManager.resolveEntry(false, page, tag, null)[1];
            openUrlInPage(url, (url != null && StringUtil.hasScheme(url)) ? 1 : 0, 10, tab);
        }
    }

    /**
     * Closes current visible tab.
     */
    public final void closeCurrentTab() {
        pushMenu(currentTab());
    }

    /**
     * Close the specified tab(ordinal).
     *
     * @param tabIndex The ordinal of tab to be closed
     */
    public final void closeTab(int tabIndex) {
        // Closing is refused for an out-of-range index and also when only one tab is left, so the
        // tab list never becomes empty through this path.
        if (tabIndex < 0 || tabIndex >= pageList.size() || pageList.size() == 1) {
            return;
        }
        pushMenu((PageStack) pageList.elementAt(tabIndex));
    }

    /**
     * 关闭目标结点
     * @param tab the tab to close
     */
    public final void pushMenu(PageStack tab) {
        // The page stack is popped whenever it holds the tab anywhere, not only when the tab is on
        // top.
        if (hasPages() && pageStack.contains(tab)) {
            pageStack.pop();
        }
        
        int index = pageList.indexOf(tab);
        if (index != -1) {
            int tabNum = pageList.size();
            if (tabNum < 2) {
                return;
            }

            pageList.removeElementAt(index);
            // Removing a tab before the visible one shifts the visible one down by one, so state
            // is decremented to keep the same tab shown. If the visible tab itself was last, state
            // is clamped to the new last index. For example, with 5 tabs, state 4 and index 4
            // closed, state becomes 3.
            if (index < state) {
                --state;
            } else if (state >= pageList.size()) {
                //If closing last tab, then make previous one visible
                state = (byte) (pageList.size() - 1);
            }
        }

        // The tab held in currentPage is never disposed here. Any other non-null tab is disposed,
        // even one that was not found in pageList.
        if (tab == currentPage) {
            if (focusIndex2 != -1) {
                focusIndex2 = 1;
            }
        } else if (tab != null) {
            tab.dispose();
        }

        // Re-selecting runs onShow and marks the layout dirty. It does nothing when state is out
        // of range.
        selectTab(state);
    }

    /**
     * Return the reference to currently visible tab.
     *
     * @return The reference to currently visible tab
     */
    public final PageStack currentTab() {
        // Pages pushed on pageStack take precedence over the tab list, so the visible page can
        // differ from pageList[state].
        if (hasPages()) {
            return (PageStack) pageStack.peek();
        }
        return getItemAt(state);
    }

    public final PageStack getItemAt(int index) {
        if (index < 0 || index >= pageList.size()) {
            return null;
        }
        return (PageStack) pageList.elementAt(index);
    }

    private void selectNextTab() {
        int index = getRowAt(1);
        selectTab(index);
    }

    private void selectPrevTab() {
        int index = getRowAt(-1);
        selectTab(index);
    }

    public final void selectTab(int index) {
        // state is a byte, which holds any index below MAX_TABS.
        if (index < 0 || index > pageList.size() - 1) {
            return;
        }

        state = (byte) index;
        dirty = true;

        currentTab().onShow();
        if (pageList.size() > 1) {
            // The image cache is flushed only when more than one tab exists.
            ImageLoader.flushCache();
        }
    }

    public final void handleAction(int type) {
        String data = null;
        Board page = currentTab().getBoard();
        try {
            switch (type) {
                case 0:
                    data = page.getContent();
                    break;
                case 1:
                    data = page.getLinkHref();
                    if (!StringUtil.isValidUrl(data)) {
                        data = page.getLocation();
                    }
                    if (StringUtil.isEmpty(data)) {
                        data = page.address;
                    }
                    break;
                case 4:
                    data = TextSelection.getInstance().getSelectedText();
                    break;
                case 5:
                    InputBox input = InputBox.getInstance();
                    data = input.getText();
                    break;
            }

            if ((type == 2 || type == 3)
                    && data != null && data.length() <= 2048) {
                AppMidlet app = this;
                if (StringUtil.isEmpty(data)) {
                    app.showMessage(Resources.getString(67), app);
                    return;
                }
                // The requested capacity is the text length plus 1024 spare characters, passed
                // through the platform limit.
                int limit = Platform.getInstance().getMaxTextSize(data.length() + 1024);
                TextBox box = new TextBox(Resources.getString(69), data, limit,
                        TextField.ANY);
                box.addCommand(new Command2(Resources.getString(70), (short) 607));
                box.addCommand(new Command2(Resources.getString(73), (short) 608, 3, 3));
                box.setCommandListener(app);
                app.display.setCurrent(box);
                return;
            }
            // Everything except an internal URL of type 1 goes to the clipboard. Those URLs fall
            // through to message 67, as does any failure caught below.
            if (type != 1 || !StringUtil.isUrl(data) || !StringUtil.isInternalUrl(data)) {
                addToHistory(data, this);
                return;
            }
        } catch (Throwable exp) {
            showMessage(Resources.getString(67), this);
            return;
        }
        showMessage(Resources.getString(67), this);
    }

    private void addToHistory(String data, Displayable canvas) {
        if (StringUtil.isEmpty(data)) {
            showMessage(Resources.getString(67), canvas);
            return;
        }
        // Only the part after the selection offset counts toward the limits.
        int selLength = data.length() - TextSelection.getInstance().offset;
        // On low-memory devices a single entry is capped at 2048 characters.
        if (Platform.isLowMemory() && selLength > 2048) {
            showMessage(Resources.getString(122), canvas);
            return;
        }
        // The clipboard total, measured on normalized strings, is capped at 5000 characters. New
        // entries go to the front.
        if (sumLength(AppConfig.clipboard) + selLength > 5000) {
            showMessage(Resources.getString(382), canvas);
            return;
        }
        AppConfig.clipboard.insertElementAt(data, 0);
        showMessage(Resources.getString(121), canvas);
    }

    private static int sumLength(Vector list) {
        int i = 0;
        int count = list.size();
        for (int index = 0; index < count; index++) {
            i += StringUtil.normalize((String) list.elementAt(index)).length();
        }
        return i;
    }

    /**
     * Remaining clipboard room is 5000 minus the current normalized total.
     */
    public static int getFreeCapacity() {
        return 5000 - sumLength(AppConfig.clipboard);
    }
}
