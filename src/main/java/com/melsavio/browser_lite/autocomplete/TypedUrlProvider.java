/*
 * All the work happens inside start. The trimmed input goes through
 * AutocompleteMatcher.smartUrlFilter, and a non-null result becomes a single match. stop therefore
 * has nothing to cancel, and no messages are used.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;

/**
 * Synchronous: input that is a URL gives one match that opens it.
 */
public final class TypedUrlProvider extends AutocompleteProvider {

    public TypedUrlProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        results.clear();
        String url = AutocompleteMatcher.smartUrlFilter(input.text().trim());
        if (url != null) {
            // The match keeps the untrimmed input text. Its URL and display text are both the
            // filtered URL.
            AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
            match.mUrl = url;
            match.mDisplayText = url;
            match.mRelevance = AutocompleteScores.SCORE_TYPED_URL;
            results.add(match);
        }
        finished = true;
    }

    @Override
    public void stop() {
        finished = true;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
