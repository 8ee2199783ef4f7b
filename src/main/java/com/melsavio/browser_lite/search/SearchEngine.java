package com.melsavio.browser_lite.search;

import java.util.regex.Pattern;

/**
 * One search engine: its search page and suggest service as URL templates holding
 * {@link SearchEngineManager#getSearchTerms()}.
 */
public class SearchEngine {

    private final String name;
    private final String keyword;
    private final String inputEncoding;
    private final String searchUrl;
    private final String suggestUrl;
    private final Pattern searchPattern;

    public SearchEngine(String name, String keyword, String inputEncoding, String searchUrl, String suggestUrl) {
        this.name = name;
        this.keyword = keyword;
        this.inputEncoding = inputEncoding;
        this.searchUrl = searchUrl;
        this.suggestUrl = suggestUrl;
        // group(2) is the encoded query of a result page, with or without "www." and either scheme.
        String page = searchUrl.substring(searchUrl.indexOf("://") + 3)
                .substring(searchUrl.contains("://www.") ? 4 : 0);
        String prefix = page.substring(0, page.indexOf(SearchEngineManager.SEARCH_TERMS));
        searchPattern = Pattern.compile("^(https?://(?:www\\.)?" + Pattern.quote(prefix) + ")([^&#]*)");
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getInputEncoding() {
        return inputEncoding;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    /** The suggest service's URL template, or null when the engine has none. */
    public String getSuggestUrl() {
        return suggestUrl;
    }

    public Pattern getSearchPattern() {
        return searchPattern;
    }
}
