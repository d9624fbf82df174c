/*
 * Checks a password by the length and character rules in PATTERN. validate trims before calling
 * matcher, and the default message is the rule text.
 */
package org.eclipse.swt.core.listener;

/**
 * 密码强度：6～20 位，只能是英文字母、数字和英文符号（不能有汉字和空格）。
 * 保存前由 ValidateUtils.checkInput 校验，也可直接用 matcher 判断
 */
public class VerifyPasswordListener extends AbstractVerifyListener {

	/** 密码规则的说明 */
	public static final String PASSWOR_TIPS = "密码须为6～20位，由英文字母、数字或英文符号组成。";

	/**
	 * Printable ASCII without spaces, 6 to 20 characters.
	 */
	private static final String PATTERN = "[\\x21-\\x7E]{6,20}";

	/**
	 * @param messages 密码不合规则时的提示，不给时为 PASSWOR_TIPS
	 */
	public VerifyPasswordListener(String... messages) {
		super(messages);
	}

	/**
	 * 密码是否合规则
	 */
	public static boolean matcher(String password) {
		// matcher does not trim. validate trims first, so "  abc123  " passes there and fails
		// here.
		return password != null && password.matches(PATTERN);
	}

	@Override
	public boolean validate(String text) {
		return isBlank(text) || matcher(text.trim());
	}

	@Override
	protected String getDefaultMessage() {
		return PASSWOR_TIPS;
	}
}
