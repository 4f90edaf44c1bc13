/*
 * Saves one JSON-serialized object per class in a private SharedPreferences file, keyed by the
 * class's full name. JSONSharedPreferencesStorage does the conversion both ways.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Backs up JSON-backed models in SharedPreferences, keyed by class name. */
@Singleton
public class StorageDAO {
    private final SharedPreferences preferences;

    @Inject
    public StorageDAO(Application application) {
        preferences = application.getSharedPreferences("storage_dao", Context.MODE_PRIVATE);
    }

    public void backupData(Class<?> cls, Object data) {
        JSONSharedPreferencesStorage.put(cls.getName(), data, preferences);
    }

    public Object restoreData(Class<?> cls) {
        return JSONSharedPreferencesStorage.get(cls.getName(), cls, preferences);
    }

    public boolean hasEmptyRestore(Class<?> cls) {
        String json = preferences.getString(cls.getName(), "");
        // A missing key reads as the empty string. Whitespace is stripped first, so "{ }" or
        // "{\n}" also count as an empty restore.
        return json.isEmpty() || json.replaceAll("\\s", "").equals("{}");
    }
}
