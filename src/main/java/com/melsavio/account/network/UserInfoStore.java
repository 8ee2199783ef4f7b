/*
 * Stores one object, such as the UserInfo from UserInfoLoader, in a private SharedPreferences file
 * under a single key. The object is Java-serialized and the bytes are kept as an uppercase hex
 * string. readUserInfo turns the hex back into bytes and deserializes them. It returns null when
 * nothing is stored or reading throws an I/O or class-not-found exception. The two hex helpers
 * reverse each other for the uppercase form that bytesToHexString writes.
 */
package com.melsavio.account.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class UserInfoStore {
    /**
     * The object must be Serializable. Otherwise writeObject throws an IOException subclass, which
     * is logged, and nothing is written. commit writes synchronously and its result is ignored.
     */
    public static void saveUserInfo(Context context, Object object) {
        try {
            SharedPreferences sp = context.getSharedPreferences("cz_account_sdk_userinfo_file", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // 创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 将对象写入字节流
            oos.writeObject(object);
            // 将字节流编码成十六进制字符串
            String hex = bytesToHexString(baos.toByteArray());
            editor.putString("cz_account_sdk_userinfo_key", hex);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("", "保存obj失败");
        }
    }

    /**
     * Clears the whole file, not only the key, though the key is the only entry this code writes.
     */
    public static void clearUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cz_account_sdk_userinfo_file", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear().commit();
    }

    /**
     * Each byte becomes exactly two uppercase hex digits, e.g. -1 gives FF and 10 gives 0A. A null
     * array returns null and an empty array returns an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null)
            return null;
        if (src.length == 0) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(src.length);
        String hv;
        for (int i = 0; i < src.length; i++) {
            // 整数转成十六进制表示
            hv = Integer.toHexString(src[i] & 0xFF);
            if (hv.length() < 2) {
                stringBuffer.append(0);
            }
            stringBuffer.append(hv.toUpperCase());
        }
        return stringBuffer.toString();
    }

    /**
     * Returns the raw deserialized object, so the caller must cast it. An absent key or an empty
     * value returns null.
     */
    public static Object readUserInfo(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("cz_account_sdk_userinfo_file", Activity.MODE_PRIVATE);
            if (sp.contains("cz_account_sdk_userinfo_key")) {
                String hex = sp.getString("cz_account_sdk_userinfo_key", "");
                if (TextUtils.isEmpty(hex)) {
                    return null;
                }
                // 读取字节
                byte[] bytes = StringToBytes(hex);
                // 封装到字节流
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                // 封装到对象流
                ObjectInputStream ois = new ObjectInputStream(bis);
                // 获取用户信息
                return ois.readObject();
            }

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 十六进制字符串转字节数组, 含非法字符时返回null
    public static byte[] StringToBytes(String hexString) {
        // Uppercasing first makes the input case-insensitive, e.g. "0a" becomes "0A" and parses to
        // byte 10 (0 times 16, plus 10).
        hexString = hexString.toUpperCase().trim();
        if (hexString.length() % 2 != 0) {
            return null;
        }
        byte[] d = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i++) {
            int uint8;
            int lint8;
            if (((uint8 = hexString.charAt(i) - '0') >= 0) && (uint8 <= 9)) {
                uint8 *= 16;
            } else if (((uint8 = hexString.charAt(i) - 'A' + 10) >= 10)
                    && (uint8 <= 15)) {
                uint8 *= 16;
            } else {
                return null;
            }
            // This steps i to the pair's low digit, and the loop's own i++ then moves to the next
            // pair. At the low digit, i / 2 is the pair's index, e.g. i = 3 writes d[1].
            i++;
            if (((lint8 = hexString.charAt(i) - '0') < 0)
                    || (lint8 > 9)) {
                lint8 = hexString.charAt(i) - 'A' + 10;
                if ((lint8 < 10) || (lint8 > 15)) {
                    return null;
                }
            }
            // Values from 128 to 255 wrap to negative bytes in the cast, e.g. FF gives -1,
            // matching the byte bytesToHexString read.
            d[(i / 2)] = (byte) (uint8 + lint8);
        }
        return d;
    }
}
