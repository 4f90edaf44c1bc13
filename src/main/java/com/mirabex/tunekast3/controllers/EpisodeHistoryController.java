/*
 * Stores one int play position per episode id in a private SharedPreferences file, under the id
 * prefixed with "position_". An id set with setCurrentPlayingEpisodeId lets
 * savePositionForCurrentEpisode store without naming the episode; a null or empty id is never
 * written and always reads as -1.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Remembers the play position of each episode id in SharedPreferences. */
@Singleton
public class EpisodeHistoryController {
    private static final String PREFIX = "position_";
    private final SharedPreferences prefs;
    private String currentEpisodeId;

    @Inject
    public EpisodeHistoryController(Application application) {
        prefs = application.getSharedPreferences("EpisodeHistory", Context.MODE_PRIVATE);
    }

    public void setCurrentPlayingEpisodeId(String episodeId) {
        currentEpisodeId = episodeId;
    }

    /** -1 when no position is stored. */
    public int getEpsiodePosition(String episodeId) {
        return TextUtils.isEmpty(episodeId) ? -1 : prefs.getInt(PREFIX + episodeId, -1);
    }

    public void savePosition(String episodeId, int position) {
        if (!TextUtils.isEmpty(episodeId)) {
            // apply writes to disk in the background, but the new value is visible to
            // getEpsiodePosition at once.
            prefs.edit().putInt(PREFIX + episodeId, position).apply();
        }
    }

    public void savePositionForCurrentEpisode(int position) {
        // Until setCurrentPlayingEpisodeId has been called the id is null, so nothing is saved.
        savePosition(currentEpisodeId, position);
    }
}
