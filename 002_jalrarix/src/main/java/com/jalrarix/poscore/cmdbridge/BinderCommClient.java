package com.jalrarix.poscore.cmdbridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.ICmdBridge;

import java.io.IOException;

public class BinderCommClient implements ICmdBridge {
	private final String logTagName;
	/**
	 * Written first in every request and must come back first in every reply; any other value is
	 * treated as a communication failure.
	 */
	private static final int FLAG = 0x12345678;
	private ServiceConnection conn;
	private int sessionID;
	private int taskID;
	private volatile IBinder ib;
	private Context context;
	private final String pkgName;
	private final String className;
	private final int defCode;

	public BinderCommClient(final String tagName, Context con, int defCode) {
		this(tagName, con, "com.jalrarix.cashiercoreapp",
				".services.CoreAppService", defCode);
	}

	public BinderCommClient(final String tagName, Context con) {
		this(tagName, con, 100);
	}

	public BinderCommClient(final String tagName, Context con, String pkgName,
			String className, int defCode) {
		this.logTagName = tagName;
		this.context = con;
		this.pkgName = pkgName;
		// A class name starting with '.' is relative to the package, e.g.
		// ".services.CoreAppService" becomes "com.jalrarix.cashiercoreapp.services.CoreAppService".
		if (className != null && className.length() > 0
				&& className.charAt(0) == '.')
			className = pkgName + className;
		this.className = className;
		this.defCode = defCode;
	}

	final Object lock = new Object();

	/**
	 * Blocks up to 20 seconds in 500 ms waits until onServiceConnected sets the binder. A
	 * disconnect or an interrupt ends the wait early. Throws if still unbound.
	 */
	private IBinder getIB() throws IOException {
		synchronized (lock) {
			if (conn == null)
				throw new IOException("服务连接失败.");
			if (ib != null) {
				return ib;
			}
			long t = System.currentTimeMillis() + 20 * 1000;
			while (ib == null && System.currentTimeMillis() < t) {
				try {
					lock.wait(500);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		if (ib == null) {
			throw new IOException("服务连接断开了.");
		}
		return ib;
	}

	@Override
	public void open() throws IOException {

		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// close() clears the connection, so a later reconnect needs a fresh open().
				Log.i(logTagName, "BinderCommClient=======onServiceDisconnected=");
				synchronized (lock) {
					close();
					lock.notifyAll();
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(logTagName, "BinderCommClient=======onServiceConnected=");
				synchronized (lock) {
					ib = service;
					lock.notifyAll();
				}
			}
		};
		Intent bindIntent = new Intent();

		Log.i(logTagName, "do bind " + this.pkgName + "/" + this.className);
		ComponentName local = new ComponentName(this.pkgName, this.className);
		bindIntent.setComponent(local);

		boolean b = context.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
		Log.i(logTagName, "bindService======" + b);
		if (!b) {
			// Clearing conn makes getIB and close treat this client as never opened.
			conn = null;
			throw new IOException("服务连接失败.");
		}
		// Returns only once the service is connected, or throws after the 20 second limit.
		getIB();
	}

	@Override
	public void close() {
		synchronized (lock) {
			ib = null;
			if (conn != null) {
				try {
					context.unbindService(conn);
				} catch (Exception eee) {
				}
				conn = null;
			}
		}
	}

	@Override
	public boolean isClosed() {
		// Reflects only the binder, not whether a bind is still pending.
		if (ib == null)
			return true;
		else
			return false;
	}

	@Override
	public Cmd sendCmd(Cmd cmd) throws IOException {
		return sendCmd(defCode, cmd);
	}

	@Override
	public Cmd sendCmd(int code, Cmd cmd) throws IOException {
		if (ib == null)
			throw new IOException("服务连接断开了.");
		Parcel data = null;
		Parcel rep = null;
		try {
			data = Parcel.obtain();
			rep = Parcel.obtain();
			// Request layout is flag, session, task, length, then the bytes. The reply is read
			// back in the same order.
			data.writeInt(FLAG);
			data.writeInt(sessionID);
			data.writeInt(taskID);
			byte[] ba = cmd.toByteArray();
			data.writeInt(ba.length);
			data.writeByteArray(ba);
			try {
				this.ib.transact(code, data, rep, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			if (FLAG != rep.readInt()) {
				throw new IOException("服务通信失败");
			}
			// session and task ids of the reply are skipped
			rep.readInt();
			rep.readInt();
			int this_len = rep.readInt();
			// Only lengths from 1 to 30000 are accepted; zero, negative or larger lengths throw.
			if (this_len > 0 && this_len <= 30000) {
				byte[] this_ba = new byte[this_len];
				rep.readByteArray(this_ba);
				return new Cmd(this_ba);
			} else {
				throw new IOException("服务通信异常,数据长度异常:" + this_len);
			}
		} finally {
			// Runs on every path, including thrown errors, so both parcels always return to the
			// pool.
			if (data != null)
				data.recycle();
			if (rep != null)
				rep.recycle();
		}
	}

	@Override
	public synchronized void setTaskID(int taskID) {
		this.taskID = taskID;
	}

	@Override
	public synchronized void setSessionID(int essionID) {
		this.sessionID = essionID;
	}

	/**
	 * 设置回调的Binder,并校验服务返回的Session
	 */
	@Override
	public Cmd initBinder(int port, Binder b) throws IOException {
		// The session is replaced before the connection check, so even a failed call changes it.
		this.sessionID = port;
		if (ib == null)
			throw new IOException("服务连接断开了.");
		Parcel data = null;
		Parcel rep = null;
		try {
			data = Parcel.obtain();
			rep = Parcel.obtain();
			data.writeInt(FLAG);
			data.writeInt(port);
			data.writeInt(taskID);
			data.writeStrongBinder(b);
			try {
				this.ib.transact(10001, data, rep, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			if (FLAG != rep.readInt()) {
				throw new IOException("服务通信失败");
			}
			int this_sessionID = rep.readInt();
			rep.readInt();
			// The service must echo the port as its session, otherwise the binder is rejected.
			if (this_sessionID != port)
				throw new IOException("Session错误");
			return null;

		} finally {
			if (data != null)
				data.recycle();
			if (rep != null)
				rep.recycle();
		}
	}

}
