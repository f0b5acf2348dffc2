/*
 * Reports, as an info-level task error with a fixed message, that a task is already running.
 */
package com.jalrarix.poscore.e;

/**
 * 已经启动任务错误
 * 
 * 已经启动任务,需等待上一个任务结束,才能开始新的任务
 * 
 */
public class PosInTaskException extends PosTaskInfoException {
	private static final long serialVersionUID = -5098087743092490629L;

	public PosInTaskException() {
		super("(内部错误)已经启动任务,需等待上一个任务结束,才能开始新的任务.");

	}
}
