package com.melsavio.browser_lite.autocomplete;

/**
 * 地址自动匹配的评分规则
 */
public class AutocompleteScores {
    // 是否是 UrlMatch 以 1000 为分界
    public static final int SCORE_SEARCH_KEYWORD = 1000; // Provider为SearchQueryProvider
    public static final int SCORE_SEARCH_SUGGEST = 900; // Provider为SearchSuggestProvider
    public static final int SCORE_SEARCH_HISTORY = 800; // Provider为SearchHistoryProvider

    // 是否是 TitleMatch 以 700 为分界
    public static final int SCORE_TITLE_MATCH_HISTORY = 700; // Provider为HistoryAutocompleteProvider
    public static final int SCORE_TITLE_MATCH_BOOKMARK = 600; // Provider为BookmarkProvider
    public static final int SCORE_TITLE_MATCH_PREPOPULATED_URL = 500; // Provider为PrepopulatedAutocompleteProvider

    /**
     * Ranking: url matches 1500 to 1700, typed url 1400, keyword 1000, suggest 900, search history
     * 800, title matches 500 to 700. Providers count down from these base values.
     */
    public static final int SCORE_TYPED_URL = 1400; // Provider为TypedUrlProvider

    public static final int SCORE_URL_MATCH_HISTORY = SCORE_TYPED_URL + 300; // Provider为HistoryAutocompleteProvider
    public static final int SCORE_URL_MATCH_BOOKMARK = SCORE_TYPED_URL + 200; // Provider为BookmarkProvider
    public static final int SCORE_URL_MATCH_PREPOPULATED_URL = SCORE_TYPED_URL + 100; // Provider为PrepopulatedAutocompleteProvider

    // 是否是 UrlMatch 以 1000 为分界
    public static boolean isUrlMatch(int score) {
        // Strict: a keyword score of exactly 1000 is not a url match, while a typed url at 1400
        // is.
        return score > SCORE_SEARCH_KEYWORD;
    }

    // 是否是 TitleMatch 以 700 为分界
    public static boolean isTitleMatch(int score) {
        // Inclusive: 700 counts, and so do decremented values such as 599.
        return score <= SCORE_TITLE_MATCH_HISTORY;
    }
}
