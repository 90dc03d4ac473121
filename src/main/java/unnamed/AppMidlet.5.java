package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class AppMidlet extends BaseScreen implements BrowserListener, CommandListener {

    public static int tabIndex = -1;
    public Vector tabs = new Vector(3);
    public byte mode = 0;
    private int uiFlags = 0;

    public WebClient webClient = null;
    public Display display = null;

    public PageStack currentPage = null;

    private byte focusIndex2 = -1;
    public byte state = -1;

    public static byte flags2 = -1;
    public static byte layoutMode = 0;
    public static int[] cachedIds = null;
    public static byte displayMode = 0;
    /**
     * 16777215 is 0xFFFFFF, which is white.
     */
    public static int backgroundColor = 16777215;
    public Vector entries = null;
    public static String lastUrl4 = "";
    public Hashtable lookupTable = null;
    /**
     * This is fixed storage for 25 images. imageCount tracks how many slots are in use.
     */
    public Image[] images = new Image[25];
    public int imageCount = 0;
    public short statusCode = 0;
    private boolean destroyed = false;

    public static long startTime2;

    public MenuItem backCommand = new MenuItem(Resources.getString(323), (short) -89);
    public MenuItem canvas;
    private Command okCommand;
    public MenuItem backTarget;
    public Command aboutCommand;
    public Command homeCommand2;
    public Command cancelCommand3;
    public Command backToListCommand;
    private boolean dirty;

    public int actionCount = 0;
    public boolean busy2 = false;
    public Stack pageStack = new Stack();
    private byte activeState = -1;
    private static int dialogHeight;
    public static int baseTicks;
    public static String languageText = "en-us";
    public static String buildType = "release";
    public static String brandCode = "GJ";
    public static short languageId = 1033;
    public static boolean enabled = true;
    public ElementHook configStore;
    public byte defaultMode = 2;
    public short scrollY;
    public SubMenu contextMenu;
    public Platform canvasView = null;

    private final void saveDownloadedFile() {
        String[][] param = currentTab().getTopPage().formData.getFields();
        String path = PageFactory.buildCommand(param[0], param[1], "dwfn");
        DownloadManager lm = new DownloadManager(this);
        byte[] buf = currentTab().loader.data;
        lm.saveFile(DownloadManager.downloadDir, path, buf);
        // The task is registered with the byte length of the data that was just saved.
        DownloadManager.instance.addTask(DownloadManager.downloadDir, path, buf.length, (byte) 0);
    }


    private final void showUrlBox() {
        int len = DeviceInfo.getInstance().getLimit(512);
        // The requested maximum of 512 characters is passed through the device limit. Constraint 4
        // is TextField.URL.
        TextBox urlBox = new TextBox(Resources.getString(645), "", len, 4);
        urlBox.addCommand(okCommand);
        urlBox.addCommand(backToListCommand);
        urlBox.addCommand(homeCommand2);
        urlBox.addCommand(cancelCommand3);
        urlBox.addCommand(aboutCommand);
        urlBox.setCommandListener(this);
        display.setCurrent(urlBox);
    }

    public final void openPageLinks(PageStack r, String[] param) {
        openDownloadEntry(r, param);
    }

    private void openDownloadEntry(PageStack r, String[] param) {
        try {
            // A null stack falls back to the current tab.
            PageStack r2 = r == null ? currentTab() : r;
            // Padding to seven slots lets normalizeEntry always get seven arguments, with missing
            // ones as null. A param longer than seven throws here, and the catch below swallows
            // it, so nothing is shown.
            String[] entry = new String[7];
            System.arraycopy(param, 0, entry, 0, param.length);
            String[] str = LayoutUtil.normalizeEntry(entry[0], entry[1], entry[2], entry[3], entry[4], entry[5], entry[6]);
            String fileName = str[3];
            // Names ending in ".uct" go straight to the download queue instead of opening a
            // confirmation page.
            if (fileName != null && fileName.endsWith(".uct")) {
                String msg;
                // New tasks are refused once five are active.
                if (Config.activeTaskCount() >= 5) {
                    msg = LayoutUtil.concat3(Resources.getString(113), ",", Resources.getString(50));
                } else if (busy2) {
                    msg = Resources.getString(51);
                } else {
                    // busy2 is set before enqueueing and is not cleared in this method, so a later
                    // ".uct" request gets the busy message until it is reset somewhere else.
                    busy2 = true;
                    DownloadManager.enqueue(str, null, (byte) 3);
                    msg = Resources.getString(54);
                    DownloadManager.instance.startNext();
                }
                WebClient.mainCanvas.display(msg, (Displayable) null);
            } else {
                RenderState page = RenderState.create();
                page.setMode(1);
                buildDownloadPage(page, str, (byte) 0);
                r2.push(page);
            }
            // This runs on both branches, but it is skipped if anything above throws.
            refreshScreen(2359418);
        } catch (Exception e) {
        }
    }

    private void buildDownloadPage(RenderState page, String[] param, byte mode) {
        try {
            String sourceName = param[3];
            page.beginLayout();
            page.resetContent();
            page.setTitle(Resources.getString(90));
            page.addText(" ");
            Menu2 menu = new Menu2();
            menu.addAttribute(10, 38, (byte) 16);
            page.setStyle(menu);
            page.addText(LayoutUtil.concat(Resources.getString(104), ": "));
            page.addText(sourceName);
            page.newLine();
            String btnStr;
            // The flag bits are built up in two steps. The base is 3 for a direct URL or MIME type
            // and 5 otherwise. Then 32 is ORed in for the hinted add-download link, or 8 for the
            // plain one. For example, direct with hints and a download manager gives 3|32 = 35,
            // and non-direct gives 5|8 = 13.
            short flags;
            if (!isDirectUrl(param[0]) && !isDirectMime(param[5])) {
                btnStr = Resources.getString(106);
                flags = 5;
            } else {
                btnStr = Resources.getString(105);
                flags = 3;
            }
            page.addText("  ");
            // Both branches link to the same target. Only the label differs: the hint suffix is
            // added only when the entry is direct and hints are shown.
            if (!isDirectUrl(param[0]) && !isDirectMime(param[5]) || !DeviceInfo.showsHints()) {
                page.beginLink(LayoutUtil.concat3("ext:dwbywap:", "||", param[0]), null);
                page.addText(btnStr);
            } else {
                page.beginLink(LayoutUtil.concat3("ext:dwbywap:", "||", param[0]), null);
                page.addText(LayoutUtil.concat(btnStr, Resources.getString(116)));
            }
            page.endLink();
            page.newLine();
            if (DeviceInfo.hasDownloadManager()) {
                String addStr = Resources.getString(107);
                page.addText("  ");
                if (DeviceInfo.showsHints() && (isDirectUrl(param[0]) || isDirectMime(param[5]))) {
                    flags = (short) (flags | 32);
                    page.beginLink(joinParams("ext:add_dl/", param), null);
                    page.addText(LayoutUtil.concat(addStr, Resources.getString(117)));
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
            getConstants();
            Constants.decorate(page, flags);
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
            buffer.append(LayoutUtil.encode(param[i])).append(i == strArr.length - 1 ? "" : "||");
            i++;
        }
        return buffer.toString();
    }

    /**
     * This reverses joinParams. The url must start with the prefix, because it is cut by length,
     * not searched for. The round trip only holds if the encoded values contain no "||".
     */
    private static String[] parseAddDlParams(String url) {
        return LayoutUtil.split(url.substring("ext:add_dl/".length()), "||");
    }

    private void handleUcDw(PageStack pageStack, String url) {
        if (LayoutUtil.isEmpty(url)) {
            return;
        }
        String cmd = null;
        try {
            // A url shorter than the prefix throws here. cmd then stays null and the method
            // returns below.
            cmd = url.substring("ext:uc_dw:".length());
        } catch (Exception e) {
        }
        if (LayoutUtil.isEmpty(cmd)) {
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
        String[] params = LayoutUtil.splitTokens(raw, "|", true);
        if (LayoutUtil.isEmpty(params[0])) {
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
        if (LayoutUtil.isEmpty(url)) {
            return;
        }
        String cmd = null;
        try {
            cmd = url.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
        }
        if (LayoutUtil.isEmpty(cmd)) {
            return;
        }
        // Batch entries are separated by "^". Each one is parsed like a single entry, and
        // unparsable ones are dropped.
        String[] urls = LayoutUtil.splitTokens(cmd, "^", true);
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
                files[i2] = LayoutUtil.resolveEntry(files[i2][0], files[i2][1]);
            }
            if (files[i2].length > 3 && LayoutUtil.isNotEmpty(files[i2][3])) {
                String name = sanitizeFileName(files[i2][3]);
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
            RenderState result = RenderState.create();
            result.setMode(1);
            result.isFormPage = true;
            result.setAlignment(7);
            result.setTitle(title);
            result.setUrl(nav);
            // Content other than String[][] leaves the page empty, but it is still presented
            // below.
            if (content instanceof String[][]) {
                page.downloadParams = content;
                result.beginLayout();
                result.resetContent();
                // Fields are four pixels taller than the font for flags2.
                int fieldHeight = LayoutUtil.getFontHeight(flags2) + 4;
                int tablePos = result.addForm(LayoutUtil.toBytes(nav), 1, 0, null, null);
                result.addText(Resources.getString(600));
                byte[] act = LayoutUtil.toBytes("dwurl");
                String dwPath = DownloadManager.downloadDir;
                byte[] path = LayoutUtil.toBytes(dwPath == "/" ? Resources.getString(601) : dwPath);
                result.addTextField(tablePos, act, act, path, path, null, -1, scrollY, fieldHeight, 2, 0);
                result.newLine();
                result.addText(LayoutUtil.concat(Resources.getString(41), ":"));
                result.newLine();
                int i = 0;
                while (i < ((String[][]) content).length) {
                    // Checkbox names are "file0", "file1", and so on. The index matches the row's
                    // position in content, which is also stored in downloadParams.
                    String fid = LayoutUtil.concat("file", "" + i);
                    result.addCheckbox(tablePos, fid, fid, fid);
                    result.addText(((String[][]) content)[i][3]);
                    result.newLine();
                    i++;
                }
                result.addSubmit(tablePos, "down", title, flags2);
                Menu2 menu = new Menu2();
                menu.addAttribute(4, 16711680, (byte) 17);
                result.setStyle(menu);
                result.newLine();
                result.newLine();
                result.newLine();
                result.addText(LayoutUtil.concat("  ", Resources.getString(621)));
                result.newLine();
                if (isLink) {
                    result.setStyle(menu);
                    result.addText(LayoutUtil.concat(Resources.getString(608), Resources.getString(609)));
                    result.newLine();
                }
                result.setStyle(menu);
                result.addText(Resources.getString(625));
                result.newLine();
                result.finishForm();
                result.endLayout();
            }
            presentPage(result, new MenuItem(title, (short) 103), new MenuItem(Resources.getString(324), (short) 24));
        } catch (Exception e) {
        }
    }

    public final void onAction(PageStack pageStack, String[] param, byte type) {
        switch (type) {
            case 0: {
                String[] entry = param;
                try {
                    // As in the batch path, a missing slot 2 and slot 3 means the entry is
                    // re-derived. If that throws, the entry is kept unchanged.
                    if (entry[2] == null && entry[3] == null) {
                        entry = LayoutUtil.resolveEntry(entry[0], entry[1]);
                    }
                } catch (Exception e) {
                }
                pageStack.downloadParams = entry;
                byte[] title = LayoutUtil.toBytes(Resources.getString(597));
                boolean isRenamed = false;
                String fileName;
                if (pageStack.downloadParams != null && pageStack.downloadParams instanceof String[]) {
                    String[] saved = (String[]) pageStack.downloadParams;
                    // A missing or empty name falls back to a default label. isRenamed is set only
                    // when sanitizing changed a given name.
                    if (saved.length > 3 && saved[3] != null && saved[3].length() > 0) {
                        fileName = sanitizeFileName(saved[3]);
                        if (!fileName.equals(saved[3])) {
                            isRenamed = true;
                        }
                    } else {
                        fileName = Resources.getString(599);
                    }
                } else {
                    fileName = Resources.getString(599);
                }
                this.showSaveDialog(title, LayoutUtil.toBytes(fileName), DownloadManager.downloadDir, "ext:dwsave", new MenuItem(Resources.getString(325), (short) 103), new MenuItem(Resources.getString(324), (short) 24), isRenamed, pageStack.downloadParams);
                return;
            }

            case 1:
                this.openLink(param[0]);
                return;

            default:
                return;
        }
    }

    private final void getVisibleDownload() {
        PageStack r = currentTab();
        if (r == null) {
            return;
        }
        RenderState r2 = r.getTopPage();
        if (r2 == null) {
            return;
        }
        int focus = r2.focusIndex;
        if (focus != -1 && r2.pageUrl != null && !LayoutUtil.isInvalidUrl(r2.pageUrl)) {
            byte[] indexes = RenderState.getElementTypes(r2.focusBlock, focus);
            // Only image elements and type 14 elements can be saved. Anything else is ignored.
            if (!RenderState.isImageType(indexes[0]) && indexes[0] != 14) {
                return;
            }
            Vector names = new Vector();
            Vector values = new Vector();
            // names and values are always appended in pairs, so the two arrays built below line up
            // index by index.
            names.addElement("command");
            values.addElement("saveto");
            names.addElement("page_url");
            values.addElement(r2.pageUrl);
            String link = r2.getLinkUrl();
            byte[] data = (byte[]) ((Object[]) r2.getElements(r2.focusBlock, r2.focusIndex).elementAt(0))[0];
            if (RenderState.isImageType(data[0])) {
                link = r2.getImageUrl();
                // An image URL that is null or four characters or shorter is replaced by the link
                // URL.
                if (link == null || link.length() <= 4) {
                    link = r2.getLinkUrl();
                }
                if (link != null) {
                    names.addElement("img_url");
                    values.addElement(link);
                }
            } else if (link != null) {
                if (LayoutUtil.isInvalidUrl(link)) {
                    names.removeAllElements();
                    values.removeAllElements();
                    return;
                }
                names.addElement("link_url");
                values.addElement(link);
            }
            // Direct pages also send cookies. The cookie key, img_cookie or link_cookie, follows
            // which kind of URL was sent. "wap_direct" carries an empty value.
            if (r2.isDirect()) {
                names.addElement("wap_direct");
                values.addElement("");
                StatsCollector.getInstance();
                String cookie = StatsCollector.getCookie(link);
                if (RenderState.isImageType(data[0])) {
                    names.addElement("img_cookie");
                } else {
                    names.addElement("link_cookie");
                }
                values.addElement(cookie);
                StatsCollector.getInstance();
                String pCookie = StatsCollector.getCookie(r2.pageUrl);
                names.addElement("page_cookie");
                values.addElement(pCookie);
            }
            String[] key = new String[names.size()];
            String[] value = new String[values.size()];
            names.copyInto(key);
            values.copyInto(value);
            Object[] par = PageFactory.buildParams(key, value);
            sendRequest(par, PageFactory.createContext(r, 0, PageFactory.createPage(0)));
        }
    }

    private final void openNetdiskLink(String url, PageStack r) {
        int start = url.indexOf("ext:dl_by_netdisk:");
        // The payload needs at least four "|"-separated fields. Field 0 is the link and field 3 is
        // the page URL. Fewer fields throw here, and nothing catches it.
        String[] par = LayoutUtil.split(url.substring(start + "ext:dl_by_netdisk:".length()), "|");
        StatsCollector.getInstance();
        String cookie = StatsCollector.getCookie(par[0]);
        Object[] par2 = PageFactory.buildParams(new String[]{"wap_direct", "command", "link_url", "page_url", "link_cookie"}, new String[]{"", "uclx", par[0], par[3], cookie});
        sendRequest(par2, PageFactory.createContext(r, 0, PageFactory.createPage(0)));
    }

    private final void downloadCurrentLink() {
        PageStack r = currentTab();
        if (r == null) {
            return;
        }
        RenderState r2 = r.getTopPage();
        if (r2 == null) {
            return;
        }
        byte[] indexes = RenderState.getElementTypes(r2.focusBlock, r2.focusIndex);
        if (!RenderState.isImageType(indexes[0]) && indexes[0] != 14) {
            return;
        }
        byte[] data = (byte[]) ((Object[]) r2.getElements(r2.focusBlock, r2.focusIndex).elementAt(0))[0];
        String link;
        if (RenderState.isImageType(data[0])) {
            link = r2.getImageUrl();
            if (link == null || link.length() <= 4) {
                link = r2.getLinkUrl();
            }
        } else {
            link = r2.getLinkUrl();
        }
        if (LayoutUtil.isInvalidUrl(link)) {
            return;
        }
        // Direct pages open the local download entry. Other pages send a "download" request, with
        // an empty ref when the page URL is null.
        if (r2.isDirect()) {
            openDownloadEntry(r, new String[]{link, r2.pageUrl, null, null, null, null});
        } else {
            String ref = r2.pageUrl;
            if (link != null) {
                Object[] par = PageFactory.buildParams(new String[]{"command", "url", "ref"}, new String[]{"download", link, ref == null ? "" : ref});
                RenderState context = PageFactory.createPage(0);
                sendRequest(par, PageFactory.createContext(currentTab(), 0, context));
            }
        }
        // This runs even when a non-direct link is null and no request was sent.
        scheduleRefresh(2359418);
    }

    private final void reloadPage() {
        showPage(0);
    }

    private void showPage(int pageType) {
        // The download page stack is built once and then reused on later calls.
        if (currentPage == null) {
            currentPage = new PageStack(this);
            RenderState page = RenderState.create();
            page.setMode(1);
            PageHandler screen = new DownloadManager(this, (byte) 0);
            screen.attach(page);
            currentPage.setHandler(screen);
            currentPage.push(page);
        }
        if (pageType == 0) {
            openPage(currentPage, (Menu) null, (Object) null);
            activatePage();
        } else if (pageType == 2) {
            display(Resources.getString(610), this);
            return;
        }
        // Once focusIndex2 is 0, it stays 0.
        if (focusIndex2 != 0) {
            focusIndex2 = (byte) pageType;
        }
        refreshScreen(2359418);
    }

    private final void openNewPage() {
        pushPage(0, 0);
    }

    private void pushPage(int index, int selection) {
        RenderState page = RenderState.create();
        presentPage(page, null, null);
        // peek runs after presentPage, so the handler is attached to whatever stack is on top at
        // that point.
        PageHandler screen = new FileBrowser(this, (PageStack) pageStack.peek(), index, selection);
        ((PageStack) pageStack.peek()).setHandler(screen);
        screen.attach(page);
    }

    private void toggleMode() {
        // Config.inputMode is used as an index, so defaultInputMode must be between 0 and 4.
        final int[] MODE_ID = {149, 150, 151, 152, 153};
        // This toggles between 0 and the default mode. If the default is 0, the mode never leaves
        // 0.
        Config.inputMode = Config.inputMode == 0 ? Config.defaultInputMode : (byte) 0;
        Config.saveSettings();
        display(Resources.getString(MODE_ID[Config.inputMode == 0 ? (byte) 0 : Config.defaultInputMode]), (Displayable) null);
    }

    private void initApp() {
        LayoutUtil.reset();
        prepareScreens();
        updateLayout(true);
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
        Config.flushSettings();
        Config.flushCache();
        NavigationBar.getInstance().save();
        StatsCollector.getInstance().save();
        Session.close();
    }

    public static void saveDownloads(boolean quitFlag) {
        if (DownloadManager.instance == null) {
            return;
        }
        DownloadManager.persist(DownloadManager.tasks, quitFlag);
    }

    public static void buildLpNavi(RenderState r) {
        try {
            r.setUrl("ext:lp:lp_navi");
            r.setPageType(14);
            r.layoutStyle = 2;
            r.beginLayout();
            r.beginLink("ext:lp:lp_history", null);
            r.addText(Resources.getString(310));
            r.endLink();
            r.newLine();
            r.beginLink("ext:lp:lp_help", null);
            r.addText(Resources.getString(2));
            r.endLink();
            r.endLayout();
        } catch (Exception e) {
        }
    }

    public static RenderState buildMsgPage() {
        RenderState r = RenderState.create();
        r.setMode(1);
        r.options |= 1;
        r.options |= 2;
        r.options |= 4;
        r.setPageType(7);
        r.setWidth(WebClient.mainCanvas.getWidth());
        r.setUrl("ext:msg");
        r.titleColor = Config.colors[149];
        r.beginLayout();
        r.openBlock();
        r.openCell();
        Menu2 menu = new Menu2();
        menu.addAttribute(42, 100000, (byte) 1);
        menu.addAttribute(38, 5000, (byte) 9);
        menu.addAttribute(40, 5000, (byte) 9);
        menu.addAttribute(41, 8000, (byte) 9);
        menu.addAttribute(39, 8000, (byte) 9);
        r.setStyle(menu);
        r.commitStyle();
        return r;
    }

    /**
     * This closes out a page started by buildMsgPage, as buildListPage does.
     */
    public static void finishMsgPage(RenderState r) {
        r.closeBlock();
        // The offset is measured in unzoomed units. When zoom is above 256 (1.0), it is scaled
        // back by 256/zoom. Either way, 5 is then subtracted. For example, 200 at zoom 512 gives
        // (200<<8)/512 - 5 = 95.
        int voffset = dialogHeight - baseTicks;
        // zoom is in 1/256 units
        if (r.zoom > 256) {
            voffset = ((voffset << 8) / r.zoom) - 5;
        } else {
            voffset -= 5;
        }
        Menu2 menu1 = new Menu2();
        // The attribute takes the offset times 1000, matching the thousand-scaled values set in
        // buildMsgPage.
        menu1.addAttribute(43, voffset * 1000, (byte) 9);
        r.setStyle(menu1);
        r.commitStyle();
        r.closeBlock();
        r.closeBlock();
        r.closeBlock();
        r.endLayout();
    }

    public final RenderState buildListPage(String[] itemList, String title) {
        RenderState page = buildMsgPage();
        // A null title falls back to a default string, and a null list adds no rows.
        if (title == null) {
            title = Resources.getString(65);
        }
        page.setTitle(title);
        Menu2 menu = new Menu2();
        menu.addAttribute(4, Config.colors[150], (byte) 17);
        if (itemList != null) {
            for (int i = 0; i < itemList.length; i++) {
                page.setStyle(menu);
                page.addText(itemList[i]);
                page.newLine();
            }
        }
        // Only state -127 adds the clear-history link.
        if (activeState == -127) {
            try {
                byte[] url = "ext:sbh_clear_browsed".getBytes("UTF-8");
                page.addImageLink(0, url, url, url, 18, 18, Config.clearIcon, false, false, false);
                Menu2 menu1 = new Menu2();
                menu1.addAttribute(4, Config.colors[150], (byte) 17);
                page.setStyle(menu1);
                page.addText(Resources.getString(385));
            } catch (Exception e) {
            }
        }
        finishMsgPage(page);
        return page;
    }

    private static void addCopyRow(RenderState r, String title, String url, int color) {
        Menu2 menu;
        menu = new Menu2();
        menu.addAttribute(4, color, (byte) 17);
        r.setStyle(menu);
        if (title == null) {
            title = " ";
        }
        r.addText(title);
        r.setStyle(menu);
        r.addText(url);
        r.beginLink("ext:cp:" + url, null);
        r.setStyle(menu);
        r.addText(Resources.getString(296));
        r.endLink();
        r.newLine();
    }

    private static void addInfoRow(RenderState r, String title, String url, int color) {
        Menu2 menu;
        menu = new Menu2();
        menu.addAttribute(4, color, (byte) 17);
        r.setStyle(menu);
        if (title == null) {
            title = " ";
        }
        r.addText(title);
        r.setStyle(menu);
        if (url == null) {
            url = " ";
        }
        r.addText(url);
        r.newLine();
    }

    private final void sendSms(String num, String content, String url) {
        try {
            PageStack r = currentTab();
            RenderState page = RenderState.create();
            page.setMode(1);
            page.setUrl("ext:sms");
            page.beginLayout();
            page.resetContent();
            page.setTitle(Resources.getString(64));
            int fid = page.addForm(LayoutUtil.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(Resources.getString(60));
            page.newLine();
            // The number field holds up to 25 characters and the text field up to 1024.
            page.addInput(fid, "ext:num", null, num, null, flags2, 1, 25, -1, 1, 4, false);
            page.addText(Resources.getString(61));
            page.newLine();
            page.addInput(fid, "txt", null, content, null, flags2, 4, 1024, -1, 2, 1, false);
            // The url goes in as a hidden field only when it is non-empty.
            if (LayoutUtil.isNotEmpty(url)) {
                page.addHidden(LayoutUtil.toBytes("url"), null, LayoutUtil.toBytes(url), fid);
            }
            page.addSubmit(fid, "send", Resources.getString(62), flags2);
            page.newLine();
            page.addText(Resources.getString(65));
            page.newLine();
            page.addText(Resources.getString(126));
            page.finishForm();
            page.endLayout();
            r.push(page);
            setCommands(backCommand, canvas);
            refreshScreen(2359418);
        } catch (Exception e) {
        }
    }

    private void layoutCanvas() {
        if (canvasView == null) {
            // The view is created once and only resized on later calls.
            canvasView = new Platform(this);
        }
        // The context menu's height is reserved below the canvas, except in layout mode 2.
        int submenuHeight = layoutMode == 2 ? 0 : contextMenu.getHeight();
        canvasView.setSize(getWidth(), getHeight() - submenuHeight);
        updateView();
    }
}
