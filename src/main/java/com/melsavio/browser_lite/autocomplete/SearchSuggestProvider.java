/*
 * start posts the input to the worker handler. handleMessage serves both handlers: on the worker
 * side it fetches, and on the UI side it turns the reply into matches. The reply carries the input
 * it was made for, so a slow answer for older text is dropped by an identity check against the
 * current input. stop and a new start both cancel queued requests. A request that is already
 * running still finishes, and its answer is then discarded.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asynchronous: asks the default engine's suggest service (OpenSearch JSON,
 * ["query", ["suggestion", ...]]) on the worker thread and offers its answers as searches.
 */
public final class SearchSuggestProvider extends SearchProvider {

    private static final int MSG_QUERY = 11;
    private static final int MSG_RESULT = 12;
    /**
     * Applied to both connect and read, so one attempt can take up to twice this long.
     */
    private static final int TIMEOUT_MS = 3000;

    public SearchSuggestProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        // Old matches are cleared and the provider is marked unfinished before any early return,
        // so empty input leaves no stale suggestions.
        results.clear();
        finished = false;
        // Drops a request still queued for older text. A request already being fetched can't be
        // stopped and is filtered out when its reply arrives.
        workerHandler.removeMessages(MSG_QUERY);
        String suggestUrl = SearchEngineManager.getInstance().getDefaultSearchEngine().getSuggestUrl();
        // Blank input, or an engine without a suggest URL, finishes at once with no matches.
        if (TextUtils.isEmpty(input.lowercaseTrimmedText()) || suggestUrl == null) {
            finished = true;
            return;
        }
        workerHandler.sendMessage(workerHandler.obtainMessage(MSG_QUERY, input));
    }

    @Override
    public void stop() {
        finished = true;
        workerHandler.removeMessages(MSG_QUERY);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == MSG_QUERY) {
            AutocompleteInput query = (AutocompleteInput) message.obj;
            // Runs on the worker thread. The reply pairs the input object with the fetched list,
            // so the UI side can tell which input the answer belongs to.
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_RESULT, new Object[]{query, fetch(query.text().trim())}));
            return true;
        } else if (message.what == MSG_RESULT) {
            Object[] reply = (Object[]) message.obj;
            // Only the answer for the latest input is shown.
            if (reply[0] == this.input && !finished) {
                // The pre-decrement keeps the server's order: the first suggestion scores
                // SCORE_SEARCH_SUGGEST minus 1, the second minus 2, and so on.
                int score = AutocompleteScores.SCORE_SEARCH_SUGGEST;
                for (String suggestion : (ArrayList<String>) reply[1]) {
                    AutocompleteMatch match = createSearchResult(suggestion, --score);
                    // createSearchResult may yield null. Such a suggestion still uses up one score
                    // step.
                    if (match != null) {
                        results.add(match);
                    }
                    // Checked after each add, so the list never grows past maxResults.
                    if (results.size() >= maxResults) {
                        break;
                    }
                }
                finished = true;
                // An empty reply finishes without notifying the client.
                if (client != null && !results.isEmpty()) {
                    client.onProviderUpdate();
                }
            }
            return true;
        }
        return false;
    }

    private static ArrayList<String> fetch(String query) {
        ArrayList<String> suggestions = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            SearchEngine engine = SearchEngineManager.getInstance().getDefaultSearchEngine();
            // The engine's search-terms placeholder in the suggest URL is replaced by the query,
            // URL-encoded in the engine's input encoding.
            String url = engine.getSuggestUrl().replace(SearchEngineManager.getInstance().getSearchTerms(),
                    URLEncoder.encode(query, engine.getInputEncoding()));
            String host = System.getProperty(SearchEngineManager.SUGGEST_HOST_PROPERTY);
            if (!TextUtils.isEmpty(host)) {
                url = host + url.substring(url.indexOf('/', url.indexOf("://") + 3));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A status other than 200 gives an empty list.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return suggestions;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8, and only element 1 of the OpenSearch array is read.
            JSONArray list = new JSONArray(out.toString("UTF-8")).getJSONArray(1);
            for (int i = 0; i < list.length(); i++) {
                suggestions.add(list.getString(i));
            }
        } catch (Exception e) {
            // Any failure is reported, and whatever suggestions were collected up to that point
            // are returned.
            AppUtils.handleCaughtException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return suggestions;
    }
}
