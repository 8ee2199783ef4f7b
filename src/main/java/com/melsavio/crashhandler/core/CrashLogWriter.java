package com.melsavio.crashhandler.core;

import android.content.Context;

import com.melsavio.util.io.FileUtils;

import java.io.File;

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
        FileUtils.writeTextFile(crashInfo.toString(), file);
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
