// Stand-in for the shaded Apache HttpClient LaxRedirectStrategy (not served by a reachable registry).
package com.axhive.apachehttp.impl.client;

/** Follows every 3xx answer that carries a Location, across http and https. */
public class LaxRedirectStrategy {

    public boolean isRedirected(int statusCode, String location) {
        // Unlike HttpClient, this also follows 300 and 305.
        return statusCode >= 300 && statusCode < 400 && statusCode != 304 && location != null;
    }
}
