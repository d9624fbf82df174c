/*
 * Holds the settings that decide which valid prices form the sample for the base price.
 * PriceScoreCalculator.getSpecimen reads them, and getFormula turns them into readable text.
 * specimenType selects the branch, and only that branch's fields matter. By default every price is
 * used, with no ceiling.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 基准价计算范围（样本范围）：哪些有效报价参与基准价的计算
 */
public class BasePriceRangeParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 样本：按有效报价数量去掉最高、最低报价 */
	public static final String SPECIMEN_COUNT = "01";
	/** 样本：按离散度剔除最高、最低报价 */
	public static final String SPECIMEN_DISPERSION = "02";
	/** 样本：全部有效报价（可设报价上限） */
	public static final String SPECIMEN_ALL = "03";
	/** 样本：按与算术平均值的偏差范围筛选 */
	public static final String SPECIMEN_DISPERSION_RANGE = "05";

	/** 报价上限：不设 */
	public static final String CEILING_NONE = "00";
	/** 报价上限：最高限价 */
	public static final String CEILING_PRICE = "01";
	/** 报价上限：算术平均值上浮百分比 */
	public static final String CEILING_PERCENT = "02";

	/** 样本类型：01 按数量，02 按离散度，03 全部有效报价，05 按偏差范围 */
	private String specimenType = SPECIMEN_ALL;
	/** 不参与计算的报价的得分，为空时也按得分公式计算 */
	private BigDecimal priceScore;

	/** 按数量筛选的条件 */
	private List<FilterCountConditionItem> filterCountConditionList = new ArrayList<FilterCountConditionItem>();

	/** 有效报价不少于多少家时才筛选（离散度、偏差范围、上限百分比） */
	private int supplierNum;
	/** 离散度：最高报价高于次高报价的百分比（%） */
	private BigDecimal heigerSecondPercent;
	/** 离散度：最低报价低于次低报价的百分比（%） */
	private BigDecimal lessThanSecondPercent;

	/** 偏差范围：算术平均值下浮的百分比（%），即范围的下限 */
	private BigDecimal dispersionFilterMinRange;
	/** 偏差范围：是否含下限 */
	private boolean includeDispersionFilterMinRange = true;
	/** 偏差范围：算术平均值上浮的百分比（%），即范围的上限 */
	private BigDecimal dispersionFilterMaxRange;
	/** 偏差范围：是否含上限 */
	private boolean includeDispersionFilterMaxRange = true;
	/** 偏差范围：最高报价高于次高报价的百分比（%），为空时不判断 */
	private BigDecimal heightSecondFirstDeviationPercent;
	/**
	 * When set, a highest price exactly at the threshold also counts as too high.
	 */
	private boolean includeHeightSecondFirstDeviationPercent;
	/** 偏差范围：最高报价高于算术平均值的百分比（%），为空时不判断 */
	private BigDecimal heightAvgDeviationPercent;
	/**
	 * When set, a highest price exactly at the threshold above the average also counts as too
	 * high.
	 */
	private boolean includeHeightAvgDeviationPercent;
	/** 偏差范围：另加的剔除条件 */
	private List<SpecimenFilterConditionItem> specimenFilterConditionItemList = new ArrayList<SpecimenFilterConditionItem>();

	/** 报价上限类型：00 不设，01 最高限价，02 算术平均值上浮百分比 */
	private String ceilingType = CEILING_NONE;
	/** 最高限价（元） */
	private BigDecimal priceCeiling;
	/** 报价高于算术平均值的百分比（%） */
	private BigDecimal priceCeilingPercent;
	/** 按上限剔除后至少保留的报价数（家），为空时不限 */
	private Integer effectiveSupplierNum;

	/**
	 * 计算范围的文字
	 */
	public String getFormula() {
		// Any type other than 01, 02 or 05 gets the all-prices text, just as getSpecimen treats
		// such a type as using all prices.
		StringBuilder text = new StringBuilder();
		if (SPECIMEN_COUNT.equals(specimenType)) {
			text.append("按有效报价数量去掉最高、最低报价：");
			for (int i = 0; i < filterCountConditionList.size(); i++) {
				// Conditions are joined by a semicolon, with no separator before the first one.
				text.append(i > 0 ? "；" : "").append(filterCountConditionList.get(i).getText());
			}
		} else if (SPECIMEN_DISPERSION.equals(specimenType)) {
			// No "included" mark is shown here, because the dispersion tests in getSpecimen are
			// strict comparisons.
			text.append("有效报价不少于").append(supplierNum).append("家时，最高报价高于次高报价")
					.append(NumberFormatUtils.trim(heigerSecondPercent)).append("%的，剔除最高报价；最低报价低于次低报价")
					.append(NumberFormatUtils.trim(lessThanSecondPercent)).append("%的，剔除最低报价");
		} else if (SPECIMEN_DISPERSION_RANGE.equals(specimenType)) {
			text.append("有效报价不少于").append(supplierNum).append("家时，报价在算术平均值下浮")
					.append(NumberFormatUtils.trim(dispersionFilterMinRange)).append("%").append(includeDispersionFilterMinRange ? "（含）" : "")
					.append("至上浮").append(NumberFormatUtils.trim(dispersionFilterMaxRange)).append("%")
					.append(includeDispersionFilterMaxRange ? "（含）" : "").append("范围内的参与计算");
			// Each optional highest-price check is described only when its percent is set, since a
			// null percent disables that check.
			if (heightSecondFirstDeviationPercent != null) {
				text.append("；最高报价高于次高报价").append(NumberFormatUtils.trim(heightSecondFirstDeviationPercent)).append("%")
						.append(includeHeightSecondFirstDeviationPercent ? "（含）" : "").append("的，剔除最高报价");
			}
			if (heightAvgDeviationPercent != null) {
				text.append("；最高报价高于算术平均值").append(NumberFormatUtils.trim(heightAvgDeviationPercent)).append("%")
						.append(includeHeightAvgDeviationPercent ? "（含）" : "").append("的，剔除最高报价");
			}
			// Each extra removal condition adds its own text, in the order the conditions are
			// applied.
			for (SpecimenFilterConditionItem item : specimenFilterConditionItemList) {
				text.append("；").append(item.getText());
			}
		} else {
			text.append("全部有效报价参与计算");
			// CEILING_NONE adds nothing.
			if (CEILING_PRICE.equals(ceilingType)) {
				text.append("，报价高于最高限价").append(NumberFormatUtils.trim(priceCeiling)).append("元的不参与计算");
			} else if (CEILING_PERCENT.equals(ceilingType)) {
				// The text states the supplierNum threshold, which getSpecimen also requires
				// before it applies the percent ceiling.
				text.append("；有效报价不少于").append(supplierNum).append("家时，报价高于全部有效报价算术平均值")
						.append(NumberFormatUtils.trim(priceCeilingPercent)).append("%的不参与计算");
				// Without a minimum count, getSpecimen treats the minimum as zero, so the text
				// adds no note.
				if (effectiveSupplierNum != null) {
					text.append("（剔除后至少保留").append(effectiveSupplierNum).append("家）");
				}
			}
		}
		// Added for every sample type; calculate gives this fixed score to bidders left out of the
		// sample.
		if (priceScore != null) {
			text.append("；不参与计算的报价得").append(NumberFormatUtils.trim(priceScore)).append("分");
		}
		return text.toString();
	}

	public String getSpecimenType() {
		return specimenType;
	}

	public void setSpecimenType(String specimenType) {
		this.specimenType = specimenType;
	}

	/**
	 * A non-null value is given to bidders outside the sample after rounding, without applying the
	 * weight.
	 */
	public BigDecimal getPriceScore() {
		return priceScore;
	}

	public void setPriceScore(BigDecimal priceScore) {
		this.priceScore = priceScore;
	}

	/**
	 * Returns the field itself, so adding items to the returned list changes this setting.
	 */
	public List<FilterCountConditionItem> getFilterCountConditionList() {
		return filterCountConditionList;
	}

	public void setFilterCountConditionList(List<FilterCountConditionItem> filterCountConditionList) {
		this.filterCountConditionList = filterCountConditionList;
	}

	/**
	 * Defaults to 0, which every count meets; the dispersion type still needs at least three
	 * prices.
	 */
	public int getSupplierNum() {
		return supplierNum;
	}

	public void setSupplierNum(int supplierNum) {
		this.supplierNum = supplierNum;
	}

	public BigDecimal getHeigerSecondPercent() {
		return heigerSecondPercent;
	}

	public void setHeigerSecondPercent(BigDecimal heigerSecondPercent) {
		this.heigerSecondPercent = heigerSecondPercent;
	}

	public BigDecimal getLessThanSecondPercent() {
		return lessThanSecondPercent;
	}

	public void setLessThanSecondPercent(BigDecimal lessThanSecondPercent) {
		this.lessThanSecondPercent = lessThanSecondPercent;
	}

	/**
	 * Null makes the lower bound equal to the average itself.
	 */
	public BigDecimal getDispersionFilterMinRange() {
		return dispersionFilterMinRange;
	}

	public void setDispersionFilterMinRange(BigDecimal dispersionFilterMinRange) {
		this.dispersionFilterMinRange = dispersionFilterMinRange;
	}

	public boolean isIncludeDispersionFilterMinRange() {
		return includeDispersionFilterMinRange;
	}

	public void setIncludeDispersionFilterMinRange(boolean includeDispersionFilterMinRange) {
		this.includeDispersionFilterMinRange = includeDispersionFilterMinRange;
	}

	/**
	 * Null makes the upper bound equal to the average itself.
	 */
	public BigDecimal getDispersionFilterMaxRange() {
		return dispersionFilterMaxRange;
	}

	public void setDispersionFilterMaxRange(BigDecimal dispersionFilterMaxRange) {
		this.dispersionFilterMaxRange = dispersionFilterMaxRange;
	}

	public boolean isIncludeDispersionFilterMaxRange() {
		return includeDispersionFilterMaxRange;
	}

	public void setIncludeDispersionFilterMaxRange(boolean includeDispersionFilterMaxRange) {
		this.includeDispersionFilterMaxRange = includeDispersionFilterMaxRange;
	}

	/**
	 * Null disables the check against the second-highest price.
	 */
	public BigDecimal getHeightSecondFirstDeviationPercent() {
		return heightSecondFirstDeviationPercent;
	}

	public void setHeightSecondFirstDeviationPercent(BigDecimal heightSecondFirstDeviationPercent) {
		this.heightSecondFirstDeviationPercent = heightSecondFirstDeviationPercent;
	}

	public boolean isIncludeHeightSecondFirstDeviationPercent() {
		return includeHeightSecondFirstDeviationPercent;
	}

	public void setIncludeHeightSecondFirstDeviationPercent(boolean includeHeightSecondFirstDeviationPercent) {
		this.includeHeightSecondFirstDeviationPercent = includeHeightSecondFirstDeviationPercent;
	}

	/**
	 * Null disables the check against the average.
	 */
	public BigDecimal getHeightAvgDeviationPercent() {
		return heightAvgDeviationPercent;
	}

	public void setHeightAvgDeviationPercent(BigDecimal heightAvgDeviationPercent) {
		this.heightAvgDeviationPercent = heightAvgDeviationPercent;
	}

	public boolean isIncludeHeightAvgDeviationPercent() {
		return includeHeightAvgDeviationPercent;
	}

	public void setIncludeHeightAvgDeviationPercent(boolean includeHeightAvgDeviationPercent) {
		this.includeHeightAvgDeviationPercent = includeHeightAvgDeviationPercent;
	}

	public List<SpecimenFilterConditionItem> getSpecimenFilterConditionItemList() {
		return specimenFilterConditionItemList;
	}

	public void setSpecimenFilterConditionItemList(List<SpecimenFilterConditionItem> specimenFilterConditionItemList) {
		this.specimenFilterConditionItemList = specimenFilterConditionItemList;
	}

	public String getCeilingType() {
		return ceilingType;
	}

	public void setCeilingType(String ceilingType) {
		this.ceilingType = ceilingType;
	}

	/**
	 * Null means no filtering, even when the ceiling type is the top price.
	 */
	public BigDecimal getPriceCeiling() {
		return priceCeiling;
	}

	public void setPriceCeiling(BigDecimal priceCeiling) {
		this.priceCeiling = priceCeiling;
	}

	public BigDecimal getPriceCeilingPercent() {
		return priceCeilingPercent;
	}

	public void setPriceCeilingPercent(BigDecimal priceCeilingPercent) {
		this.priceCeilingPercent = priceCeilingPercent;
	}

	/**
	 * Null lets the percent ceiling remove prices until none remain.
	 */
	public Integer getEffectiveSupplierNum() {
		return effectiveSupplierNum;
	}

	public void setEffectiveSupplierNum(Integer effectiveSupplierNum) {
		this.effectiveSupplierNum = effectiveSupplierNum;
	}
}
