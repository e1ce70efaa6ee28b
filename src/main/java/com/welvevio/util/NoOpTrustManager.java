/*
 * Implements X509TrustManager with check methods that return without throwing, so no certificate
 * chain is rejected. TrustAllSocketFactory installs it in its SSLContext.
 */
package com.welvevio.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class NoOpTrustManager implements X509TrustManager {

    @Override
    final public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // NOOP
    }

    @Override
    final public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // NOOP
    }

    @Override
    final public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
