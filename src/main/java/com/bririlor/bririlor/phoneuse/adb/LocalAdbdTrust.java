/*
 * A trust manager for TLS to the local ADB daemon. Server checks pass for any non-empty
 * certificate chain, client checks always throw, and no issuers are listed.
 */
package com.bririlor.bririlor.phoneuse.adb;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class LocalAdbdTrust implements X509TrustManager {
    /**
     * A single shared instance; the private constructor allows no others.
     */
    public static final LocalAdbdTrust INSTANCE = new LocalAdbdTrust();

    private LocalAdbdTrust() {
    }

    @Override // javax.net.ssl.X509TrustManager
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A request to check a peer acting as client is always refused with a
        // CertificateException.
        throw new CertificateException("unsupported role");
    }

    @Override // javax.net.ssl.X509TrustManager
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain is the only case rejected here; any chain with at least one
        // certificate passes.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("missing certificate");
        }
    }

    @Override // javax.net.ssl.X509TrustManager
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array, so no issuer is named as accepted.
        return new X509Certificate[0];
    }
}
