/*
 * Builds PosCore instances that talk through a binder command client registered under
 * "PosCore.IPC". The overloads that take params read two entries keyed by PosConfig.Name_EX plus a
 * suffix. Only when both entries are present is the client built with them and Cmd.CODE_Task;
 * otherwise the two-argument client is used. newInstance2 makes the same choice but uses
 * BinderCommClient2.
 */
package com.jalrarix.poscore.impl;

import android.content.Context;

import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.PosCore;
import com.jalrarix.poscore.cmdbridge.BinderCommClient;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;

import java.util.HashMap;

public class PosCoreFactory {

	public static PosCore newInstance(Context con) {
		return new PosCore(new BinderCommClient("PosCore.IPC", con));
	}
	
	public static PosCore newInstance(Context con,HashMap<String, String>params) {

		String pName = params.get(PosConfig.Name_EX + "1100");
		String cName = params.get(PosConfig.Name_EX + "1101");
		
		// Both entries must be non-null. If only one is present it is ignored and the default
		// client constructor is chosen.
		if (pName != null && cName != null) {

			return new PosCore(new BinderCommClient("PosCore.IPC",
					con, pName, cName, Cmd.CODE_Task), params);

		} else {
			return new PosCore(new BinderCommClient("PosCore.IPC",
					con), params);
		}
	}

	public static PosCore newInstance2(Context con,HashMap<String, String>params) {

		String pName = params.get(PosConfig.Name_EX + "1100");
		String cName = params.get(PosConfig.Name_EX + "1101");
		
		if (pName != null && cName != null) {

			return new PosCore(new BinderCommClient2("PosCore.IPC",
					con, pName, cName, Cmd.CODE_Task), params);

		} else {
			return new PosCore(new BinderCommClient2("PosCore.IPC",
					con), params);
		}
	}
}
