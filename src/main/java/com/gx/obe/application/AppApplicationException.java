/*
 * Unchecked exception with a message and an optional cause, so it can be thrown without a throws
 * clause.
 */
package com.gx.obe.application;

/**
 * 终止系统运行的异常：登录窗口的事件循环捕获后记录日志
 */
public class AppApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppApplicationException(String message) {
		super(message);
	}

	public AppApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
