/*
 * Runs one browser download from a URL to a file. start derives the file name, MIME type and
 * target path, then a small state machine checks for a running duplicate and for an existing file
 * before handing the job to the FileDownloader library. If the file exists, the user chooses to
 * replace it or create a new name. The listener field mirrors each task event into the
 * DownloadInfo record, the notification, the download database, the toolbar badge and, when the
 * matching list row is still bound, its view holder. Completed downloads are also registered with
 * the system DownloadManager.
 */
package com.melsavio.browser_lite.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.downloadlist.DownloadItemAdapter.ViewHolder;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.StringUtils;
import com.melsavio.ui.toast.ToastUtils;
import com.melsavio.browser_lite.view.InfoBarManager;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.orhanobut.logger.Logger;

import java.io.File;

import org.chromium.chrome.shell.Toolbar;

public class DownloadRequest {
    public static String ACTION_DOWNLOAD_START = "start";
    public static String ACTION_DOWNLOAD_PROGRESS = "progress";
    public static String ACTION_DOWNLOAD_ERROE = "error";
    public static String ACTION_DOWNLOAD_COMPLETE = "complete";
    public static String ACTION_NOTIFICATION_CLICKED = "click";
    public static String EXTRA_DOWNLOAD_INFO = "extra_download_info";
    public static byte STATE_NOT_EXIST = 110;

    public String mUrl;
    public String mMimeType;
    private String mUserAgent;
    private String mContentDisposition;
    public String mFilename;
    public int mDownloadId;
    private Context mContext;
    public long mFileSize;

    /**
     * Current step of the check sequence; processState reads it to choose what runs next.
     */
    private DownloadState mState;
    private BaseDownloadTask mTask;

    public String mFilePath;// 文件路径
    public File mFile;//完整文件
    /**
     * Record handed to the database and notifier. start fills in its name, URL and path,
     * doBeginDownload may replace it with the caller's object, and the listener updates its state,
     * sizes and id.
     */
    public DownloadInfo mDownloadInfo = new DownloadInfo();

    /**
     * Steps run in declaration order; each one either stops, waits for the user, or advances to
     * the next.
     */
    public enum DownloadState {
        STATE_CHECK_DOWNLOADING, STATE_CHECK_DANGEROUS, STATE_CHECK_EXIST, STATE_BEGIN_DOWNLOAD
    }

    public DownloadRequest(Context context) {
        mContext = context;
    }

    public DownloadRequest(Context context, String url, String userAgent, String contentDisposition, String mimetype) {
        mUrl = url;
        mUserAgent = userAgent;
        mContentDisposition = contentDisposition;
        mMimeType = mimetype;
        mContext = context;
    }

    /**
     * 获取文件信息，依次检查下载状态和文件是否存在，然后开始下载
     */
    public void start() {
        // The file name is derived from the URL, MIME type and Content-Disposition, and the MIME
        // type is then refined using that name, so the name must be computed first.
        mFilename = StringUtils.fileName(mUrl, mMimeType, mContentDisposition);
        mMimeType = StringUtils.remapGenericMimeType(mMimeType, mUrl, mFilename);

        // Flash content is dropped without starting any download.
        if ("application/x-shockwave-flash".equals(mMimeType)) {
            return;
        }

        // Path computed with the second argument false; checkExist tests this file and, when the
        // user asks for a new file, requests another path with true.
        mFile = FileUtils.downloadFilepath(mFilename, false);
        mFilePath = mFile.getAbsolutePath();

        mState = DownloadState.STATE_CHECK_DOWNLOADING;
        mDownloadInfo.setFileName(getFilename());
        mDownloadInfo.setUrl(mUrl);
        mDownloadInfo.setFilePath(mFile.getAbsolutePath());

        processState();
    }

    public int getDownloadId() {
        return mDownloadId;
    }

    public String getFilename() {
        return mFilename;
    }

    /**
     * Dispatches on mState. Every step calls back here after changing the state, so the chain
     * continues until a step returns without advancing or waits on a button.
     */
    private void processState() {
        if (mState == DownloadState.STATE_CHECK_DOWNLOADING) {
            checkDownloading();
        } else if (mState == DownloadState.STATE_CHECK_DANGEROUS) {
            checkDangerous();
        } else if (mState == DownloadState.STATE_CHECK_EXIST) {
            checkExist();
        } else if (mState == DownloadState.STATE_BEGIN_DOWNLOAD) {
            doBeginDownload(mDownloadInfo);
        }
    }

    private void checkDownloading() {
        // A running task for the same URL and path opens the downloads panel instead of starting a
        // second copy.
        if (DownloadTaskManager.getInstance().isDownloading(mUrl, mFilePath)) {
            org.chromium.chrome.shell.menu.RightPanelManager.getInstance(mContext).showContent(
                    org.chromium.chrome.shell.menu.RightPanelManager.CONTENT_TYPE_DOWNLOADS);
            return;
        }

        mState = DownloadState.STATE_CHECK_DANGEROUS;
        processState();
    }

    /**
     * Only advances the state; no check is made at this step.
     */
    private void checkDangerous() {
        mState = DownloadState.STATE_CHECK_EXIST;
        processState();
    }

    /**
     * When the target exists, the chain pauses on an info bar and resumes from whichever button is
     * tapped; otherwise it goes straight to the download.
     */
    private void checkExist() {
        if (mFile.exists()) {
            String message = String.format(mContext.getResources().getString(R.string.download_infobar_replace), mFilename);
            InfoBarManager.getInstance().setMessage(message).setCloseWhenTouchOutside(false)
                    .setButtonCancel(mContext.getResources().getString(R.string.download_infobar_button_create), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the path FileUtils returns with the second argument true and
                            // adopts that file's name, so the existing file is kept and the record
                            // points at the new one.
                            mFile = FileUtils.downloadFilepath(mFilename, true);
                            mFilename = mFile.getName();
                            mDownloadInfo.setFileName(mFilename);
                            mDownloadInfo.setFilePath(mFile.getAbsolutePath());
                            Logger.d("创建新文件-- " + mDownloadInfo.toString());
                            mState = DownloadState.STATE_BEGIN_DOWNLOAD;
                            processState();
                        }
                    })
                    .setButtonOk(mContext.getResources().getString(R.string.download_infobar_button_replace), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes the old file before the download writes to the same path.
                            mFile.delete();
                            mState = DownloadState.STATE_BEGIN_DOWNLOAD;
                            processState();
                        }
                    })
                    .show(mContext);
        } else {
            mState = DownloadState.STATE_BEGIN_DOWNLOAD;
            processState();
        }
    }

    /**
     * Public so a caller can start from its own DownloadInfo, which becomes this request's record
     * and supplies the URL and target path.
     */
    public void doBeginDownload(DownloadInfo downloadInfo) {
        mDownloadInfo = downloadInfo;

        File tmpFile = new File(FileDownloadUtils.getTempPath(mDownloadInfo.getFilePath()));
        // The start animation plays only when no FileDownloader temp file exists for this path.
        if (!tmpFile.exists()) {
            BrowserUi.getInstance((Activity) mContext).startDownLoadAnim();
        }

        // Cookies are taken for the download url, and are sent only when non-empty.
        String cookies = CookieManager.getInstance().getCookie(mDownloadInfo.getUrl());

        // Progress callbacks are limited to 200 per task. The task is registered with
        // DownloadTaskManager before start so list rows can bind to it.
        BaseDownloadTask task = FileDownloader.getImpl().create(mDownloadInfo.getUrl()).setPath(mDownloadInfo.getFilePath()).setCallbackProgressTimes(200).setListener(mDownloadListener);
        if (!TextUtils.isEmpty(cookies)) {
            task.addHeader("cookie", cookies);
        }
        Logger.v("doBeginDownload = " + task.getId());
        DownloadTaskManager.getInstance().addTaskForViewHolder(task);
        task.start();
    }

    private FileDownloadListener mDownloadListener = new FileDownloadSampleListener() {

        // A view holder tagged on the task is used only while its id still equals the task id;
        // otherwise UI updates are skipped, while record and notification updates in the callbacks
        // still happen.
        private ViewHolder resolveTag(BaseDownloadTask task) {
            ViewHolder tag = (ViewHolder) task.getTag();
            if (tag == null || tag.id != task.getId()) {
                return null;
            }

            return tag;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);

            Logger.w("pending " + soFarBytes);
            // 等待，已经进入下载队列..

            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.updateDownloading(1, soFarBytes, totalBytes);
        }

        @Override
        protected void started(BaseDownloadTask task) {
            super.started(task);
            Logger.i("started ");

            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.tvState.setText(R.string.download_state_inprogress);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            Logger.i("connect = " + totalBytes + "&&" + mUrl);
            // The task id and total size are first recorded here; the record is then inserted into
            // the database and shown in a notification.
            mDownloadInfo.setDownloadState(2);
            mTask = task;
            mDownloadId = task.getId();
            mFileSize = totalBytes;

            mDownloadInfo.setDownloadId(mDownloadId);
            mDownloadInfo.setTotalSize(mFileSize);
            mDownloadInfo.setMediaType(mMimeType);
            DownloadDao.insertDownLoadInfo(mContext, mDownloadInfo);
            DownloadNotifier.updateNotify(mContext, mDownloadInfo);
            Toolbar toolBar = BrowserUi.getInstance((Activity) mContext).getToolBar();
            if (null != toolBar) {
                // The badge shows the downloading count; the second argument is 0 here and 1 on
                // completion.
                toolBar.showDownloadDot(DownloadTaskManager.getInstance().getDownloadingCount(), 0);
            }
            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.updateDownloading(2, soFarBytes, mFileSize);
            tag.tvState.setText(R.string.download_state_inprogress);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            // Each progress call sets state 3 and the bytes so far and refreshes the notification,
            // so notification updates follow the 200-callback limit set above.
            mDownloadInfo.setDownloadState(3);
            mDownloadInfo.setDownloadSize(soFarBytes);
            DownloadNotifier.updateNotify(mContext, mDownloadInfo);
            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.updateDownloading(3, soFarBytes, totalBytes);
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            super.completed(task);
            DownloadTaskManager.getInstance().removeTaskForViewHolder(task.getId());
            mDownloadInfo.setDownloadState(-3);
            Toolbar toolBar = BrowserUi.getInstance((Activity) mContext).getToolBar();
            if (null != toolBar) {
                toolBar.showDownloadDot(DownloadTaskManager.getInstance().getDownloadingCount(), 1);
            }
            DownloadNotifier.clearNotify(mContext, mDownloadInfo.getDownloadId());
            // A failure to register with the system download list is ignored so the apk check and
            // row update still run.
            try {
                addToSystemDownloads(mContext, mDownloadInfo);
            } catch (Exception e) {

            }
            // Files whose path ends in apk are opened right after completion.
            if (mDownloadInfo.getFilePath().endsWith("apk")) {
                AppUtils.openFile(mContext, mDownloadInfo.getFilePath());
            }
            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.updateDownloaded();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            ToastUtils.showToast(mContext, R.string.download_state_interrupt);
            Log.e("TTTTT", "error " + task.getFilename() + " " + task.getPath() + " " + task.getTargetFilePath(), e);
            Logger.e("error = " + e.toString());
            // On error the record keeps the bytes already written and state -1, and the task
            // leaves the manager; an out-of-space error adds a second toast after the general one.
            mDownloadInfo.setDownloadSize(task.getSoFarBytes());
            mDownloadInfo.setDownloadState(-1);
            DownloadNotifier.updateNotify(mContext, mDownloadInfo);
            DownloadTaskManager.getInstance().removeTaskForViewHolder(task.getId());
            if (e instanceof FileDownloadOutOfSpaceException) {
                ToastUtils.showToast(mContext, R.string.download_state_err_low_storage);
            }
            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            // Uses the task's long byte counts because this callback receives no byte values.
            tag.updateNotDownloaded(-1, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            // Paused records get state -2, and the task stays registered in DownloadTaskManager,
            // unlike after an error or completion.
            mDownloadInfo.setDownloadState(-2);
            DownloadNotifier.updateNotify(mContext, mDownloadInfo);
            Logger.d("Pause " + soFarBytes);
            final ViewHolder tag = resolveTag(task);
            if (tag == null) {
                return;
            }
            tag.updateNotDownloaded(-2, soFarBytes, totalBytes);
            tag.tvState.setText(R.string.download_state_paused);
        }
    };

    /**
     * Registers the finished file with the system DownloadManager. The file name becomes the title
     * and the URL the description, the media scanner may index the file, and a completion
     * notification is shown. A negative total size becomes 0 and an empty MIME type becomes
     * text/plain.
     */
    private void addToSystemDownloads(Context context, DownloadInfo downloadInfo) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        long totalBytes = Math.max(0L, downloadInfo.getTotalSize());
        String mime = TextUtils.isEmpty(downloadInfo.getMediaType()) ? "text/plain" : downloadInfo.getMediaType();
        String desc = TextUtils.isEmpty(downloadInfo.getFileName()) ? "" : downloadInfo.getFileName();
        downloadManager.addCompletedDownload(desc, downloadInfo.getUrl(),
                true, mime, downloadInfo.getFilePath(), totalBytes, true);

    }

}
