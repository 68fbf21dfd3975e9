/*
 * Reads strings and nested objects from org.json objects without failing on null input, and
 * compares two objects by content.
 */
package com.torvetia.app.sdk;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Null-safe reads and comparison of JSON objects.
 */
public class JsonHelper {

    /**
     * @return the value under key as a string, or "" when obj or key is null or the key is absent
     */
    public String getString(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return "";
        }
        // optString gives "" for an absent key and text for other values, so {"a":1} gives "1".
        return obj.optString(key);
    }

    /**
     * @return the object under key, or null when there is none
     */
    public JSONObject getJSONObject(JSONObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // optJSONObject gives null when the value is not an object, so {"a":1} under "a" gives
        // null.
        return obj.optJSONObject(key);
    }

    /**
     * Key order is not compared; nested objects are compared the same way.
     *
     * @return true when the two differ in any key or value, or only one is null
     */
    public boolean isDifferent(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            // Two nulls count as equal; a single null is different.
            return first != second;
        }
        // Checking the length first means that, below, same length plus every first key being
        // found in second proves the two key sets match.
        if (first.length() != second.length()) {
            return true;
        }
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = first.opt(key);
            Object other = second.opt(key);
            // Nested objects are compared recursively. All other values are compared by their
            // text, so the number 1 and the string "1" count as equal.
            if (value instanceof JSONObject && other instanceof JSONObject) {
                if (isDifferent((JSONObject) value, (JSONObject) other)) {
                    return true;
                }
            } else if (other == null || !String.valueOf(value).equals(String.valueOf(other))) {
                return true;
            }
        }
        return false;
    }
}
