/*
 * An about screen whose behavior comes entirely from AboutPageActivity; both overrides only pass
 * through to the superclass and add no setup of their own.
 */
package com.melsavio.browser_lite;

import android.content.res.Configuration;
import android.os.Bundle;

import com.melsavio.aboutpage.activities.AboutPageActivity;

public class AboutActivity extends AboutPageActivity {
    public static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
