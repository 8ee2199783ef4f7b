/*
 * Tests of three dialogs: the keys the logout and density dialogs map to their buttons, the logout
 * dialog's checkbox row, and a bookmark dialog that stays open until its listener returns true.
 * Button listeners record the clicked view id in the shared clicked list, so one assertion checks
 * both which buttons ran and the order they ran in.
 */
package com.melsavio.browser_lite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private ActivityController<MelsaVioActivity> window;
    private MelsaVioActivity activity;
    /**
     * Starts empty in each test, as JUnit creates a new test instance for each test method.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @After
    public void closeBrowser() {
        BrowserWindows.close(window);
    }

    @Before
    public void startBrowser() {
        window = BrowserWindows.open(null);
        activity = window.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutDialogKeysAndCheckboxRow() {
        LogoutDialog dialog = new LogoutDialog(activity);
        dialog.setLeftBtnClickListener(v -> clicked.add(v.getId()));
        dialog.setRightBtnClickListener(v -> clicked.add(v.getId()));
        List<Boolean> checks = new ArrayList<>();
        dialog.setCheckBoxChangeListener((button, isChecked) -> checks.add(isChecked));
        dialog.show();
        // A click anywhere on the content row toggles the checkbox once, from unchecked to
        // checked.
        dialog.findViewById(R.id.common_ll_content).performClick();
        assertEquals(List.of(true), checks);

        // Enter runs the right button, yet the dialog stays open.
        dialog.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(dialog.isShowing());
        // Escape runs the left button and closes the dialog, so the clicks are recorded as right,
        // then left.
        dialog.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(List.of(R.id.btn_right, R.id.btn_left), clicked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void densityDialogBackRunsTheLeftButtonAndCloses() {
        DensityDialog dialog = new DensityDialog(activity);
        dialog.setLeftBtnClickListener(v -> clicked.add(v.getId()));
        dialog.show();
        // Back runs the left button's listener and then closes the dialog.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(R.id.btn_left), clicked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bookmarkDialogClosesOnlyWhenTheListenerAgrees() {
        List<String> seen = new ArrayList<>();
        BookmarkDialog.show(activity, BookmarkDialog.TypeRenameUrl, "Old", "http://old.example/",
                (type, title, url, sync) -> {
                    seen.add(type + " " + title + " " + url);
                    // Refusing an empty title is what keeps the dialog open.
                    return !title.isEmpty();
                });
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.dialog_title_edit);
        title.setText("");
        dialog.findViewById(R.id.dialog_ok).performClick();
        // The listener returned false for the empty title, so OK left the dialog open.
        assertTrue(dialog.isShowing());
        title.setText("New");
        dialog.findViewById(R.id.dialog_ok).performClick();
        // A non-empty title makes the listener return true, and OK closes the dialog.
        assertFalse(dialog.isShowing());
        // Both OK clicks reached the listener, with the rename type shown as 3; the empty title
        // leaves two spaces in the first entry.
        assertEquals(List.of("3  http://old.example/", "3 New http://old.example/"), seen);
    }
}
