/*
 * Common FrameLayout base for the account pages; TAG holds the runtime subclass's simple name.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseFragment extends FrameLayout {
    public static final boolean DEBUG = false;

    public final String TAG = this.getClass().getSimpleName();

    public BaseFragment(Context context) {
        super(context);
    }
}
