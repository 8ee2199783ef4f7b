package com.melsavio.browser_lite.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melsavio.browser_lite.MelsaVioActivity;
import com.orhanobut.logger.Logger;

/**
 * Listens for Intents that were broadcasted by the user
 * tapping on a download notification.
 */
public class NotifyClickReceiver extends BroadcastReceiver {
    public static String ACTION = "download_click";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reopens MelsaVioActivity with the same action. NEW_TASK is required to start an activity
        // from a receiver context.
        if (intent.getAction().equals(ACTION)) {
            Logger.w("点击事件");
            Intent intent1 = new Intent(context, MelsaVioActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setAction(ACTION);
            context.startActivity(intent1);
        }
    }
}
