/*
 * An immutable md5, size and url triple for a downloadable update file, read from and written to
 * JSON under the same three keys.
 */
package com.melsavio.appupdate;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFileInfo {

    public final String mMd5;
    public final long mSize;
    public final String mUrl;

    public static UpdateFileInfo fromJsonObject(JSONObject jsonObject) throws JSONException {
        // getString and getLong throw JSONException when a key is missing, so partial objects are
        // rejected.
        String md5 = jsonObject.getString("md5");
        long size = jsonObject.getLong("size");
        String url = jsonObject.getString("url");
        return new UpdateFileInfo(md5, size, url);
    }

    public UpdateFileInfo(String md5, long size, String url) {
        mMd5 = md5;
        mSize = size;
        mUrl = url;
    }

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("md5", mMd5);
            obj.put("size", mSize);
            obj.put("url", mUrl);
        } catch (JSONException e) {
            Log.e(AppUpdateManager.TAG, "Error to Json Object:", e);
            // Callers get null rather than an exception when building the object fails.
            return null;
        }
        return obj;
    }
}
