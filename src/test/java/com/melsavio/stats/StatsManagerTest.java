/*
 * Checks the stats pipeline: StatsLogger appends events to a file on commit, and
 * StatsManager.checkForUpload posts them to the local server's track endpoint through work queued
 * on MainThreadHandler's handler. The tests expect the file to be cleared after an accepted
 * upload, and kept after a refused one or when mobile data follows a recent upload. setUp drains
 * queued work, then clears two static singletons by reflection so each test's logger is bound to
 * its own context. Tests that upload must call waitForBackground before asserting.
 */
package com.melsavio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsavio.json.MainThreadHandler;
import com.melsavio.json.SdkConfig;
import com.melsavio.server.LocalServer;
import com.melsavio.server.TrackEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StatsLogger logger;

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Draining first lets work queued by the previous test finish before its singletons are
        // dropped.
        waitForBackground();
        // Each test starts as a new process would: the singletons keep the context, and so the
        // files directory, of the test that made them.
        for (String name : new String[]{"instance", "fileLogger"}) {
            Field field = StatsManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // This logger preference makes events go to a local file the tests can read back.
        logger = StatsManager.getStatsLogger(context, StatsManager.LOGGER_PREF_USE_LOCAL_FILE_LOGGER_EXPLICITELY);
    }

    /**
     * Posts a marker to the shared handler and waits for it to run; tasks already posted to that
     * handler without delay run first. The test fails if this takes more than 20 seconds.
     */
    private static void waitForBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MainThreadHandler.getHandler().post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Replaces every network the shadow ConnectivityManager knows with one connected network of
     * the given type and makes it active, so the upload's network check sees WiFi or mobile as
     * chosen.
     */
    private void useNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(type, info);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /**
     * Stored content is JSON objects each followed by a comma, so content must be non-empty;
     * dropping the last character and adding brackets makes {"a":1},{"b":2}, into
     * [{"a":1},{"b":2}].
     */
    private static JSONArray stored(String content) throws Exception {
        return new JSONArray("[" + content.substring(0, content.length() - 1) + "]");
    }

    @Test
    public void loggedEventsAreAppendedToStatsDatOnCommit() throws Exception {
        logger.logEvent("account", "login", "password", 1f);
        logger.logAction("account", "logout");
        logger.commit();

        // The float 1f reads back as the integer 1, and an action logged without a value has no
        // e_v key.
        JSONArray events = stored(logger.readAll());
        assertEquals(2, events.length());
        assertEquals("password", events.getJSONObject(0).getString("e_n"));
        assertEquals(1, events.getJSONObject(0).getInt("e_v"));
        assertEquals("logout", events.getJSONObject(1).getString("e_a"));
        assertFalse(events.getJSONObject(1).has("e_v"));
    }

    @Test
    public void checkForUploadPostsTheEventsToTrackAndClearsStatsDat() throws Exception {
        useNetwork(ConnectivityManager.TYPE_WIFI);
        logger.logEvent("browser", "upload_job", null, 3f);
        logger.commit();

        StatsManager.getInstance(context).checkForUpload();
        waitForBackground();

        assertEquals("", logger.readAll());
        List<JSONObject> events = TrackEndpoints.events();
        assertEquals("upload_job", events.get(events.size() - 1).getString("e_a"));
        assertTrue(logger.readLastUploadTime() > 0);
    }

    @Test
    public void aRefusedUploadKeepsStatsDat() throws Exception {
        useNetwork(ConnectivityManager.TYPE_WIFI);
        SdkConfig good = SdkConfig.getsInstance();
        // Same host and key but a wrong secret, so the server refuses the upload; the finally
        // block puts the original secret back even if the test fails midway.
        SdkConfig.init(context).setmHost(good.getHOST()).setmApiKey(good.getAPI_KEY()).setmSecretKey("wrong").build();
        try {
                logger.logEvent("browser", "refused", null, 1f);
            logger.commit();

            StatsManager.getInstance(context).checkForUpload();
            waitForBackground();
        } finally {
            SdkConfig.init(context).setmHost(good.getHOST()).setmApiKey(good.getAPI_KEY())
                    .setmSecretKey(good.getSECRET_KEY()).build();
        }

        assertEquals("refused", stored(logger.readAll()).getJSONObject(0).getString("e_a"));
    }

    @Test
    public void onMobileDataNothingIsSentWithinEightHoursOfTheLastUpload() throws Exception {
        useNetwork(ConnectivityManager.TYPE_WIFI);
        logger.logEvent("browser", "on_wifi", null, 1f);
        logger.commit();
        StatsManager.getInstance(context).checkForUpload();
        waitForBackground();

        // The WiFi upload has just set the last-upload time, so this check on mobile data comes
        // right after it and must leave the new event in the file.
        useNetwork(ConnectivityManager.TYPE_MOBILE);
        logger.logEvent("browser", "on_mobile", null, 1f);
        logger.commit();
        StatsManager.getInstance(context).checkForUpload();
        waitForBackground();

        assertEquals("on_mobile", stored(logger.readAll()).getJSONObject(0).getString("e_a"));
    }

    @Test
    public void aFullStatsFileStartsOverWithADropMarker() throws Exception {
        StringBuilder big = new StringBuilder();
        // Each filler entry is 27 characters, so the loop stops after 607 entries at 16389
        // characters, just past 16 KiB.
        while (big.length() < 1024 * 16) {
            big.append("{\"e_c\":\"filler\",\"e_a\":\"x\"},");
        }
        File file = new File(context.getCacheDir(), "stats.dat");
        StatsFileStore store = new StatsFileStore(file.getPath());
        store.write(big.toString());
        store.write("{\"e_c\":\"next\",\"e_a\":\"y\"},");

        // The next write found the store full and started over: the file holds the new entry, then
        // a marker entry whose e_a is throw, and none of the filler.
        JSONArray events = stored(store.readAll());
        assertEquals(2, events.length());
        assertEquals("next", events.getJSONObject(0).getString("e_c"));
        assertEquals("throw", events.getJSONObject(1).getString("e_a"));
    }
}
