/*
 * Serialises a model by calling its public getJson method reflectively and stores the text as a
 * string preference. Reading rebuilds the model through its public JSONObject constructor. A null
 * model is stored as an empty string and read back as null.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/** Stores JSON-backed models (getJson() / JSONObject constructor) in SharedPreferences. */
public class JSONSharedPreferencesStorage {

    public static void put(String key, Object jsonModel, SharedPreferences preferences) {
        preferences.edit().putString(key, toJson(jsonModel)).apply();
    }

    public static Object get(String key, Class<?> cls, SharedPreferences preferences) {
        return fromJson(cls, preferences.getString(key, null));
    }

    static String toJson(Object model) {
        try {
            return model == null ? "" : model.getClass().getMethod("getJson").invoke(model).toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a JSON model: " + model.getClass(), e);
        }
    }

    static Object fromJson(Class<?> cls, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Any failure, from malformed JSON to a missing or throwing constructor, surfaces as
            // IllegalArgumentException naming the class.
            return cls.getConstructor(JSONObject.class).newInstance(new JSONObject(json));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot rebuild " + cls.getName(), e);
        }
    }
}
