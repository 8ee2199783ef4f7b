/*
 * Stand-in for the search engines' suggest services, which can't be had: it answers their
 * suggest paths in OpenSearch JSON (["query", ["suggestion", ...]]) from the phrases it holds,
 * those that start with the query. Phrases are added by POST /suggest/phrases (one per line).
 * Registering it points the app's suggest-host setting (SearchEngineManager.SUGGEST_HOST_PROPERTY)
 * at this server.
 */
package com.melsavio.server;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

final class SuggestEndpoints {

    private static final List<String> PHRASES = new CopyOnWriteArrayList<String>();

    static void register(LocalServer server) {
        System.setProperty(com.melsavio.browser_lite.search.SearchEngineManager.SUGGEST_HOST_PROPERTY, server.host());
        server.register("/suggest/phrases", request -> {
            for (String line : request.text().split("\n")) {
                if (!line.trim().isEmpty() && !PHRASES.contains(line.trim())) {
                    PHRASES.add(line.trim());
                }
            }
            return LocalServer.Reply.raw(200, "text/plain", new byte[0]);
        });
        LocalServer.Endpoint suggest = request -> {
            String query = request.query.get("wd");
            if (query == null) {
                query = request.query.get("q");
            }
            if (query == null) {
                query = request.query.get("query");
            }
            JSONArray found = new JSONArray();
            String prefix = query == null ? "" : query.toLowerCase(Locale.ROOT);
            for (String phrase : PHRASES) {
                if (phrase.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    found.put(phrase);
                }
            }
            String body = new JSONArray().put(query).put(found).toString();
            return LocalServer.Reply.raw(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        };
        // The suggest paths of the engines in SearchEngineManager.
        server.register("/su", suggest);
        server.register("/complete/search", suggest);
        server.register("/osjson.aspx", suggest);
    }
}
