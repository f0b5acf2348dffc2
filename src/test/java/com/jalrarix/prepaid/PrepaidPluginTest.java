/*
 * Defines a prepaid plug-in service inside the test and drives it through PosPluginPrepaidFactory
 * proxies, once per factory overload. SamplePrepaidPlugin keeps balances in memory per account id.
 * Online it takes the card number from the device API; offline it uses the NFC tag's id. The test
 * checks that a payment and its void cancel out. It also checks that an offline payment stays
 * unconfirmed until uploaded and then shows in the offline balance.
 */
package com.jalrarix.prepaid;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Host;
import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.plugin.IPosApi;
import com.jalrarix.poscore.util.HEX;
import com.jalrarix.prepaid.impl.APosPrepaidPluginService;
import com.jalrarix.prepaid.impl.PosPluginPrepaidFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PrepaidPluginTest {
	static final String PKG = "com.example.prepaid";
	static final String CLS = PKG + ".PrepaidService";

	/** A stored-value card plug-in: balances are kept per card, offline by the tag's id. */
	public static class SamplePrepaidPlugin extends APrepaidPlugin {
		final SamplePrepaidService service;
		/**
		 * Balances are keyed by whatever id a call passes: the card number online and the tag id's
		 * hex offline. The two paths therefore never share a balance, and an id not yet seen reads
		 * as 10000.
		 */
		final HashMap<String, Long> balances = new HashMap<>();

		SamplePrepaidPlugin(SamplePrepaidService service) {
			this.service = service;
		}

		long balance(String id) {
			return balances.getOrDefault(id, 10000L);
		}

		/**
		 * item reads the balance after the caller has changed it, so the result carries what is
		 * left. Paying 300 from 10000 puts "9700" under I_BalancAmount.
		 */
		TradingItem item(int type, String id, long amount) {
			TradingItem ti = new TradingItem(type);
			ti.isOK = true;
			ti.putResult(TradingItem.I_PrimaryAccountNumber, id);
			ti.putResult(TradingItem.I_AmounOfTransactions, Long.toString(amount));
			ti.putResult(TradingItem.I_BalancAmount, Long.toString(balance(id)));
			return ti;
		}

		/**
		 * An amount equal to the balance is allowed and leaves 0. A larger one throws before
		 * anything is written, so a refused payment leaves the balance as it was.
		 */
		TradingItem pay(String id, String amount) throws Exception {
			long a = Long.parseLong(amount);
			if (a > balance(id))
				throw new Exception("余额不足");
			balances.put(id, balance(id) - a);
			return item(TradingItem.TYPE_XiaoFei, id, a);
		}

		/**
		 * Answers a copy of the given parameters, which is how the test sees EX_1100 come back
		 * unchanged.
		 */
		public HashMap<String, String> init(HashMap<String, String> params) {
			return new HashMap<>(params);
		}

		public boolean needQianDao() {
			return false;
		}

		public TradingItem qianDao(String userID) {
			return item(TradingItem.TYPE_QianDao, userID, 0);
		}

		public HashMap<String, String> canShuXiaZai() {
			return new HashMap<>();
		}

		public TradingItem chongZheng() {
			return null;
		}

		public boolean delChongZhengFlag() {
			return true;
		}

		public boolean needChongZheng() {
			return false;
		}

		/**
		 * The tag id goes to the device API as hex under "tag", and the card number is whatever
		 * that call answers. The tag id itself is not used as the card number here.
		 */
		public Card readCard(CardSource src) throws Exception {
			Tag tag = (Tag) src.src;
			HashMap<String, String> in = new HashMap<>();
			in.put("tag", HEX.bytesToHex(tag.getId()));
			String no = service.getPosApi().readCard(in, src.type, 1000).get(IPosApi.ExtraKey_CardNum);
			return new Card(Card.CardInfoType_Input, no, null);
		}

		public TradingItem chaXunYuE(Card card) {
			return item(TradingItem.TYPE_ChaXunYuE, card.getCardID(), 0);
		}

		public TradingItem chaXunYuE_offline(CardSource src) {
			return item(TradingItem.TYPE_ChaXunYuE, HEX.bytesToHex(((Tag) src.src).getId()), 0);
		}

		public TradingItem xiaoFei(Card card, String amount) throws Exception {
			return pay(card.getCardID(), amount);
		}

		/**
		 * Credits back the amount recorded in the original item rather than one passed in. Voiding
		 * the 300 payment takes 9700 back to 10000.
		 */
		public TradingItem xiaoFeiCheXiao(Card card, TradingItem ti) {
			long a = Long.parseLong(ti.result.get(TradingItem.I_AmounOfTransactions));
			balances.put(card.getCardID(), balance(card.getCardID()) + a);
			return item(TradingItem.TYPE_XiaoFeiCheXiao, card.getCardID(), a);
		}

		/**
		 * Debits at once but returns isOK false. Only xiaoFeiShangSong_offline marks it as done,
		 * which is the order the test checks.
		 */
		public TradingItem xiaoFei_offline(CardSource src, String amount) throws Exception {
			TradingItem ti = pay(HEX.bytesToHex(((Tag) src.src).getId()), amount);
			ti.isOK = false;
			return ti;
		}

		public TradingItem xiaoFeiShangSong_offline(TradingItem ti) {
			ti.isOK = true;
			return ti;
		}

		/**
		 * params is ignored. With a null id, balance falls back to 10000, since HashMap accepts a
		 * null key.
		 */
		public TradingItem piJieSuan(HashMap<String, String> params) {
			return item(TradingItem.TYPE_PiJieSua, null, 0);
		}
	}

	public static class SamplePrepaidService extends APosPrepaidPluginService {
		@Override
		public APrepaidPlugin newPrepaidPlugin() {
			return new SamplePrepaidPlugin(this);
		}
	}

	@Test
	public void prepaidPluginRoundTripWithTagsAndTheDevice() throws Exception {
		Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS);
		Host.register(SamplePrepaidService.class, PKG, CLS);
		Host.installCoreAsCaller();
		HashMap<String, String> params = new HashMap<>();
		params.put("EX_1100", Host.CORE_PKG);
		params.put("EX_1101", ".services.CoreAppService");
		// The hex of the id bytes { 1, 2, 3, 4 } is "01020304", which becomes the offline account
		// number asserted below.
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 1 }, new android.os.Bundle[1], 0);
		CardSource src = CardSource.newIns_NFC(tag);
		for (IPrepaidPlugin p : new IPrepaidPlugin[] { PosPluginPrepaidFactory.newInstance(app(), PKG, CLS),
				PosPluginPrepaidFactory.newInstance(app(), PKG, CLS, 7, 0x01000002) }) {
			assertEquals(Host.CORE_PKG, run(() -> p.init(params)).get("EX_1100"));
			assertFalse(run(() -> p.needQianDao()));
			Card card = run(() -> p.readCard(src));
			// Only the length of the card number from the device API is checked, not its digits.
			assertEquals(19, card.getCardID().length());
			TradingItem paid = run(() -> p.xiaoFei(card, "300"));
			assertEquals("9700", paid.result.get(TradingItem.I_BalancAmount));
			assertEquals("10000", run(() -> p.xiaoFeiCheXiao(card, paid)).result.get(TradingItem.I_BalancAmount));

			TradingItem off = run(() -> p.xiaoFei_offline(src, "500"));
			assertEquals("01020304", off.result.get(TradingItem.I_PrimaryAccountNumber));
			assertFalse(off.isOK);
			assertTrue(run(() -> p.xiaoFeiShangSong_offline(off)).isOK);
			// The offline account started at 10000 and lost only the 500. The online payment of
			// 300 was made under the card number, so it does not touch this balance.
			assertEquals("9500", run(() -> p.chaXunYuE_offline(src)).result.get(TradingItem.I_BalancAmount));
		}
	}
}
