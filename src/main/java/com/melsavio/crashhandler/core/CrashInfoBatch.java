package com.melsavio.crashhandler.core;

import com.melsavio.json.JsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of one text crash upload: the SDK envelope with the reports under "errors".
 */
public class CrashInfoBatch extends JsonBuilder {
    private final JSONArray errors = new JSONArray();

    public void addCrashInfo(CrashInfo crashInfo) {
        errors.put(crashInfo.getJsonObj());
    }

    public boolean isEmpty() {
        return errors.length() == 0;
    }

    @Override
    protected void addExtras(JSONObject object) {
        try {
            object.put("errors", errors);
        } catch (JSONException e) {
        }
    }
}
