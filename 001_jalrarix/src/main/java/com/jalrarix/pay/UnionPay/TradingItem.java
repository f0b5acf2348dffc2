/*
 * Records one transaction: its type code, success flag, the sent and received 8583 frames, the
 * response code and a string map of result fields. There are two persistence paths: write and read
 * stream only the two frames, while toMap and the map constructor also carry type, flag, response
 * code and results. The static NAMES table and fixName turn a field label, in English or Chinese,
 * into one of the canonical key constants declared here.
 */
package com.jalrarix.pay.UnionPay;

import com.jalrarix.pay.iso8583.RespCode;
import com.jalrarix.poscore.util.LEDataInputStream2;
import com.jalrarix.poscore.util.LEDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * 描述一个完整的交易信息，包括发送报文、接收报文、交易数据等
 * 
 */
public class TradingItem {
    /** TLV tag Name */
    public final static String I_PrimaryAccountNumber = "PrimaryAccountNumber";
    /** TLV tag Name */
    public final static String TransactionProcessingCode = "TransactionProcessingCode";
    /** TLV tag Name */
    public final static String I_AmounOfTransactions = "AmounOfTransactions";
    /** TLV tag Name */
    public final static String I_SystemTraceAuditNumber = "SystemTraceAuditNumber";
    /** TLV tag Name */
    public final static String I_LocalTimeOfTransaction = "LocalTimeOfTransaction";
    /** TLV tag Name */
    public final static String I_LocalDateOfTransaction = "LocalDateOfTransaction";
    /** TLV tag Name */
    public final static String I_DateOfExpired = "DateOfExpired";
    /** TLV tag Name */
    public final static String I_DateOfSettlement = "DateOfSettlement";
    /** TLV tag Name */
    public final static String I_PointOfServiceEntryMode = "PointOfServiceEntryMode";
    /** TLV tag Name */
    public final static String I_CardSequenceNumber = "CardSequenceNumber";
    /** TLV tag Name */
    public final static String I_PointOfServiceConditionMode = "PointOfServiceConditionMode";
    /** TLV tag Name */
    public final static String I_AcquiringInstitutionIdentificationCode = "AcquiringInstitutionIdentificationCode";
    /** TLV tag Name */
    public final static String I_Track2Data = "Track2Data";
    /** TLV tag Name */
    public final static String I_Track3Data = "Track3Data";
    /** TLV tag Name */
    public final static String I_RetrievalReferenceNumber = "RetrievalReferenceNumber";
    /** TLV tag Name */
    public final static String I_PointOfServicePINCaptureCode = "PointOfServicePINCaptureCode";
    /** TLV tag Name */
    public final static String I_AuthorizationIdentificationResponseCode = "AuthorizationIdentificationResponseCode";
    /** TLV tag Name */
    public final static String I_ResponseCode = "ResponseCode";
    /** TLV tag Name */
    public final static String I_CardAcceptorTerminalIdentification = "CardAcceptorTerminalIdentification";
    /** TLV tag Name */
    public final static String I_CardAcceptorIdentificationCode = "CardAcceptorIdentificationCode";
    /** TLV tag Name */
    public final static String I_MerchantName = "MerchantName";
    /** TLV tag Name */
    public final static String I_AdditionalResponseData = "AdditionalResponseData";
    /** TLV tag Name */
    public final static String I_CurrencyCodeOfTransaction = "CurrencyCodeOfTransaction";
    /** TLV tag Name */
    public final static String I_PINData = "PINData";
    /** TLV tag Name */
    public final static String I_SecurityRelatedControlInformation = "SecurityRelatedControlInformation";
    /** TLV tag Name */
    public final static String I_BalancAmount = "BalancAmount";

    /** TLV tag Name */
    public final static String I_ChannelOrderNo = "ChannelOrderNo";

    /** TLV tag Name */
    public final static String I_ChannelPayAccount = "ChannelPayAccount";
    /** TLV tag Name */
    public final static String I_BalancAmount_ACCOUNT_TYPE = "BalancAmount_ACCOUNT-TYPE";
    /** TLV tag Name */
    public final static String I_BalancAmount_AMOUNT_TYPE = "BalancAmount_AMOUNT-TYPE";
    /** TLV tag Name */
    public final static String I_BalancAmount_CURRENCY_CODE = "BalancAmount_CURRENCY-CODE";
    /** TLV tag Name */
    public final static String I_BalancAmount_AMOUNT_SIGN = "BalancAmount_AMOUNT-SIGN";
    /** TLV tag Name */
    public final static String I_BalancAmount_AMOUNT = "BalancAmount_AMOUNT";
    /** TLV tag Name */
    public final static String I_BatchNumber = "BatchNumber";

    /** 退货 */
    public static final int TYPE_Refund = 10;

    /**
     * Canonical keys for issuer and acquirer, used as targets in NAMES.
     */
    public final static String I_ISS_NO = "ISS_NO";
    public final static String I_ACQ_NO = "ACQ_NO";
    
    
    /** 主密钥下载 */
    public static final int TYPE_TmkDownload = 4;
    /** 签到 */
    public static final int TYPE_QianDao = 5;

    /** 余额查询 */
    public static final int TYPE_YuEChaXun = 6;
    /**
     * Has the same value as TYPE_YuEChaXun, so both names denote one type. TYPE_Refund and
     * TYPE_TuiHuo likewise share 10.
     */
    public static final int TYPE_ChaXunYuE = 6;
    /** 消费 */
    public static final int TYPE_XiaoFei = 7;
    /** 消费撤销 */
    public static final int TYPE_XiaoFeiCheXiao = 8;
    /** 批结算 */
    public static final int TYPE_PiJieSua = 9;
    /** 退货 */
    public static final int TYPE_TuiHuo = 10;

    /** 预授权 */
    public static final int TYPE_YuShouQuan = 11;
    /** 预授权完成结算通知 */
    public static final int TYPE_YuShouQuanWanChengTongZhi = 12;
    /** 预授权完成结算请求 */
    public static final int TYPE_YuShouQuanWanChengQingQiu = 13;
    /** 预授权完成撤销 */
    public static final int TYPE_YuShouQuanWanChengCheXiao = 14;
    /** 预授权撤销 */
    public static final int TYPE_YuShouQuanCheXiao = 15;

    /** 签退 */
    public static final int TYPE_QianTui = 20;

    public static final int TYPE_ChongZhi = 21;

    /** 交易类型 */
    public int type;
    /** 是否是交易成功 */
    public boolean isOK;
    /** 发送的8583帧 */
    public byte[] up;
    /** 接收到的8583帧 */
    public byte[] down;

    /**
     * A null value removes the key instead of storing null, so lookups through this method see
     * absent rather than null.
     */
    public void putResult(String name, String v) {

        if (v == null)
            result.remove(name);
        else
            result.put(name, v);
    }

    /** 交易结果数据 */
    public HashMap<String, String> result = new HashMap<String, String>();
    /** 应答码 */
    public RespCode respCode;

    public TradingItem(int type) {
        this.type = type;
    }

    /**
     * 序列化
     * 
     * @throws IOException
     */
    public void write(LEDataOutputStream dos) throws IOException {
        // Only the two frames are written. read must take them back in the same order, and the
        // other fields are not restored by it.
        dos.writeObject(up);
        dos.writeObject(down);
    }

    /**
     * 反序列化
     * 
     * @throws IOException
     */
    public void read(LEDataInputStream2 dis) throws IOException {
        up = (byte[]) dis.readObject();
        down = (byte[]) dis.readObject();
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The success flag is stored as the presence of the key, with an empty value. The map
        // constructor tests only for non-null.
        if (isOK)
            map.put("isOK", "");

        map.put("up", up);
        map.put("down", down);
        map.put("type", type);

        if (respCode != null) {
            map.put("rc.code", respCode.getCode());
            map.put("rc.info", respCode.getErrInfo());
        }

        // The result map is stored by reference, not copied.
        map.put("result", result);

        return map;
    }

    public TradingItem(HashMap<String, Object> map) {
        isOK = map.get("isOK") != null;
        up = (byte[]) map.get("up");
        down = (byte[]) map.get("down");
        // If "type" is absent, unboxing the null Integer throws NullPointerException.
        type = (Integer) map.get("type");

        String code = (String) map.get("rc.code");
        String info = (String) map.get("rc.info");
        if (code != null)
            respCode = new RespCode(code, info);

        // The result map is replaced by whatever object is stored under "result", with no copy.
        result = (HashMap<String, String>) map.get("result");
    }

    /**
     * Entries come in pairs: a canonical key, then its aliases separated by ';'. The static block
     * reads i and i+1, so the array length must stay even.
     */
    private static final String NAMES[] = { I_MerchantName,
            "MERCHANT NAME;商户名称;特约商户名称;商户名;特约商户名",
 
            I_CardAcceptorIdentificationCode, "MERCHANT NO;商户编号;特约商户编号;受卡方标识码;商户号",
            I_CardAcceptorTerminalIdentification, "TERMINAL NAME;TERMINAL NO;终端机编号;终端编号;终端号;受卡机终端标识码", 
            I_ACQ_NO, "ACQ INSTITUTE;收单机构;收单行标识码;收单行",
            I_ISS_NO, "ISS;发卡机构;发卡行标识码;发卡行", I_PrimaryAccountNumber, "CARD NO;卡号;主账号", I_CardSequenceNumber,
            "CARD SEQUENCE;卡片序列号;卡序列号", I_DateOfExpired, "EXP DATE;卡有效期;有效期", I_BatchNumber,
            "BATCH NO;交易批次号;批次号",
            I_SystemTraceAuditNumber, "VOUCHER NO;交易凭证号;凭证号;流水号;受卡方系统跟踪号", I_LocalDateOfTransaction,
            "DATE;交易日期;日期;受卡方所在地日期", I_LocalTimeOfTransaction, "TIME;交易时间;时间;受卡方所在地时间",
            I_AuthorizationIdentificationResponseCode, "AUTH NO;授权码;授权标识应答码;授权标识",
            I_RetrievalReferenceNumber, "REFER NO;参考号;检索参考号", I_AmounOfTransactions,
            "AMOUNT;金额;交易金额;总金额;总计", 
            I_BalancAmount, "余额"};
    
    /**
     * Makes matching ignore dots, underscores, spaces and case. Example: "Merchant_No." becomes
     * "Merchant No " and then "MERCHANTNO". Upper-casing uses the default locale.
     */
    private static String toSimple(String t) {
        t = t.replace('.', ' ');
        t = t.replace('_', ' ');
        t = t.replace(" ", "");
        t = t.toUpperCase(Locale.getDefault());
        return t;
    }

    /**
     * Maps each simplified alias, and each simplified canonical name, to its canonical name.
     */
    private static final HashMap<String, String> map = new HashMap<String, String>();

    static {
        for (int i = 0; i < NAMES.length; i += 2) {
            String name = NAMES[i];
            String vs = NAMES[i + 1];

            String[] ss = vs.split(";");
            for (String t : ss) {
                t = toSimple(t);
                // If the same simplified alias appears under two keys, the later pair in NAMES
                // wins.
                map.put(t, name);
                map.put(toSimple(name), name); // 标准名称本身也映射到自己
            }
        }

    }

    /**
     * First tries the name as given, which matches only keys already in simplified form, such as
     * Chinese labels. Then it tries the simplified form, and otherwise returns the input
     * unchanged. Example: "Merchant No" simplifies to "MERCHANTNO", which gives
     * "CardAcceptorIdentificationCode". "卡号" matches directly and gives "PrimaryAccountNumber".
     */
    public static final String fixName(String name) {
        String r = map.get(name);
        if (r == null) {
            String t = toSimple(name);
            r = map.get(t);
            if (r == null) {
                r = name;
            }
        }
        return r;
    }
}
