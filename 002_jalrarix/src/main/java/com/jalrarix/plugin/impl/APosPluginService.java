package com.jalrarix.plugin.impl;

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
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.util.VM;

import java.util.HashMap;

public abstract class APosPluginService extends Service {
	private final String TAG = this.getClass().getSimpleName();
	public abstract APosPlugin newPosPlugin();
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	
	

	private volatile IPosApi pos;
	

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind================");
		MyBinder b = new MyBinder(intent);
		return b;
	}
	
	private APosPlugin plugin;
	private IpcProxyServer serv;
	
	class MyBinder extends Binder {

		MyBinder(Intent intent) {
			
		}

		private void checkPermission(String per) throws RemoteException {
			if(!VM.checkPermission(APosPluginService.this, per)) {
				throw new RemoteException("Permission check err:"+per);
			}
		}
		
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Permission is checked on every transaction, not once at bind time.
			checkPermission("com.jalrarix.cashiercoreapp.plugin");
			
			
			int flag = data.readInt();
			
			// Every request must start with this header, and the reply repeats it.
			if(flag != 0x12345678) throw new RemoteException("flag error");
			// sid and tid are echoed back unchanged in the reply.
			int sid = data.readInt();
			int tid = data.readInt();
			int len = data.readInt();
			// Caps the payload at 30000 bytes before allocating, so a negative or huge length is
			// rejected.
			if(len < 0|| len > 30000) throw new RemoteException("len error:"+len);
			byte[] bs = new byte[len];
			byte[] rs = null;
			try {
				data.readByteArray(bs);
				Cmd cmd = new Cmd(bs);
				String name = (String)cmd.params[0];
				// Each init creates a fresh plugin and server. Service info from keys
				// Name_EX+"1100" and "1101" is set first.
				if("init".equals(name)) {
					Object[] ps = (Object[])cmd.params[1];
					HashMap<String,String> pmap = (HashMap<String,String>)ps[0];
					PosApiFactory.setDefaultServiceInfo(
							pmap.get(PosConfig.Name_EX+"1100"), 
							pmap.get(PosConfig.Name_EX+"1101"));
					plugin = newPosPlugin();
					serv = new IpcProxyServer(plugin, APosPlugin.class);
				}
				// A call made before any init finds serv null, and the resulting exception becomes
				// a RemoteException.
				rs = serv.doCmd(cmd).toByteArray();
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new RemoteException(e.getMessage());
			}
			reply.writeInt(0x12345678);
			reply.writeInt(sid);
			reply.writeInt(tid);
			reply.writeInt(rs.length);
			reply.writeByteArray(rs);
			
			
			return true;
		}
		
	}
	
	
	public synchronized IPosApi getPosApi() {
		if(pos == null) {
			// Created once and cached, so service info set by a later init does not change an
			// existing IPosApi.
			pos = PosApiFactory.newInstance(APosPluginService.this);
		}
		return pos;
	}
}
