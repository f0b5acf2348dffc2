package com.jalrarix.plugin.impl;

import android.content.Context;

import com.jalrarix.plugin.IPosApi;
import com.jalrarix.plugin.IpcProxy;
import com.jalrarix.poscore.ICmdBridge;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;

public class PosApiFactory {
	private static String pkgName;
	private static String className;
	
	public synchronized static void setDefaultServiceInfo(String pkgName, String className) {
		PosApiFactory.pkgName = pkgName;
		PosApiFactory.className = className;
	}
	
	public static IPosApi newInstance(Context con) {
		// The configured package and class are used only when both are non-null. Otherwise
		// BinderCommClient's default target is used.
		if(pkgName != null && className != null) {
			return newInstance(con, pkgName, className);
		}
		return IpcProxy.as("PosApi.IPC", IPosApi.class, new BinderCommClient("PosApi.comm", con, IpcProxy.CODE)); 
	}
	
	public static IPosApi newInstance(Context con, String pkgName, String clsName) {
		// 10000 equals IpcProxy.CODE.
		return IpcProxy.as("PosApi.IPC", IPosApi.class, new BinderCommClient("PosApi.comm", con, pkgName, clsName, 10000)); 
	}
	
	public static IPosApi newInstance(ICmdBridge cb) {
		return IpcProxy.as("PosApi.IPC", IPosApi.class, cb); 
	}
	
	
}
