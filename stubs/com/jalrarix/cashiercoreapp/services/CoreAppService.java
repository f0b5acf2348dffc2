/*
 * A stand-in for the cashier core service (com.jalrarix.cashiercoreapp/.services.CoreAppService),
 * a host program that is not part of this library. Tests and the example bind it in place of the
 * real one. It answers both wire formats of the clients (byte frames flagged 0x12345678 and parcel
 * frames flagged 0x12345679), keeps sign-in state, parameters and a small ledger of the day's
 * transactions, and sends task events back to the client's Binder.
 */
package com.jalrarix.cashiercoreapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalrarix.base.IBaseApi;
import com.jalrarix.pay.UnionPay.PosConfig;
import com.jalrarix.pay.UnionPay.TradingItem;
import com.jalrarix.pay.Util;
import com.jalrarix.plugin.IPosApi;
import com.jalrarix.plugin.IpcProxyServer;
import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.PosTaskException;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.e.PosTaskNotImplementedException;

import java.util.ArrayList;
import java.util.HashMap;

public class CoreAppService extends Service {
	/** What the simulated card holds before the day's first transaction, in fen. */
	static final long OPENING_BALANCE = 1000000;

	private final HashMap<Integer, IBinder> clients = new HashMap<>();
	private final HashMap<String, String> params = new HashMap<>();
	private HashMap<String, String> tradingParams = new HashMap<>();
	private final ArrayList<HashMap<String, String>> ledger = new ArrayList<>();
	private final PosDevice device = new PosDevice();
	private final IpcProxyServer apiServer = new IpcProxyServer(device, IPosApi.class);
	private final BaseApiDevice baseApi = new BaseApiDevice(device);
	private final IpcProxyServer baseApiServer = new IpcProxyServer(baseApi, IBaseApi.class);
	private HashMap<String, String> running, lastPurchase;
	private boolean signedIn;
	private int trace;

	/** The PIN pad and reader as IBaseApi serves them. */
	public BaseApiDevice getBaseApi() {
		return baseApi;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CoreBinder();
	}

	private class CoreBinder extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			int flag = data.readInt();
			boolean parcel = flag == Cmd.FLAG2;
			if (!parcel && flag != Cmd.FLAG)
				throw new RemoteException("flag error:" + flag);
			int sid = data.readInt();
			int tid = data.readInt();
			Cmd answer;
			try {
				if (code == Cmd.CODE_Init) {
					IBinder b = parcel ? (IBinder) new Cmd(data).params[0] : data.readStrongBinder();
					synchronized (clients) {
						clients.put(sid, b);
					}
					answer = new Cmd(0);
				} else {
					answer = serve(code, sid, tid, parcel ? new Cmd(data) : readBytes(data));
				}
			} catch (Exception e) {
				answer = new Cmd(e);
			}
			reply.writeInt(flag);
			reply.writeInt(sid);
			reply.writeInt(tid);
			if (parcel)
				answer.toParcel(reply);
			else if (code != Cmd.CODE_Init)
				writeBytes(reply, answer);
			return true;
		}
	}

	private static Cmd readBytes(Parcel p) {
		byte[] bs = new byte[p.readInt()];
		p.readByteArray(bs);
		return new Cmd(bs);
	}

	private static void writeBytes(Parcel p, Cmd cmd) {
		byte[] bs = cmd.toByteArray();
		p.writeInt(bs.length);
		p.writeByteArray(bs);
	}

	private Cmd serve(int code, int sid, int tid, Cmd cmd) throws Exception {
		switch (code) {
		case Cmd.CODE_Task:
			synchronized (this) {
				return new Cmd(2, task(sid, tid, cmd));
			}
		case Cmd.CODE_TaskFunction:
			synchronized (this) {
				return function(cmd);
			}
		case Cmd.CODE_Function:
			return apiServer.doCmd(cmd);
		case Cmd.CODE_ApiFunction:
			return baseApiServer.doCmd(cmd);
		default:
			throw new RemoteException("code err:" + code);
		}
	}

	private String arg(Cmd cmd, int i) {
		return cmd.params.length > i ? (String) cmd.params[i] : null;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> task(int sid, int tid, Cmd cmd) throws Exception {
		int type = cmd.cmdType;
		if (type == Cmd.CMD_Task_Init) {
			if (cmd.params[0] != null)
				params.putAll((HashMap<String, String>) cmd.params[0]);
			return new HashMap<>();
		}
		event(sid, tid, new Cmd(IPosCallBack.EVENT_Task_start));
		HashMap<String, String> r;
		switch (type) {
		case Cmd.CMD_Task_QianDao:
			signedIn = true;
			params.put(PosConfig.Name_UserID, arg(cmd, 0));
			r = new HashMap<>();
			r.put(PosConfig.Name_UserID, arg(cmd, 0));
			break;
		case Cmd.CMD_Task_QianTui:
			signedIn = false;
			r = new HashMap<>();
			break;
		case Cmd.CMD_Task_Setting:
			r = new HashMap<>(params);
			break;
		default:
			if (!signedIn)
				throw new PosTaskInfoException("请先签到");
			r = trade(sid, tid, type, cmd);
		}
		event(sid, tid, new Cmd(IPosCallBack.EVENT_Info, "交易完成"));
		event(sid, tid, new Cmd(IPosCallBack.EVENT_Task_end));
		return r;
	}

	private HashMap<String, String> trade(int sid, int tid, int type, Cmd cmd) throws Exception {
		switch (type) {
		case Cmd.CMD_Task_ChaXunYuE:
		case Cmd.CMD_Task_ChaXunYuE_EC: {
			HashMap<String, String> r = new HashMap<>();
			long b = balance();
			r.put(TradingItem.I_BalancAmount, Long.toString(b));
			r.put(TradingItem.I_BalancAmount + ".str", Util.toAmountFromFen(Long.toString(b)) + "元");
			return r;
		}
		case Cmd.CMD_Task_XiaoFei:
		case Cmd.CMD_Task_XiaoFei_EC:
		case Cmd.CMD_Task_XiaoFei_WX_ZFB:
		case Cmd.CMD_Task_YuShouQuan:
			return record(sid, tid, type, arg(cmd, 0), null, cmd);
		case Cmd.CMD_Task_PiJieSuan:
			return settle();
		}
		HashMap<String, String> orig = find(arg(cmd, 0));
		String amount = orig.get(TradingItem.I_AmounOfTransactions);
		switch (type) {
		case Cmd.CMD_Task_ChaXun_WX_ZFB:
			return new HashMap<>(orig);
		case Cmd.CMD_Task_TuiHuo:
		case Cmd.CMD_Task_TuiHuo_WX_ZFB:
			if (Long.parseLong(arg(cmd, 1)) > Long.parseLong(amount))
				throw new PosTaskInfoException("退货金额超过原交易金额");
			amount = arg(cmd, 1);
			break;
		case Cmd.CMD_Task_YuShouQuanWanCheng:
			amount = arg(cmd, 1);
			break;
		default:
			orig.put("status", "voided");
		}
		if (type == Cmd.CMD_Task_TuiHuo_WX_ZFB)
			orig.put("orderStauts", "3");
		return record(sid, tid, type, amount, orig, cmd);
	}

	private HashMap<String, String> find(String ref) throws PosTaskInfoException {
		for (HashMap<String, String> t : ledger) {
			if (t.get(TradingItem.I_RetrievalReferenceNumber).equals(ref) && "ok".equals(t.get("status")))
				return t;
		}
		throw new PosTaskInfoException("原交易不存在:" + ref);
	}

	private static boolean isDebit(int type) {
		return type == Cmd.CMD_Task_XiaoFei || type == Cmd.CMD_Task_XiaoFei_EC || type == Cmd.CMD_Task_YuShouQuanWanCheng;
	}

	private long balance() {
		long b = OPENING_BALANCE;
		for (HashMap<String, String> t : ledger) {
			int type = Integer.parseInt(t.get("type"));
			long amount = Long.parseLong(t.get(TradingItem.I_AmounOfTransactions));
			if (!"ok".equals(t.get("status")))
				continue;
			if (isDebit(type))
				b -= amount;
			else if (type == Cmd.CMD_Task_TuiHuo)
				b += amount;
		}
		return b;
	}

	/** Reads a card, books the transaction under the next trace number and answers its record. */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> record(int sid, int tid, int type, String amount, HashMap<String, String> orig,
			Cmd cmd) throws Exception {
		HashMap<String, String> t = new HashMap<>(tradingParams);
		tradingParams = new HashMap<>();
		for (Object o : cmd.params) {
			if (o instanceof HashMap)
				t.putAll((HashMap<String, String>) o);
		}
		t.put("type", Integer.toString(type));
		t.put(TradingItem.I_AmounOfTransactions, amount);
		if (orig != null) {
			t.put(TradingItem.I_PrimaryAccountNumber, orig.get(TradingItem.I_PrimaryAccountNumber));
			t.put("OriginalRetrievalReferenceNumber", orig.get(TradingItem.I_RetrievalReferenceNumber));
		} else if (type == Cmd.CMD_Task_XiaoFei_WX_ZFB) {
			t.put(TradingItem.I_ChannelPayAccount, arg(cmd, 1));
			t.put("orderStauts", "1");
		} else {
			HashMap<String, String> in = new HashMap<>();
			in.put(IPosApi.ExtraKey_Amount_, amount);
			in.put(IPosApi.ExtraKey_TerminalNo, params.get(PosConfig.Name_TerminalNo));
			t.put(TradingItem.I_PrimaryAccountNumber, device.readCard(in, 7, 60000).get(IPosApi.ExtraKey_CardNum));
		}
		trace++;
		long now = System.currentTimeMillis();
		t.put(TradingItem.I_SystemTraceAuditNumber, Util.to(trace, 6));
		t.put(TradingItem.I_RetrievalReferenceNumber, Util.getDateStr(now, "Y2M2D2") + Util.to(trace, 6));
		t.put(TradingItem.I_LocalDateOfTransaction, Util.getDateStr(now, "M2D2"));
		t.put(TradingItem.I_LocalTimeOfTransaction, Util.getDateStr(now, "h2m2s2"));
		t.put(TradingItem.I_CardAcceptorTerminalIdentification, params.get(PosConfig.Name_TerminalNo));
		t.put("status", isDebit(type) ? "pending" : "ok");
		ledger.add(t);
		if (isDebit(type)) {
			// Booked once the card is charged: until then the purchase awaits a reversal.
			running = lastPurchase = t;
			try {
				event(sid, tid, new Cmd(IPosCallBack.EVENT_Info, "消费金额:" + Util.toAmountFromFen(amount)));
			} finally {
				running = null;
			}
			if (balance() < Long.parseLong(t.get(TradingItem.I_AmounOfTransactions))) {
				t.put("status", "declined");
				throw new PosTaskException(IPosCallBack.ERR_RsposeCode, new Object[] { "51" });
			}
			t.put("status", "ok");
		}
		return new HashMap<>(t);
	}

	private HashMap<String, String> settle() {
		long total = 0;
		StringBuilder list = new StringBuilder();
		for (HashMap<String, String> t : ledger) {
			if (!"ok".equals(t.get("status")) && !"voided".equals(t.get("status")))
				continue;
			int type = Integer.parseInt(t.get("type"));
			long amount = Long.parseLong(t.get(TradingItem.I_AmounOfTransactions));
			if ("ok".equals(t.get("status")))
				total += isDebit(type) || type == Cmd.CMD_Task_XiaoFei_WX_ZFB ? amount
						: type == Cmd.CMD_Task_TuiHuo || type == Cmd.CMD_Task_TuiHuo_WX_ZFB ? -amount : 0;
			if (list.length() > 0)
				list.append('\n');
			list.append(t.get(TradingItem.I_RetrievalReferenceNumber)).append(' ').append(type).append(' ')
					.append(amount).append(' ').append(t.get("status"));
		}
		HashMap<String, String> r = new HashMap<>();
		r.put("PiJieSuan_total", Long.toString(total));
		r.put("PiJieSuan_list", list.toString());
		return r;
	}

	@SuppressWarnings("unchecked")
	private Cmd function(Cmd cmd) throws Exception {
		switch (cmd.cmdType) {
		case Cmd.CMD_SetAmount: {
			HashMap<String, String> t = running != null ? running : lastPurchase;
			if (t == null)
				throw new PosTaskInfoException("没有消费交易");
			t.put(TradingItem.I_AmounOfTransactions, arg(cmd, 0));
			return new Cmd(0);
		}
		case Cmd.CMD_SetTradingParams:
			tradingParams.putAll((HashMap<String, String>) cmd.params[0]);
			return new Cmd(0);
		case Cmd.CMD_GetParam: {
			HashMap<String, String> r = new HashMap<>();
			for (Object name : (Object[]) cmd.params[0]) {
				if (params.get(name) != null)
					r.put((String) name, params.get(name));
			}
			return new Cmd(0, r);
		}
		case Cmd.CMD_SetParam:
			params.putAll((HashMap<String, String>) cmd.params[0]);
			return new Cmd(0);
		case Cmd.CMD_RePrint:
			find(arg(cmd, 0));
			return new Cmd(0);
		case Cmd.CMD_Search:
			return new Cmd(0, new HashMap<>(find(((HashMap<String, String>) cmd.params[0])
					.get(TradingItem.I_RetrievalReferenceNumber))));
		case Cmd.CMD_PrintContinue:
			params.put("printContinue", cmd.params[0].toString());
			return new Cmd(0);
		case Cmd.CMD_NeedChongZheng:
			return new Cmd(0, lastPurchase != null && "pending".equals(lastPurchase.get("status")));
		case Cmd.CMD_ChongZheng:
			if (lastPurchase == null || !"pending".equals(lastPurchase.get("status")))
				return new Cmd(0, false);
			lastPurchase.put("status", "reversed");
			return new Cmd(0, true);
		default:
			throw new PosTaskNotImplementedException();
		}
	}

	/** Sends an event to the client of this session; an error it answers aborts the task. */
	private void event(int sid, int tid, Cmd ev) throws Exception {
		IBinder b;
		synchronized (clients) {
			b = clients.get(sid);
		}
		if (b == null)
			return;
		boolean parcel = (tid >>> 24) == 1;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInt(parcel ? Cmd.FLAG2 : Cmd.FLAG);
			data.writeInt(sid);
			data.writeInt(tid);
			if (parcel)
				ev.toParcel(data);
			else
				writeBytes(data, ev);
			b.transact(Cmd.CODE_Function, data, reply, 0);
			reply.readInt();
			Cmd r = parcel ? new Cmd(reply) : readBytes(reply);
			if (r.cmdType < 0)
				throw r.getException();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
