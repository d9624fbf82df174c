/*
 * Checked exception whose message is text meant for the user. The two-argument form keeps the
 * underlying I/O or crypto error as the cause for logging.
 */
package com.gx.security;

/**
 * 授权证书校验失败：证书缺失、无法读取、格式错误、签名无效、已过期、产品或版本不符、不是本机的授权证书。
 * 消息为可直接显示给用户的中文说明。
 */
public class CertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateException(String message) {
		super(message);
	}

	public CertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
