/*
 * Turns BigDecimal amounts into text without trailing zeros. trim gives plain digits for uploads
 * and exports, and format gives locale-grouped text for screens.
 */
package com.gx.obe.util.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * 数字显示的文字
 */
public class NumberFormatUtils {

	/**
	 * 去掉小数末尾的 0，不用科学计数法、不加千分位（用于上传、导出的数据），如 1200.50 为 "1200.5"
	 * @return null 时为空串
	 */
	public static String trim(BigDecimal number) {
		if (number == null) {
			return "";
		}
		BigDecimal value = number.stripTrailingZeros();
		// stripTrailingZeros turns 1200 into 1.2E+3 with scale -2, so setScale(0) brings it back
		// to 1200 before printing.
		return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
	}

	/**
	 * 界面上显示的数字：加千分位，去掉小数末尾的 0（不舍入），如 12345.50 为 "12,345.5"
	 * @return null 时为空串
	 */
	public static String format(BigDecimal number) {
		if (number == null) {
			return "";
		}
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(Math.max(number.stripTrailingZeros().scale(), 0));
		return numberFormat.format(number);
	}
}
