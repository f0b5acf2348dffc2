/*
 * Encodes values into a growing in-memory buffer. writeObject picks a tag from the value's runtime
 * type, testing the types in a fixed order, then writes the tag and the payload. Containers write
 * their element count and then recurse once per element. Card, TradingItem and CardSource write
 * their toMap result as a nested object. toByteArray returns everything written so far.
 */
package com.jalrarix.poscore.util;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.prepaid.CardSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The byte form of Cmd: little-endian ints, and objects as an int type tag followed by their data,
 * with the tags of LEDataOutputStreamParcel. LEDataInputStream2 reads it back.
 */
public class LEDataOutputStream {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeInt(int n) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these four shifted writes
		// emit the int low byte first: 513 becomes 01 02 00 00.
		out.write(n);
		out.write(n >> 8);
		out.write(n >> 16);
		out.write(n >> 24);
	}

	private void writeLong(long n) {
		// Low 32 bits first, then high, the order readLong expects.
		writeInt((int) n);
		writeInt((int) (n >> 32));
	}

	private void writeBytes(byte[] bs) {
		// For strings the prefix counts UTF-8 bytes, not characters, so a single Chinese character
		// writes a length of 3.
		writeInt(bs.length);
		out.write(bs, 0, bs.length);
	}

	private void writeString(String s) {
		writeBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("rawtypes")
	public void writeObject(Object o) {
		if (o == null) {
			writeInt(0);
		} else if (o instanceof Integer) {
			writeInt(1);
			writeInt((Integer) o);
		} else if (o instanceof Long) {
			writeInt(2);
			writeLong((Long) o);
		} else if (o instanceof String) {
			writeInt(3);
			writeString((String) o);
		} else if (o instanceof byte[]) {
			writeInt(4);
			writeBytes((byte[]) o);
		} else if (o instanceof Vector) {
			writeInt(8);
			Vector v = (Vector) o;
			writeInt(v.size());
			for (Object e : v)
				writeObject(e);
		} else if (o instanceof Hashtable) {
			writeInt(9);
			Hashtable<?, ?> t = (Hashtable) o;
			writeInt(t.size());
			for (Map.Entry<?, ?> e : t.entrySet()) {
				// Keys are cast to String, so a non-String key throws ClassCastException partway
				// through, after earlier entries are already in the buffer.
				writeString((String) e.getKey());
				writeObject(e.getValue());
			}
		} else if (o instanceof Object[]) {
			writeInt(10);
			Object[] a = (Object[]) o;
			writeInt(a.length);
			for (Object e : a)
				writeObject(e);
		} else if (o instanceof Boolean) {
			writeInt(11);
			writeInt((Boolean) o ? 1 : 0);
		} else if (o instanceof ParamMap) {
			writeInt(15);
			ParamMap map = (ParamMap) o;
			writeInt(map.size());
			// Only the first size slots are written; the backing arrays can be longer and hold
			// nulls past that point.
			for (int i = 0; i < map.size(); i++) {
				writeString(map.keyBuf()[i]);
				writeObject(map.valueBuf()[i]);
			}
		} else if (o instanceof HashMap) {
			writeInt(21);
			HashMap<?, ?> m = (HashMap) o;
			writeInt(m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				writeObject(e.getKey());
				writeObject(e.getValue());
			}
		} else if (o instanceof Card) {
			writeInt(30);
			writeObject(((Card) o).toMap());
		} else if (o instanceof TradingItem) {
			writeInt(31);
			writeObject(((TradingItem) o).toMap());
		} else if (o instanceof CardSource) {
			writeInt(33);
			writeObject(((CardSource) o).toMap());
		} else {
			// Any other type throws, including primitive arrays such as int[]. Tags already
			// written for enclosing containers stay in the buffer.
			throw new RuntimeException("未知的数据类型:" + o.getClass().getName());
		}
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
