/*
 * Reports the device's total RAM, in megabytes, as the system memory info gives it.
 */
package com.melsavio.browser_lite.util;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceUtils {

    /**
     * The device's total memory in MB.
     */
    public static double getTotalMemSizeInMb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is in bytes; for example, 4294967296 bytes divided by 1048576 gives 4096.0.
        return memoryInfo.totalMem / (1024.0 * 1024.0);
    }
}
