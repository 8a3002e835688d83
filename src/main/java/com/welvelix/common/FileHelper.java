/*
 * Makes sure directories exist before a file is written, and copies a file with or without
 * replacing an existing target.
 */
package com.welvelix.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileHelper {

    /** For a path ending in a separator the directory itself is made, otherwise the file's parent directories. */
    public static boolean ensurePathExists(String path) {
        // Example: "/a/b/c.txt" makes "/a/b", while "/a/b/" makes "/a/b" itself; a bare name such
        // as "c.txt" has no parent and gives null.
        File dir = path.endsWith(File.separator) ? new File(path) : new File(path).getParentFile();
        // Null means there is nothing to create, and an existing directory counts as success, so
        // repeated calls return true.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDirExists(String dir) {
        return ensurePathExists(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    /** Copies src to dst; an existing dst is replaced only when overwrite is true, otherwise IOException. */
    public static void copyFile(File src, File dst, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(src.toPath(), dst.toPath());
        }
    }
}
