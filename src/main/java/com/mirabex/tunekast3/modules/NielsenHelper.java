/*
 * Tracks whether measurement is running and reports each state change to a single listener.
 * initializeSdk sets the listener and starts only when an opt-out URL is configured. stop reports
 * once, and only after a successful start.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/** Stand-in for the Nielsen measurement SDK: configured by config nielsenOptOutUrl, sends nothing. */
@Singleton
public class NielsenHelper {
    public static final int EVENT_NOT_CONFIGURED = 0;
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_STOPPED = 2;

    public interface NielsenEventListener {
        void onEvent(long eventCode, int eventType, String description);
    }

    @Inject
    private Config config;
    private NielsenEventListener listener;
    private boolean running;

    public String getOptOutUrl() {
        String url = config.getProperty("nielsenOptOutUrl");
        // A missing property and one made only of blanks both give an empty string, which isValid
        // treats as not configured.
        return url != null ? url.trim() : "";
    }

    public boolean isValid() {
        return !getOptOutUrl().isEmpty();
    }

    public synchronized void initializeSdk(Context context, NielsenEventListener eventListener) {
        listener = eventListener;
        // Calling this again replaces the listener and re-evaluates the configuration.
        running = isValid();
        notify(running ? EVENT_STARTED : EVENT_NOT_CONFIGURED,
                running ? "measurement stand-in started (no data is sent)" : "not configured");
    }

    public synchronized void stop(Context context) {
        if (running) {
            running = false;
            notify(EVENT_STOPPED, "measurement stopped");
        }
    }

    private void notify(int code, String description) {
        if (listener != null) {
            // The event type passed is always 0; the code carries the state.
            listener.onEvent(code, 0, description);
        }
    }
}
