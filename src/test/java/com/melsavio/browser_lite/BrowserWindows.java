package com.melsavio.browser_lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.liulishuo.filedownloader.FileDownloadMessageStation;

import org.chromium.chrome.shell.ClosedTabHistory;
import org.chromium.chrome.shell.menu.RightPanelManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

/**
 * Opens the browser window as the app does, for tests: the window's singletons start fresh (the
 * test runner keeps statics between tests) and FileDownloader's service answers its binding.
 */
public final class BrowserWindows {
    private BrowserWindows() {
    }

    /** Opens the window for the intent; the welcome page is marked as already shown. */
    public static ActivityController<MelsaVioActivity> open(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ShowWelcomePage", "1.0").commit();
        return openFirstRun(intent);
    }

    public static ActivityController<MelsaVioActivity> openFirstRun(Intent intent) {
        reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BrowserStart.serveDownloadService();
        if (intent != null) {
            intent.setClass(RuntimeEnvironment.getApplication(), MelsaVioActivity.class);
        }
        ActivityController<MelsaVioActivity> window = Robolectric.buildActivity(MelsaVioActivity.class, intent).setup();
        idle(200);
        return window;
    }

    public static void close(ActivityController<MelsaVioActivity> window) {
        if (!window.get().isDestroyed()) {
            window.pause().stop().destroy();
        }
        reset();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until work on other threads (downloads, loaders, filters) is done. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(20);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void reset() {
        clear(TabManager.class, "sInstance");
        clear(BrowserConsole.class, "sInstance");
        clear(BrowserUi.class, "instance");
        clear(RightPanelManager.class, "instance");
        clear(ClosedTabHistory.class, "instance");
        clear(PermissionManager.class, "sInstance");
        clear(WebSettingsManager.class, "sInstance");
        dropDownloadMessages();
    }

    /**
     * Robolectric empties the main looper between tests, and with it FileDownloader's message that
     * hands the messages it holds over to the listeners: those it holds would then block every later
     * download's messages, so they go with the test that left them.
     */
    private static void dropDownloadMessages() {
        FileDownloadMessageStation station = FileDownloadMessageStation.getImpl();
        synchronized (read(station, "queueLock")) {
            ((Collection<?>) read(station, "disposingList")).clear();
            ((Collection<?>) read(station, "waitingQueue")).clear();
        }
    }

    private static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
