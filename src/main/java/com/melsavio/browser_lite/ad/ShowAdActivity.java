/*
 * Activity started with a SHOW_TYPE extra that picks which overlay ad to show. It shows the ad
 * only when AdHelper.isNeedShowAD is set, the language is "zh" and no ad window is already up.
 * When it shows a window it returns and stays alive; that window finishes the activity later, on
 * close or failure. Every other path ends in finish().
 */
package com.melsavio.browser_lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.melsavio.browser_lite.util.AppUtils;

public class ShowAdActivity extends Activity {

    public static final String SHOW_TYPE = "show_type";
    public static final String TYPE_CENTER = "type_center";
    public static final String TYPE_POST = "type_post";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When no ad is wanted, it finishes without showing anything.
        if (!AdHelper.isNeedShowAD){
            finish();
            return;
        }

        // Example: SHOW_TYPE equal to TYPE_POST, language "zh" and no window showing opens the
        // bottom-right ad and keeps the activity. The same intent while a window is up falls
        // through to finish().
        if ("zh".equals(AppUtils.getOnlyLang())) {
            if (getIntent().getStringExtra(SHOW_TYPE).equals(TYPE_CENTER)) {
                if (!AdHelper.isShowing()) {
                    AdHelper.showAdCenterWindow(this);
                    return;
                }
            } else {
                if (getIntent().getStringExtra(SHOW_TYPE).equals(TYPE_POST)) {
                    if (!AdHelper.isShowing()) {
                        AdHelper.showAdRightBottomWindow(this);
                        return;
                    }
                }

            }
        }
        // Reached for any other language, an unmatched type, or an ad already showing.
        finish();
    }
}
