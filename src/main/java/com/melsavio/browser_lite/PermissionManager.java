/*
 * Checks Android runtime permissions, asks for missing ones, and resumes a held download or intent
 * once the user grants them. A caller first calls hasPermission, which clears any held work and,
 * if needed, fires a request. The caller then stores the work to resume with setWaitDownloadInfo
 * or setWaitIntent. The activity forwards the system answer to onRequestPermissionsResult, which
 * either resumes that work or shows a dialog pointing to the app settings. Held work lives in the
 * single shared instance, so one pending request is tracked at a time.
 */
package com.melsavio.browser_lite;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.util.DefaultBrowserManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.BookmarkDialog.BookmarkEditDialog;
import com.melsavio.browser_lite.webview.BrowserTab;

public class PermissionManager {

    /**
     * Describes a download held while storage permission is requested; type selects whether it
     * resumes with the full header data or by URL alone.
     */
    public static class DownloadInfo2 {
        public static final int TYPE_LEFT_CLICK = 0;
        public static final int TYPE_RIGHT_CLICK = 2;

        public String url;
        public String userAgent;
        public String contentDisposition;
        public String mimetype;
        public long contentLength;
        public BrowserTab webViewTab;
        public int type;
    }
    private static PermissionManager sInstance;
    private DownloadInfo2 waitDownloadInfo;
    private Intent waitIntent;

    /**
     * Lazily creates the shared instance inside a lock on the class, so concurrent first calls get
     * the same object.
     */
    public static PermissionManager getInstance() {
        synchronized (PermissionManager.class) {
            if (sInstance == null) {
                sInstance = new PermissionManager();
            }
            return sInstance;
        }
    }

    public boolean hasPermission(final Activity activity, final String[] permissions) {
        // Held work is cleared before checking, so setWaitDownloadInfo or setWaitIntent must be
        // called after this returns false, or the grant callback has nothing to resume.
        waitDownloadInfo = null;
        waitIntent = null;
        // Before API 23 permissions are granted at install, so no runtime check is made; a null or
        // empty array also counts as granted.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        if (permissions == null || permissions.length <= 0)
            return true;

        boolean hasPermission = true;

        for (String p : permissions) {
            int permission = ActivityCompat.checkSelfPermission(activity, p);
            hasPermission = permission == PackageManager.PERMISSION_GRANTED;
        }

        if (!hasPermission) {
            // The request is asynchronous; the answer arrives through onRequestPermissionsResult
            // with this same request code.
            ActivityCompat.requestPermissions(activity, permissions, 404);
        }
        return hasPermission;
    }

    public void onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions,
            int[] grantResults) {
        // Only answers to the request code used in hasPermission are handled.
        if (requestCode != 404)
            return;
        if (permissions == null || permissions.length <= 0)
            return;
        boolean result = true;
        // Stops at the first denied entry, so a denial of any listed permission leads to the
        // settings dialog.
        for (int i = 0; i < permissions.length; i++) {
            result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (!result)
                break;
        }
        if (!result) {
            showPermissionDialog(activity, permissions);
        } else {
            // Resumption requires the grant to be for exactly one permission and the matching held
            // object to be set; for example a lone CAMERA grant with a held intent relaunches that
            // intent.
            if (isStoragePermissionPending(permissions)) {
                if (waitDownloadInfo.type == DownloadInfo2.TYPE_LEFT_CLICK) {
                    DownloadTaskManager.getInstance().onDownloadStart(waitDownloadInfo.url, waitDownloadInfo.userAgent,
                            waitDownloadInfo.contentDisposition, waitDownloadInfo.mimetype, waitDownloadInfo.contentLength);
                    waitDownloadInfo.webViewTab.setDownloadStartUrl(waitDownloadInfo.url);
                    waitDownloadInfo = null;
                } else if (waitDownloadInfo.type == DownloadInfo2.TYPE_RIGHT_CLICK) {
                    DownloadTaskManager.getInstance().requestDownload(waitDownloadInfo.url);
                }

            } else if (isAudioPermissionPending(permissions) || isCameraPermissionPending(permissions)) {
                try {
                    // The held intent is started with request code 1; if no activity can handle
                    // it, the user is told uploads are unavailable.
                    activity.startActivityForResult(waitIntent, 1);
                } catch (ActivityNotFoundException e) {
                    AppUtils.handleCaughtException(e);
                    Toast.makeText(activity, R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog after a denial; both buttons dismiss it and show the same
     * toast for the pending work, and only the OK button also opens the app details screen.
     */
    private void showPermissionDialog(final Activity activity, final String[] permissions) {
        final BookmarkEditDialog dialog = new BookmarkEditDialog(activity);
        dialog.setTitleText(activity.getString(R.string.request_permission_title));
        dialog.setCancelable(false);
        dialog.setMessage(activity.getString(R.string.request_permission_content));

        dialog.setButtonCancel(activity.getString(R.string.string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isStoragePermissionPending(permissions)) {
                    Toast.makeText(BrowserApplication.getAppContext(), R.string.download_state_interrupt, Toast.LENGTH_SHORT).show();
                } else if (isAudioPermissionPending(permissions) || isCameraPermissionPending(permissions)) {
                    Toast.makeText(BrowserApplication.getAppContext(), R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.setButtonOk(activity.getString(R.string.goto_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens the details of the package reported by DefaultBrowserManager when it
                // returns an activity, otherwise those of this app.
                ActivityInfo info = DefaultBrowserManager.getInstance().getDefaultActivityInfo(activity);
                if (info != null) {
                    DefaultBrowserManager.getInstance().openAppDetailsInfo(activity, info.packageName);
                } else {
                    DefaultBrowserManager.getInstance().openAppDetailsInfo(activity, activity.getPackageName());
                }
                if (isStoragePermissionPending(permissions)) {
                    Toast.makeText(BrowserApplication.getAppContext(), R.string.download_state_interrupt, Toast.LENGTH_SHORT).show();
                } else if (isAudioPermissionPending(permissions) || isCameraPermissionPending(permissions)) {
                    Toast.makeText(BrowserApplication.getAppContext(), R.string.uploads_disabled, Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    public void setWaitDownloadInfo(final DownloadInfo2 info) {
        waitDownloadInfo = info;
    }

    /**
     * True only when the request was exactly WRITE_EXTERNAL_STORAGE and a download is held.
     */
    private boolean isStoragePermissionPending(final String[] permissions) {
        return permissions.length == 1 && TextUtils.equals(permissions[0], Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && waitDownloadInfo != null;
    }

    public void setWaitIntent(final Intent intent) {
        waitIntent = intent;
    }

    /**
     * The camera and audio checks likewise match a single-permission request and need a held
     * intent.
     */
    private boolean isCameraPermissionPending(final String[] permissions) {
        return permissions.length == 1 && TextUtils.equals(permissions[0], Manifest.permission.CAMERA) && waitIntent != null;
    }

    private boolean isAudioPermissionPending(final String[] permissions) {
        return permissions.length == 1 && TextUtils.equals(permissions[0], Manifest.permission.RECORD_AUDIO) && waitIntent != null;
    }
}
