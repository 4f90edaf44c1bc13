package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.StationProfile;

/** Traffic audio state of the player, plus the traffic settings of the station and the user. */
@Singleton
public class TrafficHelper {
    /**
     * Stored in whatever SharedPreferences the caller passes; when unset it reads as false, which
     * means do not pause.
     */
    private static final String PREF_PAUSE_LIVE_RADIO = "traffic_pause_live_radio";

    private String currentTrafficId;
    private boolean playAll;
    private Object serviceState;
    private int requestGenerator;

    public static boolean isSupportedTraffic(StationProfile profile) {
        // Traffic needs a non-empty traffic URL; a null profile counts as unsupported.
        return profile != null && !TextUtils.isEmpty(profile.getTrafficUrl());
    }

    public static boolean isPauseLiveRadio(SharedPreferences preferences) {
        return preferences.getBoolean(PREF_PAUSE_LIVE_RADIO, false);
    }

    public static void setPauseLiveRadio(SharedPreferences preferences, boolean pause) {
        preferences.edit().putBoolean(PREF_PAUSE_LIVE_RADIO, pause).apply();
    }

    public String getCurrentTrafficId() {
        return currentTrafficId;
    }

    public void setCurrentTrafficId(String id) {
        currentTrafficId = id;
    }

    public void setPlayAll(boolean playAll) {
        this.playAll = playAll;
    }

    /** The audio state saved before traffic started, to restore it afterwards. */
    public Object getServiceState() {
        return serviceState;
    }

    public void setServiceState(Object state) {
        // Kept as an opaque Object and returned unchanged by getServiceState(); it starts as null.
        serviceState = state;
    }

    /** Counts the audio changes that make a traffic request in progress stale. */
    public void updateRequestGenerator() {
        requestGenerator++;
    }
}
