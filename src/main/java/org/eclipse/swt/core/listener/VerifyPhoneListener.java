/*
 * Checks a mobile or fixed-line phone number at save, after removing spaces. Typing allows only
 * digits, +, -, brackets and spaces.
 */
package org.eclipse.swt.core.listener;

/**
 * 联系电话：手机号（11 位，1 开头，可带 +86）或固定电话（可带区号、分机号，如 010-12345678-123）。
 * 只能输入数字、+、-、括号和空格
 */
public class VerifyPhoneListener extends AbstractVerifyListener {

	/** 手机号 */
	private static final String MOBILE = "(\\+?86-?)?1[3-9]\\d{9}";
	/** 固定电话：区号（0 开头 3～4 位，可加括号）、7～8 位号码、分机号 */
	private static final String TELEPHONE = "((0\\d{2,3}-?)|(\\(0\\d{2,3}\\)))?[1-9]\\d{6,7}(-\\d{1,6})?";

	/**
	 * @param messages 号码不对时的提示
	 */
	public VerifyPhoneListener(String... messages) {
		super(messages);
	}

	@Override
	protected boolean allowInput(String newText) {
		// Any order of these characters may be typed; the structure is checked only in validate.
		return newText.matches("[0-9+\\-() ]*");
	}

	@Override
	public boolean validate(String text) {
		if (isBlank(text)) {
			return true;
		}
		// Only spaces are removed. "+86 138 0000 0000" becomes "+8613800000000", which MOBILE
		// accepts.
		String phone = text.replace(" ", "");
		return phone.matches(MOBILE) || phone.matches(TELEPHONE);
	}

	@Override
	protected String getDefaultMessage() {
		return "请输入正确的联系电话！";
	}
}
