package com.melsavio.browser_lite.autocomplete;

/**
 * 地址匹配的类型
 * @see BookmarkProvider
 * @see HistoryAutocompleteProvider
 * @see PrepopulatedAutocompleteProvider
 * @see SearchSuggestProvider
 * @see SearchQueryProvider
 * @see TypedUrlProvider
 */
public enum AutocompleteType {
    /**
     * SEARCH_HISTORY, SEARCH_KEYWORD and SEARCH_SUGGEST are the types AutocompleteMatch treats as
     * search suggestions.
     */
    TYPED_URL, // 用户输入的URL
    HISTORY, // 对历史的匹配
    BOOKMARK, // 对书签的匹配
    SEARCH_SUGGEST, // 搜索联想
    SEARCH_KEYWORD, // 关键字搜索
    SEARCH_HISTORY, // 对已访问的WEB搜索页面的匹配
    PREPOPULATED_URL // 内建URL列表
}
