/*
 * Reads an ad service JSON answer through JsonModel's helpers: the media file URL, an optional
 * companion banner with its click and click-tracking URLs, and the tracking URLs keyed by event
 * name. hasMedia and hasCompanion test whether the matching URL is non-empty.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** An ad service answer: media file, optional companion banner and tracking URLs by event name. */
public class AdsWizzAdServiceData extends JsonModel {

    public AdsWizzAdServiceData(JSONObject json) {
        super(json);
    }

    public String getMediaFileUrl() {
        return str("media_file_url");
    }

    public boolean hasMedia() {
        return !getMediaFileUrl().isEmpty();
    }

    public String getCompanionUrl() {
        return str("companion_url");
    }

    public boolean hasCompanion() {
        return !getCompanionUrl().isEmpty();
    }

    public String getCompanionClickUrl() {
        return str("companion_click_url");
    }

    public String getCompanionClickTrackingUrl() {
        return str("companion_click_tracking_url");
    }

    public Map<String, String> getTrackingEvents() {
        Map<String, String> events = new HashMap<>();
        // A missing or non-object "tracking_events" gives an empty map; each value is read with
        // optString, so a number comes back in string form.
        JSONObject tracking = json.optJSONObject("tracking_events");
        if (tracking != null) {
            for (Iterator<String> keys = tracking.keys(); keys.hasNext(); ) {
                String key = keys.next();
                events.put(key, tracking.optString(key));
            }
        }
        return events;
    }
}
