/*
 * A tree row for a single bookmarked URL, showing its favicon and its title, or the URL when the
 * title is empty. onFinishInflate attaches click handling to the row and its checkbox, and
 * initialize then binds the row to a bookmark id, indent and mode. In selection mode a click
 * toggles the checkbox and reports it to the listener. Otherwise the click loads the bookmark's
 * URL, as filtered by AutocompleteMatcher, in the current tab if it is blank or else in a new tab,
 * then hides the right panel and notifies the listener.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BitmapUtils;

/**
 * 树形结构浏览项
 */
public class ContentTreeUrlItem extends LinearLayout implements View.OnClickListener {

    private ImageView iconView;
    private TextView titleView;

    private BookmarkManager bookmarkModel;
    private BookmarkId bookmarkId;
    private BookmarkNode bookmark;

    private CheckBox checkBox;
    private BookmarkItemListener listener;
    private boolean selectionMode = false;
    private Context context;

    public ContentTreeUrlItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Needs onFinishInflate to have run first because iconView is used here. The indent in dp is
     * added to the icon's current start margin, and the params are set back on the view.
     */
    public void initialize(
            BookmarkId id, int indent, boolean selectionMode, BookmarkItemListener listener) {
        bookmarkId = id;
        this.listener = listener;
        this.selectionMode = selectionMode;

        bookmarkModel = BookmarkManager.getInstance(getContext());

        // Adjust offset to make it look like a tree.
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) iconView.getLayoutParams();
        org.chromium.base.ApiCompatibilityUtils.setMarginStart(layoutParams,
                org.chromium.base.ApiCompatibilityUtils.getMarginStart(layoutParams) + AppUtils.dp2px(getContext(), indent));
        iconView.setLayoutParams(layoutParams);

        bookmark = bookmarkModel.getBookmarkById(bookmarkId);
        if (!TextUtils.isEmpty(bookmark.getTitle())) {
            titleView.setText(bookmark.getTitle());
        } else {
            titleView.setText(bookmark.getUrl());
        }

        // Falls back to the default favicon resource when there are no stored bytes or they cannot
        // be decoded.
        setFavicon(iconView, bookmark.getFavicon(), R.drawable.default_favicon_16);

        if (this.selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onFinishInflate() {
        iconView = (ImageView) findViewById(R.id.url_icon);
        titleView = (TextView) findViewById(R.id.url_text_view);
        checkBox = (CheckBox) findViewById(R.id.url_checkbox);
        setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    /**
     * TextUtils.equals treats a null URL as unequal, so a tab with no URL counts as not blank and
     * links open in a new tab.
     */
    private boolean isCurrentTabBlank() {
        if (TextUtils.equals(BrowserConsole.getInstance(context).getUrlInCurrentTab(),
                "about:blank")) {
            return true;
        }
        return false;
    }

    private void setFavicon(ImageView icon, byte[] favicon, int resourceId) {
        if (icon == null)
            return;

        Bitmap b = decodeFavicon(favicon);
        if (b != null) {
            icon.setImageBitmap(b);
        } else {
            icon.setImageResource(resourceId);
        }
    }

    /**
     * Returns null when the bytes are null or cannot be decoded. Otherwise it scales the bitmap to
     * a square whose side is the ic_width dimension, truncated to whole pixels by the int cast.
     */
    private Bitmap decodeFavicon(byte[] favicon) {
        Bitmap b = null;
        if (favicon != null) {
            b = BitmapUtils.decodeByte2Array(favicon);
            if (b != null) {
                int bw = b.getWidth();
                int bh = b.getHeight();
                int targetW = (int) context.getResources().getDimension(R.dimen.ic_width);
                int targetH = targetW;
                b = BitmapUtils.changeBitmapToSuitable(b, bw, bh, targetW, targetH);
            }
        }
        return b;
    }

    /**
     * Sets the state from code and notifies the listener just as a tap does.
     */
    public void updateCheck(boolean checked) {
        checkBox.setChecked(checked);
        if (listener != null) {
            listener.onSelectItem(bookmarkId, checkBox.isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        // Handles taps on both the checkbox and the row itself; the row is matched by comparing
        // view ids.
        if (v.getId() == R.id.url_checkbox || v.getId() == getId()) {
            if (selectionMode) {
                if (v.getId() == getId()) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
                if (listener != null) {
                    listener.onSelectItem(bookmarkId, checkBox.isChecked());
                }
            } else {
                // The node is read again at click time, so a bookmark removed since the row was
                // built makes the click do nothing.
                BookmarkNode node = bookmarkModel.getBookmarkById(bookmarkId);
                if (node == null)
                    return;

                String url = node.getUrl();
                if (TextUtils.isEmpty(url))
                    return;
                // The filtered form is used only when it is non-empty; otherwise the raw URL is
                // loaded.
                String filteredUrl = AutocompleteMatcher.smartUrlFilter(url);
                if (!TextUtils.isEmpty(filteredUrl)) {
                    url = filteredUrl;
                }
                if (isCurrentTabBlank()) {
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab(url);
                } else {
                    BrowserConsole.getInstance(context).loadUrlInNewTab(url);
                }
                org.chromium.chrome.shell.menu.RightPanelManager.getInstance(context).hideContent();
                // Notifies the listener last, after the page load has started, so a popup host
                // such as Bookmarksbar can close itself.
                listener.onItemClicked(this);
            }
        }
    }
}
