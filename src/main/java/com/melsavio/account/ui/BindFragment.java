/*
 * Shows the stored user's avatar and name and whether a phone number and an email are bound, and
 * lets the user pick one to bind or change. User info is read from UserInfoStore on attach and
 * again on refresh, and each time every view is looked up and redrawn from it. Taps go to the
 * BindListener as onSet(true) for phone, onSet(false) for email, or onBack.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.account.ResourceIds.ColorRes;
import com.melsavio.account.ResourceIds.DimenRes;
import com.melsavio.account.ResourceIds.DrawableRes;
import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.LayoutRes;
import com.melsavio.account.ResourceIds.StringRes;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.network.UserInfoStore;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.HeadPhotoManager;

public class BindFragment extends BaseFragment implements View.OnClickListener {
    private Context context;
    private UserInfo userInfo;
    /**
     * May be null; onClick checks it before each call.
     */
    private BindListener listener;
    public void setListener(BindListener listener) {
        this.listener = listener;
    }

    // 界面基本信息
    private ImageView headPhotoView;
    private TextView usernameView;
    private RelativeLayout photoLayout;

    // Account Info View
    private TextView phoneTitleView;
    private TextView phoneSummaryView;
    private TextView emailTitleView;
    private TextView emailSummaryView;

    private TextView phoneButton;
    private TextView emailButton;


    public BindFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        userInfo = (UserInfo) UserInfoStore.readUserInfo(context);
        LayoutInflater.from(context).inflate(LayoutRes.bind_fragment, this, true);
        initViews(this);
    }

    /**
     * Rereads the stored user and redraws without inflating again, so it depends on the layout
     * inflated in onAttachedToWindow and only works after attachment.
     */
    public void refresh() {
        userInfo = (UserInfo) UserInfoStore.readUserInfo(context);
        initViews(this);
    }


    private void initViews(View v) {
        phoneTitleView = (TextView) v.findViewById(IdRes.bind_fragment_phone_title);
        phoneSummaryView = (TextView) v.findViewById(IdRes.bind_fragment_phone_summary);
        phoneButton = (TextView) v.findViewById(IdRes.bind_fragment_phone_button);

        emailTitleView = (TextView) v.findViewById(IdRes.bind_fragment_email_title);
        emailSummaryView = (TextView) v.findViewById(IdRes.bind_fragment_email_summary);
        emailButton = (TextView) v.findViewById(IdRes.bind_fragment_email_button);

        headPhotoView = (ImageView) v.findViewById(IdRes.bind_fragment_head_photo_img);
        usernameView = (TextView) v.findViewById(IdRes.bind_fragment_username_textview);
        photoLayout = (RelativeLayout) v.findViewById(IdRes.bind_fragment_photo_layout);

        refreshViews();
    }

    private void refreshViews() {
        // Stroke width in pixels. The callback draws either a downloaded bitmap or a local default
        // image id into the same layout with this width.
        final int avatarStrokeWidth = getResources().getDimensionPixelSize(DimenRes.circle_avatar_frame_stroke_more_width);
        HeadPhotoManager.getHeadBitmap(context, userInfo.headPhotoUrl, new HeadPhotoManager.HeadPhotoCallback() {
            @Override
            public void getBitmapFromRemote(Bitmap bitmap) {
                AccountUtils.updateHeadPhotoLayout(bitmap, headPhotoView, photoLayout, -1, avatarStrokeWidth);
            }

            @Override
            public void getBitmapFromLocal(int defaultImageId) {
                AccountUtils.updateHeadPhotoLayout(defaultImageId, headPhotoView, photoLayout, -1, avatarStrokeWidth);

            }
        });

        // 用户名更新
        usernameView.setText(userInfo.userName);

        // Phone and email each count as unbound when null or empty. That flag picks the title, the
        // summary, the button label, the background and the text color. A bound phone shows as "+"
        // code, a space and the divided number; an unbound row shows the bind_function text.
        String bindPhone = userInfo.phone;
        String bindEmail = userInfo.email;
        boolean phoneEmpty = TextUtils.isEmpty(bindPhone);
        boolean emailEmpty = TextUtils.isEmpty(bindEmail);
        phoneTitleView.setText(getStringById(phoneEmpty ? StringRes.bind_phone_unbind_tip : StringRes.bind_phone_already_tip));
        emailTitleView.setText(getStringById(emailEmpty ? StringRes.bind_email_unbind_tip : StringRes.bind_email_already_tip));
        phoneSummaryView.setText(phoneEmpty ? getStringById(StringRes.bind_function)
                : "+" + userInfo.countryCode + " " + AccountUtils.devidePhoneNum(bindPhone));
        emailSummaryView.setText(emailEmpty ? getStringById(StringRes.bind_function) : bindEmail);

        phoneButton.setText(getStringById(phoneEmpty ? StringRes.bind_text : StringRes.alter_text));
        emailButton.setText(getStringById(emailEmpty ? StringRes.bind_text : StringRes.alter_text));

        // Game assistant builds use their own button backgrounds; the bind and alter variants
        // differ for either build.
        final int defaultBtn = AccountUtils.isGameAssistant(context)
                ? DrawableRes.gameassistant_bind_btn : DrawableRes.bind_btn;
        final int alterBtn = AccountUtils.isGameAssistant(context)
                ? DrawableRes.gameassistant_alter_btn : DrawableRes.alter_btn;

        phoneButton.setBackgroundResource(phoneEmpty ? defaultBtn : alterBtn);
        emailButton.setBackgroundResource(emailEmpty ? defaultBtn : alterBtn);

        // Unbound buttons get white text, and bound ones get the game assistant theme color or the
        // standard blue.
        int color = AccountUtils.isGameAssistant(context) ?
                AccountUtils.getGameAssistantThemeColorId() : ColorRes.text_blue_color;
        phoneButton.setTextColor(getResources().getColor(phoneEmpty ? ColorRes.white : color));
        emailButton.setTextColor(getResources().getColor(emailEmpty ? ColorRes.white : color));

        // Listeners are set again on every redraw; setOnClickListener replaces the previous one,
        // so refresh adds no duplicates.
        phoneButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        findViewById(IdRes.bind_fragment_back_title).setOnClickListener(this);
    }


    private String getStringById(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.bind_fragment_phone_button) {
            if (listener != null) {
                listener.onSet(true);
            }
        } else if (id == IdRes.bind_fragment_email_button) {
            if (listener != null) {
                listener.onSet(false);
            }
        } else if (id == IdRes.bind_fragment_back_title) {
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    /**
     * Host callbacks: onSet carries true for the phone row and false for the email row.
     */
    public interface BindListener {
        void onSet(boolean fromPhone);
        void onBack();
    }
}
