package com.altatro.paycontrol.sdk.v2;

import java.io.IOException;
import java.net.HttpURLConnection;

import unnamed.HttpClient;

/**
 * Reads the network time from the "Date" header of a server's response.
 */
class HttpTimeSource {

    /** The server asked for the time. */
    static String timeUrl = "https://www.google.com";

    private final HttpClient client;

    HttpTimeSource(HttpClient client) {
        this.client = client;
    }

    /** Milliseconds since the epoch as the server gives them; throws when there is no usable answer. */
    long fetchTimeMillis() throws IOException {
        // HEAD is enough, since only the response headers are read.
        HttpURLConnection connection = client.open(timeUrl, "HEAD");
        try {
            Logger.logError("HttpTimeSource", "Response Code : " + connection.getResponseCode());
            long date = connection.getHeaderFieldDate("Date", 0);
            // getHeaderFieldDate returns the default 0 when the header is missing or cannot be
            // parsed, so a non-positive value means there is no usable time.
            if (date <= 0) {
                throw new IOException("No Date header in response");
            }
            return date;
        } finally {
            connection.disconnect();
        }
    }
}
