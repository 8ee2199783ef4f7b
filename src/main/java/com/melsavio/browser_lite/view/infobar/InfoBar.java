/*
 * A confirm bar built from the infobar_content layout. The caller places the view returned by
 * getContentWrapper. Every click first goes to onClick: OK and Cancel report a confirm result to
 * the listener, and every click then asks the listener to dismiss the bar.
 */
package com.melsavio.browser_lite.view.infobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.view.infobar.listener.InfoBarListener;

/**
 * Confirm bar: an icon, a message, an optional link text and OK / Cancel buttons, plus a close
 * button. A button first reports which one was pressed, then asks to be dismissed; the close
 * button only asks to be dismissed. Each bar gets its own non-zero id.
 */
public class InfoBar implements InfoBarInfo, View.OnClickListener {

    /**
     * Shared by every bar; each constructor takes the current value and raises it, so the first
     * bar gets 1, the next 2, and so on.
     */
    private static int nextId = 1;

    private final int id;
    private final InfoBarListener listener;
    private final View contentWrapper;

    public InfoBar(Context context, InfoBarListener listener, int iconResId, Bitmap icon, String message,
                   String linkText, String okText, String cancelText) {
        this.id = nextId++;
        this.listener = listener;
        // Inflated with no parent; the caller attaches the view.
        contentWrapper = LayoutInflater.from(context).inflate(R.layout.infobar_content, null);

        ImageView iconView = (ImageView) contentWrapper.findViewById(R.id.infobar_icon);
        // A bitmap takes priority over a resource id. With neither, the icon view is hidden.
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        } else {
            iconView.setVisibility(View.GONE);
        }
        ((TextView) contentWrapper.findViewById(R.id.infobar_message)).setText(message);
        TextView linkView = (TextView) contentWrapper.findViewById(R.id.infobar_link);
        linkView.setText(linkText);
        // A null or empty link text hides the link view.
        linkView.setVisibility(TextUtils.isEmpty(linkText) ? View.GONE : View.VISIBLE);
        setButton(R.id.infobar_button_ok, okText);
        setButton(R.id.infobar_button_cancel, cancelText);
        contentWrapper.findViewById(R.id.infobar_close).setOnClickListener(this);
    }

    private void setButton(int viewId, String text) {
        TextView button = (TextView) contentWrapper.findViewById(viewId);
        button.setText(text);
        // An empty label hides the button. The click listener is still set, but a hidden button
        // takes no taps.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.infobar_button_ok || viewId == R.id.infobar_button_cancel) {
            // true means OK was pressed and false means Cancel; the close button skips this call.
            listener.onConfirmInfoBarButtonClicked(this, viewId == R.id.infobar_button_ok);
        }
        // Runs after the button report for every click, so the listener learns of the choice
        // before the dismissal.
        listener.onInfoBarDismissed(this);
    }

    public View getContentWrapper() {
        return contentWrapper;
    }

    @Override
    public int getId() {
        return id;
    }
}
