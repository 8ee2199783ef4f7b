/*
 * Launches the app through the launcher activity, reads the intent that activity forwards, and
 * builds the real browser window from that intent. Before launching, it starts the local server
 * and binds the download service. After a 2 s idle it prints every tab with the current one
 * starred, plus any activity the window started on top of itself. Finally it draws the window's
 * decor view into a bitmap and writes it as a PNG.
 */
package com.melsavio.browser_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the browser under Robolectric as a launcher would, and shows what its window
 * holds. Chosen with -Dtest=BrowserStart; -Durl=... opens that link as another app would, and
 * -Dpng=... names the screenshot (default target/browser-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BrowserStart {

    @Test
    public void start() throws Exception {
        LocalServer.start();
        // The binding has to be answered before any activity is built, so that the window's
        // downloader finds its service during setup.
        serveDownloadService();
        String url = System.getProperty("url", "");
        Intent launch = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The target is the launcher class in the org.chromium package, not the browser_lite
        // window of the same simple name.
        launch.setClass(RuntimeEnvironment.getApplication(), org.chromium.chrome.shell.MelsaVioActivity.class);
        org.chromium.chrome.shell.MelsaVioActivity launcher =
                Robolectric.buildActivity(org.chromium.chrome.shell.MelsaVioActivity.class, launch).setup().get();
        // The launcher does not show pages itself. The intent it started is read from its shadow
        // and then used to build the actual window.
        Intent forward = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher " + (launcher.isFinishing() ? "finished" : "stayed") + ", forwarded to "
                + forward.getComponent().getClassName() + (forward.getData() != null ? " with " + forward.getData() : ""));

        MelsaVioActivity window = Robolectric.buildActivity(MelsaVioActivity.class, forward).setup().get();
        // Two seconds of looper time let startup work posted by the window, such as opening or
        // restoring tabs, run before the state is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        TabManager tabs = TabManager.getInstance(window);
        System.out.println("Tabs: " + tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            BrowserTab tab = tabs.getTabByIndex(i);
            System.out.println((tab == tabs.getCurrentTab() ? " * " : "   ") + i + ": " + tab.getTitle() + " <" + tab.getUrl() + ">");
        }
        BrowserTab current = tabs.getCurrentTab();
        System.out.println("Current URL: " + (current == null ? "-" : current.getUrl()));
        System.out.println("Current title: " + (current == null ? "-" : current.getTitle()));
        // Only the first activity the window started is reported.
        Intent over = shadowOf(window).getNextStartedActivity();
        if (over != null && over.getComponent() != null) {
            System.out.println("Also opened over the window: " + over.getComponent().getClassName());
        }

        View screen = window.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, and the decor view may not have a
        // size under Robolectric, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/browser-start.png"));
        // The parent directory is created so that the default target/browser-start.png can be
        // written even when target does not exist yet.
        if (png.getAbsoluteFile().getParentFile() != null) {
            png.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") written to " + png.getAbsolutePath());
    }

    /** Robolectric binds services to nothing: FileDownloader's own service answers its binding here. */
    static void serveDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        // The separate-process variant of the service is created, and the binder from its onBind
        // is registered for that component. Any later bindService to it receives that binder
        // directly.
        FileDownloadService service = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
    }
}
