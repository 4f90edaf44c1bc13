/*
 * Adapts one on-air JSON object to the CurrentPlayingDisplayableItem view, so the player screen
 * can show it the same way it shows a slider cell.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import org.json.JSONObject;

/** What is on air now (one item of current_master.json, or a breaking news item's getJsonData). */
public class CurrentMasterItem extends JsonModel implements CurrentMasterFactory.CurrentPlayingDisplayableItem {

    public CurrentMasterItem(JSONObject json) {
        super(json);
    }

    /**
     * Each getter reads one key straight from the wrapped object and yields an empty string, never
     * null, when that key is absent.
     */
    @Override
    public String playDisplayableGetCellAtmType() {
        return str("action_type");
    }

    @Override
    public String playDisplayableGetCellAtmUrl() {
        return str("action_url");
    }

    @Override
    public String playDisplayableGetTitle() {
        return str("title");
    }

    @Override
    public String playDisplayableGetDescription() {
        return str("description");
    }

    @Override
    public String playDisplayableGetCellImageUrl() {
        return str("img_url");
    }

    @Override
    public String playDisplayableGetCellImageMd5() {
        return str("img_md5");
    }
}
