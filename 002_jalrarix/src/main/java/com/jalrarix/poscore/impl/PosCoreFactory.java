package com.jalrarix.poscore.impl;

import android.content.Context;

import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.poscore.PosCore;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;

import java.util.HashMap;

public class PosCoreFactory{
	/**
	 * 创建一个PosCore对象.
	 */
	public static PosCore newInstance(Context con) {
		// Binds the default service with transaction code 100.
		return new PosCore(new BinderCommClient("PosCore.IPC", con));
	}

	public static PosCore newInstance(Context con, HashMap<String, String> params) {
		String pName=params.get(PosConfig.Name_EX+"1100");
		String cName=params.get(PosConfig.Name_EX+"1101");
		// Both keys 1100 and 1101 must be present to bind another service. If either is missing,
		// the default package and class are used.
		if (pName==null || cName==null){
			return new PosCore(new BinderCommClient("PosCore.IPC", con),params);
		}else{
			return new PosCore(new BinderCommClient("PosCore.IPC", con,pName, cName,100), params);
		}
	}
}
