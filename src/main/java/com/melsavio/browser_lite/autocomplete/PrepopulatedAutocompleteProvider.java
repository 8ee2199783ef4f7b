/*
 * Loads a bundled list of "url,title" entries and suggests matches from it as the user types. The
 * constructor queues a delayed load on the worker handler; the worker reads the asset into a flat
 * list and a map keyed by the first character of each host, then posts both to the UI handler,
 * which stores them in the fields. start() runs synchronously against those fields: it gives
 * nothing until they are set or when the input is blank. Non-ASCII input is compared with every
 * title, while ASCII input is stripped and only the map bucket for its first character is tried
 * against URLs.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.util.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

// Provides prepopulated URL as the autocomplete results.
public final class PrepopulatedAutocompleteProvider extends AutocompleteProvider {

    /**
     * Caps suggestions per query and sets the offset for contains scores: 500 - 4*2 = 492, so
     * contains matches score 491, 490 and so on, below start matches, which score 499 down to 496.
     */
    protected static int maxMatchResults = 4;

    private HashMap<Character, ArrayList<PrepopulatedUrl>> urlsByFirstChar;
    /**
     * Holds entries in asset file order; it stays null until the UI-thread reply installs it.
     */
    private ArrayList<PrepopulatedUrl> prepopulatedUrls;

    // internal struct to hold prepopulated urls data.
    static class PrepopulatedUrl {
        String url;
        String title;
        /**
         * Assigned from 10000 downward in file order, so earlier lines in the asset get higher
         * values.
         */
        int score;
    }

    /**
     * Constructs the provider with configured type and client.
     */
    public PrepopulatedAutocompleteProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);

        // Load the prepopulated URLs after 500ms.
        workerHandler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Returns the provider's own list, which each start() clears and refills.
     */
    @Override
    public ArrayList<AutocompleteMatch> getResults() {
        return results;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        results.clear();
        // This is false only while the synchronous body runs; every path below, including the
        // exception path, sets it back to true.
        finished = false;

        // Start the query only when the prepopulated URLs are ready.
        if (prepopulatedUrls == null || urlsByFirstChar == null) {
            // mark this request is finished.
            finished = true;
            // Returning here leaves results empty until the delayed load has been delivered.
            return;
        }

        // Input whose lowercase trimmed text is empty gives no suggestions from this provider.
        if (TextUtils.isEmpty(this.input.lowercaseTrimmedText())) {
            finished = true;
            return;
        }

        try {
            // find prepopulated urls which match the query...
            if (!AutocompleteMatcher.isStringASCII(this.input.text())) {
                // Non-ASCII input is matched against titles only, scanning the whole list in file
                // order.
                PrepopulatedUrl prepopulatedUrl;
                AutocompleteMatcher.TitleMatchType type;
                int baseScore = 500;
                int matchScore = baseScore - (maxMatchResults * 2);

                // title matches are split into those matching at the start and those containing the input.
                ArrayList<AutocompleteMatch> matchList_start = new ArrayList<AutocompleteMatch>();
                ArrayList<AutocompleteMatch> matchList_contains = new ArrayList<AutocompleteMatch>();

                // The scan stops early once four start matches are found, since those outrank
                // every contains match.
                for (int i = 0; i < prepopulatedUrls.size(); i++) {
                    prepopulatedUrl = prepopulatedUrls.get(i);
                    type = AutocompleteMatcher.smartTitleMatch(
                            input.lowercaseTrimmedText(), prepopulatedUrl.title);
                    if (type != AutocompleteMatcher.TitleMatchType.MATCH_NONE) {
                        AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
                        match.mUrl = prepopulatedUrl.url;
                        match.mDisplayText = prepopulatedUrl.title;

                        // hit the match list.
                        if (type == AutocompleteMatcher.TitleMatchType.MATCH_START) {
                            // Start matches take 499, 498, ... in the order they are found.
                            match.mRelevance = --baseScore;
                            matchList_start.add(match);
                        } else if (type == AutocompleteMatcher.TitleMatchType.MATCH_CONTAINS
                                && matchList_contains.size() + matchList_start.size() <= maxMatchResults) {
                            // A contains match is added only while start plus contains counts are
                            // at most maxMatchResults, and it takes scores from the lower
                            // matchScore sequence.
                            match.mRelevance = --matchScore;
                            matchList_contains.add(match);
                        }

                        // just pick 4 high scores item for title match.
                        if (matchList_start.size() >= maxMatchResults) break;
                    }
                }

                // Start matches are appended first, so trimming from the end drops contains
                // matches before any start match.
                results.addAll(matchList_start);
                results.addAll(matchList_contains);
                // just pick 4 high scores item for title match.
                while (results.size() > maxMatchResults) {
                    // remove the last one which has the smallest the score.
                    results.remove(results.size() - 1);
                }
            } else {
                // ASCII input is treated as a URL fragment; the stripped text's first character
                // picks the bucket built at load time.
                final String text = AutocompleteMatcher.stripUrl(input.text(), true);
                // A fragment that strips down to nothing yields no results.
                if (!text.isEmpty()) {
                    Character ch = text.charAt(0);
                    ArrayList<PrepopulatedUrl> prepopulatedUrls = urlsByFirstChar.get(ch);
                    if (prepopulatedUrls != null) {
                        // Scores run 499, 498, ... in bucket order, which is file order, with at
                        // most four results.
                        int baseScore = 500;
                        for (PrepopulatedUrl prepopulatedUrl : prepopulatedUrls) {
                            String fillingText = AutocompleteMatcher.smartUrlMatch(
                                    input.text(), prepopulatedUrl.url);
                            // Entries for which smartUrlMatch returns no fill text are skipped.
                            if (TextUtils.isEmpty(fillingText)) continue;

                            AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
                            match.mUrl = prepopulatedUrl.url;
                            match.mDisplayText = prepopulatedUrl.title;
                            match.mFillingText = fillingText;
                            match.mRelevance = --baseScore;
                            results.add(match);
                            if (results.size() >= maxMatchResults) {
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Matches added before the exception stay in results, and finished is still set below.
            AppUtils.handleCaughtException(e);
        }

        // mark this request is finished.
        finished = true;
    }

    @Override
    public void stop() {
        // start() finishes synchronously, so stopping only sets the flag.
        finished = true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // here is the worker thread context.
        if (message.what == 1) {
            // Data is built in fresh local containers and reaches the fields only through the
            // UI-thread message, so start() never sees a half-filled list.
            PrepopulatedData pd = new PrepopulatedData();
            final ArrayList<PrepopulatedUrl> tempUrls = new ArrayList<PrepopulatedUrl>();
            final HashMap<Character, ArrayList<PrepopulatedUrl>> tempUrlsByFirstChar = new HashMap<Character, ArrayList<PrepopulatedUrl>>();
            pd.urls = tempUrls;
            pd.urlsByFirstChar = tempUrlsByFirstChar;

            // fill up the prepopulated urls.
            BufferedReader reader = null;
            try {
                // Each asset line is split at its first comma: the URL comes before it and the
                // title after it, so a title may itself contain commas.
                InputStream is = context.getAssets().open("prepopulated_urls");
                reader = new BufferedReader(new InputStreamReader(is));
                int priority = 10000;
                String line = reader.readLine();
                while (line != null) {
                    line = line.trim();
                    if (line == null) break;
                    // Lines with no comma are skipped and do not use up a priority value.
                    int posDot = line.indexOf(',');
                    if (posDot != -1) {
                        String url = line.substring(0, posDot);
                        String title = line.substring(posDot + 1);
                        // A malformed URL or an empty host throws here, which ends the read; the
                        // entries parsed so far are still posted below.
                        String host = new URL(url).getHost();
                        if (host.startsWith("www.")) host = host.substring(4);
                        Character ch = host.charAt(0);
                        ArrayList<PrepopulatedUrl> urls = tempUrlsByFirstChar.get(ch);
                        if (urls == null) {
                            urls = new ArrayList<PrepopulatedUrl>();
                            tempUrlsByFirstChar.put(ch, urls);
                        }

                        PrepopulatedUrl prepopulatedUrl = new PrepopulatedUrl();
                        prepopulatedUrl.url = url;
                        prepopulatedUrl.title = title;
                        prepopulatedUrl.score = priority--;
                        urls.add(prepopulatedUrl);
                        // The same object goes into both the bucket and the flat list.
                        tempUrls.add(prepopulatedUrl);
                    }
                    line = reader.readLine();
                }
            } catch (Exception e) {
                AppUtils.handleCaughtException(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // the message result will go to the UI thread.
            Message reply = uiHandler.obtainMessage(2, pd);
            // The reply is posted even after a failed read, so the fields then hold possibly empty
            // lists instead of null.
            uiHandler.sendMessage(reply);
            return true;
        }
        // here is UI thread context.
        else if (message.what == 2) {
            // loading is done, load the result on the UI thread.
            PrepopulatedData pd = (PrepopulatedData) message.obj;
            // From here on, start() passes its readiness check.
            prepopulatedUrls = pd.urls;
            urlsByFirstChar = pd.urlsByFirstChar;
            return true;
        }

        return false;
    }

    // the prepopulated url data, which include the original list of prepopulated urls and its
    // urls_by_first_char list.
    private final static class PrepopulatedData {
        ArrayList<PrepopulatedUrl> urls;
        HashMap<Character, ArrayList<PrepopulatedUrl>> urlsByFirstChar;
    }
}
