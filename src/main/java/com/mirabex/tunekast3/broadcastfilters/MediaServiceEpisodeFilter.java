/*
 * Handles episode playback events and is the base for other episode-like players, which pass their
 * own filter context and UI category. While isEpisodePreRoll holds, the playing media is the
 * episode's pre-roll: its natural end starts the episode through callEpisodePlay, any other stop
 * marks the pre-roll request complete. For the episode itself, pause and stop save the play
 * position through the onEpisodeStopped hook, and a natural end calls onEpisodeEnded.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/** An episode (context 1) and its pre-roll: UI category 20, play positions kept per episode. */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {
    /**
     * First argument of every updateUi call in this filter and its subclasses; 20 for plain
     * episodes.
     */
    protected final int category;

    public MediaServiceEpisodeFilter(AudioServiceController controller) {
        this(controller, 1, 20);
    }

    protected MediaServiceEpisodeFilter(AudioServiceController controller, int filterContext, int category) {
        super(controller, filterContext);
        this.category = category;
    }

    @Override
    protected boolean onBuffering() {
        controller.updateUi(category, 50);
        return true;
    }

    @Override
    protected boolean onStart() {
        if (isEpisodePreRoll()) {
            controller.onPreRollAudioStarted();
        }
        controller.updateUi(category, 10);
        return true;
    }

    @Override
    public boolean onPauseNative(int position) {
        controller.saveLastEpisodePosition(position);
        controller.updateUi(category, 20);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        controller.updateUi(category, 25);
        return true;
    }

    @Override
    protected boolean onStop(int stopContext, int position) {
        boolean ended = endedByItself(stopContext);
        if (isEpisodePreRoll()) {
            if (ended) {
                // Returns early so the episode now starting gets neither the stopped UI code 30
                // nor the onEpisodeEnded hook.
                controller.callEpisodePlay(true);
                return true;
            }
            // Marking the request complete makes isEpisodePreRoll false for later events, so they
            // are treated as the episode's own.
            controller.getEpisodeInfo().setPrerollRequest(AudioServiceController.EpisodeInfo.PREROLL_REQUEST_COMPLETE);
        } else {
            onEpisodeStopped(ended, position);
        }
        controller.updateUi(category, 30);
        if (ended) {
            onEpisodeEnded();
        }
        return true;
    }

    /**
     * On a natural end 0 is stored instead of the stop position; on a stop by call or to give way
     * the stop position is kept.
     */
    protected void onEpisodeStopped(boolean ended, int position) {
        controller.saveLastEpisodePosition(ended ? 0 : position);
    }

    /**
     * Called after the UI update when the episode ended by itself; does nothing here so subclasses
     * can add a follow-up.
     */
    protected void onEpisodeEnded() {
    }
}
