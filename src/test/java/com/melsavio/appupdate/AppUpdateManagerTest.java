/*
 * Robolectric tests for AppUpdateManager against a LocalServer, where UpdateEndpoints publishes
 * one release per test: version name and code, notes, a forced flag, the full APK and an optional
 * base APK for a delta. A test runs a check, takes the started NewUpdateDetectedActivity intent
 * and builds the activity to tap its buttons. The helpers then act as DownloadManager, fetching
 * the requested URL into the request's destination and broadcasting completion, and read back the
 * install intent that follows. The manager singleton and FileProvider's root cache are reset
 * before each test. The download record and last-check files in the files folder carry state from
 * one step to the next.
 */
package com.melsavio.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.TextView;

import com.melsavio.server.LocalServer;
import com.melsavio.server.UpdateEndpoints;
import com.melsavio.stats.StatsFileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    /**
     * Two different payloads, each about several kilobytes of text, so a delta from one to the
     * other is smaller than the full package.
     */
    private static final byte[] BASE_APK = repeat("installed release 1.0 of the browser; ", 200);
    private static final byte[] NEW_APK = repeat("new release 2.0 of the browser, with fixes; ", 200);

    /**
     * Each handler callback appends one line to results, in the order the callbacks arrived.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    /**
     * Appends the loop index after each copy, as in "text0text1", so the payload is not one block
     * repeated.
     */
    private static byte[] repeat(String text, int times) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(text).append(i);
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton: each test starts with a new one.
        Field instance = AppUpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps the roots of the first context it saw; each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers the system downloads provider as an installed package, so code that looks it
        // up finds it.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(context.getPackageManager()).installPackage(downloads);
    }

    @After
    public void tearDown() {
        // Removes the published release, so the next test starts with nothing on offer, as the
        // first step of theManualCheckReportsEachOutcome expects.
        UpdateEndpoints.withdraw();
    }

    private AppUpdateManager manager() {
        // Uses the singleton; each call installs a new handler on the same instance.
        AppUpdateManager manager = AppUpdateManager.getInstance(context);
        manager.setResultHandler(new AppUpdateManager.ResultHandler() {
            @Override
            public void onError(int errorCode, String message) {
                results.add("error " + errorCode + ": " + message);
            }

            @Override
            public void onAlreadyUpToDate(String message) {
                results.add("up to date: " + message);
            }

            @Override
            public boolean isHandleByClient() {
                // Returning false leaves a found update with the manager, which then opens its own
                // dialog instead of calling onUpdateHandleByClient.
                return false;
            }

            @Override
            public void onUpdateFound(UpdateCheckResult result) {
                results.add("found " + result.mVersionName);
            }

            @Override
            public void onUpdateHandleByClient(UpdateCheckResult result) {
                results.add("client " + result.mVersionName);
            }
        });
        return manager;
    }

    private static void idle() throws InterruptedException {
        // The pause lets the manager's background threads progress before the main looper runs
        // what they posted.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForResult() throws InterruptedException {
        // Polls about every 20 ms and fails after 20 seconds without a callback.
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so later calls see only
        // activities started after it.
        while ((intent = shadowOf(context).getNextStartedActivity()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        return intent;
    }

    private void useInstalledApk(byte[] content) throws Exception {
        File apk = new File(context.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), content);
        // Pointing the app's sourceDir at the written file makes the delta code read these bytes
        // as the installed APK.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = apk.getAbsolutePath();
    }

    /** Checks, takes the dialog the check opens and taps "update now" on it. */
    private Intent checkAndUpdateNow() throws Exception {
        manager().checkForUpdate(true);
        Intent dialog = waitForStartedActivity();
        // Builds the dialog activity from the intent the check started, since Robolectric does not
        // launch it.
        NewUpdateDetectedActivity activity = Robolectric.buildActivity(NewUpdateDetectedActivity.class, dialog).setup().get();
        activity.findViewById(AppUpdateResources.Ids.app_update_dlg_btn_update_now).performClick();
        assertTrue(activity.isFinishing());
        return dialog;
    }

    /** Plays the DownloadManager: fetches the requested URL into its destination and reports it done. */
    private File completeDownload(byte[] replaceContent) throws Exception {
        // The download record written when the download began gives the DownloadManager id of the
        // request.
        DownloadRecord record = DownloadRecord.fromFile(new File(context.getFilesDir(), AppUpdateManager.DOWNLOAD_RECORD_FILE_NAME));
        assertNotNull(record);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(record.mDownloadRef);
        File target = new File(shadowOf(request).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // Writes the URL's real bytes, or replaceContent when given, to test a corrupt
            // download.
            Files.write(target.toPath(), replaceContent != null ? replaceContent : in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the same id, which lets the manager find its record.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, record.mDownloadRef));
        return target;
    }

    private File installedFile(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Maps the install URI's last path segment to the app's external Downloads folder, where
        // the package was written.
        return new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                install.getData().getLastPathSegment());
    }

    @Test
    public void theAutomaticCheckWaitsForTheIntervalThenOpensTheUpdateDialogWithTheNotes() throws Exception {
        // Release 2.0, version code 2, bold notes, not forced, full package only.
        UpdateEndpoints.publish("2.0", 2, "<b>Faster pages</b>", false, NEW_APK, null);
        File lastCheck = new File(context.getFilesDir(), AppUpdateManager.LAST_CHECK_TIME_FILE_NAME);
        // A last check one hour ago is inside the interval, so no dialog opens.
        Files.write(lastCheck.toPath(), String.valueOf(System.currentTimeMillis() - 3600 * 1000L).getBytes());
        AppUpdateManager.getInstance(context).checkForUpdate(false);
        idle();
        assertNull(shadowOf(context).getNextStartedActivity());

        // Twenty-five hours ago is past it; the interval therefore lies between one and
        // twenty-five hours.
        Files.write(lastCheck.toPath(), String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L).getBytes());
        // The stats uploaded at the same start keep their own time.
        new StatsFileStore(context).storeLastUpdateTime(context, System.currentTimeMillis());
        AppUpdateManager.getInstance(context).checkForUpdate(false);
        Intent dialog = waitForStartedActivity();
        assertEquals(NewUpdateDetectedActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("2.0", dialog.getStringExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_VERSION_NAME));
        assertEquals(NEW_APK.length, dialog.getLongExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_DOWNLOAD_SIZE, 0));
        // With no base APK published the update is a full download.
        assertFalse(dialog.getBooleanExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_IS_DELTA_UPDATE, true));
        // The check rewrote the last-check file with the current time.
        assertTrue(System.currentTimeMillis() - Long.parseLong(new String(Files.readAllBytes(lastCheck.toPath()))) < 60000);

        // The dialog shows the notes under the heading, still bold.
        NewUpdateDetectedActivity activity = Robolectric.buildActivity(NewUpdateDetectedActivity.class, dialog).setup().get();
        CharSequence notes = ((TextView) activity.findViewById(AppUpdateResources.Ids.app_update_dlg_update_msg)).getText();
        // The notes follow a heading, and the bold tag becomes a span instead of markup.
        assertEquals("What's new:\nFaster pages", notes.toString());
        StyleSpan[] bold = ((Spanned) notes).getSpans(0, notes.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The single bold span starts at 12, the length of "What's new:\n", so it covers the notes
        // only.
        assertEquals("What's new:\n".length(), ((Spanned) notes).getSpanStart(bold[0]));
    }

    @Test
    public void theManualCheckReportsEachOutcome() throws Exception {
        manager().checkForUpdate(true);
        waitForResult();
        // With no release published a manual check reports up to date and opens no dialog.
        assertEquals("up to date: " + context.getString(AppUpdateResources.Strings.app_update_tip_already_up_to_date), results.get(0));
        assertNull(shadowOf(context).getNextStartedActivity());

        results.clear();
        UpdateEndpoints.publish("2.0", 2, "Notes", false, NEW_APK, null);
        manager().checkForUpdate(true);
        waitForResult();
        // A published release is reported as found and also opens the dialog.
        assertEquals("found 2.0", results.get(0));
        assertNotNull(waitForStartedActivity());

        results.clear();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager().checkForUpdate(true);
        // Without a network the error is reported during the call itself, with no waiting.
        assertEquals("error " + AppUpdateManager.ERROR_NO_NETWORK + ": "
                + context.getString(AppUpdateResources.Strings.app_update_tip_error_no_network), results.get(0));
    }

    @Test
    public void updateNowDownloadsTheFullPackageChecksItAndInstallsIt() throws Exception {
        UpdateEndpoints.publish("2.0", 2, "Notes", false, NEW_APK, null);
        checkAndUpdateNow();
        completeDownload(null);
        File installed = installedFile(waitForStartedActivity());
        // The installed package holds exactly the published bytes.
        assertArrayEquals(NEW_APK, Files.readAllBytes(installed.toPath()));

        // The next check finds the downloaded package and installs it without downloading again.
        Intent dialog = checkAndUpdateNow();
        // The second check flags the package as already downloaded, and no download is completed
        // before the install starts.
        assertTrue(dialog.getBooleanExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, false));
        // The install points at the same file as before.
        assertEquals(installed, installedFile(waitForStartedActivity()));
    }

    @Test
    public void aDeltaIsPatchedOntoTheInstalledApkIntoTheNewRelease() throws Exception {
        useInstalledApk(BASE_APK);
        UpdateEndpoints.publish("2.0", 2, "Notes", false, NEW_APK, BASE_APK);
        Intent dialog = checkAndUpdateNow();
        // The installed APK matches the published base, so a delta is offered.
        assertTrue(dialog.getBooleanExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_IS_DELTA_UPDATE, false));
        // The patch is smaller than the full package, as the size the dialog reports.
        assertTrue(dialog.getLongExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_DOWNLOAD_SIZE, 0) < NEW_APK.length);
        File patch = completeDownload(null);
        // The downloaded file is the patch, recognised by its .patch suffix.
        assertTrue(patch.getName().endsWith(".patch"));
        // Patching the base gives exactly the new release's bytes.
        assertArrayEquals(NEW_APK, Files.readAllBytes(installedFile(waitForStartedActivity()).toPath()));
    }

    @Test
    public void aDeltaForAnotherApkIsNotUsed() throws Exception {
        // The installed APK is the new release, not the base the delta was built for, so the delta
        // cannot apply.
        useInstalledApk(NEW_APK);
        UpdateEndpoints.publish("2.0", 2, "Notes", false, NEW_APK, BASE_APK);
        manager().checkForUpdate(true);
        assertFalse(waitForStartedActivity().getBooleanExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_IS_DELTA_UPDATE, true));
    }

    @Test
    public void aDownloadWithTheWrongMd5IsDeletedAndNotInstalled() throws Exception {
        UpdateEndpoints.publish("2.0", 2, "Notes", false, NEW_APK, null);
        checkAndUpdateNow();
        // Bytes that differ from the published package fail the MD5 check.
        File target = completeDownload("truncated".getBytes());
        long end = System.currentTimeMillis() + 20000;
        // The bad file is deleted in the background; this waits for that, with the same 20-second
        // limit.
        while (target.exists()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        // No install is started for a rejected download.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void notNowDownloadsNothingAndAForcedUpdateOffersToExit() throws Exception {
        UpdateEndpoints.publish("2.0", 2, "Notes", true, NEW_APK, null);
        manager().checkForUpdate(true);
        Intent dialog = waitForStartedActivity();
        NewUpdateDetectedActivity forced = Robolectric.buildActivity(NewUpdateDetectedActivity.class, dialog).setup().get();
        Button notNow = (Button) forced.findViewById(AppUpdateResources.Ids.app_update_dlg_btn_do_not_update);
        // A forced update relabels the do-not-update button as update-and-exit.
        assertEquals(context.getString(AppUpdateResources.Strings.dont_update_and_exit), notNow.getText().toString());

        // The same intent with the forced flag off gives the ordinary dialog.
        dialog.putExtra(NewUpdateDetectedActivity.EXTRA_UPDATE_FORCE_USER_UPDATE_TO_NEW_VERSION, false);
        NewUpdateDetectedActivity activity = Robolectric.buildActivity(NewUpdateDetectedActivity.class, dialog).setup().get();
        activity.findViewById(AppUpdateResources.Ids.app_update_dlg_btn_do_not_update).performClick();
        assertTrue(activity.isFinishing());
        // Declining writes no download record, so nothing was queued.
        assertFalse(new File(context.getFilesDir(), AppUpdateManager.DOWNLOAD_RECORD_FILE_NAME).exists());
    }
}
