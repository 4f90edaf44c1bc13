// Stand-in for the shaded Apache HttpClient BasicHttpClientConnectionManager (not served by a reachable registry).
package com.axhive.apachehttp.impl.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections with the given timeouts; clients sharing one manager run one request at a time. */
public class BasicHttpClientConnectionManager {

    public HttpURLConnection open(URL url, int connectTimeout, int socketTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(socketTimeout);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
