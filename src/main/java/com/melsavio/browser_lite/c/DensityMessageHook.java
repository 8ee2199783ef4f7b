/*
 * A Handler callback placed in front of the ActivityThread main handler. Before passing a message
 * with what 100, 118, 125 or 126 to that handler, it rewrites the density in the configuration
 * objects the message carries. All edits use sSettingDensityDpi, the static shared with
 * DensityHookInstaller and DisplayInfoProxyHandler. Each patch reflects into private fields of
 * msg.obj and swallows any exception, so the message is still delivered when a field is missing.
 * Messages with any other code pass through untouched.
 */
package com.melsavio.browser_lite.c;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Field;

class DensityMessageHook implements Handler.Callback {
    // 设置中保存下来的dpi
    public static int sSettingDensityDpi = 240;

    /**
     * This holds the main handler itself, not a callback. Calling its handleMessage runs the
     * framework's normal processing directly.
     */
    Handler originalCallback;
    private int previousDensityDpi = 0;

    public DensityMessageHook(Handler cb) {
        originalCallback = cb;
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // For 100, the message is handled first. hookConfiguration is then rerun to restore
            // the thread's stored configurations, and any failure is ignored. The early return
            // skips the shared delivery below, so the message is handled exactly once.
            case 100:
                patchLaunchConfig(msg);
                originalCallback.handleMessage(msg);
                try {
                    DensityHookInstaller.hookConfiguration();
                } catch (Exception e) {

                }
                return true;
            case 118:
                applyConfigMessage(msg);
                break;
            case 125:
                patchOverrideConfig(msg);
                break;
            case 126:
                patchCreatedOverrideNewConfig(msg);
                break;

        }

        originalCallback.handleMessage(msg);
        // Returning true tells Handler.dispatchMessage the message is done, so it does not call
        // the handler's handleMessage a second time.
        return true;
    }


    /**
     * A null createdConfig is skipped. A null overrideConfig ends the patch inside the catch after
     * createdConfig is already changed.
     */
    private void patchLaunchConfig(Message msg) {
        Object record = msg.obj;
        try {
            Field createConfig = record.getClass().getDeclaredField("createdConfig");
            createConfig.setAccessible(true);
            Configuration c = (Configuration) createConfig.get(record);
            if (c != null) {
                c.densityDpi = sSettingDensityDpi;
            }

            Field overrideConfiguration = record.getClass().getDeclaredField("overrideConfig");
            overrideConfiguration.setAccessible(true);
            Configuration config = (Configuration) overrideConfiguration.get(record);
            previousDensityDpi = config.densityDpi;
            config.densityDpi = sSettingDensityDpi;

        } catch (Exception e) {
        }
    }

    private void applyConfigMessage(Message msg) {
        Object config = msg.obj;
        try {
            // msg.obj is cast directly. If the object is not a Configuration, the cast throws and
            // the catch leaves the message unchanged.
            Configuration c = (Configuration) msg.obj;
            c.densityDpi = sSettingDensityDpi;

        } catch (Exception e) {
        }
    }

    private void patchOverrideConfig(Message msg) {
        Object record = msg.obj;
        try {
            Field overrideConfiguration = record.getClass().getDeclaredField("overrideConfig");
            overrideConfiguration.setAccessible(true);
            Configuration config = (Configuration) overrideConfiguration.get(record);
            previousDensityDpi = config.densityDpi;
            config.densityDpi = sSettingDensityDpi;
        } catch (Exception e) {
        }
    }

    /**
     * Patches createdConfig, overrideConfig and newConfig in that order. A missing field or null
     * overrideConfig stops the patch, leaving the remaining fields at their old density.
     */
    private void patchCreatedOverrideNewConfig(Message msg) {
        Object record = msg.obj;
        try {
            Field createdConfig = record.getClass().getDeclaredField("createdConfig");
            createdConfig.setAccessible(true);
            Configuration created = (Configuration) createdConfig.get(record);
            if (created != null) {
                created.densityDpi = sSettingDensityDpi;
            }

            Field overrideConfig = record.getClass().getDeclaredField("overrideConfig");
            overrideConfig.setAccessible(true);
            Configuration config = (Configuration) overrideConfig.get(record);
            previousDensityDpi = config.densityDpi;
            config.densityDpi = sSettingDensityDpi;

            Field newConfigField = record.getClass().getDeclaredField("newConfig");
            newConfigField.setAccessible(true);
            Configuration newConfig = (Configuration) newConfigField.get(record);
            if (newConfig != null) {
                newConfig.densityDpi = sSettingDensityDpi;
            }
        } catch (Exception e) {
        }
    }

}
