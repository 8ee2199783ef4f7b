/*
 * Opens the system share chooser with a subject and text, adding an image stream when one is
 * supplied.
 */
package com.melsavio.browser_lite.view.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares text, or an image with text, through the system chooser.
 */
public class ShareUtils {

    public static void share(boolean withImage, Activity activity, String title, String text, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Without a URI, a request with an image falls back to a plain-text share.
        if (withImage && imageUri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser's title is the same text as the subject.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
