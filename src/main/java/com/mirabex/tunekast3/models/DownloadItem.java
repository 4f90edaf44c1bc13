/*
 * Holds a playlist entry as one JSON object: setters write podcast fields under podcast_ keys, and
 * the episode is kept both as an Episode field and under the episode key. Download state comes
 * from file_path, download_complete and download_errors, and the file's presence is checked on
 * disk on each call.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.io.File;

/** A playlist entry: an episode with its podcast's data and, when downloaded, its local file. */
public class DownloadItem extends JsonModel {
    private Episode episode;

    public DownloadItem() {
    }

    /**
     * The episode field is rebuilt from the nested object; a missing or non-object episode leaves
     * it null.
     */
    public DownloadItem(JSONObject json) {
        super(json);
        JSONObject e = this.json.optJSONObject("episode");
        episode = e != null ? new Episode(e) : null;
    }

    public String getId() {
        // Entries without an episode report an empty id, so DownloadMaster lookups with an empty
        // id match them.
        return episode != null ? episode.getId() : "";
    }

    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
        // Writes the episode's own JSON object so the serialised entry matches the field; with a
        // null episode, org.json removes the key instead of storing null.
        put("episode", episode != null ? episode.getJson() : null);
    }

    public void setPodcastId(String id) {
        put("podcast_id", id);
    }

    public void setPodcastName(String name) {
        put("podcast_name", name);
    }

    public void setPodcastDescription(String description) {
        put("podcast_description", description);
    }

    public String getPodcastImgUrl() {
        return str("podcast_img_url");
    }

    public void setPodcastImgUrl(String url) {
        put("podcast_img_url", url);
    }

    public String getPodcastImgMd5() {
        return str("podcast_img_md5");
    }

    public void setPodcastImgMd5(String md5) {
        put("podcast_img_md5", md5);
    }

    public String getPodcastImgWidth() {
        return str("podcast_img_width");
    }

    public void setPodcastImgWidth(String width) {
        put("podcast_img_width", width);
    }

    public String getPodcastImgHeight() {
        return str("podcast_img_height");
    }

    public void setPodcastImgHeight(String height) {
        put("podcast_img_height", height);
    }

    public void setTrackName(String name) {
        put("track_name", name);
    }

    public String getPodcastPreRollAudioUrl() {
        return str("podcast_preroll_audio_url");
    }

    public void setPodcastPreRollAudioUrl(String url) {
        put("podcast_preroll_audio_url", url);
    }

    public void setPodcastPreRollVideoPeriod(int seconds) {
        put("podcast_preroll_video_period", seconds);
    }

    public void setPodcastPreRollAudioVideoState(int state) {
        put("podcast_preroll_audio_video_state", state);
    }

    public void setAdInterstitialData(JSONObject data) {
        put("ad_interstitial_data", data);
    }

    public String getFilePath() {
        return str("file_path");
    }

    public boolean isDownloadComplete() {
        // Missing flags read as false, so a fresh entry counts as neither complete nor failed.
        return json.optBoolean("download_complete");
    }

    public boolean hasDownloadErrors() {
        return json.optBoolean("download_errors");
    }

    public boolean checkFileExist() {
        // An empty path short-circuits to false without touching the file system; a path naming a
        // directory also gives false, since isFile requires a regular file.
        return !getFilePath().isEmpty() && new File(getFilePath()).isFile();
    }
}
