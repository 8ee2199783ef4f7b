/*
 * Shows a feedback form whose question types come from a server, checks the chosen type,
 * description and contact, and posts the feedback on a background thread. Worker threads report
 * back through uiHandler with integer codes: 0 for success, 1 for failure, 2 for a network toast
 * and 3 for a new type list. The handler then switches between the form, success and error layouts
 * on the main thread. The outcome is also saved in PrefsHelper, so onCreate can reopen on the same
 * result layout; resubmitting clears it, and so does leaving after a success. A connectivity
 * receiver reloads the types when the network changes, and the saved typesJson later lets getType
 * turn the chosen label back into its server key.
 */
package com.melsavio.feedbacklib;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.json.UpdateHttpClient;
import com.melsavio.json.HttpResponse;
import com.melsavio.json.JsonBuilder;
import com.melsavio.json.UploadRequest;
import com.melsavio.feedbacklib.util.BrowserUtils;
import com.melsavio.feedbacklib.util.BackgroundRunner;
import com.melsavio.feedbacklib.util.DebouncedClickListener;
import com.melsavio.feedbacklib.util.FeedbackConfig;
import com.melsavio.feedbacklib.util.PrefsHelper;
import com.melsavio.feedbacklib.view.QuestionTypeSpinner;
import com.melsavio.ui.toast.ToastUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FeedbackMainActivity extends Activity implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    private QuestionTypeSpinner typeSpinner;
    private EditText contentEdit;
    /**
     * Latest description text, kept current by onTextChanged and read by validateForm and by the
     * submit request.
     */
    private String content;
    private TextView descriptionErrorView;
    private TextView typeErrorView;
    /**
     * Raw body of the last type response, set by parseTypes and needed by getType to map a label
     * back to its key.
     */
    private String typesJson;
    private Context context;
    private EditText contactEdit;
    private TextView contactErrorView;
    private ImageView animationIcon;
    private RelativeLayout submitOverLayout;
    private LinearLayout submitLayout;
    private BroadcastReceiver networkReceiver;
    private SpannableString spannableText;
    private RelativeLayout submitErrorLayout;
    private TextView commonProblemButton;
    /**
     * Visibility given through setExplanationVisibility; initViews applies it to the
     * common-problem button except on the branch where isAllWinner is true.
     */
    private int topVisibility;
    private TextView explanationText;
    PrefsHelper store;
    List<String> history = new LinkedList<String>();
    List<String> typeOptions = new LinkedList<>();
    /**
     * Each key is also stored as its own value, so a flag counts as set when reading the key
     * returns the same string.
     */
    private String errorKey = "error";
    private String successKey = "success";
    private Button submitButton;
    private Button resubmitButton;

    CommonProblemUrlProvider commonProblemUrlListener;

    /**
     * The Handler is created on the thread that builds the activity, so these cases run on the
     * main thread even when a message comes from a worker.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The success flag is persisted so that a recreated activity shows the success
                    // layout again; see onCreate.
                    store.save(successKey, "success");
                    submitOverLayout.setVisibility(View.VISIBLE);
                    submitLayout.setVisibility(View.GONE);
                    break;
                case 1:
                     // Code 1 comes from a failed submission and also from an invalid form while
                     // offline; both persist the error flag and show the error layout.
                     store.save(errorKey, "error");
                     submitErrorLayout.setVisibility(View.VISIBLE);
                     submitLayout.setVisibility(View.GONE);
                    ToastUtils.showToast(context, getResources().getString(R.string.submit_network_connected));
                    break;
                case 2:
                    // Code 2 only shows a toast and leaves the layouts as they are.
                    ToastUtils.showToast(context, getResources().getString(R.string.submit_network_connected));
                    break;
                case 3:
                    // typeOptions is taken from the list carried by this message, on the main
                    // thread.
                    typeOptions = (List<String>) msg.obj;
                    typeSpinner.attachDataSource(typeOptions);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            try {
                // setStatusBarColor exists only from API 21, hence the version check; any failure
                // just keeps the default colour.
                getWindow().setStatusBarColor(getResources().getColor(R.color.item_num_bg));
            } catch (Exception e) {
            }
        }
        // The no-title feature has to be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_activity_main);
        store = new PrefsHelper(context);
        initViews();
        // The error flag is checked first, so if both flags are stored the error layout wins.
        if (errorKey.equals(store.read(errorKey))) {
            submitErrorLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.GONE);
        } else if (successKey.equals(store.read(successKey))) {
            submitOverLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.GONE);
        }
        // Paired with unregisterReceiver in onDestroy.
        registerNetworkReceiver();
    }

    private void initViews() {
        commonProblemButton = (TextView) findViewById(R.id.bt_common_problem);
        explanationText = (TextView) findViewById(R.id.tv_explanation);
        // On this branch the button is always hidden and the double explanation text is used,
        // whatever setExplanationVisibility stored.
        if (BrowserUtils.isAllWinner()) {
            commonProblemButton.setVisibility(View.GONE);
            explanationText.setText(R.string.top_explanation_double);
        } else {
            commonProblemButton.setVisibility(topVisibility);
            explanationText.setText(R.string.top_explanation);
        }
        submitOverLayout = (RelativeLayout) findViewById(R.id.rl_main_submit_over);
        // Every call resets to the form view, which is why the resubmit paths call initViews
        // again.
        submitOverLayout.setVisibility(View.GONE);
        submitErrorLayout = (RelativeLayout) findViewById(R.id.rl_main_submit_over_error);
        submitErrorLayout.setVisibility(View.GONE);
        submitLayout = (LinearLayout) findViewById(R.id.ll_main_submit);
        submitLayout.setVisibility(View.VISIBLE);
        animationIcon = (ImageView) findViewById(R.id.animation_ico);
        typeSpinner = (QuestionTypeSpinner) findViewById(R.id.qts_type_spinner);
        typeSpinner.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.bt_submit);
        resubmitButton =(Button) findViewById(R.id.resubmit);
        resubmitButton.setOnClickListener(this);
        final TextView spannableString = (TextView) findViewById(R.id.tv_spannable_string);
        final TextView spannableStrings = (TextView) findViewById(R.id.tv_spannable_error_string);
        typeErrorView = (TextView) findViewById(R.id.tv_type_error);
        descriptionErrorView = (TextView) findViewById(R.id.tv_description_error);
        contactErrorView = (TextView) findViewById(R.id.tv_contact_information_error);
        contentEdit = (EditText) findViewById(R.id.et_textcount);
        contactEdit = (EditText) findViewById(R.id.et_contact_information);
        contentEdit.setOnTouchListener(this);
        contentEdit.addTextChangedListener(this);
        commonProblemButton.setOnClickListener(this);
        submitButton.setOnClickListener(submitClickListener);
        spannableString.setText(context.getResources().getString(R.string.submit_over));
        // The span replaces the plain text set just above, turning the part of the string between
        // the two $ marks into a link to the feedback list.
        spannableString.setText(createSubmitSpan(FeedbackConfig.getmFeedbackListURL(), getResources().getString(R.string.submit_over)));
        spannableString.setMovementMethod(LinkMovementMethod.getInstance());
        spannableStrings.setText(getResources().getString(R.string.submit_over_err));
        spannableStrings.setText(createErrorSpan());
        spannableStrings.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The network request runs on a worker, and only a non-empty list is handed to the handler as
     * code 3, so a failed or empty load leaves the spinner's current items as they are.
     */
    private void loadTypesAsync() {
        BackgroundRunner.run(new Runnable() {
            @Override
            public void run() {
                List<String> types = requestTypes();
                if (types != null && types.size() > 0) {
                    uiHandler.obtainMessage(3, types).sendToTarget();
                }
            }
        });
    }

    private List<String> requestTypes() {
        // When offline, this posts the network toast itself and returns null, so the caller posts
        // nothing further.
        if (!isNetworkConnected(context)) {
            uiHandler.sendEmptyMessage(2);
            return null;
        }
        // The base builder adds no extras, so the type request carries only what JsonBuilder puts
        // in by default.
        String data = new JsonBuilder().toJsonString(context);
        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.mAPI = FeedbackConfig.mTypeURL;
        uploadRequest.mSendData = data.getBytes();
        HttpResponse httpResponse = UpdateHttpClient.update(uploadRequest);
        return parseTypes(httpResponse);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        content = s.toString();
        // The limit matches validateForm: a text of 1001 characters shows the error at once while
        // typing, and 1000 clears it.
        if (content.length() > 1000) {
            descriptionErrorView.setVisibility(View.VISIBLE);
        } else {
            descriptionErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending handler messages so no worker result touches views after the activity is
        // gone.
        uiHandler.removeCallbacksAndMessages(null);
        try {
            // After a success, all stored flags are wiped so the next launch opens on the form;
            // the catch also covers whatever read or deleteAll throws.
            if (!store.read(successKey).isEmpty()) {
                store.deleteAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Resubmit restores the form, empties the description and deletes the stored flags, so a
        // later onCreate does not reopen the error or success layout.
        if (v.getId() == R.id.resubmit) {
            initViews();
            contentEdit.setText("");
            try {
                store.deleteAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.bt_common_problem) {
            String commonProblemURL ;
            if (commonProblemUrlListener != null) {
                // A provider's URL is used as given; null from either path falls back to the
                // architecture default in setCommonProblemURL.
                commonProblemURL = setCommonProblemURL(commonProblemUrlListener.setURL());
            } else {
                commonProblemURL = setCommonProblemURL(null);
            }
            //cbro 打开常见问题列表
            if (BrowserUtils.isFromBrowserPhone(context)) {
                BrowserUtils.loadCurrentTab(commonProblemURL);
                // Each host-browser branch loads the page in the host's tab and closes the
                // feedback screen.
                finish();
            } else if (BrowserUtils.isFromBrowserPhoneLite(context)) {
                BrowserUtils.loadCurrentTab2BrowserLite(commonProblemURL);
                finish();
            } else if (BrowserUtils.isFromBrowserPad(context)) {
                BrowserUtils.loadCurrentTabBrowserPad(context, commonProblemURL);
                finish();
            } else {
                try {
                    //第三方浏览器打开 常见问题列表
                    Intent commonProblemIntent = new Intent(Intent.ACTION_VIEW);
                    commonProblemIntent.setData(Uri.parse(commonProblemURL));
                    context.startActivity(commonProblemIntent);
                } catch (Exception ex) {
                    // Reached when starting the view intent throws, for example when no app can
                    // handle it.
                    Toast.makeText(context, context.getString(R.string.error_need_browser) + '\n' + context.getString(R.string.error_access_fail), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.qts_type_spinner) {
            // The arrow turns to the open state only if the popup is showing, and the dismiss
            // listener turns it back when the popup closes.
            if (typeSpinner.isPopupWindowShow()) {
                rotateArrow(true);
            }
            typeSpinner.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rotateArrow(false);
                }
            });
            if (isNetworkConnected(context)) {
                // Types are fetched on click only while the spinner's text is still empty and the
                // device is online.
                if (TextUtils.isEmpty(typeSpinner.getText())) {
                    loadTypesAsync();
                }
            }
        }
    }

    /**
     * 设置获取常见问题URL的接口,
     *
     * @param listene 为空时使用默认的常见问题URL
     */
    public void setCommonProblemURLListener(CommonProblemUrlProvider listene) {
        this.commonProblemUrlListener = listene;
    }

    /**
     * Despite the name this only resolves a URL: null picks the x86 or ARM default by CPU
     * architecture, and any exception while checking falls back to the ARM one.
     */
    public String setCommonProblemURL(String url) {
        try {
            if (url == null) {
                if (BrowserUtils.getArchitecture().equals("x86")) {
                    url = FeedbackConfig.mCommonProblemURL_x86;
                } else {
                    url = FeedbackConfig.mCommonProblemURL_xarm;
                }
            }
        } catch (Exception e) {
            url = FeedbackConfig.mCommonProblemURL_xarm;
        }
        return url;
    }

    /**
     * This runs on a worker thread. A JSONException in addExtras sends code 2, but the request
     * still goes out with the fields put so far. The result is 0 on success, 1 on any other
     * response, and 2 when an exception escapes.
     */
    private void submitFeedback() {
        try {
            String data = new JsonBuilder() {
                @Override
                protected void addExtras(JSONObject obj) {
                    try {
                        obj.put("content", content);
                        obj.put("feedback_type", getType());
                        obj.put("contact", contactEdit.getText().toString());
                        Locale locale = getResources().getConfiguration().locale;
                        // Language and country are joined with an underscore, so English in the
                        // United States gives "en_US" and a locale without a country gives "en_".
                        String currentLanguage = locale.getLanguage() + "_" + locale.getCountry();
                        obj.put("lang", currentLanguage);
                    } catch (JSONException e) {
                        uiHandler.sendEmptyMessage(2);
                    }
                }
            }.toJsonString(context);
            UploadRequest uploadRequest = new UploadRequest();
            uploadRequest.mAPI = FeedbackConfig.mSubmitURL;
            // getBytes uses the platform default charset.
            uploadRequest.mSendData = data.getBytes();
            HttpResponse httpResponse = UpdateHttpClient.update(uploadRequest);
            if(isSubmitSuccess(httpResponse)){
                uiHandler.sendEmptyMessage(0);
            }else{
                uiHandler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * 判断提交是否成功,响应为null时返回false
     */
    private boolean isSubmitSuccess(HttpResponse httpResponse) {
        // The body is read as JSON and its boolean "success" decides the result: {"success":true}
        // gives true, while a missing key, a non-boolean value or an unparseable body gives false.
        if(httpResponse != null){
            String result =new String(httpResponse.mRetData);
            try {
                JSONObject ret = new JSONObject(result);
                return ret.getBoolean("success");
            } catch (Exception e) {
                return false;
            }
        }else {
             return false;
        }
    }

    private void rotateArrow(boolean isShow) {
        int rotaeStartAnim;
        int rotaeEndAnim;
        // Opening turns the arrow from 0 to 180 degrees, and closing turns it from 180 back to 0.
        rotaeStartAnim = isShow ? 0 : 180;
        rotaeEndAnim = !isShow ? 0 : 180;
        ObjectAnimator.ofFloat(animationIcon, "rotation", rotaeStartAnim, rotaeEndAnim).start();
    }

    /**
     * Lets an embedding caller supply its own common-problem URL through
     * setCommonProblemURLListener.
     */
    public interface CommonProblemUrlProvider {
        public String setURL();
    }

    /**
     * Validation runs on the main thread inside the debounced click; only the connectivity check
     * and the upload move to a background thread.
     */
    private DebouncedClickListener submitClickListener =new DebouncedClickListener() {
        @Override
        protected void onThrottledClick(View v) {
            if (validateForm()) {
                BackgroundRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        if (!isNetworkConnected(context)) {
                            uiHandler.sendEmptyMessage(2);
                        } else {
                            submitFeedback();
                        }
                    }
                });
            } else {
                if (isNetworkConnected(context)) {
                    ToastUtils.showToast(context, getResources().getString(R.string.submit_toast));
                }else{
                    // An invalid form while offline is treated like a failed submission, showing
                    // the error layout rather than the validation toast.
                    uiHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    private boolean validateForm() {
        boolean isTypeError = typeSpinner.getText().toString().isEmpty();
        if (isTypeError) {
            typeErrorView.setVisibility(View.VISIBLE);
        } else {
            typeErrorView.setVisibility(View.GONE);
        }
        // The trimmed text must be longer than 4 characters and the raw text at most 1000, so "
        // abcd  " fails while "abcde" passes.
        boolean isDescriptionError = content == null || content.isEmpty() || content.trim().length() <= 4 || (content.length() > 1000);
        if (isDescriptionError) {
            descriptionErrorView.setVisibility(View.VISIBLE);
        } else {
            descriptionErrorView.setVisibility(View.GONE);
        }
        // Full-width at signs are turned into ASCII '@' first, so a contact typed with a
        // full-width keyboard can still match the email pattern.
        String contact = contactEdit.getText().toString().toString().replace("＠", "@");
        boolean isContactValid;
        // Only one of the two patterns has to match for the contact to be accepted.
        if (isValidEmail(contact) || isValidPhone(contact)) {
            isContactValid = true;
        } else {
            isContactValid = false;
        }
        if (isContactValid) {
            contactErrorView.setVisibility(View.GONE);
        } else {
            contactErrorView.setVisibility(View.VISIBLE);
        }
        return !isTypeError && !isDescriptionError && isContactValid;
    }

    /**
     * 利用正则表达式判断邮箱是否合法.
     */
    private boolean isValidEmail(String email) {


        // The local part must start and end with a letter or digit, and the domain must end in a
        // label of at least two letters.
        String regex = "^[A-Za-z0-9]([\\w\\.+-]*[a-zA-Z0-9])?@[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*\\.([A-Za-z]{2,})";
        return Pattern.compile(regex).matcher(email).matches();
    }

    private boolean isValidPhone(String contact) {
        // Accepts 5 to 11 digits in total with no leading zero, so "12345" passes while "01234"
        // and "1234" fail.
        String regex = "^[1-9][0-9]{4,10}$";
        return Pattern.compile(regex).matcher(contact).matches();
    }

    private SpannableString createSubmitSpan(final String url, String string) {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View mview) {
                if (BrowserUtils.isFromBrowserPhone(context)) {
                    BrowserUtils.loadCurrentTab(url);
                    finish();
                } else {
                    try {
                        Intent contentIntent = new Intent(Intent.ACTION_VIEW);
                        contentIntent.setData(Uri.parse(url));
                        context.startActivity(contentIntent);
                    } catch (Exception ex) {
                        Toast.makeText(context, context.getString(R.string.error_need_browser) + '\n' + context.getString(R.string.error_access_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        String text = getResources().getString(R.string.submit_over);
        // The link range is taken from the $ marks before they are removed. For "ab$cd$ef", index1
        // is 2 and index2 is 5; the stripped text is "abcdef", and the span from 2 to 4 covers
        // "cd".
        int index1 = text.indexOf("$");
        int index2 = text.lastIndexOf("$");
        String mResult = text.replace("$", "");
        spannableText = new SpannableString(mResult);
        spannableText.setSpan(new ClickSpan(clickListener), index1, index2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    private SpannableString createErrorSpan() {
        // Clicking the error link works like resubmit, going back to the form view and deleting
        // the stored flags, but it leaves the description text as it was.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initViews();
                try {
                    store.deleteAll();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        String text = getResources().getString(R.string.submit_over_err);
        int index1 = text.indexOf("$");
        int index2 = text.lastIndexOf("$");
        String mResult = text.replace("$", "");
        spannableText = new SpannableString(mResult);
        spannableText.setSpan(new ClickSpan(clickListener), index1, index2 - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

    /**
     * Sends span clicks to the given listener and draws the link in the spinner text colour
     * without an underline.
     */
    class ClickSpan extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public ClickSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.text_spianner));
            ds.setUnderlineText(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.et_textcount) {
            // Stops the scrolling parent from taking touches while the description box is touched,
            // so the box itself can scroll; releasing on ACTION_UP gives the parent back its
            // gestures.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false leaves the EditText's own touch handling, such as cursor placement, in
        // place.
        return false;
    }

    /**
     * Looks for the key in typesJson whose value equals the trimmed spinner text; it returns null
     * when nothing matches or the JSON cannot be parsed, and that null is sent as feedback_type.
     */
    public String getType() {
        try {
            JSONObject qt = new JSONObject(typesJson);
            Iterator<String> keys = qt.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (typeSpinner.getText().toString().trim().equals(qt.getString(key))) {
                    return key;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity broadcast either shows the network toast or reloads the types.
        // CONNECTIVITY_ACTION is sticky, so registering delivers the current state straight away
        // and starts a first load.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isNetworkConnected(FeedbackMainActivity.this.context)) {
                    uiHandler.sendEmptyMessage(2);
                } else {
                    loadTypesAsync();
                }
            }
        };
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * the active network's availability.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Same checks as isNetworkConnected, but for the Wi-Fi network info instead of the active
     * network.
     */
    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Same checks as isNetworkConnected, applied to the mobile network info.
     */
    public boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    /**
     * Also stored in topVisibility, so later initViews calls keep the chosen button state; GONE
     * switches to the double explanation text.
     */
    protected void setExplanationVisibility(int visibility) {
        topVisibility = visibility;
        commonProblemButton.setVisibility(visibility);
        if (visibility == View.GONE) {
            explanationText.setText(R.string.top_explanation_double);
        } else {
            explanationText.setText(R.string.top_explanation);
        }
    }

    private List<String> parseTypes(HttpResponse httpResponse) {
        if (httpResponse != null) {
            // Saving the raw body here is what lets getType map labels back to keys during a later
            // submission.
            typesJson = new String(httpResponse.mRetData);
            return parseTypeList(typesJson);
        } else {
            return null;
        }
    }

    /**
     * Collects the non-empty values in key order, so {"1":"A","2":""} gives ["A"]; it returns null
     * when the text is not a JSON object.
     */
    private List<String> parseTypeList(String typeJson) {
        try {
            List<String> typeList = new LinkedList<String>();
            JSONObject qt = new JSONObject(typeJson);
            Iterator<String> keys = qt.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = qt.getString(key);
                if(value != null && !TextUtils.isEmpty(value) && value != ""){
                    typeList.add(value);
                }
            }
            return typeList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exposes the handler so outside code can post the same message codes.
     */
    public Handler getHandler() {
        return uiHandler;
    }

}
