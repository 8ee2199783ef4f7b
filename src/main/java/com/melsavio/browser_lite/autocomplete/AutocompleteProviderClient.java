/*
 * Implemented by the controller: providers call onProviderUpdate to have their results re-merged,
 * and read getContext and getHandlerThread when constructed.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.Context;
import android.os.HandlerThread;

/**
 * Provider框架应用，监听Provider的通知
 */
public interface AutocompleteProviderClient {
    // Provider结果更新时回调
    void onProviderUpdate();

    Context getContext();

    // 获取到Provider的载体线程
    HandlerThread getHandlerThread();
}
