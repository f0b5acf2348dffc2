/*
 * Converts between byte arrays and hex text. Each byte becomes two digits, high nibble first, and
 * each digit pair is parsed in base 16.
 */
package com.jalrarix.poscore.util;

/**
 * Hex text and bytes, upper-case. An odd last digit has no byte to fill and is left out.
 */
public class HEX {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bs) {
		char[] cs = new char[bs.length * 2];
		for (int i = 0; i < bs.length; i++) {
			// Masking after the shift drops the sign bits a negative byte carries, so 0xF3 yields
			// F and then 3 instead of a negative index.
			cs[i * 2] = DIGITS[(bs[i] >> 4) & 0x0f];
			cs[i * 2 + 1] = DIGITS[bs[i] & 0x0f];
		}
		return new String(cs);
	}

	public static byte[] hexToBytes(String s) {
		byte[] bs = new byte[s.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			// A pair that is not hex makes parseInt throw NumberFormatException; lower-case digits
			// are accepted.
			bs[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return bs;
	}
}
