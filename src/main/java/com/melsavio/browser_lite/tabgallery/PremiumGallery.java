/*
 * Gallery base that makes flings stop with an item centered and reports which item they stop on.
 * At construction it swaps the platform Gallery's private fling scroller for a FlingScroller
 * through reflection; spacing and scrollToChild are reached by reflection too. When reflection
 * fails, the exception goes to AppUtils.handleCaughtException, getScroller then returns null and
 * getSpacing returns 0.
 */
package com.melsavio.browser_lite.tabgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Gallery;
import android.widget.Scroller;

import com.melsavio.browser_lite.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PremiumGallery extends Gallery {
	private FlingScroller scroller = null;
	/**
	 * Adapter position a fling will stop on; -1 after a plain startScroll.
	 */
	private int flingDestination = 0;

	class FlingScroller extends Scroller {
		public FlingScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void fling(int startX, int startY, int velocityX, int velocityY,
						  int minX, int maxX, int minY, int maxY) {
			// Lets the base scroller compute its natural end, then nudges finalX so the nearest
			// item center lands on the content center. Flings past either end stop on that end
			// item without adjustment. Items are scanned from the selection in the fling
			// direction, stopping at the first whose center reaches or passes the center.
			super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
					maxY);
			int finalX = getFinalX();
			int dist = finalX - startX;
			final View selectedView = getSelectedView();
			int width = selectedView.getWidth();
			int selPos = getSelectedItemPosition();
			int selCenterLeft = selectedView.getLeft() + (width / 2);
			int galleryHalfWidth = (getWidth() - getPaddingLeft() - getPaddingRight())
					/ 2 + getPaddingLeft();
			int selTest = galleryHalfWidth;
			int itemSpacing = getSpacing();
			int first = 0;
			int last;
			if (dist > 0) {
				last = getCount() - 1;
				if (selCenterLeft + ((last - selPos) * (width + itemSpacing)) - dist <= selTest) {
					flingDestination = last;
					return;
				}
				first = selPos;
			} else if (dist < 0) {
				if (selCenterLeft + ((0 - selPos) * (width + itemSpacing)) - dist >= selTest) {
					flingDestination = 0;
					return;
				}
				last = selPos;
			} else {
				last = 0;
			}
			int adjAmount = Integer.MAX_VALUE;
			for (int i = first; i <= last; i++) {
				// Example: item width 300, spacing 20, selected 2 centered, dist 700: the diffs
				// are -700, -380, -60 and 260, so item 4 wins and finalX moves by -60, giving a
				// travel of 640, exactly two slots.
				int diff = selCenterLeft - galleryHalfWidth + ((i - selPos) * (width + itemSpacing));
				diff -= dist;
				if (Math.abs(diff) < Math.abs(adjAmount)) {
					adjAmount = diff;
					flingDestination = i;
				}
				if (diff >= 0) {
					break;
				}
			}
			if (adjAmount < Integer.MAX_VALUE) {
				setFinalX(finalX + adjAmount);
			}
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			flingDestination = -1;
			super.startScroll(startX, startY, dx, dy, duration);
		}

		public int getFlingDestination() {
			return flingDestination;
		}
	}

	public PremiumGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFlingScroller();
	}

	public PremiumGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFlingScroller();
	}

	public PremiumGallery(Context context) {
		this(context, null);
	}

	public FlingScroller getScroller() {
		return scroller;
	}

	private void initFlingScroller() {
		// Replace the Scroller of the Gallery's mFlingRunnable with our own
		// through reflection, so that flings stop on item centers.
		try {
			Class<?> thisClass = Class.forName("android.widget.Gallery");
			Field field = thisClass.getDeclaredField("mFlingRunnable");
			field.setAccessible(true);
			Object flingRunnable = field.get(this);
			thisClass = flingRunnable.getClass();
			field = thisClass.getDeclaredField("mScroller");
			field.setAccessible(true);

			// The inner-class instance is bound to this gallery, so its fling override can read
			// the selected view and the spacing.
			scroller = this.new FlingScroller(getContext(), new DecelerateInterpolator());
			field.set(flingRunnable, scroller);
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
	}

	int getSpacing() {
		try {
			Class<?> thisClass = Class.forName("android.widget.Gallery");
			Field field = thisClass.getDeclaredField("mSpacing");
			field.setAccessible(true);
			return field.getInt(this);
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
		return 0;
	}

	/**
	 * offset is a child index counted from the first visible position, which is what scrollToChild
	 * takes.
	 */
	void scrollToChildPosition(int offset) {
		try {
			Class<?> thisClass = Class.forName("android.widget.Gallery");
			Method scrollMethod = thisClass.getDeclaredMethod("scrollToChild",
					new Class[]{int.class});
			scrollMethod.setAccessible(true);
			scrollMethod.invoke(this, new Object[]{offset});
		} catch (Exception e) {
			AppUtils.handleCaughtException(e);
		}
	}
}
