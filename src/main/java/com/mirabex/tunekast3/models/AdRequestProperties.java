package com.mirabex.tunekast3.models;

import org.json.JSONObject;

/** Ad request targeting stored under "SHARED_PAGE_MASTER_AD_PROPERTIES" (name -> value). */
public class AdRequestProperties extends JsonModel {

    /**
     * Wraps the targeting JSON as given and adds no accessors of its own.
     */
    public AdRequestProperties(JSONObject json) {
        super(json);
    }
}
