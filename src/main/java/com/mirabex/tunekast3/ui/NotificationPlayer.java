/*
 * Writes the last player type and the last podcast item's id to the default shared preferences.
 * Each save is applied asynchronously and overwrites the previous value.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.DownloadItem;

/** Remembers which player (0 stream, 1 episode, 9 podcast app) and which podcast item played last. */
public class NotificationPlayer {
    public static final String KEY_LAST_PLAYER_TYPE = "NOTIFICATION_LAST_PLAYER_TYPE";
    public static final String KEY_LAST_PLAYER_PODCAST = "NOTIFICATION_LAST_PLAYER_PODCAST";

    public static void saveLastPlayerType(Context context, int type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_LAST_PLAYER_TYPE, type).apply();
    }

    public static void saveLastPlayerPodcast(Context context, DownloadItem item) {
        // A null item stores null, which removes the key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_LAST_PLAYER_PODCAST, item == null ? null : item.getId()).apply();
    }
}
