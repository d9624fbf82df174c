package com.gx.obe.util.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额、分值的四则运算：
 * <ul>
 * <li>加、减：null 当作 0；两个都为 null 时结果为 null；</li>
 * <li>乘、除：有一个为 null 时结果为 null；除数为 0 时结果为 null；商保留 10 位小数（四舍五入）并去掉末尾的 0。</li>
 * </ul>
 */
public class BigDecimalUtils {

	/** 除法保留的小数位数 */
	private static final int DIV_SCALE = 10;

	/** a + b */
	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		if (a == null && b == null) {
			return null;
		}
		return zeroIfNull(a).add(zeroIfNull(b));
	}

	/** a - b */
	public static BigDecimal sub(BigDecimal a, BigDecimal b) {
		if (a == null && b == null) {
			return null;
		}
		return zeroIfNull(a).subtract(zeroIfNull(b));
	}

	/** a × b */
	public static BigDecimal mul(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			return null;
		}
		return a.multiply(b);
	}

	/** a ÷ b */
	public static BigDecimal div(BigDecimal a, BigDecimal b) {
		if (a == null || b == null || b.signum() == 0) {
			return null;
		}
		BigDecimal result = a.divide(b, DIV_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
		// 去掉末尾的 0 后不用科学计数法（如 1E+2）
		return result.scale() < 0 ? result.setScale(0) : result;
	}

	/**
	 * 比较大小（按数值，不看小数位数）：都为 null 时相等，null 小于任何数
	 * @return a 小于、等于、大于 b 时分别为 -1、0、1
	 */
	public static int compareTo(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	private static BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
