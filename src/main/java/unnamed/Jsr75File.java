package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileBase over the JSR-75 FileConnection API (javax.microedition.io.file).
 */
public final class Jsr75File extends FileBase {

    /** Null for the instance that only lists the roots. */
    private FileConnection connection;

    /** An instance with no file, for listRoots(). */
    public Jsr75File() {
    }

    /** Opens a "file://" URL with a Connector mode. */
    public Jsr75File(String url, int mode) throws IOException {
        connection = (FileConnection) Connector.open(url, mode);
    }

    public String[] list() throws IOException {
        return toArray(connection.list());
    }

    public boolean exists() {
        return connection.exists();
    }

    public boolean isDirectory() {
        return connection.isDirectory();
    }

    /**
     * Uses no connection, so it also works on the instance built only for listing roots.
     */
    protected String[] listRootDirs() {
        return toArray(FileSystemRegistry.listRoots());
    }

    protected void makeDirectory() throws IOException {
        connection.mkdir();
    }

    protected void createFile() throws IOException {
        connection.create();
    }

    protected void deleteFile() throws IOException {
        connection.delete();
    }

    protected void renameTo(String newName) throws IOException {
        connection.rename(newName);
    }

    protected InputStream openInput() throws IOException {
        return connection.openInputStream();
    }

    protected OutputStream openOutput() throws IOException {
        return connection.openOutputStream();
    }

    protected long getSize() throws IOException {
        return connection.fileSize();
    }

    protected long getLastModified() {
        return connection.lastModified();
    }

    protected boolean isReadable() {
        return connection.canRead();
    }

    protected boolean isWritable() {
        return connection.canWrite();
    }

    protected boolean isHiddenFile() {
        return connection.isHidden();
    }

    /**
     * Nulling the field makes a second call do nothing, and the root-listing instance, which never
     * had a connection, closes without error.
     */
    protected void closeConnection() throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Copies the names in enumeration order into an array of exactly that size; an empty
     * enumeration gives a zero-length array.
     */
    private static String[] toArray(Enumeration names) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(names.nextElement());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
