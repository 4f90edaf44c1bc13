/*
 * Wraps one episode object whose getters and setters read and write the id, audio_url, title and
 * description keys directly, so an edited Episode serialises with its edits.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

/** One podcast episode: id, audio URL, title and description. */
public class Episode extends JsonModel {

    public Episode() {
    }

    public Episode(JSONObject json) {
        super(json);
    }

    public String getId() {
        return str("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getAudioUrl() {
        return str("audio_url");
    }

    public void setAudioUrl(String url) {
        put("audio_url", url);
    }

    public String getEpisodeTitle() {
        return str("title");
    }

    public void setEpisodeTitle(String title) {
        put("title", title);
    }

    public String getEpisodeDescription() {
        return str("description");
    }

    public void setEpisodeDescription(String description) {
        put("description", description);
    }

    public void setLoadComplete(boolean complete) {
        // Stores the flag in the same JSON object, so it travels with the episode when serialised.
        put("load_complete", complete);
    }
}
