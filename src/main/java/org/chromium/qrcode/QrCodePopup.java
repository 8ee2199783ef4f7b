/*
 * Shows a URL's QR code in a drop-down popup under a toolbar button. show encodes the bitmap into
 * one reusable ImageView, creates the PopupController on first use, and marks the button activated
 * until the popup is dismissed. A toolbar layout listener moves the open popup each time the
 * toolbar lays out again. The layout listener and hideAppMenu both do nothing until show has
 * created the popup.
 */
package org.chromium.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.util.AppUtils;

import org.chromium.chrome.shell.PopupController;
import org.chromium.chrome.shell.Toolbar;

public class QrCodePopup {
    private PopupController popup;
    private Toolbar toolbar;
    private Context context;
    private View anchorView;
    private View buttonView;
    private View bitmapView;

    public QrCodePopup(Toolbar toolbar) {
        this.toolbar = toolbar;
        context = toolbar.getContext();

        ImageView imageView = new ImageView(context);
        imageView.setBackgroundResource(R.drawable.context_menu_bg);

        // The single ImageView that every show call reuses; only its bitmap changes.
        bitmapView = imageView;

        toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View page, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!isShowing()) {
                    return;
                }

                // Keeps the popup's right edge lined up with the button's right edge, using the
                // laid-out width because the view has already been drawn by now.
                popup.updatePopup(anchorView, buttonView.getRight() - bitmapView.getWidth(), 0, -2, -2);
            }
        });
    }


    public void show(View anchorView, View buttonView, String url, int widthAndHeight) {
        this.anchorView = anchorView;
        this.buttonView = buttonView;

        Bitmap bitmap = null;

        try {
            bitmap = QrCodeEncoder.encodeAsBitmap(url, widthAndHeight);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }

        // When encoding fails, nothing is shown and the button's activated state is left
        // unchanged.
        if (bitmap != null) {
            ImageView imageView = (ImageView) bitmapView;
            imageView.setImageBitmap(bitmap);

            // Measuring with unspecified specs gives the image's natural width before it is laid
            // out. The offset below needs this because getWidth would still be 0 on the first
            // show.
            bitmapView.measure(0, 0);

            if (popup == null) {
                popup = new PopupController();
                popup.createPopup(-2, -2, true);
            }

            // For example, a button whose right edge is at 1000 with a 400px wide image puts the
            // popup at x 600, so the two right edges meet.
            popup.showAsDropDown(anchorView, bitmapView, buttonView.getRight() - bitmapView.getMeasuredWidth(), 0, null, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (QrCodePopup.this.buttonView != null) {
                        QrCodePopup.this.buttonView.setActivated(false);
                    }
                }
            });

            buttonView.setActivated(true);
        }
    }

    public void hideAppMenu() {
        if (popup != null) {
            popup.hidePopup();
        }
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }
}
