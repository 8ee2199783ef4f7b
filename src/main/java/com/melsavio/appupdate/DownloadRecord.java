/*
 * Stores one download as an immutable record and converts it to and from JSON, so it can be saved
 * to a file and read back. fromFile reads the file text and passes the parsed object to
 * fromJsonObject. toJsonObject writes the same five keys, so its output round-trips through
 * fromJsonObject. On loading, the is_delta flag chooses which update-info parser runs.
 */
package com.melsavio.appupdate;

import android.util.Log;

import com.melsavio.util.io.FileUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRecord {
    public final long mStartTime;
    public final int mVersionCode;
    public final long mDownloadRef;
    public final boolean mIsDelta;
    public final UpdateFileInfo mUpdateInfo;
    private static final String TAG = "h";

    /**
     * Returns null when file is null or when reading or parsing fails for any reason, including a
     * missing key; the error is logged, not thrown.
     */
    public static DownloadRecord fromFile(File file) {
        DownloadRecord ret = null;
        if (null != file) {
            try {
                String fileContent = FileUtils.readFileContentAsString(file);
                JSONObject jsonObject = new JSONObject(fileContent);
                ret = fromJsonObject(jsonObject);
            } catch (Exception e) {
                Log.e(TAG, "Error loading from file: " + file.getAbsolutePath(), e);
            }
        }
        return ret;
    }

    /**
     * Every key is required: getLong, getBoolean, getJSONObject and getInt throw JSONException
     * when a key is absent or has the wrong type.
     */
    public static DownloadRecord fromJsonObject(JSONObject jsonObject) throws JSONException {
        long downloadRef = jsonObject.getLong("download_ref");
        boolean isDelta = jsonObject.getBoolean("is_delta");
        long startTime = jsonObject.getLong("start_time");
        JSONObject updateInfoJsonObj = jsonObject.getJSONObject("update_info");
        // A record saved with is_delta true is rebuilt through DeltaUpdateInfo, otherwise through
        // UpdateFileInfo, so the flag and the update_info object must agree.
        UpdateFileInfo updateInfo = isDelta ? DeltaUpdateInfo.fromJsonObject(updateInfoJsonObj) : UpdateFileInfo.fromJsonObject(updateInfoJsonObj);
        int versionCode = jsonObject.getInt("version_code");
        DownloadRecord record = new DownloadRecord(downloadRef, isDelta, startTime, updateInfo, versionCode);
        return record;
    }

    public DownloadRecord(long downloadRef, boolean isDeltaUpdateFile, long startTime
            , UpdateFileInfo updateInfo, int versionCode) {
        mDownloadRef = downloadRef;
        mIsDelta = isDeltaUpdateFile;
        mStartTime = startTime;
        mUpdateInfo = updateInfo;
        mVersionCode = versionCode;
    }

    /**
     * Returns null, not a partial object, if any put throws; callers must check for null before
     * saving.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("download_ref", mDownloadRef);
            json.put("is_delta", mIsDelta);
            json.put("start_time", mStartTime);
            json.put("update_info", mUpdateInfo.toJsonObject());
            json.put("version_code", mVersionCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error to Json Object:", e);
            json = null;
        }
        return json;
    }
}
