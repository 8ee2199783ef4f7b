package com.melsavio.crashhandler.core;

import java.io.File;

/**
 * Removes crash files once they are dealt with, unless CrashFileUtils.setDeleteCrash(false) keeps
 * them.
 */
public class CrashFileCleaner {
    public static void deleteFile(File file) {
        if (CrashFileUtils.isDeleteCrash()) {
            file.delete();
        }
    }
}
