/*
 * Handles media events while the audio ad before the stream plays (filter context 2), sending
 * updateUi category 10 with code 50 on buffering, 10 on start and 30 on pause, and telling the
 * controller when the ad starts and finishes. Every handler returns true, so the base filter's
 * per-player dispatchers report these events as handled.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/** The audio ad before the stream (context 2): when it ends by itself the stream starts. */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

    public MediaServiceAdBeforeStreamFilter(AudioServiceController controller) {
        super(controller, 2);
    }

    @Override
    protected boolean onBuffering() {
        controller.updateUi(10, 50);
        return true;
    }

    @Override
    protected boolean onStart() {
        controller.onPreRollAudioStarted();
        controller.updateUi(10, 10);
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        boolean ended = endedByItself(stopContext);
        // The last two flags are opposites: an ad that ended by itself (any stop context but 0 or
        // 2, so an error stop 3 counts too) passes true, false; one stopped by a call or to give
        // way passes false, true.
        controller.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, ended, !ended);
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        controller.updateUi(10, 30);
        return true;
    }
}
