package com.amazon.whisperlink.util;

import android.util.Base64;

import com.amazon.whisperlink.transport.EncryptionException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
	private static final String MAC_ALGORITHM = "HmacSHA256";

	public static final SecureRandom randomGenerator = new SecureRandom();

	private EncryptionUtil() {
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Keyed MAC (HmacSHA256) over the parts, in order, and the nonce, as a Base64 string. Each part
	 * is followed by a 0 byte, so ("ab", "c") and ("a", "bc") give different results.
	 */
	public static String hmacEncrypt(String[] parts, long nonce, byte[] key) throws UnsupportedEncodingException, EncryptionException {
		try {
			Mac mac = Mac.getInstance(MAC_ALGORITHM);
			mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
			for (String part : parts) {
				mac.update(part.getBytes("UTF-8"));
				mac.update((byte) 0);
			}
			mac.update(Long.toString(nonce).getBytes("UTF-8"));
			return base64Encode(mac.doFinal());
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}
}
