/*
 * Contract for a Cmd round trip with a service. Call open first, then sendCmd, with or without an
 * int code, returns the reply Cmd. close and isClosed track the link, and the setters and
 * initBinder pass task and session ids.
 */
package com.jalrarix.poscore;

import android.os.Binder;

import java.io.IOException;

/**
 * Carries Cmd requests to a service and brings back its reply Cmd.
 */
public interface ICmdBridge {
	void open() throws IOException;

	void close();

	boolean isClosed();

	Cmd sendCmd(Cmd cmd) throws IOException;

	Cmd sendCmd(int code, Cmd cmd) throws IOException;

	void setTaskID(int taskID);

	void setSessionID(int sessionID);

	/**
	 * Hands the service the Binder that receives its events for this session.
	 */
	Cmd initBinder(int sessionID, Binder binder) throws IOException;
}
