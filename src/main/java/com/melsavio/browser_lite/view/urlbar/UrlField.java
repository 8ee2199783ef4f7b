/*
 * An address-bar EditText that shows the current URL with coloured spans, completes typed text
 * inline from an AutocompleteMatch, and routes touch, mouse and key input. Touch and generic
 * motion events go to a GestureHandler whose listener opens a UrlMenuPopup on a long press or a
 * secondary mouse button, and loads recent search history into the UrlSuggestionController when an
 * empty field is tapped; the popup reports choices back through onPopItemSelected. setOmniboxText
 * raises a flag that consumeProgrammaticChange reads once, so its caller can tell set text from
 * typed text, and keeps the InlineSpan completion marker only while the text still matches it.
 * Arrow and Tab keys go to the controller while its list shows, and Ctrl+Enter expands the typed
 * host and loads it in the current tab.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatcher;
import com.melsavio.browser_lite.autocomplete.AutocompleteType;
import com.melsavio.browser_lite.autocomplete.SearchHistoryProvider;
import com.melsavio.browser_lite.model.BrowseRecord;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ParallelAsyncTask;
import com.miterix.window.PhoenixOsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UrlField extends EditText implements View.OnLongClickListener,
        UrlMenuPopup.OnMenuDismissListener,
        UrlMenuPopup.OnPopItemSelectListener {

    /**
     * A single InlineSpan object attached to the text as a marker over the autocompleted tail; its
     * prefix and suffix fields record the text it was set for.
     */
    private final InlineSpan completionSpan;
    /**
     * Set by setOmniboxText and cleared by consumeProgrammaticChange or either initialize
     * overload.
     */
    private boolean programmaticText;
    /**
     * While true, bringPointIntoView refuses to scroll; onPreDraw clears it and scrolls to the
     * selection start once.
     */
    private boolean scrollToSelectionPending;
    private org.chromium.chrome.shell.GestureHandler gestureHandler;
    /**
     * The last long-press event; showUrlMenu anchors the popup at its coordinates and shows
     * nothing while it is null.
     */
    private MotionEvent touchPosition;
    /**
     * Raised just before performLongClick from the "select text" menu action so that onLongClick
     * returns false for that one call and the default long-click handling of the EditText runs.
     */
    private boolean longClickFromMenu = false;
    /**
     * The selection recorded when the menu opens, which onSelectionChanged restores once if it
     * collapses to a caret at its end.
     */
    private int savedSelectionStart = 0;
    private int savedSelectionEnd = 0;

    /**
     * Null until initialize(UrlSuggestionController) runs; key forwarding, paste-and-go and the
     * history tap check it before use.
     */
    UrlSuggestionController suggestionListener;

    public UrlField(Context context, AttributeSet attrs) {
        super(context, attrs);
        completionSpan = new InlineSpan();
        setupListeners();
    }

    /**
     * Text size is fixed at 14sp, and every touch and generic motion event is handed to
     * gestureHandler; when the touch listener returns true the EditText's own onTouchEvent is not
     * called for that event.
     */
    private void setupListeners() {
        setOnLongClickListener(this);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        gestureHandler = new org.chromium.chrome.shell.GestureHandler(getContext(), gestureListener);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureHandler.onTouchEvent(event);
            }
        });
        setOnGenericMotionListener(new OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return gestureHandler.onGenericMotionEvent(event);
            }
        });
    }

    public void initialize() {
        programmaticText = false;
    }

    /**
     * Stores the controller that receives key forwarding, paste-and-go and history suggestions,
     * and clears the programmatic flag.
     */
    public void initialize(UrlSuggestionController suggestionListener) {
        this.suggestionListener = suggestionListener;
        programmaticText = false;
    }

    /**
     * Reports each setOmniboxText call only once: after one setOmniboxText, two calls return true
     * and then false.
     */
    boolean consumeProgrammaticChange() {
        if (programmaticText) {
            programmaticText = false;
            return true;
        }
        return false;
    }

    /**
     * 自动填充
     */
    public void inlineAutocomplete(final AutocompleteMatch current) {
        // When the filling text extends what the user typed, the field is replaced with the whole
        // filling text and the added tail is selected, so the next keystroke overwrites the
        // completion.
        if (current == null) {
            return;
        }

        String field = this.getText().toString();
        // If we're selecting some text past at the end of the url,
        // we want to show the autocomplete only if text before is exactly equal to user's text
        if (hasSelection()) {
            int start = getSelectionStart();
            field = getText().subSequence(0, start).toString();
        }
        if (TextUtils.isEmpty(field)) {
            return;
        }

        final CharSequence prefix = field;
        String fillingText = current.getFillingText();
        if (TextUtils.isEmpty(fillingText)) {
            return;
        }

        // Example: typed "goo" and filling text "google.com" give the text "google.com" with
        // selection 3..10; the span then records "goo" as prefix and the whole filling text as
        // suffix.
        if (fillingText.length() > field.length() && fillingText.startsWith(field)) {
            setOmniboxText(fillingText);
            this.setSelection(prefix.length(), fillingText.length());
            this.setSpan(prefix.toString(), fillingText);
        } else if (fillingText.startsWith("www.")) {
            // strip www. and try inline autocomplete again
            fillingText = fillingText.substring(4);
            if (fillingText.length() > field.length()) {
                String regionCompare = fillingText.substring(0, field.length());
                String value = fillingText.substring(field.length());
                if (regionCompare.compareToIgnoreCase(field) == 0) {
                    setOmniboxText(field + value);
                    this.setSelection(prefix.length(), fillingText.length());
                    this.setSpan(prefix.toString(), fillingText);
                }
            }
        }

    }

    /**
     * Returns false only when selectAll throws, after the exception is passed to
     * AppUtils.handleCaughtException.
     */
    public boolean selectAllText() {
        requestFocus();
        try {
            this.selectAll();
            return true;
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        return false;
    }

    /**
     * Scroll requests made while a text replacement is pending are ignored, so the only scroll is
     * the one onPreDraw makes to the selection start.
     */
    @Override
    public boolean bringPointIntoView(int offset) {
        if (scrollToSelectionPending) {
            return false;
        }
        return super.bringPointIntoView(offset);
    }

    @Override
    public boolean onPreDraw() {
        // The result is forced to true after the pending scroll so the frame is still drawn.
        boolean result = super.onPreDraw();
        if (scrollToSelectionPending) {
            scrollToSelectionPending = false;
            int selectionStart = getSelectionStart();
            bringPointIntoView(selectionStart);
            result = true;
        }
        return result;
    }

    public void setOmniboxText(String url) {
        if (url == null) {
            return;
        }
        if (url.equals("chrome-native://settings/")) {
            url = "";
        }
        // The flag is raised before super.setText so any change callback fired during setText
        // already sees it; the scroll flag is lowered so scrolling during setText works normally.
        this.programmaticText = true;
        this.scrollToSelectionPending = false;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(url);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.text_gray_color));
        if (url.contains("/")) {
            stringBuilder.setSpan(span, url.lastIndexOf("/"), url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (url.startsWith("https")) {
            span = new ForegroundColorSpan(getResources().getColor(R.color.text_green));
            stringBuilder.setSpan(span, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A failing setText is reported, not thrown, and the span check below still runs on
        // whatever text the field then holds.
        try {
            super.setText(stringBuilder);
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
        // update the span
        if (completionSpan != null && completionSpan.spanPrefix != null &&
                completionSpan.spanSuffix != null) {
            // A negative start means the new text no longer carries the marker, so its recorded
            // prefix and suffix are reset.
            if (this.getText().getSpanStart(completionSpan) < 0) {
                completionSpan.clearSpan();
            } else {
                Editable text = getEditableText();
                CharSequence prefix = completionSpan.spanPrefix;
                CharSequence suffix = completionSpan.spanSuffix;

                // If the text is too short for the prefix + span, clear the span
                if (text.length() < prefix.length() + suffix.length()) {
                    completionSpan.clearSpan();
                    // If the current text is not the prefix followed by the suffix, clear the span
                } else if (TextUtils.indexOf(getText(), prefix) != 0 ||
                        TextUtils.indexOf(getText(), suffix) != prefix.length()) {
                    completionSpan.clearSpan();
                }
            }
        }

        // bring the selection into view on the next draw
        this.scrollToSelectionPending = true;
    }

    /**
     * Every ForegroundColorSpan is removed on focus, both the green scheme and the grey path; in
     * this class only setOmniboxText adds them back.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // 获得焦点时去掉地址的颜色
        if (focused) {
            ForegroundColorSpan[] spans = getText().getSpans(0, getText().length(), ForegroundColorSpan.class);
            for (int i = 0; i < spans.length; i++) {
                getText().removeSpan(spans[i]);
            }
        }
    }

    /**
     * An empty or null suffix clears the marker; otherwise the marker runs from the prefix length
     * to the end of the current text.
     */
    public void setSpan(String prefix, String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            completionSpan.clearSpan();
        } else {
            completionSpan.setSpan(prefix, suffix);
        }
    }

    /**
     * Returning true consumes the long click so the default selection handling of the EditText
     * does not run, except for the one call made by the menu's "select text" action.
     */
    @Override
    public boolean onLongClick(View v) {
        if (longClickFromMenu) {
            longClickFromMenu = false;
            return false;
        }
        return true;
    }

    /**
     * Context menu
     * ================================================================ */
    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste takes the first clip item as plain text, cut to 512 characters; if reading the
        // clip throws, the error is reported and an empty string is used, which inserts nothing at
        // a caret but deletes a selected range.
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String string = "";
            try {
                string = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                if (string.length() > 512) {
                    string = string.substring(0, 512);
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            }
            // Insert the data at the current cursor position, or replace the current selection
            int start = getSelectionStart();
            int end = getSelectionEnd();
            if (start == end) {
                getText().insert(start, string);
            } else {
                getText().replace(start, end, string);
            }
            // Returning true keeps the EditText's own paste handling from also running.
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    @Override
    public void onPopItemSelected(int action, Object tag) {
        // The action codes are the ids showUrlMenu gives to addPopItem, which adds only codes 0 to
        // 4.
        switch (action) {
            case 0: // paste
                onTextContextMenuItem(android.R.id.paste);
                break;
            case 1: // paste and go
                pasteAndGo();
                break;
            case 2: // select text
                // Each branch first puts the field into text-selection mode and then selectAllText
                // selects everything. Up to API 10 the startSelectingText item is used; up to API
                // 22 a synthetic down at the left edge of the first line and a cancel come before
                // the long click; when PhoenixOsHelper reports its main switch on an up replaces
                // the cancel; otherwise the long click comes first. longClickFromMenu is raised
                // before each performLongClick so onLongClick lets it through.
                selectAll();
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    onTextContextMenuItem(android.R.id.startSelectingText);
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, getLayout().getLineLeft(0), 0, 0));
                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));

                    longClickFromMenu = true;
                    performLongClick();
                } else if (PhoenixOsHelper.getInstance() != null && PhoenixOsHelper.getInstance().isPhoenixMainSwitchOn()) {
                    // PhoenixOS 上用 ACTION_UP 代替 ACTION_CANCEL
                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, getLayout().getLineLeft(0), 0, 0));
                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

                    longClickFromMenu = true;
                    performLongClick();
                } else {
                    longClickFromMenu = true;
                    performLongClick();

                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, getLayout().getLineLeft(0), 0, 0));
                    onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                }

                selectAllText();
                break;
            case 3: // copy selected text
                int start = getSelectionStart();
                int end = getSelectionEnd();
                // A reversed selection is put in order and a negative end is raised to 0, so start
                // 8 and end 3 copy characters 3 to 8.
                int min = Math.max(0, Math.min(start, end));
                int max = Math.max(0, Math.max(start, end));
                CharSequence subSequence = getText().subSequence(min, max);
                copyToClipboard(subSequence);
                Toast.makeText(getContext(), R.string.copy_tips, Toast.LENGTH_SHORT).show();
                break;
            case 4: // copy all
                CharSequence all = getText();
                copyToClipboard(all);
                Toast.makeText(getContext(), R.string.copy_tips, Toast.LENGTH_SHORT).show();
                break;
            case 5: // clear
                // Uses the plain EditText setText, so the programmatic flag and the colour spans
                // of setOmniboxText are not applied.
                setText("");
                break;
            case 7: // input method picker
                InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imManager != null) {
                    imManager.showInputMethodPicker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss() {}

    /**
     * Does nothing when no controller has been given through initialize.
     */
    private void pasteAndGo() {
        if (suggestionListener != null) {
            suggestionListener.onPasteToGo();
        }
    }

    /**
     * Uses the older text clipboard API; the service object serves it because
     * android.content.ClipboardManager extends android.text.ClipboardManager.
     */
    private void copyToClipboard(CharSequence text) {
        android.text.ClipboardManager clipboard = getClipboardManager(getContext());
        if (clipboard != null) {
            clipboard.setText(text);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // With a saved range of 2..9, a caret landing at 9 brings back 2..9 and clears the saved
        // range. The nested onSelectionChanged that setSelection causes sees a non-empty range, so
        // it does not restore again.
        if (savedSelectionStart != savedSelectionEnd && selStart == selEnd && selStart == savedSelectionEnd) {
            try {
                // Exceptions from setSelection, such as an out-of-range index after the text has
                // shrunk, are dropped, and the saved range is cleared anyway.
                setSelection(savedSelectionStart, savedSelectionEnd);
            } catch (Exception e) {
            }
            savedSelectionStart = 0;
            savedSelectionEnd = 0;
        }
    }

    public void setTouchPosition(MotionEvent e) {
        this.touchPosition = e;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Down, Up and Tab are forwarded and consumed only while the suggestion list is showing;
        // otherwise they go through the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 按箭头键，选择自动补全
            if (suggestionListener != null && suggestionListener.isShowing()) {
                if (suggestionListener != null) {
                    suggestionListener.onCtrlKeyDown(keyCode);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and Right are handled by the EditText but always reported as consumed, so they
            // are not passed on even when super declines them.
            super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter and numpad Enter key-ups are consumed before any other check; Ctrl+Enter
        // navigation is started on key-down in onKeyPreIme.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_TAB
                || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // 自动补全显示时，箭头键已在按下时处理
            if (suggestionListener != null && suggestionListener.isShowing()) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            super.onKeyUp(keyCode, event);
            return true;
        } else if (event.isCtrlPressed()
                && (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if (navigateTypedUrl()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Handled before the input method receives the key, and only on ACTION_DOWN, so each
        // Ctrl+Enter press navigates once.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.isCtrlPressed()
                && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if (navigateTypedUrl()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Expands the typed text into an address, writes it back into the field, filters it through
     * AutocompleteMatcher.smartUrlFilter and loads it in the current tab. Returns false only for
     * empty text; in every other case the key counts as handled.
     */
    private boolean navigateTypedUrl() {
        String fixedUrl = getText().toString();
        if (TextUtils.isEmpty(fixedUrl)) {
            return false;
        }
        if (!fixedUrl.startsWith("http")) {
            if (fixedUrl.startsWith(".")) {
                fixedUrl = "www" + fixedUrl;
            } else if (fixedUrl.startsWith("w.") || fixedUrl.startsWith("W.")) {
                fixedUrl = "ww" + fixedUrl;
            } else if (fixedUrl.startsWith("ww.") || fixedUrl.startsWith("WW.")
                    || fixedUrl.startsWith("wW.") || fixedUrl.startsWith("Ww.")) {
                fixedUrl = "w" + fixedUrl;
            } else {
                // 如果用户输入的是开头是com，fixedUrl也是加上www.，故不处理这种情况
                if (!fixedUrl.startsWith("www.") && !fixedUrl.startsWith("WWW.")
                        && !fixedUrl.startsWith("wwW.") && !fixedUrl.startsWith("wWw.")
                        && !fixedUrl.startsWith("Www.") && !fixedUrl.startsWith("WWw.")
                        && !fixedUrl.startsWith("wWW.") && !fixedUrl.startsWith("WwW.")) {
                    fixedUrl = "www." + fixedUrl;
                }
            }
        }

        int lastDotIndex = fixedUrl.lastIndexOf(".");
        // 当.前面的小于3，认为是%s.com这种形式，而不是www.%s这种形式
        if (lastDotIndex <= 3) {
            fixedUrl += ".com";
        } else if (lastDotIndex < fixedUrl.length()) {
            String suffix = fixedUrl.substring(lastDotIndex + 1);
            if (TextUtils.isEmpty(suffix)) {
                fixedUrl = fixedUrl + "com";
            } else if (suffix.equalsIgnoreCase("c")) {
                fixedUrl += "om";
            } else if (suffix.equalsIgnoreCase("co")) {
                fixedUrl += "m";
            }
        }
        // The expanded text is shown in the field before filtering, so the field keeps it even
        // when the filter rejects it.
        setText(fixedUrl);

        // 过滤URL
        fixedUrl = AutocompleteMatcher.smartUrlFilter(fixedUrl);
        // An empty filter result loads nothing but still consumes the key.
        if (TextUtils.isEmpty(fixedUrl)) {
            return true;
        }
        // 在当前标签页打开
        BrowserConsole.getInstance(getContext()).loadUrlInCurrentTab(fixedUrl);
        clearFocus();
        return true;
    }


    public void finishInitialization() {
    }

    /**
     * 标记地址栏中自动补全的文本。
     *
     */
    private class InlineSpan {
        // The text before the autocompleted part
        private CharSequence spanPrefix;
        // The autocompleted text
        private CharSequence spanSuffix;

        /**
         * Sets the span for this text field
         *
         * @param prefix The text before the autocompleted part
         * @param suffix The autocompleted text
         */
        public void setSpan(CharSequence prefix, CharSequence suffix) {
            // The old marker is removed and the new one covers the prefix length to the end of the
            // whole current text, so the prefix must not be longer than the text. With "goo" in
            // "google.com" the marker covers 3..10.
            Editable text = getText();
            text.removeSpan(this);
            spanSuffix = suffix;
            spanPrefix = prefix;
            text.setSpan(this, prefix.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Removes the span and resets all the members
         */
        public void clearSpan() {
            Editable text = getText();
            text.removeSpan(this);
            // Nulling both fields makes setOmniboxText skip its marker check until setSpan runs
            // again.
            spanPrefix = spanSuffix = null;
        }

    }

    /**
     * Builds a SEARCH_SUGGEST match for the default search engine: display text is the term, sub
     * text is the engine name, and the URL is the engine's search URL with the search-terms
     * placeholder replaced by the term URL-encoded in the engine's input encoding, so "a b"
     * becomes "a+b". Returns null if that encoding is not supported.
     */
    public AutocompleteMatch createSearchResult(String term, int relevance) {
        AutocompleteMatch searchEngine = null;
        try {
            SearchEngine engine = SearchEngineManager.getInstance().getDefaultSearchEngine();
            String timeUrl = engine.getSearchUrl();
            String timeTitle = engine.getName();
            searchEngine = new AutocompleteMatch("",
                    AutocompleteType.SEARCH_SUGGEST);
            searchEngine.mDisplayText = term;
            searchEngine.mSubDisplayText = timeTitle;
            searchEngine.mRelevance = relevance;
            String encodedString = URLEncoder.encode(term, engine.getInputEncoding());
            searchEngine.mUrl = (timeUrl.replace(SearchEngineManager.getInstance().getSearchTerms(), encodedString));
        } catch (UnsupportedEncodingException e) {
            AppUtils.handleCaughtException(e);
            e.printStackTrace();
            return null;
        }
        return searchEngine;
    }


    private org.chromium.chrome.shell.GestureHandler.GestureListener gestureListener =
            new org.chromium.chrome.shell.GestureHandler.GestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    String text = getText().toString();
                    // Tapping an empty field loads recent search history only when a controller is
                    // set.
                    if (TextUtils.isEmpty(text) && suggestionListener != null) {
                        loadHistorySuggestions();
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    setTouchPosition(e);
                    showUrlMenu();
                }

                @Override
                public boolean onSingleTapUpMouseRight(MotionEvent e) {
                    // 屏蔽右键单击
                    return true;
                }

                // A secondary mouse button press is treated as a long press, so the menu opens at
                // the pointer.
                @Override
                public boolean onDown(MotionEvent e) {
                    if (e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                        onLongPress(e);
                        return true;
                    }
                    return false;
                }

            };

    /**
     * Hides the soft keyboard, records the selection for onSelectionChanged, and selects the whole
     * text when the field has no focus. Menu items depend on state: paste and paste-and-go only
     * when canPaste is true, and the select and copy items only for non-empty text. The popup is
     * placed at the touch point, shifted up by the field height.
     */
    private void showUrlMenu() {
        InputMethodManager imManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imManager != null) {
            imManager.hideSoftInputFromWindow(this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Remember the selection so onSelectionChanged can restore it
        savedSelectionStart = getSelectionStart();
        savedSelectionEnd = getSelectionEnd();
        if (!hasFocus()) {
            setSelection(0);
            setSelection(0, this.getText().length());
        }

        UrlMenuPopup menuPopup = new UrlMenuPopup(getContext());
        menuPopup.setOnItemSelectListener(this);
        menuPopup.setOnDismissListener(this);

        if (canPaste()) {
            menuPopup.addPopItem(R.string.url_menu_item_paste, 0);
            menuPopup.addPopItem(R.string.url_menu_item_paste_and_go, 1);
        }
        if (this.getText().length() > 0) {
            menuPopup.addPopItem(R.string.url_menu_item_select_text, 2);
            // "Copy selected" appears only for a partial selection: in a 10-character text, 0..10
            // adds nothing beyond "copy all", while 2..10 adds it.
            if (this.hasSelection() && (getSelectionStart() > 0 || getSelectionEnd() < getText().length()))
                menuPopup.addPopItem(R.string.url_menu_item_copy_selected_text, 3);

            menuPopup.addPopItem(R.string.url_menu_item_copy_all, 4);
        }

        if (touchPosition != null) {
            menuPopup.showPopupWindow(this,
                    (int) touchPosition.getX(),
                    (int) touchPosition.getY() - getHeight());
        }
    }

    private boolean canPaste() {
        // Both selection ends must be non-negative and the clipboard must hold text.
        boolean hasSelection = (getSelectionStart() >= 0 && getSelectionEnd() >= 0);
        return hasSelection && getClipboardManager(getContext()).hasText();
    }

    public static final android.text.ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * 信息建议
     * =================================================================== */
    private void loadHistorySuggestions() {
        // buildHistoryResults runs from doInBackground: it asks SearchHistoryProvider for 10
        // browse records, turns each title into a search match through createSearchResult and
        // retypes it as SEARCH_HISTORY. Relevance is decremented before use, so the first match
        // gets 799 and the next 798. deliverResults runs from onPostExecute and passes on only a
        // non-null, non-empty list.
        new ParallelAsyncTask<Void, Void, List<AutocompleteMatch>>() {
            @Override
            protected List<AutocompleteMatch> doInBackground(Void... params) {
                return buildHistoryResults(params);
            }

            @Override
            protected void onPostExecute(List<AutocompleteMatch> result) {
                deliverResults(result);
            }

            protected List<AutocompleteMatch> buildHistoryResults(Void... params) {
                SearchHistoryProvider provider = new SearchHistoryProvider(getContext());
                List<BrowseRecord> data = provider.getRecordList(10);
                if (data == null) {
                    return null;
                }
                int relevance = 800;
                List<AutocompleteMatch> hit = new ArrayList<>();
                for (BrowseRecord record : data) {
                    AutocompleteMatch result = createSearchResult(record.getTitle(), --relevance);
                    result.mType = AutocompleteType.SEARCH_HISTORY;
                    hit.add(result);
                }
                return hit;
            }

            protected void deliverResults(List<AutocompleteMatch> result) {
                super.onPostExecute(result);
                if (result != null && !result.isEmpty()) {
                    suggestionListener.onSuggestionsReceived(result);
                }
            }
        }.execute();
    }
}
