/*
 * Like FloatInputListener, but the typing pattern forbids a decimal point.
 */
package org.eclipse.swt.core.listener;

/**
 * 整数输入：同 FloatInputListener，只是不能输入小数点
 */
public class IntegerInputListener extends FloatInputListener {

	@Override
	protected String getInputPattern() {
		return "-?\\d*";
	}
}
