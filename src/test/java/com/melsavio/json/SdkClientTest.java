/*
 * Posts envelopes through UpdateHttpClient to a local server that starts once per class and
 * records each upload it accepts in TrackEndpoints. The tests check that a built envelope arrives
 * with its action, mid and device model and that the reply parses, that a wrong secret gets a 401
 * error which handleUploadResult rejects, and how the mid and the channel are derived and kept in
 * SharedPrefsUtils.
 */
package com.melsavio.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melsavio.server.LocalServer;
import com.melsavio.server.TrackEndpoints;
import com.melsavio.utils.common.HashUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    /**
     * Every test request goes to the same track path; the body is sent as the string's bytes in
     * the platform default charset.
     */
    private static UploadRequest trackRequest(String body) {
        UploadRequest request = new UploadRequest();
        request.mAPI = "/v1/track";
        request.mSendData = body.getBytes();
        return request;
    }

    @Test
    public void signedEncryptedEnvelopeReachesTheServerAndTheReplyIsDecrypted() throws Exception {
        // The anonymous subclass adds one action next to the fields JsonBuilder fills, so the
        // server side can be checked for its e_a value.
        String body = new JsonBuilder() {
            @Override
            protected void addExtras(JSONObject object) {
                try {
                    object.put("actions", new JSONArray("[{\"e_c\":\"sdk\",\"e_a\":\"ping\"}]"));
                } catch (Exception e) {
                    // The checked JSON exception is rethrown unchecked, since the overridden
                    // method declares none, and it fails the test.
                    throw new AssertionError(e);
                }
            }
        }.toJsonString(context);

        HttpResponse response = UpdateHttpClient.update(trackRequest(body));

        assertEquals(200, response.mRetCode);
        assertEquals(true, new JSONObject(new String(response.mRetData)).getBoolean("success"));
        // The last recorded upload is the one checked, because uploads from earlier tests in the
        // same run stay in the list.
        List<JSONObject> uploads = TrackEndpoints.uploads();
        JSONObject received = uploads.get(uploads.size() - 1);
        assertEquals("ping", received.getJSONArray("actions").getJSONObject(0).getString("e_a"));
        assertEquals(SdkUtils.getMid(context), received.getString("mid"));
        assertEquals(Build.MODEL, received.getJSONObject("device_info").getString("model"));
    }

    @Test
    public void aWrongSecretGetsThePlainErrorReply() throws Exception {
        UploadRequest request = trackRequest("{\"actions\":[]}");
        // Rebuilds the request data with the configured API key but a secret that is not the
        // configured one.
        request.setNewRequestData(null, SdkConfig.getsInstance().getAPI_KEY(), "not-the-secret");

        HttpResponse response = UpdateHttpClient.update(request);

        assertEquals(401, response.mRetCode);
        assertEquals("invalid_sign", new JSONObject(new String(response.mRetData)).getString("error_code"));
        // The same response must also count as a failed upload, not just carry the error status.
        assertFalse(SdkUtils.handleUploadResult(response));
    }

    @Test
    public void midAndChannelFillTheEnvelope() throws Exception {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        JSONObject envelope = new JSONObject(new JsonBuilder().toJsonString(context));

        // The expected mid is the MD5 of manufacturer, "&", model, "&", then the device id and the
        // MAC address joined with no separator between them.
        String mid = HashUtils.getMD5(Build.MANUFACTURER + "&" + Build.MODEL + "&358240051111110" + "0a:1b:2c:3d:4e:5f");
        assertEquals(mid, envelope.getString("mid"));
        assertEquals("official", envelope.getString("channel"));
        // The stored mid stays when the hardware ids change.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000862471854");
        assertEquals(mid, SdkUtils.getMid(context));
        assertEquals(mid, SharedPrefsUtils.getString(context, "persist.sys.phoenix.mid", ""));
    }

    @Test
    public void theManifestChannelReplacesAStaleCache() {
        // A cached channel that differs from the manifest value must lose, both in the returned
        // value and in the stored preference.
        SharedPrefsUtils.putString(context, SdkUtils.APPLICATION_CHANNEL_CACHE, "old_channel");

        assertEquals("official", SdkUtils.getAppChannelInfo(context));
        assertEquals("official", SharedPrefsUtils.getString(context, SdkUtils.APPLICATION_CHANNEL_CACHE, ""));
    }
}
