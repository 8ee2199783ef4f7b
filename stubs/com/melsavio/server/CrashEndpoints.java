/*
 * Part of the stand-in for the SDK backend (see LocalServer): the crash report endpoints. Bodies
 * come gzip-compressed (CompressUtils). /v1/app/errors takes a batch of text reports under
 * "errors" and answers 400 validation_failed for a batch without valid reports;
 * /v1/app/binary-errors takes one binary report. Both keep what they accept.
 */
package com.melsavio.server;

import com.melsavio.crashhandler.core.CrashFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class CrashEndpoints {
    private static final List<JSONObject> sReports = new ArrayList<JSONObject>();
    private static final List<byte[]> sBinaryReports = new ArrayList<byte[]>();

    private CrashEndpoints() {
    }

    static void register(LocalServer server) {
        server.register(CrashFileUtils.CRASH_TEXT_UPLOAD_SERVER_API, request -> {
            JSONObject batch = new JSONObject(new String(gunzip(request.body), StandardCharsets.UTF_8));
            JSONArray errors = batch.optJSONArray("errors");
            List<JSONObject> accepted = new ArrayList<JSONObject>();
            for (int i = 0; errors != null && i < errors.length(); i++) {
                JSONObject report = errors.optJSONObject(i);
                if (report != null && report.has("stack") && report.has("type")) {
                    accepted.add(report);
                }
            }
            if (accepted.isEmpty()) {
                return LocalServer.Reply.error(400, "{\"error_code\":\"validation_failed\"}");
            }
            synchronized (sReports) {
                sReports.addAll(accepted);
            }
            return LocalServer.Reply.ok("{\"success\":true}");
        });
        server.register(CrashFileUtils.CRASH_UPLOAD_BINARY_SERVER_API, request -> {
            byte[] report = gunzip(request.body);
            synchronized (sBinaryReports) {
                sBinaryReports.add(report);
            }
            return LocalServer.Reply.ok("{\"success\":true}");
        });
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    /** The text reports accepted so far. */
    public static List<JSONObject> reports() {
        synchronized (sReports) {
            return new ArrayList<JSONObject>(sReports);
        }
    }

    /** The binary reports accepted so far, decompressed. */
    public static List<byte[]> binaryReports() {
        synchronized (sBinaryReports) {
            return new ArrayList<byte[]>(sBinaryReports);
        }
    }
}
