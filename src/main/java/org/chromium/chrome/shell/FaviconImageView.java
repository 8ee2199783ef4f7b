/*
 * Image view for site icons that draws a bitmap with rounded corners scaled to the bitmap's own
 * size. A message handler swaps in a placeholder resource only while the loading flag is set.
 * cancelLoadFavicon clears that flag, so a later message does nothing.
 */
package org.chromium.chrome.shell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melsavio.browser.R;

public class FaviconImageView extends ImageView {
    private com.melsavio.browser_lite.MelsaVioActivity activity;
    private int iconSize;
    private boolean loading;
    private int placeholderResId;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (!loading)
                return;

            setImageResource(placeholderResId);
        }
    };

    public FaviconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be the browser_lite MelsaVioActivity, or this cast throws
        // ClassCastException when the view is inflated.
        activity = (com.melsavio.browser_lite.MelsaVioActivity) context;
        Resources resources = context.getResources();
        // Pixel size of one icon, the reference that getPrepopulatedIcon scales the corner radius
        // against.
        iconSize = resources.getDimensionPixelSize(R.dimen.icon_most_visited_icon_size);
        int iconSizeDp = Math.round(iconSize / resources.getDisplayMetrics().density);
    }

    public void cancelLoadFavicon() {
        loading = false;
    }

    public void getPrepopulatedIcon(Bitmap bitmap) {
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        float cornerRadius = 4.0f;
        float f = cornerRadius * getResources().getDisplayMetrics().density;
        float ratio = bitmap.getWidth();
        // The 4dp radius is scaled by bitmap width over iconSize, so the rounding looks the same
        // once the bitmap is drawn at icon size. At density 2 the radius is 8px, and a 64px bitmap
        // with a 48px iconSize gives 8 * 64 / 48 = 10.67, rounded to 11.
        float radius =  f * ratio / iconSize;
        dr.setCornerRadius(Math.round(radius));
        dr.setAntiAlias(true);
        dr.setFilterBitmap(true);
        setImageDrawable(dr);
    }
}
