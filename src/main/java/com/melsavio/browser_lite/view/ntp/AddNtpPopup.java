/*
 * Shows a dialog with three tab pages for adding sites to the new-tab page: manual title and URL
 * entry, the user's bookmarks, and pages visited in the last ten days. The constructor sizes the
 * content, builds the pages, wires the tab strip and loads the set of URLs already on the new-tab
 * page. That set, ntpUrls, is shared state: it is reloaded from NtpDao on construction, on each
 * tab change, after show and after a manual add, and isNtpExist and deleteItemFormMap read and
 * edit it. show clears the inputs, opens the dialog and rebuilds the bookmark and recent lists 100
 * ms later. Dismissing the dialog tells the listener to update its grid.
 */
package com.melsavio.browser_lite.view.ntp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.BookmarkNode;
import com.melsavio.browser_lite.bookmark.NtpChangeRecorder;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.db.dao.NtpDao.NtpItem;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.ui.common.layout.CommonTabViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddNtpPopup {

    private Context context;
    private AddNtpDialog dialog;
    /**
     * Pixel sizes computed once in the constructor and reused for the content view, the dialog and
     * both list pages; width is 600 dp capped at the root view width, height is a fixed 400 dp.
     */
    private int popupWidth;
    private int popupHeight;

    /**
     * Receives update() and ntpGridViewChange() each time the dialog is dismissed, by any route.
     */
    private NtpPageView listener;

    private ViewGroup contentView;

    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    private CommonTabViewPager tabViewPager;

    //tab一：手动添加item
    private View addButton;
    private View cancelButton;
    private EditText titleInput;
    private EditText urlInput;

    //tab二：收藏
    private ViewGroup bookmarkPage;
    private LinearLayout bookmarksContainer;
    private View emptyBookmarksView;

    //tab三：最近阅读
    private ViewGroup recentPage;
    private LinearLayout recentContainer;
    private View emptyRecentView;
    /**
     * Indexed by tab position (0 manual, 1 bookmarks, 2 recent); the pager adapter hands out these
     * same views, so the order must match the tab titles in initTabs.
     */
    private View[] pages = new View[3];
    /**
     * Exact URL strings, with no normalization, so "a.com" and "a.com/" count as different
     * entries.
     */
    private final Set<String> ntpUrls = new HashSet<>();
    /**
     * Bound to the thread that builds the popup, so the delayed refresh in show runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the URLs already shown on the recent page during one refreshRecent pass; used to skip
     * duplicates and to cap the row count.
     */
    private List<String> recentUrls = new ArrayList<>();

    @SuppressWarnings({"deprecation"})
    public AddNtpPopup(Context context, NtpPageView listener) {
        this.context = context;
        this.listener = listener;
        // The cast requires the context to be an Activity.
        int screenWidth = BrowserUi.getInstance((Activity) context).getRootView().getWidth();
        popupWidth = AppUtils.dp2px(context, 600);
        // Example: at density 1.5, 600 dp is 900 px; on a 720 px wide root view the popup width
        // becomes 720.
        if (popupWidth > screenWidth) {
            popupWidth = screenWidth;
        }
        popupHeight = AppUtils.dp2px(context, 400);
        // Inflated with no parent, so its layout params are set by hand on the next lines.
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.add_ntp_mian_view, null);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        contentView.setLayoutParams(relativeParams);
        contentView.measure(popupWidth, popupHeight);

        // Must come after contentView and the sizes are set, because the dialog constructor reads
        // all three.
        dialog = new AddNtpDialog(context);

        // Fills the pages array, which the adapter created in initTabs reads by position.
        initPages();

        initTabs();

        // Loads the existing URLs so the duplicate check works before the first tab change or
        // show.
        updateNTPList();

    }

    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * The keyboard is hidden only while the dialog is visible; dismiss then fires the dismiss
     * listener, which hides it again and notifies the listener.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                AppUtils.setKeyboardVisibility(context, titleInput, false);
            }
            dialog.dismiss();
        }
    }

    private void initPages() {
        View manuallyPage = createManualPage();
        pages[0] = manuallyPage;

        initBookmarkPage();
        pages[1] = bookmarkPage;

        initRecentPage();
        pages[2] = recentPage;
    }

    /**
     * Rebuilds the set from the database; a null or empty list leaves it empty, and null items or
     * empty URLs are skipped.
     */
    public void updateNTPList() {
        ntpUrls.clear();
        List<NtpDao.NtpItem> ntpList = NtpDao.getNtpList(context);
        if (ntpList != null && !ntpList.isEmpty()) {
            for (NtpItem ntp : ntpList) {
                if (ntp != null) {
                    String url = ntp.mUrl;
                    if (!TextUtils.isEmpty(url)) {
                        ntpUrls.add(url);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null item; a null URL is never found because empty URLs are never added
     * to the set.
     */
    public boolean isNtpExist(NtpDao.NtpItem ntpItem) {
        if (ntpItem != null) {
            String url = ntpItem.mUrl;
            if (ntpUrls.contains(url)) {
                return true;
            }
        }
        return false;
    }

    private void initTabs() {
        tabAdapter = new TabPagerAdapter();
        tabViewPager = contentView.findViewById(R.id.tab_view_pager);
        viewPager = tabViewPager.findViewById(R.id.common_viewpager);
        List<String> listString = new ArrayList<>();
        listString.add(context.getResources().getString(R.string.ntp_add_popup_title_manually));
        listString.add(context.getResources().getString(R.string.ntp_add_popup_title_bookmark));
        // Title order must match the pages array: manual, bookmarks, recent.
        listString.add(context.getResources().getString(R.string.ntp_add_popup_title_recently));
        viewPager.setAdapter(tabAdapter);
        tabViewPager.setViewPager(viewPager);
        tabViewPager.setTitles(listString);
        tabViewPager.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                onTabSelected(page);
            }

            @Override
            public void onPageScrolled(int arg0, float v, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Leaving the manual tab hides the keyboard, and the URL set is reloaded so the duplicate
     * check sees adds made since the last load.
     */
    private void onTabSelected(int page) {
        if (page != 0) {
            AppUtils.setKeyboardVisibility(context, titleInput, false);
        }
        updateNTPList();
        if (tabViewPager != null) {
            tabViewPager.setSelectedPage(page);
        }
    }

    /**
     * Clears both inputs so text from an earlier session is not shown again.
     */
    public void show() {
        if (titleInput != null) {
            titleInput.setText("");
        }
        if (urlInput != null) {
            urlInput.setText("");
        }
        dialog.show();
        // Reloads the URL set and rebuilds both list pages 100 ms after the dialog opens; the
        // lists are rebuilt from scratch on every show.
        handler.postDelayed(new Runnable() {
            @SuppressWarnings({"static-access"})
            @Override
            public void run() {
                updateNTPList();
                refreshBookmarks();
                refreshRecent();
            }
        }, 100L);
    }

    /**
     * Edits only the in-memory set; the database is not touched, and the next updateNTPList will
     * restore the URL if it is still stored.
     */
    public void deleteItemFormMap(NtpDao.NtpItem ntpItem) {
        if (isNtpExist(ntpItem)) {
            String url = ntpItem.mUrl;
            ntpUrls.remove(url);
        }
    }

    /**
     * Always reports three pages and reuses the prebuilt views; destroyItem detaches a view so
     * that a later instantiateItem can add it to the container again.
     */
    private class TabPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;//tab count
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @SuppressWarnings({"deprecation"})
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages[position];
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class AddNtpDialog extends Dialog {
        @SuppressWarnings({"static-access"})
        public AddNtpDialog(Context context) {
            super(context, R.style.common_dialog);
            setContentView(R.layout.common_dlg);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
            // Replaces the layout set on the line above with the popup content at the computed
            // pixel size.
            setContentView(contentView, params);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            // Runs for the cancel button, a tap outside, back and dismiss() alike, so the listener
            // refreshes the grid whatever the exit path.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg) {
                    if (listener != null) {
                        listener.update();
                        listener.ntpGridViewChange();
                    }
                    try {
                        AppUtils.setKeyboardVisibility(context, titleInput, false);
                    } catch (Exception e) {
                        AppUtils.handleCaughtException(e);
                    }
                }
            });
        }

    }

    /********************************** 以下为手动添加页相关 START ***********************************/
    private View createManualPage() {
        // Both inputs are kept in fields so show, dismiss and the add handler can clear them or
        // hide the keyboard.
        View manualPage = LayoutInflater.from(context).inflate(R.layout.ntp_add_manually, null);
        titleInput = manualPage.findViewById(R.id.bookmark_popup_title);
        urlInput = manualPage.findViewById(R.id.bookmark_popup_url);

        cancelButton = manualPage.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        addButton = manualPage.findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({"static-access"})
            @Override
            public void onClick(View arg0) {
                // Empty defaults mean a failed read ends in the not_empty toast.
                String title = "";
                String url = "";
                try {
                    if (titleInput.getText() != null) {
                        title = titleInput.getText().toString().trim();
                    }
                    if (urlInput.getText() != null) {
                        url = urlInput.getText().toString().trim();
                    }
                } catch (Exception e) {
                }
                // Checks run in order: both fields filled, then the URL must survive
                // smartUrlFilter, then the duplicate check; the raw trimmed URL, not the filtered
                // one, is what gets stored.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    Toast.makeText(context, R.string.not_empty, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(AutocompleteMatcher.smartUrlFilter(url))) {
                    Toast.makeText(context, R.string.url_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    // Defaults to 15 when the preference is unset, so the first manual add gets
                    // order 16 and 16 is saved back.
                    int maxOrder = PrefsUtils.getInt(context, "ntp_max_order", 15);
                    NtpItem item = new NtpItem();
                    item.mTitle = title;
                    item.mUrl = url;
                    //如果已经存在，则直接返回，不进行插入操作
                    if (isNtpExist(item)) {
                        Toast.makeText(context, R.string.already_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The counter is raised and saved only after the duplicate check passes, so a
                    // rejected add does not consume an order number.
                    item.mOrderNumber = ++maxOrder;
                    PrefsUtils.putInt(context, "ntp_max_order", maxOrder);
                    NtpDao.insertNtpItem(context, item);
                    NtpChangeRecorder.getInstance(context).setChanged();
                    if (titleInput != null) {
                        titleInput.setText("");
                    }
                    if (urlInput != null) {
                        urlInput.setText("");
                    }
                    // Reloading the set makes a second add of the same URL report already_exist.
                    updateNTPList();
                    Toast.makeText(context, R.string.ntp_add_popup_add_successed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return manualPage;
    }
    /********************************** 以下为手动添加页相关 END *************************************/

    /********************************** 以下为收藏添加页相关 START ***********************************/
    private void initBookmarkPage() {
        // The same layout is used for the recent page; each has its own empty view and row
        // container.
        bookmarkPage = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.add_ntp_container, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        bookmarkPage.setLayoutParams(params);
        emptyBookmarksView = bookmarkPage.findViewById(R.id.empty_view);
        bookmarksContainer = bookmarkPage.findViewById(R.id.bookmarks_container);
    }

    /**
     * Keeps only bookmarks whose URL passes smartUrlFilter but stores the bookmark's raw URL; a
     * null bookmark list gives an empty list, never null.
     */
    private List<NtpDao.NtpItem> loadBookmarks() {
        List<NtpDao.NtpItem> bookmarkList = new ArrayList<NtpDao.NtpItem>();
        List<BookmarkNode> rawBookmarkList = BookmarkManager.getInstance(context).getAllUrlBookmarks(context);
        if (rawBookmarkList != null) {
            for (BookmarkNode bookmark : rawBookmarkList) {
                String url = AutocompleteMatcher.smartUrlFilter(bookmark.getUrl());
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                NtpDao.NtpItem ntp = new NtpDao.NtpItem();
                ntp.mTitle = bookmark.getTitle();
                ntp.mUrl = bookmark.getUrl();
                bookmarkList.add(ntp);
            }
        }
        return bookmarkList;
    }

    /**
     * Clears the container first, so each call shows the current bookmarks exactly once; rows are
     * inflated with the container for layout params but attached by addView, and each receives
     * this popup.
     */
    @SuppressWarnings({"static-access"})
    private void refreshBookmarks() {
        bookmarksContainer.removeAllViews();
        List<NtpDao.NtpItem> bookmarkList = loadBookmarks();
        if (bookmarkList.size() == 0) {
            emptyBookmarksView.setVisibility(View.VISIBLE);
            return;
        }
        emptyBookmarksView.setVisibility(View.GONE);
        for (NtpDao.NtpItem ntp : bookmarkList) {
            AddNtpTreeUrlItem treeUrlItem = (AddNtpTreeUrlItem) LayoutInflater.from(context).inflate(R.layout.add_ntp_item, bookmarksContainer, false);
            treeUrlItem.initialize(ntp, 20, this);
            bookmarksContainer.addView(treeUrlItem);
        }
    }

    /********************************** 以下为收藏添加页相关 END *************************************/


    /********************************** 以下为最近阅读添加页相关 START ******************************/
    private void initRecentPage() {
        // Built the same way as the bookmark page.
        recentPage = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.add_ntp_container, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        recentPage.setLayoutParams(params);
        emptyRecentView = recentPage.findViewById(R.id.empty_view);
        recentContainer = recentPage.findViewById(R.id.bookmarks_container);
    }

    /**
     * The window is 10 days: 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, which fits in an int
     * before being subtracted from the current time. Rows with null records, empty URLs or URLs
     * already shown are skipped, and the loop stops once 60 distinct URLs are listed.
     */
    @SuppressWarnings({"static-access"})
    private void refreshRecent() {
        long daysAgo = System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000;
        ArrayList<BrowseRecord> historyList = queryRecentHistory(context, daysAgo, "created");
        recentUrls.clear();
        recentContainer.removeAllViews();
        if (historyList != null && historyList.size() > 0) {
            emptyRecentView.setVisibility(View.GONE);
            for (BrowseRecord info : historyList) {
                if (info == null) {
                    continue;
                }
                String url = info.getUrl();
                if (TextUtils.isEmpty(url) || recentUrls.contains(info.getUrl())) {
                    continue;
                }
                if (recentUrls.size() >= 60) {
                    break;
                }
                NtpItem item = new NtpItem();
                item.mTitle = info.getTitle();
                item.mUrl = url;
                addRecentView(item);
                recentUrls.add(url);
            }
        } else {
            emptyRecentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an empty list rather than null when the query fails or finds nothing; any exception
     * ends the read early, keeping the records collected so far, and the cursor is closed in every
     * case.
     */
    private ArrayList<BrowseRecord> queryRecentHistory(Context context, long startTime, String orderBy) {
        ArrayList<BrowseRecord> list = new ArrayList<>();
        // orderBy is the time column: rows from startTime on, sorted with a row limit, e.g.
        // "created desc limit 50", so at most the 50 newest of them come back.
        String order = orderBy + " desc limit 50";
        Cursor cursor = null;
        try {
            // The selection compares the orderBy column against startTime passed as a string
            // argument, so the same column both filters and sorts the rows.
            cursor = context.getContentResolver().query(
                    BrowserProviderContract.HistoryContract.CONTENT_URI,
                    BrowserProviderContract.HistoryContract.PROJECTION, orderBy + " >= ?",
                    new String[]{String.valueOf(startTime)}, order);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    BrowseRecord record = BrowseRecord.getRecordInfoFromHistory(cursor);
                    if (record != null) {
                        list.add(record);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            CursorUtils.closeCursor(cursor);
        }
        return list;
    }

    /**
     * Inflated against the recent container for its layout params, then attached by addView, and
     * handed this popup.
     */
    @SuppressWarnings({"static-access"})
    private void addRecentView(NtpItem item) {
        AddNtpTreeUrlItem treeUrlItem = (AddNtpTreeUrlItem) LayoutInflater.from(context).inflate(R.layout.add_ntp_item, recentContainer, false);
        treeUrlItem.initialize(item, 20, this);
        recentContainer.addView(treeUrlItem);
    }

    /********************************** 以上为最近阅读添加页相关 END ********************************/
}
