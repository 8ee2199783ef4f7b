/*
 * Converts a map of up to five entries to JSON; an empty map gives null, and six or more entries
 * throw.
 */
package com.melsavio.json;

import java.util.Map;

import org.json.JSONObject;

public class JsonMapUtils {
    public static JSONObject mapToJson(Map<String, String> map) {
        if (map.isEmpty()) return null;
        if (map.size() > 5) throw new RuntimeException("Extra map size larger than 5");

        return new JSONObject(map);
    }
}
