/*
 * Reads the IMEI, the Wi-Fi MAC address and the Android ID from platform services and settings,
 * turning any exception thrown along the way, such as a missing permission, into a null result.
 * The Ethernet MAC address is read from the eth0 sysfs file instead, and only a null read gives
 * null there. The context argument is unused by the Ethernet reader.
 */
package com.melsavio.utils.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.melsavio.browser_lite.util.FileUtils;

/**
 * Hardware identifiers for the device id (mid). Each returns null when the identifier can't be
 * read, for example without the permission (IMEI needs a privileged one from API 29).
 */
public class DeviceUtils {

    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null when the service is absent, so that case gives null
            // without reaching getDeviceId.
            return manager == null ? null : manager.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getWiFiMacAddress(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null connection info would throw inside the try and also end as null.
            return manager == null ? null : manager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getEthernetMacAddress(Context context) {
        String address = FileUtils.readFile("/sys/class/net/eth0/address");
        // A null read is passed through as null; otherwise surrounding whitespace, such as a line
        // end, is trimmed.
        return address == null ? null : address.trim();
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }
}
