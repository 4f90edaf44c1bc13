// Stand-in for the shaded Apache HttpClient HttpClientBuilder (not served by a reachable registry).
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;

/** Builds a CloseableHttpClient. */
public class HttpClientBuilder {

    private BasicHttpClientConnectionManager connectionManager;
    private RequestConfig config = RequestConfig.custom().build();
    private LaxRedirectStrategy redirectStrategy = new LaxRedirectStrategy();

    public static HttpClientBuilder create() {
        return new HttpClientBuilder();
    }

    public HttpClientBuilder setConnectionManager(BasicHttpClientConnectionManager manager) {
        connectionManager = manager;
        return this;
    }

    public HttpClientBuilder setDefaultRequestConfig(RequestConfig config) {
        this.config = config;
        return this;
    }

    public HttpClientBuilder setRedirectStrategy(LaxRedirectStrategy strategy) {
        redirectStrategy = strategy;
        return this;
    }

    public CloseableHttpClient build() {
        // Without a manager set, this makes a basic one, while Apache's builder makes a pooling
        // manager.
        return new CloseableHttpClient(connectionManager != null ? connectionManager
                : new BasicHttpClientConnectionManager(), config, redirectStrategy);
    }
}
