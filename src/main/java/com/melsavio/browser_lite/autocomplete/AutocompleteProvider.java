/*
 * Base for autocomplete providers. A subclass gets a worker Handler on the client's HandlerThread
 * and a uiHandler on the constructing thread's Looper, and both deliver to the subclass's own
 * handleMessage. start fills results, and the client reads getResults once done returns true.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * 所有地址自动完成Providers的基类
 *
 * @see BookmarkProvider
 * @see HistoryAutocompleteProvider
 * @see PrepopulatedAutocompleteProvider
 * @see SearchSuggestProvider
 * @see SearchQueryProvider
 * @see TypedUrlProvider
 */
public abstract class AutocompleteProvider implements Handler.Callback {
    // 匹配类型
    protected final AutocompleteType type;
    // Provider框架应用，即监听当前Provider结果的上一层类
    protected final AutocompleteProviderClient client;
    // 传递给Provider的基本参数
    protected AutocompleteInput input;
    // Provider的结果
    protected final ArrayList<AutocompleteMatch> results;
    // Provider运行的context
    protected final Context context;
    // 创建线程Looper上的Handler，用于回传结果
    protected final Handler uiHandler;
    // 工作线程(HandlerThread)上的Handler
    protected final Handler workerHandler;
    // 已完成标志
    protected boolean finished;
    // 通常给定的Provider匹配的数目
    protected static int maxResults = 5;

    /**
     * Leaves type, client and both handlers null, so it suits only code that never posts messages
     * or calls the client.
     */
    public AutocompleteProvider(Context context) {
        this.type = null;
        this.client = null;

        this.results = new ArrayList<>();
        this.context = context;
        this.workerHandler = null;
        this.uiHandler = null;
    }

    public AutocompleteProvider(AutocompleteType type, AutocompleteProviderClient client) {
        this.type = type;
        this.client = client;
        this.results = new ArrayList<>();
        this.context = client.getContext();
        // Both handlers dispatch to this object's handleMessage, so subclasses tell work from
        // replies by message code; the Looper-less Handler constructor throws on a thread without
        // a Looper.
        this.workerHandler = new Handler(client.getHandlerThread().getLooper(), this);

        // 使用创建线程的Looper
        this.uiHandler = new Handler(this);
    }

    // 判断匹配是否完成
    public boolean done() {
        return finished;
    }

    // 获取匹配得到的结果
    public ArrayList<AutocompleteMatch> getResults() {
        // Returns the provider's own list, not a copy.
        return results;
    }

    // 获取Provider的类型
    public AutocompleteType getType() {
        return type;
    }

    public abstract void start(AutocompleteInput input);

    public abstract void stop();
}
