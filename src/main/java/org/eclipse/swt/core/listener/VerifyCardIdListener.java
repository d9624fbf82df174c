/*
 * Checks an 18-digit resident ID number. While typing, only digits and X or x are allowed. At
 * save, blank passes; otherwise isCardId checks the shape, then the birth date, then the check
 * character.
 */
package org.eclipse.swt.core.listener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号（18 位）：前 17 位是数字，第 7～14 位是出生日期（yyyyMMdd，不晚于今天），
 * 第 18 位是校验码（前 17 位按权 7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2 加权求和，除以 11 的余数 0～10
 * 依次对应 1,0,X,9,8,7,6,5,4,3,2）。只能输入数字和 X
 */
public class VerifyCardIdListener extends AbstractVerifyListener {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * @param messages 号码不对时的提示
	 */
	public VerifyCardIdListener(String... messages) {
		super(messages);
	}

	@Override
	protected boolean allowInput(String newText) {
		// Partial input is allowed while typing, so only the characters are limited here, not the
		// length.
		return newText.matches("[0-9Xx]*");
	}

	@Override
	public boolean validate(String text) {
		return isBlank(text) || isCardId(text.trim());
	}

	/**
	 * 是否为正确的 18 位身份证号
	 */
	private static boolean isCardId(String cardId) {
		// The first digit must be 1 to 9, and lowercase x is accepted as the last character.
		if (cardId == null || !cardId.matches("[1-9]\\d{16}[0-9Xx]")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// A non-lenient parse rejects dates that do not exist, such as "20230230", instead of
		// rolling them over.
		format.setLenient(false);
		try {
			Date birthday = format.parse(cardId.substring(6, 14));
			// Birth dates before 1900-01-01 are also rejected.
			if (birthday.after(new Date()) || birthday.before(format.parse("19000101"))) {
				return false;
			}
		} catch (ParseException e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (cardId.charAt(i) - '0') * WEIGHTS[i];
		}
		// The remainder selects the expected character. A sum of 30 gives 30 % 11 = 8, so index 8
		// of CHECK_CODES, '4', must be the last character. x is upper-cased before the compare.
		return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(cardId.charAt(17));
	}

	@Override
	protected String getDefaultMessage() {
		return "请输入正确的身份证号！";
	}
}
