/*
 * Wraps org.json lookups so a missing or JSON null field reads as Java null; other values, numbers
 * included, come back as their text.
 */
package json;

import org.json.JSONObject;

/**
 * Reads optional string fields of JSON objects.
 */
public final class JsonUtils {

    /**
     * The value of key as text; null when the key is missing or JSON null, unlike
     * JSONObject.optString, which gives "" or "null".
     */
    public static String getString(final JSONObject json, final String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
