/*
 * Wraps one podcast answer: its episodes array is turned into Episode models once, at
 * construction, while image, pre-roll and identity fields are read on demand from the same object.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** A podcast with its episodes, image and pre-roll settings. */
public class PodcastEpisode extends JsonModel {
    private final List<Episode> episodes;

    public PodcastEpisode(JSONObject json) {
        super(json);
        episodes = list("episodes", new Factory<Episode>() {
            @Override
            public Episode create(JSONObject item) {
                return new Episode(item);
            }
        });
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getPodcastId() {
        return str("podcast_id");
    }

    public String getPodcastName() {
        return str("podcast_name");
    }

    public String getPodcastDescription() {
        return str("podcast_description");
    }

    public String getImgUrl() {
        return str("img_url");
    }

    /**
     * Keys here are img_url_md5 and img_width, not the podcast_img_ names that DownloadItem uses,
     * so copying values between the two needs this mapping.
     */
    public String getImgUrlMd5() {
        return str("img_url_md5");
    }

    public String getImgWidth() {
        return str("img_width");
    }

    public String getImgHeight() {
        return str("img_height");
    }

    public String getPreRollAudioUrl() {
        return str("preroll_audio_url");
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    public int getPreRollVideoRestartTimeout() {
        return json.optInt("preroll_video_restart_timeout");
    }

    public int getPreRollVideoPreRollAudio() {
        return json.optInt("preroll_video_preroll_audio");
    }

    /**
     * Returns null when preroll_video is absent or is not an object, so callers must check the
     * result.
     */
    public JSONObject extractPreRollVideoData() {
        return json.optJSONObject("preroll_video");
    }
}
