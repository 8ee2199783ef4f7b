/*
 * Trampoline activity that opens the browser_lite MelsaVioActivity and passes a VIEW intent's URL
 * along as its data.
 */
package org.chromium.chrome.shell;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

/**
 * Forwards to the browser_lite MelsaVioActivity and then finishes, so it does not stay on the back
 * stack.
 */
public class MelsaVioActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, com.melsavio.browser_lite.MelsaVioActivity.class);

        // Only ACTION_VIEW intents with a non-empty data string carry their URL over. Anything
        // else opens the browser with a plain explicit intent and no data.
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            String url = extractDataString(getIntent());

            if (!TextUtils.isEmpty(url)) {
                Uri data = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, data);
                // setClassName keeps the VIEW intent explicit, so it goes to this package's
                // browser activity rather than to a chooser.
                intent.setClassName(getPackageName(), com.melsavio.browser_lite.MelsaVioActivity.class.getName());
            }
        }

        startActivity(intent);
        finish();
    }

    private String extractDataString(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }
}
