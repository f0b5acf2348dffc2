/*
 * Checked exception built from a numeric id and an argument array. The String constructors wrap
 * one or two strings into that array. No message text is stored: getMessage formats the id and
 * params through ErrorCodeUtil each time it is called, so changing ErrorCodeUtil changes every
 * message.
 */
package com.jalrarix.poscore;

import com.jalrarix.poscore.util.ErrorCodeUtil;

/**
 * A task failure: the negative error id (IPosCallBack.ERR_*) and its params, which Cmd carries
 * across the bridge.
 */
public class PosTaskException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int exceptionID;
	public final Object[] params;

	public PosTaskException(int exceptionID, Object[] params) {
		this.exceptionID = exceptionID;
		this.params = params;
	}

	public PosTaskException(int exceptionID, String info) {
		this(exceptionID, new Object[] { info });
	}

	public PosTaskException(int exceptionID, String info, String errCode) {
		this(exceptionID, new Object[] { info, errCode });
	}

	@Override
	public String getMessage() {
		return ErrorCodeUtil.toString(exceptionID, params);
	}
}
