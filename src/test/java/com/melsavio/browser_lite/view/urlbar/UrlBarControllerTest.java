/*
 * Robolectric tests of the toolbar URL field and one dialog shown through BrowserConsole. Each
 * test starts the local server, opens a window with no intent, sets the default search engine so
 * search URLs are predictable, and finds the field in BrowserUi's toolbar. Input is driven through
 * the field's editor action, pre-IME key handling and popup menu, and the result is read as the
 * last URL the current tab's WebView was told to load. The auth test passes a recording
 * HttpAuthHandler to handleAction and fills the dialog it shows.
 */
package com.melsavio.browser_lite.view.urlbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.BrowserWindows;
import com.melsavio.browser_lite.MelsaVioActivity;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.webview.BrowserTab;
import com.melsavio.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UrlBarControllerTest {

    private ActivityController<MelsaVioActivity> window;
    private UrlField urlField;

    @Before
    public void setUp() {
        LocalServer.start();
        window = BrowserWindows.open(null);
        // Fixes the engine so the pasted-text search URL below can be compared exactly.
        SearchEngineManager.getInstance().setDefaultSearchEngine("baidu.com");
        urlField = BrowserUi.getInstance(window.get()).getToolBar().findViewById(R.id.toolbar_url);
    }

    @After
    public void tearDown() {
        BrowserWindows.close(window);
    }

    private BrowserTab currentTab() {
        return TabManager.getInstance(window.get()).getCurrentTab();
    }

    private String loaded() {
        // Reads the last URL the current page's WebView shadow was asked to load, not what a real
        // network load produced.
        return shadowOf(currentTab().getCurrentPage()).getLastLoadedUrl();
    }

    @Test
    public void typedAddressOpensInTheCurrentTab() {
        urlField.requestFocus();
        urlField.getText().append("example.org/news");
        BrowserWindows.idle(100);
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/news", loaded());
    }

    @Test
    public void ctrlEnterCompletesTheAddress() {
        urlField.setText("melsavio.co");
        urlField.onKeyPreIme(KeyEvent.KEYCODE_ENTER, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_CTRL_ON));
        assertEquals("http://www.melsavio.com", loaded());
    }

    @Test
    public void pasteAndGoFromTheFieldMenuSearchesPastedText() {
        ClipboardManager clipboard = (ClipboardManager) window.get().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "rainy days"));
        urlField.onPopItemSelected(1, null);
        // Pasted text that is not an address becomes a search with the default engine, with the
        // space encoded as "+".
        assertEquals("https://www.baidu.com/s?ie=utf-8&wd=rainy+days", loaded());
    }

    @Test
    public void httpAuthPromptAnswersTheServer() {
        final String[] answer = new String[2];
        // Records the credentials it receives, so the test can see exactly what the dialog sent
        // back.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }
        };
        BrowserTab tab = currentTab();
        BrowserConsole.getInstance(window.get()).handleAction(65601546, tab, handler, "example.com", "staff",
                null, null, null, 0, tab.getCurrentPage());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's custom view is a LinearLayout whose first two children are the username and
        // password fields.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("ann");
        ((EditText) fields.getChildAt(1)).setText("secret");
        // Nothing is answered until the positive button is pressed.
        assertNull(answer[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so any posted work runs before the recorded answers are checked.
        BrowserWindows.idle(0);
        assertEquals("ann", answer[0]);
        assertEquals("secret", answer[1]);
    }
}
