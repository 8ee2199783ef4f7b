/*
 * Work runs in two halves joined by mPendingResult. checkForUpdate queries the server on a worker
 * thread and posts the reply to the main thread. There the reply is reported as up to date, handed
 * to a client that handles updates itself, or stored and shown in the dialog. The dialog's answer
 * returns through handleUserChoiceForThisUpdate, which either installs a verified earlier download
 * or enqueues a new one. The download id, kind and version are written to a record file so the
 * completion broadcast can be matched. A non-null download receiver also serves as the sign that a
 * download is still running.
 */
package com.melsavio.appupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.melsavio.browser_lite.util.NetworkUtils;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.UploadRequest;
import com.melsavio.util.io.FileUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * The app updater. It asks the update server for the newest release (the automatic check at most
 * once per UpdateSettings interval), shows NewUpdateDetectedActivity for a newer one, downloads the
 * full package or a delta patch through the system DownloadManager, checks its MD5, patches a
 * delta into a full APK and hands the APK to the installer.
 */
public class AppUpdateManager {
    public static final String TAG = "CZAppUpdateManager";

    /**
     * Values for the choice argument of handleUserChoiceForThisUpdate. Only USER_CHOICE_UPDATE_NOW
     * leads to any action.
     */
    public static final int USER_CHOICE_UPDATE_NOW = 1;
    public static final int USER_CHOICE_NOT_NOW = 2;

    /**
     * Codes passed to ResultHandler.onError together with a localized message.
     */
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_UPDATE_ALREADY_IN_PROCESS = 2;
    public static final int ERROR_FAILED_TO_LOAD_CHECK_FILE = 3;
    public static final int ERROR_HANDLING_RET_DATA = 4;

    /**
     * The check path can be overridden with the system property melsavio.update.check.path, which
     * is read once when the class loads.
     */
    public static final String CHECK_FOR_UPDATE_API = System.getProperty("melsavio.update.check.path", "/v1/app/update");
    /** The stats module keeps its last upload time in last_update_time.dat. */
    static final String LAST_CHECK_TIME_FILE_NAME = "last_update_check_time.dat";
    /**
     * Kept in internal storage. The record exists only while a download is queued and is deleted
     * once that download's completion broadcast arrives.
     */
    static final String DOWNLOAD_RECORD_FILE_NAME = "app_update_download_record.json";
    /** The app's FileProvider, which shares the external Download folder the updates go to. */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".FileProvider";

    /**
     * onAlreadyUpToDate, onUpdateFound and onUpdateHandleByClient are called from the main-thread
     * Handler. onError can also come straight from the thread that called checkForUpdate. When
     * isHandleByClient returns true, the manager shows no dialog.
     */
    public interface ResultHandler {
        void onError(int errorCode, String message);

        void onAlreadyUpToDate(String message);

        boolean isHandleByClient();

        void onUpdateFound(UpdateCheckResult result);

        void onUpdateHandleByClient(UpdateCheckResult result);
    }

    /**
     * Built from the application context, so the singleton never holds an Activity.
     */
    private static AppUpdateManager sInstance;

    private final Context mContext;
    private final UpdateSettings mSettings;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler mResultHandler;
    /**
     * The release the dialog is showing. handleUserChoiceForThisUpdate takes it and clears it, so
     * a second answer for the same dialog does nothing.
     */
    private UpdateCheckResult mPendingResult;
    /**
     * True from the moment a request is started until its reply is handled on the main thread.
     */
    private boolean mChecking;
    /**
     * Set when a download is enqueued and cleared when that download's completion arrives. While
     * it is set, new checks are refused.
     */
    private BroadcastReceiver mDownloadReceiver;

    public static synchronized AppUpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdateManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private AppUpdateManager(Context context) {
        mContext = context;
        mSettings = new UpdateSettings(context);
    }

    public UpdateSettings getSettings() {
        return mSettings;
    }

    public void setResultHandler(ResultHandler handler) {
        mResultHandler = handler;
    }

    /**
     * An automatic check (userInitiated false) runs only when the interval since the last answered
     * check has passed; a user's check always runs.
     */
    public void checkForUpdate(final boolean userInitiated) {
        // Example: with a 24-hour interval and a last answered check 10 hours ago, an automatic
        // call returns here without reporting anything.
        if (!userInitiated && System.currentTimeMillis() - readLastCheckTime() < mSettings.getUpdateIntervalInMilliseconds()) {
            return;
        }
        // A running request and a queued download both block a new check, automatic or not, and
        // the handler is told through an error.
        if (mChecking || mDownloadReceiver != null) {
            reportError(ERROR_UPDATE_ALREADY_IN_PROCESS, AppUpdateResources.Strings.app_update_tip_error_update_already_in_process);
            return;
        }
        if (!NetworkUtils.isConnected(mContext)) {
            reportError(ERROR_NO_NETWORK, AppUpdateResources.Strings.app_update_tip_error_no_network);
            return;
        }
        // Set before the thread starts and cleared on the main thread just before the reply is
        // handled, so a second call in between is refused.
        mChecking = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed request arrives here as null, which handleCheckResponse reports as a
                // failed load.
                final HttpResponse response = requestCheck();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mChecking = false;
                        handleCheckResponse(response);
                    }
                });
            }
        }, "app-update-check").start();
    }

    private HttpResponse requestCheck() {
        try {
            UploadRequest request = new UploadRequest();
            request.mAPI = CHECK_FOR_UPDATE_API;
            request.mSendData = new JsonBuilder().toJsonString(mContext).getBytes();
            return UpdateHttpClient.update(request);
        } catch (Exception e) {
            Log.e(TAG, "Error checking for update", e);
            return null;
        }
    }

    private void handleCheckResponse(HttpResponse response) {
        // Any status other than 200 is treated the same as no response.
        if (response == null || response.mRetCode != 200) {
            reportError(ERROR_FAILED_TO_LOAD_CHECK_FILE, AppUpdateResources.Strings.app_update_tip_failed_to_load_check_for_update_file);
            return;
        }
        UpdateCheckResult result;
        try {
            result = UpdateCheckResult.fromJsonObject(new JSONObject(new String(response.mRetData)));
        } catch (Exception e) {
            Log.e(TAG, "Error handling update check reply", e);
            reportError(ERROR_HANDLING_RET_DATA, AppUpdateResources.Strings.app_update_tip_error_handling_ret_data);
            return;
        }
        // Only a reply that parsed counts for the interval, so a failed check is tried again at
        // the next automatic call.
        writeLastCheckTime(System.currentTimeMillis());
        ResultHandler handler = mResultHandler;
        // A reply without a full package means no update. Otherwise the server's version code must
        // exceed the installed one. Example: with 41 installed, a server code of 42 is an update
        // and 41 is not. If the installed code can't be read it counts as 0, so any positive code
        // is newer.
        if (result.mFullInfo == null || result.mVersionCode <= getCurrentVersionCode()) {
            if (handler != null) {
                handler.onAlreadyUpToDate(mContext.getString(AppUpdateResources.Strings.app_update_tip_already_up_to_date));
            }
        } else if (handler != null && handler.isHandleByClient()) {
            handler.onUpdateHandleByClient(result);
        } else {
            if (handler != null) {
                handler.onUpdateFound(result);
            }
            // The dialog opens even when no handler is set.
            showUpdateDialog(result);
        }
    }

    private void showUpdateDialog(UpdateCheckResult result) {
        mPendingResult = result;
        // The size shown is the delta's when a delta is usable, else the full package's. The
        // already-downloaded flag looks only for a finished full APK.
        boolean isDelta = isDeltaUsable(result);
        UpdateFileInfo info = isDelta ? result.mDeltaInfo : result.mFullInfo;
        Intent intent = new Intent(mContext, NewUpdateDetectedActivity.class);
        // Needed because mContext is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_VERSION_NAME, result.mVersionName);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_UPDATE_DESCRIPTION, result.mDescription);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, findDownloadedApk(result) != null);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_FORCE_USER_UPDATE_TO_NEW_VERSION, result.mForceUpdate);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_GOOGLE_PLAY_URL, result.mGooglePlayUrl);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_DOWNLOAD_SIZE, info.mSize);
        intent.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_IS_DELTA_UPDATE, isDelta);
        mContext.startActivity(intent);
    }

    /**
     * A delta is used when the settings allow it and the installed APK is the one it was made
     * from.
     */
    private boolean isDeltaUsable(UpdateCheckResult result) {
        // If the settings forbid deltas or the reply has none, the full package is used.
        if (!mSettings.isDeltaUpdateAllowed() || result.mDeltaInfo == null) {
            return false;
        }
        String apkPath = UpdateUtils.getSourceApkPath(mContext, mContext.getPackageName());
        // The whole installed APK is hashed and compared with the delta's base_md5. If the source
        // path can't be found, the full package is used.
        return apkPath != null && UpdateUtils.checkFileMd5(new File(apkPath), result.mDeltaInfo.mBaseMd5);
    }

    /**
     * choice 1 installs an already downloaded APK or starts the download; choice 2 drops this
     * update until the next check.
     */
    public void handleUserChoiceForThisUpdate(int choice, Bundle data) {
        UpdateCheckResult result = mPendingResult;
        // Cleared before any branch, so each dialog answer is acted on at most once.
        mPendingResult = null;
        if (choice != USER_CHOICE_UPDATE_NOW || result == null) {
            return;
        }
        // The bundle carries the flags the dialog was started with. The APK is checked again here,
        // so a file removed or changed since the dialog opened leads to a fresh download.
        File apk = data.getBoolean(NewUpdateDetectedActivity.EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD) ? findDownloadedApk(result) : null;
        if (apk != null) {
            install(apk);
        } else {
            boolean isDelta = data.getBoolean(NewUpdateDetectedActivity.EXTRA_UPDATE_IS_DELTA_UPDATE);
            // The delta-or-full choice also comes from the bundle, fixed when the dialog opened.
            startDownload(isDelta ? result.mDeltaInfo : result.mFullInfo, isDelta, result.mVersionCode);
        }
    }

    /**
     * The APK of this release when an earlier download of it finished and still matches its MD5.
     */
    private File findDownloadedApk(UpdateCheckResult result) {
        // Only the .apk name for this version is looked at, and it must match the full package's
        // MD5.
        File apk = getDownloadFile(result.mVersionCode, false);
        return apk.isFile() && UpdateUtils.checkFileMd5(apk, result.mFullInfo.mMd5) ? apk : null;
    }

    /**
     * Example: version 42 gives update_42.apk for a full package or update_42.patch for a delta,
     * in the app's external Download directory. There is one path per version and kind, so a new
     * download replaces an old one.
     */
    private File getDownloadFile(int versionCode, boolean isDelta) {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(dir, "update_" + versionCode + (isDelta ? ".patch" : ".apk"));
    }

    private File getDownloadRecordFile() {
        return new File(mContext.getFilesDir(), DOWNLOAD_RECORD_FILE_NAME);
    }

    private void startDownload(UpdateFileInfo info, boolean isDelta, int versionCode) {
        File target = getDownloadFile(versionCode, isDelta);
        // The directory may not exist yet. Any earlier file at the target path is deleted before
        // the download is queued.
        target.getParentFile().mkdirs();
        target.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.mUrl));
        request.setDestinationUri(Uri.fromFile(target));
        request.setTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
        request.setDescription(mContext.getString(AppUpdateResources.Strings.app_update_download_notification_desc));
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The DownloadManager id that onDownloadComplete matches against the broadcast.
        long ref = downloadManager.enqueue(request);
        DownloadRecord record = new DownloadRecord(ref, isDelta, System.currentTimeMillis(), info, versionCode);
        // onDownloadComplete reads the version, kind and file info back from this record rather
        // than from fields.
        FileUtils.writeTextFile(record.toJsonObject().toString(), getDownloadRecordFile());
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        // The receiver hears the completion of every DownloadManager download. onDownloadComplete
        // filters the broadcasts by id.
        mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void onDownloadComplete(long ref) {
        final DownloadRecord record = DownloadRecord.fromFile(getDownloadRecordFile());
        // Broadcasts for other downloads, or with no record, are ignored and leave the receiver
        // registered.
        if (record == null || record.mDownloadRef != ref) {
            return;
        }
        // The receiver and the record are dropped before the outcome is checked, so a failed
        // download also ends the process and a new check can start.
        mContext.unregisterReceiver(mDownloadReceiver);
        mDownloadReceiver = null;
        getDownloadRecordFile().delete();
        // A missing row reads as -1 and counts as a failure.
        if (getDownloadStatus(ref) != DownloadManager.STATUS_SUCCESSFUL) {
            Log.w(TAG, "Update download failed: " + ref);
            return;
        }
        final File file = getDownloadFile(record.mVersionCode, record.mIsDelta);
        // Patching and hashing read whole files, so they run on their own thread. Only the install
        // goes back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Patcher turns a delta into a full APK, or yields null on failure. A full package
                // is used as it is only when its MD5 matches.
                final File apk = record.mIsDelta
                        ? Patcher.generateUpdateApkFileFromCurrentAppAndPatch(mContext, (DeltaUpdateInfo) record.mUpdateInfo, file)
                        : (UpdateUtils.checkFileMd5(file, record.mUpdateInfo.mMd5) ? file : null);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            install(apk);
                        } else {
                            Log.w(TAG, "Downloaded update file is broken: " + file);
                            // The bad file is deleted, so the next attempt downloads it again.
                            file.delete();
                        }
                    }
                });
            }
        }, "app-update-verify").start();
    }

    private int getDownloadStatus(long ref) {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(ref));
        try {
            // Returns -1 when the query gives no cursor or no row for the id.
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed because the installer is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Errors are dropped when no handler is set.
     */
    private void reportError(int errorCode, int messageId) {
        ResultHandler handler = mResultHandler;
        if (handler != null) {
            handler.onError(errorCode, mContext.getString(messageId));
        }
    }

    /**
     * Returns 0 when the package info can't be read.
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Any failure to read or parse, including a missing file, yields 0, which lets an automatic
     * check run at once.
     */
    private long readLastCheckTime() {
        try {
            return Long.parseLong(FileUtils.readFileContentAsString(
                    new File(mContext.getFilesDir(), LAST_CHECK_TIME_FILE_NAME)).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Stores the milliseconds as decimal text, which readLastCheckTime parses back.
     */
    private void writeLastCheckTime(long time) {
        FileUtils.writeTextFile(String.valueOf(time), new File(mContext.getFilesDir(), LAST_CHECK_TIME_FILE_NAME));
    }
}
