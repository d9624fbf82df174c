/*
 * Holds the settings that decide how the base price is derived, and turns them into readable
 * formula text. getFormula branches on basePriceType. "02" uses the average-with-float fields and
 * three optional conditions. "03" uses the range list and the out-of-range float. Any other value,
 * null included, falls back to the lowest or second-lowest evaluation price. Fields that belong to
 * a type other than the chosen one stay stored but are not read by getFormula. Instances are
 * carried as the basePriceParam field of PriceParam.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 基准价计算公式
 */
public class BenchmarkPriceParam implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes earlier serialized instances of
	 * this class incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 基准价：样本中的某一评标价 */
	public static final String BASE_EVALUATION_PRICE = "01";
	/** 基准价：样本评标价的算术平均值（可上浮、下浮） */
	public static final String BASE_AVG_PRICE = "02";
	/** 基准价：算术平均值按有效报价数量的区间浮动 */
	public static final String BASE_AVG_FLOAT_RANGE = "03";

	/** 评标价：最低评标价 */
	public static final String EVALUATION_PRICE_MIN = "01";
	/** 评标价：次低评标价 */
	public static final String EVALUATION_PRICE_SECOND_MIN = "02";

	/** 基准价类型：01 评标价，02 算术平均值，03 算术平均值按区间浮动 */
	private String basePriceType = BASE_EVALUATION_PRICE;
	/** 取哪个评标价：01 最低，02 次低 */
	private String evaluationPriceType = EVALUATION_PRICE_MIN;

	/** 算术平均值是否下浮 */
	private boolean downFloat = true;
	/** 算术平均值浮动的百分比（%），为空时不浮动 */
	private BigDecimal basePriceFloat;
	/** 样本数量少于 supplierNum 家时，以最低评标价下浮 belowFloat% 为基准价 */
	private boolean useMinPriceCondition;
	/**
	 * Used only together with useMinPriceCondition; BasePriceComposite reads it only when that box
	 * is ticked, and getFormula prints it only under that flag.
	 */
	private Integer supplierNum;
	/**
	 * Null or zero drops the "下浮x%" part, so the lowest evaluation price itself becomes the base
	 * price in the text.
	 */
	private BigDecimal belowFloat;
	/** 基准价低于最低评标价时，以最低评标价为基准价 */
	private boolean basePriceUnderMinEvalPrice;
	/** 基准价低于最低报价时，以最低报价为基准价 */
	private boolean basePriceUnderMinPrice;

	/** 按有效报价数量的浮动区间 */
	private List<AvgFloatRangeItem> avgFloatRangeItemList = new ArrayList<AvgFloatRangeItem>();
	/** 不在各区间时算术平均值浮动的百分比（%），为空时不浮动 */
	private BigDecimal outRangeFolat;
	/**
	 * Direction for outRangeFolat: true reads as a downward float, false as upward; ignored when
	 * outRangeFolat is null or zero.
	 */
	private boolean outRangeFolatDownFloat = true;

	/**
	 * 基准价公式的文字
	 */
	public String getFormula() {
		StringBuilder text = new StringBuilder("基准价=");
		if (BASE_AVG_PRICE.equals(basePriceType)) {
			text.append("样本评标价的算术平均值");
			// signum() treats 0 and 0.00 alike, so any zero float omits the factor; for example, 5
			// with downFloat true appends ×(1−5%) using the trimmed value.
			if (basePriceFloat != null && basePriceFloat.signum() != 0) {
				text.append("×(1").append(downFloat ? "−" : "+").append(NumberFormatUtils.trim(basePriceFloat)).append("%)");
			}
			// The sample-count clause is printed whenever the flag is set, even with belowFloat
			// empty; only its float part depends on belowFloat.
			if (useMinPriceCondition) {
				text.append("；样本数量少于").append(supplierNum).append("家时，以最低评标价");
				if (belowFloat != null && belowFloat.signum() != 0) {
					text.append("下浮").append(NumberFormatUtils.trim(belowFloat)).append("%");
				}
				text.append("为基准价");
			}
			if (basePriceUnderMinEvalPrice) {
				text.append("；基准价低于最低评标价时，以最低评标价为基准价");
			}
			if (basePriceUnderMinPrice) {
				text.append("；基准价低于最低报价时，以最低报价为基准价");
			}
		} else if (BASE_AVG_FLOAT_RANGE.equals(basePriceType)) {
			text.append("样本评标价的算术平均值按有效报价数量浮动：");
			// Ranges are joined by full-width semicolons in list order; with an empty list no
			// range text appears, but the out-of-range clause below is still appended.
			for (int i = 0; i < avgFloatRangeItemList.size(); i++) {
				text.append(i > 0 ? "；" : "").append(avgFloatRangeItemList.get(i).getText());
			}
			text.append("；不在以上区间时，算术平均值");
			if (outRangeFolat != null && outRangeFolat.signum() != 0) {
				text.append(outRangeFolatDownFloat ? "下浮" : "上浮").append(NumberFormatUtils.trim(outRangeFolat)).append("%");
			} else {
				text.append("不浮动");
			}
		} else {
			// Reached for "01" and for any unknown or null type; only evaluationPriceType "02"
			// reads as second-lowest, everything else reads as lowest.
			text.append(EVALUATION_PRICE_SECOND_MIN.equals(evaluationPriceType) ? "样本中的次低评标价" : "样本中的最低评标价");
		}
		return text.toString();
	}

	public String getBasePriceType() {
		return basePriceType;
	}

	public void setBasePriceType(String basePriceType) {
		this.basePriceType = basePriceType;
	}

	public String getEvaluationPriceType() {
		return evaluationPriceType;
	}

	public void setEvaluationPriceType(String evaluationPriceType) {
		this.evaluationPriceType = evaluationPriceType;
	}

	public boolean isDownFloat() {
		return downFloat;
	}

	public void setDownFloat(boolean downFloat) {
		this.downFloat = downFloat;
	}

	public BigDecimal getBasePriceFloat() {
		return basePriceFloat;
	}

	public void setBasePriceFloat(BigDecimal basePriceFloat) {
		this.basePriceFloat = basePriceFloat;
	}

	public boolean isUseMinPriceCondition() {
		return useMinPriceCondition;
	}

	public void setUseMinPriceCondition(boolean useMinPriceCondition) {
		this.useMinPriceCondition = useMinPriceCondition;
	}

	public Integer getSupplierNum() {
		return supplierNum;
	}

	public void setSupplierNum(Integer supplierNum) {
		this.supplierNum = supplierNum;
	}

	public BigDecimal getBelowFloat() {
		return belowFloat;
	}

	public void setBelowFloat(BigDecimal belowFloat) {
		this.belowFloat = belowFloat;
	}

	public boolean isBasePriceUnderMinEvalPrice() {
		return basePriceUnderMinEvalPrice;
	}

	public void setBasePriceUnderMinEvalPrice(boolean basePriceUnderMinEvalPrice) {
		this.basePriceUnderMinEvalPrice = basePriceUnderMinEvalPrice;
	}

	public boolean isBasePriceUnderMinPrice() {
		return basePriceUnderMinPrice;
	}

	public void setBasePriceUnderMinPrice(boolean basePriceUnderMinPrice) {
		this.basePriceUnderMinPrice = basePriceUnderMinPrice;
	}

	public List<AvgFloatRangeItem> getAvgFloatRangeItemList() {
		return avgFloatRangeItemList;
	}

	/**
	 * The list is kept by reference, so later changes the caller makes to it show up in
	 * getFormula.
	 */
	public void setAvgFloatRangeItemList(List<AvgFloatRangeItem> avgFloatRangeItemList) {
		this.avgFloatRangeItemList = avgFloatRangeItemList;
	}

	public BigDecimal getOutRangeFolat() {
		return outRangeFolat;
	}

	public void setOutRangeFolat(BigDecimal outRangeFolat) {
		this.outRangeFolat = outRangeFolat;
	}

	public boolean isOutRangeFolatDownFloat() {
		return outRangeFolatDownFloat;
	}

	public void setOutRangeFolatDownFloat(boolean outRangeFolatDownFloat) {
		this.outRangeFolatDownFloat = outRangeFolatDownFloat;
	}
}
