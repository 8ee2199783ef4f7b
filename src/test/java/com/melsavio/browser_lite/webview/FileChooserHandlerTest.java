/*
 * Runs the file-chooser action through a full MelsaVioActivity window. BrowserConsole gets the
 * same parameters and callback a WebView hands over for an input of type file. The console starts
 * a picker, or, when capture is asked, first a camera permission request and then a capture
 * intent. Robolectric's ShadowActivity returns the result, and the value the callback received is
 * checked. A window is opened before each test and closed after it.
 */
package com.melsavio.browser_lite.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileChooserHandlerTest {
    private ActivityController<MelsaVioActivity> window;
    /**
     * The callback value is wrapped in a one-element array. A null array means the callback never
     * ran, while null in received[0] means it ran with no files.
     */
    private Uri[][] received;

    @Before
    public void openWindow() {
        window = BrowserWindows.open(null);
    }

    @After
    public void closeWindow() {
        BrowserWindows.close(window);
    }

    /** What the page's <input type=file> asks the chooser for, as the WebView hands it over. */
    private void choose(final String acceptType, final boolean capture) {
        // Cleared before each request so that a value left by an earlier choice cannot pass a
        // check.
        received = null;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {acceptType}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The params return no intent, so the console has to build its own, as the action
            // asserted below shows.
            @Override public Intent createIntent() { return null; }
        };
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received = new Uri[][] {value};
            }
        };
        BrowserTab tab = TabManager.getInstance(window.get()).getCurrentTab();
        // The console must report the action as handled; the callback only runs later, when the
        // started activity returns its result.
        assertEquals(Boolean.TRUE, BrowserConsole.getInstance(window.get()).handleAction(65667076, tab, callback, params));
    }

    @Test
    public void thePickedFileReachesThePageAndACancelGivesNone() {
        choose("image/*", false);
        ShadowActivity.IntentForResult picker = shadowOf(window.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(BrowserConsole.REQUEST_CODE_FILE_SELECTED, picker.requestCode);
        Uri file = Uri.parse("content://files/photo.png");
        // The result is matched to the picker by its intent, and the returned data URI becomes the
        // only element of the array passed to the page.
        shadowOf(window.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, received[0]);

        choose("*/*", false);
        picker = shadowOf(window.get()).getNextStartedActivityForResult();
        // A cancelled picker with no data hands the page null, which ends that choice.
        shadowOf(window.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void aCaptureWaitsForTheCameraPermission() {
        choose("image/*", true);
        // Capture asks for the camera permission before anything else, and that request shows up
        // as a started activity with request code 404.
        assertEquals(404, shadowOf(window.get()).getNextStartedActivityForResult().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(window.get()).getLastRequestedPermission().requestedPermissions);

        // The test delivers the grant itself with the same code 404; the capture intent is started
        // only after this.
        window.get().onRequestPermissionsResult(404, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(window.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = Uri.parse("content://camera/photo.jpg");
        shadowOf(window.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, received[0]);
    }

    @Test
    public void aPhotoTakenWithTheCameraReachesThePage() {
        choose("image/*", true);
        shadowOf(window.get()).getNextStartedActivityForResult(); // the permission request
        String[] camera = {Manifest.permission.CAMERA};
        window.get().onRequestPermissionsResult(404, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(window.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The console sets an output URI on the capture intent before starting it.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera writes the photo to that address and returns no data.
        shadowOf(window.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // With no data in the result, the page still gets one file: the output URI the console
        // set.
        assertArrayEquals(new Uri[] {output}, received[0]);
    }
}
