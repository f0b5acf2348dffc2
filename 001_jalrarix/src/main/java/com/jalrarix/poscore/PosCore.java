/*
 * Drives payment and management tasks on a POS service through an ICmdBridge and turns their
 * replies into result objects. Each task method wraps its arguments in a Cmd and goes through
 * doWork. doWork first lets init_ open the bridge when it is closed, then takes the inWork flag,
 * bumps taskID, sends the command and lets waitEnd turn the final reply into a string map or an
 * exception. While a task runs, the remote side reports progress to ServerBinder, which accepts
 * only calls carrying the current sessionID and taskID and forwards them to the volatile callback.
 * The setter, query and print methods send CODE_TaskFunction commands directly, outside the inWork
 * flag and without changing taskID.
 */
package com.jalrarix.poscore;

import android.content.Context;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.poscore.e.PosInTaskException;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.util.RAN;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("all")
public class PosCore {
	/**
	 * Written by the calling thread and read by the binder thread in doEvent; doWork clears it in
	 * finally, so events arriving after a task ends are dropped.
	 */
	private volatile IPosCallBack callback;
	private ServerBinder binder;
	private final ICmdBridge cmdBridge;
	/**
	 * Sent as the payload of the init command each time init_ opens the bridge; the two-argument
	 * constructor keeps the caller's map itself, so later changes to it affect the next opening.
	 */
	private final HashMap<String, String> initParams;
	/**
	 * Both are passed to the bridge and compared with every incoming transaction; sessionID is
	 * renewed from RAN on each opening, and taskID only grows, once per opening and once per
	 * doWork call.
	 */
	private int sessionID, taskID;
	/**
	 * Read and written only inside the synchronized checkInWork and clearWorkFlag, so only one
	 * flagged task runs at a time.
	 */
	private boolean inWork;

	public PosCore(ICmdBridge cmd) {
		this.cmdBridge = cmd;
		initParams = new HashMap<>();
	}

	public PosCore(ICmdBridge cmd, HashMap<String, String> params) {
		this.cmdBridge = cmd;
		initParams = params;
	}

	/**
	 * Exceptions from closing are printed and swallowed, so callers inside catch blocks can still
	 * rethrow the original error.
	 */
	private void close() {
		try {
			cmdBridge.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static volatile int downlaodApp;
	/**
	 * When the bridge is already open, this only rejects calls made on the main looper thread and
	 * then returns. When the bridge is closed, it picks a new session and sets both IDs on the
	 * bridge before open and initBinder, so ServerBinder already expects them when the first event
	 * arrives. It then sends the init command with initParams and waits for its end reply. Any
	 * failure closes the bridge again, so the next call starts from a fresh opening.
	 */
	private void init_(IPosCallBack callback) throws Exception {
		if (cmdBridge.isClosed() == false) {
			if (Looper.myLooper() == Looper.getMainLooper())
				throw new PosTaskInfoException("不能在主线程中调用");
			return;
		}

		if (cmdBridge.isClosed()) {
			try {
                if(downlaodApp < 3){
                    downlaodApp ++;
                }

				this.callback = callback;
				sessionID = RAN.nextInt();
				taskID++;
				cmdBridge.setSessionID(sessionID);
				cmdBridge.setTaskID(taskID);

				cmdBridge.open();
				binder = new ServerBinder(null);
				cmdBridge.initBinder(sessionID, binder);
				Cmd r = sendAndRead(new Cmd(Cmd.CMD_Task_Init, initParams));
				waitEnd(r);
			} catch (Exception ex) {
				close();
				throw ex;
			}
		}
	}

	/**
	 * Holds the inWork flag around init_, so a second caller during initialisation gets
	 * PosInTaskException instead of starting a parallel opening.
	 */
	public void init(IPosCallBack callback) throws PosTaskException, Exception {
		checkInWork();
		try {
			init_(callback);
		} finally {
			clearWorkFlag();
		}
	}

	/**
	 * A second caller while the flag is set fails at once with PosInTaskException; it does not
	 * wait.
	 */
	private synchronized void checkInWork() throws PosTaskException {
		if (inWork) {
			throw new PosInTaskException();
		}
		inWork = true;
	}

	private synchronized void clearWorkFlag() {
		inWork = false;
	}

	public void qianDao(String userID, IPosCallBack callback)
			throws PosTaskException, Exception {
		doWork(new Cmd(Cmd.CMD_Task_QianDao, userID), callback);
	}

	public void qianTui(String userID, IPosCallBack callback)
			throws PosTaskException, Exception {
		doWork(new Cmd(Cmd.CMD_Task_QianTui, userID), callback);
	}

	public RChaXunYuE chaXunYuE(IPosCallBack callback) throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_ChaXunYuE, new Object[0]),
				callback);

		RChaXunYuE r = new RChaXunYuE();
		r.init(map);
		return r;
	}
	public RChaXunYuE chaXunYuE_EC(IPosCallBack callback) throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_ChaXunYuE_EC,
				new Object[0]), callback);

		RChaXunYuE r = new RChaXunYuE();
		r.init(map);
		return r;
	}

	/**
	 * Opens the bridge if needed, then takes the inWork flag and sets the callback and a new
	 * taskID before sending, so ServerBinder rejects late events from the previous task. For
	 * example, with taskID 3 the send uses 4, and an event tagged 3 raises RemoteException. Task
	 * errors leave the bridge open; PosCommException closes it; IOException closes it and is
	 * rethrown as PosCommException; other exceptions pass up without closing. The finally block
	 * resets both the flag and the callback.
	 */
	private HashMap<String, String> doWork(Cmd cmd, IPosCallBack callback)
			throws PosTaskException, Exception {
		init_(callback);
		checkInWork();
		try {
			this.callback = callback;
			cmdBridge.setTaskID(++taskID);
			Cmd r = sendAndRead(cmd);
			return waitEnd(r);
		} catch (PosTaskException pt) {
			throw pt;
		} catch (PosCommException pt) {
			close();
			throw pt;
		} catch (IOException pt) {
			close();
			throw new PosCommException("POS服务通信失败,请重试.");
		} finally {
			clearWorkFlag();
			this.callback = null;
		}
	}

	/**
	 * Accepts only strings that Long.parseLong reads as zero or more. "100" and "0" pass, while
	 * "-5", "12.50", "" and null leave n at -1 and raise a RuntimeException.
	 */
	private static void checkAmount(String amount) {
		long n = -1;
		try {
			n = Long.parseLong(amount);
		} catch (Exception e) {
		}
		if (n < 0) {
			throw new RuntimeException("金额格式错误:" + amount);
		}
	}

	/**
	 * The amount is checked before any bridge work, so a bad amount never opens the bridge or
	 * takes the inWork flag.
	 */
	public RXiaoFei xiaoFei(String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(
				new Cmd(Cmd.CMD_Task_XiaoFei, amount), callback);

		RXiaoFei r = new RXiaoFei();
		r.init(map);
		return r;
	}

	public RXiaoFei xiaoFei(String amount, HashMap<String, String> params,
			IPosCallBack callback) throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFei, amount,
				params), callback);

		RXiaoFei r = new RXiaoFei();
		r.init(map);
		return r;
	}

	public RXiaoFei xiaoFei_EC(String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFei_EC,
				amount), callback);

		RXiaoFei r = new RXiaoFei();
		r.init(map);
		return r;
	}

	public RXiaoFei_WX_ZFB xiaoFei_WX_ZFB(String amount, String code, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFei_WX_ZFB, amount, code),
				callback);

		RXiaoFei_WX_ZFB r = new RXiaoFei_WX_ZFB();
		r.init(map);
		return r;
	}

	public RXiaoFei_WX_ZFB xiaoFei_WX_ZFB(String amount, String code, HashMap<String, String> ps, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFei_WX_ZFB, amount, code, ps),
				callback);

		RXiaoFei_WX_ZFB r = new RXiaoFei_WX_ZFB();
		r.init(map);
		return r;
	}

	public RXiaoFei_WX_ZFB chaXun_WX_ZFB(String retrievalReferenceNumber, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_ChaXun_WX_ZFB,
				retrievalReferenceNumber), callback);

		RXiaoFei_WX_ZFB r = new RXiaoFei_WX_ZFB();
		r.init(map);
		return r;
	}

	/**
	 * Sent straight through the bridge with CODE_TaskFunction, without the inWork flag or a new
	 * taskID; a reply with a negative cmdType carries the exception to throw.
	 */
	public void setXiaoFeiAmount(String newAmount) throws PosTaskException,
			Exception {
		checkAmount(newAmount);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, new Cmd(
				Cmd.CMD_SetAmount, newAmount));
		if (r.cmdType < 0) {
			throw r.getException();
		}
	}

	/**
	 * Same direct path as setXiaoFeiAmount, passing the map unchanged.
	 */
	public void setTradingParams(HashMap<String, String> params)
			throws PosTaskException, Exception {
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, new Cmd(
				Cmd.CMD_SetTradingParams, params));
		if (r.cmdType < 0) {
			throw r.getException();
		}
	}

	public RXiaoFeiCheXiao xiaoFeiCheXiao(String refNumber, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFeiCheXiao, refNumber),
				callback);
		RXiaoFeiCheXiao r = new RXiaoFeiCheXiao();
		r.init(map);
		return r;
	}

	public RXiaoFeiCheXiao xiaoFeiCheXiao(String refNumber,
			HashMap<String, String> params, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_XiaoFeiCheXiao,
				refNumber, params), callback);
		RXiaoFeiCheXiao r = new RXiaoFeiCheXiao();
		r.init(map);
		return r;
	}

	public RTuiHuo tuiHuo(String refNumber, String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_TuiHuo,
				refNumber, amount), callback);
		RTuiHuo r = new RTuiHuo();
		r.init(map);
		return r;
	}

	public RTuiHuo tuiHuo_WX_ZFB(String refNumber, String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_TuiHuo_WX_ZFB,
				refNumber, amount), callback);
		RTuiHuo r = new RTuiHuo();
		r.init(map);
		return r;
	}

	public RYuShouQuan yuShouQuan(String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_YuShouQuan,
				amount), callback);
		RYuShouQuan r = new RYuShouQuan();
		r.init(map);
		return r;
	}

	public RYuShouQuanCheXiao yuShouQuanCheXiao(String refNumber,
			IPosCallBack callback) throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_YuShouQuanCheXiao,
				refNumber), callback);
		RYuShouQuanCheXiao r = new RYuShouQuanCheXiao();
		r.init(map);
		return r;
	}

	public RYuShouQuanWanCheng yuShouQuanWanCheng(String refNumber,
			String amount, IPosCallBack callback) throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_YuShouQuanWanCheng, refNumber, amount),
				callback);
		RYuShouQuanWanCheng r = new RYuShouQuanWanCheng();
		r.init(map);
		return r;
	}

	public RYuShouQuanWanChengCheXiao yuShouQuanWanChengCheXiao(
			String refNumber, IPosCallBack callback) throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(
				Cmd.CMD_Task_YuShouQuanWanChengCheXiao, refNumber), callback);
		RYuShouQuanWanChengCheXiao r = new RYuShouQuanWanChengCheXiao();
		r.init(map);
		return r;
	}

	/**
	 * Passes the current callback field to doWork instead of taking a callback as a parameter.
	 */
	public RPiJieSua piJieSuan() throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(
				Cmd.CMD_Task_PiJieSuan, new Object[0]), callback);
		RPiJieSua r = new RPiJieSua();
		r.init(map);
		return r;
	}

	public RPiJieSua piJieSuan(String total) throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(
				Cmd.CMD_Task_PiJieSuan, total), callback);
		RPiJieSua r = new RPiJieSua();
		r.init(map);
		return r;
	}

	/**
	 * Base result filled from the reply map: four fixed keys are copied to fields, and the whole
	 * map is kept as exInfo for any other values.
	 */
	public static class PosResult {
		public String primaryAccountNumber;
		public String amounOfTransactions;
		public String systemTraceAuditNumber;
		public String retrievalReferenceNumber;
		public HashMap<String, String> exInfo;

		public String toString() {
			return "卡号:" + primaryAccountNumber + "\n金额:" + amounOfTransactions
					+ "\n凭证号:" + systemTraceAuditNumber + "\n参考号:"
					+ retrievalReferenceNumber;
		}
		/**
		 * Looks up the exact name first and falls back to the name returned by
		 * TradingItem.fixName; init must have run first, since exInfo is null until then.
		 */
		public String get(String name){
			String r = exInfo.get(name);
			if(r != null)
				return r;
			return exInfo.get(TradingItem.fixName(name));
		}

		/**
		 * Keys missing from the map leave the matching field null; exInfo holds the same map
		 * object, not a copy.
		 */
		public void init(HashMap<String, String> map) {
			primaryAccountNumber = map.get("PrimaryAccountNumber");
			amounOfTransactions = map.get("AmounOfTransactions");
			systemTraceAuditNumber = map.get("SystemTraceAuditNumber");
			retrievalReferenceNumber = map.get("RetrievalReferenceNumber");
			exInfo = map;
		}
	}

	/**
	 * The raw balance and its display form come from two separate keys, and toString shows only
	 * the display form.
	 */
	public static class RChaXunYuE extends PosResult {
		public String amount;
		public String amountStr;

		public String toString() {
			return amountStr;
		}

		@Override
		public void init(HashMap<String, String> map) {
			super.init(map);
			amount = map.get("BalancAmount");
			amountStr = map.get("BalancAmount.str");
		}
	}

	public static class RXiaoFei extends PosResult {
	}

	public static class RXiaoFei_WX_ZFB extends PosResult {
		public int orderStauts;

		/**
		 * orderStauts stays 0 when the key is missing; an unparsable value is printed and also
		 * leaves it unchanged.
		 */
		@Override
		public void init(HashMap<String, String> map) {
			super.init(map);
			String s = map.get("orderStauts");
			if (s != null) {
				try {
					orderStauts = Integer.parseInt(s);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static class RXiaoFeiCheXiao extends PosResult {
	}

	public static class RYuShouQuan extends PosResult {
	}

	public static class RYuShouQuanCheXiao extends PosResult {
	}

	public static class RYuShouQuanWanCheng extends PosResult {
	}

	public static class RYuShouQuanWanChengCheXiao extends PosResult {
	}

	public static class RTuiHuo extends PosResult {
	}

	public static class RPiJieSua extends PosResult{
		public String total;
		public String[] list;
		public String toString(){
			return "";
		}
		/**
		 * A missing list becomes a single empty entry; otherwise the value is split on newlines,
		 * so "a\nb\n" gives ["a","b"] because String.split drops trailing empty strings.
		 */
		public void init(HashMap<String, String> map) {
			super.init(map);
			total = map.get("PiJieSuan_total");
			String s = map.get("PiJieSuan_list");
			if(s == null) s = "";
			list = s.split("\n");
		}
	}

	/**
	 * Receives the remote service's event calls on a binder thread while the task runs on the
	 * caller's thread; initBinder hands this instance to the bridge together with the session ID.
	 */
	private class ServerBinder extends Binder {
		ServerBinder(Context context) {
		}

		/**
		 * An EVENT_Info command goes to onInfo with its first parameter cast to String, and every
		 * other type goes to onEvent with all parameters. With no callback set, the event is
		 * ignored.
		 */
		protected void doEvent(final int code, final Cmd cmd) throws Exception {
			if (callback != null) {
				if (cmd.cmdType == IPosCallBack.EVENT_Info) {
					callback.onInfo((String) (cmd.params[0]));
				} else {
					callback.onEvent(cmd.cmdType, cmd.params);
				}
			}
		}

		/**
		 * Reads the marker, session ID, task ID, length and payload in that order. It rejects the
		 * call with RemoteException if the marker differs, the IDs do not match the current
		 * fields, or the length falls outside 0 to 30000. Only CODE_Function is handled: the
		 * payload is decoded and dispatched. The reply is the marker, the length and an encoded
		 * Cmd, either an empty type-0 command or the exception thrown by the callback, so callback
		 * failures travel back to the remote side instead of failing the transaction.
		 */
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			byte[] rs = null;
			// every parcel starts with the marker 0x12345678
			int flag = data.readInt();
			if (flag != Cmd.FLAG) {
				throw new RemoteException("flag error:" + flag);
			}
			int sid = data.readInt();
			int tid = data.readInt();
			System.out.println(getClass() + ".onTransact " + "sid=" + sid
					+ " tid=" + tid);

			// A mismatch here means the event belongs to another opening or to an earlier task.
			if (sid != sessionID || tid != taskID) {
				throw new RemoteException("session err:" + sid + ":" + tid
						+ " need:" + sessionID + ":" + taskID);
			}
			int len = data.readInt();
			if (len < 0 || len > 30000) {
				throw new RemoteException("len error:" + len);
			}
			byte[] bs = new byte[len];
			data.readByteArray(bs);
			switch (code) {
			case Cmd.CODE_Function:
			{
				try {
					doEvent(code, new Cmd(bs));
					rs = new Cmd(0, new Object[0]).toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
					rs = new Cmd(e).toByteArray();
				}
				reply.writeInt(Cmd.FLAG);
				reply.writeInt(rs.length);
				reply.writeByteArray(rs);
				break;
			}
			default:
				throw new RemoteException("code err:" + code);
			}

			return true;

		}
	}

	/**
	 * Maps the final reply. EVENT_Task_end returns its first parameter when that is a HashMap, and
	 * null otherwise, including when there are no parameters. A negative cmdType throws the
	 * exception the reply carries, and any other type is treated as a malformed reply.
	 */
	private HashMap<String, String> waitEnd(Cmd rs) throws Exception {
		if (rs.cmdType == IPosCallBack.EVENT_Task_end) {
			if (rs.params.length > 0 && rs.params[0] instanceof HashMap) {
				return (HashMap<String, String>) rs.params[0];
			}
			return null;
		}
		if (rs.cmdType < 0) {
			throw rs.getException();
		}
		throw new PosCommException("通信格式异常");
	}

	private Cmd sendAndRead(Cmd c) throws IOException {
		return cmdBridge.sendCmd(c);
	}

	/**
	 * Only closes the bridge; the next task method reopens it through init_ with a new session ID.
	 */
	public void stop() {
		close();
	}

	/**
	 * Null entries are dropped before the names go out as a String array; the reply's first
	 * parameter is returned as the map of values.
	 */
	public HashMap<String, String> getParam(String... names) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		for (Object o : names) {
			if (o instanceof String) {
				list.add((String) o);
			}
		}
		Cmd cmd = new Cmd(Cmd.CMD_GetParam,
				list.toArray(new String[] {}), "");
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
		return (HashMap<String, String>) r.params[0];
	}

	public void setParam(HashMap<String, String> params) throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_SetParam, params, "");
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
	}

	public void reprint(String retrievalReferenceNumber) throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_RePrint, retrievalReferenceNumber);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
	}

	/**
	 * After the same negative-cmdType check, returns the reply's first parameter as the result
	 * map.
	 */
	public HashMap<String, String> search(HashMap<String, String> params)
			throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_Search, params);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
		return (HashMap<String, String>) r.params[0];
	}

	public void printContinue(boolean b) throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_PrintContinue, b);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
	}

	/**
	 * Returns true only when the reply's first parameter is Boolean.TRUE; any other value,
	 * including null, gives false.
	 */
	public boolean chongZheng() throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_ChongZheng, new Object[0]);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
		return Boolean.TRUE.equals(r.params[0]);
	}

	/**
	 * Same reply rule as chongZheng.
	 */
	public boolean needChongZheng() throws Exception {
		Cmd cmd = new Cmd(Cmd.CMD_NeedChongZheng, new Object[0]);
		Cmd r = cmdBridge.sendCmd(Cmd.CODE_TaskFunction, cmd);
		if (r.cmdType < 0) {
			throw r.getException();
		}
		return Boolean.TRUE.equals(r.params[0]);
	}
	
	/**
	 * Runs through doWork like the payment tasks and discards the result map.
	 */
	public void setting(IPosCallBack callback) throws PosTaskException, Exception{
		doWork(new Cmd(Cmd.CMD_Task_Setting, new Object[0]), callback);
	}
	
	public static String getSdkVersion(){
		return "0.5.20161010.1570";
	}
	
}
