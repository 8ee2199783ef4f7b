/*
 * Coordinates periodic fetching of remote configurations for a static list of keys. Callers fill
 * the list through the Builder from init(). build() creates the singleton and registers a receiver
 * whose connected broadcasts trigger throttled checks. A check posts a single update run, guarded
 * by an atomic flag, to the MainThreadHandler handler. That run calls ConfigUpdater, records the
 * update time on disk and notifies listeners registered per key. Built-in versions are read once
 * from a version file and serve both as a floor for stored files and as request versions.
 */
package com.melsavio.browser_lite.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.melsavio.json.MainThreadHandler;
import com.melsavio.json.SdkConfig;
import com.melsavio.util.io.FileUtils;
import com.melsavio.browser_lite.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigManager {
    private static ConfigManager instance = null;

    public static String INTERNAL_DIR_PATH = "/data/system/examplevendor/online_config/";
    /**
     * Chosen once at class load: a package name containing android selects the system directory,
     * otherwise the app files directory. Both forms end with a separator, which
     * ConfigFile.buildFilePath relies on.
     */
    public static String DIR_PATH = SdkConfig.getsInstance().getContext().getPackageName().contains("android") ? INTERNAL_DIR_PATH : SdkConfig.getsInstance().getContext().getFilesDir().getAbsolutePath() + File.separator;
    public static String LAST_UPDATE_TIME_FILE_NAME_PATH = DIR_PATH + "last_update_time.config";

    /**
     * 配置自动更新间隔时间，单位毫秒
     */
    public static final int UPDATE_INTERVAL = 8 * 3600 * 1000;
    /**
     * Held weakly, so a callback referenced only here may be collected and then never runs. It is
     * cleared after running.
     */
    private WeakReference<Runnable> pendingCallback;
    private static String configVersionFilePath = null;
    private ConcurrentHashMap<String, ArrayList<UpdateListener>> listeners;

    private NetworkReceiver networkReceiver;
    private String builtInVersionFile;
    /**
     * Set from the moment startUpdate claims it with compareAndSet until the posted run finishes,
     * so only one run is in flight.
     */
    private final AtomicBoolean updating;
    private Context context;

    private long lastUpdateTime = -1;

    private ConfigManager() {
        updating = new AtomicBoolean(false);
        context = SdkConfig.getsInstance().getContext();
        // configVersionFilePath is read only here, so Builder.setConfigVersionFilePath takes
        // effect only if called before the first getInstance.
        builtInVersionFile = SdkConfig.getsInstance().getContext().getPackageName().contains("android") ? "/system/etc/cz_built_in_config_versions.dat" : configVersionFilePath == null ? SdkConfig.getsInstance().getContext().getFilesDir() + File.separator + "version" : configVersionFilePath;
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            // The static configNames list doubles as the monitor for this double-checked creation.
            synchronized (configNames) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public static Builder init() {
        return new Builder();
    }

    public synchronized void initBack() {
        if (networkReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * An empty key or null listener is ignored, and a listener already present for the key is not
     * added twice. The map is created on first use.
     */
    public void addConfigUpdateListener(String configKey, UpdateListener listener) {
        if (TextUtils.isEmpty(configKey) || listener == null) {
            return;
        }
        ArrayList<UpdateListener> _listeners = null;
        if (listeners == null) {
            listeners = new ConcurrentHashMap<String, ArrayList<UpdateListener>>();
        } else {
            _listeners = listeners.get(configKey);
        }
        if (_listeners == null) {
            _listeners = new ArrayList<UpdateListener>();
            _listeners.add(listener);
            listeners.put(configKey, _listeners);
        } else if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeConfigUpdateListener(String configKey, UpdateListener listener) {
        if (listeners != null) {
            ArrayList<UpdateListener> _listeners = listeners.get(configKey);
            if (_listeners != null) {
                _listeners.remove(listener);
            }
        }
    }

    private ConcurrentHashMap<String, Integer> builtInVersions;

    /**
     * The whole file is loaded on the first call only. Each nonblank line holds a key and an
     * integer separated by a space, for example homepage 3 maps homepage to 3. The map is created
     * before loading, so a missing or unreadable file leaves it empty and every key then returns
     * 0. A parse error stops reading but keeps the entries read so far.
     */
    public int getBuiltInConfigVersion(String configKey) {
        if (builtInVersions == null) {
            builtInVersions = new ConcurrentHashMap<String, Integer>();

            if (builtInVersionFile == null) {
                return 0;
            }
            File file = new File(builtInVersionFile);
            if (file.exists()) {
                FileReader reader = null;
                BufferedReader br = null;
                try {
                    reader = new FileReader(file);
                    br = new BufferedReader(reader);
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        line = line.trim();
                        if (!TextUtils.isEmpty(line)) {
                            String[] vac = line.split(" ");
                            if (vac != null && vac.length >= 2) {
                                builtInVersions.put(vac[0].trim(), Integer.valueOf(vac[1].trim()));
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        br.close();
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        Integer version = builtInVersions.get(configKey);
        return version != null ? version : 0;
    }

    public void checkForUpdate() {
        checkForUpdate(false);
    }

    public void checkForUpdate(boolean force) {
        if (updating.get()) {
            return;
        }
        if (context != null && (force || needsUpdate())) {
            startUpdate();
        }
    }

    /**
     * The updating flag is not checked here. If a run is already in flight, startUpdate returns,
     * and that run invokes whichever callback is stored when it finishes. When no update is
     * needed, the callback runs at once on the calling thread.
     */
    public void checkForUpdate(boolean force, Runnable callback) {
        pendingCallback = new WeakReference<>(callback);
        if (context != null && (force || needsUpdate())) {
            startUpdate();
        } else {
            if (pendingCallback != null && pendingCallback.get() != null) {
                pendingCallback.get().run();
                pendingCallback = null;
            }
        }
    }

    /**
     * A missing or unreadable time file forces an update, as does a clock that moved backwards.
     * Example: last update at T, now T plus 5 hours returns false. T plus 9 hours exceeds the
     * 8-hour interval and returns true.
     */
    private boolean needsUpdate() {
        long lastUpdate = readLastUpdateTime();
        if (lastUpdate < 0) {
            return true;
        }
        long now = System.currentTimeMillis();

        //当前时间未回退，且距上次更新未超过 UPDATE_INTERVAL 时无需更新
        if (now >= lastUpdate && now - lastUpdate <= UPDATE_INTERVAL) {
            return false;
        }
        return true;
    }

    private void startUpdate() {
        if (!updating.compareAndSet(false, true)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A null result, such as from a failed request, skips saving the time, so the next
                // check retries instead of waiting out the interval.
                ConfigFile[] info = ConfigUpdater.update(context, configNames);
                if (info != null) {
                    saveLastUpdateTime(System.currentTimeMillis());
                    for (ConfigFile _info : info) {
                        String configKey = _info.configKey;
                        ArrayList<UpdateListener> _listeners = listeners != null ? listeners.get(configKey) : null;
                        if (_listeners != null) {
                            for (UpdateListener listener : _listeners) {
                                listener.onConfigUpdated(configKey, _info.version, _info.mFilePath);
                            }
                        }
                    }
                }
                // The flag is cleared only after listeners run, whether or not the update
                // succeeded, so a check triggered during notification is dropped.
                updating.set(false);
                if (pendingCallback != null && pendingCallback.get() != null) {
                    pendingCallback.get().run();
                    pendingCallback = null;
                }
            }
        };
        MainThreadHandler.getHandler().post(runnable);
    }

    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the manager's context and the non-forced check, so broadcasts within the update
            // interval do nothing.
            if (NetworkUtils.isConnected(ConfigManager.this.context)) {
                //网络已连接时检查配置更新
                checkForUpdate();
            }
        }
    }

    /**
     * Shared by the Builder, by the getInstance lock and by each update run, which passes it to
     * ConfigUpdater as the request list.
     */
    static final List<String> configNames = new ArrayList<String>();

    /**
     * 配置更新监听
     */
    public interface UpdateListener {
        void onConfigUpdated(String configKey, int version, String path);
    }

    private synchronized long readLastUpdateTime() {
        // Only a positive value counts as cached, so until a read or save succeeds the file is
        // reread on each call.
        if (lastUpdateTime > 0) {
            return lastUpdateTime;
        }
        File file = new File(LAST_UPDATE_TIME_FILE_NAME_PATH);
        if (file.exists()) {
            try {
                lastUpdateTime = Long.valueOf(FileUtils.readFileContentAsString(file));
                return lastUpdateTime;
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    private synchronized void saveLastUpdateTime(long time) {
        lastUpdateTime = time;
        File file = new File(DIR_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.writeTextFile(String.valueOf(time), new File(LAST_UPDATE_TIME_FILE_NAME_PATH));
    }


    /**
     * 释放监听资源
     */
    public synchronized void unRegisterReceiverBeforeExit() {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public static class Builder {
        public Builder append(String configKey) {
            configNames.add(configKey);
            return this;
        }

        public Builder appendAll(List<String> configKeys) {
            configNames.addAll(configKeys);
            return this;
        }

        public Builder appendAll(String[] configKeys) {
            for (String key : configKeys) {
                configNames.add(key);
            }
            return this;
        }

        public Builder setConfigVersionFilePath(String path) {
            configVersionFilePath = path;
            return this;
        }

        public Builder remove(String configKey) {
            configNames.remove(configKey);
            return this;
        }

        /**
         * Unlike the other methods this returns nothing, so it ends a chain.
         */
        public void clearAll() {
            configNames.clear();
        }

        public void build() {
            // The receiver is registered only once; later calls keep the existing one.
            ConfigManager.getInstance().initBack();
        }
    }
}
