/*
 * Shows a ListAdapter's entries minus one. getCount is one lower than the wrapped adapter's count.
 * Visible positions at or past the inherited skippedIndex shift up by one, so getItem never
 * returns that entry, while getItemInDataset still reaches every raw position.
 */
package com.melsavio.feedbacklib.adapter;

import android.content.Context;
import android.widget.ListAdapter;

public class ListAdapterWrapper extends SpinnerAdapterBase<Object> {

    private final ListAdapter adapter;

    public ListAdapterWrapper(Context context, ListAdapter adapter, int textLayoutResId, int dropDownViewResId) {
        super(context, textLayoutResId, dropDownViewResId);
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount() - 1;
    }

    @Override
    public Object getItem(int i) {
        // Example: with skippedIndex 1 and a wrapped adapter holding a, b, c, getItem(0) is a and
        // getItem(1) is c.
        return i >= skippedIndex
                ? adapter.getItem(i + 1)
                : adapter.getItem(i);
    }

    @Override
    public Object getItemInDataset(int i) {
        return adapter.getItem(i);
    }

}
