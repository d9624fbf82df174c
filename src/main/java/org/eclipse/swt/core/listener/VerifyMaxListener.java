/*
 * The save check fails when a numeric value is not below the limit.
 */
package org.eclipse.swt.core.listener;

/**
 * 数值须小于给定的值（<）。文字不是数值时不在这里判断（交给数字、数值校验）
 */
public class VerifyMaxListener extends AbstractLimitListener {

	/**
	 * @param limit 最大值（不含）
	 * @param messages 超出时的提示
	 */
	public VerifyMaxListener(double limit, String... messages) {
		super(limit, messages);
	}

	@Override
	protected boolean inLimit(double value, double limit) {
		// Equal values fail: with limit 100, 100 is rejected and 99.5 passes.
		return value < limit;
	}
}
