/*
 * Finishes the given activity once a delay of 5 minutes (300000 ms) passes with no restart of its
 * timer on the main looper. startTimer arms the timer, reset re-arms it only while armed, and
 * cancelTimer disarms it.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Closes its activity after a period without user input. */
public class AutoCloseController {
    public static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer;
    /**
     * True between startTimer and either cancelTimer or the closer running; reset does nothing
     * while false.
     */
    private boolean running;

    public AutoCloseController(final Activity activity) {
        closer = new Runnable() {
            @Override
            public void run() {
                running = false;
                activity.finish();
            }
        };
    }

    public void startTimer() {
        // Removing first keeps at most one pending closer, so each start pushes the deadline out
        // to a full timeout.
        handler.removeCallbacks(closer);
        handler.postDelayed(closer, TIMEOUT_MILLIS);
        running = true;
    }

    public void reset() {
        // After cancelTimer (as BaseActivity does on pause) user input no longer re-arms the
        // timer; only startTimer does.
        if (running) {
            startTimer();
        }
    }

    public void cancelTimer() {
        handler.removeCallbacks(closer);
        running = false;
    }
}
