package com.melsavio.browser_lite.autocomplete;

import android.text.TextUtils;
import android.util.Patterns;

import com.melsavio.browser_lite.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 提供一些地址匹配的方法以及工具方法
 */
public class AutocompleteMatcher {
    public enum TitleMatchType {
        MATCH_START, // 前缀匹配
        MATCH_CONTAINS, // 包含匹配
        MATCH_NONE // 无法匹配
    }

    // 地址过滤的正则表达式
    private static final Pattern urlPattern =
            Pattern.compile("((?:http|https|file|ftp):\\/\\/|(?:data|about):|(?:.*:.*@))(.*)");

    // 提供一些好用的Url过滤方法
    public static String smartUrlFilter(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        boolean syntheticScheme = false;

        // 针对以不规则http开头的Url做替换处理
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("http:/")) {
                url = url.replaceFirst("http:/", "http://");
            } else if (url.startsWith("http:")) {
                url = url.replaceFirst("http:", "http://");
            } else if (url.startsWith("http//")) {
                url = url.replaceFirst("http//", "http://");
            } else if (url.startsWith("https:/")) {
                url = url.replaceFirst("https:/", "https://");
            } else if (url.startsWith("https:")) {
                url = url.replaceFirst("https:", "https://");
            }else if (url.startsWith("https//")) {
                url = url.replaceFirst("https//", "https://");
            } else {
                syntheticScheme = true;
            }
        }

        Matcher m = urlPattern.matcher(url);

        if (m.matches()) {
            // The pattern has two capturing groups; a whole match equal to the prefix group means
            // nothing follows the scheme.
            if (m.groupCount() == 2 && m.group(0).equals(m.group(1))) {
                return null;
            }
            return url;
        }

        if (syntheticScheme) {
            final String httpsUrl = "http://" + url;
            if (Patterns.WEB_URL.matcher(httpsUrl).matches()) {
                return httpsUrl;
            }
        }

        return null;
    }

    // 去掉协议头，inSuggest为true时同时去掉www.
    public static String stripUrl(String url, boolean inSuggest) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        String tmpUrl = url.toLowerCase(Locale.ENGLISH);

        if (inSuggest && tmpUrl.startsWith("http://www.")) {
            return tmpUrl.substring(11);
        }

        if (inSuggest && tmpUrl.startsWith("https://www.")) {
            return tmpUrl.substring(12);
        }

        if (tmpUrl.startsWith("http://")) {
            return tmpUrl.substring(7);
        }

        if (tmpUrl.startsWith("https://")) {
            return tmpUrl.substring(8);
        }

        if (inSuggest && tmpUrl.startsWith("www.")) {
            return tmpUrl.substring(4);
        }

        return tmpUrl;
    }

    // 根据用户输入返回匹配的地址
    public static String smartUrlMatch(String input, String url) {
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(url)) {
            return "";
        }

        String searchInput = input.toLowerCase(Locale.ENGLISH);
        String searchUrl = url.toLowerCase(Locale.ENGLISH);

        String strippedUrl = null;

        if (!searchInput.startsWith("http://") && !searchInput.startsWith("https://")) {
            strippedUrl = stripUrl(searchUrl, false);

            if (searchInput.startsWith("www.")) {
                if (strippedUrl.startsWith(searchInput)) {
                    return strippedUrl;
                }
            } else {
                if (strippedUrl.startsWith(searchInput)) {
                    return strippedUrl;
                } else if (strippedUrl.startsWith("www.")
                        && strippedUrl.substring(4).startsWith(searchInput)) {
                    return strippedUrl.substring(4);
                }
            }
        } else {
            if (searchUrl.startsWith(searchInput)) {
                return searchUrl;
            }
        }

        return "";
    }

    // 对Title标题做查找匹配
    public static TitleMatchType smartTitleMatch(String input, String title) {
        // Only the title is lowercased, so callers pass input that is already lowercase; a prefix
        // match is reported ahead of a contains match.
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(title)) {
            return TitleMatchType.MATCH_NONE;
        }

        String searchTitle = title.toLowerCase(Locale.ENGLISH);

        if (searchTitle.startsWith(input)) {
            return TitleMatchType.MATCH_START;
        }

        if (searchTitle.contains(input)) {
            return TitleMatchType.MATCH_CONTAINS;
        }

        return TitleMatchType.MATCH_NONE;
    }

    public static boolean isStringASCII(String string) {
        if (string == null) {
            return false;
        }
        // A decoder from newDecoder reports malformed input, so any byte above 127 in the
        // default-charset encoding makes it throw and the method return false.
        byte[] byteArray = string.getBytes();
        CharsetDecoder coder = Charset.forName("US-ASCII").newDecoder();
        try {
            coder.decode(ByteBuffer.wrap(byteArray)).toString();
            return true;
        } catch (CharacterCodingException ex) {
            AppUtils.handleCaughtException(ex);
        }
        return false;
    }
}
