/*
 * Carries one message between processes: an int cmdType and an Object array of parameters, read
 * from or written to a byte array or a Parcel through little-endian stream helpers. The Exception
 * constructor turns a failure into a message, and getException turns a message with an error
 * cmdType back into an exception, so errors cross the link as ordinary Cmds. IpcProxy treats any
 * negative cmdType in a reply as such an error.
 */
package com.jalrarix.poscore;

import android.os.Parcel;

import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.e.PosTaskNotImplementedException;
import com.jalrarix.poscore.util.LEDataInputStream2;
import com.jalrarix.poscore.util.LEDataInputStreamParcel;
import com.jalrarix.poscore.util.LEDataOutputStream;
import com.jalrarix.poscore.util.LEDataOutputStreamParcel;

import java.io.IOException;

public class Cmd {
	/**
	 * Marker the binder service checks at the start of each request and writes at the start of
	 * each reply.
	 */
	public static final int FLAG = 0x12345678;
	public static final int FLAG2 = 0x12345679;

	public static final int CODE_Task = 100;
	/**
	 * Same value as IpcProxy.CODE, the cmdType that proxied method calls carry.
	 */
	public static final int CODE_Function = 10000;
	public static final int CODE_Init = 10001;
	public static final int CODE_TaskFunction = 10002;
	public static final int CODE_ApiFunction = 10003;

	public static final int CMD_Task_Init = 1;
	public static final int CMD_Task_QianDao = 2;
	public static final int CMD_Task_ChaXunYuE = 3;
	public static final int CMD_Task_XiaoFei = 4;
	public static final int CMD_Task_XiaoFeiCheXiao = 5;
	public static final int CMD_Task_TuiHuo = 6;
	public static final int CMD_Task_YuShouQuan = 7;
	public static final int CMD_Task_YuShouQuanCheXiao = 8;
	public static final int CMD_Task_YuShouQuanWanCheng = 9;
	public static final int CMD_Task_QianTui = 10;
	public static final int CMD_Task_YuShouQuanWanChengCheXiao = 11;
	public static final int CMD_Task_XiaoFei_WX_ZFB = 12;
	public static final int CMD_Task_PiJieSuan = 13;
	public static final int CMD_Task_TuiHuo_WX_ZFB = 14;
	public static final int CMD_Task_ChaXun_WX_ZFB = 15;
	public static final int CMD_Task_ChaXunYuE_EC = 16;
	public static final int CMD_Task_XiaoFei_EC = 17;
	public static final int CMD_Task_XiaoFei_Offline = 18;
    public static final int CMD_Task_ChaXunYuE_Offline = 19;

	public static final int CMD_Task_Setting = 99;

	public static final int CMD_GetEvent = 1000;
	public static final int CMD_SetCmdResult = 1001;
	public static final int CMD_Continue = 1002;

	@Deprecated
	public static final int CMD_C_SetAmount = 2001;
	public static final int CMD_SetAmount = 2001;
	public static final int CMD_GetParam = 3001;
	public static final int CMD_SetParam = 3002;
	public static final int CMD_PrintEscPos = 3003;
	public static final int CMD_PrintContinue = 3014;
	public static final int CMD_RePrint = 3004;
	public static final int CMD_ChongZheng = 3005;
	public static final int CMD_NeedChongZheng = 3006;
	public static final int CMD_SetTradingParams = 3007;
	public static final int CMD_GetChanel = 3008;
	public static final int CMD_Search = 3050;

	public int cmdType;
	public Object[] params;

	public Cmd(byte[] bs) {
		set(bs);
	}

	public Cmd(Parcel p) throws IOException {
		set(p);
	}

	public Cmd() {
	}

	/**
	 * Assumes the serialized parameters decode to an Object array; anything else fails the cast
	 * with a ClassCastException.
	 */
	public void set(byte[] bs) {
		LEDataInputStream2 dis = new LEDataInputStream2(bs);
		cmdType = dis.readInt();
		params = (Object[]) dis.readObject();
	}

	public void set(Parcel p) throws IOException {
		LEDataInputStreamParcel dis = new LEDataInputStreamParcel(p);
		cmdType = dis.readInt();
		params = (Object[]) dis.readObject();
	}

	public Cmd(int cmdType, Object... params) {
		this.cmdType = cmdType;
		this.params = params;
	}

	public byte[] toByteArray() {
		LEDataOutputStream dos = new LEDataOutputStream();
		dos.writeInt(cmdType);
		dos.writeObject(params);
		return dos.toByteArray();
	}

	public void toParcel(Parcel p) {
		LEDataOutputStreamParcel dos = new LEDataOutputStreamParcel(p);
		dos.writeInt(cmdType);
		dos.writeObject(params);
	}

	/**
	 * A PosTaskException keeps its own id and parameters. Any other exception becomes ERR_Info
	 * with one message, taken from the exception, else its cause, else a fixed default. So an
	 * exception with a null message whose cause says "timeout" yields cmdType -12 and params
	 * {"timeout"}.
	 */
	public Cmd(Exception e) {
		e.printStackTrace();
		if (e instanceof PosTaskException) {
			PosTaskException pe = (PosTaskException) e;
			cmdType = pe.exceptionID;
			params = pe.params;
		} else {
			String err = e.getMessage();
			if (err == null) {
				if (e.getCause() != null)
					err = e.getCause().getMessage();
				if (err == null)
					err = "未知POS异常";
			}
			cmdType = IPosCallBack.ERR_Info;
			params = new Object[] { err };
		}
	}

	/**
	 * The caller's default is returned when the slot is missing or null, so with params {"x"} this
	 * gives "x" and the second helper gives its def.
	 */
	private String getFirstParamString(String def) {
		String result = def;
		if (params.length > 0 && params[0] != null) {
			result = params[0].toString();
		}
		return result;
	}

	private String getSecondParamString(String def) {
		String result = def;
		if (params.length > 1 && params[1] != null) {
			result = params[1].toString();
		}
		return result;
	}

	/**
	 * Only ERR_Info, ERR_NotImpl and ERR_BridgeERR get specific exception types. The other codes,
	 * listed or not, end in a PosTaskException holding cmdType and params. So -2 with params {}
	 * gives PosTaskException(-2, {}), and -12 with {"a","b"} gives PosTaskInfoException("a","b").
	 */
	public Exception getException() {
		switch (cmdType) {
		case IPosCallBack.ERR_NotInit:
			break;
		case IPosCallBack.ERR_Info:
			return new PosTaskInfoException(getFirstParamString(""),getSecondParamString(null));
		case IPosCallBack.ERR_NotImpl:
			return new PosTaskNotImplementedException(getFirstParamString(""));
		case IPosCallBack.ERR_BridgeERR:
			return new PosCommException(getFirstParamString(""));
		case IPosCallBack.ERR_InTask:
			break;
		case IPosCallBack.ERR_NotInTask:
			break;
		case IPosCallBack.ERR_RsposeCode:
			break;
		case IPosCallBack.ERR_Unknow:
			break;
		default:
		}
		return new PosTaskException(cmdType, params);
	}

}
