/*
 * Wires Robolectric so that bindService reaches a chosen Service instance, and runs blocking
 * client calls off the main thread. register creates the service and maps an intent to its binder.
 * run executes the call on a new thread and keeps idling the main looper until the call is done,
 * because the connection callbacks are posted to that looper. The call's own exception is rethrown
 * rather than the ExecutionException.
 */
package com.jalrarix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The host's part: registers a service with Robolectric's bindService and runs a client call on
 * a worker thread while the main looper delivers the connection.
 */
public class Host {
	public static final String CORE_PKG = "com.jalrarix.cashiercoreapp";
	public static final String CORE_CLS = CORE_PKG + ".services.CoreAppService";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static final String PLUGIN_PERMISSION = "com.jalrarix.cashiercoreapp.plugin";

	/** Installs the core service as a package that requested and holds the plug-in permission. */
	public static void installCoreAsCaller() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = CORE_PKG;
		pi.requestedPermissions = new String[] { PLUGIN_PERMISSION };
		shadowOf(app().getPackageManager()).installPackage(pi);
		// Maps this process's uid to CORE_PKG, so a uid-to-name lookup on the caller resolves to
		// the core package.
		shadowOf(app().getPackageManager()).setNameForUid(Process.myUid(), CORE_PKG);
		shadowOf(app()).grantPermissions(PLUGIN_PERMISSION);
	}

	public static <T extends Service> T register(Class<T> cls, String pkg, String className) {
		return register(cls, new Intent().setComponent(new ComponentName(pkg, className)));
	}

	/** Makes bindService with an intent equal to this one connect to a new instance of cls. */
	public static <T extends Service> T register(Class<T> cls, Intent intent) {
		// One instance is created here; its onBind result is the binder every matching bindService
		// receives, so all binds share this instance and the test can inspect it.
		T s = Robolectric.setupService(cls);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), cls), s.onBind(intent));
		return s;
	}

	public interface Call<T> {
		T call() throws Exception;
	}

	public interface Action {
		void call() throws Exception;
	}

	public static void run(Action a) throws Exception {
		run(() -> {
			a.call();
			return null;
		});
	}

	public static <T> T run(Call<T> c) throws Exception {
		// The FutureTask captures any exception from the call so that get can rethrow it.
		FutureTask<T> f = new FutureTask<>((Callable<T>) c::call);
		new Thread(f).start();
		while (!f.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep keeps the loop from spinning at full speed between idles.
			Thread.sleep(2);
		}
		// Delivers what the call left posted (e.g. a disconnect after unbind) before the next one.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			return f.get();
		} catch (ExecutionException e) {
			// Rethrows the cause so tests can catch specific types such as PosTaskInfoException.
			throw (Exception) e.getCause();
		}
	}
}
