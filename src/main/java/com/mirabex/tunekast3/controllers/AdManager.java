/*
 * Looks up a screen place's ad providers in a station profile's ad settings and wraps them as a
 * banner or interstitial place. The settings key is the place and type joined by a slash, and its
 * array is filtered to entries with a non-empty provider name, in their original order. A null
 * profile, missing settings or missing key gives an empty list, not null.
 */
package com.mirabex.tunekast3.controllers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Ad places from the station's ad settings: {"<place>/<type>": [{"provider": "wideorbit", "app_name": "..."}]}. */
@Singleton
public class AdManager {

    @Inject
    public AdManager() {
    }

    public AdInterstitialPlace getInterstitialPlace(StationProfile profile, String place, String type) {
        return new AdInterstitialPlace(place, type, providers(profile, place, type));
    }

    public AdBannerPlace getBannerPlace(StationProfile profile, String place, String type) {
        return new AdBannerPlace(place, type, providers(profile, place, type));
    }

    /**
     * Example: place "home" and type "banner" read key "home/banner"; from
     * [{"provider":"wideorbit"}, {"app_name":"x"}, 5] only the first entry is kept, as the second
     * has no provider and the third is not an object.
     */
    private static List<JSONObject> providers(StationProfile profile, String place, String type) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject settings = profile != null ? profile.getAdSettings() : null;
        JSONArray list = settings != null ? settings.optJSONArray(place + "/" + type) : null;
        // The null check sits in the loop condition, so a missing array simply skips the loop and
        // the empty list is returned.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject provider = list.optJSONObject(i);
            if (provider != null && !provider.optString("provider").isEmpty()) {
                result.add(provider);
            }
        }
        return result;
    }

    /** A place of the screen with the provider configs to try in order (empty = not configured). */
    public static class AdPlace {
        private final String name;
        private final String type;
        private final List<JSONObject> providers;

        AdPlace(String name, String type, List<JSONObject> providers) {
            this.name = name;
            this.type = type;
            this.providers = providers;
        }

        /**
         * For places made by getInterstitialPlace or getBannerPlace this is the filtered list from
         * providers: possibly empty, not null.
         */
        public List<JSONObject> getProviders() {
            return providers;
        }
    }

    public static class AdInterstitialPlace extends AdPlace {
        AdInterstitialPlace(String name, String type, List<JSONObject> providers) {
            super(name, type, providers);
        }
    }

    public static class AdBannerPlace extends AdPlace {
        AdBannerPlace(String name, String type, List<JSONObject> providers) {
            super(name, type, providers);
        }

        /** The banner shown in the place: none, as no banner network is built in. */
        public AdBannerRequestController.AdBannerWrapper getWrapper() {
            return null;
        }
    }
}
