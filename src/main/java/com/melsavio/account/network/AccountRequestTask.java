/*
 * Runs one account-server request per instance as an AsyncTask. The constructor checks
 * connectivity and starts the task itself. doInBackground builds headers and an UploadRequest from
 * RequestParams and SdkConfig, and onPostExecute judges the reply on the main thread. A reply
 * fails when it is null, is not a JSON object, or has an error key. Each failure calls onFail on
 * the ResultListener and, for foreground requests, shows a toast. The shared ProgressDialogs
 * dialog opens before foreground requests and closes on failure, on cancellation, and after any
 * reply when the params ask for it.
 */
package com.melsavio.account.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.account.R;
import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.SdkConfig;
import com.melsavio.json.UploadRequest;
import com.melsavio.browser_lite.util.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AccountRequestTask extends AsyncTask {

    public static final String URL_GET_PHONE_IDENTIFY_CODE = "/v1/user/mobile_token";
    // 将用户的手机绑定到现有账号
    public static final String URL_BIND_PHONE = "/v1/user/mobile";
    public static final String URL_GET_EMAIL_IDENTIFY_CODE = "/v1/user/email_token";
    // 将用户的邮箱地址绑定到现有账号
    public static final String URL_BIND_EMAIL = "/v1/user/email";
    // 设置密码
    public static final String URL_SET_PASSWORD = "/v1/user/password";
    // 获取国家列表
    public static final String URL_GET_COUNTRIES = "/v1/user/countries";
    public static final String URL_ALTER_PASSWORD = "/v1/user/new_password";
    // 获取用户信息
    public static final String URL_GET_USER_INFO = "/v1/user/profile/info";
    // 更新用户信息
    public static final String URL_UPDATE_USER_INFO = "/v1/user/profile/update";
    // 获取access token url
    public static final String URL_GET_ACCESS_TOKEN = "/oauth2/access_token";
    // 发送获取验证码请求
    public static final int STATE_GET_IDENTIFY_CODE = 1;
    public static final int STATE_GET_ACCESS_TOKEN = 2;
    // 更新用户信息
    public static final int STATE_UPDATE_USER_INFO = 3;
    // 获取用户信息
    public static final int STATE_GET_USER_INFO = 4;
    // 错误代码
    // 1.OAuth验证失败
    public static final String ERROR_CODE_ACCESS_TOKEN_DENIED = "oauth.access_denied";
    // 2.邮箱已经存在
    public static final String ERROR_CODE_EMAIL_REGISTERED = "user.email_registered";
    // 3.手机号已经存在
    public static final String ERROR_CODE_MOBILE_REGISTERED = "user.mobile_registered";

    // 使用GET方式
    public static final int CONNECT_TYPE_GET = 1;
    // 使用POST方式, 发送json数据格式
    public static final int CONNECT_TYPE_POST_JSON = 2;
    // 使用POST方式, 发送map方式
    public static final int CONNECT_TYPE_POST_MAP = 3;
    // 使用POST方式, 发送byte[]方式
    public static final int CONNECT_TYPE_POST_BYTES = 4;

    /**
     * 连接请求参数
     */
    private RequestParams params;

    /**
     * app环境
     */
    private Context appContext;

    /**
     * 连接结果回调
     */
    private ResultListener resultListener;

    /**
     * When offline it only shows a toast and returns: the fields stay null, the task never
     * executes and no listener callback fires. When online it executes at once, so callers only
     * need to construct it.
     */
    public AccountRequestTask(Context context, RequestParams params, ResultListener resultListener) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, context.getString(R.string.connect_fail), Toast.LENGTH_LONG).show();
            return;
        }
        this.appContext = context;
        this.params = params;
        this.resultListener = resultListener;
        // The empty String array reaches doInBackground as its args, which doRequest ignores.
        this.execute(new String[0]);
    }

    @Override
    protected void onPreExecute() {
        // Background requests run with no loading dialog.
        if (!params.backgroundConnect) {
            ProgressDialogs.showProgressDialog(appContext);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Bridges the raw AsyncTask signature to a typed hook. onProgress does nothing unless a
        // subclass overrides it.
        onProgress((Integer[]) values);
    }

    protected void onProgress(Integer... values) {
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String) o);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return doRequest((String[]) args);
    }

    /**
     * Runs on the background thread and takes all its input from the params field, not from its
     * varargs. It returns the reply body decoded with the platform default charset, or null when
     * the client returns no response.
     */
    protected String doRequest(String... params) {
        Map<String, String> header = new HashMap<>();
        header.put("X-Client-Secret-Encrypt", "cbc");
        header.put("Accept-Language", Locale.getDefault().getLanguage());
        // The Bearer header is added only when a token is set, e.g. token abc gives "Bearer abc".
        if (!TextUtils.isEmpty(this.params.headerToken)) {
            header.put("Authorization", "Bearer " + this.params.headerToken);
        }
        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.mAPI = this.params.url;
        uploadRequest.mSendData = this.params.sendData;
        uploadRequest.mHost = SdkConfig.getsInstance().getHOST();
        uploadRequest.mApiKey = SdkConfig.getsInstance().getAPI_KEY();
        uploadRequest.mSecretKey = SdkConfig.getsInstance().getSECRET_KEY();
        uploadRequest.mHeader = header;
        uploadRequest.mIsNeedEncrypt = this.params.encrypt;
        HttpResponse response = UpdateHttpClient.update(uploadRequest);
        if (response == null) {
            return null;
        }
        return new String(response.mRetData);
    }

    /**
     * Runs on the main thread with doRequest's result.
     */
    protected void handleResponse(String result) {
        // With isShouldDismissDialog false, the dialog stays up after a successful reply, while
        // every failure path below still closes it.
        if (this.params.isShouldDismissDialog)
            ProgressDialogs.dismissProgressDialog();
        // A null result means the client returned no response. The listener gets an empty error
        // code.
        if (result == null) {
            ProgressDialogs.dismissProgressDialog();
            if (this.resultListener != null)
                this.resultListener.onFail("");
            if (!this.params.backgroundConnect) {
                Toast.makeText(this.appContext, this.appContext.getResources().getString(R.string.post_info_error), Toast.LENGTH_LONG).show();
            }
        } else {
            JSONObject resultJson;
            try {
                resultJson = new JSONObject(result);
                // Any reply that has an error key is a failure, whatever other fields it carries.
                if (resultJson.has("error")) {
                    ProgressDialogs.dismissProgressDialog();
                    // A missing error_code makes getString throw. That jumps to the catch below,
                    // which reports an empty code and the generic request-error toast.
                    String code = resultJson.getString("error_code");
                    // The server's message is toasted in every case but one: a register request
                    // (sendCodeFlag 17) whose code says the email or mobile is already registered.
                    // That case is left to the listener. E.g. user.email_registered with flag 17
                    // shows no toast, while the same code with the default flag -1 does.
                    if (code == null ||
                            params.sendCodeFlag != RequestParams.SEND_CODE_FLAG_FOR_REGISTER ||
                            !code.equals(ERROR_CODE_EMAIL_REGISTERED) &&
                                    !code.equals(ERROR_CODE_MOBILE_REGISTERED)) {
                        String errorStr = resultJson.getString("error");
                        if (!TextUtils.isEmpty(errorStr) && !params.backgroundConnect) {
                            Toast.makeText(appContext, errorStr, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (this.resultListener != null) {
                        this.resultListener.onFail(code);
                    }
                    return;
                }
            } catch (Exception e) {
                // Reached when the reply is not a JSON object or lacks error_code.
                ProgressDialogs.dismissProgressDialog();
                if (this.resultListener != null)
                    this.resultListener.onFail("");
                if (!this.params.backgroundConnect) {
                    Toast.makeText(this.appContext, this.appContext.getResources().getString(R.string.connect_request_error), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // onSuccess gets the raw JSON string. Anything it throws is caught here and dropped.
            try {
                if (this.resultListener != null)
                    this.resultListener.onSuccess(result);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so the dialog is closed here instead.
        ProgressDialogs.dismissProgressDialog();
    }

    /**
     * errorCode is the server's error_code, or an empty string when there was no reply or it could
     * not be parsed.
     */
    public static interface ResultListener {
        public void onSuccess(String result);

        public void onFail(String errorCode);
    }
}
