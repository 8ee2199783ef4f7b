/*
 * Shows either the terms and conditions page or the license page, chosen by the boolean
 * KEY_LICENSE_TERMS extra. The back control on either layout closes it.
 */
package com.melsavio.browser_lite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melsavio.browser.R;

public class LicenseTermsActivity extends AppCompatActivity {
    public static final String KEY_LICENSE_TERMS = "license_terms";
    private boolean showTerms = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent or the extra, showTerms stays false and the license layout is used.
        if (getIntent() != null) {
            showTerms = getIntent().getBooleanExtra(KEY_LICENSE_TERMS, false);
        }
        setContentView(showTerms ? R.layout.fragment_terms_conditions : R.layout.fragment_license);
        findViewById(R.id.about_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }
}
