/*
 * Collects crash-log directories and uploads their files, either on a new thread or on the
 * caller's thread, depending on async. handleCrashUpload queues a directory and starts
 * scheduleUpload unless a run is already active. uploadPending drains the queue and sends all
 * gathered text crash files as one compressed JSON batch, then each binary crash file as its own
 * compressed request. It deletes files whose upload the server answered as handled. The
 * pendingDirs list is both the queue and the lock guarding uploading, so directories queued during
 * a run are picked up when that run ends.
 */
package com.melsavio.crashhandler.core;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.SdkUtils;
import com.melsavio.json.UploadRequest;
import com.melsavio.utils.compress.CompressUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常上传
 */
public class CrashUploader {
    public static final String TAG = "com.melsavio.crashhandler.a.d";
    /**
     * Sent to the handler when a run finishes with nothing left queued; any such message still
     * waiting is removed whenever a new directory is queued.
     */
    public final int MSG_CHECK_PENDING_DIRS = 1;
    private Context context;
    private Handler handler;
    private boolean async;
    private ArrayList<String> pendingDirs = new ArrayList<>();
    /**
     * True from scheduleUpload until the end of uploadPending; it is read and written only while
     * pendingDirs is held.
     */
    private boolean uploading = false;
    private String crashLogDir;
    public static boolean sIsAlive = false;

    /**
     * The handler may be null, in which case no message is sent or removed. A null or empty
     * crashLogDir selects the default crash directory.
     */
    public CrashUploader(Context context, Handler handler, String crashLogDir, boolean async) {
        this.context = context;
        this.handler = handler;
        this.crashLogDir = crashLogDir;
        this.async = async;
    }

    public void handleCrashUpload() {
        String targetDir = null;
        if (!TextUtils.isEmpty(crashLogDir)) {
            final File file = new File(crashLogDir);
            // A path naming the crashlogs folder itself is used as is; any other path is taken as
            // a file inside the folder, so e.g. /b/crashlogs/crash_text_1 resolves to
            // /b/crashlogs.
            if (file.getName().equals(CrashFileUtils.CRASH_DIR_NAME)) {
                targetDir = file.getAbsolutePath();
            } else {
                targetDir = file.getParentFile().getAbsolutePath();
            }
        } else {
            targetDir = CrashFileUtils.getCrashLogDirPath(context);
        }
        // Empty when there is no external storage base or the folder could not be created; nothing
        // is queued then.
        if (TextUtils.isEmpty(targetDir)) {
            return;
        }
        synchronized (pendingDirs) {
            if (handler != null) {
                handler.removeMessages(MSG_CHECK_PENDING_DIRS);
            }
            // A directory that is already waiting is not queued twice.
            if (!pendingDirs.contains(targetDir)) {
                pendingDirs.add(targetDir);
            }
            /** 如果当前发送线程还没有正常结束, 就不会发起下一次发送，直到UPload为false才进行下一次发送*/
            if (!uploading) {
                scheduleUpload();
            }
        }
    }

    /**
     * Callers already hold pendingDirs, and the lock is reentrant, so the nested block does not
     * deadlock. In synchronous mode the whole upload therefore runs while the caller holds the
     * lock, and other threads calling handleCrashUpload wait for it.
     */
    private void scheduleUpload() {
        synchronized (pendingDirs) {
            // Raised before the empty check, so it is set before any thread starts; it drops back
            // to false only when there is nothing to send.
            uploading = true;
            if (pendingDirs.isEmpty()) {
                /** 当前发送队列为空 */
                uploading = false;
                return;
            }
        }
        if (async) {
            new Thread() {
                @Override
                public void run() {
                    uploadPending();
                }
            }.start();
        } else {
            uploadPending();
        }
    }

    /**
     * Copies and clears the queue under the lock, then uploads outside it, so new directories can
     * be queued while files are being sent.
     */
    private void uploadPending() {
        String[] targetDirs;
        synchronized (pendingDirs) {
            targetDirs = new String[pendingDirs.size()];
            pendingDirs.toArray(targetDirs);
            pendingDirs.clear();
        }
        /** 上传文本日志 */
        uploadTextCrashes(targetDirs);
        /** 上传二进制日志 */
        uploadBinaryCrashes(targetDirs);
        // Directories queued during this run start another run at once; otherwise the handler is
        // told that the queue is drained.
        synchronized (pendingDirs) {
            uploading = false;
            if (!pendingDirs.isEmpty()) {
                scheduleUpload();
            } else if (handler != null) {
                handler.sendEmptyMessage(MSG_CHECK_PENDING_DIRS);
            }
        }
    }

    /**
     * Gathers crash_text_ files from the given directories, parses them into one CrashInfoBatch
     * and sends it to the text endpoint. Files that fail to parse are deleted at once.
     */
    private void uploadTextCrashes(String[] targetDirs) {
        ArrayList<File> files = new ArrayList<>();
        int count = 0;
        for (String dir : targetDirs) {
            File crashDir = new File(dir);
            if (crashDir != null && crashDir.exists() && crashDir.isDirectory()) {
                File[] textCrashFiles = crashDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(CrashFileUtils.CRASH_TEXT_FILE_NAME_PREFIX);
                    }
                });
                if (textCrashFiles != null && textCrashFiles.length > 0) {
                    for (File file : textCrashFiles) {
                        files.add(file);
                        count++;
                        /** 当前最多积压100条日志 */
                        if (count >= 100) {
                            break;
                        }
                    }
                }
            }
        }
        // Any exception, including one from compression or the HTTP call, is swallowed and leaves
        // the gathered files in place for a later run.
        try {
            CrashInfoBatch content = new CrashInfoBatch();
            for (File file : files) {
                if (file.isFile()) {
                    CrashInfo crashInfo = CrashInfo.fromFile(file);
                    if (crashInfo != null) {
                        content.addCrashInfo(crashInfo);
                    } else {
                        // invalid log file, just delete it.
                        CrashFileCleaner.deleteFile(file);
                    }
                }
            }
            if (!content.isEmpty()) {
                UploadRequest request = new UploadRequest();
                request.mAPI = CrashFileUtils.CRASH_TEXT_UPLOAD_SERVER_API;
                // The batch JSON string is encoded with the platform default charset before
                // compression.
                request.mSendData = CompressUtils.compress(content.toJsonString(context).getBytes());
                String result = parseUploadResult(UpdateHttpClient.update(request));
                if (!TextUtils.isEmpty(result)) {
                    // A success answer and a validation failure both delete the gathered files; a
                    // null result keeps them.
                    if (result.equals("success")) {
                        deleteFiles(files);
                    } else if (result.equals("delete")) {
                        deleteFiles(files);
                    }
                }
            }
        } catch (Exception e) {
            // do nothing.
        }
    }

    private void deleteFiles(ArrayList<File> files) {
        for (File file : files) {
            if (file.exists()) {
                CrashFileCleaner.deleteFile(file);
            }
        }
    }

    /**
     * Maps status 200 with a true success field to "success" and status 400 whose error_code is
     * validation_failed to "delete". Anything else gives null, including a null response or a body
     * that fails to parse.
     */
    private String parseUploadResult(HttpResponse res) {
        String result = null;
        if (res != null) {
            String data = new String(res.mRetData);
            if (res.mRetCode == 200) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.optBoolean("success")) {
                        result = "success";
                    }
                } catch (Exception e) {
                    result = null;
                }
            } else if (res.mRetCode == 400) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("error_code") && json.getString("error_code")
                            .equals("validation_failed")) {
                        result = "delete";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sends each crash_binary_ file as its own compressed request and deletes it only when
     * SdkUtils.handleUploadResult reports success; an exception skips just that file.
     */
    private void uploadBinaryCrashes(String[] targetDirs) {
        for (String dir : targetDirs) {
            File crashDir = new File(dir);
            if (crashDir != null && crashDir.exists() && crashDir.isDirectory()) {
                File[] crashFiles = crashDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(CrashFileUtils.CRASH_BINARY_FILE_NAME_PREFIX);
                    }
                });
                if (crashFiles != null && crashFiles.length > 0) {
                    for (File file : crashFiles) {
                        try {
                            UploadRequest request = new UploadRequest();
                            request.mAPI = CrashFileUtils.CRASH_UPLOAD_BINARY_SERVER_API;
                            request.mSendData = CompressUtils.compress(file);
                            boolean result = SdkUtils.handleUploadResult(UpdateHttpClient.update(request));
                            if (result == true) {
                                CrashFileCleaner.deleteFile(file);
                            }
                        } catch (Exception e) {
                            // ignore.
                        }
                    }
                }
            }
        }
    }

}
