/*
 * Returns an app-scoped advertising id, or an empty string while config property "adIdEnabled" is
 * not "true". The id is a random UUID made on first use and kept in the default preferences, so
 * later calls return the same value.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.mirabex.tunekast3.utils.Config;

import java.util.UUID;

/** Advertising id stand-in: "" (opted out) unless config "adIdEnabled" is true, then an app-scoped id. */
public class AdIdProviderHelper {
    private static final String KEY_AD_ID = "SHARED_AD_ID";

    @Inject
    private Config config;
    @Inject
    private Application application;

    public String getAdId() {
        // Boolean.parseBoolean is false for null or any text other than "true" (any case), so a
        // missing property also gives "".
        if (!Boolean.parseBoolean(config.getProperty("adIdEnabled"))) {
            return "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String id = prefs.getString(KEY_AD_ID, null);
        // Only the first call after the key is cleared creates a new UUID; apply() writes it
        // asynchronously.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_AD_ID, id).apply();
        }
        return id;
    }
}
