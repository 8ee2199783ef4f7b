/*
 * Loads the signed-in user's profile from the account server and can renew the access token first.
 * The renewal path posts a refresh_token grant, saves the new tokens and expiry, then starts the
 * profile request with the new token. The profile reply is copied field by field into the caller's
 * UserInfo and saved through UserInfoStore. Each step is an AccountRequestTask, so results arrive
 * later on the main thread through UserInfoCallback or TokenCallback, and the passed UserInfo is
 * changed in place.
 */
package com.melsavio.account.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.account.model.UserInfo;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.PreferenceHelper;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoLoader {
    /**
     * userInfo.token must be set, because it becomes the Bearer header. The check time is written
     * to preferences before the reply is parsed, so a reply that then fails to parse still counts
     * as a check.
     */
    public static void loadUserInfo(final Context context, final UserInfo userInfo, boolean backgroundConnect, final UserInfoCallback callback) {
        RequestParams params = new RequestParams();
        params.url = AccountRequestTask.URL_GET_USER_INFO;
        params.headerToken = userInfo.token;
        params.backgroundConnect = backgroundConnect;
        // Closing the dialog after this reply also closes one that the token request left open.
        params.isShouldDismissDialog = true;

        // The body is JSON built by JsonBuilder from the context. It goes with encrypt at its
        // default, true.
        params.sendData = new JsonBuilder().toJsonString(context).getBytes();
        // Constructing the task starts it. When offline it only shows a toast, and neither
        // callback runs.
        new AccountRequestTask(context, params, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    PreferenceHelper.setLong(context, "sharepre_check_update_userinfo_time", System.currentTimeMillis());
                    updateUserInfo(context, userInfo, result);
                    if (callback != null)
                        callback.onSuccess(userInfo);
                } catch (Exception e) {
                    Log.e("LoadUserInfoUtils", e.getMessage());
                    if (callback != null)
                        callback.onFail();
                }
            }

            @Override
            public void onFail(String errorCode) {
                if (callback != null)
                    callback.onFail();
            }
        });
    }

    /**
     * Foreground variant: the loading dialog shows and errors are toasted.
     */
    public static void loadUserInfo(final Context context, final UserInfo userInfo, final UserInfoCallback callback) {
        loadUserInfo(context, userInfo, false, callback);
    }

    /**
     * With useRefreshToken, the profile load starts only from the renewal's success callback, so
     * the two requests never overlap. A failed renewal reports onFail and loads nothing.
     */
    public static void loadUserInfo(final Context context, final UserInfo userInfo, boolean useRefreshToken, final boolean isBackgroundConnect, final UserInfoCallback callback) {
        if (useRefreshToken)
            getTokenByRefreshToken(context, userInfo, isBackgroundConnect, new TokenCallback() {
                @Override
                public void onSuccess(String token) {
                    // 更新userinfo token
                    userInfo.token = token;
                    loadUserInfo(context, userInfo, isBackgroundConnect, callback);
                }

                @Override
                public void onFail() {
                    if (callback != null)
                        callback.onFail();
                }
            });
        else
            loadUserInfo(context, userInfo, isBackgroundConnect, callback);
    }

    /**
     * Trades userInfo.refreshToken for a new access token through an OAuth2 refresh_token grant.
     * The parameters are turned into the body by AccountUtils.getRequestData.
     */
    public static void getTokenByRefreshToken(final Context context, final UserInfo userInfo, boolean isBackgroundConnect, final TokenCallback callback) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", userInfo.refreshToken);
        params.put("client_id", SdkConfig.getsInstance().getAPI_KEY());
        try {
            // If building client_secret throws, the entry is left out and the request is still
            // sent without it.
            params.put("client_secret", AccountUtils.encryptCBC(SdkConfig.getsInstance().getSECRET_KEY().getBytes(), SdkConfig.getsInstance().getSECRET_KEY()));
        } catch (Exception e) {
        }
        // 用refresh token换取新的access token
        RequestParams requestParams = new RequestParams();
        requestParams.url = AccountRequestTask.URL_GET_ACCESS_TOKEN;
        // Sent with encrypt false, unlike the profile request, which keeps the default true.
        requestParams.encrypt = false;
        requestParams.sendData = AccountUtils.getRequestData(params).getBytes();
        // The dialog stays open after this reply. The chained profile load then finds it already
        // showing and closes it when that load's reply arrives.
        requestParams.isShouldDismissDialog = false;
        requestParams.backgroundConnect = isBackgroundConnect;

        new AccountRequestTask(context, requestParams, new AccountRequestTask.ResultListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    String token = resultJson.getString("access_token");
                    // expires_in is stored as the server sends it, next to loginTimeMillis, the
                    // local time this token arrived.
                    long expire = resultJson.getLong("expires_in");
                    String refreshToken = resultJson.getString("refresh_token");
                    userInfo.token = token;
                    userInfo.refreshToken = refreshToken;
                    userInfo.tokenExpireTime = expire;
                    userInfo.loginTimeMillis = System.currentTimeMillis();
                    // Saved before the callback, so the stored copy already holds the new tokens
                    // when the profile load starts.
                    UserInfoStore.saveUserInfo(context, userInfo);

                    if (callback != null)
                        callback.onSuccess(token);
                } catch (Exception e) {
                    // A reply without the expected fields prints the error, closes the dialog kept
                    // open for the profile load, and reports onFail.
                    e.printStackTrace();
                    ProgressDialogs.dismissProgressDialog();
                    if (callback != null)
                        callback.onFail();
                }
            }

            @Override
            public void onFail(String errorCode) {
                if (callback != null)
                    callback.onFail();
            }
        });
    }

    /**
     * Every key is read before any field is assigned, so a missing key throws JSONException and
     * leaves userInfo unchanged. mobile and email may be JSON null and then become empty strings.
     */
    public static void updateUserInfo(Context context, UserInfo userInfo, String response) throws JSONException {
        JSONObject userInfoJson = new JSONObject(response);
        String userId = userInfoJson.getString("user_id");
        String phone = userInfoJson.get("mobile") == JSONObject.NULL ? "" : userInfoJson.getString("mobile");
        String countryCode = userInfoJson.getString("country_code");
        String countryIsoCode = userInfoJson.getString("country_iso_code");
        String userName = userInfoJson.getString("name");
        String email = userInfoJson.get("email") == JSONObject.NULL ? "" : userInfoJson.getString("email");
        String profilePhotoUrl = userInfoJson.getString("profile_image_url");
        String loginType = userInfoJson.getString("last_login_type");

        // last_login_type picks the account value: "mobile" gives the phone, any other type the
        // email.
        if (loginType.equals("mobile")) {
            userInfo.account = phone;
        } else {
            userInfo.account = email;
        }
        userInfo.userId = userId;
        userInfo.phone = phone;
        userInfo.countryCode = countryCode;
        userInfo.countryIsoCode = countryIsoCode;
        userInfo.userName = userName;
        userInfo.email = email;
        userInfo.headPhotoUrl = profilePhotoUrl;
        userInfo.loginType = loginType;
        userInfo.token = userInfo.token;
        userInfo.refreshToken = userInfo.refreshToken;

        // Saved only when name, id, token and at least one of phone or email are non-empty.
        // Otherwise userInfo is still updated in memory, and the caller's onSuccess still fires.
        if (!TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(userInfo.token)
                && (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(email))) {
            UserInfoStore.saveUserInfo(context, userInfo);
        }
    }

    public interface UserInfoCallback {
        public void onSuccess(UserInfo userInfo);

        public void onFail();
    }

    public interface TokenCallback {
        public void onSuccess(String token);

        public void onFail();
    }
}
