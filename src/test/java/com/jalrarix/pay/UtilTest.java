package com.jalrarix.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalrarix.poscore.util.HEX;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

public class UtilTest {
	@Test
	public void bcdBothWays() {
		assertEquals("0042", HEX.bytesToHex(Util.toBCD(42, 3)));
		assertEquals("123F", HEX.bytesToHex(Util.toBCD("123")));
		assertEquals("AB", HEX.bytesToHex(Util.toBCD("ab")));
		assertEquals(123, Util.getIntFromBCD(new byte[] { 0x12, 0x34 }, 0, 3));
		assertEquals(34, Util.getIntFromBCD(new byte[] { 0x12, 0x34 }, 1, 2));
		assertEquals(1234, Util.readBcdInt("x1234".getBytes(), 1, 4));
		assertEquals(0x01020304, Util.readBeInt(new byte[] { 9, 1, 2, 3, 4 }, 1));
		assertEquals("1234", HEX.bytesToHex(Util.toBEShort(0x51234)));
		assertEquals("3412", HEX.bytesToHex(Util.toLEShort(0x1234)));
	}

	@Test
	public void dateFormats() {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 7, 9, 5, 2);
		long t = c.getTimeInMillis();
		assertEquals("260307", Util.getDateStr(t, "Y2M2D2"));
		assertEquals("2026-03-07 09:05:02", Util.getDateStr(t, "Y4-M2-D2 h2:m2:s2"));
		assertEquals("24", Util.to(2024L, 2));
	}

	@Test
	public void xorPinBlockAndBytes() {
		assertArrayEquals(new byte[] { 3, 0 }, Util.xor(new byte[] { 1, 2 }, new byte[] { 2, 2 }));
		byte[] bs = { 1, 2 };
		Util.xor2(bs, new byte[] { 1, 3 });
		assertArrayEquals(new byte[] { 0, 1 }, bs);
		for (Runnable bad : new Runnable[] { () -> Util.xor(new byte[1], new byte[2]),
				() -> Util.xor2(new byte[1], new byte[2]) }) {
			try {
				bad.run();
				fail();
			} catch (RuntimeException expected) {
			}
		}
		// PIN "06123456FFFFFFFF" xor PAN "0000123456789012".
		assertEquals("06122662A9876FED", HEX.bytesToHex(Util.pin2pan("123456", "6222021234567890123")));
		assertEquals("06122662A9876FED", HEX.bytesToHex(Util.pin2pan("123456", "6222021234567890123=2512")));
		assertEquals("06122662A9876FED", HEX.bytesToHex(Util.pin2pan("123456", "6222021234567890123D2512")));
		String s = "A\u00ff\u0001";
		assertEquals(s, Util.bytes2string(Util.string2bytes(s)));
		assertArrayEquals(new byte[] { 1, 0, 2 }, Util.trimEnd0(new byte[] { 1, 0, 2, 0, 0 }));
		assertArrayEquals(new byte[0], Util.trimEnd0(new byte[] { 0, 0 }));
	}

	@Test
	public void amounts() {
		assertEquals("12.34", Util.toAmountFromFen("000000001234"));
		assertEquals("0.05", Util.toAmountFromFen("5"));
		assertEquals("0.00", Util.toAmountFromFen(""));
		assertEquals("1234", Util.decodeAmount("1002156C000000001234"));
		assertEquals("0", Util.decodeAmount("1002156C000000000000"));
		assertEquals("0", Util.decodeAmount("short"));
		assertEquals("储蓄账户:人民币 C 12.34元\n积分账户:积分 D 1.00\n",
				Util.decodeBalancAmount("1001156C0000000012349002999D000000000100123"));
		assertEquals("000000000100", Util.checkAmount12("100"));
		assertEquals("000000000000", Util.checkAmount12(null));
		for (String bad : new String[] { "1234567890123", "1.00" }) {
			try {
				Util.checkAmount12(bad);
				fail();
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void doNetSendsOneFrameAndReadsTheReply() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] got = new byte[in.readShort()];
					in.readFully(got);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeShort(got.length + 1);
					out.write(got);
					out.write('!');
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			byte[] reply = Util.doNet("127.0.0.1:" + server.getLocalPort(), "0800".getBytes());
			assertEquals("0800!", new String(reply));
			peer.join();
		}
	}
}
