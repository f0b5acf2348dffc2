/*
 * Abstract Android service that exposes a prepaid plugin to binder clients. Every transaction is
 * checked for a permission and the FLAG2 marker, and its session and task IDs are read. An "init"
 * call builds the IPosApi from config entries 1100 and 1101 and gets the plugin from the
 * subclass's newPrepaidPlugin. Each call, init included, is then dispatched through an
 * IpcProxyServer around that plugin. Subclasses supply the plugin and can reach the POS API
 * through getPosApi.
 */
package com.jalrarix.prepaid.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.plugin.APosPlugin;
import com.jalrarix.plugin.IPosApi;
import com.jalrarix.plugin.IpcProxyServer;
import com.jalrarix.plugin.impl.PosApiFactory;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.util.VM;
import com.jalrarix.prepaid.APrepaidPlugin;

import java.util.HashMap;

public abstract class APosPrepaidPluginService extends Service {

	private final String TAG = getClass().getSimpleName();
	private volatile IPosApi posApi;
	private IpcProxyServer serv;

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind================");
		return new MyBinder(intent);
	}

	class MyBinder extends Binder {
		MyBinder(Intent intent) {
		}

		private void checkPermission(String per) throws RemoteException {
			if (!VM.checkPermission(APosPrepaidPluginService.this, per))
				throw new RemoteException("Permission check err:" + per);
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			// The permission is checked before any of the parcel is read.
			checkPermission("com.jalrarix.cashiercoreapp.plugin");
			int flag = data.readInt();
			if (flag != Cmd.FLAG2)
				throw new RemoteException("flag error");
			int sid = data.readInt();
			int tid = data.readInt();
			System.out.println(this.getClass() + ".onTransact sid=" + sid
					+ " tid=" + tid);

			Cmd rcmd = null;
			try {
				Cmd cmd = new Cmd(data);
				String name = (String) cmd.params[0];
				// serv is created only here, so an init call must come before any other; until
				// then doCmd fails and the caller gets a RemoteException.
				if ("init".equals(name)) {
					// params[0] holds the method name and params[1] its argument array, whose
					// first element is the config map.
					Object[] ps = (Object[]) cmd.params[1];
					HashMap<String, String> pmap = (HashMap<String, String>) ps[0];

					PosApiFactory.setDefaultServiceInfo(
							pmap.get(PosConfig.Name_EX + "1100"),
							pmap.get(PosConfig.Name_EX + "1101"));
					PosConfig pc = new PosConfig(pmap);
					// The caller's session and task IDs are passed on to the new POS API.
					posApi = PosApiFactory.newInstance2(
							APosPrepaidPluginService.this,
							pc.getExConfig("1100"),
							pc.getExConfig("1101"), sid, tid);
					plugin = newPrepaidPlugin();
					serv = new IpcProxyServer(plugin, APosPlugin.class);
				}
				rcmd = serv.doCmd(cmd);
			} catch (Exception e) {
				e.printStackTrace();
				// Only the exception message reaches the caller.
				throw new RemoteException(e.getMessage());
			}
			// Replies echo the flag, session ID and task ID before the result Cmd.
			reply.writeInt(Cmd.FLAG2);
			reply.writeInt(sid);
			reply.writeInt(tid);
			rcmd.toParcel(reply);
			return true;
		}
	}

	private APrepaidPlugin plugin;

	public abstract APrepaidPlugin newPrepaidPlugin();

	public synchronized IPosApi getPosApi() {
		return posApi;
	}
}
