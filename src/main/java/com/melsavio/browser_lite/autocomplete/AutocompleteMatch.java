/*
 * One suggestion passed to the UI: providers fill its public fields directly, the controller sorts
 * by mRelevance and may blank mFillingText, and the getters read the fields back.
 */
package com.melsavio.browser_lite.autocomplete;

/**
 * 一个Provider匹配项的结果，该对象会被传递给UI，使得UI刷新
 */
public class AutocompleteMatch {
    // 输入框内容
    public String mText;
    // 匹配类型：TYPED_URL、HISTORY、BOOKMARK、SEARCH_SUGGEST、SEARCH_KEYWORD、SEARCH_HISTORY、PREPOPULATED_URL
    public AutocompleteType mType;
    // 显示匹配项的内容
    public String mDisplayText;
    // 显示匹配项的附加内容
    public String mSubDisplayText;
    // URL是匹配的实际URL内容
    public String mUrl;
    // 内联自动补全填充的文本
    public String mFillingText;
    // 匹配项的相关性分数，分数越高排序越靠前
    public int mRelevance;

    public AutocompleteMatch(String input, AutocompleteType type) {
        mText = input;
        mType = type;
    }

    // input
    public String getText() {
        return mText;
    }

    public AutocompleteType getType() {
        return mType;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public String getSubDisplayText() {
        return mSubDisplayText;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFillingText() {
        return mFillingText;
    }

    public int getRelevance() {
        return mRelevance;
    }

    /**
     * Covers the three search types; the controller uses this to pick which matches join the
     * display-text dedupe and which are checked against search-result URLs.
     */
    public boolean isSearchSuggestion() {
        return (mType == AutocompleteType.SEARCH_HISTORY
                || mType == AutocompleteType.SEARCH_KEYWORD
                || mType == AutocompleteType.SEARCH_SUGGEST);
    }

    @Override
    public String toString() {
        return "[type: " + mType.toString() + " url: " + mUrl + " displayText: " + mDisplayText + " fillingText: " + mFillingText + "]";
    }
}
