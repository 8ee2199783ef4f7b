/*
 * Part of the stand-in for the SDK backend (see LocalServer): the app update check. It answers
 * with the release it holds (see publish), when that is newer than the client's version_code,
 * with the full package and a bsdiff delta against the base APK it was given; both files are
 * served from /downloads/. Without a newer release it answers the client's own version.
 */
package com.melsavio.server;

import com.melsavio.appupdate.AppUpdateManager;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class UpdateEndpoints {
    private static final String APK_PATH = "/downloads/update.apk";
    private static final String PATCH_PATH = "/downloads/update.patch";

    private static JSONObject sRelease;
    private static byte[] sApk;
    private static byte[] sPatch;
    private static String sBaseMd5;

    private UpdateEndpoints() {
    }

    static void register(LocalServer server) {
        server.register(AppUpdateManager.CHECK_FOR_UPDATE_API, request -> {
            int clientVersion = request.json().optInt("version_code");
            synchronized (UpdateEndpoints.class) {
                if (sRelease == null || sRelease.getInt("version_code") <= clientVersion) {
                    return LocalServer.Reply.ok(new JSONObject().put("version_code", clientVersion).toString());
                }
                JSONObject reply = new JSONObject(sRelease.toString());
                reply.put("full", fileInfo(sApk, server.host() + APK_PATH));
                if (sPatch != null) {
                    reply.put("delta", fileInfo(sPatch, server.host() + PATCH_PATH).put("base_md5", sBaseMd5));
                }
                return LocalServer.Reply.ok(reply.toString());
            }
        });
        server.register(APK_PATH, request -> file(sApk));
        server.register(PATCH_PATH, request -> file(sPatch));
    }

    private static synchronized LocalServer.Reply file(byte[] bytes) {
        return bytes == null ? LocalServer.Reply.error(404, "{\"error_code\":\"not_found\"}")
                : LocalServer.Reply.raw(200, "application/octet-stream", bytes);
    }

    private static JSONObject fileInfo(byte[] bytes, String url) throws Exception {
        return new JSONObject().put("md5", md5(bytes)).put("size", bytes.length).put("url", url);
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * Offers a release: its version, notes (HTML), whether it is forced, the new APK and, when
     * baseApk is given, a delta from that APK to the new one.
     */
    public static synchronized void publish(String versionName, int versionCode, String description,
                                            boolean force, byte[] apk, byte[] baseApk) throws Exception {
        sRelease = new JSONObject().put("version_name", versionName).put("version_code", versionCode)
                .put("description", description).put("force_update", force);
        sApk = apk;
        sPatch = null;
        sBaseMd5 = null;
        if (baseApk != null) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            Diff.diff(baseApk, apk, patch);
            sPatch = patch.toByteArray();
            sBaseMd5 = md5(baseApk);
        }
    }

    /** Withdraws the release, so every client is up to date. */
    public static synchronized void withdraw() {
        sRelease = null;
        sApk = null;
        sPatch = null;
    }
}
