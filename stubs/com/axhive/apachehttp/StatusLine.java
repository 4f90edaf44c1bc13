// Stand-in for the shaded Apache HttpClient StatusLine (not served by a reachable registry).
package com.axhive.apachehttp;

/** Status code of a response. */
public class StatusLine {

    private final int statusCode;

    public StatusLine(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
