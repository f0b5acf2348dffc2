/*
 * A stand-in for the core service's PIN pad and contactless reader as IBaseApi serves them (host
 * hardware, not part of this library). CoreAppService answers IBaseApi calls with it on code
 * 10003; it shares PosDevice's key store. The keypad takes the PIN that `keypad` holds, as if a
 * person had typed it; cards are read from the NFC Tag they are given.
 */
package com.jalrarix.cashiercoreapp.services;

import android.nfc.Tag;

import com.jalrarix.base.IBaseApi;
import com.jalrarix.pay.Util;
import com.jalrarix.poscore.util.HEX;
import com.jalrarix.poscore.util.TLV;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

public class BaseApiDevice implements IBaseApi {
	/** Electronic cash each card holds before its first payment, in fen. */
	static final long EC_OPENING = 100000;

	private final PosDevice device;
	private final HashMap<String, Long> ecBalances = new HashMap<>();
	public String keypad;
	public String[] aids, rids;
	public String batchNum, systemNum;
	private boolean pbocRunning;

	BaseApiDevice(PosDevice device) {
		this.device = device;
	}

	@Override
	public void writeProtectKey(int iProtectKey, byte[] key) throws Exception {
		device.store(PED_TLK, iProtectKey, null, key, null);
	}

	@Override
	public void writeMainKey(int iProtectKey, int iMainKey, byte[] data, byte[] kcv) throws Exception {
		device.store(PED_TMK, iMainKey, iProtectKey == -1 ? null : device.key(PED_TLK, iProtectKey), data, kcv);
	}

	@Override
	public void writeWorkKey(int iMainKey, int iKey, int iKeyType, byte[] data, byte[] kcv) throws Exception {
		device.store(iKeyType, iKey, device.key(PED_TMK, iMainKey), data, kcv);
	}

	@Override
	public String encryptTD(int iKey, int flag, String hex) throws Exception {
		throw new Exception("不支持");
	}

	@Override
	public byte[] calcMAC(int iKey, int flag, byte[] data) throws Exception {
		return PosDevice.mac(device.key(PED_TAK, iKey), flag, data);
	}

	@Override
	public byte[] calcDES(int iKey, int flag, byte[] data) throws Exception {
		boolean encrypt = (flag & 1) != 0;
		return PosDevice.des(device.key(encrypt ? PED_TEK : PED_TDK, iKey), encrypt, (flag & 2) != 0, data);
	}

	@Override
	public byte[] getPin(int iKey, int flag, String pan, String msg) throws Exception {
		if (keypad == null)
			throw new Exception("用户取消输入");
		return PosDevice.des(device.key(PED_TPK, iKey), true, false, Util.pin2pan(keypad, pan));
	}

	@Override
	public void setPosBatchAndSystemNum(String batchNum, String systemNum, boolean b) {
		this.batchNum = batchNum;
		this.systemNum = systemNum;
	}

	@Override
	public void getPosBatchAndSystemNum() {
	}

	@Override
	public void getDeviceInfo() {
	}

	@Override
	public void stopPboc() {
		stopPBOC();
	}

	@Override
	public void setAIDs(String[] aids) {
		this.aids = aids;
	}

	@Override
	public void setRIDs(String[] rids) {
		this.rids = rids;
	}

	private static String tlv(String tag, String value) {
		return tag + HEX.bytesToHex(new byte[] { (byte) (value.length() / 2) }) + value;
	}

	/** The card's data as its chip gives it: track 2 equivalent, serial number, expiry, amount. */
	private static String icData(Tag tag, String amount) {
		String pan = "622202" + (new BigInteger(1, tag.getId()) + "0000000000000").substring(0, 13);
		return tlv("57", pan + "D25122010000000") + tlv("5F34", "01") + tlv("5F24", "251231")
				+ tlv("9F02", Util.checkAmount12(amount));
	}

	@Override
	public String doPBOC(Tag tag, String amount, String terminalNo, String merchantName) throws Exception {
		pbocRunning = true;
		String data = icData(tag, amount);
		// The card's cryptogram over amount and card data, under a key of its own (its id).
		byte[] arqc = PosDevice.des(Arrays.copyOf(tag.getId(), 8), true, true,
				Arrays.copyOf(HEX.hexToBytes(data), (data.length() / 2 + 7) / 8 * 8));
		return data + tlv("9F26", HEX.bytesToHex(Arrays.copyOfRange(arqc, arqc.length - 8, arqc.length)));
	}

	@Override
	public String doARPC(String sF55, String rF55, String rCode) throws Exception {
		if (!pbocRunning)
			throw new Exception("交易已中止");
		pbocRunning = false;
		HashMap<String, String> sent = new HashMap<>();
		TLV.anaTag(HEX.hexToBytes(sF55), sent);
		// The card approves (TC, 40) only what the issuer approved for the cryptogram it sent.
		HashMap<String, String> got = new HashMap<>();
		TLV.anaTag(HEX.hexToBytes(rF55), got);
		boolean ok = "00".equals(rCode) && got.get("91") != null && sent.get("9F26") != null;
		return tlv("9F27", ok ? "40" : "00") + tlv("9F26", sent.get("9F26"));
	}

	@Override
	public void stopPBOC() {
		pbocRunning = false;
	}

	@Override
	public String ec(Tag tag, String fee, String time, String pan) throws Exception {
		String id = HEX.bytesToHex(tag.getId());
		long left = ecBalances.getOrDefault(id, EC_OPENING) - Long.parseLong(fee);
		if (left < 0)
			throw new Exception("电子现金余额不足");
		ecBalances.put(id, left);
		return icData(tag, fee) + tlv("9F79", Util.checkAmount12(Long.toString(left)));
	}

	@Override
	public String getEcBalance(Tag tag) {
		return Long.toString(ecBalances.getOrDefault(HEX.bytesToHex(tag.getId()), EC_OPENING));
	}
}
