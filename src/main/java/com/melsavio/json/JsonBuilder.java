/*
 * Builds a JSON request body describing this install and device. It holds an identifier from
 * SdkUtils, version and channel, a nested device_info object, and the custom variables from
 * SdkConfig under "extra". When running in the package named "android", the system version and
 * channel are used instead of the app's version name, version code and channel. The three
 * toJsonString overloads add the same keys to a new object, to one parsed from a string, or to one
 * passed in. Subclasses can override addExtras to add more keys.
 */
package com.melsavio.json;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melsavio.common.app.AppUtils;
import com.melsavio.common.device.DeviceUtils;
import com.melsavio.browser_lite.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {

    /**
     * Starts from an empty object. A JSONException stops further keys from being added, but the
     * partial object still goes through addExtras and is returned as a string.
     */
    public String toJsonString(final Context context) {
        JSONObject object = new JSONObject();
        try {
            object.put("mid", SdkUtils.getMid(context));
            // Package "android" gets the system version and channel with no version_code. Any
            // other package gets the app version name, the version code and the app channel.
            if ("android".equals(context.getPackageName())) {
                object.put("version", SdkUtils.getSystemVersion());
                object.put("channel", SdkUtils.getSystemChannelInfo());
            } else {
                object.put("version", AppUtils.getAppVersionName(context));
                object.put("version_code", AppUtils.getAppVersionCode(context));
                object.put("channel", SdkUtils.getAppChannelInfo(context));
            }
            object.put("device_info", buildDeviceInfo(context));
            object.put("extra", JsonMapUtils.mapToJson(SdkConfig.getsInstance().getCustomVariables()));
        } catch (JSONException e) {
            Log.e("CZUpdateQuery", "Error to json String", e);
        }
        addExtras(object);

        return object.toString();
    }

    /**
     * A null string falls back to the one-argument form. Otherwise the string is parsed, its
     * existing keys are kept, and the standard keys overwrite any with the same name. A parse or
     * put error returns null.
     */
    public String toJsonString(final Context context, String jsonString) {
        try {
            if (jsonString == null) {
                return toJsonString(context);
            }
            JSONObject object = new JSONObject(jsonString);
            object.put("mid", SdkUtils.getMid(context));
            if ("android".equals(context.getPackageName())) {
                object.put("version", SdkUtils.getSystemVersion());
                object.put("channel", SdkUtils.getSystemChannelInfo());
            } else {
                object.put("version", AppUtils.getAppVersionName(context));
                object.put("version_code", AppUtils.getAppVersionCode(context));
                object.put("channel", SdkUtils.getAppChannelInfo(context));
            }
            object.put("device_info", buildDeviceInfo(context));
            object.put("extra", JsonMapUtils.mapToJson(SdkConfig.getsInstance().getCustomVariables()));
            return object.toString();
        } catch (JSONException e) {
            Log.e("CZUpdateQuery", "Error to json String", e);
        }
        return null;
    }

    /**
     * Adds the keys to the caller's object in place, so the caller sees them too. It then runs
     * addExtras and returns the object as a string.
     */
    public String toJsonString(final Context context, JSONObject object) {
        try {
            object.put("mid", SdkUtils.getMid(context));
            if ("android".equals(context.getPackageName())) {
                object.put("version", SdkUtils.getSystemVersion());
                object.put("channel", SdkUtils.getSystemChannelInfo());
            } else {
                object.put("version", AppUtils.getAppVersionName(context));
                object.put("version_code", AppUtils.getAppVersionCode(context));
                object.put("channel", SdkUtils.getAppChannelInfo(context));
            }
            object.put("device_info", buildDeviceInfo(context));
            object.put("extra", JsonMapUtils.mapToJson(SdkConfig.getsInstance().getCustomVariables()));
        } catch (JSONException e) {
            Log.e("CZUpdateQuery", "Error to json String", e);
        }
        addExtras(object);

        return object.toString();
    }

    /**
     * Collects Build constants plus network type, language, resolution and density. A
     * JSONException keeps whichever keys were already set.
     */
    private JSONObject buildDeviceInfo(final Context context) {
        JSONObject object = new JSONObject();
        try {
            object.put("manufacturer", Build.MANUFACTURER);
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("device", Build.DEVICE);
            object.put("product", Build.PRODUCT);
            object.put("sdk_int", Build.VERSION.SDK_INT);

            // Wi-Fi is checked before mobile, so a device reporting both is "wifi"; a device
            // reporting neither gets "unknown".
            String netType = "unknown";
            if (NetworkUtils.isWifiConnected(context)) {
                netType = "wifi";
            } else if (NetworkUtils.isMobileConnected(context)) {
                netType = "mobile";
            }
            object.put("net_type", netType);
            object.put("lang", DeviceUtils.getCurLanguage());
            object.put("resolution", DeviceUtils.getScreenSize(context));
            object.put("density", DeviceUtils.getDeviceDpiInfo(context));
        } catch (final JSONException e) {
            Log.e("CZUpdateQuery", "Error reading device info", e);
        }
        return object;
    }

    /**
     * Empty hook called after the standard keys in the no-string and JSONObject overloads.
     * Subclasses override it to add fields to the same object.
     */
    protected void addExtras(final JSONObject object) {
    }

}
