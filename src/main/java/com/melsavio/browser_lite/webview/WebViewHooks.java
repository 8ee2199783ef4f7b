/*
 * Uses reflection on Android's WebView internals to change the user agent that the Chromium-based
 * WebView reports. hookUserAgentPc walks from a WebView through its provider, AwContents and
 * navigation controller to the native controller handle, then invokes the private native method
 * that selects the desktop user agent. hookUserAgent overwrites the lazily cached default
 * user-agent string in AwSettings with a fixed desktop Chrome string. hookWebView builds the
 * WebView provider instance and stores it in WebViewFactory when none exists yet. Each method
 * catches its exceptions, so a missing class or field only logs or returns false.
 */
package com.melsavio.browser_lite.webview;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melsavio.browser_lite.util.AppUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewHooks {

    /**
     * Returns true only after the native method has been invoked. It returns false when the native
     * handle is 0 or when any reflective step throws.
     */
    public static boolean hookUserAgentPc(WebView webView) {
        try {
            Field mProviderField = Class.forName("android.webkit.WebView").getDeclaredField("mProvider");
            mProviderField.setAccessible(true);
            Object mProvider = mProviderField.get(webView);
            // The Chromium class is loaded through the provider object's class loader, so the
            // lookup uses the same loader as the running WebView implementation.
            Field mAwContentsField = Class.forName("com.android.webview.chromium.WebViewChromium", true, mProvider.getClass().getClassLoader())
                    .getDeclaredField("mAwContents");
            mAwContentsField.setAccessible(true);
            Object mAwContents = mAwContentsField.get(mProvider);
            Class<?> mAwContentsClazz;
            // Two package names are tried in turn, first org.chromium and then
            // com.android.org.chromium. If both fail, the outer catch returns false.
            try {
                mAwContentsClazz = Class.forName("org.chromium.android_webview.AwContents", true, mAwContents.getClass().getClassLoader());
            } catch (Exception e) {
                mAwContentsClazz = Class.forName("com.android.org.chromium.android_webview.AwContents", true, mAwContents.getClass().getClassLoader());
            }
            Field mNavigationControllerField = mAwContentsClazz.getDeclaredField("mNavigationController");
            mNavigationControllerField.setAccessible(true);
            Object mNavigationController = mNavigationControllerField.get(mAwContents);
            Class<?> mNavigationControllerClazz;
            try {
                mNavigationControllerClazz = Class.forName("org.chromium.content.browser.framehost.NavigationControllerImpl", true, mNavigationController.getClass().getClassLoader());
            } catch (Exception e) {
                mNavigationControllerClazz = Class.forName("com.android.org.chromium.content.browser.framehost.NavigationControllerImpl", true, mNavigationController.getClass().getClassLoader());
            }
            Field mNativeNavigationControllerAndroidField = mNavigationControllerClazz.getDeclaredField("mNativeNavigationControllerAndroid");
            mNativeNavigationControllerAndroidField.setAccessible(true);
            long nativeNavigationControllerAndroid = (long) mNativeNavigationControllerAndroidField.get(mNavigationController);
            // A zero handle means no native controller is attached, so nothing is invoked and the
            // method reports false.
            if (nativeNavigationControllerAndroid == 0) {
                return false;
            }
            Method setUseDesktopUserAgent = mNavigationControllerClazz.getDeclaredMethod("nativeSetUseDesktopUserAgent", long.class, boolean.class, boolean.class);
            setUseDesktopUserAgent.setAccessible(true);
            // Arguments follow the declared signature (long, boolean, boolean): the native handle,
            // then two true flags.
            setUseDesktopUserAgent.invoke(mNavigationController, nativeNavigationControllerAndroid, true, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the current default user agent and logs it, then replaces the value cached in
     * AwSettings$LazyDefaultUserAgent.sInstance. Any failure goes to
     * AppUtils.handleCaughtException.
     */
    public static void hookUserAgent(Context context) {
        String setting = WebSettings.getDefaultUserAgent(context);
        Log.e("UserAgentHookHelper", "setting = " + setting);
        try {
            Method getProvider = Class.forName("android.webkit.WebViewFactory").
                    getDeclaredMethod("getProvider");
            getProvider.setAccessible(true);
            // getProvider is static, so it is invoked with a null receiver. Its result supplies
            // the class loader for the AwSettings lookups.
            Object chromiumFactoryProviderObj = getProvider.invoke(null);

            //AwSettings
            Class awSettingsClazz = Class.forName("org.chromium.android_webview.AwSettings", true, chromiumFactoryProviderObj.getClass().getClassLoader());

            Class<?> awSettingsClazz_lazyUA = Class.forName("org.chromium.android_webview.AwSettings$LazyDefaultUserAgent", true, chromiumFactoryProviderObj.getClass().getClassLoader());
            Field sInstance = awSettingsClazz_lazyUA.getDeclaredField("sInstance");
            sInstance.setAccessible(true);


            String userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36";
            // sInstance is static, so the receiver argument is ignored and the fixed string
            // replaces the shared cached default for every later reader.
            sInstance.set(awSettingsClazz_lazyUA, userAgent);
            Log.e("UserAgentHookHelper", awSettingsClazz.toString());
        } catch (Exception e) {
            AppUtils.handleCaughtException(e);
        }
    }


    /**
     * Does nothing when a provider instance already exists or the SDK is below 22. Otherwise it
     * constructs the provider class with a new WebViewDelegate and stores it in
     * WebViewFactory.sProviderInstance. Any Throwable is reported through AppUtils.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstance = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstance.setAccessible(true);
            Object sProviderInstanceObject = sProviderInstance.get(null);
            if (sProviderInstanceObject != null) {
                Log.e("UserAgentHookHelper", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // The lookup method is named getProviderClass above SDK 22 and getFactoryClass on SDK
            // 22. For example, SDK 23 takes the first branch, 22 the second, and 21 returns early.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.e("UserAgentHookHelper", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // Requires a public constructor taking a WebViewDelegate. If there is none,
            // getConstructor throws and the catch block handles it.
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                // WebViewDelegate is created through its declared no-argument constructor, made
                // accessible first, and the result is passed to the provider constructor.
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                Object instance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.e("UserAgentHookHelper", "sProviderInstance:{}" + instance);
                // sProviderInstance is a static field, so the receiver argument is ignored and the
                // new provider becomes the factory's shared instance.
                sProviderInstance.set("sProviderInstance", instance);
            }
            Log.e("UserAgentHookHelper", "Hook done!");
        } catch (Throwable e) {
            AppUtils.handleCaughtException(e);
        }
    }
}
