/*
 * Before each test, opens a window on the local server's root page and starts a PDF download from
 * its tab while storage permission is not granted. It then checks that the window requested
 * permission with code 404. The two tests answer that request: a grant lets the parked download
 * run, and a denial shows a dialog leading to the app's settings.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ActivityController<MelsaVioActivity> window;
    private BrowserTab tab;

    @Before
    public void startADownloadWithoutStoragePermission() {
        // start() returns the running server. host() is the base the paths are appended to, as in
        // host + "/report.pdf".
        String host = LocalServer.start().host();
        window = BrowserWindows.open(new Intent(Intent.ACTION_VIEW, Uri.parse(host + "/")));
        tab = TabManager.getInstance(window.get()).getCurrentTab();
        tab.onDownloadStart(host + "/report.pdf", "agent", "attachment; filename=report.pdf",
                "application/pdf", 1234);
        BrowserWindows.idle(100);
        // 404 is the request code the window used, and the tests hand it back unchanged to
        // onRequestPermissionsResult.
        assertEquals(404, shadowOf(window.get()).getLastRequestedPermission().requestCode);
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    @Test
    public void theParkedDownloadStartsOnceThePermissionIsGranted() {
        View downloadAnimation = window.get().findViewById(R.id.id_iv_download);
        // The download animation is not visible yet, which shows that nothing was downloaded
        // before the grant.
        assertNotEquals(View.VISIBLE, downloadAnimation.getVisibility());

        // The permission is granted in Robolectric's package state as well as reported in the
        // callback, so a later check by the window agrees with the result.
        shadowOf(window.get().getApplication()).grantPermissions(STORAGE);
        window.get().onRequestPermissionsResult(404, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        // One second of looper time lets the resumed download start and show its animation.
        BrowserWindows.idle(1000);
        assertEquals(View.VISIBLE, downloadAnimation.getVisibility());
    }

    @Test
    public void aDenialOffersTheAppSettings() {
        window.get().onRequestPermissionsResult(404, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(window.get().getString(R.string.request_permission_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // Tapping OK starts the application details settings screen, and the download is reported
        // as interrupted in a toast.
        dialog.findViewById(R.id.dialog_ok).performClick();
        Intent settings = shadowOf(window.get()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(window.get().getString(R.string.download_state_interrupt), ShadowToast.getTextOfLatestToast());
    }
}
