/*
 * Summary result of one bidder in one evaluation step: raw score, weighted final score, pass or
 * fail conclusion, rank and opinion. There is one row per bidder and step.
 */
package com.gx.obe.business.entity;

import java.math.BigDecimal;

/**
 * 投标人在评审步骤中的汇总结果：一个投标人在一个步骤中一条，步骤汇总时由专家端（价格类步骤由计算）写入
 */
public class SupplierEvaluationStep {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评审步骤主键 */
	private String stepId;

	/** 投标人主键 */
	private String supplierId;

	/** 汇总得分 */
	private BigDecimal evaluationScore;

	/** 最终得分（按步骤比重折算） */
	private BigDecimal evaluationFinalScore;

	/** 评审结论：01 合格，02 不合格 */
	private String accessment;

	/** 名次 */
	private Integer sortNo;

	/** 评审意见 */
	private String supplierOpinion;

	public String getStepId() {
		return stepId;
	}

	public String getSupplierId() {
		return supplierId;
	}

	/**
	 * Raw summary score before weighting; evaluationFinalScore holds the score scaled by the
	 * step's weight.
	 */
	public BigDecimal getEvaluationScore() {
		return evaluationScore;
	}

	public BigDecimal getEvaluationFinalScore() {
		return evaluationFinalScore;
	}

	/**
	 * Pass or fail code: 01 qualified, 02 not qualified.
	 */
	public String getAccessment() {
		return accessment;
	}

	/**
	 * The bidder's rank within the step.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public String getSupplierOpinion() {
		return supplierOpinion;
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

	public void setSupplierId(String supplierId) {
		this.supplierId = supplierId;
	}

	public void setEvaluationScore(BigDecimal evaluationScore) {
		this.evaluationScore = evaluationScore;
	}

	public void setEvaluationFinalScore(BigDecimal evaluationFinalScore) {
		this.evaluationFinalScore = evaluationFinalScore;
	}

	public void setAccessment(String accessment) {
		this.accessment = accessment;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public void setSupplierOpinion(String supplierOpinion) {
		this.supplierOpinion = supplierOpinion;
	}
}
