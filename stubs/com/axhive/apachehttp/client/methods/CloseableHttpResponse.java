// Stand-in for the shaded Apache HttpClient CloseableHttpResponse (not served by a reachable registry).
package com.axhive.apachehttp.client.methods;

import com.axhive.apachehttp.StatusLine;

/** A completed response; its body has already been read and discarded. */
public class CloseableHttpResponse {

    private final StatusLine statusLine;

    public CloseableHttpResponse(StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }
}
