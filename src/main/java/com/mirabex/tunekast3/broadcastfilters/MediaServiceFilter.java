package com.mirabex.tunekast3.broadcastfilters;

import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Turns the media service events of one play context into the controller's next step. Each on* returns
 * true when it handled the event. Stop contexts: 0 stopped by a call, 2 stopped to pause or give way,
 * anything else: the media ended by itself (3: it failed).
 */
public abstract class MediaServiceFilter {
    /**
     * Values of stopContext. The names follow the class comment.
     */
    public static final int STOP_BY_CALL = 0;
    public static final int STOP_TO_GIVE_WAY = 2;
    public static final int STOP_ON_ERROR = 3;

    protected final AudioServiceController controller;
    private final int filterContext;

    protected MediaServiceFilter(AudioServiceController controller, int filterContext) {
        this.controller = controller;
        this.filterContext = filterContext;
    }

    public int getFilterContext() {
        return filterContext;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Every stop context other than 0 and 2 counts as a natural end, including 3 (failure) and any
     * unknown value.
     */
    protected static boolean endedByItself(int stopContext) {
        return stopContext != STOP_BY_CALL && stopContext != STOP_TO_GIVE_WAY;
    }

    /** The episode's own pre-roll plays in the episode's context (the state stays "started" while the episode follows). */
    protected boolean isEpisodePreRoll() {
        // The pre-roll is playing while the request is STARTED and the service plays a URL other
        // than the episode's. Once the episode's URL plays, the events belong to the episode.
        AudioServiceController.EpisodeInfo info = controller.getEpisodeInfo();
        return info.getPrerollRequest() == AudioServiceController.EpisodeInfo.PREROLL_REQUEST_STARTED
                && !TextUtils.equals(info.getEpisodeUrl(), controller.getCurrentServiceUrl());
    }

    /**
     * The default hooks return false, so an event stays unhandled unless a subclass overrides the
     * hook.
     */
    protected boolean onBuffering() {
        return false;
    }

    protected boolean onStart() {
        return false;
    }

    protected boolean onStop(int stopContext, int position) {
        return false;
    }

    /**
     * Buffering events from every player go to one hook, so a subclass handles each kind of event
     * once.
     */
    public boolean onBufferingNative() {
        return onBuffering();
    }

    public boolean onBufferingClib() {
        return onBuffering();
    }

    public boolean onBufferingTriton() {
        return onBuffering();
    }

    /**
     * The percent is ignored here, and a stream buffering event counts as plain buffering.
     */
    public boolean onStreamBuffering(int percent) {
        return onBuffering();
    }

    /**
     * Buffering percent updates are unhandled unless a subclass overrides this.
     */
    public boolean onBufferingPercentNative(int percent) {
        return false;
    }

    public boolean onStartNative() {
        return onStart();
    }

    public boolean onStartClib() {
        return onStart();
    }

    public boolean onStartTriton() {
        return onStart();
    }

    public boolean onStopNative(int stopContext, int position) {
        return onStop(stopContext, position);
    }

    public boolean onStopClib(int stopContext) {
        // A Clib stop carries no position, so -1 is passed in its place.
        return onStop(stopContext, -1);
    }

    public boolean onStopTriton(int stopContext, int position) {
        return onStop(stopContext, position);
    }

    public boolean onPauseNative(int position) {
        return false;
    }

    public boolean onResumeNative() {
        return false;
    }
}
