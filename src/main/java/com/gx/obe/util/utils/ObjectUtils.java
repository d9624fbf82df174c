package com.gx.obe.util.utils;

import java.util.Objects;

/**
 * 对象工具
 */
public class ObjectUtils {

	/** 两个对象相等（都为 null 也算相等） */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** 对象的字符串，null 为空串 */
	public static String getObjString(Object obj) {
		return obj == null ? "" : obj.toString();
	}
}
