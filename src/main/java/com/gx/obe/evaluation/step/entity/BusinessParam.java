/*
 * Holds the parameters of a business (bill) indicator as a JSON-mappable bean: base-price settings
 * in a nested BasePriceCalculation, per-percentage deduction rules in a nested ScoreCalculation,
 * and a formula text. setSerialize rebuilds an instance from stored text through fastjson, and
 * getSerialize writes the bean back out with JSON.toJSONString. Both nested objects are created
 * with the bean, so a new instance can be filled through its getters without null checks unless a
 * setter has replaced them.
 */
package com.gx.obe.evaluation.step.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.ParserConfig;
import com.gx.obe.util.utils.JsonParamsUtils;

import java.math.BigDecimal;

/**
 * 商务指标（清单指标）的计算参数，以 JSON 保存在评标因素的 computerParams 中：
 * 基准价计算（随评标办法：随机系数 C，或 C1、C2 与权重 Q1、Q2）、得分计算（高出、低于基准价的扣分）和公式说明
 */
public class BusinessParam {

	/** 公式说明（保存时按当前设置写成的文字） */
	private String formulaContent;
	/** 基准价计算参数 */
	private BasePriceCalculation basePriceCalculation = new BasePriceCalculation();
	/** 得分计算参数 */
	private ScoreCalculation scoreCalculation = new ScoreCalculation();

	/**
	 * 由保存的文字还原参数
	 * @return 为空或不是参数的 JSON 时为 null
	 */
	public static BusinessParam setSerialize(String serialize) {
		// Parsing goes through JsonParamsUtils with fastjson's global ParserConfig.
		Object json = JsonParamsUtils.parse(serialize, ParserConfig.getGlobalInstance());
		// Any parse result that is not a JSONObject (an array, a scalar or null) yields null, so
		// callers must handle a null return; an object is mapped onto a new BusinessParam by
		// property name.
		return json instanceof JSONObject jsonObject ? jsonObject.toJavaObject(BusinessParam.class) : null;
	}

	/** 保存用的文字（JSON） */
	@JSONField(serialize = false)
	public String getSerialize() {
		// The serialize = false mark keeps fastjson from treating this getter as a property;
		// without it, toJSONString would call getSerialize again while serializing and recurse
		// without end.
		return JSON.toJSONString(this);
	}

	public String getFormulaContent() {
		return formulaContent;
	}

	public void setFormulaContent(String formulaContent) {
		this.formulaContent = formulaContent;
	}

	public BasePriceCalculation getBasePriceCalculation() {
		// Non-null on a new instance, but null after setBasePriceCalculation(null).
		return basePriceCalculation;
	}

	public void setBasePriceCalculation(BasePriceCalculation basePriceCalculation) {
		// Replaces the default instance; passing null makes the getter return null.
		this.basePriceCalculation = basePriceCalculation;
	}

	public ScoreCalculation getScoreCalculation() {
		// Non-null on a new instance, but null after setScoreCalculation(null).
		return scoreCalculation;
	}

	public void setScoreCalculation(ScoreCalculation scoreCalculation) {
		// Replaces the default instance; passing null makes the getter return null.
		this.scoreCalculation = scoreCalculation;
	}

	/**
	 * 基准价计算参数
	 */
	public static class BasePriceCalculation {
		/** 随机部分算术平均值法：抽取的系数 C（%） */
		private Integer extractPercentageC;
		/** 平均价格法：抽取的系数 C1（%） */
		private Integer extractPercentageC1;
		/** 平均价格法：抽取的系数 C2（%） */
		private Integer extractPercentageC2;
		/** 平均价格法：权重比例 Q1（%） */
		private BigDecimal weightPercentageQ1;
		/** 平均价格法：权重比例 Q2（%） */
		private BigDecimal weightPercentageQ2;

		/**
		 * Null until set, because the Integer field has no initializer; this also holds for C1 and
		 * C2.
		 */
		public Integer getExtractPercentageC() {
			return extractPercentageC;
		}

		public void setExtractPercentageC(Integer extractPercentageC) {
			this.extractPercentageC = extractPercentageC;
		}

		public Integer getExtractPercentageC1() {
			return extractPercentageC1;
		}

		public void setExtractPercentageC1(Integer extractPercentageC1) {
			this.extractPercentageC1 = extractPercentageC1;
		}

		public Integer getExtractPercentageC2() {
			return extractPercentageC2;
		}

		public void setExtractPercentageC2(Integer extractPercentageC2) {
			this.extractPercentageC2 = extractPercentageC2;
		}

		/**
		 * Q1 and Q2 are BigDecimal percentages, so they may carry decimals, unlike the integer
		 * coefficients; both stay null until set.
		 */
		public BigDecimal getWeightPercentageQ1() {
			return weightPercentageQ1;
		}

		public void setWeightPercentageQ1(BigDecimal weightPercentageQ1) {
			this.weightPercentageQ1 = weightPercentageQ1;
		}

		public BigDecimal getWeightPercentageQ2() {
			return weightPercentageQ2;
		}

		public void setWeightPercentageQ2(BigDecimal weightPercentageQ2) {
			this.weightPercentageQ2 = weightPercentageQ2;
		}
	}

	/**
	 * 得分计算参数：投标总报价每高出（低于）评分基准价若干百分比，减该项标准分若干分
	 */
	public static class ScoreCalculation {
		/** 高出评分基准价的百分比 */
		private BigDecimal highBasePricePercentage;
		/** 每高出时所扣分值 */
		private BigDecimal highBasePriceDeductPoints;
		/** 低于评分基准价的百分比 */
		private BigDecimal lowBasePricePercentage;
		/** 每低于时所扣分值 */
		private BigDecimal lowBasePriceDeductPoints;

		/**
		 * Each percentage is paired with a deduction value; either may be null until set.
		 */
		public BigDecimal getHighBasePricePercentage() {
			return highBasePricePercentage;
		}

		public void setHighBasePricePercentage(BigDecimal highBasePricePercentage) {
			this.highBasePricePercentage = highBasePricePercentage;
		}

		public BigDecimal getHighBasePriceDeductPoints() {
			return highBasePriceDeductPoints;
		}

		public void setHighBasePriceDeductPoints(BigDecimal highBasePriceDeductPoints) {
			this.highBasePriceDeductPoints = highBasePriceDeductPoints;
		}

		public BigDecimal getLowBasePricePercentage() {
			return lowBasePricePercentage;
		}

		public void setLowBasePricePercentage(BigDecimal lowBasePricePercentage) {
			this.lowBasePricePercentage = lowBasePricePercentage;
		}

		public BigDecimal getLowBasePriceDeductPoints() {
			return lowBasePriceDeductPoints;
		}

		public void setLowBasePriceDeductPoints(BigDecimal lowBasePriceDeductPoints) {
			this.lowBasePriceDeductPoints = lowBasePriceDeductPoints;
		}
	}
}
