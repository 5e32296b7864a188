/*
 * Process-wide singleton that supplies the key managers and trust managers for TLS. init builds
 * the trust manager from the local trust store and the key managers from the local key store, both
 * obtained through KeyStoreGenerator with its derived password. The key store is regenerated once
 * if it cannot be loaded. The instance is created eagerly in the static block, and init must
 * succeed before getKeyManagers returns anything but null.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SecurityManagerFactory {
    private static final String KEY_STORE_TYPE = "BKS";
    private static final String TRUST_STORE_TYPE = "BKS";
    private static final String BKS_KEYSTORE = "BKS";
    private static final String KEY_MANAGER_TYPE;
    static final String TRUST_MANAGER_TYPE;
    private static SecurityManagerFactory instance;
    private static final String TAG = "SecurityManagerFactory";
    /**
     * Set only after the key managers are built, so a failed init leaves it false and the next
     * init call repeats the whole setup, the trust manager included.
     */
    private static boolean isInitialized;
    private KeyManager[] keyManagers;
    private SecureX509TrustManager trustManager = new SecureX509TrustManager();

    private SecurityManagerFactory() {
    }

    /**
     * Never null, because the static block creates the instance when the class loads; synchronized
     * adds no laziness.
     */
    public static synchronized SecurityManagerFactory getInstance() {
        return instance;
    }

    private static InputStream getKeyStore(Context ctx) throws FileNotFoundException {
        File storeFile = KeyStoreGenerator.getKeyStorePath(ctx);
        return new FileInputStream(storeFile);
    }

    static InputStream getTrustStore(Context ctx) throws FileNotFoundException {
        File storeFile = KeyStoreGenerator.getTrustStorePath(ctx);
        return new FileInputStream(storeFile);
    }

    public final KeyManager[] getKeyManagers() {
        return this.keyManagers;
    }

    /**
     * Each call returns a new one-element array wrapping the same trust manager.
     */
    public final TrustManager[] getTrustManagers() {
        return new X509TrustManager[]{this.trustManager};
    }

    /**
     * synchronized on the instance, so concurrent calls run one after another and only the first
     * successful one does work.
     */
    public synchronized final void init(Context ctx) {
        if (!isInitialized) {
            this.trustManager.init(ctx);

            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KEY_MANAGER_TYPE);
                KeyStore keyStore = this.loadKeyStore(ctx);
                // Same recovery as the trust store: delete and regenerate the key store, then load
                // once more.
                if (keyStore == null) {
                    Log.warning(TAG, "Recreating keystore");
                    KeyStoreGenerator.clearKeyStore(ctx);
                    keyStore = this.loadKeyStore(ctx);
                }

                // The key entry was stored with the same password as the store, so one password
                // unlocks both.
                keyManagerFactory.init(keyStore, KeyStoreGenerator.getPassword(ctx).toCharArray());
                this.keyManagers = keyManagerFactory.getKeyManagers();
                isInitialized = true;
                Log.info(TAG, "Finished initializing SecurityManagerFactory");
            } catch (Exception e) {
                Log.error(TAG, "Failed to initialize SecurityManagerFactory ", e);
            }
        }

    }

    /**
     * Returns null on any open or load failure so init can recreate the store; the stream is
     * closed in every case.
     */
    private KeyStore loadKeyStore(Context ctx) {
        KeyStore bks = null;
        InputStream fis = null;

        try {
            bks = KeyStore.getInstance(KEY_STORE_TYPE);
            fis = getKeyStore(ctx);
            bks.load(fis, KeyStoreGenerator.getPassword(ctx).toCharArray());
        } catch (Exception e) {
            Log.error(TAG, "Failed to load keystore", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException closeError) {
                    Log.error(TAG, "Failed to close keystore file while initializing TrustManagerFactory ", closeError);
                }
            }

        }

        return bks;
    }

    static {
        // The manager algorithms are the platform defaults, read once when the class loads.
        KEY_MANAGER_TYPE = KeyManagerFactory.getDefaultAlgorithm();
        TRUST_MANAGER_TYPE = TrustManagerFactory.getDefaultAlgorithm();
        instance = new SecurityManagerFactory();
        isInitialized = false;
    }
}
