/*
 * Presents a title-less list of countries built by CountryAdapter from a filter string, and hands
 * the tapped entry to a CountryPickerListener. The adapter is created in onCreate from the
 * dialog's context and the filter given at construction. A tap closes the dialog first, then casts
 * the adapter item at that position to Country and passes it on.
 */
package com.melsavio.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsavio.account.ResourceIds.IdRes;
import com.melsavio.account.ResourceIds.LayoutRes;
import com.melsavio.account.adapter.CountryAdapter;
import com.melsavio.account.model.Country;

public class CountryDialog extends Dialog {
    private CountryPickerListener listener;
    private String filter;

    public CountryDialog(Context context, String filter, CountryPickerListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.country_dialog);
        initList();
    }

    private void initList() {
        ListView listView = (ListView) findViewById(IdRes.country_dialog_listview);
        // The adapter is final because the anonymous click listener reads it to map the tapped
        // position back to a Country.
        final CountryAdapter adapter = new CountryAdapter(getContext(), filter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryDialog.this.dismiss();
                // With a null listener a tap still closes the dialog, and the item is never read.
                if (listener != null) {
                    Country country = (Country) adapter.getItem(position);
                    listener.onSelected(country);
                }
            }
        });
    }

    /**
     * Receives the Country chosen from the list, only when a listener was supplied at
     * construction.
     */
    public interface CountryPickerListener {
        void onSelected(Country country);
    }

}
