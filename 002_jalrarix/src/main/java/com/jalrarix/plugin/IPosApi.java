package com.jalrarix.plugin;

import java.util.HashMap;

/**
 * pos 相关的设备操作
 * 
 * 磁条卡，ic卡读写，Ped设备操作等 
 */
public interface IPosApi {
	/**
	 * 读磁卡/Ic卡
	 * @param in
	 * @param cardAreaBits
	 * @param timeoutMs
	 * @return 读卡结果
	 * @throws Exception
	 */
	HashMap<String, String> readCard(HashMap<String, String> in, int cardAreaBits, int timeoutMs) throws Exception;

	
	/**
	 * Keys for the String-to-String maps passed through this interface. Both sides must use the
	 * same spelling, because the strings are used exactly as written.
	 */
	final String ExtraKey_Amount_ = "amount";
	final String ExtraKey_TerminalNo = "terminal_no";
	final String ExtraKey_MerchantName = "merchant_name";
	final String ExtraKey_Title = "title";
	final String ExtraKey_Tip = "tip";
	final String ExtraKey_Reg = "reg";
	final String ExtraKey_IsNeedShowInputCardNo = "is_need_show_input_card_no"; /* 是否需要显示键盘输入卡号 */ 
	final String ExtraKey_Result = "result"; /* 处理结果 */
	final String ExtraKey_CardNum = "cardNum"; /* 卡号 */
	final String ExtraKey_ErrCode = "errCode"; 

	
	/**
	 * 密钥类型
	 */
	final int KEY_TYPE_TLK = 1; /**< TLK密钥 */
	final int KEY_TYPE_TMK = 2; /**< TMK密钥 */
	final int KEY_TYPE_TPK = 3; /**< TPK密钥 */
	final int KEY_TYPE_TAK = 4; /**< TAK密钥 */
	final int KEY_TYPE_TDK = 5; /**< TDK密钥 */
	final int KEY_TYPE_TEK = 6; /**< TEK密钥 */
	final int KEY_TYPE_TTK = 9; /**< TTK密钥 */

	/**  
	 * 加密算法标识，密钥算法标识 
	 */
	final int PED_TLK = 1;				/**< TLK密钥 */
	/**
	 * PED_* uses the same numbers as KEY_TYPE_* (1 to 6 and 9), so either set can be passed. 7 and
	 * 8 are not assigned.
	 */
	final int PED_TMK = 2;				/**< TMK密钥 */
	final int PED_TPK = 3;				/**< TPK密钥 */
	final int PED_TAK = 4;				/**< TAK密钥 */
	final int PED_TDK = 5;				/**< TDK密钥 */
	final int PED_TEK = 6;				/**< TEK密钥 */
	final int PED_TTK = 9;				/**< TTK密钥 */

	/**
	 * AES and SM4 use 0x10 and 0x20, which leave the low nibble free and so do not overlap key
	 * types 1 to 9. DES is 0.
	 */
	final int Algthflag_DES = 0;			/**< DES算法 */
	final int Algthflag_AES = 0x10;			/**< AES算法 */
	final int Algthflag_SM4 = 0x20;			/**< SM4算法 */

	/**
	 * CheckMode_NONE is 0. The write-key javadoc also treats empty checkData as no check.
	 */
	final int CheckMode_NONE = 0;  		/**< 不校验 */	
	final int CheckMode_DES0 = 1;  		/**< DES格式校验值*/	
	final int CheckMode_ODD_DES0 = 2;  	/**< ODD_DES格式校验值*/
	final int CheckMode_EVEN_DES0 = 3; 	/**< EVEN_DES校验值 */
	
	
	/**
	 * Bit 0 selects encrypt (1) or decrypt (0), and bit 1 selects CBC (2) or ECB (0). For example,
	 * 3 is CBC encrypt.
	 */
	final int DES_ECB_DECRYPT = 0;  /**< ECB 解密 */	
	final int DES_ECB_ENCRYPT = 1;  /**< ECB 加密 */
	final int DES_CBC_DECRYPT = 2;  /**< CBC 解密 */	
	final int DES_CBC_ENCRYPT = 3;  /**< CBC 加密 */
	
	/**
	 *  写主密钥
	 *  
	 *  @param keyType	密钥的类型 可选值：PED_TLK, PED_TMK
	 *  @param keyData	密钥明文或密文 长度：16、24、32字节的字节数组
	 *  @param checkMode 校验值模式  可选值：CheckMode_NONE, CheckMode_DES0，CheckMode_ODD_DES0，CheckMode_EVEN_DES0
	 *  @param checkData 校验数据（长度为0表示不校验）
	 */
	void writeMasterKey(int keyType, byte[] keyData, int checkMode,byte[] checkData) throws Exception;
   
	
	/**
	 *  写工作密钥
	 *   @param masterKeyType	主密钥的类型 可选值：PED_TLK, PED_TMK
	 *   @param WorkKeyType		密钥的类型 （可选值：PED_TPK，PED_TAK，PED_TDK, PED_TEK）
	 *   @param Algthflag	用主密钥加密工作密钥指定的算法  可选值：Algthflag_DES, Algthflag_AES
	 *   @param keyData 	密钥明文或者密文 密钥长度：16、24、32字节的字节数组
	 *   @param checkMode  			校验值模式  可选值：CheckMode_NONE, CheckMode_DES0，CheckMode_ODD_DES0，CheckMode_EVEN_DES0
	 *   @param checkData  校验数据（长度为0表示不校验）
	 */
	void writeWorkKey(int masterKeyType, int WorkKeyType, int Algthflag, byte[] keyData, int checkMode, byte[] checkData) throws Exception;
    
	/**
	 *   生成mac
	 *   
	 *   @param keyType 密钥的类型 (可选值：PED_TPK，PED_TAK，PED_TTK)
	 *   @param data 数据原文
	 *   @param mode
	 *   
	 *   @return mac数据
	 */
	byte[] getMac(int keyType, byte[] data, int mode) throws Exception;

	/**
	 *   使用工作密钥做DES  
	 *   
	 *   @param mode 加密模式
	 *   @param data 数据
	 *   @param workKeyType 工作密钥索引
	 *   @return 计算结果
	 */
	byte[] calcDES(int mode, byte[] data, int workKeyType) throws Exception;

	
	/**
	 * Takes no key type, unlike isHasWorkKey, which checks one specific master/work key pair.
	 */
	boolean isHasMasterKey() throws Exception;
	
	boolean isHasWorkKey(int masterKeyType, int workKeyType) throws Exception;
	
}
