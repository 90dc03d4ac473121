package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * File access wrapper.
 * Implements FileBase using the Motorola FileConnection API.
 */
public final class FileAccess extends FileBase {

  /**
   * Null until a successful open. Every method except isClosed and listRootDirs dereferences it
   * without checking.
   */
  private FileConnection connection;

  /**
   * Constructor.
   */
  public FileAccess() {}

  /**
   * Constructor with path and mode.
   *
   * @param thePath path to the file
   * @param theMode mode to open the file in
   */
  public FileAccess(String thePath, int theMode) throws IOException {
    if (isClosed()) {
      connection = (FileConnection)Connector.open(thePath, theMode);
    }
  }

  /**
   * Check if the connection is closed.
   *
   * @return true if the file connection is closed
   */
  public final boolean isClosed() {
    if (connection == null) {
      return true;
    }
    return false;
  }

  /**
   * Lists the file names in the current object(folder).
   *
   * @return String[] array of file names
   */
  public final String[] list() throws IOException {
    return baseNames(connection.list());
  }

  /**
   * Check if the file exists.
   *
   * @return true if the file exists
   */
  public final boolean exists() {
    return connection.exists();
  }

  /**
   * Get file size.
   *
   * @return file size if possible
   */
  public final long getSize() throws IOException {
    return connection.fileSize();
  }

  /**
   * Opens InputStream for reading.
   *
   * @return input stream
   */
  public final InputStream openInput() throws IOException {
    return connection.openInputStream();
  }

  /**
   * Opens OutputStream for writing.
   *
   * @return output stream
   */
  public final OutputStream openOutput() throws IOException {
    return connection.openOutputStream();
  }

  /**
   * Opens OutputStream for writing; the position is not used.
   *
   * @param thePosition start position of writing
   * @return output stream
   */
  public final OutputStream openOutputAt(long thePosition) throws IOException {
    // The position is not passed on; writing starts wherever openOutputStream places it.
    return connection.openOutputStream();
  }

  /**
   * Closes the connection.
   */
  public final void closeConnection() throws IOException {
    connection.close();
  }

  /**
   * Deletes the file.
   */
  public final void deleteFile() throws IOException {
    connection.delete();
  }

  /**
   * Create a new file.
   */
  public final void createFile() throws IOException {
    connection.create();
  }

  /**
   * Check if it is a directory.
   *
   * @return true if this connection represents a directory
   */
  public final boolean isDirectory() {
    return connection.isDirectory();
  }

  /**
   * Check if the file can be read.
   *
   * @return true if the file can be read
   */
  public final boolean isReadable() {
    return connection.canRead();
  }

  /**
   * Check if the file is writable.
   *
   * @return true if the file can be written
   */
  public final boolean isWritable() {
    return connection.canWrite();
  }

  /**
   * Check if the file is hidden.
   *
   * @return true if file is hidden
   */
  public final boolean isHiddenFile() {
    return connection.isHidden();
  }

  /**
   * Get last time the file was modified.
   *
   * @return long last modified timestamp
   */
  public final long getLastModified() {
    return connection.lastModified();
  }

  /**
   * Rename the file.
   *
   * @param theName the new name of the file
   */
  public final void renameTo(String theName) throws IOException {
    connection.rename(theName);
  }

  /**
   * Get the file system roots available.
   *
   * @return String[] list of devices/drives
   */
  public final String[] listRootDirs() {
    return baseNames(FileSystemRegistry.listRoots());
  }

  /**
   * Make a folder with the path name specified by this connection.
   */
  public final void makeDirectory() throws IOException {
    connection.mkdir();
  }

  /**
   * Get the available size.
   *
   * @return available size in bytes
   */
  public final long getAvailableSize() {
    return connection.availableSize();
  }

  // ==================== Helper ====================

  private static final String[] baseNames(String[] theFullPaths) {
    for (int i = 0; i < theFullPaths.length; i++) {
      String fullPath = theFullPaths[i];
      // check if it is directory
      boolean isAFile = !fullPath.endsWith("/");
      // remove ending separator if it is directory
      if (!isAFile) {
        fullPath = fullPath.substring(0, fullPath.length() - 1);
      }
      // find index of the separator of the files base name
      int separatorIndex = fullPath.length() - 1;
      for (; separatorIndex >= 0; separatorIndex--) {
        if (fullPath.charAt(separatorIndex) == '/') {
          break;
        }
      }
      // extract files base name from the full file name
      String baseName;
      if (separatorIndex < 0) {
        baseName = fullPath;
      } else {
        baseName = fullPath.substring(separatorIndex + 1, fullPath.length());
      }
      if (!isAFile) {
        baseName = baseName + '/';
      }
      theFullPaths[i] = baseName;
    }
    return theFullPaths;
  }
}
