/*
 * Link row tying one evaluation factor to one evaluation step of a tender. Only setters are
 * declared, one for each of the four fields.
 */
package com.gx.obe.business.entity;

/**
 * 评标步骤与评审因素的关系：一个步骤评审哪些因素，一个因素一条
 */
public class EvaluationStepFactor {

	/** 主键 */
	private String id;

	/** 项目（标段）主键 */
	private String tenderId;

	/** 评标步骤主键 */
	private String stepId;

	/** 评审因素主键 */
	private String factorId;

	public void setId(String id) {
		this.id = id;
	}

	public void setTenderId(String tenderId) {
		this.tenderId = tenderId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public void setFactorId(String factorId) {
		this.factorId = factorId;
	}
}
