/*
 * Keeps at most one stored configuration file per key, with the version encoded in the file name
 * as key, separator, version and the .config suffix. getStoredConfigInfo scans the config
 * directory for names that start with the key plus the separator and parses the trailing version.
 * It can reject files older than the built-in version that ConfigManager reports. saveConfig
 * builds the target path when none is set and refuses paths that resolve outside the directory. It
 * then deletes every earlier file for the key before writing, which keeps the lookup's first match
 * unambiguous.
 */
package com.melsavio.browser_lite.storage;

import android.text.TextUtils;

import com.melsavio.util.io.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class ConfigFile {
    final String configKey;
    int version = 0;
    public String mFilePath = "";

    public static final String FEATURE_ID_AND_DATA_FINGERPRINT_SEPARATOR = "_#_";
    public static final String FILE_POSTFIX = ".config";

    /**
     * The first matching regular file in listing order is used. Example: homepage_#_12.config
     * loses its suffix, splits on the separator into homepage and 12, and yields version 12. With
     * validate set and a built-in version of 15 it returns null instead. A non-numeric version
     * throws inside the try and also yields null.
     */
    public static ConfigFile getStoredConfigInfo(String configKey, boolean validate) {
        File configDir = new File(ConfigManager.DIR_PATH);
        File configFile = null;
        if (configDir.exists()) {
            String[] filenames = configDir.list(new PrefixFilter(configKey));
            if (filenames != null) {
                for (String filename : filenames) {
                    File file = new File(configDir, filename);
                    if (file.exists() && file.isFile()) {
                        configFile = file;
                        break;
                    }
                }
            }
        }

        if (configFile != null) {
            String configPath = configFile.getName();
            if (configPath.endsWith(FILE_POSTFIX)) {
                configPath = configPath.substring(0, configPath.length() - FILE_POSTFIX.length());
                String versionStr = null;
                String[] configSegs = configPath.split(FEATURE_ID_AND_DATA_FINGERPRINT_SEPARATOR);
                if (configSegs != null && configSegs.length > 0) {
                    versionStr = configSegs[configSegs.length - 1];
                }
                if (!TextUtils.isEmpty(versionStr)) {
                    int version = 0;
                    try {
                        version = Integer.valueOf(versionStr);
                        if (!validate || version >= ConfigManager.getInstance().getBuiltInConfigVersion(configKey)) {
                            ConfigFile configFileInfo = new ConfigFile(configKey);
                            configFileInfo.mFilePath = configFile.getAbsolutePath();
                            configFileInfo.version = version;
                            return configFileInfo;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    private static void deleteStoredConfigs(String configName) {
        File dir = new File(ConfigManager.DIR_PATH);
        if (!dir.exists()) {
            return;
        }
        String[] config_list = dir.list(new PrefixFilter(configName));
        if (config_list != null) {
            for (String config : config_list) {
                File file = new File(dir, config);
                file.delete();
            }
        }
    }

    private static String buildFilePath(ConfigFile info) {
        StringBuilder builder = new StringBuilder();
        // DIR_PATH already ends with a separator, so key foo at version 3 gives DIR_PATH followed
        // by foo_#_3.config.
        builder.append(ConfigManager.DIR_PATH).append(info.configKey).append(FEATURE_ID_AND_DATA_FINGERPRINT_SEPARATOR).append(info.version).append(FILE_POSTFIX);
        return builder.toString();
    }

    ConfigFile(String configKey) {
        this.configKey = configKey;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve .. segments. The appended separator keeps a sibling
            // directory whose name merely starts with the config directory's name from passing. An
            // IOException counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    void saveConfig(byte[] data) {
        File dir = new File(ConfigManager.DIR_PATH);
        String targetPath = TextUtils.isEmpty(mFilePath) ? buildFilePath(this) : mFilePath;
        // The check runs before any directory creation or deletion, so a rejected path leaves the
        // disk untouched and nothing is written.
        if (!isInsideDir(dir, new File(targetPath))) {
            return;
        }
        // Removing every file of this key, including any at a preset mFilePath, means the
        // first-match lookup in getStoredConfigInfo afterwards sees only the file written below.
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // 删除当前feature所有历史配置文件
            deleteStoredConfigs(configKey);
        }

        if (TextUtils.isEmpty(mFilePath)) {
            mFilePath = targetPath;
        }
        FileUtils.writeByteFile(data, new File(mFilePath));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + configKey + ", " + version + ", " + mFilePath;
    }

    static class PrefixFilter implements FilenameFilter {
        final String prefix;

        public PrefixFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Requiring the separator after the prefix keeps key foo from matching files of key
            // foobar.
            return name.startsWith(prefix + FEATURE_ID_AND_DATA_FINGERPRINT_SEPARATOR);
        }
    }

}
