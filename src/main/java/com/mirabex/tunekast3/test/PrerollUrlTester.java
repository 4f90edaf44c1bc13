/*
 * Stores a pre-roll audio URL in the default shared preferences and returns it from
 * prepareTestData in place of the data for TestingHelper.DATA_PREROLL_AUDIO_URL. setConfiguration
 * validates the value and writes it. getConfiguration and prepareTestData read the preference
 * again on each call, so a change applies to the next request.
 */
package com.mirabex.tunekast3.test;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.inject.Inject;
import com.mirabex.tunekast3.modules.TestingHelper;

import java.net.URI;

/** Replaces the URL of the pre-roll audio request with one http(s) URL; an empty configuration removes the override. */
public class PrerollUrlTester implements Tester {
    static final String PREF_PREROLL_URL = "tester_preroll_url";

    private final SharedPreferences preferences;

    @Inject
    public PrerollUrlTester(Application application) {
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Override
    public String getName() {
        return "Pre-roll URL override";
    }

    @Override
    public Object getConfiguration() {
        return preferences.getString(PREF_PREROLL_URL, null);
    }

    @Override
    public void setConfiguration(String configuration) throws Exception {
        String url = configuration == null ? "" : configuration.trim();
        if (!url.isEmpty()) {
            URI uri = new URI(url);
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null) {
                throw new IllegalArgumentException("Not an http(s) URL: " + url);
            }
        }
        // Writing null through putString removes the key, so getConfiguration returns null again.
        preferences.edit().putString(PREF_PREROLL_URL, url.isEmpty() ? null : url).apply();
    }

    @Override
    public View createConfigurationView(Context context, Runnable close) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T prepareTestData(int id, T data, Object... extra) {
        String url = preferences.getString(PREF_PREROLL_URL, null);
        // Any other id, or no stored URL, passes data through unchanged. A caller asking for this
        // id must expect a String.
        return id == TestingHelper.DATA_PREROLL_AUDIO_URL && url != null ? (T) url : data;
    }
}
