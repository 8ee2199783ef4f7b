/*
 * Checks the shortcut-key screen and the terms and license screens its notice links to, running
 * each activity under Robolectric. The orientation qualifier picks the layout: in portrait one
 * list carries every entry of the full array, while in landscape a second list is shown and fed
 * from a separate array. The notice test follows each clickable span to the intent it starts,
 * builds the license screen from that intent, and looks for the expected text anywhere in its
 * window.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShortcutKeysScreenTest {

    @Test
    @Config(qualifiers = "port")
    public void portraitListsEveryShortcutWithItsKeysOnTheRight() {
        MyShotcutKeyMappingActivity screen = Robolectric.setupActivity(MyShotcutKeyMappingActivity.class);
        ListView list = screen.findViewById(R.id.list_left);
        // In portrait the right list is hidden, so the left list alone must hold the whole full
        // array.
        assertEquals(View.GONE, screen.findViewById(R.id.list_right).getVisibility());
        String[] entries = screen.getResources().getStringArray(R.array.shotcut_full_list);
        assertEquals(entries.length, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        // Each entry is two parts joined by "##", and the row shows them swapped: for "Ctrl+T##New
        // tab", "New tab" goes to the left view and "Ctrl+T" to the right one.
        String[] first = entries[0].split("##");
        assertEquals(first[1], ((TextView) row.findViewById(R.id.left)).getText().toString());
        assertEquals(first[0], ((TextView) row.findViewById(R.id.right)).getText().toString());

        // Releasing an ordinary key such as A is enough to finish the screen.
        screen.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSplitsTheShortcutsIntoTwoLists() {
        MyShotcutKeyMappingActivity screen = Robolectric.setupActivity(MyShotcutKeyMappingActivity.class);
        ListView right = screen.findViewById(R.id.list_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        // The landscape right list is counted against its own array, not against the full list.
        assertEquals(screen.getResources().getStringArray(R.array.shotcut_r_list).length, right.getAdapter().getCount());
    }

    @Test
    public void theNoticeLinksOpenTheTermsAndThePrivacyPolicy() {
        MyShotcutKeyMappingActivity screen = Robolectric.setupActivity(MyShotcutKeyMappingActivity.class);
        TextView notice = screen.findViewById(R.id.notice_for_user);
        ClickableSpan[] links = ((Spanned) notice.getText()).getSpans(0, notice.length(), ClickableSpan.class);
        // The notice carries exactly two spans; the first leads to the terms and the second to the
        // license text.
        assertEquals(2, links.length);

        links[0].onClick(notice);
        Intent terms = shadowOf(screen).getNextStartedActivity();
        // The boolean extra picks the text the license screen shows; true selects the terms.
        assertTrue(terms.getBooleanExtra(LicenseTermsActivity.KEY_LICENSE_TERMS, false));
        LicenseTermsActivity termsScreen = Robolectric.buildActivity(LicenseTermsActivity.class, terms).setup().get();
        assertTrue(shows(termsScreen, R.string.terms_content));
        termsScreen.findViewById(R.id.about_back).performClick();
        assertTrue(termsScreen.isFinishing());

        links[1].onClick(notice);
        Intent license = shadowOf(screen).getNextStartedActivity();
        // The default passed here is true, so the assertion holds only if the extra is present and
        // set to false.
        assertFalse(license.getBooleanExtra(LicenseTermsActivity.KEY_LICENSE_TERMS, true));
        LicenseTermsActivity licenseScreen = Robolectric.buildActivity(LicenseTermsActivity.class, license).setup().get();
        assertTrue(shows(licenseScreen, R.string.license_content));
    }

    /**
     * Searches the whole decor view for a view showing the given string resource and reports
     * whether any was found.
     */
    private static boolean shows(LicenseTermsActivity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
