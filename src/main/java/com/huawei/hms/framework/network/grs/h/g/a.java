/*
 * Supplies TLS parts for network calls: one shared hostname verifier, and an SSLSocketFactory
 * built from a BKS keystore asset. The asset's name is GrsApp.getInstance().getBrand("/") followed
 * by grs_sp.bks. I/O and TLS setup failures are rethrown as AssertionError, so a missing asset
 * stops the caller instead of returning null.
 */
package com.huawei.hms.framework.network.grs.h.g;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import unnamed.GrsHostnameVerifier;
import unnamed.TrustKeyStore;
import unnamed.TrustSocketFactory;

public class a {
    private static final HostnameVerifier a = new GrsHostnameVerifier();

    public static HostnameVerifier a() {
        return a;
    }

    public static SSLSocketFactory a(Context context) {
        try {
            InputStream keyStoreInputStream = context.getAssets()
                    .open(GrsApp.getInstance().getBrand("/") + "grs_sp.bks");
            TrustKeyStore trustKeyStore = new TrustKeyStore(keyStoreInputStream, "");
            return new TrustSocketFactory(trustKeyStore);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new AssertionError(e);
        }
    }
}
