/*
 * Gives the same one-entry-skipping view as ListAdapterWrapper, but over a List instead of a
 * ListAdapter.
 */
package com.melsavio.feedbacklib.adapter;

import android.content.Context;

import java.util.List;

public class SkipFirstAdapter<T> extends SpinnerAdapterBase {
    private final List<T> items;

    public SkipFirstAdapter(Context context, List<T> items, int textLayoutResId, int dropDownViewResId) {
        super(context, textLayoutResId, dropDownViewResId);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size() - 1;
    }

    @Override
    public T getItem(int i) {
        // Example: with skippedIndex 2 and items a, b, c, d, getCount is 3, getItem(1) is b and
        // getItem(2) is d.
        return i >= skippedIndex
                ? items.get(i + 1)
                : items.get(i);
    }

    @Override
    public T getItemInDataset(int i) {
        return items.get(i);
    }
}
