/*
 * Decrypts data with a raw AES key through the JCE, turning every checked crypto failure into an
 * unchecked IllegalStateException.
 */
package com.renletro.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts what the decode server encrypted with the client's key. */
public class CryptoUtil {
	public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public byte[] decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// SecretKeySpec takes the key bytes as they are. AES needs 16, 24 or 32 of them; any
			// other length fails in init and reaches the caller as the IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// doFinal also removes the PKCS5 padding, so input whose length is not a multiple of
			// 16, or whose padding is wrong, fails here.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("解密失败", e);
		}
	}
}
