/*
 * Stores the stats text in one file and the last upload time in another. Instance methods act on
 * the path fixed at construction and are synchronized on the store, so reads, writes and deletes
 * through one instance do not overlap. The static helpers do the file work and accept any path.
 * Writes append by default. A file that has grown to 16,384 bytes or more is deleted before the
 * next write, which then starts a fresh file.
 */
package com.melsavio.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.util.io.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StatsFileStore {
    final String filePath;
    public StatsFileStore(Context context) {
        this(getDefaultFilePath(context));
    }

    public StatsFileStore(String filePath) {
        this.filePath = filePath;
    }

    synchronized public String readAll() {
        return readAll(this.filePath);
    }

    synchronized public void write(String data) {
        write(data, true);
    }

    synchronized public void write(String data, boolean append) {
        write(this.filePath, data, append);
    }

    synchronized public boolean deleteAll() {
        return deleteFile(this.filePath);
    }

    /**
     * Returns -1 when the file is missing or its text is not a valid long; this file lives in the
     * app's internal files folder, not at filePath.
     */
    public long readLastUpdateTime(Context context) {
        long lastUpdateTime = -1;
        File file = new File(context.getFilesDir() + File.separator + "last_update_time.dat");
        if (file.exists()) {
            String content = "";
            try {
                content = FileUtils.readFileContentAsString(file);
                lastUpdateTime = Long.valueOf(content);
            } catch (Exception e) {

            }
        }
        return lastUpdateTime;
    }

    public void storeLastUpdateTime(Context context, long lastUpdatedTime) {
        File file = new File(context.getFilesDir() + File.separator + "last_update_time.dat");
        FileUtils.writeTextFile(String.valueOf(lastUpdatedTime), file);
    }

    public static String getDefaultFilePath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; the app's own
        // files folder is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return dir + File.separator + "stats.dat";
    }
    /**
     * Returns the empty string when the path is empty or the file does not exist.
     */
    public static String readAll(String filePath) {
        String content = "";
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                content = FileUtils.readFileContentAsString(file);
            }
        }
        return content;
    }

    public static void write(String filePath, String data, boolean append) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // 1024 * 16 is 16,384 bytes. After the delete, a marker event with category
            // "max_size_16_mb" and action "throw" is appended to the batch. It ends in a comma
            // like the other events, so the stored text keeps its format.
            if (file.exists() && file.isFile() && file.length() >= 1024 * 16) {
                file.delete();
                data += ("{\"ts\":\"" + System.currentTimeMillis() / 1000
                        + "\",\"e_c\":\"max_size_16_mb\",\"e_a\":\"throw\",\"e_v\":0},");
            }

            try {
                // FileWriter creates a missing file; a write error is logged, not thrown, so that
                // batch is dropped.
                appendToFile(filePath, data, append);
            } catch (IOException e) {
                Log.e("CZStatisticsManager", "Error writing file:", e);
            }
        }
    }

    /**
     * Returns false for an empty path or when File.delete fails, which includes the case where the
     * file is absent.
     */
    static boolean deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            return file.delete();
        }
        return false;
    }

    private static void appendToFile(String filePath, String textContent, boolean append) throws IOException {
        // The finally block closes the writer even when write throws; the exception still reaches
        // the caller.
        FileWriter fw = new FileWriter(filePath, append);
        try {
            fw.write(textContent);
        } finally {
            fw.close();
        }
    }

}
