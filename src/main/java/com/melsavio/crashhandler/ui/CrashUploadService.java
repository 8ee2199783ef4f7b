/*
 * Runs a fresh CrashUploader on each start command and stops itself once the uploader posts
 * MSG_CHECK_PENDING_DIRS to its handler. CrashUploader.sIsAlive is true from onCreate until
 * onDestroy.
 */
package com.melsavio.crashhandler.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melsavio.crashhandler.core.CrashUploader;

/**
 * Uploads the pending crash files in the background and stops once the uploader reports that its
 * queue is drained.
 */
public class CrashUploadService extends Service {
    private CrashUploader uploader;

    /**
     * Built with no looper argument, so it uses the creating thread's looper; every other message
     * is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (uploader != null && msg.what == uploader.MSG_CHECK_PENDING_DIRS) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CrashUploader.sIsAlive = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the uploader whose message code the handler compares against.
        uploader = new CrashUploader(getApplicationContext(), handler, null, true);
        uploader.handleCrashUpload();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CrashUploader.sIsAlive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
