/*
 * Checks that Cmd, the message carried between core and plug-in, keeps its command type and
 * parameters in both its byte-array and Parcel forms. It also checks that error replies turn back
 * into the right exception types and texts, and that BinderCommClient2 reports a refused
 * initBinder. A last test checks that Card parses IC card data from its TLV string.
 */
package com.jalrarix.poscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.pay.iso8583.RespCode;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;
import com.jalrarix.poscore.e.PosInTaskException;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.e.PosTaskNotImplementedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {
	/**
	 * Mixes every kind of argument the encoding must carry: a Card with a PIN, a TradingItem with
	 * bytes, a response code and results, a map, a byte array, a Boolean, a null, a Long and a
	 * nested array.
	 */
	private static Cmd sample() {
		HashMap<String, String> map = new HashMap<>();
		map.put("TerminalNo", "12345678");
		TradingItem ti = new TradingItem(TradingItem.TYPE_XiaoFei);
		ti.isOK = true;
		ti.up = new byte[] { 1, 2, 3 };
		ti.respCode = new RespCode("00", "ok");
		ti.putResult(TradingItem.I_AmounOfTransactions, "100");
		Card card = new Card(Card.CardInfoType_MAG, "6222021234567890123=2512", "123456");
		return new Cmd(10000, "xiaoFei", new Object[] { card, ti, map, new byte[] { 9 }, true, null, 7L,
				new Object[] { "nested", 5 } });
	}

	private static void check(Cmd c) {
		// The method name becomes params[0] and the argument array becomes params[1].
		assertEquals(10000, c.cmdType);
		assertEquals("xiaoFei", c.params[0]);
		Object[] args = (Object[]) c.params[1];
		Card card = (Card) args[0];
		assertEquals("6222021234567890123", card.getCardID());
		assertEquals("123456", card.getPin());
		TradingItem ti = (TradingItem) args[1];
		assertTrue(ti.isOK);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ti.up);
		assertEquals("00", ti.respCode.getCode());
		assertEquals("100", ti.result.get(TradingItem.I_AmounOfTransactions));
		assertEquals("12345678", ((HashMap<?, ?>) args[2]).get("TerminalNo"));
		assertArrayEquals(new byte[] { 9 }, (byte[]) args[3]);
		assertEquals(Boolean.TRUE, args[4]);
		assertNull(args[5]);
		// The Long must come back as a Long, because a decoded Integer 7 would not equal 7L.
		assertEquals(7L, args[6]);
		assertArrayEquals(new Object[] { "nested", 5 }, (Object[]) args[7]);
	}

	@Test
	public void roundTripsBothFormats() throws Exception {
		check(new Cmd(sample().toByteArray()));
		Parcel p = Parcel.obtain();
		sample().toParcel(p);
		// Reading starts where writing stopped, so the position is reset to 0 before decoding.
		p.setDataPosition(0);
		check(new Cmd(p));
		p.recycle();

		p = Parcel.obtain();
		// Short and int arrays must keep their element type; 70000 is larger than 65535, so it
		// shows the ints are not cut to 16 bits.
		new Cmd(1, new short[] { 1, -2 }, new int[] { 3, 70000 }).toParcel(p);
		p.setDataPosition(0);
		Cmd arrays = new Cmd(p);
		assertArrayEquals(new short[] { 1, -2 }, (short[]) arrays.params[0]);
		assertArrayEquals(new int[] { 3, 70000 }, (int[]) arrays.params[1]);
		p.recycle();
	}

	@Test
	public void refusedBinderInitThrows() {
		Binder core = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				// Stands in for the core: it echoes the first two ints of the request, then writes
				// 0 and an ERR_Info Cmd. The test expects the client to raise that Cmd's text as
				// an IOException.
				reply.writeInt(data.readInt());
				reply.writeInt(data.readInt());
				reply.writeInt(0);
				new Cmd(IPosCallBack.ERR_Info, "refused").toParcel(reply);
				return true;
			}
		};
		BinderCommClient2 client = new BinderCommClient2("t", RuntimeEnvironment.getApplication(), "p", ".C",
				Cmd.CODE_Task) {
			{
				// Sets the binder directly in an instance initializer, so no service binding is
				// attempted.
				ib = core;
			}
		};
		try {
			client.initBinder(5, new Binder());
			fail();
		} catch (IOException expected) {
			assertEquals("refused", expected.getMessage());
		}
	}

	@Test
	public void errorRepliesBecomeTheirExceptions() {
		// The round trip through toByteArray shows that the exception class, message and error
		// code survive encoding, not just construction.
		Exception e = new Cmd(new Cmd(new PosTaskInfoException("no card", "55")).toByteArray()).getException();
		assertEquals(PosTaskInfoException.class, e.getClass());
		assertEquals("no card", e.getMessage());
		assertEquals("55", ((PosTaskInfoException) e).getErrorCode());

		e = new Cmd(new PosTaskNotImplementedException()).getException();
		assertEquals(PosTaskNotImplementedException.class, e.getClass());
		assertEquals("(内部错误)未实现", e.getMessage());

		// A plain IOException is expected back as a PosTaskException with ID -12, keeping its
		// message.
		e = new Cmd(new IOException("down")).getException();
		assertEquals("down", e.getMessage());
		assertEquals(-12, ((PosTaskException) e).exceptionID);

		assertEquals(PosCommException.class, new Cmd(IPosCallBack.ERR_BridgeERR, "bridge").getException().getClass());
		// The response code "51" is expanded through the same text table that HelpersTest checks
		// through ErrorCodeUtil.
		assertEquals("交易失败:51:D:可用余额不足", new Cmd(IPosCallBack.ERR_RsposeCode, "51").getException().getMessage());
		assertEquals("网络超时", new Cmd(IPosCallBack.ERR_NetTimeout).getException().getMessage());
		assertEquals(-12, new Cmd(new PosInTaskException()).cmdType);
	}

	@Test
	public void icCardDataIsParsedThroughTlvAndHex() {
		// 57 track 2, 5F34 serial number, 5F24 expiry; the extra part after ',' adds EFA0.
		Card c = new Card(Card.CardInfoType_ICC,
				"57136222021234567890123D25122011234500000F5F3401015F2403251231,EFA0020712", "1");
		// The card number is the part of the track-2 value before 'D', and the validity period
		// "2512" is the first four digits of the 5F24 value.
		assertEquals("6222021234567890123", c.getCardID());
		assertEquals("6222021234567890123D25122011234500000", c.getMagneticCardData2());
		assertEquals("01", c.getCardSerialNumber());
		assertEquals("2512", c.getValidityPeriod());
		assertEquals("07121", c.getInputType());
		assertEquals("6", c.getTerminalCapability());
	}
}
