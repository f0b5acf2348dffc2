/*
 * Creates IPrepaidPlugin proxies with IpcProxy.as, so each interface call becomes a command sent
 * over an ICmdBridge. The overloads differ only in how the bridge is obtained: built for a package
 * and class, built with preset session and task IDs, or supplied by the caller.
 */
package com.jalrarix.prepaid.impl;

import android.content.Context;

import com.jalrarix.plugin.IpcProxy;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;
import com.jalrarix.prepaid.IPrepaidPlugin;

public class PosPluginPrepaidFactory {

	public static IPrepaidPlugin newInstance(Context con, String pakName,
			String className) {
		return IpcProxy.as("PosPlugin.PP.IPC", IPrepaidPlugin.class,
				new BinderCommClient2("PosPlugin.PP.comm", con, pakName,
						className, Cmd.CODE_TaskFunction));
	}

	public static IPrepaidPlugin newInstance(Context con, String pakName,
			String className, int sessionID, int taskID) {
		BinderCommClient2 b2 = new BinderCommClient2("PosPlugin.PP.comm", con,
				pakName, className, Cmd.CODE_TaskFunction);
		// The IDs are set before the proxy exists, so its first command already carries them.
		b2.setSessionID(sessionID);
		b2.setTaskID(taskID);
		return IpcProxy.as("PosPlugin.PP.IPC", IPrepaidPlugin.class, b2);
	}

	public static IPrepaidPlugin newInstance(ICmdBridge cb) {
		return IpcProxy.as("PosPlugin.PP.IPC", IPrepaidPlugin.class,
				cb);
	}
}
