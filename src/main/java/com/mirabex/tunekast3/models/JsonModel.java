/*
 * Gives models a shared JSON backing: getters read keys with defaults, setters write them through
 * put, and list and strings turn JSON arrays into Java lists.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Base of the models kept as their JSON object: getters read it, setters write it. */
public abstract class JsonModel {
    /**
     * Never null: a null argument is replaced by an empty object, so every helper can read it
     * without checks.
     */
    protected final JSONObject json;

    /** Builds a model of one object of a JSON array. */
    protected interface Factory<T> {
        T create(JSONObject json);
    }

    protected JsonModel() {
        this(null);
    }

    protected JsonModel(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Missing keys give an empty string; a numeric value comes back as its text, for example 640
     * as "640".
     */
    protected String str(String key) {
        return json.optString(key, "");
    }

    protected void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked with the key as the message,
            // for example when the value is a non-finite number.
            throw new IllegalArgumentException(key, e);
        }
    }

    protected List<String> strings(String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    protected <T> List<T> list(String key, Factory<T> factory) {
        List<T> result = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // Non-object elements are skipped, so positions can shift: the array [{...}, 5, {...}]
        // yields two models.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(factory.create(item));
            }
        }
        return result;
    }
}
