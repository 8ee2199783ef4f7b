package com.melsavio.browser_lite.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.PermissionManager;

/**
 * One file chooser request of a page: starts a picker or a capture app with request code
 * BrowserConsole.REQUEST_CODE_FILE_SELECTED and hands its result to the page once.
 */
public abstract class FileChooserHandler {
    protected final Context context;
    private boolean handled;
    private Uri captureUri;

    protected FileChooserHandler(Context context) {
        this.context = context;
    }

    public boolean handled() {
        return handled;
    }

    /**
     * Anything but RESULT_OK gives the page no file; a photo capture that returns no data gives the
     * captured image's address.
     */
    public void onResult(int resultCode, Intent data) {
        if (handled) {
            return;
        }
        handled = true;
        if (resultCode == Activity.RESULT_OK && captureUri != null && (data == null || data.getData() == null)) {
            data = new Intent().setData(captureUri);
        } else if (resultCode != Activity.RESULT_OK && captureUri != null) {
            context.getContentResolver().delete(captureUri, null, null);
        }
        deliver(resultCode == Activity.RESULT_OK ? data : null);
    }

    private Uri createCaptureUri() {
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected abstract void deliver(Intent data);

    /**
     * A capture app needs the camera or microphone permission: without it the intent waits in
     * PermissionManager, which starts it once the permission is granted.
     */
    protected boolean start(Activity activity, String acceptType, boolean capture, boolean multiple) {
        String type = TextUtils.isEmpty(acceptType) ? "*/*" : acceptType;
        Intent intent = null;
        String permission = null;
        if (capture) {
            if (type.startsWith("image/")) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureUri = createCaptureUri();
                if (captureUri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                permission = Manifest.permission.CAMERA;
            } else if (type.startsWith("video/")) {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                permission = Manifest.permission.CAMERA;
            } else if (type.startsWith("audio/")) {
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                permission = Manifest.permission.RECORD_AUDIO;
            }
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        }
        if (permission != null) {
            PermissionManager permissionManager = PermissionManager.getInstance();
            if (!permissionManager.hasPermission(activity, new String[] {permission})) {
                permissionManager.setWaitIntent(intent);
                return true;
            }
        }
        try {
            activity.startActivityForResult(intent, BrowserConsole.REQUEST_CODE_FILE_SELECTED);
            return true;
        } catch (ActivityNotFoundException e) {
            // The page keeps no pending request: returning false tells the WebView so.
            handled = true;
            Toast.makeText(context, R.string.uploads_disabled, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
