/*
 * A replacement for the Adblock Plus library's AdblockEngine (libadblockplus-android, not served):
 * it copies each preloaded subscription from its raw resource into the base directory, where a
 * download would later replace it, and keeps the enabled switch in its preferences.
 */
package org.adblockplus.libadblockplus.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class AdblockEngine {
    private static final String KEY_ENABLED = "enabled";

    private final SharedPreferences preferences;

    public AdblockEngine(Context context, String basePath, String preferenceName,
            Map<String, Integer> preloadedSubscriptions) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        if (preloadedSubscriptions == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : preloadedSubscriptions.entrySet()) {
            File list = new File(basePath, Integer.toHexString(entry.getKey().hashCode()) + ".txt");
            try {
                if (!list.exists()) {
                    copy(context.getResources().openRawResource(entry.getValue()), list);
                }
            } catch (IOException e) {
                list.delete();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
