/*
 * Runs process-wide setup once when the app process starts: a density hook, the strict-mode VM
 * policy, app config, the crash UI, logging, a stats upload check, the file downloader's HTTP
 * stack and ad-block subscriptions. It keeps itself in a static field so getAppContext can return
 * the application context from anywhere, but only after onCreate has set it. An inner broadcast
 * receiver, registered last, turns two custom actions into launches of ShowAdActivity that differ
 * only in a show_type extra.
 */
package com.melsavio.browser_lite;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.melsavio.stats.StatsManager;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.ad.ShowAdActivity;
import com.melsavio.browser_lite.c.DensityHelper;
import com.melsavio.browser_lite.c.DensityHookInstaller;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppConfig;
import com.melsavio.browser_lite.util.TrustAllSsl;
import com.melsavio.crashhandler.ui.CrashHandlerUi;
import com.liulishuo.filedownloader.FileDownloader;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.LogLevel;

import downloader.connection.okhttp.OkHttpConnections;

import java.util.HashMap;
import java.util.Map;

import org.adblockplus.libadblockplus.android.settings.AdblockHelper;

public class BrowserApplication extends Application {

    public static final String MSG_SHOW_POST_AD_WINDOW = "msg_show_post_ad_window";
    public static final String MSG_SHOW_CENTER_AD_WINDOW = "msg_show_center_ad_window";

    @Override
    public void onCreate() {
        super.onCreate();

        DensityHelper.getDefaultDensity(this);
        // Any exception from installing the density hook is ignored, so the rest of startup still
        // runs.
        try {
            DensityHookInstaller.startHook(getApplicationContext());
        } catch (Exception e) {

        }

        // On API 24 and up this replaces the VM policy with one built from an empty builder, so no
        // VM checks or penalties are enabled.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }

        // Set before the other setup steps so code they call can use getAppContext; calling
        // getAppContext before this line throws NullPointerException.
        instance = this;
        initAppConfig();
        CrashHandlerUi.getInstance().init();

        // Logging depends on the device clock: after this fixed epoch-millisecond threshold every
        // level is suppressed, before it every level is shown.
        if (System.currentTimeMillis() > 1514801529000l) {
            Logger
                    .init("superlite")
                    .setLogLevel(LogLevel.NONE);
        } else {
            Logger
                    .init("superlite")
                    .setLogLevel(LogLevel.FULL);
        }
        EventLogger.onEvent(this, "start");
        StatsManager.getInstance(this).checkForUpload();

        // The downloader must be set up from Application.onCreate; its connections are then made
        // through OkHttp with the client builder passed here.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new OkHttpConnections.OkHttpCreator(
                        new TrustAllSsl().getBuilder()));

        // Ad-block data lives in the app-private directory "adblock"; both subscription URLs map
        // to the same bundled raw list for preloading.
        final String baseDirectoryName =getDir("adblock", MODE_PRIVATE).getAbsolutePath();
        final Map<String, Integer> adBlockPreloadAssets = new HashMap<>();
        adBlockPreloadAssets.put(
                "https://easylist-downloads.adblockplus.org/easylist.txt",
                R.raw.easylist
        );
        adBlockPreloadAssets.put(
                "https://easylist-downloads.adblockplus.org/easylistchina+easylist.txt",
                R.raw.easylist
        );
        AdblockHelper.get().init(this, baseDirectoryName, true, "ADBLOCK")
                .preloadSubscriptions("ADBLOCK_PRELOAD", adBlockPreloadAssets);

        // The receiver is registered on the application and not unregistered in the shown code, so
        // it stays active for the life of the process.
        AdReceiver receiver = new AdReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MSG_SHOW_POST_AD_WINDOW);
        filter.addAction(MSG_SHOW_CENTER_AD_WINDOW);
        registerReceiver(receiver, filter);

    }

    /**
     * 获取Context
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private static BrowserApplication instance;

    private void initAppConfig() {
        AppConfig.initConfig(this);
    }

    /**
     * Actions other than the two message constants are ignored; NEW_TASK is required because the
     * receiver's context is not an activity.
     */
    class AdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("jdoe","AdReciver : onReceive: " + intent.getAction() );
            if (MSG_SHOW_POST_AD_WINDOW.equals(intent.getAction())) {
                Intent i = new Intent(context, ShowAdActivity.class);
                i.putExtra("show_type", "type_post");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }else if (MSG_SHOW_CENTER_AD_WINDOW.equals(intent.getAction())) {
                Intent i = new Intent(context, ShowAdActivity.class);
                i.putExtra("show_type", "type_center");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}
