// Stand-in for the shaded Apache HttpClient HttpGet (not served by a reachable registry).
package com.axhive.apachehttp.client.methods;

/** A GET request for one URL. */
public class HttpGet {

    private final String uri;

    public HttpGet(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }
}
