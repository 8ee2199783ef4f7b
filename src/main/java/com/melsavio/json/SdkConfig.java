/*
 * Holds the SDK's host, keys, application context and custom variables as one process-wide
 * instance. Callers start with init(context), chain the setters on the returned Builder and call
 * build(), which stores the new config in the static field. getsInstance() throws
 * IllegalStateException until build() has run, and each later build() replaces the earlier
 * instance.
 */
package com.melsavio.json;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SdkConfig {

    public static final boolean DEBUG = false;
    private final String host;
    private final String apiKey;
    private final String secretKey;
    private final Context context;

    private final Map<String, String> customVariables;

    public Map<String, String> getCustomVariables() {
        return customVariables;
    }


    public String getHOST() {
        return host;
    }

    public String getAPI_KEY() {
        return apiKey;
    }

    public String getSECRET_KEY() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Volatile, so a config built on one thread is seen by other threads calling getsInstance().
     */
    private static volatile SdkConfig sInstance;

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static SdkConfig getsInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("MelsavioSdk is not initialized.");
        }
        return sInstance;
    }


    private SdkConfig(Builder builder) {
        this.host = builder.host;
        this.apiKey = builder.apiKey;
        this.secretKey = builder.secretKey;
        this.context = builder.context;
        // The map is shared with the Builder, not copied, so variables added through the same
        // Builder after build() also show up in this config.
        this.customVariables = builder.customVariables;
    }


    public static class Builder {
        private String host;
        private String apiKey;
        private String secretKey;
        private Context context;

        private Map<String, String> customVariables;


        public Builder(Context context) {
            // Stores the application context rather than the context passed in.
            this.context = context.getApplicationContext();
            this.customVariables = new HashMap<>();
        }

        public Builder setmHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setmApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setmSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }


        /**
         * A repeated key overwrites the earlier value, as HashMap.put does.
         */
        public Builder addCustomVariables(String key, String value) {
            customVariables.put(key, value);
            return this;
        }


        public Builder addCustomVariables(Map<String, String> map) {
            customVariables.putAll(map);
            return this;
        }

        public SdkConfig build() {
            sInstance = new SdkConfig(this);
            return sInstance;
        }
    }

}
