/*
 * Wraps the JDK Base64 codec and passes null through instead of failing.
 */
package com.gx.obe.http.util;

/**
 * Base64 编码（头像等二进制内容以文本保存、传输）
 */
public class Base64 {

	/** 编码，内容为空时返回 null */
	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** 解码（忽略换行），文本为空时返回 null */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		// The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
