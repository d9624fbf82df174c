/*
 * An extra exclusion rule for sample filtering: the highest or lowest quote is dropped when it
 * differs from a comparison value by a set percentage. removeLow chooses which end is tested and
 * the direction of the comparison. compareType chooses whether the comparison value is the
 * neighbouring quote or the average. getText renders the rule as a sentence.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 按偏差范围筛选样本时另加的一个剔除条件：最高（最低）报价与次高（次低）报价或算术平均值的偏差超过某百分比时剔除它
 */
public class SpecimenFilterConditionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 比较对象：与次高（次低）报价比较 */
	public static final String COMPARE_ADJACENT = "01";
	/** 比较对象：与算术平均值比较 */
	public static final String COMPARE_AVG = "02";

	/** 比较对象：01 次高（次低）报价，02 算术平均值 */
	private String compareType = COMPARE_ADJACENT;
	/** 偏差百分比（%） */
	private BigDecimal deviationPercent;
	/** 是否含等于 */
	private boolean include;
	/** true 剔除最低报价（低于比较对象），false 剔除最高报价（高于比较对象） */
	private boolean removeLow;

	/**
	 * 条件的文字，如“最低报价低于次低报价20%（含）的，剔除最低报价”
	 */
	public String getText() {
		// removeLow sets both the quote that is named and its neighbour: true gives lowest against
		// second-lowest, false gives highest against second-highest.
		String price = removeLow ? "最低报价" : "最高报价";
		// Only "02" switches to the average; any other compareType, null included, falls back to
		// the neighbouring quote.
		String target = COMPARE_AVG.equals(compareType) ? "算术平均值" : (removeLow ? "次低报价" : "次高报价");
		// include only appends "（含）", which turns the strict comparison into one that includes
		// equality.
		return price + (removeLow ? "低于" : "高于") + target + NumberFormatUtils.trim(deviationPercent) + "%"
				+ (include ? "（含）" : "") + "的，剔除" + price;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public BigDecimal getDeviationPercent() {
		return deviationPercent;
	}

	public void setDeviationPercent(BigDecimal deviationPercent) {
		this.deviationPercent = deviationPercent;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	public boolean isRemoveLow() {
		return removeLow;
	}

	public void setRemoveLow(boolean removeLow) {
		this.removeLow = removeLow;
	}
}
