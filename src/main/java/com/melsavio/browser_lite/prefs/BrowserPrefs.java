package com.melsavio.browser_lite.prefs;

/**
 * The preference store under the name the browser window uses; see PrefsUtils.
 */
public class BrowserPrefs extends PrefsUtils {
}
