/*
 * Drives the suggestion drop-down for a URL field. Each user edit is turned into a delayed
 * AutocompleteController query, and the results come back through onSuggestionsReceived. Results
 * are filtered, bound into reused row views and shown in a popup anchored on the toolbar's
 * location bar or, without a toolbar, on the anchor view. Arrow keys move a selected index through
 * the rows, and Go/Enter, a row click and the copy/paste buttons become UrlBarCallback calls.
 * beforeTextChanged and onTextChanged set the deleting and composing flags for each edit, and
 * afterTextChanged reads them afterwards.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.autocomplete.AutocompleteType;
import com.melsavio.browser_lite.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.chromium.chrome.shell.PopupController;
import org.chromium.chrome.shell.Toolbar;

public class UrlSuggestionController implements TextWatcher, OnClickListener, OnEditorActionListener,
        AutocompleteController.SuggestionsReceivedListener {
    /**
     * Upper bound, in dp, for the width of the toolbar-anchored popup; it is converted with
     * AppUtils.dp2px.
     */
    private final int maxWidthDp = 500;

    private Handler handler;
    private UrlField urlField;
    private UrlBarCallback callback;
    private UrlBarController urlBarHelper;
    /**
     * The delayed autocomplete request not yet run; null once it has run or been cancelled.
     */
    private Runnable pendingQuery;
    /**
     * True when the latest edit removed characters without inserting any; it is passed to the
     * query and holds back history notifications.
     */
    private boolean isDeleting;
    /**
     * Set while the IME is composing, so afterTextChanged skips the partial text.
     */
    private boolean ignoreTextChange = false;
    /**
     * Row highlighted for keyboard navigation and used by actionGo; reset to 0 whenever the rows
     * are rebound.
     */
    private int selectedIndex = 0;
    private boolean suggestionPending;
    private View anchorView;
    private PopupController suggestionPopup;
    private View suggestionContainer;
    private LinearLayout suggestionList;
    private Toolbar toolbar;
    private Context context;
    private final List<AutocompleteMatch> suggestions = new ArrayList<>();

    public UrlSuggestionController(Context context, UrlField urlField, View anchorView, UrlBarCallback callback) {
        handler = new Handler();
        this.urlField = urlField;
        this.anchorView = anchorView;
        this.context = context;
        this.urlField.initialize();
        this.urlField.addTextChangedListener(this);
        this.urlField.setOnEditorActionListener(this);
        this.callback = callback;
        AutocompleteController.getInstance().addSuggestionsReceivedListener(this);
        this.urlField.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange
                    (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                     int oldRight, int oldBottom) {
                // Resizes only while the popup is visible, reading the toolbar bounds 100 ms after
                // the layout change.
                if (!isShowing()) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (toolbar != null) {
                            int widthCap = Math.min(toolbar.getWidth(), AppUtils
                                    .dp2px(UrlSuggestionController.this.context, maxWidthDp));
                            // Width is the larger of the location-bar span and a cap, where the
                            // cap is the smaller of the toolbar width and 500 dp. Example: if 500
                            // dp converts to 1000 px, a toolbar of 1080 and a location bar of 700
                            // give a cap of 1000 and a width of 1000.
                            int width = toolbar.getLocationBarEnd() - toolbar.getLocationBarStart();
                            width = Math.max(width, widthCap);
                            suggestionPopup.updatePopup(toolbar, toolbar.getLocationBarStart(),
                                    0, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            // Without a toolbar the popup is at least as wide as the anchor and at
                            // least 300 dp wide.
                            int width = Math.max(anchorView.getWidth(),
                                    AppUtils.dp2px(UrlSuggestionController.this.context, 300));
                            suggestionPopup.updatePopup(anchorView, 0, 0, width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }, 100);

            }
        });

        this.urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and the popup; the helper is told about focus
                // changes in both directions.
                if (!hasFocus) {
                    AppUtils.setKeyboardVisibility(UrlSuggestionController.this.context, v, false);
                    dismissPopup();
                }
                if (urlBarHelper != null) {
                    urlBarHelper.setUrlFieldFocusChanged();
                }
            }
        });
    }

    public void setUrlBarHelper(UrlBarController urlBarHelper) {
        this.urlBarHelper = urlBarHelper;
        if (this.urlBarHelper != null) {
            toolbar = this.urlBarHelper.getToolbar();
        }
    }

    @Override
    public void onSuggestionsReceived(List<AutocompleteMatch> suggestions) {
        // Results that arrive after the field lost focus are dropped, so the popup does not
        // reappear.
        if (!urlField.isFocused()) {
            return;
        }
        if (suggestions != null) {
            // Changes the passed list in place before it is copied.
            filterDuplicateSearches(suggestions);
            // The popup and its container are built on the first non-null result and reused
            // afterwards.
            if (suggestionPopup == null) {
                suggestionPopup = new PopupController();
                suggestionPopup.createSuggestionPopup();
                suggestionContainer = (ViewGroup) LayoutInflater
                        .from(this.context).inflate(R.layout.suggestion_layout, null);
                suggestionList = (LinearLayout) suggestionContainer.findViewById(R.id.suggestion_list);
            }
            this.suggestions.clear();
            this.suggestions.addAll(suggestions);
            updateSuggestionViews();
            showPopup();
            // Restarting the 150 ms timer means only the last of several quick result batches
            // notifies the callback.
            handler.removeCallbacks(historyNotifier);
            handler.postDelayed(historyNotifier, 150);
        }
    }

    private void updateSuggestionViews() {
        // Rows are reused in order, missing ones are inflated and surplus trailing ones removed,
        // so the child count ends equal to suggestions.size(); the first row starts highlighted.
        selectedIndex = 0;
        for (int i = 0; i < suggestions.size(); i++) {
            SuggestionItem suggestion;
            if (i < suggestionList.getChildCount()) {
                suggestion = (SuggestionItem) suggestionList.getChildAt(i);
                suggestion.initialize(suggestions.get(i));
            } else {
                suggestion = (SuggestionItem) LayoutInflater.from(context)
                        .inflate(R.layout.suggestion_item, suggestionList, false);
                suggestion.initialize(suggestions.get(i));
                suggestionList.addView(suggestion);
            }
            suggestion.setOnTouchListener(itemTouchListener);
            suggestion.setOnClickListener(itemClickListener);
            View child = suggestionList.getChildAt(i);
            child.setSelected(selectedIndex == i);
        }
        while (suggestionList.getChildCount() > suggestions.size()) {
            suggestionList.removeViewAt(suggestionList.getChildCount() - 1);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Read before the ignore check, so the programmatic-change flag is taken on every change,
        // including skipped ones.
        boolean textChangeFromCode = urlField.consumeProgrammaticChange();
        boolean hasFocus = urlField.hasFocus();

        if (ignoreTextChange) {
            return;
        }
        if (urlBarHelper != null) {
            urlBarHelper.setUrlFieldTextChanged();
        }
        // Only user edits in a focused field start a query and reach the callback; text set from
        // code still notifies the helper above.
        if (!textChangeFromCode && hasFocus) {
            if (!suggestionPending) {
                suggestionPending = true;
            }
            // Any running query and queued request are dropped, so only the newest text is
            // searched.
            cancelPendingQuery(false);
            final String text = editable.toString();
            if (!TextUtils.isEmpty(text)) {
                // Copied into a local so the request keeps the deleting state of this edit rather
                // than of a later one.
                final boolean deleting = isDeleting;
                pendingQuery = new Runnable() {
                    @Override
                    public void run() {
                        pendingQuery = null;
                        AutocompleteController.getInstance().start(text, deleting);
                    }
                };
                // 30 ms delay: another edit inside that window removes this request through
                // beforeTextChanged or cancelPendingQuery.
                handler.postDelayed(pendingQuery, 30);

                // The callback gets true when the classified match is not a search suggestion and
                // false for empty text; when classify returns null it gets no call.
                AutocompleteMatch match = AutocompleteController.getInstance().classify(text);
                if (match != null && callback != null) {
                    callback.onTextChanged(!match.isSearchSuggestion());
                }
            } else {
                if (callback != null) {
                    callback.onTextChanged(false);
                }
            }
            if (callback != null) {
                callback.onAfterTextChanged(text);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Clears the queued request and the deleting flag before each edit; onTextChanged then
        // sets the flag for the new edit.
        handler.removeCallbacks(pendingQuery);
        pendingQuery = null;
        isDeleting = false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: a backspace over one character reports before=1 and count=0, so isDeleting is
        // true; typing one letter reports count=1, so it is false.
        isDeleting = count == 0 && before >= 1;
        ignoreTextChange = false;
        // A span flagged SPAN_COMPOSING marks an IME composition in progress; the loop stops at
        // the first one found.
        if (s instanceof Spannable) {
            Spannable span = (Spannable) s;
            Object[] compositions =
                    span.getSpans(0, span.length(), Object.class);
            if (compositions != null) {
                for (int i = compositions.length - 1; i >= 0; i--) {
                    if ((span.getSpanFlags(compositions[i]) & Spanned.SPAN_COMPOSING)
                            != 0) {
                        ignoreTextChange = true;
                        break;
                    }
                }
            }
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts only to IME_ACTION_GO or an Enter/DPAD_CENTER key-down; anything else returns
        // false so the system handles it.
        if (actionId != EditorInfo.IME_ACTION_GO &&
                !(event != null &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) &&
                                event.getAction() == KeyEvent.ACTION_DOWN))) {
            return false;
        }
        // The highlighted suggestion wins; the typed text is used only when no suggestion with a
        // URL is available.
        if (actionGo()) {
            return true;
        } else if (urlField != null) {
            String text = urlField.getText().toString().trim();
            // The trimmed text goes through smartUrlFilter; an empty result navigates nowhere and
            // returns false.
            text = AutocompleteMatcher.smartUrlFilter(text);
            if (!TextUtils.isEmpty(text) && callback != null) {
                callback.onNavigete(text);
                return true;
            }
        }
        return false;
    }

    public boolean actionGo() {
        if (!suggestions.isEmpty()) {
            // An index left out of range after the list shrank falls back to the first suggestion.
            if (selectedIndex >= suggestions.size()) {
                selectedIndex = 0;
            }
            AutocompleteMatch suggestion = suggestions.get(selectedIndex);
            if (suggestion != null) {
                String text = suggestion.getUrl();
                if (!TextUtils.isEmpty(text)) {
                    if (callback != null) {
                        callback.onNavigete(text);
                    }
                    // Returns true even when no callback is set, so the caller treats the action
                    // as handled.
                    return true;
                }
            }
        }
        return false;
    }


    private final OnTouchListener itemTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard on touch and returns false so the click listener still fires.
            AppUtils.setKeyboardVisibility(context, urlField, false);
            return false;
        }
    };

    private final OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String text = null;
            // Reads the match from the row's tag; a row without a match or URL does nothing.
            AutocompleteMatch match = (AutocompleteMatch) v.getTag();
            if (match != null) {
                text = match.getUrl();
            }
            if (!TextUtils.isEmpty(text)) {
                if (callback != null) {
                    callback.onNavigete(text);
                }
                // The controller is told which match was chosen only after navigation was
                // requested.
                AutocompleteController.getInstance().onSuggestionNavigate(match);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Handles the copy and paste-and-go buttons by view id; other ids are ignored.
        if (id == R.id.newtab_nativepager_copy_url) {
            if (callback != null) {
                callback.onCopyUrl();
            }
        } else if (id == R.id.newtab_nativepager_paste_goto) {
            onPasteToGo();
        }
    }

    public void onPasteToGo() {
        if (callback != null) {
            callback.onPasteAndGo();
        }
    }

    private void cancelPendingQuery(boolean stop) {
        // Stops the controller even when nothing is queued, since a started query may still be
        // running.
        AutocompleteController.getInstance().stop();
        if (pendingQuery == null) {
            return;
        }
        handler.removeCallbacks(pendingQuery);
        pendingQuery = null;
    }

    private void showPopup() {
        if (suggestionPopup != null) {
            // Whatever closes the popup, this listener clears suggestionPending.
            PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    suggestionPending = false;
                }
            };
            if (toolbar != null) {
                // Shown first, then resized with the same width rule as the layout listener.
                suggestionPopup.showAsDropDown(toolbar, suggestionContainer,
                        toolbar.getLocationBarStart(), 0, null, dismissListener);
                int widthCap = Math.min(toolbar.getWidth(),
                        AppUtils.dp2px(UrlSuggestionController.this.context, maxWidthDp));
                int width = toolbar.getLocationBarEnd() - toolbar.getLocationBarStart();
                width = Math.max(width, widthCap);
                suggestionPopup.updatePopup(toolbar, toolbar.getLocationBarStart(),
                        0, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                suggestionPopup.showAsDropDown(anchorView, suggestionContainer, 0, 0, null,
                        dismissListener);
                int width = Math.max(anchorView.getWidth(),
                        AppUtils.dp2px(UrlSuggestionController.this.context, 300));
                suggestionPopup.updatePopup(anchorView, 0, 0, width,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void onCtrlKeyDown(int keyCode) {
        if (!isShowing() || suggestions.isEmpty()) {
            return;
        }
        // Example with four rows: Up from 0 gives -1 + 4 = 3 and Down from 3 gives 4 % 4 = 0;
        // other key codes keep the index unchanged.
        int oldSelected = selectedIndex;
        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selectedIndex++;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                selectedIndex--;
                selectedIndex += suggestions.size();
                break;
        }
        selectedIndex %= suggestions.size();
        // The child count matches suggestions after each bind, so both indexes name existing rows.
        suggestionList.getChildAt(oldSelected).setSelected(false);
        suggestionList.getChildAt(selectedIndex).setSelected(true);
        String url = suggestions.get(selectedIndex).getUrl();
        if (!TextUtils.isEmpty(url)) {
            // The selected URL is written into the field with the cursor at its end.
            urlField.setOmniboxText(url);
            urlField.setSelection(url.length());
        }
    }

    public void dismissPopup() {
        // Hides the keyboard even when the popup was not showing.
        if (suggestionPopup != null && suggestionPopup.isShowing()) {
            suggestionPopup.hidePopup();
        }
        AppUtils.setKeyboardVisibility(context, urlField, false);
    }

    public void hideSuggestions() {
        // Acts only while the popup is showing: it stops queries, closes the popup and empties the
        // suggestion list.
        if (suggestionPopup != null && suggestionPopup.isShowing()) {
            cancelPendingQuery(true);
            dismissPopup();
            AppUtils.setKeyboardVisibility(context, urlField, false);
            if (suggestions != null) {
                suggestions.clear();
            }
        }
    }

    public boolean isShowing() {
        return suggestionPopup != null && suggestionPopup.isShowing();
    }

    /**
     * Sends the first HISTORY match to the callback 150 ms after results arrive, and skips it
     * while the user is deleting.
     */
    private final Runnable historyNotifier = new Runnable() {
        @Override
        public void run() {
            if (suggestions.isEmpty()) {
                return;
            }
            for (AutocompleteMatch suggestion : suggestions) {
                if (suggestion != null && suggestion.getType() == AutocompleteType.HISTORY) {
                    if (callback != null && !isDeleting) {
                        callback.onSuggestChanged(suggestion);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Drops each SEARCH_SUGGEST entry whose display text occurs inside the URL of an entry of
     * another type, and drops null entries too. Example: a search suggestion "maps" is removed if
     * a history entry's URL contains "maps". The list is rewritten in place.
     */
    private void filterDuplicateSearches(List<AutocompleteMatch> suggestions) {
        final int size = suggestions.size();
        List<AutocompleteMatch> result = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            AutocompleteMatch suggestion = suggestions.get(i);
            if (suggestion == null) {
                continue;
            }
            boolean hasSimilar = false;
            if (suggestion.getType() == AutocompleteType.SEARCH_SUGGEST) {
                String suggesionText = suggestion.getDisplayText();
                for (AutocompleteMatch otherSuggestion : suggestions) {
                    if (otherSuggestion.getType() == AutocompleteType.SEARCH_SUGGEST) {
                        continue;
                    }
                    String similarText = otherSuggestion.getUrl();
                    if (similarText != null && similarText.contains(suggesionText)) {
                        hasSimilar = true;
                        break;
                    }
                }
            }
            if (!hasSimilar) {
                result.add(suggestion);
            }
        }
        suggestions.clear();
        suggestions.addAll(result);
    }

    /**
     * Callbacks through which the controller passes text changes, navigation, clipboard actions
     * and history matches to its owner.
     */
    public interface UrlBarCallback {
        public void onAfterTextChanged(String text);

        // url match
        public void onTextChanged(boolean isNull);


        public void onCopyUrl();

        public void onPasteAndGo();

        /**
         * Receives the URL from a clicked row, from the highlighted suggestion on Go/Enter, or
         * from the filtered typed text.
         */
        public void onNavigete(String url);

        /**
         * Receives the first HISTORY match after each result batch, unless the last edit was a
         * deletion.
         */
        public void onSuggestChanged(AutocompleteMatch match);
    }
}
