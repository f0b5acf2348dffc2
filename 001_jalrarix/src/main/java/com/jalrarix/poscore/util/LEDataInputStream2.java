/*
 * Decodes a byte array with a single read cursor that every read moves forward. readObject reads a
 * type tag and dispatches on it. Vectors, tables, arrays and maps recurse into readObject, so
 * nested values come back in exactly the order they were written. Strings and byte arrays carry a
 * length prefix. The card, trading item and card source tags hold a nested map that their
 * constructors take.
 */
package com.jalrarix.poscore.util;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.prepaid.CardSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads what LEDataOutputStream writes. Data that ends too early or carries an unknown tag
 * throws a RuntimeException.
 */
public class LEDataInputStream2 {
	private final byte[] bs;
	/**
	 * Index of the next unread byte. It starts at 0 and only ever increases.
	 */
	private int pos;

	public LEDataInputStream2(byte[] bs) {
		this.bs = bs;
	}

	public int readInt() {
		// Assembles the value little-endian, with the byte at pos lowest: 01 02 00 00 reads as
		// 0x0201 = 513. Running off the end throws ArrayIndexOutOfBoundsException, not the length
		// message.
		int n = (bs[pos] & 0xff) | (bs[pos + 1] & 0xff) << 8 | (bs[pos + 2] & 0xff) << 16
				| (bs[pos + 3] & 0xff) << 24;
		pos += 4;
		return n;
	}

	private long readLong() {
		// The low word is masked to unsigned so that its sign bit cannot fill the high 32 bits
		// when the two halves are OR-ed together.
		long low = readInt() & 0xffffffffL;
		return low | (long) readInt() << 32;
	}

	private byte[] readBytes() {
		int len = readInt();
		// Negative lengths, and lengths larger than the bytes that remain, are rejected before pos
		// moves, so a corrupt length never advances the cursor.
		if (len < 0 || len > bs.length - pos)
			throw new RuntimeException("数据长度异常:" + len);
		pos += len;
		return Arrays.copyOfRange(bs, pos - len, pos);
	}

	private String readString() {
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object readObject() {
		int type = readInt();
		switch (type) {
		case 0:
			return null;
		case 1:
			return readInt();
		case 2:
			return readLong();
		case 3:
			return readString();
		case 4:
			return readBytes();
		case 8: {
			int len = readInt();
			Vector v = new Vector();
			for (int i = 0; i < len; i++)
				v.add(readObject());
			return v;
		}
		case 9: {
			int len = readInt();
			Hashtable t = new Hashtable();
			for (int i = 0; i < len; i++)
				t.put(readString(), readObject());
			return t;
		}
		case 10: {
			Object[] a = new Object[readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readObject();
			return a;
		}
		case 11:
			// Any nonzero int reads as true, not only 1.
			return readInt() != 0;
		case 15: {
			int len = readInt();
			ParamMap map = new ParamMap();
			for (int i = 0; i < len; i++)
				map.put(readString(), readObject());
			return map;
		}
		case 21: {
			int len = readInt();
			HashMap m = new HashMap();
			for (int i = 0; i < len; i++)
				m.put(readObject(), readObject());
			return m;
		}
		case 30:
			// The cast is unchecked: a nested value that is not a HashMap fails with
			// ClassCastException at runtime.
			return new Card((HashMap<String, String>) readObject());
		case 31:
			return new TradingItem((HashMap<String, Object>) readObject());
		case 33:
			return new CardSource((HashMap<String, Object>) readObject());
		default:
			throw new RuntimeException("未知的数据类型:" + type);
		}
	}
}
