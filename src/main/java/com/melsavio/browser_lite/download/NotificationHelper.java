/*
 * Works out which text color suits the system notification background and builds custom
 * notification layouts for DownloadNotifier2. getSystemNotificationColor() tries, in order, fixed
 * build and device lists, sampling the background of a throwaway system notification, and the
 * system title text style, and falls back to a gray default. The result is cached in
 * sDefaultNotificationColor. configureNotification() either places a custom layout inside the
 * system template's content container, whose id is cached in sDefaultNotificationViewGroupId, or
 * replaces the whole content view. The probing helpers inflate notifications built by
 * buildFakeNotification() and send every failure to AppUtils.handleCaughtException.
 */
package com.melsavio.browser_lite.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NotificationHelper {

    public final static String INTENT_ARGUMENT_SHIELD_PERMISSION_TYPE = "shieldPermissionType";
    public final static String INTENT_ARGUMENT_SHIELD_PERMISSION_PKG_NAME = "shieldPermissionPkgName";

    private static final String TAG = "d";

    /**
     * Filled in by getSystemNotificationColor() and never reset to null afterwards, so later calls
     * reuse it unless force is set.
     */
    public static volatile Integer sDefaultNotificationColor;

    /**
     * -1 until getNotificationViewGroupId() finds a positive id; non-positive ids are never
     * stored.
     */
    public static volatile int sDefaultNotificationViewGroupId = -1;

    /**
     * Gray used whenever no usable color is detected. It is also returned for the listed builds
     * and models.
     */
    public static final int DEFAULT_CUSTOM_NOTIFICATION_COLOR = Color.rgb(130, 130, 130);

    public static boolean isWhiteStyle(Context context, boolean force) {
        // From API 20 on the method answers true without inspecting any color.
        if (Build.VERSION.SDK_INT >= 20) {
            return true;
        }
        Integer color = getSystemNotificationColor(context,force);
        if (color != null) {
            // Luma with 0.299/0.587/0.114 weights scaled by 1000, where +500 rounds to nearest;
            // the gray default gives (299+587+114)·130 + 500 = 130500, /1000 = 130, so Y == 130
            // catches exactly the default.
            int Y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color) + 500) / 1000;

            if (Y < 120 || Y == 130) {
                return true;
            }
        }
        return false;
    }

    public static Integer getSystemNotificationColor(Context context,boolean force) {
        Integer color = sDefaultNotificationColor;
        // force re-runs detection even when a cached color exists, and overwrites the cache with
        // the new result.
        if (color == null || force) {
            try {
                if (Build.VERSION.SDK_INT >= 9) {
                    //优先从通知背景取色
                    color = getColorFromNotificationDrawable(context);
                    if (color == null) {
                        //从系统通知标题样式中读取字体颜色
                        TextView textView = new TextView(context);
                        // Fallback when no background sample was possible: the text color comes
                        // from the platform's title text appearance, looked up by name in the
                        // system resources.
                        textView.setTextAppearance(context, Resources.getSystem().getIdentifier("TextAppearance.StatusBar.EventContent.Title", "style", "android"));
                        color = textView.getTextColors().getDefaultColor();
                    }
                } else {
                    color = getColorFromNotificationLayout(context);
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
                color = null;
            }
        // A -1 result, which getColorFromNotificationDrawable gives for a dark background, is also
        // replaced by the default gray.
        if (color == null || color == -1) {
                color = DEFAULT_CUSTOM_NOTIFICATION_COLOR;
            }
            sDefaultNotificationColor = color;
        }
        return color;
    }

    private static Integer getColorForRomBuild(String display) {
        // Compared with the lower-cased Build.DISPLAY, so entries must be lower case to match.
        String[] romBuildForWhiteDefaultColor = new String[]{
                "l1e.dd.fw.f8.0813.v3.02",
                "l1ets.hykj3.q.f9.1217.v3.05",
                "pm202cf_old_f700_ch1_v1.0.5",
                "2.3.007.p1.131114.5218d",
        };
        String[] romBuildForBlackDefaultColor = new String[]{
                "x909trom_12_140516_beta",
        };
        List<String> romBuildForWhiteDefaultColorList = Arrays.asList(romBuildForWhiteDefaultColor);
        List<String> romBuildForBlackDefaultColorList = Arrays.asList(romBuildForBlackDefaultColor);
        if (romBuildForWhiteDefaultColorList.contains(display)) {
            return NotificationHelper.DEFAULT_CUSTOM_NOTIFICATION_COLOR;
        } else if (romBuildForBlackDefaultColorList.contains(display)) {
            // -1 here is the int value of Color.WHITE.
            return -1;
        }
        return null;
    }

    private static Integer getColorFromNotificationDrawable(Context context) {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
        // This exact build skips every check and returns null, which makes the caller read the
        // system title text style instead.
        if ("msm8625-user 4.1.2 jzo54k eng.zyc.20140213.155540 test-keys".equals(display)) {
            return null;
        }
        Integer color = getColorForRomBuild(display);
        if (color != null) {
            return color;
        }
        //背景偏暗 return -1，背景偏亮 return -16777216
        try {
            Drawable notifBackgroundDrawable = getNotificationBackgroundDrawable(context);
            if (notifBackgroundDrawable == null) {
                return getColorFromDeviceModel();
            }
            if (!(notifBackgroundDrawable instanceof BitmapDrawable)
                    && !(notifBackgroundDrawable instanceof NinePatchDrawable)) {
                return getColorFromDeviceModel();
            }
            // ARGB_8888 is used whenever the drawable is not opaque, so alpha can be averaged
            // below; opaque backgrounds use RGB_565.
            Bitmap bitmap = Bitmap.createBitmap(notifBackgroundDrawable.getIntrinsicWidth(), notifBackgroundDrawable.getIntrinsicHeight(),
                    notifBackgroundDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            boolean hasAlpha = (notifBackgroundDrawable.getOpacity() != PixelFormat.OPAQUE);
            if (bitmap == null) return getColorFromDeviceModel();
            Canvas canvas = new Canvas(bitmap);
            notifBackgroundDrawable.setBounds(0, 0, notifBackgroundDrawable
                    .getIntrinsicWidth(), notifBackgroundDrawable
                    .getIntrinsicHeight());
            notifBackgroundDrawable.draw(canvas);

            int height = bitmap.getHeight(), width = bitmap.getWidth(), r = 0, g = 0, b = 0, a = 0, count = 0;
            // Also keeps the step width / 4 above zero; with width 3 the step would be 0 and the
            // loop would never end.
            if (width < 4 || height < 4) return getColorFromDeviceModel();
            // Samples a grid at quarter steps: for a 100×40 bitmap x takes 25, 50, 75 and y takes
            // 10, 20, 30, giving 9 samples; widths not divisible by 4 can give a fourth column.
            for (int x = width / 4; x < width; x += width / 4)
                for (int y = height / 4; y < height; y += height / 4) {
                    ++count;
                    r += Color.red(bitmap.getPixel(x, y));
                    g += Color.green(bitmap.getPixel(x, y));
                    b += Color.blue(bitmap.getPixel(x, y));
                    if (hasAlpha) a += Color.alpha(bitmap.getPixel(x, y));
                }

            if (count != 0) {
                int Y = (299 * (r / count) + 587 * (g / count) + 114 * (b / count) + 500) / 1000;
                // A mostly transparent background (average alpha 5 or less) is not trusted, and
                // control falls through to the device-model check.
                if (!hasAlpha || (a / count) > 5) {
                    if (Y < 120) {
                        // Y under 120 counts as a dark background, so white text (Color.WHITE, -1)
                        // is chosen; otherwise Color.BLACK (-16777216).
                        return -1;
                    } else {
                        return -16777216;
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.handleCaughtException(e);
        }

        return getColorFromDeviceModel();
    }

    private static Integer getColorFromDeviceModel() {
        String model = Build.MODEL;
        HashMap<String, ArrayList<Integer>> checkPath = new HashMap<String, ArrayList<Integer>>();
        checkPath.put("vivo x3t", null);
        checkPath.put("vivo x909t", null);
        checkPath.put("vivo s3", null);
        checkPath.put("vivo v1", null);
        checkPath.put("vivo s7i(t)", null);
        HashMap<String, ArrayList<Integer>> checkPathForWhiteDefaultColor = new HashMap<String, ArrayList<Integer>>();
        checkPathForWhiteDefaultColor.put("bbk s6t", null);
        checkPathForWhiteDefaultColor.put("bafei b610", null);
        ArrayList<Integer> apis = new ArrayList<Integer>();
        apis.add(15);
        checkPathForWhiteDefaultColor.put("imi", apis);
        // An empty model and API levels below 14 both end with null.
        if (TextUtils.isEmpty(model)) {
            // do nothing
        } else if (Build.VERSION.SDK_INT >= 14) {
            model = model.toLowerCase();
            if (model.startsWith("vivo")) {
                // For models with this prefix, any model not in checkPath gets the gray default;
                // listed models with a null list also end with null.
                if (!checkPath.containsKey(model)) {
                    return NotificationHelper.DEFAULT_CUSTOM_NOTIFICATION_COLOR;
                } else if (checkPath.get(model) != null) {
                    if (!checkPath.get(model).contains(Build.VERSION.SDK_INT)) {
                        return NotificationHelper.DEFAULT_CUSTOM_NOTIFICATION_COLOR;
                    }
                }
            } else {
                // In the second table a null list means "every API level", and a list limits the
                // match to those levels, for example the entry with 15 matches only on API 15.
                if (checkPathForWhiteDefaultColor.containsKey(model)) {
                    if (checkPathForWhiteDefaultColor.get(model) == null) {
                        return NotificationHelper.DEFAULT_CUSTOM_NOTIFICATION_COLOR;
                    } else if (checkPathForWhiteDefaultColor.get(model).contains(Build.VERSION.SDK_INT)) {
                        return NotificationHelper.DEFAULT_CUSTOM_NOTIFICATION_COLOR;
                    }
                }
            }
        }
        return null;
    }

    private static Integer getColorFromNotificationLayout(Context context) {
        Integer color = null;
        try {
            // The title text is a known marker, so the inflated system layout can be searched for
            // the view that shows it.
            Notification notification = buildFakeNotification(context, "fake_title", "fake_title", null);
            LinearLayout layout = new LinearLayout(context);
            // Inflates the remote layout into a local view tree, so its text color can be read
            // without posting anything.
            ViewGroup viewGroup = (ViewGroup) notification.contentView.apply(context, layout);
            if (viewGroup != null) {
                color = findTextColor(viewGroup, "fake_title");
                layout.removeAllViews();
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return color;
    }

    /**
     * Depth-first search: it descends into the first nested ViewGroup it meets and returns that
     * subtree's result, so siblings after that group are not examined.
     */
    private static Integer findTextColor(ViewGroup viewGroup, String text) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) viewGroup.getChildAt(i);
                String content = textView.getText().toString();
                if (text.equals(content)) {
                    return textView.getTextColors().getDefaultColor();
                }
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                return findTextColor((ViewGroup) viewGroup.getChildAt(i), text);
            }
        }
        return null;
    }

    /**
     * 先尝试把自定义布局放入系统通知布局中，失败时才用自定义布局替换整个contentView。
     */
    public static void configureNotification(Context context, Notification notification, int layoutId,
                                             PendingIntent contentIntent, int notificationTextId) {
        // A failed attempt may already have set contentView to the system template, so it is
        // overwritten with the plain custom layout here.
        if (!applyCustomLayout(context, notification, layoutId, contentIntent, notificationTextId)) {
            notification.contentView = null;
            notification.contentView = new RemoteViews(context.getPackageName(), layoutId);
        }
    }

    private static boolean applyCustomLayout(Context context, Notification notification, int layoutId,
                                             PendingIntent contentIntent, int notificationTextId) {
        boolean result = false;
        // Only these two builds, matched by exact Build.HOST or Build.DISPLAY value, get the
        // embedded layout; every other device goes straight to the plain replacement.
        boolean needCustomLayout = "smartisan".equals(Build.HOST) || "N7102_SKRT_GoodHanrry_V2.1_ZCDMF2_stock".equals(Build.DISPLAY);
        Notification fakeNotification = notification;
        if (!needCustomLayout || Build.VERSION.SDK_INT < 14) {
            return result;
        }

        try {
            fakeNotification = buildFakeNotification(context, "fake_title", "fake_title", contentIntent);
            // Assigned before the container lookup, so even a false result leaves the system
            // template on the notification until configureNotification replaces it.
            notification.contentView = fakeNotification.contentView;
            int viewGroupId = getNotificationViewGroupId(context);
            if (viewGroupId > 0) {
                // Empties the template's content container and puts the custom layout in its
                // place, keeping the system frame and background around it.
                fakeNotification.contentView.removeAllViews(viewGroupId);
                RemoteViews customContentView = new RemoteViews(context.getPackageName(), layoutId);
                fakeNotification.contentView.addView(viewGroupId, customContentView);
                result = true;
            }
        } catch (Throwable tr) {
            AppUtils.handleCaughtException(tr);
        }
        // The text view is forced visible only when embedding succeeded; an exception here makes
        // the caller fall back to the plain layout.
        if (result && notificationTextId > 0) {
            try {
                fakeNotification.contentView.setViewVisibility(notificationTextId, View.VISIBLE);
            } catch (Throwable tr) {
                AppUtils.handleCaughtException(tr);
                return false;
            }
        }
        return result;
    }

    private static int getNotificationViewGroupId(Context context) {
        int viewGroupId = -1;
        try {
            viewGroupId = sDefaultNotificationViewGroupId;
            if (viewGroupId > 0) {
                return viewGroupId;
            }
            try {
                Notification notification = buildFakeNotification(context, "fake_title", "fake_title", null);
                ViewGroup viewGroup = new LinearLayout(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root view of the inflated system template supplies the container id that
                // applyCustomLayout fills.
                View contentView = inflater.inflate(notification.contentView.getLayoutId(), viewGroup, false);
                if (contentView != null) {
                    viewGroupId = contentView.getId();
                }
            } catch (Throwable tr) {
                AppUtils.handleCaughtException(tr);
            }
            if (viewGroupId <= 0) {
                // Fallback: the platform's own content container id, looked up by name.
                viewGroupId = Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id", "android");
            }
            if (viewGroupId > 0) {
                // Cached only when positive, so a failed lookup is retried on the next call.
                sDefaultNotificationViewGroupId = viewGroupId;
            }
        } catch (Throwable tr) {
            AppUtils.handleCaughtException(tr);
        }
        return viewGroupId;
    }

    private static Drawable getNotificationBackgroundDrawable(Context context) {
        Drawable background = null;
        try {
            Notification notification = buildFakeNotification(context, "fake_title", "fake_title", null);
            ViewGroup viewGroup = new LinearLayout(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (notification.contentView == null) {
                return null;
            }
            // The template is inflated locally only to read its root background; null is returned
            // if the system notification has no content view.
            View contentView = inflater.inflate(notification.contentView.getLayoutId(), viewGroup, false);
            if (contentView != null) {
                Drawable drawable = contentView.getBackground();
                if (drawable != null) {
                    //取背景当前状态下的drawable
                    background = drawable.getCurrent();
                }
            }
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return background;
    }

    private static Notification buildFakeNotification(Context context, CharSequence title, CharSequence message, PendingIntent contentIntent) {
        // Uses the platform Notification.Builder, so contentView comes from the system's default
        // template that the probing methods inspect.
        Notification.Builder builder = new Notification.Builder(context);
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (message != null) {
            builder.setContentText(message);
        }
        builder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT  >= 26) {
            // On API 26+ the builder is given the same channel id that DownloadNotifier2 creates,
            // so these throwaway notifications are tied to that channel.
            builder.setChannelId(DownloadNotifier2.CHANNEL_ID);
        }
        return builder.build();
    }
}
