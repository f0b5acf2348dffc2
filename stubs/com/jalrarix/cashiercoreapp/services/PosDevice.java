/*
 * A stand-in for the core service's device layer (PIN pad key store and card reader), which is
 * host hardware and not part of this library. CoreAppService answers IPosApi calls with it on
 * code 10000. Keys are kept by type and index; DES/3DES and MAC are computed with javax.crypto.
 */
package com.jalrarix.cashiercoreapp.services;

import com.jalrarix.base.PosBaseApi;
import com.jalrarix.plugin.IPosApi;
import com.jalrarix.poscore.util.HEX;

import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PosDevice implements IPosApi {
	final HashMap<String, byte[]> keys = new HashMap<>();

	byte[] key(int type, int index) throws Exception {
		byte[] k = keys.get(type + ":" + index);
		if (k == null)
			throw new Exception("密钥不存在:" + type + ":" + index);
		return k;
	}

	/** Stores a key that arrives encrypted under another (or plain when wrapKey is null). */
	void store(int type, int index, byte[] wrapKey, byte[] data, byte[] checkData) throws Exception {
		byte[] k = wrapKey == null ? data : des(wrapKey, false, false, data);
		if (checkData != null && checkData.length > 0) {
			byte[] kcv = des(k, true, false, new byte[8]);
			if (!Arrays.equals(Arrays.copyOf(kcv, checkData.length), checkData))
				throw new Exception("密钥校验失败");
		}
		keys.put(type + ":" + index, k);
	}

	/** 3DES (a 16-byte key is K1K2K1, an 8-byte key single DES) in ECB or CBC with a zero IV. */
	static byte[] des(byte[] key, boolean encrypt, boolean cbc, byte[] data) throws Exception {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++)
			k[i] = key[i % key.length];
		Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (cbc)
			c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
		else
			c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** MAC of data zero-padded to 8-byte blocks, by PosBaseApi's MAC_* flags. */
	static byte[] mac(byte[] key, int flag, byte[] data) throws Exception {
		byte[] d = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		switch (flag) {
		case PosBaseApi.MAC_ANSIX9_19: {
			byte[] left = Arrays.copyOf(key, 8);
			byte[] chain = des(left, true, true, d);
			byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
			return des(left, true, false, des(Arrays.copyOfRange(key, 8, 16), false, false, last));
		}
		case PosBaseApi.MAC_UNIPAY_CBC: {
			byte[] chain = des(key, true, true, d);
			return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
		}
		case PosBaseApi.MAC_UNIPAY_ECB: {
			byte[] x = new byte[8];
			for (int i = 0; i < d.length; i++)
				x[i % 8] ^= d[i];
			byte[] hex = HEX.bytesToHex(x).getBytes();
			byte[] r = des(key, true, false, Arrays.copyOf(hex, 8));
			for (int i = 0; i < 8; i++)
				r[i] ^= hex[8 + i];
			r = des(key, true, false, r);
			return Arrays.copyOf(HEX.bytesToHex(r).getBytes(), 8);
		}
		default:
			throw new Exception("不支持的MAC算法:" + flag);
		}
	}

	@Override
	public HashMap<String, String> readCard(HashMap<String, String> in, int cardAreaBits, int timeoutMs) {
		// The simulated reader reads a card whose number follows from what was asked of it.
		String digits = Long.toString(Math.abs((long) String.valueOf(in).hashCode()) + 1000000000000L);
		HashMap<String, String> r = new HashMap<>();
		r.put(ExtraKey_Result, "0");
		r.put(ExtraKey_CardNum, "622202" + digits.substring(digits.length() - 13));
		return r;
	}

	@Override
	public void writeMasterKey(int keyType, byte[] keyData, int checkMode, byte[] checkData) throws Exception {
		store(keyType, 0, null, keyData, checkMode == CheckMode_NONE ? null : checkData);
	}

	@Override
	public void writeWorkKey(int masterKeyType, int workKeyType, int algthflag, byte[] keyData, int checkMode,
			byte[] checkData) throws Exception {
		store(workKeyType, 0, key(masterKeyType, 0), keyData, checkMode == CheckMode_NONE ? null : checkData);
	}

	@Override
	public byte[] getMac(int keyType, byte[] data, int mode) throws Exception {
		return mac(key(keyType, 0), mode, data);
	}

	@Override
	public byte[] calcDES(int mode, byte[] data, int workKeyType) throws Exception {
		return des(key(workKeyType, 0), (mode & 1) != 0, (mode & 2) != 0, data);
	}

	@Override
	public boolean isHasMasterKey() {
		return keys.containsKey(PED_TMK + ":0") || keys.containsKey(PED_TLK + ":0");
	}

	@Override
	public boolean isHasWorkKey(int masterKeyType, int workKeyType) {
		return keys.containsKey(masterKeyType + ":0") && keys.containsKey(workKeyType + ":0");
	}
}
