/*
 * Drives the in-page find bar for the current tab's WebView. show binds the bar to the current
 * tab, resets the text and installs a find listener that writes the match counter. Typing runs
 * findAllAsync, and the back and forward buttons step through matches with findNext. Each search
 * step also calls the hidden setFindIsUp method by reflection, and hideFindBar clears matches and
 * calls it with false on the page last searched. The text watcher and buttons read currentTab,
 * which only show sets, so show must run before any search.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserUi;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.webview.BrowserTab;

import java.lang.reflect.Method;

public class FindBar {

    private View findBar;
    private EditText findEditText;
    private TextView findInfoText;
    private ImageButton findBackButton;
    private ImageButton findForwardButton;
    private ImageButton findCloseButton;
    private BrowserUi browserHost;
    private Context context;

    /**
     * Set only in show; the text watcher and the step buttons search this tab's current page.
     */
    private BrowserTab currentTab;
    // The page searched last; a tab closed meanwhile would build a new page for a destroyed tab.
    private WebView searchedPage;
    /**
     * Last text typed into the field; while it is null or empty the step buttons do nothing.
     */
    private String findQuery;
    private TabManager tabManager;

    public FindBar(BrowserUi browserHost) {
        this.browserHost = browserHost;
        context = this.browserHost.getActivity();
        findBar = this.browserHost.getRootView().findViewById(R.id.findbar);
        tabManager = TabManager.getInstance(context);
        findEditText = (EditText) findBar.findViewById(R.id.findbar_edittext);
        findEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or an Enter/D-pad-center key-down, only hides the keyboard and consumes
                // the event; the search itself runs from the text watcher.
                if (actionId == EditorInfo.IME_ACTION_DONE
                    ||(event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) 
                            && event.getAction() == KeyEvent.ACTION_DOWN)) { 
                    AppUtils.setKeyboardVisibility(context, v, false);
                    return true;
                }
                return false;
            }

        });
        findEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                findQuery = s.toString();
                // An emptied field starts no search and clears nothing.
                if (!TextUtils.isEmpty(findQuery)) {
                    WebView webView = currentTab.getCurrentPage();
                    webView.findAllAsync(findQuery);
                    // hidden WebView API, invoked by reflection
                    try {
                        // A missing method or a failed call is reported and ignored, so the search
                        // started above still stands.
                        Method findNextMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
                        findNextMethod.invoke(webView, true);
                    } catch (Throwable th) {
                        AppUtils.handleCaughtException(th);
                    }
                }
            }
        });
        findEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.setKeyboardVisibility(context, findEditText, hasFocus);
            }
        });
        findInfoText = (TextView) findBar.findViewById(R.id.findbar_info);
        findBackButton = (ImageButton) findBar.findViewById(R.id.findbar_back);
        findBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setKeyboardVisibility(context, findEditText, false);
                if (!TextUtils.isEmpty(findQuery)) {
                    WebView webView = currentTab.getCurrentPage();
                    // false steps to the previous match, true in the forward button to the next
                    // one.
                    webView.findNext(false);
                    // hidden WebView API, invoked by reflection
                    try {
                        Method findNextMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
                        findNextMethod.invoke(webView, true);
                    } catch (Throwable th) {
                        AppUtils.handleCaughtException(th);
                    }
                }
            }
        });
        findForwardButton = (ImageButton) findBar.findViewById(R.id.findbar_forward);
        findForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setKeyboardVisibility(context, findEditText, false);
                if (!TextUtils.isEmpty(findQuery)) {
                    WebView webView = currentTab.getCurrentPage();
                    webView.findNext(true);
                    // hidden WebView API, invoked by reflection
                    try {
                        Method findNextMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
                        findNextMethod.invoke(webView, true);
                    } catch (Throwable th) {
                        AppUtils.handleCaughtException(th);
                    }
                }
            }
        });
        findCloseButton = (ImageButton) findBar.findViewById(R.id.findbar_close);
        findCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the query keeps the step buttons inert until new text is typed.
                findQuery = null;
                hideFindBar();
            }
        });
        // The bar starts hidden; with no page searched yet this only sets the view to GONE.
        hideFindBar();
        findEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Escape is handled on key up; every other key returns false and passes on to
                // other handlers.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        hideFindBar();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void show() {
        currentTab = tabManager.getCurrentTab();
        // Nothing happens when there is no current tab or the home page is showing.
        if (currentTab ==null || currentTab.isShowingHomePage() || findBar == null){
            return;
        }

        // Only URLs starting with "http", which includes "https", open the bar; other pages leave
        // it unchanged.
        if (currentTab.getUrl().startsWith("http")) {
            // Remembered so that hideFindBar clears the page that was searched, even if the tab's
            // current page changes later.
            searchedPage = currentTab.getCurrentPage();
            findEditText.setText("");
            findInfoText.setText("");
            // The match count, e.g. "2/5", follows every search and step.
            currentTab.getCurrentPage().setFindListener(new WebView.FindListener() {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                    // Zero matches shows "0/0" because there is no active match to number.
                    findInfoText.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
                }
            });
            showFindBar();
        }
    }

    public void hideFindBar() {
        // Returns early when the bar is already gone, so matches are cleared only on a change from
        // visible to hidden.
        if (findBar == null || findBar.getVisibility() == View.GONE) {
            return;
        }
        findBar.setVisibility(View.GONE);
        if (searchedPage != null) {
            searchedPage.clearMatches();
            // hidden WebView API, invoked by reflection
            try {
                Method findNextMethod = WebView.class.getMethod("setFindIsUp", boolean.class);
                findNextMethod.invoke(searchedPage, false);
            } catch (Throwable th) {
                AppUtils.handleCaughtException(th);
            }
            // Dropped so that a later hide does not touch this page again.
            searchedPage = null;
        }
    }

    private void showFindBar() {
        if (findBar.getVisibility() == View.VISIBLE) {
            return;
        }
        findBar.setVisibility(View.VISIBLE);
        // Focusing the field triggers its focus listener, which opens the keyboard.
        findEditText.requestFocus();
    }

    public boolean isShown() {
        return findBar != null && findBar.getVisibility() == View.VISIBLE;
    }

    public int getHeight() {
        if (findBar == null) {
            return 0;
        }
        // The measured height stays 0 until a layout pass has measured the bar.
        return findBar.getMeasuredHeight();
    }
}
