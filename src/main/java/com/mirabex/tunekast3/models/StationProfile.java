/*
 * Wraps the station answer: page_items and slider_master are parsed into models once, at
 * construction, while every other field is read from the JSON when asked. Missing text keys give
 * empty strings, missing numbers 0 and missing flags false.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** The station's profile (station.json): stream or podcast-app station, its URLs and page items. */
public class StationProfile extends JsonModel {
    private final List<PageMasterItem> pageItems;
    private final SliderMaster sliderMaster;

    public StationProfile(JSONObject json) {
        super(json);
        pageItems = list("page_items", new Factory<PageMasterItem>() {
            @Override
            public PageMasterItem create(JSONObject item) {
                return new PageMasterItem(item);
            }
        });
        // sliderMaster stays null when the answer has no slider_master object, so callers must
        // check it before use.
        JSONObject slider = this.json.optJSONObject("slider_master");
        sliderMaster = slider != null ? new SliderMaster(slider) : null;
    }

    public String getStationId() {
        return str("station_id");
    }

    public int getStationType() {
        // A missing or non-numeric station_type reads as 0.
        return json.optInt("station_type");
    }

    public String getStationName() {
        return str("station_name");
    }

    public String getDisplayStationName() {
        String name = str("display_station_name");
        // Falls back to station_name when display_station_name is missing or empty.
        return name.isEmpty() ? getStationName() : name;
    }

    public String getThemeColor() {
        return str("theme_color");
    }

    public List<String> getStreamUrls() {
        // Builds a fresh list on each call; a missing stream_urls array gives an empty list.
        return strings("stream_urls");
    }

    public SliderMaster getSliderMaster() {
        return sliderMaster;
    }

    public List<PageMasterItem> getPageItems() {
        return pageItems;
    }

    public JSONObject getAdSettings() {
        JSONObject settings = json.optJSONObject("ad_settings");
        // A missing ad_settings gives a new empty object on each call, so writing to that object
        // changes nothing in the profile.
        return settings != null ? settings : new JSONObject();
    }

    public boolean isAutoStart() {
        return json.optBoolean("auto_start");
    }

    public boolean isPodcastPreRoll() {
        return json.optBoolean("podcast_preroll");
    }

    public int getPodcastPreRollTimeout() {
        return json.optInt("podcast_preroll_timeout");
    }

    public String getPrerollAudioUrl() {
        return str("preroll_audio_url");
    }

    public String getBreakingNewsUrl() {
        return str("breaking_news_url");
    }

    public String getStreamAlertUrl() {
        return str("stream_alert_url");
    }

    public String getTrackerUrl() {
        return str("tracker_url");
    }

    public String getCurrentMasterUrl() {
        return str("current_master_url");
    }

    public String getAppLogUrl() {
        return str("app_log_url");
    }

    public String getAppSharingUrl() {
        return str("app_sharing_url");
    }

    public String getLogoUrl() {
        return str("logo_url");
    }

    public String getWeatherUrl() {
        return str("weather_url");
    }

    public String getTrafficUrl() {
        return str("traffic_url");
    }

    public String getWeatherAudioUrl() {
        return str("weather_audio_url");
    }

    public String getAlarmIntroUrl() {
        return str("alarm_intro_url");
    }

    public String getDeleteAccountUrl() {
        return str("delete_account_url");
    }

    /**
     * The settings and system policy getters read privacy_policy_url, cookies_policy_url,
     * internal_policy_url and external_policy_url, so their method names and keys differ.
     */
    public String getPrivacyPolicySettingsUrl() {
        return str("privacy_policy_url");
    }

    public String getCookiesPolicySettingsUrl() {
        return str("cookies_policy_url");
    }

    public String getInternalPolicySystemUrl() {
        return str("internal_policy_url");
    }

    public String getExternalPolicySystemUrl() {
        return str("external_policy_url");
    }

    public String getExternalPolicySystemName() {
        return str("external_policy_name");
    }
}
