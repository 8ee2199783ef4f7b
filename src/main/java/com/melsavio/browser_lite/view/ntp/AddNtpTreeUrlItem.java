/*
 * A list row in the add-to-new-tab-page popup that shows one item's title or URL, its favicon and
 * a right icon marking whether it is already added. onFinishInflate binds the child views, so
 * initialize must come after inflation; it stores the item and popup, indents the favicon and
 * refreshes the row. Tapping a row that is not yet added marks it added, gives it the next order
 * number, inserts it into the database, flags the change and asks the popup to rebuild its list.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.bookmark.NtpChangeRecorder;
import com.melsavio.browser_lite.prefs.PrefsUtils;
import com.melsavio.browser_lite.db.dao.NtpDao;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.FaviconImageView;
import org.chromium.base.ApiCompatibilityUtils;

public class AddNtpTreeUrlItem extends LinearLayout {

    private NtpDao.NtpItem ntpItem;
    private AddNtpPopup ntpListener;

    private FaviconImageView iconView;
    private TextView titleView;
    private ImageView rightIcon;

    public AddNtpTreeUrlItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(NtpDao.NtpItem ntpItem, int startMargin, AddNtpPopup addNtpPopup) {
        this.ntpItem = ntpItem;
        this.ntpListener = addNtpPopup;
        // startMargin is added to the icon's existing start margin rather than replacing it, so
        // calling initialize twice on one row indents it twice.
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        ApiCompatibilityUtils.setMarginStart(params,
                ApiCompatibilityUtils.getMarginStart(params) + AppUtils.dp2px(getContext(), startMargin));
        iconView.setLayoutParams(params);
        updateView();
    }

    @Override
    protected void onFinishInflate() {
        iconView = findViewById(R.id.url_icon);
        titleView = findViewById(R.id.url_text_view);
        rightIcon = findViewById(R.id.common_img_right);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mAdded guard stops a second tap from inserting the same item again.
                if(!ntpItem.mAdded) {
                    ntpItem.mAdded = true;
                    // The next order is the stored maximum plus one, with 15 used when none is
                    // stored: the first add gets 16, the next 17.
                    int orderMax = PrefsUtils.getInt(getContext(), "ntp_max_order", 15) + 1;
                    ntpItem.mOrderNumber = orderMax;
                    PrefsUtils.putInt(getContext(), "ntp_max_order", orderMax);

                    NtpDao.insertNtpItem(getContext(), ntpItem);
                    NtpChangeRecorder.getInstance(getContext()).setChanged();
                    updateView();
                    ntpListener.updateNTPList();
                }
            }
        });
    }

    public void updateView(){

        // Existence in the popup can only set mAdded to true; it is never reset to false here.
        if(ntpListener.isNtpExist(ntpItem)){
            ntpItem.mAdded = true;
        }

        titleView.setText(ntpItem.mTitle);
        // An empty or null title falls back to showing the URL.
        if(TextUtils.isEmpty(ntpItem.mTitle)){
            titleView.setText(ntpItem.mUrl);
        }
        iconView.loadFavicon(ntpItem.mUrl, R.drawable.default_favicon_16);

        if(ntpItem.mAdded){
            setImageRight(R.drawable.add_ntp_added);
        }else {
            setImageRight(R.drawable.toolbar_add_normal);
        }
    }

    public void setImageRight(int id) {
        Drawable drawable = getResources().getDrawable(id);
        setImageRight(drawable);
    }

    public void setImageRight(Drawable drawable) {
        // A null drawable hides the icon; the rightIcon checks skip layouts without that child.
        if (drawable != null) {
            if (rightIcon != null) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageDrawable(drawable);
            }
        } else {
            if (rightIcon != null) {
                rightIcon.setVisibility(View.GONE);
                rightIcon.setImageDrawable(null);
            }
        }
    }
}
