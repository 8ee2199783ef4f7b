/*
 * Part of the stand-in for the SDK backend (see LocalServer): the bookmark sync endpoints. It keeps
 * one bookmark file per user, with its version: /v1/bookmark/version answers the version held
 * (0 when none), /v1/bookmark/content the version and the file, and /v1/bookmark/update stores
 * the "content" it is sent as the next version. The user is the account that the bearer token
 * stands for (see AccountEndpoints), so each login of the same user finds the same file.
 */
package com.melsavio.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BookmarkEndpoints {
    private static final Map<String, JSONObject> sFiles = new ConcurrentHashMap<String, JSONObject>();

    private BookmarkEndpoints() {
    }

    static void register(LocalServer server) {
        server.register("/v1/bookmark/version", request -> {
            String user = userOf(request);
            if (user == null) {
                return denied();
            }
            return LocalServer.Reply.ok(new JSONObject().put("version", held(user).getInt("version")).toString());
        });
        server.register("/v1/bookmark/content", request -> {
            String user = userOf(request);
            if (user == null) {
                return denied();
            }
            return LocalServer.Reply.ok(held(user).toString());
        });
        server.register("/v1/bookmark/update", request -> {
            String user = userOf(request);
            if (user == null) {
                return denied();
            }
            String content = request.json().optString("content", "");
            if (content.isEmpty()) {
                return LocalServer.Reply.error(400, "{\"error_code\":\"validation_failed\",\"error\":\"no content\"}");
            }
            synchronized (sFiles) {
                JSONObject file = new JSONObject().put("version", held(user).getInt("version") + 1)
                        .put("content", content);
                sFiles.put(user, file);
                return LocalServer.Reply.ok(new JSONObject().put("version", file.getInt("version")).toString());
            }
        });
    }

    private static JSONObject held(String user) throws org.json.JSONException {
        JSONObject file = sFiles.get(user);
        return file != null ? file : new JSONObject().put("version", 0).put("content", "");
    }

    private static String userOf(LocalServer.Request request) {
        return AccountEndpoints.userIdOf(request);
    }

    private static LocalServer.Reply denied() {
        return LocalServer.Reply.error(401,
                "{\"error_code\":\"oauth.access_denied\",\"error\":\"The access token is missing or not valid\"}");
    }
}
