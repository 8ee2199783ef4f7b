/*
 * Parses the update server's JSON reply into an immutable value. version_code is always required,
 * and whether "full" is present selects one of two shapes. A JSONException from any required field
 * propagates to the caller.
 */
package com.melsavio.appupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update server's answer: the newest release, its notes (HTML), whether it is forced, the store
 * URL, the full package and, when the server has one, a delta against an older APK.
 */
public class UpdateCheckResult {
    public final String mVersionName;
    public final int mVersionCode;
    public final String mDescription;
    public final boolean mForceUpdate;
    public final String mGooglePlayUrl;
    public final UpdateFileInfo mFullInfo;
    public final DeltaUpdateInfo mDeltaInfo;

    public static UpdateCheckResult fromJsonObject(JSONObject json) throws JSONException {
        int versionCode = json.getInt("version_code");
        // Without "full" the reply carries no downloadable release: version_name is optional and
        // fullInfo is null. AppUpdateManager reads this as already up to date.
        if (!json.has("full")) {
            return new UpdateCheckResult(json.optString("version_name"), versionCode, "", false, null, null, null);
        }
        // A delta is parsed only when present. In that case base_md5 is required along with the
        // shared file fields.
        DeltaUpdateInfo delta = json.has("delta") ? DeltaUpdateInfo.fromJsonObject(json.getJSONObject("delta")) : null;
        // With "full", version_name is required. description defaults to an empty string,
        // force_update to false and google_play_url to null.
        return new UpdateCheckResult(json.getString("version_name"), versionCode, json.optString("description"),
                json.optBoolean("force_update"), json.optString("google_play_url", null),
                UpdateFileInfo.fromJsonObject(json.getJSONObject("full")), delta);
    }

    public UpdateCheckResult(String versionName, int versionCode, String description, boolean forceUpdate,
                             String googlePlayUrl, UpdateFileInfo fullInfo, DeltaUpdateInfo deltaInfo) {
        mVersionName = versionName;
        mVersionCode = versionCode;
        mDescription = description;
        mForceUpdate = forceUpdate;
        mGooglePlayUrl = googlePlayUrl;
        mFullInfo = fullInfo;
        mDeltaInfo = deltaInfo;
    }
}
