/*
 * Allows only digits while typing, and at save requires blank or one or more digits.
 */
package org.eclipse.swt.core.listener;

/**
 * 非负整数：只能输入数字
 */
public class VerifyNumberListener extends AbstractVerifyListener {

	/**
	 * @param messages 不是数字时的提示
	 */
	public VerifyNumberListener(String... messages) {
		super(messages);
	}

	@Override
	protected boolean allowInput(String newText) {
		return newText.matches("\\d*");
	}

	@Override
	public boolean validate(String text) {
		// The text is trimmed before the save check, so " 12 " passes.
		return isBlank(text) || text.trim().matches("\\d+");
	}
}
