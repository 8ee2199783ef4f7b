/*
 * Defines what a stats logger offers: four ways to record events, commit to force buffered events
 * out, and access to the stored text and the last upload time. StatsManager hands out
 * implementations and uses readAll, deleteAll and the upload-time methods while uploading.
 */
package com.melsavio.stats;

import java.util.Map;

public interface StatsLogger {
    public void logAction(String category, String action);
    public void logEvent(String category, String action, String label, float value);
    public void logEvent(String category, String action, String label, float value, long timeInMilliSeconds);
    public void logTrackAction(String category, String action, String label
            , String sourceUri, String targetUri, String property, float value, Map<String, String> extra);
    public String readAll();
    public boolean deleteAll();
    public long readLastUploadTime();
    public void storeLastUploadTime(long timeInMilliSeconds);
    public void commit();
}
