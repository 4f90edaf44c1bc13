/*
 * Drives the breaking news sequence in filter context 4, keeping the controller's
 * breaking-news-playing flag set while an item plays and sending category 10 UI codes. An item
 * that ends by itself or fails asks the controller for the next one through playBreakingNews; a
 * stop by call or to give way reports the sequence finished instead.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/** Breaking news before the stream (context 4): each item that ends leads to the next, then to the stream. */
public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {

    public MediaServiceBreakingNewsFilter(AudioServiceController controller) {
        super(controller, 4);
    }

    @Override
    protected boolean onBuffering() {
        controller.updateUi(10, 50);
        return true;
    }

    @Override
    protected boolean onStart() {
        controller.setBreakingNewsPlaying(true);
        controller.updateUi(10, 10);
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        // Cleared before either branch, so the flag is false both when the next item is requested
        // and when the sequence is closed.
        controller.setBreakingNewsPlaying(false);
        if (endedByItself(stopContext)) {
            controller.playBreakingNews();
        } else {
            controller.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        controller.updateUi(10, 30);
        return true;
    }
}
