/*
 * Getters read the answer's fields on demand; the AdsWizz data is a separate field that is not
 * parsed from the JSON and stays null until it is set.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** An audio pre-roll answer (preroll.json): direct audio ("mirabex") or an AdsWizz service URL ("adwizz"). */
public class PrerollAudio extends JsonModel {
    private AdsWizzAdServiceData adsWizzAdServiceData;

    public PrerollAudio(JSONObject json) {
        super(json);
    }

    public String getAdServiceName() {
        return str("ad_service_name");
    }

    public String getAdServiceUrl() {
        return str("ad_service_url");
    }

    public String getAudioUrl() {
        return str("audio_url");
    }

    public int getAudioInterval() {
        // Reads as 0 when the key is missing.
        return json.optInt("audio_interval");
    }

    public String getAudioBannerReq() {
        return str("audio_banner_req");
    }

    public List<String> getAudioTrackingUrls() {
        // Builds a new list on each call; a missing array gives an empty list.
        return strings("audio_tracking_urls");
    }

    public String getCompanionBannerUrl() {
        return str("companion_banner_url");
    }

    public String getCompanionBannerClickUrl() {
        return str("companion_banner_click_url");
    }

    public AdsWizzAdServiceData getAdsWizzAdServiceData() {
        return adsWizzAdServiceData;
    }

    public void setAdsWizzAdServiceData(AdsWizzAdServiceData data) {
        adsWizzAdServiceData = data;
    }
}
