/*
 * Wraps the song-info answer: seven text lines, media URLs and a buy URL are read straight from
 * keys, while the songs array is re-read from the JSON on each size or index call.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** The song-info page (song_info.json): seven text lines, cover, samples, buy URL and the album's songs. */
public class SongInfo extends JsonModel {

    public SongInfo() {
    }

    public SongInfo(JSONObject json) {
        super(json);
    }

    public String getUrl() {
        return str("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getPageName() {
        return str("page_name");
    }

    public String getLine1() {
        return str("line1");
    }

    public String getLine2() {
        return str("line2");
    }

    public String getLine3() {
        return str("line3");
    }

    public String getLine4() {
        return str("line4");
    }

    public String getLine5() {
        return str("line5");
    }

    public String getLine6() {
        return str("line6");
    }

    public String getLine7() {
        return str("line7");
    }

    public String getCoverArt() {
        return str("cover_art");
    }

    public String getAudioUrl() {
        return str("audio_url");
    }

    public String getVideoUrl() {
        return str("video_url");
    }

    /**
     * Reads the buy_url key.
     */
    public String getMercSongUrl() {
        return str("buy_url");
    }

    public int getSize() {
        return getSongs().size();
    }

    public String getSong(int index) {
        // index must lie in 0..getSize()-1; outside that range the list's get throws
        // IndexOutOfBoundsException.
        return getSongs().get(index);
    }

    private List<String> getSongs() {
        // Builds a fresh list on each call, so getSize and getSong reflect the current JSON; a
        // missing array gives size 0.
        return strings("songs");
    }
}
