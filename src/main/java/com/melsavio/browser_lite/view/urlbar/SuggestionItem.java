/*
 * Renders one autocomplete match as a suggestion row: onFinishInflate finds the icon, title, URL
 * and second-line views, and initialize fills them from an AutocompleteMatch, so initialize only
 * works after inflation has finished. The match last drawn is kept in the view tag, and binding a
 * match with the same URL again leaves the row as it is. Search suggestions, typed URLs and
 * matches without a title show one line with a prefixed title, while other matches show the title
 * with the URL on a visible second line.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteType;
import com.melsavio.browser_lite.view.FaviconImageView;

public class SuggestionItem extends LinearLayout {

    public static final int SUGGESION_CUSTOM_TYPE_CLIPBOARD = 1;

    private FaviconImageView faviconView;
    private TextView urlView;
    private TextView titleView;
    private View secondLine;
    private AutocompleteMatch suggestion;

    public SuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null match is stored and the method returns at once, leaving the previous text, icon and
     * tag on screen.
     */
    public void initialize(AutocompleteMatch suggestion) {
        this.suggestion = suggestion;
        if (suggestion == null) {
            return;
        }
        // The tag holds the match drawn last time; the URLs are compared with TextUtils.equals, so
        // two null URLs also count as equal. this.suggestion has already been replaced before this
        // early return.
        AutocompleteMatch lastTimeSuggestion = (AutocompleteMatch) getTag();
        if (lastTimeSuggestion != null && suggestion != null
                && TextUtils.equals(lastTimeSuggestion.getUrl(), suggestion.getUrl())) {
            return;
        }
        setTag(suggestion);
        titleView.setText(suggestion.getDisplayText());
        urlView.setText(suggestion.getUrl());
        // The title becomes the string_search text, a space and the display text, and the favicon
        // falls back to the search drawable while the second line is hidden.
        if (this.suggestion.isSearchSuggestion()) {
            String text = getContext().getString(R.string.string_search) + " "
                    + this.suggestion.getDisplayText();
            titleView.setText(text);
            faviconView.loadFavicon(this.suggestion.getUrl(), R.drawable.toolbar_search_normal);
            secondLine.setVisibility(View.GONE);
        } else if (this.suggestion.getType() == AutocompleteType.TYPED_URL) {
            String text = getContext().getString(R.string.suggestion_desp_url);
            text = text + " " + suggestion.getUrl();
            titleView.setText(text);
            faviconView.loadFavicon(this.suggestion.getUrl(), R.drawable.toolbar_security1);
            secondLine.setVisibility(View.GONE);
        } else {
            String title = this.suggestion.getDisplayText();
            // A null or empty display text gets the same one-line treatment as a typed URL, with
            // the URL written into the title.
            if (TextUtils.isEmpty(title)) {
                String text = getContext().getString(R.string.suggestion_desp_url);
                text = text + " " + this.suggestion.getUrl();
                titleView.setText(text);
                faviconView.loadFavicon(this.suggestion.getUrl(), R.drawable.toolbar_security1);
                secondLine.setVisibility(View.GONE);
            } else {
                urlView.setText(this.suggestion.getUrl());
                titleView.setText(title);
                faviconView.loadFavicon(this.suggestion.getUrl(), R.drawable.toolbar_security1);
                secondLine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        secondLine = findViewById(R.id.secondline);
        faviconView = (FaviconImageView) findViewById(R.id.suggestion_item_icon);
        urlView = (TextView) findViewById(R.id.suggestion_item_url);
        titleView = (TextView) findViewById(R.id.suggestion_item_title);
    }
}
