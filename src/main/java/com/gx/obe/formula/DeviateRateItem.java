/*
 * One step of the out-of-range scoring rule. It holds the threshold, the step size, the add or
 * deduct direction, the points per step and an optional cap or floor. getText composes these into
 * one sentence, using the unit CalculationParam passes in: "%" for rates, "元" for differences.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 超出偏差范围时的一段加减分规则：偏差（率或金额）超过起点的部分，每偏差一个单位加（扣）若干分，直至界限分
 */
public class DeviateRateItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 起点：偏差（绝对值）超过它的部分按本段计分 */
	private BigDecimal deviateRateStart;
	/** 每多少偏差为一个单位 */
	private BigDecimal deviatePercentUnit;
	/** true 扣分，false 加分 */
	private boolean reduceScore = true;
	/** 每个单位加（扣）的分 */
	private BigDecimal deviatePercentValue;
	/** 界限分：扣分时最低得分，加分时最高得分；为空时不设 */
	private BigDecimal defaultScore;

	/**
	 * 本段的文字，如“超过2%的部分，每1%扣1分，最低得0分”
	 * @param unit 偏差的单位：% 或 元
	 */
	public String getText(String unit) {
		// Every number goes through NumberFormatUtils.trim; reduceScore alone decides whether the
		// step reads as a deduction or an addition.
		StringBuilder text = new StringBuilder("超过").append(NumberFormatUtils.trim(deviateRateStart)).append(unit)
				.append("的部分，每").append(NumberFormatUtils.trim(deviatePercentUnit)).append(unit)
				.append(reduceScore ? "扣" : "加").append(NumberFormatUtils.trim(deviatePercentValue)).append("分");
		// Null leaves out the limit clause; otherwise its meaning follows reduceScore: a floor
		// when deducting, a ceiling when adding.
		if (defaultScore != null) {
			text.append("，").append(reduceScore ? "最低" : "最高").append("得").append(NumberFormatUtils.trim(defaultScore)).append("分");
		}
		return text.toString();
	}

	public BigDecimal getDeviateRateStart() {
		return deviateRateStart;
	}

	public void setDeviateRateStart(BigDecimal deviateRateStart) {
		this.deviateRateStart = deviateRateStart;
	}

	public BigDecimal getDeviatePercentUnit() {
		return deviatePercentUnit;
	}

	public void setDeviatePercentUnit(BigDecimal deviatePercentUnit) {
		this.deviatePercentUnit = deviatePercentUnit;
	}

	public boolean isReduceScore() {
		return reduceScore;
	}

	public void setReduceScore(boolean reduceScore) {
		this.reduceScore = reduceScore;
	}

	public BigDecimal getDeviatePercentValue() {
		return deviatePercentValue;
	}

	public void setDeviatePercentValue(BigDecimal deviatePercentValue) {
		this.deviatePercentValue = deviatePercentValue;
	}

	public BigDecimal getDefaultScore() {
		return defaultScore;
	}

	public void setDefaultScore(BigDecimal defaultScore) {
		this.defaultScore = defaultScore;
	}
}
