/*
 * Null-tolerant conversions of loosely typed values. The number and boolean conversions first turn
 * the object into text with getObjString, so null becomes an empty string. That text is then
 * trimmed and parsed.
 */
package com.gx.obe.util.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * 对象工具
 */
public class ObjectUtils {

	/** 两个对象相等（都为 null 也算相等） */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** 对象转为数字，null、空串或不是数字时为 null */
	public static BigDecimal getObjBigDecimal(Object obj) {
		String str = getObjString(obj).trim();
		if (str.isEmpty()) {
			return null;
		}
		try {
			// BigDecimal also accepts exponents, so "1e3" gives 1E+3, while text such as "12元"
			// gives null.
			return new BigDecimal(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** 对象转为数字并保留 scale 位小数（四舍五入） */
	public static BigDecimal getObjBigDecimal(Object obj, int scale) {
		BigDecimal value = getObjBigDecimal(obj);
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	/** 对象转为整数，不能转换时为 defaultValue */
	public static int getIntValue(Object obj, int defaultValue) {
		BigDecimal value = getObjBigDecimal(obj);
		// intValue drops the fraction and keeps only the low 32 bits, so "3.9" gives 3.
		return value == null ? defaultValue : value.intValue();
	}

	/** 对象转为布尔值：true 或 "true" 为真 */
	public static boolean getObjBoolean(Object obj) {
		return Boolean.parseBoolean(getObjString(obj).trim());
	}

	/** 对象的字符串，null 为空串 */
	public static String getObjString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** 对象的字符串，null 为 defaultValue */
	public static String getObjString(Object obj, String defaultValue) {
		return obj == null ? defaultValue : obj.toString();
	}
}
