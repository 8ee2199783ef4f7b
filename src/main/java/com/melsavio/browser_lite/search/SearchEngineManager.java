/*
 * Holds a fixed list of search engines built from the ENGINES table and tracks which one is the
 * default, in a single shared instance. The default starts as the table's first row. onCreate
 * replaces it with the engine whose keyword was saved in preferences. setDefaultSearchEngine
 * changes the default, saves the keyword once onCreate has supplied a context, and then tells
 * every registered callback. onDestroy drops the callbacks, so views register again after the next
 * onCreate.
 */
package com.melsavio.browser_lite.search;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The search engines and the default one, which is kept in the app's preferences.
 */
public class SearchEngineManager {

    /**
     * Receives the new default engine, after it has been set and saved.
     */
    public interface SearchEnginesChangeCallback {
        void onCallback(SearchEngine searchEngine);
    }

    /**
     * The placeholder that appears in every search and suggest URL of ENGINES; getSearchTerms
     * hands it out.
     */
    static final String SEARCH_TERMS = "{searchTerms}";

    /** A setting that points the suggest services at another host (scheme://host:port). */
    public static final String SUGGEST_HOST_PROPERTY = "melsavio.suggest.host";

    /**
     * The preferences file, and the key inside it, that hold the keyword of the chosen default
     * engine.
     */
    private static final String PREFS_NAME = "search_engine";
    private static final String KEY_DEFAULT = "default_keyword";

    // name, keyword, input encoding, search URL, suggest URL (OpenSearch JSON); the first is the default.
    private static final String[][] ENGINES = {
            {"Baidu", "baidu.com", "UTF-8", "https://www.baidu.com/s?ie=utf-8&wd={searchTerms}",
                    "https://suggestion.baidu.com/su?action=opensearch&ie=utf-8&wd={searchTerms}"},
            {"Google", "google.com", "UTF-8", "https://www.google.com/search?ie=utf-8&q={searchTerms}",
                    "https://suggestqueries.google.com/complete/search?client=firefox&q={searchTerms}"},
            {"Bing", "bing.com", "UTF-8", "https://www.bing.com/search?q={searchTerms}",
                    "https://api.bing.com/osjson.aspx?query={searchTerms}"},
            {"360", "so.com", "UTF-8", "https://www.so.com/s?ie=utf-8&q={searchTerms}", null},
            {"Sogou", "sogou.com", "UTF-8", "https://www.sogou.com/web?ie=utf8&query={searchTerms}", null},
    };

    /**
     * Created on first use in getInstance; it is the only instance in the process.
     */
    private static SearchEngineManager instance;

    private final ArrayList<SearchEngine> engines = new ArrayList<>();
    private final ArrayList<SearchEnginesChangeCallback> callbacks = new ArrayList<>();
    /**
     * Only ever assigned an element of engines, so it is never null.
     */
    private SearchEngine defaultEngine;
    /**
     * Null until onCreate runs; before that, a new default is kept in memory only and is not
     * saved.
     */
    private Context context;

    private SearchEngineManager() {
        for (String[] e : ENGINES) {
            // Each row becomes one engine, in table order; the last two rows have no suggest URL.
            engines.add(new SearchEngine(e[0], e[1], e[2], e[3], e[4]));
        }
        defaultEngine = engines.get(0);
    }

    /**
     * Synchronized so that two threads calling it at once cannot create two instances.
     */
    public static synchronized SearchEngineManager getInstance() {
        if (instance == null) {
            instance = new SearchEngineManager();
        }
        return instance;
    }

    /** Reads the default engine the user chose. */
    public void onCreate(Activity activity) {
        // Keeps the application context rather than the activity, so the manager does not hold on
        // to a finished activity.
        context = activity.getApplicationContext();
        SearchEngine chosen = find(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_DEFAULT, null));
        // A missing key gives null, and an unknown keyword is not found; either way the current
        // default stays.
        if (chosen != null) {
            defaultEngine = chosen;
        }
    }

    /**
     * Only the callbacks are cleared; the engines and the default survive.
     */
    public void onDestroy() {
        callbacks.clear();
    }

    public String getSearchTerms() {
        return SEARCH_TERMS;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller change the manager's
     * list.
     */
    public ArrayList<SearchEngine> getSearchEngines() {
        return engines;
    }

    /** Never null. */
    public SearchEngine getDefaultSearchEngine() {
        return defaultEngine;
    }

    public void setDefaultSearchEngine(String keyword) {
        SearchEngine engine = find(keyword);
        // An unknown keyword changes nothing: nothing is saved and no callback runs.
        if (engine == null) {
            return;
        }
        defaultEngine = engine;
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_DEFAULT, keyword).apply();
        }
        // Loops over a copy, so a callback that registers another callback does not disturb the
        // iteration.
        for (SearchEnginesChangeCallback callback : new ArrayList<>(callbacks)) {
            callback.onCallback(engine);
        }
    }

    /**
     * Nothing checks for duplicates, so a callback added twice is called twice.
     */
    public void addSearchEnginesChangeCallBack(SearchEnginesChangeCallback callback) {
        callbacks.add(callback);
    }

    private SearchEngine find(String keyword) {
        for (SearchEngine engine : engines) {
            // TextUtils.equals treats two nulls as equal; no engine in the table has a null
            // keyword, so a null keyword finds nothing.
            if (TextUtils.equals(engine.getKeyword(), keyword)) {
                return engine;
            }
        }
        return null;
    }
}
