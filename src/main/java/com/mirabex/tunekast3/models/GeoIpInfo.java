/*
 * Wraps a geo-IP answer; getCountryCode gives its country_code, or an empty string when that key
 * is absent.
 */
package com.mirabex.tunekast3.models;

import org.json.JSONObject;

/** Geo-IP answer: {"country_code": "US", "ip": "..."}. */
public class GeoIpInfo extends JsonModel {

    public GeoIpInfo(JSONObject json) {
        super(json);
    }

    public String getCountryCode() {
        return str("country_code");
    }
}
