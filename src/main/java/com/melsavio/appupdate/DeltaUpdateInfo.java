package com.melsavio.appupdate;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delta update: the md5, size and url of a bsdiff patch, and the MD5 of the installed APK it
 * applies to.
 */
public class DeltaUpdateInfo extends UpdateFileInfo {

    public final String mBaseMd5;

    public static DeltaUpdateInfo fromJsonObject(JSONObject jsonObject) throws JSONException {
        UpdateFileInfo info = UpdateFileInfo.fromJsonObject(jsonObject);
        return new DeltaUpdateInfo(info.mMd5, info.mSize, info.mUrl, jsonObject.getString("base_md5"));
    }

    public DeltaUpdateInfo(String md5, long size, String url, String baseMd5) {
        super(md5, size, url);
        mBaseMd5 = baseMd5;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = super.toJsonObject();
        try {
            if (obj != null) {
                obj.put("base_md5", mBaseMd5);
            }
        } catch (JSONException e) {
            Log.e(AppUpdateManager.TAG, "Error to Json Object:", e);
            return null;
        }
        return obj;
    }
}
