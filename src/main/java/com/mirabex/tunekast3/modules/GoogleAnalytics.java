package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

/** Stand-in for Google Analytics: screens and events are only logged. */
public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static void sendScreenName(Context context, String screenName) {
        LogFactory.get().i(GoogleAnalytics.class, "screen: " + screenName);
    }

    public static void sendEvent(Context context, String eventName) {
        LogFactory.get().i(GoogleAnalytics.class, "event: " + eventName);
    }
}
