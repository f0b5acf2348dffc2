/*
 * Drives a remote POS core service through an ICmdBridge, one task at a time. init_ opens the
 * bridge lazily, picks a random session ID, registers a ServerBinder for callbacks and sends the
 * init command built from initParams. doWork then runs each task: it takes the inWork flag, bumps
 * the task ID, sends the command and turns the end reply into a result map. While a task runs,
 * ServerBinder accepts only transactions carrying the current session and task IDs and passes
 * their events to the task's callback. The public task methods wrap doWork and load the map into
 * PosCore result objects.
 */
package com.jalrarix.prepaid;

import android.content.Context;
import android.nfc.Tag;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;
import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.PosCommException;
import com.jalrarix.poscore.PosCore;
import com.jalrarix.poscore.PosTaskException;
import com.jalrarix.poscore.e.PosInTaskException;
import com.jalrarix.poscore.e.PosTaskInfoException;
import com.jalrarix.poscore.util.RAN;

import java.io.IOException;
import java.util.HashMap;

public class PosCorePrepaid {
	private static final String TAG = "PosCorePrepaid";
	private static final int TYPE = 1;
	private final HashMap<String, String> initParams;
	private final ICmdBridge cmdBridge;

	private int sessionID;
	private int taskID;
	/**
	 * Volatile because ServerBinder reads it on a binder thread while task methods set and clear
	 * it.
	 */
	private volatile IPosCallBack callback;
	/**
	 * Guarded by the synchronized checkInWork and clearWorkFlag.
	 */
	private boolean inWork;
	private int downlaodApp;

	public PosCorePrepaid(ICmdBridge cmd, HashMap<String, String> params) {
		this.cmdBridge = cmd;
		this.initParams = params;
	}

	/**
	 * When the bridge is already open nothing is redone; calling from the main looper thread in
	 * that state throws.
	 */
	private void init_(IPosCallBack callback) throws Exception {
		if (!cmdBridge.isClosed()) {
			if (Looper.myLooper() == Looper.getMainLooper())
				throw new PosTaskInfoException("不能在主线程中调用");
			return;
		}
		if (!cmdBridge.isClosed())
			return;
		try {
			Log.i(TAG, "init_ start");

			// Keeps the low 24 bits and forces the top byte to 0x01, so 0x02000005 becomes
			// 0x01000005, and the increment below gives 0x01000006.
			taskID = (taskID & 0x00ffffff) | 0x01000000;

			this.callback = callback;
			// Each open gets a fresh random session, so callbacks tagged with an earlier session
			// fail the check in onTransact.
			sessionID = RAN.nextInt();
			taskID++;

			cmdBridge.setSessionID(sessionID);
			cmdBridge.setTaskID(taskID);

			cmdBridge.open();
			binder = new ServerBinder(null);
			// The binder is registered only after open, together with the session ID it will
			// check.
			cmdBridge.initBinder(sessionID, binder);

			Cmd r = cmdBridge.sendCmd(new Cmd(TYPE, initParams));
			waitEnd(r);
			Log.i(TAG, "init_ end");
		} catch (Exception ex) {
			// Any failure closes the bridge, so the next call sees it closed and runs the whole
			// setup again.
			close();
			throw ex;
		}
	}

	class ServerBinder extends Binder {
		public ServerBinder(Context context) {
		}

		protected void doEvent(int code, Cmd cmd) throws Exception {
			if (callback != null)
				if (cmd.cmdType == IPosCallBack.EVENT_Info) {
					callback.onInfo((String) cmd.params[0]);
				} else
					callback.onEvent(cmd.cmdType, cmd.params);

		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// The parcel must begin with FLAG2, the session ID and the task ID, read in that
			// order.
			int flag = data.readInt();
			if (flag != Cmd.FLAG2)
				throw new RemoteException("flag error:" + flag);
			int sid = data.readInt();
			int tid = data.readInt();
			System.out.println(this.getClass() + ".onTransact sid=" + sid
					+ " tid=" + tid);
			if (sid != sessionID || tid != taskID)
				throw new RemoteException("session err:" + sid + ":" + tid
						+ " need:" + sessionID + ":" + taskID);

			Cmd rs = null;
			if (code == Cmd.CODE_Function) {
				// A callback exception is sent back to the caller as an error Cmd instead of
				// failing the transaction.
				try {
					Cmd cmd = new Cmd(data);
					doEvent(code, cmd);
					rs = new Cmd(0);
				} catch (Exception e) {
					e.printStackTrace();
					rs = new Cmd(e);
				}
				reply.writeInt(Cmd.FLAG2);
				rs.toParcel(reply);
				return true;
			}
			// Only CODE_Function is handled; any other code is rejected.
			throw new RemoteException("code err:" + code);
		}
	}

	private ServerBinder binder;

	private HashMap<String, String> waitEnd(Cmd rs) throws Exception {
		// A task end yields params[0] when it is a HashMap, otherwise null. A negative type
		// carries the remote exception, and any other type is a format error.
		if (rs.cmdType == IPosCallBack.EVENT_Task_end) {
			if (rs.params.length > 0 && rs.params[0] instanceof HashMap)
				return (HashMap<String, String>) rs.params[0];
			return null;
		}
		if (rs.cmdType < 0) {
			throw rs.getException();
		}

		throw new PosCommException("通信格式异常:类型错误"
				+ Integer.toHexString(rs.cmdType));
	}

	private void close() {
		try {
			cmdBridge.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private HashMap<String, String> doWork(Cmd cmd, IPosCallBack callback)
			throws PosTaskException, Exception {
		// init_ runs before the inWork flag is taken.
		init_(callback);
		// checkInWork stays outside the try, so a call rejected because another task is running
		// does not clear that task's flag in finally.
		checkInWork();
		try {
			this.callback = callback;
			// A new task ID per task means late callbacks from the previous task fail the ID check
			// in onTransact.
			taskID++;
			cmdBridge.setTaskID(taskID);
			Cmd r = cmdBridge.sendCmd(cmd);
			return waitEnd(r);
		} catch (PosTaskException pt) {
			// Task-level failures leave the bridge open; only communication failures close it.
			throw pt;
		} catch (PosCommException pt) {
			close();
			throw pt;
		} catch (IOException pt) {
			close();
			throw new PosCommException("POS服务通信失败,请重试.");
		} finally {
			clearWorkFlag();
			// Cleared so that events arriving after the task ends reach no callback.
			this.callback = null;
		}
	}

	public void init(IPosCallBack callback) throws PosTaskException, Exception {
		checkInWork();
		try {
			init_(callback);
		} finally {
			clearWorkFlag();
		}
	}

	/**
	 * Lets only one init or task run at a time; a second caller gets PosInTaskException instead of
	 * waiting.
	 */
	private synchronized void checkInWork() throws PosTaskException {
		if (inWork)
			throw new PosInTaskException();
		inWork = true;
	}

	private synchronized void clearWorkFlag() {
		inWork = false;
	}

	public void readCard(Tag tag, byte[] appAid) throws PosTaskException,
			Exception {
	}

	public void qianDao(String userID, IPosCallBack callback)
			throws PosTaskException, Exception {
		doWork(new Cmd(Cmd.CMD_Task_QianDao, userID), callback);
	}

	public PosCore.RChaXunYuE chaXunYuE(IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(
				new Cmd(Cmd.CMD_Task_ChaXunYuE), callback);
		PosCore.RChaXunYuE r = new PosCore.RChaXunYuE();
		r.init(map);
		return r;
	}

	public PosCore.RXiaoFei xiaoFei(String amount, IPosCallBack callback)
			throws PosTaskException, Exception {
		checkAmount(amount);
		HashMap<String, String> map = doWork(
				new Cmd(Cmd.CMD_Task_XiaoFei, amount), callback);
		PosCore.RXiaoFei r = new PosCore.RXiaoFei();
		r.init(map);
		return r;
	}

	public PosCore.RXiaoFeiCheXiao xiaoFeiCheXiao(String posRefNumber,
			HashMap<String, String> params, IPosCallBack callback)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(
				Cmd.CMD_Task_XiaoFeiCheXiao, posRefNumber, params), callback);
		PosCore.RXiaoFeiCheXiao r = new PosCore.RXiaoFeiCheXiao();
		r.init(map);
		return r;
	}

	public PosCore.RXiaoFeiCheXiao xiaoFeiCheXiao(String posRefNumber,
			IPosCallBack callback) throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(
				Cmd.CMD_Task_XiaoFeiCheXiao, posRefNumber), callback);
		PosCore.RXiaoFeiCheXiao r = new PosCore.RXiaoFeiCheXiao();
		r.init(map);
		return r;
	}

	public PosCore.RPiJieSua piJieSuan() throws PosTaskException,
			Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_PiJieSuan),
				callback);
		PosCore.RPiJieSua r = new PosCore.RPiJieSua();
		r.init(map);
		return r;
	}

	public PosCore.RPiJieSua piJieSuan(String total)
			throws PosTaskException, Exception {
		HashMap<String, String> map = doWork(new Cmd(Cmd.CMD_Task_PiJieSuan,
				total), callback);
		PosCore.RPiJieSua r = new PosCore.RPiJieSua();
		r.init(map);
		return r;
	}

	/**
	 * The amount must parse as a non-negative long: "0" and "1250" pass, while "12.50", "-1", ""
	 * and null leave n at or below zero and throw.
	 */
	private static void checkAmount(String amount) {
		long n = -1L;
		try {
			n = Long.parseLong(amount);
		} catch (Exception ex) {
		}
		if (n < 0)
			throw new RuntimeException("金额格式错误:" + amount);
	}
}
