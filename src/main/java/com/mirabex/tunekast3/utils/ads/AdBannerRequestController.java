package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.controllers.AdManager;

/** Banner places of a screen. No banner network is built in, so a place's container stays empty and hidden. */
public class AdBannerRequestController {

    /** A banner view shown in a place's container; no banner network here creates one. */
    public static class AdBannerWrapper {
    }

    @Inject
    private DataManager dataManager;
    @Inject
    private AdManager adManager;
    private ViewGroup container;

    public AdManager.AdBannerPlace createPlace(String place, String type, Activity activity, ViewGroup container) {
        // Only the latest container is kept, so createBannerForPlace clears whichever container
        // the most recent createPlace passed.
        this.container = container;
        return adManager.getBannerPlace(dataManager.getStationProfile(), place, type);
    }

    public void createBannerForPlace(AdManager.AdBannerPlace place) {
        LogFactory.get().i(AdBannerRequestController.class, "no banner network, place left empty: " + place);
        // Before any createPlace the container is null, and only the log line runs.
        if (container != null) {
            container.removeAllViews();
            // GONE rather than INVISIBLE, so the empty place takes no layout space.
            container.setVisibility(View.GONE);
        }
    }
}
