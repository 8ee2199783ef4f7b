/*
 * Builds and posts status-bar notifications from one shared Notification object that every call
 * reconfigures. notify() passes that object to configNotification(), which gets its content view
 * from NotificationHelper.configureNotification(), fills in text, icon, intents, flags and ticker,
 * then tints the text with the color cached by NotificationHelper.getSystemNotificationColor(). On
 * API 26+ notify() also creates the channel and attaches its id before posting. Because the object
 * is shared, a field that a call does not overwrite keeps the value from the previous post;
 * clear() resets the ticker text for this reason.
 */
package com.melsavio.browser_lite.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserApplication;
import com.melsavio.browser_lite.util.AppUtils;

import java.lang.reflect.Field;

public class DownloadNotifier2 {

    private static final String TAG = "com.melsavio.browser_lite.download.e";

    /**
     * Volatile so that the double-checked locking in getInstance() never hands out a partly built
     * instance.
     */
    private static volatile DownloadNotifier2 sInstance;

    private final Context mContext;

    private final NotificationManager mNotificationManager;

    /**
     * Reused by every notify() call and never rebuilt, so the intents, ticker and other fields
     * left by one post carry over to the next unless overwritten.
     */
    private final Notification mNotification;

    public static final String CHANNEL_ID = "Stardust";

    private DownloadNotifier2() {
        // Taken from the application context, so the singleton does not hold on to an activity.
        mContext = BrowserApplication.getAppContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
    }

    public static DownloadNotifier2 getInstance() {
        if (sInstance == null) {
            synchronized (DownloadNotifier2.class) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (sInstance == null) {
                    sInstance = new DownloadNotifier2();
                }
            }
        }
        return sInstance;
    }

    /**
     * @param notifyId         :通知ID（未使用）
     * @param title            :新通知标题
     * @param message          :新通知内容
     * @param icon             :新通知图标
     * @param navIcon          :自定义通知栏logo图标
     * @param clickPendIntent  :通知点击意图
     * @param deletePendIntent :通知删除意图
     * @param addFlags         :新通知标识
     * @param tickerText       :新通知栏顶部栏提示信息
     * @param remoteViews      :远程UI样式
     */
    public void configNotification(Notification trueNotification, int notifyId, CharSequence title,
                                   CharSequence message, int icon, int navIcon, PendingIntent clickPendIntent,
                                   PendingIntent deletePendIntent, int addFlags, CharSequence tickerText, RemoteViews remoteViews) {

        // A null notification leaves nothing to configure, so the method returns without touching
        // any field.
        if (trueNotification == null) {
            return;
        }

        //R.id.update_notify_text为即将要设置的textview的id
        NotificationHelper.configureNotification(mContext, trueNotification,
                R.layout.notification_default, clickPendIntent, R.id.update_notify_text);
        // If no content view could be built, the icon, intents, flags, ticker and time are all
        // left unset too.
        if (trueNotification.contentView == null) {
            return;
        }
        if (remoteViews != null) {
            // Caller-supplied views replace whatever the container holds, so the title and message
            // parameters are ignored in this case.
            trueNotification.contentView.removeAllViews(R.id.notification_content);
            trueNotification.contentView.addView(R.id.notification_content, remoteViews);
        } else {
            if (TextUtils.isEmpty(title)) {
                trueNotification.contentView.setViewVisibility(R.id.update_notify_text, View.GONE);
            } else {
                trueNotification.contentView.setTextViewText(R.id.update_notify_text, title);
            }

            if (TextUtils.isEmpty(message)) {
                trueNotification.contentView.setViewVisibility(R.id.update_summary_text, View.GONE);
            } else {
                trueNotification.contentView.setTextViewText(R.id.update_summary_text, message);
            }
        }
        // -1 means "use the default": the app's notify_icon drawable is used instead.
        if (icon != -1) {
            trueNotification.icon = icon;
        } else {
            trueNotification.icon = R.drawable.notify_icon;
        }

        if (navIcon != -1) {
            trueNotification.contentView.setImageViewResource(R.id.update_notify_logo, navIcon);
        }
        if (clickPendIntent != null) {
            trueNotification.contentIntent = clickPendIntent;
        }
        if (deletePendIntent != null) {
            trueNotification.deleteIntent = deletePendIntent;
        }
        if (addFlags != -1) {
            // Auto-cancel is always added on top of the caller's flags; for example
            // FLAG_ONGOING_EVENT (2) becomes 2 | 16 = 18.
            addFlags = addFlags | Notification.FLAG_AUTO_CANCEL;
            trueNotification.flags = addFlags;
        } else {
            trueNotification.flags = Notification.FLAG_AUTO_CANCEL;
        }
        // An empty ticker leaves the old value on the shared notification, which is why clear()
        // sets it back to null.
        if (!TextUtils.isEmpty(tickerText)) {
            trueNotification.tickerText = tickerText;
        }
        // Returns the cached detected color (or the gray default) unless detection has not run
        // yet, so the first call may inflate system layouts.
        Integer color = NotificationHelper.getSystemNotificationColor(mContext, false);
        if (color != null) {
            //update_notify_text和update_summary_text为两个textview布局的id
            trueNotification.contentView.setTextColor(R.id.update_notify_text, color);
            trueNotification.contentView.setTextColor(R.id.update_summary_text, color);
        }
        setNotificationWhen(trueNotification);
    }

    public void notify(
            int notifyId, CharSequence title, CharSequence message,
            int icon, int navIcon, PendingIntent clickPendIntent,
            PendingIntent deletePendIntent,
            int addFlags, CharSequence tickerText, RemoteViews remoteViews) {

        configNotification(mNotification, notifyId, title, message, icon, navIcon, clickPendIntent, deletePendIntent, addFlags, tickerText, remoteViews);
        // Normally the shared object itself, but replaced by a newly built copy if the reflective
        // channel write fails.
        Notification toPost = mNotification;
        try {
            //兼容android 8
            if (Build.VERSION.SDK_INT >= 26) {
                // Created on every post; the same id is reused, so later calls do not add more
                // channels.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Stardust_Browser", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(channel);
                try {
                    // The notification comes from the plain constructor, so the channel id is
                    // written by reflection; API 26+ does not show a notification without a
                    // channel. If that fails, the channel id is set through a recovered builder.
                    Field field = Notification.class.getDeclaredField("mChannelId");
                    field.setAccessible(true);
                    field.set(mNotification, CHANNEL_ID);
                } catch (Exception e) {
                    // The rebuilt notification is a new object, so the shared mNotification keeps
                    // no channel id on this path.
                    toPost = Notification.Builder.recoverBuilder(mContext, mNotification)
                            .setChannelId(CHANNEL_ID).build();
                }
            }
            // Any exception from channel setup or posting is passed to
            // AppUtils.handleCaughtException and the notification is not shown.
            mNotificationManager.notify(notifyId, toPost);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * 清除指定ID的通知
     *
     * @param notifyId
     */
    public void clear(int notifyId) {
        mNotificationManager.cancel(notifyId);
        // Resetting the ticker keeps a later notify() without ticker text from repeating the old
        // one.
        mNotification.tickerText = null;
    }


    /**
     * 设置通知时间
     *
     * @param n
     */
    public static void setNotificationWhen(Notification n) {
        if (Build.VERSION.SDK_INT >= 14) {
            //取下一天的0点
            n.when = (System.currentTimeMillis() / (24 * 3600 * 1000) + 1) * (24 * 3600 * 1000);
        } else {
            n.when = 17 * 1000000L;
        }
    }
}
