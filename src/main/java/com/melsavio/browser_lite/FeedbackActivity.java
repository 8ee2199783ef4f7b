/*
 * Opens the feedback screen from FeedbackMainActivity with its explanation section hidden. start
 * launches it from any context and passes a fixed string extra.
 */
package com.melsavio.browser_lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsavio.feedbacklib.FeedbackMainActivity;

public class FeedbackActivity extends FeedbackMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExplanationVisibility(View.GONE);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("CZFeedback", "CZapp");
        context.startActivity(intent);
    }

    public static void initFeedback(Context context) {
    }
}
