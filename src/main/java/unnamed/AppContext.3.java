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

/**
 * Main application controller: holds the display, the open pages and builds the settings screens.
 */
public final class AppContext extends BaseScreen implements BrowserListener, CommandListener {

    public static int TabManager = -1;

    public Vector tabs = new Vector(3);
    public byte mode = 0;
    private int scrollOffset = 0;
    public WebClient webClient = null;
    public Display display = null;
    public BoxRenderer currentPage = null;
    public byte state = -1;
    public Vector pageList = new Vector(4);
    public static byte BIG_MEMORY = -1;
    public byte flag;
    public static byte FLAG_NONE = 0;
    public static int defaultColor = 16777215;
    public Menu defaultForm = null;
    public Menu bottomPane = null;
    public byte[] cacheBytes = null;
    public Stack navStack = new Stack();
    private static long lastKeyTime = 0L;
    private static boolean keyBlocked = false;
    public Hashtable settingsTable = null;
    public Image[] icons = new Image[25];
    public int focusIndex = 0;
    public int[] dimensions = new int[2];
    public short flags3 = 0;
    public static long timestamp = 0L;
    public static boolean enabled = true;
    public static boolean visible = true;
    public MenuItem backItem = new MenuItem(ImageCache.getString(324), (short) -88);
    public MenuItem exitCommand;
    public Command homeCommand2;
    public int actionCount = 0;
    private static byte flagNone = 0;
    public static String extraParam = "";
    public static String buildCode = "352";
    public static String brandCode = "GJ";
    // Maximum number of entries kept in the visit list
    private static byte MAX_PAGES_LIMIT_VALUE = 20;
    public Menu2 bottomLayout;
    public byte layoutPosition = 2;
    public short contentHeight;
    public Menu2 backgroundRenderer;
    public static boolean busy3;
    public short titleHeight;
    public Menu2 contextMenu;

    private void buildHandlerMenu() {
        RenderState form;
        (form = RenderState.create()).setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(ImageCache.getString(217));
        Style style1;
        (style1 = new Style()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        Style style3;
        (style3 = new Style()).set(22, 5000, (byte) 9)
                .set(24, 5000, (byte) 9);
        Image image = ImageCache.getImage(36);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(285), image, (byte) 116, (byte) 0);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(286), image, (byte) 117, (byte) 0);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(287), image, (byte) 118, (byte) 0);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(288), image, (byte) 119, (byte) 0);
        form.applyStyle(style3);
        // Each link is preceded by its own applyStyle(style3). The last byte argument is 0 for the
        // first five links and 1 for the last three.
        BoxRenderer.addLink(form, ImageCache.getString(2), image, (byte) 18, (byte) 0);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(322), image, (byte) 95, (byte) 1);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(564), image, (byte) 54, (byte) 1);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(283), image, (byte) 46, (byte) 1);
        form.setAddress("ext:handler_menu", null);
        form.addText("Handler Menu");
        form.closeBlock();
        form.finish();
        // Only a single item (command 24) is passed here, whereas the settings pages pass command
        // 100 first and command 24 second.
        createFormWithListener(form, null, new MenuItem(ImageCache.getString(436), (short) 24), null, null);
    }

    private void buildMiscPage() {
        RenderState form;
        (form = RenderState.create()).setPageType(25);
        addItem(form);
        createFormWithListener(form, null, new MenuItem(ImageCache.getString(436), (short) 24), null, null);
    }

    /**
     * Builds the main settings page.
     */
    private void buildMainSettingsPage() {
        RenderState form;
        (form = RenderState.create()).setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(ImageCache.getString(285));

        Style style1;
        (style1 = new Style()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight;
        // The row height is the font line height plus 4, e.g. 16 gives 20. Selects are 6 narrower
        // than the form, e.g. 240 gives 234.
        rowHeight = LayoutUtil.getLineHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        BoxRenderer.addCheckbox(form, ImageCache.getString(216), "6", Config.imagesEnabled);
        BoxRenderer.addCheckbox(form, ImageCache.getString(313), "33", Config.preloadMode == 1);
        BoxRenderer.addCheckbox(form, ImageCache.getString(227), "7", Config.copyMode == 1);
        form.addText(ImageCache.getString(198));
        form.newLine();
        byte[] bytes1 = LayoutUtil.toBytes("1");
        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        String[] options = {
                ImageCache.getString(199), ImageCache.getString(200), ImageCache.getString(
                201)};
        // The loop bound must match the length of options. A larger bound throws
        // ArrayIndexOutOfBoundsException, and a smaller one silently hides options. The same rule
        // applies to the bounds 9, 8 and 5 below. Each option's value is its index as a decimal
        // string, and the option whose index equals the Config field is preselected.
        for (int i = 0; i < 3; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.fontSize == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(ImageCache.getString(395));
        form.newLine();
        byte[] bytes2 = LayoutUtil.toBytes("36");
        form.addSelect(0, bytes2, bytes2, width, rowHeight, false, false, false);
        options = new String[]{
                ImageCache.getString(396), ImageCache.getString(397), ImageCache.getString(
                398), ImageCache.getString(399), ImageCache.getString(400)};
        for (int i = 0; i < options.length; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.wordSpacing == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(ImageCache.getString(546));
        form.newLine();
        form.addSelect(0, LayoutUtil.toBytes("11"), null, width, rowHeight, false, false, false);
        options = new String[]{
                ImageCache.getString(547), ImageCache.getString(548), ImageCache.getString(
                549),
                ImageCache.getString(550), ImageCache.getString(551), ImageCache.getString(
                552),
                ImageCache.getString(553), ImageCache.getString(554), ImageCache.getString(
                555)};
        for (int i = 0; i < 9; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.lineSpacing == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(ImageCache.getString(211));
        form.newLine();
        byte[] bytes3 = LayoutUtil.toBytes("2");
        form.addSelect(0, bytes3, bytes3, width, rowHeight, false, false, false);
        options = new String[]{
                ImageCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
        for (int i = 0; i < 8; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.pageSizeLimit == i);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(ImageCache.getString(202));
        form.newLine();
        byte[] bytes4 = LayoutUtil.toBytes("3");
        form.addSelect(0, bytes4, bytes4, width, rowHeight, false, false, false);
        options = new String[]{
                ImageCache.getString(203), ImageCache.getString(204), ImageCache.getString(
                205),
                ImageCache.getString(206), ImageCache.getString(207)};
        for (int i = 0; i < 5; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.imageQuality == i);
        }
        form.endSelect(0);
        form.newLine();
        if (NavigationBar.getInstance().isLargeLayout()) {
            form.addText(ImageCache.getString(243));
            form.newLine();
            byte[] bytes5 = LayoutUtil.toBytes("10");
            form.addSelect(0, bytes5, bytes5, width, rowHeight, false, false, false);
            options = new String[]{ImageCache.getString(244), ImageCache.getString(245)};
            // Option values are i + 1, so the two entries carry "1" and "2" and are compared with
            // layoutMode 1 and 2. This select only appears on large layouts.
            for (int i = 0; i <= 1; i++) {
                form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i + 1)
                        .getBytes(), null, Config.layoutMode == i + 1);
            }
            form.endSelect(0);
            form.newLine();
        }
        form.closeBlock();
        form.finish();

        createFormWithListener(form, new MenuItem(ImageCache.getString(325),
                (short) 100), new MenuItem(ImageCache.getString(324),
                (short) 24), null, null);
    }


    /**
     * Constructs a settings page with blocked content and image settings
     */
    private void buildBlockSettingsPage() {
        RenderState form = RenderState.create();

        form.setMode(1);
        form.setType(2);
        form.begin();

        form.setTitle(ImageCache.getString(286));

        Style style1;
        (style1 = new Style()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);

        Style style3 = new Style().set(41, 10000, (byte) 9).set(39, 1000, (byte) 9).set(
                40, 1000, (byte) 9).set(38, 1000, (byte) 9);

        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight = LayoutUtil.getLineHeight(form.font);
        rowHeight += 4;
        int width = form.width - 3 - 3;
        final int W = form.width - 3 - 3;

        // Checkboxes
        BoxRenderer.addCheckbox(form, ImageCache.getString(497), "25", !Config.powerSaving);
        BoxRenderer.addCheckbox(form, ImageCache.getString(221), "20", Config.bandwidthSaving == 1);

        // The memory limit select appears only on full-canvas devices.
        if (DeviceInfo.isFullCanvas()) {
            form.addText(ImageCache.getString(212));
            form.newLine();
            byte[] bytes = LayoutUtil.toBytes("18");
            form.addSelect(0, bytes, bytes, width, rowHeight, false, false, false);

            final String[] opts1 = {
                    "10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};

            // Falls back to the second option when the stored value is out of range
            final byte def = Config.memoryLimit % opts1.length == Config.memoryLimit ? Config.memoryLimit : 1;

            for (int i = 0; i < opts1.length; i++) {
                form.addOption(0, LayoutUtil.toBytes(opts1[i]), String.valueOf(i).getBytes(), null,
                        def == i);
            }

            form.endSelect(0);
            form.newLine();
        }

        form.addText(ImageCache.getString(219));
        form.newLine();
        byte[] bytes = LayoutUtil.toBytes("14");
        form.addSelect(0, bytes, bytes, width, rowHeight, false, false, false);

        String[] opts2 = {"", ImageCache.getString(477), ImageCache.getString(478), "Handler UA"};
        // Index 0 only pads the array and is never added. Starting at 1 makes the option values
        // "1" to "3" match userAgentType, so a userAgentType of 0 preselects no option.
        for (int i = 1; i < opts2.length; i++) {
            form.addOption(0, LayoutUtil.toBytes(opts2[i]), String.valueOf(i).getBytes(),
                    null, Config.userAgentType == i);
        }
        form.endSelect(0);
        form.newLine();

        BoxRenderer.addCheckbox(form, ImageCache.getString(222), "15", Config.speedMode != 0);

        form.applyStyle(style3);
        form.openBlock();

        final boolean notSet = LayoutUtil.isEmpty(Config.slowImageRules);
        String labelField = notSet ? ImageCache.getString(248) : Config.slowImageRules;
        byte[] label = LayoutUtil.toBytes("16");

        form.applyStyle(style3);
        form.addInput(0, label, label, LayoutUtil.toBytes(
                labelField), null, W, rowHeight, 64, 1, 1, 0);

        form.addText(ImageCache.getString(249));
        form.newLine();

        Style style4;
        (style4 = new Style()).set(4, 16711680, (byte) 17);
        form.applyStyle(style4);
        form.addText(ImageCache.getString(250));
        form.newLine();
        form.addText(ImageCache.getString(251));
        form.newLine();

        labelField = LayoutUtil.isEmpty(Config.imageRules) ? ImageCache.getString(252) : Config.imageRules;
        label = LayoutUtil.toBytes("17");

        form.addInput(0, label, label, LayoutUtil.toBytes(
                labelField), null, W, rowHeight * 3, 1024, 2, 1, 0);

        form.addText(ImageCache.getString(253));
        form.newLine();
        form.applyStyle(style4);
        form.addText(ImageCache.getString(254));
        form.newLine();

        form.closeBlock();
        form.closeBlock();
        form.finish();

        createFormWithListener(form, new MenuItem(ImageCache.getString(325),
                (short) 100), new MenuItem(ImageCache.getString(324),
                (short) 24), null, null);
    }

    /**
     * Builds the general settings page.
     */
    private void buildGeneralSettingsPage() {
        RenderState form = RenderState.create();

        form.setMode(1);
        form.setType(2);
        form.begin();
        form.setTitle(ImageCache.getString(287));


        Style style1;
        (style1 = new Style()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);
        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();
        int rowHeight = LayoutUtil.getLineHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        form.addText(ImageCache.getString(234));
        form.newLine();
        Style style3;
        (style3 = new Style()).set(4, 16711680, (byte) 17);
        form.applyStyle(style3);
        form.addText(ImageCache.getString(235));
        form.newLine();
        byte[] bytes1 = LayoutUtil.toBytes("35");
        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        // A null list gives a single preselected English option with no value. Otherwise the
        // integer division drops an incomplete trailing group, e.g. 7 entries give 2 options.
        String[] langList = ImageCache.loadLangList();
        if (langList != null) {
            // Entries come in groups of three: key, display name, and one more field
            for (int i = 0; i < (langList.length) / 3; i++) {
                String key = langList[i * 3];
                form.addOption(0, LayoutUtil.toBytes(langList[i * 3 + 1]), key.getBytes(),
                        null, LayoutUtil.sameText(key, Config.language));
            }
        } else {
            form.addOption(0, LayoutUtil.toBytes("English"), null, null, true);
        }
        form.endSelect(0);
        form.newLine();
        form.addText(ImageCache.getString(440));
        form.newLine();
        byte[] bytes2 = LayoutUtil.toBytes("34");
        form.addSelect(0, bytes2, bytes2, width, rowHeight, false, false, false);
        String[] options = {ImageCache.getString(442), ImageCache.getString(441)};
        for (int i = 0; i < 2; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Platform.getPageTurnMode() == i);
        }
        form.endSelect(0);
        form.newLine();
        if (DeviceInfo.isTouchScreen()) {
            form.addText(ImageCache.getString(482));
            form.newLine();
            byte[] bytes3 = LayoutUtil
                    .toBytes("37");
            form.addSelect(0, bytes3, bytes3, width, rowHeight, false, false, false);
            options = new String[]{
                    ImageCache.getString(483), ImageCache.getString(484), ImageCache.getString(
                    485)};
            for (int i = 0; i < options.length; i++) {
                form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i)
                        .getBytes(), null, Platform.screenMode == i);
            }
            form.endSelect(0);
            form.newLine();
        }
        BoxRenderer.addCheckbox(form, ImageCache.getString(214), "22",
                Config.isStatusBarShown());

        form.newLine();
        BoxRenderer.addCheckbox(form, ImageCache.getString(215), "24", Config.prebuildNav);
        // Vertical navigation can be set only on non-touch devices that support it.
        if (!DeviceInfo.isTouchScreen() && DeviceInfo.supportsVerticalNav()) {
            BoxRenderer.addCheckbox(form, ImageCache.getString(226), "26", Config.verticalNav);
        }
        BoxRenderer.addCheckbox(form, ImageCache.getString(223), "23", Config.alwaysOnline == 1);
        if (DeviceInfo.isTouchScreen()) {
            BoxRenderer.addCheckbox(
                    form, ImageCache.getString(540), "39", Config.autoSaveForm % 2 == 1);
        }
        if (!DeviceInfo.isTouchScreen()) {
            Style style5;
            (style5 = new Style()).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);
            form.applyStyle(style5);
            BoxRenderer.addLink(form, ImageCache.getString(455), ImageCache.getImage(36),
                    (byte) -103, (byte) 0);
        }
        form.closeBlock();
        form.finish();
        createFormWithListener(form, new MenuItem(ImageCache.getString(325),
                (short) 100), new MenuItem(ImageCache.getString(324), (short) 24), null, null);
    }

    /**
     * Display settings page
     */
    private void buildDisplaySettingsPage() {
        RenderState form = RenderState.create();

        form.setMode(1);
        form.setType(2);
        form.begin();
        form.setPageType(25);
        form.setTitle(ImageCache.getString(288));


        Style style1;
        (style1 = new Style()).set(22, 5000, (byte) 9).set(23, 5000, (byte) 9)
                .set(24, 5000, (byte) 9).set(25, 5000, (byte) 9);

        form.beginContent();
        form.applyStyle(style1);
        form.openBlock();

        int rowHeight = LayoutUtil.getLineHeight(form.font);
        rowHeight += 4;
        int width = form.width - 6;
        BoxRenderer.addCheckbox(form, ImageCache.getString(537), "38", Config.linearMode == 1);
        BoxRenderer.addCheckbox(form, ImageCache.getString(242), "31", Config.fastMode);

        form.newLine();
        form.addText(ImageCache.getString(230));
        form.newLine();
        byte[] bytes1 = LayoutUtil.toBytes("28");

        form.addSelect(0, bytes1, bytes1, width, rowHeight, false, false, false);
        String[] options = {
                ImageCache.getString(231), ImageCache.getString(232), ImageCache.getString(
                233)};
        for (int i = 0; i < 3; i++) {
            form.addOption(0, LayoutUtil.toBytes(options[i]), String.valueOf(i).getBytes(),
                    null, Config.resolution == i);
        }
        form.endSelect(0);
        form.newLine();
        Style style3;
        (style3 = new Style()).set(22, 5000, (byte) 9).set(24, 5000, (byte) 9);

        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(532), ImageCache.getImage(36),
                (byte) 17, (byte) 1);
        form.applyStyle(style3);
        BoxRenderer.addLink(form, ImageCache.getString(284), ImageCache.getImage(36),
                (byte) 34, (byte) 0);
        form.closeBlock();
        form.closeBlock();
        form.finish();
        createFormWithListener(form, new MenuItem(ImageCache.getString(325),
                (short) 100), new MenuItem(ImageCache.getString(324), (short) 24), null, null);
    }

    /**
     * Moves the URL to the front of the list, keeping at most ten entries.
     */
    public static void addToHistoryList(String url, Vector list) {
        if (LayoutUtil.isEmpty(url)) {
            return;
        }
        int size = list.size();
        // An existing copy at index 0 means nothing changes. A copy anywhere else is removed so
        // the URL appears only once.
        for (int i = 0; i < size; i++) {
            if (url.equals((String) list.elementAt(i))) {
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
    public static void recordVisit(RenderState page, String defaultUrl) {
        Vector vec = Config.visitHistory;

        // A null page or a page without a URL falls back to defaultUrl. Empty, "t:", internal and
        // command URLs are never recorded.
        String url = (page != null) && (page.url != null) ? page.url : defaultUrl;
        if (LayoutUtil.isEmpty(url) || url.startsWith("t:")
                || LayoutUtil.isInternalUrl(url) || url.startsWith("http://command/command=")) {
            return;
        }
        String str = null;
        try {
            // If getTitle throws, str stays null and the entry uses the URL as its title.
            str = page.getTitle();
        } catch (Exception e) {
        }
        DataNode entry;

        (entry = new DataNode()).title = LayoutUtil.isEmpty(str) ? url : str;
        entry.url = url;
        // The cast keeps only the low 8 bits of the first int in attributes[9], e.g. 300 becomes
        // 44.
        entry.type = (byte) ((int[]) page.attributes[9])[0];
        // The loop runs backwards so that removing index i does not shift entries that have not
        // been checked yet. Null entries and entries without a URL are skipped and kept.
        for (int i = vec.size() - 1; i >= 0; i--) {
            DataNode v = (DataNode) vec.elementAt(i);
            if ((v == null) || (v.url == null)) {
                continue;
            }
            if (v.url.equals(entry.url)) {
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
            if (DeviceInfo.exitAfterRequest()) {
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
            showMessage(ImageCache.getString(125), null);
            return;
        }
        if (result == 1 && DeviceInfo.closeAfterRequest()) {
            retryPendingOperation();
        }
    }

    private void retryPendingOperation() {
        // Only when triggerAction reports it did not handle the action are the browsed entries
        // refreshed and the application quit, in that order.
        if (!triggerAction((byte) -77, (byte) -1, null)) {
            refreshClearBrowsed();
            quit();
        }
    }

    public static void clearSavedState() {
        // Releases the pending key and value before clearing them, because clearing first would
        // pass nulls to releasePending.
        LayoutUtil.releasePending(LayoutUtil.pendingKey, LayoutUtil.pendingValue);
        LayoutUtil.pendingKey = null;
        LayoutUtil.pendingValue = null;
    }

    /**
     * @return 1 if the platform accepted the request, 0 if not, 2 if it failed
     */
    private final int launchPlatformRequest(String url) {
        // Any Throwable, including one from URL processing before the request, gives 2.
        try {
            final String newUrl = HandlerCanvas.processUrlDefault(url);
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
        LayoutUtil.showAlert(display, message, fallback != null ? fallback : display
                .getCurrent());
    }

    public final void showNotice(String message) {
        showMessage(message, null);
    }

    /**
     * The hint is shown only while flagNone is 0.
     */
    public final void setHint(String hint) {
        if (flagNone == 0) {
            showMessage(hint, null);
        }
    }

    public final void openOptions() {
        showMessage(ImageCache.getString(76), null);
    }

    public final void showAboutPage() {
        showMessage(ImageCache.getString(78), null);
    }

    private void layoutTabs() {
        // With an active range selection, the selected text is sent instead of the page address.
        // The return keeps the two from both being sent.
        if (RangeFinder.getInstance().isActive()) {
            sendText(null, RangeFinder.getInstance()
                    .getSelectedText(), null);
            return;
        }
        final BoxRenderer tab = currentTab();
        final RenderState f2 = tab.getForm();
        String t = f2.url;
        final StringBuffer sb = new StringBuffer();

        // An empty page URL is replaced by a fixed portal address. The sent text is the address, a
        // space, and the "(Mobile Navigator)" suffix.
        t = LayoutUtil.isEmpty(t) ? "http://wap.portal.example" : t;

        sb.append(t).append(" ").append("(Mobile Navigator)");
        sendText(null, sb.toString(), null);
    }

    public final void returnToStartPage() {
        final BoxRenderer first = currentTab();
        // currentTab may be null here, so a missing tab counts as not modal. A modal tab is closed
        // before navigating so the start page is not opened beneath it.
        final boolean fillScr = first != null ? first.isModal() : false;
        if (fillScr) {
            first.close();
        }
        // A flag of 1 has its pending task handled and is reset before the start page loads.
        if (this.flag == 1) {
            hasPendingTask();
            this.flag = 0;
        }
        openUrl("ext:startpage", 0);
    }

    public final boolean checkMemory(int keyCode) {
        // True when memory is not low, so no freeing is attempted. Otherwise the result of the
        // freeing run is returned.
        boolean consumed = true;
        if (DeviceInfo.getInstance().isLowMemory(keyCode)) {
            consumed = dispatchKeyToHandlers(keyCode);
        }
        return consumed;
    }

    /**
     * Frees memory step by step until enough is available; after a failed run further attempts
     * are refused for eight seconds.
     */
    private boolean dispatchKeyToHandlers(int keyCode) {
        int cnt = 0;
        boolean handled = false;
        long now = System.currentTimeMillis();
        // A failed run at t=0 makes a call at t=5000 return false at once without freeing
        // anything. A call at t=8000 or later runs all the passes again.
        if (keyBlocked) {
            long dt = now - lastKeyTime;
            if (dt < 8000L) {
                return false;
            }
        }
        keyBlocked = false;

        do {
            switch (cnt) {
                case 0:
                    RenderState form = null;
                    try {
                        form = currentTab().getForm();
                    } catch (Exception e) {
                    }
                    ImageResolver.clearByMode(1, form);
                    ImageResolver.clearByMode(2, null);
                    ImageCache.trimCache();
                    DeviceInfo.collectGarbage();

                    break;
                case 1:
                    final int sz = pageList.size();
                    // Row 0 holds each page's index in pageList and row 1 its page count. The
                    // pages are then tried in the order that sortByColumn gives for these rows.
                    final int[][] srt = new int[2][sz];
                    for (int i = 0; i < sz; i++) {
                        BoxRenderer page = (BoxRenderer) pageList.elementAt(i);
                        srt[0][i] = i;
                        srt[1][i] = page.pages.size();
                    }
                    final int[][] data = LayoutUtil.sortByColumn(srt);
                    int[] order = data[0];
                    final int sz2 = order.length;
                    for (int j = 0; j < sz2; j++) {
                        final BoxRenderer tab = (BoxRenderer) pageList.elementAt(order[j]);
                        if (tab != null) {
                            // handleKey receives the pass number (always 1 here). The first page
                            // that reports success ends this pass.
                            handled = tab.handleKey(keyCode, cnt);
                            if (handled) {
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    clearImageCache();
                    RenderState.resourceCache.clear();
                    DeviceInfo.collectGarbage();
                    break;
                default:
                    break;
            }
            if (!handled) {
                handled = !DeviceInfo.getInstance().isLowMemory(keyCode);
            }

            // A successful run returns here, so keyBlocked stays false and the next call is not
            // delayed.
            if (handled) {
                return handled;
            }
            if (cnt == 0x03) {
                break;
            }
            cnt++;
        } while (true);
        // This is reached only when all four passes leave memory low. That starts the eight-second
        // block checked above.
        keyBlocked = true;
        lastKeyTime = System.currentTimeMillis();
        return handled;
    }

    /**
     * True when memory is not low at this request size, or when the freeing run succeeds.
     */
    public final boolean getParentPage() {
        return checkMemory(131072);
    }

    private int mapKeyCode2(int keyCode) {
        // The key is translated unless a selection is active or the raw code is to be kept
        int result = keyCode;
        boolean useKvm;
        if (Selection.isActive() || Selection.isActive()) {
            useKvm = false;
        } else if (Platform.usesNativeKeys()
                && (!NetworkMonitor.accepts(keyCode) || isFullScreen() || bottomLayout.state == 0)) {
            useKvm = false;
        } else {
            useKvm = true;
        }

        if (useKvm) {
            result = Platform.translateKey(keyCode);
        }
        return result;
    }
}
