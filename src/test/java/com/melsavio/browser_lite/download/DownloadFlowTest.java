/*
 * End-to-end download tests against a local HTTP server that serves one fixed 48 KiB payload at
 * several paths, with a 404 path and a path that needs a cookie. Each test opens a browser window
 * on a site URL with storage permission granted and StatFs figures for the downloads folder. It
 * also points FileDownloader's message flow at a gate, so the in-process service reports to the
 * client. A download is started from a tab, the context menu or a stored record. completed() then
 * waits for the single entry in the shadow system download list, and the test checks its path,
 * bytes, MIME type, stored record or UI signal.
 */
package com.melsavio.browser_lite.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView.HitTestResult;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.PermissionManager;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.view.ContextMenuController;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    /**
     * Filled once in serveFiles with (i * 31) cut to a byte; for example, index 9 gives 279, which
     * is stored as 23.
     */
    private static final byte[] REPORT = new byte[48 * 1024];
    /**
     * Scheme and authority of the server started once for the class; every test URL is built on
     * it.
     */
    private static String host;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MelsaVioActivity> window;

    @BeforeClass
    public static void serveFiles() {
        for (int i = 0; i < REPORT.length; i++) {
            REPORT[i] = (byte) (i * 31);
        }
        LocalServer server = LocalServer.start();
        host = server.host();
        server.register("/files/report.pdf", request -> LocalServer.Reply.raw(200, "application/pdf", REPORT));
        // The unknown .q7z extension is served as image/png, so a test can check that the type
        // comes from the server's reply.
        server.register("/files/photo.q7z", request -> LocalServer.Reply.raw(200, "image/png", REPORT));
        server.register("/files/gone.zip", request -> LocalServer.Reply.error(404, "{}"));
        // Replies 200 only when the Cookie header is exactly "sid=member"; any extra cookie in the
        // header makes it 403, and the download fails.
        server.register("/files/members.pdf", request -> "sid=member".equals(request.headers.get("cookie"))
                ? LocalServer.Reply.raw(200, "application/pdf", REPORT) : LocalServer.Reply.error(403, "{}"));
    }

    @Before
    public void openWindow() {
        // Granted before each test; the parked-download test denies it again itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives the downloads folder 4096 total, free and available blocks.
        ShadowStatFs.registerStats(downloadsDir(), 4096, 4096, 4096);
        // Opens on an ordinary site page, whose cookies the cookie test sets apart from those of
        // the download host.
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/")));
        // The download service runs in this process here, so it shares the client's message flow:
        // its messages go to the client's gate, as they do when they come from its own process.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    private File downloadsDir() {
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private ShadowDownloadManager systemDownloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The finished downloads handed to the system's list. */
    private ShadowDownloadManager.CompletedDownload completed() throws InterruptedException {
        // Waits until exactly one download is in the system list, then scans ids upward from 0 for
        // it; the loop ends only because the count guarantees that some id is present.
        BrowserWindows.idleUntil(() -> systemDownloads().getCompletedDownloadsCount() == 1);
        for (long id = 0; ; id++) {
            if (systemDownloads().getCompletedDownload(id) != null) {
                return systemDownloads().getCompletedDownload(id);
            }
        }
    }

    private BrowserTab tab() {
        return TabManager.getInstance(window.get()).getCurrentTab();
    }

    @Test
    public void aLinkFromAPageIsDownloadedStoredAndHandedToTheSystemList() throws Exception {
        // The Content-Disposition filename decides the stored name, report.pdf, in the downloads
        // folder.
        tab().onDownloadStart(host + "/files/report.pdf", "Mozilla/5.0", "attachment; filename=\"report.pdf\"",
                "application/pdf", REPORT.length);

        File file = new File(downloadsDir(), "report.pdf");
        assertEquals(file.getPath(), completed().getPath());
        assertArrayEquals(REPORT, Files.readAllBytes(file.toPath()));
        DownloadInfo stored = DownloadDao.getDownloadInfoList(app).get(0);
        assertEquals("report.pdf", stored.getFileName());
        assertEquals("application/pdf", stored.getMediaType());
        assertEquals(REPORT.length, stored.getTotalSize());
        // No download notification is left behind once the download has finished.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        BrowserWindows.idle(0);
        // The dot on the dock's more button is the visible sign of the new download, and it shows
        // only after the pending UI work has run.
        assertEquals(View.VISIBLE, window.get().findViewById(R.id.dock_status_more_dot_img).getVisibility());
    }

    @Test
    public void theDownloadHostsOwnCookiesGoWithTheDownloadNotThoseOfThePage() throws Exception {
        CookieManager.getInstance().setCookie(host + "/", "sid=member");
        // A page cookie is set too; the server's exact-match check fails the download if it is
        // sent along with the host's cookie.
        CookieManager.getInstance().setCookie("https://site.example/", "page=secret");

        tab().onDownloadStart(host + "/files/members.pdf", "Mozilla/5.0", "attachment; filename=\"members.pdf\"",
                "application/pdf", REPORT.length);

        assertEquals(new File(downloadsDir(), "members.pdf").getPath(), completed().getPath());
    }

    @Test
    public void anExistingFileStaysWhenTheUserAsksForANewName() throws Exception {
        File existing = new File(downloadsDir(), "report.pdf");
        // A 3-byte file already holds the target name, so the name clash comes up.
        Files.write(existing.toPath(), new byte[]{1, 2, 3});

        // No Content-Disposition here, so the name comes from the URL path.
        tab().onDownloadStart(host + "/files/report.pdf", "Mozilla/5.0", null, "application/pdf", REPORT.length);
        BrowserWindows.idle(500);
        // The infobar's cancel button picks the new name, report-1.pdf, and leaves the existing
        // file at its 3 bytes.
        window.get().findViewById(R.id.infobar_button_cancel).performClick();

        assertEquals(new File(downloadsDir(), "report-1.pdf").getPath(), completed().getPath());
        assertEquals(3, existing.length());
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        // A 404 with an unknown length (-1) ends with the interrupt toast, and nothing reaches the
        // system list.
        tab().onDownloadStart(host + "/files/gone.zip", "Mozilla/5.0", null, "application/zip", -1);
        BrowserWindows.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.download_state_interrupt), ShadowToast.getTextOfLatestToast());
        assertEquals(0, systemDownloads().getCompletedDownloadsCount());
    }

    @Test
    public void aParkedImageDownloadStartsOnceStorageIsGrantedAndAsksTheServerForAnUnknownType() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Picks the context menu's image download for an image hit result while storage is denied.
        new ContextMenuController(tab().getCurrentPage()).onPopItemSelected(6881285, new Object[]{
                tab().getCurrentPage(), ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, host + "/files/photo.q7z")});
        BrowserWindows.idle(500);
        // Nothing finishes while permission is missing, so the download is held back.
        assertEquals(0, systemDownloads().getCompletedDownloadsCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result to PermissionManager starts the held download.
        PermissionManager.getInstance().onRequestPermissionsResult(window.get(), 404,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowDownloadManager.CompletedDownload photo = completed();
        assertEquals(new File(downloadsDir(), "photo.q7z").getPath(), photo.getPath());
        // The type is taken from the server's image/png reply, since the .q7z extension gives
        // none.
        assertEquals("image/png", photo.getMimeType());
    }

    @Test
    public void aResumedDownloadKeepsItsType() throws Exception {
        DownloadInfo info = new DownloadInfo();
        info.setUrl(host + "/files/report.pdf");
        info.setFileName("report.pdf");
        info.setFilePath(new File(downloadsDir(), "report.pdf").getPath());
        info.setMediaType("application/pdf");
        // The record's id is derived from its URL and file path with FileDownloader's generateId.
        info.setDownloadId(FileDownloadUtils.generateId(info.getUrl(), info.getFilePath()));
        DownloadDao.insertDownLoadInfo(app, info);

        // Resumes from the stored record alone; the finished file keeps the record's MIME type,
        // and the temporary file is gone.
        DownloadTaskManager.getInstance().onDownloadContinue(info);

        assertEquals("application/pdf", completed().getMimeType());
        assertFalse(new File(FileDownloadUtils.getTempPath(info.getFilePath())).exists());
    }
}
