// Stand-in for a piece of the closed AMap location SDK (its file helpers), which no registry here serves.
package fileutil;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** True for null or empty text. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Deletes the file, or the directory with everything under it. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
