/*
 * Creates and locates the BKS key store and trust store files under the app's files directory. The
 * key store is generated on first use with a fresh RSA key pair and a self-signed certificate, and
 * the trust store starts empty. Both are protected by a password derived from device and package
 * values. The resolved files are cached in static fields until a clear call deletes the file and
 * resets the cache, so the next path lookup regenerates it.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;
import android.os.Build;

import com.amazon.whisperlink.util.EncryptionUtil;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyStoreGenerator {
    private static final String KEYSTORE_TYPE = "BKS";
    private static final String KEYSTORE_NAME = "KeyStore.ks";
    private static final String TRUSTSTORE_NAME = "TrustStore.ks";
    private static final String KEYSTORE_ROOT = "keystores";
    private static final String TAG = "KeyStoreGenerator";
    private static final String KEY_GEN_ALG = "RSA";
    private static final String SIGNATURE_ALG = "MD5WithRSA";
    /**
     * Null until the first path lookup; once set, the cached file is returned without checking
     * that it still exists.
     */
    private static File keystoreFile = null;
    private static File truststoreFile = null;
    /**
     * Caches one derived password per package name, so the hash and encoding run once for each
     * package.
     */
    private static Map<String, String> pwdMap = new ConcurrentHashMap<>();

    /**
     * Both store files and the key entry use this password, so any change to its derivation makes
     * existing stores unreadable.
     */
    static String getPassword(Context context) {
        String pkgName = context.getApplicationInfo().packageName;
        String retValue = pwdMap.get(pkgName);
        if (retValue == null) {
            StringBuilder pwdBuilder = new StringBuilder();
            if ("android_id".equalsIgnoreCase("android_id")) {
                pwdBuilder.append(Build.SERIAL);
            } else {
                pwdBuilder.append("android_id");
            }

            // The password is the String hashCode of the serial followed by the package name,
            // written as 4 big-endian bytes and base64-encoded.
            pwdBuilder.append(pkgName);
            int hashValue = pwdBuilder.toString().hashCode();
            byte[] hashBytes = ByteBuffer.allocate(4).putInt(hashValue).array();
            retValue = EncryptionUtil.base64Encode(hashBytes);
            pwdMap.put(pkgName, retValue);
        }

        return retValue;
    }

    static File getKeyStorePath(Context applicationContext) throws FileNotFoundException {
        if (keystoreFile == null) {
            File keyStore = new File(getKeyStoreRoot(applicationContext), KEYSTORE_NAME);
            if (!keyStore.exists()) {
                // Only the key store gets distinguished-name values; they become both the issuer
                // and the subject of its certificate.
                keystoreFile = generateKeyStore(applicationContext, getPassword(applicationContext), "WP", "ExampleOrg", "ExampleUnit", "Exampleville", "CA", "USA");
            } else {
                keystoreFile = keyStore;
            }
        }

        return keystoreFile;
    }

    static File getTrustStorePath(Context applicationContext) throws FileNotFoundException {
        if (truststoreFile == null) {
            File trustStore = new File(getKeyStoreRoot(applicationContext), TRUSTSTORE_NAME);
            if (!trustStore.exists()) {
                // Passing null certificates writes an empty trust store.
                truststoreFile = generateTrustStore(applicationContext, getPassword(applicationContext), null);
            } else {
                truststoreFile = trustStore;
            }
        }

        return truststoreFile;
    }

    /**
     * If no key store exists yet, getKeyStorePath first generates one, which this call then
     * deletes.
     */
    static void clearKeyStore(Context applicationContext) throws FileNotFoundException {
        getKeyStorePath(applicationContext).delete();
        keystoreFile = null;
    }

    static void clearTrustStore(Context applicationContext) throws FileNotFoundException {
        getTrustStorePath(applicationContext).delete();
        truststoreFile = null;
    }

    /**
     * mkdirs may fail silently, so the following check decides: the path must exist and be a
     * directory, or FileNotFoundException is thrown.
     */
    private static File getKeyStoreRoot(Context applicationContext) throws FileNotFoundException {
        File retDir = new File(applicationContext.getFilesDir(), KEYSTORE_ROOT);
        if (!retDir.exists()) {
            retDir.mkdirs();
        }

        if (retDir.exists() && !retDir.isFile()) {
            return retDir;
        } else {
            throw new FileNotFoundException(retDir.getAbsolutePath() + "directory not found");
        }
    }

    private static File generateKeyStore(Context context, String password, String CN, String O, String OU, String L, String ST, String C) {
        // Security.addProvider does nothing and returns -1 when the provider is already installed,
        // so repeat calls are harmless.
        Security.addProvider(new BouncyCastleProvider());

        KeyPairGenerator keyGen;
        KeyPair keyPair;
        KeyStore keyStore;

        X509Certificate[] certChain;
        char[] passwordArray;
        try {
            keyGen = KeyPairGenerator.getInstance(KEY_GEN_ALG);
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading from null creates an empty in-memory store before the entry is added.
            keyStore.load(null);
            passwordArray = password.toCharArray();
            certChain = new X509Certificate[]{makeCertificate(keyPair.getPrivate(), keyPair.getPublic(), CN, O, OU, L, ST, C)};
            // The private key is stored under the alias wpmain with a one-certificate chain and
            // the same password as the store.
            keyStore.setKeyEntry("wpmain", keyPair.getPrivate(), passwordArray, certChain);
            File ret = new File(getKeyStoreRoot(context), KEYSTORE_NAME);
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(ret);
                keyStore.store(out, passwordArray);
            } finally {
                if (out != null) {
                    out.close();
                }

            }

            return ret;
        } catch (Throwable e) {
            // rethrow lets checked exceptions escape without a throws clause; writing throw before
            // it tells the compiler this branch ends.
            throw rethrow(e);
        }
    }

    private static File generateTrustStore(Context context, String password, Certificate[] certificates) {
        Security.addProvider(new BouncyCastleProvider());

        File ret;
        try {
            KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
            store.load(null);
            if (certificates != null && certificates.length > 0) {
                for (Certificate certificate : certificates) {
                    // Each certificate's toString text is its alias, so two certificates with the
                    // same text would overwrite each other.
                    store.setCertificateEntry(certificate.toString(), certificate);

                }
            }

            char[] passwordArray = password.toCharArray();
            ret = new File(getKeyStoreRoot(context), TRUSTSTORE_NAME);
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(ret);
                store.store(out, passwordArray);
            } finally {
                if (out != null) {
                    out.close();
                }

            }

            return ret;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static X509Certificate makeCertificate(PrivateKey privateKey, PublicKey publicKey, String CN, String O, String OU, String L, String ST, String C) throws GeneralSecurityException {
        // Issuer and subject are built from the same values and the certificate is signed with the
        // key pair's own private key, so it is self-signed.
        X509Name issuer = new X509Name("CN=" + CN + ", OU=" + OU + ", O=" + O + ", L=" + L + ", ST=" + ST + ", C=" + C);
        X509Name subject = new X509Name("CN=" + CN + ", OU=" + OU + ", O=" + O + ", L=" + L + ", ST=" + ST + ", C=" + C);
        Calendar expireCal = Calendar.getInstance();
        // Valid from now until 365 days later.
        expireCal.add(Calendar.DAY_OF_YEAR, 365);
        X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        // The serial number is drawn from EncryptionUtil.randomGenerator with Integer.MAX_VALUE as
        // the bound.
        certGenerator.setSerialNumber(BigInteger.valueOf(EncryptionUtil.randomGenerator.nextInt(Integer.MAX_VALUE)));
        certGenerator.setIssuerDN(issuer);
        certGenerator.setSubjectDN(subject);
        certGenerator.setPublicKey(publicKey);
        certGenerator.setNotBefore(new Date());
        certGenerator.setNotAfter(expireCal.getTime());
        certGenerator.setSignatureAlgorithm(SIGNATURE_ALG);
        return certGenerator.generate(privateKey);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
