/*
 * Base for a crash handler that installs itself as the process-wide default uncaught-exception
 * handler. init() classifies the current process by name and passes the result to init(boolean),
 * which records it in enabled. Subclasses must supply uncaughtException, which the interface
 * requires, and checkUpload.
 */
package com.melsavio.crashhandler.core;

import android.content.Context;
import android.text.TextUtils;

import com.melsavio.process.ProcessUtils;

/**
 * 统计异常捕获处理的基类
 */
public abstract class BaseCrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "com.melsavio.crashhandler.a.a";
    protected boolean enabled = false;
    protected Context context = null;

    public BaseCrashHandler(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    /**
     * 初始化统计异常捕获处理器
     * 如果当前进程为:com.melsavio.crashhandler则不生效
     */
    public void init() {
        String currentProcessName = ProcessUtils.getCurrentProcessName();
        if ("com.melsavio.crashhandler".equals(currentProcessName)) {
            return;
        }
        // An empty name counts as main; e.g. with package pkg, process pkg is main and pkg:remote
        // is not.
        boolean isMainProcess = TextUtils.isEmpty(currentProcessName)
                || currentProcessName.equals(context.getPackageName());
        init(isMainProcess);
    }

    /**
     * 初始化统计异常捕获处理器, 并设为默认的异常处理器
     */
    public void init(boolean isMainProcess) {
        enabled = isMainProcess;
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The main process sends the crash files that earlier runs left.
        if (isMainProcess) {
            checkUpload();
        }
    }

    /**
     * 检查待上传的异常文件
     */
    public abstract void checkUpload();
}
