package com.mirabex.tunekast3.utils.weather;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PrerollAudio;

import java.util.ArrayList;
import java.util.List;

/** The weather audio sequence: the ad's audio (prerollAudio) first, then the weather items. */
public class WeatherState {
    public static final int START = 0;
    public static final int NEXT = 1;

    /**
     * Starts true: the sequence counts as finished until next(START) finds entries.
     */
    public boolean finished = true;
    public PrerollAudio prerollAudio;
    private List<String> weather = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    /**
     * -1 means before the first entry; currentUrl() is null there and past the end.
     */
    private int index = -1;

    public void reset() {
        prerollAudio = null;
        weather = new ArrayList<>();
        urls.clear();
        index = -1;
        finished = true;
    }

    public void setWeather(List<String> audioUrls) {
        // A null list becomes empty. The list given is kept, not copied.
        weather = audioUrls != null ? audioUrls : new ArrayList<String>();
    }

    /**
     * START rewinds before the first entry (finished when there is none), NEXT moves on to the next entry
     * (finished past the last). Returns whether the sequence goes on.
     */
    public boolean next(int step) {
        if (step == START) {
            urls.clear();
            // A pre-roll with an empty audio URL is left out of the sequence.
            if (prerollAudio != null && !TextUtils.isEmpty(prerollAudio.getAudioUrl())) {
                urls.add(prerollAudio.getAudioUrl());
            }
            // The weather URLs are copied at START, so a later setWeather only takes effect after
            // another START.
            urls.addAll(weather);
            // START does not move onto an entry. Example: a pre-roll plus 2 items gives START
            // true, then NEXT true at 0, 1 and 2, then false at 3.
            index = -1;
            finished = urls.isEmpty();
        } else if (step == NEXT) {
            index++;
            finished = index >= urls.size();
        }
        return !finished;
    }

    public String currentUrl() {
        return index >= 0 && index < urls.size() ? urls.get(index) : null;
    }
}
