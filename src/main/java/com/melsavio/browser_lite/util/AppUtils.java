/*
 * Static helpers used across the browser for dp/sp/px conversion, soft-keyboard and fullscreen
 * control, opening files or folders in other apps, folder deletion, storage and asset reads, URL
 * classification, and package, platform and locale checks. The class keeps no state of its own.
 * The keyboard helpers create a Handler with no Looper argument, so they must run on a thread that
 * has a Looper, and their work happens 100 ms later. handleCaughtException is the logging sink
 * that most catch blocks in these utility classes call.
 */
package com.melsavio.browser_lite.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserApplication;
import com.miterix.window.PhoenixOsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.chromium.chrome.shell.MimeTypeHelper;

public class AppUtils {
    /**
     * Compile-time true, so handleCaughtException always logs; setting it false silences every
     * catch block that calls that method.
     */
    public static final boolean HANDLE_CATCH_EXCEPTION_DEBUG = true;

    public static void handleCaughtException(Throwable e) {
        if (HANDLE_CATCH_EXCEPTION_DEBUG) {
            // The message is empty and the throwable is passed, so all the detail is in the stack
            // trace logged under the CaughtException tag.
            Log.e("CaughtException", "", e);
        }
    }

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive input: 10 dp at
        // density 2.75 is 27.5 + 0.5, which truncates to 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static float sp2px(Context context, float spValue) {
        // Returns an unrounded float, and scaledDensity includes the user's font-size setting: 14
        // sp at a scaledDensity of 3.0 gives 42.0.
        return spValue * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same half-up rounding as dp2px, in reverse: 100 px at density 3.0 is 33.33 +
        // 0.5, which truncates to 33 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Shows or hides the keyboard for view 100 ms later, on the calling thread's Looper. A null
     * view returns at once. Errors inside the delayed task are logged and never reach the caller,
     * so the caller cannot tell whether it worked.
     */
    public static void setKeyboardVisibility(final Context context, final View view, final boolean visible) {
        if (view == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (visible) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                    }
                    else {
                        // Hiding needs only the view's window token; the view does not have to
                        // hold focus.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    handleCaughtException(e);
                }

            }
        }, 100);
    }

    /**
     * Hides the keyboard at once, with no delay, and reaches the input method service through the
     * EditText's own context; null is ignored.
     */
    public static void hideKeyboardVisibility(EditText editText) {
        if (editText == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

    }

    /**
     * Hands filepath to another app with ACTION_VIEW in a new task. Directories get the fixed type
     * "resource/folder". Files get a MIME type from their extension, and MimeTypeHelper is the
     * fallback. From Android N on, the URI comes from this package's FileProvider, because file
     * URIs may not be exposed there; older versions pass a plain file URI. When no app can handle
     * the intent, a toast is shown; any other failure is only logged.
     */
    public static void openFile(Context context,String filepath) {
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        File f=new File(filepath);
        // Checked once up front so the failure toast can choose between the folder message and the
        // file message.
        boolean isFolder = f.isDirectory();
        try {
            if (isFolder){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".FileProvider". getUriForFile throws
                    // if the file lies outside the provider's configured paths, and the generic
                    // catch below only logs that. The same applies to the file branch.
                    Uri contentUri = FileProvider.getUriForFile(context,
                            BrowserApplication.getAppContext().getPackageName() + ".FileProvider",
                            f);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String type = "resource/folder";
                    intent.setDataAndType(contentUri, type);
                }else{
                    String type="resource/folder";
                    intent.setDataAndType(Uri.fromFile(f), type);
                }

            }else {
                // Takes the text after the last dot, so "a.tar.gz" looks up "gz". With no dot,
                // lastIndexOf gives -1 and the whole name is used, so "README" looks up "README".
                String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // When the platform map has no type for the extension, MimeTypeHelper is asked
                // using the full path.
                if (TextUtils.isEmpty(type)){
                    type = MimeTypeHelper.getFileTypeByName(filepath);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(context,
                            BrowserApplication.getAppContext().getPackageName() + ".FileProvider",
                            f);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, type);
                } else {
                    intent.setDataAndType(Uri.fromFile(f), type);
                }
            }
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            AppUtils.handleCaughtException(e);
            Toast.makeText(context, isFolder ? R.string.error_open_folder: R.string.error_open_file, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }

    /**
     * 删除文件夹以及目录下的文件
     * @param file：被删除的目录File
     */
    public static void deleFolder(File file){
        if (file == null)
            return;
        // Null and plain files are ignored, so this never deletes a single file. Failed deletes
        // are silent and no result is returned.
        if (!file.isDirectory()){
            return;
        }
        //如果是目录
        File files[] = file.listFiles();
        for(int i=0;i<files.length;i++){
            File f = files[i];
            //递归处理子目录
            if(f.isDirectory()){
                deleFolder(f);
            }else{
                f.delete();
            }
        }
        // The directory is deleted last, after its contents, because File.delete fails on a
        // non-empty directory.
        file.delete();
    }

    /**
     * 获取sdcard剩余空间
     */
    public static long getSDPartitionFreeSize() {
        long freeSpace;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only or absent external storage both give -1.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long availCount = sf.getAvailableBlocks();
            long blockSize = sf.getBlockSize();
            // The counts are held as long, so the product does not overflow int: 2,000,000
            // available blocks of 4096 bytes gives 8,192,000,000 bytes.
            freeSpace = availCount * blockSize;
        } else {
            freeSpace = -1;
        }
        return freeSpace;
    }

    /**
     * Null, empty, about:blank and exactly the native settings URL count as native pages; any
     * variation, such as a missing trailing slash, does not.
     */
    public static boolean isNativePage(String url) {
        return TextUtils.isEmpty(url)
                || TextUtils.equals(url, "about:blank")
                || TextUtils.equals(url, "chrome-native://settings/");
    }


    /**
     * True only for a non-empty URL that has no "?" and none of the listed search or portal hosts
     * or "/link/" paths; a single match makes it false. All checks are substring tests anywhere in
     * the URL, so a path that merely contains one of these texts is also rejected.
     */
    public static boolean isChangeUrl(String url) {
        return !TextUtils.isEmpty(url)
                && !url.contains("?")
                && !url.contains("hao123.com")
                && !url.contains("baidu.com")
                && !url.contains("so.com")
                && !url.contains("google.com")
                && !url.contains("haosou.com")
                && !url.contains("bing.com")
                && !url.contains("/link/http")
                && !url.contains("/link/");
    }

    /**
     * Works like setKeyboardVisibility with visible false, but takes the window token from the
     * activity's focused view. A non-Activity context, or an activity with no focused view, throws
     * inside the task and is only logged.
     */
    public static void hideKeyboardForActivity(final Context context) {
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        handleCaughtException(e);
                    }
                }
            }, 100);

    }

    /**
     * Toggles the window's FLAG_FULLSCREEN. From KitKat on, it also toggles the immersive-sticky
     * flags, which hide the navigation bar as well. Only these five bits change: OR sets them and
     * AND-NOT clears them, so other system UI flags on the decor view are kept.
     */
    public static void setSystemUiVisibility(Activity activity, boolean enableFullscreen) {
        View decorView = activity.getWindow().getDecorView();
        if (enableFullscreen) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int visibility = decorView.getSystemUiVisibility();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            visibility = enableFullscreen ? visibility | flags : visibility & ~flags;
            decorView.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Follows the same pattern as setSystemUiVisibility but leaves the navigation bar alone: only
     * the status-bar fullscreen, layout-fullscreen and immersive-sticky bits are touched.
     */
    public static void setStatusBarVisibility(Activity activity, boolean hidden) {
        View decorView = activity.getWindow().getDecorView();
        if (hidden) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int visibility = decorView.getSystemUiVisibility();
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            visibility = hidden ? visibility | flags : visibility & ~flags;
            decorView.setSystemUiVisibility(visibility);
        }
    }

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including an undefined orientation, falls through to
        // false.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            return true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            return false;
        }
        return false;
    }

    /**
     * Reads the whole asset one byte at a time and decodes it as UTF-8; FileUtils.readFromAssets
     * does the same read. Any failure, such as a missing asset, prints the stack trace and returns
     * null.
     */
    public static String getFromAssets(Context context, String fileName) {
        String result = null;
        try {
            InputStream in = context.getAssets().open(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                bytes.write(ch);
            }
            byte[] buffer = bytes.toByteArray();
            bytes.close();
            in.close();
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isInternational(Context context){
        String packageName = context.getPackageName();
        // The flavour is detected by substring: any package name that contains "international"
        // counts.
        if (!TextUtils.isEmpty(packageName) && packageName.contains("international")) {
            return true;
        }
        return false;
    }

    public static boolean isPhoenixOSX86(Context context) {
        return context.getPackageName().endsWith(".x86");
    }

    public static boolean isPhoenixOS() {
        // getInstance is called twice; a null helper gives false, otherwise the result is the
        // helper's main-switch state.
        return PhoenixOsHelper.getInstance() == null ? false : PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn();
    }

    public static String getOnlyLang() {
        Locale locale = Locale.getDefault();
        // Returns the language code only, without a country, from the default locale: "en" for
        // en_US.
        return locale.getLanguage();
    }
}
