/*
 * Decrypts Base64 text with a key and IV fixed at construction; decode builds a new Cipher on
 * every call, so one instance can decode several strings.
 */
package com.nordenia.nsuperseller.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES解密：DES/CBC/PKCS5Padding，密文为Base64文本。
 * key and iv are 8 characters each, taken as their UTF-8 bytes (EyeBiz cuts both from the token).
 */
public final class Des {

	private final byte[] key;
	private final byte[] iv;

	public Des(String key, String iv) {
		// DESKeySpec needs at least 8 bytes, so a shorter key makes decode throw
		// InvalidKeyException; an IV other than 8 bytes fails cipher.init.
		this.key = key.getBytes(StandardCharsets.UTF_8);
		this.iv = iv.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Base64 decodes text, decrypts it and returns the plain text read as UTF-8.
	 */
	public String decode(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
				new IvParameterSpec(iv));
		// A wrong key or IV, or damaged text, usually fails here with BadPaddingException.
		byte[] plain = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
