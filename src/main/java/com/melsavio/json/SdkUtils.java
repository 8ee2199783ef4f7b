/*
 * Device and app helpers for the SDK: a reflective read of system properties, a persisted device
 * id (mid), the app's distribution channel and a check of upload responses. The mid is derived
 * once from hardware identifiers, hashed, and written both to a system property and to shared
 * preferences; later calls return the stored value. Channel lookups read a manifest meta-data
 * value and keep a copy in shared preferences under application_channel_cache, which the channel
 * methods compare against and overwrite.
 */
package com.melsavio.json;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONObject;

import com.melsavio.utils.common.HashUtils;
import com.melsavio.feedbacklib.phoenix.ReflectUtils;
import com.melsavio.utils.device.DeviceUtils;
import com.miterix.window.PhoenixOsHelper;

public class SdkUtils {

    public static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
    public static final String APPLICATION_CHANNEL_CACHE = "application_channel_cache";

    public static final String OFFICAL_CHANNEL = "official_site";


    /**
     * Returns the reflective SystemProperties.get result, which defaults to "0" for an unset
     * property, or null when the reflective call throws.
     */
    public static String getSystemVersion() {
        String system_version = null;
        try {
            system_version = (String) ReflectUtils.invokeStaticMethod(SYSTEM_PROPERTIES_CLASS_NAME,
                    "get", new Object[]{"ro.phoenix.version.code", "0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return system_version;
    }


    public static String getMid(final Context mContext) {
        return resolveMid(mContext);
    }

    // 组合设备信息生成mid
    private static synchronized String resolveMid(final Context mContext) {
        String storedMid = getStoredMid(mContext);
        if (!TextUtils.isEmpty(storedMid)) {
            Log.d("CZUpdateUtils", "Stored mid found: " + storedMid);
            return storedMid;
        }

        // 1. IMEI
        String imei = DeviceUtils.getImei(mContext);
        boolean validImei = !TextUtils.isEmpty(imei);
        Log.d("CZUpdateUtils", "Device imei: " + imei);

        // 2. Mac Address
        String macAddress = DeviceUtils.getWiFiMacAddress(mContext);
        // Only a colon-separated address of six hex pairs counts; e.g. aa:bb:cc:dd:ee:ff passes,
        // while aabbccddeeff or an empty value does not.
        boolean validMacAddress = !TextUtils.isEmpty(macAddress)
                && Pattern.matches("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}", macAddress);
        Log.d("CZUpdateUtils", "WiFi Mac Address: " + macAddress);

        // 2.1 Ethernet Modules Mac Address
        String eth_mac = DeviceUtils.getEthernetMacAddress(mContext);
        boolean validEthernetMacAddress = !TextUtils.isEmpty(eth_mac)
                && Pattern.matches("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}", eth_mac);
        Log.d("CZUpdateUtils", "Ethernet Mac Address: " + eth_mac);

        // construct mid
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER);
        builder.append('&');
        builder.append(Build.MODEL);
        builder.append('&');
        if (validImei) {
            builder.append(imei);
        }
        if (validMacAddress) {
            builder.append(macAddress);
        } else if (validEthernetMacAddress) {
            builder.append(eth_mac);
        }

        // if imei or mac address is both invalid, use android id instead
        if (!validImei && !validMacAddress && !validEthernetMacAddress) {
            Log.d("CZUpdateUtils", "Use android Id instead since the IMEI or the WIFI or Ethernet mac address both invalid!");
            builder.append(DeviceUtils.getAndroidId(mContext));
        }

        Log.d("CZUpdateUtils", "Raw information for mid generation: " + builder.toString());

        // The MD5 hash of the raw string becomes the mid that is stored and returned.
        String androidId = HashUtils.getMD5(builder.toString());
        // A failed reflective write is ignored, and the shared-preferences copy below is written
        // either way.
        try {
            ReflectUtils.invokeStaticMethod(SYSTEM_PROPERTIES_CLASS_NAME, "set",
                    new Object[]{"persist.sys.phoenix.mid", androidId});
        } catch (Exception e) {
        }
        SharedPrefsUtils.putString(mContext, "persist.sys.phoenix.mid", androidId);
        Log.d("CZUpdateUtils", "Final mid: " + androidId);
        return androidId;
    }

    /**
     * Prefers the system property; an empty value or a failed reflective call falls back to shared
     * preferences, giving an empty string when neither holds a value.
     */
    public static String getStoredMid(Context mContext) {
        String androidId = "";
        try {
            androidId = (String) ReflectUtils
                    .invokeStaticMethod(SYSTEM_PROPERTIES_CLASS_NAME, "get", new Object[]{"persist.sys.phoenix.mid"});

            if (TextUtils.isEmpty(androidId)) {
                androidId = SharedPrefsUtils.getString(mContext, "persist.sys.phoenix.mid", "");
            }
        } catch (Exception e) {
            androidId = SharedPrefsUtils.getString(mContext, "persist.sys.phoenix.mid", "");
        }
        return androidId;
    }

    /**
     * True only when the manifest channel is exactly official_site.
     */
    public static boolean isManifestChannelInfoFromHost(Context mContext) {
        return OFFICAL_CHANNEL.equals(getManifestChannelInfo(mContext));
    }

    /**
     * False when nothing is cached, even if the manifest has a value.
     */
    public static boolean isManifestChannelInfoEqualLocal(Context mContext) {
        String localChannelInfo = getLocalChannelInfo(mContext);
        if (!TextUtils.isEmpty(localChannelInfo)) {
            String appChannelInfo = getManifestChannelInfo(mContext);
            return localChannelInfo.equals(appChannelInfo);
        }
        return false;
    }

    /**
     * With official_site in the manifest the cached channel wins, e.g. a cached a stays a.
     * Otherwise a differing manifest value overwrites the cache, so a cached a with manifest b
     * returns b and stores b.
     */
    public static String getAppChannelInfo(Context mContext) {
        if (isManifestChannelInfoFromHost(mContext)) {
            return getLocalChannelInfo(mContext);
        } else {
            if (isManifestChannelInfoEqualLocal(mContext)) {
                return getLocalChannelInfo(mContext);
            } else {
                String appChannelInfo = getManifestChannelInfo(mContext);
                SharedPrefsUtils.putString(mContext, APPLICATION_CHANNEL_CACHE, appChannelInfo);
                return appChannelInfo;
            }
        }
    }

    /**
     * Fills an empty cache from the manifest and stores it, so the first call returns the manifest
     * value.
     */
    public static String getLocalChannelInfo(Context mContext) {
        String channelInfo = SharedPrefsUtils.getString(mContext, APPLICATION_CHANNEL_CACHE, "");
        if (TextUtils.isEmpty(channelInfo)) {
            channelInfo = getManifestChannelInfo(mContext);
            SharedPrefsUtils.putString(mContext, APPLICATION_CHANNEL_CACHE, channelInfo);
        }

        return channelInfo;
    }

    /**
     * Returns null when the package lookup fails, the app has no meta-data, the key is missing or
     * reading it throws.
     */
    public static String getManifestChannelInfo(Context mContext) {
        ApplicationInfo appInfo;
        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Error getting app channel", e);
            return null;
        }
        if (appInfo.metaData == null) {
            return null;
        }

        try {
            return appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            Log.d("CZUpdateUtils", "error get channel info for application", e);
            return null;
        }
    }


    /**
     * True only for status 200 with a body whose success field reads as true. A missing field
     * makes getBoolean throw, so the result is false, and any other status or a null response is
     * false.
     */
    public static boolean handleUploadResult(HttpResponse res) {
        boolean success = false;
        if (res != null) {
            String data = new String(res.mRetData);
            if (res.mRetCode == 200) {
                Log.d("CZUpdateUtils", "Upload result: " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    success = json.getBoolean("success");
                } catch (Exception e) {
                    success = false;
                    Log.e("CZUpdateUtils", "Error handling upload result:", e);
                }
            }
        } else {
            success = false;
            Log.w("CZUpdateUtils", "Upload result is empty!!!");
        }
        return success;
    }


    /**
     * Falls back to official_0 when the property is empty.
     */
    public static String getSystemChannelInfo() {
        String channelInfo = PhoenixOsHelper.getSystemProperty("persist.sys.phoenix.channel");
        if (TextUtils.isEmpty(channelInfo)) {
            channelInfo = "official_0";
        }
        return channelInfo;
    }
}
