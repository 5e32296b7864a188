/*
 * Checks peer certificates in two stages: the leaf certificate is first checked by the platform
 * trust manager built from the local BKS trust store. If that check throws CertificateException,
 * the full chain goes to SimpleX509TrustManager, whose result stands. init must run first to build
 * the local manager, and it rebuilds the trust store once if loading fails.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SecureX509TrustManager implements X509TrustManager {
    /**
     * Stays null if init never ran or failed, and every check method then throws
     * NullPointerException.
     */
    private X509TrustManager localTrustManager = null;
    private X509TrustManager simpleTrustManager = new SimpleX509TrustManager();

    SecureX509TrustManager() {
    }

    public void init(Context ctx) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(SecurityManagerFactory.TRUST_MANAGER_TYPE);
            KeyStore trustStore = this.loadTrustStore(ctx);
            // On a load failure the store file is deleted and regenerated empty, then loaded once
            // more; a second null reaches TrustManagerFactory.init unchanged.
            if (trustStore == null) {
                Log.warning("SecurityManagerFactory", "Recreating truststore");
                KeyStoreGenerator.clearTrustStore(ctx);
                trustStore = this.loadTrustStore(ctx);
            }

            trustManagerFactory.init(trustStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers != null) {
                // Only the first X509TrustManager the factory returns is kept.
                for (TrustManager trustManager : trustManagers) {
                    if(trustManager instanceof X509TrustManager) {
                        this.localTrustManager = (X509TrustManager)trustManager;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.error("SecurityManagerFactory", "Failed to initialize TrustManagerFactory ", e);
        }
    }

    /**
     * Returns null on any load failure, including a wrong password, which is how init detects that
     * the store must be recreated.
     */
    private KeyStore loadTrustStore(Context ctx) {
        KeyStore bks = null;
        InputStream fis = null;

        try {
            bks = KeyStore.getInstance("BKS");
            fis = SecurityManagerFactory.getTrustStore(ctx);
            bks.load(fis, KeyStoreGenerator.getPassword(ctx).toCharArray());
        } catch (Exception e) {
            Log.error("SecurityManagerFactory", "Failed to load truststore", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException closeError) {
                    Log.error("SecurityManagerFactory", "Failed to close truststore file while initializing TrustManagerFactory ", closeError);
                }
            }

        }

        return bks;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Only the leaf is checked, so the local store must hold that certificate itself, not
            // just an issuer above it; an empty chain throws ArrayIndexOutOfBoundsException, which
            // the catch below does not handle.
            X509Certificate leafCertificate = chain[0];
            X509Certificate[] cert = new X509Certificate[]{leafCertificate};
            this.localTrustManager.checkClientTrusted(cert, authType);
        } catch (CertificateException e) {
            // Only CertificateException falls back; other exceptions from the local manager
            // propagate.
            this.simpleTrustManager.checkClientTrusted(chain, authType);
        }

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try {
                X509Certificate leafCertificate = chain[0];
                X509Certificate[] cert = new X509Certificate[]{leafCertificate};
                this.localTrustManager.checkServerTrusted(cert, authType);
            } catch (CertificateException e) {
                this.simpleTrustManager.checkServerTrusted(chain, authType);
            }
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Reports the issuers of the local store only, not those of the fallback manager.
        return this.localTrustManager.getAcceptedIssuers();
    }
}
