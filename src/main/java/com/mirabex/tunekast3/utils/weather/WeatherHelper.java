/*
 * Checks the location and the station's configuration, builds the weather request URL, fetches
 * JSON through MirabexHttpUtils and turns the answer into a WeatherDataHolder of audio URLs and an
 * optional pre-roll. Each outcome goes to exactly one of four callbacks. A shared requestCounter,
 * raised by each request and by incrementRequestCounter, marks the newest request, and answers
 * from older ones are ignored.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.activities.DataManager;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Asks the station's weather audio URL (with "location=" added) for
 * {"preroll": {PrerollAudio JSON, optional}, "items": [{"title": "...", "audio_url": "..."}], "error": "optional message"}.
 */
@Singleton
public class WeatherHelper {
    public static final int LOCATION_EMPTY = 1;

    @Inject
    private DataManager dataManager;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    /**
     * Id of the newest request; a callback whose captured id no longer matches it is stale.
     */
    private int requestCounter;

    public static class WeatherDataHolder {
        public ArrayList<String> weather = new ArrayList<>();
        public PrerollAudio prerollAudio;
    }

    /** Answers of earlier requests are dropped from now on. */
    public void incrementRequestCounter() {
        requestCounter++;
    }

    public void requestWeatherAudio(Context ctx, String location, HandlerWrapper handler,
                                    final RunnableWithParams<Integer> onFailLocation, final Runnable onFailWeather,
                                    final RunnableWithParams<String> onServiceError,
                                    final RunnableWithParams<WeatherDataHolder> onReady) {
        // The counter rises even when a check below fails, so an early failure still makes any
        // request in flight stale.
        final int request = ++requestCounter;
        if (TextUtils.isEmpty(location)) {
            // A null or empty location fails at once with LOCATION_EMPTY (1), without a network
            // call.
            run(onFailLocation, LOCATION_EMPTY);
            return;
        }
        StationProfile profile = dataManager.getStationProfile();
        String url = profile != null ? profile.getWeatherAudioUrl() : null;
        if (TextUtils.isEmpty(url)) {
            run(onServiceError, "Weather audio is not configured");
            return;
        }
        // Appends the encoded location with "&" or "?". For example, a URL ending "w?st=1" with
        // location "New York" becomes "w?st=1&location=New%20York".
        url += (url.contains("?") ? "&" : "?") + "location=" + Uri.encode(location);
        mirabexHttpUtils.getWeatherAudio(url, handler, new DataCallback<JSONObject>() {
            @Override
            public void onReady(JSONObject data) {
                if (request != requestCounter) {
                    return;
                }
                // A null answer counts as no error and no items, so it ends in onFailWeather.
                String error = data != null ? data.optString("error") : "";
                JSONArray items = data != null ? data.optJSONArray("items") : null;
                // A non-empty "error" wins even when items are present.
                if (!error.isEmpty()) {
                    run(onServiceError, error);
                } else if (items == null || items.length() == 0) {
                    onFailWeather.run();
                } else {
                    WeatherDataHolder holder = new WeatherDataHolder();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // A non-object item adds an empty string, so list positions stay aligned
                        // with the JSON items.
                        holder.weather.add(item != null ? item.optString("audio_url") : "");
                    }
                    // data is non-null here, because items was found.
                    JSONObject preroll = data.optJSONObject("preroll");
                    holder.prerollAudio = preroll != null ? new PrerollAudio(preroll) : null;
                    run(onReady, holder);
                }
            }

            @Override
            public void onError(Exception e) {
                if (request == requestCounter) {
                    onFailWeather.run();
                }
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                // A timeout goes through onError, including its stale check.
                onError(e);
            }
        });
    }

    /**
     * Sets the parameter before running, since RunnableWithParams callbacks read it in run().
     */
    private static <T> void run(RunnableWithParams<T> runnable, T param) {
        runnable.setParam(param);
        runnable.run();
    }
}
