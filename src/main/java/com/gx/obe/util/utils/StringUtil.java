/*
 * Provides a blank check and a reversible Base64 encoding of a string's UTF-8 bytes; null passes
 * through the encoding as null.
 */
package com.gx.obe.util.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 字符串工具
 */
public class StringUtil {

	/** null 或去掉空白后为空 */
	public static boolean empty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 可还原的编码（Base64），用于在内存中保存本次登录的密码，向交易平台验证时再还原 */
	public static String encodeString(String str) {
		return str == null ? null : Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
