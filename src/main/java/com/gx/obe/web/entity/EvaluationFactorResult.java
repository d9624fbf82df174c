/*
 * Holds one expert's result on one evaluation factor for one bidder in one step. All eleven fields
 * have setters. Only the bidder key, the factor key and the five result values have getters, so
 * the record, tender, step and user keys can be set but not read through this class. BigDecimal
 * values stay null until set.
 */
package com.gx.obe.web.entity;

import java.math.BigDecimal;

/**
 * 专家对投标人某评审因素的评审结果：一个专家对一个投标人的一个因素在一个步骤中一条，由专家端写入
 */
public class EvaluationFactorResult {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评审步骤主键 */
	private String stepId;

	/** 专家（价格评审为操作员）的用户主键 */
	private String userId;

	/** 投标人主键 */
	private String supplierId;

	/** 评审因素主键 */
	private String factorId;

	/** 评审得分 */
	private BigDecimal evaluationScore;

	/** 最终得分（按因素比重折算） */
	private BigDecimal evaluationFinalScore;

	/** 评审结果（通过性因素：01 合格，02 不合格） */
	private String evaluationResult;

	/** 评审意见 */
	private String evaluationOpinion;

	/** 价格因素计算得分时的基准价 */
	private BigDecimal basePrice;

	public String getSupplierId() {
		return supplierId;
	}

	public String getFactorId() {
		return factorId;
	}

	/**
	 * The raw score as entered; getEvaluationFinalScore carries the value weighted by the factor's
	 * share.
	 */
	public BigDecimal getEvaluationScore() {
		return evaluationScore;
	}

	public BigDecimal getEvaluationFinalScore() {
		return evaluationFinalScore;
	}

	/**
	 * A text code for pass or fail factors, 01 or 02, so compare it with equals rather than as a
	 * number.
	 */
	public String getEvaluationResult() {
		return evaluationResult;
	}

	public String getEvaluationOpinion() {
		return evaluationOpinion;
	}

	/**
	 * The base price used when scoring a price factor; it is null unless a setter filled it.
	 */
	public BigDecimal getBasePrice() {
		return basePrice;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public void setFactorId(String factorId) {
		this.factorId = factorId;
	}

	public void setEvaluationScore(BigDecimal evaluationScore) {
		this.evaluationScore = evaluationScore;
	}

	public void setEvaluationFinalScore(BigDecimal evaluationFinalScore) {
		this.evaluationFinalScore = evaluationFinalScore;
	}

	public void setEvaluationResult(String evaluationResult) {
		this.evaluationResult = evaluationResult;
	}

	public void setEvaluationOpinion(String evaluationOpinion) {
		this.evaluationOpinion = evaluationOpinion;
	}

	public void setBasePrice(BigDecimal basePrice) {
		this.basePrice = basePrice;
	}
}
