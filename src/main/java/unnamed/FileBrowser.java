/*
 * Lists folders and files of the device file system as a navigable page, in one of three modes: a
 * file manager (mode 0), a folder chooser (mode 1) and a file chooser (mode 2), each with its own
 * Options menu. A listing starts in loadAsync, which hands this browser, a page and a path to a
 * worker thread. navigateTo then fills the page with records of kind 57 (the "..." entry or the
 * root shortcuts, then folders, then files) and sets currentPath. Menu and soft-key actions arrive
 * as byte codes or commands. Slow file work runs on worker threads and reads pendingTarget or
 * sourcePath/sourceName, which must be set before the thread starts. The static lastPath,
 * fileNames and fileIndex carry the last listing to the static image stepping and to changePath.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode and subMode are fixed at construction. Every listing rebuilds the page's rows, and the
 * static fileNames array lines up with those rows.
 */
public final class FileBrowser extends BaseScreen
{

    /** Folder shown now; always ends with '/'. */
    private String currentPath = "/";

    /**
     * Left soft key that opens the Options menu. setCommands hides it while the root is shown.
     */
    private Command2 optionsCommand = null;

    /**
     * Right soft key in every mode. Below the root it climbs one folder; at the root it closes the
     * browser through confirmPath.
     */
    private Command2 upCommand = null;

    /**
     * Confirm key of the rename form opened by action 24. It is created only in mode 0, and
     * handleCommand matches it by identity.
     */
    private Command2 renameCommand = null;

    /**
     * Created only in mode 0, so the rename and info forms get a back key only there. It also
     * closes the current page when chosen.
     */
    private Command2 backCommand = null;

    /**
     * Set anew each time action 26 builds the new-folder form. Until then it is null, so no
     * command can match it.
     */
    private Command2 newFolderCommand = null;

    /**
     * Work item for the next worker action: a String folder name for createFolder, or a String
     * pair {new name, old path} for renameFromPending.
     */
    private Object pendingTarget = null;

    /**
     * Full path and name of the file marked for copying by action 23. Paste reads them, and
     * hasSource tests only the name.
     */
    private String sourcePath = null;

    private String sourceName = null;

    /**
     * Shared by all instances: the folder most recently asked for. navigateTo sets it before
     * listing, and confirmPath resets it to the folder actually shown. New folders, image paths
     * and the next mode 0 / subMode 0 browser start from it.
     */
    public static String lastPath = "/";

    /**
     * 0 file manager, 1 folder chooser, 2 file chooser. openSelected and actions 100 and 102
     * branch on it.
     */
    private byte mode = 0;

    /**
     * Picks the starting folder. With mode 1, value 1 also limits listings to folders and ".uhtml"
     * files and selects which StorageManager path action 100 updates.
     */
    private byte subMode = 0;

    /**
     * Root shortcuts from loadRoots, each an {label, path, {1,1}} record. navigateTo shows them as
     * the first rows when the root is listed.
     */
    private Vector entries;

    /**
     * One slot per row of the last listing. Slots for the leading fixed rows, and for names that
     * are skipped, stay null. A row's focus index is therefore also its index here.
     */
    public static String[] fileNames = null;

    /**
     * Slot in fileNames of the image shown now. showImageView sets it from the focused row, and
     * stepImage moves it with wrap-around.
     */
    public static int fileIndex = 0;

    /**
     * Kind passed to showImageView by action 105. It gives the image view a Select key (110)
     * instead of Details (125).
     */
    private static byte chooserView = 1;

    /**
     * mode and subMode decide the start folder, the soft keys and the menu. The menu's item codes
     * come back through handleCommand(byte, Object). Building ends by loading the root shortcuts,
     * but no listing starts until attach.
     */
    public FileBrowser(AppMidlet midlet, PageStack stack, int mode, int subMode)
    {
        super(midlet, stack);

        this.mode = (byte) mode;
        this.subMode = (byte) subMode;

        currentPath = "/";

        // The mode 0 menu codes map to handleCommand cases: 117 view image, 26 new folder, 21, 23,
        // 24 rename, 25 properties, 3 paste, 101 close.
        if (this.mode == 0)
        {
            if (this.subMode == 0)
            {
                currentPath = FileBrowser.lastPath;
            }
            else if (this.subMode == 1)
            {
                currentPath = StorageManager.recentPagePath;
            }

            optionsCommand = new Command2(Resources.getString(323), (short) -1);
            upCommand = new Command2(Resources.getString(329), (short) -1);
            renameCommand = new Command2(Resources.getString(328), (short) -1);
            backCommand = new Command2(Resources.getString(324), (short) -1);

            menu = new Menu(-121);
            menu.addItem(Resources.getString(575), 117);
            menu.addItem(Resources.getString(576), 26);
            menu.addItem(Resources.getString(577), 21);
            menu.addItem(Resources.getString(578), 23);
            menu.addItem(Resources.getString(580), 24);
            menu.addItem(Resources.getString(581), 25);
            menu.addItem(Resources.getString(579), 3);
            menu.addItem(Resources.getString(592), 101);
        }
        else if (this.mode == 1)
        {
            if (this.subMode == 0)
            {
                currentPath = StorageManager.recentPath;
            }
            else if (this.subMode == 1)
            {
                currentPath = StorageManager.recentPagePath;
            }

            optionsCommand = new Command2(Resources.getString(323), (short) -1);
            upCommand = new Command2(Resources.getString(329), (short) -1);

            buildMenu(1);

        }
        else if (this.mode == 2)
        {
            currentPath = StorageManager.recentPath;

            optionsCommand = new Command2(Resources.getString(323), (short) -1);
            upCommand = new Command2(Resources.getString(329), (short) -1);

            buildMenu(2);
            // The mode 2 hint is shown only for the first three openings. The count is saved at
            // once, so it survives restarts.
            if (AppConfig.hintCount < 3)
            {
                AppConfig.hintCount++;
                AppConfig.save();
                midlet.showMessage(Resources.getString(494));
            }
        }

        // currentPath is already set here, so a start folder of "/" begins with no Options key.
        setCommands(optionsCommand, upCommand);
        entries = loadRoots();

    }

    private void setCommands(Command2 optionsCmd, Command2 backCmd)
    {
        // No Options command at the root, since the root shows only shortcuts and drives.
        leftCommand = (isRoot() ? null : optionsCmd);
        rightCommand = backCmd;

    }

    /** Keeps the page it was opened on and lists the current folder into it. */
    public void attach(Board page)
    {
        super.attach(page);
        refresh(page);
        this.midlet.updateMenus();
    }

    public final void refresh(Board list)
    {
        // Reloads currentPath into the given page. Actions that change files use navigateInto("")
        // instead, which loads into a fresh page.
        loadAsync(list, currentPath);
    }

    private final boolean isRoot()
    {
        return "/".equals(currentPath);
    }

    /**
     * Returns at once. The listing is done by the worker thread (action 20), which gets this
     * browser, the page and the path as its argument array.
     */
    private void loadAsync(Board list, String path)
    {
        if (list == null)
        {
            // A null page means navigation by navigateInto, so a new page is made and is shown in
            // place of the old one.
            list = Board.create();
        }
        Object[] args = { this, list, path };
        new WorkerThread(20, args).start();

        // The page is shown right away, even though the worker may not have filled it yet.
        this.stack.show(list);
    }

    /**
     * Lists path into list on the calling thread. A folder that cannot be opened or listed falls
     * back to the root. If even the root yields nothing, a message is shown and the browser
     * closes. On success, currentPath becomes the listed path, and the rows, fileNames, soft keys
     * and repaint are all updated.
     */
    public final void navigateTo(Board list, String path)
    {
        // lastPath is set before the listing succeeds. confirmPath overwrites it with currentPath
        // on failure.
        lastPath = path;

        String[] contents = null;
        FileBase dir = null;
        int count = 0;
        try
        {
            if (!"/".equals(path))
            {
                try
                {
                    // A null list from an opened folder is handled the same as an open failure,
                    // but without the failure message.
                    if ((dir = FileBase.open(path, Connector.READ_WRITE)) != null)
                    {
                        contents = dir.list();
                    }
                    if (contents == null)
                    {
                        path = "/";
                    }
                }
                catch (Exception ex)
                {
                    this.midlet.showFailure();
                    path = "/";
                }
            }

            // The root is listed as the file system roots, obtained from FileBase.open(null, -1).
            // A null handle counts as no listing.
            if ("/".equals(path))
            {
                FileBase roots = FileBase.open(null, -1);
                contents = (roots == null) ? null : roots.listRoots();
            }

            if (contents == null)
            {
                // Without file access the user sees a permission message rather than a generic
                // failure.
                if (!Platform.hasFileAccess())
                {
                    this.midlet.showMessage(Resources.getString(78) + Resources.getString(607));
                }
                else
                {
                    this.midlet.showFailure();
                }
                confirmPath();
                return;
            }

            // currentPath changes only once a listing exists, so a failed navigation leaves the
            // old folder current.
            currentPath = path;

            if (list == null)
            {
                list = Board.create();
            }

            list.setLayoutMode(1);
            list.setPageType("ext:fls");
            list.setStyle(10);
            list.setStyle(9);
            list.setStyle(15);
            list.flags |= 8;
            list.setAlign(2);

            list.setTitle(currentPath);

            list.beginPage();
            list.openBlock();

            // Rows are as wide as the screen minus padding on both sides, and as tall as one line
            // of the UI font plus 4 pixels.
            int width = this.midlet.screenWidth - (list.padding << 1);
            int itemHeight = StringUtil.fontHeight(AppMidlet.uiFont) + 4;

            list.offset = 0;

            if (isRoot() == false)
            {
                // Below the root the first row is "..." with flag byte 3. That sets bit 2, which
                // openSelected treats as "go up" and isSelectable as not choosable.
                PageStack.buildRecord(list, 57, width, itemHeight, new Object[] { "...", "...", new byte[] { 1, 3 } });
                count++;
            }
            else
            {
                // At the root the shortcuts come first, followed by the listed drive roots.
                for (int i = 0; i < entries.size(); i++)
                {
                    PageStack.buildRecord(list, 57, width, itemHeight, (Object[]) entries.elementAt(i));
                    count++;
                }
            }

            // The array has room for the fixed entries plus every listed name. Names are written
            // only after the first count slots, so those leading slots stay null. stepImage
            // indexes this array directly.
            fileNames = new String[count + contents.length];
            // Counts names written to fileNames. With count fixed rows, the i-th kept name goes to
            // slot count + i, which is its row index.
            int named = 0;

            // In subMode 1 only folders and ".uhtml" files are shown, and fileNames is not filled.
            // stepImage then has only null names in this mode.
            if (subMode == 1)
            {
                String name;
                for (int i = 0; contents != null && i < contents.length; i++)
                {
                    name = contents[i];

                    boolean isFile = !name.endsWith("/");

                    // A file that does not end in ".uhtml" is skipped; every folder is kept.
                    if ((isFile && !(name.endsWith(".uhtml"))))
                    {
                        continue;
                    }

                    // A name with a '/' anywhere before its last character lies below this folder
                    // and is skipped. For example "a/b" and "a/b/" are dropped, while "a/" is
                    // kept.
                    int p = name.indexOf('/', 0);
                    if (p >= 0 && p < name.length() - 1)
                    {
                        continue;
                    }
                    if (!isFile)
                    {
                        // Folder names lose their trailing '/' for display and for record[1].
                        // navigateInto adds it back.
                        name = name.substring(0, name.length() - 1);
                    }

                    PageStack.buildRecord(list, 57, width, itemHeight, new Object[] {
                            name,
                            name,
                            new byte[] { (isFile ? (byte) 0 : (byte) 1),
                                    (isFile ? (byte) 0 : (byte) 1) } });
                }
            }
            else
            {
                // first pass lists folders, second pass lists files
                for (int k = 0; k < 2; k++)
                {
                    // Both passes walk the same contents array. As a result fileNames and the rows
                    // both hold all folders before all files, in listing order within each group.
                    for (int i = 0; contents != null && i < contents.length; i++)
                    {

                        String name = contents[i];

                        boolean isFile = !name.endsWith("/");

                        if ((isFile && k == 0) || (!isFile && k == 1)) continue;

                        int p = name.indexOf('/', 0);
                        if (p >= 0 && p < name.length() - 1)
                        {
                            continue;
                        }

                        if (!isFile)
                        {
                            name = name.substring(0, name.length() - 1);
                        }

                        // Folders are stored in fileNames too, so stepImage must skip them through
                        // isImageFile.
                        fileNames[named + count] = name;
                        ++named;

                        PageStack.buildRecord(list, 57, width, itemHeight, new Object[] { name,
                                name,
                                new byte[] { (isFile ? (byte) 0 : (byte) 1),
                                        (isFile ? (byte) 0 : (byte) 1) } });
                    }
                }
            }

            // Layout, page end and focus come after all records, so focus lands on the first row.
            list.layoutEntries();
            list.endPage();
            list.focus(true, -1);
            setCommands(optionsCommand, upCommand);
            // The soft-key bar shows the new commands (no OK at the root, Options below it).
            this.midlet.updateMenus();
            this.midlet.repaint();
        }
        catch (Exception ex)
        {
            // Any failure while building closes the browser. A security exception is told apart
            // only by its text, and it gets the permission message instead of the failure notice.
            confirmPath();
            if (ex.toString().toLowerCase().indexOf("securityexception") != -1)
            {
                this.midlet.showMessage(Resources.getString(78) + Resources.getString(607));
                return;
            }
            this.midlet.showFailure();
        }
        finally
        {
            // Bumping version marks the page as changed, so refreshIfCurrent repaints it when it
            // is on top.
            list.version++;
            this.stack.refreshIfCurrent();
            StringUtil.close(dir);
        }
    }

    /**
     * Soft-key commands from this browser and from the forms and image views it opens. The
     * browser's own commands all have id -1, so they are matched by identity. Image-view commands
     * are matched by id, and anything else goes on to the page stack.
     */
    public final void handleCommand(Command2 command)
    {
        if (command == null)
        {
            return;
        }
        if (command == optionsCommand)
        {
            this.showMenu();
            this.midlet.invalidate(0x24007A);
            return;
        }
        if (command == upCommand)
        {
            // While a menu is open, the right key only closes that menu.
            if (this.stack.getActiveMenu() == null || this.stack.getActiveMenu().visible != true)
            {
                if (!isRoot())
                {
                    navigateInto(null);
                }
                else
                {
                    confirmPath();
                    this.midlet.invalidate(0x24007A);
                }
            }
            else
            {
                this.stack.closeMenu(this.stack.getActiveMenu());
                this.stack.refreshIfCurrent();
            }
            return;
        }
        if (command == backCommand)
        {
            this.midlet.closeCurrentPage();
            return;
        }
        if (command == renameCommand)
        {
            Board form = AppMidlet.getInstance().currentTab().getCurrentPage();
            String[][] fields = form.form.getValues();

            if ("ext:fls-rename".equals(form.pageId) && fields != null)
            {
                // getValues puts input names in row 0 and values in row 1. The check therefore
                // asks for the field order "n" then "h" that action 24 builds. Then fields[1][0]
                // is the typed name and fields[1][1] is the original path.
                if (fields[0][0] != null && fields[0][0].equals("n"))
                {
                    if (fields[0][1] != null && fields[0][1].equals("h"))
                    {
                        if (fields[1][0] != null && fields[1][1] != null)
                        {
                            String name = fields[1][0];
                            String oldPath = fields[1][1];

                            // Stored as {new name, old path} for renameFromPending, which
                            // runs on worker action 6.
                            pendingTarget = new String[] { name, oldPath };
                            new WorkerThread(6, this).start();
                        }
                    }
                }
            }
            this.midlet.closeCurrentPage();
            return;
        }
        if (command == newFolderCommand)
        {

            // Row 1, column 0 of the new-folder form's values is the typed name. createFolder
            // reads it through pendingTarget.
            pendingTarget = this.midlet.currentTab().getCurrentPage().form.getValues()[1][0];
            new WorkerThread(29, this).start();
            this.midlet.closeCurrentPage();
            return;
        }

        // Back (107, the right key: it closes the view, as 107 closes the zoom form), next image
        // (109) and details (125) of the image view opened by showImageView, whose stack has this
        // browser's stack as parent.
        if (command.id == 107)
        {
            this.midlet.closeCurrentPage();
            return;
        }
        if (command.id == 109)
        {
            stepImage(1);
            return;
        }
        if (command.id == 110)
        {
            // "Select" of the image view the file chooser opens (Open, 105): the image shown is
            // the chosen file. The view closes first, so changePath reaches the page's field.
            this.midlet.closeCurrentPage();
            // fileNames[fileIndex] is the name of the image now shown. It is joined to lastPath,
            // the folder of the last listing.
            changePath(lastPath + fileNames[fileIndex]);
            return;
        }
        if (command.id == 125)
        {
            showFileProperties(this.stack, Board.create(), lastPath, fileNames[fileIndex], backCommand);
            return;
        }
        if (this.stack != null)
        {
            this.stack.handleCommand(command);
        }
    }

    /**
     * Ends browsing without choosing anything, or after a choice has been written to the calling
     * page. The next browser that starts from lastPath therefore opens in this folder.
     */
    public final void confirmPath()
    {
        lastPath = currentPath;
        // Only the browser closes: the page under it (a save form) keeps its data (payload, blob),
        // which closeCurrentPage would clear.
        this.midlet.closeCurrentTab();
        this.midlet.invalidate(2359418);
    }

    /**
     * False when the page has no layout box or no focused row.
     */
    private boolean hasSelection()
    {
        Board page = this.stack.getCurrentPage();
        return (page.box == null || page.focusIndex == -1) ? false : true;
    }

    /**
     * At the root this joins "/" with the shortcut's label or the root name, because
     * getSelectedName returns record[0].
     */
    private String getSelectedPath()
    {
        return currentPath + getSelectedName();
    }

    /** True when a real file or folder is focused, not the "..." entry. */
    public final boolean canOpen()
    {
        return hasSelection() && isSelectable();
    }

    /**
     * The menu's test for Paste (code 3): a copied file is waiting and this is a folder, not the
     * root (copyFile refuses the root), whatever row is focused, so an empty folder takes it too.
     */
    public final boolean canPaste()
    {
        return hasSource() && !isRoot();
    }

    /** Delete and Copy: a real file or folder is focused, not the "..." entry nor a drive root. */
    public final boolean canDelete()
    {
        return canOpen() && isEditable();
    }

    /** Full path of the focused file or folder, or null when nothing real is focused. */
    public final String getPath()
    {
        return canOpen() ? getSelectedPath() : null;
    }

    /**
     * Returns record[0] of the focused row: the shown name, or the "..." text. Without a focused,
     * focusable row, getSelectedRecord gives null and findEntry fails.
     */
    public final String getSelectedName()
    {
        return (String) findEntry(getSelectedRecord())[0];
    }

    /**
     * Runs on worker action 29 with pendingTarget holding the typed name. The folder goes under
     * lastPath. An existing entry of that name is reported, and nothing is created. After creating
     * it, the folder is relisted in a new page so the new entry appears.
     */
    public final void createFolder()
    {

        String name = (String) pendingTarget;
        FileBase dir = null;
        try
        {
            if ((dir = FileBase.open(lastPath + name, Connector.READ_WRITE)).exists())
            {
                this.midlet.showMessage(Resources.getString(605));
            }
            else
            {
                dir.mkdir();
                Board page = Board.create();
                navigateTo(page, lastPath);
                this.stack.show(page);
                this.midlet.showMessage(Resources.getString(76));
            }
        }
        catch (Exception ex)
        {
            this.midlet.showFailure();
        }
        finally
        {
            if (dir != null)
            {
                try
                {
                    dir.close();
                }
                catch (IOException ie)
                {
                }
            }
        }
    }

    /**
     * Action codes from the Options menu and from dispatchEvent. Actions that touch files or need
     * the focused row check it first and return silently when there is none.
     */
    public final void handleCommand(byte action, Object arg)
    {
        switch (action)
        {
        case 1:
        {
            dispatchEvent(8, 0, new int[1]);
            return;
        }
        case 3:
        {
            // Paste with nothing copied shows a message instead of starting the worker.
            if (hasSource() == false)
            {
                this.midlet.showMessage(Resources.getString(590));
                return;
            }
            new WorkerThread(5, this).start();
            return;
        }
        case 21:
            if (hasSelection() == false) return;
            if (isSelectable() == false) return;

            // When midlet.triggerAction reports that it took action 21, nothing more happens here.
            // Otherwise worker action 7 starts.
            if (this.midlet.triggerAction((byte) -121, action, null))
            {
                return;
            }
            new WorkerThread(7, this).start();
            return;
        case 23:
        {
            // Copy is accepted only when the focused flag lacks bit 1. Of the listed rows, only
            // files ({0,0}) meet that.
            int flag = getSelectedFlag();
            boolean allowed = false;
            if (flag == -1)
            {
                allowed = false;
            }
            if (StringUtil.hasFlag(flag, 1) == false)
            {
                allowed = true;
            }

            if (allowed)
            {
                // Only the source is recorded here. Paste later copies it under the same name into
                // whatever folder is current.
                sourcePath = getSelectedPath();
                sourceName = getSelectedName();
                this.midlet.showMessage(Resources.getString(589));
                return;
            }
            this.midlet.showFailure();
            return;
        }
        case 24:
        {
            if (hasSelection() == false) return;
            if (isSelectable() == false) return;

            String path = getSelectedPath();
            Board form = Board.create();

            String name = getSelectedName();

            try
            {
                // The page type "ext:fls-rename" is what handleCommand checks before reading the
                // form's fields.
                form.setPageType("ext:fls" + "-rename");
                form.setLayoutMode(1);
                form.beginPage();
                form.openBlock();
                form.setTitle(Resources.getString(580));
                form.addText(path);
                form.lineBreak();

                // The input is named "n" and the hidden field "h" holds the original path.
                // handleCommand relies on this order and on both names.
                form.addInput(0, "n", null, name, null, AppMidlet.uiFont, 4, 512, -1, 2, 1, false);
                form.addHidden(StringUtil.toBytes("h"), null, StringUtil.toBytes(path), 0);

                form.focus(true, -1);
                form.closeBlock();
                form.endPage();

                // The form's stack has this browser's stack as parent, so its commands come back
                // to this browser.
                AppMidlet.getInstance().createForm(form, renameCommand, backCommand).parent = this.stack;
            }
            catch (Exception e)
            {
                return;
            }
            finally
            {
                this.stack.refreshIfCurrent();
            }
            return;
        }
        case 25: // info file
        {
            if (hasSelection() == false) return;
            if (isSelectable() == false) return;

            FileBrowser.showFileProperties(this.stack, Board.create(), currentPath, getSelectedName(), backCommand);
            return;
        }
        case 26:
        {
            Board form = Board.create();

            form.setLayoutMode(1);

            form.beginPage();
            form.openBlock();
            form.setTitle(Resources.getString(576));
            form.addText(lastPath);
            form.lineBreak();

            // The input is named "n" and the form has no hidden field. Its value is read as
            // values[1][0] when newFolderCommand is chosen.
            form.addInput(0, "n", null, null, null, AppMidlet.uiFont, 4, 512, -1, 2, 1, false);
            form.closeBlock();
            form.endPage();

            // The command is kept in a field because handleCommand compares by identity to spot the
            // new-folder confirm.
            newFolderCommand = new Command2(Resources.getString(328), (short) 22);

            AppMidlet.getInstance().createForm(form, newFolderCommand, new Command2(Resources.getString(324), (short) 24)).parent = this.stack;
            this.midlet.invalidate(0x24007A);

            return;
        }
        case 100:
        {
            if (mode == 1)
            {
                // The folder chooser writes the chosen folder into the calling page, which sits on
                // the previous stack. It then closes and remembers the folder for the next chooser
                // of the same subMode.
                this.stack.getPreviousStack().setText(currentPath);
                confirmPath();
                if (subMode == 0)
                {
                    StorageManager.recentPath = currentPath;
                }
                else if (subMode == 1)
                {
                    StorageManager.recentPagePath = currentPath;
                }
            }
            this.midlet.invalidate(0x24007A);
            return;
        }
        case 101:
        {
            confirmPath();
            this.midlet.invalidate(0x24007A);
            return;
        }
        case 102:
        {
            if (hasSelection() == false) return;
            if (isSelectable() == false) return;
            if (isEditable() == false) return;
            // Only mode 2 acts. The choice is accepted only for a file (isEditable) that passes
            // the calling page's size limit and accepted types.
            if (mode == 2)
            {
                if (this.stack != null)
                {
                    Board caller = this.stack.getPreviousStack().getCurrentPage();

                    String accept = caller.getAccept();
                    int maxSize = caller.getMaxSize();
                    String path = getSelectedPath();

                    if (maxSize != -1 && maxSize < fileSize(path))
                    {
                        // A limit of -1 means no limit. fileSize gives -1 when the size cannot be
                        // read, which never exceeds a limit. For example, a limit of 1000 with a
                        // 2048-byte file shows the alert. Otherwise, a non-empty accept list must
                        // contain the extension without its first character.
                        this.midlet.showAlert(new String[] { StringUtil.format(Resources.getString(146), StringUtil.formatBytes(maxSize)) });
                    }
                    else if (StringUtil.isNotEmpty(accept) && StringUtil.indexOfToken(accept,
                            FileBase.getExtension(path).substring(1), 0) == -1)
                    {
                        this.midlet.showAlert(new String[] { Resources.getString(147) });
                    }
                    else
                    {
                        // On success the calling page's field gets the full path, and the folder
                        // becomes the file chooser's next start.
                        caller.setValue(path.toCharArray());
                        StorageManager.recentPath = currentPath;
                        confirmPath();
                    }
                }
                else
                {
                    confirmPath();
                }
            }
            this.midlet.invalidate(0x24007A);
            return;
        }
        case 103:
        {
            if (this.midlet != null)
            {
                // Clears the calling page's field before closing, leaving no file chosen.
                this.stack.getPreviousStack().setText("");
            }

            confirmPath();
            return;
        }
        case 104:
        {
            openSelected();
            return;
        }
        case 105:
        {
            showImageView(chooserView);
            return;
        }
        case 117:
        {
            showImageView((byte) 0);
            return;
        }
        default:
            return;
        }
    }

    /**
     * Static entry points for the image view. They step through the last listing held in
     * fileNames, starting at fileIndex.
     */
    public static void showNextImage()
    {
        stepImage(1);
    }

    public static void showPreviousImage()
    {
        stepImage(-1);
    }

    /**
     * Moves fileIndex by direction with wrap-around until it reaches a name StorageManager calls
     * an image. That image replaces all pages of the current tab. The loop stops after one full
     * circle, and the starting slot is tried last, so with no other image nothing changes.
     */
    private static void stepImage(int direction)
    {
        int start = fileIndex;
        do
        {
            // With 5 names: index 0 stepping -1 gives -1, which becomes 4; index 4 stepping +1
            // gives 5, which becomes 0.
            fileIndex += direction;
            if (fileIndex < 0)
            {
                fileIndex += fileNames.length;
            }
            else
            {
                fileIndex %= fileNames.length;
            }

            if (!StorageManager.isImageFile(fileNames[fileIndex])) continue;
            PageStack stack = AppMidlet.getInstance().currentTab();
            // The current tab's pages are removed before the file is read, so the old image is
            // gone even if this one fails.
            stack.removeAllPages();
            Board view = null;
            byte[] data;
            try
            {
                data = StorageManager.readFile(lastPath + fileNames[fileIndex]);
                if (data == null)
                {
                    view = createErrorForm();
                }
                else
                {
                    view = createImageForm(fileNames[fileIndex], data);
                }
                // createImageForm gives null for data with no positive size, and the loop then
                // tries the next name.
                if (view == null) continue;
            }
            catch (OutOfMemoryError e)
            {
                view = createErrorForm();
            }
            catch (Exception e)
            {
                view = createErrorForm();
            }

            view.setTitle(fileNames[fileIndex]);
            stack.show(view);

            return;
        }
        while (start != fileIndex);
    }

    /**
     * One-line "cannot show" page. The text is placed with a top offset that centres one line of
     * the page's font vertically.
     */
    public static Board createErrorForm()
    {
        Board form = Board.create();
        form.beginPage();
        int top = (form.height - StringUtil.fontHeight(form.font)) / 2;
        CssStyle style = new CssStyle();
        style.set(16, 8, (byte) 16);
        style.set(38, top * 1000, (byte) 9);
        form.addStyle(style);
        form.openBlock();
        form.addText(Resources.getString(496));
        form.closeBlock();
        form.endPage();
        return form;
    }

    /**
     * Returns null when imageSize reports a width or height of zero or less. Callers use that to
     * tell undecodable data from a read failure.
     */
    public static Board createImageForm(String url, byte[] data)
    {
        Board form = null;
        int[] size = StringUtil.imageSize(data);
        if (size[0] <= 0 || size[1] <= 0) return null;
        form = Board.createWithType(2, 4);
        form.setStyle(3);
        form.setAlign(2);
        form.beginPage();
        form.addImage(url.getBytes(), null, data);
        form.endPage();

        // The image width is stored on the page after it is built.
        form.imageWidth = (short) size[0];
        return form;
    }

    /**
     * Opens the focused file as an image in a new form stack whose parent is this browser's stack.
     * kind picks the left key: 0 gives Details (125), chooserView gives Select (110). The centre
     * key always steps to the next image (109).
     */
    public final void showImageView(byte kind)
    {
        String path = getSelectedPath();
        Board view = null;

        byte[] data;
        try
        {
            data = StorageManager.readFile(path);
            if (data == null)
            {
                view = createErrorForm();
            }
            else
            {
                // The focused row index is also the file's slot in fileNames, so the next-image
                // key starts from this file.
                fileIndex = this.stack.getCurrentPage().focusIndex;
                view = createImageForm(path, data);
                // Data that reads but does not decode shows a message, and no view opens.
                if (view == null)
                {
                    this.midlet.showMessage(Resources.getString(495));
                    return;
                }
            }

        }
        catch (OutOfMemoryError e)
        {
            view = createErrorForm();
        }
        catch (Exception e)
        {
            view = createErrorForm();
        }

        Command2 leftKey = null;
        if (kind == 0)
        {
            leftKey = new Command2(Resources.getString(332), (short) 125);
        }
        else if (kind == chooserView)
        {
            leftKey = new Command2(Resources.getString(331), (short) 110);
        }

        Command2 backCmd = new Command2(Resources.getString(493), (short) 107);
        Command2 nextCmd = new Command2(Resources.getString(491), (short) 109);

        // Read failures and out-of-memory still open a view, with the error page in it.
        PageStack stack = this.midlet.createForm(view, leftKey, backCmd);
        stack.parent = this.stack;
        view.setTitle(getSelectedName());
        stack.centerSoftKey = nextCmd;
        this.midlet.updateMenus();

        this.midlet.repaint();
    }

    /**
     * Static form of action 102 for the Select key of the image view. The calling page is the
     * current tab's previous stack's current page. A file that is too large or of a type not
     * accepted gets an alert and changes nothing.
     */
    public static final void changePath(String path)
    {
        AppMidlet midlet = AppMidlet.getInstance();
        Board caller = midlet.currentTab().getPreviousStack().getCurrentPage();
        String accept = caller.getAccept();

        int maxSize = caller.getMaxSize();
        if (maxSize != -1 && maxSize < fileSize(path))
        {
            midlet.showAlert(new String[] { StringUtil.format(Resources.getString(146), StringUtil.formatBytes(maxSize)) });
            return;
        }

        if (StringUtil.isNotEmpty(accept) && StringUtil.indexOfToken(accept,
                FileBase.getExtension(path).substring(1), 0) == -1)
        {
            midlet.showAlert(new String[] { Resources.getString(147) });
            return;
        }

        caller.setValue(path.toCharArray());
        midlet.closeCurrentPage();
    }

    /**
     * Runs on worker action 5. Either way the folder is reloaded, so a partly written copy still
     * shows in the list.
     */
    public final void pasteFile()
    {
        if (copyFile())
        {
            navigateInto("");
            this.midlet.showMessage(Resources.getString(596));
            return;
        }
        navigateInto("");
        this.midlet.showFailure();
    }

    public final boolean hasSource()
    {
        if (sourceName != null && (sourceName.length() > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Copies a file, or a photo held by page.photos when sourceKind is 1, into output in 10 KB
     * chunks, updating a progress text after each chunk. It stops early once progressListener is
     * no longer running. A missing file, a folder or missing photo data writes nothing.
     * IOException reaches the caller, out-of-memory only shows a message, and any other error is
     * swallowed.
     */
    public static final void writeFileWithProgress(String url, OutputStream output, ParseListener progressListener,
            Board page, int partIndex, int partCount, int sourceKind) throws IOException
    {
        FileBase file = null;
        InputStream inputStream = null;

        ByteArrayInputStream photoInput = null;

        int totalRead = 0;
        byte[] data = null;

        try
        {
            if (sourceKind == 1)
            {
                if (page != null && page.photos != null)
                {
                    // The photo index is the number between the fixed prefix and ".png". A url
                    // ending in 3.png selects element 3 of page.photos.
                    int index = Integer.parseInt(url.substring("photo://UC_Photo_".length(), url.indexOf(".png")));
                    data = (byte[]) page.photos.elementAt(index);
                }
                if (data != null)
                {
                    photoInput = new ByteArrayInputStream(data);
                    inputStream = new DataInputStream(photoInput);
                }
            }
            else
            {
                if (!(file = FileBase.open(url, Connector.READ_WRITE)).isDirectory())
                {
                    if (file.exists())
                    {
                        inputStream = file.openInputStream();
                    }
                }
            }

            if (inputStream != null)
            {
                byte[] buffer = new byte[10240];
                int bytesRead = -1;

                StringBuffer progress = new StringBuffer();
                // With sourceKind 1 and no photo data, inputStream stays null and this line is
                // never reached. Otherwise data or file is set.
                long totalSize = (sourceKind == 1 ? data.length : file.fileSize());

                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                    // The listener is checked after each read and before the write, so the chunk
                    // read when it stops is dropped.
                    if (progressListener.isRunning() == false)
                    {
                        break;
                    }

                    output.write(buffer, 0, bytesRead);

                    totalRead += bytesRead;

                    progress.setLength(0);

                    // With several parts the text starts with the part count, for example
                    // partIndex 1 of partCount 3 gives " [2/3] ". Then comes bytes done over total
                    // size.
                    if (partCount > 1)
                    {
                        progress.append(" [").append(partIndex + 1).append('/').append(partCount)
                                .append("] ");
                    }

                    progress.append(StringUtil.formatBytes(totalRead)).append('/')
                            .append(StringUtil.formatBytes(totalSize));

                    String text = progress.toString();

                    if (progressListener.isRunning())
                    {
                        progressListener.setProgress(text);
                    }
                }
                // Called once after the whole copy, not per chunk.
                Platform.freeMemory();
            }
        }
        catch (OutOfMemoryError oe)
        {
            AppMidlet.getInstance().showMessage("Out Of Memory");
        }
        catch (IOException e)
        {
            // A read or write error fails the caller's request instead of sending a cut copy.
            throw e;
        }
        catch (Throwable t)
        {
        }
        finally
        {
            StringUtil.close(inputStream);
            StringUtil.close(photoInput);
            StringUtil.close(file);
        }
    }

    /**
     * Copies sourcePath into the current folder under sourceName, creating the target if it does
     * not exist. Nothing copied, or the root as current folder, returns false without touching
     * files. Any exception also gives false.
     */
    private final boolean copyFile()
    {
        if (sourceName == null) return false;
        if (sourceName.length() == 0) return false;
        if (isRoot()) return false;

        FileBase target = null;
        FileBase source = null;
        OutputStream out = null;
        InputStream in = null;
        try
        {
            target = FileBase.open(currentPath + sourceName, Connector.READ_WRITE);
            source = FileBase.open(sourcePath, Connector.READ_WRITE);
            if (target.exists() == false)
            {
                target.create();
            }
            in = source.openInputStream();
            out = target.openOutputStream();
            byte[] buffer = new byte[1024];

            int bytes = 0;
            // A read returning 0 or -1 ends the copy.
            while ((bytes = in.read(buffer, 0, buffer.length)) > 0)
            {
                out.write(buffer, 0, bytes);
            }
            in.close();
            out.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            StringUtil.close(in);
            StringUtil.close(out);
            StringUtil.close(source);
            StringUtil.close(target);
        }
    }

    /**
     * Builds and opens a properties page for folder + fileName: its name, folder, size (files
     * only), last-modified date and read, write and hidden flags. If the file cannot be opened or
     * read, a failure notice is shown instead, and no page opens.
     */
    public static final void showFileProperties(PageStack parent, Board form, String folder, String fileName,
            Command2 back)
    {
        form.setLayoutMode(1);
        FileBase file = null;
        try
        {
            form.setPageType("ext:fls" + "-attribute");
            form.beginPage();
            form.openBlock();

            form.setTitle(Resources.getString(581));

            CssStyle style = new CssStyle();
            style.set(0, 1602765, (byte) 17);
            form.addStyle(style);
            form.openBold();

            form.addText(StringUtil.format(Resources.getString(588), ":"));
            form.closeBlock();
            form.addText(fileName);
            form.lineBreak();

            form.addStyle(style);
            form.openBold();

            form.addText(StringUtil.format(Resources.getString(582), ":"));
            form.closeBlock();
            form.addText(folder);
            form.lineBreak();
            // The path is joined as given, so folder must end with '/'.
            file = FileBase.open(folder + fileName, Connector.READ_WRITE);

            if (!file.isDirectory())
            {
                style = new CssStyle();
                style.set(0, 6535423, (byte) 17);
                form.addStyle(style);
                form.openBold();

                form.addText(StringUtil.format(Resources.getString(583), ":"));
                form.closeBlock();
                form.addText(StringUtil.formatBytes(file.fileSize()));
            }

            style = new CssStyle();
            style.set(42, 100000, (byte) 1);
            form.addStyle(style);
            form.newParagraph();

            form.addText(StringUtil.format(Resources.getString(584), ":"));
            form.addText(StringUtil.formatDate(-1, file.lastModified()));
            form.addStyle(style);

            form.newParagraph();
            form.addText(StringUtil.format(Resources.getString(585), ":"));
            // Each flag is shown with one of two strings, 138 when true and 139 when false.
            form.addText(Resources.getString(file.canRead() ? 138 : 139));
            form.lineBreak();

            form.addText(StringUtil.format(Resources.getString(586), ":"));
            form.addText(Resources.getString(file.canWrite() ? 138 : 139));
            form.lineBreak();

            form.addText(StringUtil.format(Resources.getString(587), ":"));
            form.addText(Resources.getString(file.isHidden() ? 138 : 139));
            form.lineBreak();
            form.closeBlock();
            form.endPage();

            AppMidlet.getInstance().createForm(form, null, back).parent = parent;
        }
        catch (Exception e)
        {
            AppMidlet.getInstance().showFailure();
            return;
        }
        finally
        {
            StringUtil.close(file);
            AppMidlet.getInstance().invalidate(0x24007A);
        }

    }

    /**
     * Runs on worker action 6 with pendingTarget holding {new name, old path}. After a rename that
     * succeeds, the tracker is told the old path and new name and the folder is reloaded.
     */
    public final void renameFromPending()
    {
        String[] pair = (String[]) pendingTarget;
        if (renameFile((pair = (String[]) pendingTarget)[1], pair[0]))
        {
            StorageManager.tracker.fileRenamed(pair[1], pair[0]);
            navigateInto("");
            this.midlet.showSuccess();
        }
        else
        {
            navigateInto("");
            this.midlet.showFailure();
        }
    }

    public final void removeCurrent()
    {
        // The path is taken before deleting so the tracker still gets it once the entry is gone.
        String path = getSelectedPath();
        if (removeFile(getSelectedPath()))
        {
            StorageManager.tracker.fileDeleted(path);
            navigateInto("");
            this.midlet.showSuccess();
        }
        else
        {
            navigateInto("");
            this.midlet.showFailure();
        }
    }

    /**
     * Reports success unless open or delete throws.
     */
    public static boolean removeFile(String path)
    {
        boolean result = true;
        FileBase file = null;
        try
        {
            (file = FileBase.open(path, Connector.READ_WRITE)).delete();
        }
        catch (Exception ex)
        {
            result = false;
        }
        finally
        {
            StringUtil.close(file);
        }
        return result;
    }

    /**
     * Empty or null arguments return false without opening anything.
     */
    public static boolean renameFile(String path, String newName)
    {
        boolean result = false;
        FileBase file = null;
        try
        {
            if (StringUtil.isNotEmpty(path) == false || StringUtil.isNotEmpty(newName) == false)
            {
                result = false;
            }
            else
            {
                // Names over 200 characters are cut, so a 250-character name keeps its first 200.
                if (newName.length() > 200)
                {
                    newName = newName.substring(0, 200);
                }

                (file = FileBase.open(path, Connector.READ_WRITE)).rename(newName);
                result = true;
            }
        }
        catch (Exception ex)
        {
            result = false;
        }
        finally
        {
            StringUtil.close(file);
        }

        return result;
    }

    /**
     * Only an open menu takes key events. The stack's current menu is asked first, then its
     * activeMenu field; otherwise the event is declined.
     */
    public final boolean handleEvent(int key, int type)
    {
        if (this.stack.getActiveMenu() != null && this.stack.getActiveMenu().visible == true)
        {
            return this.stack.handleMenuEvent(this.stack.getActiveMenu(), key, type);
        }
        else if (this.stack.activeMenu != null && this.stack.activeMenu.visible == true)
        {
            return this.stack.handleMenuEvent(this.stack.activeMenu, key, type);
        }

        return false;
    }

    /**
     * Key code 8 opens the focused row only with type 2, while -2035 always does. -8 runs action
     * 21 on the focused row, and the soft keys go to handleCommand. Everything else, and any row
     * openSelected does not take, goes to the page.
     */
    public final void dispatchEvent(int keyCode, int type, int[] flags)
    {
        switch (keyCode)
        {
        case -2035:
        case 8:
        {
            if (8 == keyCode)
            {
                if (type != 2)
                {
                    return;
                }
            }
            // openSelected gives false only for a focused row that is not a browser record, so
            // that row falls through to the page.
            if (openSelected())
            {
                return;
            }
            break;
        }
        case -8:
            handleCommand((byte) 21, null);
            this.midlet.invalidate(0x24007A);
            return;

        case -7:
            // The soft keys carry this browser's own commands (Options/Up/Back, all with id -1), which
            // handleCommand(Command2) tells apart by identity: Options opens the menu, Up climbs
            // (at the root it closes the browser). Action codes (byte) come through
            // the menu.
            handleCommand(this.midlet.getMenuItem(3));
            return;
        case -6:
            handleCommand(this.midlet.getMenuItem(1));
            return;
        default:
            break;
        }
        this.stack.dispatchPageEvent(keyCode, type, flags);
    }

    /**
     * Rejects "no row" and rows with bit 2, which is the "..." entry. Root shortcuts, folders and
     * files all pass.
     */
    public final boolean isSelectable()
    {
        int flag = getSelectedFlag();
        if (flag == -1)
        {
            return false;
        }
        if (StringUtil.hasFlag(flag, 2)) return false;
        return true;
    }

    /**
     * Rejects "no row" and rows with bit 1, which covers root shortcuts, the "..." entry and
     * listed folders. Only listed files pass.
     */
    public final boolean isEditable()
    {
        int flag = getSelectedFlag();
        if (flag == -1)
        {
            return false;
        }
        if (StringUtil.hasFlag(flag, 1))
        {
            return false;
        }
        return true;
    }

    private final int getSelectedFlag()
    {
        // Byte 1 of the record's attribute array holds the flag bits. Bit 1 marks a root shortcut
        // (set by loadRoots) and bit 2 marks the "..." up entry (set by navigateTo). -1 when no
        // row is focused or the focus cannot take it.
        byte[] uid = getSelectedRecord();
        // Folders listed by navigateTo also carry 1 in this byte.
        return uid == null ? -1 : ((byte[]) findEntry(uid)[2])[1];
    }

    /**
     * Returns the uid bytes of the focused row, or null when there is no box, the index is out of
     * range or the row cannot take focus. A child is either the uid array itself or a LayoutBox
     * holding it in data.
     */
    private byte[] getSelectedRecord()
    {
        Board page = this.stack.getCurrentPage();
        LayoutBox box = page.box;
        int index = page.focusIndex;
        if (box == null || index < 0 || index >= box.childCount)
        {
            return null;
        }

        if (page.isFocusable(box, index) == false)
        {
            return null;
        }

        byte[] uid = null;
        if (box == null || index == -1)
        {
            uid = null;
        }
        else
        {
            uid = box.children[index] instanceof byte[] ? (byte[]) box.children[index]
                    : ((LayoutBox) box.children[index]).data;
        }
        return uid;
    }

    /**
     * Maps a row's uid to its {name, path or name, attribute bytes} record in the current page's
     * data.
     */
    private Object[] findEntry(byte[] uid)
    {
        Board screen = this.stack.getCurrentPage();
        // The record index is read from the entry's uid at PageStack.rowFields. It must match
        // the order in which PageStack.buildRecord appended records to screen.data.
        int index = LayoutBox.readFieldInt(uid, PageStack.rowFields, 0);
        return (Object[]) screen.data.elementAt(index);
    }

    /**
     * Acts on the focused row. The "..." entry goes up, a folder or shortcut is entered through
     * record[1], and a file is chosen (modes 1 and 2) or opened by StorageManager (mode 0). True
     * means the key was used, even with no row focused.
     */
    private boolean openSelected()
    {
        byte[] uid = getSelectedRecord();
        if (uid == null)
        {
            return true;
        }
        // 57 is the record kind every browser row is built with. Other rows are left to the page.
        if (uid[0] != 57)
        {
            return false;
        }

        Object[] record = findEntry(uid);

        byte[] attrs = (byte[]) record[2];

        if (attrs[0] == 1)
        {
            if (StringUtil.hasFlag(attrs[1], 2))
            {
                navigateInto(null);
            }
            else
            {
                // For a shortcut record[1] is its path, such as "Nand/picture/", which yields
                // "/Nand/picture/". For a folder it is the bare name "docs", which yields
                // currentPath + "docs/".
                navigateInto((String) record[1]);
            }
        }
        else if (attrs[0] == 0)
        {
            if (mode == 1)
            {
                handleCommand((byte) 100, null);
            }
            else if (mode == 2)
            {
                handleCommand((byte) 102, null);
            }
            else if (mode == 0)
            {
                new StorageManager(this.midlet).openFile(getSelectedPath(), this);
            }
        }
        return true;
    }

    /**
     * null climbs to the parent (nothing happens at the root). "" reloads currentPath. A name is
     * appended with a trailing '/' added when missing. Loading always goes into a new page.
     */
    private void navigateInto(String entryName)
    {
        StringBuffer target = new StringBuffer(30);
        if (entryName == null)
        {
            if (isRoot()) return;
            target.append(parentPath(currentPath));
        }
        else
        {
            // For example, currentPath "/E:/" with entry "docs" gives "/E:/docs/".
            target.append(currentPath).append(entryName);
            if (!"".equals(entryName) && !entryName.endsWith("/"))
            {
                target.append('/');
            }
        }

        loadAsync(null, target.toString());
    }

    // cuts the path after its second-to-last '/'
    private static String parentPath(String path)
    {
        // Walks back to the second '/' from the end and keeps everything up to it. "/a/b/" keeps
        // "/a/", and "/a/" keeps "/". A path with a single '/' leaves depth at 1, so "a/" comes
        // back unchanged.
        String result = path;

        int depth = 0;
        for (int i = path.length() - 1; i >= 0; --i)
        {
            if (path.charAt(i) == '/')
            {
                if (depth == 1)
                {
                    depth = i;
                    break;
                }
                ++depth;
            }
        }
        if (depth >= 0)
        {
            result = result.substring(0, depth + 1);
        }
        return result;
    }

    /**
     * Paints one browser row: a folder icon (the up icon for bit 2), a file icon for files, and
     * then the name cut with "..." to fit. Always reports the row as painted.
     */
    public static boolean paintEntry(Graphics2 g, Board screen, int[] body, Object info)
    {
        int px = body[0];
        int py = body[1] + 2;
        int width = body[2];
        int height = body[3];

        // Centres a 15-pixel-tall icon in the row. For height = 19 the icon sits 2 pixels below py.
        int iconY = py + (height - 15 >> 1);

        Object[] record = (Object[]) info;

        String name = (String) record[0];

        byte[] attrs = (byte[]) record[2];

        Image icon = null;
        if (attrs[0] == 1)
        {
            icon = Resources.getImage(StringUtil.hasFlag(attrs[1], 2) ? 27 : 26);
        }
        else if (attrs[0] == 0)
        {
            icon = Resources.getImage(28);
        }

        if (icon != null)
        {
            g.drawMarkedImage(icon, AppMidlet.getInstance().getIcon(),
                    px, iconY, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(AppConfig.colors[250]);
        g.setFont(screen.font);
        // The name starts 15 pixels to the right of the row's left edge, past the icon, and has
        // that much less width.
        g.drawString(name, px + 13 + 2, py, width - 13 - 2, height,
                1, 2, "...", true,
                0);

        return true;
    }

    /**
     * Menus for the chooser modes. Mode 1: 100 choose this folder and 101 close. Mode 2: 102
     * choose file, 103 clear choice, 105 view image with Select, and 101 close.
     */
    private final void buildMenu(int type)
    {
        menu = new Menu(-121);
        if (type == 1)
        {
            menu.addItem(Resources.getString(591), 100);
            menu.addItem(Resources.getString(592), 101);
        }
        else if (type == 2)
        {
            menu.addItem(Resources.getString(593), 102);
            menu.addItem(Resources.getString(619), 103);
            menu.addItem(Resources.getString(594), 105);
            menu.addItem(Resources.getString(592), 101);

        }

    }

    /**
     * Builds up to five root shortcuts. Where the file connection API is present they come from
     * the fileconn.dir system properties; on a Nand device there are three fixed folders. Slots
     * without a path are dropped, and each kept one becomes a folder record flagged {1,1}.
     */
    private static Vector loadRoots()
    {

        Vector roots = new Vector(5);

        String[] names = new String[5];
        String[] paths = new String[5];

        if (Platform.supportsFileConnection())
        {
            names[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            paths[0] = StringUtil.getProperty("fileconn.dir.graphics");

            names[1] = StringUtil.getProperty("fileconn.dir.music.name");
            paths[1] = StringUtil.getProperty("fileconn.dir.music");

            names[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            paths[2] = StringUtil.getProperty("fileconn.dir.tones");

            names[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            paths[3] = StringUtil.getProperty("fileconn.dir.photos");

            names[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            paths[4] = StringUtil.getProperty("fileconn.dir.videos");
            String scheme = "file://";
            try
            {
                int[] labels = { 614, 615, 616, 617, 618 };

                for (int i = 0; i < names.length; i++)
                {
                    names[i] = baseName(names[i]);

                    // A label that is missing or starts with a character code of 256 or below is
                    // replaced by the built-in label for that slot. A label starting with a higher
                    // code is kept.
                    if (names[i] == null || ((names[i] != null) && (names[i].charAt(0) <= 256)))
                    {
                        names[i] = Resources.getString(labels[i]);
                    }
                }

                int schemeLength = scheme.length();

                for (int i = 0; i < paths.length; i++)
                {
                    if (paths[i] == null || !paths[i].startsWith(scheme)) continue;
                    paths[i] = paths[i].substring(schemeLength + 1);
                }
            }
            catch (Exception ex)
            {
            }

        }
        else if (Platform.isNandDevice())
        {
            names[0] = Resources.getString(614);
            paths[0] = "Nand/picture/";
            names[1] = Resources.getString(615);
            paths[1] = "Nand/music/";
            names[2] = Resources.getString(618);
            paths[2] = "Nand/video/";

        }

        // Any exception in the loops above leaves the remaining labels and paths as read.
        for (int i = 0; i < names.length; i++)
        {
            if (paths[i] == null) continue;
            roots.addElement(new Object[] { names[i], paths[i], new byte[] { 1, 1 } });

        }
        return roots;
    }

    private static String baseName(String path)
    {
        String result = path;
        if (result == null || result.length() <= 1) return result;
        try
        {
            if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
            int index;
            if ((index = result.lastIndexOf('/')) >= 0 && index < result.length()) result = result.substring(index + 1);
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Size in bytes, or -1 when the file cannot be opened or measured. The size checks treat -1 as
     * within any limit.
     */
    private static long fileSize(String path)
    {
        FileBase file = null;
        try
        {
            return (file = FileBase.open(path, Connector.READ_WRITE)).fileSize();
        }
        catch (Exception e)
        {
        }
        finally
        {
            StringUtil.close(file);
        }

        return -1L;
    }

}
