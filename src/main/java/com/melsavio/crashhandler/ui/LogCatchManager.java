/*
 * Captures logcat output for a crash and keeps only the lines from the ten minutes before it.
 * catchLog2File logs a unique marker, reads logcat until that marker appears, and writes
 * everything read into an external cache file named by the crash time. collectLogs then greps that
 * file once per minute and writes the joined matches to the dump log directory. All of this runs
 * on the calling thread through ShellUtils commands, and each command's streams are closed and its
 * process destroyed after reading.
 */
package com.melsavio.crashhandler.ui;

import android.text.TextUtils;
import android.util.Log;

import com.melsavio.crashhandler.core.CrashFileUtils;
import com.melsavio.json.SdkConfig;
import com.melsavio.process.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/*
抓取logcat日志，并按分钟提取崩溃前10分钟内的日志
**/
public class LogCatchManager {

    public static final String TAG = LogCatchManager.class.getName();
    private static LogCatchManager instance;

    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Object lock = new Object();

    /**
     * Set true when catchLog2File starts and false on both of its return paths.
     */
    public final AtomicBoolean catchLogInProcess = new AtomicBoolean(false);

    private LogCatchManager() {

    }

    public static LogCatchManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LogCatchManager();
                }
            }
        }
        return instance;
    }

    public void catchLog2File(long currentTimeMiles) {
        catchLogInProcess.set(true);
        // Embedding the crash time makes the marker distinct from markers logged for earlier
        // crashes.
        String logCatKey = "LogCatchManager_catchLog2File" + currentTimeMiles;
        Log.d(TAG, logCatKey);
        // Plain logcat keeps streaming, so this returns once the marker line logged just above has
        // been read.
        StringBuilder stringBuilder = readLogcatUntil(logCatKey);
        File cacheDir = SdkConfig.getsInstance().getContext().getApplicationContext().getExternalCacheDir();
        // Without external storage for the cache, nothing is captured.
        if (cacheDir == null) {
            catchLogInProcess.set(false);
            return;
        }
        File file = new File(cacheDir.getAbsolutePath() + File.separator + currentTimeMiles);
        file = writeFile(file, stringBuilder);
        collectLogs(file, currentTimeMiles);
        catchLogInProcess.set(false);
    }

    public static final int ONE_MINUTES_TIMEMILLES = 60 * 1000;
    public static final int LOG_TIME_INTERVAL_MINUTES = 10;
    public static final String LOG_TIME_FORMAT = "MM-dd HH:mm";

    private void collectLogs(File file, long currentTimeMiles) {
        if (!file.exists()) {
            return;
        }
        String cmd;
        Calendar calendar = Calendar.getInstance();
        // Example: a crash at 10:25:37.500 starts at 10:15:37.500, which the two set calls below
        // truncate to 10:15:00.000.
        calendar.setTimeInMillis(currentTimeMiles - (ONE_MINUTES_TIMEMILLES * LOG_TIME_INTERVAL_MINUTES));
        //毫秒和秒置0，从整分钟开始
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        long beginTimeMills = calendar.getTimeInMillis();
        ShellUtils.CommandResult commandResult = null;
        StringBuilder logBuilder = new StringBuilder();
        // Runs eleven times (i = 0..10), covering every minute from the start minute through the
        // crash minute, e.g. 10:15 to 10:25.
        for (int i = 0; i <= LOG_TIME_INTERVAL_MINUTES; i++) {
            // This pattern matches the month-day hour:minute prefix of logcat's default line
            // format, so each grep selects the lines of one minute.
            SimpleDateFormat sdf = new SimpleDateFormat(LOG_TIME_FORMAT);
            String datetime = sdf.format(new Date(beginTimeMills));
            beginTimeMills += ONE_MINUTES_TIMEMILLES;
            // The match count bounds how many lines are read from the grep output below.
            int count = countMatches(file, datetime);
            cmd = "cat " + file.getAbsolutePath() + " | grep \"" + datetime + "\"";
            commandResult = ShellUtils.execCommand(cmd, false);
            BufferedReader br = commandResult.successReader;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                for (int k = 0; k < count; k++) {
                    try {
                        stringBuilder.append(br.readLine());
                        stringBuilder.append("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } finally {
                closeStreamQuietly(commandResult);
            }
            // Minutes with no matching lines add nothing, not even a blank separator.
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                logBuilder.append(stringBuilder.toString());
                logBuilder.append("\n");
            }
        }
        // The dump is written even when no minute matched.
        saveDumpLog(logBuilder, currentTimeMiles);
    }

    private void saveDumpLog(StringBuilder builder, long currentTimeMiles) {
        String dir_path = CrashFileUtils.getDumpLogDirPath(SdkConfig.getsInstance().getContext());
        // No dump directory means the collected text is dropped.
        if (TextUtils.isEmpty(dir_path)) {
            return;
        }
        File rootFile = new File(dir_path);
        File file = new File(rootFile, "dumpLogs" + "_text_" + currentTimeMiles);
        writeFile(file, builder);
    }

    private int countMatches(File file, String keyWord) {
        String countCmd = "grep -c " + "\"" + keyWord + "\"" + " " + file.getAbsolutePath();
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(countCmd, false);
        BufferedReader br;
        br = commandResult.successReader;
        try {
            String result = br.readLine();
            // Returns 0 when grep prints nothing or reading fails; otherwise the trimmed count it
            // printed.
            return result == null ? 0 : Integer.valueOf(result.trim());
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            closeStreamQuietly(commandResult);
        }

    }

    private StringBuilder readLogcatUntil(String key) {
        String cmd = "logcat";
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(cmd, false);
        BufferedReader br = commandResult.successReader;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String result = "";
            do {
                // The line containing the key is appended before the loop test, so the result ends
                // with the marker line; a closed stream ends the read early with what was
                // gathered.
                result = br.readLine();
                if (result == null) {
                    break;
                }
                stringBuilder.append(result);
                stringBuilder.append("\n");
            } while (!result.contains(key));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStreamQuietly(commandResult);
        }

        return stringBuilder;
    }

    //关闭命令的输入输出流并结束进程，关闭流出错时不再结束进程
    private static void closeStreamQuietly(ShellUtils.CommandResult commandResult) {
        try {
            if (commandResult.mOutputStream != null) {
                commandResult.mOutputStream.close();
            }
            if (commandResult.successReader != null) {
                commandResult.successReader.close();
            }
            if (commandResult.errorReader != null) {
                commandResult.errorReader.close();
            }
            if (commandResult.process != null) {
                commandResult.process.destroy();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Overwrites the file, ignores any write or close error, and returns the same File either way,
     * which is why collectLogs checks exists() first.
     */
    private File writeFile(File file, StringBuilder stringBuilder) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Encodes with the platform default charset.
            fos.write(stringBuilder.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return file;

    }

}
