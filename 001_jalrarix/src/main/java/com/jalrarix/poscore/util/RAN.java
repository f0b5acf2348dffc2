/*
 * Random helpers backed by one shared Random that produce ints mixed with clock readings, raw
 * bytes, and strings drawn from a character set.
 */
package com.jalrarix.poscore.util;

import java.util.Random;

public class RAN {
	private static final Random Ran = new Random();

	public static int nextInt() {
		int r = Ran.nextInt();
		// The XOR keeps only the low 32 bits of each clock value.
		r ^=System.nanoTime();
		r ^=System.currentTimeMillis() ;
		return r ;
	}

	public static byte[] nextBytes(int len) {
		byte[] bs = new byte[len];
		Ran.nextBytes(bs);
		return bs;
	}
	
	private static final char[] HEX_CS="0123456789ABCDEF".toCharArray();
	public static String nextString(char[] cs, int len) {
		char[] rs=new char[len];
		for(int i=0;i<len;i++){
			rs[i]=cs[Ran.nextInt(cs.length)];
		}
		return new String(rs);
	}
	public static String nextHexString(int len) {
		return nextString(HEX_CS,len);
	}
}
