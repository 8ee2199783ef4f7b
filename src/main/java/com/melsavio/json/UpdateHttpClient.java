/*
 * Sends an UploadRequest as a POST and returns the status code and body as an HttpResponse. The
 * body can be AES/CBC encrypted first. A signature built from a timestamp, the secret key and the
 * body goes into the query string. Host, endpoint, API key and secret key come from the request,
 * or from SdkConfig when the request leaves them null. A 200 reply is decrypted with the same key,
 * other codes return the raw error body, and an exception yields null.
 */
package com.melsavio.json;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Base http client wrapper that use URL connection for http request.
 *
 */
public class UpdateHttpClient {

    /**
     * Steps run in a fixed order: encrypt, sign the final bytes, build the URL, set headers, write
     * the body, then read the reply. The connection is disconnected in finally. Returns null on
     * any exception, or when the 200 reply to an encrypted request cannot be decrypted.
     */
    public static HttpResponse update(UploadRequest uploadRequest) {
        String endpoint = uploadRequest.mAPI == null ? SdkConfig.getsInstance().getAPI_KEY() : uploadRequest.mAPI;
        byte[] data = uploadRequest.mSendData;
        HttpURLConnection conn = null;
        try {
            byte[] end_data = data;
            // 加密json串
            if (uploadRequest.mIsNeedEncrypt) {
                byte[] encrypt_data = CryptoUtils.encrypt(data, uploadRequest.mSecretKey == null ? SdkConfig.getsInstance().getSECRET_KEY() : uploadRequest.mSecretKey, "AES/CBC/PKCS5Padding");
                end_data = encrypt_data;
            }
            // Only the timestamp goes into the signed map, together with the secret key and the
            // bytes actually sent, so the signature covers the encrypted body when encryption is
            // on.
            Map<String, String> sign_map = new HashMap<String, String>();
            String timestamp = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
            sign_map.put("timestamp", timestamp);
            String encoded_sign = CryptoUtils.sign(sign_map, uploadRequest.mSecretKey == null ? SdkConfig.getsInstance().getSECRET_KEY() : uploadRequest.mSecretKey, end_data);
            // Both values are URL-encoded because the "yy-MM-dd HH:mm:ss" timestamp holds a space
            // and colons, which become "+" and "%3A" in the query string.
            String sign_encoded = URLEncoder.encode(encoded_sign.toString(), "UTF-8");
            String timestamp_encoded = URLEncoder.encode(timestamp, "UTF-8");
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(uploadRequest.mHost == null ? SdkConfig.getsInstance().getHOST() : uploadRequest.mHost).append(endpoint).append("?").append("sign=")
                    .append(sign_encoded).append("&").append("timestamp=").append(timestamp_encoded);
            URL url = new URL(urlBuilder.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-ApiKey", uploadRequest.mApiKey == null ? SdkConfig.getsInstance().getAPI_KEY() : uploadRequest.mApiKey);
            conn.setRequestProperty("X-ApiEncoding", "cbc");
            // Request headers are applied after the defaults, so a key such as "Accept" given here
            // replaces the built-in value.
            if (uploadRequest.mHeader != null && uploadRequest.mHeader.size() > 0) {
                for (Map.Entry<String, String> entry : uploadRequest.mHeader.entrySet()) {
                    if (entry != null) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            conn.connect();
            OutputStream out = conn.getOutputStream();
            out.write(end_data);
            out.flush();
            out.close();
            int code;
            try {
                // If reading the status throws an IOException, it is read a second time; a second
                // failure reaches the outer catch and gives null.
                code = conn.getResponseCode();
            } catch (IOException e) {
                code = conn.getResponseCode();
            }
            if (code == HttpURLConnection.HTTP_OK) {
                byte[] container = readFully(conn.getInputStream());
                byte[] end;
                // 解密json
                try {
                    // Decryption is tried on every 200 body. If it fails, an unencrypted request
                    // gets the raw bytes back, while an encrypted request gets null.
                    end = CryptoUtils.decrypt(container, uploadRequest.mSecretKey == null ? SdkConfig.getsInstance().getSECRET_KEY() : uploadRequest.mSecretKey, "AES/CBC/PKCS5Padding");
                } catch (Exception ex) {
                    Log.d("CZUpdateHelper", "error decrypt return data" + ex);
                    if (uploadRequest.mIsNeedEncrypt) {
                        return null;
                    }
                    return new HttpResponse(code, container);
                }
                return new HttpResponse(code, end);
            } else {
                InputStream errorStream = conn.getErrorStream();
                // Non-200 codes keep their code, paired with the error stream's bytes or an empty
                // array when there is no error stream.
                return new HttpResponse(code, errorStream == null ? new byte[0] : readFully(errorStream));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1, then closes the input stream, so the
     * caller's stream is fully consumed and closed.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = in.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }
        byte[] data = baos.toByteArray();
        baos.close();
        in.close();
        return data;
    }
}
