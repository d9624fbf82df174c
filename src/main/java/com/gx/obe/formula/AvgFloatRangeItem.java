/*
 * Holds one band of valid-bid counts and the percentage by which the average is floated for that
 * band. getBasePrice picks the first band whose bounds contain the number of valid prices, and
 * getText renders the band as a sentence. By default the lower bound is included, the upper bound
 * is excluded and the float is downward.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 基准价按区间浮动的一个区间：有效报价数量在某区间内时，基准价为算术平均值上浮（下浮）某百分比
 */
public class AvgFloatRangeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 区间下限（家） */
	private BigDecimal floatRangeMin;
	/** 是否含下限 */
	private boolean includeFloatRangeMin = true;
	/** 区间上限（家），为空时不设上限 */
	private BigDecimal floatRangeMax;
	/** 是否含上限 */
	private boolean includeFloatRangeMax;
	/** 浮动百分比（%） */
	private BigDecimal avgFloat;
	/** 是否下浮 */
	private boolean downFloat = true;

	/**
	 * 区间的文字，如“有效报价数量在5家（含）至10家之间时，算术平均值下浮3%”
	 */
	public String getText() {
		StringBuilder text = new StringBuilder("有效报价数量");
		if (floatRangeMax == null) {
			// A null upper bound is shown as an open-ended band, matching how getBasePrice treats
			// it as having no limit.
			text.append(includeFloatRangeMin ? "不少于" : "多于").append(NumberFormatUtils.trim(floatRangeMin)).append("家时");
		} else {
			// The "included" mark is printed only for a bound whose include flag is set.
			text.append("在").append(NumberFormatUtils.trim(floatRangeMin)).append("家").append(includeFloatRangeMin ? "（含）" : "")
					.append("至").append(NumberFormatUtils.trim(floatRangeMax)).append("家").append(includeFloatRangeMax ? "（含）" : "")
					.append("之间时");
		}
		// The direction word follows downFloat, the same flag getBasePrice uses to lower or raise
		// the average.
		text.append("，算术平均值").append(downFloat ? "下浮" : "上浮").append(NumberFormatUtils.trim(avgFloat)).append("%");
		return text.toString();
	}

	public BigDecimal getFloatRangeMin() {
		return floatRangeMin;
	}

	public void setFloatRangeMin(BigDecimal floatRangeMin) {
		this.floatRangeMin = floatRangeMin;
	}

	public boolean isIncludeFloatRangeMin() {
		return includeFloatRangeMin;
	}

	public void setIncludeFloatRangeMin(boolean includeFloatRangeMin) {
		this.includeFloatRangeMin = includeFloatRangeMin;
	}

	public BigDecimal getFloatRangeMax() {
		return floatRangeMax;
	}

	public void setFloatRangeMax(BigDecimal floatRangeMax) {
		this.floatRangeMax = floatRangeMax;
	}

	public boolean isIncludeFloatRangeMax() {
		return includeFloatRangeMax;
	}

	public void setIncludeFloatRangeMax(boolean includeFloatRangeMax) {
		this.includeFloatRangeMax = includeFloatRangeMax;
	}

	public BigDecimal getAvgFloat() {
		return avgFloat;
	}

	public void setAvgFloat(BigDecimal avgFloat) {
		this.avgFloat = avgFloat;
	}

	public boolean isDownFloat() {
		return downFloat;
	}

	public void setDownFloat(boolean downFloat) {
		this.downFloat = downFloat;
	}
}
