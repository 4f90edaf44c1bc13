package com.mirabex.tunekast3.utils.ads;

/** Interstitial events: 1 received, 2 failed to receive, 4 failed to show, 5 started, 6 closed, 9 no more providers. */
public interface AdStatusListener {
    int RECEIVED = 1, FAILED_TO_RECEIVE = 2, FAILED_TO_SHOW = 4, STARTED = 5, CLOSED = 6, NO_MORE_PROVIDERS = 9;
    /** Return value of onStatusChanged(RECEIVED, ...) that shows the ad now. */
    int DISPLAY = 101;

    /**
     * For events from InterstitialController, args holds the provider name. The return value is
     * only checked for RECEIVED.
     */
    int onStatusChanged(int status, Object... args);
}
