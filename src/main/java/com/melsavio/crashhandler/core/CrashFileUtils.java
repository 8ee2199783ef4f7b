/*
 * Shared constants and path helpers for the crash pipeline. CrashUploader filters on the file-name
 * prefixes here to tell text crash files from binary ones, and it sets the API paths here as
 * upload endpoints on its requests. The directory helpers create their folder on demand and return
 * its absolute path. They return null when no base directory is available or the folder could not
 * be made. A process-wide deleteCrash switch is also held here, with a getter and a setter.
 */
package com.melsavio.crashhandler.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CrashFileUtils {

    public static final boolean DEBUG = false;
    /**
     * CrashUploader sends files with this prefix one by one, each compressed, to the binary
     * endpoint.
     */
    public static final String CRASH_BINARY_FILE_NAME_PREFIX = "crash_binary_";
    /**
     * Files with this prefix must each hold one JSON object; CrashInfo.fromFile parses them, and
     * the uploader deletes any that fail to parse.
     */
    public static final String CRASH_TEXT_FILE_NAME_PREFIX = "crash_text_";
    public static final String CRASH_DIR_NAME = "crashlogs";
    public static final String DUMP_LOG_DIR_NAME = "dumpLogs";
    public static final String DUMP_LOG_FILE_NAME_PREFIX = "dumpLogs_text_";

    public static final String CRASH_TYPE_CRASH_ERROR = "error";
    public static final String CRASH_TYPE_NON_CRASH_WARNING = "warning";


    public static final String CRASH_TEXT_UPLOAD_SERVER_API = "/v1/app/errors";
    public static final String CRASH_UPLOAD_BINARY_SERVER_API = "/v1/app/binary-errors";

    public static final String KEY_X_APIKEY = "X-ApiKey";
    public static final String INTENT_EXTRA_CRASH_LOG_DETAIL_MSG = "extra_crash_detail_log_message";
    public static final String INTENT_EXTRA_CRASH_LOG_FILE_PATH = "extra_crash_log_file_path";
    public static final String INTENT_EXTRA_DUMP_LOG_PROCESS_NAME = "extra_dump_log_precess_name";
    public static final String INTENT_EXTRA_DUMP_LOG_TIME_MILLES = "extra_dump_log_time_milles";
    // 标识是否属于mainProcess
    public static final String INTENT_EXTRA_CRASH_LOG_IS_MAIN_PROGRESS = "extra_crash_log_is_main_progress";

    private static boolean deleteCrash = true;

    /**
     * Returns <base>/crashlogs, where base is the fixed system path for the "android" package and
     * the app's external files directory otherwise; e.g. a base of /b gives /b/crashlogs.
     */
    public static String getCrashLogDirPath(Context context) {
        File dir;
        if (context.getPackageName().equals("android")) {
            // The system package keeps its crash logs in a fixed directory.
            dir = new File("/data/data/system_crash/");
        } else {
            dir = context.getExternalFilesDir(null);
        }

        if (dir == null) {
            return null;
        }

        String sdcardDirPath = dir.getAbsolutePath();
        File crashLogDir = new File(sdcardDirPath + File.separator
                + CRASH_DIR_NAME);
        if (!crashLogDir.exists()) {
            crashLogDir.mkdirs();
        }

        // Checked again after mkdirs because mkdirs can fail without throwing, and a plain file
        // already at this path must not be returned as a directory.
        if (crashLogDir.exists() && crashLogDir.isDirectory()) {
            return crashLogDir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Same create-then-verify steps as getCrashLogDirPath, but always under the external files
     * directory, with no special case for the system package.
     */
    public static String getDumpLogDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);

        if (dir == null) {
            return null;
        }

        String sdcardDirPath = dir.getAbsolutePath();
        File crashLogDir = new File(sdcardDirPath + File.separator
                + DUMP_LOG_DIR_NAME);
        if (!crashLogDir.exists()) {
            crashLogDir.mkdirs();
        }

        if (crashLogDir.exists() && crashLogDir.isDirectory()) {
            return crashLogDir.getAbsolutePath();
        }
        return null;
    }

    /**
     * Inner test mode is on whenever a ".MelsaVioInnerTestEnvir" entry exists at the external
     * storage root; its content is never read.
     */
    public static boolean checkIsInnerTestEnvir() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + ".MelsaVioInnerTestEnvir";
        File flagFile = new File(filePath);
        if (flagFile.exists()) {
            return true;
        }
        return false;
    }

    public static boolean isDeleteCrash() {
        return deleteCrash;
    }

    public static void setDeleteCrash(boolean deleteCrash) {
        CrashFileUtils.deleteCrash = deleteCrash;
    }

}
