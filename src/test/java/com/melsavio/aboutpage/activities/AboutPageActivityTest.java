/*
 * Robolectric tests for the about screen. Each test starts a fresh AboutActivity and checks the
 * identity views and the view intents its link buttons start. It also checks the error toast shown
 * when no app can open a link, the switch between the about and licence panes with back handling,
 * and how the other-apps grid changes its column count and padding with width. clickAndGetStarted
 * clicks a view and returns the intent the activity then tried to start.
 */
package com.melsavio.aboutpage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.aboutpage.R;
import com.melsavio.browser_lite.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {
    private AboutActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so its views are laid out
        // before any test looks them up.
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private Intent clickAndGetStarted(int id) {
        activity.findViewById(id).performClick();
        // Returns and removes the next recorded intent, so each click's intent is read once; it is
        // null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheAppIdentity() {
        ImageView icon = (ImageView) activity.findViewById(R.id.about_application_icon);
        // Looked up by name at run time, with a non-zero check so that a missing drawable fails
        // here instead of being compared as resource id 0.
        int browserIcon = activity.getResources().getIdentifier("browser", "drawable", activity.getPackageName());
        assertTrue(browserIcon != 0);
        assertEquals(browserIcon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getAPPName(), ((TextView) activity.findViewById(R.id.about_application_name)).getText().toString());
        // The expected text is built from the same format string and the activity's own version,
        // so the test checks the formatting rather than a fixed number.
        assertEquals(activity.getString(R.string.about_version, activity.getVersion()),
                ((TextView) activity.findViewById(R.id.about_text_version)).getText().toString());
        assertEquals(activity.getString(R.string.app_slogen),
                ((TextView) activity.findViewById(R.id.about_application_about_sub)).getText().toString());
    }

    @Test
    public void linksOpenTheirAddressesInAnotherApp() {
        Intent left = clickAndGetStarted(R.id.about_btn_left);
        assertEquals(Intent.ACTION_VIEW, left.getAction());
        assertEquals(activity.getStringByVar("browser_pad_url"), left.getDataString());
        // The right button's address is a literal in the test, while the other two come from the
        // activity's string variables.
        assertEquals("http://forum.example/", clickAndGetStarted(R.id.about_btn_right).getDataString());
        assertEquals(activity.getStringByVar("about_btn_url"), clickAndGetStarted(R.id.melsavio_url).getDataString());
    }

    @Test
    public void aLinkThatNoAppCanOpenShowsTheErrorToast() {
        // The browser itself takes web links: with its own window out of the way no app can.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getStringByVar("browser_pad_url")));
        // Removes the intent filters of every activity that resolves the view intent, including
        // the app's own, so nothing is left to open the link.
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(view, 0)) {
            shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        // With activity checking on, startActivity fails when nothing resolves, as it would on a
        // device.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.about_btn_left).performClick();
        // Both error strings are expected in one toast, joined by a newline.
        assertEquals(activity.getString(R.string.error_need_browser) + "\n" + activity.getString(R.string.error_access_fail),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceAgreementOpensAndBackKeysReturn() {
        View about = activity.findViewById(R.id.about_scroller);
        View licence = activity.findViewById(R.id.license_agreement_scroller);
        View licenceButton = activity.findViewById(R.id.about_license_agreement);
        assertEquals(View.VISIBLE, licenceButton.getVisibility());
        assertEquals(activity.getString(R.string.browser_license_info),
                ((TextView) activity.findViewById(R.id.license_agreement_info)).getText().toString());

        licenceButton.performClick();
        assertEquals(View.GONE, about.getVisibility());
        assertEquals(View.VISIBLE, licence.getVisibility());
        // From the licence pane, back returns to the about pane without finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(View.GONE, licence.getVisibility());
        assertTrue(!activity.isFinishing());

        licenceButton.performClick();
        // The licence pane's own back button returns to the about pane just as the back key does.
        activity.findViewById(R.id.license_back).performClick();
        assertEquals(View.VISIBLE, about.getVisibility());
        // Back on the about pane is not consumed by the panes, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void measure(View view, int width) {
        // Exact width with unspecified height, so the column count read afterwards depends on
        // width alone.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void gridColumnsFollowTheWidth() {
        View main = activity.findViewById(R.id.about_main);
        GridView grid = (GridView) activity.findViewById(R.id.gridview_other_melsavio_app);
        int narrow = activity.getResources().getDimensionPixelSize(R.dimen.default_land_width_to_change_gridview);
        // Calls the layout listener directly with left 0 and right equal to the threshold
        // dimension, so the reported width is exactly that threshold.
        activity.onLayoutChange(main, 0, 0, narrow, 100, 0, 0, 0, 0);
        measure(grid, narrow);
        // At the narrower threshold the grid shows 1 column.
        assertEquals(1, grid.getNumColumns());
        int wide = activity.getResources().getDimensionPixelSize(R.dimen.default_land_width_to_add_padding_gridview);
        activity.onLayoutChange(main, 0, 0, wide, 100, 0, 0, 0, 0);
        measure(grid, wide);
        // At the wider threshold the grid shows 2 columns, and the content container gains the
        // configured left padding.
        assertEquals(2, grid.getNumColumns());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.default_land_width_padding),
                activity.findViewById(R.id.layout_content_gridview).getPaddingLeft());
    }
}
