/*
 * A single place where every edge-server connection is opened; for a URL that is not HTTPS, the
 * cast fails with ClassCastException.
 */
package com.quavanex.slclassic;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Opens the HTTPS connections to the edge server; callers check the URL and set every option. */
final class ClassicEdgeTransport {
    private ClassicEdgeTransport() {
    }

    static HttpsURLConnection open(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }
}
