/*
 * Wraps the on-air answer and turns each object in its items array into a CurrentMasterItem once,
 * at construction, so later edits to the JSON do not change the list; callers read items by
 * position.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

import java.util.List;

/** The current master (current_master.json): the items on air now, first one shown. */
public class CurrentMaster extends JsonModel {
    private final List<CurrentMasterItem> items;

    public CurrentMaster(JSONObject json) {
        super(json);
        items = list("items", new Factory<CurrentMasterItem>() {
            @Override
            public CurrentMasterItem create(JSONObject item) {
                return new CurrentMasterItem(item);
            }
        });
    }

    public int getSize() {
        return items.size();
    }

    public CurrentMasterItem getCurrentMasterItem(int index) {
        // Out-of-range indexes give null rather than throwing: with two items, index 2 or -1
        // returns null.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
