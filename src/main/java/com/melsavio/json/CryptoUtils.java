package com.melsavio.json;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's wire crypto. The AES key is the MD5 of the secret, so a secret of any length gives a
 * 128-bit key. encrypt puts the random 16-byte IV before the cipher text; decrypt reads it from
 * there. sign is the hex HMAC-SHA256, keyed by the secret, of the parameters sorted by name as
 * "k=v&k=v", a newline, and the body bytes.
 */
public class CryptoUtils {

    private static SecretKeySpec keyOf(String secret) throws NoSuchAlgorithmException {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public static byte[] encrypt(byte[] data, String key, String transformation) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(data);
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public static byte[] decrypt(byte[] data, String key, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    public static String sign(Map<String, String> params, String secret, byte[] body) {
        try {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                if (text.length() > 0) {
                    text.append('&');
                }
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            signed.write(text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                signed.write(body);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(signed.toByteArray())) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
