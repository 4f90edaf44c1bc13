package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;

/** Analytics event named by a page item; supported when it has a name. */
public class AnalyticsEvent {

    private final String name;

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public boolean supported() {
        // Null and empty names both count as unsupported.
        return !TextUtils.isEmpty(name);
    }

    public String getAnalyticsEventName() {
        return name;
    }
}
