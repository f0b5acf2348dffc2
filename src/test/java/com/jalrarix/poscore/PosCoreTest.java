/*
 * Drives PosCore against the registered CoreAppService through the whole cashier flow. It covers
 * sign-in and sign-out, balance, purchases with void and refund, QR orders, pre-authorisation,
 * settlement, parameters, reversal and failures. Every test starts signed in with a balance of
 * 1000000, and amounts are strings of whole hundredths. An Events recorder logs callbacks in order
 * so a test can check what the core reported during a task. Calls go through Host.run, and a trade
 * started from inside a running task's callback is refused.
 */
package com.jalrarix.poscore;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Host;
import com.jalrarix.poscore.e.PosInTaskException;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.impl.PosCoreFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosCoreTest {
	/**
	 * Records each event and info line in arrival order as plain strings, so a whole sequence can
	 * be compared in one assertion.
	 */
	static class Events implements IPosCallBack {
		final List<String> seen = new ArrayList<>();

		@Override
		public void onEvent(int eventID, Object[] par) {
			seen.add("event " + eventID);
		}

		@Override
		public void onInfo(String s) throws Exception {
			seen.add("info " + s);
		}
	}

	private PosCore pos;
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS);
		pos = PosCoreFactory.newInstance(app());
		run(() -> {
			pos.init(events);
			pos.qianDao("01", events);
		});
	}

	private long balance() throws Exception {
		// Reads the balance through a full query task, so each check also goes through the core.
		return Long.parseLong(run(() -> pos.chaXunYuE(events)).amount);
	}

	@Test
	public void signInOutAndBalance() throws Exception {
		PosCore.RChaXunYuE r = run(() -> pos.chaXunYuE(events));
		// The amount 1000000 counts hundredths, which is why its text form reads 10000.00.
		assertEquals("1000000", r.amount);
		assertEquals("10000.00元", r.amountStr);
		assertEquals("1000000", run(() -> pos.chaXunYuE_EC(events)).amount);
		run(() -> pos.qianTui("01", events));
		try {
			// After qianTui the core is expected to refuse trades until it is signed in again.
			run(() -> pos.xiaoFei("100", events));
			fail();
		} catch (PosTaskInfoException e) {
			assertEquals("请先签到", e.getMessage());
		}
	}

	@Test
	public void purchasesWithEventsVoidAndRefund() throws Exception {
		events.seen.clear();
		PosCore.RXiaoFei a = run(() -> pos.xiaoFei("100", events));
		// For "100" the core reports event 1, the amount formatted as 1.00, a completion line,
		// then event 2.
		assertEquals("[event 1, info 消费金额:1.00, info 交易完成, event 2]", events.seen.toString());
		HashMap<String, String> ps = new HashMap<>();
		ps.put("memo", "m");
		PosCore.RXiaoFei b = run(() -> pos.xiaoFei("250", ps, events));
		assertEquals("m", b.get("memo"));
		PosCore.RXiaoFei c = run(() -> pos.xiaoFei_EC("50", events));
		assertEquals("250", b.amounOfTransactions);
		assertEquals(19, a.primaryAccountNumber.length());
		assertNotEquals(a.retrievalReferenceNumber, b.retrievalReferenceNumber);
		// Consecutive purchases get trace numbers one apart and different reference numbers.
		assertEquals(Integer.parseInt(a.systemTraceAuditNumber) + 1, Integer.parseInt(b.systemTraceAuditNumber));
		// Three purchases of 100, 250 and 50 lower the balance by 400.
		assertEquals(1000000 - 400, balance());

		PosCore.RXiaoFeiCheXiao v = run(() -> pos.xiaoFeiCheXiao(a.retrievalReferenceNumber, events));
		assertEquals(a.primaryAccountNumber, v.primaryAccountNumber);
		run(() -> pos.xiaoFeiCheXiao(c.retrievalReferenceNumber, new HashMap<>(), events));
		// Voiding a (100) and c (50) returns 150, leaving 250 spent; the partial refund of 50 on b
		// then leaves 200 spent.
		assertEquals(1000000 - 250, balance());
		run(() -> pos.tuiHuo(b.retrievalReferenceNumber, "50", events));
		assertEquals(1000000 - 200, balance());
		try {
			// A voided purchase can no longer be found, so a second void is expected to fail,
			// naming its reference number.
			run(() -> pos.xiaoFeiCheXiao(a.retrievalReferenceNumber, events));
			fail();
		} catch (PosTaskInfoException e) {
			assertEquals("原交易不存在:" + a.retrievalReferenceNumber, e.getMessage());
		}
	}

	@Test
	public void qrPurchaseQueryAndRefund() throws Exception {
		PosCore.RXiaoFei_WX_ZFB q = run(() -> pos.xiaoFei_WX_ZFB("300", "134567890123456789", events));
		assertEquals(1, q.orderStauts);
		run(() -> pos.xiaoFei_WX_ZFB("20", "28000", new HashMap<>(), events));
		run(() -> pos.tuiHuo_WX_ZFB(q.retrievalReferenceNumber, "300", events));
		PosCore.RXiaoFei_WX_ZFB after = run(() -> pos.chaXun_WX_ZFB(q.retrievalReferenceNumber, events));
		// The order status moves from 1 to 3 after the refund while the amount stays 300. Neither
		// the QR purchases nor the refund change the card balance.
		assertEquals(3, after.orderStauts);
		assertEquals("300", after.amounOfTransactions);
		assertEquals(1000000, balance());
	}

	@Test
	public void preAuthCancelCompletionAndItsCancel() throws Exception {
		PosCore.RYuShouQuan p = run(() -> pos.yuShouQuan("500", events));
		run(() -> pos.yuShouQuanCheXiao(p.retrievalReferenceNumber, events));
		PosCore.RYuShouQuan p2 = run(() -> pos.yuShouQuan("800", events));
		// Only the completion amount, 700 of the 800 authorised, comes off the balance; the
		// cancelled first pre-authorisation takes nothing.
		PosCore.RYuShouQuanWanCheng w = run(() -> pos.yuShouQuanWanCheng(p2.retrievalReferenceNumber, "700", events));
		assertEquals(1000000 - 700, balance());
		run(() -> pos.yuShouQuanWanChengCheXiao(w.retrievalReferenceNumber, events));
		assertEquals(1000000, balance());
		try {
			// Completing the cancelled pre-authorisation is expected to fail.
			run(() -> pos.yuShouQuanWanCheng(p.retrievalReferenceNumber, "500", events));
			fail();
		} catch (PosTaskInfoException expected) {
		}
	}

	@Test
	public void settlementSumsTheDay() throws Exception {
		PosCore.RXiaoFei a = run(() -> pos.xiaoFei("100", events));
		run(() -> pos.xiaoFei("40", events));
		run(() -> pos.xiaoFeiCheXiao(a.retrievalReferenceNumber, events));
		PosCore.RPiJieSua s = run(() -> pos.piJieSuan());
		// The voided 100 drops out of the total, leaving 40, but the list still holds all three
		// records, the void included.
		assertEquals("40", s.total);
		assertEquals(3, s.list.length);
		assertEquals("40", run(() -> pos.piJieSuan("40")).total);
	}

	@Test
	public void functionsInAndOutsideTasks() throws Exception {
		HashMap<String, String> p = new HashMap<>();
		p.put("TerminalNo", "T0000001");
		run(() -> {
			pos.setParam(p);
			pos.printContinue(false);
		});
		// Unknown and null names are left out of the reply. Sorting through TreeMap makes the text
		// comparison independent of hash order.
		HashMap<String, String> got = run(() -> pos.getParam("TerminalNo", "printContinue", "missing", null));
		assertEquals("{TerminalNo=T0000001, printContinue=false}", new java.util.TreeMap<>(got).toString());

		HashMap<String, String> tp = new HashMap<>();
		tp.put("orderNo", "A1");
		run(() -> pos.setTradingParams(tp));
		// The cashier changes the amount while the purchase runs.
		IPosCallBack changer = new Events() {
			@Override
			public void onInfo(String s) {
				if (s.startsWith("消费金额")) {
					try {
						// setXiaoFeiAmount is called from inside the running purchase's callback
						// and is accepted there, unlike the nested trade in errorPaths.
						pos.setXiaoFeiAmount("90");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		};
		PosCore.RXiaoFei r = run(() -> pos.xiaoFei("100", changer));
		// The changed amount 90 replaces the 100 requested. The trading parameter and the terminal
		// number set earlier come back in the result.
		assertEquals("90", r.amounOfTransactions);
		assertEquals("A1", r.get("orderNo"));
		assertEquals("T0000001", r.get("TERMINAL NO"));
		HashMap<String, String> q = new HashMap<>();
		q.put("RetrievalReferenceNumber", r.retrievalReferenceNumber);
		assertEquals("90", run(() -> pos.search(q)).get("AmounOfTransactions"));
		run(() -> {
			pos.reprint(r.retrievalReferenceNumber);
			pos.setXiaoFeiAmount("80");
		});
		// After the reprint and the later setXiaoFeiAmount("80"), the test expects the balance to
		// show 80 spent, not 90.
		assertEquals(1000000 - 80, balance());
		run(() -> pos.setting(events));
		try {
			run(() -> pos.reprint("000000"));
			fail();
		} catch (PosTaskInfoException expected) {
		}
	}

	@Test
	public void aPurchaseAbortedByTheCashierIsReversed() throws Exception {
		IPosCallBack abort = new Events() {
			@Override
			public void onInfo(String s) throws Exception {
				// Throwing from the callback aborts the purchase mid-task, and the exception's
				// message reaches the caller.
				if (s.startsWith("消费金额"))
					throw new Exception("cancelled");
			}
		};
		try {
			run(() -> pos.xiaoFei("100", abort));
			fail();
		} catch (PosTaskInfoException e) {
			assertEquals("cancelled", e.getMessage());
		}
		// The aborted purchase leaves a reversal pending. The first chongZheng performs it and
		// returns true; the second finds nothing to do and returns false.
		assertTrue(run(() -> pos.needChongZheng()));
		assertTrue(run(() -> pos.chongZheng()));
		assertFalse(run(() -> pos.needChongZheng()));
		assertFalse(run(() -> pos.chongZheng()));
		// The reversal restores the full balance.
		assertEquals(1000000, balance());
	}

	@Test
	public void stopThenTheNextCallReopens() throws Exception {
		run(() -> pos.stop());
		// After stop, the next call is expected to reconnect by itself.
		assertEquals(1000000, balance());
	}

	@Test
	public void namedServiceAndParcelBridge() throws Exception {
		Host.register(CoreAppService.class, "com.example.core", "com.example.core.Core");
		HashMap<String, String> ps = new HashMap<>();
		ps.put("EX_1100", "com.example.core");
		// The class name starts with a dot and is joined to the package given in EX_1100.
		ps.put("EX_1101", ".Core");
		// Both factory methods must behave the same for the same parameters.
		for (PosCore p : new PosCore[] { PosCoreFactory.newInstance(app(), ps), PosCoreFactory.newInstance2(app(), ps) }) {
			run(() -> {
				p.init(events);
				p.qianDao("02", events);
			});
			events.seen.clear();
			assertEquals("1000000", run(() -> p.chaXunYuE(events)).amount);
			// A balance query reports no amount line, only the two events and the completion line.
			assertEquals("[event 1, info 交易完成, event 2]", events.seen.toString());
		}
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			// Not wrapped in run: a decimal amount is rejected at once with a RuntimeException,
			// before any task starts.
			pos.xiaoFei("1.00", events);
			fail();
		} catch (RuntimeException e) {
			assertEquals("金额格式错误:1.00", e.getMessage());
		}
		try {
			// 2000000 is more than the 1000000 balance, so the core answers with response code 51.
			run(() -> pos.xiaoFei("2000000", events));
			fail();
		} catch (PosTaskException e) {
			assertEquals("交易失败:51:D:可用余额不足", e.getMessage());
		}
		Exception[] inner = new Exception[1];
		run(() -> pos.chaXunYuE(new Events() {
			@Override
			public void onInfo(String s) {
				try {
					// A second trade started from the first task's callback is expected to fail
					// with PosInTaskException. The exception is stored in inner for the assertion
					// below, because this onInfo declares no exceptions.
					pos.chaXunYuE(this);
				} catch (Exception e) {
					inner[0] = e;
				}
			}
		}));
		assertTrue(inner[0] instanceof PosInTaskException);

		ComponentName none = new ComponentName("com.example.none", "com.example.none.Core");
		// A core that cannot be bound is expected to fail with IOException at its first task.
		shadowOf(app()).declareComponentUnbindable(none);
		HashMap<String, String> ps = new HashMap<>();
		ps.put("EX_1100", "com.example.none");
		ps.put("EX_1101", ".Core");
		try {
			run(() -> PosCoreFactory.newInstance(app(), ps).qianDao("01", events));
			fail();
		} catch (IOException expected) {
		}
	}
}
