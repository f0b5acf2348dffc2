/*
 * Declares what a payment terminal implementation must provide: working keys stored by name, MAC
 * computation, encryption and decryption by key name, file storage, raw byte exchange with a host,
 * and terminal, merchant and batch parameters.
 */
package com.jalrarix.pay.UnionPay;

import com.jalrarix.pay.PayException;

import java.util.HashMap;

public interface IPos {
	public static final String WorkKey_NAME_PIK="PIK";
	public static final String WorkKey_NAME_MAK="MAK";
	public static final String WorkKey_NAME_ADK="ADK";
	
	/**
	 * Keys arrive as a map from name to raw key bytes, and the constants above are the names this
	 * interface defines.
	 */
	public void setWorkKey(HashMap<String, byte[]> keys) throws PayException;
	public byte[] mac(byte[] data) throws PayException;
	public byte[] encrypt(byte[] data, String keyName) throws PayException;
	public byte[] decrypt(byte[] data, String keyName) throws PayException;
	public void writeFile(String name, byte[] data);
	public byte[] readFile(String name);
	
	/**
	 * Unlike the key operations, this declares no checked exception, so implementations can only
	 * signal failure through unchecked exceptions or the returned value.
	 */
	public abstract byte[] sendData(byte[] sData);

	public PosConfig getConfig();

	public String getTerminalNo();
	public void setParam(HashMap<String, String> param);
	public void setParam(String name,String value);
	public String getMerchantNo();
	public String getBatchNo();
	public String getNumber();
	public HashMap<String, String> getParams(String[] keys);
	public void setParams(HashMap<String, String> map);
}
