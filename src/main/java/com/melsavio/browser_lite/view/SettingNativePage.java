/*
 * Builds a native settings screen by inflating native_settings_page into this frame and wiring
 * each section's controls to stored preferences: startup page, default browser, user agent, ad
 * blocking, status bar, search engine, about and legal links. Most choices are read once at
 * construction and written back straight away from listeners, through PrefsUtils or the default
 * SharedPreferences. Default-browser buttons are refreshed at construction, whenever the host
 * calls onResume, and when the window regains focus. The search-engine radio list is only filled
 * from onLayoutChange, in a one-per-row or every-other-row layout chosen by the measured width.
 * setHideStatusBar and the update check act on the host activity, whose context must be a
 * MelsaVioActivity for the status-bar cast.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.appupdate.AppUpdateManager;
import com.melsavio.appupdate.UpdateCheckResult;
import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.LicenseTermsActivity;
import com.melsavio.browser_lite.MyShotcutKeyMappingActivity;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DefaultBrowserManager;
import com.orhanobut.logger.Logger;
import com.miterix.window.PhoenixOsHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.adblockplus.libadblockplus.android.settings.AdblockHelper;

public class SettingNativePage extends FrameLayout implements View.OnLayoutChangeListener {
    /**
     * Width of settings_root at the last layout change. It starts at 0, so the first real layout
     * always repopulates the search engines, and later passes that change only the height are
     * skipped.
     */
    private int lastLayoutWidth;

    public SettingNativePage(@NonNull Context context) {
        this(context, null);
    }

    public SettingNativePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Because inflate is given this frame as root, the layout's views become children of this
     * object and the returned view is this frame itself. initViews must run after inflation
     * because every lookup depends on those children.
     */
    public SettingNativePage(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.native_settings_page, this);
        initViews(view);
    }

    private void initViews(View view) {
        // This listener is the only shown path that fills the search-engine list.
        // initSearchEngineLayout still runs before any layout pass, so the container is set by the
        // time onLayoutChange first fires.
        view.findViewById(R.id.settings_root).addOnLayoutChangeListener(this);
        //隐私设置
        removeBrowsingDataText = view.findViewById(R.id.preferences_remove_browsing_data);
        removeBrowsingDataText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowsingDataRemover.show(getContext());
            }
        });
        // search engine
        initSearchEngineLayout(view);

        // default browser
        initDefaultBrowserSection(view);

        // about
        initAboutSection(view);

        //startup
        initStartupSection(view);

        // Must come after initDefaultBrowserSection, because it dereferences the tip images and
        // buttons assigned there.
        refreshDefaultBrowserState();

        //条款
        initLicenseLinks(view);
    }

    /**
     * Views get no resume callback, so the host has to forward it. This keeps the default-browser
     * buttons in step with changes the user made in system settings while away.
     */
    public void onResume() {
        refreshDefaultBrowserState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining focus, for example after a system dialog closes, is another point where the
        // default handler may have changed.
        if (hasWindowFocus) {
            refreshDefaultBrowserState();
        }
    }


    private void initStartupSection(View view) {
        startupNewTabRadio = view.findViewById(R.id.preferences_startup_newtabpage);
        startupUserDefinedRadio = view.findViewById(R.id.preferences_startup_userdefined_title);
        startupUserDefinedText = view.findViewById(R.id.preferences_startup_userdefined_textview);
        // Called on this frame rather than on view, which is the same object here, so it finds the
        // same child.
        startupUserDefinedButton = findViewById(R.id.preferences_startup_userdefined_button);
        startupUserDefinedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the dialog with the saved startup URL, or with one of two built-in
                // home URLs picked by AppUtils.isInternational when nothing is saved yet.
                String defaultSearchUrl = PrefsUtils.getString(getContext(), "UserDefined"
                        , AppUtils.isInternational(getContext()) ? "https://www.google.com/" :
                                "https://www.baidu.com/");
                BookmarkDialog.show(getContext(),
                        BookmarkDialog.TypeStartupUrl,
                        new String(),
                        defaultSearchUrl, new BookmarkDialog.OkListener() {
                            @Override
                            public boolean onOkClicked(int action, String title, String content, boolean reset) {
                                // Returns false without saving for empty input, and also when
                                // smartUrlFilter cannot turn the text into a URL; returns true
                                // only after both the label and the preference are updated.
                                if (TextUtils.isEmpty(content)) {
                                    // Do nothing if the user didn't input anything.
                                    return false;
                                }
                                String url = AutocompleteMatcher.smartUrlFilter(content);
                                if (TextUtils.isEmpty(url)) {
                                    Toast.makeText(getContext(), R.string.url_not_available,
                                            Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                startupUserDefinedText.setText(url);
                                PrefsUtils.putString(getContext(), "UserDefined", url);
                                return true;
                            }
                        });
            }
        });

        // 0 means the new-tab page and 1 means the user-defined URL. Any other stored value leaves
        // both radios as the layout declares them. This runs before the listeners are attached, so
        // restoring the state writes nothing back.
        int startupType = PrefsUtils.getInt(getContext(), "StartupType", 0);
        if (startupType == 0) {
            startupNewTabRadio.setChecked(true);
            startupUserDefinedRadio.setChecked(false);
        } else if (startupType == 1) {
            startupNewTabRadio.setChecked(false);
            startupUserDefinedRadio.setChecked(true);
        }
        // Each radio clears the other by hand. The early return on unchecked stops that
        // programmatic clear from writing the preference again. Example: checking user-defined
        // stores 1, then unchecks new-tab, whose listener receives false and returns.
        startupNewTabRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                PrefsUtils.putInt(getContext(), "StartupType", 0);
                startupUserDefinedRadio.setChecked(false);
            }
        });
        startupUserDefinedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                PrefsUtils.putInt(getContext(), "StartupType", 1);
                startupNewTabRadio.setChecked(false);

            }
        });
        // Uses the same fallback as the dialog, so the label and the dialog's pre-filled value
        // agree before anything is saved.
        String url = PrefsUtils.getString(getContext(), "UserDefined",
                AppUtils.isInternational(getContext()) ? "https://www.google.com/" : "https://www.baidu.com/");
        startupUserDefinedText.setText(url);

    }

    // startup
    private RadioButton startupNewTabRadio;
    private RadioButton startupUserDefinedRadio;
    private TextView startupUserDefinedText;
    private View startupUserDefinedButton;

    // search engine
    private RelativeLayout searchEngineContainer;
    /**
     * Only captures the container. Its RadioButton children are shown, labelled and tagged later
     * by the populate methods.
     */
    private void initSearchEngineLayout(View view) {
        searchEngineContainer = view.findViewById(R.id.preferences_search_engines);
    }

    // default browser
    private View removeDefaultBrowserButton;
    private View removeDefaultBrowserInfoButton;
    private ImageView removeDefaultBrowserInfo;
    private TextView setDefaultBrowserText;
    private View defaultBrowserInfoButton;
    private ImageView defaultBrowserInfo;
    private TextView removeBrowsingDataText;

    private void initDefaultBrowserSection(View view) {
        // remove default browser
        removeDefaultBrowserButton = view.findViewById(R.id.preferences_remove_default_browser);
        removeDefaultBrowserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details screen for the package DefaultBrowserManager
                // reports as the current default. When it reports null, the click only logs the
                // event.
                ActivityInfo ai = DefaultBrowserManager.getInstance().getDefaultActivityInfo(getContext());
                if (ai != null) {
                    DefaultBrowserManager.getInstance().openAppDetailsInfo(getContext(), ai.packageName);
                }
                EventLogger.onEvent(getContext(), "Preferences_1");
            }
        });
        removeDefaultBrowserInfo = view.findViewById(R.id.preferences_remove_default_browser_info);
        removeDefaultBrowserInfoButton = view.findViewById(R.id.preferences_remove_default_browser_info_btn);
        removeDefaultBrowserInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the tip image; any state other than GONE, including INVISIBLE, becomes
                // GONE.
                if (removeDefaultBrowserInfo.getVisibility() == View.GONE) {
                    removeDefaultBrowserInfo.setVisibility(View.VISIBLE);
                } else {
                    removeDefaultBrowserInfo.setVisibility(View.GONE);
                }
            }
        });

        // set default browser
        setDefaultBrowserText = view.findViewById(R.id.preferences_set_default_browser);
        setDefaultBrowserText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityInfo ai = DefaultBrowserManager.getInstance().getDefaultActivityInfo(getContext());
                // Starts the set-default flow only when no default handler is reported. In the
                // other states refreshDefaultBrowserState has already disabled this text.
                if (ai == null) {
                    DefaultBrowserManager.getInstance().setDefaultBrowser(getContext());
                }
                EventLogger.onEvent(getContext(), "Preferences_2");
            }
        });
        defaultBrowserInfo = view.findViewById(R.id.preferences_default_browser_info);
        defaultBrowserInfoButton = view.findViewById(R.id.preferences_default_browser_info_btn);
        defaultBrowserInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (defaultBrowserInfo.getVisibility() == View.GONE) {
                    defaultBrowserInfo.setVisibility(View.VISIBLE);
                } else {
                    defaultBrowserInfo.setVisibility(View.GONE);
                }
            }
        });


        view.findViewById(R.id.preferences_view_all_shorcut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), MyShotcutKeyMappingActivity.class));
            }
        });

        // user agent
        userAgentGroup = view.findViewById(R.id.settings_ua_rg);
        pcUserAgentRadio = view.findViewById(R.id.setting_ua_pc);
        ipadUserAgentRadio = view.findViewById(R.id.setting_ua_ipad);
        androidUserAgentRadio = view.findViewById(R.id.setting_ua_android);
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        // Stored codes are 1 for Android, 2 for PC (the default when unset) and 3 for iPad. Any
        // unrecognised value falls through to the PC radio. The radio is restored before the group
        // listener is attached, so loading writes nothing.
        int loadUa = prefs.getInt("DefaultLoadUA", 2);
        if (loadUa == 1) {
            androidUserAgentRadio.setChecked(true);
        } else if (loadUa == 3) {
            ipadUserAgentRadio.setChecked(true);
        } else {
            pcUserAgentRadio.setChecked(true);
        }
        userAgentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio id back to the same codes and saves with commit(), which
                // writes synchronously before the listener returns.
                switch (checkedId) {
                    case R.id.setting_ua_pc:
                        pcUserAgentRadio.setChecked(true);
                        EventLogger.onEvent(getContext(), "setting_ua_swtich", "pc");
                        prefs.edit().putInt("DefaultLoadUA",
                                2).commit();
                        break;
                    case R.id.setting_ua_ipad:
                        ipadUserAgentRadio.setChecked(true);
                        prefs.edit().putInt("DefaultLoadUA",
                                3).commit();
                        EventLogger.onEvent(getContext(), "setting_ua_swtich", "ipad");
                        break;
                    case R.id.setting_ua_android:
                        androidUserAgentRadio.setChecked(true);
                        prefs.edit().putInt("DefaultLoadUA",
                                1).commit();
                        EventLogger.onEvent(getContext(), "setting_ua_swtich", "android");
                        break;
                }
            }

        });
        //广告模块
        adblockSwitch = view.findViewById(R.id.setting_adblock_btn);
        // Ad blocking defaults to on when the preference has never been written.
        boolean adblock_switch = PrefsUtils.getBoolean(getContext(), "adblock_switch", true);
        adblockSwitch.setChecked(adblock_switch);
        adblockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The engine may not exist yet. In that case only an error is logged, but the
                // preference below is still saved, so the choice is not lost.
                if (AdblockHelper.get().getEngine() != null) {
                    AdblockHelper.get().getEngine().setEnabled(isChecked);
                } else {
                    Logger.e("广告引擎初始化未完成");
                }
                PrefsUtils.putBoolean(getContext(), "adblock_switch", isChecked);
                EventLogger.onEvent(getContext(), "Preferences_AdBlock");
            }
        });



        hideStatusBarSwitch = view.findViewById(R.id.setting_hide_status_bar);
        LinearLayout ll_set = view.findViewById(R.id.setting_ll_hide_status_bar);

        // On PhoenixOS the row is hidden, but the switch below is still restored and wired.
        if (AppUtils.isPhoenixOS()) {
            ll_set.setVisibility(View.GONE);
        } else {
            ll_set.setVisibility(View.VISIBLE);
        }
        boolean isOn = PrefsUtils.getBoolean(getContext(), "landscape_hide_statusbar_key", true);
        hideStatusBarSwitch.setChecked(isOn);
        hideStatusBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtils.putBoolean(getContext(), "landscape_hide_statusbar_key", isChecked);
                // Called after the preference write because setHideStatusBar rereads the
                // preference rather than taking isChecked.
                setHideStatusBar();
                EventLogger.onEvent(getContext(), "Preferences_hide_statusbar");
            }
        });

    }

    private RadioGroup userAgentGroup;
    private RadioButton pcUserAgentRadio;
    private RadioButton ipadUserAgentRadio;
    private RadioButton androidUserAgentRadio;

    private Switch adblockSwitch;
    private Switch hideStatusBarSwitch;

    private TextView aboutVersionText;
    private View checkForUpdateButton;

    /**
     * Picks localized tip images, then sets the two default-browser controls for one of three
     * states. With no default reported, only "set" is enabled. When this app is reported as
     * default, "remove" is enabled and "set" is disabled with the already-default text. When
     * another app is the default, "remove" is enabled and "set" is disabled with its normal text.
     */
    private void refreshDefaultBrowserState() {
        boolean isZH = false;
        try {
            String language = Locale.getDefault().getLanguage().toLowerCase();
            // Any language code starting with "zh" selects the _cn images. If the lookup throws,
            // isZH stays false and the other images are used.
            isZH = language.startsWith("zh");
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        removeDefaultBrowserInfo.setImageResource(isZH ? R.drawable.default_browser_tip1_cn : R.drawable.default_browser_tip1);
        defaultBrowserInfo.setImageResource(isZH ? R.drawable.default_browser_tip2_cn : R.drawable.default_browser_tip2);

        ActivityInfo ai = DefaultBrowserManager.getInstance().getDefaultActivityInfo(getContext());
        if (ai == null) {
            removeDefaultBrowserButton.setEnabled(false);
            setDefaultBrowserText.setEnabled(true);
            setDefaultBrowserText.setText(R.string.preferences_set_default_browser_btn);
        } else if (DefaultBrowserManager.getInstance().isDefaultBrowser(getContext(), ai)) {
            removeDefaultBrowserButton.setEnabled(true);
            setDefaultBrowserText.setEnabled(false);
            setDefaultBrowserText.setText(R.string.preferences_set_default_browser_already);
        } else {
            removeDefaultBrowserButton.setEnabled(true);
            setDefaultBrowserText.setEnabled(false);
            setDefaultBrowserText.setText(R.string.preferences_set_default_browser_btn);

        }
    }

    private void initAboutSection(View view) {
        aboutVersionText = view.findViewById(R.id.preferences_about_version);
        checkForUpdateButton = view.findViewById(R.id.preferences_settings_check_for_update);
        checkForUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
        // If the package lookup or formatting throws, the exception is handed to AppUtils and the
        // version label keeps its layout text.
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionText = String.format(getContext().getString(R.string.preferences_about_version), pi.versionName);
            aboutVersionText.setText(versionText);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * Maps engine i to container child i, for wide layouts. Every child is first hidden, unchecked
     * and untagged so rows from an earlier pass do not linger. Engines beyond the child count are
     * dropped. Example: 3 engines and 5 children show children 0 to 2 and leave 3 and 4 hidden.
     */
    private void populateSearchEngines() {
        for (int i = 0; i < searchEngineContainer.getChildCount(); i++) {
            RadioButton childAt = (RadioButton) searchEngineContainer.getChildAt(i);
            childAt.setVisibility(GONE);
            // Any listener left from an earlier pass gets false here and returns early, so the
            // reset changes no preference.
            childAt.setChecked(false);
            childAt.setTag(null);
        }


        ArrayList<SearchEngine> ses = SearchEngineManager.getInstance().getSearchEngines();
        SearchEngine wmse = SearchEngineManager.getInstance().getDefaultSearchEngine();
        for (int i = 0; i < ses.size(); i++) {
            if (i >= searchEngineContainer.getChildCount()) {
                break;
            }

            SearchEngine se = ses.get(i);
            String text = String.format("%1$s ( %2$s )", se.getName(), se.getKeyword());

            RadioButton childAt = (RadioButton) searchEngineContainer.getChildAt(i);
            childAt.setVisibility(VISIBLE);
            childAt.setText(text);
            // The keyword tag lets the check listener find the row of the previous default with
            // findViewWithTag.
            childAt.setTag(se.getKeyword());
            childAt.setChecked(TextUtils.equals(wmse.getKeyword(), se.getKeyword()));
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        return;
                    }
                    SearchEngine wmse = SearchEngineManager.getInstance().getDefaultSearchEngine();
                    String tag = (String) buttonView.getTag();
                    if (TextUtils.equals(wmse.getKeyword(), tag)) {
                        return;
                    }
                    EventLogger.onEvent(getContext(), "setting_search_swtich", tag);
                    SearchEngineManager.getInstance().setDefaultSearchEngine(tag);
                    RadioButton si = searchEngineContainer.findViewWithTag(wmse.getKeyword());
                    si.setChecked(false);
                }
            });
        }
    }

    /**
     * Narrow-layout variant that places engine i on child i*2, leaving odd children hidden. It
     * does not log the switch event. Example: 6 children and 4 engines put engines 0 to 2 on
     * children 0, 2 and 4, then stop at engine 3 because 6 >= 6.
     */
    private void populateSearchEnginesPaired() {
        for (int i = 0; i < searchEngineContainer.getChildCount(); i++) {
            RadioButton childAt = (RadioButton) searchEngineContainer.getChildAt(i);
            childAt.setVisibility(GONE);
            childAt.setChecked(false);
            childAt.setTag(null);
        }


        ArrayList<SearchEngine> ses = SearchEngineManager.getInstance().getSearchEngines();
        SearchEngine wmse = SearchEngineManager.getInstance().getDefaultSearchEngine();
        for (int i = 0; i < ses.size(); i++) {
            if (i * 2 >= searchEngineContainer.getChildCount()) {
                break;
            }

            SearchEngine se = ses.get(i);
            String text = String.format("%1$s ( %2$s )", se.getName(), se.getKeyword());

            RadioButton childAt = (RadioButton) searchEngineContainer.getChildAt(i * 2);
            childAt.setVisibility(VISIBLE);
            childAt.setText(text);
            childAt.setTag(se.getKeyword());
            childAt.setChecked(TextUtils.equals(wmse.getKeyword(), se.getKeyword()));
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        return;
                    }
                    SearchEngine wmse = SearchEngineManager.getInstance().getDefaultSearchEngine();
                    String tag = (String) buttonView.getTag();
                    if (TextUtils.equals(wmse.getKeyword(), tag)) {
                        return;
                    }

                    SearchEngineManager.getInstance().setDefaultSearchEngine(tag);
                    RadioButton si = searchEngineContainer.findViewWithTag(wmse.getKeyword());
                    si.setChecked(false);
                }
            });

        }
    }

    /**
     * Repopulates the search engines only when the width of settings_root changes. The work is
     * posted to the browser root view so it runs after the current layout pass instead of inside
     * it. With a non-Activity context the width is still recorded, but nothing is populated.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (searchEngineContainer == null) {
            return;
        }
        int width = right - left;
        if (width == lastLayoutWidth) {
            return;
        }
        lastLayoutWidth = width;
        if (getContext() instanceof Activity){
            BrowserUi.getInstance((Activity) getContext()).getRootView().post(new Runnable() {
                @Override
                public void run() {
                    // Compares pixels with 540dp converted for this device. Example: where 540dp
                    // is 1080px, a 1200px width gets one engine per row and 900px gets the paired
                    // layout.
                    if (width > AppUtils.dp2px(getContext(), 540.0F)) {
                        populateSearchEngines();
                    } else {
                        populateSearchEnginesPaired();
                    }
                }
            });
        }
    }

    private ProgressDialog updateProgressDialog;
    /**
     * Dismisses a spinner still showing from an earlier check, shows a new one and registers a
     * handler on the shared AppUpdateManager before starting the check, so the result has a
     * handler to reach. Every callback clears the handler again. The spinner is dismissed on
     * error, on up-to-date and on update-found, but onUpdateHandleByClient leaves it showing.
     */
    private void checkForUpdate() {
        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }

        ProgressDialog dialog = new ProgressDialog(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIcon(R.drawable.app_icon);
        dialog.setTitle(R.string.settings_check_for_update);
        dialog.setMessage(getResources().getString(R.string.update_checking_for_update));
        dialog.show();
        updateProgressDialog = dialog;

        AppUpdateManager appUpdateManager = AppUpdateManager.getInstance(getContext());
        appUpdateManager.setResultHandler(new AppUpdateManager.ResultHandler() {
            @Override
            public void onError(int errorCode, String message) {
                // Uses the field rather than the local dialog, so it closes whichever spinner is
                // current when the result arrives.
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }
                appUpdateManager.setResultHandler(null);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAlreadyUpToDate(String message) {
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }
                appUpdateManager.setResultHandler(null);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean isHandleByClient() {
                return false;
            }

            @Override
            public void onUpdateFound(UpdateCheckResult result) {
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }
                appUpdateManager.setResultHandler(null);
            }

            @Override
            public void onUpdateHandleByClient(UpdateCheckResult result) {
                appUpdateManager.setResultHandler(null);
            }
        });
        appUpdateManager.checkForUpdate(true);
    }

    public void setHideStatusBar() {
        // Reads the same key and default (on) that the switch writes, so it reflects the latest
        // toggle.
        boolean isOn = PrefsUtils.getBoolean(getContext(), "landscape_hide_statusbar_key", true);
        // Phoenix下使用phoenix的隐藏状态栏
        PhoenixOsHelper phoenixOsHelper = PhoenixOsHelper.getInstance();
        // When PhoenixOsHelper's main switch is on, the status bar is left untouched here.
        if (phoenixOsHelper != null && phoenixOsHelper.isPhoenixMainSwitchOn()) {
            return;
        }

        // Passes true only when the preference is on and isLandscape reports true; otherwise
        // passes false. The context must be a MelsaVioActivity or the cast throws.
        if (isOn && AppUtils.isLandscape(getContext())) {
            AppUtils.setStatusBarVisibility((MelsaVioActivity) getContext(), true);
        } else {
            AppUtils.setStatusBarVisibility((MelsaVioActivity) getContext(), false);
        }
    }

    private void initLicenseLinks(View view) {
        TextView tos = view.findViewById(R.id.preferences_terms_of_service);
        TextView privacy = view.findViewById(R.id.preferences_privacy_policy);
        // setFlags replaces every paint flag with only the underline flag.
        tos.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), LicenseTermsActivity.class);
                // The boolean extra tells LicenseTermsActivity which text to open: true for the
                // terms-of-service link and false for the privacy link below.
                i.putExtra("license_terms", true);
                getContext().startActivity(i);
            }
        });
        privacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), LicenseTermsActivity.class);
                i.putExtra("license_terms", false);
                getContext().startActivity(i);
            }
        });

    }
}
