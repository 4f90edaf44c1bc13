// Stand-in for Google Mobile Ads AdListener (plain class, no ad network is reached).
package com.google.android.gms.ads;

/** Ad lifecycle callbacks; each one does nothing unless overridden. */
public abstract class AdListener {

    /**
     * Real AdListener also has onAdClicked and onAdImpression, which this stub lacks.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
