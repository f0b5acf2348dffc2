/*
 * Runs a prepaid client against the CoreAppService that Host registers, once for each
 * PosCorePrepaidFactory overload. Each pass signs in, queries the balance, makes two purchases,
 * voids both, and settles. It checks that the voids bring the balance back to where it started and
 * that settlement then totals zero.
 */
package com.jalrarix.prepaid;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static org.junit.Assert.assertEquals;

import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Host;
import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.PosCore;
import com.jalrarix.prepaid.impl.PosCorePrepaidFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosCorePrepaidTest {
	@Test
	public void prepaidTasksWithEvents() throws Exception {
		Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS);
		List<String> seen = new ArrayList<>();
		IPosCallBack cb = new IPosCallBack() {
			@Override
			public void onEvent(int eventID, Object[] par) {
				seen.add("event " + eventID);
			}

			@Override
			public void onInfo(String s) {
				seen.add("info " + s);
			}
		};
		for (PosCorePrepaid pp : new PosCorePrepaid[] { PosCorePrepaidFactory.newInstance(app()),
				PosCorePrepaidFactory.newInstance(app(), new HashMap<>()) }) {
			run(() -> {
				pp.init(cb);
				pp.qianDao("01", cb);
			});
			// Clearing after sign-in leaves only the balance query's callbacks. Those must be the
			// start event, the info text and the end event, in the order the service's task path
			// sends them.
			seen.clear();
			long before = Long.parseLong(run(() -> pp.chaXunYuE(cb)).amount);
			assertEquals("[event 1, info 交易完成, event 2]", seen.toString());
			PosCore.RXiaoFei a = run(() -> pp.xiaoFei("100", cb));
			PosCore.RXiaoFei b = run(() -> pp.xiaoFei("30", cb));
			assertEquals(before - 130, Long.parseLong(run(() -> pp.chaXunYuE(cb)).amount));
			run(() -> pp.xiaoFeiCheXiao(a.retrievalReferenceNumber, cb));
			run(() -> pp.xiaoFeiCheXiao(b.retrievalReferenceNumber, new HashMap<>(), cb));
			assertEquals(before, Long.parseLong(run(() -> pp.chaXunYuE(cb)).amount));
			// By this point both purchases are voided. Settlement counts neither in its total, and
			// the two void records add nothing. The list's last four lines are this pass's two
			// purchases and two voids in booking order, so length - 4 is purchase a.
			PosCore.RPiJieSua s = run(() -> pp.piJieSuan());
			assertEquals("0", s.total);
			assertEquals(s.total, s.get("PiJieSuan_total"));
			assertEquals(a.retrievalReferenceNumber + " 4 100 voided", s.list[s.list.length - 4]);
			assertEquals("0", run(() -> pp.piJieSuan("0")).total);
		}
	}
}
