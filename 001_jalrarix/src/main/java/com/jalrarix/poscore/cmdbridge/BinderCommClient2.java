/*
 * Replaces the command exchange of BinderCommClient with a parcel-based format while keeping its
 * binding, waiting and session handling. Requests start with Cmd.FLAG2, sessionID and taskID,
 * after which the Cmd writes itself into the parcel; replies must start with the same marker and
 * are decoded by building a Cmd from the rest of the reply parcel.
 */
package com.jalrarix.poscore.cmdbridge;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import com.jalrarix.poscore.Cmd;

import java.io.IOException;

public class BinderCommClient2 extends BinderCommClient {

	public BinderCommClient2(String logTagName, Context con, String pkgName,
			String className, int defCode) {
		super(logTagName, con, pkgName, className, defCode);
	}

	public BinderCommClient2(String tagName, Context con) {
		this(tagName, con, Cmd.CODE_Task);
	}

	public BinderCommClient2(String logTagName, Context con, int defCode) {
		this(logTagName, con, "com.jalrarix.cashiercoreapp", ".services.CoreAppService", defCode);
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
			// marker of the parcel-based command format
			_data.writeInt(Cmd.FLAG2);
			_data.writeInt(sessionID);
			_data.writeInt(taskID);

			System.out.println("sendCmd:" + "sid=" + sessionID + " taskID="
					+ taskID);
			cmd.toParcel(_data);

			try {
				ib.transact(code, _data, _reply, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			// Read into a local so an unexpected value can be reported in hex.
			int flag = _reply.readInt();
			if (Cmd.FLAG2 != flag) {
				throw new IOException("服务通信失败:Flag err:"
						+ Integer.toHexString(flag));
			}
			// The two header ints are skipped so the Cmd constructor reads from the position just
			// after them.
			_reply.readInt();
			_reply.readInt();

			return new Cmd(_reply);
		} finally {
			_data.recycle();
			_reply.recycle();
		}
	}

	@Override
	public Cmd sendCmd(Cmd cmd) throws IOException {
		return sendCmd(defCode, cmd);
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
			_data.writeInt(Cmd.FLAG2);
			_data.writeInt(sessionID);
			_data.writeInt(taskID);

			// The binder is wrapped in a Cmd so it travels in the same parcel format as other
			// commands.
			new Cmd(1, binderS).toParcel(_data);

			try {
				ib.transact(Cmd.CODE_Init, _data, _reply, 0);
			} catch (Exception ex) {
				throw new IOException("服务通信失败");
			}
			if (Cmd.FLAG2 != _reply.readInt()) {
				throw new IOException("服务通信失败");
			}
			int dstSessionID = _reply.readInt();
			_reply.readInt();

			if (dstSessionID != sessionID) {
				throw new IOException("Session错误");
			}
			// Unlike the base class, the rest of the init reply is decoded as a Cmd; a negative
			// cmdType carries an error, rethrown as an IOException, with other exception types
			// wrapped by their message.
			Cmd reply = new Cmd(_reply);
			if (reply.cmdType < 0) {
				Exception ex = reply.getException();
				if (!(ex instanceof IOException)) {
					ex = new IOException(ex.getMessage());
				}
				throw (IOException) ex;
			}

		} finally {
			_data.recycle();
			_reply.recycle();
		}
		return null;
	}
}
