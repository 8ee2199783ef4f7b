/*
 * Gathers static helpers used around app updates: finding an installed package's APK path,
 * checking a file against an expected MD5, and testing whether the system download provider is
 * enabled. checkDownManagerEnabled builds on isDownloadManagerEnabled. When the provider is
 * disabled, it shows a dialog whose OK button opens that provider's settings screen. None of the
 * helpers keep state.
 */
package com.melsavio.appupdate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.utils.common.HashUtils;

import java.io.File;

public class UpdateUtils {

    /**
     * Returns null when pkgName is null or empty or the package is not installed; otherwise
     * returns the sourceDir of its ApplicationInfo.
     */
    public static String getSourceApkPath(Context context, String pkgName) {
        String apkPath = null;
        if (!TextUtils.isEmpty(pkgName)) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                apkPath = info.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return apkPath;
    }

    /**
     * A null or empty expected hash always fails; otherwise the comparison ignores case, so
     * upper-case and lower-case hex digests match.
     */
    public static boolean checkFileMd5(File file, String md5) {
        if (!TextUtils.isEmpty(md5)) {
            String fileMd5 = HashUtils.getMD5(file);
            return md5.equalsIgnoreCase(fileMd5);
        } else {
            return false;
        }
    }

    /**
     * Counts the provider as enabled unless its state is one of the three disabled states, so
     * COMPONENT_ENABLED_STATE_DEFAULT and ENABLED both count as enabled.
     */
    public static boolean isDownloadManagerEnabled(Context context) {
        String dm = "com.android.providers.downloads";
        int state = context.getPackageManager().getApplicationEnabledSetting(dm);
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    /**
     * checkDownManagerEnabled:
     *
     * @return true: means downloads manger is enabled; false: means downloads manger is disabled.
     */
    public static boolean checkDownManagerEnabled(final Context context) {
        boolean downloadManagerEnabled
                = UpdateUtils.isDownloadManagerEnabled(context);
        // The dialog does not block, so the method returns false at once while the dialog stays on
        // screen.
        if (!downloadManagerEnabled) {
            new AlertDialog.Builder(context
                    , android.R.style.Theme_DeviceDefault_Light_Dialog)
                    .setMessage(AppUpdateResources.Strings.app_update_warn_download_manager_disabled)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the download provider's app details page; if no activity
                            // handles that action, falls back to the general list of applications.
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:com.android.providers.downloads"));
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e("CZAppUpdateManager", "", e);
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                context.startActivity(intent);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        return downloadManagerEnabled;
    }
}
