/*
 * Turns bank response codes and callback status codes into user-facing Chinese messages. A static
 * initializer parses the ES table into a map keyed by the two-character response code. Both
 * getMsgByResposeCode and the ERR_RsposeCode branch of toString look codes up in that map.
 */
package com.jalrarix.poscore.util;

import com.jalrarix.poscore.IPosCallBack;

import java.util.HashMap;

public class ErrorCodeUtil {
	private static final String ES ="00:A:交易成功;01:C:请持卡人与发卡银行联系;03:C:无效商户;04:D:此卡为无效卡;05:C:持卡人认证失败;06:C:错误;10:A:显示部分批准金额，提示操作员;11:A:成功，VIP 客户;12:C:无效交易;13:B:无效金额;14:B:无效卡号;15:C:此卡无对应发卡方;21:C:该卡未初始化或睡眠卡;22:C:操作有误，或超出交易允许天数;25:C:没有原始交易，请联系发卡方;30:C:请重试;34:D:作弊卡,吞卡;38:D:密码错误次数超限，请与发卡方联系;40:C:发卡方不支持的交易类型;41:D:挂失卡（POS）;43:D:被窃卡（POS）;51:D:可用余额不足;54:D:该卡已过期;55:C:密码错;57:C:不允许此卡交易;58:C:发卡方不允许该卡在本终端进行此交易;59:C:卡片校验错;61:C:交易金额超限;62:C:受限制的卡;64:C:交易金额与原交易不匹配;65:C:超出取款次数限制;68:C:交易超时，请重试;75:C:密码错误次数超限;77:B:请重新签到后再交易;90:C:系统日切，请稍后重试;91:C:发卡方状态不正常，请稍后重试;92:C:发卡方线路异常，请稍后重试;94:C:拒绝，重复交易，请稍后重试;96:C:拒绝，交换中心异常，请稍后重试;97:D:终端号未登记;98:E:发卡方超时;99:B:PIN 格式错， 请重新签到;A0:B:MAC 校验错， 请重新签到;A1:C:转账货币不一致;A2:A:交易成功，请向资金转入行确认;A3:C:资金到账行账号不正确;A4:A:交易成功，请向资金到账行确认;A5:A:交易成功，请向资金到账行确认;A6:A:交易成功，请向资金到账行确认;A7:C:安全处理失败;FF:C:网络连接故障;";
	private static final HashMap<String, String> map = new HashMap<String, String>();
	static {
		// Each entry reads code:letter:text, and the whole entry is stored as the value. The
		// trailing semicolon adds no empty piece, because split drops trailing empty strings.
		String[] ss = ES.split(";");
		int i;
		for (String s : ss) {
			i = s.indexOf(':');
			if (i > 0) {
				map.put(s.substring(0, 2), s);
			}
		}
	}

	/**
	 * For example, "51" gives "交易失败:51:D:可用余额不足", while an unlisted code such as "ZZ" gives
	 * "交易失败:ZZ:C:交易失败".
	 */
	public static String getMsgByResposeCode(String code) {
		String t = map.get(code);
		if (t == null) {
			t = code + ":C:交易失败";
		}
		return "交易失败:" + t;
	}

	public static String toString(int code, final Object[] params) {
		String t;
		switch (code) {
		case IPosCallBack.ERR_Unknow:
			return "未知错误.";
		case IPosCallBack.ERR_NotInit:
			return "(内部错误)未初始化,不能执行本操作";
		case IPosCallBack.ERR_NotInTask:
			return "(内部错误)没有启动任务,不能执行这个功能.";
		case IPosCallBack.ERR_InTask:
			return "(内部错误)已经启动任务,需等待上一个任务结束,才能开始新的任务.";
		case IPosCallBack.ERR_BridgeERR:
			return "(内部错误)与服务通信异常";
		case IPosCallBack.ERR_NetTimeout:
			return "网络超时";
		case IPosCallBack.ERR_Info:
			// Returns the first param's text, or "." when none was given.
			if (params.length > 0 && params[0] != null)
				return params[0].toString();
			return ".";
		case IPosCallBack.ERR_RsposeCode:
			// params[0] is the map key as it is, so only a String equal to a listed code finds an
			// entry; anything else takes the fallback text.
			t = map.get(params[0]);
			if (t == null) {
				t = params[0] + ":C:交易失败";

			}
			return "交易失败:" + t;
		}
		// Any status without a case here gets its number appended to the generic message.
		return "未知错误:" + code;
	}

}
