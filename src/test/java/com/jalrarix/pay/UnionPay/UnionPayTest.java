/*
 * Plain unit tests, without Robolectric, for Card, PosConfig, TradingItem, their round trips
 * through maps, and the LEData byte stream. Each test builds objects from literal inputs and
 * checks the parsed fields, so the expected strings record the parsing rules.
 */
package com.jalrarix.pay.UnionPay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrarix.pay.iso8583.RespCode;
import com.jalrarix.poscore.util.LEDataInputStream2;
import com.jalrarix.poscore.util.LEDataOutputStream;

import org.junit.Test;

import java.util.HashMap;

public class UnionPayTest {
	@Test
	public void cardFromEachKindOfInput() {
		// Magnetic track data: the card number is the text before '=', and the stored track has
		// '=' rewritten to D.
		Card mag = new Card(Card.CardInfoType_MAG, "6222021234567890123=2512201", null);
		assertEquals("6222021234567890123", mag.getCardID());
		assertEquals("6222021234567890123D2512201", mag.getMagneticCardData2());
		assertEquals("022", mag.getInputType());
		assertEquals("5", mag.getTerminalCapability());
		// With D as the separator, the number is the text before it.
		assertEquals("6222", new Card(Card.CardInfoType_MAG, "6222D2512", null).getCardID());
		// With nothing before the D, the whole string comes back as the card number.
		assertEquals("D2512", new Card(Card.CardInfoType_MAG, "D2512", null).getCardID());

		// PICC data as TLV text: tag 57 gives the number before D, tag 5F24 gives the four-digit
		// expiry, and the serial number stays null.
		Card ic = new Card(Card.CardInfoType_PICC, "5709622202123456D2512F5F2403221231", "1");
		assertEquals("622202123456", ic.getCardID());
		assertEquals("2212", ic.getValidityPeriod());
		assertNull(ic.getCardSerialNumber());
		assertEquals("051", ic.getInputType());

		// Manual input keeps the given number as is.
		Card input = new Card(Card.CardInfoType_Input, "6222", "9");
		assertEquals("6222", input.getCardID());
		assertEquals("011", input.getInputType());
		// Resetting the info to MAG with null clears the card number.
		input.setCardInfo(Card.CardInfoType_MAG, null);
		assertNull(input.getCardID());
	}

	@Test
	public void cardMapRoundTripAndClone() {
		// ICC data with a second, comma-separated TLV part holding tag EFA0. The number,
		// exCardInfo, input type and terminal capability must all survive toMap and the map
		// constructor.
		Card c = new Card(Card.CardInfoType_ICC, "57096222021234567D2512,EFA0020911", "1");
		c.exCardInfo = "extra";
		Card back = new Card(c.toMap());
		assertEquals("6222021234567", back.getCardID());
		assertEquals("extra", back.exCardInfo);
		assertEquals("09111", back.getInputType());
		assertEquals("5", back.getTerminalCapability());
		// The clone must keep the same card number and raw info.
		Card copy = c.clone();
		assertEquals(c.getCardID(), copy.getCardID());
		assertEquals(c.getCardInfo(), copy.getCardInfo());
	}

	@Test
	public void posConfigParsing() {
		// CR, LF and CRLF all end lines. A line with an empty key or with no '=' is skipped. Keys
		// and values are trimmed, a value keeps everything after the first '=', and a repeated key
		// keeps its last value. That leaves 4 entries: TPDU, Timeout, Server and EX_1100.
		PosConfig pc = new PosConfig("TPDU=600001\r\n=skipped\nnoValue\n Timeout = 60 \rServer=h=1:2\nTPDU=6000\nEX_1100=pkg");
		assertEquals("6000", pc.getConfig(PosConfig.Name_TPDU));
		assertEquals("h=1:2", pc.getConfig(PosConfig.Name_Server));
		// The int getter parses "60", but falls back to the default for a non-numeric value or a
		// missing key.
		assertEquals(60, pc.getConfig(PosConfig.Name_Timeout, 5));
		assertEquals(5, pc.getConfig(PosConfig.Name_Server, 5));
		assertEquals(5, pc.getConfig("missing", 5));
		assertEquals("d", pc.getConfig("missing", "d"));
		// getExConfig("1100") reads the key EX_1100.
		assertEquals("pkg", pc.getExConfig("1100"));
		assertEquals("d", pc.getExConfig("1101", "d"));
		assertEquals(4, pc.getMap().size());
		HashMap<String, String> m = new HashMap<>();
		// A null value in putConfig leaves TPDU reading as null, while other keys are added.
		m.put("TPDU", null);
		m.put("BatchNo", "000001");
		pc.putConfig(m);
		assertNull(pc.getConfig("TPDU"));
		assertEquals("000001", pc.getConfig("BatchNo"));
		assertEquals("pkg", new PosConfig(pc.getMap()).getExConfig("1100"));
	}

	@Test
	public void tradingItemNamesMapsAndStreams() throws Exception {
		// fixName maps several spellings, in English and Chinese, to the canonical constants; an
		// unknown name comes back unchanged.
		assertEquals(TradingItem.I_CardAcceptorTerminalIdentification, TradingItem.fixName("Terminal No."));
		assertEquals(TradingItem.I_RetrievalReferenceNumber, TradingItem.fixName("参考号"));
		assertEquals(TradingItem.I_BatchNumber, TradingItem.fixName("batch_no"));
		assertEquals(TradingItem.I_MerchantName, TradingItem.fixName("MerchantName"));
		assertEquals("other", TradingItem.fixName("other"));

		// An item created with TYPE_TuiHuo reads back with type TYPE_Refund.
		TradingItem ti = new TradingItem(TradingItem.TYPE_TuiHuo);
		ti.respCode = new RespCode("51", "余额不足");
		ti.putResult("a", "1");
		ti.putResult("b", "2");
		// putResult with null removes the key, so only a=1 survives the map round trip.
		ti.putResult("b", null);
		TradingItem back = new TradingItem(ti.toMap());
		assertFalse(back.isOK);
		assertEquals(TradingItem.TYPE_Refund, back.type);
		assertEquals("余额不足", back.respCode.getErrInfo());
		assertEquals("{a=1}", back.result.toString());
		ti.isOK = true;
		assertTrue(new TradingItem(ti.toMap()).isOK);

		// write and read carry the up and down buffers through the byte stream. read fills an
		// existing item created with type 0.
		ti.up = new byte[] { 1 };
		ti.down = new byte[] { 2, 3 };
		LEDataOutputStream out = new LEDataOutputStream();
		ti.write(out);
		TradingItem read = new TradingItem(0);
		read.read(new LEDataInputStream2(out.toByteArray()));
		assertArrayEquals(ti.up, read.up);
		assertArrayEquals(ti.down, read.down);
	}
}
