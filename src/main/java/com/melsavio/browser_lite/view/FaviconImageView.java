/*
 * Loads site icons for a URL from the history database and shows them as rounded bitmaps, falling
 * back to a default drawable or to an icon generated by IconGenerator. Stored bytes are decoded
 * and scaled by getBitmapByData, or by BitmapUtils directly for touch icons. The home variant
 * prefers a touch icon; for a favicon it runs Palette asynchronously and picks the generated
 * icon's background colour from the favicon's vibrant swatch. Database reads and decoding run on
 * the calling thread.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.db.HistoryDao;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.view.ntp.IconGenerator;

public class FaviconImageView extends ImageView {
  private static final int DEFAULT_BACKGROUND_COLOR = Color.rgb(135, 135, 135);
  private IconGenerator iconGenerator;
  private int iconSize;

  public FaviconImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    final Resources res = context.getResources();
    iconSize = res.getDimensionPixelSize(R.dimen.icon_most_visited_icon_size);
    final int iconSizePx = iconSize;
    // IconGenerator takes its size in dp, so the pixel dimension is divided by screen density,
    // e.g. 96 px at density 2 gives 48.
    final int iconSizeDp =
        Math.round(iconSizePx / res.getDisplayMetrics().density);
    iconGenerator = new IconGenerator(
        context, iconSizeDp, iconSizeDp, 4, 0xff787878, 20);
  }

  public void getPrepopulatedIcon(Bitmap icon) {
    RoundedBitmapDrawable d =
        RoundedBitmapDrawableFactory.create(getResources(), icon);
    // A 4 dp radius is scaled by the bitmap width relative to iconSize, so a 96 px icon with
    // iconSize 96 at density 2 gets an 8 px radius.
    d.setCornerRadius(Math.round(4 * getResources().getDisplayMetrics().density *
        icon.getWidth() / iconSize));
    d.setAntiAlias(true);
    d.setFilterBitmap(true);
    setImageDrawable(d);
  }

  public void getLargeIconForUrl(final String url) {
    // Empty or null URLs leave the current image unchanged.
    if (TextUtils.isEmpty(url)) return;
    Context context = getContext();
    Resources resources = context.getResources();
    final float cornerRadius =
        resources.getDimension(R.dimen.icon_most_visited_icon_size);
    byte[] origIcon;
    Bitmap icon = null;
    final int defaultColor = DEFAULT_BACKGROUND_COLOR;
    // Favicon bytes are read synchronously from history for this URL.
    origIcon = HistoryDao.getFavicon(getContext(), url);

    if (origIcon != null) {
      icon = getBitmapByData(origIcon);
    }
    if (icon != null) {
      RoundedBitmapDrawable d =
          RoundedBitmapDrawableFactory.create(getResources(), icon);
      d.setCornerRadius(Math.round(4 * getResources().getDisplayMetrics().density *
          icon.getWidth() / iconSize));
      d.setAntiAlias(true);
      d.setFilterBitmap(true);
      setImageDrawable(d);
    }else {
      // No stored or decodable favicon shows the bundled default icon.
      setImageResource(R.drawable.default_favicon_16);
    }
  }

  public void getHomeIconForUrl(final String url) {
    if (TextUtils.isEmpty(url)) return;
    Context context = getContext();
    Resources resources = context.getResources();
    final int iconSize = (int)resources.getDimension(R.dimen.icon_most_visited_icon_size);
    byte[] origIcon;
    Bitmap icon = null;
    final int defaultColor = DEFAULT_BACKGROUND_COLOR;
    boolean isTouchIconBitmap = false;
    // The touch icon is requested at the local iconSize, taken with getDimension and truncated,
    // which shadows the field.
    origIcon = HistoryDao.getTouchIcon(getContext(), url, iconSize);
    if (origIcon != null) {
      icon = BitmapUtils.decodeByte2Array(origIcon);
      if (icon != null) {
        icon = BitmapUtils.changeBitmapToSuitable(
            icon, icon.getWidth(), icon.getHeight(), iconSize, iconSize);
        isTouchIconBitmap = true;
      }
    } else {
      // The favicon is tried only when no touch icon bytes exist; touch icon bytes that fail to
      // decode go straight to the generated icon.
      origIcon = HistoryDao.getFavicon(getContext(), url);
      if (origIcon != null) {
        icon = getBitmapByData(origIcon);
      }
    }

    if (icon != null) {
      if (isTouchIconBitmap) {
        RoundedBitmapDrawable d =
              RoundedBitmapDrawableFactory.create(getResources(), icon);
          d.setCornerRadius(Math.round(4 * getResources().getDisplayMetrics().density *
              icon.getWidth() / this.iconSize));
          d.setAntiAlias(true);
          d.setFilterBitmap(true);
          setImageDrawable(d);
      }
      else {
        final int lambdaDefaultColor = defaultColor;
        // The drawable is set later, when the palette finishes, replacing whatever the view shows
        // by then.
        Palette.generateAsync(icon, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
              // The vibrant swatch colour, or the default grey without one, becomes the generated
              // icon's background.
              Palette.Swatch swatch = palette.getVibrantSwatch();

              if (swatch != null) {
                iconGenerator.setBackgroundColor(swatch.getRgb());
                Bitmap bitmap = iconGenerator.generateIconForUrl(url);
                setImageDrawable(new BitmapDrawable(getResources(), bitmap));
              } else {
                iconGenerator.setBackgroundColor(lambdaDefaultColor);
                Bitmap bitmap = iconGenerator.generateIconForUrl(url);
                setImageDrawable(new BitmapDrawable(getResources(), bitmap));
              }
            }
          });
      }
    }else {
      // Neither icon found: a generated icon on the default grey.
      iconGenerator.setBackgroundColor(defaultColor);
      Bitmap bitmap = iconGenerator.generateIconForUrl(url);
      setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }
  }

  public void loadFavicon(String url, int id) {
    // getBitmapByData returns null for null bytes, so a missing favicon falls back to the given
    // resource id.
    Bitmap icon = getBitmapByData(HistoryDao.getFavicon(getContext(), url));
    if (icon != null) {
      setImageDrawable(new BitmapDrawable(getResources(), icon));
    } else {
      setImageResource(id);
    }
  }

  /**
   * Decodes the bytes and scales them to an ic_width square; returns null for null or undecodable
   * data.
   */
  public Bitmap getBitmapByData(byte[] origIcon) {
    Bitmap icon = null;
    if (origIcon != null) {
      icon = BitmapUtils.decodeByte2Array(origIcon);
      if (icon != null) {
        int width = icon.getWidth();
        int height = icon.getHeight();
        int destSize = (int) getContext().getResources().getDimension(R.dimen.ic_width);
        icon = BitmapUtils.changeBitmapToSuitable(icon, width, height, destSize, destSize);
      }
    }
    return icon;
  }
}
