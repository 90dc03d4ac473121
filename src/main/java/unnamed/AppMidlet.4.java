package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AppMidlet extends ScreenshotCanvas implements BrowserListener, CommandListener {

    public static int TabManager = -1;

    public Vector tabs = new Vector(3);
    public byte mode = 0;
    private int FN_selected = 0;
    public WebClient webClient = null;
    public Display display = null;
    public PageStack currentPage = null;
    public byte state = -1;
    public Vector pageList = new Vector(4);
    public byte pageMode;
    public static int[] sizeTable = null;
    public static int[] offsetTable = null;
    public static byte launchType = 0;
    public static byte displayType = 0;
    public static byte networkType = 0;
    public LayoutInfo layoutInfo = null;
    public Vector pendingItems = null;
    public static String inputText = "";
    public Hashtable settingsTable = null;
    public short statusCode = 0;
    public static long startTime;
    public MenuEntry defaultEntry = new MenuEntry(Resources.getString(323), (short) -89);
    public MenuEntry extraEntry;
    private Command backCommand3;
    public Command menuCommand;
    public Command aboutCommand;
    public Command homeCommand2;
    public Command cancelCommand3;
    private Command backCommand4;
    public Stack pageStack = new Stack();
    public static String deviceName = "";
    public static String midpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String platformName = "";
    public static String dataVersionParam = "?dataver=pb";
    public static String channelId = "";
    public static String subChannel = "";
    public static String buildTag = "";
    public static String serviceParam = "";
    public static String buildNumber = "352";
    public static String productName = "UCBrowser";
    public static boolean firstLaunch = true;
    public byte layoutStyle = 2;

    // Clears each kind of stored data whose flag is set and reports when anything was selected.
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
                    if (StringUtil.isFlagSet(1, 1)) {
                        page.moveDown();
                    }
                    if (StringUtil.isFlagSet(1, 2)) {
                        page.clearPages();
                    }
                    if (StringUtil.isFlagSet(1, 4)) {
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
                StatsCollector.getInstance().reset();
                openUrlInPage("u:cc", 0, 0, createTab((byte) 1, null, (byte) 0));
            }
            if (clearCacheData) {
                DataUtil.clearCache();
            }
            if (resetAll) {
                AppConfig.resetSettings();
                AppConfig.applyDefaults();
                clearImageCache();
                initApp();
                AppConfig.save();
            }
            if (clearAccounts) {
                AppConfig.clearAccounts();
            }
            if (clearVisited) {
                UrlHistory.getInstance().clearTemporary();
            }
            if (anySelected) {
                showMessage(Resources.getString(96), this);
                ParseListener.pendingCount = 0;
            }
        } catch (Throwable throwable) {
        }
    }

    private void reloadHome() {
        clearHistory();
        showMessage(Resources.getString(96), this);
    }

    private static void clearHistory() {
        inputText = "";
        AppConfig.searchHistory.removeAllElements();
        AppConfig.searchHistory.trimToSize();
    }

    private static void refreshCacheState() {
        boolean show = Platform.isTouchDevice() && AppConfig.shortcutBarEnabled &&
                !WebClient.mainCanvas.currentTab().isFullScreen() && !AppMidlet.isRtlLocale2();
        ItemList.getInstance().show(show);
    }

    public static final boolean isRtlLocale2() {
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
            text = text.substring(0, 1023);
        }
        form.append(new TextField("", text, 1024, 0));
        form.addCommand(backCommand3);
        form.addCommand(cancelCommand3);
        form.addCommand(menuCommand);
        form.addCommand(aboutCommand);
        form.addCommand(homeCommand2);
        form.addCommand(backCommand4);
        form.setCommandListener(this);
        try {
            if (getHelper().searchEngines != null && getHelper().searchEngines.size() != 0) {
                ChoiceGroup choiceGroup = new ChoiceGroup(Resources.getString(99), 1);
                form.append(choiceGroup);
                int size = getHelper().searchEngines.size();
                
                int selected = 0;
                for (int i2 = 0; i2 < size; i2++) {
                    Object entry[] = (Object[]) getHelper().searchEngines.elementAt(i2);
                    String s = (String) entry[0];
                    
                    choiceGroup.append(s, (Image) entry[2]);
                    if (s.equals(getHelper().currentEngine)) {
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
        createProgressScreen();
        AppConfig.save();
        initApp();
        clearImageCache();
        applyScreenMode(true);
        refreshLayout();
        this.addFlagsAndRepaint(2359418);
    }

    public final void navigateTo(String url) {
        openUrl(url, 0);
    }

    public final void openUrl(String url, int flags) {
        openUrlInPage(url, flags, 0, currentTab());
    }

    public final void openUrlInPage(String url, int flags, int targetMode, PageStack page) {
        Object[] urlParams = DataUtil.createRequest(url, flags);
        int targetFlags = DataUtil.targetFlags(flags);
        Object[] targetParams = DataUtil.createTarget(page, targetMode, targetFlags);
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
            int requestMode = DataUtil.resolveMode(modes[0], url, board != null && board.isFrame(), (byte) loadType);
            modes[0] = requestMode;
            resultBoard.requestData = request;
            
            if (page.depth == 3) {
                page.depth = 0;
            } else if (page.depth == 2 && page == currentTab() && board.hasFlag(25)) {
                while ((pageStack != null) && (pageStack.size() > 0)) {
                    pushMenu((PageStack) pageStack.pop());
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
                page.setScroller(created);
            } else { 
                page.gestureHandler = created;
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
        } else if (send != 2 && openBookmark(requestMode, url, page)) {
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
                    startRequest(request, target);
                }

                return true;
            } else if (url != null && url.startsWith("ext:") && targetType != -2) {
                if ("ext:bmk".equals(url)) {
                    dispatchKey((byte) 4);
                } else if ("ext:shortcut_key".equals(url)) {
                    request[0] = "ext:lp:lp_help#key";
                } else if ("ext:sms".equals(url)) {
                    dispatchCommand((byte) 43, (byte) -1, request);
                    return true;
                } else if ("ext:startpage".equals(url)) {
                    moveToNextTab();
                    return true;
                } else if ("ext:back".equals(url)) {
                    dispatchKey((byte) 12);
                    return true;
                } else if ("ext:upload_favo".equals(url)) {
                    request[0] = "u:bsu";
                } else if ("ext:dwsave".equals(url)) {
                    dispatchCommand((byte) 103, (byte) -1, board);
                    return true;
                } else if ("ext:ds".equals(url)) {
                    dispatchCommand((byte) 105, (byte) -1, board);
                    return true;
                } else if ("ext:pagesave".equals(url)) {
                    // 保存网页
                    dispatchCommand((byte) 108, (byte) -1, board);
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
                        onAction(page, extractDownloadUrl(url), (byte) 0);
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

                            dispatchCommand((byte) 31, (byte) -128, shareText);
                            return true;
                        }

                        if (url.equals("ext:manager_theme")) {
                            closeCurrentTab();
                            dispatchKey((byte) 6);
                            return true;
                        }

                        if (url.equals("ext:clear_history")) {
                            closeCurrentTab();
                            dispatchKey((byte) 34);
                            return true;
                        }

                        if (url.equals("ext:handler_menu")) {
                            HandlerCanvas.instance.showMenu();
                            return true;
                        }

                        if (url.equals("ext:clear_data")) {
                            dispatchKey((byte) 34);
                            return true;
                        }

                        if (url.equals("ext:reset_default")) {
                            dispatchKey((byte) 46);
                            return true;
                        }

                        if (url.equals("ext:feed_back")) {
                            closeCurrentTab();
                            updateFlags(2359418);
                            dispatchKey((byte) 95);
                            return true;
                        }

                        if (url.equals("ext:help_page")) {
                            closeCurrentTab();
                            dispatchKey((byte) 7);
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
                                        tabPage.addPage(curTabPage);
                                    }

                                    if (hashIndex > 0) {
                                        modes[0] = 0;
                                        targetInfo[0] = -2;
                                        startRequest(request, target);
                                    }

                                    page.showPage(curTabPage);
                                    refreshScreen();
                                    return true;
                                }
                                if (url.startsWith("ext:cp:")) {
                                    openPage(url.substring("ext:cp:".length(), url.length()), this);
                                    return true;
                                }
                                if (url.startsWith("ext:sms")) {
                                    String smsData = url.substring(8);
                                    String[] smsFields = new String[3];
                                    String[] parts = StringUtil.split(smsData, "|");
                                    smsFields[1] = parts.length > 0 && parts[0] != null ? parts[0] : "";
                                    smsFields[0] = parts.length > 1 && parts[1] != null ? parts[1] : "";
                                    smsFields[2] = parts.length > 2 && parts[2] != null ? parts[2] : "";
                                    dispatchCommand((byte) 41, (byte) -128, smsFields);
                                    return true;
                                }
                                if (url.startsWith("ext:wo:")) {
                                    if (hasPages()) {
                                        closeCurrentTab();
                                    }

                                    findMenu(url.substring(7));
                                    refreshScreen();
                                    return true;
                                }

                                if (url.equals("ext:nw")) {
                                    KeyMapper.getInstance().show();
                                    return true;
                                }

                                if (url.startsWith("ext:check_network")) {
                                    dispatchKey((byte) 39);
                                    return true;
                                }

                                if (url.startsWith("ext:settings")) {
                                    if (CacheManager.isTrustedHost(page.getCurrentItem().url)) {
                                        int optionIndex = url.indexOf("/scan_before_dl");
                                        if (optionIndex != -1) {
                                            if (url.indexOf("|false|", optionIndex) != -1) {
                                                AppConfig.scanBeforeDownload = false;
                                                showNotice(Resources.getString(241));
                                            }
                                        } else {
                                            optionIndex = url.indexOf("/pre_read_www");
                                            if (optionIndex != -1) {
                                                if (url.indexOf("|false|", optionIndex) != -1) {
                                                    AppConfig.disableOption(1);
                                                    showNotice(Resources.getString(247));
                                                } else if (url.indexOf("|true|", optionIndex) != -1) {
                                                    AppConfig.enableOption(1);
                                                    showNotice(Resources.getString(246));
                                                }
                                            }
                                        }

                                        AppConfig.save();
                                    }

                                    return true;
                                }

                                if (url.startsWith("ext:use_theme:")) {
                                    dispatchCommand((byte) 15, (byte) -128,
                                            url.substring("ext:use_theme:".length()));
                                    return true;
                                }

                                if (url.startsWith("ext:delete_theme:")) {
                                    dispatchCommand((byte) 16, (byte) -128,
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
                                    showAdSlot(title, firstLabel, new Object[]{request, target, firstExtra}, secondLabel,
                                            new Object[]{secondRequest, target, secondExtra});
                                    return true;
                                }

                                if (url.startsWith("ext:fresh_us_data")) {
                                    if (CacheManager.isTrustedHost(page.getCurrentItem().url)) {
                                        triggerAction((byte) -56, (byte) -1, (Object) null);
                                    }

                                    return true;
                                }

                                if (url.startsWith("ext:add_favorite")) {
                                    openSearchPanel();
                                    return true;
                                }

                                if (url.startsWith("ext:dwo_new:")) {
                                    reloadPage();
                                    StorageManager downloads = StorageManager.instance;
                                    downloads.addTask(url);
                                    downloads.showList();
                                    return true;
                                }

                                if (url.startsWith("ext:dwlist_offline")) {
                                    closeCurrentTab();
                                    reloadPage();
                                    StorageManager.instance.showList();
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
                            ParseListener.addParam((Object) key, 1);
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
                        ? false : openPageFromBytes(url, page);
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
    
}
