// Stand-in for Google Mobile Ads LoadAdError (plain value class, no ad network is reached).
package com.google.android.gms.ads;

/** The error given to AdListener.onAdFailedToLoad. */
public class LoadAdError extends AdError {

    private final AdError cause;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.cause = cause;
    }

    public AdError getCause() {
        return cause;
    }
}
