/*
 * Stats logger that stores batches through a StatsFileStore at its default path and keeps the last
 * upload time in a separate file, doing all the work by delegation.
 */
package com.melsavio.stats;

import android.content.Context;
import android.text.TextUtils;

public class FileStatsLogger extends BaseStatsLogger {
    private final StatsFileStore fileStore;

    public FileStatsLogger(Context context) {
        super(context);
        fileStore = new StatsFileStore(context);
    }

    @Override
    void persist(String data) {
        if (!TextUtils.isEmpty(data)) {
            this.fileStore.write(data);
        }
    }

    @Override
    public String readAll() {
        return fileStore.readAll();
    }

    @Override
    public boolean deleteAll() {
        return fileStore.deleteAll();
    }

    @Override
    public long readLastUploadTime() {
        return fileStore.readLastUpdateTime(this.context);
    }

    @Override
    public void storeLastUploadTime(long timeInMillis) {
        this.fileStore.storeLastUpdateTime(this.context, timeInMillis);
    }
}
