/*
 * Drives the URL bar's suggestion controller through a real UrlField inside a Robolectric
 * activity. The local server is started and the search-engine and autocomplete singletons are set
 * up before the controller is built. Tests append text to the field as typing would, then idle the
 * main looper so delayed work runs. Results are read back from the field's text, the navigation
 * callback and a count of suggestion deliveries.
 */
package com.melsavio.browser_lite.view.urlbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrlSuggestionControllerTest {

    private UrlField field;
    private UrlSuggestionController controller;
    /**
     * Each URL passed to the callback's navigate method, in call order; no other callback method
     * records anything.
     */
    private final List<String> navigated = new ArrayList<>();
    /**
     * Incremented by the listener added in setUp each time the autocomplete singleton delivers a
     * batch of suggestions.
     */
    private int deliveries;

    @Before
    public void setUp() {
        LocalServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchEngineManager.getInstance().onCreate(activity);
        // The search URL expected in the first test depends on this default engine.
        SearchEngineManager.getInstance().setDefaultSearchEngine("baidu.com");
        AutocompleteController.getInstance().onCreate(activity);
        LinearLayout root = new LinearLayout(activity);
        field = new UrlField(activity, null);
        root.addView(field, new LinearLayout.LayoutParams(600, 80));
        activity.setContentView(root);
        controller = new UrlSuggestionController(activity, field, field, new UrlSuggestionController.UrlBarCallback() {
            public void onAfterTextChanged(String text) {
            }

            public void onTextChanged(boolean isNull) {
            }

            public void onCopyUrl() {
            }

            public void onPasteAndGo() {
            }

            public void onNavigete(String url) {
                navigated.add(url);
            }

            public void onSuggestChanged(AutocompleteMatch match) {
            }
        });
        // This runs after the controller is built, because the controller's constructor takes the
        // field itself.
        field.initialize(controller);
        AutocompleteController.getInstance().addSuggestionsReceivedListener(results -> deliveries++);
        field.requestFocus();
    }

    @After
    public void tearDown() {
        // The autocomplete controller comes from getInstance, so one object spans all tests;
        // onDestroy pairs with the onCreate in setUp before the next test calls onCreate again.
        AutocompleteController.getInstance().onDestroy();
    }

    private void type(String text) {
        // Appending to the field's Editable fires its text watchers as a keystroke would, without
        // going through an input method.
        field.getText().append(text);
    }

    @Test
    public void typedAddressIsSuggestedFirstAndGoOpensIt() {
        type("example.com");
        // Fifty milliseconds of looper time let the delayed main-thread work run before the popup
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(controller.isShowing());

        controller.onCtrlKeyDown(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("https://www.baidu.com/s?ie=utf-8&wd=example.com", field.getText().toString());
        controller.onCtrlKeyDown(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://example.com", field.getText().toString());

        // GO navigates to the entry shown in the field, so the callback gets the http form rather
        // than the raw typed text.
        controller.onEditorAction(field, EditorInfo.IME_ACTION_GO, null);
        assertEquals("http://example.com", navigated.get(0));
    }

    @Test
    public void onlyTheLastKeystrokeStartsTheProviders() {
        // The three appends happen with no looper time between them, and after 50 ms exactly one
        // batch has arrived, so the earlier keystrokes start no providers of their own.
        type("q");
        type("x");
        type("z");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, deliveries);
    }
}
