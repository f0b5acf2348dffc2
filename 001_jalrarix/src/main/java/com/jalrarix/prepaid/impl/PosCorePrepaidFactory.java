/*
 * Builds a PosCorePrepaid over a BinderCommClient2 bridge named "PosCore.PP.IPC". The map variant
 * fills in missing package and class names under config keys 1100 and 1101, and that map also
 * becomes the init command's parameters.
 */
package com.jalrarix.prepaid.impl;

import android.content.Context;

import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;
import com.jalrarix.prepaid.PosCorePrepaid;

import java.util.HashMap;

public class PosCorePrepaidFactory {
	public static PosCorePrepaid newInstance(Context con) {
		return new PosCorePrepaid(new BinderCommClient2(
				"PosCore.PP.IPC", con), new HashMap<String,String>());
	}

	public static PosCorePrepaid newInstance(Context con,
			HashMap<String, String> params) {
		String pName = params.get(PosConfig.Name_EX + "1100");
		String cName = params
				.get(PosConfig.Name_EX + "1101");
		// The defaults are written into the caller's map, so the caller sees them afterwards and
		// the init command sends them to the core service.
		if (pName == null) {
			pName = "com.jalrarix.cashiercoreapp";
			params.put(PosConfig.Name_EX + "1100", pName);
		}
		if (cName == null) {
			cName = ".services.CoreAppService";
			params.put(PosConfig.Name_EX + "1101", cName);
		}

		return new PosCorePrepaid(new BinderCommClient2(
				"PosCore.PP.IPC", con, pName, cName,
				Cmd.CODE_Task), params);
	}
}
