/*
 * Feeds synthetic camera frames into the scanner view of ScannerActivity and checks what the
 * current tab then loads. setUp builds the activity, creates a tab and makes it current, and fixes
 * the default search engine. scan() finds the scanner view, sets a 640x480 preview size on a
 * Robolectric camera, passes in an empty frame and then a frame holding a QR code, and runs the
 * main looper. A URL is loaded as-is and the activity finishes, while plain text becomes a search
 * URL.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsavio.browser_lite.barcodescanner.ZXingScannerView;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.webview.BrowserTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * An NV21 frame of this size is WIDTH * HEIGHT * 3 / 2 = 460800 bytes: a 307200-byte luminance
     * plane followed by 153600 bytes of interleaved chroma.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private ActivityController<ScannerActivity> controller;
    private BrowserTab tab;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        TabManager tabs = TabManager.getInstance(controller.get());
        tabs.setDefaultActionHandler(null);
        tab = tabs.createTab(controller.get(), 0);
        tabs.setCurrentTab(tab);
        SearchEngineManager.getInstance().setDefaultSearchEngine("bing.com");
    }

    @After
    public void tearDown() throws Exception {
        // The tabs, the action handler and the BrowserConsole singleton are cleared, because
        // statics outlive a test under the runner and the next setUp must start fresh.
        TabManager.getInstance(controller.get()).removeAllTabs();
        TabManager.getInstance(controller.get()).setDefaultActionHandler(null);
        Field console = BrowserConsole.class.getDeclaredField("sInstance");
        console.setAccessible(true);
        console.set(null, null);
    }

    /** A camera frame (NV21) showing the QR code of the text in its middle. */
    private static byte[] frameShowing(String text) throws Exception {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // Filling every byte with 0xff makes the whole frame white. Only luminance bytes are
        // darkened afterward, so the chroma plane stays untouched.
        java.util.Arrays.fill(frame, (byte) 0xff);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
        // The code is centered. With a 180-wide matrix, left = (640 - 180) / 2 = 230 and top =
        // (480 - 180) / 2 = 150.
        int left = (WIDTH - code.getWidth()) / 2;
        int top = (HEIGHT - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Every dark module sets one luminance byte to 0. Rows stay below HEIGHT, so
                    // the index never reaches the chroma plane.
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private void scan(String text) throws Exception {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The scanner is taken as the first child of the content view's first child, so this
        // lookup follows the activity's layout nesting.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size set here is the size the scanner reads from the camera when it decodes
        // the byte arrays below.
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        // An empty frame precedes the one with the code. The result the tests check therefore
        // comes after the scanner has already handled one frame without a code.
        scanner.onPreviewFrame(new byte[WIDTH * HEIGHT * 3 / 2], camera);
        scanner.onPreviewFrame(frameShowing(text), camera);
        // Idling runs the decode result that was posted to the main thread, which loads the page
        // or search in the tab.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedUrlOpensInTheCurrentTab() throws Exception {
        scan("https://example.com/from-code");
        // A scanned URL goes straight into the current tab, and the scanner activity finishes.
        assertEquals("https://example.com/from-code", shadowOf(tab.getCurrentPage()).getLastLoadedUrl());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void scannedTextIsSearched() throws Exception {
        scan("melsavio browser");
        // Plain text is searched with the engine set in setUp, and the space becomes '+' in the
        // query.
        assertEquals("https://www.bing.com/search?q=melsavio+browser",
                shadowOf(tab.getCurrentPage()).getLastLoadedUrl());
    }
}
