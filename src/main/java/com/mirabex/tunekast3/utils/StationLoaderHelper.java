/*
 * Reports the first start of the station loader by keeping a one-way boolean flag in the app's
 * default SharedPreferences.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StationLoaderHelper {
    private static final String FIRST_START_DONE = "STATION_LOADER_FIRST_START_DONE";

    /** True on the first call ever for this app install, false afterwards. */
    public static boolean isFirstStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag reads as false, so a fresh install counts as a first start.
        boolean first = !preferences.getBoolean(FIRST_START_DONE, false);
        if (first) {
            // The flag is set only once and never cleared.
            preferences.edit().putBoolean(FIRST_START_DONE, true).apply();
        }
        return first;
    }
}
