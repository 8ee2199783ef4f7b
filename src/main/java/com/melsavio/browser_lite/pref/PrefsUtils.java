package com.melsavio.browser_lite.pref;

/**
 * The preference store under the name the new-tab table uses; see prefs.PrefsUtils.
 */
public class PrefsUtils extends com.melsavio.browser_lite.prefs.PrefsUtils {
}
