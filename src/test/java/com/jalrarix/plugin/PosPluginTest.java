/*
 * Exercises the plug-in bridge end to end: a core-side proxy from PosPluginFactory or IpcProxy
 * forwards each IPosPlugin call to SampleService, whose SamplePlugin answers only from what it is
 * given, and the tests check that results, thrown errors, per-session state and device calls come
 * back intact. setUp registers the core service and the sample service with Host, then installs
 * the core as the caller, before every test. Every proxy call is made through Host.run. The
 * plug-in keeps its channel and reversal flag in fields, so a test must call init first if it
 * expects a channel.
 */
package com.jalrarix.plugin;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Des;
import com.jalrarix.host.Host;
import com.jalrarix.pay.UnionPay.Card;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.plugin.impl.APosPluginService;
import com.jalrarix.plugin.impl.PosPluginFactory;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;
import com.jalrarix.poscore.e.PosTaskInfoException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.util.HashMap;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class PosPluginTest {
	static final String PKG = "com.example.acquirer";
	static final String CLS = PKG + ".AcquirerService";

	/** A plug-in as a payment app writes one: it answers from what it is given. */
	public static class SamplePlugin extends APosPlugin {
		/**
		 * The owning service, kept so qianDao can reach the device through getPosApi.
		 */
		final SampleService service;
		/**
		 * Set only by init, and it stays null if init gets no EX_2506 value; needQianDao reports
		 * exactly that null.
		 */
		String channel;
		/**
		 * Starts true, so a fresh plug-in reports a pending reversal until chongZheng or
		 * delChongZhengFlag clears it.
		 */
		boolean chongZheng = true;

		SamplePlugin(SampleService service) {
			this.service = service;
		}

		/**
		 * Builds the successful reply every operation shares. The card number comes from the card,
		 * or is null without one, and the amount passes through unchanged. The current channel is
		 * added so a test can tell which plug-in instance answered.
		 */
		TradingItem item(int type, Card card, String amount) {
			TradingItem ti = new TradingItem(type);
			ti.isOK = true;
			ti.putResult(TradingItem.I_PrimaryAccountNumber, card == null ? null : card.getCardID());
			ti.putResult(TradingItem.I_AmounOfTransactions, amount);
			ti.putResult("channel", channel);
			return ti;
		}

		/**
		 * Echoes the channel back so the caller can check that its init parameters arrived.
		 */
		public HashMap<String, String> init(HashMap<String, String> in) {
			channel = in.get("EX_2506");
			HashMap<String, String> r = new HashMap<>();
			r.put("channel", channel);
			return r;
		}

		public boolean needQianDao() {
			return channel == null;
		}

		public TradingItem qianDao(String pwd) throws Exception {
			// Loads keys into the device and returns the MAC of the password under them.
			IPosApi api = service.getPosApi();
			// The master key is written before the work key because the work key is loaded under
			// PED_TMK.
			api.writeMasterKey(IPosApi.PED_TMK, new byte[16], IPosApi.CheckMode_NONE, new byte[0]);
			api.writeWorkKey(IPosApi.PED_TMK, IPosApi.PED_TAK, IPosApi.Algthflag_DES, new byte[16],
					IPosApi.CheckMode_NONE, new byte[0]);
			TradingItem ti = item(TradingItem.TYPE_QianDao, null, null);
			// The test expects up, the ECB result, and down, the MAC of the same bytes, to be
			// equal; its eight-byte password fills exactly one DES block.
			ti.up = api.calcDES(IPosApi.DES_ECB_ENCRYPT, pwd.getBytes(), IPosApi.PED_TAK);
			ti.down = api.getMac(IPosApi.PED_TAK, pwd.getBytes(), 0x2712);
			ti.putResult("hasWorkKey", "" + api.isHasWorkKey(IPosApi.PED_TMK, IPosApi.PED_TAK));
			ti.putResult("card", api.readCard(new HashMap<>(), 7, 1000).get(IPosApi.ExtraKey_CardNum));
			return ti;
		}

		public TradingItem chongZheng() {
			chongZheng = false;
			return item(TradingItem.TYPE_XiaoFeiCheXiao, null, null);
		}

		public boolean delChongZhengFlag() {
			// Clears the flag by assignment and returns the negation of false, so it always
			// answers true.
			return !(chongZheng = false);
		}

		public boolean needChongZheng() {
			return chongZheng;
		}

		public TradingItem chaXunYuE(Card card) {
			return item(TradingItem.TYPE_ChaXunYuE, card, null);
		}

		public TradingItem xiaoFei(Card card, String amount) throws Exception {
			// Amounts are strings of whole digits, and anything above 100000 throws. So "200000"
			// fails with the message checked in pluginErrorsAndUnknownMethods, and a non-numeric
			// amount throws NumberFormatException from parseLong.
			if (Long.parseLong(amount) > 100000)
				throw new Exception("超出限额:" + amount);
			return item(TradingItem.TYPE_XiaoFei, card, amount);
		}

		public TradingItem xiaoFeiCheXiao(Card card, TradingItem old) {
			// A void takes its amount from the original item, not as an argument, so voiding the
			// "100" purchase reports "100".
			return item(TradingItem.TYPE_XiaoFeiCheXiao, card, old.result.get(TradingItem.I_AmounOfTransactions));
		}

		public TradingItem tuiHuo(Card card, TradingItem old, String amount) {
			return item(TradingItem.TYPE_TuiHuo, card, amount);
		}

		public TradingItem yuShouQuan(Card card, String amount) {
			return item(TradingItem.TYPE_YuShouQuan, card, amount);
		}

		public TradingItem yuShouQuanWanChengTongZhi(Card card, TradingItem old, String amount) {
			return item(TradingItem.TYPE_YuShouQuanWanChengTongZhi, card, amount);
		}

		public TradingItem yuShouQuanWanChengQingQiu(Card card, TradingItem old, String amount) {
			return item(TradingItem.TYPE_YuShouQuanWanChengQingQiu, card, amount);
		}

		public TradingItem yuShouQuanWanChengCheXiao(Card card, TradingItem old) {
			return item(TradingItem.TYPE_YuShouQuanWanChengCheXiao, card, null);
		}

		public TradingItem yuShouQuanWanChengCheXiao(Card card, String batchNo, String serialNo, String cardSerialNo,
				String cardValidate, String oldDate, String cnt, String amount) {
			return item(TradingItem.TYPE_YuShouQuanWanChengCheXiao, card, amount);
		}

		public TradingItem yuShouQuanCheXiao(Card card, TradingItem old) {
			return item(TradingItem.TYPE_YuShouQuanCheXiao, card, null);
		}

		public TradingItem piJieSuan(HashMap<String, String> items) {
			// Settlement reports whatever the caller put under "total".
			return item(TradingItem.TYPE_PiJieSua, null, items.get("total"));
		}

		public TradingItem piShangSong(TradingItem item) {
			return item;
		}

		public TradingItem xiaoFeiByCode_WX_ZFB(String code, String amount) {
			return item(TradingItem.TYPE_XiaoFei, null, amount);
		}

		public TradingItem xiaoFeiGetCode_WX_ZFB(String amount) {
			return item(TradingItem.TYPE_XiaoFei, null, amount);
		}

		public TradingItem jiaoYiChaXun_WX_ZFB(TradingItem old) {
			return old;
		}

		public TradingItem tuiHuo_WX_ZFB(TradingItem old) {
			return item(TradingItem.TYPE_TuiHuo, null, old.result.get(TradingItem.I_AmounOfTransactions));
		}
	}

	public static class SampleService extends APosPluginService {
		@Override
		public APosPlugin newPosPlugin() {
			// Passes itself so each plug-in it creates can reach the device API.
			return new SamplePlugin(this);
		}
	}

	/** A newer core service that calls a method this plug-in does not have. */
	interface NewerPlugin extends IPosPlugin {
		/**
		 * Declared so the proxy can send a method that SamplePlugin does not implement.
		 */
		TradingItem chaXunJiFen(Card card) throws Exception;
	}

	@Before
	public void setUp() {
		// Both services are registered before any proxy is built, and installCoreAsCaller comes
		// last so calls arrive as if from the core.
		Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS);
		Host.register(SampleService.class, PKG, CLS);
		Host.installCoreAsCaller();
	}

	static HashMap<String, String> initParams(String channel) {
		HashMap<String, String> p = new HashMap<>();
		// EX_1100 names the core package, and EX_1101 names its service class relative to that
		// package; EX_2506 becomes the plug-in's channel.
		p.put("EX_1100", Host.CORE_PKG);
		p.put("EX_1101", ".services.CoreAppService");
		p.put("EX_2506", channel);
		return p;
	}

	@Test
	public void callsReachThePluginAndResultsComeBack() throws Exception {
		IPosPlugin plugin = PosPluginFactory.newInstance(app(), PKG, CLS);
		assertEquals("c1", run(() -> plugin.init(initParams("c1"))).get("channel"));
		// The magnetic track data splits at '=', so the test expects only "6222021234567890123" as
		// the card number.
		Card card = new Card(Card.CardInfoType_MAG, "6222021234567890123=2512", null);
		TradingItem ti = run(() -> plugin.xiaoFei(card, "100"));
		assertTrue(ti.isOK);
		assertEquals(TradingItem.TYPE_XiaoFei, ti.type);
		assertEquals("6222021234567890123", ti.result.get(TradingItem.I_PrimaryAccountNumber));
		TradingItem v = run(() -> plugin.xiaoFeiCheXiao(card, ti));
		assertEquals("100", v.result.get(TradingItem.I_AmounOfTransactions));
		HashMap<String, String> totals = new HashMap<>();
		totals.put("total", "100");
		assertEquals("100", run(() -> plugin.piJieSuan(totals)).result.get(TradingItem.I_AmounOfTransactions));
		// Calls without arguments.
		assertFalse(run(() -> plugin.needQianDao()));
		assertTrue(run(() -> plugin.needChongZheng()));
		assertTrue(run(() -> plugin.delChongZhengFlag()));
		assertFalse(run(() -> plugin.needChongZheng()));
	}

	@Test
	public void pluginErrorsAndUnknownMethods() throws Exception {
		IPosPlugin plugin = PosPluginFactory.newInstance(app(), PKG, CLS);
		run(() -> plugin.init(initParams("c1")));
		try {
			// The plug-in throws a plain Exception, and the test expects it back on this side as a
			// PosTaskInfoException with the same message.
			run(() -> plugin.xiaoFei(new Card(Card.CardInfoType_Input, "6222", null), "200000"));
			fail();
		} catch (PosTaskInfoException e) {
			assertEquals("超出限额:200000", e.getMessage());
		}
		BinderCommClient bridge = new BinderCommClient("t", app(), PKG, CLS, IpcProxy.CODE + 2);
		// A proxy typed as NewerPlugin over a raw bridge reaches the same service, so init works.
		// chaXunJiFen has no match in SamplePlugin, so that call is expected to fail with
		// IOException.
		NewerPlugin newer = IpcProxy.as("t", NewerPlugin.class, bridge);
		run(() -> newer.init(initParams("c1")));
		try {
			run(() -> newer.chaXunJiFen(null));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void eachSessionReachesItsOwnPlugin() throws Exception {
		IPosPlugin[] plugins = new IPosPlugin[2];
		for (int i = 0; i < 2; i++) {
			BinderCommClient bridge = new BinderCommClient("t", app(), PKG, CLS, IpcProxy.CODE + 2);
			// Each bridge gets its own session ID, and the test expects each session to be served
			// by its own plug-in holding its own channel.
			bridge.setSessionID(i + 1);
			plugins[i] = PosPluginFactory.newInstance(bridge);
			String channel = "c" + i;
			// The lambda cannot use i because i is not effectively final, so the index is
			// recovered from the channel string.
			run(() -> plugins[Integer.parseInt(channel.substring(1))].init(initParams(channel)));
		}
		assertEquals("c0", run(() -> plugins[0].chaXunYuE(null)).result.get("channel"));
		assertEquals("c1", run(() -> plugins[1].chaXunYuE(null)).result.get("channel"));
	}

	@Test
	public void aPluginUsesTheDeviceThroughGetPosApi() throws Exception {
		IPosPlugin plugin = PosPluginFactory.newInstance(app(), PKG, CLS);
		run(() -> plugin.init(initParams("c1")));
		TradingItem ti = run(() -> plugin.qianDao("12345678"));
		// The work key arrives encrypted under the master key (both all zero bytes here).
		byte[] workKey = Des.des(new byte[16], Cipher.DECRYPT_MODE, false, new byte[16]);
		byte[] expected = Des.des(workKey, Cipher.ENCRYPT_MODE, false, "12345678".getBytes());
		assertArrayEquals(expected, ti.up);
		assertArrayEquals(expected, ti.down);
		assertEquals("true", ti.result.get("hasWorkKey"));
		assertNotNull(ti.result.get("card"));
	}

	@Test
	public void aCallerWithoutThePermissionIsRefused() throws Exception {
		// Changes the uid the binder reports for callers, so the proxy's first call is expected to
		// be refused with IOException.
		ShadowBinder.setCallingUid(54321);
		IPosPlugin plugin = PosPluginFactory.newInstance(app(), PKG, CLS);
		try {
			run(() -> plugin.init(initParams("c1")));
			fail();
		} catch (IOException expected) {
		}
	}
}
