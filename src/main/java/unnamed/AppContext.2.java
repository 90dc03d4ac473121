package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppContext extends BaseScreen implements BrowserListener, CommandListener {
    public static int TabManager = -1;
    public int lastTab = -1;
    public Vector tabs = new Vector(3);
    public byte mode = 0;
    private int scrollOffset = 0;
    public WebClient webClient = null;
    public Display display = null;
    public BoxRenderer currentPage = null;

    private byte focusIndex2 = (byte) -1;
    public byte state = (byte) -1;
    public Vector pageList = new Vector(4);
    public static byte flags2 = (byte) -1;
    public byte level;
    public static byte featureFlag = 0;
    public static byte displayMode = 0;
    public Menu defaultForm = null;
    public Menu bottomPane = null;
    private Menu dialogScreen = null;
    private Menu infoScreen = null;
    public Vector entries = null;
    private static boolean layoutDirty = false;
    public static String lastUrl4 = "";
    public Stack navStack = new Stack();
    public Image[] icons = new Image[25];
    public int selectedIndex = 0;
    public int focusIndex = 0;
    public int[] dimensions = new int[2];
    public short flags3 = 0;
    public static long startTime2;
    public MenuItem canvas;
    public Command homeCommand2;
    /**
     * Alpha per dim level. Level 0 paints nothing, and levels 1 to 4 give about 20%, 40%, 60% and
     * 80% of 255.
     */
    private static int[] alphaLevels = new int[]{0, 51, 102, 153, 204};
    public int actionCount = 0;
    public Constants activeForm = null;
    public static String lastUrl2 = "";
    public static boolean debugFlag = false;
    public static byte bootState = 0;
    public static String buildCode = "352";
    public static String buildNumber = "69";
    public static String browserName = "UCBrowser";
    public static String brandCode = "GJ";
    public static boolean enabled = true;
    public byte defaultMode = 2;
    public static boolean busy3;
    public short scrollY;
    public Menu2 contextMenu;

    private boolean handleRtspUrl(String url) {
        boolean flag = false;
        if (!LayoutUtil.isEmpty(url) && url.startsWith("rtsp:")) {
            handleExternalLink(url);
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
            if (LayoutUtil.isEmpty(url) || !url.startsWith("sms:") && !url.startsWith("smsto:")) {
                break;
            }
            flag = false;
            if (LayoutUtil.isNotEmpty(url)) {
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
                if (LayoutUtil.isNotEmpty(body)) {
                    // If decoding fails, the raw undecoded body is sent.
                    try {
                        body = LayoutUtil.decode(body, "UTF-8");
                    } catch (Exception exception) {
                    }
                }
                Constants.smsCount++;
                String extra[] = null;
                number = LayoutUtil.cleanNumber(number);
                sendSms(number, body, extra);
                flag = true;
            }
            break;
        } while (true);
        return flag;
    }

    /**
     * The page address is posted only when the page was restored from the cache.
     */
    private boolean openBookmark(int i, String url, BoxRenderer pinfo) {
        boolean flag;
        if (flag = tryOpenPage(i, url, pinfo)) {
            LayoutUtil uri = new LayoutUtil(url);
            RequestTask.post((Object) uri.address, 0);
        }
        return flag;
    }

    /**
     * Returns true once the page is found in the tab's cache, even if a later step throws. All
     * exceptions are swallowed.
     */
    private boolean tryOpenPage(int i, String url, BoxRenderer pinfo) {
        boolean flag = false;
        try {
            RenderState rp = pinfo.removePage(url);
            do {
                if (rp == null) {
                    break;
                }
                flag = true;
                rp.clearFlag(0);
                pinfo.setCurrent(rp);
                matchesPage(url, pinfo);
                // A request still loading this page is cancelled after switching to it. Both
                // cancel kinds are tried, and a failure in either is ignored.
                if (!rp.hasState(0)) {
                    RequestTask rt = pinfo.request;
                    if (rt != null && rp.equals(rt.page)) {
                        try {
                            rt.cancel(1);
                            rt.cancel(2);
                        } catch (Exception exception) {
                        }
                    }
                }
                pinfo.update();
                url = null;
                recordVisit(rp, url);
                if (rp.pendingNote != null) {
                    RequestTask.notes.addElement(LayoutUtil.concat(rp.pendingNote[1], "\n", rp.url, "\n", rp.pendingNote[0]));
                }
                rp.pendingNote = null;
                // i picks which setting forces a download: 0 reads autoDownloadOnBack and 1 reads
                // autoDownloadOnForward. Any other value only downloads a pending item that has
                // not been handled.
                if ((!rp.isHandled() && rp.downloadKey != null && rp.downloadTarget != null) || (i == 0 && Config.autoDownloadOnBack()) || (i == 1 && Config.autoDownloadOnForward())) {
                    handleDownloadPage(pinfo, rp);
                }
                break;
            } while (true);
        } catch (Exception exception1) {
        }
        return flag;
    }

    public final boolean handleDownloadPage(BoxRenderer root, RenderState page) {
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
                RenderState p2 = PageFactory.createPage(((int[]) row[9])[0]);
                p2.pendingNote = page.pendingNote;
                p2.setFlag(nameIndex);
                root.putPage(p2, (String) row[0]);
                Object[] form = PageFactory.buildRequest(root, page, nameIndex, p2);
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
    public final boolean matchesPage(String location, BoxRenderer root) {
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
        RenderState page = root.currentPage();
        String url = page.url;
        if (url != null) {
            i = url.lastIndexOf('#');
            if (i != -1) {
                url = page.url.substring(0, i);
            }
        }
        if (!LayoutUtil.isEmpty(url)) {
            LayoutUtil loc = new LayoutUtil(url, false);
            url = loc.normalized();
            // An empty fragment only checks that the base matches; no anchor search is done.
            if (frag == null || frag.length() == 0) {
                result = match.equals(url);
            } else {
                if (match.length() == 0 || match.equals(url)) {
                    boolean found = false;
                    Bytes nodes[] = {page.rootNode};
                    byte[] data = null;
                    int offsets[] = {-1};
                    // Each hit fills nodes and offsets, which page.range reads to find the
                    // anchor's extent. Only the first anchor whose name equals the fragment is
                    // used; the loop always stops there.
                    byte target[] = null;
                    // walk the named anchors until one matches the fragment
                    while ((data = page.content
                            .find(page.rootNode, 134217728L, null, nodes, offsets, 1)) != null) {
                        if (frag.equals(Bytes.toText(data, RenderState.anchorAttribute, 0))) {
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
                                ((BaseScreen) this)
                                        .invalidate(2359418);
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
    public final RenderState findPage(String s) {
        RenderState rp = null;
        if (LayoutUtil.isEmpty(s)) {
            return rp;
        }
        String p = "ext:lp:";
        int count = entries == null ? 0 : entries.size();
        for (int i = 0; i < count; i++) {
            Object o[] = (Object[]) entries.elementAt(i);
            String url = (String) o[0];
            if (url.startsWith(p) && s.equals(url.substring(p.length(), url.length()))) {
                FavorPage.open((RenderState) o[2]);
                rp = createStartPage();
                BoxRenderer pi = currentTab();
                pi.insertPage(rp, i);
                break;
            }
        }
        return rp;
    }

    public final void showAlert() {
        int key = 433;
        Object o = null;
        String text = ImageCache.get(key);
        showMessage(text, (Displayable) o);
    }

    private void openHistory() {
        String location = "ext:lp:lp_history";
        openUrl(location, 0);
    }

    private void openHelp() {
        String text = "ext:lp:lp_help";
        openUrl(text, 0);
    }

    /**
     * The "ext:lp:" prefix is optional and stripped if present. When no stored node is found, help
     * and history get built-in pages, and any other name gives a blank page with no URL.
     */
    public final RenderState findTab(String url) {
        RenderState p2 = null;
        DataNode node = null;
        Vector peers = null;
        try {
            int scheme = "ext:lp:".length();
            if (url.startsWith("ext:lp:"))
                url = url.substring(scheme);
            Constants parser = activeForm;
            node = Constants.newNode();
            peers = Serializer.load(getHelper().records, url,
                    node, this);
            if (peers == null)
                node = null;
            else if (peers.size() > 0)
                node = (DataNode) peers.elementAt(0);
            else
                node = null;
            if (node != null) {
                p2 = RenderState.newPage(2, 4);
                p2.setKind(1);
                p2.setUrl((("ext:lp:")) + url);
                p2.options |= 4;
                p2.setFlag(9);
                p2.setFlag(14);
                p2.setFlag(21);
                parser = activeForm;
                parser.render(p2, node);
            }
        } catch (Exception exception) {
        } finally {
            LayoutUtil.release(node);
        }
        if (p2 == null) {
            p2 = RenderState.newBlankPage();
            if (("ext:lp:lp_help").equals(("ext:lp:") + url)) {
                p2.setUrl("ext:lp:lp_help");
                addItem(p2);
            } else if (("ext:lp:lp_history").equals(("ext:lp:") + url)) {
                p2.setUrl("ext:lp:lp_history");
                RenderState p3 = p2;
                AppContext ui = this;
                try {
                    p3.clear();
                    int arg1 = 44;
                    String title = ImageCache.get(arg1);
                    p3.setTitle(title);
                    p3.setFlag(13);
                    ui.getHelper();
                    Constants.fillHistory(p3);
                } catch (Exception exception1) {
                }
            }
        }
        return p2;
    }

    private void addItem(RenderState p) {
        String text = ImageCache.get(469);
        p.setTitle(text);
        p.beginBody();
        Style s1 = new Style();
        s1.set(0, 0x95A6B7, (byte) 17);
        s1.set(38, 2000, (byte) 9);
        s1.set(40, 2000, (byte) 9);
        s1.set(41, 4000, (byte) 9);
        p.applyStyle(s1);
        p.beginBlock();
        Style s2 = new Style();
        s2.set(4, 16777215, (byte) 17);
        p.applyStyle(s2);
        text = ImageCache.get(454);
        p.addText(text);
        p.endBlock();
        text = ImageCache.get(457);
        if (LayoutUtil.isNotEmpty(text)) {
            String lines[] = LayoutUtil.split(text, "\\n");
            for (int i = 0; i < lines.length; i++) {
                p.addText(lines[i]);
                p.newLine();
            }

        }
        text = ImageCache.get(459);
        p.beginLink(text, null);
        text = ImageCache.get(458);
        p.addText(text);
        p.endLink();
        p.applyStyle(s1);
        p.beginBlock();
        p.applyStyle(s2);
        text = ImageCache.get(456);
        p.addText(text);
        p.endBlock();
        text = ImageCache.get(460);
        p.addText(text);
        text = ImageCache.get(461);
        p.beginLink(text, null);
        text = ImageCache.get(461);
        p.addText(text);
        p.endLink();
        p.newLine();
        text = ImageCache.get(462);
        p.addText(text);
        text = ImageCache.get(463);
        p.beginLink(text, null);
        text = ImageCache.get(463);
        p.addText(text);
        p.endLink();
        p.newLine();
        String location = ImageCache.get(464);
        p.addText(location);
        location = ImageCache.get(466);
        p.beginLink(location, null);
        location = ImageCache.get(465);
        p.addText(location);
        p.endLink();
        p.newLine();
        location = ImageCache.get(467);
        p.addText(location);
        p.newLine();
        location = ImageCache.get(468);
        p.addText(location);
        Constants formManager = activeForm;
        Constants.appendBlock(p, ("ver_info"));
        p.finish();
    }

    /**
     * data[5] and data[6] are parallel name and value arrays. The number and text are stored in
     * LayoutUtil before LoadThread starts. Then the URL is opened if given, else key 12 is
     * dispatched.
     */
    private final void applyUpdateInfo(Object data[]) {
        String names[] = (String[]) data[5];
        String values[] = (String[]) data[6];
        try {
            String text = PageFactory.lookup(names, values, "ext:num");
            String message = PageFactory.lookup(names, values, "txt");
            String url = PageFactory.lookup(names, values, "url");
            AppContext ui = this;
            LayoutUtil.pendingNumber = text;
            LayoutUtil.pendingText = message;
            int percentage = 10;
            new LoadThread(percentage, ui).start();
            if (LayoutUtil.isNotEmpty(url)) {
                int access = 0;
                openUrl(url, access);
            } else {
                byte state = (byte) 12;
                dispatchKey(state);
            }
        } catch (Exception exception) {
        }
    }

    private final void switchTheme() {
        // Cycles through the themes: with 3 themes, theme 2 goes to 0. 31 sets every flag bit of
        // applyColorTheme.
        int next = (Config.theme + 1) % ImageCache.themeCount();
        applyColorTheme(next, 31);
    }

    public final boolean checkTimer(int type) {
        boolean flag = false;
        if (type == 0) {
            openUrlInPage("t:cp:", 0, 12, currentTab());
            flag = true;
            return flag;
        }
        // Once the periodic check has fired, layoutDirty stays set and nothing in this class
        // clears it. So only one automatic check runs per run of the app, while type 0 always
        // opens at once.
        if (!layoutDirty) {
            long time = System.currentTimeMillis() - Config.lastCheckTime;
            // A checkInterval of 0 turns off the normal check. Quick mode has no such guard.
            if (((!Config.quickCheck && time > Config.checkInterval && (Config.checkInterval != 0L)) || (Config.quickCheck && time > Config.quickCheckInterval))) {
                Config.lastCheckTime = System.currentTimeMillis();
                layoutDirty = true;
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

        focusIndex = 0;
        selectedIndex = 0;
        dimensions[0] = 0;
        dimensions[1] = 0;
    }

    private final void reloadAll(boolean flag) {
        // The theme is captured first so the images are reloaded only if the reset or reload
        // changed it.
        byte b1 = Config.theme;
        if (flag) {
            Config.resetSection((byte) 0);
            Config.resetSection((byte) 3);
            Config.resetSection((byte) 5);
            Config.store().clear();
            Config.resetHistory();
            Config.resetDefaults();
            clearImageCache();
        } else {
            clearImageCache();
            Config.reload();
        }
        if (b1 != Config.theme)
            applyColorTheme(Config.theme, 4);
        initApp();
        openOptions();
        Platform.reset();
        LayoutUtil.refresh();
        Config.save();
    }

    private final void openFavorites() {
        String key = "lp_favor";
        AppContext ui = this;
        RenderState p;
        if ((p = ui.findPage(key)) != null) {
            ui.currentTab().setCurrent(p);
            ui.invalidate(2359418);
        }
    }

    /**
     * The layout is saved before initApp so the rebuild reads the new value.
     */
    private final void selectIndex(int selected) {
        Config.pageLayout = (byte) selected;
        Config.save();
        initApp();
        invalidate(2359418);
    }

    private void scrollTo(int n) {
        // Out-of-range levels fall back to 0, which means no dimming. For example 7 becomes 0.
        byte b1 = (byte) ((n >= alphaLevels.length || n < 0) ? 0 : n);
        if (Config.dimLevel == b1)
            return;
        Config.dimLevel = b1;
        Config.save();
        // The cached tile was built with the old alpha, so it must be dropped or paintTiles keeps
        // the previous dimming.
        if (DeviceInfo.supportsAlpha()) {
            icons[20] = null;
            icons[16] = null;
        }
        invalidate(2359418);
    }

    public final void paintBackground(PaintCanvas grx, int x, int y, int width, int height) {
        int dim =
                Config.dimLevel;
        if (dim > 0 && DeviceInfo.supportsAlpha() && DeviceInfo.alphaEnabled()) {
            int intensity = alphaLevels[Config.dimLevel];
            paintTiles(grx, x, y, width, height, intensity);
        }
    }

    private void paintTiles(PaintCanvas grx, int x, int y, int width, int height, int alpha) {
        if (!(DeviceInfo.supportsAlpha() && DeviceInfo.alphaEnabled())) {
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
                        LayoutUtil.withAlpha(alpha, img);
            } catch (Exception e) {
            }
        }
        grx.save();
        // The clip cuts off the parts of edge tiles that reach past the area. save/restore keeps
        // this clip from leaking into later painting.
        grx.clip(x, y, width, height);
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
     * Flag bits: 1 saves the theme and keeps the old one in lastTab, 2 clears cached images, 4
     * reloads images, 8 repaints, 16 applies colors. The palette is applied whenever the index
     * resolves. The return value is the resolved index, or the negative result when it does not
     * resolve.
     */
    public final int applyColorTheme(int requestedIndex, int flags) {
        int actualIndex = -1;
        if ((actualIndex = ImageCache.resolveTheme(requestedIndex)) >= 0) {
            if (((1 & flags) == 1) && Config.theme != actualIndex) {
                lastTab = Config.theme;
                Config.theme = (byte) actualIndex;
                Config.save();
            }
            Config.applyPalette(Config.palette);
            StringBuffer stylesheet =
                    new StringBuffer().append("color:#").append(
                            Integer.toHexString(Config.colors[142])).append(";");
            if (LayoutUtil.hasFlag(flags, 2))
                clearImageCache();
            if (LayoutUtil.hasFlag(flags, 4))
                ImageResolver.reload(2, null);
            if (LayoutUtil.hasFlag(flags, 8))
                invalidate(2359418);
            if (LayoutUtil.hasFlag(flags, 0x10))
                Config.applyColors();
        }
        return actualIndex;
    }

    public final int applyDefaultTheme(int index) {
        return applyColorTheme(index, 31);
    }

    public final void showIcon(BoxRenderer tab, int width, int height) {
        if (infoScreen == null)
            infoScreen = BoxRenderer.createMenu();
        if (infoScreen.shown)
            tab.hideMenu(infoScreen);
        else
            tab.showMenu(infoScreen, width, height);
    }

    private final void attachMenu(BoxRenderer tab) {
        if (!Platform.isMenuEnabled() || tab.isBusy())
            return;
        createProgressScreen();
        int contentHeight = 5;
        // The menu is centered on a fixed sample label's width and placed 5 pixels above the
        // context menu's top.
        int containerWidth = scrollY;
        String item = "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd";
        int contentWidth = containerWidth - LayoutUtil.stringWidth(flags2, item);
        int centeredX = contentWidth / 2;
        int centeredY =
                contextMenu.top() - contentHeight;
        tab.showMenu(dialogScreen, centeredX, centeredY);
        invalidate(2359418);
    }

    /**
     * A new menu is always built, so entries added to the old one are lost.
     */
    private void createProgressScreen() {
        if (dialogScreen != null) {
            dialogScreen = null;
        }
        dialogScreen = new Menu(-125);
        Platform.fillMenu(dialogScreen);
    }

    /**
     * Case-insensitive substring test, so "a.JAR.txt" also counts. An empty or null name gives
     * false.
     */
    public static boolean isJavaAppFile(String filename) {
        String extensions[] = {".jar", ".jad"};
        boolean flag = false;
        for (int i = 0; !LayoutUtil.isEmpty(filename) && i < extensions.length; i++) {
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
        if (LayoutUtil.isNotEmpty(s)) {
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
        if (!DeviceInfo.needsJarRename()) {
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

    public final void clearKeyState() {
        pushPage(2, 0);
    }

    /**
     * The field names "dwfn" and "dwurl" are what saveFiles later looks up. Renaming them here
     * breaks that lookup.
     */
    private void sendDownloadRequest(byte[] formAction, byte[] pageId, String fileUrl,
                                     String fileName, MenuItem menuA, MenuItem menuB, boolean escapeOnly, Object listener) {
        RenderState p;
        byte[] data;
        p = RenderState.newBlankPage();
        p.setKind(1);
        p.local = true;
        p.setMode(7);
        try {
            BoxRenderer tab = currentTab();
            Menu f = createFormWithListener(p, menuA, menuB, defaultForm, listener);
            f.owner = tab;
        } catch (Exception exception) {
        }
        RenderState p1 = p;
        try {
            short l = scrollY;
            p1.url = fileName;
            p1.beginBody();
            p1.beginBlock();
            p1.setAction(formAction);
            p1.addText(ImageCache.get(598));
            data = LayoutUtil.toBytes("dwfn");
            // Inputs are four pixels taller than the font and accept up to 1024 characters.
            int lineHeight = LayoutUtil.fontHeight(flags2) + 4;
            p1.addInput(0, data, null,
                    pageId, l, lineHeight, 1024, 1, 0, false, false, false, false);
            p1.addText(ImageCache.get(600));
            int id = p1.addField(LayoutUtil.toBytes(fileName), 1, 0, null, null);
            data = LayoutUtil.toBytes("dwurl");
            String url = fileUrl == "/" ? ImageCache.get(601) : fileUrl;
            byte[] bytes2 = LayoutUtil.toBytes(url);
            p1.addInputAt(id, data, data, bytes2, bytes2, null, -1, l,
                    lineHeight, 2, 0);
            Style style = new Style();
            style.set(4, 0xff0000, (byte) 17);
            p1.applyStyle(style);
            p1.newLine();
            p1.newLine();
            p1.addText(LayoutUtil.join("  ", ImageCache.get(621)));
            p1.newLine();
            if (escapeOnly) {
                p1.applyStyle(style);
                p1.addText(LayoutUtil.join(ImageCache.get(608), ImageCache.get(609)));
                p1.newLine();
            }
            p1.applyStyle(style);
            p1.addText(ImageCache.get(625));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(ImageCache.get(622));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(ImageCache.get(623));
            p1.newLine();
            p1.applyStyle(style);
            p1.addText(ImageCache.get(624));
            p1.newLine();
            p1.closeForm();
            p1.finish();
        } catch (Exception exception) {
        }
    }

    public final void onNavigate(RenderState page) {
        String pageName = "ext:pagesave";
        if (page.url.equals(pageName)) {
            pushPage(1, 1);
        } else {
            pushPage(1, 0);
        }
    }

    private final void saveCurrentPage() {
        RenderState p = currentTab().currentPage();
        try {
            Object data = this.currentTab().pendingDownload;
            boolean saved = saveFiles(data, p);
            if (saved) {
                closeCurrentPage();
                showPage(2);
                DownloadManager.instance.refresh();
            }
        } catch (Exception exception) {
            // An exception whose message is exactly "exist" gets its own message. Any other
            // failure shows the generic error through reset().
            if (exception.toString().trim()
                    .equals("java.lang.Exception: exist")) {
                int key = 605;
                Object o2 = null;
                String s = ImageCache.get(key);
                showMessage(s, (Displayable) o2);
            } else {
                reset();
            }
        }
    }

    public final void reset() {
        String lines[] = {ImageCache.get(603),
                ImageCache.get(604)};
        String title = ImageCache.get(606);
        showMessage(lines, 1, title);
        invalidate(2359418);
    }

    /**
     * showPage(1) runs before the check, even when the method then returns false.
     */
    private boolean saveFiles(Object data, RenderState page) {
        boolean saved = false;
        showPage(1);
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
            DownloadManager.add((String[]) data, DownloadManager.defaultDir, (byte) 0);
            saved = true;
        } else if (data instanceof String[][] && page != null) {
            Exception e = null;
            fields = page.content.formFields();
            // One failing row does not stop the rest. Only the first exception is kept for the
            // message, and "exist" failures get their own message.
            for (int i = 0; i < ((String[][]) data).length; i++) {
                try {
                    String url = PageFactory.lookup(fields[0], fields[1],
                            LayoutUtil.join("file", ("")
                                    + (i)));
                    if (!url.equals("")) {
                        DownloadManager.add(((String[][]) data)[i],
                                DownloadManager.defaultDir, (byte) 0);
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
                    reset();
                } else {
                    String s = ImageCache.get(383);
                    showMessage(s, (Displayable) null);
                }
            } else {
                // Shown when the batch had no error but no row was picked.
                if (!saved) {
                    String s1 = ImageCache.get(384);
                    showMessage(s1, (Displayable) null);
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
        BoxRenderer tab = currentTab();
        if (tab != null) {
            tab.pendingDownload = null;
            tab.pendingForm = null;
        }
        DeviceInfo.freeMemory();
    }
}
