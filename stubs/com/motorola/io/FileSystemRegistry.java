/*
 * Stand-in for Motorola's com.motorola.io.FileSystemRegistry, which MicroEmulator does not have. It
 * hands on to the JSR-75 registry of the emulator, whose roots are the same file system.
 */
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    /** The file system roots, each ending in '/'. */
    public static String[] listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }
}
