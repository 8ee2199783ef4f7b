/*
 * Lazily starts one background-priority HandlerThread named "android.bg" and a Handler bound to
 * its Looper, both shared across the process. Both accessors lock on the class before calling
 * ensureStarted, so only one thread and one Handler are created.
 */
package com.melsavio.json;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public final class MainThreadHandler extends HandlerThread {

    private static MainThreadHandler instance;
    private static Handler handler;

    private MainThreadHandler() {
        super("android.bg", Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Must run under the class lock. HandlerThread.getLooper blocks until the started thread has
     * its Looper, so the Handler is ready when this returns.
     */
    private static void ensureStarted() {
        if (instance == null) {
            instance = new MainThreadHandler();
            instance.start();
            handler = new Handler(instance.getLooper());
        }
    }

    public static MainThreadHandler get() {
        synchronized (MainThreadHandler.class) {
            ensureStarted();
            return instance;
        }
    }

    public static Handler getHandler() {
        synchronized (MainThreadHandler.class) {
            ensureStarted();
            return handler;
        }
    }
}
