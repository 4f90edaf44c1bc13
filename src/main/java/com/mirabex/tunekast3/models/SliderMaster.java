/*
 * Turns the slider's items array into SliderMasterItem models once, at construction; later edits
 * to the JSON do not change the list returned.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** The podcast app's slider: its items in order. */
public class SliderMaster extends JsonModel {
    private final List<SliderMasterItem> items;

    public SliderMaster(JSONObject json) {
        super(json);
        items = list("items", new Factory<SliderMasterItem>() {
            @Override
            public SliderMasterItem create(JSONObject item) {
                return new SliderMasterItem(item);
            }
        });
    }

    public List<SliderMasterItem> getSliderMasterItems() {
        return items;
    }
}
