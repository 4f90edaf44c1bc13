// Stand-in for the shaded Apache HttpClient CloseableHttpClient (not served by a reachable registry): over HttpURLConnection.
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.StatusLine;
import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Runs GET requests, following redirects per the strategy, and reads the body to the end. */
public class CloseableHttpClient {

    /**
     * Caps redirects at 10, where Apache's default RequestConfig allows 50.
     */
    private static final int MAX_REDIRECTS = 10;

    private final BasicHttpClientConnectionManager manager;
    private final RequestConfig config;
    private final LaxRedirectStrategy redirectStrategy;
    private volatile boolean closed;

    CloseableHttpClient(BasicHttpClientConnectionManager manager, RequestConfig config, LaxRedirectStrategy strategy) {
        this.manager = manager;
        this.config = config;
        this.redirectStrategy = strategy;
    }

    public CloseableHttpResponse execute(HttpGet request) throws IOException {
        if (closed) {
            throw new IllegalStateException("Connection pool shut down");
        }
        // Concurrent calls on one manager wait here, while Apache's basic manager throws
        // IllegalStateException on a second lease.
        synchronized (manager) {
            URL url = new URL(request.getURI());
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection conn = manager.open(url, config.connectTimeout, config.socketTimeout);
                try {
                    int code = conn.getResponseCode();
                    String location = conn.getHeaderField("Location");
                    drain(conn);
                    if (config.redirectsEnabled && redirectStrategy != null && redirects < MAX_REDIRECTS
                            && redirectStrategy.isRedirected(code, location)) {
                        url = new URL(url, location);
                        continue;
                    }
                    return new CloseableHttpResponse(new StatusLine(code));
                } finally {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Only sets the flag, while Apache's close also shuts down the connection manager.
     */
    public void close() {
        closed = true;
    }

    private static void drain(HttpURLConnection conn) {
        try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            byte[] buf = new byte[4096];
            while (in != null && in.read(buf) != -1) {
                continue;
            }
        } catch (IOException ignored) {
            // the status is known; an unreadable body does not change it
        }
    }
}
