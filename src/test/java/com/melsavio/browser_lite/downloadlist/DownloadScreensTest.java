/*
 * UI tests of the downloads panel opened from the toolbar and of the full DownloadActivity list.
 * Each test opens a window and stores two records: report.pdf with its final 3-byte file on disk,
 * and archive.zip with only a 1-byte temporary file. The tests check that both lists follow DAO
 * inserts and deletes, how a reused row's holder changes its text and progress state, selection
 * and deletion, the file-manager chooser for the downloads folder, and that a notification tap
 * brings the panel back.
 */
package com.melsavio.browser_lite.downloadlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.DownloadActivity;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.download.DownloadNotifier;
import com.melsavio.browser_lite.download.NotifyClickReceiver;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.chromium.chrome.shell.menu.RightPanelManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MelsaVioActivity> window;
    private DownloadInfo finished;
    private DownloadInfo unfinished;

    @Before
    public void openWindow() throws Exception {
        window = BrowserWindows.open(null);
        // The record that has its final file on disk, which the delete test expects to survive.
        finished = store("report.pdf", "application/pdf");
        Files.write(new File(finished.getFilePath()).toPath(), new byte[]{1, 2, 3});
        // The record that has only its temporary file, which the delete test expects to be
        // removed.
        unfinished = store("archive.zip", "application/zip");
        // Only the FileDownloader temporary path gets a file; the final path stays empty.
        Files.write(new File(FileDownloadUtils.getTempPath(unfinished.getFilePath())).toPath(), new byte[]{4});
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    /**
     * Every stored record gets the same total size of 3 and a URL on one host, and its id is
     * derived from that URL and the file path.
     */
    private DownloadInfo store(String name, String mime) {
        DownloadInfo info = new DownloadInfo();
        info.setUrl("https://files.example/" + name);
        info.setFileName(name);
        info.setFilePath(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).getPath());
        info.setMediaType(mime);
        info.setTotalSize(3);
        info.setDownloadId(FileDownloadUtils.generateId(info.getUrl(), info.getFilePath()));
        DownloadDao.insertDownLoadInfo(app, info);
        return info;
    }

    /** The panel that the toolbar's downloads button shows. */
    private View openPanel() {
        // After the click, the window is idled so the panel's list is filled before the view
        // lookup that follows.
        window.get().findViewById(R.id.toolbar_downloads).performClick();
        BrowserWindows.idle(500);
        // The panel's root is taken as the clear button's grandparent.
        return (View) window.get().findViewById(R.id.btn_clear).getParent().getParent();
    }

    /** The full download list, as the panel's edit button opens it. */
    private DownloadActivity openFullList() {
        // Built directly rather than from the panel's intent; its list is filled during the idle
        // that follows.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        BrowserWindows.idle(500);
        return activity;
    }

    @Test
    public void thePanelListsTheDownloadsOpensAFinishedFileAndClears() {
        ListView list = openPanel().findViewById(android.R.id.list);
        // Both records stored in setUp are listed.
        assertEquals(2, list.getAdapter().getCount());

        store("later.txt", "text/plain");
        BrowserWindows.idle(500);
        // A record inserted while the panel is open appears after an idle, without reopening the
        // panel.
        assertEquals(3, list.getAdapter().getCount());

        // Position 2 holds report.pdf's row, as its complete label and the PDF type of the intent
        // it starts show.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(app.getString(R.string.download_state_complete),
                ((android.widget.TextView) row.findViewById(R.id.downloadbar_item_content)).getText().toString());
        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // Clear empties both the list on screen and the DAO.
        window.get().findViewById(R.id.btn_clear).performClick();
        BrowserWindows.idle(500);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DownloadDao.getDownloadInfoList(app).isEmpty());
    }

    @Test
    public void aRowThatShowedAFinishedDownloadShowsInProgressWhenReusedForARunningOne() {
        ListView list = openPanel().findViewById(android.R.id.list);
        String complete = app.getString(R.string.download_state_complete);
        View row = null;
        // Keeps the last row labeled complete; only report.pdf has its final file.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View candidate = list.getAdapter().getView(i, null, list);
            if (complete.equals(((TextView) candidate.findViewById(R.id.downloadbar_item_content)).getText().toString())) {
                row = candidate;
            }
        }

        // What the download's progress callbacks do with the row's holder.
        DownloadItemAdapter.ViewHolder holder = (DownloadItemAdapter.ViewHolder) row.getTag();
        // Called on a holder that was showing a finished download.
        holder.updateDownloading(1, 0, 2048);

        assertEquals(app.getString(R.string.download_state_inprogress),
                ((TextView) row.findViewById(R.id.downloadbar_item_content)).getText().toString());
        // The progress bar's state also changes, not just the label; the test expects 0.
        assertEquals(0, holder.progress.getState());
    }

    @Test
    public void thePanelEmptiesWhenEveryDownloadIsDeletedElsewhere() {
        ListView list = openPanel().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Deleted through the DAO, not from the panel; the open panel still empties after an idle.
        DownloadDao.deleteAllDownLoadInfo(app);
        BrowserWindows.idle(500);

        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aDownloadAddedWhileThePanelAndTheFullListAreEmptyShowsUpInBoth() {
        DownloadDao.deleteAllDownLoadInfo(app);
        // Both lists are opened after the records are gone, so each starts empty.
        ListView panelList = openPanel().findViewById(android.R.id.list);
        ListView fullList = openFullList().findViewById(android.R.id.list);
        assertEquals(0, panelList.getAdapter().getCount());
        assertEquals(0, fullList.getAdapter().getCount());

        store("later.txt", "text/plain");
        // The full list follows the system's download list, which announces its changes.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        BrowserWindows.idle(500);

        // The panel picks up the insert through the DAO; the notifyChange above is there for the
        // full list.
        assertEquals(1, panelList.getAdapter().getCount());
        assertEquals(1, fullList.getAdapter().getCount());
    }

    @Test
    public void thePanelsEditButtonOpensTheFullListWhereSelectedDownloadsAreDeleted() {
        openPanel();
        window.get().findViewById(R.id.btn_edit).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        // The edit button starts DownloadActivity; the test builds the activity from that same
        // intent.
        assertEquals(DownloadActivity.class.getName(), full.getComponent().getClassName());

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, full).setup().get();
        BrowserWindows.idle(500);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Enters edit mode and then selects every row, each step followed by an idle.
        activity.findViewById(R.id.btn_edit).performClick();
        BrowserWindows.idle(100);
        activity.findViewById(R.id.btn_all).performClick();
        BrowserWindows.idle(100);
        CommonListRow1 row = (CommonListRow1) list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.checkbox2_normal, shadowOf(row.getImageRight().getDrawable()).getCreatedFromResId());
        // Once rows are selected, the delete button becomes enabled, and each row shows the
        // checked checkbox drawable.
        assertTrue(activity.findViewById(R.id.btn_del).isEnabled());

        activity.findViewById(R.id.btn_del).performClick();
        BrowserWindows.idle(500);

        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DownloadDao.getDownloadInfoList(app).isEmpty());
        // Deleting a record removes an unfinished download's temporary file from disk.
        assertFalse(new File(FileDownloadUtils.getTempPath(unfinished.getFilePath())).exists());
        // The finished file stays on disk even though its record is gone.
        assertTrue(new File(finished.getFilePath()).exists());
    }

    @Test
    public void deletingSelectedDownloadsKeepsTheFullListConsistentBeforeTheRemovalEnds() {
        DownloadActivity activity = openFullList();
        ListView list = activity.findViewById(android.R.id.list);
        activity.findViewById(R.id.btn_edit).performClick();
        activity.findViewById(R.id.btn_all).performClick();

        activity.findViewById(R.id.btn_del).performClick();
        // A new layout before the background removal is done, as a rotation or resize brings.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);

        assertEquals(0, list.getCount());
    }

    @Test
    public void openFolderOffersTheFileManagersForTheDownloadsFolder() {
        // The downloads folder as a file URI; the chooser's managers are the ones that resolve
        // VIEW of this URI with the "resource/folder" type.
        Uri downloads = Uri.fromFile(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "org.files.example";
        files.activityInfo.name = "org.files.example.Browse";
        files.activityInfo.applicationInfo = new ApplicationInfo();
        files.activityInfo.nonLocalizedLabel = "Files";
        // Registers one file manager for that exact intent, so it is the one the chooser is
        // expected to list.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(downloads, "resource/folder"), files);

        openPanel().findViewById(R.id.btn_open_downloads_dir).performClick();
        ListView managers = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // The test expects the registered manager at position 1 of the dialog's list.
        CommonListRow1 manager = (CommonListRow1) managers.getAdapter().getView(1, null, managers);
        assertEquals("Files", manager.getTitleView().getText().toString());
        manager.performClick();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("org.files.example.Browse", open.getComponent().getClassName());
        // The chosen manager is started directly, with the downloads folder as the intent's data.
        assertEquals(downloads, open.getData());
    }

    @Test
    public void aTapOnTheDownloadNotificationOpensTheDownloadsPanel() throws Exception {
        unfinished.setDownloadState(-2);
        // Posts the download notification for the unfinished record after its state is set.
        DownloadNotifier.updateNotify(app, unfinished);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the download id plus 10000.
        Notification notification = shadowOf(manager).getNotification(unfinished.getDownloadId() + 10000);

        notification.contentIntent.send();
        BrowserWindows.idle(100);
        Intent reopen = shadowOf(app).getNextStartedActivity();
        // The tap goes out as an intent with NotifyClickReceiver's action, which the test hands to
        // the window as a new intent.
        assertEquals(NotifyClickReceiver.ACTION, reopen.getAction());
        window.newIntent(reopen);
        BrowserWindows.idle(500);

        assertTrue(RightPanelManager.getInstance(window.get()).isShownContent(2));
    }
}
