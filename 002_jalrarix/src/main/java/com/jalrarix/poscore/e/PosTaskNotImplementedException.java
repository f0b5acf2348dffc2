/*
 * Reports a feature this implementation does not provide, using the ERR_NotImpl status with either
 * the caller's message or a default one.
 */
package com.jalrarix.poscore.e;

import com.jalrarix.poscore.IPosCallBack;

/**
 * 未实现异常
 * 
 * 一些继承的功能,在这个实现中不能实现
 * 
 */
public class PosTaskNotImplementedException extends PosTaskInfoException {
	private static final long serialVersionUID = -8332176171497799381L;

	public PosTaskNotImplementedException(String string) {
		super(IPosCallBack.ERR_NotImpl, string);
	}

	public PosTaskNotImplementedException() {
		super(IPosCallBack.ERR_NotImpl, "(内部错误)未实现");
	}
}
