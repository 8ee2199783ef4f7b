/*
 * Part of the stand-in for the SDK backend (see LocalServer): the stats endpoint /v1/track. It
 * keeps every uploaded envelope in memory and answers {"success":true}.
 */
package com.melsavio.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class TrackEndpoints {
    private static final List<JSONObject> sUploads = new ArrayList<JSONObject>();

    private TrackEndpoints() {
    }

    static void register(LocalServer server) {
        server.register("/v1/track", request -> {
            JSONObject upload = request.json();
            if (!(upload.opt("actions") instanceof JSONArray)) {
                return LocalServer.Reply.error(400, "{\"error_code\":\"validation_failed\"}");
            }
            synchronized (sUploads) {
                sUploads.add(upload);
            }
            return LocalServer.Reply.ok("{\"success\":true}");
        });
    }

    /** The events of every upload so far, in the order they came. */
    public static List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<JSONObject>();
        synchronized (sUploads) {
            for (JSONObject upload : sUploads) {
                JSONArray actions = upload.optJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    events.add(actions.optJSONObject(i));
                }
            }
        }
        return events;
    }

    /** The uploaded envelopes, in the order they came. */
    public static List<JSONObject> uploads() {
        synchronized (sUploads) {
            return new ArrayList<JSONObject>(sUploads);
        }
    }
}
