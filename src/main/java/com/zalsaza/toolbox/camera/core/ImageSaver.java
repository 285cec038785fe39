/*
 * Saves a picture's JPEG bytes to a file path, creating any missing parent folders, and reports
 * the outcome as 0 or -1 instead of throwing.
 */
package com.zalsaza.toolbox.camera.core;

import com.zalsaza.toolbox.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes captured pictures to files. */
public class ImageSaver {
    public static class JpegFileWriter {
        /** Writes the JPEG bytes to path, making its folder; 0 when written, -1 otherwise. */
        public static int save(String path, byte[] jpeg) {
            if (path == null || jpeg == null) {
                return -1;
            }
            File file = new File(path);
            File dir = file.getParentFile();
            // A parent that already exists, or a bare name with no parent, goes straight to
            // writing; a failed mkdirs returns -1.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return -1;
            }
            // The stream is closed whether the write succeeds or throws; an IOException is logged
            // and turned into -1.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
                return 0;
            } catch (IOException e) {
                LogUtil.e("ImageSaver", "save jpeg failed: " + e);
                return -1;
            }
        }
    }
}
