/*
 * Deletes a file or a whole directory tree, children first.
 */
package com.welvelix.common;

import java.io.File;

public class FileDeleter {

    /** Deletes a file, or a directory with everything in it. */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean deleteDir(String dir) {
        return delete(new File(dir));
    }

    private static boolean delete(File file) {
        // listFiles gives null for a plain file or an unreadable directory, so those go straight
        // to their own delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
