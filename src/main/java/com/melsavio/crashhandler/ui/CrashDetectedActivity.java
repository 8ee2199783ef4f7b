package com.melsavio.crashhandler.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.crashhandler.core.CrashFileUtils;

/**
 * The crash screen, started by CrashHandlerUi in its own process after the app's process died. It
 * shows the stack trace and offers to restart the app (after a main-process crash) or to close.
 */
public class CrashDetectedActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash_detected_activity);
        Intent intent = getIntent();
        TextView detail = (TextView) findViewById(R.id.crash_detected_detail);
        detail.setText(intent.getStringExtra(CrashFileUtils.INTENT_EXTRA_CRASH_LOG_DETAIL_MSG));
        View restart = findViewById(R.id.crash_detected_restart);
        restart.setVisibility(intent.getBooleanExtra(CrashFileUtils.INTENT_EXTRA_CRASH_LOG_IS_MAIN_PROGRESS, false)
                ? View.VISIBLE : View.GONE);
        restart.setOnClickListener(this);
        findViewById(R.id.crash_detected_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crash_detected_restart) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launch);
            }
        }
        finish();
    }
}
