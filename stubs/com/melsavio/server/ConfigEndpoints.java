/*
 * Part of the stand-in for the SDK backend (see LocalServer): the online config endpoint
 * /v1/app/config. It holds config files by name with their versions, and answers a request's
 * "keys" ({name: version held by the client}) with [{"name", "value", "version"}] for each file
 * it holds in a newer version.
 */
package com.melsavio.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigEndpoints {
    private static final Map<String, JSONObject> sConfigs = new ConcurrentHashMap<String, JSONObject>();

    private ConfigEndpoints() {
    }

    static void register(LocalServer server) {
        server.register("/v1/app/config", request -> {
            JSONObject keys = request.json().optJSONObject("keys");
            if (keys == null) {
                return LocalServer.Reply.error(400, "{\"error_code\":\"validation_failed\"}");
            }
            JSONArray reply = new JSONArray();
            for (Map.Entry<String, JSONObject> config : sConfigs.entrySet()) {
                if (keys.has(config.getKey())
                        && config.getValue().getInt("version") > keys.optInt(config.getKey(), 0)) {
                    reply.put(config.getValue());
                }
            }
            return LocalServer.Reply.ok(reply.toString());
        });
    }

    /** Holds this content as the config file of the name, replacing the version held before. */
    public static void publish(String name, int version, String value) {
        try {
            sConfigs.put(name, new JSONObject().put("name", name).put("value", value)
                    .put("version", String.valueOf(version)));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
