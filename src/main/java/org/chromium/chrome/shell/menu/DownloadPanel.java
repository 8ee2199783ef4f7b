/*
 * Shows the download list as a right-aligned panel, 300dp wide, kept as one shared instance.
 * getView() creates a new adapter, starts a background load of DownloadTaskManager's download
 * records and updates the toolbar's download dot. When a load finishes, the list or the empty view
 * is shown, and on the first finished load a ContentObserver is registered on the downloads
 * content URI. Each later change under that URI triggers another full load. clear() unregisters
 * the observer and drops the instance, so the next getInstance builds a new panel.
 */
package org.chromium.chrome.shell.menu;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.db.BrowserProviderContract;
import com.melsavio.browser_lite.download.DownloadDirOpener;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.downloadlist.DownloadItemAdapter;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.analytics.EventLogger;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;

import java.util.ArrayList;

/**
 * Panel that displays the list of downloads.
 */
public class DownloadPanel implements View.OnClickListener{
	/**
	 * Keeps the context of the first getInstance call; later calls with another context still get
	 * this panel until clear() runs.
	 */
	private static DownloadPanel sInstance;
	
	/** The action buttons of the panel. */
	private TextView deleteButton, editButton, allButton, openDirButton, clearButton;

	private Context context;
    private int itemWidth;

	/** This shows a list of downloads. */
	private ListView listView;
    private ViewGroup root;

	/** The adapter used by the list view. */
	private DownloadItemAdapter adapter;

	/** The download list fetched from the database. */
	private ArrayList<DownloadInfo> downloadInfos;
	
	private DownloadTaskManager downloadManager;
	private DownloadObserver observer;
	private View emptyView;

	private static final Uri contentUri = BrowserProviderContract.DownloadContract.CONTENT_URI;

	public static final DownloadPanel getInstance(Context context){
		if (sInstance == null) {
			sInstance = new DownloadPanel(context);
		}
		return sInstance;
	}
	
	/**
	 * Unregisters the observer and empties the cached list before the instance is dropped, so the
	 * next getInstance starts fresh.
	 */
	public static void clear(){
		if(sInstance != null){
			sInstance.unregisterObserver();
		}		
		sInstance = null;
	}

	/**
	 * The context must be an Activity, because getView() casts it to find the toolbar.
	 */
	public DownloadPanel(Context context) {
        this.context = context;
        itemWidth = AppUtils.dp2px(context, 300.0F);

        root = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.activity_download, null, false);
        root.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        initViews();
	}

	private void initViews() {
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		emptyView = root.findViewById(android.R.id.empty);

        allButton = (TextView) root.findViewById(R.id.btn_all);
		deleteButton = (TextView) root.findViewById(R.id.btn_del);
		editButton = (TextView) root.findViewById(R.id.btn_edit);
		openDirButton = (TextView) root.findViewById(R.id.btn_open_downloads_dir);
		clearButton = (TextView) root.findViewById(R.id.btn_clear);

		allButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		openDirButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

		// Returning false leaves every touch to the list's normal scrolling and clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return false;
			}
		});
        // 12dp horizontal padding inside the list, converted to pixels.
        int offset = AppUtils.dp2px(context, 12.0F);
        listView.setPadding(offset, 0, offset, 0);
	}

	/**
	 * Each call replaces the adapter, so every getView() shows a newly loaded list instead of the
	 * previous one.
	 */
	private void initAdapter() {
		downloadManager = DownloadTaskManager.getInstance();
        adapter = new DownloadItemAdapter(context);
		listView.setAdapter(adapter);
		loadDownloads();
	}

	/**
	 * Each call starts a new task; the records are read in doInBackground and applied to the views
	 * in onPostExecute.
	 */
	private void loadDownloads() {
		new ParallelAsyncTask<Void, Void, ArrayList<DownloadInfo>>() {
							
			@Override
			protected ArrayList<DownloadInfo> doInBackground(Void... params) {
				return loadDownloadInfos(params);
			}
			
			@Override
			protected void onPostExecute(ArrayList<DownloadInfo> result) {
				showDownloadInfos(result);
			}
			
			protected ArrayList<DownloadInfo> loadDownloadInfos(Void... params) {
				 return downloadManager.getDownloadInfos();
			}
			
			protected void showDownloadInfos(ArrayList<DownloadInfo> downloadInfos) {
				// A null or empty result shows the empty view and empties the adapter list.
				if (downloadInfos != null && downloadInfos.size() >= 1) {
					DownloadPanel.this.downloadInfos = downloadInfos;
					emptyView.setVisibility(View.GONE);
					adapter.setList(downloadInfos);
				} else {
					adapter.setList(new ArrayList<DownloadInfo>());
					listView.setEmptyView(emptyView);
					emptyView.setVisibility(View.VISIBLE);
				}
				// Reload whenever the downloads table changes
				if (observer == null) {
					observer = new DownloadObserver(null);
					// Registered only once; notifyForDescendants is true, so changes to any URI
					// below contentUri also trigger a reload.
					context.getContentResolver().registerContentObserver(contentUri, true, observer);
				}
			}
			
		}.parallelExecute();
	}

	private long lastRefresh = 0;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int id = msg.what;
		}
	};

    /**
     * Can be called from any thread; the refresh runs on the UI thread and checks the adapter
     * again at that point.
     */
    public void postNotifyDataChanged() {
		if (adapter != null) {
            org.chromium.base.ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            		if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

	@Override
	public void onClick(View v) {
		// Puts the toolbar back in its non-edit state: the all and delete buttons are hidden, the
		// edit label is restored and the open-folder button is shown. If the adapter's list is
		// empty, the empty view is shown as well.
		if (v.getId() == R.id.btn_del) {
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
		} else if (v.getId() == R.id.btn_edit) {
			downloadManager.startDownloadUi();
		} else if (v.getId() == R.id.btn_open_downloads_dir) {
			new DownloadDirOpener(context).openDownloadsDir();
			EventLogger.onEvent(context, "Download_folder");
		} else if(v.getId() == R.id.btn_clear){
            // The empty view is shown before the adapter's data is deleted, so the panel does not
            // wait for a reload to look empty.
            listView.setEmptyView(emptyView);
            emptyView.setVisibility(View.VISIBLE);
            adapter.deleteAllData();
            EventLogger.onEvent(context, "Download_clear");
		}
	}

	/**
	 * Any change under the downloads URI reloads the whole list, whatever row changed.
	 */
	class DownloadObserver extends ContentObserver {

		public DownloadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			loadDownloads();
		}

	}

	/**
	 * Errors while unregistering are reported through handleCaughtException instead of propagating
	 * to clear().
	 */
	protected void unregisterObserver() {
		try {
			if (observer != null) {
				context.getContentResolver().unregisterContentObserver(observer);
				observer = null;
			}
			if (downloadInfos != null) {
                downloadInfos.clear();
            }
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
	}

	public View getView() {
		initAdapter();
        // The toolbar dot is set from the number of downloads in progress at the moment the panel
        // is opened.
        BrowserUi.getInstance((Activity) context).getToolBar().showDownloadDot(DownloadTaskManager.getInstance().getDownloadingCount(),0);
		return root;
	}

}
