package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

public final class SearchQueryProvider extends SearchProvider {

    /**
     * Constructs the provider.
     */
    public SearchQueryProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getResults() {
        return results;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        results.clear();
        finished = false;

        // Empty or blank input produces no suggestion.
        if (TextUtils.isEmpty(this.input.lowercaseTrimmedText())) {
            // mark this request is finished.
            finished = true;
            return;
        }

        // any query input should be respected at first.
        AutocompleteMatch item = createSearchResult(this.input.text(), 1000);
        // The typed text is scored 1000, above any SearchHistoryProvider score (at most 799). A
        // null from createSearchResult adds nothing.
        if (item != null)
            results.add(item);

        // mark this request is finished.
        finished = true;
    }

    @Override
    public void stop() {
        finished = true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // this provider handles no messages.
        return false;
    }
}
