package com.mirabex.tunekast3.parsers;

import com.google.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns server answers into models: upload results, and any model with a public (JSONObject) constructor. */
@Singleton
public class ParserFactory {
    private final UploadAudioResultParser uploadAudioResultParser = new UploadAudioResultParser();

    public UploadAudioResultParser getUploadAudioResultParser() {
        return uploadAudioResultParser;
    }

    /** The model built from a JSON object text; null when the text is not a JSON object. */
    public <T> T parse(String text, Class<T> type) {
        if (text == null) {
            return null;
        }
        try {
            return type.getConstructor(JSONObject.class).newInstance(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " cannot be built from JSON", e);
        }
    }
}
