package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * The file API of the browser: one open file or folder of the device's file system. open()
 * picks the form the device offers (JSR-75 FileConnection, or the Motorola API of FileAccess) and
 * returns null when the device has none. Paths are "/"-rooted without a scheme, folders end in
 * '/'. The subclasses implement the protected operations under the names of their API.
 */
public abstract class FileBase implements Connection {

    /**
     * Opens a path with a Connector mode (3 = read/write). A null path gives an instance with no
     * file, used only for listRoots(). Returns null when the device has no file API.
     */
    public static FileBase open(String path, int mode) throws IOException {
        // FileConnection is tried first, so a device offering both APIs uses it.
        if (Platform.supportsFileConnection()) {
            return path == null ? new Jsr75File() : new Jsr75File(toUrl(path), mode);
        }
        if (Platform.hasFileAccess()) {
            return path == null ? new FileAccess() : new FileAccess(toUrl(path), mode);
        }
        return null;
    }

    /** "file://" followed by the path; a path that already has the scheme is kept. */
    static String toUrl(String path) {
        // A path that already starts with "file:" is returned unchanged, with no check of its
        // slashes.
        if (path.startsWith("file:")) {
            return path;
        }
        return path.startsWith("/") ? "file://" + path : "file:///" + path;
    }

    /**
     * The extension of a name with its dot (".png"); a lone "." when the name has none, so that
     * substring(1) gives an empty extension.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return ".";
        }
        int dot = name.lastIndexOf('.');
        // The slash search skips a trailing '/'. A dot before the last slash does not count.
        int slash = name.lastIndexOf('/', name.endsWith("/") ? name.length() - 2 : name.length() - 1);
        // "/e.d/file" and "name." give "."; "/e/pic.PNG" gives ".png"; ".hidden" gives ".hidden".
        if (dot <= slash || dot == name.length() - 1) {
            return ".";
        }
        // The result is lower-cased, so compare it with lower-case extensions.
        return name.substring(dot).toLowerCase();
    }

    /** Names in this folder; folder names end in '/'. */
    public abstract String[] list() throws IOException;

    public abstract boolean exists();

    public abstract boolean isDirectory();

    /** The root names of the device (e.g. "e:/"). */
    public final String[] listRoots() {
        return listRootDirs();
    }

    public final void mkdir() throws IOException {
        makeDirectory();
    }

    public final void create() throws IOException {
        createFile();
    }

    public final void delete() throws IOException {
        deleteFile();
    }

    /** Renames the file or folder in place; the argument is the bare new name. */
    public final void rename(String newName) throws IOException {
        renameTo(newName);
    }

    public final InputStream openInputStream() throws IOException {
        return openInput();
    }

    public final OutputStream openOutputStream() throws IOException {
        return openOutput();
    }

    public final long fileSize() throws IOException {
        return getSize();
    }

    public final long lastModified() {
        return getLastModified();
    }

    public final boolean canRead() {
        return isReadable();
    }

    public final boolean canWrite() {
        return isWritable();
    }

    public final boolean isHidden() {
        return isHiddenFile();
    }

    /** Closes the connection to the file. */
    public final void close() throws IOException {
        closeConnection();
    }

    /**
     * Each public final method above forwards to one of these. A subclass maps them to the calls
     * of its own API.
     */
    protected abstract String[] listRootDirs();

    protected abstract void makeDirectory() throws IOException;

    protected abstract void createFile() throws IOException;

    protected abstract void deleteFile() throws IOException;

    protected abstract void renameTo(String newName) throws IOException;

    protected abstract InputStream openInput() throws IOException;

    protected abstract OutputStream openOutput() throws IOException;

    protected abstract long getSize() throws IOException;

    /**
     * lastModified, canRead, canWrite and isHidden declare no IOException, so implementations must
     * handle errors themselves.
     */
    protected abstract long getLastModified();

    protected abstract boolean isReadable();

    protected abstract boolean isWritable();

    protected abstract boolean isHiddenFile();

    protected abstract void closeConnection() throws IOException;
}
