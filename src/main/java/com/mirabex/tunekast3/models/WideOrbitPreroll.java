package com.mirabex.tunekast3.models;

import org.json.JSONObject;

/** A video pre-roll answer (wideorbit.json): the video URL and its tracking URLs. */
public class WideOrbitPreroll extends JsonModel {

    public WideOrbitPreroll(JSONObject json) {
        super(json);
    }

    public String getVideoUrl() {
        // Null rather than an empty string when video_url is absent.
        return json.has("video_url") ? str("video_url") : null;
    }

    public String[] getTrackingUrls() {
        // Null when tracking_urls is absent.
        return json.has("tracking_urls") ? strings("tracking_urls").toArray(new String[0]) : null;
    }
}
