/*
 * Resolves a screen's interstitial place through AdManager and loads WideOrbit ads for it,
 * reporting each stage to an AdStatusListener. createAdInterstitialPlace must be called first,
 * since it stores the Activity that the ad is built with. A per-place cursor remembers which
 * provider index to try next, so repeated createInterstitial calls walk the provider list without
 * retrying an entry.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.inject.Inject;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Interstitials of a screen. Each createInterstitial call loads the next untried provider of the place ("wideorbit"
 * is the only one built in; others are skipped). After a failure (2 or 4) the listener calls createInterstitial again
 * for the next provider; with none left it reports 9.
 */
public class InterstitialController {
    @Inject
    private DataManager dataManager;
    @Inject
    private AdManager adManager;
    @Inject
    private InterstitialPreferences preferences;
    private Activity activity;
    /**
     * Index of the next provider to try for each place. Weak keys let a place be dropped once
     * nothing else holds it.
     */
    private final Map<AdManager.AdInterstitialPlace, Integer> nextProvider = new WeakHashMap<>();

    public InterstitialPreferences prefs() {
        return preferences;
    }

    public AdManager.AdInterstitialPlace createAdInterstitialPlace(String place, String type, Activity activity) {
        this.activity = activity;
        return adManager.getInterstitialPlace(dataManager.getStationProfile(), place, type);
    }

    public void createInterstitial(AdManager.AdInterstitialPlace place, AdStatusListener listener) {
        List<JSONObject> providers = place == null ? null : place.getProviders();
        // An unseen place starts at 0. After provider 0 was loaded the map holds 1, so the next
        // call starts at 1.
        int i = place == null || !nextProvider.containsKey(place) ? 0 : nextProvider.get(place);
        // Skips non-wideorbit entries. For example, with providers [other, wideorbit] and i = 0,
        // entry 0 is logged and loading starts at index 1.
        while (providers != null && i < providers.size() && !"wideorbit".equals(providers.get(i).optString("provider"))) {
            LogFactory.get().i(InterstitialController.class, "provider not supported: " + providers.get(i));
            i++;
        }
        if (providers == null || i >= providers.size()) {
            listener.onStatusChanged(AdStatusListener.NO_MORE_PROVIDERS);
            return;
        }
        // Stores the index past the chosen provider before loading, so a retry after a failure
        // moves on instead of reloading the same provider.
        nextProvider.put(place, i + 1);
        loadWideOrbit(providers.get(i), listener);
    }

    private void loadWideOrbit(JSONObject provider, final AdStatusListener listener) {
        // The final local keeps the activity in use now, even if createAdInterstitialPlace later
        // stores another one.
        final Activity a = activity;
        final WideOrbitInterstitialAd ad = new WideOrbitInterstitialAd(a);
        // The ad counts as closed once this activity is destroyed.
        ad.initialize(a, new ClosableEntity() {
            @Override
            public boolean isClosed() {
                return a.isDestroyed();
            }
        });
        ad.setListener(new AdListener() {
            // shown makes a later failure report FAILED_TO_SHOW (4) instead of FAILED_TO_RECEIVE
            // (2). done blocks every event after the first close or failure.
            private boolean shown;
            private boolean done;

            @Override
            public void onAdLoaded() {
                // The ad is shown only when the listener answers DISPLAY (101); any other answer
                // leaves it loaded but not shown.
                if (!done && listener.onStatusChanged(AdStatusListener.RECEIVED, "wideorbit") == AdStatusListener.DISPLAY) {
                    shown = true;
                    ad.show();
                }
            }

            @Override
            public void onAdOpened() {
                if (!done) {
                    listener.onStatusChanged(AdStatusListener.STARTED, "wideorbit");
                }
            }

            @Override
            public void onAdClosed() {
                if (!done) {
                    done = true;
                    listener.onStatusChanged(AdStatusListener.CLOSED, "wideorbit");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (!done) {
                    done = true;
                    listener.onStatusChanged(shown ? AdStatusListener.FAILED_TO_SHOW : AdStatusListener.FAILED_TO_RECEIVE, "wideorbit");
                }
            }
        });
        // Starts the request. The time zone falls back to the device's default id when the
        // provider JSON has no "tz".
        ad.getPrerollData(a, provider.optString("app_name"), provider.optString("tz", TimeZone.getDefault().getID()));
    }
}
