/*
 * Static file helpers that reject null, empty or whitespace-only paths before touching the file
 * system.
 */
package app.file;

import java.io.File;

public class FileUtils2 {

    public FileUtils2() {
        // Throws so that the class is used only through its static methods.
        throw new IllegalStateException("Utils class");
    }

    public static boolean deleteFile(String filePath) {
        if (isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // Directories are never deleted, and a missing file also gives false because File.delete
        // fails on it.
        if (file.isDirectory()) {
            return false;
        }
        return file.delete();
    }

    /**
     * 文件是否存在
     *
     * @param filePath 文件路径
     * @return 是否存在
     */
    public static boolean fileExists(String filePath) {
        if (isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 字符串是否为空
     *
     * @param value 字符串
     * @return 是否为空
     */
    public static boolean isBlank(String value) {
        // isEmpty is checked first, so trim is never called on null.
        return isEmpty(value) || "".equals(value.trim());
    }

    /**
     *
     * @param value 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String value) {
        return value == null || "".equals(value);
    }
}
