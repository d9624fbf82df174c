/*
 * Restricts typing to a partial signed decimal, and at save requires blank or a complete number.
 */
package org.eclipse.swt.core.listener;

/**
 * 数值（可带负号和小数）：只能输入数字、开头的负号和一个小数点
 */
public class VerifyFloatListener extends AbstractVerifyListener {

	/**
	 * @param messages 不是数值时的提示
	 */
	public VerifyFloatListener(String... messages) {
		super(messages);
	}

	@Override
	protected boolean allowInput(String newText) {
		return newText.matches("-?\\d*\\.?\\d*");
	}

	@Override
	public boolean validate(String text) {
		// "1." or "-" can be typed but fail here, because toNumber needs digits after a dot.
		return isBlank(text) || toNumber(text) != null;
	}
}
