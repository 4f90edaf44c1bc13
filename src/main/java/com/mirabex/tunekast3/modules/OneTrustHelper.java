package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.activities.OptOutActivity;
import com.mirabex.tunekast3.utils.Config;

/**
 * Stand-in for the OneTrust consent SDK: initialised only when config oneTrustDomainId is set; its
 * preference center is the station's internal policy page in the opt-out screen.
 */
public class OneTrustHelper {
    @Inject
    private Config config;
    @Inject
    private DataManager dataManager;

    public boolean wasInitialized() {
        // Only checks that oneTrustDomainId is non-empty; nothing is initialised here.
        return !TextUtils.isEmpty(config.getProperty("oneTrustDomainId"));
    }

    public void loadPreferenceCenter(Activity activity) {
        Intent intent = new Intent(activity, OptOutActivity.class);
        // Always the internal policy URL, with the external flag set to false to match.
        intent.putExtra("content_url", dataManager.getStationProfile().getInternalPolicySystemUrl());
        intent.putExtra("using_external_policy_system", false);
        activity.startActivity(intent);
    }
}
