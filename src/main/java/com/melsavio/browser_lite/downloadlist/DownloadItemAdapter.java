/*
 * Binds a list of DownloadInfo entries to download rows, each with a ring progress view, a name, a
 * status text and a delete button. getView inflates or reuses a row, keeps a ViewHolder in its tag
 * and wires its click handlers, then calls updateDownloadInfo. That method asks the
 * DownloadTaskManager singleton for the task status and registers the holder with it under the
 * download id. The holder's update methods set the ring's max, progress and state and the status
 * text. The ring state later decides what a tap does: 0 pauses, 1 or 2 resumes, and 3 lets a row
 * tap open the file.
 */
package com.melsavio.browser_lite.downloadlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.download.DownloadNotifier;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.NetworkUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.melsavio.browser_lite.util.StringUtils;
import com.melsavio.ui.toast.ToastUtils;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.view.progress.DonutProgress;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DownloadItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Owned by the adapter: setList copies entries into this list, and getList returns this same
     * list object, so a caller's edits show only after notifyDataSetChanged.
     */
    private ArrayList<DownloadInfo> items = new ArrayList<DownloadInfo>();
    private final Set<Integer> selectedIds = new HashSet<Integer>();

    public DownloadItemAdapter(Context context) {
        this.context = context;
    }


    /**
     * A null argument simply leaves the list empty.
     */
    public void setList(ArrayList<DownloadInfo> downloads) {
        this.items.clear();
        if (downloads != null) {
            this.items.addAll(downloads);
        }
        this.notifyDataSetChanged();
    }

    public ArrayList<DownloadInfo> getList() {
        return this.items;
    }

    @Override
    public int getCount() {
        return items == null || items.size() < 1 ? 0 : items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items == null || items.size() < 1 ? null : items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the position itself, not the download id.
        return items == null || items.size() < 1 ? 0 : arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Not bounds-checked; position comes from the ListView, so it must be within getCount.
        final DownloadInfo info = (DownloadInfo) items.get(position);

        ViewHolder holderRef;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.right_download_item, null, false);

            // A holder is built only for a freshly inflated row; a recycled row reuses the holder
            // already in its tag.
            ViewHolder holder = new ViewHolder();
            holder.progress = (DonutProgress) convertView.findViewById(R.id.downloadbar_item_progress);
            holder.tvName = (TextView) convertView.findViewById(R.id.downloadbar_item_title);
            holder.tvState = (TextView) convertView.findViewById(R.id.downloadbar_item_content);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.downloadbar_item_btn);
            convertView.setTag(holder);

        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holderRef = holder;
        // Sets holder.id before anything else, because updateViewHolder in both the resume handler
        // and updateDownloadInfo registers the holder under that id.
        holderRef.update(info.getDownloadId(), position);

        // Listeners are set again on every bind because they capture this bind's position and
        // info; a recycled row keeping old listeners would act on its previous entry.
        holderRef.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(position, info);
            }
        });
        holderRef.progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (info == null) {
                    return;
                }


                final DonutProgress donutProgress = (DonutProgress) view;
                // Ring state 0 is downloading, so a tap pauses; states 1 and 2 resume. Any other
                // state, including 3, ignores the tap.
                if (donutProgress.getState() == 0) {
                    donutProgress.setState(1);
                    FileDownloader.getImpl().pause(info.getDownloadId());
                } else if (donutProgress.getState() == 1 || donutProgress.getState() == 2) {
                    // Resuming needs a network connection; without one only a toast shows and the
                    // ring keeps its state.
                    if (!NetworkUtils.isConnected(context)) {
                        ToastUtils.showToast(context, R.string.net_disable);
                        return;
                    }
                    ((DonutProgress) view).setState(0);
                    DownloadTaskManager.getInstance().onDownloadContinue(info);
                    DownloadTaskManager.getInstance().updateViewHolder(holderRef.id, holderRef);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only a finished row (ring state 3) opens its file on a row tap.
                if (holderRef.progress.getState() == 3) {
                    String path = info.getFilePath();
                    AppUtils.openFile(context, path);
                }
            }
        });


        updateDownloadInfo(holderRef, info);

        return convertView;
    }

    /**
     * Statuses 1, 6 and 2 count as active. Otherwise files on disk decide first, then status.
     * Example: status -2 with only the temp file present, so far 300 of total 1000, reaches
     * updateNotDownloaded and shows 30% and the paused text.
     */
    public void updateDownloadInfo(ViewHolder holder, DownloadInfo info) {
        DonutProgress donutProgress = holder.progress;
        TextView tvName = holder.tvName;
        TextView tvStatus = holder.tvState;
        if (!TextUtils.isEmpty(info.getFileName())) {
            tvName.setText(info.getFileName());
        }

        DownloadTaskManager downloadTaskManager = DownloadTaskManager.getInstance();
        downloadTaskManager.updateViewHolder(holder.id, holder);
        donutProgress.setDownloadFile(info.getFileName());
        // Before the manager is ready, only the status text is set; the ring keeps whatever the
        // recycled row last showed.
        if (downloadTaskManager.isReady()) {

            final int status = downloadTaskManager.getStatus(info.getDownloadId(),
                    info.getFilePath());
            if (status == 1 || status == 6 || status == 2) {


                holder.updateDownloading(status, downloadTaskManager.getSoFar(info.getDownloadId()),
                        downloadTaskManager.getTotal(info.getDownloadId()));
            } else {


                // An existing final file wins over any status the manager reports.
                if (new File(info.getFilePath()).exists()) {

                    holder.updateDownloaded();
                } else if (!new File(info.getFilePath()).exists() && !new File(FileDownloadUtils.getTempPath(info.getFilePath())).exists()) {

                    // With sofar and total both 0, updateNotDownloaded ends in ring state 3 and
                    // the delete text.
                    holder.updateNotDownloaded(status, 0, 0);

                } else if (downloadTaskManager.isDownloaded(status)) {
                    holder.updateDownloaded();
                } else if (status == 3) {


                    holder.updateDownloading(status, downloadTaskManager.getSoFar(
                            info.getDownloadId()), downloadTaskManager.getTotal(
                            info.getDownloadId()));
                } else {

                    holder.updateNotDownloaded(status, downloadTaskManager.getSoFar(
                            info.getDownloadId()), downloadTaskManager.getTotal(
                            info.getDownloadId()));
                }
            }

        } else {
            holder.tvState.setText(R.string.download_state_inprogress);
        }

    }

    public class ViewHolder {
        public int id;
        public int position;
        public DonutProgress progress;
        public TextView tvName;
        public TextView tvState;
        public ImageView ivDelete;

        public ViewHolder() {
        }

        /**
         * Called on every bind so the id and position match the entry this row shows now.
         */
        public void update(int id, int position) {
            this.id = id;
            this.position = position;
        }

        public void updateDownloaded() {
            progress.setMax(1);
            progress.setProgress(1);
            progress.setState(3);
            tvState.setText(R.string.download_state_complete);
        }

        /**
         * The percentage uses float division: 300 of 1000 gives 30. Without both sizes above 0 the
         * ring shows 0 of 1.
         */
        public void updateNotDownloaded(final int status, final long sofar, final long total) {
            if (sofar > 0 && total > 0) {
                progress.setMax(100);
                progress.setProgress((int) (sofar / (float) total * 100));
            } else {
                progress.setMax(1);
                progress.setProgress(0);
            }
            switch (status) {
                case -1:
                    // Status -1 shows the low-storage text only when the total size exceeds the
                    // free space the call reports.
                    long leftSpace = AppUtils.getSDPartitionFreeSize();
                    if (total > leftSpace) {
                        tvState.setText(R.string.download_state_err_low_storage);
                    } else {
                        tvState.setText(R.string.download_state_interrupt);
                    }
                    progress.setState(2);
                    break;
                case -2:
                    progress.setState(1);
                    tvState.setText(R.string.download_state_paused);
                    break;
                default:
                    tvState.setText(" ");
                    break;
            }
            // Zero progress and zero total override the text and ring state chosen above.
            if (sofar == 0 && total == 0) {
                progress.setState(3);
                tvState.setText(context.getString(R.string.download_state_delete));
            }
        }

        public void updateDownloading(final int status, final long sofar, final long total) {
            // An unknown size shows "done / unknown" with an empty ring and state 0.
            if (total < 0) {
                progress.setMax(1);
                progress.setProgress(0);
                progress.setState(0);

                String text = String.format("%1$s / %2$s", StringUtils.getHumanReadableSizeMore(sofar),
                        context.getString(R.string.download_size_unknown));
                tvState.setText(text);
                return;
            }
            progress.setMax(100);
            // Example: 512 of 2048 bytes gives 0.25 * 100, so 25.
            progress.setProgress((int) (sofar / (float) total * 100));
            progress.setState(0);
            // Status 3 shows "done / total" with state 0. Statuses 1, 6 and 2 show in progress
            // with state 0.
            switch (status) {
                case 3:

                    progress.setState(0);
                    final String text = String.format("%1$s / %2$s", StringUtils.getHumanReadableSizeMore(sofar),
                            StringUtils.getHumanReadableSizeMore(total));
                    tvState.setText(text);
                    break;
                case 1:
                case 6:
                case 2:
                    tvState.setText(R.string.download_state_inprogress);
                    break;
                default:
                    tvState.setText(R.string.download_state_inprogress);
                    break;
            }

        }

    }


    /**
     * Reads the id and path before the list changes. The position captured at bind time is checked
     * against the current count before removal.
     */
    private void deleteItem(int position, DownloadInfo info) {
        final int downloadId = info.getDownloadId();
        final String filePath = info.getFilePath();

        if (position >= 0 && position < getCount()) {
            items.remove(position);
            notifyDataSetChanged();
        }


        // Records are removed in the background after the row has already left the list.
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                DownloadTaskManager.getInstance().removeDownloadIds(
                        downloadId, filePath);
                return null;
            }

            @Override
            protected void onPostExecute(Void e) {
                super.onPostExecute(e);

            }
        }.parallelExecute();
    }


    /**
     * Clears each entry's notification. Entries with no final file on disk also have their
     * FileDownloader task cleared, then the list empties at once.
     */
    public void deleteAllData() {

        for (DownloadInfo info : items) {
            DownloadNotifier.clearNotify(context, info.getDownloadId());

            if (!(new File(info.getFilePath())).exists()) {

                FileDownloader.getImpl().clear(info.getDownloadId(),
                        info.getFilePath());
            }

        }
        items.clear();
        notifyDataSetChanged();


        // Record removal and the task release run off the UI thread after the list is already
        // cleared.
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {

                DownloadTaskManager.getInstance().removeAllDownloadIds();
                DownloadTaskManager.getInstance().releaseTask();
                return null;
            }

            @Override
            protected void onPostExecute(Void e) {
                super.onPostExecute(e);
            }
        }.parallelExecute();
    }
}
