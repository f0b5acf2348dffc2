/*
 * Unit checks for the small utilities. They cover how CardSource picks a card kind and survives a
 * map round trip, card-number masking and error texts, and KVFile persistence. They also cover
 * whole and ranged file access, and the map and random-string helpers.
 */
package com.jalrarix.poscore.util;

import static com.jalrarix.host.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.os.Bundle;

import com.jalrarix.prepaid.CardSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test
	public void cardSourceKindsAndMap() {
		Tag shortId = Tag.createMockTag(new byte[4], new int[] { 1 }, new Bundle[1], 0);
		Tag longId = Tag.createMockTag(new byte[10], new int[] { 1 }, new Bundle[1], 0);
		// A four-byte NFC tag id gives type 3 and a ten-byte id gives type 2; newIns_ICC gives 2
		// whatever the id length.
		assertEquals(3, CardSource.newIns_NFC(shortId).type);
		assertEquals(2, CardSource.newIns_NFC(longId).type);
		assertEquals(2, CardSource.newIns_ICC(shortId).type);
		CardSource mag = CardSource.newIns_MAG("6222=2512");
		CardSource back = new CardSource(mag.toMap());
		assertEquals(1, back.type);
		assertEquals("6222=2512", back.src);
		// The Tag object itself comes back from the map, as assertSame requires.
		assertSame(longId, new CardSource(CardSource.newIns_PICC(longId).toMap()).src);
	}

	@Test
	public void maskAndErrorTexts() {
		// Nineteen digits keep the first six and the last four, with nine stars between them; the
		// ten-digit number comes back unchanged.
		assertEquals("622202*********0123", CardUtil.mask("6222021234567890123"));
		assertEquals("1234567890", CardUtil.mask("1234567890"));
		assertEquals("", CardUtil.mask(null));
		assertEquals("交易失败:51:D:可用余额不足", ErrorCodeUtil.getMsgByResposeCode("51"));
		// An unknown response code still yields a message in the same format.
		assertEquals("交易失败:X9:C:交易失败", ErrorCodeUtil.getMsgByResposeCode("X9"));
		assertEquals("交易失败:A0:B:MAC 校验错， 请重新签到", ErrorCodeUtil.toString(-7, new Object[] { "A0" }));
		assertEquals(".", ErrorCodeUtil.toString(-12, new Object[0]));
		assertEquals("未知错误:-99", ErrorCodeUtil.toString(-99, null));
	}

	@Test
	public void kvFileKeepsValuesAcrossInstances() {
		KVFile kv = new KVFile(app(), "terminal");
		kv.put("name", "收银台 1");
		kv.put("no", "T01");
		kv.put("gone", "x");
		// Putting null removes the key, so a later instance reads null for it.
		kv.put("gone", null);
		KVFile again = new KVFile(app(), "terminal");
		assertEquals("收银台 1", again.get("name"));
		assertNull(again.get("gone"));
		// getKeyByValue searches the stored values and returns the matching key.
		assertEquals("no", again.getKeyByValue("T01"));
		assertNull(again.getKeyByValue(null));
		again.clear();
		assertNull(new KVFile(app(), "terminal").get("name"));
	}

	@Test
	public void filesWholeAndRanged() {
		File f = new File(app().getFilesDir(), "a/b.txt");
		Files.writeFile(f, "hello 世界", "UTF8");
		assertEquals("hello 世界", Files.readFile(f.getPath(), "UTF8"));
		// Offset 2 and length 3 on "hello 世界" yield "llo".
		assertArrayEquals("llo".getBytes(), Files.readFile(f, 2, 3));
		Files.writeFile(f.getPath(), "new", "UTF8", false);
		// With the false flag the existing text stays in place, so the first five bytes still read
		// "hello".
		assertEquals("hello", new String(Files.readFile(f.getPath(), 0, 5)));
		Files.writeFile(f.getPath(), new byte[] { 1, 2 });
		// Writing bytes replaces the whole file.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readFile(f));
		assertNull(Files.readFile(new File(f, "missing")));
		// A range past the end of the two-byte file yields null rather than a short array.
		assertNull(Files.readFile(f, 1, 5));
	}

	@Test
	public void mapsAndRandom() {
		HashMap<String, String> m = new HashMap<>();
		m.put("a", "1");
		m.put("b", null);
		// trim drops entries whose value is null.
		Maps.trim(m);
		assertEquals("{a=1}", m.toString());
		assertEquals(m, Maps.toHashMap(Maps.toBundle(m)));
		assertNull(Maps.toBundle(null));
		assertEquals("{1=a}", Maps.swipKV(m).toString());
		assertEquals(5, RAN.nextBytes(5).length);
		// Hex strings use only digits and uppercase letters.
		assertTrue(RAN.nextHexString(32).matches("[0-9A-F]{32}"));
		assertTrue(RAN.nextString("xy".toCharArray(), 8).matches("[xy]{8}"));
	}
}
