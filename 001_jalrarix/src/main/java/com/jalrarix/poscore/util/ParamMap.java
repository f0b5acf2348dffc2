/*
 * Ordered String-to-Object map for small counts. put scans linearly for an equal key and replaces
 * its value; otherwise it appends, doubling both arrays when they are full (4, then 8, then 16).
 * keyBuf and valueBuf return the live backing arrays, which are valid only up to size().
 */
package com.jalrarix.poscore.util;

import java.util.Arrays;

/**
 * A small ordered map of names to values, kept in two parallel arrays, as the LEData streams
 * write it.
 */
public class ParamMap {
	private String[] keys = new String[4];
	private Object[] values = new Object[4];
	private int size;

	public void put(String key, Object value) {
		for (int i = 0; i < size; i++) {
			if (keys[i].equals(key)) {
				values[i] = value;
				return;
			}
		}
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		keys[size] = key;
		values[size++] = value;
	}

	public int size() {
		return size;
	}

	public String[] keyBuf() {
		return keys;
	}

	public Object[] valueBuf() {
		return values;
	}
}
