/*
 * Builds the HTTP client that PayControl passes to its time source. It creates a fresh client over
 * a default transport, then sets redirects off, connect, read and total timeouts of 20000, buffer
 * size 8192, HTTP/2 disabled and keep-alive off.
 */
package com.altatro.paycontrol.sdk.v2;

import android.content.Context;

import unnamed.ClientSettings;
import unnamed.DefaultTransport;
import unnamed.HttpClient;
import unnamed.HttpClientImpl;
import unnamed.HttpParams;
import unnamed.ProtocolSettings;
import unnamed.TimeoutSettings;

final class HttpClientFactory {

    static HttpClient createClient(Context context) {
        HttpClient client = newClient();
        configureClient(client);
        return client;
    }

    private static HttpClient newClient() {
        return new HttpClientImpl(new DefaultTransport());
    }

    private static void configureClient(HttpClient client) {
        HttpParams params = client.getParams();
        ClientSettings.setFollowRedirects(params, false);
        ClientSettings.setConnectTimeout(params, 20000);
        ClientSettings.setReadTimeout(params, 20000);
        ClientSettings.setBufferSize(params, 8192);
        TimeoutSettings.setTotalTimeout(params, 20000L);
        ProtocolSettings.setHttp2Enabled(params, false);
        ProtocolSettings.setKeepAlive(params, false);
    }

}
