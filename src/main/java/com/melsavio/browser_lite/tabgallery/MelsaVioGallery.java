/*
 * Tab switcher gallery that shows one tab card per item and adds tab gestures and animations on
 * top of the fling-snapping base gallery. Touches flow through onTouchEvent, onScroll, onFling and
 * the item click listener: a mostly vertical first scroll hands the gesture to the drag
 * controller, slow or dithering horizontal gestures snap to at most one neighbor, and fast ones
 * fling, with the strip indicator kept in step. Callers queue removal, addition or enter
 * animations through setters, and onLayout plays at most one of them once the children are laid
 * out. The animating, closingAllTabs, drag-controller and in/out flags together block new input
 * while an animation runs.
 */
package com.melsavio.browser_lite.tabgallery;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;

public class MelsaVioGallery extends PremiumGallery implements TabContent.TabCloseHandler {
	public interface TabSelectedHandler {
		public void onTabSelected();
	}

	/**
	 * Positions passed to these callbacks are adapter positions, not child indices.
	 */
	public interface TabChangeHandler {
		public void onTabRemovedAnimationEnd(int removedPosition);

		public void onTabAddedAnimationEnd(int addedPosition);

		public void onAllTabsClosedAnimationEnd();
	}

	/**
	 * Minimum horizontal fling speed in pixels per second (1000 dp scaled by density); slower
	 * flings become a snap.
	 */
	private int flingThreshold;
	/**
	 * Minimum accumulated scroll in pixels (60 dp) for a release to move to a neighbor.
	 */
	private int dragThreshold;

	private TabDragController dragController;
	/**
	 * Set on ACTION_DOWN and cleared by the first onScroll, so the drag-or-scroll decision is made
	 * once per gesture.
	 */
	private boolean dragCheckPending = false;
	private boolean flung = false;
	private boolean itemClicked = false;
	/**
	 * Whether the scroller was still moving at ACTION_DOWN; a touch that catches a moving gallery
	 * never starts a drag or a close.
	 */
	private boolean scrollerWasActive = false;

	private TabPositionStripIndicator indicator;
	private ScrollDistanceTracker scrollTracker = new ScrollDistanceTracker();
	private TabChangeHandler tabChangeHandler;
	private TabSelectedHandler tabSelectedHandler;

	private boolean closingAllTabs = false;
	private boolean animating = false;
	/**
	 * -1 means nothing pending; otherwise an adapter position that the next onLayout consumes.
	 */
	private int pendingRemovedIndex = -1;
	private int pendingAddedIndex = -1;
	private boolean enterAnimationEnabled = false;
	/**
	 * Selected position at ACTION_DOWN, used to tell whether the gallery already changed item by
	 * itself.
	 */
	private int touchDownPosition = -1;
	/**
	 * Last tap location in gallery coordinates from onSingleTapUp, or -1,-1 when no tap was seen
	 * in this gesture.
	 */
	private Point tapPoint = new Point();

	public MelsaVioGallery(Context context) {
		super(context);
		initialize(context);
	}

	public MelsaVioGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public MelsaVioGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public void setIndicator(TabPositionStripIndicator indicator) {
		this.indicator = indicator;
	}

	public void setTabChangeHandler(TabChangeHandler handler) {
		tabChangeHandler = handler;
	}

	public void setTabSelectedHandler(TabSelectedHandler handler) {
		tabSelectedHandler = handler;
	}

	public void animateRemovedItem(int position) {
		// Only records the position; the slide runs in onLayout after the adapter change has been
		// laid out.
		pendingRemovedIndex = position;
	}

	public void animateAddedItem(int position) {
		pendingAddedIndex = position;
	}

	/**
	 * Set from outside around enter and exit transitions; only read by isInputBlocked.
	 */
	private boolean inOutAnimating;

	public void setInOutAnimFlag(boolean flag) {
		inOutAnimating = flag;
	}

	// On the next layout, the neighbors of the selected item slide in from
	// the edges
	public void setEnterAnimationEnbaled(boolean enabled) {
		enterAnimationEnabled = enabled;
	}

	public boolean isClosingAllTabsAndQuit() {
		return closingAllTabs;
	}

	/**
	 * Stops any fling, then scrolls the selected child to the center; returns the time left on the
	 * scroller afterwards, 0 when it has finished, so callers can wait that long for the settled
	 * page.
	 */
	public long alignPageCenter() {
		long durationMillis = 0;
		FlingScroller scroller = getScroller();
		scroller.forceFinished(true);

		int currTabIndex = getSelectedItemPosition();
		// Make sure the page is properly aligned even if a scroller fling is
		// in progress
		scrollToChildPosition(currTabIndex - getFirstVisiblePosition());
		if (!scroller.isFinished()) {
			durationMillis = scroller.getDuration() - scroller.timePassed();
		}

		return durationMillis;
	}

	/**
	 * tabIndex is a child index. While closing all tabs, the last card out is child 0 when there
	 * are two children and the last child otherwise, matching the order applyCloseAllAnimation
	 * drags them out; with a single child, index 0 matches the second test. Outside close-all, the
	 * child index is turned into an adapter position by adding the first visible position.
	 */
	void notifyTabRemoved(int tabIndex) {
		if (closingAllTabs) {
			boolean lastTabSlidOut = false;
			int numTabs = getChildCount();
			if (numTabs == 2) {
				lastTabSlidOut = tabIndex == 0; // If there were 2 tabs and the
				// index of the removed one was 0,
				// then we just removed the only
				// remaining tab
			} else {
				lastTabSlidOut = tabIndex == getChildCount() - 1; // If there
				// was
				// more
				// than
				// 2
				// tabs
				// then
				// it's
				// just
				// the
				// last
				// one
				// we're
				// interested
				// in
				// the
				// removal
				// of
			}
			if (lastTabSlidOut) {
				tabChangeHandler.onAllTabsClosedAnimationEnd();
			}
		} else if (tabChangeHandler != null) {
			tabChangeHandler
					.onTabRemovedAnimationEnd(tabIndex + getFirstVisiblePosition());
		}
	}

	// Override onLayout so we can respond to the just laid out children by
	// starting the pending animations
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The base layout runs first so the child positions and widths the animations use are
		// current. Only one pending animation starts per layout, enter first, then removal, then
		// addition; the others stay queued for a later layout.
		super.onLayout(changed, l, t, r, b);
		if (enterAnimationEnabled) {
			animateNeighbors(true);
			enterAnimationEnabled = false;
		} else if (pendingRemovedIndex >= 0) {
			slideAfterRemoval(pendingRemovedIndex);
			pendingRemovedIndex = -1;
		} else if (pendingAddedIndex >= 0) {
			playAddedItemAnimation(pendingAddedIndex);
			pendingAddedIndex = -1;
		}
	}

	/**
	 * Children already sit in their new slots; the animation starts them one slot (child width
	 * plus spacing) away and slides them back, so they seem to close the gap. Example: first
	 * visible 3, removed 5 gives lastIndex 1, so children 0 and 1 start one slot to the left. When
	 * the removed tab was the first visible one, lastIndex is negative and every child starts one
	 * slot to the right; removed positions before the first visible one animate nothing.
	 */
	private void slideAfterRemoval(final int removedIndex) {
		int numTabs = getChildCount();
		int firstIndex = getFirstVisiblePosition();
		if (numTabs > 0 && removedIndex >= firstIndex) {
			int lastIndex;
			int deltaX = getChildAt(0).getWidth();
			TranslateAnimation removeAnim;

			lastIndex = removedIndex - firstIndex - 1;
			if (lastIndex < 0) {
				lastIndex = numTabs - 1;
				removeAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
						deltaX + getSpacing(), TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
						0);
			} else {
				removeAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
						-(deltaX + getSpacing()), TranslateAnimation.ABSOLUTE, 0,
						TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
						0);
			}
			removeAnim.setInterpolator(new DecelerateInterpolator());
			removeAnim.setDuration(300);
			// Toggling animating blocks input through isInputBlocked while the slide runs.
			removeAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			// One Animation instance is shared by all moved children, so they move in step.
			for (int i = 0; i <= lastIndex; i++) {
				getChildAt(i).startAnimation(removeAnim);
			}
		}
	}

	/**
	 * Slides every child up to and including the added position one slot to the left, keeps them
	 * there through setFillAfter, then reports the added position to the handler. Example: first
	 * visible 2, added 4 moves children 0 to 2. Nothing happens when the position is before the
	 * first visible one.
	 */
	public void applyItemAddedAnimationOne(final int addedIndex) {
		final int numTabs = getChildCount();
		final int lastIndex = addedIndex - getFirstVisiblePosition();
		if (numTabs > 0 && lastIndex >= 0) {
			int childWidth = getChildAt(0).getWidth();
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
					0, Animation.ABSOLUTE, -(childWidth + getSpacing()),
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			anim.setFillAfter(true);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
					if (tabChangeHandler != null) {
						tabChangeHandler.onTabAddedAnimationEnd(addedIndex);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			for (int i = 0; i <= lastIndex; i++) {
				View child = getChildAt(i);
				// lastIndex is not capped by the child count, so indices with no child are
				// skipped.
				if (child != null)
					child.startAnimation(anim);
			}
		}
	}

	/**
	 * Grows the added child from nothing about its own center while fading it in over 300 ms;
	 * unlike the slide variant, the position must map to an existing child.
	 */
	private void playAddedItemAnimation(final int addedIndex) {
		int numTabs = getChildCount();
		int lastIndex = addedIndex - getFirstVisiblePosition();
		if (numTabs > 0 && lastIndex >= 0 && lastIndex < numTabs) {
			final View child = getChildAt(lastIndex);
			float xScale, yScale;
			xScale = yScale = 1.0f;
			ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, xScale, 0.0f, yScale,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
			// Passing true makes the set's decelerate interpolator apply to both the scale and the
			// alpha.
			AnimationSet animSet = new AnimationSet(true);
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(alphaAnim);
			animSet.setInterpolator(new DecelerateInterpolator());
			animSet.setDuration(300);
			animSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			child.startAnimation(animSet);
		}
	}

	/**
	 * Returns false while tabs are shown and input is blocked. Otherwise sets closingAllTabs,
	 * which also blocks further input, and queues fake drag-outs of up to three visible cards 150
	 * ms apart: child 1 at 0 ms, child 0 at 150 ms, then child 2 at 300 ms if present.
	 * notifyTabRemoved recognises the last of these and reports that all tabs are closed.
	 */
	public boolean applyCloseAllAnimation() {
		int removedIndex = 0;
		int delayIndex = 0;
		int delayBetweenAnimations = 150;
		int numTabs = getChildCount();
		if (numTabs > 0 && isInputBlocked()) {
			return false;
		}

		closingAllTabs = true;
		final ArrayList<TabContent> closeList = new ArrayList<TabContent>();
		if (numTabs == 1) {
			removedIndex = 0;
			closeList.add((TabContent) getChildAt(removedIndex));
		} else {
			closeList.add((TabContent) getChildAt(1));
			closeList.add((TabContent) getChildAt(0));
			if (numTabs > 2) {
				closeList.add((TabContent) getChildAt(2));
			}
		}
		for (final TabContent tab : closeList) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					dragController.fakeDragOut(tab);
				}
			}, delayIndex);
			delayIndex += delayBetweenAnimations;
		}
		return true;
	}

	public void applyExitAnimation() {
		animateNeighbors(false);
	}

	// Animate the current item's neighbors: when scaling in they slide in
	// from the edges, otherwise they slide back out to the edges
	private void animateNeighbors(boolean scaleIn) {
		ObjectAnimator leftAnim = null;
		ObjectAnimator rightAnim = null;
		int currChildIndex = getSelectedItemPosition() - getFirstVisiblePosition();
		int numTabs = getChildCount();
		if (currChildIndex > 0) {
			View leftChild = getChildAt(currChildIndex - 1);
			if (null != leftChild) {
				leftAnim = ObjectAnimator.ofFloat(leftChild, "translationX",
						scaleIn ? -leftChild.getRight() : 0, scaleIn ? 0
								: -leftChild.getRight());
			}
		}
		if (currChildIndex < numTabs - 1) {
			View rightChild = getChildAt(currChildIndex + 1);
			if (null != rightChild) {
				rightAnim = ObjectAnimator.ofFloat(rightChild, "translationX",
						scaleIn ? getWidth() - rightChild.getLeft() : 0, scaleIn ? 0
								: getWidth() - rightChild.getLeft());
			}
		}
		if (leftAnim != null || rightAnim != null) {
			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new DecelerateInterpolator());
			set.setDuration(300);
			if (leftAnim != null && rightAnim != null) {
				set.playTogether(leftAnim, rightAnim);
			} else {
				set.play(leftAnim != null ? leftAnim : rightAnim);
			}
			set.start();
		}
	}

	private void initialize(Context context) {
		setStaticTransformationsEnabled(false);
		float density = context.getResources().getDisplayMetrics().density;
		// Example: density 2 gives a fling threshold of 2000 px/s and a drag threshold of 120 px.
		flingThreshold = (int) (1000 * density);
		dragThreshold = (int) (60 * density);
		dragController = new TabDragController(context, this);

		setChildrenDrawingOrderEnabled(true);
		setAnimationDuration(300);

		// A click counts only when the recorded tap, moved into the child's coordinates, falls
		// inside the snapshot's hit rect; with no recorded tap (-1) the click is accepted. An
		// accepted click moves the indicator and fires onTabSelected right away, or after the
		// remaining scroll time when the gallery is still moving.
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
									long id) {
				// check whether it's in the snapshot view region
				int touchX = tapPoint.x;
				int touchY = tapPoint.y;
				if (touchX >= 0 && touchY >= 0) {
					View child = view;
					touchX -= child.getLeft();
					touchY -= child.getTop();
					TabContent tabContent = (TabContent) child;
					ImageView snapshotView = tabContent.getSnapshotView();
					Rect rect = new Rect();
					snapshotView.getHitRect(rect);
					if (!rect.contains(touchX, touchY)) {
						return;
					}
				}

				// Marks the gesture as a click so onTouchEvent skips its release snap.
				itemClicked = true;
				if (indicator != null) {
					indicator.updatePosition(position, true, 300);
				}
				FlingScroller scroller = getScroller();
				if (scroller.isFinished()) {
					if (tabSelectedHandler != null) {
						tabSelectedHandler.onTabSelected();
					}
				} else {
					long delay = scroller.getDuration() - scroller.timePassed();
					postDelayed(tabSelectedRunnable, delay);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While an animation or close-all is running, touches are refused entirely.
		if (isInputBlocked()) {
			return false;
		}

		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new touch cancels any pending tabSelected dispatch left from
			// a previous tap
			removeCallbacks(tabSelectedRunnable);
			// The selection and scroller state saved here are what resolveSnapPosition and
			// onScroll compare against later in the gesture.
			touchDownPosition = getSelectedItemPosition();
			dragCheckPending = true;
			flung = false;
			itemClicked = false;
			tapPoint.x = tapPoint.y = -1;
			FlingScroller scroller = getScroller();
			scrollerWasActive = (scroller != null) && !scroller.isFinished();
			scrollTracker.reset();
		}

		// Once a drag has started, every later event of the gesture goes to the drag controller
		// and the gallery sees none.
		if (dragController.isDragging()) {
			dragController.onTouch(this, event);
			return true;
		}

		boolean res = super.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP) {
			// On release, the accumulated scroll picks the target only when neither a fling nor a
			// click has already chosen it.
			if (!flung && !itemClicked) {
				// If we didn't explicitly fling or click an item, check
				// whether it was scrolled far enough to snap to a neighbor
				int snapToIndex = resolveSnapPosition();
				if (indicator != null) {
					// the selection did not updated, we need to supply the
					// position for indicator
					indicator.updatePosition(snapToIndex);
				}
			}
			// scrollerWasActive only lives for one gesture.
			scrollerWasActive = false;
		}

		return res;
	}

	/**
	 * Returning true after a snap keeps the base gallery from flinging. On a real fling, the
	 * custom scroller has already computed the centered destination, which the indicator animates
	 * to.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		boolean result;
		flung = true;
		if (Math.abs(velocityX) <= flingThreshold
				|| scrollTracker.ditheringDetected()) {
			// Too slow or dithering: snap to the nearest item instead of
			// flinging
			int snapToIndex = resolveSnapPosition();
			if (indicator != null) {
				indicator.updatePosition(snapToIndex);
			}
			result = true;
		} else {
			result = super.onFling(e1, e2, velocityX, velocityY);
			if (indicator != null) {
				FlingScroller scroller = getScroller();
				indicator.updatePosition(scroller.getFlingDestination(), true, 300);
			}
		}
		return result;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Recorded before the base handling, because the item click listener can run from the base
		// onSingleTapUp and reads this point.
		tapPoint.x = (int) e.getX();
		tapPoint.y = (int) e.getY();
		return super.onSingleTapUp(e);
	}

	/**
	 * Moves one item only when the scroll reached dragThreshold and the selection is still the one
	 * from touch down; the sign of the tracked distance picks the side, and both ends of the
	 * adapter stop it. Example: threshold 120 px, distance -150, down position 4 gives 3 and
	 * scrolls there. Otherwise returns the current selection.
	 */
	private int resolveSnapPosition() {
		int dist = (int) scrollTracker.getScrollDist();
		int touchupIndex = getSelectedItemPosition();
		if (Math.abs(dist) >= dragThreshold
				&& touchDownPosition == getSelectedItemPosition()) {
			if (dist < 0 && touchDownPosition > 0) {
				touchupIndex = touchDownPosition - 1;
				scrollToChildPosition(touchupIndex - getFirstVisiblePosition());
			} else if (dist > 0 && touchDownPosition < getCount() - 1) {
				touchupIndex = touchDownPosition + 1;
				scrollToChildPosition(touchDownPosition + 1 - getFirstVisiblePosition());
			}
		}
		return touchupIndex;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		// The tracker sees every scroll, including the one that starts a drag.
		scrollTracker.onScroll(distanceX);
		if (dragCheckPending) {
			dragCheckPending = false;
			// Start a drag only if the movement is vertical.
			if (!scrollerWasActive && Math.abs(distanceX) < Math.abs(distanceY)) {
				// Once dragging starts, cancel the gallery's own touch handling
				if (dragController.startDragAndDrop(e1, e2)) {
					// A copy of the move event, turned into ACTION_CANCEL, resets the base
					// gallery's own touch state; the copy is recycled after use.
					MotionEvent event = MotionEvent.obtain(e2);
					event.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(event);
					event.recycle();
				}
			}
		}

		if (dragController.isDragging()) {
			return true;
		}

		if (indicator != null) {
			// Fraction of a page scrolled, so the strip follows the finger; e.g. 540 px over a
			// 1040 px width plus 20 px spacing is about 0.51.
			float percent = scrollTracker.getScrollDist() / (getWidth() + getSpacing());
			indicator.offsetStripPosition(getSelectedItemPosition(), percent);
		}
		boolean result = super.onScroll(e1, e2, distanceX, distanceY);
		return result;
	}

	@Override
	public void handleTabClose(TabContent child) {
		// Ensure that we're not in the middle of an AllTabsClosed scenario or
		// during a scroll
		if (!isInputBlocked() && !scrollerWasActive) {
			dragController.fakeDragOut(child);
		}
	}

	private boolean isInputBlocked() {
		// Shared gate for touches, close buttons and close-all.
		return animating || closingAllTabs || dragController.isAnimating()
				|| inOutAnimating;
	}

	/**
	 * Posted by the click listener to fire after an ongoing scroll; the next ACTION_DOWN cancels
	 * it.
	 */
	private Runnable tabSelectedRunnable = new Runnable() {
		@Override
		public void run() {
			if (tabSelectedHandler != null) {
				tabSelectedHandler.onTabSelected();
			}
		}
	};

}
