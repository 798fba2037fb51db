package com.prinevia;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;

/** A JSON array over Android's org.json that throws the unchecked JsonException. */
public class JsonArray {

    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    public JsonArray(String text) {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray(Collection<String> values) {
        json = new JSONArray(values);
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public int size() {
        return json.length();
    }

    /** The object at the index. */
    public JsonObject get(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(int index) {
        return get(index);
    }

    public JsonObject getObject(int index) {
        return get(index);
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** Appends a value: text, a number, or a JsonObject or JsonArray. */
    public JsonArray put(Object value) {
        json.put(JsonObject.unwrap(value));
        return this;
    }

    public JsonArray add(Object value) {
        return put(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
