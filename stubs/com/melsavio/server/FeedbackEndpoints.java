/*
 * Part of the stand-in for the SDK backend (see LocalServer): the feedback endpoints at the paths
 * FeedbackConfig names. The types endpoint answers the question types it holds as {key: label};
 * the submit endpoint checks and keeps each submission, and the feedback-list page shows them.
 */
package com.melsavio.server;

import com.melsavio.feedbacklib.util.FeedbackConfig;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedbackEndpoints {
    private static final Map<String, String> sTypes = new LinkedHashMap<String, String>();
    private static final List<JSONObject> sSubmissions = new ArrayList<JSONObject>();

    static {
        sTypes.put("crash", "Crash or freeze");
        sTypes.put("page", "Page does not load");
        sTypes.put("download", "Download problem");
        sTypes.put("suggestion", "Suggestion");
        sTypes.put("other", "Other");
    }

    private FeedbackEndpoints() {
    }

    static void register(LocalServer server) {
        server.register(FeedbackConfig.mTypeURL, request -> {
            synchronized (sTypes) {
                return LocalServer.Reply.ok(new JSONObject(sTypes).toString());
            }
        });
        server.register(FeedbackConfig.mSubmitURL, request -> {
            JSONObject submission = request.json();
            String content = submission.optString("content").trim();
            boolean known;
            synchronized (sTypes) {
                known = sTypes.containsKey(submission.optString("feedback_type"));
            }
            if (!known || content.length() < 5 || content.length() > 1000 || submission.optString("contact").isEmpty()) {
                return LocalServer.Reply.error(400, "{\"error_code\":\"validation_failed\"}");
            }
            synchronized (sSubmissions) {
                sSubmissions.add(submission);
            }
            return LocalServer.Reply.ok("{\"success\":true}");
        });
        server.register("/feedback/list", request -> {
            StringBuilder page = new StringBuilder("<html><body><h1>Feedback</h1><ul>");
            for (JSONObject submission : submissions()) {
                page.append("<li>").append(escape(submission.optString("feedback_type"))).append(": ")
                        .append(escape(submission.optString("content"))).append("</li>");
            }
            page.append("</ul></body></html>");
            return LocalServer.Reply.raw(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Replaces the question types the server offers (key to label). */
    public static void setTypes(Map<String, String> types) {
        synchronized (sTypes) {
            sTypes.clear();
            sTypes.putAll(types);
        }
    }

    /** The accepted submissions, in the order they came. */
    public static List<JSONObject> submissions() {
        synchronized (sSubmissions) {
            return new ArrayList<JSONObject>(sSubmissions);
        }
    }
}
