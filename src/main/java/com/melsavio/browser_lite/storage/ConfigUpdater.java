/*
 * Sends one request listing, for each requested key, the highest version already available
 * locally, then saves each configuration the server returns. update builds the request body and
 * hands the response to parseUpdateResponse, which writes files through ConfigFile.saveConfig. A
 * null request list, a null response or malformed JSON yields null.
 */
package com.melsavio.browser_lite.storage;

import android.content.Context;
import android.text.TextUtils;

import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.UploadRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdater {

    public static ConfigFile[] update(Context context, final List<String> reqList) {
        if (reqList == null)
            return null;
        final JsonBuilder builder = new JsonBuilder() {
            @Override
            protected void addExtras(JSONObject json) {
                try {
                    JSONObject key = new JSONObject();

                    for (String name : reqList) {
                        ConfigFile info = ConfigFile.getStoredConfigInfo(name, false);
                        // The stored file is read without validation, and the larger of its
                        // version and the built-in one is sent. Example: stored 12 and built-in 10
                        // sends 12. With no stored file and no built-in entry, 0 is sent.
                        int dataVersion = ConfigManager.getInstance().getBuiltInConfigVersion(name);

                        if (info != null) {
                            dataVersion = Math.max(info.version, dataVersion);
                        }

                        key.put(name, dataVersion);
                    }
                    json.put("keys", key);

                } catch (JSONException ignored) {
                }
            }
        };
        UploadRequest request = new UploadRequest();
        request.mAPI = "/v1/app/config";
        request.mSendData = builder.toJsonString(context).getBytes();
        return parseUpdateResponse(context, UpdateHttpClient.update(request));
    }

    private static ConfigFile[] parseUpdateResponse(Context context, HttpResponse response) {
        if (response == null)
            return null;
        // A JSONException partway through returns null, but files already saved for earlier
        // entries stay on disk.
        try {
            ArrayList<ConfigFile> configInfos = new ArrayList<ConfigFile>();
            JSONArray jArray = new JSONArray(new String(response.mRetData));
            int length = jArray.length();
            JSONObject config;
            for (int i = 0; i < length; i++) {
                config = jArray.getJSONObject(i);
                String name = config.getString("name");
                String value = config.optString("value");
                // Entries without a value are neither saved nor returned, so their listeners are
                // not notified.
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                ConfigFile configInfo = new ConfigFile(name);
                configInfo.version = Integer.valueOf(config.getString("version"));
                configInfo.saveConfig(value.getBytes());
                configInfos.add(configInfo);
            }

            ConfigFile[] rst = new ConfigFile[configInfos.size()];
            configInfos.toArray(rst);
            return rst;

        } catch (JSONException ignored) {
        }
        return null;
    }
}
