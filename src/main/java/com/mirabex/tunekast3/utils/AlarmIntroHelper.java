package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.google.inject.Inject;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.models.StationProfile;

import roboguice.RoboGuice;

public class AlarmIntroHelper {

    public interface AlarmIntroListener {
        void onComplete();

        void onError();
    }

    /** The station's alarm intro audio URL, null when no station profile is loaded. */
    public String getAlarmIntroUrl(Context context) {
        // The data manager is looked up through the context's injector on every call, so the
        // currently loaded profile is read.
        StationProfile profile = RoboGuice.getInjector(context).getInstance(DataManager.class).getStationProfile();
        return profile == null ? null : profile.getAlarmIntroUrl();
    }
}
