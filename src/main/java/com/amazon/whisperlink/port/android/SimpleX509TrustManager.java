/*
 * Accepts every chain without inspecting it: both check methods only write an info log and return
 * without throwing. It reports no accepted issuers by returning null. SecureX509TrustManager hands
 * chains to it when its store-backed check fails.
 */
package com.amazon.whisperlink.port.android;

import com.amazon.whisperlink.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class SimpleX509TrustManager implements X509TrustManager {

    SimpleX509TrustManager() {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        Log.info("SecurityManagerFactory", "SimpleX509TrustManager.checkClientTrusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        Log.info("SecurityManagerFactory", "SimpleX509TrustManager.checkServerTrusted");
    }

    public X509Certificate[] getAcceptedIssuers() {
        Log.info("SecurityManagerFactory", "SimpleX509TrustManager.getAcceptedIssuers");
        return null;
    }
}
