/*
 * Null-tolerant string checks in which only null or length zero counts as empty, so whitespace
 * counts as content, unlike StringUtil.empty.
 */
package com.gx.obe.util.utils;

/**
 * 字符串工具
 */
public class StringUtils {

	/** null 或空串 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 有内容（不为 null 且长度大于 0） */
	public static boolean hasLength(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** 两个字符串相同（都为 null 也算相同） */
	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}
