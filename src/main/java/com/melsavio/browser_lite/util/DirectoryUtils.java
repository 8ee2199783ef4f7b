package com.melsavio.browser_lite.util;

/**
 * The data directory under the name the user-agent table and the importer use; see DataPathUtils.
 */
public class DirectoryUtils extends DataPathUtils {
}
