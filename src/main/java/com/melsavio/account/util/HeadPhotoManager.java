/*
 * Handles the account avatar and the user-centre background image: uploading a new avatar,
 * fetching and caching the current one, and locating their local files. An upload sends the image
 * base64-encoded in a JSON profile update. On success the user info is refreshed from the
 * response, the bitmap is written to the local avatar file and the returned URL is recorded
 * through PreferenceHelper. getHeadBitmap reuses that file while the recorded URL matches the
 * requested one; otherwise it downloads, caches and records the new image.
 */
package com.melsavio.account.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.AccountRequestTask;
import com.melsavio.account.network.RequestParams;
import com.melsavio.account.network.UserInfoLoader;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.json.JsonBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPhotoManager {
    private static final String ACCOUNT_HEAD_PHOTO_NAME = "phoenix_head_icon.png";
    private static final String USER_CENTER_BACKGROUND_NAME = "user_center_background.png";

    public interface HeadPhotoCallback {
        void getBitmapFromRemote(Bitmap bitmap);

        void getBitmapFromLocal(int resId);
    }

    public interface BitmapCallback {
        void getBitmap(Bitmap bitmap);
    }

    public interface UploadCallback {
        void onSuccess();

        void onFail(String errorMsg);
    }

    /**
     * Returns silently without a callback, and reports onFail with a null message for a null
     * bitmap.
     */
    public static void upload(final Context context, final Bitmap bitmap, final UploadCallback callback) {
        if (callback == null) {
            return;
        }

        if (bitmap == null) {
            callback.onFail(null);
            return;
        }

        // Read once and reused both for the request token and for the merge in onSuccess.
        final UserInfo userInfo = (UserInfo) UserInfoStore.readUserInfo(context);
        //更新avatar
        try {
            JSONObject infoObj = new JSONObject();
            infoObj.put("profile_image", Base64.encodeToString(BitmapUtils.bitmap2Bytes(bitmap), Base64.NO_WRAP));

            RequestParams requestParams = new RequestParams();
            requestParams.url = "/v1/user/profile/update";
            requestParams.headerToken = userInfo.token;
            requestParams.sendData = new JsonBuilder().toJsonString(context, infoObj.toString()).getBytes();

            new AccountRequestTask(context, requestParams, new AccountRequestTask.ResultListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        // Merges the response into userInfo, so headPhotoUrl on the next line
                        // holds the URL the server returned.
                        UserInfoLoader.updateUserInfo(context, userInfo, data);
                        String newHeadPhotoUrl = userInfo.headPhotoUrl;
                        String bitmapFilePath = getLocalPhotoPath(context);
                        boolean saveSuccessed = BitmapUtils.saveBitmapToFile(bitmap, bitmapFilePath);
                        // The URL is recorded only after the file is written, which keeps the URL
                        // key and the cached file in step for getHeadBitmap.
                        if (saveSuccessed) {
                            saveUrlPath(context, newHeadPhotoUrl, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The callback reports the request outcome; whether the local save succeeded
                    // does not change it.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFail(String errorMsg) {
                    if (callback != null) {
                        callback.onFail(errorMsg);
                    }
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Resolves the avatar for the callback. An empty URL uses the cached file or a default
     * drawable, a URL equal to the recorded one reuses the cached file, and any other URL is
     * downloaded. isGameAssistant chooses which default drawable is used.
     */
    public static void getHeadBitmap(final Context context, final String url, final HeadPhotoCallback callback) {
        if (callback == null) {
            return;
        }

        File file = new File(getLocalPhotoPath(context));

        // 如果为空，用本地默认或已有头像
        if (TextUtils.isEmpty(url)) {
            if (file.exists()) {
                callback.getBitmapFromRemote(BitmapUtils.getimage(file.getAbsolutePath()));
            } else {
                if (AccountUtils.isGameAssistant(context))
                    callback.getBitmapFromLocal(ResourceIds.DrawableRes.gameassistant_default_head_photo);
                else
                    callback.getBitmapFromLocal(ResourceIds.DrawableRes.default_head_photo);
            }
            return;
        }

        String urlPath;
        urlPath = getUrlPath(context, true);
        // A cache hit needs an exact string match with the URL stored by saveUrlPath.
        if (!TextUtils.isEmpty(urlPath) && urlPath.equals(url)) {
            callback.getBitmapFromRemote(BitmapUtils.getimage(file.getAbsolutePath()));
        } else {
            downLoadImg(url, new BitmapCallback() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    if (bitmap == null) {
                        if (AccountUtils.isGameAssistant(context))
                            callback.getBitmapFromLocal(ResourceIds.DrawableRes.gameassistant_default_head_photo);
                        else
                            callback.getBitmapFromLocal(ResourceIds.DrawableRes.default_head_photo);
                        return;
                    }

                    String path = getLocalPhotoPath(context);
                    // The URL is recorded only when the file saves. A failed save delivers the
                    // default drawable now, and the next call downloads again.
                    if (BitmapUtils.saveBitmapToFile(bitmap, path)) {
                        saveUrlPath(context, url, true);
                        callback.getBitmapFromRemote(bitmap);
                    } else {
                        if (AccountUtils.isGameAssistant(context))
                            callback.getBitmapFromLocal(ResourceIds.DrawableRes.gameassistant_default_head_photo);
                        else
                            callback.getBitmapFromLocal(ResourceIds.DrawableRes.default_head_photo);
                    }
                }
            });
        }
    }

    /**
     * Avatar URLs share one fixed key. Background values are keyed by the current user's id and
     * are not stored when no user id is known.
     */
    public static void saveUrlPath(Context context, String urlPath, boolean isHeadPhoto) {
        if (isHeadPhoto) {
            PreferenceHelper.setString(context, PreferenceHelper.SHAREPRE_PHOTO_URL, urlPath);
        } else {
            UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
            if (userInfo != null && userInfo.userId != null) {
                PreferenceHelper.setString(context, userInfo.userId, urlPath);
            }
        }
    }

    /**
     * Mirrors saveUrlPath. The avatar branch returns an empty string when nothing is stored; the
     * background branch returns null when no user id is known.
     */
    public static String getUrlPath(Context context, boolean isHeadPhoto) {
        if (isHeadPhoto) {
            return PreferenceHelper.getString(context, PreferenceHelper.SHAREPRE_PHOTO_URL, "");
        } else {
            UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
            if (userInfo != null && userInfo.userId != null) {
                return PreferenceHelper.getString(context, userInfo.userId, "");
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null when there is no disk cache dir, and creates the directory as a side effect.
     */
    public static String getLocalPhotoPath(Context context) {
        final String cameraDir = EditUserPhotoController.getDiskCacheDir(context);
        if (TextUtils.isEmpty(cameraDir)) {
            return null;
        }
        File dirFile = new File(cameraDir);
        dirFile.mkdirs();
        File file = new File(dirFile, ACCOUNT_HEAD_PHOTO_NAME);
        return file.getAbsolutePath();
    }

    /**
     * The user id prefix gives each account its own background file; without a user id the name
     * starts with an underscore.
     */
    public static String getLocalBackgroundPath(Context context) {
        final String cameraDir = EditUserPhotoController.getDiskCacheDir(context);
        if (TextUtils.isEmpty(cameraDir)) {
            return null;
        }
        File dirFile = new File(cameraDir);
        dirFile.mkdirs();

        String userId = "";
        UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(context);
        if (userInfo != null && userInfo.userId != null) {
            userId = userInfo.userId;
        }

        File file = new File(dirFile, userId + "_" + USER_CENTER_BACKGROUND_NAME);
        return file.getAbsolutePath();
    }

    /**
     * Clearing the recorded URL along with the file makes the next getHeadBitmap call with a URL
     * download again.
     */
    public static void deleteLocalImg(Context context) {
        String path = getLocalPhotoPath(context);
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        saveUrlPath(context, null, true);
    }

    /**
     * Fetches and decodes off the main thread, then passes the bitmap to the callback on the main
     * thread. The callback gets null on any exception or on cancellation.
     */
    public static void downLoadImg(final String path, final BitmapCallback callback) {
        if (callback == null) {
            return;
        }

        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(path);
                    conn = (HttpURLConnection) url.openConnection();
                    // The connect and read phases are each limited to 10 seconds.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.connect();
                    // Data that cannot be decoded as an image also yields null.
                    return BitmapFactory.decodeStream(conn.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                callback.getBitmap(result);
            }

            @Override
            protected void onCancelled() {
                callback.getBitmap(null);
            }
        };
        task.execute();
    }
}
