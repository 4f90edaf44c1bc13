// Stand-in for Google Mobile Ads LoadAdError (plain class, no ad network is reached).
package com.google.android.gms.ads;

/** The error given to AdListener.onAdFailedToLoad. */
public class LoadAdError extends AdError {

    /**
     * Every argument is dropped here, while the real LoadAdError keeps them for its getters.
     */
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
    }
}
