package com.melsavio.feedbacklib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsavio.feedbacklib.R;

/**
 * Base of the question-type adapters. The entry at skippedIndex (the chosen one) is left out of
 * the list; each row is the text layout with its item's text.
 */
public abstract class SpinnerAdapterBase<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int textLayoutResId;
    private final int dropDownViewResId;
    protected int skippedIndex;

    public SpinnerAdapterBase(Context context, int textLayoutResId, int dropDownViewResId) {
        this.inflater = LayoutInflater.from(context);
        this.textLayoutResId = textLayoutResId;
        this.dropDownViewResId = dropDownViewResId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(textLayoutResId, parent, false);
            convertView.setBackgroundResource(dropDownViewResId);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tv_tinted_spinner);
        textView.setText(String.valueOf(getItem(position)));
        return convertView;
    }

    /** Marks the entry the user chose, so the list leaves it out. */
    public void notifyItemSelected(int index) {
        skippedIndex = index;
    }

    public abstract T getItemInDataset(int position);
}
