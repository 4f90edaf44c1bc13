package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.mirabex.tunekast3.utils.Config;

/** Stand-in for OneSignal push: supported only when config oneSignalAppId is set. */
public class OneSignalHelper {
    @Inject
    private Config config;

    public boolean supportedOneSignal() {
        // A null or empty oneSignalAppId means unsupported; whitespace alone counts as set.
        return !TextUtils.isEmpty(config.getProperty("oneSignalAppId"));
    }
}
