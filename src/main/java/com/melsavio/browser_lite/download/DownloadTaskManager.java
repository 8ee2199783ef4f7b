/*
 * Coordinates downloads run by the FileDownloader library with the app's download database,
 * notifications and toolbar download dot. A single lazily created instance is tied to an activity:
 * onCreate binds the download service and registers a connection listener, and onDestroy
 * unregisters it, clears tracked tasks and drops the instance. Tasks bound to list rows are kept
 * in a SparseArray keyed by task id, which isDownloading also checks. New downloads go through
 * DownloadRequest, either directly or after requestDownload works out a MIME type in the
 * background.
 */
package com.melsavio.browser_lite.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.DownloadActivity;
import com.melsavio.browser_lite.db.dao.DownloadDao;
import com.melsavio.browser_lite.downloadlist.DownloadItemAdapter;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.preference.PreferenceUtils;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.StringUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.chromium.chrome.shell.Toolbar;

public class DownloadTaskManager {

    /**
     * Set back to null by onDestroy, so the next getInstance creates a new manager that needs
     * onCreate again.
     */
    private static DownloadTaskManager instance;

    /**
     * The activity passed to onCreate, held as a Context; several methods cast it back to Activity
     * for BrowserUi.
     */
    private Context activity;
    private Context appContext;

    private FileDownloadConnectListener connectListener;

    private SparseArray<BaseDownloadTask> viewHolderTasks = new SparseArray<>();

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
        appContext = activity.getApplicationContext();
        this.activity = activity;
        // Binding and listener registration happen only when the service is not yet connected; the
        // contexts are replaced every time.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
            registerConnectListener();
        }
    }

    public void onDestroy() {
        unregisterConnectListener();
        releaseTask();
        instance = null;
    }

    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        DownloadRequest request = new DownloadRequest(activity,url, userAgent, contentDisposition, mimetype);
        request.start();
    }

    public void onDownloadContinue(DownloadInfo info) {
        // Resumes an existing record by calling doBeginDownload with the stored info directly,
        // without start() and with no user agent or content disposition.
        new DownloadRequest(activity, info.getUrl(), null, null, info.getMediaType()).doBeginDownload(info);
    }

    public int getDownloadingCount() {
        ArrayList<DownloadInfo> infoList = getDownloadingInfos();
        int count = infoList == null ? 0 : infoList.size();
        return count;
    }

    /**
     * Returns true on the first check that passes: a temp file exists for the path, a row task is
     * registered under the id generated from url and path, or the service reports one of the four
     * listed status codes. The second and third checks only match if task ids were generated from
     * the same url and path.
     */
    public boolean isDownloading(String url, String path) {

        final String tempFilePath = FileDownloadUtils.getTempPath(path);
        File file = new File(tempFilePath);
        if (file.exists()) {
            return true;
        }
        final int id = FileDownloadUtils.generateId(url, path);
        Object object = viewHolderTasks.get(id);
        if(object != null) {
            return true;
        }
        final byte status = FileDownloader.getImpl().getStatusIgnoreCompleted(id);
        return  (status == -2 || status == 6 || status == 2
                || status == 3);

    }

    public void addTaskForViewHolder(final BaseDownloadTask task) {
        viewHolderTasks.put(task.getId(), task);
    }

    public void removeTaskForViewHolder(final int id) {
        viewHolderTasks.remove(id);
    }

    /**
     * Rebinds a tracked task to a reused row by storing the holder as its tag; ids with no tracked
     * task are ignored.
     */
    public void updateViewHolder(final int id, final DownloadItemAdapter.ViewHolder holder){
        final BaseDownloadTask task = viewHolderTasks.get(id);
        if (task != null) {
            task.setTag(holder);
        }
    }

    public void releaseTask() {
        viewHolderTasks.clear();
    }


    private void registerConnectListener(){
        // Removes any earlier listener first so only one is registered with the service; on
        // connection the toolbar dot is refreshed with the current count.
        if(connectListener != null){
            FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        }
        connectListener = new FileDownloadConnectListener(){
            @Override
            public void connected() {
                Logger.d( "下载服务链接");
                BrowserUi.getInstance((Activity) activity).getToolBar().showDownloadDot(getDownloadingCount(),0);

            }

            @Override
            public void disconnected() {
                Logger.e( "下载服务断开");
            }
        };
        FileDownloader.getImpl().addServiceConnectListener(connectListener);
    }

    private void unregisterConnectListener(){
        FileDownloader.getImpl().removeServiceConnectListener(connectListener);
        connectListener = null;
    }

    public boolean isReady(){
        return FileDownloader.getImpl().isServiceConnected();
    }

    public boolean isDownloaded(int status){
        // Treats status -3 and the DownloadDao.OLD_CHROME_PAD_DOWNLOAD_ID value as finished.
        return status == -3 || status == DownloadDao.OLD_CHROME_PAD_DOWNLOAD_ID;
    }

    public int getStatus(int downloaId, String path){
        return FileDownloader.getImpl().getStatus(downloaId, path);
    }

    public long getTotal(int downloaId){
        return FileDownloader.getImpl().getTotal(downloaId);
    }

    public long getSoFar(int downId){
        return FileDownloader.getImpl().getSoFar(downId);
    }

    public void startDownloadUi(){
        Intent intent;
        if(activity != null) {
            intent = new Intent(activity, DownloadActivity.class);
        } else{
            intent = new Intent(appContext, DownloadActivity.class);
        }
        // NEW_TASK lets the launch work when only the application context is available.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (activity != null ? activity : appContext).startActivity(intent);
    }

    public void removeDownloadIds(int downloadId, String path) {
        // With a non-empty path: if the file no longer exists, FileDownloader.clear gets both id
        // and path; if it exists, only the service's task data for the id is cleared. An empty
        // path skips both.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if(!file.exists()){
                FileDownloader.getImpl().clear(downloadId, path);
            } else{
                FileDownloadServiceProxy.getImpl().clearTaskData(downloadId);
            }
        }
        removeTaskForViewHolder(downloadId);
        DownloadDao.deleteDownLoadInfo(activity,downloadId);
        DownloadNotifier.clearNotify(appContext, downloadId);
        // The toolbar dot is recounted unless the service reports -3 for this id after removal.
        if(FileDownloader.getImpl().getStatus(downloadId, path) != -3){
            Toolbar toolBar = BrowserUi.getInstance((Activity) activity).getToolBar();
            if(toolBar != null) {
                toolBar.showDownloadDot(getDownloadingCount(),0);
            }
        }

    }

    public void removeAllDownloadIds() {
        // Resets the dot to zero before wiping every database record and all FileDownloader task
        // data.
        BrowserUi.getInstance((Activity) activity).getToolBar().showDownloadDot(0,0);

        DownloadDao.deleteAllDownLoadInfo(activity);
        FileDownloader.getImpl().clearAllTaskData();
    }

    @Deprecated
    public boolean containId(long downloadId) {
        // Ids are stored as strings in the "DownloadIdsKey" preference set, so the long id is
        // converted before the lookup; a missing set yields false.
        Set<String> downloadIds = PreferenceUtils.getStringSet(appContext, "DownloadIdsKey");
        return downloadIds != null && downloadIds.contains(String.valueOf(downloadId));
    }

    /**
     * Filters in place the list DownloadDao returns and hands that same list back.
     */
    public ArrayList<DownloadInfo> getDownloadingInfos() {
        ArrayList<DownloadInfo> res = DownloadDao.getDownloadInfoList(activity);

        Iterator<DownloadInfo> iterator = res.iterator();
        while (iterator.hasNext()) {
            DownloadInfo downloadInfo = iterator.next();
            byte status = FileDownloader.getImpl().getStatus(downloadInfo.getDownloadId(), downloadInfo.getFilePath());
            // drop completed and invalid entries
            if (status == -3 || status == 0) {
                iterator.remove();
            }
        }
        return res;
    }

    public ArrayList<DownloadInfo> getDownloadInfos() {
        return DownloadDao.getDownloadInfoList(activity);
    }

    public void requestDownload(String url) {
        // Runs the MIME lookup off the main thread, then starts the download from onPostExecute on
        // the main thread; the URL is the single execute argument.
        new AsyncTask<String,Integer,DownloadFileInfo>() {
            @Override
            protected DownloadFileInfo doInBackground(String... params) {
                return fetchFileInfo(params);
            }

            @Override
            protected void onPostExecute(DownloadFileInfo downloadFileInfo) {
                startDownload(downloadFileInfo);
            }

            protected DownloadFileInfo fetchFileInfo(String... params) {
                DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
                String url = params[0];
                downloadFileInfo.url = url;
                String fileName = StringUtils.fileName(url, null, null);
                // try get mime type by extension name
                int extenNameIndex = fileName.lastIndexOf('.');
                if(extenNameIndex != -1) {
                    String exenstionName = fileName.substring(extenNameIndex + 1);
                    if(!TextUtils.isEmpty(exenstionName)) {
                        downloadFileInfo.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exenstionName);
                    }
                }
                // send a request and try get mime type if previous get there's no mime type
                if(TextUtils.isEmpty(downloadFileInfo.mimeType)) {
                    HttpURLConnection cn = null;
                    try {
                        URL url_ = new URL(url);
                        cn = (HttpURLConnection)url_.openConnection();
                        // Two-second timeouts keep the HEAD request short; an IOException is
                        // logged and leaves the MIME type unset, and the connection is closed
                        // either way.
                        cn.setConnectTimeout(2000);
                        cn.setReadTimeout(2000);
                        cn.setRequestMethod("HEAD");
                        cn.connect();
                        int resultCode = cn.getResponseCode();
                        // Only a 200 response supplies the Content-Type value.
                        if (resultCode == HttpURLConnection.HTTP_OK)
                        {
                            downloadFileInfo.mimeType = cn.getContentType();
                        }
                    } catch (IOException e) {
                        AppUtils.handleCaughtException(e);
                    } finally {
                        if (cn != null) {
                            cn.disconnect();
                        }
                    }
                }
                // Without a MIME type the name from the URL is kept; otherwise the name is derived
                // again using the MIME type.
                if(TextUtils.isEmpty(downloadFileInfo.mimeType)) {
                    downloadFileInfo.fileName = fileName;
                } else {
                    downloadFileInfo.fileName = StringUtils.fileName(url, downloadFileInfo.mimeType, null);
                }
                return downloadFileInfo;
            }

            protected void startDownload(DownloadFileInfo downloadFileInfo) {
                // Passes the URL and MIME type to DownloadRequest with no user agent or content
                // disposition.
                DownloadRequest reuqest = new DownloadRequest(activity, downloadFileInfo.url, null, null,
                        downloadFileInfo.mimeType);
                reuqest.start();
            }
        }.execute(url);

    }

    /**
     * Result of the background lookup, handed from doInBackground to onPostExecute.
     */
    private static class DownloadFileInfo {
        String url;
        String fileName;
        String mimeType;
    }


}
