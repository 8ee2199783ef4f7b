/*
 * Static helpers for account screens: input checks that show a long toast and return false on the
 * first failed rule, a form-encoded request body builder, head-photo and background rendering,
 * soft-keyboard and editor-action wiring, and handling of an access-denied error through login or
 * re-login. Many helpers branch on isGameAssistant, which compares the running package name, to
 * pick layout sizes, default drawables and theme colors. Each head-photo overload falls back to a
 * default image when given no picture, and the Bitmap overloads reuse the drawable-id ones for
 * that case. The keyboard helpers act after a 100 ms delay, so a caller's own next step runs
 * before the keyboard changes.
 */
package com.melsavio.account.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.ResourceIds;
import com.melsavio.account.login.LoginListener;
import com.melsavio.account.login.LoginManager;
import com.melsavio.account.model.Country;
import com.melsavio.account.model.UserInfo;
import com.melsavio.json.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AccountUtils {
    /**
     * Builds "k1=v1&k2=v2" in map iteration order; only values are URL-encoded as UTF-8, keys go
     * in unchanged.
     */
    public static String getRequestData(Map<String, String> params) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "utf-8"))
                        .append("&");
            }
            // Removes the trailing '&'. With an empty map the length is 0, so this throws and the
            // catch leaves an empty string; if encoding fails partway, whatever was appended so
            // far is returned.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringBuffer.toString();
    }

    public static void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    public static boolean checkUserName(Context context, String userName) {
        if (TextUtils.isEmpty(userName)) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.input_username_hint));
            return false;
        }

        if (isEmoji(userName)) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.username_not_support_symbol));
            return false;
        }

        // GBK takes one byte per ASCII character and two per Chinese character, so the 16-byte
        // limit allows 16 letters or 8 Chinese characters; 9 Chinese characters (18 bytes) are
        // rejected.
        try {
            byte[] bytes = userName.getBytes("gbk");
            if(bytes.length > 16) {
                showToast(context, context.getResources().getString(ResourceIds.StringRes.username_length_limit));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            // If GBK is not available the length check is skipped and the name passes.
            e.printStackTrace();
        }

        return true;
    }

    public static boolean checkPassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.input_field_cant_empty));
            return false;
        } else if (password.length() <6 || password.length() > 24) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.password_length_limit));
            return false;
        }

        return true;
    }

    public static boolean checkPhoneNum(Context context, String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.input_phone_hint));
            return false;
        } else if (phoneNum.length() < 8) {
            showToast(context, getString(context, ResourceIds.StringRes.input_phone_fail));
            return false;
        }

        return true;
    }

    // Splits the number into groups as "xxx xxxx xxxx..."
    public static String devidePhoneNum(String phoneNum) {
        // Needs at least 7 characters, since insert past the end throws
        // StringIndexOutOfBoundsException.
        StringBuffer stringBuffer = new StringBuffer(phoneNum);
        // Inserting at 7 before 3 keeps the first offset valid: "13812345678" becomes "1381234
        // 5678", then "138 1234 5678".
        stringBuffer.insert(7, " ");
        stringBuffer.insert(3, " ");
        return stringBuffer.toString();
    }

    public static void moveEditToLast(EditText editText) {
        String text = editText.getText().toString();
        // Places the caret after the last character; empty text is left alone.
        if (!TextUtils.isEmpty(text)) {
            editText.setSelection(text.length());
        }
    }

    public static boolean checkEmailNum(Context context, String emailNum) {
        if (TextUtils.isEmpty(emailNum)) {
            showToast(context, context.getResources().getString(ResourceIds.StringRes.edit_email_hint));
            return false;
        }

        Pattern p = Pattern.compile("\\w+@\\w+\\.[a-z]+(\\.[a-z]+)?");
        Matcher m = p.matcher(emailNum);

        if (!m.find()) {
            showToast(context, getString(context, ResourceIds.StringRes.input_email_fail));
            return false;
        }

        return true;
    }

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    public static Country getDefaultSupportCountry(Context context) {
        // A language code ending in "zh" picks the Chinese-language name; every result uses code
        // "CN" and dial prefix "86".
        String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();

        String countryName = currentLanguage.endsWith("zh") ? "中国" : "China";
        return new Country(countryName, "CN", "86");
    }

    /**
     * Shows a bundled drawable as the head photo and paints the background with a flat color.
     */
    public static void updateHeadPhotoLayout(int drawableId, ImageView imageHead, View layoutBackground) {
        if (isGameAssistant(imageHead.getContext())) {
            setHeadImageViewParams(imageHead);
        }

        // Ids of 0 or below, and either default photo id, all lead to the app's default photo; any
        // other id is a custom picture.
        if(drawableId > 0 && drawableId != ResourceIds.DrawableRes.default_head_photo  && drawableId != ResourceIds.DrawableRes.gameassistant_default_head_photo) {
            if (isGameAssistant(imageHead.getContext())) {
                imageHead.setImageResource(drawableId);
            } else {
                // Outside the game assistant a custom picture is decoded and wrapped by
                // CircleAvatarDrawable rather than set directly.
                Bitmap bitmap = BitmapFactory.decodeResource(imageHead.getResources(), drawableId);
                imageHead.setImageDrawable(CircleAvatarDrawable.getInstance(imageHead.getContext(), bitmap));
            }
        } else {
            imageHead.setImageResource(isGameAssistant(imageHead.getContext())
                    ? ResourceIds.DrawableRes.gameassistant_default_head_photo
                    : ResourceIds.DrawableRes.default_head_photo);
        }

        if(null != layoutBackground) {
            int color = LoginManager.getInstance().getThemeColor();
            // -1 from getThemeColor means no theme color was set, so the app's own color resource
            // is used instead.
            if(color == -1) {
                color = isGameAssistant(imageHead.getContext())
                        ? getGameAssistantThemeColor(imageHead.getContext())
                        : imageHead.getResources().getColor(ResourceIds.ColorRes.login_bg_color);
            }

            layoutBackground.setBackgroundColor(color);
        }
    }

    /**
     * A null bitmap goes through the drawable-id overload with id 0, which shows the default photo
     * and the same background color.
     */
    public static void updateHeadPhotoLayout(Bitmap bitmap, ImageView imageHead, View layoutBackground) {
        if(bitmap == null) {
            updateHeadPhotoLayout(0, imageHead,layoutBackground);
        } else {
            imageHead.setImageDrawable(CircleAvatarDrawable.getInstance(imageHead.getContext(), bitmap));

            if (null != layoutBackground) {
                int color = LoginManager.getInstance().getThemeColor();
                if(color == -1) {
                    color = isGameAssistant(imageHead.getContext())
                            ? getGameAssistantThemeColor(imageHead.getContext())
                            : imageHead.getResources().getColor(ResourceIds.ColorRes.login_bg_color);
                }

                layoutBackground.setBackgroundColor(color);
            }
        }
    }

    /**
     * Shows the photo at the given size and paints the background with an image, not a flat color.
     */
    public static void updateHeadPhotoLayout(int drawableId, ImageView imageHead, View layoutBackground, int width, int height) {

        // Any id of 0 or below is replaced with the app's default photo, so this overload always
        // shows some picture.
        if (drawableId <= 0) {
            drawableId = isGameAssistant(imageHead.getContext())
                    ? ResourceIds.DrawableRes.gameassistant_default_head_photo
                    : ResourceIds.DrawableRes.default_head_photo;
        }

        if (isGameAssistant(imageHead.getContext())) {
            setHeadImageViewParams(imageHead);
            imageHead.setImageResource(drawableId);
        } else {
            Bitmap headPhoto = BitmapFactory.decodeResource(imageHead.getResources(), drawableId);
            imageHead.setImageDrawable(CircleAvatarDrawable.getInstance(imageHead.getContext(), headPhoto, width, height));
        }

        Drawable drawableBg = null;
        if (null != layoutBackground) {
            // Background precedence: the image at the path from HeadPhotoManager, then the
            // LoginManager theme drawable, then the app's default theme drawable.
            String bgImageUrlPath = HeadPhotoManager.getUrlPath(layoutBackground.getContext(), false);
            if (!TextUtils.isEmpty(bgImageUrlPath)) {
                Bitmap bitmap = BitmapUtils.getimage(bgImageUrlPath);
                // A path that yields no bitmap falls through to the theme drawable instead of
                // leaving an empty background.
                if(null != bitmap) {
                    drawableBg = new BitmapDrawable(layoutBackground.getResources(), bitmap);
                }
            }

            if(null == drawableBg) {
                drawableBg = LoginManager.getInstance().getThemeDrawable();
            }

            if(null == drawableBg) {
                drawableBg = isGameAssistant(layoutBackground.getContext())
                        ? layoutBackground.getResources().getDrawable(ResourceIds.DrawableRes.gameassistant_default_theme_drawalbe)
                        : layoutBackground.getResources().getDrawable(ResourceIds.DrawableRes.default_theme_drawalbe);
            }

            layoutBackground.setBackgroundDrawable(drawableBg);
        }
    }

    /**
     * A null bitmap goes through the drawable-id overload with id 0, so the default photo and
     * background rules apply.
     */
    public static void updateHeadPhotoLayout(Bitmap bitmap, ImageView imageHead, View layoutBackground, int width, int height) {
        if(bitmap == null) {
            updateHeadPhotoLayout(0, imageHead, layoutBackground, width, -1);
        } else {
            if (isGameAssistant(imageHead.getContext())) {
                setHeadImageViewParams(imageHead);
            }

            imageHead.setImageDrawable(CircleAvatarDrawable.getInstance(imageHead.getContext(), bitmap, width, height));

            if (null != layoutBackground) {
                Drawable drawableBg = null;
                String bgImageUrlPath = HeadPhotoManager.getUrlPath(layoutBackground.getContext(), false);
                // Here the result of getimage is wrapped without a null check, so a non-empty path
                // always yields a non-null drawable and the theme and default drawables are
                // reached only when the path is empty.
                if (!TextUtils.isEmpty(bgImageUrlPath)) {
                    drawableBg = new BitmapDrawable(layoutBackground.getResources(), BitmapUtils.getimage(bgImageUrlPath));
                } else {
                    drawableBg = LoginManager.getInstance().getThemeDrawable();
                }

                if(null == drawableBg) {
                    drawableBg = isGameAssistant(layoutBackground.getContext())
                            ? layoutBackground.getResources().getDrawable(ResourceIds.DrawableRes.gameassistant_default_theme_drawalbe)
                            : layoutBackground.getResources().getDrawable(ResourceIds.DrawableRes.default_theme_drawalbe);
                }

                layoutBackground.setBackgroundDrawable(drawableBg);
            }
        }
    }

    public static String encryptCBC(byte[] data, String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Ciphertext comes back as one line of Base64, since NO_WRAP adds no line breaks.
        byte[] encryptByte = CryptoUtils.encrypt(data, key, "AES/CBC/PKCS5Padding");
        return Base64.encodeToString(encryptByte, Base64.NO_WRAP);
    }

    public static boolean isEmoji(String text) {
        // Matches any character in the three listed ranges; find() means one such character
        // anywhere marks the whole text.
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        Matcher emoticons = emoji.matcher(text);

        return emoticons.find();
    }

    /**
     * The no-argument Handler posts to the calling thread's Looper, so this must be called on a
     * thread that has one, such as the main thread.
     */
    public static void setKeyboardVisibility(final Context context, final View view, final boolean show) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED asks the input method to show even when the user did not explicitly
                // request it.
                if(show) {
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }, 100);
    }

    /**
     * Replaces any editor action listener already on the field, since a TextView holds only one.
     */
    public static void setEditTextActionDone(final Context context, final EditText editText, final Runnable runnable) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Fires on the Send or Done IME action, or on Enter key-down only, so a hardware
                // Enter press does not run the action twice (down and up).
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event
                        .getAction())) {
                    // The hide request is delayed by 100 ms, so the runnable below runs before the
                    // keyboard actually closes.
                    AccountUtils.setKeyboardVisibility(context, editText, false);
                    runnable.run();
                    // Returning true consumes the action, so the IME does not also apply its
                    // default behavior.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Like setEditTextActionDone but for the Next action, and it leaves the keyboard as it is.
     */
    public static void setEditTextActionNext(final Context context, final EditText editText, final Runnable runnable) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null
                        && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event
                        .getAction())) {
                    runnable.run();
                    return true;
                }

                return false;
            }
        });
    }

    // Drops input that is exactly a single space.
    private static final InputFilter noSpaceFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only a chunk that is exactly one space is dropped; pasted text such as "a b" passes
            // through with its space. Returning null keeps the input as typed.
            if (source.equals(" ")) {
                return "";
            }
            return null;
        }
    };

    public static void setEditFilterSpace(EditText editText) {
        // setFilters replaces every existing filter, so any length limit set earlier on the field
        // is dropped.
        editText.setFilters(new InputFilter[]{noSpaceFilter});
    }

    /**
     * Only the error "oauth.access_denied" is acted on; a null context, a null error or any other
     * error does nothing.
     */
    public static void classifyError(final Context activityContext, String error) {
        if (activityContext == null) {
            return;
        } else if (error == null) {
            return;
        }

        if (error.equals("oauth.access_denied")) {
            // With no current user a fresh login starts; otherwise the existing user re-logs in.
            // Both success paths cast the context to Activity, so a non-Activity context fails
            // with ClassCastException there.
            UserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo(activityContext);
            if (userInfo == null) {
                LoginManager.getInstance().startLogin(activityContext, new LoginListener() {
                    @Override
                    public void onLoginSuccess(UserInfo userInfo) {
                        userInfo.gotoUserCenter((Activity) activityContext);
                    }

                    @Override
                    public void onLoginFail(String error) {
                    }
                });
            } else {
                userInfo.reLogin(activityContext, new LoginListener() {
                    @Override
                    public void onLoginSuccess(UserInfo userInfo) {
                        userInfo.gotoUserCenter((Activity) activityContext);
                    }

                    @Override
                    public void onLoginFail(String error) {
                    }
                });
                // logout runs right after reLogin returns, not from its callback.
                userInfo.logout(activityContext);
            }
        }
    }

    public static void setRequestFocus(EditText editText) {
        if (null != editText) {
            editText.requestFocus();
            // The keyboard opens 100 ms later, after focus has moved to the field.
            AccountUtils.setKeyboardVisibility(editText.getContext(), editText, true);
            String text = editText.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                editText.setSelection(text.length());
            }
        }
    }

    /**
     * Completion hook for hideKeyboardCallback.
     */
    public interface Callback {
        void onCallback();
    }

    public static void hideKeyboardCallback(final EditText view, final Callback callback) {
        // view.postDelayed runs on the view's UI thread; the callback fires right after the hide
        // request, 100 ms after this call.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                callback.onCallback();

            }
        }, 100);
    }

    public static boolean isGameAssistant(Context context) {
        // TextUtils.equals tolerates a null package name and then returns false.
        return TextUtils.equals(context.getPackageName(), "com.melsavio.gameassistant");
    }

    /**
     * Shrinks the head image to the head_icon_size dimension but never enlarges it.
     */
    public static void setHeadImageViewParams(ImageView imageView) {
        if (imageView == null)
            return;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int size = imageView.getContext().getResources().getDimensionPixelSize(ResourceIds.DimenRes.head_icon_size);
        int oldSize = params.height;
        // A larger target, or a height of MATCH_PARENT (-1) or WRAP_CONTENT (-2), both below any
        // real size, leaves the view unchanged.
        if (size > oldSize)
            return;

        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
            if (linearParams.topMargin > 0) {
                // Half of the shrink is added to a positive top margin so the smaller image keeps
                // its vertical center: old 100 px, size 80 px gives margin + 10.
                int newMargin = linearParams.topMargin + ((oldSize - size) / 2);
                linearParams.topMargin = newMargin;
            }
        }
        params.width = params.height = size;
        imageView.setLayoutParams(params);
    }

    public static void setEditBg(View... editTexts) {
        if (editTexts == null)
            return;
        // Null entries are skipped, but the first non-null view outside the game assistant ends
        // the whole loop.
        for (View editText : editTexts) {
            if (editText == null) {
                continue;
            }

            if (!isGameAssistant(editText.getContext()))
                return;

            // Padding is saved first because setBackgroundResource applies the new drawable's
            // padding; restoring it keeps the text position unchanged.
            int l = editText.getPaddingLeft();
            int r = editText.getPaddingRight();
            int t = editText.getPaddingTop();
            int b = editText.getPaddingBottom();
            editText.setBackgroundResource(ResourceIds.DrawableRes.gameassistant_cz_edit_text_holo_light);
            editText.setPadding(l, t, r, b);
        }
    }

    /**
     * Used when no theme color is set in LoginManager, as in the head-photo overloads above.
     */
    public static int getGameAssistantThemeColor(Context context) {
        return context.getResources().getColor(ResourceIds.ColorRes.gameassistant_theme_color);
    }

    /**
     * Returns the resource id rather than the resolved color, for callers that resolve it
     * themselves.
     */
    public static int getGameAssistantThemeColorId() {
        return ResourceIds.ColorRes.gameassistant_theme_color;
    }
}
