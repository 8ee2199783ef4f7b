/*
 * Backs a grid of other apps using parallel lists indexed by item position: titles, descriptions,
 * package names, URLs, icons and event names. Installed state is probed through PackageManager at
 * construction and again on every notifyDataSetChanged. bindView uses that state to label each
 * item's button open, download or learn more. Clicking opens the installed app, or sends the
 * item's URL either to the hosting browser's current tab (closing the about activity) or out as a
 * VIEW intent. Each URL path logs a stats event named after the item.
 */
package com.melsavio.aboutpage.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.aboutpage.R;
import com.melsavio.aboutpage.activities.AboutPageActivity;
import com.melsavio.aboutpage.browser.BrowserLauncher;
import com.melsavio.stats.StatsLogger;
import com.melsavio.stats.StatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtherAppAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * These lists must stay index-aligned: getCount uses titles, but installedStates is sized from
	 * packageNames.
	 */
	private List<String> titles;
	private List<String> descriptions;
	private List<String> packageNames;
	private List<String> urls;
	private List<Integer> icons;
	/**
	 * Loaded from R.array.events and read by position, so the array needs an entry for every item
	 * clicked.
	 */
	private List<String> eventNames;
	/**
	 * Boxed so each entry has three states: null (no package to check), true (installed) and false
	 * (not installed).
	 */
	private Boolean[] installedStates;
	private LayoutInflater inflater;

	StatsLogger statsLogger;

	public OtherAppAdapter(List<String> titles, List<String> descriptions, List<String> packageNames,
			List<String> urls, List<Integer> icons, Context context) {
		this.context = context;
		statsLogger = StatsManager.getStatsLogger(this.context.getApplicationContext(), StatsManager.LOGGER_PREF_USE_SYSTEM_PROVIDER_IF_AVAILABLE);
		this.titles = titles;
		this.descriptions = descriptions;
		this.packageNames = packageNames;
		this.urls = urls;
		this.icons = icons;
		eventNames = new ArrayList<String>(Arrays.asList(this.context.getResources().getStringArray(R.array.events)));

		installedStates = new Boolean[this.packageNames.size()];
		// Index 0 starts as true; the check below overwrites it unless that entry's package name
		// is the literal "null".
		installedStates[0] = true;
		this.inflater = LayoutInflater.from(this.context);

		checkInstalledPackages();
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which records false.
	 * Entries named "null" are skipped and keep their previous value, and i advances for every
	 * entry so the states stay aligned with positions.
	 */
	private void checkInstalledPackages() {
		int i = 0;
		for (String packageName : packageNames) {
			if (!packageName.equals("null")) {
				try {
					PackageManager pm = context.getPackageManager();
					pm.getPackageInfo(packageName, 0);
					installedStates[i] = true;
				} catch (PackageManager.NameNotFoundException e) {
					installedStates[i] = false;
				}
			}
			i++;
		}
	}

	/**
	 * Re-probing here means that returning after installing an app flips its button from download
	 * to open.
	 */
	@Override
	public void notifyDataSetChanged() {
		checkInstalledPackages();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A view is inflated only when none is recycled. bindView then resets every field, because a
	 * recycled view still shows the previous item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.other_app_grid_item, parent, false);
			convertView.setTag(new ViewHolder(convertView));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		bindView(position, holder);

		return convertView;
	}

	private void bindView(int position, ViewHolder holder) {

		holder.imageView.setImageResource(icons.get(position));
		holder.titleView.setText(titles.get(position));
		holder.introView.setText(descriptions.get(position));
		// The package and position travel on the button itself, so the single shared onClick can
		// tell which item was pressed.
		holder.actionButton.setTag(R.id.app_package_name, packageNames.get(position));
		holder.actionButton.setTag(R.id.item_position, position);
		if (installedStates[position] != null) {
			if (installedStates[position]) {
				holder.actionButton.setText(R.string.open_other_app);
				holder.actionButton.setTag(R.id.is_app_already_installed, true);
			} else {
				holder.actionButton.setText(R.string.download_other_app);
				holder.actionButton.setTag(R.id.is_app_already_installed, false);
			}
		} else
			holder.actionButton.setText(R.string.to_understand);
		holder.actionButton.setOnClickListener(this);
	}

	protected class ViewHolder {
		private ImageView imageView;
		private TextView titleView;
		private TextView introView;
		private Button actionButton;

		public ViewHolder(View view) {
			imageView = (ImageView) view.findViewById(R.id.image_in_gridview_item);
			titleView = (TextView) view.findViewById(R.id.title_in_gridview_item);
			introView = (TextView) view.findViewById(R.id.introduce_in_gridview_item);
			actionButton = (Button) view.findViewById(R.id.button_in_gridview_item);
		}
	}

	/**
	 * Installed apps open through their launch intent. Otherwise the URL goes to the phone, lite
	 * or pad browser, checked in that order and each closing the activity, or into the VIEW
	 * intent. Events are named from the upper-cased event entry, so an entry "notes" logs
	 * "ABOUT:DOWNLOAD:NOTES", or "ABOUT:RECOM:VIEW:NOTES" when the state is null.
	 */
	@Override
	public void onClick(View v) {
		try {
			Button button = (Button) v;
			String packageName = (String) button.getTag(R.id.app_package_name);
			int position = (int) button.getTag(R.id.item_position);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (installedStates[position] != null) {
				if (installedStates[position]) {
					intent.setAction(null);
					Intent other_app_intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
					intent = other_app_intent;

				} else {
					if (BrowserLauncher.isFromBrowserPhone(context)) {
						BrowserLauncher.loadCurrentTab(urls.get(position));
						((AboutPageActivity) context).finish();
						String eventName = "ABOUT:DOWNLOAD:" + eventNames.get(position).toUpperCase();
						statsLogger.logEvent(eventName, "", "", 0);
						return;
					} else if (BrowserLauncher.isFromBrowserPhoneLite(context)) {
						BrowserLauncher.loadCurrentTab2BrowserLite(urls.get(position));
						((AboutPageActivity) context).finish();
						String eventName = "ABOUT:DOWNLOAD:" + eventNames.get(position).toUpperCase();
						statsLogger.logEvent(eventName, "", "", 0);
						return;
					} else if (BrowserLauncher.isFromBrowserPad(context)) {
						BrowserLauncher.loadCurrentTabBrowserPad(context, urls.get(position));
						((AboutPageActivity) context).finish();
						String eventName = "ABOUT:DOWNLOAD:" + eventNames.get(position).toUpperCase();
						statsLogger.logEvent(eventName, "", "", 0);
						return;
					} else {
						Uri downloadFile = Uri.parse(urls.get(position));
						intent.setData(downloadFile);

						String eventName = "ABOUT:DOWNLOAD:" + eventNames.get(position).toUpperCase();
						statsLogger.logEvent(eventName, "", "", 0);

					}

				}

			} else {
				if (BrowserLauncher.isFromBrowserPhone(context)) {
					BrowserLauncher.loadCurrentTab(urls.get(position));
					String eventName = "ABOUT:RECOM:VIEW:" + eventNames.get(position).toUpperCase();
					statsLogger.logEvent(eventName, "", "", 0);
					((AboutPageActivity) context).finish();
					return;
				} else if (BrowserLauncher.isFromBrowserPhoneLite(context)) {
					BrowserLauncher.loadCurrentTab2BrowserLite(urls.get(position));
					String eventName = "ABOUT:RECOM:VIEW:" + eventNames.get(position).toUpperCase();
					statsLogger.logEvent(eventName, "", "", 0);
					((AboutPageActivity) context).finish();
					return;
				} else {
					Uri download = Uri.parse(urls.get(position));
					intent.setData(download);

					String eventName = "ABOUT:RECOM:VIEW:" + eventNames.get(position).toUpperCase();
					statsLogger.logEvent(eventName, "", "", 0);
				}

			}
			// A single launch point serves both the launch intent and the VIEW-intent fallbacks.
			context.startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(context,
					context.getString(R.string.error_need_browser) + "\n" + context.getString(R.string.error_access_fail),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Scans the installed-package list, including packages flagged with GET_UNINSTALLED_PACKAGES,
	 * and returns true on the first exact name match.
	 */
	public boolean seachForPackage(Context context, String packageName) {

		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (packageName.equals(p.packageName)) {
				return true;
			}
		}
		return false;
	}

}
