/*
 * Base for providers that turn text into default-search-engine queries. createSearchResult builds
 * a match whose URL is the engine's search URL template, with the search-terms placeholder
 * replaced by the keywords URL-encoded in the engine's input encoding.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.Context;

import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 对使用默认搜索引擎WEB搜索的Provider基类
 *
 * @see SearchQueryProvider
 * @see SearchSuggestProvider
 * @see SearchHistoryProvider
 */
public abstract class SearchProvider extends AutocompleteProvider {
    public SearchProvider(AutocompleteType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    public SearchProvider(Context context) {
        super(context);
    }

    // 为给定的String创建一个AutocompleteMatch匹配项
    public AutocompleteMatch createSearchResult(String keywords, int score) {
        // Needs input set by start, since the match records input.text(). Keywords "a b" encoded
        // as UTF-8 become "a+b". Returns null when the engine's encoding is unsupported.
        SearchEngine defaultSearchEngine = SearchEngineManager.getInstance().getDefaultSearchEngine();
        String searchUrl = defaultSearchEngine.getSearchUrl();
        String defaultName = defaultSearchEngine.getName();
        AutocompleteMatch match = new AutocompleteMatch(input.text(), getType());
        match.mDisplayText = keywords;
        // 附加显示默认搜索引擎的名字
        match.mSubDisplayText = defaultName;
        match.mRelevance = score;
        try {
            String urlEncodedKeywords = URLEncoder.encode(keywords, defaultSearchEngine.getInputEncoding());
            match.mUrl = searchUrl.replace(SearchEngineManager.getInstance().getSearchTerms(), urlEncodedKeywords);
            return match;
        } catch (UnsupportedEncodingException e) {
            AppUtils.handleCaughtException(e);
            e.printStackTrace();
            return null;
        }
    }
}
