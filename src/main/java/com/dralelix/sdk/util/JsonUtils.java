/*
 * Null-returning reads of strings and arrays from an org.json object.
 */
package com.dralelix.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json reads that answer null for an absent key instead of throwing.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The value under key as text (numbers too), or null when absent or JSON null.
     */
    public static String getString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null; optString turns other values
        // into text, e.g. 5 becomes "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The array under key, or null when absent or not an array.
     */
    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
