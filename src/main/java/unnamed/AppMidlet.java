package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main browser screen. It holds the display, the open tabs (pageList, the selected one at
 * currentTabIndex) with their layout and menus, the start-page entries, the soft-key commands and
 * the device and session settings, and builds the settings screens. It receives browser events and,
 * as its own command listener (initScreen), LCDUI command events.
 */
public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {

    public static int lastPressedKey = -1;

    /**
     * The limit of number of tabs
     */
    public static final int MAX_TABS = 14;

    public int previousTheme = -1;

    // 点击区域列表，每项为 {x, y, 宽, 高}
    public Vector hitRegions = new Vector(3);

    /**
     * Slide state: 0 follows screenBottom, 1 advancing, 2 finished.
     */
    public byte slideState = 0;

    private int slideOffset = 0;

    public WebClient webClient = null;

    public Display display = null;

    public PageStack downloadStack = null;

    private byte downloadViewMode = -1;

    /**
     * Index of the visible tab in {@link #pageList}.
     */
    public byte currentTabIndex = -1;

    /**
     * The open tabs.
     */
    public Vector pageList = new Vector(4);

    public static byte uiFont = -1;

    private int tooltipFont = 0;

    public byte relayoutFlag;

    public static byte layoutMode = 0;

    public static int[] cachedIds = null;

    public static int[] colorTable = null;

    public static byte popupState = 0;

    public static byte pointerFlags = 0;

    public static byte keyTarget = 0;

    public static byte hintOverlay = 0;

    /**
     * 16777215 is 0xFFFFFF, which is white.
     */
    public static int backgroundColor = 16777215;

    private String blankPageTitle;

    /** The text of the last find in page (63), searched again by find next/previous (-12/-13). */
    private String findText;

    /** The find-in-page text box while it is shown. */
    private TextBox findBox;

    public Menu defaultForm = null;

    public Menu bottomPane = null;

    private Menu quickMenu = null;

    private Menu entryMenu = null;

    /**
     * Each element is an Object[] of { id String, Image, RenderState }. refreshFavorites reads
     * slot 0 as the id and slot 2 as the state.
     */
    public Vector entries = null;

    /**
     * Table built by updatePageOrder. Its length is never below 5, even when entries is shorter.
     */
    public byte[] tabOrder = null;

    private static boolean autoCheckDone = false;

    public static Board waitingPage = null;

    public static String currentUrl = "";

    public Stack navStack = new Stack();

    private static long lastFreeingFailure = 0;

    private static boolean freeingBlocked = false;

    public Hashtable settingsTable = null;

    /**
     * This is fixed storage for 25 images. imageCount tracks how many slots are in use.
     */
    public Image[] icons = new Image[25];

    public int cachedPageHash = 0;

    public int cachedPageVersion = 0;

    public int[] cachedScroll = new int[2];

    public short paintTime = 0;

    public static long startTime = 0;

    private boolean destroyed = false;

    public static boolean autoSaveEnabled = true;

    public static boolean fieldsEnabled = true;

    public static boolean busy = false;

    public static long startTime2;

    public static long lastFrameTime;

    public Command2 optionsKeyCommand = new Command2(Resources.getString(323), (short) -89);

    public Command2 backButton = new Command2(Resources.getString(323), (short) -89);

    public Command2 forwardButton = new Command2(Resources.getString(330), (short) -1);

    public Command2 cancelCommand = new Command2(Resources.getString(45), (short) -1);

    public Command2 leftCommand;

    public Command2 rightCommand = new Command2(Resources.getString(324), (short) -88);

    public Command2 startPageBackCommand;

    public Command2 centerCommand;

    public Command2 historyBackCommand;

    public Command2 closeBackCommand;

    public Command2 stopCommand;

    public Command2 exitCommand;

    private Command2 dialogOkCommand;

    private Command2 dialogBackCommand;

    public Command2 closeButton;

    public Command okCommand;

    public Command2 helpCommand;

    public Command2 settingsCommand;

    public Command2 backTarget;

    public Command2 bookmarkCommand;

    public Command2 favoriteButton;

    public Command2 clearDataCommand;

    public Command2 clearDataBackCommand;

    private Command backCommand2;

    public Command cmdBack;

    private Command formGoCommand;

    private Command openCommand;

    public Command copyCommand;

    private Command openCommand2;

    private Command checkCommand;

    public Command menuCommand;

    public Command cancelCommand2;

    public Command confirmCommand;

    public Command copyAddressCommand;

    public Command historyCommand;

    public Command clipboardCommand;

    private Command editCommand2;

    public Command backToListCommand;

    public Command closeCommand;

    private Command formBackCommand;

    private Command clearClipboardCommand;

    public Command cmdNext;

    public Command goCommand = new Command(Resources.getString(328), Command.OK, 2);

    public Command2 urlButton;
    /** Soft keys the page stacks answer themselves (PageStack.handleCommand): the options menu,
     *  more, choose in a list, next window, open the focused item, add/edit of a speed-dial slot,
     *  the window list. */
    public Command2 optionsCommand;
    public Command2 moreCommand;
    public Command2 chooseCommand;
    public Command2 nextTabCommand;
    public Command2 activateCommand;
    public Command2 addAction;
    public Command2 editAction;
    public Command2 tabsCommand;
    /** Shows or hides the touch keypad (Hud) while typing. */
    public Command2 panelCommand;

    public Command2 titleButton;

    /**
     * Alpha per dim level. Level 0 paints nothing, and levels 1 to 4 give about 20%, 40%, 60% and
     * 80% of 255.
     */
    private static int[] alphaLevels = {0, 51, 102, 153, 204};

    public LayoutElement overlayLayer;

    private boolean dirty;

    private int pendingKeyCode = 0;

    public byte pendingKeyMode = 2;

    public int actionCount = 0;

    public boolean busy2 = false;

    public boolean stopped = false;

    /**
     * Shortfall from the last show in case 4, kept so the matching hide can undo the same scroll.
     */
    private int keypadShift = 0;

    private int savedViewHeight = 0;

    private boolean keypadScrolled = true;

    // 提示框状态
    private static byte TOOLTIP_SHOWING = 2;

    private static byte TOOLTIP_OPENING = 4;

    private static byte TOOLTIP_CLOSING = 8;

    /**
     * Current tooltip state: 0 when hidden, otherwise one of the three values above.
     */
    private static byte tooltipState = 0;

    private static Timer timer = null;

    // 提示框区域：x, y, 宽, 高
    private static int[] tooltipBounds = new int[4];

    private static char[][] tooltipLines = null;

    private int tooltipY = 0;

    public CacheManager activeForm = null;

    public static byte startState = 0;

    public static short lastError = (short) -1;

    public static short errorCode = (short) -1;

    public static int[] screenStates = new int[] { 0, 0 };

    public Stack pageStack = new Stack();

    public PageStack pendingPage;

    private byte leftAction = -1;

    private byte leftActionSub = -1;

    private Object leftActionData = null;

    private byte rightAction = -1;

    private byte rightActionSub = -1;

    private Object rightActionData = null;

    private static int dialogHeight;

    private static int maxHeight;

    public static int softBarHeight;

    public static String cookieData = "";

    public static String deviceModel = "";

    public static String deviceVendor = "";

    public static String pendingHost = "";

    public static String pathText = "";

    public static String pendingHeader = "";

    public static String platform = "java";

    public static String javaProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";

    public static String deviceId = "";

    public static String dataVersionParam = "?dataver=pb";

    public static String channelId = "";

    public static String proxyHost = "";

    public static String buildTag = "";

    public static String gatewayUrl = "";

    public static String searchUrl = "";

    public static boolean debug = false;

    public static byte scrollMode = 0;

    public static String buildCode = "352";

    public static String versionCode = "69";

    public static String productName = "NovaSurf";

    public static String productVersion = "3.1";

    public static String languageText = "en-us";

    public static String buildType = "release";

    public static String channel = null;

    private static String brandCodeA = "GJ";

    public static String brandCode = "GJ";

    public static String browserMode = "WWW";

    private static String appPropertyKey = "obua";

    public static String kernelVersion = "8.8.1.252";

    public static short languageId = 1033;

    // Maximum number of entries kept in the visit list
    private static byte MAX_PAGES_LIMIT_VALUE = 20;

    public static boolean enabled = true;

    private static String startPageCommand;

    private static String startSearchCommand;

    private static String nullCommand;

    public ElementHook choicePopup;

    public MenuList menuGrid;

    public BarWidget topDecor;

    private HtmlLinkBlock buttonBack;

    private HtmlLinkBlock buttonHome;

    private HtmlLinkBlock buttonTabs;

    private HtmlLinkBlock buttonMore;

    public LayoutElement contentView;

    public byte headerMode = 2;

    private byte savedHeaderMode = 2;

    private boolean tabSwitchMode = false;

    public static short defaultHeight;

    public short screenWidth;

    public short headerHeight;

    public MenuList titleBar;

    public static boolean busy3;

    private byte savedTitleBarState = 2;

    public short pageWidth;

    public short screenBottom;

    public MenuList softBar;

    private short savedSoftBarState;

    public KeyState keyView = null;


    /**
     * Returns the index of the entry whose first element equals name, or -1. The index is returned
     * even when nothing is replaced. name must not be null.
     */
    public final int bindPage(String name, Board board) {
        if (board == null) {
            return -1;
        }
        int i = this.entries.size();
        int j = -1;
        Object[] entry = null;
        for (int k = 0; k < i; k++) {
            Object[] item = (Object[]) this.entries.elementAt(k);
            if (name.equals(item[0])) {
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
        Menu menu = new Menu(1);
        addMenuItems(menu, new int[]{6, 35, 38, 44, 40, 101});
        currentTab().prepareMenu(menu, null, -1);
        invalidate(2359418);
    }


    private void buildTabListMenu() {
        Menu menu = new Menu(4);
        int size = pageList.size();
        // Tab titles are listed only when more than one tab is open. Untitled tabs get a default
        // label.
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                String urlStr = ((PageStack) pageList.elementAt(i)).getCurrentItem().getTitle();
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
        tab.prepareMenu(menu, null, 0);
        invalidate(2359418);
    }


    /**
     * Codes with no case are skipped silently. The order of cmds is the order of the menu.
     */
    public static final void addMenuItems(Menu menu, int[] cmds) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < cmds.length; i++) {
            switch (cmds[i]) {
                // 63 and 32 add the same submenu.
                case 63:
                case 32:
                {
                    Menu sub = menu.addSubMenu(Resources.getString(405), -1);
                    sub.addItem(Resources.getString(406), -12);
                    sub.addItem(Resources.getString(556), -13);
                    sub.addItem(Resources.getString(315), 63);
                    break;
                }
                case 47:
                {
                    Menu sub = menu.addSubMenu(Resources.getString(281), -1);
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
                        Menu sub = menu.addSubMenu(Resources.getString(308), -1);
                        sub.addItem(Resources.getString(303), 61);
                        sub.addItem(Resources.getString(304), 48);
                        break;
                    }
                    Menu sub = menu.addSubMenu(Resources.getString(475), 40);
                    sub.addOption(Resources.getString(295), 41);
                    sub.addOption(Resources.getString(305), 81);
                    break;
                }
                case 30:
                {
                    Menu sub = menu.addSubMenu(Resources.getString(557), 0);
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


    public final void createDefaultMenu() {
        this.defaultForm = new Menu(0);
    }


    public final void prepareRender() {
        // uiFont is -1 until the first call, so relayoutFlag is set to 1 only when the font
        // size changes after layout was already initialized.
        if (uiFont != StringUtil.pageFont) {
            if (uiFont != -1) {
                relayoutFlag = 1;
            }
            uiFont = StringUtil.pageFont;
        }
        tooltipFont = StringUtil.smallFont;
        // Slow devices jump to the scroll target instead of animating (PageStack.updateScroll).
        scrollMode = Platform.isSlowDevice() ? (byte) 1 : (byte) 0;
        // Line height is the font height plus 5, e.g. 20 gives 25.
        defaultHeight = (short) (StringUtil.fontHeight(uiFont) + 5);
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
        if (headerMode == 0) {
            h += headerHeight;
        }
        if (titleBar.state == 0) {
            titleBar.layout();
            titleBar.setX(0);
            titleBar.setY(h);
        }
        // The soft-key bar must be placed before menuGrid, whose Y is derived from it. For
        // example, with a screen 320 high and a menu 40 high, the menu sits at 280, and a
        // menuGrid 30 high sits at 280 - 30 - 3 = 247.
        if (softBar.state == 0) {
            softBar.layout();
            softBar.setX(0);
            softBar.setY(WebClient.mainCanvas.getHeight() - softBar.getHeight());
        }
        if (menuGrid.state == 0) {
            if (Platform.isTouchScreen()) {
                menuGrid.setX(6);
                menuGrid.setY(softBar.getY() - (3 + menuGrid.getHeight()));
            } else {
                menuGrid.setX(6);
                menuGrid.setY(softBar.getY() - menuGrid.getHeight() - 3);
            }
            menuGrid.layout();
        }
        int i = WebClient.mainCanvas.getHeight();
        // Only in layout modes 0 and 4 does a visible soft-key bar shorten the page area recorded
        // in screenBottom.
        if (softBar.state == 0 && (layoutMode == 0 || layoutMode == 4)) {
            i -= softBar.getHeight();
        }
        screenBottom = (short) i;
        PageStack tab = currentTab();
        if (tab != null) {
            // pageWidth holds the canvas width (applyScreenMode), not a top offset.
            tab.setViewWidth(pageWidth);
            tab.layoutPage();
        }
        int origin = 0;
        // An open dialog is bottom-aligned to the canvas, raised above the soft-key bar when that
        // is visible.
        if (isDialogOpen()) {
            pendingPage.setViewX(origin);
            i = getHeight() - pendingPage.viewHeight;
            if (softBar.state == 0) {
                i -= softBar.getHeight();
            }
            pendingPage.setViewY(i);
            pendingPage.layoutPage();
        }
        if (hasPages()) {
            ((PageStack) pageStack.peek()).setViewX(origin);
            ((PageStack) pageStack.peek()).setViewY(origin);
            ((PageStack) pageStack.peek()).layoutPage();
        }
        // The mapper page is placed 3 pixels above the soft-key bar, like menuGrid.
        if (isWindowListShown()) {
            KeyMapper mapper;
            (mapper = KeyMapper.getInstance()).page.setViewX(6);
            mapper.page.setViewY(mapper.app.softBar.getY() - mapper.page.viewHeight - 3);
            mapper.page.layoutPage();
        }
    }


    public final PageStack openStartPageTab() {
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
            // Each tab gets the default menu, which the left soft key opens (PageStack.handleCommand).
            newTab.setMenu(this.defaultForm);
            // Type 0 or 3 takes waitingPage, type 1 a fresh start page, and type 2 the given page.
            // Any other type leaves the board unset.
            if (type == 0 || type == 3) {
                newTab.pushPage(waitingPage);
            } else if (type == 1) {
                newTab.pushPage(createStartPage());
            } else if (type == 2) {
                newTab.pushPage(page);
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


    private PageStack openUrlInNewTab(String url) {
        PageStack tab = createTab((byte) 0, waitingPage, (byte) 0);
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
        Board page = cur.getCurrentItem();
        if (page == null) {
            return;
        }

        byte[] tag = page.getFocusTag();
        // Nothing opens unless the focused element is a link. A tag 14 link also needs a valid
        // href.
        if (tag == null || !Board.isLink(tag[0])) {
            return;
        }

        if (tag[0] == 14 && !StringUtil.isValidUrl(Board.attrString(tag, Board.hrefAttr))) {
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
            String url = (String) activeForm.resolveEntry(false, page, tag, null)[1];
            openUrlInPage(url, (url != null && StringUtil.hasScheme(url)) ? 1 : 0, 10, tab);
        }
    }


    /**
     * Closes current visible tab.
     */
    public final void closeCurrentTab() {
        closeStack(currentTab());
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
        closeStack((PageStack) pageList.elementAt(tabIndex));
    }


    /**
     * 关闭目标结点
     * @param tab the tab to close
     */
    public final void closeStack(PageStack tab) {
        // The tab leaves the page stack wherever it stands in it, not only on top.
        if (hasPages() && pageStack.contains(tab)) {
            pageStack.removeElement(tab);
        }
        
        int index = pageList.indexOf(tab);
        if (index != -1) {
            int tabNum = pageList.size();
            if (tabNum < 2) {
                return;
            }

            pageList.removeElementAt(index);
            // Removing a tab before the visible one shifts the visible one down by one, so currentTabIndex
            // is decremented to keep the same tab shown. If the visible tab itself was last, currentTabIndex
            // is clamped to the new last index. For example, with 5 tabs, currentTabIndex 4 and index 4
            // closed, currentTabIndex becomes 3.
            if (index < currentTabIndex) {
                --currentTabIndex;
            } else if (currentTabIndex >= pageList.size()) {
                //If closing last tab, then make previous one visible
                currentTabIndex = (byte) (pageList.size() - 1);
            }
        }

        // The tab held in downloadStack is never disposed here. Any other non-null tab is disposed,
        // even one that was not found in pageList.
        if (tab == downloadStack) {
            if (downloadViewMode != -1) {
                downloadViewMode = 1;
            }
        } else if (tab != null) {
            tab.dispose();
        }

        // Re-selecting runs onShow and marks the layout dirty. It does nothing when currentTabIndex is out
        // of range.
        selectTab(currentTabIndex);
    }


    /**
     * Return the reference to currently visible tab.
     *
     * @return The reference to currently visible tab
     */
    public final PageStack currentTab() {
        // Pages pushed on pageStack take precedence over the tab list, so the visible page can
        // differ from pageList[currentTabIndex].
        if (hasPages()) {
            return (PageStack) pageStack.peek();
        }
        return getItemAt(currentTabIndex);
    }


    public final PageStack getItemAt(int index) {
        if (index < 0 || index >= pageList.size()) {
            return null;
        }
        return (PageStack) pageList.elementAt(index);
    }


    private void selectNextTab() {
        int index = nextTabIndex(1);
        selectTab(index);
    }


    private void selectPrevTab() {
        int index = nextTabIndex(-1);
        selectTab(index);
    }


    public final void selectTab(int index) {
        // currentTabIndex is a byte, which holds any index below MAX_TABS.
        if (index < 0 || index > pageList.size() - 1) {
            return;
        }

        currentTabIndex = (byte) index;
        dirty = true;

        currentTab().setFocus(currentTab().focusIndex);
        // The soft keys and the floating buttons (the pane button) follow the page now shown.
        refreshLayout();
        if (pageList.size() > 1) {
            // The image cache is flushed only when more than one tab exists.
            ImageLoader.flushCache();
        }
    }


    public final void handleAction(int type) {
        String data = null;
        Board page = currentTab().getCurrentItem();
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
                int limit = Platform.getInstance().getLimit(data.length() + 1024);
                TextBox box = new TextBox(Resources.getString(69), data, limit,
                        TextField.ANY);
                box.addCommand(new Command2(Resources.getString(70), (short) 607));
                box.addCommand(new Command2(Resources.getString(73), (short) 608, Command.CANCEL, 3));
                box.setCommandListener(app);
                app.display.setCurrent(box);
                return;
            }
            // Everything except an internal URL of type 1 goes to the clipboard. Those URLs fall
            // through to message 67, as does any failure caught below.
            if (type != 1 || !StringUtil.isUrl(data) || !StringUtil.isInternalUrl(data)) {
                copyToClipboard(data, this);
                return;
            }
        } catch (Throwable exp) {
            showMessage(Resources.getString(67), this);
            return;
        }
        showMessage(Resources.getString(67), this);
    }


    private void copyToClipboard(String data, Displayable canvas) {
        if (StringUtil.isEmpty(data)) {
            showMessage(Resources.getString(67), canvas);
            return;
        }
        // Only the part after the selection offset counts toward the limits.
        int selLength = data.length() - TextSelection.getInstance().spaceCount;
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
            i += StringUtil.nullToEmpty((String) list.elementAt(index)).length();
        }
        return i;
    }


    /**
     * Remaining clipboard room is 5000 minus the current normalized total.
     */
    public static int getMaxCost() {
        return 5000 - sumLength(AppConfig.clipboard);
    }


    public final void onRender(Graphics2 gfx) {
        lastFrameTime = System.currentTimeMillis();
        enabled = false;
        boolean pageFlag = false;

        //从全局捕获要重绘的元素
        int flags = this.flags;
        // The pending repaint flags are taken and cleared first, so flags raised while this frame
        // paints stay in this.flags for the next frame. endFrame also checks them to decide
        // whether to sleep.
        this.flags = 0;

        // Unless bit 512 is present, the default set 0x24007a is added to this frame's flags.
        if (!StringUtil.hasFlag(flags, 512)) {
            flags |= 0x24007a;
        }

        // Read before painting because the finally block uses it. loadingStartTime is then reset
        // even after an early return or a caught error.
        boolean keepTime = StringUtil.hasFlag(flags, 112);

        try {
            relayout(false);

            PageStack page;
            if ((page = currentTab()) == null) {
                return;
            }

            if (StringUtil.hasFlag(pointerFlags, 2)) {
                PointerController.getInstance().drawCursor(gfx);
                return;
            }

            if (!hasPages()) {
                if (flags != 0) {
                    PageStack pg = currentTab();

                    // The page paints in its own origin and clip. The translation is saved and
                    // restored so the bars drawn next use the caller's origin.
                    gfx.pushClip();
                    gfx.setClip(0, 0, pageWidth, screenBottom);
                    int savedX = gfx.translateX;
                    int savedY = gfx.translateY;
                    gfx.setTranslation(0, 0);

                    pg.paint(gfx, flags);

                    //坐标恢复
                    gfx.setTranslation(savedX, savedY);
                    gfx.popClip();

                    // Measures only the page paint. The cast to short wraps above 32767 ms.
                    paintTime = (short) (System.currentTimeMillis() - lastFrameTime);
                }
                pageFlag = page.rendering;
                //绘制标签栏
                if (headerMode == 0 || this.headerMode == 1) {
                    int size = this.pageList.size();
                    short contentH = this.headerHeight;
                    short width = this.screenWidth;
                    int span;
                    int divisor;
                    // Tab widths. The tabs fill width - 4, starting at x = 2. With two tabs both
                    // get (width - 4) / 2. Otherwise unit is about (width - 4) / (size + 1) and
                    // the active tab gets the rest, about two units. Example: width 240, three
                    // tabs: unit = 708 / 12 = 59 and last = 236 - 118 = 118.
                    if (size == 2) {
                        span = width - 4;
                        divisor = 2;
                    } else {
                        span = 3 * (width - 4);
                        divisor = size * 3 + 3;
                    }
                    int unit = span / divisor;
                    int last = width - 4 - unit * (size - 1);

                    gfx.begin();
                    gfx.pushClip();
                    gfx.setClip(0, 0, width, contentH);
                    gfx.setTranslation(0, 0);

                    gfx.setColor(11);
                    gfx.fillRect(0, 0, width, contentH);
                    int x = 2;
                    String label = null;
                    for (int index = 0; index < size; index++) {
                        int selected;
                        // Only the tab at currentTabIndex gets the wide slot. If no tab matches,
                        // the row ends short of the right margin.
                        int slot = (selected = index == this.currentTabIndex ? 1 : 0) != 0 ? last : unit;
                        PageStack item = (PageStack) this.pageList.elementAt(index);
                        if (this.headerMode == 0) {
                            String title = item.getTitle();
                            // A slot too narrow for one character, "..." and 4 px shows the
                            // 1-based tab number. An empty title falls back to string 154. label
                            // is set only in mode 0; in mode 1 every tab gets null.
                            label = slot <= StringUtil.charWidth(uiFont) + StringUtil.stringWidth(uiFont, "...") + 4 ? String.valueOf(index + 1) : StringUtil.isEmpty(title) ? Resources.getString(154) : title;
                        }
                        boolean isModal = ((PageStack) this.pageList.elementAt(index)).isModal();
                        // A single page paints its own tab across the full width.
                        if (size > 1) {
                            if (selected != 0) {
                                if (!this.tabSwitchMode) {
                                    drawButton(gfx, x, label, last, contentH, 93);
                                } else {
                                    drawButton(gfx, x, label, last, contentH, 79);
                                }
                            } else if (isModal) {
                                drawButton(gfx, x, label, unit, contentH, 119);
                            } else {
                                drawButton(gfx, x, label, unit, contentH, 107);
                            }
                        } else {
                            item.paintHeader(gfx, width, contentH, label);
                        }
                        x += slot;
                    }

                    gfx.setColor(AppConfig.colors[0]);
                    gfx.drawLine(0, contentH, width, contentH);

                    gfx.setTranslation(0, 0);
                    gfx.popClip();

                    gfx.reset();

                    WebClient.mainCanvas.flushRegion(gfx, 0, 0, width, contentH);
                }

                this.titleBar.paint(gfx);
                this.menuGrid.paint(gfx);
            }

            // With pages present, the page paints itself and the tab bar and bars above are
            // skipped.
            if (hasPages()) {
                page.paint(gfx, flags);
            }

            // Layers are painted bottom to top, so each later call covers the earlier ones. Keep
            // this order when adding layers.
            ItemList.getInstance().paint(gfx, pageFlag);

            if (this.choicePopup != null) {
                this.choicePopup.paint(gfx);
            }

            InputBox.getInstance().paint(gfx);

            if (this.keyView != null) {
                this.keyView.paint(gfx);
            }
            this.softBar.paint(gfx);

            PageStack pg2 = currentTab();
            if (this.contentView != null && pg2 != null) {
                // With bit 64 the whole content view is repainted. Otherwise only the parts of
                // each child that findHitRegions returns are painted.
                if (StringUtil.hasFlag(flags, 64)) {
                    this.contentView.paintAll(gfx);
                } else {
                    Board board = pg2.getCurrentItem();
                    for (int index = 0; index < this.contentView.getCount(); index++) {
                        LayoutElement element = this.contentView.getChild(index);

                        int ox = Board.offsetX() + board.originX;
                        int oy = Board.offsetY() + board.originY;
                        Vector vector;

                        if ((vector = this.findHitRegions(element.bounds[0] + ox, element.bounds[1] + oy, element.bounds[2], element.bounds[3])).size() > 0) {
                            for (int r = 0; r < vector.size(); r++) {
                                int[] region = (int[]) vector.elementAt(r);
                                //调整坐标系
                                // Hit regions come back in screen coordinates. The same array is
                                // shifted back by the board origin in place before paintArea.
                                region[1] -= oy;
                                region[0] -= ox;

                                element.paintArea(gfx, region);
                            }
                        }
                    }
                }
            }

            InputBox.getInstance().paintTop(gfx);

            if (Hud.isVisible()) {
                Hud.getInstance().paint(gfx);
            }


            (pg2 = currentTab()).paintMenu(gfx);

            pg2.paintActiveMenu(gfx);

            //绘制提示遮罩层
            // Hint overlay. It darkens the screen with alpha 204 where alpha is supported, or
            // fills it black.
            if (hintOverlay == 1) {
                if (Platform.supportsAlpha()) {
                    this.paintTiles(gfx, 0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight(), alphaLevels[4]);
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
                }

                int lineHeight = StringUtil.fontHeight(uiFont);
                int middle = WebClient.mainCanvas.getHeight() / 2;
                // Band height is the number of wrapped lines, rounded up, times (lineHeight + 12).
                // Example: text width 500 on a 240 px screen gives 3 lines. With lineHeight 16 the
                // band is 84 px, ruled at middle ± 42.
                int height = (StringUtil.stringWidth(uiFont, Resources.getString(543)) + WebClient.mainCanvas.getWidth() - 1) / WebClient.mainCanvas.getWidth() * (lineHeight + 12);
                gfx.setStrokeStyle(1);
                gfx.setColor(16777215);

                gfx.drawLine(0, middle - height / 2, WebClient.mainCanvas.getWidth(), middle - height / 2);
                gfx.drawLine(0, middle + height / 2, WebClient.mainCanvas.getWidth(), middle + height / 2);
                gfx.drawWrapped(Resources.getString(543).toCharArray(), 0, middle - (height - 12) / 2, WebClient.mainCanvas.getWidth(), height - 12, 12, 1);
                String firstLine = Resources.getString(541);
                String secondLine = Resources.getString(542);
                String thirdLine = Resources.getString(544);
                String fourthLine = Resources.getString(545);

                // If the first line fits on one row, each pair is split by a newline. Otherwise
                // both are run together and wrapped. The second pair is drawn at the same offset
                // in the lower half.
                if (StringUtil.stringWidth(uiFont, firstLine) < WebClient.mainCanvas.getWidth()) {
                    int top = (middle - (lineHeight << 1) - 12) / 2;
                    gfx.drawWrapped(StringUtil.join(firstLine, "\n", secondLine).toCharArray(), 0, top, WebClient.mainCanvas.getWidth(), middle, 12, 1);
                    gfx.drawWrapped(StringUtil.join(thirdLine, "\n", fourthLine).toCharArray(), 0, top + middle, WebClient.mainCanvas.getWidth(), middle, 12, 1);
                } else {
                    int textHeight = (StringUtil.stringWidth(uiFont, firstLine) + StringUtil.stringWidth(uiFont, secondLine) + WebClient.mainCanvas.getWidth() - 1) / WebClient.mainCanvas.getWidth() * (lineHeight + 12) - 12;
                    int top = (middle - textHeight) / 2;
                    gfx.drawWrapped(StringUtil.join(firstLine, secondLine).toCharArray(), 0, top, WebClient.mainCanvas.getWidth(), textHeight, 12, 1);
                    gfx.drawWrapped(StringUtil.join(thirdLine, fourthLine).toCharArray(), 0, top + middle, WebClient.mainCanvas.getWidth(), textHeight, 12, 1);
                }
            }

            if (isWindowListShown()) {
                KeyMapper keyMap = KeyMapper.getInstance();
                keyMap.page.paint(gfx, 2359418);
                gfx.setColor(AppConfig.colors[324]);
                gfx.drawRect(keyMap.page.viewX - 1, keyMap.page.viewY - 1, keyMap.page.viewWidth + 2, keyMap.page.viewHeight + 2, 1);
                gfx.setColor(AppConfig.colors[428]);

                gfx.drawLine(keyMap.page.viewX + 1, keyMap.page.viewY, keyMap.page.viewX + keyMap.page.viewWidth - 2, keyMap.page.viewY);
                gfx.reset();
            }

            // A pending dialog page is painted above everything but the tooltip.
            if (isDialogOpen() && this.pendingPage != null) {
                this.pendingPage.paint(gfx, 2359418);
            }

            paintTooltip(gfx);
            return;
        } catch (OutOfMemoryError outOfMemoryError) {
            checkMemory(131072);
            return;
        } catch (Throwable exception) {
        } finally {
            endFrame();

            if (keepTime) {
                startTime = System.currentTimeMillis();
            }
        }
    }


    private void endFrame() {
        //限制帧率：每帧至少30毫秒
        int loop = 30;
        int elapsed;
        // Frames are held to at least 30 ms only while a key is pending (pendingKeyMode other than 2)
        // or new repaint flags arrived during this frame; an idle frame returns at once. A frame
        // that took 12 ms sleeps 18.
        if ((this.pendingKeyMode != 2 || this.flags != 0) && (elapsed = (int) (System.currentTimeMillis() - lastFrameTime)) < loop) {
            StringUtil.sleep(loop - elapsed);
        }
        // pendingKeyMode holds the mode of the stored key: 0 press, 1 repeat, 2 release. A release
        // stores 2, which ends the replay below. This method leaves pendingKeyMode as it is, so a
        // stored press or repeat is dispatched again on each frame until mode 2 is stored.
        if (this.pendingKeyMode != 2) {
            try {
                if (InputBox.isActive()) {
                    if (isKeyRepeating()) {
                        InputBox.getInstance().handleKey(this.pendingKeyCode, 1);
                    }
                } else if (isKeyRepeating()) {
                    int pending = this.pendingKeyCode;
                    try {
                        if (this.pageTakesKey(pending, 0)) {
                            return;
                        }

                        // Repeats are stored raw by onKeyRepeated, so they are mapped here.
                        // Presses are stored already mapped and skip this.
                        this.dispatchKey(this.mapKeyCode(pending), 1);
                    } catch (Exception ex) {
                    }
                } else {
                    this.dispatchKey(this.pendingKeyCode, 0);
                }
            } catch (Throwable err) {
            }
        } else {
            this.refreshScreen();
        }
    }


    public final void onPointerPressed(int x, int y) {
        // Pointer actions use the same codes as key modes: 0 press, 1 drag, 2 release.
        PointerController.getInstance().onPointer(0, x, y);
    }


    public final void onPointerReleased(int x, int y) {
        PointerController.getInstance().onPointer(2, x, y);
    }


    public final void onPointerDragged(int x, int y) {
        PointerController.getInstance().onPointer(1, x, y);
    }


    private boolean isKeyRepeating() {
        if (this.pendingKeyMode == 1) {
            return true;
        }
        return false;
    }


    //记录待处理的按键，由endFrame处理
    private void setPendingKey(int pending, int mode) {
        // pendingKeyCode holds the key code here, not a count. endFrame reads it back with pendingKeyMode.
        this.pendingKeyCode = pending;
        this.pendingKeyMode = (byte) mode;
        this.actionCount++;
    }


    //处理按键释放事件。
    public final void onKeyReleased(int keyCode) {
        //关闭提示遮罩层
        if (hintOverlay == 1) {
            hintOverlay = 0;
            invalidate(2359418);
            return;
        }
        SoundManager.getInstance().stop();
        this.slideState = 0;

        // Releasing key 8 while not busy goes to the page handlers first and stops if they consume
        // it.
        // The 8 tests below read the mapped key, as onKeyPressed dispatched it (fire -5 -> 8).
        int mappedKey = this.mapKeyCode(keyCode);
        // Fire releases as the select key also where mapKeyCode keeps raw codes (open grid,
        // text selection): grid cells, handler pages and the selection act on the release of 8.
        if (keyCode == -5) mappedKey = 8;
        if (mappedKey == 8 && !busy && this.pageTakesKey(mappedKey, 2)) {
            return;
        }

        if (isWindowListShown()) {
            KeyMapper.getInstance().handleKey(keyCode, 2);
            return;
        }
        if (InputBox.getInstance().capturing) {
            setPendingKey(keyCode, 2);
            InputBox.getInstance().handleKey(keyCode, 2);
        } else {
            setPendingKey(keyCode, 2);
            if (keyCode == -11) {
                int[] flags = new int[]{0};
                currentTab().dispatchEvent(keyCode, 1, flags);
            }
            // Fire released after its press closed the input box, or chose in another screen's
            // menu, is not the page's: only a release whose press the canvas took selects.
            if (lastPressedKey != keyCode) mappedKey = 0;
            if (mappedKey == 8) {
                this.dispatchKey(8, 2);
                this.refreshScreen();
            }
            PointerController.getInstance().handleTouch(null, 2);
            // lastPressedKey holds the last pressed key code; this release path, a press the input box
            // takes and showNotify clear it, so their release selects nothing.
            lastPressedKey = -1;
        }
    }


    //处理重复键事件。
    public final void onKeyRepeated(int keyCode) {
        try {
            // While a download handler is shown it takes every key except -6 and -7.
            if (isOverlayMode() && !isMenuOpen() && keyCode != -6 && keyCode != -7) {
                this.keyView.handleKey(keyCode);
                return;
            }
            int mappedKey = this.mapKeyCode(keyCode);
            if (isWindowListShown()) {
                KeyMapper.getInstance().handleKey(mappedKey, 1);
                return;
            }
            // Repeats are dropped for key 8 and in alt mode. With no input box, the listed keys
            // are dropped too, and on platforms that limit repeat so is anything but navigation
            // and select.
            if (mappedKey == 8 || isMenuOpen() || !InputBox.isActive() && (mappedKey == -2001 || mappedKey == -2035 || mappedKey == -2005 || mappedKey == -2004
                    || mappedKey == 42 || mappedKey == -2003 || mappedKey == -7 || mappedKey == -6 || Platform.limitsKeyRepeat() && !KeyMapper.isNavigationKey(mappedKey) && !KeyMapper.isSelectKey(mappedKey))) {
                return;
            }
            // Only the first repeat requests a repaint so endFrame starts replaying. Later repeats
            // just update the stored key.
            if (this.pendingKeyMode != 1) {
                this.setPendingKey(keyCode, 1);
                this.invalidate(2359418);
                return;
            }
            this.setPendingKey(keyCode, 1);
            return;
        } catch (Exception ex) {
            return;
        }
    }


    //处理关键 - 按事件。
    public final void onKeyPressed(int keyCode) {
        // Set before any early return, so even a press that only hides the hint is recorded.
        lastPressedKey = keyCode;
        if (hintOverlay == 1) {
            hintOverlay = 0;
            invalidate(2359418);
            return;
        }
        try {
            // While locked, keys only show the lock message. Lock type 1 swaps one phrase in it.
            if (KeyState.isLocked() && !isDialogOpen() && !this.activeForm.isLicenseShowing()) {
                Platform.freeMemory();
                AppConfig.save();
                final String msg = Resources.getString(443);
                String s;

                switch (KeyState.getLockType()) {
                    case 1:
                        s = StringUtil.replace(msg, Resources.getString(442), Resources.getString(441));
                        break;
                    default:
                        s = msg;
                        break;
                }
                this.showError(new String[]{s});
                return;
            }

            if (isOverlayMode() && !this.isMenuOpen() && keyCode != -6 && keyCode != -7) {
                this.keyView.handleKey(keyCode);
                return;
            }

            boolean inputActive = InputBox.isActive();
            // Each hint is cleared and saved before it is shown, so it appears once.
            if (KeyState.showFirstHint && !inputActive && KeyState.isHintKey(keyCode)) {
                KeyState.showFirstHint = false;
                AppConfig.save();
                this.showMessage(Resources.getString(447), null);
            }
            if (KeyState.showSecondHint && KeyState.isSecondHintReady() && KeyMapper.isNavigationKey(keyCode)) {
                KeyState.showSecondHint = false;
                AppConfig.save();
                this.showMessage(Resources.getString(446), null);
            }

            //检查输入事件是否被当前页面的事件捕获
            // Checked with the mapped key, as the menus and screens read mapped codes (Down 6, fire 8).
            if (this.pageTakesKey(this.mapKeyCode(keyCode), 0)) {
                return;
            }

            if (this.isWindowListShown()) {
                KeyMapper.getInstance().handleKey(keyCode, 0);
                return;
            }
            if (InputBox.getInstance().capturing) {
                // The box takes the press: its release is no press of the page's (see onKeyReleased),
                // and a press that closed it (confirm, cancel) is not left for endFrame to dispatch
                // to the page (the right soft key went back a page).
                lastPressedKey = -1;
                this.setPendingKey(keyCode, 0);
                InputBox.getInstance().handleKey(keyCode, 0);
                if (!InputBox.isActive()) this.pendingKeyMode = 2;
                return;
            }
            int rawKey;
            int key = rawKey = keyCode;

            //按平台设置将112和113映射为-6
            if (!InputBox.isActive() && Platform.remapsSoftKeys()) {
                switch (rawKey) {
                    case 112:
                    case 113: {
                        key = -6;
                        break;
                    }
                }
            }

            int mapped = this.mapKeyCode(key);

            // While a key is pending the press is stored, already mapped, and endFrame dispatches
            // it.
            if (this.pendingKeyMode != 2) {
                this.setPendingKey(mapped, 0);
                return;
            }
            this.dispatchKey(mapped, 0);
            return;

        } catch (Exception ex) {
            return;
        } catch (OutOfMemoryError e) {
            checkMemory(131072);
            return;
        }
    }


    //检查给定的键是否应该根据当前状态进行特殊处理。
    private boolean pageTakesKey(int keyCode, int mode) {
        PageStack page;
        if ((page = this.currentTab()) == null) {
            return false;
        }
        Board board;
        if ((board = page.getCurrentItem()) == null) {
            return false;
        }
        // Consulted in order: modal handler, board popup, then in alt mode the focused key map and
        // the toolbar key map. Returns true only when one of them consumes the key.
        if (page.screen != null) {
            return page.screen.handleKey(keyCode, mode);
        }
        if (board != null && board.hasPopup()) {
            return board.popup.handleKey(keyCode, mode);
        }
        final int keyMode = mode;
        final int key = keyCode;
        final PageStack current = this.currentTab();
        if (this.isMenuOpen() && this.menuGrid.state != 0) {
            Menu keyMap;
            if ((keyMap = current.getActiveMenu()) != null && current.handleMenuEvent(keyMap, key, keyMode)) {
                return true;
            }
            Menu toolbarMap;
            if ((toolbarMap = current.activeMenu) != null && current.handleMenuEvent(toolbarMap, key, keyMode)) {
                return true;
            }
        }
        return false;
    }


    //将关键事件分派到适当的处理程序。
    public final void dispatchKey(int keyCode, int mode) {
        int[] param = new int[]{0};
        PageStack page = this.currentTab();
        // The keys of the key help's table run its row (KeyState.shortcutCode): PageStack's code
        // for it (page up/down, top, bottom ...), or 0 and * below; only the scroll codes repeat.
        int shortcut = KeyState.shortcutCode(keyCode);
        if (shortcut != 0 && mode != 2 && !InputBox.isActive() && !this.isDialogOpen() && !this.hasPages()
                && !TextSelection.getInstance().isActive() && this.menuGrid.state != 0) {
            if (mode == 1 && !KeyMapper.isNavigationKey(shortcut)) {
                return;
            }
            keyCode = shortcut;
        }
        // Key 0 on a window (no form, dialog or input box up) asks for an address (hints 447/457).
        if (keyCode == 48 && mode == 0 && !InputBox.isActive() && !this.isDialogOpen() && !this.hasPages()
                && !TextSelection.getInstance().isActive()) {
            showUrlBox();
            return;
        }
        // Key * on a window opens the quick menu (showQuickMenu; rows picked with 0-9, * and #). Its
        // repeats are dropped like those of the soft keys (onKeyRepeated).
        if (keyCode == 42 && mode == 0 && !InputBox.isActive() && !this.isDialogOpen() && !this.hasPages()
                && !TextSelection.getInstance().isActive()) {
            showQuickMenu(page);
            return;
        }
        if (TextSelection.getInstance().handleInput(page, mode, keyCode)) {
            return;
        }
        if (InputBox.isActive()) {
            page.dispatchEvent(keyCode, mode, new int[]{0});
            return;
        }
        if (this.isDialogOpen()) {
            // With a dialog open only navigation, scroll, select, 8, -2035 and the soft keys (its
            // commands, PageStack.dispatchCommand -> onCommand) reach it. Other keys are dropped.
            if (KeyMapper.isNavigationKey(keyCode) || KeyMapper.isScrollKey(keyCode) || keyCode == 8 || KeyMapper.isSelectKey(keyCode) || keyCode == -2035
                    || KeyMapper.isSoftKey(keyCode)) {
                this.pendingPage.dispatchEvent(keyCode, mode, param);
            }
            return;
        }
        if (this.hasPages()) {
            page.dispatchEvent(keyCode, mode, param);
            return;
        }
        // The touch toolbar (kind 3) holds no soft-key commands: the right soft key runs its Back slot.
        // The left soft key of a page with its own controller (bookmark list) opens that page's
        // options menu, not the grid.
        if (keyCode == -6 && mode == 0 && this.softBar.style == 3 && page.getCurrentItem() != null
                && page.getCurrentItem().hasController() && page.getActiveMenu() != null) {
            page.showMenu(page.getActiveMenu());
            this.refreshScreen();
            return;
        }
        // The left soft key runs its menu slot (104), which opens the options menu grid; the right
        // one slot 0 (back), or, while the grid is up, the menu slot too, which closes it.
        if ((keyCode == -7 || keyCode == -6) && mode == 0 && this.softBar.style == 3
                && this.softBar.activate(keyCode == -7 && this.menuGrid.state != 0 ? 0 : this.softBar.indexOfTag((byte) 104))) {
            this.refreshScreen();
            return;
        }
        this.handleTabKey(keyCode, mode, param);
        // Bit 4 in param[0] is read after each handler. If the page or menu grid sets it, the
        // menu and processKeyPress run a second time.
        if (!StringUtil.hasFlag(param[0], 4)) {
            this.handleMenuKey(keyCode, mode, param);
            if (!StringUtil.hasFlag(param[0], 4)) {
                // While the main menu grid is shown (state 0) it takes the keys.
                if (this.menuGrid.state == 0) {
                    // The grid reads game actions (1, 2, 5, 6); keys reach it raw while it is up.
                    if (KeyMapper.isDirectionKey(keyCode)) keyCode = KeyState.translateKey(keyCode);
                    this.menuGrid.handleKey(keyCode, mode, param);
                    // Repaint so the grid shows the moved highlight (refreshScreen below repaints only with flags set).
                    this.addFlags(8);
                    page.dispatchCommand(keyCode, mode, page.getCurrentItem());
                } else {
                    page.dispatchEvent(keyCode, mode, param);
                }
                if (StringUtil.hasFlag(param[0], 4)) {
                    this.handleMenuKey(keyCode, mode, param);
                }
            }
            if (StringUtil.hasFlag(param[0], 4)) {
                this.handleTabKey(keyCode, mode, param);
            }
        }
        // Only this last path refreshes. The earlier returns leave it to their handlers.
        this.refreshScreen();
    }


    //处理触发相应操作的命令。
    private final void handleCommand(Command2 cmd, Displayable displayable) {
        String s;
        switch (cmd.id) {
            case 600: {
                //将选中的短语插入到之前的输入界面
                final int selectedIndex;
                // With nothing selected the previous screen is restored unchanged.
                if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                    this.display.setCurrent((Displayable) this.navStack.pop());
                    return;
                }
                s = (String) AppConfig.clipboard.elementAt(selectedIndex);
                final Displayable displayable2 = (Displayable) this.navStack.pop();
                if (this.busy2) {
                    if (InputBox.isActive()) {
                        InputBox.getInstance().insertText(s);
                        InputBox.getInstance().refresh();
                    } else {
                        this.appendText(s);
                    }
                    this.display.setCurrent(displayable2);
                    this.busy2 = false;
                    return;
                }
                try {
                    if (displayable2 instanceof TextBox) {
                        final TextBox box = (TextBox) displayable2;
                        // Text that would exceed the field's maximum is refused. The screen goes
                        // back on navStack so it is not lost.
                        if (s.length() > box.getMaxSize() - box.size()) {
                            this.showMessage(Resources.getString(123), null);
                            this.navStack.push(box);
                            return;
                        }
                        try {
                            box.insert(s, box.getCaretPosition());
                        } catch (Exception ex) {
                            // If insert at the caret fails, the phrase is appended at the end.
                            box.setString(new StringBuffer().append(box.getString()).append(s).toString());
                        }
                    } else if (displayable2 instanceof Form) {
                        final Form form = (Form) displayable2;
                        for (int i = 0; i < form.size(); ++i) {
                            final Item item;
                            if ((item = form.get(i)) instanceof TextField) {
                                final TextField textField = (TextField) item;
                                if (s.length() > textField.getMaxSize() - textField.size()) {
                                    this.showMessage(Resources.getString(123), null);
                                    this.navStack.push(form);
                                    return;
                                }
                                try {
                                    textField.insert(s, textField.getCaretPosition());
                                    // Only the first TextField of the form receives the phrase.
                                    break;
                                } catch (Exception ex2) {
                                    textField.setString(new StringBuffer().append(textField.getString()).append(s).toString());
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex3) {
                    this.showFailure();
                    return;
                }
                this.display.setCurrent(displayable2);
                return;
            }
            case 601: {
                final int selectedIndex;
                if ((selectedIndex = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                // Phrase store and list are changed together so their indices stay aligned.
                AppConfig.clipboard.removeElementAt(selectedIndex);
                ((List) displayable).delete(selectedIndex);
                return;
            }
            case 602: {
                if (AppConfig.clipboard.isEmpty()) {
                    return;
                }
                // Pushed before the confirm so the list can be popped afterwards.
                this.navStack.push((List) displayable);
                StringUtil.showConfirm(this.display, Resources.getString(135), displayable, 0, 0, this.clearClipboardCommand);
                return;
            }
            case 603: {
                this.display.setCurrent((Displayable) this.navStack.pop());
                return;
            }
            case 604: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    this.showMessage(Resources.getString(68), null);
                    return;
                }
                this.navStack.push(displayable);
                final String phrase = (String) AppConfig.clipboard.elementAt(selectedIndex2);
                final int maxSize = Platform.getInstance().getLimit(phrase.length() + 512);
                // The title carries the phrase index as "[n]", which case 605 parses back. The
                // list is pushed so 605 and 606 can pop it.
                final TextBox textBox = new TextBox(new StringBuffer().append("[").append(selectedIndex2).append("]").toString(), phrase, maxSize, TextField.ANY);
                textBox.addCommand(new Command2(Resources.getString(70), (short) 605));
                textBox.addCommand(new Command2(Resources.getString(73), (short) 606, Command.CANCEL, 3));
                textBox.setCommandListener(this);
                this.display.setCurrent(textBox);
                return;
            }
            case 605: {
                final TextBox textBox = (TextBox) displayable;
                s = textBox.getTitle();
                final String string = textBox.getString();
                final int index = Integer.parseInt(s.substring(1, s.length() - 1));
                final List list;
                list = (List) this.navStack.pop();
                if (StringUtil.isEmpty(string)) {
                    // Saving empty text deletes the phrase.
                    AppConfig.clipboard.removeElementAt(index);
                    list.delete(index);
                } else {
                    AppConfig.clipboard.setElementAt(string, index);
                    s = string;
                    // The list shows at most 100 characters while the phrase store keeps the full
                    // text.
                    if (string.length() > 100) {
                        s = string.substring(0, 100);
                    }
                    list.set(index, s, null);
                }
                this.display.setCurrent(list);
                return;
            }
            case 606: {
                this.display.setCurrent((List) this.navStack.pop());
                return;
            }
            case 607: {
                this.copyToClipboard(((TextBox) displayable).getString(), this);
                return;
            }
            case 608: {
                this.goBack();
                return;
            }
            case 700: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                final String entry = (String) AppConfig.typedUrls.elementAt(selectedIndex2);
                // The text box that opened the history must be on top of navStack.
                final TextBox textBox2 = (TextBox) this.navStack.pop();
                textBox2.setString(entry);
                this.display.setCurrent(textBox2);
                return;
            }
            case 800: {
                final String text;
                if ((text = ((TextBox) displayable).getString()) != null && text.length() != 0) {
                    final String number = text;
                    s = "tel:";
                    // Empty input shows the failure notice instead of dialling.
                    this.goBack();
                    this.launchPlatformRequest(new StringBuffer().append(s).append(number).toString());
                    return;
                }
                this.showFailure();
                return;
            }
            case 900: {
                final int selectedIndex2;
                if ((selectedIndex2 = ((List) displayable).getSelectedIndex()) == -1) {
                    return;
                }
                try {
                    final String entry = (String) AppConfig.searchHistory.elementAt(selectedIndex2);
                    final Form form2 = (Form) this.navStack.pop();
                    ((TextField) form2.get(0)).setString(entry);
                    this.display.setCurrent(form2);
                } catch (Exception ex4) {
                }
                return;
            }
            default:
        }
    }


	/**
	 * Applies a submitted settings form: the given Board, or the current page's when value is
	 * null. Field names are setting ids. For checkbox-style ids an empty value means unchecked.
	 * Only a pageMode change triggers a reload at the end.
	 */
	private void applySettings(Object value) {
		PageStack page = currentTab();
		Board board = value == null ? page.getCurrentItem() : (Board) value;
		boolean changed = false;
		if (board != null) {
			// settings[0] holds field names and settings[1] the values at the same indexes. A
			// value that is not a byte makes Byte.parseByte throw NumberFormatException out of
			// this method.
			String[][] settings = board.fields.getNameValues();
			for (int i = 0; i < settings[0].length; i++) {
				byte value2;
				if ("1".equals(settings[0][i])) {
					// Only a real change of pageMode sets changed, so resubmitting the same mode
					// does not reload the page.
					if ((value2 = Byte.parseByte(settings[1][i]))
							!= AppConfig.pageMode) {
						AppConfig.configChanged = true;
						changed = true;
						AppConfig.pageMode = value2;
					}
				} else if (
						"3".equals(settings[0][i])) {
					// A text size of 0 is stored in textSize but never copied to lastTextSize,
					// which therefore keeps the last nonzero size.
					if (
							Byte.parseByte(settings[1][i]) != (byte) 0
							&& AppConfig.lastTextSize
									!= Byte.parseByte(settings[1][i])) {
						AppConfig.lastTextSize = Byte.parseByte(settings[1][i]);
					}
					AppConfig.textSize = Byte.parseByte(settings[1][i]);
				} else if ("12".equals(
						settings[0][i])) {
					AppConfig.imageMode = Byte.parseByte(settings[1][i]);
				} else if ("13".equals(settings[0][i])) {
					AppConfig.imageQuality = Byte.parseByte(settings[1][i]);
				} else if ("2".equals(settings[0][i])) {
					AppConfig.pageSizeLimit = Byte.parseByte(settings[1][i]);
				} else if ("21".equals(
						settings[0][i])) {
					if ("".equals(settings[1][i])) {
						AppConfig.disableOption(0);
					} else {
						AppConfig.enableOption(0);
					}
				} else if ("22".equals(
						settings[0][i])) {
					if ("".equals(settings[1][i])) {
						AppConfig.disableOption(1);
					} else {
						AppConfig.enableOption(1);
					}
				} else if ("23".equals(
						settings[0][i])) {
					AppConfig.fullScreenFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if ("39".equals(settings[0][i])) {
					AppConfig.soundFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (
						"24".equals(settings[0][i])) {
					AppConfig.cacheEnabled = !settings[1][i].equals("");
				} else if ("6".equals(
						settings[0][i])) {
					AppConfig.cookiesEnabled = !settings[1][i].equals("");
				} else if ("7".equals(settings[0][i])) {
					AppConfig.scrollFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (
						("ext:bh_bt".equals(
								settings[0][i]))) {
					AppConfig.buttonMode = Byte
							.parseByte(settings[1][i]);
				} else if (("14".equals(
						settings[0][i]))) {
					AppConfig.userAgentType = Byte
							.parseByte(settings[1][i]);
				} else if (("12".equals(settings[0][i]))) {
					AppConfig.imageMode = Byte.parseByte(settings[1][i]);
				} else if (("20".equals(settings[0][i]))) {
					AppConfig.preloadFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("25".equals(settings[0][i]))) {
					AppConfig.statusBarHidden = settings[1][i].equals("");
				} else if (("25".equals(settings[0][i]))) {
					AppConfig.statusBarHidden = settings[1][i].equals("");
				} else if (("ext:bh_uz".equals(
						settings[0][i]))) {
					AppConfig.autoZoom = !settings[1][i].equals("");
				} else if (("15".equals(settings[0][i]))) {
					AppConfig.underlineLinks = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("16".equals(settings[0][i]))) {
					// Choosing the placeholder label stores no slow-image rules rather than the
					// label text.
					AppConfig.slowImageRules = Resources.getString(248).equals(settings[1][i]) ? "" : settings[1][i];
				} else if (("17".equals(settings[0][i]))) {
					AppConfig.proxyAddress = Resources.getString(252).equals(settings[1][i]) ? "" : settings[1][i];
				} else if (("18".equals(settings[0][i]))) {
					byte previousMemoryLimit = AppConfig.memoryLimit;
					AppConfig.memoryLimit = Byte.parseByte(settings[1][i]);
					if (previousMemoryLimit != AppConfig.memoryLimit) {
						AppConfig.themeChanged = true;
					}
				} else if (("26".equals(settings[0][i]))) {
					AppConfig.vibrateEnabled = !settings[1][i].equals("");
				} else if (("29".equals(settings[0][i]))) {
					AppConfig.fontStyle = Byte.parseByte(settings[1][i]);
				} else if (("30".equals(settings[0][i]))) {
					AppConfig.keyTone = !settings[1][i].equals("");
				} else if (("31".equals(settings[0][i]))) {
					AppConfig.showClock = !settings[1][i].equals("");
				} else if (("10".equals(settings[0][i]))) {
					// The history list is only recounted when the size actually changes.
					if (
							(value2 = Byte.parseByte(settings[1][i]))
									!= AppConfig.layoutMode) {
						AppConfig.layoutMode = value2;
						NavigationBar.getInstance().updateVisibleCount(true);
					}
				} else if (("33".equals(settings[0][i]))) {
					AppConfig.toolbarFlag = settings[1][i].equals("") ? (byte) 0 : (byte) 1;
				} else if (("28".equals(settings[0][i]))) {
					AppConfig.pageCacheSize = Byte.parseByte(settings[1][i]);
				} else if (("34".equals(settings[0][i]))) {
					byte lockKeySetting = Byte.parseByte(settings[1][i]);
					// The lock key setting is only reapplied when it differs from the current one.
					if (KeyState.getLockKeySetting() != lockKeySetting) {
						KeyState.setLockKeySetting(lockKeySetting);
						KeyState.applyLockKeySetting();
					}
				} else if (("37".equals(settings[0][i]))) {
					KeyState.delay = Byte.parseByte(settings[1][i]);
				} else if (("35".equals(settings[0][i]))) {
					String language = settings[1][i];
					// An empty language value leaves the language untouched. Choosing the current
					// language clears any pending switch. A new language marks both
					// languageChanged and configChanged.
					if (StringUtil.isNotEmpty(language)) {
						if (StringUtil.sameText(language, AppConfig.language)) {
							if (AppConfig.pendingLanguage != null) {
								AppConfig.pendingLanguage = null;
							}
						} else {
							AppConfig.languageChanged = true;
							AppConfig.language = language;
							languageText = language;
							AppConfig.pendingLanguage = language;
							AppConfig.configChanged = true;
						}
					}
				} else if (("36".equals(settings[0][i]))) {
					if ((value2 = Byte.parseByte(settings[1][i]))
							!= AppConfig.charsetIndex) {
						AppConfig.charsetIndex = value2;
					}
				} else if (("11".equals(settings[0][i]))) {
					AppConfig.setSkin(Byte.parseByte(settings[1][i]));
				} else if (("40".equals(settings[0][i]))) {
					setDimLevel(Byte.parseByte(settings[1][i]));
				} else if (("38".equals(settings[0][i]))) {
					// Checked stores 1; empty (unchecked) stores 2, not 0.
					AppConfig.rotationMode = settings[1][i].equals("") ? (byte) 2 : (byte) 1;
				}
			}
			// Persisting, cache clearing and reinitialisation run only when a form was found. The
			// message, tab close and repaint below run in every case.
			AppConfig.save();
			clearImageCache();
			initApp();
			StringUtil.resetCache();
			// A new font size (prepareRender) or navigation size set relayoutFlag: the start page's
			// navigation is built again at once, as returnToStartPage does on Home.
			if (relayoutFlag == 1) {
				reloadNavi();
				relayoutFlag = 0;
			}
		}
		showMessage(Resources.getString(218), null);
		closeCurrentTab();
		if (changed) {
			reloadCurrentPage();
		}
		invalidate(0x24007A);
	}


	/**
	 * Builds an image view from the current page's image data and returns silently when there is
	 * none. Running out of memory while decoding shows an error form instead; that form does not
	 * get the page's baseUrl or pageId.
	 */
	private void showZoomMenu() {
		PageStack page = currentTab();
		Board board = page.getCurrentItem();
		Board zoomForm = null;
		try {
			byte[] imgData = board.getImageData();
			if (imgData == null) {
				return;
			}
			String src = board.getImageUrl();
			zoomForm = FileBrowser.createImageForm(src == null ? board.getUrl()
					: StringUtil.resolveUrl(board.baseUrl != null ? board.baseUrl : board.url, src), imgData);
			zoomForm.baseUrl = board.baseUrl;
			zoomForm.pageId = board.pageId;
		} catch (OutOfMemoryError oom) {
			zoomForm = FileBrowser.createErrorForm();
		}
		Menu zoomOptions = new Menu(5);
		zoomOptions.addItem("100%", 115);
		zoomOptions.addItem("300%", 111);
		zoomOptions.addItem("500%", 112);
		zoomOptions.addItem(Resources.getString(103), 113);
		zoomOptions.addItem(Resources.getString(102), 114);
		// The extra item with code 61 only exists on touch devices.
		if (Platform.isTouchScreen()) {
			zoomOptions.addSpecialItem(Resources.getString(303), 61);
		}
		Command2 zoomCommand = new Command2(
				Resources.getString(73), (short) 107);
		createFormWithListener(zoomForm, optionsKeyCommand, zoomCommand, zoomOptions, null);
		zoomForm.setTitle(Resources.getString(40));
	}


	private void openLinkInNewTab() {
		openLinkInTab((byte) 0);
		invalidate(0x24007A);
	}


	private void openLinkInBackgroundTab() {
		openLinkInTab((byte) 1);
		invalidate(0x24007A);
	}


	/**
	 * Closes every tab except the selected one; with a single tab nothing is closed. Walking from
	 * the highest index down means lower indexes, including currentTabIndex, are visited before any tab
	 * above them is closed.
	 */
	private void closeOtherTabs() {
		if (pageList.size() > 1) {
			int i = pageList.size() - 1;
			while (i >= 0) {
				if (i != currentTabIndex) {
					closeTab(i);
				}
				i--;
			}
		}
		invalidate(0x24007A);
	}


	private void closeCurrentWindow() {
		closeCurrentTab();
		invalidate(0x24007A);
	}


	private void openNewWindow() {
		createTab((byte) 1, null, (byte) 0);
		invalidate(0x24007A);
	}


	private void showPreviousTab() {
		selectPrevTab();
		invalidate(0x24007A);
	}


	private void showNextTab() {
		selectNextTab();
		invalidate(0x24007A);
	}


	private void applyLanguage(Object value) {
		Resources.load(StringUtil.parseInt((String) value));
		buildMainSettingsPage();
		invalidate(0x24007A);
	}


	private void useTheme(Object value) {
		applyColorTheme(StringUtil.parseInt((String) value), 31);
	}


	public void showPrimaryMenu() {
		buildMainSettingsPage();
	}


	/**
	 * Remembers the current page in stack.savedPage so saveAsHtmlPage can write it after the user
	 * confirms the name. Any exception is swallowed, so a failure here shows nothing.
	 */
	private void savePage() {
		try {
			PageStack stack = currentTab();
			Board board = stack.getCurrentItem();
			if (board == null) {
				return;
			}
			byte[] formTitle = StringUtil.toBytes(Resources
					.getString(620));
			String pageTitle = board.getTitle();
			// A page without a title falls back to blankPageTitle, and an unusable file name falls back
			// to a default string.
			if (StringUtil.isEmpty(pageTitle)) {
				pageTitle = blankPageTitle;
			}
			String filename = StringUtil.toFileName(pageTitle);
			if (StringUtil.isEmpty(filename)) {
				filename = Resources.getString(599);
			}
			byte[] filenameBytes = StringUtil.toBytes(filename);
			stack.payload = board;
			sendDownloadRequest(formTitle, filenameBytes,
					StorageManager.recentPagePath, "ext:pagesave", new Command2(
							Resources.getString(325),
							(short) 108),
					new Command2(Resources.getString(324),
							(short) 24),
					false, null);
		} catch (Exception e) {
		}
	}


	/**
	 * Starts the download worker only when the form's "dwfn" field is non-empty; otherwise it
	 * shows a message.
	 */
	private void startDownload() {
		String[][] settings = currentTab().getCurrentItem().fields.getNameValues();
		String filename = PageFactory.lookup(settings[0], settings[1],
				"dwfn");
		if (filename.length() > 0) {
			WorkerThread loadTask = new WorkerThread(12, this);
			loadTask.start();
		} else {
			showMessage(Resources.getString(599),
					null);
		}
	}


	/**
	 * Writes the page stored by savePage for the selected tab under the "dwfn" name with ".uhtml"
	 * appended.
	 */
	public final void saveAsHtmlPage() {
		String[][] settings = currentTab().getCurrentItem().fields.getNameValues();
		String filename = PageFactory.lookup(settings[0], settings[1],
				"dwfn");
		if (StringUtil.isEmpty(filename)) {
			showMessage(Resources.getString(599),
					null);
			return;
		}
		filename = StringUtil.appendSuffix(filename, ".uhtml");
		StorageManager handler = new StorageManager(this);
		handler.savePage(StorageManager.recentPagePath, filename, (Board) getItemAt(currentTabIndex).payload);
	}


	public final void openFrameUrl(String framePath) {
		String url = StringUtil.join("t:ppff", "|",
				framePath);
		StringUtil.clearBuffer();
		openUrl(url, 7);
	}


	/**
	 * Opens the file in mode 3 and only creates an input stream for an existing non-directory
	 * entry. The page becomes the tab's current item before loading. A failure (the file missing,
	 * a folder or unreadable) shows the failure message over the partly loaded page.
	 */
	public final void loadPageFromFile(String filename, Board page,
			PageStack stack) {
		FileBase fileLoader = null;
		InputStream inputStream = null;
		DataInputStream dataInput = null;
		try {
			fileLoader = FileBase.open(filename, 3);
			if (!fileLoader.isDirectory() && fileLoader.exists()) {
				inputStream = fileLoader.openInputStream();
			}
			StreamReader streamHandler = new StreamReader(inputStream);
			dataInput = new DataInputStream(streamHandler);
			stack.replacePage(page);
			page.load(dataInput);
			page.layout();
			page.finishLoad();
			setMenuItems(stack.getLeftKey(), stack.getRightKey());
		} catch (Exception e) {
			showFailure();
		} finally {
			try {
				if (dataInput != null) {
					dataInput.close();
				}
			} catch (IOException ignored) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}
			try {
				if (fileLoader != null) {
					fileLoader.close();
				}
			} catch (IOException ignored) {
			}
			checkMemory(131072);
		}
	}


	private void refreshPageState() {
		PageStack stack = currentTab();
		if (stack == null) {
			return;
		}
		stack.getCurrentItem().reflow();
	}


	/**
	 * While the tab is busy commands go to its overlay; otherwise they go to the page's screen. A
	 * page without a screen drops the command. actionCode is cast to byte, so codes outside
	 * -128..127 wrap.
	 */
	private final void dispatchCommand(int actionCode, Object param) {
		PageStack tab = currentTab();
		BaseScreen target;
		if (tab.isHandlerActive() || tab.screen != null) {
			target = tab.screen;
		} else {
			Board page = tab.getCurrentItem();
			if (!page.hasScreen()) {
				return;
			}
			target = page.screen;
		}
		target.handleCommand((byte) actionCode, param);
	}


	/**
	 * Pushes a new start page onto the current tab unless that tab is busy.
	 */
	private void pushStartPage() {
		PageStack currentTab = currentTab();
		if (currentTab.isHandlerActive()) {
			return;
		}
		Board startPage = createStartPage();
		currentTab.pushPage(startPage);
		invalidate(0x24007A);
	}


	public final boolean reloadNavi() {
		// Each entry is an Object[] whose element 2 is a Board. The scan stops at the first match.
		for (int i = 0; i < entries.size(); i++) {
			String url = ((Board) ((Object[]) entries.elementAt(i))[2]).url;
			if ("ext:lp:lp_navi".equals(url)) {
				Board navi = findTab(url);
				if (navi != null) {
					((Object[]) entries.elementAt(i))[2] = navi;
				}
				break;
			}
		}
		naviState = 0;
		return true;
	}


	/**
	 * Builds the page-info page. Local URLs are hidden, a missing title prints as a single space,
	 * and leftAction is reset before the page is shown.
	 */
	private void showPageInfo() {
		Board msgPage = buildMsgPage();
		PageStack currentTab = currentTab();
		Board currentPage = currentTab.getCurrentItem();
		msgPage.setAddress("ext:pg_attribute");
		msgPage.setTitle(Resources.getString(74));
		int fgColor = AppConfig.colors[150];
		CssStyle style = new CssStyle();
		style.set(4, fgColor, (byte) 17);
		msgPage.setStyle(style);
		msgPage.addText(Resources.getString(84));
		String title = currentPage.getTitle();
		msgPage.addText(title == null ? " " : title);
		msgPage.newLine();
		String originalUrl = currentPage.url;
		if (originalUrl != null
				&& StringUtil.isInternalUrl(originalUrl)) {
			originalUrl = null;
		}
		if (StringUtil.isNotEmpty(originalUrl)) {
			addCopyRow(msgPage, Resources.getString(81),
					originalUrl, fgColor);
		}
		String fullUrl = currentPage.getUrl();
		if (StringUtil.isNotEmpty(fullUrl)) {
			addCopyRow(msgPage, Resources.getString(82),
					fullUrl, fgColor);
		}
		String sourceUrl = currentPage.getSourceUrl();
		if (sourceUrl != null && StringUtil.isInternalUrl(sourceUrl)) {
			sourceUrl = null;
		}
		if (StringUtil.isNotEmpty(sourceUrl)) {
			addCopyRow(msgPage, Resources.getString(83),
					sourceUrl, fgColor);
		}
		addInfoRow(msgPage,
				Resources.getString(85),
				String.valueOf(currentPage.getDataSize()), fgColor);
		addInfoRow(msgPage,
				Resources.getString(87),
				StringUtil.formatTime(Platform.getLoadTime()), fgColor);
		addInfoRow(msgPage,
				Resources.getString(88),
				StringUtil.formatTime(Platform.getRenderTime()), fgColor);
		addInfoRow(msgPage,
				Resources.getString(75),
				String.valueOf(
						CacheManager.formatSize(currentPage
								.getTrafficBytes())),
				fgColor);
		finishMsgPage(msgPage);
		leftAction = -1;
		showPage(msgPage, 1);
	}


	public final void openPageFromBytes(PageStack stack, byte[] data,
			String name) {
		try {
			Board page;
			// Null data yields the error form instead of an image page. Exceptions are swallowed.
			if (data == null) {
				page = FileBrowser.createErrorForm();
			} else {
				page = FileBrowser.createImageForm(name, data);
			}
			if (page == null) {
				return;
			}
			page.setTitle(name);
			stack.replacePage(page);
			invalidate(0x24007A);
		} catch (Exception e) {
		}
	}


	private final void showClearDataForm() {
		Board msgPage = Board.create();
		msgPage.setMode(1);
		msgPage.setLayout(2);
		msgPage.clear();
		createForm(msgPage, clearDataCommand, clearDataBackCommand);
		msgPage.setTitle(Resources.getString(284));
		msgPage.openBlock();
		CssStyle style = new CssStyle();
		style.set(41, 4000, (byte) 9);
		style.set(38, 4000, (byte) 9);
		msgPage.setStyle(style);
		// Checkbox order matches AppConfig.clearOptions indexes 0 to 8.
		msgPage.openList();
		msgPage.addCheckbox(
				Resources.getString(91),
				"ext:page_cache", AppConfig.clearOptions[0]);
		msgPage.addCheckbox(
				Resources.getString(92),
				"ext:input_history", AppConfig.clearOptions[1]);
		msgPage.addCheckbox(
				Resources.getString(93),
				"ext:access_history", AppConfig.clearOptions[2]);
		msgPage.addCheckbox(
				Resources.getString(94),
				"ext:access_flow_rate", AppConfig.clearOptions[3]);
		msgPage.addCheckbox(
				Resources.getString(95),
				"ext:cookies", AppConfig.clearOptions[4]);
		msgPage.addCheckbox(
				Resources.getString(230),
				"ext:form_password", AppConfig.clearOptions[5]);
		msgPage.addCheckbox(
				Resources.getString(489),
				"ext:clipboard_data", AppConfig.clearOptions[6]);
		msgPage.addCheckbox(
				Resources.getString(490),
				"ext:my_nav_data", AppConfig.clearOptions[7]);
		msgPage.addCheckbox(
				Resources.getString(488),
				"ext:system_data", AppConfig.clearOptions[8]);
		msgPage.closeList();
		msgPage.closeBlock();
		// Laid out as every other form builder ends, so the check boxes show.
		msgPage.finish();
		invalidate(0x24007A);
	}


	private final void showDialBox() {
		dialNumber("");
	}


	private final void dialNumber(String text) {
		String initialText = StringUtil.displayText(text);
		// This value is passed as the TextBox maximum length.
		// Initial text longer than the limit makes the TextBox constructor throw
		// IllegalArgumentException.
		int maxSize = Platform.getInstance().getLimit(25);
		TextBox dialog = new TextBox(
				Resources.getString(404),
				initialText == null ? "" : initialText, maxSize, TextField.PHONENUMBER);
		dialog.addCommand(new Command2(Resources.getString(305), (short) 800));
		dialog.addCommand(backToListCommand);
		dialog.setCommandListener(this);
		display.setCurrent(dialog);
	}


	private final void showSmsFormWith(Object param) {
		// A null param sends three null strings.
		String[] params = param != null ? (String[]) param
				: new String[3];
		showSmsForm(params[0], params[1], params[2]);
	}


	public final void showClipboard() {
		showClipboardList(0);
	}


	/**
	 * An empty list shows a message instead of opening. Index 0 adds the extra command 600 and
	 * uses command 603 where other indexes use backToListCommand.
	 */
	private void showClipboardList(int index) {
		if (AppConfig.clipboard.size() == 0) {
			showMessage(Resources.getString(68),
					null);
			return;
		}
		List list = new List(
				Resources.getString(69), List.IMPLICIT);
		for (int i = 0; i < AppConfig.clipboard.size(); i++) {
			String label;
			// Entries longer than 100 characters are cut to their first 100 for display.
			if ((label = StringUtil.unescape((String) AppConfig.clipboard
					.elementAt(i))).length() > 100) {
				label = label.substring(0, 100);
			}
			list.append(label, null);
		}
		list.setSelectedIndex(0, true);
		if (index == 0) {
			list.addCommand(new Command2(
					Resources.getString(70),
					(short) 600, Command.OK, 1));
		}
		list.addCommand(new Command2(
				Resources.getString(97),
				(short) 604, Command.OK, 1));
		list.addCommand(new Command2(
				Resources.getString(71),
				(short) 601, Command.OK, 1));
		list.addCommand(new Command2(
				Resources.getString(72),
				(short) 602, Command.OK, 1));
		list.addCommand(index == 0 ? new Command2(
				Resources.getString(73),
				(short) 603, Command.CANCEL, 1)
				: backToListCommand);
		list.setCommandListener(this);
		display.setCurrent(list);
	}


	private final void showAddBookmark() {
		Board currentPage = currentTab().getCurrentItem();
		// Page type 1 maps to bookmark type 4; every other type maps to 0.
		int pageType = currentPage.getPageType() == 1 ? 4 : 0;
		String title = currentPage.getTitle();
		String pageUrl;
		// Pages with a local URL return before any form is built.
		if (StringUtil.isInternalUrl((pageUrl = currentPage.url))) {
			return;
		}
		Board bookmarkPage = Board.create();
		bookmarkPage.setMode(1);
		createForm(bookmarkPage, null, null);
		PageStack tab = (PageStack) pageStack.peek();
		Bookmarks bookmarks = new Bookmarks(this, tab);
		if (!Bookmarks.loaded) {
			bookmarks.load();
			Bookmarks.loaded = false;
		}
		tab.attachOwner(bookmarks);
		bookmarks.showEditor(pageType, title, pageUrl);
	}


	public final void loadPageAsync(Board page) {
		PageStack tab = currentTab();
		// Nothing loads while the tab is busy, for a null page or content, or when flag 14 or 21
		// is set.
		if (tab.isHandlerActive()
				|| page == null
				|| page.content == null
				|| page.hasFlag(14)
				|| page.hasFlag(21)) {
			return;
		}
		PageStack.rememberScroll(page);
		page.stateBits = StringUtil.setFlag(page.stateBits, 2);
		page.setFlag(9);
		page.setFlag(23);
		ParseListener worker = new ParseListener(this, tab, page, page.url, 0,
				null, null, null, null, null, page.getPageType(), null, 0);
		// The worker is registered on the tab before start().
		tab.setLoader(worker);
		worker.start();
	}


	private void reloadCurrentPage() {
		Board current = currentTab().getCurrentItem();
		String address = current == null ? null : current.url;
		// An internal page has nothing to fetch. Pushed over the tabs (the settings hub,
		// ext:handler_menu) it is built again from its address in its place; in a window (history,
		// help) it stays as it is: Refresh is not offered there (PageStack.updateMenuItems, 13).
		if (StringUtil.isInternalUrl(address)) {
			if (hasPages()) {
				closeCurrentTab();
				navigateTo(address);
			}
			return;
		}
		loadPageAsync(currentTab().getCurrentItem());
	}


	/**
	 * Requests a zoomed copy of the page's first image source, resolving a relative source against
	 * baseUrl. zoomLabel is set before the empty-URL check, and an index outside 0 to 4 leaves it
	 * null.
	 */
	private final void openFullImage(int zoomIndex) {
		PageStack tab = currentTab();
		Board currentPage = tab.getCurrentItem();
		Command2 zoomLabel = null;
		switch (zoomIndex) {
		case 0:
			zoomLabel = new Command2("100%", (short) -1);
			break;
		case 1:
			zoomLabel = new Command2("300%", (short) -1);
			break;
		case 2:
			zoomLabel = new Command2("500%", (short) -1);
			break;
		case 3:
			zoomLabel = new Command2(Resources.getString(103),
					(short) -1);
			break;
		case 4:
			zoomLabel = new Command2(
					Resources.getString(102), (short) -1);
			break;
		}
		tab.payload = zoomLabel;
		String imgUrl = StringUtil.fromBytes((byte[]) currentPage.imageSources
				.elementAt(0));
		if (StringUtil.isNotEmpty(imgUrl)
				&& !StringUtil.hasScheme(imgUrl)) {
			imgUrl = StringUtil.resolveUrl(currentPage.baseUrl, imgUrl);
		}
		if (StringUtil.isEmpty(imgUrl)) {
			return;
		}
		// The fixed levels are sent as odd factors (1, 3, 5); the last two choices use the codes 999 and 99
		if (zoomIndex == 3) {
			zoomIndex = 999;
		} else if (zoomIndex >= 4) {
			zoomIndex = 99;
		}
		if (zoomIndex != 99 && zoomIndex != 999) {
			// Example: index 2 becomes 1 + (2 << 1) = 5.
			zoomIndex = 1 + (zoomIndex << 1);
		}
		Object[] params = PageFactory.buildParams(new String[] {
				"command", "url",
				"zoom" },
				new String[] { "fullimg",
						imgUrl, String.valueOf(zoomIndex) });
		Board loadingPage = PageFactory.createPage(0);
		loadingPage.setType(3);
		loadingPage.setTitle(Resources.getString(40));
		startRequest(params, PageFactory.createContext(currentTab(),
				3, loadingPage));
		refreshLayout();
	}


    // Clears each kind of stored data whose flag is set and reports when anything was selected, or
    // that a step failed (the steps after it are not run).
    public final void clearData(boolean[] flags) {
        try {
            boolean clearPageData = flags[0];
            boolean clearInput = flags[1];
            boolean clearSearch = flags[2];
            boolean resetTraffic = flags[3];
            boolean clearCookies = flags[4];
            boolean clearCacheData = flags[5];
            boolean clearAccounts = flags[6];
            boolean clearVisited = flags[7];
            boolean resetAll = flags[8];
            boolean anySelected = clearPageData || clearInput || clearSearch || resetTraffic || clearCookies
                    || clearCacheData || resetAll || clearAccounts || clearVisited;
            Resources.trimCache();
            if (clearPageData) {
                for (int i2 = 0, n2 = pageList.size(); i2 < n2; ++i2) {
                    PageStack page = (PageStack) pageList.elementAt(i2);
                    if (StringUtil.hasFlag(1, 1)) {
                        page.moveDown();
                    }
                    if (StringUtil.hasFlag(1, 2)) {
                        page.clearPages();
                    }
                    if (StringUtil.hasFlag(1, 4)) {
                        page.moveUp();
                    }
                }
            }
            if (clearInput) {
                AppConfig.clearInputHistory();
            }
            if (clearSearch) {
                clearHistory();
            }
            if (resetTraffic) {
                CacheManager.stats[0] = 0L;
            }
            if (clearCookies) {
                ParseListener.clearCookies();
                openUrlInPage("u:cc", 0, 0, createTab((byte) 1, null, (byte) 0));
            }
            if (clearCacheData) {
                StringUtil.resetCache();
            }
            if (resetAll) {
                AppConfig.resetSettings();
                AppConfig.apply();
                clearImageCache();
                initApp();
                AppConfig.save();
            }
            if (clearAccounts) {
                AppConfig.clearAccounts();
            }
            if (clearVisited) {
                NavigationBar.getInstance().clearTemporary();
            }
            if (anySelected) {
                showMessage(Resources.getString(96), this);
                ParseListener.pendingCount = 0;
            }
        } catch (Throwable throwable) {
            showFailure();
        }
    }


    private void clearSearchHistory() {
        clearHistory();
        showMessage(Resources.getString(96), this);
    }


    private static void clearHistory() {
        currentUrl = "";
        AppConfig.searchHistory.removeAllElements();
        AppConfig.searchHistory.trimToSize();
        // The "History" box (ext:access_history) clears the visited pages the history page lists.
        clearBrowsingHistory();
    }


    private static void showAddressBar() {
        boolean show = Platform.isTouchScreen() && AppConfig.shortcutBarEnabled &&
                !AppMidlet.isFullScreen() && !AppMidlet.isRtlLocale();
        ItemList.getInstance().show(show);
    }


    public static final boolean isRtlLocale() {
        boolean flag;

        flag = false;
        String s;
        if (StringUtil.isNotEmpty(
                s = System.getProperty("microedition.locale"))) {
            flag = StringUtil.startsWith(s, "ar")
                    || StringUtil.startsWith(s, "fa");
        }
        return flag;
    }


    private final void showUrlEditForm() {
        Form form = new Form(Resources.getString(56));
        String text = TextSelection.getInstance().getSelectedText();
        if (StringUtil.isEmpty(text)) {
            text = currentTab().getCurrentItem().getDisplayUrl();
        }
        if (StringUtil.isEmpty(text)) {
            text = "";
        }
        if (text.length() > 1024) {
            text = text.substring(0, 1024);
        }
        form.append(new TextField("", text, 1024, TextField.ANY));
        form.addCommand(formGoCommand);
        form.addCommand(clipboardCommand);
        form.addCommand(menuCommand);
        form.addCommand(copyAddressCommand);
        form.addCommand(historyCommand);
        form.addCommand(formBackCommand);
        form.setCommandListener(this);
        try {
            if (getCacheManager().searchItems != null && getCacheManager().searchItems.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(Resources.getString(99), Choice.EXCLUSIVE);
                form.append(choiceGroup);
                int size = getCacheManager().searchItems.size();
                
                int selected = 0;
                for (int i2 = 0; i2 < size; i2++) {
                    Object entry[] = (Object[]) getCacheManager().searchItems.elementAt(i2);
                    String s = (String) entry[0];
                    
                    choiceGroup.append(s, (Image) entry[2]);
                    if (s.equals(getCacheManager().selectedItem)) {
                        selected = i2;
                    }
                }

                choiceGroup.setSelectedIndex(selected % size, true);
            }
        } catch (Exception ex) {
        }
        display.setCurrent(form);
    }


    private void toggleNightMode() {
        AppConfig.nightMode = !AppConfig.nightMode;
        buildQuickMenu();
        AppConfig.save();
        initApp();
        clearImageCache();
        applyScreenMode(true);
        refreshLayout();
        this.invalidate(2359418);
    }


    public final void navigateTo(String url) {
        openUrl(url, 0);
    }


    public final void openUrl(String url, int flags) {
        openUrlInPage(url, flags, 0, currentTab());
    }


    public final void openUrlInPage(String url, int flags, int targetMode, PageStack page) {
        Object[] urlParams = PageFactory.createRequest(url, flags);
        int targetFlags = PageFactory.targetFlags(flags);
        Object[] targetParams = PageFactory.createTarget(page, targetMode, targetFlags);
        startRequest(urlParams, targetParams);
    }

    
    public final void startRequest(Object[] request, Object[] target) {
        ParseListener listener = null;

        checkMemory(131072);
        if (handleUrlCommand(request, target)) {
            listener = null;
        } else {
            String url = (String) request[0];
            String body = (String) request[2];
            String referer = (String) request[3];
            String[] paramNames = (String[]) request[5];
            String[] paramValues = (String[]) request[6];
            String[] extraNames = (String[]) request[7];
            String[] extraValues = (String[]) request[8];
            int[] modes = (int[]) request[9];
            String encoding = (String) request[10];
            int loadType = modes[2];
            int sendMode = modes[1];
            int formType = modes[3];
            StorageManager storage = (StorageManager) request[11];
            int[] targetInfo = (int[]) target[2];
            PageStack page = (PageStack) target[0];
            int targetType = targetInfo[0];
            Board board = (Board) target[1];
            Board resultBoard = (Board) target[3];
            int requestMode = PageFactory.resolveMode(modes[0], url, board != null && board.isFrame(), (byte) loadType);
            modes[0] = requestMode;
            resultBoard.requestData = request;
            
            if (page.depth == 3) {
                page.depth = 0;
            } else if (page.depth == 2 && page == currentTab() && board.hasFlag(25)) {
                while ((pageStack != null) && (pageStack.size() > 0)) {
                    closeStack((PageStack) pageStack.pop());
                }
                target[0] = page = currentTab();
            }
   
            String[] headers = new String[3];
            headers[0] = encoding;
            String contentType = formType == -1 ? "" :
                    formType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data";
            headers[1] = contentType;// 所传递的参数表单的数据类型
            headers[2] = body;
            
            ParseListener created = new ParseListener(this, page, resultBoard, url,
                    loadType, paramNames, paramValues, extraNames, extraValues,
                    headers, requestMode, board, sendMode);
            created.referer = referer;
            created.targetType = (byte) targetType;
            if ((storage != null) && storage.isValid()) {
                created.storage = storage;
            }

            if (created.isForeground()) {
                page.setState(0);
                page.setLoader(created);
            } else { 
                page.backgroundLoader = created;
            }

            if ((board != null) && board.hasFlag(12)) {
                board.formState.reset();
            }
            listener = created;
        }

        if (listener != null) {
            listener.start();
        }
        
    }


    // Handles telephone, internal "u:" and "ext:" addresses; returns true when nothing more is to be loaded.
    public final boolean handleUrlCommand(Object[] request, Object[] target) {
        String url = (String) request[0];
        String refer = (String) request[3];
        String[] names = (String[]) request[5];
        int[] modes = (int[]) request[9];
        int requestMode = modes[0];
        int send = modes[1];
        int[] targetInfo = (int[]) target[2];
        PageStack page = (PageStack) target[0];
        int targetType = targetInfo[0];
        Board board = (Board) target[1];
        // url协议
        if (!StringUtil.isValidUrl(url)) {
            return true;
        } else if (handleTelUrl(url)) {
            return true;
        } else if (handleRtspUrl(url)) {
            return true;
        } else if (handleSmsUrl(url)) {
            return true;
        } else if (send != 2 && openCachedPage(requestMode, url, page)) {
            return true;
        } else {
            
            if ((url != null) && url.startsWith("u:")) {
                String[] paramNames = null;
                String[] paramValues = null;
                if (url.equals("u:bsc")) {
                    paramNames = new String[]{"command"};
                    paramValues = new String[]{"favo_fn"};
                } else if (url.equals("u:bsd")) {
                    paramNames = new String[]{"command"};
                    paramValues = new String[]{"downloadfavo_fn"};
                } else if (url.equals("u:bsu")) {
                    String[] entries = Bookmarks.exportEntries();
                    paramNames = new String[entries.length + 2];
                    paramValues = new String[entries.length + 2];
                    paramNames[0] = "command";
                    paramValues[0] = "uploadfavo_fn";
                    paramNames[1] = "protocol";
                    paramValues[1] = "20091212";
                    paramNames[2] = "favoData";
                    paramValues[2] = entries[0];

                    for (int index = 3; index <= entries.length + 1; ++index) {
                        paramNames[index] = "favoData" + (index - 1);
                        paramValues[index] = entries[index - 2];
                    }
                } else if (url.equals("u:cc")) {
                    paramNames = new String[]{"command"};
                    paramValues = new String[]{"delck"};
                }

                if (paramNames != null && paramValues != null) {
                    request[5] = paramNames;
                    request[6] = paramValues;
                    request[0] = "";
                    modes[0] = 0;
                    // Sent as an urlencoded POST: the bookmark upload can be long.
                    modes[3] = 0;
                    startRequest(request, target);
                }

                return true;
            } else if (url != null && url.startsWith("ext:") && targetType != -2) {
                if ("ext:bmk".equals(url)) {
                    execute((byte) 4);
                    return true;
                } else if ("ext:shortcut_key".equals(url)) {
                    request[0] = "ext:lp:lp_help#key";
                } else if ("ext:sms".equals(url)) {
                    executeAction((byte) 43, (byte) -1, request);
                    return true;
                } else if ("ext:startpage".equals(url)) {
                    pushStartPage();
                    return true;
                } else if ("ext:back".equals(url)) {
                    execute((byte) 12);
                    return true;
                } else if ("ext:upload_favo".equals(url)) {
                    request[0] = "u:bsu";
                } else if ("ext:dwsave".equals(url)) {
                    executeAction((byte) 103, (byte) -1, board);
                    return true;
                } else if ("ext:ds".equals(url)) {
                    executeAction((byte) 105, (byte) -1, board);
                    return true;
                } else if ("ext:pagesave".equals(url)) {
                    // 保存网页
                    executeAction((byte) 108, (byte) -1, board);
                    return true;
                } else {
                    if (url.startsWith("ext:dwbywap:")) {
                        String[] downloadUrls = new String[1];
                        downloadUrls[0] = StringUtil.split(url.substring(url.indexOf("||") + "||".length()), "||")[0];
                        showDialog(buildListPage(new String[]{Resources.getString(402)}, Resources.getString(65)),
                                null, null, Resources.getString(70),
                                (byte) -98, downloadUrls, Resources.getString(108),
                                (byte) -1, null);
                        return true;
                    }

                    if (url.startsWith("ext:add_dl/")) {
                        onAction(page, parseAddDlParams(url), (byte) 0);
                        return true;
                    } else {
                        if (url.startsWith("ext:uc_dw:")) {
                            handleUcDw(currentTab(), url);
                            return true;
                        }

                        if (url.startsWith("ext:uc_dw_batch:")) {
                            handleDwBatch(currentTab(), url);
                            return true;
                        }

                        if (url.equals("ext:refresh")) {
                            reloadCurrentPage();
                            return true;
                        }

                        if (url.equals("ext:close_window")) {
                            closeCurrentTab();
                            refreshScreen();
                            return true;
                        }

                        if ((url != null) && (url.startsWith("ext:web_share"))) {
                            String shareText = url.substring("ext:web_share".length());
                            if (shareText.startsWith(":")) {
                                shareText = shareText.substring(1);
                            }

                            executeAction((byte) 31, (byte) -128, shareText);
                            return true;
                        }

                        if (url.equals("ext:manager_theme")) {
                            closeCurrentTab();
                            execute((byte) 6);
                            return true;
                        }

                        if (url.equals("ext:clear_history")) {
                            closeCurrentTab();
                            execute((byte) 34);
                            return true;
                        }

                        if (url.equals("ext:handler_menu")) {
                            HandlerCanvas.instance.showMenu();
                            return true;
                        }

                        if (url.equals("ext:clear_data")) {
                            execute((byte) 34);
                            return true;
                        }

                        if (url.equals("ext:reset_default")) {
                            execute((byte) 46);
                            return true;
                        }

                        if (url.equals("ext:feed_back")) {
                            closeCurrentTab();
                            invalidate(2359418);
                            execute((byte) 95);
                            return true;
                        }

                        if (url.equals("ext:help_page")) {
                            closeCurrentTab();
                            execute((byte) 7);
                            return true;
                        }

                        if (url == null) {
                            return true;
                        }

                        if (url.startsWith("ext:a:")) {
                            request[0] = url.substring("ext:a:".length());
                            modes[0] = 1;
                        } else if (url.startsWith("ext:e:")) {
                            request[0] = url.substring("ext:e:".length());
                            modes[0] = 0;
                        } else if (!url.startsWith("ext:as:")
                                && !url.startsWith("ext:es:")) {
                            if (url.startsWith("ext:asb:")) {
                                int prefixLength = "ext:asb:".length();
                                modes[0] = 0;
                                request[0] = "t:asb:" + url.substring(prefixLength);
                            } else {
                                if (url.startsWith("ext:lp:")) {
                                    String pageName = url.substring("ext:lp:".length(), url.length());
                                    int hashIndex = pageName.indexOf('#');
                                    String name = hashIndex == -1 ? pageName : pageName.substring(0, hashIndex);
                                    Board curTabPage = null;
                                    PageStack tabPage = page != null ? page : currentTab();
                                    if (name == null || !("ext:lp:" + name).equals(tabPage.getCurrentItem().url) || hashIndex <= 0) {
                                        curTabPage = findPage(name);
                                        if (curTabPage == null) {
                                            curTabPage = findTab(name);
                                        }
                                    }

                                    if (curTabPage != null) {
                                        tabPage.pushPage(curTabPage);
                                    }

                                    if (hashIndex > 0) {
                                        modes[0] = 0;
                                        targetInfo[0] = -2;
                                        startRequest(request, target);
                                    }

                                    tabPage.show(curTabPage);
                                    refreshScreen();
                                    return true;
                                }
                                if (url.startsWith("ext:cp:")) {
                                    copyToClipboard(url.substring("ext:cp:".length(), url.length()), this);
                                    return true;
                                }
                                if (url.startsWith("ext:sms")) {
                                    String smsData = url.substring(8);
                                    String[] smsFields = new String[3];
                                    String[] parts = StringUtil.split(smsData, "|");
                                    smsFields[1] = parts.length > 0 && parts[0] != null ? parts[0] : "";
                                    smsFields[0] = parts.length > 1 && parts[1] != null ? parts[1] : "";
                                    smsFields[2] = parts.length > 2 && parts[2] != null ? parts[2] : "";
                                    executeAction((byte) 41, (byte) -128, smsFields);
                                    return true;
                                }
                                if (url.startsWith("ext:wo:")) {
                                    if (hasPages()) {
                                        closeCurrentTab();
                                    }

                                    openUrlInNewTab(url.substring(7));
                                    refreshScreen();
                                    return true;
                                }

                                if (url.equals("ext:nw")) {
                                    KeyMapper.getInstance().show();
                                    return true;
                                }

                                if (url.startsWith("ext:check_network")) {
                                    execute((byte) 39);
                                    return true;
                                }

                                if (url.startsWith("ext:settings")) {
                                    if (CacheManager.isTrustedHost(page.getCurrentItem().url)) {
                                        int optionIndex = url.indexOf("/scan_before_dl");
                                        if (optionIndex != -1) {
                                            if (url.indexOf("|false|", optionIndex) != -1) {
                                                AppConfig.scanBeforeDownload = false;
                                                showMessage(Resources.getString(241));
                                            }
                                        } else {
                                            optionIndex = url.indexOf("/pre_read_www");
                                            if (optionIndex != -1) {
                                                if (url.indexOf("|false|", optionIndex) != -1) {
                                                    AppConfig.disableOption(1);
                                                    showMessage(Resources.getString(247));
                                                } else if (url.indexOf("|true|", optionIndex) != -1) {
                                                    AppConfig.enableOption(1);
                                                    showMessage(Resources.getString(246));
                                                }
                                            }
                                        }

                                        AppConfig.save();
                                    }

                                    return true;
                                }

                                if (url.startsWith("ext:use_theme:")) {
                                    executeAction((byte) 15, (byte) -128,
                                            url.substring("ext:use_theme:".length()));
                                    return true;
                                }

                                if (url.startsWith("ext:delete_theme:")) {
                                    executeAction((byte) 16, (byte) -128,
                                            url.substring("ext:delete_theme:".length()));
                                    return true;
                                }

                                if (url.startsWith("ext:cf:")) {
                                    String[] sections = StringUtil.split(url.substring("ext:cf:".length()), "ext:cf:");
                                    String firstLabel = null;
                                    String secondLabel = null;
                                    String firstUrl = null;
                                    String secondUrl = null;
                                    String title = null;
                                    String fallbackUrl = null;
                                    String firstExtra = null;
                                    String secondExtra = null;
                                    if (sections != null && sections.length > 0) {
                                        if (sections.length > 1) {
                                            fallbackUrl = sections[1];
                                        }

                                        String[] fields = StringUtil.split(sections[0], "`");
                                        if (fields != null && fields.length > 0) {
                                            title = fields[0];
                                            int colon;
                                            if (fields.length > 1 && fields[1] != null && (colon = fields[1].indexOf(':')) != -1) {
                                                firstLabel = fields[1].substring(0, colon);
                                                firstUrl = fields[1].substring(colon + 1);
                                            }

                                            int secondColon;
                                            if (fields.length > 2 && fields[2] != null
                                                    && (secondColon = fields[2].indexOf(':')) != -1) {
                                                secondLabel = fields[2].substring(0, secondColon);
                                                secondUrl = fields[2].substring(secondColon + 1);
                                            }

                                            firstExtra = fields.length > 3 ? fields[3] : null;
                                            secondExtra = fields.length > 4 ? fields[4] : null;
                                        }
                                    }

                                    request[0] = StringUtil.isNotEmpty(firstUrl) ? StringUtil.resolveUrl(board.baseUrl, firstUrl) : fallbackUrl;
                                    Object[] secondRequest = new Object[request.length];
                                    System.arraycopy(request, 0, secondRequest, 0, secondRequest.length);
                                    secondRequest[0] = StringUtil.isNotEmpty(secondUrl) ? StringUtil.resolveUrl(board.baseUrl, secondUrl)
                                            : firstExtra == null ? null : fallbackUrl;
                                    showDialogPair(title, firstLabel, new Object[]{request, target, firstExtra}, secondLabel,
                                            new Object[]{secondRequest, target, secondExtra});
                                    return true;
                                }

                                if (url.startsWith("ext:fresh_us_data")) {
                                    if (CacheManager.isTrustedHost(page.getCurrentItem().url)) {
                                        triggerAction((byte) -56, (byte) -1, null);
                                    }

                                    return true;
                                }

                                if (url.startsWith("ext:add_favorite")) {
                                    showAddBookmark();
                                    return true;
                                }

                                if (url.startsWith("ext:dwo_new:")) {
                                    showDownloads();
                                    DownloadManager downloads = DownloadManager.instance;
                                    downloads.addTask(url);
                                    downloads.showList();
                                    return true;
                                }

                                if (url.startsWith("ext:dwlist_offline")) {
                                    closeCurrentTab();
                                    showDownloads();
                                    DownloadManager.instance.showList();
                                    return true;
                                }

                                if (url.startsWith("ext:dl_by_netdisk:")) {
                                    openNetdiskLink(url, page);
                                    return true;
                                }

                                if (url.equals("ext:flow_stat_clear_data")) {
                                    if (board.sourceType == 1) {
                                        CacheManager.resetStats(true);
                                    }

                                    return true;
                                }

                                if (!url.startsWith("ext:CC00:")
                                        && !url.startsWith("ext:CC01:")) {
                                    return true;
                                }

                                boolean ccEnabled;
                                if (url.startsWith("ext:CC00:")) {
                                    request[0] = url.substring("ext:CC00:".length());
                                    ccEnabled = false;
                                } else {
                                    request[0] = url.substring("ext:CC01:".length());
                                    ccEnabled = true;
                                }

                                AppConfig.ccMode = ccEnabled;
                            }
                        } else {
                            boolean appendMode = url.startsWith("ext:as:");

                            int prefixLength = appendMode ? "ext:as:".length() : "ext:es:".length();
                            int colon = url.indexOf(':', prefixLength);
                            String key = url.substring(prefixLength, colon);
                            String address = url.substring(colon + 1, url.length());
                            ParseListener.countUse(key, 1);
                            request[0] = address;
                            modes[0] = appendMode ? 1 : 0;
                        }
                    }
                }

                startRequest(request, target);
                return true;
            } else {
                return url != null && StringUtil.isNotEmpty(refer) || names != null
                        || targetType == -1 || page.getCurrentItem().isSubmitted()
                        ? false : matchesPage(url, page);
            }
        }
    }


    public final boolean handleTelUrl(String url) {
        if (url != null) {
            int prefixLength = -1;
            if (url.startsWith("tel:")) {
                prefixLength = "tel:".length();
            } else if (url.startsWith("ext:tel/")) {
                prefixLength = "ext:tel/".length();
            } else if (url.startsWith("wtai://wp/mc;")) {
                prefixLength = "wtai://wp/mc;".length();
            }

            if (prefixLength != -1) {
                String tel = url.substring(prefixLength);
                CacheManager.telCount++;
                dialNumber(tel);
                return true;
            }
        }

        return false;
    }


    private final void saveDownloadedFile() {
        String[][] param = currentTab().getCurrentItem().formData.getFields();
        String path = PageFactory.lookup(param[0], param[1], "dwfn");
        DownloadManager lm = new DownloadManager(this);
        byte[] buf = currentTab().blob;
        // The form has a stack of its own: the bytes were kept on the stack it was opened from.
        if (buf == null && currentTab().parent != null) buf = currentTab().parent.blob;
        // A failed write has shown its message; the form stays for another try.
        if (!lm.saveFile(StorageManager.recentPath, path, buf)) return;
        // The task is registered with the byte length of the data that was just saved.
        DownloadManager.instance.addTask(StorageManager.recentPath, path, buf.length, (byte) 0);
        // The save form has done its job, as after a queued download (saveDownloadForm).
        closeCurrentPage();
        showSuccess();
    }



    private final void showUrlBox() {
        int len = Platform.getInstance().getLimit(512);
        // The requested maximum of 512 characters is passed through the device limit.
        TextBox urlBox = new TextBox(Resources.getString(645), "", len, TextField.URL);
        urlBox.addCommand(okCommand);
        urlBox.addCommand(backToListCommand);
        urlBox.addCommand(historyCommand);
        urlBox.addCommand(clipboardCommand);
        urlBox.addCommand(copyAddressCommand);
        urlBox.setCommandListener(this);
        display.setCurrent(urlBox);
    }


    public final void openPageLinks(PageStack stack, String[] param) {
        openDownloadEntry(stack, param);
    }


    private void openDownloadEntry(PageStack stack, String[] param) {
        try {
            // A null stack falls back to the current tab.
            PageStack target = stack == null ? currentTab() : stack;
            // Padding to seven slots lets normalizeEntry always get seven arguments, with missing
            // ones as null. A param longer than seven throws here, and the catch below swallows
            // it, so nothing is shown.
            String[] entry = new String[7];
            System.arraycopy(param, 0, entry, 0, param.length);
            String[] fields = StringUtil.normalizeEntry(entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], entry[6]);
            String fileName = fields[3];
            // Names ending in ".uct" go straight to the download queue instead of opening a
            // confirmation page.
            if (fileName != null && fileName.endsWith(".uct")) {
                String msg;
                // New tasks are refused once five are active.
                if (AppConfig.activeTaskCount() >= 5) {
                    msg = StringUtil.join(Resources.getString(113), ",", Resources.getString(50));
                } else if (busy2) {
                    msg = Resources.getString(51);
                } else {
                    // busy2 is set before enqueueing and is not cleared in this method, so a later
                    // ".uct" request gets the busy message until it is reset somewhere else.
                    busy2 = true;
                    DownloadManager.enqueue(fields, null, (byte) 3);
                    msg = Resources.getString(54);
                    DownloadManager.instance.startNext();
                }
                WebClient.mainCanvas.showMessage(msg, null);
            } else {
                Board page = Board.create();
                page.setMode(1);
                buildDownloadPage(page, fields, (byte) 0);
                target.pushPage(page);
            }
            // This runs on both branches, but it is skipped if anything above throws.
            invalidate(2359418);
        } catch (Exception e) {
        }
    }


    private void buildDownloadPage(Board page, String[] param, byte mode) {
        try {
            String sourceName = param[3];
            page.beginLayout();
            page.resetContent();
            page.setTitle(Resources.getString(90));
            page.addText(" ");
            CssStyle style = new CssStyle();
            style.set(10, 38, (byte) 16);
            page.setStyle(style);
            page.addText(StringUtil.join(Resources.getString(104), ": "));
            page.addText(sourceName);
            page.newLine();
            String btnStr;
            // The flag bits are built up in two steps. The base is 3 for a direct URL or MIME type
            // and 5 otherwise. Then 32 is ORed in for the hinted add-download link, or 8 for the
            // plain one. For example, direct with hints and a download manager gives 3|32 = 35,
            // and non-direct gives 5|8 = 13.
            short flags;
            if (!isJavaAppFile(param[0]) && !isJavaAppMimeType(param[5])) {
                btnStr = Resources.getString(106);
                flags = 5;
            } else {
                btnStr = Resources.getString(105);
                flags = 3;
            }
            page.addText("  ");
            // Both branches link to the same target. Only the label differs: the hint suffix is
            // added only when the entry is direct and hints are shown.
            if (!isJavaAppFile(param[0]) && !isJavaAppMimeType(param[5]) || !Platform.showsHints()) {
                page.beginLink(StringUtil.join("ext:dwbywap:", "||", param[0]), null);
                page.addText(btnStr);
            } else {
                page.beginLink(StringUtil.join("ext:dwbywap:", "||", param[0]), null);
                page.addText(StringUtil.join(btnStr, Resources.getString(116)));
            }
            page.endLink();
            page.newLine();
            if (Platform.hasDownloadManager()) {
                String addStr = Resources.getString(107);
                page.addText("  ");
                if (Platform.showsHints() && (isJavaAppFile(param[0]) || isJavaAppMimeType(param[5]))) {
                    flags = (short) (flags | 32);
                    page.beginLink(joinParams("ext:add_dl/", param), null);
                    page.addText(StringUtil.join(addStr, Resources.getString(117)));
                } else {
                    flags = (short) (flags | 8);
                    page.beginLink(joinParams("ext:add_dl/", param), null);
                    page.addText(addStr);
                }
                page.endLink();
                page.newLine();
            }
            // Only mode 0 gets a back link.
            if (mode == 0) {
                String backStr = Resources.getString(108);
                page.addText("  ");
                page.beginLink("ext:back", null);
                page.addText(backStr);
                page.endLink();
            }
            getCacheManager();
            CacheManager.renderFeatures(page, flags);
            page.finishForm();
            page.endLayout();
        } catch (Exception e) {
        } catch (Throwable th) {
            throw th;
        }
    }


    /**
     * Each element is encoded and joined with "||", with no trailing separator. With prefix
     * "ext:add_dl/" and {"a","b"}, this gives "ext:add_dl/a||b" if encode leaves them unchanged.
     * Returns null for a null array. The capacity is only an initial size hint.
     */
    public static String joinParams(String prefix, String[] param) {
        String[] strArr = param;
        if (strArr == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer((param.length << 1) + 1);
        buffer.append(prefix);
        int i = 0;
        while (i < strArr.length) {
            buffer.append(StringUtil.urlEncode(param[i])).append(i == strArr.length - 1 ? "" : "||");
            i++;
        }
        return buffer.toString();
    }


    /**
     * This reverses joinParams. The url must start with the prefix, because it is cut by length,
     * not searched for. The round trip only holds if the encoded values contain no "||".
     */
    private static String[] parseAddDlParams(String url) {
        String[] parts = StringUtil.split(url.substring("ext:add_dl/".length()), "||");
        // joinParams urlEncoded each part; they are decoded back here.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                parts[i] = StringUtil.unescape(parts[i]);
            }
        }
        return parts;
    }


    private void handleUcDw(PageStack pageStack, String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        String cmd = null;
        try {
            // A url shorter than the prefix throws here. cmd then stays null and the method
            // returns below.
            cmd = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {
        }
        if (StringUtil.isEmpty(cmd)) {
            return;
        }
        String[] param = parseDwEntry(cmd);
        if (param == null) {
            return;
        }
        openDownloadEntry(pageStack, param);
    }


    /**
     * Splits a "|"-separated entry into a six-slot array. Returns null when the first field is
     * empty. Only the first four fields are kept, and slots 4 and 5 always stay null.
     */
    private static String[] parseDwEntry(String raw) {
        String[] str = new String[6];
        String[] params = StringUtil.splitTokens(raw, "|", true);
        if (StringUtil.isEmpty(params[0])) {
            return null;
        }
        int len = params.length;
        // at most the first four fields are taken over
        for (int i = 0; (4 >= len && i < len) || (4 < len && i < 4); i++) {
            str[i] = params[i];
        }
        // Slots 1 and 3 are swapped, so the raw second field ends up in slot 3, which later code
        // reads as the file name. For example, "u|n|x|r|y" gives {u, r, x, n, null, null}.
        String temp = str[3];
        str[3] = str[1];
        str[1] = temp;
        return str;
    }


    private void handleDwBatch(PageStack pageStack, String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        String cmd = null;
        try {
            cmd = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
        }
        if (StringUtil.isEmpty(cmd)) {
            return;
        }
        // Batch entries are separated by "^". Each one is parsed like a single entry, and
        // unparsable ones are dropped.
        String[] urls = StringUtil.splitTokens(cmd, "^", true);
        if (urls == null) {
            return;
        }
        Vector vector = new Vector();
        for (int i = 0; i < urls.length; i++) {
            String[] param = parseDwEntry(urls[i]);
            if (param != null) {
                vector.addElement(param);
            }
        }
        String[][] files = new String[vector.size()][];
        boolean isLink = false;
        for (int i2 = 0; i2 < vector.size(); i2++) {
            files[i2] = (String[]) vector.elementAt(i2);
            // With neither slot 2 nor slot 3 set, the entry is re-derived from its first two
            // fields. The result may be shorter, which is why its length is checked next.
            if (files[i2][2] == null && files[i2][3] == null) {
                files[i2] = StringUtil.normalizeEntry(files[i2][0], files[i2][1], null, null, null, null, null);
            }
            if (files[i2].length > 3 && StringUtil.isNotEmpty(files[i2][3])) {
                String name = fixJarName(files[i2][3]);
                // The sanitized name replaces the original in place. isLink records that at least
                // one name changed, so the page shows the rename notice.
                if (!name.equals(files[i2][3])) {
                    isLink = true;
                    files[i2][3] = name;
                }
            }
        }
        buildDownloadView(pageStack, Resources.getString(597), "ext:dwsave", isLink, files);
    }


    private void buildDownloadView(PageStack page, String title, String nav, boolean isLink, Object content) {
        try {
            Board result = Board.create();
            result.setMode(1);
            result.isFormPage = true;
            result.setAlignment(7);
            result.setTitle(title);
            result.setUrl(nav);
            // Content other than String[][] leaves the page empty, but it is still presented
            // below.
            if (content instanceof String[][]) {
                page.payload = content;
                result.beginLayout();
                result.resetContent();
                // Fields are four pixels taller than the font for uiFont.
                int fieldHeight = StringUtil.fontHeight(uiFont) + 4;
                int tablePos = result.addForm(StringUtil.toBytes(nav), 1, 0, null, null);
                result.addText(Resources.getString(600));
                byte[] act = StringUtil.toBytes("dwurl");
                String dwPath = StorageManager.recentPath;
                byte[] path = StringUtil.toBytes(dwPath == "/" ? Resources.getString(601) : dwPath);
                result.addTextField(tablePos, act, act, path, path, null, -1, pageWidth, fieldHeight, 2, 0);
                result.newLine();
                result.addText(StringUtil.join(Resources.getString(41), ":"));
                result.newLine();
                int i = 0;
                while (i < ((String[][]) content).length) {
                    // Checkbox names are "file0", "file1", and so on. The index matches the row's
                    // position in content, which is also stored in downloadParams.
                    String fid = StringUtil.join("file", "" + i);
                    result.addCheckbox(tablePos, fid, fid, fid);
                    result.addText(((String[][]) content)[i][3]);
                    result.newLine();
                    i++;
                }
                result.addSubmit(tablePos, "down", title, uiFont);
                CssStyle style = new CssStyle();
                style.set(4, 16711680, (byte) 17);
                result.setStyle(style);
                result.newLine();
                result.newLine();
                result.newLine();
                result.addText(StringUtil.join("  ", Resources.getString(621)));
                result.newLine();
                if (isLink) {
                    result.setStyle(style);
                    result.addText(StringUtil.join(Resources.getString(608), Resources.getString(609)));
                    result.newLine();
                }
                result.setStyle(style);
                result.addText(Resources.getString(625));
                result.newLine();
                result.finishForm();
                result.endLayout();
            }
            createForm(result, new Command2(title, (short) 103), new Command2(Resources.getString(324), (short) 24));
            // The form's own stack keeps the rows: saveDownloadForm reads them there.
            currentTab().payload = content;
        } catch (Exception e) {
        }
    }


    public final void onAction(PageStack stack, String[] param, byte type) {
        switch (type) {
            case 0: {
                String[] entry = param;
                try {
                    // As in the batch path, a missing slot 2 and slot 3 means the entry is
                    // re-derived. If that throws, the entry is kept unchanged.
                    if (entry[2] == null && entry[3] == null) {
                        entry = StringUtil.normalizeEntry(entry[0], entry[1], null, null, null, null, null);
                    }
                } catch (Exception e) {
                }
                stack.payload = entry;
                byte[] title = StringUtil.toBytes(Resources.getString(597));
                boolean isRenamed = false;
                String fileName;
                if (stack.payload != null && stack.payload instanceof String[]) {
                    String[] saved = (String[]) stack.payload;
                    // A missing or empty name falls back to a default label. isRenamed is set only
                    // when sanitizing changed a given name.
                    if (saved.length > 3 && saved[3] != null && saved[3].length() > 0) {
                        fileName = fixJarName(saved[3]);
                        if (!fileName.equals(saved[3])) {
                            isRenamed = true;
                        }
                    } else {
                        fileName = Resources.getString(599);
                    }
                } else {
                    fileName = Resources.getString(599);
                }
                this.sendDownloadRequest(title, StringUtil.toBytes(fileName), StorageManager.recentPath, "ext:dwsave", new Command2(Resources.getString(325), (short) 103), new Command2(Resources.getString(324), (short) 24), isRenamed, stack.payload);
                return;
            }

            case 1:
                this.navigateTo(param[0]);
                return;

            default:
                return;
        }
    }


    private final void saveFocusedElement() {
        PageStack tab = currentTab();
        if (tab == null) {
            return;
        }
        Board page = tab.getCurrentItem();
        if (page == null) {
            return;
        }
        int focus = page.focusIndex;
        if (focus != -1 && page.pageUrl != null && !StringUtil.isInternalUrl(page.pageUrl)) {
            byte[] indexes = Board.getElementTypes(page.focusBlock, focus);
            // Only image elements and type 14 elements can be saved. Anything else is ignored.
            if (!Board.isImageType(indexes[0]) && indexes[0] != 14) {
                return;
            }
            Vector names = new Vector();
            Vector values = new Vector();
            // names and values are always appended in pairs, so the two arrays built below line up
            // index by index.
            names.addElement("command");
            values.addElement("saveto");
            names.addElement("page_url");
            values.addElement(page.pageUrl);
            String link = page.getLinkUrl();
            byte[] data = (byte[]) ((Object[]) page.getElements(page.focusBlock, page.focusIndex).elementAt(0))[0];
            if (Board.isImageType(data[0])) {
                link = page.getImageUrl();
                // An image URL that is null or four characters or shorter is replaced by the link
                // URL.
                if (link == null || link.length() <= 4) {
                    link = page.getLinkUrl();
                }
                if (link != null) {
                    names.addElement("img_url");
                    values.addElement(link);
                }
            } else if (link != null) {
                if (StringUtil.isInternalUrl(link)) {
                    names.removeAllElements();
                    values.removeAllElements();
                    return;
                }
                names.addElement("link_url");
                values.addElement(link);
            }
            // Direct pages also send cookies. The cookie key, img_cookie or link_cookie, follows
            // which kind of URL was sent. "wap_direct" carries an empty value.
            if (page.isDirect()) {
                names.addElement("wap_direct");
                values.addElement("");
                String cookie = ParseListener.getCookie(link);
                if (Board.isImageType(data[0])) {
                    names.addElement("img_cookie");
                } else {
                    names.addElement("link_cookie");
                }
                values.addElement(cookie);
                String pCookie = ParseListener.getCookie(page.pageUrl);
                names.addElement("page_cookie");
                values.addElement(pCookie);
            }
            String[] key = new String[names.size()];
            String[] value = new String[values.size()];
            names.copyInto(key);
            values.copyInto(value);
            Object[] params = PageFactory.buildParams(key, value);
            startRequest(params, PageFactory.createContext(tab, 0, PageFactory.createPage(0)));
        }
    }


    private final void openNetdiskLink(String url, PageStack r) {
        int start = url.indexOf("ext:dl_by_netdisk:");
        // The payload needs at least four "|"-separated fields. Field 0 is the link and field 3 is
        // the page URL. Fewer fields throw here, and nothing catches it.
        String[] par = StringUtil.split(url.substring(start + "ext:dl_by_netdisk:".length()), "|");
        String cookie = ParseListener.getCookie(par[0]);
        Object[] par2 = PageFactory.buildParams(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", par[0], par[3], cookie});
        startRequest(par2, PageFactory.createContext(r, 0, PageFactory.createPage(0)));
    }


    private final void downloadCurrentLink() {
        PageStack tab = currentTab();
        if (tab == null) {
            return;
        }
        Board page = tab.getCurrentItem();
        if (page == null) {
            return;
        }
        byte[] indexes = Board.getElementTypes(page.focusBlock, page.focusIndex);
        if (!Board.isImageType(indexes[0]) && indexes[0] != 14) {
            return;
        }
        byte[] data = (byte[]) ((Object[]) page.getElements(page.focusBlock, page.focusIndex).elementAt(0))[0];
        String link;
        if (Board.isImageType(data[0])) {
            link = page.getImageUrl();
            if (link == null || link.length() <= 4) {
                link = page.getLinkUrl();
            }
        } else {
            link = page.getLinkUrl();
        }
        if (StringUtil.isInternalUrl(link)) {
            return;
        }
        // Direct pages open the local download entry. Other pages send a "download" request, with
        // an empty ref when the page URL is null.
        if (page.isDirect()) {
            openDownloadEntry(tab, new String[]{link, page.pageUrl, null, null, null, null});
        } else {
            String ref = page.pageUrl;
            if (link != null) {
                Object[] params = PageFactory.buildParams(new String[]{"command", "url", "ref"}, new String[]{"download", link, ref == null ? "" : ref});
                Board context = PageFactory.createPage(0);
                startRequest(params, PageFactory.createContext(currentTab(), 0, context));
            }
        }
        // This runs even when a non-direct link is null and no request was sent.
        invalidate(2359418);
    }


    private final void showDownloads() {
        showDownloadPage(0);
    }


    private void showDownloadPage(int pageType) {
        // The download page stack is built once and then reused on later calls.
        if (downloadStack == null) {
            downloadStack = new PageStack(this);
            Board page = Board.create();
            page.setMode(1);
            BaseScreen screen = new DownloadManager(this, (byte) 0);
            screen.attach(page);
            downloadStack.attachOwner(screen);
            downloadStack.pushPage(page);
        }
        if (pageType == 0) {
            showForm(downloadStack, null, null);
            activatePage();
        } else if (pageType == 2) {
            showMessage(Resources.getString(610), this);
            return;
        }
        // Once downloadViewMode is 0, it stays 0.
        if (downloadViewMode != 0) {
            downloadViewMode = (byte) pageType;
        }
        invalidate(2359418);
    }


    private final void openFileManager() {
        showFileBrowser(0, 0);
    }


    private void showFileBrowser(int mode, int subMode) {
        Board page = Board.create();
        createForm(page, null, null);
        // peek runs after createForm, so the handler is attached to whatever stack is on top at
        // that point.
        BaseScreen screen = new FileBrowser(this, (PageStack) pageStack.peek(), mode, subMode);
        ((PageStack) pageStack.peek()).attachOwner(screen);
        screen.attach(page);
    }


    private void toggleInputMode() {
        // Config.inputMode is used as an index, so defaultInputMode must be between 0 and 4.
        final int[] MODE_ID = {149, 150, 151, 152, 153};
        // This toggles between 0 and the default mode. If the default is 0, the mode never leaves
        // 0.
        AppConfig.inputMode = AppConfig.inputMode == 0 ? AppConfig.defaultInputMode : (byte) 0;
        AppConfig.save();
        showMessage(Resources.getString(MODE_ID[AppConfig.inputMode == 0 ? (byte) 0 : AppConfig.defaultInputMode]), null);
    }


    private void initApp() {
        StringUtil.refresh();
        prepareRender();
        applyScreenMode(true);
        dirty = true;
    }


    public final void quit() {
        // The flag is set first, so an onDestroy that arrives after notifyDestroyed does not
        // persist a second time.
        this.destroyed = true;
        try {
            persistAll(true);
        } catch (Exception e) {
        } finally {
            // This is in finally, so the application exits even if persisting throws.
            this.webClient.notifyDestroyed();
        }
    }


    public final void onDestroy() {
        if (!this.destroyed) {
            // Persists without the quit flag when the platform destroys the app without quit
            // having run. Exceptions are not caught here.
            persistAll(false);
        }
    }


    /**
     * The steps run in sequence, so an exception in one skips all the later saves.
     */
    private static void persistAll(boolean quitFlag) {
        saveDownloads(quitFlag);
        AppConfig.save();
        AppConfig.flushCache();
        NavigationBar.getInstance().save();
        AppConfig.closeStore(null);
    }


    public static void saveDownloads(boolean quitFlag) {
        if (DownloadManager.instance == null) {
            return;
        }
        DownloadManager.persist(DownloadManager.tasks, quitFlag);
    }


    public static void buildLpNavi(Board r) {
        try {
            r.setUrl("ext:lp:lp_navi");
            r.setPageType(14);
            r.layoutStyle = 2;
            r.beginLayout();
            // The speed-dial grid heads the built-in navigation pane, as "my_navi" does on a service page.
            CacheManager.renderSpecialPage(r, "my_navi");
            r.beginLink("ext:lp:lp_history", null);
            r.addText(Resources.getString(310));
            r.endLink();
            r.newLine();
            r.beginLink("ext:lp:lp_help", null);
            r.addText(Resources.getString(2));
            r.endLink();
            // The settings hub (buildHandlerMenu) answers the address ext:handler_menu.
            r.newLine();
            r.beginLink("ext:handler_menu", null);
            r.addText(Resources.getString(217));
            r.endLink();
            r.endLayout();
        } catch (Exception e) {
        }
    }


    public static Board buildMsgPage() {
        Board page = Board.create();
        page.setMode(1);
        page.options |= 1;
        page.options |= 2;
        page.options |= 4;
        page.setPageType(7);
        page.setWidth(WebClient.mainCanvas.getWidth());
        page.setUrl("ext:msg");
        page.titleColor = AppConfig.colors[149];
        page.beginLayout();
        page.openBlock();
        page.openCell();
        CssStyle style = new CssStyle();
        style.set(42, 100000, (byte) 1);
        style.set(38, 5000, (byte) 9);
        style.set(40, 5000, (byte) 9);
        style.set(41, 8000, (byte) 9);
        style.set(39, 8000, (byte) 9);
        page.setStyle(style);
        page.commitStyle();
        return page;
    }


    /**
     * This closes out a page started by buildMsgPage, as buildListPage does.
     */
    public static void finishMsgPage(Board page) {
        page.closeBlock();
        // The offset is measured in unzoomed units. When zoom is above 256 (1.0), it is scaled
        // back by 256/zoom. Either way, 5 is then subtracted. For example, 200 at zoom 512 gives
        // (200<<8)/512 - 5 = 95.
        int voffset = dialogHeight - softBarHeight;
        // zoom is in 1/256 units
        if (page.zoom > 256) {
            voffset = ((voffset << 8) / page.zoom) - 5;
        } else {
            voffset -= 5;
        }
        CssStyle offsetStyle = new CssStyle();
        // The attribute takes the offset times 1000, matching the thousand-scaled values set in
        // buildMsgPage.
        offsetStyle.set(43, voffset * 1000, (byte) 9);
        page.setStyle(offsetStyle);
        page.commitStyle();
        page.closeBlock();
        page.closeBlock();
        page.closeBlock();
        page.endLayout();
    }


    public final Board buildListPage(String[] itemList, String title) {
        Board page = buildMsgPage();
        // A null title falls back to a default string, and a null list adds no rows.
        if (title == null) {
            title = Resources.getString(65);
        }
        page.setTitle(title);
        CssStyle menu = new CssStyle();
        menu.set(4, AppConfig.colors[150], (byte) 17);
        if (itemList != null) {
            for (int i = 0; i < itemList.length; i++) {
                page.setStyle(menu);
                page.addText(itemList[i]);
                page.newLine();
            }
        }
        // Only state -127 adds the clear-history link.
        if (leftAction == -127) {
            try {
                byte[] url = "ext:sbh_clear_browsed".getBytes("UTF-8");
                page.addSettingCheckbox(0, url, url, url, 18, 18, AppConfig.clearBrowsed, false, false, false);
                CssStyle menu1 = new CssStyle();
                menu1.set(4, AppConfig.colors[150], (byte) 17);
                page.setStyle(menu1);
                page.addText(Resources.getString(385));
            } catch (Exception e) {
            }
        }
        finishMsgPage(page);
        return page;
    }


    private static void addCopyRow(Board page, String title, String url, int color) {
        CssStyle style;
        style = new CssStyle();
        style.set(4, color, (byte) 17);
        page.setStyle(style);
        if (title == null) {
            title = " ";
        }
        page.addText(title);
        page.setStyle(style);
        page.addText(url);
        page.beginLink("ext:cp:" + url, null);
        page.setStyle(style);
        page.addText(Resources.getString(296));
        page.endLink();
        page.newLine();
    }


    private static void addInfoRow(Board page, String title, String url, int color) {
        CssStyle style;
        style = new CssStyle();
        style.set(4, color, (byte) 17);
        page.setStyle(style);
        if (title == null) {
            title = " ";
        }
        page.addText(title);
        page.setStyle(style);
        if (url == null) {
            url = " ";
        }
        page.addText(url);
        page.newLine();
    }


    private final void showSmsForm(String num, String content, String url) {
        try {
            PageStack tab = currentTab();
            Board page = Board.create();
            page.setMode(1);
            page.setUrl("ext:sms");
            page.beginLayout();
            page.resetContent();
            page.setTitle(Resources.getString(64));
            int fid = page.addForm(StringUtil.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(Resources.getString(60));
            page.newLine();
            // The number field holds up to 25 characters and the text field up to 1024.
            page.addInput(fid, "ext:num", null, num, null, uiFont, 1, 25, -1, 1, 4, false);
            page.addText(Resources.getString(61));
            page.newLine();
            page.addInput(fid, "txt", null, content, null, uiFont, 4, 1024, -1, 2, 1, false);
            // The url goes in as a hidden field only when it is non-empty.
            if (StringUtil.isNotEmpty(url)) {
                page.addHidden(StringUtil.toBytes("url"), null, StringUtil.toBytes(url), fid);
            }
            page.addSubmit(fid, "send", Resources.getString(62), uiFont);
            page.newLine();
            page.addText(Resources.getString(65));
            page.newLine();
            page.addText(Resources.getString(126));
            page.finishForm();
            page.endLayout();
            tab.pushPage(page);
            setMenuItems(optionsKeyCommand, historyBackCommand);
            invalidate(2359418);
        } catch (Exception e) {
        }
    }


    private void layoutCanvas() {
        if (keyView == null) {
            // The view is created once and only resized on later calls.
            keyView = new KeyState(this);
        }
        // The soft-key bar's height is reserved below the canvas, except in layout mode 2.
        int submenuHeight = layoutMode == 2 ? 0 : softBar.getHeight();
        keyView.setSize(getWidth(), getHeight() - submenuHeight);
        updateView();
    }


    /**
     * Routes an input event by code. Each code acts on the suggestion list (selectionMode 2), the
     * config popup (1) or plain text input (0). Codes 3 and 4 need a Boolean payload, and code 0 a
     * String; null or another type throws.
     */
    public void onInputEvent(int code, Object payload) {
        switch (code) {
            case 0: {
                String url = (String) payload;
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().onTextChanged(url);
                    return;
                }
                // In mode 1 with no popup the event is left unhandled and no repaint is requested.
                if (InputBox.getInstance().selectionMode == 1) {
                    if (this.choicePopup != null) {
                        this.choicePopup.setText(url);
                        return;
                    }
                    break;
                }
                // The typed text shows at once, not only with the next key or tap.
                this.invalidate(2359418);
                return;
            }
            case 1: {
                if (InputBox.getInstance().selectionMode == 2) {
                    String text = ItemList.getInstance().text;
                    ItemList.getInstance().reset();
                    ItemList.getInstance().commit(text, 0);
                } else if (InputBox.getInstance().selectionMode == 1) {
                    if (this.choicePopup != null) {
                        // An open Hud is closed first; the cursor moves only when none is open.
                        if (Hud.isVisible()) {
                            Hud.getInstance().close();
                        } else {
                            this.choicePopup.moveCursor((byte) 1);
                        }
                    }
                } else if (InputBox.getInstance().selectionMode == 0) {
                    // The text is read before the box is cleared.
                    String text = InputBox.getInstance().getText();
                    InputBox.getInstance().clear();
                    this.appendText(text);
                }
                this.addFlags(2359418);
                return;
            }
            case 2: {
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().reset();
                } else if (InputBox.getInstance().selectionMode == 1) {
                    if (this.choicePopup != null) {
                        this.choicePopup.close();
                        // Dropping the reference sends later mode 1 events down the null branch.
                        choicePopup = null;
                    }
                    this.currentTab().getCurrentItem().revision++;
                } else if (InputBox.getInstance().selectionMode == 0) {
                    InputBox.getInstance().clear();
                }
                this.currentTab().getCurrentItem().revision++;
                this.addFlags(2359418);
                return;
            }
            case 3: {
                boolean runFlag = (Boolean) payload;
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().moveSelection(runFlag);
                    return;
                }
                if (InputBox.getInstance().selectionMode == 1) {
                    if (this.choicePopup != null) {
                        // true moves the cursor by -1, false by +1.
                        this.choicePopup.moveCursor(runFlag ? (byte) -1 : (byte) 1);
                        return;
                    }
                    break;
                }
                if (InputBox.getInstance().selectionMode == 0) {
                    this.appendText(InputBox.getInstance().getText());
                    InputBox.getInstance().clear();
                    this.addFlags(2359418);
                    return;
                }
                break;
            }
            case 4: {
                if (InputBox.getInstance().selectionMode == 0) {
                    boolean showTooltip = (Boolean) payload;
                    Board page = this.currentTab().getCurrentItem();
                    if (showTooltip) {
                        int[] anchorPoint = this.getAnchorPoint(page);
                        int altHeight = InputBox.getInstance().getGap();
                        // Space left below the cursor is the canvas height minus 184, minus the
                        // cursor's screen y, the input gap and 20. With height 320, cursor y 150
                        // and gap 10 it is 320-184-150-10-20 = -44, so the page must move by 44.
                        // (184 of 320 is the touch keypad, Hud, which takes the same share of a
                        // smaller screen: its top is the height minus the keypad's.)
                        // Zero or more needs no change and causes no repaint.
                        this.keypadShift = Hud.getInstance().getTop() - anchorPoint[1] - altHeight - 20;
                        if (this.keypadShift < 0) {
                            // Scrolling is used only when the page has at least 44 more pixels of
                            // content below its view. Otherwise the window or form is cut off at
                            // height-184, the layout is redone and the page scrolls 20 pixels
                            // further.
                            this.keypadScrolled = (page.homeY + page.viewHeight - this.keypadShift) <= page.contentHeight;
                            int before = page.targetY;
                            if (this.keypadScrolled) {
                                page.scrollBy(0, -this.keypadShift, false);
                            } else {
                                this.savedViewHeight = this.currentTab().viewHeight;
                                this.currentTab().setViewHeight(Hud.getInstance().getTop() - this.currentTab().viewY);
                                this.relayout(true);
                                page.scrollBy(0, -this.keypadShift - 20, false);
                                // The page's end may stop it short: hiding scrolls back what it moved.
                                this.keypadShift = before - page.targetY - 20;
                            }
                            // The box, placed over the field before, moves up with the page.
                            InputBox.getInstance().moveBy(before - page.targetY);
                            this.addFlags(2359418);
                        }
                        return;
                    }
                    // Undo reuses the values saved on show with the opposite sign, so show and
                    // hide must come in pairs. Resetting keypadShift to 0 makes a second hide do
                    // nothing.
                    if (keypadShift < 0) {
                        if (keypadScrolled) {
                            page.scrollBy(0, this.keypadShift, false);
                        } else {
                            // The page scrolls back before its view gets its height back,
                            // which would stop it at the page's end.
                            page.scrollBy(0, this.keypadShift + 20, false);
                            this.currentTab().setViewHeight(this.savedViewHeight);
                            this.relayout(true);
                        }
                        this.keypadScrolled = true;
                        this.addFlags(2359418);
                        keypadShift = 0;
                    }
                    return;
                }
                break;
            }
            case 7: {
                if (InputBox.getInstance().selectionMode == 2) {
                    ItemList.getInstance().commit(InputBox.getInstance().getText(), 1);
                    ItemList.getInstance().reset();
                    return;
                }
                if (InputBox.getInstance().selectionMode == 1 && this.choicePopup != null) {
                    this.choicePopup.moveCursor((byte) -1);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Kind 1 passes pendingKeyCode rather than index to the input box, and repaints only when
     * pendingKeyMode is not 1. Kinds other than 0 to 2 are ignored.
     */
    public final void sendInputKey(int index, int kind) {
        switch (kind) {
            case 0:
                this.setPendingKey(index, kind);
                InputBox.getInstance().handleKey(index, kind);
                break;
            case 1: {
                if (pendingKeyMode != 1) {
                    this.setPendingKey(index, 1);
                    this.invalidate(2359418);
                } else {
                    this.setPendingKey(index, 1);
                }
                InputBox.getInstance().handleKey(this.pendingKeyCode, 1);
            }
            break;
            case 2:
                this.setPendingKey(index, kind);
                InputBox.getInstance().handleKey(index, kind);
                break;
            default:
                break;
        }
    }


    /**
     * Text goes to the dialog page while one is pending, otherwise to the current tab's item.
     * revision is bumped after every change. text must not be null.
     */
    public final void appendText(String text) {
        Board page = this.currentTab().getCurrentItem();
        if (this.pendingPage != null) {
            page = this.pendingPage.getCurrentItem();
        }

        page.appendChars(text.toCharArray());
        ++page.revision;
    }


    /** Backspace of an empty input box: the field it types into loses its last character. */
    public final void deleteLastChar() {
        Board page = this.pendingPage != null ? this.pendingPage.getCurrentItem() : this.currentTab().getCurrentItem();
        if (page.deleteChar()) {
            ++page.revision;
            this.addFlags(2359418);
        }
    }


    /** The text of the field the input box types into ("" when there is none). */
    public final String fieldText() {
        Board page = this.pendingPage != null ? this.pendingPage.getCurrentItem() : this.currentTab().getCurrentItem();
        return page.fieldText();
    }


    /**
     * Maps page coordinates to canvas coordinates. With x 100, originX 20, insetX 2 and marginLeft
     * 5 the result is 87. y also takes the tab's viewY and bodyTop, the top of its body below the
     * title and tab bar (PageStack.layoutPage).
     */
    public final int[] computeOffset(Board page, int x, int y) {
        x = x - page.originX + Board.insetX();
        y = y - page.originY + Board.insetY();
        PageStack tab = this.currentTab();
        y += tab.viewY;
        x += tab.viewX;
        y += tab.bodyTop;
        return new int[]{x, y};
    }


    public final int[] getAnchorPoint(Board page) {
        int[] position = page.cursorPosition(page.cursorX, page.cursorY);
        return this.computeOffset(page, position[0], position[1]);
    }


    public final void scrollToBytes(byte[] bytes) {
        Board page = this.currentTab().getCurrentItem();
        int[] position = page.cursorPosition(page.cursorX, page.cursorRow);
        short width = (short) LayoutBox.childWidth(page, page.focusBox, page.focusIndex);
        short height = (short) LayoutBox.childHeight(page, page.focusBox, page.focusIndex);
        int font = LayoutBox.fontOf(page, LayoutBox.findAttrOf(bytes));
        int lineHeight = StringUtil.fontHeight(font) + 6;
        // The cursor line is kept inside the view with a margin of lineHeight. With originY 100,
        // viewHeight 200, cursor y 290 and lineHeight 18, 308 is past 300, so the page moves
        // 290-300+18+4 = 12.
        if (position[1] < page.originY + lineHeight) {
            page.moveBy(0, -(page.originY - position[1] + lineHeight + 4));
            page.originY = page.homeY;
        } else if (position[1] + lineHeight > page.originY + page.viewHeight) {
            page.moveBy(0, position[1] - (page.originY + page.viewHeight) + lineHeight + 4);
            page.originY = page.homeY;
        }

        // The page may have moved, so the position is read again before the input box is placed
        // over the cursor.
        position = page.cursorPosition(page.cursorX, page.cursorRow);
        position = this.computeOffset(this.currentTab().getCurrentItem(), position[0], position[1]);
        InputBox.getInstance().setBounds((short) position[0], (short) position[1], width, height);
        InputBox.getInstance().font = font;
    }


    public final void openUrl(String text, boolean multiline) {
        StringUtil.showTextDialog(this.display, text, this, multiline ? 2 : 1);
    }


    public final void showMessageBox(String text) {
        if (text == null) {
            return;
        }

        if (tooltipLines != null) {
            tooltipLines = null;
        }

        tooltipBounds[1] = 0;
        // Box width is the text width plus 5, capped at canvas width minus 30. On a 240 wide
        // canvas a 100 pixel text gives width 105 and x 240-105-15 = 120. A 300 pixel text is
        // capped to 210 and gets x 15, the minimum.
        tooltipBounds[2] = StringUtil.stringWidth(this.tooltipFont, text) + 5;
        int maxWidth = WebClient.mainCanvas.getWidth() - 10 - 20;
        if (tooltipBounds[2] > maxWidth) {
            tooltipBounds[2] = maxWidth;
        }
        tooltipLines = StringUtil.wrapText(text, tooltipBounds[2] - 4, null, this.tooltipFont);
        tooltipBounds[0] = WebClient.mainCanvas.getWidth()
                - tooltipBounds[2] - 15;
        if (tooltipBounds[0] < 15) {
            tooltipBounds[0] = 15;
        }

        tooltipBounds[3] = StringUtil.fontHeight(this.tooltipFont) * tooltipLines.length + 4;
        // tooltipY is the box's y while opening or closing. Starting at minus half the height
        // draws that frame partly above the clip.
        this.tooltipY = -(tooltipBounds[3] / 2);
        this.cancelTooltipTimer();
        // A tooltip that is already visible is reset and repainted away before the new one starts.
        if (tooltipState != 0) {
            tooltipState = 0;
            this.invalidate(2359418);
        }

        tooltipState = TOOLTIP_OPENING;
        overlayRect2 = tooltipBounds;
        if (timer == null) {
            timer = new Timer();
        }

        this.invalidate(2359418);
    }


    /**
     * Acts only while a timer exists, that is from showMessageBox until closing finishes.
     * Otherwise the call changes nothing.
     */
    public final void hideTooltip() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            tooltipState = TOOLTIP_CLOSING;
            this.tooltipY = -(tooltipBounds[3] / 2);
            this.invalidate(2359418);
        }
    }


    /**
     * Tooltip states advance one step per paint. OPENING draws once at tooltipY, then becomes
     * SHOWING at y 0. SHOWING schedules RepeatTask(1) after 4 seconds while a timer exists.
     * CLOSING draws once more, then clears the state, the timer and the wrapped lines.
     */
    private void paintTooltip(Graphics2 g) {
        if (tooltipState != 0) {
            // Copied so the finally block advances from the state this frame was drawn in, even if
            // tooltipState changes meanwhile.
            byte currentState = tooltipState;

            try {
                int x = tooltipBounds[0];
                int y = this.tooltipY;
                if (currentState == TOOLTIP_SHOWING) {
                    y = 0;
                }

                g.save();
                g.resetClip();
                int[] palette = AppConfig.colors;
                g.clipRect(tooltipBounds[0], tooltipBounds[1], tooltipBounds[2],
                        tooltipBounds[3] + 5);
                int top = y;
                g.drawFrame(palette, x, y, tooltipBounds[2], tooltipBounds[3],
                        190, 3);
                g.setColor(palette[194]);
                g.drawLine(x + 1, y + tooltipBounds[3], x + tooltipBounds[2] - 2, y
                        + tooltipBounds[3]);
                g.setColor(palette[195]);
                g.setFont(this.tooltipFont);
                int lineHeight = StringUtil.fontHeight(this.tooltipFont);
                if (tooltipLines.length > 1) {
                    for (int line = 0; line < tooltipLines.length; ++line) {
                        g.drawString(new String(tooltipLines[line]), x + 2, y, tooltipBounds[2] - 4, lineHeight
                                + 2, 1, 2, null, false, 1);
                        y += lineHeight + 2;
                    }
                } else {
                    g.drawString(new String(tooltipLines[0]), x + 2,
                            y, tooltipBounds[2] - 4,
                            lineHeight + 2, 2, 2,
                            null, false, 1);
                }

                WebClient.mainCanvas.paintBackground(g, x,
                        top, tooltipBounds[2], tooltipBounds[3] + 1);

                g.restore();
                g.reset();
            } catch (Exception e) {
                // Returning from the catch block still runs the finally block, so the state
                // machine advances even when drawing throws.
                return;
            } finally {
                // Every state except SHOWING asks for another frame so the transition completes.
                if (currentState != TOOLTIP_SHOWING) {
                    this.addFlags(2359418);
                }

                if (currentState == TOOLTIP_OPENING) {
                    this.tooltipY = 0;
                    tooltipState = TOOLTIP_SHOWING;
                }

                if (currentState == TOOLTIP_CLOSING) {
                    tooltipState = 0;
                    overlayRect2 = null;
                    this.cancelTooltipTimer();
                    tooltipLines = null;
                }

                if (currentState == TOOLTIP_SHOWING && timer != null) {
                    timer.schedule(new RepeatTask(1, this), 4000L);
                }

            }

        }
    }


    /**
     * Unlike hideTooltip this always starts closing, and leaves the timer for the closing frame to
     * cancel.
     */
    public final void startTooltipClose() {
        tooltipState = TOOLTIP_CLOSING;
        this.tooltipY = -(tooltipBounds[3] / 2);
        this.invalidate(2359418);
    }


    /**
     * A cancelled java.util.Timer cannot schedule again, so it is dropped here and showMessageBox
     * creates a new one.
     */
    private void cancelTooltipTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            this.invalidate(2359418);
        }
    }


    /**
     * Created on first use and reused afterwards.
     */
    public final CacheManager getCacheManager() {
        if (activeForm == null) {
            activeForm = new CacheManager(this);
        }
        return activeForm;
    }


    public final Hashtable getCacheTable() {
        return getCacheManager().cacheTable;
    }


    /**
     * Returns the canvas held by WebClient; nothing is created here.
     */
    public static final AppMidlet getInstance() {
        return WebClient.mainCanvas;
    }


    // 根据当前对话页的表单字段更新“清除浏览记录”设置
    private void checkClearBrowsed() {
        Board page;
        if ((page = pendingPage.getCurrentItem()) == null) {
            return;
        }
        String[][] fields = page.fieldData.toArrays();
        boolean clear = false;
        for (int i = 0; i < fields[0].length; i++) {
            if ("ext:sbh_clear_browsed".equals(fields[0][i]) && !fields[1][i].equals("")) {
                clearBrowsingHistory();
                clear = true;
            }
        }
        if (clear != AppConfig.clearBrowsed) {
            AppConfig.clearBrowsed = clear;
            AppConfig.save();
        }
    }


    public final Image getIcon() {
        if (AppConfig.isDimmed() && Platform.supportsAlpha()) {
            // Built once and cached in icons[19]; later calls reuse it.
            if (icons[19] == null) {
                Image icon = Image.createImage(16, 16);
                Graphics g = icon.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 16, 16);
                icons[19] = StringUtil.withAlpha(140, icon);
            }

            return icons[19];
        } else {
            return null;
        }
    }


    public final PageStack createForm(Board item, Command2 leftSoftKey, Command2 rightSoftKey) {
        return createFormWithListener(item, leftSoftKey, rightSoftKey, this.defaultForm, null);
    }


    public final PageStack createFormWithListener(Board item, Command2 leftSoftKey, Command2 rightSoftKey, Menu menu, Object context) {
        PageStack form = new PageStack(this, (byte) 2, leftSoftKey, rightSoftKey);
        form.pushPage(item);
        this.showForm(form, menu, context);
        return form;
    }


    /**
     * The form is pushed onto pageStack at x 0 with width pageWidth (the canvas width) and height
     * equal to the canvas height minus the soft-key bar. softBar must be non-null. A null
     * menu keeps the form's existing one. The layout is saved only after the geometry is set.
     */
    public final void showForm(PageStack form, Menu menu, Object context) {
        form.payload = context;
        form.depth = 2;
        this.pageStack.push(form);
        form.setViewX(0);
        form.setViewWidth(this.pageWidth);
        form.setViewHeight(this.getHeight() - this.softBar.getHeight());
        if (menu != null) {
            form.setMenu(menu);
        }

        form.layoutPage();
        this.dirty = true;
        this.refreshLayout();
    }


    public void showPage(Board item, int headerFlags) {
        navigateTo(item, headerFlags, null, null);
    }


    private void showMessage(String[] lines, int headerFlags, String title) {
        showPage(buildListPage(lines, title), headerFlags);
    }


    public final void showDialog(Board item, String header, String credentials, String login, byte loginState, Object loginCtx, String password, byte passState, Object passCtx) {
        // As navigateTo shows no second dialog, the open one keeps its key actions.
        if (isDialogOpen()) {
            return;
        }
        this.leftAction = loginState;
        this.rightAction = passState;
        this.leftActionData = loginCtx;
        this.rightActionData = passCtx;
        // A null message becomes a single space so the list page still has one line.
        String alertText = credentials == null ? " " : credentials;
        Board dialogBody = item == null ? this.buildListPage(new String[]{alertText}, header) : item;
        Command2 okCommand = null;
        Command2 cancelCommand = null;
        // An empty label leaves its key null, so navigateTo falls back to dialogOkCommand or
        // dialogBackCommand.
        if (StringUtil.isNotEmpty(login)) {
            okCommand = new Command2(login, (short) -1);
        }

        if (StringUtil.isNotEmpty(password)) {
            cancelCommand = new Command2(password, (short) -1);
        }

        this.navigateTo(dialogBody, 0, okCommand, cancelCommand);
        this.addFlags(2359418);
    }


    /**
     * Both keys use state 121; only their contexts differ.
     */
    private void showDialogPair(String body, String okLabel, Object okData, String cancelLabel, Object cancelData) {
        this.showDialog(null, Resources.getString(65),
                body, okLabel, (byte) 121, okData, cancelLabel,
                (byte) 121, cancelData);
    }


    public final void showAlert(String[] body) {
        showMessage(body, 1, Resources.getString(98));
    }


    public final void showWarning(String[] body) {
        // Any value other than -1 makes navigateTo put dialogOkCommand on the right key. showAlert
        // leaves leftAction as it is.
        this.leftAction = -91;
        showMessage(body, 1, Resources.getString(98));
    }


    public final void showError(String[] body) {
        this.leftAction = -91;
        showMessage(body, 1, Resources.getString(65));
    }


    /**
     * Opens at most one dialog. While one is open it returns false and changes nothing. Otherwise
     * it stores the left-key action and clears the right-key one before choosing the text.
     */
    public final boolean triggerAction(byte dialogType, byte result, Object context) {
        boolean shouldContinue = false;
        if (!isDialogOpen()) {
            shouldContinue = true;
            this.leftAction = dialogType;
            this.leftActionSub = result;
            this.leftActionData = context;
            this.rightAction = -1;
            this.rightActionSub = -1;
            this.rightActionData = null;
            String[] dialogPage = null;
            switch (dialogType) {
                case -127: {
                    javax.microedition.rms.RecordStore browserProfile = AppConfig.openStore();
                    // A missing store counts as size -1, so it is treated as below 5120 bytes
                    // and the second line is added.
                    int freeBytes;
                    try {
                        freeBytes = browserProfile != null ? browserProfile.getSizeAvailable() : -1;
                    } catch (Exception e) {
                        freeBytes = -1;
                    }
                    boolean lowSpace = freeBytes < 5120;
                    dialogPage = new String[lowSpace ? 2 : 1];
                    dialogPage[0] = DownloadManager.instance != null && DownloadManager.isReady()
                            ? Resources.getString(613)
                            : Resources.getString(66);
                    if (lowSpace) {
                        dialogPage[1] = Resources.getString(46);
                    }
                    break;
                }
                case -122:
                    if (result == 10) {
                        dialogPage = new String[]{Resources.getString(612)};
                    } else {
                        dialogPage = new String[]{Resources.getString(77)};
                    }
                    break;
                case -120:
                    switch (result) {
                        case 4:
                            dialogPage = new String[]{Resources.getString(25)};
                            break;
                        case 12:
                            dialogPage = new String[]{Resources.getString(23)};
                            break;
                        case 16:
                            dialogPage = new String[]{Resources.getString(408)};
                            break;
                        case 33:
                        case 34:
                            dialogPage = new String[]{Resources.getString(29)};
                            break;
                        default:
                            break;
                    }
                    break;
                case -77:
                    dialogPage = new String[]{Resources.getString(534)};
                    break;
                case -56:
                    dialogPage = new String[]{Resources.getString(176)};
                    break;
                case 16:
                    dialogPage = new String[]{Resources.getString(59)};
                    break;
                case 46:
                    dialogPage = new String[]{Resources.getString(118)};
                    break;
                case 49:
                    dialogPage = new String[]{Resources.getString(101)};
                    break;
                case 52:
                    dialogPage = new String[]{Resources.getString(119)};
                    break;
                case 60:
                    dialogPage = new String[]{Resources.getString(55)};
                    break;
                case 74: {
                    String name = DownloadManager.getTaskName((Task) this.leftActionData);
                    // Names longer than 10 characters are cut, so "Example Bookmark" becomes
                    // "Example Bo...". leftActionData must be a Task here.
                    if (StringUtil.isNotEmpty(name) && name.length() > 10) {
                        name = StringUtil.join(name.substring(0, 10), "...");
                    }
                    dialogPage = new String[1];
                    dialogPage[0] = StringUtil.join("\"",
                            name,
                            "\"", Resources.getString(Platform.isCompact() ? 654 : 652));
                    break;
                }
                default:
                    dialogPage = new String[]{Resources.getString(77)};
                    break;
            }
            this.showMessage(dialogPage, 0, Resources.getString(65));
        }

        return shouldContinue;
    }


    /**
     * Ignored while a dialog is open. Setting popupState to 2 makes isDialogOpen true until
     * onCommand resets it. Type 0 falls back to dialogOkCommand and dialogBackCommand for missing keys. Type 1
     * sets only the right key, using dialogOkCommand when an action state is set.
     */
    private final void navigateTo(Board item, int type, Command2 leftCommand,
                                  Command2 rightCommand) {
        if (isDialogOpen()) {
            return;
        }
        popupState = 2;
        this.currentTab().refreshIfCurrent();
        this.pendingPage = new PageStack(this, (byte) 1, null, null);
        switch (type) {
            case 0:
                this.pendingPage.leftSoftKey = leftCommand != null ? leftCommand : this.dialogOkCommand;
                this.pendingPage.rightSoftKey = rightCommand != null ? rightCommand : this.dialogBackCommand;
                break;
            case 1:
                this.pendingPage.rightSoftKey = this.leftAction != -1 ? this.dialogOkCommand : this.dialogBackCommand;
                break;
            default:
                break;
        }
        this.pendingPage.layoutPage();
        item.setFlags(15);
        this.pendingPage.pushPage(item);
        this.touchBoard = item;
        // Dialog height is the content height plus softBarHeight, capped at maxHeight.
        int height = Math.min(item.contentHeight + softBarHeight, maxHeight);
        this.pendingPage.setViewHeight(height);
        this.dirty = true;
        // The dialog's own keys go on the soft-key bar.
        this.updateMenus();
        this.addFlags(2359418);
    }


    /**
     * The left key runs the leftAction action and the right key the rightAction one. Any other
     * command just closes the dialog. pendingPage must be non-null here.
     */
    public final void onCommand(Command2 command) {
        if (command == this.pendingPage.getLeftKey()) {
            this.executeAction(this.leftAction, this.leftActionSub, this.leftActionData);
        } else if (command == this.pendingPage.getRightKey()) {
            this.executeAction(this.rightAction, this.rightActionSub, this.rightActionData);
        }

        popupState = 0;
        this.rightAction = -1;
        this.leftAction = -1;
        this.closeStack(this.pendingPage);
        this.pendingPage = null;
        // The keys of what is under the dialog come back.
        this.updateMenus();
        this.addFlags(2359418);
    }


    public static boolean isEditing() {
        return InputBox.isActive();
    }


    public static boolean isWindowListShown() {
        return popupState == 3;
    }


    public static boolean isMenuOpen() {
        return popupState == 1;
    }


    public static boolean isDialogOpen() {
        return popupState == 2;
    }


    public static boolean hasPages() {
        return WebClient.mainCanvas.pageStack != null && WebClient.mainCanvas.pageStack.size() > 0;
    }


    // 取出 URL 中的文件名部分（去掉路径和查询串）
    private static String extractFileName(String url) {
        String name = null;
        if (url != null) {
            // "/a/b.jpg?x=1" gives "b.jpg". A trailing slash gives "", and null gives null.
            name = url.substring(url.lastIndexOf('/') + 1);
            int queryStart = name.indexOf('?');
            if (queryStart != -1) {
                name = name.substring(0, queryStart);
            }
        }

        return name;
    }


    public final void addHitRegion(int[] region) {
        hitRegions.addElement(region);
    }


    public final void clearHitRegions() {
        hitRegions.removeAllElements();
    }


    /**
     * Returns a new Vector of regions overlapping the rectangle. It is empty when hitRegions is null or
     * nothing overlaps.
     */
    private Vector findHitRegions(int x1, int y1, int width, int height) {
        Vector v = new Vector();
        if (hitRegions == null) {
            return v;
        } else {
            for (int i = 0; i < hitRegions.size(); ++i) {
                int[] region = (int[]) hitRegions.elementAt(i);
                if (StringUtil.overlaps(region[0], region[1], region[2],
                        region[3], x1, y1, width, height)) {
                    v.addElement(region);
                }
            }

            return v;
        }
    }


    public final boolean hasHitRegion(int x, int y, int width, int height) {
        return findHitRegions(x, y, width, height).size() > 0;
    }


    public final int getSlideOffset() {
        if (slideState == 0) {
            // In mode 0 the offset follows screenBottom / 16, so 320 gives 20. screenBottom must be
            // non-negative, since >>> on a negative int gives a huge value.
            return slideOffset = screenBottom >>> 4;
        }
        return slideOffset;
    }


    // 每步增加 20，直到达到 screenBottom 的四分之一
    public final void advanceSlide() {
        switch (slideState) {
            case 1:
                // The check runs before adding, so one frame can overshoot. With screenBottom 300 the
                // target is 75 and 18 → 38 → 58 → 78; the next call clamps to 75 and sets mode 2.
                if (slideOffset >= screenBottom >>> 2) {
                    slideState = 2;
                    slideOffset = screenBottom >>> 2;
                } else {
                    slideOffset = slideOffset + 20;
                }
                break;
            default:
                break;
        }
    }


    public final boolean isSlideDone() {
        return slideState == 2;
    }


    public static boolean isKeyHandled(final MenuList menuList, final int keyCode, final int keyType) {
        // A null menu never handles a key.
        if (menuList == null || !menuList.handleKey(keyCode, keyType, new int[1])) {
            return false;
        }
        return true;
    }


    public final boolean isSecondaryMode() {
        if (slideState != 1) {
            return false;
        }
        return true;
    }


    public final boolean isDetailMode() {
        if (slideState != 0) {
            return false;
        }
        return true;
    }


    public final void rebuildScreen() {
        Platform.getInstance().handleCommand(18);
        this.clearImageCache();
        if (KeyState.isActive()) {
            KeyState.setMode(0);
            KeyState.reset();
        }
        // The configuration is applied before the layout is refreshed, so menus and buttons are
        // built from the new settings.
        AppConfig.apply();
        applyScreenMode(true);
        this.refreshLayout();
        this.addFlags(0x24007A);
    }


    // Pages with a usable remote address are handed to the download manager,
    // everything else is stored from the data already loaded.
    private void saveImageToFile() {
        final Board board;
        final String url;
        // A remote page goes to the download manager only if its address has at least 9
        // characters, it is not flagged 3, and it is not an https address. Anything else is saved
        // from bytes already in memory.
        if ((url = (board = WebClient.mainCanvas.currentTab().getCurrentItem()).getUrl()).length() >= 9 && !board.hasFlag(3)
                && (!StringUtil.isSecureUrl(url) || !StringUtil.startsWith(url, "https://"))) {
            final Board board2;
            final String url2;
            if (!StringUtil.isEmpty(url2 = (board2 = WebClient.mainCanvas.currentTab().getCurrentItem()).getUrl())) {
                final String fileName = extractFileName(url2);
                WebClient.mainCanvas.openUrl(joinParams("ext:add_dl/", new String[]{url2, board2.pageId, null, fileName, null, null}), 0);
            }
            return;
        }
        try {
            final Board source;
            byte[] data;
            String sourceUrl;
            if ((source = this.currentTab().getCurrentItem()).hasFlag(3)) {
                data = source.store.get(0);
                sourceUrl = source.decodeUrl((byte[]) source.sources.elementAt(0));
            }
            else {
                data = source.getData();
                sourceUrl = source.getUrl();
            }
            // With no data or empty data the method returns silently and no dialog is shown.
            if (data == null || data.length == 0) {
                return;
            }
            String fileName = extractFileName(sourceUrl);
            // The type is taken from the data's own signature bytes, and only names that lack a
            // .png, .jpg or .gif ending get one. Unknown data is always named .png.
            if (fileName != null && fileName.length() > 0
                    && !fileName.endsWith(".png") && !fileName.endsWith(".jpg") && !fileName.endsWith(".gif")) {
                String extension;
                if (StringUtil.isPng(data)) {
                    extension = ".png";
                }
                else if (StringUtil.isJpeg(data)) {
                    extension = ".jpg";
                }
                else if (StringUtil.isGif(data)) {
                    extension = ".gif";
                }
                else {
                    final int dot;
                    // Character 46 is '.', and only a dot past the first character counts as an
                    // extension. "photo.bmp" with unrecognised bytes becomes "photo.png", while
                    // ".cfg" becomes ".cfg.png".
                    if ((dot = fileName.lastIndexOf(46)) > 0) {
                        fileName = fileName.substring(0, dot);
                    }
                    extension = ".png";
                }
                fileName = StringUtil.join(fileName, extension);
            }
            final byte[] nameBytes = StringUtil.toBytes(fileName);
            // The bytes are kept on the current tab before the dialog opens.
            this.currentTab().blob = data;
            this.sendDownloadRequest(StringUtil.toBytes(Resources.getString(602)), nameBytes, StorageManager.recentPath, "ext:ds",
                    new Command2(Resources.getString(602), (short) 105), new Command2(Resources.getString(324), (short) 24),
                    false, null);
        }
        catch (final Exception e) {
            // the page is left unsaved
        }
    }


    private int nextTabIndex(final int n) {
        return StringUtil.nextIndex(this.pageList, this.currentTabIndex, n, true);
    }


    public final void updateMenus() {
        PageStack currentTab;
        // A pending page takes priority over the current tab.
        if (!isDialogOpen()) {
            currentTab = this.currentTab();
        }
        else {
            currentTab = this.pendingPage;
        }
        if (currentTab == null) {
            return;
        }
        final boolean toolbarShown = currentTab.canShow();
        if (toolbarShown) {
            // The toolbar menu (kind 3) and the softkey menu (kind 0) are rebuilt on demand. The
            // visible state is read first and restored afterwards, so the rebuild does not change
            // what is shown.
            if (this.softBar.style == 0) {
                final byte lastState = this.softBar.state;
                this.initMenu(true, 3);
                this.setSoftBarState(lastState);
                this.dirty = true;
            }
            if ((currentTab = this.currentTab()) != null) {
                this.softBar.setEnabled(0, true);
                final Object[] backSlot = (Object[])this.softBar.getEntry(0);
                final Board board;
                // Slot 0 shows a loading-time entry while the board can be stopped. Otherwise it
                // is action 12, the action buttonBack dispatches, enabled only with history and
                // off the home view.
                if ((board = currentTab.getCurrentItem()) != null && board.isLoading() && board.canStop()) {
                    backSlot[2] = new Integer(89);
                    backSlot[3] = new Byte((byte)(172));
                }
                else {
                    backSlot[2] = new Integer(78);
                    backSlot[3] = new Byte((byte)(12));
                    this.softBar.setEnabled(0, currentTab.hasPrevious() && !currentTab.isHomeView());
                }
                // A request still waiting for its answer (tab state 1, the new page not shown yet)
                // can be stopped from slot 0 too.
                if (currentTab.state == 1) {
                    backSlot[2] = new Integer(89);
                    backSlot[3] = new Byte((byte)(172));
                    this.softBar.setEnabled(0, true);
                }
                this.softBar.setEnabled(1, true);
                final Object[] forwardSlot = (Object[])this.softBar.getEntry(1);
                // On the home view slot 1 is replaced and left in whatever enabled state it had.
                // Elsewhere it is the forward entry, enabled only when forward history exists.
                if (currentTab.isHomeView()) {
                    forwardSlot[2] = new Integer(82);
                    forwardSlot[3] = new Byte((byte)(-83));
                    forwardSlot[4] = new Boolean(true);
                }
                else {
                    forwardSlot[2] = new Integer(79);
                    forwardSlot[3] = new Byte((byte)(11));
                    this.softBar.setEnabled(1, currentTab.hasNext() && !currentTab.isHomeView());
                }
            }
        }
        else {
            if (this.softBar.style == 3) {
                final byte lastState = this.softBar.state;
                this.initMenu(true, 0);
                this.setSoftBarState(lastState);
                this.dirty = true;
            }
            // Each overlay below takes over the softkeys and returns, so the window switcher
            // outranks the input box, which outranks the download handler, which outranks text
            // selection. An open dialog is not skipped: its page (pendingPage) gives the keys.
            if (isWindowListShown()) {
                return;
            }
            Command2 menuItem1;
            Command2 menuItem2;
            Command2 menuItem3;
            if (InputBox.isActive()) {
                menuItem1 = InputBox.getInstance().leftCommand;
                menuItem2 = InputBox.getInstance().rightCommand;
                this.setThreeMenuItems(menuItem1, InputBox.getInstance().middleCommand, menuItem2);
                return;
            }
            if (isOverlayMode()) {
                this.setThreeMenuItems(this.keyView.leftCommand, null, this.keyView.rightCommand);
                return;
            }
            if (TextSelection.getInstance().isActive()) {
                this.setMenuItems(TextSelection.getInstance().leftCommand, TextSelection.getInstance().rightCommand);
                return;
            }
            // The page controller's keys (an editor such as the favourites one) when it has one.
            menuItem1 = currentTab.getLeftKey();
            menuItem2 = currentTab.getRightKey();
            menuItem3 = currentTab.centerSoftKey;
            if (currentTab == WebClient.mainCanvas.activeForm.currentPage) {
                // On the active form's page, the left softkey is cleared and the right one becomes
                // back, except on the "lp_navi_useterms" page, which keeps its own commands.
                if (!"lp_navi_useterms".equals(currentTab.getCurrentItem().url)) {
                    menuItem1 = null;
                    menuItem2 = this.historyBackCommand;
                }
            }
            else if (currentTab.isHomeView()) {
                menuItem1 = this.optionsKeyCommand;
                menuItem2 = this.startPageBackCommand;
                // A start-page pane with an editor open (favourites) gives its own keys.
                final Board pane = currentTab.getCurrentItem();
                if (pane != null && pane.hasController() && pane.controller.rightCommand != null) {
                    menuItem1 = pane.controller.leftCommand;
                    menuItem2 = pane.controller.rightCommand;
                }
            }
            else if (currentTab.screen == null) {
                final Board page;
                if ((page = currentTab.getCurrentItem()) != null) {
                    // Board.keyConfig is never null; a page without keys of its own has null
                    // commands there and keeps the stack's keys.
                    if (page.keyConfig != null
                            && (page.keyConfig.leftCommand != null || page.keyConfig.rightCommand != null)) {
                        menuItem1 = page.keyConfig.leftCommand;
                        menuItem2 = page.keyConfig.rightCommand;
                    }
                    // Right-softkey precedence: key config, then the pending command while a
                    // stoppable load runs, then media commands. The media commands replace both
                    // softkeys whenever the media info has a right command.
                    if (page.isLoading() && page.canStop()) {
                        menuItem2 = this.stopCommand;
                    }
                    // So while the request waits for its answer (tab state 1).
                    if (currentTab.state == 1) {
                        menuItem2 = this.stopCommand;
                    }
                    if (page.mediaInfo != null && page.mediaInfo.rightCommand != null) {
                        menuItem1 = page.mediaInfo.leftCommand;
                        menuItem2 = page.mediaInfo.rightCommand;
                    }
                    // Fallbacks for an empty right softkey: return when the previous board is a
                    // popup, otherwise back if there is history. Close-tab is offered only when
                    // more than one tab is open, so a single tab with no history leaves the right
                    // softkey empty.
                    if (menuItem2 == null) {
                        final Board previous;
                        if ((previous = currentTab.previousBoard()) != null && previous.isPopup()) {
                            menuItem2 = this.forwardButton;
                        }
                        else if (!isDialogOpen()) {
                            if (currentTab.hasPrevious()) {
                                menuItem2 = this.historyBackCommand;
                            }
                            else if (WebClient.mainCanvas.pageList.size() != 1) {
                                menuItem2 = this.closeBackCommand;
                            }
                        }
                    }
                }
            }
            else {
                menuItem1 = currentTab.screen.leftCommand;
                menuItem2 = currentTab.screen.rightCommand;
            }
            // Argument order is left, middle, right, so the middle command is passed second here.
            this.setThreeMenuItems(menuItem1, menuItem3, menuItem2);
        }
        this.addFlags(8);
    }


    public final void refreshLayout() {
        this.updateMenus();
        this.updateButtonStates();
        this.shiftForToolbar();
    }


    public final void createOverlay() {
        if (!this.activeForm.isEnabled()) {
            return;
        }
        if (this.contentView == null) {
            (this.contentView = new LayoutElement()).setBounds(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            this.contentView.init();
        }
        // The old button is removed first so the view never holds two of them.
        if (this.buttonMore != null) {
            this.contentView.remove(this.buttonMore);
            this.buttonMore = null;
        }
        this.buttonMore = new HtmlLinkBlock();
        // The button is a ninth of the screen width square: 26 x 26 on a 240 x 320 screen.
        final int buttonWidth = WebClient.mainCanvas.getWidth() / 9;
        final int buttonHeight = WebClient.mainCanvas.getWidth() / 9;
        final Image image = Resources.getImage(54);
        this.buttonMore.setPadding(0, 0, 0, 0);
        this.buttonMore.image = image;
        this.buttonMore.listener = this;
        if (Platform.isTouchScreen()) {
            final int color = StringUtil.setFlag(AppConfig.colors[422], 671088640);
            this.buttonMore.color = color;
            this.buttonMore.pressedColor = StringUtil.setFlag(color, 335544320);
            // On touch screens it sits 2 pixels from the right edge, above a bar one seventh of
            // the width high. At 240 x 320 that gives x = 212 and y = 320 - 1 - 34 - 26 - 1 = 258.
            this.buttonMore.setBounds(WebClient.mainCanvas.getWidth() - 2 - buttonWidth, WebClient.mainCanvas.getHeight() - 1 - WebClient.mainCanvas.getWidth() / 7 - buttonHeight - 1, buttonWidth, buttonHeight);
        }
        else {
            this.buttonMore.color = 16777216;
            // Without touch it is centred using the image width, but its bounds still use the
            // width-based size.
            this.buttonMore.setBounds((WebClient.mainCanvas.getWidth() - image.getWidth()) / 2, WebClient.mainCanvas.getHeight() - image.getHeight() - 3, buttonWidth, buttonHeight);
        }
        this.contentView.add(this.buttonMore);
        overlayRect1 = this.buttonMore.bounds;
    }


    public final void updateButtonStates() {
        final PageStack currentTab;
        if ((currentTab = this.currentTab()) == null) {
            return;
        }
        int barsShown;
        if (AppMidlet.popupState == 0) {
            barsShown = 1;
        }
        else {
            barsShown = 0;
        }
        int softBarState = 0;
        if (AppMidlet.layoutMode == 1) {
            final boolean showButtons;
            // In layout 1 the toolbar buttons show only while the bars are shown (popupState 0),
            // the tab is browsing and no popup is open. Back also needs history.
            if ((showButtons = (barsShown != 0 && currentTab.canShow() && !isPopupShown())) && !isEditing()) {
                softBarState = 2;
            }
            LayoutElement.setVisible(this.buttonTabs, showButtons);
            LayoutElement.setVisible(this.buttonBack, showButtons && currentTab.hasPrevious());
            LayoutElement.setVisible(this.buttonHome, showButtons);
            this.setSoftBarState(softBarState);
        }
        else if (AppMidlet.layoutMode == 2) {
            if (barsShown != 0 && !isEditing()) {
                softBarState = 2;
            }
            this.setSoftBarState(softBarState);
        }
        if (this.activeForm.isEnabled()) {
            boolean showMore = false;
            if (!isPopupShown() && this.menuGrid.state != 0 && AppMidlet.popupState == 0 && currentTab.isCommandAllowed()) {
                showMore = true;
            }
            LayoutElement.setVisible(this.buttonMore, showMore);
        }
        byte layout;
        // The home view puts the tabs button in the back button's slot, and every other view puts
        // back in the tabs slot.
        if (currentTab.isHomeView()) {
            layout = 0;
        }
        else {
            layout = 1;
        }
        this.setLayout(layout);
    }


    public final void shiftForToolbar() {
        final PageStack currentTab;
        if ((currentTab = this.currentTab()) == null) {
            return;
        }
        final Board board;
        if ((board = currentTab.getCurrentItem()) == null) {
            return;
        }
        // Home-view boards are never shifted.
        if (!currentTab.isHomeView()) {
            if (AppMidlet.layoutMode == 1 && !board.hasFlag(23)) {
                final int shift = this.getWidth() / 7 + 2;
                board.moveTo(0, board.offsetY + shift);
                // Flag 23 records that the board was shifted down for the layout-1 toolbar, so the
                // shift is applied once and undone once. On a 240-pixel-wide screen the shift is
                // 240 / 7 + 2 = 36 pixels.
                board.setFlag(23);
            }
            else if (AppMidlet.layoutMode != 1 && board.hasFlag(23)) {
                final int shift = this.getWidth() / 7 + 2;
                board.moveTo(0, board.offsetY - shift);
                board.clearFlag(23);
            }
        }
    }


    public final void removeOverlay() {
        this.contentView.remove(this.buttonMore);
        overlayRect1 = null;
    }


    // Swaps the back and tabs buttons in the toolbar.
    private void setLayout(final byte layout) {
        if (AppMidlet.layoutMode != 1) {
            return;
        }
        final HtmlLinkBlock shown;
        final HtmlLinkBlock replacement;
        switch (layout) {
            case 0:
                shown = this.buttonBack;
                replacement = this.buttonTabs;
                break;
            case 1:
                shown = this.buttonTabs;
                replacement = this.buttonBack;
                break;
            default:
                return;
        }
        final int index;
        // The button is swapped in place in the child list, keeping its position. Only the first
        // match is replaced, and nothing happens if the button is not a child.
        if ((index = this.contentView.children.indexOf(shown)) >= 0) {
            this.contentView.children.setElementAt(replacement, index);
        }
    }


    public final boolean onElementPointer(final LayoutElement element, final int event) {
        // Only event 2 acts, but every event is reported as handled.
        switch (event) {
            case 2: {
                if (element == this.buttonBack) {
                    this.execute((byte)(12));
                    break;
                }
                if (element == this.buttonHome) {
                    // The pressed look is cleared before the menu opens.
                    this.buttonHome.pressed = false;
                    this.setMenuGridState(0);
                    break;
                }
                if (element == this.buttonTabs) {
                    // The back button is put in the tabs slot before the tab list opens.
                    this.setLayout((byte)(1));
                    buildTabListMenu();
                    break;
                }
                if (element == this.buttonMore) {
                    this.activeForm.onMorePressed();
                    break;
                }
                break;
            }
        }
        return true;
    }


    public final void setMenuGridState(final int state) {
        if (this.menuGrid.style == 4) {
            if (this.menuGrid.setState(state)) {
                if (state != 0) {
                    this.addFlags(112);
                    this.menuGrid.clearSelection();
                    this.currentTab().closeMenuState();
                }
                else {
                    if (!Platform.isTouchScreen()) {
                        // The keypad grid, turned kind 4 at its first opening, opens as then: on
                        // its first cell with Select/Back on the soft keys.
                        this.menuGrid.select(0);
                        this.setMenuItem(this.leftCommand, 1);
                        this.setMenuItem(this.rightCommand, 3);
                        this.addFlags(8);
                    }
                    this.currentTab().openMenuState();
                }
                this.dirty = true;
            }
            final int gridIndex;
            if ((gridIndex = this.menuGrid.indexOfTag((byte)(14))) != -1) {
                this.menuGrid.setEnabled(gridIndex, this.currentTab().isHomeView() ^ true);
            }
        }
        else if (this.menuGrid.style == 2) {
            if (this.menuGrid.setState(state)) {
                if (state == 0) {
                    final PageStack currentTab = this.currentTab();
                    final int backIndex = this.menuGrid.indexOfTag((byte)(12));
                    final int forwardIndex = this.menuGrid.indexOfTag((byte)(11));
                    final int gridIndex2 = this.menuGrid.indexOfTag((byte)(14));
                    if (backIndex != -1) {
                        this.menuGrid.setEnabled(backIndex, currentTab.hasPrevious());
                    }
                    if (forwardIndex != -1) {
                        this.menuGrid.setEnabled(forwardIndex, currentTab.hasNext());
                    }
                    if (gridIndex2 != -1) {
                        this.menuGrid.setEnabled(gridIndex2, currentTab.isHomeView() ^ true);
                    }
                    // Opening gridIndex kind-2 menu turns it into kind 4, with the enabled states set
                    // beforehand from the tab's history.
                    this.menuGrid.style = (byte) 4;
                    // The grid opens on its first cell, so the keys move from there.
                    this.menuGrid.select(0);
                    this.setMenuItem(this.leftCommand, 1);
                    this.setMenuItem(this.rightCommand, 3);
                    this.softBar.layout();
                    this.addFlags(8);
                    this.currentTab().openMenuState();
                }
                else {
                    this.currentTab().closeMenuState();
                    this.menuGrid.clearSelection();
                    this.addFlags(112);
                }
                this.dirty = true;
            }
        }
        byte popup;
        if (state == 0) {
            popup = 1;
        }
        else {
            popup = 0;
        }
        // popupState ends up 1 after state 0 is requested and 0 for any other state. It is set
        // even when the menu kind is neither 4 nor 2.
        AppMidlet.popupState = popup;
        // The floating buttons (the pane button) hide while the grid is up and come back after it.
        this.updateButtonStates();
    }


    public final void setHeaderMode(final int mode) {
        if (this.headerMode != mode) {
            this.addFlags(114);
        }
        // Mode 3 restores the saved mode, and any other mode saves the current one first. Two
        // non-3 calls in a row therefore lose the older saved mode. The redraw flags are raised
        // before the mode changes, and only if it differs.
        if (mode == 3) {
            this.headerMode = this.savedHeaderMode;
        }
        else {
            this.savedHeaderMode = this.headerMode;
            this.headerMode = (byte) mode;
        }
        // Modes other than 0 and 1 leave headerHeight unchanged.
        switch (this.headerMode) {
            case 0:
                this.headerHeight = AppMidlet.defaultHeight;
                break;
            case 1:
                this.headerHeight = 10;
                break;
            default:
                break;
        }
        this.dirty = true;
    }


    public final int collapseBars() {
        final PageStack currentTab = this.currentTab();
        int offset = 0;
        if (this.headerMode == 0) {
            this.setHeaderMode(1);
            // The offset is negative. With headerHeight 40 and a title bar extent of 20 it is -(40
            // - 10) - 20 = -50, moving a top of 60 to 10 and adding 50 to the height.
            offset = 0 - (AppMidlet.defaultHeight - 10);
        }
        if (this.titleBar.state == 0) {
            this.setTitleBarState(1);
            offset -= this.titleBar.getHeight();
        }
        int minTop = 10;
        if (AppMidlet.layoutMode == 4) {
            minTop = 0;
        }
        // The tab moves only if its top stays at or above the minimum. The header and title bar
        // still collapse and the offset is returned even when the tab does not move.
        if (currentTab.viewY + offset >= minTop) {
            currentTab.setViewY(currentTab.viewY + offset);
            currentTab.setViewHeight(currentTab.viewHeight - offset);
        }
        this.dirty = true;
        return offset;
    }


    public final int expandBars() {
        final PageStack currentTab;
        // The home view never expands and reports 0.
        if ((currentTab = this.currentTab()).isHomeView()) {
            return 0;
        }
        int offset = 0;
        if (this.headerMode == 1) {
            this.setHeaderMode(0);
            offset = 0 + (AppMidlet.defaultHeight - 10);
        }
        if (this.titleBar.state == 1) {
            this.setTitleBarState(0);
            offset += this.titleBar.getHeight();
        }
        int minTop = 10;
        if (AppMidlet.layoutMode == 4) {
            minTop = 0;
        }
        // The reverse move applies only when the tab sits exactly at the minimum top.
        if (currentTab.viewY == minTop) {
            currentTab.setViewY(currentTab.viewY + offset);
            currentTab.setViewHeight(currentTab.viewHeight - offset);
        }
        this.dirty = true;
        return offset;
    }


    // Switching between open pages with the keypad while the tab bar is shown.
    private void handleTabKey(final int keyCode, final int keyType, final int[] keyState) {
        // Tab switching needs at least two pages, no modal, no input box, and a bottom bar whose
        // state is not 0.
        if (this.pageList.size() >= 2 && !isModalShown() && this.menuGrid.state != 0 && !InputBox.isActive()) {
            if (this.tabSwitchMode) {
                switch (keyCode) {
                    case -2003:
                    case 8:
                    case 49:
                    case 53:
                        // Key 8 confirms the selection only when keyType is 2. Key -8 is ignored
                        // and tab-switch mode stays on.
                        if (keyCode == 8 && keyType != 2) {
                            break;
                        }
                        switchToSelectedTab();
                        // Bit 4 in keyState[0] marks the key as used here. handleMenuKey then only
                        // lets key 1 through.
                        keyState[0] = StringUtil.setFlag(keyState[0], 4);
                        this.addFlags(0x24007A);
                        break;
                    case -8:
                        break;
                    case 1:
                    case 50:
                        keyState[0] = StringUtil.setFlag(keyState[0], 4);
                        if (this.flags != 0) {
                            this.addFlags(2);
                        }
                        break;
                    case 2:
                    case 52:
                        selectPrevTab();
                        keyState[0] = StringUtil.setFlag(keyState[0], 4);
                        this.addFlags(0x24007A);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        selectNextTab();
                        keyState[0] = StringUtil.setFlag(keyState[0], 4);
                        this.flags |= 0x24007A;
                        break;
                    case 6:
                    case 56:
                        keyState[0] = StringUtil.setFlag(keyState[0], 2);
                        this.tabSwitchMode = false;
                        this.addFlags(2);
                        break;
                    // Any unlisted key leaves tab-switch mode without marking the key.
                    default:
                        this.tabSwitchMode = false;
                        break;
                }
            }
            else if (keyCode == 1 || keyCode == 50) {
                // Tab-switch mode starts only when bit 2 is already set, and bit 2 is cleared as
                // it starts.
                if (StringUtil.hasFlag(keyState[0], 2)) {
                    keyState[0] = StringUtil.setFlag(keyState[0], 4);
                    keyState[0] = StringUtil.clearFlag(keyState[0], 2);
                    this.tabSwitchMode = true;
                    this.addFlags(2);
                }
                else if (this.headerMode != 2) {
                    keyState[0] = StringUtil.setFlag(keyState[0], 1);
                }
            }
            // A repaint happens after every key that passes the entry check, even when the key
            // changed nothing.
            this.repaint();
        }
    }


    private static void drawButton(final Graphics2 g, final int x, final String label, final int width, final int height, final int color) {
        // The clip is reset on entry and exit and the graphics state is saved around the drawing,
        // so nothing leaks to later drawing. Colours color, color + 10 and color + 11 must all exist in the
        // table.
        g.resetClip();
        g.save();
        g.clipRect(x, 2, width, height);
        g.setColor(AppConfig.colors[color + 10]);
        // The border is drawn one pixel inside the clip so its right and bottom edges stay
        // visible.
        g.drawRect(x, 2, width - 1, height - 1, 0);
        g.fillGradient(AppConfig.colors, x + 1, 3, width - 3, height - 3, color, 8);
        g.setColor(AppConfig.colors[color + 11]);
        g.setFont(AppMidlet.uiFont);
        g.drawString(label, x, 2, width, height, 2, 2, "...", false, 1);
        g.restore();
        g.resetClip();
    }


    private void handleMenuKey(int keyCode, final int mode, final int[] keyState) {
        // In full screen the arrows come raw (mapKeyCode); the title bar reads their game actions.
        if (KeyMapper.isDirectionKey(keyCode)) keyCode = KeyState.translateKey(keyCode);
        if (this.titleBar.state == 0) {
            // With the title bar shown, key -2003 at position 0 sets busy3 and notifies the tab,
            // then returns before the key reaches the renderer.
            if (keyCode == -2003 && this.titleBar.selected == 0) {
                AppMidlet.busy3 = true;
                this.currentTab().openMenuAt(50, this.titleBar.getY() + this.titleBar.getHeight());
                this.addFlags(128);
                keyState[0] = StringUtil.setFlag(keyState[0], 4);
                return;
            }
            if (this.titleBar.handleKey(keyCode, mode, keyState)) {
                this.addFlags(4);
            }
            // Key 6 collapses the header only while the bars are shown, off the home view, and
            // with bit 2 set.
            if (keyCode == 6 && AppMidlet.popupState == 0 && !this.currentTab().isHomeView() && StringUtil.hasFlag(keyState[0], 2)) {
                this.collapseBars();
            }
        }
        else if (StringUtil.hasFlag(keyState[0], 4)) {
            if (keyCode != 1) {
                return;
            }
            this.expandBars();
        }
        else if (this.titleBar.state != 2) {
            keyState[0] = StringUtil.setFlag(keyState[0], 1);
        }
    }


    public final void setTitleBarState(int state) {
        // State 3 restores the previously saved title bar state, and any other state saves the
        // current one first.
        if (state == 3) {
            state = this.savedTitleBarState;
        }
        else {
            this.savedTitleBarState = (byte)this.titleBar.state;
        }
        if (this.titleBar.setState(state)) {
            this.addFlags(112);
            this.dirty = true;
        }
    }


    public final int getBarHeight() {
        int height = 0;
        // Only header modes 0 and 1 add height, and the title bar adds its extent only while in
        // state 0.
        if (this.headerMode == 0 || this.headerMode == 1) {
            height = 0 + this.headerHeight;
        }
        if (this.titleBar.state == 0) {
            height += this.titleBar.getHeight();
        }
        return height;
    }


    private void initMenu(final boolean create, final int kind) {
        // When create is false only the size is refreshed and the existing items are kept.
        if (create) {
            // The toolbar has five fixed actions. The softkey menu has three slots, with an empty
            // placeholder in the middle.
            if (kind == 3) {
                this.softBar = new MenuList(this, 3, 5);
                this.softBar.addIconItem(78, null, 12);
                this.softBar.addIconItem(79, null, 11);
                this.softBar.addIconItem(87, null, 104);
                this.softBar.addIconItem(81, null, -86);
                this.softBar.addIconItem(88, null, 1);
            }
            else {
                (this.softBar = new MenuList(this, 0, 3)).addCommandItem(this.optionsKeyCommand);
                this.softBar.addValueItem(1, null, -1);
                this.softBar.addCommandItem(this.forwardButton);
            }
            // The menu starts in state 0 in layouts 0 and 4, and in state 2 in all other layouts.
            if (AppMidlet.layoutMode == 0 || AppMidlet.layoutMode == 4) {
                this.softBar.setState(0);
            }
            else {
                this.softBar.setState(2);
            }
        }
        // With a 16-pixel font the menu is 22 pixels high, or 33 on touch screens.
        int height = StringUtil.fontHeight(AppMidlet.uiFont) + 6;
        if (Platform.isTouchScreen()) {
            height += 11;
        }
        this.softBar.setHeight(height);
        this.softBar.setWidth(WebClient.mainCanvas.getWidth());
    }


    public final void setSoftBarState(final int state) {
        int newState;
        // State 3 restores the last saved menu state, and any other state saves the current one
        // first.
        if (state == 3) {
            newState = this.savedSoftBarState;
        }
        else {
            this.savedSoftBarState = (short)this.softBar.state;
            newState = state;
        }
        if (this.softBar.setState(newState)) {
            this.addFlags(8);
            this.dirty = true;
        }
    }


    // Maps a softkey position (1 = left, 2 = middle, 3 = right) to its menu slot.
    private static int mapSoftkey(final int position) {
        switch (position) {
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            // Any unknown position maps to the left slot.
            default: {
                return 0;
            }
        }
    }


    private void setMenuItem(final Command2 command, final int position) {
        if (this.softBar.style == 0) {
            // A null middle command removes slot 1 instead of storing null. A null left or right
            // command is stored as is. Menus other than kind 0 are never changed.
            if (position != 2 || command != null) {
                if (this.getMenuItem(position) != command) {
                    this.softBar.setCommandItem(mapSoftkey(position), command);
                }
                return;
            }
            this.softBar.clearItem(mapSoftkey(position));
        }
    }


    public final Command2 getMenuItem(final int position) {
        Command2 result = null;
        if (this.softBar.style == 0) {
            final Object value = this.softBar.getValue(mapSoftkey(position));
            // Returns null for menus other than kind 0 and for slots that do not hold a Command2.
            if (value instanceof Command2) {
                result = (Command2)value;
            }
        }
        return result;
    }


    public final void setMenuItems(final Command2 left, final Command2 right) {
        this.setMenuItem(left, 1);
        this.setMenuItem(null, 2);
        this.setMenuItem(right, 3);
        this.softBar.layout();
        this.addFlags(8);
    }


    private void setThreeMenuItems(final Command2 left, final Command2 middle, final Command2 right) {
        this.setMenuItem(left, 1);
        this.setMenuItem(middle, 2);
        this.setMenuItem(right, 3);
        this.softBar.layout();
        this.addFlags(8);
    }


    /** Whether the key-lock view (KeyState) is up over the canvas and takes the keys. */
    public static boolean isOverlayMode() {
        // Both a key view and KeyState.shown are needed.
        AppMidlet app = WebClient.mainCanvas;
        return app != null && app.keyView != null && KeyState.shown;
    }

	
	static
	{
		startPageCommand = "startpage";
		startSearchCommand = "startpage_search";
		nullCommand = "null";
		startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
		startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
		nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
		busy3 = false;
	}

    
    public static boolean isHoldIndicatorShown()
    {
    	return StringUtil.hasFlag(pointerFlags, 2);
    }

	
    /**
     * webClient is dereferenced at once, so it must not be null.
     */
    public AppMidlet(WebClient webClient)
    {
		this.webClient = webClient;
		display = webClient.display;
		activeForm = new CacheManager(this);
    }

    
	public final void initCommands()
	{
		// This rebuilds the commands that the field initializers already created, so they pick up
		// the strings Resources holds at this point.
		blankPageTitle = Resources.getString(0x9f);
		
		optionsKeyCommand = new Command2(Resources.getString(323), (short) -1);
		
		new Command2(Resources.getString(324), (short) -1);
		
		rightCommand = new Command2(Resources.getString(324), (short) -88);
		
		forwardButton = new Command2(Resources.getString(330), (short) -1);
		
		cancelCommand = new Command2(Resources.getString(45), (short) -1);
		
		leftCommand = new Command2(Resources.getString(331), (short) -1);
		
		// The back soft key of the start page: back (12) off it, as the toolbar's cell there (-83).
		startPageBackCommand = new Command2(Resources.getString(324), (short) 12);
		
		centerCommand = new Command2(Resources.getString(325), (short) -1);
		
		// The back soft key of a page with history: PageStack passes its id to execute (12 back).
		historyBackCommand = new Command2(Resources.getString(327), (short) 12);
		
		closeBackCommand = new Command2(Resources.getString(324), (short) -1);
		
		stopCommand = new Command2(Resources.getString(327), (short) 12);
		
		exitCommand = new Command2(Resources.getString(339), (short) -1);
		
		dialogOkCommand = new Command2(Resources.getString(328), (short) -1);
		
		dialogBackCommand = new Command2(Resources.getString(324), (short) -1);
		
		closeButton = new Command2(Resources.getString(334), (short) -84);
		
	    okCommand = new Command(Resources.getString(328), Command.OK, 1);
	    
		helpCommand = new Command2(Resources.getString(328), (short) -1);
		
		settingsCommand = new Command2(Resources.getString(328), (short) -1);
		
		backTarget = new Command2(Resources.getString(328), (short) -1);
		
		chooseCommand = new Command2(Resources.getString(328), (short) -1);
		
		clearDataCommand = new Command2(Resources.getString(328), (short) -1);
		
		clearDataBackCommand = new Command2(Resources.getString(324), (short) -1);
		
		bookmarkCommand = new Command2(Resources.getString(290), (short) -1);
		
		favoriteButton = new Command2(Resources.getString(329), (short) -1);
		
		urlButton = new Command2(Resources.getString(0x217), (short) -1);
		optionsCommand = new Command2(Resources.getString(323), (short) -1);
		moreCommand = new Command2(Resources.getString(473), (short) -1);
		nextTabCommand = new Command2(Resources.getString(355), (short) -1);
		activateCommand = new Command2(Resources.getString(4), (short) -1);
		addAction = new Command2(Resources.getString(19), (short) -1);
		editAction = new Command2(Resources.getString(319), (short) -1);
		tabsCommand = new Command2(Resources.getString(273), (short) -1);
		panelCommand = new Command2(Resources.getString(149), (short) -1);
		acceptCommand = new Command2(Resources.getString(325), (short) 106);
		declineCommand = new Command2(Resources.getString(274), (short) -127);
		titleButton = new Command2(Resources.getString(0x218), (short) -1);
		
	    backCommand2 = new Command(Resources.getString(328), Command.OK, 1);
		
	    cmdBack = new Command(Resources.getString(328), Command.OK, 1);
		
	    formGoCommand = new Command(Resources.getString(333), Command.OK, 1);
		
	    openCommand = new Command(Resources.getString(328), Command.OK, 1);
		
	    copyCommand = new Command(Resources.getString(328), Command.OK, 1);
		
	    openCommand2 = new Command(Resources.getString(328), Command.OK, 1);
		
	    checkCommand = new Command(Resources.getString(328), Command.OK, 1);
		
	    menuCommand = new Command(Resources.getString(342), Command.OK, 3);
		
	    cancelCommand2 = new Command(Resources.getString(481), Command.OK, 3);
		
	    confirmCommand = new Command(Resources.getString(530), Command.OK, 1);
		
	    copyAddressCommand = new Command(Resources.getString(296), Command.OK, 3);
		
	    historyCommand = new Command(Resources.getString(340), Command.OK, 3);
		
	    // The address box's and URL form's command opens the clipboard's phrase list (commandAction)
	    // and reads as that list and the menus' item for it; 341 is the text box menu's Cancel.
	    clipboardCommand = new Command(Resources.getString(69), Command.OK, 3);
		
	    editCommand2 = new Command(Resources.getString(341), Command.CANCEL, 1);
		
	    backToListCommand = new Command(Resources.getString(324), Command.CANCEL, 99);
		
	    closeCommand = new Command(Resources.getString(324), Command.OK, 99);
		
	    formBackCommand = new Command(Resources.getString(327), Command.BACK, 1);
		
	    clearClipboardCommand = new Command(Resources.getString(328), Command.OK, 1);
		
	    cmdNext = new Command(Resources.getString(324), Command.CANCEL, 2);
		
		goCommand = new Command(Resources.getString(328), Command.OK, 2);
		
		// 42 is the MIDP key code for '*'.
		if(Platform.isTouchScreen())
		{
			Hud.getInstance().setKeyLabel(42, Resources.getString(342));
			Hud.getInstance().setKeyLabel(-9, Resources.getString(108));
		}
	}

	
	/**
	 * prepareRender must run before applyScreenMode(true), which builds the widgets on top of that
	 * layout.
	 */
	public final void initScreen()
	{
		// The canvas takes the whole screen whatever the full-screen setting, which only changes its
		// own layout (applySettings and the options grid's cell apply it through initApp).
		setFullScreenMode(true);
		setCommandListener(this);
		invalidate(0x24007a);
		
		Platform info = Platform.getInstance();
		if(hasPointerEvents())
		{
			info.setCapability(1);
		}
		
		// The later gradient check can still raise the capability to 0xf after the alpha checks
		// have run.
		if(display.numAlphaLevels() <= 2)
		{
			info.setCapability(3);
		}
		else if(Platform.supportsAlpha() && !Platform.isSlowDevice())
		{
			info.setCapability(0xf);
		}
		
		if(!Platform.supportsGradients())
		{
			info.setCapability(0xf);
		}
		
		if(webClient.autoLoad)
		{
			if(Platform.isTouchScreen())
			{
				AppConfig.startupMode = 1;
			}
		}
		
		prepareRender();
		applyScreenMode(true);
    }


	/**
	 * With create false, the existing widgets are only moved and resized to the new canvas size.
	 * With create true, the top bar, the content layer and the buttons are built anew.
	 * titleBar is reused and cleared, but menuGrid is rebuilt on every call.
	 */
	private void applyScreenMode(boolean create)
	{
		screenWidth = (short) WebClient.mainCanvas.getWidth();
		setHeaderMode(layoutMode == 0 ? 0 : 2);
		
		if(titleBar == null)
		{
			titleBar = new MenuList(this, 1, 2);
		}
		else
		{
			titleBar.clearItems();
		}
		
		titleBar.addValueItem(4, Resources.getString(0x24), 2);
		titleBar.addValueItem(3, Resources.getString(0x27), 5);
		if(Platform.isTouchScreen())
		{					
			titleBar.addValueItem(2, new Integer(86), -85);
		}
		titleBar.setWidth(WebClient.mainCanvas.getWidth());
		if(Platform.isTouchScreen())
			titleBar.setHeight(StringUtil.fontHeight(uiFont) + 12);
		else
			titleBar.setHeight(StringUtil.fontHeight(uiFont) + 10);
		
		if(layoutMode == 4 || layoutMode == 0)
		{
			setTitleBarState(0);				
		}
		else
		{
			setTitleBarState(2);
		}
		
		initMenu(create, Platform.isTouchScreen() ? 3 : 0);
		
		pageWidth = (short) WebClient.mainCanvas.getWidth();
		int height = WebClient.mainCanvas.getHeight();
		// softBar must already exist here, because it is dereferenced without a check. When
		// docked (dock 0), its height is taken off the usable page height.
		if(softBar.state == 0)
		{
			height -= softBar.getHeight();
		}
		screenBottom = (short) height;
		PageStack item = currentTab();
		if(hasPages())
		{
            item = getItemAt(currentTabIndex);
		}
		// The page starts under the bar and fills the space down to screenBottom. For example, screenBottom
		// 300 with a bar of 30 gives a page height of 270.
		if(item != null)
		{
			item.setViewY(getBarHeight());
			int h = screenBottom;
			h -= getBarHeight();
            item.setViewHeight(h);
			// Every window takes this area, not only the one shown: one switched to later kept its old
			// area (after full screen went on it stopped short of the soft-key bar, and the window
			// switcher's rows stayed painted below it).
			for (int i = 0; i < pageList.size(); i++)
			{
				getItemAt(i).setViewY(item.viewY);
				getItemAt(i).setViewHeight(item.viewHeight);
			}
		}
		
		if(Platform.isTouchScreen())
		{
            menuGrid = new MenuList(this, 4, 5);
            menuGrid.addIconItem(83, null, -100);
            menuGrid.addIconItem(90, null, -104);
            menuGrid.addIconItem(84, null, 14);
            menuGrid.addIconItem(93, null, 45);
            menuGrid.addIconItem(85, null, -127);
            menuGrid.setWidth(WebClient.mainCanvas.getWidth() - 12);
            int h = 2;
            h += StringUtil.fontHeight(uiFont);
            h += 15;
            menuGrid.setHeight(h);
		}
		else
		{
            menuGrid = new MenuList(this, 2, 9);
            menuGrid.addIconItem(80, Resources.getString(0x1b2), 102);
            menuGrid.addIconItem(81, Resources.getString(0x1b6), 88);
            menuGrid.addIconItem(90, Resources.getString(0x111), -104);
            menuGrid.addIconItem(93, Resources.getString(0x12a), 45);
            menuGrid.addIconItem(88, Resources.getString(0x157), 1);
            menuGrid.addIconItem(79, Resources.getString(0x160), 11);
            menuGrid.addIconItem(83, Resources.getString(0x1d7), -100);
            menuGrid.addIconItem(84, Resources.getString(0x1d8), 14);
            menuGrid.addIconItem(85, Resources.getString(0x112), -127);
            menuGrid.setWidth(WebClient.mainCanvas.getWidth() - 12);
            menuGrid.setHeight(120);
		}
		
		// Taller screens get two fifths of the height for dialogs, smaller ones get half. For
		// example, 320 gives 128 and 208 gives 104.
		if(WebClient.mainCanvas.getHeight() > 220)
			dialogHeight = WebClient.mainCanvas.getHeight() * 2 / 5;
		else
			dialogHeight = WebClient.mainCanvas.getHeight() / 2;
		
		maxHeight = screenBottom;
		softBarHeight = StringUtil.fontHeight(uiFont) + 6;
		if(Platform.isTouchScreen())
		{
		    softBarHeight += 11;
		}
		
		// The buttons are square, with a side of one seventh of the width (240 gives 34). They sit
		// 1 px above the bottom edge with a 2 px side margin.
		int x = WebClient.mainCanvas.getWidth() / 7;
		int y = WebClient.mainCanvas.getWidth() / 7;
		if(!create)
		{
            if(topDecor != null)
            {
                topDecor.setBounds(0, 0, WebClient.mainCanvas.getWidth(), 3);
            }
            if(contentView != null)
            {
                contentView.setBounds(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            }
			if(buttonBack != null)
			{
				buttonBack.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
			
			if(buttonTabs != null)
			{
				buttonTabs.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
			
			if(buttonHome != null)
			{
				buttonHome.setBounds(WebClient.mainCanvas.getWidth() - 2 - x, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
			}
			// The pane button is built again at the new size (a canvas set to full screen before it
			// is shown gets its full size only then) and shown or hidden as the page asks.
			createOverlay();
			updateButtonStates();
			// Forms and an open dialog (the first start's terms and help) take the new size too, as
			// showForm and navigateTo size them.
			for (int i = 0; i < pageStack.size(); i++)
			{
				((PageStack) pageStack.elementAt(i)).setViewHeight(getHeight() - softBar.getHeight());
			}
			if (isDialogOpen())
			{
				pendingPage.setViewHeight(Math.min(pendingPage.getCurrentItem().contentHeight + softBarHeight, maxHeight));
			}
		}
		else
		{
            
            topDecor = new BarWidget();
            topDecor.setBounds(0, 0, WebClient.mainCanvas.getWidth(), 3);
            topDecor.color = AppConfig.colors[18];
            
            if(activeForm.isOverlayEnabled() || layoutMode == 1)
            {
            	contentView = new LayoutElement();
            	contentView.setBounds(0, 0, WebClient.mainCanvas.getWidth(), WebClient.mainCanvas.getHeight());
            	contentView.init();
            }
			
			createOverlay();
			// Outside layoutMode 1 the buttons are detached and dropped, so the null checks in the
			// resize path skip them.
			if(layoutMode != 1)
			{
				if(contentView != null)
				{
					contentView.remove(buttonBack);
					contentView.remove(buttonTabs);
					contentView.remove(buttonHome);
				}
				buttonBack = null;
				buttonTabs = null;
				buttonHome = null;
			}
			else
			{
				// normal and pressed button colours derived from the theme colour
				int j = StringUtil.setFlag(AppConfig.colors[422], 0x28000000);
				int pressed = StringUtil.setFlag(j, 0x14000000);
				buttonBack = new HtmlLinkBlock();
				Image image = Resources.getImage(0x4e);					
				buttonBack.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonBack.setPadding(0, 0, 0, 0);
				buttonBack.color = j;
				buttonBack.pressedColor = pressed;
				buttonBack.image = image;
				buttonBack.flags = StringUtil.clearFlag(buttonBack.flags, 2);
				buttonBack.listener = this;
				
				// buttonTabs shares buttonBack's bounds but is never added to contentView.
				buttonTabs = new HtmlLinkBlock();
				image = Resources.getImage(0x52);
				buttonTabs.setBounds(2, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonTabs.setPadding(0, 0, 0, 0);
				buttonTabs.color = j;
				buttonTabs.pressedColor = pressed;
				buttonTabs.image = image;
				buttonTabs.flags = StringUtil.clearFlag(buttonTabs.flags, 2);
				buttonTabs.listener = this;
				
				buttonHome = new HtmlLinkBlock();
				image = Resources.getImage(0x57);
				buttonHome.color = j;
				buttonHome.pressedColor = pressed;
				buttonHome.setPadding(0, 0, 0, 0);
				buttonHome.image = image;
				buttonHome.listener = this;
				buttonHome.setBounds(WebClient.mainCanvas.getWidth() - 2 - x, WebClient.mainCanvas.getHeight() - 1 - y, x, y);
				buttonHome.flags = StringUtil.clearFlag(buttonHome.flags, 2);
				
				contentView.add(buttonBack);
				contentView.add(buttonHome);
			}
		}
		
		dirty = true;			
		if(Platform.isTouchScreen())
		{
			Hud.getInstance().relayout();
		}
		return;
	}

    
	/**
	 * Throwables are swallowed, so a failure part way through leaves the static fields as far as
	 * they were set.
	 */
	public final void loadStartPage(boolean loadNet, boolean keepView)
	{
		try
		{
			NavigationBar.getInstance().cacheVisibleEntries();
			
			boolean changed = false;
			// Without a saved profile, the channel, brand, mode and build id are read from the
			// "/data" resource. Defaults are applied and then the profile is saved.
			if(!CacheManager.readProfile())
			{
				byte[] strBuf = StringUtil.loadResource("/data", WebClient.instance);
				
				Platform.getInstance();
				channel = Platform.readProperty("m_ch", strBuf);
				
				Platform.getInstance();
				brandCode = Platform.readProperty("btype", strBuf);
				
				Platform.getInstance();
				browserMode = Platform.readProperty("bmode", strBuf);
				
				Platform.getInstance();
				String bid = Platform.readProperty("bid", strBuf);
				
				String appProperty = WebClient.instance.getAppProperty(appPropertyKey);
				if(StringUtil.isNotEmpty(appProperty))
				{
					// If decoding fails, clientId keeps its earlier value.
					try
					{
						byte[] data = StringUtil.decode(StringUtil.decode(appProperty.toCharArray()));
						AppConfig.clientId = new String(data);
					}
					catch(Exception e)
					{
					}
				}
				
				if(bid != null)
				{
					buildCode = bid;
				}
				
				if(brandCode == null)
				{
					brandCode = brandCodeA;
				}
				
				if(browserMode == null)
				{
					browserMode = "WWW";
				}
				CacheManager.saveProfile();
			}
			
			entries = new Vector();
			setLoadType(3);
			
			if(waitingPage == null)
			{
				waitingPage = Board.create();
				waitingPage.setMode(1);
				waitingPage.setStyle(9);
				waitingPage.setLevel(1);
				waitingPage.setUrl("ext:waiting");
				
				waitingPage.prepare();
				waitingPage.lockHistory();
				waitingPage.lockCache();
				waitingPage.complete();
			}
			// The first tab (a start page sharing entries) is opened once, on the first start.
			if(pageList.isEmpty())
			{
				openStartPageTab();
			}
			
			invalidate(0x24007a);
			StringUtil.refresh();
			KeyState.init();
			
			changed = false;
			
			// A forced language wins. An empty language takes the platform locale, and a kernel
			// version differing from the saved one also counts as a change. Any change drops the
			// cached "uc_resource" data.
			if(StringUtil.isNotEmpty(AppConfig.forcedLanguage))
			{
				AppConfig.language = AppConfig.forcedLanguage;
				changed = true;
			}
			else if(StringUtil.isEmpty(AppConfig.language))
			{
				AppConfig.language = StringUtil.getProperty("microedition.locale");
				changed = true;
			}
			else if(!CacheManager.lastPageTag.equals(kernelVersion))
			{
				changed = true;
			}
			
			if(changed)
			{
				BookmarkEntry resNode = (BookmarkEntry) getCacheManager().cacheTable.get("uc_resource");
				if(resNode != null)
				{
					resNode.data = null;
				}
			}
			
			// This fallback applies when the locale property also gave nothing.
			if(StringUtil.isEmpty(AppConfig.language))
			{
				AppConfig.language = "en-US";
			}
			languageText = AppConfig.language;
			
			// If a reload is needed while the loading screen is active, the form is reset and
			// updated. The method then returns before the auto-check task and activeForm.load, and
			// the load type stays at 3.
			if(loadNet || changed || AppConfig.resourcesChanged || getCacheManager().cacheTable.size() < 2)
			{
				if(webClient != null && webClient.loadingScreen.state != -1)
				{
					activeForm.reset();
					if(activeForm.runAutoUpdate(true, true))
						return;
				}
			}
			if(Platform.isAutoCheckEnabled())
			{
				ParseListener task = new ParseListener(null);
				task.kind = 7;
				task.start();
			}
			
			activeForm.load(false);
			setLoadType(99);
		}
		catch (Throwable	 localThrowable)
		{
		}
	}

	
	/**
	 * The codes are matched anywhere in languageText with indexOf, not only as a prefix.
	 */
	public static boolean isRtlLanguage()
	{
		String[] languages = { "ar", "fa", "hi" };
		boolean b = false;
		if(StringUtil.isNotEmpty(languageText))
		{
			for(int i = 0; i < languages.length; ++i)
			{
				if(languageText.indexOf(languages[i]) != -1)
				{
					return true;
				}
			}
			return b;
		}
		return b;
	}

	
	public final void showNotify()
	{
		try
		{
			pendingKeyMode = 2;
			// A key pressed before another screen was shown is not continued by its release here.
			lastPressedKey = -1;
			resume();
			invalidate(0x24007a);
			return;
		}
		catch (Throwable	 localThrowable)
		{
			return;
		}
	}


	/**
	 * This resets ParseListener.tick and resizes the existing widgets in place (create false).
	 * Cached images are cleared before the repaint.
	 */
	public final void sizeChanged(int w, int h)
	{
		ParseListener.tick = 0;
	    applyScreenMode(false);
	    clearImageCache();
	    invalidate(0x24007a);
	}

	
	/**
	 * setLoadType, setTask and setProgress do nothing when there is no web client or loading
	 * screen.
	 */
	public final void setLoadType(int loadType)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.update(loadType);
		}
	}

	
	public final void setTask(ParseListener task)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.task = task;
		}
	}

	
	public final void setProgress(byte value)
	{
		if(webClient != null && webClient.loadingScreen != null)
		{
			webClient.loadingScreen.progress = value;
		}
	}

	
	public final PageStack openTab(Board renderState, byte type)
	{
		return createTab((byte)2, renderState, type);
	}

	
	/**
	 * With three or more entries already present, the pages are kept as they are. Otherwise the
	 * list is cleared and rebuilt in the fixed order: navigation, download manager, favourites.
	 */
	public final void initPages()
	{
		try
		{
			if(entries == null)
			{
				entries = new Vector();
			}
			else
			{
				if(entries.size() >= 3)
				{
					return;
				}
				entries.removeAllElements();
			}
			bottomPane = null;			

			bottomPane = new Menu(-124);
            Image image = Resources.getImage(9);				
            // The pane strip is as high as the panes' icons and a margin, as the service's side bar sets it.
            PageStack.defaultBarHeight = (byte)(image.getHeight() + 2 * 4);
            String id = "ext:lp:lp_navi";
            Board state = Board.create();
            state.flags |= 4;
            buildLpNavi(state);
            Object[] tab = { id, image, state };
            entries.addElement(tab);
            // The menu item stores the index of the entry just added, which ties the bottomPane
            // item to its position in entries.
            bottomPane.addItem(Resources.getString(0x110), (byte)(entries.size() - 1));
            
            image = Resources.getImage(77);
            state = Board.create();
            state.setUrl("ext:lp:lp_dw_manager");
            state.flags |= 4;
            state.setStyle(9);
            state.setMode(1);
            currentTab();
            BaseScreen dlScreen = new DownloadManager(this, (byte)0);
            downloadViewMode = 0;
            dlScreen.attach(state);
            state.setHandler(dlScreen);
            tab = new Object[] { "ext:lp:lp_dw_manager", image, state };
            entries.addElement(tab);
            bottomPane.addItem(Resources.getString(0x12a), (byte)(entries.size() - 1));
            
            image = Resources.getImage(10);
            id = "ext:lp:lp_favor";
            state = Board.create();
            state.flags |= 4;
            Bookmarks favorPage = new Bookmarks(this, null, 4);
            favorPage.attach(state);
            state.setHandler(favorPage);
            tab = new Object[] { id, image, state };
            entries.addElement(tab);
            
            bottomPane.addItem(Resources.getString(1), (byte)(entries.size() - 1));
            
			updatePageOrder();
		}
		catch(Exception e)
		{
		}
	}

	
	/**
	 * Fills the table outward from the middle: index 0 goes in the centre, then the slots
	 * alternate left and right. For length 5 (anchor 2) the result is {3, 1, 0, 2, 4}. With fewer
	 * than five entries the length (5) never equals entries.size(), so the table is rebuilt on
	 * every call.
	 */
	public final void updatePageOrder()
	{
		if(this.tabOrder == null || this.tabOrder.length != entries.size())
        {
			// 页序
			int length = Math.max(entries.size(), 5);
			tabOrder = new byte[length];
			int anchor = length >> 1;
			for(int i = 0; i < tabOrder.length; ++i)
			{
				// The slot is anchor + ceil(i/2), negated for odd i. For even and odd lengths
				// alike, this stays within 0..length-1.
				tabOrder[anchor + ((i + 1) >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
			}
        }
	}

	
	public final Board createStartPage()
	{
		Board startState;
		
		startState = Board.create(2, 4);
		startState.setMode(1);
		startState.setStyle(9);
		startState.setUrl("ext:startpage");
		// The state shares this Vector with the screen, so later changes to entries show in the
		// start page.
		startState.tabs = entries;
		// This replaces any flags set by create rather than adding to them.
		startState.flags = 1;
		return startState;
	}

	
	/**
	 * Only the first favourites entry is acted on. If its state is null the search moves to the
	 * next entry, and if it has no handler the loop stops without a reload.
	 */
	public final void refreshFavorites(boolean complete)
	{
		int length = entries.size();
		for(int i = 0;i < length;++i)
		{
			Object[] tab = null;
			Board state = null;
			Bookmarks page = null;
			String id = "ext:lp:lp_favor";
			tab = (Object[]) entries.elementAt(i);
			if(!id.equals(tab[0]))
			{
				continue;
			}
			
			state = (Board) tab[2];
			if(state != null)
			{
				if(state.controller == null)
				{
					break;
				}
				page = (Bookmarks) state.controller;
				// With complete set, the shared Bookmarks cache is cleared before the reload.
				if(complete)
				{
					Bookmarks.clearCache();
				}
				page.reload();
				// The pane lists the bookmarks again (one added from a page shows at once).
				page.attach(state);
				return;
			}				
		}			
	}


    private boolean handleRtspUrl(String url) {
        boolean flag = false;
        if (!StringUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            openExternal(url);
            flag = true;
        }
        return flag;
    }


    /**
     * Always handled once the prefix matches, even when no number is found. The do/while runs only
     * once, so each break is an early exit.
     */
    private boolean handleSmsUrl(String url) {
        boolean flag = false;
        do {
            if (StringUtil.isEmpty(url) || !url.startsWith("sms:") && !url.startsWith("smsto:")) {
                break;
            }
            flag = false;
            if (StringUtil.isNotEmpty(url)) {
                String number = "";
                String body = "";
                int colon = url.indexOf(58);
                // ASCII comma, else the full-width comma
                int comma = url.indexOf(44);
                if (comma == -1) {
                    comma = url.indexOf(65292);
                }
                // ASCII question mark, else the full-width one
                int pos = url.indexOf(63);
                if (pos == -1) {
                    pos = url.indexOf(65311);
                }
                // The number ends at the first comma, else at the first '?', else it is the whole
                // rest of the URL, unless that rest holds "body=". For "sms:123,hi" the colon is
                // at 3 and the comma at 7, so the number is "123". A comma right after the colon
                // leaves the number empty.
                if (colon != -1) {
                    if (comma != -1) {
                        if (comma - 1 > colon) {
                            number = url.substring(colon + 1, comma);
                        }
                    } else if (pos != -1 && colon < pos) {
                        number = url.substring(colon + 1, pos);
                    } else {
                        pos = url.indexOf("body=");
                        if (pos == -1) {
                            number = url.substring(colon + 1);
                        }
                    }
                }
                // The body is everything after "body=" up to the end of the URL. Any '&'
                // parameters that follow stay part of it.
                pos = url.indexOf("body=");
                if (pos != -1) {
                    body = url.substring(pos + 5);
                }
                if (StringUtil.isNotEmpty(body)) {
                    // If decoding fails, the raw undecoded body is sent.
                    try {
                        body = StringUtil.unescape(body);
                    } catch (Exception exception) {
                    }
                }
                CacheManager.smsCount++;
                String extra = null;
                number = StringUtil.cleanNumber(number);
                showSmsForm(number, body, extra);
                flag = true;
            }
            break;
        } while (true);
        return flag;
    }


    /**
     * The page address is posted only when the page was restored from the cache.
     */
    private boolean openCachedPage(int requestMode, String url, PageStack tab) {
        boolean flag;
        if (flag = restoreCachedPage(requestMode, url, tab)) {
            UrlParts uri = new UrlParts(url);
            ParseListener.countUse(uri.address, 0);
        }
        return flag;
    }


    /**
     * Returns true once the page is found in the tab's cache, even if a later step throws. All
     * exceptions are swallowed.
     */
    private boolean restoreCachedPage(int requestMode, String url, PageStack tab) {
        boolean flag = false;
        try {
            Board page = tab.removePage(url);
            do {
                if (page == null) {
                    break;
                }
                flag = true;
                page.clearFlag(0);
                tab.replacePage(page);
                matchesPage(url, tab);
                // A request still loading this page is cancelled after switching to it. Both
                // cancel kinds are tried, and a failure in either is ignored.
                if (!page.hasState(0)) {
                    ParseListener loader = tab.loader;
                    if (loader != null && page.equals(loader.page)) {
                        try {
                            loader.cancel(1);
                            loader.cancel(2);
                        } catch (Exception exception) {
                        }
                    }
                }
                tab.updateViewBounds();
                url = null;
                recordVisit(page, url);
                if (page.pendingNote != null) {
                    ParseListener.notes.addElement(StringUtil.join(page.pendingNote[1], "\n", page.url, "\n", page.pendingNote[0]));
                }
                page.pendingNote = null;
                // requestMode picks which setting forces a download: 0 reads autoDownloadOnBack and 1 reads
                // autoDownloadOnForward. Any other value only downloads a pending item that has
                // not been handled.
                if ((!page.isHandled() && page.downloadKey != null && page.downloadTarget != null) || (requestMode == 0 && AppConfig.autoDownloadOnBack()) || (requestMode == 1 && AppConfig.autoDownloadOnForward())) {
                    handleDownloadPage(tab, page);
                }
                break;
            } while (true);
        } catch (Exception exception1) {
        }
        return flag;
    }


    public final boolean handleDownloadPage(PageStack root, Board page) {
        boolean result = false;
        if (page == null || page.downloadTarget == null || page.downloadKey == null) {
            return result;
        }
        int nameIndex = 0;
        // Flag 0 marks a page already made by this method, so a page it created never starts a
        // second request.
        if (!page.hasFlag(nameIndex)) {
            Object row[] = page.content.row(page.downloadKey, 2);
            String url = (String) row[0];
            int i = url.indexOf('#');
            // A download key pointing to a fragment of this same page (before '#' equal to
            // page.url) starts nothing.
            if (i == -1 || !page.url.equals(url.substring(0, i))) {
                Board p2 = PageFactory.createPage(((int[]) row[9])[0]);
                p2.pendingNote = page.pendingNote;
                p2.setFlag(nameIndex);
                root.putPage(p2, (String) row[0]);
                Object[] form = PageFactory.createLoader(root, page, nameIndex, p2);
                startRequest(row, form);
                result = true;
            }
        }
        return result;
    }


    /**
     * Only locations with a '#' can match. The current page URL has its own fragment removed and
     * is normalized before comparing, so "a#x" and "a#y" share a base.
     */
    public final boolean matchesPage(String location, PageStack root) {
        boolean result = false;
        if (location == null || null == root) {
            return result;
        }
        int i = location.lastIndexOf('#');
        if (i == -1) {
            return result;
        }
        String frag = location.substring(i + 1, location.length());
        String match = location.substring(0, i);
        Board page = root.getCurrentPage();
        String url = page.url;
        if (url != null) {
            i = url.lastIndexOf('#');
            if (i != -1) {
                url = page.url.substring(0, i);
            }
        }
        if (!StringUtil.isEmpty(url)) {
            UrlParts loc = new UrlParts(url, false);
            url = loc.normalized();
            // An empty fragment only checks that the base matches; no anchor search is done.
            if (frag == null || frag.length() == 0) {
                result = match.equals(url);
            } else {
                if (match.length() == 0 || match.equals(url)) {
                    boolean found = false;
                    LayoutBox nodes[] = {page.rootNode};
                    byte[] data = null;
                    int offsets[] = {-1};
                    // Each hit fills nodes and offsets, which page.range reads to find the
                    // anchor's extent. Only the first anchor whose name equals the fragment is
                    // used; the loop always stops there.
                    byte target[] = null;
                    // walk the named anchors until one matches the fragment
                    while ((data = page.content
                            .find(page.rootNode, 134217728L, null, nodes, offsets, 1)) != null) {
                        if (frag.equals(Board.attrString(data, Board.anchorAttribute))) {
                            target = data;
                            if (!page.isTextOnly()) {
                                data = page.content.find(
                                        page.rootNode, -175905997901061L, null, nodes,
                                        offsets, 1);
                                target = data;
                            }
                            if (target != null && target != null) {
                                int block[] = page.range(nodes[0], offsets[0]);
                                int from = block[0];
                                // The end of the selection is two less than the end the page
                                // reports for the anchor block.
                                int to = block[1] - 2;
                                page.selectRange(from, to);
                                found = true;
                                this.invalidate(2359418);
                            }
                            break;
                        }
                    }
                    // An empty base such as "#top" counts as a match even when no anchor is found.
                    if (found || match.length() == 0)
                        result = true;
                }
                // "ext:lp:" locations report a match whenever they carry a fragment, anchor or
                // not.
                if (match.startsWith("ext:lp:"))
                    result = true;
            }
        }
        return result;
    }


    /**
     * Entries hold Object[] rows with the URL at 0 and a page at 2. Only the first row whose URL
     * is exactly "ext:lp:" + s is used, and its new start page goes in at that same index of the
     * current tab.
     */
    public final Board findPage(String name) {
        Board page = null;
        if (StringUtil.isEmpty(name)) {
            return page;
        }
        String prefix = "ext:lp:";
        int count = entries == null ? 0 : entries.size();
        for (int i = 0; i < count; i++) {
            Object entry[] = (Object[]) entries.elementAt(i);
            String url = (String) entry[0];
            if (url.startsWith(prefix) && name.equals(url.substring(prefix.length(), url.length()))) {
                Bookmarks.open((Board) entry[2]);
                page = createStartPage();
                page.tabIndex = (byte) i;
                break;
            }
        }
        return page;
    }


    public final void showAlert() {
        showMessage(Resources.getString(433), null);
    }


    private void openHistory() {
        openUrl("ext:lp:lp_history", 0);
    }


    private void openHelp() {
        openUrl("ext:lp:lp_help", 0);
    }


    /**
     * The "ext:lp:" prefix is optional and stripped if present. When no stored node is found, help
     * and history get built-in pages, and any other name gives a blank page with no URL.
     */
    public final Board findTab(String url) {
        Board p2 = null;
        BookmarkEntry node = null;
        Vector peers = null;
        try {
            int scheme = "ext:lp:".length();
            if (url.startsWith("ext:lp:"))
                url = url.substring(scheme);
            node = CacheManager.buildScreenFields();
            peers = StyleSheet.query(getCacheTable(), url,
                    node, this);
            if (peers == null)
                node = null;
            else if (peers.size() > 0)
                node = (BookmarkEntry) peers.elementAt(0);
            else
                node = null;
            if (node != null) {
                p2 = Board.newPage(2, 4);
                p2.setKind(1);
                p2.setUrl((("ext:lp:")) + url);
                p2.options |= 4;
                p2.setFlag(9);
                p2.setFlag(14);
                p2.setFlag(21);
                activeForm.renderRecordPageFromBoard(p2, node);
            }
        } catch (Exception exception) {
        } finally {
            StringUtil.freeRecord(node);
        }
        if (p2 == null) {
            p2 = Board.newBlankPage();
            if (("ext:lp:lp_help").equals(("ext:lp:") + url)) {
                p2.setUrl("ext:lp:lp_help");
                buildHelpPage(p2);
            } else if (("ext:lp:lp_history").equals(("ext:lp:") + url)) {
                p2.setUrl("ext:lp:lp_history");
                Board p3 = p2;
                AppMidlet ui = this;
                try {
                    p3.clear();
                    int arg1 = 44;
                    String title = Resources.getString(arg1);
                    p3.setTitle(title);
                    p3.setFlag(13);
                    ui.getCacheManager();
                    CacheManager.renderHistory(p3);
                } catch (Exception exception1) {
                }
            }
            // Without an lp_navi record the navigation pane is the built-in one (as openExtPage and
            // the start p2 build it), so reloadNavi gets it again in the current font.
            if ("lp_navi".equals(url)) {
                buildLpNavi(p2);
            }
        }
        return p2;
    }


    private void buildHelpPage(Board p) {
        String text = Resources.getString(469);
        p.setTitle(text);
        p.beginBody();
        CssStyle s1 = new CssStyle();
        s1.set(0, 0x95A6B7, (byte) 17);
        s1.set(38, 2000, (byte) 9);
        s1.set(40, 2000, (byte) 9);
        s1.set(41, 4000, (byte) 9);
        p.applyStyle(s1);
        p.beginBlock();
        CssStyle s2 = new CssStyle();
        s2.set(4, 16777215, (byte) 17);
        p.applyStyle(s2);
        text = Resources.getString(454);
        p.addText(text);
        p.endBlock();
        text = Resources.getString(457);
        if (StringUtil.isNotEmpty(text)) {
            String lines[] = StringUtil.split(text, "\\n");
            for (int i = 0; i < lines.length; i++) {
                p.addText(lines[i]);
                p.newLine();
            }

        }
        text = Resources.getString(459);
        p.beginLink(text, null);
        text = Resources.getString(458);
        p.addText(text);
        p.endLink();
        // The shortcut keys, where ext:shortcut_key (ext:lp:lp_help#key) leads.
        p.addAnchor("key");
        CacheManager.renderSpecialPage(p, "shortcut_info");
        p.applyStyle(s1);
        p.beginBlock();
        p.applyStyle(s2);
        text = Resources.getString(456);
        p.addText(text);
        p.endBlock();
        text = Resources.getString(460);
        p.addText(text);
        text = Resources.getString(461);
        p.beginLink(text, null);
        text = Resources.getString(461);
        p.addText(text);
        p.endLink();
        p.newLine();
        text = Resources.getString(462);
        p.addText(text);
        text = Resources.getString(463);
        p.beginLink(text, null);
        text = Resources.getString(463);
        p.addText(text);
        p.endLink();
        p.newLine();
        String location = Resources.getString(464);
        p.addText(location);
        location = Resources.getString(466);
        p.beginLink(location, null);
        location = Resources.getString(465);
        p.addText(location);
        p.endLink();
        p.newLine();
        location = Resources.getString(467);
        p.addText(location);
        p.newLine();
        location = Resources.getString(468);
        p.addText(location);
        CacheManager formManager = activeForm;
        CacheManager.renderSpecialPage(p, ("ver_info"));
        p.finish();
    }


    /**
     * data[5] and data[6] are parallel name and value arrays. The number and text are stored in
     * StringUtil before WorkerThread starts. Then the URL is opened if given, else key 12 is
     * dispatched.
     */
    private final void submitSmsForm(Object data[]) {
        String names[] = (String[]) data[5];
        String values[] = (String[]) data[6];
        try {
            String number = PageFactory.lookup(names, values, "ext:num");
            String message = PageFactory.lookup(names, values, "txt");
            String url = PageFactory.lookup(names, values, "url");
            StringUtil.pendingNumber = number;
            StringUtil.pendingText = message;
            new WorkerThread(10, this).start();
            if (StringUtil.isNotEmpty(url)) {
                openUrl(url, 0);
            } else {
                execute((byte) 12);
            }
        } catch (Exception exception) {
        }
    }


    private final void switchTheme() {
        // Cycles through the themes: with 3 themes, theme 2 goes to 0. 31 sets every flag bit of
        // applyColorTheme.
        int next = (AppConfig.theme + 1) % Resources.themeCount();
        applyColorTheme(next, 31);
    }


    public final boolean checkForUpdate(int type) {
        boolean flag = false;
        if (type == 0) {
            openUrlInPage("t:cp:", 0, 12, currentTab());
            flag = true;
            return flag;
        }
        // Once the periodic check has fired, autoCheckDone stays set and nothing in this class
        // clears it. So only one automatic check runs per run of the app, while type 0 always
        // opens at once.
        if (!autoCheckDone) {
            long time = System.currentTimeMillis() - AppConfig.lastCheckTime;
            // A checkInterval of 0 turns off the normal check. Quick mode has no such guard.
            if (((!AppConfig.quickCheck && time > AppConfig.checkInterval && (AppConfig.checkInterval != 0L)) || (AppConfig.quickCheck && time > AppConfig.quickCheckInterval))) {
                AppConfig.lastCheckTime = System.currentTimeMillis();
                autoCheckDone = true;
                flag = true;
                openUrlInPage("t:acp:", 0, 12, currentTab());
            }
        }
        return flag;
    }


    private void clearImageCache() {
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }

        cachedPageVersion = 0;
        cachedPageHash = 0;
        cachedScroll[0] = 0;
        cachedScroll[1] = 0;
    }


    private final void reloadAll(boolean reset) {
        // The theme is captured first so the images are reloaded only if the reset or reload
        // changed it.
        byte oldTheme = AppConfig.theme;
        if (reset) {
            AppConfig.resetSettings();
            AppConfig.options.clear();
            AppConfig.resetHistory();
            AppConfig.apply();
            clearImageCache();
        } else {
            clearImageCache();
            AppConfig.reload();
        }
        if (oldTheme != AppConfig.theme)
            applyColorTheme(AppConfig.theme, 4);
        initApp();
        showSuccess();
        KeyState.reset();
        StringUtil.refresh();
        AppConfig.save();
    }


    private final void openFavorites() {
        Board p;
        if ((p = findPage("lp_favor")) != null) {
            currentTab().pushPage(p);
            invalidate(2359418);
        }
    }


    /**
     * The layout is saved before initApp so the rebuild reads the new value.
     */
    private final void setPageLayout(int selected) {
        AppConfig.pageLayout = (byte) selected;
        AppConfig.save();
        initApp();
        invalidate(2359418);
    }


    private void setDimLevel(int level) {
        // Out-of-range levels fall back to 0, which means no dimming. For example 7 becomes 0.
        byte dimLevel = (byte) ((level >= alphaLevels.length || level < 0) ? 0 : level);
        if (AppConfig.dimLevel == dimLevel)
            return;
        AppConfig.dimLevel = dimLevel;
        AppConfig.save();
        // The cached tile was built with the old alpha, so it must be dropped or paintTiles keeps
        // the previous dimming.
        if (Platform.supportsAlpha()) {
            icons[20] = null;
            icons[16] = null;
        }
        invalidate(2359418);
    }


    public final void paintBackground(Graphics2 grx, int x, int y, int width, int height) {
        int dim =
                AppConfig.dimLevel;
        if (dim > 0 && Platform.supportsAlpha() && Platform.alphaEnabled()) {
            int intensity = alphaLevels[AppConfig.dimLevel];
            paintTiles(grx, x, y, width, height, intensity);
        }
    }


    private void paintTiles(Graphics2 grx, int x, int y, int width, int height, int alpha) {
        if (!(Platform.supportsAlpha() && Platform.alphaEnabled())) {
            return;
        }
        // The tile is built once with the alpha passed on that first call. Later calls reuse it
        // whatever alpha they pass, until icons[20] is cleared.
        if (icons[20] == null) {
            try {
                Image img = Image.createImage(16, 16);
                Graphics gr = img.getGraphics();
                gr.setColor(0);
                gr.fillRect(0, 0, 16, 16);
                icons[20] =
                        StringUtil.withAlpha(alpha, img);
            } catch (Exception e) {
            }
        }
        grx.save();
        // The clip cuts off the parts of edge tiles that reach past the area. save/restore keeps
        // this clip from leaking into later painting.
        grx.clipRect(x, y, width, height);
        int tileWidth = icons[20].getWidth();
        int tileHeight = icons[20].getHeight();
        // cover the area with the translucent tile, column by column
        for (int tileX = x; tileX < (x + width); tileX += tileWidth)
            for (int tileY = y; tileY < (y + height); tileY += tileHeight)
                grx
                        .drawImage(icons[20], tileX, tileY,
                                Graphics.TOP | Graphics.LEFT);
        grx.restore();
    }


    /**
     * Flag bits: 1 saves the theme and keeps the old one in previousTheme, 2 clears cached images, 4
     * reloads images, 8 repaints, 16 applies colors. The palette is applied whenever the index
     * resolves. The return value is the resolved index, or the negative result when it does not
     * resolve.
     */
    public final int applyColorTheme(int requestedIndex, int flags) {
        int actualIndex = -1;
        if ((actualIndex = Resources.resolveTheme(requestedIndex)) >= 0) {
            if (((1 & flags) == 1) && AppConfig.theme != actualIndex) {
                previousTheme = AppConfig.theme;
                AppConfig.theme = (byte) actualIndex;
                AppConfig.save();
            }
            AppConfig.applyPalette(AppConfig.palette);
            StringBuffer stylesheet =
                    new StringBuffer().append("color:#").append(
                            Integer.toHexString(AppConfig.colors[142])).append(";");
            if (StringUtil.hasFlag(flags, 2))
                clearImageCache();
            if (StringUtil.hasFlag(flags, 4))
                ImageCache.clearByMode(2, null);
            if (StringUtil.hasFlag(flags, 8))
                invalidate(2359418);
            if (StringUtil.hasFlag(flags, 0x10))
                AppConfig.applyColors();
        }
        return actualIndex;
    }


    public final int applyDefaultTheme(int index) {
        return applyColorTheme(index, 31);
    }


    public final void toggleEntryMenu(PageStack tab, int width, int height) {
        if (entryMenu == null)
            entryMenu = PageStack.buildEntryMenu();
        if (entryMenu.visible)
            tab.closeMenu(entryMenu);
        else
            tab.showMenuAt(entryMenu, width, height);
    }


    private final void showQuickMenu(PageStack tab) {
        if (!KeyState.isMenuEnabled() || tab.isHandlerActive())
            return;
        buildQuickMenu();
        int contentHeight = 5;
        // The menu is centered on a fixed sample label's width and placed 5 pixels above the
        // soft-key bar's top.
        int containerWidth = pageWidth;
        String item = "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd";
        int contentWidth = containerWidth - StringUtil.stringWidth(uiFont, item);
        int centeredX = contentWidth / 2;
        int centeredY =
                softBar.getY() - contentHeight;
        tab.showMenuAt(quickMenu, centeredX, centeredY);
        invalidate(2359418);
    }


    /**
     * A new menu is always built, so entries added to the old one are lost.
     */
    private void buildQuickMenu() {
        if (quickMenu != null) {
            quickMenu = null;
        }
        quickMenu = new Menu(-125);
        KeyState.fillMenu(quickMenu);
    }


    /**
     * Case-insensitive substring test, so "a.JAR.txt" also counts. An empty or null name gives
     * false.
     */
    public static boolean isJavaAppFile(String filename) {
        String extensions[] = {".jar", ".jad"};
        boolean flag = false;
        for (int i = 0; !StringUtil.isEmpty(filename) && i < extensions.length; i++) {
            if (filename.toLowerCase().indexOf(extensions[i]) != -1) {
                flag = true;
                break;
            }
        }
        return flag;
    }


    /**
     * Exact match after lowercasing, so a type with parameters, such as "application/java-archive;
     * x=y", does not match.
     */
    private static boolean isJavaAppMimeType(String s) {
        boolean flag = false;
        if (StringUtil.isNotEmpty(s)) {
            String id = s.toLowerCase();
            String mimetypes[] = {"text/vnd.sun.j2me.app-descriptor",
                    "application/java-archive"};
            for (int i = 0; i < mimetypes.length; i++) {
                if (id.equals(mimetypes[i])) {
                    flag = true;
                    break;
                }
            }

        }
        return flag;
    }


    /**
     * Every dot is replaced, not just the extension's: "my.game.jar" becomes "my_game_jar". Names
     * change only on devices that need it and only for .jar/.jad names.
     */
    public static String fixJarName(String name) {
        if (!Platform.needsJarRename()) {
            return name;
        }
        String newName = name;
        if (isJavaAppFile(name)) {
            try {
                newName = name.replace('.', '_');
            } catch (Exception exception) {
            }
        }
        return newName;
    }


    public final void chooseFile() {
        showFileBrowser(2, 0);
    }


    /**
     * The field names "dwfn" and "dwurl" are what saveFiles later looks up. Renaming them here
     * breaks that lookup.
     */
    private void sendDownloadRequest(byte[] formAction, byte[] pageId, String fileUrl,
                                     String fileName, Command2 menuA, Command2 menuB, boolean escapeOnly, Object listener) {
        Board p;
        byte[] data;
        p = Board.newBlankPage();
        p.setKind(1);
        p.local = true;
        p.setMode(7);
        try {
            PageStack tab = currentTab();
            PageStack f = createFormWithListener(p, menuA, menuB, defaultForm, listener);
            f.parent = tab;
        } catch (Exception exception) {
        }
        Board p1 = p;
        try {
            short l = pageWidth;
            p1.url = fileName;
            p1.beginBody();
            p1.beginBlock();
            p1.setAction(formAction);
            p1.addText(Resources.getString(598));
            data = StringUtil.toBytes("dwfn");
            // Inputs are four pixels taller than the font and accept up to 1024 characters.
            int lineHeight = StringUtil.fontHeight(uiFont) + 4;
            p1.addInput(0, data, null,
                    pageId, l, lineHeight, 1024, 1, 0, false, false, false, false);
            p1.addText(Resources.getString(600));
            int id = p1.addField(StringUtil.toBytes(fileName), 1, 0, null, null);
            data = StringUtil.toBytes("dwurl");
            String url = "/".equals(fileUrl) ? Resources.getString(601) : fileUrl;
            byte[] bytes2 = StringUtil.toBytes(url);
            p1.addInputAt(id, data, data, bytes2, bytes2, null, -1, l,
                    lineHeight, 2, 0);
            CssStyle style = new CssStyle();
            style.set(4, 0xff0000, (byte) 17);
            p1.applyStyle(style);
            p1.newLine();
            p1.newLine();
            p1.addText(StringUtil.join("  ", Resources.getString(621)));
            p1.newLine();
            if (escapeOnly) {
                p1.applyStyle(style);
                p1.addText(StringUtil.join(Resources.getString(608), Resources.getString(609)));
                p1.newLine();
            }
            p1.applyStyle(style);
            p1.addText(Resources.getString(625));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(Resources.getString(622));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(Resources.getString(623));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(Resources.getString(624));
            p1.newLine();
            p1.closeForm();
            p1.finish();
        } catch (Exception exception) {
        }
    }


    public final void chooseFolder(Board page) {
        String pageName = "ext:pagesave";
        if (page.url.equals(pageName)) {
            showFileBrowser(1, 1);
        } else {
            showFileBrowser(1, 0);
        }
    }


    private final void saveDownloadForm() {
        Board p = currentTab().getCurrentPage();
        try {
            Object data = this.currentTab().payload;
            boolean saved = saveFiles(data, p);
            if (saved) {
                closeCurrentPage();
                showDownloadPage(2);
                DownloadManager.instance.refresh();
            }
        } catch (Exception exception) {
            // An exception whose message is exactly "exist" gets its own message. Any other
            // failure shows the generic error through showSaveError().
            if (exception.toString().trim()
                    .equals("java.lang.Exception: exist")) {
                showMessage(Resources.getString(605), null);
            } else {
                showSaveError();
            }
        }
    }


    public final void showSaveError() {
        String lines[] = {Resources.getString(603),
                Resources.getString(604)};
        String title = Resources.getString(606);
        showMessage(lines, 1, title);
        invalidate(2359418);
    }


    /**
     * showDownloadPage(1) runs before the check, even when the method then returns false.
     */
    private boolean saveFiles(Object data, Board page) {
        boolean saved = false;
        showDownloadPage(1);
        if (DownloadManager.instance == null) {
            return false;
        }
        String fields[][] = null;
        // A String[] is a single download whose name comes from the "dwfn" field built by
        // sendDownloadRequest. A String[][] is a batch where row i is saved only if field "file"+i
        // is non-empty. A batch with a null page saves nothing.
        if (data instanceof String[]) {
            if (page != null) {
                fields = page.content.formFields();
                String url = PageFactory.lookup(fields[0], fields[1], "dwfn");
                data = setFileName(url, data);
            }
            try {
                DownloadManager.add((String[]) data, StorageManager.recentPath, (byte) 0);
                saved = true;
            } catch (Exception e1) {
                // As for a batch row: "exist" has its own message, any other failure the error page.
                if (!e1.toString().trim().equals("java.lang.Exception: exist")) {
                    showSaveError();
                } else {
                    showMessage(Resources.getString(383), null);
                }
            }
        } else if (data instanceof String[][] && page != null) {
            Exception e = null;
            fields = page.content.formFields();
            // One failing row does not stop the rest. Only the first exception is kept for the
            // message, and "exist" failures get their own message.
            for (int i = 0; i < ((String[][]) data).length; i++) {
                try {
                    String url = PageFactory.lookup(fields[0], fields[1],
                            StringUtil.join("file", ("")
                                    + (i)));
                    if (!url.equals("")) {
                        DownloadManager.add(((String[][]) data)[i],
                                StorageManager.recentPath, (byte) 0);
                        saved = true;
                    }
                } catch (Exception e1) {
                    if (e == null) {
                        e = e1;
                    }
                }
            }
            if (e != null) {
                if (!e.toString().trim().equals("java.lang.Exception: exist")) {
                    showSaveError();
                } else {
                    String s = Resources.getString(383);
                    showMessage(s, null);
                }
            } else {
                // Shown when the batch had no error but no row was picked.
                if (!saved) {
                    String s1 = Resources.getString(384);
                    showMessage(s1, null);
                }
            }
        }
        return saved;
    }


    /**
     * Changes the passed array in place, putting the name at index 3, and returns the same object.
     * A null or empty name leaves it unchanged.
     */
    private static Object setFileName(String fileName, Object result) {
        Object newData = result;
        if (!(fileName == null || fileName.length() == 0)) {
            String arrayData[] = (String[]) newData;
            if (arrayData.length < 3)
                return newData;
            try {
                if (arrayData[3] != fileName) {
                    arrayData[3] = fileName;
                }
            } catch (Exception exception) {
            }
            return newData;
        }

        return newData;
    }


    /**
     * The pending download and form are cleared on whichever tab is current after the close.
     */
    public final void closeCurrentPage() {
        closeCurrentTab();
        invalidate(2359418);
        PageStack tab = currentTab();
        if (tab != null) {
            tab.payload = null;
            tab.blob = null;
        }
        Platform.freeMemory();
    }


    public final void buildHandlerMenu() {
        Board form;
        (form = Board.create()).setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(Resources.getString(217));
        CssStyle style1;
        (style1 = new CssStyle()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        CssStyle style3;
        (style3 = new CssStyle()).set(22, 5000, (byte) 9)
                .set(24, 5000, (byte) 9);
        Image image = Resources.getImage(36);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(285), image, (byte) 116, (byte) 0);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(286), image, (byte) 117, (byte) 0);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(287), image, (byte) 118, (byte) 0);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(288), image, (byte) 119, (byte) 0);
        form.applyStyle(style3);
        // Each link is preceded by its own applyStyle(style3). The last byte argument is 0 for the
        // first five links and 1 for the last three.
        PageStack.addImageRow(form, Resources.getString(2), image, (byte) 18, (byte) 0);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(322), image, (byte) 95, (byte) 1);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(564), image, (byte) 54, (byte) 1);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(283), image, (byte) 46, (byte) 1);
        form.setAddress("ext:handler_menu", null);
        form.closeBlock();
        form.finish();
        // Only a single item (command 24) is passed here, whereas the settings pages pass command
        // 100 first and command 24 second.
        createFormWithListener(form, null, new Command2(Resources.getString(436), (short) 24), null, null);
    }


    private void buildHelpForm() {
        Board form;
        (form = Board.create()).setPageType(25);
        buildHelpPage(form);
        createFormWithListener(form, null, new Command2(Resources.getString(436), (short) 24), null, null);
    }


    /**
     * Builds the main settings page.
     */
    private void buildMainSettingsPage() {
        Board form;
        (form = Board.create()).setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(Resources.getString(285));

        CssStyle style1;
        (style1 = new CssStyle()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight;
        // The row height is the font line height plus 4, e.g. 16 gives 20. Selects are 6 narrower
        // than the form, e.g. 240 gives 234.
        rowHeight = StringUtil.fontHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        form.addCheckbox(Resources.getString(216), "6", AppConfig.cookiesEnabled);
        form.addCheckbox(Resources.getString(313), "33", AppConfig.toolbarFlag == 1);
        form.addCheckbox(Resources.getString(227), "7", AppConfig.scrollFlag == 1);
        form.addText(Resources.getString(198));
        form.newLine();
        byte[] bytes1 = StringUtil.toBytes("1");
        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        String[] options = {
                Resources.getString(199), Resources.getString(200), Resources.getString(
                201)};
        // The loop bound must match the length of options. A larger bound throws
        // ArrayIndexOutOfBoundsException, and a smaller one silently hides options. The same rule
        // applies to the bounds 9, 8 and 5 below. Each option's value is its index as a decimal
        // string, and the option whose index equals the Config field is preselected.
        for (int i = 0; i < 3; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.pageMode == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(Resources.getString(395));
        form.newLine();
        byte[] bytes2 = StringUtil.toBytes("36");
        form.addSelect(0, bytes2, bytes2, width, rowHeight, false, false, false);
        options = new String[]{
                Resources.getString(396), Resources.getString(397), Resources.getString(
                398), Resources.getString(399), Resources.getString(400)};
        for (int i = 0; i < options.length; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.charsetIndex == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(Resources.getString(546));
        form.newLine();
        form.addSelect(0, StringUtil.toBytes("11"), null, width, rowHeight, false, false, false);
        options = new String[]{
                Resources.getString(547), Resources.getString(548), Resources.getString(
                549),
                Resources.getString(550), Resources.getString(551), Resources.getString(
                552),
                Resources.getString(553), Resources.getString(554), Resources.getString(
                555)};
        for (int i = 0; i < 9; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.skinIndex == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(Resources.getString(211));
        form.newLine();
        byte[] bytes3 = StringUtil.toBytes("2");
        form.addSelect(0, bytes3, bytes3, width, rowHeight, false, false, false);
        options = new String[]{
                Resources.getString(220), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
        for (int i = 0; i < 8; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.pageSizeLimit == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(Resources.getString(202));
        form.newLine();
        byte[] bytes4 = StringUtil.toBytes("3");
        form.addSelect(0, bytes4, bytes4, width, rowHeight, false, false, false);
        options = new String[]{
                Resources.getString(203), Resources.getString(204), Resources.getString(
                205),
                Resources.getString(206), Resources.getString(207)};
        for (int i = 0; i < 5; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.textSize == i);
        }
        form.endSelect(0);
        form.newLine();
        if (NavigationBar.getInstance().isLargeLayout()) {
            form.addText(Resources.getString(243));
            form.newLine();
            byte[] bytes5 = StringUtil.toBytes("10");
            form.addSelect(0, bytes5, bytes5, width, rowHeight, false, false, false);
            options = new String[]{Resources.getString(244), Resources.getString(245)};
            // Option values are i + 1, so the two entries carry "1" and "2" and are compared with
            // layoutMode 1 and 2. This select only appears on large layouts.
            for (int i = 0; i <= 1; i++) {
                form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i + 1)
                        .getBytes(), null, AppConfig.layoutMode == i + 1);
            }
            form.endSelect(0);
            form.newLine();
        }
        form.closeBlock();
        form.finish();

        createFormWithListener(form, new Command2(Resources.getString(325),
                (short) 100), new Command2(Resources.getString(324),
                (short) 24), null, null);
    }



    /**
     * Constructs a settings page with blocked content and image settings
     */
    private void buildBlockSettingsPage() {
        Board form = Board.create();

        form.setMode(1);
        form.setType(2);
        form.begin();

        form.setTitle(Resources.getString(286));

        CssStyle style1;
        (style1 = new CssStyle()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);

        CssStyle style3 = new CssStyle().set(41, 10000, (byte) 9).set(39, 1000, (byte) 9).set(
                40, 1000, (byte) 9).set(38, 1000, (byte) 9);

        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight = StringUtil.fontHeight(form.font);
        rowHeight += 4;
        int width = form.width - 3 - 3;
        final int W = form.width - 3 - 3;

        // Checkboxes
        form.addCheckbox(Resources.getString(497), "25", !AppConfig.statusBarHidden);
        form.addCheckbox(Resources.getString(221), "20", AppConfig.preloadFlag == 1);

        // The memory limit select appears only on full-canvas devices.
        if (Platform.isFullScreen()) {
            form.addText(Resources.getString(212));
            form.newLine();
            byte[] bytes = StringUtil.toBytes("18");
            form.addSelect(0, bytes, bytes, width, rowHeight, false, false, false);

            final String[] opts1 = {
                    "10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};

            // Falls back to the second option when the stored value is out of range
            final byte def = AppConfig.memoryLimit % opts1.length == AppConfig.memoryLimit ? AppConfig.memoryLimit : 1;

            for (int i = 0; i < opts1.length; i++) {
                form.addOption(0, StringUtil.toBytes(opts1[i]), String.valueOf(i).getBytes(), null,
                        def == i);
            }

            form.endSelect(0);
            form.newLine();
        }

        form.addText(Resources.getString(219));
        form.newLine();
        byte[] bytes = StringUtil.toBytes("14");
        form.addSelect(0, bytes, bytes, width, rowHeight, false, false, false);

        String[] opts2 = {"", Resources.getString(477), Resources.getString(478), "Handler UA"};
        // Index 0 only pads the array and is never added. Starting at 1 makes the option values
        // "1" to "3" match userAgentType, so a userAgentType of 0 preselects no option.
        for (int i = 1; i < opts2.length; i++) {
            form.addOption(0, StringUtil.toBytes(opts2[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.userAgentType == i);
        }
        form.endSelect(0);
        form.newLine();

        form.addCheckbox(Resources.getString(222), "15", AppConfig.underlineLinks != 0);

        form.applyStyle(style3);
        form.openBlock();

        final boolean notSet = StringUtil.isEmpty(AppConfig.slowImageRules);
        String labelField = notSet ? Resources.getString(248) : AppConfig.slowImageRules;
        byte[] label = StringUtil.toBytes("16");

        form.applyStyle(style3);
        form.addInput(0, label, label, StringUtil.toBytes(
                labelField), null, W, rowHeight, 64, 1, 1, 0);

        form.addText(Resources.getString(249));
        form.newLine();

        CssStyle style4;
        (style4 = new CssStyle()).set(4, 16711680, (byte) 17);
        form.applyStyle(style4);
        form.addText(Resources.getString(250));
        form.newLine();
        form.addText(Resources.getString(251));
        form.newLine();

        labelField = StringUtil.isEmpty(AppConfig.proxyAddress) ? Resources.getString(252) : AppConfig.proxyAddress;
        label = StringUtil.toBytes("17");

        form.addInput(0, label, label, StringUtil.toBytes(
                labelField), null, W, rowHeight * 3, 1024, 2, 1, 0);

        form.addText(Resources.getString(253));
        form.newLine();
        form.applyStyle(style4);
        form.addText(Resources.getString(254));
        form.newLine();

        form.closeBlock();
        form.closeBlock();
        form.finish();

        createFormWithListener(form, new Command2(Resources.getString(325),
                (short) 100), new Command2(Resources.getString(324),
                (short) 24), null, null);
    }


    /**
     * Builds the general settings page.
     */
    private void buildGeneralSettingsPage() {
        Board form = Board.create();

        form.setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(Resources.getString(287));


        CssStyle style1;
        (style1 = new CssStyle()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();
        int rowHeight = StringUtil.fontHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        form.addText(Resources.getString(234));
        form.newLine();
        CssStyle style3;
        (style3 = new CssStyle()).set(4, 16711680, (byte) 17);
        form.applyStyle(style3);
        form.addText(Resources.getString(235));
        form.newLine();
        byte[] bytes1 = StringUtil.toBytes("35");
        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        // A null list gives a single preselected English option with no value. Otherwise the
        // integer division drops an incomplete trailing group, e.g. 7 entries give 2 options.
        String[] langList = Resources.loadLangList();
        if (langList != null) {
            // Entries come in groups of three: key, display name, and one more field
            for (int i = 0; i < (langList.length) / 3; i++) {
                String key = langList[i * 3];
                form.addOption(0, StringUtil.toBytes(langList[i * 3 + 1]), key.getBytes(),
                        null, StringUtil.sameText(key, AppConfig.language));
            }
        } else {
            form.addOption(0, StringUtil.toBytes("English"), null, null, true);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(Resources.getString(440));
        form.newLine();
        byte[] bytes2 = StringUtil.toBytes("34");
        form.addSelect(0, bytes2, bytes2, width, rowHeight, false, false, false);
        String[] options = {Resources.getString(442), Resources.getString(441)};
        for (int i = 0; i < 2; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, KeyState.getLockKeySetting() == i);
        }
        form.endSelect(0);
        form.newLine();
        if (Platform.isTouchScreen()) {
            form.addText(Resources.getString(482));
            form.newLine();
            byte[] bytes3 = StringUtil
                    .toBytes("37");
            form.addSelect(0, bytes3, bytes3, width, rowHeight, false, false, false);
            options = new String[]{
                    Resources.getString(483), Resources.getString(484), Resources.getString(
                    485)};
            for (int i = 0; i < options.length; i++) {
                form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i)
                        .getBytes(), null, KeyState.delay == i);
            }
            form.endSelect(0);
            form.newLine();
        }
        form.addCheckbox(Resources.getString(214), "22",
                AppConfig.isStatusBarShown());

        form.newLine();
        form.addCheckbox(Resources.getString(215), "24", AppConfig.cacheEnabled);
        // Vertical navigation can be set only on non-touch devices that support it.
        if (!Platform.isTouchScreen() && Platform.supportsVerticalNav()) {
            form.addCheckbox(Resources.getString(226), "26", AppConfig.vibrateEnabled);
        }
        form.addCheckbox(Resources.getString(223), "23", AppConfig.fullScreenFlag == 1);
        if (Platform.isTouchScreen()) {
            form.addCheckbox(Resources.getString(540), "39", AppConfig.soundFlag % 2 == 1);
        }
        if (!Platform.isTouchScreen()) {
            CssStyle style5;
            (style5 = new CssStyle()).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
            form.applyStyle(style5);
            PageStack.addImageRow(form, Resources.getString(455), Resources.getImage(36),
                    (byte) -103, (byte) 0);
        }
        form.closeBlock();
        form.finish();
        createFormWithListener(form, new Command2(Resources.getString(325),
                (short) 100), new Command2(Resources.getString(324), (short) 24), null, null);
    }


    /**
     * Display settings page
     */
    private void buildDisplaySettingsPage() {
        Board form = Board.create();

        form.setMode(1);
        form.setType(2);
        form.begin();
        form.setPageType(25);
        form.setTitle(Resources.getString(288));


        CssStyle style1;
        (style1 = new CssStyle()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);

        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight = StringUtil.fontHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        form.addCheckbox(Resources.getString(537), "38", AppConfig.rotationMode == 1);
        form.addCheckbox(Resources.getString(242), "31", AppConfig.showClock);

        form.newLine();
        form.addText(Resources.getString(230));
        form.newLine();
        byte[] bytes1 = StringUtil.toBytes("28");

        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        String[] options = {
                Resources.getString(231), Resources.getString(232), Resources.getString(
                233)};
        for (int i = 0; i < 3; i++) {
            form.addOption(0, StringUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, AppConfig.pageCacheSize == i);
        }
        form.endSelect(0);
        form.newLine();
        // Screen dimming (select 40 -> setDimLevel): a level of alphaLevels, where paintBackground can dim.
        if (Platform.supportsAlpha() && Platform.alphaEnabled()) {
            form.addText(Resources.getString(655));
            form.newLine();
            form.addSelect(0, StringUtil.toBytes("40"), null, width, rowHeight, false, false, false);
            for (int i = 0; i < alphaLevels.length; i++) {
                form.addOption(0, StringUtil.toBytes(alphaLevels[i] * 100 / 255 + "%"), String.valueOf(i).getBytes(),
                        null, AppConfig.dimLevel == i);
            }
            form.endSelect(0);
            form.newLine();
        }
        CssStyle style3;
        (style3 = new CssStyle()).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);

        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(532), Resources.getImage(36),
                (byte) 17, (byte) 1);
        form.applyStyle(style3);
        PageStack.addImageRow(form, Resources.getString(284), Resources.getImage(36),
                (byte) 34, (byte) 0);
        form.closeBlock();
        form.closeBlock();
        form.finish();
        createFormWithListener(form, new Command2(Resources.getString(325),
                (short) 100), new Command2(Resources.getString(324), (short) 24), null, null);
    }


    /**
     * Moves the URL to the front of the list, keeping at most ten entries.
     */
    public static void addToHistoryList(String url, Vector list) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        int size = list.size();
        // An existing copy at index 0 means nothing changes. A copy anywhere else is removed so
        // the URL appears only once.
        for (int i = 0; i < size; i++) {
            if (url.equals(list.elementAt(i))) {
                if (i == 0) {
                    return;
                }
                list.removeElementAt(i);
                break;
            }
        }
        list.insertElementAt(url, 0);
        // Inserting into a full list of 10 briefly makes 11 entries, and the last entry (the
        // oldest) is removed. Unlike the visit list, the newest entry here is at index 0.
        if (list.size() > 10) {
            list.removeElementAt(list.size() - 1);
        }
    }


    /**
     * adds a new entry to the visit Vector
     *
     * @param page       the form that is being visited
     * @param defaultUrl the URL used when the form has none
     */
    public static void recordVisit(Board page, String defaultUrl) {
        Vector vec = AppConfig.historyList;

        // A null page or a page without a URL falls back to defaultUrl. Empty, "t:", internal and
        // command URLs are never recorded.
        String url = (page != null) && (page.url != null) ? page.url : defaultUrl;
        if (StringUtil.isEmpty(url) || url.startsWith("t:")
                || StringUtil.isInternalUrl(url) || url.startsWith("http://command/command=")) {
            return;
        }
        String str = null;
        try {
            // If getTitle throws, str stays null and the entry uses the URL as its title.
            str = page.getTitle();
        } catch (Exception e) {
        }
        BookmarkEntry entry;

        (entry = new BookmarkEntry()).name = StringUtil.isEmpty(str) ? url : str;
        entry.value = url;
        // The cast keeps only the low 8 bits of the first int in attributes[9], e.g. 300 becomes
        // 44.
        entry.type = (byte) ((int[]) page.attributes[9])[0];
        // The loop runs backwards so that removing index i does not shift entries that have not
        // been checked yet. Null entries and entries without a URL are skipped and kept.
        for (int i = vec.size() - 1; i >= 0; i--) {
            BookmarkEntry v = (BookmarkEntry) vec.elementAt(i);
            if ((v == null) || (v.value == null)) {
                continue;
            }
            if (v.value.equals(entry.value)) {
                vec.removeElementAt(i);
            }
        }
        // Duplicates are removed first, so revisiting a page never evicts another entry. With 20
        // entries, index 0 (the oldest) is dropped before appending, so the list never exceeds 20
        // and the newest entry is always last.
        if (vec.size() >= MAX_PAGES_LIMIT_VALUE) {
            vec.removeElementAt(0);
        }
        vec.addElement(entry);
    }


    /**
     * Hands the URL to the platform and quits afterwards when the device requires it.
     */
    public final void openExternalAndExit(String text) {
        int v = launchPlatformRequest(text);
        if (v == 1) {
            if (Platform.exitAfterRequest()) {
                quit();
            }
        }
    }


    /**
     * Hands the URL to the platform. A failure (2) shows a message. An accepted request (1) on a
     * device that needs it triggers the pending-operation handling. A refused request (0) does
     * nothing.
     */
    public final void openExternal(String url) {
        int result = launchPlatformRequest(url);
        if (result == 2) {
            showMessage(Resources.getString(125), null);
            return;
        }
        if (result == 1 && Platform.retryAfterRequest()) {
            retryPendingOperation();
        }
    }


    private void retryPendingOperation() {
        // Only when triggerAction reports it did not handle the action are the browsed entries
        // refreshed and the application quit, in that order.
        if (!triggerAction((byte) -77, (byte) -1, null)) {
            checkClearBrowsed();
            quit();
        }
    }


    public static void clearSavedState() {
        // Releases the pending key and value before clearing them, because clearing first would
        // pass nulls to releasePending.
        StringUtil.releasePending(StringUtil.pendingKey, StringUtil.pendingValue);
        StringUtil.pendingKey = null;
        StringUtil.pendingValue = null;
    }


    /**
     * @return 1 if the platform accepted the request, 0 if not, 2 if it failed
     */
    private final int launchPlatformRequest(String url) {
        // Any Throwable, including one from URL processing before the request, gives 2.
        try {
            final String newUrl = HandlerCanvas.toPlatformUrl(url);
            if (webClient.platformRequest(newUrl)) {
                return 1;
            } else {
                return 0;
            }
        } catch (final Throwable throwable) {
        }
        return 2;
    }


    /**
     * With a null fallback, the alert returns to whatever is currently displayed.
     */
    public final void showMessage(String message, Displayable fallback) {
        StringUtil.showAlert(display, message, fallback != null ? fallback : display
                .getCurrent());
    }


    public final void showMessage(String message) {
        showMessage(message, null);
    }


    /**
     * The hint is shown only while tooltipState is 0.
     */
    public final void setHint(String hint) {
        if (tooltipState == 0) {
            showMessage(hint, null);
        }
    }


    /** Tells the user that the operation worked (string 76). */
    public final void showSuccess() {
        showMessage(Resources.getString(76), null);
    }


    /** Tells the user that the operation failed (string 78). */
    public final void showFailure() {
        showMessage(Resources.getString(78), null);
    }


    private void sendPageBySms() {
        // With an active range selection, the selected text is sent instead of the page address.
        // The return keeps the two from both being sent.
        if (TextSelection.getInstance().isActive()) {
            showSmsForm(null, TextSelection.getInstance()
                    .getSelectedText(), null);
            return;
        }
        final PageStack tab = currentTab();
        final Board page = tab.getCurrentItem();
        String url = page.url;
        final StringBuffer text = new StringBuffer();

        // An empty page URL is replaced by a fixed portal address. The sent text is the address, a
        // space, and the "(Mobile Navigator)" suffix.
        url = StringUtil.isEmpty(url) ? "http://wap.portal.example" : url;

        text.append(url).append(" ").append("(Mobile Navigator)");
        showSmsForm(null, text.toString(), null);
    }


    public final void returnToStartPage() {
        final PageStack tab = currentTab();
        // currentTab may be null here, so a missing tab counts as not modal. A modal tab is closed
        // before navigating so the start page is not opened beneath it.
        final boolean modal = tab != null ? tab.isModal() : false;
        if (modal) {
            tab.close();
        }
        // A flag of 1 has its pending task handled and is reset before the start page loads.
        if (this.relayoutFlag == 1) {
            reloadNavi();
            this.relayoutFlag = 0;
        }
        openUrl("ext:startpage", 0);
    }


    public final boolean checkMemory(int size) {
        // True when memory is not low, so no freeing is attempted. Otherwise the result of the
        // freeing run is returned.
        boolean enough = true;
        if (Platform.getInstance().isLowMemory(size)) {
            enough = freeMemoryFor(size);
        }
        return enough;
    }


    /**
     * Frees memory step by step until enough is available; after a failed run further attempts
     * are refused for eight seconds.
     */
    private boolean freeMemoryFor(int size) {
        int pass = 0;
        boolean handled = false;
        long now = System.currentTimeMillis();
        // A failed run at t=0 makes a call at t=5000 return false at once without freeing
        // anything. A call at t=8000 or later runs all the passes again.
        if (freeingBlocked) {
            long sinceFailure = now - lastFreeingFailure;
            if (sinceFailure < 8000L) {
                return false;
            }
        }
        freeingBlocked = false;

        do {
            switch (pass) {
                case 0:
                    Board form = null;
                    try {
                        form = currentTab().getCurrentItem();
                    } catch (Exception e) {
                    }
                    ImageCache.clearByMode(1, form);
                    ImageCache.clearByMode(2, null);
                    Resources.trimCache();
                    Platform.freeMemory();

                    break;
                case 1:
                    final int count = pageList.size();
                    // Row 0 holds each page's index in pageList and row 1 its page count. The
                    // pages are then tried in the order that sortByColumn gives for these rows.
                    final int[][] sizes = new int[2][count];
                    for (int i = 0; i < count; i++) {
                        PageStack page = (PageStack) pageList.elementAt(i);
                        sizes[0][i] = i;
                        sizes[1][i] = page.pages.size();
                    }
                    final int[][] data = StringUtil.sortByColumn(sizes);
                    int[] order = data[0];
                    final int orderCount = order.length;
                    for (int j = 0; j < orderCount; j++) {
                        final PageStack tab = (PageStack) pageList.elementAt(order[j]);
                        if (tab != null) {
                            // handleKey receives the pass number (always 1 here). The first page
                            // that reports success ends this pass.
                            handled = tab.handleKey(size, pass);
                            if (handled) {
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    clearImageCache();
                    Board.resourceCache.clear();
                    Platform.freeMemory();
                    break;
                default:
                    break;
            }
            if (!handled) {
                handled = !Platform.getInstance().isLowMemory(size);
            }

            // A successful run returns here, so freeingBlocked stays false and the next call is not
            // delayed.
            if (handled) {
                return handled;
            }
            if (pass == 0x03) {
                break;
            }
            pass++;
        } while (true);
        // This is reached only when all four passes leave memory low. That starts the eight-second
        // block checked above.
        freeingBlocked = true;
        lastFreeingFailure = System.currentTimeMillis();
        return handled;
    }


    /**
     * True when memory is not low at this request size, or when the freeing run succeeds.
     */
    public final boolean hasEnoughMemory() {
        return checkMemory(131072);
    }


    private int mapKeyCode(int keyCode) {
        // The key is translated unless a selection is active or the raw code is to be kept
        int result = keyCode;
        boolean translate;
        if (TextSelection.getInstance().isActive()) {
            translate = false;
        } else if (KeyState.usesNativeKeys()
                && (KeyState.translateKey(keyCode) == keyCode || isFullScreen() || menuGrid.state == 0)) {
            translate = false;
        } else {
            translate = true;
        }

        if (translate) {
            result = KeyState.translateKey(keyCode);
        }
        return result;
    }


    /**
     * LCDUI commands of the screens shown over the canvas. Command2 ids go to handleCommand. The
     * plain commands belong to the URL box (showUrlBox), the URL edit form (showUrlEditForm), the
     * dialer and the lists (backToListCommand), the text dialog (optionsKeyCommand) and the delete-all
     * confirmation of the phrase list (clearClipboardCommand).
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand && displayable == this.findBox) {
            // Find in page: the text is kept for find next/previous and searched from the focus.
            this.findText = this.findBox.getString();
            this.findBox = null;
            goBack();
            if (StringUtil.isNotEmpty(this.findText)) {
                findInPage(true);
            }
        } else if (command == this.okCommand || command == this.formGoCommand) {
            // Go: the text of the box, or the first field of the form, is opened as a URL.
            String url = displayable instanceof TextBox ? ((TextBox) displayable).getString()
                    : ((TextField) ((Form) displayable).get(0)).getString();
            goBack();
            if (StringUtil.isNotEmpty(url)) {
                // Kept for the History command of these screens (showHistoryList: the box's typed
                // addresses, the form's entries); the box's also complete in the address bar
                // (ItemList), which keeps them without the scheme as its own are.
                if (displayable instanceof TextBox) {
                    addToHistoryList(url.startsWith("http://") ? url.substring(7)
                            : url.startsWith("https://") ? url.substring(8) : url, AppConfig.typedUrls);
                } else {
                    addToHistoryList(url, AppConfig.searchHistory);
                }
                navigateTo(url);
            }
        } else if (command == this.clearClipboardCommand) {
            // Confirmed "delete all" of the phrase list, which 602 pushed on navStack.
            AppConfig.clipboard.removeAllElements();
            List list = (List) this.navStack.pop();
            list.deleteAll();
            this.display.setCurrent(list);
        } else if (command == this.clipboardCommand) {
            // Phrase list; 600 inserts the chosen phrase into this screen.
            this.navStack.push(displayable);
            showClipboard();
        } else if (command == this.copyAddressCommand) {
            // "Copy" (296) of the address box and form: the focused link's or the page's address.
            handleAction(1);
        } else if (command == this.historyCommand) {
            showHistoryList(displayable);
        } else if (command == this.optionsKeyCommand || command == this.backToListCommand
                || command == this.formBackCommand) {
            if (displayable instanceof List && !this.navStack.isEmpty()) {
                this.display.setCurrent((Displayable) this.navStack.pop());
            } else {
                goBack();
            }
        } else if (command instanceof Command2) {
            handleCommand((Command2) command, displayable);
        }
    }


    /** Asks for the text to find in the page (63), filled with the last one. */
    private void showFindBox() {
        int len = Platform.getInstance().getLimit(512);
        this.findBox = new TextBox(Resources.getString(315), this.findText == null ? "" : this.findText, len, TextField.ANY);
        this.findBox.addCommand(okCommand);
        this.findBox.addCommand(backToListCommand);
        this.findBox.setCommandListener(this);
        display.setCurrent(this.findBox);
    }


    /**
     * Moves the page's focus and selection (Board.find) to the next match of findText, or with
     * forward false to the previous one: Board.find only searches forward and wraps, so the
     * matches are counted round to the current one and the search stops one short of it.
     */
    private void findInPage(boolean forward) {
        PageStack tab = currentTab();
        Board page;
        if (tab == null || (page = tab.getCurrentItem()) == null) {
            return;
        }
        int[] start = page.selection;
        if (tab.hasText(this.findText) && !forward) {
            int at = start != null ? start[0] : page.selection[0];
            int steps = start != null ? 1 : 0;
            while (steps < 500 && tab.hasText(this.findText) && page.selection[0] != at) {
                steps++;
            }
            // From the start, steps more matches end one short of it, on the previous match (with
            // no start, on the last match).
            for (int i = 0; i < steps; i++) {
                tab.hasText(this.findText);
            }
        }
        invalidate(2359418);
    }


    /**
     * Lists the typed-input history (for a text box, command 700) or the form history (for a form,
     * command 900); the screen goes on navStack so that the chosen entry is written into it.
     */
    private void showHistoryList(Displayable screen) {
        boolean isForm = screen instanceof Form;
        Vector history = isForm ? AppConfig.searchHistory : AppConfig.typedUrls;
        if (history.size() == 0) {
            showMessage(Resources.getString(68), null);
            return;
        }
        List list = new List(Resources.getString(340), List.IMPLICIT);
        for (int i = 0; i < history.size(); i++) {
            String entry = (String) history.elementAt(i);
            list.append(entry.length() > 100 ? entry.substring(0, 100) : entry, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Command2(Resources.getString(70), (short) (isForm ? 900 : 700), Command.OK, 1));
        list.addCommand(new Command2(Resources.getString(73), (short) 603, Command.CANCEL, 1));
        list.setCommandListener(this);
        this.navStack.push(screen);
        this.display.setCurrent(list);
    }


    /**
     * An OutOfMemoryError was caught by a loader, parser or worker: free memory the way a
     * low-memory check does.
     */
    public final void onOutOfMemory() {
        freeMemoryFor(131072);
    }


    /**
     * Second start-up step of the MIDlet, after the resources are loaded and before the desktop
     * opens: builds the commands, then the screen (full-screen mode, listener, bars and menus).
     */
    public final void initData() {
        initCommands();
        // The pages' default menu (Menu 0) of the left soft key "Options": PageStack.showMenu shows
        // the page's own menu (prepareMenu) for it.
        createDefaultMenu();
        initScreen();
    }


    /**
     * Leaves an LCDUI screen (text box, list, dialer, file dialog) and shows the canvas again.
     */
    public final void goBack() {
        this.navStack.removeAllElements();
        this.display.setCurrent(this);
        invalidate(0x24007A);
    }


    /**
     * Runs a browser action by its code: menu items (addMenuItems, the bar and main menus), the ids
     * of soft-key commands, shortcut keys (PageStack) and ext: links. Codes the canvas does not own
     * go to the screen of the current page.
     */
    public final void execute(byte code) {
        PageStack tab = currentTab();
        switch (code) {
            case 1:
                closeCurrentWindow();
                break;
            case 4:
                openFavorites();
                break;
            case 5:
                // Search (the title bar's search box and the page's, key -2013, the menus' 275 and the
                // selection menu's 276): the address form with its search engines (showUrlEditForm),
                // on the selected text when there is one.
                showUrlEditForm();
                break;
            case 89:
                // Select text (View, key -2015; enabled while the page has text to select): the
                // selection starts on the current page.
                if (TextSelection.getInstance() != null) {
                    TextSelection.getInstance().init();
                    invalidate(0x24007A);
                }
                break;
            case 6:
                switchTheme();
                break;
            case 7:
                openHelp();
                break;
            case 88:
                // "History" (438) of the keypad's menu grid: the history page.
                openHistory();
                break;
            case 14:
                // "Full screen" of the options grid: the General settings' full screen turned over,
                // saved and applied as applySettings does.
                AppConfig.fullScreenFlag = AppConfig.fullScreenFlag == 1 ? (byte) 0 : (byte) 1;
                AppConfig.save();
                initApp();
                refreshLayout();
                invalidate(0x24007A);
                break;
            case 11:
                tab.focusNext();
                invalidate(0x24007A);
                break;
            case 12:
                tab.focusPrevious();
                invalidate(0x24007A);
                break;
            case 21:
                showNextTab();
                break;
            case 22:
                showPreviousTab();
                break;
            case 13:
                reloadCurrentPage();
                break;
            case 28:
                // Open: what the select key does on the focused link.
                invalidate(tab.getCurrentItem().activate());
                break;
            case 23:
                openNewWindow();
                break;
            case 24:
                // On a pushed form (settings, save, download forms) 24 is its "Back" key.
                if (hasPages()) {
                    closeCurrentPage();
                    break;
                }
                // "Windows" of the page menus and of the window list, keys -2011 and -8 (with two
                // windows or more): the window switcher, as the toolbar's window button (-86).
                KeyMapper.getInstance().show();
                break;
            case -104:
                // The main menu's "Windows" cell (273): the window list. As the tabs button: the
                // back button takes the tabs slot while the list is open.
                setLayout((byte) 1);
                buildTabListMenu();
                break;
            case 25:
                closeOtherTabs();
                break;
            case 33:
                showPageInfo();
                break;
            case 101:
                // "Traffic statistics" (57) of the context menu: the statistics page of that title.
                CacheManager.showFlowStats(true);
                break;
            case 34:
                showClearDataForm();
                break;
            case 102:
                // The menu key (-2003, as Bookmarks and the title bar take it) and the grid's first
                // cell: a screen runs it as its own command, a page opens its context menu.
                if (tab.isHandlerActive() || tab.screen != null || tab.getCurrentItem().hasScreen()) {
                    dispatchCommand(code, null);
                    break;
                }
                buildContextMenu();
                break;
            case 35:
                openLinkInNewTab();
                break;
            case 36:
                openLinkInBackgroundTab();
                break;
            case 38:
                // 600 pops the canvas again and inserts into the active input box.
                this.navStack.push(this);
                showClipboard();
                break;
            case 41:
                sendPageBySms();
                break;
            case 45:
                // The downloads pane of the start page; over a page restorePage opens it on top, as
                // the bookmarks open (openFavorites), so Back returns to the page.
                for (int i = 0; entries != null && i < entries.size(); i++) {
                    if ("ext:lp:lp_dw_manager".equals(((Object[]) entries.elementAt(i))[0])) {
                        restorePage(i);
                        break;
                    }
                }
                break;
            case 17:
                // "Reset all" row of the display settings (no arrow: an action, as the hub's 46).
            case 46:
                triggerAction((byte) 46, (byte) -1, null);
                break;
            case 18:
                // "Help" row of the settings hub: the help page as a form (buildHelpForm).
                buildHelpForm();
                break;
            case 95:
                // Feedback (hub row, ext:feed_back): the feedback page of the pack or the service.
                openUrl(CacheManager.feedbackUrl, 0);
                break;
            case 54:
                // "Check for update" of the settings hub: the update check at once (t:cp:).
                checkForUpdate(0);
                break;
            case 64:
                savePage();
                break;
            case 26:
                // "Add bookmark" of the quick menu: the add form, filled with the page's title and address.
                showAddBookmark();
                break;
            case 81:
                showDialBox();
                break;
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
                runSlotAction(code, tab.getCurrentItem());
                break;
            case 91:
                // Night/day mode of the quick menu (KeyState.fillMenu).
                toggleNightMode();
                break;
            case 103:
            case 105:
            case 108:
                // Soft keys of the save forms: run the save on the form being shown.
                executeAction(code, (byte) -1, tab.getCurrentItem());
                break;
            case -127:
                triggerAction((byte) -127, (byte) -1, null);
                break;
            case 63:
                showFindBox();
                break;
            case -12:
            case -13:
                // Find next/previous search the last text again; without one they ask for it.
                if (StringUtil.isEmpty(this.findText)) {
                    showFindBox();
                } else {
                    findInPage(code == -12);
                }
                break;
            case 2:
                // The title bar's address item (tag 2) and key -2006: the address bar.
                showAddressBar();
                break;
            case 48:
                // "View image" (304): the page's image in the zoom form.
                showZoomMenu();
                break;
            case 47:
            case 61:
                // "Save image" (303: the image menu's 47, the link menu's and zoom form's 61). On a
                // page (it has an address, the image view has none) the focused image is shown in
                // the image view first, so the image's own bytes and name are saved.
                if (tab.getCurrentItem().url != null && tab.getCurrentItem().getImageData() != null) {
                    showZoomMenu();
                }
                saveImageToFile();
                break;
            case 107:
                // "Cancel" (73) of the zoom form closes it.
                closeCurrentPage();
                break;
            case 115:
            case 111:
            case 112:
            case 113:
            case 114:
                // Zoom form menu: 100%, 300%, 500%, strings 103 and 102, as openFullImage labels them.
                openFullImage(code == 115 ? 0 : code - 110);
                break;
            case 44:
            case 94:
                // "Copy text" (640) copies the page text, the selection menu's "Copy" (296) the selection.
                handleAction(code == 44 ? 0 : 4);
                break;
            case -100:
                // First cell of the main menu grids (also key -2019): the file manager.
                openFileManager();
                break;
            case -103: {
                // "Language" row of the general settings (keypad devices): a menu of the pack's
                // languages (loadLangList); executeAction -103 loads the chosen one.
                String[] langs = Resources.loadLangList();
                Menu langMenu = new Menu(4);
                for (int i = 0; langs != null && i < langs.length / 3; i++) {
                    langMenu.addItem(langs[i * 3 + 1], -103);
                }
                tab.prepareMenu(langMenu, null, -1);
                break;
            }
            case 116:
                // Rows of the settings hub (buildHandlerMenu, strings 285-288).
                buildMainSettingsPage();
                break;
            case 117:
                buildBlockSettingsPage();
                break;
            case 118:
                buildGeneralSettingsPage();
                break;
            case 119:
                buildDisplaySettingsPage();
                break;
            case 100:
                // OK of a settings page: applies the form, saves and closes it.
                applySettings(null);
                break;
            case 106:
                // Accept of the terms-of-use page.
                getCacheManager().acceptLicense();
                break;
            default:
                dispatchCommand(code, null);
                break;
        }
    }


    /**
     * Runs an action with a sub-code and data: the confirmed action of a dialog (triggerAction,
     * showDialog, onCommand), the chosen item of a typed menu (PageStack) and the ext: form
     * actions. Menus and confirmations of the page screens (-120 bookmarks, -121 files, -122
     * downloads) go to that screen.
     */
    public final void executeAction(byte type, byte sub, Object data) {
        switch (type) {
            case -127:
                checkClearBrowsed();
                quit();
                break;
            case -126:
                // Menu of the text input box (PageStack.buildMainMenu, InputBox's middle key):
                // its items work only while the box is open.
                if (InputBox.getInstance().isEnabled(sub)) {
                    runInputCommand(sub);
                }
                break;
            case -124:
                // Start-page pane menu: sub is the index of the pane in entries.
                restorePage(sub);
                break;
            case -122:
            case -121:
            case -120:
            case 74:
                // Confirmed: the command goes back to the page's screen (74: the download list's
                // delete, data is the task), which now runs it as the dialog is still open.
                dispatchCommand(sub, data);
                break;
            case -98:
                openUrl(((String[]) data)[0], 0);
                break;
            case -96:
                // Yes of the tips confirmation (PageStack.onListSelect): the tips setting flips.
                Options.setSelected(1 - Options.getSelected());
                break;
            case -77:
                retryPendingOperation();
                break;
            case 15:
                useTheme(data);
                break;
            case -103:
                // Language menu of the general settings: sub is the language's position in the list.
                applyLanguage(String.valueOf(sub));
                break;
            case 23:
            case 24:
            case 25:
                execute(type);
                break;
            case 31:
                showSmsForm(null, (String) data, null);
                break;
            case 41:
                showSmsFormWith(data);
                break;
            case 43:
                submitSmsForm((Object[]) data);
                break;
            case 46:
                reloadAll(true);
                break;
            case 98:
                // Tab list menu: sub is the position of the chosen tab.
                selectTab(sub);
                invalidate(0x24007A);
                break;
            case 100:
                handleAction(0);
                break;
            case 103:
                saveDownloadForm();
                break;
            case 105:
                saveDownloadedFile();
                break;
            case 108:
                saveAsHtmlPage();
                break;
            case 121: {
                // One choice of the ext:cf: dialog: {request, target, extra}; a choice without a
                // URL only closes the dialog.
                Object[] choice = (Object[]) data;
                Object[] request = (Object[]) choice[0];
                if (request[0] != null) {
                    startRequest(request, (Object[]) choice[1]);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Leaves tab-switch mode on the tab chosen with the keys.
     */
    private void switchToSelectedTab() {
        this.tabSwitchMode = false;
        selectTab(this.currentTabIndex);
        this.addFlags(0x24007A);
    }


    /**
     * A modal layer owns the keys and soft keys: the in-canvas dialog or the window switcher.
     */
    private static boolean isModalShown() {
        return isDialogOpen() || isWindowListShown();
    }


    /**
     * The page of the current tab shows a pop-up (select list, menu of a form control).
     */
    public final boolean isPopupShown() {
        Board board = currentTab().getCurrentItem();
        return board != null && board.hasPopup();
    }


    // Empties the list of visited pages that recordVisit fills.
    private static void clearBrowsingHistory() {
        AppConfig.historyList.removeAllElements();
        AppConfig.historyList.trimToSize();
    }


    /**
     * Gives the page just shown over the canvas its soft keys and paints it.
     */
    private void activatePage() {
        this.downloadStack.setFocus(this.downloadStack.focusIndex);
        updateMenus();
        invalidate(0x24007A);
    }


    /**
     * Full-screen browsing (title and tool bars hidden), as chosen on the settings page.
     */
    public static boolean isFullScreen() {
        return AppConfig.fullScreenFlag == 1;
    }


    /**
     * Relayouts and repaints after the key view was resized.
     */
    private void updateView() {
        this.dirty = true;
        refreshLayout();
        invalidate(0x24007A);
    }


    // ----------------------------------------------------------------------------------------
    // State and calls the other classes reach the canvas through.

    /** Address to open at start in place of the start page; empty means the start page opens. */
    public static String startUrl = "";

    /** Source code sent with the service requests ("fr"). */
    public static String fromCode = "";

    /** Business id sent with the service requests ("bi"); CacheManager keeps it in the profile. */
    public static String businessId = "";

    /** Product id of the service records. */
    public static String productId = "";

    /** Device number sent with the service requests ("dn"). */
    public static String deviceNumber = "";

    /** Device tag mixed into the request hash. */
    public static String deviceTag = "";

    /** Page rectangles {x, y, w, h} to repaint in this frame: PageStack fills it, endPaint empties it. */
    public Vector dirtyRects = new Vector();

    /** Whether the page paint of this frame uses the buffered frame (PageStack sets it). */
    public static boolean bufferedMode = false;

    /** Screen rectangle of the floating button over the page, or null while there is none. */
    public static int[] overlayRect1 = null;

    /** Screen rectangle of the tooltip over the page, or null while none is shown. */
    public static int[] overlayRect2 = null;

    /** Set by PageStack when the current page needs a new layout; requestRepaint runs it. */
    public static boolean layoutPending = false;

    /** Set by PageStack when the whole screen must be drawn again; requestRepaint runs it. */
    public static boolean repaintPending = false;

    /** Drag state of the pointer (PointerController): 0 while no drag runs. */
    public static int dragState = 0;

    /** 1 makes PointerController skip the tracking of the next pointer event. */
    public static int pointerLock = 0;

    /** Whether the press under way became a long press. */
    public static boolean longPressed = false;

    /** Whether the press under way hit the title bar's address item. */
    public static boolean addressItemHit = false;

    /** The page paint of this frame is done: its dirty rectangles are used up. */
    public final void endPaint() {
        dirtyRects.removeAllElements();
    }

    /**
     * Runs what PageStack asked for: a pending layout of the bars and the page, then a full
     * repaint, or else a repaint of what is already pending.
     */
    public final void requestRepaint() {
        if (layoutPending) {
            layoutPending = false;
            relayout(true);
        }
        if (repaintPending) {
            repaintPending = false;
            invalidate(0x24007A);
        } else {
            refreshScreen();
        }
    }

    /** Whether a page load or other long job runs. */
    public static boolean isBusy() {
        return busy;
    }

    /** Whether the canvas is not on screen (not yet created, another screen shown, or paused). */
    public static boolean isPaused() {
        AppMidlet app = WebClient.mainCanvas;
        return app == null || !app.isShown();
    }

    /** Whether the current page is still moving towards its scroll target. */
    public final boolean isScrolling() {
        PageStack tab = currentTab();
        Board page = tab != null ? tab.getCurrentItem() : null;
        return page != null && (page.scrollY != page.targetY || page.scrollX != page.targetX);
    }

    /** Makes sure the record cache table exists, reading the stored records when it is first made. */
    public final void loadCache() {
        CacheManager cm = getCacheManager();
        if (cm.cacheTable == null) {
            cm.initCache(true);
        }
    }

    /** Frame of the strip images (spinners) to draw now: it steps every 150 ms. */
    public final int animFrame() {
        return (int) ((System.currentTimeMillis() / 150L) & 0x7fffffff);
    }

    /** Whether quit has begun: the settings are being saved and the MIDlet is about to end. */
    public static boolean isExiting() {
        AppMidlet app = WebClient.mainCanvas;
        return app != null && app.destroyed;
    }

    /** Drops the key that is waiting to be replayed by endFrame (see setPendingKey). */
    public final void cancelPending() {
        this.pendingKeyMode = 2;
    }

    /** Stops the fling and the smooth scroll of the current page where they are. */
    public final void cancelAnimation() {
        StringUtil.velocityX = 0;
        StringUtil.velocityY = 0;
        PageStack tab = currentTab();
        Board page = tab != null ? tab.getCurrentItem() : null;
        if (page != null) {
            page.targetX = (short) page.scrollX;
            page.targetY = page.scrollY;
        }
    }

    /** A soft key tapped on the screen (soft bar): handled as that key pressed and released. */
    public final void sendKey(int keyCode) {
        dispatchKey(keyCode, 0);
        // As from the keypad: the soft keys act on the press, only the select key (8) on its release.
        if (keyCode != 8) return;
        dispatchKey(keyCode, 2);
    }

    /** Action id of the soft key in slot n (1 left, 3 right), or -1 when the slot is empty. */
    public final byte softKeyAction(int n) {
        Command2 command = getMenuItem(n);
        return command != null ? (byte) command.id : (byte) -1;
    }

    /** Index in entries of the start-page pane last chosen from the pane menu; -1 none. */
    public int savedPage = -1;

    /** 1 while the navigation pane must be rebuilt from the update cache (see reloadNavi). */
    public byte naviState = 0;

    /** Soft keys of the terms-of-use page (CacheManager.showLicense): accept (106) and decline (exit). */
    public Command2 acceptCommand;
    public Command2 declineCommand;

    /** Whether the usage statistics (nemo data) go with the update requests. */
    public static boolean isNemoEnabled() {
        return AppConfig.uploadAllowed;
    }

    /**
     * Shows start-page pane index of entries in the current tab (the pane menu, and again after
     * the update cache was reloaded); the pane is rebuilt first when the navigation is stale. It
     * takes the place of a pane shown; over any other page it opens on top, so Back returns to the
     * page.
     */
    public final void restorePage(int index) {
        if (entries == null || index < 0 || index >= entries.size()) {
            return;
        }
        if (naviState == 1) {
            reloadNavi();
        }
        savedPage = index;
        Object[] entry = (Object[]) this.entries.elementAt(index);
        Board pane = findPage(((String) entry[0]).substring("ext:lp:".length()));
        if (pane != null) {
            if (currentTab().isHomeView()) currentTab().replacePage(pane);
            else currentTab().pushPage(pane);
            // The soft keys (or the toolbar) are those of the pane now shown.
            updateMenus();
            invalidate(0x24007A);
        }
    }

    /** After a new resource pack: fonts, bar heights and the layout of the bars again. */
    public final void resetLayout() {
        prepareRender();
        markDirty();
        relayout(true);
    }

    /** After a new resource pack: the skin images are dropped (loaded again) and the colours applied. */
    public final void reloadSkin() {
        applyColorTheme(AppConfig.theme, 2 | 4 | 16);
    }

    /** Focuses the index-th focusable item of the page shown (the open dialog, else the current tab). */
    public final void setFocus(int index) {
        PageStack stack = isDialogOpen() ? pendingPage : currentTab();
        Board page = stack == null ? null : stack.getCurrentItem();
        if (page != null) {
            page.setFocus(0, index);
            invalidate(2359418);
        }
    }

    /** The start page in the current tab goes back to its first pane (the navigation pane). */
    public final void resetHome() {
        PageStack tab = currentTab();
        Board page = tab == null ? null : tab.getCurrentItem();
        if (page != null && "ext:startpage".equals(page.url)) {
            tab.setTabIndex(page, 0);
        }
        savedPage = -1;
    }

    /** No message is waiting any more: the extra button shows its usual image again. */
    public final void clearPendingIcon() {
        if (buttonMore != null) {
            buttonMore.image = Resources.getImage(54);
        }
        invalidate(64);
    }

    /** A message arrived: the backlight is turned on for a moment. */
    public final void wakeUp() {
        if (display != null) {
            display.flashBacklight(2000);
        }
    }

    /** The title of the page shown changed: the bars are brought up to date and redrawn. */
    public final void updateTitle() {
        refreshLayout();
        invalidate(2359418);
    }

    /** Key code that activates the focused item on release (the fire game action). */
    public static final int fireKey = FIRE;

    /**
     * Read by PageStack.openMenuAt (a menu of the input box alone, the box opened without keys);
     * nothing in the program sets it, so long presses always open the page's own menus.
     */
    public static boolean startupMenuPending = false;

    /** The floating button the pointer is over (PointerController), or null. */
    public LayoutElement hoveredElement;

    /**
     * True while the soft keys belong to something over the page (an open menu or dialog) or the
     * canvas is not shown: a stack then leaves the soft keys alone.
     */
    public static boolean isQuietMode() {
        return popupState != 0 || isPaused();
    }

    /**
     * Whether a page action may run while a download connection is open: on a low-memory device
     * the open connection makes it unavailable.
     */
    public static boolean isAvailable(boolean connected) {
        return !(connected && Platform.isLowMemory());
    }

    /**
     * The buffered image of the page view (icons[16], made by PageStack when painting with a
     * double buffer) that transparent bars show through in full screen; null when not buffered.
     */
    public final Image getBackground() {
        return icons[16];
    }

    /** The page of the dialog shown (navigateTo); it takes the pointer while the dialog is up. */
    public Board touchBoard;

    /** While a dialog is up every pointer event goes to its page (touchBoard). */
    public static boolean isTouchBoardMode() {
        AppMidlet app = getInstance();
        return isDialogOpen() && app != null && app.touchBoard != null;
    }

    /**
     * Speed-dial slot actions on the focused slot (record 54; the slot is the page.data entry the
     * record points at): 82 open, 84 pin, 83 unpin, 85 add, 87 edit, 86 delete.
     */
    private void runSlotAction(byte code, Board page) {
        byte[] rec = page == null ? null : page.getFocusTag();
        if (rec == null || rec[0] != 54) {
            return;
        }
        int index = LayoutBox.readFieldInt(rec, PageStack.rowFields, 0);
        int slot = ((Integer) page.data.elementAt(index)).intValue();
        NavigationBar bar = NavigationBar.getInstance();
        switch (code) {
            case 82:
                bar.activateSlot(new Integer(slot));
                break;
            case 83:
                bar.demoteSlot(slot);
                break;
            case 84:
                bar.setPinned(slot);
                break;
            case 85:
                bar.writeNavPage(slot, 0);
                break;
            case 86:
                bar.removeSlot(slot);
                break;
            case 87:
                bar.writeNavPage(slot, 1);
                break;
            default:
                break;
        }
        invalidate(0x24007A);
    }

    /**
     * Items of the input box menu: 11 and the middle key (8) confirm, 10 cancels, 4 closes the
     * box, 9 copies its text to the clipboard, 2 opens the clipboard list to insert a phrase.
     */
    private void runInputCommand(int sub) {
        switch (sub) {
            case 8:
            case 11:
                onInputEvent(1, null);
                break;
            case 10:
                onInputEvent(2, null);
                break;
            case 4:
                InputBox.getInstance().close();
                // The menu closed (and set the soft keys) while the box was still open: the keys
                // of what is under the box come back.
                updateMenus();
                invalidate(0x24007A);
                break;
            case 9:
                copyToClipboard(InputBox.getInstance().getText(), this);
                break;
            case 2:
                execute((byte) 38);
                break;
            default:
                break;
        }
    }
}
