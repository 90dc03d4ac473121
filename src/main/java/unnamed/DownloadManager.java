package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The download list: a queue of Tasks fetched one at a time over HTTP into the chosen folder,
 * the list page (rows 55) with its options menu (-122), the file-type tests, and the task list
 * kept in a RecordStore across starts. As a helper it also writes bytes the browser already
 * holds to a file.
 */
public final class DownloadManager extends BaseScreen implements Runnable {

    /** The list screen of the running browser. */
    public static DownloadManager instance;

    /** Every list screen made (the start page pane, the list page); each follows the tasks. */
    private static final Vector screens = new Vector();

    /** Every task, oldest first; kept across starts by persist and load. */
    public static final Vector tasks = new Vector();

    /** The list page shown: 0 the unfinished tasks, 1 the finished ones. */
    public static int listPage;

    /** Row record type of an unfinished task and of a finished one. */
    static final int ROW_ACTIVE = 55;
    static final int ROW_DONE = 56;

    /** Menu command codes of the list (enabled by PageStack, menu -122). */
    static final byte CMD_DELETE = 3;
    static final byte CMD_PAUSE = 4;
    static final byte CMD_RESUME = 11;
    static final byte CMD_RESTART = 13;
    static final byte CMD_CLEAR = 10;
    static final byte CMD_SWITCH = 17;
    static final byte CMD_OPEN = 34;

    /** First string id of the list's labels: 7 state names, then 7 menu labels. */
    static final int LABELS = 626;

    private static final String STORE = "dl_tasks";
    private static final int MAX_REDIRECTS = 5;

    private static boolean loaded;
    private static Thread worker;
    private static Task running;
    private static HttpConnection connection;

    /** Milliseconds between two refreshes of the list while bytes arrive (server "sl_download_ad", seconds). */
    public int adInterval = 1000;

    private long lastRefresh;

    /** A helper that writes files (saveFile). */
    public DownloadManager(AppMidlet app) {
        super(app, null);
        ensureLoaded();
    }

    /** The list screen; it becomes the instance the other classes reach. */
    public DownloadManager(AppMidlet app, byte mode) {
        super(app, null);
        ensureLoaded();
        listPage = mode;
        leftCommand = new Command2(Resources.getString(323), (short) -1);
        rightCommand = new Command2(Resources.getString(324), (short) -1);
        menu = new Menu(-122);
        menu.addItem(Resources.getString(LABELS + 7), CMD_PAUSE);
        menu.addItem(Resources.getString(LABELS + 8), CMD_RESUME);
        menu.addItem(Resources.getString(LABELS + 9), CMD_RESTART);
        menu.addItem(Resources.getString(LABELS + 10), CMD_OPEN);
        menu.addItem(Resources.getString(LABELS + 11), CMD_DELETE);
        menu.addItem(Resources.getString(LABELS + 12), CMD_SWITCH);
        menu.addItem(Resources.getString(LABELS + 13), CMD_CLEAR);
        instance = this;
        screens.addElement(this);
    }

    // ==================== list page ====================

    /** Takes the page the list is drawn on and draws it (the finished tasks when none is unfinished). */
    public void attach(Board page) {
        super.attach(page);
        showList();
    }

    /** Draws the list again and repaints the canvas. */
    public void refresh() {
        render();
        midlet.repaint();
    }

    /** Shows the unfinished tasks (the page the download links lead to), else the finished ones. */
    public void showList() {
        listPage = hasPage(0) || !hasPage(1) ? 0 : 1;
        refresh();
    }

    private void render() {
        if (currentPage == null) {
            return;
        }
        // Rebuilding the page drops the focus; the focused row keeps its place.
        int focus = currentPage.focusIndex;
        currentPage.setUrl("ext:lp:lp_dw_manager");
        currentPage.beginPage();
        int w = midlet.getWidth();
        int h = StringUtil.fontHeight(currentPage.font) * 2 + 8;
        int row = 0;
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (pageOf(t) == listPage) {
                PageStack.buildRecord(currentPage, t.state == Task.DONE ? ROW_DONE : ROW_ACTIVE, w, h,
                        new Object[] {new Integer(i), new Integer(row++)});
            }
        }
        if (row == 0) {
            currentPage.append(Resources.getString(68));
        }
        currentPage.endPage();
        if (row > 0) {
            currentPage.focusBlock = currentPage.rootBlock;
            currentPage.focusIndex = focus >= 0 && focus < row ? focus : 0;
        }
    }

    /** Draws one task row: name, state, and a bar of its progress. */
    public static void paintRecord(Graphics2 g, Board page, byte[] tag, int[] pos, Object data) {
        Object[] row = (Object[]) data;
        int index = ((Integer) row[0]).intValue();
        if (index >= tasks.size()) {
            return;
        }
        Task t = (Task) tasks.elementAt(index);
        int x = pos[0];
        int y = pos[1];
        int w = pos[2];
        int h = pos[3];
        if (!AppConfig.isTransparent()) {
            g.setColor(((Integer) row[1]).intValue() % 2 == 0 ? AppConfig.colors[308] : AppConfig.colors[309]);
            g.fillRect(x, y, w, h);
        }
        Image icon = Resources.getImage(77);
        int textX = x + 2;
        if (icon != null) {
            g.drawImage(icon, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            textX += icon.getWidth() + 2;
        }
        int lineH = StringUtil.fontHeight(page.font);
        g.setFont(page.font);
        g.setColor(AppConfig.colors[245]);
        g.drawString(t.fileName, textX, y + 2, x + w - textX - 2, lineH, 1, 2, "...", true, 0);
        StringBuffer status = new StringBuffer(Resources.getString(LABELS + t.state));
        if (t.state != Task.DONE) {
            status.append(' ').append(t.getProgress()).append('%');
        }
        status.append("  ").append(StringUtil.formatBytes(t.done));
        g.drawString(status.toString(), textX, y + 2 + lineH, x + w - textX - 2, lineH, 1, 2, "...", true, 0);
        if (t.state != Task.DONE) {
            int barY = y + h - 4;
            g.drawRect(textX, barY, x + w - textX - 4, 2);
            g.fillRect(textX, barY, (x + w - textX - 4) * t.getProgress() / 100, 2);
        }
    }

    /** The task of the focused row, else the running task, else null. */
    public Task getActiveTask() {
        if (currentPage != null) {
            byte[] rec = Board.getControlData(currentPage.focusBlock, currentPage.focusIndex);
            if (rec != null && (rec[0] == ROW_ACTIVE || rec[0] == ROW_DONE)) {
                Object[] row = (Object[]) currentPage.data.elementAt(LayoutBox.readFieldInt(rec, PageStack.rowFields, 0));
                int index = ((Integer) row[0]).intValue();
                if (index < tasks.size()) {
                    return (Task) tasks.elementAt(index);
                }
            }
        }
        return running;
    }

    /** True when the given task does not run; for null, when no task runs at all. */
    public boolean isIdle(Task t) {
        return t == null ? running == null : t != running;
    }

    /** True while a download holds an open connection. */
    public boolean isConnected() {
        return connection != null;
    }

    /** True when downloads can be written: the device has a file API. */
    public static boolean isReady() {
        return Platform.supportsFileConnection() || Platform.hasFileAccess();
    }

    /** True when list page p (0 unfinished, 1 finished) has a task. */
    public static boolean hasPage(int p) {
        for (int i = 0; i < tasks.size(); i++) {
            if (pageOf((Task) tasks.elementAt(i)) == p) {
                return true;
            }
        }
        return false;
    }

    private static int pageOf(Task t) {
        return t.state == Task.DONE ? 1 : 0;
    }

    /** The name a confirmation shows for a task. */
    public static String getTaskName(Task t) {
        return t == null ? "" : t.fileName;
    }

    /** Opens the options menu in the page stack that shows the list. */
    public void showMenu() {
        (stack != null ? stack : midlet.currentTab()).showMenu(menu);
    }

    /** While the options menu is open it takes the keys, in the stack showMenu opened it in. */
    public boolean handleKey(int keyCode, int type) {
        if (menu != null && menu.visible) {
            return (stack != null ? stack : midlet.currentTab()).handleMenuEvent(menu, keyCode, type);
        }
        return false;
    }

    /** The soft keys: the left one opens the menu, the right one leaves the list. */
    public void handleCommand(Command2 command) {
        if (command == leftCommand) {
            showMenu();
        } else if (command == rightCommand) {
            // The list shown as its own page (AppMidlet.showPage) closes; the pane opened over a
            // page (the options grid's Downloads) goes back to it; in the start page pane only the
            // display comes back.
            if (AppMidlet.hasPages() && midlet.currentTab().screen == this) {
                midlet.closeCurrentPage();
            } else if (midlet.currentTab().hasPrevious()) {
                midlet.execute((byte) 12);
            } else {
                midlet.goBack();
            }
        }
    }

    /**
     * Fire on a row acts on its task (opens a finished file, pauses a running one, resumes a
     * stopped one); the clear key deletes it.
     */
    public void dispatchEvent(int key, int type, int[] flag) {
        Task t = getActiveTask();
        if (key == -2035 || (key == 8 && type == 2)) {
            if (t != null) {
                handleCommand(t.state == Task.DONE ? CMD_OPEN : t.isActive() ? CMD_PAUSE : CMD_RESUME, t);
                return;
            }
        } else if (key == -8 && t != null) {
            handleCommand(CMD_DELETE, t);
            return;
        }
        (stack != null ? stack : midlet.currentTab()).dispatchPageEvent(key, type, flag);
    }

    /** Runs a menu command on the focused task (or on the task passed in). */
    public void handleCommand(byte code, Object arg) {
        Task t = arg instanceof Task ? (Task) arg : getActiveTask();
        switch (code) {
        case CMD_PAUSE:
            if (t != null && t.isActive()) {
                t.state = Task.PAUSED;
                closeConnection();
            }
            break;
        case CMD_RESUME:
        case CMD_RESTART:
            if (t != null && !t.isActive() && (t.state != Task.DONE || code == CMD_RESTART)) {
                t.state = Task.WAITING;
                t.done = 0;
                startNext();
            }
            break;
        case CMD_OPEN:
            if (t != null && t.state == Task.DONE) {
                if (!StorageManager.openWithPlatform(t.getPath())) {
                    midlet.showMessage(Resources.getString(125), null);
                }
            }
            break;
        case CMD_DELETE:
            // The first call asks; the confirmed call comes back here with the task.
            if (t != null && !midlet.triggerAction((byte) 74, code, t)) {
                if (t == running) {
                    t.state = Task.PAUSED;
                    closeConnection();
                }
                tasks.removeElement(t);
            }
            break;
        case CMD_CLEAR:
            // Asks first (dialog -122, text 612); the confirmed call comes back here.
            if (!midlet.triggerAction((byte) -122, code, null)) {
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    Task c = (Task) tasks.elementAt(i);
                    if (pageOf(c) == listPage && c != running) {
                        tasks.removeElementAt(i);
                    }
                }
                if (!hasPage(listPage)) {
                    listPage = 0;
                }
            }
            break;
        case CMD_SWITCH:
            listPage = 1 - listPage;
            break;
        default:
            return;
        }
        changed();
    }

    // ==================== queue ====================

    /**
     * Adds a download from an entry {url, referer, size, name, ...} to folder dir. Throws
     * Exception("exist") when the same file is already in the list.
     */
    public static void add(String[] entry, String dir, byte source) throws Exception {
        String name = entry[3] != null && entry[3].length() > 0 ? entry[3] : nameOf(entry[0]);
        String folder = folderOr(dir);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (t.fileName.equals(name) && t.dir.equals(folder) && t.state != Task.FAILED) {
                throw new Exception("exist");
            }
        }
        enqueue(entry, folder, source);
        if (instance != null) {
            instance.startNext();
        }
    }

    /**
     * Queues a download from an entry without the duplicate test; dir null means the download
     * folder. source is where it came from: 0 a page, 3 a package queued without confirmation.
     */
    public static void enqueue(String[] entry, String dir, byte source) {
        ensureLoaded();
        Task t = new Task();
        t.type = Task.TYPE_HTTP;
        t.source = source;
        t.url = entry[0];
        t.fileName = entry[3] != null && entry[3].length() > 0 ? entry[3] : nameOf(entry[0]);
        t.dir = folderOr(dir);
        if (entry.length > 2 && entry[2] != null) {
            try {
                t.total = Integer.parseInt(entry[2].trim());
            } catch (NumberFormatException e) {
                t.total = -1;
            }
        }
        if (entry.length > 5) {
            t.mimeType = entry[5];
        }
        t.state = Task.WAITING;
        // Packages queued without a confirmation page (source 3) go ahead of the waiting tasks.
        Task first = source == 3 ? nextWaiting() : null;
        if (first != null) {
            tasks.insertElementAt(t, tasks.indexOf(first));
        } else {
            tasks.addElement(t);
        }
        // The list turns to the unfinished tasks, where the new one is.
        listPage = 0;
        changed();
    }

    /** Adds the download of an "ext:dwo_new:" link (the address follows the prefix) and starts it. */
    public void addTask(String url) {
        String target = url.startsWith("ext:dwo_new:") ? url.substring("ext:dwo_new:".length()) : url;
        enqueue(new String[] {target, null, null, nameOf(target), null, null}, null, (byte) 0);
        startNext();
    }

    /** Lists a file the browser has already written (dir + name, len bytes) as a finished task. */
    public void addTask(String dir, String name, int len, byte source) {
        ensureLoaded();
        Task t = new Task();
        t.type = Task.TYPE_LOCAL;
        t.source = source;
        t.url = "";
        t.dir = folderOr(dir);
        t.fileName = name;
        t.total = len;
        t.done = len;
        t.state = Task.DONE;
        tasks.addElement(t);
        changed();
    }

    /** Starts the worker when a task waits and none runs. */
    public void startNext() {
        synchronized (tasks) {
            if (worker != null && worker.isAlive()) {
                return;
            }
            if (nextWaiting() == null) {
                return;
            }
            worker = new Thread(this);
            worker.start();
        }
    }

    private static Task nextWaiting() {
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (t.state == Task.WAITING) {
                return t;
            }
        }
        return null;
    }

    /** The worker: downloads the waiting tasks one after another. */
    public void run() {
        Task t;
        while ((t = nextWaiting()) != null) {
            running = t;
            try {
                fetch(t);
            } catch (Throwable e) {
                if (t.state != Task.PAUSED) {
                    t.state = Task.FAILED;
                }
            } finally {
                closeConnection();
                running = null;
                changed();
            }
        }
    }

    /** Fetches a task's URL (following redirects) into its file, with progress. */
    private void fetch(Task t) throws IOException {
        t.state = Task.CONNECTING;
        changed();
        String url = t.url;
        int status = 0;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            status = connection.getResponseCode();
            if (status < 300 || status >= 400) {
                break;
            }
            String location = connection.getHeaderField("Location");
            closeConnection();
            if (location == null) {
                break;
            }
            url = location;
        }
        if (t.state == Task.PAUSED) {
            return;
        }
        if (status != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + status);
        }
        long length = connection.getLength();
        t.total = length >= 0 ? (int) length : -1;
        t.mimeType = connection.getType();
        t.done = 0;
        t.state = Task.DOWNLOADING;
        changed();
        InputStream in = null;
        OutputStream out = null;
        FileBase file = null;
        try {
            in = connection.openInputStream();
            file = FileBase.open(t.getPath(), 3);
            if (file == null) {
                throw new IOException("no file API");
            }
            if (file.exists()) {
                file.delete();
                file.close();
                file = FileBase.open(t.getPath(), 3);
            }
            file.create();
            out = file.openOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0 && t.state == Task.DOWNLOADING) {
                out.write(buf, 0, n);
                t.done += n;
                long now = System.currentTimeMillis();
                if (now - lastRefresh >= adInterval) {
                    lastRefresh = now;
                    midlet.repaint();
                }
            }
            if (t.state == Task.DOWNLOADING) {
                out.flush();
                if (t.total < 0) {
                    t.total = t.done;
                }
                t.state = Task.DONE;
                // The last unfinished task done: the list turns to the finished ones.
                if (listPage == 0 && !hasPage(0)) {
                    listPage = 1;
                }
            }
        } finally {
            StringUtil.close(in);
            StringUtil.close(out);
            StringUtil.close(file);
        }
    }

    private static void closeConnection() {
        HttpConnection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed by the other side
            }
        }
    }

    /** Writes bytes to dir + name, replacing a file of that name; tells the user when it fails. */
    public boolean saveFile(String dir, String name, byte[] data) {
        FileBase file = null;
        OutputStream out = null;
        try {
            String path = folderOr(dir) + name;
            file = FileBase.open(path, 3);
            if (file == null) {
                midlet.showFailure();
                return false;
            }
            if (file.exists()) {
                file.delete();
                file.close();
                file = FileBase.open(path, 3);
            }
            file.create();
            out = file.openOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            midlet.showFailure();
            return false;
        } finally {
            StringUtil.close(out);
            StringUtil.close(file);
        }
    }

    /** After a change of the list: stores it and redraws the list screen. */
    static void changed() {
        persist(tasks, false);
        refreshInstance();
    }

    /** Rebuilds the list screens on the display's event thread (the worker must not touch them). */
    private static void refreshInstance() {
        for (int i = 0; i < screens.size(); i++) {
            final DownloadManager screen = (DownloadManager) screens.elementAt(i);
            if (WebClient.instance == null) {
                screen.refresh();
                continue;
            }
            Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
                public void run() {
                    screen.refresh();
                }
            });
        }
    }

    // ==================== storage ====================

    /**
     * Stores the task list and the chosen folders. At exit (quit) the running task is stopped and
     * stored as stopped, so the next start shows it for restarting.
     */
    public static synchronized void persist(Vector list, boolean quit) {
        if (quit && running != null) {
            running.state = Task.STOPPED;
            closeConnection();
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeUTF(StorageManager.recentPath);
            out.writeUTF(StorageManager.recentPagePath);
            synchronized (list) {
                out.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    Task t = (Task) list.elementAt(i);
                    if (t.isActive() && quit) {
                        t.state = Task.STOPPED;
                    }
                    t.write(out);
                }
            }
            out.flush();
            byte[] data = buf.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // the list stays in memory; the next change tries again
        } finally {
            closeStore(rs);
        }
    }

    /** Reads the stored list once per start, before the first use. */
    private static void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    /** Replaces the task list and folders in memory by the stored ones. */
    static void load() {
        tasks.removeAllElements();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // Interned, so a stored "/" (no folder chosen) is the literal the forms test for.
            StorageManager.recentPath = in.readUTF().intern();
            StorageManager.recentPagePath = in.readUTF().intern();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Task t = Task.read(in);
                if (t.isActive()) {
                    t.state = Task.STOPPED;
                }
                tasks.addElement(t);
            }
        } catch (Exception e) {
            // no stored list yet: start with an empty one
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    // ==================== names and types ====================

    private static String folderOr(String dir) {
        if (dir == null || dir.length() == 0 || dir.equals("/")) {
            dir = StorageManager.recentPath;
        }
        if (dir == null || dir.equals("/")) {
            try {
                dir = StorageManager.firstRoot(dir);
            } catch (IOException e) {
                dir = "/";
            }
        }
        return dir.endsWith("/") ? dir : dir + "/";
    }

    /** The last path segment of a URL without its query, or "download" when it has none. */
    static String nameOf(String url) {
        String s = url == null ? "" : url;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        s = s.substring(s.lastIndexOf('/') + 1);
        return s.length() > 0 ? s : "download";
    }

    /** True for images, audio and video files the device can show or play. */
    public static boolean isMediaFile(String name) {
        if (StorageManager.isImageFile(name)) {
            return true;
        }
        String ext = FileBase.getExtension(name);
        return ext.equals(".mp3") || ext.equals(".amr") || ext.equals(".wav") || ext.equals(".mid")
                || ext.equals(".midi") || ext.equals(".aac") || ext.equals(".mp4") || ext.equals(".3gp")
                || ext.equals(".avi");
    }

    /** True for plain text files. */
    public static boolean isTextFile(String name) {
        String ext = FileBase.getExtension(name);
        return ext.equals(".txt") || ext.equals(".htm") || ext.equals(".html") || ext.equals(".xml")
                || ext.equals(".wml") || ext.equals(".css") || ext.equals(".js") || ext.equals(".log");
    }
}
