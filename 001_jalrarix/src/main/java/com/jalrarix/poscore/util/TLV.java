/*
 * Walks the buffer once, front to back, filling the caller's map; when a tag repeats, the last
 * value wins.
 */
package com.jalrarix.poscore.util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * BER-TLV as in EMV field 55: each tag's value goes into the map as upper-case hex, keyed by the
 * tag's hex. A tag takes more bytes while the low five bits of its first are all set; the
 * terminal's private tags (first byte 0xE0 and above, e.g. EFA0) are always two bytes. Zero
 * padding between items is skipped; parsing stops at an item that runs past the end.
 */
public class TLV {
	public static void anaTag(byte[] data, HashMap<String, String> map) {
		int p = 0;
		while (p < data.length) {
			if (data[p] == 0) {
				p++;
				continue;
			}
			int start = p;
			int first = data[p++] & 0xff;
			// Checked before the multi-byte rule, so even 0xFF takes exactly one more byte,
			// whatever the continuation bits say.
			if (first >= 0xe0) {
				p++;
			} else if ((first & 0x1f) == 0x1f) {
				// Skips the tag bytes that have their high bit set, then the final byte: for 9F 27
				// the loop does not move, the next p++ takes 27, and the tag is "9F27".
				while (p < data.length && (data[p] & 0x80) != 0)
					p++;
				p++;
			}
			// A tag with no length byte after it ends parsing.
			if (p >= data.length)
				return;
			String tag = HEX.bytesToHex(Arrays.copyOfRange(data, start, p));
			int len = data[p++] & 0xff;
			// 0x80 itself counts as a one-byte length of 128. Above it, the low seven bits give
			// the number of length bytes: 81 C8 means 200.
			if (len > 0x80) {
				int n = len & 0x7f;
				len = 0;
				for (int i = 0; i < n && p < data.length; i++)
					len = (len << 8) | (data[p++] & 0xff);
			}
			// len < 0 catches a length of four or more bytes that overflowed int.
			if (len < 0 || p + len > data.length)
				return;
			map.put(tag, HEX.bytesToHex(Arrays.copyOfRange(data, p, p + len)));
			p += len;
		}
	}
}
