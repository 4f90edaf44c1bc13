// Stand-in for the shaded Apache HttpClient RequestConfig (not served by a reachable registry).
package com.axhive.apachehttp.client.config;

/** Timeouts (ms, 0 = none) and redirect setting of requests. */
public final class RequestConfig {

    public final int socketTimeout;
    public final int connectTimeout;
    public final boolean redirectsEnabled;

    private RequestConfig(Builder b) {
        socketTimeout = b.socketTimeout;
        connectTimeout = b.connectTimeout;
        redirectsEnabled = b.redirectsEnabled;
    }

    public static Builder custom() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Both timeouts default to 0, which means no timeout, while Apache's builder starts them
         * at -1.
         */
        private int socketTimeout;
        private int connectTimeout;
        private boolean redirectsEnabled = true;

        public Builder setSocketTimeout(int ms) {
            socketTimeout = ms;
            return this;
        }

        public Builder setConnectTimeout(int ms) {
            connectTimeout = ms;
            return this;
        }

        public Builder setRedirectsEnabled(boolean enabled) {
            redirectsEnabled = enabled;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(this);
        }
    }
}
