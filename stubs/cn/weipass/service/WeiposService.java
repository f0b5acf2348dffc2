/*
 * A stand-in for the device platform service (package cn.weipass.service, bound by the action
 * cn.weipass.action.bizservice), a host program that is not part of this library. Tests bind it
 * in place of the real one. Its "service_install" keeps the installed business codes and reports
 * through the registered callback: 0 downloaded, 1 cannot be downloaded, 2 already installed,
 * 3 uninstalled, 4 installed. notify posts through the NotificationManager.
 */
package cn.weipass.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalrarix.poscore.cmdbridge.TIInstallCallback;
import com.jalrarix.poscore.cmdbridge.TIInstallService;
import com.jalrarix.poscore.cmdbridge.TIWeiposService;

import java.util.HashSet;
import java.util.List;

public class WeiposService extends Service {
	private final InstallService install = new InstallService();

	@Override
	public IBinder onBind(Intent intent) {
		return new TIWeiposService.Stub() {
			@Override
			public IBinder getService(String name) {
				return "service_install".equals(name) ? install : null;
			}

			@Override
			public void notify(int id, Notification notification) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
			}
		};
	}

	static class InstallService extends TIInstallService.Stub {
		private final HashSet<String> downloaded = new HashSet<>();
		private final HashSet<String> installed = new HashSet<>();
		private TIInstallCallback callback;

		private void report(String code, int result) throws RemoteException {
			if (callback != null)
				callback.getInstallResult(code, result);
		}

		/** Answers whether the code may be installed next; reports 1 or 2 where it may not. */
		private synchronized boolean download(String code) throws RemoteException {
			if (code == null || code.trim().isEmpty()) {
				report(code, 1);
				return false;
			}
			if (installed.contains(code)) {
				report(code, 2);
				return false;
			}
			downloaded.add(code);
			report(code, 0);
			return true;
		}

		@Override
		public void setInstallCallback(TIInstallCallback callback) {
			this.callback = callback;
		}

		@Override
		public void downloadPackage(List<String> codes) throws RemoteException {
			for (String code : codes) {
				if (download(code))
					installPackage(code);
			}
		}

		@Override
		public void onlydownloadPackage(List<String> codes) throws RemoteException {
			for (String code : codes)
				download(code);
		}

		@Override
		public synchronized void installPackage(String code) throws RemoteException {
			if (!downloaded.remove(code)) {
				report(code, 1);
				return;
			}
			installed.add(code);
			report(code, 4);
		}

		@Override
		public synchronized void uninstallPackage(String code) throws RemoteException {
			if (installed.remove(code))
				report(code, 3);
		}
	}
}
