/*
 * Shows toasts through one shared Toast, created with the application context, so a new message
 * replaces the current text instead of stacking another toast. The three overloads share the
 * static Toast, the last message and the show times. A different text is always set and shown. The
 * same text is shown again only when the time since the last show is greater than a threshold: 0
 * ms in the first two overloads, or the given duration in the third.
 */
package com.melsavio.ui.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Created on the first call of any overload and reused for the rest of the process.
     */
    private static Toast toast=null;
    private static long currentTime;
    private static long lastShowTime;
    private static String lastMessage;

    public static void showToast(Context context,String showText){
        if (null == toast) {
            // The application context keeps the shared Toast from holding on to the calling
            // activity.
            toast = Toast.makeText(context.getApplicationContext(), showText, Toast.LENGTH_SHORT);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            if (showText.equals(lastMessage)) {
                if (currentTime - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastMessage = showText;
                toast.setText(showText);
                toast.show();
            }
        }
        // Records when this call happened, so a later call with the same text can measure the gap.
        lastShowTime = currentTime;

    }

    public static void showToast(Context context,int showRes){
        // Resolves the resource first and then follows the same rules as the String overload.
        String showText = context.getResources().getString(showRes);
        if (null == toast) {
            toast = Toast.makeText(context.getApplicationContext(), showText, Toast.LENGTH_SHORT);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            if (showText.equals(lastMessage)) {
                if (currentTime - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastMessage = showText;
                toast.setText(showText);
                toast.show();
            }
        }
        lastShowTime = currentTime;


    }

    //指定显示时长 duration，相同内容在间隔大于 duration 时才重新显示
    public static void showToast(Context context,String showText,int duration){
        if (null == toast) {
            // The duration is the Toast length here and also the millisecond gap compared below
            // for repeated text.
            toast = Toast.makeText(context.getApplicationContext(), showText, duration);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            if (showText.equals(lastMessage)) {
                if (currentTime - lastShowTime > duration) {
                    toast.show();
                }
            } else {
                lastMessage = showText;
                toast.setText(showText);
                toast.show();
            }
        }
        lastShowTime = currentTime;

    }


}
