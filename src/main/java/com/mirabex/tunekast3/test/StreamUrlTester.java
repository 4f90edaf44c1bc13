package com.mirabex.tunekast3.test;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.inject.Inject;
import com.mirabex.tunekast3.modules.TestingHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Replaces the station's stream URLs with one http(s) URL; an empty configuration removes the override. */
public class StreamUrlTester implements Tester {
    static final String PREF_STREAM_URL = "tester_stream_url";

    private final SharedPreferences preferences;

    @Inject
    public StreamUrlTester(Application application) {
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Override
    public String getName() {
        return "Stream URL override";
    }

    @Override
    public Object getConfiguration() {
        return preferences.getString(PREF_STREAM_URL, null);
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
        preferences.edit().putString(PREF_STREAM_URL, url.isEmpty() ? null : url).apply();
    }

    @Override
    public View createConfigurationView(Context context, Runnable close) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T prepareTestData(int id, T data, Object... extra) {
        String url = preferences.getString(PREF_STREAM_URL, null);
        if (id == TestingHelper.DATA_STREAM_URLS && url != null) {
            List<String> urls = new ArrayList<>();
            urls.add(url);
            return (T) urls;
        }
        return data;
    }
}
