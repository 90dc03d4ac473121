/*
 * Keeps the bookmark list as a static Vector whose index 0 is a placeholder row, stores it as one
 * binary record through AppConfig, and shows, edits and rearranges it as Board pages. Entries form
 * a tree through id and parentId, with -1 as the root. renderPage lists the children of
 * selectedId, paintItem draws each row from the index stored with it, and getSelected maps the
 * focused row back to an entry. Soft keys, menu codes and key events go through the two
 * handleCommand methods, which change the Vector, call save() and then rebuild the shown catalog
 * through openCatalog. importData, finishImport, exportEntries and loadDefaults convert between
 * the stored list and a text form of backquote-separated records with pipe-separated fields.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one shown list. The static bookmarks Vector, nextId, loaded, canInit and
 * pendingData are shared by every instance, so a change made through one view is seen by all of
 * them.
 */
public final class Bookmarks extends BaseScreen {

    private Command2 optionsCommand = null;
    private Command2 backCommand = null;
    /**
     * saveButton and cancelButton are the soft keys while an editor or the catalog chooser is
     * shown. A single pair serves every form, and the save handler tells the forms apart by
     * page.address.
     */
    private Command2 saveButton = null;
    private Command2 cancelButton = null;
    /**
     * Created only in mode 2, where it is the left soft key and opens the focused entry.
     */
    private Command2 backButton = null;
    /** 数据是否已修改(统计所有修改) */
    private boolean changed = false;

    /**
     * 加载到内存中的数据
     */
    public static Vector bookmarks = new Vector();

    /**
     * 当前最大的id号码
     */
    private static short nextId = 1;

    /**
     * Fixed at construction. 4 draws into an existing page and never closes it. 2 puts backButton
     * on the left and closes the view after a save or cancel. Any other value shows the options
     * menu and redraws the catalog after a save.
     */
    private int mode = 0;

    /**
     * Popup that activateMenu shows over a focused row. Its item codes 6, 11, 12 and -35 are cases
     * of handleCommand(byte, Object).
     */
    private Menu contextMenu = null;    
    /**
     * Set by updateState to 1, 0 or -1. renderPage restores focusHash and pendingScroll only while
     * it is 0 or -1, so a pending focus waits out commands that set 1.
     */
    private byte moveState = 0;

    /**
     * 数据是否被加载
     */
    public static boolean loaded = false;

    /**
     * 允许初始化页面
     */
    private static boolean canInit = true;

    /**
     * Text appended by importData across calls and consumed by finishImport, which sets it back to
     * null after a normal run.
     */
    private static StringBuffer pendingData = null;

    /** Catalog shown now (-1 is the root) and its path, for the title. */
    private short selectedId = -1;
    private String selectedPath = null;

    /** Hash of the entry to focus again after the next render, or -1. */
    private int focusHash = -1;

    /** Scroll position to restore after the next render, or -1. */
    private int pendingScroll = -1;

    /**
     * Uses mode 2.
     */
    public Bookmarks(AppMidlet midlet, PageStack stack){
        this(midlet, stack, 2);
    }

    /**
     * initMenu runs in every mode except 2, which gets backButton instead of the options menu.
     * Mode 4 assigns no rightCommand here; openCatalog sets it once a folder is shown.
     */
    public Bookmarks(AppMidlet midlet, PageStack stack, int mode) {
        super(midlet, stack);
        this.mode = mode;
        this.optionsCommand = new Command2(Resources.getString(4), (short)-1);
        this.backCommand = new Command2(Resources.getString(5), (short)-1);
        this.saveButton = new Command2(Resources.getString(19), (short)-1);
        this.cancelButton = new Command2(Resources.getString(5), (short)-1);
        if (mode == 4) {
            this.initMenu();
            this.leftCommand = optionsCommand;
        }
        else if (mode == 2) {
            this.backButton = new Command2(Resources.getString(22), (short)-1);
            this.leftCommand = backButton;
            this.rightCommand = backCommand;
        }
        else {
            this.initMenu();
            this.leftCommand = optionsCommand;
            this.rightCommand = backCommand;
        }
        // Built in every mode, although activateMenu shows it only when the view is embedded.
        this.contextMenu = new Menu(-120);
        this.contextMenu.addItem(Resources.getString(28), 6);
        this.contextMenu.addItem(Resources.getString(9), 11);
        this.contextMenu.addItem(Resources.getString(13), 12);
        this.contextMenu.addItem(Resources.getString(32), -35);
    }

    /**
     * Embedded means mode 4, where the view rebuilds currentPage in place instead of pushing new
     * pages.
     */
    private final boolean isEmbedded() {
        return (this.mode == 4);
    }

    /**
     * Embedded views follow whichever tab is current, because open(Board) creates them with a null
     * stack.
     */
    private final PageStack getStack() {
        if (this.isEmbedded()) {
            return this.midlet.currentTab();
        }
        return this.stack;
    }

    /**
     * Embedded views work on the page they were attached to. Other views work on the top page of
     * their stack.
     */
    private Board getCurrentPage() {
        if (this.isEmbedded()) {
            return this.currentPage;
        }
        return this.getStack().getCurrentPage();
    }

    /**
     * An embedded view reuses currentPage and raises its revision before it is rebuilt. Other
     * views get a fresh Board, which showPage pushes.
     */
    private final Board createPage() {
        if (this.isEmbedded()) {
            this.currentPage.revision++;
            return this.currentPage;
        }
        return Board.create();
    }

    /**
     * Pushes the page onto the current tab, or, when embedded, shows the tab's current page again
     * so the content rebuilt in place appears.
     */
    private final void showPage(Board page) {
        PageStack stk = AppMidlet.getInstance().currentTab();
        if (!this.isEmbedded()) {
            stk.pushPage(page);
        }
        else {
            stk.show(stk.getCurrentPage());
        }
        // The soft keys follow the commands this view has just set.
        this.midlet.updateMenus();
    }

    /**
     * Has an effect only for an embedded view with a page. It resets currentPage and sets type 9
     * and style bits 2 and 4 (value 6) before openFolder, buildEditor or the catalog chooser
     * rebuild it.
     */
    private final void initPage() {
        if (!this.isEmbedded() || this.currentPage == null) {
            return;
        }
        this.currentPage.setActive(true);
        this.currentPage.reset();
        this.currentPage.styleFlags |= 6;
        this.currentPage.setType(9);
        this.currentPage.prepare();
    }

    /**
     * Records, before a command runs, where focus and scroll should return when the list is drawn
     * again. Code 12 skips getSelected: the delete case picks a sibling as focusHash itself and
     * calls updateState(12) only after the entry is removed.
     */
    private void updateState(int code) {
        BookmarkEntry selected = null;
        if (code != 12) {
            selected = this.getSelected();
        }
        switch (code) {
            case 11:
            case 21:
            case 22:
            case 1:
            case 13:
            case 14:
            case 12:
            case 15:
            case 53:
            case 2:
            case 3:
                // Codes 11, 21, 22, 1, 53 and 15 set moveState 1 and the rest set 0. For example,
                // code 13 sets 0 and keeps the moved entry's hash, so the next renderPage puts
                // focus back on it. Code 11 sets 1, so the saved focus waits while the editor is
                // open.
                this.moveState = (byte)(code == 11
                    || code == 21 || code == 22
                    || code == 1 || code == 53 || code == 15 ? 1 : 0);
                if (selected != null) {
                    this.focusHash = selected.hashCode();
                }
                this.pendingScroll = this.currentPage.scrollPos;
                break;
            // -7, -6 and -1 set moveState -1, which lets renderPage apply whatever focus and
            // scroll were saved. Callers pass -1 after a cancel, a save or a merge.
            case -7:
            case -6:
            case -1:
                this.moveState = -1;
                break;
        }
    }

    /**
     * Shows the root catalog in a page that is already open (the favourites page of the start
     * page), keeping the page's address and title.
     */
    public void attach(Board page) {
        // currentPage is what getCurrentPage and updateState use from now on for this view.
        this.currentPage = page;
        this.load();
        this.selectedId = -1;
        this.selectedPath = "/";
        this.renderPage(page);
    }

    /**
     * Renders the root catalog inline into a page its caller is still building (the
     * "favor_admin" block of a start page). Option bit 32 keeps renderPage from beginning and
     * finishing the page.
     */
    public final void attachAdmin(Board page) {
        // The bit stays set on the page, so later renders of the same page also skip begin and
        // finish.
        page.options |= 32;
        this.attach(page);
    }

    /** Forgets the loaded list, so the next load() or open(Board) reads the stored bookmarks again. */
    public static void clearCache() {
        // With canInit true again, open(Board) builds a new embedded view the next time a
        // favourites page is shown.
        loaded = false;
        canInit = true;
    }

    /**
     * Shows the root with path "/" in the given page. Unlike openCatalog, it changes no soft keys
     * and pushes nothing.
     */
    public final void showRoot(Board page) {
        this.openFolder(page, "/", (short)-1);
    }

    /**
     * 加载书签数据
     */
    public final synchronized void load() {
        // Reads storage once, until clearCache resets loaded, and puts selectedId back to the root
        // before the list is replaced.
        if (loaded == false) {
            this.selectedId = -1;
            Bookmarks.loadData();
            loaded = true;
        }
    }

    /**
     * 构造书签列表界面
     * 
     * @param page
     *            书签列表了页面
     */
    public final void renderPage(Board page) {
        page.renderFlags |= 5;
        
        // false for pages from attachAdmin, which their caller begins and finishes.
        boolean wholePage = !StringUtil.hasFlag(page.options, 32);
        
        AppMidlet.getInstance().prepareRender();
        if (wholePage) {
            page.begin();
        }

        int size = bookmarks.size();
        int count = 0;
        // Inside a catalog, the placeholder becomes the first row. Its id is set to the shown
        // catalog's parent, and type 3 gives it bit 1, so opening it as a catalog goes up one
        // level. Bit 2 makes edit, delete, move-to-catalog and findDuplicate skip it.
        if (this.selectedId != -1) {
            // 第0项作为返回上级目录的条目
            BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(0);
            entry.id = Bookmarks.findById(this.selectedId).parentId;
            entry.parentId = this.selectedId;
            entry.type = 3;
            count++;
            // Passes index 0 and row number 0, the same pair that paintItem reads from its tag as
            // index and row number.
            CacheManager.addSizeRow(page, 0, 0);
        }
        page.focusBlock = page.rootBlock;
        // At the root, an image and a link to ext:lp:lp_history come before the entries.
        if (this.selectedId == -1) {
            Image img = Resources.getImage(76);
            if (img != null) {
                page.addImage(StringUtil.toBytes("ext:li:76"), null, null, img.getWidth(), img.getHeight(), 3);
            }
            page.beginLink("ext:lp:lp_history", null);
            page.addText(Resources.getString(44));
            page.endLink();
            page.newLine();
        }
        // Rows follow Vector order, so a catalog shows its children in the order they sit in
        // bookmarks. reorderItem and moveItem work by changing that order.
        for (int i = 1; i < size; i++) {
            BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(i);
            int hash = entry.hashCode();
            if (entry.parentId == this.selectedId) {
                CacheManager.addSizeRow(page, i, count++);
                // A match puts focus on the row just added, the last child of rootBlock. The hash
                // is then cleared so later renders do not pull focus back. The match uses the
                // entry object's hashCode.
                if (this.focusHash == hash && (this.moveState == -1 || this.moveState == 0)) {
                    page.focusBlock = page.rootBlock;
                    page.focusIndex = page.rootBlock.childCount - 1;
                    this.focusHash = -1;
                }
            }
        }
        // At the root, a control for ext:e:u:bsc ends the page in a block with its own style.
        if (this.selectedId == -1) {
            CssStyle attr = new CssStyle();
            attr.set(38, 300, (byte)3);
            attr.set(16, 8, (byte)16);
            page.setStyle(attr);
            page.beginBlock();
            byte[] id = StringUtil.toBytes("ext:e:u:bsc");
            page.addControl(page.createControl(id, 1, 0, null, null), null, Resources.getString(27), page.font);
            page.endBlock();
        }
        // Scroll is restored only after focus has been placed and only in a settled state. Both
        // scrollTarget and scrollPos take the value, and pendingScroll is cleared so it applies
        // once.
        if (this.pendingScroll != -1 && page.focusBlock != null && page.focusIndex != -1) {
            if (this.moveState == -1 || this.moveState == 0) {
                page.scrollTarget = page.scrollPos = this.pendingScroll;
                this.pendingScroll = -1;
            }
        }
        // With no focus placed yet, focus goes to row 1 in a catalog that has more than the " .. "
        // row, and to row 0 otherwise. Example: " .. " plus two entries gives childCount 3 and
        // focus 1, the first real entry.
        if (page.focusBlock != null && page.focusIndex == -1) {
            int focus = page.focusBlock.childCount > 1 && this.selectedId != -1 ? 1 : 0;
            page.defaultFocus = focus;
            page.focusIndex = focus;
        }
        // Focus is applied to the form after finish.
        if (wholePage) {
            page.finish();
            page.form.focus(page.focusBlock, page.focusIndex, 0);
        }
    }

    /**
     * Sets address ext:bmk and a title made from string 3 formatted with " " plus the path, which
     * is blank at the root, then renders. Any exception is dropped and leaves the page as far as
     * it was built.
     */
    private void openFolder(Board page, String url, short id) {
        this.initPage();
        this.selectedPath = url;
        this.selectedId = id;
        try {
            page.setAddress("ext:bmk");
            page.setTitle(StringUtil.format(Resources.getString(3), (new StringBuffer()).append(" ").append(selectedId == -1 ? "" : selectedPath).toString()));
            this.renderPage(page);
        }
        catch (Exception e) {
        }
    }

    /**
     * Linear scan from index 1, so the placeholder is never returned. If ids repeat, the first
     * match wins. Returns null when no entry has the id.
     */
    private static BookmarkEntry findById(int id) {
        int size = bookmarks.size();
        for (int i = 1; i < size; i++) {
            BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(i);
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Direct children only, in Vector order. The result is an empty array, never null, when there
     * are none.
     */
    private static BookmarkEntry[] findChildren(int id) {
        int size = bookmarks.size();
        Vector vect = new Vector();
        for (int i = 1; i < size; i++) {
            BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(i);
            if (entry.parentId == id) {
                vect.addElement(entry);
            }
        }
        BookmarkEntry[] entries = new BookmarkEntry[vect.size()];
        vect.copyInto(entries);
        return entries;
    }

    /**
     * 输出所有目录供选择判断
     */
    private void addCatalogOptions(Board page) {
        // Builds a select named "cl": the root with value "-1" comes first, then every catalog
        // (type bit 1) by id. The shown catalog, if any, is preselected, so a new bookmark
        // defaults to the current folder.
        page.beginSelect(0, "cl", page.font, false);
        page.addOption(Resources.getString(24), "-1", false);
        int size = bookmarks.size();
        for (int i = 1; i < size; i++) {
            BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(i);
            if ((entry.type & 1) == 1) {
                boolean selected = false;
                if (entry.id == this.selectedId) {
                    selected = true;
                }
                page.addOption(entry.name, String.valueOf(entry.id), selected);
            }
        }
        page.endSelect(0);
    }

    /**
     * Field names read back by the save handler: n is the name, v the URL, cl the catalog of a new
     * bookmark, i the id being edited and w the flag for a bookmark marked with bit 16. The
     * address ext:bmk plus the action tells that handler which form is open.
     */
    private void buildEditor(Board page, int mode, String name, String url, int id) {
        this.initPage();
        try {
            String action = null;
            String path = "ext:bmk";
            page.begin();
            boolean write = false;
            switch (mode) {
                case 0:
                case 4:
                    // Mode 4 is mode 0 plus the hidden w field. It is folded into 0 so the later
                    // checks treat it as a new bookmark.
                    write = (mode == 4);
                    mode = 0;
                    page.setTitle(Resources.getString(6));
                    page.addText(Resources.getString(16));
                    action = "-add-bookmark";
                    break;
                case 1:
                    page.setTitle(Resources.getString(7));
                    page.addText(Resources.getString(7));
                    action = "-add-catalog";
                    break;
                case 2:
                    page.setTitle(Resources.getString(20));
                    page.addText(Resources.getString(17));
                    action = "-mod-bookmark";
                    break;
                case 3:
                    page.setTitle(Resources.getString(21));
                    page.addText(Resources.getString(15));
                    action = "-mod-catalog";
                    break;
            }
            page.setAddress((new StringBuffer()).append(path).append(action).toString());
            page.renderFlags |= 7;
            page.newLine();
            page.addTextField(0, "n", null, name, null, page.font, 1, 1024, -1, 1, 0, false);
            // An internal URL goes into a hidden v field, so only the name can be edited. Any
            // other URL gets a visible, editable field.
            if (mode == 0 || mode == 2) {
                if (StringUtil.isNotEmpty(url) && StringUtil.isInternalUrl(url)) {
                    page.addHidden("v", null, url);
                }
                else {
                    page.addText(Resources.getString(18));
                    page.newLine();
                    page.addTextField(0, "v", null, url, null, page.font, 1, 1024, -1, 1, 0, false);
                }
                if (mode == 0) {
                    page.newLine();
                    page.addText(Resources.getString(15));
                    page.newLine();
                    // 显示所有栏目供用户选择
                    this.addCatalogOptions(page);
                }
            }
            // Edits carry the id, which the save handler looks up with findById. New items pass -1
            // and get no i field.
            if (mode == 2 || mode == 3) {
                // 设置id
                page.addHidden("i", null, String.valueOf(id));
            }
            if (write) {
                page.addHidden("w", null, "1");
            }
            page.finish();
        }
        catch (Exception e) {
        }
    }

    public final void openRootCatalog() {
        this.openCatalog((short)-1);
    }

    /**
     * Rebuilds the shown catalog after a change. openCatalog also sets the soft keys again.
     */
    private void reloadCurrent() {
        this.openCatalog(this.selectedId);
    }

    /**
     * Rebuilds selectedPath from the parent chain. For example, catalog "B" whose parent is "A" at
     * the root gives "/A/B/". The walk stops at the root (-1) or at the first id that is not
     * found.
     */
    private void openCatalog(short catalogId) {
        this.selectedId = catalogId;
        short id = this.selectedId;
        String url = "/";
        Stack names = new Stack();
        while (id != -1) {
            BookmarkEntry entry = findById(id);
            if (entry != null) {
                names.push(entry.name);
            }
            else {
                break;
            }
            id = entry.parentId;
        }
        while (names.size() != 0) {
            String name = (String)names.pop();
            url = (new StringBuffer()).append(url).append(name).append("/").toString();
        }
        this.selectedPath = url;
        // The soft keys are set after openFolder and before showPage, whose updateMenus call
        // applies them.
        Board page = createPage();
        this.openFolder(page, this.selectedPath, this.selectedId);
        if (this.isEmbedded()) {
            this.leftCommand = this.optionsCommand;
            this.rightCommand = null;
            // Inside a folder the right soft key goes up a level, as the " .. " row does.
            if (this.selectedId != -1) {
                this.rightCommand = this.backCommand;
            }
        }
        else {
            // Outside embedded mode, mode 2 keeps backButton on the left and the back command
            // always stays on the right.
            this.leftCommand = this.mode == 2 ? this.backButton : this.optionsCommand;
            this.rightCommand = this.backCommand;
        }        
        this.showPage(page);
        this.getStack().refreshIfCurrent();
    }

    /**
     * Modes are those of buildEditor, and id -1 means a new item. Save and cancel become the soft
     * keys, and the page is activated after it is shown.
     */
    public final void showEditor(int mode, String name, String url) {
        Board page = createPage();
        buildEditor(page, mode, name, url, -1);
        this.leftCommand = this.saveButton;
        this.rightCommand = this.cancelButton;
        this.showPage(page);
        page.activate(true, -1);
    }

    /**
     * Walks up from id through parentId until it reaches an entry at the root. It is true when
     * catalog is a proper ancestor. Example: A(1) at root, B(2) in A, C(3) in B: isDescendant(1,
     * 3) checks C's parent 2, then B's parent 1 and returns true. isDescendant(1, 1) is false.
     */
    private static boolean isDescendant(int catalog, int id) {
        boolean res = false;
        BookmarkEntry curr;
        for (; (curr = findById(id)).parentId != -1; id = curr.parentId) {
            if (curr.parentId == catalog) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Only controls whose data starts with byte 59 are bookmark rows. The int at
     * PageStack.rowFields indexes page.data, and the first element of that row is the index
     * into bookmarks. Returns null for other controls or an out-of-range index.
     */
    public final BookmarkEntry getSelected() {
        Board page = this.getCurrentPage();
        byte[] data = Board.getControlData(page.focusBlock, page.focusIndex);
        if (data != null && data[0] == 59) {
            int index = LayoutBox.readFieldInt(data, PageStack.rowFields, 0);
            Vector current = page.data;
            int id = (Integer)((Object[])current.elementAt(index))[0];
            // Index 0 is accepted, which gives the placeholder, the " .. " row inside a catalog.
            if (id >= 0 && id < bookmarks.size()) {
                return (BookmarkEntry)bookmarks.elementAt(id);
            }
            return null;
        }
        return null;
    }

    /**
     * Draw callback for one bookmark row. tag holds two Integers, the bookmarks index and the row
     * number. Returns false without drawing when the tag, rect or entry is missing.
     */
    public static final boolean paintItem(Graphics2 g, Board page, int[] rect, Object tag) {
        if (tag == null) {
            return false;
        }
        Object fields[] = (Object[])tag;
        int index = (Integer)fields[0];
        int rowNumber = (Integer)fields[1];
        BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(index);        
        if (rect == null || entry == null) {
            return false;
        }
        int x = rect[0];
        int y = rect[1];
        int width = rect[2];
        int height = rect[3];
        // The background alternates by row-number parity between colors 308 and 309 and is skipped
        // when AppConfig.isTransparent() is true.
        if (!AppConfig.isTransparent()) {
            g.setColor((rowNumber % 2 == 0) ? AppConfig.colors[308] : AppConfig.colors[309]);
            g.fillRect(x, y, width, height);
        }
        int iconHeight = 15;
        // Centres a 15-pixel-high icon vertically. Example: y 40 and height 25 give iconY 45.
        int iconY = y + ((height - iconHeight) >> 1);
        Image icon = null;
        // Catalogs use image 27 when bit 2 is set (the " .. " row) and 26 otherwise. Bookmarks use
        // image 28.
        if ((entry.type & 1) == 1) {
            icon = Resources.getImage((StringUtil.hasFlag(entry.type, 2)) ? 27 : 26);
        }
        else if ((entry.type & 1) == 0) {
            icon = Resources.getImage(28);
        }
        if (icon != null) {
            g.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(), x, iconY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(AppConfig.colors[245]);
        // An empty name is replaced in the entry itself with one space, and it stays so, including
        // in the next save.
        if (StringUtil.isEmpty(entry.name)) {
            entry.name = " ";
        }
        g.setFont(page.font);
        int textWidth = width;
        // Text starts 13 + 2 pixels from the left edge and is cut with "..." to the width that
        // remains.
        textWidth -= 13 + 2;
        g.drawString(entry.name, x + 13 + 2, y, textWidth, height, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * 命令事件处理
     * 
     * @param cmd
     *            按键命令
     */
    public final void handleCommand(Command2 cmd) {
        // Handles soft-key commands. Which save logic runs depends on page.address of the current
        // page, not on the command.
        if (cmd == null) {
            return;
        }
        Menu activeMenu = this.getStack().getActiveMenu();
        if (cmd == this.optionsCommand) {
            this.getStack().showMenu(activeMenu);
            return;
        }
        // Back first closes an open menu, then goes up one catalog, and closes the view only at
        // the root.
        if (cmd == this.backCommand) {
            /**
             * 返回
             */
            if (activeMenu != null && activeMenu.visible) {
                this.getStack().closeMenu(activeMenu);
                this.getStack().refreshIfCurrent();
                return;
            }
            if (this.selectedId != -1) {
                this.openCatalog(findById(this.selectedId).parentId);
                return;
            }
            this.closeAll();
            this.midlet.invalidate(0x24007A);
            return;
        }
        if (cmd == this.saveButton) {
            Board page = this.getCurrentPage();
            String[][] fields = page.form.getFormData();
            BookmarkEntry source = null, target = null;
            BookmarkEntry currEntry = new BookmarkEntry();
            int id = -1;
            // cl falls back to -1 (the root) when it is missing or cannot be parsed.
            if (page.address.equals("ext:bmk-add-bookmark")) {
                String name = PageFactory.lookup(fields[0], fields[1], "n");
                String url = PageFactory.lookup(fields[0], fields[1], "v");
                String toDesktop = PageFactory.lookup(fields[0], fields[1], "w");
                try {
                    id = Integer.parseInt(PageFactory.lookup(fields[0], fields[1], "cl"));
                }
                catch (Exception e) {
                }
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    this.midlet.showMessage(Resources.getString(26));
                    return;
                }
                else if (!isValidName(name)) {
                    this.midlet.showMessage(Resources.getString(559));
                    return;
                }
                currEntry.name = name;
                currEntry.value = url;
                currEntry.type = 4;
                if (toDesktop != null) {
                    currEntry.type |= 0x10;
                }
                // nextId is raised before use, so ids continue from the stored lastId. Example:
                // stored lastId 7 gives the new entry id 8. As a short, it wraps to negative past
                // 32767.
                nextId++;
                currEntry.id = nextId;
                currEntry.parentId = (short)id;
                // A bookmark with the same name already in the target catalog is replaced in place
                // by the new one through code 33, instead of being added beside it.
                if ((target = findDuplicate(currEntry, currEntry.parentId)) != null) {
                    source = currEntry;
                    handleCommand((byte)33, 
                            new BookmarkEntry[] {target, source});
                    this.midlet.invalidate(0x24007A);
                    return;
                }
                else {
                    this.addItem(currEntry);
                }
            }
            else if (page.address.equals("ext:bmk-add-catalog")) {
                String name = PageFactory.lookup(fields[0], fields[1], "n");
                if (name == null || name.length() == 0) {
                    this.midlet.showMessage(Resources.getString(26));
                    return;
                }
                else if (!isValidName(name)) {
                    this.midlet.showMessage(Resources.getString(559));
                    return;
                }
                // Catalog names are checked before trimming and stored trimmed. A new catalog
                // always goes into the shown catalog, and a duplicate name there is refused with a
                // message.
                currEntry.name = StringUtil.trim(name);
                currEntry.value = "";
                currEntry.type = 5;
                nextId++;
                currEntry.id = nextId;
                currEntry.parentId = this.selectedId;
                if ((target = findDuplicate(currEntry, currEntry.parentId)) != null) {
                    this.midlet.showMessage(Resources.getString(33));
                    return;
                }
                else {
                    this.addItem(currEntry);
                }
            }
            else if (page.address.equals("ext:bmk-mod-bookmark")) {
                String name = PageFactory.lookup(fields[0], fields[1], "n");
                String url = PageFactory.lookup(fields[0], fields[1], "v");
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    this.midlet.showMessage(Resources.getString(26));
                    return;
                }
                else if (!isValidName(name)) {
                    this.midlet.showMessage(Resources.getString(559));
                    return;
                }
                // The id comes from the hidden i field written by buildEditor.
                BookmarkEntry entry = findById(Integer.parseInt(PageFactory.lookup(fields[0], fields[1], "i")));
                entry.name = name;
                entry.value = url;
                this.save();
            }
            else if (page.address.equals("ext:bmk-mod-catalog")) {
                String name = PageFactory.lookup(fields[0], fields[1], "n");
                if (name == null || name.length() == 0) {
                    this.midlet.showMessage(Resources.getString(26));
                    return;
                }
                else if (!isValidName(name)) {
                    this.midlet.showMessage(Resources.getString(559));
                    return;
                }
                BookmarkEntry entry = findById(Integer.parseInt(PageFactory.lookup(fields[0], fields[1], "i")));
                entry.name = name;
                this.save();
            }
            else if (page.address.equals("ext:bmk-list-catalog")) {
                // id is the entry being moved and catalog is the chosen radio value. When no radio
                // value arrives, the save acts as a cancel.
                String src = PageFactory.lookup(fields[0], fields[1], "id");
                String dest = PageFactory.lookup(fields[0], fields[1], "catalog");
                if (dest != null) {
                    int idSrc = StringUtil.parseInt(src);
                    int idDest = StringUtil.parseInt(dest);
                    source = findById(idSrc);
                    // If the destination holds an entry of the same kind and name, the two are
                    // merged with code 34. If that entry is the source itself, nothing moves and
                    // the view is just redrawn below.
                    if ((target = findDuplicate(source, idDest)) != null && source != target) {
                        handleCommand((byte)34, 
                                new BookmarkEntry[] {target, source});
                        this.midlet.invalidate(0x24007A);
                        return;
                    }
                    else if (target == null) {
                        // Otherwise the parent changes and the destination catalog is opened.
                        this.moveToCatalog(idSrc, idDest);
                        this.openCatalog((short)idDest);
                        return;
                    }
                }
                else {
                    this.handleCommand(this.cancelButton);
                }
            }            
            // After a save, mode 2 closes the whole view and other modes redraw the shown catalog.
            if (this.mode != 2) {
                this.reloadCurrent();
                return;
            }
            this.closeAll();
            this.midlet.invalidate(0x24007A);
            return;
        }
        else if (cmd == this.cancelButton) {
            if (this.mode != 2) {
                this.reloadCurrent();
                return;
            }
            this.closeAll();
            this.midlet.invalidate(0x24007A);
            return;
        }
        else if (cmd == this.backButton) {
            // In mode 2 the left soft key opens the focused entry in the current window.
            this.openSelected(false);
            return;
        }
        // Any other command goes to the stack's own handler.
        if (cmd != null) {
            this.getStack().handleCommand(cmd);
        }
    }

    /**
     * Embedded views are never closed. Other views ask the midlet to refresh favourites first when
     * save() ran during this view's life.
     */
    private final void closeAll() {
        if (!this.isEmbedded()) {
            if (this.changed) {
                this.midlet.refreshFavorites(true);
            }
            this.midlet.closeCurrentPage();
        }        
    }

    public final void handleKey(byte code) {
        this.handleCommand(code, null);
    }

    /**
     * Runs menu codes and internal codes. updateState runs first for every code except 12 and 34,
     * which call it themselves later.
     */
    public final void handleCommand(byte code, Object tag) {
        if (code != 12 && code != 34) {
            this.updateState(code);
        }
        Board page = this.getCurrentPage();
        switch (code) {
            // Only when something has focus, calls ImageCache.clearByMode(3, null).
            case -35:
                if (page.focusIndex < 0) {
                    return;
                }
                ImageCache.clearByMode(3, null);
                break;
            // Sends key 8 with type 0 through dispatchEvent, which passes it on to the stack's
            // page handler.
            case 1:
                this.dispatchEvent(8, 0, new int[1]);
                return;
            // Codes 2 and 3 move the focused entry to the top or bottom of its catalog.
            case 2:
                if (page.focusIndex < 0) {
                    return;
                }
                this.moveItem(-1);
                this.reloadCurrent();
                return;
            case 3:
                if (page.focusIndex < 0) {
                    return;
                }
                this.moveItem(1);
                this.reloadCurrent();
                return;
            // Unless triggerAction takes the code, every entry that is not locked is removed. The
            // loop walks backwards so removals do not shift indexes still to visit, and it stops
            // before index 0. Afterwards the root is shown.
            case 4: {
                if (this.midlet.triggerAction((byte)-120, code, null)) {
                    return;
                }
                // 清除所有未锁定的条目
                for (int i = bookmarks.size() - 1; i > 0; i--) {
                    if (!isLocked((BookmarkEntry)bookmarks.elementAt(i))) {
                        bookmarks.removeElementAt(i);
                    }
                }
                this.save();
                this.openCatalog((short)-1);
                return;
            }
            // Closes the view, then navigates to u:bsc.
            case 5:
                /**
                 * 返回入口
                 */
                this.closeAll();
                this.midlet.navigateTo("u:bsc");
                return;
            // Opens the focused entry in a new window when embedded.
            case 6:
                if (page.focusIndex < 0) {
                    return;
                }
                this.openSelected(true);
                return;
            case 7:
                this.midlet.execute((byte)12);
                return;
            // Edit refuses the " .. " row (bit 2). The entry is looked up again by id, and a
            // locked or bit-2 result is refused too.
            case 11: {
                if (page.focusIndex < 0) {
                    return;
                }
                try {
                    BookmarkEntry entry = this.getSelected();
                    if (entry == null || StringUtil.hasFlag(entry.type, 2)) {
                        return;
                    }
                    Board newPage = this.createPage();
                    BookmarkEntry cat = findById(entry.id);
                    if (cat == null || isLocked(cat) || StringUtil.hasFlag(cat.type, 2)) {
                        return;
                    }
                    // 目录为3，书签为2
                    this.buildEditor(newPage, (entry.type & 1) + 2, entry.name, entry.value, entry.id);
                    this.leftCommand = this.saveButton;
                    this.rightCommand = this.cancelButton;
                    this.showPage(newPage);
                    newPage.activate(true, -1);
                    return;
                }
                catch (Exception e) {
                    return;
                }
            }
            // Delete. triggerAction gets 16 for a catalog and the incoming code for a bookmark,
            // and when it returns true nothing is deleted here.
            case 12:
            case 16: {
                if (page.focusIndex < 0 || this.getSelected() == null) {
                    return;
                }
                byte key = StringUtil.hasFlag(this.getSelected().type, 1) ? (byte)16 : code;
                if (this.midlet.triggerAction((byte)-120, key, null)) {
                    return;
                }
                BookmarkEntry entry = getSelected();
                // Looks for the next sibling first, then for the previous one when the entry is
                // last in its catalog.
                BookmarkEntry sibling = findSibling(entry, 1);
                if (sibling == null) {
                    sibling = findSibling(entry, -1);
                }
                // 删除后焦点移到相邻条目
                if (sibling != null) {
                    this.focusHash = sibling.hashCode();
                }
                // removeEntry deletes a catalog together with its contents, and save writes the
                // result.
                if (entry != null && !StringUtil.hasFlag(entry.type, 2)) {
                    this.removeEntry(entry.id);
                    this.save();
                }
                this.updateState(12);
                this.reloadCurrent();
                return;
            }
            // Codes 13 and 14 swap the entry with its nearest movable neighbour in the same
            // catalog.
            case 13:
                if (page.focusIndex < 0) {
                    return;
                }
                this.reorderItem(-1);
                this.reloadCurrent();
                return;
            case 14:
                if (page.focusIndex < 0) {
                    return;
                }
                this.reorderItem(1);
                this.reloadCurrent();
                return;
            // Builds the ext:bmk-list-catalog page: a radio group named catalog with the root
            // checked, then other catalogs, and a hidden id field. The save handler reads these
            // fields.
            case 15: {
                if (page.focusIndex < 0) {
                    return;
                }
                try {
                    BookmarkEntry entry = this.getSelected();
                    if (entry == null || isLocked(entry) || StringUtil.hasFlag(entry.type, 2)) {
                        return;
                    }
                    Board newPage = this.createPage();
                    short id = entry.id;
                    this.initPage();
                    try {
                        String path = "ext:bmk";
                        String action = "-list-catalog";
                        newPage.begin();
                        newPage.setTitle(Resources.getString(15));
                        newPage.setAddress((new StringBuffer()).append(path).append(action).toString());
                        newPage.renderFlags = 5;
                        int size = bookmarks.size();
                        byte[] icon = StringUtil.toBytes("ext:li:26");
                        String field = "catalog";
                        newPage.addRadio(field, "-1", true);
                        newPage.addImage(icon, null, null, 13, 15, 3);
                        newPage.addText(Resources.getString(24));
                        newPage.newLine();
                        BookmarkEntry self = findById(id);
                        // 列出除自身及其子目录外的所有目录
                        for (int i = 1; i < size; i++) {
                            BookmarkEntry cat = (BookmarkEntry)bookmarks.elementAt(i);
                            // Lists every catalog except the entry itself. When the entry is a
                            // catalog, its descendants are left out too, so it cannot be moved
                            // inside itself.
                            if (cat.id != id && (cat.type & 1) == 1
                                    && ((self.type & 1) != 1 || !isDescendant(id, cat.id))) {
                                newPage.addRadio(field, String.valueOf(cat.id), false);
                                newPage.addImage(icon, null, null, 13, 15, 3);
                                newPage.addText(cat.name);
                                newPage.newLine();
                            }
                        }
                        newPage.addHidden("id", null, String.valueOf(id));
                        newPage.finish();
                    }
                    catch (Exception e) {
                    }
                    this.leftCommand = this.saveButton;
                    this.rightCommand = this.cancelButton;
                    this.showPage(newPage);
                    newPage.activate(true, -1);
                    return;
                }
                catch (Exception e) {
                    return;
                }
            }
            // Codes 21 and 22 open empty editors for a new bookmark and a new catalog.
            case 21:
                this.showEditor(0, null, null);
                return;
            case 22:
                this.showEditor(1, null, null);
                return;
            case 31:
                this.midlet.execute((byte)11);
                return;
            case 32:
                this.midlet.execute((byte)12);
                return;
            // Replace: pair[0] is overwritten in place by pair[1], which keeps its position in the
            // catalog and its own new id.
            case 33: {
                if (this.midlet.triggerAction((byte)-120, code, tag)) {
                    return;
                }
                BookmarkEntry[] pair = (BookmarkEntry[]) tag;
                BookmarkEntry oldEntry = pair[0];
                BookmarkEntry newEntry = pair[1];
                int idx = bookmarks.indexOf(oldEntry);
                bookmarks.setElementAt(newEntry, idx);
                this.save();
                if (this.mode != 2) {
                    this.reloadCurrent();
                    return;
                }
                this.closeAll();
                this.midlet.invalidate(0x24007A);
                return;
            }
            case 34: {
                // 合并
                if (this.midlet.triggerAction((byte)-120, code, tag)) {
                    return;
                }
                // Runs here because the top of the method skips code 34.
                this.updateState(-1);
                BookmarkEntry[] pair = (BookmarkEntry[]) tag;
                BookmarkEntry oldEntry = pair[0];
                BookmarkEntry newEntry = pair[1];
                // Merge: the source is moved into the duplicate's parent, the old duplicate's
                // entries move into the source, and the old duplicate is removed; then all is saved.
                this.moveToCatalog(newEntry.id, oldEntry.parentId);
                BookmarkEntry[] subs = findChildren(oldEntry.id);
                for (int i = 0; i < subs.length; i++) {
                    subs[i].parentId = newEntry.id;
                }
                // Example: catalog X (id 5) moved to a catalog already holding catalog X (id 9).
                // Entry 5 takes 9's parent, 9's children get parent 5, and 9 is removed.
                bookmarks.removeElement(oldEntry);
                this.save();
                if (this.mode != 2) {
                    this.openCatalog(newEntry.parentId);
                    return;
                }
                this.closeAll();
                this.midlet.invalidate(0x24007A);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Appends at the end, so the new item is listed last in its catalog, then saves and shows a
     * message.
     */
    private void addItem(BookmarkEntry entry) {
        bookmarks.addElement(entry);
        this.save();
        AppMidlet.getInstance().showMessage(Resources.getString(34));
    }

    /**
     * Changes only the parent. The position in the Vector is kept.
     */
    private void moveToCatalog(int src, int dest) {
        BookmarkEntry entry = findById(src);
        entry.parentId = (short)dest;
        this.save();
    }

    /**
     * Works depth first, removing children before their catalog. Locked or bit-2 entries stop the
     * walk, so they and everything under them remain.
     */
    private final void removeEntry(int id) {
        BookmarkEntry entry = findById(id);
        if (entry == null || isLocked(entry) || StringUtil.hasFlag(entry.type, 2)) {
            return;
        }
        BookmarkEntry[] subs = findChildren(id);
        if (subs.length > 0) {
            for (int i = 0; i < subs.length; i++) {
                removeEntry(subs[i].id);
            }
        }
        bookmarks.removeElement(entry);
    }

    /**
     * Bit 8 marks a locked entry, and null counts as unlocked.
     */
    private final static boolean isLocked(BookmarkEntry entry) {
        if (entry == null) {
            return false;
        }
        return StringUtil.hasFlag(entry.type, 8);
    }

    /**
     * Swaps the entry with the nearest entry in the same catalog in the given direction, skipping
     * other catalogs and locked entries, and does nothing at either end. Example: [" .. ",
     * A(root), B(cat 1), C(root)] with A and direction 1: index 2 is B in another catalog, so A
     * and C swap.
     */
    private void reorderItem(int direction) {
        BookmarkEntry entry = this.getSelected();
        if (entry == null) {
            return;
        }
        // 锁定之后不许改变顺序
        if (isLocked(entry)) {
            return;
        }
        BookmarkEntry other;
        int index = bookmarks.indexOf(entry);
        int start = index + direction;
        int size = bookmarks.size();
        do {
            if (start <= 0 || start >= size) {
                return;
            }
            other = (BookmarkEntry)bookmarks.elementAt(start);
            // 不能与锁定项交换顺序
            if (other.parentId != entry.parentId || other == entry || isLocked(other)) {
                start += direction;
                continue;
            }
            break;
        } while (true);
        bookmarks.setElementAt(other, index);
        bookmarks.setElementAt(entry, start);
        this.save();
    }

    /**
     * Because display order follows Vector order, inserting at index 1 puts the entry first in its
     * catalog, and appending puts it last.
     */
    private void moveItem(int direction) {
        BookmarkEntry entry = this.getSelected();
        if (entry == null) {
            return;
        }
        // 锁定之后不许改变顺序
        if (isLocked(entry)) {
            return;
        }
        bookmarks.removeElement(entry);
        // 往上到最前面
        if (direction == -1) {
            bookmarks.insertElementAt(entry, 1);
        }
        else if (direction == 1) {
            // 往下到最后
            bookmarks.insertElementAt(entry, bookmarks.size());
        }
        this.save();
    }

    /**
     * Scrolls the first visible menu among the stack's active menu, contextMenu and the stack's
     * activeMenu field. Returns false when none is visible.
     */
    public final boolean handleScroll(int offsetX, int offsetY) {
        Menu activeMenu = this.getStack().getActiveMenu();
        if (activeMenu != null && activeMenu.visible) {
            this.getStack().scrollMenu(activeMenu, offsetX, offsetY);
        }
        else if (this.contextMenu != null && this.contextMenu.visible) {
            this.getStack().scrollMenu(this.contextMenu, offsetX, offsetY);
        }
        else if (this.getStack().activeMenu != null && this.getStack().activeMenu.visible) {
            this.getStack().scrollMenu(this.getStack().activeMenu, offsetX, offsetY);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Handles key and pointer events. When hooked is set, the event is passed on to the stack's
     * page handler at the end.
     */
    public final void dispatchEvent(int keyCode, int type, int flags[]) {
        boolean hooked = false;
        switch (keyCode) {
            case -2035:
                hooked = !this.openSelected(false);
                break;
            case -2003:
                this.activateMenu();
                break;
            case -2001: {
                if (this.isEmbedded()) {
                    PageStack stk = this.getStack();
                    if (!stk.isMenuShown()) {
                        this.activateMenu();
                    }
                }
                break;
            }
            // When embedded, -8 deletes the focused bookmark row and is otherwise passed to the
            // page. Outside embedded mode it is consumed without action.
            case -8: {
                boolean handled;
                if (!this.isEmbedded()) {
                    handled = true;
                } else {
                    Board page = this.getCurrentPage();
                    byte[] data = Board.getControlData(page.focusBlock, page.focusIndex);
                    if (data != null && data[0] == 59) {
                        this.handleCommand((byte)12, null);
                        handled = true;
                    } else {
                        handled = false;
                    }
                }
                hooked = !handled;
                this.getStack().refreshIfCurrent();
                break;
            }
            // -7 and -6 run whatever command the midlet shows at menu item 3 or 1. Cancel and save
            // first mark the state settled so the saved focus returns.
            case -7:
            {
                Command2 command = this.midlet.getMenuItem(3);
                if (command == cancelButton) {
                    this.updateState(-1);
                }
                this.handleCommand(command);
                break;
            }
            case -6:
            {
                Command2 command = this.midlet.getMenuItem(1);
                if (command == saveButton) {
                    this.updateState(-1);
                }
                this.handleCommand(command);
                break;
            }
            // For event 8, type 0 goes to the page and type 2 opens the focused entry unless
            // AppMidlet.dragState is non-zero.
            case 8:
                switch (type) {
                    case 0:
                        hooked = true;
                        break;
                    case 2:
                        if (AppMidlet.dragState == 0) {
                            hooked = !this.openSelected(false);
                        }
                        break;
                }
                break;
            default:
                hooked = true;
                break;
        }
        if (hooked) {
            this.getStack().dispatchPageEvent(keyCode, type, flags);
        }
    }

    /**
     * Catalogs open in place. In embedded mode, bookmarks open in a new stack when newWindow is true,
     * otherwise in the current stack. Returns false when nothing is focusable or selected.
     */
    private boolean openSelected(boolean newWindow) {
        Board page = this.getCurrentPage();
        if (!page.isFocusable(page.focusBlock, page.focusIndex)) {
            return false;
        }
        BookmarkEntry selected = this.getSelected();
        if (selected == null)
            return false;
        if ((selected.type & 1) == 1) {
            // The " .. " row (bit 2) sets moveState -1 so saved focus can apply. Other catalogs
            // set 1.
            this.updateState(StringUtil.hasFlag(selected.type, 2) ? -1 : 1);
            this.openCatalog(selected.id);
        }
        else if ((selected.type & 1) == 0) {
            this.updateState(53);
            BookmarkEntry entry = findById(selected.id);
            // Bit 16, set for bookmarks saved with the w field or imported with flag 1, passes
            // direct = 1.
            int direct = StringUtil.hasFlag(entry.type, 16) ? 1 : 0;
            if (this.mode == 4) {
                if (newWindow) {
                    PageStack window = this.midlet.openStartPageTab();
                    this.midlet.openUrlInPage(entry.value, direct, 5, window);
                } else {
                    this.midlet.openUrlInPage(entry.value, direct, 5, this.midlet.currentTab());
                }
            } else if (entry.value != null && entry.value.length() > 0 && AppConfig.openEnabled) {
                this.midlet.openUrl(entry.value, 1);
            }
            this.closeAll();
            this.midlet.invalidate(0x24007A);
        }
        return true;
    }

    /**
     * Marks changed for closeAll and writes the whole list with the current nextId.
     */
    private void save() {
        this.changed = true;
        saveData(bookmarks, nextId);
    }

    /**
     * When the first write fails, asks WebClient to release 122880 bytes and writes once more. The
     * second result is not checked.
     */
    public static void saveData(
        Vector bookmarks, int lastId) {
        if (!writeData(bookmarks, lastId)) {
            // 空间不足时释放后重试
            WebClient.instance.releaseMemory(122880);
            Bookmarks.writeData(bookmarks, lastId);
        }
    }

    /**
     * Writes int count, short lastId, then for each entry short id, short parentId, byte type, UTF
     * name and UTF value; readData reads the same order. Returns false on any exception, including
     * a null name or value, which writeUTF rejects.
     */
    private static boolean writeData(
        Vector bookmarks, int lastId) {
        boolean result = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        int size = bookmarks.size();
        try {
            // size - 1 because the placeholder at index 0 is not stored. Example: three elements
            // write a count of 2.
            stream.writeInt(size - 1);
            stream.writeShort(lastId);
            for (int i = 1; i < size; i++) {
                BookmarkEntry entry = (BookmarkEntry)bookmarks.elementAt(i);
                stream.writeShort(entry.id);
                stream.writeShort(entry.parentId);
                stream.writeByte(entry.type);
                stream.writeUTF(entry.name);
                stream.writeUTF(entry.value);
            }
            AppConfig.saveBookmarks(buffer.toByteArray());
            return true;
        }
        catch (Exception e) {
            return result;
        }
        finally {
            StringUtil.close(stream);
            StringUtil.close(buffer);
        }
    }

    /**
     * Rereads storage into the shared Vector whatever loaded says.
     */
    public static void reload() {
        Bookmarks.loadData();
    }

    private static void loadData() {
        nextId = readData(bookmarks);
    }

    /**
     * Replaces the contents of the given Vector with a fresh placeholder at index 0 followed by
     * the stored entries, and returns the stored lastId. With no stored data, the Vector is left
     * untouched (an empty one only gets the placeholder) and 0 is returned. If reading fails
     * partway, the entries read so far stay in the Vector.
     */
    private static short readData(Vector bookmarks) {
        short nextId = 0;
        byte[] data = AppConfig.loadBookmarks();
        if (data == null) {
            if (bookmarks.isEmpty()) {
                BookmarkEntry entry = new BookmarkEntry();
                entry.name = " .. ";
                bookmarks.addElement(entry);
            }
            return 0;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(buffer);

        try {
            int count = stream.readInt();
            nextId = stream.readShort();
            // The Vector is cleared only after the header has been read, so data too short for the
            // header leaves it unchanged.
            bookmarks.removeAllElements();
            // 第0项为返回上级目录的占位条目
            BookmarkEntry entry = new BookmarkEntry();
            entry.name = " .. ";
            bookmarks.addElement(entry);
            for (int i = 0; i < count; i++) {
                entry = new BookmarkEntry();
                entry.id = stream.readShort();
                entry.parentId = stream.readShort();
                entry.type = stream.readByte();
                entry.name = stream.readUTF();
                entry.value = stream.readUTF();
                bookmarks.addElement(entry);
            }
        }
        catch (Exception e) {
            return nextId;
        }
        finally {
            StringUtil.close(stream);
            StringUtil.close(buffer);
        }
        return nextId;
    }

    /**
     * 初始化菜单
     */
    private void initMenu() {
        // Options menu. Each item code is a case of handleCommand(byte, Object): 13 and 14 swap
        // with a neighbour, 2 and 3 move to the top or bottom, 15 opens the catalog chooser, 4
        // clears and 21 and 22 add.
        super.menu = new Menu(-120);
        super.menu.addItem(Resources.getString(10), 13);
        super.menu.addItem(Resources.getString(11), 14);
        super.menu.addItem(Resources.getString(8), 2);
        super.menu.addItem(Resources.getString(14), 3);
        super.menu.addSpecialItem(Resources.getString(12), 15);
        super.menu.addItem(Resources.getString(9), 11);
        super.menu.addItem(Resources.getString(13), 12);
        super.menu.addItem(Resources.getString(30), 4);
        super.menu.addSpecialItem(Resources.getString(6), 21);
        super.menu.addSpecialItem(Resources.getString(7), 22);
        super.menu.addItem(Resources.getString(27), 5);
    }

    /**
     * Decodes the text with StringUtil.decode, decompresses it and appends the result to
     * pendingData. Several calls add up, and nothing is parsed until finishImport. Any error drops
     * that call's data.
     */
    public static void importData(String data) {
        if (StringUtil.isEmpty(data)) {
            return;
        }
        try {
            DecompressStream stream;
            stream = new DecompressStream(new ByteArrayInputStream(StringUtil.decode(data.toCharArray())));
            stream.limit = Integer.MAX_VALUE;
            if (pendingData == null) {
                pendingData = new StringBuffer(256);
            }
            byte[] bytes = StringUtil.readAll(stream, -1, 512);
            StringUtil.appendString(bytes, 0, bytes.length, pendingData);
        } catch (Exception e) {
        }
    }

    /**
     * Parses "`"-separated records with fields id|parentId|name|url|flag, the format exportEntries
     * writes. Records without a numeric id are skipped, which includes the header record. An empty
     * parent means root. An empty url makes a catalog (type 5) and otherwise a bookmark (type 4),
     * and flag "1" adds bit 16.
     */
    private static short parseEntries(String data, Vector entries, short nextId) {
        String records[] = StringUtil.split(data, "`");
        BookmarkEntry entry = null;
        String fields[];
        short id = 0, parentId = 0;
        entries.addElement(new BookmarkEntry());
        ((BookmarkEntry) entries.lastElement()).name = " .. ";
        for (int i = 0; i < records.length; i++) {
            fields = StringUtil.split(records[i], "|");
            if (fields.length == 0) {
                continue;
            }
            String idText = null, parentIdText = null, name = null, url = null, toDesktop = null;
            try {
                idText = fields[0];
                parentIdText = fields[1];
                name = fields[2];
                url = fields[3];
                toDesktop = fields[4];
            }
            catch (Exception e) {
            }
            try {
                if (StringUtil.isEmpty(idText)) {
                    continue;
                }
                id = Short.parseShort(idText);
                parentId = (StringUtil.isEmpty(parentIdText)) ? (short)-1 : Short.parseShort(parentIdText);
                // The result is the largest id or parent id seen, or the given start if that is
                // larger. Example: start 1 with ids 3 and 12 returns 12.
                if (id > nextId || parentId > nextId) {
                    nextId = (short)Math.max(id, parentId);
                }
                entry = new BookmarkEntry();
                entry.id = id;
                entry.parentId = parentId;
                entry.name = StringUtil.trim(name);
                if (StringUtil.isNotEmpty(url)) {
                    entry.value = StringUtil.trim(url);
                    entry.type = 4;
                } else {
                    entry.value = "";
                    entry.type = 5;
                }
                if ("1".equals(toDesktop)) {
                    entry.type |= 0x10;
                }
                entries.addElement(entry);
            } catch (Exception e) {
            }

        }
        return nextId;
    }

    /**
     * Builds a default list from two resource name/url pairs plus pairs from the "bk" app
     * property, or from the "bk" entry of resource /data, written as name=url separated by commas.
     * Returns the next free id. Example: nextId 1 and three complete pairs give ids 1, 2 and 3 and
     * return 4.
     */
    public static final short loadDefaults(Vector entries, short nextId) {
        String[] names = new String[] {
                Resources.getString(415),
                Resources.getString(416),
        };
        String[] urls = new String[] {
                Resources.getString(417),
                Resources.getString(418),
        };
        try {
            String property = AppMidlet.getInstance().webClient.getAppProperty("bk");
            if (StringUtil.isEmpty(property)) {
                try {
                    byte[] data = StringUtil.loadResource("/data", AppMidlet.getInstance());
                    if (data != null) {
                        Platform.init();
                        property = Platform.readProperty("bk", data);
                    }
                } catch (Exception e) {
                }
            }
            // Pairs that are not exactly name=url with both parts filled leave null slots, which
            // the loop below skips.
            if (StringUtil.isNotEmpty(property)) {
                String pairs[] = StringUtil.split(property, ",");
                int first = names.length;
                names = StringUtil.resize(names, names.length + pairs.length);
                urls = StringUtil.resize(urls, urls.length + pairs.length);
                String pair[] = null;
                for (int i = 0; i < pairs.length; i++) {
                    pair = StringUtil.split(pairs[i], "=");
                    if (pair.length == 2) {
                        if (StringUtil.isNotEmpty(pair[0]) && StringUtil.isNotEmpty(pair[1])) {
                            names[first + i] = pair[0];
                            urls[first + i] = pair[1];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (names == null || urls == null) {
            return 1;
        }
        BookmarkEntry entry;
        entries.addElement(new BookmarkEntry());
        for (int i = 0; i < names.length; i++) {
            if (StringUtil.isNotEmpty(names[i]) && StringUtil.isNotEmpty(urls[i])) {
                entry = new BookmarkEntry();
                entry.name = StringUtil.trim(names[i]);
                entry.value = StringUtil.trim(urls[i]);
                entry.type = 0;
                entry.id = nextId++;
                entries.addElement(entry);
            }
        }
        return nextId;
    }

    /**
     * Parses pendingData into a new Vector with ids starting at 1, saves it and makes it the
     * shared list. Returns true only when there was data and nothing threw. nextId becomes the
     * largest id found.
     */
    public static boolean finishImport() {
        boolean result = false;
        try {
            if (pendingData != null && pendingData.length() > 0) {
                result = true;
                Vector entries = new Vector();
                nextId = parseEntries(pendingData.toString(), entries, (short)1);
                Bookmarks.saveData(entries, nextId);
                bookmarks.removeAllElements();
                bookmarks = entries;
            }
            pendingData = null;
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    /**
     * Reads storage afresh, not the in-memory list, and writes a header record and then one record
     * per unlocked entry in the format parseEntries reads.
     */
    public final static String[] exportEntries() {
        Vector entries = new Vector();
        readData(entries);
        StringBuffer buff = new StringBuffer();
        buff.append("id").append('|').append("\u7236id").append('|')
                .append("\u540d\u79f0").append('|').append("url").append('|')
                .append("\u76f4\u8fde\u6807\u793a").append('`');
        BookmarkEntry entry;
        Vector chunks = new Vector(8);
        for (int i = 1; i < entries.size(); i++) {
            entry = (BookmarkEntry)entries.elementAt(i);
            if (isLocked(entry)) {
                continue;
            }
            buff.append(entry.id).append("|");
            // The root parent is written as an empty field, which parseEntries reads back as -1.
            buff.append(entry.parentId == -1 ? "|" : entry.parentId + "|");
            // A "|" in a name becomes the fullwidth "｜" and a "|" in a URL becomes "%7C", so
            // fields stay separable. Example: "a|b" is written as "a%7Cb".
            buff.append(entry.name.replace('|', '\uFF5C')).append("|");
            final String url;
            int begin, end;
            begin = 0;
            if (StringUtil.isNotEmpty(entry.value)
                    && (end = entry.value.indexOf('|')) != -1) {
                url = entry.value;
                while (end != -1) {
                    buff.append(url.substring(begin, end)).append("%7C");
                    begin = end + 1;
                    end = url.indexOf('|', begin);
                }
                buff.append(url.substring(begin));
            }
            else {
                buff.append(entry.value);
            }
            buff.append("|");
            if (StringUtil.hasFlag(entry.type, 16)) {
                buff.append("1");
            }
            buff.append('`');
            // A chunk is closed once the buffer passes 10240 characters, so each string returned
            // ends on a record boundary.
            if (buff.length() > 10 * 1024) {
                chunks.addElement(buff.toString());
                buff.setLength(0);
                buff = new StringBuffer();
            }
        }
        if (buff.length() > 0) {
            chunks.addElement(buff.toString());
        }
        String[] result = new String[chunks.size()];
        chunks.copyInto(result);
        chunks.removeAllElements();
        return result;
    }

    /**
     * Reads storage into a new Vector and returns every value, including that of the entry at
     * index 0. Returns null only when nothing at all was read.
     */
    public static Vector getBookmarkUrls() {
        Vector entries = new Vector();
        readData(entries);
        if (entries.size() <= 0) {
            return null;
        }
        Vector urls = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            urls.addElement(((BookmarkEntry)entries.elementAt(i)).value);
        }
        return urls;
    }
    
    /**
     * Only when embedded and only over a bookmark row does it prepare contextMenu on the stack.
     */
    public final void activateMenu() {
        if (!this.isEmbedded()) {
            return;
        }
        PageStack stk = this.getStack();
        Board page = this.getCurrentPage();
        if (!this.isEntryFocused()) {
            return;
        }
        stk.prepareMenu(this.contextMenu, page, -1);
    }

    /**
     * Looks in the given catalog for an entry of the same kind, both catalogs or both bookmarks,
     * with exactly the same name, ignoring bit-2 entries. It can return the entry itself when that
     * entry is already there.
     */
    private static BookmarkEntry findDuplicate(BookmarkEntry entry, int catalog) {
        if (entry == null || entry.name == null) {
            return null;
        }
        boolean isCatalog = StringUtil.hasFlag(entry.type, 1);
        BookmarkEntry[] entries = findChildren(catalog);
        if (entries == null || entries.length <= 0) {
            return null;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entry.name.equals(entries[i].name)
                    && !StringUtil.hasFlag(entries[i].type, 2)
                    && isCatalog == StringUtil.hasFlag(entries[i].type, 1)) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Scans from entry in steps of direction (+1 or -1) for the nearest entry with the same parent. It
     * never returns the placeholder at index 0.
     */
    public static BookmarkEntry findSibling(BookmarkEntry entry, int direction) {
        int index = bookmarks.indexOf(entry);
        int size = bookmarks.size();
        int i = index;
        while ((i += direction) > 0 && i < size) {
            if (((BookmarkEntry)bookmarks.elementAt(i)).parentId == entry.parentId) {
                return (BookmarkEntry)bookmarks.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Uses the same row test as getSelected, first data byte 59, without looking up the entry.
     */
    public final boolean isEntryFocused() {
        Board page = this.getCurrentPage();
        byte[] data = Board.getControlData(page.focusBlock, page.focusIndex);
        if (data != null && data[0] == 59) {
            return true;
        }
        return false;
    }

    /**
     * Rejects "`" and "|", the record and field separators of the export text.
     */
    private static boolean isValidName(String name) {
        if (StringUtil.isEmpty(name)) {
            return false;
        }
        char[] invalidChars = new char[] {'`', '|'};
        for (int i = 0; i < invalidChars.length; i++) {
            if (name.indexOf(String.valueOf(invalidChars[i])) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attaches an embedded (mode 4) view to an ext:lp:lp_favor or ext:bmk page. After the first
     * success canInit stays false until clearCache. The page is reset, rendered and given the view
     * as its listener.
     */
    public static void open(Board page) {
        if (page != null && canInit) {
            if ("ext:lp:lp_favor".equals(page.address)
                    || "ext:bmk".equals(page.address)) {
                Bookmarks screen = new Bookmarks(AppMidlet.getInstance(), null, 4);
                screen.currentPage = page;
                screen.load();
                page.reset();
                screen.renderPage(page);
                page.setListener(screen);
                canInit = false;
            }
        }
    }
}
