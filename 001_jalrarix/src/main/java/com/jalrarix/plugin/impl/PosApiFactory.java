/*
 * Creates IPosApi proxies through IpcProxy, each over a new binder client or a given ICmdBridge. A
 * default target package and class name are held statically. newInstance(Context) uses them only
 * when both are set; otherwise it builds a BinderCommClient without them.
 */
package com.jalrarix.plugin.impl;

import android.content.Context;

import com.jalrarix.plugin.IPosApi;
import com.jalrarix.plugin.IpcProxy;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;

public class PosApiFactory {

    private static String pkgName,className;
    /**
     * APosPluginService calls this on each init transaction, so later clients created from a
     * Context target the service info named there.
     */
    public static synchronized void setDefaultServiceInfo(String pkgName_,String className_){
        pkgName=pkgName_;className=className_;
    }
    
	public static IPosApi newInstance(Context context) {
	    if(pkgName==null || className==null)
	        return IpcProxy.as("PosApi.IPC",IPosApi.class, new BinderCommClient("PosApi.comm",context,Cmd.CODE_Function));
	    else
	        return newInstance(context,pkgName,className);
	}

    public static IPosApi newInstance(Context context,String pkgName,String clsName) {
       return IpcProxy.as("PosApi.IPC", IPosApi.class, new BinderCommClient("PosApi.comm", context,pkgName, clsName, Cmd.CODE_Function));
    }
    public static IPosApi newInstance2(Context context,String pkgName,String clsName) {
        return IpcProxy.as("PosApi2.IPC", IPosApi.class, new BinderCommClient2("PosApi2.comm", context,pkgName, clsName, Cmd.CODE_Function));
     }
    /**
     * Sets the session and task ids on the client before wrapping it, so they are in place before
     * the proxy sends its first command.
     */
    public static IPosApi newInstance2(Context context,String pkgName,String clsName,int sessionID,int taskID) {
        BinderCommClient2 cc=new BinderCommClient2("PosApi2.comm", context,pkgName, clsName, Cmd.CODE_Function); 
        cc.setSessionID(sessionID);
        cc.setTaskID(taskID);
        return IpcProxy.as("PosApi2.IPC", IPosApi.class, cc);
     }

	public static IPosApi newInstance(ICmdBridge cb) {
		return IpcProxy.as("PosApi.IPC", IPosApi.class, cb);
	}

}
