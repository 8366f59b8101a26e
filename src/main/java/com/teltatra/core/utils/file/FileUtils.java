/*
 * File helpers that report failure by return value rather than by exception: save gives false, the
 * byte reader gives null and the text reader gives "", each after logging the stack trace.
 * getStringFromFile builds on getByteArrayFromFile.
 */
package com.teltatra.core.utils.file;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {
    private FileUtils() {
    }

    public static InputStream getLocalAssetsInput(String asset) throws IOException {
        // Reads from the application context held by ContextHolder; the caller must close the
        // stream.
        return ContextHolder.getAppContext().getAssets().open(asset);
    }

    /**
     * Creates missing parent folders; returns false when the write fails.
     */
    public static boolean save(File file, byte[] data) {
        if (file == null || data == null) {
            return false;
        }
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if it fails, opening the stream throws and save
        // returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Replaces any existing content; try-with-resources closes the stream on both paths.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Null when the file cannot be read.
     */
    public static byte[] getByteArrayFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * UTF-8 text of the file, or "" when it cannot be read.
     */
    public static String getStringFromFile(File file) {
        byte[] data = getByteArrayFromFile(file);
        // An empty file and an unreadable one both give "".
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
