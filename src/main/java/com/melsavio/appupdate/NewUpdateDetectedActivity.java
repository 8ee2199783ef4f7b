/*
 * Shows an update prompt built from extras on the launching intent: the app icon, the version and
 * download size, an HTML change description, and two buttons. A button click sets userChoice and
 * ends the activity. The overridden finish then hands that choice to the AppUpdateManager
 * singleton, along with the already-downloaded and delta flags copied from the intent. Two paths
 * skip that report: on a Google-like channel the update button opens the store URL and calls
 * super.finish directly, and in forced mode the decline button exits the process.
 */
package com.melsavio.appupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.utils.format.SizeFormatter;

public class NewUpdateDetectedActivity extends Activity implements View.OnClickListener {

    public static final boolean DEBUG = true;

    public static final String EXTRA_UPDATE_VERSION_NAME = "app_update_version_name";
    public static final String EXTRA_UPDATE_UPDATE_DESCRIPTION = "app_update_update_description";
    public static final String EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD = "app_update_file_already_downloaded";
    public static final String EXTRA_UPDATE_FORCE_USER_UPDATE_TO_NEW_VERSION = "app_update_force_user_update_to_new_version";
    public static final String EXTRA_UPDATE_GOOGLE_PLAY_URL = "app_update_google_play_url";
    public static final String EXTRA_UPDATE_DOWNLOAD_SIZE = "app_update_download_size";
    public static final String EXTRA_UPDATE_IS_DELTA_UPDATE = "app_update_is_delta_update";

    /**
     * Starts at 2, the value the decline button also sets, so finishing any other way, such as
     * with the back key, reports 2.
     */
    private int userChoice = 2;
    private boolean forceUpdate;

    private String googlePlayUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppUpdateResources.Layouts.new_update_detected_activity);
        initViews();
    }


    @Override
    public void finish() {
        // Every finish() call reaches here; flags missing from the launching intent are reported
        // as false.
        Intent intent = getIntent();
        Bundle resultData = new Bundle();
        resultData.putBoolean(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, intent.getBooleanExtra(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, false));
        resultData.putBoolean(EXTRA_UPDATE_IS_DELTA_UPDATE, intent.getBooleanExtra(EXTRA_UPDATE_IS_DELTA_UPDATE, false));
        AppUpdateManager.getInstance(this).handleUserChoiceForThisUpdate(userChoice, resultData);
        super.finish();
    }


    private void initViews() {

        // If no launcher activity resolves for this package, the icon view is left as the layout
        // defines it.
        ResolveInfo resolvedInfo = findLauncherInfo();
        if (resolvedInfo != null) {
            ImageView imageView = findViewById(AppUpdateResources.Ids.app_update_dlg_app_icon);
            // When the bool resource is false, the icon is not loaded and the view's right margin
            // is cleared instead.
            if (getResources().getBoolean(AppUpdateResources.Bools.app_update_dlg_show_app_icon)) {
                int icon = resolvedInfo.activityInfo.getIconResource();
                imageView.setImageResource(icon);
            } else {
                RelativeLayout.LayoutParams layoutP = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                layoutP.rightMargin = 0;
            }
        }

        Intent intent = getIntent();
        // version name
        String versionName = intent.getStringExtra(EXTRA_UPDATE_VERSION_NAME);
        // size
        long fileSize = intent.getLongExtra(EXTRA_UPDATE_DOWNLOAD_SIZE, 0);
        // A missing size extra defaults to 0 and is formatted like any other size.
        String strSize = SizeFormatter.getHumanReadableSize(fileSize);
        boolean fileAlreadyDownloaded = intent.getBooleanExtra(EXTRA_UPDATE_FILE_ALREADY_DOWNLOAD, false);
        if (fileAlreadyDownloaded) {
            // The already-downloaded tip is appended straight after the formatted size in the same
            // string.
            strSize += getString(AppUpdateResources.Strings.app_update_dlg_tip_file_already_downloaded);
        }
        forceUpdate = intent.getBooleanExtra(EXTRA_UPDATE_FORCE_USER_UPDATE_TO_NEW_VERSION, false);

        googlePlayUrl = intent.getStringExtra(EXTRA_UPDATE_GOOGLE_PLAY_URL);

        String updateDescription = intent.getStringExtra(EXTRA_UPDATE_UPDATE_DESCRIPTION);


        String versionSizeStr = getString(AppUpdateResources.Strings.app_update_dlg_version_and_size, versionName, strSize);
        TextView textView = findViewById(AppUpdateResources.Ids.app_update_dlg_version_name_and_data_size);
        textView.setText(versionSizeStr);


        // The description header is formatted with an empty argument, and the HTML description is
        // rendered and appended after it; the ScrollingMovementMethod below lets long text scroll
        // inside the view.
        CharSequence msg = TextUtils.concat(getString(AppUpdateResources.Strings.app_update_dlg_update_description, ""),
                Html.fromHtml(updateDescription));
        textView = findViewById(AppUpdateResources.Ids.app_update_dlg_update_msg);
        textView.setText(msg);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button btn = findViewById(AppUpdateResources.Ids.app_update_dlg_btn_do_not_update);
        Button btn2 = findViewById(AppUpdateResources.Ids.app_update_dlg_btn_update_now);

        if(UpdateChannelHelper.isGoogleChannelLike(this)){
            btn2.setText(AppUpdateResources.Strings.google_play_update);
        }

        if (forceUpdate) {
            btn.setText(AppUpdateResources.Strings.dont_update_and_exit);
        }

        btn.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn2.requestFocus();
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == AppUpdateResources.Ids.app_update_dlg_btn_update_now) {
            if(UpdateChannelHelper.isGoogleChannelLike(this)){
                try {
                    // If no app handles the URL, the ActivityNotFoundException is ignored and the
                    // activity still closes.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl));
                    startActivity(in);
                } catch (ActivityNotFoundException e) {
                }
                // closes without reporting a user choice
                super.finish();
                return;
            }

            // don't forget to check download manager availability
            if (!UpdateUtils.checkDownManagerEnabled(this)) {
                // If the download-manager check fails, the dialog stays open with userChoice
                // unchanged.
                return;
            }
            userChoice = 1;
        } else {
            if (forceUpdate) {
                // System.exit ends the process without going through finish, so no choice is
                // reported.
                System.exit(0);
            } else {
                userChoice = 2;
            }
        }
        finish();
    }


    /**
     * Resolves this package's MAIN/LAUNCHER activity; the result is null when none matches.
     */
    private ResolveInfo findLauncherInfo() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());
        PackageManager pm = getPackageManager();
        return pm.resolveActivity(intent, 0);
    }
}
