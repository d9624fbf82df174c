/*
 * Builds a lowercase string of initials. ASCII letters and digits are kept as they are. Every
 * other character is encoded in GB2312, turned into an area-position code and looked up in BOUNDS
 * to find its letter.
 */
package com.gx.obe.util.utils;

import java.nio.charset.Charset;

/**
 * 汉字拼音首字母：按 GB2312 一级汉字（按拼音排序）的区位码分界取首字母，用于生成用户账号和按首字母查询
 */
public class SpellHelper {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/** 各首字母第一个汉字的区位码（最后一个为一级汉字的结束） */
	private static final int[] BOUNDS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
			3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };

	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o',
			'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	/**
	 * 取拼音首字母（小写），如“张三”得 zs；字母、数字原样（小写）保留，其他字符（含二级汉字）略去
	 * @param name 中文名称
	 * @return 首字母串，name 为空时返回 null
	 */
	public static String getEname(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c < 128) {
				if (Character.isLetterOrDigit(c)) {
					sb.append(Character.toLowerCase(c));
				}
			} else {
				char letter = firstLetter(c);
				if (letter != 0) {
					sb.append(letter);
				}
			}
		}
		return sb.toString();
	}

	/** 一个汉字的首字母，不是一级汉字时为 0 */
	private static char firstLetter(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length != 2) {
			return 0;
		}
		// Each byte minus 160 gives the area and the position, so bytes 0xB0 0xA1 give 16 and 1,
		// and therefore code 1601, which falls in the a range.
		int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
		for (int i = 0; i < LETTERS.length; i++) {
			// BOUNDS has one more entry than LETTERS, so BOUNDS[i + 1] stays in range. Codes below
			// 1601, or from 5590 up, give 0 and are dropped.
			if (code >= BOUNDS[i] && code < BOUNDS[i + 1]) {
				return LETTERS[i];
			}
		}
		return 0;
	}
}
