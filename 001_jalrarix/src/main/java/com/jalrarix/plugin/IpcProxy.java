/*
 * Turns method calls on any interface into Cmd messages sent over an ICmdBridge. The handler
 * reopens a closed bridge before each call and sends a Cmd made of CODE, the method name and the
 * arguments. When the reply's cmdType is negative it throws the exception the reply carries;
 * otherwise it returns the reply's first parameter, or null. An IOException closes the bridge so
 * the next call reopens it.
 */
package com.jalrarix.plugin;

import android.util.Log;

import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class IpcProxy {
	private static volatile int ID = 1;
	public final static int CODE = 10000;

	/**
	 * Each call appends a counter to the tag, so the first "PosApi.IPC" proxy logs as
	 * "PosApi.IPC.1" and the next as "PosApi.IPC.2".
	 */
	public static <T> T as(String tagName, Class<T> cls,ICmdBridge cb) {
		tagName += "." + (ID++);
		InvocationHandler ih = new MyInvocationHandler(tagName, cb);
		Log.i(tagName, "as instance");
		Object proxy = Proxy.newProxyInstance(IpcProxy.class.getClassLoader(),
				new Class[] { cls }, ih);
		return (T) proxy;
	}

	private static class MyInvocationHandler implements InvocationHandler {
		private String tagName;
		private Cmd initCmd;
		private final ICmdBridge cmdBridge;

		public MyInvocationHandler(String tagName, ICmdBridge cmdBridge) {
			this.tagName = tagName;
			this.cmdBridge = cmdBridge;
		}

		// Reopens the bridge if needed and replays the last init command
		private synchronized void checkOpen() throws IOException {
			if(cmdBridge.isClosed()){
				cmdBridge.open();
				Log.i(tagName, "open (" + initCmd + ")");
				if (initCmd != null)
					cmdBridge.sendCmd(initCmd);
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			try{
				checkOpen();
				String name = method.getName();
				Cmd c = new Cmd(CODE, name, args);
				Log.i(tagName, "call " + name);
				
					// Keeping the init Cmd lets checkOpen resend it after a reopen, so a
					// reconnected peer is initialised again before the pending call.
					if ("init".equals(name))
						initCmd = c;
					Cmd r = cmdBridge.sendCmd(c);
					if (r.cmdType < 0) {
						System.out.println("r.cmdType="+r.cmdType);
						throw r.getException();
					} else {
						if(r.params!=null && r.params.length>0)
							return r.params[0];
						else
							return null;
					}
				
			}catch(IOException io){
				synchronized (this) {
					cmdBridge.close();
				}
				throw io;
			}
			
		}
	}

}
