/*
 * Treats input as missing when the text is blank. For a Combo, any selected item counts as filled
 * even if the text is blank.
 */
package org.eclipse.swt.core.listener;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

/**
 * 必填：输入框不能为空（只有空白也算空）；下拉框须选中一项或有文字。
 * 保存前由 ValidateUtils.checkInput 校验
 */
public class VerifyRequiredListener extends AbstractVerifyListener {

	private final Control control;

	/**
	 * @param control 加了本监听的输入框或下拉框
	 * @param messages 为空时的提示
	 */
	public VerifyRequiredListener(Control control, String... messages) {
		super(messages);
		this.control = control;
	}

	@Override
	public boolean validate(String text) {
		// A selection index of 0 or more counts as filled, whatever the text is.
		if (control instanceof Combo && !control.isDisposed() && ((Combo) control).getSelectionIndex() >= 0) {
			return true;
		}
		return !isBlank(text);
	}
}
