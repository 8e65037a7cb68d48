/*
 * Small file-system helpers that report outcomes as booleans or numbers instead of throwing:
 * single and recursive deletion, and the usable space of external storage.
 */
package com.tallazo.security.common;

import android.os.Environment;

import java.io.File;

/**
 * Plain file helpers
 */
public class FileUtil {
    /**
     * Deletes one file.
     * @param path Absolute path
     * @return true when the file was deleted
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        return new File(path).delete();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     * @param file File or folder
     * @return true when it is gone
     */
    public static boolean deleteRecursive(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are ignored; whether the folder itself can then be deleted
                    // decides the outcome.
                    deleteRecursive(child);
                }
            }
        }
        // A path that no longer exists counts as gone, so deleting an already missing file also
        // returns true.
        return file.delete() || !file.exists();
    }

    /**
     * @return Bytes free on the external storage (where recordings are written)
     */
    public static long getFreeSpace() {
        File storage = Environment.getExternalStorageDirectory();
        if (storage == null) {
            // A missing storage directory is reported as zero free bytes.
            return 0;
        }
        return storage.getUsableSpace();
    }
}
