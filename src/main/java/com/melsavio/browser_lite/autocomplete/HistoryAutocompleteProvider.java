package com.melsavio.browser_lite.autocomplete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserProviderContract;

import java.util.ArrayList;

// Provides autocomplete match results from history.
public final class HistoryAutocompleteProvider extends AutocompleteProvider {

    /**
     * maxMatchResults caps URL and title suggestions. maxEmptyResults caps the recent-history list
     * shown for empty input; the LIMIT 5 in the empty-input query matches it.
     */
    protected static int maxMatchResults = 3;
    protected static int maxEmptyResults = 5;

    /**
     * Constructs the provider with configured type and client.
     */
    public HistoryAutocompleteProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getResults() {
        return results;
    }

    @Override
    public void start(AutocompleteInput input) {
        // A worker reply is applied only if its input is this same object, so replies for earlier
        // inputs are discarded.
        this.input = input;
        results.clear();
        finished = false;

        // Post the query to the worker thread.
        workerHandler.removeMessages(1);
        // The message carries the input object itself, which is what the reply is later compared
        // against by identity.
        Message message = workerHandler.obtainMessage(1, input);
        workerHandler.sendMessage(message);
    }

    @Override
    public void stop() {
        finished = true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // here is the worker thread context.
        if (message.what == 1) {
            // build the query result
            QueryResult qr = new QueryResult();
            ArrayList<AutocompleteMatch> tempResults = new ArrayList<AutocompleteMatch>();
            qr.input = (AutocompleteInput) message.obj;
            qr.results = tempResults;

            // Empty input lists recent history. ASCII input is matched against URLs. Any other
            // input is matched against titles. Empty input also counts as a URL match, but the
            // emptyInput branch is tested first.
            boolean emptyInput = TextUtils.isEmpty(qr.input.lowercaseTrimmedText());
            boolean urlMatch = AutocompleteMatcher.isStringASCII(qr.input.text()) || emptyInput;
            // URL and empty-input matches start from 1700 and title matches from 700. Each start
            // match takes the next lower score, so the first row scores 1699 (or 699) and cursor
            // order is kept.
            int baseScore = 1700;
            if (!urlMatch) baseScore = 700;
            int matchScore = baseScore - (maxMatchResults * 2);

            // title matches are split into those matching at the start and those containing the input.
            ArrayList<AutocompleteMatch> matchList_start = new ArrayList<AutocompleteMatch>();
            ArrayList<AutocompleteMatch> matchList_contains = new ArrayList<AutocompleteMatch>();
            String url;
            String title;
            Uri uri = BrowserProviderContract.HistoryContract.CONTENT_URI;

            // Only the 100 most visited rows are scanned, so history outside them is never
            // suggested.
            String sortOrder = "visit DESC, created DESC LIMIT 100";
            if (emptyInput) {
                sortOrder = "visit DESC, created DESC LIMIT 5";
            }

            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "title", "url"}, null, null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    url = cursor.getString(2);
                    title = cursor.getString(1);
                    // Rows missing a URL or title are skipped and don't count toward any limit.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) continue;

                    if (emptyInput) {
                        AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
                        match.mUrl = url;
                        match.mDisplayText = title;
                        match.mRelevance = --baseScore;
                        tempResults.add(match);
                        if (tempResults.size() >= maxEmptyResults) {
                            break;
                        }
                    } else if (urlMatch) {
                        String fillingText = AutocompleteMatcher.smartUrlMatch(input.text(), url);
                        if (TextUtils.isEmpty(fillingText)) continue;

                        AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
                        match.mUrl = url;
                        match.mDisplayText = title;
                        match.mFillingText = fillingText;
                        match.mRelevance = --baseScore;
                        tempResults.add(match);
                        if (tempResults.size() >= maxMatchResults) {
                            break;
                        }
                    } else {
                        AutocompleteMatcher.TitleMatchType type = AutocompleteMatcher.smartTitleMatch(input.lowercaseTrimmedText(), title);

                        if (type != AutocompleteMatcher.TitleMatchType.MATCH_NONE) {
                            AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
                            match.mUrl = url;
                            match.mDisplayText = title;

                            // hit the match list.
                            if (type == AutocompleteMatcher.TitleMatchType.MATCH_START) {
                                match.mRelevance = --baseScore;
                                matchList_start.add(match);
                            } else if (type == AutocompleteMatcher.TitleMatchType.MATCH_CONTAINS) {
                                match.mRelevance = --matchScore;
                                matchList_contains.add(match);
                            }

                            // just pick maxMatchResults high score items for title match.
                            if (matchList_start.size() >= maxMatchResults) break;
                        }
                    }
                }
                cursor.close();
            }

            // title match provides at most maxMatchResults suggestions.
            if (!emptyInput && !urlMatch) {
                // Start matches go before contains matches, so trimming from the tail drops
                // contains matches first.
                tempResults.addAll(matchList_start);
                tempResults.addAll(matchList_contains);
                while (tempResults.size() > maxMatchResults) {
                    // remove the last one which has the smallest the score.
                    tempResults.remove(tempResults.size() - 1);
                }
            }

            // the message result will go to the UI thread.
            Message reply = uiHandler.obtainMessage(2, qr);
            uiHandler.sendMessage(reply);
            return true;
        }
        // here is UI thread context.
        else if (message.what == 2) {
            // loading is done, load the result on the UI thread.
            QueryResult qr = (QueryResult) message.obj;

            // just pick the result that came for the last input.
            if (qr.input == this.input) {
                // Reached only for the reply to the latest start; a stale reply leaves results and
                // finished untouched.
                results.clear();
                results.addAll(qr.results);
                finished = true;

                // The client is told only when there is something to show; an empty result just
                // sets finished.
                if (client != null && !results.isEmpty()) {
                    // notify the client an update of the result.
                    client.onProviderUpdate();
                }
            }
            return true;
        }

        return false;
    }

    // Carries a worker query result back to the UI thread.
    private final static class QueryResult {
        AutocompleteInput input;
        ArrayList<AutocompleteMatch> results;
    }
}
