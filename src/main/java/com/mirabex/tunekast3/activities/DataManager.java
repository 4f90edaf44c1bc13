/*
 * Singleton that keeps the one station profile shared by all screens. getStationProfile returns
 * the cached object and on first use reads the JSON stored under "SHARED_STATION_PROFILE" in the
 * default preferences. loadStationProfile fetches a profile through MirabexHttpUtils; on success
 * it replaces the cache and the stored copy before calling back, so later reads, even after a
 * restart, see the newest profile.
 */
package com.mirabex.tunekast3.activities;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import java.net.SocketTimeoutException;

/** Holds the station profile in memory and in the default preferences. */
@Singleton
public class DataManager {
    public static final String KEY_STATION_PROFILE = "SHARED_STATION_PROFILE";

    @Inject
    private Application application;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    private StationProfile stationProfile;
    private HandlerWrapper handlerWrapper;

    public StationProfile getStationProfile() {
        // If nothing is stored the field stays null and the preferences are read again on the next
        // call.
        if (stationProfile == null) {
            stationProfile = (StationProfile) JSONSharedPreferencesStorage.get(KEY_STATION_PROFILE,
                    StationProfile.class, PreferenceManager.getDefaultSharedPreferences(application));
        }
        return stationProfile;
    }

    public void loadStationProfile(String url, final DataCallback<StationProfile> callback) {
        // Built once, on the first load. Its ClosableEntity always answers false because the
        // singleton is not tied to any screen.
        if (handlerWrapper == null) {
            handlerWrapper = new HandlerWrapper(application, new Handler(Looper.getMainLooper()), new ClosableEntity() {
                @Override
                public boolean isClosed() {
                    return false;
                }
            });
        }
        mirabexHttpUtils.getStationProfile(url, handlerWrapper, new DataCallback<StationProfile>() {
            @Override
            public void onReady(StationProfile profile) {
                // Cache and storage are updated before the caller's callback runs, so a caller
                // calling getStationProfile from onReady already sees the new profile.
                stationProfile = profile;
                JSONSharedPreferencesStorage.put(KEY_STATION_PROFILE, profile,
                        PreferenceManager.getDefaultSharedPreferences(application));
                callback.onReady(profile);
            }

            @Override
            public void onError(Exception e) {
                // On an error or timeout the cached and stored profile stay as they were, which
                // lets callers fall back to them.
                callback.onError(e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                callback.onTimeout(e);
            }
        });
    }
}
