/*
 * Relaunches an app after a delay, then stops itself. onStartCommand reads the delay in
 * milliseconds from the "Delayed" extra (1000 by default) and the target package from
 * "PackageName". It then posts a task that starts that package's launch activity.
 */
package com.melsavio.browser_lite;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class KillSelfService extends Service {
    private Handler handler;
    private static long delayMillis = 1000L;
    private String packageName;

    public KillSelfService() {
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("KillSelfService", "onStartCommand start");
        // A null intent, as when a sticky service is restarted, stops the service at once with
        // nothing scheduled.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        delayMillis = intent.getLongExtra("Delayed", 1000L);
        packageName = intent.getStringExtra("PackageName");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("KillSelfService", "onStartCommand");
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(launchIntent);
                stopSelf();
            }
        }, delayMillis);
        return super.onStartCommand(intent, flags, startId);
    }
}
