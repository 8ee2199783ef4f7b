/*
 * Covers the crash handler end to end. An uncaught exception is written as a JSON crash file and
 * opens CrashDetectedActivity. CrashUploadService sends pending crash files to the local server
 * and deletes them, and the logcat dump runs to completion. CrashHandlerUi is a singleton whose
 * static instance is cleared before each test. The server, started once per class, keeps received
 * reports across tests, so counts are compared with a baseline, and background uploads are awaited
 * by polling while the main looper is idled.
 */
package com.melsavio.crashhandler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.crashhandler.core.CrashFileUtils;
import com.melsavio.crashhandler.core.CrashLogWriter;
import com.melsavio.server.CrashEndpoints;
import com.melsavio.server.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerUiTest {
    /**
     * The crash screen and upload service are started from the application context, so this
     * object's shadow holds those intents.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // The handler is a process-wide singleton: each test starts with a new one.
        Field instance = CrashHandlerUi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null, and getInstance then builds a new
        // handler.
        instance.set(null, null);
    }

    private static List<String> messages(List<JSONObject> reports) {
        List<String> messages = new ArrayList<String>();
        for (JSONObject report : reports) {
            // optString gives an empty string when a report has no message.
            messages.add(report.optString("message"));
        }
        return messages;
    }

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionWritesTheCrashFileAndOpensTheCrashScreen() throws Exception {
        CrashHandlerUi handler = CrashHandlerUi.getInstance();
        handler.init();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        // The handler ends the process with System.exit(1); here that exit becomes an exception.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("tab crashed"));
            // Reached only if the handler returned without trying to exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        Intent crashScreen = shadowOf(context).getNextStartedActivity();
        assertEquals(CrashDetectedActivity.class.getName(), crashScreen.getComponent().getClassName());
        // NEW_TASK is set because the screen is started from the application context rather than
        // from an activity.
        assertTrue((crashScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File crashFile = new File(crashScreen.getStringExtra(CrashFileUtils.INTENT_EXTRA_CRASH_LOG_FILE_PATH));
        assertTrue(crashFile.getName().startsWith(CrashFileUtils.CRASH_TEXT_FILE_NAME_PREFIX));
        JSONObject report = new JSONObject(new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8));
        assertEquals("tab crashed", report.getString("message"));
        // The class name is stored as the output of Class.toString(), hence the "class " prefix.
        assertEquals("class java.lang.IllegalStateException", report.getString("class_name"));
        assertEquals(CrashFileUtils.CRASH_TYPE_CRASH_ERROR, report.getString("type"));

        // The screen is built with the main-process extra set to true, the state in which the
        // restart button must be visible.
        crashScreen.putExtra(CrashFileUtils.INTENT_EXTRA_CRASH_LOG_IS_MAIN_PROGRESS, true);
        CrashDetectedActivity activity = Robolectric.buildActivity(CrashDetectedActivity.class, crashScreen).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.crash_detected_detail)).getText().toString().contains("tab crashed"));
        View restart = activity.findViewById(R.id.crash_detected_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // Tapping restart finishes the crash screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingCrashFilesAreUploadedAndDeleted() throws Exception {
        File dir = new File(CrashFileUtils.getCrashLogDirPath(context));
        CrashLogWriter.writeErrorToFile(context, new RuntimeException("first crash"));
        // Keeps at least 5 ms between the two writes; both messages must later arrive as separate
        // reports.
        Thread.sleep(5);
        CrashLogWriter.writeErrorToFile(context, new RuntimeException("second crash"));
        // A text-prefixed file that is not JSON and a three-byte binary-prefixed file are added
        // beside the two real reports, and all four must be gone afterwards.
        Files.write(new File(dir, CrashFileUtils.CRASH_TEXT_FILE_NAME_PREFIX + "broken").toPath(), "not json".getBytes());
        Files.write(new File(dir, CrashFileUtils.CRASH_BINARY_FILE_NAME_PREFIX + "1").toPath(), new byte[] {1, 2, 3});
        // The server's lists persist across tests in this class, so the binary count is compared
        // with this baseline.
        int binaryBefore = CrashEndpoints.binaryReports().size();

        // checkUpload only starts the service; the test builds it and delivers the start command
        // itself.
        CrashHandlerUi.getInstance().checkUpload();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(CrashUploadService.class.getName(), started.getComponent().getClassName());
        ServiceController<CrashUploadService> service = Robolectric.buildService(CrashUploadService.class, started)
                .create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // The upload runs off the main thread. The loop idles the main looper every 20 ms so
        // posted work runs, and waits up to 20 s for stopSelf.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Every file is deleted, including the one that could not be parsed.
        assertEquals(0, dir.listFiles().length);
        List<String> messages = messages(CrashEndpoints.reports());
        assertTrue(messages.contains("first crash") && messages.contains("second crash"));
        List<byte[]> binaries = CrashEndpoints.binaryReports();
        assertEquals(binaryBefore + 1, binaries.size());
        // The newest binary upload is the three-byte file written above.
        assertEquals(3, binaries.get(binaries.size() - 1).length);
    }

    @Test
    public void reportsTheServerRefusesAsInvalidAreDeletedToo() throws Exception {
        File dir = new File(CrashFileUtils.getCrashLogDirPath(context));
        File invalid = new File(dir, CrashFileUtils.CRASH_TEXT_FILE_NAME_PREFIX + "1");
        // Valid JSON with a message but no stack; the server refuses it as invalid.
        Files.write(invalid.toPath(), "{\"message\":\"no stack\"}".getBytes());
        CrashHandlerUi.getInstance().checkUpload();
        ServiceController<CrashUploadService> service = Robolectric.buildService(CrashUploadService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A refused report is deleted rather than kept for a retry, and the server has not stored
        // it.
        assertFalse(invalid.exists());
        assertFalse(messages(CrashEndpoints.reports()).contains("no stack"));
    }

    /**
     * The 60-second timeout fails the test if reading the log never ends.
     */
    @Test(timeout = 60000)
    public void theLogcatDumpEndsWhenTheLogEnds() {
        long time = System.currentTimeMillis();
        // The call returns only after the dump file for this timestamp exists, and the in-progress
        // flag is clear again by then.
        LogCatchManager.getInstance().catchLog2File(time);
        assertTrue(new File(CrashFileUtils.getDumpLogDirPath(context), "dumpLogs_text_" + time).exists());
        assertFalse(LogCatchManager.getInstance().catchLogInProcess.get());
    }
}
