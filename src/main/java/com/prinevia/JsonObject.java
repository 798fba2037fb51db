package com.prinevia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over Android's org.json that throws the unchecked JsonException. Nested
 * JsonObject and JsonArray values are stored as org.json values, so toString() writes them out.
 */
public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    public JsonObject(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /** The org.json value for a wrapper; other values as they are. */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        return value instanceof JsonArray ? ((JsonArray) value).json : value;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** The text under the key, or "" when it is missing. */
    public String optString(String key) {
        return json.optString(key);
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** The flag a URL-check reply holds for the URL. */
    public boolean isFlagged(String url) {
        return getBoolean(url);
    }

    public JsonArray getJsonArray(String key) {
        try {
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getArray(String key) {
        return getJsonArray(key);
    }

    /** Puts the value (an enum by its name); null removes the key. */
    public JsonObject put(String key, Object value) {
        try {
            json.put(key, value instanceof Enum ? ((Enum<?>) value).name() : unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        return this;
    }

    public JsonObject add(String key, JsonArray value) {
        return put(key, value);
    }

    public JsonObject putInt(String key, int value) {
        return put(key, value);
    }

    public JsonObject putValue(String key, int value) {
        return put(key, value);
    }

    public JsonObject putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonObject putFloat(String key, float value) {
        return put(key, (Object) value);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public String toString(int indent) {
        try {
            return json.toString(indent);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }
}
