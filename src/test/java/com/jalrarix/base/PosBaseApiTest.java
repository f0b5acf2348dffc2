/*
 * Tests PosBaseApi against the BaseApiDevice of a registered CoreAppService. Keys are loaded in
 * setUp; each test then compares the API's output with values computed locally through Des, HEX
 * and Util. Every API call goes through Host.run, so it executes off the main thread while the
 * main looper delivers the binding. The device field lets tests script keypad input and read back
 * the AIDs, RIDs and system number the API stored.
 */
package com.jalrarix.base;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static javax.crypto.Cipher.DECRYPT_MODE;
import static javax.crypto.Cipher.ENCRYPT_MODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.Tag;

import com.jalrarix.cashiercoreapp.services.BaseApiDevice;
import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Des;
import com.jalrarix.host.Host;
import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.Util;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.util.HEX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PosBaseApiTest {
	/**
	 * MAIN is loaded in clear as the main key and WORK arrives encrypted under it, so every work
	 * key the device ends up holding equals WORK, which the tests use as the expected key.
	 */
	static final byte[] MAIN = HEX.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] WORK = HEX.hexToBytes("11111111111111112222222222222222");

	private PosBaseApi api;
	private BaseApiDevice device;

	@Before
	public void setUp() throws Exception {
		// Keeps the service's device so tests can set keypad input and inspect stored values.
		device = Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS).getBaseApi();
		api = new PosBaseApi(app(), new HashMap<>());
		// WORK encrypted under MAIN with 3DES ECB, the form the work-key writes take.
		byte[] wrapped = Des.des(MAIN, ENCRYPT_MODE, false, WORK);
		run(() -> {
			// The main key goes in first because the work keys that follow are decrypted under it.
			// setUp succeeding shows an empty check value is accepted.
			api.writeMainKey(MAIN, new byte[0]);
			api.writeMacKey(wrapped, null);
			api.writePinKey(wrapped, null);
			api.writeDesEncryptKey(wrapped, null);
			api.writeDesDecryptKey(wrapped, null);
		});
	}

	@Test
	public void keysLoadWithEveryOverloadAtTheirIndexes() throws Exception {
		// Protect key used to load a main key in encrypted form.
		byte[] protect = HEX.hexToBytes("00112233445566778899AABBCCDDEEFF");
		// MAIN encrypted under the protect key. After writeProtectKey(3, ...), writeMainKey(3, 2,
		// ...) must put MAIN at index 2, or the MAC key later loaded with main index 2 would not
		// decrypt to WORK.
		byte[] mainUnderProtect = Des.des(protect, ENCRYPT_MODE, false, MAIN);
		// Check value: the first four bytes of eight zero bytes encrypted under MAIN.
		byte[] kcv = Arrays.copyOf(Des.des(MAIN, ENCRYPT_MODE, false, new byte[8]), 4);
		byte[] wrapped = Des.des(MAIN, ENCRYPT_MODE, false, WORK);
		byte[] block = new byte[8];
		// One zero block under WORK. With a single block and a zero IV, the CBC MAC equals this
		// ECB result, so one expected value serves all three checks.
		byte[] expected = Des.des(WORK, ENCRYPT_MODE, false, block);
		run(() -> {
			api.writeProtectKey(protect);
			api.writeProtectKey(3, protect);
			api.writeMainKey(3, 2, mainUnderProtect, kcv);
			api.writeMainKey(4, MAIN, kcv);
			api.writeMacKey(2, 5, wrapped, null);
			api.writeMacKey(6, wrapped, null);
			api.writePinKey(2, 5, wrapped, null);
			api.writePinKey(6, wrapped, null);
			api.writeDesEncryptKey(4, 5, wrapped, null);
			api.writeDesEncryptKey(6, wrapped, null);
			api.writeDesDecryptKey(4, 5, wrapped, null);
			api.writeDesDecryptKey(6, wrapped, null);
		});
		// Index 5 was written as a MAC, PIN and DES key under main keys 2 and 4, and index 6
		// through the overloads without a main index. Both must encrypt, decrypt and MAC with
		// WORK.
		for (int i : new int[] { 5, 6 }) {
			assertArrayEquals(expected, run(() -> api.desEncrypt(i, PosBaseApi.DES_ECB, block)));
			assertArrayEquals(block, run(() -> api.desDecrypt(i, PosBaseApi.DES_ECB, expected)));
			assertArrayEquals(expected, run(() -> api.calcMAC(i, PosBaseApi.MAC_UNIPAY_CBC, block)));
		}
		// A wrong check value and a work key whose main key was never loaded are refused.
		for (Host.Action bad : new Host.Action[] { () -> api.writeMainKey(9, MAIN, new byte[4]),
				() -> api.writeMacKey(8, 1, wrapped, null) }) {
			try {
				run(bad);
				fail();
			} catch (PosTaskInfoException expectedError) {
			}
		}
	}

	@Test
	public void macModes() throws Exception {
		// 17 bytes of data, so the MAC modes must pad.
		byte[] data = "0200 purchase 100".getBytes();
		// Zero-padded to 24, the next multiple of 8.
		byte[] padded = Arrays.copyOf(data, 24);
		byte[] cbc = Des.des(WORK, ENCRYPT_MODE, true, padded);
		// The CBC MAC is the last ciphertext block, bytes 16 to 23.
		assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), run(() -> api.calcMAC(PosBaseApi.MAC_UNIPAY_CBC, data)));

		byte[] left = Arrays.copyOf(WORK, 8);
		// Single DES in CBC under the left half of WORK; the 8-byte key is repeated by Des.
		byte[] single = Des.des(left, ENCRYPT_MODE, true, padded);
		// The last block of that chain is decrypted with the right half and encrypted again with
		// the left.
		byte[] x919 = Des.des(left, ENCRYPT_MODE, false, Des.des(Arrays.copyOfRange(WORK, 8, 16), DECRYPT_MODE,
				false, Arrays.copyOfRange(single, 16, 24)));
		// Explicit key index 0 must give the same key the overloads without an index use.
		assertArrayEquals(x919, run(() -> api.calcMAC(0, PosBaseApi.MAC_ANSIX9_19, data)));

		// ECB mode: XOR all 8-byte blocks together.
		byte[] xor = new byte[8];
		for (int i = 0; i < padded.length; i++)
			xor[i % 8] ^= padded[i];
		// The 8-byte XOR becomes 16 ASCII hex characters.
		byte[] hex = HEX.bytesToHex(xor).getBytes();
		// Encrypt the first 8 characters, XOR in the last 8, then encrypt again.
		byte[] r = Des.des(WORK, ENCRYPT_MODE, false, Arrays.copyOf(hex, 8));
		for (int i = 0; i < 8; i++)
			r[i] ^= hex[8 + i];
		// The MAC is the first 8 hex characters of that result, as ASCII bytes.
		byte[] ecb = Arrays.copyOf(HEX.bytesToHex(Des.des(WORK, ENCRYPT_MODE, false, r)).getBytes(), 8);
		assertArrayEquals(ecb, run(() -> api.calcMAC(PosBaseApi.MAC_UNIPAY_ECB, data)));
	}

	@Test
	public void desInEcbAndCbc() throws Exception {
		// 16 bytes is exactly two blocks, so the NoPadding cipher in Des accepts it.
		byte[] data = "sixteen byte msg".getBytes();
		byte[] ecb = Des.des(WORK, ENCRYPT_MODE, false, data);
		byte[] cbc = Des.des(WORK, ENCRYPT_MODE, true, data);
		// The overloads without a mode must match ECB.
		assertArrayEquals(ecb, run(() -> api.desEncrypt(data)));
		assertArrayEquals(cbc, run(() -> api.desEncrypt(PosBaseApi.DES_CBC, data)));
		assertArrayEquals(data, run(() -> api.desDecrypt(ecb)));
		assertArrayEquals(data, run(() -> api.desDecrypt(PosBaseApi.DES_CBC, cbc)));
	}

	@Test
	public void pinBlockUnderThePinKey() throws Exception {
		// The device returns this string as the PIN the user typed.
		device.keypad = "123456";
		String pan = "6222021234567890123";
		// Expected PIN block: Util.pin2pan of the PIN and PAN, encrypted with 3DES ECB under WORK.
		byte[] expected = Des.des(WORK, ENCRYPT_MODE, false, Util.pin2pan("123456", pan));
		// All three getPin overloads must produce the same block, so their default indexes resolve
		// to the same key.
		assertArrayEquals(expected, run(() -> api.getPin(pan, "请输入密码")));
		assertArrayEquals(expected, run(() -> api.getPin(0, 0, pan, "请输入密码")));
		assertArrayEquals(expected, run(() -> api.getPin(0, pan, "请输入密码")));
	}

	@Test
	public void encryptTDEncryptsSixteenDigitsInPlace() throws Exception {
		// Tracks of 34 and 35 characters, covering the even and the odd length case.
		for (String track : new String[] { "6222021234567890123=25122010000000", "6222021234567890123=251220100000001" }) {
			// '=' becomes hex digit D so that the whole track parses as hex.
			String t = track.replace('=', 'D');
			// The last digit (odd length) or last two digits (even length) stay clear, and the 16
			// digits before them are encrypted. For the 34-character track, from = 34 - 2 - 16 =
			// 16.
			int keep = t.length() % 2 == 1 ? 1 : 2;
			int from = t.length() - keep - 16;
			String secret = HEX.bytesToHex(Des.des(WORK, ENCRYPT_MODE, false, HEX.hexToBytes(t.substring(from, from + 16))));
			String expected = t.substring(0, from) + secret + t.substring(from + 16);
			assertEquals(expected, run(() -> api.encryptTD(track)));
			assertEquals(expected, run(() -> api.encryptTD(0, track)));
			assertEquals(expected, run(() -> api.encryptTD(0, 0, track)));
		}
	}

	@Test
	public void aidsRidsBatchAndDeviceInfo() throws Exception {
		run(() -> {
			// Input with a leading space, CRLF, a blank line and a duplicate must be stored
			// trimmed, deduplicated and sorted, as the assertion below shows.
			api.setAIDs(" A000000333010102\r\nA000000333010101\n\nA000000333010102\n");
			api.setRIDs(new String[] { "A000000333" });
			api.base.setPosBatchAndSystemNum("000001", "000123", true);
			api.base.getPosBatchAndSystemNum();
			api.base.getDeviceInfo();
		});
		assertArrayEquals(new String[] { "A000000333010101", "A000000333010102" }, device.aids);
		assertArrayEquals(new String[] { "A000000333" }, device.rids);
		assertEquals("000123", device.systemNum);
		// A newline-separated RID string is also deduplicated and sorted: B, A, B gives A, B.
		run(() -> api.setRIDs("B\nA\nB"));
		assertArrayEquals(new String[] { "A", "B" }, device.rids);
		// The array overload replaces the stored AIDs entirely.
		run(() -> api.setAIDs(new String[] { "X" }));
		assertArrayEquals(new String[] { "X" }, device.aids);
	}

	@Test
	public void pbocAndElectronicCash() throws Exception {
		// Mock NFC tag with a four-byte id and a single technology entry.
		Tag tag = Tag.createMockTag(new byte[] { 0x12, 0x34, 0x56, 0x78 }, new int[] { 1 }, new android.os.Bundle[1], 0);
		// The returned card data must parse as ICC input into the card number, expiry and serial
		// number checked below.
		String data = run(() -> api.doPBOC(tag, "1200", "12345678", "shop"));
		Card card = new Card(Card.CardInfoType_ICC, data, null);
		assertEquals("6222023054198960000", card.getCardID());
		assertEquals("2512", card.getValidityPeriod());
		assertEquals("01", card.getCardSerialNumber());
		// Only the start of the reply is checked: tag 9F27, length 01, value 40.
		assertEquals("9F270140", run(() -> api.doARPC(data, "910A0102030405060708090A", "00")).substring(0, 8));
		// A second doPBOC, ended with stopPBOC.
		run(() -> api.doPBOC(tag, "1", "12345678", "shop"));
		run(() -> api.stopPBOC());
		try {
			// An empty issuer response must be refused with PosTaskInfoException.
			run(() -> api.doARPC(data, "", "00"));
			fail();
		} catch (PosTaskInfoException expected) {
		}
		run(() -> api.base.stopPboc());

		// The balance starts at 100000; an ec purchase of 2500 must leave 97500.
		assertEquals("100000", run(() -> api.getEcBalance(tag)));
		String ec = run(() -> api.ec(tag, "2500", "120000", card.getCardID()));
		// The ec result parses as PICC card data for the same card number.
		assertEquals("6222023054198960000", new Card(Card.CardInfoType_PICC, ec, null).getCardID());
		assertEquals("97500", run(() -> api.getEcBalance(tag)));
	}
}
