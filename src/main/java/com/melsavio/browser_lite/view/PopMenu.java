/*
 * Drop-down action menu built on PopupWindow: a ListView whose rows come from a list of PopItem
 * entries, each a label resource and an action id. Items can be added, changed or removed, and
 * each change refreshes the adapter. A tapped row passes its action id and the menu's tag to the
 * ItemSelectListener, then the menu dismisses shortly after. Dismissal from any path calls the
 * DismissListener and clears the static currentInstance, which showPopupWindow sets. The width
 * comes from a dimension resource, while getHeight measures the list.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;

import java.util.ArrayList;
import java.util.List;

public class PopMenu extends PopupWindow implements View.OnClickListener {

    private List<PopItem> items = new ArrayList<PopItem>();
    private Context context;
    private LayoutInflater inflater;
    private ListView listView;
    private ItemSelectListener itemSelectListener;
    private Object tag;
    private PopMenu.DismissListener dismissListener;
    /**
     * Points at the menu last shown; dismiss clears it.
     */
    private static PopMenu currentInstance;
    private int menuWidth;

    /**
     * Each row is tagged with its PopItem and its clicks go to PopMenu.onClick, which reads the
     * tag back; recycled rows get the current item's tag rebound.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopItem item = items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_popup_list_item, null);
            }
            ((TextView) convertView).setText(item.labelRes);
            convertView.setTag(item);
            convertView.setOnClickListener(PopMenu.this);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

    public PopMenu(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_popup_list_window, null);
        setContentView(view);
        // Also used in showPopupWindow to pick the animation side.
        menuWidth = (int) context.getResources().getDimension(R.dimen.custom_pop_menu_width);
        setWidth(menuWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listView = (ListView) view.findViewById(R.id.list_content);
        listView.setAdapter(adapter);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        // With outside touches enabled, a touch outside the window arrives as ACTION_OUTSIDE; it
        // closes the menu and is consumed.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Every dismissal, including the outside-touch interceptor and the delayed close after a tap,
     * runs the dismiss listener and clears currentInstance.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        currentInstance = null;
    }

    public void addPopItem(int labelRes, int actionId) {
        PopItem item = new PopItem();
        item.labelRes = labelRes;
        item.actionId = actionId;
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    public void setTag(Object object) {
        this.tag = object;
    }

    /**
     * An index at or past the end leaves the list unchanged.
     */
    public void modifyPopItem(int index, int labelRes, int actionId) {
        if (index >= items.size())
            return;
        PopItem item = items.get(index);
        item.labelRes = labelRes;
        item.actionId = actionId;
        adapter.notifyDataSetChanged();
    }

    public void delPopItem(int index) {
        if (index >= items.size())
            return;
        items.remove(index);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns without showing when anchor is null, its activity is finishing, or contentRect is
     * null; the anchor's context must be an Activity. A menu that is already open is closed first,
     * which also runs the dismiss listener.
     */
    public void showPopupWindow(View anchor, int x, int y, Rect contentRect) {
        if (anchor == null || ((Activity) anchor.getContext()).isFinishing()) {
            return;
        }
        if (contentRect == null) {
            return;
        }
        if (this.isShowing()) {
            dismiss();
        }
        int rightBound = contentRect.right;
        int bottomBound = contentRect.bottom;
        int actualWidth = x + menuWidth;
        int actualHeight = y + this.getHeight();
        int animationStyle = 0;
        // Only horizontal overflow picks the animation: with x 900, menuWidth 200 and
        // contentRect.right 1080, 1100 exceeds 1080, so the right-side style is used. The window
        // itself is placed by showAsDropDown at the anchor.
        if(actualWidth > rightBound)
            animationStyle = R.style.popwindow_anim_style_right;
        else
            animationStyle = R.style.popwindow_anim_style_left;
        this.setAnimationStyle(animationStyle);
        this.showAsDropDown(anchor);
        currentInstance = this;
        currentInstance.getContentView().setVisibility(View.VISIBLE);
    }

    public void setOnItemSelectListener(ItemSelectListener onItemSelectListener) {
        itemSelectListener = onItemSelectListener;
    }

    @Override
    public void onClick(View v) {
        // The close is posted 50 ms later while the listener is called at once, so
        // onPopItemSelected runs while the menu is still open.
        this.getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 50);

        PopItem item = (PopItem) v.getTag();
        if (itemSelectListener != null)
            itemSelectListener.onPopItemSelected(item.actionId, tag);
    }

    public interface ItemSelectListener {
        void onPopItemSelected(int actionId, Object tag);
    }

    /**
     * Measures the list within the browser content size, so the result follows the current items
     * rather than the WRAP_CONTENT value given to setHeight.
     */
    @Override
    public int getHeight() {
        Point size = BrowserUi.getInstance(null).getCotentDimens();
        listView.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST));
        return listView.getMeasuredHeight();
    }

    public void setOnDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }

    public static final class PopItem {
        int labelRes;
        int actionId;
    }
}
