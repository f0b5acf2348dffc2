/*
 * Binds to a remote Android service and exchanges commands with it over raw Binder transactions.
 * open() starts the bind and blocks in getIB() until the ServiceConnection callback stores the
 * service binder in ib under lock; a disconnect runs close(), which clears ib and conn and wakes
 * any waiter. sendCmd() and initBinder() write a header of marker, sessionID and taskID, then
 * their body, call transact, and check the reply marker before decoding.
 */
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

	/**
	 * Guards ib and conn; the connection callbacks notify on it to wake a thread waiting in
	 * getIB().
	 */
	final Object lock = new Object();
	/**
	 * Volatile so sendCmd can test it without the lock; set only by onServiceConnected and cleared
	 * by close().
	 */
	protected volatile IBinder ib;

	private final String pkgName;
	private final String className;
	private final String logTagName;
	private Context context;
	private ServiceConnection conn;

	protected int taskID;
	protected int sessionID;
	protected final int defCode;

	/**
	 * Written first in every request and expected first in every reply; a mismatch is treated as a
	 * failed exchange.
	 */
	private static final int FLAG = 0X12345678;

	public Context getContext() {
		return context;
	}

	public BinderCommClient(String logTagName, Context con, String pkgName,
			String className, int defCode) {
		this.logTagName = logTagName;
		this.context = con;
		this.pkgName = pkgName;

		// a class name starting with '.' is relative to the package
		if (className != null && className.length() > 0
				&& className.charAt(0) == '.') {
			// Example: ".services.CoreAppService" with the default package becomes
			// "com.jalrarix.cashiercoreapp.services.CoreAppService".
			className = pkgName + className;
		}
		this.className = className;
		this.defCode = defCode;
	}

	public BinderCommClient(String tagName, Context con) {
		this(tagName, con, Cmd.CODE_Task);
	}

	public BinderCommClient(Context con) {
		this("BinderCommClient", con, Cmd.CODE_Task);
	}

	public BinderCommClient(String logTagName, Context con, int defCode) {
		this(logTagName, con, "com.jalrarix.cashiercoreapp", ".services.CoreAppService", defCode);
	}

	/**
	 * Returns the bound binder, waiting up to 20000 ms in 500 ms slices for onServiceConnected;
	 * throws at once if no connection is registered.
	 */
	private IBinder getIB() throws IOException {
		synchronized (lock) {
			if (conn == null) {
				throw new IOException("服务连接失败.");
			}
			IBinder o = ib;
			if (o != null) {
				return o;
			}
			long t = System.currentTimeMillis() + 20000;
			while (ib == null && System.currentTimeMillis() < t) {
				try {
					lock.wait(500);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// Reached with ib still null after a timeout, an interrupt or a disconnect during the
		// wait.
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
				Log.i(logTagName, "BinderCommClient=======onServiceDisconnected=");
				synchronized (lock) {
					// close() clears ib and conn, so a thread in getIB() wakes and fails instead
					// of waiting out the full timeout.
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
		Intent intent = new Intent();
		Log.i(logTagName, "do bind " + pkgName + "/" + className);
		ComponentName component = new ComponentName(pkgName, className);
		intent.setComponent(component);
		// BIND_AUTO_CREATE starts the service if needed; the binder itself arrives later through
		// onServiceConnected.
		boolean flag = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		Log.i(logTagName, "bindService======" + flag);
		if (!flag) {
			// Cleared so getIB() and close() treat the client as never connected.
			conn = null;
			throw new IOException("服务连接失败.");
		}
		// Blocks until connected, so open() returns only after a binder was seen or throws.
		getIB();
	}

	@Override
	public void close() {
		synchronized (lock) {
			ib = null;
			if (conn != null) {
				try {
					// Exceptions from unbinding are swallowed so conn is still reset.
					context.unbindService(conn);
				} catch (Exception e) {

				}
				conn = null;
			}
		}
	};

	@Override
	public boolean isClosed() {
		if (ib == null) {
			return true;
		}
		return false;
	}

	@Override
	public Cmd sendCmd(Cmd cmd) throws IOException {
		return sendCmd(defCode, cmd);
	}

	@Override
	public Cmd sendCmd(int code, Cmd cmd) throws IOException {
		if (ib == null) {
			if (ib == null) {
				throw new IOException("服务连接断开了.");
			}
		}

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			// Request layout: marker, sessionID, taskID, payload length, then the payload array.
			_data.writeInt(FLAG);
			_data.writeInt(sessionID);
			_data.writeInt(taskID);
			byte[] payload = cmd.toByteArray();
			_data.writeInt(payload.length);
			_data.writeByteArray(payload);

			try {
				ib.transact(code, _data, _reply, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			if (FLAG != _reply.readInt()) {
				throw new IOException("服务通信失败");
			}
			// The two header ints after the marker are read and ignored.
			_reply.readInt();
			_reply.readInt();

			int dataLen = _reply.readInt();
			// Only lengths 1 to 30000 pass; a reply length of 0 or 30001 is rejected before any
			// buffer is allocated.
			if (dataLen <= 0 || dataLen > 30000) {
				throw new IOException("服务通信异常,数据长度异常:" + dataLen);
			}
			byte[] recvBuf = new byte[dataLen];
			// Parcel.readByteArray(byte[]) reads its own length prefix and throws if it differs
			// from recvBuf's length.
			_reply.readByteArray(recvBuf);

			return new Cmd(recvBuf);
		} finally {
			_data.recycle();
			_reply.recycle();
		}
	}

	@Override
	public synchronized void setTaskID(int taskID) {
		System.out.println("setTaskID:" + taskID);
		this.taskID = taskID;
	}

	@Override
	public synchronized void setSessionID(int sessionID) {
		System.out.println("setSessionID:" + sessionID);
		this.sessionID = sessionID;
	}

	@Override
	public Cmd initBinder(int sessionID, Binder binderS) throws IOException {
		this.sessionID = sessionID;
		if (ib == null) {
			if (ib == null) {
				throw new IOException("服务连接断开了.");
			}
		}

		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInt(FLAG);
			_data.writeInt(sessionID);
			_data.writeInt(taskID);
			_data.writeStrongBinder(binderS);
			try {
				ib.transact(Cmd.CODE_Init, _data, _reply, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			if (FLAG != _reply.readInt()) {
				throw new IOException("服务通信失败");
			}
			int dstSessionID = _reply.readInt();
			_reply.readInt();

			if (dstSessionID != sessionID) {
				throw new IOException("Session错误");
			}
		} finally {
			_data.recycle();
			_reply.recycle();
		}
		return null;
	}
}
