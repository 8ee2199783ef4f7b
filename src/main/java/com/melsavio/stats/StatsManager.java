/*
 * Chooses where stats are stored and uploads them to the server. The static getStatsLogger picks a
 * shared logger by strategy: one backed by an installed statistics content provider, or one backed
 * by a local file. Each logger is created once under a common lock. The singleton decides from the
 * last upload time and the network state whether an upload is due. It then posts a task that reads
 * all stored events, wraps them in a JSON array under "actions" and sends them to "/v1/track". On
 * a reply with success true, the task records the time and deletes the stored events.
 */
package com.melsavio.stats;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.MainThreadHandler;
import com.melsavio.json.UploadRequest;
import com.melsavio.browser_lite.util.NetworkUtils;

public class StatsManager {
    public static final int LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE = 1;
    public static final int LOGGER_PREF_USE_SYSTEM_PROVIDER_EXPLICITELY  = 2;
    public static final int LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY = 3;
    /**
     * 1000 * 60 * 60 * 8 = 28,800,000 ms, eight hours.
     */
    public static final int UPDATE_INTERVAL = 1000 * 60 * 60 * 8;
    private static StatsManager instance = null;
    private final Context context;
    /**
     * Set by compareAndSet in uploadAsync and cleared at the end of the upload task;
     * checkForUpload and forceUpload return early while it is true.
     */
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * True only when running under the package name "android"; it makes getLogger pick the
     * provider logger instead of the file logger.
     */
    private final boolean isSystemProcess;
    private static ProviderStatsManager providerLogger = null;
    private static FileStatsLogger fileLogger = null;
    /**
     * Cached last upload time in milliseconds; any value of zero or below makes getLastUploadTime
     * reload it from the logger.
     */
    private long lastUploadTime = -1;
    private static Object lock = new Object();

    /**
     * The first call's context fixes the instance; later calls ignore their context argument.
     */
    public static StatsManager getInstance(Context context) {
        if (null == instance) {
            synchronized (lock) {
                if (null == instance) {
                    instance = new StatsManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 if the query throws, 0 if there is no cursor or the first column is not positive,
     * and otherwise that value; only a positive result lets strategy 1 use the provider.
     */
    private static int queryProviderVersion (Context context) {
        int version = -1;
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://com.melsavio.provider.statistics/get_version"), null, null, null, null);
            if (null == cursor) {
                version = 0;
            } else {
                try {
                    cursor.moveToFirst();
                    // The result of moveToFirst is not checked; an empty cursor makes getInt
                    // throw, which the outer catch turns into -1.
                    version = cursor.getInt(0);
                    if (version <= 0) {
                        version = 0;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            version = -1;
        }
        return version;
    }

    /**
     * Looks the provider up by a fixed package and class name; NameNotFoundException means it is
     * not installed.
     */
    private static boolean isProviderInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName("com.melsavio.provider.statistics", "com.melsavio.provider.statistics.CZStatisticsProvider");
        ProviderInfo info = null;
        try {
            info = packageManager.getProviderInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return info != null;
    }

    /**
     * Out-of-range strategies fall back to 1. Strategy 1 uses the provider only if it is installed
     * and reports a version above 0, and otherwise the file logger. Strategy 2 returns the
     * provider logger if installed, else null. Strategy 3 always returns the file logger.
     */
    public static StatsLogger getStatsLogger(Context context, int strategy) {
        if (strategy < LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE
                || strategy > LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY) {
            strategy = LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE;
        }

        switch (strategy) {
            case LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE: {
                if (isProviderInstalled(context)) {
                    int version = queryProviderVersion(context);
                    if (version > 0) {
                        return getProviderLogger(context);
                    }
                }
                return getFileLogger(context);
            }

            case LOGGER_PREF_USE_SYSTEM_PROVIDER_EXPLICITELY:
                if (isProviderInstalled(context)) {
                    return getProviderLogger(context);
                }
                return null;

            case LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY:
                return getFileLogger(context);

            default:
                return null;
        }
    }

    /**
     * Both loggers are shared by every caller in the process and keep the context from the first
     * call.
     */
    private static StatsLogger getFileLogger(Context context) {
        if (null == fileLogger) {
            synchronized (lock) {
                if (null == fileLogger) {
                    fileLogger = new FileStatsLogger(context);
                }
            }
        }
        return fileLogger;
    }

    private static StatsLogger getProviderLogger(Context context) {
        if (null == providerLogger) {
            synchronized (lock) {
                if (null == providerLogger) {
                    providerLogger = new ProviderStatsManager(context);
                }
            }
        }

        return providerLogger;
    }

    private StatsManager(Context context) {
        this.context = context.getApplicationContext();
        this.isSystemProcess = "android".equals(context.getPackageName());
    }

    public void checkForUpload() {
        if (this.uploading.get()) {
            return;
        }
        if (null != this.context) {
            if (shouldUpload()) {
                uploadAsync();
            }
        }
    }

    public void forceUpload() {
        if (this.uploading.get()) {
            return;
        }
        if (null != this.context) {
            uploadAsync();
        }
    }

    /**
     * With no stored time (-1), an upload is always due. Otherwise the upload is skipped only when
     * the device is offline or on mobile data, and the last upload was at most eight hours ago and
     * not in the future. For example, on mobile data, 3 hours after the last upload gives false
     * and 9 hours gives true.
     */
    private boolean shouldUpload() {
        long lastUpdateTime = getLastUploadTime();
        if (lastUpdateTime < 0) {
            return true;
        }
        boolean upload = true;
        long now = System.currentTimeMillis();
        // upload when:
        // connected without mobile data
        // OR
        // (now < lastUpdateTime) OR (now - lastUpdateTime > UPDATE_INTERVAL)
        if ((!NetworkUtils.isConnected(this.context) || NetworkUtils.isMobileConnected(this.context))
                && now >= lastUpdateTime
                && (now - lastUpdateTime) <= UPDATE_INTERVAL) {
            upload = false;
        }
        return upload;
    }

    private void uploadAsync() {
        // Only the caller that flips the flag from false to true queues the task, so concurrent
        // callers cannot start two uploads.
        if (this.uploading.compareAndSet(false, true)) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    StatsLogger logger = StatsManager.this.getLogger();
                    String statsMessage = logger.readAll();
                    if (!TextUtils.isEmpty(statsMessage)) {
                        // Text not ending in a comma is not sent and stays stored; otherwise
                        // "{a},{b}," becomes "[{a},{b}]".
                        if (statsMessage.endsWith(",")) {
                            final String actionsJson = "[" + statsMessage.substring(0, statsMessage.length() - 1) + "]";
                            String dataToSend = new JsonBuilder() {
                                @Override
                                protected void addExtras(JSONObject jsonObject) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(actionsJson);
                                        jsonObject.put("actions", jsonArray);
                                    } catch (Exception e) {
                                        Log.e("StatisticsManager", "Error conposing upload data!", e);
                                    }
                                }
                            }.toJsonString(StatsManager.this.context);

                            UploadRequest uploadRequest = new UploadRequest();
                            uploadRequest.mAPI = "/v1/track";
                            uploadRequest.mSendData = dataToSend.getBytes();
                            HttpResponse response = UpdateHttpClient.update(uploadRequest);
                            // Stored events are deleted only after the server reports success, so
                            // after a failed upload they remain for the next attempt.
                            if (isUploadSuccessful(response)) {
                                setLastUploadTime(System.currentTimeMillis());
                                logger.deleteAll();
                            }
                        }
                    }
                    StatsManager.this.uploading.set(false);
                }
            };

            // The task runs on the handler returned by MainThreadHandler.getHandler(), not on the
            // caller's thread.
            MainThreadHandler.getHandler().post(run);
        }
    }

    /**
     * Returns true only when the reply body parses as a JSON object whose "success" key is boolean
     * true; a null response or any parse error gives false.
     */
    private boolean isUploadSuccessful(HttpResponse response) {
        boolean success = false;
        if (null != response) {
            String retData = new String(response.mRetData);
            try {
                JSONObject retJson = new JSONObject(retData);
                success = retJson.getBoolean("success");
            } catch (Exception e) {

            }
        }
        return success;
    }

    /**
     * Re-reads from the logger while the cached value is zero or below, so a missing record (-1)
     * is checked again on every call.
     */
    synchronized private long getLastUploadTime() {
        if (this.lastUploadTime <= 0) {
            this.lastUploadTime = getLogger().readLastUploadTime();
        }

        return this.lastUploadTime;
    }
    /**
     * Updates the cache and the logger's stored time together, under the same lock as the getter.
     */
    synchronized private void setLastUploadTime(long lastUploadTime) {
        this.lastUploadTime = lastUploadTime;
        getLogger().storeLastUploadTime(this.lastUploadTime);
    }

    /**
     * Picks the provider logger in the system process and the file logger elsewhere, so the upload
     * and the upload time read the same store.
     */
    private StatsLogger getLogger() {
        if (this.isSystemProcess) {
            return StatsManager.getStatsLogger(this.context, StatsManager.LOGGER_PREF_USE_SYSTEM_PROVIDER_EXPLICITELY);
        }
        return StatsManager.getStatsLogger(this.context, StatsManager.LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY);
    }
}
