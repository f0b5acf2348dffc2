package com.jalrarix.base;

import android.nfc.Tag;

import com.jalrarix.poscore.PosTaskException;

/**
 * PosBaseApi reaches this interface only through the proxy built by IpcProxy.as, and its wrappers
 * pass both declared exceptions on unchanged.
 */
public interface IBaseApi {

	/**
	 * Key type codes passed as iKeyType to writeWorkKey; PosBaseApi uses PED_TAK for MAC, PED_TPK
	 * for PIN, PED_TEK for DES encrypt and PED_TDK for DES decrypt keys.
	 */
	public static final int PED_TLK = 1;
	/*
	 * 主密钥类型
	 */
	public static final int PED_TMK = 2;
	/*
	 * 工作密钥类型
	 */

	public static final int PED_TPK = 3;
	public static final int PED_TAK = 4;
	public static final int PED_TDK = 5;
	public static final int PED_TEK = 6;
	/**
	 * The codes jump from 6 to 9, so 7 and 8 are not defined here.
	 */
	public static final int PED_TTK = 9;

	/**
	 * Algth mode
	 */
	public static final int Algthflag_DES = 0x00;
	/**
	 * Algorithm flags sit in the high nibble (0x10, 0x20) and do not overlap the DES mode values
	 * 0x00 to 0x03, where bit 0 means encrypt and bit 1 means CBC.
	 */
	public static final int Algthflag_AES = 0x10;
	public static final int Algthflag_SM4 = 0x20;

	/* DES 算法模式：解密 */
	public static final int DES_MODE_DECRYPT = 0x00;
	/* DES算法模式：加密 */
	public static final int DES_MODE_ENCRYPT = 0x01;
	/* DES算法模式：CBC解密 */
	public static final int DES_CBC_DECRYPT = 0x02;
	/* DES算法模式：CBC加密 */
	public static final int DES_CBC_ENCRYPT = 0x03;


	/**
	 * 
	 * 函数功能:  写入加密保护密钥
	 * 
	 * 参数说明:
		1. iProtectKey : 加密保护密钥索引
		2. keyData16Bytes: 密钥数据
	 */
	public void writeProtectKey(int iProtectKey, byte[] keyData16Bytes) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:  写入主密钥（MK）
	 * 
	 * 参数说明:
		1. iProtectKey : 主密钥的保护密钥索引
		2. iMainKey:     主密钥索引
		3. aucData :     密钥的密文数据
		4. aucKeyCV:     密钥校验数据
	 */
	public void writeMainKey(int iProtectKey, int iMainKey, byte[] aucData, byte[] aucKeyCV) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   写入工作密钥
	 * 
	 * 参数说明:
		1. iMainKey :   工作密钥的保护密钥索引
		2. iKey:        工作密钥索引
		3. iKeyType:    要写入的密钥类型
		4. aucKey :     密钥的密文数据
		5. aucKeyCV:    密钥校验数据
	 */
	public void writeWorkKey(int iMainKey, int iKey, int iKeyType, byte[] aucKey, byte[] aucKeyCV) throws PosTaskException, Exception;


	/**
	 * 函数功能: 磁道信息加密接口
	 * 
	 * @param iKey
	 * @param flag
	 * @param hex
	 * @return
	 */
	public String encryptTD(int iKey, int flag, String hex) throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:  计算数据MAC
	 * 
	 * @return
	 */
	public byte[] calcMAC(int iKey, int flag, byte[] data) throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:  DES运算
	 */
	public byte[] calcDES(int iKey, int flag, byte[] aucInput) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   PIN输入接口
	 * 
	 * @return
	 */
	public byte[] getPin(int iKey, int flag, String pan, String pin) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   设置pos批次及系统流水号
	 * 
	 * 参数说明:
		1. batchNum : 批号
		2. systemNum: 流水号
	 */
	public void setPosBatchAndSystemNum(String batchNum, String systemNum, boolean b) throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:   获取pos批号及流水号
	 */
	public void getPosBatchAndSystemNum() throws PosTaskException, Exception;

	/**
	 * stopPboc and stopPBOC differ only in case and are two separate methods.
	 */
	public void stopPboc() throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:   获取设备信息
	 */
	public void getDeviceInfo() throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:   设置PBOC交易AID列表
	 */
	public void setAIDs(String[] aids) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:  设置PBOC交易RID列表
	 */
	public void setRIDs(String[] rids) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   PBOC刷卡
	 * 
	 * @return
	 */
	public String doPBOC(Tag tag, String Amount, String TerminalNo, String MerchantName) throws PosTaskException, Exception;



	/**
	 * 
	 * 函数功能:  ic卡交易二次授权
	 * 
	 * @return
	 */
	public  String doARPC(String sF55, String rF55, String rCode) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   停止PBOC 流程
	 */
	public void stopPBOC() throws PosTaskException, Exception;

	/**
	 * 
	 * 函数功能:   电子现金交易
	 * 
	 * @return
	 */
	public String ec(Tag tag, String aFee, String aucTime, String aucPan) throws PosTaskException, Exception;


	/**
	 * 
	 * 函数功能:   电子现金余额查询
	 * 
	 * @return
	 */
	public String getEcBalance(Tag tag) throws PosTaskException, Exception;


}
