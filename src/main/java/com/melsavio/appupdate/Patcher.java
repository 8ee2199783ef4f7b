/*
 * Rebuilds a full APK from the installed APK and a downloaded delta patch, using the native patch
 * function from the appupdate library, which loads when the class initialises. The patch and the
 * installed base APK must each match their expected MD5 values first. Any mismatch, a missing
 * source path or a nonzero native result yields null.
 */
package com.melsavio.appupdate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Patcher {

    static  {
        System.loadLibrary("appupdate");
    }

    public static File generateUpdateApkFileFromCurrentAppAndPatch(Context context, DeltaUpdateInfo deltaUpdateInfo, File patchFile) {
        // first check patch file MD5
        boolean md5Match = UpdateUtils.checkFileMd5(patchFile, deltaUpdateInfo.mMd5);
        if (!md5Match) {
            Log.d(AppUpdateManager.TAG, "MD5 mismatch for patch file!!");
            return null;
        }

        String path = UpdateUtils.getSourceApkPath(context, context.getPackageName());

        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Log.d(AppUpdateManager.TAG, "Old Apk File Path: " + path);

        md5Match = UpdateUtils.checkFileMd5(new File(path), deltaUpdateInfo.mBaseMd5);
        if (!md5Match) {
            Log.d(AppUpdateManager.TAG, "MD5 mismatch for base apk file!!");
            return null;
        }

        String oldPath = path;
        String patchFilePath = patchFile.getAbsolutePath();
        // The output sits beside the patch file, so /x/update.patch becomes /x/update.apk; a
        // leftover file at that path is deleted before patching.
        String newPath = patchFilePath.replace(".patch", ".apk");
        File newFile = new File(newPath);
        if (newFile.exists()) {
            newFile.delete();
        }
        int ret = patch(oldPath, newPath, patchFilePath);
        Log.d(AppUpdateManager.TAG, "Patching ret: " + ret);
        if (ret == 0) {
            return newFile;
        } else {
            return null;
        }
    }

    public static native int patch(String oldApkPath, String newApkPath, String patchPath);
}
