/*
 * Builds and updates download notifications through DownloadNotifier2. Each download's
 * notification id is its download id plus 10000, used as the notification id and as the
 * PendingIntent request code, and clearNotify removes the same id. updateNotify shows progress
 * read from FileDownloader and attaches a tap broadcast and a remove broadcast.
 */
package com.melsavio.browser_lite.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.StringUtils;
import com.liulishuo.filedownloader.FileDownloader;

public class DownloadNotifier {

    public static final String ACTION_REMOVE_NOTIFY = "pad_action_remove_notify";
    public static final String EXTRA_DOWNLOAD_ID = "pad_extra_download_id";

    /**
     * Returns a notification with the fixed id 10000 whose tap opens MelsaVioActivity with a
     * pad_from extra; FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
     * the same request code.
     */
    public static Notification getDownloadForegroundNotification(Context context, String text) {
        Intent launchIntent = new Intent(context, MelsaVioActivity.class);
        launchIntent.putExtra("pad_from", "pad_from_notify");
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                10000,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        DownloadNotifier2.getInstance().configNotification(notification, 10000,
                text, null, -1, -1, contentIntent, null, -1, null, null);
        return notification;
    }

    public static void updateNotify(Context context, DownloadInfo info) {
        // notification ids are the download ids offset by 10000
        int notifyId = info.getDownloadId() + 10000;
        int downloadId = info.getDownloadId();
        String unknownSize = context.getString(R.string.download_size_unknown);
        // The text is the so-far size, " / ", then the total size; a negative total shows the
        // unknown-size string instead, and state -2 adds the paused label after a dash.
        long soFar = FileDownloader.getImpl().getSoFar(downloadId);
        String soFarText = StringUtils.getHumanReadableSizeMore(soFar);
        long total = FileDownloader.getImpl().getTotal(downloadId);
        String totalText = total >=0 ? StringUtils.getHumanReadableSizeMore(total) : unknownSize;
        String text = String.format("%1$s / %2$s", soFarText, totalText);
        if(info.getDownloadState() == -2) {
            text += "-" + context.getString(R.string.download_state_paused);
        }

        Intent intent ;
        intent = new Intent(NotifyClickReceiver.ACTION);
        intent.putExtra("pad_from","pad_from_notify");
        // Only state -3 attaches the file path, so the receiver gets pad_file just for that state.
        if (info.getDownloadState() == -3) {
            intent.putExtra("pad_file", info.getFilePath());
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent closeIntent = new Intent(ACTION_REMOVE_NOTIFY);
        closeIntent.putExtra(EXTRA_DOWNLOAD_ID,info.getDownloadId());
        // The close intent shares the request code but has a different action, so it is a separate
        // PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one for the same id.
        PendingIntent closePd = PendingIntent.getBroadcast(context, notifyId,
                closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        DownloadNotifier2.getInstance().notify(notifyId, info.getFileName(), text,
                -1, -1, pendingIntent, closePd, -1, null, null);
    }

    /**
     * Sends the same remove broadcast updateNotify attaches, then clears the notification at the
     * download id plus 10000, e.g. 10007 for download 7.
     */
    public static final void clearNotify(Context context, int downloadId) {
        Intent closeIntent = new Intent(DownloadNotifier.ACTION_REMOVE_NOTIFY);
        closeIntent.putExtra(DownloadNotifier.EXTRA_DOWNLOAD_ID, downloadId);
        context.sendBroadcast(closeIntent);
        DownloadNotifier2.getInstance().clear(downloadId + 10000);
    }
}
