/*
 * Shows the app's downloads in a list and keeps that list current. onCreate builds the views and
 * starts a background query through DownloadTaskManager. When that first query returns, the list
 * is filled; only then, and only if the activity is still alive, are a ContentObserver on the
 * downloads provider and a receiver for finished downloads registered. Both feed refreshHandler
 * message 1, which reruns the query in the background and redraws the rows on screen. The bottom
 * bar switches between an edit mode (select all, delete) and a normal mode (open the downloads
 * folder), following the adapter's edit and selection state.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.download.DownloadDirOpener;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.downloadlist.DownloadListAdapter;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;

import java.util.ArrayList;

public class DownloadActivity extends Activity implements View.OnClickListener{
    /**
     * Content URI of the system downloads provider. The observer is registered on it with
     * descendants included, so a change to any single download row also fires onChange.
     */
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    private ListView listView;
    private TextView allButton;
    private TextView deleteButton;
    private TextView editButton;
    private TextView openDirButton;
    private View emptyView;

    /**
     * Observer and receiver stay null until the first query finishes, and both are set together in
     * that query's updateList.
     */
    private DownloadObserver observer;
    private DownloadCompleteReceiver receiver;
    /**
     * Set in onDestroy. The first query checks it before registering, so a query that ends after
     * the activity is gone registers nothing.
     */
    private boolean destroyed = false;

    private DownloadTaskManager downloadRepository;
    private DownloadListAdapter adapter;

    /**
     * Time of the last refresh accepted by refreshDownloads. Starting at 0 lets the first change
     * through at once.
     */
    private long lastRefreshTime = 0l;
    /**
     * Message 1 means reload the list. Senders remove any pending 1 messages first, so a burst
     * collapses into one reload. This handler is built when the fields are initialized, so it runs
     * on the thread that creates the activity.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    loadDownloads();
                    break;
            }
        }

        // Each reload queries on a background task. With the fresh list it then either redraws the
        // rows on screen or shows the empty view.
        private void loadDownloads(){
            new ParallelAsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return queryDownloads((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    updateList((ArrayList<DownloadInfo>) result);
                }

                protected ArrayList<DownloadInfo> queryDownloads(Void... params) {
                    return downloadRepository.getDownloadInfos();
                }

                protected void updateList(ArrayList<DownloadInfo> list) {
                    if (list != null && list.size() >= 1) {
                        emptyView.setVisibility(View.GONE);
                        adapter.setList(list);
                        // Rows are redrawn in place instead of the list being rebuilt. With no
                        // child views yet there is nothing to redraw.
                        int visibleChildCount = listView.getChildCount();
                        if (visibleChildCount == 0){
                            return;
                        }
                        ArrayList<DownloadInfo> adapterList = adapter.getList();
                        if (adapterList == null || adapterList.size() < 1){
                            return;
                        }
                        for (int i = 0; i < visibleChildCount; i++){
                            View view = listView.getChildAt(i);
                            if (view != null){
                                // Each row's tag holds the DownloadInfo it was bound to, and that
                                // entry's id links the row to its entry in the new list.
                                DownloadInfo downloadInfo = (DownloadInfo) view.getTag();
                                if (downloadInfo != null){
                                    DownloadInfo apiInfo = findById(list, downloadInfo.getDownloadId());
                                    if (apiInfo != null){
                                        // setList above already holds apiInfo, so only the row
                                        // is redrawn.
                                        adapter.updateView(view, apiInfo);
                                    }
                                }
                            }
                        }
                    } else {
                        adapter.setList(list);
                        // setEmptyView makes the ListView itself switch to emptyView while the
                        // adapter reports no items.
                        listView.setEmptyView(emptyView);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                // Linear search by download id. Id 0 is treated as no id and never matches, and a
                // row with no match in the new list is left as it is.
                private DownloadInfo findById(ArrayList<DownloadInfo> list, int id){
                    if (list == null || list.size() < 1){
                        return null;
                    }
                    if (id == 0){
                        return null;
                    }
                    for (DownloadInfo apiInfo : list){
                        if (apiInfo.getDownloadId() == id){
                            return apiInfo;
                        }
                    }
                    return null;
                }
            }.parallelExecute(new Void[0]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initViews();

        initData();
    }

    private void initViews() {
        listView = (ListView) findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        emptyView = findViewById(android.R.id.empty);
        allButton = (TextView) findViewById(R.id.btn_all);
        deleteButton = (TextView) findViewById(R.id.btn_del);
        editButton = (TextView) findViewById(R.id.btn_edit);
        openDirButton = (TextView)findViewById(R.id.btn_open_downloads_dir);

        allButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        openDirButton.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Consumes touch events on the list unless the adapter is in edit mode.
             */
            @Override
            public boolean onTouch (View v, MotionEvent event){
                // Returning true marks the event as handled, so the ListView does not process it.
                // A null adapter is treated like normal mode.
                return adapter == null || !adapter.isEditMode();
            }
        });
        // 12 dp is converted to pixels for the current screen density and applied to the left and
        // right sides only.
        final int padding = AppUtils.dp2px(this, 12);
        listView.setPadding(padding, 0, padding, 0);
    }

    private void initData() {
        downloadRepository = DownloadTaskManager.getInstance();
        adapter = new DownloadListAdapter(this);
        listView.setAdapter(adapter);

        //结合listview优化，使用 AsyncTask 进行异步查询
        new ParallelAsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                return queryDownloads((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                updateList((ArrayList<DownloadInfo>) result);
            }

            protected ArrayList<DownloadInfo> queryDownloads(Void... params) {
                return downloadRepository.getDownloadInfos();
            }

            // First load. Unlike later reloads, it also starts listening for changes once the list
            // is in place.
            protected void updateList(ArrayList<DownloadInfo> list) {
                if (list == null || list.size() < 1) {
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    adapter.setList(list);
                }
                // onDestroy has already run its cleanup by the time this flag is true, so
                // registering here would leave the observer and receiver attached to a finished
                // activity.
                if (destroyed) {
                    return;
                }
                //开始监听下载列表的变化，以便刷新
                observer = new DownloadObserver(null);
                getContentResolver().registerContentObserver(DOWNLOADS_URI, true, observer);
                receiver = new DownloadCompleteReceiver();
                IntentFilter intentFilter = new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(receiver, intentFilter);
            }
        }.parallelExecute(new Void[0]);

        adapter.setOnSelectedChangeListener(new DownloadListAdapter.SelectionListener() {
            @Override
            public void onSelectedChanged(int selectedCount, int itemSize) {
                // The label switches to cancel-all once every item is selected. With 0 of 0 items,
                // 0 >= 0 also shows cancel-all, while delete stays disabled.
                if (selectedCount >= itemSize) {
                    allButton.setText(R.string.string_all_cancel);
                } else {
                    allButton.setText(R.string.string_all);
                }
                if (selectedCount > 0) {
                    deleteButton.setEnabled(true);
                } else {
                    deleteButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_edit) {
            // Each toggle resets the select-all label and disables delete, whichever way it goes.
            // The buttons are then shown or hidden for the new mode.
            adapter.setEditMode(!adapter.isEditMode());
            allButton.setText(R.string.string_all);
            deleteButton.setEnabled(false);
            if (adapter.isEditMode()) {
                allButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                openDirButton.setVisibility(View.GONE);
                editButton.setText(R.string.string_complete);
            } else {
                allButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                openDirButton.setVisibility(View.VISIBLE);
                editButton.setText(R.string.string_edit);
            }
        } else if (id == R.id.btn_all) {
            // Toggles between selecting all and none, then reads the adapter's state back to set
            // the label and the delete button.
            adapter.selectAll(!adapter.isSelectAll());
            if (adapter.isSelectAll()){
                allButton.setText(R.string.string_all_cancel);
                deleteButton.setEnabled(true);
            }else {
                allButton.setText(R.string.string_all);
                deleteButton.setEnabled(false);
            }
        } else if (id == R.id.btn_del) {
            // After deleting, the bar returns to its normal-mode layout, and the empty view is
            // shown if no entries remain in the adapter.
            adapter.deleteSelectedItem();
            allButton.setText(R.string.string_all);
            allButton.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
            editButton.setText(R.string.string_edit);
            openDirButton.setVisibility(View.VISIBLE);
            ArrayList<DownloadInfo> list = adapter.getList();
            if (list == null || list.size() < 1) {
                listView.setEmptyView(emptyView);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.btn_open_downloads_dir) {
            DownloadDirOpener dirOpener = new DownloadDirOpener(this);
            dirOpener.openDownloadsDir();
        } else if (id == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Each registration is undone only if it happened. Both fields stay null when the first
        // load had not ended. Failures are reported, not rethrown.
        try {
            if (observer != null){
                getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
            if (receiver != null){
                unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Every provider change goes through the 500 ms throttle in refreshDownloads.
            refreshDownloads();
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completion broadcasts for downloads the repository knows reload the list. An id
            // missing from the intent arrives as -1 and is ignored. This path skips the throttle.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (downloadId != -1L && downloadRepository.containId(downloadId)) {
                    refreshHandler.removeMessages(1);
                    refreshHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * A change is acted on only if more than 500 ms have passed since the last accepted one, and
     * changes inside that window are dropped rather than delayed. Example: changes come at 1000,
     * 1300 and 1600 ms. 1000 reloads; 1300 is 300 ms later and is dropped; 1600 is 600 ms after
     * 1000 and reloads.
     */
    private void refreshDownloads(){
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > 500){
            lastRefreshTime = now;
            refreshHandler.removeMessages(1);
            refreshHandler.sendEmptyMessage(1);
        }
    }
}
