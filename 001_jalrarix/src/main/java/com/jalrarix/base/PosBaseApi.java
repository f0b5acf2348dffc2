package com.jalrarix.base;

import android.content.Context;
import android.nfc.Tag;

import com.jalrarix.plugin.IpcProxy;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.PosTaskException;
import com.jalrarix.poscore.cmdbridge.BinderCommClient2;
import com.jalrarix.poscore.util.HEX;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 此API可以管理秘钥，获取pin输入密文，并且提供mac、des计算
 *
 */
public class PosBaseApi {
	final IBaseApi base;

	/**
	 * Every later call goes through base, the proxy built from this client, so nothing here runs
	 * locally except argument shaping.
	 */
	public PosBaseApi(Context con, HashMap<String, String> initParams) {
		BinderCommClient2 bc = new BinderCommClient2("PosBaseApi", con, Cmd.CODE_ApiFunction);
		base = IpcProxy.as("PosBaseApi", IBaseApi.class, bc);
	}

	/**
	 * 写入加密保护密钥
	 * @param iProtectKey
	 * @param key
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeProtectKey(int iProtectKey, byte[] key) throws PosTaskException, Exception {
		base.writeProtectKey(iProtectKey, key);
	}

	/**
	 * 写入加密保护密钥
	 * @param key
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeProtectKey(byte[] key) throws PosTaskException, Exception {
		// The short overloads below all default the missing key indexes to 0.
		writeProtectKey(0, key);
	}

	/**
	 * 写入主密钥
	 * 
	 * @param iProtectKey
	 *            保护密钥索引，不使用时为-1
	 * @param iMainKey
	 *            主密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * 
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMainKey(int iProtectKey, int iMainKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		base.writeMainKey(iProtectKey, iMainKey, key, kvc);
	}

	/**
	 * 写入主密钥
	 * 
	 * @param iMainKey
	 *            主密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMainKey(int iMainKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		// A protect key index of -1 means no protect key is used.
		writeMainKey(-1, iMainKey, key, kvc);
	}

	/**
	 * 写入主密钥
	 * 
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMainKey(byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeMainKey(-1, 0, key, kvc);
	}

	/**
	 * 写入mac密钥
	 * 
	 * @param iMainKey
	 *            主密钥索引
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMacKey(int iMainKey, int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		base.writeWorkKey(iMainKey, iKey, IBaseApi.PED_TAK, key, kvc);
	}

	/**
	 * 写入mac密钥
	 * 
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMacKey(int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeMacKey(0, iKey, key, kvc);
	}

	/**
	 * 写入mac密钥
	 * 
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeMacKey(byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeMacKey(0, 0, key, kvc);
	}

	/**
	 * 写入pin密钥
	 * 
	 * @param iMainKey
	 *            主密钥索引
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writePinKey(int iMainKey, int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		base.writeWorkKey(iMainKey, iKey, IBaseApi.PED_TPK, key, kvc);
	}

	/**
	 * 写入pin密钥
	 * 
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writePinKey(int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writePinKey(0, iKey, key, kvc);
	}

	/**
	 * 写入pin密钥
	 * 
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writePinKey(byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writePinKey(0, 0, key, kvc);
	}

	/**
	 * 写入des加密key
	 * 
	 * @param iMainKey
	 *            主密钥索引
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesEncryptKey(int iMainKey, int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		base.writeWorkKey(iMainKey, iKey, IBaseApi.PED_TEK, key, kvc);
	}

	/**
	 * 写入des加密key
	 * 
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesEncryptKey(int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeDesEncryptKey(0, iKey, key, kvc);
	}

	/**
	 * 写入des加密key
	 * 
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesEncryptKey(byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeDesEncryptKey(0, 0, key, kvc);
	}

	/**
	 * 写入des解密key
	 * 
	 * @param iMainKey
	 *            主密钥索引
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesDecryptKey(int iMainKey, int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		base.writeWorkKey(iMainKey, iKey, IBaseApi.PED_TDK, key, kvc);
	}

	/**
	 * 写入des解密key
	 * 
	 * @param iKey
	 *            需写入的工作密钥索引
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesDecryptKey(int iKey, byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeDesDecryptKey(0, iKey, key, kvc);
	}

	/**
	 * 写入des解密key
	 * 
	 * @param key
	 *            密钥的密文数据
	 * @param kvc
	 *            密钥校验数据
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void writeDesDecryptKey(byte[] key, byte[] kvc) throws PosTaskException, Exception {
		writeDesDecryptKey(0, 0, key, kvc);
	}

	/**
	 * ANSIX9.19
	 */
	public static final int MAC_ANSIX9_19 = 0x00000016; 
	/**
	 * MAC_UNIPAY_ECB
	 */
	public static final int MAC_UNIPAY_ECB = 0x00000065; 
	/**
	 * MAC_UNIPAY_CBC
	 */
	public static final int MAC_UNIPAY_CBC = 0x00002712; 
	/**
	 * ECB
	 */
	public static final int DES_ECB = 0x00;
	/**
	 * CBC
	 */
	public static final int DES_CBC = 0x02;
	
	/**
	 * 计算mac
	 * @param iKey
	 * @param flag MAC_UNIPAY_ECB/MAC_UNIPAY_CBC/MAC_ANSIX9_19
	 * @param macSrc
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public byte[] calcMAC(int iKey, int flag, byte[] macSrc) throws PosTaskException, Exception {
		return base.calcMAC(iKey, flag, macSrc);
	}

	/**
	 * 计算mac
	 * @param flag mac运算的模式
	 * @param macSrc
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public byte[] calcMAC(int flag, byte[] macSrc) throws PosTaskException, Exception {
		return calcMAC(0, flag, macSrc);
	}
	
	/**
	 * @param iKey
	 * @param flag
	 * @param cardID
	 * @param msg
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public byte[] getPin(int iKey, int flag, String cardID, String msg) throws PosTaskException, Exception {
		return base.getPin(iKey, flag, cardID, msg);
	}

	/**
	 * 
	 * @param flag
	 * @param cardID
	 * @param msg
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public byte[] getPin(int flag, String cardID, String msg) throws PosTaskException, Exception {
		return getPin(0, flag, cardID, msg);
	}
	
	public byte[] getPin(String cardID, String msg) throws PosTaskException, Exception {
		return getPin(0, 0, cardID, msg);
	}

	/**
	 * 
	 * @param iKey
	 * @param flag 区别ecb、cbc
	 * @param src
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public byte[] desDecrypt(int iKey, int flag, byte[] src) throws PosTaskException, Exception {
		return base.calcDES(iKey, flag, src);
	}
	
	public byte[] desDecrypt(int flag, byte[] src) throws PosTaskException, Exception {
		return desDecrypt(0, flag, src);
	}
	
	public byte[] desDecrypt(byte[] src) throws PosTaskException, Exception {
		return desDecrypt(0, 0, src);
	}

	public byte[] desEncrypt(int iKey, int flag, byte[] src) throws PosTaskException, Exception {
		// Setting bit 0 turns a mode into its encrypt form: DES_ECB 0x00 becomes 0x01 and DES_CBC
		// 0x02 becomes 0x03. desDecrypt passes flag as given, so bit 0 must be clear to decrypt.
		return base.calcDES(iKey, flag | 0x01, src);
	}
	
	public byte[] desEncrypt(int flag, byte[] src) throws PosTaskException, Exception {
		return desEncrypt(0, flag, src);
	}
	
	public byte[] desEncrypt(byte[] src) throws PosTaskException, Exception {
		return desEncrypt(0, src);
	}

	/**
	 * 设置AIDs
	 * @param tlvs
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void setAIDs(String[] tlvs) throws PosTaskException, Exception {
		base.setAIDs(tlvs);
	}
	/**
	 * 设置rids
	 * @param tlvs
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void setRIDs(String[] tlvs) throws PosTaskException, Exception {
		base.setRIDs(tlvs);
	}

	// 按行拆分，去掉空行与重复行，并按字典序排序
	private static String[] getStrings(String aids) {
		// Only the keys are used; the map drops duplicate lines.
		HashMap<String, String> set = new HashMap<String, String>();
		// CRLF is folded first so it yields one line break rather than two.
		aids = aids.replace("\r\n", "\n");
		aids = aids.replace('\r', '\n');
		for (String aid : aids.split("\n")) {
			aid = aid.trim();
			// Blank or whitespace-only lines are skipped, so empty input gives an empty array.
			if (aid.length() > 0)
				set.put(aid, aid);
		}
		String[] res = set.keySet().toArray(new String[set.size()]);
		// Sorting gives a fixed order, since map key order is arbitrary.
		Arrays.sort(res);
		return res;
	}
	/**
	 * 设置AIDs，按行拆分、去重并按字典序排序后设置
	 * @param tlvs 每行一条
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void setAIDs(String tlvs) throws PosTaskException, Exception {
		base.setAIDs(getStrings(tlvs));
	}
	/**
	 * 设置rids，按行拆分、去重并按字典序排序后设置
	 * @param tlvs 每行一条
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void setRIDs(String tlvs) throws PosTaskException, Exception {
		base.setRIDs(getStrings(tlvs));
	}

	/**
	 * pboc刷卡
	 * 
	 * @param tag
	 * @param Amount
	 * @param TerminalNo
	 * @param MerchantName
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String doPBOC(Tag tag, String Amount, String TerminalNo, String MerchantName) throws PosTaskException, Exception {
		return base.doPBOC(tag, Amount, TerminalNo, MerchantName);
	}

	/**
	 * 发卡行二次授权
	 * 
	 * @param sF55
	 * @param rF55
	 * @param code
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String doARPC(String sF55, String rF55, String code) throws PosTaskException, Exception {
		return base.doARPC(sF55, rF55, code);
	}

	/**
	 * 打断pboc刷卡
	 * 
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public void stopPBOC() throws PosTaskException, Exception {
		base.stopPBOC();
	}

	/**
	 * 电子现金
	 * 
	 * @param tag
	 * @param Amount
	 * @param TerminalNo
	 * @param MerchantName
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String ec(Tag tag, String Amount, String TerminalNo, String MerchantName) throws PosTaskException, Exception {
		return base.ec(tag, Amount, TerminalNo, MerchantName);
	}

	/**
	 * 获取电子现金余额
	 * 
	 * @param tag
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String getEcBalance(Tag tag) throws PosTaskException, Exception {
		return base.getEcBalance(tag);
	}

	/**
	 * 对磁条卡敏感信息进行加密
	 * 
	 * @param iKey
	 * @param mag2
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String encryptTD(int iKey, int flag, String mag2) throws PosTaskException, Exception {
		// Replacing '=' with 'D' makes the field separator a hex digit.
		mag2 = mag2.replace('=', 'D');
		byte[] secString = HEX.hexToBytes(mag2);
		// The last one or two characters stay in clear text: two when the length is even, one when
		// it is odd. The input must be at least 17 or 18 characters long, or substring throws.
		int remnant = 2;
		if ((mag2.length() & 0x01) == 1)
			remnant = 1;
		// With length 37, remnant is 1 and characters 20 to 35, which are 8 bytes, get encrypted.
		String secretPart = mag2.substring(mag2.length() - remnant - 16, mag2.length() - remnant); // 分离需要后八位
		secString = HEX.hexToBytes(secretPart);

		// ~ 获取二进制数据并且进行加密
		secString = desEncrypt(iKey, flag, secString);

		secretPart = HEX.bytesToHex(secString);

		// The encrypted part is hex again with the same length of 16 characters, so the string
		// keeps its length and layout.
		mag2 = mag2.substring(0, mag2.length() - remnant - 16) + secretPart + mag2.substring(mag2.length() - remnant);
		return mag2;
	}
	
	public String encryptTD(int iKey, String mag2) throws PosTaskException, Exception {
		mag2 = mag2.replace('=', 'D');
		byte[] secString = HEX.hexToBytes(mag2);
		int remnant = 2;
		if ((mag2.length() & 0x01) == 1)
			remnant = 1;
		String secretPart = mag2.substring(mag2.length() - remnant - 16, mag2.length() - remnant); // 分离需要后八位
		secString = HEX.hexToBytes(secretPart);

		// ~ 获取二进制数据并且进行加密
		secString = desEncrypt(iKey, DES_ECB, secString);

		secretPart = HEX.bytesToHex(secString);

		mag2 = mag2.substring(0, mag2.length() - remnant - 16) + secretPart + mag2.substring(mag2.length() - remnant);
		return mag2;
	}
	
	/**
	 * 对磁条卡敏感信息进行加密
	 * 
	 * @param mag2
	 * @return
	 * @throws PosTaskException
	 * @throws Exception
	 */
	public String encryptTD(String mag2) throws PosTaskException, Exception {
		return encryptTD(0, 0, mag2);
	}
}
