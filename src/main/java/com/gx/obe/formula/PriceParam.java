/*
 * Bundles the three formula parts with the rounding, score and weight settings into one object.
 * deserializePriceParam and getPriceParamSerializable convert it to and from text through
 * SerializeUtils; restoring falls back to a fresh instance whenever the result is not a
 * PriceParam. getFormula builds the full description from each part's own getFormula. It returns
 * an empty string until a calculation type is chosen. The part fields start as new default
 * objects, so a fresh instance can be edited and described directly.
 */
package com.gx.obe.formula;

import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.SerializeUtils;
import com.gx.obe.util.utils.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 价格评审因素的得分公式参数：基准价计算范围（样本）、基准价、得分计算三部分。
 * 序列化后保存在评审因素的 computerParams 中，专家评审端按它计算价格得分
 */
public class PriceParam implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes previously stored text
	 * incompatible with this class.
	 */
	private static final long serialVersionUID = 1L;

	/** 基准价计算范围 */
	private BasePriceRangeParam specimenParam = new BasePriceRangeParam();
	/** 基准价计算公式 */
	private BenchmarkPriceParam basePriceParam = new BenchmarkPriceParam();
	/** 得分计算公式 */
	private CalculationParam calculationParam = new CalculationParam();
	/** 基准价保留的小数位数 */
	private Integer basePricePoint = 2;
	/** 价格得分保留的小数位数 */
	private Integer priceScorePoint;
	/** 价格分值（因素分值） */
	private BigDecimal priceFactorScore;
	/** 价格因素的比重（%），为空时不按比重 */
	private BigDecimal priceFactorWeight;

	/**
	 * 由保存的文本还原公式参数
	 * @param priceParamSerializable getPriceParamSerializable 得到的文本（评审因素的 computerParams）
	 * @return 公式参数；文本为空（未设置公式）或不能还原时为一个新的、未设置得分计算方法的公式参数
	 */
	public static PriceParam deserializePriceParam(String priceParamSerializable) {
		Object object = SerializeUtils.deserializeObject(priceParamSerializable);
		// instanceof is false for null, so a null result or an object of another type both produce
		// a new PriceParam, whose null calculationType makes getFormula return "".
		if (object instanceof PriceParam) {
			return (PriceParam) object;
		}
		return new PriceParam();
	}

	/**
	 * 序列化后的文本，存入评审因素的 computerParams
	 */
	public String getPriceParamSerializable() {
		return SerializeUtils.serializeObject(this);
	}

	/**
	 * 公式的文字说明；还未选择得分计算方法（未设置公式）时为空串
	 */
	public String getFormula() {
		// Checked first so that nothing, not even the score, is described before a scoring method
		// exists.
		if (calculationParam == null || StringUtils.isEmpty(calculationParam.getCalculationType())) {
			return "";
		}
		StringBuilder text = new StringBuilder("价格分值").append(NumberFormatUtils.trim(priceFactorScore)).append("分");
		// The weight clause appears only when a weight is set; the score clause is always written.
		if (priceFactorWeight != null) {
			text.append("，比重").append(NumberFormatUtils.trim(priceFactorWeight)).append("%");
		}
		text.append("。\n");
		// Cost-performance scores compare against the highest value ratio instead of a base price,
		// so the sample range and base-price sections are skipped and the text carries no section
		// numbers.
		if (CalculationParam.CALCULATION_COST_PERFORMANCE.equals(calculationParam.getCalculationType())) {
			text.append("得分计算：").append(calculationParam.getFormula());
		} else {
			text.append("一、基准价计算范围：").append(specimenParam.getFormula()).append("。\n");
			text.append("二、").append(basePriceParam.getFormula()).append("，基准价保留").append(basePricePoint).append("位小数。\n");
			text.append("三、").append(calculationParam.getFormula());
		}
		// Appended in both branches, after the calculation text.
		text.append("，得分保留").append(priceScorePoint).append("位小数。");
		return text.toString();
	}

	public BasePriceRangeParam getSpecimenParam() {
		return specimenParam;
	}

	public void setSpecimenParam(BasePriceRangeParam specimenParam) {
		this.specimenParam = specimenParam;
	}

	public BenchmarkPriceParam getBasePriceParam() {
		return basePriceParam;
	}

	public void setBasePriceParam(BenchmarkPriceParam basePriceParam) {
		this.basePriceParam = basePriceParam;
	}

	public CalculationParam getCalculationParam() {
		return calculationParam;
	}

	public void setCalculationParam(CalculationParam calculationParam) {
		this.calculationParam = calculationParam;
	}

	public Integer getBasePricePoint() {
		return basePricePoint;
	}

	public void setBasePricePoint(Integer basePricePoint) {
		this.basePricePoint = basePricePoint;
	}

	public Integer getPriceScorePoint() {
		return priceScorePoint;
	}

	public void setPriceScorePoint(Integer priceScorePoint) {
		this.priceScorePoint = priceScorePoint;
	}

	public BigDecimal getPriceFactorScore() {
		return priceFactorScore;
	}

	public void setPriceFactorScore(BigDecimal priceFactorScore) {
		this.priceFactorScore = priceFactorScore;
	}

	public BigDecimal getPriceFactorWeight() {
		return priceFactorWeight;
	}

	public void setPriceFactorWeight(BigDecimal priceFactorWeight) {
		this.priceFactorWeight = priceFactorWeight;
	}
}
