/*
 * Removes one site tile from the grid and animates the tiles after it into the freed slots.
 * removeItem records the left and top of every visible child and finds the child whose SiteInfo
 * tag has the same URL. It then removes that child without a full layout pass, and relayoutFrom
 * places each later NewTabNativePageItem in the previous slot. animateTo makes each moved tile
 * appear to slide there from its old spot.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

public class NewTabGridView extends GridViewWithHeaderAndFooter {
    public NewTabGridView(Context context) {
        super(context);
    }

    public NewTabGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * URLs are compared with TextUtils.equals; if several children match, the last one wins, and
     * siteInfo must not be null.
     */
    public void removeItem(final SiteInfo siteInfo) {
        List<Point> pointList = new ArrayList<>();
        View toDeleteView = null;
        int itemPosition = 0;
        final int itemCount = getChildCount();
        for (int i = 0; i < itemCount; i++) {
            //在布局的时候实际只会显示屏幕可见range的item,所以这里得到的child的下标也是从0开始的
            View childView = getChildAt(i);
            if (null == childView) {
                continue;
            }
            //第i个item view的屏幕位置
            pointList.add(new Point(childView.getLeft(), childView.getTop()));
            final SiteInfo tag = (SiteInfo) childView.getTag();
            if (tag != null && TextUtils.equals(tag.url, siteInfo.url)) {
                toDeleteView = childView;
                itemPosition = i;
            }
        }
        if (null != toDeleteView) {
            toDeleteView.clearAnimation();
            // removeViewInLayout does not request a layout, so the manual placement in
            // relayoutFrom is not replaced right away by a full layout pass.
            removeViewInLayout(toDeleteView);

            relayoutFrom(itemPosition, pointList);
        }
        pointList.clear();
    }

    /**
     * After the removal, the child now at index i was at i + 1, so it is laid out at pointList[i]
     * and animated from pointList[i + 1]. Example: removing child 2 of 5 moves the old child 3
     * into slot 2 and the old child 4 into slot 3.
     */
    private void relayoutFrom(int from, List<Point> pointList) {
        int itemCount = getChildCount();

        for (int i = from; i < itemCount; i++) {
            View childView = getChildAt(i);
            if (null == childView || !(childView instanceof NewTabNativePageItem))
                continue;
            Point first = pointList.get(i);

            Point second = pointList.get(i + 1);
            childView.layout(first.x, first.y, first.x + childView.getWidth(), first.y + childView.getHeight());
            animateTo(childView, second, first);
        }
    }

    /**
     * The translation starts at the offset between the old and new positions and ends at 0, so the
     * view, already laid out at its new spot, seems to glide there over 300 ms; with fill
     * disabled, no offset remains afterwards.
     */
    private final void animateTo(View view, Point from, Point to) {
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, from.x - to.x,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, from.y - to.y,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        animation.setFillEnabled(false);
        animation.setFillAfter(false);
        view.clearAnimation();
        view.startAnimation(animation);
    }

}
