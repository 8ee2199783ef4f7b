/*
 * Robolectric tests of the native settings page. Each test opens a window with no intent, opens
 * the settings tab through BrowserConsole and idles for 300 ms so the page view can be found by
 * id. The tests change controls or click entries, then read back what was stored in PrefsUtils or
 * the default shared preferences, what SearchEngineManager reports, which dialogs or toasts
 * appeared, and which activities were started. One test seeds history, a cache file and a cookie
 * and checks that the clear-data dialog removes them.
 */
package com.melsavio.browser_lite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.LicenseTermsActivity;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.server.LocalServer;

import org.adblockplus.libadblockplus.android.settings.AdblockHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingNativePageTest {

    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    private SettingNativePage page;

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class, before any window is opened by the per-test setup.
        LocalServer.start();
    }

    @Before
    public void openSettings() {
        window = BrowserWindows.open(null);
        activity = window.get();
        // The settings tab is inflated through posted work, so the idle must come before the page
        // lookup, or the lookup can return null.
        BrowserConsole.getInstance(activity).openSettingTab();
        idle();
        page = activity.findViewById(R.id.ui_console_native_setting_page);
    }

    private void idle() {
        // Advances the main looper's virtual clock by 300 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void startupPageIsKeptAsTypeAndFilteredUrl() {
        ((CompoundButton) page.findViewById(R.id.preferences_startup_userdefined_title)).setChecked(true);
        // Checking the user-defined option stores startup type 1 and unchecks the new-tab-page
        // option, so the two act as one exclusive choice.
        assertEquals(1, PrefsUtils.getInt(activity, "StartupType", 0));
        assertFalse(((CompoundButton) page.findViewById(R.id.preferences_startup_newtabpage)).isChecked());

        page.findViewById(R.id.preferences_startup_userdefined_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_url_edit)).setText("example.com");
        dialog.findViewById(R.id.dialog_ok).performClick();
        String stored = PrefsUtils.getString(activity, "UserDefined", null);
        assertTrue(stored, stored.startsWith("http://example.com"));
        assertEquals(stored, activity.getStartupUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyStartupUrlKeepsTheDialogOpen() {
        page.findViewById(R.id.preferences_startup_userdefined_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This dialog is shown without its title area.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title_container).getVisibility());
        ((EditText) dialog.findViewById(R.id.dialog_url_edit)).setText("");
        // An empty URL is refused without closing, so the dialog is still showing afterwards.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void checkingAnEngineMakesItTheDefault() {
        ViewGroup engines = page.findViewById(R.id.preferences_search_engines);
        // The layout change is called directly with new bounds of 800 by 600 and zero old bounds,
        // and then idled, so the engine list is filled as if the page had been laid out.
        page.onLayoutChange(engines, 0, 0, 800, 600, 0, 0, 0, 0);
        idle();
        String before = SearchEngineManager.getInstance().getDefaultSearchEngine().getKeyword();
        RadioButton other = null;
        // Keeps the last visible button that is not checked; if there is none, other stays null
        // and the setChecked call below fails the test with a NullPointerException.
        for (int i = 0; i < engines.getChildCount(); i++) {
            RadioButton button = (RadioButton) engines.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE && !button.isChecked()) {
                other = button;
            }
        }
        other.setChecked(true);
        assertNotEquals(before, SearchEngineManager.getInstance().getDefaultSearchEngine().getKeyword());
        // Each engine button's tag is the engine keyword, which is also how the old default's
        // button is found again below.
        assertEquals(other.getTag(), SearchEngineManager.getInstance().getDefaultSearchEngine().getKeyword());
        // Checking one engine must uncheck the button of the engine that was the default before.
        assertFalse(((RadioButton) engines.findViewWithTag(before)).isChecked());
    }

    @Test
    public void userAgentChoiceIsStoredForLoads() {
        ((RadioButton) page.findViewById(R.id.setting_ua_ipad)).setChecked(true);
        // The iPad choice stores 3 and the Android choice 1; the fallback 2 matches neither, so
        // each assert proves a value was written.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DefaultLoadUA", 2));
        ((RadioButton) page.findViewById(R.id.setting_ua_android)).setChecked(true);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DefaultLoadUA", 2));
    }

    @Test
    public void adBlockingSwitchTurnsTheEngineOffAndIsKept() {
        ((CompoundButton) page.findViewById(R.id.setting_adblock_btn)).setChecked(false);
        // Turning the switch off writes false to two places, the PrefsUtils key and the "enabled"
        // flag in the ADBLOCK preferences, while the helper still returns an engine object.
        assertFalse(PrefsUtils.getBoolean(activity, "adblock_switch", true));
        assertFalse(activity.getSharedPreferences("ADBLOCK", 0).getBoolean("enabled", true));
        assertTrue(AdblockHelper.get().getEngine() != null);
    }

    @Test
    public void clearBrowsingDataEmptiesTheCheckedHistoryCacheAndCookies() throws Exception {
        ContentValues values = new ContentValues();
        values.put("url", "http://visited.example/");
        values.put("title", "visited");
        values.put("created", System.currentTimeMillis());
        // Seeds one history row, one cache file and one cookie, so each of the three removals
        // below can be observed.
        activity.getContentResolver().insert(BrowserProviderContract.HistoryContract.CONTENT_URI, values);
        File cached = new File(activity.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("http://visited.example/", "seen=1");

        page.findViewById(R.id.preferences_remove_browsing_data).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.browsing_data_remover_history)).setChecked(true);
        ((CompoundButton) dialog.findViewById(R.id.browsing_data_remover_cookies)).setChecked(true);
        // Only the history and cookie boxes are set here, yet the cache file must be gone too, and
        // the stored state has three true flags out of five, so one box is already on when the
        // dialog opens.
        dialog.findViewById(R.id.browsing_data_remover_remove).performClick();
        idle();
        Cursor cursor = activity.getContentResolver().query(BrowserProviderContract.HistoryContract.CONTENT_URI,
                null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertFalse(cached.exists());
        assertNull(CookieManager.getInstance().getCookie("http://visited.example/"));
        assertFalse(dialog.isShowing());
        // The dialog's checkbox state is saved as five booleans joined by dashes.
        assertEquals("true-true-true-false-false", PrefsUtils.getString(activity, "key_clear_data_state", ""));
    }

    @Test
    public void updateCheckShowsASpinnerThenTheAnswer() throws InterruptedException {
        // The click shows a spinner dialog straight away; the answer arrives later as a toast.
        page.findViewById(R.id.preferences_settings_check_for_update).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        long end = System.currentTimeMillis() + 20000;
        // Polls in real wall-clock time, up to 20 s in 20 ms steps, idling the main looper on each
        // pass, so results posted from other threads reach the looper; a timeout leaves no toast
        // and the assert below fails.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.app_update_tip_already_up_to_date), ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isShowing());
    }

    @Test
    public void theTermsLinkOpensTheTermsAndThePrivacyLinkThePrivacyPolicy() {
        page.findViewById(R.id.preferences_terms_of_service).performClick();
        // The terms entry starts LicenseTermsActivity with license_terms true.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseTermsActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("license_terms", false));
        TextView link = page.findViewById(R.id.preferences_privacy_policy);
        link.performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        // The default true means a missing extra would fail, so the privacy intent must carry
        // false explicitly.
        assertFalse(privacy.getBooleanExtra("license_terms", true));
        LicenseTermsActivity screen = Robolectric.buildActivity(LicenseTermsActivity.class, privacy).setup().get();
        // The screen's title is the second child of the back button's parent, and it must match
        // the text of the link that opened it.
        TextView title = (TextView) ((ViewGroup) screen.findViewById(R.id.about_back).getParent()).getChildAt(1);
        assertEquals(link.getText().toString(), title.getText().toString());
    }

    @Test
    public void withNoDefaultBrowserOnlySetIsOffered() {
        // With no default browser set, the remove entry is disabled and only the set entry is
        // enabled, labelled with the set-default string.
        assertFalse(page.findViewById(R.id.preferences_remove_default_browser).isEnabled());
        TextView set = page.findViewById(R.id.preferences_set_default_browser);
        assertTrue(set.isEnabled());
        assertEquals(activity.getString(R.string.preferences_set_default_browser_btn), set.getText().toString());
    }
}
