/*
 * Shows the chosen question type as this view's text and, on a tap, pops up a list of the other
 * types. attachDataSource must run before any selection: it builds the adapter and selects entry
 * 0. A list click maps the shown position back to a dataset index, updates the adapter and the
 * text, and closes the popup.
 */
package com.melsavio.feedbacklib.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.feedbacklib.R;
import com.melsavio.feedbacklib.adapter.SkipFirstAdapter;

import java.util.List;

/**
 * The question-type picker: a text field that shows the chosen type and, on a tap, drops down the
 * other types. Attaching a list chooses its first entry; until then the text is empty.
 */
public class QuestionTypeSpinner extends TextView {
    public PopupWindow popupWindow;
    private final ListView listView;
    private SkipFirstAdapter<String> adapter;
    /**
     * Index in the full dataset, not in the shortened list the popup shows.
     */
    private int selectedIndex;

    public QuestionTypeSpinner(Context context) {
        this(context, null);
    }

    public QuestionTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // For example, with selectedIndex 1 over [A, B, C] the list shows A, C: position 0
            // stays 0 and position 1 becomes 2.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list leaves out the chosen entry, so later positions stand one further on.
                setSelectedIndex(position >= selectedIndex ? position + 1 : position);
                popupWindow.dismiss();
            }
        });
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(listView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        // Outside-touchable and focusable, with the background set above, so a touch outside the
        // popup or back closes it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
    }

    public void attachDataSource(List<String> dataset) {
        adapter = new SkipFirstAdapter<String>(getContext(), dataset, R.layout.spinner_list_item,
                R.drawable.spinner_item_bg_selector);
        listView.setAdapter(adapter);
        // Selecting entry 0 hides it from the list and puts its text in the field.
        setSelectedIndex(0);
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        // The adapter gets the index before notifyDataSetChanged, so the refreshed list leaves
        // that entry out.
        adapter.notifyItemSelected(index);
        adapter.notifyDataSetChanged();
        setText(adapter.getItemInDataset(index));
    }

    public boolean isPopupWindowShow() {
        return popupWindow.isShowing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release of a touch toggles the popup; super still receives every event.
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else if (adapter != null) {
                // The width is taken from this view on each show, so size changes since the last
                // show apply.
                popupWindow.setWidth(getWidth());
                popupWindow.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.showAsDropDown(this);
            }
        }
        return super.onTouchEvent(event);
    }
}
