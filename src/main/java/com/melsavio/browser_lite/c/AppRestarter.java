package com.melsavio.browser_lite.c;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.melsavio.browser_lite.KillSelfService;

/**
 * Restarts the app: KillSelfService, in its own process, launches the package again after a
 * delay, and this process ends so the next start reads the new settings.
 */
public class AppRestarter {
    private static final long RESTART_DELAY_MILLIS = 1000L;

    public static void restartApp(Context context) {
        Intent intent = new Intent(context, KillSelfService.class);
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("Delayed", RESTART_DELAY_MILLIS);
        context.startService(intent);
        Process.killProcess(Process.myPid());
    }
}
