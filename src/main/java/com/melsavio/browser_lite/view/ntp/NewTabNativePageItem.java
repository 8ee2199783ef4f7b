/*
 * Site tile for the new-tab grid. onFinishInflate looks up the favicon, title, close button and
 * frame by id, and updateViews binds a SiteInfo to them, setting the tags and click handlers and
 * loading the icon. updateViews relies on those lookups, so it can run only on an inflated tile.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.view.FaviconImageView;

public class NewTabNativePageItem extends FrameLayout {

    private FaviconImageView favicon;
    private TextView title;
    private ImageButton closeButton;
    private View frame;

    public int span = 1;
    public int row = -1;
    public int column = -1;

    public NewTabNativePageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null click or long-click listener leaves any listener set on the frame earlier in place,
     * but the close button always gets the given listener, null included. The SiteInfo goes on the
     * frame and close button as tags so the listeners can tell which site was hit.
     */
    @SuppressWarnings({"static-access", "deprecation"})
    public void updateViews(SiteInfo siteInfo, boolean showClose,
                            View.OnClickListener closeClickListener,
                            View.OnClickListener frameClickListener, View.OnLongClickListener frameLongClickListener) {

        frame.setTag(siteInfo);
        if (frameClickListener != null) {
            frame.setOnClickListener(frameClickListener);
        }
        if (frameLongClickListener != null) {
            frame.setOnLongClickListener(frameLongClickListener);
        }
        if (showClose) {
            closeButton.setTag(siteInfo);
            closeButton.setOnClickListener(closeClickListener);
            closeButton.setVisibility(VISIBLE);
        } else {
            closeButton.setVisibility(GONE);
        }

        title.setVisibility(VISIBLE);
        favicon.setVisibility(VISIBLE);

        title.setText(siteInfo.title);
        // The modify_ntp entry always loads its prepopulated icon from siteInfo.favicon and skips
        // the cached-tag check below.
        if (TextUtils.equals(siteInfo.url, "chrome-native://modify_ntp/")) {
            favicon.getPrepopulatedIcon(siteInfo.favicon);
        } else {
            // The favicon's tag holds the last SiteInfo bound, so the icon is reloaded only when
            // the URL changes.
            SiteInfo tag = (SiteInfo) favicon.getTag();
            if (tag == null || !TextUtils.equals(tag.url, siteInfo.url)) {
                favicon.setTag(siteInfo);
                // Prepopulated sites with a favicon value use it; all others are looked up by URL.
                if (siteInfo.prepopulated && siteInfo.favicon != null) {
                    favicon.getPrepopulatedIcon(siteInfo.favicon);
                } else {
                    favicon.getHomeIconForUrl(siteInfo.url);
                }
            }
        }
    }

    /**
     * Fills the child view fields; until this runs they are null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        favicon = findViewById(R.id.ntp_item_favicon);
        title = findViewById(R.id.ntp_item_title);
        closeButton = findViewById(R.id.ntp_item_close);
        frame = findViewById(R.id.ntp_item_frame);
    }
}
