/*
 * Converts amounts stored in yuan to display text for a price unit, and text back to amounts. The
 * unit name is looked up through CommonEnum to decide whether to scale by 10000, keep a rate
 * unscaled, or round to fen.
 */
package com.gx.obe.components.core.util;

import com.gx.obe.components.core.enumeration.CommonEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额与显示文字的换算。金额都以“元”保存；按价格单位显示和录入：
 * <ul>
 * <li>元（以及未设单位）：保留 2 位小数；</li>
 * <li>万元：金额除以 10000，最多保留 6 位小数（精确到分）、至少 2 位；录入的数乘以 10000 得到元；</li>
 * <li>%（费率）：数值不换算，去掉末尾的 0。</li>
 * </ul>
 * 显示的文字没有千分位，可直接再录入。
 */
public class MoneyUtils {

	/** 价格单位：%（费率报价） */
	public static final String PRICE_PERENT = CommonEnum.getPriceUintCN("02");

	/** 万元与元的比率 */
	private static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);

	/**
	 * 金额按价格单位显示的文字（不带单位）
	 * @param money 金额（元；费率时为费率）
	 * @param priceUnit 价格单位：元、万元、%
	 * @return 如 1234.50 元在“万元”下为 "0.12345"；金额为 null 时为空串
	 */
	public static String getMoneyFormatByUnit(BigDecimal money, String priceUnit) {
		if (money == null) {
			return "";
		}
		if (isPercent(priceUnit)) {
			return plain(money.stripTrailingZeros());
		}
		if (isTenThousand(priceUnit)) {
			// Six decimals of 万元 equal fen. 1234.50 yuan gives 0.123450, stripped to 0.12345
			// (scale 5, kept); 120000 yuan gives 12.000000, stripped to 12 (scale 0), padded to
			// 12.00.
			BigDecimal value = money.divide(TEN_THOUSAND, 6, RoundingMode.HALF_UP).stripTrailingZeros();
			return plain(value.scale() < 2 ? value.setScale(2) : value);
		}
		// Unknown or null units land here, e.g. 5 gives "5.00".
		return plain(money.setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * 金额按价格单位显示的文字，后面带单位，如 "12.50万元"；金额为 null 时为空串
	 */
	public static String getMoneyWidthUnit(BigDecimal money, String priceUnit) {
		if (money == null) {
			return "";
		}
		return getMoneyFormatByUnit(money, priceUnit) + (priceUnit == null ? "" : priceUnit);
	}

	/**
	 * 按价格单位录入的文字换算成金额（元；费率时为费率）。文字中的空白与千分位逗号不计
	 * @param text 录入的数字，如 "12.5"
	 * @param priceUnit 价格单位：元、万元、%
	 * @return 金额；文字为空或不是数字时为 null
	 */
	public static BigDecimal getMoneyFromText(String text, String priceUnit) {
		if (text == null) {
			return null;
		}
		// Removes whitespace and both ASCII and full-width commas, so "1,234.5" parses.
		String number = text.replaceAll("[\\s,，]", "");
		if (number.length() == 0) {
			return null;
		}
		BigDecimal value;
		try {
			value = new BigDecimal(number);
		} catch (NumberFormatException e) {
			return null;
		}
		if (isTenThousand(priceUnit)) {
			// There is no rounding: "12.5" in 万元 becomes 125000.0.
			value = value.multiply(TEN_THOUSAND);
		}
		return value;
	}

	/**
	 * 只取文字中的数字部分（数字、小数点与负号），如 "1,234.5万元" 为 "1234.5"；null 为空串
	 */
	public static String extractDigits(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("[^0-9.\\-]", "");
	}

	private static boolean isTenThousand(String priceUnit) {
		return "01".equals(CommonEnum.getPriceUnitType(priceUnit));
	}

	private static boolean isPercent(String priceUnit) {
		return "02".equals(CommonEnum.getPriceUnitType(priceUnit));
	}

	/** 不用科学计数法的文字 */
	private static String plain(BigDecimal value) {
		// stripTrailingZeros can leave a negative scale (100 becomes 1E+2); setScale(0) turns it
		// back into "100".
		return value.scale() < 0 ? value.setScale(0).toPlainString() : value.toPlainString();
	}
}
