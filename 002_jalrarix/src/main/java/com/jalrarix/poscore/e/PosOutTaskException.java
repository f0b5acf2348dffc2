/*
 * Reports, as an info-level task error with a fixed message, that no task has been started.
 */
package com.jalrarix.poscore.e;

/**
 * 没有启动任务相关的错误
 * 
 * 没有启动任务,不能执行任务内部命令
 * 
 */
public class PosOutTaskException extends PosTaskInfoException {
	private static final long serialVersionUID = -5098087743092490629L;

	public PosOutTaskException() {
		super("(内部错误)没有启动任务,不能执行这个功能.");

	}
}
