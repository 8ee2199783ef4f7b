/*
 * Handles uncaught exceptions by logging the throwable, writing it to a crash file through
 * CrashLogWriter, launching CrashDetectedActivity with the stack trace, file path and process
 * name, and then ending the process. In the inner test environment it also stamps the crash time
 * and captures recent logcat output through LogCatchManager before exiting. checkUpload starts
 * CrashUploadService.
 */
package com.melsavio.crashhandler.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melsavio.crashhandler.core.BaseCrashHandler;
import com.melsavio.crashhandler.core.CrashFileUtils;
import com.melsavio.crashhandler.core.CrashLogWriter;
import com.melsavio.json.SdkConfig;
import com.melsavio.process.ProcessUtils;

public class CrashHandlerUi extends BaseCrashHandler {


    private static CrashHandlerUi instance;
    private static Object lock = new Object();


    /**
     * Lazily creates the single instance under a double-checked lock, so SdkConfig must already
     * hold a context before the first call.
     */
    public static CrashHandlerUi getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CrashHandlerUi(SdkConfig.getsInstance().getContext());
                }
            }
        }
        return instance;
    }

    private CrashHandlerUi(Context context) {
        super(context);
    }

    @Override
    public void checkUpload() {
        Intent intent = new Intent(context, CrashUploadService.class);
        context.startService(intent);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("ExampleCrashHandler", "", ex);
        // The crash file is written before the activity is built, so its path can be handed over
        // as an extra.
        String logFilePath = CrashLogWriter.writeErrorToFile(context, ex);
        //show Dialog
        Intent intent = new Intent(context, CrashDetectedActivity.class);
        // NEW_TASK is required because this context is not necessarily an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_crash_detail_log_message",
                Log.getStackTraceString(ex));
        intent.putExtra("extra_crash_log_file_path", logFilePath);
        // Passes the inherited enabled flag under the main-process key.
        intent.putExtra("extra_crash_log_is_main_progress", enabled);
        intent.putExtra("extra_dump_log_precess_name", ProcessUtils.getCurrentProcessName());

        if (CrashFileUtils.checkIsInnerTestEnvir()) {
            // The same timestamp goes to the activity and names the logcat capture, so both can
            // refer to one crash.
            long currentTimeMiles = System.currentTimeMillis();
            intent.putExtra("extra_dump_log_time_milles", currentTimeMiles);
            // The activity is started first; log capture then blocks this crashing thread until
            // the logcat marker is read.
            context.startActivity(intent);
            //抓取崩溃前的logcat日志并写入文件
            LogCatchManager.getInstance().catchLog2File(currentTimeMiles);
        } else {
            context.startActivity(intent);
        }
        //关闭当前进程
        System.exit(1);

    }

}
