package com.melsavio.browser_lite.preference;

import com.melsavio.browser_lite.prefs.PrefsUtils;

/**
 * The preference store under the name the download manager uses; see prefs.PrefsUtils.
 */
public class PreferenceUtils extends PrefsUtils {
}
