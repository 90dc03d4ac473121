package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {

    public static int TabManager = -1;
    public Vector viewList = new Vector<>(3);
    public byte mode = 0;
    private int internalState = 0;
    public WebClient client = null;
    public Display display = null;
    public PageStack activePage = null;
    private byte previousState = -1;
    public byte state = -1;
    public Vector pageList = new Vector<>(4);

    public static byte flags2 = -1;
    public byte viewType;
    public static byte layoutMode = 0;

    public static int[] colorTable = null;
    public static byte featureFlag = 0;
    public static byte progressState = 0;
    public static byte connectionState = 0;
    public Widget topWidget = null;
    public Widget bottomWidget = null;
    public static String statusText = "";
    public Stack historyStack = new Stack<>();
    public Image[] icons = new Image[25];
    public int frameIndex = 0;
    public short statusHeight = 0;
    public Command2 menuCommand = new Command2(Resources.getString(323), (short) -89);
    public Command2 altMenuCommand = new Command2(Resources.getString(323), (short) -89);
    public Command2 returnCommand = new Command2(Resources.getString(330), (short) -1);
    public Command2 leftCommand;
    public Command2 cancelCommand = new Command2(Resources.getString(324), (short) -88);
    public Command2 overviewCommand;
    public Command2 auxCommand;
    public Command2 backCommand;
    public Command2 closeTabCommand;
    public Command2 pendingCommand;
    public Command2 spareCommand;
    public Command2 reserveCommand;
    public Command confirmCommand;
    public Command dismissCommand;
    public Command acceptCommand;
    public Command declineCommand;
    public Command submitCommand;
    public Command abortCommand;
    private boolean dirty;
    public HomePage activeForm = null;
    public static byte inputMode = 0;
    public PageStack pendingPage;
    public static boolean enabled = true;
    public MenuList bottomLayout;
    private HtmlLinkBlock buttonBack;
    private HtmlLinkBlock buttonHome;
    private HtmlLinkBlock buttonTabs;
    private HtmlLinkBlock buttonMore;
    public LayoutElement contentView;
    public byte defaultMode = 2;
    private byte savedDefaultMode = 2;
    private boolean tabSwitchActive = false;
    private static short headerHeight;
    public short contentHeight;
    public MenuList backgroundRenderer;
    public static boolean busy3;
    private byte barState = 2;
    public short barOffset;
    public MenuList contextMenu;
    private short lastContextState;
    public KeyState canvasView = null;

    public static boolean isKeyHandled(final MenuList menuList, final int keyCode, final int keyType) {
        // A null menu never handles a key.
        if (menuList == null || !menuList.handlesKey(keyCode, keyType)) {
            return false;
        }
        return true;
    }

    public final boolean isSecondaryMode() {
        if (mode != 1) {
            return false;
        }
        return true;
    }

    public final boolean isDetailMode() {
        if (mode != 0) {
            return false;
        }
        return true;
    }

    public final void resetView2() {
        Platform.getInstance().sendEvent(18);
        this.clearState();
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
    private void saveCurrentPage() {
        final Board board;
        final String url;
        // A remote page goes to the download manager only if its address has at least 9
        // characters, it is not flagged 3, and it is not an https address. Anything else is saved
        // from bytes already in memory.
        if ((url = (board = WebClient.mainCanvas.currentTab().currentBoard()).getUrl()).length() >= 9 && !board.hasFlag(3)
                && (!StringUtil.isSecureUrl(url) || !StringUtil.startsWith(url, "https://"))) {
            final Board board2;
            final String url2;
            if (!StringUtil.isBlank(url2 = (board2 = WebClient.mainCanvas.currentTab().currentBoard()).getUrl())) {
                final String fileName = extractFileName(url2);
                WebClient.mainCanvas.openUrl(buildUrl("ext:add_dl/", new String[]{url2, board2.pageId, null, fileName, null, null}), 0);
            }
            return;
        }
        try {
            final Board source;
            byte[] data;
            String sourceUrl;
            if ((source = this.currentTab().currentBoard()).hasFlag(3)) {
                data = source.mediaInfo.getData(0);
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
                fileName = StringUtil.concat(fileName, extension);
            }
            final byte[] nameBytes = StringUtil.toBytes(fileName);
            // The bytes are kept on the current tab before the dialog opens.
            this.currentTab().pendingData = data;
            this.showSaveDialog(StringUtil.toBytes(Resources.getString(602)), nameBytes, FileStore.defaultPath, "ext:ds",
                    new Command2(Resources.getString(602), (short) 105), new Command2(Resources.getString(324), (short) 24),
                    false, null);
        }
        catch (final Exception e) {
            // the page is left unsaved
        }
    }

    private int getRowAt(final int n) {
        return StringUtil.findRow(this.pageList, this.state, n, true);
    }

    public final void updateMenus() {
        PageStack currentTab;
        // A pending page takes priority over the current tab.
        if (!hasPendingPage()) {
            currentTab = this.currentTab();
        }
        else {
            currentTab = this.pendingPage;
        }
        if (currentTab == null) {
            return;
        }
        final boolean d = currentTab.isBrowsing();
        if (d) {
            // The toolbar menu (kind 3) and the softkey menu (kind 0) are rebuilt on demand. The
            // visible state is read first and restored afterwards, so the rebuild does not change
            // what is shown.
            if (this.contextMenu.kind == 0) {
                final byte lastState = this.contextMenu.state;
                this.initMenu(true, 3);
                this.setBackground(lastState);
                this.dirty = true;
            }
            if ((currentTab = this.currentTab()) != null) {
                this.contextMenu.setEnabled(0, true);
                final Object[] array;
                final Object[] array2 = array = (Object[])this.contextMenu.getItemData(0);
                final Board m;
                // Slot 0 shows a loading-time entry while the board can be stopped. Otherwise it
                // is action 12, the action buttonBack dispatches, enabled only with history and
                // off the home view.
                if ((m = currentTab.currentBoard()) != null && m.isLoading() && m.canStop()) {
                    array[2] = new Integer(89);
                    array2[3] = new Byte((byte)(172));
                }
                else {
                    array2[2] = new Integer(78);
                    array[3] = new Byte((byte)(12));
                    final MenuList contextMenu = this.contextMenu;
                    boolean b;
                    if (currentTab.canGoBack() && !currentTab.isHomeView()) {
                        b = true;
                    }
                    else {
                        b = false;
                    }
                    contextMenu.setEnabled(0, b);
                }
                this.contextMenu.setEnabled(1, true);
                final Object[] array3;
                final Object[] array4 = array3 = (Object[])this.contextMenu.getItemData(1);
                // On the home view slot 1 is replaced and left in whatever enabled state it had.
                // Elsewhere it is the forward entry, enabled only when forward history exists.
                if (currentTab.isHomeView()) {
                    array3[2] = new Integer(82);
                    array4[3] = new Byte((byte)(-83));
                    array3[4] = new Boolean(true);
                }
                else {
                    array4[2] = new Integer(79);
                    array3[3] = new Byte((byte)(11));
                    final MenuList contextMenu2 = this.contextMenu;
                    boolean b2;
                    if (currentTab.canGoForward() && !currentTab.isHomeView()) {
                        b2 = true;
                    }
                    else {
                        b2 = false;
                    }
                    contextMenu2.setEnabled(1, b2);
                }
            }
        }
        else {
            if (this.contextMenu.kind == 3) {
                final byte lastState = this.contextMenu.state;
                this.initMenu(true, 0);
                this.setBackground(lastState);
                this.dirty = true;
            }
            // Each overlay below takes over the softkeys and returns, so a modal outranks the
            // input box, which outranks the download handler, which outranks text selection.
            if (isModalShown()) {
                return;
            }
            Command2 menuItem1;
            Command2 menuItem2;
            Command2 menuItem3;
            if (InputBox.isShown()) {
                menuItem1 = InputBox.getInstance().leftCommand;
                menuItem2 = InputBox.getInstance().rightCommand;
                this.setThreeMenuItems(menuItem1, InputBox.getInstance().middleCommand, menuItem2);
                return;
            }
            if (this.hasDownloadHandler()) {
                this.setThreeMenuItems(this.canvasView.leftCommand, null, this.canvasView.rightCommand);
                return;
            }
            if (TextSelection.getInstance().isActive()) {
                this.setMenuItems(TextSelection.getInstance().leftCommand, TextSelection.getInstance().rightCommand);
                return;
            }
            menuItem1 = currentTab.leftCommand;
            menuItem2 = currentTab.rightCommand;
            menuItem3 = currentTab.middleCommand;
            if (currentTab == WebClient.mainCanvas.activeForm.currentPage) {
                // On the active form's page, the left softkey is cleared and the right one becomes
                // back, except on the "lp_navi_useterms" page, which keeps its own commands.
                if (!"lp_navi_useterms".equals(currentTab.currentBoard().pageId)) {
                    menuItem1 = null;
                    menuItem2 = this.backCommand;
                }
            }
            else if (currentTab.isHomeView()) {
                menuItem1 = this.menuCommand;
                menuItem2 = this.overviewCommand;
            }
            else if (currentTab.customKeys == null) {
                final Board m2;
                if ((m2 = currentTab.currentBoard()) != null) {
                    if (m2.keyConfig != null) {
                        menuItem1 = m2.keyConfig.leftCommand;
                        menuItem2 = m2.keyConfig.rightCommand;
                    }
                    // Right-softkey precedence: key config, then the pending command while a
                    // stoppable load runs, then media commands. The media commands replace both
                    // softkeys whenever the media info has a right command.
                    if (m2.isLoading() && m2.canStop()) {
                        menuItem2 = this.pendingCommand;
                    }
                    if (m2.mediaInfo != null && m2.mediaInfo.rightCommand != null) {
                        menuItem1 = m2.mediaInfo.leftCommand;
                        menuItem2 = m2.mediaInfo.rightCommand;
                    }
                    // Fallbacks for an empty right softkey: return when the previous board is a
                    // popup, otherwise back if there is history. Close-tab is offered only when
                    // more than one tab is open, so a single tab with no history leaves the right
                    // softkey empty.
                    if (menuItem2 == null) {
                        final Board l2;
                        if ((l2 = currentTab.previousBoard()) != null && l2.isPopup()) {
                            menuItem2 = this.returnCommand;
                        }
                        else if (!hasPendingPage()) {
                            if (currentTab.canGoBack()) {
                                menuItem2 = this.backCommand;
                            }
                            else if (WebClient.mainCanvas.pageList.size() != 1) {
                                menuItem2 = this.closeTabCommand;
                            }
                        }
                    }
                }
            }
            else {
                menuItem1 = currentTab.customKeys.leftCommand;
                menuItem2 = currentTab.customKeys.rightCommand;
            }
            // Argument order is left, middle, right, so the middle command is passed second here.
            this.setThreeMenuItems(menuItem1, menuItem3, menuItem2);
        }
        this.addFlags(8);
    }

    public final void refreshLayout() {
        this.updateMenus();
        this.updateButtonStates();
        this.updateScroll2();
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
        final int n = WebClient.mainCanvas.getWidth() / 9;
        final int n2 = WebClient.mainCanvas.getWidth() / 9;
        final Image d = Resources.getImage(54);
        this.buttonMore.setMargins(0, 0, 0, 0);
        this.buttonMore.image = d;
        this.buttonMore.listener = this;
        if (Platform.isTouchDevice()) {
            final int color = StringUtil.addBits(AppConfig.colors[422], 671088640);
            this.buttonMore.color = color;
            this.buttonMore.pressedColor = StringUtil.addBits(color, 335544320);
            // On touch screens it sits 2 pixels from the right edge, above a bar one seventh of
            // the width high. At 240 x 320 that gives x = 212 and y = 320 - 1 - 34 - 26 - 1 = 258.
            this.buttonMore.setBounds(WebClient.mainCanvas.getWidth() - 2 - n, WebClient.mainCanvas.getHeight() - 1 - WebClient.mainCanvas.getWidth() / 7 - n2 - 1, n, n2);
        }
        else {
            this.buttonMore.color = 16777216;
            // Without touch it is centred using the image width, but its bounds still use the
            // width-based size.
            this.buttonMore.setBounds((WebClient.mainCanvas.getWidth() - d.getWidth()) / 2, WebClient.mainCanvas.getHeight() - d.getHeight() - 3, n, n2);
        }
        this.contentView.add(this.buttonMore);
    }

    public final void updateButtonStates() {
        final PageStack currentTab;
        if ((currentTab = this.currentTab()) == null) {
            return;
        }
        int n;
        if (AppMidlet.featureFlag == 0) {
            n = 1;
        }
        else {
            n = 0;
        }
        int n2 = 0;
        if (AppMidlet.layoutMode == 1) {
            final boolean b;
            // In layout 1 the toolbar buttons show only while the bars are shown (featureFlag 0),
            // the tab is browsing and no popup is open. Back also needs history.
            if ((b = (n != 0 && currentTab.isBrowsing() && !isPopupShown())) && !isInputActive()) {
                n2 = 2;
            }
            LayoutElement.setVisible(this.buttonTabs, b);
            LayoutElement.setVisible(this.buttonBack, b && currentTab.canGoBack());
            LayoutElement.setVisible(this.buttonHome, b);
            this.setBackground(n2);
        }
        else if (AppMidlet.layoutMode == 2) {
            if (n != 0 && !isInputActive()) {
                n2 = 2;
            }
            this.setBackground(n2);
        }
        if (this.activeForm.isEnabled()) {
            boolean c = false;
            if (!isPopupShown() && this.bottomLayout.state != 0 && AppMidlet.featureFlag == 0 && !currentTab.isLocked()) {
                c = true;
            }
            LayoutElement.setVisible(this.buttonMore, c);
        }
        byte n3;
        // The home view puts the tabs button in the back button's slot, and every other view puts
        // back in the tabs slot.
        if (currentTab.isHomeView()) {
            n3 = 0;
        }
        else {
            n3 = 1;
        }
        this.setLayout(n3);
    }

    public final void updateScroll2() {
        final PageStack currentTab;
        if ((currentTab = this.currentTab()) == null) {
            return;
        }
        final Board m;
        if ((m = currentTab.currentBoard()) == null) {
            return;
        }
        // Home-view boards are never shifted.
        if (!currentTab.isHomeView()) {
            if (AppMidlet.layoutMode == 1 && !m.hasFlag(23)) {
                final int n = this.getWidth() / 7 + 2;
                m.moveTo(0, m.offsetY + n);
                // Flag 23 records that the board was shifted down for the layout-1 toolbar, so the
                // shift is applied once and undone once. On a 240-pixel-wide screen the shift is
                // 240 / 7 + 2 = 36 pixels.
                m.setFlag(23);
            }
            else if (AppMidlet.layoutMode != 1 && m.hasFlag(23)) {
                final int n2 = this.getWidth() / 7 + 2;
                m.moveTo(0, m.offsetY - n2);
                m.clearFlag(23);
            }
        }
    }

    public final void removeOverlay() {
        this.contentView.remove(this.buttonMore);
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

    public final boolean onLayerPressed(final LayoutElement layoutElement, final int n) {
        // Only event 2 acts, but every event is reported as handled.
        switch (n) {
            case 2: {
                if (layoutElement == this.buttonBack) {
                    this.dispatchKey((byte)(12));
                    break;
                }
                if (layoutElement == this.buttonHome) {
                    // The pressed look is cleared before the menu opens.
                    this.buttonHome.pressed = false;
                    this.handleKey(0);
                    break;
                }
                if (layoutElement == this.buttonTabs) {
                    // The back button is put in the tabs slot before the tab list opens.
                    this.setLayout((byte)(1));
                    this.currentTab().showTabs();
                    break;
                }
                if (layoutElement == this.buttonMore) {
                    this.activeForm.onMorePressed();
                    break;
                }
                break;
            }
        }
        return true;
    }

    public final void handleKey(final int layout) {
        if (this.bottomLayout.kind == 4) {
            if (this.bottomLayout.setState(layout)) {
                if (layout != 0) {
                    this.addFlags(112);
                    this.bottomLayout.close();
                    this.currentTab().onMenuHidden();
                }
                else {
                    this.currentTab().onMenuShown();
                }
                this.dirty = true;
            }
            final int a;
            if ((a = this.bottomLayout.indexOfAction((byte)(14))) != -1) {
                this.bottomLayout.setEnabled(a, this.currentTab().isHomeView() ^ true);
            }
        }
        else if (this.bottomLayout.kind == 2) {
            if (this.bottomLayout.setState(layout)) {
                if (layout == 0) {
                    final PageStack currentTab = this.currentTab();
                    final int a2 = this.bottomLayout.indexOfAction((byte)(12));
                    final int a3 = this.bottomLayout.indexOfAction((byte)(11));
                    final int a4 = this.bottomLayout.indexOfAction((byte)(14));
                    if (a2 != -1) {
                        this.bottomLayout.setEnabled(a2, currentTab.canGoBack());
                    }
                    if (a3 != -1) {
                        this.bottomLayout.setEnabled(a3, currentTab.canGoForward());
                    }
                    if (a4 != -1) {
                        this.bottomLayout.setEnabled(a4, currentTab.isHomeView() ^ true);
                    }
                    // Opening a kind-2 menu turns it into kind 4, with the enabled states set
                    // beforehand from the tab's history.
                    this.bottomLayout.setKind(4);
                    this.setMenuItem(this.leftCommand, 1);
                    this.setMenuItem(this.cancelCommand, 3);
                    this.contextMenu.relayout();
                    this.addFlags(8);
                    this.currentTab().onMenuShown();
                }
                else {
                    this.currentTab().onMenuHidden();
                    this.bottomLayout.close();
                    this.addFlags(112);
                }
                this.dirty = true;
            }
        }
        byte layout2;
        if (layout == 0) {
            layout2 = 1;
        }
        else {
            layout2 = 0;
        }
        // featureFlag ends up 1 after state 0 is requested and 0 for any other state. It is set
        // even when the menu kind is neither 4 nor 2.
        AppMidlet.featureFlag = layout2;
    }

    public final void setHeaderMode(final int headerMode) {
        if (this.defaultMode != headerMode) {
            this.addFlags(114);
        }
        // Mode 3 restores the saved mode, and any other mode saves the current one first. Two
        // non-3 calls in a row therefore lose the older saved mode. The redraw flags are raised
        // before the mode changes, and only if it differs.
        if (headerMode == 3) {
            this.defaultMode = this.savedDefaultMode;
        }
        else {
            this.savedDefaultMode = this.defaultMode;
            this.defaultMode = (byte) headerMode;
        }
        // Modes other than 0 and 1 leave contentHeight unchanged.
        switch (this.defaultMode) {
            case 0:
                this.contentHeight = AppMidlet.headerHeight;
                break;
            case 1:
                this.contentHeight = 10;
                break;
            default:
                break;
        }
        this.dirty = true;
    }

    public final int scrollBack() {
        final PageStack currentTab = this.currentTab();
        int offset = 0;
        if (this.defaultMode == 0) {
            this.setHeaderMode(1);
            // The offset is negative. With headerHeight 40 and a side bar extent of 20 it is -(40
            // - 10) - 20 = -50, moving a top of 60 to 10 and adding 50 to the height.
            offset = 0 - (AppMidlet.headerHeight - 10);
        }
        if (this.backgroundRenderer.state == 0) {
            this.setSideMenuState(1);
            offset -= this.backgroundRenderer.getExtent();
        }
        int minTop = 10;
        if (AppMidlet.layoutMode == 4) {
            minTop = 0;
        }
        // The tab moves only if its top stays at or above the minimum. The header and side bar
        // still collapse and the offset is returned even when the tab does not move.
        if (currentTab.top + offset >= minTop) {
            currentTab.setTop(currentTab.top + offset);
            currentTab.setHeight(currentTab.height - offset);
        }
        this.dirty = true;
        return offset;
    }

    public final int scrollForward() {
        final PageStack currentTab;
        // The home view never expands and reports 0.
        if ((currentTab = this.currentTab()).isHomeView()) {
            return 0;
        }
        int offset = 0;
        if (this.defaultMode == 1) {
            this.setHeaderMode(0);
            offset = 0 + (AppMidlet.headerHeight - 10);
        }
        if (this.backgroundRenderer.state == 1) {
            this.setSideMenuState(0);
            offset += this.backgroundRenderer.getExtent();
        }
        int minTop = 10;
        if (AppMidlet.layoutMode == 4) {
            minTop = 0;
        }
        // The reverse move applies only when the tab sits exactly at the minimum top.
        if (currentTab.top == minTop) {
            currentTab.setTop(currentTab.top + offset);
            currentTab.setHeight(currentTab.height - offset);
        }
        this.dirty = true;
        return offset;
    }

    // Switching between open pages with the keypad while the tab bar is shown.
    private void handleTabKey(final int keyCode, final int keyType, final int[] keyState) {
        // Tab switching needs at least two pages, no modal, no input box, and a bottom bar whose
        // state is not 0.
        if (this.pageList.size() >= 2 && !isModalShown() && this.bottomLayout.state != 0 && !InputBox.isShown()) {
            if (this.tabSwitchActive) {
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
                        keyState[0] = StringUtil.addBits(keyState[0], 4);
                        this.addFlags(0x24007A);
                        break;
                    case -8:
                        break;
                    case 1:
                    case 50:
                        keyState[0] = StringUtil.addBits(keyState[0], 4);
                        if (this.flags != 0) {
                            this.addFlags(2);
                        }
                        break;
                    case 2:
                    case 52:
                        selectPreviousTab();
                        keyState[0] = StringUtil.addBits(keyState[0], 4);
                        this.addFlags(0x24007A);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        selectNextTab();
                        keyState[0] = StringUtil.addBits(keyState[0], 4);
                        this.flags |= 0x24007A;
                        break;
                    case 6:
                    case 56:
                        keyState[0] = StringUtil.addBits(keyState[0], 2);
                        this.tabSwitchActive = false;
                        this.addFlags(2);
                        break;
                    // Any unlisted key leaves tab-switch mode without marking the key.
                    default:
                        this.tabSwitchActive = false;
                        break;
                }
            }
            else if (keyCode == 1 || keyCode == 50) {
                // Tab-switch mode starts only when bit 2 is already set, and bit 2 is cleared as
                // it starts.
                if (StringUtil.hasBits(keyState[0], 2)) {
                    keyState[0] = StringUtil.addBits(keyState[0], 4);
                    keyState[0] = StringUtil.clearBits(keyState[0], 2);
                    this.tabSwitchActive = true;
                    this.addFlags(2);
                }
                else if (this.defaultMode != 2) {
                    keyState[0] = StringUtil.addBits(keyState[0], 1);
                }
            }
            // A repaint happens after every key that passes the entry check, even when the key
            // changed nothing.
            this.repaintNow();
        }
    }

    private static void drawButton(final Graphics2 graphics2, final int n, final String s, final int n2, final int n3, final int n4) {
        // The clip is reset on entry and exit and the graphics state is saved around the drawing,
        // so nothing leaks to later drawing. Colours n4, n4 + 10 and n4 + 11 must all exist in the
        // table.
        graphics2.resetClip();
        graphics2.saveState();
        graphics2.clipRect(n, 2, n2, n3);
        graphics2.setColor(AppConfig.colors[n4 + 10]);
        // The border is drawn one pixel inside the clip so its right and bottom edges stay
        // visible.
        graphics2.drawRect(n, 2, n2 - 1, n3 - 1, 0);
        graphics2.fillGradient(AppConfig.colors, n + 1, 3, n2 - 3, n3 - 3, n4, 8);
        graphics2.setColor(AppConfig.colors[n4 + 11]);
        graphics2.setFont(StringUtil.getFont(AppMidlet.flags2));
        graphics2.drawString(s, n, 2, n2, n3, 2, 2, "...", false, 1);
        graphics2.restoreState();
        graphics2.resetClip();
    }

    private void handleMenuKey(int keyType, final int n, final int[] array) {
        if (this.backgroundRenderer.state == 0) {
            // With the side bar shown, key -2003 at position 0 sets busy3 and notifies the tab,
            // then returns before the key reaches the renderer.
            if (keyType == -2003 && this.backgroundRenderer.position == 0) {
                AppMidlet.busy3 = true;
                this.currentTab().notifyResize(50, this.backgroundRenderer.getOffset() + this.backgroundRenderer.getExtent());
                this.addFlags(128);
                array[0] = StringUtil.addBits(array[0], 4);
                return;
            }
            if (this.backgroundRenderer.processKey(keyType, n, array)) {
                this.addFlags(4);
            }
            // Key 6 collapses the header only while the bars are shown, off the home view, and
            // with bit 2 set.
            if (keyType == 6 && AppMidlet.featureFlag == 0 && !this.currentTab().isHomeView() && StringUtil.hasBits(array[0], 2)) {
                this.scrollBack();
            }
        }
        else if (StringUtil.hasBits(array[0], 4)) {
            if (keyType != 1) {
                return;
            }
            this.scrollForward();
        }
        else if (this.backgroundRenderer.state != 2) {
            array[0] = StringUtil.addBits(array[0], 1);
        }
    }

    public final void setSideMenuState(int b) {
        // State 3 restores the previously saved side bar state, and any other state saves the
        // current one first.
        if (b == 3) {
            b = this.barState;
        }
        else {
            this.barState = (byte)this.backgroundRenderer.state;
        }
        if (this.backgroundRenderer.setState(b)) {
            this.addFlags(112);
            this.dirty = true;
        }
    }

    public final int getBarHeight() {
        int n = 0;
        // Only header modes 0 and 1 add height, and the side bar adds its extent only while in
        // state 0.
        if (this.defaultMode == 0 || this.defaultMode == 1) {
            n = 0 + this.contentHeight;
        }
        if (this.backgroundRenderer.state == 0) {
            n += this.backgroundRenderer.getExtent();
        }
        return n;
    }

    private void initMenu(final boolean b, final int n) {
        // When b is false only the size is refreshed and the existing items are kept.
        if (b) {
            // The toolbar has five fixed actions. The softkey menu has three slots, with an empty
            // placeholder in the middle.
            if (n == 3) {
                this.contextMenu = new MenuList(this, 3, 5);
                this.contextMenu.addItem(78, null, 12);
                this.contextMenu.addItem(79, null, 11);
                this.contextMenu.addItem(87, null, 104);
                this.contextMenu.addItem(81, null, -86);
                this.contextMenu.addItem(88, null, 1);
            }
            else {
                (this.contextMenu = new MenuList(this, 0, 3)).addCommand(this.menuCommand);
                this.contextMenu.addItem(1, (Object) null, -1);
                this.contextMenu.addCommand(this.returnCommand);
            }
            // The menu starts in state 0 in layouts 0 and 4, and in state 2 in all other layouts.
            if (AppMidlet.layoutMode == 0 || AppMidlet.layoutMode == 4) {
                this.contextMenu.setState(0);
            }
            else {
                this.contextMenu.setState(2);
            }
        }
        // With a 16-pixel font the menu is 22 pixels high, or 33 on touch screens.
        int n2 = StringUtil.getFontHeight(AppMidlet.flags2) + 6;
        if (Platform.isTouchDevice()) {
            n2 += 11;
        }
        this.contextMenu.setHeight(n2);
        this.contextMenu.setWidth(WebClient.mainCanvas.getWidth());
    }

    public final void setBackground(final int i) {
        int n;
        // State 3 restores the last saved menu state, and any other state saves the current one
        // first.
        if (i == 3) {
            n = this.lastContextState;
        }
        else {
            this.lastContextState = (short)this.contextMenu.state;
            n = i;
        }
        if (this.contextMenu.setState(n)) {
            this.addFlags(8);
            this.dirty = true;
        }
    }

    // Maps a softkey position (1 = left, 2 = middle, 3 = right) to its menu slot.
    private static int mapSoftkey(final int n) {
        switch (n) {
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

    private void setMenuItem(final Command2 command2, final int i) {
        if (this.contextMenu.kind == 0) {
            // A null middle command removes slot 1 instead of storing null. A null left or right
            // command is stored as is. Menus other than kind 0 are never changed.
            if (i != 2 || command2 != null) {
                if (this.getMenuItem(i) != command2) {
                    this.contextMenu.setCommand(mapSoftkey(i), command2);
                }
                return;
            }
            this.contextMenu.removeItem(mapSoftkey(i));
        }
    }

    public final Command2 getMenuItem(final int n) {
        Command2 result = null;
        if (this.contextMenu.kind == 0) {
            final Object i = this.contextMenu.getItem(mapSoftkey(n));
            // Returns null for menus other than kind 0 and for slots that do not hold a Command2.
            if (i instanceof Command2) {
                result = (Command2)i;
            }
        }
        return result;
    }

    public final void setMenuItems(final Command2 command2, final Command2 command3) {
        this.setMenuItem(command2, 1);
        this.setMenuItem(null, 2);
        this.setMenuItem(command3, 3);
        this.contextMenu.relayout();
        this.addFlags(8);
    }

    private void setThreeMenuItems(final Command2 command2, final Command2 command3, final Command2 command4) {
        this.setMenuItem(command2, 1);
        this.setMenuItem(command3, 2);
        this.setMenuItem(command4, 3);
        this.contextMenu.relayout();
        this.addFlags(8);
    }

    public final boolean hasDownloadHandler() {
        // Both a key view and KeyState.shown are needed.
        return this.canvasView != null && KeyState.shown;
    }
}
