package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** One breaking news item: its audio and what the current-playing cell shows while it plays. */
public class BreakingNewsItem extends JsonModel {

    public BreakingNewsItem(JSONObject json) {
        super(json);
    }

    public String getAudioUrl() {
        return str("audio_url");
    }

    /** The item as CurrentMasterItem JSON (title falls back to the default breaking news title). */
    public String getJsonData(Context context) {
        Map<String, String> data = new HashMap<>();
        String title = str("title");
        // A missing or empty title is replaced by the localized default breaking news title.
        data.put("title", title.isEmpty() ? context.getString(R.string.models_breaking_news_title) : title);
        data.put("description", str("description"));
        data.put("img_url", str("img_url"));
        data.put("img_md5", str("img_md5"));
        data.put("action_type", str("action_type"));
        data.put("action_url", str("action_url"));
        // Builds a new string on each call. CurrentMasterFactory.fromBreakingNews reads this JSON
        // back as a CurrentMasterItem.
        return new JSONObject(data).toString();
    }
}
