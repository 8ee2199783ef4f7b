/*
 * Keeps the browser's open tabs in one process-wide list, tracks which tab is in front and which
 * was in front before it, and tells registered observers and the tab-count display when a tab is
 * added, selected or removed. New tabs pass a count check and then addTabAt, which restores an
 * optional history, inserts at a clamped position and notifies. Removing the current tab can
 * select a neighbour. Tab histories, the current index and the previously visible index are
 * written as JSON to a file in the app's files directory; restoreSaveTabStates reads them back,
 * appends the tabs and selects one after a short delay on the main thread. getInstance must run
 * first, because it sets the file path and the memory-based tab limit.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.dao.UaSwitchDb;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DeviceUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.webview.ActionHandler;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.browser_lite.webview.TabHistory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.chrome.shell.ClosedTabHistory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabManager {
	
	private static final String TAG = "e";

	public static final int MAX_TAB_NUMBER = 12;

	/** 标签页数量达到此值后不再允许新建 */
	private static final int MAX_NEW_TAB_LIMIT = 40;

	/**
	 * ! 当前的窗口页面列表里在 ！！添加！！ 一个新窗口时，将这个新窗口添加在当前选中页面的 左侧。
	 */
	public static final int ADD_TAB_FROM_CURRENTTAB_LEFT = 1;

	/**
	 * ! 当前的窗口页面列表里在 ！！添加！！ 一个新窗口时，将这个新窗口添加在当前选中页面的 右侧。
	 */
	public static final int ADD_TAB_FROM_CURRENTTAB_RIGHT = 0;
	
	public static final int ADD_TAB_FROM_END = 2;

	/**
	 * -1 means not yet computed; getMaxTabLimit fills it once. Until then checkIfCanOpenMoreTab
	 * compares against -1 and returns false.
	 */
	private static int maxTabLimit = -1;
	private static TabManager sInstance;
	private static Object instanceLock = new Object();
	/**
	 * Set only by the first getInstance call; every save, delete and restore builds its File from
	 * it.
	 */
	private static String savedStatesPath;

	ActionHandler actionHandler;
	
	/** 记录浏览器所有的TAB */
	private CopyOnWriteArrayList<BrowserTab> tabs = new CopyOnWriteArrayList<BrowserTab>();

	/** 记录当前所在的TAB */
	private BrowserTab currentTab;

	/**
	 * Previous foreground tab, set by setCurrentTab, cleared when that tab is removed, and saved
	 * with the tab states.
	 */
	private BrowserTab lastVisibleTab = null;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Observers receive addTab, selectTab and removeTab calls; removeAllTabs clears this list, so
	 * observers must register again afterwards.
	 */
	private CopyOnWriteArrayList<org.chromium.chrome.shell.TabManager> tabObservers = new CopyOnWriteArrayList<org.chromium.chrome.shell.TabManager>();
	
	private boolean huaweiMultiWindow = false;

	/**
	 * Computed once from total memory, so only the first caller's context counts. For example,
	 * 3072 MB gives 45, 2048 MB gives 30 and 1024 MB gives 15.
	 */
	public static int getMaxTabLimit(Context context) {
		if(maxTabLimit < 0){
			double memSize = DeviceUtils.getTotalMemSizeInMb(context);
			if(memSize >= 2560){
				maxTabLimit = 45;
			}else if(memSize >= 1536){
				maxTabLimit = 30;
			}else{
				maxTabLimit = 15;
			}
		}
		return maxTabLimit;
	}
	
	public static final int getNewTabPosition(){
		return ADD_TAB_FROM_END;
	}

	/**
	 * Double-checked locking; the file path and tab limit come from the context of the first call
	 * only.
	 */
	public static TabManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (instanceLock) {
				if (sInstance == null) {
					sInstance = new TabManager();
					savedStatesPath = context.getFilesDir() + File.separator + SAVED_TAB_STATES_FILE_NAME;
					getMaxTabLimit(context);
				}
			}
		}
		return sInstance;
	}

	public void setDefaultActionHandler(ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}

	/* 设置监听器 */

	public void addTabObserver(org.chromium.chrome.shell.TabManager tabObserver) {
		tabObservers.add(tabObserver);
	}

	/* 创建Tab */

	public BrowserTab createTab(Context context, int tabPosition) {
		if (tabs.size() >= MAX_NEW_TAB_LIMIT) {
			if (null!= context) {
				Toast.makeText(context, context.getResources().getString(R.string.opean_limit_page_mum), Toast.LENGTH_SHORT).show();
			}
			return null;
		}
		return addTabAt(context, tabPosition, null, true);
	}

	/**
	 * A negative position appends, and a position past the end is clamped. With 3 tabs, position 7
	 * inserts at index 3. The count goes to BrowserUi with the Activity only when the context is
	 * one. currentTab is not changed here; selection is left to observers through the switch flag.
	 */
	private BrowserTab addTabAt(Context activity, int position, TabHistory tabState, boolean isSwicth) {
		BrowserTab tab = new BrowserTab(activity);
		tab.restoreTabHistory(tabState, false);
		tab.setActionListener(actionHandler);
		if (position < 0) {
			tabs.add(tab);
		} else {
			if (position > tabs.size()) {
				position = tabs.size();
			}
			tabs.add(position, tab);
		}
		if (activity instanceof Activity) {
			BrowserUi.getInstance((Activity) activity).setTabSize(this.getTabCount());
		} else {
			BrowserUi.getInstance(null).setTabSize(this.getTabCount());
		}

		for (org.chromium.chrome.shell.TabManager tabObserver : tabObservers) {
			tabObserver.addTab(tab, isSwicth, huaweiMultiWindow);
		}

		return tab;
	}

	/**
	 * Uses the memory-based limit, not the fixed 40-tab cap that createTab checks.
	 */
	public boolean checkIfCanOpenMoreTab(){
		if(getTabCount() < maxTabLimit){
			return true;
		}else {
			return false;
		}
	}

	public int getTabIndex(BrowserTab tab) {
		return tabs.indexOf(tab);
	}

	/**
	 * Ids are tab hashCode values; the first match in list order wins, and null means none
	 * matched.
	 */
	public BrowserTab getTabById(int id) {
		for (BrowserTab tab : tabs) {
			if (tab.hashCode() == id) {
				return tab;
			}
		}
		return null;
	}

	/* 获取当前状态 */

	public BrowserTab getCurrentTab() {
		return currentTab;
	}
	
	/* 获取当前tab的url*/
	
	public String getCurrentUrl() {
		if (currentTab != null) {
			return currentTab.getUrl();
		} else {
			return null;
		}
	}

	/* 设置当前TAB */

	public void setCurrentTab(BrowserTab tab) {
		if (tabs.indexOf(tab) < 0) {
			return;
		}

		if (tab == currentTab) {
			return;
		}

		if (currentTab != null) {
			currentTab.setForeground(false);
			lastVisibleTab = currentTab;
		}

		currentTab = tab;
		tab.setForeground(true);
		for (org.chromium.chrome.shell.TabManager tabObserver : tabObservers) {
			tabObserver.selectTab(tab);
		}

		resumeAllTabs();
	}

	/**
	 * An index out of range is ignored without error.
	 */
	public void setCurrentTabByIndex(int index) {
		if (index < 0 || index >= tabs.size()) {
			return;
		}

		BrowserTab tab = tabs.get(index);
		if (tab != currentTab) {
			setCurrentTab(tab);
		}
	}

	public void cleanLastVisibleTabInfo() {
		lastVisibleTab = null;
	}

	public BrowserTab getLastVisibleTab() {
		return lastVisibleTab;
	}

	/* 删除TAB */

	public void removeAllTabs() {
		for (BrowserTab tab : tabs) {
			tab.destroy();
		}

		tabs.clear();
		lastVisibleTab = null;
		currentTab = null;
		BrowserUi.getInstance(null).setTabSize(this.getTabCount(), true);
		tabObservers.clear();
	}

	public BrowserTab removeTab(BrowserTab tab, boolean selectNeighbor, boolean pushClosedTab) {
		return removeTab(tab, selectNeighbor, pushClosedTab, false);

	}

	/**
	 * When only one tab is left and it is not on the home page, it is kept: its URL goes to
	 * ClosedTabHistory and it loads about:blank, with no observer call. Otherwise the URL is read
	 * before destroy. When the current tab is removed, the tab at index-1 is selected, or index 0
	 * if the first tab was removed. With A,B,C and current B removed, A is selected. With A
	 * removed, B now sits at index 0. Returns null if the tab is not listed.
	 */
	public BrowserTab removeTab(BrowserTab tab, boolean selectNeighbor, boolean pushClosedTab,  boolean needFinish) {
		if (tabs.size() == 1 && !tab.isShowingHomePage()) {
			ClosedTabHistory.getInstance().closeTab(tab.getUrl());
			tab.loadUrl("about:blank");
			return tab;
		}
		boolean wasCurrent = false;
		int index = tabs.indexOf(tab);
		if (index >= 0) {
			tab = tabs.remove(index);
			if (tab != null) {
				String url = "";
				url = tab.getUrl();
				tab.destroy();

				wasCurrent = currentTab == tab;
				if (wasCurrent) {
					currentTab = null;
				}

				if (lastVisibleTab == tab) {
					lastVisibleTab = null;
				}

				if (wasCurrent && selectNeighbor && tabs.size() > 0) {
					if (index > 0) {
						setCurrentTabByIndex(index - 1);
					} else {
						setCurrentTabByIndex(0);
					}
				}

				BrowserUi.getInstance(null).setTabSize(this.getTabCount());

				for (org.chromium.chrome.shell.TabManager tabObserver : tabObservers) {
					tabObserver.removeTab(tab, url, pushClosedTab, needFinish);
				}

				return tab;
			}
		}

		return null;
	}

	public BrowserTab removeTab(BrowserTab tab, boolean selectNeighbor) {
		return removeTab(tab, selectNeighbor, true);
	}

	public int getTabCount() {
		return tabs.size();
	}

	/**
	 * Returns the live list, so changes made through it change the manager's tabs directly.
	 */
	public List<BrowserTab> getAllTabs() {
		return tabs;
	}

	public BrowserTab getTabByIndex(int index) {
		return tabs.get(index);
	}

	/**
	 * -1 when there is no current tab.
	 */
	public int getCurrentTabIndex() {
		return tabs.indexOf(currentTab);
	}

	/* 暂停TAB的WEBVIEW */

	public void pauseCurrentTab() {
		if (currentTab != null) {
			currentTab.callOnPause();
		}
	}
	
	/**
	 * Acts only on the current tab, pausing both it and the timers.
	 */
	public void pauseAllTabs() {
		if (currentTab != null) {
			currentTab.callOnPause();
			currentTab.pauseTimers();
		}
	}

	public void resumeCurrentTab() {
		if (currentTab != null) {
			currentTab.callOnResume();
		}
	}
	
	public void resumeAllTabs() {
		if (currentTab != null) {
			currentTab.callOnResume();
			currentTab.resumeTimers();
		}
	}

	public void stopCurrentTab() {
		if (currentTab != null) {
			currentTab.stop();
		}
	}
	
	public void currentPageUp(boolean top){
		if(currentTab != null){
			currentTab.pageUp(top);
		}
	}
	
	public void currentPageDown(boolean bottom){
		if(currentTab != null){
			currentTab.pageDown(bottom);
		}
	}

	public void setNightMode(boolean night){
		if(tabs != null){
			for(BrowserTab tab : tabs){
				tab.setNightMode(night);
			}
		}
	}
	
	/* 保持Web STATE到文件 */
	public synchronized void saveAllTabStates(Context context, BrowserTab excludeTab) {
		if (tabs.size() <= 0) {
			return;
		}
		List<BrowserTab> allTabs = new ArrayList<BrowserTab>(tabs);
		BrowserTab currentTab = getCurrentTab();
		BrowserTab lastVisibleTab = getLastVisibleTab();
		boolean needSaveLastVisibleTab = lastVisibleTab != null && lastVisibleTab != currentTab;
		int currentTabIndex = allTabs.indexOf(currentTab);
		if (excludeTab != null) {
			boolean removeSuccess = allTabs.remove(excludeTab);
			if (removeSuccess) {
				if (excludeTab == currentTab) {
					if (needSaveLastVisibleTab) {
						currentTabIndex = allTabs.indexOf(lastVisibleTab);
						needSaveLastVisibleTab = false;
					} else {
						if (currentTabIndex > 0) {
							currentTabIndex--;
						} else if (allTabs.size() > 0) {
							currentTabIndex = allTabs.size() - 1;
						} else {
							currentTabIndex = -1;
						}
					}
				} else {
					currentTabIndex = allTabs.indexOf(currentTab);
				}
			}
		}

		// The separate last-visible index is dropped when that tab is the one excluded.
		if (needSaveLastVisibleTab) {
			needSaveLastVisibleTab = this.lastVisibleTab != excludeTab;
		}

		int lastVisibleTabIndex = needSaveLastVisibleTab ? tabs
				.indexOf(this.lastVisibleTab) : -1;

		List<TabHistory> tabHistoryList = new ArrayList<TabHistory>(
				allTabs.size());
		for (BrowserTab tab : allTabs) {
			// A null history is replaced by a blank one so that positions in the saved array keep
			// matching the saved indexes.
			TabHistory tabHistory = tab.saveTabHistory();
			if (tabHistory == null) {
				tabHistory = TabHistory.getBlankTabHistory();				
			}
			tabHistory.mCurrentUA = tab.getUseDesktopUserAgent();
			tabHistoryList.add(tabHistory);
		}

		writeTabStates(tabHistoryList, currentTabIndex, lastVisibleTabIndex,
				excludeTab);
	}

	/**
	 * The old file is deleted first, so a negative current index leaves no file and a later
	 * restore returns false. A JSONException is logged, and the partly filled object is still
	 * written, replacing any file contents.
	 */
	private void writeTabStates(List<TabHistory> tabHistoryList,
			int currentTabIndex, int lastVisibleTabIndex, BrowserTab excludeTab) {
		deleteSavedStateFile();

		if (currentTabIndex < 0) {
			return;
		}

		JSONObject json = new JSONObject();		
		try {
			json.put("current_tab_index", currentTabIndex);
			json.put("last_visible_tab_index", lastVisibleTabIndex);
			JSONArray jsonArray = new JSONArray();
			for (TabHistory tabHistory : tabHistoryList) {
				jsonArray.put(tabHistory.toJsonObject());
			}
			json.put("tab_history_array", jsonArray);
		} catch (JSONException e) {
			AppUtils.handleCaughtException(e);
		}
		
		String writeText = json.toString();
		File file = new File(savedStatesPath);
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, false);
			writer.write(writeText);
			writer.flush();
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				AppUtils.handleCaughtException(e);
			}
		}
	}
	
	/**
	 * True only when the file existed and was deleted.
	 */
	public boolean deleteSavedStateFile() {
		File file = new File(savedStatesPath);
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}
	

	/**
	 * Restored tabs are appended after any existing ones, starting at startIndex, and are not
	 * switched to as they are added. A saved mode of -1 takes the per-URL default, with 0 falling
	 * back to the settings default; a tab with an empty URL keeps its mode. Any parse error is
	 * logged and returns false.
	 */
	public synchronized boolean restoreSaveTabStates(final Context context) {
		File file = new File(savedStatesPath);
		if(file.exists()){
			String fileText = FileUtils.readFile(savedStatesPath);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(fileText);
				final int currentTabIndex = jsonObject.getInt("current_tab_index");
				final int lastVisibleTabIndex = jsonObject.getInt("last_visible_tab_index");
				JSONArray jsonArray = jsonObject.getJSONArray("tab_history_array");
				int len = jsonArray.length();
				ArrayList<TabHistory> allTabStates = new ArrayList<TabHistory>();
				for (int i = 0; i < len; i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					TabHistory tabState = TabHistory.fromJsonObject(obj);
					// A tab saved without a back list comes back blank, so the saved indexes
					// still point at the right tabs.
					allTabStates.add(tabState);
				}
	
				final int startIndex = tabs.size();

				if (currentTabIndex >= 0) {
					int count = allTabStates.size();

					if (count > 0) {
						for (int index = 0; index < count; index++) {
							TabHistory tabState = allTabStates.get(index);
							BrowserTab tab = addTabAt(context, startIndex + index, tabState, false);
							if (tabState != null) {
								// -1: 未保存UA，按网址或设置取默认UA
								if (tabState.mCurrentUA == -1) {
									String url = tabState.getCurrentUrl();
									if (TextUtils.isEmpty(url)) {
										continue;
									}
									int defualtUA = UaSwitchDb.getDefualtUA(context, url);
									if (defualtUA == 0) {
										defualtUA = UaSwitchDb.getSettingDefaultUA(context);
									}
									tab.setUserDesktopUserAgent(defualtUA);
								}else{
									tab.setUserDesktopUserAgent(tabState.mCurrentUA);
								}
							}
						}
	
						// Runs 100 ms later on the main thread. If tabs existed before, the tab
						// just before the restored ones is selected: with 2 existing and 3
						// restored at indexes 2 to 4, index 1 is selected. currentTab is cleared
						// first so setCurrentTab does not skip it.
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (startIndex > 0) {
									currentTab = null;
		
									setCurrentTabByIndex(startIndex - 1);
								} else {
									setCurrentTabByIndex(currentTabIndex);
		
									BrowserTab tempTab = null;								
									// A saved index outside the current list leaves no last
									// visible tab.
									if (lastVisibleTabIndex < 0 || lastVisibleTabIndex >= tabs.size()) {
										tempTab = null;
									} else {
										tempTab = tabs.get(lastVisibleTabIndex);
									}
	
									lastVisibleTab = tempTab;
								}
							}
						}, 100);
					}
				}
				// True whenever the file listed at least one tab, even if a negative current index
				// meant no tab was added.
				return allTabStates.size() > 0;
			} catch (Exception e) {
				AppUtils.handleCaughtException(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Exact string match; the first tab in list order wins, and an empty or null URL always gives
	 * null.
	 */
	public BrowserTab getNativeTabByUrl(String url) {
		for (BrowserTab tab : tabs) {
			if (!TextUtils.isEmpty(url) && url.equals(tab.getUrl())) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Takes effect only for tabs added later, since the flag is passed to observers only in
	 * addTabAt.
	 */
	public void setHuaweiMultiWindow(boolean huaweiMultiWindow) {
		this.huaweiMultiWindow = huaweiMultiWindow;
	}

	/**
	 * Resolved against the app's files directory in getInstance.
	 */
	private static final String SAVED_TAB_STATES_FILE_NAME 	= "saved_tab_states.dat";
}
