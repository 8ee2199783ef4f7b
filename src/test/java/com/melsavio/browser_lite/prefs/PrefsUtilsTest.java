package com.melsavio.browser_lite.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melsavio.browser_lite.preference.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyNameReadsAndWritesTheOneStoreTheOtherModulesRead() {
        // The settings page writes through PrefsUtils, the window reads through BrowserPrefs and the
        // new-tab table through pref.PrefsUtils.
        PrefsUtils.putString(context, "UserDefined", "https://start.example/");
        PrefsUtils.putInt(context, "StartupType", 1);
        assertEquals("https://start.example/", BrowserPrefs.getString(context, "UserDefined", null));
        assertEquals(1, com.melsavio.browser_lite.pref.PrefsUtils.getInt(context, "StartupType", 0));

        // The wrench menu writes the sync switch through PrefsUtils; bookmark sync reads it from
        // the default preferences.
        PrefsUtils.putBoolean(context, "autosync_bookmark", false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autosync_bookmark", true));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("DownloadIdsKey", Set.of("7")).commit();
        assertEquals(Set.of("7"), PreferenceUtils.getStringSet(context, "DownloadIdsKey"));
    }
}
