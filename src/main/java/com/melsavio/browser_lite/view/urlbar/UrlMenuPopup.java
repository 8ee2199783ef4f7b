/*
 * Shows a small drop-down menu whose rows are string-resource labels, each paired with an integer
 * value. Callers fill the menu with addPopItem, modifyPopItem and delPopItem, and each of these
 * refreshes the list adapter. showPopupWindow then clamps the offsets against the screen and drops
 * the window under an anchor view. A tapped row sends its value, with the object given to setTag,
 * to the item listener, and the menu closes shortly after. The static currentPopup field tracks
 * the menu on screen so hideCurrentShowingDialog can close it for a given context.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.List;

public class UrlMenuPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Shared by all instances: set when a menu is shown and cleared in dismiss.
     */
    private static UrlMenuPopup currentPopup;

    private final List<PopItem> items = new ArrayList<>();

    private Context context;
    private ListView listView;
    private LayoutInflater inflater;
    private OnPopItemSelectListener itemSelectListener;
    /**
     * Opaque value passed back unchanged to the item listener with each selection.
     */
    private Object tag;
    /**
     * Fixed row height from resources; getHeight multiplies it by the item count rather than
     * measuring the list.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Screen bounds are read once at construction and used only to clamp the show offsets.
     */
    private int screenWidth;
    private int screenHeight;
    private OnMenuDismissListener dismissListener;

    public UrlMenuPopup(Context context) {
        super(context);

        this.context = context;
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.url_menu_popup_window, null);
        setContentView(rootView);
        itemWidth = (int) context.getResources().getDimension(R.dimen.pop_item_width);
        screenWidth = ScreenUtils.getScreenWidth(context);
        screenHeight = ScreenUtils.getScreenHeight(context);
        setWidth(itemWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        itemHeight = (int) context.getResources().getDimension(R.dimen.pop_item_height);
        this.listView = (ListView) rootView.findViewById(R.id.list_content);
        this.listView.setAdapter(adapter);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // A touch outside the window dismisses it, fires the menu's own dismiss listener and
        // consumes the event; other touches pass through to the list.
        this.setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    return true;
                }

                return false;
            }
        });

        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        currentPopup = null;
    }

    /**
     * text is a string resource id, because the adapter passes it to TextView.setText(int); value
     * is what the listener receives on selection.
     */
    public void addPopItem(int text, int value) {
        PopItem item = new PopItem();
        item.text = text;
        item.value = value;
        items.add(item);
        this.adapter.notifyDataSetChanged();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void modifyPopItem(int pos, int text, int value) {
        // Positions at or past the end are ignored without error.
        if (pos >= items.size()) {
            return;
        }

        PopItem item = items.get(pos);
        item.text = text;
        item.value = value;
        this.adapter.notifyDataSetChanged();
    }

    public void delPopItem(int pos) {
        if (pos >= items.size()) {
            return;
        }
        items.remove(pos);
        this.adapter.notifyDataSetChanged();
    }

    public void showPopupWindow(View v, int xoffset, int yoffset) {
        // The context must be an Activity, or this cast throws; a finishing activity gets no menu.
        if (((Activity) context).isFinishing()) {
            return;
        }
        // A menu that is already visible is dismissed first, so showAsDropDown starts fresh.
        if (isShowing()) {
            dismiss();
        }
        // With no items getHeight would be 0 and there is nothing to choose, so nothing is shown.
        if (items == null || items.size() <= 0) {
            return;
        }

        if ((v.getBottom() + yoffset) < 0) {
            yoffset = -v.getBottom();
        }

        // Example: screen height 1920, anchor bottom 1800, yoffset 0 and three rows of 100 give
        // 1800+0+300 = 2100 > 1920, so yoffset becomes 1920-1800-300 = -180.
        if ((v.getBottom() + yoffset + this.getHeight()) > screenHeight) {
            yoffset = (screenHeight - v.getBottom() - this.getHeight());
        }

        if ((v.getLeft() + xoffset) < 0) {
            xoffset = -v.getLeft();
        }

        // Mirrors the vertical clamp, using the fixed item width as the menu width.
        if ((v.getLeft() + xoffset + itemWidth) > screenWidth) {
            xoffset = screenWidth - itemWidth - v.getLeft();
        }

        showAsDropDown(v, xoffset, yoffset);
        currentPopup = this;
        // Visibility is restored here because hideCurrentShowingDialog sets the content view to
        // GONE before it dismisses.
        currentPopup.getContentView().setVisibility(View.VISIBLE);
    }

    /**
     * Field initializers run before the constructor body, so this adapter already exists when the
     * constructor passes it to setAdapter.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopItem item = items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.url_menu_pop_item, null);
            }
            TextView textView = (TextView) convertView;

            textView.setText(item.text);
            // The row's tag carries its PopItem so onClick can recover the value from the clicked
            // view.
            convertView.setTag(item);
            convertView.setOnClickListener(UrlMenuPopup.this);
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

    public void setOnItemSelectListener(OnPopItemSelectListener l) {
        this.itemSelectListener = l;
    }

    @Override
    public void onClick(View v) {
        // The dismiss runs 50 ms later through the content view, while both listeners below are
        // called right away.
        this.getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 50);
        PopItem item = (PopItem) v.getTag();

        if (itemSelectListener != null) {
            this.itemSelectListener.onPopItemSelected(item.value, this.tag);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public int getHeight() {
        return itemHeight * items.size();
    }

    /**
     * Overload taking this class's own listener type; it is called only from the outside-touch and
     * item-click paths, not from every dismiss().
     */
    public void setOnDismissListener(OnMenuDismissListener l) {
        this.dismissListener = l;
    }

    private boolean isOwnedBy(Context c) {
        return this.context.equals(c);
    }

    /**
     * Closes the current menu only if it was built with the same context, hiding its content
     * before the dismiss.
     */
    public static void hideCurrentShowingDialog(Context c) {
        if (currentPopup != null && currentPopup.isOwnedBy(c)) {
            currentPopup.getContentView().setVisibility(View.GONE);
            currentPopup.dismiss();
        }
    }


    public interface
            OnPopItemSelectListener {
        public void onPopItemSelected(int value, Object tag);
    }

    public interface
            OnMenuDismissListener {
        public void onDismiss();
    }

    public static final class PopItem {
        int text;
        int value;
    }
}
