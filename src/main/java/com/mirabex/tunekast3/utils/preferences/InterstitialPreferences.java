/*
 * Keeps interstitial ad values in a private SharedPreferences file. Each accessor returns a small
 * typed wrapper bound to one key.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Stored values of the interstitial ads. */
@Singleton
public class InterstitialPreferences {
    private final SharedPreferences prefs;

    @Inject
    public InterstitialPreferences(Application application) {
        prefs = application.getSharedPreferences("InterstitialPreferences", Context.MODE_PRIVATE);
    }

    /** Wall-clock ms of the last video pre-roll before an episode video; 0 when never shown. */
    public LongPref videoEpisodePreRollVideoLastPlayTime() {
        return new LongPref(prefs, "videoEpisodePreRollVideoLastPlayTime");
    }

    /**
     * Reads and writes a single long key. It holds only the preferences and the key, so creating
     * one per call is cheap.
     */
    public static class LongPref {
        private final SharedPreferences prefs;
        private final String key;

        LongPref(SharedPreferences prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        public Long get() {
            // A missing key reads as 0, which matches "never shown".
            return prefs.getLong(key, 0L);
        }

        public void set(long value) {
            // apply() writes to disk in the background, but later get() calls on the same
            // preferences already see the new value.
            prefs.edit().putLong(key, value).apply();
        }
    }
}
