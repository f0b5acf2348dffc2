package com.jalrarix.pay.UnionPay;

import java.util.HashMap;

public class PosConfig {
	public static String
		Name_TPDU="TPDU",
		Name_TerminalNo="TerminalNo",
		Name_MerchantNo="MerchantNo",
		Name_BatchNo="BatchNo",
		Name_UserID="UserID",
		Name_Server="Server",
		Name_Number="Number",
		Name_MainKey="MainKey",
		Name_PosEN="EN",//厂商
		Name_PosSN="SN",//设备编号
		Name_MerchantName="MerchantName",//商户名字
		Name_MName="mname", //商户名字的英文简写
		Name_MCode="mcode", //商户分支编号
		Name_Timeout="Timeout",
		Name_EX="EX_";
	
	
	private HashMap<String,String> map;
	
	/**
	 * Parses "name=value" lines after turning CRLF and lone CR into LF. The split is at the first
	 * '=' and both sides are trimmed, so " Timeout = 60 " gives "Timeout" → "60". Lines without a
	 * name are skipped, and the last duplicate wins.
	 */
	public PosConfig(String conf) {
		super();
		
		map=new HashMap<String, String>();
		
		
		conf=conf.replace("\r\n", "\n");
		conf=conf.replace('\r', '\n');
		
		String[] lines = conf.split("\n");
		for (String line : lines) {
			int i=line.indexOf('=');
			if (i>0) {
				String name=line.substring(0, i).trim();
				String value=line.substring(i+1).trim();
				map.put(name, value);
			}
		}
	}
	
	public PosConfig(HashMap<String, String> map) {
		// Shallow copy, so later changes to the caller's map do not reach this config.
		this.map=(HashMap<String, String>)map.clone();
	}

	public String getConfig(String name) {
		return map.get(name);
	}
	public String getExConfig(String name) {
		return map.get(Name_EX+name);
	}
	public String getConfig(String name,String def) {
		String r=map.get(name);
		if (r==null) {
			r=def;
		}
		return r;
	}
	/**
	 * A missing or non-integer value returns def.
	 */
	public int getConfig(String name,int def) {
		String r=map.get(name);
		if (r!=null) {
			try {
				int i=Integer.parseInt(r);
				return i;
			} catch (Exception e) {
				return def;
			}
		}else {
			return def;
		}
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	/**
	 * A null value removes the key.
	 */
	public void putConfig(HashMap<String, String> m){
		for (String key:m.keySet()) {
			String r=m.get(key);
			if (r==null) {
				this.map.remove(key);
			}
			else {
				this.map.put(key, r);
			}
		}
	}
}
