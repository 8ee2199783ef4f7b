/*
 * Shows an about screen and a license screen in one layout, switching between them by toggling the
 * visibility of two scroll views. onCreate inflates the layout and gets a stats logger. It then
 * fills the about pane (name, version, slogan, an icon picked from the package name) and the
 * license pane, whose text and entry button depend on which package hosts the page. Clicks are
 * routed by view id. Web links either load in the hosting browser's current tab through
 * BrowserLauncher, which closes this page, or go out as a VIEW intent; any failure shows a toast.
 * Layout changes pick one or two grid columns and side padding from the current width.
 */
package com.melsavio.aboutpage.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.aboutpage.R;
import com.melsavio.aboutpage.adapter.OtherAppAdapter;
import com.melsavio.aboutpage.browser.BrowserLauncher;
import com.melsavio.aboutpage.views.GridViewForScroll;
import com.melsavio.stats.StatsLogger;
import com.melsavio.stats.StatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutPageActivity extends Activity implements View.OnClickListener, View.OnLayoutChangeListener {

	public static final String BROWSER_PHONE_PKG_NAME = "com.melsavio.browser_phone";

	public static final String BROWSER_PAD_PKG_NAME = "com.melsavio.browser";
	public static final String BROWSER_X86_PKG_NAME ="com.melsavio.browser.x86";
	public static final String BROWSER_LITE ="com.melsavio.browser_lite";

	public static final String FILEMANAGER_PKG_NAME_NORMAL = "com.melsavio.filemanager";
	public static final String FILEMANAGER_PKG_NAME_PHONEIXOS = "com.melsavio.filemanager.phoenixos";

	/**
	 * Membership in this set selects the browser license text, shows the license button and maps
	 * the icon to the drawable named "browser".
	 */
	public static final List<String> BROWSER_PKG_NAMES = new ArrayList<String>() {
		{
			add(BROWSER_PAD_PKG_NAME);
			add(BROWSER_PHONE_PKG_NAME);
			add(BROWSER_X86_PKG_NAME);
			add(BROWSER_LITE);
		}
	};

	/**
	 * File-manager packages; together with the demo package name they get the file-manager license
	 * text and a visible license button.
	 */
	public static final List<String> FILEMANAGER_PKG_NAMES = new ArrayList<String>() {
		{
			add(FILEMANAGER_PKG_NAME_PHONEIXOS);
			add(FILEMANAGER_PKG_NAME_NORMAL);
		}
	};

	protected GridViewForScroll gridView;

	protected ScrollView aboutScroller;
	protected ScrollView licenseScroller;

	StatsLogger statsLogger;

	/**
	 * When set, it is refreshed on resume and on focus gain; its notifyDataSetChanged override
	 * re-checks which apps are installed before redrawing.
	 */
	protected OtherAppAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_page_main);
		statsLogger = StatsManager.getStatsLogger(this.getApplicationContext(), StatsManager.LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE);

		// Must follow setContentView, because every findViewById here needs the inflated layout.
		initAboutViews();

		initLicenseViews();

	}

	private void initAboutViews() {
		aboutScroller = (ScrollView) findViewById(R.id.about_scroller);

		gridView = (GridViewForScroll) findViewById(R.id.gridview_other_melsavio_app);

		View backLeft = findViewById(R.id.about_back);
		View backRight = findViewById(R.id.about_back_right);
		Button btn_left = (Button) findViewById(R.id.about_btn_left);
		Button btn_right = (Button) findViewById(R.id.about_btn_right);
		TextView text_version = (TextView) findViewById(R.id.about_text_version);
		TextView url = (TextView) findViewById(R.id.melsavio_url);

		TextView applicationName = (TextView) findViewById(R.id.about_application_name);
		String app_name = getAPPName();
		String app_version = getVersion();
		// The version name fills the format argument of about_version; if getVersion fails, an
		// empty string is inserted.
		String version = getResources().getString(R.string.about_version, app_version);

		backLeft.setOnClickListener(this);
		backRight.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		url.setOnClickListener(this);

		// Listening on the root means column count and padding are recomputed on every size
		// change, such as a rotation, not only once at start.
		findViewById(R.id.about_main).addOnLayoutChangeListener(this);

		findViewById(R.id.about_license_agreement).setOnClickListener(this);

		setAboutPageIcon();

		applicationName.setText(app_name);

		setAPPSub();

		text_version.setText(version);

		String language = Locale.getDefault().getLanguage();
		// Only these two language codes swap the two button backgrounds; every other language
		// keeps left_btn_bg on the left button.
		boolean isRtlLang = language.equals("ar") || language.equals("fa");
		if (isRtlLang) {
			btn_left.setBackgroundResource(R.drawable.right_btn_bg);
			btn_right.setBackgroundResource(R.drawable.left_btn_bg);
		} else {
			btn_left.setBackgroundResource(R.drawable.left_btn_bg);
			btn_right.setBackgroundResource(R.drawable.right_btn_bg);
		}
	}

	private void initLicenseViews() {
		licenseScroller = (ScrollView) findViewById(R.id.license_agreement_scroller);

		findViewById(R.id.license_back_right).setOnClickListener(this);
		findViewById(R.id.license_back).setOnClickListener(this);

		updateLicenseButton();

		updateLicenseInfo();
	}

	/**
	 * A browser package gets the browser license text; a file-manager or demo package gets the
	 * file-manager text; any other package keeps whatever the layout defines.
	 */
	private void updateLicenseInfo() {
		String pkgName = getPackageName();
		if (BROWSER_PKG_NAMES.contains(pkgName)) {
			TextView licenseInfo = (TextView) findViewById(R.id.license_agreement_info);
			licenseInfo.setText(R.string.browser_license_info);
		}else if(FILEMANAGER_PKG_NAMES.contains(pkgName) || pkgName.equals("com.melsavio.aboutpagedemo")){
			TextView licenseInfo = (TextView) findViewById(R.id.license_agreement_info);
			licenseInfo.setText(R.string.filemanager_license_info);
		}
	}

	/**
	 * Uses the same package rules as updateLicenseInfo. The button is only ever made visible here,
	 * never hidden, so other packages keep the layout's initial visibility.
	 */
	private void updateLicenseButton() {
		boolean show = false;
		String pkgName = getPackageName();
		if (BROWSER_PKG_NAMES.contains(pkgName)) {
			show = true;
		}else if(FILEMANAGER_PKG_NAMES.contains(pkgName) || pkgName.equals("com.melsavio.aboutpagedemo")){
			show = true;
		}
		if(show){
			findViewById(R.id.about_license_agreement).setVisibility(View.VISIBLE);
		}
	}

	public void setAboutPageIcon() {

		// 获取包名无此应用时显示默认的图标
		String pkgName = getPackageName();

		// 暂时先分成两只，普通与PHONEIXOS
		if (pkgName.startsWith(getString(R.string.filemanager_package_name_normal))) {
			pkgName = getString(R.string.filemanager_package_name_normal);
		}
		// Icon drawable name is the last dotted segment, for example "com.melsavio.texteditor"
		// becomes "texteditor". A name with no dot is used whole. Any package starting with the
		// normal file-manager name is first reduced to that name, so file-manager variants share
		// one icon.
		String imgId = pkgName.substring(pkgName.lastIndexOf(".") + 1, pkgName.length());

		// Overrides the segment so every browser variant shares one icon;
		// "com.melsavio.browser_lite" would otherwise look up "browser_lite".
		if(BROWSER_PKG_NAMES.contains(pkgName)){
			imgId = "browser";
		}

		int res = getDrawableIdByVar(imgId);

		ImageView mImageView = (ImageView) findViewById(R.id.about_application_icon);
		mImageView.setImageResource(res);
	}

	/**
	 * getIdentifier returns 0 for an unknown name. Both that case and any exception map to
	 * file_large, so callers always get a usable drawable id.
	 */
	public int getDrawableIdByVar(String name) {
		try {
			int id = getResources().getIdentifier(name, "drawable", getPackageName());
			if (id == 0) {
				return R.drawable.file_large;
			} else {
				return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return R.drawable.file_large;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 当activity overlay在另一个窗体的上面时，回到activity需更新状态
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dispatches on the clicked view's id. Any exception from a branch, such as
	 * ActivityNotFoundException when no app handles the VIEW intent, is caught below and shown as
	 * a short toast.
	 */
	@Override
	public void onClick(View v) {
		try {
			int res = v.getId();
			// 点击返回
			if (res == R.id.about_back || res == R.id.about_back_right) {
				finish();
			}
			// 点击左边按键
			else if (res == R.id.about_btn_left) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");

				String pkgName = getPackageName();

				// The phone and lite browsers load the link in their own current tab and close
				// this page; the return skips the intent path below.
				if (pkgName.equals(BROWSER_PHONE_PKG_NAME)) {
					BrowserLauncher.loadCurrentTab(getStringByVar("browser_phone_url"));
					finish();
					return;
				} else if(BROWSER_LITE.equals(pkgName)){
					BrowserLauncher.loadCurrentTab2BrowserLite(getStringByVar("browser_phone_url"));
					finish();
					return;
				}else {
					Uri put;
					// URLs are chosen by package: the file manager matches by prefix so its
					// variants share one link, and unlisted packages fall back to about_btn_url.
					if (pkgName.equals(BROWSER_PAD_PKG_NAME)) {
						put = Uri.parse(getStringByVar("browser_pad_url"));
					} else if (pkgName.startsWith(getString(R.string.filemanager_package_name_normal))) {
						put = Uri.parse(getStringByVar("file_manager_url"));
					} else if (pkgName.equals("com.melsavio.texteditor")) {
						put = Uri.parse(getStringByVar("text_editer_url"));
					} else {
						put = Uri.parse(getStringByVar("about_btn_url"));
					}
					intent.setData(put);

					startActivity(intent);
				}

			}
			// 点击右边按键
			else if (res == R.id.about_btn_right) {

				// The same three-way routing as the left button: the hosting phone browser, then
				// the lite browser, otherwise an external VIEW intent.
				if (BrowserLauncher.isFromBrowserPhone(this)) {
					BrowserLauncher.loadCurrentTab("http://forum.example/");
					finish();
					return;
				} else if (BrowserLauncher.isFromBrowserPhoneLite(this)) {
					BrowserLauncher.loadCurrentTab2BrowserLite("http://forum.example/");
					finish();
					return;
				} else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");

					Uri put = Uri.parse("http://forum.example/");
					intent.setData(put);

					startActivity(intent);
				}
			}
			// 点击网址
			else if (res == R.id.melsavio_url) {


				if (BrowserLauncher.isFromBrowserPhone(this)) {
					BrowserLauncher.loadCurrentTab(getStringByVar("about_btn_url"));
					finish();
					return;
				} else if (BrowserLauncher.isFromBrowserPhoneLite(this)) {
					BrowserLauncher.loadCurrentTab2BrowserLite(getStringByVar("about_btn_url"));
					finish();
					return;
				} else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri melsavioUri = Uri.parse(getStringByVar("about_btn_url"));
					intent.setData(melsavioUri);

					startActivity(intent);

				}
			}else if(R.id.about_license_agreement == res){
				// Both panes live in the same layout, so opening the license is a visibility swap
				// rather than a new activity.
				findViewById(R.id.about_scroller).setVisibility(View.GONE);
				findViewById(R.id.license_agreement_scroller).setVisibility(View.VISIBLE);
			}else if(R.id.license_back == res || R.id.license_back_right == res){
				findViewById(R.id.license_agreement_scroller).setVisibility(View.GONE);
				findViewById(R.id.about_scroller).setVisibility(View.VISIBLE);
			}
		}

		catch (Exception e) {
			Toast.makeText(this,
					getString(R.string.error_need_browser) + "\n" + getString(R.string.error_access_fail),
					Toast.LENGTH_SHORT).show();

		}
	}

	// get the current version
	public String getVersion() {
		String version;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			version = pi.versionName;

		} catch (Exception e) {
			return "";
		}

		return version;
	}


	// get the APP's Name
	public String getAPPName() {
		String APPName;
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			APPName = (String) pm.getApplicationLabel(pi.applicationInfo);
		} catch (Exception e) {
			return "";
		}

		return APPName;
	}

	/**
	 * Resolves a string resource by name at runtime. An unknown name gives id 0, getString then
	 * throws, and the result becomes "unknown".
	 */
	public String getStringByVar(String resName) {
		String result = null;
		try {
			int resId = getResources().getIdentifier(resName, "string", getPackageName());
			result = getResources().getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
			result = "unknown";
		}
		return result;
	}

	public void setAPPSub() {
		TextView textSubName = (TextView) findViewById(R.id.about_application_about_sub);
		textSubName.setText(R.string.app_slogen);
	}

	/**
	 * The root's right edge serves as its width. A width equal to the column threshold still
	 * counts as narrow and gets one column, while padding starts once the width reaches its own
	 * threshold; the two checks are independent.
	 */
	@Override
	public void onLayoutChange(View main, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		LinearLayout contentLayout = (LinearLayout) main.findViewById(R.id.layout_content_gridview);
		if (right <= getResources().getDimensionPixelSize(R.dimen.default_land_width_to_change_gridview)) {
			gridView.setNumColumns(1);
		} else {
			gridView.setNumColumns(2);

		}

		if (right >= getResources().getDimensionPixelSize(R.dimen.default_land_width_to_add_padding_gridview)) {
			int padding = getResources().getDimensionPixelSize(R.dimen.default_land_width_padding);
			contentLayout.setPadding(padding, 0, padding, 0);
		} else {
			contentLayout.setPadding(0, 0, 0, 0);
		}

	}

	/**
	 * While the license pane is visible, Back only returns to the about pane; a second press
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (licenseScroller.getVisibility() == View.VISIBLE) {
			aboutScroller.setVisibility(View.VISIBLE);
			licenseScroller.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}
}
