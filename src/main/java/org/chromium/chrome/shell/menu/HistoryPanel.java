/*
 * Builds a 300dp-wide, right-aligned panel that lists browsing history and lets the user search,
 * delete or clear it. Each call to getView creates a fresh HistoryAdapter, starts the cursor
 * loader that feeds it, and returns the panel in list mode with an empty search box. Loader
 * results go into the adapter through onLoadFinished. Text typed in search mode filters the
 * adapter, and the match count is reported in onFilterComplete. After a delete or clear, the list
 * is reloaded or refiltered. onDestroy releases the loader so the next getView starts it again.
 */
package org.chromium.chrome.shell.menu;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.downloadlist.HistoryAdapter;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.BrowsingDataRemover;

public class HistoryPanel implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
        View.OnClickListener, Filter.FilterListener, HistoryAdapter.OnDeleteHistoryListener,
        BrowsingDataRemover.ClearFinishListener {

    /**
     * The context must be an Activity for the loader to run, because every LoaderManager call here
     * is guarded by an instanceof Activity check.
     */
    public HistoryPanel(Context context) {
        this.context = context;
        int panelWidth = AppUtils.dp2px(this.context, 300.0f);
        rootView = (ViewGroup) LayoutInflater.from(this.context).inflate(
                R.layout.activity_history, null, false);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                panelWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        initViews();
    }

    /**
     * Only looks up views and attaches click and key listeners; the adapter is not created until
     * setupAdapter runs from getView, so the key listener below needs getView to have been called
     * first.
     */
    private void initViews(){
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        emptyView = rootView.findViewById(android.R.id.empty);

        searchPanel = rootView.findViewById(R.id.search_panel);
        searchInput = (EditText) rootView.findViewById(R.id.search_key);
        searchClear = rootView.findViewById(R.id.search_clear);
        searchResult = (TextView) rootView.findViewById(R.id.search_result);
        startSearchButton  = (TextView) rootView.findViewById(R.id.btn_start_search);
        actionLayout = (FrameLayout) rootView.findViewById(R.id.fl_action);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.btn_container);

        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        startSearchButton.setOnClickListener(this);

        // Enter / D-pad center opens the selected history entry in the current tab
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so a single press opens the entry once; the method
                // still returns false, which lets the event reach other handlers.
                if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode)
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    int selectItem = listView.getSelectedItemPosition();
                    if (selectItem < 0 || selectItem > adapter.getCount()) {
                        return false;
                    }
                    BrowseRecord item = adapter.getItem(selectItem);
                    if (item == null) {
                        return false;
                    }
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab(item.getUrl());
                    RightPanelManager.getInstance(v.getContext()).hideContent();
                }
                return false;
            }
        });
    }

    /**
     * initLoader reuses an existing loader with this id if the LoaderManager still holds one, and
     * creates one through onCreateLoader otherwise. The empty filter call starts the new adapter
     * unfiltered.
     */
    private void setupAdapter() {
        adapter = new HistoryAdapter(context);
        listView.setAdapter(adapter);

        if (context instanceof Activity) {
            ((Activity) context).getLoaderManager().initLoader(HISTORY_LOGGER, null, this);
        }
        adapter.getFilter().filter("");
        searchInput.addTextChangedListener(this);
        searchClear.setOnClickListener(this);
        adapter.setOnDeleteHistoryListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. btn_clear opens the browsing-data dialog, which calls back
        // onClearFinish, and btn_start_search switches to search mode.
        switch (v.getId()) {
            case R.id.btn_clear:
                BrowsingDataRemover.show(context, HistoryPanel.this);
                break;
            case R.id.btn_start_search:
                showSearchMode();
                break;
            case R.id.search_clear:
                // The first tap on search_clear empties the text, and a tap on an already empty
                // box leaves search mode altogether.
                if (TextUtils.isEmpty(searchInput.getText())) {
                    resetSearch();
                } else {
                    searchInput.setText("");
                }
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Blank or whitespace-only text returns without filtering, so the previous filter stays in
        // place; only resetSearch or getView restores the full list.
        if (s.toString().trim().length() == 0) {
            return;
        }
        adapter.getFilter().filter(s.toString().trim(), this);
    }

    @Override
    public void onFilterComplete(int count) {
        searchResult.setVisibility(View.VISIBLE);
        // The history_result resource gets two format arguments, the match count and the trimmed
        // query. For 3 matches for "news", it is formatted with (3, "news").
        String result = context.getResources().getString(R.string.history_result,
                count, searchInput.getText().toString().trim());
        searchResult.setText(result);
    }

    @Override
    public void onClearFinish() {
        resetSearch();
    }

    @Override
    public void onDeleteFinish() {
        // With no query, the loader is restarted so the adapter gets a fresh cursor from the
        // provider. With a query, the same filter is run again so the shown count reflects the
        // deletion.
        String text = searchInput.getText().toString().trim();
        if (text.length() == 0) {
            if (context != null && context instanceof Activity) {
                ((Activity) context).getLoaderManager().restartLoader(HISTORY_LOGGER, null, this);
            }
        } else {
            adapter.getFilter().filter(text, this);
        }
    }

    /**
     * setupAdapter runs on every call, so each display gets a new adapter bound to the list.
     */
    public View getView() {
        setupAdapter();
        showListMode();
        searchInput.setText("");
        return rootView;
    }

    /**
     * Returns to list mode, clears the query and asks the adapter for its unfiltered contents.
     */
    private void resetSearch() {
        showListMode();
        searchInput.setText("");
        // The handler is created lazily on the calling thread, which is the UI thread for both
        // callers, the click handler and onClearFinish.
        if (handler == null) {
            handler = new Handler();
        }
        // The scroll back to the first row runs 100 ms later through the handler, not immediately.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 100);
        if (context instanceof Activity) {
            adapter.getFilter().filter("");
        }
    }

    /**
     * Shows the button row and hides the search panel, the result line and the soft keyboard.
     */
    private void showListMode() {
        buttonContainer.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
        searchResult.setVisibility(View.GONE);
        AppUtils.setKeyboardVisibility(context, searchInput, false);
    }

    /**
     * Focusability is set before requestFocus so the search box can take focus and receive typing
     * from the keyboard shown here.
     */
    private void showSearchMode() {
        buttonContainer.setVisibility(View.GONE);
        searchPanel.setVisibility(View.VISIBLE);
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        AppUtils.setKeyboardVisibility(context, searchInput, true);
        searchInput.requestFocus();
        searchResult.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // A null projection, selection and sort order ask the provider for all columns of all
        // grouped history rows in its default order.
        return new CursorLoader(context,
                BrowserProviderContract.HistoryGroupContract.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Ignores loaders with any other id.
        if (loader.getId() == HISTORY_LOGGER) {
            adapter.swapCursor(cursor);
            // A null or empty cursor shows the empty view and hides any stale search count.
            if (cursor == null || cursor.getCount() == 0) {
                listView.setEmptyView(emptyView);
                emptyView.setVisibility(View.VISIBLE);
                searchResult.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    /**
     * Called by RightPanelManager after the panel slides out; destroying the loader makes the next
     * initLoader build a new one.
     */
    public void onDestroy() {
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            activity.getLoaderManager().destroyLoader(HISTORY_LOGGER);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignored
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignored
    }

    private ViewGroup rootView;
    private Context context;
    private ListView listView;
    private View emptyView;
    private View searchPanel;
    private EditText searchInput;
    private View searchClear;
    private TextView searchResult;
    private TextView startSearchButton;
    private FrameLayout actionLayout;
    private LinearLayout buttonContainer;
    private HistoryAdapter adapter;
    private Handler handler = null;

    /**
     * Loader id shared by initLoader, restartLoader, destroyLoader and the id check in
     * onLoadFinished.
     */
    private static final int HISTORY_LOGGER = 2;
}
