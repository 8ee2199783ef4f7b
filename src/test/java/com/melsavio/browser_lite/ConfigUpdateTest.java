/*
 * Runs a real online config update against the local server and checks what the window's listener
 * applies. The setup order matters: app config and data path first, then a window (built without
 * any lifecycle call) whose configListener is attached to two config names, then the versions the
 * server publishes. update() starts a forced check and waits for a main-thread marker. A second
 * round shows that unchanged versions leave applied values alone, and a newer one replaces the
 * stored file.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.storage.ConfigManager;
import com.melsavio.browser_lite.util.AppConfig;
import com.melsavio.browser_lite.util.BrowserUtils;
import com.melsavio.browser_lite.util.DataPathUtils;
import com.melsavio.json.MainThreadHandler;
import com.melsavio.server.ConfigEndpoints;
import com.melsavio.server.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The online config update as the browser window joins it: ConfigManager fetches /v1/app/config,
 * stores each newer file with its version, and the window's listener applies prepopulated_ua and
 * ad_feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    private static void update() throws InterruptedException {
        ConfigManager.getInstance().checkForUpdate(true);
        // The update runs on the config thread; a task posted after it runs once it is done.
        CountDownLatch updated = new CountDownLatch(1);
        // If the update never completes, the 20 second wait fails the assertion instead of hanging
        // the test.
        MainThreadHandler.getHandler().post(updated::countDown);
        assertTrue(updated.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void newerConfigsAreFetchedStoredWithTheirVersionAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.initConfig(context);
        DataPathUtils.setPrivateDataDirectorySuffix("browserlite", context);
        // The activity is only constructed: no create, start or resume runs, and just its
        // configListener is used.
        MelsaVioActivity window = Robolectric.buildActivity(MelsaVioActivity.class).get();
        // Four config names are registered with the manager, but only prepopulated_ua and ad_feed
        // get the window's listener.
        ConfigManager.init().append("prepopulated_ua").append("prepopulated_urls").append("ad_feed")
                .append("promote_info").build();
        ConfigManager.getInstance().addConfigUpdateListener("prepopulated_ua", window.configListener);
        ConfigManager.getInstance().addConfigUpdateListener("ad_feed", window.configListener);
        // Version 3 of prepopulated_ua lists one pc_host. Once applied, a URL on that host is
        // looked up as value 2 by UaSwitchDb.
        ConfigEndpoints.publish("prepopulated_ua", 3, "{\"version\":3,\"pc_host\":[\"www.taobao.com\"]}");
        ConfigEndpoints.publish("ad_feed", 2, "https://feed.example/news");

        update();

        // Each stored file is named <name>_#_<version>.config, for example ad_feed_#_2.config.
        assertTrue(new File(ConfigManager.DIR_PATH, "prepopulated_ua_#_3.config").isFile());
        assertTrue(new File(ConfigManager.DIR_PATH, "ad_feed_#_2.config").isFile());
        assertEquals("https://feed.example/news", BrowserUtils.getNews());
        assertEquals(2, UaSwitchDb.getDefualtUA(context, "https://www.taobao.com/"));

        // The stored versions go with the next request: only a newer file comes back.
        PrefsUtils.putString(context, "ad_feed", "https://kept.example/");
        update();
        assertEquals("https://kept.example/", BrowserUtils.getNews());
        // Publishing version 5 makes ad_feed newer. It is fetched and applied, and the version 2
        // file is removed.
        ConfigEndpoints.publish("ad_feed", 5, "https://feed.example/v5");
        update();
        assertEquals("https://feed.example/v5", BrowserUtils.getNews());
        assertTrue(new File(ConfigManager.DIR_PATH, "ad_feed_#_5.config").isFile());
        assertEquals(false, new File(ConfigManager.DIR_PATH, "ad_feed_#_2.config").exists());
    }
}
