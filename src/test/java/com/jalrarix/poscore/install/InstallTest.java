/*
 * Tests the platform install path against a WeiposService registered for the bizservice action. It
 * covers DownloadUtil's blocking download-and-install, TInstallManagerImp's calls and callbacks,
 * and TWeiposImpl's init, notify and retry behaviour. TWeiposImpl is a process-wide singleton that
 * reports through OnInitListener, so each test resets it first. Tests then run the main looper so
 * posted callbacks are delivered before they check the recorded list.
 */
package com.jalrarix.poscore.install;

import static com.jalrarix.host.Host.app;
import static com.jalrarix.host.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalrarix.host.Host;
import com.jalrarix.poscore.cmdbridge.DownloadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.weipass.service.WeiposService;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	static final String ACTION = "cn.weipass.action.bizservice";

	final List<String> seen = new ArrayList<>();
	/**
	 * Records listener calls as strings in order; installManagerCallsReachTheService also adds its
	 * install callbacks to the same list.
	 */
	final TWeiposImpl.OnInitListener listener = new TWeiposImpl.OnInitListener() {
		public void onInitOk() {
			seen.add("ok");
		}

		public void onError(String msg) {
			seen.add("error " + msg);
		}

		public void onDestroy() {
			seen.add("destroy");
		}
	};

	@Before
	public void freshProcess() throws Exception {
		// TWeiposImpl is one per process; each test starts as a new process would.
		Field f = TWeiposImpl.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Clears the static instance field by reflection, so TWeiposImpl.as() builds a new
		// instance for this test.
		f.set(null, null);
	}

	private static void registerPlatform() {
		Host.register(WeiposService.class, new Intent(ACTION).setPackage("cn.weipass.service"));
	}

	private static void idle() {
		// Runs everything queued on the main looper, so callbacks posted there are delivered
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downLoadAndInstallWaitsForTheResult() throws Exception {
		registerPlatform();
		assertTrue(run(() -> DownloadUtil.downLoadAndInstall_wait(app(), "biz01")));
		// Requesting the same id a second time is expected to succeed again.
		assertTrue(run(() -> DownloadUtil.downLoadAndInstall_wait(app(), "biz01")));
		assertFalse(run(() -> DownloadUtil.downLoadAndInstall_wait(app(), "")));
	}

	@Test
	public void installManagerCallsReachTheService() throws Exception {
		registerPlatform();
		// init must finish, through the idle below, before the manager's calls reach the service.
		TWeiposImpl.as().init(app(), listener);
		idle();
		TInstallManagerImp m = new TInstallManagerImp();
		// Each install callback is recorded as the package id and result code, in the order the
		// callbacks fire.
		m.setInstallCallback((code, result) -> seen.add(code + ":" + result));
		assertTrue(m.onlydownloadPackage(Arrays.asList("b2")));
		m.installPackage("b2");
		m.downloadPackage(Arrays.asList("b2"));
		m.unInstallPackage("b2");
		m.installPackage("b3");
		m.downloadPackage(Arrays.asList("b3"));
		idle();
		// "ok" comes from init. Each later entry pairs an id with a code, and the test expects
		// them in the order the calls were made.
		assertEquals("[ok, b2:0, b2:4, b2:2, b2:3, b3:1, b3:0, b3:4]", seen.toString());
	}

	@Test
	public void initAndNotify() throws Exception {
		TWeiposImpl w = TWeiposImpl.as();
		// A null context is reported through onError rather than thrown.
		w.init(null, listener);
		idle();
		assertEquals("[error Context 不能为空，请传入正确的参数！]", seen.toString());
		registerPlatform();
		seen.clear();
		w.init(app(), listener);
		idle();
		assertEquals("[ok]", seen.toString());
		assertTrue(w.isInit());
		assertTrue(w.checkWeiposService());

		Notification n = new Notification.Builder(app(), "pos").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("下载完成").build();
		w.notify(7, n);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("下载完成", shadowOf(nm).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
		// A null notification is likewise reported through onError once the looper runs, not
		// thrown.
		w.notify(8, null);
		idle();
		assertEquals("[ok, error 通知不能为null！]", seen.toString());
	}

	@Test
	public void noPlatformServiceIsReportedAfterTheRetries() throws Exception {
		shadowOf(app()).declareActionUnbindable(ACTION);
		TWeiposImpl.as().init(app(), listener);
		// Ten minutes of looper time lets every scheduled reconnection attempt run, and the test
		// expects one error in total, not one per attempt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(1, seen.size());
		assertTrue(seen.get(0).startsWith("error 连接旺UI服务失败"));
		assertFalse(TWeiposImpl.as().isInit());
	}
}
