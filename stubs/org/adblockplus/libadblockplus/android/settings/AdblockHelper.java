/*
 * A replacement for the Adblock Plus library's AdblockHelper (libadblockplus-android, not
 * served): one shared engine, created by the first retain and dropped by the last release, whose
 * filter lists start from the subscriptions preloaded out of raw resources.
 */
package org.adblockplus.libadblockplus.android.settings;

import android.content.Context;

import org.adblockplus.libadblockplus.android.AdblockEngine;

import java.util.Map;

public class AdblockHelper {
    private static AdblockHelper instance;

    private Context context;
    private String basePath;
    private String preferenceName;
    private Map<String, Integer> preloadedSubscriptions;
    private int referenceCount;
    private AdblockEngine engine;

    public static synchronized AdblockHelper get() {
        if (instance == null) {
            instance = new AdblockHelper();
        }
        return instance;
    }

    /** The development flag of the library selects its debug logging, which this one lacks. */
    public AdblockHelper init(Context context, String basePath, boolean developmentBuild, String preferenceName) {
        this.context = context.getApplicationContext();
        this.basePath = basePath;
        this.preferenceName = preferenceName;
        return this;
    }

    /** Maps subscription URLs to the raw resources that hold their lists until a download. */
    public AdblockHelper preloadSubscriptions(String preferenceName, Map<String, Integer> urlToResourceIdMap) {
        this.preloadedSubscriptions = urlToResourceIdMap;
        return this;
    }

    /** The engine is built on the caller's thread, whether or not asynchronous is asked. */
    public synchronized boolean retain(boolean asynchronous) {
        if (referenceCount++ == 0) {
            engine = new AdblockEngine(context, basePath, preferenceName, preloadedSubscriptions);
        }
        return true;
    }

    public synchronized boolean release() {
        if (referenceCount == 0) {
            return false;
        }
        if (--referenceCount == 0) {
            engine = null;
        }
        return true;
    }

    /** Null until the first retain and after the last release. */
    public AdblockEngine getEngine() {
        return engine;
    }
}
