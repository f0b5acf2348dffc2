/*
 * Static helpers for a payment client that keep no shared state: they encode numbers as big- or
 * little-endian shorts and as BCD, pad decimals with zeros, build date strings from a compact
 * pattern, XOR byte arrays, and build a PIN block from a PIN and card number. doNet exchanges one
 * length-prefixed message over TCP, and the remaining methods parse amount and balance fields.
 * getTime, getDate and getYYMMDD are built on getDateStr and to(int, int), pin2pan on toBCD, and
 * decodeBalancAmount on toAmountFromFen.
 */
package com.jalrarix.pay;

import com.jalrarix.poscore.util.HEX;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;

public class Util {
	public static byte[] toBEShort(int n) {
		byte[] rs = new byte[2];
		rs[0] = (byte) (n >> 8);
		rs[1] = (byte) (n >> 0);
		return rs;
	}

	public static byte[] toLEShort(int n) {
		byte[] rs = new byte[2];
		rs[0] = (byte) (n >> 0);
		rs[1] = (byte) (n >> 8);
		return rs;
	}

	public static byte[] toBCD(int n, int len) {
		// len is rounded up to even, and adding 100000000 supplies leading zeros; toBCD(7, 3)
		// gives len 4, then "100000007" becomes "0007" and the bytes 0x00 0x07.
		len = len + (len & 0x01);
		String s = Integer.toString(100000000 + n);
		s = s.substring(s.length() - len);
		return toBCD(s);
	}

	public static byte[] toBCD(CharSequence s) {
		return toBCD(s, s.length());
	}

	/**
	 * pos counts bytes but len counts digits, and an even digit index reads the high nibble; for
	 * bytes 0x12 0x34 with pos 0 and len 3 the result is 123.
	 */
	public static int getIntFromBCD(byte[] bs, int pos, int len) {
		pos *= 2;
		int r = 0;
		for (int i = pos; i < pos + len; i++) {
			r *= 10;
			int f;
			if ((i & 1) == 0)
				f = (bs[i / 2] >> 4) & 0xf;
			else
				f = (bs[i / 2] >> 0) & 0xf;
			r += f;
		}
		return r;
	}
	
	/**
	 * A letter maps to its offset from 'A' plus 10, masked to one nibble. Characters past len are
	 * dropped, and every nibble left unfilled is set to F, so "123" with len 3 gives 0x12 0x3F.
	 */
	public static byte[] toBCD(CharSequence s, int len) {
		byte[] rs = new byte[(len + 1) / 2];
		int i, slen = s.length();
		for (i = 0; i < slen; i++) {
			int c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				c = c - '0';
			} else {
				c = c - 'A' + 10;
				c = c & 0x0f;
			}
			if (i < len) {
				if ((i & 0x01) == 0x00) {
					rs[i / 2] |= c << 4;
				} else {
					rs[i / 2] |= c;
				}
			}
		}
		for (; i < rs.length * 2; i++) {
			if ((i & 0x01) == 0x00) {
				rs[i / 2] |= 0xf0;
			} else {
				rs[i / 2] |= 0x0f;
			}
		}
		return rs;
	}

	/**
	 * Adding 100000000 pads with zeros before the last len characters are kept, so to(5, 2) gives
	 * "05".
	 */
	public static String to(int n, int len) {
		String t = Integer.toString(100000000 + n);
		return t.substring(t.length() - len);
	}

	/**
	 * Digits are written from the right and higher digits are dropped, so to(12345L, 3) gives
	 * "345".
	 */
	public static String to(long n, int len) {
		char[] r = new char[len];
		while (--len >= 0) {
			r[len] = (char) ('0' + n % 10);
			n /= 10;
		}
		return new String(r);
	}

	/**
	 * Each of the letters Y, M, D, h, m and s must be followed by one digit giving its width, and
	 * any other character is copied as is. Calendar.MONTH counts from zero, hence the +1 below.
	 */
	public static String getDateStr(long time, String format) {
		StringBuilder sb = new StringBuilder();
		int len = format.length();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		for (int i = 0; i < len; i++) {
			char ch = format.charAt(i);
			if (ch == 'Y') {
				sb.append(to(c.get(Calendar.YEAR), format.charAt(++i) - '0'));
			} else if (ch == 'M') {
				sb.append(to(c.get(Calendar.MONTH) + 1,
						format.charAt(++i) - '0'));
			} else if (ch == 'D') {
				sb.append(to(c.get(Calendar.DAY_OF_MONTH),
						format.charAt(++i) - '0'));
			} else if (ch == 'h') {
				sb.append(to(c.get(Calendar.HOUR_OF_DAY),
						format.charAt(++i) - '0'));
			} else if (ch == 'm') {
				sb.append(to(c.get(Calendar.MINUTE), format.charAt(++i) - '0'));
			} else if (ch == 's') {
				sb.append(to(c.get(Calendar.SECOND), format.charAt(++i) - '0'));
			} else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	public static String getTime() {
		return getDateStr(System.currentTimeMillis(), "h2m2s2");
	}

	/**
	 * 格式：MMDD
	 */
	public static String getDate() {
		return getDateStr(System.currentTimeMillis(), "M2D2");
	}

	/**
	 * 格式：yyMMdd
	 */
	public static String getYYMMDD() {
		return getDateStr(System.currentTimeMillis(), "Y2M2D2");
	}

	public static byte[] xor(byte[] bs1, byte[] bs2) {
		if (bs1.length != bs2.length)
			throw new RuntimeException();
		int len = bs1.length;
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++) {
			r[i] = (byte) (bs1[i] ^ bs2[i]);
		}
		return r;
	}

	/**
	 * Unlike xor, this writes the result into bs in place.
	 */
	public static void xor2(byte[] bs, byte[] bs0) {
		if (bs.length != bs0.length)
			throw new RuntimeException();
		int len = bs.length;
		for (int i = 0; i < len; i++) {
			bs[i] ^= bs0[i];
		}
	}

	/**
	 * Each byte becomes one char from 0 to 255, and string2bytes keeps only the low 8 bits, so the
	 * pair round-trips chars below 256.
	 */
	public static String bytes2string(byte[] bs) {
		char[] cs = new char[bs.length];
		for (int p = 0; p < bs.length; p++) {
			cs[p] = (char) (bs[p] & 0xff);
		}
		return new String(cs);
	}

	public static byte[] string2bytes(String s) {
		byte[] cs = new byte[s.length()];
		for (int p = 0; p < cs.length; p++) {
			cs[p] = (byte) s.charAt(p);
		}
		return cs;
	}

	private static void xor(byte[] bs, byte[] ps, int p) {
		for (int i = 0; i < bs.length; i++) {
			bs[i] ^= ps[p + i];
		}
	}

	////不带校验位
	public static byte[] pin2pan(String pin, String id) {
		// The card number ends at '=' or 'D' when either appears after index 0. The 12 digits
		// before its last digit, prefixed with "0000", form 16 nibbles. The PIN field is a
		// two-digit length, the PIN, then F padding to 16 nibbles, so "1234" gives
		// "041234FFFFFFFFFF"; the two 8-byte values are then XORed.
		int i = id.indexOf('=');
		if (i > 0)
			id = id.substring(0, i);
		else {
			i = id.indexOf('D');
			if (i > 0)
				id = id.substring(0, i);
		}
		id = id.substring(id.length() - 12 - 1, id.length() - 1);
		id = "0000" + id;
		byte[] pan = toBCD(id);
		StringBuffer pb = new StringBuffer();
		if (pin.length() < 10)
			pb.append('0');
		pb.append(pin.length());
		pb.append(pin);
		while (pb.length() < 16) {
			pb.append('F');
		}
		byte[] pinBlock = toBCD(pb);
		xor(pinBlock, pan, 0);
		return pinBlock;
	}

	/**
	 * The message is prefixed with its two-byte big-endian length, and the reply is read with the
	 * same framing. serv is split at its first ':' into host and port; the connect timeout is 60 s
	 * and the read timeout 20 s.
	 */
	public static byte[] doNet(String serv, byte[] send) throws Exception {
		byte[] pre = Util.toBEShort(send.length);
		pre = Arrays.copyOf(pre, 2 + send.length);
		System.arraycopy(send, 0, pre, 2, send.length);
		send = pre;
		System.out.println("AllSend:" + HEX.bytesToHex(send));
		System.out.println("SERV: " + serv);
		int i = serv.indexOf(':');
		Socket soc = null;
		try {
			soc = new Socket();
			soc.setSoTimeout(20000);
			soc.connect(new InetSocketAddress(serv.substring(0, i), Integer.parseInt(serv.substring(i + 1))), 60000);
			System.out.println("connect ok:" + serv);
			soc.getOutputStream().write(send);
			DataInputStream dis = new DataInputStream(soc.getInputStream());
			int len = dis.readUnsignedShort();
			System.out.println("read data len:" + len);
			byte[] rs = new byte[len];
			dis.readFully(rs);
			System.out.println("read data:" + HEX.bytesToHex(rs));
			return rs;
		} finally {
			// The finally block closes the socket on every exit, including exceptions.
			if (soc != null)
				soc.close();
		}
	}

	/**
	 * Only trailing zero bytes are removed, and an all-zero array gives an empty one.
	 */
	public static byte[] trimEnd0(byte[] bs) {
		int p;
		for (p = bs.length; p > 0; p--) {
			if (bs[p - 1] != 0)
				break;
		}
		return Arrays.copyOf(bs, p);
	}

	/**
	 * Leading zeros are stripped, the rest is padded to at least three digits, and a point goes
	 * before the last two: "000000000105" gives "1.05" and "0" gives "0.00".
	 */
	public static String toAmountFromFen(String s) {
		int i = 0;
		for (; i < s.length(); i++) {
			if (s.charAt(i) != '0')
				break;
		}
		s = s.substring(i);
		for (; s.length() < 3; s = "0" + s)
			;
		i = s.length();
		return s.substring(0, i - 2) + "." + s.substring(i - 2);
	}

	/**
	 * The 12 characters at offset 8 lose their leading zeros; input shorter than 20 characters or
	 * an all-zero field gives "0".
	 */
	public static String decodeAmount(String s) {
		if (s.length() < 8 + 12)
			return "0";
		String r = s.substring(8, 8 + 12); // 12位金额
		int i = 0;
		for (; i < r.length() && r.charAt(i) == '0'; i++);
		r = r.substring(i); // 去掉前导0
		if (r.length() == 0)
			return "0";
		return r;
	}

	/**
	 * 对于余额说明进行解析，每条20个字符
	 * @param s
	 * @return
	 */
	public static String decodeBalancAmount(String s) {
		StringBuilder sb = new StringBuilder();
		// In each 20-character record, characters 0–1 are the account type, 4–6 the currency code,
		// 7 is copied as is, and 8–19 are an amount in fen. A code not listed adds no label.
		for (int i = 0; i < s.length(); i += 20) {
			int need = s.length() - i;
			if (need > 20)
				need = 20;
			if (need != 20) // 不足20个字符的剩余部分忽略
				break;
			String sub = s.substring(i, i + need);
			String t = sub.substring(0, 2);  // 账户类型
			String end = "";
			if ("10".equals(t)) {
				sb.append("储蓄账户:");                 
			} else if ("20".equals(t)) {
				sb.append("支票账户:");
			} else if ("30".equals(t)) {
				sb.append("信用卡账户:");
			} else if ("90".equals(t)) {
				sb.append("积分账户:");
			}
			t = sub.substring(4, 7);
			if ("156".equals(t)) {
				sb.append("人民币 ");
				end = "元";
			} else if ("999".equals(t)) {
				sb.append("积分 ");
			}
			char type = sub.charAt(7);
			sb.append(type).append(" ");
			sb.append(toAmountFromFen(sub.substring(8, 20))).append(end).append("\n");
		}
		return sb.toString();
	}

	private static final String ZEROS = "000000000000000000000000000000000";

	/**
	 * null counts as empty and gives twelve zeros. Otherwise the value is left-padded to 12
	 * digits, and more than 12 characters or any non-digit throws.
	 */
	public static String checkAmount12(String dollars) {
		if (dollars == null)
			dollars = "";
		if (dollars.length() > 12)
			throw new RuntimeException("Amount length too long:" + dollars.length());
		for (int i = 0; i < dollars.length(); i++) {
			char c = dollars.charAt(i);
			if (c < '0' || c > '9')
				throw new RuntimeException("Amount format err");
		}
		if (dollars.length() == 12)
			return dollars;
		return ZEROS.substring(0, 12 - dollars.length()).concat(dollars);
	}

	/**
	 * Reads four bytes as a big-endian int, most significant byte first.
	 */
	public static int readBeInt(byte[] bs, int pos) {
		int r = 0;
		r |= (bs[pos++] & 0xff) << 24;
		r |= (bs[pos++] & 0xff) << 16;
		r |= (bs[pos++] & 0xff) << 8;
		r |= (bs[pos++] & 0xff) << 0;
		return r;
	}

	/**
	 * Each byte is read as an ASCII digit, so the bytes of "042" give 42.
	 */
	public static int readBcdInt(byte[] bs, int pos, int len) {
		int r = 0;
		for (int i = 0; i < len; i++) {
			r = r * 10 + (bs[pos + i] - '0');
		}
		return r;
	}
}
