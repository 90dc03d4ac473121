package unnamed;

import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The file helper of the browser: saves pages as ".uhtml" files, reads files, opens a file
 * by its type (image, saved page, text, anything else through the platform), remembers the last
 * folders chosen, and keeps the download list in step when the file browser renames or deletes.
 */
public final class StorageManager {

    /** The folder last chosen for downloads and saved files ("/" until one is chosen). */
    public static String recentPath = "/";

    /** The folder last chosen for saved pages ("/" until one is chosen). */
    public static String recentPagePath = "/";

    /** Told of every rename and delete the file browser makes. */
    public static final StorageManager tracker = new StorageManager(null);

    private final AppMidlet host;

    public StorageManager(AppMidlet host) {
        this.host = host;
    }

    /** True when this helper can write files: it has a canvas and the device a file API. */
    public boolean isValid() {
        return host != null && (Platform.supportsFileConnection() || Platform.hasFileAccess());
    }

    /** "/" and the first file root the device lists, or dir when it lists none. */
    static String firstRoot(String dir) throws IOException {
        // The root list is opened with a null path. A null result or an empty list leaves dir as
        // it is. Example: roots "E:/" and "C:/" give "/E:/".
        FileBase roots = FileBase.open(null, -1);
        String[] names = roots == null ? null : roots.listRoots();
        return names != null && names.length > 0 ? "/" + names[0] : dir;
    }

    /**
     * Writes a page in the saved-page format (Board.save) to dir + name, replacing a file of that
     * name, and remembers dir as the saved-page folder. Tells the user the outcome.
     */
    public void savePage(String dir, String name, Board page) {
        FileBase file = null;
        DataOutputStream out = null;
        boolean ok = false;
        try {
            // No folder chosen yet ("/" only lists the roots): the page goes to the first root,
            // as a download does.
            if ("/".equals(dir)) {
                dir = firstRoot(dir);
            }
            // A null page, or a file that cannot be opened, leaves ok false, so the user sees the
            // failure message.
            if (page != null && (file = FileBase.open(dir + name, 3)) != null) {
                // An existing file is deleted and the handle is opened again before create, so the
                // page replaces the old file instead of being written over it.
                if (file.exists()) {
                    file.delete();
                    file.close();
                    file = FileBase.open(dir + name, 3);
                }
                file.create();
                out = new DataOutputStream(file.openOutputStream());
                page.save(out);
                out.flush();
                ok = true;
                // The folder is remembered only after the whole page has been written and flushed.
                recentPagePath = dir;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            StringUtil.close(out);
            StringUtil.close(file);
        }
        // The shared tracker has no host, so its saves show nothing to the user.
        if (host != null) {
            if (ok) {
                // The save form (the page shown now) has done its job, as after a download.
                host.closeCurrentPage();
                host.showSuccess();
            } else {
                host.showFailure();
            }
        }
    }

    /**
     * Opens a file chosen in the file browser: an image in the browser's image view, a saved page
     * (".uhtml") as a page, a text file as a text page, anything else through the platform's
     * content handler. Shows a message when nothing can open it.
     */
    public void openFile(String path, FileBrowser browser) {
        if (path == null) {
            return;
        }
        // Checked in this order: image, saved page, text. Anything else, and a text file that
        // cannot be read, goes to the platform.
        if (isImageFile(path)) {
            browser.showImageView((byte) 0);
            return;
        }
        if (FileBase.getExtension(path).equals(".uhtml")) {
            Board page = Board.createPage();
            PageStack stack = host.createForm(page, null, new Command2(Resources.getString(324), (short) 24));
            host.loadPageFromFile(path, page, stack);
            return;
        }
        if (DownloadManager.isTextFile(path)) {
            byte[] data = readFile(path);
            if (data != null) {
                Board page = Board.createPage();
                page.setTitle(path.substring(path.lastIndexOf('/') + 1));
                page.beginPage();
                page.append(StringUtil.fromBytes(data));
                page.endPage();
                host.createForm(page, null, new Command2(Resources.getString(324), (short) 24));
                return;
            }
        }
        if (!openWithPlatform(path)) {
            host.showMessage(Resources.getString(125), null);
        }
    }

    /**
     * Hands a file to the platform: its content handler (JSR-211) first, else platformRequest.
     * False when neither took it.
     */
    public static boolean openWithPlatform(String path) {
        try {
            // The content handler is tried first. platformRequest is used when the handler does
            // not take the file.
            return ZUCContentHandler.invokeFile(path) || ZUCContentHandler.requestPlatform(path);
        } catch (Throwable t) {
            // The content handler API may be absent (NoClassDefFoundError): ask the platform.
            return ZUCContentHandler.requestPlatform(path);
        }
    }

    /** The whole content of a file, or null when it is missing, a folder or unreadable. */
    public static byte[] readFile(String path) {
        FileBase file = null;
        InputStream in = null;
        try {
            file = FileBase.open(path, 1);
            if (file == null || !file.exists() || file.isDirectory()) {
                return null;
            }
            in = file.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads in 4 KB chunks. The loop ends when read returns -1 at the end of the file, and
            // also on a read of 0 bytes.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            // A read error part-way through gives null, not the bytes read so far.
            return null;
        } finally {
            StringUtil.close(in);
            StringUtil.close(file);
        }
    }

    /** True for names ending in an image extension the browser can decode; false for null. */
    public static boolean isImageFile(String name) {
        if (name == null) {
            return false;
        }
        String ext = FileBase.getExtension(name);
        // Only these five extensions count as images. Other files go on to the saved-page and text
        // checks in openFile.
        return ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".gif")
                || ext.equals(".bmp");
    }

    /** A file or folder was renamed: download tasks inside it follow the new name. */
    public void fileRenamed(String oldPath, String newName) {
        // Example: renaming folder "/E:/a/b/" to "c" gives parent "/E:/a/" and new path
        // "/E:/a/c/", and a task in "/E:/a/b/x/" moves to "/E:/a/c/x/". Renaming file
        // "/E:/a/f.txt" to "g.txt" changes only the task's file name.
        boolean folder = oldPath.endsWith("/");
        String base = folder ? oldPath.substring(0, oldPath.length() - 1) : oldPath;
        String parent = base.substring(0, base.lastIndexOf('/') + 1);
        String newPath = parent + newName + (folder ? "/" : "");
        boolean changed = false;
        for (int i = 0; i < DownloadManager.tasks.size(); i++) {
            Task t = (Task) DownloadManager.tasks.elementAt(i);
            String p = t.getPath();
            // Folder paths end in '/', so "/E:/a/b/" does not match a task in "/E:/a/bc/".
            if (folder && t.dir.startsWith(oldPath)) {
                t.dir = newPath + t.dir.substring(oldPath.length());
                changed = true;
            } else if (!folder && p.equals(oldPath)) {
                t.fileName = newName;
                changed = true;
            }
        }
        // changed() is called once per rename, and only when some task was updated.
        if (changed) {
            DownloadManager.changed();
        }
    }

    /** A file or folder was deleted: its finished download tasks leave the list. */
    public void fileDeleted(String path) {
        boolean changed = false;
        // The loop walks backwards so that removing an element does not skip the one after it.
        for (int i = DownloadManager.tasks.size() - 1; i >= 0; i--) {
            Task t = (Task) DownloadManager.tasks.elementAt(i);
            // Active downloads always stay in the list. A folder path ending in '/' removes every
            // finished task under that folder.
            if (!t.isActive() && (t.getPath().equals(path) || (path.endsWith("/") && t.dir.startsWith(path)))) {
                DownloadManager.tasks.removeElementAt(i);
                changed = true;
            }
        }
        if (changed) {
            DownloadManager.changed();
        }
    }
}
