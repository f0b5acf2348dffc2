/*
 * Builds IPosPlugin proxies through IpcProxy.as under the name "PosPlugin.IPC". One overload
 * connects a BinderCommClient to the given package and class, and the other uses the supplied
 * ICmdBridge.
 */
package com.jalrarix.plugin.impl;

import android.content.Context;

import com.jalrarix.plugin.IPosPlugin;
import com.jalrarix.plugin.IpcProxy;
import com.jalrarix.poscore.ICmdBridge;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;

public class PosPluginFactory {

	public static IPosPlugin newInstance(Context con, String pakName, String className) {
		return IpcProxy.as("PosPlugin.IPC", IPosPlugin.class, new BinderCommClient("PosPlugin.comm", con, pakName, className, IpcProxy.CODE + 2)); 
	}

	public static IPosPlugin newInstance(ICmdBridge cb) {
		return IpcProxy.as("PosPlugin.IPC", IPosPlugin.class, cb); 
	}
}
