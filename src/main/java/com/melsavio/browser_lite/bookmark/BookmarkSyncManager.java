/*
 * Keeps the device's bookmarks in step with a remote service for the logged-in user. Bookmark
 * edits and launch requests are delayed and merged through a Handler, and a check against login,
 * network, pending local records and an 8-hour interval then leads to startSync. startSync asks
 * the server for its version; depending on the answer, the chain downloads and merges remote
 * content and then uploads, uploads local content only, or ends. The running flag marks a chain in
 * progress, and every chain end reports to the registered SyncListeners. Shared preferences hold
 * the last synced version and the last start time, and logout resets both.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.util.io.FileUtils;
import com.melsavio.browser_lite.util.NetworkUtils;
import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.SdkConfig;
import com.melsavio.json.UploadRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncManager {

    /**
     * Codes passed to SyncListener.onFinished: ERROR_CODE_NEED_RELOGIN only when the server
     * answers oauth.access_denied, ERROR_CODE_NONE for every other end.
     */
    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_CODE_NEED_RELOGIN = 1;
    /**
     * MSG_DO_CHECK follows local edits after 10 s and needs Wi-Fi; MSG_DO_DELT_CHECK follows
     * askToCheck after 5 s and accepts any connection; MSG_DO_UPLOAD starts the sync with no
     * checks at all.
     */
    private static final int MSG_DO_CHECK = 0;
    private static final int MSG_DO_UPLOAD = 1;
    private static final int MSG_DO_DELT_CHECK = 3;

    /**
     * Millisecond time of the last sync start, or -1 before any sync and after logout; needsCheck
     * and getLastCheckTimeBookmark read it.
     */
    public static final String SP_KEY_LASTTIME_BOOKMARK = "last_check_bookmarks_time";
    public static final String SP_KEY_AUTOSYNC_BOOKMARK = "autosync_bookmark";
    public static final String SP_KEY_KEEP_BOOKMARK_AFTER_LOGOUT = "keep_bookmark_after_logout";
    public static final String SP_KEY_AUTOSYNC_NTP = "autosync_ntp";
    public static final String SP_KEY_NTP_HAS_CHANGE = "ntp_has_changed";
    private Context context;
    private BookmarkSyncManager2 bookmarkStore;
    private UserInfo userInfo;
    private SharedPreferences prefs;
    /**
     * Server version the local bookmarks last matched, cached from the
     * "current_bookmarks_version_key" preference, with -1 meaning none. Merge and upload write
     * only the preference, so startSync rereads it.
     */
    private int bookmarksVersion = -1;
    /**
     * Set when a request chain starts and cleared just before each notify call; forceCheck,
     * checkWhenLogout and askToCheck look at it so they don't start a second chain.
     */
    private boolean running = false;
    private boolean manualSync = false;
    /**
     * When false, bookmark edits and both delayed check messages are ignored, but a queued
     * MSG_DO_UPLOAD still syncs.
     */
    private boolean canCheck = true;

    private List<SyncListener> listeners = new ArrayList<BookmarkSyncManager.SyncListener>();

    private BookmarkChangeTracker contentWatcher;
    /**
     * hasChanged() forces an upload when the versions match; onUploaded() is called after a
     * successful upload and onFinish() from onDestroy.
     */
    private NtpChangeRecorder changeTracker;


    /**
     * Called by the bookmark change tracker; schedules the delayed check only while checks are
     * allowed.
     */
    private BookmarkChangeTracker.OnChangedListener dataChangeListener = new BookmarkChangeTracker.OnChangedListener() {

        @Override
        public void onChanged() {
            if (canCheck) {
                askToCheckWhenChanged();
            }
        }
    };

    /**
     * Gets one call per finished chain; a failed login check passes the server's error text, and
     * every other end passes an empty message.
     */
    public interface SyncListener {
        void onFinished(Boolean success, int errorCode, String errorMessage);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Drops the pending checks and keeps the new-tab-page deletions not yet synced for the next
     * start.
     */
    public void onDestroy() {
        // MSG_DO_UPLOAD is not removed, so a forced sync already queued still runs after this.
        handler.removeMessages(MSG_DO_CHECK);
        handler.removeMessages(MSG_DO_DELT_CHECK);
        changeTracker.onFinish();
    }

    public void setCouldDoCheck(boolean couldCheck) {
        canCheck = couldCheck;
    }

    /**
     * The store gets the same manual-sync flag. The shared change tracker is given this instance's
     * listener, and the cached version is loaded from preferences.
     */
    public BookmarkSyncManager(Context context, BookmarkManager bookmarkManager, boolean isManualSync) {
        manualSync = isManualSync;
        this.context = context;
        bookmarkStore = new BookmarkSyncManager2(context, bookmarkManager, isManualSync);

        contentWatcher = BookmarkChangeTracker.getInstance(context, bookmarkManager);
        contentWatcher.setCallBack(dataChangeListener);

        changeTracker = NtpChangeRecorder.getInstance(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        running = false;
        bookmarksVersion = prefs.getInt("current_bookmarks_version_key", -1);
    }

    /**
     * Runs only when auto-sync is on (default true) and the store holds pending local records.
     * Each call removes the pending checks and restarts the 10-second timer, so a burst of edits
     * produces a single doCheck 10 s after the last one.
     */
    public void askToCheckWhenChanged() {
        boolean auto = prefs.getBoolean(SP_KEY_AUTOSYNC_BOOKMARK, true);
        if (!auto) {
            return;
        }
        if (bookmarkStore != null && bookmarkStore.hasRecord()) {
            //delay 10s
            handler.removeMessages(MSG_DO_CHECK);
            handler.removeMessages(MSG_DO_DELT_CHECK);
            handler.sendEmptyMessageDelayed(MSG_DO_CHECK, 10000);
        }
    }

    /**
     * A listener already in the list is not added again, so it is told of each finish only once.
     */
    public void addListener(SyncListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    private void notifyFailure(String errorMsg) {
        if (listeners != null && listeners.size() > 0) {
            // iterate a copy: a listener may remove itself while being notified
            for (SyncListener l : new ArrayList<SyncListener>(listeners)) {
                if (l != null) {
                    l.onFinished(false, ERROR_CODE_NEED_RELOGIN, errorMsg);
                }
            }
        }
    }

    private void notifyFinished(boolean success) {
        if (listeners != null && listeners.size() > 0) {
            // iterate a copy: a listener may remove itself while being notified
            for (SyncListener l : new ArrayList<SyncListener>(listeners)) {
                if (l != null) {
                    l.onFinished(success, ERROR_CODE_NONE, "");
                }
            }
        }
    }

    /**
     * Registered by onLogout while a last sync runs. Whatever the outcome, it removes itself,
     * forgets the user, resets the version and the last-check time to -1, and then lets the store
     * keep or drop the bookmarks according to the keep-after-logout preference (default false).
     */
    private SyncListener logoutListener = new SyncListener() {
        @Override
        public void onFinished(Boolean success, int errorCode, String errorMessage) {
            userInfo = null;
            removeListener(logoutListener);
            //bookmark
            prefs.edit().putInt("current_bookmarks_version_key", -1).commit();
            prefs.edit().putLong(SP_KEY_LASTTIME_BOOKMARK, -1).commit();

            final boolean keepBookmark = prefs.getBoolean(SP_KEY_KEEP_BOOKMARK_AFTER_LOGOUT, false);
            Log.d("NET", "onLogout : " + success + " , keep: " + keepBookmark);
            // The store's logout work runs on its own thread, so this callback returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bookmarkStore.onLogout(keepBookmark);
                }
            }).start();
        }
    };

    /**
     * Keeps the outgoing user so a last sync can still send that user's token. If checkWhenLogout
     * schedules a sync or finds one running, cleanup waits for logoutListener; without a
     * connection the same cleanup runs at once.
     */
    public void onLogout(UserInfo userInfo) {
        this.userInfo = userInfo;
        boolean checking = checkWhenLogout();
        if (checking) {
            addListener(logoutListener);
        } else {
            this.userInfo = null;
            removeListener(logoutListener);
            prefs.edit().putInt("current_bookmarks_version_key", -1).commit();
            prefs.edit().putLong(SP_KEY_LASTTIME_BOOKMARK, -1).commit();
            final boolean keepBookmark = prefs.getBoolean(SP_KEY_KEEP_BOOKMARK_AFTER_LOGOUT, false);
            Log.d("NET", "onLogout keep: " + keepBookmark);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bookmarkStore.onLogout(keepBookmark);
                }
            }).start();
        }

    }

    /**
     * Runs the store's login step in the background, then forceCheck on the calling thread once it
     * finishes. Returns false only when there is no connection at call time.
     */
    public boolean onLogin() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                bookmarkStore.onLogin();
                return null;
            }

            protected void onPostExecute(String res) {
                forceCheck();
            }
        }.execute("");
        boolean check = false;
        if (!NetworkUtils.isConnected(context)) {
            return check;
        }
        if (running) {
            return true;
        }
        return true;

    }

    /**
     * Removes every pending message first. Without a connection it returns false. If a chain is
     * already running it returns true, so the caller's listener fires at that chain's end;
     * otherwise it queues MSG_DO_UPLOAD after 100 ms.
     */
    private boolean checkWhenLogout() {
        Log.d("NET", "enter checkWhenLogout mIsRuning: " + running);
        handler.removeMessages(MSG_DO_CHECK);
        handler.removeMessages(MSG_DO_DELT_CHECK);
        handler.removeMessages(MSG_DO_UPLOAD);
        boolean check = false;
        if (!NetworkUtils.isConnected(context)) {
            return check;
        }
        if (running) {
            return true;
        }
        handler.sendEmptyMessageDelayed(MSG_DO_UPLOAD, 100);

        return true;
    }

    /**
     * Reloads the current user and then acts like checkWhenLogout. The MSG_DO_UPLOAD path skips
     * needsCheck, so the sync runs without Wi-Fi, without pending records and inside the 8-hour
     * interval.
     */
    public boolean forceCheck() {
        Log.d("NET", "enter forceCheck mIsRuning: " + running);
        userInfo =  LoginManager.getInstance().getCurrentUserInfo(context);
        handler.removeMessages(MSG_DO_CHECK);
        handler.removeMessages(MSG_DO_DELT_CHECK);
        handler.removeMessages(MSG_DO_UPLOAD);
        boolean check = false;
        if (!NetworkUtils.isConnected(context)) {
            return check;
        }
        if (running) {
            return true;
        }
        handler.sendEmptyMessageDelayed(MSG_DO_UPLOAD, 100);
        return true;
    }

    /**
     * The pending checks are removed before the auto-sync and running tests, so a call made while
     * auto-sync is off or a chain is running still cancels any queued check.
     */
    public void askToCheck() {
        boolean auto = prefs.getBoolean(SP_KEY_AUTOSYNC_BOOKMARK, true);
        Log.d("NET", "enter askToCheck mIsRuning: " + running + " , " + auto);
        handler.removeMessages(MSG_DO_CHECK);
        handler.removeMessages(MSG_DO_DELT_CHECK);
        if (!auto) {
            return;
        }
        if (running) {
            return;
        }
        handler.sendEmptyMessageDelayed(MSG_DO_DELT_CHECK, 5000);
    }

    /**
     * Logged in means userInfo is set and its token is non-empty and not expired, as tested by
     * getAuthorization.
     */
    private boolean isLoggedIn() {
        String auth = getAuthorization();
        return !TextUtils.isEmpty(auth);
    }

    /**
     * whetherWIFI true accepts any connection and false requires Wi-Fi. With whetherForceSync
     * false, pending local records allow the sync at once; otherwise the 8-hour rule decides.
     */
    private boolean needsCheck(boolean whetherWIFI, boolean whetherForceSync) {
        if (!isLoggedIn()) {
            Log.d("NET", "return from doCheck: for NOT login");
            return false;
        }
        if (!whetherWIFI) {
            if (!NetworkUtils.isWifiConnected(context)) {
                Log.d("NET", "return from doCheck: for NOT WIFI");
                return false;
            }
        } else {
            if (!NetworkUtils.isConnected(context)) {
                Log.d("NET", "return from doCheck: for NOT Connected");
                return false;
            }
        }
        boolean flag = true;
        if (!whetherForceSync) {
            if (bookmarkStore != null && bookmarkStore.hasRecord()) {
                Log.d("NET", "return true to do check for the bookmark data changed");
                return true;
            }
            long current = System.currentTimeMillis();
            long lastCheck = prefs.getLong(SP_KEY_LASTTIME_BOOKMARK, -1);
            long delt = current - lastCheck;
            //first sync data or sync longer than 8 hours
            flag = (lastCheck <= 0 || delt > 8 * 60 * 60 * 1000);
            Log.d("NET", "doCheck -lastCheck: " + lastCheck + " ,delt: " + delt);
        }
        return flag;
    }

    /**
     * Reached from MSG_DO_DELT_CHECK; it reloads the user because the token may have changed since
     * construction.
     */
    private void doCheckWhenLaunched() {
        Log.d("NET", "enter doCheckWhenLaunched: XXXX XX XX ");
        this.userInfo =  LoginManager.getInstance().getCurrentUserInfo(context);

        boolean needCheck = needsCheck(true, false);
        if (!needCheck) {
            Log.d("NET", "return from doCheckWhenLaunched: for NOT needCheck");
            return;
        }
        startSync();
    }

    /**
     * Reached from MSG_DO_CHECK after local edits; this path needs Wi-Fi.
     */
    private void doCheck() {
        Log.d("NET", "enter doCheck: XXXX XX XX ");
        this.userInfo =  LoginManager.getInstance().getCurrentUserInfo(context);

        boolean needCheck = needsCheck(false, false);
        if (!needCheck) {
            Log.d("NET", "return from doCheck: for NOT needCheck");
            return;
        }
        startSync();
    }

    /**
     * The start time is stored before the request, so a failed sync still restarts the 8-hour
     * interval and shows in getLastCheckTimeBookmark.
     */
    private void startSync() {
        long current = System.currentTimeMillis();
        prefs.edit().putLong(SP_KEY_LASTTIME_BOOKMARK, current).commit();

        bookmarksVersion = prefs.getInt("current_bookmarks_version_key", -1);
        Log.d("NET", "enter doCheck mVersion: " + bookmarksVersion);

        fetchRemoteVersion(bookmarksVersion);
    }

    /**
     * Posts a request body with no extras to /v1/bookmark/version on a background thread; the
     * answer is handled on the thread that owns the AsyncTask callbacks.
     */
    private void fetchRemoteVersion(final int localVersion) {
        running = true;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                JsonBuilder builder = new JsonBuilder();
                UploadRequest request = new UploadRequest();
                request.mAPI = "/v1/bookmark/version";
                request.mSendData = builder.toJsonString(context).getBytes();
                request.mHost = getHost();
                request.mApiKey = getApiKey();
                request.mSecretKey = getSecretKey();
                request.mHeader = buildHeaders();
                HttpResponse res = UpdateHttpClient.update(request);
                if (res != null && res.mRetData != null) {
                    Log.d("NET", "doCheck. res: " + new String(res.mRetData));
                    return new String(res.mRetData);
                }
                Log.d("NET", " doCheck : failed");
                return null;

            }

            // Remote version 0: upload if records are pending, otherwise finish. Newer than local:
            // download. Negative: upload. Equal: upload only if records are pending or the tracker
            // saw changes. Positive but lower than local: finish with nothing sent. Example: local
            // 5, remote 7 downloads; local 5, remote 5 with no changes finishes true.
            protected void onPostExecute(String res) {
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    //get remote data sucess
                    if (jsonObject.has("version")) {
                        int dataVersion = jsonObject.getInt("version");
                        Log.d("NET", "doCheck version: " + dataVersion + " ,mVersion: " + bookmarksVersion + " , hasRecord: " + bookmarkStore.hasRecord());
                        //server has no data
                        if (dataVersion == 0) {
                            if (bookmarkStore.hasRecord()) {
                                uploadBookmarks("");
                            } else {
                                running = false;
                                notifyFinished(true);
                            }
                        }
                        //remote version is newer than the local one
                        else if (dataVersion > localVersion) {
                            running = true;
                            downloadBookmarks();
                        }
                        else if (dataVersion <= 0) {
                            uploadBookmarks("");
                        }
                        else if (dataVersion == bookmarksVersion) {
                            //upload only when something changed locally
                            if (bookmarkStore.hasRecord() || changeTracker.hasChanged()) {
                                uploadBookmarks("");
                            } else {
                                running = false;
                                notifyFinished(true);
                            }
                        } else {
                            running = false;
                            notifyFinished(true);
                        }
                    } else if (jsonObject.has("error_code") && jsonObject.has("error")) {
                        String errorCode = jsonObject.getString("error_code");
                        if ("oauth.access_denied".equals(errorCode)) {
                            running = false;
                            String errorMsg = jsonObject.getString("error");
                            notifyFailure(errorMsg);
                        } else {
                            running = false;
                            notifyFinished(false);
                        }
                    } else {
                        running = false;
                        notifyFinished(false);
                    }

                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                    running = false;
                    notifyFinished(false);
                }

            }
        }.execute("");

    }

    /**
     * Fetches the full bookmark content from /v1/bookmark/content; a body is used only with HTTP
     * status 200.
     */
    private void downloadBookmarks() {
        running = true;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                JsonBuilder builder = new JsonBuilder();
                UploadRequest request = new UploadRequest();
                request.mAPI = "/v1/bookmark/content";
                request.mSendData = builder.toJsonString(context).getBytes();
                request.mHost = getHost();
                request.mApiKey = getApiKey();
                request.mSecretKey = getSecretKey();
                request.mHeader = buildHeaders();
                HttpResponse res = UpdateHttpClient.update(request);
                if (res != null && res.mRetCode == 200 & res.mRetData != null) {
                    Log.d("NET", "doDownload. res: " + new String(res.mRetData));
                    return new String(res.mRetData);
                }
                Log.d("NET", " doDownload : failed");
                return null;

            }

            protected void onPostExecute(String res) {
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    // A reply without a version counts as the local version, so its content is
                    // still accepted.
                    int readVersion = bookmarksVersion;
                    if (jsonObject.has("version")) {
                        readVersion = jsonObject.getInt("version");
                        Log.d("NET", "doDownload version: " + readVersion + " mVersion: " + bookmarksVersion);
                    }
                    // Content older than the local bookmarks is dropped, and the chain ends as a
                    // success.
                    if (readVersion < bookmarksVersion) {
                        running = false;
                        notifyFinished(true);
                        return;
                    }
                    boolean downloadSuccess = false;
                    if (jsonObject.has("content")) {
                        String content = jsonObject.getString("content");
                        //download data
                        if (!TextUtils.isEmpty(content)) {
                            //get remote data ,save it local
                            if (readVersion >= bookmarksVersion) {
                                // Example: version 7 is saved as TMP_FOLDER/bookmarks_download_7.
                                // The merge continues the chain, so running stays true and this
                                // callback doesn't notify.
                                String fileName = BookmarkSyncManager2.TMP_FOLDER + "/bookmarks_download_" + readVersion;
                                boolean success = saveToFile(fileName, content);
                                Log.d("NET", "doDownload. saveres: " + success + " , " + fileName);
                                if (success) {
                                    mergeDownloadedBookmarks(fileName, readVersion);
                                    downloadSuccess = true;
                                }
                            }
                        }
                    }
                    // Missing or empty content, or a failed save, ends the chain as a success with
                    // no local change.
                    if (!downloadSuccess) {
                        running = false;
                        notifyFinished(true);
                    }

                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                    running = false;
                    notifyFinished(false);
                }

            }
        }.execute("");

    }

    /**
     * Loads the saved file into the store, then deletes every bookmarks_download_ file, this one
     * included, before adding the read tree to the bookmarks. A cleanup error is logged and the
     * merge goes on.
     */
    private void mergeDownloadedBookmarks(final String filePath, final int version) {
        running = true;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                Log.d("NET", "doCombinBookmarks: " + filePath);
                bookmarkStore.readBookmarksFromFile(filePath);
                try {
                    clearDownloadTempFiles();
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                }

                bookmarkStore.addNodeTreeToBookmarks();
                return "";
            }

            protected void onPostExecute(String res) {
                //sucess
                prefs.edit().putInt("current_bookmarks_version_key", version).commit();
                uploadBookmarks("");
            }
        }.execute("");

    }

    /**
     * The value from readBookmarksFromBridge(true) is passed to uploadLocalFile, which treats it
     * as a file path. An empty value returns "", and new JSONObject("") then throws, so the chain
     * ends as a failure.
     */
    private void uploadBookmarks(String jsonString) {
        running = true;
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... arg0) {
                String content = bookmarkStore.readBookmarksFromBridge(true);
                if (!TextUtils.isEmpty(content)) {
                    return uploadLocalFile(content);
                }
                return "";

            }

            protected void onPostExecute(String res) {
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject.has("version")) {
                        // A success stores the new version and clears the pending records and the
                        // tracker's change flag, so the next checks find nothing local to send.
                        int newVersion = jsonObject.getInt("version");
                        Log.d("NET", "doUpload version: " + newVersion);
                        prefs.edit().putInt("current_bookmarks_version_key", newVersion).commit();
                        bookmarkStore.clearRecord();
                        changeTracker.onUploaded();
                    } else {
                        // An answer without a version, such as an error, uploaded nothing.
                        running = false;
                        notifyFinished(false);
                        return;
                    }
                } catch (Exception e) {
                    AppUtils.handleCaughtException(e);
                    running = false;
                    notifyFinished(false);
                    return;
                }
                running = false;
                notifyFinished(true);

            }
        }.execute("");
    }

    /**
     * Runs on the caller's background thread. It reads the whole file and sends it as the
     * "content" extra to /v1/bookmark/update. It returns the body only for HTTP 200, and "" for an
     * empty file or a failed request.
     */
    private String uploadLocalFile(final String fileName) {
        running = true;
        final String content = FileUtils.readFileContentAsString(new File(fileName));
        if (!TextUtils.isEmpty(content)) {
            JsonBuilder builder = new JsonBuilder() {
                @Override
                protected void addExtras(JSONObject jsonWriter) {
                    try {
                        jsonWriter.put("content", content);
                    } catch (JSONException e) {
                        AppUtils.handleCaughtException(e);
                    }
                }
            };
            UploadRequest request = new UploadRequest();
            request.mAPI = "/v1/bookmark/update";
            request.mSendData = builder.toJsonString(context).getBytes();
            request.mHost = getHost();
            request.mApiKey = getApiKey();
            request.mSecretKey = getSecretKey();
            request.mHeader = buildHeaders();
            HttpResponse res = UpdateHttpClient.update(request);
            if (res != null && res.mRetCode == 200 & res.mRetData != null) {
                Log.d("NET", " doUpload: " + new String(res.mRetData));
                return new String(res.mRetData);
            }
        }
        Log.d("NET", " doUpload : failed");
        return "";
    }

    /**
     * Any existing file is deleted first, so the seek to the end lands at 0 and the text is
     * written from the start in the platform's default charset. Empty content leaves an empty file
     * and still returns true; any exception returns false.
     */
    public static boolean saveToFile(String path, String content) {
        boolean bRet = true;

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        RandomAccessFile rFile = null;
        try {
            rFile = new RandomAccessFile(path, "rw");
            int lenth = content.length();
            if (lenth > 0) {
                byte[] buf = content.getBytes();
                rFile.seek(rFile.length());
                rFile.write(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
            bRet = false;
        } finally {
            try {
                if (rFile != null) {
                    rFile.close();
                }
            } catch (Exception e1) {
                AppUtils.handleCaughtException(e1);
            }
        }

        return bRet;
    }

    /**
     * Reads the whole file into one buffer sized by its length and decodes it with the default
     * charset. An empty file, or one that can't be opened, gives "", and the exception is logged.
     */
    public static String readFromFile(String path) {
        String content = "";
        RandomAccessFile rFile = null;
        try {
            rFile = new RandomAccessFile(path, "r");
            long len = rFile.length();
            if (len > 0) {
                byte[] buf = new byte[(int) len];
                rFile.seek(0);
                rFile.read(buf);
                content = new String(buf);
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        } finally {
            try {
                if (rFile != null) {
                    rFile.close();
                }
            } catch (Exception e1) {
                AppUtils.handleCaughtException(e1);
            }
        }

        return content;
    }

    /**
     * The Authorization header is either "Bearer <token>" or an empty string when no usable token
     * exists; the second header always carries the fixed value "cbc".
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getAuthorization());
        headers.put("X-CLIENT-SECRET-ENCRYPT", "cbc");
        return headers;
    }

    /**
     * An expired or empty token gives "", and isLoggedIn treats that as logged out.
     */
    private String getAuthorization() {
        if (userInfo != null && !userInfo.isTokenExpire() && !TextUtils.isEmpty(userInfo.token)) {
            return "Bearer " + userInfo.token;
        }
        return "";
    }


    /**
     * Key, secret and host come from the shared SdkConfig instance at each request.
     */
    private static String getApiKey() {
        return SdkConfig.getsInstance().getAPI_KEY();
    }

    private static String getSecretKey() {
        return SdkConfig.getsInstance().getSECRET_KEY();
    }

    private static String getHost() {
        return SdkConfig.getsInstance().getHOST();
    }

    /**
     * Formats the last sync start for display in the local time zone. Below 0 gives the "not yet"
     * text, and 0 to 60 s ago gives "just now". Otherwise the format pattern comes from resources:
     * one for today, one for earlier this year, one for older dates. Example: yesterday in the
     * same year uses the this-year pattern. A time ahead of the clock falls through to formatting.
     */
    public static String getLastCheckTimeBookmark(Context ctx) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        long lastCheck = prefs.getLong(BookmarkSyncManager.SP_KEY_LASTTIME_BOOKMARK, -1);
        long now = System.currentTimeMillis();

        String ret = "";

        if (lastCheck < 0) {
            ret = ctx.getString(R.string.sync_time_not_yet);
        } else {
            long delt = now - lastCheck;

            if (0 < delt && delt < 60 * 1000) {
                //刚刚
                ret = ctx.getString(R.string.sync_time_just_now);
            }
            else {
                String pattern = "";
                Date date = new Date(lastCheck);
                Date nowDate = new Date(now);
                if (date.getYear() == nowDate.getYear()) {
                    //今年
                    if (date.getMonth() == nowDate.getMonth()
                            && date.getDate() == nowDate.getDate()) {
                        pattern = ctx.getString(R.string.sync_time_today);
                    } else {
                        pattern = ctx.getString(R.string.sync_time_this_year);
                    }

                } else {
                    //以前
                    pattern = ctx.getString(R.string.sync_time_default);
                }
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                ret = format.format(date);
            }
        }

        return ret;
    }

    /**
     * listFiles returns null when the folder is missing or can't be read, and nothing is done
     * then. Only regular files whose names start with bookmarks_download_ are deleted, and an
     * error on one file doesn't stop the rest.
     */
    private void clearDownloadTempFiles() {
        File file = new File(BookmarkSyncManager2.TMP_FOLDER);
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        ArrayList<File> lists = new ArrayList<>();
        //过滤目录
        for (File tmpFile : files) {
            if (!tmpFile.isDirectory()) {
                lists.add(tmpFile);
            }
        }
        for (File tmpFile : lists) {
            try {
                String tmpName = tmpFile.getName();
                if (!TextUtils.isEmpty(tmpName)&&tmpName.startsWith("bookmarks_download_")) {
                    Log.d("NET", "clearDownloadTempFile: real delete" + tmpName);
                    //删除
                    tmpFile.delete();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
        }


    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this manager, and every check runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DO_CHECK:
                    if (canCheck) {
                        doCheck();
                    }
                    break;

                case MSG_DO_DELT_CHECK:
                    if (canCheck) {
                        doCheckWhenLaunched();
                    }
                    break;

                // This case ignores canCheck and needsCheck; it is queued only by forceCheck and
                // checkWhenLogout.
                case MSG_DO_UPLOAD:
                    startSync();
                    break;

                default:
                    break;
            }
        }
    };
}
