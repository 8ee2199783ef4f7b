/*
 * Shows downloads as CommonListRow1 rows with a file-type icon, a name, a "size - status" summary
 * and a right-hand button, which is a delete icon normally and a check box in edit mode. One
 * shared click listener, touch listener and gesture detector serve every row. They find the entry
 * through the DownloadInfo that updateView stores in the tapped view's tag. Status comes from
 * getTaskState, which asks FileDownloader and falls back to the file on disk. Edit mode keeps a
 * set of selected download ids that row taps toggle and that deleteSelectedItem, selectAll and the
 * SelectionListener read; every deletion ends with DownloadTaskManager.removeDownloadIds on a
 * background task.
 */
package com.melsavio.browser_lite.downloadlist;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.download.DownloadDirOpener;
import com.melsavio.browser_lite.download.DownloadRequest;
import com.melsavio.browser_lite.download.DownloadTaskManager;
import com.melsavio.browser_lite.download.filetype.DrawableLookup;
import com.melsavio.browser_lite.download.filetype.MimeTypeHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.melsavio.browser_lite.util.StringUtils;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.view.PopMenu;
import com.melsavio.ui.common.layout.CommonListRow1;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DownloadListAdapter extends BaseAdapter {
    private ArrayList<DownloadInfo> downloads = new ArrayList<>();
    private SelectionListener selectListener;
    /**
     * The row last touched, set by touchListener before gesture detection, so onLongPress knows
     * which row was pressed.
     */
    private View touchedView;
    private boolean editMode;
    /**
     * Holds download ids, not positions, so the selection survives rows being removed or
     * reordered.
     */
    private final Set<Integer> selectedIds = new HashSet<>();
    private Context context;


    public DownloadListAdapter(Context context) {
        this.context = context;
        // gestureListener is a field initializer, so it already exists when the constructor body
        // runs; gestureDetector is final and assigned only here.
        this.gestureDetector = new GestureDetector(this.context, gestureListener);
    }

    public void setList(ArrayList<DownloadInfo> downloads) {
        this.downloads.clear();
        if (downloads != null) {
            this.downloads.addAll(downloads);
        }
        this.notifyDataSetChanged();
    }

    public ArrayList<DownloadInfo> getList() {
        return this.downloads;
    }

    @Override
    public int getCount() {
        return downloads == null || downloads.size() < 1 ? 0
                : downloads.size();
    }

    @Override
    public Object getItem(int arg0) {
        return downloads == null || downloads.size() < 1 ? null : downloads
                .get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the position, not the download id.
        return downloads == null || downloads.size() < 1 ? 0 : arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DownloadInfo info = (DownloadInfo) downloads.get(position);
        CommonListRow1 rl;
        // Listeners are attached only to new rows. A recycled row keeps them, and they stay
        // correct because clickListener reads the entry from the view tag that updateView replaces
        // on each bind.
        if (convertView == null) {
            rl = new CommonListRow1(context);
            rl.setClickable(true);
            int padding = AppUtils.dp2px(context, 4);
            rl.setPadding(padding, 0, padding, 0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getImageLeft().getLayoutParams();
            lp.leftMargin = 0;
            rl.getImageLeft().setLayoutParams(lp);
            rl.getImageRight().setPadding(0, 0, padding, 0);
            rl.setOnClickListener(this.clickListener);
            rl.getImageRight0().setOnClickListener(this.clickListener);
            rl.getImageRight().setOnClickListener(this.clickListener);
            rl.setOnTouchListener(touchListener);
        } else {
            rl = (CommonListRow1) convertView;
        }

        int largeHeight = AppUtils.dp2px(context, 58);
        // The height is set on every bind, so recycled rows get it too.
        rl.setHeight(largeHeight);
        updateView(rl, info);

        return rl;
    }

    public void updateView(View convertView, DownloadInfo info) {
        String sizeUnknown = context.getString(R.string.download_size_unknown);

        final CommonListRow1 row = (CommonListRow1) convertView;


        // The row and both right images carry the entry, because the shared clickListener sees
        // only the clicked view.
        row.setTag(info);
        row.getImageRight0().setTag(info);//打开文件夹
        row.getImageRight().setTag(info);//删除

        row.setTitleText(info.getFileName());

        row.getSummaryView().setSingleLine();
        row.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
        // Example: a paused task gives "<so far> / <total> - " followed by the paused text.
        row.setSummaryText(getTextProgress(info, sizeUnknown) + " - " + getTextStatus(context, info));

        String varName = MimeTypeHelper.getDrawableForFile(info.getFileName(),
                context.getApplicationContext());
        int drawableId = DrawableLookup.getDrawableIdByVar(context, varName);

        row.setImageLeft(drawableId);
        // Outside edit mode the right image is the close icon; in edit mode it is a check box,
        // filled when the id is selected.
        row.setImageRight(!editMode ? R.drawable.list_right_close : selectedIds.contains(info.getDownloadId())
                ? R.drawable.checkbox2_normal : R.drawable.checkbox_normal);
        // In edit mode a tap on the check box goes to the row, which toggles the selection.
        row.getImageRight().setClickable(!editMode);
        row.setImageRight0(R.drawable.listfolder_normal);

        // The folder image is always hidden, so its branch in clickListener cannot be reached from
        // these rows.
        row.getImageRight0().setVisibility(View.GONE);

    }

    public static String getTextProgress(DownloadInfo info,
                                         String sizeUnknown) {
        StringBuilder sb = new StringBuilder();
        long fileSize = info.getTotalSize();
        long downloadedSize = info.getDownloadSize();
        // A stored downloaded size of 0 falls back to FileDownloader's so-far count for that id.
        if (downloadedSize == 0) {
            downloadedSize = FileDownloader.getImpl().getSoFar(
                    info.getDownloadId());
        }
        // A finished or missing task shows only the total size; every other state shows "so far /
        // total".
        if (getTaskState(info) == -3) {
            sb.append(StringUtils.getHumanReadableSizeMore(fileSize));
        } else if (getTaskState(info) == DownloadRequest.STATE_NOT_EXIST) {
            sb.append(StringUtils.getHumanReadableSizeMore(fileSize));
        } else {
            sb.append(StringUtils
                    .getHumanReadableSizeMore(downloadedSize));
            sb.append(" / ");
            sb.append(StringUtils.getHumanReadableSizeMore(fileSize));
        }
        return sb.toString();
    }

    public static String getTextStatus(Context context, DownloadInfo info) {
        // States with no branch here, such as 1, 2 or 6, return an empty string.
        int historyState = getTaskState(info);
        String result = "";
        if (historyState == -3) {
            result = context.getString(R.string.download_state_complete);
        } else if (historyState == 3) {
            result = context.getString(R.string.download_state_inprogress);
        } else if (historyState == -2) {
            result = context.getString(R.string.download_state_paused);
        } else if (historyState == DownloadRequest.STATE_NOT_EXIST) {
            result = context.getString(R.string.download_state_delete);
        } else if (historyState == -1) {
            long leftSpace = AppUtils.getSDPartitionFreeSize();
            long totalSize = info.getTotalSize();
            if (totalSize <= 0) {
                // 10 MB when the size is unknown
                totalSize = 10485760L;
            }
            // Example: unknown size with 5 MB free means 5242880 < 10485760, so the low-storage
            // text shows.
            if (leftSpace < totalSize) {
                result = context
                        .getString(R.string.download_state_err_low_storage);
            } else {
                result = context
                        .getString(R.string.download_state_interrupt);
            }
        }
        return result;
    }

    public void setEditMode(boolean isOpen) {
        this.editMode = isOpen;
        // Any change of mode drops the current selection.
        this.selectedIds.clear();
        this.notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    public void selectAll(boolean select) {
        if (select) {
            // Selecting with an empty list changes nothing and does not refresh.
            if (getCount() > 0) {
                for (DownloadInfo i : downloads) {
                    selectedIds.add(i.getDownloadId());
                }
                this.notifyDataSetChanged();
            }
        } else {
            this.selectedIds.clear();
            this.notifyDataSetChanged();
        }
    }

    public boolean isSelectAll() {
        // True also for an empty list with no selection, since 0 >= 0.
        if (selectedIds.size() >= downloads.size()) {
            return true;
        }
        return false;
    }

    /**
     * Rows are removed by matching the download id, because each removal shifts later positions.
     * The list is refreshed here; setEditMode(false) clears the selection after the background
     * removal.
     */
    public void deleteSelectedItem() {
        final ArrayList<DownloadInfo> removed = new ArrayList<>();
        // A selected id that matches no row keeps deletePosition at -1 and is skipped.
        for (Integer selectedId : this.selectedIds) {
            int deletePosition = -1;
            for (int i = 0, count = getCount(); i < count; i++) {
                DownloadInfo info = (DownloadInfo) this.downloads.get(i);
                if (selectedId.intValue() == info.getDownloadId()) {
                    deletePosition = i;
                    break;
                }
            }
            if (deletePosition >= 0 && deletePosition < getCount()) {
                removed.add(this.downloads.remove(deletePosition));
            }
        }
        this.notifyDataSetChanged();

        removeSelectedTasks(removed);
    }

    /**
     * Each removed entry passes its path, so the downloader's record and temp file go too. The
     * selection is cleared afterwards, in onPostExecute through setEditMode(false).
     */
    private void removeSelectedTasks(final ArrayList<DownloadInfo> removed) {
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                for (DownloadInfo item : removed) {
                    DownloadTaskManager.getInstance().removeDownloadIds(item.getDownloadId(), item.getFilePath());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setEditMode(false);
            }

        }.parallelExecute();
    }

    /**
     * Unlike deleteSelectedItem, the row stays until the background removal finishes. It is then
     * found again by id, because the list may have shifted in the meantime.
     */
    private void deleteTask(DownloadInfo info) {
        final int downloadId = info.getDownloadId();
        final String filePath = info.getFilePath();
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
                int deletePos = -1;
                for (int i = 0, count = getCount(); i < count; i++) {
                    DownloadInfo info = (DownloadInfo) downloads.get(i);
                    if (downloadId == info.getDownloadId()) {
                        deletePos = i;
                        break;
                    }
                }
                if (deletePos >= 0 && deletePos < getCount()) {
                    downloads.remove(deletePos);
                }
                notifyDataSetChanged();
            }
        }.parallelExecute();
    }

    /**
     * The list is cleared only after every record is removed in the background, so rows stay
     * visible until then.
     */
    public void deleteAllData() {
        new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                for (DownloadInfo info : downloads) {
                    DownloadTaskManager.getInstance().removeDownloadIds(info.getDownloadId(),
                            info.getFilePath());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void e) {
                super.onPostExecute(e);
                downloads.clear();
                notifyDataSetChanged();
            }
        }.parallelExecute();
    }

    public void setOnSelectedChangeListener(SelectionListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface SelectionListener {
        void onSelectedChanged(int selectedCount, int maxCount);
    }

    /**
     * Long press is ignored in edit mode. Otherwise it shows a one-item delete menu for the
     * touched row.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public void onLongPress(MotionEvent e) {
            if (editMode) {
                return;
            }
            final DownloadInfo info = (DownloadInfo) touchedView.getTag();
            final PopMenu menu = new PopMenu(context);
            // The same constant is given to addPopItem and checked in the callback to recognise
            // the delete item.
            menu.addPopItem(R.string.download_delete_task, 6881298);
            menu.setOnItemSelectListener(new PopMenu.ItemSelectListener() {
                public void onPopItemSelected(int id, Object obj) {
                    if (id == 6881298) {
                        menu.dismiss();
                        deleteTask(info);

                    }
                }
            });
            menu.setOnDismissListener(new PopMenu.DismissListener() {
                public void onDismiss() {
                    // Clears the highlight set when the menu was shown.
                    touchedView.setSelected(false);
                }

            });

            ViewParent parent = touchedView.getParent();
            // The menu shows only when the row sits directly in a ListView, kept within that
            // list's bounds.
            if (parent instanceof ListView) {
                ListView listView = (ListView) parent;
                Rect listRect = new Rect(listView.getLeft(), listView.getTop(),
                        listView.getRight(), listView.getBottom());
                menu.showPopupWindow(touchedView, (int) e.getRawX(),
                        (int) e.getRawY(), listRect);
                touchedView.setSelected(true);
            }
        }

    };

    final GestureDetector gestureDetector;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            touchedView = arg0;
            // The detector's result is returned, so the touch counts as handled only when the
            // detector consumes it.
            return gestureDetector.onTouchEvent(arg1);
        }

    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            DownloadInfo info = (DownloadInfo) v.getTag();
            if (info == null) {
                return;
            }

            // The button's view id decides the action; any other view here is the row itself.
            if (v.getId() == R.id.common_img_right0) {
                DownloadDirOpener opener = new DownloadDirOpener(context);
                opener.openDownloadsDir();
            } else if (v.getId() == R.id.common_img_right) {
                deleteTask(info);
            } else {
                CommonListRow1 row = (CommonListRow1) v;
                // In edit mode a tap toggles the id and swaps the check box image directly,
                // without rebuilding the list, then reports the selected count and the row count.
                if (editMode) {
                    int id = info.getDownloadId();
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id);
                        row.getImageRight().setImageResource(R.drawable.checkbox_normal);
                    } else {
                        selectedIds.add(id);
                        row.getImageRight().setImageResource(R.drawable.checkbox2_normal);
                    }

                    if (selectListener != null) {
                        selectListener.onSelectedChanged(selectedIds.size(),
                                downloads.size());
                    }
                } else {
                    // Outside edit mode only a finished task (-3) opens its file.
                    if (getTaskState(info) == -3) {
                        String path = info.getFilePath();
                        AppUtils.openFile(context, path);
                    } else if (getTaskState(info) != 3) {
                        getTaskState(info);
                    }
                }
            }
        }
    };

    private static int getTaskState(DownloadInfo info) {
        // The id from DownloadDao is always treated as finished without asking FileDownloader.
        if (info.getDownloadId() == DownloadDao.OLD_CHROME_PAD_DOWNLOAD_ID) {
            return -3;
        }
        // Status 0 means no task record; fall back to whether the file exists
        int res = FileDownloader.getImpl().getStatus(
                info.getDownloadId(), info.getFilePath());
        if (res == 0) {
            // Example: status 0 and the file still on disk gives -3, so the row shows as complete
            // and a tap opens it.
            if (new File(info.getFilePath()).exists()) {
                return -3;
            } else {
                return DownloadRequest.STATE_NOT_EXIST;
            }
        }
        return res;
    }
}
