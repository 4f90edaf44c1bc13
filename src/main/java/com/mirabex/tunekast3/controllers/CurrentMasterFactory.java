package com.mirabex.tunekast3.controllers;

import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONException;
import org.json.JSONObject;

/** What the current-playing block shows, and the METADATA_RECEIVED "CurrentMasterIntentType" values. */
public class CurrentMasterFactory {
    /**
     * The values of the "CurrentMasterIntentType" extra: 1 while breaking news plays, 2 when it
     * finishes.
     */
    public static final int INTENT_BREAKING_NEWS = 1;
    public static final int INTENT_BREAKING_NEWS_FINISH = 2;

    public interface CurrentPlayingDisplayableItem {
        String playDisplayableGetCellAtmType();

        String playDisplayableGetCellAtmUrl();

        String playDisplayableGetTitle();

        String playDisplayableGetDescription();

        String playDisplayableGetCellImageUrl();

        String playDisplayableGetCellImageMd5();
    }

    /** The item for a playing breaking news (extra "BREAING_NEWS_DATA", CurrentMasterItem JSON); null when unreadable. */
    public static CurrentPlayingDisplayableItem fromBreakingNews(String breakingNewsJson) {
        // Null input gives null without any parsing.
        if (breakingNewsJson == null) {
            return null;
        }
        try {
            return new CurrentMasterItem(new JSONObject(breakingNewsJson));
        } catch (JSONException e) {
            return null;
        }
    }
}
