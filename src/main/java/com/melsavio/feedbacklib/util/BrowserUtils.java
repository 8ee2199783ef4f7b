package com.melsavio.feedbacklib.util;

import android.os.Build;

import com.melsavio.aboutpage.browser.BrowserLauncher;

import java.util.Locale;

/**
 * The feedback screen's host routing: BrowserLauncher's calls, plus the device checks the screen
 * needs.
 */
public class BrowserUtils extends BrowserLauncher {

    /**
     * True on an Allwinner board, whose hardware names start with "sun" (sun8i, sun50iw1p1...).
     */
    public static boolean isAllWinner() {
        String hardware = Build.HARDWARE;
        return hardware != null && hardware.toLowerCase(Locale.US).startsWith("sun");
    }

    /**
     * "x86" on Intel devices, "arm" otherwise, from the first supported ABI.
     */
    public static String getArchitecture() {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        return abi.startsWith("x86") ? "x86" : "arm";
    }
}
