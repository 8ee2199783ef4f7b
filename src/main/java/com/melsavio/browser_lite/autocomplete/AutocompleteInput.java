package com.melsavio.browser_lite.autocomplete;

import java.util.Locale;

/**
 * 传递给Provider的基本输入参数
 * @see BookmarkProvider
 * @see HistoryAutocompleteProvider
 * @see PrepopulatedAutocompleteProvider
 * @see SearchSuggestProvider
 * @see SearchQueryProvider
 * @see TypedUrlProvider
 */
public class AutocompleteInput {

    // 不进行内联自动完成的
    private final boolean preventInline;
    // 当前文本
    private final String text;
    // 去掉首尾空白后的当前文本
    private final String trimmedText;

    /**
     * Null text becomes "".
     */
    public AutocompleteInput(String text, boolean preventInline) {
        this.text = text == null ? "" : text;
        this.trimmedText = text == null ? "" : text.trim();
        this.preventInline =preventInline;
    }

    public String text() {
        return this.text;
    }

    public String lowercaseTrimmedText() {
        return this.trimmedText.toLowerCase(Locale.ENGLISH);
    }

    public boolean preventInlineAutocomplete() {
        return preventInline;
    }
}
