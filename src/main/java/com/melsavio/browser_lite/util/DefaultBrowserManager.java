/*
 * Lazily created singleton that finds out which app handles web links and drives the flow for
 * making this app the default browser. Each lookup resolves an ACTION_VIEW intent for one fixed
 * http probe URL. setDefaultBrowser sends that URL, plus a "DefaultBrowser" extra, to the system
 * resolver. If the user picks this app, the same intent comes back to it, and
 * handleDefaultBrowserIntent recognises it. That method then uses getDefaultActivityInfo and
 * isDefaultBrowser to show a success or failure toast.
 */
package com.melsavio.browser_lite.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.MelsaVioActivity;

import java.util.ArrayList;
import java.util.List;

public class DefaultBrowserManager {

    private static DefaultBrowserManager instance;

    public static DefaultBrowserManager getInstance() {
        if (instance == null) {
            instance = new DefaultBrowserManager();
        }
        return instance;
    }

    private DefaultBrowserManager() {

    }

    /**
     * Goes through every app that can open the probe URL. It returns the first one whose package
     * has a preferred activity registered for a browsable filter, or for a default-category filter
     * with the http scheme. Returns null when none match or when the query throws.
     */
    public ActivityInfo getDefaultActivityInfo(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.default-browser.example"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo == null) {
                    continue;
                }
                ArrayList<IntentFilter> intentList = new ArrayList<>();
                ArrayList<ComponentName> preferredList = new ArrayList<>();
                // Fills intentList with the filters of the preferred activities registered for
                // this one package; preferredList is filled but not read.
                pm.getPreferredActivities(intentList, preferredList, activityInfo.packageName);
                for (IntentFilter intentFilter : intentList) {
                    if (intentFilter.hasCategory(Intent.CATEGORY_BROWSABLE) ||
                        (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT) && intentFilter.hasDataScheme("http"))) {
                        return activityInfo;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return null;
    }

    /**
     * Counts the browsers the system treats as equal choices. It starts from the list size and
     * subtracts each entry whose priority or isDefault differs from the first entry's: four
     * matches, one with a different priority, give 3.
     */
    public int getBrowserListSize(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://www.default-browser.example"));
        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo info = list.get(0);
        int nmatches = list.size();
        // Only count matches that share the first entry's priority and default flag
        for (ResolveInfo matchinfo : list) {
            if (info.priority != matchinfo.priority
                    || info.isDefault != matchinfo.isDefault) {
                nmatches--;
            }
        }
        return nmatches;
    }

    /**
     * True only when the resolved default is this package's MelsaVioActivity; null gives false.
     */
    public boolean isDefaultBrowser(Context context, ActivityInfo defaultActivityInfo) {
        // Both the class name and the package must match, so another app's activity with the same
        // class name does not count.
        if (defaultActivityInfo != null &&
                TextUtils.equals(defaultActivityInfo.name, MelsaVioActivity.class.getName()) &&
                TextUtils.equals(defaultActivityInfo.packageName, context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Opens the system app-details screen for packageName; if no activity handles it, the failure
     * is only logged.
     */
    public void openAppDetailsInfo(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageName, null));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.handleCaughtException(e);
        }

    }

    /**
     * Launches the platform resolver activity directly with the probe URL instead of letting the
     * system resolve it. The extra marks the intent so handleDefaultBrowserIntent can recognise it
     * when it returns. Any failure to launch shows the failure toast.
     */
    public void setDefaultBrowser(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.default-browser.example"));
            intent.putExtra("DefaultBrowser", true);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setClassName("android", "com.android.internal.app.ResolverActivity");
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.default_browser_set_fail, Toast.LENGTH_SHORT).show();
            AppUtils.handleCaughtException(e);
        }
    }

    public boolean handleDefaultBrowserIntent(Context context, Intent intent) {
        // The action must be ACTION_VIEW, the data must be exactly the probe URL, and the extra
        // must be true. It returns true for this probe whichever toast is shown, so the caller can
        // treat the intent as handled.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
                "http://www.default-browser.example".equals(intent.getDataString()) &&
                intent.getBooleanExtra("DefaultBrowser", false)) {
            ActivityInfo activityInfo = getDefaultActivityInfo(context);
            if (isDefaultBrowser(context, activityInfo)) {
                Toast.makeText(context, R.string.default_browser_set_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.default_browser_set_fail, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }
}
