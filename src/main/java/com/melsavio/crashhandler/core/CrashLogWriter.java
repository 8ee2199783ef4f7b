package com.melsavio.crashhandler.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a crash as a text crash file (CrashInfo JSON) into the crash log directory, where
 * CrashUploader finds it.
 */
public class CrashLogWriter {

    /**
     * Returns the path of the written file, or null when nothing could be written.
     */
    public static String writeErrorToFile(Context context, Throwable error) {
        CrashInfo crashInfo = CrashInfo.fromError(context, error, CrashFileUtils.CRASH_TYPE_CRASH_ERROR);
        String dirPath = CrashFileUtils.getCrashLogDirPath(context);
        if (crashInfo == null || dirPath == null) {
            return null;
        }
        File file = new File(dirPath, CrashFileUtils.CRASH_TEXT_FILE_NAME_PREFIX + System.currentTimeMillis());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(crashInfo.toString().getBytes());
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(BaseCrashHandler.TAG, "Error writing crash file", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
