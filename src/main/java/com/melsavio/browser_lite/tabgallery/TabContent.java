/*
 * Tab card view that builds, in initContent, a centered container holding the page snapshot, with
 * a title bar below it and a square close button to the right of the title. initContent must run
 * before setTitle or the snapshot accessors, because it creates the views they use. A click on the
 * close button is logged as an event and then passed, with this card, to the close handler.
 * determineImageViewScaleType picks how the snapshot is cropped from the image shape and the
 * screen orientation.
 */
package com.melsavio.browser_lite.tabgallery;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.analytics.EventLogger;

public class TabContent extends RelativeLayout implements View.OnClickListener {
	public static final int SNAPSHOT_BG_COLOR_RES_ID = android.R.color.white;

	public interface TabCloseHandler {
		public void handleTabClose(TabContent child);
	}

	private TabCloseHandler closeHandler;
	private ImageView snapshotView;
	private TextView titleView;

	public TabContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabContent(Context context) {
		this(context, null);
	}

	public void setTabCloseHandler(TabCloseHandler handler) {
		closeHandler = handler;
	}

	public void initContent(int snapshotWidth, int snapshotHeight) {
		Context context = getContext();
		Resources resources = context.getResources();
		// The title and the close button are both titleHeight tall; the title is snapshotWidth
		// minus titleHeight wide, so the button fills the rest. Example: snapshot 300 wide, title
		// height 48 gives a 252 px title, a 48 px button and 16 px side padding.
		int titleHeight = resources.getDimensionPixelSize(R.dimen.tab_content_snapshot_title_height);
		RelativeLayout snaphostLayout = new RelativeLayout(context);
		snaphostLayout.setId(R.id.tab_content_snapshot);
		snaphostLayout.setBackgroundResource(R.drawable.tab_content_snapshot_bg);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(snaphostLayout, params);
		//snapshot
		ImageView webViewIv = new ImageView(context);
		// The image has the same id as its container, so the BELOW rules inside the container
		// resolve to the image.
		webViewIv.setId(R.id.tab_content_snapshot);
		snapshotView = webViewIv;
		snaphostLayout.addView(webViewIv, new LayoutParams(snapshotWidth, snapshotHeight));
		//title
		{
			TextView title = new TextView(context);
			title.setId(R.id.tab_content_title);
			title.setTextColor(resources.getColor(android.R.color.white));
			title.setTextSize(14f);
			title.setSingleLine(true);
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			title.setEllipsize(TextUtils.TruncateAt.END);
			LayoutParams titleParams = new LayoutParams(snapshotWidth - titleHeight,
					titleHeight);
			titleParams.addRule(RelativeLayout.BELOW, R.id.tab_content_snapshot);
			int hPadding = titleHeight / 3;
			title.setPadding(hPadding, 0, hPadding, 0);
			title.setBackgroundColor(0xE6F85534);
			snaphostLayout.addView(title, titleParams);
			titleView = title;
		}
		//close button
		{
			ImageView closeBtn = new ImageView(context);
			closeBtn.setId(R.id.tab_content_close_btn);
			closeBtn.setImageResource(R.drawable.tab_content_close_btn);
			closeBtn.setScaleType(ImageView.ScaleType.CENTER);
			closeBtn.setBackgroundColor(0xFFF35E40);
			closeBtn.setOnClickListener(this);
			LayoutParams closeParams = new LayoutParams(titleHeight, titleHeight);
			closeParams.addRule(RelativeLayout.RIGHT_OF, R.id.tab_content_title);
			closeParams.addRule(RelativeLayout.BELOW, R.id.tab_content_snapshot);
			snaphostLayout.addView(closeBtn, closeParams);
		}
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setSnapshotDrawable(Drawable drawable) {
		setSnapshotDrawable(drawable, false);
	}

	/**
	 * The scale type is chosen before the drawable is set; animated fades the new image in over
	 * 200 ms.
	 */
	public void setSnapshotDrawable(Drawable drawable, boolean animated) {
		final ImageView target = snapshotView;
		determineImageViewScaleType(target, drawable);
		target.setImageDrawable(drawable);
		if (animated) {
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(200);
			target.startAnimation(anim);
		}
	}

	public ImageView getSnapshotView() {
		return snapshotView;
	}

	/**
	 * Returns the same drawable as getSnapshotDrawable.
	 */
	public Drawable getAnimationMaskDrawable() {
		return snapshotView.getDrawable();
	}

	public Drawable getSnapshotDrawable() {
		return snapshotView.getDrawable();
	}

	@Override
	public void onClick(View v) {
		EventLogger.onEvent(getContext(), "tab_close");
		if (closeHandler != null) {
			closeHandler.handleTabClose(this);
		}
	}

	/**
	 * Starts from CENTER_CROP and keeps it for null drawables or ones without a positive intrinsic
	 * size. In landscape, a portrait image is scaled to the view width with no translation, so its
	 * top stays visible; e.g. a 200x600 image in a 400 px view gets scale 2.0. In portrait, a
	 * landscape image uses FIT_START.
	 */
	public static void determineImageViewScaleType(ImageView view, Drawable drawable) {
		if (view != null) {
			// reset scale type
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (drawable != null) {
				// custom handle bottom to ensure it is visible, for landscape
				// when snapshot is a portrait image
				int width, height;
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();

				if (width > 0 && height > 0) {
					boolean landscape = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					if (landscape) {
						if (height > width) {
							// scale to the view width, keeping the top visible
							Matrix m = new Matrix();
							int viewWidth = view.getWidth();
							// Before layout, the width comes from the layout params; if that is
							// not a positive size either, CENTER_CROP stays.
							if (viewWidth <= 0) { // not laid out yet
								viewWidth = view.getLayoutParams().width;
							}
							if (viewWidth > 0) {
								float scalar = viewWidth / ((float) width);
								m.setScale(scalar, scalar);

								view.setScaleType(ImageView.ScaleType.MATRIX);
								view.setImageMatrix(m);
							}
						}
					} else {
						if (height < width)
							view.setScaleType(ImageView.ScaleType.FIT_START);
					}
				}
			}
		}
	}
}
