package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;

/** Stand-in for Google Analytics: screens are only logged. */
public final class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static void sendScreenName(Context context, String screenName) {
        // Logs at info level; a null screen name logs as "null".
        LogFactory.get().i(GoogleAnalytics.class, "screen: " + screenName);
    }
}
