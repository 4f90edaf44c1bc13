/*
 * Turns the upload answer's text into an UploadAudioResult whose success flag and reference number
 * come from the result and ref keys.
 */
package com.mirabex.tunekast3.parsers;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses the log upload answer {"result": "ok", "ref": "<reference number>"}. */
public class UploadAudioResultParser {

    public UploadAudioResult parse(String text) {
        // Null or malformed text yields a failed result with an empty reference rather than an
        // exception.
        if (text == null) {
            return new UploadAudioResult(false, "");
        }
        try {
            JSONObject json = new JSONObject(text);
            // result matches ok in any case, so "OK" succeeds; a missing ref gives an empty
            // string.
            return new UploadAudioResult("ok".equalsIgnoreCase(json.optString("result")), json.optString("ref", ""));
        } catch (JSONException e) {
            return new UploadAudioResult(false, "");
        }
    }

    public static class UploadAudioResult {
        private final boolean success;
        private final String refNumber;

        public UploadAudioResult(boolean success, String refNumber) {
            this.success = success;
            this.refNumber = refNumber;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getRefNumber() {
            return refNumber;
        }
    }
}
