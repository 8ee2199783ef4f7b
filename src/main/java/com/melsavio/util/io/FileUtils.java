package com.melsavio.util.io;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file reads and writes for the SDK (stats, crash reports, update records, config files).
 * Reads return null and writes log when the file can't be read or written.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public static String readFileContentAsString(File file) {
        return com.melsavio.browser_lite.util.FileUtils.readFile(file.getPath());
    }

    public static byte[] readFileContentAsByteArray(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + file, e);
            return null;
        }
    }

    /**
     * Replaces the file's content with the text's UTF-8 bytes.
     */
    public static void writeTextFile(String text, File file) {
        writeByteFile(text.getBytes(StandardCharsets.UTF_8), file);
    }

    /**
     * Replaces the file's content.
     */
    public static void writeByteFile(byte[] data, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file, e);
        }
    }
}
