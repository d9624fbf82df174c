package org.eclipse.swt.core.listener;

/**
 * 数值界限校验（VerifyMaxListener、VerifyMaxEqListener、VerifyMinListener、VerifyMinEqListener）共用：
 * 文字是数值时与界限比较；不是数值（含空文字）时不在这里判断（交给数字、数值校验）
 */
public abstract class AbstractLimitListener extends AbstractVerifyListener {

	private final double limit;

	/**
	 * @param limit 界限
	 * @param messages 超出时的提示
	 */
	protected AbstractLimitListener(double limit, String... messages) {
		super(messages);
		this.limit = limit;
	}

	@Override
	public boolean validate(String text) {
		Double value = toNumber(text);
		return value == null || inLimit(value, limit);
	}

	/** 数值 value 是否在界限 limit 之内 */
	protected abstract boolean inLimit(double value, double limit);
}
