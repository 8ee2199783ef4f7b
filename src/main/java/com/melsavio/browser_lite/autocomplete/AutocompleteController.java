/*
 * Central autocomplete coordinator: one shared instance owns a background HandlerThread and seven
 * providers. For each input it runs all the providers and merges whatever has finished into one
 * refined list for registered listeners. onCreate must run before start, classify or
 * onSuggestionNavigate, because it supplies the Context and builds the providers. Providers that
 * finish later call onProviderUpdate, which rebuilds the list from every finished provider.
 */
package com.melsavio.browser_lite.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AppUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Url输入自动补全控制器
 */
public class AutocompleteController implements AutocompleteProviderClient {

    /**
     * 结果返回监听
     */
    public interface SuggestionsReceivedListener {
        void onSuggestionsReceived(List<AutocompleteMatch> results);
    }

    private static AutocompleteController instance;

    private AutocompleteController() {
        handlerThread = new HandlerThread("Autocomplete");
        handlerThread.start();
    }

    /**
     * Created on first call; once onDestroy clears it, the next call builds a new instance with a
     * new worker thread.
     */
    public static AutocompleteController getInstance() {
        if (instance == null) {
            instance = new AutocompleteController();
        }
        return instance;
    }

    // 结果返回监听
    private ArrayList<SuggestionsReceivedListener> listeners = new ArrayList<>();
    // Provider
    private ArrayList<AutocompleteProvider> providers = new ArrayList<>();
    // 汇总后的结果
    private ArrayList<AutocompleteMatch> results = new ArrayList<>();
    private Context context;
    private HandlerThread handlerThread;
    /**
     * Input of the latest start; refineResults reads it for the URL-match rule and the
     * inline-completion rule.
     */
    private AutocompleteInput currentInput;

    /**
     * Kept apart from the provider list so classify and onSuggestionNavigate can call these
     * specific providers directly.
     */
    private TypedUrlProvider typedUrlProvider;
    private SearchQueryProvider searchProvider;
    private SearchHistoryProvider searchHistoryProvider;

    /**
     * Provider constructors read getContext and getHandlerThread, so the context is stored first,
     * and it is the application context rather than the Activity. Each call discards the old
     * providers and builds new ones.
     */
    public void onCreate(Activity activity) {
        context = activity.getApplicationContext();

        if (providers != null) {
            providers.clear();
        }

        if (providers.isEmpty()) {
            searchProvider = new SearchQueryProvider(AutocompleteType.SEARCH_KEYWORD, this);
            typedUrlProvider = new TypedUrlProvider(AutocompleteType.TYPED_URL, this);
            searchHistoryProvider = new SearchHistoryProvider(AutocompleteType.SEARCH_HISTORY, this);

            // List order decides which of two equally scored matches comes first, because the
            // stable sort in refineResults keeps insertion order for ties.
            providers.add(searchProvider);
            providers.add(typedUrlProvider);
            providers.add(searchHistoryProvider);
            providers.add(new BookmarkProvider(AutocompleteType.BOOKMARK, this));
            providers.add(new SearchSuggestProvider(AutocompleteType.SEARCH_SUGGEST, this));
            providers.add(new PrepopulatedAutocompleteProvider(AutocompleteType.PREPOPULATED_URL, this));
            providers.add(new HistoryAutocompleteProvider(AutocompleteType.HISTORY, this));
        }
    }

    public void onDestroy() {
        handlerThread.quit();
        instance = null;
    }

    public void addSuggestionsReceivedListener(SuggestionsReceivedListener listener) {
        listeners.add(listener);
    }

    // 启动所有的Provider并将结果汇总传递上来
    public void start(String oriInput, boolean preventInlineAutocomplete) {
        // Providers are stopped and old results dropped before currentInput is replaced.
        stop(); // 停止所有Provider
        results.clear();
        currentInput = new AutocompleteInput(oriInput, preventInlineAutocomplete);

        for (AutocompleteProvider provider : providers) {
            provider.start(currentInput);
        }

        // 汇总已完成的Provider的结果
        for (AutocompleteProvider provider : providers) {
            // Only providers that finished synchronously inside start contribute here; the rest
            // add theirs through onProviderUpdate.
            if (provider.done()) {
                results.addAll(provider.getResults());
            }
        }

        refineResults();

        // 通知监听者
        for (SuggestionsReceivedListener listener : listeners) {
            if (listener != null) {
                // Listeners receive the controller's own list, which later calls clear and refill
                // in place.
                listener.onSuggestionsReceived(results);
            }
        }
    }

    // 搜索联想下拉结果的点击处理，交由SearchHistoryProvider处理
    public void onSuggestionNavigate(AutocompleteMatch match) {
        if (match != null && match.isSearchSuggestion()) {
            searchHistoryProvider.onSuggestionNavigate(match);
        }
    }

    // 判定给定的字符串属于哪种自动完成的结果、或者是走Url分类器、或者是走关键字分类器
    public AutocompleteMatch classify(String input) {
        // Null, empty or whitespace-only input gives null, as does a call made before onCreate has
        // built the providers.
        if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(input.trim())) {
            String correntText = input.trim();

            // 借用之前的Provider来进行分类
            AutocompleteInput classifyInput = new AutocompleteInput(correntText, false);

            AutocompleteMatch result = null;

            if (typedUrlProvider != null) {
                // A typed-URL result wins; the keyword provider is tried only when the typed-URL
                // provider has no finished result, and only the first result of either is
                // returned.
                typedUrlProvider.start(classifyInput);

                if (typedUrlProvider.done() && !typedUrlProvider.getResults().isEmpty()) {
                    result = typedUrlProvider.getResults().get(0);
                }
            }

            if (result == null && searchProvider != null) {
                searchProvider.start(classifyInput);

                if (searchProvider.done() && !searchProvider.getResults().isEmpty()) {
                    result = searchProvider.getResults().get(0);
                }
            }

            return result;
        }
        return null;
    }

    public void stop() {
        for (AutocompleteProvider provider : providers) {
            provider.stop();
        }
    }

    @Override
    public void onProviderUpdate() {
        // Rebuilt from scratch, so each update replaces a provider's earlier contribution rather
        // than adding to it.
        results.clear();

        for (AutocompleteProvider provider : providers) {
            if (provider.done()) {
                results.addAll(provider.getResults());
            }
        }

        refineResults(); // 结果处理

        // 通知监听者
        for (SuggestionsReceivedListener listener : listeners) {
            if (listener != null) {
                listener.onSuggestionsReceived(results);
            }
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public HandlerThread getHandlerThread() {
        return handlerThread;
    }

    /**
     * The order of steps matters: sorting first makes every dedupe keep the highest-scoring copy,
     * and the suggestion texts gathered in the second step feed the third.
     */
    private void refineResults() {
        // 按相关性从高到低排序，相关性这个域是在每个Provider match的时候进行指定的
        Collections.sort(results, new Comparator<AutocompleteMatch>() {
            @Override
            public int compare(AutocompleteMatch lhs, AutocompleteMatch rhs) {
                // Descending relevance: a 1700 match sorts ahead of a 1400 match.
                return rhs.mRelevance - lhs.mRelevance;
            }
        });

        // 过滤掉显示内容重复的搜索建议
        HashSet<String> suggestSet = new HashSet<>();
        // The first, higher-scored suggestion with a given display text is kept; i steps back
        // after a removal so the element shifted into slot i is still checked.
        for (int i = 0; i < results.size(); i++) {
            AutocompleteMatch r = results.get(i);
            if (r.isSearchSuggestion()) {
                if (!suggestSet.contains(r.getDisplayText())) {
                    suggestSet.add(r.getDisplayText());
                } else {
                    results.remove(i);
                    i--;
                }
            }
        }

        // 判断直接进入的结果集中的内容是否已经存在在其他建议结果集中
        Pattern p = SearchEngineManager.getInstance().getDefaultSearchEngine().getSearchPattern();
        String miniDesc;
        // A non-search match whose URL is a default-engine results page is dropped when its query
        // equals a kept suggestion text. The query is group 2 of the engine pattern, decoded as
        // GBK when the URL contains &ie=gbk and as UTF-8 otherwise. For example, a history entry
        // for the results page of "cats" goes when a "cats" suggestion exists.
        for (int i = 0; i < results.size(); i++) {
            AutocompleteMatch r = results.get(i);
            if (!r.isSearchSuggestion()) {
                try {
                    Matcher m = p.matcher(r.getUrl());
                    if (m.find()) {
                        miniDesc = m.group(2);
                        if (r.getUrl().contains("&ie=gbk")) {
                            miniDesc = URLDecoder.decode(miniDesc, "gbk");
                        } else {
                            miniDesc = URLDecoder.decode(miniDesc, "utf-8");
                        }

                        if (suggestSet.contains(miniDesc)) {
                            results.remove(i);
                            i--;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure here, such as a null URL or a bad percent-escape, is reported
                    // and the match is kept.
                    AppUtils.handleCaughtException(ex);
                }
            }
        }

        // 精简结果集，直接进入的结果集中去除重复的Url
        HashSet<String> urlSet = new HashSet<>();
        String tmpUrl;
        for (int i = 0; i < results.size(); i++) {
            AutocompleteMatch r = results.get(i);

            if (r != null && r.getUrl() != null) {
                tmpUrl = r.getUrl().toLowerCase(Locale.ENGLISH);

                // 剔除Hash#之后的内容
                int index = tmpUrl.indexOf('#');
                if (index != -1) {
                    tmpUrl = tmpUrl.substring(0, index);
                }

                if (urlSet.contains(tmpUrl)) {
                    results.remove(i);
                    i--;
                } else {
                    urlSet.add(tmpUrl);
                }
            }
        }

        // 若输入与某个地址匹配项的Url完全相同，则去掉其后的第一个关键字搜索项
        boolean isUrlMatch = false;
        for (int i = 0; i < results.size(); i++) {
            AutocompleteMatch m = results.get(i);
            if (m != null && m.getUrl() != null && currentInput != null) {
                if (AutocompleteScores.isUrlMatch(m.getRelevance()) && !isUrlMatch) {
                    if (TextUtils.equals(currentInput.lowercaseTrimmedText(), m.getUrl().toLowerCase(Locale.ENGLISH))) {
                        isUrlMatch = true;
                    }
                }
                if (m.getType() == AutocompleteType.SEARCH_KEYWORD) {
                    // 找到关键字搜索项
                    if (isUrlMatch) {
                        results.remove(i);
                    }
                    break;
                }
            }
        }

        // With inline completion off, the top item must carry no filling text. A lone item has its
        // text blanked, and a top item that is already empty is left alone. Otherwise the first
        // later item with empty or null text moves to the top, ahead of higher scores; only when
        // there is none is the top item blanked.
        if (currentInput.preventInlineAutocomplete() && !results.isEmpty()) {
            if (results.size() == 1) {
                results.get(0).mFillingText = "";
            } else if (TextUtils.isEmpty(results.get(0).getFillingText())) {
                // nothing to do
            } else {
                AutocompleteMatch emptyFillingTextMatch = null;
                int index = 1;
                while (index < results.size()) {
                    if (TextUtils.isEmpty(results.get(index).getFillingText())) {
                        emptyFillingTextMatch = results.get(index);
                        results.remove(index);
                        break;
                    }
                    index++;
                }

                if(emptyFillingTextMatch == null) {
                    results.get(0).mFillingText = "";
                } else {
                    results.add(0, emptyFillingTextMatch);
                }
            }
        }
    }

}
