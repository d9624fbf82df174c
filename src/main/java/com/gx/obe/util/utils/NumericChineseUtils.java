/*
 * Spells an int in Chinese numerals. getSection writes one group of up to four digits, and
 * getChinese recursively splits off each higher group of ten thousand and adds 万.
 */
package com.gx.obe.util.utils;

/**
 * 阿拉伯数字转中文数字（如 10 为“十”，105 为“一百零五”）
 */
public class NumericChineseUtils {

	private static final char[] DIGITS = { '零', '一', '二', '三', '四', '五', '六', '七', '八', '九' };

	private static final String[] UNITS = { "", "十", "百", "千" };

	/**
	 * 整数的中文写法
	 * @param number 整数
	 */
	public static String getChinese(int number) {
		if (number == 0) {
			return "零";
		}
		if (number < 0) {
			return "负" + getChinese(-number);
		}
		String text;
		if (number >= 10000) {
			int low = number % 10000;
			text = getChinese(number / 10000) + "万";
			if (low > 0) {
				// A lower group below 1000 starts with a zero that must be read, so 10005 gives
				// 一万零五.
				text += (low < 1000 ? "零" : "") + getSection(low);
			}
			return text;
		}
		text = getSection(number);
		//十几不读“一十”
		if (number >= 10 && number < 20) {
			text = text.substring(1);
		}
		return text;
	}

	/** 1 至 9999 的中文写法，中间的零只读一个 */
	private static String getSection(int number) {
		StringBuilder text = new StringBuilder();
		boolean zero = false;
		int unit = 1000;
		for (int i = 3; i >= 0; i--) {
			int digit = number / unit % 10;
			if (digit == 0) {
				// A zero is only noted once a digit has been written, and it is only output before
				// a later non-zero digit. So leading zeros are silent, 1005 gives 一千零五, and 1200
				// gives 一千二百.
				zero = text.length() > 0;
			} else {
				if (zero) {
					text.append(DIGITS[0]);
					zero = false;
				}
				text.append(DIGITS[digit]).append(UNITS[i]);
			}
			unit = unit / 10;
		}
		return text.toString();
	}
}
