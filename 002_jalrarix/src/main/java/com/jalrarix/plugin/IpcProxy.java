package com.jalrarix.plugin;

import android.util.Log;

import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class IpcProxy {
	
	/**
	 * Every proxied call is sent with this command code.
	 */
	public final static int CODE = 10000;
	private static class MyInvocationHandler implements InvocationHandler {

		private String tagName;
		private final ICmdBridge cmdBridge;
		public MyInvocationHandler(String tagName, ICmdBridge cmdBridge) {
			this.tagName = tagName;
			this.cmdBridge = cmdBridge;
		}
		/**
		 * Holds the last init call so that a reopened bridge replays it before any other call.
		 */
		private Cmd initCmd;
		// Reopens the bridge when closed and replays the last init call
		private synchronized void checkOpen() throws IOException {
			if(cmdBridge.isClosed()) {
				cmdBridge.open();
				Log.i(tagName, "open ("+initCmd+")");
				if(initCmd != null) {
					cmdBridge.sendCmd(initCmd);
				}
			}
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				checkOpen();
				String name = method.getName();
				Cmd c =  new Cmd(CODE, name, args);
				Log.i(tagName, "call "+name);
				if("init".equals(name)) {
					initCmd = c;
				}
				Cmd r = cmdBridge.sendCmd(c);
				// A negative cmdType marks a remote failure. IpcProxyServer sends -12.
				if(r.cmdType < 0) throw r.getException();
				// Void methods and empty replies give null. Otherwise only the first parameter is
				// returned.
				if(r.params == null || r.params.length <= 0) return null;
				return r.params[0];
			} catch (IOException io) {
				// Closing the bridge makes the next call's checkOpen reopen it and resend init.
				synchronized(this) {
					this.cmdBridge.close();
					throw io;
				}
			}
		}
		
	}
	private volatile static int ID = 1;
	public static <T> T as(String tagName, Class<T> interfaceClass, ICmdBridge cmdBridge) {
		// Adds a counter so each proxy gets its own log tag, for example "PosApi.IPC.1".
		tagName += "." + (ID++);
		InvocationHandler handler = new MyInvocationHandler(tagName, cmdBridge);
		Log.i(tagName, "as instance");
		return (T)Proxy.newProxyInstance(
				IpcProxy.class.getClassLoader(), new Class[]{interfaceClass},
	        	    handler);
	}
}
