package com.melsavio.browser_lite.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool instead of the serial executor, so tasks do
 * not wait for each other.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The caller's array is handed on unchanged to doInBackground.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> parallelExecute(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
