/*
 * Holds the in-memory start-sequence states of breaking news and pre-roll audio and, for three
 * request kinds, the last request time and minimum interval, which are written to
 * SharedPreferences on every change. setAppContext must come before load, which reads those values
 * back. The isItTime checks compare the stored time plus interval with
 * SystemClock.elapsedRealtime.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.inject.Singleton;

/**
 * Start-sequence state of breaking news and the stream pre-roll (0 not requested, 1 requesting, 2 received,
 * 3 failed, 4 playing, 6 finished) and their request times and intervals (elapsedRealtime ms, persisted).
 */
@Singleton
public class StateController {
    /**
     * Indexes into lastRequest, interval and NAMES, so all three arrays must keep this order.
     */
    private static final int NEWS = 0, PRE_ROLL = 1, INSTREAMATIC = 2;
    /**
     * Each name is appended to a key prefix, e.g. "lastRequestBreakingNews" or
     * "intervalPreRollAudio".
     */
    private static final String[] NAMES = {"BreakingNews", "PreRollAudio", "Instreamatic"};

    private SharedPreferences prefs;
    /**
     * elapsedRealtime millis of each kind's last request; 0 means never requested.
     */
    private final long[] lastRequest = new long[3];
    /**
     * Minimum millis between requests of each kind; 0 lets a request through at any time.
     */
    private final long[] interval = new long[3];
    private int breakingNewsState;
    private int preRollAudioState;
    private boolean breakingNewsPlayed;
    private boolean audioAdPlayed;
    private boolean adVideoDisplayed;

    public void setAppContext(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("StateController", Context.MODE_PRIVATE);
    }

    public void load() {
        for (int i = 0; i < NAMES.length; i++) {
            // Missing keys read as 0, so with nothing stored every kind counts as due.
            lastRequest[i] = prefs.getLong("lastRequest" + NAMES[i], 0);
            interval[i] = prefs.getLong("interval" + NAMES[i], 0);
        }
    }

    private void setLastRequest(int i, long time) {
        lastRequest[i] = time;
        store("lastRequest" + NAMES[i], time);
    }

    private void setInterval(int i, long millis) {
        interval[i] = millis;
        store("interval" + NAMES[i], millis);
    }

    private void store(String key, long value) {
        // Before setAppContext the new value is kept in memory only.
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    private boolean isItTime(int i) {
        // Example: a last request at 100000 with interval 60000 becomes due once elapsedRealtime
        // reaches 160000; a last request of 0 is due at once.
        return lastRequest[i] == 0 || SystemClock.elapsedRealtime() >= lastRequest[i] + interval[i];
    }

    /** Playback stopped or changed: the next radio start goes through news and pre-roll again. */
    public void clearOnResume() {
        // Only the states are reset; request times and intervals stay, so the interval check still
        // limits new requests.
        breakingNewsState = 0;
        preRollAudioState = 0;
    }

    public int getBreakingNewsState() {
        return breakingNewsState;
    }

    public void setBreakingNewsState(int state) {
        breakingNewsState = state;
    }

    public int getPreRollAudioState() {
        return preRollAudioState;
    }

    public void setPreRollAudioState(int state) {
        preRollAudioState = state;
    }

    public boolean isProcessingBreakingNews() {
        // States 1 to 4 (requesting, received, failed, playing) count as in progress; 0, 5, 6 and
        // any other value do not.
        return breakingNewsState >= 1 && breakingNewsState <= 4;
    }

    public boolean isProcessingPreRollAudio() {
        return preRollAudioState >= 1 && preRollAudioState <= 4;
    }

    public boolean isItTimeToBreakingNews() {
        return isItTime(NEWS);
    }

    public boolean isItTimeToPreRollAudio() {
        return isItTime(PRE_ROLL);
    }

    public long getLastRequestBreakingNewsTime() {
        return lastRequest[NEWS];
    }

    public void setLastRequestBreakingNewsTime(long time) {
        setLastRequest(NEWS, time);
    }

    public long getLastRequestPreRollAudioTime() {
        return lastRequest[PRE_ROLL];
    }

    public void setLastRequestPreRollAudioTime(long time) {
        setLastRequest(PRE_ROLL, time);
    }

    public void setLastRequestInstreamaticTime(long time) {
        setLastRequest(INSTREAMATIC, time);
    }

    public long getRequestIntervalForBreakingNews() {
        return interval[NEWS];
    }

    public long getRequestIntervalForPreRollAudio() {
        return interval[PRE_ROLL];
    }

    public void setUpdateIntervalForBreakingNews(long millis) {
        setInterval(NEWS, millis);
    }

    public void setUpdateIntervalForPreRollAudio(long millis) {
        setInterval(PRE_ROLL, millis);
    }

    public void setUpdateIntervalForInstreamtic(long millis) {
        setInterval(INSTREAMATIC, millis);
    }

    public boolean isBreakingNewsPlayed() {
        return breakingNewsPlayed;
    }

    public void setBreakingNewsPlayed(boolean played) {
        breakingNewsPlayed = played;
    }

    public void setAudioAdPlayed(boolean played) {
        audioAdPlayed = played;
    }

    public boolean isAdVideoDisplayed() {
        return adVideoDisplayed;
    }
}
