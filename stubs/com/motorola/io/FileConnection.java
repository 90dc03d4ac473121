/*
 * Stand-in for Motorola's file API interface com.motorola.io.FileConnection, which MicroEmulator does
 * not have: the members unnamed.FileAccess calls. On a Motorola phone Connector.open("file://...")
 * returns one; MicroEmulator returns its JSR-75 connection instead, so the program takes its JSR-75
 * path there.
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    String[] list() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void delete() throws IOException;

    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    void rename(String newName) throws IOException;

    void mkdir() throws IOException;

    long availableSize();
}
