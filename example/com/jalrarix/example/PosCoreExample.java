/*
 * JUnit test under Robolectric that binds a registered CoreAppService and drives one PosCore
 * through a fixed sequence of calls, printing each result and every callback. All calls share one
 * Host.run block, so they run on a worker thread while the test thread idles the main looper for
 * the service connection. The void passes the retrieval reference number returned by the first
 * xiaoFei, so that call must come before it.
 */
package com.jalrarix.example;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;

import com.jalrarix.cashiercoreapp.services.CoreAppService;
import com.jalrarix.host.Host;
import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.PosCore;
import com.jalrarix.poscore.impl.PosCoreFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * An app's use of PosCore against the core-service stand-in: sign in, two purchases, a void,
 * the balance and the settlement. Run with: mvn -q test -Dtest=PosCoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosCoreExample {
	@Test
	public void cashierDay() throws Exception {
		// Registering first means the bind made by the PosCore created below connects to this
		// service instance.
		Host.register(CoreAppService.class, Host.CORE_PKG, Host.CORE_CLS);
		PosCore pos = PosCoreFactory.newInstance(app());
		IPosCallBack cb = new IPosCallBack() {
			@Override
			public void onEvent(int eventID, Object[] par) {
				System.out.println("  event " + eventID + " " + Arrays.toString(par));
			}

			@Override
			public void onInfo(String s) {
				System.out.println("  info  " + s);
			}
		};
		// init must come before the other calls, because it receives the same callback they report
		// to.
		run(() -> {
			pos.init(cb);
			System.out.println("sign in:");
			pos.qianDao("01", cb);
			System.out.println("purchase 12.00:");
			PosCore.RXiaoFei first = pos.xiaoFei("1200", cb);
			System.out.println(first);
			System.out.println("purchase 3.50:");
			System.out.println(pos.xiaoFei("350", cb));
			System.out.println("void " + first.retrievalReferenceNumber + ":");
			System.out.println(pos.xiaoFeiCheXiao(first.retrievalReferenceNumber, cb));
			System.out.println("balance:");
			System.out.println(pos.chaXunYuE(cb));
			// piJieSuan takes no callback; its total and list lines are printed from the returned
			// object.
			PosCore.RPiJieSua s = pos.piJieSuan();
			System.out.println("settlement total " + s.total + ":\n" + String.join("\n", s.list));
		});
	}
}
