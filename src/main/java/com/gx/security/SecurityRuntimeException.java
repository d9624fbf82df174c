/*
 * Unchecked carrier for a license failure. Wrapping a cause copies that cause's message, so the
 * user sees the same text the checked exception carried.
 */
package com.gx.security;

/**
 * 授权校验失败时打断界面打开的运行时异常。包装另一个异常时沿用其（中文）消息，
 * 以便界面直接显示原因。
 */
public class SecurityRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SecurityRuntimeException(String message) {
		super(message);
	}

	public SecurityRuntimeException(Throwable cause) {
		super(messageOf(cause), cause);
	}

	public SecurityRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Falls back to toString when the cause has no message, so a non-null cause always gives text.
	 * Example: a bare new IOException() gives java.io.IOException.
	 */
	private static String messageOf(Throwable cause) {
		if (cause == null) {
			return null;
		}
		String message = cause.getMessage();
		return message != null ? message : cause.toString();
	}
}
