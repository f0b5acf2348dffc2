package com.jalrarix.pay.UnionPay;

import com.jalrarix.pay.iso8583.RespCode;
import com.jalrarix.poscore.util.LEDataInputStream2;
import com.jalrarix.poscore.util.LEDataOutputStream;

import java.io.IOException;
import java.util.HashMap;

public class TradingItem {
	public static final String
	I_PrimaryAccountNumber="PrimaryAccountNumber", //主帐号
	TransactionProcessingCode="TransactionProcessingCode",//交易处理码
	I_AmounOfTransactions="AmounOfTransactions",//交易金额
	I_SystemTraceAuditNumber="SystemTraceAuditNumber",//POS流水
	I_LocalTimeOfTransaction="LocalTimeOfTransaction",//交易时间
	I_LocalDateOfTransaction="LocalDateOfTransaction",//交易日期
	I_DateOfExpired="DateOfExpired",//有效期
	I_DateOfSettlement="DateOfSettlement",//清算日期
	I_PointOfServiceEntryMode="PointOfServiceEntryMode",//服务点输入方式码
	I_CardSequenceNumber="CardSequenceNumber",//卡片序列号
	I_PointOfServiceConditionMode="PointOfServiceConditionMode",
	I_AcquiringInstitutionIdentificationCode="AcquiringInstitutionIdentificationCode",//受理机构标识码
	I_Track2Data="Track2Data",//2磁道数据
	I_Track3Data="Track3Data",
	I_RetrievalReferenceNumber="RetrievalReferenceNumber", //检索号
	I_PointOfServicePINCaptureCode="PointOfServicePINCaptureCode", //PIN请求码
	I_AuthorizationIdentificationResponseCode="AuthorizationIdentificationResponseCode",
	I_ResponseCode="ResponseCode", //应答码
	I_CardAcceptorTerminalIdentification="CardAcceptorTerminalIdentification", //终端号
	I_CardAcceptorIdentificationCode="CardAcceptorIdentificationCode", //商户号
	I_MerchantName="MerchantName",
	I_AdditionalResponseData="AdditionalResponseData", //交易渠道响应
	I_CurrencyCodeOfTransaction="CurrencyCodeOfTransaction",//币种
	I_PINData="PINData", //个人标识码
	I_SecurityRelatedControlInformation="SecurityRelatedControlInformation",
	I_BalancAmount="BalancAmount",
	I_ChannelOrderNo="ChannelOrderNo", //渠道订单号
	I_ChannelPayAccount="ChannelPayAccount", //渠道支付账号
	I_BalancAmount_ACCOUNT_TYPE="BalancAmount_ACCOUNT-TYPE",
	I_BalancAmount_AMOUNT_TYPE="BalancAmount_AMOUNT-TYPE",
	I_BalancAmount_CURRENCY_CODE="BalancAmount_CURRENCY-CODE",
	I_BalancAmount_AMOUNT_SIGN="BalancAmount_AMOUNT-SIGN",
	I_BalancAmount_AMOUNT="BalancAmount_AMOUNT",
	
	I_BatchNumber="BatchNumber"; //批次号
	
	
	
	/**
	 * TYPE_Refund equals TYPE_TuiHuo (10), and TYPE_YuEChaXun equals TYPE_ChaXunYuE (6). Because
	 * each pair shares one value, a switch can list only one constant from each pair.
	 */
	public static final int
		TYPE_Refund=10//退货
		;
	public static final String I_ISS_NO = "ISS_NO";
	public static final String I_ACQ_NO = "ACQ_NO";
	
	public static final int
		TYPE_TmkDownload=4,
		TYPE_QianDao=5,//签到
		TYPE_YuEChaXun=6,
		TYPE_ChaXunYuE = 6,
		TYPE_XiaoFei=7,
		TYPE_XiaoFeiCheXiao=8,
		TYPE_PiJieSua=9,
		TYPE_TuiHuo=10,
		TYPE_YuShouQuan=11,//预授权
		TYPE_YuShouQuanWanChengTongZhi=12,//预授权完成通知
		TYPE_YuShouQuanWanChengQingQiu=13,//预授权完成请求
		TYPE_YuShouQuanWanChengCheXiao=14,//预授权完成撤销
		TYPE_YuShouQuanCheXiao=15,//预授权撤销
		TYPE_QianTui=20,//签退
		TYPE_ChongZhi=21//充值
		;
	
	
	
	
	public int type;
	public boolean isOK;//POS端是否交易成功
	public byte[]
		up,
		down;
	
	/**
	 * A null value removes the key, so entries added here are never null.
	 */
	public void putResult(String key,String value){
		if (value==null) {
			result.remove(key);
		}
		else {
			result.put(key, value);
		}
	}
	public HashMap<String, String> result=new HashMap<String, String>();
	public RespCode respCode;
	
	public TradingItem(int type) {
		super();
		this.type = type;
	}
	
	/**
	 * read consumes the same order, up then down; changing one side breaks stored data.
	 */
	public void write(LEDataOutputStream dos) throws IOException{
		dos.writeObject(up);
		dos.writeObject(down);
	}
	public void read(LEDataInputStream2 dis) throws IOException{
		up=(byte[]) dis.readObject();
		down=(byte[]) dis.readObject();
	}
	/**
	 * isOK is kept only as the presence of the key with an empty value, and the map constructor
	 * tests presence alone. result is stored by reference, not copied.
	 */
	public HashMap<String,Object> toMap(){
		HashMap<String,Object> map=new HashMap<String, Object>();
		if (isOK) {
			map.put("isOK", "");
		}
		map.put("up",up);
		map.put("down",down);
		map.put("type",type);
		if (respCode!=null) {
			map.put("rc.code",respCode.getCode());
			map.put("rc.info",respCode.getErrInfo());
		}
		map.put("result",result);
		
		return map;
	}
	/**
	 * Reverses toMap. type must be present, because unboxing a missing value throws
	 * NullPointerException. respCode is rebuilt only when rc.code exists. result takes the stored
	 * map itself and is null if the key is absent.
	 */
	public TradingItem(HashMap<String,Object> map) {
		this.isOK=map.get("isOK")!=null;
		this.up=(byte[]) map.get("up");
		this.down=(byte[]) map.get("down");
		this.type=(int)map.get("type");
		
		String rc = (String) map.get("rc.code");
		String rci = (String) map.get("rc.info");
		if (rc!=null) {
			respCode=new RespCode(rc, rci);
		}
		
		result=(HashMap<String, String>) map.get("result");
	}
}
