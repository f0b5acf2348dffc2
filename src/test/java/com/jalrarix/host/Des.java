/*
 * Computes expected ciphertexts for the tests with the JDK's DESede cipher and no padding, so the
 * data must be a multiple of 8 bytes.
 */
package com.jalrarix.host;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Expected values for tests: 3DES with a 16-byte key (K1K2K1) or an 8-byte key (single DES). */
public class Des {
	public static byte[] des(byte[] key, int mode, boolean cbc, byte[] data) throws Exception {
		// Repeats the key cyclically to 24 bytes. A 16-byte key gives K1K2K1; an 8-byte key gives
		// K1K1K1, which behaves as single DES.
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++)
			k[i] = key[i % key.length];
		Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		// CBC always starts from a zero IV.
		if (cbc)
			c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
		else
			c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}
}
